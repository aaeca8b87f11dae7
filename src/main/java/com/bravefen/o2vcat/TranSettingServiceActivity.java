/*
 * Shows and edits the service-charge settings kept in the shared GlobalVariable.mSettingPreference
 * object: an on/off flag, an input mode, a rate in percent and an included-or-separate flag. Each
 * row click goes through onClick to a setter. The setter writes the preference directly, or from
 * inside a list or edit dialog callback, and then calls loadOptions. loadOptions reads the stored
 * values back and redraws the toggle, the labels and which rows are visible. Leaving the screen by
 * the back row or the system back key returns RESULT_OK with no extras, because the values already
 * live in the shared preference object.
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

public class TranSettingServiceActivity extends AppCompatActivity implements View.OnClickListener {
    private final String TAG = getClass().getSimpleName();
    private Context mContext = null;

    private RelativeLayout rl_back_btn_layout;
    private LinearLayout ll_use_service_layout;
    private ImageView iv_use_service_value;
    private LinearLayout ll_service_type_layout;
    private TextView tv_service_type_value;
    private LinearLayout ll_service_rate_layout;
    private TextView tv_service_rate_value;
    private LinearLayout ll_is_include_layout;
    private TextView tv_is_include_value;

    /**
     * The order of this array matters: setServiceType stores index 0 as SERVICE_WRITE false and
     * any other index as true. loadOptions shows these same two labels for false and true.
     */
    private String[] mServiceTypeList = {"비율적용", "금액입력"};
    /**
     * Index 0 (included) is stored as SERVICE_INCLUSTION true and index 1 as false. loadOptions
     * maps the flag back to these labels in the same order.
     */
    private String[] mServiceIncludeList = {"포함", "별도"};


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_tran_setting_service);

        mContext = this;

        // This must come after setContentView, because initVariable looks up views in the layout
        // that call inflates.
        initVariable();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Binds the row views and registers this activity as the click listener for all five rows.
     * loadOptions runs last, because it writes to the views bound just above.
     */
    private void initVariable() {
        rl_back_btn_layout = findViewById(R.id.rl_back_btn_layout);
        ll_use_service_layout = findViewById(R.id.ll_use_service_layout);
        iv_use_service_value = findViewById(R.id.iv_use_service_value);
        ll_service_type_layout = findViewById(R.id.ll_service_type_layout);
        tv_service_type_value = findViewById(R.id.tv_service_type_value);
        ll_service_rate_layout = findViewById(R.id.ll_service_rate_layout);
        tv_service_rate_value = findViewById(R.id.tv_service_rate_value);
        ll_is_include_layout = findViewById(R.id.ll_is_include_layout);
        tv_is_include_value = findViewById(R.id.tv_is_include_value);

        rl_back_btn_layout.setOnClickListener(this);
        ll_use_service_layout.setOnClickListener(this);
        ll_service_type_layout.setOnClickListener(this);
        ll_service_rate_layout.setOnClickListener(this);
        ll_is_include_layout.setOnClickListener(this);

        /** 환경설정 값 세팅 */
        loadOptions();
    }

    /**
     * Sends back an empty Bundle with RESULT_OK, so the caller only learns that the screen closed
     * normally. The caller has to read the settings from the shared preference object.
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
        // doFinish sets the result and calls finish before the default back handling runs. The
        // result must be set before the activity finishes for the caller to receive it.
        doFinish();
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        // Only the five ids registered in initVariable reach this switch. Any other id falls to
        // default and is ignored.
        switch (v.getId()) {
            case R.id.rl_back_btn_layout:
                doFinish();
                break;
            case R.id.ll_use_service_layout:
                setUseService();
                break;
            case R.id.ll_service_type_layout:
                setServiceType();
                break;
            case R.id.ll_service_rate_layout:
                setServiceRate();
                break;
            case R.id.ll_is_include_layout:
                setServiceInclude();
                break;
            default:
                break;
        }
    }

    /**
     * @brief 봉사료 사용여부 설정
     */
    private void setUseService() {
        // Flips the stored flag. The following loadOptions call then shows or hides the three
        // dependent rows to match, for example hiding them all when the flag goes from true to
        // false.
        if (GlobalVariable.mSettingPreference.getSERVICE_YESNO()) {
            GlobalVariable.mSettingPreference.setSERVICE_YESNO(false);
        } else {
            GlobalVariable.mSettingPreference.setSERVICE_YESNO(true);
        }

        loadOptions();
    }

    /**
     * @brief 봉사료 입력방식 설정
     */
    private void setServiceType() {
        // A pick at index 0 stores SERVICE_WRITE false (rate mode); any other index stores true
        // (amount mode). Cancelling does nothing, so the stored mode stays as it was.
        CommonListDialog commonListDialog = new CommonListDialog(mContext, "봉사료 입력방식", mServiceTypeList) {
            @Override
            protected void onSelectedItem(int item) {
                if (item == 0) {
                    GlobalVariable.mSettingPreference.setSERVICE_WRITE(false);
                } else {
                    GlobalVariable.mSettingPreference.setSERVICE_WRITE(true);
                }
                loadOptions();
            }

            @Override
            protected void onCancelled() {
            }
        };
        commonListDialog.show();
    }

    /**
     * @brief 봉사료율 설정
     */
    private void setServiceRate() {
        // The current rate pre-fills the edit field; a stored 10 appears as "10".
        final int service_rate = GlobalVariable.mSettingPreference.getSERVICE_RATE();
        CommonEditDialog commonEditDialog = new CommonEditDialog(mContext, "봉사료율(%) 설정", String.valueOf(service_rate), InputType.TYPE_CLASS_NUMBER, "") {
            @Override
            public void onOkButtonClick(String edit_text) {
                int rate;
                try {
                    // The numeric input type does not stop empty input, and an empty string or a
                    // number too large for int throws NumberFormatException. In that case the
                    // method returns without saving or redrawing, so the old rate stays. Input
                    // "15" is saved as 15 and then shown as "15 %".
                    rate = Integer.parseInt(edit_text);
                } catch (NumberFormatException e) {
                    return;
                }
                GlobalVariable.mSettingPreference.setSERVICE_RATE(rate);
                loadOptions();
            }

            @Override
            public void onCloseButtonClick() {
            }
        };
        commonEditDialog.show();
    }

    /**
     * @brief 봉사료 포함여부 설정
     */
    private void setServiceInclude() {
        CommonListDialog commonListDialog = new CommonListDialog(mContext, "봉사료 포함여부", mServiceIncludeList) {
            @Override
            protected void onSelectedItem(int item) {
                // Index 0 means included, so only that pick stores true. Any other index stores
                // false, and cancelling leaves the value unchanged.
                boolean is_include = item == 0;
                GlobalVariable.mSettingPreference.setSERVICE_INCLUSTION(is_include);
                loadOptions();
            }

            @Override
            protected void onCancelled() {
            }
        };
        commonListDialog.show();
    }

    /**
     * Redraws the screen from the stored values. When the service flag is off, it hides the three
     * dependent rows and leaves their texts untouched. When the flag is on, the rate row appears
     * only in rate mode.
     */
    private void loadOptions() {
        if (GlobalVariable.mSettingPreference.getSERVICE_YESNO()) {
            ll_service_type_layout.setVisibility(View.VISIBLE);
            // The rate row is made visible here, but the SERVICE_WRITE check below decides its
            // final state and hides it again in amount mode.
            ll_service_rate_layout.setVisibility(View.VISIBLE);
            ll_is_include_layout.setVisibility(View.VISIBLE);
            iv_use_service_value.setImageResource(R.drawable.toggle_on);

            String service_write = GlobalVariable.mSettingPreference.getSERVICE_WRITE() ? "금액입력" : "비율적용";
            tv_service_type_value.setText(service_write);

            if (GlobalVariable.mSettingPreference.getSERVICE_WRITE()) {
                ll_service_rate_layout.setVisibility(View.GONE);
            } else {
                ll_service_rate_layout.setVisibility(View.VISIBLE);
                // A stored rate of 10 becomes the text "10 %". The text is only refreshed in rate
                // mode, so it can be stale while amount mode is selected.
                String service_rate = GlobalVariable.mSettingPreference.getSERVICE_RATE() + " %";
                tv_service_rate_value.setText(service_rate);
            }

            String service_inclusion = GlobalVariable.mSettingPreference.getSERVICE_INCLUSTION() ? "포함" : "별도";
            tv_is_include_value.setText(service_inclusion);
        } else {
            ll_service_type_layout.setVisibility(View.GONE);
            ll_service_rate_layout.setVisibility(View.GONE);
            ll_is_include_layout.setVisibility(View.GONE);
            iv_use_service_value.setImageResource(R.drawable.toggle_off);
        }
    }
}
