/*
 * Shows a list of string keys as single-line rows, turning each key into a label through the
 * BookmarkDb singleton at bind time rather than storing labels.
 */
package cn.zalnevik.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.zalnevik.bookmark.BookmarkDb;

import java.util.List;

public class NameListAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private List<String> items;

    public NameListAdapter(Context context, List<String> type) {
        inflater = LayoutInflater.from(context);
        // Held by reference with no setter, so a caller who changes this list must also call
        // notifyDataSetChanged for the rows to follow.
        items = type;
    }



    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        View view;
        NameViewHolder holder;
        if (convertView == null) {
            holder = new NameViewHolder();
            view = inflater.inflate(2131492916, null);
            holder.nameView = view.findViewById(2131296477);
            view.setTag(holder);
        } else {
            view = convertView;
            holder = (NameViewHolder) view.getTag();
        }

        String key = items.get(i);
        // The label is looked up again on every bind, so a changed label shows the next time the
        // row is drawn.
        holder.nameView.setText(BookmarkDb.getInstance().getFolderLabel(key));
        return view;
    }


    public class NameViewHolder {
        TextView nameView;
    }
}
