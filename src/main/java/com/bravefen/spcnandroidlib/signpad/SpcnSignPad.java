/*
 * Drives a serial-attached sign pad and card reader for a host app. Most public Proc methods first
 * claim the shared GlobalVariable.mIsRunSignPad flag, then do their work and report back. Short
 * exchanges open the port through SignPadCommUtil, send one request and close the port again; they
 * either return an int code or pass the code and reply text to doFinish. Longer exchanges give a
 * MessageReceiver to SignPad_Sign, SignPad_Pin, SignPad_Rf or SpcnReader_KeyDownload and return at
 * once; the result arrives later through onReceiveResult, which calls doFinish. doFinish clears
 * the flag, logs the outcome and notifies the listener with the function id fixed at construction.
 */
package com.bravefen.spcnandroidlib.signpad;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.Log;
import android.util.Pair;

import com.bravefen.spcnandroidlib.common.CommonUtil;
import com.bravefen.spcnandroidlib.common.ErrorCode;
import com.bravefen.spcnandroidlib.common.GlobalVariable;
import com.bravefen.spcnandroidlib.common.SerialCommCls;
import com.bravefen.spcnandroidlib.common.SpcnConstants;

import java.util.Arrays;

/**
 * One instance holds one port setting and one SerialCommCls. Calls must not overlap: while the
 * shared flag is set, a second call is rejected with -162 until the running one reaches doFinish
 * or returns, or until ProcSpcnSignPadCancel clears the flag.
 */
public class SpcnSignPad {

    /**
     * Receives progress text from alertMessage and final results from doFinish. It is read at the
     * moment of each call, so a listener swapped in with ChangeListener during an operation gets
     * that operation's result.
     */
    private SpcnConstants.SpcnEventListener mSpcnListener;
    private Context                     mContext;
    /**
     * Built once in the constructor and reused by every open/close pair. The Pin, Rf and key
     * download helpers get it; the Sign activity gets only the port strings.
     */
    private SerialCommCls serialCommCls;

    /**
     * Caller-supplied function id. doFinish uses it to choose masking (603, 604, 675) and returns
     * it to the listener, and SignPad_Pin and SignPad_Rf receive it as well.
     */
    private int     mFuncId;
    /**
     * Port name and baud rate strings are passed unchanged to every open call and into the Sign
     * activity intent.
     */
    private String  mPortNum;
    private String  mPortBaudRate;

    /**
     * SpcnSignPad 인스턴스를 생성한다.
     *
     * @param context   : 생성하는 context
     * @param listener  : 이벤트 리스너
     * @param connType  : 접속정보를 가져오기 위해서
     * @param func_id   : SignPad 기능아이디
     * @param port_num  : SignPad 접속포트
     * @param port_baud : SignPad 접속 보레이트
     */
    public SpcnSignPad(Context context, SpcnConstants.SpcnEventListener listener, int connType, int func_id, String port_num, String port_baud)
    {
        mContext        = context;
        mSpcnListener       = listener;
        mFuncId         = func_id;
        mPortNum        = port_num;
        mPortBaudRate   = port_baud;
        // connType is used only here, to build the serial channel; it is not stored.
        serialCommCls = new SerialCommCls(mContext, connType);

    }

    /**
     * 이벤트 리스너를 변경하는 메소드
     * @param new_listener : 새로운 이벤트 리스너
     */
    public void ChangeListener(SpcnConstants.SpcnEventListener new_listener)
    {
        // Only the field is replaced; nothing running is restarted or told about the change.
        mSpcnListener = new_listener;
    }

    /**
     * SignPad Open 함수
     */
    public void ProcSpcnSignPadInit()
    {
        // Check-and-claim of the busy flag shared by all instances. When it is already set, the
        // call ends at once through doFinish with -162, so the listener is told.
        if (GlobalVariable.mIsRunSignPad)
        {
            doFinish(-162, "");
            return;
        }
        else
            GlobalVariable.mIsRunSignPad = true;

        // Opens with a final argument of 1 and treats a positive return as success. On success the
        // port is closed again right away, so the call only checks that the pad can be opened.
        int nRet = SignPadCommUtil.Open_SignPad(serialCommCls, mPortNum, mPortBaudRate, 1);
        if (nRet > 0)
        {
            try {
                // Waits 100 ms between the successful open and the close. An interruption is
                // ignored, so the close still happens.
                Thread.sleep(100);
            } catch (InterruptedException e) { }
            SignPadCommUtil.Close_SignPad(serialCommCls);
        }
        // The open result itself is reported: positive on success, otherwise whatever Open_SignPad
        // returned.
        doFinish(nRet, "");
    }

    /**
     * SignPad 서명 액티비티 실행 메소드
     */
    public void ProcSpcnSignPadSign()
    {
        CommonUtil.PrintLogcat("O2VCAT", "Start ProcSpcnSignPadSign");

        if (GlobalVariable.mIsRunSignPad)
        {
            doFinish(-162, "");
            return;
        }
        else
            GlobalVariable.mIsRunSignPad = true;

        if (mContext != null)
        {
            // The activity gets the port strings rather than serialCommCls. It reports back
            // through the ResultReceiver extra, which can travel in an Intent because
            // ResultReceiver is Parcelable.
            Intent intent = new Intent(mContext, SignPad_Sign.class);
            MessageReceiver messageReceiver = new MessageReceiver();
            intent.putExtra("Receiver", messageReceiver);
            intent.putExtra("PortNum", mPortNum);
            intent.putExtra("PortBaudRate", mPortBaudRate);
            // Directory and base name for the signature image, handed to the activity.
            intent.putExtra("bmpPath", mContext.getFilesDir().getPath());       //SDCard 사용 안함
            intent.putExtra("bmpName", "spcnsign");

            CommonUtil.PrintLogcat("O2VCAT", "Start SignPad_Sign Activity");
            // Returns right after starting the activity. The flag stays claimed until the receiver
            // delivers a MSG_TYPE 0 result and doFinish runs.
            mContext.startActivity(intent);
        }
    }

    /**
     * SignPad 비밀번호 입력 실행 메소드
     * @param title : SignPad 화면에 표시할 문자열
     */
    public void ProcSpcnSignPadPin(String title, String pintype, int keypadtype)
    {
        if (GlobalVariable.mIsRunSignPad)
        {
            doFinish(-162, "");
            return;
        }
        else
            GlobalVariable.mIsRunSignPad = true;

        // Each call gets a fresh MessageReceiver, so the result of this request reaches doFinish
        // through its own receiver. The method returns without waiting for the PIN entry.
        SignPad_Pin sPin = new SignPad_Pin(new MessageReceiver(), serialCommCls, mPortNum, mPortBaudRate, mFuncId);
        sPin.startPin(title, pintype, keypadtype);
    }

    /**
     * SignPad 메시지 입력 실행 메소드
     * @param title : SignPad 화면에 표시할 문자열
     */
    public void ProcSpcnSignPadMsg(String title, int keypadtype, int pintype)
    {
        if (GlobalVariable.mIsRunSignPad)
        {
            doFinish(-162, "");
            return;
        }
        else
            GlobalVariable.mIsRunSignPad = true;

        SignPad_Pin sPin = new SignPad_Pin(new MessageReceiver(), serialCommCls, mPortNum, mPortBaudRate, mFuncId);
        // Same flow as ProcSpcnSignPadPin but through startMsg. Note that keypadtype and pintype
        // come in the opposite order to the PIN method.
        sPin.startMsg(title, keypadtype, pintype);
    }

    /**
     * SignPad 정보 요청 함수
     * @param recvBuf : 수신된 결과값
     * @return : 0보다 크면 성공, 0보다 같거나 작으면 실패 (에러코드 )
     */
    public int ProcSpcnSignPadInfo(byte[] recvBuf)
    {
        // Synchronous variant. A busy pad is reported only through the return value -162; neither
        // doFinish nor the listener is involved.
        if (GlobalVariable.mIsRunSignPad)
        {
            return -162;
        }
        else
            GlobalVariable.mIsRunSignPad = true;

        int nRet = -1;
        // Opens with 5. The AA request runs only when the open returns a positive value, and the
        // close follows it in that case.
        nRet = SignPadCommUtil.Open_SignPad(serialCommCls, mPortNum, mPortBaudRate, 5);
        if (nRet > 0)
        {
            // nRet is replaced by the AA result, so a positive return means recvBuf holds the
            // reply. recvBuf must be large enough for whatever the request writes.
            nRet = SignPadCommUtil.RequestAAReader(serialCommCls, recvBuf);
            SignPadCommUtil.Close_SignPad(serialCommCls);
        }

        // Cleared here directly, because this path never calls doFinish.
        GlobalVariable.mIsRunSignPad = false;

        return nRet;
    }


