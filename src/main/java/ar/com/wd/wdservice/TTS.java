package ar.com.wd.wdservice;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.audiofx.LoudnessEnhancer;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.speech.tts.Voice;

import java.util.ArrayDeque;
import java.util.Locale;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * Helper to TTS
 */
public class TTS
        extends
        UtteranceProgressListener
        implements
        TextToSpeech.OnInitListener
{

    public static String TAG = "TTS";

    /**
     * Handler
     */
    public static final int MSG_INVALID = -1;
    public static final int MSG_INITTIALIZE_TTS = 0;
    public static final int MSG_CANCEL_TTS = 1;
    public static final int MSG_END_TTS = 2;
    public static final int MSG_RESUME_TTS = 3;
    public static final int MSG_RESET_TTS = 4;
    public static final int MSG_SPEAK_TTS = 6;

    // Gain step per unit of audio gain
    public static final int GAIN_STEP = 100;

    // Global TTS instance
    public static TextToSpeech textToSpeech;
    public static WDService myService;
    public static volatile AudioManager am;
    public static volatile int audioGain;
    public static volatile TTS tts;
    public int currentStream = 0;
    public String utterance = "";
    public Message postMessage = null;

    public Context context = null;

    // Locale
    public Locale localeTTS = null;
    public boolean isLocaleValid = false;
    public boolean isInLocale = false;
    public boolean enableLocale = false;

    // Audio
    public AudioAttributes audioAttributesTTS = null;
    public boolean audioEnforced = false;
    public static volatile int session_id = -1;

    // Handler
    public TTSHandler ttsHandler = null;
    public HandlerThread mServiceThread = null;

    // Media
    Bundle bundleParams;
    public static volatile int uttCount;

    public static volatile Integer textToSpeechInit = -1;
    public static volatile boolean textToSpeechOK;
    public static volatile boolean ttsCanShutDown = true;
    public static volatile Object inSpeak = new Object();
    public static volatile boolean busy = false;

    public static volatile boolean inTTS = false;
    public static volatile boolean inUtterance = false;
    public static volatile boolean onStop = false;

    public static volatile boolean ending = false;
    public static volatile long timeFirstTTS = -1L;
    public static volatile long timeInitTTS = 0L;
    public static volatile long timeLastTTS = 0L;
    public static volatile long lastTime = 0L;
    public static volatile Locale defaultLocaleTTS = null;
    public static Locale currentLocale = null;
    public static Locale lastLocale = null;


    /**
     * Constructor
     *
     * @param context The main caller context
     */
    public TTS(WDService context)
    {
        super();

        // Allocate the templates
        utterance = "";
        postMessage = null;
        audioAttributesTTS = null;
        audioEnforced = false;
        currentStream = 0;

        // Locale TTS
        localeTTS = null;
        isLocaleValid = false;
        isInLocale = false;
        enableLocale = false;

        // Allocate this instance
        tts = this;

        // Initialize the handler
        busy = false;
        ending = false;
        this.context = context;
        myService = context;
        bundleParams = new Bundle();

        // Create the background service thread
        mServiceThread = new HandlerThread(TAG);
        mServiceThread.start();
        ttsHandler = new TTSHandler(mServiceThread.getLooper());

        // Initialize audio for TTS
        initAudio();
    }

    /**
     * Loudness enhancer attached to the TTS audio session
     */
    LoudnessEnhancer audioEffect = null;

    /**
     * Initialize audio for TTS
     */
    public void initAudio()
    {
        try {

            // Create audio attributes
            if (audioAttributesTTS == null) {
                audioAttributesTTS = new AudioAttributes.Builder()
                        .setLegacyStreamType(AudioManager.STREAM_VOICE_CALL)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                        .build();

                // Set the audio manager
                am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                if (am != null) {
                    session_id = am.generateAudioSessionId();
                } else {
                    session_id = -1;
                }

                // Create the loudness enhancer on the session, in place of the earlier one
                if (audioEffect != null) {
                    audioEffect.release();
                }
                if (session_id != -1) {
                    // The enhancer is bound to the session id that doSpeakTTS passes as
                    // KEY_PARAM_SESSION_ID, so gain applies to the TTS output.
                    audioEffect = new LoudnessEnhancer(session_id);
                } else {
                    audioEffect = null;
                }
                if (audioEffect != null) {
                    audioEffect.setEnabled(true);
                    audioEffect.setTargetGain(0);
                }
            }
        }
        catch (Exception e) {
        }
    }

    /**
     * Set the language of the TTS engine.
     *
     * @param tts TextToSpeech The TTS engine
     * @param locale Java.util.Locale The locale definition to set
     * @return int The status code (TextToSpeech result)
     */
    public int setLanguage(TextToSpeech tts, Locale locale)
    {
        int result;
        Set<String> features;
        Voice voice;

        // Check TTS
        if (tts == null) {
            return TextToSpeech.LANG_NOT_SUPPORTED;
        }

        // Set the TTS
        result = TextToSpeech.LANG_NOT_SUPPORTED;
        voice = null;
        try {
            // Check the locale
            if (locale == null) {

                // Get the current voice
                voice = tts.getVoice();
                if (voice == null) {

                    voice = tts.getDefaultVoice();
                }
                if (voice != null) {
                    locale = voice.getLocale();
                }

                // Else get the current language
                if (locale == null) {
                    locale = tts.getLanguage();
                }
                if (locale == null) {
                    locale = tts.getDefaultLanguage();
                }
            }
            if (locale != null) {

                // Check if this TTS supports the locale
                result = tts.isLanguageAvailable(locale);
                // Availability codes 0 and above mean supported; negative codes are returned
                // unchanged.
                if (result >= 0) {

                    // Set the locale
                    result = tts.setLanguage(locale);
                    if (result >= 0) {
                        voice = tts.getVoice();
                    }
                }
            }
            // Must be synthesized locally or finish the check
            if (result >= 0) {
                if (voice == null || voice.isNetworkConnectionRequired() == false) {
                    features = null;

                    // Check the selected voice
                    if (voice != null) {
                        features = voice.getFeatures();
                    }

                    // Otherwise check the selected locale
                    if (features == null && locale != null) {

                        // If TTS is not available, remove the locale
                        features = tts.getFeatures(locale);
                    }

                    // If we can't use network, reject voices that need it.
                    if (features != null) {
                        if (features.contains(TextToSpeech.Engine.KEY_FEATURE_NOT_INSTALLED)) {
                            result = TextToSpeech.ERROR_NOT_INSTALLED_YET;
                        }
                        else {
                            if (voice == null) {
                                if (features.contains(TextToSpeech.Engine.KEY_FEATURE_NETWORK_SYNTHESIS) &&
                                        !features.contains(TextToSpeech.Engine.KEY_FEATURE_EMBEDDED_SYNTHESIS)) {
                                    result = -7;
                                }
                            }
                        }
                    }
                } else {
                    result = -7;
                }
            }
        }
        catch (Exception e) {
            locale = null;
        }

        // Set the dynamic locale
        currentLocale = locale;

        // Update the last locale
        lastLocale = currentLocale;

        // Return the status code
        return result;
    }

    /**
     * Sets the gain of the TTS
     *
     * @param percent    setting value
     */
    public void setAudioGain(int percent)
    {
        float targetGain;

        // audioGain changes only when an enhancer exists, so a later call without an effect
        // retries the value.
        if (audioGain != percent) {
            if (audioEffect != null) {

                // Set the new value
                audioGain = percent;
                // targetGain is in millibels: 100 per percent unit, matching GAIN_STEP. For
                // example 5 becomes 500 mB.
                targetGain = percent * GAIN_STEP;

                try {
                    if (targetGain != audioEffect.getTargetGain()) {
                        audioEffect.setEnabled(true);
                        audioEffect.setTargetGain((int) targetGain);
                    }
                }
                catch (Exception e) {
                }
            }
        }
    }

    /**
     * Force TTS to play on the default output
     *
     * @param enable    Reset tha audio output
     */
    public void forceAudioOutput(boolean enable)
    {
        // Check value
        if (textToSpeech != null) {
            if (enable) {
                if (enable != audioEnforced) {
                    audioEnforced = enable;
                }
            } else {
                if (enable != audioEnforced) {
                    audioEnforced = enable;
                }
            }
        }
    }

    /**
     * Cancel post message
     *
     */
    public void cancelPost()
    {
        postMessage = null;
    }


    /**
     * Initialize and check TTS status
     *
     * @return boolean    True if TTS engine is initialized
     */
    public boolean initTTS()
    {
        boolean result = false;

        try {
            // Initialize the task
            if (ttsHandler != null
                    && (textToSpeech == null || textToSpeechInit == TTS.MSG_INVALID)
                    && !ending) {

                synchronized (inSpeak) {
                    if (ttsHandler != null
                            && (textToSpeech == null || textToSpeechInit == TTS.MSG_INVALID)
                            && !ending) {

                        // We can flush all
                        textToSpeechInit = 0;
                        uttCount = 0;
                        textToSpeechOK = false;
                        inUtterance = false;

                        // Stop the task
                        ttsHandler.init();

                        // Start the instance
                        textToSpeech = new TextToSpeech(context, this);
                    }
                    // Set background stop event
                    inSpeak.notifyAll();
                }
            }
            // Check status
            result = isInitialized();
            // Right after creation this is true, because the engine reference is set and the flag
            // is 0. False means no usable engine, so all state is reset.
            if (result == false) {
                // Clean up TTS
                endTTS();
            }
        }

        catch (Exception e) {
            // Clean up TTS
            endTTS();
        }

        // Return the result
        return result;
    }

    /**
     * Initialize the TTS utilities
     * <p>
     *
     * @return    True if engine is available
     */
    public boolean initialize()
    {
        boolean result;
        long delayMssg;

        result = false;
        delayMssg = 300;
        try {
            // Check the instance
            if (textToSpeech != null && ttsHandler != null) {
                long timeStart = SystemClock.elapsedRealtime();

                // Set the listener
                result = (textToSpeech.setOnUtteranceProgressListener(this) == TextToSpeech.SUCCESS);
                if (result) {
                    audioGain = 0;
                    audioEnforced = false;

                    // Init Audio
                    initAudio();
                    if (audioAttributesTTS != null) {
                        textToSpeech.setAudioAttributes(audioAttributesTTS);
                    }

                    // Set the TTS locale
                    if (setLanguage(textToSpeech,
                            (defaultLocaleTTS == null) ? myService.getPreferedLocale() : defaultLocaleTTS)  < 0) {
                        delayMssg = 1000;
                    }
                }

                // Set background stop event: we are ready to speak
                if (result) {
                    synchronized (inSpeak) {
                        result = isInitialized();
                        textToSpeechOK = result;
                        if (textToSpeechOK) {
                            // Initialize global time
                            timeLastTTS = SystemClock.elapsedRealtime();
                            timeInitTTS = timeLastTTS - timeStart;
                            // A slow engine start, over 2000 ms here, marks the engine as one not
                            // to shut down, so the cost of starting it again is not paid.
                            if (timeInitTTS > 2000) {
                                ttsCanShutDown = false;
                            }
                            // timeFirstTTS stays armed only while shutdown is allowed; onStart
                            // then adds the time to first audio to timeInitTTS.
                            timeFirstTTS = (ttsCanShutDown) ? timeLastTTS : -1;
                        }
                        inSpeak.notifyAll();
                    }
                }
            }

            if (result) {
                // Resuming is delayed, 300 ms normally or 1000 ms when the language could not be
                // set, so queued speech starts only after the engine settles.
                result = ttsHandler.sendEmptyMessageDelayed(MSG_RESUME_TTS, delayMssg);
            } else {
                endSpeak();
            }
        }
        catch (Exception e)
        {
            // We are not initialized.
            result = false;
            endSpeak();
        }
        finally {
            // Let's notify we are ready
            updateStatus();
        }

        // Return critical status.
        return result;
    }

    /**
     * Called when the TTS engine has been initialized
     *
     * @param status    The status of TTS initialization
     */
    @Override
    public void onInit(int status)
    {
        boolean result;

        result = false;
        try {
            // Check status
            if (status == TextToSpeech.SUCCESS) {
                // Check TTS
                if (textToSpeech != null && ttsHandler != null) {
                    synchronized (inSpeak) {
                        // Only the engine created by initTTS, still in state 0, is promoted.
                        // Repeated or stale callbacks leave the timings alone.
                        if (textToSpeech != null && textToSpeechInit == 0) {
                            // Initialize status
                            textToSpeechInit = 1;
                            ttsCanShutDown = true;
                            timeFirstTTS = -1;
                            timeInitTTS = 0;
                            timeLastTTS = 0;

                            // Initialize status
                            postMessage = null;
                            inUtterance = false;
                        }
                        // Set background stop event
                        inSpeak.notifyAll();
                    }

                    // Check status
                    result = isInitialized();
                }
            }
        }

        catch (Exception e) {
            // Handled below
        }

        finally {

            // Need to initialize TTS data
            if (!result) {

                // Clean up TTS
                endTTS();

            } else {

                // Initialize the engine
                if (ttsHandler != null) {
                    // initialize() runs on the handler thread rather than in the engine's callback
                    // thread.
                    ttsHandler.sendEmptyMessage(MSG_INITTIALIZE_TTS);
                } else {
                    initialize();
                }
            }
        }
    }

    /**
     * Called after the TTS utterance is processed
     *
     * @param utteranceId    The current TTS utterance
     */
    @Override
    public void onDone(String utteranceId)
    {
        Message message;

        message = null;

        try {
            // Check the synthesizer
            if ((!inTTS) || (utterance != null && utteranceId != null &&
                    utterance.equalsIgnoreCase(utteranceId))) {
                // Restore stream
                setCurrentStream(false);
                synchronized (inSpeak) {
                    // Reset the TTS engine
                    if (inTTS && postMessage != null) {
                        message = postMessage;
                    }
                    postMessage = null;

                    // Set our status
                    inTTS = false;
                    inUtterance = false;

                    // Set background stop event
                    inSpeak.notifyAll();
                }
                // Post message after done
                if (message != null) {
                    // Posted after the lock is released, at the front of the service queue, so it
                    // runs before other pending service work.
                    postMessage(message);
                }
                // Update shutdown status
                onTaskDone();
            }
        }
        catch (Exception e) {
            // Clean up TTS
            endTTS();
            setCurrentStream(false);
            updateStatus();
        }
    }

    /**
     * Called if the TTS utterance is stopped
     *
     * @param utteranceId    The current TTS utterance
     * @param interrupted    If TTS has been interrupted
     */
    @Override
    public void onStop(String utteranceId, boolean interrupted)
    {
        try {
            // Check if we are stopped
            if (onStop) {
                // Restore stream status
                setCurrentStream(false);
                synchronized (inSpeak) {
                    // Reset the TTS engine
                    onStop = false;

                    // Set our status
                    inTTS = false;
                    inUtterance = false;

                    // Save the stopping event to globals
                    lastTime = timeLastTTS = SystemClock.elapsedRealtime();

                    // Set background stop event
                    inSpeak.notifyAll();
                }
                updateStatus();
            }
        }
        catch (Exception e) {
        }
    }

    /**
     * Called if TTS processing errors during utterance
     *
     * @param utteranceId    The current TTS utterance
     */
    @Override
    public void onError(String utteranceId, int errorCode)
    {
        onError(utteranceId);
    }

    /**
     * Called if TTS processing errors during utterance
     *
     * @param utteranceId    The current TTS utterance
     */
    @Override
    public void onError(String utteranceId)
    {
        try {
            // Restore stream status
            setCurrentStream(false);
            synchronized (inSpeak) {
                // Reset the TTS engine
                inTTS = false;
                inUtterance = false;
                postMessage = null;

                // Set background stop event
                inSpeak.notifyAll();
            }
        }
        catch (Exception e) {
        }
        updateStatus();
    }

    /**
     * Called after the TTS utterance is started
     *
     * @param utteranceId    The current TTS utterance
     */
    @Override
    public void onStart(String utteranceId)
    {
        boolean saveTTS = inUtterance;
        try {
            synchronized (inSpeak) {
                // Set our status
                inTTS = true;
                inUtterance = true;
                if (timeFirstTTS >= 0) {
                    // Time from the first speak request to the first audio is added to the init
                    // time. Over 3000 ms in total, for example 1500 + 1600, the engine is kept
                    // alive.
                    timeInitTTS += SystemClock.elapsedRealtime() - timeFirstTTS;
                    if (timeInitTTS > 3000) {
                        ttsCanShutDown = false;
                    }
                    timeFirstTTS = -1;
                }

                // Set background stop event
                inSpeak.notifyAll();
            }
            // The stream is switched only on the move from idle to speaking, not for each chunk of
            // a split text.
            if (saveTTS != inUtterance ) {
                setCurrentStream(true);
            }
        }
        catch (Exception e) {
            // Clean up TTS
            endTTS();
            setCurrentStream(false);
        }
        if (saveTTS != inUtterance ) {
            updateStatus();
        }
    }


    /**
     * Static class to store messages
     */
    public static class messageTTS
    {
        public String text = null;
        public boolean split = false;
        public int currentStream = -1;
        public int queueMode = TextToSpeech.QUEUE_ADD;
        public Message postMessage = null;

        /**
         *
         * @param aText    The Text to speak
         * @param aSplit    Break text in sentences
         * @param aCurrentStream    The type of stream
         * @param aQueueMode    The TTS queuing mode
         * @param aPostMessage    The message to post after speaking
         */
        public static messageTTS getInstance
        (
                String aText,
                boolean aSplit,
                int aCurrentStream, 
                int aQueueMode,
                Message aPostMessage
        ) {
            messageTTS newMsg = new messageTTS();

            newMsg.text = aText;
            newMsg.split = aSplit;
            newMsg.currentStream = aCurrentStream;
            newMsg.queueMode = aQueueMode;
            newMsg.postMessage = aPostMessage;

            return newMsg;
        }
    }

    /**
     * Utility functions
     */
    public Message obtainMessage(messageTTS messageTTS)
    {
        Message message = null;

        if (ttsHandler != null) {
            message = ttsHandler.obtainMessage(
                    MSG_SPEAK_TTS, (messageTTS.split) ? 1 : 0, messageTTS.currentStream, messageTTS
            );
        }
        return message;
    }

    public Message getPostMessage()
    {
        return (postMessage);
    }

    /**
     * Check if TTS is initialized and usable
     *
     * @return    True if initialized
     */
    public boolean isInitialized()
    {
        return (ttsHandler != null &&
                textToSpeech != null && textToSpeechInit != TTS.MSG_INVALID);
    }

    /**
     * Check if TTS is ready to speak
     *
     * @return    True if TTS is fully operational
     */
    public boolean isTTSReady()
    {
        return (textToSpeechOK && !isInLocale && textToSpeech != null && !ending);
    }

    /**
     * Check if TTS is speaking
     *
     * @return    True if TTS was speaking
     */
    public boolean isTTSSpeaking()
    {
        return (textToSpeech != null && textToSpeech.isSpeaking());
    }

    /**
     * Check if TTS is busy or speaking
     *
     * @return    True if speaking or pending
     */
    public boolean isSpeaking()
    {
        return (
                (textToSpeechInit >= 0 && textToSpeechOK == false) ||
                        inTTS ||
                        hasTTSMessage() ||
                        isInLocale ||
                        (textToSpeechOK && isTTSSpeaking())
        );
    }

    /**
     * Check if TTS can be closed since we are not speaking
     *
     * @return    True if we can close TTS
     */
    public boolean canShutDown()
    {
        // A timeLastTTS of 0 or less means nothing has been spoken since init, so the idle time is
        // not checked.
        return (
                (timeLastTTS <= 0) ||
                      (SystemClock.elapsedRealtime() - timeLastTTS) >= 120000
                )
                      &&
                (ttsCanShutDown && textToSpeechOK && !ending && !isSpeaking());
    }

    /**
     * Check for TTS messages waiting to be spoken
     *
     * @return    True if messages are waiting to be spoken
     */
    public boolean hasTTSMessage()
    {
        return (ttsHandler != null && !ttsHandler.isEmpty());
    }

    /**
     * Cancel the current set of TTS Messages
     *
     * @return    True if the command was send to TTS engine
     */
    public boolean cancelSpeakTTS()
    {
        boolean result;

        result = (isTTSReady() && isTTSSpeaking());
        if (result) {
            ttsHandler.sendEmptyMessage(MSG_CANCEL_TTS);
        } else {
            // Send a cancel to the handler
            if (hasTTSMessage()) {
                synchronized (inSpeak) {
                    // A queued engine init is no speech: it is sent again, else the engine never
                    // becomes ready.
                    boolean init = ttsHandler.hasMessages(MSG_INITTIALIZE_TTS);
                    ttsHandler.flush();
                    if (init) {
                        ttsHandler.sendEmptyMessage(MSG_INITTIALIZE_TTS);
                    }

                    // Ending
                    inSpeak.notifyAll();
                }
            }
        }
        return (result);
    }

    /**
     * Cancel the current set of TTS Messages
     *
     * @return    True if the command was send to TTS engine
     */
    public boolean cancelSpeak()
    {
        boolean result = false;

        try {

            synchronized (inSpeak) {
                // Stop applies only while speech is audible; otherwise only the finally block
                // resets state.
                if (isTTSReady() && isTTSSpeaking()) {
                    // Clear messages also
                    if (ttsHandler != null) {
                        ttsHandler.flush();
                    }
                    cancelPost();

                    // Use stop event to notify
                    onStop = true;

                    // Stop TTS
                    result = (textToSpeech.stop() == TextToSpeech.SUCCESS);

                    // Set background stop event
                    if (result) {
                        try {
                            // Waits up to 500 ms for onStop. wait releases inSpeak, so the
                            // callback can take the lock.
                            inSpeak.wait(500);
                        }
                        catch (Exception e) {
                        }
                    }
                }
            }

        }
        catch (Exception e) {
            // Status is reset below
        }

        finally {

            synchronized (inSpeak) {
                inTTS = false;
                onStop = false;
                inUtterance = false;
                busy = false;

                // All done
                if (result) {
                    lastTime = timeLastTTS = SystemClock.elapsedRealtime();
                }
                // If the engine never became ready, it is marked invalid so the next initTTS
                // recreates it.
                if (!textToSpeechOK) {
                    ttsCanShutDown = true;
                    textToSpeechInit = TTS.MSG_INVALID;
                }
                // Set background stop event
                inSpeak.notifyAll();
            }

            // All done
            setCurrentStream(false);
            updateStatus();
        }

        return (result);
    }

    /**
     * Stop and shut down the TTS engine, then reset the TTS internals.
     *
     * @return Tts    True if success
     */
    public boolean endSpeak()
    {
        boolean result = false;

        try {
            // An engine created but not yet ready is shut down too, since endTTS drops it.
            if (textToSpeech != null && !ending) {
                // Ending
                synchronized (inSpeak) {
                    if (textToSpeech != null && !ending) {
                        result = true;
                        // ending blocks new init, speak and shutdown-check paths until endTTS
                        // clears it in the finally block.
                        ending = true;

                        // Stop speaking
                        if (isTTSSpeaking()) {
                            textToSpeech.stop();
                        }

                        // Close TTS
                        textToSpeech.shutdown();
                    }
                    // Ending
                    inSpeak.notifyAll();
                }
            }
        } catch (Exception e) {
            result = false;
        }
        finally {
            // Close TTS internals
            setCurrentStream(false);
            endTTS();
        }

        return result;
    }

    /**
     * Reset the TTS using endSpeak and initTTS method.
     *
     * @return Tts    True if success
     */
    public boolean reset()
    {
        // A non-short-circuit OR, so initTTS always runs even when endSpeak reports true.
        return (endSpeak() | initTTS());
    }

    /**
     * Release TTS and free resources.  It can be called at any time to release TTS
     * but it is recommended to allow recycling and destroy TTS when is safe.
     *
     * @param force    Free TTS instance without notice
     * @return Tts    True if success
     */
    public boolean releaseTTS(boolean force)
    {
        boolean result = false;

        if (force) {
            // Reset locale information
            localeTTS = null;
            currentLocale = null;
            busy = false;
            isLocaleValid = false;
        }

        // Without force, the engine is released only after 120 s of quiet and when it is not
        // marked slow to start.
        if (force || canShutDown()) {
            if (ttsHandler != null) {
                result = ttsHandler.sendEmptyMessage(MSG_END_TTS);
            } else {
                endSpeak();
            }
        }

        return result;
    }

    /**
     * Reset and initialize TTS using the release and init.
     *
     * @return Tts    True if success
     */
    public boolean resetTTS()
    {
        boolean result = false;

        // Reset locale information
        localeTTS = null;
        currentLocale = null;
        busy = false;
        isLocaleValid = false;

        if (ttsHandler != null) {
            result = ttsHandler.sendEmptyMessage(MSG_RESET_TTS);
        } else {
            reset();
        }

        return result;
    }

    /**
     * Stop TTS and destroy all resources for TTS
     */
    public void removeTTS()
    {
        // Shutdown TextToSpeech
        if (textToSpeech != null) {
            textToSpeech.shutdown();
        }
        // Close TTS
        endTTS();
    }

    /**
     * Reset and stop all speech operations.
     */
    public void endTTS()
    {
        synchronized (inSpeak) {
            // TTS instance is free
            textToSpeech = null;
            busy = false;
            textToSpeechOK = false;
            textToSpeechInit = TTS.MSG_INVALID;
            ending = false;
            // -1 marks no stream selected until the next speak sets one.
            currentStream = -1;
            cancelPost();

            ttsCanShutDown = true;
            timeFirstTTS = -1;
            timeInitTTS = 0;
            timeLastTTS = 0;
            uttCount = 0;

            // Our internal statement
            inTTS = false;
            inUtterance = false;
            isInLocale = false;
            onStop = false;

            // Reset audio; initAudio builds a new session and enhancer at the next init
            audioEnforced = false;
            session_id = -1;
            audioAttributesTTS = null;
            audioGain = 0;

            currentLocale = null;
            if (ttsHandler != null) {
                // The handler is paused and emptied, so speak requests arriving before the next
                // resume are held, not spoken on a dead engine.
                ttsHandler.pause();
                ttsHandler.flushAll();
            }
            // Set background stop event
            inSpeak.notifyAll();
        }
    }

    /**
     * Messages Handler
     */
    public static class TTSHandler extends Handler
    {
        ArrayDeque<Message> pending;
        boolean is_paused;

        public TTSHandler(Looper looper)
        {
            super(looper);
            this.pending = new ArrayDeque<Message>();
            // The handler starts paused, so speak requests queue in pending until initialize()
            // posts MSG_RESUME_TTS.
            this.is_paused = true;
        }

        public synchronized void init()
        {
            pause();
            flushAll();
        }

        public synchronized void flush()
        {
            removeMessages(MSG_INITTIALIZE_TTS);
            removeMessages(MSG_SPEAK_TTS);
            pending.clear();
        }

        public synchronized void flushAll()
        {
            flush();
            // A null token removes every callback and message, including MSG_RESUME_TTS,
            // MSG_END_TTS and MSG_RESET_TTS, which flush() leaves queued.
            removeCallbacksAndMessages(null);
        }

        public synchronized boolean isEmpty()
        {
            // A message counts as pending if it is held in the deque or still queued in the looper
            // as an init or speak message.
            return (pending.isEmpty()) & (!hasMessages(MSG_INITTIALIZE_TTS)) & (!hasMessages(MSG_SPEAK_TTS));
        }

        public synchronized boolean pause()
        {
            is_paused = true;
            return (true);
        }

        public synchronized boolean resume()
        {
            is_paused = false;
            // Held messages are re-sent in arrival order, and is_paused is cleared first so they
            // are not held again when they come back.
            while (!pending.isEmpty()) {
                sendMessage(pending.pollFirst());
            }
            return (!is_paused);
        }

        @Override
        public void handleMessage(Message message)
        {
            try {
                int what = (message != null) ? message.what : MSG_INVALID;
                switch (what) {

                    case MSG_INVALID:
                        // Nothing to do
                        super.handleMessage(message);
                        break;

                    case MSG_INITTIALIZE_TTS:
                        // Call the handler
                        super.handleMessage(message);
                        // Initialize the engine
                        if (tts != null) {
                            tts.initialize();
                        }
                        break;

                    case MSG_CANCEL_TTS:
                        // Call the handler
                        super.handleMessage(message);
                        // Cancel TTS
                        if (tts != null) {
                            tts.cancelSpeak();
                        }
                        break;

                    case MSG_END_TTS:
                        // Call the handler
                        super.handleMessage(message);
                        // Close TTS
                        if (tts != null) {
                            tts.endSpeak();
                        }
                        break;

                    case MSG_RESUME_TTS:
                        // Call the handler
                        super.handleMessage(message);
                        // Release the held messages
                        resume();
                        break;

                    case MSG_RESET_TTS:
                        // Call the handler
                        super.handleMessage(message);
                        // Reset TTS
                        if (tts != null) {
                            tts.reset();
                        }
                        break;

                    case MSG_SPEAK_TTS:
                    // Any unknown what value falls through to the speak path, so it is also held
                    // while the handler is paused.
                    default:
                        // Hold back the message
                        if (is_paused && message != null) {
                            // Message.obtain copies the message because the looper recycles the
                            // original after handleMessage returns; held copies are replayed in
                            // order by resume().
                            pending.addLast(Message.obtain(message));
                            break;
                        }
                        super.handleMessage(message);
                        // Speak the message
                        if (tts != null) {
                            tts.doSpeakTTS(message);
                        }
                        break;
                }
            }
            catch (Exception e) {
            }

        }
    }

    /**
     * Speak the current message
     *
     * @param message   The source message
     * @return boolean  True if the speech was done behond repeated calls
     */
    public boolean doSpeakTTS(Message message)
    {
        boolean result;
        String text;
        messageTTS msgTTS;

        result = false;
        // Accepts either a messageTTS object, or a plain String with arg1 as the split flag and
        // arg2 as the stream.
        if (message != null && (message.obj instanceof messageTTS)) {
            msgTTS = (messageTTS) message.obj;
            if (msgTTS != null) {
                result = doSpeakTTS(
                        msgTTS.text, msgTTS.split, msgTTS.currentStream, msgTTS.queueMode, msgTTS.postMessage);
            }
        } else
            if (message != null && message.obj != null) {
                // Any other non-null obj type makes this cast throw. handleMessage catches the
                // exception, so the message is dropped.
                text = (String) message.obj;
                result = doSpeakTTS(text, (message.arg1 != 0), message.arg2, -1, null);

        }

        return result;
    }

    /**
     * Speak the current multi-task message
     *
     * @param text          The text to speak
     * @param split         Break text in sentences
     * @param currentStream The type of stream
     * @param queueMode     The TTS queuing mode, or -1 to add to the queue
     * @param postMessage   The message to post after speaking
     * @return    True if the speech was done behond repeated calls
     */
    public boolean doSpeakTTS
    (
      String text,
      boolean split,
      int currentStream,
      int queueMode,
      Message postMessage
    )
    {
        boolean result = false;
        boolean saveTTS = false;
        int stat = TextToSpeech.SUCCESS;

        saveTTS = result;
        // inTTS is set here before any audio starts, so isSpeaking() reports busy between the
        // request and onStart.
        result = isTTSReady();
        synchronized (inSpeak) {
           inTTS = result;
           if (inTTS && timeFirstTTS >= 0) {
               // This only refreshes the start mark while onStart has not yet consumed it, that is
               // while timeFirstTTS is not -1.
               timeFirstTTS = SystemClock.elapsedRealtime();
           }
        }

        // Check again
        result = false;
        try {
            // Must wait for TTS to speak
            if (inTTS) {

                saveTTS |= isTTSSpeaking() | inUtterance;

                // Get information
                int hash = hashCode();

                // Must first set audio focus
                if (uttCount == 0)
                {
                    setDelayMusic();
                }
                // Initialize the parameters
                String mUtterance = TAG + "_" + (++uttCount) + "_" + hash;
                if (queueMode == -1 && saveTTS) {
                    queueMode = TextToSpeech.QUEUE_ADD;
                }
                if (queueMode == -1) {
                    queueMode = TextToSpeech.QUEUE_ADD;
                }

                // Set common parameters
                this.currentStream = currentStream;
                utterance = mUtterance;

                // Save message
                if (this.postMessage == null) {
                    this.postMessage = postMessage;
                }

                // Set the audio control
                setCurrentStream(true);

                // Set the parameters
                float vol = getVolumeFactor();
                bundleParams.putInt(TextToSpeech.Engine.KEY_PARAM_STREAM, this.currentStream);
                bundleParams.putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME, vol);
                if (session_id != -1) {
                    bundleParams.putInt(TextToSpeech.Engine.KEY_PARAM_SESSION_ID, session_id);
                }

                String speechText = text;
                if (speechText == null) {
                    speechText = "";
                }

                // Speak the TTS message
                if (!split) {

                    // Set the utteranceId
                    bundleParams.putString(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, mUtterance);

                    // Speak the utterance
                    stat = textToSpeech.speak(speechText, queueMode, bundleParams, mUtterance);

                } else {

                    String token;
                    // Text is split on '<', '>', '_', '#', newline and the three listed
                    // characters. Delimiters are dropped and each piece is spoken as its own
                    // utterance.
                    StringTokenizer tokenizer = new StringTokenizer(speechText, "<>_\u00ef\u00bf\u00bd#\n");

                    // Set the text and parameters
                    boolean first = true;
                    while (true) {

                        // Only the first chunk uses the caller's queue mode. A flush there clears
                        // earlier speech, and later chunks append.
                        if (first == false) {
                            queueMode = TextToSpeech.QUEUE_ADD;
                        }
                        // Get next token
                        token = "";
                        if (tokenizer.hasMoreTokens()) {
                            token = tokenizer.nextToken();
                        }
                        if (token != null) {
                            token = token.trim();
                        }
                        if (token == null || token.isEmpty()) {
                            token = null;
                            // Empty pieces are skipped, but a blank last piece still speaks " " so
                            // the final id reaches onDone. Example: "a#" speaks only "a" under the
                            // final id.
                            if (!tokenizer.hasMoreTokens()) {
                                token = " ";
                            }
                        }
                        if (token != null) {

                            // Set the utteranceId
                            String utteranceId = null;
                            // Only the final chunk carries the tracked id, so onDone restores the
                            // stream once, after all chunks.
                            if (!tokenizer.hasMoreTokens()) {
                                utteranceId = mUtterance;
                            } else if (first) {
                                utteranceId = "first";
                            } else {
                                utteranceId = "midd";
                            }
                            bundleParams.putString(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, utteranceId);

                            // Speak the utterance
                            stat = textToSpeech.speak(token, queueMode, bundleParams, utteranceId);
                            first = false;
                        }

                        if (!tokenizer.hasMoreTokens()) {
                            break;
                        }
                        // Stops queuing chunks after the first failed speak call.
                        if (inTTS && stat == TextToSpeech.SUCCESS) {
                            continue;
                        }
                        break;
                    }
                }
                result = (stat == TextToSpeech.SUCCESS);
            }
        }
        catch (Exception e) {
        }
        finally {
            // Reset status: existing on failure
            if (!result) {
                synchronized (inSpeak) {
                    // Notify start event
                    inTTS = false;
                    inSpeak.notifyAll();
                }
                setCurrentStream(false);
                onTaskDone();
                // A hard engine error shuts the engine down; other failures only reset the
                // speaking state.
                if (stat == TextToSpeech.ERROR) {
                    endSpeak();
                }
            }
        }

        return (result);
    }


    /**
     * Set the current TTS
     *
     * @param locale    The desired locale
     */
    public void setLocaleTTS(Locale locale)
    {
        if (textToSpeech != null && locale != null) {
            try {
                int result = textToSpeech.isLanguageAvailable(locale);
                if (result >= 0) {
                    textToSpeech.setLanguage(locale);
                }
            }
            catch (Exception e) {
            }
        }
    }

    /**
     * Global static locale functions
     */

    /**
     * Retrieve the current TTS language. Later retrieve it from the engine
     *
     * @return Locale    The current locale
     */
    public Locale getLocaleTTS()
    {
        // Check the busy status
        Locale aLocale = null;
        if (enableLocale && isLocaleValid == false) {
            aLocale = getCurrentLocale();
        }
        if (aLocale != null) {
            // The normalized result is discarded; localeTTS keeps the engine's code as it was
            // returned.
            normalizeLocale(aLocale);
        }

        // Returns localeTTS only if its language matches the valid_tts_lang pattern, otherwise
        // null.
        return ((isLocaleValid(localeTTS)) ? localeTTS : null);
    }

    /**
     * Retrieve the current TTS language. Use the TTS library.
     *
     * @return Locale    The new locale if it changed, otherwise null
     */
    public Locale getCurrentLocale()
    {
        Locale aLocale = null;
        Locale newLocale;
        TextToSpeech tts;

        // isInLocale guards against re-entry and makes isTTSReady false while the locale is being
        // read.
        if (isInLocale == false && (tts = textToSpeech) != null) {

            isInLocale = true;

            try {
                // A locale set by setLanguage takes priority over the engine's current voice.
                newLocale = (currentLocale != null) ? currentLocale :
                        getLocaleTTS(tts);

                if (newLocale == null) {
                    localeTTS = null;
                } else
                if (localeTTS == null || newLocale == null ||
                        localeTTS.equals(newLocale) == false) {

                    localeTTS = newLocale;
                    aLocale = newLocale;
                }

                // The locale is marked valid even when none was found, so getLocaleTTS does not
                // query again until something clears the flag.
                isLocaleValid = true;
            }
            catch (Exception e) {
                isLocaleValid = false;
            }
            finally {
                isInLocale = false;
            }
        }

        return (aLocale);
    }

    /**
     * Set the current TTS language in a background thread.
     *
     */
    public void setLocaleTTS()
    {
        final TTS TTS = this;

        // The lookup runs off the caller's thread, since engine voice queries may block.
        new Thread(new Runnable() {
            public void run() {
                Locale aLocale = TTS.getLocaleTTS();
                if (isLocaleValid && aLocale != null) {
                    TTS.setLocale(aLocale);
                }
            }
        }).start();
    }


    /**
     * Retrieve the current TTS language
     *
     * @param tts    The TTS source
     * @return Locale    The current locale
     */
    public Locale getLocaleTTS(TextToSpeech tts)
    {
        Voice voice;
        Locale aLocale = null;

        if (tts != null) {
            try
            {
                // Get the current voice
                voice = tts.getVoice();
                if (voice == null) {

                    voice = tts.getDefaultVoice();
                }
                if (voice != null) {
                    aLocale = voice.getLocale();
                }

                // Else get the current language
                if (aLocale == null) {
                    aLocale = tts.getLanguage();
                }
                if (aLocale == null) {
                    aLocale = tts.getDefaultLanguage();
                }
            }
            catch (Exception e) {
            }
        }
        return (aLocale);
    }

    /**
     * Map three-letter language codes to two-letter ones
     *
     * @param aLocale    The input locale
     * @return Locale    The normalized locale
     */
    public Locale normalizeLocale(Locale aLocale)
    {
        String lang;

        if (aLocale != null) {
            lang = aLocale.getLanguage();
            if (lang != null && lang.equals("spa")) {
                aLocale = new Locale("es", aLocale.getCountry());
            } else if (lang != null && lang.equals("eng")) {
                aLocale = new Locale("en", aLocale.getCountry());
            } else if (lang != null && lang.equals("por")) {
                aLocale = new Locale("pt", aLocale.getCountry());
            } else if (lang != null && lang.equals("ita")) {
                aLocale = new Locale("it", aLocale.getCountry());
            } else if (lang != null && lang.equals("fra")) {
                aLocale = new Locale("fr", aLocale.getCountry());
            }
        }
        return (aLocale);
    }


    /**
     * Check the locale language against the valid TTS languages
     *
     * @param aLocale    The input locale
     * @return boolean    True if the language is valid
     */
    public boolean isLocaleValid(Locale aLocale)
    {
        boolean result = false;
        String lang;

        if (aLocale != null) {
            lang = aLocale.getLanguage();
            // valid_tts_lang is used as a regular expression matched against the whole language
            // code.
            if (lang != null && lang.matches(myService.getString(R.string.valid_tts_lang))) {
                result = true;
            }
        }
        return (result);
    }

    /**
     * Set the TTS locale
     *
     * @param aLocale    The current locale
     */
    public void setLocale(Locale aLocale)
    {
        // Set the global locale
        if (isLocaleValid(aLocale)) {
            myService.setMyLocale(aLocale);
        }
    }

    /**
     * Delay the music playback
     *
     */
    public void setDelayMusic()
    {
        myService.setDelayMusic();
    }

    /**
     * Event after TTS is executed.
     *
     */
    public void onTaskDone()
    {
        // Save the stopping event to globals
        lastTime = timeLastTTS = SystemClock.elapsedRealtime();
        // Schedules the service's follow-up with a 300 ms delay, after recording when speech
        // ended.
        myService.onTaskDone(300);
    }

    /**
     * Notify the update status
     *
     */
    public void updateStatus() {
        // 100 is the service message id for a status refresh; it is sent after each state change.
        myService.sendEmptyMessage(100);
    }

    /**
     * Post the message
     *
     * @param message   The message
     */
    public void postMessage(Message message)
    {
        if (message != null && myService != null) {
            myService.cancelDelayMusic();
            myService.sendMessageAtFrontOfQueue(message);
        }
    }

    /**
     * Create the audio streams before generating sound
     *
     * @param start    If true start novigation
     */
    public void setCurrentStream(boolean start)
    {
        // Restore the required stream
        if (!start && WDService.currentStreamSpeak != -1) {
            myService.setCurrentStream(WDService.currentStreamSpeak, false);
        } else
            // Start the required stream
            if (start && WDService.currentStreamSpeak == -1) {
                myService.setCurrentStream(currentStream, true);
            } else {
                // Refresh volume
                if (start && WDService.currentStreamSpeak != -1) {
                    myService.setCurrentMusicVolume();
                    myService.setCurrentSpeakVolume();
                }
            }
    }

    /**
     * Return the current volume factor
     *
     * @return float    A value representing active audio device and gain
     */
    public float getVolumeFactor()
    {
        float vol;

        // Set the parameters
        vol = (WDService.currentStreamVolume == 0) ? 0.0f : 1.0f;
        if (vol > 0 && audioEnforced) {
            vol = myService.getVolumeFactor(currentStream, WDService.defaultAudioOutput);
        }
        return (vol);
    }

    /**
     * Return the last stopping event time
     *
     * @return long    Return the stopping time
     */
    public long getLastTime()
    {
        return (lastTime);
    }


    /**
     * Check the active locales and valid values
     *
     * @param tts    The input TTS
     * @return int    The language status code
     */
    public static int isTTSLang(TextToSpeech tts)
    {
        Locale lang;
        Set<String> features;
        Voice voice;
        int result;

        // Save custom values
        lang = currentLocale;

        // Initialize instance
        if (tts == null) {
            // A null argument falls back to the shared engine; if that is null too, the method
            // returns before lastLocale is touched.
            tts = textToSpeech;
        }
        if (tts != null) {

        // Set the custom locale
        result = TextToSpeech.LANG_NOT_SUPPORTED;
        voice = null;
        try {
            // Check the dynamic locale
            if (lang == null) {

                // Get the current voice
                voice = tts.getVoice();
                if (voice == null) {

                    voice = tts.getDefaultVoice();
                }
                if (voice != null) {
                    lang = voice.getLocale();
                }

                // Else get the current language
                if (lang == null) {
                    lang = tts.getLanguage();
                }
                if (lang == null) {
                    lang = tts.getDefaultLanguage();
                }
            }

            if (lang != null) {

                // Check if this TTS supports the locale
                result = tts.isLanguageAvailable(lang);
                if (result >= 0) {

                    // Set the locale
                    result = tts.setLanguage(lang);
                    if (result >= 0) {
                        voice = tts.getVoice();
                    }
                }
            }
            // Finish the check
            if (result >= 0) {
                if (voice == null || voice.isNetworkConnectionRequired() == false) {
                    features = null;

                    // Check the selected voice
                    if (voice != null) {
                        features = voice.getFeatures();
                    }

                    // Otherwise check the selected locale
                    if (features == null && lang != null)
                    {
                        // If TTS is not available, remove the locale
                        features = tts.getFeatures(lang);
                    }

                    // If we can't use network, reject voices that need it.
                    if (features != null) {
                        if (features.contains(TextToSpeech.Engine.KEY_FEATURE_NOT_INSTALLED)) {
                            result = TextToSpeech.ERROR_NOT_INSTALLED_YET;
                        } else {
                            if (voice == null) {
                                if (features.contains(TextToSpeech.Engine.KEY_FEATURE_NETWORK_SYNTHESIS) &&
                                        !features.contains(TextToSpeech.Engine.KEY_FEATURE_EMBEDDED_SYNTHESIS)) {
                                    result = -7;
                                }
                            }
                        }
                    }
                } else {
                    result = -7;
                }
            }

        }
        catch (Exception e) {
        }
        }
        else {
            return TextToSpeech.LANG_NOT_SUPPORTED;
        }

        // Save the locale
        lastLocale = lang;

        return (result);
    }
}
