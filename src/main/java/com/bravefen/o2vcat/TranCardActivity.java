/*
 * Runs a card approval screen: the user picks a terminal from the loaded merchant list and enters
 * the amount, installment months, an optional service charge, a special-card flag and add-on data.
 * doStart turns these into a fixed-width request string and sends it as a URI intent to another
 * activity. The result comes back through onActivityResult to receiveResult, which slices the
 * reply by byte offsets, saves a transaction record and opens a receipt dialog whose OK button
 * triggers doPrint. The request fields kept on the instance are filled by doStart and read again
 * by receiveResult, so each reply is matched with whatever request doStart last built. Printing
 * goes through a library call whose listener closes the progress dialog and reports the outcome.
 */
package com.bravefen.o2vcat;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputFilter;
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
import com.bravefen.spcnandroidlib.common.SpcnBase64;
import com.bravefen.spcnandroidlib.common.SpcnConstants;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

/**
 * Acts as its own click listener, so onClick dispatches by view id to the four layouts wired up in
 * initVariable.
 */
public class TranCardActivity extends AppCompatActivity implements View.OnClickListener {
    private final String TAG = getClass().getSimpleName();
    /**
     * Set to this activity in onCreate and passed to the dialogs, toasts and print call, so the
     * anonymous dialog and listener classes can reach it.
     */
    private Context mContext = null;

    private boolean isStarted = false;      // 시작 클릭 유무

    private RelativeLayout rl_back_layout;                      // 뒤로가기
    private RelativeLayout rl_term_id_layout;                   // 단말기 번호 Layout
    private TextView tv_no_term_id;                             // 가맹점 정보 없을 때, 텍스트 표시 부분
    private TextView tv_term_id;                                // 단말기 번호 텍스트 표시 부분
    private TextView tv_biz_info;                               // 가맹점 정보 텍스트 표시 부분
    private Spinner sp_installment;                             // 할부개월 선택 스핀너
    private EditText et_amount;                                 // 거래 금액 입력
    private LinearLayout ll_service_layout;                     // 봉사료 Layout
    private EditText et_service;                                // 봉사료 입력
    private EditText et_special_card_option;                    // 특수카드 구분 S:산업용유류카드 M:마이홈플러스 R:R뱅킹

    private EditText et_add_info;                               // 부가서비스 구분 입력 부분

    private RelativeLayout rl_btn_ok;                           // 확인 버튼 Layout
    private RelativeLayout rl_btn_cancel_list;                  // 취소 전문 리스트

    /**
     * Starts as the default record from the database. It is replaced when the user picks from the
     * list or after a download, and doStart and receiveResult read the terminal and business
     * fields from it.
     */
    private SpcnDbBizUnit mSelectedBizData;                 // 선택한 가맹점 정보

    private String mReqMsg = "";            // 요청 전문
    private String mReqTranType = "";       // 요청 거래 구분
    private String mReqTermID = "";         // 단말기번호
    private String mReqInstallment = "";    // 할부기간
    /**
     * Holds the raw text from et_amount until doStart overwrites it with the total after service
     * and tax. receiveResult compares that final value against the no-signature limit.
     */
    private String mReqAmount = "0";        // 승인금액
    private String mReqService = "0";       // 봉사료
    private String mReqTax = "0";           // 부가세
    private String mReqSpecialCardOption = "";  // 특수카드 구분
    private String mAddInfo = "";          // 부가서비스 구분

