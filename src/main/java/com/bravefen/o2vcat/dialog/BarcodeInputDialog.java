package com.bravefen.o2vcat.dialog;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.bravefen.o2vcat.R;
import com.bravefen.o2vcat.common.GlobalVariable;

/**
 * 바코드(앱카드, OTC, 간편결제) 또는 카드번호 입력 화면. 다이얼로그 테마의 Activity 로 띄우며, 키보드
 * 방식 스캐너가 보내는 입력(마지막 Enter 포함)도 그대로 받는다. 호출부가 함께 넘기는 termId, amount,
 * tranType 은 이 화면에서 쓰지 않는다.
 * 결과는 항상 RESULT_OK 로 돌려준다: recv_code 는 입력 길이(확인), 취소나 빈 입력은 -502(사용자 취소),
 * recv_data 는 입력값. 호출하는 화면들은 RESULT_OK 가 아닌 결과를 처리하지 않기 때문이다.
 */
public class BarcodeInputDialog extends AppCompatActivity implements View.OnClickListener {
    /** 사용자 취소 (spcnandroidlib ErrorCode -502, Kiosk_Pin 과 같은 값) */
    private static final int RESULT_USER_CANCEL = -502;

    private EditText et_barcode = null;
    private boolean mIsFinished = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_barcode_input);

        // 바깥쪽 터치로 닫히지 않게 (닫히면 결과가 없다)
        setFinishOnTouchOutside(false);

        Intent intent = getIntent();
        String titleMsg = intent.getStringExtra("titleMsg");
        String descMsg = intent.getStringExtra("descMsg");
        int maxLen = intent.getIntExtra("maxLen", 24);
        int maskingType = intent.getIntExtra("maskingType", 0);   // 0:마스킹 표시(*) / 1:마스킹 미표시

        TextView tv_title = findViewById(R.id.tv_title);
        TextView tv_desc = findViewById(R.id.tv_desc);
        et_barcode = findViewById(R.id.et_barcode);
        Button btn_ok = findViewById(R.id.btn_ok);
        Button btn_cancel = findViewById(R.id.btn_cancel);

        tv_title.setText(titleMsg);
        tv_desc.setText(descMsg);

        if (maxLen > 0) {
            et_barcode.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLen)});
        }
        if (maskingType == 1) {
            et_barcode.setInputType(InputType.TYPE_CLASS_TEXT);
        } else {
            et_barcode.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        }

        // 스캐너나 키보드의 Enter(완료)는 확인과 같다
        et_barcode.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE
                    || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN)) {
                doOk();
                return true;
            }
            return false;
        });

        btn_ok.setOnClickListener(this);
        btn_cancel.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_ok) {
            doOk();
        } else if (id == R.id.btn_cancel) {
            doFinish(RESULT_USER_CANCEL, "");
        }
    }

    @Override
    public void onBackPressed() {
        doFinish(RESULT_USER_CANCEL, "");
    }

    private void doOk() {
        String value = et_barcode.getText().toString().trim();
        if (value.length() > 0) {
            doFinish(value.length(), value);
        } else {
            doFinish(RESULT_USER_CANCEL, "");
        }
    }

    private void doFinish(int recvCode, String recvData) {
        // Enter from a scanner can arrive together with a button press; only the first result counts.
        if (mIsFinished) return;
        mIsFinished = true;

        Intent retIntent = new Intent();
        retIntent.putExtra(GlobalVariable.RECV_CODE, recvCode);
        retIntent.putExtra(GlobalVariable.RECV_DATA, recvData);
        setResult(RESULT_OK, retIntent);
        finish();
    }
}
