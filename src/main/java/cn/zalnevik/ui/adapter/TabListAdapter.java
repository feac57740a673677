/*
 * Fills the tab list: each row shows the title and favicon of the page a tab currently displays,
 * the selected row is highlighted light blue, and each row has a close button. The close button is
 * tagged with its row position, and onClick passes that position to the browser callback's
 * closeTab. Colours follow the night-mode setting, which is read on every bind.
 */
package cn.zalnevik.ui.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.zalnevik.browser.pro.R;
import cn.zalnevik.model.settings.ThemeSettings;
import cn.zalnevik.media.player.BrowserCallback;
import cn.zalnevik.button.Tab;
import cn.zalnevik.util.ResourceUtil;
import cn.zalnevik.web.BrowserWebView;

import java.util.List;

/**
 * 标签适配器
 */
public class TabListAdapter extends BaseAdapter implements View.OnClickListener {

    private List<Tab> tabs;
    private LayoutInflater inflater;
    /**
     * Row drawn in the highlight colour; 0 until setSelectedIndex is called.
     */
    private int selectedIndex;
    private BrowserCallback listener;

    public TabListAdapter(Context context, List<Tab> datas, BrowserCallback listener) {
        this.tabs = datas;
        this.inflater = LayoutInflater.from(context);
        this.listener = listener;
    }

    /**
     * Only stores the index; the highlight changes on the next rebind, so callers must trigger
     * one.
     */
    public void setSelectedIndex(int index) {
        selectedIndex = index;
    }

    @Override
    public int getCount() {
        return tabs.size();
    }

    @Override
    public Object getItem(int position) {
        return tabs.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Recycled rows reuse the views found on first inflation through the tag.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.item_tabs, null);
            holder.favicon = convertView.findViewById(R.id.tabs_item_favicon);
            holder.titleView = convertView.findViewById(R.id.tabs_item_title);
            holder.closeButton = convertView.findViewById(R.id.tabs_item_close);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        Tab item = tabs.get(position);
        int color = ResourceUtil.getColorByTheme(ThemeSettings.isNightMode());
        // The title colour is set on every bind so a recycled row drops an earlier highlight.
        holder.titleView.setTextColor(position == selectedIndex ? ResourceUtil.getColor(R.color.light_blue_500) : color);

        // Title and icon come from the tab's current page when the position is not -1;
        // otherwise they are reset to the defaults. The close button is always bound.
        if (item.getPosition() != -1) {
            // 该标签当前显示的页面
            BrowserWebView view = (BrowserWebView) item.getItems().get(item.getPosition());
            // 设置标题
            holder.titleView.setText(view.getTitle());

            // 设置图标
            Bitmap icon = view.getFavicon();
            // A real favicon must have its tint cleared, since a recycled row may still hold the
            // tint used for the default icon.
            if (icon != null) {
                holder.favicon.setImageBitmap(icon);
                holder.favicon.clearColorFilter();
            } else {
                // Without a favicon, the default site icon is tinted to the theme colour.
                holder.favicon.setImageResource(R.drawable.k_site);
                holder.favicon.setColorFilter(color);
            }

        } else {
            // Tabs with no current page get an empty title and the default icon.
            holder.titleView.setText("");
            holder.favicon.setImageResource(R.drawable.k_site);
            holder.favicon.setColorFilter(color);
        }

        // 设置关闭图标颜色
        holder.closeButton.setColorFilter(color);

        // The tag is refreshed on every bind, so the click reports the row's current position.
        holder.closeButton.setTag(position);
        holder.closeButton.setOnClickListener(this);

        return convertView;
    }

    @Override
    public void onClick(View v) {
        // The close button's tag is the row position; that tab is closed.
        int index = (int) v.getTag();
        listener.closeTab(index);
    }

    public class ViewHolder {
        ImageView favicon;
        TextView titleView;
        ImageView closeButton;
    }
}
