/*
 * Inflates the browser, settings and reader layouts under Robolectric. For each layout it checks
 * that every id the screens look up finds a view of the class they cast it to. A layout edit that
 * would break a findViewById cast at runtime therefore fails here. Every test inflates through one
 * plain Activity themed with AppTheme, then passes the root and id/class pairs to assertHolds.
 * Some layouts and ids are given as raw integers, as the screen code uses them, and one test ties
 * two of those integers to their named layouts.
 */
package cn.zalnevik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import cn.zalnevik.browser.pro.R;
import cn.zalnevik.browser.view.ContainerLayout;
import cn.zalnevik.browser.view.ShadowView;
import cn.zalnevik.browser.viewpager.TabViewPager;
import cn.zalnevik.browser.widget.AnimProgressBar;
import cn.zalnevik.browser.widget.SeekView;
import cn.zalnevik.reader.view.read.BottomView;
import cn.zalnevik.reader.view.read.FontView;
import cn.zalnevik.reader.view.read.GroupView;
import cn.zalnevik.reader.view.read.LeftView;
import cn.zalnevik.reader.view.read.NightView;
import cn.zalnevik.reader.view.read.SettingView;
import cn.zalnevik.reader.view.read.SpeechView;
import cn.zalnevik.reader.view.read.TopView;
import cn.zalnevik.view.setting.TvIvView;
import cn.zalnevik.view.setting.TvSwView;
import cn.zalnevik.view.setting.TvTvView;

/**
 * The layouts of the main screens (browser, settings, reader) inflate and hold each view the code
 * looks up, by the ids it uses (names and the pinned numbers), of the class it casts to.
 */
@RunWith(RobolectricTestRunner.class)
public class LayoutsTest {

    private Activity activity;

    @Before
    public void setUp() {
        // A bare Activity is enough as the inflation context, so none of the app's own screens run
        // their onCreate.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The theme is set so that layouts referring to theme attributes get AppTheme's values
        // during inflation.
        activity.setTheme(R.style.AppTheme);
    }

    private View inflate(int layout) {
        // The throwaway FrameLayout parent lets the root's layout_ attributes become layout
        // params. With attachToRoot false, the inflated root itself is returned rather than the
        // parent.
        return LayoutInflater.from(activity).inflate(layout, new FrameLayout(activity), false);
    }

    /** Pairs of (id, class): each id is found in the view and is of that class. */
    private static void assertHolds(View root, Object... idsAndClasses) {
        // Arguments alternate id, then class, so the loop steps by two. An odd count would throw
        // ArrayIndexOutOfBoundsException when it reads the class after the last id.
        for (int i = 0; i < idsAndClasses.length; i += 2) {
            int id = (Integer) idsAndClasses[i];
            Class<?> type = (Class<?>) idsAndClasses[i + 1];
            View view = root.findViewById(id);
            // The entry name is looked up before the null check so that failure messages name the
            // id. An id with no resource entry throws here instead.
            String name = root.getResources().getResourceEntryName(id);
            assertTrue(name + " missing", view != null);
            // isInstance accepts subclasses, which matches what a cast in the screen code accepts.
            assertTrue(name + " is " + view.getClass().getName(), type.isInstance(view));
        }
    }

    @Test
    public void browserScreen() {
        View root = inflate(R.layout.activity_browser);
        // Pairs are written two to a source line: an id, then the class that id must be.
        assertHolds(root,
                R.id.root_layout, RelativeLayout.class, R.id.container_layout, ContainerLayout.class,
                R.id.content_layout, RelativeLayout.class, R.id.view_page, TabViewPager.class,
                R.id.shadow_view, ShadowView.class, R.id.web_container, FrameLayout.class,
                R.id.seek_view, SeekView.class, R.id.back_swipe, ImageView.class,
                R.id.forward_swipe, ImageView.class, R.id.progress_bar, AnimProgressBar.class);
        // BrowserActivity sets the content layout's margins as CoordinatorLayout params.
        assertTrue(root.findViewById(R.id.content_layout).getParent() instanceof ContainerLayout);
    }

