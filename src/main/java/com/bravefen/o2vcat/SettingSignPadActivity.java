/*
 * Runs a settings screen for the signature pad: it lets the user pick the connection type, then a
 * port and baud rate, and set a timeout, and it runs info, signature and PIN tests. Settings are
 * read from and written to the "CONFIG" section through GlobalVariable.mSpcnLib and SpcnIni, and
 * loadOptions refreshes the labels from those stored values. Device calls are asynchronous: the
 * test and info methods pass the shared mSpcnListener to the library, which routes each result by
 * function id to a receiveEvent method that shows a dialog. The type must be set before a port can
 * be chosen, and choosing a port ends with a pad info query.
 */
package com.bravefen.o2vcat;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.bravefen.o2vcat.common.CommonUtil;
import com.bravefen.o2vcat.common.GlobalVariable;
import com.bravefen.o2vcat.dialog.CommonEditDialog;
import com.bravefen.o2vcat.dialog.CommonListDialog;
import com.bravefen.spcnandroidlib.common.SpcnConstants;
import com.bravefen.spcnandroidlib.common.SpcnIni;
import com.bravefen.spcnandroidlib.common.Usb.UsbSerialCls;

import java.util.List;

/**
 * Implements OnClickListener so that one onClick handles all seven rows registered in
 * initVariable.
 */
public class SettingSignPadActivity extends AppCompatActivity implements View.OnClickListener{

    private final String TAG = this.getClass().getSimpleName();

    /**
     * Set to this in onCreate and used for every dialog and library call.
     */
    private Context mContext = null;

    private int mSignPadType = 0;  // 1 : 키오스크 내장, 2 : 시리얼, 3 : USB
    /**
     * Holds the device or port picked in the first list dialog until the baud rate dialog stores
     * both values together. The serial and USB flows share it.
     */
    private String mSelectedSerialPort = "";

    /**
     * Passed as the card number for PIN tests and reused as the PAN when decrypting the returned
     * PIN block, so both calls see the same value.
     */
    private final String test_pin_cardno = "1234567890123456";

    private RelativeLayout rl_back_btn_layout;
    private RelativeLayout rl_signpad_type_layout;
    private TextView tv_signpad_type_value;

    private RelativeLayout rl_signpad_port_layout;
    private TextView tv_signpad_port_value;

    private LinearLayout ll_signpad_info_layout;

    private RelativeLayout rl_signpad_timeout_layout;
    private TextView tv_signpad_timeout_value;

    private LinearLayout ll_signpad_test_layout;
    private LinearLayout ll_signpad_pin_test_layout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initVariable, because its findViewById calls look views up
        // in this layout.
        setContentView(R.layout.activity_setting_signpad);

        mContext = this;

        initVariable();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void initVariable()
    {
        rl_back_btn_layout = findViewById(R.id.rl_back_btn_layout);
        rl_signpad_type_layout = findViewById(R.id.rl_signpad_type_layout);
        tv_signpad_type_value = findViewById(R.id.tv_signpad_type_value);
        rl_signpad_port_layout = findViewById(R.id.rl_signpad_port_layout);
        tv_signpad_port_value = findViewById(R.id.tv_signpad_port_value);
        ll_signpad_info_layout = findViewById(R.id.ll_signpad_info_layout);
        rl_signpad_timeout_layout = findViewById(R.id.rl_signpad_timeout_layout);
        tv_signpad_timeout_value = findViewById(R.id.tv_signpad_timeout_value);
        ll_signpad_test_layout = findViewById(R.id.ll_signpad_test_layout);
        ll_signpad_pin_test_layout = findViewById(R.id.ll_signpad_pin_test_layout);

        rl_back_btn_layout.setOnClickListener(this);
        rl_signpad_type_layout.setOnClickListener(this);
        rl_signpad_port_layout.setOnClickListener(this);
        ll_signpad_info_layout.setOnClickListener(this);
        rl_signpad_timeout_layout.setOnClickListener(this);
        ll_signpad_test_layout.setOnClickListener(this);
        ll_signpad_pin_test_layout.setOnClickListener(this);

        // Runs only after every view is bound, because it writes into the label views.
        loadOptions();
    }

