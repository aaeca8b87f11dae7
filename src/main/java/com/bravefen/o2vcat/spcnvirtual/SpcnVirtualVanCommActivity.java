/*
 * Handles one VAN request from the launching Intent. parseData checks func_id and req_msg, and
 * doStart passes req_msg to a SpcnVirtualDoc request builder chosen by func id. When the builder
 * returns a positive value, doStart sends GlobalVariable.reqMsg and reqLen through SpcnIcPos. The
 * result comes back as event 201 through mSpcnListener to receiveEventIcPos, which encodes the
 * text as EUC-KR bytes for the matching response builder and passes the reply to doFinish.
 * onDestroy resets the shared GlobalVariable lengths and passes both buffers to
 * CommonUtil.ClearMemset.
 */
package com.bravefen.o2vcat.spcnvirtual;

import android.content.Context;
import android.os.Bundle;

import com.bravefen.o2vcat.common.CommonUtil;
import com.bravefen.o2vcat.common.GlobalVariable;
import com.bravefen.spcnandroidlib.common.SpcnConstants;

public class SpcnVirtualVanCommActivity extends SpcnVirtualBaseActivity {

    private final String TAG = this.getClass().getSimpleName();
    private Context mContext;

    private String  mReqMsg = "";
    private int     mFuncId = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mContext = this;
        initVariable();
    }

    private void initVariable()
    {
        int rc = parseData();

        if( rc > 0 )
            doStart();
        else
            doFinish(rc);
    }

    private int parseData()
    {
        mReqMsg = getIntent().getStringExtra("req_msg");
        mFuncId = getIntent().getIntExtra("func_id", -1);

        if( mFuncId < 0 )
            return -13;

        if( mReqMsg == null || mReqMsg == "" )
            return -13;

        // Only the minimum length is checked here. The whole message, with its length, goes to the
        // builder.
        if( mReqMsg.length() < 12 ) // 2:LEN + 10:Terminal ID
        {
            return -13;
        }

        return 1;
    }
    
    private void doStart()
    {
        String msg = "";
        int rc = 0;

        switch( mFuncId )
        {
            // Function 500 uses the check builders. 1100 to 1102 share the ZeroPay builders, both
            // here and in receiveEventIcPos.
            case 500:
                rc = SpcnVirtualDoc.makeCheckReqMsg(mReqMsg, mReqMsg.length());
                break;
            case 1100:      // 제로페이
            case 1101:
            case 1102:
                rc = SpcnVirtualDoc.makeZeroPayReqMsg(mReqMsg, mReqMsg.length());
                break;

            default:
                doFinish(-13);
                rc = 0;
                break;
        }

        // A builder result of 0 or less ends with -24 and no server request is made.
        if( rc <= 0 )
        {
            doFinish(-24);
            return;
        }

        String sAuthICInfo = GlobalVariable.mSettingPreference.getIC_READER_AUTH_INFO();

        alertMessage("서버 승인 요청");
        msg = "Call SpcnIcPos";
        CommonUtil.WriteLog(1, 0, msg);
        // The stored IC reader auth info is passed as the last argument.
        GlobalVariable.mSpcnLib.SpcnIcPos(mContext, mSpcnListener, GlobalVariable.reqMsg, GlobalVariable.reqLen, null, null, null, sAuthICInfo);
    }

    @Override
    protected void onDestroy() {

        // Resets the shared request and response state, so the next request starts from zero
        // lengths.
        GlobalVariable.reqLen = 0;
        GlobalVariable.resLen = 0;

        CommonUtil.ClearMemset(GlobalVariable.reqMsg);
        CommonUtil.ClearMemset(GlobalVariable.resMsg);

        super.onDestroy();
    }

    private void receiveEventIcPos(int rc, Object obj)
    {
        CommonUtil.WriteLog(1, rc, "Result SpcnIcPos");

        if( rc > 0 )
        {
            try
            {
                String vanMsg = "";

                switch( mFuncId )
                {
                    case 500:
                        // The result text is encoded to EUC-KR bytes before parsing. An encoding
                        // or parse exception is caught and only logged.
                        vanMsg = SpcnVirtualDoc.makeCheckResMsg(String.valueOf(obj).getBytes("EUC-KR"));
                        break;
                    case 1100:      // 제로페이
                    case 1101:
                    case 1102:
                        vanMsg = SpcnVirtualDoc.makeZeroPayResMsg(String.valueOf(obj).getBytes("EUC-KR"));
                        break;
                    default:
                        // A func id without a response builder gets rc -1 with an empty vanMsg.
                        rc = -1;
                        break;
                }

                doFinish(rc, vanMsg);
            }
            catch(Exception e)
            {
                CommonUtil.WriteLogException(e);
            }
        }
        else
            doFinish(rc);
    }

    private SpcnConstants.SpcnEventListener mSpcnListener = new SpcnConstants.SpcnEventListener() {
        @Override
        public void onEventResultData(int event_id, int rc, Object obj) {
            // Only event 201 is handled; any other id is ignored.
            switch( event_id )
            {
                case 201:                     // SpcnIcPos 결과
                    receiveEventIcPos(rc, obj); break;
            }
        }

        @Override
        public void onEventProgressMsg(String msg) {
            alertMessage(msg);
        }
    };
}
