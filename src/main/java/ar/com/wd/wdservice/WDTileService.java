/*
 * Drives a Quick Settings tile that mirrors and controls the WD service. Each refresh reads the
 * enable, pause and speak-notification flags from the shared preferences, checks accessibility
 * through utilUI, and picks a label, subtitle, icon and optional launch intent. A click acts on
 * whatever updateStatus left in those fields: it opens a settings screen, flips a stored flag or
 * sends a command to the service, then redraws the tile. The fields are a cache shared by
 * updateStatus, onClick and updateTile, so updateStatus must run before they are read. Tile
 * presence is also stored under TilePresent so keepAlive can check it from a new instance.
 */
package ar.com.wd.wdservice;

import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;

public class WDTileService extends TileService {
    public static final String TAG = "WDTileService";
    /**
     * Android 12 and later require every PendingIntent to declare its mutability, so
     * FLAG_IMMUTABLE is added only from that level. FLAG_UPDATE_CURRENT lets a rebuilt intent
     * refresh the extras of an existing matching one.
     */
    public final static int piFlag = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_UPDATE_CURRENT| PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_UPDATE_CURRENT;
    /**
     * Mirrors the TilePresent preference; keepAlive also checks the stored value, since a new
     * instance starts with false.
     */
    boolean tilePresent = false;
    boolean tileListening = false;
    mySharedPreferences sharedPreferences = null;
    /**
     * Launch target chosen by updateStatus. It is non-null only when the service or accessibility
     * is off, and then onClick opens a screen instead of toggling a flag.
     */
    Intent intentAction = null;
    String Label = null;
    String Text = "";
    int icon= R.drawable.ic_launcher;
    boolean isAccEnable = false;
    boolean isServiceEnable = false;
    boolean isPaused = false;
    /**
     * True only when service, accessibility and speak notifications are all on and nothing is
     * paused.
     */
    boolean state = false;
    boolean speakNotificationEnabled = false;
    PendingIntent resultPendingIntent = null;

    @Override
    public void onTileAdded() {
        super.onTileAdded();
        setTilePresent(true);
        updateTile();
    }

    @Override
    public void onStartListening() {
        super.onStartListening();
        // Loads the preferences here because the tile may start listening without onTileAdded ever
        // running in this instance.
        sharedPreferences = getSharedPreferences();
        if(!tilePresent) setTilePresent(true);
        tileListening = true;
        updateTile();
    }

    @Override
    public void onStopListening() {
        tileListening = false;
        super.onStopListening();
    }

