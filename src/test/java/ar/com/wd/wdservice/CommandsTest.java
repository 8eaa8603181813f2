package ar.com.wd.wdservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;
import android.speech.RecognitionService;
import android.speech.SpeechRecognizer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSpeechRecognizer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CommandsTest {

    final Host host = new Host();
    final Application app = RuntimeEnvironment.getApplication();
    WDService service;

    @Before
    public void setUp() {
        // a phone with a speech recognizer
        ComponentName recognizer = new ComponentName("com.example.speech", "com.example.speech.Recognizer");
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(recognizer);
        shadowOf(app.getPackageManager()).addIntentFilterForService(recognizer, new IntentFilter(RecognitionService.SERVICE_INTERFACE));
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        service = host.deliverStartsOf(new Intent("ar.com.wd.wdservice.RESTART"));
        host.speechEngineReady();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /**
     * Sends the command as the screens do, and lets the service start running it.
     */
    void send(String text) {
        app.sendBroadcast(new Intent("ar.com.wd.wdservice.SEND").setPackage(app.getPackageName())
                .setClass(app, WDReceiver.class).putExtra(Intent.EXTRA_TEXT, text));
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            host.service.withIntent(intent).startCommand(0, 1);
        }
    }

    /**
     * What the app says to the command.
     */
    List<String> say(String text) {
        int before = host.spoken().size();
        send(text);
        host.idle();
        return new ArrayList<>(host.spoken().subList(before, host.spoken().size()));
    }

    /**
     * Answers the app's question by voice, once it listens.
     */
    void answer(String words) throws InterruptedException {
        for (int i = 0; i < 300 && !WDService.recognizing; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(5);
        }
        assertTrue("the app listens", WDService.recognizing);
        Bundle results = new Bundle();
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(List.of(words)));
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(results);
        host.idle();
    }

    @Test
    public void scratch() {
        NotificationsTest n = new NotificationsTest();
        n.install(NotificationsTest.WHATSAPP, "WhatsApp");
        WDApplication.getSharedPreferences().edit().putBoolean("SpeakNotification.Enable", true)
                .putBoolean("Notificaciones.whatsapp.Enable", true).putBoolean("Notificaciones.whatsapp.Detail", true).apply();
        host.idle();
        service.onNotificationPosted(n.sbn(NotificationsTest.WHATSAPP, "ann", n.chat("Ann", "hello", 1000, null)));
        host.idle();
        for (String c : new String[]{"list notifications", "lista notificaciones", "read guasap", "lee guasap", "read whatsapp", "enable notificacion whatsapp", "activa notificacion whatsapp", "status whatsapp",
                "send hello to Jorge", "envia hola a Jorge", "hora", "time", "battery", "conectividad", "estado telefono", "status application", "where", "donde", "show location"}) {
            System.out.println("CMD [" + c + "] => " + say(c));
        }
    }
}
