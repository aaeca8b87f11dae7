/*
 * Shows a progress message, checks that the printer serial port and baud rate settings exist, and
 * validates the text to print from the intent extras. It then hands either the plain text or its
 * Base64-decoded bytes to the shared library's SpcnPrint, together with mSpcnListener. When result
 * event 503 arrives, receiveEventPrint waits until at least disp_time_min milliseconds have passed
 * since parseData began, then finishes. parseData must run first because it sets startTime and
 * every field the print calls read.
 */
package com.bravefen.o2vcat.spcnvirtual;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;

import com.bravefen.o2vcat.common.CommonUtil;
import com.bravefen.o2vcat.common.GlobalVariable;
import com.bravefen.spcnandroidlib.common.SpcnConstants;

import java.util.Timer;

/**
 * 영수증 출력 액티비티 클래스
 */
public class SpcnVirtualPrintActivity extends SpcnVirtualBaseActivity{

    private final String TAG = getClass().getSimpleName();

    private Context mContext;

    private int mFuncId = 0;
    private String mUriFuncId = "";

    private String mReqMsg = "";        // 01.요청전문
    private String mPrintText = "";     // 02.출력할 내용
    private String mPrintTextLen = "";  // 02.출력할 내용의 길이
    private String mProgressMsg = "";   // 03.Progress 메시지
    private Timer timer = null;
    /**
     * Minimum time in milliseconds from the start of parseData to finishing; the default 0 lets
     * the activity finish as soon as the result arrives.
     */
    private int mDispTimeMin = 0;
    /**
     * Set in parseData and used by receiveEventPrint to work out how much of the minimum display
     * time is left.
     */
    long startTime = 0;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;

