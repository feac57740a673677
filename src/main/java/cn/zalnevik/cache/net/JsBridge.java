/*
 * Forwards requests from callers on any thread into the browser, mostly by posting a Runnable with
 * activity.runOnUiThread that calls the BrowserCallback host, a dialog, a helper or a singleton
 * manager. A few methods run on the caller's thread and return data directly: queryFiles reads
 * MediaStore rows into a JSON array string, listAssets lists asset names, and getState asks the
 * host. Child webviews live inside a BrowserWebView under a long id. createWebView must run before
 * loadUrl, evaluateScript and execBridge, which otherwise do nothing. Strings picked from dialogs
 * are later handed to host.loadUrl.
 */
package cn.zalnevik.cache.net;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;

import cn.zalnevik.browser.R;
import cn.zalnevik.browser.widget.ShortcutEditDialog;
import cn.zalnevik.media.player.BrowserCallback;
import cn.zalnevik.adblock.AdBlockRules;
import cn.zalnevik.chapter.ChapterDetector;
import cn.zalnevik.config.PageMode;
import cn.zalnevik.helper.PermissionHelper;
import cn.zalnevik.helper.ShareHelper;
import cn.zalnevik.helper.ShortcutHelper;
import cn.zalnevik.sync.BackupManager;
import cn.zalnevik.sync.ReaderLauncher;
import cn.zalnevik.util.AndroidVersion;
import cn.zalnevik.util.FileUtils;
import cn.zalnevik.util.IntentUtil;
import cn.zalnevik.util.ToastUtil;
import cn.zalnevik.util.UrlUtil;
import cn.zalnevik.view.dialog.ConfirmDialog;
import cn.zalnevik.view.dialog.ListDialog;
import cn.zalnevik.web.BrowserWebView;
import cn.zalnevik.web.CustomWebView;
import cn.zalnevik.web.JsWorkerBridge;
import cn.zalnevik.web.WorkerPageClient;
import cn.zalnevik.webapp.activity.CodeEditActivity;
import cn.zalnevik.zxing.CaptureActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsBridge {
    /**
     * Consulted only by startCapture and openWithDefault for camera and URL-opening permission
     * handling.
     */
    private PermissionHelper permissions;
    /**
     * Receiver of nearly every forwarded call; also given to child webview clients and thumbnail
     * loading.
     */
    private BrowserCallback host;
    /**
     * Left package-visible so the anonymous runnables and inner tasks can reach it; every UI post
     * goes through this activity.
     */
    Activity activity;

    public JsBridge(Activity activity, PermissionHelper permissions, BrowserCallback host) {
        this.activity = activity;
        this.permissions = permissions;
        this.host = host;
    }

    private String buildFileUri(Uri base, String i) {
        return base.buildUpon().appendPath(String.valueOf(i)).build().toString();
    }

    /**
     * Keys differ from the parameter names: the content URI is stored under "url" and the size
     * under "length". A JSONException is only printed, so the object comes back with whatever keys
     * were put before it.
     */
    private JSONObject toFileJson(String id, String path, String name, String mime, long time, long size) {
        JSONObject obj = new JSONObject();
        try {
            obj.put("url", id);
            obj.put("path", path);
            obj.put("name", name);
            obj.put("mime", mime);
            obj.put("time", time);
            obj.put("length", size);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return obj;
    }

    /**
     * Expects ok and cancel as JSON objects, each with "hint" and "text". The ok hint becomes the
     * message and the cancel hint the detail. Only confirming loads callback through the host; no
     * cancel listener is set. A parse error or missing key prints the exception, and no dialog is
     * shown.
     */
    private void showConfirmDialog(String title, String ok, String cancel, final String callback) {
        try {
            JSONObject o = new JSONObject(ok);
            JSONObject c = new JSONObject(cancel);
            ConfirmDialog cd = new ConfirmDialog(activity);
            cd.setTitle(title);
            cd.setMessage(o.getString("hint"));
            cd.setPositiveText(o.getString("text"));
            cd.setDetail(c.getString("hint"));
            cd.setNegativeText(c.getString("text"));
            cd.setConfirmListener(new ConfirmDialog.ConfirmListener() {
                @Override
                public void onConfirm() {
                    host.loadUrl(callback);
                }
            });
            cd.show();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Expects a JSON array of objects, each with "text" and "callback". The two parallel arrays
     * share indexes, so tapping item 2 loads cb[2]. Any malformed entry aborts before the dialog
     * is built, so no partial list appears.
     */
    private void showListDialog(String title, String items) {
        try {
            JSONArray arr = new JSONArray(items);
            int len = arr.length();
            String[] txt = new String[len];
            final String[] cb = new String[len];
            JSONObject obj;
            for (int i = 0; i < len; i++) {
                obj = arr.getJSONObject(i);
                txt[i] = obj.getString("text");
                cb[i] = obj.getString("callback");
            }
            ListDialog ld = new ListDialog(activity);
            // A null title leaves the dialog's own default title in place.
            if (title != null) ld.setTitle(title);
            ld.setItems(txt, new ListDialog.AddListener() {
                @Override
                public void onItemClick(int position) {
                    // cb is final and filled before the listener exists, so the position always
                    // indexes a populated slot.
                    host.loadUrl(cb[position]);
                }
            });
            ld.show();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Turns a JSON array string into a String[]; "[]" gives an empty array and malformed JSON
     * gives null.
     */
    private String[] parseStringArray(String args) {
        try {
            List<String> as = new ArrayList<>();
            JSONArray arr = new JSONArray(args);
            for (int i = 0; i < arr.length(); i++) {
                as.add(arr.getString(i));
            }
            return as.toArray(new String[as.size()]);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * A name without a dot is treated as a simple class name in the browser activity package, so
     * "Foo" becomes cn.zalnevik.browser.activity.Foo; a dotted name is used as fully qualified. An
     * unknown class is printed and nothing opens.
     */
    private void openBrowserActivity(String name) {
        Class<?> cls;
        try {
            if (!name.contains(".")) {
                name = "cn.zalnevik.browser.activity." + name;
            }
            cls = Class.forName(name);
            IntentUtil.openActivity(activity, cls);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs on the caller's thread and returns "[]" when the query yields no cursor or no rows.
     * selectionArgs is a JSON array string; if it fails to parse, args is null and the query runs
     * with no bound arguments.
     */
    public String queryFiles(String selection, String selectionArgs) {
        JSONArray array = new JSONArray();
        String id, path, title, mime;
        long size, time;
        String[] projection = {
                MediaStore.Files.FileColumns._ID,
                MediaStore.Files.FileColumns.DATA,
                MediaStore.Files.FileColumns.TITLE,
                MediaStore.Files.FileColumns.MIME_TYPE,
                MediaStore.Files.FileColumns.SIZE,
                MediaStore.Files.FileColumns.DATE_MODIFIED
        };
        // Serves both as the table to query and as the base for each row's per-file content URI.
        Uri uri = Uri.parse("content://media/external/file");
        ContentResolver resolver = activity.getContentResolver();
        String[] args = parseStringArray(selectionArgs);
        Cursor cursor = resolver.query(uri, projection, selection, args, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                id = cursor.getString(cursor.getColumnIndex(MediaStore.Files.FileColumns._ID));
                id = buildFileUri(uri, id);
                path = cursor.getString(cursor.getColumnIndex(MediaStore.Files.FileColumns.DATA));
                title = cursor.getString(cursor.getColumnIndex(MediaStore.Files.FileColumns.TITLE));
                mime = cursor.getString(cursor.getColumnIndex(MediaStore.Files.FileColumns.MIME_TYPE));
                size = cursor.getLong(cursor.getColumnIndex(MediaStore.Files.FileColumns.SIZE));
                // DATE_MODIFIED is in seconds; times 1000 gives milliseconds, so 1000 becomes
                // 1000000.
                time = cursor.getLong(cursor.getColumnIndex(MediaStore.Files.FileColumns.DATE_MODIFIED)) * 1000;
                array.put(toFileJson(id, path, title, mime, time, size));
            }
            cursor.close();
        }
        return array.toString();
    }

    public void reload() {
        // Posted to the UI thread like most methods below, because the host and views are touched
        // there.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                host.reloadPage();
            }
        });
    }

    public void updateTask(final long id, final String msg, final String json) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Passes id, message and JSON straight through, so the host decides how to show
                // the task's progress.
                host.showDownloadProgress(id, msg, json);
            }
        });
    }

    public void clearFormData(final WebView view) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                view.clearFormData();
            }
        });
    }

    public void onDomContentLoaded(final BrowserWebView view) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Logs the loaded URL to the view's console before the toolbar refresh.
                view.logConsole("onDOMContentLoaded:" + view.getUrl());
                host.updateToolbar();
            }
        });
    }

    /**
     * Idempotent per id: a child is created only when none is registered under that id. Its page
     * client and its "meta" interface both receive the parent view, the id and this bridge, so the
     * child can report back through the same paths.
     */
    public void createWebView(final BrowserWebView view, final long id) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (view.getChildView(id) == null) {
                    CustomWebView child = new CustomWebView(activity);
                    child.setWebViewClient(new WorkerPageClient(view, id, host));
                    child.addJavascriptInterface(new JsWorkerBridge(view, id, JsBridge.this), "meta");
                    view.putChildView(id, child);
                }
            }
        });
    }

    public void loadUrl(final BrowserWebView view, final long id, final String url) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Looked up at run time, so a child destroyed before the runnable runs is skipped
                // silently.
                CustomWebView child = view.getChildView(id);
                if (child == null) return;
                // Passes the url argument to executeJs, not to a page load.
                child.executeJs(url);
            }
        });
    }

    public void evaluateScript(final BrowserWebView view, final long id, final String code, final String url) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                CustomWebView child = view.getChildView(id);
                if (child == null) return;
                // Passes code and url to loadPage in that order.
                child.loadPage(code, url);
            }
        });
    }

    /**
     * Loads the rules file off the UI thread, then posts AdblockLoadedTask back to the UI thread
     * to notify the page.
     */
    private class AdblockInitTask implements Runnable {
        private final String path;
        private final BrowserWebView view;

        AdblockInitTask(String path, BrowserWebView view) {
            this.path = path;
            this.view = view;
        }

        @Override
        public void run() {
            AdBlockRules.getInstance().loadRulesFile(path);
            activity.runOnUiThread(new AdblockLoadedTask());
        }

        private class AdblockLoadedTask implements Runnable {
            @Override
            public void run() {
                // Tags the notice with path.hashCode() so the page side can tell which file
                // finished. The hash may be negative, and %d keeps its sign.
                String code = String.format("metax.browser.adblock.src._onload(%d);", path.hashCode());
                view.evaluate(code);
            }
        }
    }

    public void initAdblock(final BrowserWebView view, final String path) {
        // Starts a new thread on every call; repeated calls load the same file again in parallel.
        new Thread(new AdblockInitTask(path, view)).start();
    }

    public void resolveIndex(final BrowserWebView webView, final String url, final String html, final String type) {
        // Detection runs on the caller's thread before posting, so only the resulting code crosses
        // to the UI thread.
        final int code = ChapterDetector.detectPageType(url, html, type);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                host.onResourceFound(webView, code);
            }
        });
    }

    public void setTabFlag(final BrowserWebView webView, final boolean flag) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                webView.animateScrollBack(flag);
            }
        });
    }

    public void openUrl(final String url) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Wraps navigate, which by itself calls the host directly on the caller's thread.
                navigate(url);
            }
        });
    }

    public void callbackWithIndex(final String name, final int index, final String data) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                host.showMessage(name, index, data);
            }
        });
    }

    public void showBrowserMenu(final String mode, final String url, final String meta) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ShortcutEditDialog dialog = new ShortcutEditDialog(activity, host);
                // mode must match a PageMode constant name exactly; valueOf throws
                // IllegalArgumentException for anything else.
                dialog.setData(PageMode.valueOf(mode), url, meta);
                dialog.show();
            }
        });
    }

    public void showJsonDialog(final String title, final String ok, final String cancel, final String callback) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showConfirmDialog(title, ok, cancel, callback);
            }
        });
    }

    public void downloadFile(String url, String path, String name, String referrer, String type) {
        // Runs on the caller's thread; openWithArgs wraps the same call on the UI thread with a
        // null referrer.
        ReaderLauncher.getInstance().openCatalog(activity, url, path, name, referrer, type);
    }

    public void clearCache() {
        // Deletes the app's cache directory on the caller's thread, not on the UI thread.
        FileUtils.deleteRecursively(activity.getCacheDir());
    }

    public void notifyState(final long part, final String name, final String data) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                host.showTopDownloadProgress(part, name, data);
            }
        });
    }

    public void destroyChildView(final BrowserWebView view, final long id) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                view.destroyChildView(id);
            }
        });
    }

    public void postWorkerMessage(final BrowserWebView view, final long id, final String content) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // JSONObject.quote turns content into a quoted, escaped JS string literal, so id 7
                // and content a"b give metax.webview.worker._onmessage(7,"a\"b");
                view.evaluate(String.format("metax.webview.worker._onmessage(%d,%s);", id, JSONObject.quote(content)));
            }
        });
    }

    public void execBridge(final BrowserWebView view, final long id, final String name, final String args) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                CustomWebView child = view.getChildView(id);
                if (child == null) return;
                child.loadUrlWithOptions(name, args);
            }
        });
    }

    public void showNotice(final String notice) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                BackupManager.getInstance().importTypes(activity, notice);
            }
        });
    }

    public void callbackPair(final String key, final String data) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                host.loadPageHtml(key, data);
            }
        });
    }

    public void openDownloadTask(final String url, final String title, final String referrer) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                host.refreshShortcuts();
                // Refreshes shortcuts first. A null HomeItem makes the loader add a new home entry
                // timestamped now.
                new ThumbnailLoader(activity, host).loadIcon(url, title, referrer, null);
            }
        });
    }

    public void openWithArgs(final String url, final String path, final String name, final String type) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Fills the referrer slot with null; the other arguments keep their positions.
                downloadFile(url, path, name, null, type);
            }
        });
    }

    public void clearCookies() {
        // Lollipop and later clear cookies asynchronously and then flush them to storage. Older
        // versions need a CookieSyncManager instance before removeAllCookie, then sync to persist
        // the change.
        if (AndroidVersion.isLollipopOrLater()) {
            CookieManager.getInstance().removeAllCookies(null);
            CookieManager.getInstance().flush();
        } else {
            CookieSyncManager.createInstance(activity);
            CookieManager.getInstance().removeAllCookie();
            CookieSyncManager.getInstance().sync();
        }
    }

    public String listAssets(String path) {
        try {
            // An empty folder gives "[]"; an IOException gives null instead of a string.
            String[] files = activity.getAssets().list(path);
            JSONArray arr = new JSONArray();
            for (String file : files) arr.put(file);
            return arr.toString();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    public void notifyEvent(final String name, final String data) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                host.loadData(name, data);
            }
        });
    }

    public void notifyEvent3(final String name, final String ln, final String data) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                host.onPageExtracted(name, ln, data);
            }
        });
    }

    public void notifyEvent4(final String name, final String ln, final String offset, final String data) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                host.showLinks(name, ln, offset, data);
            }
        });
    }

    public void showHintToast() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ToastUtil.showCustomToast(activity, R.string.toast_hint_store);
            }
        });
    }

    public void showMessage(final String json) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The final true argument is passed through to importJsonAsync unchanged.
                BackupManager.getInstance().importJsonAsync(activity, json, true);
            }
        });
    }

    public void notifyPair(final String key, final String data) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                host.playVideo(key, data);
            }
        });
    }

    public String getState() {
        // Synchronous: returns whatever the host reports, on the caller's thread.
        return host.getState();
    }

    /**
     * Calls the host directly without posting; updateUrl and setCurrentUrl do the same through the
     * UI thread.
     */
    public void navigate(String url) {
        host.loadUrl(url);
    }

    public void shareContent(final String name, final String url) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Despite the share name, this creates a desktop shortcut with the given name and
                // URL.
                new ShortcutHelper().addDesktopShortcut(activity, url, name);
            }
        });
    }

    /**
     * Same host call as resetState.
     */
    public void resetView() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                host.resetWebView();
            }
        });
    }

    public void openActivityByName(final String cls) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                openBrowserActivity(cls);
            }
        });
    }

    public void openListDialog(final String title, final String items) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showListDialog(title, items);
            }
        });
    }

    public void startCapture() {
        // Stops when ensureCameraPermission reports false; runPendingAction retries startCapture
        // afterwards.
        if (!permissions.ensureCameraPermission()) return;
        Intent intent = new Intent(activity, CaptureActivity.class);
        // request code for the scan result
        activity.startActivityForResult(intent, 10003);
    }

    public void notifyHost(final String data) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                host.handleText(data);
            }
        });
    }

    public void startCaptureOnUi() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                startCapture();
            }
        });
    }

    public void deleteByKey(String key) {
        // The key is unprefixed, then URL-decoded, before hashing, so encoded and plain forms of
        // one key give the same int. That hash is the item id passed to openItem.
        key = UrlUtil.stripCustomPrefix(key);
        key = UrlUtil.decodeUrl(key);
        int k = key.hashCode();
        ReaderLauncher.getInstance().openItem(activity, k);
    }

    public void hideProgress() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                host.refreshShortcuts();
            }
        });
    }

    public void removeEntry(final String name) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Reached from openDocument as well, so both paths end in the same hashed-key
                // lookup.
                deleteByKey(name);
            }
        });
    }

    public void onPageStart() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                host.prepareCurrentToolbar();
            }
        });
    }

    public void openWithDefault(final String url) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Passes the permission helper so opening the URL can check permissions.
                IntentUtil.openUrl(activity, permissions, url);
            }
        });
    }

    public void resetState() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                host.resetWebView();
            }
        });
    }

    public void setTitle(final String title) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                host.showTitle(title);
            }
        });
    }

    /**
     * Only opens the find bar; the name does not match a loading state.
     */
    public void setLoading() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Only opens the find bar; the name does not match a loading state.
                host.showFindBar(true);
            }
        });
    }

    public void showMessageDialog(final String msg) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The notice text goes out through the share helper with a fixed title resource.
                new ShareHelper(activity).shareViaApps(R.string.show_notice_dialog, msg, true);
            }
        });
    }

    public void finishLoading() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                host.updateToolbar();
            }
        });
    }

    public void updateUrl(final String url) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                host.loadUrl(url);
            }
        });
    }

    public void hideKeyboard() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                host.hidePanels();
            }
        });
    }

    /**
     * Shows the message as the title, through the same host call as setTitle.
     */
    public void setPageError(final String msg) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                host.showTitle(msg);
            }
        });
    }

    public void showMenu() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                host.showMenuPanel();
            }
        });
    }

    public void setCurrentUrl(final String url) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                host.loadUrl(url);
            }
        });
    }

    /**
     * Same host call as exitFullscreen; the host decides the status bar state.
     */
    public void enterFullscreen() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                host.updateStatusBar();
            }
        });
    }

    public void uninstallPackage(final String url) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(Intent.ACTION_DELETE);
                // Builds a package: URI from the argument, so "com.foo" becomes package:com.foo,
                // and ACTION_DELETE asks the system to uninstall it.
                intent.setData(Uri.parse("package:" + url));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(intent);
            }
        });
    }

    public void exitFullscreen() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                host.updateStatusBar();
            }
        });
    }

    public void openDocument(String url) {
        removeEntry(url);
    }

    public void openCatalog(String url, String title, String name, String image, String html) {
        // Arguments pass by position: title lands in path, image in referrer and html in type.
        downloadFile(url, title, name, image, html);
    }

    // The camera permission (request 105) was granted after startCapture asked for it.
    public void runPendingAction() {
        startCapture();
    }

    public void eval(final String script) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                host.evaluateScript(script);
            }
        });
    }

    public void openWindow(final String url, final boolean background) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Picks a background tab or a new foreground tab with the same URL.
                if (background) {
                    host.openInBackground(url);
                } else {
                    host.openInNewTab(url);
                }
            }
        });
    }

    public void edit(final String fileName) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(activity, CodeEditActivity.class);
                // The file name travels under the extra key "key" for the editor to read.
                intent.putExtra("key", fileName);
                activity.startActivity(intent);
            }
        });
    }

    public void exportUserData() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                BackupManager.getInstance().exportAll(activity);
            }
        });
    }

    public void shareText(final String text) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new ShareHelper(activity).shareText(text);
            }
        });
    }

    public void showInput() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                host.showInput();
            }
        });
    }

    public void showLongClickMenu(final String url) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                host.handleLongClick(url);
            }
        });
    }

    public void showView() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                host.showPageActions();
            }
        });
    }

    public void startSpeech(final String text) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                host.speak(text);
            }
        });
    }

    public void stopSpeech() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                host.stopSpeech();
            }
        });
    }

    public void notifyActionViewChanged() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Same toolbar refresh as finishLoading and onDomContentLoaded.
                host.updateToolbar();
            }
        });
    }

    public void notifyLayoutChanged() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                host.resetLayout();
            }
        });
    }
}
