package com.bravefen.spcnandroidlib.reader;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.ResultReceiver;
import android.util.Log;
import android.util.Pair;

import com.bravefen.spcnandroidlib.common.CommonUtil;
import com.bravefen.spcnandroidlib.common.ErrorCode;
import com.bravefen.spcnandroidlib.common.GlobalVariable;
import com.bravefen.spcnandroidlib.common.SerialCommCls;
import com.bravefen.spcnandroidlib.common.SpcnBase64;
import com.bravefen.spcnandroidlib.common.SpcnIni;
import com.bravefen.spcnandroidlib.kiosk.Kiosk_Pin;
import com.bravefen.spcnandroidlib.reader.classes.IC_CHIP_DATA;
import com.bravefen.spcnandroidlib.reader.classes.READER_RES_MSG;
import com.bravefen.spcnandroidlib.signpad.SignPadCommUtil;
import com.bravefen.spcnandroidlib.signpad.SignPad_Pin;
import com.bravefen.spcnandroidlib.signpad.SignPad_Rf_CreditData;
import com.bravefen.spcnandroidlib.van.SpcnNdk;

import java.util.Arrays;

/**
 * IC 리더기 클래스
 *
 * @see Context
 * @see SerialCommCls
 * @see ResultReceiver
 */
public class IcReader {
    private Context mContext;
    /**
     * May be null. Every handler branch checks it before sending, and the Proc_IcReader_CardInfo
     * entry points refuse to start without it.
     */
    private ResultReceiver mReceiver = null;            // 결과 전송용 리시버
    private boolean bStopFlag;                          // 스레드 종료 플래그
    private boolean bThreadState;                       // 스레드 확인용 플래그
    private SerialCommCls serialCommCls;
    private String mPortNum = "";                       // 시리얼 포트 번호
    private String mPortBaudRate = "";                  // 시리얼 통신 속도
    /**
     * Compared with 413 in two places. Only that value permits the media-type 8 follow-up request,
     * and only that value selects makeCardInfoExResponseMsg when the final response string is
     * built.
     */
    private int mFuncId = 0;				                // 기능 ID
    /**
     * Counts consecutive empty reads. It is set back to 0 whenever bytes arrive, on every error or
     * timeout return, while a dialog or PIN entry pauses reading, and when a PIN result comes
     * back, so only continuous silence counts toward a timeout.
     */
    private int rcv_null_data_cnt = 0;                  // 응답데이터 미수신 카운트
    /**
     * Starts at -81. After a complete frame it briefly holds the frame length, which
     * EncodeResReaderMsg and EncodeRfCreditResMsg use as the data size. The loop then overwrites
     * it with the final positive result kind or a negative error code.
     */
    private int m_iResultCode = 0;		        // 스레드 결과 값
    private byte[] m_recvData = null;		            // 수신한 전체 원본 데이터
    private final double TIMEOUT_ICREADER_OPEN = 0.5; // IC리더기 오픈시 지연시간
    private String strIcTimeout;                        // IC카드 거래 타임아웃 시간
    private String strFallbackTimeout;                  // IC카드 FALLBACK 타임아웃 시간
    /**
     * A limit on empty reads, not on seconds. DoInitSerial doubles the configured value, so a
     * configured 30 allows 60 empty reads before ReadIcReaderData returns -119.
     */
    private int IC_TIMEOUT = 30;                        // IC카드 타임아웃 카운트(설정값의 2배)
    /**
     * Is 0 for a normal read and is set to 1 once a fallback or alternate-media request has been
     * sent. While it is 1, ReadIcReaderData uses IC_FALLBACK_TIMEOUT, and a media-3 S5/B5 reply
     * finishes the transaction as result 2 or 21 instead of starting a new fallback.
     */
    private int m_fallback = 0;                         // FALLBACK 요청 상태 체크
    private int m_isTitIc = 0;                     // 떼는 IC카드 모드 (0: 일반, 1: 카드 제거 안내, 2: 카드 읽기 진행 안내)
    /**
     * While this is 1, ReadIcReaderData leaves the port alone and returns 4444, so frames are not
     * consumed while the selection dialog is open. The dialog callbacks set it back to 0.
     */
    private int mRunSelectIcCard = 0;                   // IC카드 어플리케이션 선택 다이얼로그 실행 체크
    /**
     * Same pause as mRunSelectIcCard, covering the PIN entry. It also decides whether the task
     * closes the port and reports when its loop ends.
     */
    private int mRunPasswdIcCard = 0;                   // IC카드 비밀번호 입력기 실행 체크
    /**
     * Incremented after each U4 prompt is shown. The first prompt therefore sees 0 and shows the
     * first-entry text, and every later prompt shows the re-entry text.
     */
    private int m_retryPin = 0;                         // 비밀번호 입력 재시도 횟수 저장 변수
    private int mPinType = 0;
    /**
     * Filled from the U4 prompt with '*' replaced by '0', or from the PIN result for PIN type 2.
     * If it is non-empty, a successful media-2 S5/B5 reply gets "PASS" plus this value as its
     * field17.
     */
    private String mCardNum = "";
    private String mPinInputViewMsg = "";
    private String mIcTranType = "";                 // 입력 거래구분
    private String mIcMediaType = "";                // 입력 미디어구분
    private String mTermId = "";
    private long mAmount = 0;
    private String mExtra = "";
    private READER_RES_MSG reader_res_msg = new READER_RES_MSG();
    private SignPad_Rf_CreditData rf_res_msg = new SignPad_Rf_CreditData();                     // 무카드(RF카드) 응답정보
    private IC_CHIP_DATA ic_chip_data = new IC_CHIP_DATA();

    /**
     * Also doubled in DoInitSerial. If the configured value is 0, ReadIcReaderData returns -155 on
     * its first check once fallback is active, without reading.
     */
    private int IC_FALLBACK_TIMEOUT = 30;

    /**
     * Delivers every callback on the main thread. what 0 carries a result (arg1 is the result
     * code, obj is the text), what 1 carries display text, and what 2 carries the remaining
     * seconds. A message that arrives while mReceiver is null is dropped without notice.
     */
    Handler mIcReaderTaskHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            final int TYPE_RESULT = 0;
            final int TYPE_MESSAGE = 1;
            final int TYPE_TIMEOUT = 2;

