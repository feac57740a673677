/*
 * Toolbar that switches between a title mode and a search mode, tracked by the searching flag.
 * showSearch swaps the title for an input field, puts the chosen search engine's icon on the left
 * and opens the keyboard; hideSearch undoes that and closes the keyboard. In search mode the left
 * icon opens an engine picker, the action icon or Enter submits the query, and the clear icon
 * empties the input; in title mode they open the host menu, a popup menu and the search. Text
 * changes, overlay show and hide, and final URLs go to the TopViewListener, which must be set
 * before any input.
 */
package cn.zalnevik.reader.view.lite;

import android.app.Activity;
import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.zalnevik.browser.pro.R;
import cn.zalnevik.search.SearchHistory;
import cn.zalnevik.reader.activity.AddTxtActivity;
import cn.zalnevik.sync.DeviceInfo;
import cn.zalnevik.sync.ReaderLauncher;
import cn.zalnevik.sync.SearchEngine;
import cn.zalnevik.settings.SearchSettings;
import cn.zalnevik.util.IntentUtil;
import cn.zalnevik.util.ResourceUtil;
import cn.zalnevik.view.OptionPopup;
import cn.zalnevik.view.dialog.ConfirmDialog;

public class TopView extends LinearLayout {


    private Context context;

    private TopViewListener listener;

    private ImageView menuIcon;
    private ImageView actionIcon;
    private ImageView clearIcon;
    private AutoCompleteTextView searchInput;
    private TextView titleView;

    /**
     * True between showSearch and hideSearch; both return early when it already has the wanted
     * value.
     */
    private boolean searching = false;

    public TopView(Context context) {
        super(context);
        init();
    }

    public TopView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TopView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init(){
        this.context = getContext();
        initViews();
        bindListeners();
    }

