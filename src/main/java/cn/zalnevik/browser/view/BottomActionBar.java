/*
 * Shows up to three text buttons along the bottom of a coordinator layout; their labels and click
 * scripts come from the bound web view's session. The constructor inflates the layout, wires the
 * click listeners and applies the theme. bindTab must then run before any click or hideBar call,
 * because those read the session through the stored tab. Each button hides itself when its label
 * is empty, and the whole bar hides when all three labels are empty. Clicks and hiding pass a
 * callback string stored in the session to the tab's evaluate.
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

import cn.zalnevik.browser.R;
import cn.zalnevik.model.settings.ThemeSettings;
import cn.zalnevik.util.ResourceUtil;
import cn.zalnevik.web.BrowserWebView;
import cn.zalnevik.web.session.ReadOnlySession;

/**
 * 底部动作栏
 */
public class BottomActionBar extends LinearLayout {

    /**
     * Label views found in initViews; bindListeners and setLight dereference them, so initViews
     * must run first, as the constructor ensures.
     */
    private TextView leftButton;
    private TextView middleButton;
    private TextView rightButton;

    /**
     * Last value passed to setLight; it starts false, so a first call with false changes no
     * colors.
     */
    private boolean light;

    private Context context;

    /**
     * Web view stored by bindTab; null until then.
     */
    private BrowserWebView tab;

    public BottomActionBar(Context context) {
        super(context);
        this.light = false;
        this.context = context;

        initViews();
        bindListeners();
        applyTheme();
    }

    /**
     * Reads a session string with null as the default, so callers treat null as "no callback";
     * this fails if no tab is bound yet.
     */
    private String getSessionValue(String key) {
        ReadOnlySession session = tab.getSession();
        return session.getString(key, null);
    }

    public void initViews() {
        LayoutInflater.from(context).inflate(R.layout.view_bottom_bar, this, true);
        // Gravity BOTTOM only takes effect when the parent is a CoordinatorLayout, which these
        // params are built for.
        CoordinatorLayout.LayoutParams params = new CoordinatorLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.BOTTOM;
        this.setLayoutParams(params);

        leftButton = findViewById(R.id.action_button_left);
        middleButton = findViewById(R.id.action_button_middle);
        rightButton = findViewById(R.id.action_button_right);
    }

    public void bindTab(BrowserWebView tab) {
        this.tab = tab;
        ReadOnlySession session = tab.getSession();
        String text1 = session.getString("BOTTOM_ACTION_LEFT_TEXT", null);
        String text2 = session.getString("BOTTOM_ACTION_MIDDLE_TEXT", null);
        String text3 = session.getString("BOTTOM_ACTION_RIGHT_TEXT", null);

        setButtonText("BOTTOM_ACTION_LEFT_TEXT", text1);
        setButtonText("BOTTOM_ACTION_MIDDLE_TEXT", text2);
        setButtonText("BOTTOM_ACTION_RIGHT_TEXT", text3);

        // Example: a left label "Save" with null middle and right labels gives false, so the bar
        // shows with only the left button visible.
        boolean isEmpty = TextUtils.isEmpty(text1) &&
                TextUtils.isEmpty(text2) &&
                TextUtils.isEmpty(text3);
        setVisibility(isEmpty ? View.GONE : View.VISIBLE);
    }

    /**
     * Keys other than the three label keys leave button null and return without any change.
     */
    public void setButtonText(String buttonKey, String buttonText) {
        TextView button = null;
        switch (buttonKey) {
            case "BOTTOM_ACTION_LEFT_TEXT":
                button = leftButton;
                break;

            case "BOTTOM_ACTION_MIDDLE_TEXT":
                button = middleButton;
                break;

            case "BOTTOM_ACTION_RIGHT_TEXT":
                button = rightButton;
                break;
        }

        if (button == null) return;

        boolean isEmpty = TextUtils.isEmpty(buttonText);
        button.setVisibility(isEmpty ? View.GONE : View.VISIBLE);

        // Empty text only hides the button and keeps its previous label.
        if (!isEmpty) {
            button.setText(buttonText);
        }
    }

    public void hideBar() {
        // Runs the page's hide callback, if one is stored, and then hides the bar; it stays hidden
        // until bindTab sees a non-empty label.
        String callback = getSessionValue("BOTTOM_ACTION_HIDE_CALLBACK");
        if (callback != null) {
            tab.evaluate(callback);
        }
        setVisibility(View.GONE);
    }

    public boolean isShowing() {
        return getVisibility() == VISIBLE;
    }

    public void applyTheme() {
        // The night-mode flag goes straight into setLight, whose early return skips recoloring
        // when the flag has not changed.
        boolean night = ThemeSettings.isNightMode();
        setLight(night);
    }

    public void bindListeners() {
        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The session is read when the button is clicked, not when the tab is bound, so a
                // callback changed after bindTab is still used.
                String callback = getSessionValue("BOTTOM_ACTION_LEFT_CALLBACK");
                if (callback != null) {
                    tab.evaluate(callback);
                }
            }
        });

        middleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String callback = getSessionValue("BOTTOM_ACTION_MIDDLE_CALLBACK");
                if (callback != null) {
                    tab.evaluate(callback);
                }
            }
        });

        rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String callback = getSessionValue("BOTTOM_ACTION_RIGHT_CALLBACK");
                if (callback != null) {
                    tab.evaluate(callback);
                }
            }
        });
    }

    public void setLight(boolean light) {
        if (this.light == light) return;
        this.light = light;

        // A single value from ResourceUtil is applied as the text color of all three labels.
        int resId = ResourceUtil.getColorByTheme(light);
        leftButton.setTextColor(resId);
        middleButton.setTextColor(resId);
        rightButton.setTextColor(resId);
    }
}