    /**
     * SignPad 고객확인 질문 메소드
     *
     * @param QuestionType  : 고객확인 질문분류
     * @param QuestionID    : 고객확인 질문번호
     * @param QuestionBuf1  : 고객 질문 문구
     * @param AnswerBuf1    : 고객 보기 문구1
     * @param AnswerBuf2    : 고객 보기 문구2
     * @param AnswerBuf3    : 고객 보기 문구3
     * @param AnswerBuf4    : 고객 보기 문구4
     * @param AnswerBuf5    : 고객 보기 문구5
     * @param AnswerLen     : MINLENGTH
     * @param DigitLen      : MAXLENGTH
     * @param DefaultBuff   : DEFAULTVALUE
     */
    public void ProcSpcnSignPadCustomerQuestion(int QuestionType, int QuestionID, String QuestionBuf1,  String AnswerBuf1, String AnswerBuf2, String AnswerBuf3, String AnswerBuf4, String AnswerBuf5, int AnswerLen, int DigitLen, String DefaultBuff)
    {
        if (GlobalVariable.mIsRunSignPad)
        {
            doFinish(-162, "");
            return;
        }
        else
            GlobalVariable.mIsRunSignPad = true;

        SignPad_Pin sPin = new SignPad_Pin(new MessageReceiver(), serialCommCls, mPortNum, mPortBaudRate, mFuncId);
        // All eleven arguments go to SignPad_Pin unchanged; the answer arrives later through the
        // receiver.
        sPin.startCustomerQuestion(QuestionType, QuestionID , QuestionBuf1, AnswerBuf1 , AnswerBuf2 , AnswerBuf3 , AnswerBuf4 , AnswerBuf5 , AnswerLen , DigitLen , DefaultBuff );
    }

    /**
     * SignPad 본인인증정보 요청 함수
     */
    public void ProcSpcnSignPadDongleLogon(String EscrowYn, String Pin, String Track, String Data)
    {
        // respData stays empty on every failure path. doFinish then logs the ErrorCode message for
        // nRet instead of data.
        String	respData 	= "";

        byte[] spcnByteRecvBuffer 	= new byte[4096];
        // Zero-filled so that any byte the reply does not reach reads as 0 when fields are cut at
        // fixed offsets.
        Arrays.fill(spcnByteRecvBuffer, (byte)0);

        if (GlobalVariable.mIsRunSignPad)
        {
            doFinish(-162, "");
            return;
        }
        else
            GlobalVariable.mIsRunSignPad = true;

        int nRet = SignPadCommUtil.Open_SignPad(serialCommCls, mPortNum, mPortBaudRate, 3);
        if (nRet > 0)
        {
            // nReadLen is the number of reply bytes. The fields below are taken at fixed offsets,
            // so they assume a reply at least that long.
            int nReadLen = SignPadCommUtil.RequestE2Reader(serialCommCls, EscrowYn, Pin, Track, Data, spcnByteRecvBuffer);
            if (nReadLen > 0)
            {
                // Bytes 5 and 6 carry the two-character status. Only "00" counts as success; any
                // other status gives -1.
                if (CommonUtil.getSpcnByteArrByLength(spcnByteRecvBuffer, 5, 2).equals("00"))//성공
                {
                    respData = "";
                    // Six fixed fields are copied back to back: 2 bytes at 5, 20 at 8, 16 at 29,
                    // 10 at 46, 6 at 57 and 2 at 64. The single byte between neighbours (7, 28,
                    // 45, 56, 63, 66) is skipped. For example, the field at 8 with length 20 ends
                    // at 27, and the next field starts at 29.
                    respData += CommonUtil.getSpcnByteArrByLength(spcnByteRecvBuffer, 5, 2); respData += CommonUtil.getSpcnByteArrByLength(spcnByteRecvBuffer, 8, 20); respData += CommonUtil.getSpcnByteArrByLength(spcnByteRecvBuffer, 29, 16);
                    respData += CommonUtil.getSpcnByteArrByLength(spcnByteRecvBuffer, 46, 10); respData += CommonUtil.getSpcnByteArrByLength(spcnByteRecvBuffer, 57, 6);  respData += CommonUtil.getSpcnByteArrByLength(spcnByteRecvBuffer, 64, 2);
                    String strTmp = "";
                    try{
                        // The last field runs from offset 67 up to the first 0x03 within nReadLen
                        // and goes through padRight with width 40. If a step throws, the catch
                        // appends padRight of strTmp as it stands, which is still empty when the
                        // search or copy failed.
                        int pos1 = CommonUtil.Search_Pos(spcnByteRecvBuffer, 67, nReadLen, (char) 0x03);
                        strTmp = CommonUtil.getSpcnByteArrByLength(spcnByteRecvBuffer, 67, pos1 - 67);
                        respData += CommonUtil.padRight(strTmp, 40);
                    } catch (Exception e) {
                        respData += CommonUtil.padRight(strTmp, 40);
                    }

                    // The success code is the length of the assembled text, not nReadLen. If each
                    // piece has its requested width, it is 2+20+16+10+6+2+40 = 96.
                    nRet = respData.length();
                }
                else
                {
                    nRet = -1;
                }
            }
            else
            {
                // A non-positive read count maps to -83. The port is still closed below whenever
                // the open succeeded.
                nRet = -83;
            }
            SignPadCommUtil.Close_SignPad(serialCommCls);
        }
        // After a failed open, nRet still holds the open's own code and respData is empty.
        doFinish(nRet, respData);
    }

    /**
     * SignPad 리더 SAM ID 요청 함수
     * @return : 0보다 크면 성공, 0보다 같거나 작으면 실패 (에러코드 )
     */
    public int ProcSpcnSignPadRF_GetSamId(String Samid, int Slot, byte[] SecCd)
    {
        if (GlobalVariable.mIsRunSignPad)
        {
            // Busy is reported only as the return value here, as in the other int-returning
            // methods.
            return -162;
        }
        else
            GlobalVariable.mIsRunSignPad = true;

        int nRet = -1;
        nRet = SignPadCommUtil.Open_SignPad(serialCommCls, mPortNum, mPortBaudRate, 5);
        if (nRet > 0)
        {
            // SecCd is passed as the request buffer, so the reply is written straight into the
            // caller's array.
            nRet = SignPadCommUtil.Request80Reader(serialCommCls, Samid, Slot, SecCd);
            SignPadCommUtil.Close_SignPad(serialCommCls);
        }
        else if (nRet < -2000)
        {

        }
        else
        {
            nRet = -208;
        }

        // Reset directly because doFinish is not used on this path.
        GlobalVariable.mIsRunSignPad = false;

        return nRet;
    }

    /**
     * SignPad 리더 캐쉬비 적립/사용 거래요청 함수
     * @return : 성공 시 1, 실패 시 에러코드
     */
    public int ProcSpcnSignPadRF_Start(String Samid, int Slot, byte[] nBuf1Data, byte[] nBuf2Data, byte[] nBuf3Data)
    {
        if (GlobalVariable.mIsRunSignPad)
        {
            return -162;
        }
        else
            GlobalVariable.mIsRunSignPad = true;

        int nRet = -1;
        byte[] SignPadbyteRecvBuffer  = new byte[GlobalVariable.MAX_DATA_SIZE];
        Arrays.fill(SignPadbyteRecvBuffer, (byte)0);

        // Uses the NoInit open with 3, unlike the Info path, which calls Open_SignPad.
        nRet = SignPadCommUtil.Open_SignPad_NoInit(serialCommCls, mPortNum, mPortBaudRate, 3);
        if (nRet > 0)
        {
            // The AA reply fills two caller buffers: 30 bytes from offset 90 into nBuf1Data and 20
            // bytes from offset 10 into nBuf2Data. arraycopy throws IndexOutOfBoundsException if
            // either target is shorter.
            nRet = SignPadCommUtil.RequestAAReader(serialCommCls, SignPadbyteRecvBuffer);
            if (nRet > 0)
            {
                System.arraycopy(SignPadbyteRecvBuffer, 90, nBuf1Data, 0, 30);
                System.arraycopy(SignPadbyteRecvBuffer, 10, nBuf2Data, 0, 20);
                // The buffer is zeroed before reuse, so leftover AA bytes cannot be read as part
                // of the 80 reply.
                Arrays.fill(SignPadbyteRecvBuffer, (byte)0);
                // Here the 80 request writes into the local buffer, unlike
                // ProcSpcnSignPadRF_GetSamId, where the caller's SecCd is passed directly.
                nRet = SignPadCommUtil.Request80Reader(serialCommCls, Samid, Slot, SignPadbyteRecvBuffer);
                if (nRet > 0)
                {
                    // 16 bytes from offset 1 go to nBuf3Data. Success is then normalised to 1,
                    // whatever the positive count was.
                    System.arraycopy(SignPadbyteRecvBuffer, 1, nBuf3Data, 0, 16);
                    nRet = 1;
                }
                else if (nRet < -2000)
                {

                }
                else
                {
                    nRet = -208;
                }
            }
            SignPadCommUtil.Close_SignPad(serialCommCls);
        }

        GlobalVariable.mIsRunSignPad = false;

        return nRet;

    }

