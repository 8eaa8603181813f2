/*
 * Tests run under Robolectric and drive a WDService that a Host builds from a restart intent. Each
 * test sets device state through shadows of the location manager, geocoder, telephony,
 * connectivity, battery broadcast and camera, then checks what the service speaks, reports or
 * stores in preferences. Work the service posts only runs when a test idles the host or the
 * location looper, so every assertion follows those idles, and idleGeo also polls for the
 * background address lookup. Preferences come from WDApplication and are written before start or
 * between idles. tearDown stops the host after every test.
 */
package ar.com.wd.wdservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.SystemClock;
import android.telephony.CellSignalStrength;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.CellSignalStrengthLteBuilder;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.SignalStrengthBuilder;

import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * Phone status alerts, location, torch and the device status reports of the running service.
 */
@RunWith(RobolectricTestRunner.class)
public class StatusTest {

    /**
     * JUnit makes a new instance for each test, so each test gets its own Host, and tearDown stops
     * it.
     */
    final Host host = new Host();
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Preference keys of the form "<name>.Enable" switch service features on; tests write them
     * before start() or between idles.
     */
    final mySharedPreferences prefs = WDApplication.getSharedPreferences();

    @After
    public void tearDown() {
        // @After runs even when a test fails, so the host is always stopped before the next test.
        host.stop();
    }

    WDService start() {
        // Returns the service the host made from the RESTART action, with the speech engine
        // already reported ready, so tests that compare host.spoken() run with speech available.
        WDService service = host.deliverStartsOf(new Intent("ar.com.wd.wdservice.RESTART"));
        host.speechEngineReady();
        return service;
    }

    String say(int id) {
        // Resolves a resource id to the app's text, so assertions compare against the same
        // localized strings the service uses.
        return app.getString(id);
    }

    /**
     * Runs the location thread and waits for the address lookup a move started to end, its call to
     * onAddressLocation included (it sets lastTimeAddrress last), then runs what that call left.
     */
    void idleGeo(WDService service) throws InterruptedException {
        // Snapshot taken before idling: a new lastLocationAddress object means a move was taken,
        // and its lookup has ended once lastTimeAddrress also changes.
        Location place = service.geo.lastLocationAddress;
        long lookedUp = service.geo.lastTimeAddrress;
        // Up to three rounds of main idle, location-looper idle and wait, so work that one side
        // posts for the other still gets run.
        for (int i = 0; i < 3; i++) {
            host.idle();
            shadowOf(service.geo.myLooper).idle();
            boolean moved = service.geo.lastLocationAddress != place;
            // Sleeps 20 ms at a time, at most 100 times (about 2 s per round), while a lookup is
            // busy or a move's lookup time is still the old one; running out of waits does not
            // fail the test.
            for (int w = 0; w < 100 && (geoLocation.getAddressLocationBusy
                    || moved && service.geo.lastTimeAddrress == lookedUp); w++) Thread.sleep(20);
        }
        host.idle();
    }

    /**
     * Location on, with its permission, and the phone at the place.
     */
    static void at(Host host, WDService service, double lat, double lng) {
        Application app = RuntimeEnvironment.getApplication();
        // Permission, location switch, GPS provider and the Geo.Enable preference are all set
        // before any fix is simulated.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = app.getSystemService(LocationManager.class);
        shadowOf(lm).setLocationEnabled(true);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        WDApplication.getSharedPreferences().edit().putBoolean("Geo.Enable", true).apply();
        // Idles once between the preference write and the fix, so whatever the service does on
        // that change runs first.
        host.idle();
        shadowOf(lm).simulateLocation(fix(lat, lng));
        host.idle();
        // Main and location loopers are idled in turn twice, so work each posts to the other is
        // run.
        shadowOf(service.geo.myLooper).idle();
        host.idle();
        shadowOf(service.geo.myLooper).idle();
    }

