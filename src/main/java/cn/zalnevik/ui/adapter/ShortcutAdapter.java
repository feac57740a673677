/*
 * Drives the home-screen shortcut grid: each home item is shown as a rounded icon with a title, a
 * tap opens its URL, and in edit mode items can be edited, deleted and dragged. The item list,
 * edit flag, corner radius and icon cache are static, so all instances and the static helpers
 * share one state. reloadItems and refreshCache reset that state, and saveItems writes it back.
 * Icons come from asset streams or hashed local files; otherwise a coloured rounded shape is used,
 * with the title's first letter drawn on it. Dragging relies on setSelected, moveItem and
 * clearSelection, which hide the selected cell and move it.
 */
package cn.zalnevik.ui.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import cn.zalnevik.App;
import cn.zalnevik.browser.pro.R;
import cn.zalnevik.browser.view.EditDialog;
import cn.zalnevik.config.StoragePaths;
import cn.zalnevik.settings.HomeSettings;
import cn.zalnevik.media.player.BrowserCallback;
import cn.zalnevik.home.HomeItem;
import cn.zalnevik.home.HomeManager;
import cn.zalnevik.util.AssetUtils;
import cn.zalnevik.util.ResourceUtil;
import cn.zalnevik.util.ScreenUtil;
import cn.zalnevik.util.UrlChecker;
import cn.zalnevik.util.UrlUtil;

import java.io.InputStream;
import java.util.HashMap;
import java.util.List;

/**
 * 书签适配器
 */
public class ShortcutAdapter extends BaseAdapter {

    private Context context;
    private BrowserCallback callback;
    /**
     * Shared by all instances; filled when the class loads and replaced only through reloadItems.
     */
    private static List<HomeItem> items = HomeManager.getInstance().getDisplayList();
    private boolean nightMode;
    private static boolean editMode;
    /**
     * Index of the cell hidden during a drag; -1 means none.
     */
    private int selectedPosition = -1;
    private LayoutInflater inflater;
    /**
     * Depends on the column count and icon settings, so it is recomputed through refreshCache.
     */
    private static float cornerRadius = computeCornerRadius();
    /**
     * Keyed by the raw icon string, which may be a path, a colour or null. A cached entry is
     * reused even if a matching icon file appears later, until refreshCache clears it.
     */
    private static HashMap<String, Drawable> drawableCache = new HashMap<>();

    public ShortcutAdapter(Context context, BrowserCallback callback, boolean nightMode) {
        this.context = context;
        this.callback = callback;
        this.nightMode = nightMode;
        this.inflater = LayoutInflater.from(context);
    }

    /**
     * Returns null for an empty string, a scheme the checker rejects, an image that is missing or
     * fails to decode, or any exception while reading.
     */
    private static Bitmap loadBitmap(String iconUrl) {
        Bitmap icon = null;
        if (!TextUtils.isEmpty(iconUrl) && UrlChecker.isAllowedScheme(iconUrl)) {
            try {
                // meta 资源地址读取数据流，其余按地址哈希读取本地缓存文件
                if (iconUrl.startsWith("file:///meta_asset/") || iconUrl.startsWith("file:///meta/assets/")) {
                    InputStream stream = AssetUtils.openStream(iconUrl);
                    if (stream != null) {
                        // The finally block closes the stream even when decoding throws.
                        try {
                            icon = BitmapFactory.decodeStream(stream);
                        } finally {
                            stream.close();
                        }
                    }
                } else {
                    // Non-asset icons are read from a local file named by the URL's hash code, so
                    // the same URL always maps to the same file.
                    String file = String.format(StoragePaths.iconPathPattern, iconUrl.hashCode());
                    icon = BitmapFactory.decodeFile(file);
                }
            } catch (Exception e) {
            }
        }

        return icon;
    }

    /**
     * Changes the given item in place when the dialog is submitted. If the URL changed, the
     * manager's entry under the old URL is removed first, because removal there goes by URL.
     */
    private void showEditDialog(final HomeItem item) {
        EditDialog dialog = new EditDialog(context, callback);
        dialog.fillFields(item);
        dialog.setOnSubmitListener(new EditDialog.OnSubmitListener() {
            @Override
            public void onSubmit(String url, String title, String icon) {
                if (!item.url.equals(url)) {
                    HomeManager.getInstance().remove(item.url);
                    item.url = url;
                }
                item.title = title;
                item.icon = icon;
                // This method writes nothing back itself; saveItems persists the list.
                notifyDataSetChanged();
            }
        });
        dialog.show();
    }

    /**
     * Checks the cache first, so each distinct icon string is decoded at most once between
     * refreshCache calls.
     */
    private static Drawable getIconDrawable(String iconUrl) {
        Drawable drawable;
        if (drawableCache.containsKey(iconUrl)) {
            drawable = drawableCache.get(iconUrl);
            return drawable;
        }

        Bitmap icon = loadBitmap(iconUrl);
        if (icon != null) {
            RoundedBitmapDrawable roundDrawable = RoundedBitmapDrawableFactory.create(App.getAppContext().getResources(), icon);
            roundDrawable.setCornerRadius(cornerRadius);
            drawable = roundDrawable;
        } else {
            // Fallback when no bitmap loads: an icon string starting with # is parsed as a colour,
            // e.g. "#FF5722". A string that fails to parse keeps the default grey.
            GradientDrawable defaultDrawable = new GradientDrawable();
            defaultDrawable.setCornerRadius(cornerRadius);
            int bgColor = ResourceUtil.getColor(R.color.grey_900);
            if (!TextUtils.isEmpty(iconUrl) && iconUrl.startsWith(("#"))) {
                try {
                    bgColor = Color.parseColor(iconUrl);
                } catch (Exception e) {
                }
            }
            defaultDrawable.setColor(bgColor);
            drawable = defaultDrawable;
        }
        // Fallback drawables are cached as well, so a failed load is not retried.
        drawableCache.put(iconUrl, drawable);
        return drawable;
    }

