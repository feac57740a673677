/*
 * Shows a list of strings in a card, with an optional title and an optional OK button. The dialog
 * holds the item, icon and check arrays. The inner ItemAdapter reads them afresh on every getView,
 * each setter calls notifyDataSetChanged, and the adapter is attached to the ListView only in
 * show(). Row taps arrive at onItemClick and OK taps at onClick, and both paths dismiss before
 * calling their listener.
 */
package cn.zalnevik.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.zalnevik.browser.pro.R;
import cn.zalnevik.util.ResourceUtil;
import cn.zalnevik.util.ScreenUtil;

/**
 * 列表对话框. Without a confirm listener a tap reports the row and closes the dialog; with one,
 * a tap toggles the row's check and OK reports the choice (getSelected).
 */
public class ListDialog extends Dialog implements AdapterView.OnItemClickListener, View.OnClickListener {
    private Context context;
    private LinearLayout container;
    private TextView titleView;
    private ListView listView;
    private TextView confirmButton;
    /**
     * items, icons and selected are parallel arrays indexed by row position. Only items decides
     * the row count, and icons and selected may be null or shorter than items.
     */
    private String[] items;
    private int[] icons;
    private boolean[] selected;
    private AddListener addListener;
    private ConfirmListener confirmListener;
    /**
     * The adapter is created at field initialisation, before the constructor body runs, so the
     * setters can notify it even before show().
     */
    private ItemAdapter adapter = new ItemAdapter();

    public ListDialog(Context context) {
        super(context, R.style.AlertDialogTheme);
        this.context = context;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        initViews();
    }

