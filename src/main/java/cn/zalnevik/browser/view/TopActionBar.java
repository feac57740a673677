/*
 * Shows up to three text labels across the top of a tab. Their text and click actions are read
 * from the bound tab's session under TOP_ACTION_* keys. bind must be called before any click or
 * hide, because those read the tab field. Each label hides itself when its text is empty, and the
 * bar hides when all three are empty. Tapping a label, or hiding the bar, passes the string stored
 * under the matching callback key to the tab's evaluate, when one is set.
 */
package cn.zalnevik.browser.view;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import cn.zalnevik.R;
import cn.zalnevik.model.settings.ThemeSettings;
import cn.zalnevik.util.ResourceUtil;
import cn.zalnevik.web.BrowserWebView;
import cn.zalnevik.web.session.ReadOnlySession;

/**
 * 上部动作条，支持左中右3个区域文字展示。
 */
public class TopActionBar extends LinearLayout {

    private Context context;
    private boolean light;
    private TextView leftText, middleText, rightText;
    private BrowserWebView tab;

    public TopActionBar(Context context) {
        super(context);
        this.light = false;
        this.context = context;
        initViews();
        bindListeners();
        applyLight();
    }

    /**
     * Returns null when the key is absent. tab must already be set by bind.
     */
    private String getCallback(String key) {
        return tab.getSession().getString(key, null);
    }

    public void initViews() {
        LayoutInflater.from(context).inflate(R.layout.top_action_bar, this, true);
        CoordinatorLayout.LayoutParams params = new CoordinatorLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.TOP;
        setLayoutParams(params);
        leftText = findViewById(R.id.leftText);
        middleText = findViewById(R.id.middleText);
        rightText = findViewById(R.id.rightText);
    }

    /**
     * Reads all three texts and applies them. The bar is GONE when every one of them is null or
     * empty.
     */
    public void bind(BrowserWebView view) {
        tab = view;
        ReadOnlySession session = tab.getSession();
        String left = session.getString("TOP_ACTION_LEFT_TEXT", null);
        String middle = session.getString("TOP_ACTION_MIDDLE_TEXT", null);
        String right = session.getString("TOP_ACTION_RIGHT_TEXT", null);
        setText("TOP_ACTION_LEFT_TEXT", left);
        setText("TOP_ACTION_MIDDLE_TEXT", middle);
        setText("TOP_ACTION_RIGHT_TEXT", right);
        boolean bothEmpty = TextUtils.isEmpty(left) && TextUtils.isEmpty(right) && TextUtils.isEmpty(middle);
        setVisibility(bothEmpty ? GONE : VISIBLE);
    }

    /**
     * Unknown keys are ignored. An empty value hides the label but keeps its previous text until a
     * non-empty value arrives.
     */
    public void setText(String key, String value) {
        TextView textView = null;
        switch (key) {
            case "TOP_ACTION_LEFT_TEXT": {
                textView = leftText;
                break;
            }
            case "TOP_ACTION_MIDDLE_TEXT": {
                textView = middleText;
                break;
            }
            case "TOP_ACTION_RIGHT_TEXT": {
                textView = rightText;
                break;
            }
        }
        if (textView != null) {
            boolean isEmpty = TextUtils.isEmpty(value);
            textView.setVisibility(isEmpty ? GONE : VISIBLE);
            if (!isEmpty) {
                textView.setText(value);
            }
        }
    }

    public void hide() {
        // The hide callback runs before the bar is hidden.
        String hideCallback = getCallback("TOP_ACTION_HIDE_CALLBACK");
        if (hideCallback != null) {
            tab.evaluate(hideCallback);
        }
        setVisibility(GONE);
    }

    public boolean isShowing() {
        return getVisibility() == VISIBLE;
    }

    /**
     * 根据当前主题刷新风格
     */
    public void applyLight() {
        setLight(ThemeSettings.isNightMode());
    }

    /**
     * Callbacks are looked up at click time, so session values changed after bind take effect
     * without rebinding.
     */
    public void bindListeners() {
        leftText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String callback = getCallback("TOP_ACTION_LEFT_CALLBACK");
                if (callback != null) {
                    tab.evaluate(callback);
                }
            }
        });
        middleText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String callback = getCallback("TOP_ACTION_MIDDLE_CALLBACK");
                if (callback != null) {
                    tab.evaluate(callback);
                }
            }
        });
        rightText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String callback = getCallback("TOP_ACTION_RIGHT_CALLBACK");
                if (callback != null) {
                    tab.evaluate(callback);
                }
            }
        });
    }

    public void setLight(boolean light) {
        // Only recolours on a change. light starts false, so if night mode is off at construction
        // the layout's own text colours stay.
        if (this.light == light) {
            return;
        }
        this.light = light;
        int color = ResourceUtil.getColorByTheme(light);
        leftText.setTextColor(color);
        middleText.setTextColor(color);
        rightText.setTextColor(color);
    }
}
