/*
 * Binds a list of AdRule entries to list rows, showing each rule text, a display name mapped from
 * its type, its host and its time, all coloured by night mode and the entry's enabled flag. The
 * list is swapped by setItems, and the action view of each row carries its position in its tag and
 * hands clicks to the registered ItemClickListener.
 */
package cn.zalnevik.ui.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.zalnevik.model.settings.ThemeSettings;
import cn.zalnevik.adblock.AdRule;
import cn.zalnevik.util.DateUtil;
import cn.zalnevik.util.ResourceUtil;

import java.util.HashMap;
import java.util.List;

public class HistoryAdapter extends BaseAdapter implements View.OnClickListener {
    public interface ItemClickListener {
        void click(View view);
    }

    private final String emptyTitle;
    private HashMap<String, String> nameMap;
    private LayoutInflater inflater;
    private List<AdRule> diffs;
    private ItemClickListener clickListener;

    /**
     * The name map is kept by reference and read on every bind, so edits to it show up on the next
     * redraw.
     */
    public HistoryAdapter(Context context, List<AdRule> runType, HashMap<String, String> nameMap) {
        emptyTitle = ResourceUtil.getStringById(2131820969);
        inflater = LayoutInflater.from(context);
        diffs = runType;
        this.nameMap = nameMap;
    }

    public void setClickListener(final ItemClickListener action) {
        clickListener = action;
    }

    public void setItems(final List<AdRule> detail) {
        diffs = detail;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return diffs.size();
    }

    @Override
    public Object getItem(int i) {
        return diffs.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int position, View contentView, ViewGroup viewGroup) {
        View thisView;
        HistoryViewHolder holder;
        // Inflates and caches the five views only for a fresh row; recycled rows reuse the holder
        // stored in their tag.
        if (contentView == null) {
            holder = new HistoryViewHolder();
            thisView = inflater.inflate(2131492917, null);
            holder.titleView = thisView.findViewById(2131296330);
            holder.nameView = thisView.findViewById(2131296347);
            holder.sizeView = thisView.findViewById(2131296334);
            holder.timeView = thisView.findViewById(2131296345);
            holder.actionView = thisView.findViewById(2131296328);
            thisView.setTag(holder);
        } else {
            thisView = contentView;
            holder = (HistoryViewHolder) thisView.getTag();
        }

        AdRule item = diffs.get(position);

        String title = item.rule;
        // A null or empty rule shows the fixed fallback title fetched in the constructor.
        if (TextUtils.isEmpty(title)) {
            title = emptyTitle;
        }
        holder.titleView.setText(title);

        // show the mapped display name when one exists
        String name = item.type;
        // A type with no map entry goes into the formatted line as it is.
        if (nameMap.containsKey(name)) {
            name = nameMap.get(name);
        }
        holder.nameView.setText(ResourceUtil.getFormattedString(2131820594, name));

        holder.sizeView.setText(ResourceUtil.getFormattedString(2131820591, item.host));
        holder.timeView.setText(ResourceUtil.getFormattedString(2131820592, DateUtil.formatDateTime(item.time)));

        // Night mode wins over the enabled flag and gives every row one colour; outside night
        // mode, enabled and disabled rules differ.
        int color = ResourceUtil.getColor(ThemeSettings.isNightMode() ? 2131099868 :
                item.enabled ? 2131099709 : 2131099757);

        holder.titleView.setTextColor(color);
        holder.nameView.setTextColor(color);
        holder.sizeView.setTextColor(color);
        holder.timeView.setTextColor(color);
        holder.actionView.setTextColor(color);

        // Set on each bind because recycled rows would otherwise report the position of the entry
        // they showed before.
        holder.actionView.setTag(position);
        holder.actionView.setOnClickListener(this);
        return thisView;
    }

    @Override
    public void onClick(View view) {
        // Calls the listener with no null check, so setClickListener must run before a row's
        // action can be clicked.
        clickListener.click(view);
    }

    public class HistoryViewHolder {
        TextView titleView;
        TextView nameView;
        TextView sizeView;
        TextView timeView;
        TextView actionView;
    }
}
