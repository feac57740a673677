/*
 * Turns a browser download request into a handoff to an external app, a LiteActivity launch, or a
 * queued download. Without a usable external app, a DownloadRecord is built. When its content
 * length is unknown, a background thread reads the response headers first, and then a UI-thread
 * dialog lets the user edit the file name. Confirming routes the record, by app flavor and
 * display-mode setting, to TaskStore plus LiteActivity, to DownloadManager2, or to Android's
 * DownloadManager. The listener gets an id and file uri for the last two.
 */
package cn.zalnevik.helper;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import cn.zalnevik.R;
import cn.zalnevik.browser.widget.UrlActionDialog;
import cn.zalnevik.config.StoragePaths;
import cn.zalnevik.database.TaskStore;
import cn.zalnevik.download.DownloadManager2;
import cn.zalnevik.model.DownloadRecord;
import cn.zalnevik.reader.activity.LiteActivity;
import cn.zalnevik.settings.AppSettings;
import cn.zalnevik.settings.BrowserSettings;
import cn.zalnevik.util.AppFlavor;
import cn.zalnevik.util.FileTypes;
import cn.zalnevik.util.IntentUtil;
import cn.zalnevik.util.ToastUtil;
import cn.zalnevik.util.UrlUtil;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadHelper {

    private Context context;
    /**
     * Holds the PermissionHelper from setPermissionHelper. downloadWithManager uses it without a
     * null check, so it must be set before that route runs.
     */
    private PermissionHelper callback;
    private DownloadListener2 listener;

    /**
     * referer, multiThread and folder are set only by prepareTask and passed to the dialog. For
     * startDownload they keep the previous request's values or their defaults.
     */
    private String referer;
    private boolean multiThread;
    private String folder;

    public DownloadHelper(Context context) {
        this.context = context;
    }

    /**
     * Takes the text after filename= up to the next semicolon, or to the end when none follows,
     * then passes it through UrlUtil.decodeUrl and strips double and single quotes. Traced:
     * attachment; filename="a.mp4"; x=1 gives index2 21, cuts "a.mp4" with its quotes, and returns
     * a.mp4. Null or empty input comes back unchanged.
     */
    private String parseFileName(String contentDisposition) {
        if (TextUtils.isEmpty(contentDisposition)) {
            return contentDisposition;
        }
        String filename = contentDisposition;
        String fname = "filename=";
        int index1 = contentDisposition.indexOf(fname);
        if (index1 > 0) {
            int index2 = index1 + fname.length();
            int index3 = contentDisposition.indexOf(";", index2);
            int index4 = index2 < index3 ? index3 : filename.length();
            filename = filename.substring(index2, index4);
        }
        filename = UrlUtil.decodeUrl(filename);
        filename = filename.replaceAll("\"", "");
        filename = filename.replaceAll("'", "");
        return filename;
    }

    /**
     * Here getFileName holds the url and getFilePath the suggested name, which buildFileName
     * completes. The edited dialog text becomes the saved name, and empty text makes confirm do
     * nothing.
     */
    private void showDownloadDialog(DownloadRecord record) {
        final String fileName = record.getFileName();
        String filePath = record.getFilePath();
        filePath = buildFileName(fileName, filePath);
        final UrlActionDialog dialog = new UrlActionDialog(context);
        dialog.setData(referer, multiThread, folder, fileName, filePath,
                record.downloadedBytes);
        final DownloadRecord info = record;
        dialog.setConfirmListener(new UrlActionDialog.OnConfirmListener() {
            @Override
            public void onConfirm() {
                String input = dialog.getInputText();
                if (TextUtils.isEmpty(input)) {
                    return;
                }
                if (AppFlavor.isDownloader()) {
                    info.setFilePath(input);
                    launchPlayer(info);
                } else {
                    // A null display mode sends the task to DownloadManager2, with type HLS when
                    // retry count is 2 and FILE otherwise. Any non-null mode, even an empty one or
                    // an app createTask could not open, uses the system DownloadManager.
                    if (AppSettings.getInstance().getDisplayMode() == null) {
                        String type = info.getRetryCount() == 2? "HLS" : "FILE";
                        onFileSaved(fileName, input, type, info.getRemark());
                    } else {
                        downloadWithManager(fileName, input);
                    }
                }
            }
        });
        dialog.show();
    }

    /**
     * Record fields carry other values: fileName holds the url, url the download directory,
     * filePath the suggested name, and retryCount the type (0 resolve from headers, 1 plain, 2
     * mpegurl). Priority holds the url's hashCode and remark the user agent.
     */
    private void createTask(String url, String fileName,
                            long contentLength, int type, String userAgent) {
        String mode = AppSettings.getInstance().getDisplayMode();
        boolean hasApp = !TextUtils.isEmpty(mode) &&
                IntentUtil.isPackageInstalled(mode);
        if (hasApp) {
            boolean success = IntentUtil.openExternalLink(context, callback,
                    url, mode, fileName);
            if (success) return;
        }
        final DownloadRecord record = new DownloadRecord();
        int hashCode = url.hashCode();
        record.setPriority(hashCode);
        record.setFileName(url);
        String ua = userAgent;
        if (ua == null) {
            BrowserSettings settings = BrowserSettings.getInstance();
            ua = settings.userAgentFor(url);
        }
        record.setRemark(ua);
        record.setUrl(StoragePaths.downloadDir);
        record.setFilePath(fileName);
        record.setRetryCount(type);
        record.setDownloadedBytes(contentLength);
        // -1 marks an unknown length. startDownload always passes -1, so that route always reads
        // headers on a background thread first.
        if (contentLength == -1L) {
            fetchHeaders(record);
        } else {
            showDownloadDialog(record);
        }
    }

    /**
     * Any mime containing mpegurl in any case, such as application/vnd.apple.mpegurl, gives 2.
     * Null or anything else gives 1.
     */
    private int resolveTaskType(String mime) {
        if (mime != null && mime.toLowerCase().contains("mpegurl")) {
            return 2;
        } else {
            return 1;
        }
    }

    private void fetchHeaders(DownloadRecord record) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String fileName = record.getFileName();
                int type = record.getRetryCount();
                if (type == 0 && FileTypes.isM3u(fileName)) {
                    type = 2;
                } else {
                    HttpURLConnection huc = null;
                    try {
                        URL url = new URL(fileName);
                        huc = (HttpURLConnection) url.openConnection();
                        // Asking for identity encoding stops HttpURLConnection from transparently
                        // gzipping, so getContentLength reflects the real body rather than a
                        // compressed one. It still gives -1 when unknown or beyond int range.
                        huc.setRequestProperty("Accept-Encoding", "identity");
                        huc.connect();
                        String mime = huc.getContentType();
                        int contentLength = huc.getContentLength();
                        if (type == 0) {
                            type = resolveTaskType(mime);
                        }
                        String contentDisposition = huc.getHeaderField("Content-Disposition");
                        // A name the caller already gave is kept. Headers only fill a missing one.
                        if (record.getFilePath() == null) {
                            String filePath = parseFileName(contentDisposition);
                            record.setFilePath(filePath);
                        }
                        record.setDownloadedBytes(contentLength);
                        // Stores the connection's final url, which can differ from the requested
                        // one after a followed redirect.
                        fileName = huc.getURL().toString();
                        huc.disconnect();
                        record.setFileName(fileName);
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        if (huc != null) {
                            huc.disconnect();
                        }
                    }
                }
                record.setRetryCount(type);
                showDialogOnUiThread(record);
            }
        }).start();
    }

    /**
     * Example: a url ending in video.mp4 with name clip returns clip.mp4 when
     * FileTypes.getExtension yields mp4. An empty name falls back to UrlUtil.getFileName(url), and
     * a name with any dot gets no extension.
     */
    private String buildFileName(String url, String fileName) {
        if (TextUtils.isEmpty(fileName)) {
            return UrlUtil.getFileName(url);
        }
        if (fileName.contains("filename=")) {
            fileName = parseFileName(fileName);
        }
        String extension = FileTypes.getExtension(url);
        if (!TextUtils.isEmpty(extension) && !fileName.contains(".")) {
            fileName = fileName + "." + extension;
        }
        return fileName;
    }

    private void showDialogOnUiThread(final DownloadRecord record) {
        // context must be an Activity, or the cast throws.
        final Activity activity = (Activity) context;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showDownloadDialog(record);
            }
        });
    }

    private void launchPlayer(DownloadRecord record) {
        TaskStore.getInstance().save(record);
        Intent intent = new Intent(context, LiteActivity.class);
        int id = record.getPriority();
        intent.putExtra("id", id);
        context.startActivity(intent);
    }

    public void setCallback(DownloadListener2 callback) {
        this.listener = callback;
    }

    public void setPermissionHelper(PermissionHelper helper) {
        this.callback = helper;
    }

    public void startDownload(String url, String fileName) {
        createTask(url, fileName, -1L, 0, null);
    }

    public void onFileSaved(String url, String filePath, String type, String userAgent) {
        DownloadManager2.getInstance().addTask(url, type, filePath, userAgent);
        String uri = "file://".concat(StoragePaths.downloadDir)
                .concat("/").concat(filePath);
        if (listener != null) {
            int id = url.hashCode();
            listener.onEnqueued(id, uri);
        }
        Context context = this.context;
        ToastUtil.showCustomToast2(context, R.string.download_started);
    }

    public void prepareTask(String referer, boolean multiThread, String folder,
                            String contentDisposition, long contentLength,
                            String mime, String userAgent) {
        this.referer = referer;
        this.multiThread = multiThread;
        this.folder = folder;
        String filePath = parseFileName(contentDisposition);
        createTask(folder, filePath, contentLength, resolveTaskType(mime),
                userAgent);
    }

    public void downloadWithManager(String fileName, String filePath) {
        // Stops silently when storage permission is refused, the download directory cannot be
        // ensured, or fileName, which is the url, lacks an http prefix.
        if (!callback.ensureStoragePermission()) {
            return;
        }
        boolean exist = StoragePaths.ensureDirectory(StoragePaths.downloadDir);
        boolean prefix = UrlUtil.isHttpPrefix(fileName);
        if (!(exist && prefix)) {
            return;
        }
        try {
            DownloadManager.Request request =
                    new DownloadManager.Request(Uri.parse(fileName));
            request.setNotificationVisibility(
                    DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            request.setTitle(filePath);
            BrowserSettings settings = BrowserSettings.getInstance();
            String userAgent = settings.userAgentFor(fileName);
            request.addRequestHeader("User-Agent", userAgent);
            File dir = new File(StoragePaths.downloadDir);
            File file = new File(dir, filePath);
            Uri uri = Uri.fromFile(file);
            request.setDestinationUri(uri);

            Context ctx = context;
            String service = Context.DOWNLOAD_SERVICE;
            DownloadManager manager = (DownloadManager) ctx
                    .getSystemService(service);
            if (manager == null) {
                ToastUtil.showCustomToast2(context, R.string.download_error);
                return;
            }
            // The id passed on is the system DownloadManager's, unlike the hash-based id from
            // onFileSaved.
            long id = manager.enqueue(request);
            if (listener != null) {
                String uriString = uri.toString();
                listener.onEnqueued(id, uriString);
            }
            ToastUtil.showCustomToast2(context, R.string.download_started);
        } catch (Exception e) {
            ToastUtil.showCustomToast(context, R.string.download_exception);
        }
    }

    public interface DownloadListener2 {
        public void onEnqueued(long downloadId, String uri);
    }
}