    /**
     * SignPad 리더 캐쉬비 적립/사용 거래요청 함수
     * @return : 성공 시 1, 실패 시 에러코드
     */
    public int ProcSpcnSignPadRF_Operation(String Samid, int Slot, byte[] nBuf1Data, byte[] nBuf2Data, byte[] nBuf3Data)
    {
        if (GlobalVariable.mIsRunSignPad)
        {
            return -162;
        }
        else
            GlobalVariable.mIsRunSignPad = true;

        int nRet = -1;
        byte[] SignPadbyteRecvBuffer  = new byte[GlobalVariable.MAX_DATA_SIZE];
        Arrays.fill(SignPadbyteRecvBuffer, (byte)0);

        // Same sequence as ProcSpcnSignPadRF_Start: open, AA, the same three buffer copies, then
        // 80. The difference is that a non-positive 80 result is returned as is, with no -208
        // mapping.
        nRet = SignPadCommUtil.Open_SignPad_NoInit(serialCommCls, mPortNum, mPortBaudRate, 3);
        if (nRet > 0)
        {
            nRet = SignPadCommUtil.RequestAAReader(serialCommCls, SignPadbyteRecvBuffer);
            if (nRet > 0)
            {
                System.arraycopy(SignPadbyteRecvBuffer, 90, nBuf1Data, 0, 30);
                System.arraycopy(SignPadbyteRecvBuffer, 10, nBuf2Data, 0, 20);
                Arrays.fill(SignPadbyteRecvBuffer, (byte)0);
                nRet = SignPadCommUtil.Request80Reader(serialCommCls, Samid, Slot, SignPadbyteRecvBuffer);
                if (nRet > 0)
                {
                    // nBuf3Data must hold 16 bytes, and nBuf1Data and nBuf2Data 30 and 20, or the
                    // copies throw.
                    System.arraycopy(SignPadbyteRecvBuffer, 1, nBuf3Data, 0, 16);
                    nRet = 1;
                }
            }
            SignPadCommUtil.Close_SignPad(serialCommCls);
        }

        GlobalVariable.mIsRunSignPad = false;

        return nRet;

    }



    public int ProcSpcnSignPadRF_Operation_8F(String CardSlot, String Buf1, int nBuf2Data, byte[] recvBuf)
    {
        if (GlobalVariable.mIsRunSignPad)
        {
            return -162;
        }
        else
            GlobalVariable.mIsRunSignPad = true;

        int nRet = -1;
        byte[] SignPadbyteRecvBuffer  = new byte[GlobalVariable.MAX_DATA_SIZE];

        Arrays.fill(SignPadbyteRecvBuffer, (byte)0);
        // The 8F exchange is synchronous. The first nRet reply bytes are copied into recvBuf,
        // which must be at least nRet long, and the byte count is returned.
        nRet = SignPadCommUtil.Open_SignPad_NoInit(serialCommCls, mPortNum, mPortBaudRate, 3);
        if (nRet > 0)
        {
            // A non-positive request result is returned unchanged; no -208 mapping is applied
            // here.
            nRet = SignPadCommUtil.Request8FReader(serialCommCls, CardSlot, Buf1, nBuf2Data, SignPadbyteRecvBuffer);
            if (nRet > 0)
            {
                System.arraycopy(SignPadbyteRecvBuffer, 0, recvBuf, 0, nRet);
            }
            SignPadCommUtil.Close_SignPad(serialCommCls);
        }

        GlobalVariable.mIsRunSignPad = false;

        return nRet;
    }

    public int ProcSpcnSignPadRF_Operation_8E(String CardSlot, String Buf1, int nBuf2Data, byte[] recvBuf)
    {
        if (GlobalVariable.mIsRunSignPad)
        {
            return -162;
        }
        else
            GlobalVariable.mIsRunSignPad = true;

        int nRet = -1;
        byte[] SignPadbyteRecvBuffer  = new byte[GlobalVariable.MAX_DATA_SIZE];

        Arrays.fill(SignPadbyteRecvBuffer, (byte)0);
        // Identical to the 8F method except that Request8EReader is sent.
        nRet = SignPadCommUtil.Open_SignPad_NoInit(serialCommCls, mPortNum, mPortBaudRate, 3);
        if (nRet > 0)
        {
            nRet = SignPadCommUtil.Request8EReader(serialCommCls, CardSlot, Buf1, nBuf2Data, SignPadbyteRecvBuffer);
            if (nRet > 0)
            {
                System.arraycopy(SignPadbyteRecvBuffer, 0, recvBuf, 0, nRet);
            }
            SignPadCommUtil.Close_SignPad(serialCommCls);
        }

        GlobalVariable.mIsRunSignPad = false;

        return nRet;
    }

    /**
     * SignPad 리더 후불결제 계좌개설요청 함수
     * @param CardSlot      : 카드 슬롯
     * @param recvBuf       : 수신 버퍼
     * @return
     */
    public int ProcSpcnSignPadRF_PayonOpen(String Buf1, String Buf2, String Buf3, String CardSlot, byte[] recvBuf)
    {
        int nRet = -1;
        byte[] SignPadbyteRecvBuffer  = new byte[4096];
        Arrays.fill(SignPadbyteRecvBuffer, (byte)0);

        // The flag is checked after the buffer is allocated; the order has no effect on the
        // result.
        if (GlobalVariable.mIsRunSignPad)
        {
            return -162;
        }
        else
            GlobalVariable.mIsRunSignPad = true;

        // Fixed command body for mode "1": a run of spaces followed by two 0x1C characters.
        String CommandData = String.format("                        %1c%1c",(char)28,(char)28);

        nRet = SignPadCommUtil.Open_SignPad_NoInit(serialCommCls, mPortNum, mPortBaudRate, 3);
        if (nRet > 0)
        {
            // Mode "1" of the 8D request. On success the reply bytes are copied into recvBuf,
            // which must hold nRet bytes; a failed request becomes -208.
            nRet = SignPadCommUtil.Request8DReader(serialCommCls, CardSlot, "1", CommandData, SignPadbyteRecvBuffer);
            if (nRet > 0) {
                System.arraycopy(SignPadbyteRecvBuffer, 0, recvBuf, 0, nRet);
            } else {
                nRet = -208;
            }
            SignPadCommUtil.Close_SignPad(serialCommCls);
        }

        GlobalVariable.mIsRunSignPad = false;

        return nRet;
    }


    /**
     * SignPad 리더 후불결제 재오픈요청 함수
     * @param CardSlot      : 카드 슬롯
     * @param CommandData1  : 요청 데이터1
     * @param CommandData2  : 요청 데이터2
     * @param recvBuf       : 수신 버퍼
     * @return
     */
    public int ProcSpcnSignPadRF_PayonReOpen(String Buf1, String Buf2, String Buf3, String CardSlot, String CommandData1, String CommandData2, byte[] recvBuf)
    {
        int nRet = -1;
        byte[] SignPadbyteRecvBuffer  = new byte[4096];
        Arrays.fill(SignPadbyteRecvBuffer, (byte)0);

        if (GlobalVariable.mIsRunSignPad)
        {
            return -162;
        }
        else
            GlobalVariable.mIsRunSignPad = true;


        // Two left-justified fields with minimum widths 8 and 16; longer inputs are not cut. For
        // example, "AB12" and "9" give "AB12" plus four spaces, then "9" plus fifteen spaces: 24
        // characters.
        String CommandData = String.format("%-8s%-16s",CommandData1,CommandData2);

        nRet = SignPadCommUtil.Open_SignPad_NoInit(serialCommCls, mPortNum, mPortBaudRate, 3);
        if (nRet > 0)
        {
            // Mode "2" of 8D. A failing request maps to -209 here, not the -208 that the open
            // request uses.
            nRet = SignPadCommUtil.Request8DReader(serialCommCls, CardSlot, "2", CommandData, SignPadbyteRecvBuffer);
            if (nRet > 0)
            {
                System.arraycopy(SignPadbyteRecvBuffer, 0, recvBuf, 0, nRet);
            } else {
                nRet = -209;
            }
            SignPadCommUtil.Close_SignPad(serialCommCls);
        }

        GlobalVariable.mIsRunSignPad = false;

        return nRet;
    }

    /**
     * SignPad 선불 생성요청 함수
     */
    public void ProcSpcnSignPadRF_PrepaidCardInfo()
    {
        if (GlobalVariable.mIsRunSignPad)
        {
            doFinish(-162, "");
            return;
        }
        else
            GlobalVariable.mIsRunSignPad = true;

        MessageReceiver messageReceiver = new MessageReceiver();
        // SignPad_Rf gets an empty command with length 0 and a final argument of 1. It runs on its
        // own after start() and reports through the receiver.
        SignPad_Rf  sRf = new SignPad_Rf(mContext, serialCommCls, messageReceiver, mPortNum, mPortBaudRate, mFuncId,"", 0, 1);
        sRf.start();
    }

