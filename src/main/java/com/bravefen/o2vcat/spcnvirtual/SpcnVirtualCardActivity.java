/*
 * Runs one card approval or cancellation that arrives as a fixed-width request message in the
 * launching Intent, and ends through doFinish with either a negative code or the response text and
 * its length. parseData slices the message and sets one medium flag from a one-character card
 * code. doCardProcess starts the matching library call (reader card info, card encryption, RF read
 * or barcode dialog). Results come back asynchronously through mSpcnListener, whose funcId switch
 * hands each one to a receiveEvent method that starts the next step: doSignpadProcess for PIN or
 * signature, then doVanProcess to build and send the VAN request, then returnResMsg to format the
 * answer and store reversal data. The mIs* flags, mReqMsg and the GlobalVariable request, response
 * and reversal buffers are shared state that every stage reads and that several stages rewrite.
 */
package com.bravefen.o2vcat.spcnvirtual;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.bravefen.o2vcat.R;
import com.bravefen.o2vcat.classes.QrApplicationList;
import com.bravefen.o2vcat.common.ByteArrayUtil;
import com.bravefen.o2vcat.common.CommonUtil;
import com.bravefen.o2vcat.common.ErrorCode;
import com.bravefen.o2vcat.common.GlobalVariable;
import com.bravefen.o2vcat.dialog.BarcodeInputDialog;
import com.bravefen.spcnandroidlib.common.SpcnConstants;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Implements View.OnClickListener so that, once setCancelListener(true, this) has been called, the
 * cancel button and the dialog background can abort a pending reader call through onClick.
 */
public class SpcnVirtualCardActivity extends SpcnVirtualBaseActivity implements View.OnClickListener {
    private final String TAG = this.getClass().getSimpleName();

    /**
     * Set in onCreate and cleared in onDestroy, so code outside the class can reach the live
     * instance while it exists and finds null after it is destroyed.
     */
    public static SpcnVirtualCardActivity mActivity;
    private Context mContext;

    /**
     * Raw fixed-width request. parseData may rebuild it for function IDs 102 and 103, and
     * doVanProcess overwrites a fixed span from index 79 for some media. Its first two characters,
     * "S0" or "S1", choose between the approval and cancel builders in doVanProcess and
     * returnResMsg.
     */
    private String mReqMsg = "";
    /**
     * Holds -1 when the Intent carries no "func_id" extra. The values 102 and 103 switch on the
     * tax, fee and original-approval parsing and the cash IC detour.
     */
    private int mFuncId = 0;
    /**
     * When this equals URI_FUNC_ID_O2CHECK_APP, parseData skips card-code parsing, and
     * doVanProcess and returnResMsg use the _Old message builders.
     */
    private String mUriFuncId = "";
    private int mReaderType = 0;
    private boolean mIsConnectedReader = false;
    private String mTermId = "";
    /**
     * Amount, tax and fee are parsed from nine-digit fields. Tax, fee and the two
     * original-approval fields below are filled only for function IDs 102 and 103 and are read
     * only by doTryCashIc.
     */
    private int mTranAmount;
    private int mTax;
    private int mFee;
    /**
     * Reader authentication info taken from settings in parseData, from the RF reader entry for RF
     * cards and from the IC reader entry otherwise. It is passed to SpcnIcPos and copied to
     * GlobalVariable.mReversalAuthInfo.
     */
    private String mAuthInfo = "";
    private String mOrgAuthNum;
    private String mOrgAuthDate;

    /**
     * Set from the character at index 65 of the request. A value of 1 in mIsReUseSign makes
     * requestSign send the stored signature, and a value of 1 in mIsNoSign makes it skip the
     * signature.
     */
    private int mIsNoSign = 0;
    private int mIsReUseSign = 0;
    /**
     * Medium flags are 0 or 1. parseData sets at most one of them, but
     * receiveEventIcReaderCardInfo can later raise mIsKeyIn, mIsAppCard, mIsQrCard or
     * mIsRfCreditCard from what the reader returns. doVanProcess tests them in a fixed order, so
     * the first flag that is set chooses the message.
     */
    private int mIsKeyIn = 0;
    private int mIsChinaCard = 0;
    private int mIsAppCard = 0;
    private int mIsRfCreditCard = 0;
    private boolean mUseReaderBarcode = false;
    private int mIsQrCard = 0;

    private int mIsKkoOtcCard = 0;
    private int mIsPcoOtcCard = 0;
    private int mIsTosOtcCard = 0;
    private int mIsLpyOtcCard = 0;
    private int mIsNaverPay = 0;
    private int mIsHappyGift = 0;
    private int mIsEasyPay = 0;

    /**
     * Set only for card code 'N', and parseData accepts that code only on an "S1" (cancel)
     * request.
     */
    private int mIsVanTranUniqueCancel = 0;

    /**
     * Becomes 2 when parseData finds the extended additional-info area. It is passed to the
     * non-_Old response builders.
     */
    private int requestVersion = 1;

    /**
     * Stays empty unless a signature is captured or the stored one is reused. SpcnIcPos receives
     * it as it stands.
     */
    private String mSignData = "";
    /**
     * Type, medium and entry mode come from the IC reader result. doVanProcess uses the three as a
     * decision table and then overwrites mPosEntryMode with the mode that returnResMsg reports.
     */
    private String mTranType = "";
    private String mMediaType = "";
    private String mPosEntryMode = "";
    private String mEncCardData = "";
    private String mWorkingKey = "";
    private String mEncPasswdData = "";
    private String mIcChipData = "";
    private String mMaskedCardNum = "";
    private String mRfCardType = "";
    private String mRfMediaType = "";
    private String mAdditionalInfo = "";

    private boolean mIsCheckIssuer = false;
    /**
     * Serves both as the barcode dialog's maximum length and as the exact length an app-card
     * barcode must have. getAppCardBarcodeData splits such a value into 16 + 5 characters.
     */
    private int mBarcodeTargetRecvLen = 21;
    private String mCardNum = "";
    private String mPosCardInfoData = "";
    private String mTranUniqueNo = "";

    /**
     * Both launchers are created in onCreate because AndroidX only accepts
     * registerForActivityResult before the activity reaches STARTED.
     */
    private ActivityResultLauncher<Intent> cashIcActivityLauncher = null;
    private ActivityResultLauncher<Intent> barcodeActivityLauncher = null;

    /**
     * Registers the result launchers and captures the instance references before initVariable.
     * initVariable may call showBarcodeInputDialog, which needs barcodeActivityLauncher to exist
     * already.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mContext = this;
        mActivity = this;

        cashIcActivityLauncher = getCashIcActivityLauncher();
        barcodeActivityLauncher = getBarcodeActivityLauncher();

        initVariable();
    }

    /**
     * parseData returns 1 on success or a negative code. Anything not above zero ends the activity
     * at once through doFinish with that code, and no reader is touched.
     */
    private void initVariable() {
        int ret = parseData();
        if (ret > 0) {
            doStart();
        } else {
            doFinish(ret);
        }
    }

