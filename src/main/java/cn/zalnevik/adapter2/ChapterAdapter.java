/*
 * Shows chapters as single title rows whose text colour marks the current chapter and whether each
 * chapter is cached. setCurrentId records which progress value counts as current. getView compares
 * that value with each Book's progress; for other rows it picks a colour from the downloaded flag
 * and the ThemeSettings night mode. The current id is read only at bind time, so a change needs a
 * following redraw to appear.
 */
package cn.zalnevik.adapter2;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.zalnevik.R;
import cn.zalnevik.model2.Book;
import cn.zalnevik.model.settings.ThemeSettings;
import cn.zalnevik.util.ResourceUtil;

import java.util.List;

public class ChapterAdapter extends BaseAdapter {

    private List<Book> items;
    private LayoutInflater inflater;
    /**
     * Compared with Book.getProgress(), not Book.getId(). It stays 0 until it is set, so until
     * then a book with progress 0 is the one highlighted.
     */
    private int currentId;

    public ChapterAdapter(Context context, List<Book> items) {
        this.items = items;
        this.inflater = LayoutInflater.from(context);
    }

    public void setCurrentId(int currentId) {
        this.currentId = currentId;
    }

    public void setItems(List<Book> items) {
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
            view = inflater.inflate(R.layout.item_chapter, null);
            viewHolder.title = (TextView) view.findViewById(R.id.chapter_title);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }

        Book book = items.get(i);
        viewHolder.title.setText(book.getTitle());

        int textColorId;
        // The current-chapter colour takes priority over both the downloaded state and night mode.
        // In night mode, downloaded and non-downloaded rows get the same sub-title colour.
        if (book.getProgress() == currentId) {
            textColorId = R.color.home_login_nav;
        } else {
            if (book.isDownloaded()) {
                if (!ThemeSettings.isNightMode()) {
                    textColorId = R.color.text_color_down;
                } else {
                    textColorId = R.color.text_color_night_sub_title;
                }
            } else {
                if (!ThemeSettings.isNightMode()) {
                    textColorId = R.color.text_color_primary;
                } else {
                    textColorId = R.color.text_color_night_sub_title;
                }
            }

        }
        viewHolder.title.setTextColor(ResourceUtil.getColor(textColorId));
        return view;
    }

    public class ViewHolder {
        TextView title;
    }
}
