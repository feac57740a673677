/*
 * Lists book titles with an optional check box on each row, for picking several entries at once.
 * Check state lives in checkedMap, keyed by row position. The map is rebuilt to all false whenever
 * the list is replaced, and getView reads it on each bind. Callers change entries through
 * getChecked() and then redraw. setShowIndex and setEditMode do not call notifyDataSetChanged, so
 * the caller must trigger a redraw after using them.
 */
package cn.zalnevik.adapter2;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import cn.zalnevik.R;
import cn.zalnevik.model2.Book;
import cn.zalnevik.util.ResourceUtil;

import java.util.HashMap;
import java.util.List;

public class BookSelectAdapter extends BaseAdapter {

    private List<Book> items;
    /**
     * Keyed by position, not by book, so it matches the rows only while the list is unchanged.
     * getView unboxes a value for every row, so each position needs an entry.
     */
    private HashMap<Integer, Boolean> checkedMap;
    private LayoutInflater inflater;

    private boolean editMode = false;
    private boolean showIndex = false;

    public BookSelectAdapter(Context context, List<Book> items) {
        this.items = items;
        this.inflater = LayoutInflater.from(context);
        initChecked();
    }

    /**
     * Puts one false entry for each position from 0 to size-1, so a list of 3 books gives
     * {0=false, 1=false, 2=false}.
     */
    private void initChecked() {
        checkedMap = new HashMap<>();
        for (int i = 0; i < items.size(); i++) {
            checkedMap.put(i, false);
        }
    }

    /**
     * Returns the live map, not a copy, so the caller's changes show up on the next redraw.
     */
    public HashMap<Integer, Boolean> getChecked() {
        return checkedMap;
    }

    public void setItems(List<Book> items) {
        this.items = items;
        initChecked();
        notifyDataSetChanged();
    }

    public void setShowIndex(boolean showIndex) {
        this.showIndex = showIndex;
    }

    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
    }

    public boolean isEditMode() {
        return editMode;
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
    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder viewHolder;
        // A recycled row keeps its holder in the view tag, so findViewById runs only when a row is
        // first inflated.
        if (view == null) {
            viewHolder = new ViewHolder();
            view = inflater.inflate(R.layout.item_book_select, null);
            viewHolder.title = (TextView) view.findViewById(R.id.select_title);
            viewHolder.checkBox = (CheckBox) view.findViewById(R.id.select_check);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }

        String title = items.get(i).getTitle();
        if (showIndex) {
            // With the index on, the format string gets the 1-based position and the title, so row
            // 0 is shown with the number 1.
            title = String.format(ResourceUtil.getStringById(R.string.book_name_show), (i + 1), title);
        }
        viewHolder.title.setText(title);
        // GONE rather than INVISIBLE, so the hidden check box takes no space outside edit mode.
        viewHolder.checkBox.setVisibility(editMode ? View.VISIBLE : View.GONE);
        viewHolder.checkBox.setChecked(checkedMap.get(i));
        return view;
    }

    public class ViewHolder {
        TextView title;
        public CheckBox checkBox;
    }
}
