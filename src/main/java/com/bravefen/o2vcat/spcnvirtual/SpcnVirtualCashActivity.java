/*
 * Runs one cash-receipt request that arrives as a fixed-width text message in the launching
 * intent, and returns the converted approval result through doFinish. parseData checks the message
 * and chooses an input route, held in mIsKeyIn. doStart then either encrypts a number at once,
 * asks for it on the sign pad or kiosk, reads it from the IC reader, or runs reader, kiosk and
 * sign pad together. The library answers through mSpcnListener, whose handlers fill mEncCardData,
 * mPEM and mPosEntryMode and call doVanProcess. doVanProcess builds and sends the request in the
 * shared GlobalVariable buffers, and receiveEventIcPos saves reversal data from the reply before
 * finishing.
 */
package com.bravefen.o2vcat.spcnvirtual;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import com.bravefen.o2vcat.R;
import com.bravefen.o2vcat.common.ByteArrayUtil;
import com.bravefen.o2vcat.common.CommonUtil;
import com.bravefen.o2vcat.common.ErrorCode;
import com.bravefen.o2vcat.common.GlobalVariable;
import com.bravefen.spcnandroidlib.common.SpcnConstants;

import java.util.Arrays;

public class SpcnVirtualCashActivity extends SpcnVirtualBaseActivity implements View.OnClickListener {
	private final String TAG = this.getClass().getSimpleName();
	private Context mContext;
	private String mReqMsg = "";
	private int mFuncId = 0;
	private String mUriFuncId = "";
	private int mSignPadType = 0;
	private boolean mIsConnectedReader = false;

	private String mTermId = "";
	private String mAuthInfo = "";
	private int mTranAmount = 0;
	/**
	 * Input route chosen by parseData and doStart: 0 reads the card on the IC reader, 1 asks for
	 * key-in on sign pad or kiosk, 2 encrypts the number already in the request, 3 runs every
	 * input source at once, 4 sends the request number with no encryption.
	 */
	private int mIsKeyIn = 0;
	private String mKeyInData = "";
	private String mPEM = "";
	private String mPosEntryMode = "";
	private String mEncCardData = "";
	private String mMaskedCardNum = "";
	private String mTranType = "";
	private String mMediaType = "";
	/**
	 * Set by the first input source that succeeds in route 3. Later failure callbacks from the
	 * sources then being cancelled check it, so they can't end the activity after a good input.
	 */
	private boolean mAllTypeNumberRecvOK = false;
	private String mTranUniqueNo = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;

