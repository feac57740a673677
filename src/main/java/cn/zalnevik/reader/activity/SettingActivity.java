/*
 * Builds a settings screen whose rows read and write values held in the ReadSettings,
 * SearchSettings and FilterSettings singletons. onCreate binds the row views in initViews, sets
 * labels, switch states and click handlers in setupListeners, then fills the shown values through
 * refreshAll. Each row click opens a list, seek bar or input dialog whose callback writes the
 * chosen value and calls the matching refresh method, so the row shows the new value at once.
 * Backup-file picks and returns from the permission settings page come back through
 * onActivityResult, and runtime permission answers are passed to the PermissionHelper.
 */
package cn.zalnevik.reader.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.zalnevik.App;
import cn.zalnevik.BaseViewActivity;
import cn.zalnevik.R;
import cn.zalnevik.browser.activity.UaSettingActivity;
import cn.zalnevik.history.HistoryManager;
import cn.zalnevik.search.SearchHistory;
import cn.zalnevik.sync.BackupManager;
import cn.zalnevik.database.UserAgentDao;
import cn.zalnevik.settings.AppSettings2;
import cn.zalnevik.settings.FilterSettings;
import cn.zalnevik.settings.ReadSettings;
import cn.zalnevik.settings.SearchSettings;
import cn.zalnevik.helper.PermissionHelper;
import cn.zalnevik.model.HashedName;
import cn.zalnevik.util.AppFlavor;
import cn.zalnevik.util.FileUtils;
import cn.zalnevik.util.IntentUtil;
import cn.zalnevik.util.ResourceUtil;
import cn.zalnevik.util.ToastUtil;
import cn.zalnevik.view.dialog.ConfirmDialog;
import cn.zalnevik.view.dialog.ListDialog;
import cn.zalnevik.view.dialog.SeekBarDialog;
import cn.zalnevik.view.setting.TvIvView;
import cn.zalnevik.view.setting.TvSwView;
import cn.zalnevik.view.setting.TvTvView;
import cn.zalnevik.web.BrowserWebView;

import java.util.HashMap;
import java.util.List;

public class SettingActivity extends BaseViewActivity {
    private TvTvView userAgentView;
    private TvTvView speedView;
    private TvTvView downloadPathView;
    private TvSwView toggleOneView;
    private TvSwView toggleTwoView;
    private TvSwView toggleThreeView;
    private TvIvView backupView;
    private TvIvView clearCacheView;
    /**
     * Set to the activity itself in onCreate and used as the context for the toast shown after a
     * cache-clearing choice.
     */
    private Context appContext;
    private LinearLayout sectionLayoutB;
    private LinearLayout sectionLayoutA;
    private TvTvView themeView;
    /**
     * Built with this activity as its host. It receives permission answers from
     * onRequestPermissionsResult and the return with request code 10005 from onActivityResult, and
     * showBackupDialog asks it first.
     */
    private PermissionHelper permissionHelper = new PermissionHelper(this);

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 10005 goes to the permission helper whatever the result code (the settings screen returns
        // no Intent). 10002 is the file picker started in openFilePicker, and it imports only on
        // RESULT_OK with a picked file.
        if (requestCode == 10005) {
            permissionHelper.onSettingsReturn(requestCode);
        } else if (requestCode == 10002 && resultCode == RESULT_OK && data != null) {
            Uri uri = data.getData();
            BackupManager.getInstance().importUri(this, uri, true);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = this;
        setContentView(2131493029);
        // initViews must run first, because setupListeners and refreshAll dereference every field
        // it assigns and would throw a NullPointerException on unbound rows.
        initViews();
        setupListeners();
        refreshAll();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        permissionHelper.onPermissionResult(requestCode, permissions, grantResults);
    }

    public void initViews() {
        iconView = (ImageView) findViewById(R.id.bar_icon);
        titleView = (TextView) findViewById(R.id.bar_title);
        sectionLayoutA = (LinearLayout) findViewById(R.id.section_layout_a);
        sectionLayoutB = (LinearLayout) findViewById(R.id.section_layout_b);
        themeView = (TvTvView) findViewById(R.id.theme);
        userAgentView = (TvTvView) findViewById(R.id.user_agent);
        speedView = (TvTvView) findViewById(R.id.speed);
        downloadPathView = (TvTvView) findViewById(R.id.download_path);
        toggleOneView = (TvSwView) findViewById(R.id.toggle_one);
        toggleTwoView = (TvSwView) findViewById(R.id.toggle_two);
        toggleThreeView = (TvSwView) findViewById(R.id.toggle_three);
        backupView = (TvIvView) findViewById(R.id.backup);
        clearCacheView = (TvIvView) findViewById(R.id.clear_cache);
    }

    /**
     * Asks for any openable file of any MIME type through a chooser; the pick returns with request
     * code 10002 and is imported by onActivityResult.
     */
    public void openFilePicker() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        startActivityForResult(Intent.createChooser(intent, App.getAppContext().getString(2131820907)), 10002);
    }

