/*
 * Tests the running WDService by sending text commands as SEND broadcasts to WDReceiver, then
 * checking what the app speaks and what it starts, calls, texts, broadcasts or flags. setUp builds
 * a simulated phone with a speech recognizer, microphone permission, WiFi, contacts and a call
 * log, then starts the service through a RESTART intent; tearDown stops the host after each test.
 * send delivers a command and hands every queued service start to the service. say measures the
 * host's spoken log before and after a command. answer waits for WDService.recognizing and then
 * feeds a voice result. Tests share the static WDService flags and the app's shared preferences,
 * so each test sets the options it needs before sending commands.
 */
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
import android.content.pm.PermissionInfo;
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
import java.util.Locale;

/**
 * Commands sent to the running service as the screens send them (SEND), and what the app says
 * and does.
 */
@RunWith(RobolectricTestRunner.class)
public class CommandsTest {

    /**
     * Owns the service under test and its log of spoken phrases; the helpers take the log's size
     * as a mark and read what comes after it.
     */
    final Host host = new Host();
    /**
     * Robolectric's application; shadowOf(app) queues the services and activities the app starts,
     * which send and lastActivity take from.
     */
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * The instance returned when setUp delivers the RESTART intent; tests call its methods
     * directly to build expected replies.
     */
    WDService service;

    @Before
    public void setUp() {
        // a phone with a speech recognizer, on WiFi
        ComponentName recognizer = new ComponentName("com.example.speech", "com.example.speech.Recognizer");
        // The component is registered and given a filter for RecognitionService.SERVICE_INTERFACE,
        // so a package-manager query for recognizers finds one.
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(recognizer);
        shadowOf(app.getPackageManager()).addIntentFilterForService(recognizer, new IntentFilter(RecognitionService.SERVICE_INTERFACE));
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // A connected WiFi network; the connectivity test expects exactly "Network: WiFi".
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // with its contacts and call log
        TelephonyTest.phone(app);
        // Starts the service the way a RESTART intent would, and keeps the returned instance.
        service = host.deliverStartsOf(new Intent("ar.com.wd.wdservice.RESTART"));
        host.speechEngineReady();
    }

    @After
    public void tearDown() {
        // Runs after every test, including one that failed or asked the service to shut down.
        host.stop();
    }

