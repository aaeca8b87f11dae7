/*
 * Shows a stored transaction row as an on-screen card or cash receipt and turns the same data into
 * a printer byte stream. The constructor inflates the layout and copies the row's values into
 * string fields. It then fills the views through showCardReceipt or showCashReceipt, chosen by a
 * check on the transaction type. Pressing print rebuilds the slip from those fields with
 * getCardPrintData or getCashPrintData, passes the bytes to the subclass through onOkButtonClick
 * and closes the dialog. The print builders also read state that only the show methods set: the
 * signature bitmap for card slips and the two message lines for cash slips. With no printer port
 * configured, print opens a prompt that leads to printer settings instead.
 */
package com.bravefen.o2vcat.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bravefen.o2vcat.R;
import com.bravefen.o2vcat.SettingPrinterActivity;
import com.bravefen.o2vcat.common.CommonUtil;
import com.bravefen.o2vcat.common.GlobalVariable;
import com.bravefen.o2vcat.database.SpcnDbTranUnit;
import com.bravefen.spcnandroidlib.common.SpcnBase64;

/**
 * 단말기 거래내역(ROW데이터)으로 카드/현금 영수증을 보여주고 출력 데이터를 만든다
 * - 카드영수증
 *   : 서명전표(금액제한설정이 있고, 거래금액이 초과일때)
 *   : 무서명전표(금액제한설정이 없거나, 거래금액이 이하일때)
 */
public abstract class CommonReceiptDialog extends Dialog implements View.OnClickListener {

    /**
     * Context used for toasts, the settings prompt and starting the printer settings activity.
     */
    private Context mContext;

    private TextView tv_title;
    private Button btn_print;
    private Button btn_close;
    private View btn_line;

    private TextView tv_receipt_title;
    private TextView tv_cat_id;
    private TextView tv_date_time;

    private TextView tv_biz_name;
    private TextView tv_biz_num;
    private TextView tv_biz_owner_name;
    private TextView tv_biz_tel;
    private TextView tv_biz_address;

    private TextView tv_card_num;

    private RelativeLayout rl_cash_info_layout;
    private TextView tv_cash_info;

    private RelativeLayout rl_issuer_layout;
    private TextView tv_issuer_name;
    private RelativeLayout rl_purchaser_layout;
    private TextView tv_purchaser_name;
    private RelativeLayout rl_installment_layout;
    private TextView tv_installment;
    private RelativeLayout rl_merchant_layout;
    private TextView tv_merchant_num;
    private TextView tv_appr_num;

    private RelativeLayout rl_balance_layout;
    private TextView tv_balance;

    private RelativeLayout rl_balance_line_layout;
    private TextView tv_amount;

    private RelativeLayout rl_tax_layout;
    private TextView tv_tax;
    private RelativeLayout rl_service_layout;
    private TextView tv_service;

    private RelativeLayout rl_total_layout;
    private TextView tv_total;

    private RelativeLayout rl_sign_title_layout;
    private ImageView iv_sign;
    private RelativeLayout rl_no_sign_title_layout;
    private TextView tv_no_sign_msg;

    private RelativeLayout rl_cash_msg1_layout;
    private TextView tv_cash_msg1;
    private RelativeLayout rl_cash_msg2_layout;
    private TextView tv_cash_msg2;

    /**
     * Source row for every displayed and printed value; onClick reads its type again to pick the
     * print layout.
     */
    private SpcnDbTranUnit mTranUnit;
    private String mTermId = "";
    private String mBizNum = "";
    private String mBizName = "";
    private String mBizOwnerName = "";
    private String mBizTel = "";
    private String mBizAddress = "";
    private String mTranType = "";
    private String mInstallment = "";
    /**
     * Amount, service and tax stay numeric strings, since the receipt code runs them through
     * Integer.parseInt. A value that is not numeric throws NumberFormatException: uncaught in the
     * show methods, caught and logged in the print builders.
     */
    private String mAmount = "0";
    private String mService = "0";
    private String mTax = "0";
    private String mAuthNum = "";
    private String mAuthDate = "";
    /**
     * Entry-mode code. It is appended to the card number on screen and on paper, and for cash
     * receipts it also decides whether the number gets card formatting.
     */
    private String mPem = "";
    private String mCardNum = "";
    private String mIssuerName = "";
    private String mIssuerCode = "";
    private String mPurchaserName = "";
    private String mPurchaserCode = "";
    private String mMerchantNum = "";
    private String mBalance = "";
    /**
     * Base64 signature from the row. showCardReceipt swaps in mCancelSignData when the row is
     * cancelled, so after display this holds whichever signature was drawn.
     */
    private String mSignData = "";
    /**
     * Set only in the signed branch of showCardReceipt. getCardPrintData converts it to printer
     * data when the amount is over the limit, so display must run before printing.
     */
    private Bitmap mSignBmp = null;
    private String mCancelSignData = "";
    /**
     * Raw authorization response. showCashReceipt cuts the two cash message lines out of it at
     * fixed byte offsets.
     */
    private String mRecvMsg = "";
    /**
     * "1" marks a cancelled row and selects the cancel signature. The approval layouts need "0"
     * here, so any other value gets the cancel layout.
     */
    private String mIsCancel = "";
    /**
     * Filled only by showCashReceipt and printed by getCashPrintData. They stay empty when the
     * response is too short to hold them.
     */
    private String mMsg3 = "";
    private String mMsg4 = "";

