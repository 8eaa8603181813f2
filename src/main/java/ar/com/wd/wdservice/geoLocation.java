/*
 * Tracks the device position for the service through either the Play services fused provider or
 * the platform LocationManager, adds activity recognition, and turns accepted fixes into a street
 * address. Most public entry points post a message to a private HandlerThread, and its handler
 * calls the matching ...Int method, so that work runs in order on one looper; when no handler
 * exists, the method runs inline. Fixes from callbacks, broadcasts and one-shot requests go into
 * onLocationChangedInt, which filters them and schedules a delayed handleLocation after a short
 * burst. onHandleLocation then stores the fix, retunes the update interval from speed and
 * activity, and starts an address lookup on a worker thread. The object registers itself as a
 * receiver for its own PendingIntents and for screen events, lets a listener veto or adjust most
 * steps, and takes wake locks from the owning service or from a local partial lock.
 */
package ar.com.wd.wdservice;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.location.ActivityRecognitionClient;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.ActivityTransition;
import com.google.android.gms.location.ActivityTransitionEvent;
import com.google.android.gms.location.ActivityTransitionRequest;
import com.google.android.gms.location.ActivityTransitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * One instance holds the state for both location back ends. It is the LocationManager listener,
 * and it also serves as the completion, failure and success listener for the fused Tasks it
 * creates, so those results come back into this same object.
 */
