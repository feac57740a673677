package cn.zalnevik.adapter2;

import android.view.View;
import android.widget.BaseAdapter;

import cn.zalnevik.model.ChapterItem;
import cn.zalnevik.reader.view.lite.SearchSuggestView.SuggestListener;

import java.util.List;

/**
 * Abstract base; subclasses provide the remaining BaseAdapter methods and onClick.
 */
public abstract class PlaceholderAdapter extends BaseAdapter implements View.OnClickListener {


    public void setChapters(SuggestListener listener) {
        throw null;
    }

    public void setItems(List<ChapterItem> list) {
        throw null;
    }
}
