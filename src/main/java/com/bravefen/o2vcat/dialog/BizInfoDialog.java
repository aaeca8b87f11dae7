/*
 * Shows one business record in a dialog that stays open on outside touches and offers delete,
 * set-default and close buttons. The subclass decides what delete and set-default do. The
 * constructor inflates the layout, then initVariable binds the views, fills the scrollable text
 * from getBizDataText and hides buttons according to the record's flags. onClick sends each button
 * to its abstract callback and then dismisses, so subclasses never close the dialog themselves.
 */
package com.bravefen.o2vcat.dialog;

import android.app.Dialog;
import android.content.Context;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bravefen.o2vcat.R;
import com.bravefen.o2vcat.common.CommonUtil;
import com.bravefen.o2vcat.database.SpcnDbBizUnit;

public abstract class BizInfoDialog extends Dialog implements View.OnClickListener {
    private Context mContext;
    private SpcnDbBizUnit mBizData;
    private TextView tv_title, tv_text;
    private Button btn_set_default_biz, btn_close;
    private RelativeLayout rl_btn_delete;
    private View view_between_btn_line;

    public BizInfoDialog(Context context, SpcnDbBizUnit bizData) {
        super(context);
        // The window feature must be requested before setContentView, or the framework throws;
        // every dialog in this package keeps that order.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_biz_info);
        setCanceledOnTouchOutside(false);

        mContext = context;
        mBizData = bizData;
        initVariable();
    }

    private void initVariable() {
        tv_title = findViewById(R.id.tv_title);
        tv_text = findViewById(R.id.tv_text);
        rl_btn_delete = findViewById(R.id.rl_btn_delete);
        btn_set_default_biz = findViewById(R.id.btn_set_default_biz);
        btn_close = findViewById(R.id.btn_close);
        view_between_btn_line = findViewById(R.id.view_between_btn_line);

        rl_btn_delete.setOnClickListener(this);
        btn_set_default_biz.setOnClickListener(this);
        btn_close.setOnClickListener(this);

        tv_text.setText(getBizDataText());
        tv_text.setMovementMethod(new ScrollingMovementMethod());
        // The delete row is hidden only when the main-business flag is exactly "1"; any other
        // value shows it, and a null flag would throw here.
        if (mBizData.getROW_IS_MAIN_BIZ().equals("1")) {
            rl_btn_delete.setVisibility(View.GONE);
        } else {
            rl_btn_delete.setVisibility(View.VISIBLE);
        }

        // A record that is already the default hides the set-default button, and hides the divider
        // with it so no stray line is left beside the close button.
        if (mBizData.getROW_IS_DEFAULT_BIZ().equals("1")) {
            btn_set_default_biz.setVisibility(View.GONE);
            view_between_btn_line.setVisibility(View.GONE);
        } else {
            btn_set_default_biz.setVisibility(View.VISIBLE);
            view_between_btn_line.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.rl_btn_delete :
                // The callback runs before dismiss, so the subclass acts while the dialog is still
                // showing.
                onDeleteButtonClick();
                dismiss();
                break;
            case R.id.btn_set_default_biz :
                onOkButtonClick();
                dismiss();
                break;
            case R.id.btn_close :
                dismiss();
                break;
        }
    }

    /** 사업자 정보 textView용 String */
    private String getBizDataText() {
        // Builds one labelled line per field in a fixed order, with the business number formatted
        // through CommonUtil.getBusinessStyle. A blank line follows the address, then a fixed
        // explanatory footer. A null field is concatenated as the text "null".
        String s_bizDataText;
        s_bizDataText = "\t\u25B7 가맹점명 : ";
        s_bizDataText += mBizData.getROW_BIZ_NAME() + "\n";
        s_bizDataText += "\t\u25B7 단말기번호 : ";
        s_bizDataText += mBizData.getROW_BIZ_TERM_ID() + "\n";
        s_bizDataText += "\t\u25B7 사업자번호 : ";
        s_bizDataText += CommonUtil.getBusinessStyle(mBizData.getROW_BIZ_NUM()) + "\n";
        s_bizDataText += "\t\u25B7 대표자명 : ";
        s_bizDataText += mBizData.getROW_BIZ_OWNER_NAME() + "\n";
        s_bizDataText += "\t\u25B7 전화번호 : ";
        s_bizDataText += mBizData.getROW_BIZ_TEL() + "\n";
        s_bizDataText += "\t\u25B7 주소 : ";
        s_bizDataText += mBizData.getROW_BIZ_ADDRESS() + "\n\n";
        s_bizDataText += "\t\u203B 기본사업자란?\n";
        s_bizDataText += "\t\t- 메인화면 가맹점 정보에 표시\n";
        s_bizDataText += "\t\t- 결제 시 기본사업자 단말기번호 자동 설정";

        return  s_bizDataText;
    }

    public abstract void onDeleteButtonClick();

    public abstract void onOkButtonClick();
}
