/*
 * Binds a list of BookRecord entries to rows built from the item_book_snippet layout. Each row
 * shows four formatted texts and a "more" icon. Rows are recycled through a holder kept in the
 * view's tag. A click on the icon passes the icon view and its row position to the listener given
 * at construction. Text colour depends on night mode and on each record's enabled flag.
 */
package cn.zalnevik.adapter3;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.zalnevik.browser.pro.R;
import cn.zalnevik.model.settings.ThemeSettings;
import cn.zalnevik.model3.BookRecord;
import cn.zalnevik.util.ResourceUtil;

import java.util.List;

/**
 * One adapter instance is the click listener for every row's icon, so it cannot tell rows apart by
 * listener and reads the position from the clicked view's tag instead.
 */
public class BookmarkAdapter extends BaseAdapter implements View.OnClickListener {
    public interface BookmarkClickListener {
        void onItemClick(View view, int pos);
    }

    private List<BookRecord> items;
    private LayoutInflater inflater;
    private BookmarkClickListener listener;
    /**
     * These strings are read once per adapter, during field initialisation before the constructor
     * body runs, and are then reused for every row bound.
     */
    private String idFormat = ResourceUtil.getStringById(R.string.book_info_id);
    private String titleFormat = ResourceUtil.getStringById(R.string.book_info_title);
    private String subtitleFormat = ResourceUtil.getStringById(R.string.book_info_genre);
    private String dateFormat = ResourceUtil.getStringById(R.string.book_info_date);
    private String emptyTitle = ResourceUtil.getStringById(R.string.book_title_empty);
    private String unknownText = ResourceUtil.getStringById(R.string.unknown_error);

    /**
     * The list is kept by reference, not copied, and getCount and getItem read it directly, so it
     * must be non-null before the adapter is attached to a list view.
     */
    public BookmarkAdapter(Context context, List<BookRecord> books, BookmarkClickListener listener) {
        this.items = books;
        inflater = LayoutInflater.from(context);
        this.listener = listener;
    }

    /**
     * Swapping the reference alone would not redraw anything, and notifyDataSetChanged makes the
     * list view query getCount and getView again.
     */
    public void setItems(List<BookRecord> items) {
        this.items = items;
        notifyDataSetChanged();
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
        // The id is just the position, so ids do not stay with a record when the list is reordered
        // or replaced.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        BookmarkViewHolder holder;
        // A new row inflates the layout once and caches its child views in a holder set as the
        // row's tag. A recycled row takes the holder back from its tag, which avoids repeated
        // findViewById calls.
        if (convertView == null) {
            holder = new BookmarkViewHolder();
            convertView = inflater.inflate(R.layout.item_book_snippet, null);
            holder.idView = (TextView) convertView.findViewById(R.id.bs_id);
            holder.titleView = (TextView) convertView.findViewById(R.id.bs_title);
            holder.subtitleView = (TextView) convertView.findViewById(R.id.bs_subtitle);
            holder.dateView = (TextView) convertView.findViewById(R.id.bs_date);
            holder.iconView = (ImageView) convertView.findViewById(R.id.bs_more);
            convertView.setTag(holder);
        } else {
            holder = (BookmarkViewHolder) convertView.getTag();
        }
        BookRecord item = items.get(position);
        // An empty name falls back to unknownText and an empty keyword to emptyTitle. Regex and
        // url are formatted as they stand.
        holder.idView.setText(String.format(idFormat, item.regex));
        holder.titleView.setText(String.format(titleFormat,
                TextUtils.isEmpty(item.name) ? unknownText : item.name));
        holder.subtitleView.setText(String.format(subtitleFormat,
                TextUtils.isEmpty(item.keyword) ? emptyTitle : item.keyword));
        holder.dateView.setText(String.format(dateFormat, item.url));
        // 颜色
        int color;
        // In night mode all rows get one colour whatever enabled is. By day, disabled rows use the
        // disabled colour.
        if (ThemeSettings.isNightMode()) {
            color = ResourceUtil.getColor(R.color.day_scakbar_bgcolor);
        } else {
            if (item.enabled) {
                color = ResourceUtil.getColor(R.color.e_text_l);
            } else {
                color = ResourceUtil.getColor(R.color.e_disable_l);
            }
        }
        // Every child is recoloured on each bind because a recycled row still carries the colour
        // of the record it last showed.
        holder.titleView.setTextColor(color);
        holder.dateView.setTextColor(color);
        holder.subtitleView.setTextColor(color);
        holder.idView.setTextColor(color);
        holder.iconView.setColorFilter(color);
        holder.iconView.setImageResource(R.drawable.k_more);
        holder.iconView.setOnClickListener(this);
        // The tag is reset on every bind so a recycled icon reports the row it now shows, not the
        // row it was created for.
        holder.iconView.setTag(position);
        return convertView;
    }

    @Override
    public void onClick(View v) {
        // The tag holds a boxed Integer that the cast unboxes. The listener is called without a
        // null check.
        listener.onItemClick(v, (int) v.getTag());
    }

    public class BookmarkViewHolder {
        TextView idView;
        TextView titleView;
        TextView subtitleView;
        TextView dateView;
        ImageView iconView;
    }
}
