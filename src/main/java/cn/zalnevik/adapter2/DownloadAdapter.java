/*
 * Shows bookshelf entries as download rows, each with a title, a size-and-date subtitle and a
 * status label. The label text switches with the item's selected flag. Taps on the label go
 * through this adapter's onClick to the ClickListener given at construction. The row position
 * travels in the label's tag, so the listener reads it from the view to find the entry.
 */
package cn.zalnevik.adapter2;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.zalnevik.R;
import cn.zalnevik.model2.BookshelfItem;
import cn.zalnevik.util.DateUtil;
import cn.zalnevik.util.FileUtils;
import cn.zalnevik.util.ResourceUtil;

import java.util.List;

public class DownloadAdapter extends BaseAdapter implements View.OnClickListener {

    /**
     * Both labels are resolved once per adapter. Selected items show the edit label; all others
     * show the download label.
     */
    private String defaultLabel = ResourceUtil.getStringById(R.string.download);
    private String altLabel = ResourceUtil.getStringById(R.string.edit);
    private List<BookshelfItem> items;
    private LayoutInflater inflater;
    private ClickListener listener;

    public interface ClickListener {
        void click(View v);
    }

    public DownloadAdapter(Context context, List<BookshelfItem> items, ClickListener listener) {
        this.items = items;
        this.inflater = LayoutInflater.from(context);
        this.listener = listener;
    }

    public void setItems(List<BookshelfItem> items) {
        this.items = items;
        notifyDataSetChanged();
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
        if (view == null) {
            viewHolder = new ViewHolder();
            view = inflater.inflate(R.layout.item_download, null);
            viewHolder.title = (TextView) view.findViewById(R.id.title);
            viewHolder.subtitle = (TextView) view.findViewById(R.id.subtitle);
            viewHolder.status = (TextView) view.findViewById(R.id.status);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }

        BookshelfItem book = items.get(i);

        viewHolder.title.setText(book.getTitle());

        // lastRead goes through the file-size formatter and created through the date formatter, so
        // the subtitle reads as "size | date".
        String size = FileUtils.formatFileSize(book.getLastRead());
        String time = DateUtil.formatDate(book.getCreated());
        viewHolder.subtitle.setText(size + " | " + time);

        viewHolder.status.setText(book.isSelected() ? altLabel : defaultLabel);
        // One adapter instance handles every label. The Integer tag is reset on each bind, so a
        // recycled label reports the position it currently shows.
        viewHolder.status.setOnClickListener(this);
        viewHolder.status.setTag(i);
        return view;
    }

    public class ViewHolder {
        TextView title, subtitle, status;
    }

    @Override
    public void onClick(View v) {
        // The listener is dereferenced without a check and receives the tapped status view itself.
        listener.click(v);
    }
}
