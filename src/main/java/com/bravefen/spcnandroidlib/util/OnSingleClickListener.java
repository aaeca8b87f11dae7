package com.bravefen.spcnandroidlib.util;

import android.os.SystemClock;
import android.view.View;

import com.bravefen.spcnandroidlib.common.GlobalVariable;

/**
 * Click listener that drops a click coming less than MIN_CLICK_INTERVAL after the last accepted
 * one (GlobalVariable.mLastClickTime, which pad touches also update).
 */
public abstract class OnSingleClickListener implements View.OnClickListener {

    private static final long MIN_CLICK_INTERVAL = 1000;

    public abstract void onSingleClick(View v);

    @Override
    public void onClick(View v) {
        long now = SystemClock.elapsedRealtime();
        // 0: no click yet.
        if (GlobalVariable.mLastClickTime != 0 && now - GlobalVariable.mLastClickTime < MIN_CLICK_INTERVAL) {
            return;
        }
        GlobalVariable.mLastClickTime = now;
        onSingleClick(v);
    }
}
