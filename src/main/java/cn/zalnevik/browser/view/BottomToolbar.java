/*
 * Drives the browser's bottom navigation bar: back, forward, home, tab-count and more buttons,
 * placed in a container in the order given by ShortcutManager2's first group ids. bindState reads
 * the tab stack and the web view's session to decide what back and forward do. It stores that
 * choice either in backType and forwardType or as parsed HistoryItem overrides, and the click
 * listeners branch on this stored state to call into the BrowserCallback. Setting some forward
 * types also shows a one-time guide tip anchored to the forward button. The bar attaches to a
 * CoordinatorLayout with a BottomBehavior, which setNestedScrollEnabled toggles.
 */
package cn.zalnevik.browser.view;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import cn.zalnevik.browser.R;
import cn.zalnevik.browser.widget.BottomBehavior;
import cn.zalnevik.browser.widget.IconTextView;
import cn.zalnevik.browser.widget.ToolbarButton;
import cn.zalnevik.model.settings.ThemeSettings;
import cn.zalnevik.media.player.BrowserCallback;
import cn.zalnevik.cache.net.BrowserController;
import cn.zalnevik.toolbar.ActionState;
import cn.zalnevik.toolbar.ButtonParser;
import cn.zalnevik.button.HistoryItem;
import cn.zalnevik.button.Tab;
import cn.zalnevik.sync.ShortcutManager2;
import cn.zalnevik.settings.HomeSettings;
import cn.zalnevik.script.ReaderScripts;
import cn.zalnevik.sync.storage.StorageDb;
import cn.zalnevik.util.ResourceUtil;
import cn.zalnevik.util.UrlUtil;
import cn.zalnevik.view.TipView;
import cn.zalnevik.web.BrowserWebView;
import cn.zalnevik.web.session.PageSession;

import java.util.List;

/**
 * 底部工具栏
 */
public class BottomToolbar extends LinearLayout {

    protected ToolbarButton backButton;
    protected ToolbarButton forwardButton;

    protected ToolbarButton homeButton;

    protected IconTextView windowCountButton;

    protected ToolbarButton moreButton;

    private LinearLayout buttonContainer;

    private View divider;

    private boolean light;

    private BrowserCallback callback;
    private BrowserController navigator;

    private BrowserWebView currentTab;

    private TipView tipView;

    /**
     * Current action codes for back and forward. 0 means plain navigation and is set only by
     * setBackPressed and setForwardPressed, because setBackwardType and setForwardType ignore 0.
     */
    private int backType;
    private int forwardType;

    /**
     * Parsed overrides; when one is set and its title is non-null, a click loads that title as a
     * URL instead of acting on the type.
     */
    private HistoryItem forwardObject;
    private HistoryItem backwardObject;

    private BottomBehavior behavior;

    public BottomToolbar(Context context, BrowserCallback callback, BrowserController presenter) {
        super(context);
        this.light = false;
        this.callback = callback;
        this.navigator = presenter;

        this.behavior = new BottomBehavior(context, null);

        initViews();
        bindListeners();
        reset();
    }

    /**
     * A null icon leaves the button's current icon in place.
     */
    private void setButtonIcon(ToolbarButton button, String iconUrl) {
        if (iconUrl != null) {
            button.setIcon(iconUrl);
        }
    }

    /**
     * Ids map as 1 back, 2 forward, 3 more, 4 tab count and 5 home; other ids are skipped. Each id
     * should appear at most once, since a view can have only one parent.
     */
    private void addButtons(List<Integer> ids) {
        for (int id : ids) {
            switch (id) {
                case 1:
                    buttonContainer.addView(backButton);
                    break;

                case 2:
                    buttonContainer.addView(forwardButton);
                    break;

                case 3:
                    buttonContainer.addView(moreButton);
                    break;

                case 4:
                    buttonContainer.addView(windowCountButton);
                    break;

                case 5:
                    buttonContainer.addView(homeButton);
                    break;
            }
        }
    }

    /**
     * Used by forward type 17; does nothing unless a tab is bound and its session holds a URL
     * scheme.
     */
    public void bookmarkCurrent() {
        if (currentTab == null) return;

        PageSession session = currentTab.getSession();
        String url = session.getUrlScheme();
        if (url == null) return;

        navigator.confirmLaunchIntent(currentTab, url);
    }

