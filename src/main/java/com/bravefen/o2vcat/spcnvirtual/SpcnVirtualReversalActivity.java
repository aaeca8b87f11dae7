/*
 * Reverses a stored earlier transaction. parseData reads req_msg and func_id, decodes the stored
 * record that setReversalInfo keeps Base64-encoded in mSettingPreference, and checks the request
 * against it. doStart then passes the stored send and receive messages to SpcnReversal. Result
 * event 202 goes to receiveEventReversal, which builds the reply through SpcnVirtualDoc and
 * overwrites the stored record with empty values. onDestroy resets the global request and response
 * buffers.
 */
package com.bravefen.o2vcat.spcnvirtual;

import android.content.Context;
import android.os.Bundle;
import android.util.Base64;

import com.bravefen.o2vcat.common.CommonUtil;
import com.bravefen.o2vcat.common.GlobalVariable;
import com.bravefen.spcnandroidlib.common.SpcnBase64;
import com.bravefen.spcnandroidlib.common.SpcnConstants;

/**
 * 매입취소 액티비티 클래스
 */
public class SpcnVirtualReversalActivity extends SpcnVirtualBaseActivity{

    private final String TAG = getClass().getSimpleName();

    private Context mContext;

    private String mReqMsg = "";                        // 01.요청전문
    private int mFuncId = 0;                            // 02.기능코드
    private String mReqTermId = "";                     // 03.가맹점번호
    private String mReqAmount = "";                     // 04.원거래금액
    private String mReqAuthNum = "";                    // 05.원거래승인번호
    private String mReqAuthDate = "";                   // 06.원거래승인일자
    private String mTranUniqueNo = "";                  // 07.거래고유번호 
    /**
     * Set to 1 when characters 31..33 of the stored send message are "SP"; it decides where the
     * approval flag is read in the stored response and is passed on to the reply builder.
     */
    private int mIsSecu = 0;                            // 원거래 전문 구분[SP이면 1]

    /**
     * The fields from here down are filled in parseData by decoding the stored record read through
     * the mSettingPreference getters.
     */
    private String mOrgTranInfoValue = "";              // 01.원거래정보
    private String mOrgSendValue = "";                  // 02.밴에게간전문
    private int mOrgSendLen = 0;                        // 03.밴에게간전문의 길이
    private String mOrgRecvValue = "";                  // 04.밴이준전문
    private int mOrgRecvLen = 0;                        // 05.밴이준전문의 길이
    private String mOrgAuthInfoValue = "";              // 06.인증서버이준값[16바이트]
    private String mOrgTranUniqueNo = "";               // 07.거래고유번호