    /**
     * Reads the Intent extras and slices mReqMsg at fixed offsets. Every substring or parseInt
     * outside the bounds of the message throws, and the catch turns that into -13. For example,
     * "S0" + a 10-character terminal ID + 2 characters + "000010000" gives a mTermId of characters
     * 2–11 and a mTranAmount of 10000. The reader-integrity checks run after the try, so any
     * exception they throw is not turned into -13.
     */
    private int parseData() {
        try {
            mReqMsg = getIntent().getStringExtra("req_msg");
            mFuncId = getIntent().getIntExtra("func_id", -1);
            mUriFuncId = getIntent().getStringExtra("uri_func_id");
            mTranUniqueNo = getIntent().getStringExtra("tran_unique_no");

            // A null "uri_func_id" extra throws here and is reported as -13 by the catch.
            if (mUriFuncId.equals(GlobalVariable.URI_FUNC_ID_O2CHECK_APP)) {
                if (mReqMsg == null || mReqMsg == "") return -13;
                // A length of 12 only covers the terminal ID. The amount and the character at
                // index 65 need a message of at least 66 characters, so a shorter one fails inside
                // the try with -13.
                if (mReqMsg.length() < 12) return -13;

                mTermId = mReqMsg.substring(2, 12);
                // Characters 14–22 hold nine digits. Integer.parseInt accepts a leading minus
                // sign, which is the only way the negative-amount check below can trigger.
                mTranAmount = Integer.parseInt(mReqMsg.substring(14, 23));
                if (mTranAmount < 0) {
                    return -16; //거래 금액이 0보다 작음
                }

                // 'C' marks no signature and 'M' marks reuse of the stored signature. Both flags
                // start at 0, so the last branch only restates the defaults.
                String cashSign = mReqMsg.substring(65, 66);
                if (cashSign.equals("C")) {
                    mIsNoSign = 1;
                } else if (cashSign.equals("M")) {
                    mIsReUseSign = 1;
                } else {
                    mIsNoSign = 0;
                    mIsReUseSign = 0;
                }
            } else {
                if (mFuncId < 0) return -13; //기능 ID 파라메터가 없음

                if (mReqMsg == null || mReqMsg == "") return -13; //거래 요청 전문 파라메터


                if (mReqMsg.length() < 12) return -13; //거래 전문 길이와 파라메터의 길이가 일치하지 않음

                // For 102 and 103, tax (23–31), fee (32–40), the 20-character original approval
                // number (41–60) and the 8-character date (61–68) are saved first, because the
                // rebuild that follows changes those positions.
                if (mFuncId == 102 || mFuncId == 103) {
                    mTax = Integer.parseInt(mReqMsg.substring(23, 32));
                    mFee = Integer.parseInt(mReqMsg.substring(32, 41));
                    mOrgAuthNum = mReqMsg.substring(41, 61).trim();
                    mOrgAuthDate = mReqMsg.substring(61, 69).trim();

                    // The rebuild forces the first character to 'S', cuts the approval number to
                    // its first 12 characters and drops the first two characters of the date. The
                    // message becomes 10 characters shorter: the old index 69 moves to 59, and
                    // every later offset in this method reads the rebuilt layout.
                    mReqMsg = "S"
                            + mReqMsg.substring(1, 41)
                            + mReqMsg.substring(41, 61).substring(0, 12)
                            + mReqMsg.substring(61, 69).substring(2)
                            + mReqMsg.substring(69);
                }

                // These offsets apply to the rebuilt message when the function ID is 102 or 103.
                mTermId = mReqMsg.substring(2, 12);
                mTranAmount = Integer.parseInt(mReqMsg.substring(14, 23));
                if (mTranAmount < 0) {
                    return -16; //거래 금액이 0보다 작음
                }

                String cashSign = mReqMsg.substring(65, 66);
                if (cashSign.equals("C")) {
                    mIsNoSign = 1;
                } else if (cashSign.equals("M")) {
                    mIsReUseSign = 1;
                } else {
                    mIsNoSign = 0;
                    mIsReUseSign = 0;
                }

                // The character at index 66 picks the medium. A code that matches no branch leaves
                // every flag at 0, and doCardProcess then falls through to the default IC-reader
                // read.
                String cardCode = mReqMsg.substring(66, 67);
                // 'K' sets mIsKeyIn but returns -18 at once, so initVariable finishes the activity
                // with that code.
                if (cardCode.equals("K")) {
                    mIsKeyIn = 1; //수기 카드번호 거래
                    return -18;
                } else if (cardCode.equals("Y")) {
                    mIsChinaCard = 1; //중국 IC 카드 거래
                } else if (cardCode.equals("A")) {
                    mIsAppCard = 1; //APPCARD
                    // The card information field is the 1024 characters at 153–1176, trimmed. It
                    // needs a message of at least 1177 characters, or the read throws and -13 is
                    // returned.
                    mPosCardInfoData = mReqMsg.substring(153, 1177).trim();
                } else if (cardCode.equals("R")) {    //RF후불카드
                    if (!GlobalVariable.mSettingPreference.getIS_USE_RF_POSTPAY()) {
                        return -54; //해당 고객사는 RF후불결제 미지원
                    }
                    mIsRfCreditCard = 1;
                } else if (cardCode.equals("Q")) {
                    mIsQrCard = 1;
                    mPosCardInfoData = mReqMsg.substring(153, 1177).trim();
                } else if (cardCode.equals("I")) {
                    mIsKkoOtcCard = 1;
                    mPosCardInfoData = mReqMsg.substring(153, 1177).trim();
                    if (mPosCardInfoData.length() < 1) return -45;
                } else if (cardCode.equals("P")) {
                    mIsPcoOtcCard = 1;
                    mPosCardInfoData = mReqMsg.substring(153, 1177).trim();
                    if (mPosCardInfoData.length() < 1) return -45;
                } else if (cardCode.equals("H")) {
                    mIsHappyGift = 1;
                    // For 'H', the field holds 16 characters of card information followed by 992
                    // characters (indexes 16–1007) of encrypted password.
                    String cardInfo = mReqMsg.substring(153, 1177);
                    mPosCardInfoData = cardInfo.substring(0, 16).trim();
                    mEncPasswdData = cardInfo.substring(16, 1008).trim();

                    // The working key "BB" is set only when the trimmed password is longer than
                    // one character. Otherwise mWorkingKey stays empty for the VAN builder.
                    if (mEncPasswdData.length() > 1) {
                        mWorkingKey = "BB"; //보안카드에 의한 암호화 비밀번호
                    }
                } else if (cardCode.equals("L")) {
                    mIsLpyOtcCard = 1;
                    mPosCardInfoData = mReqMsg.substring(153, 1177).trim();
                    if (mPosCardInfoData.length() < 1) return -45;
                } else if (cardCode.equals("B")) {
                    mIsNaverPay = 1;
                    mPosCardInfoData = mReqMsg.substring(153, 1177).trim();
                } else if (cardCode.equals("N")) {
                    // Code 'N' is accepted only on a cancel request starting with "S1". Any other
                    // prefix returns -13 before the flag is set.
                    if (!mReqMsg.startsWith("S1")) {
                        return -13;
                    }

                    mIsVanTranUniqueCancel = 1;
                    mPosCardInfoData = mReqMsg.substring(153, 1177).trim();
                } else if (cardCode.equals("O")) {
                    mIsTosOtcCard = 1;
                    mPosCardInfoData = mReqMsg.substring(153, 1177).trim();
                    if (mPosCardInfoData.isEmpty()) return -45;
                } else if (cardCode.equals("Z")) {
                    mIsEasyPay = 1;
                    mPosCardInfoData = mReqMsg.substring(153, 1177).trim();
                }

                // Within this length range the 300 characters at 1207–1506 are read as additional
                // info. The substring needs at least 1507 characters, so inside the range only a
                // 1507-character message succeeds, and a shorter one throws and returns -13.
                // Messages of 1508 characters or more stay version 1 with no additional info.
                if (mReqMsg.length() > 1207 && mReqMsg.length() < 1508) {
                    requestVersion = 2;
                    mAdditionalInfo = mReqMsg.substring(1207, 1507).trim();
                }
            }
        } catch (Exception ex) {
            return -13;
        }

        // The reader check follows the final medium. RF credit cards need the RF reader's
        // integrity flag and auth info, and every other medium needs the IC reader's. Each failure
        // returns its own negative code.
        if (mIsRfCreditCard == 0) { // IC카드인 경우
            if (!GlobalVariable.mSettingPreference.getIS_IC_READER_INTEGRITY())
                return -1047; // 삭제된 IC리더기 에러 코드
            mAuthInfo = GlobalVariable.mSettingPreference.getIC_READER_AUTH_INFO();
            if (mAuthInfo == null || mAuthInfo.isEmpty()) return -17; // 등록되지 않은 IC리더기
        } else {
            if (!GlobalVariable.mSettingPreference.getIS_RF_READER_INTEGRITY())
                return -1057; // 삭제된 RF 리더기 에러 코드
            mAuthInfo = GlobalVariable.mSettingPreference.getRF_READER_AUTH_INFO();
            if (mAuthInfo == null || mAuthInfo.isEmpty()) return -53; // 등록되지 않은 RF리더기
        }

        // Stored globally so that the reversal record written in returnResMsg carries the same
        // reader auth info as the request.
        GlobalVariable.mReversalAuthInfo = mAuthInfo;

        return 1;
    }

    /**
     * super is never called, so Back never closes the activity directly. When isCancelable allows
     * it, Back only cancels the pending library call, and the library's error callback then
     * finishes the flow.
     */
    @Override
    public void onBackPressed() {
        if (isCancelable()) {
            CommonUtil.WriteLog(1, 0, "Call SpcnLibCancel - onBackPressed");
            GlobalVariable.mSpcnLib.SpcnLibCancel();
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        // Reacts only to the cancel button or the dialog background, and only while isCancelable
        // holds.
        if ((id == R.id.btn_cancel || id == R.id.rl_dialog) && isCancelable()) {
            // The listener is detached before the library cancel.
            setCancelListener(false, null);
            CommonUtil.WriteLog(1, 0, "Call SpcnLibCancel - Dialog Click");
            GlobalVariable.mSpcnLib.SpcnLibCancel();

            try {
                // Blocks the UI thread for 300 ms between the cancel and the reader
                // re-initialisation.
                Thread.sleep(300);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // Re-initialises with "F" the reader that matches the medium: the RF signpad reader
            // for RF credit cards and the IC reader for everything else.
            if (mIsRfCreditCard == 1) {
                GlobalVariable.mSpcnLib.SpcnSignPadRF_Reader_Init(mContext, mSpcnListener, "F");
            } else {
                GlobalVariable.mSpcnLib.SpcnIcReaderInit(mContext, mSpcnListener, "F");
            }
        }
    }

    /**
     * Blanks the card fields, zeroes the shared request and response lengths and clears their
     * buffers, so the next transaction does not start from this one's card data or lengths.
     */
    @Override
    protected void onDestroy() {
        mActivity = null;
        mEncCardData = "";
        mEncPasswdData = "";
        mIcChipData = "";
        mMaskedCardNum = "";
        mCardNum = "";

        GlobalVariable.reqLen = 0;
        GlobalVariable.resLen = 0;

        CommonUtil.ClearMemset(GlobalVariable.reqMsg);
        CommonUtil.ClearMemset(GlobalVariable.resMsg);
        super.onDestroy();
    }

    /**
     * Checks that the port for the needed reader is configured, RF or IC depending on
     * mIsRfCreditCard. Without a port it finishes with -311 and no card step starts.
     */
    private void doStart() {
        boolean isPortOk;
        if (mIsRfCreditCard == 0) {
            isPortOk = CommonUtil.checkIcReaderPortInfo();
        } else {
            isPortOk = CommonUtil.checkRfReaderPortInfo();
        }

        if (isPortOk) {
            doCardProcess();
        } else {
            doFinish(-311);
        }
    }

    /**
     * Starts the first card step for the medium chosen in parseData. Each branch ends in a library
     * call whose result arrives in mSpcnListener, a result-launcher callback, or doSignpadProcess
     * or doVanProcess called directly.
     */
    private void doCardProcess() {
        if (mIsAppCard == 1) {
            CommonUtil.WriteLog(1, 0, CommonUtil.getLogMsgDeviceInfo());

            // A 21-character barcode becomes track-style data through getAppCardBarcodeData and
            // goes straight to encryption. Any other length opens the barcode input dialog
            // instead.
            if (mPosCardInfoData.length() == 21) {
                alertMessage("카드번호 암호화");
                mCardNum = getAppCardBarcodeData(mPosCardInfoData);
                GlobalVariable.mSpcnLib.SpcnIcReaderCardEncrypt(mContext, mSpcnListener, mCardNum);
            } else {
                CommonUtil.WriteLog(1, 0, "Call BarcodeInputDialog");
                showBarcodeInputDialog("앱카드", "바코드 또는 카드번호를 입력하세요.");
            }
        } else if (mIsRfCreditCard == 1) {
            // The amount goes to the RF reader as a decimal string, for example 10000 becomes
            // "10000". The cancel listener is attached because the reader waits for a card tap.
            String termCode = String.valueOf(mTranAmount);
            setCancelListener(true, this);

            CommonUtil.WriteLog(1, 0, CommonUtil.getLogMsgDeviceInfo());
            CommonUtil.WriteLog(1, 0, "Call SpcnSignPadRF_Reader_CardInfo");
            GlobalVariable.mSpcnLib.SpcnSignPadRF_Reader_CardInfo(mContext, mSpcnListener, mTermId, "1", termCode, "후불교통카드를", "단말기에", "터치해 주세요", 1);
        } else if (mIsKkoOtcCard == 1 || mIsTosOtcCard == 1) {
            alertMessage("카드번호 암호화");
            mCardNum = mPosCardInfoData;
            GlobalVariable.mSpcnLib.SpcnIcReaderCardEncrypt(mContext, mSpcnListener, mCardNum);
        } else if (mIsPcoOtcCard == 1 || mIsLpyOtcCard == 1) {
            if (mPosCardInfoData.length() == 21) {
                alertMessage("카드번호 암호화");
                mCardNum = getAppCardBarcodeData(mPosCardInfoData);
                GlobalVariable.mSpcnLib.SpcnIcReaderCardEncrypt(mContext, mSpcnListener, mCardNum);
            } else {
                doFinish(-18);
            }
        } else if (mIsQrCard == 1) {
            // QR 카드는 여기서 별도 처리하지 않음
        } else if (mIsNaverPay == 1) {
            // A field longer than one character is tried first as a CPM QR code, then as a
            // 21-character barcode. Anything else, including a blank field, opens the input
            // dialog.
            if (mPosCardInfoData.length() > 1) {
                //QR정보 확인
                if (GlobalVariable.mSpcnLib.SpcnQRC_isCpmQR(mPosCardInfoData.getBytes(StandardCharsets.UTF_8)) == 1) {
                    alertMessage("QR 정보 확인");
                    readEmvQR(mPosCardInfoData);
                } else if (mPosCardInfoData.length() == 21) {
                    alertMessage("카드번호 암호화");
                    mCardNum = getAppCardBarcodeData(mPosCardInfoData);
                    GlobalVariable.mSpcnLib.SpcnIcReaderCardEncrypt(mContext, mSpcnListener, mCardNum);
                } else {
                    CommonUtil.WriteLog(1, 0, "Call BarcodeInputDialog");
                    showBarcodeInputDialog("앱카드", "바코드 또는 카드번호를 입력하세요.");
                }
            } else {
                CommonUtil.WriteLog(1, 0, "Call BarcodeInputDialog");
                showBarcodeInputDialog("앱카드", "바코드 또는 카드번호를 입력하세요.");
            }
        } else if (mIsVanTranUniqueCancel == 1) {
            mEncCardData = mPosCardInfoData;
            doVanProcess();
        } else if (mIsEasyPay == 1) {
            if (!mPosCardInfoData.isEmpty()) {
                mEncCardData = mPosCardInfoData;
                doSignpadProcess();
            } else {
                setCancelListener(true, this);
                CommonUtil.WriteLog(1, 0, CommonUtil.getLogMsgDeviceInfo());
                CommonUtil.WriteLog(1, 0, "Call SpcnIcReaderCardInfo");

                GlobalVariable.mSpcnLib.SpcnIcReaderCardInfoEx(mContext, mSpcnListener, "0", "0", mTermId, mTranAmount, "");
            }
        } else {
            // The default path covers IC, magnetic and fallback cards, the 'Y' code and any
            // unmatched code. The reader result comes back as funcId 413.
            setCancelListener(true, this);

            CommonUtil.WriteLog(1, 0, CommonUtil.getLogMsgDeviceInfo());
            CommonUtil.WriteLog(1, 0, "Call SpcnIcReaderCardInfo");

            GlobalVariable.mSpcnLib.SpcnIcReaderCardInfoEx(mContext, mSpcnListener, "0", "0", mTermId, mTranAmount, "");
        }
    }

    /**
     * Asks the library for the EMV applications held in the QR text, written into a 4 KB buffer. A
     * negative result finishes with -47. Exactly one application continues at index 0, several
     * show a single-choice dialog with index 0 preselected, and none finishes with -46.
     */
    private void readEmvQR(String qrData) {
        byte[] outData = new byte[4 * 1024];
        int iRet = GlobalVariable.mSpcnLib.SpcnQRC_ReadApplicationList(qrData.getBytes(), outData);
        if (iRet < 0) {
            CommonUtil.WriteLog(1, -47, "QR ReadApplication 실패");
            doFinish(-47, ErrorCode.mErrMsgMap.get(-47));
            return;
        }

        // The whole 4 KB buffer is decoded with the platform default charset, trailing zero bytes
        // included, before QrApplicationList parses it.
        QrApplicationList qrApplicationList = new QrApplicationList(new String(outData));
        // With several applications, the flow goes on only when the user taps an item, which calls
        // getQrDataInfo with that index and then dismisses the dialog.
        if (qrApplicationList.getCount() > 1) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.sel_emv_application);
            builder.setSingleChoiceItems(qrApplicationList.getApplist(), 0, (dialoginterface, i) -> {
                getQrDataInfo(qrData, i, mTranAmount);
                dialoginterface.dismiss();
            }).show();
        } else if (qrApplicationList.getCount() == 1) {
            // With one application, no dialog is shown and the data is read at once.
            getQrDataInfo(qrData, 0, mTranAmount);
        } else {
            CommonUtil.WriteLog(1, -46, "바코드 어플리케이션 개수 오류 - 종료");
            doFinish(-46, ErrorCode.mErrMsgMap.get(-46));
        }
    }

