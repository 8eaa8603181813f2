/*
 * Sets service options through preferences or settings-screen taps, then checks that the running
 * service changes what it says or does. Each test builds on the fixtures of the status, commands,
 * telephony and settings test classes, and shares one application, preference store and location
 * manager with them. After a preference is written or a row is tapped, the relevant host or looper
 * is idled so the service reacts before the assertion. The hosts of the three service fixtures are
 * stopped after every test, whether or not it used them.
 */
package ar.com.wd.wdservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.Telephony;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.time.Duration;
import java.util.List;
import java.util.Locale;

/**
 * The service options of the settings screen taking effect in the running service.
 */
@RunWith(RobolectricTestRunner.class)
public class OptionsTest {

    final Application app = RuntimeEnvironment.getApplication();
    final mySharedPreferences prefs = WDApplication.getSharedPreferences();
    final StatusTest status = new StatusTest();
    final CommandsTest commands = new CommandsTest();
    final TelephonyTest phone = new TelephonyTest();
    final SettingsTest screen = new SettingsTest();
    final LocationManager lm = app.getSystemService(LocationManager.class);

    @After
    public void tearDown() {
        status.host.stop();
        commands.host.stop();
        phone.host.stop();
    }

    /**
     * Runs the settings fixture's steps in the order they need. The executor override comes first
     * so the app-list rebuild runs inline. The first-run flags come next, then the screen opens,
     * and finally the row for key is tapped.
     */
    void turnOnOnTheScreen(String key) {
        screen.setUp();
        screen.seen();
        screen.open();
        screen.tap(key);
    }

    /**
     * The phone goes on the network (null: none), as Android tells it.
     */
    void network(Integer type) {
        // The active network is built as connected and available with subtype 0. Null clears it,
        // so the service sees no network at all.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(type == null ? null
                : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
        // Setting the shadow sends nothing by itself. The connectivity broadcast is what lets
        // registered receivers notice the change, and idling the status host runs their work
        // before the caller asserts.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        status.host.idle();
    }

    /**
     * The next fix, at a street the geocoder knows.
     */
    void moveTo(WDService service, double lat, double lng, String street) throws Exception {
        // The geocoder shadow answers every lookup with this one address. The said text is
        // therefore the thoroughfare, then 100, then the sublocality and admin area, joined with
        // commas, as the first test's assertions show.
        Address address = new Address(Locale.US);
        address.setThoroughfare(street);
        address.setSubThoroughfare("100");
        address.setSubLocality("Centro");
        address.setAdminArea("Buenos Aires");
        // This needs geoLocation.gcdG to be a Geocoder whose shadow can be set; the test assigns
        // one before its first move.
        shadowOf(geoLocation.gcdG).setFromLocation(List.of(address));
        // Main-looper time moves four minutes before each fix, and any delayed work due in that
        // span runs first.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(4));
        shadowOf(lm).simulateLocation(StatusTest.fix(lat, lng));
        status.idleGeo(service);
    }

    @Test
    public void aNewPlaceIsSaidWithUbicacionOnNotWithItOff() throws Exception {
        // Spoken addresses need the location permission, both options, location on, GPS enabled
        // and a Wi-Fi network before the service starts.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        prefs.edit().putBoolean("Geo.Enable", true).putBoolean("Ubicacion.Enable", true).apply();
        shadowOf(lm).setLocationEnabled(true);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        network(ConnectivityManager.TYPE_WIFI);
        WDService service = status.start();
        status.idleGeo(service);
        // The geocoder is replaced after start so that moveTo can stub its shadow.
        geoLocation.gcdG = new Geocoder(app);
        moveTo(service, -34.6037, -58.3816, "Florida");
        moveTo(service, -34.6043, -58.3900, "Corrientes");
        // With Ubicacion off the address is still worked out, as the message shows, but it is no
        // longer spoken. Only the first two moves reach the spoken list.
        prefs.edit().putBoolean("Ubicacion.Enable", false).apply();
        moveTo(service, -34.5880, -58.4100, "Santa Fe");
        assertEquals("You are at Santa Fe 100, Centro, Buenos Aires", service.getAddressLocationMessage());
        assertEquals(List.of("You are at Florida 100, Centro, Buenos Aires", "You are at Corrientes 100, Centro, Buenos Aires"), status.host.spoken());
    }

