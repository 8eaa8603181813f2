package ar.com.wd.wdservice;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.AudioAttributes;
import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.AudioPlaybackConfiguration;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.media.ToneGenerator;
import android.media.session.MediaController;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.service.notification.NotificationListenerService;
import android.speech.tts.TextToSpeech;
import android.view.KeyEvent;
import android.view.ViewConfiguration;
import android.widget.Toast;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The core of the app: the notification listener that the system binds once notification access
 * is on, also started with the app's own intents (WDApplication.startServiceCommand). It owns the
 * speech engine, the handlers and the wake lock, and holds the state the other classes read.
 */
public class WDService extends NotificationListenerService implements SharedPreferences.OnSharedPreferenceChangeListener {

    public static final String TAG = "WDService";
    public static final String ACTION_RESTART = "ar.com.wd.wdservice.RESTART";
    public static final String ACTION_SPEAK = "ar.com.wd.wdservice.SPEAK";
    // Tells the open main screen that the status changed
    public static final String ACTION_MAIN = "ar.com.wd.wdservice.MAIN";
    public static final long WAKE_LOCK_TIME = 10000L;

    // The running service, null while it is not alive
    static volatile WDService instance = null;
    static volatile boolean ending = false;
    volatile boolean ready = false;

    // The preferences and the state kept in step with them
    public static mySharedPreferences sharedPreferences = null;
    public static volatile boolean isServiceEnable = true;
    public static volatile boolean isPaused = false;
    public static volatile Locale myLocale = null;

    // Main thread, service thread, and the queue of notification speech on the service thread
    public static Handler myHandler = null;
    public static Handler mServiceHandler = null;
    public static Handler notificationHandler = null;
    HandlerThread serviceThread = null;

    public static PowerManager.WakeLock wl = null;
    static volatile long endLockTime = 0L;

    // Speech: the stream in use (-1 none), its volume while speaking and the output it goes to
    public TTS tts = null;
    public static AudioManager am = null;
    public static volatile int currentStreamSpeak = -1;
    public static volatile int currentStreamVolume = -1;
    public static volatile int defaultAudioOutput = AudioDeviceInfo.TYPE_BUILTIN_SPEAKER;
    int savedStreamVolume = -1;
    AudioFocusRequest speechFocus = null;

    // The last status text sent to the main screen
    public static volatile String mainTitle = null;
    public static volatile String mainText = null;

