package cn.zalnevik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import cn.zalnevik.browser.pro.R;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ResourcePipelineTest {

    @Test
    public void linkedResourcesReachTheApp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        assertEquals("cn.zalnevik.browser.pro", activity.getPackageName());
        View view = View.inflate(activity, R.layout.dialog, null);
        assertNotNull(view);
    }
}
