/*
 * Binds SearchItem rows to list item views for the search suggestion list and forwards taps on
 * each row's action button to a QueryListener. Views are reused through a ViewHolder kept in the
 * view's tag. The row position is kept in the button's tag so the shared onClick can find the
 * item.
 */
package cn.zalnevik.search.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.zalnevik.browser.pro.R;
import cn.zalnevik.util.ResourceUtil;

import java.util.List;

public class SuggestAdapter extends BaseAdapter implements View.OnClickListener {
    public class ViewHolder {
        ImageView icon;
        TextView title;
        TextView subtitle;
        ImageView actionButton;
    }

    private LayoutInflater inflater;
    private List<SearchItem> items;
    private QueryListener listener;
    private boolean nightMode;

    public SuggestAdapter(Context context, List<SearchItem> objects) {
        this.inflater = LayoutInflater.from(context);
        this.items = objects;
    }

    public void setListener(QueryListener listener) {
        this.listener = listener;
    }

    /**
     * Swaps in the given list itself and asks the list view to redraw.
     */
    public void setItems(List<SearchItem> items) {
        this.items = items;
        this.notifyDataSetChanged();
    }

    /**
     * The value is only stored here, with no redraw requested, so new colors show only on rows
     * bound by later getView calls.
     */
    public void setNightMode(boolean nightMode) {
        this.nightMode = nightMode;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.search_recommend_item, null);
            holder.icon = (ImageView) convertView.findViewById(R.id.recommend_item_icon);
            LinearLayout group = (LinearLayout) convertView.findViewById(R.id.recommend_item_group);
            holder.title = (TextView) convertView.findViewById(R.id.recommend_item_title);
            holder.subtitle = (TextView) convertView.findViewById(R.id.recommend_item_content);
            holder.actionButton = (ImageView) convertView.findViewById(R.id.recommend_item_btn);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();

        }

        SearchItem item = items.get(position);
        holder.title.setText(item.title);
        holder.icon.setImageResource(R.drawable.k_search);

        // Subtitle visibility is set on every bind because views are reused. Without it, a
        // recycled HISTORY or BOOKMARK row would keep showing its url.
        boolean isHistory = item.type == ItemType.HISTORY || item.type == ItemType.BOOKMARK;
        holder.subtitle.setVisibility(isHistory ? View.VISIBLE : View.GONE);
        if (isHistory) {
            holder.subtitle.setText(item.url);
        }

        holder.actionButton.setOnClickListener(this);
        // The position tag is overwritten on each bind, so a recycled button reports the row it
        // now shows.
        holder.actionButton.setTag(position);

        int color = ResourceUtil.getColorByTheme(nightMode);
        holder.icon.setColorFilter(color);
        holder.actionButton.setColorFilter(color);
        holder.title.setTextColor(color);

        return convertView;
    }

    @Override
    public void onClick(View v) {
        // Reads back the position stored in getView. The query is the item's url, or its title
        // when the url is null. setListener must have been called first, as the listener is used
        // without a null check.
        int position = (Integer) v.getTag();

        SearchItem item = items.get(position);
        String query = item.url == null ? item.title : item.url;
        listener.onQuery(query);
    }


    public interface QueryListener {
        void onQuery(String query);
    }
}
