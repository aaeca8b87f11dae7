/*
 * Runs one card-reading exchange with a sign pad over a serial port and reports the outcome to a
 * ResultReceiver. start opens the port with a timeout chosen by the function id. An AsyncTask then
 * sends the matching request and polls for a framed response, leaving the frame in m_recvData and
 * its length or an error code in m_iResultCode. The task hands prompts and the final code to a
 * Handler, which runs doUpdateMSg or doFinish on the thread that built the object. doFinish stops
 * the polling loop, closes the port, cuts the fields for the function id out of the frame and
 * sends them with a result code; the stop flag is cleared only by the constructor, so an instance
 * serves one exchange.
 */
package com.bravefen.spcnandroidlib.signpad;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.ResultReceiver;

import com.bravefen.spcnandroidlib.common.CommonUtil;
import com.bravefen.spcnandroidlib.common.GlobalVariable;
import com.bravefen.spcnandroidlib.common.SerialCommCls;
import com.bravefen.spcnandroidlib.common.SpcnBase64;
import com.bravefen.spcnandroidlib.reader.IcReaderCommUtil;
import com.bravefen.spcnandroidlib.reader.classes.IC_CHIP_DATA;

import java.util.Arrays;

/**
 * Holds the serial link, request parameters and receive state for a single exchange; callers
 * construct it and then call start.
 */
public class SignPad_Rf {
    private Context mContext = null;
    /**
     * Serial link shared with SignPadCommUtil and IcReaderCommUtil; opened in DoInitSignpad and
     * closed in doFinish.
     */
    SerialCommCls serialCommCls = null;
    private	ResultReceiver mReceiver = null;
    private String mPortNum = "";
    private String mPortBaudRate = "";
    /**
     * Selects the timeout, the request that is sent, whether the port is opened without init, and
     * how doFinish lays out the result.
     */
    private int mFuncId = 0;
    /**
     * Extra request data forwarded to most request calls in reqSignData.
     */
    private String mEtcData = "";
    private int mEtcLen = 0;
    /**
     * Passed only to the requests for ids 653/667, 654 and 655.
     */
    private int mIsBeep = 0;
    /**
     * Set by doFinish to end the task's polling loop; it is reset only in InitVariable.
     */
    private boolean bStopFlag;

    /**
     * True while the task's polling loop runs; doFinish waits on it before closing the port.
     */
    private boolean bThreadState;
    /**
     * Counts consecutive header reads that returned no bytes; any read that returns data or fails
     * sets it back to zero.
     */
    private int rcv_null_data_cnt = 0;
    /**
     * Limit on consecutive empty reads; DoInitSignpad first sets it in seconds and then scales it
     * by the open timeout.
     */
    private int sign_Timeout = 30;
    /**
     * Also passed as the open timeout; with 0.5, every second of sign_Timeout becomes two empty
     * reads.
     */
    private double sign_Timeout_Open = 0.5;	//초

    /**
     * Holds the frame length after a good read, otherwise a negative code; the task passes it to
     * SendFinish and the 675 decoder reads it again.
     */
    private int	m_iResultCode = 0;
    /**
     * Last received frame, header included; doFinish reads fields from it at fixed offsets
     * starting at 5.
     */
    private byte[] m_recvData = null;

    /**
     * <pre>
     * Constructor.
     * Function : SignPad_Rf
     * @param context
     * @param commCls
     * @param receiver
     * @param portNumber - 통신하기 위한 시리얼포트번호
     * @param portBaudRate - 통신하기 위한 시리얼 BaudRate
     * @param bizCode - 전문 번호
     * @param etcReqData - 기타 요청 데이터
     * @param etcReqDataLen - 기타 요청 데이터 길이
     * @param isBeepUse - Beep 사용 여부
     * </pre>
     */
    public SignPad_Rf(Context context, SerialCommCls commCls, ResultReceiver receiver, String portNumber, String portBaudRate, int bizCode, String etcReqData, int etcReqDataLen,
                           int isBeepUse){
        // All state is reset here and nothing is opened; the port is opened only by start.
        InitVariable(context, commCls, receiver, portNumber, portBaudRate, bizCode, etcReqData, etcReqDataLen, isBeepUse);
    }

