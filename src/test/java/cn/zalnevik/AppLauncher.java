package cn.zalnevik;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

/**
 * Starts the app under Robolectric as Android does: the manifest's launcher intent is resolved,
 * the launcher activity (SplashActivity) is created, and the intent it sends is followed until an
 * activity stays up. A URL is sent as a VIEW intent, resolved the way another app's link is.
 */
public class AppLauncher {

    public static Activity launch() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(context.getPackageName());
        return follow(start(main));
    }

    public static Activity openUrl(String url) throws Exception {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(url))
                .addCategory(Intent.CATEGORY_BROWSABLE)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        return follow(start(view));
    }

    /** Resolves the intent through the package manager and brings the activity it names up. */
    public static Activity start(Intent intent) throws Exception {
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
        if (info == null) {
            throw new IllegalStateException("no activity for " + intent);
        }
        Class<? extends Activity> type = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        return activity;
    }

    /** Follows the activities each one starts (the splash's intent to the browser) to the last. */
    public static Activity follow(Activity activity) throws Exception {
        for (int i = 0; i < 5; i++) {
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next == null) {
                break;
            }
            if (next.getComponent() == null) {
                next.setPackage(activity.getPackageName());
            }
            Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            activity = Robolectric.buildActivity(type, next).setup().get();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        }
        return activity;
    }

    private static void sizeWebViews(View view) {
        if (view instanceof WebView && view.getWidth() == 0 && view.getParent() instanceof View) {
            View parent = (View) view.getParent();
            view.layout(0, 0, parent.getWidth(), parent.getHeight());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                sizeWebViews(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    private static void drawWebViewChildren(View view, Canvas canvas) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof WebView) {
            int[] at = new int[2];
            view.getLocationInWindow(at);
            ViewGroup web = (ViewGroup) view;
            for (int i = 0; i < web.getChildCount(); i++) {
                View child = web.getChildAt(i);
                if (child.getVisibility() == View.VISIBLE) {
                    canvas.save();
                    canvas.translate(at[0] + child.getLeft(), at[1] + child.getTop());
                    child.draw(canvas);
                    canvas.restore();
                }
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                drawWebViewChildren(((ViewGroup) view).getChildAt(i), canvas);
            }
        }
    }

    /** Lists the visible views of the activity's window: class, id name and text. */
    public static String describe(Activity activity) {
        StringBuilder sb = new StringBuilder();
        describe(activity.getWindow().getDecorView(), 0, sb);
        return sb.toString();
    }

    private static void describe(View view, int depth, StringBuilder sb) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        sb.append("  ".repeat(depth)).append(view.getClass().getName());
        if (view.getId() != View.NO_ID) {
            try {
                sb.append(" #").append(view.getResources().getResourceEntryName(view.getId()));
            } catch (RuntimeException e) {
                sb.append(" #").append(view.getId());
            }
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            sb.append(" \"").append(((TextView) view).getText()).append('"');
        }
        if (view instanceof WebView && ((WebView) view).getUrl() != null) {
            sb.append(" url=").append(((WebView) view).getUrl());
        }
        sb.append('\n');
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                describe(group.getChildAt(i), depth + 1, sb);
            }
        }
    }

    /**
     * Draws the activity's window into a PNG file. Robolectric's WebView measures and draws
     * nothing, so each WebView first gets its parent's size, as Android's does for match_parent,
     * and the views it holds (the home page) are then drawn where it stands.
     */
    public static void screenshot(Activity activity, String path) throws IOException {
        View root = activity.getWindow().getDecorView();
        sizeWebViews(root);
        int width = Math.max(1, root.getWidth());
        int height = Math.max(1, root.getHeight());
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        drawWebViewChildren(root, canvas);
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