    /**
     * Builds the whole receipt at once: layout inflation, view lookup, field copy and view filling
     * all happen before the caller shows the dialog.
     */
    public CommonReceiptDialog(Context context, SpcnDbTranUnit tranUnit) {
        super(context);
        // The title feature must be requested before setContentView adds content, which is why
        // this call comes first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_common_receipt);

        this.mContext = context;
        mTranUnit =  tranUnit;

        // Must follow setContentView, because initVariable looks up views that exist only after
        // the layout is inflated.
        initVariable();
    }

    /**
     * Binds every view, wires both buttons to this listener, copies the row into fields, then
     * delegates to one of the two show methods.
     */
    private void initVariable() {
        tv_title = (TextView) findViewById(R.id.tv_title);

        tv_receipt_title = (TextView) findViewById(R.id.tv_receipt_title);
        tv_cat_id = (TextView) findViewById(R.id.tv_cat_id);
        tv_date_time = (TextView) findViewById(R.id.tv_date_time);

        tv_biz_name = (TextView) findViewById(R.id.tv_biz_name);
        tv_biz_num = (TextView) findViewById(R.id.tv_biz_num);
        tv_biz_owner_name = (TextView) findViewById(R.id.tv_biz_owner_name);
        tv_biz_tel = (TextView) findViewById(R.id.tv_biz_tel);
        tv_biz_address = (TextView) findViewById(R.id.tv_biz_address);

        tv_card_num = (TextView) findViewById(R.id.tv_card_num);

        rl_cash_info_layout = (RelativeLayout) findViewById(R.id.rl_cash_info_layout);
        tv_cash_info = (TextView) findViewById(R.id.tv_cash_info);
        rl_issuer_layout = (RelativeLayout) findViewById(R.id.rl_issuer_layout);
        tv_issuer_name = (TextView) findViewById(R.id.tv_issuer_name);
        rl_purchaser_layout = (RelativeLayout) findViewById(R.id.rl_purchaser_layout);
        tv_purchaser_name = (TextView) findViewById(R.id.tv_purchaser_name);
        rl_installment_layout = (RelativeLayout) findViewById(R.id.rl_installment_layout);
        tv_installment = (TextView) findViewById(R.id.tv_installment);
        rl_merchant_layout = (RelativeLayout) findViewById(R.id.rl_merchant_layout);
        tv_merchant_num = (TextView) findViewById(R.id.tv_merchant_num);
        tv_appr_num = (TextView) findViewById(R.id.tv_appr_num);

        rl_balance_layout = (RelativeLayout) findViewById(R.id.rl_balance_layout);
        tv_balance = (TextView) findViewById(R.id.tv_balance);

        rl_balance_line_layout = (RelativeLayout) findViewById(R.id.rl_balance_line_layout);
        tv_amount = (TextView) findViewById(R.id.tv_amount);

        rl_tax_layout = (RelativeLayout) findViewById(R.id.rl_tax_layout);
        tv_tax = (TextView) findViewById(R.id.tv_tax);
        rl_service_layout = (RelativeLayout) findViewById(R.id.rl_service_layout);
        tv_service = (TextView) findViewById(R.id.tv_service);

        rl_total_layout = (RelativeLayout) findViewById(R.id.rl_total_layout);
        tv_total = (TextView) findViewById(R.id.tv_total);

        rl_sign_title_layout = (RelativeLayout) findViewById(R.id.rl_sign_title_layout);
        iv_sign = (ImageView) findViewById(R.id.iv_sign);

        rl_no_sign_title_layout = (RelativeLayout) findViewById(R.id.rl_no_sign_title_layout);
        tv_no_sign_msg = (TextView) findViewById(R.id.tv_no_sign_msg);

        rl_cash_msg1_layout = (RelativeLayout) findViewById(R.id.rl_cash_msg1_layout);
        tv_cash_msg1 = (TextView) findViewById(R.id.tv_cash_msg1);
        rl_cash_msg2_layout = (RelativeLayout) findViewById(R.id.rl_cash_msg2_layout);
        tv_cash_msg2 = (TextView) findViewById(R.id.tv_cash_msg2);

        btn_print = (Button) findViewById(R.id.btn_print);
        btn_close = (Button) findViewById(R.id.btn_close);
        btn_line = (View) findViewById(R.id.btn_line);

        // Both buttons report to onClick, which tells them apart by view id.
        btn_print.setOnClickListener(this);
        btn_close.setOnClickListener(this);

        tv_title.setText("");

        // The row values are copied once here. Later display and print code reads these fields,
        // not the row, apart from the type check in onClick.
        mTermId = mTranUnit.getROW_TRAN_TERMINAL_ID();
        mBizNum = mTranUnit.getROW_TRAN_BIZ_NUM();
        mBizName = mTranUnit.getROW_TRAN_BIZ_NAME();
        mBizOwnerName = mTranUnit.getROW_TRAN_OWNER_NAME();
        mBizTel = mTranUnit.getROW_TRAN_BIZ_TEL();
        mBizAddress = mTranUnit.getROW_TRAN_BIZ_ADDR();
        mTranType = mTranUnit.getROW_TRAN_TYPE();
        mInstallment = mTranUnit.getACTUAL_INSTALLMENT();
        mAmount = mTranUnit.getROW_TRAN_AMOUNT();
        mService = mTranUnit.getROW_TRAN_SERVICE();
        mTax = mTranUnit.getROW_TRAN_TAX();
        mAuthNum = mTranUnit.getROW_TRAN_AUTH_NUM();
        mAuthDate = mTranUnit.getROW_TRAN_AUTH_DATE();
        mPem = mTranUnit.getROW_TRAN_PEM();
        mCardNum = mTranUnit.getROW_TRAN_CARD_NUM();
        mIssuerName = mTranUnit.getROW_TRAN_ISSUER_NAME();
        mIssuerCode = mTranUnit.getROW_TRAN_ISSUER_CODE();
        mPurchaserName = mTranUnit.getROW_TRAN_PURCHASER_NAME();
        mPurchaserCode = mTranUnit.getROW_TRAN_PURCHASER_CODE();
        mMerchantNum = mTranUnit.getROW_TRAN_MERCHANT_NUM();
        mBalance = mTranUnit.getROW_TRAN_BALANCE();
        mSignData = mTranUnit.getROW_TRAN_SIGN();
        mCancelSignData = mTranUnit.getROW_TRAN_CANCEL_SIGN();
        mRecvMsg = mTranUnit.getROW_TRAN_AUTH_RECV_MSG();
        mIsCancel = mTranUnit.getROW_TRAN_IS_CANCEL();

        // The cash path is taken when this type check passes and the card path otherwise. Each
        // show method repeats a guard that toasts a data error and dismisses.
        if (!mTranType.equals("")
                && !mTranType.equals("")) {
            showCashReceipt();
        } else {
            showCardReceipt();
        }
    }

