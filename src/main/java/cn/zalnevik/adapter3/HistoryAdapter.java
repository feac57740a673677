/*
 * Binds a list of HistoryItem entries to the same item_book_snippet rows that bookmarks use, and
 * also shows the status line. The status text comes from each item's runAt code through
 * getStatusText. It is cached per item id until the next notifyDataSetChanged, which both setItems
 * and outside callers go through. Clicking the row's "more" icon passes the icon view and its
 * position to the listener.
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
import cn.zalnevik.model3.HistoryItem;
import cn.zalnevik.util.ResourceUtil;

import java.util.HashMap;
import java.util.List;

public class HistoryAdapter extends BaseAdapter implements View.OnClickListener {
    public interface HistoryClickListener {
        void onItemClick(View view, int pos);
    }

    /**
     * The list field is named books but holds HistoryItem entries. It is kept by reference and
     * read directly by getCount and getItem.
     */
    private List<HistoryItem> books;
    private LayoutInflater inflater;
    private HistoryClickListener listener;
    private String idFormat = ResourceUtil.getStringById(R.string.book_info_id);
    /**
     * titleFormat here uses the js_name_format string rather than the bookmark title format, and
     * statusFormat wraps the cached status text.
     */
    private String titleFormat = ResourceUtil.getStringById(R.string.js_name_format);
    private String subtitleFormat = ResourceUtil.getStringById(R.string.book_info_genre);
    private String dateFormat = ResourceUtil.getStringById(R.string.book_info_date);
    private String statusFormat = ResourceUtil.getStringById(R.string.book_info_status);
    private String emptyTitle = ResourceUtil.getStringById(R.string.book_title_empty);
    private String unknownText = ResourceUtil.getStringById(R.string.unknown_error);
    // 按条目 id 缓存状态文字，数据变化时清空
    private HashMap<Integer, String> labelCache = new HashMap<>();

    public HistoryAdapter(Context context, List<HistoryItem> books, HistoryClickListener listener) {
        this.books = books;
        inflater = LayoutInflater.from(context);
        this.listener = listener;
    }

    /**
     * Code 1 maps to the completed text and 2 to the serial text. Any other value, such as 0 or 5,
     * maps to the unknown text. Each call does a resource lookup, which is why getView caches the
     * result.
     */
    private String getStatusText(int statusCode) {
        int resId;
        switch (statusCode) {
            case 1:
                resId = R.string.book_status_completed;
                break;
            case 2:
                resId = R.string.book_status_serial;
                break;
            default:
                resId = R.string.book_status_unknown;
                break;
        }
        return ResourceUtil.getStringById(resId);
    }

    public void setItems(List<HistoryItem> items) {
        this.books = items;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return books.size();
    }

    @Override
    public Object getItem(int position) {
        return books.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        HistoryViewHolder holder;
        if (convertView == null) {
            holder = new HistoryViewHolder();
            convertView = inflater.inflate(R.layout.item_book_snippet, null);
            holder.idView = (TextView) convertView.findViewById(R.id.bs_id);
            holder.titleView = (TextView) convertView.findViewById(R.id.bs_title);
            holder.subtitleView = (TextView) convertView.findViewById(R.id.bs_subtitle);
            holder.dateView = (TextView) convertView.findViewById(R.id.bs_date);
            holder.statusView = (TextView) convertView.findViewById(R.id.bs_status);
            // The status view is made visible only when a row is inflated, and recycled rows keep
            // that visibility because this adapter never hides it.
            holder.statusView.setVisibility(View.VISIBLE);
            holder.iconView = (ImageView) convertView.findViewById(R.id.bs_more);
            convertView.setTag(holder);
        } else {
            holder = (HistoryViewHolder) convertView.getTag();
        }
        HistoryItem item = books.get(position);
        holder.idView.setText(String.format(idFormat, item.regex));
        // The fallbacks are crossed compared with BookmarkAdapter: an empty name shows emptyTitle
        // and an empty keyword shows unknownText.
        holder.titleView.setText(String.format(titleFormat,
                TextUtils.isEmpty(item.name) ? emptyTitle : item.name));
        holder.subtitleView.setText(String.format(subtitleFormat,
                TextUtils.isEmpty(item.keyword) ? unknownText : item.keyword));
        holder.dateView.setText(String.format(dateFormat, item.url));
        // The cache is keyed by item id, not position. For example, an item with runAt 2 stores
        // the serial text on its first bind. If runAt later changes without a notify, the old text
        // stays, and items sharing an id show whichever text was stored first.
        if (!labelCache.containsKey(item.id)) {
            labelCache.put(item.id, getStatusText(item.runAt));
        }
        holder.statusView.setText(String.format(statusFormat, labelCache.get(item.id)));
        // 颜色
        int color;
        if (ThemeSettings.isNightMode()) {
            color = ResourceUtil.getColor(R.color.day_scakbar_bgcolor);
        } else {
            if (item.enabled) {
                color = ResourceUtil.getColor(R.color.e_text_l);
            } else {
                color = ResourceUtil.getColor(R.color.e_disable_l);
            }
        }
        // Every view is recoloured on each bind because recycled rows keep the previous item's
        // colours.
        holder.idView.setTextColor(color);
        holder.titleView.setTextColor(color);
        holder.dateView.setTextColor(color);
        holder.subtitleView.setTextColor(color);
        holder.statusView.setTextColor(color);
        holder.iconView.setColorFilter(color);
        holder.iconView.setImageResource(R.drawable.k_more);
        holder.iconView.setOnClickListener(this);
        // The tag is refreshed on each bind so the recycled icon reports its current position.
        holder.iconView.setTag(position);
        return convertView;
    }

    @Override
    public void notifyDataSetChanged() {
        labelCache.clear();
        super.notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {
        // The position comes back from the tag set in getView, and the listener is called without
        // a null check.
        listener.onItemClick(v, (int) v.getTag());
    }

    /**
     * The holder caches the row's child views so rebinding a recycled row skips findViewById.
     */
    public class HistoryViewHolder {
        TextView  idView;
        TextView  titleView;
        TextView  subtitleView;
        TextView  dateView;
        TextView  statusView;
        ImageView iconView;
    }
}
