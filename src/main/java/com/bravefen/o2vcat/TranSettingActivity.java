/*
 * Presents a transaction settings menu whose two entries open the tax and service-charge settings
 * screens, while back or the back button returns RESULT_OK with an empty bundle.
 */
package com.bravefen.o2vcat;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.bravefen.o2vcat.common.CommonUtil;

public class TranSettingActivity extends AppCompatActivity implements View.OnClickListener {
	// debug
	private final String TAG = this.getClass().getSimpleName();

	// variable
	private Context mContext = null;

	private RelativeLayout rl_back_layout;
	private RelativeLayout rl_tran_tax_setting_layout;
	private RelativeLayout rl_tran_service_setting_layout;

	// event
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_tran_setting);

		mContext = this;

		// init variable
		initVariable();
	}

	private void initVariable() {
		rl_back_layout = (RelativeLayout) findViewById(R.id.rl_back_btn_layout);
		rl_tran_tax_setting_layout = (RelativeLayout) findViewById(R.id.rl_tran_tax_setting_layout);
		rl_tran_service_setting_layout = (RelativeLayout) findViewById(R.id.rl_tran_service_setting_layout);

		rl_back_layout.setOnClickListener(this);
		rl_tran_tax_setting_layout.setOnClickListener(this);
		rl_tran_service_setting_layout.setOnClickListener(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Sends RESULT_OK with empty extras, so the caller gets no data from this screen.
	 */
	private void doFinish() {
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		intent.putExtras(bundle);
		setResult(RESULT_OK, intent);
		finish();
	}

	@Override
	public void onBackPressed()
	{
		doFinish();

		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId())
		{
			case R.id.rl_back_btn_layout:
				doFinish();
				break;
			case R.id.rl_tran_tax_setting_layout:
				showTranSettingTaxActivity();
				break;
			case R.id.rl_tran_service_setting_layout:
				showTranSettingServiceActivity();
				break;
		}
	}

	/**
	 * Logs the tap, then opens tax settings under request code 309; this class has no
	 * onActivityResult, so the result is not read here.
	 */
	private void showTranSettingTaxActivity() {
		CommonUtil.WriteLog(1, 0, "Click Tran Tax Setting");
		Intent intent = null;
		Bundle bundle = new Bundle();
		intent = new Intent(TranSettingActivity.this, TranSettingTaxActivity.class);
		intent.putExtras(bundle);
		startActivityForResult(intent, 309);
	}

	/**
	 * Logs the tap, then opens service-charge settings under request code 310, whose result is
	 * likewise not read by this class.
	 */
	private void showTranSettingServiceActivity() {
		CommonUtil.WriteLog(1, 0, "Click Tran Service Setting");
		Intent intent = null;
		Bundle bundle = new Bundle();
		intent = new Intent(TranSettingActivity.this, TranSettingServiceActivity.class);
		intent.putExtras(bundle);
		startActivityForResult(intent, 310);
	}

}
