/*
 * Asks for a single value, pre-filled and fully selected, and returns it through onOkButtonClick;
 * cancelling is reported through onCloseButtonClick. The constructor sets the field's input type,
 * keyboard action, masking and hint. initVariable wires the OK button, the cancel button and the
 * keyboard's Done action, with Done reusing the OK path. The overridden dismiss hides the soft
 * keyboard before closing, on every path that closes the dialog.
 */
package com.bravefen.o2vcat.dialog;

import android.app.Dialog;
import android.content.Context;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.bravefen.o2vcat.R;

public abstract class CommonEditDialog extends Dialog {
    private Context mContext;
    private TextView tv_title, tv_hint_title, tv_hint;
    private EditText et_value;
    private Button btn_ok, btn_cancel;

    public CommonEditDialog(Context context, String title, String presetValue, int inputType, String hint) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_common_edit);
        setCanceledOnTouchOutside(false);

        mContext = context;
        initVariable();
        tv_title.setText(title);
        et_value.setText(presetValue);          //초기설정값
        // An empty hint hides both the hint label and its text instead of leaving blank rows.
        if ("".equals(hint)) {
            tv_hint_title.setVisibility(View.GONE);
            tv_hint.setVisibility(View.GONE);
        } else {
            tv_hint.setText(hint);                  //hint 설정
        }
        et_value.selectAll();                   //전체 선택
        // A multi-line text field keeps its default IME action so Enter can still insert line
        // breaks; every other input type gets a Done action.
        if (inputType != (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE)) {
            et_value.setImeOptions(EditorInfo.IME_ACTION_DONE);     //Done버튼 설정
        }
        // setRawInputType changes the keyboard type without changing how the text is displayed,
        // which is why masking is applied separately below.
        et_value.setRawInputType(inputType);
        // Only the exact value 130 (TYPE_CLASS_NUMBER | TYPE_TEXT_VARIATION_PASSWORD, 2 + 128)
        // is masked.
        if (inputType == 130) { //비밀번호 타입일 때
            et_value.setTransformationMethod(PasswordTransformationMethod.getInstance());   //비밀번호 입력 타입일 때
        }
    }

    private void initVariable() {
        tv_title = findViewById(R.id.tv_title);
        et_value = findViewById(R.id.et_value);
        tv_hint_title = findViewById(R.id.tv_hint_title);
        tv_hint = findViewById(R.id.tv_hint);
        btn_ok = findViewById(R.id.btn_ok);
        btn_cancel = findViewById(R.id.btn_cancel);

        btn_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String s_value = et_value.getText().toString();
                // An empty value is ignored and the dialog stays open, so onOkButtonClick never
                // receives an empty string.
                if (s_value.length() > 0) {
                    onOkButtonClick(s_value);
                    dismiss();
                }
            }
        });

        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onCloseButtonClick();
                dismiss();
            }
        });

        et_value.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    // Done reuses the OK button's handler, including its empty-input check.
                    btn_ok.performClick();
                    return true;
                }
                return false;
            }
        });

        et_value.requestFocus();
    }

    @Override
    public void dismiss() {
        // The keyboard is hidden while the field's window token is still valid, before the dialog
        // window goes away.
        hideKeyboard();
        super.dismiss();
    }

    @Override
    public void onBackPressed() {
        onCloseButtonClick();
        // super.onBackPressed cancels a cancelable dialog, and cancelling ends in dismiss, so the
        // keyboard is hidden on this path too.
        super.onBackPressed();
    }

    private void showKeyboard() {
        InputMethodManager imm = (InputMethodManager)mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
    }
    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager)mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(et_value.getWindowToken(), 0);
    }

    public abstract void onOkButtonClick(String data);

    public abstract void onCloseButtonClick();
}