    /**
     * Returns RESULT_OK with an empty extras bundle, so the caller gets a completion signal and no
     * data.
     */
    private void doFinish()
    {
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

        // Each registered id maps to one action. Any other id falls through and does nothing.
        switch (view.getId())
        {
            case R.id.rl_back_btn_layout :
                doFinish();
                break;

            case R.id.rl_signpad_type_layout :
                setSignPadType();
                break;

            case R.id.rl_signpad_port_layout :
                setSignPadPort();
                break;

            case R.id.ll_signpad_info_layout :
                doSignPadInfo();
                break;

            case R.id.rl_signpad_timeout_layout :
                setSignPadTimeout();
                break;

            case R.id.ll_signpad_test_layout :
                doSignPadTest();
                break;

            case R.id.ll_signpad_pin_test_layout :
                doPinPadTest();
                break;
        }
    }


    private void doPinPadTest()
    {
        // The type is read fresh from the INI rather than from mSignPadType, which is set only in
        // setSignPadPort.
        String signpadTypeStr = GlobalVariable.mSpcnLib.SpcnGetIni("CONFIG","SIGNPAD_TYPE");
        if(signpadTypeStr == null || signpadTypeStr.isEmpty()) {
            CommonUtil.showErrorDialog(mContext, "먼저 싸인패드 타입을 설정하세요.");
            return;
        }
        // parseInt throws NumberFormatException if the stored value is not numeric.
        int SIGNPAD_TYPE = Integer.parseInt(signpadTypeStr);

        // Serial (2) and USB (3) use the external pad and open a progress dialog, which func id
        // 603 closes in the listener. Any other type asks for the PIN on the kiosk screen. In both
        // cases the length passed is 4.
        if(SIGNPAD_TYPE == 2 || SIGNPAD_TYPE == 3)
        {
            CommonUtil.showProgressDialog(SettingSignPadActivity.this);
            GlobalVariable.mSpcnLib.SpcnSignPadPin(mContext, mSpcnListener, "비밀번호(4자리)", test_pin_cardno, 4);
        }else{
            GlobalVariable.mSpcnLib.SpcnKioskPin(mContext, mSpcnListener, "비밀번호", "비밀번호를 입력하세요(4자리)", test_pin_cardno, 4);
        }

    }

    private void doSignPadTest()
    {
        String signpadTypeStr = GlobalVariable.mSpcnLib.SpcnGetIni("CONFIG","SIGNPAD_TYPE");
        if(signpadTypeStr == null || signpadTypeStr.isEmpty()) {
            CommonUtil.showErrorDialog(mContext, "먼저 싸인패드 타입을 설정하세요.");
            return;
        }
        int SIGNPAD_TYPE = Integer.parseInt(signpadTypeStr);

        // Same split as the PIN test: serial or USB goes to the external pad, and any other stored
        // value, including 1, uses the kiosk screen.
        if(SIGNPAD_TYPE == 2 || SIGNPAD_TYPE == 3)
        {
            GlobalVariable.mSpcnLib.SpcnSignPadSign(mContext, mSpcnListener);
        }else{
            GlobalVariable.mSpcnLib.SpcnKioskSign(mContext, mSpcnListener);
        }
    }

    //Spcn keypad result event
    private SpcnConstants.SpcnEventListener mSpcnListener = new SpcnConstants.SpcnEventListener() {
        @Override
        public void onEventResultData(int nFuncId, int nResult, Object obj) {

            // Ids 301 and 602 both show a signature result. Ids 303 and 603 both decode a PIN
            // block, but only 603 closes the progress dialog. Id 605 carries pad info. Any other
            // id closes the progress dialog and shows obj as an error.
            switch (nFuncId) {
                case 301:
                case 602:
                    receiveEventSign(nResult, obj);
                    break;

                case 303:
                    receiveEventPinPadInfo(nResult, obj);
                    break;

                case 603:
                    CommonUtil.closeProgressDialog();
                    receiveEventPinPadInfo(nResult, obj);
                    break;

                case 605:
                    receiveEventSignPadInfo(nResult, obj);
                    break;

                default:
                    CommonUtil.closeProgressDialog();
                    CommonUtil.showErrorDialog(mContext, "FuncId 오류\n"+obj);
                    break;
            }
        }

        @Override
        public void onEventProgressMsg(String msg) {
            CommonUtil.updateProgressDialogMessage(msg);
        }
    };



