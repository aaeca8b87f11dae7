/*
 * Sends one print job to a printer over TCP or a serial port and reports the result through the
 * listener. ProcPrintText and ProcPrintData record the payload and its kind, then openPrinter
 * builds a buffer with a fixed three-byte prefix followed by the payload, with text encoded as
 * EUC-KR. A port string starting with "TCP" selects a worker-thread socket send that the caller
 * waits for. Any other port string uses the serial object made in the constructor to open the
 * port, write, and read a one-byte status. Results go through doFinish, which logs, clears global
 * state and calls onEventResultData with the function id.
 */
package com.bravefen.spcnandroidlib.printer;

import android.content.Context;
import android.widget.Button;

import com.posbank.printer.Printer;
import com.bravefen.spcnandroidlib.common.CommonUtil;
import com.bravefen.spcnandroidlib.common.ErrorCode;
import com.bravefen.spcnandroidlib.common.GlobalVariable;
import com.bravefen.spcnandroidlib.common.SerialCommCls;
import com.bravefen.spcnandroidlib.common.SpcnConstants;
import com.bravefen.spcnandroidlib.common.Tcp.TcpClient;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

public class SpcnPrinter {
    private Context mContext = null;
    private SpcnConstants.SpcnEventListener mSpcnListener;
    private int mFuncId;
    private String mPortNum, mPortBaudrate;

    /**
     * Created only for non-TCP ports, so it is null on the TCP path; closePrinter is only reached
     * from the serial branch.
     */
    SerialCommCls serialCommCls = null;
    private static Printer mPosbankPrinter;
    private String mPrintText;
    private byte[] mPrintData;
    /**
     * 0 sends mPrintText; any other value sends mPrintData.
     */
    private int mPrintDataType = 0;
    private Button btn_close;

    // function for SPCN. Public constructor
    public SpcnPrinter(final Context context, final SpcnConstants.SpcnEventListener listener, int funcId, String portNum, String portBaudrate){
        mContext = context;
        mSpcnListener   = listener;
        mFuncId         = funcId;
        mPortNum        = portNum;
        mPortBaudrate   = portBaudrate;

        // This "TCP" prefix test must agree with the one in openPrinter, which picks the
        // transport.
        if (!mPortNum.startsWith("TCP")){
            // serial communication
            serialCommCls = new SerialCommCls(context, 2);
        }
    }

