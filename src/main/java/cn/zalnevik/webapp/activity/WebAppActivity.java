/*
 * Lists the installed web apps from ManifestDao and offers actions on them: open, edit, export,
 * share, upload, delete, enable or disable, and install from a picked file or a download. On
 * creation, the apps' ids and versions are posted to an update-check service. The reply marks
 * entries that have a newer version, and tapping the action of such an entry downloads and imports
 * it. Imports, uploads and the update check run in AsyncTasks whose onPostExecute updates the
 * shared webApps list or shows a toast. The list reloads on resume when ActionState reports a save
 * from the script editor.
 */
package cn.zalnevik.webapp.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import cn.zalnevik.App;
import cn.zalnevik.BaseViewActivity;
import cn.zalnevik.browser.pro.R;
import cn.zalnevik.config.StoragePaths;
import cn.zalnevik.toolbar.ActionState;
import cn.zalnevik.sync.BackupManager;
import cn.zalnevik.database.ManifestDao;
import cn.zalnevik.helper.MultipartUploader;
import cn.zalnevik.helper.ShareHelper;
import cn.zalnevik.adapter3.DownloadAdapter;
import cn.zalnevik.model3.WebAppInfo;
import cn.zalnevik.util.FileUtils;
import cn.zalnevik.util.IntentUtil;
import cn.zalnevik.util.ToastUtil;
import cn.zalnevik.view.OptionPopup;
import cn.zalnevik.view.dialog.ConfirmDialog;
import cn.zalnevik.view.setting.BarView;

