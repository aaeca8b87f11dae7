/*
 * Edits two multi-line transaction messages kept in an INI-style store reached through
 * GlobalVariable.mSpcnLib, under section "CONFIG" with keys IC_MSG_CARD and IC_MSG_FALLBACK.
 * loadOptions fills both labels from the store when the screen is created. Each edit row opens a
 * CommonEditDialog seeded with the current stored text. OK writes the response back and then
 * reloads that one label from the store, so the label shows what the store returns after the
 * write. Closing the dialog changes nothing.
 */
package com.bravefen.o2vcat;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.bravefen.o2vcat.common.GlobalVariable;
import com.bravefen.o2vcat.dialog.CommonEditDialog;

public class SettingDesignMessageActivity extends AppCompatActivity implements View.OnClickListener {
    private final String TAG = getClass().getSimpleName();
    private Context mContext = null;

    private RelativeLayout rl_back_layout,
                           rl_ic_tran_msg_layout,
                           rl_fallback_tran_msg_layout;
    private TextView tv_ic_tran_msg_value,
                     tv_fallback_tran_msg_value;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_design_message);

        mContext = this;
        initVariable();
    }

    private void initVariable() {
        rl_back_layout = findViewById(R.id.rl_back_btn_layout);
        rl_ic_tran_msg_layout = findViewById(R.id.rl_ic_tran_msg_layout);
        tv_ic_tran_msg_value = findViewById(R.id.tv_ic_tran_msg_value);
        rl_fallback_tran_msg_layout = findViewById(R.id.rl_fallback_tran_msg_layout);
        tv_fallback_tran_msg_value = findViewById(R.id.tv_fallback_tran_msg_value);

        rl_back_layout.setOnClickListener(this);
        rl_ic_tran_msg_layout.setOnClickListener(this);
        rl_fallback_tran_msg_layout.setOnClickListener(this);

        loadOptions();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Closing reports RESULT_OK with an empty bundle. The dialogs have already saved any edits, so
     * the result carries no values.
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
        switch (v.getId()) {

            case R.id.rl_back_btn_layout :
                doFinish();
                break;

            case R.id.rl_ic_tran_msg_layout :
                showEditIcTranMsg();
                break;

            case R.id.rl_fallback_tran_msg_layout :
                showEditFallbackTranMsg();
                break;
        }
    }

    private void showEditIcTranMsg() {

        // The dialog is seeded from the store, not from the label, so it always starts from the
        // saved value.
        String initialEdit = GlobalVariable.mSpcnLib.SpcnGetIni("CONFIG", "IC_MSG_CARD");

        // The input type combines plain text with the multi-line flag so the message may contain
        // line breaks.
        CommonEditDialog dialog = new CommonEditDialog(mContext, "IC 거래 메시지", initialEdit, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE, "") {
            @Override
            public void onOkButtonClick(String response) {
                // The section and key must match those read in loadIcTranMsg, or the saved text
                // would not appear when the label reloads.
                GlobalVariable.mSpcnLib.SpcnSetIni("CONFIG", "IC_MSG_CARD", response);
                loadIcTranMsg();
            }

            @Override
            public void onCloseButtonClick() {

            }
        };

        dialog.show();
    }

    private void showEditFallbackTranMsg() {

        String initialEdit = GlobalVariable.mSpcnLib.SpcnGetIni("CONFIG", "IC_MSG_FALLBACK");

        // Same flow as the IC message, using the key IC_MSG_FALLBACK instead.
        CommonEditDialog dialog = new CommonEditDialog(mContext, "Fallback 거래 메시지", initialEdit, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE, "") {
            @Override
            public void onOkButtonClick(String response) {
                GlobalVariable.mSpcnLib.SpcnSetIni("CONFIG", "IC_MSG_FALLBACK", response);
                loadFallbackTranMsg();
            }

            @Override
            public void onCloseButtonClick() {

            }
        };

        dialog.show();
    }

    private void loadOptions() {
        loadIcTranMsg();
        loadFallbackTranMsg();
    }

    /**
     * Shows whatever SpcnGetIni returns for the key, with no formatting and no substitute text for
     * a missing value.
     */
    private void loadIcTranMsg() {
        String icTranMsg = GlobalVariable.mSpcnLib.SpcnGetIni("CONFIG", "IC_MSG_CARD");

        tv_ic_tran_msg_value.setText(icTranMsg);
    }

    private void loadFallbackTranMsg() {
        String fallbackMsg = GlobalVariable.mSpcnLib.SpcnGetIni("CONFIG", "IC_MSG_FALLBACK");

        tv_fallback_tran_msg_value.setText(fallbackMsg);
    }
}
