/*
 * Settings screen for the IC card reader. Each row's click goes through onClick to one of two
 * kinds of handler. Some edit a stored setting: port and baud rate, the toggle, and the two
 * timeouts in the ini CONFIG section. The others go to doIcReaderProcess, which stores a function
 * id in mFuncId and starts the matching library call with mSpcnListener as callback. mSpcnListener
 * sends each result by function id to a receiveEvent handler. An integrity check first runs a
 * status request, and the status handler then starts the integrity request, so mFuncId and
 * mIntegrityType must stay unchanged until those callbacks arrive. The update button takes a
 * separate path: its own status listener parses the reply into a TmsInfo and asks for available
 * versions, and tmsVersionCheckListener receives the answer.
 */
package com.bravefen.o2vcat;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.util.Pair;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.bravefen.o2vcat.classes.tms.TmsInfo;
import com.bravefen.o2vcat.classes.tms.TmsVersionCheckListener;
import com.bravefen.o2vcat.common.CommonUtil;
import com.bravefen.o2vcat.common.GlobalVariable;
import com.bravefen.o2vcat.database.SpcnDbCommand;
import com.bravefen.o2vcat.dialog.CommonAlertDialog;
import com.bravefen.o2vcat.dialog.CommonEditDialog;
import com.bravefen.o2vcat.dialog.CommonListDialog;
import com.bravefen.o2vcat.dialog.IntegrityHistoryDialog;
import com.bravefen.o2vcat.dialog.SignPadUpgradeDialog;
import com.bravefen.spcnandroidlib.common.SpcnConstants;
import com.bravefen.spcnandroidlib.common.SpcnIni;
import com.bravefen.spcnandroidlib.common.Usb.UsbSerialCls;
import com.bravefen.spcnandroidlib.util.OnSingleClickListener;

import java.util.Arrays;
import java.util.List;

/**
 * IC리더기 설정화면
 */
public class SettingIcReaderActivity extends AppCompatActivity implements View.OnClickListener {

    private final String TAG                       = getClass().getSimpleName();

    /**
     * Row layouts used only as click targets; every one registers this activity, so onClick tells
     * them apart by view id.
     */
    private RelativeLayout rl_back_btn_layout;
    private RelativeLayout rl_icreader_port_layout;
    private RelativeLayout rl_integral_type_layout;
    private RelativeLayout rl_icreader_init_layout;
    private RelativeLayout rl_icreader_status_layout;
    private RelativeLayout rl_icreader_set_time_layout;
    private RelativeLayout rl_icreader_integrity_layout;
    private RelativeLayout rl_icreader_integrity_list_layout;
    private RelativeLayout rl_icreader_ic_timeout_layout;
    private RelativeLayout rl_icreader_ic_fallback_timeout_layout;

    /**
     * Value views filled by the load methods from the ini file and the setting preferences.
     */
    private TextView tv_icreader_port_option;
    private TextView tv_icreader_port_value;
    private ImageView iv_integral_type_value;
    private TextView tv_icreader_ic_timeout_value;
    private TextView tv_icreader_ic_fallback_timeout_value;

    /**
     * Display of the reader name and version, refreshed after each successful status reply and
     * cleared after a failed one.
     */
    private TextView tv_icreader_auth_info_value;
    private TextView tv_icreader_version_info_value;
    private Button btn_icreader_update;

    /**
     * Port picked in the first list dialog, kept until the nested baud rate dialog saves it
     * together with the chosen rate.
     */
    private String mSelectedSerialPort;

    /**
     * Built by the update flow's status callback and read by tmsVersionCheckListener and the
     * upgrade dialog; it is null until the first update attempt parses a reply, and each attempt
     * replaces it.
     */
    private TmsInfo tmsInfo;

    /**
     * Activity context used by every dialog and library call; it is null until onCreate assigns
     * it.
     */
    private Context mContext = null;
    /**
     * Set by doIcReaderProcess. doStart reads it to pick the library call, and
     * receiveEventIcReaderStatus reads it to decide whether a status reply is the first step of an
     * integrity check (404).
     */
    private int mFuncId         = 0; //장치 설정 기능(초기화, 상태확인..) 구분
    /**
     * Manual when the integrity row is clicked, automatic after a port change; both integrity
     * result paths pass it to the database insert, and it keeps its last value between checks.
     */
    private int mIntegrityType = 0;