    /**
     * Reads one application's data from the QR code into a fixed layout: a 2-character result
     * code, then from index 3 a 512-character card number, 512 characters of chip data and a
     * 37-character masked number, and from index 1405 a 60-character AID and a 16-character
     * application name. On "00" the card number is encrypted, and the result arrives as funcId
     * 408.
     */
    private void getQrDataInfo(String qrData, int index, int amount) {
        byte[] outData = new byte[4 * 1024];
        int iRet = GlobalVariable.mSpcnLib.SpcnQRC_ReadApplicationData(qrData.getBytes(), mTermId.getBytes(), amount, index, outData);

        // A return of 2 or less cannot even hold the result code, so the read is treated as a
        // length error.
        if (iRet <= 2) {
            CommonUtil.WriteLog(1, iRet, "바코드 정보 길이오류 - 종료");
            doFinish(-47, ErrorCode.mErrMsgMap.get(-47));
            return;
        }

        // outData is decoded with the platform default charset, and the fixed offsets below assume
        // one character per byte.
        String dataInfo = new String(outData);
        // A result code other than "00" does not end the flow: the else branch sends the raw QR
        // text to encryption instead.
        String resultCode = dataInfo.substring(0, 2);
        if (resultCode.equals("00")) {
            mCardNum = dataInfo.substring(3, 3 + 512).trim();
            mIcChipData = dataInfo.substring(3 + 512, 3 + 512 + 512).trim();
            mMaskedCardNum = dataInfo.substring(3 + 512 + 512, 3 + 512 + 512 + 37).trim();

            //AID 관련 정보 추가 proc
            byte[] outChipData = new byte[GlobalVariable.MAX_DATA_SIZE];

            //승인용 IC데이터 변환
            GlobalVariable.mSpcnLib.SpcnReformChipData(true, mIcChipData, outChipData);
            Log.i(TAG, "getQrDataInfo: convert ChipData(approval) = " + new String(outChipData));

            //취소용 IC데이터 변환
            GlobalVariable.mSpcnLib.SpcnReformChipData(false, mIcChipData, outChipData);
            Log.i(TAG, "getQrDataInfo: convert ChipData(cancel) = " + new String(outChipData));

            // The AID and application name are read from the same output buffer, past the 1064
            // characters of card, chip and masked data.
            String sAID = dataInfo.substring(1405, 1405 + 60).trim();
            String sAppName = dataInfo.substring(1405 + 60, 1405 + 60 + 16).trim();

            // Builds "ICAD" followed by, for each non-blank value, its tag, a four-digit length
            // and the value. For example, an application name "ABCDEF" adds "500006ABCDEF".
            String additionalInfo = "ICAD";
            String[][] emvBlock = {{"9F60", sAID},
                    {"50", sAppName}};
            for (String[] emv : emvBlock) {
                String szTag = emv[0];
                String szValue = emv[1];
                if (szValue == null || szValue.trim().isEmpty()) continue;
                // The length written is the untrimmed value's length. Both values were already
                // trimmed when read, so the two lengths match.
                additionalInfo += String.format("%s%04d%s", szTag, szValue.length(), szValue);
                CommonUtil.PrintLogcat("Qr Chip Data %s[%d] = %s", szTag, szValue.length(), szValue);
                CommonUtil.WriteLog(1, 0, String.format("Qr Chip Data %s[%d] = %s", szTag, szValue.length(), szValue));
            }

            // A length above 4 means at least one tag followed "ICAD". Only then is the block
            // appended to mAdditionalInfo with the "*" argument.
            if (additionalInfo.length() > 4) {
                mAdditionalInfo = CommonUtil.appendAddtionalInfo(mAdditionalInfo, additionalInfo, "*");
            }

            Log.i(TAG, "getQrDataInfo get mQrCardNum = " + mMaskedCardNum);
            Log.i(TAG, "getQrDataInfo get mQrIcData = " + mIcChipData);
            Log.i(TAG, "getQrDataInfo get mAdditionalInfo = " + mAdditionalInfo);

            //카드번호 암호화 진행
            GlobalVariable.mSpcnLib.SpcnIcReaderCardEncrypt(mContext, mSpcnListener, mCardNum);
        } else {
            // A non-"00" result encrypts the original QR text. That encryption reply is handled by
            // the same funcId 408 callback.
            GlobalVariable.mSpcnLib.SpcnIcReaderCardEncrypt(mContext, mSpcnListener, qrData);
        }
    }

    /**
     * PIN entry for the 'Y' card code. A signpad port result of 2 or 3 uses the signpad PIN, any
     * other positive value uses the kiosk PIN, and 0 or below finishes with -23. The PIN result
     * then decides between signature and VAN in the PIN callbacks.
     */
    private void requestPin(String data) {
        int res = CommonUtil.checkSignPadPortInfo();
        if (res > 0) {
            // Masked digits '*' become '0', so the card number passed to the PIN device contains
            // only digits.
            String cardNum = data.replace("*", "0");
            alertMessage("비밀번호를 입력하세요.");

            if (res == 2 || res == 3) {
                CommonUtil.WriteLog(1, 0, "Call SpcnSignPadPin");
                GlobalVariable.mSpcnLib.SpcnSignPadPin(mContext, mSpcnListener, "비밀번호 입력", cardNum, 16);
            } else {
                CommonUtil.WriteLog(1, 0, "Call SpcnKioskPin");
                GlobalVariable.mSpcnLib.SpcnKioskPin(mContext, mSpcnListener, "비밀번호", "비밀번호를 입력하세요", cardNum, 16);
            }
        } else {
            doFinish(-23);
        }
    }

    /**
     * Turns a 21-character barcode into track-like text: the first 16 characters, "=", "8911", two
     * padRight fields of widths 3 and 8 built from an empty string, and the last 5 characters. If
     * padRight fills the widths, the result is 37 characters.
     */
    private String getAppCardBarcodeData(String data) {
        String retData = "";

        // An input shorter than 16 characters throws here, and one shorter than 21 throws at the
        // last slice. Callers check for 21 characters first.
        retData += data.substring(0, 16);
        retData += "=";
        retData += "8911";
        retData += CommonUtil.padRight("", 3);
        retData += CommonUtil.padRight("", 8);
        retData += data.substring(16, 16 + 5);

        return retData;
    }

    /**
     * Opens BarcodeInputDialog with the medium's title and prompt, the 21-character limit, the
     * terminal ID, the amount and masking type 1. The typed or scanned value comes back through
     * barcodeActivityLauncher.
     */
    private void showBarcodeInputDialog(String titleMsg, String descMsg) {
        Intent intent = new Intent(SpcnVirtualCardActivity.this, BarcodeInputDialog.class);
        intent.putExtra("titleMsg", titleMsg);
        intent.putExtra("descMsg", descMsg);
        intent.putExtra("maxLen", mBarcodeTargetRecvLen);
        intent.putExtra("termId", mTermId);
        intent.putExtra("amount", mTranAmount);
        intent.putExtra("maskingType", 1);

        barcodeActivityLauncher.launch(intent);
    }

