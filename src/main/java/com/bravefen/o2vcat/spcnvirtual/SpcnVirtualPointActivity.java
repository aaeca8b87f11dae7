/*
 * Runs one point or pay transaction for a fixed-layout request passed in the Intent. It takes card
 * data from one of several sources: the kiosk keypad or sign pad, the barcode dialog, wallet data
 * already in the request, or the IC/RF reader. Card data is encrypted, then a password may be
 * collected, sometimes after an inquiry that decides whether one is needed. The VAN request is
 * then built through SpcnVirtualDoc and sent with SpcnIcPos. Every device and VAN result comes
 * back through mSpcnListener, whose handlers start the next step; mSignPadStep and mVanCommStep
 * tell the shared handlers which stage a result belongs to. Request, response and reversal buffers
 * are shared statics in GlobalVariable, and doFinish ends the flow with either an error code or
 * the formatted response.
 */
package com.bravefen.o2vcat.spcnvirtual;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.bravefen.o2vcat.R;
import com.bravefen.o2vcat.common.ByteArrayUtil;
import com.bravefen.o2vcat.common.CommonUtil;
import com.bravefen.o2vcat.common.ErrorCode;
import com.bravefen.o2vcat.common.GlobalVariable;
import com.bravefen.o2vcat.dialog.BarcodeInputDialog;
import com.bravefen.spcnandroidlib.common.SpcnConstants;

import java.util.Arrays;

/**
 * Implements View.OnClickListener because doCardProcessStart registers this activity through
 * setCancelListener, so cancel clicks during card reading reach onClick.
 */
public class SpcnVirtualPointActivity extends SpcnVirtualBaseActivity implements View.OnClickListener {
    // 로그 태그
    private final String TAG = getClass().getSimpleName();

    /**
     * Registered in onCreate before any launch, as AndroidX requires registerForActivityResult to
     * be called before the activity reaches STARTED.
     */
    private ActivityResultLauncher<Intent> barcodeActivityLauncher;
    private Context mContext;

    private String mReqMsg = "";                    // 요청 전문
    private int mFuncId = 0;                        // 처리 구분값
    private String mTermId = "";                    // 터미널 아이디

    private String mAuthInfo = "";                  // 사업자 번호
    private int mTranAmount = 0;                    // 거래 금액
    private int mIsKeyIn = 0;                       // 키인 여부 (0 : 비키인, 1 : 키인, 2 : OTC, 3 : 얼굴인식, 4 : 애플페이)
    /**
     * Set to 1 only by receiveEventKioskMsg when a 17-character input ends in something other than
     * a digit or '='; it selects mode "B" or "M" in doVanProcess and "M" for the inquiry.
     */
    private int mIsBarcode = 0;                     // 바코드 입력 모드 여부
    /**
     * Starts from request byte 593 and is overwritten by the inquiry reply in receiveEventIcPos;
     * it only has an effect for "Y2" or "Y3" requests.
     */
    private int mIsPasswdIn = 0;                    // 비밀번호 입력 여부
    /**
     * When 1, every card-data handler sends the inquiry through doInquiryHappyPointPasswd instead
     * of asking for the password directly.
     */
    private int mIsHappypointSelectUse = 0;         // 해피포인트 조회 사용 여부
    private String mKeyInData = "";              // 키인 데이터 (-> 암호화)
    private String mOtcData = "";                   // 바코드 스캔 데이터 (-> 암호화)
    private String mPasswdData = "";                // 비밀번호 입력 데이터
    private String mPointType = "";                 // 포인트 구분값
    private String mPEM = "";
    /**
     * Two-digit entry mode passed to makePointResMsg: the IC reader handler copies it from the
     * reader reply, and doVanProcess overwrites it for each input source.
     */
    private String mPosEntryMode = "";
    private String mEncCardData = "";               // 카드 정보 (암호화)
    private String mMaskedCardNum = "";             // 카드 정보 (마스킹)
    private String mReserved = "";                  // 예약 필드

    /**
     * Once true, later negative results from the keypad, sign pad or reader no longer call
     * doFinish, so a trailing failure or cancel event after accepted input does not end the
     * transaction.
     */
    private boolean mAllTypeNumberRecvOK = false;   // 입력 데이터 수신 완료 여부

    private int STEP_KEYIN = 0;                     // STEP (키인 수신)
    private int STEP_PASSWDIN = 1;                  // STEP (비밀번호 수신)
    /**
     * Tells receiveEventKioskMsg and receiveEventSignPadMsg whether a keypad result holds card
     * data (STEP_KEYIN) or a password (STEP_PASSWDIN); doKeyInProcess and doPasswdInProcess set it
     * before each request.
     */
    private int mSignPadStep = STEP_KEYIN;          // STEP (서명패드 단계)

    private int STEP_TRAN_POINT = 0;                // STEP (포인트 거래)
    private int STEP_HPY_INQUIRY = 1;               // STEP (포인트 & 해피포인트 조회)

    /**
     * Equals STEP_HPY_INQUIRY only between sending the inquiry and its reply; receiveEventIcPos
     * resets it first, so the next SpcnIcPos result is treated as the transaction reply.
     */
    private int mVanCommStep = STEP_TRAN_POINT;     // STEP (밴통신)

    /**
     * Taken from the "tran_unique_no" extra and passed unchanged to
     * SpcnVirtualReversalActivity.setReversalInfo.
     */
    private String mTranUniqueNo = "";

