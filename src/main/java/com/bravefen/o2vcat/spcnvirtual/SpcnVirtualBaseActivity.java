/*
 * Base for full-screen dialog activities that show a message, an optional cancel control and a
 * countdown, then hand a result back to their starter. onCreate reads the request code and
 * requester key from the intent, then inflates and styles the layout from settings; subclasses
 * call setCancelListener, alertMessage and displayRemainTime only after that, since the views are
 * null until LoadDesign runs. doFinish packs the codes into the result, and if the requester's key
 * is no longer alive it relaunches SpcnVirtualMainActivity with the same data before removing the
 * key.
 */
package com.bravefen.o2vcat.spcnvirtual;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.bravefen.o2vcat.R;
import com.bravefen.o2vcat.common.CommonUtil;
import com.bravefen.o2vcat.common.ErrorCode;
import com.bravefen.o2vcat.common.GlobalVariable;
import com.bravefen.o2vcat.spcnvirtual.managechain.ActivityRefManager;

class SpcnVirtualBaseActivity extends AppCompatActivity {
    /**
     * Built from the runtime class, so logs show the subclass name.
     */
    private final String TAG = this.getClass().getSimpleName();

    /**
     * -1 when the starter passed no request code; doFinish echoes it back in the result.
     */
    protected int activity_request_code;
    /**
     * Null when no key was passed, and doFinish then skips the liveness check.
     */
    protected String activity_ref_key;

    private RelativeLayout rl_dialog;
    private TextView tv_dialog_msg;
    private Button btn_cancel;

    private RelativeLayout rl_progress;
    private ProgressBar progressBar;
    private TextView tv_timeRemain;
    private CountDownTimer countDownTimer;

    private boolean cancelableState = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        setContentView(R.layout.activity_virtual_dialog);

        activity_request_code = getIntent().getIntExtra("intentParamRequestCode", -1);
        activity_ref_key = getIntent().getStringExtra("intentRequester_Hash");

