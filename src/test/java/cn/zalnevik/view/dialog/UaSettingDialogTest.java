/*
 * Exercises `UaSettingDialog` as a download dialog. A tap on the size field opens a slider dialog
 * whose progress becomes the thread count. A tap on the group field opens a list of user agents
 * ordered like `UserAgentDao.listAll(true)`. Save passes both to the confirm listener. The
 * one-slot arrays `threads` and `group` hold what the listener received, so the assertions can
 * read them after the save click.
 */
package cn.zalnevik.view.dialog;

import static org.junit.Assert.assertEquals;
import static cn.zalnevik.RemoteServicesTest.views;

import android.app.Activity;
import android.app.Dialog;
import android.widget.SeekBar;
import android.widget.TextView;

import cn.zalnevik.browser.pro.R;
import cn.zalnevik.database.UserAgentDao;
import cn.zalnevik.model.HashedName;
import cn.zalnevik.settings.AppSettings2;
import cn.zalnevik.sync.FreshStores;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UaSettingDialogTest {

    private final int[] threads = new int[1];
    private final String[] group = new String[1];

    @Before
    public void setUp() throws Exception {
        // The stores are reset before the settings are first obtained, so the agent list and
        // settings start from the same state in every run.
        FreshStores.reset();
        AppSettings2.getInstance();
    }

    /** The download dialog reports the thread count picked on its slider and the chosen agent. */
    @Test
    public void saveReportsThreadsAndAgent() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UaSettingDialog dialog = new UaSettingDialog(activity);
        dialog.showUaText("http://files.example/book.txt");
        dialog.setName("book.txt");
        dialog.setOnConfirmListener(new UaSettingDialog.OnConfirmListener() {
            @Override
            public void onConfirm(int threadCount, String agent) {
                threads[0] = threadCount;
                group[0] = agent;
            }
        });
        dialog.show();

        dialog.findViewById(R.id.md_size_text).performClick();
        Dialog slider = DialogDriver.latest();
        org.junit.Assert.assertTrue(DialogDriver.shows(slider, activity.getString(R.string.download_threads)));
        // Progress is set directly on the slider and the slider is dismissed with no button
        // pressed; the size label must already read the `thread_num` text for 3.
        views(slider.getWindow().getDecorView(), SeekBar.class).get(0).setProgress(3);
        slider.dismiss();
        assertEquals(activity.getString(R.string.thread_num, 3),
                ((TextView) dialog.findViewById(R.id.md_size_text)).getText().toString());

        dialog.findViewById(R.id.md_group_text).performClick();
        // Row 1 is the second agent; the assertions below compare it with entry 1 of
        // `listAll(true)`, so the list rows must follow that order.
        DialogDriver.tapRow(DialogDriver.latest().getWindow().getDecorView(), 1);
        List<HashedName> agents = UserAgentDao.getInstance().listAll(true);
        // The field displays the agent's `path`, while the listener below receives its `name`.
        assertEquals(agents.get(1).path, ((TextView) dialog.findViewById(R.id.md_group_text)).getText().toString());

        dialog.findViewById(R.id.md_save).performClick();
        assertEquals(3, threads[0]);
        assertEquals(agents.get(1).name, group[0]);
        // The URL passed to `showUaText` is returned unchanged by `getUaText` after saving.
        assertEquals("http://files.example/book.txt", dialog.getUaText());
    }
}
