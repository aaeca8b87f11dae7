/*
 * Front end for card-terminal work: IC reader, kiosk screens, sign pad, RF prepaid reader,
 * printer, server approvals and ini settings. Most entry points that report results set an id in
 * mFuncId first. They then check and store the context and listener through checkPrecondition,
 * read serial port settings from the CONFIG section, and hand the work to a device or server
 * helper that reports through the listener. Failures before the hand-off go through doFinish,
 * which logs, clears the global buffers and calls the stored listener with mFuncId. The RF flows
 * build requests into the static GlobalVariable buffers, send them on RfCommVanTask and continue
 * in mRfVanHandler, which branches on mFuncId. The prepaid cancel also chains reader calls through
 * mSpcnRfListener and reports to orgSpcnEventListener, so a call started while another is in
 * flight overwrites the id and listener the first one ends with.
 */
package com.bravefen.spcnandroidlib;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.bravefen.spcnandroidlib.common.CommonUtil;
import com.bravefen.spcnandroidlib.common.ErrorCode;
import com.bravefen.spcnandroidlib.common.GlobalVariable;
import com.bravefen.spcnandroidlib.common.SpcnBase64;
import com.bravefen.spcnandroidlib.common.SpcnConstants;
import com.bravefen.spcnandroidlib.common.SpcnConstants.SpcnEventListener;
import com.bravefen.spcnandroidlib.common.SpcnIni;
import com.bravefen.spcnandroidlib.common.Usb.UsbSerialCls;
import com.bravefen.spcnandroidlib.kiosk.Kiosk_Pin;
import com.bravefen.spcnandroidlib.kiosk.SpcnKiosk;
import com.bravefen.spcnandroidlib.printer.SpcnPrinter;
import com.bravefen.spcnandroidlib.reader.SpcnReader;
import com.bravefen.spcnandroidlib.signpad.SignPad_Rf_PrepaidCancelData;
import com.bravefen.spcnandroidlib.signpad.SpcnSignPad;
import com.bravefen.spcnandroidlib.van.SpcnDocUtil;
import com.bravefen.spcnandroidlib.van.SpcnNdk;
import com.bravefen.spcnandroidlib.van.SpcnVan;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;

/**
 * Instances keep per-operation state in fields, but the GlobalVariable request and reply buffers
 * and INI_FILE_PATH are static, so two instances running RF flows at once share the same buffers
 * and settings path.
 */
public class SpcnLib {
    /**
     * Static, so each new SpcnLib overwrites it with its own context's files directory, and the
     * last instance constructed decides the value for the whole process.
     */
    public static String INI_FILE_PATH = "";
    private Context mContext;
    /**
     * Id of the operation in progress. Entry points that report results set it before any check,
     * and doFinish, mRfVanHandler, mSpcnRfListener and SpcnLibCancel() all read it later, so a
     * second call made before the first reports changes which branch and id the first one ends
     * with.
     */
    private int mFuncId;
    /**
     * Replaced only when checkPrecondition gets a non-null listener. When a call fails the check
     * because its listener is null, doFinish reports the -501 to whatever listener an earlier call
     * left here, or to nobody if none did.
     */
    private SpcnEventListener mListener;
    /**
     * Block counters for the paged exchange in the 651 branch of mRfVanHandler: mCashBeeIdx counts
     * the blocks still to fetch after the first one, and mCashBeeCurIdx is the zero-based block
     * being sent. SpcnSignPadRF_Operation resets both to 0.
     */
    private int mCashBeeIdx, mCashBeeCurIdx;
    /**
     * Server address and port, loaded from CONFIG by each RF method that reaches the server;
     * RfCommVanSync and RfCommVanTask read them from here rather than from the ini, so they must
     * be loaded before either runs.
     */
    private String mServerIP;
    /**
     * Native logging switch and path, passed with every server request; LOG_USE is parsed as an
     * int when loaded.
     */
    private int mServerPort, mLogUse;
    private String mLogPath;
    /**
     * Beep flag handed to the reader in later steps of mRfVanHandler; the RF start, operation and
     * open paths set it from a local that is 0.
     */
    private int mBeep;
    /**
     * Holds every intermediate value of one prepaid cancel: the caller's inputs, both server
     * exchanges and the reader replies. Each SpcnSignPadRF_PrepaidCancel call replaces it, which
     * discards any cancel still in flight.
     */
    private SignPad_Rf_PrepaidCancelData mRfPrepaidCancelData;
    /**
     * Caller's listener for the prepaid cancel. The reader is given mSpcnRfListener instead, and
     * the cancel steps report here, under id 663, without going through doFinish.
     */
    private SpcnEventListener orgSpcnEventListener;
    /**
     * Listener whose callbacks do nothing; test() uses it so its call passes the precondition
     * while its result is ignored.
     */
    SpcnEventListener spcnEventListener = new SpcnEventListener() {
        @Override
        public void onEventResultData(int funcId, int recvCode, Object recvMsg) {}

        @Override
        public void onEventProgressMsg(String msg) {}
    };
    /**
     * Logs and stores the id; entry points call it before their checks so that even their early
     * failures are reported under their own id.
     */
    private void setFuncId(int funcId) { Log.d("", "setFuncId: "+String.valueOf(funcId)); mFuncId = funcId; }

    /**
     * Same as the two-argument constructor with the USB serial helper started.
     */
    public SpcnLib(Context context) {
        this(context, true);
    }
    /**
     * Sets up the ini store and, unless disabled, the USB serial singleton. It must run on a
     * thread with a Looper: the mRfVanHandler field is created during construction with the
     * no-argument Handler constructor, which binds to the current thread's Looper and throws when
     * there is none.
     */
    public SpcnLib(Context context, boolean usbSerialEnable) {
        mContext = context;
        INI_FILE_PATH = context.getFilesDir().getPath();
        // The ini file is created only when missing, so existing settings survive a new instance.
        if (!SpcnIni.isExistIniFile()) {
            int rc = 1; try { SpcnIni.create(mContext); } catch (RuntimeException e) { rc = -1; }   // create is void and throws on failure
            // On a failed create the constructor shows a long toast and returns, skipping the
            // version log and the USB serial setup below.
            if (rc <= 0) {
                Toast.makeText(mContext, String.format("", rc), Toast.LENGTH_LONG).show();
                return;
            } else {
                CommonUtil.WriteLog(1, 0, "Create Ini File OK");
            }
        }

        // The number logged here is the same one SpcnGetModuleInfo returns.
        CommonUtil.WriteLog(1, 0, "[AndroidLib Version = " + String.valueOf(1120) + "]");
        if (usbSerialEnable)
            UsbSerialCls.getInstance (context.getApplicationContext ());
    }

    /**
     * Pass-through: the return value and whatever is written into output come from
     * SpcnDocUtil.ReformIcData; no id is set and no listener is called.
     */
    public int SpcnReformChipData(Boolean isApproval, String icData, byte[] output) {
        return SpcnDocUtil.ReformIcData(isApproval, icData, output);
    }

    /**
     * Logs the request bytes decoded with the platform default charset, then continues with an
     * empty additionalInfo.
     */
    public void SpcnIcPos(Context context, SpcnEventListener listener, byte[] reqMsg, int reqMsgLen, String signData, String icData, String oilData, String authInfo) {
        Log.d("", ""+(new String(reqMsg)));
        SpcnIcPos(context, listener, reqMsg, reqMsgLen, signData, icData, oilData, authInfo, "");
    }
    /**
     * Order of checks: precondition (-501), then network (-503), then the optional daily download,
     * then the approval itself, whose result reaches listener through SpcnVan.
     */
    public void SpcnIcPos(Context context, SpcnEventListener listener, byte[] reqMsg, int reqMsgLen, String signData, String icData, String oilData, String authInfo, String additionalInfo) {
        setFuncId(201);
        if (checkPrecondition(context, listener) < 0) {
            doFinish(-501, ""); return;
        } else {
            if (CommonUtil.checkNetworkSystem(mContext) < 0) {
                doFinish(-503, "네트워크 확인 요망"); return;
            }

            // Fixed request layout: bytes 5-6 hold the transaction type and bytes 7-16 the
            // terminal id. For a request whose bytes 7-16 read 1234567890, the business number is
            // looked up in section POS_1234567890.
            String reqTranType = CommonUtil.getSpcnByteArrByLength(reqMsg, 5, 2);
            String termId = CommonUtil.getSpcnByteArrByLength(reqMsg, 7, 10);
            // The download gets a null listener, so its outcome is not reported to the caller, and
            // nothing here checks it; the approval below is started in every case.
            if (CommonUtil.checkDownloadExpired(reqTranType, termId)) {
                String bussinessNo = SpcnIni.read("POS_"+termId, "BUSINESS_NO");
                SpcnVan spcnVan = new SpcnVan(mContext, null, mFuncId);
                spcnVan.SpcnIcDailyDownload(termId, bussinessNo);
            }

            SpcnVan spcnVan = new SpcnVan(mContext, listener, mFuncId);
            spcnVan.SpcnIcPos(reqMsg, reqMsgLen, signData, icData, oilData, authInfo, additionalInfo);
        }
    }
    /**
     * Same precondition and network checks as SpcnIcPos under id 202; SpcnVan receives both the
     * original request and the response that came back for it.
     */
    public void SpcnReversal(Context context, SpcnEventListener listener, byte[] reqMsg, int reqLen, byte[] resMsg, int resLen, String authInfo) {
        setFuncId(202);
        if (checkPrecondition(context, listener) < 0) {
            doFinish(-501, ""); return;
        } else {
            if (CommonUtil.checkNetworkSystem(mContext) < 0) {
                doFinish(-503, ""); return;
            }
            SpcnVan spcnVan = new SpcnVan(mContext, listener, mFuncId);
            spcnVan.SpcnReversal(reqMsg, reqLen, resMsg, resLen, authInfo);
        }
    }
    /**
     * Pattern shared by the IC reader methods: port and baudrate are read from CONFIG before the
     * precondition check so they appear in the log even when the call is rejected. A missing port
     * or baudrate reports -101 and no reader object is made; otherwise SpcnReader does the work
     * and reports to listener.
     */
    public void SpcnIcReaderInit(Context context, SpcnEventListener listener, String mediaType) {
        setFuncId(401);
        String port = SpcnIni.read("CONFIG", "IC_READER_SERIAL_PORT");
        String baudrate = SpcnIni.read("CONFIG", "IC_READER_SERIAL_BAUDRATE");
        {
            String logMsg = "SpcnIcReaderInit";
            logMsg += " [port : " + port + ", baudrate : " + baudrate + ", mediaType : " + mediaType + "]";
            CommonUtil.WriteLog(8, 0, logMsg);
        }
        if (checkPrecondition(context, listener) < 0) {
            doFinish(-501, ""); return;
        } else {
            if (CommonUtil.isNull(port) || CommonUtil.isNull(baudrate)) {
                doFinish(-101, ""); return;
            }

            SpcnReader spcnReader = new SpcnReader(context, listener, mFuncId, port, baudrate);
            spcnReader.ProcIcReaderInit(mediaType);
        }
    }

    /**
     * Reader status query under id 405, with the same checks as SpcnIcReaderInit.
     */
    public void SpcnIcReaderStatus(Context context, SpcnEventListener listener) {
        setFuncId(405);
        String port = SpcnIni.read("CONFIG", "IC_READER_SERIAL_PORT");
        String baudrate = SpcnIni.read("CONFIG", "IC_READER_SERIAL_BAUDRATE");
        {
            String logMsg = "SpcnIcReaderStatus";
            logMsg += " [port : " + port + ", baudrate : " + baudrate + "]";
            CommonUtil.WriteLog(8, 0, logMsg);
        }
        if (checkPrecondition(context, listener) < 0) {
            doFinish(-501, ""); return;
        } else {
            if (CommonUtil.isNull(port) || CommonUtil.isNull(baudrate)) {
                doFinish(-101, ""); return;
            }

            SpcnReader spcnReader = new SpcnReader(context, listener, mFuncId, port, baudrate);
            spcnReader.ProcIcReaderStatus();
        }
    }

    /**
     * Integrity check under id 404. SpcnIcReaderIntegrityWithTimeout uses the same id, so neither
     * the listener nor SpcnLibCancel can tell the two apart.
     */
    public void SpcnIcReaderIntegrity(Context context, SpcnEventListener listener) {
        setFuncId(404);
        String port = SpcnIni.read("CONFIG", "IC_READER_SERIAL_PORT");
        String baudrate = SpcnIni.read("CONFIG", "IC_READER_SERIAL_BAUDRATE");
        {
            String logMsg = "SpcnIcReaderIntegrity";
            logMsg += " [port : " + port + ", baudrate : " + baudrate + "]";
            CommonUtil.WriteLog(8, 0, logMsg);
        }
        if (checkPrecondition(context, listener) < 0) {
            doFinish(-501, ""); return;
        } else {
            if (CommonUtil.isNull(port) || CommonUtil.isNull(baudrate)) {
                doFinish(-101, ""); return;
            }

            SpcnReader spcnReader = new SpcnReader(context, listener, mFuncId, port, baudrate);
            spcnReader.ProcIcReaderIntegrity();
        }
    }

