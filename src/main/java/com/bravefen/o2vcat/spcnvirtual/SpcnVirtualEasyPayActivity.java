/*
 * Runs a single easy-pay (barcode or app card) or face-pay request that arrives by intent, and
 * ends with a result code, plus a response message on success. parseData slices the fixed-width
 * "req_msg" into an EasyPayRequest. doStart then opens barcode entry, runs the Toss front-camera
 * face-pay flow, or goes straight to signing. Every successful path reaches doSignProcess, which
 * may collect a signature before doVanProcess builds the request in GlobalVariable and calls
 * SpcnIcPos. Replies come back through mSpcnListener, and returnResMsg turns a successful IC POS
 * reply into the message given to doFinish.
 */
package com.bravefen.o2vcat.spcnvirtual;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.bravefen.o2vcat.classes.tossfrontcam.TossFrontCamException;
import com.bravefen.o2vcat.classes.tossfrontcam.TossFrontCamUtil;
import com.bravefen.o2vcat.common.CommonUtil;
import com.bravefen.o2vcat.common.ErrorCode;
import com.bravefen.o2vcat.common.GlobalVariable;
import com.bravefen.o2vcat.dialog.BarcodeInputDialog;
import com.bravefen.spcnandroidlib.common.SpcnConstants;
import com.bravefen.spcnandroidlib.common.SpcnIni;

import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;

public class SpcnVirtualEasyPayActivity extends SpcnVirtualBaseActivity
{
    private String TAG = this.getClass().getSimpleName();

    private int requestVersion = 2;
    private String mReqMsg;

    private SpcnVirtualEasyPayActivity mActivity;
    private Context mContext;

    private String mAuthInfo;

    private String mWorkingKey = "AA";
    /**
     * -1 when the "func_id" extra is missing. 1300 and 1302 are approvals and 1301 and 1303 are
     * cancels, while 1302 and 1303 use the face-pay message layout and flow.
     */
    private int mFuncId;
    /**
     * Handed unchanged to SpcnVirtualReversalActivity together with the reversal data of an
     * approval.
     */
    private String mTranUniqueNo = "";

    /**
     * Holds the face-pay subscription so that onDestroy can drop it.
     */
    private CompositeDisposable compositeDisposable = new CompositeDisposable();

    /**
     * Empty unless a signature is captured or a stored one is reused. It is passed to SpcnIcPos
     * with the request.
     */
    private String mSignData = "";

    /**
     * Face-pay result codes that doTossFrontCamProcess gives to doFinish: timeout for the
     * dedicated timeout exception, connection for CONN_FAIL or TIMEOUT error codes, and failure
     * for anything else.
     */
    private static final int ERROR_FACEPAY_FAILURE = -4000;

    private static final int ERROR_FRONTCAM_NOT_CONFIGURED = -4001;

    private static final int ERROR_FRONTCAM_CONNECTION = -4002;

