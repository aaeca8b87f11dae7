/*
 * An activity that takes a request message from its launching intent, builds the shared request
 * buffer from it and sends it to the IC POS library, which reports back through one shared
 * listener. A successful reply is cut into fixed-width byte fields, and when the response code is
 * "0000" the business record is stored. For the O2CHECK caller an IC reader key download follows,
 * and its result decides how the activity finishes; other callers get the server reply at once.
 * The global request and response buffers are cleared when the activity is destroyed.
 */
package com.bravefen.o2vcat.spcnvirtual;

import android.content.Context;
import android.os.Bundle;

import com.bravefen.o2vcat.R;
import com.bravefen.o2vcat.common.CommonUtil;
import com.bravefen.o2vcat.common.GlobalVariable;
import com.bravefen.o2vcat.database.SpcnDbBizUnit;
import com.bravefen.o2vcat.database.SpcnDbCommand;
import com.bravefen.spcnandroidlib.common.SpcnConstants;

public class SpcnVirtualDownloadActivity extends SpcnVirtualBaseActivity {
	private final String TAG = getClass().getSimpleName();

	private Context mContext;
	private int mFuncId = 0;
	private String mUriFuncId = "";
	private String mReqMsg = "";
	private String mRecvMsg = "";
	private int mReaderType = 0;
	private boolean mIsConnectedReader = false;
	private String mTermId = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);				
		
		mContext = this;
				
		initVariable();
	}
	
	@Override
	protected void onDestroy() {
		// Lengths are zeroed and both global buffers wiped so no earlier message stays in them.
		GlobalVariable.reqLen = 0;
		GlobalVariable.resLen = 0;
		
		CommonUtil.ClearMemset(GlobalVariable.reqMsg);
		CommonUtil.ClearMemset(GlobalVariable.resMsg);
		
		super.onDestroy();
	}
	
	private void initVariable() {
		int ret = parseData();
		
		// parseData returns 1 or -13, so any non-positive value finishes at once and the library
		// is never called.
		if(ret <= 0) {
			doFinish(ret);
		}
		else {
			// 프로세스 수행
			doStart();
		}
	}
	
	/**
	 * Needs func_id >= 0 and a req_msg of at least 12 characters, otherwise -13. The terminal id
	 * is characters 2 to 11, e.g. "AB0123456789XY" gives "0123456789".
	 */
	private int parseData() {
		int resultCode = 1;
		
		mReqMsg = getIntent().getStringExtra("req_msg");
		mFuncId = getIntent().getIntExtra("func_id", -1);
		mUriFuncId = getIntent().getStringExtra("uri_func_id");

		if(mFuncId < 0) {
			resultCode = -13;
		}
		else if( mReqMsg == null || mReqMsg == "") {
			resultCode = -13;
		}
		else if( mReqMsg != null && mReqMsg.length() < 12 ) {
			resultCode = -13;
		}
		else {
			mTermId = mReqMsg.substring(2, 12);  // 단말번호
		}
				
		return resultCode;
	}
	
	private void doStart() {
		int resultCode = 0;
				
		// Set Request Message		
		resultCode = SpcnVirtualDoc.makeStartReqMsg(mReqMsg, mReqMsg.length());
		
		// Any negative result from building the request maps to -24. SpcnIcPos is then given
		// GlobalVariable.reqMsg and reqLen.
		if(resultCode < 0) {
			doFinish(-24);			
			return;
		}

		String authInfo = GlobalVariable.mSettingPreference.getIC_READER_AUTH_INFO();		

		alertMessage("서버 승인 요청");
		
		CommonUtil.WriteLog(1, 0, "Call SpcnIcPos");
		
		GlobalVariable.mSpcnLib.SpcnIcPos(	mContext, 
											mSpcnListener,
											GlobalVariable.reqMsg, 
									        GlobalVariable.reqLen,	
									        null,								
									        null,								
									        null,
									        authInfo);
	}
	
	/**
	 * One listener serves both library calls. Event 201 carries the IC POS result and 403 the key
	 * download result; other events are ignored.
	 */
	private SpcnConstants.SpcnEventListener mSpcnListener = new SpcnConstants.SpcnEventListener() {
		@Override
		public void onEventResultData(int event, int code, Object obj) {
			switch (event) {
			case 201:
				receiveEventIcPos(code, obj);
				break;
			case 403:
				receiveEventIcReaderKeyDownload(code, obj);
				break;

			default:
				break;
			}
		}
		
		@Override
		public void onEventProgressMsg(String msg) {
			alertMessage(msg);
		}
	};
	
	// Receive : Event Start, Header Recv
	private void receiveEventIcPos(int resultCode, Object obj) {
		
		CommonUtil.WriteLog(1, resultCode, "Result SpcnIcPos");
		
		if( resultCode > 0 ) {
			try {
				// Re-encoding as EUC-KR makes the field offsets below count bytes, not characters.
				byte[] recvByte = String.valueOf(obj).getBytes("EUC-KR");
				String id = "";
				String rspCd = "";
				String termId = "";
				String bizRegNum = "";
				String bizNum = "";
				String bizNm = "";
				String bizTel = "";
				String bizAddr = "";
				
				mRecvMsg = SpcnVirtualDoc.makeStartResMsg(recvByte);
				
				int recvLen = 0;
				recvByte = mRecvMsg.getBytes("EUC-KR");
				recvLen = recvByte.length;

				// Layout: id 0-1, termId 2-11, rspCd 12-15, bizRegNum 16-25, then 20, 10, 16 and
				// 40 bytes from 26, 46, 56 and 72. The min/max clamps turn a short reply into
				// empty or partial fields instead of an exception, e.g. recvLen 14 gives a 2-byte
				// rspCd.
				id = new String(recvByte, 0, Math.min(2, recvLen)).trim();
				termId = new String(recvByte, Math.min(2, recvLen), Math.max(0, Math.min(10, recvLen - 2))).trim();
				rspCd = new String(recvByte, Math.min(12, recvLen), Math.max(0, Math.min(4, recvLen - 12))).trim();
				bizRegNum = new String(recvByte, Math.min(16, recvLen), Math.max(0, Math.min(10, recvLen - 16))).trim();
				bizNum = CommonUtil.getSpcnByteArrByLength(recvByte, 26, 20).trim();
				bizNm = CommonUtil.getSpcnByteArrByLength(recvByte, 46, 10).trim();
				bizTel = CommonUtil.getSpcnByteArrByLength(recvByte, 56, 16).trim();
				bizAddr = CommonUtil.getSpcnByteArrByLength(recvByte, 72, 40).trim();
				
				// 3. 사업자 데이터 DB insert
				if(rspCd.equals("0000")) {
					// 3-1. 사업자 데이터 조회 : 기존에 가맹점 정보가 없으면 DEFAULT(1)로 설정
					int dbBizDataCount = SpcnDbCommand.getBizDataCount();
					String dbBizDefault = "0";
					
					// The first stored business gets "1" and every later one "0"; the same flag is
					// passed for both default arguments.
					if(dbBizDataCount > 0) {
						dbBizDefault = "0";
					}
					else {
						dbBizDefault = "1";
					}
					
					// 3-2. 사업자 데이터 저장					
					SpcnDbBizUnit dbUnit = new SpcnDbBizUnit();
					dbUnit.setAllData(termId, bizRegNum, bizNum, bizNm, bizTel, bizAddr, dbBizDefault, dbBizDefault);
					
					SpcnDbCommand.InsertBizData(dbUnit);
					
					// 3-3. Reset Biz Data List
					CommonUtil.resetBizDataList();			
				}
				
				// The O2CHECK path needs reader port info. Without it the activity finishes with
				// -311 and skips the key download, while mRecvMsg is kept for the final reply.
				if(mUriFuncId.equals(GlobalVariable.URI_FUNC_ID_O2CHECK_APP)) {
					if(CommonUtil.checkIcReaderPortInfo()) {
						doKeyDownloadProcess();					
					}
					else {
						doFinish(-311);
					}
				}
				else {
					// 결과 값 보내기			
					doFinish(resultCode, mRecvMsg);
				}
			} 
			catch (Exception e) {
				// Any failure here, such as an encoding error, ends with -1.
				CommonUtil.WriteLogException(e);
				doFinish(-1);
			}
		}
		else {
			doFinish(resultCode);
		}
	}	
	
	private void doKeyDownloadProcess() {
		alertMessage(getString(R.string.icreader_key_download));		
		
		String authInfo = GlobalVariable.mSettingPreference.getIC_READER_AUTH_INFO();		
		
		CommonUtil.WriteLog(1, 0, "Call SpcnIcReaderKeyDownload | termId : " + mTermId);
		
		GlobalVariable.mSpcnLib.SpcnIcReaderKeyDownload(	mContext, 													
															mSpcnListener, 
															mTermId,
															authInfo);
	}
		
	// Receive : IC reader key download result
	private void receiveEventIcReaderKeyDownload(int resultCode, Object obj) {
		CommonUtil.WriteLog(1, resultCode, "Result SpcnIcReaderKeyDownload");
		
		String readerInitRsp = String.valueOf(obj);
		
		// On success the O2CHECK caller gets the earlier server reply, not the reader response.
		// Other callers get a message built from the reader result.
		if(mUriFuncId.equals(GlobalVariable.URI_FUNC_ID_O2CHECK_APP)) {
			if( resultCode > 0 ) {
				doFinish(resultCode, mRecvMsg);
			}
			else {
				doFinish(resultCode);
			}
		}
		else {
			String sendMsg = "";
			
			sendMsg = SpcnVirtualDoc.makeIcReaderResMsg(mFuncId, mTermId, resultCode, readerInitRsp);	
			
			// 결과 값 보내기
			doFinish(resultCode, sendMsg);
		}		
	}

	/**
	 * The empty body ignores the back button, so the activity ends only through doFinish.
	 */
	@Override
	public void onBackPressed() {
	}
}
