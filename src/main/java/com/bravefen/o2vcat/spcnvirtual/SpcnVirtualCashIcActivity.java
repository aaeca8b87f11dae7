/*
 * Runs one cash IC card transaction as a chain of steps that are sent as messages to a main-looper
 * Handler. Each step starts an asynchronous library call or dialog. Its result comes back to
 * mSpcnListener, which stores the data in mCashIcContext and posts the next step. The chain parses
 * the request, fetches a KFTC random number, and reads the card. A card reporting more than one
 * account then goes through a 6-digit card PIN, the account list and a selection dialog. Every
 * path then takes a 4-digit account PIN (or a fixed PIN block for simple transactions), reads the
 * card data, and sends a VAN request chosen by the function id. Request and response bytes pass
 * through shared GlobalVariable buffers, and a purchase's buffers are kept for reversal.
 */
package com.bravefen.o2vcat.spcnvirtual;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;

import com.bravefen.o2vcat.R;
import com.bravefen.o2vcat.common.CommonUtil;
import com.bravefen.o2vcat.common.ErrorCode;
import com.bravefen.o2vcat.common.GlobalVariable;
import com.bravefen.spcnandroidlib.common.SpcnConstants;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

/**
 * Relies on the inherited helpers alertMessage, doFinish, setCancelListener, isCancelable and
 * displayRemainTime, and on the shared GlobalVariable.mSpcnLib instance for all reader, PIN and
 * VAN calls.
 */
public class SpcnVirtualCashIcActivity extends SpcnVirtualBaseActivity {
    /**
     * Step ids are used as Message.what values. Steps 2 to 4 run only when the card reports more
     * than one account; otherwise the chain goes from CARD_READ straight to
     * GET_ACCOUNT_PASSWORD_4.
     */
    private final static int CASHIC_STEP_GET_KFTC_RANDOM = 0;
    private final static int CASHIC_STEP_CARD_READ = 1;
    private final static int CASHIC_STEP_GET_CARD_PASSWORD_6 = 2;
    private final static int CASHIC_STEP_GET_ACCOUNT_LIST = 3;
    private final static int CASHIC_STEP_SEL_ACCOUNT = 4;
    private final static int CASHIC_STEP_GET_ACCOUNT_PASSWORD_4 = 5;
    private final static int CASHIC_STEP_GET_DATA = 6;
    private final static int CASHIC_STEP_REQUEST_APPROVAL = 7;

    /**
     * Per-transaction state: request fields filled once by putRequest, plus values each step
     * result writes for later steps.
     */
    private static class CashIcContext {
        String type;
        String termId;
        int amount;
        int fee;
        int tax;
        String orgAuthNum;
        String orgAuthDate;
        boolean isSimpleTran;
        String addedInfo;

        /**
         * Set by the handler to the step being handled; receivedPinblock reads it to decide
         * whether a PIN result is the card PIN or the account PIN.
         */
        int current;
        /**
         * Filled only on the multi-account path and sent with the account list request; it stays
         * empty on the single-account path.
         */
        String cardPassword = "";
        String kftcRandomNumber;
        String terminalRandomNumber;
        int accountQty;
        String[] accountList;
        /**
         * Index 0 is sent to GetData on the single-account path, and the selection dialog
         * preselects it.
         */
        int selectedAccountIdx = 0;
        String accountPassword = "";
        String issuerCode = "";
        String cardSerialNo = "";
        String trackIII = "";
        String encData = "";

        /**
         * Set by the cancel button or the account dialog's cancel; the handler checks it before
         * each step, so a cancel takes effect when the next step message is handled.
         */
        boolean inCanceled = false;

        /**
         * The terminal random number is "SO" followed by the current time; it feeds PIN encryption
         * and every card reader call in this transaction.
         */
        public CashIcContext() {
            terminalRandomNumber = "SO" + CommonUtil.getCurrentTime();
        }

