/*
 * Drives a serial-attached IC card reader. Each public Proc method runs one request/response
 * exchange through IcReaderCommUtil and hands a result code and fixed-width result text to the
 * SpcnEventListener. Most methods follow the same steps: open the port, send one typed request,
 * check the two-character type code at offset 4 of the response header and a "00" code in field9,
 * pad the extracted fields, close the port and call doFinish. Key download and card-info reads are
 * handed to worker objects that report back through MessageReceiver, while the cash IC reads send
 * a request and then wait on an IcReaderRecvThread. All paths share the static
 * GlobalVariable.mIsRunIcReader flag as both a one-operation-at-a-time guard and a cancel signal,
 * and every result reaches the listener through doFinish, which clears that flag.
 */
package com.bravefen.spcnandroidlib.reader;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.util.Log;

import com.bravefen.spcnandroidlib.common.CommonUtil;
import com.bravefen.spcnandroidlib.common.ErrorCode;
import com.bravefen.spcnandroidlib.common.GlobalVariable;
import com.bravefen.spcnandroidlib.common.SerialCommCls;
import com.bravefen.spcnandroidlib.common.SpcnConstants;
import com.bravefen.spcnandroidlib.common.SpcnIni;
import com.bravefen.spcnandroidlib.reader.classes.READER_RES_MSG;
import com.bravefen.spcnandroidlib.van.SpcnNdk;

import java.util.Arrays;

/**
 * Holds per-instance port settings and a reusable parsed-response buffer. An instance can serve
 * repeated calls, but only one operation can be running across all instances, because the busy
 * flag lives in GlobalVariable rather than here.
 */
public class SpcnReader {
    /**
     * Static, so the software name and version stored by ProcIcReaderGetAuthInfo are shared by
     * every SpcnReader instance.
     */
    private static String mSwName = "";
    private static String mSwVersion = "";
    /**
     * One serial channel per instance. IcReaderCommUtil opens and closes it around each exchange,
     * and IcReaderRecvThread also reads it directly.
     */
    private SerialCommCls serialCommCls;
    private Context mContext;
    /**
     * Receives progress text, countdown values and the final result. doFinish allows this to be
     * null; the prompt and countdown helpers do not.
     */
    public SpcnConstants.SpcnEventListener mSpcnListener;
    /**
     * Echoed back to the listener with every result, and used by doFinish to choose which parts of
     * the success data are masked in the log.
     */
    private int mFuncId;
    private String mPortNum = "";
    private String mPortBaudRate = "";
    private String mTermId = "";
    private String mCardType = "";
    private String mMediaType = "";
    private boolean mIsCardCancel = false;
    private int mLogUse;
    private String mAuthInfo = "";
    private String mLogPath = "";
    private String mComp = "";
    private String mSeq = "";
    private int mAmount;
    private String mKeyInData = "";
    private String mResCode = "";
    private String mReqTag = "";
    private int mInner = 0;
    private int mIsTagEx = 0;
    private int mIssuerTranType = 0;
    private String mExtra = "";
    /**
     * Parsed response shared by every exchange. Each method reinitialises it before use, and
     * doFinish reinitialises it again after reporting, so no parsed field outlives one operation.
     */
    private READER_RES_MSG reader_res_msg = new READER_RES_MSG();
    /**
     * The most recent receiver started by a cash IC read. It is not joined or stopped here;
     * clearing the shared busy flag is what ends its loop.
     */
    IcReaderRecvThread thread;
    /**
     * Only stores the arguments; no port is opened until a Proc method runs.
     */
    public SpcnReader(Context context, SpcnConstants.SpcnEventListener listener, int funcid, String portNum, String portBaudRate) {
        this.mContext = context;
        this.mSpcnListener = listener;
        this.mFuncId = funcid;
        this.mPortNum = portNum;
        this.mPortBaudRate = portBaudRate;
        // Created once and reused by every exchange this instance runs.
        this.serialCommCls = new SerialCommCls(this.mContext, 1);
    }

    /**
     * Sends a T1 request carrying deviceId. A good T1 exchange is reported as 1 and a failed one
     * as -120, while an open failure passes the open's own code through unchanged. The result text
     * is always empty.
     */
    public void ProcIcReaderInit(String deviceId) {
        int iResultCode = 1;
        String mSrSerial = "";

        // The busy guard used by the Proc methods: if another operation holds the shared flag, the
        // call ends at once; otherwise it claims the flag.
        if (GlobalVariable.mIsRunIcReader) {
            iResultCode = -161;			//중복재생
            this.doFinish(iResultCode, mSrSerial);
            return;
        } else {
            // Claimed here and released by doFinish at the end of this method.
            GlobalVariable.mIsRunIcReader = true;
        }
        // Close_Reader below runs even when this open fails, so every path reaches the same close
        // before doFinish.
        iResultCode = IcReaderCommUtil.Open_Reader(this.serialCommCls, this.mPortNum, this.mPortBaudRate, 3);    // 3 second
        if (iResultCode > 0) {
            // Any positive value returned by RequestT1Reader is normalised to 1 below.
            iResultCode = IcReaderCommUtil.RequestT1Reader(this.serialCommCls, "3", deviceId, "", "", "", "", "0");
            if (iResultCode > 0) {
                iResultCode = 1;
            } else {
                iResultCode = -120;
            }
        }

        IcReaderCommUtil.Close_Reader(this.serialCommCls);
        this.doFinish(iResultCode, mSrSerial);
    }

    /**
     * Queries the reader with T2 and joins eight response fields into one fixed-width record. On
     * success the result code is the positive value RequestT2Reader returned, not 1; a wrong reply
     * type gives -511 and a non-"00" code gives -512, both with empty data.
     */
    public void ProcIcReaderStatus() {
        int iResultCode = 1;
        String mResultData = "";
        String sTemp = "";
        String sRespCode = "";
        String sManufacturer = "";
        String sVendingUnitType = "";
        String sItemName = "";
        String sFirmVersion = "";
        String sDRSAppVersion = "";
        String sDongleVersion = "";
        String sReaderSerial = "";
        String sSamSerial = "";


        // Same busy guard as ProcIcReaderInit.
        if (GlobalVariable.mIsRunIcReader) {
            iResultCode = -161;			//중복재생
            this.doFinish(iResultCode, mResultData);
            return;
        } else {
            GlobalVariable.mIsRunIcReader = true;
        }

        // Reinitialised before the exchange, so the checks below see only fields parsed from this
        // reply.
        READER_RES_MSG.Init_READER_RES_MSG(this.reader_res_msg);
        iResultCode = IcReaderCommUtil.Open_Reader_IcInit(this.serialCommCls, mPortNum, this.mPortBaudRate, 3);    // 3 second
        if (iResultCode > 0) {
            iResultCode = IcReaderCommUtil.RequestT2Reader(this.serialCommCls, "3", "0", this.reader_res_msg);
            if(iResultCode > 0) {
                // Bytes 4 and 5 of the reply header carry the response type. Any value other than
                // the one requested means the reader answered something else.
                sTemp = CommonUtil.getSpcnByteArrByLength(this.reader_res_msg.header, 4, 2);
                if(sTemp.equals("T2")) {
                    // field9 carries the reader's result code. Only the first two bytes are
                    // compared with "00".
                    sRespCode = CommonUtil.getSpcnByteArrByLength(this.reader_res_msg.field9, 0, 2);
                    if(sRespCode.equals("00")) {
                        sFirmVersion = CommonUtil.getSpcnByteArrByLength(this.reader_res_msg.field11, 0, this.reader_res_msg.len11);
                        sDRSAppVersion = CommonUtil.getSpcnByteArrByLength(this.reader_res_msg.field13, 0, this.reader_res_msg.len13);
                        sDongleVersion = CommonUtil.getSpcnByteArrByLength(this.reader_res_msg.field15, 0, this.reader_res_msg.len15);
                        sReaderSerial = CommonUtil.getSpcnByteArrByLength(this.reader_res_msg.field17, 0, this.reader_res_msg.len17);
                        sSamSerial = CommonUtil.getSpcnByteArrByLength(this.reader_res_msg.field19, 0, this.reader_res_msg.len19);
                        sManufacturer = CommonUtil.getSpcnByteArrByLength(this.reader_res_msg.field21, 0, this.reader_res_msg.len21);
                        sVendingUnitType = CommonUtil.getSpcnByteArrByLength(this.reader_res_msg.field23, 0, this.reader_res_msg.len23);
                        sItemName = CommonUtil.getSpcnByteArrByLength(this.reader_res_msg.field25, 0, this.reader_res_msg.len25);

                        // Widths fix each field's offset in the record the caller parses. With
                        // widths 1, 1, 1, 16, 10, 10, 62 and 20, the reader serial starts at index
                        // 3, the SAM serial at 19, the manufacturer at 29, the vending-unit type
                        // at 39 and the item name at 101, for 121 characters when each value fits
                        // its width.
                        sFirmVersion = CommonUtil.padRight(sFirmVersion, 1);
                        sDRSAppVersion = CommonUtil.padRight(sDRSAppVersion,1);
                        sDongleVersion = CommonUtil.padRight(sDongleVersion,1);
                        sReaderSerial = CommonUtil.padRight(sReaderSerial,16);
                        sSamSerial = CommonUtil.padRight(sSamSerial,10);
                        sManufacturer = CommonUtil.padRight(sManufacturer,10);
                        sVendingUnitType = CommonUtil.padRight(sVendingUnitType,62);
                        sItemName = CommonUtil.padRight(sItemName,20);

                        mResultData = sFirmVersion + sDRSAppVersion + sDongleVersion + sReaderSerial + sSamSerial + sManufacturer + sVendingUnitType + sItemName;
                    } else {
                        iResultCode = -512;		//Reader Reuslt Code error.
                    }
                } else {
                    iResultCode = -511;			//Response Message Type error.
                }
            }
        }
        IcReaderCommUtil.Close_Reader(this.serialCommCls);
        this.doFinish(iResultCode, mResultData);
    }