    private void InitVariable(Context context, SerialCommCls commCls, ResultReceiver receiver, String portNumber, String portBaudRate, int bizCode, String etcReqData, int etcReqDataLen,
                              int isBeepUse) {
        this.serialCommCls = commCls;
        this.mContext = context;
        this.mReceiver 	= receiver;
        this.mPortNum 	= portNumber;
        this.mPortBaudRate 	= portBaudRate;
        this.mFuncId 		= bizCode;
        this.mEtcData 	= etcReqData;
        this.mEtcLen 	= etcReqDataLen;
        this.mIsBeep 		= isBeepUse;

        bStopFlag = false;
        bThreadState = false;
        rcv_null_data_cnt = 0;
        sign_Timeout = 30;
        // A finish that happens before any read reports -81.
        m_iResultCode = -81;
        // Sized to GlobalVariable.MAX_DATA_SIZE; ReadSignpadData rejects any frame that would not
        // fit.
        m_recvData = new byte[GlobalVariable.MAX_DATA_SIZE];
    }

    /**
     * Sends a prompt with result code 0 and MSG_TYPE 1, which sets it apart from the final result
     * that doFinish sends with MSG_TYPE 0.
     */
    private void doUpdateMSg(String strInMsg) {
        Bundle mBundle = new Bundle();
        mBundle.putInt("MSG_TYPE", 1);
        mBundle.putString("SHOW_MSG", strInMsg);
        mReceiver.send(0, mBundle);
    }