    private void setSignPadType()
    {
            String title = getString(R.string.select_signpad);
            String[] items = getResources().getStringArray(R.array.signpad_type);

            new CommonListDialog(mContext, title, items) {

                @Override
                protected void onSelectedItem(int position) {

                    // List positions start at 0 and types start at 1, so position 0 gives type 1
                    // and position 2 gives type 3. The order of the signpad_type array must match
                    // these numbers.
                    int selectedType = position+1;

                    String preSettingType = GlobalVariable.mSpcnLib.SpcnGetIni("CONFIG", "SIGNPAD_TYPE");

                    // isEqual stays true only when a type is already stored and equals the
                    // selection. An empty stored value counts as a change.
                    boolean isEqual = true;
                    if(preSettingType == null || preSettingType.isEmpty()) {
                        isEqual = false;
                    }else{
                        if(selectedType != Integer.parseInt(preSettingType)) {
                            isEqual = false;
                        }
                    }

                    // 2 : signpad device
                    GlobalVariable.mSpcnLib.SpcnSetDeviceType(2, selectedType);

                    if(isEqual) return;

                    // On a change, the stored port and the cached model and version are cleared.
                    // For example, switching from 2 to 1 leaves no serial port set.
                    GlobalVariable.mSpcnLib.SpcnSetSignPadPortInfo("", "");

                    GlobalVariable.mSettingPreference.setSIGNPAD_MODEL_NAME("");
                    GlobalVariable.mSettingPreference.setSIGNPAD_VERSION_INFO("");

                    // setSignPadPort reads the type back from the INI, so SpcnSetDeviceType has to
                    // run before this call.
                    if(selectedType == 2 || selectedType == 3)
                    {
                        setSignPadPort();
                    }

                    loadOptions();

                }

                @Override
                protected void onCancelled() {
                }
            }.show();
    }

    private void setSignPadPort()
    {
        // Accepts only a stored type from 1 to 3 and caches it in mSignPadType. A missing value
        // or, for example, a stored "4" shows the error and stops.
        String signpadTypeStr = GlobalVariable.mSpcnLib.SpcnGetIni("CONFIG", "SIGNPAD_TYPE");

        boolean isSettingTypeError = false;

        if(signpadTypeStr == null || signpadTypeStr.isEmpty()) {
            isSettingTypeError = true;
        }else{
            int signpadType = Integer.parseInt(signpadTypeStr);
            if(signpadType > 0 && signpadType < 4){
                mSignPadType = signpadType;
            }else{
                isSettingTypeError = true;
            }
        }

        if(isSettingTypeError)
        {
            CommonUtil.showErrorDialog(mContext, "먼저 싸인패드 타입을 설정하세요.");
            return;
        }

        // Type 1 has no port to choose, so nothing happens for it.
        switch ( mSignPadType )
        {
            case 2:	//시리얼 싸인패드 (포트번호 리스트 팝업 & 설정)

                showSerialListDialog();

                break;

            case 3:	//USB 싸인패드 (장치 리스트 팝업 & 설정)

                showUsbListDialog();

                break;

            case 1:	//내장 싸인패드

                break;
        }
    }