    static Location fix(double lat, double lng) {
        Location loc = new Location(LocationManager.GPS_PROVIDER);
        loc.setLatitude(lat);
        loc.setLongitude(lng);
        // Accuracy of 10 m, with both wall-clock and elapsed-realtime stamps taken now.
        loc.setAccuracy(10);
        loc.setTime(System.currentTimeMillis());
        loc.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return loc;
    }

    @Test
    public void whereAmIGivesTheAddressElseTheCoordinates() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        prefs.edit().putBoolean("Geo.Enable", true).apply();
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setLocationEnabled(true);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // on WiFi: the address is not looked up on mobile data unless allowed
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        WDService service = start();
        // The first idleGeo lets the start settle before the geocoder is replaced.
        idleGeo(service);

        Address address = new Address(Locale.US);
        address.setThoroughfare("Florida");
        address.setSubThoroughfare("100");
        address.setSubLocality("San Nicolas");
        address.setAdminArea("Buenos Aires");
        // Swaps the static geocoder for a fresh one whose shadow returns only this address for any
        // lookup.
        geoLocation.gcdG = new Geocoder(app);
        shadowOf(geoLocation.gcdG).setFromLocation(List.of(address));
        shadowOf(lm).simulateLocation(fix(-34.6037, -58.3816));
        idleGeo(service);
        // The address reads thoroughfare, then sub-thoroughfare, then sub-locality, then admin
        // area: "Florida 100, San Nicolas, Buenos Aires".
        assertEquals(say(R.string.preflocationok) + " Florida 100, San Nicolas, Buenos Aires", service.getLastAddressLocation());
        // The geo URI carries the fix's coordinates as given.
        assertEquals("geo:-34.6037,-58.3816", service.getGeoLocation());
        String state = service.getGeoState();
        assertTrue(state, state.startsWith("\n" + say(R.string.geolocalizacion) + " " + say(R.string.loc_pasive)));
        assertTrue(state, state.contains("Address OK"));

