/*
 * Helper that answers dialogs and popups in tests by walking their visible view tree to find text
 * views, inputs and lists, then clicking or reading them. Methods that act (`latest`,
 * `latestPopup`, `tap`, `tapRow`) idle the main looper, so posted shows, clicks and dismissals
 * have finished. `collect` is the shared depth-first walk behind every lookup: it adds each view
 * of the asked type in tree order and skips an invisible view together with its whole subtree, so
 * hidden buttons, labels and lists are never matched.
 */
package cn.zalnevik.view.dialog;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * Answers the app's dialogs and popups the way a user does: through their views.
 */
public class DialogDriver {

    public static Dialog latest() {
        // Idle first, so a dialog whose `show` was posted is registered before the latest one is
        // asked for.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dialog that was shown and later dismissed still counts as the latest, so `isShowing`
        // is checked as well.
        if (dialog == null || !dialog.isShowing()) {
            throw new AssertionError("no dialog is showing");
        }
        return dialog;
    }

    public static PopupWindow latestPopup() {
        shadowOf(Looper.getMainLooper()).idle();
        // Unlike `latest`, this does no showing check and throws nothing: the caller gets whatever
        // popup window Robolectric recorded last.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    public static List<EditText> inputs(Dialog dialog) {
        List<EditText> found = new ArrayList<>();
        collect(dialog.getWindow().getDecorView(), EditText.class, found);
        return found;
    }

    /** Taps the visible text view showing exactly this text (a button, a label). */
    public static void tap(Dialog dialog, int textId) {
        String text = dialog.getContext().getString(textId);
        List<TextView> views = new ArrayList<>();
        collect(dialog.getWindow().getDecorView(), TextView.class, views);
        for (TextView view : views) {
            // `EditText` extends `TextView`, so inputs are excluded to avoid clicking a field
            // whose typed text matches. `contentEquals` compares the whole text, so a longer label
            // that merely contains it does not match.
            if (!(view instanceof EditText) && text.contentEquals(view.getText())) {
                view.performClick();
                // Idle after the click so work the click listener posted, such as a dismiss, is
                // done before the test asserts.
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // Only the first matching view is tapped; reaching here means no visible non-input text
        // view showed the text.
        throw new AssertionError("no view shows " + text);
    }

    /** Whether a visible text view of the dialog shows exactly this text. */
    public static boolean shows(Dialog dialog, String text) {
        List<TextView> views = new ArrayList<>();
        collect(dialog.getWindow().getDecorView(), TextView.class, views);
        for (TextView view : views) {
            if (text.contentEquals(view.getText())) {
                return true;
            }
        }
        return false;
    }

    public static void tapOk(Dialog dialog) {
        tap(dialog, android.R.string.ok);
    }

    public static ListView list(View root) {
        List<ListView> lists = new ArrayList<>();
        collect(root, ListView.class, lists);
        // The first visible list in depth-first order wins; with no visible `ListView`, `get(0)`
        // throws `IndexOutOfBoundsException`.
        return lists.get(0);
    }

    /** Taps row position of the first list in the dialog or popup view. */
    public static void tapRow(View root, int position) {
        ListView list = list(root);
        // A fresh row is built from the adapter instead of taken from the list's children, which
        // need not be laid out in a test. `performItemClick` then fires the list's item click
        // listener with the position used as both position and id.
        View row = list.getAdapter().getView(position, null, list);
        list.performItemClick(row, position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static CharSequence rowText(View root, int position) {
        ListView list = list(root);
        View row = list.getAdapter().getView(position, null, list);
        List<TextView> texts = new ArrayList<>();
        collect(row, TextView.class, texts);
        // The row's first visible `TextView` in depth-first order is taken as its label.
        return texts.get(0).getText();
    }

    private static <T extends View> void collect(View view, Class<T> type, List<T> out) {
        // Visibility is tested before the type, so an invisible match and everything beneath it
        // are left out of the result.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (type.isInstance(view)) {
            out.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), type, out);
            }
        }
    }
}
