/*
 * Keeps app-wide preferences in the shared PreferenceHelper and, when the instance is built,
 * either seeds every settings area or migrates them. The constructor first applies the stored
 * night flag to ThemeSettings and caches the last recorded version code. It then runs initDefaults
 * if APP_INIT is unset, or runUpgrades otherwise. Both end by recording the current version, so
 * each migration step runs once per upgrade.
 */
package cn.zalnevik.settings;

import cn.zalnevik.App;
import cn.zalnevik.config.StoragePaths;
import cn.zalnevik.adblock.AdBlockSettings;
import cn.zalnevik.adblock.AdSourceDb;
import cn.zalnevik.home.HomeManager;
import cn.zalnevik.helper.PreferenceHelper;
import cn.zalnevik.model.settings.ThemeSettings;
import cn.zalnevik.sync.BackupManager;
import cn.zalnevik.sync.DeviceInfo;
import cn.zalnevik.util.DateUtil;
import cn.zalnevik.util.FileUtils;
import cn.zalnevik.util.HashUtils;
import cn.zalnevik.util.IntentUtil;

public class AppSettings2 {

    /**
     * Volatile so the double-checked locking in getInstance never hands out a partly built object;
     * building it also runs the whole first-launch or upgrade sequence.
     */
    private static volatile AppSettings2 instance;
    private PreferenceHelper prefs = App.getDataManager();
    private int lastVersion;

    private AppSettings2() {
        ThemeSettings.setNightMode(isNightMode());
        // Read before runUpgrades, which picks its migration steps by comparing this cached value
        // with the current version code.
        this.lastVersion = prefs.getIntValue("APP_LASTVERSION");
        // APP_INIT is written only at the very end of initDefaults, so if seeding stops partway,
        // the next launch seeds again instead of upgrading.
        if (!this.prefs.getBoolean("APP_INIT")) {
            initDefaults();
        } else {
            runUpgrades();
        }
    }

    public static AppSettings2 getInstance() {
        if (instance == null) {
            synchronized (AppSettings2.class) {
                if (instance == null) {
                    instance = new AppSettings2();
                }
            }
        }
        return instance;
    }

    public long getDeadline() {
        return prefs.getLongValue("APP_DEADLINE");
    }

    public int getExp() {
        return prefs.getIntValue("APP_EXP");
    }

    public int getLastVersion() {
        return lastVersion;
    }

    public int getPoint() {
        return prefs.getIntValue("APP_POINT");
    }

    public long getShareTime() {
        return prefs.getLongValue("APP_SHARE_TIME");
    }

    public boolean isAgreement() {
        return prefs.getBoolean("APP_AGREEMENT");
    }

    public boolean isStandard() {
        return !isPlayEdition() && !isInAuditMode();
    }

    /**
     * Audit mode ends for good once experience exceeds 5 or either DateUtil check returns true,
     * because the edition is then saved as official. Example: audit with experience 6 becomes
     * official and returns false; audit with experience 3 and both checks false stays audit and
     * returns true.
     */
    public boolean isInAuditMode() {
        String edition = getEdition();
        if (!"audit".equals(edition)) {
            return false;
        }
        if (getExp() > 5 || DateUtil.isNightHour() || DateUtil.isPublishOutdated()) {
            setEdition("official");
            return false;
        }
        return true;
    }

    public boolean isNightMode() {
        return prefs.getBoolean("APP_NIGHT");
    }

    public boolean isPlayEdition() {
        return "play".equals(getEdition());
    }

    public boolean isSync() {
        return prefs.getBoolean("APP_SYNC");
    }

    public String getEdition() {
        return prefs.getStringValue("APP_EDITION");
    }

    public String getPassword() {
        return prefs.getStringValue("APP_PASSWORD");
    }

    public String getUsername() {
        return prefs.getStringValue("APP_USERNAME");
    }

    public void addExp(int exp) {
        prefs.setInt("APP_EXP", getExp() + exp);
    }

    public void setAgreement(boolean flag) {
        prefs.setBoolean("APP_AGREEMENT", flag);
    }

    public void setDeadline(long deadline) {
        prefs.setLong("APP_DEADLINE", deadline);
    }

