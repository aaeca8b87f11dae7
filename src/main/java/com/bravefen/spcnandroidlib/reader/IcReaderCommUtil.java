/*
 * Builds, sends and receives framed messages for an IC card reader over a serial link. The link is
 * held in a SerialCommCls that the caller owns and passes to every method. Open_Reader or
 * Open_Reader_IcInit must run first, because each Request method returns -102 when the port is not
 * open and -103 when it is null. Each request formats a frame as STX, "00", 0xEF, a two-letter
 * code, a four-digit type, two short header fields, FS-separated data fields and ETX, then appends
 * an LRC byte and writes it. T2, T3, T5, T6, T7, P1, U6 and U7 then read one reply with
 * GetCommonData_Reader and split it into READER_RES_MSG slots with EncodeResReaderMsg. Several
 * methods share GlobalVariable.g_Log_Buf to log masked copies of frames.
 */
package com.bravefen.spcnandroidlib.reader;

import com.bravefen.spcnandroidlib.common.CommonUtil;
import com.bravefen.spcnandroidlib.common.ErrorCode;
import com.bravefen.spcnandroidlib.common.GlobalVariable;
import com.bravefen.spcnandroidlib.common.SerialCommCls;
import com.bravefen.spcnandroidlib.reader.classes.READER_RES_MSG;

import java.util.Arrays;

/**
 * All members are static and keep no state of their own. The port object passed in carries the
 * connection. A request-and-reply method writes and then reads on the same port, so the reply it
 * parses is whatever that port delivers next.
 */
public class IcReaderCommUtil {
    /**
     * Opens the port with fixed settings: the third to sixth arguments are "None", "8 Bit", "1
     * Bit" and "None". TO is in seconds. The first timeout argument is TO*1000 truncated and the
     * second is TO/2 truncated, so TO = 3.0 gives 3000 and 1, and TO = 1.5 gives 1500 and 0.
     */
    public static int Open_Reader(SerialCommCls my_Com, String NAME, String PORT, double TO) {
        if (my_Com == null)
            return -101;

        // A zero or negative result from Open counts as failure. Close_Reader still runs, and it
        // only closes the port if it reports itself open, before -102 is returned.
        if (my_Com.Open(NAME, PORT, "None", "8 Bit", "1 Bit", "None", (int)(1000.0 * TO), (int)(TO / 2.0)) <= 0) {
            Close_Reader(my_Com);
            return -102;

        }

        try {
            // Waits 100 ms before reporting success. An interrupt ends the wait early and is
            // caught without rethrowing, which clears the thread's interrupt flag, and the method
            // still returns 1.
            Thread.sleep(100);
        } catch (InterruptedException e) {
        }

        return 1;
    }


    //------------------------------------------------------------------------------
    // 함수명: Open_Reader_IcInit
    // 입  력: NAME - 장치 이름
    //         PORT - 포트명
    //         TO - TimeOut값 (초)
    // 기  능: IcReader와 연결한 뒤 T1 전문을 전송한다.
    // 리턴값: 정상 - 1
    //         비정상 - 음수
    //------------------------------------------------------------------------------
    public static int Open_Reader_IcInit(SerialCommCls mySerial, String NAME, String PORT, double TO) {
        // Same null and open checks as Open_Reader, but a failed Open returns -102 without calling
        // Close_Reader.
        if (mySerial == null)
            return -101;

        // Timeouts use the same seconds-to-arguments conversion as Open_Reader, e.g. TO = 2.0
        // gives 2000 and 1.
        if (mySerial.Open(NAME, PORT, "None", "8 Bit", "1 Bit", "None", (int)(1000.0 * TO), (int)(TO / 2.0)) <= 0) {
            return -102;
        } else {
            // Once open, sends a T1 frame with terminal ID "3", transaction code "F", empty app
            // type, AID, amount and sequence fields, and result "0". T1 reads no reply, so success
            // only means the write went through. If the send fails, the port is closed and -1 is
            // returned in place of RequestT1Reader's own code, which that method has already
            // logged.
            if (RequestT1Reader(mySerial, "3", "F", "", "", "", "", "0") > 0)
                return 1;
            else
                Close_Reader(mySerial);
            return -1;
        }
    }

    //------------------------------------------------------------------------------
// 함수명: ResetSerial_Reader
// 입  력: TO - TimeOut값 (초)
// 기  능: RS-232 설정을 다시 설정하는 기능을 수행한다.
//------------------------------------------------------------------------------
    public static void ResetSerial_Reader(SerialCommCls mySerial, double TO) {
        if (mySerial == null)
            return;

        // Uses the same conversion as Open_Reader, e.g. TO = 5.0 gives 5000 and 2. A null port
        // returns without doing anything.
        mySerial.ResetSerial((int)(1000.0 * TO), (int)(TO / 2.0));
    }

    //------------------------------------------------------------------------------
// 함수명: Close_Reader
// 입  력:
// 기  능: IcReader와의 연결을 종료한다.
//------------------------------------------------------------------------------
    public static void Close_Reader(SerialCommCls my_Com) {
        if (my_Com == null)
            return;

        // Close is only called on a port that reports itself open, so this can follow a failed
        // Open or be called twice.
        if (my_Com.IsOpen())
            my_Com.Close();
    }

    //------------------------------------------------------------------------------
// 함수명: Clear_Reader
// 입  력:
// 기  능: IcReader 리더기의 데이터 수신부분을 초기화한다.
//------------------------------------------------------------------------------
    static public void Clear_Reader(SerialCommCls my_Com) {
        if (my_Com == null)
            return;

        // Clear runs only on an open port; a null or closed one is left untouched.
        if (my_Com.IsOpen())
            my_Com.Clear();
    }

    //------------------------------------------------------------------------------
// 함수명: Read_Direct
// 입  력: data - 수신 버퍼
//         DataLen - 버퍼 내 시작 위치
//         WaitCount - 읽을 길이
// 기  능: IcReader 리더기로부터 데이터를 직접 수신한다.
// 리턴값: 정상 - 수신 길이
//         비정상 - -1
//------------------------------------------------------------------------------
    static public int Read_Direct(SerialCommCls my_Com, byte[] data, int DataLen, int WaitCount) {
        // Returns -1 for a null or closed port. Otherwise the result of Read_Com_Direct is
        // returned as is, with DataLen used as the start offset in data and WaitCount as the byte
        // count.
        if ((my_Com == null) || (!my_Com.IsOpen()))
            return -1;

        return my_Com.Read_Com_Direct(data, DataLen, WaitCount);
    }

