/*
 * Feeds a list view with browse-history rows, each showing an icon, title and url tinted with one
 * theme color. getView inflates a row only when no reusable view is given, caches its three child
 * views in a ViewHolder stored as the row's tag, and rebinds them for reused rows. Tapping the
 * icon goes through onClick, which maps the icon's tagged position back to the list item and
 * passes its url to the OnUrlClickListener.
 */
package cn.zalnevik.history;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.zalnevik.R;
import cn.zalnevik.model.settings.ThemeSettings;
import cn.zalnevik.util.ResourceUtil;

import java.util.List;

public class HistoryAdapter extends BaseAdapter implements View.OnClickListener {

    public interface OnUrlClickListener {
        public void onUrlClick(String url);
    }

    /**
     * Read once in the constructor, so a later theme switch shows only in a newly built adapter.
     */
    private boolean nightMode;
    private LayoutInflater inflater;
    private OnUrlClickListener urlClickListener;
    /**
     * The caller's list itself is held, not copied; getCount, getView and onClick all read it
     * directly.
     */
    private List<BrowseHistoryItem> items;

    public class ViewHolder {
        ImageView iconView;
        TextView titleView;
        TextView urlView;
    }

    /**
     * Must be set before any icon can be tapped, since onClick calls it without a null check.
     */
    public void setUrlClickListener(OnUrlClickListener urlClickListener) {
        this.urlClickListener = urlClickListener;
    }

    public HistoryAdapter(Context context, List<BrowseHistoryItem> items) {
        this.inflater = LayoutInflater.from(context);
        this.items = items;
        this.nightMode = ThemeSettings.isNightMode();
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
        // The position doubles as the id, so ids shift when items are inserted or removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        View view;
        if (convertView == null) {
            holder = new ViewHolder();
            view = inflater.inflate(2131492919, null);
            holder.iconView = (ImageView) view.findViewById(R.id.history_item_icon);
            holder.titleView = (TextView) view.findViewById(R.id.history_item_title);
            holder.urlView = (TextView) view.findViewById(R.id.history_item_url);
            view.setTag(holder);
        } else {
            view = convertView;
            // A reused row already carries the ViewHolder attached when it was first inflated.
            holder = (ViewHolder) view.getTag();
        }
        BrowseHistoryItem item = items.get(position);
        holder.titleView.setText(item.title);
        holder.urlView.setText(item.url);
        // The icon sends the row's url; onClick reads the position back from its tag.
        holder.iconView.setTag(position);
        holder.iconView.setOnClickListener(this);
        int theColor = ResourceUtil.getColorByTheme(nightMode);
        holder.iconView.setColorFilter(theColor);
        holder.titleView.setTextColor(theColor);
        holder.urlView.setTextColor(theColor);
        return view;
    }

    @Override
    public void onClick(View v) {
        int pos = (Integer) v.getTag();
        BrowseHistoryItem item = items.get(pos);
        this.urlClickListener.onUrlClick(item.url);
    }

}