import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebAppActivity extends BaseViewActivity implements DownloadAdapter.DownloadActionListener {
    /**
     * Backing list for the adapter and for position lookups in every click handler. reloadList
     * replaces it as a whole.
     */
    private List<WebAppInfo> webApps;
    private ListView listView;
    private DownloadAdapter adapter;

    public void bindViews() {
        barView = findViewById(R.id.webapp_bar);
        listView = findViewById(R.id.webapp_list);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webapp);
        bindViews();
        setupBar();
        initList();
    }

    @Override
    public void onResume() {
        super.onResume();

        // JsEditActivity raises this flag when it saves, so returning from it refreshes the list
        // from the database.
        if(ActionState.getInstance().takeSix() && webApps != null) {
            reloadList();
        }
    }

    public void initList() {
        webApps = ManifestDao.getInstance().getAll();
        adapter = new DownloadAdapter(this, webApps, this);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                openDetails(position);
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                showItemMenu(view, position);
                return true;
            }
        });

        // Runs after the adapter is set, because the task's onPostExecute calls
        // notifyDataSetChanged on it.
        checkUpdates();
    }

    public void setupBar() {
        setToolbarTitle(R.string.action_apps);
        barView.setThirdClick(R.drawable.k_add, new BarView.ThirdClickListener() {
            @Override
            public void onClick(View view) {
                IntentUtil.openShowActivity(WebAppActivity.this, "http://webapp-host.example/webapp/list.html");
            }
        });
        barView.setFourthClick(R.drawable.k_more, new BarView.FourthClickListener() {
            @Override
            public void onClick(View view) {
                showMainMenu(view);
            }
        });
    }

    private void showMainMenu(View view) {
        OptionPopup popup = new OptionPopup(WebAppActivity.this);
        popup.setColorsFromResource(R.array.popup_text_colors);
        popup.setItemsFromThemeResource(R.array.apps_main_menu_id);
        popup.setOnItemSelectListener(new OptionPopup.OnItemSelectListener() {
            @Override
            public void onItemSelected(int position) {
                Intent intent;
                // Positions map to the apps_main_menu_id entries by index. The editors opened by
                // cases 0 and 1 get no "key" extra, so they start a new item.
                switch (position) {
                    case 0:
                        intent = new Intent(WebAppActivity.this, JsEditActivity.class);
                        startActivity(intent);
                        break;
                    case 1:
                        intent = new Intent(WebAppActivity.this, WebAppEditActivity.class);
                        startActivity(intent);
                        break;
                    case 2:
                        pickFile();
                        break;
                    case 3:
                        ToastUtil.showLongToast("正在开发中");
                        break;
                    case 4:
                        setAllEnabled(false);
                        break;
                    case 5:
                        IntentUtil.openShowActivity(WebAppActivity.this,
                                "http://webapp-host.example/webapp/index.html");
                        break;
                }
            }
        });
        popup.showAsDropDown(view);
    }

    private void reloadList() {
        webApps = ManifestDao.getInstance().getAll();
        adapter.setItems(webApps);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A null result, for example from a cancelled picker, is ignored without being passed to
        // super.
        if(data == null) return;
        // 10002 is the request code pickFile uses. The chosen document's URI string is handed to
        // the import task.
        if(requestCode == 10002 &&
                resultCode == RESULT_OK) {
            new WebAppDownloadTask().execute(data.getData().toString());
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void pickFile() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        // Always show the chooser (if there are multiple options available)
        startActivityForResult(Intent.createChooser(intent,
                App.getAppContext().getString(R.string.file_picker)),
                10002);
    }

    private void showItemMenu(View view, int position) {
        OptionPopup popup = new OptionPopup(WebAppActivity.this);
        popup.setItemsFromThemeResource(R.array.webapp_options_id);
        popup.setOnItemSelectListener(new OptionPopup.OnItemSelectListener() {
            @Override
            public void onItemSelected(int index) {
                // The item is looked up when a menu entry is chosen, using the long-pressed
                // position captured from the list.
                final WebAppInfo app = webApps.get(position);
                switch (index) {
                    case 0:
                        String url = "http://webapp-host.example/webapp/details.html?id=" + app.id;
                        IntentUtil.openShowActivity(WebAppActivity.this,  url);
                        break;
                    case 1:
                        Intent intent = new Intent(WebAppActivity.this, WebAppEditActivity.class);
                        intent.putExtra("key", app.id);
                        startActivity(intent);
                        break;
                    case 2:
                        confirmUpload(app);
                        break;
                    case 3:
                        // Exports the app as JSON to the download directory under the name
                        // name-version.wa, so app "Demo" at version 3 becomes Demo-3.wa. It then
                        // offers to share the file.
                        String filePath = StoragePaths.defaultDownloadDir + "/" +
                                app.name + "-" + app.version + ".wa";
                        FileUtils.writeTextFile(filePath, BackupManager.getInstance().webAppJsonString(app));
                        BackupManager.getInstance().showSharePrompt(WebAppActivity.this, filePath);
                        break;
                    case 4:
                        String url2 = "http://webapp-host.example/webapp/details.html?id=" + app.id;
                        new ShareHelper(WebAppActivity.this).shareUrl(url2);
                        break;
                    case 5:
                        // Deletes from the database, then removes the item at the same position
                        // from the in-memory list, so the view matches without a reload.
                        ManifestDao.getInstance().deleteById(app.id);
                        webApps.remove(position);
                        adapter.notifyDataSetChanged();
                        break;
                }
            }
        });
        popup.showNearView(view);
    }

    private void confirmUpload(final WebAppInfo item) {
        ConfirmDialog dialog = new ConfirmDialog(this);
        dialog.setTitle(R.string.settings_backup);
        dialog.setMessage("确定将该插件上传到共享插件列表？（更新版本请在编辑插件界面操作）");
        dialog.setConfirmListener(new ConfirmDialog.ConfirmListener() {
            @Override
            public void onConfirm() {
                new UploadTask().execute(item);
            }
        });
        dialog.show();
    }

    private void setAllEnabled(boolean isEnabled) {
        ManifestDao.getInstance().setAllEnabled(isEnabled);
        for(WebAppInfo item : webApps) {
            if(!item.system) item.enabled = false;
        }
        adapter.notifyDataSetChanged();
    }

    private void openDetails(int position) {
        String url = "http://webapp-host.example/webapp/details.html?id=" + webApps.get(position).id;
        // The app's own home page opens when it is set; otherwise its details page opens.
        String url2 = webApps.get(position).home;
        IntentUtil.openShowActivity(WebAppActivity.this, TextUtils.isEmpty(url2) ? url : url2);
    }

    private void checkUpdates() {
        HashMap<String, String> map = new HashMap<>();
        for(WebAppInfo info : webApps) {
            // Ids and versions are sent as strings, keyed by app id, to form the request fields.
            map.put(String.valueOf(info.id), String.valueOf(info.version));
        }
        new CheckUpdateTask().execute(map);
    }

    /**
     * Acts as a three-way button: an enabled app with an update downloads it, an enabled app
     * without one is disabled, and a disabled app is enabled. For example, app 12 at local version
     * 3 with server version 5 had its version set to 5 by CheckUpdateTask, so the download url
     * ends in 12-5.wa.
     */
    @Override
    public void onActionClick(int position) {
        WebAppInfo info = webApps.get(position);
        if(info.enabled) {
            if(info.updateAvailable) {
                // The flag is cleared before the download starts. The import's onPostExecute then
                // reloads the list and checks for updates again.
                info.updateAvailable = false;
                String url = String.format("http://webapp-host.example/webapp/wa/%d-%d.wa", info.id, info.version);
                new WebAppDownloadTask().execute(url);
            } else {
                info.enabled = false;
                ManifestDao.getInstance().setEnabled(info);
            }
        } else {
            info.enabled = true;
            ManifestDao.getInstance().setEnabled(info);
        }
        adapter.notifyDataSetChanged();
    }

    private class WebAppDownloadTask extends AsyncTask<String, Void, Boolean> {
        @Override
        protected Boolean doInBackground(String... params) {
            // Receives either the picked document's URI or a .wa download url, and passes both the
            // same way to importFromFile.
            String url = params[0];
            return BackupManager.getInstance().importFromFile(url);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            int msgId = result ? R.string.webapp_import_success : R.string.webapp_import_failed;
            // Reloads from the database and reruns the update check whether or not the import
            // succeeded.
            reloadList();
            checkUpdates();
            ToastUtil.showCustomToast2(WebAppActivity.this, msgId);
        }
    }

    private class UploadTask extends AsyncTask<WebAppInfo, Void, Boolean> {
        @Override
        protected Boolean doInBackground(WebAppInfo... params) {
            WebAppInfo item = params[0];
            MultipartUploader uploader = new MultipartUploader();
            return uploader.uploadWebApp(item, "", "");
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // A false result covers every failure the uploader reports. The message names a wrong
            // password, a version that is too low, or a transfer error.
            String msg = result ? "上传成功" : "上传失败（密码错误/版本过低/传输出错）";
            ToastUtil.showLongToast(msg);
        }
    }

    private class CheckUpdateTask extends AsyncTask<HashMap<String, String>, Void, Boolean> {
        /**
         * Newer app data keyed by id. doInBackground writes it, and onPostExecute reads it only
         * after a true result.
         */
        private HashMap<Integer, WebAppInfo> updates;

        @Override
        protected Boolean doInBackground(HashMap<String, String>... params) {
            String url = "http://webapp-host.example:8080/Downloader/CheckWebApp";
            HashMap<String, String> map = params[0];
            MultipartUploader uploader = new MultipartUploader();
            // Posts the id-to-version map as multipart fields with an empty byte body. A null
            // response counts as failure.
            String response = uploader.postMultipart(url, "", map, new byte[0]);
            if(response == null) { return false; }

            try {
                // Expects a JSON array of objects with id, version and mod. A missing key or a
                // malformed reply throws JSONException and the task returns false.
                JSONArray arr = new JSONArray(response);
                HashMap<Integer, WebAppInfo> map2 = new HashMap<>();
                for(int i = 0; i < arr.length(); ++i) {
                    WebAppInfo webApp = new WebAppInfo();
                    JSONObject item = arr.getJSONObject(i);
                    webApp.id = item.getInt("id");
                    webApp.version = item.getInt("version");
                    webApp.mod = item.getString("mod");
                    map2.put(webApp.id, webApp);
                }

                updates = map2;
                return true;
            } catch (JSONException e) {
                e.printStackTrace();
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if(result) {
                for(WebAppInfo webApp : webApps) {
                    WebAppInfo newer = updates.get(webApp.id);
                    // Only a strictly higher server version marks an update. The version and mod
                    // are overwritten in memory only, and onActionClick uses that version to build
                    // the download url.
                    if(newer != null && newer.version > webApp.version) {
                        webApp.updateAvailable = true;
                        webApp.version = newer.version;
                        webApp.mod = newer.mod;
                    }
                }
                adapter.notifyDataSetChanged();
            }
        }
    }
}
