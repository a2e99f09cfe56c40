package com.quavalio.powerapp.chsbd.smart;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

public class SmartService extends BroadcastReceiver {
    private boolean screenOff;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals("ACTION.RESTART.Smart")) {
            PowerManager localPowerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            this.screenOff = localPowerManager.isInteractive();
            // SmartActivity is started only when the device is not interactive; an interactive
            // device returns here.
            if (this.screenOff)
                return;
            Intent localIntent = new Intent(context, SmartActivity.class);
            localIntent.addFlags(872415232);
            context.startActivity(localIntent);
        }
    }
}