    /**
     * Keeps the whole reply string, which is stored next to mReqMsg in the transaction record.
     */
    private String mRecvMsg = "";        // 응답 전문
    private String mRecvCode = "";       // 응답코드
    private String mRecvPem = "";        // 전문관련응답부가
    private String mRecvCardNum = "";    // 마스킹한 신용카드번호
    private String mRecvAuthDate = "";   // 거래일시
    private String mRecvAuthNum = "";    // 승인번호
    private String mRecvIssuerName = ""; // 카드사명
    private String mRecvIssuerCode = ""; // 카드사코드
    private String mRecvPurchaserName = "";
    private String mRecvPurchaserCode = "";
    private String mRecvMerchantNum = "";// 가맹점 번호
    private String mRecvMsg1 = "";       // 거래정보출력용데이타
    private String mRecvMsg2 = "";       // 응답 메시지 2 (잔액 정보 포함 가능)
    private String mRecvMsg3 = "";       // 사용하지 않음
    private String mRecvMsg4 = "";       // 사용하지 않음
    /**
     * Base64 text of the saved signature bitmap with no line wraps, or empty when the total does
     * not exceed the no-signature limit.
     */
    private String mSignData = "";       // 사인데이터
    private String mBalance = "";       // 마이홈플러스 잔액

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tran_card);
        mContext = this;

        // Views and mSelectedBizData must be set up before loadTermIdLayout reads them to fill the
        // terminal labels.
        initVariable();

        loadTermIdLayout();
    }

    private void initVariable() {
        rl_back_layout = findViewById(R.id.rl_back_btn_layout);
        rl_term_id_layout = findViewById(R.id.rl_term_id_layout);
        tv_no_term_id = findViewById(R.id.tv_no_term_id);
        tv_term_id = findViewById(R.id.tv_term_id);
        tv_biz_info = findViewById(R.id.tv_biz_info);
        sp_installment = findViewById(R.id.sp_installment);
        et_amount = findViewById(R.id.et_amount);
        ll_service_layout = findViewById(R.id.ll_service_layout);
        et_service = findViewById(R.id.et_service);
        et_special_card_option = findViewById(R.id.et_special_card_option);

        et_add_info = findViewById(R.id.et_add_info);

        rl_btn_ok = findViewById(R.id.rl_btn_ok);
        rl_btn_cancel_list = findViewById(R.id.rl_btn_cancel_list);

        rl_back_layout.setOnClickListener(this);
        rl_term_id_layout.setOnClickListener(this);
        rl_btn_ok.setOnClickListener(this);
        rl_btn_cancel_list.setOnClickListener(this);

        // Builds 100 entries so the spinner position equals the installment month count: position
        // 0 is lump-sum and position 12 is "12 개월". doStart formats this position directly as the
        // two-digit installment code.
        ArrayList<String> arrayList = new ArrayList<>();
        arrayList.add("일시불");
        for (int i = 1; i < 100; i++) {
            arrayList.add(String.valueOf(i) + " 개월");
        }
        ArrayAdapter<String> mAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, arrayList);
        sp_installment.setAdapter(mAdapter);

        et_special_card_option.setFilters(new InputFilter[]{new InputFilter.AllCaps()});    // 대문자 입력을 위해 모두 대문자로 변경
        // doStart reads et_service only under these same two settings, so the field is never
        // consulted while it is hidden.
        if (GlobalVariable.mSettingPreference.getSERVICE_YESNO() && GlobalVariable.mSettingPreference.getSERVICE_WRITE()) {
            ll_service_layout.setVisibility(View.VISIBLE);      // 봉사료 금액입력일 때만 입력란 표시
        }

        mSelectedBizData = SpcnDbCommand.getDefaultBizData();              // 기본 가맹점 정보 설정
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Returns RESULT_OK with an empty extras bundle to the caller and closes the screen. Both the
     * back-button layout and the system back key come through here.
     */
    private void doFinish() {
        Intent intent = new Intent();
        Bundle bundle = new Bundle();

        intent.putExtras(bundle);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void onBackPressed() {
        doFinish();
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        // Only the four layouts registered in initVariable reach this listener; any other id falls
        // through with no action.
        switch (view.getId()) {
            case R.id.rl_btn_cancel_list:
                showCancelListActivity();
                break;
            case R.id.rl_back_btn_layout:
                doFinish();
                break;
            case R.id.rl_btn_ok:
                doStart();
                break;
            case R.id.rl_term_id_layout:
                doSetTermId();
                break;
        }
    }

    /**
     * 가맹점 리스트 업데이트
     */
    private void loadTermIdLayout() {
        // With at least one merchant loaded, shows the selected terminal id and the name followed
        // by the business number as formatted by CommonUtil. Otherwise it shows the no-terminal
        // notice and clears the selected record's data.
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
            if(mSelectedBizData != null) {
                mSelectedBizData.clearData();
            }
            tv_term_id.setText("가맹점 정보를 다운로드 하세요.");
            tv_biz_info.setText("");
        }
    }

    /**
     * 단말기번호 선택
     */
    private void doSetTermId() {
        // An empty list sends the user to the download screen instead of the selection dialog. The
        // download result then reloads the default record in onActivityResult.
        if (GlobalVariable.mBizList.size() > 0) {
            showBizListDialog();    // 선택할 수 있는 가맹점목록을 보여줌
        } else {
            showDownloadActivity(); // 가맹점 다운로드 수행
        }
    }

    /**
     * 가맹점 리스트 보여주기
     */
    private void showBizListDialog() {
        new BizListDialog(mContext, GlobalVariable.mBizList) {
            @Override
            protected void onCancelled() {
            }

            @Override
            protected void onSelectedItem(int selectedIndex) {
                // Stores the list element itself at the chosen index, then refreshes the labels
                // from it.
                mSelectedBizData = GlobalVariable.mBizList.get(selectedIndex);
                loadTermIdLayout();
            }
        }.show();
    }

    /**
     * 가맹점 다운로드 액티비티
     */
    private void showDownloadActivity() {
        Intent intent = new Intent(TranCardActivity.this, TranDownloadActivity.class);
        // Request code 303 routes the download result back to onActivityResult, which reloads the
        // default merchant.
        startActivityForResult(intent, 303);
    }

    /**
     * 취소 전문 리스트 액티비티
     */
    private void showCancelListActivity() {
        // Passes tranType 1 in the extras. The result under request code 307 has no case in
        // onActivityResult.
        int tranType = 1;

        Bundle bundle = new Bundle();
        bundle.putInt("tranType", tranType);

        Intent intent = new Intent(TranCardActivity.this, TranCancelListActivity.class);
        intent.putExtras(bundle);
        startActivityForResult(intent, 307);
    }

    /**
     * 카드승인 시작
     */
    private void doStart() {
        // Returns before any request is built when no terminal id is selected, so no intent is
        // sent.
        if (mSelectedBizData == null || mSelectedBizData.getROW_BIZ_TERM_ID().equals("")) {
            CommonUtil.showErrorDialog(mContext, "단말기번호 오류");
            return;
        }

        mReqTranType    = "S0";
        mReqTermID      = mSelectedBizData.getROW_BIZ_TERM_ID();
        // The spinner position becomes the installment code: position 0 (lump-sum) gives "00" and
        // position 3 gives "03".
        mReqInstallment = String.format("%02d", sp_installment.getSelectedItemPosition());
        mReqService     = "0";
        mReqTax         = "0";

        mReqAmount = et_amount.getText().toString().equals("") ? "0" : et_amount.getText().toString();

        mReqSpecialCardOption = et_special_card_option.getText().toString();            // 'S' 산업용유류카드 'M' 마이홈플러스 'R' R뱅킹

        mAddInfo = et_add_info.getText().toString();    // 부가서비스 구분

        // Sent as a 6-wide field: it holds "MUL#" only when more than one merchant is loaded,
        // otherwise blanks.
        String multiTag = "";       // 다가맹점관련 여부 "MUL#"-다가맹점관련 그외-없으면 left
        if (GlobalVariable.mBizList.size() > 1) {
            multiTag = "MUL#";
        }

        // Keeps the 1-wide field to one character, so empty or multi-letter input becomes a single
        // space. The AllCaps filter set in initVariable means a typed "r" already arrives here as
        // "R".
        if (mReqSpecialCardOption.length() != 1)      { mReqSpecialCardOption = " "; }   // 한 글자가 아니면 공백으로 처리

        // "R" is checked against the RF reader check flag and every other value against the IC
        // reader check flag. A failed check shows an error and sends nothing.
        if (mReqSpecialCardOption.equals("R")) {
            if(!GlobalVariable.mSettingPreference.getIS_RF_READER_INTEGRITY()) {
                CommonUtil.showErrorDialog(mContext, getString(R.string.rfreader_integrity_fail_msg));
                return;
            }
        } else {
            if(!GlobalVariable.mSettingPreference.getIS_IC_READER_INTEGRITY()) {
                CommonUtil.showErrorDialog(mContext, getString(R.string.icreader_integrity_fail_msg));
                return;
            }
        }

        if (mReqAmount.equals("")) { mReqAmount = "0"; }

        int amount = Integer.parseInt(mReqAmount);
        int service = 0;
        int tax = 0;

        // Service is either typed in (commas stripped, blank meaning 0) or a percentage of the
        // entered amount truncated to int. For example, amount 10000 at rate 10 gives service
        // 1000: included service leaves the amount at 10000, while separate service raises it to
        // 11000.
        if (GlobalVariable.mSettingPreference.getSERVICE_YESNO()) {     // 봉사료 사용 유무 (true : 설정에 의해 자동계산 / false : 사용하지 않음)
            if (GlobalVariable.mSettingPreference.getSERVICE_INCLUSTION()) {  // 봉사료 부과방법 (true : 포함 / false : 별도)
                if(GlobalVariable.mSettingPreference.getSERVICE_WRITE()){
                    String strService = et_service.getText().toString().replaceAll(",","").trim();

                    if (strService.length() == 0) {
                        strService = "0";
                    }

                    service = Integer.parseInt(strService);
                } else {
                    service = (int)(amount*(GlobalVariable.mSettingPreference.getSERVICE_RATE()/100f));
                }
            } else {                                        // 별도
                if(GlobalVariable.mSettingPreference.getSERVICE_WRITE()){
                    String strService = et_service.getText().toString().replaceAll(",","").trim();

                    if (strService.length() == 0) {
                        strService = "0";
                    }

                    service = Integer.parseInt(strService);
                } else {
                    service = (int)(amount*(GlobalVariable.mSettingPreference.getSERVICE_RATE()/100f));
                }

                amount += service;
            }
        }

        if (GlobalVariable.mSettingPreference.getSURTAX_YESNO()) {  // 부가세 사용 유무 (true : 설정에 의해 자동계산 / false : 사용하지 않음)
            // Tax is computed on the amount minus the service, whichever service branch ran above.
            int supply = amount - service;

            if (GlobalVariable.mSettingPreference.getSURTAX_INCLUSTION()) { // 부가세 부과방법 (true : 포함 / false : 별도)
                // Included tax is backed out of the supply. With amount 10000, included service
                // 1000 and rate 10, supply is 9000 and tax is (int)(9000 * 10/110) = 818, and the
                // amount stays 10000.
                tax = (int) ((float)supply * (GlobalVariable.mSettingPreference.getSURTAX_RATE() / (100.f + GlobalVariable.mSettingPreference.getSURTAX_RATE())));      // 포함 금액에서 부가세 계산
            } else {                                                    // 별도
                // Separate tax is added on top: supply 9000 at rate 10 gives tax 900, and the
                // amount becomes 10900.
                tax = (int) ((float)supply * (GlobalVariable.mSettingPreference.getSURTAX_RATE() / 100.f));   // 부가세 계산
                amount += tax;
            }
        }

        // These overwrite the raw inputs, so mReqAmount now holds the final charged total. That
        // total goes into the message, the stored record and the no-signature comparison.
        mReqAmount = String.valueOf(amount);
        mReqService = String.valueOf(service);
        mReqTax = String.valueOf(tax);

        // Fields are appended in a fixed order with the widths given, which add up to 1507
        // characters. Amounts are zero-padded to nine digits, so 10900 becomes "000010900".
        mReqMsg = "";
        mReqMsg += CommonUtil.padRight(mReqTranType, 2);
        mReqMsg += CommonUtil.padRight(mReqTermID, 10);
        mReqMsg += String.format("%02d", Integer.parseInt(mReqInstallment));
        mReqMsg += String.format("%09d", Integer.parseInt(mReqAmount));
        mReqMsg += String.format("%09d", Integer.parseInt(mReqService));
        mReqMsg += String.format("%09d", Integer.parseInt(mReqTax));
        mReqMsg += CommonUtil.padRight("", 12);           // 상점거래번호
        mReqMsg += CommonUtil.padRight("", 6);      // 고객전화번호
        mReqMsg += CommonUtil.padRight(multiTag, 6);    // 다가맹점 (옵션)
        mReqMsg += CommonUtil.padRight("", 1);      // VAN사 업체명
        mReqMsg += CommonUtil.padRight(mReqSpecialCardOption, 1);    // 특수카드 구분
        mReqMsg += CommonUtil.padRight("", 12); // reserved1
        mReqMsg += CommonUtil.padRight("", 8);                // 거래일자
        mReqMsg += CommonUtil.padRight("", 6);                // RESERVED2
        mReqMsg += CommonUtil.padRight("", 6);                // RESERVED3
        mReqMsg += CommonUtil.padRight("", 1);                // RESERVED4
        mReqMsg += CommonUtil.padRight("", 13);               // RESERVED5
        mReqMsg += CommonUtil.padRight("", 40);               // FILTER
        // The add-on text the user typed in et_add_info fills this 1024-wide slot.
        mReqMsg += CommonUtil.padRight(mAddInfo, 1024);                 // TAG_DATA 멀티포맷으로 확장하여 사용 합니다 1024
        mReqMsg += CommonUtil.padRight("", 20);               // RESERVED6
        mReqMsg += CommonUtil.padRight("", 10);               // RESERVED7
        mReqMsg += CommonUtil.padRight("", 300);              // 예비영역입니다.

        try {
            String strRequest = "o2vcat://tran?call_type=" + URLEncoder.encode("1", "UTF-8");        // 1-카드승인
            strRequest += "&req_msg=" + URLEncoder.encode(mReqMsg, "UTF-8");

            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(strRequest));

            startActivityForResult(intent, 301);
        } catch (Exception e) {
            CommonUtil.WriteLogException(e);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Non-OK results are dropped for every request code. Among OK results only 301
        // (transaction reply) and 303 (merchant download) are acted on.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 301:  // 거래 결과 처리
                    // A missing recv_code yields -1, which receiveResult treats as a failure.
                    int recvCode = data.getIntExtra("recv_code", -1);
                    String recvMsg = data.getStringExtra("recv_data");

                    receiveResult(recvCode, recvMsg);
                    break;
                case 303:                      // 가맹점 다운로드 결과 처리
                    // Drops the old selection and reloads the default merchant, so the labels
                    // match the freshly downloaded list.
                    if(mSelectedBizData != null) {
                        mSelectedBizData.clearData();
                    }

                    mSelectedBizData = SpcnDbCommand.getDefaultBizData();

                    loadTermIdLayout();
                    break;
            }
        }
    }



    /**
     * A positive recvCode means a reply arrived, and it is sliced at fixed offsets. Only reply
     * code "0000" saves a record and opens the receipt, while any other code shows the two message
     * lines as a rejection. A zero or negative recvCode shows the code and the raw message as an
     * error.
     */
    private void receiveResult(int recvCode, String resultMsg) {
        try {
            if (recvCode > 0) {   // 성공
                mRecvMsg = resultMsg;
                // Offsets count bytes rather than characters, because Korean text takes two bytes
                // per syllable in EUC-KR. The name and message slices are decoded back with
                // EUC-KR, while the other slices use the platform default charset.
                byte[] recvByte = resultMsg.getBytes("EUC-KR");

                mRecvCode           = (new String(recvByte, 12, 4)).trim(); // 응답코드
                mRecvPem            = (new String(recvByte, 16, 2)).trim(); // 전문관련응답부가
                mRecvCardNum        = (new String(recvByte, 18, 20)).trim();// 마스킹한 신용카드번호
                mRecvAuthDate       = (new String(recvByte, 38, 10)).trim();// 거래일시
                mRecvAuthNum        = (new String(recvByte, 48, 12)).trim();// 승인번호
                mRecvIssuerName     = (new String(recvByte, 60, 16, "EUC-KR")).trim(); // 카드사명
                mRecvIssuerCode     = (new String(recvByte, 76, 2)).trim(); // 카드사코드
                mRecvPurchaserName  = (new String(recvByte, 78, 16, "EUC-KR")).trim();
                mRecvPurchaserCode  = (new String(recvByte, 94, 2)).trim();
                mRecvMerchantNum    = (new String(recvByte, 96, 15)).trim();// 가맹점 번호
                mRecvMsg1           = (new String(recvByte, 113, 32, "EUC-KR")).trim(); // 거래정보출력용데이타
                mRecvMsg2           = (new String(recvByte, 145, 32, "EUC-KR")).trim(); // 응답 메시지 2
                mRecvMsg3           = (new String(recvByte, 177, 32, "EUC-KR")).trim(); // 사용하지 않음
                mRecvMsg4           = (new String(recvByte, 209, 32, "EUC-KR")).trim(); // 사용하지 않음

                if (mRecvCode.equals("0000")) {
                    // A limit of 0 or less, or 999999999 or more, attaches no signature. Otherwise
                    // a total above the limit loads spcnsign.bmp from the app files directory and
                    // Base64-encodes it: with a limit of 50000, a total of 60000 attaches it and a
                    // total of 50000 does not.
                    int noCvmAmount = CommonUtil.getNoCvmAmount(GlobalVariable.mSettingPreference.getNoCvm());      // 무서명 금액 기준

                    if (noCvmAmount > 0 && noCvmAmount < 999999999) {
                        if (Integer.parseInt(mReqAmount) > noCvmAmount) {
                            Bitmap bmp = BitmapFactory.decodeFile(mContext.getFilesDir().getPath() + "/spcnsign.bmp");
                            mSignData = SpcnBase64.encodeToString(CommonUtil.bitmapToByteArray(bmp), android.util.Base64.NO_WRAP);
                        } else {
                            mSignData = "";
                        }
                    } else {
                        mSignData = "";
                    }

                    // The balance is the second colon-separated piece with "원" removed, so "잔액 :
                    // 12,000원" yields "12,000". Without a colon it stays empty.
                    if(mRecvMsg2.contains("잔액")) {
                        String[] temp = mRecvMsg2.split(":");
                        mBalance = temp.length > 1 ? temp[1].replace("원", "").trim() : "";
                    } else {
                        mBalance = "";
                    }

                    SpcnDbTranUnit tranUnit = new SpcnDbTranUnit();
                    // Merges the request fields, the selected merchant's details and the parsed
                    // reply into one record. The trailing "0" and empty strings fill the record's
                    // last four parameters.
                    tranUnit.setAllData(mReqTranType,
                            mReqTermID,
                            mSelectedBizData.getROW_BIZ_NUM(),
                            mSelectedBizData.getROW_BIZ_NAME(),
                            mSelectedBizData.getROW_BIZ_OWNER_NAME(),
                            mSelectedBizData.getROW_BIZ_TEL(),
                            mSelectedBizData.getROW_BIZ_ADDRESS(),
                            mRecvAuthDate,
                            mRecvAuthNum,
                            mRecvCardNum,
                            mRecvPem,
                            mRecvIssuerName,
                            mRecvIssuerCode,
                            mRecvPurchaserName,
                            mRecvPurchaserCode,
                            mRecvMerchantNum,
                            mReqInstallment,
                            mBalance,
                            mReqAmount,
                            mReqService,
                            mReqTax,
                            mSignData,
                            mReqMsg,
                            mRecvMsg,
                            "0",
                            "",
                            "",
                            "");

                    // The record is saved before the receipt dialog opens, so it is kept even if
                    // the user never prints.
                    SpcnDbCommand.InsertTranData(tranUnit);         // 전문 데이터 저장

                    CommonReceiptDialog dialog = new CommonReceiptDialog(mContext, tranUnit) {
                        @Override
                        public void onOkButtonClick(byte[] senddata) {
                            // The dialog hands over the bytes to print, and doPrint sends them to
                            // the serial printer.
                            doPrint(senddata);  // 프린터 출력 수행
                        }
                    };
                    dialog.show();

                } else {    // 서버거절
                    // The rejection text is the two reply message lines, each followed by a
                    // newline.
                    String message = mRecvMsg1 + "\n";
                    message += mRecvMsg2 + "\n";

                    CommonAlertDialog dialog = new CommonAlertDialog(mContext, "서버거절", message, "확인") {
                        @Override
                        public void onOkButtonClick() {
                        }
                    };
                    dialog.show();
                }
            } else {    // 실패
                // String.valueOf keeps a null message printable as "null".
                String errorMsg = String.format("오류 코드 : %d\n오류 메시지 : %s", recvCode, String.valueOf(resultMsg));
                CommonUtil.showErrorDialog(mContext, errorMsg);
            }
        } catch (UnsupportedEncodingException e) {
            CommonUtil.WriteLogException(e);

            // Reached when EUC-KR encoding or decoding fails, which happens before any record is
            // saved.
            CommonUtil.showErrorDialog(mContext, "응답전문 인코딩 오류");
        }
    }

    /*********************************************************************************************
     * 인쇄수행
     * @param senddata 인쇄 데이터
     ********************************************************************************************/
    private void doPrint(byte[] senddata) {
        // Port and baud rate come from the library's CONFIG section. If either is null or empty,
        // no print is attempted and no progress dialog is opened.
        String strPort = GlobalVariable.mSpcnLib.SpcnGetIni("CONFIG", "PRINTER_SERIAL_PORT");
        String strBaud = GlobalVariable.mSpcnLib.SpcnGetIni("CONFIG", "PRINTER_SERIAL_BAUDRATE");

        if (strPort == null || "".equals(strPort) || strBaud == null || "".equals(strBaud)) {
            CommonUtil.showErrorDialog(mContext, "프린터 포트 설정 오류");
            return;
        }

        // The progress dialog opened here is closed by the listener, either in receiveEventPrint
        // or in its default branch.
        CommonUtil.showProgressDialog(mContext);
        CommonUtil.updateProgressDialogMessage("영수증 출력중");
        GlobalVariable.mSpcnLib.SpcnPrint(mContext, mSpcnListener, strPort, strBaud, senddata);
    }

    /**
     * Callback for the library print call: result events are routed by funcId, and progress text
     * updates the open progress dialog.
     */
    private SpcnConstants.SpcnEventListener mSpcnListener = new SpcnConstants.SpcnEventListener() {

        @Override
        public void onEventResultData(int funcId, int recvCode, Object recvMsg) {
            switch (funcId) {
                case 503:   // 프린터 출력
                    receiveEventPrint(recvCode, recvMsg);
                    break;
                default:
                    // An unexpected funcId closes the progress dialog and shows the message
                    // through both a CommonUtil toast and a plain long Toast.
                    CommonUtil.closeProgressDialog();
                    CommonUtil.showToastMsg(mContext, "FuncId 오류\n" + recvMsg);
                    Toast.makeText(mContext, String.valueOf(recvMsg), Toast.LENGTH_LONG).show();
                    break;
            }
        }

        @Override
        public void onEventProgressMsg(String recvMsg) {
            CommonUtil.updateProgressDialogMessage(recvMsg);
        }
    };

    /**
     * 프린터 출력 결과 처리
     * @param recvCode 응답 코드
     * @param recvMsg 응답 메시지
     */
    private void receiveEventPrint(int recvCode, Object recvMsg) {
        // Closes the progress dialog first so it is gone for both outcomes; a positive code counts
        // as a successful print.
        CommonUtil.closeProgressDialog();
        if (recvCode > 0) { // 출력 성공
            CommonUtil.showToastMsg(mContext, "출력 완료");
        } else {        // 출력 실패
            String errorMsg = String.format("오류 코드 : %d\n오류 메시지 : %s", recvCode, String.valueOf(recvMsg));
            CommonUtil.showErrorDialog(mContext, "출력 실패\n" + errorMsg);
        }
    }
}
