/*
 * Shows the sign-pad dialog design settings screen, which here offers only a back row; tapping
 * that row or pressing back closes the activity with RESULT_OK and an Intent carrying an empty
 * Bundle.
 */
package com.bravefen.o2vcat;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;

public class SettingDesignSignPadDialogActivity extends AppCompatActivity implements View.OnClickListener{
    private final String TAG = this.getClass().getSimpleName();

    private Context mContext = null;

    private RelativeLayout rl_back_layout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_design_signpad_dialog);

        mContext = this;

        initVariable();
    }

    private void initVariable() {
        rl_back_layout = findViewById(R.id.rl_back_btn_layout);
        // The back row is the only view given this listener, so onClick handles just that id.
        rl_back_layout.setOnClickListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

    private void doFinish() {
        Bundle extras = new Bundle();
        Intent mIntent = new Intent();
        mIntent.putExtras(extras);

        setResult(RESULT_OK, mIntent);
        finish();
    }

    @Override
    public void onBackPressed() {
        // doFinish sets RESULT_OK before the default back handling runs, so the caller does not
        // see a canceled result.
        doFinish();
        super.onBackPressed();
    }

    /**
     * listener
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.rl_back_btn_layout:
                doFinish();
                break;
            default:
                break;
        }
    }
}
