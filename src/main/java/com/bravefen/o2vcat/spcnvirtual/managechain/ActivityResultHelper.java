package com.bravefen.o2vcat.spcnvirtual.managechain;

import android.content.Intent;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import com.bravefen.o2vcat.common.SpcnVirtualConstants;

/**
 * startActivityForResult / onActivityResult 형태를 ActivityResultLauncher 위에 옮겨 둔 것.
 * 하위 화면에는 요청 코드(intentParamRequestCode)와, 요청자 참조를 쓰는 경우 요청자 키
 * (intentRequester_Hash)를 넘기고, 결과는 요청 코드와 함께 콜백으로 돌려준다.
 * 생성자에서 registerForActivityResult 를 부르므로 화면의 onCreate 안에서 만들어야 한다.
 */
public class ActivityResultHelper {

    public interface OnActivityResultListener {
        void onActivityResult(int requestCode, int resultCode, Intent data);
    }

    private final AppCompatActivity mActivity;
    private final boolean mUseRequesterRef;
    private final OnActivityResultListener mListener;
    private final ActivityResultLauncher<Intent> mLauncher;
    private int mRequestCode = -1;

    public ActivityResultHelper(AppCompatActivity activity, boolean useRequesterRef, OnActivityResultListener listener) {
        mActivity = activity;
        mUseRequesterRef = useRequesterRef;
        mListener = listener;

        mLauncher = activity.registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            Intent data = result.getData();
            // The child echoes the code it was started with; screens that do not (for example
            // SettingPrinterActivity) fall back to the code of the last launch.
            int requestCode = (data != null) ? data.getIntExtra(SpcnVirtualConstants.INTENT_PARAM_REQUESTCODE, mRequestCode) : mRequestCode;
            mListener.onActivityResult(requestCode, result.getResultCode(), data);
        });
    }

    public void startActivityForResult(Intent intent, int requestCode) {
        mRequestCode = requestCode;
        intent.putExtra(SpcnVirtualConstants.INTENT_PARAM_REQUESTCODE, requestCode);
        if (mUseRequesterRef) {
            intent.putExtra(SpcnVirtualConstants.INTENT_REQUESTER_KEY, ActivityRefManager.register(mActivity));
        }

        mLauncher.launch(intent);
    }
}