        /**
         * Parses the fixed-width request: 2 chars type, 10 terminal id, 9 amount, 9 fee, 9 tax, 13
         * original auth number, 8 original auth date, 1 simple flag ('Y' means true), then up to
         * 300 chars of added info. For example, amount field "000001500" parses to 1500. Returns 1
         * on success, -13 if the string is too short, and -16 if a numeric field is not a number.
         */
        public int putRequest(String requestStr) {
            try {
                type = requestStr.substring(0, 2);
                termId = requestStr.substring(2, 12).trim();
                amount = Integer.parseInt(requestStr.substring(12, 21).trim());
                fee = Integer.parseInt(requestStr.substring(21, 30).trim());
                tax = Integer.parseInt(requestStr.substring(30, 39).trim());
                orgAuthNum = requestStr.substring(39, 52).trim();
                orgAuthDate = requestStr.substring(52, 60).trim();
                // A request of exactly 61 chars passes and gives empty addedInfo; one of 60 chars
                // fails here and returns -13.
                isSimpleTran = requestStr.charAt(60) == 'Y';
                // Math.min caps the read at char 361, so anything after the 300 chars of added
                // info is ignored.
                addedInfo = requestStr.substring(61, Math.min(requestStr.length(), 61 + 300)).trim();

                CommonUtil.WriteLog(1, 0, String.format("현금IC 거래 시작[거래구분 : %s, 거래금액 : %s, 간소화거래 여부 : %s]", type, amount, isSimpleTran));
                return 1;
            } catch (StringIndexOutOfBoundsException e) {
                return -13;
            } catch (NumberFormatException e) {
                return -16;
            } catch (Exception e) {
                return -13;
            }
        }
    }

    /**
     * Slices the byte response into contiguous fixed fields from byte 7 through byte 175; only
     * status and account are read afterwards, in getKftcRandomNumber.
     */
    private static class VanResponseCashIcInquiryBalance {
        String termId = "";
        String compInfo = "";
        String tranNo = "";
        String status = "";
        String approvalDate = "";
        String message1 = "";
        String message2 = "";
        String message3 = "";
        String message4 = "";
        String tranUniqueNo = "";
        String issuerName = "";
        String issuerCode = "";
        String account = "";
        String reserved = "";

        public VanResponseCashIcInquiryBalance(byte[] resMsg) {
            termId = CommonUtil.getSpcnByteArrByLength(resMsg, 7, 10);
            compInfo = CommonUtil.getSpcnByteArrByLength(resMsg, 17, 8);
            tranNo = CommonUtil.getSpcnByteArrByLength(resMsg, 25, 6);
            status = CommonUtil.getSpcnByteArrByLength(resMsg, 31, 1);
            approvalDate = CommonUtil.getSpcnByteArrByLength(resMsg, 32, 10);
            message1 = CommonUtil.getSpcnByteArrByLength(resMsg, 42, 16);
            message2 = CommonUtil.getSpcnByteArrByLength(resMsg, 58, 16);
            message3 = CommonUtil.getSpcnByteArrByLength(resMsg, 74, 16);
            message4 = CommonUtil.getSpcnByteArrByLength(resMsg, 90, 16);
            tranUniqueNo = CommonUtil.getSpcnByteArrByLength(resMsg, 106, 13);
            issuerName = CommonUtil.getSpcnByteArrByLength(resMsg, 119, 16);
            issuerCode = CommonUtil.getSpcnByteArrByLength(resMsg, 135, 7);
            account = CommonUtil.getSpcnByteArrByLength(resMsg, 142, 32);
            reserved = CommonUtil.getSpcnByteArrByLength(resMsg, 174, 2);
        }
    }

    private String TAG = getClass().getSimpleName();

    private Context mContext;
    private SpcnVirtualEasyPayActivity mActivity;