    /**
     * Same as SpcnIcReaderIntegrity, logged under the same name, but the timeout goes to the
     * reader; its unit is decided by SpcnReader.
     */
    public void SpcnIcReaderIntegrityWithTimeout(Context context, SpcnEventListener listener, int timeout) {
        setFuncId(404);
        String port = SpcnIni.read("CONFIG", "IC_READER_SERIAL_PORT");
        String baudrate = SpcnIni.read("CONFIG", "IC_READER_SERIAL_BAUDRATE");
        {
            String logMsg = "SpcnIcReaderIntegrity";
            logMsg += " [port : " + port + ", baudrate : " + baudrate + "]";
            CommonUtil.WriteLog(8, 0, logMsg);
        }
        if (checkPrecondition(context, listener) < 0) {
            doFinish(-501, ""); return;
        } else {
            if (CommonUtil.isNull(port) || CommonUtil.isNull(baudrate)) {
                doFinish(-101, ""); return;
            }

            SpcnReader spcnReader = new SpcnReader(context, listener, mFuncId, port, baudrate);
            spcnReader.ProcIcReaderIntegrityWithTimeout(timeout);
        }

    }
    /**
     * Sets the reader clock under id 402; no time value is passed from here.
     */
    public void SpcnIcReaderSetTime(Context context, SpcnEventListener listener) {
        setFuncId(402);
        String port = SpcnIni.read("CONFIG", "IC_READER_SERIAL_PORT");
        String baudrate = SpcnIni.read("CONFIG", "IC_READER_SERIAL_BAUDRATE");
        {
            String logMsg = "SpcnIcReaderSetTime";
            logMsg += " [port : " + port + ", baudrate : " + baudrate + "]";
            CommonUtil.WriteLog(8, 0, logMsg);
        }
        if (checkPrecondition(context, listener) < 0) {
            doFinish(-501, ""); return;
        } else {
            if (CommonUtil.isNull(port) || CommonUtil.isNull(baudrate)) {
                doFinish(-101, ""); return;
            }

            SpcnReader spcnReader = new SpcnReader(context, listener, mFuncId, port, baudrate);
            spcnReader.ProcIcReaderSetTime();
        }

    }
    /**
     * Key download under id 403. Unlike the other reader calls it also needs the network, checked
     * only after the port settings, so a missing port reports -101 before a missing network could
     * report -503.
     */
    public void SpcnIcReaderKeyDownload(Context context, SpcnEventListener listener, String termId, String authInfo) {
        setFuncId(403);
        String port = SpcnIni.read("CONFIG", "IC_READER_SERIAL_PORT");
        String baudrate = SpcnIni.read("CONFIG", "IC_READER_SERIAL_BAUDRATE");
        {
            String logMsg = "SpcnIcReaderKeyDownload";
            logMsg += " [port : " + port + ", baudrate : " + baudrate + ", ";
            logMsg += "termId : " + termId +  ", authInfo : " + authInfo + "]";
            CommonUtil.WriteLog(8, 0, logMsg);
        }
        if (checkPrecondition(context, listener) < 0) {
            doFinish(-501, ""); return;
        } else {
            if (CommonUtil.isNull(port) || CommonUtil.isNull(baudrate)) {
                doFinish(-101, ""); return;
            } else {
                if (CommonUtil.checkNetworkSystem(mContext) < 0) {
                    doFinish(-503, ""); return;
                }

                SpcnReader spcnReader = new SpcnReader(context, listener, mFuncId, port, baudrate);
                spcnReader.ProcIcReaderKeyDownload(termId, authInfo);
            }
        }
    }
    /**
     * Card read under id 406, which SpcnLibCancel can interrupt. mListener is passed instead of
     * listener; after a successful checkPrecondition both refer to the same object.
     */
    public void SpcnIcReaderCardInfo(Context context, SpcnEventListener listener, String tranType, String mediaType, String termId, int amount) {
        setFuncId(406);
        String port = SpcnIni.read("CONFIG", "IC_READER_SERIAL_PORT");
        String baudrate = SpcnIni.read("CONFIG", "IC_READER_SERIAL_BAUDRATE");
        {
            String logMsg = "SpcnIcReaderCardInfo";
            logMsg += " [port : " + port + ", baudrate : " + baudrate + ", ";
            logMsg += "tranType : " + tranType + ", mediaType : " + mediaType + ", termId : " + termId + ", amount : " + amount + "]";
            CommonUtil.WriteLog(8, 0, logMsg);
        }
        if (checkPrecondition(context, listener) < 0) {
            doFinish(-501, ""); return;
        } else {
            if (CommonUtil.isNull(port) || CommonUtil.isNull(baudrate)) {
                doFinish(-101, ""); return;
            }

            SpcnReader spcnReader = new SpcnReader(context, mListener, mFuncId, port, baudrate);
            spcnReader.ProcIcReaderCardInfo(tranType, mediaType, termId, amount);
        }
    }
    /**
     * Issuer check under id 407, which SpcnIcReaderCardIssuer shares; the original request and
     * response buffers go to the reader as given.
     */
    public void SpcnCheckIcCardIssuer(Context context, SpcnEventListener listener, byte[] reqMsg, int reqMsgLen, byte[] resMsg, int resMsgLen, String authInfo) {
        setFuncId(407);
        String port = SpcnIni.read("CONFIG", "IC_READER_SERIAL_PORT");
        String baudrate = SpcnIni.read("CONFIG", "IC_READER_SERIAL_BAUDRATE");
        {
            String logMsg = "SpcnCheckIcCardIssuer";
            logMsg += " [port : " + port + ", baudrate : " + baudrate + "]";
            CommonUtil.WriteLog(8, 0, logMsg);
        }
        if (checkPrecondition(context, listener) < 0) {
            doFinish(-501, ""); return;
        } else {
            if (CommonUtil.isNull(port) || CommonUtil.isNull(baudrate)) {
                doFinish(-101, ""); return;
            }

            SpcnReader spcnReader = new SpcnReader(context, listener, mFuncId, port, baudrate);
            spcnReader.ProcCheckIcCardIssuer(reqMsg, reqMsgLen, resMsg, resMsgLen, authInfo);
        }
    }
    /**
     * Also id 407: the inner issuer routine gets the fixed arguments "00", an empty string and two
     * zeros, so only icData comes from the caller.
     */
    public void SpcnIcReaderCardIssuer(Context context, SpcnEventListener listener, String icData) {
        setFuncId(407);
        String port = SpcnIni.read("CONFIG", "IC_READER_SERIAL_PORT");
        String baudrate = SpcnIni.read("CONFIG", "IC_READER_SERIAL_BAUDRATE");
        {
            String logMsg = "SpcnIcReaderCardIssuer";
            logMsg += " [port : " + port + ", baudrate : " + baudrate + "]";
            CommonUtil.WriteLog(8, 0, logMsg);
        }
        if (checkPrecondition(context, listener) < 0) {
            doFinish(-501, ""); return;
        } else {
            if (CommonUtil.isNull(port) || CommonUtil.isNull(baudrate)) {
                doFinish(-101, ""); return;
            }

            SpcnReader spcnReader = new SpcnReader(context, listener, mFuncId, port, baudrate);
            spcnReader.ProcIcReaderCardIssuerInner("00", icData, "", 0, 0);
        }
    }
    /**
     * Encrypts keyed-in data on the reader under id 408; the data itself is not logged.
     */
    public void SpcnIcReaderCardEncrypt(Context context, SpcnEventListener listener, String keyInData) {
        setFuncId(408);
        String port = SpcnIni.read("CONFIG", "IC_READER_SERIAL_PORT");
        String baudrate = SpcnIni.read("CONFIG", "IC_READER_SERIAL_BAUDRATE");
        {
            String logMsg = "SpcnIcReaderCardEncrypt";
            logMsg += " [port : " + port + ", baudrate : " + baudrate + "]";
            CommonUtil.WriteLog(8, 0, logMsg);
        }
        if (checkPrecondition(context, listener) < 0) {
            doFinish(-501, ""); return;
        } else {
            if (CommonUtil.isNull(port) || CommonUtil.isNull(baudrate)) {
                doFinish(-101, ""); return;
            }

            SpcnReader spcnReader = new SpcnReader(context, listener, mFuncId, port, baudrate);
            spcnReader.ProcIcReaderCardEncrypt(keyInData);
        }
    }
    /**
     * Reader authentication info under id 409; the software name and version are only passed
     * through.
     */
    public void SpcnIcReaderGetAuthInfo(Context context, SpcnEventListener listener, String swName, String swVersion) {
        setFuncId(409);
        String port = SpcnIni.read("CONFIG", "IC_READER_SERIAL_PORT");
        String baudrate = SpcnIni.read("CONFIG", "IC_READER_SERIAL_BAUDRATE");
        {
            String logMsg = "SpcnIcReaderGetAuthInfo";
            logMsg += " [port : " + port + ", baudrate : " + baudrate + ", ";
            logMsg += "swName : " + swName + ", swVersion : " + swVersion + "]";
            CommonUtil.WriteLog(8, 0, logMsg);
        }
        if (checkPrecondition(context, listener) < 0) {
            doFinish(-501, ""); return;
        } else {
            if (CommonUtil.isNull(port) || CommonUtil.isNull(baudrate)) {
                doFinish(-101, ""); return;
            }

            SpcnReader spcnReader = new SpcnReader(context, listener, mFuncId, port, baudrate);
            spcnReader.ProcIcReaderGetAuthInfo(swName, swVersion);
        }
    }
    /**
     * Card exhaust under id 410, shared with SpcnIcReaderCardExhaustSetTime; the log joins
     * backFeeding and etcData with no separator.
     */
    public void SpcnIcReaderCardExhaust(Context context, SpcnEventListener listener, String tranType, String mediaType, String maintainType, String backFeeding, String etcData) {
        setFuncId(410);
        String port = SpcnIni.read("CONFIG", "IC_READER_SERIAL_PORT");
        String baudrate = SpcnIni.read("CONFIG", "IC_READER_SERIAL_BAUDRATE");
        {
            String logMsg = "SpcnIcReaderCardExhaust";
            logMsg += " [port : " + port + ", baudrate : " + baudrate;
            logMsg += ", tranType : " + tranType + ", mediaType : " + mediaType + ", maintainType : " + maintainType;
            logMsg += ", backFeeding : " + backFeeding + etcData + "]";
            CommonUtil.WriteLog(8, 0, logMsg);
        }
        if (checkPrecondition(context, listener) < 0) {
            doFinish(-501, ""); return;
        } else {
            if (CommonUtil.isNull(port) || CommonUtil.isNull(baudrate)) {
                doFinish(-101, ""); return;
            }

            SpcnReader spcnReader = new SpcnReader(context, listener, mFuncId, port, baudrate);
            spcnReader.ProcIcReaderCardExhaust(tranType, mediaType, maintainType, backFeeding, etcData);
        }
    }
    /**
     * Same id 410 as SpcnIcReaderCardExhaust; secTime and setValue go to a separate reader
     * routine.
     */
    public void SpcnIcReaderCardExhaustSetTime(Context context, SpcnEventListener listener, String tranType, String mediaType, String secTime, String setValue, String etcData) {
        setFuncId(410);
        String port = SpcnIni.read("CONFIG", "IC_READER_SERIAL_PORT");
        String baudrate = SpcnIni.read("CONFIG", "IC_READER_SERIAL_BAUDRATE");
        {
            String logMsg = "SpcnIcReaderCardExhaustSetTime";
            logMsg += " [port : " + port + ", baudrate : " + baudrate;
            logMsg += ", tranType : " + tranType + ", mediaType : " + mediaType + ", secTime : " + secTime;
            logMsg += ", setValue : " + setValue + etcData + "]";
            CommonUtil.WriteLog(8, 0, logMsg);
        }
        if (checkPrecondition(context, listener) < 0) {
            doFinish(-501, ""); return;
        } else {
            if (CommonUtil.isNull(port) || CommonUtil.isNull(baudrate)) {
                doFinish(-101, ""); return;
            }

            SpcnReader spcnReader = new SpcnReader(context, listener, mFuncId, port, baudrate);
            spcnReader.ProcIcReaderCardExhaustSetTime(tranType, mediaType, secTime, setValue, etcData);
        }
    }
    /**
     * Extended card read under id 413; extraData reaches the reader but not the log. SpcnLibCancel
     * can interrupt this id.
     */
    public void SpcnIcReaderCardInfoEx(Context context, SpcnEventListener listener, String tranType, String mediaType, String termId, int amount, String extraData) {
        setFuncId(413);
        String port = SpcnIni.read("CONFIG", "IC_READER_SERIAL_PORT");
        String baudrate = SpcnIni.read("CONFIG", "IC_READER_SERIAL_BAUDRATE");
        {
            String logMsg = "SpcnIcReaderCardInfoEx";
            logMsg += " [port : " + port + ", baudrate : " + baudrate + ", tranType : " + tranType + ", mediaType : " + mediaType + ", termId : " + termId + ", amount : " + amount + "]";
            CommonUtil.WriteLog(8, 0, logMsg);
        }
        if (checkPrecondition(context, listener) < 0) {
            doFinish(-501, ""); return;
        } else {
            if (CommonUtil.isNull(port) || CommonUtil.isNull(baudrate)) {
                doFinish(-101, ""); return;
            }

            SpcnReader spcnReader = new SpcnReader(context, listener, mFuncId, port, baudrate);
            spcnReader.ProcIcReaderCardInfoEx(tranType, mediaType, termId, amount, extraData);
        }
    }
    /**
     * Sets one reader option under id 414, also cancellable; option and value are passed as
     * strings without checks here.
     */
    public void SpcnIcReaderSetReaderOption(Context context, SpcnEventListener listener, String option, String value) {
        setFuncId(414);
        String port = SpcnIni.read("CONFIG", "IC_READER_SERIAL_PORT");
        String baudrate = SpcnIni.read("CONFIG", "IC_READER_SERIAL_BAUDRATE");
        {
            String logMsg = "SpcnIcReaderSetReaderOption";
            logMsg += " [port : " + port + ", baudrate : " + baudrate + ", option : " + option + ", value : " + value + "]";
            CommonUtil.WriteLog(8, 0, logMsg);
        }
        if (checkPrecondition(context, listener) < 0) {
            doFinish(-501, ""); return;
        } else {
            if (CommonUtil.isNull(port) || CommonUtil.isNull(baudrate)) {
                doFinish(-101, ""); return;
            }

            SpcnReader spcnReader = new SpcnReader(context, listener, mFuncId, port, baudrate);
            spcnReader.ProcIcReaderSetReaderOption(option, value);
        }
    }
    // termId is not part of the reader request (S7); it is only logged.
    public void SpcnIcReaderCashIcRead(Context context, SpcnEventListener listener, String termId) {
        // Ids 415 to 417 are cancellable: SpcnLibCancel stops them through
        // SpcnReader.ProcSpcnReaderCancel.
        setFuncId(415);
        String port = SpcnIni.read("CONFIG", "IC_READER_SERIAL_PORT");
        String baudrate = SpcnIni.read("CONFIG", "IC_READER_SERIAL_BAUDRATE");
        {
            String logMsg = "SpcnIcReaderCashIcRead";
            logMsg += " [port : " + port + ", baudrate : " + baudrate + ", termId : " + termId + "]";
            CommonUtil.WriteLog(8, 0, logMsg);
        }
        if (checkPrecondition(context, listener) < 0) {
            doFinish(-501, ""); return;
        } else {
            if (CommonUtil.isNull(port) || CommonUtil.isNull(baudrate)) {
                doFinish(-101, ""); return;
            }

            SpcnReader spcnReader = new SpcnReader(context, listener, mFuncId, port, baudrate);
            spcnReader.ProcCashIcRead();
        }
    }
    // termId is not part of the reader request (S8); the key and PIN block are not logged.
    public void SpcnIcReaderCashIcGetAccounts(Context context, SpcnEventListener listener, String termId, String termRandom, String keyIdx, String key, String cardPinBlock) {
        // Id 416; only the four values after termId reach the reader, in the order termRandom,
        // keyIdx, key, cardPinBlock.
        setFuncId(416);
        String port = SpcnIni.read("CONFIG", "IC_READER_SERIAL_PORT");
        String baudrate = SpcnIni.read("CONFIG", "IC_READER_SERIAL_BAUDRATE");
        {
            String logMsg = "SpcnIcReaderCashIcGetAccounts";
            logMsg += " [port : " + port + ", baudrate : " + baudrate + ", termId : " + termId + ", keyIdx : " + keyIdx + "]";
            CommonUtil.WriteLog(8, 0, logMsg);
        }
        if (checkPrecondition(context, listener) < 0) {
            doFinish(-501, ""); return;
        } else {
            if (CommonUtil.isNull(port) || CommonUtil.isNull(baudrate)) {
                doFinish(-101, ""); return;
            }

            SpcnReader spcnReader = new SpcnReader(context, listener, mFuncId, port, baudrate);
            spcnReader.ProcCashIcGetAccounts(termRandom, keyIdx, key, cardPinBlock);
        }
    }
    // termId is not part of the reader request (S9); the key and PIN block are not logged.
    public void SpcnIcReaderCashIcGetData(Context context, SpcnEventListener listener, String termId, String kftcRandom, String termRandom, String keyIdx, String key, String acctPinBlock, int acctIdx) {
        // Id 417; acctIdx goes to the reader as an int after the two random values, key index, key
        // and account PIN block, and is the one number logged besides keyIdx.
        setFuncId(417);
        String port = SpcnIni.read("CONFIG", "IC_READER_SERIAL_PORT");
        String baudrate = SpcnIni.read("CONFIG", "IC_READER_SERIAL_BAUDRATE");
        {
            String logMsg = "SpcnIcReaderCashIcGetData";
            logMsg += " [port : " + port + ", baudrate : " + baudrate + ", termId : " + termId + ", keyIdx : " + keyIdx + ", acctIdx : " + acctIdx + "]";
            CommonUtil.WriteLog(8, 0, logMsg);
        }
        if (checkPrecondition(context, listener) < 0) {
            doFinish(-501, ""); return;
        } else {
            if (CommonUtil.isNull(port) || CommonUtil.isNull(baudrate)) {
                doFinish(-101, ""); return;
            }

            SpcnReader spcnReader = new SpcnReader(context, listener, mFuncId, port, baudrate);
            spcnReader.ProcCashIcGetData(kftcRandom, termRandom, keyIdx, key, acctPinBlock, acctIdx);
        }
    }
    /**
     * Id 301; no port is read, only the precondition is checked before SpcnKiosk takes over.
     */
    public void SpcnKioskSign(Context context, SpcnEventListener listener) {
        setFuncId(301);
        {
            String logMsg = "SpcnKioskSign";
            CommonUtil.WriteLog(8, 0, logMsg);
        }
        if (checkPrecondition(context, listener) < 0) {
            doFinish(-501, ""); return;
        } else {
            SpcnKiosk kioskSignPad = new SpcnKiosk(context, listener, mFuncId);
            kioskSignPad.ProcGetKioskSign();
        }
    }
    /**
     * Id 302; path and fileName both go to SpcnKiosk, but only fileName is logged.
     */
    public void SpcnBmpFileFromKioskSign(Context context, SpcnEventListener listener, String path, String fileName) {
        setFuncId(302);
        {
            String logMsg = "SpcnBmpFileFromKioskSign";
            logMsg += " [fileName : " + fileName + "]";
            CommonUtil.WriteLog(8, 0, logMsg);
        }
        if (checkPrecondition(context, listener) < 0) {
            doFinish(-501, ""); return;
        } else {
            SpcnKiosk kioskSignPad = new SpcnKiosk(context, listener, mFuncId);
            kioskSignPad.ProcGetBitmapFromKioskSign(path, fileName);
        }
    }

    /**
     * Kiosk PIN entry under id 303. An input_pin_block that CommonUtil.isNull rejects reports
     * -501, the same code as a missing context or listener. While this runs, SpcnLibCancel
     * finishes the Kiosk_Pin activity.
     */
    public void SpcnKioskPin(Context context, SpcnEventListener listener, String titleMsg, String descMsg, String input_pin_block, int maxLen) {
        setFuncId(303);
        {
            String logMsg = "SpcnKioskPin";
            logMsg += " [maxLen : " + maxLen + "]";
            CommonUtil.WriteLog(8, 0, logMsg);
        }
        if (checkPrecondition(context, listener) < 0) {
            doFinish(-501, ""); return;
        } else {
            if (CommonUtil.isNull(input_pin_block)) {
                doFinish(-501, ""); return;
            }
            SpcnKiosk kioskPin = new SpcnKiosk(context, listener, mFuncId);
            kioskPin.ProcKioskPin(titleMsg, descMsg, input_pin_block, maxLen);
        }
    }

    /**
     * Kiosk message input under id 304, cancelled the same way as SpcnKioskPin; maskingType and
     * maxLen pass straight to SpcnKiosk.
     */
    public void SpcnKioskMsg(Context context, SpcnEventListener listener, String titleMsg, String descMsg, int maskingType, int maxLen) {
        setFuncId(304);
        {
            String logMsg = "SpcnKioskMsg";
            logMsg += " [maxLen : " + maxLen + "]";
            CommonUtil.WriteLog(8, 0, logMsg);
        }
        if (checkPrecondition(context, listener) < 0) {
            doFinish(-501, ""); return;
        } else {
            SpcnKiosk kioskPin = new SpcnKiosk(context, listener, mFuncId);
            kioskPin.ProcKioskMsg(titleMsg, descMsg, maskingType, maxLen);
        }
    }
    /**
     * Sign pad calls read the SIGNPAD_SERIAL settings and report -521 when either is missing. The
     * third SpcnSignPad argument is 0 for these calls, 3 for DongleLogon and most RF reader calls,
     * and 1 for SpcnIcReaderRFCardInfo.
     */
    public void SpcnSignPadInit(Context context, SpcnEventListener listener) {
        setFuncId(601);
        String port = SpcnIni.read("CONFIG", "SIGNPAD_SERIAL_PORT");
        String baudrate = SpcnIni.read("CONFIG", "SIGNPAD_SERIAL_BAUDRATE");
        {
            String logMsg = "";
            logMsg += " [port : " + port + ", baudrate : " + baudrate + "]";
            CommonUtil.WriteLog(8, 0, logMsg);
        }
        if (checkPrecondition(context, listener) < 0) {
            doFinish(-501, ""); return;
        } else {
            if (CommonUtil.isNull(port) || CommonUtil.isNull(baudrate)) {
                doFinish(-521, ""); return;
            }

            SpcnSignPad spcnSignPadPB = new SpcnSignPad(context, listener, 0, mFuncId, port, baudrate);
            spcnSignPadPB.ProcSpcnSignPadInit();
        }
    }
    /**
     * Signature capture on the sign pad under id 602; this id is not in the cancel list, so
     * SpcnLibCancel does nothing for it.
     */
    public void SpcnSignPadSign(Context context, SpcnEventListener listener) {
        setFuncId(602);
        String port = SpcnIni.read("CONFIG", "SIGNPAD_SERIAL_PORT");
        String baudrate = SpcnIni.read("CONFIG", "SIGNPAD_SERIAL_BAUDRATE");
        {
            String logMsg = "";
            logMsg += " [port : " + port + ", baudrate : " + baudrate + "]";
            CommonUtil.WriteLog(8, 0, logMsg);
        }
        if (checkPrecondition(context, listener) < 0) {
            doFinish(-501, ""); return;
        } else {
            if (CommonUtil.isNull(port) || CommonUtil.isNull(baudrate)) {
                doFinish(-521, ""); return;
            }

            SpcnSignPad spcnSignPadPB = new SpcnSignPad(context, listener, 0, mFuncId, port, baudrate);
            spcnSignPadPB.ProcSpcnSignPadSign();
        }
    }
    /**
     * PIN entry on the sign pad under id 603, cancellable through
     * SpcnSignPad.ProcSpcnSignPadCancel; neither displayMsg nor the PIN block is logged.
     */
    public void SpcnSignPadPin(Context context, SpcnEventListener listener, String displayMsg, String input_pin_block, int maxLen) {
        setFuncId(603);
        String port = SpcnIni.read("CONFIG", "SIGNPAD_SERIAL_PORT");
        String baudrate = SpcnIni.read("CONFIG", "SIGNPAD_SERIAL_BAUDRATE");
        {
            String logMsg = "";
            logMsg += " [port : " + port + ", baudrate : " + baudrate + "]";
            CommonUtil.WriteLog(8, 0, logMsg);
        }
        if (checkPrecondition(context, listener) < 0) {
            doFinish(-501, ""); return;
        } else {
            if (CommonUtil.isNull(port) || CommonUtil.isNull(baudrate)) {
                doFinish(-521, ""); return;
            }

            SpcnSignPad spcnSignPadPB = new SpcnSignPad(context, listener, 0, mFuncId, port, baudrate);
            spcnSignPadPB.ProcSpcnSignPadPin(displayMsg, input_pin_block, maxLen);
        }
    }

    /**
     * Message display under id 604, also cancellable; displayType and maxLen go to the sign pad
     * unchanged.
     */
    public void SpcnSignPadMsg(Context context, SpcnEventListener listener, String displayMsg, int maxLen, int displayType) {
        setFuncId(604);
        String port = SpcnIni.read("CONFIG", "SIGNPAD_SERIAL_PORT");
        String baudrate = SpcnIni.read("CONFIG", "SIGNPAD_SERIAL_BAUDRATE");
        {
            String logMsg = "";
            logMsg += " [port : " + port + ", baudrate : " + baudrate + "]";
            CommonUtil.WriteLog(8, 0, logMsg);
        }
        if (checkPrecondition(context, listener) < 0) {
            doFinish(-501, ""); return;
        } else {
            if (CommonUtil.isNull(port) || CommonUtil.isNull(baudrate)) {
                doFinish(-521, ""); return;
            }

            SpcnSignPad spcnSignPadPB = new SpcnSignPad(context, listener, 0, mFuncId, port, baudrate);
            spcnSignPadPB.ProcSpcnSignPadMsg(displayMsg, maxLen, displayType);
        }
    }
    /**
     * Synchronous, unlike the other sign pad calls: ProcSpcnSignPadInfo fills signPadMsg and
     * returns a byte count, and this method reports through doFinish itself. A positive count is
     * reported as the result code with that many bytes as text, so 120 bytes arrive as recvCode
     * 120; zero or less is reported with an empty result, which doFinish logs with the ErrorCode
     * message.
     */
    public void SpcnGetSignPadInfo(Context context, SpcnEventListener listener) {
        byte[] signPadMsg = new byte[4096];
        setFuncId(605);
        String port = SpcnIni.read("CONFIG", "SIGNPAD_SERIAL_PORT");
        String baudrate = SpcnIni.read("CONFIG", "SIGNPAD_SERIAL_BAUDRATE");
        {
            String logMsg = "SpcnGetSignPadInfo";
            logMsg += " [port : " + port + ", baudrate : " + baudrate + "]";
            CommonUtil.WriteLog(8, 0, logMsg);
        }
        if (checkPrecondition(context, listener) < 0) {
            doFinish(-501, ""); return;
        } else {
            if (CommonUtil.isNull(port) || CommonUtil.isNull(baudrate)) {
                doFinish(-521, ""); return;
            }

            Arrays.fill(signPadMsg, (byte) 0);
            SpcnSignPad spcnSignPadPB = new SpcnSignPad(context, listener, 0, mFuncId, port, baudrate);
            int rc = spcnSignPadPB.ProcSpcnSignPadInfo(signPadMsg);
            if (rc > 0) {
                String resMsg = CommonUtil.getSpcnByteArrByLength(signPadMsg, 0, rc);
                doFinish(rc, resMsg);
            } else {
                doFinish(rc, "");
            }
        }
    }

