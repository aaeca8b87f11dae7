/*
 * Lets the user pick a barcode scanner type and, for the serial type, a port and baud rate, all
 * saved through GlobalVariable.mSettingPreference. onCreate binds the views in initVariable, which
 * ends with loadOptions so the labels show the stored values before any click. Each click goes
 * through onClick to a list dialog. The dialog's selection callback writes the preference and then
 * re-reads it through the load methods, so the screen is redrawn from storage rather than from the
 * dialog. Choosing a port takes two dialogs in a row, and the chosen port is held in a field until
 * a baud rate is picked.
 */
package com.bravefen.o2vcat;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.bravefen.o2vcat.common.GlobalVariable;
import com.bravefen.o2vcat.dialog.CommonListDialog;

public class SettingBarcodeScannerActivity extends AppCompatActivity implements View.OnClickListener {
    private final String TAG = getClass().getSimpleName();
    private Context mContext = null;

    private RelativeLayout rl_back_btn_layout,
            rl_barcode_scanner_type_layout;
    private TextView tv_barcode_scanner_type_value;
    private LinearLayout ll_barcode_scanner_port_layout;
    private TextView tv_barcode_scanner_port_value;

    /**
     * Holds the port picked in the first serial dialog until the baud-rate dialog saves it. It
     * stays set even if that second dialog is cancelled.
     */
    private String mSelectedSerialPort = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_barcode_scanner);

        mContext = this;
        initVariable();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void initVariable() {
        rl_back_btn_layout = findViewById(R.id.rl_back_btn_layout);
        rl_barcode_scanner_type_layout = findViewById(R.id.rl_barcode_scanner_type_layout);
        tv_barcode_scanner_type_value = findViewById(R.id.tv_barcode_scanner_type_value);
        ll_barcode_scanner_port_layout = findViewById(R.id.ll_barcode_scanner_port_layout);
        tv_barcode_scanner_port_value = findViewById(R.id.tv_barcode_scanner_port_value);

        rl_back_btn_layout.setOnClickListener(this);
        rl_barcode_scanner_type_layout.setOnClickListener(this);
        ll_barcode_scanner_port_layout.setOnClickListener(this);

        loadOptions();
    }

    /**
     * Returns RESULT_OK with an empty extras bundle and then closes. No choice travels in the
     * result, because every choice is already saved to preferences.
     */
    private void doFinish() {
        Intent resultIntent = new Intent();
        Bundle bundle = new Bundle();

        resultIntent.putExtras(bundle);
        setResult(RESULT_OK, resultIntent);

        finish();
    }

    @Override
    public void onBackPressed() {
        doFinish();
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()) {

            case R.id.rl_back_btn_layout :
                doFinish();
                break;

            case R.id.rl_barcode_scanner_type_layout :
                setBarcodeScannerType();
                break;

            case R.id.ll_barcode_scanner_port_layout :
                setBarcodeScannerPort();
                break;
        }
    }

    private void setBarcodeScannerType() {
        String title = getString(R.string.select_barcode_scanner);
        String[] content = getResources().getStringArray(R.array.barcode_scanner_type);

        CommonListDialog dialog = new CommonListDialog(mContext, title, content) {
            @Override
            protected void onSelectedItem(int position) {
                boolean changedItem = false;

                // This comparison has to run before setBARCODE_TYPE overwrites the stored type.
                // Picking the same entry again keeps the saved port and baud rate.
                if(position != GlobalVariable.mSettingPreference.getBARCODE_TYPE())
                    changedItem = true;

                GlobalVariable.mSettingPreference.setBARCODE_TYPE(position);

                // A different scanner type invalidates the stored port settings
                if(changedItem) {
                    GlobalVariable.mSettingPreference.setBARCODE_PORT("");
                    GlobalVariable.mSettingPreference.setBARCODE_BAUDRATE("");
                }

                // Both labels are refreshed because a type change can show or hide the port row,
                // and its stored values may just have been cleared.
                loadOptions();
            }

            @Override
            protected void onCancelled() {
            }
        };

        dialog.show();
    }

    private void setBarcodeScannerPort() {
        showSerialListDialog();
    }

    /**
     * Nothing reaches preferences until both choices are made. Cancelling either dialog leaves the
     * stored port and baud rate as they were.
     */
    private void showSerialListDialog() {
        CommonListDialog dialog = new CommonListDialog(mContext, "포트번호", GlobalVariable.APEXA_SERIAL_PORT_LIST) {
            @Override
            protected void onSelectedItem(int position) {
                mSelectedSerialPort = GlobalVariable.APEXA_SERIAL_PORT_LIST[position];

                // This dialog opens from inside the port callback, so the baud-rate list appears
                // only after a port is chosen. Its position parameter shadows the outer one and
                // indexes APEXA_SERIAL_BAUDRATE_LIST.
                CommonListDialog dialog = new CommonListDialog(mContext, "통신속도", GlobalVariable.APEXA_SERIAL_BAUDRATE_LIST) {
                    @Override
                    protected void onSelectedItem(int position) {
                        GlobalVariable.mSettingPreference.setBARCODE_PORT(mSelectedSerialPort); //Set selected port
                        GlobalVariable.mSettingPreference.setBARCODE_BAUDRATE(GlobalVariable.APEXA_SERIAL_BAUDRATE_LIST[position]); //Set selected baudrate

                        // Only the port label is refreshed, because this flow does not change the
                        // type.
                        loadBarcodeScannerPort();
                    }

                    @Override
                    protected void onCancelled() {

                    }
                };

                dialog.show();
            }

            @Override
            protected void onCancelled() {
            }
        };

        dialog.show();
    }

    private void loadOptions() {
        loadBarcodeScannerType();
        loadBarcodeScannerPort();
    }

    private void loadBarcodeScannerType() {
        int type = GlobalVariable.mSettingPreference.getBARCODE_TYPE();
        String[] barcodeTypeArray = getResources().getStringArray(R.array.barcode_scanner_type);
        // The stored type is used directly as an array index, so it must lie within the
        // barcode_scanner_type resource array or this line throws.
        tv_barcode_scanner_type_value.setText(barcodeTypeArray[type]);

        // Type 0 hides the port row, and any other type shows it.
        if(type == 0)
            ll_barcode_scanner_port_layout.setVisibility(View.GONE);
        else
            ll_barcode_scanner_port_layout.setVisibility(View.VISIBLE);
    }

    private void loadBarcodeScannerPort() {
        // Only type 1 updates the label; for any other type the text is left as it was. If either
        // value is empty the label is blanked, otherwise port "A" with baud rate "B" shows as "A /
        // B".
        if(GlobalVariable.mSettingPreference.getBARCODE_TYPE() == 1) {
            String port = GlobalVariable.mSettingPreference.getBARCODE_PORT();
            String baudrate = GlobalVariable.mSettingPreference.getBARCODE_BAUDRATE();
            if("".equals(port) || "".equals(baudrate)) {
                tv_barcode_scanner_port_value.setText("");
            }
            else {
                tv_barcode_scanner_port_value.setText(port + " / " + baudrate);
            }
        }
    }
}
