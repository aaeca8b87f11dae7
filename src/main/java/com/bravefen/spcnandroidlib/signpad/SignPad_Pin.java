/*
 * Runs one of three sign-pad requests, selected by mFuncId (603, 604 or 606), over a serial port
 * and reports the outcome to a ResultReceiver. A start method stores its parameters and a doubled
 * timeout. start then opens the port and, if that succeeds, runs startSignPadPinTask on the
 * AsyncTask thread pool. The task sends the request and polls ReadSignpadData until it gets a
 * reply, an error, a timeout or a stop, then posts its code to a main-looper Handler. The
 * handler's doFinish stops the loop, closes the port except on the no-init path, decodes
 * m_recvData and sends the bundle; bStopFlag, bThreadState, m_iResultCode and m_recvData are
 * shared between the task and the main thread.
 */
package com.bravefen.spcnandroidlib.signpad;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.ResultReceiver;

import com.bravefen.spcnandroidlib.common.CommonUtil;
import com.bravefen.spcnandroidlib.common.GlobalVariable;
import com.bravefen.spcnandroidlib.common.SerialCommCls;
import com.bravefen.spcnandroidlib.common.SpcnIni;

import java.util.Arrays;

public class SignPad_Pin {
    /**
     * The one port handle passed to every SignPadCommUtil call for open, request, read and close.
     */
    SerialCommCls serialCommCls = null;
    private ResultReceiver mReceiver = null;
    private String mPortNum = "", mPortBaudRate = "";

    /**
     * Fixed in the constructor; it picks the request in reqSignData and the decoding in doFinish.
     * Any other value gets -1 from reqSignData, and doFinish sends no bundle for it.
     */
    private int mFuncId = 0;
    private String mPinBlock = "";
    private int mMinLength = 0;
    private int mMaxLength = 16;
    private int mDisplayType = 0;
    private String mDisplayMsg = "";

    private int mBtnCnt = 0;
    private int mServiceType = 0;
    private String mTitleMsg1 = "", mTitleMsg2 = "";
    private String mBtnMsg1 = "", mBtnMsg2 = "", mBtnMsg3 = "", mBtnMsg4 = "";
    private int mIsBeep = 0;
    private String mEtcData = "";

    /**
     * bStopFlag is set by doFinish to end the read loop; bThreadState is true only while that loop
     * runs, which lets doFinish wait for it to exit.
     */
    private boolean bStopFlag, bThreadState;
    /**
     * Counts consecutive header reads that returned no bytes; any data or read error resets it to
     * 0.
     */
    private int rcv_null_data_cnt = 0;
    /**
     * The number of empty reads tolerated before timing out; each start method overwrites it.
     */
    private int sign_Timeout = 30;
    // sign pad timeout 은 (1 / sign_Timeout_Open) 배, 즉 2배로 적용
    private double sign_Timeout_Open = 0.5;

    /**
     * The code the task reports. After a complete frame it holds the frame length, which is
     * positive, and doFinish treats that as success.
     */
    private int m_iResultCode = 0;
    /**
     * Holds the latest frame from its first byte; doFinish reads its results at fixed offsets in
     * this buffer.
     */
    private byte[] m_recvData;

    /**
     * Set only by startPin_NoInit and never cleared in this class. It selects the no-init open and
     * makes doFinish leave the port open.
     */
    private boolean mIsIcReader_U4 = false;

    public SignPad_Pin(ResultReceiver resultReceiver, SerialCommCls serialComm, String str_portnum, String str_baudrate, int iFuncId) {
        this.serialCommCls = serialComm;
        this.mReceiver = resultReceiver;
        this.mPortNum = str_portnum;
        this.mPortBaudRate = str_baudrate;
        this.mFuncId = iFuncId;

        bStopFlag = false;
        bThreadState = false;
        rcv_null_data_cnt = 0;
        sign_Timeout = 30;
        m_iResultCode = -81; // default

        m_recvData = new byte[GlobalVariable.MAX_DATA_SIZE];
        Arrays.fill(m_recvData, (byte) 0);
    }

