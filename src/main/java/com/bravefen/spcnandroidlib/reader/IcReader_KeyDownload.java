/*
 * Runs a key-download handshake between a serial IC card reader and the SPCN-VAN server, then
 * reports one result code to a ResultReceiver. start() opens the port and launches
 * startReaderTask, which sends P1 to the reader and then loops on ReadIcReaderData(). Each reader
 * reply carrying ASCII "00" at offsets 13–14 advances the chain P1 → L1 → K2 (server) → L2 → K4
 * (server) → L3. Reader and server steps share state through mCurrentStep, m_recvData and the
 * GlobalVariable request/response buffers and lengths, which later steps overwrite. Every outcome
 * goes through SendFinish to the Handler, where doFinish stops the reader, closes the port, clears
 * the shared buffers and sends the code.
 */
package com.bravefen.spcnandroidlib.reader;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.ResultReceiver;

import com.bravefen.spcnandroidlib.common.CommonUtil;
import com.bravefen.spcnandroidlib.common.GlobalVariable;
import com.bravefen.spcnandroidlib.common.SerialCommCls;
import com.bravefen.spcnandroidlib.reader.classes.READER_RES_MSG;
import com.bravefen.spcnandroidlib.van.SpcnDocUtil;
import com.bravefen.spcnandroidlib.van.SpcnNdk;

import java.util.Arrays;

public class IcReader_KeyDownload {
	/**
	 * Steps in the order the background loop drives them; the loop uses the current value to
	 * decide which request follows a successful reader reply.
	 */
	public enum CurrentStep {
		STEP_P1, STEP_L1, STEP_K2, STEP_L2, STEP_K4, STEP_L3
	}

	private SerialCommCls serialCommCls;
	private ResultReceiver mReceiver = null;

	private String mTermId;
	private String mAuthInfo;
	private String mServerIP;
	private int mServerPort;
	private String mPortNum = "";
	private String mPortBaudRate = "";
	private int mLogUse;
	private String mLogPath;
	/**
	 * Counts consecutive header reads that returned no bytes; any read that returns data, or an
	 * error, resets it to zero.
	 */
	private int rcv_null_data_cnt = 0;
	/**
	 * Number of empty reads tolerated before ReadIcReaderData gives up with -85; with 30, the 31st
	 * consecutive empty read fails.
	 */
	private int sign_Timeout = 30;
	private double sign_Timeout_Open = 0.5;

	/**
	 * Result code handed to the receiver at the end; each step overwrites it on failure, and the
	 * loop sets it to 1 only after a good L3 reply.
	 */
	private int m_iResultCode = (int) 0;
	/**
	 * Holds the last complete reader frame, header included, sized to
	 * GlobalVariable.MAX_DATA_SIZE; the K2 and K4 steps read the serial number and signature out
	 * of it.
	 */
	private byte[] m_recvData = null;
	public CurrentStep mCurrentStep;

	/**
	 * Set by doFinish and by failing reader steps so the background loop exits at its next check.
	 */
	private boolean bStopFlag;
	/**
	 * True while the background loop is running; doFinish polls it before it sends the closing T1
	 * and closes the port.
	 */
	private boolean bThreadState;

	// 통신생성자
	public IcReader_KeyDownload(final SerialCommCls serialcls,
			final ResultReceiver receiver, final String termid,
			final String authinfo, final String serverip, final int port,
			String portNum, String portBaudRate, final int logUse,
			final String logPath) {
		serialCommCls = serialcls;
		mReceiver = receiver;
		mTermId = termid;
		mAuthInfo = authinfo;
		mServerIP = serverip;
		mServerPort = port;
		mPortNum = portNum;
		mPortBaudRate = portBaudRate;
		mLogUse = logUse;
		mLogPath = logPath;

		bStopFlag = false;
		bThreadState = false;
		rcv_null_data_cnt = 0;
		sign_Timeout = 30;
		// Starts as -81, so a run that ends without any step setting a code reports -81.
		m_iResultCode = -81;
		m_recvData = new byte[GlobalVariable.MAX_DATA_SIZE];
	}

