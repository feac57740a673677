/*
 * Binds a list of AdSource entries to list rows, showing each entry's name or URL tail, its link,
 * local size and date, a status line and an action label. The list is held by reference and
 * swapped by setItems, which triggers a redraw. Each row's action view carries its position in its
 * tag and routes clicks through the adapter to the registered ActionClickListener, which can read
 * that tag to find the entry.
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
import cn.zalnevik.adblock.AdSource;
import cn.zalnevik.util.DateUtil;
import cn.zalnevik.util.FileUtils;
import cn.zalnevik.util.ResourceUtil;
import cn.zalnevik.util.UrlUtil;

import java.util.List;

public class BookshelfAdapter extends BaseAdapter implements View.OnClickListener {
    /**
     * Receives the clicked action view, whose tag holds the row position as an Integer.
     */
    public interface ActionClickListener {
        void click(View view);
    }

    /**
     * All six labels are fetched once in the constructor and reused for every row.
     */
    private final String labelFinished;
    private final String labelUpdated;
    private final String labelNew;
    private final String labelUnknown;
    private final String labelBehindFormat;
    private final String labelNone;

    private ActionClickListener clickListener;
    private List<AdSource> diffs;
    private LayoutInflater inflater;

    public BookshelfAdapter(Context context, List<AdSource> runType) {
        labelFinished = ResourceUtil.getStringById(2131820623);
        labelUpdated = ResourceUtil.getStringById(2131820625);
        labelNew = ResourceUtil.getStringById(2131820621);
        labelUnknown = ResourceUtil.getStringById(2131820624);
        labelBehindFormat = ResourceUtil.getStringById(2131820620);
        labelNone = ResourceUtil.getStringById(2131820622);

        inflater = LayoutInflater.from(context);
        diffs = runType;
    }

    public void setClickListener(final ActionClickListener action) {
        clickListener = action;
    }

    /**
     * Replaces the held list without copying it, then notifies observers so visible rows rebind
     * against the new data.
     */
    public void setItems(final List<AdSource> detail) {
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
        BookViewHolder holder;
        // Reuses a recycled row when one is given; its tag holds the holder made on first inflate,
        // so findViewById runs only once per row view.
        if (contentView == null) {
            holder = new BookViewHolder();
            thisView = inflater.inflate(2131492918, null);
            holder.titleView = thisView.findViewById(2131296341);
            holder.subtitleView = thisView.findViewById(2131296344);
            holder.timeView = thisView.findViewById(2131296339);
            holder.dateView = thisView.findViewById(2131296342);
            holder.statusView = thisView.findViewById(2131296343);
            holder.actionView = thisView.findViewById(2131296340);
            thisView.setTag(holder);
        } else {
            thisView = contentView;
            holder = (BookViewHolder) thisView.getTag();
        }

        AdSource item = diffs.get(position);
        String url = item.url;
        String name = item.name;
        // The local file size is what is shown as the current size, and the remote length is the
        // size it is compared against.
        long time = item.localSize;
        long newSize = item.remoteLength;
        long timestamp = item.time;
        long oldSize = item.remoteModified;

        // TextUtils.isEmpty covers both null and empty names, so either one falls back to the last
        // path segment of the URL.
        if (TextUtils.isEmpty(name)) {
            name = UrlUtil.getLastPathSegment(url);
        }

        holder.titleView.setText(name);
        holder.subtitleView.setText(url);

        // When the local copy is missing, the size shows the unknown label and the date is
        // blanked, so a recycled row never keeps an older entry's values.
        holder.timeView.setText(item.localExists ? FileUtils.formatFileSize(time) : labelUnknown);
        holder.dateView.setText(item.localExists ? DateUtil.formatDate(timestamp) : "");

        String label;
        // A gap counts only after the item has been checked; an unchecked item with different
        // sizes still falls through to the none label.
        boolean discrepancy = item.checked && time != newSize;

        // Status order: invalid wins over downloading, then checking, then a size gap, then none.
        if (item.invalid) {
            label = labelFinished;
        } else if (item.downloading) {
            label = labelUpdated;
        } else if (item.checking) {
            label = labelNew;
        } else if (discrepancy) {
            // Shows how far behind the current size is, e.g. remote length 300 and local size 100 show 200
            // formatted; this goes negative when the local size exceeds the remote length.
            long behindValue = newSize - time;
            String stripped = FileUtils.formatFileSize(behindValue);
            label = String.format(labelBehindFormat, stripped);
        } else {
            label = labelNone;
        }


        holder.statusView.setText(label);

        // Night mode forces one colour for every row; otherwise enabled and disabled entries get
        // different colours.
        int color = ResourceUtil.getColor(ThemeSettings.isNightMode() ? 2131099868 :
                item.enabled ? 2131099709 : 2131099757);

        holder.titleView.setTextColor(color);
        holder.subtitleView.setTextColor(color);
        holder.timeView.setTextColor(color);
        holder.dateView.setTextColor(color);
        holder.statusView.setTextColor(color);
        holder.actionView.setTextColor(color);

        // Every view is set on each bind, including the click listener and tag, because recycled
        // rows carry state from whatever entry they showed before.
        holder.actionView.setText(item.enabled ? 2131820877 : 2131820891);
        holder.actionView.setTag(position);
        holder.actionView.setOnClickListener(this);
        return thisView;
    }

    @Override
    public void onClick(View view) {
        // A listener must be set before any action is clicked, since it is called without a null
        // check.
        clickListener.click(view);
    }

    public class BookViewHolder {
        TextView titleView;
        TextView subtitleView;
        TextView timeView;
        TextView dateView;
        TextView statusView;
        TextView actionView;
    }
}
