/*
 * Works as a menu that opens design sub-screens for message, transaction-dialog and PIN-dialog
 * settings. initVariable makes this activity the click listener for the back row and the three
 * menu rows. onClick dispatches by view id, either to doFinish or to a launcher method. Each
 * launcher starts its activity with an empty extras bundle and its own request code.
 */
package com.bravefen.o2vcat;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;

public class SettingDesignActivity extends AppCompatActivity implements View.OnClickListener {
    private final String TAG = getClass().getSimpleName();
    private Context mContext = null;

    private RelativeLayout rl_back_layout,
                           rl_message_setting_layout,
                           rl_tran_dialog_setting_layout,
                           rl_pin_dialog_setting_layout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_design);

        mContext = this;
        initVariable();
    }

    private void initVariable() {
        // The field is named rl_back_layout but binds the view id rl_back_btn_layout, which is the
        // id that onClick switches on.
        rl_back_layout = findViewById(R.id.rl_back_btn_layout);
        rl_message_setting_layout = findViewById(R.id.rl_message_setting_layout);
        rl_tran_dialog_setting_layout = findViewById(R.id.rl_tran_dialog_setting_layout);
        rl_pin_dialog_setting_layout = findViewById(R.id.rl_pin_dialog_setting_layout);

        rl_back_layout.setOnClickListener(this);
        rl_message_setting_layout.setOnClickListener(this);
        rl_tran_dialog_setting_layout.setOnClickListener(this);
        rl_pin_dialog_setting_layout.setOnClickListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Sets RESULT_OK with an empty bundle before finish so the caller receives a result; the
     * bundle carries no data.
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
        // Ids not listed fall through the switch with no action. Only the four rows registered in
        // initVariable send clicks here.
        switch(v.getId()) {

            case R.id.rl_back_btn_layout :
                doFinish();
                break;

            case R.id.rl_message_setting_layout :
                showMessageSettingActivity();
                break;

            case R.id.rl_tran_dialog_setting_layout :
                showTranDialogSettingActivity();
                break;

            case R.id.rl_pin_dialog_setting_layout :
                showPinDialogSettingActivity();
                break;
        }
    }

    private void showMessageSettingActivity() {
        Bundle bundle = new Bundle();
        Intent intent = new Intent(SettingDesignActivity.this, SettingDesignMessageActivity.class);
        intent.putExtras(bundle);
        // Each launcher uses its own request code from 209 to 212, so results can be told apart by
        // code; 211 belongs to the sign pad launcher.
        startActivityForResult(intent, 209);
    }

    private void showTranDialogSettingActivity() {
        Bundle bundle = new Bundle();
        Intent intent = new Intent(SettingDesignActivity.this, SettingDesignTranDialogActivity.class);
        intent.putExtras(bundle);
        startActivityForResult(intent, 210);
    }

    private void showSignPadDialogSettingActivity() {
        Bundle bundle = new Bundle();
        Intent intent = new Intent(SettingDesignActivity.this, SettingDesignSignPadDialogActivity.class);
        intent.putExtras(bundle);
        startActivityForResult(intent, 211);
    }

    private void showPinDialogSettingActivity() {
        Bundle bundle = new Bundle();
        Intent intent = new Intent(SettingDesignActivity.this, SettingDesignPinDialogActivity.class);
        intent.putExtras(bundle);
        startActivityForResult(intent, 212);
    }

}
