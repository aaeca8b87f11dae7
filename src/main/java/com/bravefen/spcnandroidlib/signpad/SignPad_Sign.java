package com.bravefen.spcnandroidlib.signpad;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.ResultReceiver;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.bravefen.spcnandroidlib.R;
import com.bravefen.spcnandroidlib.common.CommonUtil;
import com.bravefen.spcnandroidlib.common.GlobalVariable;
import com.bravefen.spcnandroidlib.common.SerialCommCls;
import com.bravefen.spcnandroidlib.common.SpcnBase64;
import com.bravefen.spcnandroidlib.common.SpcnIni;

import java.util.Arrays;

/**
 * @file   SignPad_Sign.java
 * @brief 사인패드 Sign 기능
 */
public class SignPad_Sign extends AppCompatActivity implements View.OnClickListener {
	public static final String TAG = "SignPad_sign";

	private ResultReceiver mReceiver = null;   ///< 리턴 값을 받기 위한 ResultReceiver 선언

	public static final int SEND_POS_INFO = 0;
	public static final int SEND_POS_MSG = 1;

	private String mPortNum = "";              ///< 시리얼포트 Port Number
	private String mPortBaudRate = "";         ///< 시리얼포트 BuadRate

	private String mBmpPath = "";	 		   ///< 전자서명 BMP 저장 경로
	private String mBmpName = "";              ///< 전자서명 BMP 파일명

	// 전자서명 View용 변수
	private LinearLayout llSignMain = null;    ///< 전자서명 메인 레이아웃
	private ImageView ivSignView = null;       ///< 전자서명 캔버스 이미지 뷰
	private TextView tvSignCaption = null;     ///< 전자서명 상태 메세지 텍스트 뷰
	private Button btnSignOk = null;           ///< 전자서명 정정 버튼
	private Button btnSignCancel = null;       ///< 전자서명 취소 버튼

	private Bitmap mBitmap = null;             ///< 전자서명 그리기 Bitmap 비트맵
	private Canvas mCanvas = null;             ///< 전자서명 그리기 Canvas 캔버스
	private Paint mPaint = null;               ///< 전자서명 그리기용 Paint

	private boolean bThreadState;              ///< 메시징 쓰레드 돌리는 여부
	private boolean bStopFlag;                 ///< 전자서명 그리기 종료 여부
	private boolean bDoSomething;              ///< 버튼 처리 중 여부
	private int viewWidth = 0;				   ///< 전자서명 캔버스 View Width (초기=128*g_div_size)
	private int viewHeight = 0;				   ///< 전자서명 캔버스 View Height (초기=64*g_div_size)
	private int g_div_size = 0;				   ///< DoInitStart() 에서 계산된 Size
	private int rcv_null_data_cnt = 0;         // 데이터 없이 시간만 지났는지 여부를 판단 위한 카운트
	private int sign_Auto_Flag = 1;            // 1: 자동 서명 완료 처리, 그 외: 수동 처리
	private int sign_Cnt = 0;				   // 서명모드 기록 카운트
	private int sign_Min_Cnt = 3;			   // 서명 최소카운트
	private int sign_Timeout = 30;			   // 전자서명 Timeout (기본 30)

	private int mGetSignData = 0;              ///< 서명데이터 받았는지 여부 (0/1)
	private SerialCommCls serialCommCls = null;///< 시리얼 통신 Cls

	private int m_iResultCode = 0;             ///< 리턴 값 (기본 0)
	private byte[] m_recvSignData = null;      ///< 전자서명 데이터

