package ar.com.wd.wdservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Looper;
import android.provider.AlarmClock;
import android.provider.CallLog;
import android.speech.RecognitionService;
import android.speech.SpeechRecognizer;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSpeechRecognizer;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Commands sent to the running service as the screens send them (SEND), and what the app says
 * and does.
 */
@RunWith(RobolectricTestRunner.class)
public class CommandsTest {

    final Host host = new Host();
    final Application app = RuntimeEnvironment.getApplication();
    WDService service;

    @Before
    public void setUp() {
        // a phone with a speech recognizer, on WiFi
        ComponentName recognizer = new ComponentName("com.example.speech", "com.example.speech.Recognizer");
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(recognizer);
        shadowOf(app.getPackageManager()).addIntentFilterForService(recognizer, new IntentFilter(RecognitionService.SERVICE_INTERFACE));
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // with its contacts and call log
        TelephonyTest.phone(app);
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

    List<String> spokenSince(int before) {
        return new ArrayList<>(host.spoken().subList(before, host.spoken().size()));
    }

    /**
     * What the app says to the command.
     */
    List<String> say(String text) {
        int before = host.spoken().size();
        send(text);
        host.idle();
        return spokenSince(before);
    }

    /**
     * Answers by voice once the app listens; what the app said until then. The command goes on
     * running: host.idle() waits for it.
     */
    List<String> answer(String words, int before) throws InterruptedException {
        for (int i = 0; i < 300 && !WDService.recognizing; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(5);
        }
        assertTrue("the app listens", WDService.recognizing);
        List<String> asked = spokenSince(before);
        Bundle results = new Bundle();
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(List.of(words)));
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(results);
        Thread.sleep(50);
        return asked;
    }