    /**
     * Customer question screen under id 606 with up to four button captions; timeout, isBeep and
     * etcData pass through, and etcData is logged without a label.
     */
    public void SpcnSignPadCustomerQuestion(Context context, SpcnEventListener listener, int btnCnt, int serviceType, String titleMsg1, String titleMsg2
            , String btnMsg1, String btnMsg2, String btnMsg3, String btnMsg4, int timeout, int isBeep, String etcData) {
        setFuncId(606);
        String port = SpcnIni.read("CONFIG", "SIGNPAD_SERIAL_PORT");
        String baudrate = SpcnIni.read("CONFIG", "SIGNPAD_SERIAL_BAUDRATE");
        {
            String logMsg = "SpcnSignPadCustomerQuestion";
            logMsg += " [port : " + port + ", baudrate : " + baudrate;
            logMsg += ", btnCnt : " + btnCnt + ", serviceType : " + serviceType + ", titleMsg1 : " + titleMsg1 + ", titleMsg2 : " + titleMsg2;
            logMsg += ", btnMsg1 : " + btnMsg1 + ", btnMsg2 : " + btnMsg2 + ", btnMsg3 : " + btnMsg3 + ", btnMsg4 : " + btnMsg4;
            logMsg += ", timeout : " + timeout + ", isBeep : " + isBeep + etcData + "]";
            CommonUtil.WriteLog(8, 0, logMsg);
        }
        if (checkPrecondition(context, listener) < 0) {
            doFinish(-501, ""); return;
        } else {
            if (CommonUtil.isNull(port) || CommonUtil.isNull(baudrate)) {
                doFinish(-521, ""); return;
            }

            SpcnSignPad spcnSignPadPB = new SpcnSignPad(context, listener, 0, mFuncId, port, baudrate);
            spcnSignPadPB.ProcSpcnSignPadCustomerQuestion(btnCnt, serviceType, titleMsg1, titleMsg2, btnMsg1, btnMsg2, btnMsg3, btnMsg4, timeout, isBeep, etcData);
        }
    }
    /**
     * Dongle logon under id 607 on the sign pad port, but with mode 3, the value most RF reader
     * calls use.
     */
    public void SpcnSignPadDongleLogon(Context context, SpcnEventListener listener, String cmd, String bizNum, String trmlId, String filler) {
        setFuncId(607);
        String port = SpcnIni.read("CONFIG", "SIGNPAD_SERIAL_PORT");
        String baudrate = SpcnIni.read("CONFIG", "SIGNPAD_SERIAL_BAUDRATE");
        {
            String logMsg = "SpcnSignPadDongleLogon";
            logMsg += " [port : " + port + ", baudrate : " + baudrate;
            logMsg += ", cmd : " + cmd + bizNum + trmlId + ", filler : " + filler + "]";
            CommonUtil.WriteLog(8, 0, logMsg);
        }
        if (checkPrecondition(context, listener) < 0) {
            doFinish(-501, ""); return;
        } else {
            if (CommonUtil.isNull(port) || CommonUtil.isNull(baudrate)) {
                doFinish(-521, ""); return;
            }

            SpcnSignPad spcnSignPadPB = new SpcnSignPad(context, listener, 3, mFuncId, port, baudrate);
            spcnSignPadPB.ProcSpcnSignPadDongleLogon(cmd, bizNum, trmlId, filler);
        }
    }