    /**
     * Runs a T3 exchange with a 10 second open timeout. On a "00" reply it returns field11 padded
     * to 14 characters with code 1.
     */
    public void ProcIcReaderIntegrity() {
        int iResultCode = 1;
        String mResultData = "";
        String sTemp = "";
        String sRespCode = "";
        String sMikVersion = "";

        if (GlobalVariable.mIsRunIcReader) {
            iResultCode = -161;			//중복재생
            this.doFinish(iResultCode, mResultData);
            return;
        } else {
            GlobalVariable.mIsRunIcReader = true;
        }

        READER_RES_MSG.Init_READER_RES_MSG(this.reader_res_msg);
        iResultCode = IcReaderCommUtil.Open_Reader_IcInit(this.serialCommCls, mPortNum, this.mPortBaudRate, 10);    // 10 second
        if (iResultCode > 0) {
            iResultCode = IcReaderCommUtil.RequestT3Reader(this.serialCommCls, "3", "0", this.reader_res_msg);
            if(iResultCode > 0) {
                sTemp = CommonUtil.getSpcnByteArrByLength(this.reader_res_msg.header, 4, 2);
                if(sTemp.equals("T3")) {
                    sRespCode = CommonUtil.getSpcnByteArrByLength(this.reader_res_msg.field9, 0, 2);
                    if(sRespCode.equals("00")) {
                        sMikVersion = CommonUtil.getSpcnByteArrByLength(this.reader_res_msg.field11, 0, this.reader_res_msg.len11);
                        // The result is a single 14-character field; no other reply field is used.
                        sMikVersion = CommonUtil.padRight(sMikVersion, 14);
                        mResultData = sMikVersion;
                        iResultCode = 1;
                    } else {
                        iResultCode = -152; 		//VS Reader Authentication Failure
                    }
                } else {
                    iResultCode = -153; 			//Reader Response Message Type error
                }
            }
        }
        IcReaderCommUtil.Close_Reader(this.serialCommCls);

        this.doFinish(iResultCode, mResultData);
    }

    /**
     * Same T3 exchange and result layout as ProcIcReaderIntegrity, except that the caller supplies
     * the open timeout.
     */
    public void ProcIcReaderIntegrityWithTimeout(int nTimeout) {
        int iResultCode = 1;
        String mResultData = "";
        String sTemp = "";
        String sRespCode = "";
        String sMikVersion = "";

        if (GlobalVariable.mIsRunIcReader) {
            iResultCode = -161;			//중복재생
            this.doFinish(iResultCode, mResultData);
            return;
        } else {
            GlobalVariable.mIsRunIcReader = true;
        }

        READER_RES_MSG.Init_READER_RES_MSG(this.reader_res_msg);
        // nTimeout goes straight to the open; no range check is made here.
        iResultCode = IcReaderCommUtil.Open_Reader_IcInit(this.serialCommCls, mPortNum, this.mPortBaudRate, nTimeout);
        if (iResultCode > 0) {
            iResultCode = IcReaderCommUtil.RequestT3Reader(this.serialCommCls, "3", "0", this.reader_res_msg);
            if(iResultCode > 0) {
                sTemp = CommonUtil.getSpcnByteArrByLength(this.reader_res_msg.header, 4, 2);
                if(sTemp.equals("T3")) {
                    sRespCode = CommonUtil.getSpcnByteArrByLength(this.reader_res_msg.field9, 0, 2);
                    if(sRespCode.equals("00")) {
                        sMikVersion = CommonUtil.getSpcnByteArrByLength(this.reader_res_msg.field11, 0, this.reader_res_msg.len11);
                        sMikVersion = CommonUtil.padRight(sMikVersion, 14);
                        mResultData = sMikVersion;
                        iResultCode = 1;
                    } else {
                        iResultCode = -152; 		//VS Reader Authentication Failure
                    }
                } else {
                    iResultCode = -153; 			//Reader Response Message Type error
                }
            }
        }
        IcReaderCommUtil.Close_Reader(this.serialCommCls);

        this.doFinish(iResultCode, mResultData);
    }

    /**
     * Sends the value of CommonUtil.getTodatetime() in a P1 request. Success is code 1 with empty
     * data; error codes follow the same -511/-512 scheme as ProcIcReaderStatus.
     */
    public void ProcIcReaderSetTime() {
        int iResultCode = 1;
        String mResultData = "";
        String sTemp = "";
        String sRespCode = "";

        if (GlobalVariable.mIsRunIcReader) {
            iResultCode = -161;			//중복재생
            this.doFinish(iResultCode, mResultData);
            return;
        } else {
            GlobalVariable.mIsRunIcReader = true;
        }

        READER_RES_MSG.Init_READER_RES_MSG(this.reader_res_msg);
        iResultCode = IcReaderCommUtil.Open_Reader_IcInit(this.serialCommCls, mPortNum, this.mPortBaudRate, 10);    // 10 second
        if (iResultCode > 0) {

            // Taken after the port has opened. sTemp is reused below for the reply type, so the
            // value sent is not kept.
            sTemp = CommonUtil.getTodatetime();

            iResultCode = IcReaderCommUtil.RequestP1Reader(this.serialCommCls, "3", "0", sTemp, this.reader_res_msg);
            if(iResultCode > 0) {
                sTemp = CommonUtil.getSpcnByteArrByLength(this.reader_res_msg.header, 4, 2);
                if(sTemp.equals("P1")) {
                    sRespCode = CommonUtil.getSpcnByteArrByLength(this.reader_res_msg.field9, 0, 2);
                    if(sRespCode.equals("00")) {
                        mResultData = "";
                        iResultCode = 1;
                    } else {
                        iResultCode = -512; 		//Reader Reuslt Code error.
                    }
                } else {
                    iResultCode = -511; 			//Response Message Type error
                }
            }
        }
        IcReaderCommUtil.Close_Reader(this.serialCommCls);

        this.doFinish(iResultCode, mResultData);
    }

