/*
 * Shows the anchor links of a page as a bottom list panel. Parsed links are kept in a process-wide
 * static cache, keyed by page URL. parseLinks has to run before show: it points the links field at
 * the cached list for that URL and appends each anchor's absolute href through ChapterDetector.
 * show calls refreshAdapter, which gives that same list to the adapter and starts a background
 * thread that fills in content lengths. Row taps and the three per-row icons send the chosen URL
 * back through BrowserCallback.
 */
package cn.zalnevik.browser.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import cn.zalnevik.R;
import cn.zalnevik.chapter.ChapterDetector;
import cn.zalnevik.model.IndexedLabel;
import cn.zalnevik.ui.adapter.RecordAdapter;
import cn.zalnevik.media.player.BrowserCallback;
import cn.zalnevik.util.Animations;
import cn.zalnevik.util.IntentUtil;
import cn.zalnevik.util.ScreenUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

/**
 * Lint is silenced here because the only constructor takes an Activity and a callback, so the view
 * cannot be built from XML.
 */
@SuppressLint("ViewConstructor")
public class LinkListView extends FrameLayout implements
        RecordAdapter.OnItemActionListener {

    // 缓存已经解析过的链接
    private static HashMap<String, List<IndexedLabel>> linkCache = new HashMap<>();
    /**
     * This is the list currently shown. parseLinks replaces it with the cache entry for the page,
     * so changes made through it also change the cached list.
     */
    private List<IndexedLabel> links = new ArrayList<>();
    private Activity activity;
    private BrowserCallback callback;

    private ListView listView;
    private RecordAdapter adapter;

    /**
     * Returns null for a URL that was never parsed, added or put.
     */
    public static List<IndexedLabel> getCachedLinks(String url) {
        return linkCache.get(url);
    }

    /**
     * Creates the cache entry on first use, so one link can be recorded before the page is parsed.
     * ChapterDetector decides whether the link is actually added.
     */
    public static void addCachedLink(String url, String link) {
        List<IndexedLabel> links = linkCache.get(url);
        if (links == null) {
            links = new ArrayList<>();
            linkCache.put(url, links);
        }
        ChapterDetector.addChapterUrl(links, link);
    }

    /**
     * Replaces any existing entry. The links field keeps its old reference until parseLinks runs
     * again for this URL.
     */
    public static void putCachedLinks(String url, List<IndexedLabel> links) {
        linkCache.put(url, links);
    }

    /**
     * Views are inflated before listeners are bound because bindListeners needs listView.
     */
    public LinkListView(Activity activity, BrowserCallback callback) {
        super(activity);
        this.activity = activity;
        this.callback = callback;
        initViews();
        bindListeners();
    }

    /**
     * The length thread must not touch the adapter, so each refresh is posted to the main thread.
     */
    private void notifyAdapterOnUi() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                adapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * A label whose index is 0 or below counts as not yet measured, and its label text is passed
     * to ChapterDetector.getContentLength. Each measured label posts its own UI refresh, so five
     * unmeasured links post five notifications. The loop reads the links field on every pass.
     */
    private void getLengthOnBgThread() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                IndexedLabel label;
                for (int i=0; i<links.size(); i++) {
                    label = links.get(i);
                    if (label.getIndex() <= 0) {
                        label.setIndex(ChapterDetector.getContentLength(label.getLabel()));
                        notifyAdapterOnUi();
                    }
                }
            }
        }).start();
    }

    public void initViews() {
        LayoutInflater.from(getContext()).inflate(R.layout.view_link_list, this, true);
        CoordinatorLayout.LayoutParams params = new CoordinatorLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.BOTTOM;
        // Keeps the panel 46dp plus one pixel above the bottom edge. At density 2 this is 92 + 1 =
        // 93 px.
        params.setMargins(0, 0, 0, ScreenUtil.dpToPixelSize(46) + 1);
        setLayoutParams(params);
        // Starts GONE; show makes it visible.
        setVisibility(GONE);

        listView = findViewById(R.id.list_view);
    }

    /**
     * A URL parsed before reuses its cached list, so parsing again appends to the same list. Jsoup
     * resolves relative hrefs against url through abs:href. Parse errors are printed, and the
     * links collected up to that point are kept.
     */
    public void parseLinks(String url, String html) {
        if (linkCache.get(url) == null) {
            links = new ArrayList<>();
            linkCache.put(url, links);
        } else {
            links = linkCache.get(url);
        }
        try {
            Document doc = Jsoup.parse(html, url);
            Elements elements = doc.select("a");
            String link;
            for (int i=0; i<elements.size(); i++) {
                link = elements.get(i).attr("abs:href");
                ChapterDetector.addChapterUrl(links, link);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses INVISIBLE rather than GONE, so the panel keeps its layout space while isShowing reports
     * false.
     */
    public void hide() {
        setVisibility(INVISIBLE);
        startAnimation(Animations.fadeOutAnimation);
    }

    public boolean isShowing() {
        return getVisibility() == VISIBLE;
    }

    @Override
    public void click(View view) {
        // The row position comes from the clicked icon's tag and indexes the current links list.
        int index = (int) view.getTag();
        String url = links.get(index).getLabel();
        // Icons 1 and 2 close the panels and then load the URL in this tab or in a new tab. Icon 3
        // only copies the URL.
        switch (view.getId()) {
            case R.id.records_icon1: {
                callback.hidePanels();
                callback.loadUrl(url);
                break;
            }
            case R.id.records_icon2: {
                callback.hidePanels();
                callback.openInNewTab(url);
                break;
            }
            case R.id.records_icon3: {
                IntentUtil.copyText(getContext(), url);
                break;
            }
            default: {

            }
        }
    }

    /**
     * The first call creates the adapter on the current list. Later calls hand over links, which
     * parseLinks may have switched to another cached list. Lengths are measured again each time,
     * skipping labels already measured.
     */
    public void refreshAdapter() {
        if (adapter == null) {
            adapter = new RecordAdapter(activity, links, this);
            listView.setAdapter(adapter);
        } else {
            adapter.setRecords(links);
        }
        getLengthOnBgThread();
    }

    public void bindListeners() {
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Tapping a whole row loads the link in the current tab and closes this list.
                callback.loadUrl(links.get(position).getLabel());
                callback.hideLinkList();
            }
        });
    }

    /**
     * Refreshes before becoming visible so the list reflects the latest parse.
     */
    public void show() {
        refreshAdapter();
        setVisibility(VISIBLE);
        startAnimation(Animations.fadeInAnimation);
    }
}