    //------------------------------------------------------------------------------
// 함수명: GetCommonData_Reader
// 입  력: data - 수신 버퍼
//         DataLen - 버퍼 길이
// 기  능: STX와 길이(3바이트)를 먼저 읽은 뒤 나머지 전문을 수신한다.
// 리턴값: 정상 - 수신 길이
//         비정상 - 음수
//------------------------------------------------------------------------------
    public static int GetCommonData_Reader(SerialCommCls my_Com, byte[] data, int DataLen) {
        // Returns -110 for a null port. Its codes -110 to -113 and -120 are the ones the
        // reply-reading Request methods pass on through EncodeResReaderMsg.
        if (my_Com == null)
            return -110;

        int nTotalLen = 0;
        int output;
        int nLen = 3;
        // The whole array is zeroed, not just the first DataLen bytes, so bytes from an earlier
        // reply never stay behind a shorter one.
        java.util.Arrays.fill(data, (byte) 0);
        // First reads a three-byte prefix: byte 0 must be STX, and CommonUtil.GetLen decodes the
        // count of bytes still to come from index 1.
        nTotalLen = my_Com.Read_Com_Direct(data, 0, nLen);
        if (nTotalLen < 0)
            return -120;

        // A short first read gets one more attempt for the missing bytes. A negative result on
        // either read gives -120, and still having fewer than three bytes gives -111.
        if (nTotalLen != nLen) {
            output = my_Com.Read_Com_Direct(data, nTotalLen, (nLen - nTotalLen));
            if (output < 0)
                return -120;

            nTotalLen += output;
        } else {
            output = nTotalLen;
        }

        if (nTotalLen != nLen)
            return -111;

        // If byte 0 is not STX (0x02), -112 is returned and nothing more is read.
        if (data[0] == 2) {
            int FullCmd = 0;
            int LenIndex = 1;
            FullCmd = CommonUtil.GetLen(data, LenIndex);

            // The number of bytes requested after the prefix is the decoded value plus one.
            FullCmd = (FullCmd + 1);
            // The count must be positive and must fit after the three prefix bytes within both
            // DataLen and the real array length. With DataLen 1024 and a 1024-byte array it may be
            // at most 1021; otherwise -113 is returned and nothing more is read.
            if (FullCmd <= 0 || FullCmd > Math.min(DataLen, data.length) - nTotalLen)
                return -113;

            // Up to three reads collect the rest, each asking only for what is still missing. If
            // 100 bytes are wanted and the first read returns 60, the second asks for 40. The loop
            // ends early on a zero or negative read, or once nothing is missing.
            for (int i = 0; i < 3; i++) {
                output = my_Com.Read_Com_Direct(data, nTotalLen, FullCmd);

                if (output <= 0) {
                    break;
                } else {
                    FullCmd = FullCmd - output;
                    nTotalLen += output;
                }

                if (FullCmd <= 0) {
                    break;
                }
            }

            // The result depends only on the last read. If it was positive, the total bytes held
            // so far is returned, which can be fewer than the prefix promised when three reads
            // were not enough. If it was zero or negative, -113 is returned.
            if (output > 0)
                return nTotalLen;
            else
                return -113;
        } else {
            return -112;
        }
    }

    /*
    T1 요청 전문 전송 (응답 수신 없음)
    */
    public static int RequestT1Reader(SerialCommCls my_Com, String strTerminalID, String strTransCode,
                               String strAppType, String strAID, String strTransAmount, String icReaderSeqNum, String strResult)
    {
        byte[] output = null;
        byte[] cmd = new byte[GlobalVariable.MAX_DATA_SIZE];
        byte[] b_AppType;
        byte[] b_AID;
        byte[] b_TransAmount;
        byte[] b_icReaderSeqNum;

        String sAppType;
        String sAID;
        String sTransAmount;
        String sicReaderSeqNum;

        String buff_cmd;
        int Len = 0;
        int ErrCode = 0;
        java.util.Arrays.fill(cmd, (byte) 0);

        // GetHangul turns each text field into a byte array. That array's length, not the string's
        // length, decides how much room the field takes in the frame.
        b_AppType			= CommonUtil.GetHangul(strAppType);
        b_AID			= CommonUtil.GetHangul(strAID);
        b_TransAmount		= CommonUtil.GetHangul(strTransAmount);
        b_icReaderSeqNum	= CommonUtil.GetHangul(icReaderSeqNum);

        // 한글 필드는 공백으로 자리를 잡은 뒤 바이트 배열로 덮어쓴다.
        sAppType			= CommonUtil.MakeExtraString(' ', b_AppType.length);
        // Each placeholder has as many spaces as its field has bytes. A field whose text becomes 4
        // bytes reserves 4 characters even if the string itself is 2 characters long.
        sAID			= CommonUtil.MakeExtraString(' ', b_AID.length);
        sTransAmount		= CommonUtil.MakeExtraString(' ', b_TransAmount.length);
        sicReaderSeqNum	= CommonUtil.MakeExtraString(' ', b_icReaderSeqNum.length);

        if (my_Com != null) {
            if (!my_Com.IsOpen()) {
                ErrCode = -102; 		//포트가 Open되어 있지 않습니다.
            } else {
                // Character layout: 0 STX, 1-2 "00", 3 0xEF, 4-5 "T1", 6-9 "0300", 10 terminal ID,
                // 11 transaction code, 12 FS (0x1C). From 13 come the four placeholders separated
                // by 0x1E, then FS, the two-digit result and ETX. %1s is only a minimum width, so
                // offset 13 holds only when terminal ID and transaction code are one character
                // each; an empty one is padded to a single space.
                buff_cmd = String.format(  "%1c%2s%1c%2s%4s%1s%1s%1c%s%1c%s%1c%s%1c%s%1c%2s%1c", 0x02, "00", 0xef, "T1", "0300"
                        , strTerminalID, strTransCode, 0x1C, sAppType, 0x1E, sAID, 0x1E, sTransAmount, 0x1E, sicReaderSeqNum
                        , 0x1c, CommonUtil.fillLeftZero(strResult, 2), 0x03 );

                // Len is the character count of the formatted string. MakeMsg turns that string
                // into the byte frame that the offsets below index.
                Len = buff_cmd.length();
                output = CommonUtil.MakeMsg(buff_cmd, Len);
                // The real bytes are copied over the placeholders. Each next offset adds the
                // previous field's length plus one for its 0x1E separator: with a 4-byte app type
                // and a 6-byte AID, the AID starts at 13+4+1 = 18 and the amount at 18+6+1 = 25.
                CommonUtil.ChangeByteArrayData(output, 13, b_AppType, b_AppType.length);
                CommonUtil.ChangeByteArrayData(output, 13+b_AppType.length+1, b_AID, b_AID.length);
                CommonUtil.ChangeByteArrayData(output, 13+b_AppType.length+1+b_AID.length+1, b_TransAmount, b_TransAmount.length);
                CommonUtil.ChangeByteArrayData(output, 13+b_AppType.length+1+b_AID.length+1+b_TransAmount.length+1, b_icReaderSeqNum, b_icReaderSeqNum.length);
                // The array index is taken before Len++ runs. The LRC of the first Len bytes
                // therefore lands at index Len, and Len then grows by one to include it: a 30-byte
                // frame becomes 31 bytes with the LRC last. This relies on MakeMsg returning an
                // array with room for that byte.
                output[Len] = CommonUtil.MakeLRC(output, Len++);

                // Level 7 is used for outgoing frames and level 6 for replies. Here both loggers
                // receive the full unmasked frame.
                CommonUtil.KselLog(7, output, Len);
                CommonUtil.WriteLog(7, 0, output, Len, 1);

                // Any positive write result counts as success and becomes 1. A 100 ms pause
                // follows the send; an interrupt during it only prints a stack trace.
                ErrCode = my_Com.Write_Com_Direct(output, Len);
                if (ErrCode > 0) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    ErrCode = 1;
                } else {
                    ErrCode = -105;
                }
            }
        }
        else
        {
            ErrCode = -103; //Com 포트가 생성되지 않았습니다.
        }

        // Each negative code is logged at level 1 with its text from ErrorCode.mErrMsg before the
        // frame buffer is cleared.
        if (ErrCode < 0) {
            CommonUtil.WriteLog(1, ErrCode, ErrorCode.mErrMsg.get(ErrCode));
        }

        CommonUtil.ClearMemset(output);

