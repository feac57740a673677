/*
 * Exercises BackupManager's export and import paths end to end under Robolectric. The tests cover
 * a full export to a JSON file and its restore, failure reporting for bad input, and import under
 * a Turkish default locale. They also cover conversion of the legacy record table, web-app import
 * with its script rules, and the settings backup menu's import and summary entries. Imports end by
 * showing a toast, so waitForToast pumps the main looper until one appears.
 */
package cn.zalnevik.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static cn.zalnevik.RemoteServicesTest.findText;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Paths;
import java.util.List;

import cn.zalnevik.App;
import cn.zalnevik.adblock.AdRule;
import cn.zalnevik.adblock.AdRuleDb;
import cn.zalnevik.home.HomeManager;
import cn.zalnevik.R;
import cn.zalnevik.browser.activity.BaseSettingActivity;
import cn.zalnevik.view.dialog.DialogDriver;
import cn.zalnevik.bookmark.BookmarkDb;
import cn.zalnevik.bookmark.BookmarkItem;
import cn.zalnevik.config.StoragePaths;
import cn.zalnevik.database.JsRuleDao;
import cn.zalnevik.database.ManifestDao;
import cn.zalnevik.history.BrowseHistoryItem;
import cn.zalnevik.history.HistoryManager;
import cn.zalnevik.model3.HistoryItem;
import cn.zalnevik.model3.WebAppInfo;
import cn.zalnevik.search.SearchHistory;
import cn.zalnevik.sync.storage.StorageDb;
import cn.zalnevik.util.DateUtil;

@RunWith(RobolectricTestRunner.class)
public class BackupManagerTest {

    @Rule
    public final FreshStores freshStores = new FreshStores();

