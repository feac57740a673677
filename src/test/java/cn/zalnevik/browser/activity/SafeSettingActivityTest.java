package cn.zalnevik.browser.activity;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cn.zalnevik.browser.pro.R;
import cn.zalnevik.settings.AppSettings;
import cn.zalnevik.settings.AppSettings2;
import cn.zalnevik.settings.BrowserSettings2;
import cn.zalnevik.sync.FreshStores;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SafeSettingActivityTest {

    @Before
    public void setUp() throws Exception {
        FreshStores.reset();
        AppSettings2.getInstance();
    }

    /** Blocking third-party cookies survives a recreated screen without touching the other rows. */
    @Test
    public void thirdPartyCookieSwitchIsInvertedAndRowsKeepTheirOwnState() {
        ActivityController<SafeSettingActivity> controller =
                Robolectric.buildActivity(SafeSettingActivity.class).setup();
        assertTrue(BrowserSettings2.getInstance().isThirdCookie());
        assertFalse(BrowserSettings2.getInstance().isSslDialog());

        controller.get().findViewById(R.id.safe_third_cookie).findViewById(R.id.sw_tv_sw).performClick();
        assertFalse(BrowserSettings2.getInstance().isThirdCookie());

        controller.recreate();
        assertFalse(BrowserSettings2.getInstance().isSslDialog());
        assertTrue(BrowserSettings2.getInstance().isAcceptCookie());
        assertFalse(BrowserSettings2.getInstance().isThirdCookie());
    }

    @Test
    public void noticeSwitchesWriteTheirPrompts() {
        NoticeSettingActivity notice = Robolectric.buildActivity(NoticeSettingActivity.class).setup().get();
        boolean sniffer = AppSettings.getInstance().isCheckSniffer();
        notice.findViewById(R.id.check_sniffer).findViewById(R.id.sw_tv_sw).performClick();
        assertTrue(sniffer != AppSettings.getInstance().isCheckSniffer());
    }
}