    /**
     * Call after grid settings change. The cached drawables hold the old radius, so the cache and
     * the radius are rebuilt together.
     */
    public static void refreshCache() {
        drawableCache.clear();
        cornerRadius = computeCornerRadius();
    }

    /**
     * Re-reads the display list and returns it; existing adapters see the new list because the
     * field is static.
     */
    public static List<HomeItem> reloadItems() {
        items = HomeManager.getInstance().getDisplayList();
        return items;
    }

    /**
     * Base size is 44 for four columns, 48 for three and 40 otherwise. Square icons take the
     * configured radius as a percentage of that size, and other icons take half. E.g. four columns
     * with a square radius of 25 gives 0.25 * 44 = 11 dp, converted to pixels.
     */
    private static float computeCornerRadius() {
        int size;
        switch (HomeSettings.getInstance().getColumn()) {
            case 4:
                size = 44;
                break;
            case 3:
                size = 48;
                break;
            default:
                size = 40;
                break;
        }

        // 圆角占图标尺寸的比例
        double ratio = HomeSettings.getInstance().isSquareIcon() ? HomeSettings.getInstance().getIconRadius() * 0.01 : 0.5;
        return ScreenUtil.dpToPx((float) (ratio * size));
    }

    /**
     * Uses the same column cases as computeCornerRadius: four and three columns get their own
     * layouts, and any other count gets the default.
     */
    private static int getLayoutRes() {
        switch (HomeSettings.getInstance().getColumn()) {
            case 4:
                return R.layout.item_home_icon_4;
            case 3:
                return R.layout.item_home_icon_3;
            default:
                return R.layout.item_home_icon;
        }
    }

    public static boolean isEditing() {
        return editMode;
    }

    /**
     * Leaves edit mode and stamps items with rising values starting at the current time, so saved
     * positions keep list order; e.g. three items get t, t+1 and t+2.
     */
    public static void saveItems() {
        editMode = false;

        long start = System.currentTimeMillis();
        for (HomeItem item : items) {
            item.position = start++;
        }

        HomeManager.getInstance().save(items);
    }

    public void clearSelection() {
        selectedPosition = -1;
        notifyDataSetChanged();
    }

    public void setSelected(int position) {
        selectedPosition = position;
        notifyDataSetChanged();
    }

    /**
     * Inserts before removing, so indexes shift. E.g. [A,B,C,D] from 0 to 2 inserts at 3 and
     * removes index 0, giving [B,C,A,D]. From 3 to 1 inserts at 1 and removes index 4, giving
     * [A,D,B,C]. Equal indexes only move the selection.
     */
    public void moveItem(int from, int to) {
        if (from < to) {
            items.add(to + 1, getItem(from));
            items.remove(from);
        } else if (from > to) {
            items.add(to, getItem(from));
            items.remove(from + 1);
        }
        // The moved item stays selected, and so hidden, at its new place until clearSelection.
        selectedPosition = to;
        notifyDataSetChanged();
    }

    public void setNightMode(boolean nightMode) {
        this.nightMode = nightMode;
        notifyDataSetChanged();
    }

    /**
     * Rebinds only when the flag turns on; since it is shared, every adapter enters edit mode.
     */
    public void enterEditMode() {
        if (!editMode) {
            editMode = true;
            notifyDataSetChanged();
        }
    }

    public void onItemClick(int position) {
        if (editMode) {
            showEditDialog(items.get(position));
        } else {
            callback.loadUrl(items.get(position).url);
        }
    }

    /**
     * Removes the item from both the manager and the shared list, then rebinds.
     */
    public void removeItem(int position) {
        HomeItem item = items.get(position);
        HomeManager.getInstance().remove(item.url);
        items.remove(position);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public HomeItem getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(getLayoutRes(), null);
            holder.iconFrame = convertView.findViewById(R.id.home_icon_frame);
            holder.iconImage = convertView.findViewById(R.id.home_icon_delete);
            holder.letterView = convertView.findViewById(R.id.home_icon_letter);
            holder.titleText = convertView.findViewById(R.id.home_icon_title);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final HomeItem item = items.get(position);
        final String url = item.url;
        // The dragged cell and, in edit mode, the add entry are hidden with INVISIBLE, so they
        // keep their grid slot.
        if (position == selectedPosition || (editMode && UrlUtil.isAddMeta(url))) {
            holder.iconFrame.setVisibility(View.INVISIBLE);
        } else {
            String title = item.title;
            String icon = item.icon;
            holder.iconFrame.setVisibility(View.VISIBLE);
            holder.titleText.setText(title);
            holder.titleText.setTextColor(ResourceUtil.getColorByTheme(nightMode));
            Drawable iconDrawable = getIconDrawable(icon);
            holder.letterView.setBackground(iconDrawable);
            // The letter is drawn only over the fallback shape; an empty title leaves it blank.
            if (iconDrawable instanceof GradientDrawable && !TextUtils.isEmpty(title)) {
                holder.letterView.setText(title.substring(0, 1));
            } else {
                holder.letterView.setText("");
            }

            // The delete badge shows only in edit mode. Its listener is rebound on every bind so a
            // recycled cell deletes its current position.
            holder.iconImage.setVisibility(editMode ? View.VISIBLE : View.INVISIBLE);
            holder.iconImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    removeItem(position);
                }
            });
        }

        return convertView;
    }

    public class ViewHolder {
        FrameLayout iconFrame;
        ImageView iconImage;
        TextView letterView;
        TextView titleText;
    }
}