    @Override
    public void onClick() {
        // Branch order matters: a pending launch wins, then unpausing, then turning speak
        // notifications on, and the softkey is sent only when every flag is already on. Example:
        // when paused with everything else enabled, intentAction is null, so the click just clears
        // Paused.Enable.
        try {
            sharedPreferences = getSharedPreferences();
            // From Android 14 (UPSIDE_DOWN_CAKE) the tile launches through the PendingIntent that
            // updateStatus built alongside intentAction.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE && resultPendingIntent != null) {
                startActivityAndCollapse(resultPendingIntent);
            }else if(intentAction != null ){
                startActivityAndCollapse(intentAction);
            }else if(isPaused) {
                toglePause();
            }else if(!speakNotificationEnabled) {
                toglenotifications();
            }else{
                startServiceCommand(makeAction( "ar.com.wd.wdservice.SEND", "softkey"));

            }
            // Whichever branch ran, the app's service is restarted when the preferences say it
            // should be on but it is not running.
            if(isServiceEnable && !WDApplication.isRunning()){
                startServiceCommand(makeAction( "ar.com.wd.wdservice.RESTART", null));
            }
            // Recomputes from the preferences so the tile reflects a flag that was just toggled.
            updateTile();
        } catch (Exception e) {
        }
        super.onClick();
    }

    @Override
    public void onTileRemoved() {
        super.onTileRemoved();
        setTilePresent(false);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // A null intent is mapped to the string "null" so the equals check needs no null guard.
        // Only the DUMMY action triggers keepAlive, and START_STICKY asks the system to recreate
        // the service if it is killed.
        if ("ar.com.wd.wdservice.DUMMY".equals((null == intent) ? "null" : intent.getAction())) {
            keepAlive();
        }
        return START_STICKY;
    }

    // Change the tile to match the service status.
    public void updateTile() {
        // getQsTile returns null when the tile is not bound, and then nothing is computed or
        // drawn.
        Tile tile = this.getQsTile();
        if (tile != null) {
            updateStatus();
            tile.setState(state ? Tile.STATE_ACTIVE : Tile.STATE_INACTIVE);
            tile.setLabel(Label);
            tile.setContentDescription(Label + " " + Text);
            // An icon id of zero falls back to the launcher icon.
            tile.setIcon(Icon.createWithResource(this, icon==0?R.drawable.ic_launcher:icon));
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
                tile.setSubtitle(Text);
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) tile.setStateDescription(Label + " " + Text);
                // On Android 14 and later, clearing the click activity makes taps reach onClick
                // rather than launching an activity directly.
                if(Build.VERSION.SDK_INT > Build.VERSION_CODES.TIRAMISU) tile.setActivityLaunchForClick(null);
            }
            tile.updateTile();
        }
    }

    public  void updateStatus() {
        // Every output field is reset first, so a stale intent or label from an earlier state does
        // not carry over.
        intentAction = null;
        resultPendingIntent = null;
        Label = null;
        Text = null;
        icon = R.drawable.ic_launcher;
        try {
            // Without preferences, the enable flag falls back to the service's static field, while
            // pause and speak notifications default to off.
            isServiceEnable = sharedPreferences != null ? sharedPreferences.getBoolean("WDService.Enable", true) : WDService.isServiceEnable;
            isPaused = sharedPreferences != null ? sharedPreferences.getBoolean("Paused.Enable", false) : false;
            speakNotificationEnabled = sharedPreferences != null ? sharedPreferences.getBoolean("SpeakNotification.Enable", false) : false;
            isAccEnable = utilUI.isServiceEnable(this);
            state = isServiceEnable  && isAccEnable && !isPaused && speakNotificationEnabled;
            // The checks run in priority order: a disabled service hides every other state, then
            // missing accessibility, then pause.
            if (!isServiceEnable) {
                Label = "WDService";
                Text =  getString(R.string.service_disable);
                icon= R.drawable.ic_action_bad;
                intentAction = new Intent(this, SettingsActivity.class);
            } else if (!isAccEnable) {
                Label = getString(R.string.tit_accesibilidad);
                Text = getString(R.string.sum_buttons_off);
                icon= R.drawable.ic_action_ic_accessibility_bad;
                intentAction = WDService.getConfigAction(this);
            } else {
                if(isPaused) {
                    Label = getString(R.string.tit_paused);
                    Text = getString(R.string.sum_paused_on);
                    icon = R.drawable.ic_action_pause;
                }else{
                    Label = getString(R.string.tit_speaknotification);
                    Text = speakNotificationEnabled ? getString(R.string.sum_speaknotification_on) : getString(R.string.sum_speaknotification_off) ;
                    icon = speakNotificationEnabled ? R.drawable.ic_action_play_over_video_white : R.drawable.ic_action_pause_over_video_white;
                }
            }

            // When fully active, the generic app label and launcher icon replace whatever the
            // speak-notification branch set.
            if(state) {
                Label = getString(R.string.app_description);
                Text = getString(R.string.habla) + "/" + getString(R.string.buttonCancel) ;
                icon = R.drawable.ic_launcher;
            }
            if(intentAction != null) {
                // NEW_TASK is needed to start an activity from a service context. The
                // PendingIntent wraps the same intent for the Android 14 launch path.
                intentAction.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                resultPendingIntent = PendingIntent.getActivity(this, 0, intentAction, piFlag);
            }
        } catch (Exception e){
        }

    }


    /**
     * Both toggles do nothing when no preferences are available, so the in-memory flag stays equal
     * to the stored one.
     */
    public void toglenotifications(){
        if(sharedPreferences != null) {
            speakNotificationEnabled = !speakNotificationEnabled;
            sharedPreferences.edit().putBoolean("SpeakNotification.Enable", speakNotificationEnabled).apply();
        }
    }

    public void toglePause(){
        if(sharedPreferences != null) {
            isPaused = !isPaused;
            sharedPreferences.edit().putBoolean("Paused.Enable", isPaused).apply();
        }
    }

    public void setTilePresent(boolean present){
        // Called for its side effect of loading the preferences lazily; the field stays unchanged
        // if they cannot be obtained.
        getSharedPreferences();
        if(sharedPreferences != null) {
            tilePresent = present;
            sharedPreferences.edit().putBoolean("TilePresent", present).apply();
        }
    }

    public mySharedPreferences getSharedPreferences(){
        if(sharedPreferences == null) sharedPreferences = WDApplication.getSharedPreferences();
        return sharedPreferences;
    }

    public Intent makeAction(String action, String mensaje){
        // setPackage limits the implicit action to this app's own package. The message is stored
        // under both EXTRA_TEXT and the texto key, so a receiver reading either key finds it.
        Intent intentAction = new Intent(action)
                .setPackage(getPackageName());
        if(mensaje != null){
            intentAction.putExtra(Intent.EXTRA_TEXT, mensaje);
            intentAction.putExtra("texto", mensaje);
        }
        return intentAction ;
    }

    // Launches the dummy activity from the tile, only while the tile is present.
    public boolean keepAlive(){
        boolean ret = false;
        // Either the field or the stored flag is enough, since a recreated service starts with the
        // field at false.
        if(!tilePresent && !getSharedPreferences().getBoolean("TilePresent", false)) return false;
        try {
            Intent myIntent = new Intent(this, DummyActivity.class);
            myIntent.addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK |
                            Intent.FLAG_ACTIVITY_CLEAR_TASK |
                            Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            myIntent.putExtra("restart", false);
            myIntent.setAction("ar.com.wd.wdservice.DUMMY");

            // Uses the PendingIntent overload of startActivityAndCollapse from Android 14, and the
            // plain Intent form below that.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, myIntent, piFlag);
                startActivityAndCollapse(pendingIntent);
            }else startActivityAndCollapse(myIntent);
            // True only when the launch call returned without throwing.
            ret = true;
        } catch (Exception e) {
        }
        return ret;
    }



    public boolean startServiceCommand(Intent intent){
        return WDApplication.startServiceCommand(this, intent);
    }
}
