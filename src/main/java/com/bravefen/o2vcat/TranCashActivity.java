package com.bravefen.o2vcat;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.bravefen.o2vcat.common.CommonUtil;
import com.bravefen.o2vcat.common.GlobalVariable;
import com.bravefen.o2vcat.database.SpcnDbBizUnit;
import com.bravefen.o2vcat.database.SpcnDbCommand;
import com.bravefen.o2vcat.database.SpcnDbTranUnit;
import com.bravefen.o2vcat.dialog.BizListDialog;
import com.bravefen.o2vcat.dialog.CommonAlertDialog;
import com.bravefen.o2vcat.dialog.CommonReceiptDialog;
import com.bravefen.spcnandroidlib.common.SpcnConstants;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

public class TranCashActivity extends AppCompatActivity implements View.OnClickListener {
	// debug
	private final String TAG = this.getClass().getSimpleName();

	// variable
	private Context mContext = null;

	/**
	 * Request fields set by doStart and read again by receiveResult when saving, so they must
	 * still describe the request that the reply answers.
	 */
	private String mReqMsg = "";
	private String mReqTranType;
	private String mReqTermID;
	private String mReqAmount;
	private String mReqService = "0";
	private String mReqTax = "0";
	private String mReqCashTranType;
	private String mReqKeyInType = "";
	private String mReqKeyInInfo = "";
	private String mReqApprDate;
	private String mReqApprNum;
	private String mReqCancelReasonCode;

	/**
	 * Reply fields, each cut from a fixed byte range of the reply in receiveResult.
	 */
	private String mRecvMsg = "";
	private String mRecvCode;
	private String mRecvAuthDate;
	private String mRecvAuthNum;
	private String mRecvCardNum;
	private String mRecvPem;
	private String mRecvMsg1;
	private String mRecvMsg2;
	private String mRecvMsg3;
	private String mRecvMsg4;

	/**
	 * Terminal and business used for the request and the saved record; doStart refuses to run
	 * while this is null or its term id is empty.
	 */
	private SpcnDbBizUnit mSelectedBizData;

	private RelativeLayout rl_back_layout;
	private RelativeLayout rl_term_id_layout;
	private TextView tv_no_term_id;
	private TextView tv_term_id;
	private TextView tv_biz_info;
	private Spinner sp_cash_tran_type;
	private EditText et_amount;
	private LinearLayout ll_service_layout;
	private EditText et_service;
	private Spinner sp_keyin_type;
	private EditText et_keyin_info;
	private RelativeLayout rl_btn_ok;
	private RelativeLayout rl_btn_cancel_list;