    /**
     * The same listener instance is passed to every library call, so every asynchronous result
     * arrives here; event types not listed in the switch are ignored.
     */
    private SpcnConstants.SpcnEventListener mSpcnListener = new SpcnConstants.SpcnEventListener() {
        @Override
        public void onEventResultData(int eventType, int eventResult, Object param) {
            switch(eventType) {
                case 413:        // IC 카드리더기 카드정보읽기
                    receiveEventIcReaderCardInfo(eventResult, param);
                    break;

                case 408:    // IC 카드리더기 카드번호암호화
                    receiveEventIcReaderCardEncrypt(eventResult, param);
                    break;

                case 201:                     // VAN 데이터 통신
                    receiveEventIcPos(eventResult, param);
                    break;

                case 675:                // RF 카드리더기 카드정보읽기
                    receiveEventRfReaderCardInfo(eventResult, param);
                    break;

                case 304:                  // 터치 키패드 메시지 (비밀번호, 서명패드 카드번호)
                    receiveEventKioskMsg(eventResult, param);
                    break;

                case 604:               // 서명패드 메시지
                    receiveEventSignPadMsg(eventResult, param);
                    break;
            }
        }

        @Override
        public void onEventProgressMsg(String msg) {
            alertMessage(msg);
        }

        @Override
        public void onEventDisplayTimeRemain(int remainTime) {
            displayRemainTime(remainTime);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        barcodeActivityLauncher = getBarcodeActivityLauncher();
        // Runs after the launcher exists, because doStart may open the barcode dialog straight
        // away.
        initVariable();
    }

    private void initVariable() {
        // parseData returns 1 on success or a negative error code, and only a positive value
        // starts the flow.
        int return_code = parseData();

        if (return_code > 0) {
            doStart();

        } else {
            // 거래 초기화 혹은 잘못된 데이터로 종료
            doFinish(return_code);  // 거래 종료
        }
    }

    /**
     * Reads fixed offsets from the request string: for example, characters 2..11 give the
     * 10-character terminal ID and 17..25 the 9-digit amount, so "000012000" becomes 12000. Checks
     * run in order, and the first failing one returns its code.
     */
    private int parseData() {
        // Activity 사전 데이터 셋팅
        mReqMsg = getIntent().getStringExtra("req_msg");

        // Defaults to -1 when the extra is absent, so the check below ends with -13.
        mFuncId = getIntent().getIntExtra("func_id", -1);

        mTranUniqueNo = getIntent().getStringExtra("tran_unique_no");      // 거래고유번호 사전 셋팅

        if (mFuncId < 0) return -13;     // 처리 구분값 유효성 체크

        // 기타값 셋팅
        if (mReqMsg == "" || mReqMsg == null) return -13;    // 요청 전문 존재 여부 확인

        // Twelve characters are enough to hold the terminal ID area, which ends at index 11.
        if (mReqMsg.length() < 12) return -13;               // 요청 전문 터미널 아이디 영역 길이 확인

        // A false reader integrity setting ends the transaction with -1047 before any field after
        // the terminal ID area is read.
        if(!GlobalVariable.mSettingPreference.getIS_IC_READER_INTEGRITY())
            return -1047;

        mTermId = mReqMsg.substring(2, 12);                             // 터미널 아이디 셋팅 2~11

        // Parses exactly nine characters; the amount can only be negative if the field itself
        // carries a sign, such as "-00005000".
        mTranAmount = Integer.parseInt(mReqMsg.substring(17, 26));      // 거래 금액 셋팅 17~25
        if (mTranAmount < 0) return -16;              // 거래 금액 유효성 체크

        // 사업자 번호 설정
        mAuthInfo = GlobalVariable.mSettingPreference.getIC_READER_AUTH_INFO();
        if (mAuthInfo == null || mAuthInfo.isEmpty()) return -17;

        // Three-letter code at 14..16, such as "HPY". It drives the dialog title, the reader track
        // format, the inquiry decision and which codes may use OTC input.
        mPointType = mReqMsg.substring(14, 17);                         // 포인트 구분값 셋팅 14~16

        // Cleared for each transaction; it is later passed to setReversalInfo as it stands.
        GlobalVariable.mReversalAuthInfo = "";

        // 키인 여부 셋팅 592
        // Y : 키인, I : OTC 카드, A : 페이스, N : 애플페이
        String keyInFlag = mReqMsg.substring(592, 593);
        // Maps the flag at index 592: "Y" gives 1, "I" gives 2, "A" gives 3, "N" gives 4, and
        // anything else gives 0. Values 0 and 3 both take the reader path in doStart, and 3 also
        // makes the handlers cancel the other devices' pending requests.
        if (keyInFlag.equals("Y"))
            mIsKeyIn = 1;
        else if (keyInFlag.equals("I"))
            mIsKeyIn = 2;
        else if (keyInFlag.equals("A"))
            mIsKeyIn = 3;
        else if (keyInFlag.equals("N"))
            mIsKeyIn = 4;
        else
            mIsKeyIn = 0;

        // 비밀번호 사용 여부 셋팅 593
        if (mReqMsg.substring(593, 594).equals("Y")) {
            // The same byte 593 also gates the inquiry below, so the inquiry is enabled only when
            // the password flag is also 1.
            mIsPasswdIn = 1;
        }

        // 해피포인트 조회 사용 여부 셋팅
        if ((mReqMsg.substring(0, 2).equals("Y2") || mReqMsg.substring(0, 2).equals("Y3")) && (mPointType.equals("HPY"))
                && (mReqMsg.substring(593, 594).equals("Y"))) {
            mIsHappypointSelectUse = 1;
        }

        // 바코드 데이터 셋팅
        if (mIsKeyIn == 2) {
            // A 64-character field at 614..677, trimmed. If it is blank, doStart asks for the data
            // through the barcode dialog.
            mOtcData = mReqMsg.substring(614, 678).trim();

            // OTC input is accepted only for point types SMP, KKO, LGT, PCO and TOS; any other
            // type ends with -49.
            if (!mPointType.equals("SMP") && !mPointType.equals("KKO") && !mPointType.equals("LGT") && !mPointType.equals("PCO") && !mPointType.equals("TOS"))
                return -49;

        } else if (mIsKeyIn == 4) {
            mOtcData = mReqMsg.substring(614, 678).trim();

            // Flag "N" is accepted only with function IDs 301, 303 and 305.
            if (mFuncId != 301 && mFuncId != 303 && mFuncId != 305)
                return -49;
        }

        // reserved 설정
        mReserved = mReqMsg.substring(50, 88);

        return 1;
    }

    /**
     * Picks the input source from mIsKeyIn. Each branch starts an asynchronous request whose
     * listener event carries the flow forward, except flag 4, which goes straight to the VAN step.
     */
    private void doStart() {
        if (mIsKeyIn == 1) {
            // 카드정보 or 카드번호 입력
            doKeyInProcess(); // 카드정보 & 카드번호 입력
        } else if (mIsKeyIn == 2) {
            // OTC or 바코드 입력
            if (mOtcData.length() < 1) {
                CommonUtil.WriteLog(1, 0, "Call BarcodeInputDialog");
                // The dialog's result is handled in the callback built by
                // getBarcodeActivityLauncher.
                showBarcodeInputDialog("OTC 데이터", "바코드 또는 카드번호를 입력하세요.");
            } else {
                // The encrypted result comes back as event 408 in receiveEventIcReaderCardEncrypt.
                doCardEncript(mOtcData);  // 카드번호 암호화
            }

        } else if (mIsKeyIn == 4) {
            // 애플페이
            mEncCardData = mOtcData;

            // Flag 4 skips encryption: the request's OTC field is sent as it stands in
            // mEncCardData with mode "N".
            doVanProcess(); // VAN 통신 처리

        } else {
            // 카드 리딩
            doCardProcess(); // IC 카드리더기 카드정보 수신
        }
    }

    /**
     * Maps the point type code to the title shown on the kiosk keypad; any code not listed gets
     * the generic "포인트카드" title.
     */
    private String getTitleMsg() {
        String titleMsg = "";

        if (mPointType.equals("HPY")) {
            titleMsg = "해피포인트";
        }else if (mPointType.equals("ALP")) {
            titleMsg = "알리페이";
        }else if (mPointType.equals("SMP")) {
            titleMsg = "스마일페이";
        }else if (mPointType.equals("OCB")) {
            titleMsg = "OK 캐시백";
        }else if (mPointType.equals("SKT")) {
            titleMsg = "SK 멤버십";
        }else if (mPointType.equals("KTF")) {
            titleMsg = "KT 멤버십";
        }else if (mPointType.equals("LGT")) {
            titleMsg = "LG 멤버십";
        }else if (mPointType.equals("ANY")) {
            titleMsg = "O2POINT";
        }else if (mPointType.equals("TPY")) {
            titleMsg = "T-PAY";
        }else if (mPointType.equals("HGF")) {
            titleMsg = "해피기프트";
        }else if (mPointType.equals("KKO")) {
            titleMsg = "카카오페이";
        } else if (mPointType.equals("PCO")) {
            titleMsg = "페이코";
        } else if (mPointType.equals("WCP")) {
            titleMsg = "위챗페이";
        } else if (mPointType.equals("TOS")) {
            titleMsg = "토스페이";
        } else {
            titleMsg = "포인트카드";
        }

        return titleMsg;
    }

    /**
     * Opens BarcodeInputDialog with a 24-character limit, masking type 1, and the terminal ID and
     * amount as extras; its result returns through barcodeActivityLauncher.
     */
    private void showBarcodeInputDialog(String titleMsg, String descMsg) {
        Intent intent = new Intent(this, BarcodeInputDialog.class);

        intent.putExtra("titleMsg", titleMsg);
        intent.putExtra("descMsg", descMsg);

        intent.putExtra("maxLen", 24);
        intent.putExtra("termId", mTermId);
        intent.putExtra("amount", mTranAmount);
        intent.putExtra("maskingType", 1);

        barcodeActivityLauncher.launch(intent);
    }

    // 카드정보 or 카드번호 입력
    private void doKeyInProcess() {
        String titleMsg = getTitleMsg();

        // 1 means the kiosk keypad and 2 or 3 mean the sign pad; any other value is passed to
        // doFinish as the result code.
        int nDeviceType = CommonUtil.checkSignPadPortInfo();
        switch (nDeviceType) {
            case 1: // KioskPad
                mSignPadStep = STEP_KEYIN;
                CommonUtil.WriteLog(1, 0, "Call SpcnKioskMsg");
                // The card input request uses arguments 1 and 24, while the password request below
                // uses 0 and 16; the result arrives as event 304.
                GlobalVariable.mSpcnLib.SpcnKioskMsg(mContext, mSpcnListener,
                        titleMsg, "카드정보를 입력하세요.", 1, 24);
                break;

            case 2: // SignPad
            case 3:
                mSignPadStep = STEP_KEYIN;
                CommonUtil.WriteLog(1, 0, "Call SpcnSignPadMsg");
                GlobalVariable.mSpcnLib.SpcnSignPadMsg(mContext, mSpcnListener, "포인트정보 입력", 24, 1);
                break;

            default:
                doFinish(nDeviceType);

                break;
        }
    }

    // 비밀번호 입력
    private void doPasswdInProcess() {
        // The prompt is shown even when the condition below is false, in which case no input is
        // requested.
        alertMessage("비밀번호를 입력하세요.");

        // Callers reach this only after checking for a Y2/Y3 request with mIsPasswdIn 1. The
        // inquiry fallback also qualifies, because the inquiry is enabled only under those same
        // conditions.
        if ((mReqMsg.substring(0, 2).equals("Y2") || mReqMsg.substring(0, 2).equals("Y3")) && (mIsPasswdIn == 1)) {
            int nDeviceType = CommonUtil.checkSignPadPortInfo();
            switch (nDeviceType) {
                case 1: // KioskPad
                    mSignPadStep = STEP_PASSWDIN;
                    CommonUtil.WriteLog(1, 0, "Call SpcnKioskMsg");
                    GlobalVariable.mSpcnLib.SpcnKioskMsg(mContext, mSpcnListener, "비밀번호", "비밀번호를 입력하세요.",
                            0, 16);
                    break;

                case 2: // SignPad
                case 3:
                    mSignPadStep = STEP_PASSWDIN;
                    CommonUtil.WriteLog(1, 0, "Call SpcnSignPadMsg");
                    GlobalVariable.mSpcnLib.SpcnSignPadMsg(mContext, mSpcnListener, "비밀번호 입력", 16, 0);
                    break;

                default:
                    doFinish(nDeviceType);
                    break;
            }
        }
    }

    // 카드 리딩
    private void doCardProcess() {
        // When the reader port check fails, no reader call is made and the flow ends with -321.
        if (CommonUtil.checkIcReaderPortInfo())
            doCardProcessStart();

        else
            doFinish(-321);
    }

    private void doCardProcessStart() {
        // Enables cancelling while the card is read; doVanProcess disables it again once the VAN
        // step begins.
        setCancelListener(true, this);

        // Read track format for ICReaderExCommand
        String track_format = "C";
        // The track format depends on the point type and function: for TOS, function 306 uses "C"
        // if the reserved field starts with "TOSS" and "A" otherwise, 302 uses "A", 303 uses "C",
        // and any other function uses a single space. All other point types send an empty string.
        if (mPointType.equals("TOS")) {
            if (mFuncId == 306) {
                if (mReserved.startsWith("TOSS")) track_format = "C"; else track_format = "A";
            } else if (mFuncId == 302) {
                track_format = "A";
            } else if (mFuncId == 303) {
                track_format = "C";
            } else {
                track_format = " ";
            }
        } else {
            track_format = "";
        }

        CommonUtil.WriteLog(1, 0, CommonUtil.getLogMsgDeviceInfo());
        CommonUtil.WriteLog(1, 0, "Call SpcnIcReaderCardInfo");

        // The result arrives as event 413 in receiveEventIcReaderCardInfo.
        GlobalVariable.mSpcnLib.SpcnIcReaderCardInfoEx(mContext, mSpcnListener, "2", "0",
                mTermId, mTranAmount, track_format);
    }

    /**
     * Builds a "Y6" inquiry from a copy of the request: type set to "Y6", amount zeroed, and the
     * 200 bytes at 392..591 blanked. Ten bytes from 393, ten from 415 and two from 425 of the
     * original are then packed in at 392, 402 and 412.
     */
    private void doInquiryHappyPointPasswd(String cardMode, String encCardData) {
        byte[] temp_msg;

        // Set Y6 type
        temp_msg = mReqMsg.getBytes();

        // Init VUID Area
        Arrays.fill(temp_msg, 392, 392 + 200, (byte) 0x20);

        // Set Y6 for Y2 or Y3
        System.arraycopy("Y6".getBytes(), 0, temp_msg, 0, 2);

        // Set 0
        System.arraycopy("000000000".getBytes(), 0, temp_msg, 17, 9);

        // Set VUID Area
        System.arraycopy(mReqMsg.getBytes(), 393, /* Source */
                temp_msg, 392, /* Target */
                10);

        // Set Point Type
        System.arraycopy(mReqMsg.getBytes(), 415, /* Source */
                temp_msg, 402, /* Target */
                10);

        // 정보유무
        System.arraycopy(mReqMsg.getBytes(), 425, /* Source */
                temp_msg, 412, /* Target */
                2);

        // Converts the edited bytes back to a string of the same length for makePointReqMsg.
        String tmpReqMsg = CommonUtil.getSpcnByteArrByLength(temp_msg, 0, temp_msg.length);

        // The inquiry is built with no password. If it cannot be built, the inquiry is skipped and
        // the flow goes straight to password entry.
        if (SpcnVirtualDoc.makePointReqMsg(cardMode, encCardData, "", tmpReqMsg, tmpReqMsg.length()) > 0) {
            mVanCommStep = STEP_HPY_INQUIRY;
            // Unlike doVanProcess, this send does not copy the request into the reversal buffers
            // and passes no auth info.
            GlobalVariable.mSpcnLib.SpcnIcPos(mContext, mSpcnListener, GlobalVariable.reqMsg, GlobalVariable.reqLen, null, "", "", "");
        } else {
            mVanCommStep = STEP_TRAN_POINT;
            doPasswdInProcess();
        }
    }

    // 카드 번호 암호화
    private void doCardEncript(String cardData) {
        alertMessage("카드 번호 암호화");
        CommonUtil.WriteLog(1, 0, "Call SpcnIcReaderCardEncrypt");
        GlobalVariable.mSpcnLib.SpcnIcReaderCardEncrypt(mContext, mSpcnListener, cardData);
    }

    private void doVanProcess() {
        // Card reading is over, so cancel clicks and back presses stop reaching SpcnLibCancel from
        // this point.
        setCancelListener(false, null);

        // The check applies only when auto key download is on, the card data starts with "EN" and
        // the reserved field does not start with "MUL#". It then checks the 20 characters at
        // 4..23; a failed check ends with -3105 and nothing is sent.
        if (GlobalVariable.mSettingPreference.getAUTO_KEYDOWNLOAD_USE() == true && this.mEncCardData.startsWith("EN")
                && mReqMsg.substring(50, 88).startsWith("MUL#") == false)
            if (CommonUtil.checkKSN(mTermId, this.mEncCardData.substring(4, 24)) == false) {
                doFinish(-3105);
                return;
            }

        // The mode letter passed to makePointReqMsg follows the input source. OTC uses "M"/"04".
        // Key-in uses "K"/"01", or for barcode input "M"/"04" with HPY and "B"/"03" otherwise.
        // Flag 4 uses "N"/"02", and reader input uses "S"/"02".
        int nProcess = -1;
        if (mIsKeyIn == 2) {
            nProcess = SpcnVirtualDoc.makePointReqMsg("M", mEncCardData, mPasswdData, mReqMsg, mReqMsg.length());
            mPosEntryMode = "04";

        } else if (mIsKeyIn == 1) {
            if (mIsBarcode == 0) {
                nProcess = SpcnVirtualDoc.makePointReqMsg("K", mEncCardData, mPasswdData, mReqMsg, mReqMsg.length());
                mPosEntryMode = "01";
            } else {
                if (mPointType.equals("HPY")) {
                    nProcess = SpcnVirtualDoc.makePointReqMsg("M", mEncCardData, mPasswdData, mReqMsg, mReqMsg.length());
                    mPosEntryMode = "04";
                } else {
                    nProcess = SpcnVirtualDoc.makePointReqMsg("B", mEncCardData, mPasswdData, mReqMsg, mReqMsg.length());
                    mPosEntryMode = "03";
                }
            }

        } else if (mIsKeyIn == 4) {
            nProcess = SpcnVirtualDoc.makePointReqMsg("N", mEncCardData, mPasswdData, mReqMsg, mReqMsg.length());
            mPosEntryMode = "02";

        } else {
            nProcess = SpcnVirtualDoc.makePointReqMsg("S", mEncCardData, mPasswdData, mReqMsg, mReqMsg.length());
            mPosEntryMode = "02";
        }

        // The built request is copied to the reversal buffers before sending, so the reversal data
        // matches exactly what was sent.
        if (nProcess > 0) {
            GlobalVariable.mReversalReqLen = GlobalVariable.reqLen;
            System.arraycopy(GlobalVariable.reqMsg, 0, GlobalVariable.mReversalReqMsg, 0, GlobalVariable.reqLen);
            CommonUtil.WriteLog(1, 0, "Call SpcnIcPos");
            GlobalVariable.mSpcnLib.SpcnIcPos(mContext, mSpcnListener, GlobalVariable.reqMsg, GlobalVariable.reqLen, null, "", "", mAuthInfo);
        } else {
            doFinish(-24);
        }

    }

    @Override
    public void onBackPressed() {
        // super is never called, so back press never closes the activity by itself; it only
        // cancels while cancelling is enabled.
        if (isCancelable()) {
            // 취소 명령 처리
            CommonUtil.WriteLog(1, 0, "Call SpcnLibCancel - onBackPressed");
            GlobalVariable.mSpcnLib.SpcnLibCancel();
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        // Both the cancel button and the dialog background cancel, and only while cancelling is
        // enabled.
        if (id == R.id.btn_cancel || id == R.id.rl_dialog) {
            if (isCancelable()) {
                // 취소 명령 처리
                setCancelListener(false, null);
                CommonUtil.WriteLog(1, 0, "Call SpcnLibCancel - Dialog Click");
                GlobalVariable.mSpcnLib.SpcnLibCancel();

                try {
                    // Waits 300 ms after SpcnLibCancel before re-initialising the reader with "F".
                    // An interrupt only prints its stack trace and the init still runs.
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                GlobalVariable.mSpcnLib.SpcnIcReaderInit(mContext, mSpcnListener, "F");
            }

        }
    }

    @Override
    protected void onDestroy() {
        // These request and response buffers are static and shared, so they are reset here to keep
        // the next transaction from seeing this one's data.
        GlobalVariable.reqLen= 0;
        GlobalVariable.resLen= 0;
        CommonUtil.ClearMemset(GlobalVariable.reqMsg);
        CommonUtil.ClearMemset(GlobalVariable.resMsg);
        super.onDestroy();
    }

    /**
     * A successful RF reply holds the encrypted card data at 2..511 and the masked number at
     * 514..553, both trimmed. It then follows the same inquiry, password or VAN branching as the
     * other handlers.
     */
    private void receiveEventRfReaderCardInfo(int eventResult, Object param) {
        CommonUtil.WriteLog(1, eventResult, "Result SpcnSignPadRF_Reader_CardInfo");

        if (eventResult > 0) {
            String temp = String.valueOf(param);
            mEncCardData = temp.substring(2, 512).trim();
            mMaskedCardNum = temp.substring(514, 554).trim();

            if (mIsHappypointSelectUse == 1)
                doInquiryHappyPointPasswd("S", mEncCardData);
            else if ((mReqMsg.substring(0, 2).equals("Y2") || mReqMsg.substring(0, 2).equals("Y3")) && (mIsPasswdIn == 1)) {
                doPasswdInProcess();
            } else
                doVanProcess();
        } else {
            // Result -147 with auto key download on ends with -3105; every other failure ends with
            // -52.
            if(eventResult == -147 && GlobalVariable.mSettingPreference.getAUTO_KEYDOWNLOAD_USE() == true) {
                CommonUtil.WriteLog(1, -3105, "리더기 상호인증 미진행 오류코드 수신(-147), 자동 키 다운로드 진행");
                doFinish(-3105);
            } else
                doFinish(-52);
        }
    }

    /**
     * Handles sign pad input. In face mode (flag 3), events 413 and 304 are cancelled first so
     * only this device continues. The result is then treated as card data or a password according
     * to mSignPadStep.
     */
    private void receiveEventSignPadMsg(int eventResult, Object param) {
        CommonUtil.WriteLog(1, eventResult, "Result SpcnSignPadMsg");

        if (mIsKeyIn == 3) {
            // 얼굴인식
            GlobalVariable.mSpcnLib.SpcnLibCancel(413);
            GlobalVariable.mSpcnLib.SpcnLibCancel(304);
        }

        if (mSignPadStep == STEP_KEYIN) {
            if (eventResult > 0) {
                mAllTypeNumberRecvOK = true;
                mKeyInData = String.valueOf(param);

                doCardEncript(mKeyInData);
            } else {
                if (mAllTypeNumberRecvOK == false) {
                    doFinish(-18);
                }
            }
        } else {
            if (eventResult > 0) {
                mAllTypeNumberRecvOK = true;
                mPasswdData = String.valueOf(param);

                doVanProcess();
            } else {
                if (mAllTypeNumberRecvOK == false) {
                    doFinish(-23);
                }
            }
        }
    }

    /**
     * Handles kiosk keypad input. In face mode, event 413 is always cancelled, and event 604 is
     * cancelled too unless the integral-type setting is on.
     */
    private void receiveEventKioskMsg(int eventResult, Object param) {
        CommonUtil.WriteLog(1, eventResult, "Result SpcnKioskMsg");

        if (mIsKeyIn == 3) {
            // 얼굴인식
            if(GlobalVariable.mSettingPreference.getIS_INTEGRAL_TYPE()) {
                GlobalVariable.mSpcnLib.SpcnLibCancel(413);
            } else {
                GlobalVariable.mSpcnLib.SpcnLibCancel(413);
                GlobalVariable.mSpcnLib.SpcnLibCancel(604);
            }
        }

        if (mSignPadStep == STEP_KEYIN) {
            // 카드번호 입력
            if (eventResult > 0) {
                mAllTypeNumberRecvOK = true;
                String kioskData = String.valueOf(param);

                // Only a 17-character input can be marked as barcode. For example,
                // "1234567890123456A" ends in 'A' and is marked, while "1234567890123456=" keeps
                // mIsBarcode at 0.
                if (kioskData.length() == 17) {
                    char last_char = kioskData.charAt(16);
                    if (!Character.isDigit(last_char) && last_char != '=') {
                        mIsBarcode = 1; // 바코드 입력
                    }
                }

                // For HPY, a 17-character input loses its last character, so 16 characters go to
                // encryption; other point types send the whole input.
                if (mPointType.equals("HPY")) {
                    if (kioskData.length() == 17) {
                        mKeyInData = kioskData.substring(0, 16);
                    } else
                        mKeyInData = kioskData;
                } else
                    mKeyInData = kioskData;

                doCardEncript(mKeyInData);
            } else {
                if (mAllTypeNumberRecvOK == false) {
                    doFinish(-18);
                }
            }
        } else {
            // 비밀번호 입력
            if (eventResult > 0) {
                mAllTypeNumberRecvOK = true;
                mPasswdData = String.valueOf(param);

                doVanProcess();
            } else {
                if (mAllTypeNumberRecvOK == false) {
                    doFinish(-23);
                }
            }
        }
    }

    /**
     * Handles the IC reader reply. A "00" prefix means success; index 3 holds the read type and
     * 4..5 the entry mode. Each read type accepts one entry mode: 1 or 3 with "02", 2 with "03", 8
     * with "05", and A with "06". Any mismatch ends with -29.
     */
    private void receiveEventIcReaderCardInfo(int eventResult, Object param) {
        CommonUtil.WriteLog(1, eventResult, "Result SpcnIcReaderCardInfo");

        if (mIsKeyIn == 3) {
            // 얼굴인식
            // 동작 종료
            GlobalVariable.mSpcnLib.SpcnLibCancel(304);
            if(GlobalVariable.mSettingPreference.getIS_INTEGRAL_TYPE()==false) {
                GlobalVariable.mSpcnLib.SpcnLibCancel(604);
            }
        }

        if (eventResult > 0) {
            String cardData = String.valueOf(param);

            if (cardData.startsWith("00")) {
                mAllTypeNumberRecvOK = true;
                String entryMode = cardData.substring(3, 4);
                mPosEntryMode = cardData.substring(4, 6);

                if (entryMode.equals("1") || entryMode.equals("3")) {
                    // Magnetic-stripe read type
                    if (mPosEntryMode.equals("02")) {
                        // The encrypted data occupies 6..517 (512 characters) and the masked
                        // number 1030..1066, both trimmed.
                        mEncCardData = cardData.substring(6, 518).trim();
                        mMaskedCardNum = cardData.substring(1030, 1067).trim();

                        if (mIsHappypointSelectUse == 1)
                            doInquiryHappyPointPasswd("S", mEncCardData);
                        else if ((mReqMsg.substring(0, 2).equals("Y2") || mReqMsg.substring(0, 2).equals("Y3"))
                                && (mIsPasswdIn == 1))
                            doPasswdInProcess(); // 비밀번호 입력
                        else
                            doVanProcess();    // VAN 통신 처리
                    } else {
                        doFinish(-29);
                    }
                }
                else if (entryMode.equals("2")) {
                    // Smartcard read
                    if (mPosEntryMode.equals("03")) {
                        mEncCardData = cardData.substring(6, 518).trim();
                        mMaskedCardNum = cardData.substring(1030, 1067).trim();

                        if (mIsHappypointSelectUse == 1)
                            doInquiryHappyPointPasswd("S", mEncCardData);
                        else if ((mReqMsg.substring(0, 2).equals("Y2") || mReqMsg.substring(0, 2).equals("Y3"))
                                && (mIsPasswdIn == 1))
                            doPasswdInProcess(); // 비밀번호 입력
                        else
                            doVanProcess();    // VAN 통신 처리
                    } else {
                        doFinish(-29);
                    }

                } else if (entryMode.equals("8")) {
                    // fallback status read
                    if (mPosEntryMode.equals("05")) {
                        mEncCardData = cardData.substring(6, 518).trim();
                        mMaskedCardNum = cardData.substring(1030, 1067).trim();

                        if (mIsHappypointSelectUse == 1)
                            doInquiryHappyPointPasswd("S", mEncCardData);
                        else if ((mReqMsg.substring(0, 2).equals("Y2") || mReqMsg.substring(0, 2).equals("Y3"))
                                && (mIsPasswdIn == 1))
                            doPasswdInProcess(); // 비밀번호 입력
                        else
                            doVanProcess();    // VAN 통신 처리
                    } else {
                        doFinish(-29);
                    }

                } else if (entryMode.equals("A")) {
                    // zeropay read
                    if (mPosEntryMode.equals("06")) {
                        // The QR data occupies 1584..2783 (1200 characters) and is trimmed. It
                        // goes through card-number encryption like keyed input; if it is empty,
                        // the flow ends with -44.
                        String qrCode = cardData.substring(1584, 2784).trim();

                        Log.d(TAG, "receiveEventIcReaderCardInfo: qrCode length " + qrCode.length());

                        if (qrCode.length() > 0) {
                            doCardEncript(qrCode);
                        }else
                            doFinish(-44);

                    } else
                        doFinish(-29);
                }
            } else {
                // This branch runs only for a positive eventResult, so a reply without the "00"
                // prefix ends with -21 unless input was already accepted.
                if (mAllTypeNumberRecvOK == false) {
                    if (eventResult == -118) {
                        doFinish(-301);
                    } else {
                        doFinish(-21);
                    }
                }
            }
        } else {
            // Failures map as follows: -118 gives -301, anything below -2000 gives -52, -147 with
            // auto key download on gives -3105, and everything else gives -21.
            if (mAllTypeNumberRecvOK == false) {
                if (eventResult == -118) {
                    doFinish(-301);
                } else if (eventResult < -2000) {
                    doFinish(-52);
                } else if(eventResult == -147 && GlobalVariable.mSettingPreference.getAUTO_KEYDOWNLOAD_USE() == true) {
                    CommonUtil.WriteLog(1, -3105, "리더기 상호인증 미진행 오류코드 수신(-147), 자동 키 다운로드 진행");
                    doFinish(-3105);
                } else {
                    doFinish(-21);
                }
            }
        }
    }

    /**
     * Handles the encryption result. A "00" prefix carries the encrypted data at 2..513 and the
     * masked number at 514..550. For the inquiry, non-barcode input uses mode "K" and barcode
     * input uses "M".
     */
    private void receiveEventIcReaderCardEncrypt(int eventResult, Object param) {
        CommonUtil.WriteLog(1, eventResult, "Result SpcnIcReaderCardEncrypt");

        if (eventResult > 0) {
            String encryptData = String.valueOf(param);

            if (encryptData.substring(0, 2).equals("00")) {
                mEncCardData = encryptData.substring(2, 514).trim();
                mMaskedCardNum = encryptData.substring(514, 551).trim();

                if (mIsHappypointSelectUse == 1) {
                    if (mIsBarcode == 0) {
                        doInquiryHappyPointPasswd("K", mEncCardData);
                    } else {
                        doInquiryHappyPointPasswd("M", mEncCardData);
                    }
                } else if ((mReqMsg.substring(0, 2).equals("Y2") || mReqMsg.substring(0, 2).equals("Y3"))
                        && (mIsPasswdIn == 1))
                    doPasswdInProcess(); // 비밀번호 입력
                else
                    doVanProcess();    // VAN 통신 처리
            } else {
                // A reply without the "00" prefix ends with -27; a failed call ends with -28, or
                // with -3105 for -147 when auto key download is on.
                doFinish(-27);
            }

        } else {
            if(eventResult == -147 && GlobalVariable.mSettingPreference.getAUTO_KEYDOWNLOAD_USE() == true) {
                CommonUtil.WriteLog(1, -3105, "리더기 상호인증 미진행 오류코드 수신(-147), 자동 키 다운로드 진행");
                doFinish(-3105);
            } else
                doFinish(-28);
        }

    }

    /**
     * Only a RESULT_OK reply with data is handled. A positive RECV_CODE stores the entered text,
     * re-initialises the reader with "F" and encrypts the text; any other code ends with -48.
     */
    private ActivityResultLauncher<Intent> getBarcodeActivityLauncher() {
        return registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        Intent intent = result.getData();
                        if (intent != null) {
                            int recvCode = intent.getIntExtra(GlobalVariable.RECV_CODE, -1);
                            String recvData = intent.getStringExtra(GlobalVariable.RECV_DATA);

                            if(recvCode > 0) {
                                mOtcData = recvData;
                                GlobalVariable.mSpcnLib.SpcnIcReaderInit(mContext, mSpcnListener, "F");
                                doCardEncript(mOtcData);
                            }else
                                doFinish(-48);
                        }
                    }
                });
    }

