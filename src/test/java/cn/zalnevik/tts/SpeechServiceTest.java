/*
 * Runs SpeechService under Robolectric with a fake system text-to-speech engine and checks what it
 * speaks and which state, timer and finish events it reports to its callback. start builds the
 * service from a startService intent carrying the content, records every callback in events, sends
 * the first command and completes engine init by hand; send then delivers later command intents
 * through the same controller. The browser test instead builds the service bare, binds the
 * launched BrowserActivity to it and passes on the intents the activity starts.
 */
package cn.zalnevik.tts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.KeyEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.lang.reflect.Field;

import cn.zalnevik.AppLauncher;
import cn.zalnevik.browser.activity.BrowserActivity;
import cn.zalnevik.button.TabStack;
import cn.zalnevik.web.BrowserWebView;
import cn.zalnevik.web.JsBridge;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SpeechServiceTest {
    /**
     * Callback calls recorded as strings in call order; tests check either the last entry or
     * whether one is present.
     */
    private final List<String> events = new ArrayList<>();
    /**
     * Kept in a field so send can deliver later commands to the service that start or a test
     * built.
     */
    private ServiceController<SpeechService> controller;

    @Before
    public void installEngine() {
        // Registers a resolve entry for the text-to-speech engine intent, marked as a system app,
        // so the shadow package manager has an engine to return for that intent.
        ResolveInfo info = new ResolveInfo();
        info.serviceInfo = new ServiceInfo();
        info.serviceInfo.packageName = "com.example.tts";
        info.serviceInfo.name = "com.example.tts.Engine";
        info.serviceInfo.applicationInfo = new ApplicationInfo();
        info.serviceInfo.applicationInfo.flags = ApplicationInfo.FLAG_SYSTEM;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(TextToSpeech.Engine.INTENT_ACTION_TTS_SERVICE), info);
    }

    private SpeechService start(String content) {
        controller = Robolectric.buildService(SpeechService.class,
                new Intent("startService").putExtra("content", content).putExtra("speechButton", true));
        SpeechService service = controller.create().get();
        // The callback is set before the first start command, so events raised while starting are
        // already recorded.
        service.setCallback(new SpeechService.SpeechCallback() {
            public void onInitFailed() { events.add("initFailed"); }
            public void onFinish() { events.add("finish"); }
            public void onSpeechDone() { events.add("done"); }
            public void onTimer(int minutes) { events.add("timer " + minutes); }
            public void onStateChanged(int state) { events.add("state " + state); }
            public void onNoEngine() { events.add("noEngine"); }
        });
        controller.startCommand(0, 1);
        // The test calls the engine's init listener itself with SUCCESS and then idles the main
        // looper, so work posted to it runs before start returns.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        shadowOf(Looper.getMainLooper()).idle();
        return service;
    }

    /**
     * Delivers a further command intent to the same service and then runs what it posted to the
     * main looper.
     */
    private void send(Intent intent) {
        controller.withIntent(intent).startCommand(0, 2);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void readsEverySegmentAndReportsTheEndForTheNextPage() {
        start("first line@second line");
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // Content is split at '@', so "first line@second line" is spoken as two segments in order.
        assertEquals(Arrays.asList("first line", "second line"), shadowOf(tts).getSpokenTextList());
        assertTrue(events.contains("state 1"));
        assertEquals("done", events.get(events.size() - 1));
        assertTrue(SpeechService.running);
    }

    @Test
    public void mediaButtonsTogglePauseAndResume() {
        start("a@b");
        Intent press = new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK));
        // A headset hook key-down press is handled and turned into a service start with action
        // mediaButton, which the test then delivers itself twice: the first delivery gives state
        // 2, the second brings state 1 back.
        assertTrue(MediaButtonReceiver.handleMediaButton(RuntimeEnvironment.getApplication(), press));
        Intent command = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals("mediaButton", command.getAction());

        events.clear();
        send(command);
        assertEquals("state 2", events.get(events.size() - 1));
        events.clear();
        send(command);
        assertTrue(events.contains("state 1"));
    }

    @Test
    public void sleepTimerCanBeSetAgainAfterItWasCancelled() throws Exception {
        SpeechService service = start("a");
        // The timer field is private, so reflection reads it to check that each new setting
        // creates a new object and that destroying the service clears it.
        Field timer = SpeechService.class.getDeclaredField("timer");
        timer.setAccessible(true);
        send(new Intent("updateTimer").putExtra("minute", 5));
        Object first = timer.get(service);
        assertNotNull(first);
        assertTrue(events.contains("timer 5"));
        // above 60 turns the timer off
        send(new Intent("updateTimer").putExtra("minute", 90));
        assertEquals("timer 0", events.get(events.size() - 1));
        send(new Intent("updateTimer").putExtra("minute", 3));
        assertEquals("timer 3", events.get(events.size() - 1));
        assertNotNull(timer.get(service));
        assertNotSame(first, timer.get(service));
        // the service ends with the timer still set: the timer goes with it
        controller.destroy();
        assertNull(timer.get(service));
    }

    /** The last request the activity sent to the speech service. */
    private static Intent lastSpeechIntent(android.app.Activity activity) {
        // Drains the activity's queue of started services and keeps the last one aimed at
        // SpeechService; because draining consumes them, each later call only sees intents sent
        // after the previous call.
        Intent intent, last = null;
        while ((intent = shadowOf(activity).getNextStartedService()) != null) {
            if (SpeechService.class.getName().equals(intent.getComponent().getClassName())) {
                last = intent;
            }
        }
        return last;
    }

    @Test
    public void browserPageIsReadAloudPausedResumedAndStopped() throws Exception {
        BrowserActivity browser = (BrowserActivity) AppLauncher.launch();
        // tabManager is private, so reflection reaches the current tab's web view, and the
        // JavaScript interface registered on it as "meta" is the bridge the page script calls.
        Field tabs = BrowserActivity.class.getDeclaredField("tabManager");
        tabs.setAccessible(true);
        BrowserWebView page = ((TabStack) tabs.get(browser)).getCurrentItem();
        JsBridge bridge = (JsBridge) shadowOf(page).getJavascriptInterface("meta");
        controller = Robolectric.buildService(SpeechService.class);
        SpeechService service = controller.create().get();
        // Binding from the activity is answered with the binder of the service built by the
        // controller, so the activity and the test work on one service instance.
        shadowOf(browser.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(browser, SpeechService.class), service.onBind(new Intent()));

        // the speech button runs the page's script, which hands the page text to the bridge
        browser.toggleSpeech();
        bridge.startSpeech("one@two");
        shadowOf(Looper.getMainLooper()).idle();
        Intent start = lastSpeechIntent(browser);
        assertEquals("one@two", start.getStringExtra("content"));
        // Started services are only recorded, so the test delivers the start intent to the service
        // itself and completes engine init by hand.
        controller.withIntent(start).startCommand(0, 1);
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("one", "two"), shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getSpokenTextList());

        // paused from the notification or headset, the page's next request resumes
        send(new Intent("pauseService"));
        bridge.startSpeech("one@two");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("resumeService", lastSpeechIntent(browser).getAction());

        // the speech button again stops the service
        browser.toggleSpeech();
        shadowOf(Looper.getMainLooper()).idle();
        Intent done = lastSpeechIntent(browser);
        assertEquals("doneService", done.getAction());
        send(done);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void speedChangeSpeaksTheCurrentSegmentAgainAtTheNewRate() {
        controller = Robolectric.buildService(SpeechService.class,
                new Intent("startService").putExtra("content", "a@b").putExtra("speechButton", true));
        controller.create().startCommand(0, 1);
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        // while "a" is being read
        send(new Intent("speedRate").putExtra("speed", 1.5f));
        // The recorded list keeps earlier calls, so "a" and "b" from the first reading are
        // followed by "a" and "b" spoken again from the current segment at the new rate.
        assertEquals(Arrays.asList("a", "b", "a", "b"), shadowOf(tts).getSpokenTextList());
    }
}
