/*
 * Exercises the app's small entry points: the popup grid, the help and text viewer, the
 * home-screen widget, the quick-settings tile, the keep-alive screen and the voice-command screen.
 * Each test builds the activity, widget or service with Robolectric and acts on it as a user or
 * the system would. It then reads what was started from the application shadow. Commands reach the
 * service as started SEND intents, which sent() drains, while nextActivity() consumes one started
 * activity per call. Where the system's side is needed, a dynamic proxy implementing the system
 * binder interface is written into a private field by reflection.
 */
package ar.com.wd.wdservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.admin.DevicePolicyManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraManager;
import android.os.Looper;
import android.provider.Settings;
import android.service.quicksettings.IQSService;
import android.service.quicksettings.Tile;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.RemoteViews;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.time.Duration;

/**
 * The quick screens: popup grid, help viewer, home widget, quick-settings tile and keep-alive.
 */
@RunWith(RobolectricTestRunner.class)
public class QuickScreensTest {

    /**
     * Tests that need a live service start it through this host, and tearDown stops it after each
     * test.
     */
    final Host host = new Host();
    final Application app = RuntimeEnvironment.getApplication();
    final mySharedPreferences prefs = WDApplication.getSharedPreferences();

    @After
    public void tearDown() {
        host.stop();
    }

    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    Intent nextActivity() {
        // Each call consumes one entry of the started-activity queue, so a test calls it once per
        // expected launch. Null means nothing was started.
        return shadowOf(app).getNextStartedActivity();
    }

