package com.bravefen.o2vcat.common;

import android.app.Activity;
import android.widget.Toast;

/**
 * 뒤로가기 두 번 눌러 종료. 첫 번째 누름은 안내 토스트만 띄우고, 지정한 시간 안에 다시 누르면 화면을 닫는다.
 */
public class BackPressHandler {
    private final Activity mActivity;
    private long mBackKeyPressedTime = 0;
    private Toast mToast = null;

    public BackPressHandler(Activity activity) {
        mActivity = activity;
    }

    /**
     * The first press, or one more than intervalMs after the last, shows msg. A second press
     * within intervalMs finishes the activity.
     */
    public void onBackPressed(String msg, int intervalMs) {
        long now = System.currentTimeMillis();
        if (now > mBackKeyPressedTime + intervalMs) {
            mBackKeyPressedTime = now;
            mToast = Toast.makeText(mActivity, msg, Toast.LENGTH_SHORT);
            mToast.show();
            return;
        }

        if (mToast != null) mToast.cancel();
        mActivity.finish();
    }
}
