/*
 * Runs the terminal's home screen. It shows status panels for the POS device, the default
 * merchant, the IC reader, the sign pad, the RF reader and the printer, and its buttons open the
 * settings, download and transaction screens. On creation it stores the preferences, database and
 * SpcnLib handles in GlobalVariable, clears old logs and data, and refuses to run on a rooted
 * device or after a failed app-integrity check. It then drives a chain of SpcnLib requests whose
 * results come back through one listener keyed by function id: IC reader status, set-time and
 * integrity, then the RF reader chain or the sign pad query. Each step stores what it learns in
 * SettingPreference and redraws the panels through loadLayout.
 */
package com.bravefen.o2vcat;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.bravefen.o2vcat.classes.CustomUncaughtExceptionHandler;
import com.bravefen.o2vcat.common.BackPressHandler;
import com.bravefen.o2vcat.common.CommonUtil;
import com.bravefen.o2vcat.common.ErrorCode;
import com.bravefen.o2vcat.common.GlobalVariable;
import com.bravefen.o2vcat.common.SettingPreference;
import com.bravefen.o2vcat.database.SpcnDbBizUnit;
import com.bravefen.o2vcat.database.SpcnDbCommand;
import com.bravefen.o2vcat.database.SpcnDbHelper;
import com.bravefen.o2vcat.dialog.CommonAlertDialog;
import com.bravefen.o2vcat.dialog.CommonEditDialog;
import com.bravefen.o2vcat.dialog.ProgressDialog;
import com.bravefen.spcnandroidlib.SpcnLib;
import com.bravefen.spcnandroidlib.common.SpcnConstants;

public class MainActivity extends AppCompatActivity implements View.OnClickListener{

	private final String TAG = getClass().getSimpleName();

	/**
	 * Log tag kept apart from TAG so the startup and integrity start/end timing lines can be
	 * filtered on their own.
	 */
	private final String TEMP_TAG = "booting_time";

	// UX

	private RelativeLayout rl_title_layout;

	private TextView tv_van_server_type;

	private RelativeLayout rl_app_logo;

	private RelativeLayout rl_title_tran_btn_layout;

	private RelativeLayout rl_title_setting_btn_layout;

	private TextView tv_pos_model_info;

	private TextView tv_pos_os_version_info;

	private TextView tv_pos_network_info;

	private TextView tv_pos_ip_info;

	private RelativeLayout rl_pos_refresh_btn_layout;

	private LinearLayout ll_shop_layout;

	private LinearLayout  ll_shop_info_layout;

	private RelativeLayout rl_shop_menu_btn_layout;

	private TextView tv_shop_term_id;

	private TextView tv_shop_biz_num;

	private TextView tv_shop_biz_name;

	private TextView tv_shop_biz_tel;

	private RelativeLayout rl_no_shop_layout;

	private RelativeLayout rl_icreader_info_layout;

	private TextView tv_icreader_port_info1;

	private TextView tv_icreader_port_info2;

	private TextView tv_icreader_name_info;

	private TextView tv_icreader_version_info;

	private RelativeLayout rl_no_icreader_layout;

	private RelativeLayout rl_icreader_menu_btn_layout;

	private LinearLayout ll_signpad_kiosk_info_layout;

	private TextView tv_signpad_type;

	private TextView tv_signpad_input_type;

	private LinearLayout  ll_signpad_info_layout;

	private TextView tv_signpad_port_info1;

	private TextView tv_signpad_port_info2;

	private TextView tv_signpad_model_name;

	private TextView tv_signpad_version_info;

	private RelativeLayout rl_no_signpad_layout;

	private RelativeLayout rl_signpad_menu_btn_layout;

	private RelativeLayout rl_rfreader_info_layout;

	private TextView tv_rfreader_port_info1;

	private TextView tv_rfreader_port_info2;

	private TextView tv_rfreader_name_info;

	private TextView tv_rfreader_version_info;

	private RelativeLayout rl_no_rfreader_layout;

	private RelativeLayout rl_rfreader_menu_btn_layout;

	private LinearLayout  ll_printer_layout;

	private LinearLayout  ll_printer_info_layout;

	private TextView tv_printer_port_info1;

	private TextView tv_printer_port_info2;

	private RelativeLayout rl_no_printer_layout;

	private RelativeLayout rl_printer_menu_btn_layout;

	private TextView tv_bottom_version_info;

	private TextView tv_bottom_auth_info;


	//Class

	private Context mContext = null;

	/**
	 * Created in onCreate and used by onBackPressed, which passes it the prompt text and the
	 * window in milliseconds for a second press.
	 */
	private BackPressHandler mBackPressHandler = null;

	public MainActivity(){

	}

	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		Log.d(TEMP_TAG, "MainAcitivity onCreate: ");


		// Installed before loadLibraries and initVariable, so an exception thrown while the
		// globals are built or the startup checks run reaches this handler.
		Thread.setDefaultUncaughtExceptionHandler(new CustomUncaughtExceptionHandler(getApplicationContext()));

		//라이브러리 로드
		loadLibraries();
		// Must be set before initVariable, whose doStart path hands mContext to the toasts, the
		// integrity check and every SpcnLib call; loadLibraries above uses the application context
		// instead.
		mContext = this;
		//백버튼을 두번 누르면 종료
		mBackPressHandler = new BackPressHandler(this);