    /**
     * Checks the settings list by names. It then checks the general and reader settings screens by
     * the raw numbers their activities pass, so renumbered resources fail here first.
     */
    @Test
    public void settingsScreensUseThePinnedNumbers() {
        // The settings list (SettingActivity), whose rows open the other settings screens.
        assertHolds(inflate(R.layout.activity_setting),
                R.id.setting_title, TextView.class, R.id.setting_icon, ImageView.class,
                R.id.setting_container, LinearLayout.class, R.id.pref_base_pref, TvIvView.class,
                R.id.pref_homepage, TvIvView.class, R.id.pref_title_bar, TvIvView.class,
                R.id.pref_title_safe, TvIvView.class, R.id.pref_title_advance, TvIvView.class,
                R.id.pref_title_notice, TvIvView.class, R.id.pref_title_adb, TvIvView.class,
                R.id.pref_web_storage, TvIvView.class, R.id.pref_web_app, TvIvView.class,
                R.id.pref_recommend, TvIvView.class, R.id.pref_share, TvIvView.class);
        // 0x7f0c0028 and 0x7f0c00a5 are 2131492904 and 2131493029 in hex, the two layouts inflated
        // below. These asserts fix which named layout each raw number must be.
        assertEquals(0x7f0c0028, R.layout.activity_base_setting);
        assertEquals(0x7f0c00a5, R.layout.activity_reader_setting);
        // BaseSettingActivity: setContentView(2131492904) and its numeric view ids.
        assertHolds(inflate(2131492904),
                2131296373, TextView.class, 2131296371, ImageView.class, 2131296372, LinearLayout.class,
                2131296915, TvTvView.class, 2131296896, TvTvView.class, 2131296882, TvTvView.class,
                2131296909, TvTvView.class, 2131296901, TvSwView.class, 2131296875, TvSwView.class,
                2131296874, TvSwView.class, 2131296908, TvSwView.class, 2131296868, TvIvView.class,
                2131296862, TvIvView.class);
        // The reader's SettingActivity: setContentView(2131493029).
        assertHolds(inflate(2131493029),
                R.id.bar_icon, ImageView.class, R.id.bar_title, TextView.class,
                R.id.section_layout_a, LinearLayout.class, R.id.section_layout_b, LinearLayout.class,
                R.id.theme, TvTvView.class, R.id.user_agent, TvTvView.class, R.id.speed, TvTvView.class,
                R.id.download_path, TvTvView.class, R.id.toggle_one, TvSwView.class,
                R.id.toggle_two, TvSwView.class, R.id.toggle_three, TvSwView.class,
                R.id.backup, TvIvView.class, R.id.clear_cache, TvIvView.class);
    }

    /**
     * Checks the reader screen's drawer layout and its panels, then the bottom menu that
     * BottomView builds by inflating into itself.
     */
    @Test
    public void readerScreen() {
        assertHolds(inflate(R.layout.activity_view),
                R.id.model, DrawerLayout.class, R.id.bottomView, BottomView.class, R.id.topView, TopView.class,
                R.id.catalogView, LeftView.class, R.id.pageContainer, RelativeLayout.class,
                R.id.contentMask, FrameLayout.class, R.id.progressBar, ProgressBar.class,
                R.id.settingView, SettingView.class, R.id.speechView, SpeechView.class,
                R.id.fontView, FontView.class, R.id.groupView, GroupView.class, R.id.nightView, NightView.class);
        // BottomView inflates 2131493038 into itself.
        ViewGroup bottom = new FrameLayout(activity);
        // attachToRoot true mirrors BottomView: the layout's views become children of the supplied
        // group, so the checks below run against that group.
        LayoutInflater.from(activity).inflate(2131493038, bottom, true);
        assertHolds(bottom,
                R.id.reader_menu_prev_chapter, ImageView.class, R.id.reader_menu_next_chapter, ImageView.class,
                R.id.reader_menu_font, ImageView.class, R.id.reader_menu_more, ImageView.class,
                R.id.reader_menu_brightness, ImageView.class, R.id.bottom_catalog_button, TextView.class,
                R.id.bottom_night_button, TextView.class, R.id.bottom_progress_bar, SeekBar.class);
    }

    /**
     * Row and item layouts that are referenced only by number. Each call ties a layout number to
     * the ids and view classes the code using it expects.
     */
    @Test
    public void numericRowLayoutsHoldTheirNumericIds() {
        assertHolds(inflate(2131492916), 2131296477, TextView.class);
        assertHolds(inflate(2131492917), 2131296330, TextView.class, 2131296347, TextView.class,
                2131296334, TextView.class, 2131296345, TextView.class, 2131296328, TextView.class);
        assertHolds(inflate(2131492918), 2131296341, TextView.class, 2131296344, TextView.class,
                2131296339, TextView.class, 2131296342, TextView.class, 2131296343, TextView.class,
                2131296340, TextView.class);
        // This layout is addressed by number, but its views are addressed by generated names.
        assertHolds(inflate(2131492919), R.id.history_item_icon, ImageView.class,
                R.id.history_item_title, TextView.class, R.id.history_item_url, TextView.class);
        assertHolds(inflate(2131492933), 2131296628, LinearLayout.class, 2131296630, TextView.class,
                2131296629, ImageView.class);
        // Both layouts must expose the same book item ids, so one check covers the two.
        for (int layout : new int[] {2131492967, 2131493034}) {
            assertHolds(inflate(layout), R.id.book_cover, ImageView.class, R.id.book_name, TextView.class,
                    R.id.book_last_mtime, TextView.class, R.id.book_time, TextView.class,
                    R.id.book_last_chapter, TextView.class, R.id.task_process, ProgressBar.class,
                    R.id.book_more, ImageView.class);
        }
    }
}
