/*
 * Drives VideoActivity under Robolectric with the shadow media player. The tests cover playback
 * across pause and resume, seeking while paused, the more panel, time formatting, sensor rotation,
 * playing an HLS address through the app's local proxy, and a setting stored on the player
 * settings page being read by the next player. Most tests start from open(), which registers a
 * 90-second clip for a file URL, builds the activity and drains the main looper so posted work
 * runs before any assertion. Several tests reach private fields by reflection, so renaming those
 * fields breaks them.
 */
package cn.zalnevik.player.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import cn.zalnevik.App;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;
import android.view.KeyEvent;
import android.view.View;
import android.content.ClipboardManager;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.TimeZone;

import cn.zalnevik.R;
import cn.zalnevik.player.view.ControlView;
import cn.zalnevik.player.view.MetaVideoView;
import cn.zalnevik.settings.VideoSettings;

@RunWith(RobolectricTestRunner.class)
public class VideoActivityTest {
    /**
     * The shadow media player is told about the clip under this exact URI in open(), and the more
     * panel test expects it back on the clipboard.
     */
    private static final String URL = "file:///sdcard/movies/clip.mp4";

    private ActivityController<VideoActivity> open() {
        // ShadowMediaPlayer plays only data sources it has media info for; 90000 ms with no
        // preparation delay gives the 01:30 total asserted below.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.parse(URL)),
                new ShadowMediaPlayer.MediaInfo(90000, 0));
        // The key extra supplies the title that is shown in tv_title.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(URL)).putExtra("key", "Clip");
        ActivityController<VideoActivity> controller = Robolectric.buildActivity(VideoActivity.class, intent).setup();
        // setup() takes the activity through create, start and resume, and idling runs posted work
        // so the video is already playing when this returns.
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    @Test
    public void playsOnOpenAndLeavingPausesWhatReturningResumes() {
        ActivityController<VideoActivity> controller = open();
        VideoActivity activity = controller.get();
        MetaVideoView video = activity.findViewById(R.id.videoView);
        assertTrue(video.isPlaying());
        assertEquals("Clip", ((TextView) activity.findViewById(R.id.tv_title)).getText().toString());
        // 90000 ms is 1 min 30 s, shown as 01:30 with no hour field.
        assertEquals("01:30", ((TextView) activity.findViewById(R.id.tv_total_time)).getText().toString());

        // A lifecycle pause the user did not ask for stops playback, and resume restarts it.
        controller.pause();
        assertFalse(video.isPlaying());
        controller.resume();
        assertTrue(video.isPlaying());

        // paused by the user: leaving and coming back keeps it paused
        activity.findViewById(R.id.iv_pause).performClick();
        assertTrue(video.isPaused());
        // Because the pause came from the user, this pause and resume pair must not restart the
        // video; only the second iv_pause tap does.
        controller.pause();
        assertFalse(video.isPlaying());
        controller.resume();
        assertFalse(video.isPlaying());
        activity.findViewById(R.id.iv_pause).performClick();
        assertTrue(video.isPlaying());
    }

    @Test
    public void playResumesWhereTheSeekBarWasDraggedWhilePaused() {
        VideoActivity activity = open().get();
        MetaVideoView video = activity.findViewById(R.id.videoView);
        activity.findViewById(R.id.iv_pause).performClick();
        assertTrue(video.isPaused());

        android.widget.SeekBar bar = activity.findViewById(R.id.pb_progress);
        ControlView control = activity.findViewById(R.id.controlView);
        // The tracking callbacks are called by hand around setProgress, as a drag would call them,
        // so the control gets a seek to 60000 ms while the video is paused.
        control.onStartTrackingTouch(bar);
        bar.setProgress(60000);
        control.onStopTrackingTouch(bar);
        // Play must start from the dragged position rather than where the video stopped, and the
        // looper is idled so the start takes effect.
        activity.findViewById(R.id.iv_pause).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(video.isPlaying());
        int position = video.getCurrentPosition();
        // The check is at least 60000 rather than equal, since the position may move on once
        // playing; the message shows the actual value on failure.
        assertTrue(String.valueOf(position), position >= 60000);
    }