    /**
     * 선불 관련 전문 전송요청 함수
     */
    public void ProcSpcnSignPadRF_CommonCardInfo(String CmdData )
    {
        if (GlobalVariable.mIsRunSignPad)
        {
            doFinish(-162, "");
            return;
        }
        else
            GlobalVariable.mIsRunSignPad = true;

        MessageReceiver messageReceiver = new MessageReceiver();
        // The command text and its character count are passed straight to SignPad_Rf, with 1 as
        // the last argument.
        SignPad_Rf  sRf = new SignPad_Rf(mContext, serialCommCls, messageReceiver, mPortNum, mPortBaudRate, mFuncId, CmdData,  CmdData.length(), 1);
        sRf.start();
    }


    /**
     * 카드리더기 SAM ID 조회 요청 함수
     */
    public void ProcSpcnSignPadRF_CommonGetSamid(String CmdData )
    {
        if (GlobalVariable.mIsRunSignPad)
        {
            doFinish(-162, "");
            return;
        }
        else
            GlobalVariable.mIsRunSignPad = true;

        MessageReceiver messageReceiver = new MessageReceiver();
        // Makes the same call as ProcSpcnSignPadRF_CommonCardInfo; only the documented purpose
        // differs.
        SignPad_Rf  sRf = new SignPad_Rf(mContext, serialCommCls, messageReceiver, mPortNum, mPortBaudRate, mFuncId, CmdData,  CmdData.length(), 1);
        sRf.start();
    }

    /**
     * SignPad 리더 거래인덱스 조회 요청 함수
     */
    public void ProcSpcnSignPadRF_GetTranIndex(String CardSlot, String Buf1, int nBuf2Data)
    {
        // This reader query is synchronous but reports through doFinish. On success, the first
        // nRet reply bytes become the result text.
        byte[] SignPadbyteRecvBuffer  = new byte[4096];
        Arrays.fill(SignPadbyteRecvBuffer, (byte)0);

        int nRet = -1;

        if (GlobalVariable.mIsRunSignPad)
        {
            doFinish(-162, "");
            return;
        }
        else
            GlobalVariable.mIsRunSignPad = true;

        String strRetData = "";

        nRet = SignPadCommUtil.Open_SignPad_NoInit(serialCommCls, mPortNum, mPortBaudRate, 3);
        if (nRet > 0)
        {
            // Request62Reader fills the zeroed local buffer and returns its length.
            nRet = SignPadCommUtil.Request62Reader(serialCommCls, CardSlot, Buf1, nBuf2Data, SignPadbyteRecvBuffer);
            if (nRet > 0)
            {
                strRetData = CommonUtil.getSpcnByteArrByLength(SignPadbyteRecvBuffer, 0, nRet);
            }
            else if (nRet < -2000)
            {

            }
            else
            {
                nRet = -208;
            }
            SignPadCommUtil.Close_SignPad(serialCommCls);
        }
        doFinish(nRet, strRetData);
    }

    /**
     * SignPad 리더기로부터 처리결과 요청
     */
    public void ProcSpcnSignPadRF_GetTranOrder(String CardSlot, String Buf1, int nBuf2Data)
    {
        byte[] SignPadbyteRecvBuffer  = new byte[4096];
        Arrays.fill(SignPadbyteRecvBuffer, (byte)0);

        int nRet = -1;

        String strRetData = "";

        if (GlobalVariable.mIsRunSignPad)
        {
            doFinish(-162, "");
            return;
        }
        else
            GlobalVariable.mIsRunSignPad = true;

        nRet = SignPadCommUtil.Open_SignPad_NoInit(serialCommCls, mPortNum, mPortBaudRate, 3);
        if (nRet > 0)
        {
            // Same shape as the transaction index query, but with the 63 request and the same
            // error mapping.
            nRet = SignPadCommUtil.Request63Reader(serialCommCls, CardSlot, Buf1, nBuf2Data, SignPadbyteRecvBuffer);
            if (nRet > 0)
            {
                strRetData = CommonUtil.getSpcnByteArrByLength(SignPadbyteRecvBuffer, 0, nRet);
            }
            else if (nRet < -2000)
            {

            }
            else
            {
                nRet = -208;
            }
            SignPadCommUtil.Close_SignPad(serialCommCls);
        }
        doFinish(nRet, strRetData);
    }

    /**
     * SignPad 리더 거래카운트 조회 요청 함수
     */
    public void ProcSpcnSignPadRF_GetTranCount(String CardSlot, int nBuf1Data)
    {
        byte[] SignPadbyteRecvBuffer  = new byte[4096];
        Arrays.fill(SignPadbyteRecvBuffer, (byte)0);

        int nRet = -1;

        String strRetData = "";

        if (GlobalVariable.mIsRunSignPad)
        {
            doFinish(-162, "");
            return;
        }
        else
            GlobalVariable.mIsRunSignPad = true;

        nRet = SignPadCommUtil.Open_SignPad_NoInit(serialCommCls, mPortNum, mPortBaudRate, 3);
        if (nRet > 0)
        {
            // The 60 request takes a single int argument after the slot, with the same success and
            // error handling as the 62 and 63 queries.
            nRet = SignPadCommUtil.Request60Reader(serialCommCls, CardSlot, nBuf1Data, SignPadbyteRecvBuffer);
            if (nRet > 0)
            {
                strRetData = CommonUtil.getSpcnByteArrByLength(SignPadbyteRecvBuffer, 0, nRet);
            }
            else if (nRet < -2000)
            {

            }
            else
            {
                nRet = -208;
            }
            SignPadCommUtil.Close_SignPad(serialCommCls);
        }
        doFinish(nRet, strRetData);
    }

    /**
     * SignPad 리더 최종거래조회 요청 함수
     */
    public void ProcSpcnSignPadRF_GetLastTran(String CardSlot, int nBuf1Data)
    {
        byte[] SignPadbyteRecvBuffer  = new byte[4096];
        Arrays.fill(SignPadbyteRecvBuffer, (byte)0);

        int nRet = -1;  //성공유무

        String strRetData = ""; //결과값

        if (GlobalVariable.mIsRunSignPad)
        {
            doFinish(-162, "");
            return;
        }
        else
            GlobalVariable.mIsRunSignPad = true;

        nRet = SignPadCommUtil.Open_SignPad_NoInit(serialCommCls, mPortNum, mPortBaudRate, 3);
        if (nRet > 0)
        {
            // The 61 request follows the same open, request, map-to-minus-208 and close pattern.
            nRet = SignPadCommUtil.Request61Reader(serialCommCls, CardSlot, nBuf1Data, SignPadbyteRecvBuffer);
            if (nRet > 0)
            {
                strRetData = CommonUtil.getSpcnByteArrByLength(SignPadbyteRecvBuffer, 0, nRet);
            }
            else if (nRet < -2000)
            {

            }
            else
            {
                nRet = -208;
            }
            SignPadCommUtil.Close_SignPad(serialCommCls);
        }
        doFinish(nRet, strRetData);
    }

    /**
     * SignPad 리더 거래삭제요청 함수
     */
    public void ProcSpcnSignPadRF_DeleteTran(String CardSlot, int nBuf1Data)
    {
        byte[] SignPadbyteRecvBuffer  = new byte[4096];
        Arrays.fill(SignPadbyteRecvBuffer, (byte)0);

        int nRet = -1;  //성공유무

        String strRetData = ""; //결과값

        if (GlobalVariable.mIsRunSignPad)
        {
            doFinish(-162, "");
            return;
        }
        else
            GlobalVariable.mIsRunSignPad = true;

        nRet = SignPadCommUtil.Open_SignPad_NoInit(serialCommCls, mPortNum, mPortBaudRate, 3);
        if (nRet > 0)
        {
            // The 64 request follows the same pattern; on success the reply text is passed to
            // doFinish as-is.
            nRet = SignPadCommUtil.Request64Reader(serialCommCls, CardSlot, nBuf1Data, SignPadbyteRecvBuffer);
            if (nRet > 0)
            {
                strRetData = CommonUtil.getSpcnByteArrByLength(SignPadbyteRecvBuffer, 0, nRet);
            }
            else if (nRet < -2000)
            {

            }
            else
            {
                nRet = -208;
            }
            SignPadCommUtil.Close_SignPad(serialCommCls);
        }
        doFinish(nRet, strRetData);
    }