    /**
     * Handles both SpcnIcPos replies. During the inquiry stage it only decides whether a password
     * is needed. Otherwise it formats the final response, prepares reversal data and finishes.
     */
    private void receiveEventIcPos(int eventResult, Object param) {
        CommonUtil.WriteLog(1, eventResult, "Result SpcnIcPos");

        if (mVanCommStep == STEP_HPY_INQUIRY) {
            mVanCommStep = STEP_TRAN_POINT;

            if (eventResult > 0) {
                // The inquiry reply is formatted with entry mode "00" and a fixed 20-character
                // masked number, because only the result code at 12..15 and the flag at 664 are
                // read from it.
                String resPoint = SpcnVirtualDoc.makePointResMsg("00", "XXXXXXXXXXXXXXXXXXXX", GlobalVariable.resMsg,
                        GlobalVariable.resLen);

                // A password is required after result "0000" with 'Y' at 664, and also when the
                // inquiry itself fails (below); otherwise it is skipped.
                if (resPoint.substring(12, 16).equals("0000") && resPoint.substring(664, 665).equals("Y")) {
                    // 성공시에 해피포인트 비밀번호 체크 : "Y"
                    mIsPasswdIn = 1;
                } else
                    mIsPasswdIn = 0;

            } else {
                // 조회 실패 시 비밀번호 입력 진행
                mIsPasswdIn = 1;
            }

            // Only Y2 and Y3 requests can ask for a password; any other request goes straight to
            // the VAN step.
            if (mReqMsg.substring(0, 2).equals("Y2") || (mReqMsg.substring(0, 2).equals("Y3"))) {
                if (mIsPasswdIn == 1)
                    doPasswdInProcess(); // 비밀번호 입력
                else
                    doVanProcess(); // VAN 통신 처리
            } else
                doVanProcess(); // VAN 통신 처리
        } else {
            if (eventResult > 0) {
                try {
                    // The reply is re-encoded as EUC-KR, and resLen is capped at the byte count,
                    // so eventResult cannot point past the end of the array.
                    GlobalVariable.resMsg = String.valueOf(param).getBytes("EUC-KR");
                    GlobalVariable.resLen = Math.min(eventResult, GlobalVariable.resMsg.length);

                    GlobalVariable.mReversalResLen = GlobalVariable.resLen;
                    System.arraycopy(GlobalVariable.resMsg, 0, GlobalVariable.mReversalResMsg, 0, GlobalVariable.resLen);

                    String resPoint = SpcnVirtualDoc.makePointResMsg(mPosEntryMode, mMaskedCardNum, GlobalVariable.resMsg,
                            GlobalVariable.resLen);

                    byte[] vuid = null;
                    // The VUID is found in one of two ways. When request byte 23 is "U" and the
                    // response has "TRUN" at 46, it is the 12 bytes at 50..61. When request byte
                    // 23 is "W", it is the 12 bytes after a "VUID" tag searched from 7 bytes past
                    // the first 0x1D.
                    if (ByteArrayUtil.memcmp(GlobalVariable.mReversalReqMsg, 23, "U") == 0
                            && ByteArrayUtil.memcmp(GlobalVariable.mReversalResMsg, 46, "TRUN") == 0
                    ) {
                        vuid = Arrays.copyOfRange (GlobalVariable.mReversalResMsg, 50, 62);


                    } else if (ByteArrayUtil.memcmp(GlobalVariable.mReversalReqMsg, 23, "W") == 0) {
                        int jCount = CommonUtil.searchChar(GlobalVariable.mReversalResMsg, 0, GlobalVariable.mReversalResLen, (byte) 0x1D);
                        int iCount = 7 + jCount;
                        int findkey = ByteArrayUtil.strstr(GlobalVariable.mReversalResMsg, iCount, "VUID");

                        // The VUID is used only when the tag position plus 4 lies past the search
                        // start.
                        if (findkey + 4 > iCount) {
                            vuid = Arrays.copyOfRange (GlobalVariable.mReversalResMsg, findkey + 4, findkey + 16);
                        }
                    }

                    if (vuid != null) {
                        // Rewrites the reversal request: byte 35 becomes 'N', the VUID goes in at
                        // 36, and the tail from the first 0x1C is moved up behind it. For example,
                        // with length 200, 0x1C at 60 and a 12-byte VUID, the tail moves to 48,
                        // the new length is 188 and the header becomes "0184".
                        GlobalVariable.mReversalReqMsg[35] = 'N';
                        int findkey = CommonUtil.searchChar (GlobalVariable.mReversalReqMsg, 0, GlobalVariable.mReversalReqLen, (byte) 0x1C);
                        ByteArrayUtil.memcpy (GlobalVariable.mReversalReqMsg, 36, vuid, 0, vuid.length);
                        ByteArrayUtil.memmove (GlobalVariable.mReversalReqMsg, 36 + vuid.length, GlobalVariable.mReversalReqMsg, findkey, GlobalVariable.mReversalReqLen - findkey);
                        GlobalVariable.mReversalReqLen = GlobalVariable.mReversalReqLen - (findkey - 36) + vuid.length;
                        ByteArrayUtil.memcpy (GlobalVariable.mReversalReqMsg, 0, String.format ("%04d", GlobalVariable.mReversalReqLen - 4).getBytes (), 0, 4);
                    }

                    // Builds a 45-character key: the 10-character terminal ID, the 9-digit amount
                    // (5000 becomes "000005000"), response characters 48..59 padded to 20, and
                    // 38..43 padded to 6.
                    String setReversalInfo = "";
                    setReversalInfo += CommonUtil.padRight(mTermId, 10);
                    setReversalInfo += String.format("%09d", mTranAmount);
                    setReversalInfo += CommonUtil.padRight(resPoint.substring(48, 60), 20);
                    setReversalInfo += CommonUtil.padRight(resPoint.substring(38, 44), 6);

                    SpcnVirtualReversalActivity.setReversalInfo(setReversalInfo, GlobalVariable.mReversalReqMsg,
                            GlobalVariable.mReversalReqLen, GlobalVariable.mReversalResMsg, GlobalVariable.mReversalResLen,
                            GlobalVariable.mReversalAuthInfo, mTranUniqueNo);

                    // Both reversal buffers are zeroed right after setReversalInfo returns.
                    CommonUtil.ClearMemset(GlobalVariable.mReversalReqMsg);
                    CommonUtil.ClearMemset(GlobalVariable.mReversalResMsg);

                    // On success, doFinish receives the formatted response's length as the result
                    // code along with the response text.
                    doFinish(resPoint.length(), resPoint);

                }catch(Exception ex){
                    // Any exception thrown while encoding, slicing or rewriting ends the
                    // transaction with -1.
                    CommonUtil.WriteLogException(ex);
                    doFinish(-1);
                }

            } else {
                // A failed VAN call is converted to an app error code through
                // ErrorCode.ConvertVanResult.
                doFinish(ErrorCode.ConvertVanResult(eventResult));
            }
        }
    }
}
