/*
 * Find-in-page bar laid out at the top of a CoordinatorLayout and hidden until show is called.
 * show binds it to one page at a time: it detaches the previous page's find listener and
 * highlights, installs a listener that writes "current/total" into the count view, and reruns the
 * search with the kept text. Edits rerun the search through find, the keyboard action and the
 * arrow buttons call findNext, and hide unbinds the page and clears the count. onOpened and
 * onClosed fire only when the visibility really changes.
 */
package cn.zalnevik.browser.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import cn.zalnevik.browser.pro.R;
import cn.zalnevik.util.ResourceUtil;
import cn.zalnevik.util.ScreenUtil;
import cn.zalnevik.web.BrowserWebView;

/**
 * Find-in-page bar shown over the top of the page. Typing searches the page (findAllAsync), the
 * arrows step through the matches (findNext) and closing clears the highlights (clearMatches).
 */
@SuppressLint("ViewConstructor")
public class FindBar extends LinearLayout {

    public interface FindListener {
        void onClosed();

        void onOpened();
    }

    /**
     * Must not be null: show and hide call it directly.
     */
    private final FindListener listener;
    /**
     * The page being searched; null while the bar is hidden, and then find and findNext do
     * nothing.
     */
    private BrowserWebView webView;

    private final EditText input;
    private final TextView countView;
    private final ImageView previousButton;
    private final ImageView nextButton;
    private final ImageView closeButton;

    public FindBar(Context context, FindListener listener) {
        super(context);
        this.listener = listener;
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        int padding = ScreenUtil.dpToPixelSize(8);
        setPadding(padding, 0, padding, 0);
        // The bar positions itself, so it expects a CoordinatorLayout parent; it is a 48dp strip
        // pinned to the top.
        CoordinatorLayout.LayoutParams params = new CoordinatorLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ScreenUtil.dpToPixelSize(48));
        params.gravity = Gravity.TOP;
        setLayoutParams(params);
        // A clickable bar consumes touches on its background, so they do not reach the page
        // underneath.
        setClickable(true);
        // Starts hidden; isShowing reads this visibility.
        setVisibility(GONE);

        input = new EditText(context);
        input.setSingleLine(true);
        input.setHint(R.string.search_content);
        input.setBackgroundColor(Color.TRANSPARENT);
        input.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        // Zero width with weight 1 lets the input take whatever the count and the three buttons
        // leave.
        addView(input, new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        countView = new TextView(context);
        countView.setPadding(padding, 0, padding, 0);
        addView(countView, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        int size = ScreenUtil.dpToPixelSize(40);
        // createButton adds each button as it is made, so this order sets left to right: previous,
        // next, close.
        previousButton = createButton(R.drawable.k_back, size);
        nextButton = createButton(R.drawable.k_forward, size);
        closeButton = createButton(R.drawable.k_close, size);

        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every edit reruns the whole search; erasing the text clears the highlights.
                find();
            }
        });
        input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Any editor action, not only search, steps to the next match; returning true
                // consumes the action.
                findNext(true);
                return true;
            }
        });
        previousButton.setOnClickListener(v -> findNext(false));
        nextButton.setOnClickListener(v -> findNext(true));
        closeButton.setOnClickListener(v -> hide());
        // Sets the default colours; callers call setLight again when the theme changes.
        setLight(false);
    }

    private ImageView createButton(int resId, int size) {
        ImageView button = new ImageView(getContext());
        button.setImageResource(resId);
        button.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        int padding = ScreenUtil.dpToPixelSize(8);
        button.setPadding(padding, padding, padding, padding);
        addView(button, new LayoutParams(size, size));
        return button;
    }

    /**
     * Text and icons take the theme colour from ResourceUtil, while the hint stays gray in both
     * themes.
     */
    public void setLight(boolean light) {
        int color = ResourceUtil.getColorByTheme(light);
        input.setTextColor(color);
        input.setHintTextColor(Color.GRAY);
        countView.setTextColor(color);
        previousButton.setColorFilter(color);
        nextButton.setColorFilter(color);
        closeButton.setColorFilter(color);
    }

    /**
     * Opens the bar for the given page. The text of the last search is kept and searched again.
     */
    public void show(BrowserWebView webView, boolean showKeyboard) {
        // When moving to another page, its highlights are cleared and its listener removed, so its
        // late results no longer write into the count.
        if (this.webView != null && this.webView != webView) {
            this.webView.clearMatches();
            this.webView.setFindListener(null);
        }
        this.webView = webView;
        webView.setFindListener(new WebView.FindListener() {
            @Override
            public void onFindResultReceived(int activeMatchOrdinal, int numberOfMatches, boolean isDoneCounting) {
                // activeMatchOrdinal counts from zero, so the third of five matches shows "3/5";
                // no match shows "0/0".
                countView.setText(numberOfMatches == 0 ? "0/0" : (activeMatchOrdinal + 1) + "/" + numberOfMatches);
            }
        });
        // Read before the bar is made visible, so showing it again for another page does not
        // report onOpened twice.
        boolean wasShowing = isShowing();
        setVisibility(VISIBLE);
        // Searches the new page for the text kept from the last search.
        find();
        input.requestFocus();
        // Without showKeyboard the input still gets focus, but the keyboard stays down.
        if (showKeyboard) {
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(input, 0);
        }
        if (!wasShowing) {
            listener.onOpened();
        }
    }

    public void hide() {
        // Hiding a hidden bar does nothing and reports no onClosed.
        if (!isShowing()) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // The keyboard is closed through the input's window token before focus is cleared.
        imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
        input.clearFocus();
        if (webView != null) {
            webView.clearMatches();
            webView.setFindListener(null);
            webView = null;
        }
        countView.setText("");
        setVisibility(GONE);
        listener.onClosed();
    }

    public boolean isShowing() {
        return getVisibility() == VISIBLE;
    }

    private void find() {
        if (webView == null) {
            return;
        }
        String text = input.getText().toString();
        // Empty text skips findAllAsync and empties the count, as the listener would not report
        // anything for it.
        if (text.isEmpty()) {
            webView.clearMatches();
            countView.setText("");
        } else {
            webView.findAllAsync(text);
        }
    }

    private void findNext(boolean forward) {
        // Stepping with an empty query would move through stale matches, so it is ignored.
        if (webView == null || input.getText().length() == 0) {
            return;
        }
        webView.findNext(forward);
    }
}
