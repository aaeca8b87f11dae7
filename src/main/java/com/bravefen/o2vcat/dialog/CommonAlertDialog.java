/*
 * Shows a titled message with an OK button and an optional close button. Only the OK press reaches
 * the subclass, through onOkButtonClick. The four constructors differ in whether a close label and
 * a text alignment are given, and all of them pass into initVariable. The two without closeString
 * block dismissal by outside touch, while the two that take one keep the default behaviour.
 */
package com.bravefen.o2vcat.dialog;

import android.app.Dialog;
import android.content.Context;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bravefen.o2vcat.R;

public abstract class CommonAlertDialog extends Dialog {

    /**
     * These are alignment codes for the textAlign argument. Only TEXT_ALIGN_CENTER is checked, so
     * any other value keeps the layout file's own positioning.
     */
    public static final int TEXT_ALIGN_LEFT = 0;
    public static final int TEXT_ALIGN_CENTER = 1;

    private Context mContext;
    private TextView tv_title, tv_text;
    private Button btn_ok, btn_close;
    private View view_between_btn_line;

    public CommonAlertDialog(Context context, String title, String text, String okString) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_common_alert);
        setCanceledOnTouchOutside(false);

        // An empty close label is passed, which makes initVariable hide the close button.
        initVariable(context, title, text, okString, "", TEXT_ALIGN_CENTER);
    }
    public CommonAlertDialog(Context context, String title, String text, String okString, int textAlign) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_common_alert);
        setCanceledOnTouchOutside(false);

        initVariable(context, title, text, okString, "", textAlign);
    }

    public CommonAlertDialog(Context context, String title, String text, String okString, String closeString) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_common_alert);

        initVariable(context, title, text, okString, closeString, TEXT_ALIGN_CENTER);
    }

    public CommonAlertDialog(Context context, String title, String text, String okString, String closeString, int textAlign) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_common_alert);

        initVariable(context, title, text, okString, closeString, textAlign);
    }

    private void initVariable(Context context, String title, String text, String okString, String closeString, int textAlign) {
        tv_title = findViewById(R.id.tv_title);
        tv_text = findViewById(R.id.tv_text);
        btn_ok = findViewById(R.id.btn_ok);
        btn_close = findViewById(R.id.btn_close);
        view_between_btn_line = findViewById(R.id.view_between_btn_line);

        mContext = context;

        tv_title.setText(title);
        btn_ok.setText(okString);
        // An empty label hides both the close button and the divider so the OK button stands
        // alone; a null closeString would throw on equals.
        if (closeString.equals("")) {
            btn_close.setVisibility(View.GONE);
            view_between_btn_line.setVisibility(View.GONE);
        } else {
            btn_close.setText(closeString);
        }
        if (textAlign == TEXT_ALIGN_CENTER) {
            // Replacing the layout params drops any rules the layout gave tv_text, leaving it
            // wrap-sized and centred in its parent.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
            tv_text.setLayoutParams(params);
        }

        btn_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onOkButtonClick();
                dismiss();
            }
        });
        btn_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing does not notify the subclass; only OK has a callback.
                dismiss();
            }
        });

        tv_text.setText(text);
        // Long messages scroll inside the text view instead of being clipped.
        tv_text.setMovementMethod(new ScrollingMovementMethod());
    }

    public abstract void onOkButtonClick();
}
