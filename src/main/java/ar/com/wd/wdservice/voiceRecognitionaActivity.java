/*
 * Activity that forwards a voice or search launch to the app as a broadcast and then closes:
 * onCreate hands the launch intent to resolveIntent and finishes right away. resolveIntent chooses
 * a tag from the action, sendAction broadcasts the tag within this package, and setReturnCode
 * reports RESULT_OK to the caller.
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

public class voiceRecognitionaActivity extends Activity {
    public static final String TAG = "voiceRecognitionActivit";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs before finish so that the isFinishing check in sendAction does not drop the
        // broadcast.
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
    public void resolveIntent(Intent it) {
        try {
            // WEB_SEARCH maps to softkey, hands-free search to voicebtn and voice command to
            // voicecmd. The last two send nothing when calling_package is this app's own package,
            // and unknown or null actions send nothing.
            String action = (it != null) ? it.getAction() : null;
            String formatDat = null;
            String callerPackage = null;

            if (action != null) {
                if ("android.speech.action.WEB_SEARCH".equals(action)) {
                    formatDat = "softkey";
                } else if ("android.speech.action.VOICE_SEARCH_HANDS_FREE".equals(action)) {
                    callerPackage = it.getStringExtra("calling_package");

                    if ((callerPackage == null) || ((callerPackage != null) && (!callerPackage.equals(getPackageName())))) {
                        formatDat = "voicebtn";
                    }
                } else if ("android.intent.action.VOICE_COMMAND".equals(action)) {
                    callerPackage = it.getStringExtra("calling_package");

                    if ((callerPackage == null) || ((callerPackage != null) && (!callerPackage.equals(getPackageName())))) {
                        formatDat = "voicecmd";
                    }
                }
                if (formatDat != null) {
                    sendAction("ar.com.wd.wdservice.SEND", formatDat);
                }
            }

            // Siempre se devuelve OK al llamador
            setReturnCode(it, Activity.RESULT_OK);
        } catch (Exception ex) {
        }
    }

    /**
     * When this activity is embedded in a parent activity, the result is set on the parent
     * instead.
     */
    public void setReturnCode(Intent it, int status) {
        if (this.getParent() == null) {
            this.setResult(status, it);
        } else {
            this.getParent().setResult(status, it);
        }
    }

    public void sendAction(String action, String extras) {
        if (this.isFinishing()) return;
        try {
            // setPackage keeps the broadcast inside this app, and the tag is carried in
            // EXTRA_TEXT.
            Intent it = new Intent(action).setPackage(getPackageName());
            it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            it.putExtra(Intent.EXTRA_TEXT, extras);

            this.sendBroadcast(it);
        } catch (Exception ex) {
        }
    }

    @TargetApi(Build.VERSION_CODES.O_MR1)
    private void updateWindowFlags() {
        // API 27 and up use the activity methods and ask a locked keyguard to dismiss; older
        // versions add the equivalent window flags.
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
