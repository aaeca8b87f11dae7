/*
 * Lists one day's stored card and cash transactions so the user can cancel one or reprint its
 * receipt. The date and spinner pick the rows, and each page of rows is appended to one shared
 * item list as the user scrolls to the bottom. A cancel builds a fixed-width request from the
 * stored row and sends it to another activity through a URI intent. The reply comes back in
 * onActivityResult, is parsed at fixed byte offsets, and on success is written to the database
 * before the list reloads and a receipt dialog opens. Printing is asynchronous and reports back
 * through mSpcnListener.
 */
package com.bravefen.o2vcat;

import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.bravefen.o2vcat.adapter.TranCancelListAdapter;
import com.bravefen.o2vcat.common.CommonUtil;
import com.bravefen.o2vcat.common.GlobalVariable;
import com.bravefen.o2vcat.database.SpcnDbCommand;
import com.bravefen.o2vcat.database.SpcnDbTranUnit;
import com.bravefen.o2vcat.dialog.CalendarDialog;
import com.bravefen.o2vcat.dialog.CommonAlertDialog;
import com.bravefen.o2vcat.dialog.CommonReceiptDialog;
import com.bravefen.spcnandroidlib.common.SpcnBase64;
import com.bravefen.spcnandroidlib.common.SpcnConstants;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

// 거래취소 리스트
public class TranCancelListActivity extends AppCompatActivity implements View.OnClickListener, ListView.OnScrollListener{
    private final String TAG = this.getClass().getSimpleName();

    private Context mContext = null;

    private RelativeLayout rl_back_layout = null;
    private Spinner sp_tran_type = null;
    private RelativeLayout rl_tran_cancel_list_empty_layout = null;

    private RelativeLayout rl_date_back = null;
    private RelativeLayout rl_date = null;
    private TextView tv_date = null;
    private RelativeLayout rl_date_next = null;

    private ListView list_view = null;
    private TranCancelListAdapter mAdapter = null;
    private ArrayList<SpcnDbTranUnit> mItems = null;

    /**
     * Spinner index passed straight to the database query as the type filter; the spinner items
     * are in the order 전체, 신용, 현금.
     */
    private int mTranType = 0;
    /**
     * Selected day as yyyyMMdd; setDate and doGetData both parse it in that shape.
     */
    private String mDate = "";

    /**
     * Set by the first spinner callback so that callback is ignored, since onCreate already runs
     * the first search.
     */
    private boolean isStarted = false;

    //스크롤 처리
    private int pageIdx = 0;                    //현재 페이지
    /**
     * Also true between goSearch and the end of doGetData, so onScroll cannot ask for a page while
     * one is loading.
     */
    private boolean bLockListView = true;       //appending이 일어나는 동안 스크롤 lock
    /**
     * True only when the last page fetched was full (onePageCnt rows), which means more rows may
     * follow.
     */
    public boolean bAllowAppend = false;       //allow appending
    /**
     * Page size used to decide the last page: 20 rows returned allows another fetch, 7 rows ends
     * paging.
     */
    public int onePageCnt = 20;