    /**
     * Sets backType to 0 directly and passes the flag to the button with nav state 0.
     */
    private void setBackPressed(boolean isNormal) {
        backType = 0;
        backButton.setNavState(0, isNormal);
    }

    private void setBackword(HistoryItem backItem) {
        setButtonIcon(backButton, backItem.url);
    }

    private void setForward(HistoryItem forwardObject) {
        setButtonIcon(forwardButton, forwardObject.url);
    }

    /**
     * setForwardType rejects 0, so this is the path that returns forward to plain navigation.
     */
    private void setForwardPressed(boolean isForward) {
        forwardType = 0;
        forwardButton.setActionType(0, isForward);
    }

    public void initViews() {
        final Context context = getContext();
        LayoutInflater.from(context).inflate(R.layout.view_toolbar, this, true);
        CoordinatorLayout.LayoutParams layoutParams = new CoordinatorLayout.LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.BOTTOM;
        layoutParams.setBehavior(behavior);
        this.setLayoutParams(layoutParams);

        buttonContainer = findViewById(R.id.button_container);
        divider = findViewById(R.id.toolbar_divider);

        backButton = new ToolbarButton(context, 1);
        forwardButton = new ToolbarButton(context, 2);

        homeButton = new ToolbarButton(context, 5);
        windowCountButton = new IconTextView(context);

        moreButton = new ToolbarButton(context, 3);

        ShortcutManager2 shortcutManager = ShortcutManager2.getInstance();
        List<Integer> buttons = shortcutManager.getFirstGroupIds();
        addButtons(buttons);
    }

    /**
     * Only types 4, 11 and 17 show a tip; any other type returns. For 17, the tip appears only
     * when StorageDb holds a "forbid_app" value for the current URL, and currentTab must be
     * non-null at that point.
     */
    public void updateGuide(int type) {
        String key;
        int resId;

        switch (type) {
            case 4:
                key = "guide_catalog";
                resId = R.string.toolbar_catalog;
                break;

            case 11:
                key = "guide_sniffer";
                resId = R.string.sniffer_open;
                break;

            case 17:
                String url = currentTab.getUrl();
                if (!StorageDb.getInstance().hasValue(url, "forbid_app")) {
                    return;
                }
                key = "GUIDE_URL_SCHEME";
                resId = R.string.add_bookmarks;
                break;

            default:
                return;
        }
        showTip(key, resId);
    }

    public void bindState(Tab tab, BrowserWebView view, boolean update) {
        if (view == null) return;

        this.currentTab = view;

        int position = tab.getPosition();
        List<BrowserWebView> items = tab.getItems();

        // When position indexes the list, view must be the item at that position, or the call
        // returns after currentTab is already stored. A position past the end skips this check.
        if (position <= items.size() - 1 && items.get(position) != view) return;

        // Example: with 3 items at position 1 and no history in the view, all four flags are true.
        // At position 0 with canGoBack true, hasBackPage is true but leftPress is false.
        boolean hasBackPage = position > 0 || view.canGoBack();
        boolean hasForwardPage = position < items.size() - 1 || view.canGoForward();
        boolean leftPress = position > 0;
        boolean rightPress = position < items.size() - 1;

        String url = view.getUrl();
        String title = view.getTitle();

        PageSession session = view.getSession();

        // Forward is chosen in priority order: parsed session override, preload (10), alternate
        // app scheme title on an http URL (5), app scheme (7). Only when no forward page exists
        // does it then check the session modes, from URL scheme (17) down to read mode (2);
        // otherwise it falls back to plain forward.
        String forwardJson = session.getString("BOTTOM_FORWARD_OBJECT", null);
        forwardObject = ButtonParser.getInstance().parse(forwardJson);
        if (forwardObject != null) {
            setForward(forwardObject);
        } else if (session.isPreload()) {
            setForwardType(10);
        } else if (UrlUtil.isAppSchemeAlt(title) && UrlUtil.isHttpPrefix(url)) {
            setForwardType(5);
        } else if (UrlUtil.isAppScheme(title) && UrlUtil.isHttpPrefix(url)) {
            setForwardType(7);
        } else if (!hasForwardPage) {
            if (session.getUrlScheme() != null) {
                setForwardType(17);
            } else if (session.isSnifferEnabled()) {
                setForwardType(11);
            } else if (session.isCatalogModeEnabled()) {
                setForwardType(4);
            } else if (session.isImageModeEnabled()) {
                setForwardType(3);
            } else if (session.isReadModeEnabled()) {
                setForwardType(2);
            } else {
                setForwardPressed(hasForwardPage);
            }
        } else {
            setForwardPressed(hasForwardPage);
        }

        // Back is chosen as: the parsed override first; otherwise plain back when update is set or
        // history exists; otherwise type 3, whose click still calls goBack.
        String backJson = view.getSession().getString("BOTTOM_BACKWARD_OBJECT", null);
        backwardObject = ButtonParser.getInstance().parse(backJson);
        if (backwardObject != null) {
            setBackword(backwardObject);
        } else if (update || hasBackPage) {
            setBackPressed(hasBackPage);
        } else {
            setBackwardType(3);
        }

        // leftPress and rightPress report other tab stack items on either side, separately from
        // the view's own history.
        callback.setSwipeOptions(view.canGoBack(), view.canGoForward(), leftPress, rightPress);
    }

