/*
 * Shows a titled list of strings and reports the tapped row's position through onSelectedItem, or
 * reports closing through onCancelled. Each constructor stores the title and one source
 * collection, writes the title, and builds a CommonArrayListAdapter over that collection. The
 * other source field stays null. Outside touches and the back key both end in onCancelled followed
 * by dismiss.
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

import com.bravefen.o2vcat.R;

import java.util.ArrayList;

public abstract class CommonListDialog extends Dialog {
    private String[] mStrArr;
    private ArrayList<String> mStrList;
    /**
     * It must be set from the constructor argument before initVariable runs, since initVariable
     * writes it straight into the title view.
     */
    private String mTitle = "";
    private TextView tv_title;
    private CommonArrayListAdapter mArrayAdapter;
    private ListView list_view;
    private Context mContext;

    public CommonListDialog(Context context, String title, String[] strArr) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_array_list);

        mContext = context;
        mTitle = title;
        mStrArr = strArr;
        initVariable();
        // The array constructor fills only mStrArr, so it pairs with putStringArray, which reads
        // that field.
        putStringArray();
    }

    public CommonListDialog(Context context, String title, ArrayList<String> strList) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_array_list);

        mContext = context;
        mTitle = title;
        mStrList = strList;
        initVariable();
        putArrayList();
    }

    private void initVariable() {
        tv_title = findViewById(R.id.tv_title);
        list_view = findViewById(R.id.list_view);

        tv_title.setText(mTitle);
    }

    private void putStringArray() {
        // Rows follow the array's order, so position 0 is the first element of strArr.
        mArrayAdapter = new CommonArrayListAdapter(mContext, mStrArr);
        list_view.setAdapter(mArrayAdapter);
        list_view.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                onSelectedItem(position);
                dismiss();
            }
        });
    }
    private void putArrayList() {
        // The adapter is built on the caller's list, so a position maps to the same index in
        // strList.
        mArrayAdapter = new CommonArrayListAdapter(mContext, mStrList);
        list_view.setAdapter(mArrayAdapter);
        list_view.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                onSelectedItem(position);
                dismiss();
            }
        });
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        Rect dialogBounds = new Rect();
        getWindow().getDecorView().getHitRect(dialogBounds);

        // Coordinates outside the decor view's hit rectangle count as a tap beside the dialog and
        // cancel it.
        if (!dialogBounds.contains((int) ev.getX(), (int) ev.getY())) {
            onCancelled();
            dismiss();
        }
        // The event is still forwarded, so taps on the list are handled normally.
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

    public class CommonArrayListAdapter extends ArrayAdapter<String> {

        public CommonArrayListAdapter(Context context, String[] strings) {
            // Resource id 0 is passed because getView inflates dialog_array_list_item itself.
            super(context, 0, strings);
        }
        public CommonArrayListAdapter(Context context, ArrayList<String> strings) {
            super(context, 0, strings);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Check if an existing view is being reused, otherwise inflate the view

            if (convertView == null) {
                convertView = LayoutInflater
                        .from(getContext())
                        .inflate(R.layout.dialog_array_list_item, parent, false);
            }

            TextView tv_item_txt = convertView.findViewById(R.id.tv_item_txt);

            // String.valueOf turns a null entry into the text "null" instead of failing.
            tv_item_txt.setText(String.valueOf(getItem(position)));

            // Return the completed view to render on screen
            return convertView;
        }
    }
}