    /**
     * Sends the command as the screens do, and lets the service start running it.
     */
    void send(String text) {
        // Package and class are both set so the broadcast goes straight to WDReceiver; the command
        // travels in Intent.EXTRA_TEXT.
        app.sendBroadcast(new Intent("ar.com.wd.wdservice.SEND").setPackage(app.getPackageName())
                .setClass(app, WDReceiver.class).putExtra(Intent.EXTRA_TEXT, text));
        // Robolectric delivers the broadcast only when the main looper runs, so the receiver has
        // not seen the command before this idle.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        // Robolectric only queues startService calls, so each queued intent is run through the
        // service controller with flags 0 and start id 1; the loop continues until the queue is
        // empty.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            host.service.withIntent(intent).startCommand(0, 1);
        }
    }

    /**
     * Copies rather than returning the subList view, so speech added later does not change the
     * result; with before 3 and five phrases spoken, it returns phrases 3 and 4.
     */
    List<String> spokenSince(int before) {
        return new ArrayList<>(host.spoken().subList(before, host.spoken().size()));
    }

    /**
     * What the app says to the command.
     */
    List<String> say(String text) {
        // The mark is taken before sending, and host.idle lets the command finish, so the result
        // holds only this command's replies.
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
        // Up to 300 rounds, each moving the main looper clock 100 ms and sleeping 5 ms of real
        // time, which lets other threads reach the listening state; that is at most 30 s of looper
        // time.
        for (int i = 0; i < 300 && !WDService.recognizing; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(5);
        }
        assertTrue("the app listens", WDService.recognizing);
        // Read before the result is delivered, so it holds only what was said up to the moment of
        // listening, such as a confirmation question.
        List<String> asked = spokenSince(before);
        Bundle results = new Bundle();
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(List.of(words)));
        // The result goes to the most recently created recognizer, which is the one listening now.
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(results);
        // A short real pause lets the command pick up the result, so a second answer() call waits
        // for the next listening phase rather than this one.
        Thread.sleep(50);
        return asked;
    }

    /**
     * Robolectric removes and returns the earliest started activity not yet taken, or null; each
     * call therefore consumes one entry.
     */
    Intent lastActivity() {
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void timeDateBatteryNetworkStatusAndPlace() throws Exception {
        // The expected hour is the plain HOUR_OF_DAY number, so at 9 o'clock the reply must begin
        // "It is 9:".
        assertTrue(say("hora").get(0).startsWith("It is " + Calendar.getInstance().get(Calendar.HOUR_OF_DAY) + ":"));
        assertTrue(say("fecha").get(0).startsWith("Today is"));
        // Sticky, so the service can read the last battery state at any time: level 80 of scale
        // 100, on AC and charging.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 80)
                .putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING));
        // The expected text comes from the service's own method, so this checks that "bateria"
        // reaches it; the next line checks that the level made it in.
        assertEquals(List.of(service.getBatteryCurrentStatsMsg(true)), say("bateria"));
        assertTrue(service.getBatteryCurrentStatsMsg(true).contains("80"));
        assertEquals(List.of("Network: WiFi"), say("connectivity"));
        assertEquals(List.of(service.getTelephonyStatus()), say("estado telefono"));
        assertEquals(List.of("The service is active"), say("status application"));

        // where am I, and the place on the map
        StatusTest.at(host, service, -34.6037, -58.3816);
        // The coordinates are spoken with five decimals, so -34.6037 becomes -34.60370.
        assertEquals(List.of(app.getString(R.string.preflocationbad) + " -34.60370, -58.38160"), say("donde"));
        assertEquals(say("where"), say("donde"));
        say("show location");
        // The map is opened with a geo URI at zoom 17.
        assertEquals("geo:-34.6037,-58.3816?z=17", lastActivity().getDataString());
    }

    @Test
    public void languageChosenOnTheMainScreenIsTheLanguageSpoken() {
        // Choosing idioma_1 on the main screen switches the spoken language; the expected date
        // uses Spanish day and month names from Calendar.
        shadowOf(Robolectric.buildActivity(MainActivity.class).setup().get()).clickMenuItem(R.id.idioma_1);
        Locale spanish = new Locale("es");
        Calendar now = Calendar.getInstance();
        assertEquals(List.of("Hoy es " + now.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, spanish) + " " + now.get(Calendar.DAY_OF_MONTH)
                + " de " + now.getDisplayName(Calendar.MONTH, Calendar.LONG, spanish) + " de " + now.get(Calendar.YEAR)), say("fecha"));
    }

    @Test
    public void pauseSpeechMuteTorchEmergencyLockAndShutdown() throws Exception {
        mySharedPreferences prefs = WDApplication.getSharedPreferences();
        // Each "mypause" flips isPaused, so two calls in a row return it to false.
        say("mypause");
        assertTrue(WDService.isPaused);
        say("mypause");
        assertFalse(WDService.isPaused);
        // Enabled first, so that the toggle turns speaking notifications off.
        prefs.edit().putBoolean("SpeakNotification.Enable", true).apply();
        say("toglenotifications");
        assertFalse(WDService.speakNotificationEnabled);
        say("muteall");
        assertTrue(WDService.isAllMuted);
        // While everything is muted, a command that normally speaks says nothing; after the second
        // "muteall" the time is spoken again.
        assertEquals(List.of(), say("hora"));
        say("muteall");
        assertEquals(1, say("hora").size());
        // On this simulated phone the torch command answers with the notorch string.
        assertEquals(List.of(app.getString(R.string.notorch)), say("linterna"));

        // "emergency ?" asks first; accepting turns it on and the SOS goes out
        prefs.edit().putString("SosSmsNumber", "911222").apply();
        // The question mark makes the command ask first; the positive button of the latest dialog
        // accepts it, and host.idle lets the SOS go out.
        say("emergency ?");
        AlertDialog alert = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.idle();
        assertTrue(WDService.emergency);
        // lastSmsTo reports "number: text", so the SOS must go to the number set in SosSmsNumber.
        assertTrue(TelephonyTest.lastSmsTo().startsWith("911222: " + app.getString(R.string.sos)));
        assertEquals(List.of(app.getString(R.string.emergencyoff)), say("desactiva emergencia"));
        assertFalse(WDService.emergency);

        // lock, and shut down after saying goodbye
        ComponentName admin = new ComponentName(app, WDDeviceAdminReceiver.class);
        // Locking needs the app's device admin receiver to be active.
        shadowOf(app.getSystemService(android.app.admin.DevicePolicyManager.class)).setActiveAdmin(admin);
        say("bloquea telefono");
        assertTrue(app.getSystemService(android.app.KeyguardManager.class).isKeyguardLocked());
        assertEquals(List.of(app.getString(R.string.voychau)), say("shutdown"));
        // The goodbye is spoken before the service stops itself.
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void messagesAreListedReadAnsweredMarkedAndDeletedAndSmsGoOut() throws Exception {
        // Installs the chat app and enables spoken, detailed notifications for it; host.idle lets
        // the service pick up the new settings.
        NotificationsTest chats = new NotificationsTest();
        chats.install(NotificationsTest.WHATSAPP, "WhatsApp");
        WDApplication.getSharedPreferences().edit().putBoolean("SpeakNotification.Enable", true)
                .putBoolean("Notificaciones.whatsapp.Enable", true).putBoolean("Notificaciones.whatsapp.Detail", true).apply();
        host.idle();
        // The notification is handed straight to the service's listener callback rather than
        // posted through the system.
        service.onNotificationPosted(chats.sbn(NotificationsTest.WHATSAPP, "ann", chats.chat("Ann", "hello", 1000, null)));
        host.idle();

        assertEquals(List.of("WhatsApp Ann"), say("list notifications"));
        // Reading a message gives three lines, the app name, the sender and the text, and "repeat"
        // says them again.
        assertEquals(List.of("WhatsApp", "Ann", "hello"), say("lee guasap"));
        assertEquals(List.of("WhatsApp", "Ann", "hello"), say("repeat"));

        int before = host.spoken().size();
        // send, not say: the command waits for a spoken yes, which answer supplies.
        send("responde a Ann enviar llego en cinco");
        assertEquals(List.of("Send the WhatsApp llego en cinco to Ann?"), answer("si", before));
        host.idle();
        // The reply reaches the notification's reply action as a broadcast, and the dictated text
        // is under the RemoteInput key reply_text.
        Intent reply = chats.lastBroadcast("test.REPLY");
        assertEquals("llego en cinco", android.app.RemoteInput.getResultsFromIntent(reply).getString("reply_text"));
        say("marca Ann");
        assertTrue(chats.lastBroadcast("test.READ") != null);
        say("borra Ann");
        // After the message is deleted, listing notifications gives the nonovedad reply.
        assertEquals(List.of(app.getString(R.string.nonovedad)), say("list notifications"));

        // an SMS with its text, confirmed; then one dictated
        before = host.spoken().size();
        send("envia hola que tal a Jorge");
        // Jorge resolves to the contact "Jorge Perez Mobile" with number 3333, the target of the
        // SMS.
        assertEquals(List.of("Send hola que tal to Jorge Perez Mobile?"), answer("yes", before));
        host.idle();
        assertEquals("3333: hola que tal", TelephonyTest.lastSmsTo());
        before = host.spoken().size();
        send("mensaje para Jorge");
        // With no text in the command, two listening phases follow: first the dictated text, then
        // the confirmation; both calls use the same mark.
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
        // One past the mark skips the confirmation question, leaving only what was said after
        // "si".
        assertEquals(List.of("Calling Jorge Perez Mobile"), spokenSince(before + 1));
        assertEquals("tel:3333", shadowOf(telecom).getLastOutgoingCall().address.toString());
        say("dial 5550123");
        assertEquals("tel:5550123", shadowOf(telecom).getLastOutgoingCall().address.toString());

        // the last call, told and called again
        TelephonyTest.callLog("2222", "Ana Mariela Diaz", 1700000000000L, CallLog.Calls.MISSED_TYPE);
        TelephonyTest.callLog("1111", "Ana Mabel Ruiz", 1700000100000L, CallLog.Calls.OUTGOING_TYPE);
        assertTrue(say("ultima llamada perdida").get(0).startsWith("Ana Mariela Diaz"));
        before = host.spoken().size();
        // Calling back the last missed call dials its number, 2222, after confirmation.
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
        // Three seconds of looper time pass before the SMS is checked, so a delayed send after
        // ending the call is included.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals("3333: estoy manejando", TelephonyTest.lastSmsTo());
    }

    @Test
    public void ringingCallTakesVoiceCommandsOnlyWithTheOption() throws Exception {
        TelephonyManager tm = app.getSystemService(TelephonyManager.class);
        // Without the call option, a ringing call must not start listening.
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING, "3333");
        host.idle();
        assertFalse(WDService.recognizing);
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE);

        // With SpeechRecognition.call.Enable set, a ringing call starts listening, and answer()
        // waits for it before saying "silencio".
        WDApplication.getSharedPreferences().edit().putBoolean("SpeechRecognition.call.Enable", true).apply();
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING, "3333");
        answer("silencio", host.spoken().size());
        host.idle();
        assertTrue(service.isRingerMute());
    }

    @Test
    public void musicKeysPlayerAppsAndPhoto() throws Exception {
        AudioTest audio = new AudioTest();
        // The list records each media key code the player receives, in order.
        List<Integer> keys = audio.player();
        WDApplication.getSharedPreferences().edit().putBoolean("Musica.Enable", true).apply();
        host.idle();
        say("next");
        say("prev");
        say("apaga musica");
        assertEquals(List.of(KeyEvent.KEYCODE_MEDIA_NEXT, KeyEvent.KEYCODE_MEDIA_PREVIOUS, KeyEvent.KEYCODE_MEDIA_STOP), keys);
        audio.install("com.example.music", "Music", Intent.CATEGORY_APP_MUSIC);
        say("play music");
        assertTrue(lastActivity().hasCategory(Intent.CATEGORY_APP_MUSIC));
        // "play music" opens the music app and then sends PLAY as its last key.
        assertEquals(KeyEvent.KEYCODE_MEDIA_PLAY, (int) keys.get(keys.size() - 1));

        audio.install("com.example.notes", "Notes", Intent.CATEGORY_LAUNCHER);
        say("open notes");
        assertEquals("com.example.notes", lastActivity().getComponent().getPackageName());
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        WDApplication.getSharedPreferences().edit().putBoolean("SpeechRecognition.camera.Enable", true).apply();
        // The photo command needs both the camera permission and the camera option, and opens the
        // image-capture activity.
        say("foto");
        assertEquals("android.media.action.IMAGE_CAPTURE", lastActivity().getAction());
    }

    @Test
    public void alarmsAreSetSnoozedAndDismissedAndNotesStored() throws Exception {
        // Hour, minutes and label are all taken from the spoken command.
        say("crea alarma despertar a las 7:30");
        Intent alarm = lastActivity();
        assertEquals(AlarmClock.ACTION_SET_ALARM, alarm.getAction());
        assertEquals(7, alarm.getIntExtra(AlarmClock.EXTRA_HOUR, -1));
        assertEquals(30, alarm.getIntExtra(AlarmClock.EXTRA_MINUTES, -1));
        assertEquals("despertar", alarm.getStringExtra(AlarmClock.EXTRA_MESSAGE));
        // Taken before the command; expected and actual are compared as minutes of the day with a
        // tolerance of 1 (10:58 plus 25 gives 11:23, which is 683), so the clock may tick once
        // between them.
        Calendar in = Calendar.getInstance();
        say("set alarm in twenty five");
        alarm = lastActivity();
        in.add(Calendar.MINUTE, 25);
        assertEquals(in.get(Calendar.HOUR_OF_DAY) * 60 + in.get(Calendar.MINUTE),
                alarm.getIntExtra(AlarmClock.EXTRA_HOUR, -1) * 60 + alarm.getIntExtra(AlarmClock.EXTRA_MINUTES, -1), 1);

        // the clock app's alarm sounds: snooze, then dismiss
        shadowOf(app.getSystemService(android.media.AudioManager.class)).setActivePlaybackConfigurationsFor(List.of(
                new android.media.AudioAttributes.Builder().setUsage(android.media.AudioAttributes.USAGE_ALARM).build()), true);
        host.idle();
        assertTrue(WDService.isAlarmActive);
        // While the alarm is active, "posponer" snoozes it and "cancel" dismisses it through the
        // clock app's intents.
        say("posponer");
        assertEquals(AlarmClock.ACTION_SNOOZE_ALARM, lastActivity().getAction());
        say("cancel");
        assertEquals(AlarmClock.ACTION_DISMISS_ALARM, lastActivity().getAction());

        // Notes and messages are stored in the service's settings under nota and mensaje.
        say("crea nota comprar pan");
        assertEquals("comprar pan", service.getString("nota", null));
        say("create message back at six");
        assertEquals("back at six", service.getString("mensaje", null));
    }

    /**
     * Starts the search stand-in and points the app's "SearchServer" setting at it.
     */
    static Process searchServer() throws Exception {
        // Binding to port 0 gets a free port from the system; the socket is closed so the server
        // process can bind to it.
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        // Runs the single-file Java source with its port argument from the working directory;
        // stderr is merged into stdout.
        Process server = new ProcessBuilder("java", "stubs/SearchServer.java", String.valueOf(port))
                .directory(new File(System.getProperty("user.dir"))).redirectErrorStream(true).start();
        // Waits up to 200 × 100 ms, 20 s, for the port to accept a connection; if it never does,
        // the loop ends without failing and later assertions fail instead.
        for (int i = 0; i < 200; i++) {
            try (Socket up = new Socket("127.0.0.1", port)) {
                break;
            } catch (Exception notYet) {
                Thread.sleep(100);
            }
        }
        WDApplication.getSharedPreferences().edit().putString("SearchServer", "http://127.0.0.1:" + port).apply();
        return server;
    }

    @Test
    public void questionsGoToTheSearchServerAndVoiceEntriesListen() throws Exception {
        // Started before the web option is enabled, and always killed in finally.
        Process server = searchServer();
        try {
            WDApplication.getSharedPreferences().edit()
                    .putBoolean("SpeechRecognition.Web.Enable", true).putBoolean("SpeechRecognition.Enable", true).apply();
            host.idle();
            assertEquals(List.of("84"), say("find 12 times 7"));
            assertEquals(List.of("84"), say("dime cuanto es 12 por 7"));
            assertEquals(List.of("Paris is the capital of France."), say("what is the capital of France"));
        } finally {
            // waitFor makes sure the process is gone before the next command, which must find no
            // connection.
            server.destroyForcibly().waitFor();
        }
        // With the server gone, a question gets the okgooglenoconn reply.
        assertEquals(List.of(app.getString(R.string.okgooglenoconn)), say("find the moon"));

        int before = host.spoken().size();
        // The soft key prompts with dovoice and listens; the answered "hora" gives the time as the
        // second phrase.
        send("softkey");
        assertEquals(List.of(app.getString(R.string.dovoice)), answer("hora", before));
        host.idle();
        assertTrue(spokenSince(before).get(1).startsWith("It is "));
        say("ok google");
        Intent assistant = lastActivity();
        // "ok google" opens the app's own voiceOkGoogle activity with ACTION_SEARCH.
        assertEquals(voiceOkGoogle.class.getName(), assistant.getComponent().getClassName());
        assertEquals(Intent.ACTION_SEARCH, assistant.getAction());
        assertEquals(List.of("Hello, what can I do for you?", app.getString(R.string.dovoice)), say("hola"));
        // The reply to an insult is any one entry of respInsulto_en.
        assertTrue(List.of(badWords.respInsulto_en).contains(say("this is shit").get(0)));
        // With web search off, an unknown command is echoed back as not understood.
        WDApplication.getSharedPreferences().edit().putBoolean("SpeechRecognition.Web.Enable", false).apply();
        host.idle();
        assertEquals(List.of("I didn't understand blablabla foo"), say("blablabla foo"));
    }

    @Test
    public void callsAndMessagesToNobodyOrCancelledAreRefused() throws Exception {
        // Without a recipient, calls and messages are refused with their own replies.
        assertEquals(List.of(app.getString(R.string.nocallto)), say("llama"));
        assertEquals(List.of(app.getString(R.string.nosmsto)), say("envia hola"));
        int before = host.spoken().size();
        // A command ending in "cancelar" cancels without listening, and no SMS is recorded.
        send("mensaje para Jorge enviar cancelar");
        host.idle();
        assertEquals(List.of("SMS cancelled"), spokenSince(before));
        assertEquals(null, TelephonyTest.lastSmsTo());
        // The permission is registered with the package manager before it is denied; the call then
        // fails with a spoken reason.
        PermissionInfo callPhone = new PermissionInfo();
        callPhone.name = Manifest.permission.CALL_PHONE;
        shadowOf(app.getPackageManager()).addPermissionInfo(callPhone);
        shadowOf(app).denyPermissions(Manifest.permission.CALL_PHONE);
        assertEquals(List.of("There is no permission for calls"), say("llama a Jorge"));
    }

    @Test
    public void insultsAreKnownByTheirStemAndWholeEntry() {
        assertTrue(List.of(badWords.respInsulto_en).contains(say("you fucking liar").get(0)));
        shadowOf(Robolectric.buildActivity(MainActivity.class).setup().get()).clickMenuItem(R.id.idioma_1);
        // In Spanish, each of these entries must get a reply from respInsulto_es.
        for (String insult : List.of("eres un boludo", "es una pija", "ese se la come")) {
            assertTrue(insult, List.of(badWords.respInsulto_es).contains(say(insult).get(0)));
        }
    }

    @Test
    public void lastSmsIsAnsweredWithTheTextDictatedAfterABareReturn() throws Exception {
        // A received SMS from 5550123 in 3gpp format; "retorna" answers its sender.
        app.sendBroadcast(new Intent(android.provider.Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
                .putExtra("pdus", new Object[]{TelephonyTest.smsPdu("5550123", "donde estas")}).putExtra("format", "3gpp"));
        host.idle();
        int before = host.spoken().size();
        send("retorna");
        // A bare return dictates the text and then asks for confirmation, hence two answers.
        answer("estoy llegando", before);
        answer("si", before);
        host.idle();
        assertEquals("5550123: estoy llegando", TelephonyTest.lastSmsTo());
    }

    @Test
    public void musicOffAndANoteWithoutTextLeaveThingsAsTheyWere() throws Exception {
        List<Integer> keys = new AudioTest().player();
        WDApplication.getSharedPreferences().edit().putBoolean("Musica.Enable", true).apply();
        host.idle();
        say("apaga musica");
        // A second "apaga musica" sends no key, so only one STOP is recorded.
        say("apaga musica");
        assertEquals(List.of(KeyEvent.KEYCODE_MEDIA_STOP), keys);

        say("crea nota comprar pan");
        // A note without text gets createnotext and keeps the note stored before.
        assertEquals(List.of(app.getString(R.string.createnotext)), say("crea nota"));
        assertEquals("comprar pan", service.getString("nota", null));
    }

    @Test
    public void webAnswerRowsKeepTheirOwnValueAndItsPlusSign() throws Exception {
        // A local HTTP server on a free port serves one fixed page at /search.
        com.sun.net.httpserver.HttpServer server = com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 0);
        // The page has a description block and two labelled rows; the expected reply keeps each
        // row's own value as label:value, including the plus sign of +54.
        byte[] page = ("<html><body><div class=\"kno-rdesc\"><h3>Description</h3><span>Argentina is a country.</span></div>"
                + "<div><div><div><div><span class=\"w8qArf\">Calling code</span><span class=\"eTVOZd\"><span class=\"JjSWRd\"><span>+54</span></span></span></div></div></div></div>"
                + "<div><div><div><div><span class=\"w8qArf\">Capital</span><span class=\"eTVOZd\"><span class=\"LrzXr\">Buenos Aires</span></span></div></div></div></div>"
                + "</body></html>").getBytes();
        server.createContext("/search", exchange -> {
            // The length is sent first and the exchange is closed after writing, so the client
            // receives the whole page.
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        server.start();
        try {
            WDApplication.getSharedPreferences().edit().putString("SearchServer", "http://127.0.0.1:" + server.getAddress().getPort()).apply();
            assertEquals(List.of("Argentina is a country.", "Calling code:+54", "Capital:Buenos Aires"), say("find argentina"));
        } finally {
            // Stops at once, without waiting for open exchanges.
            server.stop(0);
        }
    }
}
