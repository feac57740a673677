/*
 * Drives PermissionHelper on a Robolectric activity through the camera permission flow. Asking for
 * the camera returns false and issues a runtime request, and the shadow activity records its code.
 * The tests feed that code back into onPermissionResult with denied or empty results. The shadow
 * package manager's rationale flag decides which follow-up dialog appears, and DialogDriver
 * confirms it so the test can inspect the request or activity it triggers.
 */
package cn.zalnevik.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import cn.zalnevik.view.dialog.DialogDriver;

@RunWith(RobolectricTestRunner.class)
public class PermissionHelperTest {

    @Test
    public void deniedPermissionIsAskedAgainOrSentToTheAppSettings() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PermissionHelper helper = new PermissionHelper(activity);
        // Without a grant the call returns false and leaves a pending request behind, which the
        // shadow exposes for reading.
        assertFalse(helper.ensureCameraPermission());
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.CAMERA, asked.requestedPermissions[0]);
        String[] camera = {Manifest.permission.CAMERA};
        int[] denied = {PackageManager.PERMISSION_DENIED};

        // Denied once: the rationale's confirm asks again with the same code.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        // Rationale true means the user may still be asked. The result reports no grant and shows
        // a dialog, and confirming it must send a new request that reuses the original request
        // code.
        assertFalse(helper.onPermissionResult(asked.requestCode, camera, denied));
        DialogDriver.tapOk(DialogDriver.latest());
        assertEquals(asked.requestCode, shadowOf(activity).getLastRequestedPermission().requestCode);

        // Denied for good: the confirm opens this app's settings, which return with 10005.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, false);
        // Rationale false means the system will not prompt again. The confirm must start the app
        // details settings screen for a result with code 10005, so the return from settings can be
        // told apart.
        assertFalse(helper.onPermissionResult(asked.requestCode, camera, denied));
        DialogDriver.tapOk(DialogDriver.latest());
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.intent.getAction());
        assertEquals(10005, settings.requestCode);
    }

    /** An interrupted request comes back with no permissions and no results; nothing is granted. */
    @Test
    public void interruptedRequestReportsNothingGranted() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PermissionHelper helper = new PermissionHelper(activity);
        assertFalse(helper.ensureCameraPermission());
        int code = shadowOf(activity).getLastRequestedPermission().requestCode;
        // Both arrays are empty here, so the helper has to return false without reading an element
        // by index.
        assertFalse(helper.onPermissionResult(code, new String[0], new int[0]));
    }
}