    /**
     * Starts an asynchronous key download: it checks the network and the arguments, loads log and
     * server settings from SpcnIni, then starts IcReader_KeyDownload with a MessageReceiver that
     * later delivers progress text and the final result. This method itself calls doFinish only on
     * early failures.
     */
    public void ProcIcReaderKeyDownload(String termid, String authInfo) {
        int iResultCode;
        String mResultData = "";
        String sTemp = "";

        // The network check comes first, so with no network the call ends with -503 even when
        // termid or authInfo is also missing.
        if (CommonUtil.checkNetworkSystem(mContext) < 0) {
            //there is no network state valid!!
            this.doFinish(-503, mResultData);	//Network Connect Error
            return;
        }

        if (CommonUtil.isNull(termid) || CommonUtil.isNull(authInfo)) {
            iResultCode = -104;			//value error.
            this.doFinish(iResultCode, mResultData);
            return;
        }

        try {
            this.mTermId = termid;
            this.mAuthInfo = authInfo;
            // LOG_USE must parse as an int. A NumberFormatException lands in the catch below and
            // ends the call with -67.
            sTemp = SpcnIni.read("CONFIG", "LOG_USE");
            this.mLogUse = Integer.parseInt(sTemp);
            this.mLogPath = SpcnIni.read("CONFIG", "LOG_PATH");
            // Server IP and port are both derived from the same SERVER_TYPE setting; the IP is
            // also stored in GlobalVariable.SPCN_IP.
            GlobalVariable.SPCN_IP = CommonUtil.getServerIp(SpcnIni.read("CONFIG", "SERVER_TYPE"));

            // The busy check comes after the config reads, so a config failure is reported as -67
            // even while another operation is running.
            if (GlobalVariable.mIsRunIcReader) {
                this.doFinish(-161, mResultData);	//중복재생
                return;
            }
            // The flag stays set until the worker's final MSG_TYPE 0 result reaches doFinish
            // through MessageReceiver. If the worker's constructor or start throws, the catch
            // sends the error through doFinish instead.
            GlobalVariable.mIsRunIcReader = true;
            (new IcReader_KeyDownload(this.serialCommCls, new MessageReceiver(), this.mTermId, this.mAuthInfo, GlobalVariable.SPCN_IP, CommonUtil.getServerPort(SpcnIni.read("CONFIG", "SERVER_TYPE")), mPortNum, this.mPortBaudRate, this.mLogUse, this.mLogPath)).start();

        } catch (Exception e) {
            // The exception is written to the log and reported to the listener as -67.
            CommonUtil.WriteLogException(e);
            iResultCode = -67;			//Key Information Processing Error
            this.doFinish(iResultCode, mResultData);
        }
    }

    /**
     * Convenience form of ProcIcReaderCardInfoEx with empty extra data.
     */
    public void ProcIcReaderCardInfo(String cardType, String mediaCode, String termid, int amount) {
        ProcIcReaderCardInfoEx(cardType, mediaCode, termid, amount, "");
    }

    /**
     * Stores the request in fields, shows a card prompt and claims the busy flag, then 100 ms
     * later hands the read to IcReader, whose results come back through MessageReceiver. new
     * Handler() binds to the calling thread's Looper, so this must be called from a thread that
     * has one, such as the main thread.
     */
    public void ProcIcReaderCardInfoEx(String cardType, String mediaCode, String termid, int amount, String data) {
        if (CommonUtil.isNull(termid)) {
            this.doFinish(-104, "");    //Value Error.
            return;
        }

        this.mCardType = cardType;
        this.mMediaType = mediaCode;
        this.mTermId = termid;
        this.mAmount = amount;
        this.mExtra = data;

        // The prompt is sent before the busy check, so a call rejected with -161 still shows it.
        alertCardInfoMessage(cardType, mediaCode);

        if (GlobalVariable.mIsRunIcReader) {
            this.doFinish(-161, "");	//중복재생
            return;
        } else {
            GlobalVariable.mIsRunIcReader = true;
        }

        (new Handler()).postDelayed(new Runnable() {
            @Override
            public void run() {
                // Reads the stored fields rather than the parameters at run time. It also sets the
                // flag again without checking it, so a cancel during the 100 ms delay does not
                // stop the read from starting.
                GlobalVariable.mIsRunIcReader = true;
                (new IcReader(mContext, serialCommCls, new MessageReceiver(), mFuncId, mPortNum, mPortBaudRate)).Proc_IcReader_CardInfo(mCardType, mMediaType, mTermId, mAmount, mExtra);
            }
        }, 100);
    }

    /**
     * Always ends with -122 and empty data. The arguments and the zeroed buffers are not used for
     * any exchange.
     */
    public void ProcCheckIcCardIssuer(byte[] inData, int inLen, byte[] outData, int outLen, String seq) {
        String mResultData = "";
        byte[] sIcBuffer = new byte[4096];
        byte[] sSfBuffer = new byte[4096];

        Arrays.fill(sIcBuffer, (byte) 0);
        Arrays.fill(sSfBuffer, (byte) 0);

        this.doFinish(-122, mResultData);	//That does not support Function
    }

    /**
     * Splits cardIssuerInfo into four fields at FS separators, sends them with inData and userFlag
     * in a U6 request, and returns a fixed-width record whose length is also the result code.
     * Unlike most Proc methods it neither checks nor claims the busy flag, although doFinish still
     * clears it at the end.
     */
    public void ProcIcReaderCardIssuerInner(String inData, String cardIssuerInfo, String userFlag, int inLen, int nTagEx) {
        int iResultCode;
        byte[] field3 		= new byte[3];
        byte[] field4		= new byte[26];
        byte[] field5		= new byte[256];
        byte[] field6		= new byte[511];
        String temp = "";
        String mResultData = "";
        String sResultCode = "";
        String sFunType = "";
        String sFemCd = "";
        String sCertiType = "";
        String sIssuTranNo = "";
        String sIssuInfo = "";
        String sPasswordClue = "";
        int iOneData = 0;
        int iKeyIn = 0;
        byte[] cData = null;

        READER_RES_MSG.Init_READER_RES_MSG(this.reader_res_msg);

        Arrays.fill(field3, (byte) 0);
        Arrays.fill(field4, (byte) 0);
        Arrays.fill(field5, (byte) 0);
        Arrays.fill(field6, (byte) 0);

        cData = cardIssuerInfo.getBytes();
        iOneData = 0;
        iKeyIn = 0;
        // fields are separated by FS (0x1C); the loop runs over the character count of the input
        for (int i = 0; i < cardIssuerInfo.length(); i++) {
            // 28 is the FS byte. Separators are counted but never stored in any field.
            if (cData[i] == 28) {
                iKeyIn++;
                iOneData = 0;
                continue;
            }
            // iKeyIn counts separators seen and selects the target field; iOneData is the write
            // position within that field and is reset at each separator. Bytes after a fourth
            // separator match no case and are dropped.
            switch (iKeyIn) {
                case 0:
                    // Positions past each buffer's end are skipped, so over-long fields are cut.
                    // For example, a 5-byte first field keeps only its first 3 bytes; the caps are
                    // 3, 26, 256 and 511 bytes.
                    if (iOneData > 2) {
                        continue;
                    }
                    field3[iOneData++] = cData[i];
                    break;
                case 1:
                    if (iOneData > 25) {
                        continue;
                    }
                    field4[iOneData++] = cData[i];
                    break;
                case 2:
                    if (iOneData > 255) {
                        continue;
                    }
                    field5[iOneData++] = cData[i];
                    break;
                case 3:
                    if (iOneData > 510) {
                        continue;
                    }
                    field6[iOneData++] = cData[i];
                    break;
            }
        }
        // Exactly three separators are required. Two or four give -121 before the port is touched.
        if (iKeyIn != 3) {
            iResultCode = -121;		// Track Data error
        } else {
            sFunType = CommonUtil.getSpcnByteArrToString(field3, 0, 3);
            sFemCd = CommonUtil.getSpcnByteArrToString(field4, 0, 26);
            sCertiType = CommonUtil.getSpcnByteArrToString(field5, 0, 256);
            sIssuTranNo = CommonUtil.getSpcnByteArrToString(field6, 0, 511);

            // Uses Open_Reader rather than Open_Reader_IcInit, and an open failure here is
            // reported as -102 instead of the open's own code.
            iResultCode = IcReaderCommUtil.Open_Reader(this.serialCommCls, mPortNum, this.mPortBaudRate, 10);    // 10 second
            if (iResultCode > 0) {
                iResultCode = IcReaderCommUtil.RequestU6Reader(this.serialCommCls, "0", "2", inData, sFunType, sFemCd, sCertiType, sIssuTranNo, userFlag, this.reader_res_msg);
                if(iResultCode > 0) {
                    // The request variables are reused below to hold reply values.
                    sFunType = CommonUtil.getSpcnByteArrByLength(this.reader_res_msg.header, 4, 2);
                    if(sFunType.equals("U6")) {
                        // The record starts with a fixed "00" rather than the reader's field9. It
                        // continues with field11 at width 10, field13 at 16 and field15 at 40,
                        // plus field17 at 1024 when nTagEx is 1.
                        sResultCode = "00";
                        temp = CommonUtil.padRight(sResultCode, 2);
                        mResultData = mResultData + temp;

                        sFemCd = CommonUtil.getSpcnByteArrByLength(this.reader_res_msg.field11, 0, this.reader_res_msg.len11);
                        temp = CommonUtil.padRight(sFemCd, 10);
                        mResultData = mResultData + temp;

                        sCertiType = CommonUtil.getSpcnByteArrByLength(this.reader_res_msg.field13, 0, this.reader_res_msg.len13);
                        temp = CommonUtil.padRight(sCertiType, 16);
                        mResultData = mResultData + temp;

                        sPasswordClue = CommonUtil.getSpcnByteArrByLength(this.reader_res_msg.field15, 0, this.reader_res_msg.len15);
                        sPasswordClue = CommonUtil.padRight(sPasswordClue, 40);
                        mResultData = mResultData + sPasswordClue;

                        if(nTagEx == 1) {
                            sIssuInfo = CommonUtil.getSpcnByteArrByLength(this.reader_res_msg.field17, 0, this.reader_res_msg.len17);
                            sIssuInfo = CommonUtil.padRight(sIssuInfo, 1024);
                            mResultData = mResultData + sIssuInfo;
                        }
                        // The code is the record length: 2+10+16+40 = 68, or 68+1024 = 1092 with
                        // nTagEx 1, when each value fits its width.
                        iResultCode = mResultData.length();
                    } else {
                        iResultCode = -511;			//Reader Response Message Type error
                    }
                }
                // When the U6 exchange returned a non-positive code or the reply type was wrong,
                // the same layout is filled with blanks after "00". The call then ends with 68 or
                // 1092 as its code, just as in the branch above.
                if (iResultCode < 1) {
                    sResultCode = "00";
                    temp = CommonUtil.padRight(sResultCode, 2);
                    mResultData = mResultData + temp;

                    sFemCd = "";
                    temp = CommonUtil.padRight(sFemCd, 10);
                    mResultData = mResultData + temp;

                    sCertiType = "";
                    temp = CommonUtil.padRight(sCertiType, 16);
                    mResultData = mResultData + temp;

                    sPasswordClue = "";
                    sPasswordClue = CommonUtil.padRight(sPasswordClue, 40);
                    mResultData = mResultData + sPasswordClue;

                    if(nTagEx == 1) {
                        sIssuInfo = "";
                        sIssuInfo = CommonUtil.padRight(sIssuInfo, 1024);
                        mResultData = mResultData + sIssuInfo;
                    }
                    iResultCode = mResultData.length();
                }
                // The -121 and -102 paths skip this close.
                IcReaderCommUtil.Close_Reader(this.serialCommCls);
            } else {
                iResultCode = -102;
            }
        }

        // Buffers that held the split issuer data are wiped before reporting.
        CommonUtil.ClearMemset(cData);

        CommonUtil.ClearMemset(field3);
        CommonUtil.ClearMemset(field4);
        CommonUtil.ClearMemset(field5);
        CommonUtil.ClearMemset(field6);

        this.doFinish(iResultCode, mResultData);
    }

