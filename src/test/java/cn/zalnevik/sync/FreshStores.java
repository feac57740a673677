package cn.zalnevik.sync;

import org.junit.rules.ExternalResource;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Robolectric keeps static fields between tests but gives each test a new application and
 * database, so the app's singletons (which keep the database and preferences they were built
 * with) are dropped before each test. As a rule, a test class drops them before and after each test,
 * so later tests also get stores on their own database.
 */
public class FreshStores extends ExternalResource {
    private static final String[] SINGLETONS = {
            "cn.zalnevik.sync.SearchEngine", "cn.zalnevik.sync.ReaderLauncher", "cn.zalnevik.sync.BackupManager",
            "cn.zalnevik.sync.BackupManager2", "cn.zalnevik.sync.storage.StorageDb", "cn.zalnevik.sync.DeviceInfo",
            "cn.zalnevik.sync.config.AppConfig", "cn.zalnevik.sync.ShortcutManager2", "cn.zalnevik.sync.SyncCooldown",
            "cn.zalnevik.database.SiteRuleDao", "cn.zalnevik.database.MenuDao", "cn.zalnevik.database.TaskStore",
            "cn.zalnevik.database.ManifestDao", "cn.zalnevik.database.ResourceStore", "cn.zalnevik.database.UserAgentDao",
            "cn.zalnevik.database.CatalogDao", "cn.zalnevik.database.BookDao", "cn.zalnevik.database.JsRuleDao",
            "cn.zalnevik.bookmark.BookmarkDb", "cn.zalnevik.history.HistoryManager", "cn.zalnevik.search.SearchHistory",
            "cn.zalnevik.search.storage.SearchEngineStore", "cn.zalnevik.useragent.storage.UserAgentStore",
            "cn.zalnevik.settings.AppSettings2", "cn.zalnevik.settings.FilterSettings", "cn.zalnevik.settings.BrowserSettings",
            "cn.zalnevik.settings.HomeSettings", "cn.zalnevik.settings.BrowserSettings2", "cn.zalnevik.settings.VideoSettings",
            "cn.zalnevik.settings.SearchSettings", "cn.zalnevik.settings.AppSettings", "cn.zalnevik.settings.ReadSettings",
            "cn.zalnevik.home.HomeManager", "cn.zalnevik.adblock.AdRuleDb", "cn.zalnevik.adblock.AdSourceDb",
            "cn.zalnevik.download.DownloadManager2", "cn.zalnevik.cache.CacheManager",
    };

    public static void reset() throws Exception {
        for (String name : SINGLETONS) {
            Class<?> type = Class.forName(name);
            for (Field field : type.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())
                        && field.getType() == type) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
    }

    @Override
    protected void before() throws Exception {
        reset();
    }

    @Override
    protected void after() {
        try {
            reset();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