    /**
     * SignPad 선불결제 요청 함수
     * @param nCardType    : 카드타입
     * @param ResponseCode : 응답코드
     * @param AppTran      : 거래구분
     * @param nMerchID     : 가맹점 번호
     * @param BrandName    : 한글 문자열1
     * @param HolderName   : 한글 문자열2
     * @param ShopName     : 한글 문자열3
     * @param CardNo       : 카드번호
     * @param ExtraData    : 추가 데이터
     * @param MyShopTranYn : 추가 데이터 사용여부
     */
    public void ProcSpcnSignPadRF_PrepaidApprove(int nBrandNo, int nCardType, String ResponseCode, String AppTran, int nMerchID, String BrandName,
                                                 String HolderName, String ShopName, String CardNo, String ExtraData, String MyShopTranYn)
    {
        if (GlobalVariable.mIsRunSignPad)
        {
            doFinish(-162, "");
            return;
        }
        else
            GlobalVariable.mIsRunSignPad = true;

        MessageReceiver messageReceiver = new MessageReceiver();

        // Each name is turned into its byte form. The command reserves one space per byte, and the
        // real bytes are written over those spaces after formatting.
        byte[] nByteName = CommonUtil.GetHangul(BrandName);
        byte[] nByteHolder = CommonUtil.GetHangul(HolderName);
        byte[] nByteShopName = CommonUtil.GetHangul(ShopName);

        String dataSpace1 = CommonUtil.MakeExtraString(' ', nByteName.length);
        String dataSpace2 = CommonUtil.MakeExtraString(' ', nByteHolder.length);
        String dataSpace3 = CommonUtil.MakeExtraString(' ', nByteShopName.length);
        String CmdData ="";

        // The long form is used only when both ExtraData and MyShopTranYn are non-empty. It
        // appends a 0x1C, ExtraData left-justified to 10, and MyShopTranYn after the card type.
        if (ExtraData .length() > 0 && MyShopTranYn .length() > 0)
        {
            // Layout: "60", CardNo left-justified to 14, nMerchID zero-padded to 8, AppTran,
            // ResponseCode left-justified to 10, then 0x1C-separated name slots and the one-digit
            // card type. For example, nMerchID 1234 becomes "00001234".
            CmdData = String.format("%02d%-14s%08d%1s%-10s%1c%s%1c%s%1c%s%1c%01d%1c%-10s%s", 60
                    , CardNo
                    , nMerchID
                    , AppTran
                    , ResponseCode
                    , (char)0x1c
                    , dataSpace1
                    , (char)0x1c
                    , dataSpace2
                    , (char)0x1c
                    , dataSpace3
                    , (char)0x1c
                    , nCardType
                    , (char)0x1c
                    , ExtraData
                    , MyShopTranYn);
        }
        else
        {
            CmdData = String.format("%02d%-14s%08d%1s%-10s%1c%s%1c%s%1c%s%1c%01d", 60
                    , CardNo
                    , nMerchID
                    , AppTran
                    , ResponseCode
                    , (char)0x1c
                    , dataSpace1
                    , (char)0x1c
                    , dataSpace2
                    , (char)0x1c
                    , dataSpace3
                    , (char)0x1c
                    , nCardType);
        }

        // nLen is taken from the formatted text before the name bytes are written in, and it is
        // what SignPad_Rf receives as the length.
        int nLen =CmdData.length();
        byte[] Byte = CommonUtil.charArrayToByteArray(CmdData.toCharArray());

        // 공백 자리에 한글 바이트를 순서대로 덮어쓴다
        int nPos = 36 + nByteName.length + 1;
        // The name slot starts at 36 because the prefix is 2+14+8+1+10 = 35 characters, followed
        // by 0x1C at index 35. This holds only when CardNo fits in 14, AppTran is one character
        // and ResponseCode fits in 10. With a 6-byte name, the holder slot starts at 36+6+1 = 43,
        // and the shop slot at 43 plus the holder length plus 1.
        CommonUtil.ChangeByteArrayData(Byte,36 , nByteName,nByteName .length);
        CommonUtil.ChangeByteArrayData(Byte,nPos, nByteHolder,nByteHolder .length);
        CommonUtil.ChangeByteArrayData(Byte,nPos + nByteHolder.length + 1, nByteShopName,nByteShopName .length);

        // The patched bytes are turned back into a string. An empty result ends the call with -301
        // instead of starting SignPad_Rf.
        CmdData = CommonUtil.GetHangul(Byte);

        if (CmdData .length() < 1)
        {
            doFinish(-301, "");
            return;
        }
        else
        {
            // The last argument is nCardType here, where the simpler calls pass 1.
            SignPad_Rf  sRf = new SignPad_Rf(mContext, serialCommCls, messageReceiver, mPortNum, mPortBaudRate, mFuncId, CmdData, nLen, nCardType );
            sRf.start();
        }
    }

    /**
     * SignPad 후불결제 승인취소 요청 함수
     * @param nCardType  : 카드타입
     * @param BankCode   : 은행코드
     * @param BrandName  : 한글 문자열1
     * @param HolderName : 한글 문자열2
     * @param ShopName   : 한글 문자열3
     * @param AppTran    : 거래정보
     * @param nMerchID   : 가맹점 번호
     * @param cancelNo   : 취소번호
     * @param extraData  : 추가 데이터
     * @param escrowYn   : 에스크로 입금정보 입수 여부
     */
    public void ProcSpcnSignPadRF_PrepaidCancel_Start(int nCardType, String BankCode, String BrandName, String HolderName, String ShopName, String AppTran, int nMerchID, String cancelNo, String extraData, String escrowYn)
    {
        if (GlobalVariable.mIsRunSignPad)
        {
            doFinish(-162, "");
            return;
        }
        else
            GlobalVariable.mIsRunSignPad = true;

        MessageReceiver messageReceiver = new MessageReceiver();

        byte[] nByteName = CommonUtil.GetHangul(BrandName);
        byte[] nByteHolder = CommonUtil.GetHangul(HolderName);
        byte[] nByteShopName = CommonUtil.GetHangul(ShopName);

        String dataSpace1 = CommonUtil.MakeExtraString(' ', nByteName.length);
        String dataSpace2 = CommonUtil.MakeExtraString(' ', nByteHolder.length);
        String dataSpace3 = CommonUtil.MakeExtraString(' ', nByteShopName.length);
        String CmdData ="";

        if (extraData.length() > 0 && escrowYn.length() > 0)
        {
            // The layout differs from the approve command: cancelNo fills the one-character slot
            // and there is no 10-wide field before the first 0x1C. BankCode follows the card type
            // digit, and the long form adds a 0x1C, extraData left-justified to 10, and escrowYn.
            CmdData = String.format("%02d%-14s%08d%1s%1c%s%1c%s%1c%s%1c%01d%1s%1c%-10s%s", 60
                    , AppTran
                    , nMerchID
                    , cancelNo
                    , 0x1c
                    , dataSpace1
                    , 0x1c
                    , dataSpace2
                    , 0x1c
                    , dataSpace3
                    , 0x1c
                    , nCardType
                    , BankCode
                    , 0x1c
                    , extraData
                    , escrowYn);
        }
        else
        {
            CmdData = String.format("%02d%-14s%08d%1s%1c%s%1c%s%1c%s%1c%01d%1s", 60
                    , AppTran
                    , nMerchID
                    , cancelNo
                    , 0x1c
                    , dataSpace1
                    , 0x1c
                    , dataSpace2
                    , 0x1c
                    , dataSpace3
                    , 0x1c
                    , nCardType
                    , BankCode);
        }

        int nLen =CmdData.length();
        byte[] Byte = CommonUtil.charArrayToByteArray(CmdData.toCharArray());

        // 2+14+8+1 = 25 characters come before the 0x1C at index 25, so the name slot starts at 26
        // when AppTran fits in 14 and cancelNo is one character.
        int nPos = 26 + nByteName.length + 1;
        CommonUtil.ChangeByteArrayData(Byte,26 , nByteName,nByteName .length);
        CommonUtil.ChangeByteArrayData(Byte,nPos, nByteHolder,nByteHolder .length);
        CommonUtil.ChangeByteArrayData(Byte,nPos + nByteHolder.length + 1, nByteShopName,nByteShopName .length);

        CmdData = CommonUtil.GetHangul(Byte);

        if (CmdData .length() < 1)
        {
            doFinish(-301, "");
            return;
        }
        else
        {
            // Started only when the patched command is non-empty; the outcome comes back through
            // messageReceiver.
            SignPad_Rf  sRf = new SignPad_Rf(mContext, serialCommCls, messageReceiver, mPortNum, mPortBaudRate, mFuncId, CmdData, nLen, nCardType );
            sRf.start();
        }
    }