		initVariable();
	}


	/**
	 * A positive parseData result starts processing. A negative result is passed to doFinish as
	 * the error code.
	 */
	private void initVariable() {
		int iRet = parseData();
		if (iRet > 0) {
			doStart();
		}
		else {
			doFinish(iRet);
		}
	}
	

	/**
	 * Reads the request from intent extras and checks it. Returns 1 to go on or a negative error
	 * code. Fields sit at fixed positions: terminal id 2–12, transaction kind 12–14, amount 14–23,
	 * entry mode 127, key-in data 192–205, or 192–210 when it starts with the longer prefix.
	 */
	private int parseData() {
		mReqMsg = getIntent().getStringExtra("req_msg");
		mFuncId = getIntent().getIntExtra("func_id", -1);
		mUriFuncId = getIntent().getStringExtra("uri_func_id");
		mTranUniqueNo = getIntent().getStringExtra("tran_unique_no");
		
		if (mFuncId < 0) {
			return -13;
		}
		
		if (mReqMsg == null || mReqMsg == "") {
			return -13;
		}
		else if (mReqMsg.length() < 12) {
			return -13;
		}
		else {
			if (GlobalVariable.mSettingPreference.getIS_IC_READER_INTEGRITY() == false) { //단말기 연동 옵션 체크
				return -1047;
			}
			
			mTermId = mReqMsg.substring(2, 12);
			// The amount is nine digits, so "000001000" parses to 1000.
			mTranAmount = Integer.parseInt(mReqMsg.substring(14, 23));

			if (mTranAmount < 0) {
				return -16;
			}

			// 리더기 인증정보 설정값 확인
			mAuthInfo = GlobalVariable.mSettingPreference.getIC_READER_AUTH_INFO();
			if (mAuthInfo == null || mAuthInfo.isEmpty()) {
				return -17;
			}
			
			//리버설 정보 초기화
			GlobalVariable.mReversalAuthInfo = "";
			
			// Requests from this URI function id skip the entry-mode field and always use route 3.
			if (mUriFuncId.equals(GlobalVariable.URI_FUNC_ID_O2CHECK_APP)) {
				mIsKeyIn = 3;
				return 1;
			}
			
			String AllTypeNumberEntryMode = mReqMsg.substring(127, 128);
			if(AllTypeNumberEntryMode.equals("Y")) {  //Y : 전자서명
				mIsKeyIn = 1;
			} else if(AllTypeNumberEntryMode.equals("I")) {  //I : 음성인식 전자서명
				mIsKeyIn = 2;
			} else if(AllTypeNumberEntryMode.equals("A")) {  //A : 단말인식 ALL Type Number
				mIsKeyIn = 3;
			} else if(AllTypeNumberEntryMode.equals("N")) {  //N : 지문등록(시리얼번호(UID)취소(폐기))
				// Mode N is accepted only when the message starts with C1, otherwise -31 is
				// returned.
				if(mReqMsg.substring(0, 2).equals("C1") == false) {
					return -31;
				}
				mIsKeyIn = 4;
			} else {
				mIsKeyIn = 0;  //그 외
			}
			
			if (mIsKeyIn == 2) { //음성인식 전자서명
				if (mReqMsg.substring(192, 200).equals("15442020")) {
					mKeyInData = mReqMsg.substring(192, 210).trim();
				}
				else {
					mKeyInData = mReqMsg.substring(192, 205).trim();
				}
				if(mKeyInData.length() < 1) {
					return -18;
				}
			}
			else {
				mKeyInData = mReqMsg.substring(192, 205).trim();
			}
		}
		return 1;
	}

	/**
	 * Kind "02" at 12–14 overrides the parsed route. It sets route 1 with a fixed key-in value and
	 * goes straight to encryption without asking for input.
	 */
	private void doStart() {
		//사업자번호 전자서명 시 mIsKeyIn 변경
		if (mReqMsg.substring(12, 14).equals("02")) {
			mIsKeyIn = 1;
			mKeyInData = "0100001234";
			//용지서명 정보 입력
			doCardEncript();
		}
		else {
			if (mIsKeyIn == 1) {
				//용지서명 정보 입력
				doKeyInProcess();
			}
			else if (mIsKeyIn == 2) { //음성인식 전자서명 데이터 바로 처리 
				doCardEncript();
			}
			else if (mIsKeyIn == 3) { //All Type Number
				doAllTypeNumberProcess();
			}
			else if (mIsKeyIn == 4) { //지문등록(시리얼번호(UID)취소(폐기))
				doVanUidCancelProcess();
			}
			else  {
				//IC 리더기 카드번호 읽기
				doCardProcess();
			}
		}
	}
	
	/**
	 * The request's key-in data goes to doVanProcess with no encryption. It serves as both the
	 * card data and the masked number.
	 */
	private void doVanUidCancelProcess() {
		mEncCardData = mKeyInData;
		mMaskedCardNum = mKeyInData;
		mPEM =  "N";
		mPosEntryMode = "01";
		doVanProcess();
	}

	private void doKeyInProcess() {
		// Port check result: 1 shows the key-in prompt on the kiosk, 2 or 3 shows it on the sign
		// pad. Any other value goes to doFinish unchanged as the result code.
		int iRet = CommonUtil.checkSignPadPortInfo();

		alertMessage("현금영수증 정보를 입력하세요.");
		if (iRet == 1) {
			CommonUtil.WriteLog(1, 0, "Call SpcnKioskMsg");
			GlobalVariable.mSpcnLib.SpcnKioskMsg(mContext, mSpcnListener,
					 "현금영수증",
					 "정보를 입력하세요.",
					 1, 18);
		}
		else if (iRet == 2 || iRet == 3) {
			CommonUtil.WriteLog(1, 0, "Call SpcnSignPadMsg");
			GlobalVariable.mSpcnLib.SpcnSignPadMsg(mContext, mSpcnListener,
					 "현금영수증 정보",
					 18, 1);
		} 
		else {
			doFinish(iRet);
		}
	}

	/**
	 * Ends with -321 when no IC reader port is set up.
	 */
	private void doCardProcess() {
		if (CommonUtil.checkIcReaderPortInfo() == true) {
			doCardProcessStart();
		}
		else {
			doFinish(-321);
		}
	}

	private void doCardProcessStart() {
		// Lets the cancel button and back key stop the card read while it waits.
		setCancelListener(true, this);

		CommonUtil.WriteLog(1, 0, CommonUtil.getLogMsgDeviceInfo());
		CommonUtil.WriteLog(1, 0, "Call SpcnIcReaderCardInfo");
		GlobalVariable.mSpcnLib.SpcnIcReaderCardInfoEx(mContext, mSpcnListener,
													   "1",
													   "1",
													   mTermId, mTranAmount, ""); //카드번호 읽기
	}
	
	/**
	 * Starts every input source at once, and the first handler to succeed cancels the rest. An
	 * integral terminal reads in mode "4" and shows the kiosk prompt. A separate terminal reads in
	 * mode "1", shows the kiosk prompt, and adds the sign pad when its INI type is 2 or 3.
	 */
	private void doAllTypeNumberProcess() {
		try {
			if (GlobalVariable.mSettingPreference.getIS_INTEGRAL_TYPE()) { //통합형 단말기
				CommonUtil.WriteLog(1, 0, CommonUtil.getLogMsgDeviceInfo());
				CommonUtil.WriteLog(1, 0, "Call SpcnIcReaderCardInfo");
				GlobalVariable.mSpcnLib.SpcnIcReaderCardInfoEx(mContext, mSpcnListener,
																   "1",
																   "4",
																   mTermId, mTranAmount, "");
					
				CommonUtil.WriteLog(1, 0, "Call SpcnKioskMsg");
				GlobalVariable.mSpcnLib.SpcnKioskMsg(mContext, mSpcnListener,
						 "현금영수증",
						 "정보를 입력하세요.",
						 1, 18);
			}
			else { //분리형 단말기
				CommonUtil.WriteLog(1, 0, CommonUtil.getLogMsgDeviceInfo());
				CommonUtil.WriteLog(1, 0, "Call SpcnIcReaderCardInfo");
				GlobalVariable.mSpcnLib.SpcnIcReaderCardInfoEx(mContext, mSpcnListener,
															   "1",
															   "1",
															   mTermId, mTranAmount, ""); //카드번호 읽기
				
				CommonUtil.WriteLog(1, 0, "Call SpcnKioskMsg");
				GlobalVariable.mSpcnLib.SpcnKioskMsg(mContext, mSpcnListener,
						 "현금영수증",
						 "정보를 입력하세요.",
						 1, 18);
				
				int iRet = CommonUtil.checkSignPadPortInfo();
				if(iRet > 0) {
					int signPadType = Integer.parseInt(GlobalVariable.mSpcnLib.SpcnGetIni("CONFIG", "SIGNPAD_TYPE"));
					if (signPadType == 2 || signPadType == 3) {
						CommonUtil.WriteLog(1, 0, "Call SpcnSignPadMsg");
						GlobalVariable.mSpcnLib.SpcnSignPadMsg(mContext, mSpcnListener,
								 "현금영수증 정보",
								 18, 1);
					}
				}
			}
		} catch (Exception e) {
			// Any exception, such as an INI value that isn't a number, falls back to the kiosk
			// prompt alone.
			CommonUtil.WriteLogException(e);

			CommonUtil.WriteLog(1, 0, "Call SpcnKioskMsg");
			GlobalVariable.mSpcnLib.SpcnKioskMsg(mContext, mSpcnListener,
					 "현금영수증",
					 "정보를 입력하세요.",
					 1, 18);
		}
	}

	/**
	 * Has the reader encrypt mKeyInData. The result arrives in receiveEventIcReaderCardEncrypt.
	 */
	private void doCardEncript() {
		alertMessage("카드 번호 암호화");

		CommonUtil.WriteLog(1, 0, "Call SpcnIcReaderCardEncrypt");
		GlobalVariable.mSpcnLib.SpcnIcReaderCardEncrypt(mContext, mSpcnListener, mKeyInData);
	}
	
	private void doVanProcess() {
		// Turns cancelling off from here on, so the approval request can't be cancelled by a
		// click.
		setCancelListener(false, null);

		int iRet;

		// With automatic key download on, reader-encrypted data ("EN" prefix) gets its key serial,
		// chars 4–24, checked against the terminal. A failed check finishes with -3105. Requests
		// whose field at 60 starts with "MUL#" skip this check.
		if (GlobalVariable.mSettingPreference.getAUTO_KEYDOWNLOAD_USE()
			&& mEncCardData.startsWith("EN")
			&& !mReqMsg.substring(60, 127).startsWith("MUL#")) {
			if (CommonUtil.checkKSN(mTermId, mEncCardData.substring(4, 24)) == false) {
				doFinish(-3105);
				return;
			}
		}

		if (mUriFuncId.equals(GlobalVariable.URI_FUNC_ID_O2CHECK_APP)) {
			iRet = SpcnVirtualDoc.makeCashReqMsg_Old(mPEM, mEncCardData, mReqMsg, mReqMsg.length());
		}
		else {
			iRet = SpcnVirtualDoc.makeCashReqMsg(mPEM, mEncCardData, mReqMsg, mReqMsg.length());
		}

		// The builder writes into GlobalVariable.reqMsg and reqLen, and a positive result means a
		// request is ready. It is copied into the reversal buffer before sending, so
		// receiveEventIcPos can build reversal data from it.
		if (iRet > 0) {
			//Reversal 거래 전문 저장
			GlobalVariable.mReversalReqLen = GlobalVariable.reqLen;
			System.arraycopy(GlobalVariable.reqMsg, 0, GlobalVariable.mReversalReqMsg, 0, GlobalVariable.reqLen);

			CommonUtil.WriteLog(1, 0, "Call SpcnIcPos");
			GlobalVariable.mSpcnLib.SpcnIcPos(mContext, mSpcnListener, GlobalVariable.reqMsg, GlobalVariable.reqLen,
												   null, "", "", mAuthInfo); //가맹점정보 사용안함.

		}
		else {
			doFinish(-24);
		}
	}

	@Override
	public void onBackPressed() {
		// Back does nothing unless cancelling is on, and it never closes the activity directly.
		// Cancelling only stops the library call, whose failure callback then finishes.
		if (isCancelable() == true) {
			CommonUtil.WriteLog(1, 0, "Call SpcnLibCancel - onBackPressed");
			GlobalVariable.mSpcnLib.SpcnLibCancel();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_cancel:
		case R.id.rl_dialog: //전체백그라운드 클릭시
			//IC 승인, IC 리더기 카드 번호 읽기
			if (isCancelable() == true) {
				setCancelListener(false, null);

				CommonUtil.WriteLog(1, 0, "Call SpcnLibCancel - Dialog Click");
				GlobalVariable.mSpcnLib.SpcnLibCancel();
				
				// Waits 300 ms on the UI thread after cancelling before the reader is reset with
				// "F".
				try {Thread.sleep(300);}
				catch(InterruptedException e) {e.printStackTrace();}

				GlobalVariable.mSpcnLib.SpcnIcReaderInit(mContext, mSpcnListener, "F");
			}
			break;
		}
	}

	@Override
	protected void onDestroy() {
		// Blanks card data and the shared request and response buffers, so the next request that
		// uses GlobalVariable doesn't see this transaction's data.
		mKeyInData = "";
		mEncCardData = "";
		mMaskedCardNum = "";

		GlobalVariable.reqLen = 0;
		GlobalVariable.resLen = 0;
		CommonUtil.ClearMemset(GlobalVariable.reqMsg);
		CommonUtil.ClearMemset(GlobalVariable.resMsg);

		super.onDestroy();
	}

	/**
	 * Sends each library result to its handler by command code: 604 sign pad, 201 approval, 413
	 * card info, 304 kiosk, 408 encryption. Other codes are ignored.
	 */
	private SpcnConstants.SpcnEventListener mSpcnListener = new SpcnConstants.SpcnEventListener() {
		@Override
		public void onEventResultData(int cmd, int result, Object arg3) {
			switch (cmd) {
				case 604: //서명패드 메시지
					receiveEventSignPadMsg(result, arg3);
					break;
				case 201: //IC 승인
					receiveEventIcPos(result, arg3);
					break;
				case 413: //IC 리더기 카드 정보
					receiveEventIcReaderCardInfo(result, arg3);
					break;
				case 304: //Kiosk 메시지
					receiveEventKioskMsg(result, arg3);
					break;
				case 408: //IC 리더기 카드 번호 암호화
					receiveEventIcReaderCardEncrypt(result, arg3);
					break;
			}
		}

		@Override
		public void onEventProgressMsg(String msg) {
			alertMessage(msg);
		}

		@Override
		public void onEventDisplayTimeRemain(int signRemainTime) {
			displayRemainTime(signRemainTime);
		}
	};

	private void receiveEventSignPadMsg(int result, Object arg3) {
		CommonUtil.WriteLog(1, result, "Result SpcnSignPadMsg");

		// In route 3 the sign pad answered first, so the reader and kiosk calls still waiting are
		// cancelled.
		if (mIsKeyIn == 3) {
			//리더기 UI thread 종료
			GlobalVariable.mSpcnLib.SpcnLibCancel(413);
			//Kiosk msg thread 종료
			GlobalVariable.mSpcnLib.SpcnLibCancel(304);
		}

		if (result > 0) {
			mAllTypeNumberRecvOK = true;
			String response = String.valueOf(arg3);
			// result is the length of the input. Input over 13 chars keeps all result chars only
			// when it starts with the longer prefix, otherwise its first 13. A result of 10 keeps
			// 10 chars.
			if (result > 13) {
				if (response.substring(0, 8).equals("15442020")) {
					mKeyInData = response.substring(0, result);
				} else {
					mKeyInData = response.substring(0, 13);
				}
			} else {
				mKeyInData = response.substring(0, result);
			}
			mPEM = "K";
			mPosEntryMode = "01";

			// Encryption starts 500 ms later through a Handler, after the cancel calls above have
			// returned.
			new Handler().postDelayed(
					new Runnable() {
						@Override
						public void run() {
							doCardEncript();
						}
					}, 500);
		}
		else {
			// A failure ends the activity with -18 only if no source has yet succeeded.
			if(mAllTypeNumberRecvOK == false) {
				doFinish(-18);
			}
		}
	}
	
	private void receiveEventKioskMsg(int result, Object arg3) {
		CommonUtil.WriteLog(1, result, "Result SpcnKioskMsg");

		// The kiosk answered first. The reader is cancelled in both layouts, and the sign pad only
		// on a separate terminal, the one layout that starts it.
		if (mIsKeyIn == 3) {
			if (GlobalVariable.mSettingPreference.getIS_INTEGRAL_TYPE()) { //통합형 단말기
				//리더기 UI thread 종료
				GlobalVariable.mSpcnLib.SpcnLibCancel(413);
			}
			else { //분리형 단말기
				//리더기 UI thread 종료
				GlobalVariable.mSpcnLib.SpcnLibCancel(413);
				//Keypad UI thread 종료
				GlobalVariable.mSpcnLib.SpcnLibCancel(604);
			}
		}

		if (result > 0) {
			mAllTypeNumberRecvOK = true;
			String response = String.valueOf(arg3);
			// Works like the sign pad handler but uses the response's own length, since the result
			// value is not used as a length here.
			if (response.length() > 13) {
				if (response.substring(0, 8).equals("15442020")) {
					mKeyInData = response;
				} else {
					mKeyInData = response.substring(0, 13);
				}
			} else {
				mKeyInData = response;
			}
			mPEM = "K";
			mPosEntryMode = "01";

			new Handler().postDelayed(
					new Runnable() {
						@Override
						public void run() {
							doCardEncript();
						}
					}, 500);
		}
		else {
			if(mAllTypeNumberRecvOK == false) {
				doFinish(-18);
			}
 		}
	}

	private void receiveEventIcReaderCardInfo(int result, Object arg3) {
		CommonUtil.WriteLog(1, result, "Result SpcnIcReaderCardInfo");

		// The reader answered first, so the kiosk and, on a separate terminal, the sign pad are
		// cancelled.
		if (mIsKeyIn == 3) {
			//Kiosk msg thread 종료
			GlobalVariable.mSpcnLib.SpcnLibCancel(304);
			
			if (!GlobalVariable.mSettingPreference.getIS_INTEGRAL_TYPE()) { //분리형 단말기
				//Keypad UI thread 종료
				GlobalVariable.mSpcnLib.SpcnLibCancel(604);
			}
		}

		if (result > 0) {
			mAllTypeNumberRecvOK = true;
			String response = String.valueOf(arg3);
			// The response has a result code at 0–2, transaction type at 2, media type at 3, then
			// either "EN" at 6 or a "404" tag at 3–6.
			mTranType = response.substring(2, 3);
			mMediaType = response.substring(3, 4);

			String encName = response.substring(6, 8);
			if (encName.equals("EN")) { //암호화 카드 번호 전달
				String resultCode = response.substring(0, 2);
				if (resultCode.equals("00")) { //성공
					// Encrypted data takes 512 chars from offset 6, and the masked number takes 37
					// chars at 1030–1067.
					mEncCardData = response.substring(6, 6+512).trim();
					mMaskedCardNum = response.substring(6+512+512, 6+512+512+37).trim();
					mPEM = "S";
					mPosEntryMode = "02";
					doVanProcess();
				}
				else { //실패
					doFinish(-20);
				}
			}
			else {
				// For a "404" response the reader took keyed-in digits. "KEYIN" at 1072 marks
				// them, and up to 507 chars follow. Fewer than 4 chars finishes with -33, and any
				// other entry mode finishes with -34.
				encName = response.substring(3, 6);
				if (encName.equals("404")) {
					String resultCode = response.substring(0, 2);
					if (resultCode.equals("00")) { //성공
						String entryMode = response.substring(1072, 1072+5);
						if (entryMode.equals("KEYIN")) { //고객번호 키인
							mKeyInData = response.substring(1072+5, 1072+5+507).trim();

							if (mKeyInData.length() < 4) {
								doFinish(-33);
								return;
							}

							mPEM = "K";
							mPosEntryMode = "01";
							//고객번호 암호화
							doCardEncript();
						}
						else { //미지원 기능
							doFinish(-34);
						}
					}
					else { //실패
						doFinish(-20);
					}
				}
				else {
					doFinish(-20);
				}
			}
		}
		else {
			if(mAllTypeNumberRecvOK == false) {
		   		// Reader error -118 maps to -301. Error -147 with automatic key download on maps
		   		// to -3105, and every other error maps to -21.
		   		if (result == -118) {
		   			doFinish(-301);
		   		} else if (result == -147
					&& GlobalVariable.mSettingPreference.getAUTO_KEYDOWNLOAD_USE()) {
					//리더기 상호인증 미진행 시 자동 키 다운로드
					CommonUtil.WriteLog(1, -3105,
							"리더기 상호인증 미진행 오류코드 수신(-147), 자동 키 다운로드 진행");
					doFinish(-3105);
				} else {
					doFinish(-21);
				}
			}
		}
	}
	
	/**
	 * On success the response is a two-char code "00", then 512 chars of encrypted data, then a
	 * 37-char masked number. These fields feed doVanProcess.
	 */
	private void receiveEventIcReaderCardEncrypt(int result, Object arg3) {
		CommonUtil.WriteLog(1, result, "Result SpcnIcReaderCardEncrypt");
		if (result > 0) {
			String response = String.valueOf(arg3);

			String resultCode = response.substring(0, 2);
			if (resultCode.equals("00")) { //성공
				mEncCardData = response.substring(2, 2+512).trim();
				mMaskedCardNum = response.substring(2+512, 2+512+37).trim();
				mPEM = "K";
				mPosEntryMode = "01";
				doVanProcess();
			}
			else { //실패
				doFinish(-27);
			}
		}
		else {
			if (result == -147
					&& GlobalVariable.mSettingPreference.getAUTO_KEYDOWNLOAD_USE()) {
				//리더기 상호인증 미진행 시 자동 키 다운로드
				CommonUtil.WriteLog(1, -3105,
						"리더기 상호인증 미진행 오류코드 수신(-147), 자동 키 다운로드 진행");
				doFinish(-3105);
			} else {
				doFinish(-28);
			}

		}
	}

	/**
	 * Converts the approval reply, saves reversal data keyed by terminal, amount, approval number
	 * and time, and returns the converted message. Negative results go through
	 * ErrorCode.ConvertVanResult.
	 */
	private void receiveEventIcPos(int result, Object arg3) {
		CommonUtil.WriteLog(1, result, "Result SpcnIcPos");

		if (result > 0) {
			try {
				GlobalVariable.resMsg = String.valueOf(arg3).getBytes("EUC-KR");
				// Bounds the length by the encoded byte count, so the copy below never reads past
				// resMsg.
				GlobalVariable.resLen = Math.min(result, GlobalVariable.resMsg.length);

				//Reversal 거래 전문 저장
				GlobalVariable.mReversalResLen = GlobalVariable.resLen;
				System.arraycopy(GlobalVariable.resMsg, 0, GlobalVariable.mReversalResMsg, 0, GlobalVariable.resLen);

				String resultMsg = "";
				if (mUriFuncId.equals(GlobalVariable.URI_FUNC_ID_O2CHECK_APP)) {
					resultMsg = SpcnVirtualDoc.makeCashResMsg_Old(
							mPosEntryMode,
							mMaskedCardNum,
							GlobalVariable.resMsg);
				}
				else {
					resultMsg = SpcnVirtualDoc.makeCashResMsg(
							mPosEntryMode,
							mMaskedCardNum,
							GlobalVariable.resMsg,
							GlobalVariable.resLen);
				}
				
				//Reversal Key 설정(단말기번호+거래금액+승인번호+승인거래일시) 
				String strReversalKey = "";
				// The key is 10 + 9 + 20 + 6 = 45 chars. Terminal "T1" with amount 1000 starts "T1
				// 000001000", followed by the approval number from 48–60 and the time from 38–44
				// of resultMsg, each padded.
				strReversalKey = CommonUtil.padRight(mTermId, 10); //단말기번호
				strReversalKey += String.format("%09d", mTranAmount); //거래금액.항상9자리.(예제:000000000)
				strReversalKey += CommonUtil.padRight(resultMsg.substring(48, 60), 20); //승인번호
				strReversalKey += CommonUtil.padRight(resultMsg.substring(38, 44), 6); //승인거래일시
				
				if(mUriFuncId.equals(GlobalVariable.URI_FUNC_ID_O2CHECK_APP) == false) {
					//지문등록(UID취소폐기) 하는 경우 요청/응답전문 수정
					byte[] newVuid = null;
					// Only two cases get a new serial. "U" at request offset 23 with "TRUN" at
					// reply offset 46 takes 12 bytes from reply offset 50. "W" takes the 12 bytes
					// after a "VUID" tag found from offset 462.
					if (ByteArrayUtil.memcmp(GlobalVariable.mReversalReqMsg, 23, "U") == 0
							&& ByteArrayUtil.memcmp(GlobalVariable.mReversalResMsg, 46, "TRUN") == 0) { //전자서명연동모듈 지문 등록
						newVuid = Arrays.copyOfRange(GlobalVariable.mReversalResMsg, 50, 50+12);
					}
					else if (ByteArrayUtil.memcmp(GlobalVariable.mReversalReqMsg, 23, "W") == 0) { //시리얼번호(UID)취소(폐기)
						int iTempVuid = ByteArrayUtil.strstr(GlobalVariable.mReversalResMsg, 458+4, "VUID");
						// Copies only when the returned position plus 4 is over 462, meaning the
						// tag lies past offset 458.
						if (iTempVuid+4 > 458+4) {
							newVuid = Arrays.copyOfRange(GlobalVariable.mReversalResMsg, iTempVuid+4, iTempVuid+4+12);
						}
					}

					if (newVuid != null) {
						// The reversal request gets 'N' at byte 36 and the new serial at 37. Then
						// its part from the first FS (0x1C) onward moves up to follow the serial.
						GlobalVariable.mReversalReqMsg[36] = 'N'; //리버설 요청시 서명요구구분코드 -> N 변경

						//리버설 요청시 시리얼번호(UID) 치환
						int iCommonStart = 0;
						int iLen = 0;
						int iCommonEndUID = 37; //시리얼번호(UID) 치환 영역 시작
						iLen = GlobalVariable.mReversalReqLen;
						iCommonStart = CommonUtil.searchChar(GlobalVariable.mReversalReqMsg, 0, iLen, (byte)28); //FS(0x1C)
						//시리얼번호(UID) 복사
						ByteArrayUtil.memcpy(GlobalVariable.mReversalReqMsg, iCommonEndUID, newVuid, 0, newVuid.length);

						// Example: length 300 with FS at 60 and a 12-byte serial ending at 49. The
						// tail moves from 60 to 49, the length becomes 300 − (60 − 49) = 289, and
						// the first four bytes become "0285", the length without the header.
						iCommonEndUID += newVuid.length;
						//시리얼번호(UID)길이에 따라 치환 영역에 해당하는 커먼문자 복사 하여 커먼부분 결합
						ByteArrayUtil.memmove(GlobalVariable.mReversalReqMsg, iCommonEndUID, GlobalVariable.mReversalReqMsg, iCommonStart, iLen-iCommonStart);
						//리버설 요청 전문 길이 설정
						GlobalVariable.mReversalReqLen = iLen-(iCommonStart-iCommonEndUID);

						//맨처음 4byte에 리버설 요청전문 길이를 설정(4byte제외)
						ByteArrayUtil.memcpy(GlobalVariable.mReversalReqMsg, 0,
								String.format("%04d", (GlobalVariable.mReversalReqLen-4)).getBytes(), 0, 4);
					}
				}
				
				//Reversal 정보 set 설정
				SpcnVirtualReversalActivity.setReversalInfo(strReversalKey, 
						GlobalVariable.mReversalReqMsg, GlobalVariable.mReversalReqLen, 
						GlobalVariable.mReversalResMsg, GlobalVariable.mReversalResLen, 
						GlobalVariable.mReversalAuthInfo, mTranUniqueNo);

				// Reversal buffers are zeroed once setReversalInfo has been called with them.
				CommonUtil.ClearMemset(GlobalVariable.mReversalReqMsg);
				CommonUtil.ClearMemset(GlobalVariable.mReversalResMsg);

				//종료
				doFinish(resultMsg.length(), resultMsg);
			}
			catch (Exception e) {
				CommonUtil.WriteLogException(e);
				doFinish(-1);
			}
		}
		else {
			doFinish(ErrorCode.ConvertVanResult(result));
		}
	}

}
