package ar.com.wd.wdservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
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
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.media.ToneGenerator;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.os.Binder;
import android.os.Looper;
import android.os.Message;
import android.speech.tts.TextToSpeech;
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
        // the service's session takes the keys while it is on, and hands them back when off
        assertTrue(MediaButtonReceiver.mSession.isActive());
        prefs.edit().putBoolean("WDService.Enable", false).apply();
        assertFalse(MediaButtonReceiver.mSession.isActive());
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

    /**
     * The adapter is on with headset and A2DP profiles; returns the headset's audio states as
     * the headset reports them.
     */
    List<Integer> bluetoothOn(BluetoothHeadset headset, BluetoothA2dp a2dp) {
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter).setProfileProxy(BluetoothProfile.HEADSET, headset);
        shadowOf(adapter).setProfileProxy(BluetoothProfile.A2DP, a2dp);
        shadowOf(am).setIsBluetoothScoAvailableOffCall(true);
        prefs.edit().putBoolean("BlueTooth.Enable", true).apply();
        List<Integer> states = new CopyOnWriteArrayList<>();
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                states.add(intent.getIntExtra(BluetoothProfile.EXTRA_STATE, -1));
            }
        }, new IntentFilter(BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED));
        return states;
    }

    /**
     * The system says a profile of the device connected or disconnected.
     */
    void connection(WDService service, String action, int state) {
        app.sendBroadcast(new Intent(action).putExtra(BluetoothProfile.EXTRA_STATE, state).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(service.bt.myLooper).idle();
        host.idle();
    }

    @Test
    public void bluetoothHeadsetReachesTheServiceAndSpeechGoesThroughItsVoiceLink() throws Exception {
        BluetoothHeadset headset = Shadow.newInstanceOf(BluetoothHeadset.class);
        BluetoothA2dp a2dp = Shadow.newInstanceOf(BluetoothA2dp.class);
        List<Integer> audio = bluetoothOn(headset, a2dp);
        List<Integer> keys = player();
        WDService service = start();

        shadowOf(a2dp).addDevice(device, BluetoothProfile.STATE_CONNECTED);
        shadowOf(headset).addConnectedDevice(device);
        connection(service, BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED, BluetoothProfile.STATE_CONNECTED);
        connection(service, BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED, BluetoothProfile.STATE_CONNECTED);
        assertEquals("00:11:22:33:44:55", prefs.getString("bluetooth_address", null));

        service.doSpeak("hello");
        host.speechEngineReady();
        assertEquals(List.of("hello"), host.spoken());
        // the voice link opened for the speech and closed after it; the music paused meanwhile
        assertEquals(List.of(BluetoothHeadset.STATE_AUDIO_CONNECTING, BluetoothHeadset.STATE_AUDIO_CONNECTED,
                BluetoothHeadset.STATE_AUDIO_DISCONNECTED), audio);
        assertEquals(List.of(KeyEvent.KEYCODE_MEDIA_PAUSE, KeyEvent.KEYCODE_MEDIA_PLAY), keys);

        shadowOf(headset).removeDevice(device);
        shadowOf(a2dp).removeDevice(device);
        connection(service, BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED, BluetoothProfile.STATE_DISCONNECTED);
        connection(service, BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED, BluetoothProfile.STATE_DISCONNECTED);
        assertEquals("", prefs.getString("bluetooth_address", null));
    }

    @Test
    public void headsetWithoutA2dpGetsItsVoiceLinkAgainOnReconnect() {
        BluetoothHeadset headset = Shadow.newInstanceOf(BluetoothHeadset.class);
        List<Integer> audio = bluetoothOn(headset, Shadow.newInstanceOf(BluetoothA2dp.class));
        WDService service = start();

        for (int i = 0; i < 2; i++) {
            shadowOf(headset).addConnectedDevice(device);
            connection(service, BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED, BluetoothProfile.STATE_CONNECTED);
            // the headset going away drops its link
            headset.stopVoiceRecognition(device);
            shadowOf(headset).removeDevice(device);
            connection(service, BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED, BluetoothProfile.STATE_DISCONNECTED);
        }
        assertEquals(List.of(BluetoothHeadset.STATE_AUDIO_CONNECTING, BluetoothHeadset.STATE_AUDIO_CONNECTED, BluetoothHeadset.STATE_AUDIO_DISCONNECTED,
                BluetoothHeadset.STATE_AUDIO_CONNECTING, BluetoothHeadset.STATE_AUDIO_CONNECTED, BluetoothHeadset.STATE_AUDIO_DISCONNECTED), audio);
    }

    @Test
    public void turningBluetoothOffClosesTheHeadsetVoiceLink() {
        BluetoothHeadset headset = Shadow.newInstanceOf(BluetoothHeadset.class);
        bluetoothOn(headset, Shadow.newInstanceOf(BluetoothA2dp.class));
        WDService service = start();
        shadowOf(headset).addConnectedDevice(device);
        connection(service, BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED, BluetoothProfile.STATE_CONNECTED);
        assertTrue(headset.isAudioConnected(device));

        prefs.edit().putBoolean("BlueTooth.Enable", false).apply();
        host.idle();
        assertFalse(headset.isAudioConnected(device));
    }

    @Test
    public void headsetConnectedBeforeTheStartGetsItsVoiceLinkAndItsStateStaysInTheApp() {
        BluetoothHeadset headset = Shadow.newInstanceOf(BluetoothHeadset.class);
        List<Integer> audio = bluetoothOn(headset, Shadow.newInstanceOf(BluetoothA2dp.class));
        shadowOf(headset).addConnectedDevice(device);
        start();
        assertEquals(List.of(BluetoothHeadset.STATE_AUDIO_CONNECTING, BluetoothHeadset.STATE_AUDIO_CONNECTED), audio);
        assertEquals("00:11:22:33:44:55", prefs.getString("bluetooth_address", null));
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            if (sent.getAction().equals("ar.com.wd.wdservice.BT")) assertEquals(app.getPackageName(), sent.getPackage());
        }
    }

    @Test
    public void silencePlaysAgainAfterAStopWhilePaused() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        start();
        MediaButtonReceiver keys = MediaButtonReceiver.mediaButtonReceiver;
        MediaPlayer player = keys.mediaPlayer;
        // as on a phone, a call the player's state does not take throws
        shadowOf(player).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        MediaSession.Callback session = MediaButtonReceiver.mediaSessionCallback;
        session.onPause();
        session.onStop();
        session.onPlay();
        host.idle();
        assertSame(player, keys.mediaPlayer);
        assertTrue(player.isPlaying());
    }

    @Test
    public void engineLetGoBeforeItIsReadyIsShutDownAndTheNextSpeechStillSpoken() {
        start();
        TextToSpeech engine = TTS.textToSpeech;
        host.deliverStartsOf(new Intent("ar.com.wd.wdservice.SEND").putExtra(Intent.EXTRA_TEXT, "nothing"));
        assertTrue(shadowOf(engine).isShutdown());

        host.service.get().doSpeak("hello");
        host.speechEngineReady();
        assertEquals(List.of("hello"), host.spoken());
    }

    @Test
    public void muteWhileTheEngineStartsKeepsItsStart() {
        start();
        shadowOf(TTS.tts.mServiceThread.getLooper()).pause();
        shadowOf(TTS.textToSpeech).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        prefs.edit().putBoolean("Silencio.Enable", true).apply();
        prefs.edit().putBoolean("Silencio.Enable", false).apply();
        shadowOf(TTS.tts.mServiceThread.getLooper()).unPause();
        host.service.get().doSpeak("hello");
        host.idle();
        assertEquals(List.of("hello"), host.spoken());
        assertFalse(TTS.tts.isSpeaking());
    }

    void install(String pack, String label, String category) {
        ApplicationInfo info = new ApplicationInfo();
        info.packageName = pack;
        info.nonLocalizedLabel = label;
        PackageInfo packageInfo = new PackageInfo();
        packageInfo.packageName = pack;
        packageInfo.applicationInfo = info;
        shadowOf(app.getPackageManager()).installPackage(packageInfo);
        ComponentName main = new ComponentName(pack, pack + ".Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(category);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, filter);
    }

    @Test
    public void musicOrRadioAppNamedInTheSettingsIsOpened() throws Exception {
        install("com.example.radio", "Radio FM", Intent.CATEGORY_LAUNCHER);
        install("com.example.music", "Tunes", Intent.CATEGORY_APP_MUSIC);
        prefs.edit().putString("Applic.radio", "radio fm").apply();
        WDService service = start();

        assertTrue(service.startApp("radio"));
        assertEquals("com.example.radio", shadowOf(app).getNextStartedActivity().getComponent().getPackageName());
        assertTrue(service.launchAppMusic());
        assertTrue(shadowOf(app).getNextStartedActivity().hasCategory(Intent.CATEGORY_APP_MUSIC));
        assertFalse(service.startApp("musica"));
    }
}