    @Test
    public void aConnectionChangeIsSaidWithConectividadOn() {
        // There are three network changes. Wi-Fi and then no network are spoken while the option
        // is on; the last one, after it is off, is not.
        prefs.edit().putBoolean("Conectividad.Enable", true).apply();
        status.start();
        network(ConnectivityManager.TYPE_WIFI);
        network(null);
        prefs.edit().putBoolean("Conectividad.Enable", false).apply();
        network(ConnectivityManager.TYPE_WIFI);
        assertEquals(List.of("Network: WiFi", app.getString(R.string.nored)), status.host.spoken());
    }

    /**
     * Builds the SMS_RECEIVED broadcast with one PDU in 3GPP format. It then idles the telephony
     * host so the service's receiver speaks before this returns.
     */
    void sms(String from) {
        app.sendBroadcast(new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
                .putExtra("pdus", new Object[]{TelephonyTest.smsPdu(from, "hola")}).putExtra("format", "3gpp"));
        phone.host.idle();
    }

    @Test
    public void anSmsIsSaidWithTheContactsNameWithSmsOn() {
        phone.setUp();
        prefs.edit().putBoolean("SMS.Enable", true).apply();
        // The first sender is said by a contact name and the second, unmatched, by its number.
        // Once SMS is off the third message is not said.
        sms("3333");
        sms("5550123");
        prefs.edit().putBoolean("SMS.Enable", false).apply();
        sms("1111");
        assertEquals(List.of("Message from Jorge Perez", "Message from 5550123"), phone.host.spoken());
    }