    public void initViews(){
        inflate(context, R.layout.view_top, this);

        menuIcon = findViewById(R.id.top_left);
        actionIcon = findViewById(R.id.top_menu);
        clearIcon = findViewById(R.id.top_clear);
        titleView = findViewById(R.id.top_title);

        searchInput = findViewById(R.id.search_input);
        // The watcher runs on every change, including the setText("") in showSearch, and calls the
        // listener each time.
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                boolean empty = TextUtils.isEmpty(s.toString());
                // An empty input shows cancel on the action icon and a non-empty one shows search;
                // both still go through onActionClick.
                actionIcon.setImageResource(empty ? R.drawable.k_cancel : R.drawable.k_search);
                // The clear icon hides only when the input is empty and visible; in title mode the
                // input is gone, so it stays visible.
                clearIcon.setVisibility(empty && searchInput.getVisibility() == VISIBLE ?
                        View.INVISIBLE : VISIBLE);
                listener.onSearchTextChanged(s.toString());
            }
        });
    }

    /**
     * 隐藏搜索框
     */
    public void hideSearch(){
        if (!searching) return;
        searching = false;
        // The typed text is kept; the next showSearch clears it.
        searchInput.setVisibility(GONE);
        titleView.setVisibility(VISIBLE);
        clearIcon.setVisibility(VISIBLE);
        menuIcon.setImageResource(R.drawable.k_menu);
        // Restores the title-mode icons: more on the action icon, search on the clear icon, and
        // the night-aware tint on the menu icon.
        updateIcons();

        // The decor view may not exist yet; with no view or no input manager the keyboard is left
        // alone.
        View view = ((Activity) context).getWindow().peekDecorView();
        if (null != view) {
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }
    }

    public void updateIcons(){
        menuIcon.setColorFilter(ResourceUtil.getNightAwareColor());
        actionIcon.setImageResource(R.drawable.k_more);
        clearIcon.setImageResource(R.drawable.k_search);
    }

    public void applyTheme(){
        int textColor = ResourceUtil.getNightAwareColor();
        searchInput.setTextColor(textColor);
        titleView.setTextColor(textColor);
        actionIcon.setColorFilter(textColor);
        clearIcon.setColorFilter(textColor);
        // In search mode the menu icon shows the engine's own colors, so it gets no tint;
        // showSearch already cleared its filter.
        if (searching) {
            //左边保持为图标的颜色
        } else {
            menuIcon.setColorFilter(textColor);
        }
    }

    public void bindListeners(){

        titleView.setText(DeviceInfo.getInstance().getAppLabel());

        menuIcon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The same icon opens the engine picker while searching and the host menu
                // otherwise.
                if (searching) {
                    showSearchEngineMenu(v);
                } else {
                    listener.onMenuClick();
                }
            }
        });


        actionIcon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onActionClick(v);
            }
        });

        titleView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onSearchClick();
            }
        });

        searchInput.setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Enter is consumed on both key down and key up, but only key up runs the action,
                // so one press submits once.
                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        onActionClick(v);
                    }
                    return true;
                }
                return false;
            }
        });

        clearIcon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onClearClick();
            }
        });
    }

    public void showSearch(){
        if (searching) return;
        searching = true;
        titleView.setVisibility(GONE);
        // The clear icon becomes a close icon, hidden until the watcher sees typed text.
        clearIcon.setImageResource(R.drawable.k_close);
        clearIcon.setVisibility(View.INVISIBLE);
        // The stored engine setting is a drawable id, shown directly as the icon.
        menuIcon.setImageResource(SearchSettings.getInstance().getSearchEngine());
        menuIcon.clearColorFilter();
        actionIcon.setImageResource(R.drawable.k_cancel);
        searchInput.setVisibility(VISIBLE);
        // Clearing fires the watcher, so the listener gets an empty query here and again just
        // below.
        searchInput.setText("");
        // Focus and showSoftInput together bring up the keyboard on the field.
        searchInput.setFocusable(true);
        searchInput.requestFocus();
        InputMethodManager imm = (InputMethodManager) context
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(searchInput, 0);
        }

        listener.onSearchTextChanged("");
        listener.onShowOverlay();
    }

    private void onActionClick(View v){
        if (searching){
            String query = searchInput.getText().toString();
            // onHideOverlay is always called, even for an empty query. Only a non-empty query is
            // added to history and submitted.
            listener.onHideOverlay();
            if (TextUtils.isEmpty(query)) return;
            SearchHistory.getInstance().add(query);
            // The resolved address, not the raw text, goes to onOpenUrl.
            String url = SearchEngine.getInstance().resolveInput(false, query);
            listener.onOpenUrl(url);
        } else {
            // Outside search mode the action icon opens the popup menu.
            showMenu(v);
        }
    }

    /**
     * 菜单
     * @param v 菜单按钮
     */
    private void showMenu(View v){
        // The colors are paired by index with the menu entries.
        final int[] colors = ResourceUtil.getResourceIdArray(R.array.top_right_menu_colors);
        OptionPopup popup = new OptionPopup(context);
        popup.setColors(colors);
        popup.setItemsFromThemeResource(R.array.top_right_menu_centent);
        popup.useThemeColor(false);
        popup.setOnItemSelectListener(new OptionPopup.OnItemSelectListener() {
            @Override
            public void onItemSelected(int index) {
                switch (index){
                    // Entry 0 asks for a catalog URL to download; entry 1 opens AddTxtActivity.
                    case 0:
                        showConfirmDialog();
                        break;
                    case 1:
                        IntentUtil.openActivity(context, AddTxtActivity.class);
                        break;
                }
            }
        });
        popup.showAsDropDown(v);
    }

    /**
     * 输入下载目录
     */
    private void showConfirmDialog(){
        final ConfirmDialog dialog = new ConfirmDialog(context);
        dialog.setTitle(R.string.menu_download);
        dialog.setHint(R.string.input_catalog_url);
        dialog.setButtonListener(new ConfirmDialog.ButtonListener() {
            @Override
            public void onPositive() {
                // The entered text is passed as is, with the other arguments null.
                String url = dialog.getInputText();
                ReaderLauncher.getInstance().openCatalog(context, url, null,
                        null, null, null);
            }
            @Override
            public void onNegative() {}
            @Override
            public void onNeutral() {}
        });
        dialog.show();
    }

    /**
     * 搜索引擎菜单
     * @param v 菜单按钮
     */
    private void showSearchEngineMenu(View v){
        // The ids in this array serve both as popup colors and, for the chosen index, as the
        // engine icon; e.g. picking index 2 stores colors[2].
        final int[] colors = ResourceUtil.getResourceIdArray(R.array.search_engine_colors);
        OptionPopup popup = new OptionPopup(context);
        popup.setColors(colors);
        popup.setItemsFromThemeResource(R.array.search_engine_text);
        popup.setCheckable(false);
        popup.setOnItemSelectListener(new OptionPopup.OnItemSelectListener() {
            @Override
            public void onItemSelected(int index) {
                setSearch(colors[index]);
            }
        });
        popup.showAsDropDown(v);
    }

    private void onClearClick(){
        // While searching, the clear icon empties the field; otherwise it acts like a title tap
        // and asks the host to start a search.
        if (searching){ //清空输入
            searchInput.setText("");
        } else {
            listener.onSearchClick();
        }
    }

    /**
     * 更换搜索引擎
     * @param id 图片
     */
    private void setSearch(int id){
        // Shows the new icon at once and saves it, so the next showSearch uses it.
        menuIcon.setImageResource(id);
        SearchSettings.getInstance().setSearchEngine(id);
    }

    public void setListener(TopViewListener listener) {
        this.listener = listener;
    }

    public interface TopViewListener{
        void onSearchTextChanged(String query);

        void onShowOverlay();

        void onHideOverlay();

        void onOpenUrl(String url);

        void onSearchClick();

        void onMenuClick();
    }
}
