/*
 * Sets the IC reader port from an intent bundle "data" holding type, port and baud rate. A worker
 * thread checks the values, picks the USB device when needed, sets the port through the library
 * and starts a status query. The status handler saves the reader details and starts an integrity
 * check, and the integrity handler records the outcome in the database. Each path ends in
 * doFinish, which returns the result code with its text from mErrMsgMap; the back button is
 * disabled, so only doFinish closes the screen.
 */
package com.bravefen.o2vcat.spcnvirtual;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.bravefen.o2vcat.BuildConfig;
import com.bravefen.o2vcat.common.CommonUtil;
import com.bravefen.o2vcat.common.GlobalVariable;
import com.bravefen.o2vcat.database.SpcnDbCommand;
import com.bravefen.spcnandroidlib.common.SerialCommCls;
import com.bravefen.spcnandroidlib.common.SpcnConstants;
import com.bravefen.spcnandroidlib.common.Usb.UsbSerialCls;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SpcnVirtualIcReaderSettingActivity extends SpcnVirtualBaseActivity {
    private final String TAG = getClass().getSimpleName();
    /**
     * Text returned as RECV_DATA for each result code; a code not in the map returns an empty
     * string.
     */
    private static HashMap<Integer, String> mErrMsgMap = new HashMap<Integer, String>(){
        {
            put(1, "정상처리");
            put(-1, "요청 파라미터 오류");
            put(-2, "여러개의 USB장비 연결됨");
            put(-3, "리더기 응답없음");
            put(-4, "무결성점검 실패");
        }
    };
    private Context mContext;
    SerialCommCls serialCommCls;
    private Bundle setIcReaderBundle;
    private Thread thread;


    /**
     * Runs on the worker thread. uiHandler posts the dialog message and the finish call to the
     * main thread.
     */
    Runnable runnable = new Runnable() {
        private final Handler uiHandler = new Handler(Looper.getMainLooper());
        private ArrayList<String> typeRange = new ArrayList<String>(){
            {
                add("USB");
                add("SERIAL");
            }
        };
        private ArrayList<String> baudrateRange = new ArrayList<String>(){
            {
                add("9600");
                add("38400");
                add("57600");
                add("115200");
            }
        };
        // Returns -1 for a missing or invalid value and -2 unless exactly one USB device is
        // listed. It returns 0 once the status query has started, and the final result then comes
        // through the listener.
        private int doSettingIcReader(){
            if(setIcReaderBundle == null) return -1;

            String type = setIcReaderBundle.getString("type");
            String port = setIcReaderBundle.getString("port");
            String baudrate = setIcReaderBundle.getString("baudrate");

            //필수값 누락시 -1
            if(type == null || !typeRange.contains(type))  return -1;
            // A SERIAL port must look like "COM3". For USB, any port that was given is ignored and
            // replaced by the single listed device.
            if("SERIAL".equals(type) && (port == null || !port.matches("^COM\\d+$")))  return -1;
            // The baud rate must match one of the four strings exactly: "115200" passes, "115,200"
            // gives -1.
            if(baudrate == null ||!baudrateRange.contains(baudrate))  return -1;

            switch(type){
                case "USB":
                    List<String> usbDeviceList = UsbSerialCls.getInstance(getApplicationContext()).getDeviceList();
                    // Both no device and several devices give -2, because the port can only be
                    // chosen when exactly one device is attached.
                    if(usbDeviceList.size() != 1)  return -2;
                    port = usbDeviceList.get(0);
                    break;
            }

            GlobalVariable.mSpcnLib.SpcnSetIcReaderPortInfo(port, baudrate);
            uiHandler.post(() -> {
                alertMessage("무결성 점검 중");
            });
            GlobalVariable.mSpcnLib.SpcnIcReaderStatus(mContext, mSpcnListener);
            return 0;
        }

        @Override
        public void run() {
            int resultCode = doSettingIcReader();
            // A result of 0 is not finished here; the activity stays open until a listener handler
            // calls doFinish.
            if(resultCode < 0){
                uiHandler.post(() -> {
                    doFinish(resultCode);
                });
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mContext = SpcnVirtualIcReaderSettingActivity.this;

        setIcReaderBundle = getIntent().getBundleExtra("data");
        alertMessage("설정 확인 중 입니다.");
        // A missing bundle finishes at once with -1 and no thread is started.
        if(setIcReaderBundle == null){
            doFinish(-1);
        }else{
            thread = new Thread(this.runnable);
            thread.start();
        }
    }

    @Override
    protected void onDestroy() {
        thread = null;
        this.serialCommCls = null;
        super.onDestroy();
    }

    @Override
    protected void doFinish(int resultCode) {
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putInt(GlobalVariable.RECV_CODE, resultCode);
        bundle.putInt("intentParamRequestCode", activity_request_code);
        String msg = mErrMsgMap.get(resultCode) == null ? "" : mErrMsgMap.get(resultCode);
        bundle.putString(GlobalVariable.RECV_DATA, msg);
        intent.putExtras(bundle);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void onBackPressed() {
        //back button disable
    }

    //SPCN 직접 조작 함수
    private SpcnConstants.SpcnEventListener mSpcnListener = new SpcnConstants.SpcnEventListener() {
        // Only events 404 and 405 are handled here, and progress messages are ignored.
        @Override
        public void onEventResultData(int eventCode, final int resultCode, Object resultData) {
            switch (eventCode) {
                case 404:
                    receiveEventIcReaderIntegrity(resultCode, resultData);
                    break;
                case 405:
                    receiveEventIcReaderStatus(resultCode, resultData);
                    break;
            }
        }

        @Override
        public void onEventProgressMsg(String progressMsg) {
        }
    };

    /**
     * Uses the same fixed positions as the status handler of the request activity. On failure it
     * clears the stored name, version, serial and auth info so that no earlier reader stays
     * recorded, then finishes with -3.
     */
    private void receiveEventIcReaderStatus(int resultCode, Object resultData){
        String status = "";

        String version = null;
        String name = null;
        String serial = null;
        if(resultCode > 0){
            status = String.valueOf(resultData);

            status.substring(0, 1).trim(); //인증생태
            status.substring(1, 2).trim(); //보안매체 상태
            status.substring(2, 3).trim(); //키 발급상태
            name = status.substring(3, 19).trim(); //장치명
            version = status.substring(19, 29).trim(); //버전
            serial = status.substring(29, 39).trim(); //시리얼번호
            String availableMethod = "";
            if(status.length() >= 101) {
                availableMethod = status.substring(39, 101).trim();
            }

            GlobalVariable.mSettingPreference.setIC_READER_NAME(name);
            GlobalVariable.mSettingPreference.setIC_READER_VERSION(version);
            GlobalVariable.mSettingPreference.setIC_READER_SERIAL_NUM(serial);
            String authInfo = CommonUtil.getDeviceAuthInfo(name, version, GlobalVariable.mSwName, String.valueOf(BuildConfig.VERSION_CODE));
            GlobalVariable.mSettingPreference.setIC_READER_AUTH_INFO(authInfo);
            GlobalVariable.mSettingPreference.setIC_READER_AVAILABLE_METHOD(availableMethod);

            //무결성 점검 후 doFinish 처리
            GlobalVariable.mSpcnLib.SpcnIcReaderIntegrityWithTimeout(mContext, mSpcnListener, 3);
        }else{
            GlobalVariable.mSettingPreference.setIC_READER_NAME("");
            GlobalVariable.mSettingPreference.setIC_READER_VERSION("");
            GlobalVariable.mSettingPreference.setIC_READER_SERIAL_NUM("");
            GlobalVariable.mSettingPreference.setIC_READER_AUTH_INFO("");
            //finish
            doFinish(-3);
        }
    }

    private void receiveEventIcReaderIntegrity(int resultCode, Object resultData) {
        // The progress dialog is closed before either outcome is recorded.
        CommonUtil.closeProgressDialog();
        if(resultCode > 0){
            SpcnDbCommand.InsertIcReaderIntegrityToDb(SpcnDbCommand.INTEGRITY_TYPE_MANUAL, GlobalVariable.mSettingPreference.getIC_READER_NAME(), GlobalVariable.mSettingPreference.getIC_READER_VERSION(), SpcnDbCommand.INTEGRITY_RESULT_SUCCESS);
            GlobalVariable.mSettingPreference.setIS_IC_READER_INTEGRITY(true);
            //finish
            doFinish(1);
        }else{
            SpcnDbCommand.InsertIcReaderIntegrityToDb(SpcnDbCommand.INTEGRITY_TYPE_MANUAL, GlobalVariable.mSettingPreference.getIC_READER_NAME(), GlobalVariable.mSettingPreference.getIC_READER_VERSION(), SpcnDbCommand.INTEGRITY_RESULT_FAIL);
            GlobalVariable.mSettingPreference.setIS_IC_READER_INTEGRITY(false);
            //finish
            if(resultCode == -152){
                doFinish(-4);
            }else{
                doFinish(-3);
            }
        }
    }
}