    //---------- Start Handler Event ----------------------------------------------------------------

    Handler mSignPadPinTaskHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Runs on the main thread because the handler is bound to the main looper; msg_finish
            // carries the result code in arg1, and msg_update carries a String in obj.
            if (msg.what == msg_finish) {
                doFinish(msg.arg1);
            } else if (msg.what == msg_update) {
                String strMsg = (String) msg.obj;
                doUpdateMSg(strMsg);
            }
        }
    };

    /**
     * Sends a progress bundle with MSG_TYPE 1 and result code 0, which separates it from the final
     * MSG_TYPE 0 bundle that doFinish sends.
     */
    private void doUpdateMSg(String strMsg) {
        Bundle mBundle = new Bundle();

        mBundle.putInt("MSG_TYPE", 1);
        mBundle.putInt("SIGNPAD_FUNCTION_ID", mFuncId);
        mBundle.putString("SHOW_MSG", strMsg);
        mReceiver.send(0, mBundle);
    }

    private void doFinish(int iResultFlag) {
        Bundle mBundle = new Bundle();

        // Setting bStopFlag first makes the task loop exit at its next check; the wait lasts at
        // most 10 × 100 ms, and teardown goes ahead even if the task is still running.
        bStopFlag = true;
        for (int iIdx = 0; iIdx < 10; iIdx++) {  // 최대 1초간 대기한다
            if (bThreadState == false) break;
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
            }
        }

        // The no-init path leaves the port open; otherwise an A0 request is sent if the port is
        // still open, and then the port is closed.
        if(!mIsIcReader_U4) {
            if (SignPadCommUtil.IsOpen(serialCommCls) == 1) {
                SignPadCommUtil.RequestA0Reader(serialCommCls);
            }
            SignPadCommUtil.Close_SignPad(serialCommCls);
        }

        String retData = "";

        if (mFuncId == 603) {
            // For each function, a non-positive code is passed through unchanged with empty
            // RESULT_DATA; only a positive code triggers decoding of m_recvData.
            if (iResultFlag > 0) {
                byte[] cData = new byte[128];
                Arrays.fill(cData, (byte) 0);

                try {
                    // Takes the 16 bytes at offsets 8..23, and the reported code becomes 16 in
                    // place of the frame length.
                    System.arraycopy(m_recvData, 8, cData, 0, 16);

                    retData = new String(cData, 0, 16);
                    iResultFlag = 16;
                } catch (Exception ex) {
                    iResultFlag = -4444;
                }
            }

            mBundle.putInt("MSG_TYPE", 0);
            mBundle.putInt("SIGNPAD_FUNCTION_ID", mFuncId);
            mBundle.putString("RESULT_DATA", retData);
            mReceiver.send(iResultFlag, mBundle);

        } else if (mFuncId == 604) {
            if (iResultFlag > 0) {
                byte[] cData = new byte[128];
                Arrays.fill(cData, (byte) 0);

                try {
                    // Two ASCII digits at offsets 4 and 5 give the length: '1','2' gives 1*10+2 =
                    // 12, so bytes 6..17 are copied and 12 is reported. Non-digit bytes can
                    // produce a negative length, which makes arraycopy throw and is reported as
                    // -4444.
                    int iLen = (m_recvData[4] - 48) * 10 + (m_recvData[5] - 48);
                    System.arraycopy(m_recvData, 6, cData, 0, iLen);

                    retData = new String(cData, 0, iLen);
                    iResultFlag = iLen;
                } catch (Exception ex) {
                    iResultFlag = -4444;
                }
            }

            mBundle.putInt("MSG_TYPE", 0);
            mBundle.putInt("SIGNPAD_FUNCTION_ID", mFuncId);
            mBundle.putString("RESULT_DATA", retData);
            mReceiver.send(iResultFlag, mBundle);
        } else if(mFuncId == 606) {
            if(iResultFlag > 0) {
                // One character at offset 8 is parsed as an integer and becomes the result code
                // itself; RESULT_DATA is left empty.
                String retAnswer = CommonUtil.getSpcnByteArrByLength(m_recvData, 8, 1);
                iResultFlag = Integer.parseInt(retAnswer);
            }
            
            mBundle.putInt("MSG_TYPE", 0);
            mBundle.putInt("SIGNPAD_FUNCTION_ID", mFuncId);
            mBundle.putString("RESULT_DATA", "");
            mReceiver.send(iResultFlag, mBundle);
        }
    }

    //---------- End Handler Event ------------------------------------------------------------------




    public void startPin_NoInit(String str_mPinOutput, String str_mPinBlock, int iMaxLength) {
        // Same as startPin, but it switches this instance to the no-init open and the teardown
        // that keeps the port open.
        this.mPinBlock = str_mPinBlock;
        this.mMinLength = 0;
        this.mMaxLength = iMaxLength;
        this.mDisplayMsg = str_mPinOutput;

        mIsIcReader_U4 = true;

        // The timeout comes from the CONFIG/SIGNPAD_TIMEOUT INI entry and defaults to 30; for
        // example, 45 becomes (1/0.5)*45 = 90 empty reads.
        String strSignTimeout = SpcnIni.read("CONFIG", "SIGNPAD_TIMEOUT");
        if (strSignTimeout != null && !strSignTimeout.isEmpty()) {
            sign_Timeout = Integer.parseInt(strSignTimeout);
        } else {
            sign_Timeout = 30;
        }
        sign_Timeout = (int) ((1/sign_Timeout_Open)*sign_Timeout);

        start();
    }

    /**
     * Stores the PIN block, maximum length and display text, with a minimum length of 0. The
     * request actually sent depends on mFuncId, not on which start method is called.
     */
    public void startPin(String str_mPinOutput, String str_mPinBlock, int iMaxLength) {
        this.mPinBlock = str_mPinBlock;
        this.mMinLength = 0;
        this.mMaxLength = iMaxLength;
        this.mDisplayMsg = str_mPinOutput;

        String strSignTimeout = SpcnIni.read("CONFIG", "SIGNPAD_TIMEOUT");
        if (strSignTimeout != null && !strSignTimeout.isEmpty()) {
            sign_Timeout = Integer.parseInt(strSignTimeout);
        } else {
            sign_Timeout = 30;
        }
        sign_Timeout = (int) ((1/sign_Timeout_Open)*sign_Timeout);

        start();
    }

    /**
     * Sets the display type that the 604 request uses and leaves mPinBlock as it was.
     */
    public void startMsg(String str_mPinOutput, int iMaxLength, int iDisplayType) {
        this.mMinLength = 0;
        this.mMaxLength = iMaxLength;
        this.mDisplayType = iDisplayType;
        this.mDisplayMsg = str_mPinOutput;

        String strSignTimeout = SpcnIni.read("CONFIG", "SIGNPAD_TIMEOUT");
        if(strSignTimeout != null && !strSignTimeout.isEmpty()) {
            sign_Timeout = Integer.parseInt(strSignTimeout);
        } else {
            sign_Timeout = 30;  // default 값 30
        }
        sign_Timeout = (int) ((1/sign_Timeout_Open)*sign_Timeout);

        start();
    }

    /**
     * The timeout comes from the argument, not the INI. It is doubled (30 becomes 60), and the
     * doubled value is both the empty-read limit and the timeout sent in the 606 request.
     */
    public void startCustomerQuestion(int btnCnt, int iServiceType,
                                      String titleMsg1, String titleMsg2,
                                      String btnMsg1, String btnMsg2, String btnMsg3, String btnMsg4,
                                      int timeout, int isBeep, String etcData){
        this.mBtnCnt = btnCnt;
        this.mServiceType = iServiceType;

        this.mTitleMsg1 = titleMsg1;
        this.mTitleMsg2 = titleMsg2;
        this.mBtnMsg1 = btnMsg1;
        this.mBtnMsg2 = btnMsg2;
        this.mBtnMsg3 = btnMsg3;
        this.mBtnMsg4 = btnMsg4;

        this.mIsBeep = isBeep;
        this.mEtcData = etcData;

        this.sign_Timeout = timeout;
        this.sign_Timeout = (int) ((1/sign_Timeout_Open)*sign_Timeout);

        start();
    }

    /**
     * Reports -81 when there is no receiver and -82 when opening fails; on success the result
     * arrives later through the handler.
     */
    public void start() {
        if (mReceiver == null) {
            m_iResultCode = -81;
            doFinish(m_iResultCode);
        }

        //----- Start Opening Signpad ------------------------------------------------------------
        if (DoInitSignpad() < 0) {
            m_iResultCode = -82;
            doFinish(m_iResultCode);
        }
    }

    /**
     * Picks the open variant by mIsIcReader_U4 and passes sign_Timeout_Open through. A positive
     * descriptor starts the background task; the descriptor is returned in both cases.
     */
    private int DoInitSignpad() {
        int fd = -1;

        if(mIsIcReader_U4) {
            fd = SignPadCommUtil.Open_SignPad_NoInit(serialCommCls, mPortNum, mPortBaudRate, sign_Timeout_Open);
        } else {
            fd = SignPadCommUtil.Open_SignPad(serialCommCls, mPortNum, mPortBaudRate, sign_Timeout_Open);
        }

        if (fd > 0) {
            new startSignPadPinTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            m_iResultCode = -81;
            return fd;
        }

        return fd;
    }

    public class startSignPadPinTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... voids) {
            int iResult = 0;

            // The request must succeed with a positive value before any reading starts; otherwise
            // -88 is reported.
            iResult = reqSignData();
            if (iResult > 0) {
                // Data 요청 완료 시
                bThreadState = true;

                // ReadSignpadData returning 0 means poll again and 1 means success, with
                // m_iResultCode already set to the frame length. Any other positive value, such as
                // 2 for an incomplete header, becomes -89, and a negative value is reported as it
                // is.
                while (bStopFlag == false) {
                    if (GlobalVariable.mIsRunSignPad == false) {
                        m_iResultCode = -84;   // 강제 중단
                        break;
                    }

                    iResult = ReadSignpadData();
                    if (iResult < 0) {
                        m_iResultCode = iResult;
                        break;
                    } else if (iResult == 0){
                        continue;
                    } else {
                        if (iResult != 1) {
                            m_iResultCode = -89;
                            break;
                        }
                        break;
                    }
                }

                // Cleared before posting, so the wait in doFinish ends.
                bThreadState = false;

                SendFinish(m_iResultCode);

                return null;
            } else {
                // Data 요청 실패 시
                m_iResultCode = -88;
                SendFinish(m_iResultCode);
                return null;
            }
        }
    }

    private int reqSignData() {
        if (mFuncId == 603) {
            return SignPadCommUtil.RequestA4Reader_NoRead(serialCommCls, mPinBlock, mMinLength, mMaxLength, mDisplayMsg, "", " ", "", 0);
        } else if (mFuncId == 604) {
            return SignPadCommUtil.RequestA3Reader_NoRead(serialCommCls, mDisplayType, mMaxLength, mDisplayMsg, "", " ", "", 0);
        } else if(mFuncId == 606) {
            return SignPadCommUtil.RequestE1Reader_NoRead(serialCommCls, mBtnCnt, mServiceType,
                    mTitleMsg1, mTitleMsg2,
                    mBtnMsg1, mBtnMsg2, mBtnMsg3, mBtnMsg4,
                    sign_Timeout, mIsBeep, mEtcData);
        }

        return -1;
    }

    /**
     * Reads one frame: a 6-byte header whose byte 0 must be 2, then a body up to a total of 4 plus
     * the value GetLen returns from offset 1, with the command byte at offset 3. It returns 0 to
     * keep polling, 1 for success, 2 for an incomplete header, or a negative code.
     */
    private int ReadSignpadData() {
        int iResult = 0, chk_len = 6;
        byte cRxData[] = new byte[128];
        Arrays.fill(cRxData, (byte) 0);

        //----- Header 부분 ----------------------------------------------------------------------
        iResult = SignPadCommUtil.Read_Direct(serialCommCls, cRxData, 0, chk_len);
        // With sign_Timeout at 60, the 61st consecutive empty read returns -85.
        if (iResult == 0) {
            rcv_null_data_cnt++;
            if (rcv_null_data_cnt > sign_Timeout) {
                rcv_null_data_cnt = 0;
                iResult = -85;   // read data timeout
            } else {
                iResult = 0;
            }

            return iResult;  // Continue(Data Read State)
        } else if (iResult < 0) {
            rcv_null_data_cnt = 0;
            iResult = -83;   // read error
            return iResult;  // Close reader
        } else {
            rcv_null_data_cnt = 0;
        }

        // A partial header gets at most 4 more reads, with a 100 ms sleep after each.
        if (iResult < chk_len) {
            int iRead_Cnt = 0;
            while (iResult != chk_len && ++iRead_Cnt != 5) {
                int iRead_Len = SignPadCommUtil.Read_Direct(serialCommCls, cRxData, iResult, chk_len - iResult);
                if (iRead_Len < 0) {
                    return -83;   // read error
                }
                iResult += iRead_Len;

                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
        }

        if (iResult != chk_len) {
            return 2;
        }

        if (cRxData[0] != 2) {
            iResult = -89;
            return iResult;
        } else {
            // The buffer is cleared before the header is copied, so bytes from an earlier frame
            // cannot appear at the offsets doFinish reads.
            Arrays.fill(m_recvData, (byte) 0);
            System.arraycopy(cRxData, 0, m_recvData, 0, iResult);
        }

        //----- Data 수신 ------------------------------------------------------------------------
        int dataLen = CommonUtil.GetLen(cRxData, 1);

        // For example, a length of 20 gives a total of 24; 6 bytes are already read, so 18 remain.
        // A negative length, a total below the 6 bytes already read, or a total beyond the buffer
        // is rejected.
        chk_len = 4 + dataLen;
        if (dataLen < 0 || chk_len < iResult || chk_len > m_recvData.length) {
            iResult = -89;
            return iResult;
        }
        int iRead_Cnt = 0;
        while (iResult != chk_len) {
            // The body gets at most 4 reads; a short frame or a read error gives -89.
            if (++iRead_Cnt == 5) {
                iResult = -89;
                return iResult;
            }

            int iRead_Len = SignPadCommUtil.Read_Direct(serialCommCls, m_recvData, iResult, chk_len - iResult);
            if (iRead_Len < 0) {
                iResult = -89;
                return iResult;
            }

            iResult += iRead_Len;
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }

        // The task keeps this frame length as its result when the command byte means success.
        m_iResultCode = iResult;
        CommonUtil.WriteLog(4, 0, m_recvData, iResult, 1);

        // The values are compared as signed Java bytes, so -77, -15 and -76 match 0xB3, 0xF1 and
        // 0xB4, which mean success. 21 or 27 gives -78.
        if (cRxData[3] == -77 || cRxData[3] == -15) {
            iResult = 1;
        } else if (cRxData[3] == -76) {
            iResult = 1;
        } else if (cRxData[3] == 21 || cRxData[3] == 27) {
            iResult = -78;
        } else {
            iResult = -89;  // 이외 리더기 코드 오류
        }

        return iResult;
    }

    //---------- Send Handler Msg -------------------------------------------------------------------
    final static int msg_finish = 0;
    final static int msg_update = 1;

    /**
     * Posting through the main-looper handler makes doFinish run on the main thread, not on the
     * task thread.
     */
    private void SendFinish(int iResultCode) {
        Message msg = null;
        msg = mSignPadPinTaskHandler.obtainMessage();
        msg.what = msg_finish;
        msg.arg1 = iResultCode;

        mSignPadPinTaskHandler.sendMessage(msg);
    }

    /**
     * Puts the text in obj; the handler passes it to doUpdateMSg on the main thread.
     */
    private void SendUpdateMsg(String strMsg) {
        Message msg = null;
        msg = mSignPadPinTaskHandler.obtainMessage();
        msg.what = msg_update;
        msg.obj = strMsg;

        mSignPadPinTaskHandler.sendMessage(msg);
    }
}
