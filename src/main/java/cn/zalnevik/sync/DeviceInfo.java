/*
 * Holds package and device facts for the whole process. The lazily created singleton reads
 * version, install times, label and locale once from PackageManager in its constructor, while the
 * identifier getters (IMEI, Android ID and a file-backed sdid) read fresh values on each call.
 * getDeviceId chains those identifiers. toJson combines them with account and settings values from
 * AppSettings2 into one JSON report.
 */
package cn.zalnevik.sync;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import cn.zalnevik.App;
import cn.zalnevik.config.StoragePaths;
import cn.zalnevik.settings.AppSettings2;
import cn.zalnevik.util.FileUtils;

import java.io.File;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceInfo {

    private static DeviceInfo instance;
    private Context context;
    /**
     * This field and the ones below are set once in the constructor and stay zero or null if the
     * package lookup fails.
     */
    private int versionCode;
    private String versionName;
    private String appLabel;
    /**
     * Language and country are captured at creation, so isChineseLocale does not see a later
     * locale change.
     */
    private String language;
    private String country;
    private long firstInstallTime;
    private long lastUpdateTime;

    private DeviceInfo() {
        context = App.getAppContext();
        loadPackageInfo();
    }

    /**
     * A new sdid is the current time in milliseconds as text. It is written to both locations so
     * that either copy can supply it later.
     */
    private String persistSdid(String downloadPath, String storagePath) {
        String sdid = String.valueOf(System.currentTimeMillis());
        FileUtils.writeTextFile(downloadPath, sdid);
        FileUtils.writeTextFile(storagePath, sdid);
        return sdid;
    }

    private void loadPackageInfo() {
        try {
            PackageManager manager = context.getPackageManager();
            PackageInfo packageInfo = manager.getPackageInfo(context.getPackageName(), 0);
            versionCode = packageInfo.versionCode;
            versionName = packageInfo.versionName;
            firstInstallTime = packageInfo.firstInstallTime;
            lastUpdateTime = packageInfo.lastUpdateTime;
            // loadLabel returns a CharSequence, and this cast requires it to be a String.
            appLabel = (String) packageInfo.applicationInfo.loadLabel(manager);
            language = Locale.getDefault().getLanguage();
            country = Locale.getDefault().getCountry();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Created on first use, which requires App.getAppContext() to be available by then.
     */
    public static DeviceInfo getInstance() {
        if (instance == null) {
            synchronized (DeviceInfo.class) {
                if (instance == null) {
                    instance = new DeviceInfo();
                }
            }
        }
        return instance;
    }

    public String getAndroidId() {
        String id = Settings.System.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        // One specific constant id is replaced by an empty string, so callers treat it as absent.
        if ("9774d56d682e549c".equals(id)) {
            id = "";
        }
        return id;
    }

    public String getMetaData(String name) {
        try {
            String packageName = context.getPackageName();
            PackageManager packageManager = context.getPackageManager();
            ApplicationInfo applicationInfo = packageManager
                    .getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            // Returns null when the package lookup fails.
            return applicationInfo.metaData.getString(name);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Prefers the IMEI, then the Android ID, and finally the first install time in milliseconds as
     * a decimal string.
     */
    public String getDeviceId() {
        String imei = getImei();
        if (!TextUtils.isEmpty(imei)) {
            return imei;
        }
        String androidId = getAndroidId();
        if (!TextUtils.isEmpty(androidId)) {
            return androidId;
        }
        return String.valueOf(firstInstallTime);
    }

    @SuppressLint("HardwareIds")
    public String getImei() {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        int permission = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE);
        // Returns "" when the permission is not granted, when there is no telephony service, or
        // when the platform throws SecurityException.
        if (permission == PackageManager.PERMISSION_GRANTED && tm != null) {
            try {
                return tm.getDeviceId();
            } catch (SecurityException e) {
                // From Android 10 the IMEI needs a privileged permission.
            }
        }
        return "";
    }

    public String toJson() {
        int sdkVersion = Build.VERSION.SDK_INT;
        String vendor = Build.MANUFACTURER;
        String model = Build.MODEL;
        long installTime = getFirstInstallTime();
        String versionName = getVersionName();
        int versionCode = getVersionCode();
        String imei = getImei();
        String packageName = getPackageName();
        String androidId = getAndroidId();
        // getSdid may create and write the sdid files as a side effect of building this report.
        String sdid = getSdid();
        AppSettings2 settings = AppSettings2.getInstance();
        String userName = settings.getUsername();
        String password = settings.getPassword();
        long requestTime = System.currentTimeMillis();
        String rawToken = userName + password + requestTime;
        // The token is the absolute hash of the username, password and request time joined
        // together. The same requestTime is also sent as "time".
        int token = Math.abs(rawToken.hashCode());
        String edition = settings.getEdition();
        int exp = settings.getExp();
        int point = settings.getPoint();
        long deadline = settings.getDeadline();
        try {
            JSONObject object = new JSONObject();
            object.put("packageName", packageName);
            object.put("sdkVersion", sdkVersion);
            object.put("installTime", installTime);
            object.put("versionName", versionName);
            // The deadline is written under both expirationTime and deadline.
            object.put("expirationTime", deadline);
            object.put("versionCode", versionCode);
            object.put("imei", imei);
            object.put("androidId", androidId);
            object.put("sdId", sdid);
            object.put("userName", userName);
            object.put("password", password);
            object.put("edition", edition);
            object.put("deadline", deadline);
            object.put("exp", exp);
            object.put("point", point);
            object.put("token", token);
            object.put("time", requestTime);
            object.put("vendor", vendor);
            object.put("model", model);
            return object.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    public long getFirstInstallTime() {
        return firstInstallTime;
    }

    public String getAppLabel() {
        return appLabel;
    }

    public long getLastUpdateTime() {
        return lastUpdateTime;
    }

    public String getPackageName() {
        return context.getPackageName();
    }

    public String getSdid() {
        String filePath = StoragePaths.downloadDir + File.separator + ".sdid";
        String fileName = StoragePaths.storageDir + File.separator + ".sdid";
        // The download copy is tried first, and the storage copy is read only when the first read
        // gives null. If the first file is present but empty, the second one is skipped and a new
        // sdid is written over both.
        String sdid = FileUtils.readFileText(filePath);
        if (sdid == null) {
            sdid = FileUtils.readFileText(fileName);
        }
        if (sdid == null || sdid.length() == 0) {
            sdid = persistSdid(filePath, fileName);
        }
        return sdid;
    }

    public int getVersionCode() {
        return versionCode;
    }

    public String getVersionName() {
        return versionName;
    }

    public boolean isChineseLocale() {
        // True only for language "zh" together with country "CN", as captured at construction;
        // "zh" with any other country gives false.
        if ("zh".equals(language) && "CN".equals(country)) {
            return true;
        }
        return false;
    }
}