        initVariable();
    }

    private void initVariable() {
        // Intent 및 넘어온 변수들 Parsing
        int parseResult = parseData();
        // Any positive parse result starts printing, and a negative code finishes the activity
        // with that code instead.
        if( parseResult > 0 ) {
            if(mUriFuncId.equals(GlobalVariable.URI_FUNC_ID_PRINT_BASE64)) {
                doPrintBase64(); // 새로운 통합기능코드함수[프린트_BASE64]
            }
            else {
                doPrint(); // 기존 통합기능코드함수[SPCN_Print]
            }
        } else {
            doFinish(parseResult);
        }
    }

    /**
     * Returns 1 on success, -341 when either printer setting is missing or empty, and -13 for any
     * problem with the print text.
     */
    private int parseData() {
        // Intent and Getting Variables...
        mReqMsg = getIntent().getStringExtra("req_msg");
        mPrintText = getIntent().getStringExtra("print_text");
        mFuncId = getIntent().getIntExtra("func_id", -1);
        mUriFuncId = getIntent().getStringExtra("uri_func_id");
        mProgressMsg = getIntent().getStringExtra("progress_msg");
        mDispTimeMin = getIntent().getIntExtra("disp_time_min",0);

        if(mProgressMsg == null) mProgressMsg = "영수증 출력중";
        // The timer starts before the settings check, so the minimum display time covers the whole
        // request.
        startTime = System.currentTimeMillis();
        alertMessage(mProgressMsg);

        String PRINTER_SERIAL_PORT = GlobalVariable.mSpcnLib.SpcnGetIni("CONFIG", "PRINTER_SERIAL_PORT");
        String PRINTER_SERIAL_BAUDRATE = GlobalVariable.mSpcnLib.SpcnGetIni("CONFIG", "PRINTER_SERIAL_BAUDRATE");
        
        // The settings are checked before the text, so missing settings report -341 even when the
        // text is also invalid.
        if (PRINTER_SERIAL_PORT == null || PRINTER_SERIAL_PORT.equals("") || PRINTER_SERIAL_BAUDRATE == null || PRINTER_SERIAL_BAUDRATE.equals("")) {
            return -341;
        }
        
        // For O2CHECK and a tran P0, req_msg is two leading characters, a four-digit length at 2..6, then the
        // text. For example, "xx0005HELLO" gives length "0005" and text "HELLO".
        if(mUriFuncId.equals(GlobalVariable.URI_FUNC_ID_O2CHECK_APP) || mUriFuncId.equals(GlobalVariable.URI_FUNC_ID_TRAN)) {
            // 본래 수증프린트의 사용시 요청파라미터의 값의 길이가 정해져 있지 않지만,
            // O2CHECK 앱과의 통신을 하기 위해서 이 값을 먼저 제외해주는 걸로...
            if(mReqMsg == null || mReqMsg.length() < 6) {
                return -13;
            }
            mPrintText = mReqMsg.substring(6, (mReqMsg.length()));
            mPrintTextLen = mReqMsg.substring(2, 6);
            int reqLen;
            try {
                reqLen = Integer.parseInt(mPrintTextLen);
            } catch (NumberFormatException e) {
                return -13;
            }
            // The declared length may be at most 4096 and must equal the real text length, so
            // "xx0003HELLO" returns -13 because 3 is not 5.
            if(reqLen > 4096) {
                return -13;
            }

            if(reqLen != mPrintText.length()) {
                return -13;
            }

            // This rejects an empty body such as "xx0000", which passes the length-equality check.
            if(mPrintText.length() <= 0 || mPrintText.length() > 4096) {
                return -13;
            }
        } else {
            // For the other URI function ids, the print_text extra is used as it is, with no
            // length prefix.
            if(mPrintText == null || mPrintText == "") {
                return -13;
            }
            if(mPrintText.length() < 1) {
                return -13;
            }
        }

        return 1;
    }

    /**
     * Reads the port and baud rate again instead of keeping the values checked in parseData, then
     * passes the text as a String.
     */
    private void doPrint() {
        CommonUtil.WriteLog(1, 0, "Call SpcnPrintText");
        String PRINTER_SERIAL_PORT = GlobalVariable.mSpcnLib.SpcnGetIni("CONFIG", "PRINTER_SERIAL_PORT");
        String PRINTER_SERIAL_BAUDRATE = GlobalVariable.mSpcnLib.SpcnGetIni("CONFIG", "PRINTER_SERIAL_BAUDRATE");
        GlobalVariable.mSpcnLib.SpcnPrint(mContext, mSpcnListener, PRINTER_SERIAL_PORT, PRINTER_SERIAL_BAUDRATE, mPrintText);
    }

    private void doPrintBase64() {
        CommonUtil.WriteLog(1, 0, "Call doPrintBase64");
        String PRINTER_SERIAL_PORT = GlobalVariable.mSpcnLib.SpcnGetIni("CONFIG", "PRINTER_SERIAL_PORT");
        String PRINTER_SERIAL_BAUDRATE = GlobalVariable.mSpcnLib.SpcnGetIni("CONFIG", "PRINTER_SERIAL_BAUDRATE");
        // Base64 mode sends the decoded raw bytes, so the text must be Base64 with no line
        // wrapping.
        byte[] buf = Base64.decode(mPrintText, Base64.NO_WRAP);
        GlobalVariable.mSpcnLib.SpcnPrint(mContext, mSpcnListener, PRINTER_SERIAL_PORT, PRINTER_SERIAL_BAUDRATE, buf);
    }

    private void receiveEventPrint(int retVal, Object retMsg) {
        long sub_time;
        String strRetMsg = String.valueOf(retMsg);
        CommonUtil.WriteLog(1, retVal, String.format("Result SpcnPrintText = [%s]", strRetMsg));

        sub_time = System.currentTimeMillis() - startTime;
        // The delay is the remaining part of the minimum time: with disp_time_min 3000 and a
        // result after 1200 ms it is 1800, and a result after 4000 ms gives -1000, which is posted
        // as 0.
        sub_time = mDispTimeMin - sub_time;
    
        Log.d(TAG, "receiveEventPrint: "+ sub_time);

        Handler mHandler = new Handler();
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Finishes with 1 whatever retVal is, passing on the library's message text.
                doFinish(1, strRetMsg);
            }
        }, sub_time <= 0 ? 0 : sub_time); //딜레이 타임 조절
    }

    /**
     * Only event id 503 is routed to receiveEventPrint; progress text from the library replaces
     * the shown message.
     */
    private SpcnConstants.SpcnEventListener mSpcnListener = new SpcnConstants.SpcnEventListener()
    {
        @Override
        public void onEventResultData(int eventId, int retVal, Object retMsg)
        {
            switch (eventId)
            {
                case 503:
                    receiveEventPrint(retVal, retMsg);
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onEventProgressMsg(String msg)
        {
            alertMessage(msg);
        }
    };
}