    /**
     * Sends the key-in data in a U7 request. On a "00" reply it builds a record from three parts:
     * the 2-character field9 code, track data produced by SpcnNdk.MakeEncTrackII from field11 and
     * field13 and converted by getStringTrackIIData, and the key-in data masked from position 6
     * and padded to 37. The result code is the record length.
     */
    public void ProcIcReaderCardEncrypt(String mKeyInData) {
        int iResultCode;
        String mResultData = "";
        String sFunType = "";
        String sResultCode = "";
        String sIssuInfo = "";
        String temp = "";
        byte[] outData = new byte[512];

        if(CommonUtil.isNull(mKeyInData) == true) {
            iResultCode = -104;
            this.doFinish(iResultCode, mResultData);
            return;
        }

        if (GlobalVariable.mIsRunIcReader) {
            iResultCode = -161;			//중복재생
            this.doFinish(iResultCode, mResultData);
            return;
        } else {
            GlobalVariable.mIsRunIcReader = true;
        }

        // Kept in a field so that the masking below uses the same value that was sent.
        this.mKeyInData = mKeyInData;

        READER_RES_MSG.Init_READER_RES_MSG(this.reader_res_msg);
        iResultCode = IcReaderCommUtil.Open_Reader_IcInit(this.serialCommCls, mPortNum, this.mPortBaudRate, 10);    // 10 second
        if (iResultCode > 0) {
            iResultCode = IcReaderCommUtil.RequestU7Reader(this.serialCommCls, "0", "0", this.mKeyInData, this.reader_res_msg);
            if(iResultCode > 0) {
                sFunType = CommonUtil.getSpcnByteArrByLength(this.reader_res_msg.header, 4, 2);
                if(sFunType.equals("U7")) {
                    sResultCode = CommonUtil.getSpcnByteArrByLength(this.reader_res_msg.field9, 0, 2);
                    if(sResultCode.equals("00")) {
                        // field9 is read again at its full length len9 and padded to 2 for the
                        // record.
                        temp = CommonUtil.padRight(CommonUtil.getSpcnByteArrByLength(this.reader_res_msg.field9, 0, this.reader_res_msg.len9), 2);
                        mResultData = mResultData + temp;

                        // MakeEncTrackII writes into the 512-byte outData, and its return value is
                        // passed together with that buffer to getStringTrackIIData. outData is
                        // wiped right after use.
                        String realData = CommonUtil.getStringTrackIIData(outData, SpcnNdk.getInstance().MakeEncTrackII(this.reader_res_msg.field11, this.reader_res_msg.len11, this.reader_res_msg.field13, 20, outData, 512));
                        mResultData = mResultData + realData;

                        // Only the masked copy of the key-in data enters the result; the field
                        // still holds the full value.
                        String seqNo = CommonUtil.maskingData(this.mKeyInData, 6, this.mKeyInData.length());
                        sIssuInfo = CommonUtil.padRight(seqNo, 37);
                        mResultData = mResultData + sIssuInfo;

                        CommonUtil.ClearMemset(outData);

                        // For example, a 40-character track string gives 2+40+37 = 79 as both the
                        // record length and the result code.
                        iResultCode = mResultData.length();
                    } else {
                        iResultCode = -512;
                    }
                } else {
                    iResultCode = -511;
                }
            }
        }
        IcReaderCommUtil.Close_Reader(this.serialCommCls);

        this.doFinish(iResultCode, mResultData);
    }

    /**
     * Runs the same T2 query as ProcIcReaderStatus but uses only fields 17, 19 and 21, padded to
     * 16, 10 and 10. CommonUtil.getDeviceAuthInfo combines the first two with the stored software
     * name and version, and field21 is appended after its output. Success gives code 1.
     */
    public void ProcIcReaderGetAuthInfo(String swName, String swVersion) {
        int iResultCode;
        String mResultData = "";
        String sTemp = "";
        String sRespCode = "";
        String sAdminId = "";
        String sDeviceChr = "";
        String sChrNo = "";
        String sDeviceAuthInfo = "";

        if(CommonUtil.isNull(swName) == true || CommonUtil.isNull(swVersion) == true) {
            iResultCode = -104;
            this.doFinish(iResultCode, mResultData);
            return;
        }

        if (GlobalVariable.mIsRunIcReader) {
            iResultCode = -161;			//중복재생
            this.doFinish(iResultCode, mResultData);
            return;
        } else {
            GlobalVariable.mIsRunIcReader = true;
        }

        // Stored in static fields, so these values are visible to every instance after this call.
        mSwName = swName;
        mSwVersion = swVersion;

        READER_RES_MSG.Init_READER_RES_MSG(this.reader_res_msg);
        iResultCode = IcReaderCommUtil.Open_Reader_IcInit(this.serialCommCls, mPortNum, this.mPortBaudRate, 3);    // 3 second
        if (iResultCode > 0) {
            iResultCode = IcReaderCommUtil.RequestT2Reader(this.serialCommCls, "3", "0", this.reader_res_msg);
            if(iResultCode > 0) {
                sTemp = CommonUtil.getSpcnByteArrByLength(this.reader_res_msg.header, 4, 2);
                if(sTemp.equals("T2")) {
                    sRespCode = CommonUtil.getSpcnByteArrByLength(this.reader_res_msg.field9, 0, 2);
                    if(sRespCode.equals("00")) {
                        sDeviceChr = CommonUtil.getSpcnByteArrByLength(this.reader_res_msg.field17, 0, this.reader_res_msg.len17);
                        sChrNo = CommonUtil.getSpcnByteArrByLength(this.reader_res_msg.field19, 0, this.reader_res_msg.len19);
                        sAdminId = CommonUtil.getSpcnByteArrByLength(this.reader_res_msg.field21, 0, this.reader_res_msg.len21);

                        sDeviceChr = CommonUtil.padRight(sDeviceChr, 16);
                        sChrNo = CommonUtil.padRight(sChrNo, 10);
                        sAdminId = CommonUtil.padRight(sAdminId, 10);
                        sDeviceAuthInfo = CommonUtil.getDeviceAuthInfo(sDeviceChr, sChrNo, mSwName, mSwVersion);
                        // The combined auth string comes first, followed by the 10-character
                        // field21 value.
                        mResultData = sDeviceAuthInfo + sAdminId;
                        iResultCode = 1;
                    } else {
                        iResultCode = -512;		//Reader Reuslt Code error.
                    }
                } else {
                    iResultCode = -511;			//Response Message Type error.
                }
            }
        }
        IcReaderCommUtil.Close_Reader(this.serialCommCls);

        this.doFinish(iResultCode, mResultData);
    }

