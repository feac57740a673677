/*
 * One cell of the browser's tool panel, identified by an integer item type from 1 to 28.
 * getIconAndTextIds maps a type to its label and icon, init inflates the cell and calls
 * updateState to paint it, reading the current on/off setting for toggle types, and setListener
 * routes a tap to the matching BrowserCallback action. refreshState is called with the current
 * page to enable, disable or mark the cell. setChecked, setEnable and setLight all write the same
 * icon tint and text color, so whichever runs last decides the look.
 */
package cn.zalnevik.browser.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.zalnevik.media.player.BrowserCallback;
import cn.zalnevik.bookmark.BookmarkDb;
import cn.zalnevik.home.HomeManager;
import cn.zalnevik.browser.pro.R;
import cn.zalnevik.script.PageScripts;
import cn.zalnevik.script.ReaderScripts;
import cn.zalnevik.settings.AppSettings2;
import cn.zalnevik.settings.BrowserSettings;
import cn.zalnevik.model.settings.ThemeSettings;
import cn.zalnevik.util.ResourceUtil;
import cn.zalnevik.util.UrlUtil;

public class ToolbarItemView extends LinearLayout {
    
    /**
     * Fixed at construction; every switch in this class keys off it, and a type outside 1 to 28
     * gets no icon, label or action.
     */
    private int itemType;
    private ImageView icon;
    private TextView label;
    /**
     * checked and enabled decide whether setLight may repaint; light starts false, so the first
     * unchecked paint uses the theme color for false.
     */
    private boolean checked = false;
    private boolean enabled = true;
    private boolean light = false;
    
    public ToolbarItemView(Context context, int itemType, BrowserCallback callback) {
        super(context);
        this.itemType = itemType;
        this.init(context, callback);
    }

    /**
     * Only types 6, 7, 11, 12, 13 and 21 are toggles, read from ThemeSettings or BrowserSettings;
     * every other type paints as unchecked.
     */
    private void updateState() {
        boolean checkedState = false;
        // Index 0 holds the label id and index 1 the icon id, the order getIconAndTextIds returns.
        int[] iconAndTextIds = getIconAndTextIds(this.itemType);
        int textId = iconAndTextIds[0];
        int iconId = iconAndTextIds[1];

        switch (this.itemType) {
        case 6:
            checkedState = ThemeSettings.isNightMode();
            break;
        case 7:
            checkedState = BrowserSettings.getInstance().isNoImage();
            break;
        case 11:
            checkedState = BrowserSettings.getInstance().isDesktop();
            break;
        case 12:
            checkedState = BrowserSettings.getInstance().isNoRecord();
            break;
        case 13:
            checkedState = BrowserSettings.getInstance().isFullscreen();
            break;
        case 21:
            checkedState = BrowserSettings.getInstance().isRotate();
            break;
        }

        // An icon id of 0 marks an unknown type; such a cell is left without icon, label or tint.
        if (iconId != 0) {
            this.icon.setImageResource(iconId);
            this.icon.setContentDescription(ResourceUtil.getStringById(textId));
            this.label.setText(textId);
            // Runs for every known type, so non-toggles get their initial unchecked tint here too.
            this.setChecked(checkedState);
        }
    }
    
    /**
     * Lets refreshState swap the label, e.g. to bookmark_exist, while keeping the icon; the tint
     * is left as it was.
     */
    private void setIconAndText(int textId, int iconId) {
        this.icon.setImageResource(iconId);
        this.icon.setContentDescription(ResourceUtil.getStringById(textId));
        this.label.setText(textId);
    }
    
    /**
     * The child views must be looked up before updateState paints them.
     */
    private void init(Context context, BrowserCallback callback) {
        LayoutInflater.from(context).inflate(R.layout.toolbar_item_view, this, true);
        this.icon = (ImageView)findViewById(R.id.icon);
        this.label = (TextView)findViewById(R.id.label);
        
        this.updateState();
        this.setListener(callback);
    }
    
