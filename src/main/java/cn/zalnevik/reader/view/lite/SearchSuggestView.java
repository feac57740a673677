/*
 * Shows a list of search suggestions. search starts a background thread only when no earlier
 * request is pending. For non-empty input shorter than ten characters, that thread fetches up to
 * five suggestions from a remote endpoint, then hands the list to refreshItems on the UI thread.
 * For empty input, the refresh instead offers the clipboard text when it is new, short, and the
 * view is visible. The requesting flag is cleared when a thread starts and set again after the
 * refresh, so calls made during a fetch are dropped rather than queued.
 */
package cn.zalnevik.reader.view.lite;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;
import android.widget.LinearLayout;

import cn.zalnevik.adapter2.PlaceholderAdapter;
import cn.zalnevik.model.ChapterItem;
import cn.zalnevik.util.UrlUtil;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchSuggestView extends LinearLayout {

    private Context context;
    /**
     * True means a new search may start; false while a fetch is running.
     */
    private boolean requesting;
    private List<ChapterItem> items;
    /**
     * The last clipboard text offered, so the same clip is not added again on each refresh.
     */
    private String lastText;
    private PlaceholderAdapter adapter;

    private LinearLayout contentLayout;

    protected SearchSuggestView() {
        super(null);
    }

    public SearchSuggestView(Context context) {
        super(context);
        init();
    }

    public SearchSuggestView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        context = getContext();
        // Starting true lets the first search run.
        requesting = true;
        lastText = "";
        items = new ArrayList<>();
        adapter = new PlaceholderAdapter();
        contentLayout = new LinearLayout(context);
        ListView listView = new ListView(context);
        listView.setAdapter(adapter);
        contentLayout.addView(listView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        addView(contentLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    private void refreshItems(boolean suggest) {
        if(suggest) {
            ClipboardManager cmb = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            if(cmb != null && cmb.hasPrimaryClip()) {
                ClipData cp = cmb.getPrimaryClip();
                if (cp.getItemAt(0) != null && cp.getItemAt(0).getText() != null) {
                    String text = cp.getItemAt(0).getText().toString();
                    if (!TextUtils.isEmpty(text)) {
                        // Example: after "abc" is copied, the first empty-input refresh adds it
                        // and sets lastText to "abc"; later refreshes skip it until the clipboard
                        // changes.
                        if (!lastText.equals(text)) {
                            if (getVisibility() == View.VISIBLE) {
                                // Text of 128 characters or more is skipped without updating
                                // lastText, so it is checked again on the next refresh.
                                if (text.length() < 128) {
                                    lastText = text;
                                    ChapterItem item = new ChapterItem();
                                    item.setUrl(text);
                                    item.setTitle(text);
                                    // Because every fetch starts from a fresh list and empty input
                                    // skips the network, the list here is either empty or holds
                                    // only the clipboard entry.
                                    items.add(0, item);
                                }
                            }
                        }
                    }
                }
            }
        }
        adapter.setItems(items);
        // Searching is re-enabled only after the adapter has the new list.
        requesting = true;
    }

    public interface SuggestListener {
        void onSuggestionClick(String url);
    }

    public void search(String text) {
        // A call made while a request is pending is dropped; its text is not retried later.
        if(requesting) {
            this.requesting = false;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    fetchSuggestions(text);
                }
            }).start();
        }
    }

    private void fetchSuggestions(String text) {
        boolean suggest = false;
        // Each fetch starts from a new list, so results replace earlier ones rather than append to
        // them.
        items = new ArrayList<>();
        // Example: "novel" (5 characters) is sent; empty input or input of 10 or more characters
        // makes no request and ends with an empty list.
        if(text.length() > 0 && text.length() < 10) {
            String url = "http://suggestion.baidu.com/su?wd=" + UrlUtil.encodeUrl(text);
            try {
                URL mUrl = new URL(url);
                HttpURLConnection uConn = (HttpURLConnection)mUrl.openConnection();
                BufferedReader buff = null;
                String res = "";
                try {
                    // The response is decoded as GBK.
                    InputStreamReader in = new InputStreamReader(uConn.getInputStream(), "gbk");
                    buff = new BufferedReader(in);
                    String line;
                    while ((line = buff.readLine()) != null) {
                        res += line;
                    }
                } finally {
                    if (buff != null) {
                        buff.close();
                    }
                    uConn.disconnect();
                }
                // Strips the callback wrapper around the reply, leaving a JSON object whose "s"
                // array holds the suggestions.
                res = res.replace("window.baidu.sug(", "");
                res = res.replace(");", "");
                try {
                    JSONObject jsonObject = new JSONObject(res);
                    JSONArray array = jsonObject.getJSONArray("s");
                    // At most five suggestions are shown, even when the reply has more.
                    int j = Math.min(5, array.length());
                    for(int i=0;i<j;i++) {
                        String title = array.getString(i);
                        ChapterItem item = new ChapterItem();
                        item.setUrl(title);
                        item.setTitle(title);
                        items.add(item);
                    }
                } catch (JSONException jsonException) {
                    jsonException.printStackTrace();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Clipboard text is offered only for empty input.
        if(TextUtils.isEmpty(text)) {
            suggest = true;
        }
        final boolean finalSuggest = suggest;
        ((Activity)context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                refreshItems(finalSuggest);
            }
        });
    }

    public void loadInitial() {
        // Empty text makes no network request and only offers the clipboard entry.
        search("");
    }

    public void setContentBackground(int res) {
        // The value is used as a colour, not as a resource id.
        contentLayout.setBackgroundColor(res);
    }

    public void setListener(SuggestListener listener) {
        adapter.setChapters(listener);
    }
}
