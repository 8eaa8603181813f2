package ar.com.wd.wdservice;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * The invisible screen the quick-settings tile opens to keep the app alive
 * (ar.com.wd.wdservice.DUMMY): it restarts the service when asked ("restart") and closes at once.
 */
public class DummyActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // Without the "restart" extra the screen only opens and closes, and the service is not
        // touched.
        if (intent != null && intent.getBooleanExtra("restart", false)) {
            WDApplication.startServiceCommand(this, new Intent(WDService.ACTION_RESTART));
        }
        // Finishing in onCreate means no window is ever shown.
        finish();
    }
}
