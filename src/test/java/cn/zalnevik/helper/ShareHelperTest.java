/*
 * Tests page sharing and the share cooldown, with the FreshStores rule giving each test fresh
 * stores. The first test registers a chat-app activity that accepts text sends on the shadow
 * package manager. It then opens the share dialog, picks the first of its three list entries, and
 * checks which activity was started and with what text. The second test checks that the sync
 * cooldown is still running right after a share is recorded.
 */
package cn.zalnevik.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static cn.zalnevik.RemoteServicesTest.views;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.ListView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import cn.zalnevik.R;
import cn.zalnevik.settings.AppSettings2;
import cn.zalnevik.sync.FreshStores;
import cn.zalnevik.sync.SyncCooldown;

@RunWith(RobolectricTestRunner.class)
public class ShareHelperTest {

    @Rule
    public final FreshStores freshStores = new FreshStores();

    @Test
    public void pageIsSharedToAnInstalledChatApp() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ComponentName wechat = new ComponentName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareToTimeLineUI");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(wechat);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("text/*");
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(wechat, filter);

        new ShareHelper(activity).shareCurrentPage(true);
        ListView list = views(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class).get(0);
        // The dialog's list must hold exactly three entries, and the click goes to position 0.
        assertEquals(3, list.getAdapter().getCount());
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);

        Intent sent = shadowOf(activity).getNextStartedActivity();
        // The started intent names a different class in the same package from the one registered,
        // so the helper picks its own target class rather than the resolved activity.
        assertEquals("com.tencent.mm.ui.tools.ShareImgUI", sent.getComponent().getClassName());
        String text = sent.getStringExtra(Intent.EXTRA_TEXT);
        // The shared text has to start with the share_browser_text string and end with "browser".
        // The text itself is the failure message.
        assertTrue(text, text.startsWith(activity.getString(R.string.share_browser_text)) && text.endsWith("browser"));
    }

    @Test
    public void shareUnlockWaitsADay() {
        AppSettings2.getInstance().recordShareTime();
        // Right after a share time is recorded, isCooldownOver must still be false.
        assertFalse(SyncCooldown.getInstance().isCooldownOver());
    }
}
