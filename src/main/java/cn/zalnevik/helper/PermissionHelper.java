/*
 * Checks and requests a fixed set of runtime permissions and follows up when the user denies one;
 * it also grants URI access and handles consent to install packages. A static map, filled by the
 * first instance, links each supported permission to a title string, an explanation string and a
 * request code, and requestPermission and both follow-up dialogs read it. The ensure methods
 * return true when the permission is already held; otherwise they start a request and return
 * false. The activity must then forward its result to onPermissionResult, which reports success or
 * shows a rationale or settings dialog.
 */
package cn.zalnevik.helper;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import cn.zalnevik.R;
import cn.zalnevik.sync.config.AppConfig;
import cn.zalnevik.util.AndroidVersion;
import cn.zalnevik.util.ResourceUtil;
import cn.zalnevik.view.dialog.ConfirmDialog;

import java.util.HashMap;
import java.util.List;

public class PermissionHelper {
    /**
     * Static, so it is shared by every instance; keys are the four permissions listed in
     * initPermissionInfos, and get() on any other permission returns null.
     */
    private static final HashMap<String, PermissionInfo> permissionInfos = new HashMap<>();
    private Activity activity;

    public PermissionHelper(Activity activity) {
        this.activity = activity;
        // Fills the map only while it is empty, so later instances reuse the first fill.
        if (permissionInfos.size() == 0) {
            initPermissionInfos();
        }
    }

