package ar.com.wd.wdservice;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

/**
 * The application: holds the preference store, the configuration and the resources of the
 * chosen language, and starts the service.
 */
public class WDApplication extends Application implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Static so the service and the screens reach them. They are null until onCreate runs.
     */
    static mySharedPreferences sharedPreferences = null;
    static myConfiguration configuration = null;

    // Resources of the language in pref "Language"; null for the device language
    public static Resources myResources = null;

    @Override
    public void onCreate() {
        super.onCreate();
        sharedPreferences = new mySharedPreferences(this);
        configuration = new myConfiguration(this);
        // Resources are built before the change listener is registered, so the first language
        // comes from the stored pref.
        setMyResources(this, getPreferedLocale());
        // From here on, a change of "Language" rebuilds myResources at once.
        sharedPreferences.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        if ("Language".equals(key)) {
            setMyResources(this, getPreferedLocale());
        }
    }

    public static mySharedPreferences getSharedPreferences() {
        return sharedPreferences;
    }

    public static myConfiguration getConfiguration() {
        return configuration;
    }

    /**
     * The locale of pref "Language" ("es", "es_AR"); null for "default", "system" or none.
     */
    public static Locale getPreferedLocale() {
        // Before onCreate there are no preferences, and the device language is used.
        String lang = sharedPreferences != null ? sharedPreferences.getString("Language", null) : null;
        if (lang == null || lang.isEmpty() || lang.equalsIgnoreCase("default") || lang.equalsIgnoreCase("system")) {
            return null;
        }
        // The split is at the first "_" only: "es_AR" gives language "es" and country "AR".
        String[] fields = lang.split("_", 2);
        return fields.length > 1 ? new Locale(fields[0], fields[1]) : new Locale(fields[0]);
    }

    /**
     * Makes myResources the resources of the locale; null goes back to the device language.
     */
    public static void setMyResources(Context context, Locale locale) {
        myResources = locale != null ? localeContext(context, locale).getResources() : null;
    }

    static Context localeContext(Context base, Locale locale) {
        // A copy, so the base context's own configuration is left as it is.
        Configuration conf = new Configuration(base.getResources().getConfiguration());
        conf.setLocale(locale);
        return base.createConfigurationContext(conf);
    }

    public static String getStringLocale(int id, Context context) {
        // With the device language, the caller's context resources answer.
        return (myResources != null ? myResources : context.getResources()).getString(id);
    }

    /**
     * The base context in the language of pref "Language"; null keeps the base.
     */
    public static Context attachContext(Context base) {
        Locale locale = getPreferedLocale();
        return locale != null ? localeContext(base, locale) : null;
    }

    /**
     * Starts WDService with the intent (aimed at WDService when it names no component).
     *
     * @return true if the service was started
     */
    public static boolean startServiceCommand(Context context, Intent intent) {
        try {
            // An intent that already names a component keeps it.
            if (intent.getComponent() == null) {
                intent.setClass(context, WDService.class);
            }
            // startService gives null when no such service exists. A start the platform refuses
            // throws, and is caught below as false.
            ComponentName started = context.startService(intent);
            return started != null;
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean isRunning() {
        // Set in WDService.onCreate and cleared in its onDestroy.
        return WDService.instance != null;
    }
}