		//각종 변수, 리스너 설정
		initVariable();

	}

	/**
	 * Closes any open progress dialog before finishing, so a dialog tied to this activity is not
	 * left showing.
	 */
	private void doFinish(){
		//프로그레스 다이얼로그 닫기
		CloseProgressDialog();
		finish();

	}

	/**
	 * Binds every view field, attaches the click listeners, purges old logs and database rows,
	 * writes a start log line, and finally calls doStart. Because this runs inside onCreate, all
	 * fields are bound before onStart's first loadLayout reads them.
	 */
	private
	//각 변수와 xml 리소스를 연동
	void initVariable(){

		//타이틀 레이아웃
		rl_title_layout = (RelativeLayout)findViewById(R.id.rl_title_layout);
		//역할: 테스트 서버 사용 시 표시
		tv_van_server_type = (TextView)findViewById(R.id.tv_van_server_type);

		//역할: 앱 로고 - 관리자 비밀번호 다이얼로그
		rl_app_logo = (RelativeLayout)findViewById(R.id.rl_app_logo);
		//역할: 결제 화면 진입 버튼
		rl_title_tran_btn_layout = (RelativeLayout)findViewById(R.id.rl_title_tran_btn_layout);
		//역할: 환경설정 버튼
		rl_title_setting_btn_layout = (RelativeLayout)findViewById(R.id.rl_title_setting_btn_layout);


		//pos 디바이스 정보
		//역할: pos 모델 정보
		tv_pos_model_info = (TextView)findViewById(R.id.tv_pos_model_info);
		//역할: pos os 정보
		tv_pos_os_version_info = (TextView)findViewById(R.id.tv_pos_os_version_info);
		//역할: pos 의 네트워크 정보
		tv_pos_network_info = (TextView)findViewById(R.id.tv_pos_network_info);
		//역할: pos 의 아이피 정보
		tv_pos_ip_info = (TextView)findViewById(R.id.tv_pos_ip_info);
		//역할: 정보 새로고침 버튼
		rl_pos_refresh_btn_layout = (RelativeLayout)findViewById(R.id.rl_pos_refresh_btn_layout);


		//가맹점 정보
		//역할: 전체 가맹점 정보 레이아웃
		ll_shop_layout = (LinearLayout)findViewById(R.id.ll_shop_layout);
		//역할: 기본가맹점 정보 레이아웃
		ll_shop_info_layout = (LinearLayout)findViewById(R.id.ll_shop_info_layout);
		//역할: 가맹점 다운로드 메뉴 버튼
		rl_shop_menu_btn_layout = (RelativeLayout)findViewById(R.id.rl_shop_menu_btn_layout);
		//역할: 가맹점 단말기코드
		tv_shop_term_id = (TextView)findViewById(R.id.tv_shop_term_id);
		//역할: 가맹점 사업자번호
		tv_shop_biz_num = (TextView)findViewById(R.id.tv_shop_biz_num);
		//역할: 가맹점 사업자상호
		tv_shop_biz_name = (TextView)findViewById(R.id.tv_shop_biz_name);
		//역할: 가맹점 사업자연락처
		tv_shop_biz_tel = (TextView)findViewById(R.id.tv_shop_biz_tel);
		//역할: 가맹점 정보 없을시 보여줌
		rl_no_shop_layout = (RelativeLayout)findViewById(R.id.rl_no_shop_layout);


		//IC리더기
		//역할: IC리더기 정보 표시
		rl_icreader_info_layout = (RelativeLayout)findViewById(R.id.rl_icreader_info_layout);
		//역할: IC리더기 연결포트
		tv_icreader_port_info1 = (TextView)findViewById(R.id.tv_icreader_port_info1);
		//역할: IC리더기 보드레이트
		tv_icreader_port_info2 = (TextView)findViewById(R.id.tv_icreader_port_info2);
		//역할: IC리더기 이름
		tv_icreader_name_info = (TextView)findViewById(R.id.tv_icreader_name_info);
		//역할: IC리더기 버전 표시
		tv_icreader_version_info = (TextView)findViewById(R.id.tv_icreader_version_info);

		//역할: IC리더기 미설정 시 표시
		rl_no_icreader_layout = (RelativeLayout)findViewById(R.id.rl_no_icreader_layout);
		//역할: IC리더기 설정 버튼
		rl_icreader_menu_btn_layout = (RelativeLayout)findViewById(R.id.rl_icreader_menu_btn_layout);


		//서명패드
		//역할: 키오스크(터치 스크린) 정보 표시구역
		ll_signpad_kiosk_info_layout = (LinearLayout)findViewById(R.id.ll_signpad_kiosk_info_layout);
		//역할: 단말기 타입 표시
		tv_signpad_type = (TextView)findViewById(R.id.tv_signpad_type);
		//역할: 단말기 입력 타입 표시
		tv_signpad_input_type = (TextView)findViewById(R.id.tv_signpad_input_type);
		//역할: 서명패드 정보 표시 구역
		ll_signpad_info_layout = (LinearLayout)findViewById(R.id.ll_signpad_info_layout);
		//역할: 서명패드 연결 포트
		tv_signpad_port_info1 = (TextView)findViewById(R.id.tv_signpad_port_info1);
		//역할: 서명패드 연결 보드레이트
		tv_signpad_port_info2 = (TextView)findViewById(R.id.tv_signpad_port_info2);
		//역할: 서명패드 모델명
		tv_signpad_model_name = (TextView)findViewById(R.id.tv_signpad_model_name);
		//역할: 서명패드 버전
		tv_signpad_version_info = (TextView)findViewById(R.id.tv_signpad_version_info);
		//역할: 서명패드 미설정 시 표시
		rl_no_signpad_layout = (RelativeLayout)findViewById(R.id.rl_no_signpad_layout);
		//역할: 서명패드 설정 버튼
		rl_signpad_menu_btn_layout = (RelativeLayout)findViewById(R.id.rl_signpad_menu_btn_layout);


		//RF 리더기
		//역할: RF리더기 정보 표시
		rl_rfreader_info_layout = (RelativeLayout)findViewById(R.id.rl_rfreader_info_layout);
		//역할: RF리더기 연결포트
		tv_rfreader_port_info1 = (TextView)findViewById(R.id.tv_rfreader_port_info1);
		//역할: RF리더기 보드레이트
		tv_rfreader_port_info2 = (TextView)findViewById(R.id.tv_rfreader_port_info2);
		//역할: RF리더기 이름
		tv_rfreader_name_info = (TextView)findViewById(R.id.tv_rfreader_name_info);
		//역할: RF리더기 버전
		tv_rfreader_version_info = (TextView)findViewById(R.id.tv_rfreader_version_info);
		//역할: RF리더기 미설정 시 표시
		rl_no_rfreader_layout = (RelativeLayout)findViewById(R.id.rl_no_rfreader_layout);
		//역할: RF리더기 설정 버튼
		rl_rfreader_menu_btn_layout = (RelativeLayout)findViewById(R.id.rl_rfreader_menu_btn_layout);


		//프린터
		//역할: 프린터 전체 레이아웃
		ll_printer_layout = (LinearLayout)findViewById(R.id.ll_printer_layout);
		//역할: 프린터 정보 표시 영역
		ll_printer_info_layout = (LinearLayout)findViewById(R.id.ll_printer_info_layout);
		//역할: 프린터기 연결포트
		tv_printer_port_info1 = (TextView)findViewById(R.id.tv_printer_port_info1);
		//역할: 프린터기 연결 보드레이트
		tv_printer_port_info2 = (TextView)findViewById(R.id.tv_printer_port_info2);
		//역할: 프린터 미설정 시 표시
		rl_no_printer_layout = (RelativeLayout)findViewById(R.id.rl_no_printer_layout);
		//역할: 프린터 설정 버튼
		rl_printer_menu_btn_layout = (RelativeLayout)findViewById(R.id.rl_printer_menu_btn_layout);


		//하단 정보 표시
		//역할: 하단의 버젼 정보 표시
		tv_bottom_version_info = (TextView)findViewById(R.id.tv_bottom_version_info);
		//역할: 인증 정보
		tv_bottom_auth_info = (TextView)findViewById(R.id.tv_bottom_auth_info);


		//리스너 연결
		{
			// The logo gets both listeners. A click opens the password dialog only when
			// CommonUtil.checkAdminClick() allows it, while a long press always opens it;
			// returning true from the long-click lambda consumes the event, so the click handler
			// does not also fire.
			rl_app_logo.setOnClickListener (this);
			rl_app_logo.setOnLongClickListener(view -> {
				showAdminPasswordDialog();

				return true;
			});

			rl_title_tran_btn_layout.setOnClickListener(this);

			rl_title_setting_btn_layout.setOnClickListener(this);

			rl_pos_refresh_btn_layout.setOnClickListener(this);

			rl_shop_menu_btn_layout.setOnClickListener(this);
			rl_signpad_menu_btn_layout.setOnClickListener(this);

			rl_icreader_menu_btn_layout.setOnClickListener(this);
			rl_rfreader_menu_btn_layout.setOnClickListener(this);
			rl_printer_menu_btn_layout.setOnClickListener(this);
		}

		// Forces the whole printer block visible; loadPrinterInfoLayout later only switches
		// between its inner info and "not set" views.
		ll_printer_layout.setVisibility(View.VISIBLE);

		// Runs once per activity creation, ahead of the first loadShopInfoLayout, which reads
		// GlobalVariable.mBizList.
		CommonUtil.resetBizDataList();

		//로그파일 삭제
		CommonUtil.DeleteLog(30);
		//예외 로그파일 삭제
		CommonUtil.DeleteLogException(30);
		//오래된 db 데이터 삭제
		SpcnDbCommand.deleteOldData();

		//시작 정보 로그
		{
			// Builds one pipe-separated line, for example "POS Info : O2VCAT | SW Name : X | SW
			// Version : 1148" when mSwName is "X", and writes it at level 1 with code 0.
			String temp = "POS Info : O2VCAT | ";

			temp += "SW Name : " + GlobalVariable.mSwName + " | ";

			temp += "SW Version : 1148";

			CommonUtil.WriteLog(1, 0, temp);
		}

		//시작하기
		doStart();
	}

	/**
	 * Redraws every panel each time the screen becomes visible, including on return from any child
	 * activity, whatever result that activity set.
	 */
	@Override
	protected void onStart(){
		super.onStart();

		loadLayout();
	}

	/**
	 * Gatekeeper run once from initVariable. Either check failing shows a toast, logs the matching
	 * ErrorCode message and finishes the activity. Device integrity checks start only when both
	 * pass.
	 */
	private
	//시작할때 수행 루틴
	void doStart(){

		//루팅된 디바이스면 종료
		if (CommonUtil.isRootedDevice()){
			// The early return keeps doIntegrity from starting any reader traffic after finish()
			// has been requested.
			CommonUtil.showToastMsg(mContext, "[O2VCAT] 루팅 디바이스 사용불가");
			CommonUtil.WriteLog(3, -3103, ErrorCode.mErrMsgMap.get(-3103));
			doFinish();
			return;
		}

		//앱 무결성검사 실패시 종료
		if (!CommonUtil.checkAppInterity(mContext)){
			CommonUtil.showToastMsg(mContext, "[O2VCAT] 앱 무결성검사 실패");
			CommonUtil.WriteLog(3, -3104, ErrorCode.mErrMsgMap.get(-3104));
			doFinish();
			return;
		}

		// Only reached when the device is not rooted and the app integrity check succeeded.
		doIntegrity();
	}

	/**
	 * Requests sign pad details only for port-connected types, which checkSignPadPortInfo reports
	 * as 2 or 3; kiosk or unset sign pads skip the request. The reply arrives as function id 605
	 * and is handled by receiveEventSignPadInfo.
	 */
	private
	void getSignPadInfo(){
		// The check is evaluated once per comparison, so the port info is read twice when the
		// first result is not 2.
		if (CommonUtil.checkSignPadPortInfo() == 2
				|| CommonUtil.checkSignPadPortInfo() == 3){
			ShowProgressDialogMessage("싸인패드 정보확인");

			CommonUtil.WriteLog(1, 0, "Call SpcnGetSignPadInfo");
			GlobalVariable.mSpcnLib.SpcnGetSignPadInfo(mContext, mSpcnListener);
		}
	}

	/**
	 * Starts true and is only ever cleared, by an outside touch on the progress dialog. From then
	 * on, progress text for this activity instance is shown as toasts. It is volatile because the
	 * UI-thread lambda and the callback threads both touch it.
	 */
	private volatile Boolean useProgressDialog = true;

	//ProgressDialog 단순한 화면 UX 제어
	private ProgressDialog progressDialog = null;

	/**
	 * Set to 404 when the IC reader check starts and to 673 when the RF reader check starts.
	 */
	private int mFuncId = 0;

	// 라이브러리 이벤트 콜백, 기능 ID에 따라 결과 처리 분기
	private SpcnConstants.SpcnEventListener mSpcnListener = new SpcnConstants.SpcnEventListener() {

		@Override
		public void onEventResultData(int iFuncId, int iResult, Object objResultMsgData) {
			// Each SpcnLib request reports back here with its function id. The chain runs 405 (IC
			// status) → 402 (IC set time) → 404 (IC integrity), then optionally 673 → 672 → 674
			// for the RF reader, then 605 (sign pad info). Unknown ids are ignored.
			switch (iFuncId) {
			case 402:
				receiveEventIcReaderSetTime(iResult, objResultMsgData);
				break;
			case 405:
				receiveEventIcReaderStatus(iResult, objResultMsgData);
				break;
			case 404:
				receiveEventIcReaderIntegrity(iResult, objResultMsgData);
				break;
			case 672:
				receiveEventRfReaderSetTime(iResult, objResultMsgData);
				break;
			case 673:
				receiveEventRfReaderStatus(iResult, objResultMsgData);
				break;
			case 674:
				receiveEventRfReaderIntegrity(iResult, objResultMsgData);
				break;
			case 605:
				receiveEventSignPadInfo(iResult, objResultMsgData);
				break;
			}
		}

		// Shows the library's intermediate text, as a dialog or as a toast depending on
		// useProgressDialog, and logs it too.
		@Override
		public void onEventProgressMsg(String strProgressMsg) {
			CommonUtil.WriteLog(1, 0, "onEventProgressMsg : " + strProgressMsg);
			ShowProgressDialogMessage(strProgressMsg);
		}
	};

	/**
	 * Entry point of the reader checks. Without a configured IC reader port nothing is checked;
	 * the user is only offered the IC reader settings screen.
	 */
	private
	void doIntegrity(){
		Log.d(TEMP_TAG, "MainAcitivity start integrity");

		//IC리더기가 설정되어 있으면 무결성검사 시작, 없으면 설정 다이얼로그 표시
		if(CommonUtil.checkIcReaderPortInfo()){
			doIcReaderIntegrityStart();
		} else {
			showIcReaderSettingDialog();
		}
	}

	//IC리더기 상태 조회로 무결성검사 시작
	private
	void doIcReaderIntegrityStart(){
		// The status request runs on a new thread rather than the UI thread. Listener callbacks
		// may therefore arrive off the main thread, which is why every UI helper below posts
		// through runOnUiThread.
		mFuncId = 404;

		ShowProgressDialogMessage("IC리더기 무결성검사 진행중");

		CommonUtil.WriteLog(1, 0, "Call SpcnIcReaderStatus");

		Thread thread = new Thread(() -> GlobalVariable.mSpcnLib.SpcnIcReaderStatus(mContext, mSpcnListener));
		thread.start();
	}








	/**
	 * Starts the RF chain from receiveEventIcReaderIntegrity. Unlike the IC start, the status
	 * request is issued directly on the calling thread. Its result comes back as id 673.
	 */
	private
	void doRfReaderIntegrityStart(){
		mFuncId = 673;

		ShowProgressDialogMessage("RF리더기 무결성검사 진행중");

		CommonUtil.WriteLog(1, 0, "Call SpcnSignPadRF_Reader_Status");

		GlobalVariable.mSpcnLib.SpcnSignPadRF_Reader_Status(mContext, mSpcnListener);
	}


	//앱 로고 터치 시
	private
	void showAdminPasswordDialog(){
		// An edit dialog titled for the admin password, with the remaining constructor arguments
		// passed as given. It is opened by a long press on the logo or by a click that
		// checkAdminClick allows.
		new CommonEditDialog(mContext, "관리자 비밀번호", "", 130, "") {
			@Override
			public void onOkButtonClick(String edittext) {

				// Compares the typed text with the admin_password string resource exactly, with
				// case and whitespace both significant.
				if (MainActivity.this.getString(R.string.admin_password).equals(edittext)){
					CommonUtil.WriteLog(1, 0, "Click Enter Administrator Setting");

					Bundle bundle = new Bundle();

					Intent intent = new Intent(MainActivity.this, SettingAdministratorActivity.class);
					intent.putExtras(bundle);

					// Request code 213. onActivityResult treats it like any other non-401 code and
					// just reloads the layout on RESULT_OK.
					MainActivity.this.startActivityForResult(intent, 213);
				} else{
					// On a wrong password the dialog is dismissed after the toast, so a retry
					// needs another click or long press. The success branch does not dismiss it
					// here.
					CommonUtil.showToastMsg(MainActivity.this.mContext, MainActivity.this.getString(R.string.admin_password_error));

					//관리자 비밀번호 다이얼로그 닫기
					dismiss();
				}
			}

			@Override
			public void onCloseButtonClick() {
			}
		}.show();
	}

	//결제 프로세스 진입 시
	private
	void showTranActivity(){
		// Opens the transaction screen only when at least one card reader is configured.
		CommonUtil.WriteLog(1, 0, "Click Title Tran Button");

		//IC리더기, RF리더기 둘 다 설정되지 않았으면 설정 다이얼로그
		if (!(CommonUtil.checkIcReaderPortInfo())
				&& !(CommonUtil.checkRfReaderPortInfo())){
			// Both the IC and RF port checks failed, so the user is sent to IC reader setup
			// instead; with either reader set, the screen opens.
			showIcReaderSettingDialog();
			return;
		}

		Bundle bundle = new Bundle();

		Intent intent = new Intent(MainActivity.this, TranActivity.class);
		intent.putExtras(bundle);

		// Request code 300; on RESULT_OK the default branch of onActivityResult reloads the
		// panels.
		startActivityForResult(intent, 300);
	}

	//톱니바퀴 아이콘 클릭했을때 - SettingActivity 로 진입
	private
	void showSettingActivity(){
		CommonUtil.WriteLog(1, 0, "Click Title Setting Button");

		Bundle bundle = new Bundle();

		Intent intent = new Intent(this, SettingActivity.class);
		intent.putExtras(bundle);

		// Request code 200, handled by the default reload branch.
		startActivityForResult(intent, 200);
	}

	//pos정보의 새로고침 클릭시
	private
	void refreshPosInfo(){
		// A positive result from checkNetworkSystem counts as connected. Its value is then
		// compared with ConnectivityManager type constants to pick the toast label.
		int iNetworkSystem = CommonUtil.checkNetworkSystem(this);

		if (iNetworkSystem > 0  ){
			String strIP = CommonUtil.getLocalIpAddress();

			if (iNetworkSystem == ConnectivityManager.TYPE_WIFI){
				CommonUtil.showToastMsg(mContext, "네트워크 연결 상태 양호\n[WIFI - " + strIP + "]");
			} else if (iNetworkSystem == ConnectivityManager.TYPE_ETHERNET){
				CommonUtil.showToastMsg(mContext, "네트워크 연결 상태 양호\n[ETHERNET - " + strIP + "]");
			} else {
				// Other positive types are shown as their raw number; a return of 7, for example,
				// gives "네트워크 연결 상태 양호\n[7 - <ip>]".
				CommonUtil.showToastMsg(mContext, "네트워크 연결 상태 양호\n[" + String.valueOf(iNetworkSystem) + " - " + strIP + "]");
			}
		}
		else{
			CommonUtil.showToastMsg(mContext, "네트워크 연결안됨");
		}

		// Updates the POS panel in place after the toast; it is called from onClick, so it is
		// already on the UI thread.
		loadPosInfoLayout();
	}

	/**
	 * Opens another app through an ACTION_VIEW intent. Its reply comes back with request code 401,
	 * which is the one code onActivityResult inspects in detail.
	 */
	private
	void doVcatServer(int type){
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);
		Uri uri = Uri.parse("spcnvcat://operatesystem?type=" + String.valueOf(type));
		intent.setData(uri);

		startActivityForResult(intent, 401);
	}

	private
	//설정된 IC리더기가 없을 때 설정 여부를 묻는 다이얼로그
	void showIcReaderSettingDialog(){
		// "설정" opens the IC reader settings screen with request code 202, and "취소" closes the
		// dialog. When that screen returns, onActivityResult only reloads the layout; it does not
		// start doIntegrity again.
		CommonAlertDialog dialog = new CommonAlertDialog(mContext, "IC리더기 설정", "설정된 IC리더기가 없습니다.\n설정하시겠습니까?", "설정", "취소") {
			@Override
			public void onOkButtonClick() {
				showIcReaderSettingActivity();
			}
		};

		dialog.show();
	}

	//가맹점 메뉴 버튼 클릭
	private
	void showTranDownloadActivity(){
		// Request code 303, handled by the default reload branch.
		CommonUtil.WriteLog(1, 0, "Click Shop Download Activity Shortcut Button");

		Bundle bundle = new Bundle();

		Intent intent = new Intent(MainActivity.this, TranDownloadActivity.class);
		intent.putExtras(bundle);

		startActivityForResult(intent, 303);
	}

	//IC리더기 설정 버튼 클릭
	private
	void showIcReaderSettingActivity(){
		CommonUtil.WriteLog(1, 0, "Click IC Reader Setting Shortcut Button");

		Bundle bundle = new Bundle();

		Intent intent = new Intent(this, SettingIcReaderActivity.class);
		intent.putExtras(bundle);

		startActivityForResult(intent, 202);
	}

	//서명패드 설정 버튼 클릭
	private
	void showSignPadSettingActivity(){
		CommonUtil.WriteLog(1, 0, "Click SignPad Setting Shortcut Button");

		Bundle bundle = new Bundle();

		Intent intent = new Intent(this, SettingSignPadActivity.class);
		intent.putExtras(bundle);

		startActivityForResult(intent, 203);
	}

	//RF리더기 설정 버튼 클릭
	private
	void showRfReaderSettingActivity(){
		CommonUtil.WriteLog(1, 0, "Click RF Reader Setting Shortcut Button");

		Bundle bundle = new Bundle();

		Intent intent = new Intent(this, SettingRfReaderActivity.class);
		intent.putExtras(bundle);

		startActivityForResult(intent, 204);
	}

	//프린터 설정 버튼 클릭
	private
	void showPrinterSettingActivity(){
		CommonUtil.WriteLog(1, 0, "Click Printer Setting Shortcut Button");

		Bundle bundle = new Bundle();

		Intent intent = new Intent(this, SettingPrinterActivity.class);
		intent.putExtras(bundle);

		startActivityForResult(intent, 207);
	}

	//뒤로가기 버튼을 3초 안에 한번 더 누르면 종료
	@Override
	public void onBackPressed(){
		// The handler gets the prompt and a 3000 ms window. A second back press inside that window
		// is what ends the activity.
		mBackPressHandler.onBackPressed("뒤로가기 버튼 한번 더 누르면 종료", 3000);
	}

	//버튼들 리스너 연동
	@Override
	public void onClick(View v){

		// Dispatches on view id. Only the logo click has an extra gate; each menu button opens its
		// own settings activity with its own request code.
		switch (v.getId()){
		case R.id.rl_app_logo:
			// A single tap does not open the dialog by itself; CommonUtil.checkAdminClick()
			// decides when a click counts.
			if (CommonUtil.checkAdminClick()){
				showAdminPasswordDialog();
			}
			break;

		case R.id.rl_title_tran_btn_layout:
			showTranActivity();
			break;

		case R.id.rl_title_setting_btn_layout:
			showSettingActivity();
			break;

		case R.id.rl_pos_refresh_btn_layout:
			refreshPosInfo();
			break;

		case R.id.rl_shop_menu_btn_layout:
			showTranDownloadActivity();
			break;

		case R.id.rl_icreader_menu_btn_layout:
			showIcReaderSettingActivity();
			break;

		case R.id.rl_signpad_menu_btn_layout:
			showSignPadSettingActivity();
			break;

		case R.id.rl_rfreader_menu_btn_layout:
			showRfReaderSettingActivity();
			break;

		case R.id.rl_printer_menu_btn_layout:
			showPrinterSettingActivity();
			break;

		default:
			break;
		}
	}

	/**
	 * Posts all panel loaders as one block to the UI thread, so callers on SpcnLib callback
	 * threads can call it directly. Each loader reads current ini and preference values, so
	 * calling it again after any stored change redraws that change.
	 */
	private
	void loadLayout(){
		runOnUiThread(() -> {
			loadBottomStatusBarLayout();
			loadPosInfoLayout();
			loadShopInfoLayout();
			loadIcReaderInfoLayout();
			loadSignPadLayout();
			loadRfReaderInfoLayout();
			loadPrinterInfoLayout();
			loadTranMenuLayout();

		});
	}

	private
	void loadLibraries(){
		// Fills GlobalVariable.mSettingPreference, spcndb and mSpcnLib. The rest of this class
		// reads these, so onCreate calls this before initVariable and before any layout load.
		Context context = this.getApplicationContext();

		//환경설정 Preference 클래스
		GlobalVariable.mSettingPreference = new SettingPreference(context);

		//SQLite DB
		SpcnDbHelper dbHelper = new SpcnDbHelper(context);
		// The writable database is opened once here and kept in a global for the SpcnDbCommand
		// calls.
		GlobalVariable.spcndb = dbHelper.getWritableDatabase();

		//SpcnLib
		GlobalVariable.mSpcnLib = new SpcnLib(context);
	}

	private
	void loadBottomStatusBarLayout(){
		//Lib 버전 정보
		String strLibVersion = GlobalVariable.mSpcnLib.SpcnGetModuleInfo();


		//앱 이름과 버전
		String text = "";

		// With app name "A", version code 5 and library version "1.0", the text reads "[ A Ver. 5
		// ] [ Lib Ver. 1.0 ]".
		text += "[ " + CommonUtil.getAppName(mContext) + " Ver. " + CommonUtil.getAppVersionCode(mContext) + " ]";

		//[ 앱버전 ] [ Lib버전 ]
		text += " [ Lib Ver. " + strLibVersion + " ]";

		tv_bottom_version_info.setText(text);

		//ini 파일의 서버타입
		String strSeverType = GlobalVariable.mSpcnLib.SpcnGetIni("CONFIG", "SERVER_TYPE");

		// The label is made visible first, then hidden again with its animation cleared unless the
		// ini SERVER_TYPE is exactly "TEST".
		tv_van_server_type.setVisibility(View.VISIBLE);
		if (strSeverType.equals("TEST")){
			tv_van_server_type.setVisibility(View.VISIBLE);

			tv_van_server_type.setText("[ 서버정보 : " + strSeverType + " ]");

			//깜빡임 애니메이션
			Animation animation = new AlphaAnimation(0, 1);

			// The alpha goes from 0 to 1 over 1000 ms after a 50 ms offset. REVERSE with INFINITE
			// repeats makes it fade in and out forever, so the TEST label blinks.
			animation.setDuration(1000);
			animation.setStartOffset(50);
			animation.setRepeatMode(Animation.REVERSE);

			animation.setRepeatCount(Animation.INFINITE);

			tv_van_server_type.setAnimation(animation);
		}
		else{
			tv_van_server_type.setVisibility(View.GONE);
			tv_van_server_type.clearAnimation();
		}

		//IC리더기 인증 정보
		tv_bottom_auth_info.setText(GlobalVariable.mSettingPreference.getIC_READER_AUTH_INFO());
	}


	//모델명, OS버전, 아이피, 네트워크 정보 표시
	private
	void loadPosInfoLayout(){
		//pos 모델명
		String strPosModelName = Build.MODEL;
		// The model and OS release come straight from android.os.Build, so they change only with
		// the device or an OS update.
		tv_pos_model_info.setText(strPosModelName);

		//pos os 버전
		String strPosOsVersion = Build.VERSION.RELEASE;
		tv_pos_os_version_info.setText(strPosOsVersion);

		//아이피 주소
		String strAddress = CommonUtil.getLocalIpAddress();

		tv_pos_ip_info.setText(strAddress);
		//네트워크 연결 종류 체크
		int iNetworkSystem = CommonUtil.checkNetworkSystem(this);

		// Positive means connected and uses the blue color; otherwise the text turns red and says
		// "not connected".
		if (iNetworkSystem > 0){
			tv_pos_network_info.setTextColor(getResources().getColor(R.color.spc_blue));

			if (iNetworkSystem == ConnectivityManager.TYPE_WIFI) {
				tv_pos_network_info.setText("WIFI");
			}
			else if(iNetworkSystem == ConnectivityManager.TYPE_ETHERNET) {
				tv_pos_network_info.setText("ETHERNET");
			}
			else {
				tv_pos_network_info.setText(String.valueOf(iNetworkSystem));
			}
		}
		else{
			tv_pos_network_info.setTextColor(getResources().getColor(R.color.red));
			tv_pos_network_info.setText("연결 안됨");
		}
	}

	private
	void loadShopInfoLayout(){
		//기본 가맹점 정보
		SpcnDbBizUnit spcnDbBizUnit = SpcnDbCommand.getDefaultBizData();

		// Both conditions are needed: the in-memory business list must be non-empty and the
		// database must return a default merchant row. Otherwise the "no shop" view replaces the
		// details.
		if (GlobalVariable.mBizList.size() > 0 && spcnDbBizUnit != null){
			rl_no_shop_layout.setVisibility(View.GONE);
			ll_shop_info_layout.setVisibility(View.VISIBLE);

			tv_shop_term_id.setText(spcnDbBizUnit.getROW_BIZ_TERM_ID());

			// The stored business number is shown after CommonUtil.getBusinessStyle formats it.
			tv_shop_biz_num.setText(CommonUtil.getBusinessStyle(spcnDbBizUnit.getROW_BIZ_NUM()));
			tv_shop_biz_name.setText(spcnDbBizUnit.getROW_BIZ_NAME());
			tv_shop_biz_tel.setText(spcnDbBizUnit.getROW_BIZ_TEL());
		}
		else{
			rl_no_shop_layout.setVisibility(View.VISIBLE);
			ll_shop_info_layout.setVisibility(View.GONE);
		}
	};

	private
	//ini 값을 읽어 IC리더기 정보 표시
	void loadIcReaderInfoLayout(){
		//포트정보 체크
		if (CommonUtil.checkIcReaderPortInfo()){
			// The port and baud rate come from the library's ini CONFIG section, while the name
			// and firmware come from preferences written by receiveEventIcReaderStatus.
			String strPort1 = GlobalVariable.mSpcnLib.SpcnGetIni("CONFIG", "IC_READER_SERIAL_PORT");
			String strPort2 = GlobalVariable.mSpcnLib.SpcnGetIni("CONFIG", "IC_READER_SERIAL_BAUDRATE");

			rl_icreader_info_layout.setVisibility(View.VISIBLE);
			rl_no_icreader_layout.setVisibility(View.GONE);
			tv_icreader_port_info1.setText(strPort1);
			tv_icreader_port_info2.setText(strPort2);
			// Every '#' is removed from the stored reader name before display.
			tv_icreader_name_info.setText(GlobalVariable.mSettingPreference.getIC_READER_NAME().replace("#", ""));
			tv_icreader_version_info.setText(GlobalVariable.mSettingPreference.getIC_READER_VERSION());
		}
		else{
			rl_icreader_info_layout.setVisibility(View.GONE);
			rl_no_icreader_layout.setVisibility(View.VISIBLE);
		}
	}

	private
	void loadSignPadLayout(){
		// Chooses among three views (port sign pad details, kiosk info, or "no sign pad") from the
		// ini SIGNPAD_TYPE value.
		String strSignPadType = GlobalVariable.mSpcnLib.SpcnGetIni("CONFIG", "SIGNPAD_TYPE");

		//ini의 서명패드 타입에 따라 표시
		if (strSignPadType == null || strSignPadType.isEmpty()){
			ll_signpad_info_layout.setVisibility(View.GONE);
			rl_no_signpad_layout.setVisibility(View.VISIBLE);

			return;
		}
		ll_signpad_info_layout.setVisibility(View.VISIBLE);
		rl_no_signpad_layout.setVisibility(View.GONE);

		// The ini value is parsed as an int. An empty or null value returned above, and a
		// non-numeric value makes parseInt throw NumberFormatException.
		switch (Integer.parseInt(strSignPadType)){
		//포트 연결 서명패드
		case 2:
		case 3:
			rl_no_signpad_layout.setVisibility(View.GONE);
			ll_signpad_info_layout.setVisibility(View.VISIBLE);
			ll_signpad_kiosk_info_layout.setVisibility(View.GONE);

			String strPort1 = GlobalVariable.mSpcnLib.SpcnGetIni("CONFIG", "SIGNPAD_SERIAL_PORT");
			String strPort2 = GlobalVariable.mSpcnLib.SpcnGetIni("CONFIG", "SIGNPAD_SERIAL_BAUDRATE");

			// A type of 2 or 3 still falls back to "no sign pad" when checkSignPadPortInfo reports
			// a negative value.
			if (CommonUtil.checkSignPadPortInfo() < 0){
				rl_no_signpad_layout.setVisibility(View.VISIBLE);
				ll_signpad_info_layout.setVisibility(View.GONE);
				ll_signpad_kiosk_info_layout.setVisibility(View.GONE);

				return;
			}

			ll_signpad_info_layout.setVisibility(View.VISIBLE);
			rl_no_signpad_layout.setVisibility(View.GONE);
			ll_signpad_kiosk_info_layout.setVisibility(View.GONE);

			tv_signpad_port_info1.setText(strPort1);
			tv_signpad_port_info2.setText(strPort2);
			tv_signpad_model_name.setText(GlobalVariable.mSettingPreference.getSIGNPAD_MODEL_NAME());
			tv_signpad_version_info.setText(GlobalVariable.mSettingPreference.getSIGNPAD_VERSION_INFO());

			break;

		//키오스크(터치 스크린)
		case 1:
			// Type 1 is a touch-screen kiosk with no port, so only the fixed kiosk labels are
			// shown.
			rl_no_signpad_layout.setVisibility(View.GONE);
			ll_signpad_info_layout.setVisibility(View.GONE);
			ll_signpad_kiosk_info_layout.setVisibility(View.VISIBLE);

			tv_signpad_type.setText("키오스크");
			tv_signpad_input_type.setText("터치 스크린");

			break;

		default:
			// Any other number, such as 0 or 4, is treated as no sign pad configured.
			ll_signpad_info_layout.setVisibility(View.GONE);
			rl_no_signpad_layout.setVisibility(View.VISIBLE);
		}
	}

	private
	void loadRfReaderInfoLayout(){
		// Mirrors the IC reader panel: ini port and baud rate, plus the name and version stored by
		// receiveEventRfReaderStatus.
		if (CommonUtil.checkRfReaderPortInfo()){
			String strPort1 = GlobalVariable.mSpcnLib.SpcnGetIni("CONFIG", "RF_READER_SERIAL_PORT");
			String strPort2 = GlobalVariable.mSpcnLib.SpcnGetIni("CONFIG", "RF_READER_SERIAL_BAUDRATE");

			rl_rfreader_info_layout.setVisibility(View.VISIBLE);
			rl_no_rfreader_layout.setVisibility(View.GONE);

			tv_rfreader_port_info1.setText(strPort1);
			tv_rfreader_port_info2.setText(strPort2);
			tv_rfreader_name_info.setText(GlobalVariable.mSettingPreference.getRF_READER_NAME().replace("#", ""));
			tv_rfreader_version_info.setText(GlobalVariable.mSettingPreference.getRF_READER_VERSION());
		}
		else{
			rl_rfreader_info_layout.setVisibility(View.GONE);
			rl_no_rfreader_layout.setVisibility(View.VISIBLE);
		}
	}

	private
	void loadPrinterInfoLayout(){
		// The printer shows only port and baud rate; no name or version is read.
		if (CommonUtil.checkPrinterPortInfo()){
			String strPort1 = GlobalVariable.mSpcnLib.SpcnGetIni("CONFIG", "PRINTER_SERIAL_PORT");
			String strPort2 = GlobalVariable.mSpcnLib.SpcnGetIni("CONFIG", "PRINTER_SERIAL_BAUDRATE");

			ll_printer_info_layout.setVisibility(View.VISIBLE);
			rl_no_printer_layout.setVisibility(View.GONE);

			tv_printer_port_info1.setText(strPort1);
			tv_printer_port_info2.setText(strPort2);
		}
		else{
			ll_printer_info_layout.setVisibility(View.GONE);
			rl_no_printer_layout.setVisibility(View.VISIBLE);
		}
	}

	private
	void loadTranMenuLayout(){
		//환경설정에 따라 결제 버튼 표시
		if (GlobalVariable.mSettingPreference.getIS_TRAN_MENU_USE()){
			// The title transaction button shows only when the preference allows it; it is
			// refreshed on every loadLayout.
			rl_title_tran_btn_layout.setVisibility(View.VISIBLE);
		}
		else{
			rl_title_tran_btn_layout.setVisibility(View.GONE);
		}
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent){
		// Results other than RESULT_OK are ignored here; onStart still reloads the panels when
		// this screen comes back into view.
		super.onActivityResult(requestCode, resultCode, intent);

		if (resultCode == RESULT_OK){
			switch (requestCode){
			case 401:
				{
					// A missing RECV_CODE extra yields -1 and takes the error branch. Only a
					// positive code reloads the layout.
					int iRecvCode = intent.getIntExtra(GlobalVariable.RECV_CODE, -1);

					if (iRecvCode > 0){
						loadLayout();
					}
					else{
						// The message is looked up in ErrorCode.mErrMsgMap by the returned code,
						// shown as a short toast and logged with that code.
						String strToastMsg = "ACTIVITY_SPCN_VIRTUAL_MAIN_OPERATE_SYSTEM_RESULT : " + ErrorCode.mErrMsgMap.get(iRecvCode);

						Toast.makeText(mContext, strToastMsg, Toast.LENGTH_SHORT).show();

						CommonUtil.WriteLog(1, iRecvCode, strToastMsg);
					}
				}
				break;

			default:
				// Request codes 200, 202, 203, 204, 207, 213, 300 and 303 from the launchers above
				// all end here.
				loadLayout();
				break;
			}
		}
	}


	/**
	 * Handles id 405. On success it parses a fixed-width status record: 1 reserved char, 1 device
	 * code, 1 maker code, 16 chars of model name (3–19), 10 of firmware (19–29) and 10 of serial
	 * (29–39). The record must be at least 39 chars or substring throws.
	 */
	private
	void receiveEventIcReaderStatus(int iResult, Object objResultMsgData){
		CommonUtil.WriteLog(1, iResult, "Result SpcnIcReaderStatus");

		String strResultMsgData = "";

		// A positive result is success; zero or negative takes the failure branch below.
		if (iResult > 0){
			strResultMsgData = String.valueOf(objResultMsgData);

			//0.
			//Reserved
			String strReserved = strResultMsgData.substring(0, 1).trim();
			//1.
			//단말기구분
			String strDeviceCode = strResultMsgData.substring(1, 2).trim();
			//2.
			//제조사구분
			String strMakerCode = strResultMsgData.substring(2, 3).trim();
			//3.16
			//단말기 모델명
			String strDeviceName = strResultMsgData.substring(3, 19).trim();
			//4.10
			//펌웨어버전
			String strFwVersion = strResultMsgData.substring(19, 29).trim();
			//5.10
			//단말기 일련번호
			String strSerialNumber = strResultMsgData.substring(29, 39).trim();
			//6.62
			//거래가능구분
			String strNapasAvailable = "";
			// The 62-char available-method field (39–101) is read only when the record is at least
			// 101 chars long. A shorter reply stores an empty string.
			if (strResultMsgData.length() >= 101){
				strNapasAvailable = strResultMsgData.substring(39, 101).trim();
			}
			//7.
			//미사용
			String strMppVersion = "";
			if (strResultMsgData.length() >= 121){
				strMppVersion = strResultMsgData.substring(101, 120).trim();
			}


			GlobalVariable.mSettingPreference.setIC_READER_NAME(strDeviceName);
			GlobalVariable.mSettingPreference.setIC_READER_VERSION(strFwVersion);
			GlobalVariable.mSettingPreference.setIC_READER_SERIAL_NUM(strSerialNumber);
			// The auth text shown in the bottom bar is derived from the reader model, the
			// firmware, the app's mSwName and the build version code.
			String strIcReaderAuthInfo = CommonUtil.getDeviceAuthInfo(strDeviceName, strFwVersion, GlobalVariable.mSwName, String.valueOf(BuildConfig.VERSION_CODE));

			GlobalVariable.mSettingPreference.setIC_READER_AUTH_INFO(strIcReaderAuthInfo);

			GlobalVariable.mSettingPreference.setIC_READER_AVAILABLE_METHOD(strNapasAvailable);

			CommonUtil.WriteLog(1, iResult, "Call SpcnIcReaderSetTime");
			// The next step is set-time, whose result comes back as id 402.
			GlobalVariable.mSpcnLib.SpcnIcReaderSetTime(mContext, mSpcnListener);
		} else{
			// Failure clears the stored name, version, serial and auth text, then records the
			// failure using those values read back after clearing. The chain stops here, with
			// neither the RF reader nor the sign pad queried.
			CloseProgressDialog();
			GlobalVariable.mSettingPreference.setIC_READER_NAME("");
			GlobalVariable.mSettingPreference.setIC_READER_VERSION("");
			GlobalVariable.mSettingPreference.setIC_READER_SERIAL_NUM("");
			GlobalVariable.mSettingPreference.setIC_READER_AUTH_INFO("");

			// Logs a failed automatic integrity record to the database.
			SpcnDbCommand.InsertIcReaderIntegrityToDb(SpcnDbCommand.INTEGRITY_TYPE_AUTO, GlobalVariable.mSettingPreference.getIC_READER_NAME(), GlobalVariable.mSettingPreference.getIC_READER_VERSION(), SpcnDbCommand.INTEGRITY_RESULT_FAIL);

			GlobalVariable.mSettingPreference.setIS_IC_READER_INTEGRITY(false);

			ShowErrorDialog("IC리더기 무결성검사 재시도 요망");

			// Redraws the panels so the cleared reader info and auth text show at once.
			loadLayout();
		}
	}


	/**
	 * Handles id 402. Success moves on to the integrity request, answered as id 404. Failure
	 * records a failed check with the name and version stored by the status step, and ends the
	 * chain.
	 */
	private
	void receiveEventIcReaderSetTime(int iResult, Object objResultMsgData){
		CommonUtil.WriteLog(1, iResult, "Result SpcnIcReaderSetTime");

		if (iResult > 0){

			CommonUtil.WriteLog(1, iResult, "Call SpcnIcReaderIntegrity");

			GlobalVariable.mSpcnLib.SpcnIcReaderIntegrity(mContext, mSpcnListener);
		}
		else{
			CloseProgressDialog();

			SpcnDbCommand.InsertIcReaderIntegrityToDb(SpcnDbCommand.INTEGRITY_TYPE_AUTO, GlobalVariable.mSettingPreference.getIC_READER_NAME(),GlobalVariable.mSettingPreference.getIC_READER_VERSION(), SpcnDbCommand.INTEGRITY_RESULT_FAIL);

			GlobalVariable.mSettingPreference.setIS_IC_READER_INTEGRITY(false);

			ShowErrorDialog("IC리더기 무결성검사 재시도 요망");


			loadLayout();
		}
	}

	/**
	 * Handles id 404, the last IC step. It records success or failure in the database and the
	 * IS_IC_READER_INTEGRITY flag, redraws, then picks the next device to query.
	 */
	private
	void receiveEventIcReaderIntegrity(int iResult, Object objResultMsgData){
		//IC리더기 무결성검사 결과 처리
		CommonUtil.WriteLog(1, iResult, "Result SpcnIcReaderIntegrity");

		// Closed before branching because either outcome ends this step's progress; the next step
		// opens its own dialog text.
		CloseProgressDialog();

		if (iResult > 0){
			ShowToastMessage("IC리더기 무결성검사 성공");

			SpcnDbCommand.InsertIcReaderIntegrityToDb(SpcnDbCommand.INTEGRITY_TYPE_AUTO, GlobalVariable.mSettingPreference.getIC_READER_NAME(),GlobalVariable.mSettingPreference.getIC_READER_VERSION(), SpcnDbCommand.INTEGRITY_RESULT_SUCCESS);

			GlobalVariable.mSettingPreference.setIS_IC_READER_INTEGRITY(true);
		} else {
			SpcnDbCommand.InsertIcReaderIntegrityToDb(SpcnDbCommand.INTEGRITY_TYPE_AUTO, GlobalVariable.mSettingPreference.getIC_READER_NAME(),GlobalVariable.mSettingPreference.getIC_READER_VERSION(), SpcnDbCommand.INTEGRITY_RESULT_FAIL);

			GlobalVariable.mSettingPreference.setIS_IC_READER_INTEGRITY(false);

			// Result -152 selects the icreader_integrity_fail_msg resource text; any other failure
			// shows the generic retry message.
			if (iResult == -152){
				ShowErrorDialog(getString(R.string.icreader_integrity_fail_msg));
			} else{
				ShowErrorDialog("IC리더기 무결성검사 재시도 요망");
			}
		}

		// Runs whatever the IC result, so the next device query proceeds even after an IC failure.
		loadLayout();

		//IC리더기 검사 후 RF 후불 사용 시 RF리더기, 아니면 서명패드 정보 확인
		if (GlobalVariable.mSettingPreference.getIS_USE_RF_POSTPAY()){
			// When RF postpay is enabled and an RF port is set, the RF chain starts, and the sign
			// pad query is left to the end of that chain.
			if (CommonUtil.checkRfReaderPortInfo()){
				//RF리더기 검사 시작
				doRfReaderIntegrityStart();
			}
			else{
				// With RF postpay on but no RF port, the message for -331 is toasted and logged,
				// and no sign pad query is made on this path.
				String strToastMsg = ErrorCode.mErrMsgMap.get(-331);
				ShowToastMessage(strToastMsg);
				CommonUtil.WriteLog(1, -331, strToastMsg);
			}
		} else {
			// Without RF postpay the chain goes straight to the sign pad query.
			getSignPadInfo();
		}

		Log.d(TEMP_TAG, "MainAcitivity end integrity");
	}

	/**
	 * Handles id 673 and parses the same first 39 chars as the IC status record, with no trailing
	 * fields. Success stores the values and requests set-time (id 672). Failure clears them,
	 * records the failure and stops the chain before the sign pad query.
	 */
	private
	void receiveEventRfReaderStatus(int iResult, Object objResultMsgData){
		CommonUtil.WriteLog(1, iResult, "Result SpcnSignPadRF_Reader_Status");

		String strResultMsgData = "";

		if (iResult > 0){
			strResultMsgData = String.valueOf(objResultMsgData);

			//0.
			//Reserved
			String strReserved = strResultMsgData.substring(0, 1).trim();

			//1.
			//단말기구분
			String strDeviceCode = strResultMsgData.substring(1, 2).trim();

			//2.
			//제조사구분
			String strMakerCode = strResultMsgData.substring(2, 3).trim();

			//3.16
			//단말기 모델명
			String strDeviceName = strResultMsgData.substring(3, 19).trim();

			//4.10
			//펌웨어버전
			String strFwVersion = strResultMsgData.substring(19, 29).trim();

			//5.10
			//단말기 일련번호
			String strSerialNumber = strResultMsgData.substring(29, 39).trim();

			GlobalVariable.mSettingPreference.setRF_READER_NAME(strDeviceName);
			GlobalVariable.mSettingPreference.setRF_READER_VERSION(strFwVersion);
			GlobalVariable.mSettingPreference.setRF_READER_SERIAL_NUM(strSerialNumber);
			String strRfReaderAuthInfo = CommonUtil.getDeviceAuthInfo(strDeviceName, strFwVersion, GlobalVariable.mSwName, String.valueOf(BuildConfig.VERSION_CODE));

			GlobalVariable.mSettingPreference.setRF_READER_AUTH_INFO(strRfReaderAuthInfo);

			CommonUtil.WriteLog(1, iResult, "Call SpcnSignPadRF_Reader_SetTime");

			GlobalVariable.mSpcnLib.SpcnSignPadRF_Reader_SetTime(mContext, mSpcnListener);
		}
		else{
			CloseProgressDialog();

			GlobalVariable.mSettingPreference.setRF_READER_NAME("");
			GlobalVariable.mSettingPreference.setRF_READER_VERSION("");
			GlobalVariable.mSettingPreference.setRF_READER_SERIAL_NUM("");
			GlobalVariable.mSettingPreference.setRF_READER_AUTH_INFO("");

			SpcnDbCommand.InsertRfReaderIntegrityToDb(SpcnDbCommand.INTEGRITY_TYPE_AUTO, GlobalVariable.mSettingPreference.getRF_READER_NAME(), GlobalVariable.mSettingPreference.getRF_READER_VERSION(), SpcnDbCommand.INTEGRITY_RESULT_FAIL);
			GlobalVariable.mSettingPreference.setIS_RF_READER_INTEGRITY(false);

			ShowErrorDialog("RF리더기 무결성검사 재시도 요망");

			loadLayout();
		}
	}

	/**
	 * Handles id 672. Success requests RF integrity (id 674); failure records a failed check with
	 * the stored RF name and version and ends the chain.
	 */
	private
	void receiveEventRfReaderSetTime(int iResult, Object objResultMsgData){
		CommonUtil.WriteLog(1, iResult, "Result SpcnSignPadRF_Reader_SetTime");

		if (iResult > 0){
			CommonUtil.WriteLog(1, iResult, "Call SpcnSignPadRF_Reader_Integrity");

			GlobalVariable.mSpcnLib.SpcnSignPadRF_Reader_Integrity(mContext, mSpcnListener);
		}
		else{
			CloseProgressDialog();
			SpcnDbCommand.InsertRfReaderIntegrityToDb(SpcnDbCommand.INTEGRITY_TYPE_AUTO, GlobalVariable.mSettingPreference.getRF_READER_NAME(), GlobalVariable.mSettingPreference.getRF_READER_VERSION(), SpcnDbCommand.INTEGRITY_RESULT_FAIL);
			GlobalVariable.mSettingPreference.setIS_RF_READER_INTEGRITY(false);

			ShowErrorDialog("RF리더기 무결성검사 재시도 요망");

			loadLayout();
		}
	}

	/**
	 * Handles id 674. It records the result and the IS_RF_READER_INTEGRITY flag, then always asks
	 * for sign pad info, whatever the result.
	 */
	private
	void receiveEventRfReaderIntegrity(int iResult, Object objResultMsgData){
		CommonUtil.WriteLog(1, iResult, "Result SpcnSignPadRF_Reader_Integrity");

		CloseProgressDialog();

		if (iResult > 0){
			ShowToastMessage("RF리더기 무결성검사 성공");

			SpcnDbCommand.InsertRfReaderIntegrityToDb(SpcnDbCommand.INTEGRITY_TYPE_AUTO, GlobalVariable.mSettingPreference.getRF_READER_NAME(), GlobalVariable.mSettingPreference.getRF_READER_VERSION(), SpcnDbCommand.INTEGRITY_RESULT_SUCCESS);

			GlobalVariable.mSettingPreference.setIS_RF_READER_INTEGRITY(true);
		}
		else{
			SpcnDbCommand.InsertRfReaderIntegrityToDb(SpcnDbCommand.INTEGRITY_TYPE_AUTO, GlobalVariable.mSettingPreference.getRF_READER_NAME(), GlobalVariable.mSettingPreference.getRF_READER_VERSION(), SpcnDbCommand.INTEGRITY_RESULT_FAIL);
			GlobalVariable.mSettingPreference.setIS_RF_READER_INTEGRITY(false);

			// Result -532 selects the rfreader_integrity_fail_msg resource text; other failures
			// show the generic retry message.
			if (iResult == -532){
				ShowErrorDialog(getString(R.string.rfreader_integrity_fail_msg));
			} else{
				ShowErrorDialog("RF리더기 무결성검사 재시도 요망");
			}
		}

		//서명패드 정보 확인
		getSignPadInfo();

		loadLayout();
	}

	/**
	 * Handles id 605. The record holds a 10-char model name (0–10) and a 20-char version (10–30).
	 * The later substring calls reach index 121, so a record shorter than 121 chars throws before
	 * either preference is written.
	 */
	private
	void receiveEventSignPadInfo(int iResult, Object objResultMsgData){
		CommonUtil.WriteLog(1, iResult, "Result SpcnGetSignPadInfo");

		CloseProgressDialog();

		if (iResult > 0){
			String strResultMsgData = String.valueOf(objResultMsgData);

			//0.
			//10
			String strModelName = strResultMsgData.substring(0, 10).trim();

			//1.
			//20
			String strVersionInfo = strResultMsgData.substring(10, 30).trim();

			//2. ~ 5. 미사용
			strResultMsgData.substring(30, 60).trim();
			strResultMsgData.substring(60, 90).trim();
			strResultMsgData.substring(90, 120).trim();
			strResultMsgData.substring(120, 121).trim();

			GlobalVariable.mSettingPreference.setSIGNPAD_MODEL_NAME(strModelName);
			GlobalVariable.mSettingPreference.setSIGNPAD_VERSION_INFO(strVersionInfo);
		}
		else{
			// A failed query blanks both values, so the sign pad panel shows empty model and
			// version fields.
			GlobalVariable.mSettingPreference.setSIGNPAD_MODEL_NAME("");
			GlobalVariable.mSettingPreference.setSIGNPAD_VERSION_INFO("");
		}

		loadLayout();
	}


	/**
	 * Called from both the UI thread and library callback threads, so all work is posted to the UI
	 * thread. Messages become toasts once the user has touched outside the dialog.
	 */
	private
	void ShowProgressDialogMessage(String strMsg){

		runOnUiThread(() -> {
			if (useProgressDialog){
				if (progressDialog == null){
					// Created lazily on first use and then reused, so later calls only change the
					// shown text.
					progressDialog = new ProgressDialog(mContext, view -> {

							Log.d(TAG, "onTouchOutside: ");

							//바깥 터치 시 이후로는 프로그레스 다이얼로그 대신 토스트 사용
							useProgressDialog = false;
						});
				}

				progressDialog.showDialog(strMsg);
			} else{
				CommonUtil.showToastMsg(mContext, strMsg);
			}
		});
	}

	/**
	 * Does nothing if no dialog was ever created, for example when every message went out as a
	 * toast.
	 */
	private
	void CloseProgressDialog(){
		runOnUiThread(() -> {
			if (progressDialog != null){
				progressDialog.closeDialog();
			}
		});
	}


	/**
	 * Wraps the toast in runOnUiThread so the integrity callbacks can call it from any thread.
	 */
	private
	void ShowToastMessage(String toastMessage){
		runOnUiThread(() -> {
			CommonUtil.showToastMsg(mContext, toastMessage);
		});
	}

	/**
	 * Same UI-thread wrapping, used for the failure messages of each integrity step.
	 */
	private
	void ShowErrorDialog(String toastMessage){
		runOnUiThread(() -> {
			CommonUtil.showErrorDialog(mContext, toastMessage);
		});
	}
}