    @Test
    public void speakerAlwaysOnFromItsRowTurnsTheSpeakerOnAndGivesItToACallTaken() {
        phone.setUp();
        AudioManager am = app.getSystemService(AudioManager.class);
        // Tapping the row both stores the option and turns the speaker on at once.
        turnOnOnTheScreen("Altavoces.Enable");
        assertTrue(am.isSpeakerphoneOn());
        // the call is taken on the earpiece, as the phone routes it
        TelephonyManager tm = app.getSystemService(TelephonyManager.class);
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING, "3333");
        // The speaker is forced off between ringing and off-hook, as the phone's own routing would
        // do. The off-hook state must bring it back on.
        am.setSpeakerphoneOn(false);
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        phone.host.idle();
        assertTrue(am.isSpeakerphoneOn());
        // A second tap turns the option off, and the speaker with it.
        screen.tap("Altavoces.Enable");
        assertFalse(am.isSpeakerphoneOn());
    }

    @Test
    public void nextAndPrevSkipSongsOnceMusicaIsTurnedOnOnTheScreen() throws Exception {
        commands.setUp();
        // keys collects the media key codes the player receives. While Musica is off, next sends
        // nothing.
        List<Integer> keys = new AudioTest().player();
        commands.say("next");
        assertEquals(List.of(), keys);
        turnOnOnTheScreen("Musica.Enable");
        commands.say("next");
        commands.say("prev");
        assertEquals(List.of(KeyEvent.KEYCODE_MEDIA_NEXT, KeyEvent.KEYCODE_MEDIA_PREVIOUS), keys);
    }

    @Test
    public void anUnknownPhraseIsAnsweredFromTheWebOnceTurnedOnOnTheScreen() throws Exception {
        commands.setUp();
        // A local process answers the web searches. It is killed and waited for in finally, so it
        // never outlives the test.
        Process server = CommandsTest.searchServer();
        try {
            // With the web option off, an unknown phrase gets the not-understood answer. With it
            // on, the same phrase and an arithmetic question are answered by the server.
            assertEquals(List.of("I didn't understand what is the capital of France"), commands.say("what is the capital of France"));
            turnOnOnTheScreen("SpeechRecognition.Web.Enable");
            assertEquals(List.of("Paris is the capital of France."), commands.say("what is the capital of France"));
            assertEquals(List.of("84"), commands.say("how much is 12 times 7"));
        } finally {
            server.destroyForcibly().waitFor();
        }
    }

    @Test
    public void whereAmIIsAnsweredOnceThePermissionIsGrantedLater() throws Exception {
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        commands.setUp();
        turnOnOnTheScreen("Geo.Enable");
        // Geo is on but the permission is not granted, so donde answers with the no-permission
        // text.
        assertEquals(List.of(app.getString(R.string.nopermission)), commands.say("donde"));
        // the user grants what the screen asked for
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Plays the system returning the screen's permission request, with 200 passed as the
        // request code.
        screen.fragment.onRequestPermissionsResult(200, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_GRANTED});
        // The main looper, the queued service starts and the service's geo looper are run in turn,
        // so the fix below is received.
        shadowOf(Looper.getMainLooper()).idle();
        commands.host.deliverStarts();
        shadowOf(commands.service.geo.myLooper).idle();
        shadowOf(lm).simulateLocation(StatusTest.fix(-34.6037, -58.3816));
        // Coordinates are said to five decimals; for example, -34.6037 becomes -34.60370.
        assertEquals(List.of("You are near -34.60370, -58.38160"), commands.say("donde"));
        shadowOf(lm).simulateLocation(StatusTest.fix(-31.4201, -64.1888));
        // where and donde give the same answer, taken from the latest fix.
        assertEquals(List.of("You are near -31.42010, -64.18880"), commands.say("where"));
    }

    @Test
    public void whereAmIIsAnsweredOnceTheLocationIsTurnedOn() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        prefs.edit().putBoolean("Geo.Enable", true).apply();
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // With the location mode off, donde answers with the location-disabled text even though
        // permission and the GPS provider are on.
        shadowOf(lm).setLocationEnabled(false);
        commands.setUp();
        assertEquals(List.of(app.getString(R.string.locationdisable)), commands.say("donde"));
        shadowOf(lm).setLocationEnabled(true);
        // The mode-change broadcast is how the service learns that location is back on; the shadow
        // setter alone sends none.
        app.sendBroadcast(new Intent(LocationManager.MODE_CHANGED_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(commands.service.geo.myLooper).idle();
        shadowOf(lm).simulateLocation(StatusTest.fix(-34.6037, -58.3816));
        assertEquals(List.of("You are near -34.60370, -58.38160"), commands.say("donde"));
    }

    @Test
    public void theOtherRowsTakeEffect() throws Exception {
        commands.setUp();
        WDService service = commands.service;
        prefs.edit().putString("MyPhone", "1145551234").putString("MyMail", "ana@example.com").apply();
        // My info ends with the phone line and then the mail line, each made of a newline, a tab
        // and a <Key=> prefix.
        assertTrue(service.getMyInfo().endsWith("\n\t<Phone=>1145551234\n\t<Mail=>ana@example.com"));
        // always active: the wake lock is held until the option is turned off
        prefs.edit().putBoolean("ActivoSiempre.Enable", true).apply();
        // The wake lock follows the preference at once, with no restart of the service.
        assertTrue(WDService.wl.isHeld());
        prefs.edit().putBoolean("ActivoSiempre.Enable", false).apply();
        assertFalse(WDService.wl.isHeld());
        // on mobile data the address is looked up only where allowed
        network(ConnectivityManager.TYPE_MOBILE);
        // On mobile data the lookup is refused until both Mobile.Enable and GeoMobile.Enable are
        // set.
        assertFalse(service.onNewAddressLocation(service.geo, null));
        prefs.edit().putBoolean("Mobile.Enable", true).putBoolean("GeoMobile.Enable", true).apply();
        assertTrue(service.onNewAddressLocation(service.geo, null));
        // a photo by voice needs the camera row as well as its permission
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // The camera permission is granted but the camera row is off, and the answer is still the
        // no-permission text.
        assertEquals(List.of("There is no permission for camera"), commands.say("foto"));
        // the voice word is said before listening
        prefs.edit().putString("DoVoice", "Te escucho").putBoolean("SpeechRecognition.Enable", true).apply();
        // softkey starts listening, and with DoVoice set its word is said first.
        assertEquals(List.of("Te escucho"), commands.say("softkey"));
    }
}