            // 결과값 전달
            if(msg.what == TYPE_RESULT){
                if(mReceiver != null){
                    Bundle bundle = new Bundle();
                    bundle.putInt("MSG_TYPE", TYPE_RESULT);
                    bundle.putString("RESULT_DATA", String.valueOf(msg.obj));
                    // The resultCode seen by the receiver is arg1. On success this is the length
                    // of the response string, and otherwise it is the negative error code.
                    mReceiver.send(msg.arg1, bundle);
                }
            }
            // 메세지 전달
            else if(msg.what == TYPE_MESSAGE){
                if(mReceiver != null){
                    Bundle bundle = new Bundle();
                    bundle.putInt("MSG_TYPE", TYPE_MESSAGE);
                    bundle.putString("SHOW_MSG", String.valueOf(msg.obj));
                    // Display messages and timer updates always use result code 0. The receiver
                    // tells them apart by MSG_TYPE, not by the code.
                    mReceiver.send(0, bundle);
                }
            }
            //남은 타임아웃 시간 전달
            else if(msg.what == TYPE_TIMEOUT){
                if(mReceiver != null){
                    Bundle bundle = new Bundle();
                    bundle.putInt("MSG_TYPE", TYPE_TIMEOUT);
                    // The cast requires obj to be an Integer. setTimeRemain provides one by
                    // autoboxing, so any other sender of what 2 must do the same.
                    bundle.putInt("TIMEOUT", (int)msg.obj);
                    mReceiver.send(0, bundle);
                }
            }
        }
    };

    /**
     * IC 리더기 생성자
     *
     * @param context           엑티비티 컨텍스트
     * @param serialCommCls     시리얼통신 클래스
     * @param receiver          결과 전송용 리시버
     * @param funcId            기능 ID
     * @param portNum           시리얼 포트 번호
     * @param portBaudRate      시리얼 통신 속도
     */
    public IcReader(Context context, SerialCommCls serialCommCls, ResultReceiver receiver, int funcId, String portNum, String portBaudRate) {
        // InitVariable runs first, so the serial object and function ID are stored after the
        // buffers and timeouts are reset. No port is opened until Proc_IcReader_CardInfo is
        // called.
        InitVariable(context, receiver, portNum, portBaudRate);
        this.serialCommCls = serialCommCls;
        this.mFuncId = funcId;
    }

    // 전역 변수 초기화
    private void InitVariable(Context context, ResultReceiver receiver, String portNum, String portBaudRate) {
        mContext = context;
        mReceiver = receiver;
        mPortNum = portNum;
        mPortBaudRate = portBaudRate;

        // Resetting the flags here lets a fresh object start its loop. A reused object would carry
        // over m_fallback, m_isTitIc and m_retryPin, because they are not reset here.
        bStopFlag = false;
        bThreadState = false;
        rcv_null_data_cnt = 0;
        IC_TIMEOUT = (int)30;
        // This is the result the task would hold if it ended before any frame was read. It is also
        // the value checked by nothing until the loop writes a real result.
        m_iResultCode = -81;

        // The buffer length limits the frame size. A header declaring a larger total makes
        // ReadIcReaderData return -115.
        m_recvData = new byte[GlobalVariable.MAX_DATA_SIZE];
        Arrays.fill(m_recvData, (byte) 0);
    }

    /**
     * IC 리더기 카드 정보 수신 작업
     *
     * @param dearMsrTranType       거래구분
     * @param dearMediaType         미디어구분
     * @param termId                단말기 번호
     * @param amount                거래할 금액
     */
    public void Proc_IcReader_CardInfo(String dearMsrTranType, String dearMediaType, String termId, int amount){
        String icMsg = "";

        // Without a receiver the transaction is not started. doFinish still clears the buffers,
        // but the handler skips delivery because mReceiver is null.
        if(mReceiver == null){
            doFinish(-104, icMsg);
            return;
        }

        this.mIcTranType = dearMsrTranType;
        this.mIcMediaType = dearMediaType;
        this.mTermId = termId;
        this.mAmount = amount;

        // Only a negative setup result is reported here. On success the background task reports
        // the outcome later, and when the T2 reply is not positive but also not negative, nothing
        // is reported.
        int iRet = DoInitIcReader();

        // 에러 처리
        if (iRet < 0) {
            doFinish(iRet, icMsg);
        }
    }
    /**
     * IC 리더기 카드 정보 수신 작업
     *
     * @param dearMsrTranType       거래구분
     * @param dearMediaType         미디어구분
     * @param termId                단말기 번호
     * @param amount                거래할 금액
     * @param extra                 추가데이터 정보
     */
    public void Proc_IcReader_CardInfo(String dearMsrTranType, String dearMediaType, String termId, int amount, String extra){
        // Same flow as the four-argument overload, with the extra data stored as well. The extra
        // data is sent only with the B5 request that follows a U1/S1/U2/S2 reply with code 09. The
        // other overload leaves mExtra at its earlier value, which is empty at start.
        String icMsg = "";

        if(mReceiver == null){
            doFinish(-104, icMsg);
            return;
        }

        this.mIcTranType = dearMsrTranType;
        this.mIcMediaType = dearMediaType;
        this.mTermId = termId;
        this.mAmount = amount;
        this.mExtra = extra;

        int iRet = DoInitIcReader();

        // 에러 처리
        if (iRet < 0) {
            doFinish(iRet, icMsg);
        }
    }


    /**
     * Setup currently consists only of the serial sequence, so its return value is DoInitSerial's
     * return value.
     */
    private int DoInitIcReader() {
        return DoInitSerial();
    }

    private int DoInitSerial() {
        int iRet;

        // Reads seconds from the CONFIG section. A missing or empty value becomes 30, and a
        // non-numeric value makes Integer.parseInt throw.
        strIcTimeout = SpcnIni.read("CONFIG", "IC_TIMEOUT");
        IC_TIMEOUT = (strIcTimeout != null && !strIcTimeout.equals("")) ? Integer.parseInt(strIcTimeout) : 30;
        // strIcTimeout keeps the undoubled seconds for setTimeRemain, while IC_TIMEOUT holds twice
        // that as an empty-read limit. For example, "15" gives a display of 15 and a limit of 30.
        strIcTimeout = String.valueOf(IC_TIMEOUT);
        IC_TIMEOUT *= 2;


        // Same derivation for the fallback phase. The undoubled text goes to strFallbackTimeout
        // and the doubled count goes to IC_FALLBACK_TIMEOUT.
        strFallbackTimeout = SpcnIni.read("CONFIG", "IC_FALLBACK_TIMEOUT");
        IC_FALLBACK_TIMEOUT = (strFallbackTimeout != null && !strFallbackTimeout.equals("")) ? Integer.parseInt(strFallbackTimeout) : 30;
        strFallbackTimeout = String.valueOf(IC_FALLBACK_TIMEOUT);
        IC_FALLBACK_TIMEOUT *= 2;

        // Open timeout passed only to Open_Reader_IcInit. The later settle delay after T2 is the
        // separate TIMEOUT_ICREADER_OPEN.
        double iTimeOut = 3.0;

        // 1. Port Open
        iRet = IcReaderCommUtil.Open_Reader_IcInit(serialCommCls, mPortNum, mPortBaudRate, iTimeOut);
        // Only a positive return counts as an open port. Any other value is replaced by -102, so
        // the caller never sees the open routine's own code.
        if(iRet > 0){
                // 2. Request IC Reader
                READER_RES_MSG.Init_READER_RES_MSG(reader_res_msg);
                // reader_res_msg is reset just before this call so that the T2 reply is parsed
                // into empty fields. The steps must stay in this order: T2, a serial reset with
                // TIMEOUT_ICREADER_OPEN, then the S2 request inside DoBeginRequest.
                iRet = IcReaderCommUtil.RequestT2Reader(serialCommCls, "3", "0", reader_res_msg);
                if(iRet > 0){
                    // 3. Reset serial
                    IcReaderCommUtil.ResetSerial_Reader(serialCommCls, TIMEOUT_ICREADER_OPEN);

                    // 4. request start IC Card
                    iRet = DoBeginRequest();
                }
                // A negative result from either T2 or DoBeginRequest closes the port before the
                // code goes back to Proc_IcReader_CardInfo, which then reports it.
                if(iRet < 0){
                    IcReaderCommUtil.Close_Reader(serialCommCls);
                }
        }
        else{
            iRet = -102;
        }

        return iRet;
    }

    private int DoBeginRequest(){
        // In NoRead mode the reply is not awaited here. The background task started below reads it
        // as an ordinary frame.
        int iRet = IcReaderCommUtil.RequestS2Reader_NoRead(serialCommCls, mIcTranType, mIcMediaType,  "0");
        // The countdown in seconds goes to the receiver even when the request failed. In that case
        // doFinish resets it to 0 soon after.
        setTimeRemain(Integer.parseInt(strIcTimeout)); // 남은 시간 전달

        // no read data mode
        if(iRet > 0){
            // start read data thread
            startIcReaderTask getDataTask = new startIcReaderTask();
            // THREAD_POOL_EXECUTOR lets the polling loop run at the same time as other AsyncTasks
            // instead of waiting behind them on the default serial executor.
            getDataTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        return iRet;
    }

    // IC Reader에서 데이터 받기
    private int ReadIcReaderData(){
        // Reads one frame. It returns 0 when nothing has arrived yet, 1 for an IC response frame
        // (command 0xEF), 2 for an RF response frame (command 0x40), and 4444 while a dialog or
        // PIN entry pauses reading. Negative values cover stop, timeouts, read failures and bad
        // framing. A frame is a 6-byte header, starting with 0x02 and carrying the command at byte
        // 3, followed by a body whose size comes from the length at byte 1.
        byte[] nullBuf = new byte[6];
        Arrays.fill(nullBuf, (byte) 0x00);

        // 어플리케이션 선택 또는 비밀번호 입력 중에는 데이터를 읽지 않음
        if(mRunSelectIcCard != 1 && mRunPasswdIcCard != 1){
            // A shared run flag cleared elsewhere, for example by stopTran, turns into a stop on
            // this object, and the next check returns -118.
            if (!GlobalVariable.mIsRunIcReader) {
                bStopFlag = true;
            }

            // 사용자 중지
            if(bStopFlag) {
                // Every early return clears the empty-read counter, so a later transaction on this
                // object starts counting from zero.
                rcv_null_data_cnt = 0;
                return -118;
            }

            // FALLBACK 타임아웃으로 종료
            if(m_fallback == 1 && IC_FALLBACK_TIMEOUT == 0){
                // Checked before reading, so a fallback timeout of 0 ends the transaction at once.
                rcv_null_data_cnt = 0;
                return -155;
            }

            //읽은 데이터가 없으면 대기 상태임
            int rcvSize =  IcReaderCommUtil.Read_Direct(serialCommCls, nullBuf,0,  6);
            // Zero bytes means the reader is still waiting, for example for a card. With
            // IC_TIMEOUT at 60, the 61st consecutive empty read returns -119, and during fallback
            // the limit is IC_FALLBACK_TIMEOUT and the result is -154.
            if(rcvSize == 0){
                rcv_null_data_cnt++;
                // IC카드 타임아웃 체크
                if(m_fallback == 0){
                    if(rcv_null_data_cnt > IC_TIMEOUT){
                        rcv_null_data_cnt = 0;
                        return -119;
                    }
                }
                else{
                    if(rcv_null_data_cnt > IC_FALLBACK_TIMEOUT){
                        rcv_null_data_cnt = 0;
                        return -154;
                    }
                }
                return 0;
            }
            // 읽기 에러
            else if(rcvSize < 0){
                rcv_null_data_cnt = 0;
                // A read error of -1002 is reported as -135, and every other negative read result
                // as -120.
                if(rcvSize == -1002)
                    return -135;
                return -120;
            }

            rcv_null_data_cnt = 0;

            // 프로토콜 기본 길이에서 부족하면 나머지를 이어서 받음
            int rcvLen = rcvSize;
            int loop_cnt=0;
            // Completes a partial header. At most four more reads are made, each followed by a 100
            // ms sleep, because loop_cnt reaching 5 breaks the loop, and a read returning 0 still
            // uses up an attempt. For example, 2 bytes and then 4 bytes gives rcvLen 6 and leaves
            // the loop.
            if(rcvLen < 6){
                while(rcvLen != 6){
                    loop_cnt++;
                    if(loop_cnt == 5){
                        break;
                    }

                    int readLen = IcReaderCommUtil.Read_Direct(serialCommCls, nullBuf, rcvLen, 6 - rcvLen);
                    if (readLen < 0) {
                        break;
                    }
                    rcvLen += readLen;

                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        // An interrupt during the sleep escapes as a RuntimeException. That ends
                        // doInBackground abnormally, without closing the port or sending a result.
                        throw new RuntimeException(e);
                    }
                }
            }

            // 전체 수신 데이터 길이 에러처리
            if(rcvLen != 6){
                // 리더로부터 누락된 데이터 수신
                return -120;
            }

            // Header 체크 (STX 여부)
            if(nullBuf[0] != (byte)0x02){
                // HEAD 정보 유효성체크 에러
                return -112;
            }

            // The header is copied to the start of the zeroed m_recvData so that body reads append
            // after it. The total is GetLen of the bytes from offset 1, plus 4. If GetLen gives
            // 20, the total is 24 bytes and 18 bytes remain to be read.
            Arrays.fill(m_recvData, (byte) 0x00);
            System.arraycopy(nullBuf, 0, m_recvData, 0, rcvLen);

            // 데이터 길이 계산
            int TotalLen = CommonUtil.GetLen(nullBuf, 1) + 4;

            // 수신 버퍼 크기를 벗어나는 데이터 길이 에러처리
            if(TotalLen < rcvLen || TotalLen > m_recvData.length){
                // A total smaller than the 6 header bytes already read, or larger than m_recvData,
                // is rejected before any body read could run past the buffer.
                return -115;
            }

            // The attempt counter is reused for the body. Four reads with 100 ms pauses are
            // allowed, and a fifth iteration returns -115 even if data is still arriving.
            loop_cnt = 0;

            // 전체 데이터 길이만큼 수신해서 버퍼에 저장함
            while(rcvLen != TotalLen){
                loop_cnt++;
                if(loop_cnt == 5){
                    return -115;
                }

                // Each read asks only for the bytes still missing and writes them at offset
                // rcvLen, so partial reads join up in place.
                int size = IcReaderCommUtil.Read_Direct(serialCommCls, m_recvData, rcvLen, TotalLen - rcvLen);

                if(size < 0){
                    // 리더로 부터 데이터 읽기 실패
                    return -120;
                }

                rcvLen += size;

                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }

            // The frame length is kept in the shared result field. The task passes it to the
            // message parsers as the data size before it overwrites the field with a result kind.
            m_iResultCode = rcvLen;

            byte cmd = nullBuf[3];

            // IC카드 결제 응답정보
            if(cmd == (byte)0xEF){
                // 수신데이터 정리용 로그파일
                CommonUtil.KselLog(6, m_recvData, rcvLen);

                // 로그
                CommonUtil.ClearMemset(GlobalVariable.g_Log_Buf);
                // Logging works on a copy in the global log buffer, so masking changes only the
                // logged bytes and never m_recvData, which the task parses next.
                System.arraycopy(m_recvData, 0, GlobalVariable.g_Log_Buf, 0, m_iResultCode);

                // 데이터 요청구분 판단
                String dearOper = CommonUtil.getSpcnByteArrByLength(GlobalVariable.g_Log_Buf, 4, 2);
                // The masked span depends on the operation code at bytes 4-5. U1, S1, U2 and S2
                // are masked from offset 18 for length minus 20, and S5 from offset 16 for length
                // minus 18. Other codes are logged unmasked. For example, a 120-byte S1 frame is
                // masked over bytes 18 to 117.
                if(dearOper.compareTo("U1") == 0
                        || dearOper.compareTo("S1") == 0
                        || dearOper.compareTo("U2") == 0
                        || dearOper.compareTo("S2") == 0 ){
                    // making Log data
                    CommonUtil.MaskingData(GlobalVariable.g_Log_Buf, 18, m_iResultCode - 20);
                }
                else if(dearOper.compareTo("S5") == 0){
                    // making Log data
                    CommonUtil.MaskingData(GlobalVariable.g_Log_Buf, 16, m_iResultCode - 18);
                }

                // 로그 작성
                CommonUtil.WriteLog(6, 0, GlobalVariable.g_Log_Buf, m_iResultCode, 1);

                return 1;
            }
            // 무카드(rf카드) 응답정보
            else if(cmd == (byte)0x40){
                // 수신데이터 정리용 로그파일
                CommonUtil.KselLog(6, m_recvData, rcvLen);

                // RF frames are logged the same way. The masking runs from offset 7 for length
                // minus 9, which leaves the first 7 and the last 2 bytes visible.
                CommonUtil.ClearMemset(GlobalVariable.g_Log_Buf);
                System.arraycopy(m_recvData, 0, GlobalVariable.g_Log_Buf, 0, m_iResultCode);

                // making Log data
                CommonUtil.MaskingData(GlobalVariable.g_Log_Buf, 7, m_iResultCode - 9);

                // 로그 작성
                CommonUtil.WriteLog(6, 0, GlobalVariable.g_Log_Buf, m_iResultCode, 1);

                return 2;
            }
            else if(cmd == 0x1B){
                // These three command bytes, and command 0x10 when byte 4 is 0xF8, all end the
                // transaction with -145 instead of being parsed.
                return -145;
            }
            else if(cmd == 0x15){
                return -145;
            }
            else if(cmd == (byte)0xBC){
                return -145;
            }
            else if(cmd == 0x10
                    && nullBuf[4] == (byte)0xF8){
                return -145;
            }
            else{
                // Any other command byte counts as a header error, the same code returned for a
                // missing 0x02.
                return -112;
            }
        }
        else{
            // The counter is cleared on every paused poll, so time spent in the dialog or PIN
            // entry never counts toward the card timeout.
            rcv_null_data_cnt = 0;

            // 어플리케이션 선택 또는 비밀번호 입력 대기중
            return 4444;
        }
    }

    // 리더기 응답코드에 따른 에러코드
    private int getRespErrorCode(String respCode){
        // Maps X1 through X6 to -143 through -148 in order, so "X4" gives -146. Any other code,
        // including an unlisted failure code, gives -149.
        if(respCode.equals("X1")){
            return -143;
        }
        if(respCode.equals("X2")){
            return -144;
        }
        if(respCode.equals("X3")){
            return -145;
        }
        if(respCode.equals("X4")){
            return -146;
        }
        if(respCode.equals("X5")){
            return -147;
        }
        if(respCode.equals("X6")){
            return -148;
        }
        return -149;
    }

    // FALLBACK 안내 메세지 표시
    private void alertFallbackMessage(){
        // The text depends on m_isTitIc, which media types 7 and 6 set to 1 and 2. When neither is
        // set, the text is the configured IC_MSG_FALLBACK string.
        if (m_isTitIc == 1) {
            alertMessage("카드를 제거해주세요.");
        }
        else if (m_isTitIc == 2){
            alertMessage("카드 읽기 진행중");
        }
        else{
            String strMsg = SpcnIni.read("CONFIG", "IC_MSG_FALLBACK");
            alertMessage(strMsg);
        }
    }

    // FALLBACK 카드 정보 요청
    private int requestFallbackRead(boolean isB5){
        // The follow-up keeps the command family of the reply being handled, B5 or S5, but always
        // asks for media "3". The B5 variant is sent with empty extra data, not with mExtra.
        if (isB5) {
            return IcReaderCommUtil.RequestB5Reader_NoRead(serialCommCls, mIcTranType, "3", mTermId, mAmount, "");
        }
        return IcReaderCommUtil.RequestS5Reader_NoRead(serialCommCls, mIcTranType, "3", mTermId, mAmount);
    }

    /**
     * Background polling loop. Each result path sets m_iResultCode before breaking out, and the
     * code after the loop reports that value.
     */
    public class startIcReaderTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... arg0) {
            // bThreadState marks the loop as running. It is set back to false once the loop ends.
            int iRet;
            bThreadState = true;

            // 다음 데이터 수신 여부 (1: 계속 수신)
            int nextRead = 0;
            // Frames with no result keep the loop going: an empty read (0), a paused read (4444),
            // or an IC frame whose handling set nextRead to 1. Every other path breaks with a
            // result.
            while (!bStopFlag) {
                // Checked on every pass, so stopTran or an external stop ends the loop with -118
                // even while reading is paused for a dialog.
                if (!GlobalVariable.mIsRunIcReader) {
                    m_iResultCode = -118;
                    break;
                }

                iRet = ReadIcReaderData();

                // 에러발생
                if(iRet < 0) {
                    // Negative read results become the final result unchanged. This covers
                    // timeouts, framing errors, command-byte rejections and a stop.
                    m_iResultCode = iRet;
                    break;
                }

                // 수신 데이터 없음
                if(iRet == 0){
                    continue;
                }

                // IC카드 응답정보
                if(iRet == 1){
                    // The frame is reparsed into fresh fields each time, so fields from an earlier
                    // frame never remain in reader_res_msg.
                    READER_RES_MSG.Init_READER_RES_MSG(reader_res_msg);
                    IcReaderCommUtil.EncodeResReaderMsg(m_recvData, m_iResultCode, reader_res_msg);

                    // Header offset 4 gives the two-character operation, offset 10 the transaction
                    // type and offset 11 the media type. The first two characters of field9 give
                    // the response code. Every branch below switches on these values.
                    String dearOper = CommonUtil.getSpcnByteArrByLength(reader_res_msg.header, 4, 2);
                    String tranType = CommonUtil.getSpcnByteArrByLength(reader_res_msg.header, 10, 1);
                    String mediaType = CommonUtil.getSpcnByteArrByLength(reader_res_msg.header, 11, 1);
                    String respCode = CommonUtil.getSpcnByteArrByLength(reader_res_msg.field9, 0, 2);
                    // B5 replies take the same branch as S5 replies. The flag chooses the B5
                    // result kind 21 and the B5 follow-up request.
                    boolean isB5 = dearOper.equals("B5");

                    // U1, S1, U2 and S2 are replies to the caller's first request and go to the
                    // else branch further down. Everything else is a prompt (U3 or U4) or an S5/B5
                    // card result.
                    if(!dearOper.equals("U1") && !dearOper.equals("S1") && !dearOper.equals("U2") && !dearOper.equals("S2")) {
                        // 어플리케이션 선택 요청 수신
                        if(dearOper.equals("U3")) {
                            // A prompt is accepted only with transaction type "0" and media type
                            // "2". Otherwise the loop ends with -140 or -141, in that order of
                            // checks.
                            if(!tranType.equals("0")) {
                                m_iResultCode = -140;
                                break;
                            }
                            if(!mediaType.equals("2")) {
                                m_iResultCode = -141;
                                break;
                            }

                            // The flag is set before the dialog is posted, so reading pauses at
                            // once. The dialog callbacks clear it to resume reading or to stop.
                            mRunSelectIcCard = 1;
                            doSelectApplicationCard(reader_res_msg);

                            // 다음 데이터 수신
                            nextRead = 1;
                        }
                        // IC카드 비밀번호 입력 요구 수신
                        else if(dearOper.equals("U4")) {
                            if(!tranType.equals("0")) {
                                m_iResultCode = -140;
                                break;
                            }
                            if(!mediaType.equals("2")) {
                                m_iResultCode = -141;
                                break;
                            }

                            // Reading pauses until MessageReceiver handles the PIN result and
                            // clears this flag.
                            mRunPasswdIcCard = 1;
                            doInputPasswd(reader_res_msg);

                            // Counted after doInputPasswd has chosen its text, so the first prompt
                            // shows the first-entry message.
                            m_retryPin++;

                            // 다음 데이터 수신
                            nextRead = 1;
                        }
                        // IC카드 응답정보
                        else if(dearOper.equals("S5") || isB5) {
                            // Codes 00 and 11 count as success. A0 to A3 map to the positive
                            // result kinds 5 to 8, which are still formatted into a response
                            // string.
                            if(!respCode.equals("00") && !respCode.equals("11")) {
                                if(respCode.equals("A0")) {
                                    m_iResultCode = 5;
                                    break;
                                }
                                if(respCode.equals("A1")) {
                                    m_iResultCode = 6;
                                    break;
                                }
                                if(respCode.equals("A2")) {
                                    m_iResultCode = 7;
                                    break;
                                }
                                if(respCode.equals("A3")) {
                                    m_iResultCode = 8;
                                    break;
                                }
                                // For other failure codes, a missing field33, or one starting with
                                // "0", ends the transaction through getRespErrorCode. Any other
                                // field33 value leads to a fallback read below.
                                if(reader_res_msg.len33 <= 0
                                        || CommonUtil.getSpcnByteArrByLength(reader_res_msg.field33, 0, 1).equals("0")) {
                                    m_iResultCode = getRespErrorCode(respCode);
                                    break;
                                }

                                // The fallback shows a message, sets m_fallback so the fallback
                                // timeout applies, sends a media-3 request and restarts the
                                // countdown from the fallback seconds.
                                alertFallbackMessage();

                                // FallBack 처리 요청
                                m_fallback = 1;
                                int reqRet = requestFallbackRead(isB5);
                                setTimeRemain(Integer.parseInt(strFallbackTimeout));
                                if (reqRet < 0) {
                                    m_iResultCode = reqRet;
                                    break;
                                }
                                nextRead = 1;
                            }
                            else {
                                // A successful S5/B5 reply must carry a transaction type from "0"
                                // to "3", or the loop ends with -141.
                                if(!tranType.equals("0") && !tranType.equals("1") && !tranType.equals("2") && !tranType.equals("3")) {
                                    m_iResultCode = -141;
                                    break;
                                }

                                // For a media-2 success, an empty field33 or one starting with "0"
                                // finishes the transaction: 21 for B5 and 3 for S5. Any other
                                // field33 value sends a fallback request without a message or
                                // timer update.
                                if(mediaType.equals("2")) {
                                    if(reader_res_msg.len33 <= 0
                                            || CommonUtil.getSpcnByteArrByLength(reader_res_msg.field33, 0, 1).equals("0")) {
                                        if (isB5) {
                                            m_iResultCode = 21;
                                        } else {
                                            m_iResultCode = 3;
                                        }

                                        // If a PIN was entered earlier, field17 is replaced by
                                        // "PASS" plus the card number. For example, mCardNum
                                        // "1234" gives field17 "PASS1234" and len17 8, which the
                                        // response builders later emit as the 512-wide extra-info
                                        // field.
                                        if (mCardNum.length() > 0) {
                                            String trk2Data = "PASS" + mCardNum;
                                            int len17 = trk2Data.length();
                                            Arrays.fill(reader_res_msg.field17, (byte) 0x00);
                                            System.arraycopy(trk2Data.getBytes(), 0, reader_res_msg.field17, 0, len17);
                                            reader_res_msg.len17 = len17;
                                        }
                                        nextRead = 0;
                                    }
                                    else {
                                        // FallBack 처리 요청
                                        m_fallback = 1;
                                        int reqRet = requestFallbackRead(isB5);
                                        if (reqRet < 0) {
                                            m_iResultCode = reqRet;
                                            break;
                                        }
                                        nextRead = 1;
                                    }
                                }
                                else {
                                    // Media types other than 2 and 3 end the transaction. A B5
                                    // reply with media 1, 4, 8 or A gives result 21, and anything
                                    // else gives -140.
                                    if(!mediaType.equals("3")) {
                                        if (isB5
                                                && (mediaType.equals("1")
                                                    || mediaType.equals("4")
                                                    || mediaType.equals("8")
                                                    || mediaType.equals("A"))) {
                                            m_iResultCode = 21;
                                            break;
                                        }
                                        m_iResultCode = -140;
                                        break;
                                    }

                                    // A media-3 reply after a fallback request completes the
                                    // transaction as 21 for B5 or 2 for S5 and sets m_fallback
                                    // back to 0. The first media-3 reply starts a fallback further
                                    // down instead.
                                    if (m_fallback != 0) {
                                        if (m_fallback == 1) {
                                            m_fallback = 0;
                                            if (isB5) {
                                                m_iResultCode = 21;
                                                break;
                                            }
                                            m_iResultCode = 2;
                                            break;
                                        }
                                        m_iResultCode = -150;
                                        break;
                                    }

                                    // First media-3 reply: same fallback start as for a failure
                                    // with field33 set, including the message and the restart of
                                    // the fallback countdown.
                                    alertFallbackMessage();

                                    // FallBack 처리 요청
                                    m_fallback = 1;
                                    int reqRet = requestFallbackRead(isB5);
                                    setTimeRemain(Integer.parseInt(strFallbackTimeout));
                                    if (reqRet < 0) {
                                        m_iResultCode = reqRet;
                                        break;
                                    }
                                    nextRead = 1;
                                }
                            }
                        }
                    }
                    // 응답업무구분이 U1, S1, U2, S2 경우임
                    else {
                        // The countdown is cleared first. Each path below that sends a new request
                        // sets its own countdown again.
                        setTimeRemain(0);

                        // Code 09 leads to a B5 request with the stored parameters and mExtra, and
                        // reading continues. Any other failure code ends the transaction through
                        // getRespErrorCode.
                        if(!respCode.equals("00") && !respCode.equals("11")) {
                            if(!respCode.equals("09")) {
                                m_iResultCode = getRespErrorCode(respCode);
                                break;
                            }

                            iRet = IcReaderCommUtil.RequestB5Reader_NoRead(serialCommCls, mIcTranType, mIcMediaType, mTermId, mAmount, mExtra);
                            setTimeRemain(Integer.parseInt(strIcTimeout));
                            if (iRet < 0) {
                                m_iResultCode = iRet;
                                break;
                            }
                        }
                        else if(tranType.equals("0")) {
                            // Media 1 with code 00 finishes with result 1. With code 11, the
                            // transaction is allowed only when the caller's own transaction type
                            // is "0". It then asks for an IC card to be inserted, clears
                            // m_fallback and sends S2 again. Otherwise it ends with -142.
                            if(mediaType.equals("1")) {
                                if(!respCode.equals("11")) {
                                    m_iResultCode = 1;
                                    break;
                                }
                                if(!mIcTranType.equals("0")) {
                                    m_iResultCode = -142;
                                    break;
                                }

                                alertMessage("IC카드 거래요망\nIC카드를 삽입해 주세요");
                                m_fallback = 0;
                                iRet = IcReaderCommUtil.RequestS2Reader_NoRead(serialCommCls, mIcTranType, mIcMediaType, "0");
                                setTimeRemain(Integer.parseInt(strIcTimeout));
                                if (iRet < 0) {
                                    m_iResultCode = iRet;
                                    break;
                                }
                            }
                            else if(mediaType.equals("A")) {
                                // Media A finishes at once with result kind 9, which the response
                                // builders format without Track II data.
                                m_iResultCode = 9;
                                break;
                            }
                            else if(mediaType.equals("8")) {
                                // The RF request to the sign pad is sent only when mFuncId is 413.
                                // Any other function ID finishes at once with result kind 10.
                                if(mFuncId != 413) {
                                    m_iResultCode = 10;
                                    break;
                                }

                                alertMessage("카드 정보 요청중");
                                // The command goes over the same serial connection as the reader.
                                // Its reply is read by this loop and is expected as an RF frame
                                // (0x40), which ReadIcReaderData returns as 2.
                                iRet = SignPadCommUtil.Request30Reader_NoRead(serialCommCls,
                                        SignPadCommUtil.MakeRfCardInfoOper(60, 1, "1", "후불교통카드를", "단말기에",
                                                "터치해 주세요", 0, mAmount, mTermId));
                                setTimeRemain(Integer.parseInt(strIcTimeout));
                                if (iRet < 0) {
                                    m_iResultCode = iRet;
                                    break;
                                }
                            }
                            else if(mediaType.equals("2")) {
                                alertMessage("카드 정보 요청중");
                                // Media 2 answered to an S2/U2 request leads to an S5 request for
                                // the same media. The result then arrives as an S5 frame handled
                                // by the upper branch.
                                iRet = IcReaderCommUtil.RequestS5Reader_NoRead(serialCommCls, mIcTranType, "2", mTermId, mAmount);
                                setTimeRemain(Integer.parseInt(strIcTimeout));
                                if (iRet < 0) {
                                    m_iResultCode = iRet;
                                    break;
                                }
                            }
                            else if(mediaType.equals("4")) {
                                // Media 4 finishes at once. The response builder emits the reader
                                // fields without Track II or chip data for it.
                                m_iResultCode = 4;
                                break;
                            }
                            else if(mediaType.equals("3")) {
                                // Starts fallback directly. Unlike the S5 path, the text comes
                                // from config without checking m_isTitIc.
                                m_fallback = 1;
                                String strMsg = SpcnIni.read("CONFIG", "IC_MSG_FALLBACK");
                                alertMessage(strMsg);
                                iRet = IcReaderCommUtil.RequestS5Reader_NoRead(serialCommCls, mIcTranType, "3", mTermId, mAmount);
                                setTimeRemain(Integer.parseInt(strFallbackTimeout));
                                if (iRet < 0) {
                                    m_iResultCode = iRet;
                                    break;
                                }
                            }
                            else if(mediaType.equals("9")) {
                                // Media 9 and media 5 send S2 again with the same media type.
                                // m_fallback is set to 1, so the fallback empty-read limit applies
                                // while the countdown shows the IC seconds.
                                m_fallback = 1;
                                iRet = IcReaderCommUtil.RequestS2Reader_NoRead(serialCommCls, mIcTranType, "9", "0");
                                setTimeRemain(Integer.parseInt(strIcTimeout));
                                if (iRet < 0) {
                                    m_iResultCode = iRet;
                                    break;
                                }
                            }
                            else if(mediaType.equals("5")) {
                                m_fallback = 1;
                                iRet = IcReaderCommUtil.RequestS2Reader_NoRead(serialCommCls, mIcTranType, "5", "0");
                                setTimeRemain(Integer.parseInt(strIcTimeout));
                                if (iRet < 0) {
                                    m_iResultCode = iRet;
                                    break;
                                }
                            }
                            else if(mediaType.equals("7")) {
                                // Media 7 and media 6 request media 2 through S5 and set m_isTitIc
                                // to 1 or 2. If that S5 reply then needs a fallback,
                                // alertFallbackMessage shows the matching fixed text instead of
                                // the configured one.
                                m_fallback = 0;
                                m_isTitIc = 1;
                                iRet = IcReaderCommUtil.RequestS5Reader_NoRead(serialCommCls, mIcTranType, "2", mTermId, mAmount);
                                setTimeRemain(Integer.parseInt(strIcTimeout));
                                if (iRet < 0) {
                                    m_iResultCode = iRet;
                                    break;
                                }
                            }
                            else if(mediaType.equals("6")) {
                                m_fallback = 0;
                                m_isTitIc = 2;
                                iRet = IcReaderCommUtil.RequestS5Reader_NoRead(serialCommCls, mIcTranType, "2", mTermId, mAmount);
                                setTimeRemain(Integer.parseInt(strFallbackTimeout));
                                if (iRet < 0) {
                                    m_iResultCode = iRet;
                                    break;
                                }
                            }
                            else {
                                m_iResultCode = -141;
                                break;
                            }
                        }
                        else if(tranType.equals("1") || tranType.equals("2") || tranType.equals("3")) {
                            // Transaction types 1 to 3 use the same media dispatch as type 0,
                            // except that media 1 finishes at once with result 1 whatever its
                            // code, and the media-2 and media-3 requests show no message.
                            if(mediaType.equals("1")) {
                                m_iResultCode = 1;
                                break;
                            }
                            else if(mediaType.equals("A")) {
                                m_iResultCode = 9;
                                break;
                            }
                            else if(mediaType.equals("8")) {
                                if(mFuncId != 413) {
                                    m_iResultCode = 10;
                                    break;
                                }

                                alertMessage("카드 정보 요청중");
                                iRet = SignPadCommUtil.Request30Reader_NoRead(serialCommCls,
                                        SignPadCommUtil.MakeRfCardInfoOper(60, 1, "1", "후불교통카드를", "단말기에",
                                                "터치해 주세요", 0, mAmount, mTermId));
                                setTimeRemain(Integer.parseInt(strIcTimeout));
                                if (iRet < 0) {
                                    m_iResultCode = iRet;
                                    break;
                                }
                            }
                            else if(mediaType.equals("2")) {
                                iRet = IcReaderCommUtil.RequestS5Reader_NoRead(serialCommCls, mIcTranType, "2", mTermId, mAmount);
                                setTimeRemain(Integer.parseInt(strIcTimeout));
                                if (iRet < 0) {
                                    m_iResultCode = iRet;
                                    break;
                                }
                            }
                            else if(mediaType.equals("3")) {
                                m_fallback = 1;
                                iRet = IcReaderCommUtil.RequestS5Reader_NoRead(serialCommCls, mIcTranType, "3", mTermId, mAmount);
                                setTimeRemain(Integer.parseInt(strFallbackTimeout));
                                if (iRet < 0) {
                                    m_iResultCode = iRet;
                                    break;
                                }
                            }
                            else if(mediaType.equals("4")) {
                                m_iResultCode = 4;
                                break;
                            }
                            else if(mediaType.equals("9")) {
                                m_fallback = 1;
                                iRet = IcReaderCommUtil.RequestS2Reader_NoRead(serialCommCls, mIcTranType, "9", "0");
                                setTimeRemain(Integer.parseInt(strIcTimeout));
                                if (iRet < 0) {
                                    m_iResultCode = iRet;
                                    break;
                                }
                            }
                            else if(mediaType.equals("5")) {
                                m_fallback = 1;
                                iRet = IcReaderCommUtil.RequestS2Reader_NoRead(serialCommCls, mIcTranType, "5", "0");
                                setTimeRemain(Integer.parseInt(strIcTimeout));
                                if (iRet < 0) {
                                    m_iResultCode = iRet;
                                    break;
                                }
                            }
                            else if(mediaType.equals("7")) {
                                m_fallback = 0;
                                m_isTitIc = 1;
                                iRet = IcReaderCommUtil.RequestS5Reader_NoRead(serialCommCls, mIcTranType, "2", mTermId, mAmount);
                                setTimeRemain(Integer.parseInt(strIcTimeout));
                                if (iRet < 0) {
                                    m_iResultCode = iRet;
                                    break;
                                }
                            }
                            else if(mediaType.equals("6")) {
                                m_fallback = 0;
                                m_isTitIc = 2;
                                iRet = IcReaderCommUtil.RequestS5Reader_NoRead(serialCommCls, mIcTranType, "2", mTermId, mAmount);
                                setTimeRemain(Integer.parseInt(strIcTimeout));
                                if (iRet < 0) {
                                    m_iResultCode = iRet;
                                    break;
                                }
                            }
                            else {
                                m_iResultCode = -141;
                                break;
                            }
                        }
                        else {
                            // A transaction type outside "0" to "3" ends the loop here.
                            m_iResultCode = -142;
                            break;
                        }

                        // Reached only by paths that sent a follow-up request, so the loop goes on
                        // to read that request's reply.
                        nextRead = 1;
                    }

                    // A handled IC frame with nextRead at 0 falls through to the break after this
                    // chain and ends the loop with the result it set.
                    if (nextRead == 1) {
                        continue;
                    }
                }
                // RF 카드 응답정보 [0x40]
                else if(iRet == 2){
                    // A negative code from Make_RF_Rescode becomes the result. Otherwise, a
                    // positive parse of the whole frame gives result kind 22 and a failed parse
                    // gives -140.
                    int rfRet = rf_res_msg.Make_RF_Rescode(m_recvData);
                    if(rfRet < 0){
                        m_iResultCode = rfRet;
                    }
                    else if(rf_res_msg.EncodeRfCreditResMsg(m_recvData, m_iResultCode) > 0){
                        m_iResultCode = 22;
                    }
                    else{
                        m_iResultCode = -140;
                    }
                }
                else {
                    // 4444 means reading is paused for the dialog or PIN entry, so the loop just
                    // polls again.
                    if(iRet == 4444) {
                        continue;
                    }
                    // 예외처리
                    m_iResultCode = -151;
                }
                // Every path that neither continued nor broke out earlier ends here, with
                // m_iResultCode already set.
                break;
            }

            bThreadState = false;
            // With the shared run flag cleared and bStopFlag set, any later ReadIcReaderData call
            // on this object returns -118 at once.
            GlobalVariable.mIsRunIcReader = false;
            bStopFlag = true;
            // Waits at most 10 rounds of 100 ms while bThreadState is true, and leaves as soon as
            // it is false.
            int nLoop = 0;
            while(true){
                if(nLoop == 10){
                    break;
                }

                if(bThreadState){
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {

                    }
                    nLoop++;
                }
                else{
                    break;
                }

            }

            Log.d("TEST", "doInBackground: mRunPasswdIcCard = " + mRunPasswdIcCard);

            // While a PIN entry is still pending, the port stays open and nothing is reported from
            // here.
            if (mRunPasswdIcCard == 0) {
                // close serial
                IcReaderCommUtil.Close_Reader(serialCommCls);

                // A positive result becomes a response string. The length of that string is sent
                // as the result code, so the receiver gets a length rather than the result kind.
                if (m_iResultCode > 0) {
                    String response = "";
                    if(mFuncId == 413){
                        response = makeCardInfoExResponseMsg(m_iResultCode);
                    }
                    else {
                        response = makeCardInfoResponseMsg(m_iResultCode);
                    }

                    doFinish(response.length(), response);
                } else {
                    // doFinish looks up the text again from the negative code and uses an empty
                    // string when there is no entry, so this lookup affects nothing.
                    String strMsg = ErrorCode.mErrMsg.get(m_iResultCode);
                    doFinish(m_iResultCode, strMsg);
                }
            }

            return null;
        }
        /**
         * Logs one table entry from data: field.first is the name and field.second the width. It
         * reads from offset[0] and advances that offset, so repeated calls walk a byte layout. For
         * example, offset 0 and ("A", 4) on 10 bytes logs bytes 0-3 and leaves the offset at 4.
         * Data too short for the entry logs a notice and leaves the offset unchanged.
         */
        private static void logTableField(byte[] data, int[] offset, Pair field)
        {
            if (data.length >= offset[0] + (int)field.second)
            {
                Log.d("IcReader", String.format("%s[%d] = [%s]", field.first, field.second, new String(Arrays.copyOfRange(data, offset[0], offset[0] + (int)field.second))));
                offset[0] += (int)field.second;
            }
            else
            {
                Log.d("IcReader", String.format("%s[%d] = [%s]", field.first, field.second, "입력데이터가 정의 된 테이블보다 작습니다."));
            }
        }
    }

    private void stopTran(){
        // Only clears the shared flag. The polling task notices it on its next pass and ends with
        // -118, and then closes the port and reports, unless a PIN entry is still pending.
        GlobalVariable.mIsRunIcReader = false;
    }

    private void alertMessage(String msg){
        // Can be called from the task thread, dialog callbacks or MessageReceiver. The handler
        // delivers the text on the main thread as SHOW_MSG.
        Message icmsg = mIcReaderTaskHandler.obtainMessage();
        icmsg.what = 1;
        icmsg.obj = msg;
        mIcReaderTaskHandler.sendMessage(icmsg);
    }

    private void setTimeRemain(int time) {
        Message message = mIcReaderTaskHandler.obtainMessage();
        message.what = 2;
        // Seconds are boxed into an Integer, which is what the handler's cast expects. A value of
        // 0 clears the caller's countdown.
        message.obj = time;
        mIcReaderTaskHandler.sendMessage(message);
    }

    private void doFinish(int result, String msg) {
        // 변수 초기화
        READER_RES_MSG.Init_READER_RES_MSG(reader_res_msg);
        // The parsed message and receive buffer are cleared before the result is posted. Any
        // formatting must therefore happen before this call, as the task does.
        CommonUtil.ClearMemset(m_recvData);

        // For a negative result the message passed in is ignored and replaced by the ErrorCode
        // text, or by an empty string when the code has no entry.
        if (result < 0) {
            String strMsg = ErrorCode.mErrMsg.get(result);
            msg = (strMsg != null) ? strMsg : "";
        }

        // Both messages go through the same handler from the same thread, so the countdown reset
        // reaches the receiver before the result.
        setTimeRemain(0); // 남은 시간 초기화

        // 결과 값 전달
        Message icmsg = mIcReaderTaskHandler.obtainMessage();
        icmsg.what = 0;
        icmsg.arg1 = result;
        icmsg.obj = msg;
        mIcReaderTaskHandler.sendMessage(icmsg);
    }

    private String makeCardInfoResponseMsg(int iResultCode){

        // Builds a space-padded fixed-width string from reader_res_msg according to the result
        // kind. The usual order is response code (2), transaction type (1), media type (1), data
        // kind (2), Track II (512), chip data (512), then 37, 5 and 512-wide fields. Results 1, 9
        // and 10 add a 1200-wide field. Result kinds not listed below, such as 21 or 22, give an
        // empty string.
        String strCardInfo = "";
        // Filled with spaces and later used as the output of MakeEncTrackII. It is cleared before
        // returning.
        byte[] workBuf512 = new byte[512];

        if (iResultCode < 0) {
            return strCardInfo;
        }

        // Buf 초기화
        Arrays.fill(workBuf512, (byte) 0x20);

        // On a failure code these kinds get 2782 spaces after the code: the 1582 common width plus
        // the 1200-wide field, so the total length does not change.
        if(iResultCode == 1 || iResultCode == 9 || iResultCode == 10){
            // Response Code
            strCardInfo = strCardInfo + CommonUtil.padRight(CommonUtil.getSpcnByteArrByLength(reader_res_msg.field9, 0, reader_res_msg.len9), 2);

            if(CommonUtil.getSpcnByteArrByLength(reader_res_msg.field9, 0, 2).equals("00")){
                // For operations other than U1 and S1, the reader's own data kind comes from
                // field11, and the following fields come from 13, 23, 19 and 25.
                if(!CommonUtil.getSpcnByteArrByLength(reader_res_msg.header, 4, 2).equals("U1")
                        && !CommonUtil.getSpcnByteArrByLength(reader_res_msg.header, 4, 2).equals("S1")){
                    strCardInfo = strCardInfo + CommonUtil.padRight(CommonUtil.getSpcnByteArrByLength(reader_res_msg.header, 10, 1), 1 );
                    strCardInfo = strCardInfo + CommonUtil.padRight(CommonUtil.getSpcnByteArrByLength(reader_res_msg.header, 11, 1), 1);
                    strCardInfo = strCardInfo + CommonUtil.padRight(CommonUtil.getSpcnByteArrByLength(reader_res_msg.field11, 0, 2), 2); // 신용카드의 거래종류

                    // Track II is encrypted from field17 with field21 only for result 1. Kinds 9
                    // and 10 get a 512-space Track II.
                    if(iResultCode == 1){
                        int track2Len = SpcnNdk.getInstance().MakeEncTrackII(reader_res_msg.field17, reader_res_msg.len17, reader_res_msg.field21, 20, workBuf512, workBuf512.length);
                        strCardInfo = strCardInfo + CommonUtil.getStringTrackIIData(workBuf512, track2Len); // Track Ⅱ data
                    }
                    else{
                        // no track
                        strCardInfo = strCardInfo + CommonUtil.padRight("", 512); // Track Ⅱ data
                    }

                    // no icchip data
                    strCardInfo = strCardInfo + CommonUtil.padRight("", 512); // IC chip data
                    strCardInfo = strCardInfo + CommonUtil.padRight(CommonUtil.getSpcnByteArrByLength(reader_res_msg.field13, 0, reader_res_msg.len13), 37);
                    strCardInfo = strCardInfo + CommonUtil.padRight(CommonUtil.getSpcnByteArrByLength(reader_res_msg.field23, 0, reader_res_msg.len23), 5);
                    strCardInfo = strCardInfo + CommonUtil.padRight(CommonUtil.getSpcnByteArrByLength(reader_res_msg.field19, 0, reader_res_msg.len19), 512);
                    strCardInfo = strCardInfo + CommonUtil.padRight(CommonUtil.getSpcnByteArrByLength(reader_res_msg.field25, 0, reader_res_msg.len25), 1200);
                }
                else{
                    // For U1/S1 the layout depends on whether the first byte of field23 or of
                    // field25 is 0x03. Each test that matches appends a full block, and a block
                    // from field25 takes its 5-wide value from field15.
                    if(reader_res_msg.field23[0] == (byte)0x03) {
                        strCardInfo = strCardInfo + CommonUtil.padRight(CommonUtil.getSpcnByteArrByLength(reader_res_msg.header, 10, 1), 1 );
                        strCardInfo = strCardInfo + CommonUtil.padRight(CommonUtil.getSpcnByteArrByLength(reader_res_msg.header, 11, 1), 1);
                        strCardInfo = strCardInfo + CommonUtil.padRight(CommonUtil.getSpcnByteArrByLength(reader_res_msg.field11, 0, 2), 2); // 신용카드의 거래종류

                        if(iResultCode == 1) {
                            // Track Ⅱ data
                            int track2Len = SpcnNdk.getInstance().MakeEncTrackII(reader_res_msg.field17, reader_res_msg.len17, reader_res_msg.field21, 20, workBuf512, workBuf512.length);
                            strCardInfo = strCardInfo + CommonUtil.getStringTrackIIData(workBuf512, track2Len);
                        }
                        else{
                            // no track
                            strCardInfo = strCardInfo + CommonUtil.padRight("", 512); // Track Ⅱ data
                        }

                        // no icchip data
                        strCardInfo = strCardInfo + CommonUtil.padRight("", 512); // IC chip data

                        strCardInfo = strCardInfo + CommonUtil.padRight(CommonUtil.getSpcnByteArrByLength(reader_res_msg.field13, 0, reader_res_msg.len13), 37);
                        strCardInfo = strCardInfo + CommonUtil.padRight("", 5);
                        strCardInfo = strCardInfo + CommonUtil.padRight("", 512);
                        strCardInfo = strCardInfo + CommonUtil.padRight(CommonUtil.getSpcnByteArrByLength(reader_res_msg.field25, 0, reader_res_msg.len25), 1200);
                    }

                    if (reader_res_msg.field25[0] == (byte) 0x03) {
                        strCardInfo = strCardInfo + CommonUtil.padRight(CommonUtil.getSpcnByteArrByLength(reader_res_msg.header, 10, 1), 1);
                        strCardInfo = strCardInfo + CommonUtil.padRight(CommonUtil.getSpcnByteArrByLength(reader_res_msg.header, 11, 1), 1);
                        strCardInfo = strCardInfo + CommonUtil.padRight(CommonUtil.getSpcnByteArrByLength(reader_res_msg.field11, 0, 2), 2); // 신용카드의 거래종류

                        if(iResultCode == 1){
                            // Track Ⅱ data
                            int track2Len = SpcnNdk.getInstance().MakeEncTrackII(reader_res_msg.field17, reader_res_msg.len17, reader_res_msg.field21, 20, workBuf512, workBuf512.length);
                            strCardInfo = strCardInfo + CommonUtil.getStringTrackIIData(workBuf512, track2Len);
                        }
                        else{
                            // no track
                            strCardInfo = strCardInfo + CommonUtil.padRight("", 512); // Track Ⅱ data
                        }

                        // no icchip data
                        strCardInfo = strCardInfo + CommonUtil.padRight("", 512); // IC chip data

                        strCardInfo = strCardInfo + CommonUtil.padRight(CommonUtil.getSpcnByteArrByLength(reader_res_msg.field13, 0, reader_res_msg.len13), 37);
                        strCardInfo = strCardInfo + CommonUtil.padRight(CommonUtil.getSpcnByteArrByLength(reader_res_msg.field15, 0, reader_res_msg.len15), 5);
                        strCardInfo = strCardInfo + CommonUtil.padRight("", 512);
                        strCardInfo = strCardInfo + CommonUtil.padRight(CommonUtil.getSpcnByteArrByLength(reader_res_msg.field25, 0, reader_res_msg.len25), 1200);
                    }
                }
            }
            else{
                // 2782 = 1582 + 1200. Counting the Track II part as 512, 1+1+2+512+512+37+5+512
                // makes 1582.
                strCardInfo = strCardInfo + CommonUtil.padRight("", 2782);
            }
        }
        else if(iResultCode == 2 || iResultCode == 3){
            // Result 2 comes from a completed fallback and result 3 from a media-2 chip read. Both
            // use the chip-data layout.
            strCardInfo = strCardInfo + CommonUtil.padRight(CommonUtil.getSpcnByteArrByLength(reader_res_msg.field9, 0, reader_res_msg.len9), 2); // 응답코드

            if(CommonUtil.getSpcnByteArrByLength(reader_res_msg.field9, 0, 2).equals("00")){
                strCardInfo = strCardInfo + CommonUtil.padRight(CommonUtil.getSpcnByteArrByLength(reader_res_msg.header, 10, 1), 1 );
                strCardInfo = strCardInfo + CommonUtil.padRight(CommonUtil.getSpcnByteArrByLength(reader_res_msg.header, 11, 1), 1);
                // The data kind is fixed by the result: "02" for 2 and "03" for 3. It does not
                // come from field11, which here goes into the 37-wide slot.
                String dataType = (iResultCode == 2) ? "02" : "03";
                strCardInfo = strCardInfo + CommonUtil.padRight(CommonUtil.getSpcnByteArrByLength(dataType.getBytes(), 0, 2), 2); // 데이터 종류

                // In the S5/B5 layout, Track II comes from field15 with field19, not from field17
                // and field21 as in the layouts above.
                int track2Len = SpcnNdk.getInstance().MakeEncTrackII(reader_res_msg.field15, reader_res_msg.len15, reader_res_msg.field19, 20, workBuf512, workBuf512.length);
                strCardInfo = strCardInfo + CommonUtil.getStringTrackIIData(workBuf512,track2Len); // Track Ⅱ data

                // IC chip data;
                byte[] icChipBuf = new byte[GlobalVariable.MAX_DATA_SIZE];
                // The chip fields are copied out of reader_res_msg, flattened to plain bytes and
                // Base64-encoded without line breaks. The result is padded to 512.
                IC_CHIP_DATA.Init_IC_CHIP_DATA(ic_chip_data);
                IC_CHIP_DATA.Copy_IC_CHIP_DATA(ic_chip_data, reader_res_msg);
                int nLen = IC_CHIP_DATA.GetPlainIcChipData(ic_chip_data, icChipBuf);
                strCardInfo = strCardInfo + CommonUtil.padRight(SpcnBase64.encodeToString(icChipBuf, 0, nLen, android.util.Base64.NO_WRAP), 512);
                strCardInfo = strCardInfo + CommonUtil.padRight(CommonUtil.getSpcnByteArrByLength(reader_res_msg.field11, 0, reader_res_msg.len11), 37);
                // The 5-wide field35 is included for result 3 and for any S5 reply. A result 2
                // from a B5 reply gets blanks there.
                if(iResultCode == 3 || CommonUtil.getSpcnByteArrByLength(reader_res_msg.header, 4, 2).equals("S5")) {
                    strCardInfo = strCardInfo + CommonUtil.padRight(CommonUtil.getSpcnByteArrByLength(reader_res_msg.field35, 0, reader_res_msg.len35), 5);
                }
                else{
                    strCardInfo = strCardInfo + CommonUtil.padRight("", 5);
                }
                strCardInfo = strCardInfo + CommonUtil.padRight(CommonUtil.getSpcnByteArrByLength(reader_res_msg.field17, 0, reader_res_msg.len17), 512); //부가정보
            }
            else{
                // Failure padding of 1582 keeps the total at 1584 characters, the same as the
                // success layout.
                strCardInfo = strCardInfo + CommonUtil.padRight("", 1582);
            }
        }
        else if(iResultCode == 4){
            // Media 4 keeps the U-reply layout, with field11 as the data kind and blank Track II
            // and chip data.
            strCardInfo = strCardInfo + CommonUtil.padRight(CommonUtil.getSpcnByteArrByLength(reader_res_msg.field9, 0, reader_res_msg.len9), 2); // 응답코드

            if (CommonUtil.getSpcnByteArrByLength(reader_res_msg.field9, 0, 2).equals("00")) {
                strCardInfo = strCardInfo + CommonUtil.padRight(CommonUtil.getSpcnByteArrByLength(reader_res_msg.header, 10, 1), 1);
                strCardInfo = strCardInfo + CommonUtil.padRight(CommonUtil.getSpcnByteArrByLength(reader_res_msg.header, 11, 1), 1);
                strCardInfo = strCardInfo + CommonUtil.padRight(CommonUtil.getSpcnByteArrByLength(reader_res_msg.field11, 0, 2), 2); // 신용카드의 거래종류
                strCardInfo = strCardInfo + CommonUtil.padRight("", 512); // Track Ⅱ data
                strCardInfo = strCardInfo + CommonUtil.padRight("", 512); // IC chip data
                strCardInfo = strCardInfo + CommonUtil.padRight(CommonUtil.getSpcnByteArrByLength(reader_res_msg.field13, 0, reader_res_msg.len13), 37);
                strCardInfo = strCardInfo + CommonUtil.padRight(CommonUtil.getSpcnByteArrByLength(reader_res_msg.field23, 0, reader_res_msg.len23), 5);
                strCardInfo = strCardInfo + CommonUtil.padRight(CommonUtil.getSpcnByteArrByLength(reader_res_msg.field19, 0, reader_res_msg.len19), 512);
            }
            else {
                strCardInfo = strCardInfo + CommonUtil.padRight("", 1582);
            }
        }
        else if(iResultCode == 5){
            // Result 5 comes from response code A0. It is formatted like result 3 with data kind
            // "03", and since no success check is made, the A0 code itself is emitted.
            strCardInfo = strCardInfo + CommonUtil.padRight(CommonUtil.getSpcnByteArrByLength(reader_res_msg.field9, 0, reader_res_msg.len9), 2); // 응답코드
            strCardInfo = strCardInfo + CommonUtil.padRight(CommonUtil.getSpcnByteArrByLength(reader_res_msg.header, 10, 1), 1);
            strCardInfo = strCardInfo + CommonUtil.padRight(CommonUtil.getSpcnByteArrByLength(reader_res_msg.header, 11, 1), 1);
            strCardInfo = strCardInfo + CommonUtil.padRight(CommonUtil.getSpcnByteArrByLength(("03").getBytes(), 0, 2), 2); // 데이터 종류

            int track2Len = SpcnNdk.getInstance().MakeEncTrackII(reader_res_msg.field15, reader_res_msg.len15, reader_res_msg.field19, 20, workBuf512, workBuf512.length);
            strCardInfo = strCardInfo + CommonUtil.getStringTrackIIData(workBuf512,track2Len); // Track Ⅱ data

            // IC chip data;
            byte[] icChipBuf = new byte[GlobalVariable.MAX_DATA_SIZE];
            IC_CHIP_DATA.Init_IC_CHIP_DATA(ic_chip_data);
            IC_CHIP_DATA.Copy_IC_CHIP_DATA(ic_chip_data, reader_res_msg);
            int nLen = IC_CHIP_DATA.GetPlainIcChipData(ic_chip_data, icChipBuf);
            strCardInfo = strCardInfo + CommonUtil.padRight(SpcnBase64.encodeToString(icChipBuf, 0, nLen, android.util.Base64.NO_WRAP), 512);
            strCardInfo = strCardInfo + CommonUtil.padRight(CommonUtil.getSpcnByteArrByLength(reader_res_msg.field11, 0, reader_res_msg.len11), 37);
            strCardInfo = strCardInfo + CommonUtil.padRight(CommonUtil.getSpcnByteArrByLength(reader_res_msg.field35, 0, reader_res_msg.len35), 5);
            strCardInfo = strCardInfo + CommonUtil.padRight(CommonUtil.getSpcnByteArrByLength(reader_res_msg.field17, 0, reader_res_msg.len17), 512); //부가정보
        }
        else if(iResultCode == 6 || iResultCode == 7 || iResultCode == 8){
            // Results 6 to 8 come from codes A1 to A3. They emit the code, data kind "03", blank
            // Track II and chip data, and fields 13, 23 and 19.
            strCardInfo = strCardInfo + CommonUtil.padRight(CommonUtil.getSpcnByteArrByLength(reader_res_msg.field9, 0, reader_res_msg.len9), 2); // 응답코드
            strCardInfo = strCardInfo + CommonUtil.padRight(CommonUtil.getSpcnByteArrByLength(reader_res_msg.header, 10, 1), 1);
            strCardInfo = strCardInfo + CommonUtil.padRight(CommonUtil.getSpcnByteArrByLength(reader_res_msg.header, 11, 1), 1);
            strCardInfo = strCardInfo + CommonUtil.padRight(CommonUtil.getSpcnByteArrByLength(("03").getBytes(), 0, 2), 2); // 데이터 종류
            strCardInfo = strCardInfo + CommonUtil.padRight("", 512); // Track Ⅱ data
            strCardInfo = strCardInfo + CommonUtil.padRight("", 512); // IC chip data
            strCardInfo = strCardInfo + CommonUtil.padRight(CommonUtil.getSpcnByteArrByLength(reader_res_msg.field13, 0, reader_res_msg.len13), 37);
            strCardInfo = strCardInfo + CommonUtil.padRight(CommonUtil.getSpcnByteArrByLength(reader_res_msg.field23, 0, reader_res_msg.len23), 5);
            strCardInfo = strCardInfo + CommonUtil.padRight(CommonUtil.getSpcnByteArrByLength(reader_res_msg.field19, 0, reader_res_msg.len19), 512);
        }
        // The encrypted Track II bytes do not stay in the work buffer after the string is built.
        CommonUtil.ClearMemset(workBuf512);
        return strCardInfo;
    }

    private String makeCardInfoExResponseMsg(int iResultCode){

        // Extended layout used when mFuncId is 413. It handles B5 results (21) and RF results (22)
        // itself. For any other kind it pads the basic layout with blanks, which gives the same
        // 3338-character total as a result-21 string.
        String strCardInfo = "";
        byte[] workBuf512 = new byte[512];

        if (iResultCode < 0) {
            return strCardInfo;
        }

        // Buf 초기화
        Arrays.fill(workBuf512, (byte) 0x20);

        // On failure, 3336 spaces follow the 2-character code. That is 1582 + 1200 + 512 + 37 + 5,
        // matching the success layout below.
        if(iResultCode == 21){
            strCardInfo = strCardInfo + CommonUtil.padRight(CommonUtil.getSpcnByteArrByLength(reader_res_msg.field9, 0, reader_res_msg.len9), 2); // 응답코드

            if(CommonUtil.getSpcnByteArrByLength(reader_res_msg.field9, 0, 2).equals("00")){
                strCardInfo = strCardInfo + CommonUtil.padRight(CommonUtil.getSpcnByteArrByLength(reader_res_msg.header, 10, 1), 1 );
                // The media type decides whether chip data is included. Media 2 and 3 always
                // include it, and media 8 includes it only when field39 begins with C, Q, V, P, J,
                // A or U.
                String mediaType = CommonUtil.getSpcnByteArrByLength(reader_res_msg.header, 11, 1);
                strCardInfo = strCardInfo + CommonUtil.padRight(CommonUtil.getSpcnByteArrByLength(reader_res_msg.header, 11, 1), 1);
                strCardInfo = strCardInfo + CommonUtil.padRight(CommonUtil.getSpcnByteArrByLength(reader_res_msg.field37, 0, 2), 2); // 신용카드의 거래종류
                int track2Len = 0;
                // The data kind comes from field37 here, while field11 fills the 37-wide slot.
                // This differs from the basic layout.
                track2Len = SpcnNdk.getInstance().MakeEncTrackII(reader_res_msg.field15, reader_res_msg.len15, reader_res_msg.field19, 20, workBuf512, workBuf512.length);

                strCardInfo = strCardInfo + CommonUtil.getStringTrackIIData(workBuf512,track2Len); // Track Ⅱ data

                // IC chip data;
                if (("2".equals(mediaType) || "3".equals(mediaType))
                        || ("8".equals(mediaType) && ("C".equals(new String(reader_res_msg.field39).substring(0, 1)) || "Q".equals(new String(reader_res_msg.field39).substring(0, 1)) || "V".equals(new String(reader_res_msg.field39).substring(0, 1)) || "P".equals(new String(reader_res_msg.field39).substring(0, 1)) || "J".equals(new String(reader_res_msg.field39).substring(0, 1)) || "A".equals(new String(reader_res_msg.field39).substring(0, 1)) || "U".equals(new String(reader_res_msg.field39).substring(0, 1)))))
                {
                    byte[] icChipBuf = new byte[GlobalVariable.MAX_DATA_SIZE];
                    IC_CHIP_DATA.Init_IC_CHIP_DATA(ic_chip_data);
                    IC_CHIP_DATA.Copy_IC_CHIP_DATA(ic_chip_data, reader_res_msg);
                    int nLen = IC_CHIP_DATA.GetPlainIcChipData(ic_chip_data, icChipBuf);
                    strCardInfo = strCardInfo + CommonUtil.padRight(SpcnBase64.encodeToString(icChipBuf, 0, nLen, android.util.Base64.NO_WRAP), 512);
                }
                else
                {
                    strCardInfo = strCardInfo + CommonUtil.padRight("", 512);
                }

                strCardInfo = strCardInfo + CommonUtil.padRight(CommonUtil.getSpcnByteArrByLength(reader_res_msg.field11, 0, reader_res_msg.len11), 37);
                strCardInfo = strCardInfo + CommonUtil.padRight(CommonUtil.getSpcnByteArrByLength(reader_res_msg.field35, 0, reader_res_msg.len35), 5);
                strCardInfo = strCardInfo + CommonUtil.padRight(CommonUtil.getSpcnByteArrByLength(reader_res_msg.field17, 0, reader_res_msg.len17), 512); // 부가정보
                // After field39 (1200 wide), a second Track II block is built from field43 with
                // field45 and 45 when both lengths are positive, followed by field41 (37 wide) and
                // field47 (5 wide).
                strCardInfo = strCardInfo + CommonUtil.padRight(CommonUtil.getSpcnByteArrByLength(reader_res_msg.field39, 0, reader_res_msg.len39), 1200);
                if(reader_res_msg.len43 > 0 && reader_res_msg.len45 > 0) {
                    byte[] track2Buf = new byte[512];
                    track2Len = SpcnNdk.getInstance().MakeEncTrackII(reader_res_msg.field43, reader_res_msg.len43, reader_res_msg.field45, 45, track2Buf, track2Buf.length);
                    strCardInfo = strCardInfo + CommonUtil.getStringTrackIIData(track2Buf, track2Len);
                }
                else{
                    strCardInfo = strCardInfo + CommonUtil.padRight("", 512);
                }
                strCardInfo = strCardInfo + CommonUtil.padRight(CommonUtil.getSpcnByteArrByLength(reader_res_msg.field41, 0, reader_res_msg.len41), 37);
                strCardInfo = strCardInfo + CommonUtil.padRight(CommonUtil.getSpcnByteArrByLength(reader_res_msg.field47, 0, reader_res_msg.len47), 5);
            }
            else{
                strCardInfo = strCardInfo + CommonUtil.padRight("", 3336);
            }
        }
        else if(iResultCode == 22){
            // The RF result header is fixed: code "00", the caller's transaction type, media "8"
            // and data kind "05". It does not come from the frame.
            strCardInfo = strCardInfo + CommonUtil.padRight("00", 2); //응답코드
            strCardInfo = strCardInfo + CommonUtil.padRight(mIcTranType, 1);
            strCardInfo = strCardInfo + CommonUtil.padRight("8", 1);
            strCardInfo = strCardInfo + CommonUtil.padRight("05", 2);
            // Track II is built from fields 3 and 5 only when both lengths are positive, and is
            // otherwise 512 spaces. A second block later uses fields 7 and 9 the same way.
            if(rf_res_msg.len3 > 0 && rf_res_msg.len5 > 0) {
                strCardInfo = strCardInfo + CommonUtil.padRight(rf_res_msg.GetTrackIIData(mContext, rf_res_msg.field3, rf_res_msg.len3, rf_res_msg.field5, rf_res_msg.len5), 512);
            }
            else{
                strCardInfo = strCardInfo + CommonUtil.padRight("", 512);
            }

            // RF IC CHIP 정보 있음
            boolean hasIcChip = true;
            // Chip data is included only when field2 begins with C, Q, v, p, j, a or u. The
            // comparison is case-sensitive, and a match passes field2 through GetToUpperString
            // before use.
            if(rf_res_msg.field2.substring(0, 1).compareTo("C") != 0
                    && rf_res_msg.field2.substring(0, 1).compareTo("Q") != 0
                    && rf_res_msg.field2.substring(0, 1).compareTo("v") != 0
                    && rf_res_msg.field2.substring(0, 1).compareTo("p") != 0
                    && rf_res_msg.field2.substring(0, 1).compareTo("j") != 0
                    && rf_res_msg.field2.substring(0, 1).compareTo("a") != 0
                    && rf_res_msg.field2.substring(0, 1).compareTo("u") != 0)
            {
                hasIcChip = false;
            }
            else{
                rf_res_msg.field2 = CommonUtil.GetToUpperString(rf_res_msg.field2, 1);
            }

            if(hasIcChip)
            {
                // Uses a fresh IC_CHIP_DATA filled from the RF message, so the reader-side
                // ic_chip_data field is left untouched.
                byte[] icChipBuf = new byte[GlobalVariable.MAX_DATA_SIZE];
                IC_CHIP_DATA data = new IC_CHIP_DATA();
                int nLen2 = 0;
                Arrays.fill(icChipBuf, (byte) 0x00);
                IC_CHIP_DATA.Init_IC_CHIP_DATA(data);
                rf_res_msg.Copy_RF_IC_CHIP_DATA(data, rf_res_msg);
                nLen2 = IC_CHIP_DATA.GetPlainIcChipData(data, icChipBuf);
                strCardInfo = strCardInfo + CommonUtil.padRight(SpcnBase64.encodeToString(icChipBuf, 0, nLen2, android.util.Base64.NO_WRAP), 512);
            }
            else{
                strCardInfo = strCardInfo + CommonUtil.padRight("", 512);
            }

            strCardInfo = strCardInfo + CommonUtil.padRight(rf_res_msg.field4,37);

            strCardInfo = strCardInfo + CommonUtil.padRight(rf_res_msg.field6, 5);

            // RF카드거래시 부가정보
            String icChipInfo = hasIcChip ? rf_res_msg.field17 : rf_res_msg.field12;

            // The extra-value slot stays blank unless the branch below fills it. The chip-info
            // text goes into the 1200-wide field after field2.
            String rfAddValue = "";
            if(!hasIcChip)
            {
                // For a non-chip field2 starting with "D" and a field12 starting with "0003",
                // characters 4 to 10 become the extra value and the chip-info text is dropped. For
                // example, "0003ABCDEFGH" yields "ABCDEFG".
                if(rf_res_msg.field2.startsWith("D") && icChipInfo.startsWith("0003")){
                    rfAddValue = icChipInfo.substring(4, 11);
                    icChipInfo = "";
                }

                // A non-blank field11 is appended to the non-chip info with the prefix "0004".
                if(!rf_res_msg.field11.trim().isEmpty()){
                    icChipInfo += "0004" + rf_res_msg.field11;
                }
            }
            strCardInfo = strCardInfo + CommonUtil.padRight(rfAddValue, 512);

            // 개별사 거래정보
            strCardInfo = strCardInfo + CommonUtil.padRight(rf_res_msg.field2+icChipInfo, 1200);

            if(rf_res_msg.len7 > 0 && rf_res_msg.len9 > 0) {
                strCardInfo = strCardInfo + CommonUtil.padRight(rf_res_msg.GetTrackIIData(mContext, rf_res_msg.field7, rf_res_msg.len7, rf_res_msg.field9, rf_res_msg.len9), 512);
            }
            else{
                strCardInfo = strCardInfo + CommonUtil.padRight("", 512);
            }
            strCardInfo = strCardInfo + CommonUtil.padRight(rf_res_msg.field8, 37);
            strCardInfo = strCardInfo + CommonUtil.padRight(rf_res_msg.field10, 5);
        }
        else{
            // Result kinds from the basic layout are extended here. 1584-character layouts get the
            // 1200-wide blank that result 1 already has. All then get 512 + 37 + 5 blanks, so 1584
            // becomes 3338 and result 1's 2784 also becomes 3338.
            strCardInfo = makeCardInfoResponseMsg(iResultCode);

            if(!strCardInfo.isEmpty()){
                // getBytes counts bytes in the default charset. The check therefore matches the
                // 1584 layouts only while every field is single-byte text.
                if(strCardInfo.getBytes().length == 1584){
                    strCardInfo = strCardInfo + CommonUtil.padRight("", 1200);
                }
                strCardInfo = strCardInfo + CommonUtil.padRight("", 512);
                strCardInfo = strCardInfo + CommonUtil.padRight("", 37 );
                strCardInfo = strCardInfo + CommonUtil.padRight("", 5 );
            }
        }
        CommonUtil.ClearMemset(workBuf512);
        return strCardInfo;
    }

    private void doSelectApplicationCard(READER_RES_MSG readerResMsg){
        // 약간의 지연시간 발생.
        Handler handler = new Handler(Looper.getMainLooper());
        // The dialog is built on the main looper 100 ms later, because the caller is the
        // background task thread.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Gets the U3 message itself, so the dialog reads its choices from the frame that
                // prompted it.
                SelectCardApplicationDialog mApplicationDialog = new SelectCardApplicationDialog(mContext, "카드 Application 선택", readerResMsg) {
                    @Override
                    protected void onSelectedItem(String selectedItem) {
                        // Clearing the flag lets polling resume, and the U3 answer with the chosen
                        // item is sent right after. If sending fails, the transaction stops
                        // through stopTran.
                        mRunSelectIcCard = 0;
                        int ret =IcReaderCommUtil.RequestU3Reader_NoRead(serialCommCls, "0", "2", "00", selectedItem);
                        if(ret < 0){
                            stopTran();
                        }
                    }

                    @Override
                    protected void onCancelled() {
                        // Cancelling also clears the pause and then stops. The task's next pass
                        // then ends with -118, closes the port and reports.
                        mRunSelectIcCard = 0;
                        stopTran();
                    }
                };

                // 다이얼로그 표시
                mApplicationDialog.show();
            }
        }, 100);
    }

    private void doInputPasswd(READER_RES_MSG readerResMsg)
    {
        // m_retryPin is still 0 on the first prompt because the loop increments it after this
        // call.
        if(m_retryPin == 0){
            mPinInputViewMsg = "비밀번호 입력";
        }
        else{
            mPinInputViewMsg = "비밀번호 재입력";
        }

        // A field9 of "1" selects PIN type 1, whose answer carries the key data and encrypted PIN.
        // Any other value selects type 2, whose answer carries only the status.
        String strEncType = CommonUtil.getSpcnByteArrByLength(readerResMsg.field9, 0, readerResMsg.len9);
        if(strEncType.equals("1")){
            mPinType = 1;
        }
        else {
            mPinType = 2;
        }

        mCardNum = CommonUtil.getSpcnByteArrByLength(readerResMsg.field11, 0, readerResMsg.len11);
        // Masked digits become zeros, so "1234****5678" becomes "123400005678". This value is
        // passed to the PIN entry as input_pin_block and is later used by checkPinData.
        mCardNum = mCardNum.replace("*", "0");

        // Sign-pad port states 2 and 3 route PIN entry through the sign pad, tagged with function
        // ID 603. Anything else starts the kiosk PIN activity, tagged 303. Both report to a new
        // MessageReceiver, with a maximum length of 8.
        if(CommonUtil.checkSignPadPortInfo() == 2 || CommonUtil.checkSignPadPortInfo() == 3)
        {
            alertMessage("싸인패드 비밀번호 입력중");
            String signPadPort = SpcnIni.read("CONFIG", "SIGNPAD_SERIAL_PORT");
            String signPadBaudRate = SpcnIni.read("CONFIG", "SIGNPAD_SERIAL_BAUDRATE");

            // Marks the sign pad busy until MessageReceiver gets the 603 result and clears the
            // flag.
            GlobalVariable.mIsRunSignPad = true;
            SignPad_Pin mSignPad_Pin = new SignPad_Pin(new MessageReceiver(),serialCommCls, signPadPort, signPadBaudRate, 603);
            mSignPad_Pin.startPin_NoInit(mPinInputViewMsg, mCardNum, 8);
        }
        else {
            Intent intent = new Intent(mContext, Kiosk_Pin.class);
            intent.putExtra("Receiver", new MessageReceiver()); // 결과 수신용 리시버
            intent.putExtra("funcId", 303);
            intent.putExtra("titleMsg", "비밀번호");
            intent.putExtra("descMsg", mPinInputViewMsg);
            intent.putExtra("input_pin_block", mCardNum);
            intent.putExtra("maxLen", 8);
            mContext.startActivity(intent);
        }

    }

    private class MessageReceiver extends ResultReceiver {
        public MessageReceiver() {
            // With a null Handler, onReceiveResult runs on whichever thread calls send, not on the
            // main thread.
            super(null);
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            // The function ID in the bundle tells the sign-pad result (603) from the kiosk result
            // (303). Other IDs are ignored except for display messages.
            int funcId = resultData.getInt("SIGNPAD_FUNCTION_ID");
            int msgType = resultData.getInt("MSG_TYPE");

            if (msgType == 0) {
                String result = resultData.getString("RESULT_DATA");
                int iRet = 0;

                if(funcId == 603) {
                    GlobalVariable.mIsRunSignPad = false;
                }

                // 비밀번호 입력
                if(funcId == 603
                        || funcId == 303){

                    // A positive result is checked by decrypting it. A non-empty PIN gives status
                    // "0" and an empty one gives "2". Any non-positive resultCode leads to the
                    // stop below, so only positive results reach the U4 answer.
                    String result3;
                    if (resultCode > 0) {
                        iRet = checkPinData(result, mCardNum);
                        result3 = (iRet == 1) ? "0" : "2";
                    } else {
                        result3 = (resultCode == -89) ? "2" : "1";
                    }

                    if(resultCode <= 0 || result3.equals("1")){
                        mRunPasswdIcCard = 0;
                        stopTran();
                        return;
                    }

                    // The pause is cleared before U4 is sent, so the task is polling again when
                    // the reader replies. The empty-read count restarts for that wait.
                    mRunPasswdIcCard = 0;
                    rcv_null_data_cnt = 0;  // 미수신 카운트 초기화
                    int serialRet = 0;
                    // PIN type 1 sends the card number, the global working key index and key, the
                    // encrypted PIN and the status. Type 2 sends blanks plus the status. A
                    // non-positive send result stops the transaction.
                    if(mPinType == 1){
                        serialRet = IcReaderCommUtil.RequestU4Reader_NoRead(serialCommCls, "0", "2", "00", mCardNum, GlobalVariable.G_WORKING_KEY_IDX, GlobalVariable.G_WORKING_KEY, result, result3);
                        if(serialRet <= 0){
                            stopTran();
                            return;
                        }
                    }
                    else{
                        serialRet = IcReaderCommUtil.RequestU4Reader_NoRead(serialCommCls, "0", "2", "00", "", "", "", "",  result3);
                        if(serialRet <= 0){
                            stopTran();
                            return;
                        }
                    }
                    alertMessage("카드 정보 수신중");

                    // For PIN type 2, the returned data replaces the card number used later for
                    // the "PASS" field17 entry.
                    if(mPinType == 2)
                    {
                        // 카드번호 업데이트 한다
                        mCardNum = result;
                    }
                }
            }
            else if (msgType == 1) {
                // Display messages from the PIN entry are passed on to this object's receiver
                // through alertMessage.
                String msg = resultData.getString("SHOW_MSG");
                alertMessage(msg);
            }
        }
    }

    private int checkPinData(String encPin, String cardNum){
        // Returns 1 when decryption leaves a non-empty string in the buffer and 0 otherwise. The
        // plain PIN is cleared from the buffer before returning.
        int iRet = 0;
        byte[] origPin = new byte[1024];

        // The encrypted block and the card number are passed as default-charset bytes. For PIN
        // type 2, mCardNum at this point still holds the prompt's card number.
        SpcnNdk.getInstance().DecryptPinBlock(origPin, encPin.getBytes(), cardNum.getBytes());
        iRet = (CommonUtil.getSpcnByteArrToString(origPin, 0, origPin.length).length() > 0) ? 1 : 0;

        CommonUtil.ClearMemset(origPin);
        return iRet;
    }
}