    /**
     * SignPad 후불 결제 승인취소 완료 요청 함수
     * @param nCardType  : 카드타입
     * @param BankCode   : 은행코드 ("CD", "ED")
     * @param BrandName  : 한글 문자열1
     * @param HolderName : 한글 문자열2
     * @param ShopName   : 한글 문자열3
     * @param recvBuf    : 카드에서 읽어온 데이터
     */
    public void ProcSpcnSignPadRF_PrepaidCancel_End(int nCardType , String BankCode, String BrandName, String HolderName,  String ShopName, byte[] recvBuf)
    {
        if (GlobalVariable.mIsRunSignPad)
        {
            doFinish(-162, "");
            return;
        }
        else
            GlobalVariable.mIsRunSignPad = true;

        MessageReceiver messageReceiver = new MessageReceiver();

        byte[] nByteName = CommonUtil.GetHangul(BrandName);
        byte[] nByteHolder = CommonUtil.GetHangul(HolderName);
        byte[] nByteShopName = CommonUtil.GetHangul(ShopName);

        String dataSpace1 = CommonUtil.MakeExtraString(' ', nByteName.length);
        String dataSpace2 = CommonUtil.MakeExtraString(' ', nByteHolder.length);
        String dataSpace3 = CommonUtil.MakeExtraString(' ', nByteShopName.length);
        String CmdData ="";

        // Only BankCode "CD" or "ED" builds a command; any other value ends with -222 before
        // anything is sent.
        if(BankCode.compareTo("CD") == 0)
        {
            // For "CD", 34 bytes of the card data from offset 102 are followed by ten zeros,
            // giving 44 characters before the first 0x1C.
            CmdData = String.format("%-34s%-10s%1c%s%1c%s%1c%s%1c%01d"
                    , CommonUtil.getSpcnByteArrByLength(recvBuf, 102, 34)
                    , "0000000000"
                    , 0x1c
                    , dataSpace1
                    , 0x1c
                    , dataSpace2
                    , 0x1c
                    , dataSpace3
                    , 0x1c
                    , nCardType);
        }
        else if(BankCode.compareTo("ED") == 0)
        {
            // For "ED", 44 bytes from offset 102 are taken directly, so both branches put the
            // first 0x1C at index 44. recvBuf must therefore reach at least offset 146.
            CmdData = String.format("%-44s%1c%s%1c%s%1c%s%1c%01d"
                    , CommonUtil.getSpcnByteArrByLength(recvBuf, 102, 44)
                    , 0x1c
                    , dataSpace1
                    , 0x1c
                    , dataSpace2
                    , 0x1c
                    , dataSpace3
                    , 0x1c
                    , nCardType);
        }
        else
        {
            doFinish(-222, "");
            return;
        }

        int nLen =CmdData.length();
        byte[] Byte = CommonUtil.charArrayToByteArray(CmdData.toCharArray());

        // The name slot therefore starts at 45 for both codes.
        int nPos = 45 + nByteName.length + 1;
        CommonUtil.ChangeByteArrayData(Byte,45 , nByteName,nByteName .length);
        CommonUtil.ChangeByteArrayData(Byte,nPos, nByteHolder,nByteHolder .length);
        CommonUtil.ChangeByteArrayData(Byte,nPos + nByteHolder.length + 1, nByteShopName,nByteShopName .length);

        CmdData = CommonUtil.GetHangul(Byte);

        if (CmdData .length() < 1)
        {
            doFinish(-301, "");
            return;
        }
        else
        {
            SignPad_Rf  sRf = new SignPad_Rf(mContext, serialCommCls, messageReceiver, mPortNum, mPortBaudRate, mFuncId, CmdData, nLen, nCardType );
            sRf.start();
        }
    }


    /**
     * SignPad 선불 승인취소(작업취소) 요청 함수
     * @param nCardType  : 카드타입
     * @param BrandName  : 한글 문자열1
     * @param HolderName : 한글 문자열2
     * @param ShopName   : 한글 문자열3
     * @param AppTran    : 거래정보
     * @param nMerchID   : 가맹점 번호
     * @param extraData  : 추가 데이터
     * @param escrowYn   : 에스크로 입금정보 입수 여부
     */
    public void ProcSpcnSignPadRF_PrepaidPreCancel(int nCardType, String BankCode, String BusinessNo, String BrandName, String HolderName, String ShopName, String AppTran, int nMerchID, String CmdData1, String CmdData2, String extraData, String escrowYn)
    {
        if (GlobalVariable.mIsRunSignPad)
        {
            doFinish(-162, "");
            return;
        }
        else
            GlobalVariable.mIsRunSignPad = true;

        MessageReceiver messageReceiver = new MessageReceiver();

        byte[] nByteName = CommonUtil.GetHangul(BrandName);
        byte[] nByteHolder = CommonUtil.GetHangul(HolderName);
        byte[] nByteShopName = CommonUtil.GetHangul(ShopName);

        String dataSpace1 = CommonUtil.MakeExtraString(' ', nByteName.length);
        String dataSpace2 = CommonUtil.MakeExtraString(' ', nByteHolder.length);
        String dataSpace3 = CommonUtil.MakeExtraString(' ', nByteShopName.length);
        String CmdData ="";

        if (extraData.length() > 0 && escrowYn.length() > 0)
        {
            // Same layout and offsets as the approve command, with BusinessNo in the one-character
            // slot and BankCode in the 10-wide slot.
            CmdData = String.format("%02d%-14s%08d%1s%-10s%1c%s%1c%s%1c%s%1c%01d%1c%-10s%s", 60
                    , AppTran
                    , nMerchID
                    , BusinessNo
                    , BankCode
                    , 0x1c
                    , dataSpace1
                    , 0x1c
                    , dataSpace2
                    , 0x1c
                    , dataSpace3
                    , 0x1c
                    , nCardType
                    , 0x1c
                    , extraData
                    , escrowYn);
        }
        else
        {
            CmdData = String.format("%02d%-14s%08d%1s%-10s%1c%s%1c%s%1c%s%1c%01d", 60
                    , AppTran
                    , nMerchID
                    , BusinessNo
                    , BankCode
                    , 0x1c
                    , dataSpace1
                    , 0x1c
                    , dataSpace2
                    , 0x1c
                    , dataSpace3
                    , 0x1c
                    , nCardType );
        }

        int nLen =CmdData.length();
        byte[] Byte = CommonUtil.charArrayToByteArray(CmdData.toCharArray());

        // 36 again: 2+14+8+1+10 = 35 prefix characters plus the separator at index 35. This
        // assumes BusinessNo is one character and BankCode fits in 10.
        int nPos = 36 + nByteName.length + 1;
        CommonUtil.ChangeByteArrayData(Byte,36 , nByteName,nByteName .length);
        CommonUtil.ChangeByteArrayData(Byte,nPos, nByteHolder,nByteHolder .length);
        CommonUtil.ChangeByteArrayData(Byte,nPos + nByteHolder.length + 1, nByteShopName,nByteShopName .length);

        CmdData = CommonUtil.GetHangul(Byte);

        if (CmdData .length() < 1)
        {
            doFinish(-301, "");
            return;
        }
        else
        {
            SignPad_Rf  sRf = new SignPad_Rf(mContext, serialCommCls, messageReceiver, mPortNum, mPortBaudRate, mFuncId, CmdData, nLen, nCardType );
            sRf.start();
        }


    }

    /**
     * SignPad 선불 거래초기화 요청 함수
     * @param nCardType  : 카드타입
     * @param BrandName  : 한글 문자열1
     * @param HolderName : 한글 문자열2
     * @param ShopName   : 한글 문자열3
     * @param AppTran    : 거래정보
     * @param extraData  : 추가 데이터
     * @param escrowYn   : 에스크로 입금정보 입수 여부
     */
    public void ProcSpcnSignPadRF_PrepaidVoidCash(int nCardType, String BankCode, String BusinessNo, String BrandName, String HolderName, String ShopName, String AppTran, int nMerchID, String CmdData1, String CmdData2, String extraData, String escrowYn)
    {
        if (GlobalVariable.mIsRunSignPad)
        {
            doFinish(-162, "");
            return;
        }
        else
            GlobalVariable.mIsRunSignPad = true;

        MessageReceiver messageReceiver = new MessageReceiver();

        byte[] nByteName = CommonUtil.GetHangul(BrandName);
        byte[] nByteHolder = CommonUtil.GetHangul(HolderName);
        byte[] nByteShopName = CommonUtil.GetHangul(ShopName);

        String dataSpace1 = CommonUtil.MakeExtraString(' ', nByteName.length);
        String dataSpace2 = CommonUtil.MakeExtraString(' ', nByteHolder.length);
        String dataSpace3 = CommonUtil.MakeExtraString(' ', nByteShopName.length);
        String CmdData ="";

        if (extraData.length() > 0 && escrowYn.length() > 0)
        {
            // Identical to the pre-cancel command, except that the merchant field is always zero,
            // formatted as "00000000".
            CmdData = String.format("%02d%-14s%08d%1s%-10s%1c%s%1c%s%1c%s%1c%01d%1c%-10s%s", 60
                    , AppTran
                    , 0
                    , BusinessNo
                    , BankCode
                    , 0x1c
                    , dataSpace1
                    , 0x1c
                    , dataSpace2
                    , 0x1c
                    , dataSpace3
                    , 0x1c
                    , nCardType
                    , 0x1c
                    , extraData
                    , escrowYn);
        }
        else
        {
            CmdData = String.format("%02d%-14s%08d%1s%-10s%1c%s%1c%s%1c%s%1c%01d", 60
                    , AppTran
                    , 0
                    , BusinessNo
                    , BankCode
                    , 0x1c
                    , dataSpace1
                    , 0x1c
                    , dataSpace2
                    , 0x1c
                    , dataSpace3
                    , 0x1c
                    , nCardType);
        }

        int nLen =CmdData.length();
        byte[] Byte = CommonUtil.charArrayToByteArray(CmdData.toCharArray());

        // Same 36 offset as the pre-cancel command, since the zero merchant field still takes 8
        // characters.
        int nPos = 36 + nByteName.length + 1;
        CommonUtil.ChangeByteArrayData(Byte,36 , nByteName,nByteName .length);
        CommonUtil.ChangeByteArrayData(Byte,nPos, nByteHolder,nByteHolder .length);
        CommonUtil.ChangeByteArrayData(Byte,nPos + nByteHolder.length + 1, nByteShopName,nByteShopName .length);

        CmdData = CommonUtil.GetHangul(Byte);

        if (CmdData .length() < 1)
        {
            doFinish(-301, "");
            return;
        }
        else
        {
            SignPad_Rf  sRf = new SignPad_Rf(mContext, serialCommCls, messageReceiver, mPortNum, mPortBaudRate, mFuncId, CmdData, nLen, nCardType );
            sRf.start();
        }
    }