    // Gives the audio focus back once speech is over
    final Runnable restoreMusic = new Runnable() {
        @Override
        public void run() {
            if (tts != null && !tts.isSpeaking()) {
                if (speechFocus != null && am != null) {
                    am.abandonAudioFocusRequest(speechFocus);
                }
                endSpeechAudio();
                tts.releaseTTS(false);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        ending = false;
        sharedPreferences = WDApplication.getSharedPreferences();
        readState();
        sharedPreferences.registerOnSharedPreferenceChangeListener(this);

        myHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 4 && msg.obj instanceof Runnable) {
                    ((Runnable) msg.obj).run();
                }
            }
        };
        serviceThread = new HandlerThread(TAG);
        serviceThread.start();
        mServiceHandler = new Handler(serviceThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 100) {
                    sendMainAction(null, null);
                }
            }
        };
        notificationHandler = new Handler(serviceThread.getLooper());

        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG + ":LOCK");
        wl.setReferenceCounted(false);
        am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        tts = new TTS(this);
        if (isServiceEnable) {
            tts.initTTS();
        }
        initAudio();
        ready = true;
        sendEmptyMessage(100);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_RESTART.equals(action)) {
            restart();
        } else if (ACTION_SPEAK.equals(action)) {
            doSpeak(intent.getStringExtra(Intent.EXTRA_TEXT));
        } else if (Intent.ACTION_MEDIA_BUTTON.equals(action)) {
            onMediaButton(intent);
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        ending = true;
        ready = false;
        sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
        endAudio();
        if (tts != null) {
            tts.removeTTS();
            tts.mServiceThread.quitSafely();
        }
        if (speechFocus != null) {
            am.abandonAudioFocusRequest(speechFocus);
        }
        serviceThread.quitSafely();
        if (wl.isHeld()) {
            wl.release();
        }
        instance = null;
        super.onDestroy();
        sendMainAction(null, null);
    }

    /**
     * Reads the stored state again and makes the speech engine ready when the service is on.
     */
    public void restart() {
        readState();
        if (isServiceEnable) {
            tts.initTTS();
        }
        sendEmptyMessage(100);
    }

    void readState() {
        isServiceEnable = sharedPreferences.getBoolean("WDService.Enable", true);
        isPaused = sharedPreferences.getBoolean("Paused.Enable", false);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        if ("WDService.Enable".equals(key) || "Paused.Enable".equals(key)) {
            readState();
            sendEmptyMessage(100);
        }
        onAudioPreference(key);
    }

    public boolean isReady() {
        return ready;
    }

    public static boolean isEnding() {
        return ending;
    }

    /**
     * Handlers
     */
    public void sendEmptyMessage(int what) {
        if (mServiceHandler != null) {
            mServiceHandler.removeMessages(what);
            mServiceHandler.sendEmptyMessage(what);
        }
    }

    /**
     * Sends the message first on its own handler (built on myHandler), so a follow-up runs before
     * other pending work.
     */
    public void sendMessageAtFrontOfQueue(Message message) {
        Handler handler = message.getTarget() != null ? message.getTarget() : myHandler;
        if (handler != null) {
            handler.sendMessageAtFrontOfQueue(message);
        }
    }

    public static Runnable postMainHandler(Runnable runnable, String tag) {
        return postDelayedMainHandler(runnable, 0, tag);
    }

    public static Runnable postDelayedMainHandler(Runnable runnable, int delay, String tag) {
        return myHandler != null && myHandler.postDelayed(runnable, delay) ? runnable : null;
    }

    public static Runnable postDelayedServiceHandler(Runnable runnable, int delay, String tag) {
        return mServiceHandler != null && mServiceHandler.postDelayed(runnable, delay) ? runnable : null;
    }

    public static void removeCallbacks(Runnable runnable) {
        if (myHandler != null) myHandler.removeCallbacks(runnable);
        if (mServiceHandler != null) mServiceHandler.removeCallbacks(runnable);
    }

    /**
     * Preferences
     */
    public boolean getBoolean(String key, boolean defValue) {
        return sharedPreferences.getBoolean(key, defValue);
    }

    public String getString(String key, String defValue) {
        return sharedPreferences.getString(key, defValue);
    }

    public void setString(String key, String value) {
        sharedPreferences.edit().putString(key, value).apply();
    }

    /**
     * The stored text, or defValue when none or blank is stored.
     */
    public String getNotEmptyString(String key, String defValue) {
        String value = getString(key, null);
        return value == null || value.trim().isEmpty() ? defValue : value;
    }

    /**
     * Writes the pending changes of the preferences to disk.
     */
    public void saveConfig() {
        sharedPreferences.edit().commit();
    }

    /**
     * The option label[.sub]suffix, as "Nivel.Enable" or "SpeechRecognition.Web.Enable", while
     * the service is on.
     */
    public boolean isLabelEnable(String label, String sub, String suffix) {
        return isServiceEnable && getBoolean(label + (sub != null ? "." + sub : "") + suffix, false);
    }

    /**
     * Locale
     */
    public static Locale getDefaultLocale() {
        Locale locale = WDApplication.getPreferedLocale();
        return locale != null ? locale : myLocale != null ? myLocale : Locale.getDefault();
    }

    public static String getStringLocale(int id) {
        return WDApplication.getStringLocale(id, instance);
    }

    public Locale getPreferedLocale() {
        return WDApplication.getPreferedLocale();
    }

    /**
     * The voice's language becomes the messages' language, unless pref "Language" names one.
     */
    public void setMyLocale(Locale locale) {
        myLocale = locale;
        if (WDApplication.getPreferedLocale() == null) {
            WDApplication.setMyResources(this, locale);
        }
    }

    /**
     * Text
     */
    public static String normalize(String text) {
        return NotificationObject.normalize(text);
    }

    public static boolean startsWith(String text, String start) {
        return NotificationObject.startsWith(text, start);
    }

    public static boolean startsWithIgnoreCase(String text, String start) {
        return NotificationObject.startsWithIgnoreCase(text, start);
    }

    public static boolean isEmpty(String text) {
        return NotificationObject.isEmpty(text);
    }

    /**
     * Permissions and features
     */
    public static boolean checkPermission(Context context, String permission) {
        return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    public boolean checkPermission(String permission) {
        return checkPermission(this, permission);
    }

    public boolean hasSystemFeature(String feature) {
        return getPackageManager().hasSystemFeature(feature);
    }

    /**
     * Wake lock
     */
    public long getLockTime() {
        return endLockTime;
    }

    public boolean wakeLockAcquire(String tag, long milis) {
        if (wl == null || milis <= 0) return false;
        wl.acquire(milis);
        endLockTime = SystemClock.elapsedRealtime() + milis;
        return true;
    }

    /**
     * Takes the lock for at least milis (10 s at the least) unless it is held that long already.
     */
    public boolean keepWake(String tag, long milis) {
        if (wl != null && (!wl.isHeld() || endLockTime - SystemClock.elapsedRealtime() < milis)) {
            return wakeLockAcquire(tag, Math.max(milis, WAKE_LOCK_TIME));
        }
        return false;
    }

    public boolean ensureWake(String tag) {
        return keepWake(tag, WAKE_LOCK_TIME);
    }

    public static void sleep(long milis) {
        try {
            Thread.sleep(milis);
        } catch (InterruptedException ignored) {
        }
    }

    /**
     * Speech
     */
    public boolean doSpeak(String text) {
        return doSpeak(text, true, AudioManager.STREAM_MUSIC, TextToSpeech.QUEUE_ADD, null);
    }

    /**
     * Queues the text for the speech engine, which holds it until it is ready.
     *
     * @param postMessage sent after the text is spoken
     */
    public boolean doSpeak(String text, boolean split, int stream, int queueMode, Message postMessage) {
        if (!isServiceEnable || ending || text == null || tts == null) return false;
        if (isAllMuted) return false;
        tts.initTTS();
        Message message = tts.obtainMessage(TTS.messageTTS.getInstance(text, split, stream, queueMode, postMessage));
        keepWake("doSpeak", WAKE_LOCK_TIME);
        return message != null && tts.ttsHandler.sendMessage(message);
    }

    /**
     * @param wait waits until the engine stopped
     * @return with wait, true if audible speech was stopped
     */
    public boolean cancelSpeak(boolean wait) {
        if (tts == null) return false;
        return wait ? tts.cancelSpeak() : tts.cancelSpeakTTS();
    }

    public void waitForSpeak(int milis) {
        long end = System.currentTimeMillis() + milis;
        synchronized (TTS.inSpeak) {
            long rest;
            while (tts != null && tts.isSpeaking() && (rest = end - System.currentTimeMillis()) > 0) {
                try {
                    TTS.inSpeak.wait(rest);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }

    public boolean isBusy() {
        return tts != null && tts.isSpeaking();
    }

    /**
     * Speaks the message when speak is set.
     *
     * @return 1 if the message was queued to speak, else 0
     */
    public int doMessage(String msg, boolean speak) {
        return msg != null && !msg.isEmpty() && speak && doSpeak(msg) ? 1 : 0;
    }

    public void showToast(final String msg) {
        postMainHandler(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(WDService.this, msg, Toast.LENGTH_LONG).show();
            }
        }, "showToast");
    }

    /**
     * Shows the status text on the main screen; with no text it only refreshes the screen.
     */
    public boolean sendMainAction(String title, String msg) {
        if (msg != null) {
            mainTitle = title;
            mainText = msg;
        }
        sendBroadcast(new Intent(ACTION_MAIN).setPackage(getPackageName()));
        return true;
    }

    /**
     * Audio around speech: speech takes the audio focus (music ducks) and sets its stream to the
     * volume of the settings; both go back after it.
     */
    public void setDelayMusic() {
        cancelDelayMusic();
        requestSpeechFocus();
    }

    public void cancelDelayMusic() {
        if (mServiceHandler != null) mServiceHandler.removeCallbacks(restoreMusic);
    }

    public void onTaskDone(int delay) {
        cancelDelayMusic();
        if (mServiceHandler != null) mServiceHandler.postDelayed(restoreMusic, delay);
    }

    void requestSpeechFocus() {
        if (speechFocus == null) {
            speechFocus = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
                    .setAudioAttributes(new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_ASSISTANT)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                            .build())
                    .build();
        }
        am.requestAudioFocus(speechFocus);
    }

    public void setCurrentStream(int stream, boolean start) {
        if (start) {
            cancelDelayMusic();
            requestSpeechFocus();
            startSpeechAudio();
            savedStreamVolume = am.getStreamVolume(stream);
            currentStreamSpeak = stream;
            setCurrentSpeakVolume();
        } else {
            if (savedStreamVolume >= 0) {
                am.setStreamVolume(stream, savedStreamVolume, 0);
            }
            savedStreamVolume = -1;
            currentStreamSpeak = -1;
        }
    }

    public void setCurrentSpeakVolume() {
        int stream = currentStreamSpeak;
        if (stream != -1) {
            defaultAudioOutput = getAudioOutput();
            currentStreamVolume = Math.round(am.getStreamMaxVolume(stream) * getVolumeFactor(stream, defaultAudioOutput));
            am.setStreamVolume(stream, currentStreamVolume, 0);
            tts.setAudioGain(sharedPreferences.getInt("SpeakNotificationVolumeGain", 0));
        }
    }

    public void setCurrentMusicVolume() {
        requestSpeechFocus();
    }

    /**
     * The output speech goes to: a Bluetooth headset, else a wired one, else the speaker.
     */
    int getAudioOutput() {
        int output = AudioDeviceInfo.TYPE_BUILTIN_SPEAKER;
        for (AudioDeviceInfo device : am.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
            int type = device.getType();
            if (type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP || type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO) {
                return type;
            }
            if (type == AudioDeviceInfo.TYPE_WIRED_HEADSET || type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES) {
                output = type;
            }
        }
        return output;
    }

    /**
     * The speech volume of the settings for the output, from 0 to 1 (stored in steps of 0..10).
     */
    public float getVolumeFactor(int stream, int output) {
        int step;
        if (output == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP || output == AudioDeviceInfo.TYPE_BLUETOOTH_SCO) {
            step = sharedPreferences.getInt("SpeakNotificationVolumeBT", 5);
        } else if (output == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER) {
            step = sharedPreferences.getInt("SpeakNotificationVolumeSpeaker", 2);
        } else {
            step = sharedPreferences.getInt("SpeakNotificationVolume", 5);
        }
        return step / 10f;
    }

    /** Audio, music, media keys and Bluetooth */
    // Service handler message: a command for myActions, obj = {loc, cmd}
    public static final int MSG_TASK = 1;
    // The device callback registered with the AudioManager (a myAudioDeviceCallback)
    public static Object audioCallback = null;
    // Music was playing when speech took the headset's voice link, and was paused for it
    public static volatile boolean oldMusicState = false;
    // Music lost the audio focus to the app (requestAudioFocus) and waits to be resumed
    public static volatile boolean musicLostFocus = false;
    // Options: the volume and headset keys drive the music ("VolumeChange.Enable"), the volume
    // keys skip tracks ("Musica.Enable")
    public static volatile boolean volumeChangeMusic = true;
    public static volatile boolean volumeMusicEnable = false;
    // "Silencio.Enable": the app stays quiet
    public static volatile boolean isAllMuted = false;
    // "Altavoces.Enable": speech and calls keep the speaker on
    public static volatile boolean speakerAlwaysOn = false;
    // An alarm clock of another app is sounding
    public static volatile boolean isAlarmActive = false;
    // The find-my-phone alarm while it sounds
    public static volatile MediaPlayer ringertone = null;
    public wdBlueTooth bt = null;
    MediaButtonReceiver mediaButtons = null;
    AudioFocusRequest musicFocus = null;
    volatile int audioFocus = AudioManager.AUDIOFOCUS_LOSS;
    int savedAlarmVolume = -1;

    /**
     * Keeps the attached audio devices, so the Bluetooth voice device can be chosen.
     */
    public static class myAudioDeviceCallback extends AudioDeviceCallback {
        final List<AudioDeviceInfo> devices = new CopyOnWriteArrayList<>();

        @Override
        public void onAudioDevicesAdded(AudioDeviceInfo[] added) {
            devices.addAll(Arrays.asList(added));
        }

        @Override
        public void onAudioDevicesRemoved(AudioDeviceInfo[] removed) {
            devices.removeAll(Arrays.asList(removed));
        }

        /**
         * An attached device of that type (AudioDeviceInfo.TYPE_*), or null.
         */
        public AudioDeviceInfo getAudioDeviceInfo(int type) {
            for (AudioDeviceInfo device : devices) {
                if (device.getType() == type) return device;
            }
            return null;
        }
    }

    final BroadcastReceiver btReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onBluetoothState(intent);
        }
    };

    final AudioManager.AudioPlaybackCallback playbackCallback = new AudioManager.AudioPlaybackCallback() {
        @Override
        public void onPlaybackConfigChanged(List<AudioPlaybackConfiguration> configs) {
            boolean alarm = false;
            for (AudioPlaybackConfiguration config : configs) {
                alarm |= config.getAudioAttributes().getUsage() == AudioAttributes.USAGE_ALARM;
            }
            isAlarmActive = alarm && ringertone == null;
        }
    };

    /**
     * Builds the audio parts at start: options, device and playback callbacks, the Bluetooth
     * headset link, the receiver of its state and the media session that takes the headset keys.
     */
    void initAudio() {
        oldMusicState = false;
        musicLostFocus = false;
        isAllMuted = getBoolean("Silencio.Enable", false);
        speakerAlwaysOn = getBoolean("Altavoces.Enable", false);
        volumeChangeMusic = getBoolean("VolumeChange.Enable", true);
        volumeMusicEnable = getBoolean("Musica.Enable", false);
        myAudioDeviceCallback callback = new myAudioDeviceCallback();
        am.registerAudioDeviceCallback(callback, myHandler);
        audioCallback = callback;
        am.registerAudioPlaybackCallback(playbackCallback, myHandler);
        IntentFilter filter = new IntentFilter("ar.com.wd.wdservice.BT");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(btReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(btReceiver, filter);
        }
        bt = new wdBlueTooth(this);
        bt.setBluetoothEnable(getBoolean("BlueTooth.Enable", false));
        mediaButtons = MediaButtonReceiver.getInstance(this);
        setMediaButtons();
    }

    void endAudio() {
        playAlarm(false);
        unregisterReceiver(btReceiver);
        bt.setBluetoothEnable(false);
        bt.end();
        mediaButtons.removeMediaReceivers();
        am.unregisterAudioDeviceCallback((AudioDeviceCallback) audioCallback);
        am.unregisterAudioPlaybackCallback(playbackCallback);
        if (musicFocus != null) am.abandonAudioFocusRequest(musicFocus);
    }

    /**
     * While the service is on, its session plays silence to get the headset keys; else the
     * session is released and the keys come back through the MediaButtonReceiver broadcast.
     */
    void setMediaButtons() {
        if (isServiceEnable) {
            mediaButtons.registerMediaReceivers();
            mediaButtons.playMusic(MediaButtonReceiver.MUSIC_START);
        } else {
            mediaButtons.playMusic(MediaButtonReceiver.MUSIC_STOP);
            mediaButtons.releaseMediaSession();
        }
    }

    void onAudioPreference(String key) {
        if ("Silencio.Enable".equals(key)) {
            muteAll(getBoolean(key, false));
        } else if ("BlueTooth.Enable".equals(key)) {
            bt.setBluetoothEnable(getBoolean(key, false));
        } else if ("Altavoces.Enable".equals(key)) {
            speakerAlwaysOn = getBoolean(key, false);
        } else if ("VolumeChange.Enable".equals(key)) {
            volumeChangeMusic = getBoolean(key, true);
        } else if ("Musica.Enable".equals(key)) {
            volumeMusicEnable = getBoolean(key, false);
        } else if ("WDService.Enable".equals(key)) {
            setMediaButtons();
        }
    }

    /**
     * A headset or media key forwarded by MediaButtonReceiver: both key-down and key-up arrive,
     * the command goes on the key-up, so once per press. A long press of the hook button gives
     * "headset_hook" when "HeadSetHookLong.Enable" is on.
     */
    void onMediaButton(Intent intent) {
        KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
        if (event == null || event.getAction() != KeyEvent.ACTION_UP) return;
        String cmd;
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_HEADSETHOOK:
                boolean longPress = event.getEventTime() - event.getDownTime() >= ViewConfiguration.getLongPressTimeout();
                cmd = longPress && getBoolean("HeadSetHookLong.Enable", false) ? "headset_hook" : "headset";
                break;
            case KeyEvent.KEYCODE_MEDIA_NEXT:
                cmd = "headset_next";
                break;
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                cmd = "headset_prev";
                break;
            default:
                cmd = "headset2";
        }
        doTask("", cmd);
    }

    /**
     * Hands the command to the service thread, where myActions runs it.
     */
    public void doTask(String loc, String cmd) {
        if (mServiceHandler != null) {
            mServiceHandler.obtainMessage(MSG_TASK, new String[]{loc, cmd}).sendToTarget();
        }
    }

    /**
     * The state the Bluetooth helper broadcasts (ar.com.wd.wdservice.BT): the address of the
     * connected headset is kept for the settings, then the status is refreshed.
     */
    void onBluetoothState(Intent intent) {
        String mac = intent.getStringExtra("a2dp_mac");
        if (mac == null) mac = intent.getStringExtra("headset_mac");
        setString("bluetooth_address", mac != null ? mac : "");
        sendEmptyMessage(100);
    }

    public void resetBluetoothVoice() {
        bt.resetBluetoothVoice();
    }

    /**
     * Speech goes through the headset's voice link while one is connected; music that plays
     * then is paused (the link takes the headset from it) and resumed after the speech.
     */
    void startSpeechAudio() {
        boolean music = isMusic();
        if (bt != null && bt.setBlueToothVoice(true) && music && !oldMusicState) {
            oldMusicState = true;
            mediaKey(KeyEvent.KEYCODE_MEDIA_PAUSE);
        }
    }

    void endSpeechAudio() {
        if (bt != null) bt.setBlueToothVoice(false);
        if (oldMusicState) restorePlay();
    }

    /**
     * The session of another app's player, the most recent first; null without one or without
     * notification access.
     */
    MediaController getMusicController() {
        try {
            MediaSessionManager manager = (MediaSessionManager) getSystemService(Context.MEDIA_SESSION_SERVICE);
            for (MediaController controller : manager.getActiveSessions(new ComponentName(this, WDService.class))) {
                if (!getPackageName().equals(controller.getPackageName())) return controller;
            }
        } catch (SecurityException ignored) {
        }
        return null;
    }

    /**
     * Music of another app plays: its session says so, or, while the app is silent, the
     * music stream is active.
     */
    public boolean isMusic() {
        MediaController controller = getMusicController();
        PlaybackState state = controller != null ? controller.getPlaybackState() : null;
        return state != null && state.getState() == PlaybackState.STATE_PLAYING || !isBusy() && am.isMusicActive();
    }

    /**
     * Music plays and nothing else: no speech, call or alarm.
     */
    public boolean isOnlyMusicActive() {
        return isMusic() && !isBusy() && ringertone == null && am.getMode() == AudioManager.MODE_NORMAL;
    }

    /**
     * Sends the key (pressed and released) to the player's session.
     */
    boolean mediaKey(int keyCode) {
        MediaController controller = getMusicController();
        return controller != null && controller.dispatchMediaButtonEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode))
                && controller.dispatchMediaButtonEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
    }

    public void mediaNext() {
        mediaKey(KeyEvent.KEYCODE_MEDIA_NEXT);
    }

    public void mediaPrev() {
        mediaKey(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
    }

    public void mediaPlay() {
        mediaKey(KeyEvent.KEYCODE_MEDIA_PLAY);
    }

    public void mediaPlayPause() {
        mediaKey(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
    }

    public void mediaStop() {
        mediaKey(KeyEvent.KEYCODE_MEDIA_STOP);
    }

    /**
     * The app takes the audio focus from the music until restorePlay.
     */
    public int requestAudioFocus() {
        if (musicFocus == null) {
            musicFocus = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                    .setOnAudioFocusChangeListener(new AudioManager.OnAudioFocusChangeListener() {
                        @Override
                        public void onAudioFocusChange(int focusChange) {
                            audioFocus = focusChange;
                            if (focusChange != AudioManager.AUDIOFOCUS_GAIN) musicLostFocus = false;
                        }
                    }, myHandler)
                    .build();
        }
        boolean music = isMusic();
        int result = am.requestAudioFocus(musicFocus);
        if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            audioFocus = AudioManager.AUDIOFOCUS_GAIN;
            musicLostFocus = music;
        }
        return result;
    }

    /**
     * The focus the app holds for the music: AUDIOFOCUS_GAIN, or the last loss.
     */
    public int getAudioFocus() {
        return audioFocus;
    }

    /**
     * Gives the focus back to the music and plays it again if it did not resume by itself.
     */
    public void restorePlay() {
        if (musicFocus != null) am.abandonAudioFocusRequest(musicFocus);
        audioFocus = AudioManager.AUDIOFOCUS_LOSS;
        musicLostFocus = false;
        oldMusicState = false;
        if (!isMusic()) mediaPlay();
    }

    /**
     * While the app speaks, puts its stream back to the speech volume (a volume key used as a
     * command changed it).
     */
    public void restoreStreamVolume() {
        int stream = currentStreamSpeak;
        if (stream != -1 && currentStreamVolume >= 0) {
            am.setStreamVolume(stream, currentStreamVolume, 0);
        }
    }

    /**
     * Puts the speech stream back to its volume before the speech, the audio mode to normal and
     * the speaker as "Altavoces.Enable" says.
     */
    public void restoreStreamToNormal() {
        int stream = currentStreamSpeak;
        if (stream != -1 && savedStreamVolume >= 0) {
            am.setStreamVolume(stream, savedStreamVolume, 0);
        }
        if (am.getMode() == AudioManager.MODE_IN_COMMUNICATION) {
            am.setMode(AudioManager.MODE_NORMAL);
        }
        am.setSpeakerphoneOn(speakerAlwaysOn);
    }

    /**
     * "Mute all": no speech, tone or sound effect until it is turned off.
     */
    public void muteAll(boolean mute) {
        isAllMuted = mute;
        if (mute) cancelSpeak(false);
    }

    public void playTone(int tone) {
        playTone(tone, 300);
    }

    /**
     * Plays a ToneGenerator tone (TONE_*) for the time given, unless all is muted.
     */
    public void playTone(int tone, int milis) {
        if (isAllMuted) return;
        final ToneGenerator generator = new ToneGenerator(AudioManager.STREAM_MUSIC, ToneGenerator.MAX_VOLUME);
        generator.startTone(tone, milis);
        postDelayedMainHandler(new Runnable() {
            @Override
            public void run() {
                generator.release();
            }
        }, milis + 100, "playTone");
    }

    /**
     * The find-my-phone alarm: the sound of "AlarmRingtone" (else the alarm's) loops at full
     * alarm volume until it is turned off.
     */
    public void playAlarm(boolean on) {
        if (ringertone != null) {
            ringertone.stop();
            ringertone.release();
            ringertone = null;
            am.setStreamVolume(AudioManager.STREAM_ALARM, savedAlarmVolume, 0);
        }
        if (!on) return;
        String sound = getString("AlarmRingtone", null);
        Uri uri = isEmpty(sound) ? RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM) : Uri.parse(sound);
        MediaPlayer player = new MediaPlayer();
        try {
            player.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM).build());
            player.setDataSource(this, uri);
            player.setLooping(true);
            player.prepare();
            savedAlarmVolume = am.getStreamVolume(AudioManager.STREAM_ALARM);
            am.setStreamVolume(AudioManager.STREAM_ALARM, am.getStreamMaxVolume(AudioManager.STREAM_ALARM), 0);
            player.start();
            ringertone = player;
        } catch (Exception e) {
            player.release();
        }
    }

    /**
     * Plays an AudioManager.FX_* sound, unless all is muted.
     */
    public void doSoundEffect(int effect) {
        if (!isAllMuted) am.playSoundEffect(effect);
    }

    /**
     * An installed app by its label (accents and case aside) or package name.
     */
    public static ApplicationInfo searchAppByName(Context context, String name) {
        PackageManager pm = context.getPackageManager();
        String wanted = normalize(name);
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        for (ResolveInfo info : pm.queryIntentActivities(main, 0)) {
            ApplicationInfo app = info.activityInfo.applicationInfo;
            if (app.packageName.equals(name) || normalize(app.loadLabel(pm).toString()).equals(wanted)) return app;
        }
        return null;
    }

    /**
     * Opens an app: "musica" and "radio" are the apps named in "Applic.musica" and
     * "Applic.radio", any other name an app's label.
     */
    public boolean startApp(String name) {
        ApplicationInfo app = searchAppByName(this, getNotEmptyString("Applic." + name, name));
        Intent intent = app != null ? getPackageManager().getLaunchIntentForPackage(app.packageName) : null;
        return intent != null && startActivityNewTask(intent);
    }

    /**
     * Opens the device's music app.
     */
    public boolean launchAppMusic() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_APP_MUSIC);
        return intent.resolveActivity(getPackageManager()) != null && startActivityNewTask(intent);
    }

    boolean startActivityNewTask(Intent intent) {
        try {
            startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
