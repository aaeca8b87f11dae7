/*
 * Starts the kiosk signature and PIN/input activities and relays their outcome to a
 * SpcnEventListener. Each Proc method builds an intent carrying a new MessageReceiver and the
 * funcId given at construction. The started activity sends its result back through that receiver,
 * which routes type 0 messages to doFinish and type 1 messages to the listener as progress text.
 * doFinish logs the result, clears global state through CommonUtil, then hands the unmasked result
 * to the listener.
 */
package com.bravefen.spcnandroidlib.kiosk;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.bravefen.spcnandroidlib.common.CommonUtil;
import com.bravefen.spcnandroidlib.common.ErrorCode;
import com.bravefen.spcnandroidlib.common.SpcnConstants;

/**
 * KIOSK 전용 클래스
 */
public class SpcnKiosk {

    // Common Values
    private Context mContext;
    private SpcnConstants.SpcnEventListener mSpcnListener;
    private int mFuncId;

    /**
     * funcId goes to every activity started here and comes back with each result; 303 and 304 also
     * turn on masking of the logged result.
     */
    public SpcnKiosk(Context context, SpcnConstants.SpcnEventListener evtListener, int funcId) {
        this.mContext = context;
        this.mSpcnListener = evtListener;
        this.mFuncId = funcId;
    }

    /**
     * KIOSK용 사인처리
     */
    public void ProcGetKioskSign() {
        Intent intent = new Intent(mContext, Kiosk_Sign.class);
        intent.putExtra("Receiver", new MessageReceiver());
        intent.putExtra("funcId", mFuncId);
        // The default sign file goes in the app's internal files directory under the name
        // spcnsign, passed to Kiosk_Sign as bmpPath and bmpName.
        intent.putExtra("bmpPath", mContext.getFilesDir().getPath());
        intent.putExtra("bmpName", "spcnsign");
        mContext.startActivity(intent);
    }

    /**
     * KIOSK용 사인처리 (지정한 경로/이름으로 사인 파일 생성)
     * @param sign_path
     * @param sign_name
     */
    public void ProcGetBitmapFromKioskSign(String sign_path, String sign_name) {
        Intent intent = new Intent(mContext, Kiosk_Sign.class);
        intent.putExtra("Receiver", new MessageReceiver());
        intent.putExtra("funcId", mFuncId);
        intent.putExtra("bmpPath", sign_path);
        intent.putExtra("bmpName", sign_name);
        mContext.startActivity(intent);
    }

    /**
     * KIOSK용 PIN 처리
     * @param title
     * @param descText
     * @param szSessionKey
     * @param nUserDataLength
     */
    public void ProcKioskPin(String title, String descText, String szSessionKey, int nUserDataLength){
        // The session key travels as input_pin_block; ProcKioskMsg opens the same Kiosk_Pin
        // activity but sends maskingType instead of a key.
        Intent intent = new Intent(mContext, Kiosk_Pin.class);
        intent.putExtra("Receiver", new SpcnKiosk.MessageReceiver());
        intent.putExtra("funcId", mFuncId);
        intent.putExtra("titleMsg", title);
        intent.putExtra("descMsg", descText);
        intent.putExtra("input_pin_block", szSessionKey);
        intent.putExtra("maxLen", nUserDataLength);
        mContext.startActivity(intent);
    }

    /**
     * KIOSK용 입력 처리
     * @param title
     * @param descText
     * @param nMaskingType
     * @param nMaxLen
     */
    public void ProcKioskMsg(String title, String descText, int nMaskingType, int nMaxLen){
        Intent intent = new Intent(mContext, Kiosk_Pin.class);
        intent.putExtra("Receiver", new SpcnKiosk.MessageReceiver());
        intent.putExtra("funcId", mFuncId);
        intent.putExtra("titleMsg", title);
        intent.putExtra("descMsg", descText);
        intent.putExtra("maskingType", nMaskingType);
        intent.putExtra("maxLen", nMaxLen);
        mContext.startActivity(intent);
    }

    /**
     * Message Receiver.
     */
    private class MessageReceiver extends ResultReceiver {
        public MessageReceiver () {
            // With a null Handler, onReceiveResult runs directly on whichever thread calls send.
            super(null);
        }
        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            int msgType = resultData.getInt("MSG_TYPE");
            String strResult = "";
            // Data is read only for positive codes. For a cancel such as -502 the string stays
            // empty, so doFinish logs the ErrorCode text for that code.
            if ( msgType == 0 ) {
                if (resultCode > 0)
                    strResult = resultData.getString("RESULT_DATA");
                doFinish(resultCode, strResult);
            } else if ( msgType == 1 ) {
                strResult = resultData.getString("SHOW_MSG");
                alertMessage(strResult);
            }
        }
    }

    private void alertMessage(final String MSGstr) {
        mSpcnListener.onEventProgressMsg(MSGstr);
    }

    /**
     * 결과를 로그에 남기고 전역 상태를 초기화한 뒤 리스너에 전달합니다.
     *
     * @param ResultLength
     * @param resultData
     */
    public void doFinish(int ResultLength,  Object resultData) {
        String strResult = String.valueOf(resultData);

        // For 303 or 304 only the logged copy goes through CommonUtil.maskingData with 0 and
        // ResultLength; resultData reaches the listener unchanged.
        if ( ResultLength > 0 ) {
            if (mFuncId == 304 ||
                    mFuncId == 303) {
                strResult = CommonUtil.maskingData(strResult, 0, ResultLength);
            }
            CommonUtil.WriteLog(9, ResultLength, strResult.getBytes(), strResult.getBytes().length, 1);
        } else {
            // Zero or negative codes log the ErrorCode message when no text came with them,
            // otherwise the text itself.
            CommonUtil.WriteLog(9, ResultLength, strResult.equals("") ? ErrorCode.getErrMsg(ResultLength) : strResult);
        }

        // Global variables are cleared before the listener is called, so the listener already sees
        // them reset.
        CommonUtil.ClearGlobalVariable();

        if ( mSpcnListener != null ) {
            mSpcnListener.onEventResultData(mFuncId, ResultLength, resultData);
        }
    }
}
