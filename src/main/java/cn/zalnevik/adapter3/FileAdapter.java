/*
 * Binds a list of BookInfo file entries to rows built from the item_file layout. Each row shows
 * the name, the path and the file size. The size is read from disk on the first bind and stored
 * back into the entry's sortKey, so later binds reuse it. Image files use the image itself as the
 * row icon, and other files get a tinted type drawable. A "more" button reports its view and row
 * position to the listener.
 */
package cn.zalnevik.adapter3;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.zalnevik.browser.pro.R;
import cn.zalnevik.model.settings.ThemeSettings;
import cn.zalnevik.model3.BookInfo;
import cn.zalnevik.util.FileTypes;
import cn.zalnevik.util.FileUtils;
import cn.zalnevik.util.PathBuilder;
import cn.zalnevik.util.ResourceUtil;

import java.io.File;
import java.util.List;

/**
 * The adapter listens for clicks on every row's more button and takes the row from the button's
 * tag.
 */
public class FileAdapter extends BaseAdapter implements View.OnClickListener {
    public interface FileClickListener {
        void onItemClick(View view, int pos);
    }

    private List<BookInfo> items;
    private LayoutInflater inflater;
    private FileClickListener listener;
    /**
     * These names do not match their use. sizeFormat formats the name in titleView, dateFormat
     * formats the url in nameView, and nameFormat formats the size in sizeView.
     */
    private String sizeFormat = ResourceUtil.getStringById(R.string.file_size_format);
    private String dateFormat = ResourceUtil.getStringById(R.string.file_date_format);
    private String nameFormat = ResourceUtil.getStringById(R.string.file_name_format);
    private String unknownText = ResourceUtil.getStringById(R.string.unknown_error);

    /**
     * The list is kept by reference, so the entries' sortKey values written during binding change
     * the caller's objects too.
     */
    public FileAdapter(Context context, List<BookInfo> items, FileClickListener listener) {
        this.items = items;
        inflater = LayoutInflater.from(context);
        this.listener = listener;
    }

    public void setItems(List<BookInfo> items) {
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
        FileViewHolder holder;
        // For a new row the layout is inflated and its views cached in a holder tag. The view with
        // id file_date is the one that receives the size text.
        if (convertView == null) {
            holder = new FileViewHolder();
            convertView = inflater.inflate(R.layout.item_file, null);
            holder.iconView = (ImageView) convertView.findViewById(R.id.file_icon);
            holder.nameView = (TextView) convertView.findViewById(R.id.file_name);
            holder.titleView = (TextView) convertView.findViewById(R.id.file_title);
            holder.sizeView = (TextView) convertView.findViewById(R.id.file_date);
            holder.moreButton = (ImageView) convertView.findViewById(R.id.bf_more);
            convertView.setTag(holder);
        } else {
            holder = (FileViewHolder) convertView.getTag();
        }
        BookInfo info = items.get(position);
        holder.titleView.setText(String.format(sizeFormat,
                TextUtils.isEmpty(info.name) ? unknownText : info.name));
        holder.nameView.setText(String.format(dateFormat, info.url));
        // -1 表示尚未读取文件大小，文件不存在时记为 -3
        if (info.sortKey == -1) {
            // The size is read only while sortKey is -1, and the result is written into the shared
            // entry. For example, an existing file of 2048 bytes gives sortKey 2048, and that
            // value is shown on every later bind even if the file changes. A missing file gives
            // -3, which formatFileSize then receives.
            File file = new File(PathBuilder.buildPath(info.url));
            info.sortKey = file.exists() ? file.length() : -3;
        }
        holder.sizeView.setText(String.format(nameFormat, FileUtils.formatFileSize(info.sortKey)));
        // 颜色
        int color;
        if (ThemeSettings.isNightMode()) {
            color = ResourceUtil.getColor(R.color.day_scakbar_bgcolor);
        } else {
            if (info.enabled) {
                color = ResourceUtil.getColor(R.color.e_text_l);
            } else {
                color = ResourceUtil.getColor(R.color.e_disable_l);
            }
        }
        holder.titleView.setTextColor(color);
        holder.nameView.setTextColor(color);
        holder.sizeView.setTextColor(color);
        // For an image, the full path is built and loaded as a file URI. The colour filter is
        // cleared because a recycled icon may still be tinted from a non-image row.
        if (FileTypes.isImage(info.url)) {
            Uri uri = Uri.parse("file://" + PathBuilder.buildPath(info.url));
            holder.iconView.setImageURI(uri);
            holder.iconView.clearColorFilter();
        } else {
            int resId;
            // The first matching test picks the drawable, and a file of no known type gets k_help.
            if (FileTypes.isJs(info.url)) {
                resId = R.drawable.k_script;
            } else if (FileTypes.isCssOrTtf(info.url)) {
                resId = R.drawable.k_style;
            } else if (FileTypes.isText(info.url)) {
                resId = R.drawable.k_page;
            } else if (FileTypes.isCssOrTtf(info.url)) {
                resId = R.drawable.k_style;
            } else {
                resId = R.drawable.k_help;
            }
            holder.iconView.setImageResource(resId);
            // Only type drawables take the row colour, so image previews keep their own colours.
            holder.iconView.setColorFilter(color);
        }
        holder.moreButton.setColorFilter(color);
        holder.moreButton.setImageResource(R.drawable.k_more);
        holder.moreButton.setOnClickListener(this);
        // The position is re-tagged on every bind so a recycled button reports the row it now
        // shows.
        holder.moreButton.setTag(position);
        return convertView;
    }

    @Override
    public void onClick(View v) {
        // The tag is unboxed into the position, and the listener is called without a null check.
        listener.onItemClick(v, (int) v.getTag());
    }

    public class FileViewHolder {
        ImageView iconView;
        TextView  nameView;
        TextView  titleView;
        TextView  sizeView;
        ImageView moreButton;
    }
}
