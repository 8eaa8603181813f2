/*
 * Runs the settings screen of the service. It loads the preference tree and copies stored values
 * into summaries, icons and check states. It reacts to stored changes with rules that tie switches
 * together and ask for the permissions a switch needs. onStart runs init once per fragment, does a
 * full refreshPreferences, installs the click and change listeners, and then starts updateTask.
 * That task hops to the UI thread step by step to tag installed apps, add a checkbox trio for each
 * new app, prune Detail and Short entries, and hide apps it could not resolve. Preferences taken
 * out of the tree are parked in savedPreference by key so the same objects can be put back,
 * because findPreference no longer finds them. The static isUpdating flag makes
 * onSharedPreferenceChanged ignore writes made during a rebuild, and updateDone decides whether
 * onStop reports changed data to the backup service.
 */
package ar.com.wd.wdservice;

import android.Manifest;
import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
import android.app.backup.BackupManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.MultiSelectListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;
import android.provider.ContactsContract;
import android.speech.RecognizerIntent;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.FutureTask;

/**
 * Acts as the listener for stored changes and for long presses on every preference list it is
 * attached to; a long press opens a help dialog for the pressed item.
 */
public class SettingsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener, AdapterView.OnItemLongClickListener {
    final static public boolean DEBUGGABLE = false;

    public final static String TAG = "SettingsFragment";
    /**
     * init compares the time since lastUpdated with this span; once it is exceeded, depura turns
     * on and the rebuild purges stale per-app keys.
     */
    public static final long UPDATE_TIME = 7776000000L; // (1000L * 60 * 60 * 24 * 90);  3 meses en milisegundos
    /**
     * isInit lets onStart call init only once per fragment, because onCreate resets it. isUpdating
     * is true from the start of a rebuild until it ends or is cancelled. updateDone is true only
     * after a rebuild that returned true while the service was still running.
     */
    public static boolean isInit = false, updateDone, isUpdating;
    /**
     * Records the stage where the last rebuild failed: 1 to 6 from the doInBackground counter, 9
     * after a cancel, 0 when no error was recorded. onPostExecute puts it in the summary when a
     * rebuild fails.
     */
    public static int errUpdate;
    /**
     * Holds the context of the latest fragment created and is null after onDestroy, so
     * getStringLocale depends on a live fragment.
     */
    public static Context myContext;    // Usado por getStringLocale
    /**
     * Filled from the application in onStart or init and cleared in onDestroy. While it is null,
     * isRunning is false and the listener methods do nothing.
     */
    public mySharedPreferences sharedPreferences = null;
    public myConfiguration configuration = null;
    /**
     * Snapshot of stored entries taken by updatePrefMap. updateAllIconsDependences walks it and
     * reads each element as a Map.Entry whose key is a String.
     */
    public Set<?> perfMap = null;
    /**
     * isActive is set in onCreate, onResume and onStart and cleared in onStop and onDestroy.
     * depura is set by init when stale keys are to be purged. preferenceChanged tells onStop
     * whether to notify the backup service.
     */
    public boolean isActive = false, depura = false, preferenceChanged = false;
    /**
     * The current rebuild. onStart starts a new one only when none exists or the last one was
     * cancelled. A finished one is restarted from onChangePreference when the service reports
     * itself initialized.
     */
    public updateTask updateIcons = null;
    /**
     * App entries whose app setIcon could not resolve or found disabled. updateAllIcons fills the
     * list, and showDependences later removes these entries from the visible category.
     */
    public CopyOnWriteArrayList<Preference> prefList = new CopyOnWriteArrayList<>();
    /**
     * Preferences removed from the tree, keyed by preference key. Hidden dependents and Detail or
     * Short entries are restored from here because findPreference cannot reach them once detached.
     */
    HashMap<String, Preference> savedPreference = new HashMap<>();
    /**
     * Last known accessibility state. refreshPreferences changes the icon only when the state read
     * now differs from this value.
     */
    public boolean isAccEnable = false;
    /**
     * Device features read in init. They decide which switches are enabled and which permission
     * entries setPermissionkeys adds.
     */
    public boolean hasCamera = false, hasTelephony = false, hasBluetooth = false;
    /**
     * Request code passed to requestPermissions; onRequestPermissionsResult only broadcasts
     * results that carry this code.
     */
    private final int REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS = 200;
    /**
     * Maps a switch key to the permissions it needs, joined with newlines. setPermissionkeys fills
     * it, and validatePermission splits each value and requests any permission not yet granted.
     */
    public HashMap<String, String> permKeys = new HashMap<>();

    /**
     * Static so that the static updateTask can reach the fragment, and weak so that a running task
     * does not keep a finished fragment alive. onDestroy nulls it, so any later task callback
     * returns early.
     */
    private static WeakReference<SettingsFragment> fragmentReference = null;

    public static SettingsFragment newInstance() {
        return new SettingsFragment();
    }

    /**
     * Rebuilds the per-app notification lists. Each step that changes the tree runs on the UI
     * thread and is awaited, so the steps keep their order. isRunning is checked again between
     * steps, so onStop, onDestroy or turning the service off ends the work at the next check.
     */
    private static class updateTask extends AsyncTask<Void, Long, Boolean> {
        /**
         * Read again from fragmentReference in each callback, because the fragment may be gone
         * between onPreExecute, doInBackground and onPostExecute.
         */
        public SettingsFragment settingsFragment = null;

        /**
         * Runs a step that changes the preferences on the UI thread, where the lists that show
         * them are told of the change, and waits for it.
         */
        private void runOnUiThread(Runnable step) throws Exception {
            // FutureTask.get blocks this worker thread until the step has run on the UI thread. An
            // exception thrown by the step comes back wrapped in an ExecutionException and lands
            // in the catch of doInBackground.
            FutureTask<Void> task = new FutureTask<>(step, null);
            // If the fragment is no longer attached, getActivity returns null and this call
            // throws, which also ends the rebuild as a failure at the current stage.
            settingsFragment.getActivity().runOnUiThread(task);
            task.get();
        }

        /**
         * Combines the task's own cancel flag with the fragment state, so either a cancel or the
         * fragment going inactive stops further steps.
         */
        public boolean isRunning() {
            return !isCancelled() && settingsFragment != null && settingsFragment.isRunning();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            settingsFragment = fragmentReference != null ? fragmentReference.get() : null;
            if (settingsFragment == null || !isRunning())
                return false;
            // Set before the first step, so onSharedPreferenceChanged ignores every write the
            // steps make, such as the defaults setAppList stores and the keys the purge removes.
            updateDone = false;
            isUpdating = true;
            // Numbers the stage for errUpdate: 1 tags the icons, 2 adds apps, 3 takes the snapshot
            // and prunes dependents, 4 takes the purge snapshot, 5 hides unresolved apps, 6 does
            // the final refresh. For example, an exception in setAppList leaves ERROR (2) in the
            // summary.
            int where = 1;
            errUpdate = 0;

            if (settingsFragment != null && isRunning()) {
                try {
                    // First stage: tags each existing app entry with its real icon and label, and
                    // collects the ones it cannot resolve into prefList.
                    if (isRunning())
                        runOnUiThread(settingsFragment::updateAllIcons);

                    where++;
                    // Second stage: adds entries for installed apps that have none yet. The
                    // snapshot below is taken after this step, and so after the defaults it
                    // stores.
                    if (isRunning())
                        runOnUiThread(settingsFragment::setAppList);

                    where++;
                    // Runs on the worker thread because it only reads stored values and does not
                    // touch the preference tree.
                    if (isRunning())
                        settingsFragment.updatePrefMap();

                    // Fits each Detail and Short entry in the snapshot to the state of its main
                    // entry and takes out the ones whose main entry is off.
                    if (isRunning())
                        runOnUiThread(settingsFragment::updateAllIconsDependences);

                    where++;
                    // With depura the previous step may have removed keys, so the map is read
                    // again and later readers do not see the purged keys.
                    if (settingsFragment.depura && isRunning())
                        settingsFragment.updatePrefMap();

                    where++;
                    // Removes the entries collected in the first stage from the visible app
                    // category.
                    if (isRunning())
                        runOnUiThread(() -> settingsFragment.showDependences(false));

                    where++;
                    // This call is not guarded by isRunning.
                    runOnUiThread(() -> settingsFragment.refreshPreferences(settingsFragment.sharedPreferences, false));
                    // Success also needs the service to still be running after the last step. A
                    // stop during the final refresh yields false and the red error summary.
                    return isRunning();

                } catch (Exception e) {
                    // Keeps the stage counter at the step that threw, so the summary names where
                    // the rebuild stopped.
                    errUpdate = where;
                }
            }
            return false;
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before the work starts. It locks both app screens so they
            // cannot be opened mid-rebuild, and paints the app screen summary red as a busy mark.
            try {
                settingsFragment = fragmentReference != null ? fragmentReference.get() : null;
                if (settingsFragment == null || !settingsFragment.isRunning())
                    return;
                PreferenceScreen pref = (PreferenceScreen) settingsFragment.findPreference("NotificacionesAplicaciones");
                if (pref != null) {
                    pref.setSelectable(false);
                    if (isRunning()) {
                        // Colors the whole current summary; onPostExecute later colors it grey on
                        // success or prefixes an error.
                        SpannableStringBuilder span = new SpannableStringBuilder(pref.getSummary());
                        span.setSpan(new ForegroundColorSpan(Color.RED), 0, span.length(), 0);
                        pref.setSummary(span);
                        span = null;
                    }
                    pref = null;
                }
                pref = (PreferenceScreen) settingsFragment.findPreference("msg_Config");
                if (pref != null)
                    pref.setSelectable(false);

            } catch (Exception ignored) {
            }
        }

        @Override
        protected void onCancelled(Boolean result) {
            // AsyncTask calls this instead of onPostExecute after a cancel, so the busy flag is
            // cleared here. updateDone keeps the false that doInBackground set at its start, if it
            // started.
            isUpdating = false;
            errUpdate = 9;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            try {
                // The fragment may have been destroyed while the work ran; then only the finally
                // block runs and resets the flags.
                settingsFragment = fragmentReference != null ? fragmentReference.get() : null;
                if (settingsFragment == null || !settingsFragment.isRunning())
                    return;

                PreferenceScreen pref = (PreferenceScreen) settingsFragment.findPreference("NotificacionesAplicaciones");
                if (pref != null) {
                    CharSequence summary = pref.getSummary();
                    // Example: after a failure at stage 2 with summary S, the summary reads ERROR
                    // (2) - S in red and both screens stay locked. On success the same text turns
                    // grey and both screens unlock.
                    int color = result ? Color.GRAY : Color.RED;
                    SpannableStringBuilder span = new SpannableStringBuilder(!result ? "ERROR (" + errUpdate + ") - " + summary : summary);
                    span.setSpan(new ForegroundColorSpan(color), 0, span.length(), 0);
                    pref.setSummary(span);
                    span = null;
                    pref.setSelectable(result);
                }
                pref = (PreferenceScreen) settingsFragment.findPreference("msg_Config");
                if (pref != null)
                    pref.setSelectable(result);

            } catch (Exception ignored) {
            } finally {
                // In finally so the flags are reset even when the fragment is gone or updating the
                // UI throws.
                isUpdating = false;
                // A result that was true but came while the service was turned off still counts as
                // not done, so later changes are not reported for backup.
                updateDone = result && isRunning();
            }
        }
    }


