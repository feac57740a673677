/*
 * Static shortcut that returns the shared ReadSettings instance.
 */
package cn.zalnevik.manager.settings;

import cn.zalnevik.settings.ReadSettings;

/**
 * 阅读设置的入口，与ReadSettings.getInstance()相同。
 */
public class SettingsHolder {
    public static ReadSettings read() {
        return ReadSettings.getInstance();
    }
}
