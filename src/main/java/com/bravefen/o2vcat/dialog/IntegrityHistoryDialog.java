/*
 * Shows one day's integrity-check history for the IC or RF reader as a list that grows page by
 * page while scrolling. The constructor sets the date to today, and every date change (back, next
 * or calendar pick) runs showDate and then goSearch, which resets paging and loads page 0.
 * onScroll asks for the next page through doNext only when bLockListView is clear and bAllowAppend
 * is set. doGetData appends the rows to items, sets both flags again and lets loadListView bind or
 * refresh the adapter.
 */
package com.bravefen.o2vcat.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bravefen.o2vcat.R;
import com.bravefen.o2vcat.adapter.IntegrityHistoryAdapter;
import com.bravefen.o2vcat.classes.IntegrityHistoryData;
import com.bravefen.o2vcat.common.CommonUtil;
import com.bravefen.o2vcat.database.SpcnDbCommand;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class IntegrityHistoryDialog extends Dialog implements View.OnClickListener, AbsListView.OnScrollListener {
	public static int INTEGRITY_HISTORY_TYPE_IC_READER = 0;
	public static int INTEGRITY_HISTORY_TYPE_RF_READER = 1;

	private Context mContext = null;
    private int mType = 0;

	private RelativeLayout rl_interity_history_empty_layout = null;
    private RelativeLayout rl_date_back = null, rl_date = null, rl_date_next = null;
    private TextView tv_date = null;
    private ListView list_view = null;
	private Button btn_close = null;

    private IntegrityHistoryAdapter mAdapter = null;
    private ArrayList<IntegrityHistoryData> items = null;
    private int pageIdx = 0;
    /**
     * True while a page is loading and before the first load, so repeated onScroll calls near the
     * end start at most one doNext.
     */
    private boolean bLockListView = true;
    public boolean bAllowAppend = false;

	/**
	 * Each fetched page is compared with this: 15 rows keep appending on, 14 or fewer turn it off.
	 */
	public int onePageCnt = 15;
    /**
     * Selected day as a yyyyMMdd string, the form setDate parses and both queries receive.
     */
    private String mDate = "";

    public IntegrityHistoryDialog(Context context, int type) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_integrity_history);
		mContext = context;
        mType = type;

        initVariable();

        mDate = CommonUtil.getToDay2();
        showDate();

        goSearch();
    }


	private void initVariable() {
		rl_interity_history_empty_layout = findViewById(R.id.rl_interity_history_empty_layout);
        rl_date_back = findViewById(R.id.rl_date_back);
        rl_date = findViewById(R.id.rl_date);
        tv_date = findViewById(R.id.tv_date);
        rl_date_next = findViewById(R.id.rl_date_next);
        list_view = findViewById(R.id.list_view);
        btn_close = findViewById(R.id.btn_close);

        rl_date_back.setOnClickListener(this);
        rl_date.setOnClickListener(this);
        rl_date_next.setOnClickListener(this);
        btn_close.setOnClickListener(this);
        list_view.setOnScrollListener(this);

        pageIdx = 0;
        bLockListView = true;
        bAllowAppend = false;
        // items is the adapter's backing list, so it is cleared and appended in place rather than
        // replaced.
        items = new ArrayList<>();
	}

    @Override
    public void onClick(View v) {
    	int id = v.getId();
        if (id == R.id.btn_close) {
            dismiss();
        } else if (id == R.id.rl_date_back) {
            setDate(-1);
            showDate();
            goSearch();
        } else if (id == R.id.rl_date_next) {
            setDate(1);
            showDate();
            goSearch();
        } else if (id == R.id.rl_date) {
            showCalendar();
        }
    }

    /**
     * Shifts mDate by num days through Calendar, so month and year ends roll over; on a parse
     * failure the exception is logged and mDate stays unchanged.
     */
    private void setDate(int num) {
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
            Date date = sdf.parse(mDate);

            Calendar cal = Calendar.getInstance();
            cal.setTime(date);
            cal.add(Calendar.DATE, num);
            mDate = sdf.format(cal.getTime());
        } catch (Exception e) {
            CommonUtil.WriteLogException(e);
        }
    }

    private void showDate() {
        tv_date.setText(CommonUtil.getDateType2(mDate));
    }

    @Override public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // True once the last row is visible: with 15 rows and 6 visible, firstVisibleItem 9 meets
        // 9 >= 15 - 6. The zero check skips an empty list.
        if (firstVisibleItem >= (totalItemCount - visibleItemCount) && totalItemCount != 0) {
            if (!bLockListView && bAllowAppend) {
                bLockListView = true;

                doNext(pageIdx);
            }
        }
    }

    @Override public void onScrollStateChanged(AbsListView view, int scrollState) {
        int lastVisibleItemIndex = view.getFirstVisiblePosition();
        int currentVisibleItemCount = view.getChildCount();
        if ((scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE)
                || (lastVisibleItemIndex + currentVisibleItemCount > mAdapter.getCount())) {
            view.invalidateViews();
        }
    }

    private void showCalendar() {
        CalendarDialog dialog = new CalendarDialog(mContext) {
            @Override public void onOkButtonClick(String date) {
                mDate = date;
                showDate();
                goSearch();
            }
        };
        dialog.show();
    }

    private void goSearch() {
        pageIdx = 0;
        bAllowAppend = false;
        bLockListView = true;
        // Clearing and notifying first stops the adapter from showing the previous date's rows.
        items.clear();
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }

        doGetData(pageIdx);
    }

    private void doNext(int pageIdx) {
        doGetData(pageIdx);
    }

    private void doGetData(int pageIdx) {
        ArrayList<IntegrityHistoryData> list;
        if (mType == INTEGRITY_HISTORY_TYPE_IC_READER) {
            list = SpcnDbCommand.SelectIcReaderIntegrityHistory(mDate, pageIdx);
        } else {
            list = SpcnDbCommand.SelectRfReaderIntegrityHistory(mDate, pageIdx);
        }

        items.addAll(list);

        // Only an empty first page shows the empty layout; an empty later page leaves the rows
        // already shown.
        if (pageIdx == 0 && list.size() < 1) {
            rl_interity_history_empty_layout.setVisibility(View.VISIBLE);
            list_view.setVisibility(View.GONE);
        } else {
            rl_interity_history_empty_layout.setVisibility(View.GONE);
            list_view.setVisibility(View.VISIBLE);
            loadListView();
        }

        // A short page, such as 7 of 15 rows, means the end was reached, so scrolling stops
        // requesting pages.
        if (list.size() < onePageCnt) {
            bAllowAppend = false;
        } else {
            bAllowAppend = true;
        }

        bLockListView = false;
    }

    public void loadListView() {
        // Reads the field pageIdx, not doGetData's parameter: page 0 builds a new adapter over
        // items, and later pages only notify it. pageIdx advances only here, so an empty first
        // page keeps it at 0.
        if (pageIdx == 0) {
            mAdapter = new IntegrityHistoryAdapter(mContext, R.layout.dialog_integrity_history_list_item, items);
            list_view.setAdapter(mAdapter);
        } else {
            mAdapter.notifyDataSetChanged();
        }
        pageIdx++;
    }
}
