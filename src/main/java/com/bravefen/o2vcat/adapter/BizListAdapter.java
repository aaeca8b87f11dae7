/*
 * Fills list rows with business records read from a database Cursor. newView inflates a
 * list_item_biz row and caches its child views in a ViewHolder stored as the view tag. bindView
 * reads the current cursor row by column name and writes into that holder. The cursor must contain
 * every column named in bindView.
 */
package com.bravefen.o2vcat.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravefen.o2vcat.R;
import com.bravefen.o2vcat.common.CommonUtil;

public class BizListAdapter extends CursorAdapter {

    public BizListAdapter (Context context, Cursor c) {
        // Passing false as the third argument means the adapter does not requery the cursor by
        // itself. The owner has to supply a new cursor to refresh the list.
        super(context, c, false);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // The tag is set only in newView, so every view passed in here must have been created by
        // newView.
        ViewHolder holder = (ViewHolder) view.getTag();

        // The cursor position is zero-based, so the first row is shown as "1" and the tenth as
        // "10".
        int position = cursor.getPosition();
        int _id = cursor.getInt(cursor.getColumnIndex("_id"));
        String term_id = cursor.getString(cursor.getColumnIndex("term_id"));
        String biz_num = cursor.getString(cursor.getColumnIndex("biz_num"));
        String biz_name = cursor.getString(cursor.getColumnIndex("biz_name"));
        String biz_owner_name = cursor.getString(cursor.getColumnIndex("biz_owner_name"));
        String biz_tel = cursor.getString(cursor.getColumnIndex("biz_tel"));
        String biz_address = cursor.getString(cursor.getColumnIndex("biz_address"));
        int is_main_biz = cursor.getInt(cursor.getColumnIndex("is_main_biz"));
        int is_default_biz = cursor.getInt(cursor.getColumnIndex("is_default_biz"));

        holder.tv_no.setText(String.valueOf(position + 1));
        holder.tv_term_id.setText(term_id);
        // The stored business number is shown through CommonUtil.getBusinessStyle rather than as
        // the raw value.
        holder.tv_biz_num.setText(CommonUtil.getBusinessStyle(biz_num));
        holder.tv_biz_name.setText(biz_name);

        // Only a stored 1 shows the marker; any other value hides it. Both branches set the
        // visibility because a recycled row may still carry the previous row's state, and the same
        // holds for the default marker below.
        if(is_main_biz == 1) {
            holder.img_biz_main.setVisibility(View.VISIBLE);
        } else {
            holder.img_biz_main.setVisibility(View.GONE);
        }

        if(is_default_biz == 1) {
            holder.img_biz_default.setVisibility(View.VISIBLE);
        } else {
            holder.img_biz_default.setVisibility(View.GONE);
        }
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With a null parent, the layout parameters declared on the row layout's root are not
        // applied when it is inflated.
        View view = inflater.inflate(R.layout.list_item_biz, null);

        ViewHolder holder = new ViewHolder();
        holder.tv_no = (TextView) view.findViewById(R.id.tv_no);
        holder.tv_term_id = (TextView) view.findViewById(R.id.tv_term_id);
        holder.tv_biz_num = (TextView) view.findViewById(R.id.tv_biz_num);
        holder.tv_biz_name = (TextView) view.findViewById(R.id.tv_biz_name);

        holder.img_biz_main = (ImageView) view.findViewById(R.id.img_biz_main);
        holder.img_biz_default = (ImageView) view.findViewById(R.id.img_biz_default);

        view.setTag(holder);
        return view;
    }

    /**
     * Holds the child views found once in newView, so bindView can skip repeated findViewById
     * lookups on each rebind.
     */
    class ViewHolder {
        TextView tv_no, tv_term_id, tv_biz_num, tv_biz_name;
        ImageView img_biz_main, img_biz_default;
    }
}