	// event
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_tran_cash);

		mContext = this;

		// init variable
		initVariable();

		// load term id layout
		loadTermIdLayout();
	}

	private void initVariable() {
		rl_back_layout = (RelativeLayout) findViewById(R.id.rl_back_btn_layout);
		rl_term_id_layout = (RelativeLayout) findViewById(R.id.rl_term_id_layout);
		tv_no_term_id = (TextView) findViewById(R.id.tv_no_term_id);
		tv_term_id = (TextView) findViewById(R.id.tv_term_id);
		tv_biz_info = (TextView) findViewById(R.id.tv_biz_info);
		sp_cash_tran_type = (Spinner) findViewById(R.id.sp_cash_tran_type);
		et_amount = (EditText) findViewById(R.id.et_amount);
		ll_service_layout = (LinearLayout) findViewById(R.id.ll_service_layout);
		et_service = (EditText) findViewById(R.id.et_service);
		sp_keyin_type = (Spinner) findViewById(R.id.sp_keyin_type);
		et_keyin_info = (EditText) findViewById(R.id.et_keyin_info);
		rl_btn_ok = (RelativeLayout) findViewById(R.id.rl_btn_ok);
		rl_btn_cancel_list = (RelativeLayout) findViewById(R.id.rl_btn_cancel_list);

		rl_back_layout.setOnClickListener(this);
		rl_term_id_layout.setOnClickListener(this);
		rl_btn_ok.setOnClickListener(this);
		rl_btn_cancel_list.setOnClickListener(this);

		// The selected position, not the label, is sent: doStart formats it as a two-digit code,
		// so the first item gives "00" and the third "02", and reordering items changes the codes.
		ArrayList<String> tran_cash_type_items = new ArrayList<String>();
		tran_cash_type_items.add("소득공제");
		tran_cash_type_items.add("지출증빙");
		tran_cash_type_items.add("자진발급");
		ArrayAdapter<String> tran_cash_type_adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, tran_cash_type_items);
		sp_cash_tran_type.setAdapter(tran_cash_type_adapter);

		// Only the first character of the chosen item is sent, so each label must start with its
		// one-letter code; the last item starts with a space, which sends a blank code.
		ArrayList<String> keyin_type_items = new ArrayList<String>();
		keyin_type_items.add("A 모든 거래 수단으로 가상단말기가 진행");
		keyin_type_items.add("Y 키인거래로 가상단말기가 진행");
		keyin_type_items.add("I 키인거래로 POS에서 넘겨진 번호로 진행");
		keyin_type_items.add("  MS 우선거래로 진행");
		ArrayAdapter<String> keyin_type_adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, keyin_type_items);
		sp_keyin_type.setAdapter(keyin_type_adapter);

		// The manual fee field appears only for this pair of flags, the same pair that makes
		// doStart read et_service instead of applying the rate.
		if (GlobalVariable.mSettingPreference.getSERVICE_YESNO() && GlobalVariable.mSettingPreference.getSERVICE_WRITE()) {
			ll_service_layout.setVisibility(View.VISIBLE);
		}

		mSelectedBizData = SpcnDbCommand.getDefaultBizData();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Returns RESULT_OK with an empty bundle to the caller.
	 */
	private void doFinish() {
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		intent.putExtras(bundle);
		setResult(RESULT_OK, intent);
		finish();
	}

	@Override
	public void onBackPressed()
	{
		doFinish();

		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId())
		{
			case R.id.rl_back_btn_layout:
				doFinish();
				break;
			case R.id.rl_term_id_layout:
				doSetTermId();
				break;
			case R.id.rl_btn_ok:
				doStart();
				break;
			case R.id.rl_btn_cancel_list:
				showCancelListActivity();
				break;
		}
	}

	/**
	 * With downloaded businesses, shows the selected term id and name with the business number
	 * formatted by CommonUtil; with none, hides them and calls clearData on any current selection.
	 */
	private void loadTermIdLayout() {
		if (GlobalVariable.mBizList.size() > 0) {
			tv_no_term_id.setVisibility(View.GONE);
			tv_term_id.setVisibility(View.VISIBLE);
			tv_biz_info.setVisibility(View.VISIBLE);

			tv_term_id.setText(mSelectedBizData.getROW_BIZ_TERM_ID());
			tv_biz_info.setText(mSelectedBizData.getROW_BIZ_NAME() + " [ " + CommonUtil.getBusinessStyle(mSelectedBizData.getROW_BIZ_NUM()) + " ]");
		} else {
			tv_no_term_id.setVisibility(View.VISIBLE);
			tv_term_id.setVisibility(View.GONE);
			tv_biz_info.setVisibility(View.GONE);

			if (mSelectedBizData != null) {
				mSelectedBizData.clearData();
			}

			tv_term_id.setText("가맹점 정보를 다운로드 하세요.");
			tv_biz_info.setText("");
		}
	}

	/**
	 * With no businesses downloaded, tapping the terminal area opens the download screen instead;
	 * its return (303) reloads the default business.
	 */
	private void doSetTermId() {
		if (GlobalVariable.mBizList.size() > 0) {
			showBizListDialog();
		} else {
			showDownloadActivity();
		}
	}

	private void showBizListDialog() {
		new BizListDialog(mContext, GlobalVariable.mBizList) {
			@Override
			protected void onSelectedItem(int position) {
				mSelectedBizData = GlobalVariable.mBizList.get(position);
				loadTermIdLayout();
			}

			@Override
			protected void onCancelled() {
			}
		}.show();
	}

	private void showDownloadActivity() {
		Intent intent = null;
		intent = new Intent(TranCashActivity.this, TranDownloadActivity.class);
		startActivityForResult(intent, 303);
	}

	private void showCancelListActivity() {
		Intent intent = null;
		Bundle bundle = new Bundle();
		// tranType 2 is passed to the cancel list; its result (307) has no case in
		// onActivityResult.
		bundle.putInt("tranType", 2);
		intent = new Intent(TranCashActivity.this, TranCancelListActivity.class);
		intent.putExtras(bundle);
		startActivityForResult(intent, 307);
	}

	/**
	 * Validates the terminal and reader integrity, computes the final amount, fee and tax from the
	 * settings, then builds the request and launches the transaction intent.
	 */
	private void doStart() {
		if (mSelectedBizData == null || mSelectedBizData.getROW_BIZ_TERM_ID().equals("")) {
			CommonUtil.showErrorDialog(mContext, "단말기번호 오류");

			return;
		} else {
			mReqTranType = "C0";
			mReqTermID = mSelectedBizData.getROW_BIZ_TERM_ID();
			// Position 1 becomes "01"; the width is fixed at two digits.
			mReqCashTranType = String.format("%02d", sp_cash_tran_type.getSelectedItemPosition());
			// An empty amount field is sent as zero.
			mReqAmount = et_amount.getText().toString().equals("") == true ? "0" : et_amount.getText().toString();
			mReqService = "0";
			mReqTax = "0";
			mReqKeyInType = sp_keyin_type.getSelectedItem().toString().substring(0,1);
			mReqKeyInInfo = et_keyin_info.getText().toString();

			String isSigninPadBiz = "";

			// The marker is written only when more than one business is downloaded, into the
			// 67-character field of the request.
			if (GlobalVariable.mBizList.size() > 1) {
				isSigninPadBiz  = "MUL#";
			}

			// Checked after the request fields are already filled, so a rejected start still
			// leaves them changed.
			if (GlobalVariable.mSettingPreference.getIS_IC_READER_INTEGRITY() == false) {
				CommonUtil.showErrorDialog(mContext, "무결성검사를 실패하여 진행할 수 없습니다.\n[설정]-[IC리더기 설정]으로 이동하여\nIC리더기 무결성검사 성공 후 시도하시기 바랍니다.");
				return;
			}

			if (mReqAmount.equals("")) mReqAmount = "0";

			int amount = Integer.parseInt(mReqAmount);
			int fee = 0;
			int tax = 0;
			String feeStr = "0";

			// Fee comes from the typed value (commas stripped, empty as 0) or from amount times
			// rate/100, truncated to int; when the fee is not included it is added to the amount.
			// Example: amount 10000 with rate 10 and fee not included gives fee 1000 and amount
			// 11000; with the fee included, fee is 1000 and amount stays 10000.
			if (GlobalVariable.mSettingPreference.getSERVICE_YESNO()) {
				if (GlobalVariable.mSettingPreference.getSERVICE_INCLUSTION()) {
					// 수수료 포함
					if (GlobalVariable.mSettingPreference.getSERVICE_WRITE()) {
						feeStr = et_service.getText().toString().replaceAll(",","").trim();
						if (feeStr.length() == 0) {
							feeStr = "0";
						}
						fee = Integer.parseInt(feeStr);
					} else {
						fee = (int) ((float)amount * (GlobalVariable.mSettingPreference.getSERVICE_RATE() / 100F));
					}
				} else {
					// 수수료 미포함
					if (GlobalVariable.mSettingPreference.getSERVICE_WRITE()) {
						feeStr = et_service.getText().toString().replaceAll(",","").trim();
						if (feeStr.length() == 0) {
							feeStr = "0";
						}
						fee = Integer.parseInt(feeStr);
					} else {
						fee = (int) ((float)amount * (GlobalVariable.mSettingPreference.getSERVICE_RATE() / 100F));
					}
					amount = amount + fee;
				}
			}

			// 부가세 계산 기준 금액 (수수료 제외)
			int taxBase = amount - fee;

			// Tax is computed on taxBase, the amount minus the fee. Included tax is extracted as
			// taxBase*rate/(rate+100) and leaves the amount unchanged. Separate tax is
			// taxBase*rate/100 and is added to the amount. Example: taxBase 10000, rate 10 gives
			// 909 included, or 1000 separate, which makes amount 11000→12000 in the earlier
			// example.
			if (GlobalVariable.mSettingPreference.getSURTAX_YESNO()) {
				if (GlobalVariable.mSettingPreference.getSURTAX_INCLUSTION()) {
					// 부가세 포함
					tax = (int) ((float)taxBase * (GlobalVariable.mSettingPreference.getSURTAX_RATE() / (GlobalVariable.mSettingPreference.getSURTAX_RATE() + 100F)));
				} else {
					// 부가세 별도
					tax = (int) ((float)taxBase * (GlobalVariable.mSettingPreference.getSURTAX_RATE() / 100F));
					amount = amount + tax;
				}
			}

			// Keeps the final figures so receiveResult saves what was actually sent.
			mReqAmount = String.valueOf(amount);
			mReqService = String.valueOf(fee);
			mReqTax = String.valueOf(tax);

			// msg
			mReqMsg = "";
			// Field widths add up to 210 characters in this order; the amounts are zero-padded to
			// nine digits, so 12000 becomes "000012000".
			mReqMsg += CommonUtil.padRight(mReqTranType, 2);
			mReqMsg += CommonUtil.padRight(mReqTermID, 10);
			mReqMsg += CommonUtil.padRight(mReqCashTranType, 2);
			mReqMsg += String.format("%09d", amount);
			mReqMsg += String.format("%09d", fee);
			mReqMsg += String.format("%09d", tax);
			mReqMsg += CommonUtil.padRight("", 12);
			mReqMsg += CommonUtil.padRight("", 6);
			mReqMsg += CommonUtil.padRight("1", 1);
			mReqMsg += CommonUtil.padRight(isSigninPadBiz, 67);
			mReqMsg += CommonUtil.padRight(mReqKeyInType, 1);
			mReqMsg += CommonUtil.padRight("", 12);
			mReqMsg += CommonUtil.padRight("", 8);
			mReqMsg += CommonUtil.padRight("", 6);
			mReqMsg += CommonUtil.padRight("", 6);
			mReqMsg += CommonUtil.padRight("", 2);
			mReqMsg += CommonUtil.padRight("", 30);
			mReqMsg += CommonUtil.padRight(mReqKeyInInfo, 18);

			try {
				// Both parameters are URL-encoded, so the spaces that padRight adds survive in the
				// query string.
				String url = "o2vcat://tran";

				url += "?call_type=";
				url += URLEncoder.encode("1", "UTF-8");

				url += "&req_msg=";
				url += URLEncoder.encode(mReqMsg, "UTF-8");

				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_VIEW);
				Uri tranUri = Uri.parse(url);
				intent.setData(tranUri);
				startActivityForResult(intent, 302);
			} catch (Exception e) {
				CommonUtil.WriteLogException(e);
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Cancelled or failed returns from any screen are ignored.
		if (resultCode == RESULT_OK) {
			switch(requestCode) {
				case 302:
					int recvCode = -1;
					String recvData = null;
					// A missing recv_code reads as -1, which receiveResult treats as an error.
					recvCode = data.getIntExtra("recv_code", -1);
					recvData = data.getStringExtra("recv_data");

					receiveResult(recvCode, recvData);
					break;
				case 303:
					if (mSelectedBizData != null) {
						mSelectedBizData.clearData();
					}
					mSelectedBizData = SpcnDbCommand.getDefaultBizData();
					loadTermIdLayout();
					break;
			}
		}
	}

	/**
	 * A positive code means a reply arrived; anything else shows the code and message as an error.
	 */
	private void receiveResult(int code, String msg) {
		if (code > 0) {
			byte[] recvMsg = null;

			mRecvMsg = msg;

			try {
				// Offsets count EUC-KR bytes, so a two-byte character takes two positions; the
				// reply must be at least 188 bytes long. Code is bytes 12–15, auth date 38–47,
				// auth number 48–59, and four 32-byte message lines start at 60.
				recvMsg = mRecvMsg.getBytes("EUC-KR");

				mRecvCode = new String(recvMsg, 12, 4).trim();
				mRecvPem = new String(recvMsg, 16, 2).trim();
				mRecvCardNum = new String(recvMsg, 18, 20).trim();
				mRecvAuthDate = new String(recvMsg, 38, 10).trim();
				mRecvAuthNum = new String(recvMsg, 48, 12).trim();
				mRecvMsg1 = new String(recvMsg, 60, 32, "EUC-KR").trim();
				mRecvMsg2 = new String(recvMsg, 92, 32, "EUC-KR").trim();
				mRecvMsg3 = new String(recvMsg, 124, 32, "EUC-KR").trim();
				mRecvMsg4 = new String(recvMsg, 156, 32, "EUC-KR").trim();

				// Only "0000" is treated as approved; the saved record combines the current
				// request fields, the selected business and both raw messages.
				if (mRecvCode.equals("0000")) {
					// 저장
					SpcnDbTranUnit saveUnit = new SpcnDbTranUnit();
					saveUnit.setAllData(
							mReqTranType, mReqTermID,
							mSelectedBizData.getROW_BIZ_NUM(), mSelectedBizData.getROW_BIZ_NAME(), mSelectedBizData.getROW_BIZ_OWNER_NAME(), mSelectedBizData.getROW_BIZ_TEL(), mSelectedBizData.getROW_BIZ_ADDRESS(),
							mRecvAuthDate, mRecvAuthNum, mRecvCardNum, mRecvPem,
							"", "", "", "", "",
							mReqCashTranType, "",
							mReqAmount, mReqService, mReqTax, "",
							mReqMsg, mRecvMsg,
							"0", "", "", "");
					SpcnDbCommand.InsertTranData(saveUnit);

					// Confirming the receipt dialog passes its serial data to doPrint.
					CommonReceiptDialog dialog = new CommonReceiptDialog(mContext, saveUnit) {
						@Override
						public void onOkButtonClick(byte[] serialData) {
							doPrint(serialData);
						}
					};

					dialog.show();
				} else {
					// A rejection shows only the first two message lines.
					String failMsg = "";

					failMsg += mRecvMsg1 + "\n";
					failMsg += mRecvMsg2 + "\n";

					CommonAlertDialog dialog = new CommonAlertDialog(mContext, "서버거절", failMsg, "확인") {
						@Override
						public void onOkButtonClick() {
						}
					};

					dialog.show();
				}
			} catch (UnsupportedEncodingException e) {
				CommonUtil.WriteLogException(e);
				CommonUtil.showErrorDialog(mContext, "응답전문 인코딩 오류");
			}
		} else {
			CommonUtil.showErrorDialog(mContext, String.format("오류 코드 : %d\n오류 메시지 : %s", code, String.valueOf(msg)));
		}
	}

	/**
	 * Receives results from the library's print call. Command 503 is the print result; any other
	 * command closes the progress dialog and shows the message as an error.
	 */
	private SpcnConstants.SpcnEventListener mSpcnListener = new SpcnConstants.SpcnEventListener() {
		@Override
		public void onEventResultData(int cmd, int code, Object msg) {
			switch (cmd) {
				// 출력 결과
				case 503:
					receiveEventPrint(code, msg);
					break;
				default:
					CommonUtil.closeProgressDialog();
					CommonUtil.showErrorDialog(mContext, "FuncId 오류\n" + msg);
			}
		}

		@Override
		public void onEventProgressMsg(String msg) {
			// Progress text from the library replaces the dialog message while printing.
			CommonUtil.updateProgressDialogMessage(msg);
		}
	};

	/**
	 * Printer port and baud rate come from the CONFIG section of the library's ini, and both must
	 * be non-empty. The call is asynchronous: the progress dialog stays open until mSpcnListener
	 * delivers the result.
	 */
	private void doPrint(byte[] serialData) {

		String printerPort = GlobalVariable.mSpcnLib.SpcnGetIni("CONFIG", "PRINTER_SERIAL_PORT");
		String printerBaud = GlobalVariable.mSpcnLib.SpcnGetIni("CONFIG", "PRINTER_SERIAL_BAUDRATE");

		if (printerPort == null || printerPort.equals("") || printerBaud == null || printerBaud.equals("")) {
			CommonUtil.showErrorDialog(mContext, "프린터 포트 설정 오류");
			return;
		}

		CommonUtil.showProgressDialog(mContext);
		CommonUtil.updateProgressDialogMessage("영수증 출력중");
		GlobalVariable.mSpcnLib.SpcnPrint(mContext, mSpcnListener, printerPort, printerBaud, serialData);
	}

	private void receiveEventPrint(int code, Object msg) {
		// Closes the progress dialog opened by doPrint before reporting the outcome; a positive
		// code means the print succeeded.
		CommonUtil.closeProgressDialog();

		if (code > 0) {
			Toast.makeText(mContext, "출력 완료", Toast.LENGTH_SHORT).show();
		} else {
			CommonUtil.showErrorDialog(mContext, "출력 실패\n" + String.format("오류 코드 : %d\n오류 메시지 : %s", code, String.valueOf(msg)));
		}
	}

}
