/*
 * Application subclass that builds the process-wide objects once in onCreate and exposes them
 * through static getters. Every getter except getAppDataHelper returns null until onCreate has
 * run. getAppDataHelper builds its helper lazily from the stored context on first use.
 */
package cn.zalnevik;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import cn.zalnevik.data.local.AppDataHelper;
import cn.zalnevik.download.task.core.ComponentHub;
import cn.zalnevik.helper.DatabaseHelper;
import cn.zalnevik.helper.PreferenceHelper;

public class App extends Application {
    @SuppressLint("StaticFieldLeak")
    private static Context appContext = null;
    private static PreferenceHelper dataManager = null;
    private static AppDataHelper appDataHelper = null;
    private static SQLiteDatabase database = null;
    private static ComponentHub componentHub = null;

    public static SQLiteDatabase getDatabase() {
        return database;
    }

    public static ComponentHub getComponentHub() {
        return componentHub;
    }

    public static Context getAppContext() {
        return appContext;
    }

    public static AppDataHelper getAppDataHelper() {
        // Built on first call, not in onCreate; calling this before onCreate passes a null
        // context.
        if (appDataHelper == null) {
            appDataHelper = new AppDataHelper(appContext);
        }
        return appDataHelper;
    }

    public static PreferenceHelper getDataManager() {
        return dataManager;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // 应用异常处理
        CrashHandler crashHandler = CrashHandler.getInstance();
        crashHandler.init(this);

        appContext = getApplicationContext();

        // 偏好设置数据处理
        dataManager = new PreferenceHelper();

        // 创建应用数据库
        database = new DatabaseHelper().getWritableDatabase();

        componentHub = new ComponentHub(this);
    }


}
