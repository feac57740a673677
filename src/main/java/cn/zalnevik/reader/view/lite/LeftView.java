/*
 * Side menu panel that inflates its layout, fills each entry with an icon and a label, and
 * forwards taps to a LeftViewListener. init runs its steps in a fixed order: views are found first
 * because the listener and content steps use those fields. Most taps only report to the host;
 * share is handled here, and night mode is switched in both settings stores before the host is
 * told. setListener must be called before the first tap, since onClick uses the listener without a
 * null check.
 */
package cn.zalnevik.reader.view.lite;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.zalnevik.browser.pro.R;
import cn.zalnevik.config.UrlConstants;
import cn.zalnevik.helper.ShareHelper;
import cn.zalnevik.model.settings.ThemeSettings;
import cn.zalnevik.settings.AppSettings2;
import cn.zalnevik.util.ResourceUtil;
import cn.zalnevik.view.setting.IvTvView;

public class LeftView extends LinearLayout implements View.OnClickListener{

    /**
     * Kept from getContext for inflation and for the share helper.
     */
    private Context context;

    private LeftViewListener listener;

    private TextView titleView;

    private IvTvView settingItem;
    private IvTvView shareItem;
    private IvTvView nightModeItem;
    private IvTvView helpItem;
    private IvTvView aboutItem;
    private IvTvView vipItem;
    private IvTvView siteItem;
    private IvTvView addItem;
    private IvTvView homeItem;
    private IvTvView discoverItem;
    private IvTvView feedbackItem;

    public LeftView(Context context) {
        super(context);
        init();
    }

    public LeftView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public LeftView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init(){
        this.context = getContext();
        // initViews must come first, because the next two calls use the fields it sets.
        initViews();
        bindClickListeners();
        bindItemContent();
    }

    public void initViews(){
        // Inflates into this layout itself, so the views found below are its children.
        inflate(context, R.layout.view_left, this);
        titleView = findViewById(R.id.view_title);


        settingItem = findViewById(R.id.menu_setting);
        siteItem = findViewById(R.id.menu_site);
        nightModeItem = findViewById(R.id.menu_night_mode);
        addItem = findViewById(R.id.menu_add);
        aboutItem = findViewById(R.id.menu_author);
        helpItem = findViewById(R.id.menu_help);
        vipItem = findViewById(R.id.menu_vip);
        shareItem = findViewById(R.id.menu_share);
        homeItem = findViewById(R.id.menu_home);
        discoverItem = findViewById(R.id.menu_discover);
        feedbackItem = findViewById(R.id.menu_feedback);
    }

    public void bindItemContent(){
        // Labels and icons are set in code, not taken from the layout.
        aboutItem.setIconAndText(R.drawable.k_about, R.string.menu_about);
        helpItem.setIconAndText(R.drawable.k_help, R.string.menu_help);
        shareItem.setIconAndText(R.drawable.k_share, R.string.menu_share);
        vipItem.setIconAndText(R.drawable.k_play, R.string.menu_vip);
        settingItem.setIconAndText(R.drawable.k_setting, R.string.setting);
        nightModeItem.setIconAndText(R.drawable.k_night, R.string.night_mode);
        siteItem.setIconAndText(R.drawable.k_site, R.string.book_source);
        addItem.setIconAndText(R.drawable.k_add, R.string.add_book);
        homeItem.setIconAndText(R.drawable.k_home, R.string.home);
        discoverItem.setIconAndText(R.drawable.k_collection, R.string.discover);
        feedbackItem.setIconAndText(R.drawable.k_feedback, R.string.feedback);
    }

    public void applyTheme(){
        // The title takes the night-aware text color and each entry applies its own theme.
        titleView.setTextColor(ResourceUtil.getNightAwareColor());
        settingItem.applyTheme();
        nightModeItem.applyTheme();
        aboutItem.applyTheme();
        helpItem.applyTheme();
        vipItem.applyTheme();
        shareItem.applyTheme();
        siteItem.applyTheme();
        addItem.applyTheme();
        homeItem.applyTheme();
        discoverItem.applyTheme();
        feedbackItem.applyTheme();
    }

    public void bindClickListeners(){
        settingItem.setOnClickListener(this);
        nightModeItem.setOnClickListener(this);
        aboutItem.setOnClickListener(this);
        helpItem.setOnClickListener(this);
        vipItem.setOnClickListener(this);
        shareItem.setOnClickListener(this);
        siteItem.setOnClickListener(this);
        addItem.setOnClickListener(this);
        homeItem.setOnClickListener(this);
        discoverItem.setOnClickListener(this);
        feedbackItem.setOnClickListener(this);

        // The VIP entry is made visible only outside the Play edition and when a nonzero deadline
        // is set; otherwise it keeps the visibility from the layout.
        if (!AppSettings2.getInstance().isPlayEdition() &&
                AppSettings2.getInstance().getDeadline() != 0) {
            vipItem.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.menu_setting:
                listener.onSettingsClick();
                break;
            case R.id.menu_night_mode:
                // Reads the current mode and writes its opposite to both stores, so both agree
                // before onThemeClick runs.
                boolean nightMode = ThemeSettings.isNightMode();
                ThemeSettings.setNightMode(!nightMode); //切换夜间/白天模式
                AppSettings2.getInstance().setNightMode(!nightMode);
                listener.onThemeClick();
                break;
            case R.id.menu_author:
                listener.onUrlClick(UrlConstants.aboutUrl);
                break;
            case R.id.menu_help:
                listener.onUrlClick(UrlConstants.helpUrl);
                break;
            case R.id.menu_vip:
                listener.onUrlClick(UrlConstants.vipUrl);
                break;
            case R.id.menu_share:
                ShareHelper sh = new ShareHelper(context);
                // Sharing is done here, without the listener.
                sh.shareCurrentPage(true);
                break;
            case R.id.menu_site:
                listener.onWebAppClick();
                break;
            case R.id.menu_add:
                listener.onAddTxtClick();
                break;
            case R.id.menu_home:
                // Home and discover pass meta: addresses to onUrlClick, alongside the web URLs of
                // the about, help and VIP entries.
                listener.onUrlClick("meta:home");
                break;
            case R.id.menu_discover:
                listener.onUrlClick("meta:document/discover");
                break;
            case R.id.menu_feedback:
                // The feedback entry reports through onStorageClick.
                listener.onStorageClick();
                break;
        }
    }

    /**
     * Replaces any earlier listener; only one is held at a time.
     */
    public void setListener(LeftViewListener listener) {
        this.listener = listener;
    }

    /**
     * Callbacks for the host. Night mode has already been switched when onThemeClick
     * arrives.
     */
    public interface LeftViewListener{
        void onThemeClick();

        /**
         * Receives both web URLs and meta: addresses.
         */
        void onUrlClick(String url);

        void onStorageClick();

        void onWebAppClick();

        void onSettingsClick();

        void onAddTxtClick();
    }
}