    @Test
    public void landscapeMorePanelCopiesTheUrlAndTheBackKeyClosesIt() throws Exception {
        // VideoSettings keeps a single instance; clearing its private instance field forces a new
        // object, so the setting below starts from a fresh one.
        java.lang.reflect.Field instance = VideoSettings.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // Turned on so the player opens full screen before the more panel is used.
        VideoSettings.getInstance().setAutoFullscreen(true);
        VideoActivity activity = open().get();
        View more = activity.findViewById(R.id.moreView);

        activity.findViewById(R.id.iv_more).performClick();
        assertEquals(View.VISIBLE, more.getVisibility());
        // The copy entry is found by its string resource text, not by an id, and the first match
        // is the one clicked.
        String copy = RuntimeEnvironment.getApplication().getString(R.string.player_share_link);
        ArrayList<View> found = new ArrayList<>();
        more.findViewsWithText(found, copy, View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // The clipboard must hold the playing URI, and copying also hides the panel.
        assertEquals(URL, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(View.GONE, more.getVisibility());

        activity.findViewById(R.id.iv_more).performClick();
        // Back while the panel is open only closes the panel; the activity must not finish.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(View.GONE, more.getVisibility());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void timesAreFormattedAsDurationsInAnyZone() {
        // The default zone is swapped and then restored in finally so later tests keep theirs. New
        // York has a nonzero offset, which would show up if the millis were formatted as a
        // wall-clock time.
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        try {
            ControlView control = open().get().findViewById(R.id.controlView);
            // 65000 ms is 1 min 5 s, shown as 01:05; 3723000 ms is 1 h 2 min 3 s, which gains an
            // hour field, 01:02:03.
            assertEquals("01:05", control.formatTime(65000));
            assertEquals("01:02:03", control.formatTime(3723000));
            // 13 hours must read 13:00:00 and not 01:00:00, so hours are counted as elapsed time,
            // not taken from a 12-hour clock.
            assertEquals("13:00:00", control.formatTime(13 * 3600 * 1000));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void sensorTurnsTheLandscapeVideoUntilTheLockIsOn() throws Exception {
        VideoActivity activity = open().get();
        // orientationListener is private, so it is read by reflection and fed angles directly in
        // place of sensor events.
        java.lang.reflect.Field field = VideoActivity.class.getDeclaredField("orientationListener");
        field.setAccessible(true);
        android.view.OrientationEventListener sensor = (android.view.OrientationEventListener) field.get(activity);

        // A reading of 90 degrees requests reverse landscape and 270 requests landscape.
        sensor.onOrientationChanged(90);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE, activity.getRequestedOrientation());
        sensor.onOrientationChanged(270);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        // With the lock on, a new reading of 90 leaves the request at the last value, landscape.
        activity.findViewById(R.id.iv_lock).performClick();
        sensor.onOrientationChanged(90);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
    }

    @Test
    public void cachedHlsVideoPlaysThroughTheLocalProxy() throws Exception {
        // Port 0 lets the system pick a free port; every path gets the same one-segment playlist.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A single 4-second segment, closed by an end-list tag.
        byte[] playlist = "#EXTM3U\n#EXTINF:4.0,\nseg0.ts\n#EXT-X-ENDLIST\n".getBytes();
        server.createContext("/", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "application/vnd.apple.mpegurl");
            exchange.sendResponseHeaders(200, playlist.length);
            exchange.getResponseBody().write(playlist);
            exchange.close();
        });
        server.start();
        try {
            // a remote (not 127.0.0.1) address, with the video cache on as by default
            String url = "http://localhost:" + server.getAddress().getPort() + "/v/index.m3u8";
            // getProxyUrl rewrites the address to one on the app's proxy at 127.0.0.1. The shadow
            // player must know that rewritten URI, or playback would not start.
            String proxied = App.getAppDataHelper().getProxyUrl(url);
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.parse(proxied)),
                    new ShadowMediaPlayer.MediaInfo(8000, 0));
            // The intent carries the original URL, so the activity itself must swap in the proxied
            // one.
            VideoActivity activity = Robolectric.buildActivity(VideoActivity.class,
                    new Intent(Intent.ACTION_VIEW, Uri.parse(url))).setup().get();
            MetaVideoView video = activity.findViewById(R.id.videoView);
            // Up to 200 rounds of 25 ms, about five seconds, give background work time to finish
            // while the main looper keeps being drained.
            for (int i = 0; i < 200 && !video.isPlaying(); i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(25);
            }
            assertTrue(video.isPlaying());
            java.lang.reflect.Field path = MetaVideoView.class.getDeclaredField("path");
            path.setAccessible(true);
            // path is private in MetaVideoView; comparing it shows the view was given the proxied
            // address, not the original.
            assertEquals(proxied, path.get(video));
            assertTrue(proxied.startsWith("http://127.0.0.1:" + App.getAppDataHelper().getProxyPort() + "/"));
        } finally {
            server.stop(0);
        }
    }
    /** The more panel's settings entry opens meta:setting/player; a switch stored there is what the next player reads. */
    @Test
    public void settingChangedOnThePlayerSettingsPageIsReadBackByThePlayer() throws Exception {
        // The stores are reset, then the loop waits up to 50 × 100 ms until SiteRuleDao has a
        // source for meta:setting/player, before that page is opened.
        cn.zalnevik.sync.FreshStores.reset();
        for (int i = 0; i < 50 && cn.zalnevik.database.SiteRuleDao.getInstance().getSource("meta:setting/player") == null; i++) {
            Thread.sleep(100);
        }
        // Full screen again, as in the copy test, before the more panel is opened.
        VideoSettings.getInstance().setAutoFullscreen(true);
        VideoActivity activity = open().get();
        activity.findViewById(R.id.iv_more).performClick();
        ArrayList<View> found = new ArrayList<>();
        activity.findViewById(R.id.moreView).findViewsWithText(found,
                RuntimeEnvironment.getApplication().getString(R.string.player_settings), View.FIND_VIEWS_WITH_TEXT);
        // Tapping the settings entry starts another screen; the result of AppLauncher.follow is
        // cast to ShowActivity, the screen this entry must open.
        found.get(0).performClick();
        cn.zalnevik.browser.activity.ShowActivity show = (cn.zalnevik.browser.activity.ShowActivity) cn.zalnevik.AppLauncher.follow(activity);
        // tabManager is declared on BrowserActivity, so the field is looked up there and read from
        // the ShowActivity instance.
        java.lang.reflect.Field tabs = cn.zalnevik.browser.activity.BrowserActivity.class.getDeclaredField("tabManager");
        tabs.setAccessible(true);
        cn.zalnevik.web.BrowserWebView page = ((cn.zalnevik.button.TabStack) tabs.get(show)).getCurrentItem();
        // The page must have been loaded through loadDataWithBaseURL with meta:setting/player as
        // its base.
        assertEquals("meta:setting/player", shadowOf(page).getLastLoadDataWithBaseURL().baseUrl);
        // The JavaScript interface registered as meta is what the page's script calls; calling it
        // here does what the page would do when its switch is turned.
        cn.zalnevik.web.JsBridge meta = (cn.zalnevik.web.JsBridge) shadowOf(page).getJavascriptInterface("meta");
        // Background play starts off and comes back as the string false; the preference type and
        // default are passed as strings.
        assertEquals("false", meta.getSharedPreferences("VIDEO_PLAY_BACKGROUND", "BOOLEAN", "false"));
        meta.putSharedPreferences("VIDEO_PLAY_BACKGROUND", "BOOLEAN", "true");

        // Background play: leaving the next player keeps its video going.
        ActivityController<VideoActivity> next = open();
        // With background play stored, a lifecycle pause no longer stops the next player, unlike
        // in the first test.
        next.pause();
        assertTrue(((MetaVideoView) next.get().findViewById(R.id.videoView)).isPlaying());
        // Reset again so the changed preference does not reach later tests.
        cn.zalnevik.sync.FreshStores.reset();
    }
}
