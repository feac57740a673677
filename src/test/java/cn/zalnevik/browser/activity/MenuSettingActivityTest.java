package cn.zalnevik.browser.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import cn.zalnevik.browser.pro.R;
import cn.zalnevik.settings.AppSettings2;
import cn.zalnevik.settings.HomeSettings;
import cn.zalnevik.sync.FreshStores;
import cn.zalnevik.view.dialog.DialogDriver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MenuSettingActivityTest {

    @Before
    public void setUp() throws Exception {
        FreshStores.reset();
        AppSettings2.getInstance();
    }

    @Test
    public void toolbarModeTurnsThreePagesOn() {
        MenuSettingActivity activity = Robolectric.buildActivity(MenuSettingActivity.class).setup().get();
        TextView value = activity.findViewById(R.id.title_bar_mode).findViewById(R.id.tv_tv_tv);
        value.performClick();
        DialogDriver.tapRow(DialogDriver.latest().getWindow().getDecorView(), 1);
        assertTrue(HomeSettings.getInstance().isThreePage());
        assertEquals(activity.getString(R.string.tool_bar_2), value.getText().toString());
    }
}