    /**
     * Sends baudRate and multiArvTime in a T5 request. The port is opened at the stored
     * mPortBaudRate, and that stored setting is not changed by this call.
     */
    public void ProcIcReaderSetReaderOption(String baudRate, String multiArvTime) {
        int iResultCode;
        String mResultData = "";
        String sTemp = "";
        String sRespCode = "";

        if(CommonUtil.isNull(baudRate) == true || CommonUtil.isNull(multiArvTime) == true) {
            iResultCode = -104;
            this.doFinish(iResultCode, mResultData);
            return;
        }

        if (GlobalVariable.mIsRunIcReader) {
            iResultCode = -161;			//중복재생
            this.doFinish(iResultCode, mResultData);
            return;
        } else {
            GlobalVariable.mIsRunIcReader = true;
        }

        READER_RES_MSG.Init_READER_RES_MSG(this.reader_res_msg);
        iResultCode = IcReaderCommUtil.Open_Reader_IcInit(this.serialCommCls, mPortNum, this.mPortBaudRate, 3);    // 3 second
        if (iResultCode > 0) {
            // Only the reply type and the field9 code are checked; success returns code 1 with
            // empty data.
            iResultCode = IcReaderCommUtil.RequestT5Reader(this.serialCommCls, baudRate, multiArvTime, this.reader_res_msg);
            if(iResultCode > 0) {
                sTemp = CommonUtil.getSpcnByteArrByLength(this.reader_res_msg.header, 4, 2);
                if(sTemp.equals("T5")) {
                    sRespCode = CommonUtil.getSpcnByteArrByLength(this.reader_res_msg.field9, 0, 2);
                    if(sRespCode.equals("00")) {
                        iResultCode = 1;
                    } else {
                        iResultCode = -512;		//Reader Reuslt Code error.
                    }
                } else {
                    iResultCode = -511;			//Response Message Type error.
                }
            }
        }
        IcReaderCommUtil.Close_Reader(this.serialCommCls);

        this.doFinish(iResultCode, mResultData);
    }

    /**
     * Sends a T6 request and returns five reply fields padded to 2, 1, 14, 2 and 10 characters,
     * with the record length as the result code. The reader's field9 code is passed on in the data
     * rather than checked here.
     */
    public void ProcIcReaderCardExhaust(String cardRecogCode, String mediaCode, String termid, String authWaitTime, String autoInOut) {
        int iResultCode = 1;
        String mResultData = "";
        String sTemp = "";
        String sRespCode = "";
        String sCardInOutRes = "";
        String sCardInOutFlag = "";
        String sMediaKeyInRes = "";
        String sCardNumTrackData = "";
        int sAuthTime = 5;

        if (GlobalVariable.mIsRunIcReader) {
            iResultCode = -161;			//중복재생
            this.doFinish(iResultCode, mResultData);
            return;
        } else {
            GlobalVariable.mIsRunIcReader = true;
        }

        READER_RES_MSG.Init_READER_RES_MSG(this.reader_res_msg);

        // authWaitTime also sets the open timeout: "00", two spaces, or a value that parses to 0
        // all give 5; otherwise the parsed number is used, so "07" gives 7. Any other text must
        // parse as an int. The original string goes into the T6 request unchanged.
        if (authWaitTime.equals("00") || authWaitTime.equals("  ")) {
            sAuthTime = 5;
        } else {
            sAuthTime = Integer.parseInt(authWaitTime);
            if (sAuthTime == 0) {
                sAuthTime = 5;
            }
        }

        iResultCode = IcReaderCommUtil.Open_Reader_IcInit(this.serialCommCls, mPortNum, this.mPortBaudRate, sAuthTime);

        if (iResultCode > 0) {
            iResultCode = IcReaderCommUtil.RequestT6Reader(this.serialCommCls, cardRecogCode, mediaCode, termid, authWaitTime, autoInOut, this.reader_res_msg);
            if(iResultCode > 0) {
                sTemp = CommonUtil.getSpcnByteArrByLength(this.reader_res_msg.header, 4, 2);
                if(sTemp.equals("T6")) {
                    // The response code is taken at its full reply length len9 and then padded to
                    // 2.
                    sRespCode = CommonUtil.getSpcnByteArrByLength(this.reader_res_msg.field9, 0, this.reader_res_msg.len9);
                    sCardInOutRes = CommonUtil.getSpcnByteArrByLength(this.reader_res_msg.field11, 0, this.reader_res_msg.len11);
                    sCardInOutFlag = CommonUtil.getSpcnByteArrByLength(this.reader_res_msg.field13, 0, this.reader_res_msg.len13);
                    sMediaKeyInRes = CommonUtil.getSpcnByteArrByLength(this.reader_res_msg.field15, 0, this.reader_res_msg.len15);
                    sCardNumTrackData = CommonUtil.getSpcnByteArrByLength(this.reader_res_msg.field17, 0, this.reader_res_msg.len17);

                    sRespCode = CommonUtil.padRight(sRespCode, 2);
                    sCardInOutRes = CommonUtil.padRight(sCardInOutRes, 1);
                    sCardInOutFlag = CommonUtil.padRight(sCardInOutFlag,14);
                    sMediaKeyInRes = CommonUtil.padRight(sMediaKeyInRes,2);
                    sCardNumTrackData = CommonUtil.padRight(sCardNumTrackData,10);

                    mResultData = sRespCode + sCardInOutRes + sCardInOutFlag + sMediaKeyInRes + sCardNumTrackData;
                    // 2+1+14+2+10 = 29 when each field fits its width.
                    iResultCode = mResultData.length();
                } else {
                    iResultCode = -511;			//Response Message Type error.
                }
            }
        }
        IcReaderCommUtil.Close_Reader(this.serialCommCls);

        this.doFinish(iResultCode, mResultData);
    }

    /**
     * Like ProcIcReaderCardExhaust but with a T7 request and a fixed 5 second open. The data is
     * the response code padded to 2 followed by field11 padded to 10, so the result code is 12
     * when both fit.
     */
    public void ProcIcReaderCardExhaustSetTime(String cardRecogCode, String mediaCode, String termid, String authWaitTime, String autoInOut)
    {
        int iResultCode = 1;
        String mResultData = "";
        String sTemp = "";
        String sRespCode = "";
        String sCardTime = "";

        if (GlobalVariable.mIsRunIcReader) {
            iResultCode = -161;			//중복재생
            this.doFinish(iResultCode, mResultData);
            return;
        } else {
            GlobalVariable.mIsRunIcReader = true;
        }

        READER_RES_MSG.Init_READER_RES_MSG(this.reader_res_msg);

        iResultCode = IcReaderCommUtil.Open_Reader_IcInit(this.serialCommCls, mPortNum, this.mPortBaudRate, 5);    // 5 second

        if (iResultCode > 0) {
            iResultCode = IcReaderCommUtil.RequestT7Reader(this.serialCommCls, cardRecogCode, mediaCode, termid, authWaitTime, autoInOut, this.reader_res_msg);
            if(iResultCode > 0) {
                sTemp = CommonUtil.getSpcnByteArrByLength(this.reader_res_msg.header, 4, 2);
                if(sTemp.equals("T7")) {
                    sRespCode = CommonUtil.getSpcnByteArrByLength(this.reader_res_msg.field9, 0, this.reader_res_msg.len9);
                    sCardTime = CommonUtil.getSpcnByteArrByLength(this.reader_res_msg.field11, 0, this.reader_res_msg.len11);

                    sRespCode = CommonUtil.padRight(sRespCode, 2);
                    sCardTime = CommonUtil.padRight(sCardTime, 10);

                    // As in the T6 path, the field9 code is carried in the data rather than
                    // checked.
                    mResultData = sRespCode + sCardTime;
                    iResultCode = mResultData.length();
                } else {
                    iResultCode = -511;			//Response Message Type error.
                }
            }
        }
        IcReaderCommUtil.Close_Reader(this.serialCommCls);

        this.doFinish(iResultCode, mResultData);
    }

