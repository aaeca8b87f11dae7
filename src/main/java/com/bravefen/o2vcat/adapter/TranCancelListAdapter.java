/*
 * Lists transactions with a cancel button and a receipt button on each row, and hands clicks to a
 * caller-supplied CancelListBtnClickListener by row position. getView inflates a new row on every
 * call and fills in the time, a type label, the card number, the approval number, the installment
 * or receipt kind, and the amount. The cancel button is enabled only for an uncancelled "S0" or
 * "C0" transaction. getInstallment turns the stored installment code into its label according to
 * the transaction type.
 */
package com.bravefen.o2vcat.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.bravefen.o2vcat.R;
import com.bravefen.o2vcat.common.CommonUtil;
import com.bravefen.o2vcat.database.SpcnDbTranUnit;

import java.util.ArrayList;

public class TranCancelListAdapter extends ArrayAdapter<SpcnDbTranUnit> {
    /**
     * The callbacks receive the row position, which is the index into the item list, so the host
     * can look up the matching SpcnDbTranUnit.
     */
    public interface CancelListBtnClickListener {
        public void onCancelBtnClick(int pos);
        public void onReceiptBtnClick(int pos);
    }

    private Context mContext;
    private int mResource;
    private ArrayList<SpcnDbTranUnit> mItems;
    private LayoutInflater mInflater;
    private CancelListBtnClickListener mListener;

    public TranCancelListAdapter(Context context, int resource, ArrayList<SpcnDbTranUnit> items, CancelListBtnClickListener listener) {
        super(context, resource, items);
        mContext = context;
        mResource = resource;
        mItems = items;
        mListener = listener;

        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int pos, View convertView, ViewGroup parent) {
        // A new row is inflated on every call and convertView is never reused. That costs extra
        // inflation but means no state from an earlier row can carry over.
        View view = mInflater.inflate(R.layout.activity_tran_cancel_list_item, null);

        TextView tv_time = (TextView) view.findViewById(R.id.tv_time);
        TextView tv_tran_type = (TextView) view.findViewById(R.id.tv_tran_type);
        TextView tv_card_num = (TextView) view.findViewById(R.id.tv_card_num);
        TextView tv_auth_num = (TextView) view.findViewById(R.id.tv_auth_num);
        TextView tv_installment = (TextView) view.findViewById(R.id.tv_installment);
        TextView tv_amount = (TextView) view.findViewById(R.id.tv_amount);

        TextView tv_cancel = (TextView) view.findViewById(R.id.tv_cancel);
        RelativeLayout rl_btn_cancel_layout = (RelativeLayout) view.findViewById(R.id.rl_btn_cancel_layout);
        RelativeLayout rl_btn_receipt_layout = (RelativeLayout) view.findViewById(R.id.rl_btn_receipt_layout);

        SpcnDbTranUnit tranUnit = mItems.get(pos);

        if (tranUnit != null) {
            String tranDate = tranUnit.getROW_TRAN_AUTH_DATE();
            // Takes the four characters at indexes 6 to 9 of the approval date and formats them
            // with getTimeType4. The stored value must be at least 10 characters long, or
            // substring throws.
            String tranTime = tranDate.substring(6, 10);
            tv_time.setText(CommonUtil.getTimeType4(tranTime));

            String tran_type = tranUnit.getROW_TRAN_TYPE();
            String tran_cancel = tranUnit.getROW_TRAN_IS_CANCEL();
            // "S0" and "S1" are treated as card transactions, and any other type falls into the
            // cash branch. In each branch only "S0" or "C0" with a cancel flag of "0" can be
            // cancelled. For example, "S1", or "S0" with flag "1", shows as cancelled with the
            // button disabled.
            if (tran_type.equals("S0") || tran_type.equals("S1")) {
                if (tran_type.equals("S0") && tran_cancel.equals("0")) {
                    tv_tran_type.setText("신용");
                    tv_cancel.setText("취소");
                    tv_cancel.setTextColor(ContextCompat.getColor(mContext, R.color.red));
                    rl_btn_cancel_layout.setBackgroundResource(R.drawable.layout_round_edge);
                    // Enabled and disabled rows differ only in label, colour and the enabled
                    // state. A disabled view does not perform clicks, so onCancelBtnClick does not
                    // fire for cancelled rows even though the listener is set below.
                    rl_btn_cancel_layout.setEnabled(true);
                } else {
                    tv_tran_type.setText("신용(취소)");
                    tv_cancel.setText("취소됨");
                    tv_cancel.setTextColor(ContextCompat.getColor(mContext, R.color.mid_gray));
                    rl_btn_cancel_layout.setBackgroundResource(R.drawable.layout_round_edge);
                    rl_btn_cancel_layout.setEnabled(false);
                }
            } else {
                // Any non-card type other than "C0" with flag "0", for example "C1", is shown as a
                // cancelled cash transaction.
                if (tran_type.equals("C0") && tran_cancel.equals("0")) {
                    tv_tran_type.setText("현금");
                    tv_cancel.setText("취소");
                    tv_cancel.setTextColor(ContextCompat.getColor(mContext, R.color.red));
                    rl_btn_cancel_layout.setBackgroundResource(R.drawable.layout_round_edge);
                    rl_btn_cancel_layout.setEnabled(true);
                } else {
                    tv_tran_type.setText("현금(취소)");
                    tv_cancel.setText("취소됨");
                    tv_cancel.setTextColor(ContextCompat.getColor(mContext, R.color.mid_gray));
                    rl_btn_cancel_layout.setBackgroundResource(R.drawable.layout_round_edge);
                    rl_btn_cancel_layout.setEnabled(false);
                }
            }

            String cardNum = tranUnit.getROW_TRAN_CARD_NUM();
            tv_card_num.setText(cardNum);

            String authNum = tranUnit.getROW_TRAN_AUTH_NUM();
            tv_auth_num.setText(authNum);

            String installment = tranUnit.getACTUAL_INSTALLMENT();
            // The installment text depends on the type, so the same code "00" reads differently
            // for a card transaction and a cash transaction.
            tv_installment.setText(getInstallment(tran_type, installment));

            String amount = tranUnit.getROW_TRAN_AMOUNT();
            // The amount is formatted by getMoneyStyle and given the won unit suffix.
            tv_amount.setText(CommonUtil.getMoneyStyle(amount) + " 원");

            // The position is captured when the row is built and passed to the host, which decides
            // what cancelling means.
            rl_btn_cancel_layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mListener.onCancelBtnClick(pos);
                }
            });

            rl_btn_receipt_layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mListener.onReceiptBtnClick(pos);
                }
            });
        }

        return view;
    }

    /**
     * For card types, "00" gives the lump-sum label and any other code is read as a month count,
     * so "03" becomes "3 개월". A non-numeric code throws NumberFormatException. For cash types,
     * "00" gives the income-deduction label, "01" the expense-proof label, and anything else the
     * self-issued label.
     */
    public String getInstallment(String tran_type, String installment) {
        String value = "";

        if (tran_type.equals("S0") || tran_type.equals("S1")) {
            if(installment.equals("00")) {
                value = "일시불";
            } else {
                value = String.format("%d 개월", Integer.valueOf(installment));
            }
        } else {
            if(installment.equals("00")) {
                value = "소득공제";
            } else if(installment.equals("01")) {
                value = "지출증빙";
            } else {
                value = "자진발급";
            }
        }

        return value;
    }
}
