/*
 * Singleton ConfigStore that holds the install URI and a console flag in memory for the life of
 * the process.
 */
package cn.zalnevik.sync.config;

import cn.zalnevik.settings.AppSettings;

public class AppConfig extends ConfigStore {

    private static AppConfig instance;

    private AppConfig() {
    }

    public static AppConfig getInstance() {
        if (instance == null) {
            synchronized (AppConfig.class) {
                if (instance == null) {
                    instance = new AppConfig();
                }
            }
        }
        return instance;
    }

    public String getInstallUri() {
        // Null until setInstallUri stores a value.
        return getString("INSTALL_URI", null);
    }

    public void setInstallUri(String value) {
        putString("INSTALL_URI", value);
    }

    public boolean isConsoleEnabled() {
        // True when either this store's CONSOLE_ENABLED flag or the AppSettings flag is set; the
        // local flag defaults to false.
        return getBoolean("CONSOLE_ENABLED", false) || AppSettings.getInstance().isConsoleEnabled();
    }
}
