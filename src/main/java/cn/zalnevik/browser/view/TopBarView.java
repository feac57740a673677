/*
 * A top app bar for one browser page shows a left home or security icon, a title, a menu icon, a
 * refresh icon and a counter badge, and turns their clicks into TopBarListener calls or popup
 * menus. setWebView copies the page's shown URL and title, reads three button definitions from the
 * page session and redraws the icons. The stored url then decides which menus open, which icons
 * show and how the counter behaves. A session button that has a title loads that title through
 * onLoadUrl instead of running the built-in action. The click and guide handlers call the listener
 * without a null check, so setListener must come first.
 */
package cn.zalnevik.browser.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.zalnevik.browser.activity.AdbRuleActivity;
import cn.zalnevik.browser.activity.HostSettingActivity;
import cn.zalnevik.browser.pro.R;
import cn.zalnevik.browser.widget.ImageTextView;
import cn.zalnevik.config.UrlConstants;
import cn.zalnevik.button.HistoryItem;
import cn.zalnevik.toolbar.ActionState;
import cn.zalnevik.toolbar.ButtonParser;
import cn.zalnevik.adblock.AdBlockRules;
import cn.zalnevik.adblock.AdBlockSettings;
import cn.zalnevik.database.JsRuleDao;
import cn.zalnevik.database.ResourceStore;
import cn.zalnevik.script.PageScripts;
import cn.zalnevik.script.ScrollScripts;
import cn.zalnevik.settings.HomeSettings;
import cn.zalnevik.settings.ReadSettings;
import cn.zalnevik.sync.storage.StorageDb;
import cn.zalnevik.util.Animations;
import cn.zalnevik.util.ResourceUtil;
import cn.zalnevik.util.ScreenUtil;
import cn.zalnevik.util.StreamUtils;
import cn.zalnevik.util.ToastUtil;
import cn.zalnevik.util.UrlChecker;
import cn.zalnevik.util.UrlUtil;
import cn.zalnevik.view.GuideTipView;
import cn.zalnevik.view.MetaImageView;
import cn.zalnevik.view.OptionPopup;
import cn.zalnevik.view.dialog.ListDialog;
import cn.zalnevik.view.dialog.SeekBarDialog;
import cn.zalnevik.web.BrowserWebView;
import cn.zalnevik.web.ResourceResponse;
import cn.zalnevik.web.session.ReadOnlySession;

import com.google.android.material.appbar.AppBarLayout;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("ViewConstructor")
public class TopBarView extends AppBarLayout {  
    /**
     * When true, the refresh icon shows a close glyph and its click closes the tab; setCloseMode
     * sets it and resetState clears it.
     */
    private boolean closeMode = false;
    /**
     * An empty url stands for a blank or home page; both fields change only when setWebView sees a
     * non-empty title.
     */
    private String url = "", title = "";
    private TopBarListener listener;
    private BrowserWebView tab;
    private boolean light = false;
    private GuideTipView guideTip;
    private Context context;
    /**
     * Fixed at construction; either flag forces the home icon on the left and makes that icon
     * clickable.
     */
    private boolean isHomePage, isStartPage;

    private LinearLayout navContainer;
    private ImageView leftIcon;
    private MetaImageView menuIcon, refreshIcon;
    private ImageTextView counterView;
    private TextView titleView;

    private View divider;

    /**
     * Session-defined overrides for the menu, refresh and counter buttons; null keeps the built-in
     * behaviour.
     */
    private HistoryItem menuItem, refreshItem, counterItem;

    public TopBarView(Context context, boolean isHomePage, boolean isStartPage) {
        super(context);
        this.context = context;
        this.isHomePage = isHomePage;
        this.isStartPage = isStartPage;
        // initViews must run first because bindListeners and refreshAll use the view fields it
        // looks up.
        this.initViews();
        this.bindListeners();
        this.refreshAll();
        this.setLight(false);
    }

