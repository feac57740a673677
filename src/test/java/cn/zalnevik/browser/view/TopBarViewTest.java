/*
 * Tests the top bar against BrowserWebView subclasses whose URL and title are fixed by overrides.
 * The shownBar helper attaches the bar to a ContainerLayout in the activity and installs a dynamic
 * proxy as its listener. Every listener call is written to a list as a string, and each test
 * compares that list's text. After setWebView the main looper is idled before the title or buttons
 * are read.
 */
package cn.zalnevik.browser.view;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.TextView;

import cn.zalnevik.browser.pro.R;
import cn.zalnevik.web.BrowserWebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TopBarViewTest {

    /** A TopBarView shown in the activity; each listener call goes to calls as its name and arguments. */
    private static TopBarView shownBar(Activity activity, List<String> calls) {
        ContainerLayout container = new ContainerLayout(activity);
        activity.setContentView(container);
        TopBarView bar = new TopBarView(activity, false, false);
        container.addView(bar);
        // A Proxy implements all TopBarListener methods at once; each call is logged and returns
        // null.
        bar.setListener((TopBarView.TopBarListener) Proxy.newProxyInstance(
                TopBarView.TopBarListener.class.getClassLoader(), new Class<?>[]{TopBarView.TopBarListener.class},
                (proxy, method, args) -> {
                    // Arguments are null for a method without parameters, which gives just the
                    // name; onLoadUrl with one URL gives onLoadUrl[url].
                    calls.add(method.getName() + (args == null ? "" : java.util.Arrays.toString(args)));
                    return null;
                }));
        return bar;
    }

    /** The bar shows the page title; its refresh slot stops a load, or else refreshes, never both. */
    @Test
    public void titleAndRefreshSlot() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<String> calls = new ArrayList<>();
        TopBarView bar = shownBar(activity, calls);
        BrowserWebView page = new BrowserWebView(activity) {
            @Override
            public String getShowUrl() {
                return "http://site.example/page";
            }

            @Override
            public String getTitle() {
                return "Site page";
            }
        };
        bar.setWebView(page);
        // Lets work posted by setWebView run before the title text is read.
        shadowOf(Looper.getMainLooper()).idle();

        TextView title = bar.findViewById(R.id.page_title);
        assertEquals("Site page", title.getText().toString());
        title.performClick();
        assertEquals("[onTitleClick]", calls.toString());

        calls.clear();
        // Passing the page's own URL puts the refresh slot into close mode, so the next click
        // closes the tab.
        bar.setCloseMode("http://site.example/page");
        bar.findViewById(R.id.icon_refresh).performClick();
        assertEquals("[onCloseTab]", calls.toString());

        calls.clear();
        // resetState returns the slot to its normal action.
        bar.resetState();
        bar.findViewById(R.id.icon_refresh).performClick();
        assertEquals("[onRightItemClick]", calls.toString());
    }

    /** On a reader page the menu toggles screen-on and opens the help page. */
    @Test
    public void readerPageMenu() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<String> calls = new ArrayList<>();
        TopBarView bar = shownBar(activity, calls);
        bar.setWebView(new BrowserWebView(activity) {
            @Override
            public String getShowUrl() {
                return "http://site.example/book/1";
            }

            @Override
            public String getTitle() {
                // The title begins with the app_scheme string, which sets this page apart as the
                // reader page that the menu test needs.
                return activity.getString(R.string.app_scheme) + "Chapter 1";
            }
        });
        shadowOf(Looper.getMainLooper()).idle();

        // ReadSettings is a shared singleton, so the current value is read first and the check
        // expects it flipped.
        boolean screenOn = cn.zalnevik.settings.ReadSettings.getInstance().isScreenOn();
        bar.findViewById(R.id.icon_menu).performClick();
        // Row 0 of the menu popup toggles screen-on; row 3 below opens the help page.
        cn.zalnevik.view.dialog.DialogDriver.tapRow(cn.zalnevik.view.dialog.DialogDriver.latestPopup().getContentView(), 0);
        assertEquals(!screenOn, cn.zalnevik.settings.ReadSettings.getInstance().isScreenOn());
        assertEquals("[onSettingsChanged]", calls.toString());

        calls.clear();
        bar.findViewById(R.id.icon_menu).performClick();
        cn.zalnevik.view.dialog.DialogDriver.tapRow(cn.zalnevik.view.dialog.DialogDriver.latestPopup().getContentView(), 3);
        assertEquals("[onLoadUrl[" + cn.zalnevik.config.UrlConstants.helpUrl + "]]", calls.toString());
    }
}
