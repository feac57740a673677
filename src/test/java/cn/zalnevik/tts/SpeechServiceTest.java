package cn.zalnevik.tts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SpeechServiceTest {
    private final List<String> events = new ArrayList<>();
    private ServiceController<SpeechService> controller;

    @Before
    public void installEngine() {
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
        service.setCallback(new SpeechService.SpeechCallback() {
            public void onInitFailed() { events.add("initFailed"); }
            public void onFinish() { events.add("finish"); }
            public void onSpeechDone() { events.add("done"); }
            public void onTimer(int minutes) { events.add("timer " + minutes); }
            public void onStateChanged(int state) { events.add("state " + state); }
            public void onNoEngine() { events.add("noEngine"); }
        });
        controller.startCommand(0, 1);
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        shadowOf(Looper.getMainLooper()).idle();
        return service;
    }

    private void send(Intent intent) {
        controller.withIntent(intent).startCommand(0, 2);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void readsEverySegmentAndReportsTheEndForTheNextPage() {
        start("first line@second line");
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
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
    }
}
