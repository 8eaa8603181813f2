/*
 * Tests the settings screen built from SettingsActivity and its SettingsFragment. It covers row
 * taps, nested screens, dialogs, permission requests, the installed-app lists and how the service
 * follows each change. open() builds the activity, runs the main looper and keeps the fragment,
 * and tap() finds a row by preference key in a list view, clicks or holds it, then idles. Tests
 * usually call seen() first, and answer() presses a button on the dialog utilUI tracks. Other test
 * classes reuse these helpers outside the JUnit lifecycle by calling setUp, seen, open and tap in
 * that order.
 */
package ar.com.wd.wdservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.database.MatrixCursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.preference.PreferenceScreen;
import android.preference.TwoStatePreference;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Tests that need a running service start it through this host, and tearDown stops it.
     */
    final Host host = new Host();
    final Application app = RuntimeEnvironment.getApplication();
    final mySharedPreferences prefs = WDApplication.getSharedPreferences();
    /**
     * screen and fragment are filled by open() and stay null until it runs, so helpers that read
     * fragment need open() first.
     */
    ActivityController<SettingsActivity> screen;
    SettingsFragment fragment;

    @Before
    public void setUp() {
        // the list rebuild (an AsyncTask) runs its background work at once; its results post to the main thread
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void tearDown() {
        host.stop();
    }

    SettingsFragment open() {
        // setup() runs create through resume, and the idle then applies the rebuild results the
        // fragment posted to the main thread.
        screen = Robolectric.buildActivity(SettingsActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        // The fragment sits in the activity's content view, so it is looked up by
        // android.R.id.content.
        fragment = (SettingsFragment) screen.get().getFragmentManager().findFragmentById(android.R.id.content);
        return fragment;
    }

    /** Marks the first run and the current version as done, so no dialog opens. */
    void seen() {
        // commit writes the values before open() reads them. last_news is the same value the news
        // dialog stores after an upgrade, as the first-run test shows.
        prefs.edit().putBoolean("firstRun", false).putBoolean("firstSetup", false)
                .putString("last_news", "3.23.95").putLong("lastUpdated", System.currentTimeMillis()).commit();
    }

    Preference find(String key) {
        // Returns null when no preference in the fragment's tree, nested screens included, has the
        // key.
        return fragment.findPreference(key);
    }

    /** Taps (or holds) the row of the preference in the list that shows it. */
    void tap(ListView list, String key, boolean hold) {
        // Rows are scanned by adapter position. Items that are not preferences, or whose key
        // differs, are skipped, and the first match wins.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
                if (hold) {
                    // A hold calls the long-click listener directly. A null view is passed, since
                    // the row is found by position.
                    list.getOnItemLongClickListener().onItemLongClick(list, null, i, 0);
                } else {
                    list.performItemClick(null, i, 0);
                }
                // Idling lets dialogs, nested screens and preference listeners run before the
                // caller asserts.
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // A missing key fails the test with the key named.
        throw new AssertionError("no row " + key);
    }

    void tap(String key) {
        // Taps only the fragment's own list. Rows inside a nested screen need the other overload
        // with that screen's dialog list.
        tap(fragment.getView().findViewById(android.R.id.list), key, false);
    }

    static String dialogText() {
        // The latest alert dialog must hold a ScrollView whose first child is the message
        // TextView; any other layout fails the casts.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ScrollView view = (ScrollView) shadowOf(dialog).getView();
        return ((TextView) view.getChildAt(0)).getText().toString();
    }

    void answer(int button) {
        // Presses a button on the dialog utilUI.cuurentDlg points to, not on Robolectric's latest
        // dialog, and idles so the button's effects apply.
        utilUI.cuurentDlg.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    int state(Class<?> component) {
        // Reads the component's enabled setting; a component never changed reports
        // COMPONENT_ENABLED_STATE_DEFAULT.
        return app.getPackageManager().getComponentEnabledSetting(new ComponentName(app, component));
    }

    void install(String pack, String label, String action, String category) {
        PackageInfo info = new PackageInfo();
        info.packageName = pack;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pack;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.enabled = true;
        shadowOf(app.getPackageManager()).installPackage(info);
        // Besides the package, one activity named pack plus .Main is added with a filter on action
        // and category, so a query by them finds it.
        ComponentName main = new ComponentName(pack, pack + ".Main");
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(category);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, filter);
    }

    @Test
    public void screenOpensWithItsTreeHeaderNestedScreensAndHelp() {
        seen();
        open();
        assertTrue(find("WDService.Enable") instanceof android.preference.SwitchPreference);
        // The action bar carries a custom header, and at the top level its back button is GONE.
        View header = screen.get().getActionBar().getCustomView();
        assertEquals("Settings", ((TextView) header.findViewById(R.id.settings_title)).getText().toString().trim());
        assertEquals(View.GONE, header.findViewById(R.id.settings_back).getVisibility());

        tap("Notifications");
        // A nested screen opens as a dialog with its own header, and that header's back button
        // dismisses it.
        Dialog nested = ((PreferenceScreen) find("Notifications")).getDialog();
        assertTrue(nested.isShowing());
        View nestedHeader = nested.getActionBar().getCustomView();
        assertEquals("Notifications", ((TextView) nestedHeader.findViewById(R.id.settings_title)).getText().toString().trim());
        nestedHeader.findViewById(R.id.settings_back).performClick();
        assertFalse(nested.isShowing());

        // Holding a row opens a dialog with that option's help text.
        tap(fragment.getView().findViewById(android.R.id.list), "WDService.Enable", true);
        assertEquals(app.getString(R.string.WDService_Enable), dialogText());
    }

    @Test
    public void masterSwitchOffAsksAndDisablesOnEnablesRestartsAndRefreshesWidgets() {
        seen();
        WDService service = host.deliverStartsOf(new Intent(WDService.ACTION_RESTART));
        open();
        // Tapping the switch while on leaves the preference on until the dialog is answered. Only
        // the positive answer clears it and disables the components below.
        tap("WDService.Enable");
        assertTrue(prefs.getBoolean("WDService.Enable", false));
        answer(DialogInterface.BUTTON_POSITIVE);
        assertFalse(prefs.getBoolean("WDService.Enable", true));
        assertFalse(WDService.isServiceEnable);
        // Five components are disabled together: the service, two receivers and two voice
        // activities.
        for (Class<?> c : List.of(WDService.class, WDReceiver.class, MediaButtonReceiver.class, voiceRecognitionaActivity.class, voiceCommandActivity.class)) {
            assertEquals(c.getName(), PackageManager.COMPONENT_ENABLED_STATE_DISABLED, state(c));
        }

        // Cleared so that the next started service is the restart.
        shadowOf(app).clearStartedServices();
        // Turning on needs no confirmation. The components are enabled, the service is restarted,
        // and a widget update is sent to WidgetProvider.
        tap("WDService.Enable");
        assertTrue(prefs.getBoolean("WDService.Enable", false));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, state(WDService.class));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, state(MediaButtonReceiver.class));
        assertEquals(WDService.ACTION_RESTART, shadowOf(app).getNextStartedService().getAction());
        // The last APPWIDGET_UPDATE broadcast is taken, since earlier ones may be in the list.
        Intent widgets = shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(i.getAction())).reduce((a, b) -> b).get();
        assertEquals(WidgetProvider.class.getName(), widgets.getComponent().getClassName());
        // The restart keeps the same service instance and leaves it enabled.
        assertTrue(service == WDService.instance && WDService.isServiceEnable);
    }

    @Test
    public void notificationAccessRowMirrorsAccessAndOpensItsSettings() {
        seen();
        open();
        TwoStatePreference access = (TwoStatePreference) find("Accesibilidad");
        // The access row mirrors whether listener access is granted, so it shows off until access
        // is given.
        assertFalse(access.isChecked());

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        shadowOf(nm).setNotificationListenerAccessGranted(new ComponentName(app, WDService.class), true);
        // A full stop and restart cycle lets the screen read the new access state on resume.
        screen.pause().stop().restart().start().resume();
        assertTrue(access.isChecked());

        // Tapping does not change the check; it opens the system's listener-access settings.
        tap("Accesibilidad");
        assertTrue(access.isChecked());
        Intent started = shadowOf(screen.get()).getNextStartedActivity();
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, started.getAction());
    }

    @Test
    public void appListsComeFromInstalledAppsAndFollowTheirBoxes() {
        seen();
        // Two launcher apps and one app answering the dial action are installed. Row keys use the
        // last segment of each package; for example, org.example.notes gives
        // Notificaciones.notes.Enable.
        install("com.whatsapp", "WhatsApp", Intent.ACTION_MAIN, Intent.CATEGORY_LAUNCHER);
        install("org.example.notes", "Notes", Intent.ACTION_MAIN, Intent.CATEGORY_LAUNCHER);
        install("org.example.dialer", "Dialer", Intent.ACTION_DIAL, Intent.CATEGORY_DEFAULT);
        open();
        PreferenceGroup apps = (PreferenceGroup) find("NotificacionesApp");
        PreferenceGroup detail = (PreferenceGroup) find("NotificacionesAppDetail");
        PreferenceGroup brief = (PreferenceGroup) find("NotificacionesAppShort");
        // fixed entries: the installed app stays, with its label; a missing one is taken out
        assertTrue(find("Notificaciones.whatsapp.Enable").isEnabled());
        assertNull(apps.findPreference("Notificaciones.telegram.Enable"));
        // installed apps are added: the dialer on by default, another app off
        TwoStatePreference dialer = (TwoStatePreference) apps.findPreference("Notificaciones.dialer.Enable");
        TwoStatePreference notes = (TwoStatePreference) apps.findPreference("Notificaciones.notes.Enable");
        assertTrue(dialer.isChecked());
        assertFalse(notes.isChecked());
        // Detail rows exist only for apps that are on.
        assertNotNull(detail.findPreference("Notificaciones.dialer.Detail"));
        assertNull(detail.findPreference("Notificaciones.notes.Detail"));

        // a second rebuild (the service set up) keeps the summary marks as they were
        String marked = find("Notificaciones.whatsapp.Enable").getSummary().toString();
        // Setting WDService.Initialized makes the screen rebuild the lists again, and the idle
        // runs it.
        prefs.edit().putBoolean("WDService.Initialized", true).commit();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(marked, find("Notificaciones.whatsapp.Enable").getSummary().toString());

        // Checking an app adds its detail and short rows, and unchecking removes both. Each change
        // shows only after the main looper runs.
        notes.setChecked(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(detail.findPreference("Notificaciones.notes.Detail"));
        assertNotNull(brief.findPreference("Notificaciones.notes.Short"));
        notes.setChecked(false);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(detail.findPreference("Notificaciones.notes.Detail"));
        assertNull(brief.findPreference("Notificaciones.notes.Short"));
    }

    /**
     * Answers every query with one row holding a formatted phone number in the NUMBER column,
     * whatever the URI or selection. The other operations do nothing.
     */
    public static class Contacts extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[] {ContactsContract.CommonDataKinds.Phone.NUMBER});
            cursor.addRow(new Object[] {"+54 (11) 4555-1234"});
            return cursor;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void sosNumberPickedOrTypedIsStoredNormalized() throws Exception {
        seen();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        // The provider is registered under the contacts authority, so the picked data URI below is
        // resolved through it.
        ShadowContentResolver.registerProviderInternal("com.android.contacts", new Contacts());
        ComponentName picker = new ComponentName("com.android.contacts", "com.android.contacts.Pick");
        IntentFilter filter = new IntentFilter(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(picker);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(picker, filter);
        open();

        // Tapping the SMS number row starts the phone picker for a result, and the row's edit
        // dialog is used after it.
        tap("SosSmsNumber");
        Intent pick = shadowOf(screen.get()).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // The picked phone URI is read through the provider, and the number fills the edit box as
        // formatted.
        shadowOf(screen.get()).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://com.android.contacts/data/phones/7")));
        EditTextPreference sms = (EditTextPreference) find("SosSmsNumber");
        assertEquals("+54 (11) 4555-1234", sms.getEditText().getText().toString());
        ((AlertDialog) sms.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // On OK the number is stored normalized: spaces, parentheses and dashes go, and the
        // leading plus stays.
        assertEquals("+541145551234", prefs.getString("SosSmsNumber", null));

        tap("SosPhoneNumber");
        EditTextPreference phone = (EditTextPreference) find("SosPhoneNumber");
        // A typed number is normalized the same way, and its leading zero is kept.
        phone.getEditText().setText("011 4555-9876");
        ((AlertDialog) phone.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("01145559876", prefs.getString("SosPhoneNumber", null));
    }

    @Test
    public void permissionSwitchesAskAndShowOffWhileMissing() {
        seen();
        open();
        // Turning the location switch on stores it at once and requests permissions, and the
        // request may hold more than one.
        tap("Geo.Enable");
        assertTrue(prefs.getBoolean("Geo.Enable", false));
        Intent ask = shadowOf(screen.get()).getNextStartedActivityForResult().intent;
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, ask.getAction());
        List<String> asked = List.of(ask.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES));
        assertTrue(asked.contains(Manifest.permission.ACCESS_FINE_LOCATION));
        int[] results = new int[asked.size()];
        // Fine location is answered granted, and entries from index 1 onward are answered denied.
        results[asked.indexOf(Manifest.permission.ACCESS_FINE_LOCATION)] = PackageManager.PERMISSION_GRANTED;
        java.util.Arrays.fill(results, 1, results.length, PackageManager.PERMISSION_DENIED);
        shadowOf(screen.get()).receiveResult(ask, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked.toArray(new String[0]))
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
        // The screen then broadcasts permission_change, with the granted permission followed by a
        // bar as its text.
        Intent changed = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals("ar.com.wd.wdservice.permission_change", changed.getAction());
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION + "|", changed.getStringExtra(Intent.EXTRA_TEXT));

        // without the permission the switch shows off when the screen comes back
        screen.pause().stop().restart().start().resume();
        assertFalse(((TwoStatePreference) find("Geo.Enable")).isChecked());
        // Once the permission is granted and the preference set, the switch shows on after the
        // next resume.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        prefs.edit().putBoolean("Geo.Enable", true).commit();
        screen.pause().stop().restart().start().resume();
        assertTrue(((TwoStatePreference) find("Geo.Enable")).isChecked());
    }

    @Test
    public void findMyPhoneRingsWithTheRingtoneTickedOnTheScreenAndCancelStopsIt() {
        seen();
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO);
        Uri ringtone = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
        // The default ringtone is registered with the media player shadow as 2000 ms long with no
        // preparation delay, so it can play.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, ringtone), new ShadowMediaPlayer.MediaInfo(2000, 0));
        host.deliverStartsOf(new Intent(WDService.ACTION_RESTART));
        open();
        // Tapping the AlarmRingtone row chooses the ringtone that the find-phone command plays.
        tap("AlarmRingtone");
        // sonar starts it through the static ringertone player, and cancela stops it and sets that
        // field to null.
        host.deliverStartsOf(new Intent(WDService.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, "sonar"));
        assertTrue(WDService.ringertone.isPlaying());
        assertEquals(DataSource.toDataSource(app, ringtone), shadowOf(WDService.ringertone).getDataSource());
        host.deliverStartsOf(new Intent(WDService.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, "cancela"));
        assertNull(WDService.ringertone);
    }

    @Test
    public void resetClearsTheSettingsAfterConfirmationAndTheAgentRecordsTheBackup() throws Exception {
        seen();
        prefs.edit().putBoolean("Silencio.Enable", true).putString("MyName", "Ana").commit();
        open();
        tap("MyBackup");
        // The reset row asks first, and the neutral button keeps every setting.
        answer(DialogInterface.BUTTON_NEUTRAL);
        assertEquals("Ana", prefs.getString("MyName", null));

        tap("MyBackup");
        // The positive answer clears stored values and writes defaults: the service switch back on
        // and firstRun false. The screen then closes.
        answer(DialogInterface.BUTTON_POSITIVE);
        assertFalse(prefs.contains("MyName"));
        assertFalse(prefs.getBoolean("Silencio.Enable", false));
        assertTrue(prefs.getBoolean("WDService.Enable", false));
        assertFalse(prefs.getBoolean("firstRun", true));
        assertTrue(screen.get().isFinishing());

        // The backup agent runs once against a file in the cache directory with no old state, and
        // it records lastBackup as a positive time.
        MyBackupAgent agent = Robolectric.buildBackupAgent(MyBackupAgent.class).create().get();
        java.io.File file = new java.io.File(app.getCacheDir(), "backup");
        android.os.ParcelFileDescriptor data = android.os.ParcelFileDescriptor.open(file,
                android.os.ParcelFileDescriptor.MODE_READ_WRITE | android.os.ParcelFileDescriptor.MODE_CREATE);
        agent.onBackup(null, new android.app.backup.BackupDataOutput(data.getFileDescriptor()), data);
        assertTrue(prefs.getLong("lastBackup", 0) > 0);
    }

    @Test
    public void firstRunShowsTheWelcomeAndAnUpgradeTheLiteNews() {
        // Without seen(), the first run shows the welcome text and clears firstRun.
        open();
        assertTrue(dialogText().contains(app.getString(R.string.welcome_msg)));
        assertFalse(prefs.getBoolean("firstRun", true));
        screen.pause().stop().destroy();

        // An older last_news plays an upgrade. SettingsFragment.isInit is a static flag that
        // survives the closed screen, so it is cleared before opening again.
        prefs.edit().putString("last_news", "3.22.90").commit();
        SettingsFragment.isInit = false;
        open();
        // The news dialog holds the news, policies and full-version texts, and last_news moves to
        // the current version.
        String news = dialogText();
        assertTrue(news.contains(app.getString(R.string.noticias_msg)));
        assertTrue(news.contains(app.getString(R.string.policies_msg)));
        assertTrue(news.contains(app.getString(R.string.fullversion_msg)));
        assertEquals("3.23.95", prefs.getString("last_news", null));
    }

    @Test
    public void serviceFollowsTheScreenWithoutRestart() {
        seen();
        WDService service = host.deliverStartsOf(new Intent(WDService.ACTION_RESTART));
        host.speechEngineReady();
        open();
        // The running service reads each change through static flags, with no restart, as the same
        // instance at the end shows.
        assertTrue(WDService.speakNotificationEnabled);
        tap("SpeakNotification.Enable");
        assertFalse(WDService.speakNotificationEnabled);
        tap("Notifications");
        // Silencio lives in the nested Notifications screen, so that dialog's list is tapped.
        tap(((PreferenceScreen) find("Notifications")).getDialog().findViewById(android.R.id.list), "Silencio.Enable", false);
        assertTrue(WDService.isAllMuted);
        ((PreferenceScreen) find("Notifications")).getDialog().dismiss();
        // Pausing asks first, and the flag is set only after the positive answer.
        tap("Paused.Enable");
        assertFalse(WDService.isPaused);
        answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(WDService.isPaused);

        // Spanish is made available to the text-to-speech shadow before Language changes. The
        // service then switches its speech language once the host idles.
        java.util.Locale spanish = new java.util.Locale("es");
        org.robolectric.shadows.ShadowTextToSpeech.addLanguageAvailability(spanish);
        prefs.edit().putString("Language", "es").commit();
        host.idle();
        assertEquals(spanish, shadowOf(TTS.textToSpeech).getCurrentLanguage());
        assertTrue(service == WDService.instance);
    }

    /** Records the threads that tell the list's rows changed. */
    static void watch(ListView list, List<Thread> threads) {
        list.getAdapter().registerDataSetObserver(new DataSetObserver() {
            // onChanged records the calling thread so the test can check where row updates happen.
            @Override public void onChanged() { threads.add(Thread.currentThread()); }
        });
    }

    @Test
    public void aNotificationScreenOpensWhileTheAppListIsBuiltAndFollowsItOnTheUiThread() throws Exception {
        seen();
        install("com.whatsapp", "WhatsApp", Intent.ACTION_MAIN, Intent.CATEGORY_LAUNCHER);
        install("org.example.dialer", "Dialer", Intent.ACTION_DIAL, Intent.CATEGORY_DEFAULT);
        // the rebuild runs on its own thread once the screens are open, or after 5 s of waiting
        CountDownLatch opened = new CountDownLatch(1);
        CountDownLatch built = new CountDownLatch(1);
        boolean[] kept = {false};
        // Each task runs on a new thread that waits for the opened latch before working. kept[0]
        // becomes true only if five seconds pass, that is, if the screens could not open until the
        // rebuild ran.
        ShadowPausedAsyncTask.overrideExecutor(work -> new Thread(() -> {
            try {
                kept[0] = !opened.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            work.run();
            built.countDown();
        }).start());
        open();
        List<Thread> threads = new CopyOnWriteArrayList<>();
        // Observers are added to the main list and to each nested list as it opens.
        watch(fragment.getView().findViewById(android.R.id.list), threads);
        tap("Notifications");
        ListView notifications = ((PreferenceScreen) find("Notifications")).getDialog().findViewById(android.R.id.list);
        watch(notifications, threads);
        tap(notifications, "NotificacionesDetail", false);
        watch(((PreferenceScreen) find("NotificacionesDetail")).getDialog().findViewById(android.R.id.list), threads);
        // Releasing the latch lets the rebuild start, after both nested screens have already
        // opened.
        opened.countDown();
        assertFalse("the screens waited for the rebuild", kept[0]);

        while (!built.await(10, TimeUnit.MILLISECONDS)) shadowOf(Looper.getMainLooper()).idle();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(threads.isEmpty());
        // At least one change was recorded, and every one came from the main thread.
        for (Thread thread : threads) assertEquals(Looper.getMainLooper().getThread(), thread);
        PreferenceGroup detail = (PreferenceGroup) find("NotificacionesAppDetail");
        assertNotNull(detail.findPreference("Notificaciones.dialer.Detail"));
        // The detail row shows the same icon as the app's enable row.
        assertEquals(find("Notificaciones.whatsapp.Enable").getIcon(), detail.findPreference("Notificaciones.whatsapp.Detail").getIcon());
    }
}