    /**
     * Only the four text rows are refreshed here; the three switches get their checked state once,
     * in setupListeners.
     */
    public void refreshAll() {
        setHeaderTitle(2131821521);
        refreshTheme();
        refreshUserAgent();
        refreshSpeed();
        refreshDownloadPath();
    }

    /**
     * Both section layouts share one divider drawable. Each switch starts from its ReadSettings
     * value and writes back on every toggle, so this class has no separate save step when the
     * screen closes.
     */
    public void setupListeners() {
        Drawable background = ResourceUtil.getBackgroundDrawable();
        sectionLayoutA.setDividerDrawable(background);
        sectionLayoutB.setDividerDrawable(background);
        themeView.setText(2131821510);
        userAgentView.setText(2131821527);
        speedView.setText(2131821520);
        downloadPathView.setText(2131821503);
        toggleOneView.setTitleAndChecked(2131821412, ReadSettings.getInstance().isJsEnable());
        toggleTwoView.setTitleAndChecked(2131821414, ReadSettings.getInstance().isLoadNext());
        toggleThreeView.setTitleAndChecked(2131821413, ReadSettings.getInstance().isLoadCatalog());
        backupView.setLabel(2131821468);
        clearCacheView.setLabel(2131821480);
        themeView.setListener(new TvTvView.TextClickListener() {
            @Override
            public void onClick(View view) {
                showThemePicker();
            }
        });
        userAgentView.setListener(new TvTvView.TextClickListener() {
            @Override
            public void onClick(View view) {
                showUserAgentPicker();
            }
        });
        speedView.setListener(new TvTvView.TextClickListener() {
            @Override
            public void onClick(View view) {
                showSpeedPicker();
            }
        });
        downloadPathView.setListener(new TvTvView.TextClickListener() {
            @Override
            public void onClick(View view) {
                showDownloadPathDialog();
            }
        });
        toggleOneView.setListener(new TvSwView.CheckedListener() {
            @Override
            public void onCheckedChanged(View view, boolean checked) {
                ReadSettings.getInstance().setJsEnable(checked);
            }
        });
        toggleTwoView.setListener(new TvSwView.CheckedListener() {
            @Override
            public void onCheckedChanged(View view, boolean checked) {
                ReadSettings.getInstance().setLoadNext(checked);
            }
        });
        toggleThreeView.setListener(new TvSwView.CheckedListener() {
            @Override
            public void onCheckedChanged(View view, boolean checked) {
                ReadSettings.getInstance().setLoadCatalog(checked);
            }
        });
        backupView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showBackupDialog();
            }
        });
        clearCacheView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showClearCacheDialog();
            }
        });
    }

    /**
     * Each list index maps to one clearing action: 0 deletes the app cache directory tree, 1
     * removes all WebView cookies, 2 clears WebView form data, 3 clears browsing history and
     * search history. The toast after the switch is shown for every index, including any outside 0
     * to 3.
     */
    private void showClearCacheDialog() {
        ListDialog dialog = new ListDialog(this);
        dialog.setItems(2130903098, new ListDialog.AddListener() {
            @Override
            public void onItemClick(int index) {
                switch (index) {
                    case 0:
                        FileUtils.deleteRecursively(SettingActivity.this.getCacheDir());
                        break;
                    case 1:
                        // removeAllCookies and flush exist from API 21; older releases need a
                        // CookieSyncManager instance created before removeAllCookie, and its sync
                        // call writes the removal out.
                        if (Build.VERSION.SDK_INT >= 21) {
                            CookieManager.getInstance().removeAllCookies(null);
                            CookieManager.getInstance().flush();
                        } else {
                            CookieSyncManager.createInstance(SettingActivity.this);
                            CookieManager.getInstance().removeAllCookie();
                            CookieSyncManager.getInstance().sync();
                        }
                        break;
                    case 2:
                        // A temporary WebView is created only to call clearFormData and is
                        // destroyed straight after.
                        BrowserWebView webView = new BrowserWebView(SettingActivity.this);
                        webView.clearFormData();
                        webView.destroy();
                        break;
                    case 3:
                        HistoryManager.getInstance().clear();
                        SearchHistory.getInstance().clear();
                        break;
                    default:
                        break;
                }
                ToastUtil.showCustomToast2(appContext, 2131821646);
            }
        });
        dialog.show();
    }

    /**
     * When ensureStoragePermission returns false no list is shown and the user has to tap the row
     * again. Index 0 exports, 1 calls importAllFile, and 2 opens the file picker whose result is
     * imported in onActivityResult.
     */
    private void showBackupDialog() {
        if (!permissionHelper.ensureStoragePermission()) {
            return;
        }
        ListDialog dialog = new ListDialog(this);
        dialog.setItems(2130903097, new ListDialog.AddListener() {
            @Override
            public void onItemClick(int index) {
                switch (index) {
                    case 0:
                        BackupManager.getInstance().exportAll(SettingActivity.this);
                        break;
                    case 1:
                        BackupManager.getInstance().importAllFile(SettingActivity.this);
                        break;
                    case 2:
                        openFilePicker();
                        break;
                    default:
                        break;
                }
            }
        });
        dialog.show();
    }

    private void openUaSettings() {
        IntentUtil.openActivity(this, UaSettingActivity.class);
    }

    /**
     * The field starts with the stored next-page value, and the positive button saves whatever
     * text is in it, empty included; refreshDownloadPath then shows a fallback string for an empty
     * value.
     */
    private void showDownloadPathDialog() {
        final ConfirmDialog dialog = new ConfirmDialog(this);
        dialog.setTitle(2131821503);
        dialog.setHint(2131820812);
        dialog.setInputText(ReadSettings.getInstance().getNextPage());
        dialog.setButtonListener(new ConfirmDialog.ButtonListener() {
            @Override
            public void onPositive() {
                ReadSettings.getInstance().setNextPage(dialog.getInputText());
                refreshDownloadPath();
            }

            @Override
            public void onNegative() {

            }

            @Override
            public void onNeutral() {

            }
        });
        dialog.show();
    }

    /**
     * An empty input is dropped, leaving both the engine id and the custom value as they were.
     * Otherwise the engine id is set to the id that refreshTheme labels as custom before the
     * custom text is saved, so the row shows the custom label.
     */
    private void showCustomThemeDialog() {
        final ConfirmDialog dialog = new ConfirmDialog(this);
        dialog.setTitle(2131820764);
        dialog.setHint(2131820764);
        dialog.setInputText(SearchSettings.getInstance().getCustomSearch());
        dialog.setButtonListener(new ConfirmDialog.ButtonListener() {
            @Override
            public void onPositive() {
                String value = dialog.getInputText();
                if (TextUtils.isEmpty(value)) {
                    return;
                }
                SearchSettings.getInstance().setSearchEngine(2131230993);
                SearchSettings.getInstance().setCustomSearch(value);
                refreshTheme();
            }

            @Override
            public void onNegative() {

            }

            @Override
            public void onNeutral() {

            }
        });
        dialog.show();
    }

    /**
     * Shows one row per stored user agent from listAll(true) plus one final row. Example: with 3
     * agents the dialog has 4 rows; index 3 equals size and opens UaSettingActivity, while indexes
     * 0 to 2 store that entry's hash, not its displayed path.
     */
    private void showUserAgentPicker() {
        final List<HashedName> list = UserAgentDao.getInstance().listAll(true);
        final int size = list.size();
        String[] items = new String[size + 1];
        for (int i = 0; i < size; i++) {
            items[i] = list.get(i).path;
        }
        // the last entry opens the user agent settings page
        items[size] = getString(2131821706);

        ListDialog dialog = new ListDialog(this);
        dialog.setItems(items, new ListDialog.AddListener() {
            @Override
            public void onItemClick(int index) {
                if (index == size) {
                    openUaSettings();
                } else {
                    SearchSettings.getInstance().setUserAgent(list.get(index).hash);
                    refreshUserAgent();
                }
            }
        });
        dialog.show();
    }

    /**
     * The title array and id array are read from two separate resources and are matched by
     * position. The last index of the id array opens the custom input dialog instead of storing
     * ids[index]; with 5 ids, index 4 opens the dialog and 0 to 3 store ids[0] to ids[3].
     */
    private void showThemePicker() {
        String[] items = ResourceUtil.getStringArrayFromTypedArray(2130903078);
        final int[] ids = ResourceUtil.getResourceIdArray(2130903077);
        ListDialog dialog = new ListDialog(SettingActivity.this);
        dialog.setTitle(2131821510);
        dialog.setItems(items, new ListDialog.AddListener() {
            @Override
            public void onItemClick(int index) {
                if (index == ids.length - 1) {
                    showCustomThemeDialog();
                } else {
                    SearchSettings.getInstance().setSearchEngine(ids[index]);
                    refreshTheme();
                }
            }
        });
        dialog.show();
    }

    /**
     * The dialog is shown before its title, maximum and progress are set. The bar runs from 0 to
     * 5, and every change writes the thread count and refreshes the row at once, with no confirm
     * button.
     */
    private void showSpeedPicker() {
        SeekBarDialog sbd = new SeekBarDialog(SettingActivity.this);
        sbd.show();
        sbd.setTitle(2131821520);
        sbd.setMax(5);
        sbd.setProgress(FilterSettings.getInstance().getThreadNum());
        sbd.setOnTextSizeChangeListener(new SeekBarDialog.OnTextSizeChangeListener() {
            @Override
            public void onTextSizeChanged(int progress) {
                FilterSettings.getInstance().setThreadNum(progress);
                refreshSpeed();
            }
        });
    }

    /**
     * A null or empty stored value shows a fixed fallback string instead of a blank row.
     */
    private void refreshDownloadPath() {
        String next = ReadSettings.getInstance().getNextPage();
        downloadPathView.setValue(TextUtils.isEmpty(next) ? getString(2131821359) : next);
    }

    /**
     * The map pairs each engine id with its label resource and is rebuilt on every call. An id
     * missing from the map falls back to the first label, except in two app flavors, where the
     * audit-mode flag picks between two other labels.
     */
    private void refreshTheme() {
        HashMap<Integer, Integer> engineMap = new HashMap<>();
        engineMap.put(2131230990, 2131821447);
        engineMap.put(2131230996, 2131821454);
        engineMap.put(2131230995, 2131821453);
        engineMap.put(2131230994, 2131821451);
        engineMap.put(2131230992, 2131821449);
        engineMap.put(2131230998, 2131821456);
        engineMap.put(2131230993, 2131821450);
        int engineResId = 2131821447;
        int key = SearchSettings.getInstance().getSearchEngine();
        if (engineMap.containsKey(key)) {
            engineResId = engineMap.get(key);
        } else if (AppFlavor.isReaderApp() || AppFlavor.isBookDownloader()) {
            engineResId = AppSettings2.getInstance().isInAuditMode() ? 2131821456 : 2131821449;
        }
        themeView.setValue(engineResId);
    }

    private void refreshSpeed() {
        int threadCount = FilterSettings.getInstance().getThreadNum();
        speedView.setValue(ResourceUtil.getFormattedString(2131820935, threadCount));
    }

    /**
     * The stored id and a fixed desktop Chrome string are passed to getTitleOr, and its result is
     * handed to getAgent to produce the text shown in the row.
     */
    private void refreshUserAgent() {
        int id = SearchSettings.getInstance().getUserAgentId();
        String fallback = "Mozilla/5.0 (Windows NT 10.0; WOW64) AppleWebkit/537.36" +
                "(KHTML,like Gecko) Chrome/47.0.2526.73 Safari/537.36";
        String ua = UserAgentDao.getInstance().getTitleOr(id, fallback);
        String value = UserAgentDao.getInstance().getAgent(ua);
        userAgentView.setValue(value);
    }
}