    /**
     * 从这里增加新功能
     * 返回 {文字资源id, 图标资源id}
     */
    public static int[] getIconAndTextIds(int type){
        // Unknown types fall through to default and return {0, 0}, which updateState treats as no
        // item. Example: type 6 returns {R.string.night_mode, R.drawable.sun}.
        int iconId = 0;
        int labelId = 0;
        
        switch (type) {
        case 1://增加书签
            iconId = R.drawable.k_addmark;
            labelId = R.string.bookmark_add;
            break;
        case 2://下载列表
            iconId = R.drawable.k_download;
            labelId = R.string.download_list;
            break;
        case 3://浏览记录
            iconId = R.drawable.k_history;
            labelId = R.string.history_show;
            break;
        case 4://书签管理
            iconId = R.drawable.k_bookmark;
            labelId = R.string.bookmark_manager;
            break;
        case 5://广告黑名单设置
            iconId = R.drawable.shield;
            labelId = R.string.adblock_set;
            break;
        case 6://夜晚模式
            iconId = R.drawable.sun;
            labelId = R.string.night_mode;
            break;
        case 7://无图模式
            iconId = R.drawable.images;
            labelId = R.string.no_image;
            break;
        case 8://设置
            iconId = R.drawable.k_setting;
            labelId = R.string.setting;
            break;
        case 9://刷新
            iconId = R.drawable.k_refresh;
            labelId = R.string.update_page;
            break;
        case 10://分享
            iconId = R.drawable.exit;
            labelId = R.string.share_url;
            break;
        case 11://电脑模式
            iconId = R.drawable.computer;
            labelId = R.string.set_desktop;
            break;
        case 12://无痕浏览
            iconId = R.drawable.visible;
            labelId = R.string.no_record;
            break;
        case 13://全屏
            iconId = R.drawable.fullscreen;
            labelId = R.string.full_screen;
            break;
        case 14://查找页内容
            iconId = R.drawable.k_search;
            labelId = R.string.search_content;
            break;
        case 15://保存当前页到本地阅读
            iconId = R.drawable.k_save;
            labelId = R.string.save_to_read;
            break;
        case 16://本地阅读
            iconId = R.drawable.k_read;
            labelId = R.string.read_reader;
            break;
        case 17://图片列表
            iconId = R.drawable.k_image;
            labelId = R.string.picture_list;
            break;
        case 18://识片工具
            iconId = R.drawable.k_sniffer;
            labelId = R.string.sniffer_tool;
            break;
        case 19://查看源码
            iconId = R.drawable.k_page;
            labelId = R.string.view_code;
            break;
        case 20://保存图片
            iconId = R.drawable.k_picture;
            labelId = R.string.save_picture;
            break;
        case 21://屏幕方向
            iconId = R.drawable.rotate;
            labelId = R.string.screen_orientation;
            break;
        case 22://目录章节
            iconId = R.drawable.k_catalog;
            labelId = R.string.content_catalog;
            break;
        case 23://下载到本地
            iconId = R.drawable.k_video;
            labelId = R.string.download_to_local;
            break;
        case 24://翻译页面
            iconId = R.drawable.translate;
            labelId = R.string.translate_page;
            break;
        case 25://分享网址给朋友
            iconId = R.drawable.k_share;
            labelId = R.string.share_with_friend;
            break;
        case 26://增加到文档对象列表
            iconId = R.drawable.document;
            labelId = R.string.add_to_doc;
            break;
        case 27://增加到音频对象列表
            iconId = R.drawable.k_audio;
            labelId = R.string.add_to_audio;
            break;
        case 28://APP浏览
            iconId = R.drawable.mobile;
            labelId = R.string.app_open;
            break;
        default:
            break;
        }

        return new int[] {labelId, iconId};
    }
    
