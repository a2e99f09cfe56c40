/*
 * Starts SmartActivity when an "ACTION.RESTART.Smart" broadcast arrives while the device is not
 * interactive; if the device is interactive, the broadcast is ignored.
 */
package com.quavalio.powerapp.chsbd.smart;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

public class SmartService extends BroadcastReceiver {
    private boolean interactive;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals("ACTION.RESTART.Smart")) {
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            this.interactive = powerManager.isInteractive();
            if (this.interactive)
                return;
            Intent restartIntent = new Intent(context, SmartActivity.class);
            // NEW_TASK is needed to start an activity from a receiver; SINGLE_TOP reuses an
            // instance already on top instead of creating another.
            restartIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            context.startActivity(restartIntent);
        }
    }
}
