package cn.zalnevik.browser.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.zalnevik.AppLauncher;

@RunWith(RobolectricTestRunner.class)
public class BrowserActivityTest {

    @Test
    public void startFromSplashOpensBrowserWithHomeTab() throws Exception {
        Activity activity = AppLauncher.launch();
        assertTrue(activity.getClass().getName(), activity instanceof BrowserActivity);
        BrowserActivity browser = (BrowserActivity) activity;
        System.out.println(AppLauncher.describe(browser));
        assertEquals(1, browser.tabManager.getTabCount());
        assertNotNull(browser.tabManager.getCurrentItem());
    }
}
