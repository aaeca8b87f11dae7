/*
 * Shows and edits the surtax settings kept in the shared GlobalVariable.mSettingPreference object:
 * an on/off flag, a rate in percent and an included-or-separate flag. Row clicks go through
 * onClick to setters, which write the preference directly or from a list or edit dialog callback
 * and then call loadOptions to redraw from the stored values. Unlike the service-charge screen,
 * loadOptions refreshes the rate and inclusion texts whether or not surtax is on, so the hidden
 * rows stay current. Closing by either back path returns RESULT_OK with an empty Bundle.
 */
package com.bravefen.o2vcat;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.bravefen.o2vcat.common.GlobalVariable;
import com.bravefen.o2vcat.dialog.CommonEditDialog;
import com.bravefen.o2vcat.dialog.CommonListDialog;

public class TranSettingTaxActivity extends AppCompatActivity implements View.OnClickListener {
    private final String TAG = getClass().getSimpleName();
    private Context mContext = null;

    private RelativeLayout rl_back_btn_layout;
    private LinearLayout ll_use_tax_layout;
    private ImageView iv_use_tax_value;
    private LinearLayout ll_tax_rate_layout;
    private TextView tv_tax_rate_value;
    private LinearLayout ll_is_include_layout;
    private TextView tv_is_include_value;

    /**
     * Index 0 (included) is stored as SURTAX_INCLUSTION true and index 1 as false. loadOptions
     * shows the labels in the same order.
     */
    private String[] mTaxIncludeList = {"포함", "별도"};


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_tran_setting_tax);

        mContext = this;

        // This must follow setContentView, because initVariable finds views in the layout inflated
        // there.
        initVariable();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Binds the views and registers this activity as the click listener for the four rows.
     * loadOptions is called only after every view it writes to has been bound.
     */
    private void initVariable() {
        rl_back_btn_layout = findViewById(R.id.rl_back_btn_layout);
        ll_use_tax_layout = findViewById(R.id.ll_use_tax_layout);
        iv_use_tax_value = findViewById(R.id.iv_use_tax_value);
        ll_tax_rate_layout = findViewById(R.id.ll_tax_rate_layout);
        tv_tax_rate_value = findViewById(R.id.tv_tax_rate_value);
        ll_is_include_layout = findViewById(R.id.ll_is_include_layout);
        tv_is_include_value = findViewById(R.id.tv_is_include_value);

        rl_back_btn_layout.setOnClickListener(this);
        ll_use_tax_layout.setOnClickListener(this);
        ll_tax_rate_layout.setOnClickListener(this);
        ll_is_include_layout.setOnClickListener(this);

        /** 환경설정 값 세팅 */
        loadOptions();
    }

    /**
     * Returns RESULT_OK with empty extras and closes the screen. The caller gets no values back
     * and has to read the surtax settings from the shared preference object.
     */
    private void doFinish() {
        Intent intent = new Intent();
        Bundle extras = new Bundle();
        intent.putExtras(extras);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    /**
     * 안드로이드 백버튼 이벤트 오버라이드
     */
    @Override
    public void onBackPressed() {
        // Sets the result before the default back handling finishes the activity, so the caller
        // sees RESULT_OK on the system back key too.
        doFinish();
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rl_back_btn_layout:
                doFinish();
                break;
            case R.id.ll_use_tax_layout:
                setUseTax();
                break;
            case R.id.ll_tax_rate_layout:
                setTaxRate();
                break;
            case R.id.ll_is_include_layout:
                setTaxInclude();
                break;
            default:
                break;
        }
    }

    /**
     * @brief 부가세 사용여부 설정
     */
    private void setUseTax() {
        // Toggles the stored surtax flag. loadOptions then shows or hides the rate and inclusion
        // rows and switches the toggle image.
        if (GlobalVariable.mSettingPreference.getSURTAX_YESNO()) {
            GlobalVariable.mSettingPreference.setSURTAX_YESNO(false);
        } else {
            GlobalVariable.mSettingPreference.setSURTAX_YESNO(true);
        }

        loadOptions();
    }

    /**
     * @brief 부가세율 설정
     */
    private void setTaxRate() {
        // The current rate pre-fills the dialog; a stored 10 shows as "10".
        final int tax_rate = GlobalVariable.mSettingPreference.getSURTAX_RATE();
        CommonEditDialog commonEditDialog = new CommonEditDialog(mContext, "부가세율(%) 설정", String.valueOf(tax_rate), InputType.TYPE_CLASS_NUMBER, "") {
            @Override
            public void onOkButtonClick(String edit_text) {
                int rate;
                try {
                    // Empty input or a value beyond int range throws NumberFormatException, and
                    // the method returns without saving, so the previous rate is kept. Input "10"
                    // is stored as 10 and redrawn as "10 %".
                    rate = Integer.parseInt(edit_text);
                } catch (NumberFormatException e) {
                    return;
                }
                GlobalVariable.mSettingPreference.setSURTAX_RATE(rate);
                loadOptions();
            }

            @Override
            public void onCloseButtonClick() {
            }
        };
        commonEditDialog.show();
    }

    /**
     * @brief 부가세 포함여부 설정
     */
    private void setTaxInclude() {
        CommonListDialog commonListDialog = new CommonListDialog(mContext, "부가세 포함여부", mTaxIncludeList) {
            @Override
            protected void onSelectedItem(int item) {
                // Only index 0 stores true; any other index stores false. Cancelling leaves the
                // flag unchanged.
                boolean is_include = item == 0;
                GlobalVariable.mSettingPreference.setSURTAX_INCLUSTION(is_include);
                loadOptions();
            }

            @Override
            protected void onCancelled() {
            }
        };
        commonListDialog.show();
    }

    /**
     * The toggle state decides only visibility and the toggle image. The texts below are written
     * in both cases, so turning surtax back on shows up-to-date values right away.
     */
    private void loadOptions() {
        if (GlobalVariable.mSettingPreference.getSURTAX_YESNO()) {
            ll_tax_rate_layout.setVisibility(View.VISIBLE);
            ll_is_include_layout.setVisibility(View.VISIBLE);
            iv_use_tax_value.setImageResource(R.drawable.toggle_on);
        } else {
            ll_tax_rate_layout.setVisibility(View.GONE);
            ll_is_include_layout.setVisibility(View.GONE);
            iv_use_tax_value.setImageResource(R.drawable.toggle_off);
        }

        // A stored rate of 10 becomes the text "10 %".
        String tax_rate = GlobalVariable.mSettingPreference.getSURTAX_RATE() + " %";
        tv_tax_rate_value.setText(tax_rate);

        String tax_inclusion = GlobalVariable.mSettingPreference.getSURTAX_INCLUSTION() ? "포함" : "별도";
        tv_is_include_value.setText(tax_inclusion);
    }
}
