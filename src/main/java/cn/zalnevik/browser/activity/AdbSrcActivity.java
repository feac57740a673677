/*
 * Manages rule sources. Each source is a URL, or an imported document, whose rules live in a file
 * under StoragePaths.adbDir named by the URL's hashCode. initList loads the sources from
 * AdSourceDb, fills in the local file state of each, and starts a background pass that asks each
 * enabled remote for its length and modification time. Adding, updating and importing each load
 * the source's file into AdBlockRules. Adding and updating run on a worker thread guarded by the
 * loading flag, which refuses a second job and makes back ask before leaving. Workers check
 * destroyed before handing work back to the UI thread through runOnUiThread.
 */
package cn.zalnevik.browser.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import cn.zalnevik.BaseViewActivity;
import cn.zalnevik.browser.pro.R;
import cn.zalnevik.config.StoragePaths;
import cn.zalnevik.ui.adapter.BookshelfAdapter;
import cn.zalnevik.toolbar.ActionState;
import cn.zalnevik.adblock.AdBlockRules;
import cn.zalnevik.adblock.AdSource;
import cn.zalnevik.adblock.AdSourceDb;
import cn.zalnevik.helper.ShareHelper;
import cn.zalnevik.util.FileUtils;
import cn.zalnevik.util.IntentUtil;
import cn.zalnevik.util.ToastUtil;
import cn.zalnevik.util.UrlChecker;
import cn.zalnevik.view.OptionPopup;
import cn.zalnevik.view.dialog.ConfirmDialog;
import cn.zalnevik.view.setting.BarView;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/***
 * 规则源管理活动
 */
public class AdbSrcActivity extends BaseViewActivity implements BookshelfAdapter.ActionClickListener {
    protected ListView srcList;
    private List<AdSource> srcItems;