public class geoLocation
        extends BroadcastReceiver
        implements LocationListener, com.google.android.gms.location.LocationListener, OnCompleteListener, OnFailureListener, OnSuccessListener<Location> {

    public static final String TAG = "geoLocation";
    public static final boolean DEBUGGABLE = false;

    // helper constants to make it easier to preceive timeing constants in millns
    public static final int ONE_SECOND = 1000;
    public static final int TWO_SECONDS = 2000;
    public static final int THREE_SECONDS = 3000;
    public static final int FIVE_SECONDS = 5 * ONE_SECOND;
    public static final int TEN_SECONDS = 10000;
    public static final int TWENTY_SECONDS = 20000;
    public static final int ONE_MINUTE = 60 * ONE_SECOND;
    public static final int TWO_MINUTES = 2 * ONE_MINUTE;
    public static final int THREE_MINUTES = 3 * ONE_MINUTE;
    public static final int SIX_MINUTES = 6 * ONE_MINUTE;
    public static final int TEN_MINUTES = 10 * ONE_MINUTE;
    public static final int FIFTEEN_MINUTES = 15 * ONE_MINUTE;

    /**
     * Used for system services, receiver registration and PendingIntent creation, so it must be
     * set before initialize runs.
     */
    public volatile Context context = null;
    /**
     * Hooks this class calls back into. The boolean ones act as gates: returning false stops the
     * step. onLocationChanged is called twice per fix, first with moving -1 as a plain gate and
     * then with the not-better/same-position flags. onAdjustLocation returns the interval that
     * replaces the computed one.
     */
    public interface geoLocationListener {

        WDService getMyInstance();

        void onGeoConnection(geoLocation geo, int status);
        boolean onLocationChanged(geoLocation geo, Location location, int moving);
        boolean isGeoActive(geoLocation geo, String reason);
        long onAdjustLocation(geoLocation geo, Location location, long milis);
        boolean onActivityRecognition(geoLocation geo, android.content.Intent intent, int status);
        void onGeoStatus(geoLocation geo);
        Looper getLooper();
        void onAddressLocation(geoLocation geo, int status, Location location, String address, boolean done);
        boolean onNewAddressLocation(geoLocation geo, Location location);
        boolean onNewLocation(geoLocation geo, Location location);
    }

    /**
     * May be null; every use is guarded, and with no listener each gated step simply proceeds.
     */
    volatile geoLocationListener listener = null;
    /**
     * When non-null, wake locks and screen state are delegated to the service instead of the local
     * PowerManager lock.
     */
    volatile WDService myService = null;

    /**
     * Master switch. isGeoEnabled also requires the system location setting and a location
     * permission before any work is done.
     */
    public volatile boolean geoEnabled = false;
    /**
     * Active mode. It fixes the interval at GEO_MINUTES in initLocationInt and makes
     * adjustLocation recompute the interval even when not asked to.
     */
    public volatile boolean geoActive = false;
    /**
     * True selects the fused back end. It is set to false when Play services is unusable, and the
     * LocationManager path takes over; endLocation sets it back to true when location is switched
     * off.
     */
    public volatile boolean geoFusedEnabled = true;
    /**
     * When true, fused updates are also delivered through a PendingIntent, in addition to the
     * in-process callback.
     */
    public volatile boolean geoFusedIntent = true;
    /**
     * When true, the location and activity PendingIntents start the listener's class as a
     * foreground service instead of sending a broadcast to this receiver.
     */
    public volatile boolean geoFusedIntentService = false;
    /**
     * When false, adjustLocation pins the interval to GEO_STOP_MINUTES, and bursts and
     * activity-driven rechecks are not started.
     */
    public volatile boolean geoAutoAdjust = true;
    /**
     * Current update interval in milliseconds, 180000 by default. It feeds the request builders,
     * the restart and refresh timeouts, and isMoving.
     */
    public volatile long geoLocationMinutes = GEO_MINUTES;
    /**
     * Minimum displacement in meters passed to both back ends as the update distance.
     */
    public volatile long geoLocationDelta = GEO_ACCURACY_DELTA;
    /**
     * Integer arithmetic gives 50/4 = 12 m: the move threshold when the jump is smaller than the
     * fix's own accuracy radius.
     */
    public volatile long geoMinDelta = GEO_ACCURACY_DELTA/4;
    /**
     * 50*2/3 = 100/3 = 33 m: the normal move threshold in setNewLocation.
     */
    public volatile long geoNormalDelta = GEO_ACCURACY_DELTA*2/3;
    /**
     * These four values are recorded by setNewLocation on the last fix that counted as a move, and
     * are shown by getGeoState.
     */
    public volatile float geoSpeedOK = 0;
    public volatile float currentSpeed = 0;
    public volatile float geoDistanceOK = 0;
    public volatile float geoAccuracyOK = 0;
    /**
     * True when the last fix was better or unchanged, or was recorded by setNewLocation; false
     * after a null fix.
     */
    public volatile boolean isgeoOK = false;

    /**
     * Name of the LocationManager provider in use. It stays null while the fused back end is
     * active, which isLocationInit relies on.
     */
    public volatile String providerLocation = null;
    public volatile Criteria criteriaLocation = null;
    /**
     * lastLocation is the last handled fix. currentLocation is the fix being processed or just
     * accepted. lastLocationAddress is the last fix that counted as a move, and it serves as both
     * the distance baseline and the geocoding input.
     */
    public volatile Location lastLocation = null;
    public volatile Location currentLocation = null;
    public volatile Location lastLocationAddress = null;
    /**
     * The changed and received times are SystemClock.elapsedRealtime values, while
     * lastLocationOKTime is wall-clock time. The matching delta getters use the same clocks.
     */
    public volatile long lastLocationChangedTime = 0;
    public volatile long lastLocationReceivedTime = 0;
    public volatile long lastLocationOKTime = 0;
    /**
     * Refreshed on each checkSelfPermission call rather than cached once.
     */
    public boolean hasPermission = false;
    public boolean activityPermission = false;
    public boolean hasBackgroundPermission = false;
    public Looper myLooper = null;
    public Handler myHandler = null;
    public PowerManager pm = null;
    /**
     * Either the service's shared lock or a local partial lock. It is null when neither could be
     * obtained, and the wake helpers then do nothing.
     */
    public volatile PowerManager.WakeLock wl = null;
    public volatile LocationManager lm = null;
    /**
     * Two separate clients, so the burst callback can be added and removed without touching the
     * main periodic request.
     */
    public volatile FusedLocationProviderClient locationClient = null;
    public volatile FusedLocationProviderClient locationBurstClient = null;

    public volatile LocationRequest locationRequest = null;
    public volatile PendingIntent locationPendingIntent = null;
    /**
     * Set by endFusedLocation so a late task failure cannot trigger a reconnect after shutdown;
     * initFusedLocation clears it.
     */
    public volatile boolean fusedEnded = false;
    /**
     * Read by mustRestart; it forces a full restart on the next update pass.
     */
    public volatile boolean restartNeeded = false;
    public volatile boolean activityRecognitionEnabled = true;
    public volatile boolean getAddressLocationEnabled = true;
    public volatile String lastAddressLocation = null;
    public volatile boolean getAddressLocationOK = false;
    /**
     * Set when a request throws or its Task fails. It blocks new fused requests in
     * requestLocationInt and makes needUpdateLocation and needRefreshLocation true.
     */
    public volatile boolean locationRequestFailed = false;
    public volatile boolean fusedSuspended = false;
    public volatile boolean fusedConnected = false;
    public volatile boolean fusedBurstConnected = false;
    public volatile ActivityRecognitionClient activityRecognitionClient = null;
    public volatile PendingIntent activityRecognitionPendingIntent = null;
    /**
     * Last accepted activity. It drives isMoving and the interval ladder in adjustLocation; it is
     * reset to null by endFusedLocation.
     */
    public volatile DetectedActivity currentActivity = null;
    /**
     * Static, so all instances share it. getGeoAddressLocation tests and sets it under the
     * geoLocation.class lock so only one geocoding runs at a time.
     */
    public static volatile Boolean getAddressLocationBusy = false;
    /**
     * Shared geocoder, created lazily and dropped after failures, so the next lookup builds a
     * fresh one.
     */
    public static volatile Geocoder gcdG = null;
    public volatile boolean screenOff = false;
    public volatile PendingIntent activityTransitionPendingIntent = null;
    /**
     * Starts true, and endReceiver only unregisters while it is true, so a second endReceiver call
     * does not unregister twice.
     */
    public boolean registered = true;

    /**
     * 5000 ms, since DEBUGGABLE is false.
     */
    public static int GEO_COUNT_DOWN_TIMMER = (DEBUGGABLE)?10000:5000;
    /**
     * After 5 s it hands the current fix to handleLocation with adjust false; the 500 ms ticks do
     * nothing.
     */
    public CountDownTimer locationTimmer = new CountDownTimer(GEO_COUNT_DOWN_TIMMER, 500) {
        public void onTick(long millisUntilFinished) { }
        public void onFinish() {
            if(currentLocation != null) {
                handleLocation("onFinish", currentLocation,false);
            }
        }
    };

    /**
     * inBurst is set when a better fix opens a burst window, and burstSet when the burst request
     * is registered. resetBurst clears both when a fix is finally handled.
     */
    public volatile boolean inBurst = false;
    public volatile boolean burstSet = false;
    public volatile LocationRequest burtsRequest = null;

    public static final int GEO_ACCURACY = 102; // balanced power accuracy
    /**
     * 50 m, since DEBUGGABLE is false. It is the base for the update distance and for the two move
     * thresholds above.
     */
    public static final int GEO_ACCURACY_DELTA = (DEBUGGABLE)?120:50; // meters
    /**
     * Length of a burst in ms. It is also the delay before a fix is handled while a burst is
     * registered.
     */
    public static final long BURST_TIME = 3000;
    /**
     * Confidence percentage needed for a detected activity to replace the current one outright.
     * Transition events are given this confidence.
     */
    public static final int CONFIDENCE_ACTIVITY = 75;

    /**
     * Interval ladder in milliseconds, despite the names, chosen by adjustLocation from 30 s for
     * fast driving up to 10 min when still.
     */
    public static final int GEO_SUPERFAST__MINUTES = 30 * ONE_SECOND; // 30 sec
    public static final int GEO_FAST__MINUTES = 1 * ONE_MINUTE; // 1 min
    public static final int GEO_HIGH_MINUTES = 2 * ONE_MINUTE; // 2 min
    public static final int GEO_MED_MINUTES = 3 * ONE_MINUTE; // 3 min
    public static final int GEO_LOW_MINUTES = 5 * ONE_MINUTE; // 5 min
    public static final int GEO_LOW1_MINUTES = 6 * ONE_MINUTE; // 6 min
    public static final int GEO_STOP_MINUTES = 10 * ONE_MINUTE; // 10 min


    /**
     * 6 min is used while the screen is off and background location is not granted; 3 min is the
     * default interval.
     */
    public static final int GEO_PASIVE_MINUTES = GEO_LOW1_MINUTES;
    public static final int GEO_MINUTES = GEO_MED_MINUTES;

    /**
     * Minimum hold for a local wake lock; shorter requests are raised to this.
     */
    public static final long WAKE_LOCK_TIME = TEN_SECONDS;

    /**
     * Thresholds compared with getLocationSpeed, which returns km/h.
     */
    public static final float GEO_SPEED_FAST = 36.0f; // 36 km/h 10 mts/sec
    public static final float GEO_SPEED_HIGH = 18.0f; // 18 km/h 5 mts/sec
    public static final float GEO_SPEED_MED = 5.0f; // 5 km/h
    public static final float GEO_SPEED_LOW = 2.0f; // 2 km/h
    public static final float GEO_SPEED_STOP = 1.0f; // 1 km/h
    public static final float GEO_SPEED_STILL = 0.5f; // .5 km/h


    /**
     * Static, so each initialize call replaces the reference with a new thread.
     */
    public static HandlerThread myThread = null;
    /**
     * Message codes for myHandler. Each one maps to an ...Int method, and arg1 carries the boolean
     * argument where there is one. MSG_INVALID stands in for a null message.
     */
    public static final int MSG_INVALID = -1;
    public static final int MSG_LAST_ADDR = 0;
    public static final int MSG_ON_LOC = 1;
    public static final int MSG_FORCE_UDT = 2;
    public static final int MSG_REQ_FUSED = 3;
    public static final int MSG_REQ_LOC = 4;
    public static final int MSG_RESTART = 5;
    public static final int MSG_RESTART_FUSED = 6;
    public static final int MSG_INSTANT = 7;
    public static final int MSG_INIT = 8;
    public static final int MSG_REFRESH = 9;
    public static final int MSG_CHECK = 10;
    public static final int MSG_HANDLE_LOC = 11;
    public static final int MSG_HANDLE_LOC_DELAY = 12;

    /**
     * Set true by initialize and false once initLocation has posted its work.
     */
    public static boolean first = true;

    /**
     * True while getLastAddressLocation runs on a caller's thread; isGeoBusy reports it.
     */
    public static volatile boolean inGetLastAddressLocation= false;
    /**
     * elapsedRealtime at which the current wake lock times out, or 0 when none is known; read by
     * mustWakeUp.
     */
    public static volatile Long endLockTime = 0L;
    /**
     * Counts local lock acquisitions; getGeoState shows it only when there is no service.
     */
    public static volatile long wakeLockCount = 0;

    /**
     * Without a listener, every gated step proceeds and the wake lock is local.
     */
    geoLocation(Context mycontext) {
        context = mycontext;
        initialize();
    }

    geoLocation(Context mycontext, geoLocationListener listener) {
        context = mycontext;
        this.listener = listener;
        initialize();
    }

    /**
     * The order matters. The service is looked up first so the right wake lock and screen state
     * are chosen, permissions are read, the worker thread and handler are built, and only then is
     * the receiver registered, so any broadcast that arrives already finds the handler.
     */
    @SuppressLint({"InvalidWakeLockTag"})
    public void initialize() {
        geoLocation.first = true;
        if(listener!=null) {
            myService = listener.getMyInstance();
        }
        if(myService!=null) {
            // Shares the service's static lock instead of creating a second one.
            wl = WDService.wl;
            screenOff = !myService.isScreenOn();
        } else {
            pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            if (pm != null) {
                // With reference counting off, a single release frees the lock however many timed
                // acquires overlapped.
                wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG + ":LOCK");
                if (wl != null) wl.setReferenceCounted(false);
                // isInteractive stands in for screen-on state until screen broadcasts arrive.
                screenOff = !pm.isInteractive();
            }
        }
        checkSelfPermission();
        myThread = new HandlerThread(TAG);
        myThread.start();
        myLooper = myThread.getLooper();
        // All ...Int work runs on this worker looper, one message at a time, so those methods do
        // not race each other.
        myHandler = new Handler(myLooper) {
            @Override
            public void handleMessage(Message msg) {
                // Any exception in a step is swallowed so the looper keeps serving later messages.
                try {
                    super.handleMessage(msg);
                    int message = (msg!=null)?msg.what:MSG_INVALID;
                    switch(message) {
                        case MSG_LAST_ADDR: {
                            getAddressLocation(lastLocationAddress);
                            break;
                        }
                        case MSG_ON_LOC: {
                            onLocationChangedInt((Location) msg.obj);
                            break;
                        }
                        case MSG_FORCE_UDT:{
                            forceUpdateInt(msg.arg1!=0);
                            break;
                        }
                        case MSG_REQ_FUSED:{
                            requestFusedLocationUpdatesInt(msg.arg1!=0);
                            break;
                        }
                        case MSG_REQ_LOC:{
                            requestLocationInt(msg.arg1!=0);
                            break;
                        }
                        case MSG_RESTART:{
                            restartLocationInt();
                            break;
                        }
                        case MSG_RESTART_FUSED:{
                            restartFusedLocationInt();
                            break;
                        }
                        case MSG_INSTANT:{
                            getInstantLocationInt();
                            break;
                        }
                        case MSG_INIT:{
                            initLocationInt();
                            break;
                        }
                        case MSG_REFRESH:{
                            refreshLocationInt(msg.arg1 != 0);
                            break;
                        }
                        case MSG_CHECK:{
                            checkLocationInt(msg.arg1 != 0);
                            break;
                        }
                        case MSG_HANDLE_LOC: {
                            onHandleLocation((Location) msg.obj,msg.arg1 != 0);
                            break;
                        }
                        case MSG_HANDLE_LOC_DELAY: {
                            handleLocation("MSG_HANDLE_LOC_DELAY", (Location) msg.obj, msg.arg1 != 0);
                            break;
                        }
                    }
                }
                catch(Exception e) {
                }
            }
        };
        initReceiver();
    }

    /**
     * geoEnabled is cleared first so that endLocation also takes its reset branch, wiping cached
     * fixes and address state before the receiver is removed.
     */
    public void finishLocation() {
        geoEnabled = false;
        endLocation();
        endReceiver();
    }

    /**
     * The first attempt uses full precision. After an IOException the geocoder is rebuilt and the
     * same point is retried; after any other exception the point is rounded to 3 decimals (for
     * example -34.60372 becomes -34.604) and retried. A result from the retry gets a leading
     * space, which getGeoAddressLocation reads as a marker. Exceptions from the retry propagate to
     * the caller.
     */
    public String getAddressLocationGoogle(Location location) throws Exception {
        if(!Geocoder.isPresent()) {
            throw new Exception(getString(R.string.locationerr));
        }
        String addr = null;
        try {
            if (gcdG == null) gcdG = new Geocoder(context);
            double latitude = location.getLatitude();
            double longitude = location.getLongitude();
            // At most one result is requested, and only the first is used.
            List<Address> af = gcdG.getFromLocation(latitude, longitude, 1);
            addr = extractAddressLocation(af);
        } catch (Exception e) {
            double latitude = location.getLatitude();
            double longitude = location.getLongitude();
            if (e instanceof IOException) {
                gcdG = new Geocoder(context);
            } else {
                // Locale.US fixes '.' as the decimal separator, so parseDouble can read the
                // formatted text whatever the default locale is.
                DecimalFormat decim = new DecimalFormat("#.###", DecimalFormatSymbols.getInstance(Locale.US));
                decim.setMaximumFractionDigits(3);
                latitude = Double.parseDouble(decim.format(latitude));
                longitude = Double.parseDouble(decim.format(longitude));
            }
            List<Address> af = gcdG.getFromLocation(latitude, longitude, 1);
            addr = extractAddressLocation(af);
            if(addr!=null) addr = " "+addr;
        }
        return addr;
    }

    /**
     * Returns null for a null or empty list or a null first entry; otherwise it formats the first
     * address with the area parts included.
     */
    public String extractAddressLocation(List<Address> af) throws Exception {
        if (af == null || af.size() <= 0) return null;
        Address add = af.get(0);
        if (add == null) return null;
        String streetAddress = extractAddressLocation(add,true);
        return streetAddress;
    }

    /**
     * Builds "street, sublocality, area" from one Address. The street name comes from thoroughfare
     * plus number, or else from the first address line. The sublocality falls back to the
     * sub-admin area, and the area falls back to the admin area and then the locality. If any of
     * the three parts is empty, the trimmed first address line is returned instead, which may be
     * null.
     */
    public String extractAddressLocation(Address add, boolean firstAdminArea) throws Exception {
        String sublocality = null;
        if (add == null) return null;
        String streetAddress = null;
        String streetFull = null;
        String streetName = null;
        String streetArea  = null;

        // A street name is built from these fields only when both the thoroughfare and its number
        // are present.
        if (isEmpty(streetAddress) && !isEmpty(add.getThoroughfare()) && !isEmpty(add.getSubThoroughfare())) {
            streetName = add.getThoroughfare()+ " " +add.getSubThoroughfare();
        }
        // Example: the line "Main St 12, Centro, City" yields streetName "Main St 12" (text before
        // the first ", ") and streetFull "Main St 12, Centro" (the last ", " part is cut off).
        if (isEmpty(streetName) && add.getMaxAddressLineIndex() >= 0) {
            streetFull = add.getAddressLine(0);
            if (!isEmpty(streetFull)) {
                int o = streetFull.indexOf(", ");
                streetName = (o != -1) ? streetFull.substring(0, o).trim() : streetFull;
                o = streetFull.lastIndexOf(", ");
                if (o != -1) streetFull = streetFull.substring(0, o).trim();
                if (isEmpty(streetFull)) streetFull = null;
            } else {
                streetName = streetFull;
                streetFull = null;
            }
        }
        // Placeholder names starting with "unnamed" are replaced by the localized no-name text.
        if (!isEmpty(streetName) && streetName.toLowerCase().startsWith("unnamed")) {
            streetName = getString(R.string.locationnoname);
        }
        if (isEmpty(streetName)) {
            streetName = getString(R.string.locationnoname);
        }
        sublocality = add.getSubLocality();

        // With no sublocality, the sub-admin area takes its place, and the admin area becomes the
        // area.
        if (isEmpty(sublocality)) {
            sublocality = add.getSubAdminArea();
            streetArea = add.getAdminArea();
        }
        if (isEmpty(streetArea)) streetArea = add.getAdminArea();
        if (isEmpty(streetArea)) streetArea = add.getLocality();
        if (isEmpty(streetName) || isEmpty(sublocality) || isEmpty(streetArea)) {
            streetAddress = streetFull;
        } else {
            streetAddress = String.format("%s, %s, %s",
                    (streetName != null ? streetName.trim() : ""),
                    ((firstAdminArea && sublocality != null) ? sublocality.trim() : ""),
                    ((firstAdminArea && streetArea != null) ? streetArea : ""));
            streetAddress = streetAddress.trim();
        }

        return streetAddress;
    }

    /**
     * Decides whether a new fix should replace the current best. A fix more than 60 s newer wins
     * when the interval is at most 2 min, and more than 120 s newer wins otherwise; a fix that
     * much older loses. Within that window, a fix with a smaller accuracy radius wins. A newer fix
     * also wins if its radius is below the distance moved, if it is no less accurate, or if it
     * comes from the same provider without a large accuracy loss. Example: 30 s newer, accuracy 40
     * m against 20 m, 100 m away: 40 < 100, so it wins.
     */
    public boolean isBetterLocation(Location location, Location currentBestLocation) {
        if (currentBestLocation == null) return true;
        if (location == null) return false;
        if(!location.hasAccuracy()) return false;

        long timeDelta = (geoLocationMinutes <= GEO_HIGH_MINUTES)?GEO_HIGH_MINUTES/2:GEO_HIGH_MINUTES;

        // Elapsed-realtime nanoseconds are converted to milliseconds, so device clock changes do
        // not skew the comparison.
        long dif = (location.getElapsedRealtimeNanos() - currentBestLocation.getElapsedRealtimeNanos())/1000000;
        final boolean isSignificantlyNewer = dif > timeDelta;
        final boolean isSignificantlyOlder = dif < -timeDelta;
        if (isSignificantlyNewer) {
            return true;
        }
        if (isSignificantlyOlder) {
            return false;
        }

        final boolean isNewer = dif > 0;
        final float deltaacurracy = location.getAccuracy() - currentBestLocation.getAccuracy();
        final float distance = location.distanceTo(currentBestLocation);
        final boolean isLessAccurate = location.getAccuracy() > currentBestLocation.getAccuracy();
        final boolean isMoreAccurate = location.getAccuracy() < currentBestLocation.getAccuracy();
        final boolean accuracyBetter = location.getAccuracy() < distance;
        // A loss counts as large when accuracy worsens by more than 200 m or by more than the
        // distance between the two fixes.
        final boolean hugeacurracyChange = (deltaacurracy > 200 || deltaacurracy > distance);
        final boolean isFromSameProvider = isSameProvider(location.getProvider(), currentBestLocation.getProvider());

        if (isMoreAccurate) return true;
        if (isNewer && accuracyBetter) return true;
        if (isNewer && !isLessAccurate) {
            return true;
        }
        if (isNewer && !hugeacurracyChange && isFromSameProvider ) {
            return true;
        }
        return false;
    }

    /**
     * By activity, UNKNOWN, STILL, TILTING or no activity count as not moving, and all other types
     * count as moving. A stationary activity still reports moving until the interval has reached
     * 10 min. Example: STILL with a 6 min interval returns true.
     */
    public boolean isMoving() {
        int type = (currentActivity!=null)?currentActivity.getType():DetectedActivity.UNKNOWN;
        boolean moving = true;
        switch(type) {
            case DetectedActivity.ON_BICYCLE:
            case DetectedActivity.ON_FOOT:
            case DetectedActivity.WALKING:
            case DetectedActivity.RUNNING:
            case DetectedActivity.IN_VEHICLE:
            default:
                moving = true;
                break;
            case DetectedActivity.TILTING:
            case DetectedActivity.STILL:
            case DetectedActivity.UNKNOWN:
                moving = false;
        }

        if(!moving) moving = (geoLocationMinutes<GEO_STOP_MINUTES);
        return moving;
    }

    /**
     * Null-safe equality: two null providers count as the same.
     */
    public static boolean isSameProvider(String provider1, String provider2) {
        if (provider1 == null) {
            return provider2 == null;
        }
        return provider1.equals(provider2);
    }

    /**
     * A null location, a blank result or any geocoder failure ends in an exception carrying the
     * localized error text. A failure also drops the shared geocoder so the next call builds a new
     * one. A wake lock is held while the lookup runs.
     */
    public String getAddressLocationInt(Location location) throws Exception {
        boolean addressEnabled = (location != null);
        String addr = null;
        if(addressEnabled) {
            keepWake("getAddressLocationInt");
            try {
                addr = getAddressLocationGoogle(location);
                addressEnabled = (addr != null && addr.trim().length() > 0);
            } catch (Exception e) {
                gcdG = null;
                throw (e);
            }
        }
        if(addressEnabled ) return addr;
        throw new Exception(getString(R.string.locationerr));
    }

    /**
     * Maps an activity type to its localized label; the confidence is not used, and unknown types
     * give an empty string.
     */
    public String getActivityType(int type, int confidence) {
        switch(type) {
            case DetectedActivity.STILL: {
                return getString(R.string.move_still);
            }
            case DetectedActivity.UNKNOWN:{
                return getString(R.string.move_unknown);
            }
            case DetectedActivity.IN_VEHICLE:{
                return getString(R.string.move_vehicle);
            }
            case DetectedActivity.ON_BICYCLE:{
                return getString(R.string.move_bicicle);
            }
            case DetectedActivity.RUNNING:{
                return getString(R.string.move_running);
            }
            case DetectedActivity.ON_FOOT:{
                return getString(R.string.move_foot);
            }
            case DetectedActivity.WALKING:{
                return getString(R.string.move_walking);
            }
            case DetectedActivity.TILTING:{
                return getString(R.string.move_tilting);
            }
        }
        return "";
    }

    /**
     * Empty string when no activity has been accepted yet.
     */
    public String getActivityType() {
        return (currentActivity!=null)?getActivityType(currentActivity.getType(),currentActivity.getConfidence()):"";
    }

    /**
     * Starts the fused back end when Play services reports SUCCESS: it creates both clients, and
     * the activity client when enabled and permitted, then calls onConnected directly, since these
     * clients need no connect step. Recoverable codes mark a suspension so mustRestart retries
     * later. Codes that isFussedDead accepts, and any exception, switch to LocationManager:
     * isLocationInit then turns false, and the next update pass starts initLMLocation.
     */
    public void initFusedLocation() {
        if(!isGeoEnabled()) return;
        if(!isGeoActive("initFusedLocation")) return;
        fusedEnded = false;
        try {

            locationClient = null;
            locationBurstClient = null;
            locationPendingIntent = null;
            int resultCode =  ConnectionResult.SUCCESS;

            if(geoFusedEnabled) {
                GoogleApiAvailability gpsUtil = GoogleApiAvailability.getInstance();
                resultCode = (gpsUtil!=null)?gpsUtil.isGooglePlayServicesAvailable(context):ConnectionResult.API_UNAVAILABLE;
            }
            if(!geoFusedEnabled) {
                geoFusedEnabled = false;
            } else if(resultCode==ConnectionResult.SUCCESS){
                locationClient = LocationServices.getFusedLocationProviderClient(context);
                locationBurstClient  = LocationServices.getFusedLocationProviderClient(context);
                if(activityRecognitionEnabled && activityPermission) {
                    activityRecognitionClient = ActivityRecognition.getClient(context);
                }
                onConnected(null);
            } else if(isFussedDead(resultCode)) {
                geoFusedEnabled = false;
            } else {
                fusedSuspended = true;
                restartNeeded = true;
            }
        } catch(Exception e) {
            geoFusedEnabled = false;
            restartNeeded = false;
            locationClient = null;
            locationBurstClient = null;
            locationPendingIntent = null;
        }
    }

    /**
     * Any code not listed is treated as transient and leads to a later retry instead of a switch
     * to LocationManager.
     */
    public boolean isFussedDead(int errorCode) {
        // error codes after which Google Play services location can't be used
        switch (errorCode) {
            case ConnectionResult.API_UNAVAILABLE:
            case ConnectionResult.SERVICE_MISSING:
            case ConnectionResult.SERVICE_INVALID:
            case ConnectionResult.SERVICE_DISABLED:
            case ConnectionResult.DEVELOPER_ERROR:
            case ConnectionResult.LICENSE_CHECK_FAILED:
            case ConnectionResult.SERVICE_MISSING_PERMISSION:
            case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
                return true;
        }
        return false;
    }

    /**
     * Each removal has its own try, so one failing unregistration does not skip the others. Every
     * message queued on the handler, of all kinds, is dropped. The finally block resets all fused
     * state so the next initFusedLocation starts clean, even if a removal threw.
     */
    public void endFusedLocation() {
        try {
            fusedEnded = true;
            try {
                if(locationClient != null) {
                    try {
                        // The PendingIntent registration is removed only in intent mode, the same
                        // mode in which requestFusedLocationUpdatesInt created it.
                        if(geoFusedIntent)
                        if (locationPendingIntent!= null) {
                            locationClient.removeLocationUpdates(locationPendingIntent);
                        }
                        locationClient.removeLocationUpdates(locationCallback);
                    } catch (Exception e) {
                    }
                }
                try {
                    if(locationBurstClient != null) {
                        locationBurstClient.removeLocationUpdates(locationBurstCallback);
                    }
                } catch (Exception e) {
                }
                if(activityRecognitionClient != null) {
                    try {
                        if (activityRecognitionPendingIntent != null) {
                            activityRecognitionClient.removeActivityUpdates(activityRecognitionPendingIntent);
                        }
                        if (activityTransitionPendingIntent != null) {
                            activityRecognitionClient.removeActivityTransitionUpdates(activityTransitionPendingIntent);
                        }
                    } catch (Exception e) {
                    }
                }
            } catch (Exception ex) {
            }
            if(myHandler!=null) myHandler.removeCallbacksAndMessages(null);
        } finally {
            locationClient = null;
            locationBurstClient = null;
            locationPendingIntent = null;
            locationRequest = null;
            burtsRequest = null;
            fusedSuspended = false;
            fusedConnected = false;
            fusedBurstConnected = false;
            burstSet = false;
            inBurst = false;
            currentLocation = null;
            activityRecognitionClient = null;
            activityRecognitionPendingIntent = null;
            activityTransitionPendingIntent = null;
            currentActivity = null;
            locationAvailable  = false;
        }
    }

    /**
     * Called from initFusedLocation with null. The first time, while no request exists yet, it
     * marks location as available, asks for an instant fix, builds the periodic request and posts
     * its registration. The burst request is only built here and is registered later by
     * burstLocation. Activity updates are requested once per PendingIntent, every 15 minutes,
     * together with transition updates.
     */
    public void onConnected(Bundle bundle) {
        try {
            if(listener!=null) listener.onGeoConnection(this, ConnectionResult.SUCCESS);
            if (locationClient != null) {
                fusedSuspended = false;
                restartNeeded = false;
                fusedConnected = true;
                if (locationRequest == null) {
                    // Set before the instant request so onSuccess accepts that fix before any
                    // availability callback has run.
                    locationAvailable = true;
                    getInstantLocation();
                    locationRequest = getLocationRequest();
                    requestFusedLocationUpdates(true);
                }
            }
            if (locationBurstClient != null) {
                if (burtsRequest == null) {
                    burtsRequest = getBurtsRequest();
                    fusedBurstConnected = true;
                }
            }
            if(activityRecognitionEnabled && activityRecognitionClient !=null && activityRecognitionPendingIntent == null) {

                if(geoFusedIntentService && listener!=null) {
                    // The foreground-service variant targets the listener's class with the same
                    // action, so that class must handle ACTION_ACTIVITY_RECOGNITION itself.
                    Intent intent = new Intent(context, listener.getClass()).setAction(ACTION_ACTIVITY_RECOGNITION).setPackage(context.getPackageName());
                    activityRecognitionPendingIntent = PendingIntent.getForegroundService(context, 14873, intent, piFlagActivity);
                } else {
                    activityRecognitionPendingIntent = PendingIntent.getBroadcast(context, 14873, new Intent(ACTION_ACTIVITY_RECOGNITION).setPackage(context.getPackageName()), piFlagActivity);
                }
                activityRecognitionClient.requestActivityUpdates(FIFTEEN_MINUTES, activityRecognitionPendingIntent);
                requestActivityTransitionUpdates();
            }
        } catch(Exception e) {
        }
    }

    /**
     * Only marks the suspension; mustRestart sees it on the next check and restarts.
     */
    public void onConnectionSuspended(int cause) {
        fusedSuspended = true;
        if(listener!=null)listener.onGeoConnection(this,cause);
    }

    /**
     * A transient error is reported to the listener as -1 and scheduled for a restart. A null
     * result or a dead code turns the fused back end off.
     */
    public void onConnectionFailed(ConnectionResult connectionResult) {
        try {
            if (connectionResult != null && !isFussedDead(connectionResult.getErrorCode())) {
                if(listener!=null) listener.onGeoConnection(this, -1);
                fusedSuspended = true;
                restartNeeded = true;
            } else {
                geoFusedEnabled = false;
            }
        } catch(Exception e) {
        }
    }

    /**
     * Registers once, guarded by the PendingIntent field, for ENTER transitions into STILL,
     * ON_FOOT and WALKING. Results arrive as ACTION_ACTIVITY_TRANSITION broadcasts handled by
     * onActivityTransition. The caller must have set activityRecognitionClient.
     */
    public void requestActivityTransitionUpdates() {
        if(activityTransitionPendingIntent!=null) return;
        try {
            List<ActivityTransition> transitions = new ArrayList<>();

            transitions.add(new ActivityTransition.Builder().setActivityType(DetectedActivity.STILL).setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_ENTER).build());

            transitions.add(new ActivityTransition.Builder().setActivityType(DetectedActivity.ON_FOOT).setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_ENTER).build());

            transitions.add(new ActivityTransition.Builder().setActivityType(DetectedActivity.WALKING).setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_ENTER).build());

            ActivityTransitionRequest request = new ActivityTransitionRequest(transitions);

            Intent intent = new Intent(ACTION_ACTIVITY_TRANSITION).setPackage(context.getPackageName());
            activityTransitionPendingIntent = PendingIntent.getBroadcast(context, 14875, intent, piFlagActivity);

            Task<Void> task = activityRecognitionClient.requestActivityTransitionUpdates(request, activityTransitionPendingIntent);
            task.addOnSuccessListener(new OnSuccessListener<Void>(){
                public void onSuccess(Void result) {
                }
            });
            task.addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                }
            });

        } catch (Exception e) {
        }
    }

    /**
     * A pending request message is replaced rather than queued twice; forceInit travels in arg1.
     */
    public void requestFusedLocationUpdates(boolean forceInit) {
        if(myHandler!=null) {
            myHandler.removeMessages(MSG_REQ_FUSED);
            Message msg = myHandler.obtainMessage(MSG_REQ_FUSED);
            msg.arg1 = (forceInit)?1:0;
            sendMessage(msg);
        }
        else requestFusedLocationUpdatesInt(forceInit);
    }

    /**
     * Rebuilds the request from the current interval and distance before registering, so an
     * interval changed by adjustLocation takes effect.
     */
    public void requestFusedLocationUpdatesInt(boolean forceInit) {
        if(!checkSelfPermission()) return;
        setFusedLocationRequest(forceInit);
        requestFusedLocationUpdatesInt(locationRequest,forceInit);
    }

    /**
     * Receives getCurrentLocation results; they are ignored while the provider reports location as
     * unavailable.
     */
    @Override
    public void onSuccess(Location location) {

        if(location!=null) {
            if(locationAvailable) onLocationChangedGeneric(location);
        }
    }

    /**
     * Attached to each periodic request Task. Success clears the failure flag, and failure
     * restarts the fused back end. Since onFailure also fires, the second restart message replaces
     * the first one in the queue.
     */
    public void onComplete(Task task) {
        if(task.isSuccessful()) {
            locationRequestFailed = false;
        } else {
            locationRequestFailed = true;
            closeAndConnectFusedLocation();
        }
    }

    public void onFailure(Exception exception) {
        locationRequestFailed = true;
        closeAndConnectFusedLocation();
    }


    /**
     * Works only while connected, not suspended, and with both a client and a request. The
     * PendingIntent is created once and reused. The callback is registered on the worker looper,
     * so its results run on the same thread as the handler. A throw marks the failure and
     * schedules a reconnect.
     */
    public void requestFusedLocationUpdatesInt(final LocationRequest locationRequest, boolean forceInit) {
        try {
            if(fusedConnected && !fusedSuspended && locationClient !=null && locationRequest!=null) {
                if(geoFusedIntent) {
                    if(locationPendingIntent == null) {
                        if(geoFusedIntentService && listener!=null) {
                            Intent intent = new Intent(context, listener.getClass()).setAction(ACTION_LOCATION_CHANGED).setPackage(context.getPackageName());
                            locationPendingIntent = PendingIntent.getForegroundService(context, 14872, intent, piFlag);
                        } else {
                            locationPendingIntent = PendingIntent.getBroadcast(context, 14872, new Intent(ACTION_LOCATION_CHANGED).setPackage(context.getPackageName()), piFlag);
                        }
                    }
                    if (locationPendingIntent != null) {
                        locationClient.requestLocationUpdates(locationRequest, locationPendingIntent);
                    }
                }
                Task task = locationClient.requestLocationUpdates(locationRequest, locationCallback,myLooper);
                if(task!=null) {
                    task.addOnCompleteListener(this);
                    task.addOnFailureListener(this);
                }
            }
        } catch (Exception e) {
            locationRequestFailed = true;
            closeAndConnectFusedLocation();
        }
    }

    /**
     * Does nothing after endFusedLocation, so a Task failing during shutdown cannot start the
     * fused back end again.
     */
    public void closeAndConnectFusedLocation() {

        if( fusedEnded ) return;
        fusedSuspended = true;
        restartNeeded = true;
        restartFusedLocation();
    }

    /**
     * Full teardown and init; nothing is done when the fused back end is off.
     */
    public void restartFusedLocationInt() {
        if(geoFusedEnabled) {
            endFusedLocation();
            initFusedLocation();
        }
    }

    /**
     * Restart goes through the handler message, so repeated requests collapse into one pending
     * restart.
     */
    public void restartFusedLocation() {
        if (isGeoActive("restartFusedLocation")) {
            if (myHandler != null) sendEmptyMessage(MSG_RESTART_FUSED, 0);
            else restartFusedLocationInt();
        }
    }

    /**
     * Short refinement request: 200 ms interval, 1 m and 1 ms minimums, ending after 3 updates or
     * 3000 ms, whichever comes first.
     */
    @TargetApi(Build.VERSION_CODES.S)
    LocationRequest getBurtsRequest() {
        LocationRequest.Builder locationRequestBuilder = new LocationRequest.Builder(GEO_ACCURACY, 200);
        locationRequestBuilder.setMinUpdateDistanceMeters(1);
        locationRequestBuilder.setMinUpdateIntervalMillis(1);
        locationRequestBuilder.setDurationMillis(BURST_TIME);
        locationRequestBuilder.setMaxUpdates(3);
        locationRequestBuilder.setWaitForAccurateLocation(false);
        return locationRequestBuilder.build();
    }

    /**
     * The interval and the maximum batching delay both equal geoLocationMinutes. The fastest
     * interval is 30 s when the interval is 1 min or less, and 60 s otherwise. Example: with 3
     * min, this gives an interval of 180000 ms, a fastest interval of 60000 ms and a minimum
     * distance of 50 m.
     */
    @TargetApi(Build.VERSION_CODES.S)
    LocationRequest getLocationRequest() {
        LocationRequest.Builder locationRequestBuilder = new LocationRequest.Builder(GEO_ACCURACY, geoLocationMinutes);
        locationRequestBuilder.setMaxUpdates(Integer.MAX_VALUE);
        locationRequestBuilder.setMinUpdateDistanceMeters(geoLocationDelta);
        locationRequestBuilder.setMaxUpdateDelayMillis(geoLocationMinutes);
        locationRequestBuilder.setMinUpdateIntervalMillis((geoLocationMinutes <= GEO_FAST__MINUTES) ? GEO_SUPERFAST__MINUTES : GEO_FAST__MINUTES);
        locationRequestBuilder.setWaitForAccurateLocation(false);
        return locationRequestBuilder.build();
    }

    /**
     * If building fails, the previous request is kept.
     */
    @TargetApi(Build.VERSION_CODES.S)
    public void setFusedLocationRequest(boolean forceInit) {
        try {
            locationRequest = getLocationRequest();
        } catch (Exception e) {
        }
    }

    /**
     * Covers the three own actions plus the screen events; getInstantLocationInt's LocationManager
     * single update also arrives here through ACTION_LOCATION_CHANGED.
     */
    public void initReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_ACTIVITY_RECOGNITION);
        filter.addAction(ACTION_ACTIVITY_TRANSITION);
        filter.addAction(ACTION_LOCATION_CHANGED);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        // The receiver is not exported: from API 33 on by its flag, before that behind a
        // signature permission that only this app holds, so only this app's own broadcasts reach
        // it. Screen broadcasts come from the system and still arrive.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(this, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(this, filter, context.getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
        }
        registered = true;
    }

    /**
     * Unregisters only when registered, then marks the receiver as gone.
     */
    public void endReceiver() {
        if (registered) {
            context.unregisterReceiver(this);
        }
        registered = false;
    }

    /**
     * Removes the burst callback and clears both burst flags, so the next better fix can start a
     * new burst.
     */
    public void resetBurst() {
        if (burstSet && burstSet && fusedBurstConnected && locationBurstClient!=null) {
            try {
                locationBurstClient.removeLocationUpdates(locationBurstCallback);
            } catch (Exception ex) {
            }
        }
        inBurst = false;
        burstSet = false;
    }

    /**
     * 3000 ms while a burst request is registered, and 3000/3 = 1000 ms otherwise: the delay
     * before a better fix is handled.
     */
    public long getBurstTime() {
        return (burstSet)?BURST_TIME:BURST_TIME/3;
    }

    /**
     * A burst runs only with auto-adjust on, the burst client connected, not suspended, the device
     * counted as moving, no burst already registered, and permission held. When skipped, it
     * returns the current burstSet. On failure the flag and request are cleared and the callback
     * is removed again.
     */
    @TargetApi(Build.VERSION_CODES.S)
    public boolean burstLocation() {
        boolean doBurst = geoAutoAdjust && fusedBurstConnected && !fusedSuspended && locationBurstClient!=null && isMoving() && !burstSet;
        if(!doBurst) return burstSet;
        doBurst = checkSelfPermission();
        if(doBurst) {
            try {
                burstSet = true;
                burtsRequest = getBurtsRequest();
                locationBurstClient.requestLocationUpdates(burtsRequest, locationBurstCallback, myLooper);
                burstSet = true;
            } catch (Exception e) {
                burstSet = false;
                if(burtsRequest!=null) burtsRequest = null;
                if(locationBurstClient!=null) {
                    try {
                        locationBurstClient.removeLocationUpdates(locationBurstCallback);
                    } catch (Exception ex) {
                    }
                }
            }
        }
        return burstSet;
    }

    /**
     * elapsedRealtime at the end of the last address attempt; getLastTimeAddrress turns it into an
     * age.
     */
    public volatile long lastTimeAddrress = 0;

    /**
     * LocationManager callback path; the fix is forwarded to the handler.
     */
    public void onLocationChanged(Location location) {
        onLocationChangedMessage(location);
    }

    /**
     * Entry for fused fixes from the callback, the intent and the one-shot Task.
     */
    public void onLocationChangedGeneric(Location location) {
        onLocationChangedMessage(location);
    }

    /**
     * Any queued but unprocessed fix is dropped in favor of this newer one.
     */
    public void onLocationChangedMessage(Location location) {
        if(myHandler!=null) {
            myHandler.removeMessages(MSG_ON_LOC);
            sendMessage(myHandler.obtainMessage(MSG_ON_LOC,location));
        }
        else onLocationChangedInt(location);
    }

    /**
     * Last availability reported by the provider. While it is false, fused fixes from Tasks and
     * from intents are ignored.
     */
    public volatile boolean locationAvailable = false;

    /**
     * Synchronized with setCurrentLocation. A better fix becomes currentLocation. A moved fix
     * cancels any pending address lookup. The first better fix starts a burst, and each better fix
     * that moved reschedules the delayed handling, so within a window only the last one is
     * handled. Example: a burst is registered, so the delay is 3000 ms; a fix at the same position
     * during the burst is not rescheduled.
     */
    synchronized public void onLocationChangedInt(Location location) {
        lastLocationReceivedTime = SystemClock.elapsedRealtime();
        boolean doLocation = (listener!=null)?listener.onLocationChanged(this,location,-1):true;
        if(doLocation) {
            if(location==null) {
                isgeoOK = false;
            } else {
                Location prev = currentLocation;
                boolean same = isSameLocation(location, prev);
                boolean better = isBetterLocation(location, prev);

                // bit 0: not better, bit 1: same position
                int flags = ((!better) ? 1 : 0) | ((same) ? 2 : 0);

                if(listener!=null) doLocation = listener.onLocationChanged(this, location,flags);
                if(doLocation) {
                    if(better) {
                        currentLocation = location;
                        if (!same) removeMessages(MSG_LAST_ADDR);
                        if (!inBurst || !same) {
                            if (!inBurst) {
                                inBurst = true;
                                if (!burstSet) burstLocation();
                            }
                            long delay = getBurstTime();
                            if(currentLocation!=null)
                                handleLocation("onLocationChangedInt", currentLocation, (delay<0)?0:delay);
                        }
                    }
                }
                // An unchanged position still counts as OK even when the fix is not better.
                isgeoOK = better || same;
            }

        }
    }

    /**
     * Before API 29, background access comes with the foreground permission.
     */
    public boolean backgroudPermission() {
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) ||
                (context.checkSelfPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED);
    }


    /**
     * Fine or coarse permission is enough. Activity recognition needs no runtime grant before API
     * 29. If an exception is thrown, the previous values are kept.
     */
    public boolean checkSelfPermission() {
        try {
            hasPermission = context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
            if (!hasPermission) hasPermission = context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;

            activityPermission = (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) || (context.checkSelfPermission(Manifest.permission.ACTIVITY_RECOGNITION) == PackageManager.PERMISSION_GRANTED);

            hasBackgroundPermission = backgroudPermission();
        } catch (Exception e) {}
        return hasPermission;
    }

    /**
     * Without a listener, location is always treated as active; the reason is only passed through
     * to the listener.
     */
    public boolean isGeoActive(String mensaje) {
        return (listener!=null)?listener.isGeoActive(this,mensaje):true;
    }

    public void initLocation() {
        initLocation(0);
    }

    /**
     * Provider and criteria are cleared before anything else, so isLocationInit reads false for
     * the LocationManager path until init finishes. A positive delay is posted through
     * sendEmptyMessage, which holds a wake lock for that time.
     */
    public void initLocation(int delay) {
        providerLocation = null;
        criteriaLocation = null;
        if(!isGeoEnabled()) return;
        if(!isGeoActive("initLocation")) return;
        if(myHandler!=null) sendEmptyMessage(MSG_INIT,delay);
        else initLocationInt();

        first = false;
    }

    /**
     * Starts one back end, then resets the interval: 3 min when active, and when passive 6 min
     * with the screen off and no background permission, else 3 min. With a handler, the fused
     * registration that onConnected posts runs after this method returns, so it uses the reset
     * interval.
     */
    public void initLocationInt() {
        providerLocation = null;
        criteriaLocation = null;
        if(!isGeoEnabled()) return;
        try {
            if (geoFusedEnabled) {
                initFusedLocation();
            } else {
                initLMLocation();
            }
            geoLocationMinutes = (geoActive) ? GEO_MINUTES : ((isScreenOff())&&!hasBackgroundPermission?GEO_PASIVE_MINUTES:GEO_MINUTES );
            geoLocationDelta = GEO_ACCURACY_DELTA;
        } catch(Exception e) {
        }
    }

    /**
     * Both back ends are stopped every time. Cached fixes, address state and the fused choice are
     * reset only once location is disabled.
     */
    public void endLocation() {
        endFusedLocation();
        endLMLocation();
        if(!isGeoEnabled()) {
            geoActive = false;
            geoFusedEnabled = true;
            lastLocation = null;
            currentLocation = null;
            lastLocationAddress = null;
            lastLocationChangedTime = 0;
            getAddressLocationBusy = false;
            getAddressLocationOK = false;
            restartNeeded = false;
        }
        gcdG = null;
    }

    public void restartLocation() {
        if(!isGeoEnabled()) return;
        if(myHandler!=null) sendEmptyMessage(MSG_RESTART,0);
        else restartLocationInt();
    }

    /**
     * Init waits 5 s after teardown, with a wake lock held through sendEmptyMessage.
     */
    public void restartLocationInt() {
        endLocation();
        initLocation(FIVE_SECONDS);
    }

    /**
     * Wall-clock milliseconds since the last accepted move, or 0 if there has been none.
     */
    public long getLastTimeOKDelta() {
        return (lastLocationOKTime>0)? System.currentTimeMillis()-lastLocationOKTime:0;
    }

    /**
     * Elapsed milliseconds since the last handled fix, or 0 if there has been none.
     */
    public long getLastTimeDelta() {
        return (lastLocationChangedTime>0)? SystemClock.elapsedRealtime()-lastLocationChangedTime:0;
    }

    public long getLastTimeReceivedDelta() {
        return (lastLocationReceivedTime>0)? SystemClock.elapsedRealtime()-lastLocationReceivedTime:0;
    }

    public long getLastLocationTime() {
        return getLastTimeDelta();
    }
    /**
     * Exact coordinate equality. Altitude is compared only when both fixes carry it, and a null on
     * either side is never the same.
     */
    public boolean isSameLocation(Location nloc, Location loc){
        boolean same = false;
        if(nloc ==null || loc == null) return  false;

        same = nloc.getLatitude() == loc.getLatitude() && nloc.getLongitude() == loc.getLongitude();
        if(same && nloc.hasAltitude() && loc.hasAltitude()) same &= nloc.getAltitude() == loc.getAltitude();
        return same;
    }

    public void flushLocations() {
        if(geoFusedEnabled && fusedConnected && locationClient !=null) locationClient.flushLocations();
    }

    /**
     * With adjust, the interval is recomputed first, without a previous fix, so the stored
     * currentSpeed is used; an instant fix is then requested.
     */
    public void updateLocation(boolean adjust) {
        if(adjust) adjustLocation(currentLocation, null, adjust);
        getInstantLocation();
    }

    /**
     * Returns null on any exception, including when locationClient is null.
     */
    public Task<Location> getCurrentLocation() {
        try {
            return locationClient.getCurrentLocation(GEO_ACCURACY, null);
        }
        catch(Exception er) {
            return null;
        }
    }

    /**
     * Blocking read. The LocationManager path returns the provider's last known fix. The fused
     * path requests the current location and waits up to 1 s on the Task's monitor, which the
     * success listener wakes. A result is returned only if the Task succeeded within that wait
     * while location is available. The listener's onGeoStatus is called before and after.
     */
    public Location getLastKnownLocation() {

        Location result = null;
        try {
            if (listener != null) listener.onGeoStatus(this);
            if(!geoFusedEnabled && providerLocation!=null && lm!=null && checkSelfPermission()) {
                result = lm.getLastKnownLocation(providerLocation);
            }
            if(geoFusedEnabled && fusedConnected && !fusedSuspended && locationClient !=null && checkSelfPermission()) {
                Task<Location> task = getCurrentLocation();
                if(task!=null) {
                    task.addOnSuccessListener(new OnSuccessListener<Location>() {
                        @Override
                        public void onSuccess(Location location) {
                            try { synchronized (task) { task.notifyAll();} } catch(Exception e) {}
                        }
                    });
                    // wait briefly for the current location
                    if(!task.isSuccessful()) {
                        synchronized (task) {
                            try { task.wait(1 * ONE_SECOND); } catch(Exception e) {}
                        }
                    }
                }
                if (task.isSuccessful() && locationAvailable) result = task.getResult();
            }
        } catch (Exception e) {
        }
        if(listener!=null) listener.onGeoStatus(this);
        return result;
    }



    /**
     * Returns null when the fix equals currentLocation.
     */
    public Location getNewLocation() {
        Location result = getLastKnownLocation();
        if(result!=null) {
            if(!isSameLocation(result, currentLocation)) {

            } else result = null;
        }
        return result;
    }


    /**
     * Also returns null unless isBetterLocation accepts the fix against currentLocation.
     */
    public Location getNewBetterLocation() {
        Location result = getNewLocation();
        if(result!=null) {
            if(!(result != null?isBetterLocation(result, currentLocation):false)) result = null;
        }
        return result;
    }

    /**
     * Only posts the message; without a handler nothing happens.
     */
    public void getInstantLocation() {
        sendEmptyMessage(MSG_INSTANT, 0);
    }

    /**
     * Fused: a one-shot current location whose result lands in onSuccess. Otherwise a coarse
     * LocationManager single update is sent as a broadcast with ACTION_LOCATION_CHANGED, and
     * onLocalionChangedIntent reads it from the "location" extra.
     */
    public void getInstantLocationInt() {
        if(!isGeoActive("getInstantLocationInt")) return;
        try {
            if(geoFusedEnabled && checkSelfPermission()) {
                if (fusedConnected && !fusedSuspended && locationClient !=null) {
                    Task<Location> task = getCurrentLocation();
                    if (task != null) task.addOnSuccessListener(this);
                }
            } else {
                if(lm!=null && checkSelfPermission()) {
                    Criteria criteria = new Criteria();
                    criteria.setAccuracy(Criteria.ACCURACY_COARSE);
                    PendingIntent pend = PendingIntent.getBroadcast(context, 0, new Intent(ACTION_LOCATION_CHANGED).setPackage(context.getPackageName()), piFlag);
                    lm.requestSingleUpdate(criteria, pend);
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * When the provider in use goes out of service or becomes temporarily unavailable, init runs
     * again after 5 s.
     */
    public void onStatusChanged(String provider, int status, Bundle extras) {
        if (status == LocationProvider.OUT_OF_SERVICE || status == LocationProvider.TEMPORARILY_UNAVAILABLE) {
            if(providerLocation !=null && providerLocation.equals(provider)) {
                initLocation(FIVE_SECONDS);
            }
        }
    }

    /**
     * Any provider becoming enabled leads to a new init, so getBestProvider can pick it.
     */
    public void onProviderEnabled(String provider) {
        if(provider != null) initLocation();
    }

    public void onProviderDisabled(String provider) {
        if(providerLocation !=null && providerLocation.equals(provider)) {
            initLocation();
        }
    }

    /**
     * Removes the previous registration first, so only one stays active. These callbacks run on
     * the main looper, unlike the fused ones.
     */
    public void requestLMLocationUpdates(boolean forceInit) {
        try {
            if(providerLocation !=null && lm!=null && criteriaLocation !=null && checkSelfPermission() ) {
                lm.removeUpdates(this);
                lm.requestLocationUpdates(geoLocationMinutes, geoLocationDelta, criteriaLocation, this, Looper.getMainLooper());
            }
        } catch (Exception e) {
            locationRequestFailed = true;
        }
    }

    /**
     * Coarse criteria are built once and reused.
     */
    public Criteria getCriteria() {
        if(criteriaLocation == null) {
            criteriaLocation = new Criteria();
            criteriaLocation.setAccuracy(Criteria.ACCURACY_COARSE);
        }
        return criteriaLocation;
    }

    /**
     * Picks the best enabled provider. If there is none, nothing is registered, isLocationInit
     * stays false, and the next update pass tries again.
     */
    public void initLMLocation() {
        if(!isGeoEnabled()) return;
        criteriaLocation = getCriteria();
        if(lm == null) lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        providerLocation = (lm!=null && criteriaLocation !=null)?lm.getBestProvider(criteriaLocation, true):null;
        if(providerLocation !=null) {
            restartNeeded=false;
            requestLMLocationUpdates(true);
        }
    }

    public void endLMLocation() {
        if(lm!=null) {
            lm.removeUpdates(this);
        }
        providerLocation = null;
        lm = null;
        currentLocation = null;
    }

    public void restartLMLocation() {
        endLMLocation();
        initLMLocation();
    }


    /**
     * Returns 0 when either fix is missing.
     */
    public float distanceTo(Location from, Location to) {
        float res = 0;
        if(to!=null && from!=null) {
            res = from.distanceTo(to);
            return res;
        } else return res;
    }

    /**
     * Speed in km/h between two fixes, using the absolute elapsed time truncated to whole seconds.
     * Example: 100 m over 20 s is 5 m/s, times 3.6 gives 18 km/h. Less than 1 s apart gives time 0
     * and speed 0. A missing fix returns -1.
     */
    public float getLocationSpeed(Location loc, Location prevloc) {
        Float speed = Float.NaN;
        try {
            speed = Float.NaN;
            Long time = 0L;
            Float distance = 0f;

            if (prevloc != null && loc != null) {

                time = (loc.getElapsedRealtimeNanos() - prevloc.getElapsedRealtimeNanos()) / 1000000;
                if(time<0) time = -time;
                time /= 1000;
                distance = distanceTo(loc,prevloc);

                if (time >= 0 && (speed.isNaN() || speed.isInfinite())) {
                    speed = (time > 0) ? distance / time : 0;
                }

                // meters per second to km/h
                speed = (!speed.isNaN()&&!speed.isInfinite()) ? speed * 3.6f : -1;

                if (speed < 0) speed = -1.0f;
            }
        }
        catch(Exception ignore) {}
        return (speed.isNaN() || speed<0)?-1:speed;
    }

    /**
     * Restart when flagged, when nothing has been received for 6 intervals (18 min at 3 min), or
     * when moving with no handled fix for 12 intervals (36 min).
     */
    public boolean mustRestart(){
        if(!isGeoEnabled()) return false;
        if(!isGeoActive("mustRestart")) return false;
        boolean restart = restartNeeded || fusedSuspended;
        if(!restart) restart = getLastTimeReceivedDelta() >= geoLocationMinutes*6;
        if(!restart) restart = isMoving() && getLastTimeDelta() >= geoLocationMinutes*6*2;

        return restart;
    }

    /**
     * Pending refresh, check, force and address messages are cleared first, so only this check
     * remains queued.
     */
    public void checkLocation(boolean adjust) {
        if(!isGeoActive("checkLocation")) return;
        if(myHandler!=null) {
            removePendingMsg();
            Message msg = myHandler.obtainMessage(MSG_CHECK);
            msg.arg1 = (adjust)?1:0;
            sendMessage(msg);
        }
        else checkLocationInt(adjust);
    }

    /**
     * adjust is forced on when the back end needs init or restart.
     */
    public void checkLocationInt(boolean adjust) {
        if(!isGeoEnabled()) return;
        forceUpdate(adjust||needUpdateLocation());
    }

    public void removePendingMsg() {
        removeMessages(MSG_REFRESH);
        removeMessages(MSG_CHECK);
        removeMessages(MSG_FORCE_UDT);
        removeMessages(MSG_LAST_ADDR);
    }

    /**
     * Counts address work and queued refresh, check, update and handle messages as busy; delayed
     * handling is not counted.
     */
    public boolean isGeoBusy() {
        boolean busy = getAddressLocationBusy || inGetLastAddressLocation;
        if(!busy && myHandler!=null) {
            busy |= myHandler.hasMessages(MSG_REFRESH);
            busy |= myHandler.hasMessages(MSG_CHECK);
            busy |= myHandler.hasMessages(MSG_FORCE_UDT);
            busy |= myHandler.hasMessages(MSG_LAST_ADDR);
            busy |= myHandler.hasMessages(MSG_HANDLE_LOC);
        }
        return busy;
    }


    public void forceUpdate(boolean adjust) {
        if(myHandler!=null) {
            removePendingMsg();
            Message msg = myHandler.obtainMessage(MSG_FORCE_UDT);
            msg.arg1 = (adjust)?1:0;
            sendMessage(msg);
        }
        else forceUpdateInt(adjust);
    }

    public void forceUpdateInt(boolean adjust) {
        // Pending refresh, check and address messages are cleared before the update, so the
        // address lookup the update queues survives.
        removePendingMsg();
        update(adjust);
    }


    /**
     * Returns false when inactive; otherwise it returns whether the message could be posted, or
     * the inline result.
     */
    public boolean refreshLocation(boolean adjust) {
        boolean canrefresh = isGeoActive("refreshLocation");
        if(!canrefresh) return canrefresh;
        if(myHandler!=null) {
            myHandler.removeMessages(MSG_REFRESH);
            Message msg = myHandler.obtainMessage(MSG_REFRESH);
            msg.arg1 = (adjust)?1:0;
            return sendMessage(msg);
        }
        else return refreshLocationInt(adjust);
    }

    /**
     * Refreshes when the time since the last handled fix, divided by 3 with adjust or by 4
     * without, reaches the interval. Example: 10 min at a 3 min interval gives 200000 ms with
     * adjust (refresh) and 150000 ms without (no refresh). Otherwise it tries, in order, a refresh
     * when stale, then an address update. Returns true if something ran or the last fix was not
     * OK.
     */
    public boolean refreshLocationInt(boolean adjust) {
        if(!isGeoEnabled()) return false;
        long to = (getLastLocationTime()/((adjust)?3:4));
        boolean refresh = to>=geoLocationMinutes;
        if(!refresh) {
            refresh |= needUpdateLocation();
        }
        else refresh = true;
        try {
            if(refresh) {
                forceUpdate(needUpdateLocation());
            } else {
                refresh |= needRefreshLocation();
                if (refresh) {
                    forceUpdate(false);
                } else {
                    refresh |= needUpdateAddress();
                    if (refresh) {
                        getLastAddress();
                    }
                }
            }
        }
        catch(Exception e) {
        }
        return refresh || !isgeoOK;
    }

    /**
     * Not yet started means init, a stalled or flagged back end means restart; otherwise the
     * address is refreshed when stale and a new fix is requested.
     */
    public void update(boolean adjust) {
        if(!isGeoActive("update")) return;
        if(!isLocationInit()) {
            initLocation();
        }
        else if(mustRestart()) {
            restartLocation();
        }
        else {
            if (needUpdateAddress()) {
                getLastAddress();
            }
            updateLocation(adjust);
        }
    }

    /**
     * Fused: the client must exist. LocationManager: a provider must be chosen and must not be the
     * passive one.
     */
    public boolean isLocationInit() {
        return (geoFusedEnabled || providerLocation !=null) && (geoFusedEnabled || (providerLocation ==null || !providerLocation.equals(LocationManager.PASSIVE_PROVIDER))) && (!geoFusedEnabled || locationClient !=null);
    }

    /**
     * With adjust or in active mode, picks the interval from speed and activity. Examples: 40 km/h
     * in a vehicle gives 30 s; 20 km/h walking gives 1 min; speed -1 with STILL gives 10 min;
     * speed -1 with no activity leaves the interval as it is. The listener may then replace it,
     * and auto-adjust off forces 10 min. The request is registered again when the interval
     * changed, when forced, or after a failed request.
     */
    public boolean adjustLocation(Location loc, Location prevloc, boolean adjust) {
        boolean adjusted = false;

        long upd = geoLocationMinutes;
        int activity = (currentActivity!=null)?currentActivity.getType():-1;
        if(adjust||geoActive) {
            float speed = (prevloc ==null) ? currentSpeed : getLocationSpeed(loc, prevloc);
            if (speed >= GEO_SPEED_FAST && activity == DetectedActivity.IN_VEHICLE) upd = GEO_SUPERFAST__MINUTES;
            else if (speed >= GEO_SPEED_HIGH || activity == DetectedActivity.IN_VEHICLE) upd = GEO_FAST__MINUTES;
            else if (speed >= GEO_SPEED_MED || activity == DetectedActivity.IN_VEHICLE || activity == DetectedActivity.RUNNING || activity == DetectedActivity.ON_BICYCLE)
                upd = GEO_HIGH_MINUTES;
            else if (speed >= GEO_SPEED_LOW || activity == DetectedActivity.ON_FOOT || activity == DetectedActivity.WALKING || activity == DetectedActivity.RUNNING || activity == DetectedActivity.ON_BICYCLE)
                upd = GEO_MED_MINUTES;
            else if (speed >= GEO_SPEED_STOP || activity == DetectedActivity.WALKING || activity == DetectedActivity.ON_FOOT) upd = GEO_LOW_MINUTES;
            else if (speed > GEO_SPEED_STILL && speed < GEO_SPEED_STOP && activity != DetectedActivity.STILL) upd = GEO_LOW1_MINUTES;
            else if ((speed >= 0 && speed <=GEO_SPEED_STILL) || activity == DetectedActivity.STILL) upd = GEO_STOP_MINUTES;
        }
        if(listener!=null) upd = listener.onAdjustLocation(this,loc,upd);
        else if(!geoActive) upd = ((isScreenOff())&&!hasBackgroundPermission?GEO_PASIVE_MINUTES:GEO_MINUTES );
        upd = (geoAutoAdjust)?upd:GEO_STOP_MINUTES;

        if(upd !=geoLocationMinutes || adjust || locationRequestFailed ) {
            geoLocationMinutes = upd;
            adjusted = true;
            requestLocation(adjusted);
        }
        return adjusted;
    }


    /**
     * A queued request message is replaced; the flag travels in arg1.
     */
    public void requestLocation(boolean adjusted) {
        if(!isGeoEnabled()) return;
        if(myHandler!=null) {
            myHandler.removeMessages(MSG_REQ_LOC);
            Message msg = myHandler.obtainMessage(MSG_REQ_LOC);
            msg.arg1 = (adjusted) ? 1 : 0;
            sendMessage(msg);
        }
        else requestLocationInt(adjusted);
    }

    /**
     * LocationManager when chosen; fused only while not suspended and with no failed request; with
     * no client at all, an instant one-shot is requested instead.
     */
    public void requestLocationInt(boolean adjusted) {

        try {
            if(!geoFusedEnabled && providerLocation !=null && lm!=null) {
                requestLMLocationUpdates(adjusted);
            } else {
                if(geoFusedEnabled && locationClient !=null) {
                    if (!fusedSuspended && !locationRequestFailed)
                        requestFusedLocationUpdatesInt(adjusted);
                } else {
                    getInstantLocation();
                }
            }
        } catch (Exception e) {
            locationRequestFailed = true;
        }
    }

    /**
     * Falls back to the last handled fix when no move has been recorded yet.
     */
    public Location getLastLocationAddress() {
        return (lastLocationAddress!=null)?lastLocationAddress:lastLocation;
    }
        
    /**
     * Every fix updates currentLocation, lastLocation, the speed and the timestamps. It counts as
     * a move only if it is the first one, or if it differs from the baseline by the threshold: 12
     * m when the jump is within the fix's accuracy radius, else 33 m. Example: 20 m with accuracy
     * 30 counts as a move, while 20 m with accuracy 10 does not. A move updates the baseline and
     * the statistics and marks the address as stale. The listener can veto.
     */
    public boolean setNewLocation(Location loc) {
        boolean domove = false;
        if(loc == null) return false;
        float distance = 0;
        long delta = geoNormalDelta;
        try {
            isgeoOK = true;
            float accuracy = loc.getAccuracy();
            Location prevloc = getLastLocationAddress();
            boolean newloc = (prevloc == null);
            if (newloc) domove = true;

            float speed = 0f;
            if (prevloc != null) {
                distance = distanceTo(loc, prevloc);
                speed = getLocationSpeed(loc, prevloc);
                domove = !isSameLocation(loc,prevloc);
            }
            // only a change bigger than the allowed delta counts as a move
            if(domove && lastLocationAddress!=null) {
                // When only lastLocation exists as a baseline, any change in position counts as a
                // move and this threshold is skipped.
                domove = distance >= ((distance > 0 && accuracy > 0 && distance < accuracy ) ? geoMinDelta : delta);
            }

            lastLocationChangedTime = lastLocationReceivedTime = SystemClock.elapsedRealtime();
            currentLocation = loc;
            currentSpeed = speed;
            lastLocation = loc;
            if(listener!=null) domove &= listener.onNewLocation(this, loc);
            if (domove) {
                geoSpeedOK = (speed > 0) ? speed : 0;
                geoDistanceOK = distance;
                geoAccuracyOK = accuracy;
                lastLocation = loc;
                lastLocationAddress = loc;
                lastLocationOKTime = System.currentTimeMillis();
                if (domove) getAddressLocationOK = false;
            }
        } catch(Exception e) {
        }
        return domove;
    }

    /**
     * Handles the fix at once and cancels any delayed handling, so the same fix is not processed
     * twice.
     */
    public void handleLocation(String tag, Location loc, boolean adjust) {
        currentLocation = loc;
        if(myHandler!=null) {
            myHandler.removeMessages(MSG_HANDLE_LOC);
            myHandler.removeMessages(MSG_HANDLE_LOC_DELAY);
            Message msg = myHandler.obtainMessage(MSG_HANDLE_LOC, loc);
            msg.arg1 = (adjust) ? 1 : 0;
            sendMessage(msg);
        } else
        onHandleLocation(loc,adjust);
    }

    /**
     * The delayed path always uses adjust false; without a handler the fix is dropped.
     */
    public void handleLocation(String tag, Location loc, long delay) {
        if(myHandler!=null) {
            myHandler.removeMessages(MSG_HANDLE_LOC_DELAY);
            Message msg = myHandler.obtainMessage(MSG_HANDLE_LOC_DELAY, loc);
            msg.arg1 =  0;
            sendMessageDelayed(msg,delay);
        }
    }


    /**
     * Synchronized with onLocationChangedInt. It cancels the delayed handling and ends the burst
     * before recording the fix.
     */
    synchronized public boolean setCurrentLocation(Location loc)  {
        removeMessages(MSG_HANDLE_LOC_DELAY);
        resetBurst();
        return setNewLocation(loc);
    }

    /**
     * The baseline is read before setCurrentLocation can replace it, so the speed in
     * adjustLocation compares against the previous move. The address is then looked up directly,
     * or queued through the handler when the interval changed or a lookup is already running.
     */
    public void onHandleLocation(Location loc, boolean adjust) {
        if(loc==null) {
            return;
        }

        Location prevloc = getLastLocationAddress();
        boolean domove = setCurrentLocation(loc);
        boolean adjusted = adjustLocation(loc,prevloc,adjust);
        removePendingMsg();

        if(domove || !getAddressLocationOK) {
            getAddressLocationOK = false;
            if(getAddressLocationEnabled) {
                if(!adjusted && !getAddressLocationBusy) {
                    getAddressLocation(lastLocationAddress);
                } else {
                    getLastAddress();
                }
            }
        }
    }

    /**
     * Gives the permission or "bad location" text when no address is known. Otherwise it prefixes
     * the address with an OK or bad marker; the short form keeps only the text before the first
     * comma.
     */
    public String getAddressLocationMessage(boolean addr) {
        String format = getString((hasPermission)?R.string.locationbad:R.string.nopermission);
        String addrmsg = lastAddressLocation;
        if(geoEnabled && addrmsg != null && !addrmsg.isEmpty()) {
            String preformat = getString((getAddressLocationOK && !getAddressLocationBusy)?R.string.preflocationok:R.string.preflocationbad)+" ";
            String postformat = addrmsg;
            if(addr) format = preformat+postformat;
            else {
                int loc = postformat.indexOf(",");
                if(loc>0) format = preformat+postformat.substring(0,loc);
                else format = preformat+postformat;
            }
        }
        return format;
    }

    public String getAddressLocationMessage() {
        return getAddressLocationMessage(true);
    }

    public String getShortAddressLocationMessage() {
        return getAddressLocationMessage(false);
    }

    /**
     * Milliseconds since the last address attempt, or 0 if there has been none.
     */
    public long getLastTimeAddrress() {
        return (lastTimeAddrress>0)?SystemClock.elapsedRealtime()-lastTimeAddrress:0;
    }

    /**
     * Geocodes one fix. While another lookup runs, it returns the cached address. Status -1 means
     * no address, 1 the same address as before, 2 a new one, and 3 an address from the rounded
     * retry. The address counts as OK only for an exact-position result. The busy flag is always
     * cleared before the listener is told.
     */
    public String getGeoAddressLocation(Location loc, boolean refresh) {
        if(!getAddressLocationEnabled) return null;
        String addr = null;
        boolean canChange = false;
        int status = -1;
        // Test and set: only the caller that finds the busy flag clear goes on to geocode.
        synchronized(geoLocation.class) {
            canChange = !getAddressLocationBusy;
            if (canChange) getAddressLocationBusy = true;
        }
        if(!canChange) return lastAddressLocation;

        if(canChange) {
            try {
                if(loc==null) loc = getLastLocationAddress();
                canChange = (listener!=null)?listener.onNewAddressLocation(this, loc):true;
                if(!canChange) gcdG = null;
                if(canChange && loc!=null) {

                    getAddressLocationOK = false;
                    addr = getAddressLocationInt(loc);
                    if (addr != null) {
                        status = 0;
                        if (lastAddressLocation != null && addr.equalsIgnoreCase(lastAddressLocation)) {
                            canChange = false;
                            status = 1;
                        } else {
                            canChange = true;
                            status = 2;
                            lastAddressLocation = addr;
                        }
                        // a leading space marks an address from a rounded position
                        if (status >= 1 && addr.charAt(0) == ' ') {
                            status = 3;
                        } else {
                            getAddressLocationOK = true;
                        }
                    }

                }
            }
            catch(Exception ignore) {
                getAddressLocationOK = false;
            }
        }
        synchronized(geoLocation.class) {
            getAddressLocationBusy = false;
        }
        removeMessages(MSG_LAST_ADDR);
        if(listener!=null) listener.onAddressLocation(this, status, loc, addr,refresh);
        lastTimeAddrress = SystemClock.elapsedRealtime() ;
        return addr;
    }

    /**
     * True when a moved fix has no confirmed address and no lookup is running.
     */
    public boolean needUpdateAddress() {
        return getAddressLocationEnabled && lastLocationAddress!=null && !getAddressLocationOK && !getAddressLocationBusy;
    }

    /**
     * Init missing, restart due, or a request failed.
     */
    public boolean needUpdateLocation() {
        return locationRequestFailed || !isLocationInit() || mustRestart();
    }

    /**
     * A failed request, or moving with nothing received for 2 intervals.
     */
    public boolean needRefreshLocation() {
        return locationRequestFailed || ((isMoving() && getLastTimeReceivedDelta() >= geoLocationMinutes * 2));
    }

    /**
     * Queues a lookup of the baseline; a pending one is replaced.
     */
    public void getLastAddress(){
        if(myHandler!=null) {
            myHandler.removeMessages(MSG_LAST_ADDR);
            sendEmptyMessage(MSG_LAST_ADDR,0);
        }
        else getAddressLocation(lastLocationAddress);
    }

    /**
     * Always returns null; the result arrives through the listener's onAddressLocation. The busy
     * check here is only a quick filter, since getGeoAddressLocation does the real test and set.
     */
    public String getAddressLocation(Location loc) {
        final Location locInt;
        if(loc==null) {
            locInt = getLastLocationAddress();
        } else locInt = loc;
        if(locInt==null) return null;
        if(getAddressLocationBusy) return null;
        final geoLocation geoLocInt = this;
        new Thread(new Runnable() {
            public void run() {
                geoLocInt.getGeoAddressLocation(locInt,true);
            }
        }).start();
        return null;
    }

    /**
     * Runs on the caller's thread and can block for up to about 1 s plus the geocoding time. It
     * takes a new better fix when there is one and geocodes if the fix moved or the address is
     * stale.
     */
    public String getLastAddressLocation() {

        if(!isGeoEnabled()) return null;
        inGetLastAddressLocation = true;
        Location loc = getNewBetterLocation();
        boolean needUpdate = needUpdateAddress();
        boolean domove = false;
        if(loc!=null||needUpdate) {
            if (loc != null) domove = setCurrentLocation(loc);
            if (needUpdate || domove) {
                getGeoAddressLocation(lastLocationAddress, false);
            }
        }
        inGetLastAddressLocation = false;
        return getAddressLocationMessage();
    }



    /**
     * Durations are shown by loading milliseconds into a UTC Calendar and reading day, hour,
     * minute and second, which holds for spans under a year.
     */
    public String getGeoState(boolean more) {
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        String state = "\n"+getString(R.string.geolocalizacion);
        if(!isGeoEnabled()) {
            state += " none";
            if(!hasPermission) {
                state += String.format(" %s", getString(R.string.nopermission));
            }
        }
        else {
            state += String.format(" %s",getString((geoActive)?R.string.loc_active:R.string.loc_pasive));
            if (geoFusedEnabled) {
                if(restartNeeded || fusedSuspended) {
                    state += String.format(" %s", getString((restartNeeded) ? R.string.loc_reconnecting : R.string.loc_suspended));
                } else {
                    state += String.format(" %s", getString((!fusedConnected || fusedSuspended || locationRequestFailed || locationClient == null) ? R.string.loc_noconnected : R.string.loc_connected));
                }
            }
            cal.setTimeInMillis(this.getLastTimeOKDelta());
            state += String.format(getString(R.string.loc_lasttime),formatDateTime(cal));
            // The interval is rounded to whole minutes for display. Example: 90000 ms becomes
            // round(1.5) = 2, giving 120000 ms; 60000 ms or less is shown exactly.
            long time = (geoLocationMinutes>ONE_MINUTE)?Math.round(geoLocationMinutes/ (double)ONE_MINUTE) * 60 * 1000:0;
            cal.setTimeInMillis((time>0)?time:geoLocationMinutes);
            state += String.format(getString(R.string.loc_refreshtime),formatDateTime(cal));
            state+= String.format(getString(R.string.loc_refreshdistance),geoLocationDelta);
            cal.setTimeInMillis(this.getLastTimeDelta());
            state+= String.format(getString(R.string.loc_changetime),formatDateTime(cal));
            if(more) {
                state += String.format(getString(R.string.loc_speed),(geoSpeedOK==0)?"0":String.format("%.02f",geoSpeedOK));
                state += String.format(getString(R.string.loc_distance),(geoDistanceOK==0)?"0":String.format("%.02f",geoDistanceOK));
                state += String.format(getString(R.string.loc_precision),(geoAccuracyOK!=0)?String.format("%.02f",geoAccuracyOK):"0");
                cal.setTimeInMillis(this.getLastTimeReceivedDelta());
                state += String.format(getString(R.string.loc_receivedtime), formatDateTime(cal));
                state += String.format(getString(R.string.loc_state),(isgeoOK || locationRequestFailed )?getString(R.string.okey):getString(R.string.error));
            }

            state += String.format(getString(R.string.loc_laststate),(getAddressLocationOK)?getString(R.string.okey):getString(R.string.error));
            if(currentActivity != null) {
                state += String.format(getString(R.string.loc_move),getActivityType());
            }
            if(myService == null) state += "\nwakelocks "+wakeLockCount;
        }
        return state;
    }

    /**
     * An activity is accepted when its confidence is at least 75 or higher than the current one.
     * Example: walking at 80 followed by still at 60 is ignored. UNKNOWN and TILTING are accepted
     * but not stored. adjust is 1 when the type changed with auto-adjust on, 2 for the same type
     * while a refresh is needed, else 0; a positive value triggers a location check. Returns -1
     * when vetoed or when the intent carries no result.
     */
    public int onActivityRecognition(Intent intent) {

        boolean doRecognition = (listener!=null)?listener.onActivityRecognition(this, intent, -1):true;
        int adjust = -1;
        if (doRecognition && ActivityRecognitionResult.hasResult(intent)) {
            ActivityRecognitionResult result = ActivityRecognitionResult.extractResult(intent);
            DetectedActivity mostProbableActivity = result.getMostProbableActivity();
            int conf = mostProbableActivity.getConfidence();
            int type = mostProbableActivity.getType();
            int previousConfidence = (currentActivity!=null)?currentActivity.getConfidence():-1;
            int previousType = (currentActivity!=null)?currentActivity.getType():-1;
            boolean immediate = true;
            switch (type) {
                default: {

                    immediate = conf >= CONFIDENCE_ACTIVITY || conf>previousConfidence;
                    if(immediate) {
                        if(type == DetectedActivity.UNKNOWN || type == DetectedActivity.TILTING) {
                            adjust = 0;
                        } else {
                            currentActivity = mostProbableActivity;
                            adjust = (geoAutoAdjust && type != previousType)?1:((type==previousType && needRefreshLocation())?2:0);
                            if(listener!=null) doRecognition &= listener.onActivityRecognition(this, intent,adjust);
                            if(doRecognition && adjust>0) {
                                checkLocation(geoActive);
                            }
                        }
                    } else {
                        adjust = 0;
                    }
                }
            }
        }
        return adjust;
    }

    /**
     * Only the last event counts. An ENTER with a new type sets the activity at confidence 75 and
     * checks the location. Returns 0 whenever a result was present.
     */
    public int onActivityTransition(Intent intent) {
        int adjust = -1;
        boolean doRecognition = (listener!=null)?listener.onActivityRecognition(this, intent,-1):true;
        if(doRecognition && ActivityTransitionResult.hasResult(intent)) {
            ActivityTransitionResult result = ActivityTransitionResult.extractResult(intent);
            if(result!=null) {
                List<ActivityTransitionEvent> events = result.getTransitionEvents();
                if (events != null && events.size() > 0) {
                    int type = events.get(events.size() - 1).getActivityType();
                    int transition = events.get(events.size() - 1).getTransitionType();
                    if (transition == ActivityTransition.ACTIVITY_TRANSITION_ENTER) {
                        DetectedActivity mostProbableActivity = new DetectedActivity(type, CONFIDENCE_ACTIVITY);
                        if (currentActivity == null || mostProbableActivity.getType() != currentActivity.getType()) {
                            currentActivity = mostProbableActivity;
                            checkLocation(geoActive);
                        }
                    }
                }
            }
            adjust = 0;
        }
        return adjust;
    }

    /**
     * Fused results are handled through doLocationResult, and an availability extra updates the
     * shared flag, so while location is unavailable the batch is skipped. Otherwise the fix is
     * read from the "location" extra that LocationManager sets. dump keeps the last fix of a batch
     * from being delivered twice. Always returns 0.
     */
    public int onLocalionChangedIntent(Intent intent) {
        int adjust = 0;
        Location loc = null;
        try {
            boolean dump = false;
            if (geoFusedEnabled && LocationResult.hasResult(intent)) {
                LocationResult result = LocationResult.extractResult(intent);
                LocationAvailability locationAvailability = LocationAvailability.hasLocationAvailability(intent) ? LocationAvailability.extractLocationAvailability(intent) : null;
                if (locationAvailability != null) {
                    locationAvailable = locationAvailability.isLocationAvailable();
                }
                if (result != null && locationAvailable) {
                    if (result != null) {
                        loc = doLocationResult(result);
                        dump = loc != null;
                    }
                }
            } else {
                loc = intent.getParcelableExtra("location");
            }
            if (loc != null) {
                if (!dump) onLocationChangedGeneric(loc);
            }

        } catch (Exception e) {
        }

        return adjust;
    }

    /**
     * When the screen comes on, a fix is requested if one is overdue, or otherwise the address is
     * refreshed if it is stale and the last attempt is more than 1 min old.
     */
    public void onScreen(String action, Intent intent) {

        if (action.equals(Intent.ACTION_SCREEN_OFF)) {
            screenOff = true;
        } else
        if (action.equals(Intent.ACTION_SCREEN_ON)) {
            screenOff = false;
            if(!isGeoActive("onScreen")) return;
            if (needRefreshLocation()) {
                getInstantLocation();
            } else
            if (needUpdateAddress() && getLastTimeAddrress()>1*ONE_MINUTE) {
                getLastAddress();
            }
        }
    }


    /**
     * Nothing is done while location is off; each action goes to its handler method, and
     * exceptions are swallowed.
     */
    @Override
    public void onReceive(Context cntext, Intent intent) {
        if(!geoEnabled) return;
        if(!isGeoEnabled()) return;
        if(intent==null) return;

        String action = intent.getAction();
        try {
            if (action.equals(ACTION_ACTIVITY_RECOGNITION)) {
                onActivityRecognition(intent);
            }
            if (action.equals(ACTION_ACTIVITY_TRANSITION)) {
                onActivityTransition(intent);
            } else
                if (action.equals(ACTION_LOCATION_CHANGED)) {
                onLocalionChangedIntent(intent);
            } else
            if (action.equals(Intent.ACTION_SCREEN_OFF) || action.equals(Intent.ACTION_SCREEN_ON)) {
                onScreen(action, intent);
            }
        } catch (Exception ignore) {}
    }

    /**
     * Each non-null fix in the batch is posted. Since queued fixes replace each other, usually
     * only the newest is processed. Returns the last non-null fix.
     */
    public Location doLocationResult(LocationResult result) {
        Location dump= null;
        if(result!=null) {
            List<Location> locations = result.getLocations();
            if (locations != null && !locations.isEmpty()) {
                Iterator<Location> it = locations.iterator();
                while (it.hasNext()) {
                    Location location = it.next();
                    if (location != null) {

                        if(location!=null) onLocationChangedGeneric(location);
                        dump = location;
                    }
                }
            }
        }
        return dump;
    }

    /**
     * These actions tie the PendingIntents to this receiver's filter; the intents and the filter
     * must use the same strings.
     */
    public static final String ACTION_ACTIVITY_RECOGNITION = "ar.com.wd.wdservice.geoLocation.ACTIVITY_RECOGNITION";
    public static final String ACTION_LOCATION_CHANGED = "ar.com.wd.wdservice.geoLocation.LOCATION_CHANGED";
    public static final String ACTION_ACTIVITY_TRANSITION = "ar.com.wd.wdservice.geoLocation.ACTIVITY_TRANSITION";
    /**
     * Location update intents are mutable on API 31 and later, because LocationManager and Play
     * services write the fix into them.
     */
    public static final int piFlag =  Build.VERSION.SDK_INT>=Build.VERSION_CODES.S?PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE: PendingIntent.FLAG_UPDATE_CURRENT;
    /**
     * The same flags are used for the activity recognition and transition intents, whose results
     * are also written in by the sender.
     */
    public static final int piFlagActivity =  Build.VERSION.SDK_INT>=Build.VERSION_CODES.S? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE: PendingIntent.FLAG_UPDATE_CURRENT;

    /**
     * Only the main callback updates the shared locationAvailable; the burst callback keeps its
     * own flag.
     */
    public MyLocationCallback locationCallback = new MyLocationCallback("locationCallback",true);
    public MyLocationCallback locationBurstCallback = new MyLocationCallback("burstCallback",false);

    /**
     * Results are passed on only after this callback has received an availability report of true,
     * since available starts false.
     */
    public class MyLocationCallback extends LocationCallback{
        public String tag = "";
        public boolean available = false;
        public boolean main = true;
        public MyLocationCallback(String mytag, boolean main){
            super();
            tag = mytag;
            this.main = main;
        }

        @Override
        public void onLocationAvailability(LocationAvailability locationAvailability) {
            super.onLocationAvailability(locationAvailability);
            try {
                available = (locationAvailability!=null && locationAvailability.isLocationAvailable());
                if(main) locationAvailable = available;
            } catch(Exception e){
            }
        }

        @Override
        public void onLocationResult(LocationResult locationResult) {
            super.onLocationResult(locationResult);

            if (locationResult != null) {
                try {
                    if(available) {
                        doLocationResult(locationResult);
                    }
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Does nothing without a handler.
     */
    public void removeMessages(int what) {
        if(myHandler!=null) myHandler.removeMessages(what);
    }

    /**
     * A pending message with the same code is replaced. A delayed send holds a wake lock for the
     * delay, so the device stays awake until it runs.
     */
    public void sendEmptyMessage(int msg, int delay){
        try {
            if (myHandler != null) {
                myHandler.removeMessages(msg);
                if (delay > 0) keepWake("GEO sendEmptyMessage (" + msg + ") " + delay, delay);
                if (delay > 0) myHandler.sendEmptyMessageDelayed(msg, delay);
                else myHandler.sendEmptyMessage(msg);
            }

        } catch (Exception e) {
        }
    }

    /**
     * Sends through the message's own target handler; returns false on a null message or an
     * exception.
     */
    public boolean sendMessage(Message msg){
        boolean sendes = false;
        if (msg != null) {
            try {
                sendes = msg.getTarget().sendMessage(msg);
            } catch (Exception e) {
            }
        }
        return sendes;
    }
    /**
     * Like sendMessage, but a positive delay also holds a wake lock for that time.
     */
    public boolean sendMessageDelayed(Message msg, long delay){
        boolean sendes = false;
        if (msg != null) {
            try {
                if (delay > 0) keepWake("GEO sendMessageDelayed (" + ((msg != null) ? msg.what : -1) + ") " + delay, delay);
                if (delay > 0) {
                    sendes = msg.getTarget().sendMessageDelayed(msg, delay);
                } else {
                    sendes = msg.getTarget().sendMessage(msg);
                }
            } catch (Exception e) {
            }
        }
        return sendes;
    }

    /*************************************/
    /***************WAKELOCK**************/
    /*************************************/

    public boolean isScreenOff(){
        // With a service, its static screen flag is used; otherwise the flag kept by onScreen.
        return (myService!=null)?WDService.screenOff: screenOff;
    }

    /**
     * The local lock is taken only while the screen is off.
     */
    public boolean canWakeUp() {
        return screenOff;
    }

    /**
     * A new acquire is needed when no expiry is known, the lock is not held, or less than the
     * needed time remains. Example: 4 s left with 10 s needed means the lock is acquired again.
     */
    public boolean mustWakeUp(String tag, long time){
        return endLockTime<=0L || wl ==null || !wl.isHeld() || endLockTime - SystemClock.elapsedRealtime()<time ;
    }

    /**
     * Delegates to the service. Otherwise it acquires when the lock is not held, or extends it
     * when it is.
     */
    public boolean ensureWake(String tag){
        boolean locked = false;
        if(myService!=null) {
            return myService.ensureWake(tag);
        }
        else if(wl !=null && canWakeUp()) {
            if(!wl.isHeld()) locked = wakeLockAcquire(tag, WAKE_LOCK_TIME);
            else locked = keepWake(tag);
        }
        return locked;
    }

    /**
     * Defaults to 5 s, which the overload below raises to 10 s.
     */
    @SuppressLint("WakelockTimeout")
    public boolean keepWake(String tag) {
        return keepWake(tag,FIVE_SECONDS);
    }

    /**
     * Requests under 10 s are raised to WAKE_LOCK_TIME. The check and the acquire happen under the
     * class lock, so concurrent callers do not both acquire.
     */
    @SuppressLint("WakelockTimeout")
    public boolean keepWake(String tag, long milis) {
        boolean locked = false;
        if(myService!=null) {
            locked = myService.keepWake(tag,milis);
        }
        else if(wl != null && canWakeUp()) {
            synchronized (geoLocation.class) {
                if (mustWakeUp(tag, milis)) {
                    milis = (milis <= WAKE_LOCK_TIME) ? WAKE_LOCK_TIME : milis;
                    locked = wakeLockAcquire(tag, milis);
                }
            }
        }
        return locked;
    }

    /**
     * With a service, its lock is used and its expiry is copied into endLockTime.
     */
    public boolean wakeLockAcquire(String tag, long milis){
        boolean locked = false;
        if (myService != null) {
            locked = myService.wakeLockAcquire(tag, milis);
            endLockTime = myService.getLockTime();
        } else {
            if (wl != null && canWakeUp()) {
                synchronized (geoLocation.class) {
                    if (mustWakeUp(tag, milis)) {
                        locked = wakeLock(tag, milis);
                    }
                }
            }
        }
        return locked;
    }


    /**
     * A timed acquire. The expiry and count are recorded only when the acquire did not throw.
     */
    @SuppressLint("WakelockTimeout")
    public boolean wakeLock(String tag, long milis) {
        boolean tolock = false;
        try {
            synchronized (geoLocation.class) {
                if(milis > 0 && wl != null) {
                    wl.acquire(milis);
                    tolock = true;
                    endLockTime = SystemClock.elapsedRealtime()+milis;
                    wakeLockCount += 1;
                }
            }
        }
        catch(Exception ignore) {
        }
        return  tolock;
    }

    /**
     * Day-of-year minus 1 gives whole days. Seconds are always shown when nothing else is, so 0 ms
     * still prints a seconds value. Example: 3725000 ms gives 1 hour, 2 minutes, 5 seconds.
     */
    public String formatDateTime(Calendar cal) {
        int dd = (cal.isSet(Calendar.DAY_OF_YEAR))?cal.get(Calendar.DAY_OF_YEAR)-1:0;
        int hh = (cal.isSet(Calendar.HOUR_OF_DAY))?cal.get(Calendar.HOUR_OF_DAY):0;
        int mm = (cal.isSet(Calendar.MINUTE))?cal.get(Calendar.MINUTE):0;
        int ss = (cal.isSet(Calendar.SECOND))?cal.get(Calendar.SECOND):0;

        Resources res = getResource();
        String output = "";
        output += (dd>0)?res.getQuantityString(R.plurals.time_msg_day, dd, dd):"";
        output += (hh>0)?res.getQuantityString(R.plurals.time_msg_hour, hh, hh):"";
        output += (mm>0)?res.getQuantityString(R.plurals.time_msg_min, mm, mm):"";
        output += (output.isEmpty() || ss>0)?res.getQuantityString(R.plurals.time_msg_sec, ss, ss):"";

        return(output);
    }
    String getString(int resource) {
        return WDService.getStringLocale(resource);
    }
    /**
     * Prefers the application's resources when set, else the context's.
     */
    Resources getResource() {
        return (WDApplication.myResources!=null)?WDApplication.myResources:context.getResources();
    }

    /**
     * The permission check runs only when location is otherwise enabled, and it also refreshes the
     * permission fields.
     */
    public boolean isGeoEnabled() {
        boolean enabled = geoEnabled && WDService.isLocationEnabled(context);
        return (enabled)?enabled & checkSelfPermission():enabled;
    }

    /**
     * Null or whitespace-only counts as empty.
     */
    public boolean isEmpty(String val) {
        return val == null || ( val != null && val.trim().isEmpty() );
    }

}
