/*
 * Full-screen address and search panel: it shows the current page's address, or the query taken
 * from a search-result address, offers suggestions while the user types, and hands the final input
 * to a SearchListener. Every constructor runs attachContext, which inflates the layout, wires the
 * listeners and fills the idle panels (clipboard, hot words, search history, recent browsing) in
 * that order. While the user types, the text watcher chooses between the idle panels, the
 * copy/share action panel and the suggestion list. Suggestions are gathered on a worker thread by
 * fetchSuggestions and swapped in on the UI thread, and the ready flag allows one fetch at a time.
 * Each submit path goes through loadUrl, which hides the panel, resolves the text through
 * SearchEngine and calls listener.onSearch, so a listener must be set before the panel is shown or
 * used.
 */
package cn.zalnevik.browser.view;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.zalnevik.browser.pro.R;
import cn.zalnevik.sync.DeviceInfo;
import cn.zalnevik.sync.SearchEngine;
import cn.zalnevik.settings.AppSettings;
import cn.zalnevik.settings.BrowserSettings;
import cn.zalnevik.bookmark.BookmarkDb;
import cn.zalnevik.history.BrowseHistoryItem;
import cn.zalnevik.history.HistoryAdapter;
import cn.zalnevik.history.HistoryManager;
import cn.zalnevik.hot.HotItem;
import cn.zalnevik.hot.HotItemAdapter;
import cn.zalnevik.hot.HotRepository;
import cn.zalnevik.search.SearchHistory;
import cn.zalnevik.search.SearchHistoryAdapter;
import cn.zalnevik.search.ui.ItemType;
import cn.zalnevik.search.ui.SearchItem;
import cn.zalnevik.search.ui.SuggestAdapter;
import cn.zalnevik.util.Animations;
import cn.zalnevik.util.IntentUtil;
import cn.zalnevik.util.ResourceUtil;
import cn.zalnevik.util.UrlUtil;
import cn.zalnevik.view.MetaImageView;
import cn.zalnevik.view.OptionPopup;
import cn.zalnevik.web.BrowserWebView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InputView extends LinearLayout {
    
    /**
     * Backing list of the suggestion adapter; fetchSuggestions replaces it as a whole on the UI
     * thread, and suggestion clicks read it by position.
     */
    private List<SearchItem> suggestions = new ArrayList<SearchItem>();
    /**
     * URLs already taken during the current fetch, used by addSuggestion to drop duplicates across
     * all sources.
     */
    private HashSet<String> seenSuggestions = new HashSet<String>();
    /**
     * Last clipboard text offered in the clipboard strip; a clip equal to it is not offered again.
     * Starts empty.
     */
    private String clipboardText = "";
    /**
     * True while no suggestion fetch is running; requestSuggestions ignores calls while it is
     * false and fetchSuggestions sets it back on the UI thread.
     */
    private boolean ready = true;
    /**
     * Read once at construction; it gates both the remote suggestions and the hot words.
     */
    private boolean suggestionsEnabled = DeviceInfo.getInstance().isChineseLocale();
    private boolean refreshWhenEmpty = true;
    /**
     * Set by extractSearchTerm; when true the action panel stays hidden even while the box still
     * holds the unchanged text.
     */
    private boolean isSearchUrl;
    /**
     * Maps a root domain to the name of its query parameter; built on first use by
     * parseSearchQuery.
     */
    private Map<String, String> searchEngineMap;
    /**
     * Text put into the box when the panel was shown; comparing the box with it tells whether the
     * user has edited anything.
     */
    private String currentUrl;
    private ScrollView scrollView;
    private LinearLayout actionPanel;
    private LinearLayout contentLayout;

    private ListView suggestionList;
    private AutoCompleteTextView urlInput;

    private MetaImageView engineIcon;
    private ImageView clearButton;
    private ImageView actionButton;

    // 剪切板
    private LinearLayout clipboardLayout;
    private TextView clipboardLabel;
    private ImageView clipboardButton;

    // 历史
    private LinearLayout historyContainer;
    private TextView historyTitle;
    private GridView historyGrid;

    /**
     * Search history uses cn.zalnevik.search.SearchItem, a different type from the suggestion
     * SearchItem imported from the ui package.
     */
    private List<cn.zalnevik.search.SearchItem> historyItems;
    private SearchHistoryAdapter historyAdapter;

    private LinearLayout hotWordsContainer;
    private TextView hotWordsTitle;
    private GridView hotWordsGrid;
    private List<HotItem> hotWords;
    private HotItemAdapter hotWordsAdapter;

    // 浏览记录
    private LinearLayout browseContainer;
    private TextView browseTitle;
    private ListView browseList;
    private List<BrowseHistoryItem> browseItems;
    private HistoryAdapter browseAdapter;


    private View dismissOverlay;
    private TextView expandButton;
    private TextView copyButton;
    private TextView shareButton;

    /**
     * Page whose address is shown; while it is null getUrl returns an empty string and sharing
     * does nothing.
     */
    private BrowserWebView currentPage;
    private boolean isHomePage;
    private boolean lightTheme;
    private Context context;
    private SearchListener listener;
    private SuggestAdapter suggestionAdapter;
    /**
     * Guard for refreshPanels: it sets the flag and only showForPage clears it in this class, so
     * between two showings the idle panels are refreshed at most once unless outside code resets
     * the public field.
     */
    public boolean refreshing;

    public InputView(Context context) {
        super(context);
        attachContext(context);
    }

    public InputView(Context context, AttributeSet attrs) {
        super(context, attrs);
        attachContext(context);
    }

    public InputView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        attachContext(context);
    }

    private void showEnginePicker(View anchor) {
        // The icon ids and the popup labels are matched by index, so both arrays must keep the
        // same length and order.
        final int[] buttonIds = ResourceUtil.getResourceIdArray(R.array.send_search_button);
        OptionPopup optionPopup = new OptionPopup(context);
        optionPopup.setColors(buttonIds);
        optionPopup.setItemsFromThemeResource(R.array.send_button_search_string);
        optionPopup.setCheckable(false);
        optionPopup.setOnItemSelectListener(new OptionPopup.OnItemSelectListener() {
            @Override
            public void onItemSelected(int which) {
                // The chosen drawable id is both the shown icon and the stored engine setting,
                // which lets showForPage restore the icon from the setting.
                setSearch(buttonIds[which]);
            }
        });
        optionPopup.showAsDropDown(anchor);
    }

    /**
     * 添加联想到列表
     * @param suggestions 联想列表
     * @param suggest 待添加的联想
     */
    private void addSuggestion(List<SearchItem> suggestions, SearchItem suggest) {
        // 联想项
        String object = suggest.url;
        // The first source wins: within one fetch, search history is added before remote
        // suggestions, bookmarks and then browsing history.
        if (seenSuggestions.contains(object)) {
            return ;
        }
        seenSuggestions.add(object);
        suggestions.add(suggest);
    }

    /**
     * Empty input, or unchanged text without forceSearch, only closes the panel. The action button
     * passes false, so on an unchanged address it acts as cancel; Enter passes true, so the same
     * address is loaded again.
     */
    private void submitInput(boolean forceSearch) {
        String text = urlInput.getText().toString();
        boolean empty = TextUtils.isEmpty(text);
        boolean matchedUrl = text.equals(currentUrl);
        if (empty || (matchedUrl && !forceSearch)) {
            hide();
            return ;
        }
        // Recorded before loading so it shows up in the history grid and in later suggestions.
        SearchHistory.getInstance().add(text);
        loadUrl(text);
    }

    private void loadUrl(String url) {
        // Hiding first also closes the keyboard before the listener starts loading.
        hide();
        String target = SearchEngine.getInstance().resolveInput(true, url);
        listener.onSearch(target);
    }

    /**
     * Runs on the worker thread started by requestSuggestions. With force true every source is
     * skipped and the list is emptied; the text watcher passes true only when the box still holds
     * the unchanged query of a search-result page.
     */
    private void fetchSuggestions(String text, boolean force) {
        List<SearchItem> suggestions = new ArrayList<SearchItem>();
        seenSuggestions.clear();
        // Seeding with the typed text drops any item whose URL is exactly the input.
        seenSuggestions.add(text);
        if (!force) {
            // 搜索历史
            List<SearchItem> list = SearchHistory.getInstance().search2(text);
            for (SearchItem searchItem : list) {
                addSuggestion(suggestions, searchItem);
            }

            // 搜索框 联想
            if (suggestionsEnabled && AppSettings.getInstance().isAssociateEnabled()) {
                // The remote lookup is made only for input of 1 to 9 characters.
                if (text.length() > 0 && text.length() < 10) {
                    String path = "http://suggestion.baidu.com/su?wd=" + UrlUtil.encodeUrl(text);
                    HttpURLConnection conn = null;
                    try {
                        URL url = new URL(path);
                        conn = (HttpURLConnection) url.openConnection();
                        // One-second connect and read timeouts bound how long ready stays false
                        // while this service is slow.
                        conn.setConnectTimeout(1000);
                        conn.setReadTimeout(1000);
                        // 读取联想数据
                        InputStreamReader streamReader = new InputStreamReader(conn.getInputStream(), "gbk");
                        BufferedReader reader = new BufferedReader(streamReader);
                        String line;
                        String total = "";
                        while ((line = reader.readLine()) != null) {
                            total += line;
                        }
                        reader.close();
                        // Stripping the callback wrapper leaves a JSON object whose "s" array
                        // holds the suggestion strings.
                        total = total.replace("window.baidu.sug(", "");
                        total = total.replace(");", "");
                        JSONObject object;
                        try {
                            object = new JSONObject(total);
                            JSONArray array = object.getJSONArray("s");
                            // At most five remote suggestions are used; each keeps the same text
                            // as title and URL.
                            int length = Math.min(5, array.length());
                            for (int i = 0; i < length; i++) {
                                line = array.getString(i);
                                SearchItem item = new SearchItem(line, line, ItemType.SUGGEST);
                                addSuggestion(suggestions, item);
                            }
                        } catch (JSONException e1) {
                            e1.printStackTrace();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        if (conn != null) {
                            conn.disconnect();
                        }
                    }
                }
            }

            // 搜索收藏夹
            List<SearchItem> bookmarks = BookmarkDb.getInstance().searchBookmarks(text);
            for (SearchItem searchItem : bookmarks) {
                addSuggestion(suggestions, searchItem);
            }

            // 搜索浏览记录
            List<SearchItem> history = HistoryManager.getInstance().search(text);
            for (SearchItem searchItem : history) {
                addSuggestion(suggestions, searchItem);
            }
        }
        final List<SearchItem> finalSuggestions = suggestions;
        Activity activity = (Activity)context;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The swap and the reset of ready run on the UI thread, so the adapter's list is
                // changed only there.
                InputView.this.suggestions = finalSuggestions;
                suggestionAdapter.setItems(InputView.this.suggestions);
                ready = true;
            }
        });
    }

    private String extractSearchTerm(String value) {
        String result = parseSearchQuery(value);
        this.isSearchUrl = !TextUtils.isEmpty(result);
        if (this.isSearchUrl) {
            value = result;
        }
        return value;
    }

    private String findSearchKey(String value) {
        if (TextUtils.isEmpty(value)) {
            return "";
        }
        int iwh = value.indexOf("?");
        value = value.substring(iwh + 1);
        if (value.length() == 0) {
            return "";
        }
        String[] pairs = value.split("&");
        for (String pair : pairs) {
            // Pairs without exactly one "=" are skipped; "a" and "a=b=c" split into 1 and 3 parts,
            // and "a=" into 1 because split drops trailing empty strings.
            String[] pairData = pair.split("=");
            if (pairData.length != 2) {
                continue ;
            }
            if ("%s".equals(pairData[1])) {
                return pairData[0];
            }
        }
        return "";
    }

    /**
     * Returns null when there is no "?", the query is empty, no pair is usable, the root domain is
     * unknown, the domain's key is empty, or that parameter is absent. A parameter that appears
     * twice keeps its last value.
     */
    private String parseSearchQuery(String url) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        // 获取顶级域名
        String domain = UrlUtil.getRootDomain(url);
        Map<String, String> map = new HashMap<String, String>();
        int iwh = url.indexOf("?");
        if (iwh == -1) {
            return null;
        }
        url = url.substring(iwh + 1);
        if (url.length() == 0) {
            return null;
        }
        String[] pairs = url.split("&");
        for (String pair : pairs) {
            String[] pairData = pair.split("=");
            if (pairData.length != 2) {
                continue ;
            }
            map.put(pairData[0], pairData[1]);
        }
        if (map.size() == 0) {
            return null;
        }
        String value;
        if (searchEngineMap == null) {
            // Built once and kept, so the custom search template is read only at that moment.
            searchEngineMap = getSeMap();
        }
        if (searchEngineMap.containsKey(domain)) {
            // 搜索引擎的参数表中
            value = searchEngineMap.get(domain);
            // A known domain whose template had no "%s" pair maps to an empty key and yields no
            // query.
            if (TextUtils.isEmpty(value)) {
                return null;
            }
            if (!map.containsKey(value)) {
                return null;
            }
            value = map.get(value);
            value = UrlUtil.decodeUrl(value);
            return value;
        }
        return null;
    }

    private void copyUrl() {
        // Copies the page's shown address, not the text in the box.
        String url = getUrl();
        if (TextUtils.isEmpty(url)) {
            return ;
        }
        IntentUtil.copyText(context, url);
    }

    /**
     * Each template adds root domain to placeholder parameter; templates sharing a root domain
     * keep the later one, so the custom template, added last, overrides a built-in entry with the
     * same root domain.
     */
    private Map<String, String> getSeMap() {
        Map<String, String> map = new HashMap<String, String>();
        List<String> list = new ArrayList<String>();
        list.add("https://m.baidu.com/s?word=%s");
        list.add("https://www.google.com/search?q=%s");
        list.add("https://cn.bing.com/search?q=%s");
        list.add("https://m.toutiao.com/search?keyword=%s");
        list.add("https://www.so.com/s?q=%s");
        list.add("https://www.sogou.com/web?query=%s");
        list.add("https://m.sm.cn/s?q=%s");
        list.add("meta:document/search?q=%s");
        String custom = BrowserSettings.getInstance().getCustomSearch();
        if (!TextUtils.isEmpty(custom)) {
            list.add(custom);
        }
        for (String url : list) {
            String domain = UrlUtil.getRootDomain(url);
            String key = findSearchKey(url);
            map.put(domain, key);
        }
        return map;
    }

    private String getUrl() {
        if (currentPage == null) {
            return "";
        }
        return currentPage.getShowUrl();
    }

    private void showShareDialog() {
        if (currentPage == null) {
            return ;
        }
        QrCodeDialog dialog = new QrCodeDialog(context);
        // The dialog gets the page's shown address and title.
        dialog.showQrCode(getUrl(), currentPage.getTitle());
        dialog.show();
    }

    // 两列网格，按行数累加高度
    public static void setGridViewHeight(GridView listView) {
        if (listView == null) {
            return;
        }
        ListAdapter adapter = listView.getAdapter();
        if (adapter == null) {
            return;
        }
        int count = adapter.getCount();
        int totalHeight = 0;
        for (int i = 0, len = (count + 1) / 2; i < len; i++) {
            View listItem = adapter.getView(i, null, listView);
            listItem.measure(0, 0);
            totalHeight += listItem.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.height = totalHeight;
        listView.setLayoutParams(params);
    }

    // 动态重新设置ListView高度
    public static void setListViewHeight(ListView listView) {
        if (listView == null) {
            return;
        }
        ListAdapter adapter = listView.getAdapter();
        if (adapter == null) {
            return;
        }
        int totalHeight = 0;
        for (int i = 0, len = adapter.getCount(); i < len; i++) {
            View listItem = adapter.getView(i, null, listView);
            listItem.measure(0, 0);
            totalHeight += listItem.getMeasuredHeight();
        }

        ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.height = totalHeight;
        listView.setLayoutParams(params);
    }

    private void setSearch(int engine) {
        engineIcon.setImageResource(engine);
        BrowserSettings.getInstance().setSearchEngine(engine);
    }

    public void initViews() {
        // Inflates into this layout; the panel stays invisible until showForPage.
        LayoutInflater.from(context).inflate(R.layout.root_input_panel, this, true);
        setVisibility(View.INVISIBLE);

        LinearLayout topLayout = (LinearLayout) findViewById(R.id.topLayout);
        contentLayout = (LinearLayout) findViewById(R.id.contentLayout);

        dismissOverlay = (View) findViewById(R.id.overlay);
        // mutate keeps the half alpha (127 of 255) from changing other views sharing the same
        // background drawable.
        dismissOverlay.getBackground().mutate().setAlpha(127);
        suggestionList = (ListView) findViewById(R.id.suggestionList);
        // Later fetches hand new lists through setItems.
        suggestionAdapter = new SuggestAdapter(context, suggestions);
        suggestionAdapter.setListener(new SuggestAdapter.QueryListener() {
            @Override
            public void onQuery(String query) {
                // Fills the box instead of loading, so the text watcher runs again and fetches
                // suggestions for the new text.
                setInputText(query);
            }
        });
        suggestionList.setAdapter(suggestionAdapter);

        actionPanel = (LinearLayout) findViewById(R.id.action_panel);
        expandButton = (TextView) findViewById(R.id.zoomInButton);
        copyButton = (TextView) findViewById(R.id.copyButton);
        shareButton = (TextView) findViewById(R.id.shareButton);
        engineIcon = (MetaImageView) findViewById(R.id.searchEngine);
        urlInput = (AutoCompleteTextView) findViewById(R.id.urlInput);
        clearButton = (ImageView) findViewById(R.id.clearButton);
        actionButton = (ImageView) findViewById(R.id.actionButton);
        scrollView = (ScrollView) findViewById(R.id.scrollView);
        clipboardLayout = (LinearLayout) findViewById(R.id.clipboard_layout);
        clipboardLabel = (TextView) findViewById(R.id.clipboardLabel);
        clipboardButton = (ImageView) findViewById(R.id.clipboardButton);
        clipboardLabel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Loads the clip at once, without adding it to search history as submitInput does.
                loadUrl(clipboardText);
            }
        });
        clipboardButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Puts the clipboard text in the box; the text watcher then shows suggestions.
                setInputText(clipboardText);
            }
        });
        hotWordsContainer = (LinearLayout) findViewById(R.id.hotLayout);
        hotWordsTitle = (TextView) findViewById(R.id.hotTitle);
        ImageView hotIcon = (ImageView) findViewById(R.id.hotIcon);
        hotWordsGrid = (GridView) findViewById(R.id.hotGrid);
        hotWordsTitle.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                loadUrl("http://hotwords.example/m/hot");
            }
        });
        hotWords = new ArrayList<HotItem>();
        hotWordsAdapter = new HotItemAdapter(context, hotWords);
        hotWordsAdapter.setListener(new HotItemAdapter.ItemClickListener() {
            @Override
            public void onItemClick(String item) {
                setInputText(item);
            }
        });
        hotWordsGrid.setAdapter(hotWordsAdapter);
        hotWordsGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                HotItem item = hotWords.get(position);
                String url;
                // When shortTitle is set the item's URL is loaded; otherwise the title text is
                // loaded as input and resolved through SearchEngine.
                if (item.shortTitle) {
                    url = item.url;
                } else {
                    url = item.title;
                }
                if (TextUtils.isEmpty(url)) {
                    return ;
                }
                loadUrl(url);
            }
        });

        this.historyContainer = (LinearLayout) findViewById(R.id.history_layout);
        this.historyTitle = (TextView) findViewById(R.id.historyTitle);
        ImageView historyIcon = (ImageView) findViewById(R.id.historyIcon);
        this.historyGrid = (GridView) findViewById(R.id.historyGrid);
        historyTitle.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                loadUrl("meta:search");
            }
        });
        // refreshPanels replaces this list and hands the new one to the adapter, so the click at
        // position reads the list the adapter shows.
        this.historyItems = new ArrayList<cn.zalnevik.search.SearchItem>();
        this.historyAdapter = new SearchHistoryAdapter(context, historyItems);
        this.historyAdapter.setListener(new SearchHistoryAdapter.ItemClickListener() {
            @Override
            public void onItemClick(String item) {
                setInputText(item);
            }
        });
        historyGrid.setAdapter(historyAdapter);
        historyGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String url = historyItems.get(position).text;
                if (TextUtils.isEmpty(url)) {
                    return ;
                }
                // A clicked history entry is recorded again before loading.
                SearchHistory.getInstance().add(url);
                loadUrl(url);
            }
        });

        this.browseContainer = (LinearLayout) findViewById(R.id.browse_history);
        this.browseTitle = (TextView) findViewById(R.id.browseTitle);
        ImageView browseIcon = (ImageView) findViewById(R.id.browseIcon);
        this.browseList = (ListView) findViewById(R.id.browseList);
        browseTitle.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                loadUrl("meta:history");
            }
        });
        // refreshPanels refills this same list object in place, which the adapter keeps.
        this.browseItems = new ArrayList<BrowseHistoryItem>();
        this.browseAdapter = new HistoryAdapter(context, browseItems);
        browseAdapter.setUrlClickListener(new HistoryAdapter.OnUrlClickListener() {
            @Override
            public void onUrlClick(String url) {
                setInputText(url);
            }
        });
        browseList.setAdapter(browseAdapter);
        browseList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String url = browseItems.get(position).url;
                if (TextUtils.isEmpty(url)) {
                    return ;
                }
                loadUrl(url);
            }
        });
    }

    // 绑定界面
    public void attachContext(Context context) {
        this.context = context;
        // Order matters: initViews creates the child views that bindListeners and refreshPanels
        // use.
        initViews();
        bindListeners();
        onFocusGained();
    }

    public void showForPage(BrowserWebView page) {
        int engine = BrowserSettings.getInstance().getSearchEngine();
        engineIcon.setImageResource(engine);
        actionButton.setImageResource(R.drawable.k_cancel);
        refreshing = false;
        currentPage = page;
        String url = getUrl();
        // The home page shows an empty box; other pages show their address, or the query when the
        // address is a search-result page.
        isHomePage = "meta:home".equals(url);
        if (isHomePage) {
            currentUrl = "";
        } else {
            currentUrl = extractSearchTerm(url);
        }
        boolean change = !urlInput.getText().toString().equals(currentUrl);
        boolean emptyUrl = TextUtils.isEmpty(currentUrl);
        // When the box already holds the empty text it is about to get, the idle panels are
        // refreshed here.
        if (refreshWhenEmpty && emptyUrl && !change) {
            refreshPanels();
        }
        // Undoes the multi-line mode the expand button may have set.
        urlInput.setSingleLine(true);
        urlInput.setText(currentUrl);
        // Selecting everything lets the first keystroke replace the whole address.
        urlInput.selectAll();
        this.listener.onShow(isHomePage);
        urlInput.setFocusable(true);
        urlInput.requestFocus();
        setVisibility(VISIBLE);
        startAnimation(Animations.pushInAnimation);

        // 设置adjustment
        Activity activity = (Activity)context;
        // Pan mode while the panel is open; hide restores resize mode 200 ms after closing.
        activity.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        // 显示输入法
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // The keyboard is requested 200 ms later, after the view is visible and has focus.
                InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.showSoftInput(urlInput, 0);
                }
            }
        }, 200);
    }

    public void setInputText(String text) {
        urlInput.setText(text);
        // Puts the cursor at the end; setText also runs the text watcher. A null text would throw
        // on length().
        urlInput.setSelection(text.length());
    }

    // 请求联想
    public void requestSuggestions(final String text, final boolean force) {
        // Calls made during a running fetch are dropped, not queued, so text typed meanwhile gets
        // suggestions only on the next change.
        if (!ready) {
            return ;
        }
        ready = false;
        // Each request gets its own thread because fetchSuggestions does network I/O.
        Thread mThread = new Thread(new Runnable() {
            @Override
            public void run() {
                fetchSuggestions(text, force);
            }
        });
        mThread.start();
    }

    public void hide() {
        setVisibility(GONE);
        startAnimation(Animations.pushOutAnimation);
        // The listener is told in every case, including the empty or unchanged input handled by
        // submitInput.
        listener.onHide(isHomePage);

        Activity activity = (Activity)context;
        // peekDecorView returns null when the window has no decor view yet; then there is no token
        // and the keyboard is left alone.
        View view = activity.getWindow().peekDecorView();
        if (view != null) {
            // 获取输入框管理器
            InputMethodManager im = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (im != null) {
                // 隐藏输入键盘
                im.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // 设置adjustment
                ((Activity)context).getWindow().setSoftInputMode(
                        WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            }
        }, 200);
    }

    public boolean isShowing() {
        return getVisibility() == VISIBLE;
    }

    public void onFocusGained() {
        // Called at construction, so the idle panels are filled before the first showing.
        if (refreshWhenEmpty) {
            refreshPanels();
        }
    }

    // 绑定事件
    public void bindListeners() {
        expandButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Expand lets a long address wrap and hides the action panel that offered it.
                urlInput.setSingleLine(false);
                actionPanel.setVisibility(GONE);
            }
        });
        copyButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                copyUrl();
            }
        });
        shareButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                showShareDialog();
            }
        });
        dismissOverlay.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                hide();
            }
        });
        clearButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clearing the box runs the text watcher, which shows and refreshes the idle
                // panels.
                urlInput.setText("");
                actionPanel.setVisibility(GONE);
            }
        });
        engineIcon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                showEnginePicker(view);
            }
        });
        actionButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                submitInput(false);
            }
        });
        urlInput.setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                // Enter is consumed on both down and up, but only the down event submits, so one
                // press searches once and forces a search even on unchanged text.
                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                        submitInput(true);
                    }
                    return true;
                }
                return false;
            }
        });
        urlInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String url = s.toString();
                boolean empty = TextUtils.isEmpty(url);
                clearButton.setVisibility(empty ? GONE : VISIBLE);
                boolean match = url.equals(currentUrl);
                // The cancel icon shows when there is nothing new to submit, matching what
                // submitInput(false) does in that case.
                final int icon = empty || match ? R.drawable.k_cancel : R.drawable.k_search;
                actionButton.setImageResource(icon);

                // The idle panels are visible only while the box is empty.
                scrollView.setVisibility(empty ? VISIBLE : GONE);

                // Example: the box still holds a page address, so empty is false, match is true
                // and isSearchUrl is false; the action panel shows and the list hides. Typing one
                // character makes match false, so the panel hides, the list shows and suggestions
                // are requested with force false.
                boolean show = !empty && match && !isSearchUrl;
                actionPanel.setVisibility(show ? VISIBLE : GONE);
                show = empty || show;
                suggestionList.setVisibility(show ? GONE : VISIBLE);
                if (empty) {
                    refreshPanels();
                } else if (!show) {
                    requestSuggestions(url, match);
                }
            }
        });
        suggestionList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position indexes the same list the adapter was given by the last fetch.
                String url = suggestions.get(position).url;
                if (TextUtils.isEmpty(url)) {
                    return ;
                }
                SearchHistory.getInstance().add(url);
                loadUrl(url);
            }
        });
    }

    //刷新面板
    public void refreshPanels() {
        // Skips when a refresh already ran since the last showForPage.
        if (refreshing) {
            return ;
        }
        refreshing = true;
        // Every refresh starts the idle panels at the top.
        scrollView.scrollTo(0, 0);

        // 获取可见热词
        if (suggestionsEnabled && AppSettings.getInstance().isHotEnabled()) {
            // When hot words are disabled the previous list is kept; it is empty at construction,
            // so that container then stays hidden.
            hotWords = HotRepository.getInstance().pickItems();
        }
        // 获取最近历史
        historyItems = SearchHistory.getInstance().getRecent();
        // 获取最近浏览，最多 10 条，与搜索历史相同
        List<BrowseHistoryItem> browsed = HistoryManager.getInstance().loadAll();
        // subList is a view of the loaded list, the first ten entries in the order loadAll returns
        // them; it is copied into browseItems on the UI thread.
        final List<BrowseHistoryItem> recentBrowsed = browsed.subList(0, Math.min(10, browsed.size()));

        Activity activity = (Activity)context;
        // runOnUiThread runs the block at once when already on the UI thread and posts it
        // otherwise.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ClipboardManager clipboardManager = (ClipboardManager)
                        context.getSystemService(Context.CLIPBOARD_SERVICE);
                String clipText;
                boolean hasClipboard = false;
                if (clipboardManager != null && clipboardManager.hasPrimaryClip()) {
                    ClipData clipData = clipboardManager.getPrimaryClip();
                    // A clip is offered only if its first item has non-empty text shorter than
                    // 1024 characters that differs from the last one offered. Example: copy some
                    // text and open the panel, and the strip shows it; open again without copying,
                    // the text is equal, and the strip hides.
                    if (clipData != null
                            && clipData.getItemAt(0) != null
                            && clipData.getItemAt(0).getText() != null
                            && !TextUtils.isEmpty((clipText = clipData.getItemAt(0).getText().toString()))
                            && !clipboardText.equals(clipText) && clipText.length() < 1024) {
                        clipboardText = clipText;
                        hasClipboard = true;
                        clipboardLabel.setText(clipText);
                    }
                }
                clipboardLayout.setVisibility(hasClipboard ? VISIBLE : GONE);
                // Refilled in place because the adapter holds this list object, unlike the history
                // and hot lists, which are replaced and passed on through setItems.
                browseItems.clear();
                browseItems.addAll(recentBrowsed);
                browseAdapter.notifyDataSetChanged();
                browseContainer.setVisibility(browseItems.size() == 0 ? GONE : VISIBLE);
                hotWordsContainer.setVisibility(hotWords.size() == 0 ? GONE : VISIBLE);
                historyContainer.setVisibility(historyItems.size() == 0 ? GONE : VISIBLE);

                historyAdapter.setItems(historyItems);
                hotWordsAdapter.setItems(hotWords);
                // Heights are recomputed only after the adapters hold the new data, since they
                // measure the adapters' views.
                InputView.setGridViewHeight(hotWordsGrid);
                InputView.setGridViewHeight(historyGrid);
                InputView.setListViewHeight(browseList);
            }
        });
    }

    public void setContentBackground(int background) {
        contentLayout.setBackgroundColor(background);
    }

    public void setLight(boolean light) {
        // Returns early when the theme is unchanged; lightTheme starts false, so a first call with
        // false changes nothing.
        if (lightTheme == light) {
            return ;
        }
        this.lightTheme = light;
        int textColor = ResourceUtil.getColorByTheme(light);

        actionButton.setColorFilter(textColor);
        clearButton.setColorFilter(textColor);
        urlInput.setTextColor(textColor);
        // The light flag is passed to setNightMode as it is.
        suggestionAdapter.setNightMode(light);
    }

    public void setListener(SearchListener listener) {
        this.listener = listener;
    }

    /**
     * onSearch gets the target already resolved by SearchEngine; onShow and onHide report whether
     * the shown page is the home page.
     */
    public interface SearchListener {
        public void onSearch(String url);
        public void onShow(boolean homePage);
        public void onHide(boolean homePage);
    }
}
