/*
 * Settings menu that routes to one screen per category. initVariable binds each category row and
 * the back row to this activity as click listener, and onClick picks the target by view id and
 * calls a show method that logs the click through CommonUtil.WriteLog and starts that screen.
 * Seven screens are started for a result with request codes between 201 and 208, while external
 * equipment uses plain startActivity. This class does not override onActivityResult, so those
 * results go to the default handling. The back key and the back row both finish with RESULT_OK and
 * an empty extras bundle.
 */
package com.bravefen.o2vcat;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.bravefen.o2vcat.common.CommonUtil;

public class SettingActivity extends AppCompatActivity implements View.OnClickListener {
    private final String TAG = getClass().getSimpleName();
    private RelativeLayout rl_back_layout;
    private LinearLayout ll_general_setting_layout;
    private LinearLayout ll_icreader_setting_layout;
    private LinearLayout ll_signpad_setting_layout;
    private LinearLayout ll_rf_setting_layout;
    private LinearLayout ll_external_equipment_setting_layout;
    private LinearLayout ll_barcode_scanner_setting_layout;
    private LinearLayout ll_printer_setting_layout;
    private LinearLayout ll_design_setting_layout;
    private Context mContext = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        mContext = this;
        // Must follow setContentView, since every findViewById in initVariable reads the layout
        // set just above.
        initVariable();
    }

    private void initVariable() {
        // Each lookup expects its id in activity_setting; a missing id gives null and the
        // setOnClickListener call below then throws NullPointerException.
        rl_back_layout = findViewById(R.id.rl_back_btn_layout);
        ll_general_setting_layout = findViewById(R.id.ll_general_setting_layout);
        ll_icreader_setting_layout = findViewById(R.id.ll_icreader_setting_layout);
        ll_signpad_setting_layout = findViewById(R.id.ll_signpad_setting_layout);
        ll_rf_setting_layout = findViewById(R.id.ll_rf_setting_layout);
        ll_external_equipment_setting_layout = findViewById(R.id.ll_external_equipment_setting_layout);
        ll_barcode_scanner_setting_layout = findViewById(R.id.ll_barcode_scanner_setting_layout);
        ll_printer_setting_layout = findViewById(R.id.ll_printer_setting_layout);
        ll_design_setting_layout = findViewById(R.id.ll_design_setting_layout);

        // set buttons' listener
        rl_back_layout.setOnClickListener(this);
        // Every row shares this one listener, so onClick has to tell rows apart by view id.
        ll_general_setting_layout.setOnClickListener(this);
        ll_icreader_setting_layout.setOnClickListener(this);
        ll_signpad_setting_layout.setOnClickListener(this);
        ll_rf_setting_layout.setOnClickListener(this);
        ll_external_equipment_setting_layout.setOnClickListener(this);
        ll_barcode_scanner_setting_layout.setOnClickListener(this);
        ll_printer_setting_layout.setOnClickListener(this);
        ll_design_setting_layout.setOnClickListener(this);

        // The barcode row is hidden, so its onClick case cannot be reached by tapping, and the
        // printer row is forced visible whatever the layout says.
        ll_barcode_scanner_setting_layout.setVisibility(View.GONE);
        ll_printer_setting_layout.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /*
     *   현 액티비티 강제 종료 처리
     */
    private void doFinish() {
        // The extras hold an empty bundle, so the caller gets RESULT_OK and no data.
        Intent it = new Intent();
        Bundle bundle = new Bundle();
        it.putExtras(bundle);
        setResult(RESULT_OK, it);
        finish();
    }

    @Override
    public void onBackPressed() {
        // Sets the result before the default back handling, so the caller sees RESULT_OK instead
        // of the default RESULT_CANCELED.
        doFinish();
        super.onBackPressed();
    }
    /*
     *   버튼 클릭 처리
     */
    public void onClick(View v) {
        // Ids not listed, such as any other view later given this listener, fall through and do
        // nothing.
        switch (v.getId()) {
            // The back row takes the same path as the back key, returning RESULT_OK.
            case R.id.rl_back_btn_layout:
                doFinish();
                break;
            case R.id.ll_general_setting_layout:
                showGeneralSettingActivity();
                break;
            case R.id.ll_icreader_setting_layout:
                showIcReaderSettingActivity();
                break;
            case R.id.ll_signpad_setting_layout:
                showSignPadSettingActivity();
                break;
            case R.id.ll_external_equipment_setting_layout:
                showExteranlEquipmentSettingActivity();
                break;
            case R.id.ll_rf_setting_layout:
                showRfSettingActivity();
                break;
            case R.id.ll_barcode_scanner_setting_layout:
                showBarcodeScannerActivity();
                break;
            case R.id.ll_printer_setting_layout:
                showPrinterSettingActivity();
                break;
            case R.id.ll_design_setting_layout:
                showDesignSettingActivity();
                break;
        }
    }

    /**
     * Started with plain startActivity, so no request code is tied to this screen, unlike the
     * other categories.
     */
    private void showExteranlEquipmentSettingActivity() {
        CommonUtil.WriteLog(1, 0, "Click external_equipment_setting");
        Intent intent = new Intent(this, ExternalEquipmentActivity.class);
        startActivity(intent);
    }

    private void showGeneralSettingActivity() {
        CommonUtil.WriteLog(1, 0, "Click General Setting");

        // The bundle is empty, so the settings screen receives no input extras.
        Bundle bundle = new Bundle();
        Intent it = new Intent(this, SettingGeneralActivity.class);
        it.putExtras(bundle);
        // Request code 201 marks the general screen; the methods below use 202 to 208 for the
        // other categories.
        startActivityForResult(it, 201);
    }

    private void showIcReaderSettingActivity() {
        CommonUtil.WriteLog(1, 0, "Click IC Reader Setting");

        Bundle bundle = new Bundle();
        Intent it = new Intent(this, SettingIcReaderActivity.class);
        it.putExtras(bundle);
        // Request code 202 marks the IC reader screen.
        startActivityForResult(it, 202);
    }

    private void showSignPadSettingActivity() {
        CommonUtil.WriteLog(1, 0, "Click SignPad Setting");

        Bundle bundle = new Bundle();
        Intent it = new Intent(this, SettingSignPadActivity.class);
        it.putExtras(bundle);
        // Request code 203 marks the sign pad screen.
        startActivityForResult(it, 203);
    }

    private void showRfSettingActivity() {
        CommonUtil.WriteLog(1, 0, "Click RF Reader Setting");

        Bundle bundle = new Bundle();
        Intent it = new Intent(this, SettingRfReaderActivity.class);
        it.putExtras(bundle);
        // Request code 204 marks the RF reader screen.
        startActivityForResult(it, 204);
    }

    private void showBarcodeScannerActivity() {
        CommonUtil.WriteLog(1, 0, "Click Barcode Scanner Setting");

        Bundle bundle = new Bundle();
        Intent it = new Intent(this, SettingBarcodeScannerActivity.class);
        it.putExtras(bundle);
        // Request code 206; reached only if the barcode row is made visible again, since
        // initVariable hides it.
        startActivityForResult(it, 206);
    }

    private void showPrinterSettingActivity() {
        CommonUtil.WriteLog(1, 0, "Click Printer Setting");

        Bundle bundle = new Bundle();
        Intent it = new Intent(this, SettingPrinterActivity.class);
        it.putExtras(bundle);
        // Request code 207; the printer row is the one initVariable forces visible.
        startActivityForResult(it, 207);
    }

    private void showDesignSettingActivity() {
        CommonUtil.WriteLog(1, 0, "Click Design Setting");

        Bundle bundle = new Bundle();
        Intent it = new Intent(this, SettingDesignActivity.class);
        it.putExtras(bundle);
        // Request code 208, the highest code this class uses.
        startActivityForResult(it, 208);
    }
}
