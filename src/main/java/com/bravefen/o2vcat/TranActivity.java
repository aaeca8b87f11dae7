/*
 * Transaction menu screen that wires six tappable layouts from `activity_tran` to a single click
 * handler. Each menu entry logs the tap and opens its own activity with `startActivityForResult`.
 * The back button and the system back key both end the screen through `doFinish`, which returns
 * `RESULT_OK` with an empty bundle.
 */
package com.bravefen.o2vcat;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.bravefen.o2vcat.common.CommonUtil;

public class TranActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Taken from the runtime class, so a subclass would log under its own name.
     */
    private final String TAG = this.getClass().getSimpleName();
    private Context mContext = null;

    private RelativeLayout rl_back_layout;
    private RelativeLayout rl_tran_card_layout;
    private RelativeLayout rl_tran_cash_layout;
    private RelativeLayout rl_tran_cancellist_layout;
    private RelativeLayout rl_tran_download_layout;
    private RelativeLayout rl_tran_setting_layout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tran);

        mContext = this;

        initVariable();
    }

    private void initVariable() {
        // All six views must exist in `activity_tran` with these ids; a missing one makes the cast
        // return null and the `setOnClickListener` call below throw.
        rl_back_layout = (RelativeLayout) findViewById(R.id.rl_back_btn_layout);
        rl_tran_card_layout = (RelativeLayout) findViewById(R.id.rl_tran_card_layout);
        rl_tran_cash_layout = (RelativeLayout) findViewById(R.id.rl_tran_cash_layout);
        rl_tran_cancellist_layout = (RelativeLayout) findViewById(R.id.rl_tran_cancellist_layout);
        rl_tran_download_layout = (RelativeLayout) findViewById(R.id.rl_tran_download_layout);
        rl_tran_setting_layout = (RelativeLayout) findViewById(R.id.rl_tran_setting_layout);

        // This activity is the single listener for every layout, and `onClick` tells them apart by
        // view id.
        rl_back_layout.setOnClickListener(this);
        rl_tran_card_layout.setOnClickListener(this);
        rl_tran_cash_layout.setOnClickListener(this);
        rl_tran_cancellist_layout.setOnClickListener(this);
        rl_tran_download_layout.setOnClickListener(this);
        rl_tran_setting_layout.setOnClickListener(this);
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * The result is set before `finish()` so that the caller receives `RESULT_OK`; the attached
     * bundle carries no extras.
     */
    private void doFinish() {
        Intent resultData = new Intent();
        Bundle bundle = new Bundle();
        resultData.putExtras(bundle);

        setResult(RESULT_OK, resultData);
        finish();
    }

    @Override
    public void onBackPressed() {
        // `doFinish` sets the result and finishes first, so the result is already in place when
        // the default back handling runs.
        doFinish();
        super.onBackPressed();
    }
    @Override
    public void onClick(View v) {
        // Dispatches on view id; an id with no matching case is ignored.
        switch(v.getId()) {
            case R.id.rl_back_btn_layout:
                doFinish();
                break;
            case R.id.rl_tran_cancellist_layout :
                showTranCancelListActivity();
                break;
            case R.id.rl_tran_card_layout:
                showTranCardActivity();
                break;
            case R.id.rl_tran_cash_layout:
                showTranCashActivity();
                break;
            case R.id.rl_tran_download_layout :
                showTranDownloadActivity();
                break;
            case R.id.rl_tran_setting_layout :
                showTranSettingActivity();
                break;
        }
    }

    private void showTranCardActivity() {
        CommonUtil.WriteLog(1,0,"Click Tran Card");
        Bundle params = new Bundle();
        Intent intent = new Intent(this, TranCardActivity.class);
        intent.putExtras(params);
        // Request code 301 is shared with the cash screen, so results from the card and cash
        // screens cannot be told apart by request code alone.
        startActivityForResult(intent, 301);
    }

    private void showTranCashActivity() {
        CommonUtil.WriteLog(1,0,"Click Tran Cash");
        Bundle params = new Bundle();
        Intent intent = new Intent(this, TranCashActivity.class);
        intent.putExtras(params);
        // Same request code 301 as the card screen.
        startActivityForResult(intent, 301);
    }

    private void showTranCancelListActivity() {
        CommonUtil.WriteLog(1,0,"Click Tran Cancel LIst");
        Bundle params = new Bundle();

        Intent intent = new Intent(this, TranCancelListActivity.class);
        intent.putExtras(params);
        // Each of the remaining screens has its own request code: 307 here, 303 for download and
        // 308 for settings.
        startActivityForResult(intent, 307);
    }
    private void showTranDownloadActivity() {
        CommonUtil.WriteLog(1,0,"Click Tran Download");
        Bundle params = new Bundle();
        Intent intent = new Intent(this, TranDownloadActivity.class);
        intent.putExtras(params);
        startActivityForResult(intent, 303);
    }

    private void showTranSettingActivity() {
        CommonUtil.WriteLog(1,0,"Click Tran Setting");
        Bundle params = new Bundle();
        Intent intent = new Intent(this, TranSettingActivity.class);
        intent.putExtras(params);
        startActivityForResult(intent, 308);
    }
}