    /**
     * Each round idles the main looper so posted toasts get shown, then reads the newest toast's
     * message view. It tries up to 100 rounds of 50 ms, about 5 seconds, then returns null. Since
     * it returns the latest toast, a caller waiting twice must reset ShadowToast in between.
     */
    private static String waitForToast() throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Toast toast = ShadowToast.getLatestToast();
            if (toast != null) {
                return ((TextView) toast.getView().findViewById(R.id.message)).getText().toString();
            }
            Thread.sleep(50);
        }
        return null;
    }

    @Test
    public void exportAllThenRestoreFromTheReaderSettingsBringsEveryCategoryBack() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // StoragePaths keeps the first test's directory for the whole JVM; the FileProvider must
        // see the same storage root.
        ShadowEnvironment.setExternalStorageDirectory(Paths.get(StoragePaths.storageDir));
        // One entry is written per category: a bookmark, a history visit, a search, a per-site
        // stored value, a reader float preference, a home tile and an ad rule. The restore checks
        // below can then confirm each came back.
        BookmarkDb.getInstance().addBookmark("", "https://example.com/a", "A page", 1L, 1L);
        HistoryManager.getInstance().add("https://example.com/h", "Visited");
        SearchHistory.getInstance().add("robolectric");
        StorageDb.getInstance().saveValue("https://example.com/x", "user_agent", "ua-1");
        App.getDataManager().setFloat("READ_LINE_HEIGHT", 2.5f);
        HomeManager.getInstance().add("https://example.com/tile", "Tile", "", 1);
        AdRuleDb.getInstance().addRule("css", "example.com", "##.banner", "user");

        BackupManager.getInstance().exportAll(activity);
        // The export name is the auto-backup string, a dash, today's date from
        // DateUtil.formatDate, then ".json", in the default download directory.
        String name = activity.getString(R.string.auto_backup) + "-" + DateUtil.formatDate(System.currentTimeMillis()) + ".json";
        File file = new File(StoragePaths.defaultDownloadDir, name);
        assertTrue(file.exists());
        assertEquals("all", new JSONObject(new String(java.nio.file.Files.readAllBytes(file.toPath()))).getString("type"));
        // The prompt offers to share the file through the app's FileProvider.
        assertTrue(findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), activity.getString(R.string.share)).performClick());
        // The share click starts a chooser whose wrapped intent in EXTRA_INTENT carries the file
        // as EXTRA_STREAM. A content scheme, rather than a file scheme, shows the file went
        // through the FileProvider.
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("content", ((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getScheme());

        // Each category is changed or cleared here, so the assertions after importAllFile can only
        // pass if the import put the data back.
        BookmarkDb.getInstance().addBookmarkPair("", "https://example.com/a");
        HistoryManager.getInstance().clear();
        SearchHistory.getInstance().clear();
        // The value was saved under a full page address but is deleted and read back by bare host.
        // The test therefore relies on the store keying values by host.
        StorageDb.getInstance().deleteValue("example.com", "user_agent");
        App.getDataManager().setFloat("READ_LINE_HEIGHT", 1.0f);
        App.getDatabase().execSQL("delete from home");
        App.getDatabase().execSQL("delete from adb");

        // The import reports through a toast, so waiting for the success message also ensures the
        // data is written before the checks run.
        BackupManager.getInstance().importAllFile(activity);
        assertEquals(activity.getString(R.string.import_succeed), waitForToast());
        assertTrue(BookmarkDb.getInstance().hasBookmark("https://example.com/a"));
        assertEquals("Visited", HistoryManager.getInstance().loadAll().get(0).title);
        assertEquals("robolectric", SearchHistory.getInstance().getRecent().get(0).text);
        assertEquals("ua-1", StorageDb.getInstance().readValue("example.com", "user_agent"));
        assertEquals(2.5f, App.getDataManager().getFloatValue("READ_LINE_HEIGHT"), 0.001f);
        assertEquals("Tile", HomeManager.getInstance().findByUrl("https://example.com/tile").title);
        // The adb table was emptied before the import, so the first rule is the restored one. Its
        // type, host and rule are joined to compare them in one assertion.
        AdRule rule = AdRuleDb.getInstance().getAllRules().get(0);
        assertEquals("css|example.com|##.banner", rule.type + "|" + rule.host + "|" + rule.rule);
    }

    @Test
    public void badBackupReportsFailure() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // A backup whose type is unknown still ends the import, so only the presence of some toast
        // is checked, not its text.
        BackupManager.getInstance().importJsonAsync(activity, "{\"type\":\"nonsense\",\"array\":[]}", false);
        // An unknown type is skipped; the import itself still ends.
        assertNotNull(waitForToast());
        // Clearing the latest toast keeps the next wait from returning the first import's message.
        ShadowToast.reset();
        // Text that is not JSON at all must end with the import_failed message.
        BackupManager.getInstance().importJsonAsync(activity, "not json", false);
        assertEquals(activity.getString(R.string.import_failed), waitForToast());
    }

    @Test
    public void historyBackupImportsUnderATurkishLocale() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        String json = "{\"type\":\"history\",\"array\":[{\"url\":\"https://example.com/tr\",\"title\":\"Visited\",\"time\":"
                + System.currentTimeMillis() + "}]}";
        java.util.Locale locale = java.util.Locale.getDefault();
        java.util.Locale.setDefault(new java.util.Locale("tr", "TR"));
        try {
            BackupManager.getInstance().importJsonAsync(activity, json, false);
            assertEquals(activity.getString(R.string.import_succeed), waitForToast());
        } finally {
            // Restoring the old locale in finally keeps later tests from running under Turkish
            // rules, even when the assertion fails.
            java.util.Locale.setDefault(locale);
        }
        assertEquals("Visited", HistoryManager.getInstance().loadAll().get(0).title);
    }

    @Test
    public void legacyRecordTableBecomesHistoryAndBookmarks() {
        // Rows go straight into the record table with the type column holding the RecordType
        // ordinal, so this test depends on the order of that enum's constants.
        App.getDatabase().execSQL("insert into record(id,time,type,url,title,icon) values(1,5,?,?,?,'')",
                new Object[]{BackupManager.RecordType.HISTORY.ordinal(), "https://old.example/h", "Old page"});
        App.getDatabase().execSQL("insert into record(id,time,type,url,title,icon) values(2,6,?,?,?,'')",
                new Object[]{BackupManager.RecordType.BOOKMARK.ordinal(), "https://old.example/b", "Old mark"});
        // Expected to move the history-type row into history and the bookmark-type row into
        // bookmarks, keeping each one's address and title.
        BackupManager.getInstance().importRecordTable();
        List<BrowseHistoryItem> history = HistoryManager.getInstance().loadAll();
        assertEquals("https://old.example/h", history.get(0).url);
        assertEquals("Old page", history.get(0).title);
        BookmarkItem mark = BookmarkDb.getInstance().getByUrl("https://old.example/b");
        assertEquals("Old mark", mark.title);
    }

    @Test
    public void sharedWebAppImportsWithItsScriptRules() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        WebAppInfo app = new WebAppInfo(77, 1, 3, true, "example.com", "Demo", "", "", "me", "brief", true, false, false);
        ManifestDao.getInstance().saveManifest(app);
        // The rule is tied to the app by the value 77, which getRulesByAppId(77) uses below to
        // find it again.
        JsRuleDao.getInstance().saveRule(new HistoryItem(78, 77, "example.com", "*", "https://example.com/s.js", "s", "", 1, true));
        // The app is serialized first, and then the manifest and js tables are emptied, so the
        // checks can only see what the import writes back.
        String json = BackupManager.getInstance().webAppJsonString(app);
        App.getDatabase().execSQL("delete from manifest");
        App.getDatabase().execSQL("delete from js");

        BackupManager.getInstance().importJsonAsync(activity, json, false);
        assertEquals(activity.getString(R.string.import_succeed), waitForToast());
        assertEquals("Demo", ManifestDao.getInstance().getById(77).name);
        HistoryItem rule = JsRuleDao.getInstance().getRulesByAppId(77).get(0);
        assertEquals("example.com", rule.keyword);
        // Checking runAt as well as keyword shows the rule's fields survive the round trip, not
        // only its presence.
        assertEquals(1, rule.runAt);
    }

    /**
     * Grants the storage permission, opens the settings activity and clicks its backup entry. This
     * leaves a dialog whose rows the tests pick by index.
     */
    private static BaseSettingActivity openBackupMenu() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        BaseSettingActivity activity = Robolectric.buildActivity(BaseSettingActivity.class).setup().get();
        activity.findViewById(R.id.setting_backup).performClick();
        return activity;
    }

    @Test
    public void backupPickedAsAContentUriIsImported() throws Exception {
        BaseSettingActivity activity = openBackupMenu();
        // Row index 2 starts an activity for result to pick a file; the test answers that request
        // below.
        DialogDriver.tapRow(DialogDriver.latest().getWindow().getDecorView(), 2);
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        Uri uri = Uri.parse("content://com.example.files/backup.json");
        String json = "{\"type\":\"all\",\"array\":[{\"type\":\"bookmark\",\"array\":[{\"parent\":\"\","
                + "\"url\":\"https://example.com/picked\",\"title\":\"Picked\",\"time\":1,\"position\":1}]}]}";
        // Registering the stream on the shadow ContentResolver lets the import read the content
        // URI as if a provider served it.
        shadowOf(App.getAppContext().getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(json.getBytes("UTF-8")));

        // Returning RESULT_OK with the URI as data drives the activity's result handling, which is
        // expected to import the picked file.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
        assertEquals(activity.getString(R.string.import_succeed), waitForToast());
        assertTrue(BookmarkDb.getInstance().hasBookmark("https://example.com/picked"));
    }

    @Test
    public void summaryHoldsHomeSettingsAndWallpaper() throws Exception {
        // The files directory may not exist yet, so it is created before writing background.png.
        // The summary is expected to include that file as its last, wallpaper entry.
        new File(StoragePaths.filesDir).mkdirs();
        java.nio.file.Files.write(Paths.get(StoragePaths.filesDir, "background.png"), new byte[]{1, 2, 3});
        BaseSettingActivity activity = openBackupMenu();
        DialogDriver.tapRow(DialogDriver.latest().getWindow().getDecorView(), 1);
        String name = activity.getString(R.string.summary) + "-" + DateUtil.formatDate(System.currentTimeMillis()) + ".json";
        File file = new File(StoragePaths.defaultDownloadDir, name);
        JSONObject summary = new JSONObject(new String(java.nio.file.Files.readAllBytes(file.toPath())));
        // The summary holds three entries, with home first and wallpaper third, and its file name
        // is built like the full export's but from the summary string.
        assertEquals(3, summary.getJSONArray("array").length());
        assertEquals("home", summary.getJSONArray("array").getJSONObject(0).getString("type"));
        assertEquals("wallpaper", summary.getJSONArray("array").getJSONObject(2).getString("type"));
        // The same prompt as a full backup offers to share it.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}