    /**
     * Decides whether a signature is collected. It is called only when the amount exceeds the
     * no-CVM threshold. When the library's SIGNPAD_TYPE setting is missing or empty, no signature
     * is taken and doVanProcess runs directly.
     */
    private void requestSign() {
        // The signpad type is read from the library's own ini file, not from mSettingPreference.
        String signpadType = GlobalVariable.mSpcnLib.SpcnGetIni("CONFIG", "SIGNPAD_TYPE");
        com.bravefen.spcnandroidlib.common.CommonUtil.PrintLogcat("O2VCAT", "doSignPadProcess()");
        if (signpadType != null && !signpadType.isEmpty()) {
            // Reuse takes the signature saved by the last successful sign callback. The
            // no-signature flag is checked second, so reuse wins when both are set.
            if (mIsReUseSign == 1) {
                mSignData = GlobalVariable.mSettingPreference.getSIGN_DATA();
                doVanProcess();
            } else if (mIsNoSign == 1) { //무서명 처리
                doVanProcess();
            } else {
                // A non-numeric SIGNPAD_TYPE makes parseInt throw out of this method, and the
                // caller's catch, if any, handles it.
                int signPadType = Integer.parseInt(signpadType);

                com.bravefen.spcnandroidlib.common.CommonUtil.PrintLogcat("O2VCAT", "signpadType == " + signpadType);
                // Type 1 uses the kiosk signature and types 2 and 3 use the signpad. Any other
                // number continues without a signature and leaves mSignData as it was.
                switch (signPadType) {
                    case 1:
                        CommonUtil.WriteLog(1, 0, "Call SpcnKioskSign");
                        GlobalVariable.mSpcnLib.SpcnKioskSign(mContext, mSpcnListener);
                        break;
                    case 2:
                    case 3:
                        CommonUtil.WriteLog(1, 0, "Call SpcnSignPadSign");

                        try {
                            Thread.sleep(300);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                        com.bravefen.spcnandroidlib.common.CommonUtil.PrintLogcat("O2VCAT", "Call SpcnSignPadSign");
                        GlobalVariable.mSpcnLib.SpcnSignPadSign(mContext, mSpcnListener);
                        break;
                    default:
                        doVanProcess();
                        break;
                }
            }
        } else {
            doVanProcess();
        }
    }

    /**
     * Builds the VAN approval or cancel request for the medium through SpcnVirtualDoc. Each
     * builder's negative result becomes -24 for approval or -25 for cancel, and an unknown "S"
     * prefix gives -26. It also fixes mPosEntryMode for the response. On success the request is
     * copied for reversal and sent with SpcnIcPos, and the reply arrives as funcId 201.
     */
    private void doVanProcess() {
        // From this point the cancel button is detached, so the request cannot be aborted from the
        // dialog while it is built and sent.
        setCancelListener(false, null);

        // Starts at -26, so a branch that assigns nothing (a unique cancel without "S1", or easy
        // pay with another prefix) finishes with -26.
        int iRet = -26;
        // With automatic key download on, encrypted card data starting with "EN" is checked
        // against the terminal through checkKSN, using characters 4–23 of that data, unless the
        // four characters at request positions 59–62 begin with "MUL#". A failed check finishes
        // with -3105 before any message is built.
        if(GlobalVariable.mSettingPreference.getAUTO_KEYDOWNLOAD_USE()
                && mEncCardData.startsWith("EN")
                && !mReqMsg.substring(59, 63).startsWith("MUL#")
                && !CommonUtil.checkKSN(mTermId, mEncCardData.substring(4, 24))) {
            doFinish(-3105);
            return;
        }

        // Key-in and app cards use non-IC codes "NA" and "NC", card code "S" for app cards or "K"
        // for key-in, and entry mode "01".
        if (mIsKeyIn == 1 || mIsAppCard == 1) {
            // The same two-character prefix test recurs in every branch below: "S0" is approval
            // and "S1" is cancel.
            if (mReqMsg.substring(0, 2).equals("S0")) {
                String cardCode;

                if (mIsAppCard == 1) {
                    cardCode = "S";
                } else {
                    cardCode = "K";
                }

                iRet = SpcnVirtualDoc.makeCardAuthReqMsg("NA", cardCode, mEncCardData, mWorkingKey, mEncPasswdData, " ", " ", mReqMsg, mReqMsg.length());
                if (iRet < 0) {
                    iRet = -24;
                }
            } else if (mReqMsg.substring(0, 2).equals("S1")) {
                String cardCode;

                if (mIsAppCard == 1) {
                    cardCode = "S";
                } else {
                    cardCode = "K";
                }

                iRet = SpcnVirtualDoc.makeCardCancelReqMsg("NC", cardCode, mEncCardData, mWorkingKey, mEncPasswdData, " ", " ", mReqMsg, mReqMsg.length());
                if (iRet < 0) {
                    iRet = -25;
                }
            } else {
                iRet = -26;
            }

            mIsCheckIssuer = false;
            mPosEntryMode = "01";
        } else if (mIsRfCreditCard == 1) {
            if (mReqMsg.substring(0, 2).equals("S0")) {
                // Chip data present means an IC-style request, whether or not the card was tapped.
                if (mIcChipData.length() > 0) {
                    iRet = SpcnVirtualDoc.makeCardAuthReqMsg("IA", "R", mEncCardData, mWorkingKey, mEncPasswdData, mRfMediaType, mRfCardType, mReqMsg, mReqMsg.length());
                } else {
                    iRet = SpcnVirtualDoc.makeCardAuthReqMsg("NA", "R", mEncCardData, mWorkingKey, mEncPasswdData, mRfMediaType, mRfCardType, mReqMsg, mReqMsg.length());
                }
                if (iRet < 0) {
                    iRet = -24;
                }
            } else if (mReqMsg.substring(0, 2).equals("S1")) {
                if (mIcChipData.length() > 0) {
                    iRet = SpcnVirtualDoc.makeCardCancelReqMsg("IC", "R", mEncCardData, mWorkingKey, mEncPasswdData, mRfMediaType, mRfCardType, mReqMsg, mReqMsg.length());
                } else {
                    iRet = SpcnVirtualDoc.makeCardCancelReqMsg("NC", "R", mEncCardData, mWorkingKey, mEncPasswdData, mRfMediaType, mRfCardType, mReqMsg, mReqMsg.length());
                }
                if (iRet < 0) {
                    iRet = -25;
                }
            } else {
                iRet = -26;
            }

            mIsCheckIssuer = false;
            mPosEntryMode = "05";
        } else if (mIsQrCard == 1) {
            if (mReqMsg.substring(0, 2).equals("S0")) {
                String cardCode;

                if (mIcChipData.length() > 0) {
                    cardCode = "IA";
                } else {
                    cardCode = "NA";
                }

                iRet = SpcnVirtualDoc.makeCardAuthReqMsg(cardCode, "Q", mEncCardData, mWorkingKey, mEncPasswdData, " ", " ", mReqMsg, mReqMsg.length());
                if (iRet < 0) {
                    iRet = -24;
                }
            } else if (mReqMsg.substring(0, 2).equals("S1")) {
                String cardCode;

                if (mIcChipData.length() > 0) {
                    cardCode = "IC";
                } else {
                    cardCode = "NC";
                }

                iRet = SpcnVirtualDoc.makeCardCancelReqMsg(cardCode, "Q", mEncCardData, mWorkingKey, mEncPasswdData, " ", " ", mReqMsg, mReqMsg.length());
                if (iRet < 0) {
                    iRet = -25;
                }
            } else {
                iRet = -26;
            }

            mIsCheckIssuer = false;
            mPosEntryMode = "06";
        } else if (mIsNaverPay == 1) {
            //네이버 카드사 코드 세팅
            String npayReqMsg = "";
            npayReqMsg += mReqMsg.substring(0, 79);
            npayReqMsg += "NPAY    ";
            npayReqMsg += mReqMsg.substring(87);

            // The rewritten message stays in mReqMsg, so returnResMsg sees the same rewritten
            // text.
            mReqMsg = npayReqMsg;

            String reqType = mReqMsg.substring(0, 2);
            if (reqType.equals("S0")) {
                String cardCode;
                if (mIcChipData.length() > 0) {
                    cardCode = "IA";
                } else {
                    cardCode = "NA";
                }

                iRet = SpcnVirtualDoc.makeCardAuthReqMsg(cardCode, "Q", mEncCardData, mWorkingKey, mEncPasswdData, " ", " ", mReqMsg, mReqMsg.length());
                if (iRet < 0) {
                    iRet = -24;
                }
            } else if (reqType.equals("S1")) {
                String cardCode;
                if (mIcChipData.length() > 0) {
                    cardCode = "IC";
                } else {
                    cardCode = "NC";
                }

                iRet = SpcnVirtualDoc.makeCardCancelReqMsg(cardCode, "Q", mEncCardData, mWorkingKey, mEncPasswdData, " ", " ", mReqMsg, mReqMsg.length());
                if (iRet < 0) {
                    iRet = -25;
                }
            } else {
                iRet = -26;
            }

            mIsCheckIssuer = false;
            mPosEntryMode = "06";
        } else if (mIsKkoOtcCard == 1) {
            if (mReqMsg.substring(0, 2).equals("S0")) {
                iRet = SpcnVirtualDoc.makeCardAuthReqMsg("NA", "O", mEncCardData, mWorkingKey, mEncPasswdData, " ", " ", mReqMsg, mReqMsg.length());
                if (iRet < 0) {
                    iRet = -24;
                }
            } else if (mReqMsg.substring(0, 2).equals("S1")) {
                iRet = SpcnVirtualDoc.makeCardCancelReqMsg("NC", "O", mEncCardData, mWorkingKey, mEncPasswdData, " ", " ", mReqMsg, mReqMsg.length());
                if (iRet < 0) {
                    iRet = -25;
                }
            } else {
                iRet = -26;
            }

            mIsCheckIssuer = false;
            mPosEntryMode = "07";
        } else if (mIsPcoOtcCard == 1) {
            if (mReqMsg.substring(0, 2).equals("S0")) {
                iRet = SpcnVirtualDoc.makeCardAuthReqMsg("NA", "P", mEncCardData, mWorkingKey, mEncPasswdData, " ", " ", mReqMsg, mReqMsg.length());
                if (iRet < 0) {
                    iRet = -24;
                }
            } else if (mReqMsg.substring(0, 2).equals("S1")) {
                iRet = SpcnVirtualDoc.makeCardCancelReqMsg("NC", "P", mEncCardData, mWorkingKey, mEncPasswdData, " ", " ", mReqMsg, mReqMsg.length());
                if (iRet < 0) {
                    iRet = -25;
                }
            } else {
                iRet = -26;
            }

            mIsCheckIssuer = false;
            mPosEntryMode = "07";
        } else if (mIsLpyOtcCard == 1) {
            if (mReqMsg.substring(0, 2).equals("S0")) {
                iRet = SpcnVirtualDoc.makeCardAuthReqMsg("NA", "L", mEncCardData, mWorkingKey, mEncPasswdData, " ", " ", mReqMsg, mReqMsg.length());
                if (iRet < 0) {
                    iRet = -24;
                }
            } else if (mReqMsg.substring(0, 2).equals("S1")) {
                iRet = SpcnVirtualDoc.makeCardCancelReqMsg("NC", "L", mEncCardData, mWorkingKey, mEncPasswdData, " ", " ", mReqMsg, mReqMsg.length());
                if (iRet < 0) {
                    iRet = -25;
                }
            } else {
                iRet = -26;
            }

            mIsCheckIssuer = false;
            mPosEntryMode = "07";
        } else if (mIsVanTranUniqueCancel == 1) {
            if (mReqMsg.startsWith("S1")) {
                iRet = SpcnVirtualDoc.makeCardCancelReqMsg("NC", "N", mEncCardData, mWorkingKey, mEncPasswdData, " ", " ", mReqMsg, mReqMsg.length());
                if (iRet < 0) {
                    iRet = -25;
                }
            }

            mIsCheckIssuer = false;
            mPosEntryMode = "01";
        } else if (mIsTosOtcCard == 1) {
            if (mReqMsg.substring(0, 2).equals("S0")) {
                iRet = SpcnVirtualDoc.makeCardAuthReqMsg("NA", "H", mEncCardData, mWorkingKey, mEncPasswdData, " ", " ", mReqMsg, mReqMsg.length());
                if (iRet < 0) {
                    iRet = -24;
                }
            } else if (mReqMsg.substring(0, 2).equals("S1")) {
                iRet = SpcnVirtualDoc.makeCardCancelReqMsg("NC", "H", mEncCardData, mWorkingKey, mEncPasswdData, " ", " ", mReqMsg, mReqMsg.length());
                if (iRet < 0) {
                    iRet = -25;
                }
            } else {
                iRet = -26;
            }

            mIsCheckIssuer = false;
            mPosEntryMode = "07";
        } else if (mIsEasyPay == 1 && !mPosCardInfoData.isEmpty()) {
            StringBuilder sb = new StringBuilder(mReqMsg);
            // Characters 79–84 are overwritten with a fixed 6-character value. The length stays
            // the same.
            sb.replace(79, 85, "SSAM  ");
            mReqMsg = sb.toString();
            mPosEntryMode = "06";
            if (mReqMsg.substring(0, 2).equals("S0")) {
                String cardCode = "NA";

                iRet = SpcnVirtualDoc.makeCardAuthReqMsg(cardCode, " ", mEncCardData, mWorkingKey, mEncPasswdData, " ", " ", mReqMsg, mReqMsg.length());
                if (iRet < 0) {
                    iRet = -24;
                }
            } else if (mReqMsg.substring(0, 2).equals("S1")) {
                String cardCode = "NC";

                iRet = SpcnVirtualDoc.makeCardCancelReqMsg(cardCode, " ", mEncCardData, mWorkingKey, mEncPasswdData, " ", " ", mReqMsg, mReqMsg.length());
                if (iRet < 0) {
                    iRet = -25;
                }
            }
        } else {
            // Reader-read cards are resolved through a decision table. Type "0" is required, or
            // -31 is returned. Media "1" needs entry "02" and sends NA/NC with card code "S".
            // Media "2" needs "03" and sends IA/IC with "C". Media "3" needs "02" and sends IA/IC
            // with "S", and reports entry mode "04". A mismatched entry mode gives -29 and any
            // other media gives -30.
            if (mTranType.equals("0")) {
                if (mMediaType.equals("1")) {
                    if (mPosEntryMode.equals("02")) {
                        if (mReqMsg.substring(0, 2).equals("S0")) {
                            // The O2CHECK flow uses the _Old builders, which take no working key.
                            if (mUriFuncId.equals(GlobalVariable.URI_FUNC_ID_O2CHECK_APP)) {
                                iRet = SpcnVirtualDoc.makeCardAuthReqMsg_Old("NA", "S", mEncCardData, mEncPasswdData, " ", " ", mReqMsg, mReqMsg.length());
                            } else {
                                iRet = SpcnVirtualDoc.makeCardAuthReqMsg("NA", "S", mEncCardData, mWorkingKey, mEncPasswdData, " ", " ", mReqMsg, mReqMsg.length());
                            }
                            if (iRet < 0) {
                                iRet = -24;//IC데이터 이상, 승인요청 메시지 작성 실패
                            }
                        } else if (mReqMsg.substring(0, 2).equals("S1")) {
                            if (mUriFuncId.equals(GlobalVariable.URI_FUNC_ID_O2CHECK_APP)) {
                                iRet = SpcnVirtualDoc.makeCardCancelReqMsg_Old("NC", "S", mEncCardData, mEncPasswdData, " ", " ", mReqMsg, mReqMsg.length());
                            } else {
                                iRet = SpcnVirtualDoc.makeCardCancelReqMsg("NC", "S", mEncCardData, mWorkingKey, mEncPasswdData, " ", " ", mReqMsg, mReqMsg.length());
                            }
                            if (iRet < 0) {
                                iRet = -25;//IC데이터 이상, 승인취소 요청 메시지 작성 실패
                            }
                        } else {
                            iRet = -26;//서비스 요청코드 이상
                        }

                        mIsCheckIssuer = false;
                        mPosEntryMode = "02";
                    } else {
                        iRet = -29;
                    }
                } else if (mMediaType.equals("2")) {
                    // Only this IC path sets mIsCheckIssuer to true.
                    if (mPosEntryMode.equals("03")) {
                        if (mReqMsg.substring(0, 2).equals("S0")) {
                            if (mUriFuncId.equals(GlobalVariable.URI_FUNC_ID_O2CHECK_APP)) {
                                iRet = SpcnVirtualDoc.makeCardAuthReqMsg_Old("IA", "C", mEncCardData, mEncPasswdData, " ", " ", mReqMsg, mReqMsg.length());
                            } else {
                                iRet = SpcnVirtualDoc.makeCardAuthReqMsg("IA", "C", mEncCardData, mWorkingKey, mEncPasswdData, " ", " ", mReqMsg, mReqMsg.length());
                            }
                            if (iRet < 0) {
                                iRet = -24;//IC데이터 이상, 승인요청 메시지 작성 실패
                            }
                        } else if (mReqMsg.substring(0, 2).equals("S1")) {
                            if (mUriFuncId.equals(GlobalVariable.URI_FUNC_ID_O2CHECK_APP)) {
                                iRet = SpcnVirtualDoc.makeCardCancelReqMsg_Old("IC", "C", mEncCardData, mEncPasswdData, " ", " ", mReqMsg, mReqMsg.length());
                            } else {
                                iRet = SpcnVirtualDoc.makeCardCancelReqMsg("IC", "C", mEncCardData, mWorkingKey, mEncPasswdData, " ", " ", mReqMsg, mReqMsg.length());
                            }
                            if (iRet < 0) {
                                iRet = -25;//IC데이터 이상, 승인취소 요청 메시지 작성 실패
                            }
                        } else {
                            iRet = -26;//서비스 요청코드 이상
                        }

                        mIsCheckIssuer = true;
                        mPosEntryMode = "03";
                    } else {
                        iRet = -29;
                    }
                } else if (mMediaType.equals("3")) {
                    // Media "3" arrives with entry mode "02" but is sent as an IC request, and its
                    // entry mode is then rewritten to "04" below for the response.
                    if (mPosEntryMode.equals("02")) {
                        if (mReqMsg.substring(0, 2).equals("S0")) {
                            if (mUriFuncId.equals(GlobalVariable.URI_FUNC_ID_O2CHECK_APP)) {
                                iRet = SpcnVirtualDoc.makeCardAuthReqMsg_Old("IA", "S", mEncCardData, mEncPasswdData, " ", " ", mReqMsg, mReqMsg.length());
                            } else {
                                iRet = SpcnVirtualDoc.makeCardAuthReqMsg("IA", "S", mEncCardData, mWorkingKey, mEncPasswdData, " ", " ", mReqMsg, mReqMsg.length());
                            }
                            if (iRet < 0) {
                                iRet = -24;//IC데이터 이상, 승인요청 메시지 작성 실패
                            }
                        } else if (mReqMsg.substring(0, 2).equals("S1")) {
                            if (mUriFuncId.equals(GlobalVariable.URI_FUNC_ID_O2CHECK_APP)) {
                                iRet = SpcnVirtualDoc.makeCardCancelReqMsg_Old("IC", "S", mEncCardData, mEncPasswdData, " ", " ", mReqMsg, mReqMsg.length());
                            } else {
                                iRet = SpcnVirtualDoc.makeCardCancelReqMsg("IC", "S", mEncCardData, mWorkingKey, mEncPasswdData, " ", " ", mReqMsg, mReqMsg.length());
                            }
                            if (iRet < 0) {
                                iRet = -25;//IC데이터 이상, 승인취소 요청 메시지 작성 실패
                            }
                        } else {
                            iRet = -26;//서비스 요청코드 이상
                        }

                        mIsCheckIssuer = false;
                        mPosEntryMode = "04";
                    } else {
                        iRet = -29;
                    }
                } else {
                    iRet = -30;//IC 카드 이상, IC데이터체크에서 IC카드속성이상
                }
            } else {
                iRet = -31;//IC 카드 이상, IC데이터의 카드타입이 미결측
            }
        }

        // iRet above zero is the builder's success value.
        if (iRet > 0) {
            //반송 처리 시 사용
            GlobalVariable.mReversalReqLen = GlobalVariable.reqLen;
            // The request is copied into the reversal buffers before sending, so returnResMsg can
            // build the reversal record from exactly the bytes sent. mReversalReqMsg must hold at
            // least reqLen bytes.
            System.arraycopy(GlobalVariable.reqMsg, 0, GlobalVariable.mReversalReqMsg, 0, GlobalVariable.reqLen);

            CommonUtil.WriteLog(1, 0, "Call SpcnIcPos");
            // SpcnIcPos receives the request with the signature, chip data, auth info and
            // additional info, and answers as funcId 201.
            GlobalVariable.mSpcnLib.SpcnIcPos(mContext, mSpcnListener, GlobalVariable.reqMsg, GlobalVariable.reqLen, mSignData, mIcChipData, "", mAuthInfo, mAdditionalInfo);
        } else {
            doFinish(iRet);
        }
    }

    /**
     * Redirects an IC card read under function ID 102 or 103 to SpcnVirtualCashIcActivity as
     * function ID 400 or 401. The outcome arrives in cashIcActivityLauncher, which either finishes
     * or falls back to the card approval through doSignpadProcess.
     */
    private void doTryCashIc() {
        String reqMsg;
        String tranType;

        // 102 sends type "H0" with blank original-approval fields. Every other ID here (only 103
        // reaches this point) sends "H1" with the saved approval number and date.
        if (mFuncId == 102) {
            tranType = "H0";
        } else {
            tranType = "H1";
        }

        String reqAuthNum = (mFuncId == 102 ? "" : mOrgAuthNum);
        String reqOriAuthDate = (mFuncId == 102 ? "" : mOrgAuthDate);

        // The fixed layout is: type 2, terminal 10, amount, tax and fee as zero-padded 9 digits
        // each, approval number 13, date 8, the literal "Y" and additional info 300, for 361
        // characters in all. For example, an amount of 10000 becomes "000010000", and "%-13.13s"
        // pads or truncates to exactly 13 characters.
        reqMsg = String.format("%-2.2s%-10.10s%09d%09d%09d%-13.13s%-8.8s%s%-300.300s",
                tranType,
                mTermId,
                mTranAmount,
                mTax,
                mFee,
                reqAuthNum,
                reqOriAuthDate,
                "Y",
                mAdditionalInfo);

        Intent intent = new Intent(SpcnVirtualCardActivity.this, SpcnVirtualCashIcActivity.class);
        intent.putExtra("func_id", mFuncId == 102 ? 400 : 401);
        intent.putExtra("req_msg", reqMsg);
        intent.putExtra("tran_unique_no", mTranUniqueNo);
        cashIcActivityLauncher.launch(intent);
    }

    /**
     * Routes each library completion by its function code to the matching receiveEvent method.
     * Codes not listed are ignored, so a call whose code is missing here never advances the flow.
     */
    private SpcnConstants.SpcnEventListener mSpcnListener = new SpcnConstants.SpcnEventListener() {
        @Override
        public void onEventResultData(int funcId, int recvCode, Object data) {
            Log.d(TAG, "onEventResultData: " + String.format("funcId = %d, recvCode = %d", funcId, recvCode));
            // The codes are 201 for SpcnIcPos, 407 for card issuer, 408 for card encryption, 413
            // for IC card info, 675 for RF card info, 303 and 301 for kiosk PIN and signature, and
            // 603 and 602 for signpad PIN and signature.
            switch (funcId) {
                case 201:
                    receiveEventIcPos(recvCode, data);
                    break;
                case 407:
                    receiveEventIcReaderCardIssuer(recvCode, data);
                    break;
                case 408:
                    receiveEventIcReaderCardEncrypt(recvCode, data);
                    break;
                case 413:
                    receiveEventIcReaderCardInfo(recvCode, data);
                    break;
                case 675:
                    receiveEventRfReaderCardInfo(recvCode, data);
                    break;
                case 303:
                    receiveEventKioskPin(recvCode, data);
                    break;
                case 301:
                    receiveEventKioskSign(recvCode, data);
                    break;
                case 603:
                    receiveEventSignPadPin(recvCode, data);
                    break;
                case 602:
                    receiveEventSignPadSign(recvCode, data);
                    break;
            }
        }

        @Override
        public void onEventProgressMsg(String msg) {
            // Progress text from the library is shown through the base class's alertMessage.
            alertMessage(msg);
        }

        @Override
        public void onEventDisplayTimeRemain(int time) {
            // Countdown updates from the library are shown through displayRemainTime.
            displayRemainTime(time);
        }
    };

    /**
     * Handles the IC reader's card-info result. The entry mode decides whether the card is
     * magnetic, IC, fallback, RF or barcode/QR. A negative code is mapped to a local error, with
     * -147 and automatic key download on becoming -3105. Exceptions are only logged.
     */
    private void receiveEventIcReaderCardInfo(int recvCode, Object data) {
        CommonUtil.WriteLog(1, recvCode, "Result SpcnIcReaderCardInfo");
        try {
            if (recvCode > 0) {
                // Results are processed only when none of the listed medium flags is already set.
                // China-card, easy-pay and mIsTosOtcCard flows are not in the list and pass
                // through.
                if (mIsKeyIn != 1 && mIsAppCard != 1 && mIsRfCreditCard != 1 && mIsQrCard != 1 && mIsNaverPay != 1 && mIsKkoOtcCard != 1 && mIsLpyOtcCard != 1 && mIsPcoOtcCard != 1)
                {
                    // The layout is: result code 2, type 1, media 1, entry mode 2, encrypted card
                    // 512, chip data 512, masked number 37 and EMV data 512, with a 1200-character
                    // extra block at index 1584.
                    String Result = String.valueOf(data);
                    String resultCode = Result.substring(0, 2);
                    if (resultCode.equals("00")) {
                        mTranType = Result.substring(2, 3);
                        mMediaType = Result.substring(3, 4);
                        mPosEntryMode = Result.substring(4, 6);
                        // A string shorter than any slice throws here. The outer catch only logs
                        // it, and no doFinish follows.
                        mEncCardData = Result.substring(6, 6 + 512).trim();
                        mIcChipData = Result.substring(6 + 512, 6 + 512 + 512).trim();
                        mMaskedCardNum = Result.substring(6 + 512 + 512, 6 + 512 + 512 + 37).trim();
                        String emvData = Result.substring(6 + 512 + 512 + 37, 6 + 512 + 512 + 37 + 512).trim();
                        StringBuilder sb = new StringBuilder(emvData);
                        // The 16 characters after the "PASS" marker in the EMV data become the
                        // encrypted PIN. With no marker, mEncPasswdData keeps its earlier value.
                        int offset = sb.indexOf("PASS");
                        if (offset >= 0) {
                            mEncPasswdData = sb.substring(offset + 4, offset + 4 + 16);
                        }

                        // Only type "0" is handled. Any other type finishes with -31.
                        if (mTranType.equals("0")) {
                            switch (mPosEntryMode) {
                                case "02": //MagCard
                                    doSignpadProcess();
                                    break;
                                case "03": //IcCard
                                    // An IC card under 102 or 103 tries the cash IC flow first,
                                    // and the cash activity's result decides whether the card path
                                    // continues.
                                    if (mFuncId == 102 || mFuncId == 103) {
                                        doTryCashIc();
                                    } else {
                                        doSignpadProcess();
                                    }
                                    break;
                                case "04": //FallBack Mode
                                    doSignpadProcess();
                                    break;
                                case "05": //RF카드
                                    // An RF tap through the IC reader switches the flow to RF
                                    // handling: doVanProcess will take its RF branch, and cancel
                                    // or re-init will target the RF reader.
                                    mIsRfCreditCard = 1;
                                    // The first two characters of the 1200-character block are the
                                    // RF card type and media type.
                                    String rfData = Result.substring(1584, 1584 + 1200).trim();
                                    mRfCardType = rfData.substring(0, 1);
                                    mRfMediaType = rfData.substring(1, 2);

                                    //AID 관련 정보 추가 proc
                                    int aidOffset = rfData.indexOf("0002");
                                    if (aidOffset >= 0) {
                                        // After the "0002" marker, the data is split on the 0x1E
                                        // separator and the second item, capped at 256 characters,
                                        // is appended as "ICAD" additional info. Fewer than two
                                        // items or an empty second item adds nothing.
                                        String[] tlvList = rfData.substring(aidOffset + 4).split("\\x1e");
                                        if (tlvList.length >= 2) {
                                            if (!tlvList[1].isEmpty()) {
                                                String additionalInfo = "ICAD";
                                                // Math.min keeps substring in range for items
                                                // shorter than 256 characters.
                                                additionalInfo += tlvList[1].substring(0, Math.min(256, tlvList[1].length()));
                                                mAdditionalInfo = CommonUtil.appendAddtionalInfo(mAdditionalInfo, additionalInfo, "*");
                                            }
                                        }
                                    }

                                    doSignpadProcess();
                                    break;
                                case "06":
                                    // Entry mode "06" carries text read by the reader's scanner in
                                    // the 1200-character block. An empty block finishes with -44.
                                    String icChipData6 = Result.substring(1584, 1584 + 1200).trim();
                                    Log.d(TAG, "receiveEventIcReaderCardInfo: " + icChipData6);
                                    if (icChipData6.length() > 0) {
                                        // Easy pay passes the scanned text on as card data with no
                                        // masked number. The non-empty mPosCardInfoData then
                                        // selects doVanProcess's easy-pay branch.
                                        if (mIsEasyPay == 1) {
                                            mMaskedCardNum = "";
                                            mPosCardInfoData = icChipData6;
                                            mEncCardData = icChipData6;
                                            doSignpadProcess();
                                            break;
                                        }

                                        // Otherwise a CPM QR code switches to the QR flow.
                                        if (GlobalVariable.mSpcnLib.SpcnQRC_isCpmQR(icChipData6.getBytes(StandardCharsets.UTF_8)) == 1) {
                                            mIsQrCard = 1;
                                            readEmvQR(icChipData6);
                                        } else {
                                            // A non-QR value of exactly 21 characters is treated
                                            // as an app-card barcode. Any other length is
                                            // encrypted as a manually keyed number.
                                            if (icChipData6.length() != 21) {
                                                mIsKeyIn = 1;
                                                GlobalVariable.mSpcnLib.SpcnIcReaderCardEncrypt(SpcnVirtualCardActivity.this, mSpcnListener, icChipData6);
                                            } else {
                                                mIsAppCard = 1;
                                                mCardNum = getAppCardBarcodeData(icChipData6);
                                                GlobalVariable.mSpcnLib.SpcnIcReaderCardEncrypt(mContext, mSpcnListener, mCardNum);
                                            }
                                        }
                                    } else {
                                        // Without scanned text there is nothing to encrypt or
                                        // send.
                                        doFinish(-44);
                                    }
                                    break;
                                default:
                                    doFinish(-29);
                                    break;
                            }
                        } else {
                            doFinish(-31);
                        }
                    } else {
                        doFinish(-20);
                    }
                }
            } else if (recvCode < -2000) {
                // Codes below -2000 are treated together as one reader fault, -52.
                doFinish(-52);
                return;
            } else {
                Log.d(TAG, "receiveEventIcReaderCardInfo: recvCode = " + recvCode);
                int iRet;
                // The library codes -118, -119 and -154 map to local codes -301 and -313. For -119
                // and -154 the reader is also re-initialised with "F" before finishing. Everything
                // else not caught above becomes -21, including a recvCode of 0.
                if (recvCode == -118) {
                    iRet = -301;
                } else if (recvCode == -119 || recvCode == -154) {
                    // The re-init starts before doFinish, so the reader is being reset while the
                    // activity ends.
                    GlobalVariable.mSpcnLib.SpcnIcReaderInit(mContext, mSpcnListener, "F");
                    iRet = -313;
                } else if (recvCode == -147 && GlobalVariable.mSettingPreference.getAUTO_KEYDOWNLOAD_USE()) {
                    iRet = -3105; //자동키다운로드필요
                    CommonUtil.WriteLog(1, iRet, "리더기 상호인증 미진행 오류코드 수신(-147), 자동 키 다운로드 진행");
                } else {
                    iRet = -21;
                }
                doFinish(iRet);
            }
        } catch (Exception e) {
            CommonUtil.WriteLogException(e);
        }
    }

    /**
     * Chooses the cardholder verification. China cards always go to PIN first. Other cards sign
     * only when the amount exceeds the configured no-CVM threshold, and go straight to the VAN
     * otherwise.
     */
    private void doSignpadProcess() {
        if (mIsChinaCard == 1) {
            requestPin(mMaskedCardNum);
        } else {
            // getNoCvmAmount turns the stored no-CVM setting into an amount.
            int amountWithoutSignpad = CommonUtil.getNoCvmAmount(GlobalVariable.mSettingPreference.getNoCvm());
            // A threshold counts only strictly between 0 and 999999999. With a threshold of 50000,
            // an amount of 50000 skips the signature and 50001 asks for one. A threshold of 0 or
            // 999999999 or more skips the signature for every amount.
            if (amountWithoutSignpad > 0 && amountWithoutSignpad < 999999999) {
                if (mTranAmount > amountWithoutSignpad) {
                    requestSign();
                } else {
                    doVanProcess();
                }
            } else {
                doVanProcess();
            }
        }
    }

    /**
     * Handles the RF signpad reader's card read. It fills card, masked, chip and RF data, appends
     * any "ICAD" AID block the same way as the IC callback, then continues to verification. Errors
     * map to -3105 (code -147 with automatic key download on) or -52.
     */
    private void receiveEventRfReaderCardInfo(int recvCode, Object data) {
        CommonUtil.WriteLog(1, recvCode, "Result SpcnSignPadRF_Reader_CardInfo");

        if (recvCode > 0) {
            if (mIsRfCreditCard == 1) {
                String recvMsg = String.valueOf(data);

                // The layout is: card type 1, media type 1, encrypted card 510, 2 skipped
                // characters, masked number 40, chip data at index 1116 (512 characters) and RF
                // data at index 1168 (1024 characters).
                mRfCardType = recvMsg.substring(0, 1);
                mRfMediaType = recvMsg.substring(1, 2);
                mEncCardData = recvMsg.substring(2, 2 + 510).trim();
                mMaskedCardNum = recvMsg.substring(2 + 510 + 2, 2 + 510 + 2 + 40).trim();
                mIcChipData = recvMsg.substring(1116, 1116 + 512).trim();

                //AID 관련 정보 추가 proc
                String strRfData = recvMsg.substring(1168, 1168 + 1024).trim();
                // The same "0002" marker and 0x1E-separated second item as in
                // receiveEventIcReaderCardInfo produce the "ICAD" block, capped at 256 characters.
                int aidOffset = strRfData.indexOf("0002");
                if (aidOffset >= 0) {
                    String[] tlvList = strRfData.substring(aidOffset + 4).split("\\x1e");
                    if (tlvList.length >= 2) {
                        if (!tlvList[1].isEmpty()) {
                            String additionalInfo = "ICAD";
                            additionalInfo += tlvList[1].substring(0, Math.min(256, tlvList[1].length()));
                            mAdditionalInfo = CommonUtil.appendAddtionalInfo(mAdditionalInfo, additionalInfo, "*");
                        }
                    }
                }

                doSignpadProcess();
            } else {
                // A result for an RF read when the flow is not RF finishes with -1.
                doFinish(-1);
            }
        } else {
            // Only -147 with automatic key download on gets a separate code. Every other failure
            // is reported as a reader fault.
            if (recvCode == -147 && GlobalVariable.mSettingPreference.getAUTO_KEYDOWNLOAD_USE()) {
                CommonUtil.WriteLog(1, -3105, "리더기 상호인증 미진행 오류코드 수신(-147), 자동 키 다운로드 진행");
                doFinish(-3105);
            } else {
                doFinish(-52);
            }
        }
    }

    /**
     * The kiosk PIN result stores the whole payload as the encrypted PIN. The signature-or-VAN
     * decision then uses the same no-CVM threshold as doSignpadProcess. A failure finishes with
     * -23.
     */
    private void receiveEventKioskPin(int recvCode, Object data) {
        CommonUtil.WriteLog(1, recvCode, "Result SpcnKioskPin");

        if (recvCode > 0) {
            // The full payload string is kept, while the signpad variant below trims it to
            // recvCode characters.
            mEncPasswdData = String.valueOf(data);

            // Same threshold rule as doSignpadProcess: only a threshold strictly between 0 and
            // 999999999 can ask for a signature.
            int amountWithoutSignpad = CommonUtil.getNoCvmAmount(GlobalVariable.mSettingPreference.getNoCvm());
            if (amountWithoutSignpad > 0 && amountWithoutSignpad < 999999999) {
                if (mTranAmount > amountWithoutSignpad) {
                    requestSign();
                } else {
                    doVanProcess();
                }
            } else {
                doVanProcess();
            }
        } else {
            doFinish(-23);
        }
    }

    /**
     * The signpad PIN result stores the payload as the encrypted PIN, then applies the same
     * threshold rule. A failure finishes with -23.
     */
    private void receiveEventSignPadPin(int recvCode, Object data) {
        CommonUtil.WriteLog(1, recvCode, "Result SpcnSignPadPin");

        if (recvCode > 0) {
            // recvCode is used as the PIN length. A value longer than the payload throws here.
            mEncPasswdData = String.valueOf(data).substring(0, recvCode);

            int amountWithoutSignpad = CommonUtil.getNoCvmAmount(GlobalVariable.mSettingPreference.getNoCvm());
            if (amountWithoutSignpad > 0 && amountWithoutSignpad < 999999999) {
                if (mTranAmount > amountWithoutSignpad) {
                    requestSign();
                } else {
                    doVanProcess();
                }
            } else {
                doVanProcess();
            }
        } else {
            doFinish(-23);
        }
    }

    /**
     * The kiosk signature result sends the VAN request with the signature. A failure finishes with
     * -22.
     */
    private void receiveEventKioskSign(int recvCode, Object data) {
        CommonUtil.WriteLog(1, recvCode, "Result SpcnKioskSign");

        if (recvCode > 0) {
            mSignData = String.valueOf(data);
            // The signature is saved in settings so a later request marked 'M' can reuse it
            // through requestSign.
            GlobalVariable.mSettingPreference.setSIGN_DATA(mSignData);
            doVanProcess();
        } else {
            doFinish(-22);
        }
    }

    /**
     * The signpad signature result does the same as the kiosk variant: it saves the signature for
     * reuse, then builds and sends the VAN request, and finishes with -22 on failure.
     */
    private void receiveEventSignPadSign(int recvCode, Object data) {
        CommonUtil.WriteLog(1, recvCode, "Result SpcnSignPadSign");

        if (recvCode > 0) {
            mSignData = String.valueOf(data);
            // This overwrites the stored signature that mIsReUseSign requests read.
            GlobalVariable.mSettingPreference.setSIGN_DATA(mSignData);
            doVanProcess();
        } else {
            doFinish(-22);
        }
    }

    /**
     * Takes the VAN reply from SpcnIcPos, stores it in the shared response buffer and its reversal
     * copy, then formats the caller's response. Negative codes go through
     * ErrorCode.ConvertVanResult before finishing.
     */
    private void receiveEventIcPos(int recvCode, Object data) {
        CommonUtil.WriteLog(1, recvCode, "Result SpcnIcPos");

        if (recvCode > 0) {
            try {
                // The reply string is encoded as EUC-KR bytes, the charset the response builders
                // and byte offsets work in.
                GlobalVariable.resMsg = String.valueOf(data).getBytes("EUC-KR");
                // The length is capped by both the reported code and the encoded byte count. If
                // recvCode is 300 but encoding yields 280 bytes, resLen becomes 280.
                GlobalVariable.resLen = Math.min(recvCode, GlobalVariable.resMsg.length);
                Log.i("O2VCAT", "receiveEventIcPos: recvCode = " + recvCode);
                Log.i("O2VCAT", "receiveEventIcPos: tinLen = " + GlobalVariable.resMsg.length);

                //반송 처리 시 사용
                GlobalVariable.mReversalResLen = GlobalVariable.resLen;
                // mReversalResMsg must hold at least resLen bytes. An exception here is only
                // logged and the activity does not finish.
                System.arraycopy(GlobalVariable.resMsg, 0, GlobalVariable.mReversalResMsg, 0, GlobalVariable.resLen);

                returnResMsg();
            } catch (Exception e) {
                CommonUtil.WriteLogException(e);
            }
        } else {
            // The VAN error is converted to a local code before finishing.
            recvCode = ErrorCode.ConvertVanResult(recvCode);
            doFinish(recvCode);
        }
    }

    /**
     * A successful card-issuer result goes straight to response formatting. A failure with code
     * -130 becomes -36 and any other failure becomes -37.
     */
    private void receiveEventIcReaderCardIssuer(int recvCode, Object data) {
        CommonUtil.WriteLog(1, recvCode, "Result SpcnIcReaderCardIssuer");

        try {
            if (recvCode > 0) {
                returnResMsg();
            } else {
                // Only -130 is singled out.
                if (recvCode == -130) {
                    doFinish(-36);
                } else {
                    doFinish(-37);
                }
            }
        } catch (Exception e) {
            CommonUtil.WriteLogException(e);
        }
    }

    /**
     * Handles the encryption of a barcode, QR or OTC number. Result "00" provides the encrypted
     * card (512 characters at index 2) and the masked number (37 characters), then moves to
     * verification. Another result code finishes with -27.
     */
    private void receiveEventIcReaderCardEncrypt(int recvCode, Object data) {
        CommonUtil.WriteLog(1, recvCode, "Result SpcnIcReaderCardEncrypt");

        if (recvCode > 0) {
            String Result = String.valueOf(data);
            // The first two characters are the library's result code, checked separately from
            // recvCode.
            String resultCode = Result.substring(0, 2);

            if (resultCode.equals("00")) {
                // Encrypted data beginning "EN" later triggers the KSN check at the top of
                // doVanProcess.
                mEncCardData = Result.substring(2, 2 + 512).trim();
                mMaskedCardNum = Result.substring(2 + 512, 2 + 512 + 37).trim();

                doSignpadProcess();
            } else {
                doFinish(-27);
            }
        } else {
            // As in the other reader callbacks, -147 with automatic key download on becomes -3105,
            // and every other failure becomes -28.
            if (recvCode == -147 && GlobalVariable.mSettingPreference.getAUTO_KEYDOWNLOAD_USE()) {
                CommonUtil.WriteLog(1, -3105, "리더기 상호인증 미진행 오류코드 수신(-147), 자동 키 다운로드 진행");
                doFinish(-3105);
            } else {
                doFinish(-28);
            }
        }
    }

    /**
     * Formats the caller's response from the shared VAN reply. For approvals it also writes the
     * reversal record through SpcnVirtualReversalActivity.setReversalInfo and then clears the
     * reversal buffers. Function IDs 102 and 103 get a final conversion. Any exception finishes
     * with -1.
     */
    private void returnResMsg() {
        try {
            String returnMsg;

            // Only approvals ("S0") produce a reversal record. Cancels only format their response.
            if (mReqMsg.substring(0, 2).equals("S0")) {
                CommonUtil.WriteLog(1, 0, "Make Response Data");

                // The O2CHECK flow uses the _Old builders, which take neither the version nor the
                // response length.
                if (mUriFuncId.equals(GlobalVariable.URI_FUNC_ID_O2CHECK_APP)) {
                    returnMsg = SpcnVirtualDoc.makeCardAuthResMsg_Old(mPosEntryMode, mMaskedCardNum, GlobalVariable.resMsg);
                } else {
                    Log.i("O2VCAT", "returnResMsg: tinMsg = " + new String(GlobalVariable.resMsg));
                    Log.i("O2VCAT", "returnResMsg: tinLen = " + GlobalVariable.resLen);
                    returnMsg = SpcnVirtualDoc.makeCardAuthResMsg(requestVersion, mPosEntryMode, mMaskedCardNum, GlobalVariable.resMsg, GlobalVariable.resLen);
                }

                // The reversal key is a 10-character padded terminal ID, the amount as 9
                // zero-padded digits, the response characters 48–59 padded to 20, and characters
                // 38–43 padded to 6. A 10000 amount gives "000010000".
                String insertData = "";
                insertData += CommonUtil.padRight(mTermId, 10);
                insertData += String.format("%09d", mTranAmount);
                // A response shorter than 60 characters throws here and finishes with -1.
                insertData += CommonUtil.padRight(returnMsg.substring(48, 60), 20); //승인번호 추가
                insertData += CommonUtil.padRight(returnMsg.substring(38, 44), 6); //거래일시 추가

                byte[] tempBuffer = null;
                if (!mUriFuncId.equals(GlobalVariable.URI_FUNC_ID_O2CHECK_APP)) {
                    // Two request layouts carry a 12-byte identifier back. A 'U' at request byte
                    // 23 with "TRUN" at response byte 46 takes the 12 bytes from response byte 50.
                    // A 'W' at request byte 23 searches for a "VUID" tag after the first 0x1D
                    // separator plus 7 bytes.
                    if (ByteArrayUtil.memcmp(GlobalVariable.mReversalReqMsg, 23, "U") == 0 && ByteArrayUtil.memcmp(GlobalVariable.mReversalResMsg, 46, "TRUN") == 0) {
                        tempBuffer = Arrays.copyOfRange(GlobalVariable.mReversalResMsg, 50, 50 + 12);
                    } else if (ByteArrayUtil.memcmp(GlobalVariable.mReversalReqMsg, 23, "W") == 0) {
                        // The search starts 7 bytes past the first 0x1D byte in the stored
                        // response.
                        int vanMsgOffset = (CommonUtil.searchChar(GlobalVariable.mReversalResMsg, 0, GlobalVariable.mReversalResLen, (byte) 0x1D) + 7);
                        int TagOffset, vanTagBodyOffset;
                        // The tag offset plus 4 must be past the search start for the 12 bytes
                        // after the tag to be taken. Otherwise tempBuffer stays null and the
                        // request is left unchanged.
                        if (((TagOffset = ByteArrayUtil.strstr(GlobalVariable.mReversalResMsg, vanMsgOffset, "VUID")) + 4) > vanMsgOffset) {
                            vanTagBodyOffset = TagOffset + 4;
                            tempBuffer = Arrays.copyOfRange(GlobalVariable.mReversalResMsg, vanTagBodyOffset, vanTagBodyOffset + 12);
                        }
                    }

                    // With an identifier found, the stored request is rewritten before it is saved
                    // for reversal.
                    if (tempBuffer != null) {
                        // Byte 35 is set to 'N', and the span from byte 36 up to the first 0x1C
                        // byte is replaced by the 12 identifier bytes.
                        GlobalVariable.mReversalReqMsg[35] = 'N';
                        int tailPos = CommonUtil.searchChar(GlobalVariable.mReversalReqMsg, 0, GlobalVariable.mReversalReqLen, (byte) 0x1C);
                        int bodyPos = 36;
                        ByteArrayUtil.memcpy(GlobalVariable.mReversalReqMsg, bodyPos, tempBuffer, 0, tempBuffer.length);
                        // memmove shifts the tail, from the 0x1C byte to the end, so that it
                        // follows the inserted bytes directly.
                        ByteArrayUtil.memmove(GlobalVariable.mReversalReqMsg, bodyPos + tempBuffer.length, GlobalVariable.mReversalReqMsg, tailPos, (GlobalVariable.mReversalReqLen - tailPos));
                        // For example, with a length of 200 and the 0x1C byte at 60, the 24 bytes
                        // 36–59 become 12, so the new length is 200 − 24 + 12 = 188.
                        GlobalVariable.mReversalReqLen = (GlobalVariable.mReversalReqLen - (tailPos - bodyPos)) + tempBuffer.length;
                        // The first four bytes are rewritten as the length excluding themselves,
                        // so 188 becomes "0184".
                        tempBuffer = String.format("%04d", GlobalVariable.mReversalReqLen - 4).getBytes();
                        ByteArrayUtil.memcpy(GlobalVariable.mReversalReqMsg, 0, tempBuffer, 0, 4);
                    }
                }

                //반송 여부 저장
                CommonUtil.WriteLog(1, 0, "Save Data For Reversal Info");
                // The reversal record is stored before the buffers are cleared. After this point
                // only the saved record holds the request and reply bytes.
                SpcnVirtualReversalActivity.setReversalInfo(insertData, GlobalVariable.mReversalReqMsg, GlobalVariable.mReversalReqLen, GlobalVariable.mReversalResMsg, GlobalVariable.mReversalResLen, GlobalVariable.mReversalAuthInfo, mTranUniqueNo);

                //데이터 지워주기
                CommonUtil.ClearMemset(GlobalVariable.mReversalReqMsg);
                // Both reversal buffers are wiped once saved, so a later transaction does not
                // reuse them.
                CommonUtil.ClearMemset(GlobalVariable.mReversalResMsg);
            } else {
                CommonUtil.WriteLog(1, 0, "Make Response Data");

                if (mUriFuncId.equals(GlobalVariable.URI_FUNC_ID_O2CHECK_APP)) {
                    returnMsg = SpcnVirtualDoc.makeCardCancelResMsg_Old(mPosEntryMode, mMaskedCardNum, GlobalVariable.resMsg);
                } else {
                    returnMsg = SpcnVirtualDoc.makeCardCancelResMsg(requestVersion, mPosEntryMode, mMaskedCardNum, GlobalVariable.resMsg, GlobalVariable.resLen);
                }
            }

            // Card results for 102 and 103 (the cash IC fallback) are reshaped into the same
            // message form that the cash IC success path returns.
            if (mFuncId == 102 || mFuncId == 103) {
                returnMsg = SpcnVirtualDoc.ConvertCard2CardCashIcPreferedMessage(returnMsg);
            }

            // The response length is passed as the success code, so a non-empty message always
            // finishes with a positive code.
            doFinish(returnMsg.length(), returnMsg);
        } catch (Exception e) {
            CommonUtil.WriteLogException(e);
            doFinish(-1);
        }
    }

    /**
     * Handles the barcode dialog result. A cancelled dialog or missing data leaves the activity
     * waiting. A recvCode of 0 or below finishes with -50. App cards need exactly 21 characters
     * (-44 otherwise), and mIsNaverPay needs more than one character before trying QR or direct
     * encryption.
     */
    private ActivityResultLauncher<Intent> getBarcodeActivityLauncher() {
        return registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    // Only RESULT_OK is handled. Any other result returns without finishing.
                    if (result.getResultCode() == RESULT_OK) {
                        Intent data = result.getData();
                        if (data != null) {
                            int recvCode = data.getIntExtra(GlobalVariable.RECV_CODE, -1);
                            String recvMsg = data.getStringExtra(GlobalVariable.RECV_DATA);

                            if (recvCode > 0) {
                                if (mIsAppCard == 1) {
                                    // recvCode carries the entered length, which must equal the
                                    // 21-character target before getAppCardBarcodeData can split
                                    // it.
                                    if (recvCode == mBarcodeTargetRecvLen) {
                                        String cardNum = getAppCardBarcodeData(recvMsg);
                                        alertMessage("카드번호 암호화");
                                        GlobalVariable.mSpcnLib.SpcnIcReaderCardEncrypt(mContext, mSpcnListener, cardNum);
                                    } else {
                                        doFinish(-44);
                                    }
                                } else {
                                    // With neither flag set, a positive result does nothing.
                                    if (mIsNaverPay == 1) {
                                        if (recvCode > 1) {
                                            mPosCardInfoData = recvMsg;
                                            // The IC reader is re-initialised with "F" before the
                                            // QR test and the encryption call.
                                            GlobalVariable.mSpcnLib.SpcnIcReaderInit(mContext, mSpcnListener, "F");

                                            if (GlobalVariable.mSpcnLib.SpcnQRC_isCpmQR(mPosCardInfoData.getBytes(StandardCharsets.UTF_8)) == 1) {
                                                readEmvQR(mPosCardInfoData);
                                            } else {
                                                GlobalVariable.mSpcnLib.SpcnIcReaderCardEncrypt(mContext, mSpcnListener, mPosCardInfoData);
                                            }
                                        } else {
                                            doFinish(-44);
                                        }
                                    }
                                }
                            } else {
                                // A code of 0 or below from the dialog finishes with -50.
                                doFinish(-50);
                            }
                        }
                    }
                }
        );
    }

    /**
     * Handles the cash IC activity's result. A positive code with 'O' at index 12 is converted and
     * returned as the final answer, and -52 is passed through with its message. Any other outcome
     * falls back to the card path through doSignpadProcess, using the IC data already read.
     */
    private ActivityResultLauncher<Intent> getCashIcActivityLauncher() {
        return registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    if (result.getResultCode() == RESULT_OK) {
                        Intent data = result.getData();
                        if (data != null) {
                            int recvCode = data.getIntExtra(GlobalVariable.RECV_CODE, -1);
                            String recvMsg = data.getStringExtra(GlobalVariable.RECV_DATA);
                            // The character at index 12 of the returned message must be 'O' for
                            // the cash IC result to count as success.
                            if (recvCode > 0 && recvMsg.substring(12, 12 + 1).equals("O")) {
                                recvMsg = SpcnVirtualDoc.ConvertCashIc2CardCashIcPreferedMessage(recvMsg);

                                doFinish(recvCode, recvMsg);
                            } else if (recvCode == -52) //리더기 장애
                            {
                                doFinish(-52, recvMsg);
                            } else {
                                // Falling back here continues the card approval with the card data
                                // read before doTryCashIc, so the reader is not asked again.
                                doSignpadProcess();
                            }
                        }
                    }
                }
        );
    }
}
