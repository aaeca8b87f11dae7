/*
 * Sends payment-related request messages to a remote server through the native RequestApproval
 * call and reports each outcome to a listener. The shared buffers in GlobalVariable hold every
 * request and response. Each public entry point first reloads server and log settings with
 * loadIniOptions. It then builds the outgoing message into GlobalVariable.reqMsg and sends it,
 * either synchronously for the daily download or on an AsyncTask whose onPostExecute interprets
 * the reply. setDownloadInfo stores a per-terminal download record, and checkDownloadInfo demands
 * that record before many transaction codes may be sent. Results reach the caller through
 * doFinish, except where a reply code starts a delayed re-inquiry, a confirmation dialog or a
 * forced reversal.
 */
package com.bravefen.spcnandroidlib.van;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;

import com.bravefen.spcnandroidlib.common.ByteArrayUtil;
import com.bravefen.spcnandroidlib.common.CommonUtil;
import com.bravefen.spcnandroidlib.common.ErrorCode;
import com.bravefen.spcnandroidlib.common.GlobalVariable;
import com.bravefen.spcnandroidlib.common.SpcnBase64;
import com.bravefen.spcnandroidlib.common.SpcnConstants;
import com.bravefen.spcnandroidlib.common.SpcnIni;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class SpcnVan {
    /**
     * Parsed from LOG_USE, or 1 when that value is missing or not numeric. It is forced to 0 when
     * LOG_PATH is absent.
     */
    private int mLogUse;
    private String mLogPath = "";
    private String mAuthInfo;
    private String mServerIP;
    private int mServerPort;

    /**
     * The POS request exactly as passed to SpcnIcPos, together with the caller-supplied length.
     * The length is never checked against the array size.
     */
    private byte[] mPosReqMsg;
    private int mPosReqMsgLen;
    private String mSignData;
    private String mIcData;
    private String mOilData;
    private String mAdditionalInfo;
    /**
     * Set by _SpcnReversal to 1 when request bytes 31-32 read "SP". It chooses offset 35 instead
     * of 31 for the one-character status both before sending and in SpcnReversalTask. The task
     * reads the value left by the latest reversal call on this instance.
     */
    private int mIsSecu;

    /**
     * This field is public and can be replaced temporarily by the 80G0 retry branch;
     * mListener_backup keeps the original so the wrapper can forward to it and restore it.
     */
    public SpcnConstants.SpcnEventListener mListener;
    public SpcnConstants.SpcnEventListener mListener_backup;
    private int mFuncId;
    private Context mContext;

    /**
     * Only stores its arguments. Server and log settings are read again at the start of each
     * public call, so INI changes take effect on the next call.
     */
    public SpcnVan(Context context, SpcnConstants.SpcnEventListener _listener, int _func_id) {
        mListener = _listener;
        mFuncId = _func_id;
        mContext = context;
    }


    /**
     * Runs on the calling thread and blocks until the native call returns. It never calls
     * doFinish, so the listener hears nothing from it, whether it succeeds or fails.
     */
    public void SpcnIcDailyDownload(String spcn_cat_id, String business_no) {
        int iRet;
        String strUniqueNo;

        loadIniOptions();
        // A negative result ends the method silently, with nothing sent and no log entry.
        // Otherwise the request sent below is whatever GlobalVariable.reqMsg and reqLen hold after
        // this call.
        iRet = SpcnDocUtil.makeDN(spcn_cat_id, business_no);
        if (iRet < 0) {
            return;
        }
        CommonUtil.WriteLog(1, 0, "Try connect Socket [IP : " + mServerIP + " | PORT : " + mServerPort + "]");
        CommonUtil.KselLog(10, GlobalVariable.reqMsg, GlobalVariable.reqLen);
        CommonUtil.WriteLog(10, 0, GlobalVariable.reqMsg, GlobalVariable.reqLen, 1);
        CommonUtil.WriteLog(1, 0, String.format("Call RequestApproval[ip = %s;port = %d;logUse = %d;logPath=%s]", mServerIP, mServerPort, mLogUse, mLogPath));
        // A null IP becomes empty bytes. The reply is written straight into GlobalVariable.resMsg,
        // bounded by its length, and the returned count is the reply length, where zero or less
        // means failure.
        GlobalVariable.resLen = SpcnNdk.getInstance().RequestApproval(
                mServerIP == null ? "".getBytes() : mServerIP.getBytes(),
                mServerPort, 1, GlobalVariable.reqMsg, GlobalVariable.reqLen, 0, GlobalVariable.resMsg, GlobalVariable.resMsg.length,
                (mLogPath == null) ? 0 : mLogUse, (mLogPath == null) ? "".getBytes() : mLogPath.getBytes());
        iRet = GlobalVariable.resLen;

        if (iRet > 0) {
            // The 15 characters at offset 186 of the reply are stored as POS_UNIQUE_NUM together
            // with today's date. That record is what checkDownloadInfo later requires.
            strUniqueNo = CommonUtil.getSpcnByteArrByLength(GlobalVariable.resMsg, 186, 15);
            setDownloadInfo(spcn_cat_id, business_no, CommonUtil.getToDay2(), strUniqueNo);
            CommonUtil.KselLog(11, GlobalVariable.resMsg, GlobalVariable.resLen);
            CommonUtil.WriteLog(11, 0, GlobalVariable.resMsg, GlobalVariable.resLen, 1);
        } else {
            CommonUtil.WriteLog(11, iRet, "");
        }
    }

    /**
     * The asynchronous main entry point. It stores the inputs, reloads settings, resets the shared
     * buffers and logs the request and each optional string. It then checks the download record,
     * builds the server message and hands sending to SpcnIcPosTask. Failures before sending are
     * reported through doFinish.
     */
    public void SpcnIcPos(byte[] poinfo, int poinfolen, String Signdata, String IcData, String OilData, String AuthInfo, String additionalInfo){
        int iRet;

        //이전에 기록된 로그가 있으면 삭제함.
        CommonUtil.DeleteLog(30);
        //장기 보관 로그 삭제일 경우
        CommonUtil.DeleteLogException(30);

        this.mPosReqMsg = poinfo;
        this.mPosReqMsgLen =poinfolen;
        this.mSignData = Signdata;
        this.mIcData = IcData;
        this.mOilData = OilData;
        this.mAuthInfo = AuthInfo;
        // Only additionalInfo is normalised from null to empty. The other strings are stored as
        // given and may reach makeVanReqMsg as null.
        this.mAdditionalInfo = (additionalInfo != null) ? additionalInfo : "";

        loadIniOptions();
        // Clearing before building keeps bytes from an earlier transaction out of this request and
        // out of the logs.
        GlobalVariable.reqLen = 0;
        GlobalVariable.resLen = 0;
        CommonUtil.ClearMemset(GlobalVariable.reqMsg);
        CommonUtil.ClearMemset(GlobalVariable.resMsg);

        CommonUtil.WriteLog(8, 0, CommonUtil.getMaskingLogPosRecvMsg(mPosReqMsg, mPosReqMsgLen),mPosReqMsgLen,1);

        // Each null optional string is logged as an empty entry, so the log always holds four
        // category-14 lines in the same order.
        if(Signdata == null)
            CommonUtil.WriteLog(14, 0, "".getBytes(),"".length(),1);
        else
            CommonUtil.WriteLog(14, 0, Signdata.getBytes(),Signdata.getBytes().length,1);
        if(IcData == null)
            CommonUtil.WriteLog(14, 0, "".getBytes(),"".length(),1);
        else
            CommonUtil.WriteLog(14, 0, IcData.getBytes(),IcData.getBytes().length,1);
        if(OilData == null)
            CommonUtil.WriteLog(14, 0, "".getBytes(),"".length(),1);
        else
            CommonUtil.WriteLog(14, 0, OilData.getBytes(),OilData.getBytes().length,1);
        if(AuthInfo == null)
            CommonUtil.WriteLog(14, 0, "".getBytes(),"".length(),1);
        else
            CommonUtil.WriteLog(14, 0, AuthInfo.getBytes(),AuthInfo.getBytes().length,1);

        // Bytes 5-6 of the POS message give the transaction code and bytes 7-16 the terminal id.
        // For example, "NA" followed by id "1234567890" is checked against the INI section
        // "POS_1234567890".
        String txCode = CommonUtil.getSpcnByteArrByLength(poinfo, 5, 2);
        String spcnCatId = CommonUtil.getSpcnByteArrByLength(poinfo, 7, 10);
        iRet = checkDownloadInfo(txCode, spcnCatId);
        if(iRet<0) {
            doFinish(iRet, "");
            return;
        }
        // mListener is used here without the null check that doFinish makes, so this path requires
        // a non-null listener.
        mListener.onEventProgressMsg("서버 전문 생성 중");
        // A positive result means a request is ready to send. Zero or a negative value is passed
        // on unchanged to doFinish as the result code.
        iRet = SpcnDocUtil.makeVanReqMsg(mPosReqMsg, mPosReqMsgLen, mSignData, mIcData, mOilData, AuthInfo, mAdditionalInfo);
        if (iRet > 0) {
            mListener.onEventProgressMsg("서버 승인 요청 중");
            CommonUtil.KselLog(10, GlobalVariable.reqMsg, GlobalVariable.reqLen);
            // The masked copy exists only for the log and is wiped right after it is written,
            // together with the shared log buffer.
            byte[] byRecvPos = CommonUtil.getMaskingLogInnerRecvMsg(GlobalVariable.reqMsg , GlobalVariable.reqLen);
            CommonUtil.WriteLog(10, 0, byRecvPos, GlobalVariable.reqLen, 1);
            CommonUtil.WriteLog(1, 0, "Try connect Socket [IP : " + mServerIP + " | PORT : " + mServerPort + "]");
            CommonUtil.ClearMemset(byRecvPos);
            CommonUtil.ClearMemset(GlobalVariable.g_Log_Buf);

            // Network I/O happens in doInBackground. Reply handling, including any dialog or
            // listener call, runs in onPostExecute on the main thread.
            SpcnIcPosTask posTask = new SpcnIcPosTask();
            posTask.execute();
        } else {
            doFinish(iRet, "");
        }
    }

    public void SpcnReversal(byte[] req_msg, int req_msg_len, byte[] resp_msg, int resp_msg_len, String AuthInfo){
        // This overload always runs the normal, non-forced path, which checks the status of the
        // original response.
        _SpcnReversal(req_msg, req_msg_len, resp_msg, resp_msg_len, AuthInfo, false);
    }

    public void SpcnReversal(byte[] req_msg, int req_msg_len, byte[] resp_msg, int resp_msg_len, String AuthInfo, boolean isForced){
        _SpcnReversal(req_msg, req_msg_len, resp_msg, resp_msg_len, AuthInfo, isForced);
    }

    // body 입력이 없는 경우 response 를 강제로 blank 값으로 넣어주어야 하므로 isForced 값 확인 필요.
    public void _SpcnReversal(byte[] req_msg, int req_msg_len, byte[] resp_msg, int resp_msg_len, String AuthInfo, boolean isForced){
        // The codes other than NA/IA copy req_msg_len bytes after a one-byte prefix, so
        // req_msg_len + 1 must not exceed MAX_DATA_SIZE or arraycopy throws.
        byte[] reqTemp = new byte[GlobalVariable.MAX_DATA_SIZE];
        byte[] respTemp = new byte[GlobalVariable.MAX_DATA_SIZE];
        CommonUtil.ClearMemset(reqTemp);
        CommonUtil.ClearMemset(respTemp);

        int iRet = 1;

        CommonUtil.DeleteLog(30);
        CommonUtil.DeleteLogException(30);

        this.mAuthInfo = AuthInfo;

        loadIniOptions();

        // The log copy is masked from offset 36 up to the first FS (0x1C) found in the request, or
        // up to 73 when no FS is found at position 1 or later. With logging on, AuthInfo must be
        // non-null because its bytes are logged.
        if(mLogUse == 1) {
            CommonUtil.ClearMemset(GlobalVariable.g_Log_Buf);
            System.arraycopy(req_msg, 0, GlobalVariable.g_Log_Buf, 0, req_msg_len);
            iRet = CommonUtil.Search_Char(GlobalVariable.g_Log_Buf, 0, req_msg_len, '\u001c');      // 구분자 확인 용도
            if(iRet < 1)
                iRet = 73;
            CommonUtil.MaskingData(GlobalVariable.g_Log_Buf, 36, iRet);
            CommonUtil.WriteLog(8, 0, "SpcnReversal");
            CommonUtil.WriteLog(14, 0, mAuthInfo.getBytes(),mAuthInfo.length(),1);
            CommonUtil.WriteLog(14, 0, GlobalVariable.g_Log_Buf, req_msg_len,1);
            CommonUtil.WriteLog(14, 0, resp_msg, resp_msg_len,1);
            CommonUtil.ClearMemset(GlobalVariable.g_Log_Buf);
        }

        // "SP" at request offset 31 selects the layout whose status character sits at offset 35
        // rather than 31. The same choice is made again when the reversal reply arrives.
        String msgCode = CommonUtil.getSpcnByteArrByLength(req_msg, 31, 2);
        if (msgCode.equals("SP"))
            mIsSecu = 1;
        else
            mIsSecu = 0;

        // isForced 정상값 들어와서 blank response 보내는 경우 결과 체크 스킵
        if (!isForced) {
            // The original response must show status 'O' before a reversal is sent; anything else
            // finishes with -134 and no network call.
            if (mIsSecu == 1) {
                String subCode = CommonUtil.getSpcnByteArrByLength(resp_msg, 35, 1);
                if (!subCode.equals("O")) {
                    doFinish(-134, "");
                    return;
                }
            } else {
                String subCode = CommonUtil.getSpcnByteArrByLength(resp_msg, 31, 1);
                if (!subCode.equals("O")) {
                    doFinish(-134, "");
                    return;
                }
            }
        }

        // The shared buffers are cleared before the builders below write the new request into
        // GlobalVariable.reqMsg.
        GlobalVariable.reqLen = 0;
        GlobalVariable.resLen = 0;
        CommonUtil.ClearMemset(GlobalVariable.reqMsg);
        CommonUtil.ClearMemset(GlobalVariable.resMsg);
        String txcode = CommonUtil.getSpcnByteArrByLength(req_msg, 5, 2);
        if (txcode.equals("NA") || txcode.equals("na") || txcode.equals("IA") || txcode.equals("ia")) {
            int index = 0;
            // Builds a new frame from '2', the request without its last two bytes, eight FS, GS, a
            // 20-byte field, two zero bytes, FS GS GS, the 48-byte auth info, "0000", ETX and CR.
            // With req_msg_len 100, index ends at 187. When mIsSecu is 0, reqTemp stays zeroed and
            // index 0 is passed on.
            if (mIsSecu == 1) {
                reqTemp[index++] = '2';
                System.arraycopy(req_msg, 0, reqTemp, index, req_msg_len - 2);
                index += req_msg_len - 2;
                reqTemp[index++] = 0x1C; // FS
                reqTemp[index++] = 0x1C;
                reqTemp[index++] = 0x1C;
                reqTemp[index++] = 0x1C;
                reqTemp[index++] = 0x1C;
                reqTemp[index++] = 0x1C;
                reqTemp[index++] = 0x1C;
                reqTemp[index++] = 0x1C;
                reqTemp[index++] = 0x1D; // GS
                appendLeftJustify(reqTemp, index, "8300                ", 20);
                index += 20;
                reqTemp[index++] = 0;
                reqTemp[index++] = 0;
                reqTemp[index++] = 0x1C;
                reqTemp[index++] = 0x1D;
                reqTemp[index++] = 0x1D;
                appendLeftJustify(reqTemp, index, mAuthInfo, 48);
                index += 48;
                appendLeftJustify(reqTemp, index, "0000", 4);
                index += 4;
                reqTemp[index++] = 0x03; // ETX
                reqTemp[index++] = 0x0D; // CR
                // The length excludes the leading '2' and the four length digits. For the 187-byte
                // example it writes "0183" over bytes 1-4, replacing the first four request bytes
                // copied there.
                String resultLengthStr = String.format("%04d", index - 4); // 전문 길이 자리
                System.arraycopy(resultLengthStr.getBytes(), 0, reqTemp, 1, 4);
            }

            if (!isForced) {
                System.arraycopy(resp_msg, 0, respTemp, 0, resp_msg_len);
            } else {
                // resp_msg_len is still passed below. In the forced call from the retry path it is
                // 0, so the spaces are never counted.
                Arrays.fill(respTemp, (byte) 0x20);
            }

            // Each builder writes into GlobalVariable.reqMsg and returns the length to send. The
            // SpcnReversalTask started below relies on both.
            GlobalVariable.reqLen = SpcnDocUtil.forceCancel_makeCardAuth(txcode, reqTemp, index, respTemp, resp_msg_len, GlobalVariable.reqMsg);
        } else if (txcode.equals("BQ") || txcode.equals("bq")) { // 현금영수증 결제취소
            // These branches prefix '2' and then copy the whole request, yet they pass req_msg_len
            // rather than req_msg_len + 1 as the request length.
            reqTemp[0] = '2';
            System.arraycopy(req_msg, 0, reqTemp, 1, req_msg_len);
            System.arraycopy(resp_msg, 0, respTemp, 0, resp_msg_len);
            GlobalVariable.reqLen = SpcnDocUtil.forceCancel_makeCashAuth(txcode, reqTemp, req_msg_len, respTemp, resp_msg_len, GlobalVariable.reqMsg);
        } else if (txcode.equals("YK") || txcode.equals("yk") || txcode.equals("YO") || txcode.equals("yo") || txcode.equals("YS") || txcode.equals("ys")) { // 포인트 결제취소
            reqTemp[0] = '2';
            System.arraycopy(req_msg, 0, reqTemp, 1, req_msg_len);
            System.arraycopy(resp_msg, 0, respTemp, 0, resp_msg_len);
            GlobalVariable.reqLen = SpcnDocUtil.forceCancel_makePointAuth(txcode, reqTemp, req_msg_len, respTemp, resp_msg_len, GlobalVariable.reqMsg);
        } else if (txcode.equals("I1")) { // 현금IC 결제취소
            reqTemp[0] = '2';
            System.arraycopy(req_msg, 0, reqTemp, 1, req_msg_len);
            System.arraycopy(resp_msg, 0, respTemp, 0, resp_msg_len);
            GlobalVariable.reqLen = SpcnDocUtil.forceCancel_makeIcCashAuth(txcode, reqTemp, req_msg_len, respTemp, resp_msg_len, GlobalVariable.reqMsg);
        } else if (txcode.equals("i1")) { // 제로페이 결제취소
            reqTemp[0] = '2';
            System.arraycopy(req_msg, 0, reqTemp, 1, req_msg_len);
            System.arraycopy(resp_msg, 0, respTemp, 0, resp_msg_len);
            GlobalVariable.reqLen = SpcnDocUtil.forceCancel_makeZeroPayAuth(txcode, reqTemp, req_msg_len, respTemp, resp_msg_len, GlobalVariable.reqMsg);
        } else {
            doFinish(-134, "");
            return;
        }

        SpcnReversalTask posTask = new SpcnReversalTask();
        posTask.execute();
    }

    /**
     * The INI section is "POS_" plus the terminal id. INFO holds the Base64 of SERVER_TYPE
     * followed by the id, so type "TEST" with id "1234567890" encodes "TEST1234567890". Nothing is
     * written when the INI file does not exist.
     */
    private void setDownloadInfo(String spcn_cat_id, String business_no, String date, String unique_no) {
        String iniSpcnCatId = "POS_" + spcn_cat_id;
        String type = SpcnIni.read("CONFIG", "SERVER_TYPE");
        String iniInfo = SpcnBase64.encodeToString((type + spcn_cat_id).getBytes(), android.util.Base64.NO_WRAP);

        CommonUtil.PrintLogcat("androidlib", "[%s]\ntermId = %s\nbusinessNo = %s\ndate = %s\nunique_no = %s", "setDownloadInfo", spcn_cat_id, business_no, date, unique_no);
        if (SpcnIni.isExistIniFile()) {
            SpcnIni.write(iniSpcnCatId, "INFO", iniInfo);
            SpcnIni.write(iniSpcnCatId, "BUSINESS_NO", business_no);
            SpcnIni.write(iniSpcnCatId, "DOWNLOAD_DATE", date);
            SpcnIni.write(iniSpcnCatId, "POS_UNIQUE_NUM", unique_no);
        }
    }

    /**
     * Only the listed codes, in exactly upper or lower case, need a record; every other code
     * returns 1. A missing or empty INFO returns -18 at once. Otherwise the decoded text must
     * start with the 4-character SERVER_TYPE and continue with the 10-character id, or the result
     * is -18.
     */
    private int checkDownloadInfo(String txCode, String spcn_cat_id) {
        int ret = 1;
        String iniSpcnCatId = "POS_" + spcn_cat_id;
        String type = SpcnIni.read("CONFIG", "SERVER_TYPE");

        if (txCode.equals("NA") || txCode.equals("na") || txCode.equals("IA") || txCode.equals("ia") ||
            txCode.equals("NC") || txCode.equals("nc") || txCode.equals("IC") || txCode.equals("ic") ||
            txCode.equals("IY") || txCode.equals("iy") || txCode.equals("BQ") || txCode.equals("bq") ||
            txCode.equals("BS") || txCode.equals("bs") || txCode.equals("YK") || txCode.equals("yk") ||
            txCode.equals("YM") || txCode.equals("ym") || txCode.equals("YO") || txCode.equals("yo") ||
            txCode.equals("YQ") || txCode.equals("yq") || txCode.equals("YS") || txCode.equals("ys") ||
            txCode.equals("YU") || txCode.equals("yu") || txCode.equals("YW") || txCode.equals("yw") ||
            txCode.equals("YY") || txCode.equals("yy") || txCode.equals("SA") || txCode.equals("sa") ||
            txCode.equals("SC") || txCode.equals("sc") || txCode.equals("SE") || txCode.equals("se") ||
            txCode.equals("SG") || txCode.equals("sg") || txCode.equals("SI") || txCode.equals("si") ||
            txCode.equals("DK") || txCode.equals("dk")) { // 다운로드 확인이 필요한 tx code check
            String iniInfo = SpcnIni.read(iniSpcnCatId, "INFO");
            if (iniInfo == null || iniInfo.isEmpty()) {
                return -18;
            }

            // Decoded text shorter than 14 characters makes substring throw
            // StringIndexOutOfBoundsException instead of returning -18.
            String decoded = SpcnBase64.decodeToString(iniInfo.getBytes(), android.util.Base64.NO_WRAP);
            if (!decoded.substring(0, 4).equals(type)) {
                ret = -18;
            }

            if (!decoded.substring(4, 14).equals(spcn_cat_id)) {
                ret = -18;
            }
        }
        return ret;
    }

    /**
     * Keeps its own reply buffer and copies it into GlobalVariable.resMsg only on a positive
     * length or on -52. Every re-inquiry creates a new task, because an AsyncTask can be executed
     * only once.
     */
    class SpcnIcPosTask extends AsyncTask<Integer, Integer, Integer> {
        byte[] resMsg = new byte[GlobalVariable.MAX_DATA_SIZE];

        @Override
        protected Integer doInBackground(Integer... integers) {
            CommonUtil.WriteLog(1, 0, String.format("Call RequestApproval[ip = %s;port = %d;logUse = %d;logPath=%s]", mServerIP, mServerPort, mLogUse, mLogPath));
            return SpcnNdk.getInstance().RequestApproval(
                    mServerIP == null ? "".getBytes() : mServerIP.getBytes(),
                    mServerPort, 1, GlobalVariable.reqMsg, GlobalVariable.reqLen, 0, resMsg, resMsg.length,
                    (mLogPath == null) ? 0 : mLogUse, (mLogPath == null) ? "".getBytes() : mLogPath.getBytes());
        }

        @Override
        protected void onPostExecute(Integer result) {
            int iRet = result;
            if (iRet > 0) {
                // The whole buffer is copied, not only resLen bytes. Later reads rely on resLen to
                // know where the reply ends.
                GlobalVariable.resLen = result;
                GlobalVariable.resMsg = Arrays.copyOf(resMsg, resMsg.length);

                String txCode = CommonUtil.getSpcnByteArrByLength(GlobalVariable.resMsg, 5, 2);
                // A "D0" reply also refreshes the download record, using the same offsets as the
                // daily download plus a business number at offset 72.
                if (txCode.equals("D0")) {
                    String spcn_cat_id = CommonUtil.getSpcnByteArrByLength(GlobalVariable.resMsg, 7, 10);
                    String business_no = CommonUtil.getSpcnByteArrByLength(GlobalVariable.resMsg, 72, 10);
                    String unique_no = CommonUtil.getSpcnByteArrByLength(GlobalVariable.resMsg, 186, 15);
                    setDownloadInfo(spcn_cat_id, business_no, CommonUtil.getToDay2(), unique_no);
                }

                CommonUtil.KselLog(11, GlobalVariable.resMsg, GlobalVariable.resLen);
                CommonUtil.WriteLog(11, 0, GlobalVariable.resMsg, GlobalVariable.resLen, 1);
                // This local String shadows the task's byte buffer of the same name. charAt(35)
                // below requires a reply of at least 36 characters.
                String resMsg = "";
                resMsg = CommonUtil.getSpcnByteArrByLength(GlobalVariable.resMsg, 0, GlobalVariable.resLen);
                CommonUtil.PrintLogcat("", "tatus = %c", resMsg.charAt(35));
                CommonUtil.PrintLogcat("", "응답코드 = %s", new String(Arrays.copyOfRange(GlobalVariable.resMsg,78, 82)));
                // The first branch needs more than 82 characters, a status other than 'O' and code
                // "80W9". In auto mode "1" the request is re-sent every 5000 ms. Otherwise a
                // dialog waits for the user and re-sends it 100 ms after the press.
                if(resMsg.length() > 82 && ((resMsg.charAt(35) != 'O') && new String(Arrays.copyOfRange(GlobalVariable.resMsg,78, 82)).equals("80W9"))) {
                    String WECHAT_PAY_USER_AUTH_MODE = SpcnIni.read("CONFIG", "WECHAT_USER_AUTH_AUTO_MODE", "0");

                    if("1".equals(WECHAT_PAY_USER_AUTH_MODE)) {
                        // WECHAT_USER_AUTH_AUTO_MODE 1일때 -> 5초 간격 자동 재시도
                        if(wechatPayRetryCount == 0) {
                            // The limit is read only while the counter is 0 and is clamped to
                            // 0..60. "100" becomes 60; "-3" becomes 0, so the first increment to 1
                            // already exceeds it and the run finishes with -99. A non-numeric
                            // value makes parseInt throw.
                            WECHAT_RESULT_INQUIRY_MAX_RETRY_CNT = Integer.parseInt(SpcnIni.read("CONFIG", "WECHAT_WAIT_AUTO_RETRY_COUNT", "12"));
                            WECHAT_RESULT_INQUIRY_MAX_RETRY_CNT = Math.max(Math.min(WECHAT_RESULT_INQUIRY_MAX_RETRY_CNT, 60), 0);
                        }
                        wechatPayRetryCount++;
                        CommonUtil.PrintLogcat("WechatPayTimeout", "재시도 횟수: %d/%d", wechatPayRetryCount, WECHAT_RESULT_INQUIRY_MAX_RETRY_CNT);
                        if(wechatPayRetryCount > WECHAT_RESULT_INQUIRY_MAX_RETRY_CNT) {
                            CommonUtil.WriteLog(11, -99, "WeChat Pay 타임아웃");
                            doFinish(-99, "결제 시간 초과");
                            return;
                        }
                        new Handler(Looper.getMainLooper()).postDelayed(wechatPayConfirmAuthRunnable, 5000);
                    }
                    else {
                        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                        builder.setCancelable(false);
                        builder.setTitle("위챗페이 사용자 확인 대기중");
                        builder.setMessage("비밀번호 입력 여부 확인 후 확인 버튼을 눌러주세요.");
                        builder.setPositiveButton("확인", (di, which) -> {
                            new Handler(Looper.getMainLooper()).postDelayed(wechatPayConfirmAuthRunnable, 100);
                            di.dismiss();
                        });
                        AlertDialog alertDialog = builder.create();
                        alertDialog.show();
                    }
                }
                else if(resMsg.charAt(35) != 'O' && new String(Arrays.copyOfRange(GlobalVariable.resMsg,78, 82)).equals("80G0")) {
                    // CPI 결과 조회 재시도, 초과 시 망취소
                    if(hanaUnionPayCpiInquiryRetryCount++ < HANA_UNIONPAY_CPI_INQUIRY_MAX_RETRY_CNT) {
                        CommonUtil.WriteLog(1, 0,"CPI 조회 시작 - 재시도 횟수: " + hanaUnionPayCpiInquiryRetryCount);
                        new Handler(Looper.getMainLooper()).postDelayed(hanaUnionPayCpiInquiryRunnable, 100);
                    }
                    else {
                        // The wrapper turns the reversal outcome into -40 when it succeeded and
                        // -52 otherwise for the original listener. It restores the original
                        // listener after the first result, and progress messages pass straight
                        // through.
                        mListener_backup = mListener;
                        mListener = new SpcnConstants.SpcnEventListener() {
                            @Override
                            public void onEventResultData(int FuncId, int ResultCode, Object ResultData) {
                                mListener_backup.onEventResultData(FuncId, ResultCode > 0 ? -40 : -52, ResultData);
                                mListener = mListener_backup;
                            }
                            @Override
                            public void onEventProgressMsg(String message) {
                                mListener_backup.onEventProgressMsg(message);
                            }
                        };
                        CommonUtil.WriteLog(1, 0,"최대 재시도 초과 - 망취소 시작");
                        // The forced flag skips the response status check, so an empty response of
                        // length 0 is enough. The request is a copy of the inquiry request
                        // currently held in GlobalVariable.reqMsg.
                        SpcnReversal(Arrays.copyOf(GlobalVariable.reqMsg, GlobalVariable.reqMsg.length), GlobalVariable.reqLen, new byte[GlobalVariable.MAX_DATA_SIZE], 0, mAuthInfo, true);
                    }
                    // No doFinish here, because the caller's result arrives later through a
                    // re-inquiry or through the reversal's wrapped listener.
                    return;
                }
                else {
                    doFinish(iRet, resMsg);
                }
            } else {
                // "IB"/"NB" : 신용승인, "br" : 현금영수증, "yl" : 포인트 적립, "yp" : 포인트 사용, "yt" : 포인트 할인, "i2" : 제로페이 승인, "SSAM" : 통합간편결제 승인, "I2" : 현금IC결제 승인
                if(iRet == -52) {
                    GlobalVariable.resMsg = Arrays.copyOf(resMsg, resMsg.length);
                    String txCode = CommonUtil.getSpcnByteArrByLength(GlobalVariable.resMsg, 5, 2);
                    // The 8 request bytes at offset 17 decide the "SSAM" path for IB/NB replies.
                    String jobSep = CommonUtil.getSpcnByteArrByLength(GlobalVariable.reqMsg, 17, 8);
                    Map<String, String> textMap = new HashMap<String, String>() {{
                        put("IB", "신용승인"); put("NB", "신용승인");
                        put("br", "현금영수증"); put("yl", "포인트 적립"); put("yp", "포인트 사용"); put("yt", "포인트 할인");
                        put("i2", "제로페이 승인"); put("SSAM", "통합간편결제 승인"); put("I2", "현금IC결제 승인");
                    }};
                    String nUnionNo = "", nApprovalDate = "";
                    boolean isError = false;
                    switch(txCode) {
                        case "I2":
                            nUnionNo = CommonUtil.getSpcnByteArrByLength(GlobalVariable.resMsg, 74, 13);
                            nApprovalDate = CommonUtil.getSpcnByteArrByLength(GlobalVariable.resMsg, 32, 10);
                            break;
                        case "IB":
                        case "NB":
                            if(jobSep.startsWith("SSAM")) {
                                // Searches for the first GS (0x1D), or from 0 when there is none,
                                // and then for "SSAM" after it. The 15 characters 32 bytes past
                                // that match become the number. txCode is switched to "SSAM" so
                                // the label lookup finds its entry.
                                int tempIntGS = ByteArrayUtil.strstr(GlobalVariable.resMsg, 0, new byte[]{29});
                                int tempIntSSAM = ByteArrayUtil.strstr(GlobalVariable.resMsg, Math.max(tempIntGS, 0), "SSAM");
                                if(tempIntSSAM >= 0) {
                                    nUnionNo = CommonUtil.getSpcnByteArrByLength(GlobalVariable.resMsg,tempIntSSAM+32,15).trim();
                                    txCode = "SSAM";
                                }
                                else {
                                    CommonUtil.WriteLog(11, iRet, "");
                                    // With no "SSAM" marker there is no notification, and the
                                    // method finishes right away.
                                    doFinish(iRet, "");
                                    return;
                                }
                            }
                            else
                                nUnionNo = CommonUtil.getSpcnByteArrByLength(GlobalVariable.resMsg, 78, 8);
                            nApprovalDate = CommonUtil.getSpcnByteArrByLength(GlobalVariable.resMsg, 36, 10);
                            break;
                        case "br":
                            nUnionNo = CommonUtil.getSpcnByteArrByLength(GlobalVariable.resMsg, 79, 9);
                            nApprovalDate = CommonUtil.getSpcnByteArrByLength(GlobalVariable.resMsg, 36, 10);
                            break;
                        case "i2":
                            nUnionNo = CommonUtil.getSpcnByteArrByLength(GlobalVariable.resMsg, 76, 13);
                            nApprovalDate = CommonUtil.getSpcnByteArrByLength(GlobalVariable.resMsg, 34, 10);
                            break;
                        case "yl":
                        case "yp":
                        case "yt":
                            nUnionNo = CommonUtil.getSpcnByteArrByLength(GlobalVariable.resMsg, 78, 12);
                            nApprovalDate = CommonUtil.getSpcnByteArrByLength(GlobalVariable.resMsg, 36, 10);
                            break;
                        default: isError=true; break;
                    }
                    if(!isError) {
                        String msg = String.format("거래구분: %s , 승인번호: %s , 승인일자: %s", textMap.getOrDefault(txCode,""),nUnionNo,nApprovalDate);
                        CommonUtil.SendReversalNotification(mContext,"망취소 실패 건 발생",msg);
                        CommonUtil.WriteLog(11, iRet, "망취소 실패 " + msg);
                    }
                    else
                        CommonUtil.WriteLog(11, iRet, "");
                }
                else
                    CommonUtil.WriteLog(11, iRet, "");

                doFinish(iRet, "");
            }
        }
    }

    /**
     * Unlike SpcnIcPosTask, this task writes the reply directly into GlobalVariable.resMsg and
     * resLen from the background thread.
     */
    class SpcnReversalTask extends AsyncTask<Integer, Integer, Integer> {
        @Override
        protected Integer doInBackground(Integer... integers) {
            CommonUtil.WriteLog(1, 0, String.format("Call RequestApproval[ip = %s;port = %d;logUse = %d;logPath=%s]", mServerIP, mServerPort, mLogUse, mLogPath));
            GlobalVariable.resLen = SpcnNdk.getInstance().RequestApproval(
                    mServerIP == null ? "".getBytes() : mServerIP.getBytes(),
                    mServerPort, 1, GlobalVariable.reqMsg, GlobalVariable.reqLen, 0, GlobalVariable.resMsg, GlobalVariable.resMsg.length,
                    (mLogPath == null) ? 0 : mLogUse, (mLogPath == null) ? "".getBytes() : mLogPath.getBytes());
            return GlobalVariable.resLen;
        }

        @Override
        protected void onPostExecute(Integer result) {
            // A positive length counts as success only if the status character at offset 35 or 31,
            // chosen by mIsSecu, is 'O'; otherwise the result is -132. A native failure becomes
            // -133, and the native code is dropped.
            int iRet = result;
            if (iRet > 0) {
                if (mIsSecu == 1) {
                    String subCode = CommonUtil.getSpcnByteArrByLength(GlobalVariable.resMsg, 35, 1);
                    if (!subCode.equals("O"))
                        iRet = -132;
                } else {
                    String subCode = CommonUtil.getSpcnByteArrByLength(GlobalVariable.resMsg, 31, 1);
                    if (!subCode.equals("O"))
                        iRet = -132;
                }
            } else
                iRet = -133;

            CommonUtil.WriteLog(1, iRet, "SpcnReversal Result : " + iRet);

            if (iRet > 0) {
                CommonUtil.KselLog(11, GlobalVariable.resMsg, GlobalVariable.resLen);
                CommonUtil.WriteLog(11, 0, GlobalVariable.resMsg, GlobalVariable.resLen, 1);
                String resMsg = "";
                resMsg = CommonUtil.getSpcnByteArrByLength(GlobalVariable.resMsg, 0, GlobalVariable.resLen);
                doFinish(iRet, resMsg);
            } else {
                CommonUtil.WriteLog(11, iRet, "");
                doFinish(iRet, "");
            }
        }
    }

    /**
     * With a null listener nothing happens, including no log and no global reset. A null
     * ResultData becomes the text "null" through String.valueOf. Results of zero or less log the
     * data, or ErrorCode's message when the data is empty.
     */
    private void doFinish(int FuncResult, Object ResultData) {
        String finishResultData = String.valueOf(ResultData);
        if (mListener != null) {
            if(FuncResult > 0)
                CommonUtil.WriteLog(9, FuncResult, finishResultData.getBytes(), finishResultData.getBytes().length, 1);
            else
                CommonUtil.WriteLog(9, FuncResult, finishResultData.equals("") ? ErrorCode.getErrMsg(FuncResult) : finishResultData);

            // This runs before the callback, so anything it resets is already reset when the
            // listener sees the result.
            CommonUtil.ClearGlobalVariable();

            mListener.onEventResultData(mFuncId, FuncResult, finishResultData);
        }
    }

    /**
     * Copies exactly padlen bytes of the right-padded string into dst at off, which is why callers
     * advance their index by padlen.
     */
    static public void appendLeftJustify(byte[] dst, int off, String str, int padlen) {
        byte[] temp;

        temp = CommonUtil.padRight(str, padlen).getBytes();
        System.arraycopy(temp, 0, dst, off, padlen);
    }

    /**
     * IP and port both come from SERVER_TYPE. A missing or non-numeric LOG_USE turns logging on,
     * because parseInt(null) also throws NumberFormatException. A missing LOG_PATH turns logging
     * off and leaves mLogPath as "", so it is never null afterwards.
     */
    private void loadIniOptions() {
        mServerIP = CommonUtil.getServerIp(SpcnIni.read("CONFIG", "SERVER_TYPE"));
        mServerPort = CommonUtil.getServerPort(SpcnIni.read("CONFIG", "SERVER_TYPE"));
        try {
            mLogUse = Integer.parseInt(SpcnIni.read("CONFIG", "LOG_USE"));
        }
        catch (NumberFormatException e) { // 설정값이 없거나 숫자가 아니면 로그 사용
            mLogUse = 1;
        }
        mLogPath = SpcnIni.read("CONFIG", "LOG_PATH");
        if (mLogPath == null) {
            mLogUse = 0;
            mLogPath = "";
        }
    }

    /**
     * Counts WeChat timeouts on this instance. The limit is static and therefore shared by all
     * instances.
     */
    private int wechatPayRetryCount = 0;
    private static int WECHAT_RESULT_INQUIRY_MAX_RETRY_CNT = 12;
    /**
     * ISO-8859-1 maps each byte to one character, so string offsets equal byte offsets. The six
     * characters at first FS + 49 through +54 become "TRIQ" padded to 6; an FS at 120 rewrites
     * 169-174. The edit stays in GlobalVariable.reqMsg, so later retries send the modified request
     * with the unchanged reqLen.
     */
    private final Runnable wechatPayConfirmAuthRunnable = () -> { // 위챗페이 결제 결과 조회
        String reqMsg = new String(GlobalVariable.reqMsg, StandardCharsets.ISO_8859_1);
        StringBuilder reqMsgSb = new StringBuilder(reqMsg);

        int tempIntFS = reqMsgSb.indexOf("\u001C");
        reqMsgSb.replace(tempIntFS+49, tempIntFS+55, CommonUtil.padRight("TRIQ", 6));

        GlobalVariable.reqMsg = reqMsgSb.toString().getBytes(StandardCharsets.ISO_8859_1);
        new SpcnIcPosTask().execute();
    };

    /**
     * Counts CPI inquiries for the 80G0 branch. The limit of 5 is fixed and is not read from the
     * INI.
     */
    private int hanaUnionPayCpiInquiryRetryCount = 0;
    private final int HANA_UNIONPAY_CPI_INQUIRY_MAX_RETRY_CNT = 5;
    /**
     * Works like the WeChat re-inquiry but writes "HUIQ", padded to 6, over the characters at
     * first FS + 139 through +144. With no FS, indexOf returns -1 and the edit lands at 138-143.
     */
    private final Runnable hanaUnionPayCpiInquiryRunnable = () -> { // 하나은련 CPI 결과조회
        String reqMsg = new String(GlobalVariable.reqMsg, StandardCharsets.ISO_8859_1);
        StringBuilder reqMsgSb = new StringBuilder(reqMsg);

        int tempIntFS = reqMsgSb.indexOf("\u001C");
        reqMsgSb.replace(tempIntFS+139, tempIntFS+145, CommonUtil.padRight("HUIQ", 6));

        GlobalVariable.reqMsg = reqMsgSb.toString().getBytes(StandardCharsets.ISO_8859_1);
        CommonUtil.PrintLogcat("O2VCAT", "하나은련 CPI조회 = " + new String(GlobalVariable.reqMsg));
        new SpcnIcPosTask().execute();
    };
}