    /**
     * One reused copy of the chosen row; the cancel and receipt handlers clear it and copy the
     * tapped item into it.
     */
    private SpcnDbTranUnit mSelectedUnit = null;
    /**
     * Kept after sending so the result handler can store the request next to the reply.
     */
    private String mCancelReqMsg = "";
    private String mCancelRecvMsg = "";
    private String mRecvCode = "";
    private String mRecvCardNum = "";
    private String mRecvAuthDate = "";
    private String mRecvAuthNum = "";
    private String mRecvMsg1 = "";
    private String mRecvMsg2 = "";
    private String mRecvMsg3 = "";
    private String mRecvMsg4 = "";
    private String mBalance = "";
    private String mCancelSignData = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tran_cancel_list);

        mContext = this;

        // Views and mDate must be set before showDate and goSearch read them.
        initVariable();
        showDate();
        goSearch();
    }

    private void initVariable() {
        rl_back_layout = findViewById(R.id.rl_back_btn_layout);
        sp_tran_type = findViewById(R.id.sp_tran_type);
        rl_tran_cancel_list_empty_layout = findViewById(R.id.rl_tran_cancel_list_empty_layout);

        rl_date_back = findViewById(R.id.rl_date_back);
        rl_date = findViewById(R.id.rl_date);
        tv_date = findViewById(R.id.tv_date);
        rl_date_next = findViewById(R.id.rl_date_next);

        list_view = findViewById(R.id.list_view);
        list_view.setOnScrollListener(this);

        rl_back_layout.setOnClickListener(this);

        rl_date_back.setOnClickListener(this);
        rl_date.setOnClickListener(this);
        rl_date_next.setOnClickListener(this);

        ArrayList<String> typeArr = new ArrayList<>();
        typeArr.add("전체");
        typeArr.add("신용");
        typeArr.add("현금");

        sp_tran_type.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, typeArr));
        sp_tran_type.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Setting the adapter and selection fires one callback during setup; only later
                // user choices start a new search.
                if (isStarted) {
                    mTranType = i;
                    goSearch();
                } else {
                    isStarted = true;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        mDate = CommonUtil.getToDay2();
        mItems = new ArrayList<>();

        //입력파라미터
        Intent mIntent = getIntent();
        // The caller's type index picks the spinner row, so it must be 0 to 2 to match the three
        // items.
        mTranType = mIntent.getIntExtra("tranType", 0);

        sp_tran_type.setSelection(mTranType);
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void doFinish() {
        // The caller gets RESULT_OK with an empty bundle whether the back view or the system back
        // action is used.
        Intent mIntent = new Intent();
        Bundle mBundle = new Bundle();
        mIntent.putExtras(mBundle);
        setResult(RESULT_OK, mIntent);
        finish();
    }

    @Override
    public void onBackPressed() {
        doFinish();
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.rl_back_btn_layout:
                doFinish();
                break;
            case R.id.rl_date_back:
                // Moves one day back, shows it and reloads from page 0; the next-day button does
                // the same with +1.
                setDate(-1);
                showDate();
                goSearch();
                break;
            case R.id.rl_date:
                showCalendar();
                break;
            case R.id.rl_date_next:
                setDate(+1);
                showDate();
                goSearch();
                break;
        }
    }

    //리스트뷰 리스너
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        //이것 까지 스크롤 했을때 다음 아이템을 가져온다..
        int count = totalItemCount - visibleItemCount;

        // 리스트의 마지막 데이터가 가시영역에 들어왔는지 확인...
        if (firstVisibleItem >= count && totalItemCount != 0 && bLockListView == false) {
            // Fires once the last row is on screen: with 20 rows and 8 visible, count is 12, so
            // firstVisibleItem 12 triggers. Locking first stops repeated scroll callbacks from
            // asking for the same page again before doGetData unlocks.
            if (bAllowAppend == true) {
                bLockListView = true;

                doNext(pageIdx);
            }
        }
    }

    /**
     * Redraws rows when scrolling stops or when the visible range reaches the end of the adapter;
     * during other scrolling it returns early.
     */
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        //스크롤이 멈췄거나, 현재 화면에 보이는 첫번째 리스트 아이템의 번호 + 화면에 보이는 아이템의 갯수가 리스트 전체의 갯수보다 클 때 다시 그려준다.
        int visibleCount = view.getFirstVisiblePosition() + view.getChildCount(); //화면에 보이는 리스트뷰 갯수;

        if(scrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE && visibleCount <= mAdapter.getCount()) {
            return ;
        } else {
            view.invalidateViews();
        }
    }

    private void showCalendar() {
        CalendarDialog mDialog = new CalendarDialog(mContext) {
            @Override
            public void onOkButtonClick(String strDate) {
                // The dialog's string goes into mDate unchanged, so it must be yyyyMMdd for
                // setDate and doGetData.
                mDate = strDate;
                showDate();
                goSearch();
            }
        };
        mDialog.show();
    }

    private void setDate(int iDay) {
        try {
            // Calendar.add carries across month and year ends, so stepping back from the first of
            // a month lands on the last day of the one before. On a parse failure the error is
            // logged and mDate stays as it was.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
            Date date = simpleDateFormat.parse(mDate);
            Calendar cal = Calendar.getInstance();
            cal.setTime(date);
            cal.add(Calendar.DAY_OF_MONTH, iDay);
            mDate = simpleDateFormat.format(cal.getTime());
        } catch (Exception e) {
            CommonUtil.WriteLogException(e);
        }
    }

    private void showDate() {
        tv_date.setText(CommonUtil.getDateType2(mDate));
    }

    private void goSearch() {
        // Resetting to page 0 makes loadListView build a new adapter, and the lock holds until
        // doGetData finishes.
        pageIdx = 0;
        bAllowAppend = false;
        bLockListView = true;

        mItems.clear();
        if(mAdapter != null) mAdapter.notifyDataSetChanged();

        doGetData(pageIdx);
    }

    private void doNext(int pIdx) {
        doGetData(pIdx);
    }

    //거래 데이터를 가져온다
    private void doGetData(int pIdx) {
        // The query takes the date as yyMMdd, made by dropping the first two digits of mDate. Rows
        // are appended to mItems, the list the adapter shares, so each page extends what is shown.
        ArrayList<SpcnDbTranUnit> addData = SpcnDbCommand.SelectTranData(mTranType, mDate.substring(2, 8), pIdx);

        mItems.addAll(addData);

        // The empty view only appears when page 0 has no rows; an empty later page leaves the list
        // visible and does not call loadListView.
        if(pIdx == 0 && addData.size() < 1) {
            rl_tran_cancel_list_empty_layout.setVisibility(View.VISIBLE);
            list_view.setVisibility(View.GONE);
        } else {
            rl_tran_cancel_list_empty_layout.setVisibility(View.GONE);
            list_view.setVisibility(View.VISIBLE);

            loadListView();
        }

        if(addData.size() < onePageCnt)
            bAllowAppend = false;
        else
            bAllowAppend = true;

        // The fetch runs on this thread, so the lock is released as soon as the rows are in place.
        bLockListView = false;
    }

    //리스트뷰에 뷰를 띄운다
    public void loadListView() {
        // Page 0 gets a new adapter over mItems; later pages only notify it. pageIdx goes up only
        // here, so a page is asked for again if it came back empty.
        if (pageIdx == 0) {
            mAdapter = new TranCancelListAdapter(mContext, R.layout.activity_tran_cancel_list_item, mItems, mListener);
            list_view.setAdapter(mAdapter);

        } else {
            mAdapter.notifyDataSetChanged();
        }
        pageIdx++;
    }

    final TranCancelListAdapter.CancelListBtnClickListener mListener =
            new TranCancelListAdapter.CancelListBtnClickListener() {
                @Override
                public void onCancelBtnClick(int _pos) {
                    //취소버튼 클릭
                    if(mSelectedUnit == null) mSelectedUnit = new SpcnDbTranUnit();
                    else mSelectedUnit.clearData();

                    // The row is copied by list position, so the position must match mItems as it
                    // stood when the button was drawn.
                    mSelectedUnit.setAllData(mItems.get(_pos));
                    showCancelDialog();
                }

                @Override
                public void onReceiptBtnClick(int _pos) {
                    //영수증보기 클릭
                    if(mSelectedUnit == null) mSelectedUnit = new SpcnDbTranUnit();
                    else mSelectedUnit.clearData();

                    mSelectedUnit.setAllData(mItems.get(_pos));
                    showReceiptDialog();
                }
            };

    //거래 취소
    private void showCancelDialog() {
        String strTitle = "";
        String strContext = "";
        String strInstallment = "";

        // Row type S0 takes the card path with installment months; every other type is shown as
        // cash with its cash type.
        if(mSelectedUnit.getROW_TRAN_TYPE().equals("S0")) {
            strInstallment = "할부개월 : " + CommonUtil.getInstallmentStyle(mSelectedUnit.getACTUAL_INSTALLMENT());
            strTitle = "신용취소";
        } else {
            strInstallment = "현금구분 : " + CommonUtil.getCashTranType(mSelectedUnit.getROW_TRAN_INSTALLMENT());
            strTitle = "현금취소";
        }

        strContext = "해당 거래를 취소하시겠습니까?\n\n";
        strContext += "거래일시 : " + CommonUtil.getDateTimeType(mSelectedUnit.getROW_TRAN_AUTH_DATE()) + "\n";
        strContext += "승인번호 : " + mSelectedUnit.getROW_TRAN_AUTH_NUM() + "\n";
        strContext += "승인금액 : " + CommonUtil.getMoneyStyle(mSelectedUnit.getROW_TRAN_AMOUNT()) + " 원\n";
        strContext += strInstallment + "\n";
        strContext += "봉 사 료 : " + CommonUtil.getMoneyStyle(mSelectedUnit.getROW_TRAN_SERVICE()) + " 원\n";
        strContext += "부 가 세 : " + CommonUtil.getMoneyStyle(mSelectedUnit.getROW_TRAN_TAX()) + " 원\n";

        // Only the first button starts the cancel; the close button does nothing here.
        CommonAlertDialog mDialog = new CommonAlertDialog(mContext, strTitle, strContext, "결제취소", "닫기") {
            @Override
            public void onOkButtonClick() {
                doCancelProcess();
            }
        };
        mDialog.show();
    }

    //취소 처리
    private void doCancelProcess() {
        int iReqCode = 0;
        // The request code picks which parser onActivityResult uses on the reply: 301 for card,
        // 302 for cash.
        if(mSelectedUnit.getROW_TRAN_TYPE().equals("S0")) {
            mCancelReqMsg = getCardCancelReqMsg();
            iReqCode = 301;
        } else {
            mCancelReqMsg = getCashCancelReqMsg();
            iReqCode = 302;
        }

        try {
            // Both values are URL-encoded so spaces and symbols in the fixed-width request survive
            // inside the URI query.
            String urlSchemes = "o2vcat://tran?";
            urlSchemes += "call_type=" + URLEncoder.encode("1", "UTF-8");
            urlSchemes += "&req_msg=" + URLEncoder.encode(mCancelReqMsg, "UTF-8");

            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(urlSchemes));
            startActivityForResult(intent, iReqCode);
        } catch (Exception e) {
            CommonUtil.WriteLogException(e);
        }

    }

    //신용결제 취소 요청 전문 만들기
    private String getCardCancelReqMsg() {
        // Takes the single character at offset 66 of the stored approval request and copies it
        // into the cancel request. A stored request shorter than 67 characters throws here.
        String voc = mSelectedUnit.getROW_TRAN_AUTH_REQ_MSG().substring(66, 67);  //complex voc

        String others = "";
        // The value MUL# goes in the six-character field when more than one entry is in mBizList;
        // otherwise the field is blank.
        if(GlobalVariable.mBizList.size() > 1)
            others = "MUL#";

        String msg = "";
        // Fields are joined back to back at fixed widths with nothing between them, so changing
        // any width or order moves every later field. Amounts are zero-padded to nine digits, so
        // 15000 becomes 000015000; a value that is not a plain integer makes Integer.valueOf
        // throw.
        msg += CommonUtil.padRight("S1", 2);
        msg += CommonUtil.padRight(mSelectedUnit.getROW_TRAN_TERMINAL_ID(), 10);
        msg += String.format("%02d", Integer.valueOf(mSelectedUnit.getACTUAL_INSTALLMENT()));
        msg += String.format("%09d", Integer.valueOf(mSelectedUnit.getROW_TRAN_AMOUNT()));
        msg += String.format("%09d", Integer.valueOf(mSelectedUnit.getROW_TRAN_SERVICE()));
        msg += String.format("%09d", Integer.valueOf(mSelectedUnit.getROW_TRAN_TAX()));
        msg += CommonUtil.padRight(mSelectedUnit.getROW_TRAN_AUTH_NUM(), 12);
        // Only the first six characters of the stored approval date are sent.
        msg += CommonUtil.padRight(mSelectedUnit.getROW_TRAN_AUTH_DATE().substring(0, 6), 6);
        msg += CommonUtil.padRight(others, 6);
        msg += CommonUtil.padRight("", 1);  //여신협회사명
        msg += CommonUtil.padRight(voc, 1);
        msg += CommonUtil.padRight("", 12);   //질버닝정보
        msg += CommonUtil.padRight("", 8);  //canEC_ID
        msg += CommonUtil.padRight("", 6);  //서브전문코드
        msg += CommonUtil.padRight("", 6);  //지역코드
        msg += CommonUtil.padRight("", 1);  //RFU

        msg += CommonUtil.padRight("", 13);  //점사업자번호
        msg += CommonUtil.padRight("", 40);  //제휴사DATA
        msg += CommonUtil.padRight("", 1024);  //외부DATA
        msg += CommonUtil.padRight("", 20);  //전자서명
        msg += CommonUtil.padRight("", 10);  //RSV
        msg += CommonUtil.padRight("", 300);  //POS DATA

        return msg;
    }

    //현금결제 취소 요청 전문 만들기
    private String getCashCancelReqMsg() {
        // The two-character field at 12 and the character at 59 are cut from the stored approval
        // request, so that request must be at least 60 characters long.
        String authReqMsg = mSelectedUnit.getROW_TRAN_AUTH_REQ_MSG();

        String issueGubun = authReqMsg.substring(12, 14);
        String voc = authReqMsg.substring(59, 60);

        String others = "";
        if(GlobalVariable.mBizList.size() > 1)
            others = "MUL#";

        String msg = "";
        msg += CommonUtil.padRight("C1", 2);
        msg += CommonUtil.padRight(mSelectedUnit.getROW_TRAN_TERMINAL_ID(), 10);
        msg += CommonUtil.padRight(issueGubun, 2);
        // Same nine-digit zero padding as the card request, while here the six-character field
        // after the terminal ID holds the two-character value from offset 12 instead of an
        // installment count.
        msg += String.format("%09d", Integer.valueOf(mSelectedUnit.getROW_TRAN_AMOUNT()));
        msg += String.format("%09d", Integer.valueOf(mSelectedUnit.getROW_TRAN_SERVICE()));
        msg += String.format("%09d", Integer.valueOf(mSelectedUnit.getROW_TRAN_TAX()));
        msg += CommonUtil.padRight(mSelectedUnit.getROW_TRAN_AUTH_NUM(), 12);
        msg += CommonUtil.padRight(mSelectedUnit.getROW_TRAN_AUTH_DATE().substring(0, 6), 6);
        msg += CommonUtil.padRight(voc, 1);
        // The flag string is padded to 67 characters here, against 6 in the card request, so the
        // later fields sit at cash-only offsets.
        msg += CommonUtil.padRight(others, 67);
        msg += CommonUtil.padRight("A", 1); //  INSTALLMENT
        msg += CommonUtil.padRight("", 12);  //질버닝정보
        msg += CommonUtil.padRight("", 8);  //canEC_ID
        msg += CommonUtil.padRight("", 6);  //서브전문코드
        msg += CommonUtil.padRight("", 6);  //지역코드
        msg += CommonUtil.padRight("", 2);  //RFU

        msg += CommonUtil.padRight("", 30);  //제휴사DATA
        msg += CommonUtil.padRight("", 18);  //POS DATA

        return msg;
    }

    //----------------------------------------------------------------
    //현재 데이터를 가지고 영수증을 만든다..
    private void showReceiptDialog() {
        // The dialog builds the print bytes from mSelectedUnit and passes them back through
        // onOkButtonClick.
        CommonReceiptDialog mDialog = new CommonReceiptDialog(mContext, mSelectedUnit) {
            @Override
            public void onOkButtonClick(byte[] printData) {
                doPrint(printData);
            }
        };
        mDialog.show();
    }

    //--------------------------------------------------------------------------------------------------

    //영수증을 출력한다
    private void doPrint(byte[] _pData) {
        // Port and baud rate come from the CONFIG section of the library's settings; if either is
        // null or empty nothing is printed and an error dialog opens.
        String strPort = GlobalVariable.mSpcnLib.SpcnGetIni("CONFIG", "PRINTER_SERIAL_PORT");
        String strBaudRate = GlobalVariable.mSpcnLib.SpcnGetIni("CONFIG", "PRINTER_SERIAL_BAUDRATE");

        if(strPort == null || strPort.isEmpty() || strBaudRate == null || strBaudRate.isEmpty()) {
            CommonUtil.showErrorDialog(mContext, "프린터 포트 설정 오류");
        } else {
            // The progress dialog opens before printing starts, and receiveEventPrint or the
            // default branch of mSpcnListener closes it.
            CommonUtil.showProgressDialog(mContext);
            CommonUtil.updateProgressDialogMessage("영수증 출력중");
            GlobalVariable.mSpcnLib.SpcnPrint(mContext, mSpcnListener, strPort, strBaudRate, _pData);
        }
    }

    //결과 핸들러
    private SpcnConstants.SpcnEventListener mSpcnListener = new SpcnConstants.SpcnEventListener() {
        @Override
        public void onEventResultData(int requestFuncId, int resultCode, Object resultData) {
            // Function ID 503 is the print result and goes to receiveEventPrint; any other ID
            // closes the progress dialog and shows the data twice, once through CommonUtil and
            // once as a plain Toast.
            switch (requestFuncId) {
                case 503:
                    //영수증 출력
                    receiveEventPrint(resultCode, resultData);
                    break;
                default:
                    CommonUtil.closeProgressDialog();
                    CommonUtil.showToastMsg(mContext, "FuncId 오류\n" + resultData);
                    Toast.makeText(mContext, String.valueOf(resultData), Toast.LENGTH_LONG).show();
                    break;
            }
        }

        @Override
        public void onEventProgressMsg(String progressMsg) {
            // Progress text sent by the library during a job replaces the text in the open
            // progress dialog.
            CommonUtil.updateProgressDialogMessage(progressMsg);
        }
    };

    //결과 처리
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only RESULT_OK replies are handled; a missing recv_code becomes -1 and so falls into the
        // error branch of the result parsers.
        if(resultCode == RESULT_OK){
            int resultData = data.getIntExtra("recv_code", -1);
            String receiveDataStr = data.getStringExtra("recv_data");

            switch (requestCode){
                case 301:
                    //신용결제 응답 받았을때
                    receiveCardResult(resultData, receiveDataStr);
                    break;
                case 302:
                    //현금결제 응답 받았을때
                    receiveCashResult(resultData, receiveDataStr);
                    break;
            }
        }
    }

    //신용결과
    private void receiveCardResult( int _responseCode, String _resultStr) {
        // A code above zero means a reply arrived. The reply is read as EUC-KR bytes at fixed
        // offsets: code 12 to 16, card number 18 to 38, approval date 38 to 48, approval number 48
        // to 60, and two 32-byte messages from 113. Only encoding errors are caught, so a reply
        // shorter than 177 bytes throws out of this method.
        if(_responseCode > 0) {
            try {
                mCancelRecvMsg = _resultStr;
                byte[] _bytes = mCancelRecvMsg.getBytes("EUC-KR");
                mRecvCode = new String(_bytes, 12, 4).trim();
                mRecvCardNum = new String(_bytes, 18, 20).trim();
                mRecvAuthDate = new String(_bytes, 38, 10).trim();
                mRecvAuthNum = new String(_bytes, 48, 12).trim();

                mRecvMsg1 = new String(_bytes, 113, 32, "EUC-KR").trim();
                mRecvMsg2 = new String(_bytes, 145, 32, "EUC-KR").trim();

                // Any code except 0000 counts as a rejection and only the two reply messages are
                // shown; nothing is written to the database.
                if(mRecvCode.equals("0000") == false) {
                    String _message = "";
                    _message += mRecvMsg1 + "\n";
                    _message += mRecvMsg2 + "\n";

                    CommonAlertDialog mDialog = new CommonAlertDialog(mContext, "서버거절", _message, "확인") {
                        @Override
                        public void onOkButtonClick() {
                        }
                    };
                    mDialog.show();
                } else {
                    // A signature is attached only when the no-CVM limit is between 1 and
                    // 999999998 and the amount is above it. With a limit of 50000, an amount of
                    // 60000 sends the saved signature bitmap as Base64 and an amount of 30000
                    // sends an empty string.
                    int limitAmt = CommonUtil.getNoCvmAmount(GlobalVariable.mSettingPreference.getNoCvm());
                    if(limitAmt > 0 && limitAmt < 999999999) {
                        if(Integer.parseInt(mSelectedUnit.getROW_TRAN_AMOUNT()) > limitAmt) {
                            mCancelSignData = SpcnBase64.encodeToString(CommonUtil.bitmapToByteArray(BitmapFactory.decodeFile(mContext.getFilesDir().getPath() + "/spcnsign.bmp")), android.util.Base64.NO_WRAP);
                        } else {
                            mCancelSignData = "";
                        }
                    } else {
                        mCancelSignData = "";
                    }

                    // Takes the text after the first colon and drops the "원" suffix; with no colon,
                    // or nothing after it, the balance stays empty.
                    if(mRecvMsg2.contains("잔액")) {
                        String[] balArr = mRecvMsg2.split(":");
                        mBalance = balArr.length > 1 ? balArr[1].replace("원", "").trim() : "";
                    } else {
                        mBalance = "";
                    }

                    // The database update has to run before goSearch, so the reloaded list and the
                    // receipt read the cancelled state.
                    SpcnDbCommand.UpdateTranCardCancelData(mSelectedUnit.getROW_TRAN_ID(), mRecvAuthDate, "1", mCancelSignData, mBalance, mCancelReqMsg, mCancelRecvMsg);

                    //db -> mItems
                    goSearch();

                    // The row is read again by ID so the receipt uses the values just stored
                    // rather than the copy in mSelectedUnit.
                    SpcnDbTranUnit resultUnit = SpcnDbCommand.SelectTranData(mSelectedUnit.getROW_TRAN_ID());
                    if (resultUnit != null) {
                        CommonReceiptDialog mDialog = new CommonReceiptDialog(mContext, resultUnit) {
                            @Override
                            public void onOkButtonClick(byte[] printData) {
                                doPrint(printData);
                            }
                        };
                        mDialog.show();
                    }
                }
            } catch (UnsupportedEncodingException e) {
                CommonUtil.WriteLogException(e);
                CommonUtil.showErrorDialog(mContext, "응답전문 인코딩 오류");
            }
        } else {
            CommonUtil.showErrorDialog(mContext, String.format("오류 코드 : %d\n오류 메시지 : %s", _responseCode, String.valueOf(_resultStr)));
        }
    }

    //현금결과
    private void receiveCashResult(int _responseCode, String _resultStr) {
        // Same flow as the card result but with cash offsets: the four 32-byte messages begin at
        // 60, 92, 124 and 156, so the reply must be at least 188 bytes. No signature or balance is
        // stored.
        if(_responseCode > 0) {
            try {
                mCancelRecvMsg = _resultStr;
                byte[] _bytes = mCancelRecvMsg.getBytes("EUC-KR");

                mRecvCode = new String(_bytes, 12, 4).trim();
                mRecvCardNum = new String(_bytes, 18, 20).trim();
                mRecvAuthDate = new String(_bytes, 38, 10).trim();
                mRecvAuthNum = new String(_bytes, 48, 12).trim();

                mRecvMsg1 = new String(_bytes, 60, 32, "EUC-KR").trim();
                mRecvMsg2 = new String(_bytes, 92, 32, "EUC-KR").trim();
                mRecvMsg3 = new String(_bytes, 124, 32, "EUC-KR").trim();
                mRecvMsg4 = new String(_bytes, 156, 32, "EUC-KR").trim();

                // As with card replies, only the first two messages appear in the rejection
                // dialog.
                if(mRecvCode.equals("0000") == false) {
                    String _message = "";
                    _message += mRecvMsg1 + "\n";
                    _message += mRecvMsg2 + "\n";

                    CommonAlertDialog mDialog = new CommonAlertDialog(mContext, "서버거절", _message, "확인") {
                        @Override
                        public void onOkButtonClick() {
                        }
                    };
                    mDialog.show();
                } else {
                    // The cash update takes the status before the approval date and also stores
                    // the new approval number, unlike the card update.
                    SpcnDbCommand.UpdateTranCashCancelData(mSelectedUnit.getROW_TRAN_ID(), "1", mRecvAuthDate, mRecvAuthNum ,mCancelReqMsg, mCancelRecvMsg);

                    //db -> mItems
                    goSearch();

                    SpcnDbTranUnit resultUnit = SpcnDbCommand.SelectTranData(mSelectedUnit.getROW_TRAN_ID());
                    if (resultUnit != null) {
                        CommonReceiptDialog mDialog = new CommonReceiptDialog(mContext, resultUnit) {
                            @Override
                            public void onOkButtonClick(byte[] printData) {
                                doPrint(printData);
                            }
                        };
                        mDialog.show();
                    }
                }
            } catch (UnsupportedEncodingException e) {
                CommonUtil.WriteLogException(e);
                CommonUtil.showErrorDialog(mContext, "응답전문 인코딩 오류");
            }
        } else {
            CommonUtil.showErrorDialog(mContext, String.format("오류 코드 : %d\n오류 메시지 : %s", _responseCode, String.valueOf(_resultStr)));
        }
    }

    //영수증 출력
    private void receiveEventPrint(int _responseCode, Object resultData) {
        // The progress dialog closes before the result shows, whether the print worked or failed.
        CommonUtil.closeProgressDialog();

        if(_responseCode > 0) {
            CommonUtil.showToastMsg(mContext, "출력 완료");
        } else {
            CommonUtil.showErrorDialog(mContext, "출력 실패\n" + String.format("오류 코드 : %d\n오류 메시지 : %s", _responseCode, String.valueOf(resultData)));
        }
    }
    //---------------------------------------------------------------------
}