    /**
     * The print button builds bytes and hands them on only when a printer port is configured;
     * otherwise the dialog stays open and the settings prompt appears. Close simply dismisses.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_print:
                // Only a configured printer port allows the bytes to be built. Without one, the
                // build and the callback are skipped entirely.
                if (CommonUtil.checkPrinterPortInfo()) {

                    byte[] printData;
                    /*
                     * 거래분류 프린트할 데이터
                     * */
                    if (!mTranUnit.getROW_TRAN_TYPE().equals("")
                            && !mTranUnit.getROW_TRAN_TYPE().equals("")) {
                        // The print layout is chosen from the row again with the same check as
                        // initVariable, so the slip matches what the screen showed.
                        printData = getCashPrintData();
                    } else {
                        printData = getCardPrintData();
                    }
                    // A builder returns null when an exception is caught, so the subclass can
                    // receive null here.
                    onOkButtonClick(printData);
                    // Dismissal comes after the callback, so the subclass gets the data while the
                    // dialog still exists.
                    dismiss();
                } else {
                    // 프린터 설정 페이지 이동
                    showPrinterSettingActivity();
                }
                break;
            case R.id.btn_close:
                dismiss();
                break;
        }
    }

    /**
     * Fills the card layout. The no-CVM limit setting decides between a signature image and a
     * no-signature note, and the cancel state decides between a full amount breakdown and a single
     * negative amount.
     */
    private void showCardReceipt() {

        // The guard runs before any view is touched, so on a data error the fields stay unset and
        // the dialog is dismissed.
        if (!mTranType.equals("")
                && !mTranType.equals("")) {
            CommonUtil.showToastMsg(mContext, "영수증 데이터 오류");
            dismiss();
            return;
        }

        // 거래분류 항목 무조건 가린다
        rl_cash_info_layout.setVisibility(View.GONE);
        // Cash-only rows are hidden first, so only card rows remain visible.
        rl_cash_msg1_layout.setVisibility(View.GONE);
        rl_cash_msg2_layout.setVisibility(View.GONE);

        // 금액제한설정값 가져와서, 서명이미지 커스텀레이아웃 처리
        // 승인금액이 금액제한설정값 이하 : 서명이미지 가림/서명텍스트 적용
        // 승인금액이 금액제한설정값 초과 : 서명이미지 보임/서명텍스트 가림 -> 전자서명값 파싱해서 이미지로 변경
        int limitSign = CommonUtil.getNoCvmAmount(GlobalVariable.mSettingPreference.getNoCvm());
        // A limit counts as set only when it is strictly between 0 and 999999999; anything else is
        // treated as no limit and gets the no-signature layout with empty text.
        if (limitSign > 0 && limitSign < 999999999) {   // 금액제한설정값 있을경우
            // Compares the row's amount, not mAmount, against the limit. With a limit of 50000, an
            // amount of 50001 shows the signature and 50000 shows the no-signature note.
            if (Integer.parseInt(mTranUnit.getROW_TRAN_AMOUNT()) > limitSign) {            // 금액제한설정값보다 거래금액이 클때 (서명)
                rl_no_sign_title_layout.setVisibility(View.GONE);
                rl_sign_title_layout.setVisibility(View.VISIBLE);

                // 거래내역이 취소상태일때는 취소서명을 사용
                if (mIsCancel.equals("1")) {
                    // Overwrites mSignData, so the decode below and any later reuse both see the
                    // cancel signature.
                    mSignData = mCancelSignData;
                }

                // The Base64 text is decoded without line wrapping, then turned into a bitmap.
                // This is the only place mSignBmp is assigned.
                byte[] preImageData = SpcnBase64.decode(mSignData, Base64.NO_WRAP);
                mSignBmp = CommonUtil.byteArrayToBitmap(preImageData);
                iv_sign.setImageBitmap(mSignBmp);
            } else {                    // 금액제한설정값보다 거래금액이 작을때 (무서명)
                rl_no_sign_title_layout.setVisibility(View.VISIBLE);
                // The note shows the limit in money style followed by the no-signature phrase, for
                // example the formatted 50000 when the limit is 50000.
                tv_no_sign_msg.setText(CommonUtil.getMoneyStyle(String.valueOf(limitSign)) + "원 이하 무서명 거래");
                rl_sign_title_layout.setVisibility(View.GONE);
            }
        } else {    // 금액제한설정 활성화 안했을경우 (무서명) : 금액제한없을경우 무조건 서명이미지가 없는걸로 가정한다
            // With no limit set, no signature image is decoded, so mSignBmp stays null.
            rl_no_sign_title_layout.setVisibility(View.VISIBLE);
            tv_no_sign_msg.setText("");
            rl_sign_title_layout.setVisibility(View.GONE);
        }


        // 거래구분 항목 : 0-승인, 1-취소
        if (mTranType.equals("")
                && mIsCancel.equals("0")) {    // 승인
            // Approval layout. The amount row shows the supply value, amount minus service minus
            // tax: 11000 with 1000 tax and 0 service shows 10000, while the total row shows the
            // full 11000.
            tv_receipt_title.setText("");

            rl_tax_layout.setVisibility(View.VISIBLE);
            rl_service_layout.setVisibility(View.VISIBLE);
            rl_total_layout.setVisibility(View.VISIBLE);

            // 공급가액
            tv_amount.setText(CommonUtil.getMoneyStyle(String.valueOf(Integer.parseInt(mAmount) - Integer.parseInt(mService) - Integer.parseInt(mTax))) + "");
            // 부가가치세
            tv_tax.setText(CommonUtil.getMoneyStyle(mTax) + "");
            // 봉사료
            tv_service.setText(CommonUtil.getMoneyStyle(mService) + "");
            // 합계금액(공급가액+부가가치세+봉사료)
            tv_total.setText(CommonUtil.getMoneyStyle(mAmount) + "");
        } else {    // 취소
            // Cancel layout. Tax, service and total rows are hidden and the amount row shows the
            // full amount with a leading minus.
            tv_receipt_title.setText("");

            rl_tax_layout.setVisibility(View.GONE);
            rl_service_layout.setVisibility(View.GONE);
            rl_total_layout.setVisibility(View.GONE);

            // 합계금액(공급가액+부가가치세+봉사료)
            tv_amount.setText("-" + CommonUtil.getMoneyStyle(mAmount) + "");
        }

        // 잔액이 있을때만 표시
        if (!mBalance.equals("")) {
            // The balance rows show only when the row has a balance. Otherwise they keep whatever
            // visibility the layout gives them.
            rl_balance_layout.setVisibility(View.VISIBLE);
            rl_balance_line_layout.setVisibility(View.VISIBLE);
            tv_balance.setText(CommonUtil.getMoneyStyle(mBalance) + "");
        }

        tv_cat_id.setText(mTermId + "");
        tv_date_time.setText(CommonUtil.getDateTimeType2(mAuthDate));

        tv_biz_name.setText(mBizName);
        tv_biz_num.setText(CommonUtil.getBusinessStyle(mBizNum));
        tv_biz_owner_name.setText(mBizOwnerName + "");
        tv_biz_tel.setText(mBizTel + "");
        tv_biz_address.setText(mBizAddress);

        // The card number gets card formatting plus the entry-mode suffix, whatever the entry mode
        // is.
        tv_card_num.setText(CommonUtil.getCardStyle(mCardNum) + CommonUtil.getPrintPosEntryMode(mPem));

        tv_issuer_name.setText(mIssuerName);
        tv_purchaser_name.setText(mPurchaserName);
        tv_installment.setText(CommonUtil.getInstallmentStyle(mInstallment));

        tv_merchant_num.setText(mMerchantNum);
        tv_appr_num.setText(mAuthNum);
    }

    /**
     * Builds the card slip as text lines in the same order as the screen. Under the signature rule
     * it appends either raw signature bytes into a fixed buffer or a no-signature line. Any
     * exception is logged and null is returned.
     */
    private byte[] getCardPrintData() {
        // Fixed-size buffer used only by the signed branch. It must hold the encoded text plus the
        // 1045 signature, feed and cut bytes appended after it.
        byte[] data = new byte[GlobalVariable.MAX_DATA_SIZE];
        try {
            // Every slip starts with this two-byte prefix ahead of the title.
            String printout = new String(new byte[]{0x1B, 0x40});
            // 제목 부분
            if (mTranType.equals("")
                    && mIsCancel.equals("0")) {
                printout += CommonUtil.getPrintTextOneLine(1, 32, "");   // 제목출력부분
            } else {
                printout += CommonUtil.getPrintTextOneLine(1, 32, "");  // 제목출력부분
            }
            // 개행
            printout += CommonUtil.getLineFeed(1);
            // 단말기번호부분
            printout += CommonUtil.getPrintTextLeftnRight(mTermId + "", CommonUtil.getDateTimeType2(mAuthDate));
            // - 라인
            printout += CommonUtil.getFillPrintText("-");
            // 주사업자부분
            printout += CommonUtil.getPrintTextLeftnRight(mBizName, CommonUtil.getBusinessStyle(mBizNum));
            // 대표자부분
            printout += CommonUtil.getPrintTextLeftnRight(mBizOwnerName + "", mBizTel + "");
            // 주소부분
            printout += CommonUtil.getPrintTextOneLine(0, 0, mBizAddress);
            // - 라인
            printout += CommonUtil.getFillPrintText("-");
            // 회원번호부분
            printout += CommonUtil.getPrintTextOneLine(0, 0, CommonUtil.getCardStyle(mCardNum) + CommonUtil.getPrintPosEntryMode(mPem));
            // 발급사부분
            printout += CommonUtil.getPrintTextLeftnRight("", mIssuerName);
            // 매입사부분
            printout += CommonUtil.getPrintTextLeftnRight("", mPurchaserName);
            // 할부부분
            printout += CommonUtil.getPrintTextLeftnRight("", CommonUtil.getInstallmentStyle(mInstallment));
            // 가맹점번호부분
            printout += CommonUtil.getPrintTextLeftnRight("", mMerchantNum);
            // 승인번호부분
            printout += CommonUtil.getPrintTextLeftnRight("", mAuthNum);
            // - 라인
            printout += CommonUtil.getFillPrintText("-");

            // The balance line and its separator are printed only when the row has a balance, as
            // on screen.
            if (!mBalance.equals("")) {
                // 잔액부분
                printout += CommonUtil.getPrintTextLeftnRight("", CommonUtil.getMoneyStyle(mBalance) + "");
                // - 라인
                printout += CommonUtil.getFillPrintText("-");
            }

            // Same approval/cancel split as the screen: the four-line breakdown on approval, a
            // single negative amount otherwise.
            if (mTranType.equals("")
                    && mIsCancel.equals("0")) {    // 승인

                // 공급가액부분
                printout += CommonUtil.getPrintTextLeftnRight("", CommonUtil.getMoneyStyle(String.valueOf(Integer.parseInt(mAmount) - Integer.parseInt(mService) - Integer.parseInt(mTax))) + "");
                // 부가세부분
                printout += CommonUtil.getPrintTextLeftnRight("", CommonUtil.getMoneyStyle(mTax) + "");
                // 봉사료부분
                printout += CommonUtil.getPrintTextLeftnRight("", CommonUtil.getMoneyStyle(mService) + "");
                // 거래금액부분
                printout += CommonUtil.getPrintTextLeftnRight("", CommonUtil.getMoneyStyle(mAmount) + "");
            } else {    // 취소

                // 거래금액부분
                printout += CommonUtil.getPrintTextLeftnRight("", "-" + CommonUtil.getMoneyStyle(mAmount) + "");
            }

            // - 라인
            printout += CommonUtil.getFillPrintText("-");
            // 서명, 전자서명

            // 금액제한설정값 없을때 또는 금액제한설정값 이하일때 (무서명적용) 아닐경우 -> 금액제한설정값보다 금액이 클때(서명적용)
            int limitSign = CommonUtil.getNoCvmAmount(GlobalVariable.mSettingPreference.getNoCvm());
            // Same range rule as showCardReceipt, reread from settings now. The signed branch uses
            // mSignBmp, which showCardReceipt sets only when it took its own signed branch.
            if (limitSign > 0 && limitSign < 999999999) {           // 무서명값 있을경우
                // Uses mAmount, which holds the same row amount that showCardReceipt compared.
                if (Integer.parseInt(mAmount) > limitSign) {        // 금액제한설정값보다 거래금액이 클때 (서명)
                    // 식별자부분
                    printout += CommonUtil.getPrintTextOneLine(0, 0, "");
                    // From here the text is encoded and copied to the start of the buffer, and raw
                    // command bytes follow it.
                    byte[] printoutData = printout.getBytes("");
                    System.arraycopy(printoutData, 0, data, 0, printoutData.length);
                    // offset tracks the next free byte. With N text bytes the signed slip ends at
                    // N + 3 + 8 + 1024 + 3 + 5 + 2 = N + 1045.
                    int offset = printoutData.length;
                    // signature start
                    byte[] signStart = {0x1B, 0x70, 0x30};
                    // The signature start bytes come first, followed by the eight size bytes
                    // below.
                    System.arraycopy(signStart, 0, data, offset, signStart.length);
                    offset += signStart.length;
                    // 8 bytes
                    byte[] signWidthHiegth = {0x1B, 0x2A, 0x01, 0x00, 0x18, 0x00, 0x00, 0x00};
                    // The size bytes come before the image data and are always these same eight
                    // bytes.
                    System.arraycopy(signWidthHiegth, 0, data, offset, signWidthHiegth.length);
                    offset += signWidthHiegth.length;
                    // 1024 bytes
                    byte[] printDataByte = CommonUtil.SignBitmapToPrintData(mSignBmp);
                    // Exactly 1024 bytes are copied, so the converted bitmap data must be at least
                    // that long. A shorter array throws, which the catch turns into a null result.
                    System.arraycopy(printDataByte, 0, data, offset, 1024);
                    offset += 1024;
                    // signature end (3 bytes)
                    byte[] signEnd = {0x1B, 0x70, 0x30, 0x43};
                    // Only the first three bytes of signEnd are copied, matching the three-byte
                    // count in the comment above it.
                    System.arraycopy(signEnd, 0, data, offset, 3);
                    offset += 3;
                    // feed and cut
                    byte[] feedByte = {0x0A, 0x0A, 0x0A, 0x0A, 0x0A};
                    System.arraycopy(feedByte, 0, data, offset, feedByte.length);
                    offset += feedByte.length;
                    byte[] cutByte = {0x1B, 0x69};
                    System.arraycopy(cutByte, 0, data, offset, cutByte.length);
                    offset += cutByte.length;
                    // The filled part of the oversized buffer is trimmed into an exact-length
                    // array before return.
                    byte[] data2 = new byte[offset];
                    System.arraycopy(data, 0, data2, 0, data2.length);

                    // The signed path returns from inside the branch, so none of the text-only
                    // endings below run.
                    return data2;
                } else {                            // 금액제한설정값보다 거래금액이 작을때 (무서명)
                    // 무서명전표 영수증 프린트 출력
                    printout += CommonUtil.getPrintTextOneLine(1, 0, CommonUtil.getMoneyStyle(String.valueOf(limitSign)) + "원 이하 무서명 거래");
                    // No-signature slips end with five line feeds and the two closing bytes, all
                    // appended as text before encoding.
                    printout += CommonUtil.getLineFeed(5);
                    printout += new String(new byte[]{0x1B, 0x69});   // 종료
                    byte[] printoutData = printout.getBytes("");

                    return printoutData;
                }
            } else {    // 금액제한설정 활성화 안했을경우 (무서명) : 금액제한없을 경우 무조건 서명이미지가 없는걸로 가정함
                // 무서명전표 영수증 프린트 출력
                printout += CommonUtil.getPrintTextOneLine(1, 0, CommonUtil.getMoneyStyle(String.valueOf(limitSign)) + "원 이하 무서명 거래");
                // With no limit set, the slip still prints a no-signature line built from
                // limitSign, then the same feed and closing bytes.
                printout += CommonUtil.getLineFeed(5);
                printout += new String(new byte[]{0x1B, 0x69});   // 종료

                byte[] printoutData = printout.getBytes("");
                return printoutData;
            }
        } catch (Exception ex) {
            // Only logged; the method then falls through and returns null.
            CommonUtil.WriteLogException(ex);
        }

        // Reached only after a caught exception, so onClick passes null to the callback.
        return null;
    }

    /**
     * Fills the cash layout. Card-only rows are hidden, the number is formatted by entry mode, and
     * the two response message lines are cut from the stored authorization reply.
     */
    private void showCashReceipt() {

        if (!mTranType.equals("")
                && !mTranType.equals("")) {
            CommonUtil.showToastMsg(mContext, "영수증 데이터 오류");
            dismiss();
            return;
        }

        // 해당없음 모두 가린다
        rl_issuer_layout.setVisibility(View.GONE);
        // Issuer, purchaser, merchant, installment and both signature areas do not apply to cash
        // and are hidden.
        rl_purchaser_layout.setVisibility(View.GONE);
        rl_merchant_layout.setVisibility(View.GONE);
        rl_installment_layout.setVisibility(View.GONE);
        rl_no_sign_title_layout.setVisibility(View.GONE);
        rl_sign_title_layout.setVisibility(View.GONE);

        // 거래구분 항목 : 0-승인, 1-취소
        if (mTranType.equals("")
                && mIsCancel.equals("0")) {    // 승인
            tv_receipt_title.setText("");
            // The installment field is reused here: getCashTranType turns it into the cash
            // transaction kind shown in the info row.
            tv_cash_info.setText(CommonUtil.getCashTranType(mInstallment) + "");

            rl_tax_layout.setVisibility(View.VISIBLE);
            rl_service_layout.setVisibility(View.VISIBLE);
            rl_total_layout.setVisibility(View.VISIBLE);

            // 공급가액
            tv_amount.setText(CommonUtil.getMoneyStyle(String.valueOf(Integer.parseInt(mAmount) - Integer.parseInt(mService) - Integer.parseInt(mTax))) + "");
            // 부가가치세
            tv_tax.setText(CommonUtil.getMoneyStyle(mTax) + "");
            // 봉사료
            tv_service.setText(CommonUtil.getMoneyStyle(mService) + "");
            // 합계금액(공급가액+부가가치세+봉사료)
            tv_total.setText(CommonUtil.getMoneyStyle(mAmount) + "");
        } else {    // 취소
            tv_receipt_title.setText("");
            tv_cash_info.setText(CommonUtil.getCashTranType(mInstallment) + "");

            rl_tax_layout.setVisibility(View.GONE);
            rl_service_layout.setVisibility(View.GONE);
            rl_total_layout.setVisibility(View.GONE);

            // 합계금액(공급가액+부가가치세+봉사료)
            tv_amount.setText("-" + CommonUtil.getMoneyStyle(mAmount) + "");
        }

        tv_cat_id.setText(mTermId + "");
        tv_date_time.setText(CommonUtil.getDateTimeType2(mAuthDate));

        tv_biz_name.setText(mBizName);
        tv_biz_num.setText(CommonUtil.getBusinessStyle(mBizNum));
        tv_biz_owner_name.setText(mBizOwnerName + "");
        tv_biz_tel.setText(mBizTel + "");
        tv_biz_address.setText(mBizAddress);

        // 입력방식(PEM)이 02~05일때만 카드번호 형식 적용
        if (mPem.equals("02")
                || mPem.equals("03")
                || mPem.equals("04")
                || mPem.equals("05")) {
            // Entry modes 02 to 05 get card-number formatting. Any other mode shows the raw number
            // with the entry-mode suffix.
            tv_card_num.setText(CommonUtil.getCardStyle(mCardNum) + CommonUtil.getPrintPosEntryMode(mPem));
        } else {
            tv_card_num.setText(mCardNum + CommonUtil.getPrintPosEntryMode(mPem));
        }

        tv_appr_num.setText(mAuthNum);

        // 메시지용 필드 (응답전문의 124, 156 위치에서 32바이트씩)
        try {
            // Message lines are taken as 32-byte slices at offsets 124 and 156, then trimmed. A
            // reply of 170 bytes fills mMsg3 but throws on the second slice, leaving mMsg4 empty;
            // under 156 bytes both stay empty.
            byte[] msgs = mRecvMsg.getBytes("");
            mMsg3 = new String(msgs, 124, 32, "").trim();
            mMsg4 = new String(msgs, 156, 32, "").trim();
        } catch (Exception e) {

        }

        // Set even when extraction failed, in which case both rows show empty text.
        tv_cash_msg1.setText(mMsg3);
        tv_cash_msg2.setText(mMsg4);
    }

    /**
     * Builds the cash slip as text in screen order, appends the two response messages, then feed
     * and closing bytes, and encodes it. Any exception is logged and null is returned.
     */
    private byte[] getCashPrintData() {
        // Stays null; it is returned only when the try block throws.
        byte[] data = null;
        try {
            // Same two-byte prefix as card slips.
            String printout = new String(new byte[]{0x1B, 0x40});
            // 제목 부분
            if (mTranType.equals("")
                    && mIsCancel.equals("0")) {    // 승인
                printout += CommonUtil.getPrintTextOneLine(1, 32, "");    // 제목출력부분
            } else {
                printout += CommonUtil.getPrintTextOneLine(1, 32, "");  // 제목출력부분
            }

            printout += CommonUtil.getLineFeed(1);
            // 단말기번호부분
            printout += CommonUtil.getPrintTextLeftnRight(mTermId + "", CommonUtil.getDateTimeType2(mAuthDate));
            // - 라인
            printout += CommonUtil.getFillPrintText("-");
            // 주사업자부분
            printout += CommonUtil.getPrintTextLeftnRight(mBizName, CommonUtil.getBusinessStyle(mBizNum));
            // 대표자부분
            printout += CommonUtil.getPrintTextLeftnRight(mBizOwnerName + "", mBizTel + "");
            // 주소부분
            printout += CommonUtil.getPrintTextOneLine(0, 0, mBizAddress);
            // - 라인
            printout += CommonUtil.getFillPrintText("-");
            // 회원번호부분
            printout += CommonUtil.getPrintTextOneLine(0, 0, mCardNum + CommonUtil.getPrintPosEntryMode(mPem));
            // 거래구분부분
            if (mTranType.equals("")) {
                // Both arms print the cash transaction kind from the installment field; the branch
                // only chooses the label text.
                printout += CommonUtil.getPrintTextLeftnRight("", CommonUtil.getCashTranType(mInstallment) + "");
            } else {
                printout += CommonUtil.getPrintTextLeftnRight("", CommonUtil.getCashTranType(mInstallment) + "");
            }
            // 승인번호부분
            printout += CommonUtil.getPrintTextLeftnRight("", mAuthNum);
            // - 라인
            printout += CommonUtil.getFillPrintText("-");

            // Same approval/cancel split as showCashReceipt.
            if (mTranType.equals("")
                    && mIsCancel.equals("0")) {    // 승인

                // 공급가액부분
                printout += CommonUtil.getPrintTextLeftnRight("", CommonUtil.getMoneyStyle(String.valueOf(Integer.parseInt(mAmount) - Integer.parseInt(mService) - Integer.parseInt(mTax))) + "");
                // 부가세부분
                printout += CommonUtil.getPrintTextLeftnRight("", CommonUtil.getMoneyStyle(mTax) + "");
                // 봉사료부분
                printout += CommonUtil.getPrintTextLeftnRight("", CommonUtil.getMoneyStyle(mService) + "");
                // 거래금액부분
                printout += CommonUtil.getPrintTextLeftnRight("", CommonUtil.getMoneyStyle(mAmount) + "");
            } else {    // 취소
                // 거래금액부분
                printout += CommonUtil.getPrintTextLeftnRight("", "-" + CommonUtil.getMoneyStyle(mAmount) + "");

            }

            // - 라인
            printout += CommonUtil.getFillPrintText("-");
            // 메시지
            printout += CommonUtil.getPrintTextOneLine(0, 0, mMsg3);
            // These fields are filled only by showCashReceipt, so printing depends on the
            // constructor's display step having run.
            printout += CommonUtil.getPrintTextOneLine(0, 0, mMsg4);

            // Text-only slip ending: five line feeds, then the two closing bytes.
            printout += CommonUtil.getLineFeed(5);
            printout += new String(new byte[]{0x1B, 0x69});   // 종료

            byte[] buffer = printout.getBytes("");
            return buffer;
        } catch (Exception ex) {
            // The exception is only logged, and data, still null, is returned below.
            CommonUtil.WriteLogException(ex);
        }

        // Always null here, since the normal path returns inside the try block.
        return data;
    }

    /**
     * Asks whether to configure a printer. Confirming opens the printer settings screen, and the
     * receipt dialog itself stays open.
     */
    private void showPrinterSettingActivity() {
        // The anonymous subclass overrides only the OK action; declining needs no handling here.
        CommonAlertDialog dialog = new CommonAlertDialog(mContext, "", "설정된 프린터가 없습니다.\n설정하시겠습니까?", "", "") {
            @Override
            public void onOkButtonClick() {
                Bundle bundle = new Bundle();
                // The context given to the dialog starts the activity. The bundle attached to the
                // intent is empty.
                Intent developerIntent = new Intent(CommonReceiptDialog.this.mContext, SettingPrinterActivity.class);
                developerIntent.putExtras(bundle);
                CommonReceiptDialog.this.mContext.startActivity(developerIntent);
            }
        };
        // Shown on top of the still-open receipt dialog.
        dialog.show();
    }

    // 출력 데이터를 넘길 콜백
    public abstract void onOkButtonClick(byte[] data);
}
