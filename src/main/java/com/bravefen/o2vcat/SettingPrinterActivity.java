/*
 * Settings screen for choosing how the receipt printer is reached (serial port, USB device or
 * TCP/IP address) and for sending a test print. Each choice is stored as two CONFIG entries,
 * PRINTER_SERIAL_PORT and PRINTER_SERIAL_BAUDRATE, through the shared GlobalVariable.mSpcnLib.
 * After every change, loadPrinterPort reads them back to refresh the shown value. A test print
 * reads the same two entries and hands them, with a built byte string, to SpcnPrint. The outcome
 * comes back through mSpcnListener, which sends funcId 503 to receiveEventPrint.
 */
package com.bravefen.o2vcat;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.NetworkOnMainThreadException;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.bravefen.o2vcat.common.CommonUtil;
import com.bravefen.o2vcat.common.GlobalVariable;
import com.bravefen.o2vcat.dialog.CommonListDialog;
import com.bravefen.o2vcat.dialog.IpPortInputDialog;
import com.bravefen.spcnandroidlib.common.SpcnConstants;
import com.bravefen.spcnandroidlib.common.Usb.UsbSerialCls;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;
import java.util.Objects;

public class SettingPrinterActivity extends AppCompatActivity implements View.OnClickListener {
    private final String TAG = this.getClass().getSimpleName();
    private Context mContext = null;

    // Layout
    private RelativeLayout rl_back_btn_layout;
    private RelativeLayout rl_printer_port_layout;
    private TextView tv_printer_port_value;
    private RelativeLayout rl_print_test_layout;

    /**
     * Holds the port or device picked in the first dialog until a baud rate is picked in the
     * second. Only then are both written, so cancelling the baud dialog leaves the stored config
     * unchanged.
     */
    private String mSelectedSerialPort = "";
    private boolean mIsConnectedPrinter = false;

