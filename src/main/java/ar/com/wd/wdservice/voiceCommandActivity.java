/*
 * Short-lived activity that turns an incoming voice or search launch into a broadcast for this
 * app. onCreate first lets the window appear over the lock screen and turn the screen on, then
 * onResume passes the launch intent to resolveIntent and finishes. resolveIntent maps the action
 * to a tag, sendAction sends the tag as a broadcast limited to this package, and setReturnCode
 * sets RESULT_OK for the caller.
 */
package ar.com.wd.wdservice;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.WindowManager;

public class voiceCommandActivity extends Activity {
    public static final String TAG = "voiceCommandActivity";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        updateWindowFlags();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The launch intent is forwarded once: the activity finishes after it, so a return to it
        // sends nothing again.
        resolveIntent(getIntent());
        this.finish();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    // Traduce la accion de voz recibida y la reenvia como broadcast al servicio
    public void resolveIntent(Intent intent) {
        try {
            // A WEB_SEARCH launch becomes softkey. The hands-free and voice-command actions become
            // voicebtn and voicecmd, unless calling_package names this app, in which case nothing
            // is sent. Unknown or null actions send nothing.
            String action = (intent != null) ? intent.getAction() : null;
            String formatDat = null;
            String callerPackage = null;

            if (action != null) {
                if ("android.speech.action.WEB_SEARCH".equals(action)) {
                    formatDat = "softkey";
                } else if ("android.speech.action.VOICE_SEARCH_HANDS_FREE".equals(action)) {
                    callerPackage = intent.getStringExtra("calling_package");
                    if ((callerPackage == null) || ((callerPackage != null) && (!callerPackage.equals(getPackageName())))) {
                        formatDat = "voicebtn";
                    }
                } else if ("android.intent.action.VOICE_COMMAND".equals(action)) {
                    callerPackage = intent.getStringExtra("calling_package");
                    if ((callerPackage == null) || ((callerPackage != null) && (!callerPackage.equals(getPackageName())))) {
                        formatDat = "voicecmd";
                    }
                }
                if (formatDat != null) {
                    sendAction("ar.com.wd.wdservice.SEND", formatDat);
                }
            }

            // Siempre se devuelve OK al llamador
            setReturnCode(intent, RESULT_OK);
        } catch (Exception ex) {
        }
    }

    /**
     * When this activity is embedded in a parent activity, the result is set on the parent instead
     * of on this activity.
     */
    public void setReturnCode(Intent intent, int status) {
        if (this.getParent() == null) {
            this.setResult(status, intent);
        } else {
            this.getParent().setResult(status, intent);
        }
    }

    public void sendAction(String action, String extras) {
        // Skipped once the activity is finishing. resolveIntent runs before finish in onResume, so
        // the broadcast is not dropped.
        if (this.isFinishing()) return;
        try {
            // setPackage limits delivery to receivers in this app, and the tag travels in
            // EXTRA_TEXT.
            Intent intnt = new Intent(action).setPackage(getPackageName());
            intnt.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intnt.putExtra(Intent.EXTRA_TEXT, extras);

            this.sendBroadcast(intnt);
        } catch (Exception ex) {
        }
    }

    @TargetApi(Build.VERSION_CODES.O_MR1)
    private void updateWindowFlags() {
        // SDK_INT above O means API 27 and up, where the activity methods replace the older window
        // flags. A locked keyguard is asked to dismiss, which prompts the user to unlock.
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
