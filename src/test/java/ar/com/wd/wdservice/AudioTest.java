package ar.com.wd.wdservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.media.ToneGenerator;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.os.Binder;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToneGenerator;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class AudioTest {

    final Host host = new Host();
    final Application app = RuntimeEnvironment.getApplication();
    final SharedPreferences prefs = WDApplication.getSharedPreferences();
    final AudioManager am = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
    final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    final BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:55");

    @After
    public void tearDown() {
        host.stop();
    }

    WDService start() {
        return host.deliverStartsOf(new Intent("ar.com.wd.wdservice.RESTART"));
    }

    /**
     * A key pressed for milis as the system sends it: key-down then key-up to the app's media
     * button receiver, which forwards both to the service.
     */
    void press(WDService service, int keyCode, long milis) {
        for (KeyEvent event : new KeyEvent[]{new KeyEvent(1000, 1000, KeyEvent.ACTION_DOWN, keyCode, 0),
                new KeyEvent(1000, 1000 + milis, KeyEvent.ACTION_UP, keyCode, 0)}) {
            app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON).setClass(app, MediaButtonReceiver.class)
                    .putExtra(Intent.EXTRA_KEY_EVENT, event));
            shadowOf(Looper.getMainLooper()).idle();
        }
        Intent started;
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            host.service.withIntent(started).startCommand(0, 1);
        }
    }

    /**
     * The commands waiting on the paused service thread for myActions.
     */
    List<String> tasks(WDService service) {
        List<String> tasks = new ArrayList<>();
        Message message = ReflectionHelpers.getField(service.serviceThread.getLooper().getQueue(), "mMessages");
        for (; message != null; message = ReflectionHelpers.getField(message, "next")) {
            if (message.what == WDService.MSG_TASK) tasks.add(((String[]) message.obj)[1]);
        }
        return tasks;
    }

    /**
     * Another app's player with an active session; it plays, pauses and stops on its keys.
     */
    List<Integer> player() throws Exception {
        List<Integer> keys = new CopyOnWriteArrayList<>();
        MediaController[] controller = new MediaController[1];
        Class<?> binder = Class.forName("android.media.session.ISessionController");
        Object session = Proxy.newProxyInstance(binder.getClassLoader(), new Class<?>[]{binder}, (proxy, method, args) -> {
            if (method.getName().equals("sendMediaButton") && args[args.length - 1] instanceof KeyEvent) {
                KeyEvent event = (KeyEvent) args[args.length - 1];
                int code = event.getKeyCode();
                if (event.getAction() == KeyEvent.ACTION_DOWN) keys.add(code);
                if (code == KeyEvent.KEYCODE_MEDIA_PLAY) setState(controller[0], PlaybackState.STATE_PLAYING);
                if (code == KeyEvent.KEYCODE_MEDIA_PAUSE || code == KeyEvent.KEYCODE_MEDIA_STOP) setState(controller[0], PlaybackState.STATE_PAUSED);
                return true;
            }
            Class<?> type = method.getReturnType();
            return method.getName().equals("asBinder") ? new Binder() : type == int.class ? 0 : type == long.class ? 0L : type == boolean.class ? false : null;
        });
        MediaSession.Token token = ReflectionHelpers.callConstructor(MediaSession.Token.class,
                ReflectionHelpers.ClassParameter.from(int.class, 0), ReflectionHelpers.ClassParameter.from(binder, session));
        controller[0] = new MediaController(app, token);
        shadowOf(controller[0]).setPackageName("com.example.player");
        setState(controller[0], PlaybackState.STATE_PLAYING);
        shadowOf(app.getSystemService(MediaSessionManager.class)).addController(controller[0]);
        return keys;
    }

    static void setState(MediaController controller, int state) {
        shadowOf(controller).setPlaybackState(new PlaybackState.Builder().setState(state, 0, 1).build());
    }

    @Test
    public void headsetPressReachesTheServiceOnceAsItsCommand() {
        WDService service = start();
        prefs.edit().putBoolean("HeadSetHookLong.Enable", true).apply();
        shadowOf(service.serviceThread.getLooper()).pause();

        press(service, KeyEvent.KEYCODE_HEADSETHOOK, 100);
        press(service, KeyEvent.KEYCODE_HEADSETHOOK, 1500);

        assertEquals(List.of("headset", "headset_hook"), tasks(service));
    }

    @Test
    public void eachKeyGivesItsCommandAndALongPressWithoutTheOptionIsAPress() {
        WDService service = start();
        shadowOf(service.serviceThread.getLooper()).pause();

        press(service, KeyEvent.KEYCODE_HEADSETHOOK, 1500);
        press(service, KeyEvent.KEYCODE_MEDIA_NEXT, 100);
        press(service, KeyEvent.KEYCODE_MEDIA_PREVIOUS, 100);
        press(service, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, 100);

        assertEquals(List.of("headset", "headset_next", "headset_prev", "headset2"), tasks(service));
    }

    @Test
    public void musicDucksWhileTheAppSpeaksAndMediaKeysReachThePlayer() throws Exception {
        List<Integer> keys = player();
        WDService service = start();

        service.doSpeak("hello");
        host.speechEngineReady();

        assertEquals(List.of("hello"), host.spoken());
        assertEquals(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK, shadowOf(am).getLastAudioFocusRequest().durationHint);
        assertEquals(shadowOf(am).getLastAudioFocusRequest().audioFocusRequest, shadowOf(am).getLastAbandonedAudioFocusRequest());
        assertEquals(List.of(), keys);

        service.mediaNext();
        service.mediaPrev();
        service.mediaPlayPause();
        service.mediaStop();
        service.mediaPlay();
        assertEquals(List.of(KeyEvent.KEYCODE_MEDIA_NEXT, KeyEvent.KEYCODE_MEDIA_PREVIOUS, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE,
                KeyEvent.KEYCODE_MEDIA_STOP, KeyEvent.KEYCODE_MEDIA_PLAY), keys);
    }

    @Test
    public void muteAllKeepsTheAppQuietUntilOffAndToneAndAlarmSoundAndStop() {
        WDService service = start();
        prefs.edit().putBoolean("Silencio.Enable", true).apply();
        service.doSpeak("one");
        service.playTone(ToneGenerator.TONE_PROP_NACK, 100);
        host.speechEngineReady();
        assertEquals(List.of(), host.spoken());
        assertEquals(List.of(), ShadowToneGenerator.getPlayedTones());

        prefs.edit().putBoolean("Silencio.Enable", false).apply();
        service.doSpeak("two");
        service.playTone(ToneGenerator.TONE_PROP_NACK, 100);
        host.idle();
        assertEquals(List.of("two"), host.spoken());
        assertEquals(ToneGenerator.TONE_PROP_NACK, ShadowToneGenerator.getPlayedTones().get(0).type());

        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)),
                new ShadowMediaPlayer.MediaInfo(2000, 0));
        am.setStreamVolume(AudioManager.STREAM_ALARM, 2, 0);
        service.playAlarm(true);
        assertTrue(WDService.ringertone.isPlaying());
        assertTrue(WDService.ringertone.isLooping());
        assertEquals(am.getStreamMaxVolume(AudioManager.STREAM_ALARM), am.getStreamVolume(AudioManager.STREAM_ALARM));
        service.playAlarm(false);
        assertNull(WDService.ringertone);
        assertEquals(2, am.getStreamVolume(AudioManager.STREAM_ALARM));
    }
}
