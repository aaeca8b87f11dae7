/*
 * Lets the user download business records for a terminal number, and run IC or RF reader key
 * downloads and RF SAM registration, by handing fixed-width request messages to another app
 * through an ACTION_VIEW intent with a custom-scheme URI. Replies come back through
 * onActivityResult. Saved businesses are read from the database into a cursor-backed list. Tapping
 * a row copies its terminal and business numbers into the inputs and opens a dialog that either
 * makes the row the default or deletes it. Each request method checks its inputs, builds its
 * message and starts the intent with its own request code from 303 to 306, which onActivityResult
 * uses to choose the matching receive method. After any change to the stored businesses, the
 * shared business list is reset and the list view is reloaded from a fresh cursor.
 */
package com.bravefen.o2vcat;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.bravefen.o2vcat.adapter.BizListAdapter;
import com.bravefen.o2vcat.common.CommonUtil;
import com.bravefen.o2vcat.common.GlobalVariable;
import com.bravefen.o2vcat.database.SpcnDbBizUnit;
import com.bravefen.o2vcat.database.SpcnDbCommand;
import com.bravefen.o2vcat.dialog.BizInfoDialog;
import com.bravefen.o2vcat.dialog.CommonAlertDialog;
import com.bravefen.spcnandroidlib.common.SpcnIni;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class TranDownloadActivity extends AppCompatActivity implements View.OnClickListener {

    private final String TAG = getClass().getSimpleName();

    /**
     * Holds this activity. It is set in onCreate before initVariable so that the adapter, dialogs
     * and toasts built there have a context.
     */
    private Context mContext = null;

    private RelativeLayout rl_back_layout;
    private RelativeLayout rl_help_btn_layout;

    /**
     * Terminal number input, forced to upper case by an AllCaps filter and read by every request
     * method.
     */
    private EditText et_term_id;
    /**
     * Business number input, read only by the business download request.
     */
    private EditText et_biz_num;
    private RelativeLayout rl_btn_download;
    private RelativeLayout rl_btn_icreader_keydownload;
    private RelativeLayout rl_btn_rfreader_keydownload;
    private RelativeLayout rl_btn_rfreader_sam_regist;

    private BizListAdapter mBizListAdapter;
    /**
     * Current cursor over the stored business rows. The adapter wraps it, the item-click handler
     * reads the tapped row from it, loadListViewLayout replaces it, and onDestroy closes it.
     */
    private Cursor mCursor;
    private ListView biz_list;
    private TextView tv_no_list_item;
    // 목록에서 선택된 사업자 정보
    private SpcnDbBizUnit mSelectedBizData;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be inflated before initVariable runs, because findViewById only finds
        // views in the inflated layout and would otherwise return null.
        setContentView(R.layout.activity_tran_download);

        mContext = this;
        initVariable();
    }




    /**
     * Binds the views, sends all six clickable layouts to onClick, opens the first cursor,
     * prefills the inputs, then builds the adapter and shows the list.
     */
    private void initVariable(){
        rl_back_layout = (RelativeLayout) findViewById(R.id.rl_back_btn_layout);
        rl_help_btn_layout = (RelativeLayout) findViewById(R.id.rl_help_btn_layout);

        et_term_id = (EditText) findViewById(R.id.et_term_id);
        et_biz_num = (EditText) findViewById(R.id.et_biz_num);

        rl_btn_download = (RelativeLayout) findViewById(R.id.rl_btn_download);
        rl_btn_icreader_keydownload = (RelativeLayout) findViewById(R.id.rl_btn_icreader_keydownload);
        rl_btn_rfreader_sam_regist = (RelativeLayout) findViewById(R.id.rl_btn_rfreader_sam_regist);
        rl_btn_rfreader_keydownload = (RelativeLayout) findViewById(R.id.rl_btn_rfreader_keydownload);

        biz_list = (ListView) findViewById(R.id.biz_list);
        tv_no_list_item = (TextView) findViewById(R.id.tv_no_list_item);

        rl_back_layout.setOnClickListener(this);
        rl_help_btn_layout.setOnClickListener(this);

        rl_btn_download.setOnClickListener(this);
        rl_btn_icreader_keydownload.setOnClickListener(this);
        rl_btn_rfreader_sam_regist.setOnClickListener(this);
        rl_btn_rfreader_keydownload.setOnClickListener(this);


        // 가맹점 정보 (사업자) 관련
        mCursor = SpcnDbCommand.getBizCursor();

        // Only when the CONFIG/SERVER_TYPE setting equals TEST are the inputs prefilled with the
        // test terminal and business numbers from preferences; any other value leaves both inputs
        // empty.
        if(GlobalVariable.mSpcnLib.SpcnGetIni("CONFIG", "SERVER_TYPE").equals("TEST") ) {
            et_term_id.setText(GlobalVariable.mSettingPreference.getTEST_TERM_ID());
            et_biz_num.setText(GlobalVariable.mSettingPreference.getTEST_BIZ_NUM());
        } else {
            et_term_id.setText("");
            et_biz_num.setText("");
        }

        // 단말기번호 입력을 대문자로 변환
        et_term_id.setFilters(new InputFilter[]{new InputFilter.AllCaps()});

        // Order matters here: the adapter must exist before loadListViewLayout, which calls
        // changeCursor on it.
        putBizListAdapter();
        loadListViewLayout();
    }



    private void putBizListAdapter() {
        mBizListAdapter = new BizListAdapter(mContext, mCursor);
        biz_list.setAdapter(mBizListAdapter);
        biz_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Moves the shared cursor to the tapped row so that the column reads below come
                // from that row; the adapter is built on this same cursor, so the position and the
                // row match.
                mCursor.moveToPosition(position);
                // 단말기번호, 사업자번호, 사업자명, 대표자명, 연락처, 주소, 대표사업자여부, 기본외부거래용여부
                int col0 = mCursor.getInt(mCursor.getColumnIndex("_id"));
                String col1 = mCursor.getString(mCursor.getColumnIndex("term_id"));
                String col2 = mCursor.getString(mCursor.getColumnIndex("biz_num"));
                String col3 = mCursor.getString(mCursor.getColumnIndex("biz_name"));
                String col4 = mCursor.getString(mCursor.getColumnIndex("biz_owner_name"));
                String col5 = mCursor.getString(mCursor.getColumnIndex("biz_tel"));
                String col6 = mCursor.getString(mCursor.getColumnIndex("biz_address"));
                String col7 = mCursor.getString(mCursor.getColumnIndex("is_main_biz"));
                String col8 = mCursor.getString(mCursor.getColumnIndex("is_default_biz"));

                // Copying the row's numbers into the inputs means the next download or reader
                // request uses the selected terminal.
                et_term_id.setText(col1);
                et_biz_num.setText(col2);

                // Kept in a field so that the dialog callbacks below read the row as it was at the
                // last tap, even after the cursor has moved or been replaced.
                mSelectedBizData = new SpcnDbBizUnit();
                mSelectedBizData.setAllData(col1, col2, col3, col4, col5, col6, col7, col8);

                BizInfoDialog mDlg = new BizInfoDialog(mContext, mSelectedBizData) {
                    // Makes the tapped business the default for external transactions, identified
                    // by its terminal ID, then reloads the list so that the new flag shows.
                    @Override
                    public void onOkButtonClick() {
                        // 외부거래용 사업자 설정
                        SpcnDbCommand.setDefaultBizData(mSelectedBizData.getROW_BIZ_TERM_ID());
                        CommonUtil.resetBizDataList();
                        Toast.makeText(mContext, "기본사업자 설정 완료", Toast.LENGTH_SHORT).show();
                        loadListViewLayout();
                    }

                    @Override
                    public void onDeleteButtonClick() {
                        // Deletion needs a second confirmation. The dialog shows the business name
                        // above the question.
                        String infoString = mSelectedBizData.getROW_BIZ_NAME() + "\n\n"
                                +"선택하신 가맹점 정보를 삭제하시겠습니까?";

                        // The confirm handler removes the row by terminal ID and clears the INFO
                        // entry in the INI section named POS_ followed by the terminal ID. If the
                        // deleted row was the default (flag "1"), it makes the main business the
                        // default again.
                        new CommonAlertDialog(mContext, "가맹점 정보 삭제", infoString,  "삭제", "취소") {
                            @Override
                            public void onOkButtonClick() {
                                SpcnDbCommand.deleteBizData(mSelectedBizData.getROW_BIZ_TERM_ID());
                                // 외부거래용 사업자 등록 정보 초기화
                                SpcnIni.write("POS_" +  mSelectedBizData.getROW_BIZ_TERM_ID(), "INFO", "");

                                // 기본 외부거래용 사업자를 삭제했을 때
                                if( mSelectedBizData.getROW_IS_DEFAULT_BIZ().equals("1") ) {
                                    // 대표사업자를 외부거래용 사업자로 설정해 줌
                                    SpcnDbCommand.setDefaultBizData(SpcnDbCommand.getMainBizData().getROW_BIZ_TERM_ID());
                                }

                                // Runs after the database changes, so the reset list and the
                                // reloaded view both reflect the deletion.
                                CommonUtil.resetBizDataList();
                                Toast.makeText(mContext, "삭제 완료", Toast.LENGTH_SHORT).show();
                                loadListViewLayout();
                            }
                        }.show();
                    }
                };
                mDlg.show();
            }
        });
    }




    /**
     * Replaces the shared cursor with a fresh query so that inserts, deletes and default changes
     * appear. The old cursor is closed and the field set to null before the new query. The list is
     * shown only when the new cursor exists and has at least one row. For a null cursor or zero
     * rows, for example after deleting the only business, the empty-list text is shown instead.
     */
    private void loadListViewLayout(){
        if(mCursor != null) {
            mCursor.close();
            mCursor = null;
        }

        mCursor = SpcnDbCommand.getBizCursor();
        // Hands the new cursor to the adapter, which putBizListAdapter must already have created.
        mBizListAdapter.changeCursor(mCursor);
        if(mCursor != null){
            if(mCursor.getCount() > 0){
                biz_list.setVisibility(View.VISIBLE);
                tv_no_list_item.setVisibility(View.GONE);
            } else {
                biz_list.setVisibility(View.GONE);
                tv_no_list_item.setVisibility(View.VISIBLE);
            }
        } else {
            biz_list.setVisibility(View.GONE);
            tv_no_list_item.setVisibility(View.VISIBLE);
        }
    }





    /**
     * Closes the last cursor opened by loadListViewLayout so that its database resources are
     * released when the activity goes away.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if(mCursor != null){
            mCursor.close();
            mCursor = null;
        }
    }



    /**
     * Returns RESULT_OK with an intent holding an empty extras bundle, then finishes. The back key
     * and the on-screen back layout both use it.
     */
    private void doFinish(){
        Intent intent = new Intent();
        Bundle extras = new Bundle();
        intent.putExtras(extras);

        setResult(RESULT_OK, intent);
        finish();
    }


    @Override
    public void onBackPressed() {
        doFinish();
        super.onBackPressed();
    }


    @Override
    public void onClick(View v) {
        // Routes each of the six registered click targets by view ID; any other ID matches no case
        // and does nothing.
        switch (v.getId()){
            case R.id.rl_back_btn_layout:
                doFinish();
                break;
            case R.id.rl_help_btn_layout:
                showHelpDialog();
                break;
            case R.id.rl_btn_download:
                doVanDownload();
                break;
            case R.id.rl_btn_icreader_keydownload:
                doIcReaderKeyDownload();
                break;
            case R.id.rl_btn_rfreader_sam_regist:
                doRfReaderSamRegist();
                break;
            case R.id.rl_btn_rfreader_keydownload:
                doRfReaderKeyDownload();
                break;
        }
    }


    /**
     * Builds a fixed help text about reader mutual authentication and multi-business transactions
     * and shows it in a one-button dialog whose OK override is empty.
     */
    private void showHelpDialog() {
        String infoString = "";
        infoString += "▶ 리더기 상호인증\n";
        infoString += "\t* IC리더기 또는 RF리더기 최초 설치 및 교체 시 필수적으로 수행해야함\n\n";

        infoString += "▶ 다중사업자 기능\n";
        infoString += "\t▷ 다중사업자 개요\n";
        infoString += "\t\t* IC거래에서 다중사업자는 전자서명을 1회 수행하도록 하는 로직이며,\n";
        infoString += "\t\t  개별 거래마다 IC정보를 획득하여야 함.\n\n";
        infoString += "\t\t* 개별 사업자별로 개시거래를 최초 1회씩 수행해야 함.\n";
        infoString += "\t\t* 대표 사업자로 상호인증을 최초 1회 수행해야 함.\n\n";
        infoString += "\t\t* 개별 거래마다 요청전문의 Reserved 필드에 ‘MUL#’을 넣어 거래 수행.\n\n";
        infoString += "\t\t* 신용거래일 경우 직전거래에서 사용한 전자서명을 이용하고 싶으면\n";
        infoString += "\t\t  전자서명 특수여부 필드에 ‘M’을 넣어 거래 수행.\n\n";
        infoString += "\t▷ 다중사업자 거래 Flow\n";
        infoString += "\t\t* 3개의 사업자를 기준으로 신용거래 Flow 설명\n\n";
        infoString += "\t\t  1. [사업자1]로 Reserved 필드에 ‘MUL#’을 넣어 거래\n";
        infoString += "\t\t  2. [사업자2]로 Reserved 필드에 ‘MUL#’,\n";
        infoString += "\t\t     전자서명_특수여부 필드에 ‘M’을 넣고 거래\n";
        infoString += "\t\t  3. [사업자3]로 Reserved 필드에 ‘MUL#’,\n";
        infoString += "\t\t     전자서명_특수여부 필드에 ‘M’을 넣고 거래\n\n";
        infoString += "\t\t* 거래 중 거래거절이나, 거래실패가 이뤄질 경우에는\n";
        infoString += "\t\t  POS업체에서 전체 취소 등의 Flow를 구현하여야 함.";

        new CommonAlertDialog(mContext, "INFOMATION", infoString, "닫기", 0){
            @Override
            public void onOkButtonClick() {

            }
        }.show();

    }



    // 다운로드 버튼 클릭 이벤트 처리
    private void doVanDownload() {
        String termId = et_term_id.getText().toString();
        String bizNum = et_biz_num.getText().toString();

        // Both inputs must be exactly 10 characters. The first failing check shows its error and
        // returns, so a 9-character terminal number never reaches the business number check.
        if(termId.length() != 10) {
            // 단말기번호 입력오류 다이얼로그
            CommonUtil.showErrorDialog(mContext, "단말기번호 정보 오류");
            return;
        }

        if(bizNum.length() != 10) {
            // 사업자번호 입력오류 다이얼로그
            CommonUtil.showErrorDialog(mContext, "사업자번호 정보 오류");
            return;
        }

        // 다운로드를 위한 전문 생성 로직
        String SendMsg = "";
        // The request is three fixed-width fields of 2 + 10 + 10 = 22 characters: the DN code, the
        // terminal number and the business number. The length checks above mean each input already
        // fills its width.
        SendMsg += CommonUtil.padRight("DN", 2);                                     // 검색/다운로드 구분자
        SendMsg += CommonUtil.padRight(termId, 10);                         // 단말기 번호
        SendMsg += CommonUtil.padRight(bizNum, 10);                         // 사업자 번호

        try {
            // Both query values are URL-encoded as UTF-8 so that spaces and reserved characters in
            // the message survive inside the URI; call_type is always 1 in this class.
            String uri = "o2vcat://tran?call_type=" + URLEncoder.encode("1", "UTF-8");      // o2vcat 반환 타입
            uri += "&req_msg=" + URLEncoder.encode(SendMsg, "UTF-8");
            Intent intent =  new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(uri));

            // Request code 303 makes onActivityResult pass the reply to receiveDownloadResult.
            startActivityForResult(intent, 303);
        } catch (Exception e) {
            // Catches the checked encoding exception and also ActivityNotFoundException, which is
            // thrown when no app handles the URI. Either way the failure is only logged and no
            // dialog is shown.
            CommonUtil.WriteLogException(e);
        }
    }


    // IC리더기 KEY DOWNLOAD 버튼 클릭 이벤트 처리
    private void doIcReaderKeyDownload() {
        // The IC reader port settings are checked before the terminal number, so a bad port shows
        // the port error even when the terminal number is valid.
        if(CommonUtil.checkIcReaderPortInfo()) {
            String termId = et_term_id.getText().toString();

            if(termId.length() != 10) {
                // 단말기번호 입력오류 다이얼로그
                CommonUtil.showErrorDialog(mContext, "단말기번호 정보 오류");
                return;
            }
            // IC리더기 키다운로드를 위한 전문 생성 로직
            String SendMsg = "";
            // The message is 2 + 10 + 64 = 76 characters: the I1 code, the terminal number, and a
            // 64-wide field built from an empty string.
            SendMsg += CommonUtil.padRight("I1", 2);                                     // 검색/다운로드 구분자
            SendMsg += CommonUtil.padRight(termId, 10);                         // 단말기 번호
            SendMsg += CommonUtil.padRight("", 64);                             // 기타 사용 안함 필드

            try {
                String uri = "o2vcat://tran?call_type=" + URLEncoder.encode("1", "UTF-8");      // o2vcat 반환 타입
                uri += "&req_msg=" + URLEncoder.encode(SendMsg, "UTF-8");
                Intent intent =  new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(uri));

                // Request code 304 routes the reply to receiveIcReaderKeyDownloadResult.
                startActivityForResult(intent, 304);
            } catch (Exception e) {
                CommonUtil.WriteLogException(e);
            }
        } else {
            // IC리더기 포트정보 설정에러 메세지
            CommonUtil.showErrorDialog(mContext, "IC리더기 포트 설정 오류");
        }
    }

    /**
     * Follows the same flow as the IC key download, but behind three checks in order: the RF
     * postpay preference must be on, the RF port settings must pass, and the terminal number must
     * be 10 characters. Each failure shows its own error. It sends an R5 message in the same
     * 76-character layout, with request code 306.
     */
    private void doRfReaderSamRegist() {
        if(GlobalVariable.mSettingPreference.getIS_USE_RF_POSTPAY()) {
            if(CommonUtil.checkRfReaderPortInfo()) {
                String termId = et_term_id.getText().toString();

                if(termId.length() != 10) {
                    // 단말기번호 입력오류 다이얼로그
                    CommonUtil.showErrorDialog(mContext, "단말기번호 정보 오류");
                    return;
                }
                // RF리더기 SAM 등록을 위한 전문 생성 로직
                String SendMsg = "";
                SendMsg += CommonUtil.padRight("R5", 2);                                     // 검색/다운로드 구분자
                SendMsg += CommonUtil.padRight(termId, 10);                         // 단말기 번호
                SendMsg += CommonUtil.padRight("", 64);                             // 기타 사용 안함 필드

                try {
                    String uri = "o2vcat://tran?call_type=" + URLEncoder.encode("1", "UTF-8");      // o2vcat 반환 타입
                    uri += "&req_msg=" + URLEncoder.encode(SendMsg, "UTF-8");
                    Intent intent =  new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(uri));

                    startActivityForResult(intent, 306);
                } catch (Exception e) {
                    CommonUtil.WriteLogException(e);
                }
            } else {
                // RF리더기 포트정보 설정에러 메세지
                CommonUtil.showErrorDialog(mContext, "RF리더기 포트 설정 오류");
            }

        } else {
            // RF리더기를 후불용으로 사용하기 위한 환경설정을 완료해야 합니다.
            CommonUtil.showErrorDialog(mContext, "RF리더기 후불 사용 옵션 비활성화");
        }
    }


    // RF리더기 KEY DOWNLOAD 버튼 클릭 이벤트 처리
    private void doRfReaderKeyDownload() {
        // Uses the same three checks as SAM registration and differs only in the R1 code and in
        // request code 305, which routes the reply to receiveRfReaderKeyDownloadResult.
        if(GlobalVariable.mSettingPreference.getIS_USE_RF_POSTPAY()) {
            if(CommonUtil.checkRfReaderPortInfo()) {
                String termId = et_term_id.getText().toString();

                if(termId.length() != 10) {
                    // 단말기번호 입력오류 다이얼로그
                    CommonUtil.showErrorDialog(mContext, "단말기번호 정보 오류");
                    return;
                }
                // RF리더기 키다운로드를 위한 전문 생성 로직
                String SendMsg = "";
                SendMsg += CommonUtil.padRight("R1", 2);                                     // 검색/다운로드 구분자
                SendMsg += CommonUtil.padRight(termId, 10);                         // 단말기 번호
                SendMsg += CommonUtil.padRight("", 64);                             // 기타 사용 안함 필드

                try {
                    String uri = "o2vcat://tran?call_type=" + URLEncoder.encode("1", "UTF-8");      // o2vcat 반환 타입
                    uri += "&req_msg=" + URLEncoder.encode(SendMsg, "UTF-8");
                    Intent intent =  new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(uri));

                    startActivityForResult(intent, 305);
                } catch (Exception e) {
                    CommonUtil.WriteLogException(e);
                }
            } else {
                // RF리더기 포트정보 설정에러 메세지
                CommonUtil.showErrorDialog(mContext, "RF리더기 포트 설정 오류");
            }

        } else {
            // RF리더기를 후불용으로 사용하기 위한 환경설정을 완료해야 합니다.
            CommonUtil.showErrorDialog(mContext, "RF리더기 후불 사용 옵션 비활성화");
        }
    }


    /**
     * Only RESULT_OK replies are handled, so a cancelled launch is ignored silently. recv_code
     * falls back to -1 when it is absent, and every receive method treats that as an error because
     * each requires a code above zero.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if(resultCode == RESULT_OK){
            int recvCode = data.getIntExtra("recv_code", -1);
            String recvData = data.getStringExtra("recv_data");

            switch (requestCode){
                case 303: // 간편 다운로드
                    receiveDownloadResult(recvCode, recvData);
                    break;
                case 304: // IC리더기 키다운로드 결과 리턴값 처리
                    receiveIcReaderKeyDownloadResult(recvCode, recvData);
                    break;
                case 305: // RF리더기 키다운로드 결과 리턴값 처리
                    receiveRfReaderKeyDownloadResult(recvCode, recvData);
                    break;
                case 306: // RF리더기 SAM 등록 결과 리턴값 처리
                    receiveRfReaderSamRegistResult(recvCode, recvData);
                    break;
                default:
                    break;
            }
        }
    }



    /**
     * Decodes the reply by byte offsets rather than characters, so the text is first encoded as
     * EUC-KR, where each Korean character takes two bytes. The layout is 2 bytes of code, 10 of
     * terminal, 4 of response code and 10 of business number, then name 20, owner 10, tel 16 and
     * address 40, ending at byte 112.
     */
    private void receiveDownloadResult(int recvCode, String recvData){
        if(recvCode > 0){
            try {
                byte[] by = recvData.getBytes("EUC-KR");

                int last = by.length;

                // Math.min and Math.max keep each start and length inside the array, so a short
                // reply gives short or empty fields instead of throwing. Example: for a 14-byte
                // reply, respCode starts at 12 with length min(4, 2) = 2. For a 10-byte reply, it
                // starts at 10 with length max(0, -2) = 0, which gives an empty string.
                String orgRespCode = new String(by, 0, Math.min(2, last));                                  // 2bytes
                String rcvTermID = new String(by, Math.min(2, last), Math.max(0, Math.min(10, last - 2))).trim();                        // 10bytes
                String respCode = new String(by, Math.min(12, last), Math.max(0, Math.min(4, last - 12))).trim();                        // 4bytes
                String bizNum = new String(by, Math.min(16, last), Math.max(0, Math.min(10, last - 16))).trim();                         // 10bytes
                // The remaining fields follow the same offset-and-width scheme through
                // CommonUtil.getSpcnByteArrByLength: 26 + 20 = 46, 46 + 10 = 56, 56 + 16 = 72, 72
                // + 40 = 112.
                String bizName = CommonUtil.getSpcnByteArrByLength(by, 26, 20).trim();              // 20bytes
                String bizOwnerName = CommonUtil.getSpcnByteArrByLength(by, 46, 10).trim();         // 10bytes
                String bizTel = CommonUtil.getSpcnByteArrByLength(by, 56, 16).trim();               // 16bytes
                String bizAddress = CommonUtil.getSpcnByteArrByLength(by, 72, 40).trim();           // 40bytes

                // Only response code 0000 saves the business. Any other value, including an empty
                // one from a short reply, shows the server rejection dialog with that code.
                if(respCode.equals("0000")){

                    // 사업자데이터 Insert 로직
                    String isMainBiz = "0";
                    String defaultBiz = "0";
                    // 저장된 사업자가 없으면 대표사업자와 기본 거래용 사업자로 설정
                    if(SpcnDbCommand.getBizDataCount() > 0){
                        isMainBiz = "0";
                        defaultBiz = "0";
                    } else {
                        isMainBiz = "1";
                        defaultBiz = "1";
                    }

                    SpcnDbBizUnit bizUnit = new SpcnDbBizUnit();
                    bizUnit.setAllData(rcvTermID, bizNum, bizName, bizOwnerName, bizTel, bizAddress, isMainBiz, defaultBiz);
                    // The insert uses the terminal ID from the reply, not the one in the input
                    // field. The shared list is then reset and the view reloaded so that the new
                    // row appears.
                    SpcnDbCommand.InsertBizData(bizUnit);
                    CommonUtil.resetBizDataList();

                    Toast.makeText(mContext, "다운로드 완료", Toast.LENGTH_SHORT).show();
                    loadListViewLayout();

                } else {
                    // 서버 응답 에러 메세지 팝업
                    CommonUtil.showErrorDialog(mContext, String.format("서버거절\n응답코드 : %s\n", respCode));
                }

            } catch (UnsupportedEncodingException e) {
                // Reached only if the platform lacks EUC-KR; the exception is logged and an
                // encoding error dialog is shown.
                CommonUtil.WriteLogException(e);
                // 응답전문 인코딩 에러 메세지 팝업
                CommonUtil.showErrorDialog(mContext, "응답전문 인코딩 오류");
            }


        } else {
            // 오류 메세지 팝업
            CommonUtil.showErrorDialog(mContext, String.format("오류 코드 : %d\n오류 메시지 : %s", recvCode, String.valueOf(recvData)));
        }
    }



    // IC리더기 KEY DOWNLOAD 결과 리턴값 처리
    private void receiveIcReaderKeyDownloadResult(int recvCode, String recvData){
        // On a positive code, the reply is shown split by character positions: 0-2 type, 2-12
        // terminal, 12-16 response code and 16-80 the rest. The response code is displayed but not
        // checked, so recvCode alone decides whether the success text is shown. A code of zero or
        // below shows the code and the text, and String.valueOf prints null when no text came
        // back.
        if(recvCode > 0){
            // 상호인증을 위한 키다운로드 성공 메세지
            String infoString = "";
            infoString += "IC리더기 상호인증 성공\n\n";
            infoString += "recvCode : " + String.valueOf(recvCode) + "\n";
            infoString += "거래구분 : " + recvData.substring(0, 2) + "\n";
            infoString += "단말기번호 : " + recvData.substring(2, 12) + "\n";
            infoString += "응답코드 : " + recvData.substring(12, 16) + "\n";
            infoString += "ETC : " + recvData.substring(16, 80);

            new CommonAlertDialog(mContext, "응답 결과", infoString, "확인") {
                @Override
                public void onOkButtonClick() {
                }
            }.show();
        } else {
            // 오류 메세지 팝업
            CommonUtil.showErrorDialog(mContext, String.format("오류 코드 : %d\n오류 메시지 : %s", recvCode, String.valueOf(recvData)));
        }
    }


    // RF리더기 KEY DOWNLOAD 결과 리턴값 처리
    private void receiveRfReaderKeyDownloadResult(int recvCode, String recvData){
        // Uses the same 80-character layout and display as the IC result; only the title text
        // differs.
        if(recvCode > 0){
            // 상호인증을 위한 키다운로드 성공 메세지
            String infoString = "";
            infoString += "RF리더기 상호인증 성공\n\n";
            infoString += "recvCode : " + String.valueOf(recvCode) + "\n";
            infoString += "거래구분 : " + recvData.substring(0, 2) + "\n";
            infoString += "단말기번호 : " + recvData.substring(2, 12) + "\n";
            infoString += "응답코드 : " + recvData.substring(12, 16) + "\n";
            infoString += "ETC : " + recvData.substring(16, 80);

            new CommonAlertDialog(mContext, "응답 결과", infoString, "확인") {
                @Override
                public void onOkButtonClick() {
                }
            }.show();
        } else {
            // 오류 메세지 팝업
            CommonUtil.showErrorDialog(mContext, String.format("오류 코드 : %d\n오류 메시지 : %s", recvCode, String.valueOf(recvData)));
        }

    }



    /**
     * Shows the same 80-character layout as the key download results, under a SAM registration
     * title.
     */
    private void receiveRfReaderSamRegistResult(int recvCode, String recvData) {
        if(recvCode > 0){
            // SAM 등록 성공 메세지
            String infoString = "";
            infoString += "RF리더기 SAM 등록 성공\n\n";
            infoString += "recvCode : " + String.valueOf(recvCode) + "\n";
            infoString += "거래구분 : " + recvData.substring(0, 2) + "\n";
            infoString += "단말기번호 : " + recvData.substring(2, 12) + "\n";
            infoString += "응답코드 : " + recvData.substring(12, 16) + "\n";
            infoString += "ETC : " + recvData.substring(16, 80);

            new CommonAlertDialog(mContext, "응답 결과", infoString, "확인") {
                @Override
                public void onOkButtonClick() {
                }
            }.show();

        } else {
            // 오류 메세지 팝업
            CommonUtil.showErrorDialog(mContext, String.format("오류 코드 : %d\n오류 메시지 : %s", recvCode, String.valueOf(recvData)));
        }
    }


}
