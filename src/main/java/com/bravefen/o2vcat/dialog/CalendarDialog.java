/*
 * Lets the user pick a day on a calendar and hands it to onOkButtonClick as a year-month-day digit
 * string. The date listener keeps the latest pick in mSelectedDate. The OK handler falls back to
 * CommonUtil.getToDay2 when no day was touched.
 */
package com.bravefen.o2vcat.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CalendarView;
import android.widget.TextView;

import com.bravefen.o2vcat.R;
import com.bravefen.o2vcat.common.CommonUtil;

public abstract class CalendarDialog extends Dialog {
    private TextView tv_title;
    private CalendarView cv_calendar;
    private Button btn_close, btn_ok;
    private View view_between_btn_line;
    /**
     * Stays empty until the user changes the selected day; the empty string marks that no explicit
     * choice was made.
     */
    private String mSelectedDate = "";

    public CalendarDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_calendar);
        setCanceledOnTouchOutside(false);

        initVariable();
    }

    private void initVariable() {
        tv_title = findViewById(R.id.tv_title);
        cv_calendar = findViewById(R.id.cv_calendar);
        btn_ok = findViewById(R.id.btn_ok);
        btn_close = findViewById(R.id.btn_close);
        view_between_btn_line = findViewById(R.id.view_between_btn_line);

        cv_calendar.setOnDateChangeListener(new CalendarView.OnDateChangeListener() {
            @Override
            public void onSelectedDayChange(CalendarView calendarView, int year, int month, int day) {
                // CalendarView months start at zero, hence the +1. Month index 2 and day 7 append
                // "03" and "07" after the year, with zero padding keeping both parts two digits.
                mSelectedDate = String.valueOf(year) + String.format("%02d", (month + 1)) + String.format("%02d", day);
            }
        });

        btn_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener fires only when the selected day changes, so confirming the day
                // shown at first takes this fallback branch.
                if (mSelectedDate.equals("")) {
                    mSelectedDate = CommonUtil.getToDay2();
                }
                onOkButtonClick(mSelectedDate);
                dismiss();
            }
        });
        btn_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    public abstract void onOkButtonClick(String date);
}