	/**
	 * Built with the no-argument Handler constructor, so messages run on the looper of the thread
	 * that created this object; what 0 finishes the run and what 1 forwards a progress text.
	 */
	Handler mSignPadRfTaskHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				doFinish(msg.arg1);
			} else if (msg.what == 1) {
				doUpdateMSg((String) msg.obj);
			}
		}
	};

	/**
	 * Progress texts go to the receiver with result code 0 and MSG_TYPE 1, which lets the receiver
	 * tell them apart from the final MSG_TYPE 0 bundle.
	 */
	private void doUpdateMSg(String mMSg) {
		Bundle data = new Bundle();

		data.putInt("MSG_TYPE", 1);
		data.putString("SHOW_MSG", mMSg);

		mReceiver.send(0, data);
	}

	/**
	 * Runs on the handler's thread and blocks it for up to about 1.1 seconds through its sleeps;
	 * it must run after the background loop has stopped using the port, which is why it waits
	 * first.
	 */
	private void doFinish(int mResult) {
		Bundle data = new Bundle();

		bStopFlag = true;

		// Polls ten times at 100 ms, so it waits at most one second for the background loop to
		// clear bThreadState before it touches the serial port.
		for (int i = 0; i < 10 && bThreadState; i++) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e1) {
			}
		}
		// The T1 request with "F" is also what the loop sends when GlobalVariable.mIsRunIcReader
		// is cleared, and the 100 ms pause lets the reader take it before Close_Reader.
		IcReaderCommUtil.RequestT1Reader(serialCommCls, "3", "F", "", "", "",
				"", "0");

		try {
			Thread.sleep(100);
		} catch (InterruptedException e) {
		}

		IcReaderCommUtil.Close_Reader(serialCommCls);

		GlobalVariable.mIsRunIcReader = false;

		m_iResultCode = mResult;

		data.putInt("MSG_TYPE", 0);
		data.putString("RESULT_DATA", "");

		// Zeroing the shared lengths and buffers keeps a later run from seeing this run's request
		// and response bytes.
		GlobalVariable.reqLen = 0;
		GlobalVariable.resLen = 0;

		CommonUtil.ClearMemset(GlobalVariable.reqMsg);
		CommonUtil.ClearMemset(GlobalVariable.resMsg);
		CommonUtil.ClearMemset(m_recvData);

		// The receiver is checked here because start() calls doFinish even when no receiver was
		// given.
		if (mReceiver != null) {
			mReceiver.send(mResult, data);
		}
	}

	// EXE
	public void start() {
		// Without a receiver there is nowhere to report progress, so the run ends at once with
		// -81.
		if (mReceiver == null) {
			m_iResultCode = -81;
			doFinish(m_iResultCode);
			return;
		}
		// A negative open result becomes -82; a positive one has already started the background
		// task, and the result arrives later through the handler.
		if (DoInitReader() < 0) {
			m_iResultCode = -82;
			doFinish(m_iResultCode);
		}
	}

	// IC Reader Connect Start!!
	private int DoInitReader() {
		int iRet;

		SendUpdateMsg("상호인증 진행중");

		// The port must open (positive result) before the serial reset and the task launch; on
		// failure no task starts, and only the result code is recorded.
		iRet = IcReaderCommUtil.Open_Reader_IcInit(serialCommCls, mPortNum,
				mPortBaudRate, 30.0);

		if (iRet > 0) {
			IcReaderCommUtil.ResetSerial_Reader(serialCommCls,
					sign_Timeout_Open);
			new startReaderTask().execute();
		} else { // Initialize Failed
			m_iResultCode = -81;
		}

		return iRet;
	}

	/**
	 * Sends the request already built in GlobalVariable.reqMsg to the server through SpcnNdk and
	 * returns the response length, or a value of zero or less on failure, which the callers store
	 * as the result code.
	 */
	private int CommVanSync() {
		String sRequestKseCode;

		CommonUtil.KselLog(10, GlobalVariable.reqMsg, GlobalVariable.reqLen);

		// 요청전문 코드 추출
		sRequestKseCode = CommonUtil.getSpcnByteArrByLength(
				GlobalVariable.reqMsg, 5, 2);

		CommonUtil.ClearMemset(GlobalVariable.g_Log_Buf);
		// Logging works on a copy in g_Log_Buf so masking never changes the bytes that are
		// actually sent.
		System.arraycopy(GlobalVariable.reqMsg, 0, GlobalVariable.g_Log_Buf, 0,
				GlobalVariable.reqLen);

		// The two-character code at offset 5 selects the masked span: a K4 request hides 512 bytes
		// from offset 85 in the log.
		if (sRequestKseCode.equals("K4") || sRequestKseCode.equals("k4")) {
			CommonUtil.MaskingData(GlobalVariable.g_Log_Buf, 85, 512);
		}
		CommonUtil.WriteLog(10, 0, GlobalVariable.g_Log_Buf,
				GlobalVariable.reqLen, 1);

		// SPCN-VAN 전송
		GlobalVariable.resLen = SpcnNdk.getInstance().RequestApproval(
				mServerIP.getBytes(), mServerPort, 1, GlobalVariable.reqMsg,
				GlobalVariable.reqLen, 0, GlobalVariable.resMsg,
				4096, mLogUse, mLogPath.getBytes());

		// For responses, K2 hides 640 bytes from offset 83 and K4 hides 512 bytes from offset 83;
		// other codes are logged unmasked.
		if (GlobalVariable.resLen > 0) {
			// 전문로깅
			CommonUtil.ClearMemset(GlobalVariable.g_Log_Buf);
			System.arraycopy(GlobalVariable.resMsg, 0, GlobalVariable.g_Log_Buf,
					0, GlobalVariable.resLen);

			if (sRequestKseCode.equals("K2") || sRequestKseCode.equals("k2")) {
				CommonUtil.MaskingData(GlobalVariable.g_Log_Buf, 83, 640);
			} else if (sRequestKseCode.equals("K4")
					|| sRequestKseCode.equals("k4")) {
				CommonUtil.MaskingData(GlobalVariable.g_Log_Buf, 83, 512);
			}
			CommonUtil.WriteLog(11, 0, GlobalVariable.g_Log_Buf,
					GlobalVariable.resLen, 1);
		} else {
			CommonUtil.WriteLog(11, GlobalVariable.resLen, "");
		}

		return GlobalVariable.resLen;
	}

	/**
	 * Sends the time-setting P1 with the current date and time without waiting for a reply; the
	 * background loop reads the answer later.
	 */
	private int reqKeyDownloadStep_P1() {
		int mResult = 0;

		mCurrentStep = CurrentStep.STEP_P1;

		SendUpdateMsg("상호인증 시간 설정 진행중");

		mResult = IcReaderCommUtil.RequestP1Reader_NoRead(serialCommCls, "3",
				"0", CommonUtil.getTodatetime());

		// On failure only the result code is stored; the caller turns a non-positive return into
		// -88 and finishes without entering the loop.
		if (mResult < 1) {
			m_iResultCode = mResult;
		}
		return mResult;
	}

	/**
	 * Unlike P1, a failed send here also sets bStopFlag, because the loop is already running and
	 * must be told to stop.
	 */
	private int reqKeyDownloadStep_L1() {
		int mResult = 0;

		mCurrentStep = CurrentStep.STEP_L1;
		SendUpdateMsg("상호인증 리더 정보 처리중");

		mResult = IcReaderCommUtil.RequestL1Reader_NoRead(serialCommCls, "3",
				"0");

		if (mResult < 1) {
			m_iResultCode = mResult;
			bStopFlag = true;
		}
		return mResult;
	}

	/**
	 * Builds a K2 request from the reader's L1 reply, exchanges it with the server and, on
	 * approval, passes the returned key fields straight to the reader as L2.
	 */
	private int reqKeyDownloadStep_K2(byte[] mData) {
		int mResult = 0;
		String mComp, mSeqNum;
		String mSerialNo = "";

		mCurrentStep = CurrentStep.STEP_K2;
		SendUpdateMsg("서비 키 다운로드 진행중");

		// makeK2 fills GlobalVariable.reqMsg and reqLen, so both buffers are cleared first; a
		// reqLen still below 1 afterwards means the request could not be built.
		GlobalVariable.reqLen = 0;
		GlobalVariable.resLen = 0;

		Arrays.fill(GlobalVariable.reqMsg, (byte) 0);
		Arrays.fill(GlobalVariable.resMsg, (byte) 0);

		mComp = CommonUtil.getComp();
		mSeqNum = CommonUtil.getSeqNum();
		// The serial number is the two characters at offset 16 of the L1 reply frame in
		// m_recvData.
		mSerialNo = CommonUtil.getSpcnByteArrByLength(mData, 16, 2);

		SpcnDocUtil.makeK2(mTermId, mComp, mSeqNum, mAuthInfo, mSerialNo, "");

		// Clearing GlobalVariable.mIsRunIcReader on any server-side failure is what lets the loop,
		// still at STEP_K2, send T1 and exit with this code.
		if (GlobalVariable.reqLen < 1) {
			m_iResultCode = -541;
			GlobalVariable.mIsRunIcReader = false;
			return m_iResultCode;
		}

		mResult = CommVanSync();
		if (mResult > 0) {
			// Approval requires byte 35 to be 'O' and the four characters at offset 79 to be
			// "0000"; the key fields then start at offset 83 and follow one another: 64, 64, 512
			// and 50 bytes.
			if ((GlobalVariable.resMsg[35] == 'O')
					&& (CommonUtil.getSpcnByteArrByLength(GlobalVariable.resMsg,
							79, 4).compareTo("0000") == 0)) {
				reqKeyDownloadStep_L2(CommonUtil.getSpcnByteArrByLength(
						GlobalVariable.resMsg, 83, 64),
						CommonUtil.getSpcnByteArrByLength(
								GlobalVariable.resMsg, 147, 64),
						CommonUtil.getSpcnByteArrByLength(
								GlobalVariable.resMsg, 211, 512),
						CommonUtil.getSpcnByteArrByLength(
								GlobalVariable.resMsg, 723, 50));
				// An L2 failure has already been recorded inside reqKeyDownloadStep_L2 and stops the loop.
				mResult = 1;
			} else {
				// A server reply without approval is reported as -107.
				m_iResultCode = -107;
				GlobalVariable.mIsRunIcReader = false;
				mResult = m_iResultCode;
			}
		} else {
			m_iResultCode = mResult;
			GlobalVariable.mIsRunIcReader = false;
			return mResult;
		}
		return mResult;
	}

	/**
	 * Same exchange as reqKeyDownloadStep_K2, except the serial number comes from the caller
	 * instead of offset 16 of a reader frame.
	 */
	private int reqKeyDownloadStep_K2_direct(String mSerialNo) {
		int mResult = 0;
		String mComp, mSeqNum;

		mCurrentStep = CurrentStep.STEP_K2;
		SendUpdateMsg("서비 키 다운로드 진행중");

		GlobalVariable.reqLen = 0;
		GlobalVariable.resLen = 0;

		Arrays.fill(GlobalVariable.reqMsg, (byte) 0);
		Arrays.fill(GlobalVariable.resMsg, (byte) 0);

		mComp = CommonUtil.getComp();
		mSeqNum = CommonUtil.getSeqNum();

		SpcnDocUtil.makeK2(mTermId, mComp, mSeqNum, mAuthInfo, mSerialNo, "");

		if (GlobalVariable.reqLen < 1) {
			m_iResultCode = -541;
			GlobalVariable.mIsRunIcReader = false;
			return m_iResultCode;
		}

		mResult = CommVanSync();
		if (mResult > 0) {
			if ((GlobalVariable.resMsg[35] == 'O')
					&& (CommonUtil.getSpcnByteArrByLength(GlobalVariable.resMsg,
							79, 4).compareTo("0000") == 0)) {
				reqKeyDownloadStep_L2(CommonUtil.getSpcnByteArrByLength(
						GlobalVariable.resMsg, 83, 64),
						CommonUtil.getSpcnByteArrByLength(
								GlobalVariable.resMsg, 147, 64),
						CommonUtil.getSpcnByteArrByLength(
								GlobalVariable.resMsg, 211, 512),
						CommonUtil.getSpcnByteArrByLength(
								GlobalVariable.resMsg, 723, 50));
				mResult = 1;
			} else {
				m_iResultCode = -107;
				GlobalVariable.mIsRunIcReader = false;
				mResult = m_iResultCode;
			}
		} else {
			m_iResultCode = mResult;
			GlobalVariable.mIsRunIcReader = false;
			return mResult;
		}
		return mResult;
	}

	/**
	 * Sends the two 64-byte key fields and the 512-byte field from the K2 response to the reader;
	 * the reply is read by the background loop while mCurrentStep is STEP_L2.
	 */
	private int reqKeyDownloadStep_L2(String mKey64, String mKey_iv,
			String mSeqkey512, String cipherData) {
		int mResult = 0;

		mCurrentStep = CurrentStep.STEP_L2;
		SendUpdateMsg("상호인증 키다운로드 진행중");

		mResult = IcReaderCommUtil.RequestL2Reader_NoRead(serialCommCls, "3",
				"0", mKey64, mKey_iv, mSeqkey512);

		if (mResult < 1) {
			m_iResultCode = mResult;
			bStopFlag = true;
		}
		return mResult;
	}

	/**
	 * Builds a K4 request from the reader's L2 reply, exchanges it with the server and, on
	 * approval, sends L3 to the reader.
	 */
	private int reqKeyDownloadStep_K4(byte[] mData) {
		int mResult = 0;
		String mComp, mSeqNum;
		String mSerialNo = "";
		String mSign = "";

		mCurrentStep = CurrentStep.STEP_K4;
		SendUpdateMsg("서버 키 다운로드 완료 진행중");

		GlobalVariable.reqLen = 0;
		GlobalVariable.resLen = 0;

		Arrays.fill(GlobalVariable.reqMsg, (byte) 0);
		Arrays.fill(GlobalVariable.resMsg, (byte) 0);

		mComp = CommonUtil.getComp();
		mSeqNum = CommonUtil.getSeqNum();
		mSerialNo = CommonUtil.getSpcnByteArrByLength(mData, 16, 2);
		// The 512-byte signature starts at offset 19 of the L2 reply, the same span
		// ReadIcReaderData masks when it logs that reply.
		mSign = CommonUtil.getSpcnByteArrByLength(mData, 19, 512);

		// Inputs are checked before the request is built: a terminal id of exactly 10 characters,
		// auth info of at least 32 characters and a 2-character serial, otherwise -108.
		if (mTermId.length() != 10) {
			m_iResultCode = -108;
			GlobalVariable.mIsRunIcReader = false;
			return m_iResultCode;
		}

		if (mAuthInfo.length() < 32) {
			m_iResultCode = -108;
			GlobalVariable.mIsRunIcReader = false;
			return m_iResultCode;
		}

		if (mSerialNo.length() != 2) {
			m_iResultCode = -108;
			GlobalVariable.mIsRunIcReader = false;
			return m_iResultCode;
		}

		SpcnDocUtil.makeK4(mTermId, mComp, mSeqNum, mAuthInfo, mSerialNo,
				mSign, "");

		if (GlobalVariable.reqLen < 1) {
			m_iResultCode = -541;
			GlobalVariable.mIsRunIcReader = false;
			return m_iResultCode;
		}

		mResult = CommVanSync();

		if (mResult > 0) {
			if ((GlobalVariable.resMsg[35] == 'O')
					&& (CommonUtil.getSpcnByteArrByLength(GlobalVariable.resMsg,
							79, 4).compareTo("0000") == 0)) {
				// The L3 payload is the 512 bytes at offset 83 of the K4 response; a non-approved
				// response gives -109 instead.
				reqKeyDownloadStep_L3(CommonUtil.getSpcnByteArrByLength(
						GlobalVariable.resMsg, 83, 512),
						CommonUtil.getSpcnByteArrByLength(
								GlobalVariable.resMsg, 723, 50));
				mResult = 1;
			} else {
				m_iResultCode = -109;
				GlobalVariable.mIsRunIcReader = false;
				mResult = m_iResultCode;
			}
		} else {
			m_iResultCode = mResult;
			GlobalVariable.mIsRunIcReader = false;
			return mResult;
		}

		return mResult;
	}

	/**
	 * Last reader step; a good reply to it makes the loop record 1 and send the reader option
	 * request.
	 */
	private int reqKeyDownloadStep_L3(String mSign, String cipherData) {
		int mResult = 0;

		mCurrentStep = CurrentStep.STEP_L3;
		SendUpdateMsg("상호인증 키 다운로드 완료 처리중");

		mResult = IcReaderCommUtil.RequestL3Reader_NoRead(serialCommCls, "3",
				"0", mSign);
		if (mResult < 1) {
			m_iResultCode = mResult;
			bStopFlag = true;
		}
		return mResult;
	}

	/**
	 * Returns 0 for no data yet, 1 for a full frame stored in m_recvData with its total length in
	 * m_iResultCode, 2 for a frame that is not a P1/L1/L2/L3 reply, and negative codes for errors.
	 */
	private int ReadIcReaderData()// 리더 응답 수신
	{
		byte[] recvData = new byte[128];
		Arrays.fill(recvData, (byte) 0);

		int nDataLen = 0;

		int nRecvLen = 0;

		int nRecvCnt = 0;

		int ReadLen = 0;

		// 헤더 6 byte 선 수신
		ReadLen = IcReaderCommUtil
				.Read_Direct(serialCommCls, recvData, 0, 6);

		// An empty read counts as "wait" until the counter passes sign_Timeout, so the loop keeps
		// polling without failing.
		if (ReadLen == 0) // NO-DATA
		{
			rcv_null_data_cnt++;
			if (rcv_null_data_cnt > sign_Timeout) {
				rcv_null_data_cnt = 0;
				CommonUtil.ClearMemset(recvData);
				return -85;
			} else {
				CommonUtil.ClearMemset(recvData);
				return 0;
			}
		} else if (ReadLen < 0) // Recv Error
		{
			rcv_null_data_cnt = 0;
			CommonUtil.ClearMemset(recvData);
			return -83;
		} else {
			rcv_null_data_cnt = 0;
		}

		// 헤더 6byte 미만이면 추가 수신.
		if (ReadLen < 6) {
			// One extra read tops up a short header; if it still falls short of 6 bytes, the frame
			// is skipped with 2.
			ReadLen += IcReaderCommUtil.Read_Direct(serialCommCls, recvData,
					ReadLen, 6 - ReadLen);
		}

		// A reply header is STX, two length bytes, 0xEF, then the ASCII step code: 'P','1',
		// 'L','1', 'L','2' or 'L','3'.
		if (ReadLen == 6) { // STX & 0xEF & P1/L1/L2/L3 응답 확인
			if ((recvData[0] & 0XFF) == 0X02 && (recvData[3] & 0XFF) == 0XEF
					&& (recvData[4] & 0XFF) == 0X50
					&& (recvData[5] & 0XFF) == 0X31) {
			} else if ((recvData[0] & 0XFF) == 0X02
					&& (recvData[3] & 0XFF) == 0XEF
					&& (recvData[4] & 0XFF) == 0X4C
					&& (recvData[5] & 0XFF) == 0X31) {
			} else if ((recvData[0] & 0XFF) == 0X02
					&& (recvData[3] & 0XFF) == 0XEF
					&& (recvData[4] & 0XFF) == 0X4C
					&& (recvData[5] & 0XFF) == 0X32) {
			} else if ((recvData[0] & 0XFF) == 0X02
					&& (recvData[3] & 0XFF) == 0XEF
					&& (recvData[4] & 0XFF) == 0X4C
					&& (recvData[5] & 0XFF) == 0X33) {
			} else {
				// Other headers with STX are sorted by the byte at index 3: 0xBC gives -89, 0x15
				// (NAK) and 0x1B (ESC) give -78, and 0x10 followed by 0xF8 gives -77; anything
				// else is ignored as 2.
				if ((recvData[0] & 0XFF) == 0X02 && (recvData[3] & 0XFF) == 0XBC) // 상대편
																					// 바이트넘길때
				{
					rcv_null_data_cnt = 0;
					CommonUtil.ClearMemset(recvData);
					return -89;
				} else if ((recvData[0] & 0XFF) == 0X02
						&& (recvData[3] & 0XFF) == 0X15) // NAK
				{
					rcv_null_data_cnt = 0;
					CommonUtil.ClearMemset(recvData);
					return -78;
				} else if ((recvData[0] & 0XFF) == 0X02
						&& (recvData[3] & 0XFF) == 0X1B) // ESC
				{
					rcv_null_data_cnt = 0;
					CommonUtil.ClearMemset(recvData);
					return -78;
				} else if ((recvData[0] & 0XFF) == 0X02
						&& (recvData[3] & 0XFF) == 0X10
						&& (recvData[4] & 0XFF) == 0XF8) {
					rcv_null_data_cnt = 0;
					CommonUtil.ClearMemset(recvData);
					return -77;
				} else {
					rcv_null_data_cnt = 0;
				}

				CommonUtil.ClearMemset(recvData);
				return 2;
			}
		} else {
			rcv_null_data_cnt = 0;
			CommonUtil.ClearMemset(recvData);
			return 2;
		}

		Arrays.fill(this.m_recvData, (byte) 0);

		// 전체 len 계산
		nDataLen = CommonUtil.GetLen(recvData, 1); // STX~ETX

		// GetLen reads the length from the header's bytes 1–2; the code takes two off to get the
		// bytes that still follow the 6-byte header, so a value of 20 means 18 more bytes and a
		// 24-byte frame.
		nDataLen -= 2;

		// The remaining bytes must fit after the header in m_recvData; a zero or oversized length
		// is rejected with -78 before anything is copied.
		if (nDataLen < 1 || nDataLen > this.m_recvData.length - 6) {
			rcv_null_data_cnt = 0;
			CommonUtil.ClearMemset(recvData);
			return -78;
		}

		// 헤더 6byte 복사
		System.arraycopy(recvData, 0, this.m_recvData, 0, 6);

		this.m_iResultCode = 0;
		// At most five reads are made for the body; a read error ends with -1, which the check
		// below turns into -78, and a body still short after five reads also fails there.
		for (nRecvCnt = 0; nRecvCnt < 5; nRecvCnt++) // Recv Max
		{
			if ((nDataLen - nRecvLen) == 0) {
				this.m_iResultCode = nDataLen;
				break;
			}

			ReadLen = IcReaderCommUtil.Read_Direct(serialCommCls,
					this.m_recvData, 6 + nRecvLen, nDataLen - nRecvLen);

			if (ReadLen < 0) {
				this.m_iResultCode = -1;
				break;
			}

			nRecvLen += ReadLen;
		}
		if (nRecvLen == nDataLen) {
			this.m_iResultCode = nDataLen;
		}

		// Adding the 6 header bytes gives the total frame length used for the ETX check and the
		// log.
		if (m_iResultCode > 0 && m_iResultCode <= this.m_recvData.length - 6) {
			// 헤더 6byte 포함 총 길이
			this.m_iResultCode = m_iResultCode + 6;
		} else {
			Arrays.fill(this.m_recvData, (byte) 0);
			rcv_null_data_cnt = 0;
			CommonUtil.ClearMemset(recvData);
			return -78;
		}

		// ETX
		if (this.m_recvData[this.m_iResultCode - 2] != 0X03) {
			// ETX (0x03) must be the second-to-last byte of the frame, with one byte after it;
			// otherwise the frame fails with -115.
			return -115;
		}

		if (m_iResultCode > 0) {
			CommonUtil.KselLog(6, this.m_recvData, m_iResultCode);

			CommonUtil.ClearMemset(GlobalVariable.g_Log_Buf);

			System.arraycopy(this.m_recvData, 0, GlobalVariable.g_Log_Buf,
					0, m_iResultCode);

			// An L2 reply carries the 512-byte signature at offset 19, so that span is hidden in
			// the log copy.
			if ((recvData[0] & 0XFF) == 0X02
					&& (recvData[3] & 0XFF) == 0XEF
					&& (recvData[4] & 0XFF) == 0X4C
					&& (recvData[5] & 0XFF) == 0X32) {

				CommonUtil.MaskingData(GlobalVariable.g_Log_Buf, 19, 512);
			}

			CommonUtil.WriteLog(6, 0, GlobalVariable.g_Log_Buf,
					m_iResultCode, 1);
		}
		CommonUtil.ClearMemset(recvData);
		return 1;
	}

	/**
	 * Sends T5 with "MA" and "1" after a successful L3; its reply object is not examined, so it
	 * does not change the result code.
	 */
	private void sendReaderOption() {
		READER_RES_MSG resMsg = new READER_RES_MSG();
		IcReaderCommUtil.RequestT5Reader(serialCommCls, "MA", "1", resMsg);
	}

	/**
	 * Runs the whole handshake off the handler's thread; every reader reply is read here, and the
	 * server calls happen inside the step methods it invokes.
	 */
	public class startReaderTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {

			// bThreadState is set only after P1 was sent, so if P1 fails, doFinish waits for no
			// thread.
			int nReturn = reqKeyDownloadStep_P1();

			if (nReturn > 0) {
				bThreadState = true;
			} else {
				m_iResultCode = -88;
				SendFinish(m_iResultCode);
				return null;
			}

			while (true) {
				if (bStopFlag) {
					break;
				}

				// STEP_K2 or STEP_K4 is left only when the server exchange did not hand off to L2
				// or L3; the loop then keeps cycling with 9999, reading nothing, until
				// mIsRunIcReader is cleared, and then sends T1 and keeps the code already stored.
				if (mCurrentStep == CurrentStep.STEP_K2
						|| mCurrentStep == CurrentStep.STEP_K4) {
					if (!GlobalVariable.mIsRunIcReader) {
						IcReaderCommUtil.RequestT1Reader(serialCommCls, "3",
								"F", "", "", "", "", "0");
						try {
							Thread.sleep(100);
						} catch (InterruptedException e1) {
						}
						break;
					}

					nReturn = 9999;
				} else {
					// When mIsRunIcReader is cleared during a reader step, the loop cancels the
					// reader with T1 and ends with -84.
					if (!GlobalVariable.mIsRunIcReader) {
						IcReaderCommUtil.RequestT1Reader(serialCommCls, "3",
								"F", "", "", "", "", "0");
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
						}

						m_iResultCode = -84;
						break;
					}
					// No Data일시 대기
					nReturn = ReadIcReaderData();
				}

				// A negative read result becomes the final code, 0 polls again, and 2 falls to the
				// else branch and ends with -89.
				if (nReturn < 0) {
					m_iResultCode = nReturn;
					break;
				}

				if (nReturn == 0) {
					continue;
				}
				// A frame is acted on only by step; a step outside the four reader steps keeps
				// polling.
				if (nReturn == 1) {
					if (mCurrentStep == CurrentStep.STEP_P1) {
						// Bytes 13–14 of the reply hold the reader's status, and only ASCII "00"
						// lets the chain go on; any other status ends with -89.
						if (((m_recvData[13]) & 0XFF) == 0x30
								&& ((m_recvData[14]) & 0XFF) == 0x30) {
							reqKeyDownloadStep_L1();
							continue;
						} else {
							m_iResultCode = -89;
							break;
						}
					} else if (mCurrentStep == CurrentStep.STEP_L1) {
						if (((m_recvData[13]) & 0XFF) == 0x30
								&& ((m_recvData[14]) & 0XFF) == 0x30) {
							reqKeyDownloadStep_K2(m_recvData);
							continue;
						} else {
							m_iResultCode = -89;
							break;
						}
					} else if (mCurrentStep == CurrentStep.STEP_L2) {
						if (((m_recvData[13]) & 0XFF) == 0x30
								&& ((m_recvData[14]) & 0XFF) == 0x30) {
							reqKeyDownloadStep_K4(m_recvData);
							continue;
						} else {
							m_iResultCode = -89;
							break;
						}
					} else if (mCurrentStep == CurrentStep.STEP_L3) {
						if (((m_recvData[13]) & 0XFF) == 0x30
								&& ((m_recvData[14]) & 0XFF) == 0x30) {
							// Only this path sets the result to 1, after the L3 reply reports
							// "00".
							m_iResultCode = 1;

							sendReaderOption();
							break;
						} else {
							m_iResultCode = -89;
							break;
						}

					}

					else {
						continue;
					}
				} else {
					// 9999 is the marker from the K2/K4 branch, so it polls again instead of being
					// treated like a return value of 2.
					if (nReturn == 9999) {
						continue;
					} else {
						m_iResultCode = -89;
						break;
					}
				}
			}

			// bThreadState is cleared before the finish message goes out, so doFinish's wait
			// normally ends at once.
			bThreadState = false;
			SendFinish(m_iResultCode);

			return null;
		}

	}

	/**
	 * Posts the result to the handler so doFinish runs there and not on the background thread.
	 */
	private void SendFinish(int iRet) {
		Message msg = mSignPadRfTaskHandler.obtainMessage();
		msg.what = 0;
		msg.arg1 = iRet;
		mSignPadRfTaskHandler.sendMessage(msg);
	}

	/**
	 * Progress texts from both threads reach the receiver through the handler, in the order they
	 * were posted.
	 */
	private void SendUpdateMsg(String mMsg) {
		Message msg = mSignPadRfTaskHandler.obtainMessage();
		msg.what = 1;
		msg.obj = mMsg;
		mSignPadRfTaskHandler.sendMessage(msg);
	}

}