    /* Printer Connect Routine */
    public void openPrinter() {
        // An empty port reports -551 without trying any I/O.
        if (mPortNum.equals("")){
            doFinish(-551, "");
            return;
        }

        String[] sArr;
        String sTmp;
        byte[] sndBuffer = {0x1D, 0x72, 0x31};
        byte[] recvBuffer, sndData;
        byte resultFlag;
        int ret;

        if (mPortNum.startsWith("TCP")){
            // set ip:port
            sTmp = mPortNum.substring(3);

            // check value
            sArr = new String[2];
            try {
                // The text after "TCP" is split on ':' into host and port, e.g. "TCPprinter1:9100"
                // gives "printer1" and "9100".
                sArr = sTmp.split(":");
            } catch (Exception e) {
                doFinish(-1, "");
            }

            final String[] finalAddr = sArr;

            // A one-element array lets the lambda record the result; it starts at 1 and becomes -1
            // on any exception in the thread.
            final int[] tcpResult = {1};
            // Network I/O runs off the calling thread, but the join below blocks until it
            // finishes, so openPrinter returns only after the send.
            Thread th = new Thread(() -> {
                try {
                    TcpClient tcpClient = new TcpClient(finalAddr[0], Integer.parseInt(finalAddr[1]));
                    tcpClient.connect();

                    byte[] cmdBuffer = new byte[]{0x1D, 0x72, 0x31};

                    byte[] tcpData = new byte[0];
                    if (mPrintDataType == 0) {
                        byte[] textBytes = null;
                        try {
                            textBytes = mPrintText.getBytes("EUC-KR");
                        } catch (UnsupportedEncodingException e) {
                            throw new RuntimeException(e);
                        }
                        // Prefix first, then payload; a 5-byte text gives an 8-byte buffer.
                        tcpData = Arrays.copyOf(cmdBuffer, cmdBuffer.length + textBytes.length);
                        System.arraycopy(textBytes, 0, tcpData, cmdBuffer.length, textBytes.length);
                    }else {
                        tcpData = Arrays.copyOf(cmdBuffer, cmdBuffer.length + mPrintData.length);
                        System.arraycopy(mPrintData, 0, tcpData, cmdBuffer.length, mPrintData.length);
                    }

                    try {
                        // Disconnect runs in finally so the socket is released even when send
                        // throws; that exception then sets -1 through the outer catch.
                        tcpClient.send(tcpData);
                    } finally {
                        tcpClient.disconnect();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    tcpResult[0] = -1;
                }
            });

            // 스레드 시작
            th.start();
            try {
                // 스레드가 종료될 때까지 메인 스레드 대기
                th.join();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            // This path reports 1 on success and -1 if the thread failed.
            doFinish(tcpResult[0], "");

        }else {
            // Serial open
            ret = serialCommCls.Open(mPortNum, mPortBaudrate, "None", "8 Bit", "1 Bit", "None", 500, 250);
            // A positive return means the port opened; otherwise -553 is reported and nothing is
            // written.
            if(ret > 0) {
                sndBuffer = new byte[]{0x1D, 0x72, 0x31};

                if (mPrintDataType == 0) {
                    byte[] textBytes = null;
                    try {
                        textBytes = mPrintText.getBytes("EUC-KR");
                    } catch (UnsupportedEncodingException e) {
                        throw new RuntimeException(e);
                    }
                    sndData = Arrays.copyOf(sndBuffer, sndBuffer.length + textBytes.length);
                    System.arraycopy(textBytes, 0, sndData, sndBuffer.length, textBytes.length);
                }else {
                    sndData = Arrays.copyOf(sndBuffer, sndBuffer.length + mPrintData.length);
                    System.arraycopy(mPrintData, 0, sndData, sndBuffer.length, mPrintData.length);
                }

                // send data
                serialCommCls.Write_Com_Direct(sndData, sndData.length);
                // One status byte is read back: 0 reports 1, any other byte reports -1 with the
                // byte in hex (0x08 shows "08"), and no byte reports 0.
                recvBuffer = new byte[1];
                ret = serialCommCls.Read_Com_Direct(recvBuffer, 0, recvBuffer.length);
                if (ret > 0) {
                    resultFlag = recvBuffer[0];
                    if (resultFlag == 0) {
                        doFinish(1, "출력 성공");
                    } else {
                        doFinish(-1, String.format("출력 실패\n상태 코드 오류 (%02X)", resultFlag));
                    }

                } else {
                    doFinish(0, "상태코드 미수신");
                }
                // The port is closed after the result is reported, only on the path where it was
                // opened.
                closePrinter();
            }else{
                doFinish(-553, "");
            }
        }
    }
    
    /* Printer Close Routine */    
    private void closePrinter() {
        serialCommCls.Close();
    }


    /* SPCN 기능 - 영수증 출력 (스트링) */
    public void ProcPrintText(String printText) {
        // The kind and data must be set before openPrinter, which reads these fields.
        mPrintDataType = 0;
        mPrintText = printText;

        openPrinter();
    }

    /* 출력 시작  (데이터 바이너리) */
    public void ProcPrintData(byte[] printData){
        mPrintDataType = 1;
        mPrintData = printData;
        openPrinter();
    }

    /* Alert dialog */
    private void alertMessage(String msg) {
        // 메시지 띄우기
        mSpcnListener.onEventProgressMsg(msg);
    }

    /* do Finish routine */
    private void doFinish(int retCode, Object retObj){
        // The flag is cleared whatever the result.
        GlobalVariable.mIsRunIcReader = false;

        String _retData = String.valueOf(retObj);
        // Only positive codes count as success; zero and negative codes with an empty message get
        // their text from ErrorCode.getErrMsg, e.g. the -551 for an empty port.
        if(retCode > 0){
            // 성공처리
            CommonUtil.WriteLog(9, retCode, _retData);
        }else{
            // 실패처리
            if(_retData.equals("")){
                _retData = ErrorCode.getErrMsg(retCode);
            }
            CommonUtil.WriteLog(9, retCode, _retData);
        }
        CommonUtil.ClearGlobalVariable();
        if (mSpcnListener != null){
            mSpcnListener.onEventResultData(mFuncId, retCode, _retData);
        }
    }
}
