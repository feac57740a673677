/*
 * Lists HashedName entries, each showing a name as the title, a path as the subtitle and a remove
 * button. Rows are recycled through a ViewHolder tag. Every remove button carries its row position
 * as a tag and routes clicks through this adapter's onClick to the TextPairClickListener. setItems
 * swaps the backing list and notifies observers so the list view redraws.
 */
package cn.zalnevik.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.zalnevik.browser.R;
import cn.zalnevik.model.HashedName;

import java.util.List;

public class TextPairAdapter extends BaseAdapter implements View.OnClickListener {

    private List<HashedName> items;
    private LayoutInflater inflater;
    private TextPairClickListener clickListener;

    public TextPairAdapter(Context context, List<HashedName> items) {
        this.inflater = LayoutInflater.from(context);
        this.items = items;
    }

    public void setClickListener(TextPairClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public void setItems(List<HashedName> items) {
        // Replaces the reference without copying, so later changes to the passed list show after
        // the next refresh.
        this.items = items;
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
            // Inflation happens only for a new row; recycled rows reuse the holder found in their
            // tag.
            contentView = this.inflater.inflate(R.layout.text_pair_teme, null);
            holder.titleView = (TextView) contentView.findViewById(R.id.title);
            holder.subtitleView = (TextView) contentView.findViewById(R.id.subtitle);
            holder.removeButton = (TextView) contentView.findViewById(R.id.remove);
            contentView.setTag(holder);
        } else {
            holder = (ViewHolder) contentView.getTag();
        }
        HashedName item = items.get(position);
        holder.titleView.setText(item.name);
        holder.subtitleView.setText(item.path);
        // The tag must be rewritten on each bind, because a recycled row may now stand for another
        // position; the listener reads the index from it.
        holder.removeButton.setTag(position);
        holder.removeButton.setOnClickListener(this);
        return contentView;
    }

    @Override
    public void onClick(View v) {
        // Passes the tapped button to the listener from setClickListener, which must be set before
        // any remove button is tapped.
        clickListener.click(v);
    }

    public class ViewHolder {
        TextView titleView;
        TextView subtitleView;
        TextView removeButton;
    }

    public interface TextPairClickListener {
        void click(View v);
    }
}