        // a second place, 650 km away, where the geocoder finds nothing
        shadowOf(geoLocation.gcdG).setFromLocation(List.of());
        shadowOf(lm).simulateLocation(fix(-31.4201, -64.1888));
        idleGeo(service);
        // With no address, the text falls back to coordinates with five decimals, so -31.4201 is
        // written as "-31.42010".
        assertEquals(say(R.string.preflocationbad) + " -31.42010, -64.18880", service.getLastAddressLocation());
        // The geo URI keeps the short form, -31.4201, not the padded one.
        assertEquals("geo:-31.4201,-64.1888", service.getGeoLocation());
    }

    @Test
    public void locationOffOrWithoutPermissionIsSaid() {
        prefs.edit().putBoolean("Geo.Enable", true).apply();
        WDService service = start();
        // No location permission has been granted yet, so the address text is the nopermission
        // string right after start.
        assertEquals(say(R.string.nopermission), service.getLastAddressLocation());
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(false);
        // Coarse permission is now granted but location is off, so location() speaks
        // locationdisable once the host idles.
        service.location();
        host.idle();
        assertEquals(List.of(say(R.string.locationdisable)), host.spoken());
    }

    static SignalStrength signal(int rsrp) {
        CellSignalStrength lte = CellSignalStrengthLteBuilder.newBuilder().setRsrp(rsrp).setRssi(-60).build();
        return SignalStrengthBuilder.newBuilder().setCellSignalStrengths(List.of(lte)).build();
    }

    static ServiceState serviceState(int state) {
        ServiceState serviceState = new ServiceState();
        serviceState.setState(state);
        return serviceState;
    }

    WDService startPhone(String... alerts) {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_COARSE_LOCATION);
        // Each alert name becomes a switch, e.g. "Nivel" sets "Nivel.Enable" to true.
        for (String alert : alerts) prefs.edit().putBoolean(alert + ".Enable", true).apply();
        return start();
    }

    @Test
    public void phoneAlertsAreSpokenAfterTheDelay() {
        prefs.edit().putString("Notificaciones.Delay", "-1").apply();
        WDService service = startPhone("Nivel", "Servicios", "Casilla");
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        assertTrue(signal(-130).getLevel() == 0 && signal(-80).getLevel() > 0);

        shadowOf(tm).setSignalStrength(signal(-130));
        // Idling only the service thread speaks nothing; the low-level alert is spoken only after
        // the host idles.
        shadowOf(service.serviceThread.getLooper()).idle();
        assertEquals(List.of(), host.spoken());
        host.idle();
        assertEquals(List.of(say(R.string.lowlevel)), host.spoken());
        // The details text lists the alert as <label=>{text}.
        assertTrue(service.getMyDetails().contains("<" + say(R.string.nivel) + "=>{" + say(R.string.lowlevel) + "}"));

        shadowOf(tm).setSignalStrength(signal(-80));
        shadowOf(tm).setServiceState(serviceState(ServiceState.STATE_OUT_OF_SERVICE));
        host.idle();
        // The listener's voicemail callback is called directly, since the shadow has no setter for
        // it.
        shadowOf(tm).getListener().onMessageWaitingIndicatorChanged(true);
        host.idle();
        // The alerts are spoken in the order the changes were made: normal level, then no service,
        // then voicemail.
        assertEquals(List.of(say(R.string.lowlevel), say(R.string.normallevel), say(R.string.noinservice), say(R.string.voicemail)), host.spoken());
        // The static title and text hold the last alert: the casilla title with the voicemail
        // text.
        assertEquals(say(R.string.casilla) + "\n" + say(R.string.voicemail), WDService.mainTitle + "\n" + WDService.mainText);
    }

    @Test
    public void signalLossIsSaidAfterChangesWithRepeatsBetween() {
        prefs.edit().putString("Notificaciones.Delay", "-1").apply();
        startPhone("Nivel");
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // Seven readings, with repeats between the drops, give just one spoken alert, low level,
        // at the final -130.
        for (int rsrp : new int[]{-80, -80, -95, -95, -105, -105, -130}) {
            shadowOf(tm).setSignalStrength(signal(rsrp));
            host.idle();
        }
        assertEquals(List.of(say(R.string.lowlevel)), host.spoken());
    }

    @Test
    public void phoneAlertsAreSilentWhenOffOrAtNight() {
        prefs.edit().putString("Notificaciones.Delay", "1000").apply();
        WDService service = startPhone("Servicios");
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // signal alerts are off
        shadowOf(tm).setSignalStrength(signal(-130));
        host.idle();
        assertEquals(List.of(), host.spoken());

        // a flicker shorter than the delay says nothing
        shadowOf(tm).setServiceState(serviceState(ServiceState.STATE_OUT_OF_SERVICE));
        // Service returns before any idle, so the outage is shorter than the 1000 ms delay.
        shadowOf(tm).setServiceState(serviceState(ServiceState.STATE_IN_SERVICE));
        host.idle();
        assertEquals(List.of(), host.spoken());

        // night from an hour ago to an hour from now, today
        Calendar now = Calendar.getInstance();
        int hour = now.get(Calendar.HOUR_OF_DAY);
        // At hour 14 this writes "13:00" to "15:59"; at hour 0 it writes "23:00" to "1:59", a
        // range over midnight. Adding 23 rather than subtracting 1 keeps the hour from going
        // negative.
        prefs.edit().putString("NightInitTime", (hour + 23) % 24 + ":00").putString("NightEndTime", (hour + 1) % 24 + ":59")
                .putBoolean("Night.Enable", true).apply();
        host.idle();
        assertTrue(WDService.isInSleep);
        assertTrue(service.getApplicationStatus().endsWith(say(R.string.insleep)));
        shadowOf(tm).setServiceState(serviceState(ServiceState.STATE_OUT_OF_SERVICE));
        host.idle();
        assertEquals(List.of(), host.spoken());
        // Nothing is spoken while asleep, but the phone still records that it is out of service.
        assertFalse(service.phone.isInservice());
    }

    @Test
    public void deviceStatusIsReported() {
        // A sticky broadcast, sent before start, reports 15 of 100, charging, which reads "Battery
        // at 15%, charging".
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 15)
                .putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING));
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo lte = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE,
                TelephonyManager.NETWORK_TYPE_LTE, true, NetworkInfo.State.CONNECTED);
        // The subtype is also set through the shadow, so the network is reported as LTE.
        shadowOf(lte).setSubType(TelephonyManager.NETWORK_TYPE_LTE);
        shadowOf(cm).setActiveNetworkInfo(lte);
        WDService service = start();

        assertEquals("Battery at 15%, charging", service.getBatteryCurrentStatsMsg(true));
        assertTrue(service.isNetworkAvailable() && service.isConnectedFast());
        // mobile data is used only where the settings allow it
        assertFalse(service.isNetworkEnable());
        // Both preferences are set together; this test does not show whether either one alone is
        // enough.
        prefs.edit().putBoolean("Mobile.Enable", true).putBoolean("SpeechRecognition.mobile.Enable", true).apply();
        assertTrue(service.isNetworkEnable());
        prefs.edit().putBoolean("Paused.Enable", true).apply();
        host.idle();
        assertEquals(say(R.string.service_paused), service.getApplicationStatus());
        assertTrue(service.getMyInfo().startsWith("[WD Service]\n{Version 3.23.95}"));
        String details = service.getMyDetails();
        // The details begin with State, Battery and Connectivity in that order, each as
        // <name=>{value}.
        assertTrue(details, details.startsWith("\n[Details]\n\n\t<State=>{" + say(R.string.service_paused) + "}"
                + "\n\t<Battery=>{Battery at 15%, charging}\n\t<Connectivity=>{" + service.getNetworkType() + "}"));

        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertEquals("WiFi", service.getNetworkType());
        // With no active network, availability, enablement and speed are all false, and the type
        // reads nored.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertFalse(service.isNetworkAvailable() || service.isNetworkEnable() || service.isConnectedFast());
        assertEquals(say(R.string.nored), service.getNetworkType());
    }

    /**
     * A back camera "0" with a flash.
     */
    static CameraManager flash(Application app) {
        CameraManager cameras = (CameraManager) app.getSystemService(Context.CAMERA_SERVICE);
        CameraCharacteristics back = ShadowCameraCharacteristics.newCameraCharacteristics();
        // The camera reports a flash and faces back, and the package manager reports the flash
        // feature too.
        shadowOf(back).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        shadowOf(back).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        shadowOf(cameras).addCamera("0", back);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        return cameras;
    }

    @Test
    public void torchTurnsOnAndOff() {
        CameraManager cameras = flash(app);
        WDService service = start();

        // torch() toggles: the first call turns torch "0" on and stores FlashOn.Enable as true,
        // the second turns it off and stores false.
        assertTrue(service.isTorchValid() && service.torch());
        assertTrue(shadowOf(cameras).getTorchMode("0"));
        assertTrue(prefs.getBoolean("FlashOn.Enable", false));
        assertTrue(service.torch());
        assertFalse(shadowOf(cameras).getTorchMode("0"));
        assertFalse(prefs.getBoolean("FlashOn.Enable", true));
    }

    @Test
    public void withoutFlashTheTorchSaysSo() {
        WDService service = start();
        // Because isTorchValid() is false, || still evaluates torch(true), which also returns
        // false and speaks notorch.
        assertFalse(service.isTorchValid() || service.torch(true));
        host.idle();
        assertEquals(List.of(say(R.string.notorch)), host.spoken());
        assertFalse(prefs.getBoolean("FlashOn.Enable", false));
    }

    @Test
    public void screenAndUserPresenceFollowTheBroadcasts() {
        start();
        // Right after start, the user counts as present and the screen as on.
        assertTrue(WDService.userPresent && !WDService.screenOff);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        host.idle();
        // Screen off also clears userPresent; screen on and user present are both sent to set them
        // back.
        assertTrue(WDService.screenOff && !WDService.userPresent);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        host.idle();
        assertTrue(WDService.userPresent && !WDService.screenOff);
    }
}
