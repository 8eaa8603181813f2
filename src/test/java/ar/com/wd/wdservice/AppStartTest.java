package ar.com.wd.wdservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.preference.PreferenceDataStore;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    final Host host = new Host();
    final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        host.stop();
        WDService.mainText = null;
        WDService.mainTitle = null;
    }

    void sendSpeak(String text) {
        app.sendBroadcast(new Intent("ar.com.wd.wdservice.SPEAK").setPackage(app.getPackageName())
                .setClass(app, WDReceiver.class).putExtra(Intent.EXTRA_TEXT, text));
        host.idle();
        host.deliverStarts();
    }

    @Test
    public void mainScreenStartsTheServiceAndShowsItsState() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        TextView state = main.get().findViewById(R.id.mainText);
        assertEquals(app.getString(R.string.appStopped), state.getText().toString());

        host.deliverStarts();
        assertTrue(WDApplication.isRunning());
        assertEquals(app.getString(R.string.service_active), state.getText().toString());

        WDApplication.getSharedPreferences().edit().putBoolean("Paused.Enable", true).apply();
        host.idle();
        assertEquals(app.getString(R.string.service_paused), state.getText().toString());
    }

    @Test
    public void restartStartsTheService() {
        assertFalse(WDApplication.isRunning());
        assertTrue(WDApplication.startServiceCommand(app, new Intent("ar.com.wd.wdservice.RESTART")));
        Intent started = shadowOf(app).peekNextStartedService();
        assertEquals(WDService.class.getName(), started.getComponent().getClassName());

        host.deliverStarts();
        assertTrue(WDApplication.isRunning());
        host.stop();
        assertFalse(WDApplication.isRunning());
    }

    @Test
    public void speakBroadcastIsSpokenAtTheSpeechVolume() {
        WDApplication.getSharedPreferences().edit().putInt("SpeakNotificationVolumeSpeaker", 7).apply();
        AudioManager am = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        am.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);

        sendSpeak("Volume 70 %");
        host.speechEngineReady();

        assertEquals(List.of("Volume 70 %"), host.spoken());
        int max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        assertEquals(Math.round(max * 0.7f), WDService.currentStreamVolume);
        // the stream goes back to its volume once speech is over
        assertEquals(3, am.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(-1, WDService.currentStreamSpeak);
    }

    @Test
    public void followUpRunsAfterTheSpeech() {
        WDService service = host.deliverStartsOf(new Intent("ar.com.wd.wdservice.RESTART"));
        List<String> order = new ArrayList<>();
        Runnable call = () -> order.add("call after " + host.spoken());
        service.doSpeak("calling Ann", false, 0, 0, WDService.myHandler.obtainMessage(4, call));
        host.speechEngineReady();
        assertEquals(List.of("call after [calling Ann]"), order);
    }

    @Test
    public void statusTextShowsOnTheOpenMainScreen() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        WDService service = host.deliverStarts();
        service.sendMainAction("News", "No new messages");
        host.idle();
        TextView comment = main.get().findViewById(R.id.commentText);
        assertEquals("News\nNo new messages", comment.getText().toString());
    }

    @Test
    public void dataStoreWritesReachTheListenersAndTheService() {
        WDService service = host.deliverStartsOf(new Intent("ar.com.wd.wdservice.RESTART"));
        List<String> changed = new ArrayList<>();
        SharedPreferences.OnSharedPreferenceChangeListener listener = (prefs, key) -> changed.add(key);
        WDApplication.getSharedPreferences().registerOnSharedPreferenceChangeListener(listener);

        PreferenceDataStore store = WDApplication.getSharedPreferences();
        store.putBoolean("Paused.Enable", true);
        store.putBoolean("WDService.Enable", false);
        host.idle();

        assertEquals(List.of("Paused.Enable", "WDService.Enable"), changed);
        assertTrue(WDService.isPaused);
        assertFalse(WDService.isServiceEnable);
        assertFalse(service.doSpeak("hello"));
    }
}
