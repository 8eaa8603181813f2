package ar.com.wd.wdservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Hands the in-package broadcasts (SEND, SPEAK, permission_change) to WDService.
 */
public class WDReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // A broadcast without an action carries no command and is dropped.
        if (intent != null && intent.getAction() != null) {
            // The copy keeps the action and extras; only the target becomes WDService.
            WDApplication.startServiceCommand(context, new Intent(intent).setClass(context, WDService.class));
        }
    }
}
