/*
 * Lists Record entries, showing each one's host, an aliased keyword and a detail value, together
 * with a remove button. Rows are recycled through a ViewHolder tag. Every remove button is tagged
 * with its current position and routes clicks through this adapter to the RecordClickListener,
 * which can recover the position from the view. The alias map comes from the constructor and is
 * read on every bind without a null check, so it must not be null.
 */
package cn.zalnevik.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.zalnevik.browser.R;
import cn.zalnevik.model.Record;
import cn.zalnevik.util.ResourceUtil;

import java.util.HashMap;
import java.util.List;

public class RecordAdapter extends BaseAdapter implements View.OnClickListener {

    private List<Record> records;
    private RecordClickListener recordClickListener;
    private LayoutInflater inflater;
    private HashMap<String, String> aliases;
    /**
     * Resolved through ResourceUtil once, when the adapter is created, and reused for every row
     * whose host is null or empty.
     */
    private final String emptyText = ResourceUtil.getStringById(R.string.without_title);

    public RecordAdapter(Context context, List<Record> records, HashMap<String, String> aliases) {
        this.inflater = LayoutInflater.from(context);
        this.records = records;
        this.aliases = aliases;

    }

    public void setClickListener(RecordClickListener clickListener) {
        this.recordClickListener = clickListener;
    }

    @Override
    public int getCount() {
        return records.size();
    }

    @Override
    public Object getItem(int position) {
        return records.get(position);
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
            contentView = this.inflater.inflate(R.layout.record_item, null);
            holder.nameView = (TextView) contentView.findViewById(R.id.name);
            holder.aliasView = (TextView) contentView.findViewById(R.id.alias);
            holder.detailView = (TextView) contentView.findViewById(R.id.detail);
            holder.removeButton = (TextView) contentView.findViewById(R.id.remove);
            contentView.setTag(holder);
        } else {
            holder = (ViewHolder) contentView.getTag();
        }
        Record record = records.get(position);
        String name = record.host;
        // TextUtils.isEmpty covers both null and an empty host, so the row never shows a blank
        // name.
        holder.nameView.setText(TextUtils.isEmpty(name) ? emptyText : name);
        String alias = record.keyword;
        // The keyword is mapped through aliases when a key exists and is otherwise shown as is;
        // either way it is wrapped in the R.string.alias template.
        holder.aliasView.setText(ResourceUtil.getFormattedString(R.string.alias, aliases.containsKey(alias) ? aliases.get(alias) : alias));
        // record.value is passed as the format argument of the R.string.detail template.
        holder.detailView.setText(ResourceUtil.getFormattedString(R.string.detail, record.value));
        // The position tag is rewritten on each bind so a recycled row reports its current index,
        // not the one it first showed.
        holder.removeButton.setTag(position);
        holder.removeButton.setOnClickListener(this);
        return contentView;
    }

    @Override
    public void onClick(View v) {
        // Forwards to the listener given to setClickListener, which must be set before a remove
        // button is tapped; it reads the position from the view's tag.
        recordClickListener.click(v);
    }

    public class ViewHolder {
        TextView nameView;
        TextView aliasView;
        TextView detailView;
        TextView removeButton;
    }

    public interface RecordClickListener {
        void click(View v);
    }
}
