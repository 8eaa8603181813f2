package ar.com.wd.wdservice;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.widget.TextView;

/**
 * The main screen: whether the service is on, running or paused, and the last status text the
 * service sent. It starts the service when it is on and not running.
 */
public class MainActivity extends Activity {

    TextView mainText;
    TextView commentText;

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
    }

    @Override
    protected void onResume() {
        super.onResume();
        registerReceiver(statusReceiver, new IntentFilter(WDService.ACTION_MAIN), Context.RECEIVER_NOT_EXPORTED);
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
        commentText.setText(text == null ? "" : WDService.mainTitle == null ? text : WDService.mainTitle + "\n" + text);
    }

    @Override
    protected void attachBaseContext(Context base) {
        Context attached = WDApplication.attachContext(base);
        super.attachBaseContext(attached != null ? attached : base);
    }
}
