package ar.com.wd.wdservice;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

/**
 * The main screen: whether the service is on, running or paused, and the last status text the
 * service sent. It starts the service when it is on and not running.
 */
public class MainActivity extends Activity {

    TextView mainText;
    TextView commentText;
    // The languages of the menu items idioma_0..4, as pref "Language" stores them
    static final int[] LANGUAGE_ITEMS = {R.id.idioma_0, R.id.idioma_1, R.id.idioma_2, R.id.idioma_3, R.id.idioma_4};
    /**
     * Index i here is the language of LANGUAGE_ITEMS[i]. "default" makes
     * WDApplication.getPreferedLocale give null, which means the device language.
     */
    static final String[] LANGUAGES = {"default", "es", "en", "pt", "it"};

    final BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            showState();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        mainText = findViewById(R.id.mainText);
        commentText = findViewById(R.id.commentText);
        findViewById(R.id.popup_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, ShowPopUpActivity.class));
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered only while the screen is in front, paired with onPause. Not exported, so only
        // the app's own ACTION_MAIN reaches it.
        registerReceiver(statusReceiver, new IntentFilter(WDService.ACTION_MAIN), Context.RECEIVER_NOT_EXPORTED);
        // The pref defaults to on, as everywhere it is read. A service switched off is never
        // started from here.
        if (WDApplication.getSharedPreferences().getBoolean("WDService.Enable", true) && !WDApplication.isRunning()) {
            WDApplication.startServiceCommand(this, new Intent(WDService.ACTION_RESTART));
        }
        showState();
    }

    @Override
    protected void onPause() {
        unregisterReceiver(statusReceiver);
        super.onPause();
    }

    void showState() {
        mySharedPreferences prefs = WDApplication.getSharedPreferences();
        // The order decides the text shown: switched off, then not running, then paused, else
        // active.
        if (!prefs.getBoolean("WDService.Enable", true)) {
            mainText.setText(R.string.service_disable);
        } else if (!WDApplication.isRunning()) {
            mainText.setText(R.string.appStopped);
        } else if (prefs.getBoolean("Paused.Enable", false)) {
            mainText.setText(R.string.service_paused);
        } else {
            mainText.setText(R.string.service_active);
        }
        String text = WDService.mainText;
        // A title line is shown only when the service sent a title with the text.
        commentText.setText(text == null ? "" : WDService.mainTitle == null ? text : WDService.mainTitle + "\n" + text);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        // only the language is chosen here; the other items belong to the viewer
        for (int i = 0; i < menu.size(); i++) {
            // Every item other than the language item is hidden, including the ones the viewer
            // uses.
            menu.getItem(i).setVisible(menu.getItem(i).getItemId() == R.id.idioma);
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * A language item stores its language in pref "Language"; the screen opens again in it.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        for (int i = 0; i < LANGUAGE_ITEMS.length; i++) {
            if (item.getItemId() == LANGUAGE_ITEMS[i]) {
                WDApplication.getSharedPreferences().edit().putString("Language", LANGUAGES[i]).apply();
                // recreate runs attachBaseContext again, so the screen comes back in the new
                // language.
                recreate();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void attachBaseContext(Context base) {
        // attachContext gives null for the device language; the base is kept then.
        Context attached = WDApplication.attachContext(base);
        super.attachBaseContext(attached != null ? attached : base);
    }
}