	/************************************** 메세지 핸들러 ***************************************/
	// Sub Thread에서 메인 UI에 필요한 작업 삽입 시 Handler 이용
	// 서명 Point 좌표를 Draw하기 위해 사용
	Handler mDrawPointerTaskHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == SEND_POS_INFO) {
				doDrawCanvas(msg.arg1, msg.arg2);
			} else if (msg.what == SEND_POS_MSG) {
				doUpdateMsg(msg.arg1);
			}
		}
	};

	/*************************************** 초기화 메소드 ***************************************/
	/**
	 * @brief 초기화 함수 (onCreate에서 제일 먼저 호출)
	 * @param savedInstanceState
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i(TAG, "onCreate: ");

		// 상단 상태바 제거
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_sign_pad);

		bDoSomething = false;

		initVariable();
	}

	/**
	 * @brief 화면 크기 가져오기
	 * @param mActivity
	 * @return
	 */
	public Point getScreenSize(Activity mActivity) {
		Display d = mActivity.getWindowManager().getDefaultDisplay();
		Point pt = new Point();
		d.getSize(pt);
		return pt;
	}

	/**
	 * @brief Overide Touch Event
	 * @param event
	 * @return
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		Log.i(TAG, "onTouchEvent: ");
		// Touches on the screen are ignored. Points come only from the pad.
		return false;
	}

	//*************************************** 화면 처리 메소드 ***************************************//
	/**
	 * @brief 변수 초기화 처리
	 */
	private void initVariable() {
		Log.i(TAG, "initVariable: ");

		// 기본 Width x Height
		viewWidth = 128;
		viewHeight = 64;

		// View 참조
		llSignMain = (LinearLayout)findViewById(R.id.llSignMain);
		ivSignView = (ImageView)findViewById(R.id.ivSignView);
		tvSignCaption = (TextView)findViewById(R.id.tvSignCaption);
		btnSignOk = (Button)findViewById(R.id.btnSignOk);
		btnSignCancel = (Button)findViewById(R.id.btnSignCancel);
		btnSignOk.setOnClickListener(this);
		btnSignCancel.setOnClickListener(this);

		// 외부 변수 전달받기 : Async 비동기 Thread에서 Process 에게 액션종료 Signal 보내기 위해 사용
		mReceiver = getIntent().getParcelableExtra("Receiver");
		mPortNum = getIntent().getStringExtra("PortNum");
		mPortBaudRate = getIntent().getStringExtra("PortBaudRate");
		mBmpPath = getIntent().getStringExtra("bmpPath");
		mBmpName = getIntent().getStringExtra("bmpName");

		// 디바이스 Open 및 이미지 초기화
		CommonUtil.PrintLogcat("O2VCAT", "Start SignPad_Sign Activity DoInitStart");
		DoInitStart();
	}

	/**
	 * @brief Async Task 처리전 초기화
	 */
	private void DoInitStart() {
		Log.i(TAG, "DoInitStart: ");

		Point m_size = getScreenSize(this);

		CommonUtil.PrintLogcat("O2VCAT", "serialCommCls 재생성");
		serialCommCls = new SerialCommCls(this, 0);

		// View 사이즈 조정
		int orien = getResources().getConfiguration().orientation;
		// Integer division picks the largest whole scale that fits. Portrait 1080x1920 gives
		// min(1080/128=8, 1920/64=30) = 8, a 1024x512 bitmap. Landscape 1920x1080 gives min(15,
		// 16)/2 = 7, an 896x448 bitmap. A screen below 128x64 (256x128 in landscape) gives 0, and
		// createBitmap rejects a zero size.
		if(orien == Configuration.ORIENTATION_LANDSCAPE) {
			if (m_size.x/viewWidth > m_size.y/viewHeight)
				g_div_size = (m_size.y / viewHeight) / 2;
			else
				g_div_size = (m_size.x / viewWidth) / 2;
		}else{
			if (m_size.x/viewWidth > m_size.y/viewHeight)
				g_div_size = m_size.y / viewHeight;
			else
				g_div_size = m_size.x / viewWidth;
		}

		// Canvas, Bitmap, Paint 등 그리기를 위한 변수 선언 및 설정
		viewWidth = viewWidth*g_div_size;
		viewHeight = viewHeight*g_div_size;
		mBitmap = Bitmap.createBitmap(viewWidth, viewHeight, Bitmap.Config.ARGB_8888);
		mCanvas = new Canvas(mBitmap);

		mCanvas.drawColor(Color.WHITE);
		ivSignView.getLayoutParams().width = viewWidth;
		ivSignView.getLayoutParams().height = viewHeight;
		ivSignView.requestLayout();
		ivSignView.setImageBitmap(mBitmap);

		mPaint = new Paint();
		// The stroke scales with the bitmap, so a pad point keeps the same size after scaling: 3
		// pad units, 24 px when g_div_size is 8.
		mPaint.setStrokeWidth(3*g_div_size);             // 선두께
		mPaint.setAntiAlias(true);                       // 안티에일리어스 적용
		mPaint.setDither(true);                          // 디더 적용
		mPaint.setColor(Color.BLACK);                    // 선색상
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeJoin(Paint.Join.MITER);
		mPaint.setStrokeCap(Paint.Cap.SQUARE); 

		// 결과 변수 초기화
		bStopFlag = false;
		bThreadState = false;
		rcv_null_data_cnt = 0;
		sign_Cnt = 0;
		// This overrides the field's initial value of 3, so one valid point is enough to request
		// the signature.
		sign_Min_Cnt = 1;
		sign_Timeout = getSignPadTimeout();

		// 리턴값 및 데이터 변수 초기화
		mGetSignData = 0;
		// -81 stays the result unless a signature frame is read or another error code replaces it.
		m_iResultCode = -81;
		m_recvSignData = new byte[GlobalVariable.MAX_DATA_SIZE];
		Arrays.fill(m_recvSignData, (byte)0x00);

		// 디바이스 Open
		if(DoInitSignpad() < 0){
			// The open failed. finish() leads to onDestroy, which reports -82.
			m_iResultCode = -82;
			finish();
		}

	} // end DoInitStart()


	/**
	 * @brief 사인패드 Open 및 데이터 수신 Task 실행
	 */
	private int DoInitSignpad() {
		CommonUtil.PrintLogcat("O2VCAT", "Start SignPad_Sign Activity Open_SignPad");
		int m_comm_open = SignPadCommUtil.Open_SignPad(serialCommCls, mPortNum, mPortBaudRate, 0.5);
		// Only a positive result from Open_SignPad starts the reading task.
		if(m_comm_open > 0){
			// 데이터 수신 Thread Task 생성 및 실행
			startSignTask mTask = new startSignTask();
			mTask.execute();
		}else{
			m_iResultCode = -81;
		}
		return m_comm_open;
	} // end DoInitSignpad()



	/**
	 * @brief 종료 전 끝나기전 처리
	 */
	@Override
	protected void onDestroy() {
		Log.i(TAG, "onDestroy: ");
		bStopFlag = true;

		// Thread 종료 대기
		int waitCnt = 0;
		while(waitCnt < 10 && bThreadState){
			waitCnt++;
			try{Thread.sleep(100);}catch(InterruptedException e){}
		}

		// 장치 Close
		SignPadCommUtil.Close_SignPad(serialCommCls);

		// Signal CallerActivity에 Return 처리
		if (mReceiver != null)   {
			String sResultData = "";
			// Only a fully read signature frame leaves this positive. The value is replaced in
			// turn by the image length stored at offset 20, then by the length of the Base64 text
			// built from offset 22. Any exception turns it into -89.
			if (m_iResultCode > 0) {
				// 전자서명 송신 Base64 이미지로 변환
				try {
					m_iResultCode = CommonUtil.GetLen(m_recvSignData, 20);
					sResultData = SpcnBase64.encodeToString(m_recvSignData, 22, m_iResultCode, android.util.Base64.NO_WRAP);
					m_iResultCode = sResultData.length();
					// Bmp 파일 생성
					CommonUtil.createSignBmpFile(sResultData, mBmpPath, mBmpName);
				}catch (Exception e) {
					m_iResultCode = -89;
				}
			}

			Bundle resultData = new Bundle();
			resultData.putInt("MSG_TYPE", 0);
			resultData.putString("RESULT_DATA", sResultData);
			mReceiver.send(m_iResultCode, resultData);
		}

		super.onDestroy();
	}

	/*************************************** 버튼 액션 메소드 ***************************************/
	/**
	 * @brief 버튼 Action 처리
	 * @param view
	 */
	@Override
	public void onClick(View view) {
		int id = view.getId();
		// bDoSomething blocks a second press while one is handled. It also pauses the reading
		// loop.
		if (id == R.id.btnSignOk) {
			if (!bDoSomething) {
				bDoSomething = true;
				doOk();
				bDoSomething = false;
			}
		} else if (id == R.id.btnSignCancel) {
			if (!bDoSomething) {
				bDoSomething = true;
				doCancel();
				bDoSomething = false;
			}
		}
	}

	/**
	 * @brief 정정 버튼 처리
	 */
	private void doOk() {
		Log.i(TAG, "doOk: ");

		// If a complete signature frame is already buffered, closing is enough. onDestroy encodes
		// it and reports it.
		if((m_recvSignData[0]&0xFF) == 0x02 && (m_recvSignData[3]&0xFF) == 0xB2){
			finish();
			return;
		}

		// 최소 서명 건수 이상 수신시 A2청구하도록 처리
		if(sign_Cnt >= sign_Min_Cnt){
			SendSignPadA2Req(true);
		}else{
			SetCaption(0);
		}
	}

	/**
	 * @brief SignPad A2 Request 전송
	 * @param flag : 수신 데이터 활성화를 위한 Flag
	 */
	private void SendSignPadA2Req(boolean flag) {
		// 최종 서명 데이터 요청
		SignPadCommUtil.RequestA2Reader_NoRead(serialCommCls);
		if(flag){
			mGetSignData = 1;
		} else{
			mGetSignData = 0;
		}
	}


	/**
	 * @brief 사인패드 캔버스 Re-Draw
	 */
	private void doRetry() {
		mBitmap.recycle();
		mBitmap = null;
		mBitmap = Bitmap.createBitmap(viewWidth, viewHeight, Bitmap.Config.ARGB_8888);
		mCanvas = new Canvas(mBitmap);

		mCanvas.drawColor(Color.WHITE);
		ivSignView.setImageBitmap(mBitmap);

		// Thread 종료 대기
		bStopFlag = true;
		int waitCnt = 0;
		while(waitCnt < 10 && bThreadState){
			waitCnt++;
			try{Thread.sleep(100);}catch(InterruptedException e){}
		}

		SignPadCommUtil.Clear_SignPad(serialCommCls);

		// 결과 변수 초기화
		bStopFlag = false;
		rcv_null_data_cnt = 0;
		sign_Cnt = 0;
		sign_Min_Cnt = 1;
		sign_Timeout = getSignPadTimeout();

		// 리턴값 및 데이터 변수 초기화
		mGetSignData = 0;
		m_iResultCode = -81;
		Arrays.fill(m_recvSignData, (byte)0x00);

		// 데이터 수신 Thread Task 생성 및 실행
		startSignTask mTask = new startSignTask();
		mTask.execute();
	}

	/**
	 * @brief 사인패드 Timeout 설정 읽어들이기
	 * @return
	 */
	private int getSignPadTimeout() {
		int iResult = 30;

		String sTimeout = SpcnIni.read("CONFIG", "SIGNPAD_TIMEOUT");
		if(!CommonUtil.isNull(sTimeout)){
			// A non-numeric SIGNPAD_TIMEOUT throws NumberFormatException. An empty or missing
			// value keeps 30.
			iResult = Integer.parseInt(sTimeout);
		}
		return iResult;
	}

	private int reqSignData() {
		int iResult = SignPadCommUtil.RequestA1Reader_NoRead(serialCommCls, "서명해 주세요");
		return iResult;
	}


	/**
	 * @brief 사인패드 서명 취소
	 */
	private void doCancel() {

		bStopFlag = true;

		// Thread 종료 대기
		int waitCnt = 0;
		while(waitCnt < 10 && bThreadState){
			waitCnt++;
			try{Thread.sleep(100);}catch(InterruptedException e){}
		}

		// Timeout 이 아니라면 리턴값을 취소처리한다.
		if(m_iResultCode != -85){
			m_iResultCode = -84;
		}
		Arrays.fill(m_recvSignData, (byte)0x00);
		// The A0 request goes out before finish. onDestroy then reports m_iResultCode.
		SignPadCommUtil.RequestA0Reader_NoRead(serialCommCls);
		finish();

	}

	/**
	 * @brief Canvas에 point찍기
	 * @param x : x좌표값
	 * @param y : y좌표값
	 */
	private void doDrawCanvas(int x, int y) {

		// Points still queued after the loop exits are dropped, so nothing is drawn after
		// completion or cancel.
		if(!bThreadState) return; // 수신 Thread 종료 후에는 Point 그리지 않음

		if(x < 0 || x > 128 || y < 0 || y > 128) {
			return; // 데이터 Point Invalid 인 경우 Return Out
		}

		mCanvas.drawPoint(x * g_div_size, y * g_div_size, mPaint);
		ivSignView.invalidate(); // Canvas UI 갱신
	}

	/**
	 * @brief 사인패드 메세지 상태 업데이트
	 * @param idx : 메세지 위치값
	 */
	private void SetCaption(int idx) {
		Message msgMessage = mDrawPointerTaskHandler.obtainMessage();
		msgMessage.what = SEND_POS_MSG;
		msgMessage.arg1 = idx;
		mDrawPointerTaskHandler.sendMessage(msgMessage);
	}


	/**
	 * @brief 사인패드 메세지 상태 업데이트
	 * @param idx : 메세지 위치값
	 */
	private void doUpdateMsg(int idx) {
		switch(idx){
			case 0:
				tvSignCaption.setText("전자서명 최소 크기 오류 [지속입력 요망]");
				break;
			case 1:
				tvSignCaption.setText("전자서명 통신 오류 [재입력 요망]");
				break;
			case 2:
				tvSignCaption.setText("싸인패드 전자서명 입력 완료");
				break;
			case 3:
				tvSignCaption.setText("싸인패드 전자서명 입력");
				break;
			case 4:
				tvSignCaption.setText("싸인패드 싸인 정정 [재입력 대기]");
				break;
			case 5:
				tvSignCaption.setText("싸인패드 입력 타임아웃");
				break;
			default:
				tvSignCaption.setText("전자서명 통신 오류");
				break;
		}
	}

	/**
	 * Reads one 6-byte frame from the pad and returns the loop's next action. 0 means a point was
	 * drawn, 1 means the full signature frame is stored, 2 means nothing to do, 3 means the
	 * signature is too small, 4 and 5 mean send A2, and 9999 means restart input. A negative value
	 * ends the loop. Timeouts are counted in empty reads, not seconds.
	 */
	private int ReadSignPosXY(){

		int iResult = 2;

		byte[] read_buf = new byte[128];
		Arrays.fill(read_buf, (byte)0x00);

		// SignPad Signal Read
		int len = SignPadCommUtil.Read_Direct(serialCommCls, read_buf, 0, 6);

		if(len == 0){
			rcv_null_data_cnt++;

			// 자동 전자서명의 경우 : 서명카운트 확인하여 사인 완료 처리
			if(sign_Auto_Flag == 1){
				if(sign_Cnt > 0){
					// 서명 최소 Count 이상 서명이 있으면 정상 완료처리 (단순 터치무시)
					if(sign_Cnt >= sign_Min_Cnt){
						// 정정 버튼과 같이 전자서명을 완료처리 한다.
						iResult = 4;
						sign_Cnt = 0;
						rcv_null_data_cnt = 0;
					}
					else{
						iResult = 3;
						rcv_null_data_cnt = 0;
					}
				}else{
					// 서명 없이 Timeout 초과 시
					if(rcv_null_data_cnt > sign_Timeout){
						sign_Cnt = 0;
						rcv_null_data_cnt = 0;
						iResult = -85;
					}
				}
			}else{
				// 연속 2회 이상 미수신 시 확인
				if(rcv_null_data_cnt >= 2){
					if(sign_Cnt > 0){
						// 서명 최소 Count 이상 서명이 있으면 정상 완료처리 (단순 터치무시)
						if(sign_Cnt >= sign_Min_Cnt){
							rcv_null_data_cnt = 0;
							// 정정 버튼으로 처리
							iResult = 5;
						}else if (rcv_null_data_cnt > sign_Timeout){
							rcv_null_data_cnt = 0;
							iResult = 3;
						}
					}else{
						// 서명 없이 Timeout 초과 시
						if(rcv_null_data_cnt > sign_Timeout){
							sign_Cnt = 0;
							rcv_null_data_cnt = 0;
							iResult = -85;
						}
					}
				}
			}

		}else if(len < 0){
			sign_Cnt = 0;
			rcv_null_data_cnt = 0;
			iResult = -83;
		}else{
			rcv_null_data_cnt = 0;

			if(len < 6){
				len += SignPadCommUtil.Read_Direct(serialCommCls, read_buf, len, 6 - len);
			}

			if(len == 6){
				if((read_buf[0]&0xFF) == 0x02 && (read_buf[1]&0xFF) == 0xB1){
					if((read_buf[2]&0xFF) == 0xEE && (read_buf[3]&0xFF) == 0xEE){
						// 0xEE,0xEE 수신 시 서명 재입력 처리
						sign_Cnt = 0;
						rcv_null_data_cnt = 0;
						iResult = 9999;
					}
					else{
						Message msgMessage = mDrawPointerTaskHandler.obtainMessage();
						msgMessage.what = SEND_POS_INFO;
						msgMessage.arg1 = (int) (read_buf[2]&0xFF);
						msgMessage.arg2 = (int) (read_buf[3]&0xFF);

						// Bytes are masked to 0..255, so this keeps only coordinates up to 128.
						// doDrawCanvas repeats the same check on the UI thread.
						if (msgMessage.arg1 >= 0 && msgMessage.arg1 <= 128 && msgMessage.arg2 >= 0 && msgMessage.arg2 <= 128) {
							mDrawPointerTaskHandler.sendMessage(msgMessage);
							sign_Cnt = sign_Cnt + 1;
						}
						rcv_null_data_cnt = 0;
						iResult = 0;
					}
				}else if((read_buf[0]&0xFF) == 0x02 && (read_buf[3]&0xFF) == 0xB2){
					Arrays.fill(m_recvSignData, (byte) 0);
					// Two is taken off the length read at offset 1. The first 6 bytes are already
					// in the buffer, and the rest is read into offset 6. The bound check keeps
					// that read inside m_recvSignData.
					int mMessageLenght = CommonUtil.GetLen(read_buf, 1) - 2;
					// Receive 데이터중 맨 첫6자리 데이터메시지 먼저 카피하고, 나머지 데이터메시지는 2차에 받도록 변경
					System.arraycopy(read_buf, 0, m_recvSignData, 0, 6);
					if (mMessageLenght >= 0 && mMessageLenght <= m_recvSignData.length - 6) {
						m_iResultCode = SignPadCommUtil.Read_Direct(serialCommCls, m_recvSignData, 6, mMessageLenght);
						if (m_iResultCode <= 0) {
							// 데이터가 못읽혀 들어오는경우 한번 더 읽어보도록 로직처리
							m_iResultCode = SignPadCommUtil.Read_Direct(serialCommCls, m_recvSignData, 6, mMessageLenght);
						}
						// A short read is completed from where it stopped, while the pad still sends.
						int more = 1;
						while (m_iResultCode > 0 && m_iResultCode < mMessageLenght && more > 0) {
							more = SignPadCommUtil.Read_Direct(serialCommCls, m_recvSignData, 6 + m_iResultCode, mMessageLenght - m_iResultCode);
							if (more > 0) m_iResultCode += more;
						}
					} else {
						m_iResultCode = 0;
					}
					// Only the whole payload is taken; one still short is refused, not padded.
					if (m_iResultCode > 0 && m_iResultCode == mMessageLenght) {
						// 서명 데이터 로그
						m_iResultCode = m_iResultCode + 6;
						CommonUtil.WriteLog(4, 0, m_recvSignData, m_iResultCode, 1);
						iResult = 1;
					} else {
						Arrays.fill(m_recvSignData, (byte) 0);
						sign_Cnt = 0;
						rcv_null_data_cnt = 0;
						iResult = -78;
					}
				}else if((read_buf[0]&0xFF) == 0x02 && (read_buf[3]&0xFF) == 0xBC){
					sign_Cnt = 0;
					rcv_null_data_cnt = 0;
					iResult = -89;
					CommonUtil.WriteLog(4, 0, m_recvSignData, m_iResultCode, 1);
				}else if((read_buf[0]&0xFF) == 0x02 && (read_buf[3]&0xFF) == 0x15){
					sign_Cnt = 0;
					rcv_null_data_cnt = 0;
					iResult = -78;
					CommonUtil.WriteLog(4, 0, m_recvSignData, m_iResultCode, 1);
				}else if((read_buf[0]&0xFF) == 0x02 && (read_buf[3]&0xFF) == 0x1b){
					sign_Cnt = 0;
					rcv_null_data_cnt = 0;
					iResult = -78;
					CommonUtil.WriteLog(4, 0, m_recvSignData, m_iResultCode, 1);
				}else if((read_buf[0]&0xFF) == 0x02){
					// 그 외 STX 수신 데이터는 무시
				}else{
					// STX 기호 값이 아닌 비 정상적인 데이터 이므로 STX 값을 찾아서 나머지 데이터 처리해 주도록 로직 추가
					int i = 0;

					for(i=0;i<len;i++){
						if((read_buf[i]&0xFF) == 0x02){
							break;
						}
					}

					// i is the offset of the first 0x02, or len if none is found. For example, len
					// 6 with 0x02 at i=4 gives 6-(6-4)=4 more bytes to read. With no 0x02 it reads
					// a full 6.
					len = 6 - (len - i);

					len = SignPadCommUtil.Read_Direct(serialCommCls, read_buf, 0, len);
				}
			}

		}

		return iResult;
	}


	/*************************************** 서명데이터 수신 메소드 ***************************************/

	public class startSignTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			int iResult = 0;

			iResult = reqSignData();

			if(iResult > 0){
				bThreadState = true;
				SetCaption(3);


				/* ************************************************************************************** */
				while(!bStopFlag) { // Draw 변수
					// While a button handler runs on the UI thread, this loop spins without
					// reading. That keeps the worker and the button from talking to the pad at the
					// same time.
					if(bDoSomething) continue; // Done/Exit 버튼 터치시는 시스템 대기처리 한다.

					// If the global flag is cleared while the loop runs, the result is a cancel
					// code (-84), not a read error.
					if (!GlobalVariable.mIsRunSignPad) {
						iResult = -1;
						// 시리얼통신 연결확인 오류메시지 뿌려주기
						SetCaption(1);
						m_iResultCode = -84;
						break;
					}

					iResult = ReadSignPosXY();

					if(iResult < 0){
						if(iResult == -89){ // 서명 별도 수신 오류
							SetCaption(1);
							m_iResultCode = -89;
						}else if(iResult == -85){
							// 서명 Timeout 처리
							SetCaption(5);
							m_iResultCode = -85;
						}else{
							// 수신 실패 처리
							SetCaption(1);
							m_iResultCode = -83;
						}
						break;
					}else{
						if(iResult == 0){
							// 서명 좌표 수신
						}else if(iResult == 1){
							SetCaption(2); //싸인패드 전자서명 입력완료
							// 서명데이터는 별도 변수에서 가져옴.
							break;
						}else if(iResult == 2){
							// 싸인패드 패드 전자서명 입력 대기
						}else if(iResult == 3){
							// 싸인패드 전자서명 최소 크기 오류 [지속입력 요망]
							SetCaption(0);
						}else if(iResult == 4){
							// 서명 최소 건수 이상 시 A2명령을 전송하여 사용자가 정정버튼 누른것 처럼 처리
							SendSignPadA2Req(true);
						}else if(iResult == 5){
							// 서명 최소 건수 이상 시 A2명령을 전송 (수신 데이터 비활성)
							SendSignPadA2Req(false);
						}else if(iResult == 9999){
							// 서명 재입력 처리
							SetCaption(4); //싸인패드 싸인정정 (확인 재데이터 전송대기)
							// doRetry redraws the canvas and starts a new reading task, so it runs
							// on the UI thread and this task ends here without a result.
							bThreadState = false;
							runOnUiThread(SignPad_Sign.this::doRetry);
							return null;
						}else{
							break;
						}
					}

				} /* ************************************************************************************** */
				bThreadState = false;
				}
			else{
				// The A1 request failed, so no reading loop ran. bThreadState stays false and
				// onDestroy does not wait.
				m_iResultCode = -88;
				finish();
				return null;
			}

			// Finish
			if(sign_Auto_Flag == 1) {
				if(iResult == 1) {
					// 전자서명 Finish
					finish();
				}else{
					doCancel();
				}
			}else{
				if (iResult == 1) {
					// 최종서명 입력시 재청구처리 여부
					if (mGetSignData == 0) {
						SetCaption(2);
					} else {
						// 전자서명 Finish
						finish();
					}
				}
			}
			return null;
		}
	}
}
