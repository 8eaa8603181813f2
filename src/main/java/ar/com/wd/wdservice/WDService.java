package ar.com.wd.wdservice;

import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.media.AudioDeviceInfo;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.provider.Telephony;
import android.service.notification.NotificationListenerService;
import android.speech.tts.TextToSpeech;
import android.telecom.TelecomManager;
import android.telephony.PhoneNumberUtils;
import android.widget.Toast;

import java.util.Locale;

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
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        ending = true;
        ready = false;
        sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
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
        speakNotificationEnabled = sharedPreferences.getBoolean("SpeakNotification.Enable", false);
        isAllMuted = sharedPreferences.getBoolean("Silencio.Enable", false);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        if ("WDService.Enable".equals(key) || "Paused.Enable".equals(key)) {
            readState();
            sendEmptyMessage(100);
        }
        if ("SpeakNotification.Enable".equals(key) || "Silencio.Enable".equals(key)) {
            readState();
        } else if ("Language".equals(key) && tts != null) {
            tts.setLocaleTTS(getDefaultLocale());
        }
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

    /**
     * Settings
     */
    public static volatile boolean speakNotificationEnabled = false;
    public static volatile boolean isAllMuted = false;
    // Packages seen posting call and SMS notifications
    public static String defaultDialerNoti = null;
    public static String defaultSMSNoti = null;
    // WDDeviceAdminReceiver is declared in the manifest
    public static boolean devAdminEnabled = true;
    // Package name -> label key, from the pack_<label key> strings
    static final java.util.Map<String, String> labelKeys = new java.util.concurrent.ConcurrentHashMap<>();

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
        loadLabelKeys(context);
        String key = label != null ? normalize(label).replace(' ', '_') : "";
        int id = context.getResources().getIdentifier("pack_" + key, "string", context.getPackageName());
        return id != 0 ? context.getString(id) : defPack;
    }

    /**
     * The label key of a known package ("com.whatsapp" gives "whatsapp"), or null.
     */
    public static String getLabelKeyFromPK(String pack) {
        return pack != null ? labelKeys.get(pack) : null;
    }

    static void loadLabelKeys(Context context) {
        if (!labelKeys.isEmpty()) return;
        for (java.lang.reflect.Field field : R.string.class.getFields()) {
            if (field.getName().startsWith("pack_")) {
                try {
                    labelKeys.put(context.getString(field.getInt(null)), field.getName().substring(5));
                } catch (Exception ignored) {
                }
            }
        }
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
            if (appLabel.equals(name) || partial && appLabel.contains(name)) {
                return app;
            }
        }
        return null;
    }

    public static ApplicationInfo searchAppByName(Context context, String name) {
        return searchApplicationPack(context, name, false);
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
}
