/*
 * Shows integrity-check history entries in a list or spinner. getView and getDropDownView both
 * delegate to getCustomView, so the selected view and the drop-down rows look the same.
 * getCustomView reuses the recycled row view when one is given and writes the time, the auto or
 * manual type, the result, the device name and version, and a background colour chosen by the
 * result.
 */
package com.bravefen.o2vcat.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bravefen.o2vcat.R;
import com.bravefen.o2vcat.classes.IntegrityHistoryData;
import com.bravefen.o2vcat.common.CommonUtil;

import java.util.ArrayList;

public class IntegrityHistoryAdapter extends ArrayAdapter<IntegrityHistoryData> {
    private ArrayList<IntegrityHistoryData> items;
    private Context mContext;
    private int mResource;
    private LayoutInflater mInflater;

    /**
     * The given list and the resource id are kept so getCustomView can index rows and inflate the
     * same layout the superclass was given.
     */
    public IntegrityHistoryAdapter(@NonNull Context context, int resource, ArrayList<IntegrityHistoryData> items) {
        super(context, resource, items);

        this.items = items;
        mContext = context;
        mResource = resource;

        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getDropDownView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        // Routing the drop-down to the same builder means a spinner shows its drop-down rows with
        // the same layout as its closed state.
        return getCustomView(position, convertView, parent);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getCustomView(position, convertView, parent);
    }

    public View getCustomView(int position, View convertView, ViewGroup parent) {

        // A recycled row is inflated only once. Every field and the background are rewritten
        // below, so no value from the previous row remains.
        if (convertView == null) {
            convertView = mInflater.inflate(mResource, null);
        }

        IntegrityHistoryData item = items.get(position);

        if (item != null) {
            TextView time = (TextView) convertView.findViewById(R.id.tvInterityHistoryAdptTime);
            // Takes the six characters at indexes 8 to 13 of the stored date-time and formats them
            // with getTimeType3. For example, "xxxxxxxx093015" passes "093015". A string shorter
            // than 14 characters throws StringIndexOutOfBoundsException.
            time.setText(CommonUtil.getTimeType3(item.getDateTime().substring(8,14)));

            TextView type = (TextView) convertView.findViewById(R.id.tvInterityHistoryAdptType);
            // An auto type of 0 shows the automatic label; any other value shows the manual label.
            type.setText((item.getAutoType() == 0) ? "자동" : "수동");

            TextView result = (TextView) convertView.findViewById(R.id.tvInterityHistoryAdptResult);
            // Only a result of 1 counts as success. The same test below picks a white background
            // for success and light gray for anything else.
            result.setText((item.getResult() == 1) ? "성공" : "실패");

            TextView ic_info = (TextView) convertView.findViewById(R.id.tvInterityHistoryAdptIcInfo);
            // Name and version are trimmed and joined by a single space, so padding in the stored
            // values does not widen the gap.
            ic_info.setText(item.getDeviceName().trim() + " " + item.getDeviceVersion().trim());

            if (item.getResult() == 1) {
                convertView.setBackgroundColor(Color.WHITE);
            } else {
                convertView.setBackgroundColor(Color.LTGRAY);
            }
        }

        return convertView;
    }
}
