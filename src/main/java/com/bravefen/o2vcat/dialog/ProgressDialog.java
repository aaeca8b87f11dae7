/*
 * A title-less progress dialog whose whole content is one full-size button. The button's text is
 * the progress message, and its size, font and colors come from the setting preference. Callers
 * show it with showDialog, update it with setMessage and close it with closeDialog, and each of
 * these checks isShowing first. A tap on the button closes the dialog only after
 * setCancelable(true).
 */
package com.bravefen.o2vcat.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.RelativeLayout;

import androidx.core.view.ViewCompat;

import com.bravefen.o2vcat.common.CommonUtil;
import com.bravefen.o2vcat.common.GlobalVariable;

public class ProgressDialog extends Dialog {
	private Context mContext = null;

	/**
	 * Gates only the button tap; the overridden setCancelable stores the value here and does not
	 * pass it on to Dialog.
	 */
	private boolean mIsCancelable = false;

	private Button btn_close = null;


	public ProgressDialog(Context context) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setCanceledOnTouchOutside(false);

		mContext = context;
		setDesignLayout();
	}

	public ProgressDialog(Context context, View.OnClickListener cancel) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setCanceledOnTouchOutside(false);

		if (cancel != null) {
			// 다이얼로그 바깥 영역을 터치하면 취소 리스너를 호출하고 닫는다.
			getWindow().getDecorView().setOnTouchListener((v, event) -> {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					// The touch counts as outside when its window-local position lies beyond the decor view
					// bounds. Acting only on ACTION_UP cancels once per gesture.
					if (event.getX() < getWindow().getDecorView().getLeft() || event.getX() > getWindow().getDecorView().getRight() || event.getY() < getWindow().getDecorView().getTop() || event.getY() > getWindow().getDecorView().getBottom()) {
						// The caller's listener runs first, then the dialog closes; returning true
						// consumes the touch.
						cancel.onClick(v);
						closeDialog();
						return true;
					} else
						return false;
				}

				return false;
			});
		}

		mContext = context;
		setDesignLayout();
	}

	public void setDesignLayout() {
		// The preference values must be numeric strings, since Integer.parseInt throws
		// NumberFormatException otherwise; Color.parseColor below throws IllegalArgumentException
		// for a color string it cannot parse.
		int popupWidth = CommonUtil.getUpdatedViewSize(mContext, Integer.parseInt(GlobalVariable.mSettingPreference.getPROGRESS_DIALOG_WIDTH()));
		int popupHeight = CommonUtil.getUpdatedViewSize(mContext, Integer.parseInt(GlobalVariable.mSettingPreference.getPROGRESS_DIALOG_HEIGHT()));

		RelativeLayout rl_dialog = new RelativeLayout(mContext);

		RelativeLayout rl_main = new RelativeLayout(mContext);
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(popupWidth,popupHeight);
		rl_main.setLayoutParams(layoutParams);

		btn_close = new Button(mContext);
		btn_close.setTextSize(TypedValue.COMPLEX_UNIT_DIP, Integer.parseInt(GlobalVariable.mSettingPreference.getPROGRESS_DIALOG_FONT_SIZE()));
		btn_close.setTextColor(Color.parseColor(GlobalVariable.mSettingPreference.getPROGRESS_DIALOG_FONT_COLOR()));
		btn_close.setBackgroundColor(Color.parseColor(GlobalVariable.mSettingPreference.getPROGRESS_DIALOG_BG_COLOR()));
		ViewCompat.setBackgroundTintList(btn_close, ColorStateList.valueOf(Color.parseColor(GlobalVariable.mSettingPreference.getPROGRESS_DIALOG_BG_COLOR())));

		// The button fills rl_main, so a tap anywhere in the sized popup area reaches its click
		// listener.
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		btn_close.setLayoutParams(params);
		btn_close.setOnClickListener(v -> {
			if (mIsCancelable) {
				closeDialog();
			}
		});
		rl_main.addView(btn_close);
		rl_dialog.addView(rl_main);

		setContentView(rl_dialog);
	}

	public void setMessage(String text) {
    	// Text set while the dialog is hidden is dropped, which is why showDialog(String) shows
    	// the dialog before setting the message.
    	if (isShowing()) {
    		btn_close.setText(text);
    	}
	}

	public void showDialog() {
	    // Calling show only when hidden makes repeated showDialog calls harmless.
	    if (isShowing()) {
		} else {
	        show();
	    }
	}

	public void showDialog(String text) {
		showDialog();
		setMessage(text);
	}

	@Override
	public void setCancelable(boolean set) {
		mIsCancelable = set;
	}

	public void closeDialog() {
		if (isShowing()) {
	        dismiss();
		}
	}

	@Override public void onBackPressed() {
		// 백버튼이 눌린 경우 진행 중인 SpcnLib 통신을 취소한다.
		GlobalVariable.mSpcnLib.SpcnLibCancel();
		super.onBackPressed();
	}
}
