/*
 * Handles one RF reader request passed in the launching Intent. parseData reads func_id and
 * req_msg, takes the terminal id from req_msg, and doStart checks the reader port before
 * doRfReaderProcess shows a progress message and calls the matching library function on a posted
 * Runnable. The library answers through mSpcnListener, which routes each event id to a receive
 * method; each one builds a reply with SpcnVirtualDoc.makeRfReaderResMsg and passes it with rc to
 * doFinish. A successful status call for 802 does not reply directly: it chains into an integrity
 * check, whose result is written to the database and the setting preference before the reply.
 * mFuncId and mTermId are set once in parseData and read by every later step, so parseData must
 * run first.
 */
package com.bravefen.o2vcat.spcnvirtual;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import com.bravefen.o2vcat.BuildConfig;
import com.bravefen.o2vcat.R;
import com.bravefen.o2vcat.common.CommonUtil;
import com.bravefen.o2vcat.common.GlobalVariable;
import com.bravefen.o2vcat.database.SpcnDbCommand;
import com.bravefen.spcnandroidlib.common.SpcnConstants;

public class SpcnVirtualRfReaderActivity extends SpcnVirtualBaseActivity {

    private final String TAG = this.getClass().getSimpleName();
    private Context mContext;

    private String  mReqMsg = "";
    private int     mFuncId = 0;
    /**
     * Filled by parseData; mTermId is the 10 characters that follow the 2-character length prefix
     * of mReqMsg.
     */
    private String  mTermId = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mContext = this;
        initVariable();
    }

    private void initVariable()
    {
        // Only a positive result reaches the reader; any other value goes straight to doFinish and
        // no library call is made.
        int rc = parseData();

        if( rc > 0 )
            doStart();
        else
            doFinish(rc);
    }

    private int parseData()
    {
        mReqMsg = getIntent().getStringExtra("req_msg");
        // A missing func_id defaults to -1, which the next check rejects with -13.
        mFuncId = getIntent().getIntExtra("func_id", -1);

        if( mFuncId < 0 )
            return -13;

        if( mReqMsg == null || mReqMsg == "" )
            return -13;

        // Anything shorter than the length prefix plus terminal id is rejected, so the substring
        // below always has indexes 2 to 12 available.
        if( mReqMsg.length() < 12 ) // 2:LEN + 10:Terminal ID
        {
            return -13;
        }

        // Example: req_msg "12ABCDEFGHIJXY" gives mTermId "ABCDEFGHIJ". Characters after index 11
        // are ignored here.
        mTermId = mReqMsg.substring(2, 12);

        return 1;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void doStart()
    {
        // If the port check fails, doFinish receives -331 and no reader function is called.
        if( CommonUtil.checkRfReaderPortInfo() )
            doRfReaderProcess();
        else
            doFinish(-331);
    }

    private void doRfReaderProcess()
    {
        // Read once before the switch and captured by the Runnable below. Only the key download
        // cases (801 and 806) use it. It is the value saved by an earlier successful status call.
        String sAuthInfo = GlobalVariable.mSettingPreference.getRF_READER_AUTH_INFO();
        String msg = "";

        // 801 and 806 both run key download, and 802 and 803 both run the status call. The two
        // status ids split only later, in receiveEventRfReaderStatus.
        switch( mFuncId )
        {
            case 800:       // RF 리더기 초기화
                alertMessage(getString(R.string.rfreader_init));
                msg = "Call SpcnRfReaderInit";
                break;

            case 801:       // RF 키 다운로드
            case 806:
                alertMessage(getString(R.string.rfreader_key_download));
                msg = "Call SpcnRfReaderKeyDownload";
                break;

            case 802:       // RF 리더기 상태 확인
            case 803:
                alertMessage(getString(R.string.rfreader_status));
                msg = "Call SpcnRfReaderStatus";
                break;

            case 804:       // RF 리더기 시간설정
                alertMessage(getString(R.string.rfreader_set_time));
                msg = "Call SpcnRfReaderSetTime";
                break;

            case 805:       // RF SAM 등록
                alertMessage(getString(R.string.rfreader_sam_regist));
                msg = "Call SpcnRfReaderSamRegist";
                break;
        }

        CommonUtil.WriteLog(1, 0, msg);

        // A zero delay still defers the library call to a later pass of the current thread's
        // looper. This lets this method and the alertMessage above return first.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

                switch( mFuncId )
                {
                    case 800:       // RF 리더기 초기화
                        GlobalVariable.mSpcnLib.SpcnSignPadRF_Reader_Init(mContext, mSpcnListener, "F");
                        break;

                    case 801:       // RF 키 다운로드
                    case 806:
                        GlobalVariable.mSpcnLib.SpcnSignPadRF_Reader_KeyDownload(mContext,  mSpcnListener, mTermId, sAuthInfo);
                        break;

                    case 802:       // RF 리더기 상태 확인
                    case 803:
                        GlobalVariable.mSpcnLib.SpcnSignPadRF_Reader_Status(mContext, mSpcnListener);
                        break;

                    case 804:       // RF 리더기 시간설정
                        GlobalVariable.mSpcnLib.SpcnSignPadRF_Reader_SetTime(mContext, mSpcnListener);
                        break;

                    case 805:       // RF SAM 등록
                        GlobalVariable.mSpcnLib.SpcnSignPadRF_Payon_Open(mContext, mSpcnListener, mTermId, "O2VCAT", CommonUtil.getSeqNum(), "Y");
                        break;
                }
            }
        }, 0);

    }

    /**
     * Init, key download and set time all pass the result through unchanged: obj's text goes into
     * the reply and rc goes to doFinish.
     */
    private void receiveEventRfReaderInit(int rc, Object obj) {
        CommonUtil.WriteLog(1, rc, "Result SpcnSignPadRF_Reader_Init");
        String resMsg = SpcnVirtualDoc.makeRfReaderResMsg(mFuncId, mTermId, rc, String.valueOf(obj));
        doFinish(rc, resMsg);
    }

    private void receiveEventRfReaderKeyDownload(int rc, Object obj) {
        CommonUtil.WriteLog(1, rc, "Result SpcnSignPadRF_Reader_Keydownload");
        String resMsg = SpcnVirtualDoc.makeRfReaderResMsg(mFuncId, mTermId, rc, String.valueOf(obj));
        doFinish(rc, resMsg);
    }

    private void receiveEventRfReaderStatus(int rc, Object obj)
    {
        CommonUtil.WriteLog(1, rc, "Result SpcnSignPadRF_Reader_Status");

        // obj is read as fixed-width text: mode at index 0, al at 1, spd at 2, name at 3 to 18,
        // version at 19 to 28, serial at 29 to 38. Each field is trimmed of padding.
        if( rc > 0 )
        {
            // 상태 응답: 제품명(16), 제품버전(10), 시리얼번호(10)
            String rfMode = String.valueOf(obj).substring(0, 1).trim();          // 1
            String al = String.valueOf(obj).substring(1, 2).trim();              // 1
            String spd = String.valueOf(obj).substring(2, 3).trim();             // 1
            String rfName = String.valueOf(obj).substring(3, 19).trim();         // 16
            String rfVersion = String.valueOf(obj).substring(19, 29).trim();     // 10
            String rfSerialNum = String.valueOf(obj).substring(29, 39).trim();   // 10

            GlobalVariable.mSettingPreference.setRF_READER_NAME(rfName);
            GlobalVariable.mSettingPreference.setRF_READER_VERSION(rfVersion);
            GlobalVariable.mSettingPreference.setRF_READER_SERIAL_NUM(rfSerialNum);

            // RF리더기 연결정보 내부 저장
            String sAuthInfo = CommonUtil.getDeviceAuthInfo(rfName, rfVersion, GlobalVariable.mSwName, String.valueOf(BuildConfig.VERSION_CODE));
            GlobalVariable.mSettingPreference.setRF_READER_AUTH_INFO(sAuthInfo);

            // 상태 확인(802)은 카드 제거 여부 확인 후 무결성 검증까지 진행
            if( mFuncId == 802 )
            {
                // spd "0" ends with rc -1 and a plain text message instead of a reply built by
                // makeRfReaderResMsg.
                if( spd.equals("0") )
                {
                    doFinish(-1,
                            "리더기에서 카드를 제거 후 시도해 주세요.");

                    return;
                }
                else
                {
                    alertMessage(mContext.getString(R.string.rfreader_integrity));
                    // No doFinish here. The integrity result arrives as event 674, and
                    // receiveEventRfReaderIntegrity replies with that rc, so the status payload
                    // itself is never sent for 802.
                    GlobalVariable.mSpcnLib.SpcnSignPadRF_Reader_Integrity(mContext, mSpcnListener);
                    return;
                }
            }
        }

        // Reached for a failed status call (rc 0 or less) and for a successful 803.
        String resMsg = SpcnVirtualDoc.makeRfReaderResMsg(mFuncId, mTermId, rc, String.valueOf(obj));
        doFinish(rc, resMsg);
    }

    private void receiveEventRfReaderSetTime(int rc, Object obj) {
        CommonUtil.WriteLog(1, rc, "Result SpcnSignPadRF_Reader_SetTime");
        String resMsg = SpcnVirtualDoc.makeRfReaderResMsg(mFuncId, mTermId, rc, String.valueOf(obj));
        doFinish(rc, resMsg);
    }

    private void receiveEventRfReaderPayonOpen(int rc, Object obj) {
        CommonUtil.WriteLog(1, rc, "Result SpcnSignPadRF_Payon_Open");
        // Every non-positive result, including 0, is reported as -1058, so the caller sees a
        // single failure code for a failed open.
        if( rc < 1 )
            rc = -1058;

        String resMsg = SpcnVirtualDoc.makeRfReaderResMsg(mFuncId, mTermId, rc, String.valueOf(obj));
        doFinish(rc, resMsg);
    }

    private void receiveEventRfReaderIntegrity(int rc, Object obj)
    {
        CommonUtil.WriteLog(1, rc, "Result SpcnSignPadRF_Reader_Integrity");

        /*
            무결성체크 후 저장되는 정보는 다음과 같음
            - 무결성체크 방식
            - 리더기명
            - 리더기 펌웨어 버전
            - 검증결과 (성공, 실패)
         */
        if( rc > 0 )
        {
            // Name and version come from the preference values that receiveEventRfReaderStatus
            // saved just before it started the integrity call.
            SpcnDbCommand.InsertRfReaderIntegrityToDb(SpcnDbCommand.INTEGRITY_TYPE_MANUAL,
                    GlobalVariable.mSettingPreference.getRF_READER_NAME(),
                    GlobalVariable.mSettingPreference.getRF_READER_VERSION(),
                    SpcnDbCommand.INTEGRITY_RESULT_SUCCESS);
            // Success and failure write the same kind of row and differ only in the result
            // constant and the flag value.
            GlobalVariable.mSettingPreference.setIS_RF_READER_INTEGRITY(true);
        }
        else
        {
            SpcnDbCommand.InsertRfReaderIntegrityToDb(SpcnDbCommand.INTEGRITY_TYPE_MANUAL,
                    GlobalVariable.mSettingPreference.getRF_READER_NAME(),
                    GlobalVariable.mSettingPreference.getRF_READER_VERSION(),
                    SpcnDbCommand.INTEGRITY_RESULT_FAIL);

            GlobalVariable.mSettingPreference.setIS_RF_READER_INTEGRITY(false);
        }

        String resMsg = SpcnVirtualDoc.makeRfReaderResMsg(mFuncId, mTermId, rc, String.valueOf(obj));
        doFinish(rc, resMsg);
    }

    /**
     * Event ids not listed are ignored. In this class, 674 is requested only from the 802 status
     * path.
     */
    private SpcnConstants.SpcnEventListener mSpcnListener = new SpcnConstants.SpcnEventListener() {
        @Override
        public void onEventResultData(int event_id, int rc, Object obj) {
            switch( event_id )
            {
                case 652:   // Payon 오픈
                    receiveEventRfReaderPayonOpen(rc, obj); break;

                case 671:   // 초기화
                    receiveEventRfReaderInit(rc, obj); break;

                case 673:   // 상태 확인
                    receiveEventRfReaderStatus(rc, obj); break;

                case 678:   // 키 다운로드
                    receiveEventRfReaderKeyDownload(rc, obj); break;

                case 672:   // 시간설정
                    receiveEventRfReaderSetTime(rc, obj); break;

                case 674:   // 무결성 검증
                    receiveEventRfReaderIntegrity(rc, obj); break;
            }
        }

        @Override
        public void onEventProgressMsg(String msg) {
            alertMessage(msg);
        }
    };
}
