/*
 * Handles one IC reader request passed in by intent. parseData reads req_msg and func_id into the
 * shared fields, doStart checks that a reader port is set, and doIcReaderProcess shows a dialog
 * message and posts the library call chosen by mFuncId. Library results come back through
 * mSpcnListener, which routes each event code to a receive* handler. A handler may start the next
 * call (status, then integrity check or key download) and always ends with doFinish, which carries
 * either a plain error code or a response built by SpcnVirtualDoc.makeIcReaderResMsg.
 */
package com.bravefen.o2vcat.spcnvirtual;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import com.bravefen.o2vcat.BuildConfig;
import com.bravefen.o2vcat.R;
import com.bravefen.o2vcat.common.CommonUtil;
import com.bravefen.o2vcat.common.GlobalVariable;
import com.bravefen.o2vcat.database.SpcnDbCommand;
import com.bravefen.spcnandroidlib.common.SpcnConstants;

public class SpcnVirtualIcReaderActivity extends SpcnVirtualBaseActivity implements View.OnClickListener {
    private final String TAG = getClass().getSimpleName();

    private Context mContext;


    /**
     * mReqMsg holds the raw request. After a successful parse, mTermId is characters 2 to 11 of it
     * and mEtc is the trimmed rest, which only function 708 uses.
     */
    private String mReqMsg = "";
    private int mFuncId = 0;
    private String mTermId = "";
    private String mEtc = "";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mContext = SpcnVirtualIcReaderActivity.this;

