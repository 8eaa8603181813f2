package ar.com.wd.wdservice;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

/**
 * Hosts the settings screen. The fragment sets up the action bar and gets its own results.
 */
public class SettingsActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After a recreate the fragment manager restores the fragment by itself. Replacing it
        // again would put a fresh instance in place of the restored one.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction().replace(android.R.id.content, SettingsFragment.newInstance()).commit();
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        // A null from attachContext means the device language; the base is kept then.
        Context attached = WDApplication.attachContext(base);
        super.attachBaseContext(attached != null ? attached : base);
    }
}