    private void showUsbListDialog()
    {
        // Device names come from the USB serial helper. An empty list produces an empty selection
        // dialog.
        UsbSerialCls usbSerial = UsbSerialCls.getInstance(this);
        List<String> listDevice = usbSerial.getDeviceList();

        new CommonListDialog(mContext, "장치선택", listDevice.toArray(new String[listDevice.size()])) {

            @Override
            protected void onSelectedItem(int position) {

                // position indexes the same listDevice that filled the dialog, which the anonymous
                // class captures.
                mSelectedSerialPort = listDevice.get(position);

                new CommonListDialog(SettingSignPadActivity.this.mContext, "통신속도", GlobalVariable.APEXA_SERIAL_BAUDRATE_LIST) {

                    @Override
                    protected void onSelectedItem(int position) {

                        // Port and baud rate are stored together. The label is then reloaded and
                        // the pad queried, so a wrong choice shows up at once as an info failure.
                        GlobalVariable.mSpcnLib.SpcnSetSignPadPortInfo(mSelectedSerialPort, GlobalVariable.APEXA_SERIAL_BAUDRATE_LIST[position]);

                        loadSignPadPort();

                        doSignPadInfo();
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

    private void showSerialListDialog()
    {
        // Follows the same two-step flow as the USB list, but draws from the fixed port list.
        new CommonListDialog(mContext, "포트번호", GlobalVariable.APEXA_SERIAL_PORT_LIST) {

            @Override
            protected void onSelectedItem(int position) {

                mSelectedSerialPort = GlobalVariable.APEXA_SERIAL_PORT_LIST[position];

                new CommonListDialog(SettingSignPadActivity.this.mContext, "통신속도", GlobalVariable.APEXA_SERIAL_BAUDRATE_LIST) {

                    @Override
                    protected void onSelectedItem(int position) {

                        GlobalVariable.mSpcnLib.SpcnSetSignPadPortInfo(mSelectedSerialPort, GlobalVariable.APEXA_SERIAL_BAUDRATE_LIST[position]);

                        loadSignPadPort();

                        doSignPadInfo();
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

    private void doSignPadInfo()
    {
        // The progress dialog opened here is closed in receiveEventSignPadInfo, on both success
        // and failure.
        CommonUtil.showProgressDialog(mContext);
        CommonUtil.updateProgressDialogMessage("싸인패드 정보 확인");

        GlobalVariable.mSpcnLib.SpcnGetSignPadInfo(mContext, mSpcnListener);
    }

    private void setSignPadTimeout()
    {
        // The current value is pre-filled, and the input is limited to the numeric keyboard.
        String signpadTimeoutStr = SpcnIni.read("CONFIG", "SIGNPAD_TIMEOUT");

        new CommonEditDialog(mContext, "싸인패드 TIMEOUT 설정", signpadTimeoutStr, InputType.TYPE_CLASS_NUMBER, "5 ~ 30 (초)") {

            @Override
            public void onOkButtonClick(String editValue) {

                // editValue is written as entered. The 5 to 30 second range appears only as the
                // dialog hint.
                SpcnIni.write("CONFIG", "SIGNPAD_TIMEOUT", editValue);

                loadSignPadTimeout();
            }

            @Override
            public void onCloseButtonClick() {
            }
        }.show();
    }

    /**
     * Besides the text, loadSignPadPort also sets whether the info row is visible.
     */
    private void loadOptions()
    {
        loadSignPadType();

        loadSignPadPort();

        loadSignPadTimeout();
    }

    private void loadSignPadType()
    {
        String signpadTypeStr = GlobalVariable.mSpcnLib.SpcnGetIni("CONFIG", "SIGNPAD_TYPE");

        if(signpadTypeStr == null || signpadTypeStr.isEmpty()) {
            tv_signpad_type_value.setText("");
        }else{
            int signpadType = Integer.parseInt(signpadTypeStr);
            switch (signpadType)
            {
                case 1:
                    tv_signpad_type_value.setText("키오스크");
                    break;

                case 2:
                    tv_signpad_type_value.setText("시리얼");
                    break;

                case 3:
                    tv_signpad_type_value.setText("USB");
                    break;

                default:
                    tv_signpad_type_value.setText("");
                    break;
            }
        }
    }

    private void loadSignPadPort()
    {
        String signpadTypeStr = GlobalVariable.mSpcnLib.SpcnGetIni("CONFIG", "SIGNPAD_TYPE");

        if(signpadTypeStr == null || signpadTypeStr.isEmpty()) {
            tv_signpad_port_value.setText("");
        }else{
            int signpadType = Integer.parseInt(signpadTypeStr);

            String port = "";
            String baudrate = "";

            switch (signpadType)
            {
                // The kiosk type has no external pad to query, so the info row is hidden.
                case 1:

                    tv_signpad_port_value.setText("화면 터치 입력");
                    ll_signpad_info_layout.setVisibility(View.GONE);

                    break;

                case 2:
                case 3:

                    port = GlobalVariable.mSpcnLib.SpcnGetIni("CONFIG", "SIGNPAD_SERIAL_PORT");
                    baudrate = GlobalVariable.mSpcnLib.SpcnGetIni("CONFIG", "SIGNPAD_SERIAL_BAUDRATE");

                    // The info row is shown only when both port and baud rate are stored. For
                    // example, a stored port with an empty baud rate gives a blank label and a
                    // hidden row.
                    if(!port.isEmpty() && !baudrate.isEmpty()) {
                        tv_signpad_port_value.setText(port + " / " + baudrate);

                        ll_signpad_info_layout.setVisibility(View.VISIBLE);
                    }else{
                        tv_signpad_port_value.setText("");
                        ll_signpad_info_layout.setVisibility(View.GONE);
                    }

                    break;

                default:
                    tv_signpad_port_value.setText("");
                    ll_signpad_info_layout.setVisibility(View.GONE);
                    break;
            }
        }
    }

    private void loadSignPadTimeout()
    {
        String signpadTimeoutStr = SpcnIni.read("CONFIG", "SIGNPAD_TIMEOUT");
        // Shows the stored value with a seconds suffix appended.
        tv_signpad_timeout_value.setText(signpadTimeoutStr+" 초");
    }

    private void receiveEventSign(int nResult, Object obj)
    {
        // A positive nResult means success, and obj is then cast to String and shown as the
        // result.
        if (nResult > 0)
        {
            CommonUtil.showAlertDialog(SettingSignPadActivity.this, "서명 테스트 결과", (String)obj);
        }
        else
        {
            CommonUtil.showAlertDialog(SettingSignPadActivity.this, "서명 테스트 결과", "테스트 실패, 점검 필요");
        }
    }

    private void receiveEventPinPadInfo(int nResult, Object obj)
    {
        if (nResult > 0)
        {
            // The received string's bytes are the PIN block, decrypted with the same test PAN into
            // a 100-byte buffer. The dialog shows the first nResult characters received and the
            // whole buffer as a string.
            byte[] pin_block = ((String)obj).getBytes();
            String pan = test_pin_cardno;
            byte[] plain_pin = new byte[100];
            GlobalVariable.mSpcnLib.SpcnDecryptPinBlock(plain_pin, pin_block, pan.getBytes());
            CommonUtil.showAlertDialog(SettingSignPadActivity.this, "비밀번호 테스트 결과", String.format("received = %s\ndecrypted pin = %s", ((String)obj).substring(0, nResult), new String(plain_pin)));
        }
        else
        {
            CommonUtil.showAlertDialog(SettingSignPadActivity.this, "비밀번호 테스트 결과", "테스트 실패, 점검 필요");
        }
    }

    private void receiveEventSignPadInfo(int nResult, Object obj)
    {
        // Closing first means the progress dialog from doSignPadInfo is dismissed on either
        // branch.
        CommonUtil.closeProgressDialog();

        String msg = "";
        if (nResult > 0)
        {
            // Reads a fixed-width record: model in 0–9, firmware in 10–29, app in 30–59, RF in
            // 60–89, serial in 90–119, and a one-character POS type at 120. The record needs at
            // least 121 characters, or substring throws StringIndexOutOfBoundsException. Each
            // field is trimmed of padding.
            String data = String.valueOf(obj);
            String signpad_name = data.substring(0, 10).trim();
            String s_version = data.substring(10, 30).trim();
            String a_version = data.substring(30, 60).trim();
            String r_version = data.substring(60, 90).trim();
            String i_number = data.substring(90, 120).trim();
            String keyExchType = data.substring(120, 121).trim();

            msg = "정보확인 성공\n\n";
            msg += "모델명 : "+ signpad_name +"\n";
            msg += "펌웨어버전 : "+ s_version +"\n";
            msg += "App버전 : "+ a_version +"\n";
            msg += "RF버전 : "+ r_version +"\n";
            msg += "시리얼번호 : "+ i_number +"\n";
            // The single character is parsed, so "3" becomes 3 and is named by getSignPadPosType.
            // A non-digit throws before the append, which leaves msg without this line.
            try {
                msg += "POS연동타입 : "+ keyExchType + " ("+getSignPadPosType(Integer.parseInt(keyExchType))+")";
            } catch (NumberFormatException e) {
                // non-numeric POS type: line is omitted
            }

            // Only model and firmware version are stored, and the failure branch clears them, so
            // the preference always reflects the last query.
            GlobalVariable.mSettingPreference.setSIGNPAD_MODEL_NAME(signpad_name);
            GlobalVariable.mSettingPreference.setSIGNPAD_VERSION_INFO(s_version);

            CommonUtil.showAlertDialog(mContext, "싸인패드", msg);
        }
        else
        {
            GlobalVariable.mSettingPreference.setSIGNPAD_MODEL_NAME("");
            GlobalVariable.mSettingPreference.setSIGNPAD_VERSION_INFO("");

            // The error dialog includes the raw nResult code.
            CommonUtil.showErrorDialog(mContext, "싸인패드 정보확인 실패 ["+String.valueOf(nResult)+"]");
        }
    }

    /**
     * Maps codes 1 to 5 to display names and anything else to an empty string. For example, code 7
     * renders as "7 ()".
     */
    private String getSignPadPosType(int signPadPosType)
    {
        switch (signPadPosType) {
            case 1 : return "팜체크";
            case 2 : return "베리폰사인패드";
            case 3 : return "SCSPro";
            case 4 : return "대합";
            case 5 : return "신흥정밀";
            default : return "";
        }
    }

}
