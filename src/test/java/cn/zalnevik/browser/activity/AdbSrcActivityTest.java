/*
 * Robolectric tests for the ad-block source screen. The first imports a rules file through the
 * system picker. The second adds a rules URL fetched through StandInServer acting as proxy, then
 * shows it as behind, updates it and shares it from its row menu. Each source is kept as a file
 * under StoragePaths.adbDir named by the hashCode of its URL or URI string, and the tests check
 * that file directly.
 */
package cn.zalnevik.browser.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static cn.zalnevik.RemoteServicesTest.waitFor;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.ListView;

import cn.zalnevik.adblock.AdBlockRules;
import cn.zalnevik.adblock.AdSourceDb;
import cn.zalnevik.browser.pro.R;
import cn.zalnevik.config.StoragePaths;
import cn.zalnevik.settings.AppSettings2;
import cn.zalnevik.sync.FreshStores;
import cn.zalnevik.toolbar.ActionState;
import cn.zalnevik.view.dialog.DialogDriver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class AdbSrcActivityTest {

    @Before
    public void setUp() throws Exception {
        FreshStores.reset();
        AppSettings2.getInstance();
        ActionState.getInstance().takeSeven();
    }

    /** A rules file picked from the menu is listed, kept where the rule loader reads, and blocks. */
    @Test
    public void importedRulesFileIsListedAndBlocks() throws Exception {
        AdbSrcActivity activity = Robolectric.buildActivity(AdbSrcActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.lv_adb_src);
        int before = list.getAdapter().getCount();
        // The list starts with one row per stored source.
        assertEquals(AdSourceDb.getInstance().getAllSources().size(), before);

        activity.findViewById(R.id.v_src_bar).findViewById(R.id.iv_fourth).performClick();
        // Row 0 of the bar menu starts a chooser for a result. The test answers it with a file URI
        // as the picked document.
        DialogDriver.tapRow(DialogDriver.latestPopup().getContentView(), 0);
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, picker.intent.getAction());

        File rules = File.createTempFile("rules", ".txt");
        try (FileWriter out = new FileWriter(rules)) {
            out.write("||imported-ads.example^\n");
        }
        Uri uri = Uri.fromFile(rules);
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(uri));
        // Idling the main looper runs the work the result queued before the checks are made.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(before + 1, list.getAdapter().getCount());
        // The imported file is copied to the name the rule loader reads, the hashCode of the URI
        // string.
        assertTrue(new File(StoragePaths.adbDir + "/" + uri.toString().hashCode()).exists());
        assertTrue(AdBlockRules.getInstance().shouldBlock("http://page.example/", "http://imported-ads.example/a.js"));
        assertTrue(ActionState.getInstance().takeSeven());
    }

    private StandInServer server;

    /**
     * StoragePaths keeps the first test's directories for the whole JVM and FileProvider caches its
     * roots: the external root is set to the device root and the cache emptied, here and after.
     */
    static void shareFromStoragePaths() throws Exception {
        // With the external storage root at /, a FileProvider external-path root covers any
        // absolute path, including an adbDir kept from an earlier test.
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageDirectory(java.nio.file.Paths.get("/"));
        // sCache holds FileProvider's path strategies per authority; clearing it makes the next
        // share read the roots anew.
        java.lang.reflect.Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((java.util.Map<?, ?>) cache.get(null)).clear();
    }

    /**
     * Runs after every test so the storage root and cache do not carry over, and it stops the
     * server only when a test started one.
     */
    @After
    public void stopServer() throws Exception {
        shareFromStoragePaths();
        if (server != null) {
            server.stop();
        }
    }

    /**
     * Builds a fresh row view for the position and reads its status text, so each call sees the
     * adapter's current state.
     */
    private static String status(ListView list, int position) {
        android.view.View row = list.getAdapter().getView(position, null, list);
        return ((android.widget.TextView) row.findViewById(R.id.ad_source_status)).getText().toString();
    }

    /** A rules URL is added from the menu (fetched from the rule host), checked on the next open,
     *  updated and shared from its row menu. */
    @Test
    public void urlSourceIsAddedCheckedUpdatedAndShared() throws Exception {
        server = new StandInServer(0, StandInServer.defaultData(), Files.createTempDirectory("standin-store"));
        server.start();
        server.useAsProxy();
        // This runs after the server starts and before the activity shares anything.
        shareFromStoragePaths();
        String url = "http://browser.example/browser/adblock/rule/pureblockrule.txt";
        // A file left from an earlier run is removed, so the length check below waits for this
        // download.
        File cached = new File(StoragePaths.adbDir + "/" + url.hashCode());
        cached.delete();
        AdbSrcActivity activity = Robolectric.buildActivity(AdbSrcActivity.class).setup().get();
        activity.findViewById(R.id.v_src_bar).findViewById(R.id.iv_fourth).performClick();
        DialogDriver.tapRow(DialogDriver.latestPopup().getContentView(), 1);
        android.app.Dialog dialog = DialogDriver.latest();
        DialogDriver.inputs(dialog).get(0).setText(url);
        DialogDriver.tapOk(dialog);
        // waitFor polls until the file has content and the add has set the takeSeven state.
        // Because of &&, takeSeven is only read once the file is non-empty.
        assertTrue(waitFor(() -> cached.length() > 0 && ActionState.getInstance().takeSeven()));
        assertTrue(AdBlockRules.getInstance().shouldBlock("http://page.example/", "http://shuzilm.cn/a.js"));
        // served is the length the server sent, used to work out how far behind the overwritten
        // file is.
        long served = cached.length();

        // Overwriting the cached file with a shorter list makes the source look out of date when
        // the screen is next opened.
        try (FileWriter out = new FileWriter(cached)) {
            out.write("||old.example^\n");
        }
        activity = Robolectric.buildActivity(AdbSrcActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.lv_adb_src);
        int position = -1;
        // The row is the source's index in AdSourceDb, with the list taken to follow that order.
        // It stays -1 if the URL is absent.
        for (int i = 0; i < AdSourceDb.getInstance().getAllSources().size(); i++) {
            if (url.equals(AdSourceDb.getInstance().getAllSources().get(i).url)) position = i;
        }
        final int row = position;
        // The expected status is the behind text holding the size gap. For example, 2048 bytes
        // served and 15 local give 2033 bytes, formatted by formatFileSize.
        final String behind = activity.getString(R.string.ad_source_status_behind,
                cn.zalnevik.util.FileUtils.formatFileSize(served - cached.length()));
        assertTrue(waitFor(() -> behind.equals(status(list, row))));

        list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(row, null, list), row, row);
        // Row 0 of the row menu updates the source, and the file returns to the served length once
        // the download finishes.
        DialogDriver.tapRow(DialogDriver.latestPopup().getContentView(), 0);
        assertTrue(waitFor(() -> cached.length() == served));

        list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(row, null, list), row, row);
        // Row 1 shares the file as a chooser wrapping a SEND intent, whose stream URI ends with
        // the file's hashCode name.
        DialogDriver.tapRow(DialogDriver.latestPopup().getContentView(), 1);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        Intent send = share.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getParcelableExtra(Intent.EXTRA_STREAM).toString().endsWith(String.valueOf(url.hashCode())));
    }
}
