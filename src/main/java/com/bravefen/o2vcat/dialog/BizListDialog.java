/*
 * Lists business records so the user can pick one. A pick is reported by list position through
 * onSelectedItem, and closing without a pick through onCancelled. The constructor binds the list
 * view and attaches DialogBizListAdapter and the click listener only when records exist; an empty
 * list shows a toast and dismisses at once. Touches outside the dialog's bounds and the back key
 * both call onCancelled before closing.
 */
package com.bravefen.o2vcat.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bravefen.o2vcat.R;
import com.bravefen.o2vcat.common.CommonUtil;
import com.bravefen.o2vcat.database.SpcnDbBizUnit;

import java.util.ArrayList;

public abstract class BizListDialog extends Dialog {
    private Context mContext;
    private ArrayList<SpcnDbBizUnit> mBizDataList;

    private ListView list_view;
    private DialogBizListAdapter mBizListAdapter;

    public BizListDialog(Context context, ArrayList<SpcnDbBizUnit> bizDataList) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_biz_list);

        mContext = context;
        mBizDataList = bizDataList;
        initVariable();
        // With zero records no adapter or listener is set, so onSelectedItem can never fire for an
        // empty list.
        if (mBizDataList.size() > 0) {
            putStringArray();
        } else {
            Toast.makeText(mContext, "등록된 가맹점 정보가 없습니다.", Toast.LENGTH_SHORT).show();
            dismiss();
        }

    }

    private void initVariable() {
        list_view = findViewById(R.id.list_view);
    }

    private void putStringArray() {
        mBizListAdapter = new DialogBizListAdapter(mContext, mBizDataList);
        list_view.setAdapter(mBizListAdapter);
        list_view.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // position indexes mBizDataList directly, because the adapter is built on that
                // same list with no sorting or filtering.
                onSelectedItem(position);
                dismiss();
            }
        });
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        Rect dialogBounds = new Rect();
        // The decor view's hit rectangle is the dialog's visible area; a touch whose coordinates
        // fall outside it counts as a cancel.
        getWindow().getDecorView().getHitRect(dialogBounds);

        if (!dialogBounds.contains((int) ev.getX(), (int) ev.getY())) {
            onCancelled();
            dismiss();
        }
        // The event is still passed on, so touches inside the dialog reach the list normally.
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void onBackPressed() {
        onCancelled();
        dismiss();
        super.onBackPressed();
    }

    protected abstract void onSelectedItem(int position);

    protected abstract void onCancelled();

    public class DialogBizListAdapter extends ArrayAdapter<SpcnDbBizUnit> {

        public DialogBizListAdapter(Context context, ArrayList<SpcnDbBizUnit> items) {
            // Resource id 0 is passed because getView inflates its own row layout instead of using
            // ArrayAdapter's default.
            super(context, 0, items);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Check if an existing view is being reused, otherwise inflate the view

            if (convertView == null) {
                convertView = LayoutInflater
                        .from(getContext())
                        .inflate(R.layout.dialog_biz_list_item, parent, false);
            }

            TextView tv_term_id = convertView.findViewById(R.id.tv_term_id);
            TextView tv_biz_info = convertView.findViewById(R.id.tv_biz_info);

            SpcnDbBizUnit item = getItem(position);
            // Each row shows the terminal id alone, and the business name followed by the
            // formatted business number in square brackets.
            tv_term_id.setText(item.getROW_BIZ_TERM_ID());
            tv_biz_info.setText(item.getROW_BIZ_NAME() + " [ " + CommonUtil.getBusinessStyle(item.getROW_BIZ_NUM()) + " ]");

            // Return the completed view to render on screen
            return convertView;
        }
    }
}