    /**
     * Only funcId 503 is handled as a print result. Any other id closes the progress dialog and
     * shows an error carrying info.
     */
    private SpcnConstants.SpcnEventListener mSpcnListener = new SpcnConstants.SpcnEventListener() {
        @Override
        public void onEventResultData(int funcId, int result, Object info) {
            switch (funcId) {
                case 503:   // print result
                    receiveEventPrint(result, info);
                    break;

                default:
                    CommonUtil.closeProgressDialog();
                    CommonUtil.showErrorDialog(mContext, "FuncId 오류\n" + info);
                    return;
            }
        }

        @Override
        public void onEventProgressMsg(String progressMsg) {
            // Progress text goes to the shared progress dialog, which receiveEventPrint or the
            // error branch above closes.
            CommonUtil.updateProgressDialogMessage(progressMsg);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_printer);

        // Set before initVariable because the dialogs and the listener all use mContext.
        mContext = this;

        initVariable();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Binds the views and their click handlers, then loads the stored options so the screen shows
     * the saved port as soon as it opens.
     */
    private void initVariable() {
        rl_back_btn_layout = (RelativeLayout) findViewById(R.id.rl_back_btn_layout);
        rl_printer_port_layout = (RelativeLayout) findViewById(R.id.rl_printer_port_layout);
        tv_printer_port_value = (TextView) findViewById(R.id.tv_printer_port_value);
        rl_print_test_layout = (RelativeLayout) findViewById(R.id.rl_print_test_layout);

        rl_back_btn_layout.setOnClickListener(this);
        rl_printer_port_layout.setOnClickListener(this);
        rl_print_test_layout.setOnClickListener(this);

        loadOptions();
    }

    private void doFinish() {
        // The caller receives RESULT_OK with an empty extras bundle.
        Bundle params = new Bundle();
        Intent intent = new Intent();
        intent.putExtras(params);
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
        switch (view.getId()) {
            case R.id.rl_back_btn_layout:
                doFinish();
                break;

            case R.id.rl_printer_port_layout:
                setPrinterPort();
                break;

            case R.id.rl_print_test_layout:
                doPrint(getTestPrintMsg());
        }
    }

    /**
     * Port and baud are read from config at print time, so the latest saved choice is used. For a
     * TCP entry the baud value is whatever was stored with it.
     */
    private void doPrint(String printMsg) {
        String printerPort = GlobalVariable.mSpcnLib.SpcnGetIni("CONFIG", "PRINTER_SERIAL_PORT");
        String printerBaudrate = GlobalVariable.mSpcnLib.SpcnGetIni("CONFIG", "PRINTER_SERIAL_BAUDRATE");

        GlobalVariable.mSpcnLib.SpcnPrint(mContext, mSpcnListener, printerPort, printerBaudrate, printMsg);
    }

    public static boolean isIPAddress(String ipAddress){
        try {
            InetAddress inetAddress = InetAddress.getByName(ipAddress);
            String addressIp = inetAddress.getHostAddress();
            return addressIp.equals(ipAddress);
        } catch (UnknownHostException | NetworkOnMainThreadException e) {
            // Input that needs a name lookup is not a numeric address.
            return false;
        }
    }

    private String getTestPrintMsg() {
        // Number of blank lines fed before the cut command, so the last text clears the cutter.
        int LF_count = 5;   // feed 줄수

        // The receipt starts with the printer init bytes, and each CommonUtil helper returns text
        // that is appended in print order.
        String sPrint = new String(new byte[] { 0x1b, 0x40 });   // 프린터 초기화
        sPrint += CommonUtil.getPrintTextOneLine(1, 48, "[프린트 테스트]");
        sPrint += CommonUtil.getLineFeed(1);
        sPrint += CommonUtil.getPrintTextLeftnRight("120-00-00000", "02-1234-5678");
        sPrint += CommonUtil.getFillPrintText("-"); // '-'문자로 채워서 줄구분선 만들기
        sPrint += CommonUtil.getPrintTextLeftnRight("거래일시", "2020-01-01 12:12:12");

        sPrint += CommonUtil.getPrintTextLeftnRight("발 급 사", "비씨카드");
        sPrint += CommonUtil.getPrintTextLeftnRight("매 입 사", "비씨카드");
        sPrint += CommonUtil.getPrintTextLeftnRight("승인번호", "1234567890");
        sPrint += CommonUtil.getPrintTextLeftnRight("가맹번호", "0987654321");

        sPrint += CommonUtil.getFillPrintText("-"); // '-'문자로 채워서 줄구분선 만들기
        sPrint += CommonUtil.getPrintTextLeftnRight("판매금액", "1,004원");
        sPrint += CommonUtil.getPrintTextLeftnRight("부 가 세", "0원");
        sPrint += CommonUtil.getPrintTextLeftnRight("봉 사 료", "0원");
        sPrint += CommonUtil.getPrintTextLeftnRight("합    계", "1,004원");

        sPrint += CommonUtil.getLineFeed(LF_count);
        // Sent last, after the line feeds, so the cut falls below the printed text.
        sPrint += new String(new byte[]{0x1b, 0x69});// feed 하고 cutter
        return sPrint;
    }

    private void setPrinterPort() {
        // The chosen entry is matched by its text, so entries in PRINTER_COM_TYPE_LIST must equal
        // these case labels exactly. An entry that matches none does nothing.
        new CommonListDialog(mContext, "장치 타입", GlobalVariable.PRINTER_COM_TYPE_LIST) {
            @Override
            protected void onSelectedItem(int position) {
                switch (GlobalVariable.PRINTER_COM_TYPE_LIST[position]) {
                    case "SERIAL":
                        showSerialListDialog();
                        break;

                    case "USB":
                        showUsbListDialog();
                        break;

                    case "TCP/IP":
                        IpPortInputDialog.OnConnectionInputListener listener = (ip, port) -> {
                            // 입력한 IP가 맞는지 확인한다.
                            if (isIPAddress(ip)) {
                                GlobalVariable.mSpcnLib.SpcnSetIni("CONFIG", "PRINTER_SERIAL_PORT", "TCP" + ip + ":" + port);
                                GlobalVariable.mSpcnLib.SpcnSetIni("CONFIG", "PRINTER_SERIAL_BAUDRATE", GlobalVariable.APEXA_SERIAL_BAUDRATE_LIST[0]);
                                loadPrinterPort();
                            } else {
                                CommonUtil.showAlertDialog(mContext, "IP 오류", "IP형식이 잘못되었습니다.");
                            }
                        };
                        IpPortInputDialog.show(mContext, listener);
                        break;

                    case "초기화":
                        clearPrinterPort();
                        break;
                }
            }

            @Override
            protected void onCancelled() {
            }
        }.show();
    }

    private void showUsbListDialog() {
        // The device list is read once when the dialog opens. The selected position indexes that
        // same captured devList, so the saved name matches what was shown. With no devices the
        // dialog lists nothing.
        UsbSerialCls usbSerial = UsbSerialCls.getInstance(this);
        List<String> devList = usbSerial.getDeviceList();
        new CommonListDialog(mContext, "장치선택", devList.toArray(new String[devList.size()])) {
            @Override
            protected void onSelectedItem(int position) {

                mSelectedSerialPort = devList.get(position);

                new CommonListDialog(mContext, "통신속도", GlobalVariable.APEXA_SERIAL_BAUDRATE_LIST) {
                    @Override
                    protected void onSelectedItem(int position) {
                        // The port and baud are written together only after both dialogs succeed,
                        // then the display is refreshed.
                        GlobalVariable.mSpcnLib.SpcnSetIni("CONFIG", "PRINTER_SERIAL_PORT", mSelectedSerialPort);
                        GlobalVariable.mSpcnLib.SpcnSetIni("CONFIG", "PRINTER_SERIAL_BAUDRATE", GlobalVariable.APEXA_SERIAL_BAUDRATE_LIST[position]);
                        loadPrinterPort();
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

    private void showSerialListDialog() {
        // Same two-step flow as USB, but the ports come from the fixed APEXA_SERIAL_PORT_LIST.
        new CommonListDialog(mContext, "포트번호", GlobalVariable.APEXA_SERIAL_PORT_LIST) {
            @Override
            protected void onSelectedItem(int position) {
                mSelectedSerialPort = GlobalVariable.APEXA_SERIAL_PORT_LIST[position];

                new CommonListDialog(mContext, "통신속도", GlobalVariable.APEXA_SERIAL_BAUDRATE_LIST) {
                    @Override
                    protected void onSelectedItem(int position) {
                        GlobalVariable.mSpcnLib.SpcnSetIni("CONFIG", "PRINTER_SERIAL_PORT", mSelectedSerialPort);
                        GlobalVariable.mSpcnLib.SpcnSetIni("CONFIG", "PRINTER_SERIAL_BAUDRATE", GlobalVariable.APEXA_SERIAL_BAUDRATE_LIST[position]);
                        loadPrinterPort();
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

    private void loadOptions() {
        loadPrinterPort();
    }

    private void clearPrinterPort() {
        // Emptying both entries makes loadPrinterPort show a blank value.
        GlobalVariable.mSpcnLib.SpcnSetIni("CONFIG", "PRINTER_SERIAL_PORT", "");
        GlobalVariable.mSpcnLib.SpcnSetIni("CONFIG", "PRINTER_SERIAL_BAUDRATE", "");
        loadPrinterPort();
    }

    /**
     * A TCP entry is shown as stored. Otherwise the port and baud are both required: port P with
     * baud B shows "P / B", and if either is empty the field is cleared.
     */
    private void loadPrinterPort() {
        String printerPort = GlobalVariable.mSpcnLib.SpcnGetIni("CONFIG", "PRINTER_SERIAL_PORT");

        if (printerPort.startsWith("TCP")) {
            tv_printer_port_value.setText(printerPort);
        } else {
            String printerBaudrate = GlobalVariable.mSpcnLib.SpcnGetIni("CONFIG", "PRINTER_SERIAL_BAUDRATE");

            if (printerPort.equals("") || Objects.equals(printerBaudrate, "")) {
                tv_printer_port_value.setText("");
            } else {
                tv_printer_port_value.setText(printerPort + " / " + printerBaudrate);
            }
        }
    }

    private void receiveEventPrint(int newRet, Object info) {
        CommonUtil.closeProgressDialog();

        // A result above zero counts as success. Zero or negative shows the code and info, for
        // example -3 gives "오류 코드 : -3". String.valueOf prints a null info as "null".
        if (newRet > 0) {
            CommonUtil.showToastMsg(mContext, "출력 완료");
        } else {
            CommonUtil.showErrorDialog(mContext, "출력 실패\n" + String.format("오류 코드 : %d\n오류 메시지 : %s", newRet, String.valueOf(info)));
        }
    }
}