        return ErrCode;
    }

    /*
    T2 요청 전문 전송 후 응답 수신
    */
    public static int RequestT2Reader(SerialCommCls my_Com, String strTerminalID, String strAppType, READER_RES_MSG ResMsg)
    {
        byte[] output = null;
        // The reply buffer is MAX_DATA_SIZE bytes, and the same size is passed as DataLen, so
        // GetCommonData_Reader's bound check allows the whole array.
        int msgLen = GlobalVariable.MAX_DATA_SIZE;
        byte[] strMessage = new byte[msgLen];
        String buff_cmd;
        int Len = 0;
        int ErrCode = 0;
        java.util.Arrays.fill(strMessage, (byte) 0);

        if (my_Com != null)
        {
            if (!my_Com.IsOpen())
            {
                ErrCode = -102; 		//포트가 Open되어 있지 않습니다.
            }
            else
            {
                // The T2 frame is the bare header: STX, "00", 0xEF, "T2", "0300", terminal ID, app
                // type and ETX, with no FS. With one-character IDs that is 13 characters, and 14
                // once the LRC is appended.
                buff_cmd = String.format( "%1c%2s%1c%2s%4s%1s%1s%1c", 0x02, "00", 0xef, "T2", "0300", strTerminalID, strAppType, 0x03 );
                Len = buff_cmd.length();
                output = CommonUtil.MakeMsg(buff_cmd, Len);
                output[Len] = CommonUtil.MakeLRC(output, Len++);

                CommonUtil.KselLog(7, output, Len);
                CommonUtil.WriteLog(7, 0, output, Len, 1);

                ErrCode = my_Com.Write_Com_Direct(output, Len);
                if (ErrCode > 0) {
                    int MessageLen = 0;
                    // The reply is read only after a positive write. A negative read result still
                    // goes to EncodeResReaderMsg, which returns any length below 2 unchanged, so
                    // codes such as -112 or -113 become this method's return value.
                    MessageLen = GetCommonData_Reader(my_Com, strMessage, msgLen);
                    CommonUtil.KselLog(6, strMessage, MessageLen);
                    CommonUtil.WriteLog(6, 0, strMessage, MessageLen, 1);

                    // On success the return value is the reply length from EncodeResReaderMsg, not
                    // 1, so success here is any positive value.
                    ErrCode = EncodeResReaderMsg(strMessage, MessageLen, ResMsg);
                }
                else
                    ErrCode = -105; //메시지 전송 실패
            }
        }
        else
        {
            ErrCode = -103; //Com 포트가 생성되지 않았습니다.
        }

        if (ErrCode < 0)
        {
            CommonUtil.WriteLog(1, ErrCode, ErrorCode.mErrMsg.get(ErrCode));
        }

        // The frame and the reply buffer are both cleared before returning; the parsed fields are
        // already held in ResMsg.
        CommonUtil.ClearMemset(output);
        CommonUtil.ClearMemset(strMessage);

        return ErrCode;
    }

    /*
    T3 요청 전문 전송 후 응답 수신
    */
    public static int RequestT3Reader(SerialCommCls my_Com, String strTerminalID, String strAppType, READER_RES_MSG ResMsg)
    {
        byte[] output = null;
        int msgLen = GlobalVariable.MAX_DATA_SIZE;
        byte[] strMessage = new byte[msgLen];
        String buff_cmd;
        int Len = 0;
        int ErrCode = 0;
        java.util.Arrays.fill(strMessage, (byte) 0);

        if (my_Com != null)
        {
            if (!my_Com.IsOpen())
            {
                ErrCode = -102; 		//포트가 Open되어 있지 않습니다.
            }
            else
            {
                // Same exchange as RequestT2Reader; only the two-letter code "T3" differs.
                buff_cmd = String.format( "%1c%2s%1c%2s%4s%1s%1s%1c", 0x02, "00", 0xef, "T3", "0300", strTerminalID, strAppType, 0x03 );
                Len = buff_cmd.length();
                output = CommonUtil.MakeMsg(buff_cmd, Len);
                output[Len] = CommonUtil.MakeLRC(output, Len++);

                CommonUtil.KselLog(7, output, Len);
                CommonUtil.WriteLog(7, 0, output, Len, 1);

                ErrCode = my_Com.Write_Com_Direct(output, Len);
                if (ErrCode > 0) {
                    int MessageLen = 0;
                    MessageLen = GetCommonData_Reader(my_Com, strMessage, msgLen);
                    CommonUtil.KselLog(6, strMessage, MessageLen);
                    CommonUtil.WriteLog(6, 0, strMessage, MessageLen, 1);

                    ErrCode = EncodeResReaderMsg(strMessage, MessageLen, ResMsg);
                }
                else
                    ErrCode = -105; //메시지 전송 실패
            }
        }
        else
        {
            ErrCode = -103; //Com 포트가 생성되지 않았습니다.
        }

        if (ErrCode < 0)
        {
            CommonUtil.WriteLog(1, ErrCode, ErrorCode.mErrMsg.get(ErrCode));
        }

        CommonUtil.ClearMemset(output);
        CommonUtil.ClearMemset(strMessage);

        return ErrCode;
    }

    /*
    T5 요청 전문 전송 후 응답 수신
    */
    public static int  RequestT5Reader(SerialCommCls my_Com, String strTerminalID, String strAppType, READER_RES_MSG ResMsg)
    {
        byte[] output = null;
        int msgLen = GlobalVariable.MAX_DATA_SIZE;
        byte[] strMessage = new byte[msgLen];
        String buff_cmd;
        int Len = 0;
        int ErrCode = 0;
        java.util.Arrays.fill(strMessage, (byte) 0);

        if (my_Com != null)
        {
            if (!my_Com.IsOpen())
            {
                ErrCode = -102; 		//포트가 Open되어 있지 않습니다.
            }
            else
            {
                // Unlike T2 and T3, the two header positions get fixed "3" and "0". The caller's
                // terminal ID goes after the first FS, left-aligned to at least two characters
                // ("7" becomes "7 "), followed by FS and the app type as given.
                buff_cmd = String.format( "%1c%2s%1c%2s%4s%1s%1s%1c%-2s%1c%s%1c", 0x02, "00", 0xef, "T5", "0300", "3", "0", 0x1C, strTerminalID, 0x1C, strAppType, 0x03 );
                Len = buff_cmd.length();
                output = CommonUtil.MakeMsg(buff_cmd, Len);
                output[Len] = CommonUtil.MakeLRC(output, Len++);

                CommonUtil.KselLog(7, output, Len);
                CommonUtil.WriteLog(7, 0, output, Len, 1);

                ErrCode = my_Com.Write_Com_Direct(output, Len);
                if (ErrCode > 0) {
                    int MessageLen = 0;
                    MessageLen = GetCommonData_Reader(my_Com, strMessage, msgLen);
                    CommonUtil.KselLog(6, strMessage, MessageLen);
                    CommonUtil.WriteLog(6, 0, strMessage, MessageLen, 1);

                    ErrCode = EncodeResReaderMsg(strMessage, MessageLen, ResMsg);
                }
                else
                    ErrCode = -105; //메시지 전송 실패
            }
        }
        else
        {
            ErrCode = -103; //Com 포트가 생성되지 않았습니다.
        }

        if (ErrCode < 0)
        {
            CommonUtil.WriteLog(1, ErrCode, ErrorCode.mErrMsg.get(ErrCode));
        }

        CommonUtil.ClearMemset(output);
        CommonUtil.ClearMemset(strMessage);

        return ErrCode;
    }

    /*
    T6 요청 전문 전송 후 응답 수신
    */
    public static int RequestT6Reader(SerialCommCls my_Com, String strTerminalID, String strAppType, String KoceasType,
                               String strCode, String strAmount, READER_RES_MSG ResMsg)
    {
        byte[] output = null;
        int msgLen = GlobalVariable.MAX_DATA_SIZE;
        byte[] strMessage = new byte[msgLen];
        String buff_cmd;
        int Len = 0;
        int ErrCode = 0;
        java.util.Arrays.fill(strMessage, (byte) 0);

        if (my_Com != null)
        {
            if (!my_Com.IsOpen())
            {
                ErrCode = -102; 		//포트가 Open되어 있지 않습니다.
            }
            else
            {
                // After the header come three FS-led fields. KoceasType has minimum width 1,
                // strCode is left-aligned to at least 2, and strAmount is left-aligned to at least
                // 10, so "5000" is sent as "5000" plus six spaces. Longer values are not cut and
                // push ETX further out.
                buff_cmd = String.format(  "%1c%2s%1c%2s%4s%1s%1s%1c%1s%1c%-2s%1c%-10s%1c", 0x02, "00", 0xef, "T6", "0300"
                        , strTerminalID, strAppType, 0x1C, KoceasType, 0x1C, strCode, 0x1C, strAmount, 0x03);

                Len = buff_cmd.length();
                output = CommonUtil.MakeMsg(buff_cmd, Len);
                output[Len] = CommonUtil.MakeLRC(output, Len++);

                CommonUtil.KselLog(7, output, Len);
                CommonUtil.WriteLog(7, 0, output, Len, 1);

                ErrCode = my_Com.Write_Com_Direct(output, Len);
                if (ErrCode > 0) {
                    int MessageLen = 0;
                    MessageLen = GetCommonData_Reader(my_Com, strMessage, msgLen);
                    CommonUtil.KselLog(6, strMessage, MessageLen);
                    CommonUtil.WriteLog(6, 0, strMessage, MessageLen, 1);

                    ErrCode = EncodeResReaderMsg(strMessage, MessageLen, ResMsg);
                }
                else
                    ErrCode = -105; //메시지 전송 실패
            }
        }
        else
        {
            ErrCode = -103; //Com 포트가 생성되지 않았습니다.
        }

        if (ErrCode < 0)
        {
            CommonUtil.WriteLog(1, ErrCode, ErrorCode.mErrMsg.get(ErrCode));
        }

        CommonUtil.ClearMemset(output);
        CommonUtil.ClearMemset(strMessage);

        return ErrCode;
    }

    /*
    T7 요청 전문 전송 후 응답 수신
    */
    public static int RequestT7Reader(SerialCommCls my_Com, String strTerminalID, String strAppType, String strAmount, String strSnumber, String koceasType
            , READER_RES_MSG ResMsg)
    {
        byte[] output = null;
        int msgLen = GlobalVariable.MAX_DATA_SIZE;
        byte[] strMessage = new byte[msgLen];
        String buff_cmd;
        int Len = 0;
        int ErrCode = 0;
        java.util.Arrays.fill(strMessage, (byte) 0);

        if (my_Com != null)
        {
            if (!my_Com.IsOpen())
            {
                ErrCode = -102; 		//포트가 Open되어 있지 않습니다.
            }
            else
            {
                // strAmount uses %4s, which pads on the left, so "12" is sent as two spaces then
                // "12". strSnumber has minimum width 1 and koceasType is left-aligned to at least
                // 10; none of them are truncated.
                buff_cmd = String.format(  "%1c%2s%1c%2s%4s%1s%1s%1c%4s%1c%1s%1c%-10s%1c", 0x02, "00", 0xef, "T7", "0300"
                        , strTerminalID, strAppType, 0x1C, strAmount, 0x1C, strSnumber, 0x1C, koceasType, 0x03 );

                Len = buff_cmd.length();
                output = CommonUtil.MakeMsg(buff_cmd, Len);
                output[Len] = CommonUtil.MakeLRC(output, Len++);

                CommonUtil.KselLog(7, output, Len);
                CommonUtil.WriteLog(7, 0, output, Len, 1);

                ErrCode = my_Com.Write_Com_Direct(output, Len);
                if (ErrCode > 0) {
                    int MessageLen = 0;
                    MessageLen = GetCommonData_Reader(my_Com, strMessage, msgLen);
                    CommonUtil.KselLog(6, strMessage, MessageLen);
                    CommonUtil.WriteLog(6, 0, strMessage, MessageLen, 1);

                    ErrCode = EncodeResReaderMsg(strMessage, MessageLen, ResMsg);
                }
                else
                    ErrCode = -105; //메시지 전송 실패
            }
        }
        else
        {
            ErrCode = -103; //Com 포트가 생성되지 않았습니다.
        }

        if (ErrCode < 0)
        {
            CommonUtil.WriteLog(1, ErrCode, ErrorCode.mErrMsg.get(ErrCode));
        }

        CommonUtil.ClearMemset(output);
        CommonUtil.ClearMemset(strMessage);

        return ErrCode;
    }

    /*
    P1 요청 전문 전송 후 응답 수신
    */
    public static int RequestP1Reader(SerialCommCls my_Com, String strTerminalID, String strAppType, String strData, READER_RES_MSG ResMsg)
    {
        byte[] output = null;
        int msgLen = GlobalVariable.MAX_DATA_SIZE;
        byte[] strMessage = new byte[msgLen];
        String buff_cmd;
        int Len = 0;
        int ErrCode = 0;
        java.util.Arrays.fill(strMessage, (byte) 0);

        if (my_Com != null)
        {
            if (!my_Com.IsOpen())
            {
                ErrCode = -102; 		//포트가 Open되어 있지 않습니다.
            }
            else
            {
                // strData is left-aligned to at least 14 characters. With one-character IDs the
                // frame is 13 + 14 + 1 = 28 characters before the LRC.
                buff_cmd = String.format( "%1c%2s%1c%2s%4s%1s%1s%1c%-14s%1c", 0x02, "00", 0xef, "P1", "0300"
                        , strTerminalID, strAppType, 0x1C, strData, 0x03 );

                Len = buff_cmd.length();
                output = CommonUtil.MakeMsg(buff_cmd, Len);
                output[Len] = CommonUtil.MakeLRC(output, Len++);

                CommonUtil.KselLog(7, output, Len);
                CommonUtil.WriteLog(7, 0, output, Len, 1);

                ErrCode = my_Com.Write_Com_Direct(output, Len);
                if (ErrCode > 0) {
                    int MessageLen = 0;
                    MessageLen = GetCommonData_Reader(my_Com, strMessage, msgLen);
                    CommonUtil.KselLog(6, strMessage, MessageLen);
                    CommonUtil.WriteLog(6, 0, strMessage, MessageLen, 1);

                    ErrCode = EncodeResReaderMsg(strMessage, MessageLen, ResMsg);
                }
                else
                    ErrCode = -105; //메시지 전송 실패
            }
        }
        else
        {
            ErrCode = -103; //Com 포트가 생성되지 않았습니다.
        }

        if (ErrCode < 0)
        {
            CommonUtil.WriteLog(1, ErrCode, ErrorCode.mErrMsg.get(ErrCode));
        }

        CommonUtil.ClearMemset(output);
        CommonUtil.ClearMemset(strMessage);

        return ErrCode;
    }

    /*
    P1 요청 전문 전송 (응답 수신 없음)
    */
    public static int RequestP1Reader_NoRead(SerialCommCls my_Com, String strTerminalID, String strAppType, String strData)
    {
        byte[] output = null;
        String buff_cmd;
        int Len = 0;
        int ErrCode = 0;

        if (my_Com != null)
        {
            if (!my_Com.IsOpen())
            {
                ErrCode = -102; 		//포트가 Open되어 있지 않습니다.
            }
            else
            {
                // Builds the same frame as RequestP1Reader, but returns 1 right after a positive
                // write, with no pause and no reply read.
                buff_cmd = String.format( "%1c%2s%1c%2s%4s%1s%1s%1c%-14s%1c", 0x02, "00", 0xef, "P1", "0300"
                        , strTerminalID, strAppType, 0x1C, strData, 0x03 );
                Len = buff_cmd.length();
                output = CommonUtil.MakeMsg(buff_cmd, Len);
                output[Len] = CommonUtil.MakeLRC(output, Len++);

                CommonUtil.KselLog(7, output, Len);
                CommonUtil.WriteLog(7, 0, output, Len, 1);

                ErrCode = my_Com.Write_Com_Direct(output, Len);
                if (ErrCode > 0) {
                    ErrCode = 1;
                }
                else
                {
                    ErrCode = -105; //메시지 전송 실패
                }
            }
        }
        else
        {
            ErrCode = -103; //Com 포트가 생성되지 않았습니다.
        }

        if (ErrCode < 0)
        {
            CommonUtil.WriteLog(1, ErrCode, ErrorCode.mErrMsg.get(ErrCode));
        }

        CommonUtil.ClearMemset(output);

        return ErrCode;
    }

    /*
    L1 요청 전문 전송 (응답 수신 없음)
    */
    public static int RequestL1Reader_NoRead(SerialCommCls my_Com, String strTerminalID, String strAppType)
    {
        byte[] output = null;
        String buff_cmd;
        int Len = 0;
        int ErrCode = 0;

        if (my_Com != null)
        {
            if (!my_Com.IsOpen())
            {
                ErrCode = -102; 		//포트가 Open되어 있지 않습니다.
            }
            else
            {
                // Header-only frame like T2, with code "L1". The result is 1 on any positive
                // write.
                buff_cmd = String.format( "%1c%2s%1c%2s%4s%1s%1s%1c", 0x02, "00", 0xef, "L1", "0300"
                        , strTerminalID, strAppType, 0x03 );
                Len = buff_cmd.length();
                output = CommonUtil.MakeMsg(buff_cmd, Len);
                output[Len] = CommonUtil.MakeLRC(output, Len++);

                CommonUtil.KselLog(7, output, Len);
                CommonUtil.WriteLog(7, 0, output, Len, 1);

                ErrCode = my_Com.Write_Com_Direct(output, Len);
                if (ErrCode > 0) {
                    ErrCode = 1;
                }
                else
                {
                    ErrCode = -105; //메시지 전송 실패
                }
            }
        }
        else
        {
            ErrCode = -103; //Com 포트가 생성되지 않았습니다.
        }

        if (ErrCode < 0)
        {
            CommonUtil.WriteLog(1, ErrCode, ErrorCode.mErrMsg.get(ErrCode));
        }

        CommonUtil.ClearMemset(output);

        return ErrCode;
    }

    /*
    L2 요청 전문 전송 (응답 수신 없음), 로그에는 데이터 필드를 마스킹한다.
    */
    public static int RequestL2Reader_NoRead(SerialCommCls my_Com, String strTerminalID, String strAppType,
                                             String strData1, String strData2, String strData3)
    {
        byte[] output = null;
        String buff_cmd;
        int Len = 0;
        int ErrCode = 0;

        if (my_Com != null)
        {
            if (!my_Com.IsOpen())
            {
                ErrCode = -102; 		//포트가 Open되어 있지 않습니다.
            }
            else
            {
                // Data fields are padded on the right to 64, 64 and 512 characters. With
                // one-character IDs they occupy 13-76, 78-141 and 143-654, with FS at 77 and 142,
                // ETX at 655 and the LRC at 656, giving Len 657. Those starts are the offsets
                // masked below.
                buff_cmd = String.format( "%1c%2s%1c%2s%4s%1s%1s%1c%-64s%1c%-64s%1c%-512s%1c", 0x02, "00", 0xef, "L2", "0300"
                        , strTerminalID, strAppType, 0x1C, strData1, 0x1C, strData2, 0x1C, strData3, 0x03 );
                Len = buff_cmd.length();
                output = CommonUtil.MakeMsg(buff_cmd, Len);
                output[Len] = CommonUtil.MakeLRC(output, Len++);

                if (Len > 0)
                {
                    CommonUtil.KselLog(7, output, Len);
                    // The frame is copied into the shared g_Log_Buf and masked there, so the bytes
                    // written to the port are unchanged. KselLog is called before this copy, with
                    // the frame itself.
                    CommonUtil.ClearMemset(GlobalVariable.g_Log_Buf);
                    System.arraycopy(output, 0, GlobalVariable.g_Log_Buf, 0, Len);
                    // The masked ranges match the fields only while each value fits its width,
                    // because %-64s and %-512s pad but never truncate.
                    CommonUtil.MaskingData(GlobalVariable.g_Log_Buf, 13, 64);
                    CommonUtil.MaskingData(GlobalVariable.g_Log_Buf, 78, 64);
                    CommonUtil.MaskingData(GlobalVariable.g_Log_Buf, 143, 512);
                    CommonUtil.WriteLog(7, 0, GlobalVariable.g_Log_Buf, Len, 1);
                }

                ErrCode = my_Com.Write_Com_Direct(output, Len);
                if (ErrCode > 0) {
                    ErrCode = 1;
                }
                else
                {
                    ErrCode = -105; //메시지 전송 실패
                }
            }
        }
        else
        {
            ErrCode = -103; //Com 포트가 생성되지 않았습니다.
        }

        if (ErrCode < 0)
        {
            CommonUtil.WriteLog(1, ErrCode, ErrorCode.mErrMsg.get(ErrCode));
        }

        CommonUtil.ClearMemset(output);

        return ErrCode;
    }

    /*
    L3 요청 전문 전송 (응답 수신 없음), 로그에는 데이터 필드를 마스킹한다.
    */
    public static int RequestL3Reader_NoRead(SerialCommCls my_Com, String strTerminalID, String strAppType, String strData)
    {
        byte[] output = null;
        String buff_cmd;
        int Len = 0;
        int ErrCode = 0;

        if (my_Com != null)
        {
            if (!my_Com.IsOpen())
            {
                ErrCode = -102; 		//포트가 Open되어 있지 않습니다.
            }
            else
            {
                // A single data field padded to at least 512 characters. With one-character IDs it
                // sits at 13-524, with ETX at 525 and the LRC at 526, and the mask below covers
                // exactly that field.
                buff_cmd = String.format( "%1c%2s%1c%2s%4s%1s%1s%1c%-512s%1c", 0x02, "00", 0xef, "L3", "0300"
                        , strTerminalID, strAppType, 0x1C, strData, 0x03 );
                Len = buff_cmd.length();
                output = CommonUtil.MakeMsg(buff_cmd, Len);
                output[Len] = CommonUtil.MakeLRC(output, Len++);

                if (Len > 0)
                {
                    CommonUtil.KselLog(7, output, Len);
                    CommonUtil.ClearMemset(GlobalVariable.g_Log_Buf);
                    System.arraycopy(output, 0, GlobalVariable.g_Log_Buf, 0, Len);
                    CommonUtil.MaskingData(GlobalVariable.g_Log_Buf, 13, 512);
                    CommonUtil.WriteLog(7, 0, GlobalVariable.g_Log_Buf, Len, 1);
                }

                ErrCode = my_Com.Write_Com_Direct(output, Len);
                if (ErrCode > 0) {
                    ErrCode = 1;
                }
                else
                {
                    ErrCode = -105; //메시지 전송 실패
                }
            }
        }
        else
        {
            ErrCode = -103; //Com 포트가 생성되지 않았습니다.
        }

        if (ErrCode < 0)
        {
            CommonUtil.WriteLog(1, ErrCode, ErrorCode.mErrMsg.get(ErrCode));
        }

        CommonUtil.ClearMemset(output);

        return ErrCode;
    }

    //------------------------------------------------------------------------------
    // 함수명: EncodeResReaderMsg
    // 기  능: 리더기 응답 전문의 STX, ETX, LRC를 검증하고
    //         헤더와 FS(0x1C)로 구분된 필드를 ResMsg에 순서대로 저장한다.
    // 리턴값: 정상 - 전문 길이
    //         비정상 - 음수
    //------------------------------------------------------------------------------
    public static int EncodeResReaderMsg(byte[] strMessage, int MessageLen, READER_RES_MSG ResMsg)
    {
        // token holds the bytes of one field at a time and is zeroed after each field is stored.
        byte[] token = new byte[GlobalVariable.MAX_DATA_SIZE];

        java.util.Arrays.fill(token, (byte) 0);
        // Lengths below 2 are returned unchanged. Negative codes from GetCommonData_Reader pass
        // straight through, and 0 or 1 come back without ResMsg being touched.
        if (MessageLen < 2)
            return MessageLen;
        if (strMessage[0] != 2)			    // STX
            return -114;
        // ETX must be the second-to-last byte, and the last byte must equal MakeLRC over
        // everything before it. This is the same rule the Request methods follow when they append
        // their own LRC.
        if (strMessage[MessageLen - 2] != 3)  // ETX
            return -115;
        if (CommonUtil.MakeLRC(strMessage, MessageLen - 1) != strMessage[MessageLen - 1])  // LRC
            return -116;

        // 헤더 12바이트를 0번 항목에 저장
        READER_RES_MSG.Insert_READER_RES_MSG_INDEX(ResMsg, strMessage, 12, 0);

        // Byte 12 is never stored; parsing starts at 13, and each later field goes into the next
        // slot from 1 upward.
        int TrackIndex = 1;
        int tokenLen = 0;

        // Each FS stores the bytes gathered since the previous one, including an empty field. ETX
        // stores the pending field, then a one-byte slot holding ETX itself, and the loop stops,
        // so the LRC is never stored. For header + FS + "00" + FS + "AB" + ETX + LRC, slot 1 is
        // "00", slot 2 is "AB" and slot 3 is ETX.
        for(int i = 13; i < MessageLen; i++)
        {
            if( strMessage[i] == 0x03 )
            {
                READER_RES_MSG.Insert_READER_RES_MSG_INDEX(ResMsg, token, tokenLen, TrackIndex++);
                java.util.Arrays.fill(token, (byte) 0);
                token[0] = strMessage[i];
                tokenLen = 1;
                READER_RES_MSG.Insert_READER_RES_MSG_INDEX(ResMsg, token, tokenLen, TrackIndex++);
                break;
            }
            else if( strMessage[i] == 0x1C )
            {
                READER_RES_MSG.Insert_READER_RES_MSG_INDEX(ResMsg, token, tokenLen, TrackIndex++);
                java.util.Arrays.fill(token, (byte) 0);
                tokenLen = 0;
            }
            else
            {
                // All bytes other than FS and ETX are collected, including 0x1E, so sub-fields
                // split by 0x1E stay together in one slot.
                token[tokenLen++] = strMessage[i];
            }
        }

        // Returns the full frame length, not the number of slots filled.
        return MessageLen;
    }

    /*
    U3 요청 전문 전송 (응답 수신 없음)
    */
    public static int RequestU3Reader_NoRead(SerialCommCls my_Com, String strTerminalID, String strAppType, String strCode, String RespDiv)
    {
        byte[] output = null;
        String buff_cmd;
        int Len = 0;
        int ErrCode = 0;

        if (my_Com != null)
        {
            if (!my_Com.IsOpen())
            {
                ErrCode = -102; 		//포트가 Open되어 있지 않습니다.
            }
            else
            {
                // Uses message type "0210" instead of "0300". strCode is left-aligned to at least
                // 2 and RespDiv has minimum width 1.
                buff_cmd = String.format( "%1c%2s%1c%2s%4s%1s%1s%1c%-2s%1c%1s%1c", 0x02, "00", 0xef, "U3", "0210"
                        , strTerminalID, strAppType, 0x1C, strCode, 0x1C, RespDiv, 0x03 );
                Len = buff_cmd.length();
                output = CommonUtil.MakeMsg(buff_cmd, Len);
                output[Len] = CommonUtil.MakeLRC(output, Len++);

                CommonUtil.KselLog(7, output, Len);
                CommonUtil.WriteLog(7, 0, output, Len, 1);

                ErrCode = my_Com.Write_Com_Direct(output, Len);
                if (ErrCode > 0) {
                    ErrCode = 1;
                }
                else
                {
                    ErrCode = -105; //메시지 전송 실패
                }
            }
        }
        else
        {
            ErrCode = -103; //Com 포트가 생성되지 않았습니다.
        }

        if (ErrCode < 0)
        {
            CommonUtil.WriteLog(1, ErrCode, ErrorCode.mErrMsg.get(ErrCode));
        }

        CommonUtil.ClearMemset(output);

        return ErrCode;
    }

    /*
    U4 요청 전문 전송 (응답 수신 없음)
    */
    public static int RequestU4Reader_NoRead(SerialCommCls my_Com, String strTerminalID, String strAppType, String PinLen,
                               String RespCode, String PinCode, String EncryptPinCode, String KeyIndex, String MacData)
    {
        byte[] output = null;
        String buff_cmd;
        int Len = 0;
        int ErrCode = 0;

        if (my_Com != null)
        {
            if (!my_Com.IsOpen())
            {
                ErrCode = -102; 		//포트가 Open되어 있지 않습니다.
            }
            else
            {
                // PinCode (at least 2) and EncryptPinCode (at least 16) sit side by side with no
                // separator. RespCode and KeyIndex are left-aligned to at least 16, and MacData is
                // sent as given, last before ETX.
                buff_cmd = String.format( "%1c%2s%1c%2s%4s%1s%1s%1c%-2s%1c%-16s%1c%-2s%-16s%1c%-16s%1c%s%1c", 0x02, "00", 0xef, "U4", "0210"
                        , strTerminalID, strAppType, 0x1C, PinLen, 0x1C, RespCode, 0x1C, PinCode, EncryptPinCode, 0x1C, KeyIndex, 0x1C, MacData, 0x03 );
                Len = buff_cmd.length();
                output = CommonUtil.MakeMsg(buff_cmd, Len);
                output[Len] = CommonUtil.MakeLRC(output, Len++);

                CommonUtil.ClearMemset(GlobalVariable.g_Log_Buf);
                System.arraycopy(output, 0, GlobalVariable.g_Log_Buf, 0, Len);
                // The logs get a copy with everything from the first field up to ETX masked.
                CommonUtil.MaskingData(GlobalVariable.g_Log_Buf, 13, Len-15);
                CommonUtil.KselLog(7, GlobalVariable.g_Log_Buf, Len);
                CommonUtil.WriteLog(7, 0, GlobalVariable.g_Log_Buf, Len, 1);
                // g_Log_Buf is cleared right after logging so the copied frame does not stay in
                // the shared buffer for its next user.
                CommonUtil.ClearMemset(GlobalVariable.g_Log_Buf);

                ErrCode = my_Com.Write_Com_Direct(output, Len);
                if (ErrCode > 0) {
                    ErrCode = 1;
                }
                else
                {
                    ErrCode = -105; //메시지 전송 실패
                }
            }
        }
        else
        {
            ErrCode = -103; //Com 포트가 생성되지 않았습니다.
        }

        if (ErrCode < 0)
        {
            CommonUtil.WriteLog(1, ErrCode, ErrorCode.mErrMsg.get(ErrCode));
        }

        CommonUtil.ClearMemset(output);

        return ErrCode;
    }

    /*
    U6 요청 전문 전송 후 응답 수신
    */
    public static int RequestU6Reader(SerialCommCls my_Com, String strTerminalID, String strAppType,
                               String Num1, String Num2, String Num3, String Num4, String Num5, String Num6, READER_RES_MSG ResMsg)
    {
        byte[] output = null;
        int msgLen = GlobalVariable.MAX_DATA_SIZE;
        byte[] strMessage = new byte[msgLen];
        String buff_cmd;
        int Len = 0;
        int ErrCode = 0;
        java.util.Arrays.fill(strMessage, (byte) 0);

        if (my_Com != null)
        {
            if (!my_Com.IsOpen())
            {
                ErrCode = -102; 		//포트가 Open되어 있지 않습니다.
            }
            else
            {
                // Six fields, each after an FS, are sent exactly as given with no padding, so
                // where each field sits depends on the lengths of the values before it.
                buff_cmd = String.format( "%1c%2s%1c%2s%4s%1s%1s%1c%s%1c%s%1c%s%1c%s%1c%s%1c%s%1c", 0x02, "00", 0xef, "U6", "0300"
                        ,strTerminalID, strAppType, 0x1C, Num1, 0x1C, Num2, 0x1C, Num3, 0x1C, Num4, 0x1C, Num5, 0x1C, Num6, 0x03 );

                Len = buff_cmd.length();
                output = CommonUtil.MakeMsg(buff_cmd, Len);
                output[Len] = CommonUtil.MakeLRC(output, Len++);

                CommonUtil.KselLog(7, output, Len);
                CommonUtil.WriteLog(7, 0, output, Len, 1);

                ErrCode = my_Com.Write_Com_Direct(output, Len);
                if (ErrCode > 0) {
                    int MessageLen = 0;
                    MessageLen = GetCommonData_Reader(my_Com, strMessage, msgLen);
                    CommonUtil.KselLog(6, strMessage, MessageLen);
                    CommonUtil.WriteLog(6, 0, strMessage, MessageLen, 1);

                    ErrCode = EncodeResReaderMsg(strMessage, MessageLen, ResMsg);
                }
                else
                    ErrCode = -105; //메시지 전송 실패
            }
        }
        else
        {
            ErrCode = -103; //Com 포트가 생성되지 않았습니다.
        }

        if (ErrCode < 0)
        {
            CommonUtil.WriteLog(1, ErrCode, ErrorCode.mErrMsg.get(ErrCode));
        }

        CommonUtil.ClearMemset(output);
        CommonUtil.ClearMemset(strMessage);

        return ErrCode;
    }

    /*
    U7 요청 전문 전송 후 응답 수신, 송수신 로그의 데이터 부분은 마스킹한다.
    */
    public static int RequestU7Reader(SerialCommCls my_Com, String strTerminalID, String strAppType, String DongleInfo, READER_RES_MSG ResMsg)
    {
        byte[] output = null;
        int msgLen = GlobalVariable.MAX_DATA_SIZE;
        byte[] strMessage = new byte[msgLen];
        String buff_cmd;
        int Len = 0;
        int ErrCode = 0;
        java.util.Arrays.fill(strMessage, (byte) 0);

        if (my_Com != null)
        {
            if (!my_Com.IsOpen())
            {
                ErrCode = -102; 		//포트가 Open되어 있지 않습니다.
            }
            else
            {
                buff_cmd = String.format( "%1c%2s%1c%2s%4s%1s%1s%1c%s%1c", 0x02, "00", 0xef, "U7", "0300"
                        ,strTerminalID, strAppType, 0x1C, DongleInfo, 0x03 );

                Len = buff_cmd.length();
                output = CommonUtil.MakeMsg(buff_cmd, Len);
                output[Len] = CommonUtil.MakeLRC(output, Len++);

                // KselLog gets the outgoing frame as built. WriteLog gets a copy in g_Log_Buf with
                // everything from offset 13 up to just before ETX masked, the same range used for
                // U4.
                CommonUtil.KselLog(7, output, Len);
                CommonUtil.ClearMemset(GlobalVariable.g_Log_Buf);
                System.arraycopy(output, 0, GlobalVariable.g_Log_Buf, 0, Len);

                CommonUtil.MaskingData(GlobalVariable.g_Log_Buf, 13, Len-15);

                CommonUtil.WriteLog(7, 0, GlobalVariable.g_Log_Buf, Len, 1);
                CommonUtil.ClearMemset(GlobalVariable.g_Log_Buf);

                ErrCode = my_Com.Write_Com_Direct(output, Len);
                if (ErrCode > 0) {
                    int MessageLen = 0;
                    MessageLen = GetCommonData_Reader(my_Com, strMessage, msgLen);
                    // The raw reply goes to KselLog before parsing; only the WriteLog entry below
                    // is masked.
                    CommonUtil.KselLog(6, strMessage, MessageLen);

                    ErrCode = EncodeResReaderMsg(strMessage, MessageLen, ResMsg);
                    // The masked reply is written only when parsing returned a length above 2, so
                    // errors and very short frames produce no level-6 WriteLog entry. The mask
                    // starts at 16 and covers MessageLen-18 bytes, ending before ETX and the LRC:
                    // for a 50-byte reply it masks 16-47.
                    if (ErrCode > 2)
                    {
                        CommonUtil.ClearMemset(GlobalVariable.g_Log_Buf);
                        System.arraycopy(strMessage, 0, GlobalVariable.g_Log_Buf, 0, MessageLen);
                        CommonUtil.MaskingData(GlobalVariable.g_Log_Buf, 16, MessageLen - 18);
                        CommonUtil.WriteLog(6, 0, GlobalVariable.g_Log_Buf, MessageLen, 1);
                        CommonUtil.ClearMemset(GlobalVariable.g_Log_Buf);
                    }
                }
                else
                    ErrCode = -105; //메시지 전송 실패
            }
        }
        else
        {
            ErrCode = -103; //Com 포트가 생성되지 않았습니다.
        }

        if (ErrCode < 0)
        {
            CommonUtil.WriteLog(1, ErrCode, ErrorCode.mErrMsg.get(ErrCode));
        }

        CommonUtil.ClearMemset(output);
        CommonUtil.ClearMemset(strMessage);

        return ErrCode;
    }

    /*
    S2 요청 전문 전송 (응답 수신 없음)
    */
    public static int RequestS2Reader_NoRead(SerialCommCls my_Com, String strTerminalID, String strAppType, String strData)
    {
        byte[] output = null;
        String buff_cmd;
        int Len = 0;
        int ErrCode = 0;

        if (my_Com != null)
        {
            if (!my_Com.IsOpen())
            {
                ErrCode = -102; 		//포트가 Open되어 있지 않습니다.
            }
            else
            {
                // Header followed by one FS and strData, sent unpadded.
                buff_cmd = String.format( "%1c%2s%1c%2s%4s%1s%1s%1c%s%1c", 0x02, "00", 0xef, "S2", "0300"
                        ,strTerminalID, strAppType, 0x1C, strData, 0x03 );

                Len = buff_cmd.length();
                output = CommonUtil.MakeMsg(buff_cmd, Len);
                output[Len] = CommonUtil.MakeLRC(output, Len++);

                CommonUtil.KselLog(7, output, Len);
                CommonUtil.WriteLog(7, 0, output, Len, 1);

                ErrCode = my_Com.Write_Com_Direct(output, Len);
                if (ErrCode > 0) {
                    ErrCode = 1;
                }
                else
                {
                    ErrCode = -105; //메시지 전송 실패
                }
            }
        }
        else
        {
            ErrCode = -103; //Com 포트가 생성되지 않았습니다.
        }

        if (ErrCode < 0)
        {
            CommonUtil.WriteLog(1, ErrCode, ErrorCode.mErrMsg.get(ErrCode));
        }

        CommonUtil.ClearMemset(output);

        return ErrCode;
    }

    /*
    S5 요청 전문 전송 (응답 수신 없음)
    */
    public static int RequestS5Reader_NoRead(SerialCommCls my_Com, String strTerminalID, String strAppType, String DongleInfo, long Price)
    {
        byte[] output = null;

        String buff_cmd;
        int Len = 0;
        int ErrCode = 0;
        String Price1;
        String strTime;
        String CancelNo;

        if (my_Com != null)
        {
            if (!my_Com.IsOpen())
            {
                ErrCode = -102; 		//포트가 Open되어 있지 않습니다.
            }
            else
            {
                // Time and sequence values are fetched from CommonUtil only once the port is known
                // to be open. strTime is left-aligned to at least 14 in the frame, and the
                // sequence value is passed through fillLeftZero with width 4.
                strTime		= CommonUtil.getTodatetime();
                CancelNo	= CommonUtil.getIcReaderSeqNum();

                // Price enters as the decimal text from String.valueOf and is given to
                // fillLeftZero with width 9. DongleInfo is left-aligned to at least 10.
                Price1 = CommonUtil.fillLeftZero(String.valueOf(Price), 9);
                buff_cmd = String.format( "%1c%2s%1c%2s%4s%1s%1s%1c%-10s%1c%s%1c%-14s%1c%s%1c", 0x02, "00", 0xef, "S5", "0300"
                        ,strTerminalID, strAppType, 0x1C, DongleInfo, 0x1C, Price1, 0x1C, strTime, 0x1c, CommonUtil.fillLeftZero(CancelNo, 4), 0x03 );

                Len = buff_cmd.length();
                output = CommonUtil.MakeMsg(buff_cmd, Len);
                output[Len] = CommonUtil.MakeLRC(output, Len++);

                CommonUtil.KselLog(7, output, Len);
                CommonUtil.WriteLog(7, 0, output, Len, 1);

                ErrCode = my_Com.Write_Com_Direct(output, Len);
                if (ErrCode > 0) {
                    ErrCode = 1;
                }
                else
                {
                    ErrCode = -105; //메시지 전송 실패
                }
            }
        }
        else
        {
            ErrCode = -103; //Com 포트가 생성되지 않았습니다.
        }

        if (ErrCode < 0)
        {
            CommonUtil.WriteLog(1, ErrCode, ErrorCode.mErrMsg.get(ErrCode));
        }

        CommonUtil.ClearMemset(output);

        return ErrCode;
    }

    /*
    B5 요청 전문 전송 (응답 수신 없음)
    */
    public static int RequestB5Reader_NoRead(SerialCommCls my_Com, String strTerminalID, String strAppType, String DongleInfo, long Price, String Extra)
    {
        byte[] output = null;

        String buff_cmd;
        int Len = 0;
        int ErrCode = 0;
        String strTime;
        String CancelNo;

        if (my_Com != null)
        {
            if (!my_Com.IsOpen())
            {
                ErrCode = -102; 		//포트가 Open되어 있지 않습니다.
            }
            else
            {
                strTime		= CommonUtil.getTodatetime();
                CancelNo	= CommonUtil.getIcReaderSeqNum();

                // Same fields as S5, plus an FS and Extra formatted with %-100.100s, which always
                // yields exactly 100 characters. A null Extra becomes 100 spaces, and a
                // 130-character one is cut to its first 100.
                buff_cmd = String.format( "%1c%2s%1c%2s%4s%1s%1s%1c%-10s%1c%s%1c%-14s%1c%s%1c%-100.100s%1c", 0x02, "00", 0xef, "B5", "0300"
                        ,strTerminalID, strAppType, 0x1C, DongleInfo, 0x1C, CommonUtil.fillLeftZero(String.valueOf(Price), 9), 0x1C, strTime
                        , 0x1c, CommonUtil.fillLeftZero(CancelNo, 4), 0x1C, Extra == null ? "" : Extra, 0x03 );

                Len = buff_cmd.length();
                output = CommonUtil.MakeMsg(buff_cmd, Len);
                output[Len] = CommonUtil.MakeLRC(output, Len++);

                CommonUtil.KselLog(7, output, Len);
                CommonUtil.WriteLog(7, 0, output, Len, 1);

                ErrCode = my_Com.Write_Com_Direct(output, Len);
                if (ErrCode > 0) {
                    ErrCode = 1;
                }
                else
                {
                    ErrCode = -105; //메시지 전송 실패
                }
            }
        }
        else
        {
            ErrCode = -103; //Com 포트가 생성되지 않았습니다.
        }

        if (ErrCode < 0)
        {
            CommonUtil.WriteLog(1, ErrCode, ErrorCode.mErrMsg.get(ErrCode));
        }

        CommonUtil.ClearMemset(output);

        return ErrCode;
    }

    /*
    S7 요청 전문 전송 (응답 수신 없음)
    */
    public static int RequestS7Reader_NoRead(SerialCommCls my_Com)
    {
        byte[] output = null;

        String buff_cmd;
        int Len = 0;
        int ErrCode = 0;
        String strTime;

        if (my_Com != null)
        {
            if (!my_Com.IsOpen())
            {
                ErrCode = -102; 		//포트가 Open되어 있지 않습니다.
            }
            else
            {
                strTime		= CommonUtil.getTodatetime();

                // The two header positions are fixed to "4" and "2", and the only field is the
                // current time, left-aligned to at least 14. No caller data is sent.
                buff_cmd = String.format( "%1c%2s%1c%2s%4s%1s%1s%1c%-14s%1c", 0x02, "00", 0xef, "S7", "0300"
                        ,"4" , "2", 0x1C, strTime, 0x03 );
                Len = buff_cmd.length();
                output = CommonUtil.MakeMsg(buff_cmd, Len);
                output[Len] = CommonUtil.MakeLRC(output, Len++);

                CommonUtil.KselLog(7, output, Len);
                CommonUtil.WriteLog(7, 0, output, Len, 1);

                ErrCode = my_Com.Write_Com_Direct(output, Len);
                if (ErrCode > 0) {
                    ErrCode = 1;
                }
                else
                {
                    ErrCode = -105; //메시지 전송 실패
                }
            }
        }
        else
        {
            ErrCode = -103; //Com 포트가 생성되지 않았습니다.
        }

        if (ErrCode < 0)
        {
            CommonUtil.WriteLog(1, ErrCode, ErrorCode.mErrMsg.get(ErrCode));
        }

        CommonUtil.ClearMemset(output);

        return ErrCode;
    }

    /*
    S8 요청 전문 전송 (응답 수신 없음)
    */
    public static int RequestS8Reader_NoRead(SerialCommCls my_Com, String strTerminalID, String RequestID, String FamilyNo, String KoceasTpe)
    {
        byte[] output = null;
        String buff_cmd;
        int Len = 0;
        int ErrCode = 0;

        if (my_Com != null)
        {
            if (!my_Com.IsOpen())
            {
                ErrCode = -102; 		//포트가 Open되어 있지 않습니다.
            }
            else
            {
                // Terminal ID is padded to at least 16. RequestID is exactly 2 and FamilyNo
                // exactly 16, padded or cut, with nothing between them. KoceasTpe is at most 16
                // and not padded. So RequestID "ABC" is sent as "AB", and FamilyNo "123" as "123"
                // plus 13 spaces.
                buff_cmd = String.format( "%1c%2s%1c%2s%4s%1s%1s%1c%-16s%1c%-2.2s%-16.16s%1c%.16s%1c", 0x02, "00", 0xef, "S8", "0300"
                        ,"4" , "2", 0x1C, strTerminalID, 0x1C, RequestID, FamilyNo, 0x1C, KoceasTpe, 0x03 );
                Len = buff_cmd.length();
                output = CommonUtil.MakeMsg(buff_cmd, Len);
                output[Len] = CommonUtil.MakeLRC(output, Len++);

                CommonUtil.KselLog(7, output, Len);
                CommonUtil.WriteLog(7, 0, output, Len, 1);
                ErrCode = my_Com.Write_Com_Direct(output, Len);
                if (ErrCode > 0) {
                    ErrCode = 1;
                }
                else
                {
                    ErrCode = -105; //메시지 전송 실패
                }
            }
        }
        else
        {
            ErrCode = -103; //Com 포트가 생성되지 않았습니다.
        }

        if (ErrCode < 0)
        {
            CommonUtil.WriteLog(1, ErrCode, ErrorCode.mErrMsg.get(ErrCode));
        }

        CommonUtil.ClearMemset(output);

        return ErrCode;
    }

    /*
    S9 요청 전문 전송 (응답 수신 없음)
    */
    public static int RequestS9Reader_NoRead(SerialCommCls my_Com, String strTerminalID, String RequestID, String SNumber, String SequenseNo, String DonglePrice, int CardCount)
    {
        byte[] output = null;
        String buff_cmd;
        int Len = 0;
        int ErrCode = 0;

        if (my_Com != null)
        {
            if (!my_Com.IsOpen())
            {
                ErrCode = -102; 		//포트가 Open되어 있지 않습니다.
            }
            else
            {
                // Terminal ID is cut to at most 100 and RequestID to at most 16, neither of them
                // padded. SNumber (exactly 2) and SequenseNo (exactly 16) run together, and
                // DonglePrice is exactly 16. CardCount is printed in decimal with minimum width 1,
                // so 12 is sent as "12".
                buff_cmd = String.format( "%1c%2s%1c%2s%4s%1s%1s%1c%.100s%1c%.16s%1c%-2.2s%-16.16s%1c%-16.16s%1c%1d%1c", 0x02
                        , "00", 0xef, "S9", "0300"
                        ,"4" , "2", 0x1C, strTerminalID, 0x1C, RequestID, 0x1C, SNumber, SequenseNo, 0x1C, DonglePrice, 0x1C, CardCount, 0x03 );
                Len = buff_cmd.length();
                output = CommonUtil.MakeMsg(buff_cmd, Len);
                output[Len] = CommonUtil.MakeLRC(output, Len++);

                CommonUtil.KselLog(7, output, Len);
                CommonUtil.WriteLog(7, 0, output, Len, 1);
                ErrCode = my_Com.Write_Com_Direct(output, Len);
                if (ErrCode > 0) {
                    ErrCode = 1;
                }
                else
                {
                    ErrCode = -105; //메시지 전송 실패
                }
            }
        }
        else
        {
            ErrCode = -103; //Com 포트가 생성되지 않았습니다.
        }

        if (ErrCode < 0)
        {
            CommonUtil.WriteLog(1, ErrCode, ErrorCode.mErrMsg.get(ErrCode));
        }

        CommonUtil.ClearMemset(output);

        return ErrCode;
    }
}