    /**
     * Loads the preference tree and points it at the application's store. Errors are swallowed,
     * which can leave the screen without its tree.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // Writes the XML defaults into the package-named preference file. With readAgain
            // false, the platform does this only once, not on every creation.
            PreferenceManager.setDefaultValues(getActivity(), getActivity().getPackageName() + "_preferences", Context.MODE_PRIVATE, R.xml.preferences, false);

            // Adds the preference tree from the XML before the data store is set. The writes below
            // then point the tree at the application's store.
            addPreferencesFromResource(R.xml.preferences);

            isActive = true;
            // Resets state shared through statics, so this new fragment runs init again in onStart
            // and the task can find this instance rather than an older one.
            isInit = false;
            sharedPreferences = null;
            fragmentReference = null;
            myContext = getContext();
            // Makes preference widgets read and write through the application's store instead of
            // the default shared preferences file.
            getPreferenceManager().setPreferenceDataStore(WDApplication.getSharedPreferences());
            fragmentReference = new WeakReference<>(this);
            setHasOptionsMenu(true);

        } catch (Exception ign) {
        }
    }

    /**
     * Sets up the custom action bar for the root screen again after a configuration change.
     */
    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        setUpNestedScreen(getPreferenceScreen());
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            isActive = true;
            registerChangeListener();
            setUpNestedScreen(getPreferenceScreen());
        } catch (Exception ign) {
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        unRegisterChangeListener();
    }

    /**
     * Clears the static and shared references, so a task that is still running or getStringLocale
     * can no longer reach this fragment's context or store.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        utilUI.cancelDialog(null);
        isActive = false;
        perfMap = null;
        sharedPreferences = null;
        fragmentReference = null;
        myContext = null;
    }

    /**
     * Marks the fragment inactive before cancelling, so a step that is running stops at its next
     * isRunning check. Backup is requested only when preferenceChanged was set after a completed
     * rebuild.
     */
    @Override
    public void onStop() {
        isActive = false;
        if (updateIcons != null && updateIcons.getStatus() != AsyncTask.Status.FINISHED)
            updateIcons.cancel(true);
        unRegisterChangeListener();
        if (preferenceChanged)
            new BackupManager(getActivity()).dataChanged();
        super.onStop();
    }

    @Override
    public void onStart() {
        // The order matters: the store and configuration first, then init, which needs the store,
        // then a full refresh, then the listeners, and last the rebuild, whose final step repeats
        // a partial refresh.
        super.onStart();
        try {
            isActive = true;
            if (fragmentReference == null)
                fragmentReference = new WeakReference<>(this);
            if (sharedPreferences == null)
                sharedPreferences = WDApplication.getSharedPreferences();
            if (configuration == null)
                configuration = WDApplication.getConfiguration();

            // Passing true lets init show the welcome or release notes dialog.
            if (!isInit)
                init(true);

            refreshPreferences(sharedPreferences, true);
            setListeners();

            // A task that finished normally is not restarted here; only a missing task or one
            // cancelled by onStop leads to a new run.
            if (updateIcons == null || (updateIcons != null && updateIcons.isCancelled())) {
                updateIcons = new updateTask();
                updateIcons.execute();
            }
        } catch (Exception ign) {
        }
    }

    /**
     * Does nothing while the store is unset, for example after onDestroy.
     */
    public void registerChangeListener() {
        if (sharedPreferences != null)
            sharedPreferences.registerOnSharedPreferenceChangeListener(this);
    }

    public void unRegisterChangeListener() {
        if (sharedPreferences != null)
            sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        try {
            if (preference instanceof PreferenceScreen || preference instanceof PreferenceCategory) {
                // A notification screen opened while the rebuild runs shows the list built so far;
                // the rebuild changes it on the UI thread, so the open list follows it.
                setUpNestedScreen((PreferenceScreen) preference);
            }
        } catch (Exception ignored) {
        }
        return super.onPreferenceTreeClick(preferenceScreen, preference);
    }

    /**
     * Request codes: 1234 and 1235 are contact picks for the SMS and call SOS numbers; 1236 and
     * 1237 return from the voice search and voice command launchers started by the confirm
     * dialogs.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            switch (requestCode) {
                case 1234:
                case 1235:
                    if (resultCode == Activity.RESULT_OK) {
                        // The uri points at the picked phone row, and the query reads only its
                        // NUMBER column.
                        Uri uri = data.getData();
                        String[] projection = {ContactsContract.CommonDataKinds.Phone.NUMBER};

                        Cursor cursor = null;
                        try {
                            cursor = getActivity().getContentResolver().query(uri, projection, null, null, null);
                            if (cursor != null && cursor.moveToFirst()) {
                                int numberColumn = cursor.getColumnIndex(projection[0]);
                                String number = cursor.getString(numberColumn);
                                // A row without a number clears the field instead of leaving the
                                // old number.
                                if (number == null)
                                    number = "";
                                // The number is written only into the preference's EditText;
                                // nothing is stored by this method.
                                EditTextPreference prefNumber = (EditTextPreference) findPreference((requestCode == 1234) ? "SosSmsNumber" : "SosPhoneNumber");
                                prefNumber.getEditText().setText(number);
                            }
                        } finally {
                            // Closed in finally so the cursor is released even when the cast or
                            // the lookup throws.
                            if (cursor != null)
                                cursor.close();
                            cursor = null;
                        }
                    }
                    break;
                case 1236:
                case 1237:
                    // 1236 belongs to the long headset press option and its recognition activity;
                    // 1237 belongs to the Bluetooth headset option and its command activity.
                    String prefName = (requestCode == 1236) ? "HeadSetHookLong.Enable" : "BlueToothHeadSet.Enable";
                    Class aClass = (requestCode == 1236) ? voiceRecognitionaActivity.class : voiceCommandActivity.class;
                    CheckBoxPreference boxPref = (CheckBoxPreference) findPreference(prefName);
                    // Only RESULT_OK keeps the option on. A cancelled launcher turns the switch
                    // off, stores false and disables the matching component.
                    boolean checked = resultCode == Activity.RESULT_OK;
                    boxPref.setChecked(checked);
                    sharedPreferences.edit().putBoolean(boxPref.getKey(), checked).commit();
                    packageEnable(getActivity(), aClass, checked);
                    aClass = null;
                    boxPref = null;
                    break;
                default:
                    super.onActivityResult(requestCode, resultCode, data);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Ignores changes while the fragment is inactive or a rebuild runs. It reads from its own
     * store rather than the callback argument, and a partial refresh follows unless
     * onChangePreference reports the work done.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if (!isActive || isUpdating)
            return;
        try {
            if (!onChangePreference(this.sharedPreferences, key))
                refreshPreferences(this.sharedPreferences, false);

            // Recomputed on every handled change, so onStop's backup request depends on whether
            // the last rebuild had completed when the latest change arrived.
            preferenceChanged = updateDone;

        } catch (Exception ignored) {
        }
    }

    /**
     * Applies the rules tied to one changed key and then checks the permissions for that key. It
     * returns true only where the branch has finished all display work: Paused, SpeakNotification,
     * the blacklists, and per-app keys seen during a rebuild. Any other branch returns false, so
     * the caller runs a partial refresh.
     */
    public boolean onChangePreference(SharedPreferences sharedPreferences, String key) {
        boolean done = false;
        if (key == null)
            return false;

        try {
            Preference pref;
            String keyActual = key;

            // Both keys update the service switch icon. When the service has reported itself
            // initialized and the last rebuild is finished, a fresh rebuild starts so the app
            // lists match the running service.
            if (key.equalsIgnoreCase("WDService.Enable") || key.equalsIgnoreCase("WDService.Initialized")) {
                pref = findPreference("WDService.Enable");
                boolean checked = sharedPreferences.getBoolean("WDService.Enable", true);
                // The switch defaults to true here, while isRunning treats a missing value as
                // false.
                boolean isInitialized = checked && sharedPreferences.getBoolean("WDService.Initialized", false);
                if (pref != null) {
                    pref.setIcon(checked ? R.drawable.ic_action_good : R.drawable.ic_action_bad);
                    if (isInitialized && updateIcons != null && updateIcons.getStatus() == AsyncTask.Status.FINISHED) {
                        updateIcons = new updateTask();
                        updateIcons.execute();
                    }
                }
                pref = null;
            } else if (key.equalsIgnoreCase("Modo") || key.equalsIgnoreCase("ModoDetail")) {
                // Writes the numeric and label copies of the chosen mode, then redraws every
                // screen's list so any open nested screen shows the new summaries.
                setAudioMode(sharedPreferences, key);
                updateAll_PrefereneScreens(getPreferenceScreen());
            } else if (key.equalsIgnoreCase("Night.Enable") || key.equalsIgnoreCase("NightInUse.Enable") ||
                    key.equalsIgnoreCase("NightInitTime") || key.equalsIgnoreCase("NightEndTime") ||
                    key.equalsIgnoreCase("NightDays") || key.equalsIgnoreCase("NightMode")) {
                // The stored NightMode value is itself used as a preference key, and that key's
                // switch is re-read from the store.
                String nightKey = sharedPreferences.getString("NightMode", null);
                if (nightKey != null)
                    refreshPreference(sharedPreferences, nightKey);
                updateAll_PrefereneScreens(getPreferenceScreen());
            } else if (key.equalsIgnoreCase("Reunion.Enable")) {
                // Meeting mode shows Silence and Favorites with the same check state. This
                // five-argument form stores nothing.
                boolean isReunion = sharedPreferences.getBoolean("Reunion.Enable", false);
                setCheckPreference(sharedPreferences, "Silencio.Enable", true, isReunion, false);
                setCheckPreference(sharedPreferences, "Favoritos.Enable", true, isReunion, false);
            } else if (key.equalsIgnoreCase("Silencio.Enable") || key.equalsIgnoreCase("Favoritos.Enable")) {
                // Turning off either of them shows the meeting switch as off, without storing it.
                boolean checked = sharedPreferences.getBoolean(key, false);
                if (!checked)   // apagado
                    setCheckPreference(sharedPreferences, "Reunion.Enable", true, checked, false);
            } else if (key.equalsIgnoreCase("SpeakNotificationVolume") || key.equalsIgnoreCase("SpeakNotificationVolumeSpeaker") ||
                    key.equalsIgnoreCase("SpeakNotificationVolumeBT")  || key.equalsIgnoreCase("SpeakNotificationVolumeGain")) {
                // Stored volumes are steps of ten percent: 5 becomes 50. The text is broadcast for
                // speaking, so the user hears a sample at the new level.
                int value = sharedPreferences.getInt(key, 5) * 10;
                String text = key.equalsIgnoreCase("SpeakNotificationVolumeGain") ? getString(R.string.sum_speaknotificationfactor) + " " + value + " %" : getString(R.string.volumen) + value + " %";
                sendAction(findPreference(key).getContext(), "ar.com.wd.wdservice.SPEAK", text);
            } else if (key.equalsIgnoreCase("SpeechRecognition.Enable") || key.equalsIgnoreCase("SpeechRecognitionGoogle.Enable")) {
                // Only one recognizer may show as on: turning one on shows the other as off,
                // without storing it.
                boolean checked = sharedPreferences.getBoolean(key, false);
                if (checked)
                    setCheckPreference(sharedPreferences, key.equalsIgnoreCase("SpeechRecognition.Enable") ? "SpeechRecognitionGoogle.Enable" : "SpeechRecognition.Enable", true, !checked, false);
            } else if (key.equalsIgnoreCase("Paused.Enable")) {
                // Paused uses the pause icon and a red summary while on, so the paused state
                // stands out.
                boolean checked = sharedPreferences.getBoolean(key, false);

                Preference preference = findPreference(key);
                if (preference != null) {
                    refreshPreference(sharedPreferences, preference.getKey());
                    preference.setIcon(checked ? R.drawable.ic_action_pause : R.drawable.ic_action_play);
                    if (checked && preference instanceof SwitchPreference) {
                        SpannableStringBuilder span = new SpannableStringBuilder(((SwitchPreference) preference).getSummaryOn());
                        span.setSpan(new ForegroundColorSpan(Color.RED), 0, span.length(), 0);
                        ((SwitchPreference) preference).setSummaryOn(span);
                        span = null;
                    }
                    done = true;
                }
                preference = null;
            } else if (key.equalsIgnoreCase("SpeakNotification.Enable")) {
                // Reversed compared with Paused: the red summary marks speaking turned off.
                boolean checked = sharedPreferences.getBoolean(key, false);
                Preference preference = findPreference(key);
                if (preference != null) {
                    refreshPreference(sharedPreferences, preference.getKey());
                    preference.setIcon(checked ? R.drawable.ic_action_play_over_video : R.drawable.ic_action_pause_over_video);
                    if (!checked && preference instanceof SwitchPreference) {
                        SpannableStringBuilder span = new SpannableStringBuilder(((SwitchPreference) preference).getSummaryOff());
                        span.setSpan(new ForegroundColorSpan(Color.RED), 0, span.length(), 0);
                        ((SwitchPreference) preference).setSummaryOff(span);
                        span = null;
                    }
                    done = true;
                }
                preference = null;
            } else if (key.equalsIgnoreCase("HeadsetOnly.Enable")) {
                boolean checked = sharedPreferences.getBoolean(key, false);
                if (checked) {
                    pref = findPreference("ModoDetail");
                    // ModeDetail is the numeric copy written by setAudioMode. When its lowest bit
                    // is clear, ModoDetail is set to the modo_auriculares value, which is also
                    // parsed as the list index. For example, mode 2 is replaced and mode 3 is
                    // kept.
                    int currentMode = sharedPreferences.getInt("ModeDetail", 0);
                    if (pref != null && (currentMode & 1) != 1) {
                        String newMode = getString(R.string.modo_auriculares);
                        int valuePos = Integer.parseInt(newMode);
                        ((ListPreference) pref).setValueIndex(valuePos);
                        sharedPreferences.edit().putString("ModoDetail", newMode).commit();
                    }
                }
                // The device list is usable only with headset-only on and at least one paired
                // device listed as an entry.
                pref = findPreference("bluetooth_macs");
                if (pref != null) {
                    if (pref instanceof MultiSelectListPreference) {
                        CharSequence[] entries = ((MultiSelectListPreference) pref).getEntries();
                        checked &= entries != null && entries.length > 0;
                    }
                    pref.setEnabled(checked);
                }
                // The permission check below runs under the device list key instead of the switch
                // key.
                keyActual = "bluetooth_macs";
            } else if (key.equalsIgnoreCase("bluetooth_macs")) {
                // Copies the names of the chosen devices into bluetooth_address for the summary.
                setBluetoothMac(sharedPreferences, key);
            } else if (key.equalsIgnoreCase("BlacklistSender") || key.equalsIgnoreCase("BlacklistWords")) {
                // Shows the trimmed list as the summary; done is true even if the preference is
                // missing.
                pref = findPreference(key);
                if (pref != null) {
                    String text = sharedPreferences.getString(key, "").trim();
                    pref.setSummary(text);
                    text = null;
                }
                done = true;
            } else if (key.startsWith("Applic.")) {
                // Replaces a typed app name with the label of the installed app it matches.
                setApplic(key);
            } else if (key.startsWith("Notificaciones.") && key.endsWith(".Enable") && !key.contains(".default.") && !key.equalsIgnoreCase("Notificaciones.Enable")) {
                // agregar o quitar las preferencias Detail y Short de la aplicacion
                if (!isUpdating)
                    updateNotification(key);
                else
                    done = true;
            } else if (key.equalsIgnoreCase("Hora.Enable")) {
                // Each switch shows or hides the entries that depend on it inside its category;
                // hidden entries are parked in savedPreference.
                hideShowPreference("prefix_hora", key, "NotificacionesAvisos");
                hideShowPreference("sufix_hora", key, "NotificacionesAvisos");
            } else if (key.equalsIgnoreCase("AutoAnswer.Enable")) {
                hideShowPreference("AutoAnswerMode", key, "AutoAnswerModo");
            } else if (key.equalsIgnoreCase("Llamadas.missed.Enable")) {
                hideShowPreference("prefix_llamadas_missed", key, "AutoAnswerModo");
            } else if (key.equalsIgnoreCase("Llamadas.BT.Enable")) {
                hideShowPreference("Llamadas.BTSpeaker.Enable", key, "AutoAnswerModo");
            } else if (key.equalsIgnoreCase("Llamadas.repeat.Enable")) {
                hideShowPreference("Llamadas.repeatcount", key, "AutoAnswerModo");
            }
            // Asks for any missing permission the key needs, but only while its switch is stored
            // as on.
            validatePermission(sharedPreferences, keyActual);
            pref = null;
            keyActual = null;
        } catch (Exception e) {
        }
        return done;
    }

    /**
     * Rebuilds summaries, icons and checked states from the stored values. The screen and the
     * rebuild task both call it, on the UI thread. With refreshAll false, it stops
     * after the part that is cheap to redo.
     */
    public synchronized void refreshPreferences(SharedPreferences sharedPreferences, boolean refreshAll) {
        // Without a store nothing is refreshed. Any exception ends the refresh at that point
        // without an error.
        if (sharedPreferences == null)
            return;
        try {
            // Starts from the last known state, so the summary below still has a value when the
            // accessibility preference is missing.
            boolean checked = isAccEnable;
            Preference pref = findPreference("Accesibilidad");
            if (pref != null) {
                checked = isServiceEnable(pref.getContext());
                // The icon changes only when the state differs from the last one; the check state
                // is set every time.
                if (checked != isAccEnable)
                    pref.setIcon(checked ? R.drawable.ic_action_ic_accessibility : R.drawable.ic_action_ic_accessibility_bad);
                ((SwitchPreference) pref).setChecked(checked);
                isAccEnable = checked;
            }

            pref = findPreference("Notificaciones.Enable");
            if (pref != null && pref instanceof SwitchPreference) {
                SwitchPreference prefSwitch = ((SwitchPreference) pref);
                // The accessibility result, not the notification switch, picks the warning color;
                // checked then takes the switch state.
                boolean accEnabled = checked;
                int color = accEnabled ? Color.GRAY : Color.RED;
                checked = prefSwitch.isChecked();
                CharSequence cSummary = checked ? prefSwitch.getSummaryOn() : prefSwitch.getSummaryOff();
                String text = cSummary != null ? cSummary.toString().trim() : null;
                if (text != null && !text.isEmpty()) {
                    // Keeps only the first line so the warning added by an earlier refresh is
                    // replaced rather than added again. Example: On text\nwarning becomes On text,
                    // plus a new warning line only while accessibility is off, and only that line
                    // is red.
                    int lenBefore = text.indexOf('\n');
                    if (lenBefore != -1)
                        text = text.substring(0, lenBefore);
                    lenBefore = text.length();
                    text += accEnabled ? "" : ("\n" + getString(R.string.accesibilidadOff));
                    SpannableStringBuilder span = new SpannableStringBuilder(text);
                    if (!accEnabled)
                        span.setSpan(new ForegroundColorSpan(color), lenBefore, text.length(), 0);
                    if (checked)
                        prefSwitch.setSummaryOn(span);
                    else
                        prefSwitch.setSummaryOff(span);
                    span = null;
                }
                text = null;
                prefSwitch = null;
            }

            pref = findPreference("MyData");
            if (pref != null)
                pref.setSummary(sharedPreferences.getString("MyData", ""));

            pref = findPreference("MyName");
            if (pref != null)
                pref.setSummary(sharedPreferences.getString("MyName", ""));

            pref = findPreference("MyPhone");
            if (pref != null)
                pref.setSummary(sharedPreferences.getString("MyPhone", getString(R.string.unknown)));

            pref = findPreference("MyMail");
            if (pref != null)
                pref.setSummary(sharedPreferences.getString("MyMail", getString(R.string.noavailable)));

            pref = findPreference("MyDeviceId");
            if (pref != null)
                pref.setSummary(sharedPreferences.getString("MyDeviceId", getString(R.string.unknown)));

            pref = findPreference("GreetingName");
            if (pref != null) {
                // Without a greeting name, the first word of MyName is used: a stored First Last
                // shows First, and an empty result shows the none text.
                String name = sharedPreferences.getString("GreetingName", "");
                if (name.isEmpty()) {
                    name = sharedPreferences.getString("MyName", "");
                    if (!name.isEmpty()) {
                        String[] names = name.split(" ");
                        name = names[0];
                        names = null;
                    }
                }
                if (name == null)
                    name = "";
                pref.setSummary(name.trim().isEmpty() ? getStringLocale(R.string.none) : name);
            }

            pref = findPreference("prefix_sms");
            if (pref != null) {
                // An empty prefix shows the default text on a second line and resets the edit
                // field to empty.
                String text = sharedPreferences.getString("prefix_sms", "").trim();
                if (text != null && text.isEmpty()) {
                    text = getString(R.string.default_value) + "\n" + getStringLocale(R.string.newsms);
                    ((EditTextPreference) pref).setText("");
                }
                pref.setSummary(text);
            }

            pref = findPreference("prefix_llamadas");
            if (pref != null) {
                String text = sharedPreferences.getString("prefix_llamadas", "").trim();
                if (text != null && text.isEmpty()) {
                    text = getString(R.string.default_value) + "\n" + getStringLocale(R.string.newincall);
                    ((EditTextPreference) pref).setText("");
                }
                pref.setSummary(text);
            }

            pref = findPreference("prefix_unknownnumber");
            if (pref != null) {
                String text = sharedPreferences.getString("prefix_unknownnumber", "").trim();
                if (text != null && text.isEmpty()) {
                    text = getString(R.string.default_value) + "\n" + getStringLocale(R.string.unknownumber);
                    ((EditTextPreference) pref).setText("");
                }
                pref.setSummary(text);
            }

            pref = findPreference("prefix_llamadas_missed");
            if (pref != null) {
                String text = sharedPreferences.getString("prefix_llamadas_missed", "").trim();
                if (text != null && text.isEmpty()) {
                    text = getString(R.string.default_value) + "\n" + getStringLocale(R.string.missedcall);
                    ((EditTextPreference) pref).setText("");
                }
                pref.setSummary(text);
            }

            pref = findPreference("prefix_hora");
            if (pref != null) {
                String text = sharedPreferences.getString("prefix_hora", "").trim();
                if (text != null && text.isEmpty()) {
                    // Uses the application's resources when set, and the plural form for a
                    // quantity of 2 as the default hour prefix.
                    Resources res = WDApplication.myResources != null ? WDApplication.myResources : getResources();
                    text = res.getQuantityString(R.plurals.msg_hour, 2);
                    ((EditTextPreference) pref).setText(getString(R.string.empty_string));
                }
                // The title is cleared and its text moved into the first line of the summary,
                // above the value.
                text = getString(R.string.tit_prefix_hora) + "\n" + text;
                pref.setTitle("");
                pref.setSummary(text);
            }

            pref = findPreference("sufix_hora");
            if (pref != null) {
                String text = sharedPreferences.getString("sufix_hora", "").trim();
                text = getString(R.string.tit_sufix_hora) + "\n" + text;
                pref.setTitle("");
                pref.setSummary(text);
            }

            pref = findPreference("key_action_play");
            if (pref != null) {
                // The action word is shown in upper case; when empty, the localized default word
                // is shown.
                String text = sharedPreferences.getString("key_action_play", "").trim();
                if (text != null && text.isEmpty()) {
                    text = getStringLocale(R.string.action_play);
                    ((EditTextPreference) pref).setText("");
                }
                pref.setSummary(text.toUpperCase());
            }

            pref = findPreference("key_action_markread");
            if (pref != null) {
                String text = sharedPreferences.getString("key_action_markread", "").trim();
                if (text != null && text.isEmpty()) {
                    text = getStringLocale(R.string.action_markread);
                    ((EditTextPreference) pref).setText("");
                }
                pref.setSummary(text.toUpperCase());
            }

            pref = findPreference("key_action_reply");
            if (pref != null) {
                String text = sharedPreferences.getString("key_action_reply", "").trim();
                if (text != null && text.isEmpty()) {
                    text = getStringLocale(R.string.action_reply);
                    ((EditTextPreference) pref).setText("");
                }
                pref.setSummary(text.toUpperCase());
            }

            // These summaries show either the stored value or the given text after the last
            // separator in the summary, as setSummary does. Lists show the labels of their chosen
            // entries; the device list shows the names stored by setBluetoothMac.
            setSummary(sharedPreferences, "SosSmsNumber", null);
            setSummary(sharedPreferences, "SosPhoneNumber", null);
            setSummary(sharedPreferences, "EmergencyEnableWord", null);
            setSummary(sharedPreferences, "EmergencyDisableWord", null);
            setSummary(sharedPreferences, "bluetooth_macs", sharedPreferences.getString("bluetooth_address", ""));
            setSummary(sharedPreferences, "Applic.musica", null);
            setSummary(sharedPreferences, "Applic.radio", null);
            // The short and detailed notification screens show the labels of the audio modes that
            // apply to them.
            setSummary(sharedPreferences, "NotificacionesShort", getListPreferences("Modo"));
            setSummary(sharedPreferences, "NotificacionesDetail", getListPreferences("ModoDetail"));
            setSummary(sharedPreferences, "Modo", getListPreferences("Modo"));
            setSummary(sharedPreferences, "ModoDetail", getListPreferences("ModoDetail"));
            setSummary(sharedPreferences, "Notificaciones.Delay", getListPreferences("Notificaciones.Delay"));
            setSummary(sharedPreferences, "NotificationDeltaTime", getListPreferences("NotificationDeltaTime"));

            pref = findPreference("NotificationFormat");
            if (pref != null) {
                // With no format chosen, a red warning replaces the summary.
                String text = getListPreferences("NotificationFormat");
                if (text != null && !text.isEmpty())
                    pref.setSummary(text);
                else {
                    SpannableStringBuilder span = new SpannableStringBuilder(getString(R.string.notiTextEmpty));
                    span.setSpan(new ForegroundColorSpan(Color.RED), 0, span.length(), 0);
                    pref.setSummary(span);
                    span = null;
                }
            }

            // When night mode is on and not in use, the summary is the times, mode and days.
            // Example: start 22:00, end 07:00, mode Silence and days Mon, Tue give 22:00  07:00 -
            // Silence on the first line and Mon, Tue on the second. When in use, the switch's own
            // summary comes first.
            setSummary("NightMode", getListPreferences("NightMode"));
            pref = findPreference("Night.Enable");
            if (pref != null) {
                boolean nightEnabled = sharedPreferences.getBoolean("Night.Enable", false);
                String summary = getSummary("Night.Enable");
                String daysSummary = getListPreferences("NightDays");

                boolean daysExist = daysSummary != null && !daysSummary.isEmpty();
                boolean nightIn = sharedPreferences.getBoolean("NightInUse.Enable", false);
                if (nightEnabled) {
                    summary = nightIn ? summary + "  " : "";
                    summary += getSummary("NightInitTime") + "  " + getSummary("NightEndTime");
                    summary += " -  " + getListPreferences("NightMode");
                    summary += daysExist ? "\n" + daysSummary : "";
                }
                setSummary("Noche", summary);
                setSummary("NightDays", daysSummary);
                nightIn = false;
                daysExist = false;
                daysSummary = null;
                summary = null;
                nightEnabled = false;
            }
            pref = null;

            setSummary(sharedPreferences, "MediaDurationTime", getListPreferences("MediaDurationTime"));

            // Mobile data gates the two mobile options: each is enabled and shown as on only while
            // mobile data is on, and nothing is stored.
            boolean mobileEnabled = sharedPreferences.getBoolean("Mobile.Enable", false);
            setCheckPreference(sharedPreferences, "SpeechRecognition.mobile.Enable", mobileEnabled, mobileEnabled, false);
            setCheckPreference(sharedPreferences, "GeoMobile.Enable", mobileEnabled, mobileEnabled, false);
            String name = (sharedPreferences.getBoolean("SpeechRecognition.mobile.Enable", false) & mobileEnabled) ? getString(R.string.wifimobile) :  getString(R.string.wifi);
            setSummary(sharedPreferences, "SpeechRecognition.Enable", name);
            setSummary(sharedPreferences, "SpeechRecognitionGoogle.Enable", name);
            name = null;

            // The buttons option names the active recognizer, with the first taking precedence,
            // and is enabled only while one of them is on.
            boolean speechRecognition = sharedPreferences.getBoolean("SpeechRecognition.Enable", false);
            boolean speechRecognitionGoogle = sharedPreferences.getBoolean("SpeechRecognitionGoogle.Enable", false);
            boolean isSpeenchEnabled = sharedPreferences.getBoolean("SpeechRecognition.buttons.Enable", false);
            if (speechRecognition)
                setSummary(sharedPreferences, "SpeechRecognition.buttons.Enable", speechRecognition ? getString(R.string.tit_speechrecognition) : "");
            else if (speechRecognitionGoogle)
                setSummary(sharedPreferences, "SpeechRecognition.buttons.Enable", speechRecognitionGoogle ? getString(R.string.tit_speechrecognitiongoogle) : "");
            else
                setSummary(sharedPreferences, "SpeechRecognition.buttons.Enable", "");
            setCheckPreference(sharedPreferences, "SpeechRecognition.buttons.Enable", (speechRecognition | speechRecognitionGoogle), isSpeenchEnabled, false);

            setSummary(sharedPreferences, "AutoAnswerMode", getListPreferences("AutoAnswerMode"));
            setSummary(sharedPreferences, "Llamadas.repeatcount", getListPreferences("Llamadas.repeatcount"));

            // A blank stored voice command falls back to the localized default.
            String dovoice = sharedPreferences.getString("DoVoice", "");
            if (dovoice == null || (dovoice != null && dovoice.trim().isEmpty()))
                dovoice = getStringLocale(R.string.dovoice);
            setSummary(sharedPreferences, "DoVoice", dovoice);
            dovoice = null;

            // These two are cheap and stay in the partial refresh; everything below runs only with
            // refreshAll.
            setMsgConfig();
            setVolume();

            if (!refreshAll)
                return;

            // mobileEnabled is reused here to mean that Silence and Favorites are both on;
            // otherwise meeting mode is shown as off.
            mobileEnabled = sharedPreferences.getBoolean("Silencio.Enable", false);
            mobileEnabled &= sharedPreferences.getBoolean("Favoritos.Enable", false);
            if (sharedPreferences.getBoolean("Reunion.Enable", false)) {
                //  si no están activos los dos entonces la reunion debe estar apagada
                if (!mobileEnabled)
                    setCheckPreference(sharedPreferences, "Reunion.Enable", true, mobileEnabled, false);
            }

            // Same display rules as the Paused branch of onChangePreference, applied on a full
            // refresh.
            checked = sharedPreferences.getBoolean("Paused.Enable", false);
            pref = findPreference("Paused.Enable");
            if (pref != null) {
                refreshPreference(sharedPreferences, pref.getKey());
                pref.setIcon(checked ? R.drawable.ic_action_pause : R.drawable.ic_action_play);
                if (checked && pref instanceof SwitchPreference) {
                    SpannableStringBuilder span = new SpannableStringBuilder(((SwitchPreference) pref).getSummaryOn());
                    span.setSpan(new ForegroundColorSpan(Color.RED), 0, span.length(), 0);
                    ((SwitchPreference) pref).setSummaryOn(span);
                    span = null;
                }
            }

            checked = sharedPreferences.getBoolean("SpeakNotification.Enable", false);
            pref = findPreference("SpeakNotification.Enable");
            if (pref != null) {
                refreshPreference(sharedPreferences, pref.getKey());
                pref.setIcon(checked ? R.drawable.ic_action_play_over_video : R.drawable.ic_action_pause_over_video);
                if (!checked && pref instanceof SwitchPreference) {
                    SpannableStringBuilder span = new SpannableStringBuilder(((SwitchPreference) pref).getSummaryOff());
                    span.setSpan(new ForegroundColorSpan(Color.RED), 0, span.length(), 0);
                    ((SwitchPreference) pref).setSummaryOff(span);
                    span = null;
                }
            }

            // The switch shows on only if it is stored as on and the service component is not
            // disabled. The six-argument call writes the combined value back, so the store matches
            // the component.
            checked = sharedPreferences.getBoolean("WDService.Enable", false);
            pref = findPreference("WDService.Enable");
            if (pref != null) {
                checked &= isPackageEnable(pref.getContext(), WDService.class);
                setCheckPreference(sharedPreferences, pref.getKey(), checked, checked, true, true);
                pref.setIcon(checked ? R.drawable.ic_action_good : R.drawable.ic_action_bad);
                pref = null;
            }

            // Re-reads the real accessibility state, which the user changes outside the app, and
            // resets the title.
            pref = findPreference("Accesibilidad");
            if (pref != null) {
                boolean accEnabled = isServiceEnable(pref.getContext());
                isAccEnable = accEnabled;
                pref.setIcon(!accEnabled ? R.drawable.ic_action_ic_accessibility_bad : R.drawable.ic_action_ic_accessibility);
                pref.setTitle(getString(R.string.accesibilidad));
                ((SwitchPreference) pref).setChecked(accEnabled);
            }
            pref = null;

            Preference prefBlacklist = findPreference("BlacklistSender");
            if (prefBlacklist != null) {
                String text = sharedPreferences.getString("BlacklistSender", "").trim();
                prefBlacklist.setSummary(text);
            }

            prefBlacklist = findPreference("BlacklistWords");
            if (prefBlacklist != null) {
                String text = sharedPreferences.getString("BlacklistWords", "").trim();
                prefBlacklist.setSummary(text);
            }
            prefBlacklist = null;

            // A missing mode gets its default value. An existing one has its numeric and label
            // copies written again by setAudioMode.
            if (!sharedPreferences.contains("Modo"))
                sharedPreferences.edit().putString("Modo", getString(R.string.modo_normal)).commit();
            else
                setAudioMode(sharedPreferences, "Modo");

            if (!sharedPreferences.contains("AudioMode"))
                sharedPreferences.edit().putString("AudioMode", getString(R.string.Parlantes)).commit();

            if (!sharedPreferences.contains("ModoDetail"))
                sharedPreferences.edit().putString("ModoDetail", getString(R.string.modo_auriculares)).commit();
            else
                setAudioMode(sharedPreferences, "ModoDetail");

            if (!sharedPreferences.contains("AudioModeDetail"))
                sharedPreferences.edit().putString("AudioModeDetail", getString(R.string.Auriculares)).commit();

            if (!sharedPreferences.contains("NightMode"))
                sharedPreferences.edit().putString("NightMode", getString(R.string.night_silencio)).commit();
            if (!sharedPreferences.contains("NotificationDeltaTime"))
                sharedPreferences.edit().putString("NotificationDeltaTime", getString(R.string.time_siempre)).commit();

            setSummary(sharedPreferences, "ActivoSiempre.Enable", "");

            // Permission-guarded options are shown as on only if both stored as on and granted;
            // the stored value is left as it is.
            CheckBoxPreference prefCheck = (CheckBoxPreference) findPreference("SpeechRecognition.camera.Enable");
            if (prefCheck != null) {
                boolean permiso = checkPermission(prefCheck.getContext(), Manifest.permission.CAMERA);
                mobileEnabled = sharedPreferences.getBoolean("SpeechRecognition.camera.Enable", false);
                boolean checkPermiso = permiso & mobileEnabled;
                prefCheck.setEnabled(hasCamera);
                prefCheck.setChecked(checkPermiso);
            }
            prefCheck = null;

            SwitchPreference prefSwitch = (SwitchPreference) findPreference("Geo.Enable");
            if (prefSwitch != null) {
                Context context = prefSwitch.getContext();
                boolean permiso = checkPermission(context, Manifest.permission.ACCESS_FINE_LOCATION);
                // Either location permission is enough; for example, with only coarse location
                // granted and Geo stored as on, the switch shows as on.
                permiso |= checkPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION);
                mobileEnabled = sharedPreferences.getBoolean("Geo.Enable", false);
                boolean checkPermiso = permiso & mobileEnabled;
                prefSwitch.setChecked(checkPermiso);
            }
            prefSwitch = null;

            prefSwitch = (SwitchPreference) findPreference("BlueTooth.Enable");
            if (prefSwitch != null) {
                // BLUETOOTH_CONNECT exists from Android 12 (S) on; before that no permission is needed.
                boolean permiso = Build.VERSION.SDK_INT < Build.VERSION_CODES.S || checkPermission(prefSwitch.getContext(), "android.permission.BLUETOOTH_CONNECT");
                mobileEnabled = sharedPreferences.getBoolean("BlueTooth.Enable", false);
                boolean checkPermiso = permiso & mobileEnabled;
                // Disabled on devices without the Bluetooth feature, whatever is stored.
                prefSwitch.setEnabled(hasBluetooth);
                prefSwitch.setChecked(checkPermiso);
            }
            prefSwitch = null;

            // Checks again that this app still handles the voice launch; this may open the confirm
            // dialog during a full refresh.
            if (sharedPreferences.getBoolean("HeadSetHookLong.Enable", false))
                checkHeadSetHookListener(findPreference("HeadSetHookLong.Enable"));

            if (sharedPreferences.getBoolean("BlueToothHeadSet.Enable", false))
                checkBlueToothListener(findPreference("BlueToothHeadSet.Enable"));

            pref = findPreference("MyBackup");
            if (pref != null) {
                // Shows the last backup time in the localized full date format, or a waiting
                // message while lastBackup is 0.
                long backup = sharedPreferences.getLong("lastBackup", 0);
                pref.setSummary(backup > 0 ? new SimpleDateFormat(getStringLocale(R.string.formato_fecha_full), WDService.getDefaultLocale()).format(new Date(backup)) : getString(R.string.backupwaitmsg));
            }
            pref = null;

            // Keeps the bluetooth_address copy in step with the stored device set.
            setBluetoothMac(sharedPreferences, "bluetooth_macs");

            hideShowPreference("prefix_hora", "Hora.Enable", "NotificacionesAvisos");
            hideShowPreference("sufix_hora", "Hora.Enable", "NotificacionesAvisos");
            hideShowPreference("AutoAnswerMode", "AutoAnswer.Enable", "AutoAnswerModo");
            hideShowPreference("prefix_llamadas_missed", "Llamadas.missed.Enable", "AutoAnswerModo");
            hideShowPreference("Llamadas.BTSpeaker.Enable", "Llamadas.BT.Enable", "AutoAnswerModo");
            hideShowPreference("Llamadas.repeatcount", "Llamadas.repeat.Enable", "AutoAnswerModo");

            // The keep alive option appears only from Android 12 (S) on.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                showPreference("keepAlive.Enable", "Generales");
            else
                hidePreference("keepAlive.Enable", "Generales");

        } catch (Exception e) {
        }
    }

    /**
     * Installs the click and change listeners. It runs on each onStart, and each setter replaces
     * the listener set before.
     */
    public void setListeners() {
        setSosListener("SosSmsNumber", 1234);
        setSosListener("SosPhoneNumber", 1235);
        setHeadSetHookListener();
        setBlueToothListener();
        setWDServiceListener();
        setHeadsetOnlyListener();
        setPauseListener();
        setAccesibilityListener();
        setBackupListener();
    }

    /**
     * For each messaging app, shows its group option only when that app's notification entry
     * exists.
     */
    public void setMsgConfig() {
        try {
            PreferenceScreen prefScreen = (PreferenceScreen) findPreference("msg_Config");
            if (prefScreen == null)
                return;
            setMessageGroup("telegram", null, prefScreen);
            setMessageGroup("whatsapp", null, prefScreen);
            setMessageGroup("messenger", "messenger_facebook", prefScreen);
            setMessageGroup("hangouts", null, prefScreen);
            setMessageGroup("chat", null, prefScreen);
        } catch (Exception ign) {
        }
    }

    /**
     * The group key is appName.groups.Enable and the app entry key is
     * Notificaciones.entryName.Enable. For example, messenger depends on
     * Notificaciones.messenger_facebook.Enable. The option is enabled only while that app entry is
     * checked.
     */
    public void setMessageGroup(String appName, String entryName, PreferenceScreen prefScreen) {
        try {
            String prefKey = appName + ".groups.Enable";
            if (entryName == null)
                entryName = appName;
            Preference pref;
            Preference appGroup;
            appGroup = findPreference("Notificaciones." + entryName + ".Enable");
            boolean enable = appGroup != null ? ((CheckBoxPreference) appGroup).isChecked() : false;
            pref = findPreference(prefKey);
            // Detached and parked when the app has no entry; put back from savedPreference when
            // the entry appears again.
            if (pref != null && appGroup == null) {
                prefScreen.removePreference(savePreference(pref));
                pref = null;
            } else if (pref == null && appGroup != null) {
                pref = restorePreference(prefKey);
                prefScreen.addPreference(pref);
            }
            if (pref != null)
                pref.setEnabled(enable);
            pref = null;
        } catch (Exception ign) {
        }
    }

    /**
     * A parent key that is not stored counts as off, so its dependent stays hidden.
     */
    public void hideShowPreference(String prefKey, String parentKey, String categoryKey) {
        boolean checked = sharedPreferences.getBoolean(parentKey, false);
        if (!checked)
            hidePreference(prefKey, categoryKey);
        else
            showPreference(prefKey, categoryKey);
    }

    /**
     * findPreference searches the whole tree, but the entry is removed only from the given
     * category, and only after it is parked so showPreference can put it back.
     */
    public void hidePreference(String prefKey, String categoryKey) {
        Preference category = findPreference(categoryKey);
        if (category != null && category instanceof PreferenceGroup) {
            Preference pref = findPreference(prefKey);
            if (pref != null)
                ((PreferenceGroup) category).removePreference(savePreference(pref));
            pref = null;
        }
        category = null;
    }

    /**
     * Only entries that were parked earlier can be shown; for any other key, restorePreference
     * returns null and nothing is added.
     */
    public void showPreference(String prefKey, String categoryKey) {
        Preference category = findPreference(categoryKey);
        if (category != null && category instanceof PreferenceGroup) {
            Preference pref = restorePreference(prefKey);
            if (pref != null)
                ((PreferenceGroup) category).addPreference(pref);
            pref = null;
        }
        category = null;
    }

    /**
     * Defaults of 5, 2, 5 and 0 steps show 50 %, 20 %, 50 % and 0 %.
     */
    public void setVolume() {
        int seekBarValue;
        Preference pref = findPreference("SpeakNotificationVolume");
        if (pref != null) {
            seekBarValue = sharedPreferences.getInt("SpeakNotificationVolume", 5);
            pref.setSummary(getString(R.string.volumen) + seekBarValue * 10 + " %");
        }
        pref = findPreference("SpeakNotificationVolumeSpeaker");
        if (pref != null) {
            seekBarValue = sharedPreferences.getInt("SpeakNotificationVolumeSpeaker", 2);
            pref.setSummary(getString(R.string.volumen) + seekBarValue * 10 + " %");
        }
        pref = findPreference("SpeakNotificationVolumeBT");
        if (pref != null) {
            seekBarValue = sharedPreferences.getInt("SpeakNotificationVolumeBT", 5);
            pref.setSummary(getString(R.string.volumen) + seekBarValue * 10 + " %");
        }
        pref = findPreference("SpeakNotificationVolumeGain");
        if (pref != null) {
            seekBarValue = sharedPreferences.getInt("SpeakNotificationVolumeGain", 0);
            pref.setSummary(getString(R.string.sum_speaknotificationfactor) + " " + seekBarValue * 10 + " %");
        }
        pref = null;
    }

    /**
     * A later save under the same key replaces the earlier one. The argument is returned so the
     * call can be used inline.
     */
    public Preference savePreference(Preference pref) {
        if (pref != null && savedPreference != null)
            savedPreference.put(pref.getKey(), pref);
        return pref;
    }

    /**
     * The entry stays in the map after it is read, so a preference can be in the tree and in the
     * map at once.
     */
    public Preference restorePreference(String key) {
        if (key != null && savedPreference != null)
            return savedPreference.get(key);
        return null;
    }

    /**
     * Shows or hides the Detail and Short entries of one app to follow its Enable entry. Nothing
     * is done during a rebuild.
     */
    public void updateNotification(String prefKey) {
        try {
            if (isUpdating || prefKey == null || savedPreference == null)
                return;

            boolean enabled;

            if (sharedPreferences != null)
                enabled = sharedPreferences.getBoolean(prefKey, false);
            else
                enabled = false;

            // For example, Notificaciones.app.Enable gives Notificaciones.app.Detail and
            // Notificaciones.app.Short.
            String detailKey = prefKey.replace(".Enable", ".Detail");
            String shortKey = prefKey.replace(".Enable", ".Short");
            Preference mainPref = findPreference(prefKey);
            String mainKey = mainPref != null ? mainPref.getKey() : null;
            Preference detailPref = findPreference(detailKey);
            Preference shortPref = findPreference(shortKey);
            // Entries that are currently detached cannot be found in the tree, so the parked
            // copies are used.
            if (detailPref == null)
                detailPref = restorePreference(detailKey);
            if (shortPref == null)
                shortPref = restorePreference(shortKey);

            PreferenceCategory shortCategory = (PreferenceCategory) findPreference("NotificacionesAppShort");
            PreferenceCategory detailCategory = (PreferenceCategory) findPreference("NotificacionesAppDetail");

            if (detailPref != null && detailCategory != null) {
                // The dependency greys the entry out whenever its main entry is unchecked.
                if (enabled) {
                    detailCategory.addPreference(detailPref);
                    if (mainKey != null)
                        detailPref.setDependency(mainKey);
                } else {
                    // Parked before removal so a later check of the main entry can bring it back.
                    savePreference(detailPref);
                    detailCategory.removePreference(detailPref);
                }
            }
            if (shortPref != null && shortCategory != null) {
                if (enabled) {
                    shortCategory.addPreference(shortPref);
                    if (mainKey != null)
                        shortPref.setDependency(mainKey);
                } else {
                    savePreference(shortPref);
                    shortCategory.removePreference(shortPref);
                }
            }
            shortCategory = detailCategory = null;
            detailPref = null;
        } catch (Exception e) {
        }
    }

    /**
     * Only SwitchPreference entries are updated; a missing key reads as false.
     */
    public void refreshPreference(SharedPreferences sharedPreferences, String key) {
        try {
            boolean checked = sharedPreferences.getBoolean(key, false);
            Preference pref = findPreference(key);
            if (pref != null && pref instanceof SwitchPreference)
                ((SwitchPreference) pref).setChecked(checked);
            pref = null;
        } catch (Exception ign) {
        }
    }

    /**
     * Returns false when the key is not in the tree.
     */
    public boolean isEnabled(String key) {
        boolean isEnabled = false;
        Preference pref = findPreference(key);
        if (pref != null)
            isEnabled = pref.isEnabled();
        pref = null;
        return isEnabled;
    }

    /**
     * Returns the label of the chosen entry for a single list, or the chosen labels joined by
     * commas for a multi list, and null for other types.
     */
    public String getListPreferences(String key) {
        String summary = null;
        try {
            int entryPos;
            ListPreference pref = null;
            MultiSelectListPreference mulPref = null;
            Preference preference = findPreference(key);
            if (preference != null && preference instanceof ListPreference) {
                pref = (ListPreference) findPreference(key);
                entryPos = pref.findIndexOfValue(pref.getValue());
                CharSequence[] entries = pref.getEntries();
                // A value that is not among the entry values gives index -1, so the preference's
                // own getEntry is used, which can be null.
                summary = entryPos >= 0 && entries != null ? (String) entries[entryPos] : (String) pref.getEntry();
                entries = null;
            } else if (preference != null && (preference instanceof MultiSelectListPreference)) {
                mulPref = (MultiSelectListPreference) preference;
                CharSequence[] values = mulPref.getEntryValues();
                CharSequence[] entries = mulPref.getEntries();
                Set<String> currentValues = mulPref.getValues();
                summary = "";
                try {
                    // Example: entries A, B, C with values 1, 2, 3 and 1 and 3 chosen give A, C.
                    // An exception keeps whatever was joined so far.
                    for (entryPos = 0; entryPos < entries.length; entryPos++) {
                        if (currentValues.contains(values[entryPos]))
                            summary += (summary.length() > 0 ? ", " : "") + entries[entryPos].toString();
                    }
                } catch (Exception e) {
                }

                currentValues = null;
                values = null;
                entries = null;
            }
            mulPref = null;
            pref = null;
        } catch (Exception e) {
        }
        return summary;
    }

    /**
     * For a switch, returns the summary for its current state; returns an empty string when the
     * entry or the store is missing.
     */
    public String getSummary(String key) {
        String summary = "";
        try {
            Preference pref = findPreference(key);
            if (sharedPreferences != null && pref != null) {
                CharSequence text = null;
                if (pref instanceof SwitchPreference)
                    text = ((SwitchPreference) pref).isChecked() ? ((SwitchPreference) pref).getSummaryOn() : ((SwitchPreference) pref).getSummaryOff();
                else
                    text = pref.getSummary();
                summary = text != null ? text.toString() : "";
                text = null;
            }
            pref = null;
        } catch (Exception e) {
        }
        return summary;
    }

    /**
     * For a switch, only the summary for the current state is replaced, so the other state keeps
     * its text.
     */
    public void setSummary(String key, String text) {
        try {
            Preference pref = findPreference(key);
            if (pref != null) {
                text = text == null ? "" : text;
                if (pref instanceof SwitchPreference) {
                    if (((SwitchPreference) pref).isChecked())
                        ((SwitchPreference) pref).setSummaryOn(text);
                    else
                        ((SwitchPreference) pref).setSummaryOff(text);
                } else
                    pref.setSummary(text);
            }
            pref = null;
        } catch (Exception ign) {
        }
    }

    /**
     * Replaces the value part of a summary after its last separator, with resValue or, when that
     * is null, the stored string. For a switch, only the on summary is read and written.
     */
    public void setSummary(SharedPreferences sharedPreferences, String key, String resValue) {
        try {
            String text;
            Preference pref = findPreference(key);
            if (sharedPreferences != null && pref != null) {
                CharSequence cSummary;
                if (pref instanceof SwitchPreference)
                    cSummary = ((SwitchPreference) pref).getSummaryOn();
                else
                    cSummary = pref.getSummary();
                String summary = cSummary != null ? cSummary.toString() : null;
                cSummary = null;
                text = resValue;
                if (text == null)
                    text = sharedPreferences.getString(key, null);

                // Separators in order of preference: a newline, a period, a colon, a space. After
                // a newline or a period the value is put in parentheses. Example: Number.(1)
                // becomes Number.(2); Number: 1 becomes Number:2; a summary with none of these is
                // left unchanged.
                int posDiv = summary != null ? summary.lastIndexOf("\n") : -1;
                boolean useParentek = true;
                if (summary != null && posDiv < 0) {
                    posDiv = summary.lastIndexOf(".");
                    useParentek = posDiv >= 0;
                    if (posDiv < 0) {
                        posDiv = summary.lastIndexOf(":");
                        if (posDiv < 0)
                            posDiv = summary.lastIndexOf(" ");
                        if (posDiv < 0)
                            posDiv = summary.lastIndexOf(" ");
                    }
                }
                if (posDiv >= 0) {
                    summary = summary.substring(0, posDiv + 1);
                    // An empty value leaves the summary ending at the separator, so the old value
                    // is removed.
                    String resText = (text == null || (text != null && text.trim().isEmpty())) ? "" : ((useParentek ? "(" : "") + text + (useParentek ? ")" : ""));
                    summary += resText;
                    if (pref instanceof SwitchPreference)
                        ((SwitchPreference) pref).setSummaryOn(summary);
                    else
                        pref.setSummary(summary);
                    summary = null;
                }
            }
            pref = null;
        } catch (Exception ign) {
        }
    }

    /**
     * Passes value as the enabled state and its own last argument as the save flag. For example,
     * the call with true, x, false enables the entry, shows x and stores nothing.
     */
    public void setCheckPreference(SharedPreferences sharedPreferences, String key, boolean value, boolean isChecked, boolean enabled) {
        setCheckPreference(sharedPreferences, key, value, isChecked, value, enabled);
    }

    /**
     * The check state is applied only to a SwitchPreference. When save is set, value is committed
     * under the entry's key, which notifies the registered change listener.
     */
    public void setCheckPreference(SharedPreferences sharedPreferences, String key, boolean value, boolean isChecked, boolean enabled, boolean save) {
        try {
            Preference pref = findPreference(key);
            if (pref != null) {
                if (pref instanceof SwitchPreference) {
                    ((SwitchPreference) pref).setChecked(isChecked);
                }
                pref.setEnabled(enabled);
                if (save)
                    sharedPreferences.edit().putBoolean(pref.getKey(), value).commit();
            }
            pref = null;
        } catch (Exception ign) {
        }
    }

    /**
     * Example: Modo stored as 2 writes Mode = 2 and AudioMode = the label of entry 2. ModoDetail
     * writes ModeDetail and AudioModeDetail the same way.
     */
    public void setAudioMode(SharedPreferences sharedPreferences, String key) {
        if (sharedPreferences == null)
            return;

        try {
            String modo = sharedPreferences.getString(key, null);
            if (modo != null) {
                String audioModo = getListPreferences(key);
                key = key.replace("Modo", "Mode");
                // A value that is not a number throws before the commit, so nothing is written.
                int intModo = Integer.parseInt(modo);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putInt(key, intModo);
                key = "Audio" + key;
                editor.putString(key, audioModo);
                editor.commit();
                audioModo = null;
                editor = null;
            }
            modo = null;
            key = null;
        } catch (Exception e) {
        }
    }

    /**
     * Stores the comma-joined names of the chosen devices under the key with _macs replaced by
     * _address, which the summary reads back.
     */
    public void setBluetoothMac(SharedPreferences sharedPreferences, String key) {
        if (sharedPreferences == null)
            return;

        try {
            Set<String> list = sharedPreferences.getStringSet(key, null);
            if (list != null) {
                String deviceNames = getListPreferences(key);
                key = key.replace("_macs", "_address");
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putString(key, deviceNames);
                editor.commit();
                deviceNames = null;
                editor = null;
            }
            list = null;
            key = null;
        } catch (Exception e) {
        }
    }

    /**
     * DONT_KILL_APP keeps the app's process running while the component state changes; failures
     * are ignored.
     */
    public void packageEnable(Context context, Class cl, boolean enable) {
        int newState = enable ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
        try {
            ComponentName componentName = new ComponentName(context.getApplicationContext(), cl);
            context.getPackageManager().setComponentEnabledSetting(componentName, newState, PackageManager.DONT_KILL_APP);
            componentName = null;
        } catch (Exception ign) {
        }
    }

    /**
     * A component in its default state counts as enabled; only an explicitly disabled one returns
     * false.
     */
    public boolean isPackageEnable(Context context, Class cl) {
        int state = context.getPackageManager().getComponentEnabledSetting(new ComponentName(context.getApplicationContext(), cl));
        return state != PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
    }

    /**
     * Drops every default activity choice held by this package, such as being the handler picked
     * for a voice launch.
     */
    public void clearPackagePreferredActivities(Context context) {
        try {
            PackageManager manager = context.getPackageManager();
            if (manager != null)
                manager.clearPackagePreferredActivities(context.getPackageName());
        } catch (Exception ign) {
        }
    }

    public boolean isServiceEnable(Context context) {
        return utilUI.isServiceEnable(context);
    }

    /**
     * Sent explicitly to WDReceiver inside this package, with the text in EXTRA_TEXT.
     */
    public void sendAction(Context context, String action, String extraText) {
        Intent intent = new Intent(action).setPackage(context.getPackageName()).setClass(context, WDReceiver.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(Intent.EXTRA_TEXT, extraText);
        context.sendBroadcast(intent);
    }

    /**
     * The rebuild and icon work go on only while the fragment is active, the store is set and the
     * service switch is stored as on.
     */
    public boolean isRunning() {
        return isActive && sharedPreferences != null && sharedPreferences.getBoolean("WDService.Enable", false);
    }

    /**
     * Finds the installed app behind an entry, first through a package known for its title, then
     * by package name, then by an app search. It sets the entry's icon, label and marks. It
     * returns true only when the app was found and is enabled.
     */
    public boolean setIcon(Preference prefScreen) {
        String paquete = null;
        String regError = null;
        String regOff = null;
        ApplicationInfo appInfoSource = null;
        boolean result = false;
        try {
            String textPref = prefScreen.getTitle().toString().trim();
            regError = getString(R.string.not_installed);
            regOff = getString(R.string.off_female);
            Context context = prefScreen.getContext();
            PackageManager packageManager = context.getPackageManager();

            paquete = WDService.getPackFromLabel(context, textPref, null);
            if (paquete != null)
                appInfoSource = WDService.searchAppByPackName(context, paquete);
            else {
                appInfoSource = WDService.searchAppByPackName(context, textPref);
                if (appInfoSource == null)
                    appInfoSource = WDService.searchApplicationPack(context, textPref, true);
            }

            // Checked after the lookups, which can take time, so a stop during them leaves the
            // entry unchanged.
            if (!isRunning()) {
                result = false;
                return result;
            }
            if (appInfoSource != null) {
                Drawable icon = packageManager.getApplicationIcon(appInfoSource);
                if (icon == null)
                    icon = appInfoSource.loadIcon(packageManager);

                // Icons over 192 pixels on a side, or icons that could not be made, are replaced
                // by the default activity icon.
                if (icon != null)
                    icon = utilUI.adjustDrawable(context, icon, textPref);

                if (icon == null || (icon != null && (icon.getIntrinsicWidth() > 192 || icon.getIntrinsicHeight() > 192))) {
                    icon = packageManager.getDefaultActivityIcon();
                }
                CharSequence appNmae = packageManager.getApplicationLabel(appInfoSource);
                if (appNmae == null)
                    appNmae = appInfoSource.loadLabel(packageManager);
                if (appNmae == null)
                    appNmae = appInfoSource.packageName;
                // Every app entry gets the same last order, so the group sorts them by title after
                // the fixed entries.
                prefScreen.setOrder(Integer.MAX_VALUE);
                prefScreen.setIcon(icon);
                prefScreen.setTitle(appNmae);
                // The marks of an earlier rebuild are taken off first, so they do not pile up.
                String text = String.valueOf(prefScreen.getSummary()).replace(" \u09f5", "").replace("  *", "") + (paquete != null ? " \u09f5" : "");
                prefScreen.setSummary(text);
                // Adds the help mark when a string resource named after the key exists; showHelp
                // uses that resource.
                if (getStringResourceByName(prefScreen.getKey()) != null)
                    prefScreen.setSummary(prefScreen.getSummary() + "  *");
                icon = null;
            }
            // A missing app gets the not-found icon and the not-installed text; a disabled app
            // keeps its icon and gets the off text. Either way the entry is disabled.
            if (appInfoSource == null || !appInfoSource.enabled) {
                prefScreen.setEnabled(false);
                if (appInfoSource == null)
                    prefScreen.setIcon(R.drawable.nofound);
                prefScreen.setSummary(appInfoSource != null ? regOff : regError);
                if (getStringResourceByName(prefScreen.getKey()) != null)
                    prefScreen.setSummary(prefScreen.getSummary() + "  *");
                result = false;
            } else
                result = true;
        } catch (Exception ign) {
        }
        return result;
    }

    /**
     * Tags every per-app Enable entry in the app category. Entries that fail setIcon go into
     * prefList, which is cleared first.
     */
    public void updateAllIcons() {
        try {
            prefList.clear();
            PreferenceCategory prefCat = (PreferenceCategory) findPreference("NotificacionesApp");
            if (prefCat == null)
                return;
            // With ordering-as-added off, the group sorts entries by the order set on each one
            // rather than by insertion.
            prefCat.setOrderingAsAdded(false);
            Preference prefScreen;
            String prefKey;
            // The count is read once; failing entries are only collected here and removed later,
            // so the indexes stay valid during the loop.
            int prefCount = prefCat.getPreferenceCount();
            for (int id = 0; id < prefCount; id++) {
                if (!isRunning())
                    return;
                prefScreen = prefCat.getPreference(id);
                if (prefScreen != null) {
                    prefKey = prefScreen.getKey();
                    if (prefKey != null && prefKey.startsWith("Notificaciones.") && prefKey.endsWith(".Enable") && !prefKey.contains(".default.") && !prefKey.equalsIgnoreCase("Notificaciones.Enable")) {
                        if (prefScreen != null && !setIcon(prefScreen))
                            prefList.add(prefScreen);
                    }
                }
            }
            prefScreen = null;
            prefCat = null;
        } catch (Exception ignored) {
        }
    }

    /**
     * Walks the snapshot for Detail and Short keys. Entries in the tree take their main entry's
     * icon and title, or are removed when the main entry is disabled or stored off. With depura,
     * keys that have no entry and no parked copy are dropped from the store.
     */
    public void updateAllIconsDependences() {
        try {
            if (perfMap != null) {
                PreferenceCategory prefShort = (PreferenceCategory) findPreference("NotificacionesAppShort");
                PreferenceCategory prefDetail = (PreferenceCategory) findPreference("NotificacionesAppDetail");
                prefDetail.setOrderingAsAdded(false);
                prefShort.setOrderingAsAdded(false);
                String prefKey;
                SharedPreferences.Editor editor = null;
                for (Object entry : perfMap) {
                    if (!isRunning())
                        return;
                    // Each element is read as a Map.Entry with a String key, as updatePrefMap
                    // stores it.
                    prefKey = (String) ((Map.Entry) entry).getKey();
                    if (prefKey != null && prefKey.startsWith("Notificaciones.") &&
                            (prefKey.endsWith(".Detail") || prefKey.endsWith(".Short"))) {

                        // Only Detail keys lead back to an Enable key; a stale Short key is
                        // removed alone.
                        String mainKey = null;
                        if (prefKey.endsWith(".Detail"))
                            mainKey = prefKey.replace(".Detail", ".Enable");
                        else
                            mainKey = null;

                        Preference pref = findPreference(prefKey);
                        if (pref != null) {
                            // The dependency is the one set when the entry was added, which is its
                            // app's Enable key.
                            String key = pref.getDependency();
                            pref.setOrder(Integer.MAX_VALUE);
                            if (key != null) {
                                Preference mainPref = findPreference(key);
                                boolean enable = mainPref != null ? mainPref.isEnabled() : false;
                                boolean checked = sharedPreferences != null ? sharedPreferences.getBoolean(key, false) : false;
                                if (enable) {
                                    if (mainPref != null) {
                                        Drawable icon = mainPref.getIcon();
                                        if (icon != null)
                                            pref.setIcon(icon);
                                        pref.setTitle(mainPref.getTitle());
                                    }
                                    // Parked before the removal below, so updateNotification can
                                    // add it back when the main entry is checked again.
                                    savePreference(pref);
                                }
                                // Removed when the main entry is disabled or stored off; it stays
                                // parked only if the main entry was enabled.
                                if (!enable || (enable && !checked)) {
                                    if (prefDetail != null && prefKey.endsWith(".Detail"))
                                        prefDetail.removePreference(pref);
                                    else if (prefShort != null && prefKey.endsWith(".Short"))
                                        prefShort.removePreference(pref);
                                }
                            }
                            pref = null;
                        } else if (depura) {
                            if (restorePreference(prefKey) == null) {
                                if (editor == null) {
                                    if (sharedPreferences != null)
                                        editor = sharedPreferences.edit();
                                }
                                if (editor != null) {
                                    if (prefKey != null && sharedPreferences.contains(prefKey))
                                        editor.remove(prefKey);
                                    if (mainKey != null && sharedPreferences.contains(mainKey))
                                        editor.remove(mainKey);
                                }
                            }
                        }
                    }
                }   // perfMap
                // All removals go out in one commit after the loop.
                if (editor != null)
                    editor.commit();
                editor = null;
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Adds or removes every entry collected by updateAllIcons in the app category, stopping early
     * once the service stops.
     */
    public void showDependences(boolean enabled) {
        try {
            if (prefList != null) {
                PreferenceCategory prefCat = (PreferenceCategory) findPreference("NotificacionesApp");
                if (prefCat == null)
                    return;
                for (Preference prefScreen : prefList) {
                    if (!isRunning())
                        return;
                    if (prefScreen != null) {
                        if (enabled)
                            prefCat.addPreference(prefScreen);
                        else
                            prefCat.removePreference(prefScreen);
                    }
                }
            }
        } catch (Exception ignored) {
        }

    }

    /**
     * Builds an entry trio for each installed dialer or launcher app that has no entry yet: a main
     * checkbox under the master switch, plus Detail and Short checkboxes in their categories.
     * Missing defaults are stored with one apply at the end.
     */
    public void setAppList() {
        try {
            PreferenceCategory prefCat = (PreferenceCategory) findPreference("NotificacionesApp");
            PreferenceCategory prefShort = (PreferenceCategory) findPreference("NotificacionesAppShort");
            PreferenceCategory prefDetail = (PreferenceCategory) findPreference("NotificacionesAppDetail");
            Context context = prefCat.getContext();
            PackageManager packManager = context.getPackageManager();

            // Dialer apps come first, followed by all launcher apps. A package found by both
            // queries is handled once, because the second pass finds its entry already present.
            Intent intentDialer = new Intent(Intent.ACTION_DIAL);
            intentDialer.addCategory(Intent.CATEGORY_DEFAULT);
            List<ResolveInfo> listApp = packManager.queryIntentActivities(intentDialer, PackageManager.MATCH_DEFAULT_ONLY);
            intentDialer = null;
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            if (listApp == null)
                listApp = packManager.queryIntentActivities(intent, 0);
            else
                listApp.addAll(packManager.queryIntentActivities(intent, 0));
            intent = null;
            if (listApp == null)
                return;

            CharSequence appNmae, useName;
            String namePref, nameDetail, nameShort, paquete, keylabel, label;
            String mainAppDialer, mainAppPhone, mainAppNoti, mainAppSMS, mainAppSMSNoti, mainAppTelecom;
            boolean existePref, isKnownApp;

            CheckBoxPreference appPref;

            SharedPreferences.Editor editor = null;
            if (sharedPreferences != null)
                editor = sharedPreferences.edit();
            // Packages of the default dialer, SMS and telecom apps; new entries for them start
            // checked.
            mainAppDialer = WDService.getDefaultDialerPK(context);
            mainAppPhone = WDService.getDefaultDialerAPP(context);
            mainAppNoti = WDService.defaultDialerNoti;
            mainAppSMS = WDService.getDefaultSmsPK(context);
            mainAppSMSNoti = WDService.defaultSMSNoti;
            mainAppTelecom = WDService.getDefaultTelecomPK(context);

            ApplicationInfo appInfoSource = null;
            boolean modify = false;  // si hay que modificar algun valor de las prefs
            prefCat.setOrderingAsAdded(false);
            prefDetail.setOrderingAsAdded(false);
            prefShort.setOrderingAsAdded(false);
            for (ResolveInfo appInfo : listApp) {
                if (!isRunning())
                    return;
                paquete = null;
                // The package comes from the activity when present, otherwise from the resolve
                // package name. Entries without either are skipped.
                if (appInfo.activityInfo != null && appInfo.activityInfo.packageName != null)
                    paquete = appInfo.activityInfo.packageName;
                else if (appInfo.resolvePackageName != null)
                    paquete = appInfo.resolvePackageName;
                if (paquete != null)
                    appInfoSource = WDService.getAppByPackName(context, paquete);
                else
                    appInfoSource = null;

                if (appInfoSource == null)
                    continue;

                try {
                    // The app label names the entry; the activity label, or the app label when
                    // empty, becomes its summary.
                    appNmae = packManager.getApplicationLabel(appInfoSource);
                    if (appNmae == null)
                        appNmae = appInfoSource.loadLabel(packManager);
                    if (appNmae == null)
                        appNmae = paquete;

                    useName = appInfo.loadLabel(packManager);
                    if (useName == null || useName.length() == 0)
                        useName = appNmae;

                    label = appNmae != null ? appNmae.toString() : null;
                    if (label == null || label.isEmpty())
                        continue;
                    label = label.toLowerCase().trim();

                    // The key comes from a package mapping when one exists, otherwise from the
                    // normalized lowercase label. A label that maps to a known package counts as
                    // an existing entry and is skipped.
                    String knownPack = WDService.getPackFromLabel(context, label, null);
                    keylabel = getLabelKeyFromPK(label, paquete);         // label, pack
                    isKnownApp = keylabel != null;
                    if (keylabel == null)
                        keylabel = WDService.normalize(label);

                    namePref = "Notificaciones." + keylabel + ".Enable";
                    nameDetail = "Notificaciones" + "." + keylabel + ".Detail";
                    nameShort = "Notificaciones." + keylabel + ".Short";

                    // An entry already in the tree, or a label with a known package, means nothing
                    // new is created.
                    existePref = findPreference(namePref) != null || knownPack != null;

                    boolean isMyApp = paquete != null && paquete.equalsIgnoreCase(context.getPackageName());
                    // Only enabled apps other than this one get new entries.
                    if (appInfoSource.enabled && !(isMyApp | existePref)) {   //  si está encendido agregarlo
                        if (!isRunning())
                            continue;

                        Drawable refDrawable = packManager.getApplicationIcon(appInfoSource);
                        if (refDrawable == null)
                            refDrawable = appInfoSource.loadIcon(packManager);
                        if (refDrawable != null) {
                            refDrawable = utilUI.adjustDrawable(context, refDrawable, label);
                        }
                        if (refDrawable == null || (refDrawable != null && (refDrawable.getIntrinsicWidth() > 192 || refDrawable.getIntrinsicHeight() > 192))) {
                            refDrawable = packManager.getDefaultActivityIcon();
                        }
                        // Apps with a mapped key get the marker character after their summary.
                        if (isKnownApp)
                            useName = useName + " \u09f5";

                        boolean existMain = sharedPreferences != null ? sharedPreferences.contains(namePref) : false;
                        boolean existShort = sharedPreferences != null ? sharedPreferences.contains(nameShort) : false;
                        boolean existDetail = sharedPreferences != null ? sharedPreferences.contains(nameDetail) : false;

                        // valor por defecto: activo para las apps de telefono y sms
                        boolean checked = isKnownApp;
                        // With no stored value, the default apps and the telecom server package
                        // start checked.
                        if (!existMain) {
                            if (paquete != null && (paquete.equalsIgnoreCase(mainAppDialer) || paquete.equalsIgnoreCase(mainAppPhone) ||
                                    paquete.equalsIgnoreCase(mainAppNoti) || paquete.equalsIgnoreCase(mainAppSMS) ||
                                    paquete.equalsIgnoreCase(mainAppSMSNoti) || paquete.equalsIgnoreCase(mainAppTelecom) ||
                                    paquete.equalsIgnoreCase("com.android.server.telecom")))
                                checked = true;
                        }
                        // A stored value takes precedence over the computed default.
                        boolean mainChecked = sharedPreferences != null ? sharedPreferences.getBoolean(namePref, checked) : checked;

                        appPref = new CheckBoxPreference(context);
                        appPref.setEnabled(true);
                        appPref.setChecked(mainChecked);
                        appPref.setKey(namePref);
                        appPref.setTitle(appNmae);
                        appPref.setSummary(useName);
                        appPref.setIcon(refDrawable);
                        appPref.setPersistent(true);
                        appPref.setDefaultValue(checked);
                        appPref.setOrder(Integer.MAX_VALUE);

                        // The main entry depends on the master notification switch, so it greys
                        // out when that is off.
                        if (prefCat.addPreference(appPref))
                            appPref.setDependency("Notificaciones" + ".Enable");
                        if (getStringResourceByName(appPref.getKey()) != null)
                            appPref.setSummary(appPref.getSummary() + "  *");

                        appPref = null;

                        // detail
                        boolean detailChecked = sharedPreferences != null ? sharedPreferences.getBoolean(nameDetail, true) : true;

                        // Created and parked even when not shown, so updateNotification can add it
                        // once the main entry is checked.
                        appPref = new CheckBoxPreference(context);
                        appPref.setEnabled(true);
                        appPref.setChecked(detailChecked);
                        appPref.setKey(nameDetail);
                        appPref.setTitle(appNmae);
                        appPref.setIcon(refDrawable);
                        appPref.setPersistent(true);
                        appPref.setDefaultValue(true);
                        appPref.setOrder(Integer.MAX_VALUE);

                        // Added to its category only while the main entry is checked.
                        if (mainChecked && prefDetail.addPreference(appPref))
                            appPref.setDependency(namePref);
                        savePreference(appPref);

                        appPref = null;

                        // corto
                        boolean shortChecked = sharedPreferences != null ? sharedPreferences.getBoolean(nameShort, true) : true;

                        appPref = new CheckBoxPreference(context);
                        appPref.setEnabled(true);
                        appPref.setChecked(shortChecked);
                        appPref.setKey(nameShort);
                        appPref.setTitle(appNmae);
                        appPref.setIcon(refDrawable);
                        appPref.setPersistent(true);
                        appPref.setDefaultValue(true);
                        appPref.setOrder(Integer.MAX_VALUE);

                        if (mainChecked && prefShort.addPreference(appPref))
                            appPref.setDependency(namePref);
                        savePreference(appPref);

                        appPref = null;
                        refDrawable = null;

                        // Writes only the keys that are still missing, so stored choices stay as
                        // they are.
                        if (editor != null && !(existMain && existDetail && existShort)) {
                            modify = true;
                            if (!existMain)
                                editor.putBoolean(namePref, checked);
                            if (!existDetail)
                                editor.putBoolean(nameDetail, true);
                            if (!existShort)
                                editor.putBoolean(nameShort, true);
                        }
                    }
                } catch (Exception ignore) {
                }
            }   // for

            // apply is used once, after the loop, and only when some key was missing.
            if (modify && editor != null)     // si hubo cambios
                editor.apply();
            editor = null;
        } catch (Exception ignored) {
        }
    }

    /**
     * Uses the context of the latest fragment, so the text follows the locale that WDApplication
     * resolves for it.
     */
    public static String getStringLocale(int id) {
        return WDApplication.getStringLocale(id, myContext);
    }

    /**
     * Keeps the entry set of getAll for updateAllIconsDependences; it is taken again after the
     * depura purge.
     */
    public void updatePrefMap() {
        if (sharedPreferences != null) {
            perfMap = sharedPreferences.getAll().entrySet();
        }
    }

    /**
     * Walks the tree and tells the adapter of every screen to redraw, so nested screens already
     * open show changed summaries.
     */
    public void updateAll_PrefereneScreens(PreferenceGroup prefGroup) {
        if (prefGroup == null)
            return;
        try {
            if (prefGroup instanceof PreferenceScreen) {
                BaseAdapter adapter = (BaseAdapter) ((PreferenceScreen) prefGroup).getRootAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
                adapter = null;
            }
            for (int i = 0; i < prefGroup.getPreferenceCount(); i++) {
                Preference pref = prefGroup.getPreference(i);
                if (pref != null && pref instanceof PreferenceGroup)
                    updateAll_PrefereneScreens((PreferenceGroup) pref);
            }
        } catch (Exception ignored) {
        }

    }

    /**
     * The entry works only on devices with telephony and with contacts access; otherwise it shows
     * the no-permission text and is disabled.
     */
    public void setSosListener(String prefKey, int reqCode) {
        Preference pref = findPreference(prefKey);
        if (pref == null)
            return;
        Context context = pref.getContext();

        boolean permiso = checkPermissionifExist(context, Manifest.permission.READ_CONTACTS);
        boolean checked = hasTelephony  ? permiso : false;
        if (!checked)
            pref.setSummary(context.getString(R.string.nopernophone));
        pref.setEnabled(checked);
        if (!checked) {
            pref = null;
            return;
        }

        pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Opens a phone number picker; the result comes back in onActivityResult under
                // reqCode.
                Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
                intent.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
                if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
                    startActivitySecure(intent, reqCode);
                }
                intent = null;
                return true;
            }
        });

        pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object value) {
                boolean result = true;
                // A normalized number is stored directly, and false is returned so the preference
                // does not store the raw input as well. If normalization gives null, the raw value
                // is stored as usual.
                String newNumber = value != null ? WDService.normalizePhoneNumber(value.toString()) : null;
                if (newNumber != null) {
                    EditTextPreference prefNumber = (EditTextPreference) preference;
                    prefNumber.setText(newNumber);
                    sharedPreferences.edit().putString(prefNumber.getKey(), newNumber).commit();
                    // Then asks for the permissions listed for the matching Enable key, for
                    // example SosSmsNumber.Enable.
                    validatePermission(prefNumber.getKey() + ".Enable");

                    prefNumber = null;
                    result = false;
                }
                return result;
            }
        });
        pref = null;
    }

    public void setHeadSetHookListener() {
        Preference pref = findPreference("HeadSetHookLong.Enable");
        if (pref == null)
            return;

        pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                return checkHeadSetHookListener(preference);
            }
        });
        pref = null;
    }

    /**
     * When off, it disables the voice recognition activity; the package's default choices are
     * cleared only if the Bluetooth voice option is off too. When on, it checks whether the
     * hands-free voice search resolves to this app and, if not, asks the user to pick it.
     */
    public boolean checkHeadSetHookListener(Preference preference) {
        if (preference == null)
            return true;

        boolean checked = sharedPreferences.getBoolean(preference.getKey(), false);
        final Context context = preference.getContext();
        if (!checked) {

            if (!sharedPreferences.getBoolean("BlueToothHeadSet.Enable", false)) {
                clearPackagePreferredActivities(context);
            }
            packageEnable(context, voiceRecognitionaActivity.class, false);
            return true;

        } else {

            // Accept launches the voice search for result 1236, so onActivityResult sets the final
            // state. Cancel, or a launch nobody handles, unchecks the entry, stores false and
            // disables the activity.
            final DialogInterface.OnClickListener listenerConfirm =
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            dialog = null;
                            packageEnable(context, voiceRecognitionaActivity.class, true);
                            Intent intent = new Intent(RecognizerIntent.ACTION_VOICE_SEARCH_HANDS_FREE);
                            int flags = Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_TASK_ON_HOME;
                            intent.addFlags(flags);
                            intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, preference.getContext().getPackageName());

                            if (which == DialogInterface.BUTTON_POSITIVE && intent.resolveActivity(getActivity().getPackageManager()) != null) {
                                startActivitySecure(intent, 1236);
                            } else {
                                CheckBoxPreference prefBox = (CheckBoxPreference) findPreference(preference.getKey());
                                prefBox.setChecked(false);
                                sharedPreferences.edit().putBoolean(prefBox.getKey(), false).commit();
                                packageEnable(context, voiceRecognitionaActivity.class, false);
                            }
                            intent = null;
                        }
                    };

            // Enabled before resolving, so this app's activity can be the resolved handler.
            packageEnable(context, voiceRecognitionaActivity.class, true);
            boolean isSetted = false;
            Intent intent = new Intent(RecognizerIntent.ACTION_VOICE_SEARCH_HANDS_FREE);
            ComponentName componentName = intent.resolveActivity(getActivity().getPackageManager());
            String componentPack = componentName != null ? componentName.getPackageName() : null;

            isSetted = componentPack != null && componentPack.equalsIgnoreCase(context.getPackageName());
            intent = null;
            componentName = null;
            componentPack = null;

            // The dialog is shown only when another app handles the launch.
            if (!isSetted)
                utilUI.showAlert(preference.getContext(), getString(R.string.warnText), getString(R.string.tit_headsethooklong) + "\n\n" + getString(R.string.voiceSearch), getString(R.string.buttonAccept), null, getString(R.string.buttonCancel), listenerConfirm);
            // True only when the option is on and this app already handles the launch.
            return checked && isSetted;
        }
    }

    public void setBlueToothListener() {
        Preference pref = findPreference("BlueToothHeadSet.Enable");
        if (pref == null)
            return;

        pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                return checkBlueToothListener(preference);
            }
        });
        pref = null;
    }

    /**
     * Same flow as the headset hook, for the voice command launch, its activity and result 1237;
     * on cancel, the entry is unchecked only if it exists.
     */
    public boolean checkBlueToothListener(Preference preference) {
        if (preference == null)
            return true;

        boolean checked = sharedPreferences.getBoolean(preference.getKey(), false);
        final Context context = preference.getContext();
        if (!checked) {

            if (!sharedPreferences.getBoolean("HeadSetHookLong.Enable", false)) {
                clearPackagePreferredActivities(context);
            }
            packageEnable(context, voiceCommandActivity.class, false);
            return true;

        } else {

            final DialogInterface.OnClickListener listenerConfirm =
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            dialog = null;
                            packageEnable(context, voiceCommandActivity.class, true);
                            Intent intent = new Intent(Intent.ACTION_VOICE_COMMAND);
                            int flags = Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_TASK_ON_HOME;
                            intent.addFlags(flags);
                            intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, preference.getContext().getPackageName());

                            if (which == DialogInterface.BUTTON_POSITIVE && intent.resolveActivity(getActivity().getPackageManager()) != null) {
                                startActivitySecure(intent, 1237);
                            } else {
                                CheckBoxPreference prefBox = (CheckBoxPreference) findPreference(preference.getKey());
                                if (prefBox != null) {
                                    prefBox.setChecked(false);
                                    if (prefBox.getEditor() != null) {
                                        sharedPreferences.edit().putBoolean(prefBox.getKey(), false).commit();
                                    }
                                }
                                packageEnable(context, voiceCommandActivity.class, false);
                            }
                            intent = null;
                        }
                    };

            packageEnable(context, voiceCommandActivity.class, true);
            boolean isSetted = false;
            Intent intent = new Intent(Intent.ACTION_VOICE_COMMAND);
            ComponentName componentName = intent.resolveActivity(getActivity().getPackageManager());
            String componentPack = componentName != null ? componentName.getPackageName() : null;
            isSetted = componentPack != null && componentPack.equalsIgnoreCase(context.getPackageName());
            intent = null;
            componentName = null;
            componentPack = null;

            if (!isSetted)
                utilUI.showAlert(preference.getContext(), getString(R.string.warnText), getString(R.string.tit_bluetoothheadset) + "\n\n" + getString(R.string.voiceCommand), getString(R.string.buttonAccept), null, getString(R.string.buttonCancel), listenerConfirm);
            return checked && isSetted;
        }
    }

    /**
     * Turning the service off waits for confirmation, and returns false so the switch stays on
     * until Accept. Accept stores false and disables the service, receivers and voice activities.
     * Turning it on enables them, stores true, restarts the service and shows a notice.
     */
    public void setWDServiceListener() {
        Preference pref = findPreference("WDService.Enable");
        if (pref == null)
            return;

        pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(final Preference preference, Object value) {
                final boolean checked = (boolean) value;
                final Context context = preference.getContext();
                if (!checked) {
                    final DialogInterface.OnClickListener listenerConfirm =
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    dialog = null;
                                    if (which == DialogInterface.BUTTON_POSITIVE) {
                                        // Stores the off value, since the change itself was
                                        // refused by returning false.
                                        setCheckPreference(sharedPreferences, preference.getKey(), checked, checked, true, true);
                                        packageEnable(context, voiceRecognitionaActivity.class, false);
                                        packageEnable(context, voiceCommandActivity.class, false);
                                        packageEnable(context, MediaButtonReceiver.class, false);
                                        packageEnable(context, WDReceiver.class, false);
                                        packageEnable(context, WDService.class, false);
                                        WDService.informWidgets(context);
                                    }
                                }
                            };

                    utilUI.showAlert(context, getString(R.string.warnText), getString(R.string.serviceWarning), getString(R.string.buttonAccept), null, getString(R.string.buttonCancel), listenerConfirm);

                } else {
                    setCheckPreference(sharedPreferences, preference.getKey(), checked, checked, true, true);
                    packageEnable(context, WDService.class, true);
                    packageEnable(context, voiceRecognitionaActivity.class, true);
                    packageEnable(context, voiceCommandActivity.class, true);
                    packageEnable(context, WDReceiver.class, true);
                    packageEnable(context, MediaButtonReceiver.class, true);

                    // Asks the service to restart now that its components are enabled again.
                    WDApplication.startServiceCommand(context, new Intent("ar.com.wd.wdservice.RESTART"));
                    WDService.informWidgets(context);
                    utilUI.showAlert(context, getString(R.string.warnText), getString(R.string.serviceEnableMsg), getString(R.string.buttonAccept), null, null, null);
                }
                return checked;
            }
        });
        pref = null;
    }

    /**
     * Turning headset-only on needs confirmation; turning it off goes through at once.
     */
    public void setHeadsetOnlyListener() {
        setListener("HeadsetOnly.Enable", getString(R.string.headsetOnlyMsg) + getString(R.string.askMsg));
    }

    public void setPauseListener() {
        setListener("Paused.Enable", getString(R.string.pauseMsg) + getString(R.string.askMsg));
    }

    /**
     * A click opens the system notification access settings, and every change is refused, so the
     * switch shows only the real state read in refreshPreferences.
     */
    public void setAccesibilityListener() {
        Preference pref = findPreference("Accesibilidad");
        if (pref == null)
            return;

        final Context context = pref.getContext();

        pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                utilUI.gotoNotificationAccessSetting(context);
                return false;
            }
        });
        pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object value) {
                return false;
            }
        });
        pref = null;
    }

    /**
     * The click asks for confirmation and then clears the whole store except the service switch,
     * runs init again, refreshes the screen and closes the activity.
     */
    public void setBackupListener() {
        Preference pref = findPreference("MyBackup");
        if (pref == null)
            return;
        final Context context = pref.getContext();

        pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                final DialogInterface.OnClickListener listenerConfirm =
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                dialog = null;
                                if (which == DialogInterface.BUTTON_POSITIVE && sharedPreferences != null) {
                                    boolean mainEnable = sharedPreferences.getBoolean("WDService.Enable", false);
                                    // The fragment is marked inactive and unregistered while
                                    // clearing, so the mass removal does not run the change rules
                                    // once per key.
                                    boolean tempRunning = isActive;
                                    isActive = false;
                                    unRegisterChangeListener();
                                    SharedPreferences.Editor editor = sharedPreferences.edit();
                                    editor.clear();
                                    editor.putBoolean("WDService.Enable", mainEnable);
                                    editor.apply();
                                    init(false);
                                    refreshPreferences(sharedPreferences, true);
                                    isActive = tempRunning;
                                    registerChangeListener();
                                    try {
                                        getActivity().finish();
                                    } catch (Exception ex) {
                                    }
                                }
                            }
                        };

                utilUI.showAlert(context, getString(R.string.warnText), getString(R.string.resetWarning), getString(R.string.buttonAccept), null, getString(R.string.buttonCancel), listenerConfirm);
                return false;
            }
        });
        pref = null;
    }

    /**
     * The name comes from the stored text or, when blank, from the string resource named after the
     * key. If it matches an installed app with a different label, that label replaces the text,
     * and the change that follows finds the names equal and stops.
     */
    public void setApplic(String prefKey) {
        String title;
        Preference editPref = findPreference(prefKey);
        if (editPref == null)
            return;

        title = sharedPreferences.getString(prefKey, null);
        if (title == null || (title != null && title.trim().isEmpty()))
            title = getStringResourceByName(prefKey);
        if (title != null)
            title = title.trim();
        if (title == null || title.isEmpty())
            return;

        editPref = findPreference(prefKey);
        ApplicationInfo app = WDService.searchAppByName(editPref.getContext(), title);
        if (app != null) {
            String appName = app.loadLabel(editPref.getContext().getPackageManager()).toString();
            if (appName != null && !appName.equals(title)) {
                ((EditTextPreference) editPref).setText(appName);
            }
            appName = null;
        }
        editPref = null;
        app = null;
    }

    /**
     * Turning the switch on shows msg and refuses the change until Accept, which stores true and
     * shows the switch as on. Turning it off is accepted directly.
     */
    public void setListener(final String prefKey, final String msg) {
        Preference pref = findPreference(prefKey);
        if (pref == null)
            return;

        pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(final Preference preference, Object value) {
                final boolean checked = (boolean) value;
                boolean result = true;
                if (checked) {
                    final DialogInterface.OnClickListener listenerConfirm =
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    dialog = null;
                                    if (which == DialogInterface.BUTTON_POSITIVE)
                                        setCheckPreference(sharedPreferences, preference.getKey(), true, checked, true);
                                }
                            };

                    utilUI.showAlert(preference.getContext(), getString(R.string.warnText), msg, getString(R.string.buttonAccept), null, getString(R.string.buttonCancel), listenerConfirm);
                    result = false;
                }
                return result;
            }
        });
        pref = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            getActivity().onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Sets up the custom action bar for a screen: in a nested screen's dialog, the back image
     * dismisses the dialog; at the root, the home arrow is used. Tapping the image or the title
     * shows help or the title.
     */
    public void setUpNestedScreen(final PreferenceScreen nestedScreen) {
        if (nestedScreen == null)
            return;

        try {
            final Context context = nestedScreen.getContext();

            // A nested screen that is open has a dialog; its list also gets the long-press help.
            Dialog dialogNestedScreen = nestedScreen.getDialog();
            if (dialogNestedScreen != null) {
                setLongClick(dialogNestedScreen.findViewById(android.R.id.list));
            }
            ActionBar actionBar = dialogNestedScreen != null ? dialogNestedScreen.getActionBar() : null;
            if (actionBar == null)
                actionBar = getActivity().getActionBar();

            ImageView actionBack = null;
            TextView text = null;

            if (actionBar != null) {
                actionBar.setDisplayShowTitleEnabled(false);
                actionBar.setDisplayUseLogoEnabled(false);
                actionBar.setDisplayShowCustomEnabled(true);
                actionBar.setCustomView(R.layout.settings_actionbar);
                // At the root the up arrow is shown; in a dialog only the custom view is
                // displayed.
                if (dialogNestedScreen == null)
                    actionBar.setDisplayHomeAsUpEnabled(true);
                else
                    actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);

                View v = actionBar.getCustomView();
                actionBack = v.findViewById(R.id.settings_back);
                if (actionBack != null) {
                    if (dialogNestedScreen != null) {
                        actionBack.setVisibility(View.VISIBLE);
                        actionBack.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialogNestedScreen.dismiss();
                            }
                        });
                    } else {
                        actionBack.setVisibility(View.INVISIBLE);
                        actionBack.setVisibility(View.GONE);
                        actionBack = null;
                    }
                }

                text = v.findViewById(R.id.settings_title);
                ImageView imageView = v.findViewById(R.id.settings_image);
                // The image shows the screen's icon or the settings icon, and opens the help for
                // the screen when tapped.
                if (imageView != null) {
                    if (nestedScreen.getIcon() != null) {
                        imageView.setImageDrawable(nestedScreen.getIcon());
                    } else {
                        Bitmap bitmap = BitmapFactory.decodeResource(nestedScreen.getContext().getResources(),
                                R.drawable.ic_action_settings);
                        imageView.setImageBitmap(bitmap);
                        bitmap = null;
                    }
                    imageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showHelp(nestedScreen);
                        }
                    });
                    imageView = null;
                } else {
                    if (nestedScreen.getIcon() != null)
                        actionBar.setIcon(nestedScreen.getIcon());
                    else
                        actionBar.setIcon(R.drawable.ic_action_settings);
                }
                v = null;

            }
            actionBar = null;
            // titulo del action bar del sistema
            if (text == null) {
                // Without a custom title view, the system action bar title is looked up by its
                // resource id, first in the dialog and then in the activity.
                int titleId = getResources().getIdentifier("action_bar_title", "id", "android");
                if (titleId != 0) {
                    if (dialogNestedScreen != null)
                        text = dialogNestedScreen.findViewById(titleId);
                    if (text == null)
                        text = getActivity().findViewById(titleId);
                }
            }
            if (text != null) {
                String title = nestedScreen.getTitle() != null ? nestedScreen.getTitle().toString() : null;
                // Periods are removed and the title is padded with spaces to 50 characters; for
                // example, General. becomes General followed by 43 spaces.
                title = title != null ? String.format("%1$-50s", title.replace(".", "")) : title;
                text.setText(title);
                title = null;
                text.setTextColor(getResources().getColor(R.color.defaultColor, context.getTheme()));
                text.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String title = nestedScreen.getTitle() != null ? nestedScreen.getTitle().toString() : null;
                        title = title != null ? title.replace(".", "").trim() : title;
                        title = title == null || (title != null && title.isEmpty()) ? " " : title;
                        utilUI.showAlert(nestedScreen.getContext(), nestedScreen.getIcon(), title, getString(R.string.Configuracion), "Ok", null, null, null);
                        title = null;
                    }
                });
            }
            text = null;
        } catch (Exception ign) {
        }
    }

    /**
     * Attaches the long-press help to the root list as soon as its view exists.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        if (view != null) {
            setLongClick(view.findViewById(android.R.id.list));
        }
        return view;
    }

    public void setLongClick(View listView) {
        if (listView != null && (listView instanceof ListView)) {
            ((ListView) listView).setOnItemLongClickListener(this);
        }
    }

    /**
     * Returning true consumes the long press even when the item is not a preference.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        try {
            ListView listView = (ListView) parent;
            Object item = listView.getAdapter().getItem(position);
            if (item != null && item instanceof Preference) {
                showHelp((Preference) item);
            }
            listView = null;
            item = null;
        } catch (Exception e) {
        }
        return true;
    }

    /**
     * The help text is the string resource named after the key. Without one, it is the summary for
     * the current state, or the on, off or inactive state text.
     */
    public void showHelp(Preference preference) {
        if (preference == null)
            return;

        try {
            Context context = preference.getContext();
            String key = preference.getKey();
            boolean checked = false;
            CharSequence summary = preference.getSummary();
            String state = null;
            if (preference instanceof SwitchPreference) {
                checked = ((SwitchPreference) preference).isChecked();
                summary = checked ? ((SwitchPreference) preference).getSummaryOn() : ((SwitchPreference) preference).getSummaryOff();
                state = ((SwitchPreference) preference).isEnabled() ? getString(!checked ? R.string.off_female : R.string.on_female) : getString(R.string.active_off);
            } else if (preference instanceof CheckBoxPreference) {
                checked = ((CheckBoxPreference) preference).isChecked();
                state = ((CheckBoxPreference) preference).isEnabled() ? getString(!checked ? R.string.off_female : R.string.on_female) : getString(R.string.active_off);
            }
            String helpText = getStringResourceByName(key);
            if (helpText == null)
                helpText = summary != null ? summary.toString() : (state != null ? state : "");

            String title = preference.getTitle() != null ? preference.getTitle().toString().replace(".", "").trim() : null;
            utilUI.showAlert(context, preference.getIcon(), title != null && !title.isEmpty() ? title : " ", helpText, "Ok", null, null, null);

        } catch (Exception ign) {
        }
    }

    /**
     * Spaces in the key become underscores before the lookup in this package's strings; for
     * example, My Key looks up My_Key. An unknown name returns null.
     */
    private String getStringResourceByName(String aString) {
        if (aString != null) {
            aString = aString.replace(" ", "_").trim();
            String packageName = getActivity().getPackageName();
            int resId = getResources().getIdentifier(aString, "string", packageName);
            if (resId != 0)
                return getString(resId);
        }
        return null;
    }

    /**
     * Reads the device features and app version, fills permKeys, and then handles the first run,
     * an outdated store or a new version. Errors are swallowed, which can leave later steps
     * without their data.
     */
    public void init(boolean checkReleaseNotes) {
        try {
            if (sharedPreferences == null)
                sharedPreferences = WDApplication.getSharedPreferences();
        } catch (Exception ind) {
        }

        try {
            if (sharedPreferences != null) {
                getPreferenceManager().setPreferenceDataStore(sharedPreferences);
                isInit = true;
                // firstRun and firstSetup default to true, so a store that lacks them is treated
                // as a first start.
                boolean firstTime = sharedPreferences.getBoolean("firstRun", true);
                boolean firstSetupOk = sharedPreferences.getBoolean("firstSetup", true);
                String lastNews = sharedPreferences.getString("last_news", null);
                long lastUpdate = sharedPreferences.getLong("lastUpdated", 0);
                String actualNews = null;

                Preference pref = findPreference("WDService.Enable");
                Context context = null;
                if (pref != null)
                    context = pref.getContext();
                PackageInfo packageInfo = null;

                if (context != null) {
                    try {
                        hasCamera = hasSystemFeature(context, PackageManager.FEATURE_CAMERA_ANY);
                        hasTelephony = hasSystemFeature(context, PackageManager.FEATURE_TELEPHONY);
                        hasBluetooth = hasSystemFeature(context, PackageManager.FEATURE_BLUETOOTH);
                        packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                        actualNews = packageInfo.versionName;
                    } catch (Exception exc) {
                        // If the version cannot be read, the stored version is used, so no version
                        // change is seen.
                        actualNews = lastNews;
                    } finally {
                        packageInfo = null;
                    }
                } else
                    actualNews = lastNews;

                setPermissionkeys(context);

                // On a first start, default values are set only for firstRun, while firstSetup
                // stores the version and time and can show the welcome dialog.
                if (firstTime || firstSetupOk) {   // primera vez
                    if (firstTime)
                        WDService.initPreferences(context, sharedPreferences);

                    if (firstSetupOk) {
                        SharedPreferences.Editor editDone;
                        editDone = sharedPreferences.edit();
                        editDone.putBoolean("firstSetup", false);
                        editDone.putString("last_news", actualNews);
                        editDone.putLong("lastUpdated", System.currentTimeMillis());
                        editDone.apply();
                        if (checkReleaseNotes && context != null) {
                            utilUI.showWelcome(context);
                        }
                    }
                } else {
                    // Example: with the last update 100 days ago, past the 90-day span, depura
                    // turns on and the rebuild purges stale keys.
                    if ((System.currentTimeMillis() - lastUpdate) > UPDATE_TIME)
                        depura = true;
                    SharedPreferences.Editor editNews = null;
                    if (depura)
                        editNews = sharedPreferences.edit();     // depurar preferencias

                    // A missing stored version, or one that differs from the installed version,
                    // adds the defaults that are still missing, records the new version and turns
                    // on depura.
                    if (lastNews == null || (actualNews != null && !lastNews.equals(actualNews))) {    // actualiza las preferencias por nuevas versiones
                        if (editNews == null)
                            editNews = sharedPreferences.edit();
                        if (!sharedPreferences.contains("Notificaciones.Enable"))
                            editNews.putBoolean("Notificaciones.Enable", true);
                        if (!sharedPreferences.contains("Notificaciones.mms.Enable"))
                            editNews.putBoolean("Notificaciones.mms.Enable", true);
                        if (!sharedPreferences.contains("Notificaciones.sms.Enable"))
                            editNews.putBoolean("Notificaciones.sms.Enable", true);
                        if (!sharedPreferences.contains("Notificaciones.llamadas.Enable"))
                            editNews.putBoolean("Notificaciones.llamadas.Enable", true);
                        if (!sharedPreferences.contains("Notificaciones.android.Enable"))
                            editNews.putBoolean("Notificaciones.android.Enable", false);
                        if (!sharedPreferences.contains("Notificaciones.android_download.Enable"))
                            editNews.putBoolean("Notificaciones.android_download.Enable", false);
                        if (!sharedPreferences.contains("Notificaciones.default.Enable"))
                            editNews.putBoolean("Notificaciones.default.Enable", false);
                        if (!sharedPreferences.contains("msg.contactos.Enable"))
                            editNews.putBoolean("msg.contactos.Enable", false);
                        if (!sharedPreferences.contains("SpeechRecognition.call.Enable"))
                            editNews.putBoolean("SpeechRecognition.call.Enable", false);
                        if (!sharedPreferences.contains("SpeakNotificationVolumeGain"))
                            editNews.putInt("SpeakNotificationVolumeGain", 0);
                        if (!sharedPreferences.contains("SpeakNotificationVolumeBT"))
                            editNews.putInt("SpeakNotificationVolumeBT", 5); // %50
                        // This option is forced off whenever it is present.
                        if (sharedPreferences.contains("NotificacionesShow.Enable"))
                            editNews.putBoolean("NotificacionesShow.Enable", false);
                        editNews.putString("last_news", actualNews);
                        depura = true;
                        if (checkReleaseNotes && context != null)
                            utilUI.showNews(context);
                    }

                    // The purge time is reset whenever depura is on, so the next purge waits for
                    // another full span.
                    if (depura)
                        editNews.putLong("lastUpdated", System.currentTimeMillis());

                    if (editNews != null)
                        editNews.apply();
                    editNews = null;
                }
                actualNews = null;
                lastNews = null;
            }
        } catch (Exception e) {
        }
    }

    /**
     * A launch that throws, for example when no activity handles the intent, is ignored.
     */
    public void startActivitySecure(Intent intent, int requestCode) {
        try {
            startActivityForResult(intent, requestCode);

        } catch (Exception ignored) {
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (permissions != null && grantResults != null) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            // Granted permissions are sent joined with a bar after each one. For example, audio
            // granted and contacts denied send android.permission.RECORD_AUDIO|.
            if (requestCode == REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS) {
                StringBuffer granted = new StringBuffer();
                for (int i = 0; i < permissions.length; i++)
                    if (grantResults[i] == PackageManager.PERMISSION_GRANTED)
                        granted.append(permissions[i] + "|");
                sendAction(getContext(), "ar.com.wd.wdservice.permission_change", granted.toString());
            }
        }
    }

    /**
     * Which permissions each switch needs depends on the device features and the Android version.
     * A context is required, since the features are read against it.
     */
    public void setPermissionkeys(Context context) {
        if (permKeys != null && context != null) {
            permKeys.put("Geo.Enable", Manifest.permission.ACCESS_FINE_LOCATION + "\n" + Manifest.permission.ACCESS_COARSE_LOCATION + (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? "\n" + Manifest.permission.ACTIVITY_RECOGNITION : ""));
            permKeys.put("Ubicacion.Enable", Manifest.permission.ACCESS_FINE_LOCATION + "\n" + Manifest.permission.ACCESS_COARSE_LOCATION + (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q ? "" : "\n" + Manifest.permission.ACTIVITY_RECOGNITION));
            permKeys.put("SpeechRecognition.Enable", Manifest.permission.RECORD_AUDIO + "\n" + Manifest.permission.READ_CONTACTS +
                    (hasTelephony ? "\n" + Manifest.permission.SEND_SMS + "\n" + Manifest.permission.CALL_PHONE : "") + "\n" + Manifest.permission.ACCESS_FINE_LOCATION + "\n" + Manifest.permission.ACCESS_COARSE_LOCATION
            );

            if (hasTelephony) {
                permKeys.put("Servicios.Enable", Manifest.permission.ACCESS_FINE_LOCATION + "\n" + Manifest.permission.ACCESS_COARSE_LOCATION);
                permKeys.put("Casilla.Enable", Manifest.permission.READ_PHONE_STATE);
                permKeys.put("Llamadas.Enable", Manifest.permission.READ_PHONE_STATE + "\n" + Manifest.permission.READ_CONTACTS + (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? "\n" + Manifest.permission.READ_CALL_LOG : ""));
                permKeys.put("SMS.Enable", Manifest.permission.RECEIVE_SMS + "\n" + Manifest.permission.READ_CONTACTS);
                permKeys.put("AutoAnswer.Enable", Manifest.permission.READ_CONTACTS + "\n" + Manifest.permission.ANSWER_PHONE_CALLS);
            }
            permKeys.put("Conectividad.Enable", Manifest.permission.ACCESS_FINE_LOCATION + "\n" + Manifest.permission.ACCESS_COARSE_LOCATION);
            permKeys.put("Favoritos.Enable", Manifest.permission.READ_CONTACTS);
            permKeys.put("Contactos.Enable", Manifest.permission.READ_CONTACTS);
            permKeys.put("Night.Enable", Manifest.permission.READ_CONTACTS);
            if (hasCamera)
                permKeys.put("SpeechRecognition.camera.Enable", Manifest.permission.CAMERA);

            // Without telephony the list starts with an empty part, which checkPermission skips.
            permKeys.put("SosSmsNumber.Enable", (hasTelephony ? Manifest.permission.SEND_SMS : "")  + "\n" + Manifest.permission.ACCESS_FINE_LOCATION + "\n" + Manifest.permission.ACCESS_COARSE_LOCATION);
            if (hasTelephony)
                permKeys.put("SosPhoneNumber.Enable", Manifest.permission.CALL_PHONE);
            if (hasTelephony)
                permKeys.put("Emergency.AnswerCall.Enable", Manifest.permission.ANSWER_PHONE_CALLS);
            if (hasBluetooth && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                permKeys.put("BlueTooth.Enable", Manifest.permission.BLUETOOTH_CONNECT);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                permKeys.put("AlarmRingtone", Manifest.permission.READ_MEDIA_AUDIO);
            }
        }
    }

    /**
     * Checks permissions only for keys listed in permKeys whose switch is stored as on.
     */
    public void validatePermission(SharedPreferences sharedPreferences, String key) {
        try {
            String prKey = permKeys.get(key);
            if (prKey != null) {
                if (sharedPreferences.getBoolean(key, false))
                    validatePermission(key);
            }
        } catch (Exception ign) {
        }
    }

    /**
     * Asks only for the permissions that are missing; nothing is asked when all of them are
     * granted.
     */
    public void validatePermission(String key) {
        String prKey = permKeys.get(key);
        if (prKey != null) {
            List<String> permsToRequest = new ArrayList<>();
            if (!checkPermission(getContext(), prKey, permsToRequest) && permsToRequest.size() > 0) {
                requestPermissions(permsToRequest.toArray(new String[permsToRequest.size()]), REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS);
            }
        }
    }

    /**
     * The result is true only if every non-empty permission in the list is granted, and each
     * missing one is added to permsToRequest. An empty list string gives true.
     */
    public boolean checkPermission(Context context, String aPerm, List<String> permsToRequest) {
        boolean result = true;
        String[] ps = aPerm.split("\n");
        for (String p : ps) {
            if (p != null && !p.isEmpty()) {
                boolean ok = checkPermission(context, p);
                if (!ok && permsToRequest != null)
                    permsToRequest.add(p);
                result &= ok;
            }
        }
        return result;
    }

    public boolean checkPermissionifExist(Context context, String permission) {
        return WDService.checkPermissionifExist(context, permission);
    }

    public boolean checkPermission(Context context, String permission) {
         return WDService.checkPermission(context, permission);
    }

    /**
     * A null context or a failing lookup counts as the feature not being present.
     */
    public boolean hasSystemFeature(Context context, String featureName) {
        if (context != null) {
            try {
                return context.getPackageManager().hasSystemFeature(featureName);
            } catch (Exception ignored) {
            }
        }
        return false;
    }

    /**
     * An entry PK_ plus the package name in the configuration takes precedence over the mapping
     * from WDService; null means the package has no known key.
     */
    public String getLabelKeyFromPK(String label, String packName) {
        String labelKey = configuration.getString("PK_" + packName, null);
        if (labelKey == null && packName != null)
            labelKey = WDService.getLabelKeyFromPK(packName);
        return labelKey;
    }
}
