package ar.com.wd.wdservice;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's configuration, apart from the user's settings: the label key of a package
 * ("PK_" + package name) where it differs from the built-in mapping.
 */
public class myConfiguration {

    final SharedPreferences config;

    public myConfiguration(Context context) {
        config = context.getSharedPreferences(context.getPackageName() + "_configuration", Context.MODE_PRIVATE);
    }

    public String getString(String key, String defValue) {
        return config.getString(key, defValue);
    }
}