    public void onUrlChanged(String url) {
        // Any non-null URL that does not start with "meta:" switches forward to type 1, which
        // reloads on click.
        if (url == null || url.startsWith("meta:")) return;
        setForwardType(1);
    }

    public void showTip(String url, int descId) {
        // each guide is shown only once
        StorageDb storage = StorageDb.getInstance();
        // The key is checked and then saved under the "" group before the tip is built, so a tip
        // dismissed early is still not shown again.
        if (storage.hasValue("", url)) {
            return;
        }
        storage.saveBoolean("", url, true);

        // Anchored above the forward button; it hides after 5000 ms or when clicked.
        TipView tipView = TipView.create(forwardButton);
        tipView.setAlign(TipView.TipPosition.CENTER);
        tipView.setAutoHide(true, 5000L);
        tipView.setColor(ResourceUtil.getColor(R.color.guide_overlay));
        tipView.setSide(TipView.TipSide.TOP);
        tipView.setText(descId);
        tipView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16.0f);
        tipView.setTextColor(Color.WHITE);
        tipView.setClickToHide(true);

        this.tipView = tipView;

        tipView.setOnTipClickListener(new TipView.OnTipClickListener() {
            @Override
            public void onTipClick(View view) {
                callback.setGuideShowing(true);
            }
        });

