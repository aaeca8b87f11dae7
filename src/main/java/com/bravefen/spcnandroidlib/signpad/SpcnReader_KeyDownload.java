/*
 * Runs a reader key download as a fixed exchange between a serial sign pad and a server, reporting
 * progress and a final result code through a ResultReceiver. start opens the pad and launches an
 * AsyncTask whose loop sends P1 and then, on each accepted pad reply, moves through L1, K2, L2, K4
 * and L3. The K steps call the server synchronously and hand its reply fields to the next L step.
 * The loop and the step methods share mCurrentStep, bStopFlag, GlobalVariable.mIsRunSignPad and
 * m_iResultCode, and step failures reach the loop only through these. Every outcome ends in
 * SendFinish, which goes through the handler to doFinish to close the pad, clear shared buffers
 * and send the code.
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
import com.bravefen.spcnandroidlib.van.SpcnDocUtil;
import com.bravefen.spcnandroidlib.van.SpcnNdk;

import java.util.Arrays;

public class SpcnReader_KeyDownload {

  /**
   * Holds the request sent last; the loop uses it to decide what an accepted pad frame leads to.
   * K2 and K4 do their server work inline and move on to L2 or L3 on success, so the loop stays in
   * them only after they fail.
   */
  public enum CurrentStep {
    STEP_P1,
    STEP_L1,
    STEP_K2,
    STEP_L2,
    STEP_K4,
    STEP_L3
  }

  public CurrentStep mCurrentStep;

  private Context mContext    = null;
  private SerialCommCls serialCommCls;

  private ResultReceiver mReceiver = null;

  private String  mTermId     ;
  private String  mAuthInfo   ;
  private String  mServerIP   ;
  private int     mServerPort ;
  private String  mPortNum    = "";
  private String  mPortBaudRate = "";

  private int     mLogUse     ;
  private String  mLogPath    ;


  /**
   * Reset on any non-empty read, so only consecutive empty reads count toward the timeout.
   */
  private int rcv_null_data_cnt   = 0;  /* Null Serial Data 횟수*/
  /**
   * Serves both as the open timeout passed to Open_SignPad_IcInit and as the limit on consecutive
   * empty reads; with 30, the 31st empty read in a row returns -85.
   */
  private int sign_Timeout   = 30;  /* 초기화 타임아웃 시간*/
  private double sign_Timeout_Open = 0.5;

  /**
   * Ends the background loop; set by doFinish and by any L step whose send fails.
   */
  private boolean	bStopFlag;
  /**
   * True only while the loop runs, so doFinish can wait for it to end before closing the port.
   */
  private boolean	bThreadState;

  /**
   * Code carried into SendFinish; step methods and ReadSignpadData overwrite it, so the loop
   * assigns it last before breaking.
   */
  private int m_iResultCode = 0;

  /**
   * Holds the latest complete pad frame; the loop checks its bytes 13 and 14, and the K steps read
   * their fields from it.
   */
  private byte[]				m_recvData = null;

  /**
   * Only stores settings, and nothing opens until start. The frame buffer size,
   * GlobalVariable.MAX_DATA_SIZE, caps the frame lengths that ReadSignpadData accepts.
   */
  public SpcnReader_KeyDownload(SerialCommCls serialCommCls, ResultReceiver resultreReceiver, String termID, String authInfo, String serverIP, int serverPort,
                                String portNum, String portBaudRate, int logUse, String logPath) {
    this.serialCommCls = serialCommCls;
    mReceiver = resultreReceiver;
    mTermId = termID;
    mAuthInfo = authInfo;
    mServerIP = serverIP;
    mServerPort = serverPort;
    mPortNum = portNum;
    mPortBaudRate = portBaudRate;
    mLogUse = logUse;
    mLogPath = logPath;
    bStopFlag =  false;
    bThreadState =  false;
    rcv_null_data_cnt = 0;  /* Null Serial Data 횟수*/
    sign_Timeout   = 30;  /* 초기화 타임아웃 시간*/
    m_iResultCode = -81;
    m_recvData =  new byte[GlobalVariable.MAX_DATA_SIZE];
  }

  /**
   * Progress text goes out with result code 0 and MSG_TYPE 1, while the final result uses MSG_TYPE
   * 0, so MSG_TYPE is what separates the two kinds.
   */
  private void doUpdateMSg(String sMsg){
    Bundle bundle = new Bundle();
    bundle.putInt("MSG_TYPE", 1);
    bundle.putString("SHOW_MSG", sMsg);
    mReceiver.send(0, bundle);
  }

  /**
   * Setting bStopFlag first and then polling bThreadState up to 10 times at 100 ms gives the loop
   * about one second to exit; after that the port is closed anyway. The shared request, response
   * and frame buffers are zeroed before the code is sent.
   */
  private void doFinish(int iResultCode){
    Bundle bundle = new Bundle();

    bStopFlag = true;

    int iLoopCnt = 0;
    while (iLoopCnt < 10) {
      if (!bThreadState)
        break;
      try {Thread.sleep(100);} catch( InterruptedException e) {}
      iLoopCnt++;
    }

    // Sends the same T1 request the loop sends when mIsRunSignPad drops, then pauses 100 ms before
    // closing.
    SignPadCommUtil.RequestT1Reader(serialCommCls, "3", "F", "", "", "", "", "0");
    try {Thread.sleep(100);} catch( InterruptedException e) {}
    SignPadCommUtil.Close_SignPad(serialCommCls);
    GlobalVariable.mIsRunSignPad = false;
    m_iResultCode = iResultCode;

    bundle.putInt("MSG_TYPE", 0);
    bundle.putString("RESULT_DATA", "");
    GlobalVariable.reqLen = 0;
    GlobalVariable.resLen = 0;
    CommonUtil.ClearMemset(GlobalVariable.reqMsg);
    CommonUtil.ClearMemset(GlobalVariable.resMsg);
    CommonUtil.ClearMemset(m_recvData);
    mReceiver.send(iResultCode, bundle);   // *** 완료전송!, 결과 데이터를 전달한다.
  }

  /**
   * Built with the no-argument constructor, so it delivers to the looper of the thread that
   * creates this object, and doFinish and receiver sends run there rather than on the worker. what
   * 0 carries a result in arg1, and what 1 carries a progress string in obj.
   */
  Handler mSignPadRfTaskHandler = new Handler() {
    @Override
    public void handleMessage(Message msg) {
      if (msg.what == 0)
         doFinish(msg.arg1);
      else if (msg.what == 1)
      {
         String strMsg = (String) msg.obj;
         doUpdateMSg(strMsg);
      }
    }
  };

  public class startSignPadRfTask extends AsyncTask<Void, Void, Void> {

    /**
     * P1 is only sent here; the loop reads its reply like every later pad reply. A failed send
     * finishes with -88 before bThreadState is set.
     */
    @Override 
    protected Void doInBackground(Void... params) {
      int iResultCode = 0;

      if(reqKeyDownloadStep_P1() <= 0) {
        m_iResultCode = -88;
        SendFinish(m_iResultCode);
        return null;
      }

      bThreadState = true;
      while (!bStopFlag) {
        // A K step expects no pad frame; the loop only checks whether that step cleared
        // mIsRunSignPad, and otherwise spins with 9999.
        if((mCurrentStep == CurrentStep.STEP_K2) || (mCurrentStep == CurrentStep.STEP_K4))
        {
          if (!GlobalVariable.mIsRunSignPad) {
            SignPadCommUtil.RequestT1Reader(serialCommCls, "3", "F", "", "", "", "", "0");
            try {Thread.sleep(100);} catch( InterruptedException e) {}
            break;
          }
          iResultCode = 9999;
        }
        else {
          if (!GlobalVariable.mIsRunSignPad) {
            SignPadCommUtil.RequestT1Reader(serialCommCls, "3", "F", "", "", "", "", "0");
            try {Thread.sleep(100);} catch( InterruptedException e) {}
            m_iResultCode = -84;
            break;
          }
          // Returns 0 when nothing has arrived, 1 for a complete frame of type 0xEF, 2 for a short
          // or other frame, and a negative value on error.
          iResultCode = ReadSignpadData();
        }

        // The step methods' return values are ignored; their failures arrive through bStopFlag,
        // which ends the while test, or through mIsRunSignPad, which is checked on the next pass.
        if(iResultCode < 0)
        {
          m_iResultCode = iResultCode;
          break;
        }
        else if(iResultCode == 0)
        {
          continue;
        }
        else if(iResultCode == 1)
        {
          if(mCurrentStep == CurrentStep.STEP_P1)
          {
            // Only ASCII "00" at bytes 13 and 14 advances the step; anything else ends the run
            // with -89.
            if(((m_recvData[13] & 0xFF) == 0x30) && ((m_recvData[14] & 0xFF) == 0x30)) {
              reqKeyDownloadStep_L1();
              continue;
            }
            else
            {
              iResultCode = -89;
            }
          }
          else if(mCurrentStep == CurrentStep.STEP_L1)
          {
            if(((m_recvData[13] & 0xFF) == 0x30) && ((m_recvData[14] & 0xFF) == 0x30)) {
              // K2 runs the server call and, on success, sends L2 and switches the step to L2
              // before returning, so the next frame read is the L2 reply.
              reqKeyDownloadStep_K2(m_recvData);
              continue;
            }
            else
            {
              iResultCode = -89;
            }
          }
          else if(mCurrentStep == CurrentStep.STEP_L2)
          {
            if(((m_recvData[13] & 0xFF) == 0x30) && ((m_recvData[14] & 0xFF) == 0x30)) {
              reqKeyDownloadStep_K4(m_recvData);
              continue;
            }
            else
            {
              iResultCode = -89;
            }
          }
          else if(mCurrentStep == CurrentStep.STEP_L3)
          {
            if(((m_recvData[13] & 0xFF) == 0x30) && ((m_recvData[14] & 0xFF) == 0x30)) {
              // An accepted L3 reply is the only path to result 1.
              iResultCode = 1;
            }
            else
            {
              iResultCode = -89;
            }
          }
          else
          {
            continue;
          }
        }
        else if(iResultCode == 9999)
        {
          continue;
        }
        else
        {
          // A result of 2 lands here, so a short or unrecognised frame ends the run with -89 and
          // is not retried.
          iResultCode = -89;
        }

        m_iResultCode = iResultCode;
        break;
      }

      bThreadState = false;
      SendFinish(m_iResultCode);
      return null;
    } 

  }

  /**
   * A negative open result finishes with -82. A zero result starts no task and sends nothing.
   */
  public void start()
  {
    if(mReceiver == null) {
      m_iResultCode = -81;
      doFinish(m_iResultCode);
    }
    if(DoInitSignpad() < 0) {
      m_iResultCode = -82;
      doFinish(m_iResultCode);
    }
  }

  /**
   * Starts the task only when the open returns a positive value.
   */
  private int DoInitSignpad() {
    int iRet = 0;

    SendUpdateMsg("상호인증 진행중");
    iRet = SignPadCommUtil.Open_SignPad_IcInit(serialCommCls, mPortNum, mPortBaudRate, (double) sign_Timeout);
    if(iRet > 0) {
      new startSignPadRfTask().execute();
    }
    else
    {
      m_iResultCode = -81;
    }

    return  iRet;
  }

  /**
   * Sends what the make functions left in GlobalVariable.reqMsg and reqLen through the native
   * RequestApproval call, with the reply going to resMsg (4096 byte limit) and its length to
   * resLen. The two characters at offset 5 of the request choose the MaskingData arguments for the
   * logged copy; only g_Log_Buf is masked.
   */
  private int RfCommVanSync() {
    int iRet = 0;
    String work_kind = "";

    work_kind = CommonUtil.getSpcnByteArrByLength(GlobalVariable.reqMsg, 5, 2);

    CommonUtil.ClearMemset(GlobalVariable.g_Log_Buf);
    System.arraycopy(GlobalVariable.reqMsg, 0, GlobalVariable.g_Log_Buf, 0, GlobalVariable.reqLen);
    if (work_kind.equals("K4") || work_kind.equals("k4"))
    {
      CommonUtil.MaskingData(GlobalVariable.g_Log_Buf, 85, 512);
    }
    CommonUtil.WriteLog(10, 0, GlobalVariable.g_Log_Buf, GlobalVariable.reqLen, 1);

    GlobalVariable.resLen = SpcnNdk.getInstance().RequestApproval(mServerIP.getBytes(), mServerPort, 1, GlobalVariable.reqMsg, GlobalVariable.reqLen, 0, GlobalVariable.resMsg, 4096, mLogUse, mLogPath.getBytes());
    iRet = GlobalVariable.resLen;

    if(iRet > 0)
    {
      CommonUtil.ClearMemset(GlobalVariable.g_Log_Buf);
      System.arraycopy(GlobalVariable.resMsg, 0, GlobalVariable.g_Log_Buf, 0, GlobalVariable.resLen);
      if (work_kind.equals("K2") || work_kind.equals("k2"))
      {
        CommonUtil.MaskingData(GlobalVariable.g_Log_Buf, 83, 640);
      }
      else if (work_kind.equals("K4") || work_kind.equals("k4"))
      {
        CommonUtil.MaskingData(GlobalVariable.g_Log_Buf, 83, 512);
      }
      CommonUtil.WriteLog(11, 0, GlobalVariable.g_Log_Buf, GlobalVariable.resLen, 1);
    }
    else
    {
      // A non-positive length is logged with its code and returned unchanged, and callers store it
      // as their failure result.
      CommonUtil.WriteLog(11, iRet, "");
    }
    return iRet;
  }


  /**
   * Sends the current date and time without waiting for the reply; a return below 1 is stored as
   * the result.
   */
  private int reqKeyDownloadStep_P1()
  {
    int iRet;

    mCurrentStep = CurrentStep.STEP_P1;

    SendUpdateMsg("상호인증 시간 설정 진행중");
    iRet = SignPadCommUtil.RequestP1Reader_NoRead(serialCommCls, "3", "0", CommonUtil.getTodatetime());
    if(iRet < 1) {
      m_iResultCode = iRet;
    }
    return iRet;
  }

  private int reqKeyDownloadStep_L1()
  {
    int iRet;

    mCurrentStep = CurrentStep.STEP_L1;

    SendUpdateMsg("상호인증 리더 정보 처리중");
    iRet = SignPadCommUtil.RequestL1Reader_NoRead(serialCommCls, "3", "0");
    if(iRet < 1) {
      m_iResultCode = iRet;
      bStopFlag = true;
    }
    return iRet;
  }


  /**
   * Builds the K2 request from the terminal id, the auth info and the two characters at offset 16
   * of the L1 reply. A zero reqLen after makeK2 gives -541. A reply passes only when byte 35 is
   * 'O' and the four characters at 79 are "0000". Its fields are contiguous: 64 at 83, 64 at 147
   * (83+64), 512 at 211 (147+64) and 50 at 723 (211+512). Each failure clears mIsRunSignPad, so
   * the loop stops on its next pass.
   */
  private int reqKeyDownloadStep_K2(byte[] recvData)
  {
    int iRet;
    String udf_key_no;
    String reader_sn;
    String reader_data;

    mCurrentStep = CurrentStep.STEP_K2;

    SendUpdateMsg("서비 키 다운로드 진행중");
    GlobalVariable.reqLen = 0;
    GlobalVariable.resLen = 0;
    Arrays.fill(GlobalVariable.reqMsg, (byte) 0x00);
    Arrays.fill(GlobalVariable.resMsg, (byte) 0x00);

    udf_key_no = CommonUtil.getComp();
    reader_sn = CommonUtil.getSeqNum();

    reader_data = CommonUtil.getSpcnByteArrByLength(recvData, 16, 2);

    SpcnDocUtil.makeK2(mTermId, udf_key_no, reader_sn, mAuthInfo, reader_data, "");

    if (GlobalVariable.reqLen < 1) {
      m_iResultCode = -541;
      GlobalVariable.mIsRunSignPad = false;
      return -541;
    }

    iRet = RfCommVanSync();
    if (iRet > 0) {
      if (GlobalVariable.resMsg[35] == 'O') {
        String rtn_code = CommonUtil.getSpcnByteArrByLength(GlobalVariable.resMsg, 79, 4);
        if (rtn_code.compareTo("0000") == 0) {
          reqKeyDownloadStep_L2(CommonUtil.getSpcnByteArrByLength(GlobalVariable.resMsg, 83, 64),
                  CommonUtil.getSpcnByteArrByLength(GlobalVariable.resMsg, 147, 64),
                  CommonUtil.getSpcnByteArrByLength(GlobalVariable.resMsg, 211, 512),
                  CommonUtil.getSpcnByteArrByLength(GlobalVariable.resMsg, 723, 50));
          iRet = 1;
        } else {
          m_iResultCode = -107;
          GlobalVariable.mIsRunSignPad = false;
          iRet = m_iResultCode;
        }
      } else {
        m_iResultCode = -107;
        GlobalVariable.mIsRunSignPad = false;
        iRet = m_iResultCode;
      }
    } else {
      m_iResultCode = iRet;
      GlobalVariable.mIsRunSignPad = false;
    }
    return iRet;
  }

  /**
   * Forwards the first three server fields to the pad; data4 is not passed on. A failed send stops
   * the loop directly through bStopFlag.
   */
  private int reqKeyDownloadStep_L2(String data1, String data2, String data3, String data4)
  {
    int iRet;

    mCurrentStep = CurrentStep.STEP_L2;

    SendUpdateMsg("상호인증 키다운로드 진행중");
    iRet = SignPadCommUtil.RequestL2Reader_NoRead(serialCommCls, "3", "0", data1, data2, data3);
    if(iRet < 1) {
      m_iResultCode = iRet;
      bStopFlag = true;
    }
    return iRet;
  }

  /**
   * Works like K2 on the L2 reply, passing the two characters at offset 16 and the 512 from offset
   * 19 to makeK4. Before building, the terminal id must be exactly 10 characters, the auth info at
   * least 32 and the code 2, or the result is -108. Server-side failures give -109.
   */
  private int reqKeyDownloadStep_K4(byte[] recvData)
  {
    int iRet;

    mCurrentStep = CurrentStep.STEP_K4;

    SendUpdateMsg("서버 키 다운로드 완료 진행중");
    GlobalVariable.reqLen = 0;
    GlobalVariable.resLen = 0;
    Arrays.fill(GlobalVariable.reqMsg, (byte) 0x00);
    Arrays.fill(GlobalVariable.resMsg, (byte) 0x00);

    String udf_key_no = CommonUtil.getComp();
    String reader_sn = CommonUtil.getSeqNum();
    String rtnCode = CommonUtil.getSpcnByteArrByLength(recvData, 16, 2);

    String mLinkKey = CommonUtil.getSpcnByteArrByLength(recvData, 19, 512);

    if(mTermId.length() != 10 || mAuthInfo.length() < 32 || rtnCode.length() != 2) {
      m_iResultCode = -108;
      GlobalVariable.mIsRunSignPad = false;
      return -108;
    }

    SpcnDocUtil.makeK4(mTermId, udf_key_no, reader_sn, mAuthInfo, rtnCode, mLinkKey, "");

    if (GlobalVariable.reqLen < 1) {
      m_iResultCode = -541;
      GlobalVariable.mIsRunSignPad = false;
      return -541;
    }

    iRet = RfCommVanSync();
    if (iRet > 0) {
      if (GlobalVariable.resMsg[35] == 'O') {
        String rtn_code = CommonUtil.getSpcnByteArrByLength(GlobalVariable.resMsg, 79, 4);
        if (rtn_code.compareTo("0000") == 0) {
          reqKeyDownloadStep_L3(CommonUtil.getSpcnByteArrByLength(GlobalVariable.resMsg, 83, 512),
                  CommonUtil.getSpcnByteArrByLength(GlobalVariable.resMsg, 723, 50));
          iRet = 1;
        } else {
          m_iResultCode = -109;
          GlobalVariable.mIsRunSignPad = false;
          iRet = m_iResultCode;
        }
      } else {
        m_iResultCode = -109;
        GlobalVariable.mIsRunSignPad = false;
        iRet = m_iResultCode;
      }
    } else {
      m_iResultCode = iRet;
      GlobalVariable.mIsRunSignPad = false;
    }
    return iRet;
  }

  /**
   * Sends only data1; data2 is not passed on. The loop reads its reply, and that reply decides the
   * final result.
   */
  private int reqKeyDownloadStep_L3(String data1, String data2)
  {
    int iRet;

    mCurrentStep = CurrentStep.STEP_L3;

    SendUpdateMsg("상호인증 키 다운로드 완료 처리중");
    iRet = SignPadCommUtil.RequestL3Reader_NoRead(serialCommCls, "3", "0", data1);
    if(iRet < 1) {
      m_iResultCode = iRet;
      bStopFlag = true;
    }
    return iRet;
  }

  /**
   * Reads one frame in two stages: a 6 byte header, then the rest up to the length the header
   * gives. The header gets one read plus at most four retries, and the body gets at most four
   * reads, because the counter hits 5 on the fifth pass. Each retry or body read is followed by a
   * 100 ms sleep.
   */
  private int ReadSignpadData()
  {
    byte[] bIn = new byte[128];
    int  iLen = 0, iTotalLen = 0;
    int read_len = 6;
    int iRet = 0;
    int iRetry = 0;

    Arrays.fill(bIn, (byte) 0x00);

    iLen = SignPadCommUtil.Read_Direct(serialCommCls, bIn, 0, read_len);

    // An empty read is not an error until more than sign_Timeout of them occur in a row.
    if (iLen == 0)
    {
      rcv_null_data_cnt++;
      if (rcv_null_data_cnt > sign_Timeout)
      {
        rcv_null_data_cnt = 0;
        return -85;
      }

      return 0;
    }
    else if (iLen < 0)
    {
      rcv_null_data_cnt = 0;
      return -83;
    }
    else
    {
      rcv_null_data_cnt = 0;
    }

    if (iLen < read_len)
    {
      iRetry = 0;
      while (iLen != read_len)
      {
        iRetry++;
        if (iRetry == 5)
        {
          break;
        }

        iRet = SignPadCommUtil.Read_Direct(serialCommCls, bIn, iLen, read_len - iLen);
        if (iRet < 0)
        {
          return -83;
        }
        iLen += iRet;

        try {Thread.sleep(100);} catch( InterruptedException e) {throw new RuntimeException(e);}
      }
    }

    // A header still short after the retries, or one without STX, returns 2, which the loop turns
    // into -89.
    if(iLen != 6)
    {
      return 2;
    }

    /* STX */
    if (bIn[0] != 0x02)
    {
      return 2;
    }

    /* 수신 데이터를 보관한다. */
    Arrays.fill(m_recvData, (byte) 0x00);
    for(int i=0;i<iLen;i++)
    {
      m_recvData[i] = bIn[i];
    }

    // GetLen reads the length at offset 1, and 4 is added to it; a value of 20 gives a 24 byte
    // frame, leaving 18 bytes after the header. Totals below 6 or larger than m_recvData give -78.
    iTotalLen = CommonUtil.GetLen(bIn, 1) + 4;
    if (iTotalLen < iLen || iTotalLen > m_recvData.length)
    {
      return -78;
    }
    iRetry = 0;
    while (iLen != iTotalLen)
    {
      iRetry++;
      if (iRetry == 5)
      {
        return -78;
      }

      iRet = SignPadCommUtil.Read_Direct(serialCommCls, m_recvData, iLen, iTotalLen - iLen);

      if (iRet < 0)
      {
        return -78;
      }

      iLen += iRet;

      try {Thread.sleep(100);} catch( InterruptedException e) {throw new RuntimeException(e);}
    }

    // Holds the frame length only for the logging below; the loop overwrites m_iResultCode before
    // finishing.
    m_iResultCode = iLen;

    // bIn holds only the header, so the type checks use bytes 3 and 4. Type 0x10 gives -77 only
    // when byte 4 is 0xF8, and any other unlisted type returns 2.
    switch (bIn[3])
    {
      case (byte) 0xEF:
        CommonUtil.KselLog(6, m_recvData, iLen);
        CommonUtil.ClearMemset(GlobalVariable.g_Log_Buf);
        System.arraycopy(m_recvData, 0, GlobalVariable.g_Log_Buf, 0, m_iResultCode);
        CommonUtil.WriteLog(6, 0, GlobalVariable.g_Log_Buf, m_iResultCode, 1);

        return 1;

      case 0x1B:
        return -78;

      case 0x15:
        return -78;

      case (byte) 0xBC:
        return -89;

      case 0x10:
        if (bIn[4] == (byte) 0xF8)
        {
          return -77;
        }
        return 2;

      default:
        break;
    }

    return 2;
  }

  /**
   * Posts what 0 with the code in arg1, so doFinish runs on the handler's thread and not on the
   * worker.
   */
  private void SendFinish(int iResultCode){
    Message msg = mSignPadRfTaskHandler.obtainMessage();
    msg.what = 0;
    msg.arg1 = iResultCode;
    mSignPadRfTaskHandler.sendMessage(msg);
  }

  /**
   * Posts what 1 with the text in obj; it is called both from start's thread and from the worker.
   */
  private void SendUpdateMsg(String sMsg){
    Message msg = mSignPadRfTaskHandler.obtainMessage();
    msg.what = 1;
    msg.obj=sMsg;
    mSignPadRfTaskHandler.sendMessage(msg);
  }
}
