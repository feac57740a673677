/*
 * Keeps a private copy of the suggestion list and builds each row in code as a padded, single-line
 * TextView, with no layout file. The url is stored in the row's tag by getView and read back in
 * onClick, which passes it to the listener set through setChapters.
 */
package cn.zalnevik.adapter2;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.zalnevik.model.ChapterItem;
import cn.zalnevik.reader.view.lite.SearchSuggestView.SuggestListener;
import cn.zalnevik.util.ScreenUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Suggestion rows (title of each ChapterItem). A tapped row hands its url to the SuggestListener.
 */
public class PlaceholderAdapter extends BaseAdapter implements View.OnClickListener {
    private List<ChapterItem> items = new ArrayList<>();
    private SuggestListener listener;

    public void setChapters(SuggestListener listener) {
        this.listener = listener;
    }

    public void setItems(List<ChapterItem> list) {
        // The list is copied, so later additions or removals in the caller's list do not change
        // the rows until setItems is called again.
        items = new ArrayList<>(list);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public ChapterItem getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        TextView row = (TextView) view;
        if (row == null) {
            row = new TextView(parent.getContext());
            int padding = ScreenUtil.dpToPixelSize(12);
            row.setPadding(padding, padding, padding, padding);
            row.setSingleLine(true);
            // The click listener is attached only when a row is created. Recycled rows keep it,
            // and only their text and tag are refreshed.
            row.setOnClickListener(this);
        }
        row.setText(getItem(position).title);
        row.setTag(getItem(position).url);
        return row;
    }

    @Override
    public void onClick(View v) {
        // Taps that happen before setChapters is called are ignored.
        if (listener != null) {
            listener.onSuggestionClick((String) v.getTag());
        }
    }
}