    /**
     * Used when the user denied but the system still allows an explanation. Confirming requests
     * only the first permission in the array again, and the dialog is set non-cancelable.
     */
    private void showRationaleDialog(final String[] permissions) {
        final String permission = permissions[0];
        ConfirmDialog dialog = new ConfirmDialog(activity);
        dialog.setTitle(R.string.permission_request);
        dialog.setMessage(permissionInfos.get(permission).messageRes);
        dialog.setConfirmListener(new ConfirmDialog.ConfirmListener() {
            @Override
            public void onConfirm() {
                requestPermission(permission);
            }
        });
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * Uses the permission's own request code from the map, for example 105 for the camera, so the
     * result can be told apart. The permission must be in the map, or get() returns null and this
     * throws.
     */
    private void requestPermission(String permission) {
        ActivityCompat.requestPermissions(activity, new String[] {permission},
                permissionInfos.get(permission).requestCode);
    }

    /**
     * Used when the system will no longer show its own prompt. The message is
     * request_permission_manually formatted with the permission group title, and confirming opens
     * this app's settings page with request code 10005.
     */
    private void showPermissionDeniedDialog(String[] permissions) {
        final String permission = permissions[0];
        ConfirmDialog dialog = new ConfirmDialog(activity);
        dialog.setTitle(R.string.permission_request);
        int titleRes = permissionInfos.get(permission).titleRes;
        String title = ResourceUtil.getStringById(titleRes);
        String message = ResourceUtil.getFormattedString(R.string.request_permission_manually, title);
        dialog.setMessage(message);
        dialog.setConfirmListener(new ConfirmDialog.ConfirmListener() {
            @Override
            public void onConfirm() {
                openAppSettings(10005);
            }
        });
        dialog.setCancelable(false);
        dialog.show();
    }


    private boolean isGranted(int result) {
        return result == PackageManager.PERMISSION_GRANTED;
    }

    public void onSettingsReturn(int requestCode) {
    }

    private void openAppSettings(int requestCode) {
        // The package: URI points the details screen at this app itself.
        Uri uri = Uri.parse("package:" + activity.getPackageName());
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, uri);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Gives read and write access to the uri to the package of every activity that matches the
     * intent with the default category, so whichever of them handles the intent can open it.
     */
    public void grantUriPermissions(Uri uri, Intent intent) {
        List<ResolveInfo> resolves = activity.getPackageManager().queryIntentActivities(intent,
                PackageManager.MATCH_DEFAULT_ONLY);
        for (ResolveInfo info : resolves) {
            String packageName = info.activityInfo.packageName;
            int flags = Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
            activity.grantUriPermission(packageName, uri, flags);
        }
    }

    private void showUnknownSourcesDialog(final String uri) {
        ConfirmDialog dialog = new ConfirmDialog(activity);
        dialog.setTitle(R.string.install_apk);
        dialog.setMessage(R.string.enable_installation_permission);
        dialog.setConfirmListener(new ConfirmDialog.ConfirmListener() {
            @Override
            public void onConfirm() {
                openInstallSettings(uri);
            }
        });
        dialog.show();
    }

    /**
     * Below API 33 this falls through to the normal check-and-request path, so false means a
     * request is now pending.
     */
    public boolean ensureStoragePermission() {
        // From Android 13 this permission is never granted and storage writes no longer need it.
        if (android.os.Build.VERSION.SDK_INT >= 33) {
            return true;
        }
        return needsPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    public boolean ensurePhoneStatePermission() {
        return needsPermission(android.Manifest.permission.READ_PHONE_STATE);
    }

    public boolean ensureLocationPermission() {
        return needsPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    public boolean ensureCameraPermission() {
        return needsPermission(Manifest.permission.CAMERA);
    }

    /**
     * Below Marshmallow the check is skipped and true is returned. Otherwise a missing permission
     * starts a request and returns false, so the caller has to wait for onPermissionResult before
     * going on.
     */
    private boolean needsPermission(String permission) {
        boolean granted = !AndroidVersion.isMarshmallowOrLater()
                || ContextCompat.checkSelfPermission(activity, permission)
                == PackageManager.PERMISSION_GRANTED;
        if (!granted) {
            requestPermission(permission);
            return false;
        } else {
            return true;
        }
    }

    /**
     * Reads only the first permission and result; empty arrays and permissions outside the map
     * return false and show no dialog. For example, camera denied with further prompts suppressed
     * gives shouldShowRationale false, so the settings dialog is shown.
     */
    public boolean onPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
        if (permissions.length == 0 || grantResults.length == 0) {
            return false;
        }
        String permission = permissions[0];
        int result = grantResults[0];
        if (!permissionInfos.containsKey(permission)) {
            return false;
        }
        if (isGranted(result)) {
            return true;
        } else {
            if (shouldShowRationale(permissions[0])) {
                showRationaleDialog(permissions);
            } else {
                showPermissionDeniedDialog(permissions);
            }
            return false;
        }
    }

    private boolean shouldShowRationale(String permission) {
        return ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
    }

    /**
     * Only entries with a nonzero title are stored, and every listed permission has a case, so all
     * four are added. Request codes: storage 102, phone state 101, location 104, camera 105.
     */
    private void initPermissionInfos() {
        String[] permissions = new String[] {
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.CAMERA
        };
        for (String permission: permissions) {
            int titleRes = 0;
            int messageRes = 0;
            int code = 0;
            switch (permission) {
                case Manifest.permission.WRITE_EXTERNAL_STORAGE:
                    titleRes = R.string.permission_group_storage;
                    messageRes = R.string.request_storage_permission;
                    code = 102;
                    break;
                case Manifest.permission.READ_PHONE_STATE:
                    titleRes = R.string.permission_group_phone;
                    messageRes = R.string.request_phone_state;
                    code = 101;
                    break;
                case Manifest.permission.ACCESS_COARSE_LOCATION:
                    titleRes = R.string.permission_group_location;
                    messageRes = R.string.request_location;
                    code = 104;
                    break;
                case Manifest.permission.CAMERA:
                    titleRes = R.string.permission_group_camera;
                    messageRes = R.string.request_camera;
                    code = 105;
                    break;
            }
            if (titleRes != 0) {
                permissionInfos.put(permission, new PermissionInfo(titleRes, messageRes, code));
            }
        }
    }

    /**
     * On Oreo and later, if the app may not request package installs, shows the explanation dialog
     * and returns false. Otherwise it returns true, including on older versions where no check is
     * made.
     */
    public boolean checkInstallPermission(String uri) {
        if (AndroidVersion.isOreoOrLater()) {
            if (!activity.getPackageManager().canRequestPackageInstalls()) {
                showUnknownSourcesDialog(uri);
                return false;
            }
        }
        return true;
    }

    /**
     * Saves the uri in AppConfig before leaving for the unknown-sources settings screen with
     * request code 103, so the pending install outlives this call.
     */
    private void openInstallSettings(String uri) {
        if (!AndroidVersion.isOreoOrLater()) {
            return;
        }
        AppConfig.getInstance().setInstallUri(uri);
        Uri packageUri = Uri.parse("package:" + activity.getPackageName());
        Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, packageUri);
        activity.startActivityForResult(intent, 103);
    }

    /**
     * Per-permission resource ids and request code, stored in the static map.
     */
    private static class PermissionInfo {
        public int titleRes;
        public int messageRes;
        public int requestCode;

        public PermissionInfo(int titleRes, int messageRes, int requestCode) {
            this.titleRes = titleRes;
            this.messageRes = messageRes;
            this.requestCode = requestCode;
        }
    }
}
