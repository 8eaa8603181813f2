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
import android.database.MatrixCursor;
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
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    final Host host = new Host();
    final Application app = RuntimeEnvironment.getApplication();
    final mySharedPreferences prefs = WDApplication.getSharedPreferences();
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
        screen = Robolectric.buildActivity(SettingsActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        fragment = (SettingsFragment) screen.get().getFragmentManager().findFragmentById(android.R.id.content);
        return fragment;
    }

    /** Marks the first run and the current version as done, so no dialog opens. */
    void seen() {
        prefs.edit().putBoolean("firstRun", false).putBoolean("firstSetup", false)
                .putString("last_news", "3.23.95").putLong("lastUpdated", System.currentTimeMillis()).commit();
    }

    Preference find(String key) {
        return fragment.findPreference(key);
    }

    /** Taps (or holds) the row of the preference in the list that shows it. */
    void tap(ListView list, String key, boolean hold) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
                if (hold) {
                    list.getOnItemLongClickListener().onItemLongClick(list, null, i, 0);
                } else {
                    list.performItemClick(null, i, 0);
                }
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no row " + key);
    }

    void tap(String key) {
        tap(fragment.getView().findViewById(android.R.id.list), key, false);
    }

    static String dialogText() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ScrollView view = (ScrollView) shadowOf(dialog).getView();
        return ((TextView) view.getChildAt(0)).getText().toString();
    }

    void answer(int button) {
        utilUI.cuurentDlg.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    int state(Class<?> component) {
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
        View header = screen.get().getActionBar().getCustomView();
        assertEquals("Settings", ((TextView) header.findViewById(R.id.settings_title)).getText().toString().trim());
        assertEquals(View.GONE, header.findViewById(R.id.settings_back).getVisibility());

        tap("Notifications");
        Dialog nested = ((PreferenceScreen) find("Notifications")).getDialog();
        assertTrue(nested.isShowing());
        View nestedHeader = nested.getActionBar().getCustomView();
        assertEquals("Notifications", ((TextView) nestedHeader.findViewById(R.id.settings_title)).getText().toString().trim());
        nestedHeader.findViewById(R.id.settings_back).performClick();
        assertFalse(nested.isShowing());

        tap(fragment.getView().findViewById(android.R.id.list), "WDService.Enable", true);
        assertEquals(app.getString(R.string.WDService_Enable), dialogText());
    }

    @Test
    public void masterSwitchOffAsksAndDisablesOnEnablesRestartsAndRefreshesWidgets() {
        seen();
        WDService service = host.deliverStartsOf(new Intent(WDService.ACTION_RESTART));
        open();
        tap("WDService.Enable");
        assertTrue(prefs.getBoolean("WDService.Enable", false));
        answer(DialogInterface.BUTTON_POSITIVE);
        assertFalse(prefs.getBoolean("WDService.Enable", true));
        assertFalse(WDService.isServiceEnable);
        for (Class<?> c : List.of(WDService.class, WDReceiver.class, MediaButtonReceiver.class, voiceRecognitionaActivity.class, voiceCommandActivity.class)) {
            assertEquals(c.getName(), PackageManager.COMPONENT_ENABLED_STATE_DISABLED, state(c));
        }

        shadowOf(app).clearStartedServices();
        tap("WDService.Enable");
        assertTrue(prefs.getBoolean("WDService.Enable", false));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, state(WDService.class));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, state(MediaButtonReceiver.class));
        assertEquals(WDService.ACTION_RESTART, shadowOf(app).getNextStartedService().getAction());
        Intent widgets = shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(i.getAction())).reduce((a, b) -> b).get();
        assertEquals(WidgetProvider.class.getName(), widgets.getComponent().getClassName());
        assertTrue(service == WDService.instance && WDService.isServiceEnable);
    }

    @Test
    public void notificationAccessRowMirrorsAccessAndOpensItsSettings() {
        seen();
        open();
        TwoStatePreference access = (TwoStatePreference) find("Accesibilidad");
        assertFalse(access.isChecked());

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        shadowOf(nm).setNotificationListenerAccessGranted(new ComponentName(app, WDService.class), true);
        screen.pause().stop().restart().start().resume();
        assertTrue(access.isChecked());

        tap("Accesibilidad");
        assertTrue(access.isChecked());
        Intent started = shadowOf(screen.get()).getNextStartedActivity();
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, started.getAction());
    }

    @Test
    public void appListsComeFromInstalledAppsAndFollowTheirBoxes() {
        seen();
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
        assertNotNull(detail.findPreference("Notificaciones.dialer.Detail"));
        assertNull(detail.findPreference("Notificaciones.notes.Detail"));

        notes.setChecked(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(detail.findPreference("Notificaciones.notes.Detail"));
        assertNotNull(brief.findPreference("Notificaciones.notes.Short"));
        notes.setChecked(false);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(detail.findPreference("Notificaciones.notes.Detail"));
        assertNull(brief.findPreference("Notificaciones.notes.Short"));
    }
}