    public void setEdition(String edition) {
        prefs.setString("APP_EDITION", edition);
    }

    public void setLastVersion(int version) {
        lastVersion = version;
        prefs.setInt("APP_LASTVERSION", version);
    }

    public void setNightMode(boolean nightMode) {
        prefs.setBoolean("APP_NIGHT", nightMode);
    }

    /**
     * The value is passed through HashUtils.hash before storage, so getPassword returns that
     * result and not the text given here.
     */
    public void setPassword(String password) {
        prefs.setString("APP_PASSWORD", HashUtils.hash(password));
    }

    public void setSync(boolean flag) {
        prefs.setBoolean("APP_SYNC", flag);
    }

    public void setUsername(String username) {
        prefs.setString("APP_USERNAME", username);
    }

    public void recordExportTime() {
        prefs.setLong("APP_EXPROT_TIME", System.currentTimeMillis());
    }

    public void recordShareTime() {
        prefs.setLong("APP_SHARE_TIME", System.currentTimeMillis());
    }

    /**
     * Resets the home, app, browser, filter, reading and ad-block settings and loads the default
     * ad sources and home entries. It then records the current version, so runUpgrades finds
     * nothing to do next time.
     */
    private void initDefaults() {
        resolveEdition();
        HomeSettings.getInstance().resetDefaults();
        AppSettings.getInstance().resetDefaults();
        BrowserSettings2.getInstance().resetDefaults();
        FilterSettings.getInstance().enableAll();
        ReadSettings.getInstance().enableMainFlags();
        AdBlockSettings.getInstance().enableBlocking();
        AdSourceDb.getInstance().loadDefaultSources();
        initPlaceholder();
        HomeManager.getInstance().addDefaults();
        setLastVersion(DeviceInfo.getInstance().getVersionCode());
        prefs.setBoolean("APP_INIT", true);
    }

    /**
     * Starts from the edition in the package metadata and replaces it with play whenever the
     * package com.android.vending is installed; runs on first launch and on each version increase.
     */
    private void resolveEdition() {
        String edition = DeviceInfo.getInstance().getMetaData("edition");
        if (IntentUtil.isPackageInstalled("com.android.vending")) {
            edition = "play";
        }
        setEdition(edition);
    }

    private void initPlaceholder() {
    }

    /**
     * Steps are cumulative thresholds. Going from 100 to 125 runs the steps below 109, 113, 118,
     * 119, 120 and 123 in that order, and skips those below 68, 88 and 95. Nothing happens when
     * the version has not grown.
     */
    private void runUpgrades() {
        int currentVersion = DeviceInfo.getInstance().getVersionCode();
        if (currentVersion > lastVersion) {
            resolveEdition();
            if (lastVersion < 68) {
                ReadSettings.getInstance().enableMainFlags();
                BrowserSettings2.getInstance().resetDefaults();
            }
            if (lastVersion < 88) {
                AdBlockSettings.getInstance().enableBlocking();
            }
            if (lastVersion < 95) {
                // The copy runs on its own thread and is not awaited, so the remaining steps and
                // the version update go ahead before it finishes.
                new Thread() {
                    @Override
                    public void run() {
                        // 在后台线程复制目录
                        FileUtils.copyDirectory(StoragePaths.metaDir, StoragePaths.filesDir);
                    }
                }.start();
            }
            if (lastVersion < 109) {
                prefs.removePreference("SETTING_STATE");
            }
            if (lastVersion < 113) {
                BrowserSettings2.getInstance().setGeolocation(true);
            }
            if (lastVersion < 118) {
                HomeManager.getInstance().addChineseDefaults();
            }
            if (lastVersion < 119) {
                BackupManager.getInstance().importRecordTable();
            }
            if (lastVersion < 120) {
                AppSettings.getInstance().resetDefaults();
            }
            if (lastVersion < 123) {
                AdSourceDb.getInstance().loadDefaultSources();
            }
            // Recorded last, so if any step throws, the old version stays stored and every pending
            // step runs again on the next launch.
            setLastVersion(currentVersion);
        }
    }
}