    /**
     * The callback is captured by the click handler and used by every known type, so it must be
     * non-null.
     */
    private void setListener(final BrowserCallback callback) {
        this.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // A disabled cell ignores taps; only refreshState and setEnable change this flag.
                if (!enabled) {
                    return;
                }

                switch (itemType) {
                case 1://增加书签
                    callback.hidePanels();
                    callback.addBookmark();
                    break;
                case 2://下载列表
                    callback.hidePanels();
                    callback.showDownloads();
                    break;
                case 3://浏览记录
                    callback.hidePanels(false);
                    // Several items open internal pages by loading a meta: URL instead of calling
                    // a dedicated callback method.
                    callback.loadUrl("meta:history");
                    break;
                case 4://书签管理
                    callback.hidePanels(false);
                    callback.loadUrl("meta:bookmark");
                    break;
                case 5://广告黑名单设置
                    callback.hidePanels(false);
                    callback.showAdBlockSettings();
                    break;
                case 6://夜晚模式
                    callback.hidePanels(false);
                    // Night mode is written to both ThemeSettings and AppSettings2 before the cell
                    // is marked and the callback applies it, so the two stores stay in step.
                    boolean night = ThemeSettings.isNightMode();
                    ThemeSettings.setNightMode(!night);
                    AppSettings2.getInstance().setNightMode(!night);
                    setChecked(!night);
                    callback.applyNightMode();
                    break;
                // Each toggle follows the same steps: read the setting, store its negation, mark
                // the cell with the new value, then ask the callback to apply it; no-record mode
                // (type 12) has no apply step.
                case 7://无图模式
                    callback.hidePanels();
                    boolean noImage = BrowserSettings.getInstance().isNoImage();
                    BrowserSettings.getInstance().setNoImage(!noImage);
                    setChecked(!noImage);
                    callback.resetWebView();
                    break;
                case 8://设置
                    callback.hidePanels(false);
                    callback.showMoreMenu();
                    break;
                case 9://刷新
                    callback.hidePanels();
                    callback.reloadPage();
                    break;
                case 10://分享
                    callback.hidePanels(false);
                    callback.sharePage();
                    break;
                case 11://电脑模式
                    callback.hidePanels();
                    boolean desktop = BrowserSettings.getInstance().isDesktop();
                    BrowserSettings.getInstance().setDesktop(!desktop);
                    setChecked(!desktop);
                    callback.legacyRefresh();
                    break;
                case 12://无痕浏览
                    callback.hidePanels();
                    boolean isNoRecord = BrowserSettings.getInstance().isNoRecord();
                    BrowserSettings.getInstance().setNoRecord(!isNoRecord);
                    setChecked(!isNoRecord);
                    break;
                case 13://全屏
                    callback.hidePanels();
                    boolean fullScreen = BrowserSettings.getInstance().isFullscreen();
                    BrowserSettings.getInstance().setFullscreen(!fullScreen);
                    setChecked(!fullScreen);
                    callback.updateStatusBar();
                    break;
                case 14://查找页内容
                    callback.hidePanels();
                    callback.showFindBar(false);
                    break;
                case 15://保存当前页到本地阅读
                    callback.hidePanels();
                    callback.savePage();
                    break;
                case 16://本地阅读
                    callback.hidePanels(false);
                    callback.extractChapter();
                    break;
                case 17://图片列表
                    callback.hidePanels(false);
                    callback.extractImages();
                    break;
                case 18://识片工具
                    callback.hidePanels(false);
                    // The script text comes from ReaderScripts and is run in the page through the
                    // callback.
                    String code = ReaderScripts.getInstance().transMediaCode();
                    callback.evaluateScript(code);
                    break;
                case 19://查看源码
                    callback.hidePanels(false);
                    callback.loadUrl("meta:page");
                    break;
                case 20://保存图片
                    callback.hidePanels(false);
                    callback.loadUrl("meta:picture");
                    break;
                case 21://屏幕方向
                    callback.hidePanels(false);
                    boolean rotate = BrowserSettings.getInstance().isRotate();
                    BrowserSettings.getInstance().setRotate(!rotate);
                    setChecked(!rotate);
                    callback.updateOrientationListener();
                    break;
                case 22://目录章节
                    callback.hidePanels(false);
                    callback.extractCatalog();
                    break;
                case 23://下载到本地
                    callback.hidePanels(false);
                    callback.loadUrl("meta:video");
                    break;
                case 24://翻译页面
                    callback.hidePanels(false);
                    callback.evaluateScript(PageScripts.getInstance().translateCode());
                    break;
                case 25://分享网址给朋友
                    callback.hidePanels();
                    callback.shareWithFriend();
                    break;
                case 26://增加到文档对象列表
                    callback.hidePanels(false);
                    callback.loadUrl("meta:document");
                    break;
                case 27://增加到音频对象列表
                    callback.hidePanels(false);
                    callback.loadUrl("meta:audio");
                    break;
                case 28://APP浏览
                    callback.hidePanels(false);
                    callback.openInApp();
                    break;
                default:
                    break;
                }
            }
        });
    }
    
    /**
     * isMeta marks an internal page and hasUrl whether there is a page address. Types with no case
     * here keep whatever state they had.
     */
    public void refreshState(String url, boolean isMeta, boolean hasUrl) {
        switch (this.itemType) {
        case 1:
            // The add-bookmark cell is disabled on internal pages; otherwise it is marked when the
            // URL is already saved, looked up in HomeManager for bookmark-meta URLs and in
            // BookmarkDb for the rest.
            enabled = !isMeta;
            boolean record = false;
            if (enabled) {
                if (UrlUtil.isBookmarkMetaPrefix(url)) {
                    record = HomeManager.getInstance().exists2(url);
                } else {
                    record = BookmarkDb.getInstance().hasBookmark(url);
                }
                // setChecked repaints the cell, which replaces the gray left by an earlier
                // setEnable(false); enabled was already restored above.
                this.setChecked(record);
            } else {
                this.setEnable(enabled);
            }
            int[] iconAndTextIds = getIconAndTextIds(this.itemType);
            int labelId = iconAndTextIds[0];
            int iconId = iconAndTextIds[1];
            int resId = labelId;
            // record stays false when the cell is disabled, so a disabled cell shows the plain add
            // label. Example: an already saved page shows bookmark_exist with the add icon tinted
            // key_common.
            if (record) {
                resId = R.string.bookmark_exist;
            }
            this.setIconAndText(resId, iconId);
            break;
        case 5:
        case 9:
        case 14:
        case 15:
        case 24:
        case 25:
            // These actions are disabled on internal pages.
            this.setEnable(!isMeta);
            break;
        // Types 16, 17, 18 and 22 depend only on having a page address, whether or not the page is
        // internal.
        case 22:
            this.setEnable(hasUrl);
            break;
        case 16:
        case 17:
        case 18:
            this.setEnable(hasUrl);
            break;
        }
    }
    
    /**
     * Checked cells are tinted key_common whatever the theme; unchecked ones take the theme color
     * for the current light flag. enabled is left unchanged, and any disabled tint is overwritten.
     */
    public void setChecked(boolean checked) {
        this.checked = checked;
        int color = 0;
        
        if (this.checked) {
            color = ResourceUtil.getColor(R.color.key_common);
        } else {
            color = ResourceUtil.getColorByTheme(light);
        }
        
        icon.setColorFilter(color);
        label.setTextColor(color);
    }

    /**
     * Enabled cells take the theme color and disabled ones key_red_gray; this overwrites a checked
     * tint, and the checked flag itself is left unchanged.
     */
    public void setEnable(boolean enable) {
        this.enabled = enable;
        int color = 0;
        
        if (this.enabled) {
            color = ResourceUtil.getColorByTheme(light);
        } else {
            color = ResourceUtil.getColor(R.color.key_red_gray);
        }
        
        icon.setColorFilter(color);
        label.setTextColor(color);
    }

    /**
     * Only cells that are neither checked nor disabled are recolored, since those two tints do not
     * depend on light. The flag is still stored so later setChecked(false) or setEnable(true)
     * calls use the new theme.
     */
    public void setLight(boolean light) {
        if (this.light == light) {
            return;
        }
        this.light = light;
        if (!this.checked && this.enabled) {
            int color = ResourceUtil.getColorByTheme(light);
            icon.setColorFilter(color);
            label.setTextColor(color);
        }
    }
    
}
