/*
 * Reads and writes video playback preferences in the shared PreferenceHelper, with defaults
 * supplied at read time for keys that were never written.
 */
package cn.zalnevik.settings;

import cn.zalnevik.App;
import cn.zalnevik.helper.PreferenceHelper;

public class VideoSettings {

    private static VideoSettings instance;
    private PreferenceHelper prefs = App.getDataManager();

    private VideoSettings() {
    }

    public static VideoSettings getInstance() {
        if (instance == null) {
            synchronized (VideoSettings.class) {
                if (instance == null) {
                    instance = new VideoSettings();
                }
            }
        }
        return instance;
    }

    public int getCacheSize() {
        // A missing size defaults to 32, and anything below 8 is raised to 8: stored 4 reads as 8,
        // stored 64 as 64.
        int size = prefs.getInt("VIDEO_CACHE_SIZE", 32);
        return Math.max(size, 8);
    }

    public boolean isAutoFullscreen() {
        return prefs.getBooleanOrDefault("VIDEO_AUTO_FULLSCREEN", false);
    }

    public boolean isCacheEnabled() {
        // Caching counts as on until the key is written as false.
        return prefs.getBooleanOrDefault("VIDEO_CACHE_ENABLED", true);
    }

    public boolean isPlayBackground() {
        return prefs.getBooleanOrDefault("VIDEO_PLAY_BACKGROUND", false);
    }

    public void setAutoFullscreen(boolean flag) {
        prefs.setBoolean("VIDEO_AUTO_FULLSCREEN", flag);
    }

    public void setPlayBackground(boolean flag) {
        prefs.setBoolean("VIDEO_PLAY_BACKGROUND", flag);
    }
}