        // Also reapplied in onStart and onResume, so the bar is hidden again each time the
        // activity returns to the foreground.
        hideBottomNavigationBar();
        LoadDesign();
    }

    @Override
    protected void onResume() {
        super.onResume();
        hideBottomNavigationBar();
    }

    @Override
    protected void onStart() {
        super.onStart();
        hideBottomNavigationBar();
    }

    protected void hideBottomNavigationBar() {
        Window window = getWindow();
        View DecorView = window.getDecorView();
        // With IMMERSIVE_STICKY a swipe shows the bar only for a moment before it hides again.
        DecorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    }

    protected void LoadDesign() {
        rl_dialog = (RelativeLayout) findViewById(R.id.rl_dialog);
        tv_dialog_msg = (TextView) findViewById(R.id.tv_dialog_msg);
        btn_cancel = (Button) findViewById(R.id.btn_cancel);

        rl_progress = (RelativeLayout) findViewById(R.id.rl_progress);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        tv_timeRemain = (TextView) findViewById(R.id.tv_timeRemain);

        // Size, font size and colours are stored as strings; a non-numeric value makes parseInt
        // throw, and a bad colour makes parseColor throw, either one failing onCreate.
        int nPixelWidth = CommonUtil.getUpdatedViewSize(this, Integer.parseInt(GlobalVariable.mSettingPreference.getPROGRESS_DIALOG_WIDTH()));
        int nPixelHeight = CommonUtil.getUpdatedViewSize(this, Integer.parseInt(GlobalVariable.mSettingPreference.getPROGRESS_DIALOG_HEIGHT()));

        rl_dialog.setLayoutParams(new RelativeLayout.LayoutParams(nPixelWidth, nPixelHeight));
        rl_dialog.setBackgroundColor(Color.parseColor(GlobalVariable.mSettingPreference.getPROGRESS_DIALOG_BG_COLOR()));

        // The font size setting is read as dip.
        tv_dialog_msg.setTextSize(TypedValue.COMPLEX_UNIT_DIP, Integer.parseInt(GlobalVariable.mSettingPreference.getPROGRESS_DIALOG_FONT_SIZE()));
        tv_dialog_msg.setTextColor(Color.parseColor(GlobalVariable.mSettingPreference.getPROGRESS_DIALOG_FONT_COLOR()));
        tv_timeRemain.setTextColor(Color.parseColor(GlobalVariable.mSettingPreference.getPROGRESS_DIALOG_FONT_COLOR()));
    }

    /**
     * Sets whether the dialog can be cancelled and where the cancel listener is attached
     * (the cancel button or the dialog area, depending on the settings).
     *
     * @param onCancelListener The listener called when cancel is requested
     */

    protected void setCancelListener(Boolean isCancelable, View.OnClickListener onCancelListener) {
        // Each branch clears the listener on the other target, so at most one of the button and
        // the dialog area ever fires cancel.
        cancelableState = isCancelable;

        if (isCancelable) {
            // With the cancel-button setting off, the whole dialog area becomes the cancel target
            // and the button is hidden.
            if (!GlobalVariable.mSettingPreference.getPROGRESS_DIALOG_CANCEL_BUTTON_USE()) {
                btn_cancel.setOnClickListener(null);

                rl_dialog.setOnClickListener(onCancelListener);
                btn_cancel.setVisibility(View.GONE);
            } else {
                rl_dialog.setOnClickListener(null);

                btn_cancel.setOnClickListener(onCancelListener);
                btn_cancel.setVisibility(View.VISIBLE);
            }
        } else {
            // Not cancelable: both listeners cleared and the button hidden.
            btn_cancel.setOnClickListener(null);
            rl_dialog.setOnClickListener(null);

            btn_cancel.setVisibility(View.GONE);
        }

    }

    protected boolean isCancelable() {
        // False until setCancelListener is first called.
        return cancelableState;
    }

    /**
     * Touch events are not handled by this activity.
     *
     * @param event The touch event
     */
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        return false;
    }

    // The back key is ignored
    @Override
    public void onBackPressed()
    {
        return;
    }

    protected void alertMessage(String sMsg)
    {
        // Posted to the UI thread, so worker threads may call it.
        runOnUiThread(() -> tv_dialog_msg.setText(sMsg));
    }


    protected void displayRemainTime(int remain_time_sec)
    {
        // The countdown shows only when the setting is on and the seconds are positive; otherwise
        // any running timer stops and the panel turns INVISIBLE, which keeps its layout space.
        if (GlobalVariable.mSettingPreference.getPROGRESS_DIALOG_REMAIN_TIME_USE() && remain_time_sec > 0) {
            rl_progress.setVisibility(View.VISIBLE);
            // Integer division truncates, so the extra 200 ms keeps the first ticks at the full
            // count: 5 s gives 5200 ms, and 5200/1000 = 5, shown as "05".
            final int total_time = (remain_time_sec * 1000) + 200;
            // Stops the previous timer so two timers never drive the same views.
            if (countDownTimer != null) countDownTimer.cancel();

            countDownTimer = new CountDownTimer(total_time, 50) {
                @Override
                public void onTick(long millisUntilFinished) {
                    int nSec = (int) (millisUntilFinished / 1000);
                    String remainSeconds = String.format("%02d", nSec);

                    int nProgVal = progressBar.getProgress();
                    // The bar loops like a spinner, gaining 5 on each 50 ms tick and wrapping at
                    // 100: (95 + 5) % 100 = 0, one full cycle every 20 ticks, about 1 s.
                    int nTotalProgVal = (nProgVal + 5) % 100;
                    progressBar.setProgress(nTotalProgVal);
                    tv_timeRemain.setText(remainSeconds);
                }

                @Override
                public void onFinish() {
                    progressBar.setProgress(100);
                    tv_timeRemain.setText("00");
                }
            };

            countDownTimer.start();
        } else {
            if (countDownTimer != null) countDownTimer.cancel();

            rl_progress.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    protected void onDestroy() {
        // Stops ticks from reaching views after destroy.
        if (countDownTimer != null) countDownTimer.cancel();

        super.onDestroy();
    }


    protected void doFinish(int nRetCode) {
        String sRetData = "";
        // Negative codes take their message from ErrorCode.mErrMsgMap, or "" when unmapped; zero
        // and positive codes send empty data.
        if (nRetCode < 0) {
            sRetData = ErrorCode.mErrMsgMap.get(nRetCode);
            if (sRetData == null) sRetData = "";
        }

        doFinish(nRetCode, sRetData);
    }


    protected void doFinish(int nRetCode, String sRetData) {
        CommonUtil.WriteLog(1, 0, "call doFinish: " + TAG);
        Intent retIntent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putInt("intentParamRequestCode", activity_request_code);
        Log.d("SpcnVirtualBaseActivity", "SpcnVirtualBaseActivity: insert: " + activity_request_code);
        bundle.putInt(GlobalVariable.RECV_CODE, nRetCode);
        bundle.putString(GlobalVariable.RECV_DATA, sRetData);

        retIntent.putExtras(bundle);
        // Always RESULT_OK; the real outcome travels in RECV_CODE.
        setResult(RESULT_OK, retIntent);

        if (activity_ref_key != null) {
            // When the requester is gone, the same bundle, flagged isPendingResult, goes to a
            // fresh SpcnVirtualMainActivity, which gets the request code, return code and data.
            if (!ActivityRefManager.isAlive(activity_ref_key)) {
                CommonUtil.WriteLog(1, 0, "restart SpcnVirtualMainActivity: ");

                Intent intent = new Intent(this, SpcnVirtualMainActivity.class);
                bundle.putBoolean("isPendingResult", true);
                intent.putExtras(bundle);
                // CLEAR_TOP removes activities above an existing instance in the task.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

                startActivity(intent);
            }

            // The key is dropped whether or not a relaunch happened, so each key is resolved once.
            ActivityRefManager.remove(activity_ref_key);
        }

        // Finishing delivers the result set above to the starter.
        finish();
    }
}