    private void initViews() {
        int pad = ScreenUtil.dpToPixelSize(16);
        FrameLayout root = new FrameLayout(context);
        container = new LinearLayout(context);
        container.setOrientation(LinearLayout.VERTICAL);
        // Only vertical padding is set here, because the title, rows and OK button each carry
        // their own horizontal padding.
        container.setPadding(0, pad / 2, 0, pad / 2);
        ConfirmDialog.addCard(root, container);

        titleView = new TextView(context);
        titleView.setTextSize(18);
        titleView.setTextColor(ResourceUtil.getNightAwareColor());
        titleView.setPadding(pad, pad / 2, pad, pad / 2);
        // The title takes no space until setTitle is called.
        titleView.setVisibility(View.GONE);
        container.addView(titleView);

        listView = new ListView(context);
        listView.setOnItemClickListener(this);
        // Weight 1 gives any spare height to the list alone, because the title and OK button have
        // no weight.
        container.addView(listView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        confirmButton = new TextView(context);
        confirmButton.setText(android.R.string.ok);
        confirmButton.setTextColor(ResourceUtil.getThemeColor(true));
        confirmButton.setPadding(pad, pad / 2, pad, pad / 2);
        confirmButton.setGravity(Gravity.END);
        confirmButton.setVisibility(View.GONE);
        confirmButton.setOnClickListener(this);
        container.addView(confirmButton, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        setContentView(root);
    }

    @Override
    public void setTitle(int titleId) {
        // The resource overload goes through the CharSequence overload so that it also makes the
        // title visible.
        setTitle(context.getString(titleId));
    }

    @Override
    public void setTitle(CharSequence title) {
        titleView.setText(title);
        titleView.setVisibility(View.VISIBLE);
    }

    /**
     * The array is kept by reference, so changing its contents later without another setItems call
     * is not picked up until the list next redraws.
     */
    public void setItems(String[] items) {
        this.items = items;
        adapter.notifyDataSetChanged();
    }

    public void setItems(int arrayId) {
        setItems(ResourceUtil.getStringArray2(arrayId));
    }

    /**
     * The items are set first and the listener after. Both the array and the resource overload end
     * here.
     */
    public void setItems(String[] items, AddListener listener) {
        setItems(items);
        this.addListener = listener;
    }

    public void setItems(int arrayId, AddListener listener) {
        setItems(ResourceUtil.getStringArray2(arrayId), listener);
    }

    /**
     * Drawable ids shown before the items, by position.
     */
    public void setItemIcons(int[] icons) {
        this.icons = icons;
        adapter.notifyDataSetChanged();
    }

    /**
     * A typed array of drawable ids.
     */
    public void setItemIcons(int arrayId) {
        setItemIcons(ResourceUtil.getResourceIdArray(arrayId));
    }

    public void setAddListener(AddListener listener) {
        this.addListener = listener;
    }

    /**
     * Rows marked true show a check. The array is the one returned by getSelected.
     */
    public void setSelected(boolean[] selected) {
        // Storing the caller's array means taps in onItemClick flip that same array in place.
        this.selected = selected;
        adapter.notifyDataSetChanged();
    }

    public boolean[] getSelected() {
        return selected;
    }

    public void setConfirmListener(ConfirmListener listener) {
        this.confirmListener = listener;
        // Passing null hides OK again and returns row taps to report-and-close.
        confirmButton.setVisibility(listener == null ? View.GONE : View.VISIBLE);
    }

    @Override
    public void show() {
        // The adapter is attached only here, so rows are built with whatever the setters stored
        // before show().
        listView.setAdapter(adapter);
        super.show();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // All three conditions must hold for a tap to toggle. For example, with selected of length
        // 3, tapping position 3 skips the toggle, closes the dialog and reports 3 to addListener.
        if (confirmListener != null && selected != null && position < selected.length) {
            selected[position] = !selected[position];
            adapter.notifyDataSetChanged();
            // Returning early keeps the dialog open while the user checks several rows.
            return;
        }
        // The dialog closes first and then reports the position. With no addListener, a tap only
        // closes it.
        dismiss();
        if (addListener != null) addListener.onItemClick(position);
    }

    @Override
    public void onClick(View view) {
        // Any OK tap closes the dialog. The ConfirmListener then reads the choice through
        // getSelected.
        dismiss();
        if (confirmListener != null) confirmListener.onConfirm();
    }

    private class ItemAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            // A null items array gives an empty list instead of a crash.
            return items == null ? 0 : items.length;
        }

        @Override
        public Object getItem(int position) {
            return items[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row keeps its padding, size and colour. The text and drawables below are
            // reset on every call, so a reused row never shows another row's icon or check.
            TextView view = (TextView) convertView;
            if (view == null) {
                view = new TextView(context);
                int pad = ScreenUtil.dpToPixelSize(16);
                // The vertical padding is three quarters of 16dp in integer pixels. For example,
                // 48px becomes 36px.
                view.setPadding(pad, pad * 3 / 4, pad, pad * 3 / 4);
                view.setTextSize(16);
                view.setGravity(Gravity.CENTER_VERTICAL);
                view.setCompoundDrawablePadding(pad);
                view.setTextColor(ResourceUtil.getNightAwareColor());
            }
            view.setText(items[position]);
            // 0 means no drawable for setCompoundDrawablesWithIntrinsicBounds. Rows past the end
            // of icons get none.
            int icon = icons != null && position < icons.length ? icons[position] : 0;
            int check = 0;
            if (selected != null && position < selected.length) {
                // A true entry shows a checked box. A false entry shows an empty box only when OK
                // is active, so in tap-to-close mode only the true rows carry a mark.
                check = selected[position] ? android.R.drawable.checkbox_on_background
                        : confirmListener != null ? android.R.drawable.checkbox_off_background : 0;
            }
            // The icon goes on the left and the check box on the right.
            view.setCompoundDrawablesWithIntrinsicBounds(icon, 0, check, 0);
            return view;
        }
    }

    /**
     * Receives the tapped row's position, and only for taps that do not toggle a check.
     */
    public interface AddListener {
        void onItemClick(int position);
    }

    public interface ConfirmListener {
        void onConfirm();
    }
}