        // Clearing the field on dismiss means later forward clicks skip the dismiss call.
        this.tipView.setOnTipDismissListener(new TipView.OnTipDismissListener() {
            @Override
            public void onTipDismiss(View view) {
                callback.setGuideShowing(false);
                BottomToolbar.this.tipView = null;
            }
        });
        this.tipView.show();
    }

    /**
     * An unparsable map is reported to the callback and changes nothing; tags other than FORWARD
     * and BACKWARD parse but are dropped.
     */
    public void updateButtonObject(String buttonTag, String buttonMap) {
        HistoryItem object = ButtonParser.getInstance().parse(buttonMap);
        if (object == null) {
            callback.onInvalidButtonObject();
            return;
        }

        switch (buttonTag) {
            case "FORWARD":
                forwardObject = object;
                setForward(object);
                break;

            case "BACKWARD":
                backwardObject = object;
                setBackword(object);
                break;
        }
    }

    public void setDividerVisible(boolean visible) {
        divider.setVisibility(visible ? VISIBLE : INVISIBLE);
    }

    public void clearButtons() {
        // Removing all views first lets addButtons re-add the same button instances after the
        // shortcut order changes.
        buttonContainer.removeAllViews();
        ShortcutManager2 shortcutManager = ShortcutManager2.getInstance();
        List<Integer> buttons = shortcutManager.getFirstGroupIds();
        addButtons(buttons);
    }

    public void reset() {

    }

    public void bindListeners() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (backwardObject != null && backwardObject.title != null) {
                    callback.loadUrl(backwardObject.title);
                    return;
                }

                // Type 2 resets both buttons to plain, clears ActionState and runs a page script.
                // Types 0 and 3 both go back, and any other value does nothing.
                switch (backType) {
                    case 2:
                        setBackPressed(true);
                        setForwardPressed(false);
                        ActionState.getInstance().update(false);

                        callback.loadUrl("javascript:metaCancelMarkAd();");
                        break;

                    case 3:
                        callback.goBack(false);
                        break;

                    case 0:
                        callback.goBack(false);
                        break;
                }
            }
        });

        backButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                callback.goBack(true);
                return true;
            }
        });

        forwardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (forwardObject != null && forwardObject.title != null) {
                    callback.loadUrl(forwardObject.title);
                    return;
                }

                // Dismissing fires the dismiss listener, which resets the guide-showing state
                // before the action runs.
                if (tipView != null) {
                    tipView.dismiss();
                }

                // Preload type 10 shares plain goForward, and type 6 comes from setDefaultForward.
                // This class never sets 8, 9, 12 or 16 itself; those arrive only through the
                // public setForwardType.
                switch (forwardType) {
                    case 10:
                    case 0:
                        callback.goForward();
                        break;

                    case 11:
                        String player = ReaderScripts.getInstance().transMediaCode();
                        callback.loadUrl(player);
                        break;

                    case 12:
                        String execute = ReaderScripts.getInstance().openCatalogCode();
                        callback.evaluateScript(execute);
                        break;

                    case 3:
                        callback.extractImages();
                        break;

                    case 5:
                        callback.launchAltApp();
                        break;

                    case 7:
                        callback.launchApp();
                        break;

                    case 8:
                        callback.applyReadModeDay(ThemeSettings.getCachedKey());
                        break;

                    case 9:
                        callback.applyReadModeNight(ThemeSettings.getCachedKey());
                        break;

                    case 1:
                        // Reload returns forward to plain navigation first, so the next click goes
                        // forward.
                        setForwardPressed(false);
                        callback.reloadPage();
                        break;

                    case 16:
                        setBackPressed(true);
                        setForwardPressed(false);
                        ActionState.getInstance().update(false);

                        callback.loadUrl("javascript:metaAddMarkAdRule();");
                        break;

                    case 17:
                        bookmarkCurrent();
                        break;

                    case 2:
                        callback.extractChapter();
                        break;

                    case 6:
                        callback.goForwardInTab();
                        break;

                    case 4:
                        callback.extractCatalog();
                        break;
                }
            }
        });

        homeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callback.goHome();
            }
        });

        homeButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                callback.refreshHome();
                return true;
            }
        });

        windowCountButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callback.showTabBar();
            }
        });

        windowCountButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                HomeSettings settings = HomeSettings.getInstance();
                callback.openInNewTab(settings.getHome());
                return true;
            }
        });

        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callback.showShortcutPanel();
            }
        });

        // Long clicks on forward and more are consumed with no action, so no further long-press
        // handling runs.
        forwardButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return true;
            }
        });

        moreButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return true;
            }
        });
    }

    public void setDefaultForward() {
        setForwardType(6);
    }

    public void setBackwardType(int type) {
        // Type 0 is ignored. The night flag is inverted into the button's second argument.
        if (type == 0) {
            return;
        }

        boolean night = ThemeSettings.isNightMode();
        backButton.setNavState(type, !night);

        backType = type;
    }

    public void setForwardType(int type) {
        if (type == 0) {
            return;
        }

        boolean night = ThemeSettings.isNightMode();
        forwardButton.setActionType(type, !night);

        forwardType = type;

        // Also triggers updateGuide, so setting 4, 11 or 17 can show a tip.
        updateGuide(type);
    }

    public void setLight(boolean light) {
        // A repeat of the current value skips recoloring; the field starts false.
        if (this.light == light) return;
        this.light = light;

        backButton.setLight(light);
        forwardButton.setLight(light);
        homeButton.setLight(light);
        windowCountButton.setLight(light);
        moreButton.setLight(light);
    }

    /**
     * Back and forward only act on a page; the home page turns them off.
     */
    public void setButtonsEnabled(boolean enabled) {
        backButton.setEnabled(enabled);
        forwardButton.setEnabled(enabled);
    }

    public void setNestedScrollEnabled(boolean scrollable) {
        // Passes the flag to BottomBehavior, which decides whether the bar follows the app bar
        // while scrolling.
        behavior.setFollowAppBar(scrollable);
    }

    public void setWindow(int size) {
        // The count is shown as plain decimal text, for example 3 becomes "3".
        windowCountButton.setText(String.valueOf(size));
    }
}