    public void bindListeners() {
        this.counterView.setText("0");
        // The counter starts hidden, which also gives the title a 46dp right padding.
        this.setRight3Visible(false);
        this.titleView.setText(R.string.k_home_title);
        int drawable = (isHomePage || isStartPage) ? R.drawable.k_home : R.drawable.k_http;
        this.leftIcon.setImageResource(drawable);
        this.leftIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only home or start pages react to the left icon; on any other page the click is
                // ignored.
                if(isHomePage || isStartPage) {
                    listener.onHomeClick();
                }
            }
        });
        this.counterView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A session counter item with a title loads that title; otherwise the ad-block
                // menu opens.
                if(!handleItem(counterItem)) {
                    showAdbMenu();
                }
            }
        });
        this.menuIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TopBarView.this.onMenuClick(v);
            }
        });
        this.titleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onTitleClick();
            }
        });
        this.refreshIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onRefreshClick();
            }
        });
    }

    public void initViews() {
        LayoutInflater.from(context)
                .inflate(R.layout.view_top_bar, this, true);
        navContainer = findViewById(R.id.nav_container);
        leftIcon = findViewById(R.id.top_left);
        menuIcon = findViewById(R.id.icon_menu);
        refreshIcon = findViewById(R.id.icon_refresh);
        counterView = findViewById(R.id.top_right_3);
        titleView = findViewById(R.id.page_title);
        divider = findViewById(R.id.toolbar_divider);
    }

    public void refreshAll() {
        this.updateLeftIcon();
        this.updateMenuIcon();
        this.updateRefreshIcon();
    }

    public boolean isBlankUrl() {
        // True both before any url is set and for meta:home, because setWebView maps meta:home to
        // an empty string.
        return "".equals(url);
    }

    public void resetState() {
        // Leaving close mode redraws the refresh icon and recomputes counter visibility, which
        // undoes what setCloseMode changed.
        closeMode = false;
        this.updateRefreshIcon();
        this.updateCounterItem();
    }

    public void setWebView(BrowserWebView tab) {
        this.tab = tab;
        String url = tab.getShowUrl();
        String title = tab.getTitle();
        if("meta:home".equals(url)) {
            url = "";
        }
        // A tab with no title yet keeps the previous url, title and title text, but the button
        // items and icons are still refreshed from the new tab.
        if(!TextUtils.isEmpty(title)) {
            this.url = url;
            this.title = title;
            this.titleView.setText(title);
        }
        this.setItemBean(tab);
        this.refreshAll();
    }

    /**
     * 设置当前的状态信息
     */
    private void setItemBean(BrowserWebView webView) {
        ButtonParser parser = ButtonParser.getInstance();
        ReadOnlySession session = webView.getSession();
        // Each session key holds a serialized button definition; a missing key hands null to the
        // parser, and the field takes whatever the parser returns.
        this.menuItem = parser.parse(session.getString("TOP_RIGHT_OBJECT", (String) null));
        this.refreshItem = parser.parse(session.getString("TOP_RIGHT_2_OBJECT", (String) null));
        this.counterItem = parser.parse(session.getString("TOP_RIGHT_3_OBJECT", (String) null));
    }

    /**
     * 设置右侧3的显示状态
     */
    private void setRight3Visible(boolean visible) {
        this.counterView.setVisibility(visible ? View.VISIBLE : View.GONE);
        // 当按钮没有显示时，需要一定距离的左错位；否则，标题不需要错位显示
        int offset = visible ? 0 : ScreenUtil.dpToPixelSize(46.0F);
        this.titleView.setPadding(0, 0, offset, 0);
    }

    public void setAlpha(int alpha) {
        // mutate gives this view its own drawable state, so the alpha value (0 to 255) does not
        // spread to other views that share the background drawable.
        this.getBackground().mutate().setAlpha(alpha);
    }

    @Override
    public void setBackgroundColor(int color) {
        super.setBackgroundColor(color);
    }

    /**
     * 更新按钮的显示状态
     */
    private void updateRefreshVisibility() {
        // With no session item the refresh icon is always shown; with a session item it is shown
        // only when that item is pinned.
        if (this.refreshItem == null) {
            this.refreshIcon.setVisibility(View.VISIBLE);
        } else {
            this.refreshIcon.setVisibility(this.refreshItem.pinned ? View.VISIBLE : View.GONE);
        }
    }

    private void updateCounterVisibility() {
        boolean pinned, isNoUrl;
        if(this.counterItem == null) {
            // 仅在AdBlock模式生效
            boolean isHttp = UrlChecker.isHttpUrl(url);
            boolean isAdbMode = AdBlockSettings.getInstance().isToastEnabled();
            // Example: an http page with ad-block toasts enabled on a non-home bar shows the
            // counter; if any one of the three conditions fails, the counter is hidden.
            pinned = isHttp && isAdbMode && !isHomePage;
            isNoUrl = true;
        } else {
            // The count text shows only when no custom icon URL replaces it, and a session item's
            // pinned flag alone decides visibility.
            isNoUrl = counterItem.url == null;
            pinned = counterItem.pinned;
        }
        this.setRight3Visible(pinned);
        this.counterView.setTextVisible(isNoUrl);
    }

    public void refreshState() {
        // 获取日志数量
        int size = tab == null ? 0 : tab.getLog().countRead();
        // The display is capped at one digit, so 12 entries show as 9.
        counterView.setText(String.valueOf(Math.min(size, 9)));
        // getY() != 0 表示隐藏了标题栏，不显示引导信息
        if (size != 0 && counterView.isDisplayed() && this.getY() == 0.0F) {
            StorageDb storage = StorageDb.getInstance();
            // The flag is saved before the tip is shown, so the tip appears at most once per
            // storage, even if it is dismissed right away.
            if(storage.hasValue("", "guide_adblock")) {
                return;
            }
            storage.saveBoolean("", "guide_adblock", true);
            GuideTipView tip = GuideTipView.attachTo(counterView);
            tip.setPosition(GuideTipView.TipPosition.CENTER);
            // The tip dismisses itself after 5000 ms.
            tip.setAutoDismiss(true, 5000L);
            tip.setBackgroundColor(ResourceUtil.getColor(R.color.colorGuide));
            tip.setSide(GuideTipView.TipSide.BOTTOM);
            tip.setText(R.string.guide_adblock);
            tip.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16.0F);
            tip.setTextColor(Color.WHITE);
            tip.setCancelable(true);
            this.guideTip = tip;
            tip.setOnTipClickListener(new GuideTipView.OnTipClickListener() {
                @Override
                public void onTipClick(View v) {
                    listener.onGuideChanged(true);
                }
            });
            guideTip.setOnTipDismissListener(new GuideTipView.OnTipDismissListener() {
                @Override
                public void onTipDismiss(View v) {
                    listener.onGuideChanged(false);
                    // Clearing the field stops showAdbMenu from dismissing a tip that is already
                    // gone.
                    guideTip = null;
                }
            });
            guideTip.show();
        }
    }

    /**
     * 设置透光
     */
    public void setTranslucent(boolean translucent) {
        // This local isHomePage shadows the field: here it means a blank url with the home input
        // hidden, and any other page ignores the call.
        boolean isHomePage = this.isBlankUrl() && !HomeSettings.getInstance().isShowInput();
        if(!isHomePage) {
            return;
        }
        if(translucent) {
            this.setBackgroundColor(ResourceUtil.getColor(R.color.transparent));
            // An alpha of 127 out of 255 gives about half opacity.
            this.getBackground().mutate().setAlpha(127);
            this.startAnimation(Animations.pushInAnimation);
        } else {
            this.setBackgroundColor(Color.TRANSPARENT);
            this.getBackground().mutate().setAlpha(255);
        }
    }

    public void setLight(boolean light) {
        // Returns when the theme flag is unchanged, so nothing is recoloured.
        if(this.light == light) {
            return;
        }
        this.light = light;
        int color = ResourceUtil.getColorByTheme(light);
        this.counterView.setTextColor(color);
        // The counter icon takes the theme tint only for a session item; the built-in icon keeps
        // the ad-block state colour from updateCounterIcon.
        if(counterItem != null) {
            this.counterView.setColorFilter(color);
        }
        this.titleView.setTextColor(color);
        this.menuIcon.setColorFilter(color);
        this.refreshIcon.setColorFilter(color);
        // The left icon gets the https colour only on non-home, non-start pages whose url starts
        // with https; otherwise it takes the theme colour.
        color = (isHomePage || isStartPage || !url.startsWith("https")) ?
                ResourceUtil.getColorByTheme(light) : ResourceUtil.getColor(R.color.colorHttps);
        this.leftIcon.setColorFilter(color);
    }

    public void setListener(TopBarListener listener) {
        this.listener = listener;
    }

    //一体按钮的弹出菜单
    private void showDropdown(final String[] icons, final String[] items, final String[] callback, boolean[] checked) {
        // The icons, items, callback and checked arrays are indexed in step, and the callback
        // string of the picked row goes to onLoadUrl.
        OptionPopup mMenuListView = new OptionPopup(context);
        mMenuListView.setColorsFromString(url);
        mMenuListView.setTitles(icons);
        mMenuListView.setItems(items);
        mMenuListView.setChecked(checked);
        mMenuListView.setOnItemSelectListener(new OptionPopup.OnItemSelectListener() {
            @Override
            public void onItemSelected(int which) {
                listener.onLoadUrl(callback[which]);
            }
        });
        mMenuListView.showAsDropDown(this.menuIcon);
    }

    //处理自定义菜单
    private boolean handleItem(HistoryItem item) {
        // The item's title field is what gets loaded; a null item or a null title makes the caller
        // fall back to its built-in action.
        boolean handle = item != null && item.title != null;
        if (handle) {
            listener.onLoadUrl(item.title);
        }
        return handle;
    }


    //打开按钮弹出的菜单
    private void onMenuClick(View v) {
        // No menu opens for a blank url or for a title that passes isAddMeta; titles with an app
        // scheme get the reading settings menu.
        if (TextUtils.isEmpty(url) || UrlUtil.isAddMeta(title)) return;
        if (UrlUtil.isAppScheme(title)) {
            showSettingsMenu(v);
        } else {
            if (!handleItem(menuItem)) {
                showMainMenu();
            }
        }
    }
    public void showTextSizeDialog() {
        SeekBarDialog dialog = new SeekBarDialog(this.context);
        // The range is 0 to 100 and starts at the stored scroll speed; each change saves the new
        // speed and then runs the scroll-delay script in the page.
        dialog.setMax(100);
        dialog.setTitle(R.string.pref_text_speed);
        dialog.setProgress(ReadSettings.getInstance().getScrollSpeed());
        dialog.setOnTextSizeChangeListener(new SeekBarDialog.OnTextSizeChangeListener() {
            @Override
            public void onTextSizeChanged(int size) {
                ReadSettings.getInstance().setScrollSpeed(size);
                listener.onLoadUrl("javascript:" + ScrollScripts.getInstance().scrollDelayCode());
            }
        });
        dialog.show();
    }

    private void showSettingsMenu(View anchor) {
        boolean[] checked = new boolean[4];
        boolean isScreenOn = ReadSettings.getInstance().isScreenOn();
        // Only the first row has a check state; the other three stay unchecked.
        if (isScreenOn) {
            checked[0] = true;
        }
        OptionPopup mMenuListView = new OptionPopup(context);
        mMenuListView.setColorsFromString(title);
        mMenuListView.setColorsFromResource(R.array.arrays_option_colors);
        mMenuListView.setItemsFromThemeResource(R.array.arrays_read_items);
        mMenuListView.setChecked(checked);
        mMenuListView.setOnItemSelectListener(new OptionPopup.OnItemSelectListener() {
            @Override
            public void onItemSelected(int which) {
                switch (which) {
                    case 0:
                        // isScreenOn was captured when the menu opened, so picking row 0 writes
                        // its inverse.
                        ReadSettings.getInstance().setScreenOn(!isScreenOn);
                        listener.onSettingsChanged();
                        break;
                    case 1:
                        showTextSizeDialog();
                        break;
                    case 2:
                        listener.onLoadUrl("javascript:" + PageScripts.getInstance().saveTxtCode());
                        break;
                    case 3:
                        listener.onLoadUrl(UrlConstants.helpUrl);
                        break;
                }
            }
        });
        mMenuListView.showAsDropDown(anchor);
    }

    private void onRefreshClick() {
        // Priority: close mode comes first, then a blank page, then a session item with a title,
        // and last the default right-item action.
        if (closeMode) {
            listener.onCloseTab();
        } else if (this.isBlankUrl()) {
            listener.onRefreshClick();
        } else if (!handleItem(refreshItem)) {// 支持自定义菜单设置
            listener.onRightItemClick();
        }
    }

    //设置图标
    private void updateMenuIcon() {
        if (menuItem != null && menuItem.url != null) {
            this.menuIcon.setImageUrl(menuItem.url);
        } else {
            this.menuIcon.setImageResource(R.drawable.k_more);
        }
    }

    //依载入的状态设置图标
    private void updateRefreshIcon() {
        if (closeMode) {
            this.refreshIcon.setImageResource(R.drawable.k_close);
        } else {
            // Visibility is recomputed only outside close mode; in close mode the icon keeps
            // whatever visibility it had.
            this.updateRefreshVisibility();// 设置按钮是否再显示
            if (refreshItem != null && refreshItem.url != null) {
                this.refreshIcon.setImageUrl(refreshItem.url);
            } else {
                boolean isBlank = this.isBlankUrl();
                this.refreshIcon.setImageResource(isBlank ? R.drawable.k_bookmark : R.drawable.k_refresh);
            }
        }
    }

    //依是否HTTPS更动左边图标
    private void updateLeftIcon() {
        // Reads the tab's current shown url rather than the stored url field, so the icon follows
        // the tab even when setWebView skipped an untitled page.
        String url = tab == null ? "" : tab.getShowUrl();
        boolean isHttp = UrlChecker.isHttpUrl(url);
        boolean isHttps = UrlChecker.isHttpsUrl(url);
        boolean isFileUrl = UrlChecker.isFileUrl(url);

        int color = ResourceUtil.getColorByTheme(light);
        int drawable;
        // Checks run in this order: home or start page, file url, anything not http, then http.
        // Example: an https page gets k_http tinted with colorHttps.
        if (isHomePage || isStartPage) {
            drawable = R.drawable.k_home;
        } else if(isFileUrl) {
            drawable = R.drawable.k_page;
        } else if (!isHttp) {
            drawable = R.drawable.k_question;
        } else {
            if (isHttps) {
                color = ResourceUtil.getColor(R.color.colorHttps);
            }
            drawable = R.drawable.k_http;
        }
        this.leftIcon.setImageResource(drawable);
        this.leftIcon.setColorFilter(color);
    }

    private void updateCounterIcon() {
        String host = UrlUtil.getHost2(url);
        boolean inWhite = AdBlockRules.getInstance().isWhiteListed(host);
        boolean is3pBlock = AdBlockRules.getInstance().is3pBlocked(host);

        // A whitelisted host takes precedence over third-party blocking, and the gray colour is
        // used only when neither applies.
        int color = inWhite ? R.color.colorHttps : (is3pBlock ? R.color.red_color : R.color.gray_color);
        this.counterView.setImageResource(R.drawable.k_black);
        this.counterView.setColorFilter(ResourceUtil.getColor(color));
    }

    private void updateCounterItem() {
        // Visibility is set first. A session icon URL is then drawn with the theme tint; otherwise
        // the icon shows the ad-block state.
        this.updateCounterVisibility();

        int color;
        if (this.counterItem != null && this.counterItem.url != null) {
            this.counterView.setImageUrl(this.counterItem.url);
            color = ResourceUtil.getColorByTheme(light);
            this.counterView.setColorFilter(color);
        } else {
            this.updateCounterIcon();
        }
    }

    //广告过滤管理
    private void showAdbMenu() {
        if(!UrlChecker.isHttpUrl(url)) {
            return;
        }
        // Any open guide tip is dismissed before the menu shows.
        if(this.guideTip != null) {
            this.guideTip.dismiss();
        }
        final String host = UrlUtil.getHost2(url);

        // Eight check slots, of which only rows 0 and 1 carry state: whitelist and third-party
        // blocking for this host.
        boolean[] checked = new boolean[8];
        if(AdBlockRules.getInstance().isWhiteListed(host)) {
            checked[0] = true;
        }
        if(AdBlockRules.getInstance().is3pBlocked(host)) {
            checked[1] = true;
        }

        OptionPopup mMenuListView = new OptionPopup(context);
        mMenuListView.setColorsFromString(url);
        mMenuListView.setColorsFromResource(R.array.arrays_mode_colors);
        mMenuListView.setItemsFromResource(R.array.arrays_mode_options);
        mMenuListView.setChecked(checked);
        mMenuListView.setOnItemSelectListener(new OptionPopup.OnItemSelectListener() {
            @Override
            public void onItemSelected(int position) {
                String action = "";
                // Rows 0, 1, 3 and 4 become adb: action strings for the listener, and row 2 opens
                // the rule editor for this host; other rows do nothing.
                switch (position) {
                    case 0:
                        action = "adb:whitelist";
                        listener.onAdbAction(action);
                        break;
                    case 1:
                        action = "adb:3pblock";
                        listener.onAdbAction(action);
                        break;
                    case 2: // 自定义规则
                        Intent intent = new Intent(context, AdbRuleActivity.class);
                        intent.putExtra("key", "host");
                        intent.putExtra("value", host);
                        context.startActivity(intent);
                        break;
                    case 3: // 拦截日志
                        action = "adb:showintercepted";
                        listener.onAdbAction(action);
                        break;
                    case 4: // 元素选择器
                        // Row 4 updates the shared ActionState and sends menu action (2, 16)
                        // before the markselect action.
                        ActionState.getInstance().update(true);
                        listener.onMenuAction(2, 16);
                        action = "adb:markselect";
                        listener.onAdbAction(action);
                        break;
                }
            }
        });
        mMenuListView.showAsDropDown(this.counterView);
    }

    private void showMainMenu() {
        // The main menu opens only for http URLs.
        if(!UrlChecker.isHttpUrl(url)) {
            return;
        }
        showTopRightMenu();
    }

    private void showTopRightMenu() {
        final String host = UrlUtil.getHost2(url);
        OptionPopup mMenuListView = new OptionPopup(context);
        mMenuListView.setColorsFromString(url);
        mMenuListView.setColorsFromResource(R.array.popup_colors);
        mMenuListView.setItemsFromThemeResource(R.array.popup_options);
        mMenuListView.setOnItemSelectListener(new OptionPopup.OnItemSelectListener() {
            @Override
            public void onItemSelected(int which) {
                // Row 0 opens the host settings screen for this host, rows 1 to 3 send topright:
                // action strings, and row 4 opens the script list.
                switch (which) {
                    case 0: // 网站设置
                        Intent intent = new Intent(context, HostSettingActivity.class);
                        intent.putExtra("key", host);
                        context.startActivity(intent);
                        break;
                    case 1: // 日志
                        listener.onAdbAction("topright:showlogcat");
                        break;
                    case 2: // 开发者工具
                        listener.onAdbAction("topright:showconsole");
                        break;
                    case 3: // 查看源码
                        listener.onAdbAction("topright:showcode");
                        break;
                    case 4: // Javascript命令
                        showScriptMenu();
                        break;
                }
            }
        });
        mMenuListView.showAsDropDown(this.menuIcon);
    }

    public void showMenuFromJson(String text) {
        // Null text falls back to the main menu, and so does any parse error below.
        if(text == null) {
            showMainMenu();
            return;
        }
        try {
            JSONArray array = new JSONArray(text);
            int size = array.length();
            final String[] items = new String[size];
            String[] icons = new String[size];
            final String[] callback = new String[size];
            boolean[] checked = new boolean[size];
            for (int i = 0; i < size; i++) {
                JSONObject object = array.getJSONObject(i);
                icons[i] = object.getString("icon");
                items[i] = object.getString("text");
                callback[i] = object.getString("callback");
                // A missing key throws and falls back; Boolean.valueOf gives true only for the
                // text "true" in any case.
                checked[i] = Boolean.valueOf(object.getString("checked"));
            }
            showDropdown(icons, items, callback, checked);
        } catch (JSONException e) {
            // 异常不处理
            showMainMenu();
        }
    }

    public void setMenuVisible(boolean visible) {
        this.menuIcon.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    public void showTitle(String title) {
        this.titleView.setText(title);
    }

    public void setNavVisible(boolean visible) {
        this.navContainer.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    public void setDividerVisible(boolean visible) {
        this.divider.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    public void setButtonItem(String position, String data) {
        // A null parse result leaves every button unchanged, and position strings other than
        // RIGHT, RIGHT_2 and RIGHT_3 are ignored.
        HistoryItem item = ButtonParser.getInstance().parse(data);
        if(item == null) {
            return;
        }
        switch (position) {
            case "RIGHT":
                this.menuItem = item;
                updateMenuIcon();
                break;
            case "RIGHT_2":
                this.refreshItem = item;
                updateRefreshIcon();
                break;
            case "RIGHT_3":
                this.counterItem = item;
                updateCounterItem();
                break;
        }
    }

    public void setCloseMode(String url) {
        // A null or meta: url leaves close mode as it is; any other url switches the refresh icon
        // to close and hides the counter.
        if(url != null
                && !url.startsWith("meta:")) {
            closeMode = true;
            updateRefreshIcon();
            setRight3Visible(false);
        }
    }

    private void showScriptMenu() {
        // Rules are looked up by the current url, and an empty result shows a toast instead of a
        // dialog.
        final List<cn.zalnevik.model3.HistoryItem> items = JsRuleDao.getInstance().getKeywordRules(url);
        if (items.size() == 0) {
            ToastUtil.showLongToast("暂无可执行脚本");
            return;
        }
        String[] names = new String[items.size()];
        for (int i = 0; i < items.size(); ++i) {
            names[i] = items.get(i).name;
        }
        ListDialog dialog = new ListDialog(context);
        dialog.setItems(names, new ListDialog.AddListener() {
            @Override
            public void onItemClick(int position) {
                cn.zalnevik.model3.HistoryItem item = items.get(position);
                // The script body is read from the rule's url through ResourceStore; a missing
                // resource or empty text does nothing.
                ResourceResponse response = ResourceStore.getInstance().open2(item.url);
                if (response == null) {
                    return;
                }
                String content = StreamUtils.readTextLines(response.stream);
                if (TextUtils.isEmpty(content)) {
                    return;
                }
                listener.onLoadUrl("javascript:" + content);
            }
        });
        dialog.show();
    }

    /**
     * onLoadUrl receives both page URLs and javascript: source, and onAdbAction receives the adb:
     * and topright: action strings built above.
     */
    public interface TopBarListener {
        void onHomeClick();
        void onMenuAction(int screenOrientation, int layoutType);
        void onTitleClick();
        void onLoadUrl(String content);
        void onRefreshClick();
        void onCloseTab();
        void onRightItemClick();
        void onAdbAction(String action);
        void onGuideChanged(boolean hasGuide);
        void onSettingsChanged();
    }
}
