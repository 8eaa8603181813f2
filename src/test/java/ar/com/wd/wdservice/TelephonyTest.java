/*
 * Drives the app's service on a Robolectric phone. An in-memory SQLite database answers the
 * contacts and call-log queries, a TelecomManager shadow counts answered calls, and sent SMS and
 * placed calls are read back from Robolectric's shadows. Before each test, phone() rebuilds the
 * database, permissions and telephony features, and only then is the service started by a restart
 * intent and its speech engine made ready. Tests change shared preferences or the call state, let
 * the host run pending work with idle(), and check what the service spoke, sent or dialed.
 */
package ar.com.wd.wdservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.Telephony;
import android.telecom.TelecomManager;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowTelecomManager;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Registering AnsweringTelecom here makes every TelecomManager in these tests count
 * acceptRingingCall instead of answering.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TelephonyTest.AnsweringTelecom.class)
public class TelephonyTest {

    final Host host = new Host();
    final Application app = RuntimeEnvironment.getApplication();
    WDService service;

    /**
     * The phone's contacts and call log, as the system's providers answer the columns the app asks.
     */
    public static class PhoneData extends ContentProvider {
        /**
         * Shared by both provider instances, so the contacts and call-log authorities read one
         * database; phone() sets it to null so the next onCreate builds a fresh one.
         */
        static SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            // The second provider created in phone() finds the database already made and reuses
            // it, keeping the tables the first one created.
            if (db == null) {
                db = SQLiteDatabase.create(null);
                // contact() fills only some columns; has_phone_number and starred take their
                // defaults, so each row has a number and is not a favorite until a test updates
                // starred.
                db.execSQL("create table phones (_id integer primary key, contact_id integer, display_name text, data1 text,"
                        + " data2 integer, data3 text, has_phone_number integer default 1, phonetic_name text, status_label text, starred integer default 0)");
                db.execSQL("create table calls (_id integer primary key, number text, date integer, name text, numbertype integer, type integer)");
            }
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // Requests are routed by URI: the call_log authority reads calls, a phone_lookup path
            // matches one number, anything else reads phones.
            if ("call_log".equals(uri.getAuthority())) {
                return db.query("calls", projection, selection, args, null, null, sort);
            }
            // The looked-up number is the last path segment and must equal data1 exactly;
            // contact_id comes back as _id and data1 as number, so a lookup of 3334 returns the
            // second Jorge Perez row.
            if ("phone_lookup".equals(uri.getPathSegments().get(0))) {
                return db.rawQuery("select contact_id as _id, display_name, data1 as number, starred from phones where data1 = ?",
                        new String[]{uri.getLastPathSegment()});
            }
            // The app's own projection, selection and order run as real SQL against phones, so its
            // filters are tested as written.
            return db.query("phones", projection, selection, args, null, null, sort);
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Writes from the app are ignored; tests fill the tables through db directly.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * The telecom service, counting the ringing calls it was asked to answer.
     */
    @Implements(TelecomManager.class)
    public static class AnsweringTelecom extends ShadowTelecomManager {
        /**
         * Counts from the last setUp onward, so ring() returns a running total, not the result of
         * one call.
         */
        static int answered;

        @Implementation
        protected void acceptRingingCall() {
            answered++;
        }
    }

    /**
     * A call from the number rings and stops, as TelephonyManager tells its listeners; the calls
     * answered so far.
     */
    int ring(String number) {
        // Each state change is followed by host.idle() so the service handles the ringing before
        // the call goes idle.
        shadowOf(app.getSystemService(TelephonyManager.class)).setCallState(TelephonyManager.CALL_STATE_RINGING, number);
        host.idle();
        shadowOf(app.getSystemService(TelephonyManager.class)).setCallState(TelephonyManager.CALL_STATE_IDLE);
        host.idle();
        return AnsweringTelecom.answered;
    }

    static void contact(int id, String name, String number, int type) {
        PhoneData.db.execSQL("insert into phones (contact_id, display_name, data1, data2) values (?, ?, ?, ?)",
                new Object[]{id, name, number, type});
    }

    static void callLog(String number, String name, long date, int type) {
        // numbertype is fixed for every row; only number, name, date and call type vary between
        // entries.
        PhoneData.db.execSQL("insert into calls (number, date, name, numbertype, type) values (?, ?, ?, 2, ?)",
                new Object[]{number, date, name, type});
    }