    /**
     * Starts an asynchronous S7 read: it opens the port, resets it, sends the request without
     * waiting, and leaves the reply to an IcReaderRecvThread that allows 20 seconds. The method
     * returns at once, and the result reaches the listener from the receiver thread through the
     * callbacks below.
     */
    public void ProcCashIcRead() {
        int iResultCode;

        if (GlobalVariable.mIsRunIcReader) {
            iResultCode = -161;			//중복재생
            this.doFinish(iResultCode, "");
            return;
        }

        GlobalVariable.mIsRunIcReader = true;

        iResultCode = IcReaderCommUtil.Open_Reader_IcInit(this.serialCommCls, mPortNum, this.mPortBaudRate, 10);    // 10 second
        // An open failure returns without Close_Reader, and the result data is the error text from
        // ErrorCode.
        if (iResultCode < 0) {
            this.doFinish(iResultCode, ErrorCode.getErrMsg(iResultCode));	//Serial Open Error.
            return;
        }

        IcReaderCommUtil.ResetSerial_Reader(this.serialCommCls, 0.5);
        // The NoRead variant only sends; reading is left to the receiver thread started below.
        iResultCode = IcReaderCommUtil.RequestS7Reader_NoRead(this.serialCommCls);
        if(iResultCode < 0) {
            IcReaderCommUtil.Close_Reader(this.serialCommCls);
            this.doFinish(iResultCode, ErrorCode.getErrMsg(iResultCode));
            return;
        }

        // Each callback closes the port first, so no path that reaches a callback leaves it open.
        thread = new IcReaderRecvThread(new IcReaderRecvThreadInterface() {
            @Override
            public void onReceviedMsg(byte[] msg) {
                // The port is closed before the reply is parsed, so the parse errors below need no
                // close of their own.
                IcReaderCommUtil.Close_Reader(serialCommCls);
                Log.d("IcReaderRecvThread", "onReceviedMsg: " + new String(msg));
                int iResultCode;
                String mResultData = "";
                String sFunType = "";

                CommonUtil.KselLog(6, msg, msg.length);
                CommonUtil.WriteLog(6, 0, msg, msg.length, 1);

                READER_RES_MSG.Init_READER_RES_MSG(reader_res_msg);
                // Parses the raw frame into reader_res_msg. A negative code ends the operation
                // with that code and its ErrorCode text.
                iResultCode = IcReaderCommUtil.EncodeResReaderMsg(msg, msg.length, reader_res_msg);
                if (iResultCode < 0) {
                    doFinish(iResultCode, ErrorCode.getErrMsg(iResultCode));
                    return;
                }

                sFunType = CommonUtil.getSpcnByteArrByLength(reader_res_msg.header, 4, 2);

                // Any reply type other than S7 gives -513.
                if(sFunType.equals("S7") == false) {
                    iResultCode = -513;
                    doFinish(iResultCode, ErrorCode.getErrMsg(iResultCode));
                    return;
                }

                mResultData = "";

                // Widths 2, 3, 16, 30 and 132 give a 183-character record when each value fits.
                // The code is 1, not the length.
                String sSamSerial = CommonUtil.padRight(CommonUtil.getSpcnByteArrByLength(reader_res_msg.field9, 0, reader_res_msg.len9), 2);
                String sNumberBack = CommonUtil.padRight(CommonUtil.getSpcnByteArrByLength(reader_res_msg.field11, 0, reader_res_msg.len11), 3);
                String sLify = CommonUtil.padRight(CommonUtil.getSpcnByteArrByLength(reader_res_msg.field13, 0, reader_res_msg.len13), 16);
                String sItemCode = CommonUtil.padRight(CommonUtil.getSpcnByteArrByLength(reader_res_msg.field15, 0, reader_res_msg.len15), 30);
                String sTotalNumberGet = CommonUtil.padRight(CommonUtil.getSpcnByteArrByLength(reader_res_msg.field17, 0, reader_res_msg.len17), 132);

                mResultData = sSamSerial + sNumberBack + sLify + sItemCode + sTotalNumberGet;
                iResultCode = 1;
                doFinish(iResultCode, mResultData);
            }
            @Override
            public void onError(int errorCode) {
                // Receiver errors, including -118 after a cancel and -119 after the deadline,
                // close the port and report the code with its ErrorCode text.
                IcReaderCommUtil.Close_Reader(serialCommCls);
                doFinish(errorCode, ErrorCode.getErrMsg(errorCode));
            }
        }, 20);
        thread.start();
    }

    /**
     * Polls the serial channel on its own thread for one framed reply and reports it through
     * IcReaderRecvThreadInterface. It reads the enclosing instance's serialCommCls and stops early
     * when the shared busy flag is cleared.
     */
    public class IcReaderRecvThread extends Thread{
        /**
         * Holds the last frame, header included. m_iResultCode is its byte count and is set only
         * once a full frame has been read.
         */
        byte[] m_recvData;
        int m_iResultCode;
        IcReaderRecvThreadInterface icReaderRecvThreadInterface;
        int timeout;
        public IcReaderRecvThread(IcReaderRecvThreadInterface icReaderRecvThreadInterface, int seconds) {
            this.icReaderRecvThreadInterface = icReaderRecvThreadInterface;
            m_recvData = new byte[GlobalVariable.MAX_DATA_SIZE];
            timeout = seconds;
        }

        /**
         * Reads one frame: a 6-byte header whose first byte is 0x02, then the rest of a frame
         * whose total size is the header's length field plus 4. Returns 0 when nothing has arrived
         * yet, 1 for a complete frame with an accepted status byte, or a negative code.
         */
        private int ReadIcReaderData() {
            byte[] sHeader = new byte[6];
            int sLen = 0, iRecvLen = 0, iResultCode = 0, iRes = 0, iTryCnt = 0;

            Arrays.fill(sHeader, (byte) 0);

            // A zero-length first read means no data yet; run() then sleeps and polls again.
            iRecvLen = IcReaderCommUtil.Read_Direct(serialCommCls, sHeader, 0, 6);
            if(iRecvLen == 0) {
                return 0;
            } else if(iRecvLen < 0) {
                // Timeouts map to -135; every other negative read maps to -120.
                if(iRecvLen == -1002) {	        // timeout
                    iResultCode = -135;		// Reader Response Timeout Error
                } else {
                    iResultCode = -120;		// Port Open Error
                }
                return iResultCode;
            } else if(iRecvLen < 6) {
                // A partial header is completed with up to four more reads, each followed by a 100
                // ms sleep. The fifth pass stops the loop, and a header still short of 6 bytes
                // gives -120.
                iTryCnt = 0;
                while(true) {
                    if(iRecvLen == 6) { 	// Header Data 6 bytes Read
                        break;
                    } else {
                        iTryCnt++;
                        if(iTryCnt == 5) {
                            break;
                        }
                    }
                    iRes = IcReaderCommUtil.Read_Direct(serialCommCls, sHeader, iRecvLen, (6 - iRecvLen));
                    if (iRes < 0) {
                        break;
                    }
                    iRecvLen = iRecvLen + iRes;
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        throw new RuntimeException(e);
                    }
                }
            }
            if(iRecvLen != 6) {
                iResultCode = -120;
                return iResultCode;
            }

            // Nothing is copied into m_recvData until the header has both its full size and the
            // expected first byte.
            if(sHeader[0] != 0x02) {		//Start Data Error
                iResultCode = -112;
                return iResultCode;
            }

            Arrays.fill(m_recvData, (byte) 0);
            System.arraycopy(sHeader, 0, m_recvData, 0, iRecvLen);

            // Total frame size is the length read by GetLen at offset 1, plus 4. For example, a
            // length of 30 gives 34, so 28 bytes follow the header. Sizes below 6 or larger than
            // the buffer give -115.
            sLen = CommonUtil.GetLen(sHeader, 1);
            sLen = sLen + 4;
            if (sLen < iRecvLen || sLen > m_recvData.length) {
                iResultCode = -115;	// Read Error
                return iResultCode;
            }

            // Same bounded retry as for the header: at most four more reads with 100 ms sleeps. A
            // frame still short after that gives -115, and a negative read gives -120 at once.
            iTryCnt = 0;
            while (true) {
                if (iRecvLen == sLen) {        // Data Body Read
                    break;
                } else {
                    iTryCnt++;
                    if (iTryCnt == 5) {
                        iResultCode = -115;	// Read Error
                        break;
                    }
                }
                iRes = IcReaderCommUtil.Read_Direct(serialCommCls, m_recvData, iRecvLen, (sLen - iRecvLen));
                if (iRes < 0) {
                    iResultCode = -120;		// Port Open Error
                    return iResultCode;
                }
                iRecvLen = iRecvLen + iRes;
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }

            if(iRecvLen != sLen) {
                iResultCode = -115;	// Read Error
                return iResultCode;
            } else {
                // The frame length is kept for run(), which copies exactly this many bytes for the
                // callback.
                m_iResultCode = iRecvLen;
                iResultCode = 1;	//Success
            }

            // Once the frame is complete, header byte 3 decides the result. 0xEF gives 1; 0x1B,
            // 0x15, 0xBC, or 0x10 followed by 0xF8 in byte 4 give -145; anything else gives -112.
            // m_iResultCode is already set even in the negative cases.
            if (sHeader[3] == (byte) 0xEF) {
                iResultCode = 1;		//Success
            } else if (sHeader[3] == 0x1B) {
                iResultCode = -145;		// NAK Response
            } else if (sHeader[3] == 0x15) {
                iResultCode = -145;		// NAK Response
            } else if (sHeader[3] == (byte) 0xBC) {
                iResultCode = -145;		// NAK Response
            } else if (sHeader[3] == 0x10 && sHeader[4] == (byte) 0xF8) {
                iResultCode = -145;		// NAK Response
            } else {
                iResultCode = -112;		// Start Data Error
            }
            return iResultCode;
        }

        /**
         * Polls every 100 ms until a frame or error arrives, the deadline passes, or the busy flag
         * is cleared. The deadline is timeout seconds from the start, so the 20 passed by the
         * callers gives 20,000 ms.
         */
        @Override
        public void run() {

            int iResultCode = -118;		//Reader Response Timeout Error
            long expiryTimer = System.currentTimeMillis() + timeout * 1000L;
            while(GlobalVariable.mIsRunIcReader) {

                long startTimer = System.currentTimeMillis();

                // Past the deadline the loop ends with -119 even though the flag is still set.
                if(expiryTimer < startTimer) {
                    iResultCode = -119;			// reader message timeout
                    break;
                }

                iResultCode = ReadIcReaderData();

                if(iResultCode != 0) {  // data read or error
                    break;
                }

                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }

            // Two cases become -118: a result that arrives after the flag was cleared, and a loop
            // that ended with 0 because the flag was cleared. Either way, a cancel always reaches
            // onError.
            if(iResultCode != 0) {
                if(GlobalVariable.mIsRunIcReader == false) {	    // receive data when cancel command
                    iResultCode = -118;
                }
            } else {
                iResultCode = -118;
            }

            if(iResultCode < 0) {
                icReaderRecvThreadInterface.onError(iResultCode);
            } else {
                // Passes a copy trimmed to the frame length, so the callback sees exactly one
                // frame and none of the buffer's zero tail.
                icReaderRecvThreadInterface.onReceviedMsg(Arrays.copyOf(m_recvData, m_iResultCode));
            }
        }
    }

    /**
     * Same flow as ProcCashIcRead for an S8 request carrying the four caller strings, except that
     * the port is opened with Open_Reader. The reply fields are padded to 2, 2 and 179.
     */
    public void ProcCashIcGetAccounts(String responesCode, String lifyCode, String collectMoney, String paymentMode) {
        int iResultCode;

        if (GlobalVariable.mIsRunIcReader) {
            iResultCode = -161;			//중복재생
            this.doFinish(iResultCode, "");
            return;
        }

        GlobalVariable.mIsRunIcReader = true;

        // Open_Reader here, where ProcCashIcRead uses Open_Reader_IcInit; both use a 10 second
        // timeout.
        iResultCode = IcReaderCommUtil.Open_Reader(this.serialCommCls, mPortNum, this.mPortBaudRate, 10);    // 10 second
        if (iResultCode < 0) {
            this.doFinish(iResultCode, ErrorCode.getErrMsg(iResultCode));	//Serial Open Error.
            return;
        }

        IcReaderCommUtil.ResetSerial_Reader(this.serialCommCls, 0.5);
        iResultCode = IcReaderCommUtil.RequestS8Reader_NoRead(this.serialCommCls, responesCode, lifyCode, collectMoney, paymentMode);
        if(iResultCode < 0) {
            IcReaderCommUtil.Close_Reader(this.serialCommCls);
            this.doFinish(iResultCode, ErrorCode.getErrMsg(iResultCode));
            return;
        }

        // Same callback pair as the S7 read, differing only in the expected reply type and the
        // field layout.
        thread = new IcReaderRecvThread(new IcReaderRecvThreadInterface() {
            @Override
            public void onReceviedMsg(byte[] msg) {
                IcReaderCommUtil.Close_Reader(serialCommCls);
                Log.d("IcReaderRecvThread", "onReceviedMsg: " + new String(msg));
                int iResultCode;
                String mResultData = "";
                String sFunType = "";

                CommonUtil.KselLog(6, msg, msg.length);
                CommonUtil.WriteLog(6, 0, msg, msg.length, 1);

                READER_RES_MSG.Init_READER_RES_MSG(reader_res_msg);
                iResultCode = IcReaderCommUtil.EncodeResReaderMsg(msg, msg.length, reader_res_msg);
                if (iResultCode < 0) {
                    doFinish(iResultCode, ErrorCode.getErrMsg(iResultCode));
                    return;
                }

                sFunType = CommonUtil.getSpcnByteArrByLength(reader_res_msg.header, 4, 2);
                if(sFunType.equals("S8") == false) {
                    iResultCode = -513;
                    doFinish(iResultCode, ErrorCode.getErrMsg(iResultCode));
                    return;
                }
                mResultData = "";

                String sSamSerial = CommonUtil.padRight(CommonUtil.getSpcnByteArrByLength(reader_res_msg.field9, 0, reader_res_msg.len9), 2);
                String sNumberBack = CommonUtil.padRight(CommonUtil.getSpcnByteArrByLength(reader_res_msg.field11, 0, reader_res_msg.len11), 2);
                // 2+2+179 = 183 characters when each value fits, reported with code 1.
                String sLify = CommonUtil.padRight(CommonUtil.getSpcnByteArrByLength(reader_res_msg.field13, 0, reader_res_msg.len13), 179);

                mResultData = sSamSerial + sNumberBack + sLify;
                iResultCode = 1;
                doFinish(iResultCode, mResultData);
            }
            @Override
            public void onError(int errorCode) {
                IcReaderCommUtil.Close_Reader(serialCommCls);
                doFinish(errorCode, ErrorCode.getErrMsg(errorCode));
            }
        }, 20);
        thread.start();
    }

    /**
     * Same flow as ProcCashIcGetAccounts for an S9 request that carries the five strings and
     * longLine. The reply is parsed into the same five-field, 183-character layout as the S7 read.
     */
    public void ProcCashIcGetData(String dataType, String responesCode, String collectType, String refundNo, String refundAmount, int longLine) {

        int iResultCode;

        if (GlobalVariable.mIsRunIcReader) {
            iResultCode = -161;			//중복재생
            this.doFinish(iResultCode, "");
            return;
        }

        GlobalVariable.mIsRunIcReader = true;

        iResultCode = IcReaderCommUtil.Open_Reader(this.serialCommCls, mPortNum, this.mPortBaudRate, 10);    // 10 second
        if (iResultCode < 0) {
            this.doFinish(iResultCode, ErrorCode.getErrMsg(iResultCode));	//Serial Open Error.
            return;
        }

        IcReaderCommUtil.ResetSerial_Reader(this.serialCommCls, 0.5);
        iResultCode = IcReaderCommUtil.RequestS9Reader_NoRead(this.serialCommCls, dataType, responesCode, collectType, refundNo, refundAmount, longLine);
        if(iResultCode < 0) {
            IcReaderCommUtil.Close_Reader(this.serialCommCls);
            this.doFinish(iResultCode, ErrorCode.getErrMsg(iResultCode));
            return;
        }

        thread = new IcReaderRecvThread(new IcReaderRecvThreadInterface() {
            @Override
            public void onReceviedMsg(byte[] msg) {
                IcReaderCommUtil.Close_Reader(serialCommCls);
                Log.d("IcReaderRecvThread", "onReceviedMsg: " + new String(msg));
                int iResultCode;
                String mResultData = "";
                String sFunType = "";

                CommonUtil.KselLog(6, msg, msg.length);
                CommonUtil.WriteLog(6, 0, msg, msg.length, 1);

                READER_RES_MSG.Init_READER_RES_MSG(reader_res_msg);
                iResultCode = IcReaderCommUtil.EncodeResReaderMsg(msg, msg.length, reader_res_msg);
                if (iResultCode < 0) {
                    doFinish(iResultCode, ErrorCode.getErrMsg(iResultCode));
                    return;
                }

                sFunType = CommonUtil.getSpcnByteArrByLength(reader_res_msg.header, 4, 2);
                if(sFunType.equals("S9") == false) {
                    iResultCode = -513;
                    doFinish(iResultCode, ErrorCode.getErrMsg(iResultCode));
                    return;
                }

                mResultData = "";

                // Widths 2, 3, 16, 30 and 132 match the S7 record exactly, so callers can parse
                // both records the same way.
                String sSamSerial = CommonUtil.padRight(CommonUtil.getSpcnByteArrByLength(reader_res_msg.field9, 0, reader_res_msg.len9), 2);
                String sNumberBack = CommonUtil.padRight(CommonUtil.getSpcnByteArrByLength(reader_res_msg.field11, 0, reader_res_msg.len11), 3);
                String sLify = CommonUtil.padRight(CommonUtil.getSpcnByteArrByLength(reader_res_msg.field13, 0, reader_res_msg.len13), 16);
                String sItemCode = CommonUtil.padRight(CommonUtil.getSpcnByteArrByLength(reader_res_msg.field15, 0, reader_res_msg.len15), 30);
                String sTotalNumberGet = CommonUtil.padRight(CommonUtil.getSpcnByteArrByLength(reader_res_msg.field17, 0, reader_res_msg.len17), 132);

                mResultData = sSamSerial + sNumberBack + sLify + sItemCode + sTotalNumberGet;
                iResultCode = 1;
                doFinish(iResultCode, mResultData);
            }
            @Override
            public void onError(int errorCode) {
                IcReaderCommUtil.Close_Reader(serialCommCls);
                doFinish(errorCode, ErrorCode.getErrMsg(errorCode));
            }
        }, 20);
        thread.start();
    }

    /**
     * Only clears the shared busy flag. A running IcReaderRecvThread notices this and ends with
     * -118 through onError; none of the synchronous Proc methods here read the flag again after
     * claiming it.
     */
    public static void ProcSpcnReaderCancel() {
        Log.d("SpcnReader", "ProcSpcnReaderCancel: ");
        GlobalVariable.mIsRunIcReader = false;
    }

    /**
     * Chooses the prompt sent before a card read. cardType "0" uses the IC_MSG_CARD text from
     * SpcnIni for any mediaCode; "1" always gets one fixed prompt; "2" gets a separate prompt only
     * for mediaCode "A"; "3" and any other value get the default prompt.
     */
    private void alertCardInfoMessage(String cardType, String mediaCode) {
        if(cardType.equals("0")) {
            String sTemp = null;
            sTemp = SpcnIni.read("CONFIG", "IC_MSG_CARD");
            if (mediaCode.equals("0")) {
                this.alertMessage(sTemp);
            } else {
                String sMsg = sTemp;
                this.alertMessage(sMsg);
            }
        } else if(cardType.equals("1")) {
            if (mediaCode.equals("1")) {
                this.alertMessage("현금영수증 카드를 읽혀주세요.");
            } else {
                this.alertMessage("현금영수증 카드를 읽혀주세요.");
            }
        } else if(cardType.equals("2")) {
            if(mediaCode.equals("1")) {
                this.alertMessage("포인트 카드를 읽혀주세요.");
            } else if(mediaCode.equals("A")) {
                this.alertMessage("바코드 또는 QR코드를 읽혀주세요.");
            } else {
                this.alertMessage("포인트 카드를 읽혀주세요.");
            }
        } else if(cardType.equals("3")) {
            this.alertMessage("카드를 읽혀주세요.");
        } else {
            this.alertMessage("카드를 읽혀주세요.");
        }
    }

    /**
     * Calls the listener without a null check, so a listener must be set before any prompt is
     * sent.
     */
    private void alertMessage(String sMsg) {
        mSpcnListener.onEventProgressMsg(sMsg);
    }

    /**
     * Same precondition as alertMessage; MessageReceiver forwards MSG_TYPE 2 timeouts here.
     */
    private void displayRemain(int timeout) {
        mSpcnListener.onEventDisplayTimeRemain(timeout);
    }

    /**
     * Every operation finishes here. It releases the busy flag, logs the outcome, reinitialises
     * the parsed response and calls CommonUtil.ClearGlobalVariable, then passes the unmasked data
     * to the listener. The flag is released before the listener is called.
     */
    private void doFinish(int iResultCode, Object output) {
        String mResultData = "";
        int iLogType = 0;

        GlobalVariable.mIsRunIcReader = false;
        // String.valueOf turns a null output into the text "null".
        mResultData = String.valueOf(output);

        if(iResultCode > 0) {
            // only the logged copy is masked; the listener gets the full data
            String sLogData;
            // Masking applies only to the logged copy. Ids 406 and 413 both mask the ranges given
            // as (6, 1024) and (1036, 31), and 413 adds (2788, 512).
            if ( mFuncId == 406 ) {

                String text_field_8 = CommonUtil.maskingData(mResultData, 6, 1024);
                sLogData = CommonUtil.maskingData(text_field_8, 1036, 31);
                Log.d("", "doFinish: " + sLogData);

            } else if(mFuncId == 408) {
                // For 408 the result code is passed as the third argument. In the methods above
                // that return their record length, that value equals the data length.
                sLogData = CommonUtil.maskingData(mResultData, 2, iResultCode);
            } else if(mFuncId == 413) {

                String text_field_8 = CommonUtil.maskingData(mResultData, 6, 1024);
                sLogData = CommonUtil.maskingData(text_field_8, 1036, 31);

                text_field_8 = CommonUtil.maskingData(sLogData, 2788, 512);
                sLogData = text_field_8;
                Log.d("", "doFinish: " + sLogData);
            } else {
                sLogData = mResultData;
            }
            // Success and failure are both logged with type 9. A failure with empty data logs the
            // ErrorCode text instead.
            iLogType = 9;
            CommonUtil.WriteLog(iLogType, iResultCode, sLogData.getBytes(), sLogData.length(), 1);
        } else {
            iLogType = 9;
            CommonUtil.WriteLog(iLogType, iResultCode, mResultData.equals("") ? ErrorCode.getErrMsg(iResultCode) : mResultData);
        }

        // Cleared after logging, so parsed reply fields from this operation are not carried into
        // the next one.
        READER_RES_MSG.Init_READER_RES_MSG(reader_res_msg);
        CommonUtil.ClearGlobalVariable();

        // The listener is optional here; with none set, the result is only logged.
        if (mSpcnListener != null) {
            mSpcnListener.onEventResultData(mFuncId, iResultCode, mResultData);
        }
    }

    /**
     * Receives results from IcReader_KeyDownload and IcReader. With a null Handler,
     * ResultReceiver.send calls onReceiveResult on the sending thread, so doFinish and the
     * listener run on that thread.
     */
    private class MessageReceiver extends ResultReceiver {
        public MessageReceiver() {
            super(null);
        }

        //This method gets called whenever
        //service sends message
        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            String sMsg = "";
            String sResultData = "";
            // A missing MSG_TYPE reads as 0 and is handled as a final result.
            int nMsgType = resultData.getInt("MSG_TYPE");

            if(nMsgType == 0) {
                // RESULT_DATA is read only for positive codes. Failures reach doFinish with empty
                // data, which makes it log the ErrorCode text.
                if (resultCode > 0) {
                    sResultData = resultData.getString("RESULT_DATA");
                }
                doFinish(resultCode, sResultData);
                return;
            }

            if(nMsgType == 1) {
                // Type 1 is progress text; it is shown without ending the operation or touching
                // the busy flag.
                sMsg = resultData.getString("SHOW_MSG");
                alertMessage(sMsg);
                return;
            }

            if(nMsgType == 2) {
                Log.d("", "onReceiveResult: Display Remain Time");
                // TIMEOUT defaults to 0 when absent.
                int nTimeout = resultData.getInt("TIMEOUT", 0);
                displayRemain(nTimeout);
            }
        }
    }

    /**
     * run() ends by calling one of these from the receiver thread: onReceviedMsg with a trimmed
     * copy of the frame, or onError with a negative code.
     */
    public interface IcReaderRecvThreadInterface {
        void onReceviedMsg(byte[] msg);
        void onError(int errorCode);
    }
}