    /**
     * The busy check, open, T1 request and close all run on the caller's thread; the result goes
     * to doFinish.
     */
    public void ProcSpcnSignPadRF_Reader_Init(String nCardSize)
    {
        if (GlobalVariable.mIsRunSignPad)
        {
            doFinish(-162, "");
            return;
        }
        else
            GlobalVariable.mIsRunSignPad = true;

        int nRet = -1;  //성공유무

        nRet = SignPadCommUtil.Open_SignPad_NoInit(serialCommCls, mPortNum, mPortBaudRate, 3);
        if (nRet > 0) {
            // T1 request with a fixed "3", the given card size, four empty strings and "0". A
            // positive reply becomes 1 and anything else becomes -83; a failed open reports the
            // open's code.
            nRet = SignPadCommUtil.RequestT1Reader(serialCommCls, "3", nCardSize, "", "", "", "", "0");
            if (nRet > 0) {
                nRet = 1;
            } else {
                nRet = -83;
            }
            SignPadCommUtil.Close_SignPad(serialCommCls);
        }

        doFinish(nRet, "");
    }

    public void ProcSpcnSignPadRF_Reader_SetTime()
    {
        byte[] SignPadbyteRecvBuffer  = new byte[4096];
        Arrays.fill(SignPadbyteRecvBuffer, (byte)0);

        if (GlobalVariable.mIsRunSignPad)
        {
            doFinish(-162, "");
            return;
        }
        else
            GlobalVariable.mIsRunSignPad = true;

        int nRet = -1;  //성공유무

        // Uses the IcInit open variant with 10, then sends the current date-time text in a P1
        // request.
        nRet = SignPadCommUtil.Open_SignPad_IcInit(serialCommCls, mPortNum, mPortBaudRate, 10);
        if (nRet > 0) {
            String strTime = CommonUtil.getTodatetime();
            nRet = SignPadCommUtil.RequestP1Reader(serialCommCls, "3", "0", strTime, SignPadbyteRecvBuffer);
            // More than two bytes are needed because the status takes bytes 0 and 1. "00" gives 1,
            // any other status gives -1, and a reply of two bytes or fewer gives -83.
            if (nRet > 2) {
                String strRetData =  CommonUtil.getSpcnByteArrByLength(SignPadbyteRecvBuffer, 0, 2);
                if (strRetData .compareTo("00") == 0)
                {
                    nRet = 1;
                }
                else
                {
                    nRet = -1;
                }
            }
            else
            {
                nRet = -83;
            }
            SignPadCommUtil.Close_SignPad(serialCommCls);
        }

        doFinish(nRet, "");
    }


    public void ProcSpcnSignPadRF_Reader_Status()
    {
        byte[] SignPadbyteRecvBuffer  = new byte[4096];
        Arrays.fill(SignPadbyteRecvBuffer, (byte)0);
        if (GlobalVariable.mIsRunSignPad)
        {
            doFinish(-162, "");
            return;
        }
        else
            GlobalVariable.mIsRunSignPad = true;

        int nRet = -1;  //성공유무
        String strRetData = ""; //결과값

        // IcInit open with 3, then the T2 status request.
        nRet = SignPadCommUtil.Open_SignPad_IcInit(serialCommCls, mPortNum, mPortBaudRate, 3);
        if (nRet > 0) {
            int nReadLen = SignPadCommUtil.RequestT2Reader(serialCommCls, "3", "0", SignPadbyteRecvBuffer );
            if (nReadLen > 0) {
                // Status is in bytes 0 and 1. Single characters follow at 3, 5 and 7, with the
                // bytes between them skipped, and from 9 come three fields ended by 0x1C, 0x1C and
                // 0x03.
                if (CommonUtil.getSpcnByteArrByLength(SignPadbyteRecvBuffer, 0, 2).equals("00"))//성공
                {
                    String m_ReturnVal = "";
                    m_ReturnVal += CommonUtil.getSpcnByteArrByLength(SignPadbyteRecvBuffer, 3, 1); m_ReturnVal += CommonUtil.getSpcnByteArrByLength(SignPadbyteRecvBuffer, 5, 1); m_ReturnVal += CommonUtil.getSpcnByteArrByLength(SignPadbyteRecvBuffer, 7, 1);
                    try{
                        // Each field runs from just after the previous delimiter up to the next,
                        // and the widths are 16, 10 and 10. For example, delimiters at 20 and 27
                        // give a first field of bytes 9 to 19 (11 bytes) and a second of 21 to 26
                        // (6 bytes).
                        int pos1 = CommonUtil.Search_Pos(SignPadbyteRecvBuffer, 9, nReadLen, (char) 0x1c);
                        strRetData = CommonUtil.getSpcnByteArrByLength(SignPadbyteRecvBuffer, 9, pos1 - 9);
                        m_ReturnVal += CommonUtil.padRight(strRetData, 16);
                        int pos2 = CommonUtil.Search_Pos(SignPadbyteRecvBuffer, pos1 + 1, nReadLen, (char) 0x1c);
                        strRetData = CommonUtil.getSpcnByteArrByLength(SignPadbyteRecvBuffer, pos1 + 1, pos2 - (pos1 + 1));
                        m_ReturnVal += CommonUtil.padRight(strRetData, 10);
                        int pos3 = CommonUtil.Search_Pos(SignPadbyteRecvBuffer, pos2 + 1, nReadLen, (char) 0x03);
                        strRetData = CommonUtil.getSpcnByteArrByLength(SignPadbyteRecvBuffer, pos2 + 1, pos3 - (pos2 + 1));
                        m_ReturnVal += CommonUtil.padRight(strRetData, 10);
                    } catch (Exception e) {
                        // 36 is 16+10+10, the combined width of the three fields, used when
                        // parsing throws. strRetData then holds whatever field text was extracted
                        // last.
                        m_ReturnVal += CommonUtil.padRight(strRetData, 36);
                    }
                    // The code returned is the length of the built text, and the same text is
                    // passed to doFinish as the data.
                    nRet = m_ReturnVal.length();
                    strRetData = m_ReturnVal;
                }
                else
                {
                    nRet = -1;
                }
            }
            else
            {
                nRet = -83;
            }
            SignPadCommUtil.Close_SignPad(serialCommCls);
        }


        doFinish(nRet, strRetData);
    }

    public void ProcSpcnSignPadRF_Reader_Integrity()
    {
        byte[] SignPadbyteRecvBuffer  = new byte[4096];
        Arrays.fill(SignPadbyteRecvBuffer, (byte)0);
        if (GlobalVariable.mIsRunSignPad)
        {
            doFinish(-162, "");
            return;
        }
        else
            GlobalVariable.mIsRunSignPad = true;

        int nRet = -1;  //성공유무
        String strRetData = ""; //결과값

        // IcInit open with 10, then T3. Status "00" makes the 14 characters from offset 3 the
        // result; other statuses give -532, and a failed read gives -83.
        nRet = SignPadCommUtil.Open_SignPad_IcInit(serialCommCls, mPortNum, mPortBaudRate, 10);
        if (nRet > 0) {
            nRet = SignPadCommUtil.RequestT3Reader(serialCommCls, "3", "0", SignPadbyteRecvBuffer);
            if (nRet > 0) {
                if (CommonUtil.getSpcnByteArrByLength(SignPadbyteRecvBuffer, 0, 2).equals("00"))//성공
                {
                    strRetData = "";
                    strRetData += CommonUtil.getSpcnByteArrByLength(SignPadbyteRecvBuffer, 3, 14);
                    // A success code here equals the length of the 14-character slice.
                    nRet = strRetData.length();
                }
                else
                {
                    nRet = -532;
                }
            }
            else
            {
                nRet = -83;
            }
            SignPadCommUtil.Close_SignPad(serialCommCls);
        }

        doFinish(nRet, strRetData);
    }

