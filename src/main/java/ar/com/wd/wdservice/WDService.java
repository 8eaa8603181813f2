package ar.com.wd.wdservice;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.RemoteInput;
import android.app.SearchManager;
import android.app.admin.DevicePolicyManager;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.location.Location;
import android.location.LocationManager;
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
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.AlarmClock;
import android.provider.Settings;
import android.provider.Telephony;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.telecom.TelecomManager;
import android.telephony.PhoneNumberUtils;
import android.telephony.PhoneStateListener;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.ViewConfiguration;
import android.webkit.ValueCallback;
import android.widget.RemoteViews;
import android.widget.Toast;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The core of the app: the notification listener that the system binds once notification access
 * is on, also started with the app's own intents (WDApplication.startServiceCommand). It owns the
 * speech engine, the handlers and the wake lock, and holds the state the other classes read.
 */
public class WDService extends NotificationListenerService implements SharedPreferences.OnSharedPreferenceChangeListener,
        geoLocation.geoLocationListener {

    public static final String TAG = "WDService";
    public static final String ACTION_RESTART = "ar.com.wd.wdservice.RESTART";
    public static final String ACTION_SPEAK = "ar.com.wd.wdservice.SPEAK";
    public static final String ACTION_SEND = "ar.com.wd.wdservice.SEND";
    // Sent by the settings screen with the permissions just granted
    public static final String ACTION_PERMISSION_CHANGE = "ar.com.wd.wdservice.permission_change";
    // Tells the open main screen that the status changed
    public static final String ACTION_MAIN = "ar.com.wd.wdservice.MAIN";
    /**
     * The shortest hold keepWake takes: any smaller request is raised to 10 s.
     */
    public static final long WAKE_LOCK_TIME = 10000L;

    // The running service, null while it is not alive
    static volatile WDService instance = null;
    /**
     * Set in onDestroy and shuttdown; queueSpeak refuses text while it is set.
     */
    static volatile boolean ending = false;
    /**
     * True only between the end of onCreate, when all parts exist, and the start of onDestroy.
     */
    volatile boolean ready = false;

    // The preferences and the state kept in step with them
    public static mySharedPreferences sharedPreferences = null;
    /**
     * Read from "WDService.Enable" by readState. setService changes it for the current run without
     * storing it.
     */
    public static volatile boolean isServiceEnable = true;
    public static volatile boolean isPaused = false;
    public static volatile Locale myLocale = null;

    // Main thread, service thread, and the queue of notification speech on the service thread
    public static Handler myHandler = null;
    public static Handler mServiceHandler = null;
    public static Handler notificationHandler = null;
    HandlerThread serviceThread = null;

    /**
     * Not reference counted, so one release frees it however many times it was acquired.
     */
    public static PowerManager.WakeLock wl = null;
    /**
     * elapsedRealtime in ms at which the timed hold ends. Long.MAX_VALUE marks the untimed hold of
     * setAlwaysActive.
     */
    static volatile long endLockTime = 0L;

    // Speech: the stream in use (-1 none), its volume while speaking and the output it goes to
    public TTS tts = null;
    public static AudioManager am = null;
    public static volatile int currentStreamSpeak = -1;
    public static volatile int currentStreamVolume = -1;
    public static volatile int defaultAudioOutput = AudioDeviceInfo.TYPE_BUILTIN_SPEAKER;
    /**
     * The stream's volume before speech changed it; -1 when none is saved.
     */
    int savedStreamVolume = -1;
    AudioFocusRequest speechFocus = null;

    // The last status text sent to the main screen
    public static volatile String mainTitle = null;
    public static volatile String mainText = null;

    // Gives the audio focus back once speech is over
    final Runnable restoreMusic = new Runnable() {
        @Override
        public void run() {
            // While speech still runs nothing is done, and the focus and the headset voice link
            // stay.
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
        // Set first, so WDApplication.isRunning and getLabelKeyFromPK see the service during the
        // rest of setup.
        instance = this;
        ending = false;
        sharedPreferences = WDApplication.getSharedPreferences();
        // Read before the handlers and the speech engine are built, since both depend on
        // isServiceEnable.
        readState();
        sharedPreferences.registerOnSharedPreferenceChangeListener(this);

        myHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // A message of what 4 carries a Runnable in obj. This lets a Message from
                // obtainMessage(4, runnable) serve as the follow-up of doSpeak and run on the main
                // thread.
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
                // 100 only refreshes the main screen (no new text), 102 readies the speech engine
                // while the service is on, and MSG_TASK runs a command.
                if (msg.what == 100) {
                    sendMainAction(null, null);
                } else if (msg.what == 102 && isServiceEnable) {
                    tts.initTTS();
                } else if (msg.what == MSG_TASK) {
                    String[] task = (String[]) msg.obj;
                    myActions.getInstance(WDService.this).doActions(task[0], task[1]);
                }
            }
        };
        // Shares the service thread, so delayed notification speech runs in order with commands.
        notificationHandler = new Handler(serviceThread.getLooper());

        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG + ":LOCK");
        // With reference counting off, a new acquire(timeout) replaces the old timeout instead of
        // stacking, and one release frees the lock.
        wl.setReferenceCounted(false);
        // After wl exists, which setAlwaysActive uses.
        setAlwaysActive();
        am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        IntentFilter telephonyFilter = new IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        telephonyFilter.addAction(Telephony.Sms.Intents.SMS_RECEIVED_ACTION);
        // Exported so the system's phone state and SMS broadcasts reach it.
        registerReceiver(telephonyReceiver, telephonyFilter, Context.RECEIVER_EXPORTED);
        emergencySmsCapable = isSmsCapable();

        tts = new TTS(this);
        if (isServiceEnable) {
            tts.initTTS();
        }
        // After the speech engine is built: the audio parts call back into speech state.
        initAudio();
        checkHour();
        ready = true;
        initStatus();
        // The main screen, if open, is told the service is now running.
        sendEmptyMessage(100);
        keepAlive();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent is null when the system restarts the service after killing it (START_STICKY);
        // nothing is run then.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_RESTART.equals(action)) {
            restart();
        } else if (ACTION_SPEAK.equals(action)) {
            doSpeak(intent.getStringExtra(Intent.EXTRA_TEXT));
        } else if (ACTION_SEND.equals(action)) {
            String text = intent.getStringExtra(Intent.EXTRA_TEXT);
            // The "texto" extra is read only when EXTRA_TEXT is missing; with neither, nothing
            // runs.
            if (text == null) text = intent.getStringExtra("texto");
            if (text != null) doTask("", text);
        } else if (Intent.ACTION_MEDIA_BUTTON.equals(action)) {
            onMediaButton(intent);
        } else if (ACTION_WIDGET_ON.equals(action) || ACTION_WIDGET_OFF.equals(action)) {
            setWidgets(ACTION_WIDGET_ON.equals(action));
        } else if (ACTION_PERMISSION_CHANGE.equals(action)) {
            onPermissionChange();
        }
        // The system starts the service again after killing it, with a null intent.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Set first, so speech asked for during teardown is refused.
        ending = true;
        ready = false;
        sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
        if (recognizer != null) recognizer.destroy();
        recognizing = false;
        endAudio();
        endStatus();
        unregisterReceiver(telephonyReceiver);
        if (tts != null) {
            tts.removeTTS();
            // quitSafely lets the messages already due run before the thread ends.
            tts.mServiceThread.quitSafely();
        }
        if (speechFocus != null) {
            am.abandonAudioFocusRequest(speechFocus);
        }
        serviceThread.quitSafely();
        if (wl.isHeld()) {
            wl.release();
        }
        // Cleared before the broadcast below, so the main screen sees the service as stopped.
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
        emergency = sharedPreferences.getBoolean("Emergency.Enable", false);
        // Normalized once here, so later comparisons use the same form as
        // NotificationObject.normalize.
        emergencyEnableWord = normalize(sharedPreferences.getString("EmergencyEnableWord", null));
        emergencyDisableWord = normalize(sharedPreferences.getString("EmergencyDisableWord", null));
        speakNotificationEnabled = sharedPreferences.getBoolean("SpeakNotification.Enable", false);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        // These two change the wake lock and the status shown, not only the stored state.
        if ("WDService.Enable".equals(key) || "Paused.Enable".equals(key)) {
            readState();
            setAlwaysActive();
            sendEmptyMessage(100);
        } else if ("EmergencyEnableWord".equals(key) || "EmergencyDisableWord".equals(key) || "SpeakNotification.Enable".equals(key)) {
            readState();
        } else if ("Emergency.Enable".equals(key) && prefs.getBoolean(key, false) != emergency) {
            setEmergency(!emergency);
        } else if ("Hora.Enable".equals(key)) {
            checkHour();
        } else if ("Language".equals(key) && tts != null) {
            tts.setLocaleTTS(getDefaultLocale());
        } else if ("ActivoSiempre.Enable".equals(key)) {
            setAlwaysActive();
        }
        // Every key also goes to these three; each ignores keys it does not know.
        onStatusPreferenceChanged(key);
        onAudioPreference(key);
        onQuickPreference(key);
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
            // Pending copies are dropped first, so a burst of requests runs once.
            mServiceHandler.removeMessages(what);
            mServiceHandler.sendEmptyMessage(what);
        }
    }

    /**
     * Sends the message first on its own handler (built on myHandler), so a follow-up runs before
     * other pending work.
     */
    public void sendMessageAtFrontOfQueue(Message message) {
        // A message from obtainMessage already has its target. One without goes to the main
        // handler.
        Handler handler = message.getTarget() != null ? message.getTarget() : myHandler;
        if (handler != null) {
            handler.sendMessageAtFrontOfQueue(message);
        }
    }

    public static Runnable postMainHandler(Runnable runnable, String tag) {
        return postDelayedMainHandler(runnable, 0, tag);
    }

    public static Runnable postDelayedMainHandler(Runnable runnable, int delay, String tag) {
        // Null when the handler is not built yet or its looper is quitting, and the runnable was
        // not queued.
        return myHandler != null && myHandler.postDelayed(runnable, delay) ? runnable : null;
    }

    public static Runnable postDelayedServiceHandler(Runnable runnable, int delay, String tag) {
        return mServiceHandler != null && mServiceHandler.postDelayed(runnable, delay) ? runnable : null;
    }

    public static void removeCallbacks(Runnable runnable) {
        if (myHandler != null) myHandler.removeCallbacks(runnable);
        // Removed from both handlers, since the caller may not know where it was posted.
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
        // Text of spaces alone counts as none.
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
        // False for any option while the service is off.
        return isServiceEnable && getBoolean(label + (sub != null ? "." + sub : "") + suffix, false);
    }

    /**
     * Locale
     */
    public static Locale getDefaultLocale() {
        Locale locale = WDApplication.getPreferedLocale();
        // The language chosen in settings wins, then the voice's language, then the device's.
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
        // With a language chosen in settings, its resources are kept.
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
        // A time of 0 or less takes no lock.
        if (wl == null || milis <= 0) return false;
        wl.acquire(milis);
        // elapsedRealtime, so changes of the wall clock do not move the end.
        endLockTime = SystemClock.elapsedRealtime() + milis;
        return true;
    }

    /**
     * Takes the lock for at least milis (10 s at the least) unless it is held that long already.
     */
    public boolean keepWake(String tag, long milis) {
        // The lock is taken again only if it would end too soon. Held with 3 s left and milis 10
        // s, it is taken again; with 20 s left, nothing happens. The always-on hold
        // (Long.MAX_VALUE) is never shortened.
        if (wl != null && (!wl.isHeld() || endLockTime - SystemClock.elapsedRealtime() < milis)) {
            // keepWake("x", 2000) holds the lock for 10 s.
            return wakeLockAcquire(tag, Math.max(milis, WAKE_LOCK_TIME));
        }
        return false;
    }

    public boolean ensureWake(String tag) {
        return keepWake(tag, WAKE_LOCK_TIME);
    }

    /**
     * With "ActivoSiempre.Enable" on, the service holds its wake lock while it is on, so it works
     * with the screen off as with it on; else the lock is only taken for a while when needed.
     */
    void setAlwaysActive() {
        if (isServiceEnable && getBoolean("ActivoSiempre.Enable", false)) {
            // No timeout: it stays held until released below or in onDestroy.
            wl.acquire();
            endLockTime = Long.MAX_VALUE;
        } else if (endLockTime == Long.MAX_VALUE) {
            // Only the untimed hold of this method is released here. A timed hold runs out by
            // itself.
            endLockTime = 0L;
            wl.release();
        }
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
        // With all muted nothing is queued; see queueSpeak for the exception.
        return !isAllMuted && queueSpeak(text, split, stream, queueMode, postMessage);
    }

    /**
     * doSpeak, also while all is muted (a starred contact's message in a meeting).
     */
    boolean queueSpeak(String text, boolean split, int stream, int queueMode, Message postMessage) {
        // Null text, a service switched off or one shutting down queue nothing.
        if (!isServiceEnable || ending || text == null || tts == null) return false;
        // Called on every request, since the engine may have been let go while idle (releaseTTS).
        tts.initTTS();
        Message message = tts.obtainMessage(TTS.messageTTS.getInstance(text, split, stream, queueMode, postMessage));
        // The device stays awake at least 10 s, so text queued with the screen off is spoken.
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
        // The wait ends at end (wall clock) or when the engine stops speaking. A notify on
        // TTS.inSpeak wakes it early to check again.
        long end = System.currentTimeMillis() + milis;
        synchronized (TTS.inSpeak) {
            long rest;
            // The rest is worked out again on every pass, so an early wake still waits no later
            // than end.
            while (tts != null && tts.isSpeaking() && (rest = end - System.currentTimeMillis()) > 0) {
                try {
                    TTS.inSpeak.wait(rest);
                } catch (InterruptedException e) {
                    // An interrupt ends the wait at once.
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
        // Null or empty text is never queued, and nothing is spoken unless speak is set.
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
        // With a null msg the last title and text are kept, and only the refresh is sent.
        if (msg != null) {
            mainTitle = title;
            mainText = msg;
        }
        // setPackage keeps the broadcast inside the app; MainActivity's receiver is not exported.
        sendBroadcast(new Intent(ACTION_MAIN).setPackage(getPackageName()));
        return true;
    }

    /**
     * Audio around speech: speech takes the audio focus (music ducks) and sets its stream to the
     * volume of the settings; both go back after it.
     */
    public void setDelayMusic() {
        // The pending restore is cancelled first, so the focus is not handed back in the middle of
        // the new speech.
        cancelDelayMusic();
        requestSpeechFocus();
    }

    public void cancelDelayMusic() {
        if (mServiceHandler != null) mServiceHandler.removeCallbacks(restoreMusic);
    }

    public void onTaskDone(int delay) {
        cancelDelayMusic();
        // The focus goes back after delay ms. New speech before then cancels the restore.
        if (mServiceHandler != null) mServiceHandler.postDelayed(restoreMusic, delay);
    }

    void requestSpeechFocus() {
        // One request object is reused, so abandonAudioFocusRequest releases the same request that
        // was made.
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
            // Saved before the change, so setCurrentStream(false) can put it back.
            savedStreamVolume = am.getStreamVolume(stream);
            currentStreamSpeak = stream;
            setCurrentSpeakVolume();
        } else {
            // The volume is put back only when one was saved; the saved value is then cleared.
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
            // With a maximum of 15 and step 5 (0.5), the volume is round(7.5) = 8.
            currentStreamVolume = Math.round(am.getStreamMaxVolume(stream) * getVolumeFactor(stream, defaultAudioOutput));
            am.setStreamVolume(stream, currentStreamVolume, 0);
            // The gain pref defaults to 0.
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
        // A Bluetooth output returns at once. A wired headset is used only if no Bluetooth output
        // is found.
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
            // Defaults: Bluetooth step 5, speaker step 2, wired headset step 5.
            step = sharedPreferences.getInt("SpeakNotificationVolumeBT", 5);
        } else if (output == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER) {
            step = sharedPreferences.getInt("SpeakNotificationVolumeSpeaker", 2);
        } else {
            step = sharedPreferences.getInt("SpeakNotificationVolume", 5);
        }
        // Step 2 gives 0.2.
        return step / 10f;
    }

    /**
     * Phone status, location and torch
     */
    public phoneState phone = null;
    public geoLocation geo = null;
    public myCamera camera = null;
    // Screen lit, and the user past the lock screen
    public static volatile boolean screenOff = false;
    public static volatile boolean userPresent = true;
    // Night mode, from the Night settings
    public static volatile boolean isInSleep = false;
    // Quiet time before a cell or data change refreshes the status
    public static final long INACTIVITY_TIME = 60000L;

    final BroadcastReceiver screenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                screenOff = true;
                userPresent = false;
            } else if (Intent.ACTION_SCREEN_ON.equals(action)) {
                screenOff = false;
                // A screen turned on may still be behind the lock screen.
                userPresent = !((KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE)).isKeyguardLocked();
                // The phone listener is set up again whenever the screen comes on.
                phone.initPhoneListener();
            } else if (Intent.ACTION_USER_PRESENT.equals(action)) {
                userPresent = true;
            } else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                // Only the last of a burst of connectivity broadcasts leads to a check. With the
                // automatic delay it runs 1 s later when connected and 3 s later when not.
                mServiceHandler.removeCallbacks(connectivityCheck);
                mServiceHandler.postDelayed(connectivityCheck, getDelayTime(isNetworkAvailable()));
            } else if (LocationManager.MODE_CHANGED_ACTION.equals(action)) {
                initGeo();
            }
        }
    };

    // The network last seen, as getNetworkType says it
    volatile String lastNetwork = null;

    /**
     * A change of network, still there after the delay of the alerts, is said as the
     * "connectivity" command says it while "Conectividad.Enable" is on.
     */
    final Runnable connectivityCheck = new Runnable() {
        @Override
        public void run() {
            // The network is compared after the delay, so a drop that comes back within it says
            // nothing.
            String network = getNetworkType();
            if (!network.equals(lastNetwork) && isLabelEnable("Conectividad", null, ".Enable") && !isInSleep) {
                String msg = isNetworkAvailable() ? String.format(getStringLocale(R.string.redmsg), network) : network;
                doNotification(R.string.conectividad, msg, msg);
            }
            // Updated even when nothing was said, so each change is said at most once.
            lastNetwork = network;
        }
    };

    final Runnable sleepCheck = new Runnable() {
        @Override
        public void run() {
            checkSleep();
        }
    };

    /**
     * Builds the phone listener, the location tracker and the torch, and follows the screen, the
     * network and the location switch.
     */
    void initStatus() {
        // Set here because the receiver below only reports later changes.
        screenOff = !isScreenOn();
        userPresent = !screenOff && !((KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE)).isKeyguardLocked();
        lastNetwork = getNetworkType();
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_USER_PRESENT);
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction(LocationManager.MODE_CHANGED_ACTION);
        registerReceiver(screenReceiver, filter);
        // Night mode is known before the listeners below can raise alerts.
        checkSleep();
        phone = new phoneState(this);
        phone.initPhoneListener();
        camera = new myCamera(this);
        geo = new geoLocation(this, this);
        initGeo();
    }

    void endStatus() {
        unregisterReceiver(screenReceiver);
        mServiceHandler.removeCallbacks(sleepCheck);
        mServiceHandler.removeCallbacks(connectivityCheck);
        phone.listen(PhoneStateListener.LISTEN_NONE);
        geo.finishLocation();
        geo.myLooper.quitSafely();
    }

    /**
     * Starts location tracking as "Geo.Enable" and "GeoActive.Enable" say; without Play services
     * the check that follows starts it on LocationManager.
     */
    void initGeo() {
        // The old tracking is ended first, so two trackers never run at once.
        geo.endLocation();
        geo.geoEnabled = getBoolean("Geo.Enable", false);
        geo.geoActive = getBoolean("GeoActive.Enable", false);
        if (geo.geoEnabled) {
            geo.initLocation();
            geo.checkLocation(false);
        }
    }

    /**
     * Permissions granted on the settings screen: the phone listener and the location tracking
     * start again with them.
     */
    void onPermissionChange() {
        phone.initPhoneListener();
        initGeo();
    }

    void onStatusPreferenceChanged(String key) {
        if ("Servicios.Enable".equals(key) || "Casilla.Enable".equals(key) || "Nivel.Enable".equals(key)) {
            phone.initPhoneListener();
        } else if ("Geo.Enable".equals(key) || "GeoActive.Enable".equals(key)) {
            initGeo();
        } else if (key != null && key.startsWith("Night")) {
            checkSleep();
        }
    }

    /**
     * Night mode is on from "NightInitTime" to "NightEndTime" ("HH:mm") while "Night.Enable" is
     * set, on the days of "NightDays" (Calendar day numbers, the day the night starts; none means
     * every day). The next check is set for the next start or end.
     */
    void checkSleep() {
        boolean sleep = false;
        mServiceHandler.removeCallbacks(sleepCheck);
        if (getBoolean("Night.Enable", false)) {
            Calendar now = Calendar.getInstance();
            // Minutes since midnight: 23:30 gives 1410.
            int min = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
            // Defaults are 23:00 (1380) to 07:00 (420).
            int start = getMinutes(getString("NightInitTime", null), 23 * 60);
            int end = getMinutes(getString("NightEndTime", null), 7 * 60);
            // A start after the end means the night crosses midnight. 23:00 to 07:00 holds 23:30
            // (1410 >= 1380) and 02:00 (120 < 420).
            boolean inside = start <= end ? min >= start && min < end : min >= start || min < end;
            // After midnight the night belongs to the day it started: 02:00 on Tuesday counts as
            // Monday's night.
            if (start > end && min < end) now.add(Calendar.DAY_OF_YEAR, -1);
            Set<String> days = sharedPreferences.getStringSet("NightDays", null);
            // The day set holds Calendar.DAY_OF_WEEK numbers as text. On a day not chosen, sleep
            // stays false, but the next check is still set.
            sleep = inside && (days == null || days.isEmpty() || days.contains(String.valueOf(now.get(Calendar.DAY_OF_WEEK))));
            // Minutes to the next edge. At 22:00 outside a 23:00 to 07:00 night: (1380 - 1320 +
            // 1440) % 1440 = 60.
            int next = ((inside ? end : start) - min + 24 * 60) % (24 * 60);
            // The seconds already gone are taken off, so the check falls on the minute. At
            // 22:00:40 with 60 minutes to go, it waits 59 min 20 s. At least one minute always
            // passes.
            mServiceHandler.postDelayed(sleepCheck, Math.max(next, 1) * 60000L - now.get(Calendar.SECOND) * 1000L);
        }
        // With "Night.Enable" off no check is posted and night mode is off.
        isInSleep = sleep;
    }

    static int getMinutes(String time, int defValue) {
        try {
            String[] fields = time.split(":");
            // "7:05" gives 425. Null, a text without ":" or one that is not a number gives
            // defValue.
            return Integer.parseInt(fields[0].trim()) * 60 + Integer.parseInt(fields[1].trim());
        } catch (Exception e) {
            return defValue;
        }
    }

    public static long getInactivityTime() {
        return INACTIVITY_TIME;
    }

    /**
     * Sends the message after delay, keeping the device awake until then.
     */
    public void sendEmptyMessage(int what, int delay) {
        if (mServiceHandler != null) {
            mServiceHandler.removeMessages(what);
            // The device is kept awake for the delay, so sleep does not hold the message back.
            if (delay > 0) {
                keepWake("sendEmptyMessage " + what, delay);
                mServiceHandler.sendEmptyMessageDelayed(what, delay);
            } else {
                mServiceHandler.sendEmptyMessage(what);
            }
        }
    }

    /**
     * A status alert: said unless paused, and shown on the main screen under its label.
     *
     * @return 1 if it was queued to speak, else 0
     */
    public int doNotification(int label, String tickerText, String text) {
        sendMainAction(getStringLocale(label), text);
        return doMessage(text, !isPaused);
    }

    public void refresh(String reason) {
        if (geo != null) geo.refreshLocation(false);
        sendEmptyMessage(100);
    }

    public boolean isScreenOn() {
        return ((PowerManager) getSystemService(Context.POWER_SERVICE)).isInteractive();
    }

    /**
     * Location
     */
    public static boolean isLocationEnabled(Context context) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return lm != null && lm.isLocationEnabled();
    }

    public void checkLocation(boolean adjust) {
        geo.checkLocation(adjust);
    }

    /**
     * Where the user is: the address of the last position, or its coordinates when no address
     * was found for it (also for a fix just come, not handled yet).
     */
    public String getLastAddressLocation() {
        String msg = geo.getLastAddressLocation();
        if (msg == null) {
            // Without a position: with permission, location is said to be off; without it, the
            // permission is said to be missing.
            return getStringLocale(geo.checkSelfPermission() ? R.string.locationdisable : R.string.nopermission);
        }
        Location loc = geo.getLastLocationAddress();
        if (loc == null) loc = geo.currentLocation;
        // When no address was found, the coordinates have 5 decimals. Locale.US keeps '.' as the
        // decimal sign in any language.
        if (!geo.getAddressLocationOK && loc != null) {
            msg = getStringLocale(R.string.preflocationbad) + " " + String.format(Locale.US, "%.5f, %.5f", loc.getLatitude(), loc.getLongitude());
        }
        return msg;
    }

    public String getAddressLocationMessage() {
        return geo.getAddressLocationMessage();
    }

    public String getGeoState() {
        return geo.getGeoState(true);
    }

    /**
     * The last position as a map link, "geo:lat,lng".
     */
    public String getGeoLocation() {
        Location loc = geo.getLastLocationAddress();
        if (loc == null) loc = geo.currentLocation;
        // "geo:0,0" when there is no position at all.
        return loc != null ? "geo:" + loc.getLatitude() + "," + loc.getLongitude() : "geo:0,0";
    }

    /**
     * Says and shows where the user is.
     */
    public void location() {
        String msg = getLastAddressLocation();
        doMessage(msg, true);
        sendMainAction(getString(R.string.ubicacion), msg);
    }

    @Override
    public WDService getMyInstance() {
        return this;
    }

    @Override
    public void onGeoConnection(geoLocation geo, int status) {
    }

    @Override
    public boolean onLocationChanged(geoLocation geo, Location location, int moving) {
        return true;
    }

    @Override
    public boolean isGeoActive(geoLocation geo, String reason) {
        return isServiceEnable && !isPaused && !ending;
    }

    @Override
    public long onAdjustLocation(geoLocation geo, Location location, long milis) {
        if (!geo.geoActive) {
            // Without active tracking: GEO_PASIVE_MINUTES while the screen is off and background
            // location is not granted, GEO_MINUTES otherwise.
            return screenOff && !geo.hasBackgroundPermission ? geoLocation.GEO_PASIVE_MINUTES : geoLocation.GEO_MINUTES;
        }
        return milis;
    }

    @Override
    public boolean onActivityRecognition(geoLocation geo, Intent intent, int status) {
        return true;
    }

    @Override
    public void onGeoStatus(geoLocation geo) {
    }

    @Override
    public Looper getLooper() {
        return serviceThread.getLooper();
    }

    /**
     * A new place found while tracking (done: not asked by a command, which says it) is said
     * while "Ubicacion.Enable" is on.
     */
    @Override
    public void onAddressLocation(geoLocation geo, int status, Location location, String address, boolean done) {
        if (status == 2 && done && isLabelEnable("Ubicacion", null, ".Enable") && !isInSleep) {
            String msg = geo.getAddressLocationMessage();
            doNotification(R.string.ubicacion, msg, msg);
        }
        // Any status of 2 or more refreshes the main screen, whether or not it was said.
        if (status >= 2) sendEmptyMessage(100);
    }

    /**
     * The address is looked up on mobile data only where "Mobile.Enable" and "GeoMobile.Enable"
     * allow it.
     */
    @Override
    public boolean onNewAddressLocation(geoLocation geo, Location location) {
        NetworkInfo info = getActiveNetworkInfo();
        // With no network or a non-mobile one, the lookup is always allowed.
        return info == null || info.getType() != ConnectivityManager.TYPE_MOBILE
                || getBoolean("Mobile.Enable", false) && getBoolean("GeoMobile.Enable", false);
    }

    @Override
    public boolean onNewLocation(geoLocation geo, Location location) {
        return true;
    }

    /**
     * Torch
     */
    public boolean isTorchValid() {
        return hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)
                && (!myCamera.needTocrchPermission() || checkPermission(android.Manifest.permission.CAMERA));
    }

    public boolean torch() {
        return torch(!getBoolean("FlashOn.Enable", false));
    }

    /**
     * Turns the torch on or off and keeps "FlashOn.Enable" in step; says so when there is none.
     */
    public boolean torch(boolean on) {
        if (!isTorchValid()) {
            doMessage(getStringLocale(R.string.notorch), true);
            return false;
        }
        boolean done = on ? camera.setFlashOn() : camera.setFlashOff();
        if (done) {
            sharedPreferences.edit().putBoolean("FlashOn.Enable", on).apply();
        }
        return done;
    }

    /**
     * Device status
     */
    public String getBatteryCurrentStatsMsg(boolean more) {
        // A null receiver only reads the last sticky battery broadcast and registers nothing.
        Intent battery = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (battery == null) return getStringLocale(R.string.noavailable);
        int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
        // The level as a percent: 45 of a scale of 50 gives 90. A scale of 0 or less is taken as
        // 100.
        int level = Math.round(battery.getIntExtra(BatteryManager.EXTRA_LEVEL, 0) * 100f / (scale > 0 ? scale : 100));
        int status = battery.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN);
        String msg = String.format(getStringLocale(R.string.baterymsg), level);
        if (more) {
            // Low means 15 % or less while neither full nor charging.
            msg += ", " + getStringLocale(status == BatteryManager.BATTERY_STATUS_FULL ? R.string.fullbatery
                    : status == BatteryManager.BATTERY_STATUS_CHARGING ? R.string.chargingbatery
                    : level <= 15 ? R.string.lowbatery : R.string.nochargingbatery);
        }
        return msg;
    }

    NetworkInfo getActiveNetworkInfo() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm != null ? cm.getActiveNetworkInfo() : null;
    }

    public boolean isNetworkAvailable() {
        NetworkInfo info = getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * The network may be used: connected, and on mobile data only where "Mobile.Enable" and
     * "SpeechRecognition.mobile.Enable" allow it.
     */
    public boolean isNetworkEnable() {
        NetworkInfo info = getActiveNetworkInfo();
        return info != null && info.isConnected() && (info.getType() != ConnectivityManager.TYPE_MOBILE
                || getBoolean("Mobile.Enable", false) && getBoolean("SpeechRecognition.mobile.Enable", false));
    }

    /**
     * Connected on WiFi or a fast mobile network (3.5G or better).
     */
    public boolean isConnectedFast() {
        NetworkInfo info = getActiveNetworkInfo();
        if (info == null || !info.isConnected()) return false;
        if (info.getType() != ConnectivityManager.TYPE_MOBILE) return true;
        switch (info.getSubtype()) {
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_LTE:
            case TelephonyManager.NETWORK_TYPE_NR:
                return true;
        }
        return false;
    }

    /**
     * The kind of network in use: WiFi, or mobile data with its type ("mobile data LTE").
     */
    public String getNetworkType() {
        NetworkInfo info = getActiveNetworkInfo();
        if (info == null || !info.isConnected()) return getStringLocale(R.string.nored);
        if (info.getType() == ConnectivityManager.TYPE_WIFI) return getStringLocale(R.string.wifi);
        // Other network types are said by the system's type name.
        if (info.getType() != ConnectivityManager.TYPE_MOBILE) return info.getTypeName();
        String subtype = info.getSubtypeName();
        return getStringLocale(R.string.mobile) + (isEmpty(subtype) ? "" : " " + subtype);
    }

    /**
     * The service's state: active, paused or disabled, and night mode.
     */
    public String getApplicationStatus() {
        String status = getStringLocale(!isServiceEnable ? R.string.service_disable : isPaused ? R.string.service_paused : R.string.service_active);
        if (isInSleep) status += ". " + getStringLocale(R.string.insleep);
        return status;
    }

    /**
     * The app, the device and the user's phone and mail ("MyPhone", "MyMail") where set, in
     * ViewActivity's markup.
     */
    public String getMyInfo() {
        String phone = getNotEmptyString("MyPhone", null);
        String mail = getNotEmptyString("MyMail", null);
        return "[" + getString(R.string.app_name) + "]\n"
                + "{" + String.format(getString(R.string.version_txt), BuildConfig.VERSION_NAME) + "}"
                + "\n\t<Android=>" + Build.VERSION.RELEASE + " (" + Build.VERSION.SDK_INT + ")"
                + "\n\t<" + Build.MANUFACTURER + "=>" + Build.MODEL
                + "\n\t<" + getString(R.string.idioma) + "=>" + getDefaultLocale().getDisplayName()
                + (phone != null ? "\n\t<" + getString(R.string.tit_myphone) + "=>" + phone : "")
                + (mail != null ? "\n\t<" + getString(R.string.correo) + "=>" + mail : "");
    }

    /**
     * The state of service, battery, network, phone and position, in ViewActivity's markup: a
     * "[title]" line, "label=>value" lines and the values that matter in "{ }".
     */
    public String getMyDetails() {
        String details = "\n[" + getString(R.string.detalle) + "]\n"
                + "\n\t<" + getString(R.string.state) + "=>{" + getApplicationStatus() + "}"
                + "\n\t<" + getString(R.string.bateria) + "=>{" + getBatteryCurrentStatsMsg(true) + "}"
                + "\n\t<" + getString(R.string.conectividad) + "=>{" + getNetworkType() + "}";
        if (hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
            details += "\n\t<" + getString(R.string.nivel) + "=>{"
                    + getStringLocale(phone.getSignalLevel() ? R.string.normallevel : R.string.lowlevel) + "}";
        }
        if (geo.geoEnabled) {
            details += "\n\t<" + getString(R.string.ubicacion) + "=>{" + getLastAddressLocation() + "} "
                    + getGeoLocation() + geo.getGeoState(false);
        }
        return details;
    }

    /**
     * Calls, SMS, contacts and SOS
     */
    public static volatile boolean emergency = false;
    public static volatile boolean emergencySmsCapable = false;
    public static volatile String emergencyEnableWord = null;
    public static volatile String emergencyDisableWord = null;
    public static volatile String lastInCallPhoneNumber = null;
    public static volatile String lastInSmsPhoneNumber = null;
    // Lock the device again when the call ends
    public static volatile boolean lockAtEnd = false;
    volatile boolean ringMuted = false;
    // The call state phoneState's listener told last, and the caller of the last ringing call as said
    volatile int callState = TelephonyManager.CALL_STATE_IDLE;
    volatile String caller = null;
    // The pause between two announcements of a ringing call
    static final int CALL_REPEAT_TIME = 2000;

    // The caller of a ringing call and the sender of an incoming SMS
    final BroadcastReceiver telephonyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (TelephonyManager.ACTION_PHONE_STATE_CHANGED.equals(intent.getAction())) {
                String number = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
                // The number is kept only from a ringing broadcast that carries one. Any other
                // state clears the ring mute.
                if (TelephonyManager.EXTRA_STATE_RINGING.equals(intent.getStringExtra(TelephonyManager.EXTRA_STATE))) {
                    if (number != null) lastInCallPhoneNumber = number;
                } else {
                    ringMuted = false;
                }
            } else {
                // A long SMS comes in several parts; the address of the last part is the one kept.
                for (SmsMessage sms : Telephony.Sms.Intents.getMessagesFromIntent(intent)) {
                    lastInSmsPhoneNumber = sms.getOriginatingAddress();
                }
                // with "SMS.Enable" on, the sender is said by the contact's name, else its number
                if (lastInSmsPhoneNumber != null && isLabelEnable("SMS", null, ".Enable")) {
                    String name = getContactName(lastInSmsPhoneNumber, false, null);
                    String msg = getNotEmptyString("prefix_sms", getStringLocale(R.string.newsms)) + " "
                            + (name != null ? name : lastInSmsPhoneNumber);
                    doNotification(R.string.sms, msg, msg);
                }
            }
        }
    };

    TelecomManager getTelecom() {
        return (TelecomManager) getSystemService(Context.TELECOM_SERVICE);
    }

    TelephonyManager getTelephony() {
        return (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    }

    public int getCallState() {
        try {
            return getTelephony().getCallState();
        } catch (SecurityException e) {
            // Without phone permission the call state reads as idle.
            return TelephonyManager.CALL_STATE_IDLE;
        }
    }

    /**
     * Places a call to the number (CALL_PHONE).
     */
    public boolean call(String number) {
        if (number == null || !checkPermission(android.Manifest.permission.CALL_PHONE)) return false;
        try {
            // CALL_PHONE is checked above. A SecurityException still gives false.
            getTelecom().placeCall(Uri.fromParts("tel", number, null), null);
            return true;
        } catch (SecurityException e) {
            return false;
        }
    }

    public void answerCall() {
        try {
            getTelecom().acceptRingingCall();
        } catch (SecurityException ignored) {
        }
    }

    public boolean endCall() {
        try {
            return getTelecom().endCall();
        } catch (SecurityException e) {
            return false;
        }
    }

    public void muteRing(boolean mute) {
        // The mute flag is set only if silencing worked. Unmuting only clears the flag.
        if (mute) {
            try {
                getTelecom().silenceRinger();
            } catch (SecurityException e) {
                return;
            }
        }
        ringMuted = mute;
    }

    public boolean isRingerMute() {
        // A ringer in silent or vibrate mode also counts as muted.
        return ringMuted || am.getRingerMode() != AudioManager.RINGER_MODE_NORMAL;
    }

    /**
     * A change of the call state, from phoneState's listener (the number comes with READ_CALL_LOG).
     * A ringing call is announced with "Llamadas.Enable" (with a Bluetooth headset connected, only
     * with "Llamadas.BT.Enable", and then through it), as often as "Llamadas.repeatcount" says with
     * "Llamadas.repeat.Enable", and is answered with "AutoAnswer.Enable" when "AutoAnswerMode" takes
     * the caller (0 favorites, 1 contacts, 2 everyone), or in emergency mode with
     * "Emergency.AnswerCall.Enable" when it comes from "SosPhoneNumber". A call that stops ringing
     * unanswered is said with "Llamadas.missed.Enable"; one taken turns the speaker on with
     * "Altavoces.Enable", or with a Bluetooth headset connected with "Llamadas.BTSpeaker.Enable".
     */
    public void onCallStateChanged(int state, String number) {
        int previous = callState;
        // Stored before the check, so a repeat of the same state does nothing.
        callState = state;
        if (state == previous) return;
        if (state == TelephonyManager.CALL_STATE_RINGING) {
            StringBuffer buffer = new StringBuffer();
            // buffer gets the contact as contactsUtil writes it; a trailing "*" marks a starred
            // one.
            String name = getContactName(number, false, buffer);
            caller = name != null ? name : !isEmpty(number) ? formatPhoneNumber(number)
                    : getNotEmptyString("prefix_unknownnumber", getStringLocale(R.string.unknownumber));
            // Stored as text "0", "1" or "2"; any other text makes parseInt throw.
            int mode = Integer.parseInt(getString("AutoAnswerMode", "0"));
            // Mode 0 answers only starred contacts, mode 1 any contact, mode 2 every caller. In
            // emergency mode, the SOS number is answered whatever the mode.
            final boolean answer = isLabelEnable("AutoAnswer", null, ".Enable") && (mode == 2 || name != null && (mode == 1 || buffer.toString().endsWith("*")))
                    || emergency && isLabelEnable("Emergency", "AnswerCall", ".Enable") && !isEmpty(number)
                    && PhoneNumberUtils.compare(number, getString("SosPhoneNumber", ""));
            boolean announce = isLabelEnable("Llamadas", null, ".Enable") && !isPaused
                    && (!bt.isBluetoothHeadSetConected() || getBoolean("Llamadas.BT.Enable", false));
            // 0 announcements when not announced; 1 when the call will be answered or repeat is
            // off; else the count from "Llamadas.repeatcount".
            final int times = !announce ? 0 : answer || !getBoolean("Llamadas.repeat.Enable", false) ? 1
                    : Integer.parseInt(getString("Llamadas.repeatcount", "1"));
            // Run on the service thread, away from the thread that delivered the call state.
            postDelayedServiceHandler(() -> announceCall(times, answer), 0, "announceCall");
        } else if (state == TelephonyManager.CALL_STATE_IDLE && previous == TelephonyManager.CALL_STATE_RINGING) {
            // Said only for a call that rang and stopped without being taken (ringing to idle).
            if (!isPaused && isLabelEnable("Llamadas", "missed", ".Enable")) {
                doSpeak(getNotEmptyString("prefix_llamadas_missed", getStringLocale(R.string.missedcall)) + " " + caller);
            }
        } else if (state == TelephonyManager.CALL_STATE_OFFHOOK && (speakerAlwaysOn || isLabelEnable("Llamadas", "BT", ".Enable")
                && getBoolean("Llamadas.BTSpeaker.Enable", false) && bt.isBluetoothHeadSetConected())) {
            // No earlier state is required, so an outgoing call also turns the speaker on.
            am.setSpeakerphoneOn(true);
        }
    }

    /**
     * While the call rings: says "prefix_llamadas" and the caller times times, CALL_REPEAT_TIME
     * apart, then answers it, or with "SpeechRecognition.call.Enable" listens for a command
     * (answer, hang up, mute).
     */
    void announceCall(final int times, final boolean answer) {
        // Stops as soon as the call no longer rings: taken, rejected or ended.
        if (callState != TelephonyManager.CALL_STATE_RINGING) return;
        // The follow-up runs on the main thread once the text is spoken. It posts the next round
        // CALL_REPEAT_TIME later, or at once for the last, so the round with times 0 answers or
        // listens.
        Message next = myHandler.obtainMessage(4, (Runnable) () -> postDelayedServiceHandler(() -> announceCall(times - 1, answer),
                times > 1 ? CALL_REPEAT_TIME : 0, "announceCall"));
        String text = getNotEmptyString("prefix_llamadas", getStringLocale(R.string.newincall)) + " " + caller;
        // Once the text is queued, the follow-up carries on. When times is 0 or nothing could be
        // queued, the call is answered or a command is listened for now.
        if (times > 0 && doSpeak(text, false, AudioManager.STREAM_MUSIC, TextToSpeech.QUEUE_ADD, next)) return;
        if (answer) {
            answerCall();
        } else if (isLabelEnable("SpeechRecognition", "call", ".Enable") && isOnLine()) {
            doVoiceRecognition();
        }
    }

    public boolean isSmsCapable() {
        return getTelephony().isSmsCapable();
    }

    /**
     * SMS can be sent: the device can and SEND_SMS is granted.
     */
    public boolean isSMSEnabled() {
        return isSmsCapable() && checkPermission(android.Manifest.permission.SEND_SMS);
    }

    public boolean isEmergencySmsCapable() {
        return isSMSEnabled() && !isEmpty(getString("SosSmsNumber", null));
    }

    public boolean canSmsReply(String number) {
        return isSMSEnabled() && isDialable(number);
    }

    public boolean sendSmsReply(String number, String text) {
        if (!canSmsReply(number) || text == null || text.isEmpty()) return false;
        try {
            // The default SMS SIM is used on dual-SIM devices; without one, the default manager.
            int subId = SmsManager.getDefaultSmsSubscriptionId();
            SmsManager sms = subId != SubscriptionManager.INVALID_SUBSCRIPTION_ID
                    ? SmsManager.getSmsManagerForSubscriptionId(subId) : SmsManager.getDefault();
            // Long text is split into parts sent as one multipart message.
            ArrayList<String> parts = sms.divideMessage(text);
            sms.sendMultipartTextMessage(number, null, parts, null, null);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public boolean hasEmergencyNumbers() {
        return !isEmpty(getString("SosSmsNumber", null)) || !isEmpty(getString("SosPhoneNumber", null));
    }

    /**
     * Turns emergency mode on or off ("Emergency.Enable"); turning it on sends the SOS message to
     * the SOS number by SMS and, with "SosPhoneNumber.Enable", calls "SosPhoneNumber", or says
     * that there is none.
     */
    public void setEmergency(boolean enable) {
        // Set before the pref is written, so the change callback finds no change and does not call
        // back here.
        emergency = enable;
        sharedPreferences.edit().putBoolean("Emergency.Enable", enable).apply();
        if (enable) {
            String sosNumber = getString("SosSmsNumber", null);
            String sosPhone = isLabelEnable("SosPhoneNumber", null, ".Enable") ? getString("SosPhoneNumber", null) : null;
            // The SMS goes first. "no SOS number" is said only when there is neither an SMS number
            // nor a call number.
            if (!isEmpty(sosNumber)) {
                sendSmsReply(sosNumber, getEmergencyMessage());
            } else if (isEmpty(sosPhone)) {
                doMessage(getStringLocale(R.string.nososnumber), true);
            }
            // The call is placed even when the SMS was also sent.
            if (!isEmpty(sosPhone)) call(sosPhone);
        }
        sendEmptyMessage(100);
    }

    /**
     * The SOS text with the last known position.
     */
    public String getEmergencyMessage() {
        return getStringLocale(R.string.sos) + " " + getLastAddressLocation() + " " + getGeoLocation();
    }

    public boolean isInservice() {
        return phone != null && phone.isInservice();
    }

    /**
     * The phone's state: its service, the network in use and a low signal.
     */
    public String getTelephonyStatus() {
        // Without a ready SIM only the network is told.
        if (getTelephony().getSimState() != TelephonyManager.SIM_STATE_READY) {
            return getStringLocale(R.string.nosim) + ". " + getNetworkType();
        }
        String status = getStringLocale(isInservice() ? R.string.servicemsg : R.string.noinservice) + ". " + getNetworkType();
        return phone.getSignalLevel() ? status : status + ". " + getStringLocale(R.string.lowlevel);
    }

    /**
     * What the phone has to tell: out of service or a low signal, and voicemail waiting; empty
     * when nothing.
     */
    public String getTelephonyAlerts() {
        String alerts = "";
        if (phone != null && hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
            if (!isInservice()) alerts += getStringLocale(R.string.noinservice) + ". ";
            else if (!phone.getSignalLevel()) alerts += getStringLocale(R.string.lowlevel) + ". ";
            if (phone.mssageWaitingIndicator) alerts += getStringLocale(R.string.voicemail) + ". ";
        }
        return alerts;
    }

    public String getContactName(String number, boolean tryOffHook, StringBuffer buffer) {
        return contactsUtil.getContactName(this, number, tryOffHook, buffer);
    }

    /**
     * The number of the contact named (by name, then phonetically); phoneType 0 is any type.
     */
    public String findPhoneNumberFull(String name, StringBuffer buffer, int phoneType) {
        String number = contactsUtil.getPhoneNumber(this, name, phoneType, buffer);
        return number != null ? number : contactsUtil.getPhoneNumberPhonetic(this, name, phoneType, buffer);
    }

    public String getPhoneNumberFull(String name, StringBuffer buffer, int phoneType) {
        return findPhoneNumberFull(name, buffer, phoneType);
    }

    /**
     * The last call of the kind named (missed, outgoing, incoming), or of any kind for no words.
     */
    public String getLastCallFull(String query, StringBuffer nameBuffer, StringBuffer dateBuffer) {
        if (query == null || query.trim().isEmpty()) {
            return contactsUtil.getLastCall(this, 0, true, nameBuffer, dateBuffer);
        }
        return contactsUtil.getLastCallFull(this, query, nameBuffer, dateBuffer);
    }

    public static String formatPhoneNumber(String number) {
        String formatted = PhoneNumberUtils.formatNumber(number, getDefaultLocale().getCountry());
        return formatted != null ? formatted : number;
    }

    /**
     * A phone number: digits and dial signs, spaces and dashes apart.
     */
    public static boolean isDialable(String number) {
        if (number == null) return false;
        // "+54 11 4555-1234" is a number. "Ana" is not, and neither is an empty or blank text.
        String digits = number.replaceAll("[\\s-]", "");
        if (digits.isEmpty()) return false;
        for (char c : digits.toCharArray()) {
            if (!PhoneNumberUtils.isReallyDialable(c)) return false;
        }
        return true;
    }

    /**
     * Notifications
     */
    // The stored notifications, oldest first, one per primary key (the "news")
    public final List<NotificationObject> notifications = new CopyOnWriteArrayList<>();
    // The last one stored and the last one that can be replied to
    public NotificationObject lastNotiObj = null;
    public NotificationObject lastNotiReply = null;
    public static volatile boolean speakNotificationEnabled = false;
    /**
     * The most kept in the store; NotificationObject.clear is called with it before each new one.
     */
    static final int MAX_NOTIFICATIONS = 100;
    static final String CHANNEL_ID = "WDService";
    static final int NOTIFICATION_ID = 1;
    // The apps whose label key is known, key = the name after "pack_"
    static final int[] PACKS = {R.string.pack_whatsapp, R.string.pack_telegram, R.string.pack_messenger_facebook,
            R.string.pack_messenger_android, R.string.pack_hangouts, R.string.pack_chat, R.string.pack_gmail,
            R.string.pack_facebook, R.string.pack_reloj, R.string.pack_android, R.string.pack_android_download};

    /**
     * Stores the notifications already shown when the listener is bound, without speaking them.
     */
    @Override
    public void onListenerConnected() {
        super.onListenerConnected();
        StatusBarNotification[] active = getActiveNotifications();
        // getActiveNotifications may give null; nothing is stored then.
        for (int i = 0; active != null && i < active.length; i++) {
            addNotification(active[i], false);
        }
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        addNotification(sbn, true);
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
        removeStored(NotificationObject.getPrimaryKey(sbn.getNotification(), sbn.getPackageName(), sbn.getTag()));
    }

    void removeStored(String primaryKey) {
        // The list copies on write: removing during this loop is allowed, and the loop goes on
        // over the old copy.
        for (NotificationObject o : notifications) {
            if (o.getPrimaryKey() != null && o.getPrimaryKey().equals(primaryKey)) {
                notifications.remove(o);
            }
        }
    }

    /**
     * Parses and stores a notification of an enabled app (its box "Notificaciones.<key>.Enable",
     * "Notificaciones.default.Enable" for an app without one) and, with speak, queues its text
     * (getSpokenText) after "Notificaciones.Delay". Left out: a sender or word of
     * "BlacklistSender"/"BlacklistWords", with "msg.contactos.Enable" a message from no contact,
     * and a group summary of messages already stored. Nothing is spoken while paused, with
     * "SpeakNotification.Enable" off, in silence (a starred contact's passes it in a meeting),
     * with "Favoritos.Enable" from no starred contact, or when getSpokenText says nothing; the
     * object stays pending then. An update within "NotificationDeltaTime" ("MediaDurationTime"
     * for media, seconds) of its last reading is not spoken.
     *
     * @return the stored object, or null when it was left out
     */
    NotificationObject addNotification(StatusBarNotification sbn, boolean speak) {
        String pack = sbn.getPackageName();
        // The app's own notifications are never stored.
        if (!isServiceEnable || !getBoolean("Notificaciones.Enable", true) || pack.equals(getPackageName())) return null;
        String label = getAppLabel(pack);
        // The box key is taken from the configuration's "PK_<package>" first, then a known app's
        // key, then the app's label normalized.
        String key = WDApplication.getConfiguration().getString("PK_" + pack, null);
        if (key == null) key = getLabelKeyFromPK(pack);
        if (key == null) key = normalize(label);
        // the SMS app's box is known after parse: "mms" for a message with an attachment
        if (!"sms".equals(key) && !isNotificationEnable(key)) return null;

        Notification n = sbn.getNotification();
        // the last version, taken before parse replaces it in the store
        NotificationObject old = NotificationObject.get(NotificationObject.getPrimaryKey(n, pack, sbn.getTag()));
        NotificationObject o = new NotificationObject(pack, n, label, sbn.getPostTime(), sbn.getTag());
        o.setKey(key);
        o.setLabel(label);
        o.setSubLabel(label);
        NotificationObject.clear(MAX_NOTIFICATIONS);
        if (!o.parse(n, label, this) || o.isMyself()) return null;
        String group = o.isWhatsApp ? "whatsapp" : o.isTelegram ? "telegram" : o.isMessenger ? "messenger" : o.isHangouts ? "hangouts" : o.isChat ? "chat" : null;
        // Group chats of these apps pass only with "<app>.groups.Enable" on.
        if (o.inGroup && group != null && !getBoolean(group + ".groups.Enable", false)) return null;
        o.isSms = "sms".equals(key);
        // An SMS with an attachment (nUriExtra) uses the "mms" box.
        if (o.isSms && o.nUriExtra != null) key = "mms";
        if (!isNotificationEnable(key) || isBlacklisted(o) || isGroupSummaryStored(o)) return null;
        boolean contactsOnly = getBoolean("msg.contactos.Enable", false);
        boolean favorite = getBoolean("Favoritos.Enable", false);
        // The contact is looked up only when an option needs it; otherwise it is "".
        String contact = contactsOnly || favorite ? getSenderContact(o) : "";
        // Only the message category is dropped for a sender who is no contact; other categories
        // pass.
        if (contactsOnly && Notification.CATEGORY_MESSAGE.equals(o.getCategory()) && contact.isEmpty()) return null;
        if (o.findRemoteInputs(getReplyWord()) != null) o.addType(NotificationObject.REPLY);

        // One per primary key: an update replaces the stored one and becomes the newest, at the
        // end.
        removeStored(o.getPrimaryKey());
        notifications.add(o);
        lastNotiObj = o;
        if (o.canReply()) lastNotiReply = o;
        // Without speak (listener just bound), the object is stored only.
        if (!speak) return o;
        // the dialer's ringing and missed calls are said by their announcements (onCallStateChanged),
        // the SMS app's message by the SMS announcement (telephonyReceiver)
        if (o.isCall && Notification.CATEGORY_CALL.equals(n.category) && isLabelEnable("Llamadas", null, ".Enable")
                || o.isCall && Notification.CATEGORY_MISSED_CALL.equals(n.category) && isLabelEnable("Llamadas", "missed", ".Enable")
                || "sms".equals(key) && isLabelEnable("SMS", null, ".Enable")) return o;

        boolean media = Notification.CATEGORY_TRANSPORT.equals(n.category) || n.extras.containsKey(Notification.EXTRA_MEDIA_SESSION);
        long repeatTime = getRepeatTime(media ? "MediaDurationTime" : "NotificationDeltaTime");
        // An update within the window is not said, and it keeps the last reading time. With
        // "NotificationDeltaTime" "10", updates 4 s and 8 s after a reading stay quiet, since the
        // window counts from the reading, not from each update.
        if (old != null && old.getDTM() != null && sbn.getPostTime() - old.getDTM().getTime() < repeatTime) {
            o.setDTM(old.getDTM());
            return o;
        }
        // Meeting mode: all muted with favorites on, so only starred contacts are said, through
        // queueSpeak, which passes the mute.
        final boolean meeting = isAllMuted && favorite;
        // Null for a favorite that is not starred, or for anything while muted without favorites.
        final String text = favorite && !contact.endsWith("*") || isAllMuted && !favorite ? null : getSpokenText(o, old, key);
        // Pending ones are counted by getPendingNotificationsMsg and read by sayStoredMessage with
        // mode 16.
        o.pendingSpeak = text == null || !speakNotificationEnabled || isPaused;
        if (!o.pendingSpeak) {
            o.setDTM(new Date(sbn.getPostTime()));
            // with quick reply on, a reply is asked for once the message is spoken
            if (o.canReply() && quickReply("return")) {
                // The reply is asked only after the text is spoken, as the follow-up message of
                // the speech.
                o.postAction = myHandler.obtainMessage(4, (Runnable) () -> doTask("", "return"));
            }
            // Waits the "Notificaciones.Delay" for a good state on the notification queue before
            // speaking.
            notificationHandler.postDelayed(() -> {
                if (meeting) queueSpeak(text, true, AudioManager.STREAM_MUSIC, TextToSpeech.QUEUE_ADD, o.postAction);
                else doSpeak(text, true, AudioManager.STREAM_MUSIC, TextToSpeech.QUEUE_ADD, o.postAction);
            }, getDelayTime(true));
        }
        return o;
    }

    /**
     * The app's box is on, or "Notificaciones.default.Enable" for an app without one.
     */
    boolean isNotificationEnable(String key) {
        // Key "whatsapp" with no stored "Notificaciones.whatsapp.Enable" uses
        // "Notificaciones.default.Enable".
        return isLabelEnable("Notificaciones", sharedPreferences.contains("Notificaciones." + key + ".Enable") ? key : "default", ".Enable");
    }

    /**
     * The text to say, or null for nothing now. With "HeadsetOnly.Enable" on nothing is said
     * without a headset (isHeadset). The detail (the change since old, else all of it) when the
     * app's ".Detail" is on and "ModeDetail" lets it out, else, as "Mode" lets it out, the sender
     * when ".Short" is on or only the app (the modes as SettingsFragment.setAudioMode stores
     * them: 0 speaker, 1 headset only); both are on for the SMS app and the dialer. Only the parts chosen in "NotificationFormat" (app,
     * head, text) are said; an SMS is told by "prefix_sms"; with "Contactos.Enable" a number is
     * said as its contact's name, else after "prefix_unknownnumber".
     */
    String getSpokenText(NotificationObject o, NotificationObject old, String key) {
        boolean headset = isHeadset();
        if (!headset && getBoolean("HeadsetOnly.Enable", false)) return null;
        String head = null;
        String body = null;
        // the SMS app and the dialer have their box alone, no ".Detail" nor ".Short" of their own
        boolean phone = o.isSms || o.isCall;
        // ".Detail" defaults to on only for the SMS app and the dialer. Without a headset,
        // "ModeDetail" must be 0.
        if (getBoolean("Notificaciones." + key + ".Detail", phone) && (headset || sharedPreferences.getInt("ModeDetail", 0) == 0)) {
            head = o.getHeader();
            String change = o.getChangeText(old, true);
            // The change since the last version if there is one, else the whole detail without the
            // header.
            body = change != null ? change : o.removeHeaderText(head, o.getDetailText());
            // "" is a change of the header alone (a media app's new title): the header is said
            if (isEmpty(body) && change == null) head = null;
        } else if (!headset && sharedPreferences.getInt("Mode", 0) != 0) {
            // With no headset and "Mode" not 0, nothing is said.
            return null;
        } else if (getBoolean("Notificaciones." + key + ".Short", phone)) {
            // The short form: the sender.
            head = o.getShortText();
        }
        // A header that is a number is said as the contact's name, or after
        // "prefix_unknownnumber".
        if (isDialable(head) && getBoolean("Contactos.Enable", false)) {
            String name = getContactName(head, false, null);
            head = name != null ? name : getNotEmptyString("prefix_unknownnumber", getStringLocale(R.string.unknownumber)) + " " + head;
        }
        String app = o.isSms ? getNotEmptyString("prefix_sms", getStringLocale(R.string.newsms)) : o.getName();
        String[] parts = {"app", app, "head", head, "text", body};
        // With no format stored every part is said.
        Set<String> format = sharedPreferences.getStringSet("NotificationFormat", null);
        StringBuilder text = new StringBuilder();
        // Pairs of name and value, in the order app, head, text; empty parts are skipped. Each
        // part goes on its own line, as in "WhatsApp\nAna\nhola".
        for (int i = 0; i < parts.length; i += 2) {
            if ((format == null || format.contains(parts[i])) && !isEmpty(parts[i + 1])) {
                text.append(text.length() > 0 ? "\n" : "").append(parts[i + 1]);
            }
        }
        return text.length() > 0 ? text.toString() : null;
    }

    /**
     * A headset takes the speech (getAudioOutput); with "HeadsetOnly.Enable" on and headsets
     * chosen in "bluetooth_macs", a Bluetooth one must be one of those.
     */
    boolean isHeadset() {
        int output = getAudioOutput();
        if (output == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER) return false;
        Set<String> chosen = sharedPreferences.getStringSet("bluetooth_macs", null);
        boolean bluetooth = output == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP || output == AudioDeviceInfo.TYPE_BLUETOOTH_SCO;
        // With no chosen list or an empty one, any Bluetooth headset counts.
        return !bluetooth || !getBoolean("HeadsetOnly.Enable", false) || chosen == null || chosen.isEmpty() || chosen.contains(bt.getBluetoothAddress());
    }

    /**
     * The sender's contact as contactsUtil gives it ("name", "name*" when starred), by its number
     * or its name; empty when it is no contact.
     */
    String getSenderContact(NotificationObject o) {
        StringBuffer contact = new StringBuffer();
        String sender = o.getPhoneNumber() != null ? o.getPhoneNumber() : o.getSenderName();
        if (isDialable(sender)) {
            getContactName(sender, false, contact);
        } else if (sender != null) {
            contactsUtil.getContacId(this, sender, contact);
        }
        return contact.toString();
    }

    /**
     * The sender, group or title is one of "BlacklistSender", or the text holds a word of
     * "BlacklistWords" (comma separated, accents and case aside).
     */
    boolean isBlacklisted(NotificationObject o) {
        // Entries may be split by commas, semicolons or new lines. Empty ones are skipped.
        for (String sender : getString("BlacklistSender", "").split("[,;\n]")) {
            String name = normalize(sender);
            if (!name.isEmpty() && (name.equals(normalize(o.getSenderName())) || name.equals(normalize(o.getSenderGroup())) || name.equals(normalize(o.getHeader())))) return true;
        }
        String text = normalize(o.getHeader() + " " + o.getDetailText());
        for (String word : getString("BlacklistWords", "").split("[,;\n]")) {
            // \Q..\E takes the word as literal text, and \b needs whole words: "gol" does not
            // match "golf". (?s) lets the text span lines.
            if (!normalize(word).isEmpty() && text.matches("(?s).*\\b\\Q" + normalize(word) + "\\E\\b.*")) return true;
        }
        return false;
    }

    /**
     * A group summary whose messages came in their own notifications, already stored.
     */
    boolean isGroupSummaryStored(NotificationObject o) {
        // Only a group summary with a group name is checked.
        if ((o.flags & Notification.FLAG_GROUP_SUMMARY) == 0 || o.nGroup == null) return false;
        for (NotificationObject stored : notifications) {
            if (o.nPackage.equals(stored.nPackage) && o.nGroup.equals(stored.nGroup)) return true;
        }
        return false;
    }

    /**
     * The time in ms of a list of R.array.TimeValues (seconds).
     */
    long getRepeatTime(String key) {
        try {
            // "30" gives 30000 ms. A stored value that is not a number gives 0, and no update is
            // kept quiet.
            return Long.parseLong(getString(key, "0")) * 1000L;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    final Runnable hourCheck = new Runnable() {
        @Override
        public void run() {
            // The time is said unless paused or, with "HeadsetOnly.Enable" on, without a headset.
            // The next hour is then set.
            doMessage(getHourMsg(Calendar.getInstance()), !isPaused && (isHeadset() || !getBoolean("HeadsetOnly.Enable", false)));
            checkHour();
        }
    };

    /**
     * With "Hora.Enable" on, the time (getHourMsg) is said at every full hour.
     */
    void checkHour() {
        mServiceHandler.removeCallbacks(hourCheck);
        if (getBoolean("Hora.Enable", false)) {
            Calendar now = Calendar.getInstance();
            // Milliseconds to the next full hour: at 14:25:30.200 it waits 34 min 29.8 s.
            mServiceHandler.postDelayed(hourCheck, 3600000L - now.get(Calendar.MINUTE) * 60000L - now.get(Calendar.SECOND) * 1000L - now.get(Calendar.MILLISECOND));
        }
    }

    String getAppLabel(String pack) {
        ApplicationInfo app = searchAppByPackName(this, pack);
        // Without an installed app, the package name is the label.
        return app != null ? getPackageManager().getApplicationLabel(app).toString() : pack;
    }

    /**
     * The label key of a known app: "sms" for the default SMS app, "llamadas" for the dialer
     * (each also as seen posting), else the key of R.string.pack_key holding its package; else null.
     */
    static String getLabelKeyFromPK(String pack) {
        WDService service = instance;
        if (service == null || pack == null) return null;
        // Static, so it gives null while no service runs.
        if (pack.equals(getDefaultSmsPK(service)) || pack.equals(defaultSMSNoti)) return "sms";
        if (pack.equals(getDefaultDialerPK(service)) || pack.equals(defaultDialerNoti)) return "llamadas";
        for (int id : PACKS) {
            if (pack.equals(service.getString(id))) {
                // The resource entry "pack_whatsapp" gives "whatsapp".
                return service.getResources().getResourceEntryName(id).substring("pack_".length());
            }
        }
        return null;
    }

    /**
     * The pref key of a spoken option ("whatsapp" gives "Notificaciones.whatsapp", "altavoces"
     * gives "Altavoces"): a stored "key.Enable" matching it, else null.
     */
    public String getNotificationKey(String spoken) {
        String name = normalize(spoken);
        if (isEmpty(name)) return null;
        // Every stored key is scanned, and the first one that matches wins.
        for (String pref : sharedPreferences.getAll().keySet()) {
            if (pref.endsWith(".Enable")) {
                String key = pref.substring(0, pref.length() - ".Enable".length());
                String norm = normalize(key);
                if (norm.equals(name) || norm.equals("notificaciones." + name)) return key;
            }
        }
        return null;
    }

    String getReplyWord() {
        return getNotEmptyString("key_action_reply", getStringLocale(R.string.action_reply));
    }

    String getMarkWord() {
        return getNotEmptyString("key_action_markread", getStringLocale(R.string.action_markread));
    }

    /**
     * Whether the notification is one of the app (null for any) and from the sender, group or
     * app named who (empty for any), accents and case aside.
     */
    static boolean isNotificationOf(NotificationObject o, String who, String app) {
        // The app must start the sublabel or the key; null means any app.
        if (app != null && !startsWithText(o.getSubLabel(), app) && !startsWithText(o.getKey(), app)) return false;
        return isEmpty(who) || startsWithText(o.getSenderShort(), who) || startsWithText(o.getSenderName(), who)
                || startsWithText(o.getSenderGroup(), who) || startsWithText(o.getName(), who);
    }

    static boolean startsWithText(String text, String start) {
        return text != null && startsWith(text, start);
    }

    /**
     * The newest stored notification from who (a sender or group), of the app when one is given.
     */
    public NotificationObject getNotificationFor(String who, String appFullName) {
        if (isEmpty(who)) return null;
        // From the end, so the newest match wins.
        for (int i = notifications.size() - 1; i >= 0; i--) {
            NotificationObject o = notifications.get(i);
            if (isNotificationOf(o, who, appFullName)) return o;
        }
        return null;
    }

    public int getNotificationsChatLen() {
        int count = 0;
        for (NotificationObject o : notifications) {
            if (o.canReply()) count++;
        }
        return count;
    }

    /**
     * The newest chat that can be replied to, of the app when one is given, as "app sender".
     */
    public String getStoredChatEntry(String app) {
        for (int i = notifications.size() - 1; i >= 0; i--) {
            NotificationObject o = notifications.get(i);
            if (o.canReply() && isNotificationOf(o, null, app)) return o.getTypeName() + " " + o.getSenderShort();
        }
        return null;
    }

    /**
     * The stored notifications, one "app sender" line each, or null when none.
     */
    public String getStoredMessageEntry() {
        StringBuilder text = new StringBuilder();
        for (NotificationObject o : notifications) {
            text.append(text.length() > 0 ? "\n" : "").append(o.getName()).append(" ").append(o.getShortText());
        }
        return text.length() > 0 ? text.toString() : null;
    }

    /**
     * The count of the stored notifications not spoken yet, or "" when none.
     */
    public String getPendingNotificationsMsg() {
        int count = 0;
        for (NotificationObject o : notifications) {
            if (o.pendingSpeak) count++;
        }
        // The plural form follows the count.
        return count > 0 ? getResources().getQuantityString(R.plurals.pending_msg, count, count) : "";
    }

    /**
     * Reads stored notifications again: with no who and mode 0 the last one, else those of who
     * (all for empty); mode 16 only the pending ones, 4 also shows them on the main screen.
     */
    public void sayStoredMessage(String who, int mode) {
        List<NotificationObject> list = new ArrayList<>();
        // Null who with mode 0 reads only the last one stored, even if it was removed from the
        // list.
        if (who == null && mode == 0) {
            if (lastNotiObj != null) list.add(lastNotiObj);
        } else {
            for (NotificationObject o : notifications) {
                // Bit 16 keeps only pending ones. An empty who matches every notification.
                if (((mode & 16) == 0 || o.pendingSpeak) && isNotificationOf(o, who, null)) list.add(o);
            }
        }
        if (list.isEmpty()) {
            // With nothing to read, "no news" is said, and the loop below does nothing.
            doSpeak(getStringLocale(R.string.nonovedad));
        }
        for (NotificationObject o : list) {
            // A notification without text is read as its app name.
            String text = isEmpty(o.getText()) ? o.getName() : o.getText();
            // Marked read before it is queued, so it no longer counts as pending.
            o.pendingSpeak = false;
            doSpeak(text);
            if ((mode & 4) != 0) sendMainAction(o.getName(), text);
        }
    }

    /**
     * Deletes the stored notifications of who, or all of them for "todas".
     *
     * @return true if any was deleted
     */
    public boolean removeMessage(String who) {
        boolean removed = false;
        for (NotificationObject o : notifications) {
            // The list copies on write, so removing during the loop is allowed. "todas" removes
            // all, and an empty who removes none.
            if ("todas".equals(who) || !isEmpty(who) && isNotificationOf(o, who, null)) {
                removed |= notifications.remove(o);
            }
        }
        return removed;
    }

    /**
     * Fires the notification's "mark as read" action, else the read intent of its conversation.
     */
    public boolean markAsRead(NotificationObject o) {
        if (o == null) return false;
        Notification.Action action = o.findAction(getMarkWord(), true);
        if (action != null) return sendAction(o, action, null);
        PendingIntent read = o.getReadPendingIntent();
        try {
            // Inside the try because send can throw CanceledException once the intent is
            // cancelled.
            if (read == null) return false;
            read.send();
            return true;
        } catch (PendingIntent.CanceledException e) {
            return false;
        }
    }

    /**
     * Sends the text through the notification's reply action.
     */
    public boolean sendReplay(NotificationObject o, String text) {
        Notification.Action action = o != null && text != null ? o.findRemoteInputs(getReplyWord()) : null;
        return action != null && sendAction(o, action, text);
    }

    /**
     * Fires the action; a text goes into its remote inputs (or the conversation's one for an
     * action built from the car extender).
     */
    boolean sendAction(NotificationObject o, Notification.Action action, String text) {
        Intent intent = new Intent();
        RemoteInput[] inputs = action.getRemoteInputs();
        // An action with no inputs of its own uses the car extender conversation's input, if it
        // has one.
        if (inputs == null && o.n != null) {
            Notification.CarExtender.UnreadConversation conversation = new Notification.CarExtender(o.n).getUnreadConversation();
            if (conversation != null && conversation.getRemoteInput() != null) inputs = new RemoteInput[]{conversation.getRemoteInput()};
        }
        if (inputs != null && text != null) {
            Bundle results = new Bundle();
            // The same text goes into every input of the action.
            for (RemoteInput input : inputs) {
                results.putCharSequence(input.getResultKey(), text);
            }
            RemoteInput.addResultsToIntent(inputs, intent, results);
        }
        try {
            // The fill-in intent adds the reply results to the action's PendingIntent.
            action.actionIntent.send(this, 0, intent);
            return true;
        } catch (PendingIntent.CanceledException e) {
            return false;
        }
    }

    /**
     * Whether quick reply is on and there is a message to answer: a button or a bare "reply"
     * then answers it.
     */
    public boolean quickReply(String input) {
        // input is not looked at; only the option and the last message that can be replied to
        // count.
        return getBoolean("QuickReply.Enable", false) && lastNotiReply != null && lastNotiReply.canReply();
    }

    public Notification.Action findNotificationAction(String cmd, String param) {
        return findNotificationAction(cmd, param, lastNotiObj);
    }

    /**
     * The action of the notification titled "cmd param", else "cmd".
     */
    public Notification.Action findNotificationAction(String cmd, String param, NotificationObject o) {
        if (o == null || cmd == null) return null;
        // "cmd param" is tried first, then cmd alone.
        Notification.Action action = param != null ? o.findAction(cmd + " " + param, true) : null;
        return action != null ? action : o.findAction(cmd, true);
    }

    public boolean doNotificationAction(String cmd, String param) {
        return doNotificationAction(cmd, param, lastNotiObj);
    }

    /**
     * Fires the action found by findNotificationAction; param is the text of an action that
     * takes one.
     */
    public boolean doNotificationAction(String cmd, String param, NotificationObject o) {
        Notification.Action action = findNotificationAction(cmd, param, o);
        // param is also sent as the text of an action that takes input.
        return action != null && sendAction(o, action, param);
    }

    /**
     * The wait in ms before a notification or an alert is spoken: "Notificaciones.Delay", one of
     * R.array.NotiDelayValues. The last value is automatic: 1 s for a good state and 3 s for a
     * bad one, so that a short drop is not reported.
     */
    public int getDelayTime(boolean state) {
        String[] values = getResources().getStringArray(R.array.NotiDelayValues);
        // The first value of the list is the default.
        String value = getString("Notificaciones.Delay", values[0]);
        // The last value of the list is the automatic delay.
        if (values[values.length - 1].equals(value)) return state ? 1000 : 3000;
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            // A stored value that is not a number means no wait.
            return 0;
        }
    }

    /**
     * Shows a status text as the app's notification; a tap opens the main screen.
     */
    public void showNotification(String title, String msg, String tickerText) {
        Intent main = new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // FLAG_IMMUTABLE is required for PendingIntents on Android 12 and later.
        postNotification(NOTIFICATION_ID, title, msg, tickerText, PendingIntent.getActivity(this, 0, main, PendingIntent.FLAG_IMMUTABLE));
    }

    /**
     * Shows the text as a notification that reads it (and the help) aloud again when tapped.
     */
    public void sendNotificationSpeak(String msg, String textToSpeak, String helpToSpeak, int id) {
        Intent speak = new Intent(ACTION_SPEAK).setClass(this, WDReceiver.class)
                .putExtra(Intent.EXTRA_TEXT, helpToSpeak != null ? textToSpeak + "\n" + helpToSpeak : textToSpeak);
        // Ids from NOTIFICATION_ID + 1 + id do not replace the status notification. The request
        // code id keeps each speak intent apart, and FLAG_UPDATE_CURRENT puts the new text in.
        postNotification(NOTIFICATION_ID + 1 + id, msg, textToSpeak, null,
                PendingIntent.getBroadcast(this, id, speak, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
    }

    void postNotification(int id, String title, String text, String ticker, PendingIntent content) {
        NotificationManager nm = getSystemService(NotificationManager.class);
        // Creating a channel that exists again does not reset what the user set for it.
        nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, getString(R.string.notification), NotificationManager.IMPORTANCE_LOW));
        nm.notify(id, new Notification.Builder(this, CHANNEL_ID).setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(title).setContentText(text).setStyle(new Notification.BigTextStyle().bigText(text))
                .setTicker(ticker).setContentIntent(content).setAutoCancel(true).build());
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
            // Removed by equals; devices not in the list are ignored.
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
            // An alarm of another app only: the app's own find-my-phone alarm (ringertone) does
            // not count.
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
        // Both callbacks run on the main thread.
        am.registerAudioDeviceCallback(callback, myHandler);
        audioCallback = callback;
        am.registerAudioPlaybackCallback(playbackCallback, myHandler);
        IntentFilter filter = new IntentFilter("ar.com.wd.wdservice.BT");
        // From Android 13 the receiver is made not exported by flag. Older platforms take the
        // app's permission in its place.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(btReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(btReceiver, filter, getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
        }
        bt = new wdBlueTooth(this);
        bt.setBluetoothEnable(getBoolean("BlueTooth.Enable", false));
        mediaButtons = MediaButtonReceiver.getInstance(this);
        setMediaButtons();
    }

    void endAudio() {
        // The find-my-phone alarm is stopped first, so the alarm volume is put back.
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
            am.setSpeakerphoneOn(speakerAlwaysOn);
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
        // Key-down is ignored, so each press gives one command.
        if (event == null || event.getAction() != KeyEvent.ACTION_UP) return;
        String cmd;
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_HEADSETHOOK:
                // The hold time is measured from the key-down to this key-up.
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
            // obj is {loc, cmd}, as the MSG_TASK handler reads it.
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
        // Stored as "" when the helper sent no address.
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
        // Music is paused once only: oldMusicState stops a second pause. endSpeechAudio resumes
        // it.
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
            // Needs this listener's component and notification access; without it a
            // SecurityException gives null.
            for (MediaController controller : manager.getActiveSessions(new ComponentName(this, WDService.class))) {
                // The app's own session is skipped.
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
        // The app's speech also uses the music stream, so the stream alone counts only while the
        // app is silent.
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
        // Key-up is sent only if key-down was taken.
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
                            // Any loss clears the wait, so restorePlay does not resume music that
                            // another app took.
                            if (focusChange != AudioManager.AUDIOFOCUS_GAIN) musicLostFocus = false;
                        }
                    }, myHandler)
                    .build();
        }
        boolean music = isMusic();
        int result = am.requestAudioFocus(musicFocus);
        if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            audioFocus = AudioManager.AUDIOFOCUS_GAIN;
            // Only music that played before the request waits to be resumed.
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
        // Play is sent only if the music did not start again by itself.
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
        // Other audio modes, such as a call, are left alone.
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
        // A new generator for each tone; it is released 100 ms after the tone ends.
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
     * The find-my-phone alarm: the phone's ringtone with "AlarmRingtone" on (else the alarm
     * sound) loops at full alarm volume until it is turned off.
     */
    public void playAlarm(boolean on) {
        // A sounding alarm is stopped first, so calling with on restarts it.
        if (ringertone != null) {
            ringertone.stop();
            ringertone.release();
            ringertone = null;
            // The saved volume exists here, since ringertone is set only after it was saved.
            am.setStreamVolume(AudioManager.STREAM_ALARM, savedAlarmVolume, 0);
        }
        if (!on) return;
        Uri uri = RingtoneManager.getDefaultUri(getBoolean("AlarmRingtone", false) ? RingtoneManager.TYPE_RINGTONE : RingtoneManager.TYPE_ALARM);
        MediaPlayer player = new MediaPlayer();
        try {
            player.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM).build());
            player.setDataSource(this, uri);
            player.setLooping(true);
            player.prepare();
            // Saved only after prepare worked, so a failed start leaves the volume unchanged.
            savedAlarmVolume = am.getStreamVolume(AudioManager.STREAM_ALARM);
            am.setStreamVolume(AudioManager.STREAM_ALARM, am.getStreamMaxVolume(AudioManager.STREAM_ALARM), 0);
            player.start();
            ringertone = player;
        } catch (Exception e) {
            // On failure the player is released, and ringertone stays null.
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
            // The package name must match as given. The label is compared normalized.
            if (app.packageName.equals(name) || normalize(app.loadLabel(pm).toString()).equals(wanted)) return app;
        }
        return null;
    }

    /**
     * Opens an app: "musica" and "radio" are the apps named in "Applic.musica" and
     * "Applic.radio", any other name an app's label.
     */
    public boolean startApp(String name) {
        // "musica" opens the app named in "Applic.musica" if set, else an app labelled "musica".
        ApplicationInfo app = searchAppByName(this, getNotEmptyString("Applic." + name, name));
        Intent intent = app != null ? getPackageManager().getLaunchIntentForPackage(app.packageName) : null;
        return intent != null && startActivitySecure(intent);
    }

    /**
     * Opens the device's music app.
     */
    public boolean launchAppMusic() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_APP_MUSIC);
        return intent.resolveActivity(getPackageManager()) != null && startActivitySecure(intent);
    }

    /**
     * Settings
     */
    // Packages seen posting call and SMS notifications
    public static String defaultDialerNoti = null;
    public static String defaultSMSNoti = null;
    // WDDeviceAdminReceiver is declared in the manifest
    public static boolean devAdminEnabled = true;

    /**
     * First-run defaults: the settings tree's own defaults are written by PreferenceManager, so
     * only the first run is marked done here.
     */
    public static void initPreferences(Context context, mySharedPreferences prefs) {
        prefs.edit().putBoolean("firstRun", false).apply();
    }

    public static boolean isFullVersion(Context context) {
        return context.getResources().getBoolean(R.bool.extended);
    }

    /**
     * The service is switched on: stored on and its component not disabled.
     */
    public static boolean isServiceEnable(Context context) {
        int state = context.getPackageManager().getComponentEnabledSetting(new ComponentName(context, WDService.class));
        // A component disabled in the package manager counts as off even with the pref on.
        return WDApplication.getSharedPreferences().getBoolean("WDService.Enable", true)
                && state != PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
    }

    /**
     * Notification access is granted to this listener.
     */
    public static boolean isNotificationsEnabled(Context context) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        return nm != null && nm.isNotificationListenerAccessGranted(new ComponentName(context, WDService.class));
    }

    public static String getConfigAction() {
        return Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS;
    }

    public static Intent getConfigAction(Context context) {
        return new Intent(getConfigAction()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    /**
     * Granted, or not defined on this platform.
     */
    public static boolean checkPermissionifExist(Context context, String permission) {
        try {
            // A permission unknown to this platform counts as granted.
            context.getPackageManager().getPermissionInfo(permission, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return true;
        }
        return checkPermission(context, permission);
    }

    public boolean checkPermissionifExist(String permission) {
        return checkPermissionifExist(this, permission);
    }

    /**
     * Digits and a leading '+' ("+54 (11) 4555-1234" gives "+541145551234"); null when none.
     */
    public static String normalizePhoneNumber(String number) {
        String normalized = number != null ? PhoneNumberUtils.normalizeNumber(number) : null;
        return normalized == null || normalized.isEmpty() ? null : normalized;
    }

    /**
     * Asks the widgets to redraw.
     */
    public static void informWidgets(Context context) {
        int[] ids = AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, WidgetProvider.class));
        context.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setClass(context, WidgetProvider.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids));
    }

    /**
     * The package of a known app from its label ("WhatsApp" gives string pack_whatsapp), else
     * defPack.
     */
    public static String getPackFromLabel(Context context, String label, String defPack) {
        // "Messenger Android" gives the resource "pack_messenger_android".
        String key = label != null ? normalize(label).replace(' ', '_') : "";
        int id = context.getResources().getIdentifier("pack_" + key, "string", context.getPackageName());
        // getIdentifier gives 0 when no such string exists; defPack is returned then.
        return id != 0 ? context.getString(id) : defPack;
    }

    public static ApplicationInfo searchAppByPackName(Context context, String pack) {
        try {
            return context.getPackageManager().getApplicationInfo(pack, 0);
        } catch (Exception e) {
            return null;
        }
    }

    public static ApplicationInfo getAppByPackName(Context context, String pack) {
        return searchAppByPackName(context, pack);
    }

    /**
     * The installed app whose label is the given one, or contains it when partial.
     */
    public static ApplicationInfo searchApplicationPack(Context context, String label, boolean partial) {
        String name = normalize(label);
        if (name == null || name.isEmpty()) return null;
        PackageManager pm = context.getPackageManager();
        for (ApplicationInfo app : pm.getInstalledApplications(0)) {
            String appLabel = normalize(String.valueOf(pm.getApplicationLabel(app)));
            // The first match in the order the package manager lists the apps.
            if (appLabel.equals(name) || partial && appLabel.contains(name)) {
                return app;
            }
        }
        return null;
    }

    public static String getDefaultDialerPK(Context context) {
        TelecomManager tm = (TelecomManager) context.getSystemService(Context.TELECOM_SERVICE);
        return tm != null ? tm.getDefaultDialerPackage() : null;
    }

    public static String getDefaultTelecomPK(Context context) {
        TelecomManager tm = (TelecomManager) context.getSystemService(Context.TELECOM_SERVICE);
        return tm != null ? tm.getSystemDialerPackage() : null;
    }

    /**
     * The package that answers the dial action.
     */
    public static String getDefaultDialerAPP(Context context) {
        ComponentName dialer = new Intent(Intent.ACTION_DIAL).resolveActivity(context.getPackageManager());
        return dialer != null ? dialer.getPackageName() : null;
    }

    public static String getDefaultSmsPK(Context context) {
        return Telephony.Sms.getDefaultSmsPackage(context);
    }

    /**
     * Commands: voice input, questions, alarms and the device
     */
    SpeechRecognizer recognizer = null;
    static volatile boolean recognizing = false;

    /**
     * Each command is the user's doing: the device stays awake while it runs.
     */
    public void onUserAction() {
        ensureWake("onUserAction");
    }

    public boolean isRecognizing() {
        return recognizing;
    }

    /**
     * Speech can be recognized: a recognizer, the microphone, and the network or the offline
     * option; reason tells what is missing.
     */
    public boolean isOnLine(StringBuffer reason) {
        // Only the first thing missing is reported: microphone permission, then a recognizer, then
        // the network (unless offline is on).
        int missing = !checkPermission(android.Manifest.permission.RECORD_AUDIO) ? R.string.novoicepermission
                : !SpeechRecognizer.isRecognitionAvailable(this) ? R.string.novoice
                : !isNetworkAvailable() && !getBoolean("SpeechRecognition.offline.Enable", false) ? R.string.novoiceconn : 0;
        if (missing != 0) reason.append(getStringLocale(missing));
        return missing == 0;
    }

    public boolean isOnLine() {
        return isOnLine(new StringBuffer());
    }

    /**
     * The voice assistant ("ok google") can be started.
     */
    public boolean isOKGoogleOnLine(StringBuffer reason) {
        boolean online = new Intent(Intent.ACTION_VOICE_ASSIST).resolveActivity(getPackageManager()) != null;
        if (!online) reason.append(getStringLocale(R.string.okgoogledisable));
        return online;
    }

    public void okGoogle() {
        startActivitySecure(new Intent(this, voiceOkGoogle.class).setAction(Intent.ACTION_SEARCH));
    }

    /**
     * Listens once, after the app is done speaking; heard gets the text, or null when nothing
     * was understood.
     */
    void listen(final String language, final ValueCallback<String> heard) {
        // Blocks the caller up to 10 s until speech ends, so the microphone does not hear the
        // app's own voice.
        waitForSpeak(10000);
        postMainHandler(new Runnable() {
            @Override
            public void run() {
                // The recognizer is made and used on the main thread, and kept for later calls.
                if (recognizer == null) recognizer = SpeechRecognizer.createSpeechRecognizer(WDService.this);
                recognizer.setRecognitionListener(new RecognitionListener() {
                    public void onReadyForSpeech(Bundle params) {
                    }

                    public void onBeginningOfSpeech() {
                    }

                    public void onRmsChanged(float rmsdB) {
                    }

                    public void onBufferReceived(byte[] buffer) {
                    }

                    public void onEndOfSpeech() {
                    }

                    public void onError(int error) {
                        recognizing = false;
                        heard.onReceiveValue(null);
                    }

                    public void onResults(Bundle results) {
                        recognizing = false;
                        ArrayList<String> texts = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
                        // The first result is the recognizer's best guess.
                        heard.onReceiveValue(texts != null && !texts.isEmpty() ? texts.get(0) : null);
                    }

                    public void onPartialResults(Bundle partialResults) {
                    }

                    public void onEvent(int eventType, Bundle params) {
                    }
                });
                // True until a result or an error arrives.
                recognizing = true;
                recognizer.startListening(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                        .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                        .putExtra(RecognizerIntent.EXTRA_LANGUAGE, language != null ? language : getDefaultLocale().toLanguageTag())
                        .putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, getPackageName()));
            }
        }, "listen");
    }

    /**
     * Says the word of "DoVoice" (else R.string.dovoice), then listens for a command, which runs
     * as if typed.
     */
    public void doVoiceRecognition() {
        doInputVoiceMain("", getNotEmptyString("DoVoice", getStringLocale(R.string.dovoice)), null);
    }

    /**
     * Says the prompt, listens, and runs prefix + what was heard as a command ("responder a Ana
     * enviar " + the dictated text).
     */
    public void doInputVoiceMain(final String prefix, String prompt, String language) {
        if (prompt != null) doSpeak(prompt);
        listen(language, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String text) {
                if (text != null) doTask("", prefix + text);
                else doMessage(getStringLocale(R.string.novoicedata), true);
            }
        });
    }

    /**
     * Asks the question and listens for the answer: true for a yes (R.string.confirm_words).
     */
    public boolean confirmVoice(String question) {
        final String[] answer = {null};
        // Blocks the caller up to 20 s. Called on the main thread, the posted listen could not run
        // while it waits, so no answer would arrive.
        final CountDownLatch answered = new CountDownLatch(1);
        doSpeak(question);
        listen(null, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String text) {
                answer[0] = text;
                answered.countDown();
            }
        });
        try {
            answered.await(20, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            return false;
        }
        // R.string.confirm_words is used as regex alternatives; the normalized answer must start
        // with one of them as a whole word.
        return answer[0] != null && normalize(answer[0]).matches("(" + getStringLocale(R.string.confirm_words) + ")\\b.*");
    }

    public void sayGreetingMessage() {
        // With an empty "GreetingName", the space left before a comma is removed.
        doSpeak(String.format(getStringLocale(R.string.hellomsg), getNotEmptyString("GreetingName", "")).replace(" ,", ","));
    }

    /**
     * An alert on the screen, also said; with a key, its accept button stores value under it.
     */
    public void showAlert(final String title, final String msg, final String key, final boolean value, boolean current) {
        doMessage(msg, true);
        postMainHandler(new Runnable() {
            @Override
            public void run() {
                utilUI.showAlert(WDService.this, title, msg, getString(R.string.buttonAccept),
                        key != null ? getString(R.string.buttonCancel) : null, null, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The value is stored only on the accept button.
                                if (key != null && which == DialogInterface.BUTTON_POSITIVE) {
                                    sharedPreferences.edit().putBoolean(key, value).apply();
                                }
                                dialog.dismiss();
                            }
                        });
            }
        }, "showAlert");
    }

    public boolean startActivitySecure(Intent intent) {
        try {
            // An activity started from a service needs FLAG_ACTIVITY_NEW_TASK.
            startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public boolean sendIntent(String action, String uri, String pack) {
        Intent intent = new Intent(action, Uri.parse(uri));
        if (pack != null) intent.setPackage(pack);
        return startActivitySecure(intent);
    }

    /**
     * Opens a web search of the words on the screen.
     */
    public void webSearch(String query) {
        startActivitySecure(new Intent(Intent.ACTION_WEB_SEARCH).putExtra(SearchManager.QUERY, query));
    }

    /**
     * Asks the search server (setting "SearchServer", else searchOnWeb's default) and says the
     * answer it finds.
     */
    public void doSearchOnWeb(String text) {
        Locale locale = getDefaultLocale();
        StringBuffer answer = new StringBuffer();
        int status = new searchOnWeb().search(getNotEmptyString("SearchServer", null), text, locale.getLanguage(), locale.getCountry(), answer);
        // A status other than 200 says no connection; 200 with an empty answer says no data.
        doMessage(status != HttpURLConnection.HTTP_OK ? getStringLocale(R.string.okgooglenoconn)
                : answer.length() == 0 ? getStringLocale(R.string.okgooglenodata) : answer.toString(), true);
    }

    /**
     * Sets an alarm in the clock app.
     */
    public boolean createAlarmClock(int hour, int minute, String label) {
        return startActivitySecure(new Intent(AlarmClock.ACTION_SET_ALARM).putExtra(AlarmClock.EXTRA_HOUR, hour)
                .putExtra(AlarmClock.EXTRA_MINUTES, minute).putExtra(AlarmClock.EXTRA_MESSAGE, label)
                .putExtra(AlarmClock.EXTRA_SKIP_UI, true));
    }

    /**
     * Dismisses (1) or snoozes (0) the clock app's ringing alarm.
     */
    public boolean doAlarmClock(int isCancel) {
        return startActivitySecure(new Intent(isCancel == 1 ? AlarmClock.ACTION_DISMISS_ALARM : AlarmClock.ACTION_SNOOZE_ALARM));
    }

    /**
     * The time to say: "prefix_hora" (else "It is"), hour and minutes, "sufix_hora".
     */
    public String getHourMsg(Calendar calendar) {
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        Resources res = WDApplication.myResources != null ? WDApplication.myResources : getResources();
        // The plural form is picked by the hour, so hour 1 can read differently from others.
        String prefix = getNotEmptyString("prefix_hora", res.getQuantityString(R.plurals.msg_hour, hour));
        // Locale.US keeps the digits plain and "%02d" pads the minutes: 9:05. trim drops the
        // trailing space when there is no suffix.
        return String.format(Locale.US, "%s %d:%02d %s", prefix, hour, calendar.get(Calendar.MINUTE), getNotEmptyString("sufix_hora", "")).trim();
    }

    public boolean isDeviceAdmin() {
        return utilUI.isDeviceAdmin(this);
    }

    /**
     * Locks the screen (device admin).
     */
    public void lock() {
        if (isDeviceAdmin()) {
            ((DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE)).lockNow();
        }
    }

    /**
     * Switches the service on or off for this run.
     */
    public void setService(boolean enable) {
        isServiceEnable = enable;
        // For this run only: the stored pref is not changed.
        if (!enable) cancelSpeak(false);
        sendEmptyMessage(100);
    }

    /**
     * Closes the service: the system unbinds the listener and the service stops.
     */
    public void shuttdown() {
        ending = true;
        cancelSpeak(false);
        try {
            // requestUnbind can throw when the listener is not bound; stopSelf still runs.
            requestUnbind();
        } catch (Exception ignored) {
        }
        stopSelf();
    }

    /**
     * Lets the speech engine go when idle (or at once with force).
     */
    public void releaseMemory(boolean force) {
        if (tts != null) tts.releaseTTS(force);
    }

    /** Quick screens: widget and quick-settings tile */
    public static final String ACTION_DUMMY = "ar.com.wd.wdservice.DUMMY";
    public static final String ACTION_WIDGET_ON = "ar.com.wd.wdservice.ACTION_WIDGET_ON";
    public static final String ACTION_WIDGET_OFF = "ar.com.wd.wdservice.ACTION_WIDGET_OFF";

    // The home widgets are on: their buttons send commands and show the state
    static volatile boolean widgetsOn = false;

    /**
     * With "keepAlive.Enable" on (Android 12 and later) the quick-settings tile opens its
     * invisible DummyActivity, which keeps the app alive.
     *
     * @return true if the tile service was started
     */
    public boolean keepAlive() {
        // Build.VERSION_CODES.S is Android 12.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || !getBoolean("keepAlive.Enable", false)) return false;
        try {
            return startService(new Intent(ACTION_DUMMY).setClass(this, WDTileService.class)) != null;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The widget shows the service's state and the tile keeps the app alive.
     */
    void onQuickPreference(String key) {
        if ("keepAlive.Enable".equals(key)) {
            keepAlive();
        } else if ("WDService.Enable".equals(key)) {
            informWidgets(this);
        } else if ("FlashOn.Enable".equals(key) || "SpeakNotification.Enable".equals(key) || "Paused.Enable".equals(key)) {
            updateWidgets();
        }
    }

    /**
     * ACTION_WIDGET_ON (from WidgetProvider) gives the widgets' buttons their commands and state;
     * ACTION_WIDGET_OFF stops that.
     */
    public void setWidgets(boolean on) {
        widgetsOn = on;
        updateWidgets();
    }

    /**
     * The widgets' torch, mic, location and SOS buttons send the popup tiles' commands; the torch
     * image shows what a tap does (as the popup's), the mic image whether notifications are read.
     */
    public void updateWidgets() {
        // Nothing is drawn while the widgets are off or the service is off.
        if (!widgetsOn || !isServiceEnable) return;
        RemoteViews views = new RemoteViews(getPackageName(), R.layout.appwidget);
        int[] buttons = {R.id.flah_image, R.id.silenceSpeak_image, R.id.location_image, R.id.sos};
        String[] commands = {"mytorch", "softkey", "mylocation", "emergency ?"};
        WidgetProvider provider = new WidgetProvider();
        for (int i = 0; i < buttons.length; i++) {
            // Request codes 0 to 3 keep the four PendingIntents apart. Intents that differ only in
            // extras would otherwise give the same PendingIntent.
            views.setOnClickPendingIntent(buttons[i], PendingIntent.getService(this, i, provider.makeIntentAction(this, ACTION_SEND, commands[i]),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        // The image shows what a tap does: with the torch on, the "off" image.
        views.setImageViewResource(R.id.flah_image, getBoolean("FlashOn.Enable", false) ? R.drawable.ic_action_flash_off : R.drawable.ic_action_flash_on);
        views.setImageViewResource(R.id.silenceSpeak_image, speakNotificationEnabled && !isPaused ? R.drawable.ic_action_mic : R.drawable.ic_action_volume_muted);
        AppWidgetManager manager = AppWidgetManager.getInstance(this);
        // A partial update changes only these views and keeps the rest of the widget.
        manager.partiallyUpdateAppWidget(manager.getAppWidgetIds(new ComponentName(this, WidgetProvider.class)), views);
    }
}
