/*
 * Binds a list of indexed labels to list rows, reading each label as a URL and passing each index
 * to the file-size formatter. getView builds a row title from the URL's extension and a counter
 * from a source label plus the row's place in the list, then tints three action icons. Each icon
 * is tagged with its row position and sends clicks through onClick to the single
 * OnItemActionListener, which gets the tapped view. For URLs with an embedded URL, the second icon
 * turns grey and ignores clicks.
 */
package cn.zalnevik.ui.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.zalnevik.browser.pro.R;
import cn.zalnevik.model.IndexedLabel;
import cn.zalnevik.model.settings.ThemeSettings;
import cn.zalnevik.util.FileTypes;
import cn.zalnevik.util.FileUtils;
import cn.zalnevik.util.ResourceUtil;
import cn.zalnevik.util.UrlUtil;

import java.util.List;

/**
 * 记录的适配器
 */
public class RecordAdapter extends BaseAdapter implements View.OnClickListener {

    /**
     * Backing list read on every getCount and getView call; setRecords replaces it as a whole.
     */
    private List<IndexedLabel> records;
    private LayoutInflater inflater;
    private OnItemActionListener clickListener;

    /**
     * Both labels are resolved once per adapter instance, not once per row.
     */
    private String blankLabel = ResourceUtil.getStringById(R.string.a_blank_page);
    private String untitledLabel = ResourceUtil.getStringById(R.string.a_file_untitled);

    public RecordAdapter(Context context, List<IndexedLabel> records, OnItemActionListener listener) {
        this.records = records;
        this.inflater = LayoutInflater.from(context);
        this.clickListener = listener;
    }

    /**
     * The embedded-URL test runs first, so an embedded URL that also looks like audio still gets
     * the transcoded label. Anything that is neither video nor audio gets the link-content label.
     */
    private String getSourceLabel(String url) {
        int resId;
        if (UrlUtil.containsEmbeddedUrl(url)) {
            resId = R.string.a_transcoded_link;
        } else if (FileTypes.isVideo(url)) {
            resId = R.string.a_transcoded_link;
        } else if (FileTypes.isAudio(url)) {
            resId = R.string.a_download_only;
        } else {
            resId = R.string.a_link_content;
        }

        return ResourceUtil.getStringById(resId);
    }

    /**
     * Swaps the list reference instead of copying into it, then has the list view rebind every
     * visible row.
     */
    public void setRecords(List<IndexedLabel> datas) {
        records = datas;
        notifyDataSetChanged();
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
        // Ids are plain positions, so they shift when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Rows are recycled: only a new view is inflated and has its child views looked up, and
        // the holder is kept in the tag for later binds.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.item_records, null);
            holder.titleView = convertView.findViewById(R.id.records_title);
            holder.countView = convertView.findViewById(R.id.records_count);
            holder.dateView = convertView.findViewById(R.id.records_date);
            holder.primaryIcon = convertView.findViewById(R.id.records_icon1);
            holder.secondaryIcon = convertView.findViewById(R.id.records_icon2);
            holder.tertiaryIcon = convertView.findViewById(R.id.records_icon3);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        IndexedLabel data = records.get(position);
        String url = data.getLabel();

        // An embedded URL always shows the blank-page label. Otherwise the title is the extension,
        // and an empty extension falls back to the untitled label.
        String display = FileTypes.getExtension(url);
        boolean embeddedUrl = UrlUtil.containsEmbeddedUrl(url);
        if (embeddedUrl) {
            display = blankLabel;
        } else if (TextUtils.isEmpty(display)) {
            display = untitledLabel;
        }

        // The counter is the source label plus a one-based position over the total, e.g. row index
        // 2 of 10 reads "<label> 3/10".
        String counter = String.format("%s %d/%d", getSourceLabel(url), position + 1, records.size());

        String dateSize = FileUtils.formatFileSize(data.getIndex());

        holder.titleView.setText(display);
        holder.countView.setText(counter);
        holder.dateView.setText(dateSize);

        // All three icons are re-tinted on every bind because a recycled row may still carry the
        // previous row's tint.
        int primaryColor = ResourceUtil.getColorByTheme(ThemeSettings.isNightMode());
        holder.primaryIcon.setColorFilter(primaryColor);
        holder.secondaryIcon.setColorFilter(primaryColor);
        holder.tertiaryIcon.setColorFilter(primaryColor);

        // The second icon is then overridden to grey for embedded URLs, matching its disabled
        // click below.
        int color = embeddedUrl ? ResourceUtil.getColor(R.color.grey_400) : primaryColor;
        holder.secondaryIcon.setColorFilter(color);

        // Each icon carries its row position as its tag, so the listener can recover the row from
        // the view alone.
        holder.primaryIcon.setOnClickListener(this);
        holder.primaryIcon.setTag(position);
        // For embedded URLs the listener must be cleared, not just left unset, or a recycled row
        // keeps the handler from an earlier row.
        if (!embeddedUrl) {
            holder.secondaryIcon.setOnClickListener(this);
        } else {
            holder.secondaryIcon.setOnClickListener(null);
        }
        holder.secondaryIcon.setTag(position);
        holder.tertiaryIcon.setOnClickListener(this);
        holder.tertiaryIcon.setTag(position);

        return convertView;
    }

    @Override
    public void onClick(View v) {
        // Every icon click reaches the one listener with the clicked view; telling the three icons
        // apart is left to the listener.
        clickListener.click(v);
    }

    public interface OnItemActionListener {
        void click(View view);
    }

    public class ViewHolder {
        TextView titleView;
        TextView countView;
        TextView dateView;
        ImageView primaryIcon;
        ImageView secondaryIcon;
        ImageView tertiaryIcon;
    }
}