    private static final int ERROR_FACEPAY_TIMEOUT = -4003;
    /**
     * Stays null until parseData succeeds. doStart and every later step read and modify it.
     */
    EasyPayRequest mRequest = null;
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        mContext = this;
        mActivity = this;
        // registerForActivityResult must be called while the activity is being created, before it
        // starts, so the launcher is registered here and not when the dialog is shown.
        barcodeInputLauncher = getBarcodeActivityLauncher();
        initVariable();
    }

    @Override
    protected void onDestroy()
    {
        Log.d(TAG, "Activity 종료 - CompositeDisposable 정리");
        if (compositeDisposable != null && !compositeDisposable.isDisposed())
        {
            // clear() disposes pending subscriptions but keeps the container usable, so a face-pay
            // callback cannot run doSignProcess or doFinish after the activity is gone.
            compositeDisposable.clear();
        }
        super.onDestroy();
    }

    private void initVariable()
    {
        // parseData returns 1 on success or a negative error code, and that code becomes the
        // finish result.
        int parseDataErrCode = parseData();
        if(parseDataErrCode > 0)
        {
            doStart();
        }
        else
        {
            doFinish(parseDataErrCode);
        }
    }

    private void doStart()
    {
        if(mFuncId != 1302 && mFuncId != 1303)
        {
            // With no barcode in the message, the dialog asks for one. Its result returns through
            // barcodeInputLauncher, which continues with doSignProcess.
            if (mRequest.barcode.isEmpty())
            {
                showBarcodeInputDialog("앱카드", "바코드 또는 카드번호를 입력하세요.");
            }
            else
            {
                doSignProcess();
            }
        }
        else
        {
            // Only face-pay type "TO" is handled. Any other type ends with -13.
            if("TO".equals(mRequest.facepayType))
            {
                doTossFrontCamProcess();
            }
            else
            {
                doFinish(-13);
            }
        }
    }

    private void doTossFrontCamProcess()
    {
        // INI 설정에서 토스 프론트캠 시리얼번호 획득
        String tossFrontCamSerialNumber = SpcnIni.read("CONFIG", "TOSS_FRONTCAM_SERIAL", "");
        // The INI default is empty, so a missing key and an empty value both count as not
        // configured.
        if(tossFrontCamSerialNumber.isEmpty())
        {
            Log.e(TAG, "토스 프론트캠 시리얼번호 미설정");
            doFinish(ERROR_FRONTCAM_NOT_CONFIGURED);
            return;
        }

        // Reserved starts with a two-digit item count followed by the item list. A shorter value
        // becomes "00 ", which gives count "00" and an empty list.
        if(mRequest.reserved.length() < 2)
        {
            Log.e(TAG, "상품 정보 형식 오류 - Reserved 필드 길이 부족: " + mRequest.reserved.length());
            mRequest.reserved = String.format("%02d%s", 0, " ");
        }
        String itemCountForList = mRequest.reserved.substring(0, 2);
        // Example: reserved "02Coffee|3000|1;Cake|4500|2" gives count "02" and list
        // "Coffee|3000|1;Cake|4500|2". The count is only checked for being numeric, not against
        // the number of items.
        String itemListForList = mRequest.reserved.length() > 2 ? mRequest.reserved.substring(2).trim() : "";

        // itemCountForList가 숫자 형태인지 확인
        if(!CommonUtil.isNumericString(itemCountForList))
        {
            doFinish(-15, "상품 길이 형식 오류");
            return;
        }

        // itemListForList를 구분자로 split하여 리스트 형태로 변환
        String[] itemList = itemListForList.split(";");
        for(String item : itemList)
        {
            if(item.isEmpty())
            {
                continue;
            }

            // 각 항목도 |로 구분되어서 상품명|상품단가|상품수량 형태로 파싱
            String[] splitedItem = item.split("\\|");
            // Each item must have exactly three fields, with numeric price and quantity. The first
            // bad item ends the activity with -15 and nothing is sent to the camera.
            if(splitedItem.length == 3)
            {
                if(CommonUtil.isNumericString(splitedItem[1]) && CommonUtil.isNumericString(splitedItem[2]))
                {
                    continue; // 조건을 만족한 경우 다음 항목으로 continue
                }
            }

            // 위 조건을 만족하지 못한 경우 에러 처리
            doFinish(-15, "상품 정보 형식 오류");
            return;
        }

        Log.d(TAG, "토스 페이스페이 시작 - 금액: " + mRequest.amount + ", 상품개수: " + itemCountForList + ", 상품정보: " + itemListForList);

        // Amount, count and list go to the front camera as validated. On success the returned
        // token is stored as the barcode, so the rest of the flow treats it like a scanned code.
        Disposable disposable = TossFrontCamUtil.executeFacePayFlow(mContext, tossFrontCamSerialNumber, mRequest.amount, itemCountForList, itemListForList)
            .subscribe(
                // 성공 콜백
                tossToken -> {
                    CommonUtil.WriteLog(1, 0, "페이스페이 완료: 토큰 수신");
                    Log.d(TAG, "페이스페이 완료: 토큰 수신");

                    mRequest.barcode = tossToken;
                    doSignProcess();
                },
                // 에러 콜백
                error -> {
                    Log.e(TAG, "페이스페이 처리 중 오류 발생", error);

                    // The timeout exception is tested first, so it maps to -4003 before the
                    // general TossFrontCamException branch can classify it.
                    if (error instanceof TossFrontCamException.TossFrontCamTimeoutException)
                    {
                        doFinish(ERROR_FACEPAY_TIMEOUT); // -4003
                    }
                    else if (error instanceof TossFrontCamException)
                    {
                        // 연결 실패 또는 타임아웃인 경우
                        TossFrontCamException tossFrontCamException = (TossFrontCamException) error;
                        if("CONN_FAIL".equals(tossFrontCamException.getErrorCode()) || "TIMEOUT".equals(tossFrontCamException.getErrorCode()))
                        {
                            doFinish(ERROR_FRONTCAM_CONNECTION);
                        }
                        else
                        {
                            doFinish(ERROR_FACEPAY_FAILURE, "TossFrontCam: " + tossFrontCamException.getMessage());
                        }
                    }
                    else
                    {
                        doFinish(ERROR_FACEPAY_FAILURE, "TossFrontCam: " + error.getMessage());
                    }
                }
            );
        // The subscription is kept so that onDestroy can cancel a face-pay flow still in progress.
        compositeDisposable.add(disposable);
    }

    private void doVanProcess()
    {
        setCancelListener(false, null);

        int reqLen = 1;
        switch (mFuncId)
        {
            case 1300:
            case 1302:
                // The builder writes the message into GlobalVariable.reqMsg and returns its
                // length. A negative result is replaced with -24 for approvals, and with -25 for
                // cancels below.
                reqLen = SpcnVirtualDoc.makeEasyPayAuthReq(mRequest);
                GlobalVariable.reqLen = reqLen;
                if (reqLen < 0)
                    reqLen = -24;
                break;
            case 1301:
            case 1303:
                // Cancels append "SSAM0015" and the original approval number, left-justified to 15
                // characters, to the added info with "*" as separator. For example, "12345678"
                // becomes "SSAM0015" + "12345678" + seven spaces.
                mRequest.addedInfo = CommonUtil.appendAddtionalInfo(mRequest.addedInfo, String.format("SSAM0015%-15s", mRequest.orgAuthNum), "*");
                reqLen = SpcnVirtualDoc.makeEasyPayCancelReqMsg(mRequest);
                GlobalVariable.reqLen = reqLen;
                if (reqLen < 0)
                    reqLen = -25;
                break;
        }

        if (reqLen < 0)
            doFinish(reqLen);
        CommonUtil.PrintLogcat(new String(GlobalVariable.reqMsg));
        // A positive length means a message was built. It is copied into the reversal buffers
        // first, because returnResMsg later passes those buffers to SpcnVirtualReversalActivity.
        if (reqLen > 0)
        {
            GlobalVariable.mReversalReqLen = GlobalVariable.reqLen;
            System.arraycopy(GlobalVariable.reqMsg, 0, GlobalVariable.mReversalReqMsg, 0, GlobalVariable.reqLen);
            CommonUtil.WriteLog(1,0,"Call SpcnIcPos");
            // The reply arrives asynchronously through mSpcnListener with function id 201 and is
            // handled by receiveEventIcPos.
            GlobalVariable.mSpcnLib.SpcnIcPos(mContext, mSpcnListener, GlobalVariable.reqMsg, GlobalVariable.reqLen, mSignData, "", "", mAuthInfo, mRequest.addedInfo);
        }
        else
        {
            doFinish(reqLen);
        }
    }

    /**
     * A positive result carries the kiosk signature. It is saved to preferences, which lets a
     * later request with sign flag "M" reuse it, and the VAN call follows. Any other result ends
     * with -22.
     */
    private void receiveEventKioskSign(int result, Object data)
    {
        CommonUtil.WriteLog(1, result, "Result SpcnKioskSign");
        if (result > 0)
        {
            mSignData = String.valueOf(data);
            GlobalVariable.mSettingPreference.setSIGN_DATA(mSignData);
            doVanProcess();
        }
        else
        {
            doFinish(-22);
        }
    }

    /**
     * Same handling as the kiosk signature, for sign-pad results delivered with function id 602.
     */
    private void receiveEventSignPadSign(int result, Object data)
    {
        CommonUtil.WriteLog(1, result, "Result SpcnSignPadSign");
        if (result > 0)
        {
            mSignData = String.valueOf(data);
            GlobalVariable.mSettingPreference.setSIGN_DATA(mSignData);
            doVanProcess();
        }
        else
        {
            doFinish(-22);
        }
    }

    private void receiveEventIcPos(int result, Object data)
    {
        CommonUtil.WriteLog(1, result, "Result SpcnIcPos");

        // A positive result is the reply length. The reply string is re-encoded as EUC-KR, and the
        // length is capped at the byte count so the copy stays in bounds. For example, result 400
        // with 380 bytes gives resLen 380.
        if (result > 0)
        {
            try
            {
                GlobalVariable.resMsg = String.valueOf(data).getBytes("EUC-KR");
                GlobalVariable.resLen = Math.min(result, GlobalVariable.resMsg.length);
                GlobalVariable.mReversalResLen = GlobalVariable.resLen;
                System.arraycopy(GlobalVariable.resMsg, 0, GlobalVariable.mReversalResMsg, 0, GlobalVariable.resLen);

                returnResMsg();
            }
            catch (Exception e)
            {
                // An encoding or copy failure is only logged, and doFinish is not called on this
                // path.
                CommonUtil.WriteLogException(e);
            }
        }
        else
        {
            // Negative VAN results are mapped to this activity's codes by
            // ErrorCode.ConvertVanResult.
            doFinish(ErrorCode.ConvertVanResult(result));
        }
    }

    private void returnResMsg()
    {
        try
        {
            String responseMsg = "";
            switch (mFuncId)
            {
                case 1300:
                case 1302:
                    // Face-pay ids 1302 and 1303 use the face-pay response format. The others use
                    // the easy-pay format.
                    if (mFuncId == 1302)
                        responseMsg = SpcnVirtualDoc.makeFacePayResMsg(GlobalVariable.resMsg, GlobalVariable.resLen);
                    else
                        responseMsg = SpcnVirtualDoc.makeEasyPayResMsg(GlobalVariable.resMsg, GlobalVariable.resLen);

                    // Only approvals record reversal data: 45 characters made of the terminal id
                    // from response [2,12), the amount as nine zero-padded digits (15000 becomes
                    // "000015000"), the approval number from [60,80) and the date-time from
                    // [50,56). A response shorter than 80 characters throws and ends with -1.
                    String reversalInfo = "";
                    reversalInfo += CommonUtil.padRight(responseMsg.substring(2, 12), 10);                       //Reversal(0,10)            - TERMID
                    reversalInfo += String.format("%09d", mRequest.amount);                                    //Reversal(10,9)            - AMOUNT
                    reversalInfo += CommonUtil.padRight(responseMsg.substring(60, 80), 20);            //Reversal(19,20)            - AUTHNUM
                    reversalInfo += CommonUtil.padRight(responseMsg.substring(50, 56), 6);                //Reversal(39,6)            - DATETIME
                    SpcnVirtualReversalActivity.setReversalInfo(reversalInfo, GlobalVariable.mReversalReqMsg, GlobalVariable.mReversalReqLen, GlobalVariable.mReversalResMsg, GlobalVariable.mReversalResLen, GlobalVariable.mReversalAuthInfo, mTranUniqueNo);

                    // The shared reversal buffers are wiped once their contents have been handed
                    // to SpcnVirtualReversalActivity.
                    CommonUtil.ClearMemset(GlobalVariable.mReversalReqMsg);
                    CommonUtil.ClearMemset(GlobalVariable.mReversalResMsg);
                    break;
                default:
                    if (mFuncId == 1303)
                        responseMsg = SpcnVirtualDoc.makeFacePayResMsg(GlobalVariable.resMsg, GlobalVariable.resLen);
                    else
                        responseMsg = SpcnVirtualDoc.makeEasyPayResMsg(GlobalVariable.resMsg, GlobalVariable.resLen);
                    break;
            }

            // A successful finish reports the response length as a positive code together with the
            // message.
            doFinish(responseMsg.length(), responseMsg);
        }
        catch (Exception e)
        {
            CommonUtil.WriteLogException(e);
            doFinish(-1);
        }
    }

    private ActivityResultLauncher<Intent> barcodeInputLauncher = null;
    private void showBarcodeInputDialog(String title, String desc)
    {
        Intent intent = new Intent(this, BarcodeInputDialog.class);
        intent.putExtra("titleMsg", title);
        intent.putExtra("descMsg", desc);
        // Input is limited to 24 characters with masking type 1. Only ids 1300 and 1301 reach this
        // dialog, so "C" here means cancel 1301.
        intent.putExtra("maxLen", 24);
        intent.putExtra("termId", mRequest.termId);
        intent.putExtra("amount", mRequest.amount);
        intent.putExtra("maskingType", 1);
        intent.putExtra("tranType", (mFuncId == 1300 ? "A" : "C"));

        barcodeInputLauncher.launch(intent);
    }

    private int parseData()
    {
        // -13 covers a missing func id, a message too short for the substring offsets, and other
        // parse failures. -16 is used only when an amount field is not numeric.
        int errorCode = -13;
        try
        {
            mReqMsg             = getIntent().getStringExtra("req_msg");

            mFuncId             = getIntent().getIntExtra("func_id", -1);
            mTranUniqueNo       = getIntent().getStringExtra("tran_unique_no");

            if (mFuncId < 0)            return errorCode;

            // The id decides which fixed-width layout is applied to req_msg.
            if(mFuncId != 1302 && mFuncId != 1303)
            {
                mRequest = parseEasyPayData();
            }
            else
            {
                mRequest = parseFacePayData();
            }
        }
        catch (StringIndexOutOfBoundsException ste)
        {
            return errorCode;
        }
        catch (NumberFormatException ne)
        {
            return -16;
        }
        catch (Exception e)
        {
            return errorCode;
        }

        // IC reader auth info from preferences is required. With it the method returns 1 and also
        // stores it for reversal; without it the result is -17.
        mAuthInfo = GlobalVariable.mSettingPreference.getIC_READER_AUTH_INFO();
        if (mAuthInfo != null && !mAuthInfo.isEmpty())
        {
            GlobalVariable.mReversalAuthInfo = mAuthInfo;
            return 1;
        }

        return -17;
    }

    private EasyPayRequest parseFacePayData()
    {
        EasyPayRequest request = new EasyPayRequest();
        // The face-pay layout has no barcode field. Amounts are nine digits each at 30–57, added
        // info is 300 characters from 85, and the reserved field runs to 1885, so a shorter
        // message throws StringIndexOutOfBoundsException and parseData returns -13.
        request.type = mReqMsg.substring(0, 2);        // 처리구분
        request.termId = mReqMsg.substring(2, 12).trim();        // 단말기번호
        request.compInfo = mReqMsg.substring(12, 20).trim();        // 회사정보
        request.tranNum = mReqMsg.substring(20, 26).trim();        // 전문고유번호
        request.facepayType = mReqMsg.substring(26, 28).trim();        // 페이스페이 유형 [TO~:토스]
        request.installment = mReqMsg.substring(28, 30).trim();        // 할부기간
        request.amount = Integer.parseInt(mReqMsg.substring(30, 39).trim());        // 거래금액
        request.fee = Integer.parseInt(mReqMsg.substring(39, 48).trim());        // 봉사료
        request.tax = Integer.parseInt(mReqMsg.substring(48, 57).trim());        // 부가세
        request.orgAuthNum = mReqMsg.substring(57, 77).trim();        // 원거래번호
        request.orgAuthDate = mReqMsg.substring(77, 83).trim();        // 원거래일자
        request.isMultiBiz = mReqMsg.substring(83, 84).trim();        // 복수가맹장여부
        request.signFlag = mReqMsg.substring(84, 85).trim();        // 서명여부
        request.addedInfo = mReqMsg.substring(85, 385).trim();        // 추가정보
        request.reserved = mReqMsg.substring(385, 1885).trim();        // 예약필드

        return request;
    }

    private EasyPayRequest parseEasyPayData()
    {
        EasyPayRequest request = new EasyPayRequest();
        // The easy-pay layout carries a 1024-character barcode at 26–1050, which moves every later
        // field. req_msg must be at least 1500 characters long.
        request.type = mReqMsg.substring(0, 2);        // 처리구분
        request.termId = mReqMsg.substring(2, 12).trim();        // 단말기번호
        request.compInfo = mReqMsg.substring(12, 20).trim();        // 회사정보
        request.tranNum = mReqMsg.substring(20, 26).trim();        // 전문고유번호
        request.barcode = mReqMsg.substring(26, 1050).trim();        // 바코드
        request.installment = mReqMsg.substring(1050, 1052).trim();        // 할부기간
        request.amount = Integer.parseInt(mReqMsg.substring(1052, 1061).trim());        // 거래금액
        request.fee = Integer.parseInt(mReqMsg.substring(1061, 1070).trim());        // 봉사료
        request.tax = Integer.parseInt(mReqMsg.substring(1070, 1079).trim());        // 부가세
        request.orgAuthNum = mReqMsg.substring(1079, 1099).trim();        // 원거래번호
        request.orgAuthDate = mReqMsg.substring(1099, 1105).trim();        // 원거래일자
        request.isMultiBiz = mReqMsg.substring(1105, 1106).trim();        // 복수가맹장여부
        request.signFlag = mReqMsg.substring(1106, 1107).trim();        // 서명여부
        request.addedInfo = mReqMsg.substring(1107, 1407).trim();        // 추가정보
        request.reserved = mReqMsg.substring(1407, 1500).trim();        // 예약필드

        return request;
    }

    private ActivityResultLauncher<Intent> getBarcodeActivityLauncher()
    {
        return registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result ->
            {
                // Only RESULT_OK with data is handled. A positive RECV_CODE means a barcode was
                // entered, and any other code ends with -48.
                if (result.getResultCode() == RESULT_OK)
                {
                    Intent data = result.getData();
                    if (data != null)
                    {
                        int errorCode = data.getIntExtra(GlobalVariable.RECV_CODE, -1);
                        String barcodeNumber = data.getStringExtra(GlobalVariable.RECV_DATA);
                        if (errorCode > 0)
                        {
                            mRequest.barcode = barcodeNumber;
                            doSignProcess();
                        }
                        else
                        {
                            doFinish(-48);
                        }
                    }
                }
            }
        );
    }

    private void doSignProcess()
    {
        int noCvmAmount = CommonUtil.getNoCvmAmount(GlobalVariable.mSettingPreference.getNoCvm());
        // A signature is considered only when the no-CVM limit is between 1 and 999999998 and the
        // amount is above it. For example, with a limit of 50000, an amount of 60000 goes to
        // signing while 50000 goes straight to the VAN call.
        if (noCvmAmount > 0 && noCvmAmount < 999999999)
        {
            if (mRequest.amount > noCvmAmount)
            {
                String signPadType = GlobalVariable.mSpcnLib.SpcnGetIni("CONFIG", "SIGNPAD_TYPE");
                CommonUtil.PrintLogcat("O2VCAT", "doSignPadProcess()");
                // With no sign pad type configured, the request is sent without a signature.
                if (signPadType == null || signPadType.isEmpty())
                {
                    doVanProcess();
                    return;
                }

                // Sign flag "C" skips signing. "M" reuses the signature saved by an earlier
                // receive handler. Any other flag falls through to capture a new signature.
                switch (mRequest.signFlag)
                {
                    case "C":
                        doVanProcess();
                        return;
                    case "M":
                        // 저장된 서명 데이터를 사용
                        mSignData = GlobalVariable.mSettingPreference.getSIGN_DATA();
                        doVanProcess();
                        return;
                }

                CommonUtil.PrintLogcat("O2VCAT", "signpadType == " + signPadType);
                // Type 1 uses the kiosk signature screen and types 2 and 3 use the sign pad, each
                // answering through mSpcnListener. Any other number sends without a signature.
                switch (Integer.parseInt(signPadType))
                {
                    case 1:
                        CommonUtil.WriteLog(1,0,"Call SpcnKioskSign");
                        GlobalVariable.mSpcnLib.SpcnKioskSign(mContext, mSpcnListener);
                        break;
                    case 2:
                    case 3:
                        CommonUtil.WriteLog(1,0,"Call SpcnSignPadSign");
                        try
                        {
                            // Blocks the calling thread for 300 ms before the sign pad call.
                            Thread.sleep(300);
                        }
                        catch (InterruptedException e)
                        {
                            e.printStackTrace();
                        }
                        CommonUtil.PrintLogcat("O2VCAT", "Call SpcnSignPadSign");
                        GlobalVariable.mSpcnLib.SpcnSignPadSign(mContext, mSpcnListener);
                        break;
                    default:
                        doVanProcess();
                        break;
                }
            }
            else
            {
                doVanProcess();
            }
        }
        else
        {
            doVanProcess();
        }
    }

    /**
     * Plain field holder filled by the parsers and then modified along the flow: the barcode is
     * replaced by dialog input or the face-pay token, the added info gets the cancel suffix, and
     * the reserved field may be normalised. facepayType is set only by the face-pay parser.
     */
    public static class EasyPayRequest
    {
        String type;
        String termId;
        String compInfo;
        String tranNum;
        String barcode;
        String facepayType;
        String installment;
        int        amount;
        int        fee, tax;
        String orgAuthNum;
        String orgAuthDate;
        String isMultiBiz;
        String signFlag;
        String addedInfo;
        String reserved;
    }

    /**
     * Routes library results by function id: 301 is the kiosk signature, 602 the sign pad and 201
     * the IC POS reply. Other ids are ignored, and progress text and remaining time go to the base
     * activity's display methods.
     */
    private SpcnConstants.SpcnEventListener mSpcnListener = new SpcnConstants.SpcnEventListener()
    {
        @Override
        public void onEventResultData(int funcId, int recvCode, Object data)
        {
            Log.d(TAG, "onEventResultData: " + String.format("funcId = %d, recvCode = %d", funcId,recvCode));
            switch (funcId)
            {
                case 301:   // 키오스크 서명
                    receiveEventKioskSign(recvCode, data);
                    break;
                case 602:   // 서명패드 서명
                    receiveEventSignPadSign(recvCode, data);
                    break;
                case 201:   // IC POS 응답
                    receiveEventIcPos(recvCode, data);
                    break;
            }
        }

        @Override
        public void onEventProgressMsg(String progressMsg)
        {
            alertMessage(progressMsg);
        }

        @Override
        public void onEventDisplayTimeRemain(int remainTime)
        {
            displayRemainTime(remainTime);
        }
    };
}
