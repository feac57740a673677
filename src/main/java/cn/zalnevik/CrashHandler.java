/*
 * Catches uncaught exceptions, writes one JSON crash record to the external cache directory, and
 * hands the exception on to the previous handler. On the next start, init finds that file and
 * posts it from a background thread. A shared singleton holds the file location, so init must run
 * before any crash can be recorded.
 */
package cn.zalnevik;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;

import cn.zalnevik.config.StoragePaths;
import cn.zalnevik.helper.MultipartUploader;
import cn.zalnevik.sync.DeviceInfo;
import cn.zalnevik.util.AppFlavor;
import cn.zalnevik.util.FileUtils;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CrashHandler implements Thread.UncaughtExceptionHandler {

    static {
        String dataPath = Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    /*系统默认的UncaughtException处理类*/
    private Thread.UncaughtExceptionHandler defaultHandler;
    private Context context;
    private static CrashHandler instance = new CrashHandler();
    private File crashFile;
    private String crashFilePath;

    /**
     * Returns the full printed trace, causes included, as one string, or a fixed message if
     * printing fails.
     */
    private String stackTraceToString(Throwable tr) {
        StringWriter stringWriter = null;
        PrintWriter printWriter = null;
        try {
            stringWriter = new StringWriter();
            printWriter = new PrintWriter(stringWriter);
            tr.printStackTrace(printWriter);
            printWriter.flush();
            stringWriter.flush();
            return stringWriter.toString();
        } catch (Exception ex) {
            return "printStackTrace Error";
        } finally {
            if (stringWriter != null) {
                try {
                    stringWriter.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (printWriter != null) {
                printWriter.close();
            }
        }
    }

    /*保证只有一个CrashHandler 实例*/
    private CrashHandler() {

    }

    private void deleteCrashFile() {
        File oldFile = new File(crashFilePath);
        oldFile.delete();
    }

    /**
     * Builds one "Label: value" line each for the app version, OS, vendor, model, CPU and
     * language. If the package lookup fails, nothing has been appended yet and an empty string is
     * returned.
     */
    private String buildDeviceInfo() {
        PackageInfo pi = null;
        StringBuilder result = new StringBuilder();
        try {
            pi = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);

            result.append("App Version: ").append(pi.versionName).append("_").append(pi.versionCode).append("\n");
            result.append("OS Version: ").append(Build.VERSION.RELEASE).append("_").append(Build.VERSION.SDK_INT).append("\n");
            result.append("Vendor: ").append(Build.MANUFACTURER).append("\n");
            result.append("Model: ").append(Build.MODEL).append("\n");
            // On API 21 or later every supported ABI is listed, for example "[arm64-v8a,
            // armeabi-v7a]"; older devices report a single ABI.
            result.append("CPU: ").append((Build.VERSION.SDK_INT >= 21) ? Arrays.toString(Build.SUPPORTED_ABIS)
                    : Build.CPU_ABI).append("\n");

            Locale locale = Locale.getDefault();
            // Gives a tag such as "en-US", or "en-" when no country is set.
            String language = locale.getLanguage() + '-' + locale.getCountry();
            result.append("Language: ").append(language).append("\n");

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return result.toString();

    }

    /***
     * 保存错误信息到文件中
     *
     * @param ex
     */
    private void saveCrashLog(Throwable ex) {
        try {
            DeviceInfo deviceInfo = DeviceInfo.getInstance();
            long timeStamp = System.currentTimeMillis();

            int version = deviceInfo.getVersionCode();
            String message = ex.getMessage();
            String data = buildDeviceInfo() + stackTraceToString(ex);

            JSONObject root = new JSONObject();
            // Time is stored as epoch milliseconds in string form, because the upload reads every
            // field back with getString.
            root.put("time", String.valueOf(timeStamp));
            root.put("deviceid", deviceInfo.getSdid());
            root.put("apptype", AppFlavor.appType);
            root.put("versioncode", String.valueOf(version));
            root.put("name", ex.getClass().getName());
            root.put("message", (message == null) ? "" : message);
            root.put("data", data);

            FileUtils.writeTextFile(crashFilePath, root.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取CrashHandler实例 ,单例模式
     */
    public static CrashHandler getInstance() {
        return instance;
    }

    /**
     * Reads the saved record, deletes the file, then sends the upload on a new thread so init does
     * not block the main thread.
     */
    private void uploadCrashLog() {

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                try {
                    String fileData = FileUtils.readFileText(crashFilePath);
                    // The file is deleted before parsing and uploading, so each record gets only
                    // one attempt, even when its JSON is malformed.
                    crashFile.delete();
                    if (fileData == null)
                        return;

                    JSONObject root = new JSONObject(fileData);
                    Map<String, String> params = new HashMap<>();

                    String time = root.getString("time");
                    params.put("time", time);
                    params.put("deviceid", root.getString("deviceid"));
                    params.put("apptype", root.getString("apptype"));
                    params.put("versioncode", root.getString("versioncode"));
                    params.put("name", root.getString("name"));
                    params.put("message", root.getString("message"));

                    // Every field except data goes out as a form parameter; data is sent as a raw
                    // byte payload, with the time value passed alongside it.
                    String data = root.getString("data");

                    MultipartUploader uploader = new MultipartUploader();
                    uploader.postMultipart("http://api.crashlog.example:8080/Downloader/PutCrashLog", time, params, data.getBytes());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };

        Thread uploadThread = new Thread(runnable);
        uploadThread.start();

    }

    /***
     * 初始化
     */
    public void init(Context context) {
        // The previous default handler is kept so crashes can still be passed on to it.
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
        this.context = context.getApplicationContext();

        // The crash file path is set here, and uncaughtException depends on it, so no log can be
        // saved before init runs.
        File cachePath = context.getExternalCacheDir();
        crashFile = new File(cachePath,"crashlog.json");
        crashFilePath = crashFile.getAbsolutePath();

        // The file exists only if an earlier run crashed, so startup uploads at most once per
        // crash.
        if(crashFile.exists()){
            uploadCrashLog();
        }
    }

    /***
     * 捕获异常并处理
     */
    @Override
    public void uncaughtException(Thread thread1, Throwable ex) {

        try {
            // Any earlier log is removed first, so only this crash's record remains. Errors in
            // saving are caught so the handoff below always happens.
            deleteCrashFile();
            saveCrashLog(ex);
        } catch (Exception e1) {
            e1.printStackTrace();
        }

        //交给系统默认的异常处理器处理
        if (defaultHandler != null) {
            defaultHandler.uncaughtException(thread1, ex);
        } else {
            //没有默认处理器时直接结束进程
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }
}