    /**
     * An SMS-DELIVER PDU (3GPP, UCS-2 text) from the number.
     */
    static byte[] smsPdu(String from, String text) {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        pdu.write(0x00);
        pdu.write(0x04);
        // The address length counts digits, not bytes: 7 for 5550123, which packs into 4 bytes.
        pdu.write(from.length());
        pdu.write(0x81);
        // Digits are packed two per byte, low nibble first, with F filling an odd last digit:
        // 5550123 gives 0x55, 0x05, 0x21, 0xF3.
        for (int i = 0; i < from.length(); i += 2) {
            int high = i + 1 < from.length() ? from.charAt(i + 1) - '0' : 0xF;
            pdu.write((high << 4) | (from.charAt(i) - '0'));
        }
        pdu.write(0x00);
        pdu.write(0x08);
        pdu.write(new byte[]{0x62, 0x21, 0x31, 0x21, 0x00, 0x00, 0x00}, 0, 7);
        byte[] data = text.getBytes(StandardCharsets.UTF_16BE);
        // The length is the UTF-16 byte count, 10 for hello; ByteArrayOutputStream.write(int)
        // keeps only the low eight bits, so it fits a single byte up to 255.
        pdu.write(data.length);
        pdu.write(data, 0, data.length);
        return pdu.toByteArray();
    }

    static String lastSmsTo() {
        // Subscription 1 is the one phone() makes the default for SMS, so this reads the manager
        // the service sends through.
        ShadowSmsManager sms = shadowOf(SmsManager.getSmsManagerForSubscriptionId(1));
        return sms.getLastSentMultipartTextMessageParams() == null ? null
                : sms.getLastSentMultipartTextMessageParams().getDestinationAddress() + ": "
                + String.join("", sms.getLastSentMultipartTextMessageParams().getParts());
    }

    @Before
    public void setUp() {
        // Reset before the service starts, so counts in a test start at zero.
        AnsweringTelecom.answered = 0;
        // The phone is built before the service starts, so its providers, permissions and features
        // are in place when it first runs.
        phone(app);
        service = host.deliverStartsOf(new Intent("ar.com.wd.wdservice.RESTART"));
        host.speechEngineReady();
    }