    @SuppressLint("SetTextI18n")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_icreader);

        // Assigned before initVariable so that any listener registered there already has a context
        // when it fires.
        mContext = this;
        initVariable();
    }

    /**
     * Binds every view and registers the click listeners, then fills the views. Views must be
     * bound before loadOptions runs, because it writes into them.
     */
    private void initVariable() {
        rl_back_btn_layout = findViewById(R.id.rl_back_btn_layout);
        rl_icreader_port_layout = findViewById(R.id.rl_icreader_port_layout);
        tv_icreader_port_option = findViewById(R.id.tv_icreader_port_option);
        tv_icreader_port_value = findViewById(R.id.tv_icreader_port_value);
        rl_integral_type_layout = findViewById(R.id.rl_integral_type_layout);
        iv_integral_type_value = findViewById(R.id.iv_integral_type_value);
        rl_icreader_init_layout = findViewById(R.id.rl_icreader_init_layout);
        rl_icreader_status_layout = findViewById(R.id.rl_icreader_status_layout);
        rl_icreader_set_time_layout = findViewById(R.id.rl_icreader_set_time_layout);
        rl_icreader_integrity_layout = findViewById(R.id.rl_icreader_integrity_layout);
        rl_icreader_integrity_list_layout = findViewById(R.id.rl_icreader_integrity_list_layout);
        rl_icreader_ic_timeout_layout = findViewById(R.id.rl_icreader_ic_timeout_layout);
        rl_icreader_ic_fallback_timeout_layout = findViewById(R.id.rl_icreader_ic_fallback_timeout_layout);
        tv_icreader_ic_timeout_value = findViewById(R.id.tv_icreader_ic_timeout_value);
        tv_icreader_ic_fallback_timeout_value = findViewById(R.id.tv_icreader_ic_fallback_timeout_value);
        tv_icreader_auth_info_value = findViewById(R.id.tv_icreader_auth_info_value);
        tv_icreader_version_info_value = findViewById(R.id.tv_icreader_version_info_value);
        btn_icreader_update = findViewById(R.id.btn_icreader_update);

        rl_back_btn_layout.setOnClickListener(this);
        rl_icreader_port_layout.setOnClickListener(this);
        rl_integral_type_layout.setOnClickListener(this);
        rl_integral_type_layout.setOnClickListener(this);
        rl_icreader_init_layout.setOnClickListener(this);
        rl_icreader_status_layout.setOnClickListener(this);
        rl_icreader_set_time_layout.setOnClickListener(this);
        rl_icreader_integrity_layout.setOnClickListener(this);
        rl_icreader_integrity_list_layout.setOnClickListener(this);
        rl_icreader_ic_timeout_layout.setOnClickListener(this);
        rl_icreader_ic_fallback_timeout_layout.setOnClickListener(this);

        // The update button does not go through onClick; a tap goes straight to showUpdateDialog.
        btn_icreader_update.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                showUpdateDialog();
            }
        });

        // Runs last, because every load method writes into a view looked up above.
        loadOptions();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Returns RESULT_OK with an empty extras bundle to the caller, whatever was changed on this
     * screen.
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

    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View v) {
        // Maps each row to its action. The numeric ids passed to doIcReaderProcess are the
        // function ids that mSpcnListener routes on: 401 init, 402 set time, 404 integrity, 405
        // status.
        switch (v.getId()) {
            case R.id.rl_back_btn_layout: {
                doFinish();
                break;
            }
            case R.id.rl_icreader_ic_fallback_timeout_layout: {
                setIcFallbackTimeout();
                break;
            }
            case R.id.rl_icreader_ic_timeout_layout: {
                setIcTimeout();
                break;
            }
            case R.id.rl_icreader_init_layout: {
                doIcReaderProcess(401);
                break;
            }
            case R.id.rl_icreader_integrity_layout: {
                // The type must be set before the request starts, because both integrity result
                // paths record it in the database.
                mIntegrityType = SpcnDbCommand.INTEGRITY_TYPE_MANUAL;
                doIcReaderProcess(404);
                break;
            }
            case R.id.rl_icreader_integrity_list_layout: {
                showIntegrityHistoryDialog();
                break;
            }
            case R.id.rl_icreader_port_layout: {
                setIcReaderPort();
                break;
            }
            case R.id.rl_icreader_set_time_layout: {
                doIcReaderProcess(402);
                break;
            }
            case R.id.rl_icreader_status_layout: {
                doIcReaderProcess(405);
                break;
            }
            case R.id.rl_integral_type_layout: {
                setIntegralType();
                break;
            }
            default:
                break;
        }
    }

    /**
     * Receives the version list as Pairs of (program name, version string); null means the lookup
     * failed. It picks the first entry that is an update for the connected reader and, if one
     * exists, asks for confirmation before opening the upgrade dialog.
     */
    private TmsVersionCheckListener tmsVersionCheckListener = objects -> {
        if(objects == null) {
            CommonUtil.showErrorDialog(mContext, "버전 조회에 실패하였습니다. 네트워크 상태를 확인해주세요");
            return;
        }

        // tmsInfo is needed below for the program type and current version; the update flow's
        // status callback is the only place that builds it.
        if(tmsInfo == null) {
            CommonUtil.showErrorDialog(mContext, "TMS 정보입력 오류");
            return;
        }

        // 입력받은 currentVersion 와 비교하여 버전 업데이트 해야하는지 확인
        Pair<String, String> updateTarget = Arrays.stream(objects).peek(versionInfo -> {
            // Every candidate is logged before filtering. The filter keeps an entry only when its
            // name contains the reader's program type, the first two characters of the version
            // match, and the numeric rest of the version is larger. Example: with current version
            // "0105", candidate "0112" passes (same "01", 12 > 5), while "0203" is rejected for a
            // different prefix. findFirst returns the first match in list order, not the highest
            // version.
            CommonUtil.PrintLogcat("All Versions = %s , %s", versionInfo.first, versionInfo.second);
        }).filter(versionInfo ->
                        // programtype 동일한지 확인
                        versionInfo.first.contains(tmsInfo.programType) &&
                                // version major 동일한지 확인
                                versionInfo.second.substring(0, 2).equals(tmsInfo.currentVersion.substring(0, 2)) &&
                                // version rev가 입력받은 tmsInfo 의 rev 보다 큰지 확인
                                Integer.parseInt(versionInfo.second.substring(2)) > Integer.parseInt(tmsInfo.currentVersion.substring(2))
        ).peek(versionInfo ->
                CommonUtil.PrintLogcat("filtered Versions = %s , %s", versionInfo.first, versionInfo.second)
        ).findFirst().orElse(null);

        // No candidate passed the filter, so the reader is treated as up to date.
        if(updateTarget == null){
            CommonUtil.PrintLogcat("Current Version is latest");
            CommonUtil.showAlertDialog(mContext, "확인", "최신 버전 입니다");
        }
        else {
            // The upgrade dialog is created only after the user confirms, using the context and
            // the tmsInfo held by this activity.
            new CommonAlertDialog(mContext, "부가장비 업데이트", "사용 가능한 최신버전이 있습니다.\n업데이트를 시작하면 완료될 때까지 취소할 수 없습니다.", "확인", "취소") {
                @Override
                public void onOkButtonClick() {
                    new SignPadUpgradeDialog(SettingIcReaderActivity.this.mContext, SettingIcReaderActivity.this.tmsInfo).show();
                    dismiss();
                }
            }.show();
        }
    };

    /**
     * IC리더기 업데이트 시작
     * 1. 상태 확인
     * 2. 상태 값 확인
     * 3. TMS 업데이트 버전 존재확인
     * 4. TMS 업데이트 수행
     */
    private void showUpdateDialog(){
        // Issues a status request with its own listener instead of mSpcnListener, so
        // receiveEventIcReaderStatus and mFuncId play no part in the update flow. No progress
        // dialog is opened here before the request.
        GlobalVariable.mSpcnLib.SpcnIcReaderStatus(mContext, new SpcnConstants.SpcnEventListener() {
            @Override
            public void onEventResultData(int funcId, int resultCode, Object resultData) {
                switch (funcId){
                    // An init result arriving on this listener is handled the same way
                    // mSpcnListener handles it.
                    case 401:
                        receiveEventIcReaderInit(resultCode, resultData);
                        break;
                    case 405:
                    {
                        // A positive result code means the reader answered; anything else is
                        // reported as a connection problem.
                        if(resultCode > 0){
                            String response = String.valueOf(resultData);

                            CommonUtil.PrintLogcat("response = %s", response);
                            // Only replies of at least 121 characters carry the TMS version field,
                            // read from offsets 101 to 120. Shorter replies are treated as a
                            // reader without TMS support. Fixed offsets: name 3–19, version 19–29,
                            // module number 29–39, available methods 39–101.
                            if(response.length() >= 121) {
                                String serialNum = response.substring(29, 39).trim();                           //모듈번호
                                String readerName = response.substring(3, 19).trim();                           //리더명
                                String readerVersion = response.substring(19, 29).trim();                       //리더기 버전정보
                                String availableMethod = (response.length() >= 101) ? response.substring(39, 101).trim() : "";  //거래 가능수단 정보
                                // Takes 19 characters starting at offset 101 and trims them. The
                                // parts split out below come from this trimmed text.
                                String tmsVersionInfo = (response.length() >= 121) ? response.substring(101, 120).trim() : "";
                                GlobalVariable.mSettingPreference.setIC_READER_NAME(readerName);        //리더명 설정파일 SAVE
                                GlobalVariable.mSettingPreference.setIC_READER_VERSION(readerVersion);  //리더기 버전정보 설정파일 SAVE
                                GlobalVariable.mSettingPreference.setIC_READER_SERIAL_NUM(serialNum);   //모듈번호 설정파일 SAVE

                                // Auth info combines reader name and version with the app's name
                                // and version code, and is stored in preferences alongside the
                                // reader fields.
                                String loggingInfo = CommonUtil.getDeviceAuthInfo(readerName, readerVersion, GlobalVariable.mSwName, String.valueOf(BuildConfig.VERSION_CODE));
                                loadIcReaderAuthInfo(readerName, readerVersion);
                                GlobalVariable.mSettingPreference.setIC_READER_AUTH_INFO(loggingInfo); // 인증 정보 설정파일에 SAVE

                                GlobalVariable.mSettingPreference.setIC_READER_AVAILABLE_METHOD(availableMethod); //IC 이용가능 거래수단 설정파일에 SAVE

                                // The TMS field splits into a 3-character product code, a
                                // 2-character program type and a version made of the rest. For
                                // example, a 9-character field gives product 0–2, type 3–4 and
                                // version 5–8. A trimmed field shorter than 5 characters throws,
                                // and the catch reports an unsupported reader; tmsInfo has already
                                // been replaced by the partly filled object by then.
                                try {
                                    tmsInfo = new TmsInfo();
                                    tmsInfo.termId = "";
                                    tmsInfo.serialNum = serialNum;
                                    tmsInfo.productCode = tmsVersionInfo.substring(0, 3);
                                    tmsInfo.programType = tmsVersionInfo.substring(3, 5);
                                    tmsInfo.currentVersion = tmsVersionInfo.substring(5);
                                    // Port and baud rate come from the same ini keys that the port
                                    // dialogs write, so the upgrade uses the configured
                                    // connection.
                                    tmsInfo.comPort = GlobalVariable.mSpcnLib.SpcnGetIni("CONFIG", "IC_READER_SERIAL_PORT");
                                    tmsInfo.baudrate = GlobalVariable.mSpcnLib.SpcnGetIni("CONFIG", "IC_READER_SERIAL_BAUDRATE");
                                }catch(StringIndexOutOfBoundsException ex){
                                    CommonUtil.showErrorDialog(mContext, "TMS 미지원 리더기 입니다.");
                                    return;
                                }

                                // The terminal id is sent empty; the answer arrives in
                                // tmsVersionCheckListener, which relies on tmsInfo set just above.
                                CommonUtil.checkTmsVersion(tmsInfo.serialNum, tmsInfo.termId, tmsInfo.productCode, tmsVersionCheckListener);
                            } else {
                                CommonUtil.showErrorDialog(mContext, "TMS 미지원 리더기 입니다.");
                            }

                        } else {
                            CommonUtil.showErrorDialog(mContext, "리더기 연결상태 확인 요망");

                        }
                        break;
                    }
                    // Any other function id closes any open progress dialog and shows the raw
                    // result data.
                    default:
                        CommonUtil.closeProgressDialog();
                        CommonUtil.showErrorDialog(mContext, "FuncId 오류\n" + resultData);
                        break;
                }
            }

            @Override
            public void onEventProgressMsg(String data) {
                CommonUtil.updateProgressDialogMessage(data);
            }
        });
    }

    /**
     * IC리더기 포트 설정
     */
    private void setIcReaderPort() {

        // 장치 타입 선택
        new CommonListDialog(mContext, "장치 타입", GlobalVariable.COM_TYPE_LIST) {
            @Override
            protected void onSelectedItem(int selectIndex) {
                // The chosen index is looked up in COM_TYPE_LIST and compared by label; a label
                // matching none of the three cases does nothing. The USB branch gets the
                // UsbSerialCls instance before listing devices.
                switch (GlobalVariable.COM_TYPE_LIST[selectIndex]) {
                    case "SERIAL": {
                        showSerialListDialog();
                        break;
                    }
                    case "USB": {
                        UsbSerialCls.getInstance(SettingIcReaderActivity.this.mContext);
                        showUsbListDialog();
                        break;
                    }
                    case "초기화": {
                        clearIcReaderPort();
                        break;
                    }
                }
            }

            // Cancelling leaves the stored port unchanged.
            @Override
            protected void onCancelled() {

            }
        }.show();
    }

    /**
     * 무결성 확인 방법 설정 (자동, 수동)
     */
    private void setIntegralType() {
        // Flips the stored flag based on the preference rather than the icon, then redraws the
        // icon from the preference, so the view always follows the stored value.
        if (GlobalVariable.mSettingPreference.getIS_INTEGRAL_TYPE()) {
            GlobalVariable.mSettingPreference.setIS_INTEGRAL_TYPE(false);
        } else {
            GlobalVariable.mSettingPreference.setIS_INTEGRAL_TYPE(true);
        }
        loadIntegralType();
    }

    /**
     *  IC리더기 기능(초기화, 상태확인 등) 요청
     * @param FUNC_ID 요청 기능 ID
     */
    private void doIcReaderProcess(final int FUNC_ID) {
        // mFuncId is stored even when no reader is configured; the request starts only when the
        // port check passes, otherwise an error dialog is shown.
        mFuncId = FUNC_ID;

        if (CommonUtil.checkIcReaderPortInfo()) {
            doStart();
        } else {
            CommonUtil.showErrorDialog(mContext, "설정된 IC리더기가 없습니다.");
        }
    }

    /**
     * 요청 기능을 확인해 각 기능별 동작 수행
     */
    private void doStart() {
        // Opened before every request. The result handlers close it, except that a status reply
        // within an integrity check keeps it open for the second step.
        CommonUtil.showProgressDialog(mContext);

        switch (mFuncId) {
            case 401: {
                CommonUtil.updateProgressDialogMessage(getString(R.string.icreader_init));
                GlobalVariable.mSpcnLib.SpcnIcReaderInit(mContext, mSpcnListener, "F");
                break;
            }
            case 405: {
                CommonUtil.updateProgressDialogMessage(getString(R.string.icreader_status));
                GlobalVariable.mSpcnLib.SpcnIcReaderStatus(mContext, mSpcnListener);
                break;
            }
            case 404: {
                // 무결성 검사 전 상태확인 먼저 수행
                CommonUtil.updateProgressDialogMessage(getString(R.string.icreader_integrity));
                // For 404 the library gets a status request. Its reply reaches
                // receiveEventIcReaderStatus, which sees mFuncId 404 and then starts the integrity
                // request.
                GlobalVariable.mSpcnLib.SpcnIcReaderStatus(mContext,mSpcnListener );
                break;
            }
            case 402: {
                CommonUtil.updateProgressDialogMessage(getString(R.string.icreader_set_time));
                GlobalVariable.mSpcnLib.SpcnIcReaderSetTime(mContext, mSpcnListener);
                break;
            }
            default:
                break;
        }
    }

    /**
     * IC리더기 무결성확인 내역 보기
     */
    private void showIntegrityHistoryDialog() {
        // Opens the history dialog limited to IC reader entries.
        new IntegrityHistoryDialog(mContext, IntegrityHistoryDialog.INTEGRITY_HISTORY_TYPE_IC_READER).show();

    }

    /**
     * IC 타임아웃 설정
     */
    private void setIcTimeout() {
        // The edit dialog opens with the current ini value. The hint gives a range of 5 to 30
        // seconds, and onOkButtonClick stores the text as entered.
        String timeout = SpcnIni.read("CONFIG", "IC_TIMEOUT");
        new CommonEditDialog(mContext, "IC TIMEOUT 설정", timeout, InputType.TYPE_CLASS_NUMBER, "5 ~ 30 (초)") {

            @Override
            public void onOkButtonClick(String text) {
                // Writing first and then reloading from the ini makes the view show what was
                // actually stored.
                SpcnIni.write("CONFIG", "IC_TIMEOUT", text);
                loadIcTimeout();
            }

            @Override
            public void onCloseButtonClick() {

            }
        }.show();
    }

    /**
     * IC FALLBACK 타임아웃 설정
     */
    private void setIcFallbackTimeout() {
        // Same flow as setIcTimeout, using the IC_FALLBACK_TIMEOUT key.
        String timeout = SpcnIni.read("CONFIG", "IC_FALLBACK_TIMEOUT");
        new CommonEditDialog(mContext, "IC FALLBACK TIMEOUT 설정", timeout, InputType.TYPE_CLASS_NUMBER, "5 ~ 30 (초)") {

            @Override
            public void onOkButtonClick(String text) {
                // Stored text is read back into the view so the display matches the ini file.
                SpcnIni.write("CONFIG", "IC_FALLBACK_TIMEOUT", text);
                loadIcFallbackTimeout();
            }

            @Override
            public void onCloseButtonClick() {

            }
        }.show();
    }

    /**
     * USB List Dialog 보기
     */
    private void showUsbListDialog() {

        // The device list is read once; the callback indexes this same final list, so the chosen
        // index matches the names that were shown.
        final List<String> deviceList = UsbSerialCls.getInstance(this).getDeviceList();

        new CommonListDialog(mContext, "장치선택", deviceList.toArray(new String[deviceList.size()])) {
            @Override
            protected void onSelectedItem(int selectIndex) {
                // Kept in the field so the nested baud rate dialog can save port and rate
                // together.
                mSelectedSerialPort = deviceList.get(selectIndex);

               new CommonListDialog(SettingIcReaderActivity.this.mContext,"통신속도", GlobalVariable.APEXA_SERIAL_BAUDRATE_LIST) {
                    @Override
                    protected void onSelectedItem(int selectIndex) {
                        // Saves the new port and rate, then starts an automatic integrity check
                        // against them and refreshes the port display. Setting the port first lets
                        // doIcReaderProcess pass its port check.
                        GlobalVariable.mSpcnLib.SpcnSetIcReaderPortInfo(mSelectedSerialPort, GlobalVariable.APEXA_SERIAL_BAUDRATE_LIST[selectIndex]);
                        mIntegrityType = SpcnDbCommand.INTEGRITY_TYPE_AUTO;
                        doIcReaderProcess(404);
                        loadIcReaderPort();
                    }

                    @Override
                    protected void onCancelled() {

                    }
                }.show();

            }

            @Override
            protected void onCancelled() {

            }
        }.show();
    }

    /**
     * Serial List Dialog 보기
     */
    private void showSerialListDialog() {

        // 포트번호 리스트 다이얼로그 보여줌
        new CommonListDialog(mContext, "포트번호", GlobalVariable.APEXA_SERIAL_PORT_LIST) {
            @Override
            protected void onSelectedItem(int selectIndex) {
                // The chosen serial port name is held until a baud rate is picked.
                mSelectedSerialPort = GlobalVariable.APEXA_SERIAL_PORT_LIST[selectIndex];

               new CommonListDialog(SettingIcReaderActivity.this.mContext,"통신속도", GlobalVariable.APEXA_SERIAL_BAUDRATE_LIST) {
                    @Override
                    protected void onSelectedItem(int selectIndex) {
                        // Same sequence as the USB path: save port info, start an automatic
                        // integrity check, refresh the port display.
                        GlobalVariable.mSpcnLib.SpcnSetIcReaderPortInfo(mSelectedSerialPort, GlobalVariable.APEXA_SERIAL_BAUDRATE_LIST[selectIndex]);
                        mIntegrityType = SpcnDbCommand.INTEGRITY_TYPE_AUTO;
                        doIcReaderProcess(404);
                        loadIcReaderPort();
                    }

                    @Override
                    protected void onCancelled() {

                    }
                }.show();

            }

            @Override
            protected void onCancelled() {

            }
        }.show();
    }

    /**
     * 설정옵션 UI 표시
     */
    private void loadOptions() {
        // Fills every value view from stored settings; called once, from initVariable, after the
        // views are bound.
        loadIcReaderPort();
        loadIcReaderAuthInfo(GlobalVariable.mSettingPreference.getIC_READER_NAME(), GlobalVariable.mSettingPreference.getIC_READER_VERSION());
        loadIntegralType();
        loadIcTimeout();
        loadIcFallbackTimeout();
    }

    /**
     * IC 리더기 설정포트정보 초기화
     */
    private void clearIcReaderPort() {
        // Both keys are blanked, so loadIcReaderPort shows an empty value.
        GlobalVariable.mSpcnLib.SpcnSetIni("CONFIG", "IC_READER_SERIAL_PORT", "");
        GlobalVariable.mSpcnLib.SpcnSetIni("CONFIG", "IC_READER_SERIAL_BAUDRATE", "");
        loadIcReaderPort();
    }

    /**
     * IC 리더기 포트설정정보 표시
     */
    private void loadIcReaderPort() {
        // Shows "port / baudrate" only when both ini values are non-empty; if either is empty the
        // field is cleared.
        String icReaderPort = GlobalVariable.mSpcnLib.SpcnGetIni("CONFIG", "IC_READER_SERIAL_PORT");
        String icReaderBaudRate = GlobalVariable.mSpcnLib.SpcnGetIni("CONFIG", "IC_READER_SERIAL_BAUDRATE");
        if ("".equals(icReaderPort) || "".equals(icReaderBaudRate)) {
            tv_icreader_port_value.setText("");
        } else {
            tv_icreader_port_value.setText(icReaderPort + " / " + icReaderBaudRate);
        }
    }

    /**
     * IC 리더기 정보 표시
     * @param typeName :리더기명
     * @param typeVersion: 리더기 버전
     */
    @SuppressLint("SetTextI18n")
    private void loadIcReaderAuthInfo(String typeName, String typeVersion) {
        // Also used with empty strings after a failed status request to clear the display.
        tv_icreader_auth_info_value.setText(typeName);
        tv_icreader_version_info_value.setText(typeVersion);
    }

    /**
     * 무결성 확인 옵션 선택 값 UI 표시
     */
    private void loadIntegralType() {
        // The toggle icon reflects the stored flag, which setIntegralType flips.
        if (GlobalVariable.mSettingPreference.getIS_INTEGRAL_TYPE()) {
            iv_integral_type_value.setImageResource(R.drawable.toggle_on);
        } else {
            iv_integral_type_value.setImageResource(R.drawable.toggle_off);
        }
    }

    /**
     * IC TIMEOUT 값 표시
     */
    @SuppressLint("SetTextI18n")
    private void loadIcTimeout() {
        // Adds a seconds suffix to the raw ini text; an empty value shows only the suffix.
        String timeout = SpcnIni.read("CONFIG", "IC_TIMEOUT");
        tv_icreader_ic_timeout_value.setText(timeout + " 초");
    }

    /**
     * IC Fallback TIMEOUT 값 표시
     */
    @SuppressLint("SetTextI18n")
    private void loadIcFallbackTimeout() {
        String timeout = SpcnIni.read("CONFIG", "IC_FALLBACK_TIMEOUT");
        tv_icreader_ic_fallback_timeout_value.setText(timeout + " 초");
    }


    /**
     * IC 리더기 초기화 결과 처리
     * @param resultCode : 결과 값
     * @param resultData : 받은 결과 데이터
     */
    private void receiveEventIcReaderInit(int resultCode, Object resultData) {
        // The progress dialog opened by doStart is closed before the result is shown.
        CommonUtil.closeProgressDialog();

        if (resultCode > 0) {
            CommonUtil.showAlertDialog(mContext, "IC리더기", "초기화 성공");
        } else {
            CommonUtil.showErrorDialog(mContext, "IC리더기 초기화 실패");
        }
    }

    /**
     * IC 리더기 상태확인 결과 처리
     * 1. 고장 상태 확인
     * 2. 리더기 정보 설정파일 Save
     * 3. 리더기 인증정보 설정파일 Save
     * 4. 리더기 이용 가능 거래수단 설정파일에 Save
     * 5. 무결성 확인 요망처리
     *
     * @param resultCode : 결과 값
     * @param resultData : 받은 결과 데이터
     */
    @SuppressLint("SetTextI18n")
    private void receiveEventIcReaderStatus(int resultCode, Object resultData) {

        // A positive result means a reply was received. The reply is read at fixed offsets:
        // hardware status at 0, name 3–19, version 19–29, module number 29–39. Available methods
        // and TMS info are read only when the reply is long enough, otherwise they are empty
        // strings.
        if (resultCode > 0) {
            String response = String.valueOf(resultData);
            String status = response.substring(0, 1).trim();                        //H/W 상태 (1: AS 필요)
            String transSts = response.substring(1, 2).trim();
            String readerSts = response.substring(2, 3).trim();
            String readerName = response.substring(3, 19).trim();                   //리더명
            String readerVersion = response.substring(19, 29).trim();               //리더기 버전정보
            String serialNum = response.substring(29, 39).trim();                   //모듈번호
            String availableMethod = (response.length() >= 101) ? response.substring(39, 101).trim() : "";  //거래 가능수단 정보
            String tmsVersionInfo = (response.length() >= 121) ? response.substring(101, 120).trim() : "";  //TMS 버전 정보

            GlobalVariable.mSettingPreference.setIC_READER_NAME(readerName);            //리더명 설정파일 SAVE
            GlobalVariable.mSettingPreference.setIC_READER_VERSION(readerVersion);      //리더기 버전정보 설정파일 SAVE
            GlobalVariable.mSettingPreference.setIC_READER_SERIAL_NUM(serialNum);       //모듈번호 설정파일 SAVE

            // Auth info combines reader name and version with the app name and version code, and
            // is stored together with the available methods.
            String loggingInfo = CommonUtil.getDeviceAuthInfo(readerName, readerVersion, GlobalVariable.mSwName, String.valueOf(BuildConfig.VERSION_CODE));
            GlobalVariable.mSettingPreference.setIC_READER_AUTH_INFO(loggingInfo);      // 인증 정보 설정파일에 SAVE
            GlobalVariable.mSettingPreference.setIC_READER_AVAILABLE_METHOD(availableMethod);  //IC 이용가능 거래수단 설정파일에 SAVE

            loadIcReaderAuthInfo(readerName, readerVersion);

            // Within an integrity check, the progress dialog stays open and the integrity request
            // is started; its result reaches receiveEventIcReaderIntegrity through mSpcnListener.
            if (mFuncId == 404) {
                CommonUtil.updateProgressDialogMessage(getString(R.string.icreader_integrity));
                GlobalVariable.mSpcnLib.SpcnIcReaderIntegrity(mContext, mSpcnListener);

            } else {
                CommonUtil.closeProgressDialog();
                // A status value of "1" is shown as needing service; any other value is shown as
                // normal.
                String strStatus = (status.equals("1")) ? "AS 필요" : "정상";

                String resultMsg = "상태확인 성공\n" + getString(R.string.hw_status) + " : " + strStatus + "\n";
                resultMsg += getString(R.string.reader_name) + " : " + readerName + "\n";
                resultMsg += getString(R.string.reader_version) + " : " + readerVersion + "\n";
                resultMsg += getString(R.string.module_id) + " : " + serialNum + "\n";
                resultMsg += getString(R.string.available_TrMethod) + " : " + availableMethod + "\n";
                resultMsg += getString(R.string.tms_info) + " : " + tmsVersionInfo + "\n";

                CommonUtil.showAlertDialog(mContext, "IC리더기", resultMsg);
            }
        } else { //실패처리
            // On failure the stored name, version, module number and auth info are cleared.
            CommonUtil.closeProgressDialog();
            GlobalVariable.mSettingPreference.setIC_READER_NAME("");
            GlobalVariable.mSettingPreference.setIC_READER_VERSION("");
            GlobalVariable.mSettingPreference.setIC_READER_SERIAL_NUM("");
            GlobalVariable.mSettingPreference.setIC_READER_AUTH_INFO("");

            if (mFuncId == 404) {
                // The failed integrity record reads name and version after they were cleared
                // above, so it stores empty strings; the integrity flag is set to false.
                SpcnDbCommand.InsertIcReaderIntegrityToDb(mIntegrityType, GlobalVariable.mSettingPreference.getIC_READER_NAME(), GlobalVariable.mSettingPreference.getIC_READER_VERSION(), SpcnDbCommand.INTEGRITY_RESULT_FAIL);
                GlobalVariable.mSettingPreference.setIS_IC_READER_INTEGRITY(false);

                CommonUtil.showErrorDialog(mContext, "IC리더기 무결성검사 재시도 요망");
            } else {
                CommonUtil.showErrorDialog(mContext, "IC리더기 상태확인 실패");
            }
            // Clears the displayed reader name and version to match the cleared preferences.
            loadIcReaderAuthInfo("", "");
        }
    }

    /**
     * IC 리더기 시간설정 결과 처리
     * @param resultCode: 결과값 (cnt>0) 성공 처리
     * @param resultData: 받은 결과 데이터
     */
    private void receiveEventIcReaderSetTime(int resultCode, Object resultData) {
        // Closes the progress dialog, then reports success for any positive result code.
        CommonUtil.closeProgressDialog();

        if (resultCode > 0) {
            CommonUtil.showAlertDialog(mContext, "IC리더기", "시간설정 성공");
        } else {
            CommonUtil.showErrorDialog(mContext, "IC리더기 시간설정 실패");
        }
    }

    /**
     * IC 리더기 무결성 확인 결과 처리
     * @param resultCode: 결과값 (cnt>0) 성공 처리
     * @param resultData: 받은 결과 데이터
     */
    private void receiveEventIcReaderIntegrity(int resultCode, Object resultData) {
        // Records the result with mIntegrityType and the reader name and version saved by the
        // preceding status step, and stores the pass or fail flag.
        CommonUtil.closeProgressDialog();

        if (resultCode > 0) {
            SpcnDbCommand.InsertIcReaderIntegrityToDb(mIntegrityType, GlobalVariable.mSettingPreference.getIC_READER_NAME(), GlobalVariable.mSettingPreference.getIC_READER_VERSION(), SpcnDbCommand.INTEGRITY_RESULT_SUCCESS);
            GlobalVariable.mSettingPreference.setIS_IC_READER_INTEGRITY(true);

            CommonUtil.showAlertDialog(mContext, "IC리더기", "무결성 검사 성공" );
        } else {
            SpcnDbCommand.InsertIcReaderIntegrityToDb(mIntegrityType, GlobalVariable.mSettingPreference.getIC_READER_NAME(), GlobalVariable.mSettingPreference.getIC_READER_VERSION(), SpcnDbCommand.INTEGRITY_RESULT_FAIL);
            GlobalVariable.mSettingPreference.setIS_IC_READER_INTEGRITY(false);

            // A result code of -152 shows one failure message; every other non-positive code asks
            // for a retry.
            if (resultCode == -152){
                CommonUtil.showErrorDialog(mContext, "IC리더기 무결성검사 실패");
            } else {
                CommonUtil.showErrorDialog(mContext, "IC리더기 무결성검사 재시도 요망");
            }

        }
    }


    /**
     * SPCN EVENT 결과 리스너
     */
    private SpcnConstants.SpcnEventListener mSpcnListener = new SpcnConstants.SpcnEventListener() {
        // Shared callback for every request started in doStart and for the integrity request
        // started from the status handler. It dispatches on the function id the library returns.
        @Override
        public void onEventResultData(int funcId, int resultCode, Object resultData) {
            switch (funcId) {
                case 401: { //IC 리더기 초기화
                    receiveEventIcReaderInit(resultCode, resultData);
                    break;
                }
                case 405: { //IC 리더기 상태확인
                    receiveEventIcReaderStatus(resultCode, resultData);
                    break;
                }
                case 402: { //IC 리더기 시간설정
                    receiveEventIcReaderSetTime(resultCode, resultData);
                    break;
                }
                case 404: { //IC 리더기 무결성확인
                    receiveEventIcReaderIntegrity(resultCode, resultData);
                    break;
                }
                // An unexpected function id closes the progress dialog and shows the raw result
                // data.
                default:
                    CommonUtil.closeProgressDialog();
                    CommonUtil.showErrorDialog(mContext, "FuncId 오류\n" + resultData);
                    break;
            }
        }

        @Override
        public void onEventProgressMsg(String data) {
            // Progress text from the library replaces the progress dialog message.
            CommonUtil.updateProgressDialogMessage(data);
        }
    };
}