    /**
     * RF start-up under id 650. After reading the reader's serial number, software version and SAM
     * id, it reports 2 at once when the saved start record matches those and the terminal.
     * Otherwise it builds a C1 request and sends it on RfCommVanTask, and the 650 branch of
     * mRfVanHandler reports the result. A missing RF port gives -531, no network -503, an unknown
     * samType -200, and a failed reader call or empty request -541.
     */
    public void SpcnSignPadRF_Start(Context context, SpcnEventListener listener, String terminalNo, String bizName, String docSeq, String samType) {
        setFuncId(650);
        String port = SpcnIni.read("CONFIG", "RF_READER_SERIAL_PORT");
        String baudrate = SpcnIni.read("CONFIG", "RF_READER_SERIAL_BAUDRATE");
        {
            String logMsg = "";
            logMsg += " [port : " + port + ", baudrate : " + baudrate;
            logMsg += ", terminalNo : " + terminalNo + bizName + ", docSeq : " + docSeq + samType + "]";
            CommonUtil.WriteLog(8, 0, logMsg);
        }
        if (checkPrecondition(context, listener) < 0) {
            doFinish(-501, ""); return;
        } else {
            if (CommonUtil.isNull(port) || CommonUtil.isNull(baudrate)) {
                doFinish(-531, ""); return;
            }

            if (CommonUtil.checkNetworkSystem(mContext) < 0) {
                doFinish(-503, ""); return;
            }

            int rc;
            int isBeep = 0;
            // Output buffers wider than the saved fields compared against them (at most 16, 10 and
            // 16 characters), zero-filled so unused tail bytes read as zero.
            byte[] outTermSerialNum = new byte[31];
            byte[] outSwVersion = new byte[21];
            byte[] outSamId = new byte[17];
            String iniStartValue, cardType;

            Arrays.fill(outTermSerialNum, (byte) 0);
            Arrays.fill(outSwVersion, (byte) 0);
            Arrays.fill(outSamId, (byte) 0);

            // Loaded here because the request is sent later from RfCommVanTask, which reads these
            // fields. LOG_USE must hold an integer; a missing or non-numeric value makes parseInt
            // throw before any result is reported.
            mServerIP = CommonUtil.getServerIp(SpcnIni.read("CONFIG", "SERVER_TYPE"));
            mServerPort = CommonUtil.getServerPort(SpcnIni.read("CONFIG", "SERVER_TYPE"));
            mLogUse = Integer.parseInt(SpcnIni.read("CONFIG", "LOG_USE"));
            mLogPath = SpcnIni.read("CONFIG", "LOG_PATH");
            mBeep = isBeep;

            if (CommonUtil.checkNetworkSystem(mContext) < 0) {
                doFinish(-503, ""); return;
            }
            // samType picks the card type code and the ini key holding the last saved start
            // record; any other value ends with -200 before the reader is touched.
            if (samType.compareTo("") == 0) {       // Tmoney
                cardType = "01";
                iniStartValue = SpcnIni.read("CONFIG", "TMONEY_START");
            } else if (samType.compareTo("") == 0) {   // Cashbee
                cardType = "10";
                iniStartValue = SpcnIni.read("CONFIG", "CASHBEE_START");
            } else {
                rc = -200;
                String tmpMsg = String.format("", "");
                doFinish(rc, tmpMsg);
                return;
            }

            // mListener was just set to listener by checkPrecondition, so the progress message
            // goes to this caller.
            mListener.onEventProgressMsg("");
            SpcnSignPad spcnSignPadPB = new SpcnSignPad(context, listener, 3, mFuncId, port, baudrate);
            // A zero or negative reader result is reported as -541, not as the reader's own code.
            rc = spcnSignPadPB.ProcSpcnSignPadRF_Start(samType, mBeep, outTermSerialNum, outSwVersion, outSamId);
            if (rc <= 0) {
                String tmpMsg = String.format("", "");
                doFinish(-541, tmpMsg);
                return;
            }

            // skip the C1 request when the saved start result matches this terminal, reader and SAM
            if (iniStartValue != null) {
                // The saved record is Base64 text without line wraps. Decoded, it is read by
                // position: a flag character at 0, the terminal number at 11-20, reader serial at
                // 21-36, software version at 37-46 and SAM id at 47-62. A record shorter than 63
                // characters makes substring throw StringIndexOutOfBoundsException.
                iniStartValue = SpcnBase64.decodeToString(iniStartValue.getBytes(), android.util.Base64.NO_WRAP);
                if (iniStartValue.substring(0, 1).compareTo("") == 0) {         // isSuccess Start Flag
                    if (iniStartValue.substring(11, 21).trim().compareTo(terminalNo) == 0) {    // Terminal No
                        String tmpMsg = iniStartValue.substring(21, 37).trim();
                        // Each saved field is trimmed and compared with that many leading bytes of
                        // the reader output, so a saved serial of 12345678 matches any reader
                        // serial whose first eight bytes are 12345678.
                        if (tmpMsg.compareTo(CommonUtil.getSpcnByteArrByLength(outTermSerialNum, 0, tmpMsg.length())) == 0) {
                            tmpMsg = iniStartValue.substring(37, 47).trim();
                            if (tmpMsg.compareTo(CommonUtil.getSpcnByteArrByLength(outSwVersion, 0, tmpMsg.length())) == 0) {
                                tmpMsg = iniStartValue.substring(47, 63).trim();
                                if (tmpMsg.compareTo(CommonUtil.getSpcnByteArrByLength(outSamId, 0, tmpMsg.length())) == 0) {
                                    // Code 2 tells the caller the start was already done; nothing
                                    // is sent and no request is built.
                                    rc = 2;
                                    tmpMsg = String.format("", "");
                                    doFinish(rc, tmpMsg);
                                    return;
                                }
                            }
                        }
                    }
                }
            }

            // makeC1 writes the request into GlobalVariable.reqMsg and sets reqLen, and a length
            // below 1 means none was built. The reader outputs become strings including their
            // trailing zero bytes.
            SpcnDocUtil.makeC1(terminalNo, bizName, docSeq, cardType, new String(outTermSerialNum), new String(outSwVersion), new String(outSamId));
            if (GlobalVariable.reqLen < 1) {
                String tmpMsg = String.format("", "");
                doFinish(-541, tmpMsg);
                return;
            }
            // The send runs off the calling thread and its result arrives in mRfVanHandler, which
            // picks its branch from mFuncId, so no other call may change mFuncId before then.
            new RfCommVanTask().execute();
        }
    }
    /**
     * RF operation data under id 651, shaped like SpcnSignPadRF_Start but with an extra condition
     * on the saved record and a longer follow-up: the server reply is handed to the reader and
     * further requests are sent from mRfVanHandler until the flow ends. A failed reader call
     * reports -599 here instead of -541.
     */
    public void SpcnSignPadRF_Operation(Context context, SpcnEventListener listener, String terminalNo, String bizName, String docSeq, String samType) {
        setFuncId(651);
        String port = SpcnIni.read("CONFIG", "RF_READER_SERIAL_PORT");
        String baudrate = SpcnIni.read("CONFIG", "RF_READER_SERIAL_BAUDRATE");
        {
            String logMsg = "";
            logMsg += " [port : " + port + ", baudrate : " + baudrate;
            logMsg += ", terminalNo : " + terminalNo + bizName + ", docSeq : " + docSeq + samType + "]";
            CommonUtil.WriteLog(8, 0, logMsg);
        }

        if (checkPrecondition(context, listener) < 0) {
            doFinish(-501, ""); return;
        } else {
            if (CommonUtil.isNull(port) || CommonUtil.isNull(baudrate)) {
                doFinish(-531, ""); return;
            }

            if (CommonUtil.checkNetworkSystem(mContext) < 0) {
                doFinish(-503, ""); return;
            }


            int rc;
            int isBeep = 0;
            byte[] outTermSerialNum = new byte[31];
            byte[] outSwVersion = new byte[21];
            byte[] outSamId = new byte[17];
            String iniStartValue, cardType;

            Arrays.fill(outTermSerialNum, (byte) 0);
            Arrays.fill(outSwVersion, (byte) 0);
            Arrays.fill(outSamId, (byte) 0);

            mServerIP = CommonUtil.getServerIp(SpcnIni.read("CONFIG", "SERVER_TYPE"));
            mServerPort = CommonUtil.getServerPort(SpcnIni.read("CONFIG", "SERVER_TYPE"));
            mLogUse = Integer.parseInt(SpcnIni.read("CONFIG", "LOG_USE"));
            mLogPath = SpcnIni.read("CONFIG", "LOG_PATH");
            // Clearing the block counters makes a new operation start the paged exchange in
            // mRfVanHandler from the first block.
            mBeep = isBeep; mCashBeeIdx = 0; mCashBeeCurIdx = 0;

            if (samType.compareTo("") == 0) {       // Tmoney
                cardType = "01";
                iniStartValue = SpcnIni.read("CONFIG", "TMONEY_OP");
            } else if (samType.compareTo("") == 0) {   // Cashbee
                cardType = "10";
                iniStartValue = SpcnIni.read("CONFIG", "CASHBEE_OP");
            } else {
                rc = -200;
                String tmpMsg = String.format("", "");
                doFinish(rc, tmpMsg);
                return;
            }

            mListener.onEventProgressMsg("RF 운영정보 요청 중");
            SpcnSignPad spcnSignPadPB = new SpcnSignPad(context, listener, 3, mFuncId, port, baudrate);
            rc = spcnSignPadPB.ProcSpcnSignPadRF_Operation(samType, mBeep, outTermSerialNum, outSwVersion, outSamId);
            if (rc <= 0) {
                String tmpMsg = String.format("", "");
                doFinish(-599, tmpMsg);
                return;
            }


            // skip the C3 request when the saved operation result of today matches this terminal, reader and SAM
            if (iniStartValue != null) {
                // Same positional record as in SpcnSignPadRF_Start, plus characters 1-6, which
                // must equal characters 2-7 of CommonUtil.getToDay2(); when any check fails, a new
                // C3 request is sent.
                iniStartValue = SpcnBase64.decodeToString(iniStartValue.getBytes(), android.util.Base64.NO_WRAP);
                if (iniStartValue.substring(0, 1).compareTo("") == 0) {         // isSuccess Start Flag
                    if (iniStartValue.substring(11, 21).trim().compareTo(terminalNo) == 0) {    // Terminal No
                        String tmpMsg = iniStartValue.substring(21, 37).trim();
                        if (tmpMsg.compareTo(CommonUtil.getSpcnByteArrByLength(outTermSerialNum, 0, tmpMsg.length())) == 0) {
                            tmpMsg = iniStartValue.substring(37, 47).trim();
                            if (tmpMsg.compareTo(CommonUtil.getSpcnByteArrByLength(outSwVersion, 0, tmpMsg.length())) == 0) {
                                tmpMsg = iniStartValue.substring(47, 63).trim();
                                if (tmpMsg.compareTo(CommonUtil.getSpcnByteArrByLength(outSamId, 0, tmpMsg.length())) == 0) {
                                    tmpMsg = iniStartValue.substring(1, 7);         // Operation Time
                                    if (CommonUtil.getToDay2().substring(2, 8).compareTo(tmpMsg) == 0) {
                                        rc = 2;
                                        tmpMsg = String.format("", "");
                                        doFinish(rc, tmpMsg);
                                        return;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // The last argument "00" is fixed; like C1, the request goes into the GlobalVariable
            // buffers.
            SpcnDocUtil.makeC3(terminalNo, bizName, docSeq, cardType, new String(outTermSerialNum), new String(outSwVersion), new String(outSamId), "00");
            if (GlobalVariable.reqLen < 1) {
                String tmpMsg = String.format("", "");
                doFinish(-541, tmpMsg);
                return;
            }
            // The 651 branch of mRfVanHandler continues from here, possibly over several rounds,
            // all reading mFuncId and the mCashBee counters.
            new RfCommVanTask().execute();
        }
    }

    /**
     * Open under id 652. Unlike the two RF methods above, it sends through RfCommVanSync on the
     * calling thread, which blocks until the server answers, and reports through doFinish. Codes:
     * 1 for a fresh open, 2 for a re-open after an empty SAM auth field, 3 when the saved record
     * still matches, and negatives for each failed check.
     */
    public void SpcnSignPadRF_Payon_Open(Context context, SpcnEventListener listener, String terminalNo, String bizName, String docSeq, String cardType) {
        setFuncId(652);
        String port = SpcnIni.read("CONFIG", "RF_READER_SERIAL_PORT");
        String baudrate = SpcnIni.read("CONFIG", "RF_READER_SERIAL_BAUDRATE");
        {
            String logMsg = "";
            logMsg += " [port : " + port + ", baudrate : " + baudrate;
            logMsg += ", terminalNo : " + terminalNo + bizName + ", docSeq : " + docSeq + ", cardType : " + cardType + "]";
            CommonUtil.WriteLog(8, 0, logMsg);
        }

        if (checkPrecondition(context, listener) < 0) {
            doFinish(-501, ""); return;
        } else {
            if (CommonUtil.isNull(port) || CommonUtil.isNull(baudrate)) {
                doFinish(-531, ""); return;
            }

            String logMsg;
            if (CommonUtil.checkNetworkSystem(mContext) < 0) {
                doFinish(-503, ""); return;
            }


            int rc;
            int isBeep = 0;
            byte[] signPadMsg = new byte[4096];
            Arrays.fill(signPadMsg, (byte) 0);

            mServerIP = CommonUtil.getServerIp(SpcnIni.read("CONFIG", "SERVER_TYPE"));
            mServerPort = CommonUtil.getServerPort(SpcnIni.read("CONFIG", "SERVER_TYPE"));
            mLogUse = Integer.parseInt(SpcnIni.read("CONFIG", "LOG_USE"));
            mLogPath = SpcnIni.read("CONFIG", "LOG_PATH");
            mBeep = isBeep;
            String iniStartValue;

            iniStartValue = SpcnIni.read("CONFIG", "PAYON");
            mListener.onEventProgressMsg("");
            SpcnSignPad spcnSignPadPB = new SpcnSignPad(context, listener, 3, mFuncId, port, baudrate);
            // Device info is read first: the reader serial is taken from bytes 90-119 and the
            // software version from bytes 10-29 of the reply, both trimmed. A reply of zero bytes
            // or less ends with -76.
            rc = spcnSignPadPB.ProcSpcnSignPadInfo(signPadMsg);
            if (rc > 0) {
                String termSerialNum = CommonUtil.getSpcnByteArrByLength(signPadMsg, 90, 30).trim();
                String swVersion = CommonUtil.getSpcnByteArrByLength(signPadMsg, 10, 20).trim();
                // The buffer is reused for the open reply, so the info bytes are cleared first.
                Arrays.fill(signPadMsg, (byte) 0);

                String samSerialNumber, samAuth, vanResData;
                // A non-positive open result is passed to doFinish unchanged.
                rc = spcnSignPadPB.ProcSpcnSignPadRF_PayonOpen(terminalNo, bizName, docSeq, cardType, signPadMsg);
                if (rc <= 0) {
                    doFinish(rc, "");
                    return;
                } else {
                    // The first reply byte must equal cardType as a one-character string, so a
                    // cardType of two or more characters never matches and ends with -210. Bytes
                    // 1-8 hold the SAM serial and bytes 9-24 the SAM auth field.
                    if (CommonUtil.getSpcnByteArrByLength(signPadMsg, 0, 1).compareTo(cardType) == 0) {
                        samSerialNumber = CommonUtil.getSpcnByteArrByLength(signPadMsg, 1, 8).trim();
                        samAuth = CommonUtil.getSpcnByteArrByLength(signPadMsg, 9, 16).trim();
                        // An empty SAM auth field skips the saved-record shortcut: a DQ request of
                        // kind 2 is sent, and the reader is re-opened with the serial and auth the
                        // server returns.
                        if (samAuth.length() < 1) {
                            SpcnDocUtil.makeDQ(terminalNo, bizName, docSeq, 2, "1", termSerialNum, swVersion, samSerialNumber, samAuth);
                            if (GlobalVariable.reqLen < 1) {
                                doFinish(-541, ""); return;
                            }
                            // The reply must have a positive length, carry 'O' at byte 31 and pass
                            // the check on bytes 5-6. From it, the SAM serial comes from bytes
                            // 62-69, the SAM auth from 78-93 and the server result from 32-41.
                            if (RfCommVanSync() > 0) {
                                if (GlobalVariable.resMsg[31] == 'O') {
                                    if (CommonUtil.getSpcnByteArrByLength(GlobalVariable.resMsg, 5, 2).compareTo("") == 0) {
                                        samSerialNumber = CommonUtil.getSpcnByteArrByLength(GlobalVariable.resMsg, 62, 8).trim();
                                        samAuth = CommonUtil.getSpcnByteArrByLength(GlobalVariable.resMsg, 78, 16).trim();
                                        vanResData = CommonUtil.getSpcnByteArrByLength(GlobalVariable.resMsg, 32, 10).trim();

                                        // Re-open on the reader with the server values; its result
                                        // decides the code, but the record below is written either
                                        // way.
                                        rc = spcnSignPadPB.ProcSpcnSignPadRF_PayonReOpen(terminalNo, bizName, docSeq, cardType, samSerialNumber, samAuth, signPadMsg);

                                        // save the VAN result to the ini file
                                        logMsg = String.format("", vanResData);
                                        logMsg += String.format("", terminalNo);
                                        logMsg += String.format("", termSerialNum);
                                        logMsg += String.format("", swVersion);
                                        logMsg += String.format("", samSerialNumber);
                                        logMsg += String.format("", samAuth);

                                        // rc becomes 2 on success and -209 on failure; in both
                                        // cases the record is Base64 encoded without wraps and
                                        // stored under CONFIG PAYON.
                                        if (rc > 0) {
                                            rc = 2;
                                            logMsg = "" + logMsg;
                                        } else {
                                            rc = -209;
                                            logMsg = "" + logMsg;
                                        }

                                        logMsg = SpcnBase64.encodeToString(logMsg.getBytes(), android.util.Base64.NO_WRAP);
                                        SpcnIni.write("CONFIG", "PAYON", logMsg);

                                        doFinish(rc, "");
                                    } else {
                                        doFinish(-444, "");
                                    }
                                } else {
                                    // -211 when byte 31 is not 'O', -444 when bytes 5-6 fail the
                                    // check, and -542 below when no reply came; PAYON is left
                                    // unchanged in these cases.
                                    doFinish(-211, "");
                                }
                            } else {
                                doFinish(-542, "");
                            }
                        } else {
                            {
                                String isSuccess = "";
                                // The saved record is compared field by field: flag at 0, terminal
                                // number at 11-20, reader serial at 21-30, software version at
                                // 31-40, SAM serial at 41-48 and SAM auth at 49-64, which unlike
                                // the others is not trimmed. When every field matches, 3 is
                                // reported and nothing is sent.
                                if (iniStartValue != null) {
                                    iniStartValue = SpcnBase64.decodeToString(iniStartValue.getBytes(), android.util.Base64.NO_WRAP);
                                    if (iniStartValue.substring(0, 1).compareTo(isSuccess) == 0) {          // isSuccess
                                        if (iniStartValue.substring(11, 21).trim().compareTo(terminalNo) == 0) {     // TerminalNo
                                            if (iniStartValue.substring(21, 31).trim().compareTo(termSerialNum) == 0) {     // TRMLSERNO
                                                logMsg = iniStartValue.substring(31, 41).trim();
                                                if (logMsg.compareTo(swVersion) == 0) { // SOFTVER
                                                    logMsg = iniStartValue.substring(41, 49).trim();
                                                    if (logMsg.compareTo(samSerialNumber) == 0) {   // SAMSERNO
                                                        logMsg = iniStartValue.substring(49, 65);
                                                        if (logMsg.compareTo(samAuth) == 0) {           // SAMAUTH
                                                            rc = 3;
                                                            doFinish(rc, "");
                                                            return;
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }

                                // Otherwise a DQ request of kind 1 goes to the server, and the
                                // returned values are saved with the success flag in front; code 1
                                // reports a completed open.
                                SpcnDocUtil.makeDQ(terminalNo, bizName, docSeq, 1, "1", termSerialNum, swVersion, samSerialNumber, samAuth);
                                if (GlobalVariable.reqLen < 1) {
                                    doFinish(-541, ""); return;
                                }
                                // Failures map to -542 for no reply, -212 when byte 31 is not 'O'
                                // and -213 when bytes 5-6 fail the check; PAYON keeps its old
                                // value in these cases.
                                if (RfCommVanSync() > 0) {
                                    if (GlobalVariable.resMsg[31] == 'O') {
                                        if (CommonUtil.getSpcnByteArrByLength(GlobalVariable.resMsg, 5, 2).compareTo("") == 0) {
                                            samSerialNumber = CommonUtil.getSpcnByteArrByLength(GlobalVariable.resMsg, 62, 8).trim();
                                            samAuth = CommonUtil.getSpcnByteArrByLength(GlobalVariable.resMsg, 78, 16).trim();
                                            vanResData = CommonUtil.getSpcnByteArrByLength(GlobalVariable.resMsg, 32, 10).trim();

                                            logMsg = String.format("", vanResData);
                                            logMsg += String.format("", terminalNo);
                                            logMsg += String.format("", termSerialNum);
                                            logMsg += String.format("", swVersion);
                                            logMsg += String.format("", samSerialNumber);
                                            logMsg += String.format("", samAuth);

                                            // Network Success Flag
                                            logMsg = isSuccess + logMsg;
                                            logMsg = SpcnBase64.encodeToString(logMsg.getBytes(), android.util.Base64.NO_WRAP);
                                            SpcnIni.write("CONFIG", "PAYON", logMsg);
                                            rc = 1;
                                            doFinish(rc, "");
                                        } else {
                                            doFinish(-213, "");
                                        }
                                    } else {
                                        doFinish(-212, "");
                                    }
                                } else {
                                    doFinish(-542, "");
                                }
                            }
                        }
                    } else {
                        doFinish(-210, "");
                    }
                }
            } else {
                doFinish(-76, "");
            }
        }
    }


    /**
     * Blocking send of the request in GlobalVariable.reqMsg and reqLen. The reply is written into
     * GlobalVariable.resMsg, at most 4096 bytes, and its length is both stored in resLen and
     * returned, zero or less on failure. SpcnSignPadRF_Payon_Open and the page loop in
     * mRfVanHandler use it because they need the reply before going on.
     */
    private int RfCommVanSync() {
        CommonUtil.KKLog(GlobalVariable.reqMsg, GlobalVariable.reqLen);
        GlobalVariable.resLen = (SpcnNdk.getInstance()).RequestApproval(mServerIP.getBytes(), mServerPort,
                1, GlobalVariable.reqMsg, GlobalVariable.reqLen, 0,
                GlobalVariable.resMsg, 4096, mLogUse, mLogPath.getBytes());
        // The reply is logged only when its length is positive.
        if (GlobalVariable.resLen > 0)
            CommonUtil.KKLog(GlobalVariable.resMsg, GlobalVariable.resLen);
        return GlobalVariable.resLen;
    }

    /**
     * The RF reader calls below read the RF_READER_SERIAL settings and report -531 when either is
     * missing; most build SpcnSignPad with mode 3 and let it report to listener. Id 653 is
     * cancellable.
     */
    public void SpcnSignPadRF_PrepaidCardInfo(Context context, SpcnEventListener listener) {
        setFuncId(653);
        String port = SpcnIni.read("CONFIG", "RF_READER_SERIAL_PORT");
        String baudrate = SpcnIni.read("CONFIG", "RF_READER_SERIAL_BAUDRATE");
        {
            String logMsg = "SpcnSignPadRF_PrepaidCardInfo";
            logMsg += " [port : " + port + ", baudrate : " + baudrate + "]";
            CommonUtil.WriteLog(8, 0, logMsg);
        }
        if (checkPrecondition(context, listener) < 0) {
            doFinish(-501, ""); return;
        } else {
            if (CommonUtil.isNull(port) || CommonUtil.isNull(baudrate)) {
                doFinish(-531, ""); return;
            }

            SpcnSignPad spcnSignPadPB = new SpcnSignPad(context, listener, 3, mFuncId, port, baudrate);
            spcnSignPadPB.ProcSpcnSignPadRF_PrepaidCardInfo();
        }
    }

    /**
     * Card info for a given SAM type under id 654, also cancellable.
     */
    public void SpcnSignPadRF_CommonCardInfo(Context context, SpcnEventListener listener, String samType) {
        setFuncId(654);
        String port = SpcnIni.read("CONFIG", "RF_READER_SERIAL_PORT");
        String baudrate = SpcnIni.read("CONFIG", "RF_READER_SERIAL_BAUDRATE");
        {
            String logMsg = "SpcnSignPadRF_CommonCardInfo";
            logMsg += " [port : " + port + ", baudrate : " + baudrate + samType + "]";
            CommonUtil.WriteLog(8, 0, logMsg);
        }
        if (checkPrecondition(context, listener) < 0) {
            doFinish(-501, ""); return;
        } else {
            if (CommonUtil.isNull(port) || CommonUtil.isNull(baudrate)) {
                doFinish(-531, ""); return;
            }

            SpcnSignPad spcnSignPadPB = new SpcnSignPad(context, listener, 3, mFuncId, port, baudrate);
            spcnSignPadPB.ProcSpcnSignPadRF_CommonCardInfo(samType);
        }
    }

    /**
     * SAM id read under id 655, also cancellable.
     */
    public void SpcnSignPadRF_CommonGetSamid(Context context, SpcnEventListener listener, String samType) {
        setFuncId(655);
        String port = SpcnIni.read("CONFIG", "RF_READER_SERIAL_PORT");
        String baudrate = SpcnIni.read("CONFIG", "RF_READER_SERIAL_BAUDRATE");
        {
            String logMsg = "SpcnSignPadRF_CommonGetSamid";
            logMsg += " [port : " + port + ", baudrate : " + baudrate + samType + "]";
            CommonUtil.WriteLog(8, 0, logMsg);
        }
        if (checkPrecondition(context, listener) < 0) {
            doFinish(-501, ""); return;
        } else {
            if (CommonUtil.isNull(port) || CommonUtil.isNull(baudrate)) {
                doFinish(-531, ""); return;
            }

            SpcnSignPad spcnSignPadPB = new SpcnSignPad(context, listener, 3, mFuncId, port, baudrate);
            spcnSignPadPB.ProcSpcnSignPadRF_CommonGetSamid(samType);
        }
    }

    /**
     * Reads one stored transaction by index under id 656; the index is formatted to a string
     * before it goes to the reader.
     */
    public void SpcnSignPadRF_GetTranIndex(Context context, SpcnEventListener listener, String samType, int idx, int isBeep) {
        setFuncId(656);
        String port = SpcnIni.read("CONFIG", "RF_READER_SERIAL_PORT");
        String baudrate = SpcnIni.read("CONFIG", "RF_READER_SERIAL_BAUDRATE");
        {
            String logMsg = "SpcnSignPadRF_GetTranIndex";
            logMsg += " [port : " + port + ", baudrate : " + baudrate;
            logMsg += "" + samType + ", idx : " + idx + ", isBeep : " + isBeep + "]";
            CommonUtil.WriteLog(8, 0, logMsg);
        }
        if (checkPrecondition(context, listener) < 0) {
            doFinish(-501, ""); return;
        } else {
            if (CommonUtil.isNull(port) || CommonUtil.isNull(baudrate)) {
                doFinish(-531, ""); return;
            }

            String sIdx = String.format("", idx);
            SpcnSignPad spcnSignPadPB = new SpcnSignPad(context, listener, 3, mFuncId, port, baudrate);
            spcnSignPadPB.ProcSpcnSignPadRF_GetTranIndex(samType, sIdx, isBeep);
        }
    }

    /**
     * Same inputs as SpcnSignPadRF_GetTranIndex, but under id 657 and a different reader routine.
     */
    public void SpcnSignPadRF_GetTranOrder(Context context, SpcnEventListener listener, String samType, int idx, int isBeep) {
        setFuncId(657);
        String port = SpcnIni.read("CONFIG", "RF_READER_SERIAL_PORT");
        String baudrate = SpcnIni.read("CONFIG", "RF_READER_SERIAL_BAUDRATE");
        {
            String logMsg = "SpcnSignPadRF_GetTranOrder";
            logMsg += " [port : " + port + ", baudrate : " + baudrate;
            logMsg += "" + samType + ", idx : " + idx + ", isBeep : " + isBeep + "]";
            CommonUtil.WriteLog(8, 0, logMsg);
        }
        if (checkPrecondition(context, listener) < 0) {
            doFinish(-501, ""); return;
        } else {
            if (CommonUtil.isNull(port) || CommonUtil.isNull(baudrate)) {
                doFinish(-531, ""); return;
            }

            String sIdx = String.format("", idx);
            SpcnSignPad spcnSignPadPB = new SpcnSignPad(context, listener, 3, mFuncId, port, baudrate);
            spcnSignPadPB.ProcSpcnSignPadRF_GetTranOrder(samType, sIdx, isBeep);
        }
    }
    /**
     * Stored transaction count under id 658; not in the cancel list.
     */
    public void SpcnSignPadRF_GetTranCount(Context context, SpcnEventListener listener, String samType, int isBeep) {
        setFuncId(658);
        String port = SpcnIni.read("CONFIG", "RF_READER_SERIAL_PORT");
        String baudrate = SpcnIni.read("CONFIG", "RF_READER_SERIAL_BAUDRATE");
        {
            String logMsg = "SpcnSignPadRF_GetTranCount";
            logMsg += " [port : " + port + ", baudrate : " + baudrate;
            logMsg += "" + samType + ", isBeep : " + isBeep + "]";
            CommonUtil.WriteLog(8, 0, logMsg);
        }
        if (checkPrecondition(context, listener) < 0) {
            doFinish(-501, ""); return;
        } else {
            if (CommonUtil.isNull(port) || CommonUtil.isNull(baudrate)) {
                doFinish(-531, ""); return;
            }

            SpcnSignPad spcnSignPadPB = new SpcnSignPad(context, listener, 3, mFuncId, port, baudrate);
            spcnSignPadPB.ProcSpcnSignPadRF_GetTranCount(samType, isBeep);
        }
    }
    /**
     * Last stored transaction under id 659; not in the cancel list.
     */
    public void SpcnSignPadRF_GetLastTran(Context context, SpcnEventListener listener, String samType, int isBeep) {
        setFuncId(659);
        String port = SpcnIni.read("CONFIG", "RF_READER_SERIAL_PORT");
        String baudrate = SpcnIni.read("CONFIG", "RF_READER_SERIAL_BAUDRATE");
        {
            String logMsg = "SpcnSignPadRF_GetLastTran";
            logMsg += " [port : " + port + ", baudrate : " + baudrate;
            logMsg += "" + samType + ", isBeep : " + isBeep + "]";
            CommonUtil.WriteLog(8, 0, logMsg);
        }
        if (checkPrecondition(context, listener) < 0) {
            doFinish(-501, ""); return;
        } else {
            if (CommonUtil.isNull(port) || CommonUtil.isNull(baudrate)) {
                doFinish(-531, ""); return;
            }

            SpcnSignPad spcnSignPadPB = new SpcnSignPad(context, listener, 3, mFuncId, port, baudrate);
            spcnSignPadPB.ProcSpcnSignPadRF_GetLastTran(samType, isBeep);
        }
    }
    /**
     * Deletes stored transactions under id 660; SpcnLibCancel cannot interrupt it.
     */
    public void SpcnSignPadRF_DeleteTran(Context context, SpcnEventListener listener, String samType, int isBeep) {
        setFuncId(660);
        String port = SpcnIni.read("CONFIG", "RF_READER_SERIAL_PORT");
        String baudrate = SpcnIni.read("CONFIG", "RF_READER_SERIAL_BAUDRATE");
        {
            String logMsg = "SpcnSignPadRF_DeleteTran";
            logMsg += " [port : " + port + ", baudrate : " + baudrate;
            logMsg += "" + samType + ", isBeep : " + isBeep + "]";
            CommonUtil.WriteLog(8, 0, logMsg);
        }
        if (checkPrecondition(context, listener) < 0) {
            doFinish(-501, ""); return;
        } else {
            if (CommonUtil.isNull(port) || CommonUtil.isNull(baudrate)) {
                doFinish(-531, ""); return;
            }

            SpcnSignPad spcnSignPadPB = new SpcnSignPad(context, listener, 3, mFuncId, port, baudrate);
            spcnSignPadPB.ProcSpcnSignPadRF_DeleteTran(samType, isBeep);
        }
    }
    /**
     * Prepaid payment under id 661. The first argument to ProcSpcnSignPadRF_PrepaidApprove is 0
     * here and 1 in SpcnSignPadRF_PrepaidApproveRe, which otherwise matches; the timestamp comes
     * from CommonUtil.getTodatetime() when the call is made.
     */
    public void SpcnSignPadRF_PrepaidApprove(Context context, SpcnEventListener listener, String terminalNo, String samType, int amount
            , String msg1, String msg2, String msg3, int isBeep, String beforeAmount, String cardId) {
        setFuncId(661);
        String port = SpcnIni.read("CONFIG", "RF_READER_SERIAL_PORT");
        String baudrate = SpcnIni.read("CONFIG", "RF_READER_SERIAL_BAUDRATE");
        {
            String logMsg = "SpcnSignPadRF_PrepaidApprove";
            logMsg += " [port : " + port + ", baudrate : " + baudrate;
            logMsg += ", terminalNo : " + terminalNo + samType + ", amount : " + amount;
            logMsg += ", isBeep : " + isBeep + ", beforeAmount : " + beforeAmount + ", cardId : " + cardId + "]";
            CommonUtil.WriteLog(8, 0, logMsg);
        }
        if (checkPrecondition(context, listener) < 0) {
            doFinish(-501, ""); return;
        } else {
            if (CommonUtil.isNull(port) || CommonUtil.isNull(baudrate)) {
                doFinish(-531, ""); return;
            }

            SpcnSignPad spcnSignPadPB = new SpcnSignPad(context, listener, 3, mFuncId, port, baudrate);
            spcnSignPadPB.ProcSpcnSignPadRF_PrepaidApprove(0, isBeep, terminalNo, samType, amount, msg1, msg2, msg3, CommonUtil.getTodatetime(), beforeAmount, cardId);
        }
    }
    /**
     * Repeat of the approval under id 662; only the first argument differs from
     * SpcnSignPadRF_PrepaidApprove.
     */
    public void SpcnSignPadRF_PrepaidApproveRe(Context context, SpcnEventListener listener, String terminalNo, String samType, int amount
            , String msg1, String msg2, String msg3, int isBeep, String beforeAmount, String cardId) {
        setFuncId(662);
        String port = SpcnIni.read("CONFIG", "RF_READER_SERIAL_PORT");
        String baudrate = SpcnIni.read("CONFIG", "RF_READER_SERIAL_BAUDRATE");
        {
            String logMsg = "SpcnSignPadRF_PrepaidApproveRe";
            logMsg += " [port : " + port + ", baudrate : " + baudrate;
            logMsg += ", terminalNo : " + terminalNo + samType + ", amount : " + amount;
            logMsg += ", isBeep : " + isBeep + ", beforeAmount : " + beforeAmount + ", cardId : " + cardId + "]";
            CommonUtil.WriteLog(8, 0, logMsg);
        }
        if (checkPrecondition(context, listener) < 0) {
            doFinish(-501, ""); return;
        } else {
            if (CommonUtil.isNull(port) || CommonUtil.isNull(baudrate)) {
                doFinish(-531, ""); return;
            }

            SpcnSignPad spcnSignPadPB = new SpcnSignPad(context, listener, 3, mFuncId, port, baudrate);
            spcnSignPadPB.ProcSpcnSignPadRF_PrepaidApprove(1, isBeep, terminalNo, samType, amount, msg1, msg2, msg3, CommonUtil.getTodatetime(), beforeAmount, cardId);
        }
    }
    /**
     * Starts a prepaid cancel that runs in steps. The reader starts here with mSpcnRfListener,
     * which on success builds a CC request and sends it. The 664 branch of mRfVanHandler stores
     * the reply and calls SpcnSignPadRF_PrepaidCancel_END, which asks the reader to finish. The
     * finish result returns to mSpcnRfListener, which builds CE and sends again. Every outcome
     * reaches the caller's listener under id 663, not through doFinish.
     */
    public void SpcnSignPadRF_PrepaidCancel(Context context, SpcnEventListener listener, String terminalNo, String bizName, String docSeq, String samType
             , String msg1, String msg2, String msg3, String receiptNo, int org_money, String org_date, String org_receiptNo, int isBeep, String beforeAmount, String cardId) {
        setFuncId(664);
        String port = SpcnIni.read("CONFIG", "RF_READER_SERIAL_PORT");
        String baudrate = SpcnIni.read("CONFIG", "RF_READER_SERIAL_BAUDRATE");
        {
            String logMsg = "SpcnSignPadRF_PrepaidCancel";
            logMsg += " [port : " + port + ", baudrate : " + baudrate;
            logMsg += ", terminalNo : " + terminalNo + bizName + ", docSeq : " + docSeq + samType;
            logMsg += ", receiptNo : " + receiptNo + ", org_money : " + org_money + ", org_date : " + org_date + ", org_receiptNo : " + org_receiptNo;
            logMsg += ", isBeep : " + isBeep + ", beforeAmount : " + beforeAmount + ", cardId : " + cardId + "]";
            CommonUtil.WriteLog(8, 0, logMsg);
        }

        if (checkPrecondition(context, listener) < 0) {
            doFinish(-501, ""); return;
        } else {
            if (CommonUtil.isNull(port) || CommonUtil.isNull(baudrate)) {
                doFinish(-531, ""); return;
            }

            // The network is checked up front because the later steps send to the server twice
            // without checking again.
            if (CommonUtil.checkNetworkSystem(mContext) < 0) {
                doFinish(-503, ""); return;
            }

            String tranType = "1";

            // Loaded now because RfCommVanTask reads these fields in the later steps.
            mServerIP = CommonUtil.getServerIp(SpcnIni.read("CONFIG", "SERVER_TYPE"));
            mServerPort = CommonUtil.getServerPort(SpcnIni.read("CONFIG", "SERVER_TYPE"));
            mLogUse = Integer.parseInt(SpcnIni.read("CONFIG", "LOG_USE"));
            mLogPath = SpcnIni.read("CONFIG", "LOG_PATH");

            if (mRfPrepaidCancelData != null) {
                mRfPrepaidCancelData = null;
            }
            // Saved before the reader starts so that mSpcnRfListener has a caller to report to as
            // soon as the reader answers.
            orgSpcnEventListener = listener;
            mRfPrepaidCancelData = new SignPad_Rf_PrepaidCancelData(context, terminalNo, bizName, docSeq, samType, receiptNo, org_money, org_date, org_receiptNo, isBeep, beforeAmount, cardId, msg1, msg2, msg3);

            SpcnSignPad spcnSignPadPB = new SpcnSignPad(context, mSpcnRfListener, 3, mFuncId, port, baudrate);
            // org_money is passed as the amount, and tranType is fixed at "1".
            spcnSignPadPB.ProcSpcnSignPadRF_PrepaidCancel_Start(isBeep, samType, msg1, msg2, msg3, CommonUtil.getTodatetime(), org_money, tranType, beforeAmount, cardId);
        }
    }
    /**
     * Second half of the cancel, called by mRfVanHandler once the CC request and CD reply are
     * stored. When the one-byte field at 31 of the reply fails its comparison, -221 is reported
     * with the reply fields at 32, 42, 58 and 74. Otherwise bytes 5-6 of the reply pick id 665 or
     * 666 for the reader's end step; any other value, or a reply of one byte or less, reports
     * -222.
     */
    private void SpcnSignPadRF_PrepaidCancel_END () {
        String resMsg = "";
        String cmpMsg = CommonUtil.getSpcnByteArrByLength(mRfPrepaidCancelData.getVanResMsg_CD(), 5, 2);

        if (CommonUtil.getSpcnByteArrByLength(mRfPrepaidCancelData.getVanResMsg_CD(), 31, 1).compareTo("") != 0) {   // VAN error response
            resMsg = "";
            resMsg += CommonUtil.getSpcnByteArrByLength(mRfPrepaidCancelData.getVanResMsg_CD(), 32, 10);
            resMsg += CommonUtil.getSpcnByteArrByLength(mRfPrepaidCancelData.getVanResMsg_CD(), 42, 16);
            resMsg += CommonUtil.getSpcnByteArrByLength(mRfPrepaidCancelData.getVanResMsg_CD(), 58, 16);
            resMsg += CommonUtil.getSpcnByteArrByLength(mRfPrepaidCancelData.getVanResMsg_CD(), 74, 2);
            resMsg += String.format("", "");
            resMsg += String.format("", "");
            resMsg += String.format("", "");
            resMsg += String.format("", "");
            orgSpcnEventListener.onEventResultData(663, -221, resMsg);
            return;
        }

        if (mRfPrepaidCancelData.getVanResMsg_CD_Len() > 1) {
            if (cmpMsg.compareTo("") == 0) {
                // The id changes before the reader call because mSpcnRfListener and mRfVanHandler
                // both branch on it.
                setFuncId(665);
            } else if (cmpMsg.compareTo("") == 0) {
                setFuncId(666);
            } else {
                orgSpcnEventListener.onEventResultData(663, -222, resMsg);
                return;
            }
            String port = SpcnIni.read("CONFIG", "RF_READER_SERIAL_PORT");
            String baudrate = SpcnIni.read("CONFIG", "RF_READER_SERIAL_BAUDRATE");
            // Uses the context saved with the cancel data, and mSpcnRfListener again, so the end
            // result also returns to this class.
            SpcnSignPad spcnSignPadPB = new SpcnSignPad(mRfPrepaidCancelData.getContext(), mSpcnRfListener, 3, mFuncId, port, baudrate);
            spcnSignPadPB.ProcSpcnSignPadRF_PrepaidCancel_End(mRfPrepaidCancelData.getIsBeep(), cmpMsg,
                    mRfPrepaidCancelData.getMsg1(), mRfPrepaidCancelData.getMsg2(), mRfPrepaidCancelData.getMsg3(),
                    mRfPrepaidCancelData.getVanResMsg_CD());
            return;
        }
        orgSpcnEventListener.onEventResultData(663, -222, resMsg);
    }
    /**
     * Pre-cancel under id 668: a single reader call with the caller's listener, unlike the
     * multi-step SpcnSignPadRF_PrepaidCancel.
     */
    public void SpcnSignPadRF_PrepaidPreCancel(Context context, SpcnEventListener listener, String terminalNo, String samType
            , String msg1, String msg2, String msg3, int org_money, String org_date, String org_receiptNo, int isBeep, String beforeAmount, String cardId) {
        setFuncId(668);
        String port = SpcnIni.read("CONFIG", "RF_READER_SERIAL_PORT");
        String baudrate = SpcnIni.read("CONFIG", "RF_READER_SERIAL_BAUDRATE");
        {
            String logMsg = "";
            logMsg += " [port : " + port + ", baudrate : " + baudrate;
            logMsg += ", terminalNo : " + terminalNo + samType;
            logMsg += ", org_money : " + org_money + ", org_date : " + org_date + ", org_receiptNo : " + org_receiptNo;
            logMsg += ", isBeep : " + isBeep + ", beforeAmount : " + beforeAmount + ", cardId : " + cardId + "]";
            CommonUtil.WriteLog(8, 0, logMsg);
        }
        if (checkPrecondition(context, listener) < 0) {
            doFinish(-501, ""); return;
        } else {
            if (CommonUtil.isNull(port) || CommonUtil.isNull(baudrate)) {
                doFinish(-531, ""); return;
            }

            SpcnSignPad spcnSignPadPB = new SpcnSignPad(context, listener, 3, mFuncId, port, baudrate);
            spcnSignPadPB.ProcSpcnSignPadRF_PrepaidPreCancel(isBeep, terminalNo, samType, msg1, msg2, msg3, CommonUtil.getTodatetime(), org_money, org_date, org_receiptNo, beforeAmount, cardId);
        }
    }
    /**
     * Cash void under id 669, shaped like SpcnSignPadRF_PrepaidPreCancel but with a different
     * reader routine.
     */
    public void SpcnSignPadRF_PrepaidVoidCash(Context context, SpcnEventListener listener, String terminalNo, String samType
            , String msg1, String msg2, String msg3, int org_money, String org_date, String org_receiptNo, int isBeep, String beforeAmount, String cardId) {
        setFuncId(669);
        String port = SpcnIni.read("CONFIG", "RF_READER_SERIAL_PORT");
        String baudrate = SpcnIni.read("CONFIG", "RF_READER_SERIAL_BAUDRATE");
        {
            String logMsg = "SpcnSignPadRF_PrepaidVoidCash";
            logMsg += " [port : " + port + ", baudrate : " + baudrate;
            logMsg += ", terminalNo : " + terminalNo + samType;
            logMsg += ", org_money : " + org_money + ", org_date : " + org_date + ", org_receiptNo : " + org_receiptNo;
            logMsg += ", isBeep : " + isBeep + ", beforeAmount : " + beforeAmount + ", cardId : " + cardId + "]";
            CommonUtil.WriteLog(8, 0, logMsg);
        }
        if (checkPrecondition(context, listener) < 0) {
            doFinish(-501, ""); return;
        } else {
            if (CommonUtil.isNull(port) || CommonUtil.isNull(baudrate)) {
                doFinish(-531, ""); return;
            }

            SpcnSignPad spcnSignPadPB = new SpcnSignPad(context, listener, 3, mFuncId, port, baudrate);
            spcnSignPadPB.ProcSpcnSignPadRF_PrepaidVoidCash(isBeep, terminalNo, samType, msg1, msg2, msg3, CommonUtil.getTodatetime(), org_money, org_date, org_receiptNo, beforeAmount, cardId);
        }
    }
    /**
     * Uploads a stored RF transaction under id 670. No reader port is needed: the request is built
     * from the arguments and sent on RfCommVanTask, and the 670 branch of mRfVanHandler reports
     * the reply.
     */
    public void SpcnRfUploadTran(Context context, SpcnEventListener listener, String terminalNo, String bizName, String docSeq, String receiptNo
            , String org_money, String org_dateTime, String org_receiptNo, String rfData) {
        setFuncId(670);

        String logMsg = "SpcnSignPadRF_PrepaidVoidCash";
        logMsg += " [terminalNo : " + terminalNo + bizName + ", docSeq : " + docSeq + ", receiptNo : " + receiptNo;
        logMsg += ", org_money : " + org_money + ", org_dateTime : " + org_dateTime + ", org_receiptNo : " + org_receiptNo + "]";
        CommonUtil.WriteLog(8, 0, logMsg);

        if (checkPrecondition(context, listener) < 0) {
            doFinish(-501, ""); return;
        } else {
            if (CommonUtil.checkNetworkSystem(mContext) < 0) {
                doFinish(-503, ""); return;
            }

            mServerIP = CommonUtil.getServerIp(SpcnIni.read("CONFIG", "SERVER_TYPE"));
            mServerPort = CommonUtil.getServerPort(SpcnIni.read("CONFIG", "SERVER_TYPE"));
            mLogUse = Integer.parseInt(SpcnIni.read("CONFIG", "LOG_USE"));
            mLogPath = SpcnIni.read("CONFIG", "LOG_PATH");

            // The global buffers are cleared first, so no earlier request bytes remain past what
            // makeCA writes.
            GlobalVariable.reqLen = 0;
            GlobalVariable.resLen = 0;
            Arrays.fill(GlobalVariable.reqMsg, (byte) 0);
            Arrays.fill(GlobalVariable.resMsg, (byte) 0);
            String cardType;
            // The first character of rfData picks card type 01 or 10, and any other value reports
            // -541; an empty rfData makes substring throw.
            if (rfData.substring(0, 1).compareTo("") == 0) {
                cardType = "01";
            } else if (rfData.substring(0, 1).compareTo("") == 0) {
                cardType = "10";
            } else {
                doFinish(-541, "");
                return;
            }

            SpcnDocUtil.makeCA(terminalNo, bizName, docSeq, cardType, receiptNo, org_money, org_dateTime, org_receiptNo, rfData);
            if (GlobalVariable.reqLen < 1) {
                doFinish(-541, ""); return;
            }
            // mListener is the listener just stored by checkPrecondition.
            mListener.onEventProgressMsg("서버 승인 요청 중");
            new RfCommVanTask().execute();
        }
    }

    /**
     * Reader initialisation under id 671 on the RF port.
     */
    public void SpcnSignPadRF_Reader_Init(Context context, SpcnEventListener listener, String mediaType) {
        setFuncId(671);
        String port = SpcnIni.read("CONFIG", "RF_READER_SERIAL_PORT");
        String baudrate = SpcnIni.read("CONFIG", "RF_READER_SERIAL_BAUDRATE");
        {
            String logMsg = "SpcnSignPadRF_Reader_Init";
            logMsg += " [port : " + port + ", baudrate : " + baudrate + ", mediaType : " + mediaType + "]";
            CommonUtil.WriteLog(8, 0, logMsg);
        }
        if (checkPrecondition(context, listener) < 0) {
            doFinish(-501, ""); return;
        } else {
            if (CommonUtil.isNull(port) || CommonUtil.isNull(baudrate)) {
                doFinish(-531, ""); return;
            }

            SpcnSignPad spcnSignPadPB = new SpcnSignPad(context, listener, 3, mFuncId, port, baudrate);
            spcnSignPadPB.ProcSpcnSignPadRF_Reader_Init(mediaType);
        }
    }
    /**
     * Reader clock set under id 672; no time is passed from here.
     */
    public void SpcnSignPadRF_Reader_SetTime(Context context, SpcnEventListener listener) {
        setFuncId(672);
        String port = SpcnIni.read("CONFIG", "RF_READER_SERIAL_PORT");
        String baudrate = SpcnIni.read("CONFIG", "RF_READER_SERIAL_BAUDRATE");
        {
            String logMsg = "SpcnSignPadRF_Reader_SetTime";
            logMsg += " [port : " + port + ", baudrate : " + baudrate + "]";
            CommonUtil.WriteLog(8, 0, logMsg);
        }
        if (checkPrecondition(context, listener) < 0) {
            doFinish(-501, ""); return;
        } else {
            if (CommonUtil.isNull(port) || CommonUtil.isNull(baudrate)) {
                doFinish(-531, ""); return;
            }

            SpcnSignPad spcnSignPadPB = new SpcnSignPad(context, listener, 3, mFuncId, port, baudrate);
            spcnSignPadPB.ProcSpcnSignPadRF_Reader_SetTime();
        }

    }
    /**
     * Reader status under id 673.
     */
    public void SpcnSignPadRF_Reader_Status(Context context, SpcnEventListener listener) {
        setFuncId(673);
        String port = SpcnIni.read("CONFIG", "RF_READER_SERIAL_PORT");
        String baudrate = SpcnIni.read("CONFIG", "RF_READER_SERIAL_BAUDRATE");
        {
            String logMsg = "SpcnSignPadRF_Reader_Status";
            logMsg += " [port : " + port + ", baudrate : " + baudrate + "]";
            CommonUtil.WriteLog(8, 0, logMsg);
        }
        if (checkPrecondition(context, listener) < 0) {
            doFinish(-501, ""); return;
        } else {
            if (CommonUtil.isNull(port) || CommonUtil.isNull(baudrate)) {
                doFinish(-531, ""); return;
            }

            SpcnSignPad spcnSignPadPB = new SpcnSignPad(context, listener, 3, mFuncId, port, baudrate);
            spcnSignPadPB.ProcSpcnSignPadRF_Reader_Status();
        }

    }
    /**
     * Reader integrity check under id 674.
     */
    public void SpcnSignPadRF_Reader_Integrity(Context context, SpcnEventListener listener) {
        setFuncId(674);
        String port = SpcnIni.read("CONFIG", "RF_READER_SERIAL_PORT");
        String baudrate = SpcnIni.read("CONFIG", "RF_READER_SERIAL_BAUDRATE");
        {
            String logMsg = "SpcnSignPadRF_Reader_Integrity";
            logMsg += " [port : " + port + ", baudrate : " + baudrate + "]";
            CommonUtil.WriteLog(8, 0, logMsg);
        }
        if (checkPrecondition(context, listener) < 0) {
            doFinish(-501, ""); return;
        } else {
            if (CommonUtil.isNull(port) || CommonUtil.isNull(baudrate)) {
                doFinish(-531, ""); return;
            }

            SpcnSignPad spcnSignPadPB = new SpcnSignPad(context, listener, 3, mFuncId, port, baudrate);
            spcnSignPadPB.ProcSpcnSignPadRF_Reader_Integrity();
        }
    }

    /**
     * Key download under id 678. The server settings are read here and passed to SpcnSignPad,
     * which does the sending; the network is checked only after the port settings are found.
     */
    public void SpcnSignPadRF_Reader_KeyDownload(Context context, SpcnEventListener listener, String inTrmlId, String inAuthInfo) {
        setFuncId(678);
        String port = SpcnIni.read("CONFIG", "RF_READER_SERIAL_PORT");
        String baudrate = SpcnIni.read("CONFIG", "RF_READER_SERIAL_BAUDRATE");
        {
            String logMsg = "SpcnSignPadRF_Reader_KeyDownload";
            logMsg += " [port : " + port + ", baudrate : " + baudrate + inTrmlId + ", inAuthInfo : " + inAuthInfo + "]";
            CommonUtil.WriteLog(8, 0, logMsg);
        }
        if (checkPrecondition(context, listener) < 0) {
            doFinish(-501, ""); return;
        } else {
            if (CommonUtil.isNull(port) || CommonUtil.isNull(baudrate)) {
                doFinish(-531, ""); return;
            } else {
                if (CommonUtil.checkNetworkSystem(mContext) < 0) {
                    doFinish(-503, ""); return;
                }

                mServerIP = CommonUtil.getServerIp(SpcnIni.read("CONFIG", "SERVER_TYPE"));
                mServerPort = CommonUtil.getServerPort(SpcnIni.read("CONFIG", "SERVER_TYPE"));
                mLogUse = Integer.parseInt(SpcnIni.read("CONFIG", "LOG_USE"));
                mLogPath = SpcnIni.read("CONFIG", "LOG_PATH");
                SpcnSignPad spcnSignPadPB = new SpcnSignPad(context, listener, 3, mFuncId, port, baudrate);
                spcnSignPadPB.ProcSpcnSignPadRF_Reader_KeyDownload(inTrmlId, inAuthInfo, mServerIP, mServerPort, mLogUse, mLogPath);
            }
        }
    }

    /**
     * Card info under id 675, but on the IC reader port with mode 1; a missing port still reports
     * -531. It shares its id with SpcnSignPadRF_Reader_CardInfo, which uses the RF port and mode
     * 3.
     */
    public void SpcnIcReaderRFCardInfo(Context context, SpcnEventListener listener, String terminalNo, String cardType, String amount, String msg1, String msg2, String msg3, int isBeep) {
        setFuncId(675);
        String port = SpcnIni.read("CONFIG", "IC_READER_SERIAL_PORT");
        String baudrate = SpcnIni.read("CONFIG", "IC_READER_SERIAL_BAUDRATE");

        {
            String logMsg = "SpcnIcReaderRFCardInfo";
            logMsg += " [port : " + port + ", baudrate : " + baudrate + ", terminalNo : " + terminalNo + ", cardType : " + cardType;
            logMsg += ", amount : " + amount + ", msg1 : " + msg1 + ", msg2 : " + msg2 + ", msg3 : " + msg3 + ", isBeep : " + isBeep + "]";
            CommonUtil.WriteLog(8, 0, logMsg);
        }

        if (checkPrecondition(context, listener) < 0) {
            doFinish(-501, ""); return;
        } else {
            if (CommonUtil.isNull(port) || CommonUtil.isNull(baudrate)) {
                doFinish(-531, ""); return;
            }

            SpcnSignPad spcnSignPadPB = new SpcnSignPad(context, listener, 1, mFuncId, port, baudrate);
            spcnSignPadPB.ProcSpcnSignPadRF_Reader_CardInfo(terminalNo, cardType, amount, msg1, msg2, msg3, CommonUtil.getTodatetime(), isBeep);

        }
    }
    /**
     * RF-port version of SpcnIcReaderRFCardInfo with the same id and arguments; the timestamp is
     * taken when the call is made.
     */
    public void SpcnSignPadRF_Reader_CardInfo(Context context, SpcnEventListener listener, String terminalNo, String cardType, String amount, String msg1, String msg2, String msg3, int isBeep) {
        setFuncId(675);
        String port = SpcnIni.read("CONFIG", "RF_READER_SERIAL_PORT");
        String baudrate = SpcnIni.read("CONFIG", "RF_READER_SERIAL_BAUDRATE");

        {
            String logMsg = "SpcnSignPadRF_Reader_CardInfo";
            logMsg += " [port : " + port + ", baudrate : " + baudrate + ", terminalNo : " + terminalNo + ", cardType : " + cardType;
            logMsg += ", amount : " + amount + ", msg1 : " + msg1 + ", msg2 : " + msg2 + ", msg3 : " + msg3 + ", isBeep : " + isBeep + "]";
            CommonUtil.WriteLog(8, 0, logMsg);
        }

        if (checkPrecondition(context, listener) < 0) {
            doFinish(-501, ""); return;
        } else {
            if (CommonUtil.isNull(port) || CommonUtil.isNull(baudrate)) {
                doFinish(-531, ""); return;
            }

            SpcnSignPad spcnSignPadPB = new SpcnSignPad(context, listener, 3, mFuncId, port, baudrate);
            spcnSignPadPB.ProcSpcnSignPadRF_Reader_CardInfo(terminalNo, cardType, amount, msg1, msg2, msg3, CommonUtil.getTodatetime(), isBeep);

        }

    }

    /**
     * Encodes a string to Base64 without wraps, decodes it back and logs each stage to logcat; it
     * sets no id and calls no listener.
     */
    public void SpcnSignPadRF_Employee_CardInfo(Context context, SpcnEventListener listener) {
        String decString = "";
        CommonUtil.PrintLogcat ("SOBCLUB", "ORG : |" + decString + "| (" + String.format ("", decString.length()));
        String encString = SpcnBase64.encodeToString(decString.getBytes(), 0, decString.length(), android.util.Base64.NO_WRAP);
        CommonUtil.PrintLogcat ("SOBCLUB", "" + encString);
        decString = SpcnBase64.decodeToString(encString.getBytes(), android.util.Base64.NO_WRAP);
        CommonUtil.PrintLogcat ("SOBCLUB", "DEC : |" + decString + "| (" + String.format ("", decString.length()));
    }


    /**
     * Store card info under id 677 on the RF port; not in the cancel list.
     */
    public void SpcnSignPadRF_Store_CardInfo(Context context, SpcnEventListener listener) {
        setFuncId(677);
        String port = SpcnIni.read("CONFIG", "RF_READER_SERIAL_PORT");
        String baudrate = SpcnIni.read("CONFIG", "RF_READER_SERIAL_BAUDRATE");

        {
            String logMsg = "SpcnSignPadRF_Store_CardInfo";
            logMsg += " [port : " + port + ", baudrate : " + baudrate + "]";
            CommonUtil.WriteLog(8, 0, logMsg);
        }

        if (checkPrecondition(context, listener) < 0) {
            doFinish(-501, ""); return;
        } else {
            if (CommonUtil.isNull(port) || CommonUtil.isNull(baudrate)) {
                doFinish(-531, ""); return;
            }

            SpcnSignPad spcnSignPadPB = new SpcnSignPad(context, listener, 3, mFuncId, port, baudrate);
            spcnSignPadPB.ProcSpcnSignPadRF_Store_CardInfo();
        }
    }

    /**
     * Prints text under id 503. A port that starts with TCP is accepted without a baudrate; any
     * other port needs both values, otherwise -551.
     */
    public void SpcnPrint (Context context, SpcnEventListener listener, String port, String baudrate, String printText) {
        setFuncId(503);
        Log.d("", ""+port +" "+ baudrate);

        {
            String logMsg = "";
            CommonUtil.WriteLog(8, 0, logMsg);
        }
        if (checkPrecondition(context, listener) < 0) {
            doFinish(-501, "");
            return;
        } else {
            if (!CommonUtil.isNull(port) && (port.startsWith("TCP") || !CommonUtil.isNull(baudrate))) {
            } else {
                doFinish(-551, "");
                return;
            }
            SpcnPrinter printer = new SpcnPrinter(context, listener, mFuncId, port, baudrate);
            printer.ProcPrintText(printText);
        }
    }
    /**
     * Raw byte printing under the same id; here both port and baudrate are required, whatever the
     * port.
     */
    public void SpcnPrint (Context context, SpcnEventListener listener, String port, String baudrate, byte[] printData) {
        setFuncId(503);

        {
            String logMsg = "";
            CommonUtil.WriteLog(8, 0, logMsg);
        }
        if (checkPrecondition(context, listener) < 0) {
            doFinish(-501, "");
            return;
        } else {
            if (!CommonUtil.isNull(port) && !CommonUtil.isNull(baudrate)) {
            } else {
                doFinish(-551, "");
                return;
            }
            SpcnPrinter printer = new SpcnPrinter(context, listener, mFuncId, port, baudrate);
            printer.ProcPrintData (printData);
        }
    }


    /**
     * Returns null when the ini file is missing or the option is absent from the section.
     */
    public String SpcnGetIni(String section, String option) {
        // No setFuncId here: screens read settings on the UI thread while a device call runs on
        // a worker, and that call's id must not be overwritten before its result is reported.
        if (SpcnIni.isExistIniFile()) {
            Map<String,String> iniConfig = SpcnIni.read(section);
            String value = iniConfig.get(option);
            if (value == null) value = null;
            return value;
        } else {
            return null;
        }
    }

    /**
     * Writes one option and returns SpcnIni.write's result, or -1 when there is no file. It sets
     * mFuncId to 901, so calling it during a running operation changes the id that operation later
     * reports.
     */
    public int SpcnSetIni(String section, String option, String value) {
        int rc;
        setFuncId(901);

        if (SpcnIni.isExistIniFile()) {
            rc = SpcnIni.write(section, option, value);
        } else {
            rc = -1;
        }
        return rc;
    }
    /**
     * Returns, as a string, the same number the constructor logs; no ini access.
     */
    public String SpcnGetModuleInfo() {
        String resMsg = "";
        return resMsg+String.valueOf(1120);
    }
    /**
     * Only 1 is accepted: the range check and the switch both reject anything else with -501. The
     * ini write's result is returned, and afterwards mFuncId is 901, set by SpcnSetIni.
     */
    public int SpcnSetPosTerminalType(int posTerminalType) {
        int rc;
        setFuncId(902);
        {
            String logMsg = "SpcnSetPosTerminalType";
            logMsg += " [posTerminalType : " + posTerminalType + "]";
            CommonUtil.WriteLog(8, 0, logMsg);
        }
        if (posTerminalType > 0 && posTerminalType < 2) {
            switch(posTerminalType) {
                case 1 :
                    rc = SpcnSetIni("CONFIG", "POS_TERMINAL_TYPE", String.valueOf(posTerminalType));
                    break;
                default :
                    rc = -501;
                    break;
            }
        } else {
            rc = -501;
        }
        if (rc > 0) {
            CommonUtil.WriteLog(9, rc, "SpcnSetPosTerminalType OK");
        } else {
            CommonUtil.WriteLog(9, rc, "SpcnSetPosTerminalType Fail");
        }

        return rc;
    }

    /**
     * deviceType 1 to 3 passes the range check, but only 2 has a case, so 1 and 3 return -501.
     * With deviceType 2, modelType 1 to 3 is stored as SIGNPAD_TYPE: (2, 3) writes "3", while (2,
     * 4) returns -501.
     */
    public int SpcnSetDeviceType(int deviceType, int modelType) {
        int rc;
        setFuncId(903);
        {
            String logMsg = "SpcnSetDeviceType";
            logMsg += " [deviceType : " + deviceType + ", modelType : " + modelType + "]";
            CommonUtil.WriteLog(8, 0, logMsg);
        }

        if (deviceType > 0 && deviceType < 4) {
            switch (deviceType) {
                case 2 :
                    if (modelType > 0 && modelType < 4) {
                        rc = SpcnSetIni("CONFIG", "SIGNPAD_TYPE", String.valueOf(modelType));
                    } else {
                        rc = -501;
                    }
                    break;
                default :
                    rc = -501;
                    break;
            }
        } else {
            rc = -501;
        }

        if (rc > 0) {
            CommonUtil.WriteLog(9, rc, "SpcnSetDeviceType OK");
        } else {
            CommonUtil.WriteLog(9, rc, "SpcnSetDeviceType Fail");
        }
        return rc;

    }
    /**
     * Writes the port, then the baudrate; the returned and logged code is that of the baudrate
     * write. Both writes go through SpcnSetIni, so mFuncId ends as 901.
     */
    public int SpcnSetIcReaderPortInfo(String port, String baudrate) {
        int rc;
        setFuncId(904);
        {
            String logMsg = "SpcnSetIcReaderPortInfo";
            logMsg += " [port : " + port + ", baudrate : " + baudrate + "]";
            CommonUtil.WriteLog(8, 0, logMsg);
        }

        SpcnSetIni("CONFIG", "IC_READER_SERIAL_PORT", port);	            // IC Reader Port Setting
        rc = SpcnSetIni("CONFIG", "IC_READER_SERIAL_BAUDRATE", baudrate);	// IC Reader Baudrate Setting
        if (rc > 0) {
            CommonUtil.WriteLog(9, rc, "SpcnSetIcReaderInfo OK");
        } else {
            CommonUtil.WriteLog(9, rc, "SpcnSetIcReaderInfo Fail");
        }

        return rc;
    }
    /**
     * Same two-write pattern as SpcnSetIcReaderPortInfo for the sign pad keys; mFuncId ends as
     * 901.
     */
    public int SpcnSetSignPadPortInfo(String port, String baudrate) {
        int rc;
        setFuncId(905);
        {
            String logMsg = "SpcnSetSignPadPortInfo";
            logMsg += " [port : " + port + ", baudrate : " + baudrate + "]";
            CommonUtil.WriteLog(8, 0, logMsg);
        }

        SpcnSetIni("CONFIG", "SIGNPAD_SERIAL_PORT", port);              // Signpad Port Setting
        rc = SpcnSetIni("CONFIG", "SIGNPAD_SERIAL_BAUDRATE", baudrate); // Signpad Baudrate Setting
        if (rc > 0) {
            CommonUtil.WriteLog(9, rc, "SpcnSetSignPadPortInfo OK");
        } else {
            CommonUtil.WriteLog(9, rc, "SpcnSetSignPadPortInfo Fail");
        }

        return rc;
    }
    /**
     * Same two-write pattern for the RF reader keys that the SpcnSignPadRF methods read.
     */
    public int SpcnSetRfReaderPortInfo(String port, String baudrate) {
        int rc;
        setFuncId(906);
        {
            String logMsg = "SpcnSetRfReaderPortInfo";
            logMsg += " [port : " + port + ", baudrate : " + baudrate + "]";
            CommonUtil.WriteLog(8, 0, logMsg);
        }

        SpcnSetIni("CONFIG", "RF_READER_SERIAL_PORT", port);    // RF Reader Port Setting
        rc = SpcnSetIni("CONFIG", "RF_READER_SERIAL_BAUDRATE", baudrate); // RF Reader Baudrate Setting

        if (rc > 0) {
            CommonUtil.WriteLog(9, rc, "SpcnSetRfReaderPortInfo OK");
        } else {
            CommonUtil.WriteLog(9, rc, "SpcnSetRfReaderPortInfo Fail");
        }


        return rc;
    }
    /**
     * Same two-write pattern for the printer keys.
     */
    public int SpcnSetPrinterPortInfo(String port, String baudrate) {
        int rc;
        setFuncId(907);
        {
            String logMsg = "SpcnSetPrinterPortInfo";
            logMsg += " [port : " + port + ", baudrate : " + baudrate + "]";
            CommonUtil.WriteLog(8, 0, logMsg);
        }

        SpcnSetIni("CONFIG", "PRINTER_SERIAL_PORT", port);    // Printer Port Setting
        rc = SpcnSetIni("CONFIG", "PRINTER_SERIAL_BAUDRATE", baudrate); // Printer Baudrate Setting
        if (rc > 0) {
            CommonUtil.WriteLog(9, rc, "SpcnSetPrinterPortInfo OK");
        } else {
            CommonUtil.WriteLog(9, rc, "SpcnSetPrinterPortInfo Fail");
        }

        return rc;
    }
    /**
     * Pass-through to the native QR check; the int comes from SpcnNdk.
     */
    public int SpcnQRC_isCpmQR (byte[] qrData) {
        return (SpcnNdk.getInstance()).isCpmQR(qrData);
    }
    /**
     * Native pass-through; output is filled by SpcnNdk and the return value is its result.
     */
    public int SpcnQRC_ReadApplicationList (byte[] qrData, byte[] output) {
        return (SpcnNdk.getInstance()).ReadApplicationList(qrData, output);
    }
    /**
     * Native pass-through with terminal id, amount and the selected application index.
     */
    public int SpcnQRC_ReadApplicationData (byte[] qrData, byte[] trmlId, int amount, int selectedIdx, byte[] output) {
        return (SpcnNdk.getInstance()).ReadApplicationData(qrData, trmlId, amount, selectedIdx, output);
    }

    /**
     * Returns 1 when both are present, else -501. Each non-null argument is stored even when the
     * other is null, so a call with a context but no listener still replaces mContext.
     */
    private int checkPrecondition(Context context, SpcnEventListener listener) {
        int rc = 1;

        if (context == null) {
            rc = -501;
        } else {
            mContext = context;
        }

        if (listener == null) {
            rc = -501;
        } else {
            mListener = listener;
        }

        return rc;
    }
    /**
     * Cancels whatever mFuncId names now; after a settings call that is 901, which has no cancel
     * action.
     */
    public void SpcnLibCancel() {
        innerLibCancel(mFuncId);
    }
    public void SpcnLibCancel(int reqCancelFuncId) {
        innerLibCancel(reqCancelFuncId);
    }
    /**
     * Maps the id to what can interrupt it: kiosk screens by finishing Kiosk_Pin.mActivity, reader
     * calls through SpcnReader, and sign pad and RF calls through SpcnSignPad. Ids not listed,
     * such as 650, 651, 652 and 670, fall to default and nothing happens.
     */
    private void innerLibCancel(int reqCancelFuncId) {
        switch (reqCancelFuncId) {
            case 303 :
            case 304 :
                // The activity is finished only when the static reference is set.
                if (Kiosk_Pin.mActivity != null) {
                    Kiosk_Pin.mActivity.finish();
                }
                break;
            case 406 :
            case 413 :
            case 414 :
            case 415 :
            case 416 :
            case 417 :
                SpcnReader.ProcSpcnReaderCancel();
                break;
            case 603 :
            case 604 :
            case 653 :
            case 654 :
            case 655 :
            case 661 :
            case 662 :
            case 664 :
            case 665 :
            case 666 :
            case 667 :
            case 668 :
            case 669 :
            case 675 :
            case 678 :
                SpcnSignPad.ProcSpcnSignPadCancel();
                break;
            default :
                break;
        }
    }
    /**
     * Native pass-through; output is filled by SpcnNdk.
     */
    public int SpcnMakeSignData (byte[] input, int inputLen, byte[] output) {
        return (SpcnNdk.getInstance()).MakeSignData(input, inputLen, output);
    }

    /**
     * Native pass-through that receives the target file name as bytes.
     */
    public int SpcnDecSignData (byte[] input, int inputLen, byte[] fileFullName) {
        return (SpcnNdk.getInstance()).DecSignData(input, inputLen, fileFullName);
    }
    /**
     * Changes the caller's cardNo in place before the native call: each '*' byte becomes '0', and
     * when the number is longer than 13 bytes, the bytes at 6 and 7 also become '0'. For
     * 1234567890123456 the native code receives 1234560090123456; a 12-byte 123456**1234 becomes
     * 123456001234 with no further change.
     */
    public byte[] SpcnEncryptPinBlock (byte[] dst, byte[] pin, byte[] cardNo) {
        for (int i=0; i < cardNo.length; i++)
        {
            if (cardNo[i] == 0x2A)
                cardNo[i] = 0x30;
        }
        if (cardNo.length > 13)
        {
            cardNo[6] = 0x30;
            cardNo[7] = 0x30;
        }
        return (SpcnNdk.getInstance()).EncryptPinBlock (dst, pin, cardNo);
    }

    /**
     * Applies the same in-place cardNo changes as SpcnEncryptPinBlock before the native
     * decryption, so both directions see the same number.
     */
    public byte[] SpcnDecryptPinBlock (byte[] dst, byte[] pin, byte[] cardNo) {
        for (int i=0; i < cardNo.length; i++)
        {
            if (cardNo[i] == 0x2A)
                cardNo[i] = 0x30;
        }
        if (cardNo.length > 13)
        {
            cardNo[6] = 0x30;
            cardNo[7] = 0x30;
        }
        return (SpcnNdk.getInstance()).DecryptPinBlock (dst, pin, cardNo);
    }

    /**
     * Common end of every direct result. The result is turned into text with String.valueOf; a
     * positive code is logged with the text bytes, otherwise with the text or, when it is empty,
     * ErrorCode's message. CommonUtil.ClearGlobalVariable runs before the listener is called.
     */
    private void doFinish(int rc, Object result) {
        String recvData = String.valueOf(result);
        String logMsg;
        if (rc > 0) {
            logMsg = recvData;
            CommonUtil.WriteLog(9, rc, logMsg.getBytes(), logMsg.getBytes().length, 1);
        } else {
            logMsg = recvData.equals("") ? ErrorCode.getErrMsg(rc) : recvData;
            CommonUtil.WriteLog(9, rc, logMsg);
        }
        CommonUtil.ClearGlobalVariable();
        // Copied to a local so the null check and the call use the same reference.
        SpcnEventListener listener = mListener;
        if (listener != null) {
            listener.onEventResultData(mFuncId, rc, recvData);
        }
    }

    /**
     * Writes DOWNLOAD_DATE, then runs an IC approval through SpcnIcPos with the no-op listener.
     * Below API 19 only the write happens, since StandardCharsets is available from API 19.
     */
    public void test() {
        SpcnIni.write("", "DOWNLOAD_DATE", "");
        String abc = "";
        if (Build.VERSION.SDK_INT >= 19) {
            SpcnIcPos(mContext, spcnEventListener, abc.getBytes(StandardCharsets.UTF_8),
                    abc.getBytes(StandardCharsets.UTF_8).length, null, null, null, "################################");
        }
    }

    /**
     * One-shot background send for the asynchronous RF flows. It reads and writes the static
     * GlobalVariable buffers, so nothing else may touch them until mRfVanHandler has handled its
     * message.
     */
    public class RfCommVanTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... voids) {
            CommonUtil.KKLog(GlobalVariable.reqMsg, GlobalVariable.reqLen);
            GlobalVariable.resLen = (SpcnNdk.getInstance()).RequestApproval(mServerIP.getBytes(), mServerPort,
                    1, GlobalVariable.reqMsg, GlobalVariable.reqLen, 0,
                    GlobalVariable.resMsg, 4096, mLogUse, mLogPath.getBytes());
            if (GlobalVariable.resLen > 0)
                CommonUtil.KKLog(GlobalVariable.resMsg, GlobalVariable.resLen);
            // The reply length travels as the message's what field, so the handler treats zero or
            // less as a failed send; posting to the handler also runs the listeners on the
            // handler's thread, not the background one.
            mRfVanHandler.sendEmptyMessage(GlobalVariable.resLen);

            return null;
        }


    }
    /**
     * Continues the asynchronous RF flows on the thread that built this object, choosing its
     * branch from mFuncId when the message arrives. Most branches end in doFinish, while the
     * prepaid cancel ids 664 to 667 report to orgSpcnEventListener under 663 and clear the global
     * buffers themselves.
     */
    private final Handler mRfVanHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            int rc;
            String tmpMsg = "";
            String logMsg = "";

            // On a failed send, a record is still written, with ten '0' characters in place of the
            // server result and the terminal, serial, version and SAM id taken from the request;
            // then -542 is reported.
            if (mFuncId == 650) {
                if (msg.what <= 0) {        // error processing
                    logMsg += "0000000000";
                    logMsg += CommonUtil.getSpcnByteArrByLength(GlobalVariable.reqMsg, 7, 10);
                    logMsg += CommonUtil.getSpcnByteArrByLength(GlobalVariable.reqMsg, 33, 16);
                    logMsg += CommonUtil.getSpcnByteArrByLength(GlobalVariable.reqMsg, 49, 10);
                    logMsg += CommonUtil.getSpcnByteArrByLength(GlobalVariable.reqMsg, 59, 16);
                    logMsg = SpcnBase64.encodeToString(logMsg.getBytes(), android.util.Base64.NO_WRAP);
                    // Bytes 5-6 of the request decide which of the two start keys receives the
                    // record.
                    if (CommonUtil.getSpcnByteArrByLength(GlobalVariable.reqMsg, 5, 2).compareTo("") == 0) {
                        SpcnIni.write("CONFIG", "TMONEY_START", logMsg);
                    } else {
                        SpcnIni.write("CONFIG", "CASHBEE_START", logMsg);
                    }
                    tmpMsg = String.format("", "");
                    doFinish(-542, tmpMsg);
                    return;
                }

                // The success record joins the server result at 32-41 with the request fields at
                // 7, 33, 49 and 59, whose widths 10, 16, 10 and 16 match the fields
                // SpcnSignPadRF_Start reads back. It is saved whether byte 31 is 'O' (code 1) or
                // not (code -201).
                logMsg = CommonUtil.getSpcnByteArrByLength(GlobalVariable.resMsg, 32, 10);
                logMsg += CommonUtil.getSpcnByteArrByLength(GlobalVariable.reqMsg, 7, 10);
                logMsg += CommonUtil.getSpcnByteArrByLength(GlobalVariable.reqMsg, 33, 16);
                logMsg += CommonUtil.getSpcnByteArrByLength(GlobalVariable.reqMsg, 49, 10);
                logMsg += CommonUtil.getSpcnByteArrByLength(GlobalVariable.reqMsg, 59, 16);
                if (GlobalVariable.resMsg[31] == 'O') {
                    logMsg = SpcnBase64.encodeToString((""+logMsg).getBytes(), android.util.Base64.NO_WRAP);
                    rc = 1;
                } else {
                    logMsg = SpcnBase64.encodeToString((""+logMsg).getBytes(), android.util.Base64.NO_WRAP);
                    rc = -201;
                }

                if (CommonUtil.getSpcnByteArrByLength(GlobalVariable.reqMsg, 5, 2).compareTo("") == 0) {
                    SpcnIni.write("CONFIG", "TMONEY_START", logMsg);
                } else {
                    SpcnIni.write("CONFIG", "CASHBEE_START", logMsg);
                }

                // The caller receives 57 characters: byte 31 and the fields at 32 (10), 42 (16),
                // 58 (16), 74 (2) and 76 (12).
                tmpMsg = CommonUtil.getSpcnByteArrByLength(GlobalVariable.resMsg, 31, 1);
                tmpMsg += CommonUtil.getSpcnByteArrByLength(GlobalVariable.resMsg, 32, 10);
                tmpMsg += CommonUtil.getSpcnByteArrByLength(GlobalVariable.resMsg, 42, 16);
                tmpMsg += CommonUtil.getSpcnByteArrByLength(GlobalVariable.resMsg, 58, 16);
                tmpMsg += CommonUtil.getSpcnByteArrByLength(GlobalVariable.resMsg, 74, 2);
                tmpMsg += CommonUtil.getSpcnByteArrByLength(GlobalVariable.resMsg, 76, 12);
                doFinish(rc, tmpMsg);
            } else if (mFuncId == 651) {
                // The 651 flow runs several rounds under the same id, and bytes 5-6 of the request
                // just sent tell which round this reply belongs to.
                if (msg.what <= 0) {        // error processing
                    tmpMsg = String.format("", "");
                    doFinish(-542, tmpMsg);
                    return;
                }

                if (CommonUtil.getSpcnByteArrByLength(GlobalVariable.reqMsg, 5, 2).compareTo("") == 0) {
                    if (GlobalVariable.resMsg[31] != 'O') {
                        tmpMsg = String.format("", "");
                        doFinish(-599, tmpMsg);
                        return;
                    }

                    // two FS-terminated fields followed by fixed-length fields
                    int iFirstPos, iLastPos, iOffset;
                    // Two variable-length fields, each ended by 0x1C, start at offset 78. With the
                    // first separator at 85, the first field is bytes 78-84 and the second search
                    // starts at 86; a missing separator reports -599.
                    iOffset = 78;
                    iFirstPos = CommonUtil.Search_Pos(GlobalVariable.resMsg, iOffset, GlobalVariable.resLen, '\u001c');
                    if (iFirstPos < 0) {
                        tmpMsg = String.format("", "");
                        doFinish(-599, tmpMsg);
                        return;
                    }
                    tmpMsg = CommonUtil.getSpcnByteArrByLength(GlobalVariable.resMsg, iOffset, iFirstPos - iOffset);
                    iLastPos = iFirstPos+1;
                    iFirstPos = CommonUtil.Search_Pos(GlobalVariable.resMsg, iLastPos, GlobalVariable.resLen, '\u001c');
                    if (iFirstPos < 0) {
                        tmpMsg = String.format("", "");
                        doFinish(-599, tmpMsg);
                        return;
                    }
                    tmpMsg += CommonUtil.getSpcnByteArrByLength(GlobalVariable.resMsg, iLastPos, iFirstPos-iLastPos);

                    // After the second separator come fixed fields of 8, 7, 7, 9, 16, 2, 2, 32, 8,
                    // 2, 2, 2, 8, 128 and 8 bytes, 241 in all, appended in order.
                    iLastPos = iFirstPos+1; iOffset = 8;
                    tmpMsg += CommonUtil.getSpcnByteArrByLength(GlobalVariable.resMsg, iLastPos, iOffset);
                    iLastPos += iOffset; iOffset = 7;
                    tmpMsg += CommonUtil.getSpcnByteArrByLength(GlobalVariable.resMsg, iLastPos, iOffset);
                    iLastPos += iOffset; iOffset = 7;
                    tmpMsg += CommonUtil.getSpcnByteArrByLength(GlobalVariable.resMsg, iLastPos, iOffset);
                    iLastPos += iOffset; iOffset = 9;
                    tmpMsg += CommonUtil.getSpcnByteArrByLength(GlobalVariable.resMsg, iLastPos, iOffset);
                    iLastPos += iOffset; iOffset = 16;
                    tmpMsg += CommonUtil.getSpcnByteArrByLength(GlobalVariable.resMsg, iLastPos, iOffset);
                    iLastPos += iOffset; iOffset = 2;
                    tmpMsg += CommonUtil.getSpcnByteArrByLength(GlobalVariable.resMsg, iLastPos, iOffset);
                    iLastPos += iOffset; iOffset = 2;
                    tmpMsg += CommonUtil.getSpcnByteArrByLength(GlobalVariable.resMsg, iLastPos, iOffset);
                    iLastPos += iOffset; iOffset = 32;
                    tmpMsg += CommonUtil.getSpcnByteArrByLength(GlobalVariable.resMsg, iLastPos, iOffset);
                    iLastPos += iOffset; iOffset = 8;
                    tmpMsg += CommonUtil.getSpcnByteArrByLength(GlobalVariable.resMsg, iLastPos, iOffset);
                    iLastPos += iOffset; iOffset = 2;
                    tmpMsg += CommonUtil.getSpcnByteArrByLength(GlobalVariable.resMsg, iLastPos, iOffset);
                    iLastPos += iOffset; iOffset = 2;
                    tmpMsg += CommonUtil.getSpcnByteArrByLength(GlobalVariable.resMsg, iLastPos, iOffset);
                    iLastPos += iOffset; iOffset = 2;
                    tmpMsg += CommonUtil.getSpcnByteArrByLength(GlobalVariable.resMsg, iLastPos, iOffset);
                    iLastPos += iOffset; iOffset = 8;
                    tmpMsg += CommonUtil.getSpcnByteArrByLength(GlobalVariable.resMsg, iLastPos, iOffset);
                    iLastPos += iOffset; iOffset = 128;
                    tmpMsg += CommonUtil.getSpcnByteArrByLength(GlobalVariable.resMsg, iLastPos, iOffset);
                    iLastPos += iOffset; iOffset = 8;
                    tmpMsg += CommonUtil.getSpcnByteArrByLength(GlobalVariable.resMsg, iLastPos, iOffset);

                    byte[] signPadReqMsg = new byte[4096];
                    Arrays.fill(signPadReqMsg, (byte) 0);

                    String port = SpcnIni.read("CONFIG", "RF_READER_SERIAL_PORT");
                    String baudrate = SpcnIni.read("CONFIG", "RF_READER_SERIAL_BAUDRATE");
                    SpcnSignPad spcnSignPadPB = new SpcnSignPad(mContext, mListener, 3, mFuncId, port, baudrate);
                    // The collected fields go to the reader; a negative result reports -599, and a
                    // non-negative one is the number of reader bytes to forward.
                    rc = spcnSignPadPB.ProcSpcnSignPadRF_Operation_8F("00", tmpMsg, mBeep, signPadReqMsg);
                    if (rc < 0) {
                        tmpMsg = String.format("",  "");
                        doFinish(-599, tmpMsg);
                        return;
                    }

                    // The next request carries bytes 7-74 of the previous one plus the reader
                    // output, and is sent on a new RfCommVanTask, so this handler runs again for
                    // its reply.
                    tmpMsg = CommonUtil.getSpcnByteArrByLength(GlobalVariable.reqMsg, 7, 68);
                    logMsg = CommonUtil.getSpcnByteArrByLength(signPadReqMsg, 0, rc);
                    SpcnDocUtil.makeC5(tmpMsg, logMsg);
                    if (GlobalVariable.reqLen < 1) {
                        doFinish(-541, ""); return;
                    }

                    new RfCommVanTask().execute();
                } else if (CommonUtil.getSpcnByteArrByLength(GlobalVariable.reqMsg, 5, 2).compareTo("") == 0) {
                    // Final reply for one card type: the record is saved under TMONEY_OP whatever
                    // byte 31 holds, with code 1 for 'O' and -206 otherwise, and the caller gets
                    // 47 characters from offsets 31, 32, 42, 58, 74 and 76.
                    logMsg = CommonUtil.getSpcnByteArrByLength(GlobalVariable.resMsg, 32, 10);
                    logMsg += CommonUtil.getSpcnByteArrByLength(GlobalVariable.reqMsg, 7, 10);
                    logMsg += CommonUtil.getSpcnByteArrByLength(GlobalVariable.reqMsg, 33, 16);
                    logMsg += CommonUtil.getSpcnByteArrByLength(GlobalVariable.reqMsg, 49, 10);
                    logMsg += CommonUtil.getSpcnByteArrByLength(GlobalVariable.reqMsg, 59, 16);
                    if (GlobalVariable.resMsg[31] == 'O') {
                        logMsg = SpcnBase64.encodeToString((""+logMsg).getBytes(), android.util.Base64.NO_WRAP);
                        rc = 1;
                    } else {
                        logMsg = SpcnBase64.encodeToString((""+logMsg).getBytes(), android.util.Base64.NO_WRAP);
                        rc = -206;
                    }

                    SpcnIni.write("CONFIG", "TMONEY_OP", logMsg);
                    logMsg = CommonUtil.getSpcnByteArrByLength(GlobalVariable.resMsg, 31, 1);
                    logMsg += CommonUtil.getSpcnByteArrByLength(GlobalVariable.resMsg, 32, 10);
                    logMsg += CommonUtil.getSpcnByteArrByLength(GlobalVariable.resMsg, 42, 16);
                    logMsg += CommonUtil.getSpcnByteArrByLength(GlobalVariable.resMsg, 58, 16);
                    logMsg += CommonUtil.getSpcnByteArrByLength(GlobalVariable.resMsg, 74, 2);
                    logMsg += CommonUtil.getSpcnByteArrByLength(GlobalVariable.resMsg, 76, 2);

                    doFinish(rc, logMsg);
                } else if (CommonUtil.getSpcnByteArrByLength(GlobalVariable.reqMsg, 5, 2).compareTo("") == 0) {
                    // Paged round: the reply holds a record count and records in 100-byte slots,
                    // and the reader takes at most iDataSize (8) records per call.
                    int iRecvCnt, iTotRecvSize, iDataSize = 8, iSendCnt;
                    if (GlobalVariable.resMsg[31] != 'O') {
                        tmpMsg = String.format("",  "");
                        doFinish(-599, tmpMsg);
                        return;
                    }

                    // the records are sent to the reader in blocks of iDataSize
                    iRecvCnt = Integer.parseInt(tmpMsg+CommonUtil.getSpcnByteArrByLength(GlobalVariable.resMsg, 78, 2));
                    if (iRecvCnt > iDataSize) {
                        mCashBeeIdx = (iRecvCnt-1) / iDataSize;
                    } else {
                        mCashBeeIdx = 0;
                    }
                    iTotRecvSize = iRecvCnt;
                    iRecvCnt = mCashBeeIdx+1;
                    if (iTotRecvSize < (mCashBeeCurIdx+1)*iDataSize) {
                        iSendCnt = iTotRecvSize - (mCashBeeCurIdx*iDataSize);
                    } else {
                        iSendCnt = iDataSize;
                    }

                    int iFirstPos = 80;
                    int iToBeReadLen = 98;
                    tmpMsg = String.format("", iRecvCnt);
                    tmpMsg += String.format("",  mCashBeeCurIdx+1);
                    tmpMsg += String.format("", iToBeReadLen);
                    tmpMsg += String.format("", iSendCnt);
                    // Each record is 98 bytes, read 2 bytes into its 100-byte slot, so record i
                    // starts at 82 + 100*i, and record 1 at 182.
                    for (int i=0; i<iSendCnt; i++ ) {
                        tmpMsg +=CommonUtil.getSpcnByteArrByLength(GlobalVariable.resMsg, iFirstPos+((iToBeReadLen+2)*i)+2, iToBeReadLen);
                    }

                    byte[] signPadReqMsg = new byte[4096];
                    Arrays.fill(signPadReqMsg, (byte) 0);

                    String port = SpcnIni.read("CONFIG", "RF_READER_SERIAL_PORT");
                    String baudrate = SpcnIni.read("CONFIG", "RF_READER_SERIAL_BAUDRATE");
                    SpcnSignPad spcnSignPadPB = new SpcnSignPad(mContext, mListener, 3, mFuncId, port, baudrate);
                    rc = spcnSignPadPB.ProcSpcnSignPadRF_Operation_8E("01", tmpMsg, mBeep, signPadReqMsg);
                    if (rc < 0) {
                        tmpMsg = String.format("",  "");
                        doFinish(-599, tmpMsg);
                        return;
                    }

                    // Byte 1 of the reader reply: 0x32 gives 1, 0x31 gives 0, and anything else
                    // ends with -599.
                    if ((signPadReqMsg[1] & 0xff) == 0x32) {
                        rc = 1;
                    } else if ((signPadReqMsg[1] & 0xff) == 0x31) {
                        rc = 0;
                    } else {
                        tmpMsg = String.format("",  "");
                        doFinish(-599, tmpMsg);
                        return;
                    }

                    // Fetches and forwards the remaining blocks synchronously. Before each resend,
                    // the two bytes at offset 75 of the previous request are rewritten from
                    // mCashBeeCurIdx*iDataSize. With 20 records the loop runs twice: block 2 sends
                    // 8 records and block 3 sends 20-16 = 4.
                    if (rc >= 0 && mCashBeeIdx > 0) {
                        do {
                            if (mCashBeeIdx > 0) {
                                mCashBeeCurIdx++;
                                tmpMsg = String.format("", mCashBeeCurIdx*iDataSize);
                                CommonUtil.ChangeByteArrayData(GlobalVariable.reqMsg, 75, tmpMsg.getBytes(), 2);
                                // A failed send or a reply without 'O' gives -202, a failed check
                                // on bytes 5-6 gives -203, and a negative reader result gives
                                // -206. Each stops the loop, and the check after it turns all of
                                // them into -599.
                                if (RfCommVanSync() > 0) {
                                    if (GlobalVariable.resMsg[31] == 'O') {
                                        tmpMsg = CommonUtil.getSpcnByteArrByLength(GlobalVariable.resMsg, 5, 2);
                                        if (tmpMsg.compareTo("") == 0) {
                                            if (iTotRecvSize < (mCashBeeCurIdx+1)*iDataSize) {
                                                iSendCnt = iTotRecvSize - (mCashBeeCurIdx*iDataSize);
                                            } else {
                                                iSendCnt = iDataSize;
                                            }

                                            tmpMsg = String.format("", iRecvCnt);
                                            tmpMsg += String.format("",  mCashBeeCurIdx+1);
                                            tmpMsg += String.format("", iToBeReadLen);
                                            tmpMsg += String.format("", iSendCnt);
                                            for (int i=0; i<iSendCnt; i++ ) {
                                                tmpMsg +=CommonUtil.getSpcnByteArrByLength(GlobalVariable.resMsg, iFirstPos+((iToBeReadLen+2)*i)+2, iToBeReadLen);
                                            }

                                            Arrays.fill(signPadReqMsg, (byte) 0);
                                            rc = spcnSignPadPB.ProcSpcnSignPadRF_Operation_8E("01", tmpMsg, mBeep, signPadReqMsg);
                                            if (rc < 0) {
                                                rc = -206;
                                            } else {
                                                if ((signPadReqMsg[1] & 0xff) == 0x32) {
                                                    rc = 1;
                                                } else if ((signPadReqMsg[1] & 0xff) == 0x31) {
                                                    rc = 0;
                                                } else {
                                                    tmpMsg = String.format("", "");
                                                    doFinish(-599, tmpMsg);
                                                    return;
                                                }
                                            }
                                        } else {
                                            rc = -203;
                                        }
                                    } else {
                                        rc = -202;
                                    }
                                } else {
                                    rc = -202;
                                }
                            }
                            // Counts down once per round, so the loop ends after mCashBeeIdx
                            // rounds or at the first negative rc.
                            mCashBeeIdx--;
                        } while (rc >= 0 && mCashBeeIdx >= 1);
                    }

                    // Only a 0x32 answer on the last block lets the flow go on; 0x31 there leaves
                    // rc at 0 and ends with -599.
                    if (rc <= 0) {      // last request error
                        tmpMsg = String.format("",  "");
                        doFinish(-599, tmpMsg);
                        return;
                    }
                    tmpMsg = CommonUtil.getSpcnByteArrByLength(GlobalVariable.reqMsg, 7, 68);
                    // makeE5 gets the request head and the total record count, and its request is
                    // sent on another RfCommVanTask.
                    SpcnDocUtil.makeE5(tmpMsg, iTotRecvSize);
                    if (GlobalVariable.reqLen < 1) {
                        doFinish(-541, ""); return;
                    }

                    new RfCommVanTask().execute();
                } else if (CommonUtil.getSpcnByteArrByLength(GlobalVariable.reqMsg, 5, 2).compareTo("") == 0) {
                    // Final reply for the other card type: same record and result as the TMONEY_OP
                    // branch, saved under CASHBEE_OP.
                    logMsg = CommonUtil.getSpcnByteArrByLength(GlobalVariable.resMsg, 32, 10);
                    logMsg += CommonUtil.getSpcnByteArrByLength(GlobalVariable.reqMsg, 7, 10);
                    logMsg += CommonUtil.getSpcnByteArrByLength(GlobalVariable.reqMsg, 33, 16);
                    logMsg += CommonUtil.getSpcnByteArrByLength(GlobalVariable.reqMsg, 49, 10);
                    logMsg += CommonUtil.getSpcnByteArrByLength(GlobalVariable.reqMsg, 59, 16);
                    if (GlobalVariable.resMsg[31] == 'O') {
                        logMsg = SpcnBase64.encodeToString((""+logMsg).getBytes(), android.util.Base64.NO_WRAP);
                        rc = 1;
                    } else {
                        rc = -206;
                        logMsg = SpcnBase64.encodeToString((""+logMsg).getBytes(), android.util.Base64.NO_WRAP);
                    }

                    SpcnIni.write("CONFIG", "CASHBEE_OP", logMsg);
                    logMsg = CommonUtil.getSpcnByteArrByLength(GlobalVariable.resMsg, 31, 1);
                    logMsg += CommonUtil.getSpcnByteArrByLength(GlobalVariable.resMsg, 32, 10);
                    logMsg += CommonUtil.getSpcnByteArrByLength(GlobalVariable.resMsg, 42, 16);
                    logMsg += CommonUtil.getSpcnByteArrByLength(GlobalVariable.resMsg, 58, 16);
                    logMsg += CommonUtil.getSpcnByteArrByLength(GlobalVariable.resMsg, 74, 2);
                    logMsg += CommonUtil.getSpcnByteArrByLength(GlobalVariable.resMsg, 76, 2);
                    doFinish(rc, logMsg);
                } else {
                    tmpMsg = String.format("",  "");
                    doFinish(-599, tmpMsg);
                }

            } else if (mFuncId == 670) {
                // Upload reply: 71 characters are assembled (1+10+16+16+2+12+8+6), and that length
                // is the success code, so a good reply reports 71.
                if (msg.what <= 0) {        // error processing
                    tmpMsg = String.format("", "");
                    doFinish(-542, tmpMsg);
                    return;
                }

                int len = 0;
                tmpMsg = CommonUtil.getSpcnByteArrByLength(GlobalVariable.resMsg, 31, 1);
                len += 1;
                tmpMsg += CommonUtil.getSpcnByteArrByLength(GlobalVariable.resMsg, 32, 10);
                len += 10;
                tmpMsg += CommonUtil.getSpcnByteArrByLength(GlobalVariable.resMsg, 42, 16);
                len += 16;
                tmpMsg += CommonUtil.getSpcnByteArrByLength(GlobalVariable.resMsg, 58, 16);
                len += 16;
                tmpMsg += CommonUtil.getSpcnByteArrByLength(GlobalVariable.resMsg, 74, 2);
                len += 2;
                tmpMsg += CommonUtil.getSpcnByteArrByLength(GlobalVariable.resMsg, 76, 12);
                len += 12;
                tmpMsg += CommonUtil.getSpcnByteArrByLength(GlobalVariable.resMsg, 88, 8);
                len += 8;
                tmpMsg += CommonUtil.getSpcnByteArrByLength(GlobalVariable.resMsg, 96, 6);
                len += 6;
                doFinish(len, tmpMsg);
            } else if (mFuncId == 664) {
                // A failed CC send reports -542 straight to the cancel caller with ErrorCode's
                // text, without doFinish.
                if (msg.what <= 0) {        // error processing
                    rc = -542;
                    orgSpcnEventListener.onEventResultData(663, rc, ErrorCode.mErrMsg.get(rc));
                    return;
                }

                // The CC request and CD reply are copied into the cancel data before the global
                // buffers are cleared, since the next step builds a new request into them.
                mRfPrepaidCancelData.setVanReqMsg_CC(GlobalVariable.reqMsg, GlobalVariable.reqLen);
                mRfPrepaidCancelData.setVanResMsg_CD(GlobalVariable.resMsg, GlobalVariable.resLen);
                GlobalVariable.reqLen = 0;
                GlobalVariable.resLen = 0;
                Arrays.fill(GlobalVariable.reqMsg, (byte) 0);
                Arrays.fill(GlobalVariable.resMsg, (byte) 0);

                SpcnSignPadRF_PrepaidCancel_END();
            } else if (mFuncId == 665 || mFuncId == 666) {
                // The CE request is copied before any outcome. With a matching card and amount and
                // a reply, the caller gets 91 characters and code 91: five reply fields plus four
                // fields cut from the reader's end data, at offsets that depend on the end card
                // type. A match without a reply gives -223, and no match gives -228.
                mRfPrepaidCancelData.setVanReqMsg_CE(GlobalVariable.reqMsg, GlobalVariable.reqLen);
                if (mRfPrepaidCancelData.getIsMatchAmount() == 1) {
                    if (msg.what > 0) {
                        int iTotLen = 0;
                        tmpMsg = CommonUtil.getSpcnByteArrByLength(GlobalVariable.resMsg, 31, 1);
                        iTotLen += 1;
                        tmpMsg += CommonUtil.getSpcnByteArrByLength(GlobalVariable.resMsg, 32, 10);
                        iTotLen += 10;
                        tmpMsg += CommonUtil.getSpcnByteArrByLength(GlobalVariable.resMsg, 42, 16);
                        iTotLen += 16;
                        tmpMsg += CommonUtil.getSpcnByteArrByLength(GlobalVariable.resMsg, 58, 16);
                        iTotLen += 16;
                        tmpMsg += CommonUtil.getSpcnByteArrByLength(GlobalVariable.resMsg, 74, 2);
                        iTotLen += 2;

                        if (mRfPrepaidCancelData.getOutEndCardType().compareTo("") == 0) {
                            tmpMsg += mRfPrepaidCancelData.getSignPadGetData_End().substring(24, 40);
                            iTotLen += 16;
                            tmpMsg += mRfPrepaidCancelData.getSignPadGetData_End().substring(12, 22);
                            iTotLen += 10;
                            tmpMsg += mRfPrepaidCancelData.getSignPadGetData_End().substring(108, 118);
                            iTotLen += 10;
                            tmpMsg += mRfPrepaidCancelData.getSignPadGetData_End().substring(0, 10);
                            iTotLen += 10;
                        } else {
                            tmpMsg += mRfPrepaidCancelData.getSignPadGetData_End().substring(14, 30);
                            iTotLen += 16;
                            tmpMsg += mRfPrepaidCancelData.getSignPadGetData_End().substring(2, 12);
                            iTotLen += 10;
                            tmpMsg += mRfPrepaidCancelData.getSignPadGetData_End().substring(146, 156);
                            iTotLen += 10;
                            tmpMsg += mRfPrepaidCancelData.getSignPadGetData_End().substring(72, 82);
                            iTotLen += 10;
                        }

                        GlobalVariable.reqLen = 0;
                        GlobalVariable.resLen = 0;
                        Arrays.fill(GlobalVariable.reqMsg, (byte) 0);
                        Arrays.fill(GlobalVariable.resMsg, (byte) 0);

                        orgSpcnEventListener.onEventResultData(663, iTotLen, tmpMsg);
                        return;
                    }
                    tmpMsg = "";
                    tmpMsg += String.format("", CommonUtil.getSpcnByteArrByLength(mRfPrepaidCancelData.getVanReqMsg_CE(), 0, mRfPrepaidCancelData.getVanReqMsg_CE_Len()));

                    GlobalVariable.reqLen = 0;
                    GlobalVariable.resLen = 0;
                    Arrays.fill(GlobalVariable.reqMsg, (byte) 0);
                    Arrays.fill(GlobalVariable.resMsg, (byte) 0);

                    orgSpcnEventListener.onEventResultData(663, -223, tmpMsg);
                    return;
                }
                tmpMsg = "";
                tmpMsg += String.format("", "");

                GlobalVariable.reqLen = 0;
                GlobalVariable.resLen = 0;
                Arrays.fill(GlobalVariable.reqMsg, (byte) 0);
                Arrays.fill(GlobalVariable.resMsg, (byte) 0);

                orgSpcnEventListener.onEventResultData(663, -228, tmpMsg);
            } else if (mFuncId == 667) {
                // Reached after the reader's end step failed and the card was read again. A failed
                // send gives -229. With a match, the reply fields are joined with CC request
                // fields, the new balance and the amount, and the running total becomes the code;
                // no match gives -228.
                mRfPrepaidCancelData.setVanReqMsg_CE(GlobalVariable.reqMsg, GlobalVariable.reqLen);
                if (msg.what <= 0) {        // error processing
                    tmpMsg = "";
                    tmpMsg += String.format("", CommonUtil.getSpcnByteArrByLength(mRfPrepaidCancelData.getVanReqMsg_CE(), 0, mRfPrepaidCancelData.getVanReqMsg_CE_Len()));

                    GlobalVariable.reqLen = 0;
                    GlobalVariable.resLen = 0;
                    Arrays.fill(GlobalVariable.reqMsg, (byte) 0);
                    Arrays.fill(GlobalVariable.resMsg, (byte) 0);

                    orgSpcnEventListener.onEventResultData(663, -229, tmpMsg);
                    return;
                }

                if (mRfPrepaidCancelData.getIsMatchAmount() == 1) {
                    int iTotLen = 0;
                    tmpMsg = CommonUtil.getSpcnByteArrByLength(GlobalVariable.resMsg, 31, 1);
                    iTotLen += 1;
                    tmpMsg += CommonUtil.getSpcnByteArrByLength(GlobalVariable.resMsg, 32, 10);
                    iTotLen += 10;
                    tmpMsg += CommonUtil.getSpcnByteArrByLength(GlobalVariable.resMsg, 42, 16);
                    iTotLen += 16;
                    tmpMsg += CommonUtil.getSpcnByteArrByLength(GlobalVariable.resMsg, 58, 16);
                    iTotLen += 16;
                    tmpMsg += CommonUtil.getSpcnByteArrByLength(GlobalVariable.resMsg, 74, 2);
                    iTotLen += 12;

                    if (mRfPrepaidCancelData.getOutEndCardType().compareTo("") == 0) {
                        tmpMsg += CommonUtil.getSpcnByteArrByLength(mRfPrepaidCancelData.getVanReqMsg_CC(), 61, 10);
                        iTotLen += 10;
                        tmpMsg += CommonUtil.getSpcnByteArrByLength(mRfPrepaidCancelData.getVanReqMsg_CC(), 49, 10);
                        iTotLen += 10;
                        tmpMsg += mRfPrepaidCancelData.getOutEndAfterAmount();
                        iTotLen += 10;
                        tmpMsg += CommonUtil.getSpcnByteArrByLength(mRfPrepaidCancelData.getVanReqMsg_CC(), 119, 10);
                        iTotLen += 10;
                    } else {
                        tmpMsg += CommonUtil.getSpcnByteArrByLength(mRfPrepaidCancelData.getVanReqMsg_CC(), 51, 16);
                        iTotLen += 16;
                        tmpMsg += CommonUtil.getSpcnByteArrByLength(mRfPrepaidCancelData.getVanReqMsg_CC(), 39, 10);
                        iTotLen += 10;
                        tmpMsg += mRfPrepaidCancelData.getOutEndAfterAmount();
                        iTotLen += 10;
                        tmpMsg += mRfPrepaidCancelData.getOrg_money_String_ZeroPadding();
                        iTotLen += 10;
                    }

                    GlobalVariable.reqLen = 0;
                    GlobalVariable.resLen = 0;
                    Arrays.fill(GlobalVariable.reqMsg, (byte) 0);
                    Arrays.fill(GlobalVariable.resMsg, (byte) 0);

                    orgSpcnEventListener.onEventResultData(663, iTotLen, tmpMsg);
                    return;
                }
                tmpMsg = "";
                tmpMsg += String.format("", "");

                GlobalVariable.reqLen = 0;
                GlobalVariable.resLen = 0;
                Arrays.fill(GlobalVariable.reqMsg, (byte) 0);
                Arrays.fill(GlobalVariable.resMsg, (byte) 0);

                orgSpcnEventListener.onEventResultData(663, -228, tmpMsg);
            } else {
                // Any other id: the reply length is the code and the reply buffer is the result.
                doFinish(GlobalVariable.resLen, GlobalVariable.resMsg);
            }
        }
    };

    /**
     * Receives reader results during a prepaid cancel and drives the next step, sending progress
     * and results to orgSpcnEventListener. It switches on the id the reader reports: 664 for the
     * start, 665 or 666 for the end, and 667 for the re-read after a failed end.
     */
    private SpcnConstants.SpcnEventListener mSpcnRfListener = new SpcnConstants.SpcnEventListener()
    {
        @Override
        public void onEventProgressMsg(String result) {
            orgSpcnEventListener.onEventProgressMsg(result);
        }

        @Override
        public void onEventResultData(int funcId, int recvCode, Object recvMsg) {
            int rc;
            String tmpMsg, signPadGetData;
            SpcnEventListener listener = orgSpcnEventListener;

            switch (funcId) {
                case 664 :
                    // The first character of the reader data picks the layout: one type has the
                    // balance at 17-26 and the card id at 29-44, the other at 2-11 and 14-29.
                    // These become the reference for the end check.
                    if (recvCode > 0) {
                        signPadGetData = String.valueOf(recvMsg);
                        String mBeforeAmount, mBeforeCardId, mRfCardType;
                        if (signPadGetData.substring(0, 1).compareTo("") == 0) {
                            mRfCardType = "10";
                            mBeforeAmount = signPadGetData.substring(17, 27);
                            mBeforeCardId = signPadGetData.substring(29, 45);
                        } else {
                            mRfCardType = "01";
                            mBeforeAmount = signPadGetData.substring(2, 12);
                            mBeforeCardId = signPadGetData.substring(14, 30);
                        }
                        mRfPrepaidCancelData.setOutStartCardType(mRfCardType);
                        mRfPrepaidCancelData.setOutStartBeforeAmount(mBeforeAmount);
                        mRfPrepaidCancelData.setOutStartBeforeCardId(mBeforeCardId);
                        mRfPrepaidCancelData.setSignPadGetData_Start(signPadGetData);

                        GlobalVariable.reqLen = 0;
                        GlobalVariable.resLen = 0;
                        Arrays.fill(GlobalVariable.reqMsg, (byte) 0);
                        Arrays.fill(GlobalVariable.resMsg, (byte) 0);
                        // makeCC builds the CC request from the cancel data. An empty result
                        // reports -541; otherwise the request is sent on RfCommVanTask and its
                        // reply handled under id 664.
                        SpcnDocUtil.makeCC(	mRfPrepaidCancelData.getTerminalNo(),
                                mRfPrepaidCancelData.getBizName(),
                                mRfPrepaidCancelData.getDocSeq(),
                                mRfPrepaidCancelData.getOutStartCardType(),
                                mRfPrepaidCancelData.getReceiptNo(),
                                mRfPrepaidCancelData.getOrg_money_String(),
                                mRfPrepaidCancelData.getOrg_date(),
                                mRfPrepaidCancelData.getOrg_receiptNo(),
                                mRfPrepaidCancelData.getSignPadGetData_Start());
                        if (GlobalVariable.reqLen < 1) {
                            rc = -541;
                            listener.onEventResultData(663, rc, ErrorCode.mErrMsg.get(rc));
                            return;
                        }
                        listener.onEventProgressMsg("서버 조회 요청 중");
                        new RfCommVanTask().execute();
                    } else {    // error processing
                        // A reader failure is passed on with the reader's own code and message
                        // under id 663.
                        listener.onEventResultData(663, recvCode, recvMsg);
                    }
                    break;
                case 665 :
                case 666 :
                    if (recvCode > 0) {
                        signPadGetData = String.valueOf(recvMsg);
                        mRfPrepaidCancelData.setSignPadGetData_End(signPadGetData);
                        String mRfCardType, mAfterAmount, mAfterCardId;
                        // The layout follows mFuncId: under 665 the new balance is at 108-117 and
                        // the card id at 24-39, under 666 at 146-155 and 14-29. The balance must
                        // be all digits, or parseInt throws.
                        if (mFuncId == 665) {
                            mRfCardType = "";
                            mAfterAmount = signPadGetData.substring(108, 118);
                            mAfterCardId = signPadGetData.substring(24, 40);
                        } else {
                            mRfCardType = "";
                            mAfterAmount = signPadGetData.substring(146, 156);
                            mAfterCardId = signPadGetData.substring(14, 30);
                        }

                        int iAfterAmount = Integer.parseInt(mAfterAmount);
                        mRfPrepaidCancelData.setOutEndCardType(mRfCardType);
                        mRfPrepaidCancelData.setOutEndAfterAmount(mAfterAmount);

                        GlobalVariable.reqLen = 0;
                        GlobalVariable.resLen = 0;
                        Arrays.fill(GlobalVariable.reqMsg, (byte) 0);
                        Arrays.fill(GlobalVariable.resMsg, (byte) 0);
                        SpcnDocUtil.makeCE(	mRfPrepaidCancelData.getReceiptNo(),
                                mRfPrepaidCancelData.getVanReqMsg_CC_Len(),
                                mRfPrepaidCancelData.getVanReqMsg_CC(),
                                mRfPrepaidCancelData.getVanResMsg_CD_Len(),
                                mRfPrepaidCancelData.getVanResMsg_CD(),
                                mRfPrepaidCancelData.getSignPadGetData_End());
                        // The cancel counts as matched only when the card id equals the one read
                        // at the start and the new balance equals the old one plus org_money: with
                        // a start balance of 5000 and org_money 1000, the reader must show 6000.
                        // Otherwise four bytes at offset 177 or 204 of the CE request, chosen by
                        // its bytes 5-6, are overwritten before it is sent.
                        int iMatchAmount = 0;
                        if (mAfterCardId.compareTo(mRfPrepaidCancelData.getOutStartBeforeCardId()) == 0) {
                            if (iAfterAmount == (mRfPrepaidCancelData.getOutStartBeforeAmountInt() + mRfPrepaidCancelData.getOrg_money())) {
                                iMatchAmount = 1;
                            } else {        // balance does not match the cancel amount
                                if (CommonUtil.getSpcnByteArrByLength(GlobalVariable.reqMsg, 5, 2).compareTo("") == 0) {
                                    CommonUtil.ChangeByteArrayData(GlobalVariable.reqMsg, 177, "".getBytes(), 4);
                                } else {
                                    CommonUtil.ChangeByteArrayData(GlobalVariable.reqMsg, 204, "".getBytes(), 4);
                                }
                            }
                        } else {    // card ID does not match the started card
                            if (CommonUtil.getSpcnByteArrByLength(GlobalVariable.reqMsg, 5, 2).compareTo("") == 0) {
                                CommonUtil.ChangeByteArrayData(GlobalVariable.reqMsg, 177, "".getBytes(), 4);
                            } else {
                                CommonUtil.ChangeByteArrayData(GlobalVariable.reqMsg, 204, "".getBytes(), 4);
                            }
                        }

                        mRfPrepaidCancelData.setIsMatchAmount(iMatchAmount);
                        if (GlobalVariable.reqLen < 1) {
                            rc = -541;
                            listener.onEventResultData(663, rc, ErrorCode.mErrMsg.get(rc));
                            return;
                        }
                        listener.onEventProgressMsg("서버 승인 요청 중");
                        new RfCommVanTask().execute();
                    } else {    // error processing: read the card info again
                        // When the end step fails, its code is kept, the id becomes 667 and the
                        // card is read again so the balance and card id can be checked once more.
                        mRfPrepaidCancelData.setRc_RF_PrepaidCardCancel_End(recvCode);
                        setFuncId(667);
                        String port = SpcnIni.read("CONFIG", "RF_READER_SERIAL_PORT");
                        String baudrate = SpcnIni.read("CONFIG", "RF_READER_SERIAL_BAUDRATE");
                        SpcnSignPad spcnSignPadPB = new SpcnSignPad(mRfPrepaidCancelData.getContext(), mSpcnRfListener, 3, mFuncId, port, baudrate);
                        if (mRfPrepaidCancelData.getOutStartCardType().compareTo("01") == 0) {
                            spcnSignPadPB.ProcSpcnSignPadRF_CommonCardInfo("");
                        } else {
                            spcnSignPadPB.ProcSpcnSignPadRF_CommonCardInfo("");
                        }
                    }
                    break;
                case 667 :
                    // The re-read gives the card type at 0, the balance at 1-10 and the card id at
                    // 11-26. A match sends status 9000, otherwise the code derived from the failed
                    // end step; when the card id differs, the balance sent is a blank string.
                    if (recvCode > 0) {
                        signPadGetData = String.valueOf(recvMsg);
                        String mRfCardType = signPadGetData.substring(0, 1);
                        String mAfterAmount = signPadGetData.substring(1, 11);
                        String mAfterCardId = signPadGetData.substring(11, 27);

                        int iAfterAmount = Integer.parseInt(mAfterAmount);
                        mRfPrepaidCancelData.setOutEndCardType(mRfCardType);
                        mRfPrepaidCancelData.setOutEndAfterAmount(mAfterAmount);
                        int iMatchAmount;
                        String errCodeSignPad_CancelStart;
                        if (mAfterCardId.compareTo(mRfPrepaidCancelData.getOutStartBeforeCardId()) == 0) {
                            if (iAfterAmount == (mRfPrepaidCancelData.getOutStartBeforeAmountInt() + mRfPrepaidCancelData.getOrg_money())) {
                                iMatchAmount = 1;
                                errCodeSignPad_CancelStart = "9000";
                            } else {
                                iMatchAmount = 0;
                                errCodeSignPad_CancelStart = CommonUtil.Get_RF_ResCode(mRfPrepaidCancelData.getRc_RF_PrepaidCardCancel_End());
                            }
                        } else {
                            iMatchAmount = 0;
                            errCodeSignPad_CancelStart = CommonUtil.Get_RF_ResCode(mRfPrepaidCancelData.getRc_RF_PrepaidCardCancel_End());
                            mAfterAmount = "          ";
                        }

                        mRfPrepaidCancelData.setIsMatchAmount(iMatchAmount);
                        GlobalVariable.reqLen = 0;
                        GlobalVariable.resLen = 0;
                        Arrays.fill(GlobalVariable.reqMsg, (byte) 0);
                        Arrays.fill(GlobalVariable.resMsg, (byte) 0);
                        SpcnDocUtil.makeCE_Err(errCodeSignPad_CancelStart,
                                mRfPrepaidCancelData.getReceiptNo(),
                                mRfPrepaidCancelData.getOrg_money_String(),
                                mRfPrepaidCancelData.getVanReqMsg_CC_Len(),
                                mRfPrepaidCancelData.getVanReqMsg_CC(),
                                mRfPrepaidCancelData.getVanResMsg_CD_Len(),
                                mRfPrepaidCancelData.getVanResMsg_CD(),
                                mAfterAmount);
                        if (GlobalVariable.reqLen < 1) {
                            rc = -541;
                            listener.onEventResultData(663, rc, ErrorCode.mErrMsg.get(rc));
                            return;
                        }
                        listener.onEventProgressMsg("서버 승인 요청 중");
                        new RfCommVanTask().execute();
                    } else {    // error processing
                        // The card read is retried once under the same id; a second failure
                        // reports -300 with the stored CC request and CD reply.
                        if (mRfPrepaidCancelData.getRetryCardInfo() < 1) { // card info retry once
                            mRfPrepaidCancelData.setRetryCardInfo_Add();
                            String port = SpcnIni.read("CONFIG", "RF_READER_SERIAL_PORT");
                            String baudrate = SpcnIni.read("CONFIG", "RF_READER_SERIAL_BAUDRATE");
                            SpcnSignPad spcnSignPadPB = new SpcnSignPad(mRfPrepaidCancelData.getContext(), mSpcnRfListener, 3, mFuncId, port, baudrate);
                            if (mRfPrepaidCancelData.getOutStartCardType().compareTo("01") == 0) {
                                spcnSignPadPB.ProcSpcnSignPadRF_CommonCardInfo("");
                            } else {
                                spcnSignPadPB.ProcSpcnSignPadRF_CommonCardInfo("");
                            }
                            break;
                        }

                        tmpMsg = "";
                        tmpMsg += String.format("", CommonUtil.getSpcnByteArrByLength(mRfPrepaidCancelData.getVanReqMsg_CC(), 0, mRfPrepaidCancelData.getVanReqMsg_CC_Len()));
                        tmpMsg += String.format("", CommonUtil.getSpcnByteArrByLength(mRfPrepaidCancelData.getVanResMsg_CD(), 0, mRfPrepaidCancelData.getVanResMsg_CD_Len()));

                        listener.onEventResultData(663, -300, tmpMsg);
                    }
                    break;
                default :
                    // Any other id only forwards a progress message.
                    orgSpcnEventListener.onEventProgressMsg("");
                    break;
            }
        }
    };
}