    private BookshelfAdapter srcAdapter;
    /**
     * True while a fetch or removal worker runs. It is set on the UI thread before the thread
     * starts and cleared by the matching UI callback. If the activity is destroyed first, that
     * callback is skipped and the flag stays true.
     */
    private boolean loading = false;
    /**
     * Set in onDestroy and read by the worker threads, so they stop calling back into the
     * activity.
     */
    private boolean destroyed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ad_source_list);

        initViews();
        initBar();
        initList();
    }

    @Override
    protected void goBack() {
        // While a worker is running, leaving needs a confirmation. Otherwise the screen closes at
        // once.
        if (loading) {
            confirmExit();
        } else {
            finish();
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (data == null) {
            return;
        }

        // Only a RESULT_OK result for request code 10001 that carries a data Uri goes on to the
        // import.
        if (requestCode == 10001 && resultCode == RESULT_OK) {
            Uri uri = data.getData();
            if (uri == null) {
                return;
            }

            importSource(uri);
        }
    }

    public void initViews() {
        this.barView = (BarView) findViewById(R.id.v_src_bar);
        this.srcList = (ListView) findViewById(R.id.lv_adb_src);
    }

    public void initList() {
        srcItems = AdSourceDb.getInstance().getAllSources();
        // Passing true marks every source as checking until the background pass below reaches it.
        refreshFileStates(true);

        srcAdapter = new BookshelfAdapter(this, srcItems);
        srcAdapter.setClickListener(this);
        srcList.setAdapter(srcAdapter);

        srcList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                openSource(position);
            }
        });

        srcList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                showSourceMenu(view, position);
                return true;
            }
        });

        // Started after the adapter is set, so refreshAdapter has an adapter to update;
        // refreshAdapter also checks for null.
        checkAllUpdates();
    }

    public void initBar() {
        setToolbarTitle(R.string.title_adb_sources);
        barView.setFourthClick(R.drawable.k_more, new BarView.FourthClickListener() {
            @Override
            public void onClick(View view) {
                showMoreMenu(view);
            }
        });
    }

    private void showMoreMenu(View view) {
        OptionPopup menu = new OptionPopup(this);
        menu.setColorsFromResource(R.array.adb_src_menu_colors);
        menu.setItemsFromThemeResource(R.array.adb_src_menu);
        menu.setOnItemSelectListener(new OptionPopup.OnItemSelectListener() {
            @Override
            public void onItemSelected(int position) {
                switch (position) {
                    case 0:
                        // Opens the picker for any file type; the chosen document comes back
                        // through onActivityResult.
                        IntentUtil.openFilePicker(AdbSrcActivity.this, "*/*");
                        break;
                    case 1:
                        showAddUrlDialog();
                        break;
                    case 2:
                        IntentUtil.openShowActivity(AdbSrcActivity.this,
                                "http://site.example/browser/adb/source.html");
                        break;
                }
            }
        });
        menu.showAsDropDown(view);
    }

    private void showSourceMenu(View view, final int position) {
        OptionPopup menu = new OptionPopup(this);
        menu.setItemsFromThemeResource(R.array.adb_src_item_menu);
        menu.setOnItemSelectListener(new OptionPopup.OnItemSelectListener() {
            @Override
            public void onItemSelected(int sub) {
                // The source is looked up when an item is chosen, using the position captured when
                // the menu opened.
                AdSource source = srcItems.get(position);
                String url = source.url;
                switch (sub) {
                    case 0:
                        // update
                        downloadSource(source);
                        break;
                    case 1:
                        // share
                        new ShareHelper(AdbSrcActivity.this).shareFile(buildFileUri(url));
                        break;
                    case 2:
                        // remove
                        AdSourceDb.getInstance().removeSource(url);
                        srcItems.remove(position);
                        srcAdapter.notifyDataSetChanged();
                        break;
                }
            }
        });
        menu.showNearView(view);
    }

    private void checkSourceUpdate(AdSource source) {
        // Disabled sources skip the request but are still marked as checked below.
        if (source.enabled) {
            HttpURLConnection connection = null;
            try {
                String link = AdSourceDb.getInstance().redirectUrl(source.url);
                URL url = new URL(link);
                connection = (HttpURLConnection) url.openConnection();
                // read uncompressed length
                connection.setRequestProperty("Accept-Encoding", "identity");
                connection.connect();
                // getContentLength returns -1 when the server sends no length, and getLastModified
                // returns 0 when that header is absent.
                source.remoteLength = connection.getContentLength();
                source.remoteModified = connection.getLastModified();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }
        source.checking = false;
        source.checked = true;
    }

    private void downloadSource(AdSource source) {
        // Sources whose URL failed the http check in refreshFileStates are never downloaded.
        if (source.invalid) {
            return;
        }

        if (loading) {
            showBusyToast();
        } else {
            // The downloading mark is set before the worker starts, and setItems repaints with it.
            // The reload in onSourceRemoved clears it again through refreshFileStates.
            source.downloading = true;
            srcAdapter.setItems(srcItems);
            String url = source.url;
            removeSource(url);
        }
    }

    private void refreshFileStates(boolean checking) {
        for (AdSource source : srcItems) {
            String url = source.url;
            // For example, a URL whose hashCode is -1520 maps to the file -1520 in adbDir.
            // importSource, buildFileUri and removeSource use the same naming.
            String path = StoragePaths.adbDir + "/" + url.hashCode();
            File item = new File(path);
            source.localExists = item.exists();
            // For a missing file, File.length and lastModified both return 0.
            source.localSize = item.length();
            source.localModified = item.lastModified();
            source.invalid = !UrlChecker.isHttpUrl(url);
            // Only the first load passes true. reloadSources passes false, so no check looks
            // pending after an add or a removal.
            source.checking = checking;
            source.downloading = false;
        }
    }

    private void openSource(int position) {
        AdSource source = srcItems.get(position);
        IntentUtil.openShowActivity(this, buildFileUri(source.url));
    }

    private void fetchSource(final String url) {
        loading = true;
        // The database write and the rules load run off the UI thread. onSourceAdded then clears
        // loading and reloads on the UI thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                AdSourceDb.getInstance().addEnabledSource(url);
                AdBlockRules.getInstance().loadRulesFile(url);

                // If the activity is gone, the callback is skipped, so this instance never clears
                // loading.
                if (!destroyed) {
                    onSourceAdded();
                }
            }
        }).start();
    }

    private void addSourceUrl(String url) {
        // Input that fails the http check is dropped without a message.
        if (!UrlChecker.isHttpUrl(url)) {
            return;
        }

        if (loading) {
            showBusyToast();
        } else {
            fetchSource(url);
        }
    }

    private void importSource(Uri uri) {
        String url = uri.toString();
        // Runs on the UI thread. It registers the Uri string as an enabled source, copies the
        // content to the hashed file, then loads it. The copy comes before loadRulesFile so the
        // file exists when the rules are read.
        AdSourceDb.getInstance().addEnabledSource(url);
        String target = StoragePaths.adbDir + "/" + url.hashCode();
        FileUtils.copyUriToFile(target, uri);
        AdBlockRules.getInstance().loadRulesFile(url);
        reloadSources();

        refreshCache();
    }

    private String buildFileUri(String url) {
        return "file://" + StoragePaths.adbDir + "/" + url.hashCode();
    }

    private void removeSource(final String url) {
        loading = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // File.separator is "/" on Android, so this is the same path the other methods
                // build with a literal slash.
                String path = StoragePaths.adbDir + File.separator + url.hashCode();
                File item = new File(path);
                // The result of delete is not checked, so a missing file does not stop the reload.
                item.delete();
                AdBlockRules.getInstance().loadRulesFile(url);

                if (!destroyed) {
                    onSourceRemoved();
                }
            }
        }).start();
    }

    private void onSourceAdded() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Runs on the UI thread, so loading, srcItems and the adapter change between UI
                // events, never during them.
                loading = false;
                reloadSources();
                refreshCache();
            }
        });
    }

    @Override
    public void click(View v) {
        // handle switch
        int position = (int) v.getTag();
        AdSource source = srcItems.get(position);
        // Flips the source object the adapter shows, so notifyDataSetChanged displays the new
        // state.
        source.enabled = !source.enabled;
        srcAdapter.notifyDataSetChanged();
        // The toggle is stored at once; updateSource reloads the rules, and the browser is told.
        AdSourceDb.getInstance().updateSource(source);
        refreshCache();
    }

    private void showAddUrlDialog() {
        final ConfirmDialog dialog = new ConfirmDialog(this);
        dialog.setTitle("添加网址");
        dialog.setHint("请输入在线规则网址");
        dialog.setConfirmListener(new ConfirmDialog.ConfirmListener() {
            @Override
            public void onConfirm() {
                String url = dialog.getInputText();
                addSourceUrl(url);
            }
        });
        dialog.show();
    }

    private void checkAllUpdates() {
        // 检测更新
        final List<AdSource> items = new ArrayList<AdSource>(srcItems);
        new Thread(new Runnable() {
            @Override
            public void run() {
                for (int p = 0; p < items.size(); p++) {
                    // Checked before each source, so after onDestroy at most the request already
                    // in progress finishes.
                    if (destroyed) {
                        break;
                    }

                    AdSource source = items.get(p);
                    // A null entry ends the whole pass, not just that item.
                    if (source == null) {
                        break;
                    }

                    checkSourceUpdate(source);
                    // Repaints after each source, so results appear one at a time.
                    refreshAdapter();
                }
            }
        }).start();
    }

    private void confirmExit() {
        final ConfirmDialog dialog = new ConfirmDialog(this);
        dialog.setTitle(R.string.dialog_title_tips);
        dialog.setDetail(R.string.dialog_detail_busy);
        dialog.setConfirmListener(new ConfirmDialog.ConfirmListener() {
            @Override
            public void onConfirm() {
                // Closes even though a worker is running. The worker finishes its database and
                // rules work, but skips its callback once destroyed is set.
                finish();
            }
        });
        dialog.show();
    }

    private void showBusyToast() {
        ToastUtil.showCustomToast(this, R.string.toast_busy);
    }

    private void refreshAdapter() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (srcAdapter != null) {
                    // srcItems is read when the UI task runs, so it picks up any list that
                    // reloadSources has put in place by then.
                    srcAdapter.setItems(srcItems);
                }
            }
        });
    }

    private void reloadSources() {
        // The list is replaced and every source's local state is recomputed with checking off.
        srcItems = AdSourceDb.getInstance().getAllSources();
        // 状态
        refreshFileStates(false);
        srcAdapter.setItems(srcItems);
    }

    private void onSourceRemoved() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                reloadSources();
                refreshCache();
                loading = false;
            }
        });
    }

    private void refreshCache() {
        ActionState.getInstance().markSeven();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is handled the same way as in goBack. Other keys return false, reporting them as
        // not handled.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (loading) {
                confirmExit();
            } else {
                finish();
            }
            return true;
        }
        return false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Set after super.onDestroy. The worker threads read it before calling back.
        destroyed = true;
    }
}
