/*
 * Trampoline activity. On a SEARCH launch it waits 500 ms on the main thread, starts the system
 * voice-assist action and finishes. For any other action, or none, it finishes at once. The window
 * flags set first let it show over the lock screen and turn the screen on.
 */
package ar.com.wd.wdservice;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.WindowManager;

public class voiceOkGoogle extends Activity {
    public final static String TAG = "VoiceOkGoogle";
    public final static boolean DEBUGGABLE = false;

    /**
     * Public and not final, so other code can change which action triggers the hand-off; it is
     * matched ignoring case.
     */
    public static String ACTION_SEARCH   = "android.intent.action.SEARCH";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        updateWindowFlags();

        Intent  intent  = getIntent();
        String  action = intent.getAction();

        if (ACTION_SEARCH.equalsIgnoreCase(action)) {
            // finish runs inside the delayed task, so the activity stays up for the 500 ms wait.
            new Handler(Looper.getMainLooper())
                .postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Google Assistant
                        startActivitySecure(Intent.ACTION_VOICE_ASSIST);
                        //  Cerrar voiceOkGoogle
                        finish();
                    }
                }, 500);
        } else {
            // Cerrar voiceOkGoogle
            finish();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Any failure to start, such as no handler for the action, is swallowed, and the activity
     * still finishes.
     */
    public void startActivitySecure(String strAction) {
        try {
            startActivity(new Intent(strAction));
        } catch (Exception ex) {
        }
    }

    @TargetApi(Build.VERSION_CODES.O_MR1)
    private void updateWindowFlags() {
        // API 27 and up use the activity methods and ask for keyguard dismissal; older versions
        // set the equivalent window flags.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);

            // make sure the keyguard unlocks
            KeyguardManager keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
            if (keyguardManager != null && keyguardManager.isKeyguardLocked()) {
                keyguardManager.requestDismissKeyguard(this, null);
            }
        } else {
            getWindow().addFlags(
                    WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                            WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                            WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }
    }
}
