package cn.zalnevik.browser.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileWriter;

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
        assertEquals(AdSourceDb.getInstance().getAllSources().size(), before);

        activity.findViewById(R.id.v_src_bar).findViewById(R.id.iv_fourth).performClick();
        DialogDriver.tapRow(DialogDriver.latestPopup().getContentView(), 0);
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, picker.intent.getAction());

        File rules = File.createTempFile("rules", ".txt");
        try (FileWriter out = new FileWriter(rules)) {
            out.write("||imported-ads.example^\n");
        }
        Uri uri = Uri.fromFile(rules);
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(uri));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(before + 1, list.getAdapter().getCount());
        assertTrue(new File(StoragePaths.adbDir + "/" + uri.toString().hashCode()).exists());
        assertTrue(AdBlockRules.getInstance().shouldBlock("http://page.example/", "http://imported-ads.example/a.js"));
        assertTrue(ActionState.getInstance().takeSeven());
    }
}
