/*
 * Broadcast receiver whose constructor and onReceive are both empty, so any broadcast it receives
 * is ignored.
 */
package com.bravefen.o2vcat.spcnvirtual;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SpcnVirtualRebootReceiver extends BroadcastReceiver {
    public SpcnVirtualRebootReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
