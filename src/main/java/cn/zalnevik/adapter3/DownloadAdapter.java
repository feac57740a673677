/*
 * Binds a list of WebAppInfo entries to rows built from the item_app_download layout, recycling
 * rows through a holder in the view tag. Each row shows the app name, a brief, an author line and
 * an action button. The button's label comes from the enabled and updateAvailable flags, and two
 * markers are picked by type. Clicking the action button reports only the row position to the
 * listener.
 */
package cn.zalnevik.adapter3;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.zalnevik.browser.pro.R;
import cn.zalnevik.model.settings.ThemeSettings;
import cn.zalnevik.model3.WebAppInfo;
import cn.zalnevik.util.ResourceUtil;

import java.util.List;

/**
 * The adapter is the shared click listener for every row's action button, and the row is
 * identified through the button's tag.
 */
public class DownloadAdapter extends BaseAdapter implements View.OnClickListener {
    public interface DownloadActionListener {
        void onActionClick(int position);
    }
    private List<WebAppInfo> items;
    private LayoutInflater inflater;
    private DownloadActionListener listener;
    /**
     * Despite the names, titleFormat formats the author line shown in subtitleView, and
     * subtitleFormat is not a format at all but the fallback text used when the author is empty.
     */
    private String titleFormat = ResourceUtil.getStringById(R.string.download_title_status);
    private String detailFormat = ResourceUtil.getStringById(R.string.download_detail);
    private String subtitleFormat = ResourceUtil.getStringById(R.string.book_title_empty);
    private String unknownText = ResourceUtil.getStringById(R.string.unknown_error);

    /**
     * The list is stored by reference and must be non-null, since getCount reads it with no check.
     */
    public DownloadAdapter(Context context, List<WebAppInfo> books, DownloadActionListener listener) {
        this.items = books;
        inflater = LayoutInflater.from(context);
        this.listener = listener;
    }

    /**
     * The new list replaces the old reference, and the notify makes the list view rebind every
     * visible row.
     */
    public void setItems(List<WebAppInfo> items) {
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
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        DownloadViewHolder holder;
        if (convertView == null) {
            holder = new DownloadViewHolder();
            // Inflation and child lookup happen only for a new row. Recycled rows reuse the cached
            // holder from the tag.
            convertView = inflater.inflate(R.layout.item_app_download, null);
            holder.titleView = (TextView) convertView.findViewById(R.id.download_title);
            holder.detailView = (TextView) convertView.findViewById(R.id.download_info);
            holder.subtitleView = (TextView) convertView.findViewById(R.id.download_status);
            holder.actionButton = (TextView) convertView.findViewById(R.id.download_action);
            holder.leftIcon = (TextView) convertView.findViewById(R.id.download_home);
            holder.rightIcon = (TextView) convertView.findViewById(R.id.download_right);
            convertView.setTag(holder);
        } else {
            holder = (DownloadViewHolder) convertView.getTag();
        }
        WebAppInfo item = items.get(position);
        // The name is set as it is, with no fallback, while the brief and the author each fall
        // back to a fixed text when empty.
        holder.titleView.setText(item.name);
        holder.detailView.setText(String.format(detailFormat,
                TextUtils.isEmpty(item.brief) ? unknownText : item.brief));
        holder.subtitleView.setText(String.format(titleFormat,
                TextUtils.isEmpty(item.author) ? subtitleFormat : item.author));
        // Enabled with no update gives "use", enabled with an update gives "update", and not
        // enabled gives "download". The update is ignored when the app is not enabled.
        int btnStr;
        // btnStr holds a string resource id, not text, and it is resolved by setText(int) further
        // down.
        if (item.enabled) {
            if (!item.updateAvailable) {
                btnStr = R.string.download_action_use;
            } else {
                btnStr = R.string.download_action_update;
            }
        } else {
            btnStr = R.string.download_action_download;
        }
        int color;
        if (ThemeSettings.isNightMode()) {
            color = ResourceUtil.getColor(R.color.day_scakbar_bgcolor);
        } else {
            // By day the colour follows enabled, so apps that are not enabled are drawn in the
            // disabled colour.
            if (item.enabled) {
                color = ResourceUtil.getColor(R.color.e_text_l);
            } else {
                color = ResourceUtil.getColor(R.color.e_disable_l);
            }
        }
        holder.titleView.setTextColor(color);
        holder.detailView.setTextColor(color);
        holder.subtitleView.setTextColor(color);
        holder.actionButton.setTextColor(color);

        // 类型 3 同时显示两个标记
        boolean showLeftIcon = (item.type == 1 || item.type == 3);
        boolean showRightIcon = (item.type == 2 || item.type == 3);
        // Both markers are set on every bind, so a recycled row never keeps the previous app's
        // markers. For example, type 1 shows only the left marker, type 2 only the right, type 3
        // both, and any other type neither.
        holder.leftIcon.setVisibility(showLeftIcon ? View.VISIBLE : View.GONE);
        holder.rightIcon.setVisibility(showRightIcon ? View.VISIBLE : View.GONE);
        // The button is forced visible on each bind, so a recycled row always shows it.
        holder.actionButton.setVisibility(View.VISIBLE);
        holder.actionButton.setText(btnStr);
        holder.actionButton.setOnClickListener(this);
        // The position tag is refreshed each bind so a recycled button reports its current row.
        holder.actionButton.setTag(position);
        return convertView;
    }

    @Override
    public void onClick(View v) {
        // Unlike the other adapters, the clicked view is not passed on, only the position from its
        // tag.
        listener.onActionClick((int) v.getTag());
    }

    /**
     * Both marker fields are TextViews, matching how the layout's download_home and download_right
     * are cast.
     */
    public class DownloadViewHolder {
        TextView titleView;
        TextView detailView;
        TextView subtitleView;
        TextView actionButton;
        TextView leftIcon;
        TextView rightIcon;
    }
}
