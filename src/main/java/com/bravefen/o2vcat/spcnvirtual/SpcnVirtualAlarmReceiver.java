/*
 * Restarts SpcnVirtualService whenever this receiver gets a broadcast, but only while the server
 * type setting is 1 and the run-server flag is on.
 */
package com.bravefen.o2vcat.spcnvirtual;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.bravefen.o2vcat.common.GlobalVariable;

public class SpcnVirtualAlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (GlobalVariable.mSettingPreference.getVCAT_SERVER_TYPE() == 1) {
            if (GlobalVariable.mSettingPreference.getIsRunServer()) {
                // From API 26 a background start needs startForegroundService, and the service
                // must then call startForeground promptly.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    context.startForegroundService(new Intent(context, SpcnVirtualService.class));
                } else {
                    context.startService(new Intent(context, SpcnVirtualService.class));
                }
            }

        }
    }
}