    /**
     * The command of the next SEND that reached the service's start (through WDReceiver).
     */
    String sent() {
        // Idling first lets posted clicks and receivers run. Every non-SEND start found before the
        // first SEND is consumed and dropped, and null is returned once the queue is empty.
        idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if ("ar.com.wd.wdservice.SEND".equals(intent.getAction())) return intent.getStringExtra(Intent.EXTRA_TEXT);
        }
        return null;
    }

    /**
     * Plays the system's quick-settings panel for the tile: it runs the PendingIntents the tile
     * asks it to start.
     */
    static WDTileService boundTile() {
        // A fresh tile service with no system binding; the proxy below is set into its mService
        // field.
        WDTileService tile = Robolectric.buildService(WDTileService.class).create().get();
        Object panel = Proxy.newProxyInstance(IQSService.class.getClassLoader(), new Class<?>[]{IQSService.class}, (p, m, a) -> {
            // Only startActivity is acted on, and its second argument is the PendingIntent to run.
            // Every other call returns false for boolean methods and null otherwise.
            if (m.getName().equals("startActivity")) ((PendingIntent) a[1]).send();
            return m.getReturnType() == boolean.class ? false : null;
        });
        ReflectionHelpers.setField(tile, "mService", panel);
        return tile;
    }

    static int imageOf(View view, int id) {
        // Gives the resource id that the ImageView's drawable was created from, which is how
        // widget images are compared.
        return shadowOf(((ImageView) view.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void popupFromTheMainScreenKeepsHiddenTilesInPlaceSendsEachCommandAndClosesAfter30s() {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.SEND_SMS, Manifest.permission.ACCESS_FINE_LOCATION);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // Picking the first language item stores es as the Language preference.
        shadowOf(main.get()).clickMenuItem(R.id.idioma_1);
        assertEquals("es", prefs.getString("Language", null));

        main.get().findViewById(R.id.popup_button).performClick();
        Intent open = nextActivity();
        assertEquals(ShowPopUpActivity.class.getName(), open.getComponent().getClassName());
        ShowPopUpActivity popup = Robolectric.buildActivity(ShowPopUpActivity.class, open).setup().get();
        idle();
        GridView grid = popup.findViewById(R.id.grid);
        ListAdapter tiles = grid.getAdapter();
        // All eight tiles are laid out, even when some are hidden.
        assertEquals(8, grid.getChildCount());
        // no location on and no SOS number: those tiles are hidden where they stand
        for (int i = 0; i < 8; i++) {
            // Tile 2 (mylocation) and tile 7 (emergency) are INVISIBLE and disabled, not GONE, so
            // the other tiles keep their grid positions.
            boolean shown = i != 2 && i != 7;
            assertEquals(shown ? View.VISIBLE : View.INVISIBLE, grid.getChildAt(i).getVisibility());
            assertEquals(shown, tiles.isEnabled(i));
        }
        assertEquals("Torch", ((TextView) grid.getChildAt(3).findViewById(R.id.grid_text)).getText().toString());

        // commit followed by idle is enough: the open popup follows the preference change and
        // shows both tiles without being reopened.
        prefs.edit().putBoolean("Geo.Enable", true).putString("SosSmsNumber", "555").commit();
        idle();
        assertEquals(View.VISIBLE, grid.getChildAt(2).getVisibility());
        assertEquals(View.VISIBLE, grid.getChildAt(7).getVisibility());
        // Cleared so that sent() sees only what the clicks below start.
        shadowOf(app).clearStartedServices();

        // Read the two arrays column by column: tile i opens screens[i] or sends commands[i]. For
        // example, tile 3 opens nothing and sends mytorch, and tile 4 returns to the main screen.
        String[] commands = {null, null, "mylocation", "mytorch", null, "toglenotifications", "muteall", "emergency ?"};
        Class<?>[] screens = {SettingsActivity.class, ViewActivity.class, null, null, MainActivity.class, null, null, null};
        for (int i = 0; i < 8; i++) {
            grid.performItemClick(grid.getChildAt(i), i, i);
            Intent screen = nextActivity();
            assertEquals(screens[i] == null ? null : screens[i].getName(), screen == null ? null : screen.getComponent().getClassName());
            assertEquals(commands[i], sent());
        }
        // The popup closes itself after 30 s of main-looper time: it is still open at 29 s and
        // finishing one second later.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29));
        assertFalse(popup.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(popup.isFinishing());
    }

    @Test
    public void viewerShowsHelpAndMarkedTextAndItsMenuOpensTheSettingsAndDialogs() {
        // A null Language extra still shows the built-in help, titled Help.
        ViewActivity help = Robolectric.buildActivity(ViewActivity.class, new Intent(app, ViewActivity.class).putExtra("Language", (String) null)).setup().get();
        assertEquals("Help", help.getActionBar().getTitle());
        assertTrue(shadowOf((WebView) help.findViewById(R.id.textoNota)).getLastLoadDataWithBaseURL().data.contains("<h4>Quick screens</h4>"));

        // The viewer renders marked text: [Details] becomes an h3 heading, and <State=>{...}
        // becomes a bold key followed by an emphasized, bold value.
        Intent details = new Intent(app, ViewActivity.class).setAction(Intent.ACTION_VIEW).putExtra(Intent.EXTRA_SUBJECT, "Details")
                .putExtra(Intent.EXTRA_TEXT, "\n[Details]\n\n\t<State=>{The service is active}");
        ViewActivity viewer = Robolectric.buildActivity(ViewActivity.class, details).setup().get();
        assertEquals("Details", viewer.getActionBar().getTitle());
        assertTrue(shadowOf((WebView) viewer.findViewById(R.id.textoNota)).getLastLoadDataWithBaseURL().data
                .contains("<h3>Details</h3></strong><br><strong>State=</strong><em><strong>The service is active</strong></em>"));

        // Each menu item is matched to what it opens. The comparison uses the component's short
        // name when the intent names one, and otherwise its action.
        int[] items = {R.id.action_settings, R.id.accesibilidad, R.id.configGeo, R.id.configTTS, R.id.configVR};
        String[] opens = {new ComponentName(app, SettingsActivity.class).flattenToShortString(), Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS,
                Settings.ACTION_LOCATION_SOURCE_SETTINGS, "com.android.settings.TTS_SETTINGS", "com.google.android.googlequicksearchbox/com.google.android.voicesearch.VoiceSearchPreferences"};
        for (int i = 0; i < items.length; i++) {
            shadowOf(viewer).clickMenuItem(items[i]);
            Intent intent = nextActivity();
            assertEquals(opens[i], intent.getComponent() != null ? intent.getComponent().flattenToShortString() : intent.getAction());
        }

        // device admin on: asked first, then the system screen; off: removed at once
        shadowOf(viewer).clickMenuItem(R.id.deviceadmin);
        // Only the confirmation dialog's positive button leads to the system's add-admin screen.
        utilUI.cuurentDlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, nextActivity().getAction());
        DevicePolicyManager dpm = app.getSystemService(DevicePolicyManager.class);
        ComponentName admin = new ComponentName(app, WDDeviceAdminReceiver.class);
        // Once the admin is active, the rebuilt menu offers to turn it off, and a click removes
        // the admin without asking.
        shadowOf(dpm).setActiveAdmin(admin);
        viewer.invalidateOptionsMenu();
        idle();
        assertEquals("Turn off Device admin", shadowOf(viewer).getOptionsMenu().findItem(R.id.deviceadmin).getTitle().toString());
        shadowOf(viewer).clickMenuItem(R.id.deviceadmin);
        assertFalse(dpm.isAdminActive(admin));
        // cancelDialog(null) closes the dialog that utilUI is tracking before the next one opens.
        utilUI.cancelDialog(null);

        // News and about each open a dialog, which utilUI.cuurentDlg then points to.
        shadowOf(viewer).clickMenuItem(R.id.noticias);
        assertTrue(utilUI.cuurentDlg.isShowing());
        utilUI.cancelDialog(null);
        shadowOf(viewer).clickMenuItem(R.id.acercade);
        assertTrue(utilUI.cuurentDlg.isShowing());
    }

    @Test
    public void helpChosenInTheMenuGivesWayToTheTextWhenTheViewerComesBack() {
        Intent details = new Intent(app, ViewActivity.class).setAction(Intent.ACTION_VIEW).putExtra(Intent.EXTRA_SUBJECT, "Details")
                .putExtra(Intent.EXTRA_TEXT, "\n[Details]\n");
        ActivityController<ViewActivity> screen = Robolectric.buildActivity(ViewActivity.class, details).setup();
        ViewActivity viewer = screen.get();
        // Choosing help replaces the text with the help page and its title.
        shadowOf(viewer).clickMenuItem(R.id.ayuda);
        assertEquals("Help", viewer.getActionBar().getTitle());
        // back from the settings the menu opened
        shadowOf(viewer).clickMenuItem(R.id.action_settings);
        // A full stop and restart cycle plays returning from the settings. On resume, the viewer
        // shows again the text it was opened with.
        screen.pause().stop().restart().start().resume();
        assertEquals("Details", viewer.getActionBar().getTitle());
        assertTrue(shadowOf((WebView) viewer.findViewById(R.id.textoNota)).getLastLoadDataWithBaseURL().data.contains("<h3>Details</h3>"));
    }

    @Test
    public void widgetShowsTheNameAndStateOpensMainAndSettingsAndTheServiceKeepsItCurrent() {
        AppWidgetManager widgets = AppWidgetManager.getInstance(app);
        // Creating the widget runs the provider's update, and idling applies it.
        int id = shadowOf(widgets).createWidget(WidgetProvider.class, R.layout.appwidget);
        idle();
        View widget = shadowOf(widgets).getViewFor(id);
        // Before the service runs, the widget shows the app name and the white bad-state image.
        assertEquals("WD Service by WD", ((TextView) widget.findViewById(R.id.update)).getText().toString());
        assertEquals(R.drawable.ic_action_bad_white, imageOf(widget, R.id.active));
        // its ACTION_WIDGET_ON reaches the service
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals("ar.com.wd.wdservice.ACTION_WIDGET_ON", start.getAction());
        assertEquals(WDService.class.getName(), start.getComponent().getClassName());

        // Tapping the name opens the main screen, and tapping the state image opens the settings.
        widget.findViewById(R.id.update).performClick();
        assertEquals(MainActivity.class.getName(), nextActivity().getComponent().getClassName());
        widget.findViewById(R.id.active).performClick();
        assertEquals(SettingsActivity.class.getName(), nextActivity().getComponent().getClassName());

        // With the service running, turning it off (component disabled and preference false) makes
        // it push the non-white bad-state image to the widget.
        host.deliverStartsOf(new Intent(WDService.ACTION_RESTART));
        app.getPackageManager().setComponentEnabledSetting(new ComponentName(app, WDService.class), PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
        prefs.edit().putBoolean("WDService.Enable", false).commit();
        host.idle();
        assertEquals(R.drawable.ic_action_bad, imageOf(shadowOf(widgets).getViewFor(id), R.id.active));
    }

    /**
     * Plays the system's part in a partial widget update: the new actions go onto the widget shown.
     */
    static void partialUpdates(AppWidgetManager widgets) throws Exception {
        // The hidden binder interface is loaded by name. Its proxy turns each partial update into
        // a full updateAppWidget on the same manager, whose shadow then rebuilds the shown views.
        Class<?> system = Class.forName("com.android.internal.appwidget.IAppWidgetService");
        ReflectionHelpers.setField(widgets, "mService", Proxy.newProxyInstance(system.getClassLoader(), new Class<?>[]{system}, (p, m, a) -> {
            // a[1] holds the widget ids and a[2] the RemoteViews to apply.
            if (m.getName().equals("partiallyUpdateAppWidgetIds")) widgets.updateAppWidget((int[]) a[1], (RemoteViews) a[2]);
            return m.getReturnType() == boolean.class ? false : null;
        }));
    }

    @Test
    public void widgetButtonsDoWhatThePopupTilesDoAndTheTorchImageFollows() throws Exception {
        CameraManager cameras = StatusTest.flash(app);
        TelephonyTest.phone(app);
        prefs.edit().putString("SosSmsNumber", "911222").commit();
        AppWidgetManager widgets = AppWidgetManager.getInstance(app);
        // This must come before createWidget so the service's partial updates reach the shown
        // view.
        partialUpdates(widgets);
        int id = shadowOf(widgets).createWidget(WidgetProvider.class, R.layout.appwidget);
        idle();
        WDService service = host.deliverStarts();
        host.speechEngineReady();

        // a tap sends the PendingIntent the service put on the button
        int[] images = {R.drawable.ic_action_flash_off, R.drawable.ic_action_flash_on};
        // Two taps: after the first, torch 0 is on and the button shows the flash-off image. After
        // the second, the torch is off and the button shows flash-on.
        for (int i = 0; i < 2; i++) {
            // The view is fetched anew each time so that the latest update is read.
            shadowOf(widgets).getViewFor(id).findViewById(R.id.flah_image).performClick();
            host.deliverStarts();
            assertEquals(i == 0, shadowOf(cameras).getTorchMode("0"));
            assertEquals(images[i], imageOf(shadowOf(widgets).getViewFor(id), R.id.flah_image));
        }
        // With a known fix, the location button says the location-bad text followed by the
        // coordinates to five decimals.
        StatusTest.at(host, service, -34.6037, -58.3816);
        shadowOf(widgets).getViewFor(id).findViewById(R.id.location_image).performClick();
        host.deliverStarts();
        assertEquals(app.getString(R.string.preflocationbad) + " -34.60370, -58.38160", host.spoken().get(host.spoken().size() - 1));
        // The SOS button opens a confirmation dialog, and its positive button sets the static
        // emergency flag.
        shadowOf(widgets).getViewFor(id).findViewById(R.id.sos).performClick();
        host.deliverStarts();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.idle();
        assertTrue(WDService.emergency);
    }

    @Test
    public void tileShowsEachStateAndATapDoesWhatItSays() {
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        WDTileService tile = boundTile();
        // Index k is one tile state: 0 service off, 1 notification access missing, 2 paused, 3
        // ready but not reading, 4 reading. Only state 4 is shown active.
        String[] labels = {"WDService", "Notification access", "Paused", "Read notifications", "WD Service is reading"};
        String[] opens = {SettingsActivity.class.getName(), Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, null, null, null};
        for (int k = 0; k < labels.length; k++) {
            // Each state is set through preferences and listener access, and onStartListening then
            // refreshes the tile's label and state.
            prefs.edit().putBoolean("WDService.Enable", k != 0).putBoolean("Paused.Enable", k == 2)
                    .putBoolean("SpeakNotification.Enable", k == 4).commit();
            shadowOf(nm).setNotificationListenerAccessGranted(new ComponentName(app, WDService.class), k != 1);
            shadowOf(app).clearStartedServices();
            tile.onStartListening();
            assertEquals(labels[k], tile.getQsTile().getLabel());
            assertEquals(k == 4 ? Tile.STATE_ACTIVE : Tile.STATE_INACTIVE, tile.getQsTile().getState());

            // A tap does something different in each state. It opens the settings (0) or the
            // listener-access screen (1), clears the pause (2), or turns reading on (3). While
            // reading (4), it sends softkey to the service and reading stays on.
            tile.onClick();
            Intent screen = nextActivity();
            // Activities are compared by class when the intent names a component, and otherwise by
            // action.
            assertEquals(opens[k], screen == null ? null : screen.getComponent() != null ? screen.getComponent().getClassName() : screen.getAction());
            assertEquals(k == 3 || k == 4, prefs.getBoolean("SpeakNotification.Enable", false));
            assertFalse(prefs.getBoolean("Paused.Enable", false));
            assertEquals(k == 4 ? "softkey" : null, sent());
        }
    }

    @Test
    public void keepAliveOpensTheInvisibleScreenThroughTheTileWhichFinishesAndRestartsWhenAsked() {
        // The tile is added and the service restarted; with keepAlive off, nothing is started.
        Robolectric.buildService(WDTileService.class).create().get().onTileAdded();
        host.deliverStartsOf(new Intent(WDService.ACTION_RESTART));
        assertNull(shadowOf(app).getNextStartedService());
        // Turning keepAlive on makes the running service start the tile service, and that intent
        // is kept as dummy.
        prefs.edit().putBoolean("keepAlive.Enable", true).commit();
        host.idle();
        Intent dummy = shadowOf(app).getNextStartedService();
        assertEquals(new ComponentName(app, WDTileService.class), dummy.getComponent());

        // the tile service the panel has bound now is a new instance
        boundTile().onStartCommand(dummy, 0, 1);
        // Given that intent, the tile opens DummyActivity with the DUMMY action through the panel
        // proxy's startActivity.
        Intent open = nextActivity();
        assertEquals(DummyActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("ar.com.wd.wdservice.DUMMY", open.getAction());
        // The dummy screen is finishing right after onCreate and starts nothing. With the restart
        // extra it also starts the service with ACTION_RESTART.
        assertTrue(Robolectric.buildActivity(DummyActivity.class, open).create().get().isFinishing());
        assertNull(shadowOf(app).getNextStartedService());

        assertTrue(Robolectric.buildActivity(DummyActivity.class, open.putExtra("restart", true)).create().get().isFinishing());
        assertEquals(WDService.ACTION_RESTART, shadowOf(app).getNextStartedService().getAction());
    }

    @Test
    public void voiceCommandScreenSendsItsWordOnceAndCloses() {
        ActivityController<voiceCommandActivity> voice = Robolectric.buildActivity(voiceCommandActivity.class,
                new Intent("android.intent.action.VOICE_COMMAND")).setup();
        // Opening the screen sends voicecmd and finishes.
        assertEquals("voicecmd", sent());
        assertTrue(voice.get().isFinishing());
        // A later pause and resume sends the word no second time.
        voice.pause().resume();
        assertNull(sent());
    }
}