    Intent lastActivity() {
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void timeDateBatteryNetworkStatusAndPlace() throws Exception {
        assertTrue(say("hora").get(0).startsWith("It is " + Calendar.getInstance().get(Calendar.HOUR_OF_DAY) + ":"));
        assertTrue(say("fecha").get(0).startsWith("Today is"));
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 80)
                .putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING));
        assertEquals(List.of(service.getBatteryCurrentStatsMsg(true)), say("bateria"));
        assertTrue(service.getBatteryCurrentStatsMsg(true).contains("80"));
        assertEquals(List.of("Network: WiFi"), say("connectivity"));
        assertEquals(List.of(service.getTelephonyStatus()), say("estado telefono"));
        assertEquals(List.of("The service is active"), say("status application"));

        // where am I, and the place on the map
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = app.getSystemService(LocationManager.class);
        shadowOf(lm).setLocationEnabled(true);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        WDApplication.getSharedPreferences().edit().putBoolean("Geo.Enable", true).apply();
        host.idle();
        shadowOf(lm).simulateLocation(StatusTest.fix(-34.6037, -58.3816));
        host.idle();
        shadowOf(service.geo.myLooper).idle();
        assertEquals(List.of(app.getString(R.string.preflocationbad) + " -34.60370, -58.38160"), say("donde"));
        assertEquals(say("where"), say("donde"));
        say("show location");
        assertEquals("geo:-34.6037,-58.3816?z=17", lastActivity().getDataString());
    }

    @Test
    public void pauseSpeechMuteTorchEmergencyLockAndShutdown() throws Exception {
        mySharedPreferences prefs = WDApplication.getSharedPreferences();
        say("mypause");
        assertTrue(WDService.isPaused);
        say("mypause");
        assertFalse(WDService.isPaused);
        prefs.edit().putBoolean("SpeakNotification.Enable", true).apply();
        say("toglenotifications");
        assertFalse(WDService.speakNotificationEnabled);
        say("muteall");
        assertTrue(WDService.isAllMuted);
        assertEquals(List.of(), say("hora"));
        say("muteall");
        assertEquals(1, say("hora").size());
        assertEquals(List.of(app.getString(R.string.notorch)), say("linterna"));

        // "emergency ?" asks first; accepting turns it on and the SOS goes out
        prefs.edit().putString("SosSmsNumber", "911222").apply();
        say("emergency ?");
        AlertDialog alert = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.idle();
        assertTrue(WDService.emergency);
        assertTrue(TelephonyTest.lastSmsTo().startsWith("911222: " + app.getString(R.string.sos)));
        assertEquals(List.of(app.getString(R.string.emergencyoff)), say("desactiva emergencia"));
        assertFalse(WDService.emergency);

        // lock, and shut down after saying goodbye
        ComponentName admin = new ComponentName(app, WDDeviceAdminReceiver.class);
        shadowOf(app.getSystemService(android.app.admin.DevicePolicyManager.class)).setActiveAdmin(admin);
        say("bloquea telefono");
        assertTrue(app.getSystemService(android.app.KeyguardManager.class).isKeyguardLocked());
        assertEquals(List.of(app.getString(R.string.voychau)), say("shutdown"));
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void messagesAreListedReadAnsweredMarkedAndDeletedAndSmsGoOut() throws Exception {
        NotificationsTest chats = new NotificationsTest();
        chats.install(NotificationsTest.WHATSAPP, "WhatsApp");
        WDApplication.getSharedPreferences().edit().putBoolean("SpeakNotification.Enable", true)
                .putBoolean("Notificaciones.whatsapp.Enable", true).putBoolean("Notificaciones.whatsapp.Detail", true).apply();
        host.idle();
        service.onNotificationPosted(chats.sbn(NotificationsTest.WHATSAPP, "ann", chats.chat("Ann", "hello", 1000, null)));
        host.idle();

        assertEquals(List.of("WhatsApp Ann"), say("list notifications"));
        assertEquals(List.of("WhatsApp", "Ann", "hello"), say("lee guasap"));
        assertEquals(List.of("WhatsApp", "Ann", "hello"), say("repeat"));

        int before = host.spoken().size();
        send("responde a Ann enviar llego en cinco");
        assertEquals(List.of("Send the WhatsApp llego en cinco to Ann?"), answer("si", before));
        host.idle();
        Intent reply = chats.lastBroadcast("test.REPLY");
        assertEquals("llego en cinco", android.app.RemoteInput.getResultsFromIntent(reply).getString("reply_text"));
        say("marca Ann");
        assertTrue(chats.lastBroadcast("test.READ") != null);
        say("borra Ann");
        assertEquals(List.of(app.getString(R.string.nonovedad)), say("list notifications"));

        // an SMS with its text, confirmed; then one dictated
        before = host.spoken().size();
        send("envia hola que tal a Jorge");
        assertEquals(List.of("Send hola que tal to Jorge Perez Mobile?"), answer("yes", before));
        host.idle();
        assertEquals("3333: hola que tal", TelephonyTest.lastSmsTo());
        before = host.spoken().size();
        send("mensaje para Jorge");
        answer("estoy llegando", before);
        answer("si", before);
        host.idle();
        assertEquals("3333: estoy llegando", TelephonyTest.lastSmsTo());
    }

    @Test
    public void callsArePlacedAnsweredEndedAndToldAndContactsFound() throws Exception {
        TelecomManager telecom = app.getSystemService(TelecomManager.class);
        int before = host.spoken().size();
        send("llama a Jorge");
        assertEquals(List.of("Call Jorge Perez Mobile ?"), answer("si", before));
        host.idle();
        assertEquals(List.of("Calling Jorge Perez Mobile"), spokenSince(before + 1));
        assertEquals("tel:3333", shadowOf(telecom).getLastOutgoingCall().address.toString());
        say("dial 5550123");
        assertEquals("tel:5550123", shadowOf(telecom).getLastOutgoingCall().address.toString());

        // the last call, told and called again
        TelephonyTest.callLog("2222", "Ana Mariela Diaz", 1700000000000L, CallLog.Calls.MISSED_TYPE);
        TelephonyTest.callLog("1111", "Ana Mabel Ruiz", 1700000100000L, CallLog.Calls.OUTGOING_TYPE);
        assertTrue(say("ultima llamada perdida").get(0).startsWith("Ana Mariela Diaz"));
        before = host.spoken().size();
        send("llama al ultimo perdida");
        answer("yes", before);
        host.idle();
        assertEquals("tel:2222", shadowOf(telecom).getLastOutgoingCall().address.toString());
        assertEquals(List.of("Found Jorge Perez Mobile saved as Jorge Perez"), say("busca contacto Jorge"));

        // a ringing call: muted, then ended with an SMS to the caller
        shadowOf(app.getSystemService(TelephonyManager.class)).setCallState(TelephonyManager.CALL_STATE_RINGING, "3333");
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING)
                .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, "3333"));
        say("silencio");
        assertTrue(service.isRingerMute());
        say("corta y envia estoy manejando");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals("3333: estoy manejando", TelephonyTest.lastSmsTo());
    }
}
