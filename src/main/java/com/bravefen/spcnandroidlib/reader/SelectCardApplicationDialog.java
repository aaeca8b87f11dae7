/*
 * Shows a list dialog for picking one card application from a reader response. Touches outside the
 * dialog do not close it. The constructor parses the response's field9 into "seq. name" rows plus
 * a final "취소" row and binds them to a ListView through the inner adapter. Tapping the last row or
 * pressing back calls onCancelled; any other row passes the text before its first dot to
 * onSelectedItem. The dialog then dismisses itself, and subclasses supply both callbacks.
 */
package com.bravefen.spcnandroidlib.reader;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.bravefen.spcnandroidlib.R;
import com.bravefen.spcnandroidlib.common.CommonUtil;
import com.bravefen.spcnandroidlib.reader.classes.READER_RES_MSG;

import java.util.ArrayList;

public abstract class SelectCardApplicationDialog extends Dialog {

    private String mTitle = "";
    private Context mContext = null;
    private String[] mStrArr;

    private TextView tv_title = null;
    private ListView list_view = null;
    private CommonArrayListAdapter mArrayAdapter = null;

    /**
     * mResMsg and its field9 are dereferenced right away while the row strings are built, so
     * neither may be null.
     */
    public SelectCardApplicationDialog(Context context, String title, READER_RES_MSG mResMsg) {
        super(context);
        // requestWindowFeature has to come before setContentView, because Android throws once
        // content has been added to the window.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_select_card_application);
        setCanceledOnTouchOutside(false);
        mContext = context;
        mTitle = title;
        // The rows must exist before putStringArray hands mStrArr to the adapter, and initVariable
        // can only find the views after setContentView.
        mStrArr = convertApplicationCardList(mResMsg);
        initVariable();
        putStringArray();
    }

    /**
     * Splits field9 into 18-byte entries, each a 1-byte sequence followed by a 16-byte name. It
     * returns one "seq. name" string per entry plus a trailing "취소". Example: len9 = 53 gives
     * (53+1)/18 = 3 entries at offsets 0, 18 and 36, and a 4-element array with "취소" at index 3.
     * len9 = 0 gives 1/18 = 0 entries, so the array holds only "취소".
     */
    private String[] convertApplicationCardList(READER_RES_MSG mResMsg) {

        int MAX_LEN = 16;

        int offset = 0;
        byte[] dataBuff = mResMsg.field9;
        // len9 is clamped to 0..field9.length, so a negative or oversized length cannot make the
        // entry loop read past the buffer.
        int tmpLen = Math.max(0, Math.min(mResMsg.len9, dataBuff.length));

        /*
        Field 9 (응용카드리스트), 항목당 18 bytes
        카드번호                                                 : 1 bytes
        카드명                                                   : 16 bytes
        (다음 항목 전 1 byte)
        마지막 항목 뒤에는 "취소"가 추가된다
         */

        int iSize = (tmpLen+1) / (2 + MAX_LEN);
        int iCurr = 0;
        int totSize = iSize + 1;

        String[] srcArr = new String[totSize];
        String tmpSeq = "";
        String tmpAppName = "";
        for(iCurr=0; iCurr<totSize; iCurr++){
            if(iCurr == iSize){
                srcArr[iCurr] = "취소";
            }else{
                offset = iCurr * (2 + MAX_LEN);
                tmpSeq = CommonUtil.getSpcnByteArrByLength(dataBuff, offset, 1);

                offset = offset + 1;
                // trim drops the padding around names shorter than 16 bytes.
                tmpAppName = CommonUtil.getSpcnByteArrByLength(dataBuff, offset, MAX_LEN).trim();

                srcArr[iCurr] = tmpSeq + ". " + tmpAppName;
            }
        }
        return srcArr;
    }

    private void initVariable() {
        //초기화
        tv_title = (TextView) findViewById(R.id.tv_title);
        list_view = (ListView) findViewById(R.id.list_view);

        //세팅
        tv_title.setText(mTitle);
    }

    private void putStringArray() {

        mArrayAdapter = new CommonArrayListAdapter(mContext, mStrArr) {};
        list_view.setAdapter(mArrayAdapter);
        list_view.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                //취소 클릭
                if (position == mStrArr.length - 1) {
                    onCancelled();
                }
                //선택 클릭
                else {
                    // Takes the text before the first '.', so a row "3. NAME" yields "3".
                    String strValue = mStrArr[position].split("\\.")[0];
                    onSelectedItem(strValue);
                }
                // The dialog closes after either callback, so a subclass cannot keep it open from
                // inside a callback.
                dismiss();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back press reports a cancel first and then dismisses; super.onBackPressed still runs its
        // normal handling afterwards.
        onCancelled();
        dismiss();
        super.onBackPressed();
    }

    protected abstract void onCancelled();
    protected abstract void onSelectedItem(String value);

    /**
     * Resource id 0 is never used for inflation, because getView inflates the row layout itself
     * and writes the item text into tv_item_txt.
     */
    public class CommonArrayListAdapter extends ArrayAdapter<String> {
        public CommonArrayListAdapter(Context context, String[] objects) {
            super(context, 0, objects);
        }

        public CommonArrayListAdapter(Context context, ArrayList<String> objects) {
            super(context, 0, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // A recycled row is reused as is, and only its text is replaced.
            if(convertView == null){
                LayoutInflater inflater = LayoutInflater.from(getContext());
                convertView = inflater.inflate(R.layout.dialog_select_card_application_list_item, parent, false);
            }

            TextView tv_item_txt = (TextView) convertView.findViewById(R.id.tv_item_txt);
            tv_item_txt.setText(String.valueOf(getItem(position)));

            return convertView;
        }
    }
}