    /**
     * Ends the exchange: stops the loop, sends the reader an A0 request where the function id
     * calls for it, closes the port, then turns the frame into RESULT_DATA and a result code for
     * the id and sends both to the receiver.
     */
    private void doFinish(int resultCode) {
        Bundle mBundle = new Bundle();
        int iDataLen = 1;
        String strResultData = "";

        // Set before the wait so the task leaves its loop; the loop then allows up to ten 100 ms
        // sleeps and ends early once bThreadState is false, as it already is when the task itself
        // sent the finish.
        bStopFlag = true;

        for (int i=0; i<10; i++) {
            if (bThreadState) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                }
            }
            else {
                break;
            }
        }

        // The A0 request is skipped for ids 661 to 666, 668 and 669, and is sent only while the
        // port is still open.
        if (SignPadCommUtil.IsOpen(serialCommCls) == 1) {
            if (mFuncId != 661 && mFuncId != 662 &&
                    mFuncId != 668 && mFuncId != 669 &&
                    mFuncId != 663 && mFuncId != 664 &&
                    mFuncId != 665 && mFuncId != 666) {
                SignPadCommUtil.RequestA0Reader(serialCommCls);
            }
        }

        // The port is closed before the result is built, so the frame is read only from m_recvData
        // from here on.
        SignPadCommUtil.Close_SignPad(serialCommCls);

        // A positive resultCode is the frame length set by ReadSignpadData; the byte at offset 5
        // picks the layout.
        if (mFuncId == 653 || mFuncId == 667) {
            if (resultCode > 0) {
                byte[] tmp = new byte[128];
                Arrays.fill(tmp, (byte)0);
                try {
                    // The copies form one run: source offset minus 5 equals destination offset, so
                    // bytes 5 to 67 fill tmp[0..62] and give the 63 reported.
                    if (m_recvData[5] == 'T') {
                        System.arraycopy(m_recvData, 5, tmp, 0, 1);
                        System.arraycopy(m_recvData, 6, tmp, 1, 2);
                        System.arraycopy(m_recvData, 8, tmp, 3, 2);
                        System.arraycopy(m_recvData, 10, tmp, 5, 2);

                        System.arraycopy(m_recvData, 12, tmp, 7, 16);

                        System.arraycopy(m_recvData, 28, tmp, 23, 2);
                        System.arraycopy(m_recvData, 30, tmp, 25, 10);

                        System.arraycopy(m_recvData, 40, tmp, 35, 8);

                        System.arraycopy(m_recvData, 48, tmp, 43, 2);
                        System.arraycopy(m_recvData, 50, tmp, 45, 10);

                        System.arraycopy(m_recvData, 60, tmp, 55, 8);

                        // RESULT_DATA holds all 128 bytes of tmp, zero padding included, so the
                        // result code gives the meaningful length.
                        strResultData = new String(tmp);
                        resultCode = 63;
                    }else if (m_recvData[5] == 'E') {
                        System.arraycopy(m_recvData, 5, tmp, 0, 1);
                        System.arraycopy(m_recvData, 6, tmp, 1, 20);
                        System.arraycopy(m_recvData, 26, tmp, 21, 10);

                        System.arraycopy(m_recvData, 36, tmp, 31, 2);

                        System.arraycopy(m_recvData, 38, tmp, 33, 2);
                        System.arraycopy(m_recvData, 40, tmp, 35, 2);

                        System.arraycopy(m_recvData, 42, tmp, 37, 4);

                        System.arraycopy(m_recvData, 46, tmp, 41, 16);

                        System.arraycopy(m_recvData, 62, tmp, 57, 2);
                        System.arraycopy(m_recvData, 64, tmp, 59, 10);

                        strResultData = new String(tmp);
                        resultCode = 69;
                    }else {
                        // Any other marker byte yields -200 with empty RESULT_DATA.
                        resultCode  = -200;
                    }

                } catch (Exception e) {
                    // An exception from the copies or the string build is reported as -4444.
                    resultCode = -4444;
                }
            }

            // The result is sent for failures too, with an empty string and the negative code
            // unchanged.
            mBundle.putInt("MSG_TYPE", 0);
            mBundle.putString("RESULT_DATA", strResultData);
            mReceiver.send(resultCode, mBundle);

        } else if (mFuncId == 654) {
            // tmp stays null unless a frame was read.
            byte[] tmp = null;
            // Lengths follow the marker: 'T' copies 1+10+16 = 27 bytes and 'E' copies 1+10+20 = 31
            // bytes.
            if (resultCode > 0) {
                tmp = new byte[128];
                Arrays.fill(tmp, (byte)0);
                try {
                    if (m_recvData[5] == 'T') {
                        System.arraycopy(m_recvData, 5, tmp, 0, 1);
                        System.arraycopy(m_recvData, 6, tmp, 1, 10);
                        System.arraycopy(m_recvData, 16, tmp, 11, 16);
                        strResultData = new String(tmp);
                        iDataLen = 27;
                    }else if (m_recvData[5] == 'E') {
                        System.arraycopy(m_recvData, 5, tmp, 0, 1);
                        System.arraycopy(m_recvData, 6, tmp, 1, 10);
                        System.arraycopy(m_recvData, 16, tmp, 11, 20);
                        strResultData = new String(tmp);
                        iDataLen = 31;
                    }else if (m_recvData[5] >= '0' && m_recvData[5] <= 'z') {
                        System.arraycopy(m_recvData, 5, tmp, 0, 1);
                        strResultData = new String(tmp);
                    }else {
                        iDataLen = -200;
                    }
                    // The length chosen above becomes the result code, so a bad marker reports
                    // -200.
                    resultCode = iDataLen;

                } catch (Exception e) {
                    resultCode = -4444;
                }
            }
            // Both buffers are cleared after the fields are taken, for this id only.
            CommonUtil.ClearMemset(m_recvData);
            CommonUtil.ClearMemset(tmp);

            mBundle.putInt("MSG_TYPE", 0);
            mBundle.putString("RESULT_DATA", strResultData);
            mReceiver.send(resultCode, mBundle);

        } else if(mFuncId == 655){
            // Copies the marker byte and 16 bytes after it, 17 in all.
            if (resultCode > 0) {
                byte[] tmp = new byte[128];
                Arrays.fill(tmp, (byte)0);
                try {
                    System.arraycopy(m_recvData, 5, tmp, 0, 1);
                    System.arraycopy(m_recvData, 6, tmp, 1, 16);

                    strResultData = new String(tmp);
                    resultCode = 17;
                } catch (Exception e) {
                    resultCode = -4444;
                }
            }

            mBundle.putInt("MSG_TYPE", 0);
            mBundle.putString("RESULT_DATA", strResultData);
            mReceiver.send(resultCode, mBundle);

        }  else if(mFuncId == 661
                || mFuncId == 662){

            // Make_RF_ResCode inspects the frame; only a positive value lets the payload be
            // copied, and any other value becomes the result code.
            if (resultCode > 0) {
                int iReCode = CommonUtil.Make_RF_ResCode(m_recvData);
                if (iReCode > 0) {
                    byte[] responseData = new byte[1024];
                    Arrays.fill(responseData, (byte)0);
                    // resultCode holds the frame length here, so subtracting 7 leaves the payload
                    // between the 5 leading bytes and the 2 trailing bytes. A 57-byte frame copies
                    // 50 bytes starting at offset 5.
                    resultCode -= 7;

                    try {
                        System.arraycopy(m_recvData, 5, responseData, 0, resultCode);
                        strResultData = new String(responseData);

                    } catch (Exception e) {
                        resultCode = -4444;
                    }
                }else {
                    // The code from Make_RF_ResCode is sent as is, with empty data.
                    resultCode = iReCode;
                }
            }else if (resultCode == -85) {
                // A -85 timeout from ReadSignpadData is reported as -2144 for these two ids only.
                resultCode = -2144;
            }

            mBundle.putInt("MSG_TYPE", 0);
            mBundle.putString("RESULT_DATA", strResultData);
            mReceiver.send(resultCode, mBundle);

        }else if(mFuncId == 668
                || mFuncId == 669
                ){

            // Same handling as 661/662, except that a -85 timeout is passed on unchanged.
            if (resultCode > 0) {
                int iReCode = CommonUtil.Make_RF_ResCode(m_recvData);
                if (iReCode > 0) {
                    byte[] responseData = new byte[1024];
                    Arrays.fill(responseData, (byte)0);
                    resultCode -= 7;

                    try {
                        System.arraycopy(m_recvData, 5, responseData, 0, resultCode);
                        strResultData = new String(responseData);

                    } catch (Exception e) {
                        resultCode = -4444;
                    }
                }else {
                    resultCode = iReCode;
                }
            }

            mBundle.putInt("MSG_TYPE", 0);
            mBundle.putString("RESULT_DATA", strResultData);
            mReceiver.send(resultCode, mBundle);

        } else if(mFuncId == 664
                || mFuncId == 665
                || mFuncId == 666
                ){
            // Same payload trimming as 661/662; id 663 has no branch here, so doFinish sends it
            // nothing.
            if (resultCode > 0) {
                int iReCode = CommonUtil.Make_RF_ResCode(m_recvData);
                if (iReCode > 0) {
                    byte[] responseData = new byte[1024];
                    Arrays.fill(responseData, (byte)0);
                    resultCode -= 7;

                    try {
                        System.arraycopy(m_recvData, 5, responseData, 0, resultCode);
                        strResultData = new String(responseData);
                    } catch (Exception e) {
                        resultCode = -4444;
                    }
                }else {
                    resultCode = iReCode;
                }
            }

            mBundle.putInt("MSG_TYPE", 0);
            mBundle.putString("RESULT_DATA", strResultData);
            mReceiver.send(resultCode, mBundle);

        }else if(mFuncId == 675) {
            // m_iResultCode is passed to the decoder along with the frame; after a good read it
            // equals resultCode.
            if (resultCode > 0){
                SignPad_Rf_CreditData rfData = new SignPad_Rf_CreditData();
                try{
                    // A non-positive return from the decoder is sent as is, with empty data.
                    resultCode = rfData.EncodeRfCreditResMsg(m_recvData, m_iResultCode);
                    if (resultCode > 0){

                        // Only a two-character field2 is accepted; any other length gives -4445.
                        if (rfData.len2 == 2){

                            boolean bChipDecoding = false;

                            // If field2 starts with one of the seven listed letters, chip decoding
                            // is chosen and field2 goes through GetToUpperString before it is
                            // used.
                            if (
                                    rfData.field2.substring(0, 1).compareTo("C") != 0 &&
                                            rfData.field2.substring(0, 1).compareTo("Q") != 0 &&
                                            rfData.field2.substring(0, 1).compareTo("v") != 0 &&
                                            rfData.field2.substring(0, 1).compareTo("p") != 0 &&
                                            rfData.field2.substring(0, 1).compareTo("j") != 0 &&
                                            rfData.field2.substring(0, 1).compareTo("a") != 0 &&
                                            rfData.field2.substring(0, 1).compareTo("u") != 0
                            ){

                            }else{
                                bChipDecoding = true;
                                rfData.field2 = CommonUtil.GetToUpperString(rfData.field2, 1);
                            }

                            // RESULT_DATA is built from fixed-width slots: 2 + 512 + 40 + 5 + 512
                            // + 40 + 5 + 512 + 40 + 1024 = 2692, which matches the result code set
                            // below.
                            String strRfData = "" + CommonUtil.padRight(rfData.field2, 2);
                            // Each track slot is filled only when both of its length fields are
                            // positive; otherwise the 512 slot stays blank so later offsets do not
                            // move.
                            if(rfData.len3 > 0 && rfData.len5 > 0)
                                strRfData += CommonUtil.padRight(rfData.GetTrackIIData(mContext, rfData.field3, rfData.len3, rfData.field5, rfData.len5), 512);
                            else
                                strRfData += CommonUtil.padRight("", 512);
                            strRfData += CommonUtil.padRight(rfData.field4, 40);
                            strRfData += CommonUtil.padRight(rfData.field6, 5);
                            if(rfData.len7 > 0 && rfData.len9 > 0)
                                strRfData += CommonUtil.padRight(rfData.GetTrackIIData(mContext, rfData.field7, rfData.len7, rfData.field9, rfData.len9), 512);
                            else
                                strRfData += CommonUtil.padRight("", 512);
                            strRfData += CommonUtil.padRight(rfData.field8, 40);
                            strRfData += CommonUtil.padRight(rfData.field10, 5);


                            // Chip branch: the third 512 slot carries Base64 chip data, the 40
                            // slot is blank and field17 fills the last slot; otherwise field11 and
                            // field12 fill them.
                            if (bChipDecoding)
                            {
                                byte[] icChipData = new byte[GlobalVariable.MAX_DATA_SIZE];
                                IC_CHIP_DATA sICChipData = new IC_CHIP_DATA();
                                Arrays.fill(icChipData, (byte)0);
                                IC_CHIP_DATA.Init_IC_CHIP_DATA(sICChipData);

                                rfData.Copy_RF_IC_CHIP_DATA(sICChipData, rfData);
                                int len = IC_CHIP_DATA.GetPlainIcChipData(sICChipData, icChipData);

                                // NO_WRAP keeps the Base64 text on one line, and only the len
                                // bytes returned by GetPlainIcChipData are encoded.
                                String enData = SpcnBase64.encodeToString(icChipData, 0, len, android.util.Base64.NO_WRAP);
                                strRfData += CommonUtil.padRight(enData, 512);

                                strRfData += CommonUtil.padRight("", 40);

                                strResultData = strRfData + CommonUtil.padRight(rfData.field17, 1024);

                            }else
                            {
                                strRfData += CommonUtil.padRight("", 512);

                                strRfData += CommonUtil.padRight(rfData.field11, 40);

                                strResultData = strRfData + CommonUtil.padRight(rfData.field12, 1024);
                            }
                            // Fixed to the total slot width, not to the length of the string.
                            resultCode = 2692;

                        }else {
                            resultCode = -4445;
                        }
                    }
                }catch(Exception e){
                    resultCode = -4444;
                }
            }

            mBundle.putInt("MSG_TYPE", 0);
            mBundle.putString("RESULT_DATA", strResultData);
            mReceiver.send(resultCode, mBundle);

        } else if(mFuncId == 676){
            // Same 17-byte layout as id 655.
            if (resultCode > 0){
                byte[] tmp = new byte[128];
                Arrays.fill(tmp, (byte)0);

                try{
                    System.arraycopy(m_recvData, 5, tmp, 0, 1);
                    System.arraycopy(m_recvData, 6, tmp, 1, 16);

                    strResultData = new String(tmp);
                    resultCode = 17;

                } catch (Exception e) {
                    resultCode = -4444;
                }
            }

            mBundle.putInt("MSG_TYPE", 0);
            mBundle.putString("RESULT_DATA", strResultData);
            mReceiver.send(resultCode, mBundle);
        }else if(mFuncId == 677){
            // No frame is decoded for this id: the incoming code is sent with empty data.
            m_iResultCode = -44444;
            mBundle.putInt("MSG_TYPE", 0);
            mBundle.putString("RESULT_DATA", "");
            mReceiver.send(resultCode, mBundle);
        }

        // Every branch logs the final data and code; an id with no branch logs an empty string and
        // the raw code.
        CommonUtil.KKLog(strResultData, resultCode);
    }


    /**
     * Public entry point; the exchange continues in the background task, and its result reaches
     * the receiver later through the Handler.
     */
    public void start(){
        int isSuccess = 0;

        if (mReceiver == null) {
            m_iResultCode = -81;
            doFinish(m_iResultCode);
        }

        // If the port does not open, DoInitSignpad has already set -81, but start reports -82
        // through doFinish.
        isSuccess = DoInitSignpad();
        if (isSuccess < 0) {
            m_iResultCode = -82;
            doFinish(m_iResultCode);
        }
    }

    /**
     * Picks the timeout in seconds for the function id, converts it to a count of empty reads,
     * opens the port and starts the task only if the open succeeds; any other id gets 30 seconds.
     */
    private int DoInitSignpad() {
        int isSuccess = 0;

        if(mFuncId == 653
                ||mFuncId == 667) {
            sign_Timeout = 10;
        } else if (mFuncId == 654) {
            sign_Timeout = 10;
        } else if (mFuncId == 655) {
            sign_Timeout = 5;
        } else if (mFuncId == 661) {
            sign_Timeout = 60;
        } else if (mFuncId == 662) {
            sign_Timeout = 60;
        } else if (mFuncId == 668) {
            sign_Timeout = 60;
        } else if (mFuncId == 669) {
            sign_Timeout = 60;
        } else if (mFuncId == 675) {
            sign_Timeout = 60;
        } else {
            sign_Timeout = 30;
        }

        // Example for 653: 10 seconds times 1/0.5 gives 20, so ReadSignpadData gives up after the
        // 21st empty read in a row.
        sign_Timeout = (int)((1/sign_Timeout_Open) * sign_Timeout);



        // These two ids open the port without the init step that the other ids use.
        if(mFuncId == 665
                ||mFuncId == 666){
            isSuccess = SignPadCommUtil.Open_SignPad_NoInit(serialCommCls, mPortNum, mPortBaudRate, sign_Timeout_Open);
        }else{
            isSuccess = SignPadCommUtil.Open_SignPad(serialCommCls, mPortNum, mPortBaudRate, sign_Timeout_Open);
        }

        if (isSuccess > 0) {
            startSignPadRfTask rfTask = new startSignPadRfTask();
            rfTask.execute();
        }else {
            // The task is not started, so start reports the failure.
            m_iResultCode = -81;
        }

        return isSuccess;
    }


    /**
     * Runs the request and the read loop off the calling thread; results return only through
     * SendFinish, so doFinish runs on the Handler's thread.
     */
    public class startSignPadRfTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            int iExceptionRtn  = 0;

            // A non-positive return means the request was not sent, and the exchange ends with
            // -88.
            iExceptionRtn = reqSignData();
            if (iExceptionRtn > 0) {
                bThreadState = true;

                while(!bStopFlag) {
                    // Checked on each pass; once it is false the reader is sent an A0 request
                    // without a read and the exchange ends with -84.
                    if (GlobalVariable.mIsRunSignPad) {
                        // 0 means nothing arrived yet and the loop polls again, 1 means a complete
                        // frame, and a negative value is the error to report.
                        iExceptionRtn = ReadSignpadData();
                        if (iExceptionRtn < 0) {
                            m_iResultCode = iExceptionRtn;
                            break;
                        } else if (iExceptionRtn == 0) {
                            continue;
                        } else if (iExceptionRtn == 1) {
                            break;
                        }else {
                            // A return of 2 (bad header, length or response code) is reported as
                            // -89.
                            m_iResultCode = -89;
                            break;
                        }
                    }else{
                        SignPadCommUtil.RequestA0Reader_NoOpen_NoRead(serialCommCls);
                        m_iResultCode = -84;
                        break;
                    }
                }

                // Cleared before SendFinish so that doFinish does not wait for a loop that has
                // already ended.
                bThreadState = false;
                SendFinish(m_iResultCode);

            } else {
                m_iResultCode = -88;
                SendFinish(m_iResultCode);
            }

            return null;
        }
    }

    /**
     * Shows a prompt and sends the request for the function id without reading a reply; an id with
     * no branch leaves rtn at -1.
     */
    private int reqSignData() {
        int rtn = -1;
        // Undoes the scaling again: for 653, 20 / 0.5 gives 40, which is what the request below
        // receives.
        int iSignTimeout = (int)(sign_Timeout / sign_Timeout_Open);

        if (mFuncId == 653
                ||mFuncId == 667) {
            SendUpdateMsg("카드를 대주세요");
            rtn = SignPadCommUtil.Request20Reader_NoRead(serialCommCls, iSignTimeout, " ", mIsBeep);

        } else if (mFuncId == 654) {
            SendUpdateMsg("카드를 대주세요");
            rtn = SignPadCommUtil.Request21Reader_NoRead(serialCommCls, iSignTimeout, mEtcData, mIsBeep, 1);

        } else if (mFuncId == 655) {
            SendUpdateMsg("SAM ID 조회 중");
            rtn = SignPadCommUtil.Request80Reader_NoRead(serialCommCls, mEtcData, mIsBeep);

        } else if (mFuncId == 661) {
            SendUpdateMsg("선불카드 지불 거래를 위해 선불카드를 대주세요");
            rtn = SignPadCommUtil.Request22Reader_NoRead(serialCommCls, mEtcData);

        } else if (mFuncId == 662) {
            SendUpdateMsg("선불카드 지불 재거래를 위해 선불카드를 대주세요");
            rtn = SignPadCommUtil.Request23Reader_NoRead(serialCommCls, mEtcData);

        }else if (mFuncId == 664) {
            SendUpdateMsg("반품충전 거래를 위해 선불카드를 대주세요");
            rtn = SignPadCommUtil.Request25Reader_NoRead(serialCommCls, mEtcData);

        } else if (mFuncId == 665) {
            SendUpdateMsg("반품충전 거래 완료를 위해 선불카드를 대주세요");
            rtn = SignPadCommUtil.Request26Reader_NoRead(serialCommCls, mEtcData);

        }else if (mFuncId == 666) {
            SendUpdateMsg("반품충전 거래 완료를 위해 선불카드를 대주세요");
            rtn = SignPadCommUtil.Request27Reader_NoRead(serialCommCls, mEtcData);

        }else if (mFuncId == 668) {
            SendUpdateMsg("선불카드 직전취소를 위해 선불카드를 대주세요");
            rtn = SignPadCommUtil.Request24Reader_NoRead(serialCommCls, mEtcData);

        }else if (mFuncId == 669) {
            SendUpdateMsg("선불카드 현금반품을 위해 선불카드를 대주세요");
            rtn = SignPadCommUtil.Request22Reader_NoRead(serialCommCls, mEtcData);

        } else if (mFuncId == 676) {
            SendUpdateMsg("카드를 대주세요");
            rtn = SignPadCommUtil.Request28Reader_NoRead(serialCommCls, mEtcData);

        } else if (mFuncId == 677) {
            SendUpdateMsg("카드를 대주세요");
            rtn = SignPadCommUtil.Request81Reader_NoRead(serialCommCls, mEtcData);

        } else if (mFuncId == 675) {
            SendUpdateMsg("후불 결제 카드를 대주세요");
            rtn = SignPadCommUtil.Request30Reader_NoRead(serialCommCls, mEtcData);
        }

        // The task treats any value above zero as a request that went out.
        return rtn;
    }

    /**
     * Reads one frame: a 6-byte header, then the rest of the body up to the length in the header.
     * It returns 0 when no data arrived, 1 for an accepted frame, 2 for a malformed or unknown
     * frame, or a negative error.
     */
    private int ReadSignpadData() {
        byte[] data = new byte[128];
        int rtn = 0;
        int totLen = 0;
        int add_read_cnt = 0;

        Arrays.fill(data, (byte)0);
        //데이터 읽기(Header Read)
        rtn = SignPadCommUtil.Read_Direct(serialCommCls, data, totLen, 6);
        if (rtn == 0) {
            rcv_null_data_cnt++;
            // Only consecutive empty reads count; when the count passes sign_Timeout the result is
            // -85, and the counter is reset so a later poll starts from zero.
            if (rcv_null_data_cnt > sign_Timeout) {
                //Timeout Error Return
                rcv_null_data_cnt = 0;
                return -85;
            }
            return 0;
        }else if (rtn < 0){
            rcv_null_data_cnt = 0;
            // A failed read is reported at once as -83.
            return -83;
        }
        rcv_null_data_cnt = 0;


        totLen = rtn;
        // A short header gets at most four more reads; a failing read stops them early.
        if (totLen < 6 ) {
            //추가 데이터 읽기
            add_read_cnt = 0;
            while (totLen != 6) {
                if(++add_read_cnt == 5)
                    break;
                rtn = IcReaderCommUtil.Read_Direct(serialCommCls, data, totLen, 6-totLen);
                if (rtn < 0)
                    break;
                totLen += rtn;

                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
        }

        // A header that is still incomplete, or that does not start with 0x02, is rejected with 2
        // rather than with an error.
        if (totLen != 6) {
            return 2;
        }else {
            if (data[0] != 0x02)
                return 2;
        }

        // The buffer is cleared before each frame so bytes from an older frame never remain.
        Arrays.fill(m_recvData, (byte)0);
        System.arraycopy(data, 0, m_recvData, 0, totLen);

        //전문 Header 검사 성공함
        int readLen = CommonUtil.GetLen(data, 1);
        // The whole frame is readLen + 4 bytes: a readLen of 53 means a 57-byte frame. Rejecting
        // frames that would overflow m_recvData keeps the reads below inside the buffer.
        if (readLen < 0 || readLen + 4 > m_recvData.length) {
            return 2;
        }

        //Read Message Body
        add_read_cnt = 0;
        // At most four reads may complete the body; the fifth attempt returns -115, and a failing
        // read returns -120.
        while (totLen != (readLen+4))	{
            add_read_cnt++;

            if(add_read_cnt == 5)
                return -115;

            rtn = IcReaderCommUtil.Read_Direct(serialCommCls, m_recvData, totLen, (readLen + 4) - totLen);
            if (rtn < 0) {
                return -120;
            }

            totLen += rtn;

            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }

        // Records the frame length before the response code is checked; the task overwrites it
        // with any negative return.
        m_iResultCode = totLen;
        CommonUtil.KselLog(4, m_recvData, totLen);

        // 응답 명령 코드 검사
        if ((data[3] == 0x30 || data[3] == 0x31 ||
                data[3] == (byte)0x90 ||
                data[3] == 0x40 ||
                data[3] == 0x41 ||
                data[3] == 0x38 ||
                data[3] == (byte)0x92 ||
                data[3] == 0x32 || data[3] == 0x33 ||
                data[3] == 0x34 || data[3] == 0x35 ||
                data[3] == 0x36 || data[3] == 0x37 ||
                data[3] == 0x39
        )) {
            // Any of the listed response codes at header byte 3 marks an accepted frame.
            return 1;
        }else if (data[3] == 0x1B) {
            // Byte 3 values 0x1B and 0x15 both give -78; 0xBC gives -89, and 0x10 followed by 0xF8
            // gives -77.
            return -78;
        }else if (data[3] == 0x15) {
            return -78;
        }else if (data[3] == (byte)0xBC) {
            return -89;
        }else if (data[3] == 0x10 && data[4] == (byte)0xF8) {
            return -77;
        }else {
            // Any other response code gives 2, which the task reports as -89.
            return 2;
        }
    }

    /**
     * Posts the final code as what 0 so that doFinish runs on the Handler's thread, not in the
     * task.
     */
    private void SendFinish(int iRsltCode) {
        Message mMsg = mSignPadRfTaskHandler.obtainMessage();
        mMsg.what = 0;
        mMsg.arg1 = iRsltCode;

        mSignPadRfTaskHandler.sendMessage(mMsg);
    }

    /**
     * Posts a prompt as what 1; the task also uses this through reqSignData.
     */
    private void SendUpdateMsg(String updateMsg) {
        Message mMsg = mSignPadRfTaskHandler.obtainMessage();
        mMsg.what = 1;
        mMsg.obj = updateMsg;

        mSignPadRfTaskHandler.sendMessage(mMsg);
    }

    /**
     * Built with no Looper argument, so it binds to the Looper of the thread that constructs this
     * object, which must have one.
     */
    Handler mSignPadRfTaskHandler = new Handler() {
        @Override
        public void handleMessage(Message msg)
        {
            if(msg.what == 0) {
                // arg1 carries the code from SendFinish.
                doFinish(msg.arg1);
            }else if(msg.what == 1) {
                doUpdateMSg((String) msg.obj);
            }
        }
    };
}