    /**
     * A phone with a SIM, its contacts and call log, and the permissions the app asks for.
     */
    static void phone(Application app) {
        PhoneData.db = null;
        Robolectric.buildContentProvider(PhoneData.class).create("com.android.contacts");
        Robolectric.buildContentProvider(PhoneData.class).create("call_log");
        // Each permission here can be taken back inside a test with denyPermissions, as the call
        // and SMS tests do.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.CALL_PHONE,
                Manifest.permission.SEND_SMS, Manifest.permission.READ_CALL_LOG, Manifest.permission.ANSWER_PHONE_CALLS, Manifest.permission.READ_PHONE_STATE);
        // a phone: telephony and messaging
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY_MESSAGING, true);
        shadowOf(app.getSystemService(TelephonyManager.class)).setIsSmsCapable(true);
        ShadowSmsManager.setDefaultSmsSubscriptionId(1);
        contact(1, "Ana Mabel Ruiz", "1111", 2);
        contact(2, "Ana Mariela Diaz", "2222", 2);
        contact(3, "Jorge Perez", "3333", 2);
        // Jorge Perez has two rows under contact 3, so either 3333 or 3334 resolves to the same
        // name.
        contact(3, "Jorge Perez", "3334", 3);
    }

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void contactsAreFoundByNameAndNumber() {
        // Receives the matched contact's name as an out parameter alongside the returned number.
        StringBuffer name = new StringBuffer();
        assertEquals("3333", service.findPhoneNumberFull("Jorge", name, 2));
        assertTrue(name.toString().startsWith("Jorge Perez"));
        // first name and the first letters of the second: "Ana Mar..." is Mariela, not Mabel
        assertEquals("2222", service.findPhoneNumberFull("Ana Marta", new StringBuffer(), 0));
        // heard wrongly, found by how it sounds
        assertEquals("3333", service.findPhoneNumberFull("Jorje Peres", new StringBuffer(), 2));
        assertNull(service.findPhoneNumberFull("Zacarias", new StringBuffer(), 0));

        // A reverse lookup by the second number goes through the phone_lookup route; an unknown
        // number gives null.
        assertEquals("Jorge Perez", service.getContactName("3334", false, null));
        assertNull(service.getContactName("9999", false, null));
    }

    @Test
    public void callIsPlacedOnlyWithThePermission() {
        assertTrue(service.call("3333"));
        TelecomManager telecom = app.getSystemService(TelecomManager.class);
        // The placed call is read back from the telecom shadow as a tel: URI.
        assertEquals(Uri.parse("tel:3333"), shadowOf(telecom).getLastOutgoingCall().address);

        shadowOf(app).denyPermissions(Manifest.permission.CALL_PHONE);
        assertFalse(service.call("1111"));
        // Still one outgoing call: the call refused after the permission was denied was never
        // placed.
        assertEquals(1, shadowOf(telecom).getAllOutgoingCalls().size());
    }

    @Test
    public void ringingCallIsMutedAndItsCallerAnsweredBySms() {
        // Ringing arrives here as a broadcast with the caller's number, unlike ring(), which goes
        // through TelephonyManager's listeners.
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING)
                .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, "3333"));
        host.idle();
        assertEquals("3333", WDService.lastInCallPhoneNumber);

        assertFalse(service.isRingerMute());
        service.muteRing(true);
        assertTrue(service.isRingerMute());
        service.endCall();
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_IDLE));
        host.idle();
        // Going idle after the call ends turns the ringer back on without the test calling
        // muteRing(false).
        assertFalse(service.isRingerMute());

        assertTrue(service.sendSmsReply(WDService.lastInCallPhoneNumber, "I am driving"));
        assertEquals("3333: I am driving", lastSmsTo());
    }

    @Test
    public void smsGoesToAContactAndTheLastSenderCanBeAnswered() {
        String number = service.findPhoneNumberFull("Ana Mabel", new StringBuffer(), 2);
        assertTrue(service.sendSmsReply(number, "See you at 8"));
        assertEquals("1111: See you at 8", lastSmsTo());

        // The PDU goes in the pdus extra with format 3gpp, the form a received-SMS broadcast
        // carries.
        app.sendBroadcast(new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
                .putExtra("pdus", new Object[]{smsPdu("5550123", "hello")}).putExtra("format", "3gpp"));
        host.idle();
        assertEquals("5550123", WDService.lastInSmsPhoneNumber);
        // A numeric sender can be answered; the alphanumeric sender checked next cannot.
        assertTrue(service.canSmsReply(WDService.lastInSmsPhoneNumber));
        // a sender with a name, not a number, cannot be answered by SMS
        assertFalse(service.canSmsReply("MyBank"));

        shadowOf(app).denyPermissions(Manifest.permission.SEND_SMS);
        assertFalse(service.sendSmsReply("5550123", "again"));
    }

    @Test
    public void lastCallIsToldWithNameAndDate() {
        // Dates rise from missed to outgoing to incoming, so the incoming 2222 call is the most
        // recent.
        callLog("3333", "Jorge Perez", 1700000000000L, CallLog.Calls.MISSED_TYPE);
        callLog("1111", "Ana Mabel Ruiz", 1700000100000L, CallLog.Calls.OUTGOING_TYPE);
        callLog("2222", "Ana Mariela Diaz", 1700000200000L, CallLog.Calls.INCOMING_TYPE);

        StringBuffer name = new StringBuffer();
        StringBuffer date = new StringBuffer();
        // An empty filter takes the most recent call of any type, and its name and date fill the
        // two buffers.
        assertEquals("2222", service.getLastCallFull("", name, date));
        assertTrue(name.toString().startsWith("Ana Mariela Diaz"));
        assertFalse(date.toString().isEmpty());

        // Spanish and English words pick the call type, and a null date buffer is accepted; a word
        // naming no type gives null.
        assertEquals("3333", service.getLastCallFull("perdida", new StringBuffer(), null));
        assertEquals("3333", service.getLastCallFull("llamada perdida", new StringBuffer(), null));
        assertEquals("2222", service.getLastCallFull("llamada recibida", new StringBuffer(), null));
        assertEquals("1111", service.getLastCallFull("outgoing", new StringBuffer(), null));
        assertNull(service.getLastCallFull("yesterday", new StringBuffer(), null));
    }

    @Test
    public void emergencyModeSendsTheSosMessage() {
        service.setEmergency(true);
        host.idle();
        assertTrue(WDService.emergency);
        assertTrue(host.spoken().contains(app.getString(R.string.nososnumber)));
        // With no SOS number stored, the service speaks nososnumber and no SMS is sent.
        assertNull(lastSmsTo());

        WDApplication.getSharedPreferences().edit().putString("SosSmsNumber", "911222")
                .putString("EmergencyEnableWord", "Socorro").putBoolean("Emergency.Enable", false).apply();
        host.idle();
        assertFalse(WDService.emergency);
        assertEquals("socorro", WDService.emergencyEnableWord);

        // a position: the SOS message carries it
        StatusTest.at(host, service, -34.6037, -58.3816);

        // the settings' alert stores the value: the service follows it
        WDApplication.getSharedPreferences().edit().putBoolean("Emergency.Enable", true).apply();
        host.idle();
        assertTrue(WDService.emergency);
        String sms = lastSmsTo();
        // The SOS message starts with the stored number and the sos text and ends with the
        // position as a geo: URI.
        assertTrue(sms, sms.startsWith("911222: " + app.getString(R.string.sos)));
        assertTrue(sms, sms.endsWith("geo:-34.6037,-58.3816"));
    }

    @Test
    public void ringingCallIsAnnouncedWithTheCallerAsOftenAsSet() {
        // The repeat count is stored as a string; 2 announces each ringing call twice.
        WDApplication.getSharedPreferences().edit().putBoolean("Llamadas.Enable", true)
                .putBoolean("Llamadas.repeat.Enable", true).putString("Llamadas.repeatcount", "2").apply();
        int before = host.spoken().size();
        ring("3333");
        ring("5550199");
        WDApplication.getSharedPreferences().edit().putBoolean("Llamadas.Enable", false).apply();
        ring("1111");
        // Known callers are announced by contact name and unknown numbers as formatted digits;
        // 1111 rang after announcements were turned off and is absent.
        assertEquals(List.of("Call from Jorge Perez", "Call from Jorge Perez", "Call from 555-0199", "Call from 555-0199"),
                host.spoken().subList(before, host.spoken().size()));
    }

    @Test
    public void callsAreAnsweredForFavoritesContactsOrEveryone() {
        // Only contact 3 (3333 and 3334) becomes a favorite, for mode 0.
        PhoneData.db.execSQL("update phones set starred = 1 where contact_id = 3");
        WDApplication.getSharedPreferences().edit().putBoolean("AutoAnswer.Enable", true).putString("AutoAnswerMode", "0").apply();
        // Running totals: mode 0 answers only the favorite 3333, mode 1 adds contact 1111 but not
        // the unknown 5550199, and mode 2 answers everyone.
        assertEquals(1, ring("3333"));
        assertEquals(1, ring("1111"));
        WDApplication.getSharedPreferences().edit().putString("AutoAnswerMode", "1").apply();
        assertEquals(2, ring("1111"));
        assertEquals(2, ring("5550199"));
        WDApplication.getSharedPreferences().edit().putString("AutoAnswerMode", "2").apply();
        assertEquals(3, ring("5550199"));
    }

    @Test
    public void missedCallIsAnnounced() {
        WDApplication.getSharedPreferences().edit().putBoolean("Llamadas.missed.Enable", true).apply();
        int before = host.spoken().size();
        ring("3333");
        ring("5550199");
        // answered: not missed
        TelephonyManager tm = app.getSystemService(TelephonyManager.class);
        // Ringing, then off-hook, then idle is an answered call, so only the first two rings are
        // announced as missed.
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING, "1111");
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE);
        host.idle();
        assertEquals(List.of("Missed call from Jorge Perez", "Missed call from 555-0199"), host.spoken().subList(before, host.spoken().size()));
    }

    @Test
    public void emergencyCallsTheSosNumberAndAnswersItsCall() {
        WDApplication.getSharedPreferences().edit().putBoolean("SosPhoneNumber.Enable", true).putString("SosPhoneNumber", "911333")
                .putBoolean("Emergency.AnswerCall.Enable", true).apply();
        // out of emergency mode
        assertEquals(0, ring("911333"));

        WDApplication.getSharedPreferences().edit().putBoolean("Emergency.Enable", true).apply();
        host.idle();
        // Turning emergency on dials the SOS number through telecom.
        assertEquals("tel:911333", shadowOf(app.getSystemService(TelecomManager.class)).getLastOutgoingCall().address.toString());
        // In emergency mode only the SOS number's call is answered; the contact 3333 is not.
        assertEquals(0, ring("3333"));
        assertEquals(1, ring("911333"));
    }
}