        //초기화
        initVariable();
    }

    //초기화
    private void initVariable() {
        //다른 어플에서 인텐트로 받은 경우 인텐트로 데이터 파싱
        int parseData = parseData();

        // parseData returns 1 on success or a negative code, and that code becomes the finish
        // result as it is.
        if (parseData > 0) {
            doStart();
        } else {
            doFinish(parseData);//초기화 실패시 바로 종료
        }
    }

    //앱 연동 데이터 파싱
    private int parseData() {
        mReqMsg = getIntent().getStringExtra("req_msg");
        mFuncId = getIntent().getIntExtra("func_id", -1);

        // A missing func_id defaults to -1, so a request without it ends with -13 before req_msg
        // is used.
        if (mFuncId < 0) return -13;

        if (mReqMsg == null || mReqMsg == "") return -13;
        // At least 12 characters are needed so that substring(2, 12) yields ten characters; for
        // "XX1234567890RF1", mTermId is "1234567890" and mEtc is "RF1".
        if (mReqMsg.length() < 12) return -13;

        mTermId = mReqMsg.substring(2, 12);

        try {
            // For a message of exactly 12 characters, substring(12) gives an empty string, so mEtc
            // is "".
            mEtc = mReqMsg.substring(12).trim();
        } catch (Exception e) {
            mEtc = "";
        }

        return 1;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    //업무 시작전 리더기 포트 설정 확인
    private void doStart() {
        // Without a configured reader port the request ends with -311 before any dialog is shown
        // or any library call is made.
        if (CommonUtil.checkIcReaderPortInfo()) {
            doIcReaderProcess();
        } else {
            doFinish(-311);
        }
    }

    private void doIcReaderProcess() {
        GlobalVariable.mSettingPreference.getIC_READER_AUTH_INFO();
        Boolean bCancelable = true;
        String method = "";

        // This switch only picks the log text and the dialog message. The posted runnable below
        // makes the actual call and maps the codes differently: 701, 706, 702, 703 and 707 all
        // start with a status query, and the status handler decides what runs next.
        switch (mFuncId) {
            case 700:
                method = "SpcnIcReaderInit";
                alertMessage(getString(R.string.icreader_init));
                break;
            case 701:
            case 706:
                method = "SpcnIcReaderKeyDownload";
                alertMessage(getString(R.string.icreader_key_download));
                break;
            case 702:
            case 703:
            case 707:
                method = "SpcnIcReaderStatus";
                alertMessage(getString(R.string.icreader_status));
                break;
            case 704:
                method = "SpcnIcReaderSetTime";
                alertMessage(getString(R.string.icreader_set_time));
                break;
            case 705:
                method = "SpcnIcReaderCardInfo";
                // Only the card and QR reading functions (705, 751) make the dialog cancellable
                // with this activity as click listener, so onClick can stop the read.
                setCancelListener(bCancelable, this);
                alertMessage("카드를 읽혀주세요.");
                break;
            case 708:
                method = "SpcnIcReaderSetOption";
                alertMessage("IC 리더기 옵션 설정");
                break;
            case 751:
                method = "SpcnIcReaderCardInfo";
                setCancelListener(bCancelable, this);
                alertMessage("QR/바코드를 읽혀주세요.");
                break;
        }

        // 알 수 없는 기능 ID는 빈 로그를 남긴다
        CommonUtil.WriteLog(1, 0, method.isEmpty() ? "" : "Call " + method);

        //IC 프로세스 시작
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Posting with zero delay runs the library call on a later pass of the main
                // looper, after onCreate has returned and the dialog message is set.
                switch (mFuncId) {
                    case 700:
                        GlobalVariable.mSpcnLib.SpcnIcReaderInit(mContext, mSpcnListener, "F");
                        break;
                    case 701:
                    case 706:
                    case 702:
                    case 703:
                    case 707:
                        GlobalVariable.mSpcnLib.SpcnIcReaderStatus(mContext, mSpcnListener);
                        break;
                    case 704:
                        GlobalVariable.mSpcnLib.SpcnIcReaderSetTime(mContext, mSpcnListener);
                        break;
                    case 751:
                        // Functions 751 and 705 call the same library method and differ only in
                        // the third argument ("A" against "0"); both report back as event 413.
                        GlobalVariable.mSpcnLib.SpcnIcReaderCardInfoEx(mContext, mSpcnListener, "2", "A", mTermId, 1, "");
                        break;
                    case 705:
                        GlobalVariable.mSpcnLib.SpcnIcReaderCardInfoEx(mContext, mSpcnListener, "2", "0", mTermId, 1, "");
                        break;
                    case 708:
                        // For 708, mEtc must have at least three characters with a digit at index
                        // 2. The first two characters are passed as the option and the third as
                        // its value, so "RF1" gives ("RF", "1"). Anything else finishes with -15.
                        if (mEtc.length() < 3){
                            doFinish(-15);
                            break;
                        }
                        if (!Character.isDigit(mEtc.charAt(2))){
                            doFinish(-15);
                            break;
                        }
                        GlobalVariable.mSpcnLib.SpcnIcReaderSetReaderOption(mContext, mSpcnListener, mEtc.substring(0, 2), mEtc.substring(2, 3));
                        break;
                }
            }
        }, 0);
    }
    /**
     * Handles event 414, the result of the option call from function 708.
     */
    private void receiveEventIcReaderSetReaderOption(int resultCode, Object resultData){
        CommonUtil.WriteLog(1, resultCode, "Result receiveEventIcReaderSetReaderOption");
        doFinish(resultCode, SpcnVirtualDoc.makeIcReaderResMsg(mFuncId, mTermId, resultCode, String.valueOf(resultData)));
    }

    private void receiveEventIcReaderInit(int resultCode, Object resultData) {
        CommonUtil.WriteLog(1, resultCode, "Result SpcnIcReaderInit");

        doFinish(resultCode, SpcnVirtualDoc.makeIcReaderResMsg(mFuncId, mTermId, resultCode, String.valueOf(resultData)));


    }

    /**
     * Handles event 403. It sends three reader options through a listener that ignores their
     * results, then finishes at once with the key download result and does not wait for those
     * option calls.
     */
    private void receiveEventIcReaderKeyDownload(int resultCode, Object resultData) {
        CommonUtil.WriteLog(1, resultCode, "Result SpcnIcReaderKeyDownload");

        SpcnConstants.SpcnEventListener emptyListener = new SpcnConstants.SpcnEventListener() {
            @Override
            public void onEventResultData(int eventId, int resultCode, Object resultData) {
            }
            @Override
            public void onEventProgressMsg(String message) {
            }
        };

        GlobalVariable.mSpcnLib.SpcnIcReaderSetReaderOption(mContext, emptyListener, "U1", "0");
        GlobalVariable.mSpcnLib.SpcnIcReaderSetReaderOption(mContext, emptyListener, "U2", "0");
        GlobalVariable.mSpcnLib.SpcnIcReaderSetReaderOption(mContext, emptyListener, "RF", "1");
        doFinish(resultCode, SpcnVirtualDoc.makeIcReaderResMsg(mFuncId, mTermId, resultCode, String.valueOf(resultData)));
    }

    /**
     * Handles event 405. A successful status string is read at fixed positions: name 3–18, version
     * 19–28, serial 29–38, and available methods 39–100 only when the string has at least 101
     * characters. The code expects at least 39 characters.
     */
    private void receiveEventIcReaderStatus(int resultCode, Object resultData) {
        CommonUtil.WriteLog(1, resultCode, "Result SpcnIcReaderStatus");
        String status = "";
        if (resultCode > 0) {
            status = String.valueOf(resultData);

            status.substring(0, 1).trim(); //인증생태
            status.substring(1, 2).trim(); //보안매체 상태
            status.substring(2, 3).trim(); //키 발급상태
            String name = status.substring(3, 19).trim();
            String version = status.substring(19, 29).trim();
            String serial = status.substring(29, 39).trim();
            String availableMethod = "";
            if(status.length() >= 101) {
                availableMethod = status.substring(39, 101).trim();
            }
            if(status.length() >= 121) {
                status.substring(101, 120).trim();
            }

            GlobalVariable.mSettingPreference.setIC_READER_NAME(name);
            GlobalVariable.mSettingPreference.setIC_READER_VERSION(version);
            GlobalVariable.mSettingPreference.setIC_READER_SERIAL_NUM(serial);
            // authInfo is built from the reader name and version, the software name and the app
            // version code. It is stored, and for 701 and 706 it is also passed to the key
            // download.
            String authInfo = CommonUtil.getDeviceAuthInfo(name, version, GlobalVariable.mSwName, String.valueOf(BuildConfig.VERSION_CODE));
            GlobalVariable.mSettingPreference.setIC_READER_AUTH_INFO(authInfo);
            GlobalVariable.mSettingPreference.setIC_READER_AVAILABLE_METHOD(availableMethod);


            //조회된 데이터(mFuncId)에 따른 Integrity/KeyDownload 처리
            if (mFuncId == 702 || mFuncId == 707) {
                alertMessage(mContext.getString(R.string.icreader_integrity));
                GlobalVariable.mSpcnLib.SpcnIcReaderIntegrity(mContext, mSpcnListener);
            } else if (mFuncId == 701  || mFuncId == 706) {
                GlobalVariable.mSpcnLib.SpcnIcReaderKeyDownload(mContext, mSpcnListener, mTermId, authInfo);
            } else {
                doFinish(resultCode, SpcnVirtualDoc.makeIcReaderResMsg(mFuncId, mTermId, resultCode, String.valueOf(resultData)));

            }

        } else {
            //조회 실패
            doFinish(resultCode, SpcnVirtualDoc.makeIcReaderResMsg(mFuncId, mTermId, resultCode, String.valueOf(resultData)));
        }
    }

    private void receiveEventIcReaderSetTime(int resultCode, Object resultData) {
        CommonUtil.WriteLog(1, resultCode, "Result SpcnIcReaderSetTime");

        doFinish(resultCode, SpcnVirtualDoc.makeIcReaderResMsg(mFuncId, mTermId, resultCode, String.valueOf(resultData)));


    }

    private void receiveEventIcReaderIntegrity(int resultCode, Object resultData) {
        CommonUtil.WriteLog(1, resultCode, "Result SpcnIcReaderIntegrity");
        if (resultCode > 0) {
            // The record uses the name and version just saved by the status handler. The integrity
            // flag is updated either way, and the response is returned for success and failure
            // alike.
            SpcnDbCommand.InsertIcReaderIntegrityToDb(SpcnDbCommand.INTEGRITY_TYPE_MANUAL, GlobalVariable.mSettingPreference.getIC_READER_NAME(), GlobalVariable.mSettingPreference.getIC_READER_VERSION(), SpcnDbCommand.INTEGRITY_RESULT_SUCCESS);
            GlobalVariable.mSettingPreference.setIS_IC_READER_INTEGRITY(true);


        } else {
            SpcnDbCommand.InsertIcReaderIntegrityToDb(SpcnDbCommand.INTEGRITY_TYPE_MANUAL, GlobalVariable.mSettingPreference.getIC_READER_NAME(), GlobalVariable.mSettingPreference.getIC_READER_VERSION(), SpcnDbCommand.INTEGRITY_RESULT_FAIL);
            GlobalVariable.mSettingPreference.setIS_IC_READER_INTEGRITY(false);


        }
        doFinish(resultCode, SpcnVirtualDoc.makeIcReaderResMsg(mFuncId, mTermId, resultCode, String.valueOf(resultData)));

    }

    private void receiveEventIcReaderCardInfo(int resultCode, Object resultData) {
        CommonUtil.WriteLog(1, resultCode, "Result SpcnIcReaderCardInfo");

        // On failure no response message is built: library codes below -2000 become -52 and every
        // other failure becomes -21.
        if (resultCode > 0) {
            doFinish(resultCode, SpcnVirtualDoc.makeIcReaderResMsg(mFuncId, mTermId, resultCode, String.valueOf(resultData)));
            return;
        }
        else if (resultCode < -2000) {
            doFinish(-52);
        } else {
            doFinish(-21);
        }
    }

    //SPCN 직접 조작 함수
    private SpcnConstants.SpcnEventListener mSpcnListener = new SpcnConstants.SpcnEventListener() {
        @Override
        public void onEventResultData(int eventCode, int resultCode, Object resultData) {
            switch (eventCode) {
                case 401:
                    receiveEventIcReaderInit(resultCode, resultData);
                    break;
                case 405:
                    receiveEventIcReaderStatus(resultCode, resultData);
                    break;
                case 404:
                    receiveEventIcReaderIntegrity(resultCode, resultData);
                    break;
                case 403:
                    receiveEventIcReaderKeyDownload(resultCode, resultData);
                    break;
                case 402:
                    receiveEventIcReaderSetTime(resultCode, resultData);
                    break;
                case 413:
                    receiveEventIcReaderCardInfo(resultCode, resultData);
                    break;
                case 414:
                    receiveEventIcReaderSetReaderOption(resultCode, resultData);
                    break;


            }
        }

        @Override
        public void onEventProgressMsg(String progressMsg) {
            // Progress text from the library replaces the dialog message.
            alertMessage(progressMsg);
        }
    };





    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_cancel:
            case R.id.rl_dialog:
                // Acts only while the dialog is cancellable, which is set only for 705 and 751.
                // Clearing the listener first means a second click cannot cancel again.
                if (isCancelable()) {
                    setCancelListener(false, null);
                    CommonUtil.WriteLog(1, 0, "Call SpcnLibCancel - Dialog Click");
                    GlobalVariable.mSpcnLib.SpcnLibCancel();
                    //IC 읽기 다시 활성화
                    try {
                        // Waits 300 ms on the main thread before re-initialising the reader. The
                        // init result then arrives as event 401, whose handler finishes the
                        // activity with that result under the current mFuncId.
                        Thread.sleep(300);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    GlobalVariable.mSpcnLib.SpcnIcReaderInit(mContext, mSpcnListener, "F");
                }
                break;
        }
    }
}