    /**
     * mReqMsg, mFuncId and mTranUniqueNo come from the starting intent; mFuncId picks the VAN
     * request builder, and mTranUniqueNo goes into the reversal record.
     */
    private String mReqMsg;
    private int mFuncId;
    private String mTranUniqueNo = "";

    /**
     * mSignData is passed unchanged to SpcnIcPos as the signature argument of the approval
     * request.
     */
    private String mSignData = "";
    /**
     * Copied from the IC_READER_AUTH_INFO preference in parseData; the transaction does not start
     * without it.
     */
    private String mAuthInfo;

    CashIcContext mCashIcContext = new CashIcContext();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;

        // Starts step 0 if parseData returns a positive value; otherwise ends at once with its
        // code (-13 or -17).
        initVariable();
    }

    private void initVariable() {
        int ret = parseData();
        if (ret > 0) {
            doStart();
        } else {
            doFinish(ret);
        }
    }

    private void doStart() {
        mHandler.sendEmptyMessage(CASHIC_STEP_GET_KFTC_RANDOM);
    }

    /**
     * Posting each step through this handler, rather than calling it directly, lets the listener
     * callback return before the next step starts. It also puts the cancel check between every
     * pair of steps; a cancelled transaction ends with -301.
     */
    Handler mHandler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            mCashIcContext.current = msg.what;

            if (mCashIcContext.inCanceled) {
                doFinish(-301);
                return true;
            }
            switch(msg.what) {
                case CASHIC_STEP_GET_KFTC_RANDOM:
                    CommonUtil.WriteLog(1, 0, "Download KTFC Random");
                    getKftcRandomNumber();
                    break;
                case CASHIC_STEP_CARD_READ:
                    CommonUtil.WriteLog(1, 0, "Call SpcnIcReaderCashIcRead");
                    readCashIcCard();
                    break;
                case CASHIC_STEP_GET_CARD_PASSWORD_6: {
                    CommonUtil.WriteLog(1, 0, "Request Card Password (6)");
                    // SIGNPAD_TYPE 2 or 3 sends PIN entry to the sign pad, and any other value
                    // uses the kiosk PIN screen.
                    String signType = GlobalVariable.mSpcnLib.SpcnGetIni("CONFIG", "SIGNPAD_TYPE");
                    if ("2".equals(signType) || "3".equals(signType)) {
                        alertMessage("비밀번호 입력 대기 중");
                        GlobalVariable.mSpcnLib.SpcnSignPadPin(mContext, mSpcnListener, "비밀번호(6자리) ", mCashIcContext.terminalRandomNumber, 6);
                    } else {
                        GlobalVariable.mSpcnLib.SpcnKioskPin(mContext, mSpcnListener, "비밀번호", "비밀번호를 입력하세요(6자리)", mCashIcContext.terminalRandomNumber, 6);
                    }
                    break;
                }
                case CASHIC_STEP_GET_ACCOUNT_LIST:
                    CommonUtil.WriteLog(1, 0, "Call SpcnIcReaderCashIcGetAccounts");
                    // Needs the 6-digit card PIN stored by receivedPinblock; the result returns as
                    // funcType 416.
                    GlobalVariable.mSpcnLib.SpcnIcReaderCashIcGetAccounts(mContext, mSpcnListener, mCashIcContext.termId, mCashIcContext.terminalRandomNumber, "83", "YOUR_CASHIC_KEY", mCashIcContext.cardPassword);
                    break;
                case CASHIC_STEP_SEL_ACCOUNT:
                    CommonUtil.WriteLog(1, 0, "Show Select Account Dialog("+ mCashIcContext.accountQty + ")");
                    showSelAccountDialog();
                    break;
                // In a simple transaction no prompt is shown: "0000" is encrypted with the
                // terminal random number into a 16-byte PIN block, which is stored as the account
                // password before moving directly to GET_DATA.
                case CASHIC_STEP_GET_ACCOUNT_PASSWORD_4:
                    if (mCashIcContext.isSimpleTran) {
                        byte[] encodedPinBlock = new byte[16];
                        GlobalVariable.mSpcnLib.SpcnEncryptPinBlock(encodedPinBlock, "0000".getBytes(), mCashIcContext.terminalRandomNumber.getBytes());
                        mCashIcContext.accountPassword = new String(encodedPinBlock);
                        mHandler.sendEmptyMessage(CASHIC_STEP_GET_DATA);
                    } else {
                        CommonUtil.WriteLog(1, 0, "Request Card Password (4)");
                        String signType = GlobalVariable.mSpcnLib.SpcnGetIni("CONFIG", "SIGNPAD_TYPE");
                        if ("2".equals(signType) || "3".equals(signType)) {
                            alertMessage("비밀번호 입력 대기 중");
                            GlobalVariable.mSpcnLib.SpcnSignPadPin(mContext, mSpcnListener, "비밀번호(4자리) ", mCashIcContext.terminalRandomNumber, 4);
                        } else {
                            GlobalVariable.mSpcnLib.SpcnKioskPin(mContext, mSpcnListener, "비밀번호", "비밀번호를 입력하세요(4자리)", mCashIcContext.terminalRandomNumber, 4);
                        }
                    }
                    break;
                case CASHIC_STEP_GET_DATA:
                    CommonUtil.WriteLog(1, 0, "Call SpcnIcReaderCashIcGetData");
                    // Sends both random numbers, the account PIN block and the chosen account
                    // index; the result returns as funcType 417.
                    GlobalVariable.mSpcnLib.SpcnIcReaderCashIcGetData(mContext, mSpcnListener, mCashIcContext.termId, mCashIcContext.kftcRandomNumber, mCashIcContext.terminalRandomNumber, "83", "YOUR_CASHIC_KEY", mCashIcContext.accountPassword, mCashIcContext.selectedAccountIdx);
                    break;
                case CASHIC_STEP_REQUEST_APPROVAL:
                    doVanProcess();
                    break;
            }
            return true;
        }

        // The dialog cannot be dismissed by back or an outside touch, so only its buttons move the
        // chain on. Tapping an item only updates selectedAccountIdx; confirm posts the 4-digit PIN
        // step. Cancel sets inCanceled and posts doFinish(-118) so the finish runs after the
        // dialog callback returns.
        private void showSelAccountDialog() {
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            builder.setTitle("복수 계좌 선택").setCancelable(false)
                    .setSingleChoiceItems(mCashIcContext.accountList, 0, (dialog, which) -> {
                        mCashIcContext.selectedAccountIdx = which;
                    }).setPositiveButton("확인", (dialog, which) -> {
                        Log.d(TAG, "showSelAccountDialog: " + mCashIcContext.selectedAccountIdx);
                        CommonUtil.WriteLog(1, 0, "Selected Account (idx = "+mCashIcContext.selectedAccountIdx+")");
                        mHandler.sendEmptyMessage(CASHIC_STEP_GET_ACCOUNT_PASSWORD_4);
                        dialog.dismiss();
                    }).setNegativeButton("취소", (dialog, which) -> {
                        mCashIcContext.inCanceled = true;
                        mHandler.post(() -> {
                            doFinish(-118, "계좌 선택 취소");
                        });
                        dialog.dismiss();
                    });
            AlertDialog alertDialog = builder.create();
            alertDialog.show();

        }
    });

    /**
     * Routes each library result by funcType: 201 is the VAN approval response, 415 card read, 416
     * account list, 417 card data, and 303 or 603 a PIN block. Any other funcType is ignored.
     */
    private final SpcnConstants.SpcnEventListener mSpcnListener = new SpcnConstants.SpcnEventListener() {
        @Override
        public void onEventResultData(int funcType, int retCode, Object objData) {
            Log.d(TAG, "onEventResultData: " + String.format("funcId = %d, recvCode = %d", funcType, retCode));

            switch (funcType) {
                case 201:
                    receiveEventIcPos(retCode, objData);
                    break;
                case 415:
                    CommonUtil.WriteLog(1, 0, "Result SpcnIcReaderCashIcRead");
                    receiveCashIcRead(retCode, objData);
                    break;
                case 416:
                    CommonUtil.WriteLog(1, 0, "Result SpcnIcReaderCashIcGetAccounts");
                    receiveGetAccounts(retCode, objData);
                    break;
                case 417:
                    CommonUtil.WriteLog(1, 0, "Result SpcnIcReaderCashIcGetData");
                    receiveCashIcGetData(retCode, objData);
                    break;
                case 303:
                case 603:
                    CommonUtil.WriteLog(1, 0, "Received Password Input");
                    receivedPinblock(retCode, objData);
                    break;
            }
        }

        private void receiveGetAccounts(int retCode, Object objData) {
            if (0 < retCode) {
                String rawResult = String.valueOf(objData);

                if (rawResult.startsWith("00")) {
                    mCashIcContext.accountList = Arrays.stream(rawResult.substring(4, 183).split("\\u001e")).map(part -> part.substring(1)).toArray(String[]::new);
                    mHandler.sendEmptyMessage(CASHIC_STEP_SEL_ACCOUNT);
                } else {
                    doFinish(-20);
                }
            } else {
                doFinish(-21);
            }
        }

        // Reads fixed fields from a "00" result: chars 2-4 are the issuer code (3), 5-20 the card
        // serial (16), 21-50 track III (30) and 51-182 the encrypted data (132). These feed the
        // VAN request. Error codes match receiveGetAccounts.
        private void receiveCashIcGetData(int retCode, Object objData) {
            if (0 < retCode) {
                String rawResult = String.valueOf(objData);

                if (rawResult.startsWith("00")) {
                    mCashIcContext.issuerCode = rawResult.substring(2, 5);
                    mCashIcContext.cardSerialNo = rawResult.substring(5, 21);
                    mCashIcContext.trackIII = rawResult.substring(21, 51);
                    mCashIcContext.encData = rawResult.substring(51, 183);
                    mHandler.sendEmptyMessage(CASHIC_STEP_REQUEST_APPROVAL);
                } else {
                    doFinish(-20);
                }
            } else {
                doFinish(-21);
            }
        }

        // The PIN is routed by the step that requested it; this works because no other step is
        // posted while PIN entry is pending. A result that arrives while current is any other step
        // is dropped. A failed entry ends with -23.
        private void receivedPinblock(int retCode, Object objData) {
            if (0 < retCode) {
                if (mCashIcContext.current == CASHIC_STEP_GET_ACCOUNT_PASSWORD_4) {
                    mCashIcContext.accountPassword = (String) objData;
                    mHandler.sendEmptyMessage(CASHIC_STEP_GET_DATA);
                } else if (mCashIcContext.current == CASHIC_STEP_GET_CARD_PASSWORD_6) {
                    mCashIcContext.cardPassword = (String) objData;
                    mHandler.sendEmptyMessage(CASHIC_STEP_GET_ACCOUNT_LIST);
                }
            } else {
                doFinish(-23);
            }

        }

        // Chars 2-3 of a "00" result are the account count. For "0002..." the count is 2, so the
        // 6-digit card PIN comes first; for "0001", or "0000", it goes straight to the 4-digit
        // account PIN. A non-numeric count ends with -20.
        private void receiveCashIcRead(int retCode, Object objData) {
            if (0 < retCode) {
                String rawResult = String.valueOf(objData);

                if (rawResult.startsWith("00")) {
                    alertMessage("카드 처리 중. 카드를 제거하지 마십시오.");

                    try {
                        mCashIcContext.accountQty = Integer.parseInt(rawResult.substring(2, 4));
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                        doFinish(-20);
                        return;
                    }

                    if (1 < mCashIcContext.accountQty) {    // 복수 계좌 존재
                        mHandler.sendEmptyMessage(CASHIC_STEP_GET_CARD_PASSWORD_6);
                    } else {
                        mHandler.sendEmptyMessage(CASHIC_STEP_GET_ACCOUNT_PASSWORD_4);
                    }
                } else {
                    doFinish(-20);
                }
            } else {
                doFinish(-21);
            }
        }

        @Override
        public void onEventProgressMsg(String msg) {
            alertMessage(msg);
        }

        @Override
        public void onEventDisplayTimeRemain(int sec) {
            displayRemainTime(sec);
        }
    };

    /**
     * Sends a "C1" inquiry through SpcnIcPos with its own listener, separate from mSpcnListener.
     * On status "O", the 32-byte account field becomes the KFTC random number and the card read
     * starts. Any other status, or a non-positive recvCode, ends with the converted VAN code.
     */
    private void getKftcRandomNumber() {
        alertMessage("현금IC 금결원 난수 수신 중");

        SpcnVirtualDoc.makeCashIcInquiryBalance(mCashIcContext.termId, "", "", "", "", "", "", "C1");

        GlobalVariable.mSpcnLib.SpcnIcPos(this, new SpcnConstants.SpcnEventListener() {
            @Override
            public void onEventResultData(int type, int recvCode, Object data) {
                if (recvCode > 0) {
                    try {
                        GlobalVariable.resMsg = String.valueOf(data).getBytes("EUC-KR");   // VAN 응답은 "EUC-KR" 로 변환
                    } catch (UnsupportedEncodingException e) {
                        throw new RuntimeException(e);
                    }
                    // Bounds the length by the actual byte count, in case recvCode exceeds the
                    // converted bytes.
                    GlobalVariable.resLen = Math.min(recvCode, GlobalVariable.resMsg.length);

                    VanResponseCashIcInquiryBalance res = new VanResponseCashIcInquiryBalance(GlobalVariable.resMsg);

                    // Lengths are reset and both buffers cleared once the response is parsed; res
                    // already holds its own String copies of the fields.
                    GlobalVariable.reqLen = 0;
                    GlobalVariable.resLen = 0;

                    CommonUtil.ClearMemset(GlobalVariable.reqMsg);
                    CommonUtil.ClearMemset(GlobalVariable.resMsg);

                    if (res.status.equals("O")) {
                        mCashIcContext.kftcRandomNumber = res.account;
                        mHandler.sendEmptyMessage(CASHIC_STEP_CARD_READ);
                    } else {
                        doFinish(ErrorCode.ConvertVanResult(recvCode));
                    }

                } else {
                    doFinish(ErrorCode.ConvertVanResult(recvCode));
                }
            }

            @Override
            public void onEventProgressMsg(String msg) {

            }
        }, GlobalVariable.reqMsg, GlobalVariable.reqLen, "", "", "", mAuthInfo);
    }

    /**
     * The cancel button is active only while waiting for the card. The reader call is posted so it
     * starts after the current handler message finishes.
     */
    private void readCashIcCard() {
        setCancelListener(true, cancelListener);

        alertMessage("현금IC 카드를 읽혀주세요.");

        mHandler.post(() -> {
            GlobalVariable.mSpcnLib.SpcnIcReaderCashIcRead(this, mSpcnListener, mCashIcContext.termId);
        });
    }

    /**
     * Each builder's return value is stored in GlobalVariable.reqLen and used as the request
     * length. An unknown function id returns -13, which doVanProcess turns into -24.
     */
    private int makeVanRequestMsg(int funcType, CashIcContext cic) {
        if (funcType == 400) {                 // 현금IC 구매
            return GlobalVariable.reqLen = SpcnVirtualDoc.makeCashIcPurchase(cic.termId, "", "", cic.encData, cic.trackIII, cic.cardSerialNo, cic.issuerCode, cic.isSimpleTran, cic.amount, cic.tax, cic.fee, "C2", cic.addedInfo);
        } else if (funcType == 401) {            // 현금IC 환불
            return GlobalVariable.reqLen = SpcnVirtualDoc.makeCashIcRefund(cic.termId, "", "", cic.encData, cic.trackIII, cic.cardSerialNo, cic.amount, cic.tax, cic.fee, cic.orgAuthNum, cic.orgAuthDate, "C2", cic.addedInfo);
        } else if (funcType == 402) {    // 현금IC 계좌 잔액 조회
            return GlobalVariable.reqLen = SpcnVirtualDoc.makeCashIcInquiryBalance(cic.termId, "", "", cic.encData, cic.trackIII, cic.cardSerialNo, cic.issuerCode, "C2");
        } else if (funcType == 403) {     // 현금IC 거래 결과 조회(정상)
            return GlobalVariable.reqLen = SpcnVirtualDoc.makeCashIcInquiryResult(true, cic.termId, "", "", cic.trackIII, cic.cardSerialNo, cic.amount, cic.tax, cic.fee, cic.orgAuthNum, cic.orgAuthDate, cic.addedInfo);
        } else if (funcType == 404) {      // 현금IC 거래 결과 조회(오류)
            return GlobalVariable.reqLen = SpcnVirtualDoc.makeCashIcInquiryResult(false, cic.termId, "", "", cic.trackIII, cic.cardSerialNo, cic.amount, cic.tax, cic.fee, cic.orgAuthNum, cic.orgAuthDate, cic.addedInfo);
        } else {
            return -13;
        }
    }

    /**
     * Disables cancel once the approval request is built. Copies the request into the reversal
     * buffers before sending; returnResMsg passes that copy to setReversalInfo for purchases. The
     * response arrives at mSpcnListener as funcType 201.
     */
    private void doVanProcess() {
        setCancelListener(false, null);
        int ret = makeVanRequestMsg(mFuncId, mCashIcContext);

        if (ret > 0) {
            GlobalVariable.mReversalReqLen = GlobalVariable.reqLen;
            System.arraycopy(GlobalVariable.reqMsg, 0, GlobalVariable.mReversalReqMsg, 0, GlobalVariable.reqLen);

            CommonUtil.WriteLog(1, 0, "Call SpcnIcPos");
            GlobalVariable.mSpcnLib.SpcnIcPos(mContext, mSpcnListener, GlobalVariable.reqMsg, GlobalVariable.reqLen, mSignData, "", "", mAuthInfo, "");
        } else {
            doFinish(-24);
        }
    }

    /**
     * The response is converted to EUC-KR bytes and copied into the reversal response buffer
     * before returnResMsg runs. A non-positive recvCode ends with the converted VAN code.
     */
    private void receiveEventIcPos(int recvCode, Object data) {
        CommonUtil.WriteLog(1, recvCode, "Result SpcnIcPos");

        if (recvCode > 0) {
            try {
                GlobalVariable.resMsg = String.valueOf(data).getBytes("EUC-KR");   // VAN 응답은 "EUC-KR" 로 변환
                GlobalVariable.resLen = Math.min(recvCode, GlobalVariable.resMsg.length);
                GlobalVariable.mReversalResLen = GlobalVariable.resLen;
                System.arraycopy(GlobalVariable.resMsg, 0, GlobalVariable.mReversalResMsg, 0, GlobalVariable.resLen);

                returnResMsg();
            } catch (Exception e) {
                CommonUtil.WriteLogException(e);
            }
        } else {
            doFinish(ErrorCode.ConvertVanResult(recvCode));
        }
    }

    /**
     * The returned code is the length of the built response string. For example, a 200-char
     * response finishes with code 200, so any non-empty response counts as success. Any exception
     * ends with -1.
     */
    private void returnResMsg() {
        try {
            String respResult = SpcnVirtualDoc.makeCashIcResMsg(GlobalVariable.resMsg, GlobalVariable.resLen);
            int respResultCode = respResult.length();
            // Reversal info is recorded only for purchases (400). The amount is zero-padded to 9
            // digits, so 1500 becomes "000001500". EUC-KR bytes 60 to 73 are padded to 20, and
            // bytes 50 to 56 to 6.
            if (mFuncId == 400) {
                byte[] respBytes = respResult.getBytes("EUC-KR");
                String strSplitRespResultMessage = "";
                // The reversal summary is 45 chars in all: 10 from response chars 2-11, 9 amount
                // digits, 20 and 6 from the byte slices.
                strSplitRespResultMessage += CommonUtil.padRight(respResult.substring(2, 12), 10);
                strSplitRespResultMessage += String.format("%09d", mCashIcContext.amount);
                strSplitRespResultMessage += CommonUtil.padRight(CommonUtil.getSpcnByteArrByLength(respBytes, 60, 13), 20);
                strSplitRespResultMessage += CommonUtil.padRight(CommonUtil.getSpcnByteArrByLength(respBytes, 50, 6), 6);

                SpcnVirtualReversalActivity.setReversalInfo(strSplitRespResultMessage, GlobalVariable.mReversalReqMsg,
                        GlobalVariable.mReversalReqLen, GlobalVariable.mReversalResMsg, GlobalVariable.mReversalResLen,
                        GlobalVariable.mReversalAuthInfo, mTranUniqueNo);
                // Only the request copy is cleared after setReversalInfo receives it; the response
                // copy stays in mReversalResMsg.
                CommonUtil.ClearMemset(GlobalVariable.mReversalReqMsg);
            }

            doFinish(respResultCode, respResult);
        } catch (Exception e) {
            CommonUtil.WriteLogException(e);
            doFinish(-1);
        }
    }

    /**
     * A missing func_id defaults to -1 and fails with -13. Both putRequest failures (-13 or -16)
     * are reported as -13. A null or empty auth info returns -17. On success the auth info is also
     * stored for reversal use.
     */
    private int parseData() {
        int ret;

        mReqMsg = getIntent().getStringExtra("req_msg");
        mFuncId = getIntent().getIntExtra("func_id", -1);
        mTranUniqueNo = getIntent().getStringExtra("tran_unique_no");

        if (0 > mFuncId) {
            return -13;
        }

        ret = mCashIcContext.putRequest(mReqMsg);
        if (ret < 0) {
            return -13;
        }

        String vanAuthInfo = GlobalVariable.mSettingPreference.getIC_READER_AUTH_INFO();

        if (vanAuthInfo == null || vanAuthInfo.isEmpty()) {
            return -17;
        }

        mAuthInfo = vanAuthInfo;
        GlobalVariable.mReversalAuthInfo = mAuthInfo;

        return 1;
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Re-initialises the reader with "F" each time the activity stops, using mSpcnListener for
        // the result.
        GlobalVariable.mSpcnLib.SpcnIcReaderInit(mContext, mSpcnListener, "F");
    }

    /**
     * Reacts only to the cancel button or the dialog area, and only while isCancelable allows it.
     * Removing the listener first keeps a second tap from cancelling twice. SpcnLibCancel stops
     * the pending library call, and inCanceled makes the next handled step finish with -301.
     */
    public View.OnClickListener cancelListener = btnCancelListener -> {
        int id = btnCancelListener.getId();
        if (id == R.id.btn_cancel || id == R.id.rl_dialog) {
            if (isCancelable()) {
                setCancelListener(false, null);

                CommonUtil.WriteLog(1, 0, "Call SpcnLibCancel - Dialog Click");
                GlobalVariable.mSpcnLib.SpcnLibCancel();
                mCashIcContext.inCanceled = true;
            }
        }
    };
}
