/*
 * Previews the transaction progress dialog as it is currently configured. Its size, colours, font
 * size and optional parts are read from GlobalVariable.mSettingPreference. LoadDesign binds the
 * views and applies those settings. A tap on the dialog body, the cancel button or the back key
 * simply dismisses it, with no callback to anyone.
 */
package com.bravefen.o2vcat.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bravefen.o2vcat.R;
import com.bravefen.o2vcat.common.CommonUtil;
import com.bravefen.o2vcat.common.GlobalVariable;

public class DesignPreviewDialog extends Dialog {
    private Context mContext;
    private RelativeLayout rl_dialog, rl_progress;
    private TextView tv_dialog_msg, tv_timeRemain;
    private Button btn_cancel;
    private ProgressBar progressBar;

    public DesignPreviewDialog(Context context)  {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setCanceledOnTouchOutside(false);

        mContext = context;
        setContentView(R.layout.activity_virtual_dialog);
        LoadDesign();
    }

    public void LoadDesign() {
        rl_dialog = findViewById(R.id.rl_dialog);
        tv_dialog_msg = findViewById(R.id.tv_dialog_msg);
        btn_cancel = findViewById(R.id.btn_cancel);
        rl_progress = findViewById(R.id.rl_progress);
        progressBar = findViewById(R.id.progressBar);
        tv_timeRemain = findViewById(R.id.tv_timeRemain);

        // The stored width and height are numeric strings scaled through
        // CommonUtil.getUpdatedViewSize; a non-numeric value makes Integer.parseInt throw
        // NumberFormatException, and the dialog fails to build.
        int w = CommonUtil.getUpdatedViewSize(mContext, Integer.parseInt(GlobalVariable.mSettingPreference.getPROGRESS_DIALOG_WIDTH()));
        int h = CommonUtil.getUpdatedViewSize(mContext, Integer.parseInt(GlobalVariable.mSettingPreference.getPROGRESS_DIALOG_HEIGHT()));
        RelativeLayout.LayoutParams rlParams = new RelativeLayout.LayoutParams(w, h);
        rl_dialog.setLayoutParams(rlParams);

        // Color.parseColor throws IllegalArgumentException for a colour string it cannot parse, so
        // a bad stored colour also stops construction.
        rl_dialog.setBackgroundColor(Color.parseColor(GlobalVariable.mSettingPreference.getPROGRESS_DIALOG_BG_COLOR()));
        tv_dialog_msg.setTextSize(TypedValue.COMPLEX_UNIT_DIP, Integer.parseInt(GlobalVariable.mSettingPreference.getPROGRESS_DIALOG_FONT_SIZE()));
        tv_dialog_msg.setTextColor(Color.parseColor(GlobalVariable.mSettingPreference.getPROGRESS_DIALOG_FONT_COLOR()));
        tv_dialog_msg.setText("거래 다이얼로그 미리보기\n\n닫기를 원하시면 다이얼로그를 클릭하세요.");

        tv_timeRemain.setTextColor(Color.parseColor(GlobalVariable.mSettingPreference.getPROGRESS_DIALOG_FONT_COLOR()));

        // These flags only switch views on; when a flag is off, the view keeps whatever visibility
        // the layout gives it.
        if(GlobalVariable.mSettingPreference.getPROGRESS_DIALOG_CANCEL_BUTTON_USE()) {
            btn_cancel.setVisibility(View.VISIBLE);
        }
        if(GlobalVariable.mSettingPreference.getPROGRESS_DIALOG_REMAIN_TIME_USE()) {
            rl_progress.setVisibility(View.VISIBLE);
        }

        rl_dialog.setOnClickListener(view -> {
            dismiss();
        });
        btn_cancel.setOnClickListener(view -> {
            dismiss();
        });
    }

    @Override
    public void onBackPressed() {
        // super is not called, so the back key closes the dialog through dismiss alone, without
        // going through cancel.
        dismiss();
    }
}
