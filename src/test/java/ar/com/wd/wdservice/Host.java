package ar.com.wd.wdservice;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.speech.tts.TextToSpeech;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

import java.time.Duration;
import java.util.List;

/**
 * Does under Robolectric what Android and the speech engine do for the app: delivers the service
 * starts the app asks for, says when the engine is ready, and runs the app's threads.
 */
final class Host {

    /**
     * Null until the first start is delivered.
     */
    ServiceController<WDService> service;

    /**
     * Delivers the start commands the app sent to WDService, creating it on the first one.
     */
    WDService deliverStarts() {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        Intent intent;
        while ((intent = app.getNextStartedService()) != null) {
            // Created from the first intent only; later intents are delivered to the same service.
            if (service == null) {
                service = Robolectric.buildService(WDService.class, intent).create();
            }
            service.withIntent(intent).startCommand(0, 1);
        }
        idle();
        // Null when the app asked for no start.
        return service != null ? service.get() : null;
    }

    WDService deliverStartsOf(Intent intent) {
        // Goes through the app's own start call, so the intent delivered is the one the app sends.
        WDApplication.startServiceCommand(RuntimeEnvironment.getApplication(), intent);
        return deliverStarts();
    }

    /**
     * The engine reports it is ready, then the held speech runs.
     */
    void speechEngineReady() {
        // TTS.textToSpeech must already exist here.
        shadowOf(TTS.textToSpeech).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        idle();
    }

    List<String> spoken() {
        // Empty while there is no engine, so a count taken before startup is 0.
        return TTS.textToSpeech != null ? shadowOf(TTS.textToSpeech).getSpokenTextList() : List.of();
    }

    /**
     * Runs the main thread, the service's and the engine's threads and the clock until quiet.
     */
    void idle() {
        // Four rounds of 2 s main-looper time, each draining the engine's and the service's
        // threads. Work passed between threads needs more than one round.
        for (int i = 0; i < 4; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            if (TTS.tts != null && TTS.tts.mServiceThread.isAlive()) {
                shadowOf(TTS.tts.mServiceThread.getLooper()).idle();
            }
            if (service != null && service.get().serviceThread.isAlive()) {
                shadowOf(service.get().serviceThread.getLooper()).idle();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    void stop() {
        // A service that already stopped itself, as after "shutdown", is not destroyed again.
        if (service != null && WDService.instance != null) {
            service.destroy();
        }
        service = null;
    }
}
