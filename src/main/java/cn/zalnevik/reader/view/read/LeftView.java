/*
 * Chapter-list drawer with a header (title and refresh button), a ListView of Book items, and a
 * footer showing the loading state. ChapterListener drives loading: loadMore marks the list as
 * loading and asks for the next part. The owner then calls onLoadDone or onLoadEnd, and onLoadDone
 * chains another load while getBookId is non-null. The loading and finished flags set the footer
 * text and decide whether refresh is shown.
 */
package cn.zalnevik.reader.view.read;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.zalnevik.adapter2.ChapterAdapter;
import cn.zalnevik.model2.Book;
import cn.zalnevik.reader.menu.ReaderMenuHelper;
import cn.zalnevik.util.ResourceUtil;
import cn.zalnevik.util.ScreenUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 阅读页的章节目录抽屉。列表末尾的"加载更多"行对应下标items.size()，点击时交给ChapterListener。
 */
public class LeftView extends LinearLayout {

    public interface ChapterListener {
        /** 下一页目录的地址，没有时为null */
        String getBookId();

        void onRefresh();

        void onLoadMore(boolean isNeedLoadCache);

        /** index不小于章节数时表示"加载更多"行 */
        void onChapterSelected(int index);
    }

    private ChapterListener listener;
    private ChapterAdapter adapter;
    private ListView listView;
    private TextView titleView, refreshView, footerView;
    private List<Book> items = new ArrayList<>();
    private boolean loading;
    private boolean finished;

    public LeftView(Context context) {
        super(context);
        init();
    }

    public LeftView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setOrientation(VERTICAL);
        setClickable(true);
        int padding = ScreenUtil.dpToPixelSize(12);
        LinearLayout header = new LinearLayout(getContext());
        // The status bar height is added to the top padding so the title sits below the status
        // bar.
        header.setPadding(padding, padding + ScreenUtil.getStatusBarHeight(getContext()), padding, padding);
        titleView = new TextView(getContext());
        titleView.setText("目录");
        titleView.setTextSize(18);
        header.addView(titleView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        refreshView = new TextView(getContext());
        refreshView.setText("刷新");
        refreshView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignored while a load is running, so this button cannot start a second one.
                if (listener != null && !loading) {
                    listener.onRefresh();
                    // After onRefresh, true is passed on to onLoadMore.
                    loadMore(true);
                }
            }
        });
        header.addView(refreshView);
        addView(header, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        listView = new ListView(getContext());
        footerView = new TextView(getContext());
        footerView.setGravity(Gravity.CENTER);
        footerView.setPadding(padding, padding, padding, padding);
        // The footer is added before the adapter, so it becomes the row right after the last
        // chapter and its click position equals items.size().
        listView.addFooterView(footerView);
        adapter = new ChapterAdapter(getContext(), items);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (listener != null) {
                    // Positions are passed on unchanged, so a tap on the footer row reaches
                    // onChapterSelected as items.size().
                    listener.onChapterSelected(position);
                }
            }
        });
        addView(listView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
        updateFooter();
    }

    private void updateFooter() {
        // In the footer text, loading takes priority over finished.
        footerView.setText(loading ? "正在加载目录，点击停止" : finished ? "已是全部目录" : "加载更多目录");
        // Refresh is hidden only when loading has finished and returned no chapters.
        refreshView.setVisibility(finished && !loading && items.isEmpty() ? GONE : VISIBLE);
    }

    public void setListener(ChapterListener listener) {
        this.listener = listener;
    }

    public void setHelper(ReaderMenuHelper helper) {
    }

    public void setList(List<Book> list) {
        // A null list becomes an empty one; the adapter and items then share the same list object.
        items = list == null ? new ArrayList<Book>() : list;
        adapter.setItems(items);
        updateFooter();
    }

    public void setCurrentChapter(int index) {
        adapter.setCurrentId(index);
        adapter.notifyDataSetChanged();
        // Scrolls so that up to three chapters show above the current one: index 10 selects row 7,
        // while index 1 clamps to 0.
        listView.setSelection(Math.max(0, index - 3));
    }

    public void jumpTo(int index) {
        setCurrentChapter(index);
    }

    public void setNight(boolean night) {
        int color = ResourceUtil.getColorByTheme(night);
        titleView.setTextColor(color);
        refreshView.setTextColor(color);
        footerView.setTextColor(color);
    }

    public boolean isLoading() {
        return loading;
    }

    public boolean isFinished() {
        return finished;
    }

    /** 加载下一页目录 */
    public void loadMore(boolean showToast) {
        if (listener == null) {
            return;
        }
        loading = true;
        // finished is cleared so the footer reads as loading rather than complete.
        finished = false;
        updateFooter();
        listener.onLoadMore(showToast);
    }

    /** 本次加载完成，还有更多目录；自动加载时继续下一页 */
    public void onLoadDone() {
        loading = false;
        finished = false;
        updateFooter();
        // Loading continues on its own until getBookId returns null; after that the footer is left
        // offering to load more.
        if (listener != null && listener.getBookId() != null) {
            loadMore(false);
        }
    }

    /** 目录已全部加载 */
    public void onLoadEnd() {
        loading = false;
        finished = true;
        updateFooter();
    }

    @Override
    public void setBackgroundColor(int color) {
        // A fully transparent colour is replaced by white; any other colour is used as given.
        super.setBackgroundColor(color == Color.TRANSPARENT ? Color.WHITE : color);
    }
}
