/*
 * Lists AdbHostStat entries, showing each host (or its alias) with a formatted count and a remove
 * button. getView recycles rows through a ViewHolder tag. Each remove button is tagged with its
 * row position, and all buttons share this adapter as their click listener. onClick forwards the
 * clicked view to the NamedItemClickListener, which can read the position from the view's tag.
 * setItems swaps the backing list and refreshes the attached list view.
 */
package cn.zalnevik.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.zalnevik.browser.R;
import cn.zalnevik.model.AdbHostStat;
import cn.zalnevik.util.ResourceUtil;

import java.util.HashMap;
import java.util.List;

public class NamedItemAdapter extends BaseAdapter implements View.OnClickListener {

    private List<AdbHostStat> items;
    private NamedItemClickListener clickListener;
    /**
     * Optional map from host to display name; when it is null or has no entry for a host, the raw
     * host string is shown.
     */
    private HashMap<String, String> aliases;
    private LayoutInflater inflater;

    public NamedItemAdapter(Context context, List<AdbHostStat> items) {
        this.inflater = LayoutInflater.from(context);
        this.items = items;
    }

    public void setClickListener(NamedItemClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public void setAliases(HashMap<String, String> aliases) {
        this.aliases = aliases;
    }

    public void setItems(List<AdbHostStat> items) {
        this.items = items;
        // Replaces the list reference rather than copying it, then notifies observers so that
        // getCount and getView read the new list.
        this.notifyDataSetChanged();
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
    public View getView(int position, View contentView, ViewGroup parent) {
        ViewHolder holder = null;
        if (contentView == null) {
            holder = new ViewHolder();
            contentView = this.inflater.inflate(R.layout.named_item, null);
            holder.nameView = (TextView) contentView.findViewById(R.id.name);
            holder.countView = (TextView) contentView.findViewById(R.id.count);
            holder.removeButton = (TextView) contentView.findViewById(R.id.remove);
            contentView.setTag(holder);
        } else {
            holder = (ViewHolder) contentView.getTag();
        }
        AdbHostStat item = items.get(position);
        String host = item.host;
        // For example, with aliases {"a.com" -> "Home"} a row for a.com shows Home, and a row for
        // b.com shows b.com.
        holder.nameView.setText(aliases != null && aliases.containsKey(host) ? aliases.get(host) : host);
        // The count is formatted into the R.string.count template through ResourceUtil.
        holder.countView.setText(ResourceUtil.getFormattedString(R.string.count, item.count));
        // The tag is rewritten on every bind because a recycled row may now show a different
        // position; the listener depends on this tag to know which item to remove.
        holder.removeButton.setTag(position);
        holder.removeButton.setOnClickListener(this);
        return contentView;
    }

    @Override
    public void onClick(View v) {
        // The listener set through setClickListener receives the button view and must be set
        // before any remove button is tapped.
        clickListener.click(v);
    }

    public class ViewHolder {
        TextView nameView;
        TextView countView;
        TextView removeButton;
    }

    public interface NamedItemClickListener {
        void click(View v);
    }
}