    /**
     * Only event id 202 is handled; progress text is forwarded to alertMessage.
     */
    private SpcnConstants.SpcnEventListener mSpcnListener = new SpcnConstants.SpcnEventListener()
    {
        @Override
        public void onEventResultData(int eventId, int retVal, Object retMsg)
        {
            switch (eventId)
            {
                case 202:
                    receiveEventReversal(retVal, retMsg);
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onEventProgressMsg(String msg)
        {
            alertMessage(msg);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mContext = this;
        
        initVariable();    
    }

    private void initVariable() {
        // Intent 및 넘어온 변수들 Parsing
        int parseResult = parseData();
        if( parseResult > 0 ) {
            doStart();
        } else {
            doFinish(parseResult);
        }
    }

    /**
     * Returns 1 on success. It returns -13 for a bad func_id or a short request, -61 when the
     * stored record is missing, too short or unreadable, or on any exception, and -66 when the
     * request does not match the record. It returns -62 for an unlisted request code, -63 when the
     * approval flag is not "O", and -64 when the auth info stays shorter than 16.
     */
    private int parseData() {
        // Intent and Getting Variables...
        mReqMsg = getIntent().getStringExtra("req_msg");
        mFuncId = getIntent().getIntExtra("func_id", -1);

        if(mFuncId < 0) {
            return -13;
        }

        if(mReqMsg == null || mReqMsg == "" ) {
            return -13;
        }

        // Twelve characters cover the two-character prefix and the 10-character terminal id; a
        // request too short for the later substrings throws, which is caught below and becomes
        // -61.
        if(mReqMsg.length() < 12) {
            return -13;
        }

        try {
            // For 903, characters 12..32 hold a transaction unique number that must equal the
            // stored one and be 1 to 20 characters long. The request is then replaced by "Q1" plus
            // the stored request, so the fields parsed next come from the stored record itself.
            if(mFuncId == 903) { // 장애_매입취소[903]
                mTranUniqueNo = mReqMsg.substring(12, 32).trim();
                mOrgTranUniqueNo = SpcnBase64.decodeToString(GlobalVariable.mSettingPreference.getRRTUN().getBytes("EUC-KR"), Base64.NO_WRAP);

                CommonUtil.PrintLogcat("mTranUniqueNo = %s, mOrgTranUniqueNo = %s", mTranUniqueNo, mOrgTranUniqueNo);

                if (mOrgTranUniqueNo.equals(mTranUniqueNo) && mTranUniqueNo.length() > 0 && mTranUniqueNo.length() < 21) {
                    String reqMsg_Key = SpcnBase64.decodeToString(GlobalVariable.mSettingPreference.getRRT().getBytes("EUC-KR"), Base64.NO_WRAP);
                    mReqMsg = "Q1" + reqMsg_Key;
                    CommonUtil.PrintLogcat("mReqMsg = %s", mReqMsg);
                }
                else {
                    return -61;
                }
            }

            // Func 900 uses a 13-character approval number (21..34) and a date at 34..40, so its
            // request needs at least 40 characters; other ids use a 20-character number (21..41)
            // and a date at 41..47.
            if (mFuncId == 900) {
                mReqTermId = mReqMsg.substring(2, 12);
                mReqAmount = mReqMsg.substring(12, 21);
                mReqAuthNum = mReqMsg.substring(21, 34);
                mReqAuthDate = mReqMsg.substring(34, 40);
            }
            else {
                mReqTermId = mReqMsg.substring(2, 12);
                mReqAmount = mReqMsg.substring(12, 21);
                mReqAuthNum = mReqMsg.substring(21, 41);
                mReqAuthDate = mReqMsg.substring(41, 47);
            }

            mOrgTranInfoValue = SpcnBase64.decodeToString(GlobalVariable.mSettingPreference.getRRT().getBytes("EUC-KR"), Base64.NO_WRAP);
            mOrgSendValue = SpcnBase64.decodeToString(GlobalVariable.mSettingPreference.getRRQ().getBytes("EUC-KR"), Base64.NO_WRAP);
            mOrgSendLen = GlobalVariable.mSettingPreference.getRRQ_LEN();
            mOrgRecvValue = SpcnBase64.decodeToString(GlobalVariable.mSettingPreference.getRRS().getBytes("EUC-KR"), Base64.NO_WRAP);
            mOrgRecvLen = GlobalVariable.mSettingPreference.getRRS_LEN();
            mOrgAuthInfoValue = SpcnBase64.decodeToString(GlobalVariable.mSettingPreference.getRRA().getBytes("EUC-KR"), Base64.NO_WRAP);
        } catch (Exception e) {
            CommonUtil.WriteLogException(e);
            return -61;
        }

        // A stored request of at least 45 characters fits 10 + 9 + 20 + 6, and both stored message
        // lengths must be at least 31 because later substrings read up to that point.
        if (mOrgTranInfoValue.length() >= 45) {
            if(mOrgSendLen >= 31) {
                if(mOrgRecvLen >= 31) {
                    // OK!                    
                }
                else {
                    return -61;
                }
            }
            else {
                return -61;
            }
        }
        else {
            return -61;
        }
        
        String tRReqTermId = "";
        String tRReqAmount = "";
        String tRReqAuthNum = "";
        String tRReqAuthDate = "";

        // Rebuilds the key from the terminal id padded to 10, the 9-character amount as it is, the
        // approval number padded to 20 and the date padded to 6. The result must equal the stored
        // request exactly, so a 13-character number from func 900 is padded out to 20.
        tRReqTermId += CommonUtil.padRight(mReqTermId, 10);
        tRReqAmount += tRReqTermId + mReqAmount;
        tRReqAuthNum += tRReqAmount + CommonUtil.padRight(mReqAuthNum, 20);
        tRReqAuthDate += tRReqAuthNum + CommonUtil.padRight(mReqAuthDate, 6);

        if (!mOrgTranInfoValue.equals(tRReqAuthDate)){
            return -66;
        }

        // The request code is read at characters 5..7 and the SP marker at 31..33 of the stored
        // send message; only the listed codes, in upper or lower case, go on, and any other
        // returns -62.
        String orgREQCODE = mOrgSendValue.substring(5, 7);
        String orgREPCODE = mOrgSendValue.substring(31, 33);

        if(orgREQCODE.equals("NA")) {
        }
        else if(orgREQCODE.equals("na")) {
        }
        else if(orgREQCODE.equals("IA")) {
        }
        else if(orgREQCODE.equals("ia")) {
        }
        else if(orgREQCODE.equals("BQ")) {
        }
        else if(orgREQCODE.equals("bq")) {
        }
        else if(orgREQCODE.equals("YK")) {
        }
        else if(orgREQCODE.equals("yk")) {
        }
        else if(orgREQCODE.equals("YO")) {
        }
        else if(orgREQCODE.equals("yo")) {
        }
        else if(orgREQCODE.equals("YS")) {
        }
        else if(orgREQCODE.equals("ys")) {
        }
        else if(orgREQCODE.equals("I1")) {
        }
        else if(orgREQCODE.equals("i1")) {
        }
        else {
            return -62;
        }

        if(orgREPCODE.equals("SP")) {
            mIsSecu = 1;
        } else {
            mIsSecu = 0;
        }

        // In a non-SP response the approval flag is character 31, and in an SP response it is
        // character 35; either way it must be "O".
        if(mIsSecu == 0) {
            String orgVANAPP = mOrgRecvValue.substring(31, 32);
            if(orgVANAPP.equals("O")) {
                // Just Do it
            }
            else {
                return -63;
            }
        }
        else {
            String orgVANAPP = mOrgRecvValue.substring(35, 36);
            if(orgVANAPP.equals("O")) {
                // Just Do it
                if(mOrgAuthInfoValue.length() < 16) {
                    mOrgAuthInfoValue = CommonUtil.getAuthInfo(); // Authentication 값을 기계적으로 가져온다.
                }
                
                if(mOrgAuthInfoValue.length() < 16) {
                    return -64;
                }
            }
            else {
                return -63;
            }
        }

        return 1;
    }

    /**
     * Sends the EUC-KR bytes of the stored messages with their stored lengths; an encoding or
     * library exception finishes with -67.
     */
    private void doStart() {
        alertMessage("망취소 진행중");
        try {
            GlobalVariable.mSpcnLib.SpcnReversal(mContext, mSpcnListener, mOrgSendValue.getBytes("EUC-KR"), mOrgSendLen, mOrgRecvValue.getBytes("EUC-KR"), mOrgRecvLen, mOrgAuthInfoValue);
        } catch(Exception e) {
            CommonUtil.WriteLogException(e);
            doFinish(-67);
        }
    }
    
    /**
     * Clears the global request and response lengths and buffers before the base class teardown.
     */
    @Override
    protected void onDestroy() {
        GlobalVariable.reqLen = 0;
        GlobalVariable.resLen = 0;

        CommonUtil.ClearMemset(GlobalVariable.reqMsg);
        CommonUtil.ClearMemset(GlobalVariable.resMsg);

        super.onDestroy();
    }

    private void receiveEventReversal(int retVal, Object retMsg) {
        CommonUtil.WriteLog(1, retVal, "Result SpcnReversal");

        // On success the reply builder depends on the function: 900 uses makeCancelResMsg and
        // other ids use makeCancelResMsg2. The stored record is then emptied, so a repeated
        // request fails the 45-character check, or the unique-number match for 903, and returns
        // -61.
        if(retVal > 0) {
            try {
                String doFinishMsg = String.valueOf(retMsg);
                byte[] bFinish_Send_Msg = doFinishMsg.getBytes("EUC-KR");
                String finish_Msg = "";
                if (mFuncId == 900) {
                    finish_Msg = SpcnVirtualDoc.makeCancelResMsg(mIsSecu, bFinish_Send_Msg, retVal );  
                } else {
                    finish_Msg = SpcnVirtualDoc.makeCancelResMsg2(mIsSecu, bFinish_Send_Msg, retVal );
                }          
                                
                setReversalInfo("", "".getBytes(), 0, "".getBytes(), 0, "", "");

                doFinish(retVal, finish_Msg);
            }
            catch (Exception e) {
                CommonUtil.WriteLogException(e);
                doFinish(-67, "");
            }
        } else {
            // A non-positive library result is reported as -67 without a reply message.
            doFinish(-67);
        }
    }

    public static void setReversalInfo(String reqMsgValue, byte[] sendMsgValue, int sendLength, byte[] recvMsgValue, int recvLength, String authMsgValue, String tranUniqueNo)
    {
        _setReversalInfo(reqMsgValue, sendMsgValue, sendLength, recvMsgValue, recvLength, authMsgValue, tranUniqueNo);
    }

    /**
     * Base64-encodes each value with no wrapping and writes it to the preferences that parseData
     * reads.
     */
    public static void _setReversalInfo(String reqMsgValue, byte[] sendMsgValue, int sendLength, byte[] recvMsgValue, int recvLength, String authMsgValue, String tranUniqueNo)
    {
        // Base64
        String rReqMsgValue = SpcnBase64.encodeToString(reqMsgValue.getBytes(), Base64.NO_WRAP);
        String rSendMsgValue = SpcnBase64.encodeToString(sendMsgValue, Base64.NO_WRAP);
        String rRecvMsgValue = SpcnBase64.encodeToString(recvMsgValue, Base64.NO_WRAP);
        String rAuthMsgValue = SpcnBase64.encodeToString(authMsgValue.getBytes(), Base64.NO_WRAP);
        
        // The unique number is written only when it is non-null and at most 20 characters long;
        // otherwise the previously stored number is left in place.
        if(tranUniqueNo != null && tranUniqueNo.length() < 21) {
            String rTranUniqueNo = SpcnBase64.encodeToString(tranUniqueNo.getBytes(), Base64.NO_WRAP);
            GlobalVariable.mSettingPreference.setRRTUN(rTranUniqueNo);
        }
            
        GlobalVariable.mSettingPreference.setRRT(rReqMsgValue);
        GlobalVariable.mSettingPreference.setRRQ(rSendMsgValue);
        // The stored lengths are the given ints and are not taken from the array sizes.
        GlobalVariable.mSettingPreference.setRRQ_LEN(sendLength);
        GlobalVariable.mSettingPreference.setRRS(rRecvMsgValue);
        GlobalVariable.mSettingPreference.setRRS_LEN(recvLength);
        GlobalVariable.mSettingPreference.setRRA(rAuthMsgValue);
    }
}
