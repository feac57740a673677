/*
 * Builds the home-page settings panel: seven switches and four value rows, all backed by the
 * HomeSettings singleton. The constructor inflates the views, registers this object as the
 * listener for every switch and row, then loads the current values through refreshState. A switch
 * change writes its setting in onCheckedChanged and then asks BrowserCallback to redraw shortcuts.
 * A row tap opens a SeekBarDialog; each reported change is saved at once, the row text is
 * refreshed and shortcuts are redrawn. The setting each view controls is set by the ids and string
 * resources used below, not by the field names.
 */
package cn.zalnevik.browser.view;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import cn.zalnevik.App;
import cn.zalnevik.R;
import cn.zalnevik.settings.HomeSettings;
import cn.zalnevik.media.player.BrowserCallback;
import cn.zalnevik.util.Animations;
import cn.zalnevik.util.UrlChecker;
import cn.zalnevik.util.UrlUtil;
import cn.zalnevik.view.dialog.ConfirmDialog;
import cn.zalnevik.view.dialog.SeekBarDialog;
import cn.zalnevik.view.setting.TvSwView;
import cn.zalnevik.view.setting.TvTvView;

public class SettingsView extends LinearLayout implements
        TvSwView.CheckedListener, TvTvView.TextClickListener{

    private Context context;
    private BrowserCallback callback;

    /**
     * sw1 holds the custom home page. refreshState checks it whenever the saved home differs from
     * meta:home.
     */
    private TvSwView homePageSwitch;
    /**
     * sw2 holds the square icon style.
     */
    private TvSwView imageSwitch;
    /**
     * sw4 holds whether the add icon is shown.
     */
    private TvSwView clearCacheSwitch;
    /**
     * sw5 is the background image, sw6 centred icons, sw7 the search box and sw8 common sites.
     */
    private TvSwView sw5, sw6, sw7, sw8;
    /**
     * These rows show, in order: icon top margin, box radius, icon text size and column count.
     */
    private TvTvView fontSizeView, zoomView, textSizeView, userAgentView;

    /**
     * Views must exist before listeners are bound and state is loaded, hence this order.
     */
    public SettingsView(Context context, BrowserCallback callback) {
        super(context);
        this.context = context;
        this.callback = callback;
        initViews();
        bindListeners();
        refreshState();
    }

    /**
     * Only starts the chooser. The chosen image reaches the hosting activity's onActivityResult
     * with request code 10001. context must be an Activity, or the cast throws.
     */
    private void pickImage() {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("image/*");
        String title = App.getAppContext().getString(R.string.open_image);
        ((Activity)context).startActivityForResult(Intent.createChooser(intent, title), 10001);
    }

    /**
     * Edits the box radius, with a slider maximum of 50; zoomView shows it.
     */
    private void showFontSizeDialog() {
        SeekBarDialog dialog = new SeekBarDialog(context);
        dialog.setTitle(R.string.font_size);
        dialog.setMax(50);
        dialog.setProgress(HomeSettings.getInstance().getBoxRadius());
        dialog.setOnTextSizeChangeListener(new SeekBarDialog.OnTextSizeChangeListener() {
            @Override
            public void onTextSizeChanged(int textSize) {
                HomeSettings.getInstance().setBoxRadius(textSize);
                refreshZoomText();
                callback.refreshShortcuts();
            }
        });
        dialog.show();
    }

    /**
     * Edits the column count, with a slider maximum of 5; userAgentView shows it.
     */
    private void showZoomDialog() {
        SeekBarDialog dialog = new SeekBarDialog(context);
        dialog.setTitle(R.string.zoom);
        dialog.setMax(5);
        dialog.setProgress(HomeSettings.getInstance().getColumn());
        dialog.setOnTextSizeChangeListener(new SeekBarDialog.OnTextSizeChangeListener() {
            @Override
            public void onTextSizeChanged(int textSize) {
                HomeSettings.getInstance().setColumn(textSize);
                refreshUserAgentText();
                callback.refreshShortcuts();
            }
        });
        dialog.show();
    }

    /**
     * Edits the icon text size, with a maximum of 50, and also sets the icon-style switch to
     * checked.
     */
    private void showTextSizeDialog() {
        SeekBarDialog dialog = new SeekBarDialog(context);
        dialog.setTitle(R.string.text_size);
        dialog.setMax(50);
        dialog.setProgress(HomeSettings.getInstance().getIconRadius());
        dialog.setOnTextSizeChangeListener(new SeekBarDialog.OnTextSizeChangeListener() {
            @Override
            public void onTextSizeChanged(int textSize) {
                HomeSettings.getInstance().setIconRadius(textSize);
                refreshTextSizeText();
                imageSwitch.setChecked(true);
                callback.refreshShortcuts();
            }
        });
        dialog.show();
    }

    /**
     * Edits the icon top margin, with a maximum of 50; fontSizeView shows it.
     */
    private void showUserAgentDialog() {
        SeekBarDialog dialog = new SeekBarDialog(context);
        dialog.setTitle(R.string.user_agent);
        dialog.setMax(50);
        dialog.setProgress(HomeSettings.getInstance().getMarginTop());
        dialog.setOnTextSizeChangeListener(new SeekBarDialog.OnTextSizeChangeListener() {
            @Override
            public void onTextSizeChanged(int textSize) {
                HomeSettings.getInstance().setMarginTop(textSize);
                refreshFontSizeText();
                callback.refreshShortcuts();
            }
        });
        dialog.show();
    }

    private void refreshZoomText() {
        // Shows the value as a percentage: a radius of 20 displays "20%".
        zoomView.setValue(HomeSettings.getInstance().getBoxRadius() + "%");
    }

    private void refreshUserAgentText() {
        // n_column is a format string that receives the column count.
        userAgentView.setValue(context.getString(R.string.n_column, HomeSettings.getInstance().getColumn()));
    }

    private void refreshTextSizeText() {
        textSizeView.setValue(HomeSettings.getInstance().getIconRadius() + "%");
    }

    private void refreshFontSizeText() {
        fontSizeView.setValue(HomeSettings.getInstance().getMarginTop() + "%");
    }

    /**
     * Turning the switch on opens a URL dialog. Confirming saves and loads the URL. The neutral
     * button loads meta:home and unchecks the switch. Cancelling unchecks it. The negative button
     * leaves it checked.
     */
    private void setCustomHome(boolean checked) {
        if (checked) {
            final ConfirmDialog dialog = new ConfirmDialog(context);
            dialog.setTitle(R.string.custom_home);
            dialog.setHint(R.string.please_input_url);
            dialog.setNeutralText(R.string.neutral_default_home);
            dialog.setButtonListener(new ConfirmDialog.ButtonListener() {
                @Override
                public void onPositive() {
                    String url = dialog.getInputText();
                    // Empty input returns without saving, and the switch is not reset here.
                    if (TextUtils.isEmpty(url)) {
                        return;
                    }
                    // Input with neither an allowed nor an internal scheme is converted by
                    // UrlUtil.toHttpUrl before it is saved.
                    boolean needHttp = !UrlChecker.isAllowedScheme(url) && !UrlChecker.isInternalScheme(url);
                    if (needHttp) {
                        url = UrlUtil.toHttpUrl(url);
                    }
                    HomeSettings.getInstance().setHome(url);
                    callback.loadUrl(url);
                }

                @Override
                public void onNegative() {

                }

                @Override
                public void onNeutral() {
                    // 设为默认首页
                    homePageSwitch.setChecked(false);
                    // The neutral path does not write the home setting itself.
                    callback.loadUrl("meta:home");
                }
            });
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    homePageSwitch.setChecked(false);
                }
            });
            dialog.show();
        } else {
            // Turning the switch off restores meta:home, the value refreshState reads as no custom
            // home.
            HomeSettings.getInstance().setHome("meta:home");
            callback.loadUrl("meta:home");
        }
    }

    /**
     * Turning on only launches the picker. Turning off stores an empty string, which refreshState
     * reads as no background image.
     */
    private void setImage(boolean checked) {
        if (checked) {
            pickImage();
        } else {
            HomeSettings.getInstance().setImage("");
        }
    }

    public void initViews() {
        LayoutInflater.from(context).inflate(R.layout.view_settings, this, true);
        CoordinatorLayout.LayoutParams params = new CoordinatorLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.BOTTOM;
        setLayoutParams(params);

        homePageSwitch = findViewById(R.id.sw1);
        imageSwitch = findViewById(R.id.sw2);
        clearCacheSwitch = findViewById(R.id.sw4);
        sw5 = findViewById(R.id.sw5);
        sw6 = findViewById(R.id.sw6);
        sw7 = findViewById(R.id.sw7);
        sw8 = findViewById(R.id.sw8);
        fontSizeView = findViewById(R.id.font_size_view);
        zoomView = findViewById(R.id.zoom_view);
        textSizeView = findViewById(R.id.text_size_view);
        userAgentView = findViewById(R.id.user_agent_view);

        // Starts INVISIBLE, while hide later uses GONE.
        setVisibility(INVISIBLE);
    }

    @Override
    public void onCheckedChanged(View view, boolean checked) {
        // sw1 is the home page, sw2 square icons, sw4 the add icon, sw5 the background image, sw6
        // centring, sw7 the search box and sw8 common sites.
        switch (view.getId()) {
            case R.id.sw1: {
                setCustomHome(checked);
                break;
            }
            case R.id.sw2: {
                // logo为正方形
                HomeSettings.getInstance().setSquareIcon(checked);
                break;
            }
            case R.id.sw4: {
                HomeSettings.getInstance().setShowAdd(checked);
                break;
            }
            case R.id.sw5: {
                setImage(checked);
                if (!checked) {
                    // 关闭背景图后，关闭深色主题
                    HomeSettings.getInstance().setDark(false);
                }
                break;
            }
            case R.id.sw6: {
                HomeSettings.getInstance().setCenter(checked);
                break;
            }
            case R.id.sw7: {
                HomeSettings.getInstance().setShowInput(checked);
                break;
            }
            case R.id.sw8: {
                HomeSettings.getInstance().setShowBox(checked);
                break;
            }
        }
        // Shortcuts are redrawn after every switch change, including ids not matched above.
        callback.refreshShortcuts();
    }

    public void resetHomeSwitch() {
        // Unchecks sw5, the background-image switch.
        sw5.setChecked(false);
    }

    public void hide() {
        // GONE makes isShowing false and frees the panel's layout space.
        setVisibility(GONE);
        startAnimation(Animations.fadeOutAnimation);
    }

    public boolean isShowing() {
        return getVisibility() == VISIBLE;
    }

    public void refreshState() {
        // Custom home counts as on for any saved home other than meta:home. Background image
        // counts as on when the saved image is non-empty. Row titles are set here, and then every
        // value text is refreshed.
        homePageSwitch.setTitleAndChecked(R.string.custom_home, !"meta:home".equals(HomeSettings.getInstance().getHome()));
        sw5.setTitleAndChecked(R.string.backgroud_image, !TextUtils.isEmpty(HomeSettings.getInstance().getImage()));
        imageSwitch.setTitleAndChecked(R.string.home_icon_show_style, HomeSettings.getInstance().isSquareIcon());
        clearCacheSwitch.setTitleAndChecked(R.string.show_add_icon, HomeSettings.getInstance().isShowAdd());
        sw6.setTitleAndChecked(R.string.icon_center, HomeSettings.getInstance().isCenter());
        sw7.setTitleAndChecked(R.string.show_search_box, HomeSettings.getInstance().isShowInput());
        sw8.setTitleAndChecked(R.string.show_common_sites, HomeSettings.getInstance().isShowBox());
        fontSizeView.setText(R.string.icon_margin_top);
        zoomView.setText(R.string.box_radius);
        textSizeView.setText(R.string.icon_text_size);
        userAgentView.setText(R.string.column);
        refreshFontSizeText();
        refreshZoomText();
        refreshTextSizeText();
        refreshUserAgentText();
    }

    public void bindListeners() {
        homePageSwitch.setListener(this);
        imageSwitch.setListener(this);
        clearCacheSwitch.setListener(this);
        sw5.setListener(this);
        sw6.setListener(this);
        sw7.setListener(this);
        sw8.setListener(this);
        fontSizeView.setListener(this);
        zoomView.setListener(this);
        textSizeView.setListener(this);
        userAgentView.setListener(this);
    }

    public void show() {
        setVisibility(VISIBLE);
        startAnimation(Animations.fadeInAnimation);
    }

    @Override
    public void onClick(View view) {
        // Each row opens the dialog for the value it shows: font_size_view for top margin,
        // zoom_view for box radius, text_size_view for icon text size, user_agent_view for
        // columns.
        switch (view.getId()) {
            case R.id.font_size_view: {
                showUserAgentDialog();
                break;
            }
            case R.id.zoom_view: {
                showFontSizeDialog();
                break;
            }
            case R.id.text_size_view: {
                showTextSizeDialog();
                break;
            }
            case R.id.user_agent_view: {
                showZoomDialog();
                break;
            }
        }
    }

    /**
     * Switches receive the night flag directly, while the rows re-read the theme through
     * applyTheme.
     */
    public void setNight(boolean isNightMode) {
        homePageSwitch.setNight(isNightMode);
        imageSwitch.setNight(isNightMode);
        clearCacheSwitch.setNight(isNightMode);
        sw5.setNight(isNightMode);
        sw6.setNight(isNightMode);
        sw7.setNight(isNightMode);
        sw8.setNight(isNightMode);
        fontSizeView.applyTheme();
        zoomView.applyTheme();
        textSizeView.applyTheme();
        userAgentView.applyTheme();
    }
}
