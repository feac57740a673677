package cn.zalnevik.config;

import android.os.Environment;

import cn.zalnevik.App;
import cn.zalnevik.R;
import cn.zalnevik.util.ToastUtil;

import java.io.File;

/**
 * All external storage paths used by the application.
 */
public class StoragePaths {

    // ── Root directories ──────────────────────────────────────────

    /** Application-specific cache on external storage */
    public static final String cacheDir = App.getAppContext().getExternalCacheDir().getAbsolutePath();

    /** Application-specific files directory */
    public static final String filesDir = App.getAppContext().getExternalFilesDir("").getAbsolutePath();

    /** Public external storage root */
    public static final String storageDir = Environment.getExternalStorageDirectory().getAbsolutePath();

    /** Metadata directory on external storage */
    public static final String metaDir = storageDir + "/meta";

    // ── Cache directories ─────────────────────────────────────────

    /** Application state file (JSON) */
    public static final String stateFile = cacheDir + File.separator + "state.json";

    /** Proxy cache directory */
    public static final String proxyDir = cacheDir + File.separator + "proxy";

    static {
        // Computed but never stored
        String cacheBookDir = cacheDir + File.separator + "book";
        String readRuleDir = filesDir + "/readrule";
    }

    // ── Files directories ─────────────────────────────────────────

    /** Resource directory */
    public static final String resDir = filesDir + "/res";

    /** "adb" data directory */
    public static final String adbDir = filesDir + "/adb";

    // ── Storage directories ───────────────────────────────────────

    /** Default download directory on external storage */
    public static final String downloadDir = storageDir + "/download";

    /** Default picture save directory */
    public static final String picturesDir = storageDir + "/pictures";

    // ── Files directories ─────────────────────────────────────────

    /** Icon directory */
    public static final String iconDir = filesDir + "/icon";

    /** Book directory */
    public static final String bookDir = filesDir + "/book";

    /** Video directory */
    public static final String videoDir = filesDir + "/video";

    /** Picture metadata directory */
    public static final String pictureMetaDir = picturesDir + "/meta";

    // ── Download directory aliases ────────────────────────────────

    /** Same as {@link #downloadDir} */
    public static final String downloadRoot = downloadDir;

    /** Same as {@link #downloadRoot} */
    public static final String defaultDownloadDir = downloadRoot;

    // ── Path patterns ─────────────────────────────────────────────

    /** Icon file path pattern: {@code String.format(iconPathPattern, hashCode)} */
    public static final String iconPathPattern = iconDir + "/%d.png";

    // ── Helpers ───────────────────────────────────────────────────

    /**
     * Ensure the given directory exists, creating it if necessary.
     * Shows a toast on failure.
     *
     * @param dirPath absolute path of the directory
     * @return true if the directory exists or was created successfully
     */
    public static boolean ensureDirectory(String dirPath) {
        // dirPath is not checked; a relative path resolves against the process working directory.
        File dir = new File(dirPath);
        // mkdirs() runs only when the path is missing, so an existing directory never shows the
        // toast; it also creates any missing parent directories.
        if (!dir.exists() && !dir.mkdirs()) {
            // The toast is the only place the reason is shown; callers get just false.
            ToastUtil.showLongToast(App.getAppContext().getString(R.string.dir_err));
            return false;
        }
        // Reached when the path already existed or mkdirs() created it.
        return true;
    }

}
