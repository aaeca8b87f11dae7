/*
 * Splash screen that gates startup. onCreate calls checkRuntimePermission, which either goes
 * straight to loadApp or asks for the missing permissions and lets onRequestPermissionsResult call
 * loadApp once all are granted; any denial shows a dialog whose OK button finishes the activity.
 * loadApp creates the USB serial instance and plays the logo animation, which posts
 * showMainActivity 2.4 seconds later. showMainActivity sets GlobalVariable.mIsStarted and starts
 * MainActivity for a result, and this activity finishes as soon as any result comes back.
 */
package com.bravefen.o2vcat;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.transition.Fade;
import android.util.Log;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.bravefen.o2vcat.common.CommonUtil;
import com.bravefen.o2vcat.common.GlobalVariable;
import com.bravefen.o2vcat.dialog.CommonAlertDialog;
import com.bravefen.spcnandroidlib.common.Usb.UsbSerialCls;

import java.util.ArrayList;
import java.util.List;

public class IntroActivity extends AppCompatActivity {
    /**
     * Log tag shared by the startup timing messages written with Log.d.
     */
    private final String TAG = "booting_time";
    /**
     * Request code for MainActivity; onActivityResult does not check it.
     */
    private final int SHOW_MAIN_ACTIVITY = 0x01;
    private Context mContext = null;
    private ImageView iv_logo;
    /**
     * Created only in showAnimation, so it stays null when permissions are denied or the
     * mIsStarted shortcut runs; onDestroy checks for that.
     */
    private Handler mIntroHandler = null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;

        // Once MainActivity has been launched in this process the flag stays true, so a new
        // IntroActivity skips permissions, layout and animation and launches MainActivity again
        // directly.
        if (GlobalVariable.mIsStarted) {
            showMainActivity();
            return;
        }

        // Window features must be requested before setContentView; requesting one afterwards makes
        // Android throw.
        this.getWindow().requestFeature(Window.FEATURE_CONTENT_TRANSITIONS);
        setContentView(R.layout.activity_intro);

        Log.d(TAG, "IntroActivity: start");

        checkRuntimePermission();
    }

    private void loadApp() {
        Log.d(TAG, "IntroActivity: usbSerial load start");
        // Called only to create the shared USB serial instance; the returned object is discarded,
        // and the application context is passed rather than the activity.
        UsbSerialCls.getInstance(getApplicationContext());

        Log.d(TAG, "IntroActivity: show Into Animaition");
        showAnimation();
    }

    private void showAnimation() {
        // showAnimation 처리
        iv_logo = findViewById(R.id.iv_logo);
        Animation scaleAni = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.scale);
        iv_logo.startAnimation(scaleAni);

        mIntroHandler = new Handler(Looper.getMainLooper());
        // The 2400 ms delay runs on the main thread; onDestroy removes it so MainActivity is not
        // launched from a destroyed splash.
        mIntroHandler.postDelayed(() -> showMainActivity(), 2400);
    }

    private void checkRuntimePermission() {
        // Only permissions not yet granted are collected, so with three listed and one missing
        // only that one is requested, and with none missing no dialog appears and loadApp runs at
        // once.
        List<String> requestedPermissions = new ArrayList<>();
        String[] runtimePermissions = GlobalVariable.getRuntimePermissionList();
        CommonUtil.PrintLogcat("checkRuntimePermission");

        for (String permission : runtimePermissions) {
            CommonUtil.PrintLogcat("check permission = %s", permission);
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                requestedPermissions.add(permission);
            }
        }

        if (!requestedPermissions.isEmpty()) {
            CommonUtil.WriteLog(1, 0, "request permissions = " + requestedPermissions);
            // The answer arrives in onRequestPermissionsResult under the same request code.
            ActivityCompat.requestPermissions(this, requestedPermissions.toArray(new String[0]), GlobalVariable.ACTIVITY_PERMISSION_RESULT);
        } else {
            loadApp();
        }
    }

    // [START] Permission을 요청한 후, 사용자가 Permission에 대한 처리를 한 후의 Callback Method
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == GlobalVariable.ACTIVITY_PERMISSION_RESULT) {
            // An empty grantResults means the request was cut off; the answer comes in a later call.
            if (grantResults.length == 0) {
                return;
            }
            // One denial fails the whole request, while the rationale flag is set if any
            // permission may still be asked for again; with permission A granted and permission B
            // denied but still askable, the first dialog is shown.
            boolean isPermissionGranted = true;
            boolean isPermissionRationale = false;
            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    isPermissionGranted = false;
                }

                // This returns false for granted permissions and for ones the system will no
                // longer ask about, so the else branch covers requests the user can only grant in
                // settings.
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[i])) {
                    isPermissionRationale = true;
                }
            }

            if (!isPermissionGranted) {
                // Both dialogs only finish the activity on OK; the first asks the user to restart
                // the app and allow, the second to allow it in the app info settings.
                if (isPermissionRationale) {
                    String btnOkLabel = getString(R.string.ok);
                    new CommonAlertDialog(mContext, "권한 요청", "퍼미션이 거부되었습니다.\n앱을 다시 실행하여 권한을 허용해주세요.", btnOkLabel) {
                        @Override
                        public void onOkButtonClick() {
                            IntroActivity.this.finish();
                        }
                    }.show();
                } else {
                    String btnOkLabel = getString(R.string.ok);
                    new CommonAlertDialog(mContext, "권한 요청", "퍼미션이 거부되었습니다. 설정(앱 정보)에서 권한을 허용해야 합니다.", btnOkLabel) {
                        @Override
                        public void onOkButtonClick() {
                            IntroActivity.this.finish();
                        }
                    }.show();
                }
            } else {
                loadApp();
            }
        }
    }
    // [END] Permission을 요청한 후, 사용자가 Permission에 대한 처리를 한 후의 Callback Method

    private void showMainActivity() {
        Log.d(TAG, "IntroActivity: go MainActivity");
        // Set before launching so a recreated IntroActivity jumps straight to MainActivity.
        GlobalVariable.mIsStarted = true;

        this.getWindow().setEnterTransition(new Fade());
        this.getWindow().setExitTransition(new Fade());
        CommonUtil.PrintLogcat("IntroAcitivy showMainActivity:");
        Intent intent = new Intent(mContext, MainActivity.class);
        // Started for a result so this activity stays underneath and can finish when MainActivity
        // ends.
        startActivityForResult(intent, SHOW_MAIN_ACTIVITY);
    }

    @Override
    protected void onDestroy() {
        if (mIntroHandler != null) {
            // A null token clears every pending callback and message, including the delayed
            // launch.
            mIntroHandler.removeCallbacksAndMessages(null);
        }
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Finishes on any request or result code, so leaving MainActivity also closes the splash
        // beneath it.
        finish();
    }
}