    public void ProcSpcnSignPadRF_Reader_KeyDownload(String Condition, String PreDownload, String TaxNum, int DBSize, int DBIdx, String DBKey)
    {
        if (GlobalVariable.mIsRunSignPad)
        {
            doFinish(-162, "");
            return;
        }
        else
            GlobalVariable.mIsRunSignPad = true;

        MessageReceiver messageReceiver = new MessageReceiver();
        // Runs on SpcnReader_KeyDownload after start(). Unlike SignPad_Rf it gets no context or
        // function id, and its outcome arrives through the receiver.
        SpcnReader_KeyDownload  sReKeyDown = new SpcnReader_KeyDownload(serialCommCls, messageReceiver, Condition, PreDownload, TaxNum, DBSize, mPortNum, mPortBaudRate, DBIdx, DBKey);

        sReKeyDown.start();
    }

    public void ProcSpcnSignPadRF_Reader_CardInfo(String nCardCode , String CardIdCode, String CardStartDate, String BrandName_2byte, String CardHolderName , String Market_nm
            , String BusinessCode, int nReaderGb)
    {
        if (GlobalVariable.mIsRunSignPad)
        {
            doFinish(-162, "");
            return;
        }
        else
            GlobalVariable.mIsRunSignPad = true;

        MessageReceiver messageReceiver = new MessageReceiver();

        String CmdData ="";

        byte[] nByteName = CommonUtil.GetHangul(BrandName_2byte);
        byte[] nByteHolder= CommonUtil.GetHangul(CardHolderName);
        byte[] nByteShopName= CommonUtil.GetHangul(Market_nm);

        String dataSpace1 = CommonUtil.MakeExtraString(' ', nByteName.length);
        String dataSpace2 = CommonUtil.MakeExtraString(' ', nByteHolder.length);
        String dataSpace3 = CommonUtil.MakeExtraString(' ', nByteShopName.length);

        // Layout: "60", the digit 1, CardIdCode, three 0x1C-separated name slots, another 0x1C,
        // the reader type digit, BusinessCode left-justified to 14, CardStartDate through
        // fillLeftZero with width 8, and nCardCode left-justified to 10.
        CmdData = String.format("%02d%01d%1s%1c%s%1c%s%1c%s%1c%01d%-14s%-8s%-10s"
                ,   60
                ,   1
                ,   CardIdCode
                ,   0x1c
                ,   dataSpace1
                ,   0x1c
                ,   dataSpace2
                ,   0x1c
                ,   dataSpace3
                ,   0x1c
                ,   nReaderGb
                ,    BusinessCode
                ,   CommonUtil.fillLeftZero(CardStartDate, 8)
                ,   nCardCode);

        int nLen =CmdData.length();
        byte[] Byte = CommonUtil.charArrayToByteArray(CmdData.toCharArray());

        // 2+1+1 = 4 characters come before the 0x1C at index 4 when CardIdCode is one character,
        // so the name slot starts at 5.
        int nPos = 5 + nByteName.length + 1;
        CommonUtil.ChangeByteArrayData(Byte,5 , nByteName,nByteName .length);
        CommonUtil.ChangeByteArrayData(Byte,nPos, nByteHolder,nByteHolder .length);
        CommonUtil.ChangeByteArrayData(Byte,nPos + nByteHolder.length + 1, nByteShopName,nByteShopName .length);

        CmdData = CommonUtil.GetHangul(Byte);

        if (CmdData .length() < 1)
        {
            doFinish(-301, "");
            return;
        }
        else
        {
            // nReaderGb, not 1, goes to SignPad_Rf as the last argument.
            SignPad_Rf  sRf = new SignPad_Rf(mContext, serialCommCls, messageReceiver, mPortNum, mPortBaudRate, mFuncId, CmdData, nLen, nReaderGb);
            sRf.start();
        }

    }

    public void ProcSpcnSignPadRF_Employee_CardInfo(String nCardCode)
    {
        if (GlobalVariable.mIsRunSignPad)
        {
            doFinish(-162, "");
            return;
        }
        else
            GlobalVariable.mIsRunSignPad = true;

        MessageReceiver messageReceiver = new MessageReceiver();
        // "30" followed by the card code. For example, code "7" gives "307", length 3, which is
        // also the length passed on.
        String CmdData = String.format("%02d%1s",   30, nCardCode);
        SignPad_Rf  sRf = new SignPad_Rf(mContext, serialCommCls, messageReceiver, mPortNum, mPortBaudRate, mFuncId, CmdData, CmdData.length(), 1);
        sRf.start();
    }



    public void ProcSpcnSignPadRF_Store_CardInfo()
    {
        // Reports -44444 through doFinish without opening the port or checking the busy flag.
        doFinish(-44444, "");
    }





    /**
     * Static, so it can be called without an instance. It only clears the shared flag; nothing is
     * sent to the device and nothing is reported to a listener.
     */
    public static void ProcSpcnSignPadCancel()
    {
        GlobalVariable.mIsRunSignPad = false;
    }



    private void alertMessage(String message)
    {
        // Progress text goes straight to the current listener on whatever thread delivered it.
        mSpcnListener.onEventProgressMsg(message);
    }

    /**
     * Receiver 수신시 처리
     */
    private class MessageReceiver extends ResultReceiver {

        public MessageReceiver() {
            // No Handler is given, so results are not posted to a particular looper.
            super(null);
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            // MSG_TYPE 0 is the final result and goes to doFinish; MSG_TYPE 1 is progress text for
            // alertMessage; other types are ignored. A Bundle without MSG_TYPE reads as 0 and so
            // counts as final.
            String resultStr = "";

            int msgType = resultData.getInt("MSG_TYPE");
            int msg_result = 0;
            String msg_str = "";

            if (msgType == 0) // 완료처리
            {
                // RESULT_DATA is read only for a positive code. A failure is passed with empty
                // text, so doFinish looks up the message for the code.
                if (resultCode > 0) {
                    resultStr = resultData.getString("RESULT_DATA");
                    msg_result = resultCode;
                    msg_str = resultStr;
                }
                else
                {
                    msg_result = resultCode;
                    msg_str = "";
                }
                doFinish(msg_result, msg_str);
            }
            else if(msgType == 1)  // 진행메세지 처리
            {
                String showMsg = resultData.getString("SHOW_MSG");
                alertMessage(showMsg);
            }
        }
    }



    public void doFinish(int result, Object outArr) {
        // Cleared first, so a new request is accepted as soon as any listener callback below runs.
        GlobalVariable.mIsRunSignPad = false;
        // Every caller in this class passes a String, so this is normally the text itself.
        String outResult = String.valueOf(outArr);
        String err_str = "";
        if (result> 0)
        {
            // Masking applies only to positive results and only for function ids 603 and 604 (mode
            // 0) and 675 (mode 2), with result as the length. Only the logged text is masked; the
            // listener still receives the original outArr.
            if (mFuncId == 603 || mFuncId == 604)
            {
                outResult = CommonUtil.maskingData(outResult, 0, result);
            }
            else if (mFuncId == 675)    // 구간별 마스킹 처리
            {
                outResult = CommonUtil.maskingData(outResult, 2, result);
            }
            CommonUtil.WriteLog(9, result, outResult.getBytes(), result, 1);
        }
        else
        {
            // With no text, the error message comes from ErrorCode for the code; otherwise the
            // supplied text is logged as the error.
            if (outResult.equals(""))
            {
                err_str = ErrorCode.getErrMsg(result);
            }
            else
            {
                err_str = outResult;
            }
            CommonUtil.WriteLog(9, result, err_str);
        }

        CommonUtil.ClearGlobalVariable();   // 거래완료시점에 해당 변수를 초기화 시킨다.

        // When no listener is set, the result is only logged.
        if (mSpcnListener != null)
            mSpcnListener.onEventResultData(mFuncId, result, outArr);
    }


    /**
     * Logs one named field of a byte record and advances a cursor. nCurPos is a one-element array
     * so the caller sees the new position. For example, with a 10-byte record, cursor 4 and item
     * ("A", 4), bytes 4 to 7 are logged and the cursor becomes 8. A following item of width 3
     * would need 11 bytes, so a warning is logged instead and the cursor stays at 8.
     */
    private static void logEntry(byte[] bData, int[] nCurPos, Pair<String, Integer> item)
    {
        if (bData.length < nCurPos[0] + item.second)
        {
            Log.d("RfReader", String.format("%s[%d] = [%s]", item.first, item.second, "입력데이터가 정의 된 테이블보다 작습니다."));
            return;
        }
        // new String here decodes with the platform default charset.
        Log.d("RfReader", String.format("%s[%d] = [%s]", item.first, item.second, new String(Arrays.copyOfRange(bData, nCurPos[0], nCurPos[0] + item.second))));

        nCurPos[0] += item.second;
    }
}
