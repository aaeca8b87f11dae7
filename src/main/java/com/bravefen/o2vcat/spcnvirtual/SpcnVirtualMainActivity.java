/*
 * Receives a request as a launch URI, whose authority picks the operation and whose query
 * parameters or extras carry the data, and answers with one result code and message. On start it
 * fills shared globals, checks runtime permissions, then parseUriInfo copies the request into
 * fields and doStart rejects rooted or integrity-failing devices before dispatching to a do*
 * handler. Transaction requests are routed by the first two characters of the request message to a
 * child activity launched through ActivityResultHelper, whose result comes back to
 * handleActivityResult, which may chain an automatic key download or one integrity retry. Paths
 * that report a result end in doFinish, which either posts it to a return URL through
 * ReturnUrlTask or goes straight to doFinalize, which broadcasts it, saves it to a file, sets the
 * activity result and finishes.
 */
package com.bravefen.o2vcat.spcnvirtual;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.bravefen.o2vcat.R;
import com.bravefen.o2vcat.SettingPrinterActivity;
import com.bravefen.o2vcat.classes.CustomUncaughtExceptionHandler;
import com.bravefen.o2vcat.classes.tossfrontcam.TossFrontCamUtil;
import com.bravefen.o2vcat.common.CommonUtil;
import com.bravefen.o2vcat.common.ErrorCode;
import com.bravefen.o2vcat.common.GlobalVariable;
import com.bravefen.o2vcat.common.SettingPreference;
import com.bravefen.o2vcat.database.SpcnDbCommand;
import com.bravefen.o2vcat.database.SpcnDbHelper;
import com.bravefen.o2vcat.dialog.CommonAlertDialog;
import com.bravefen.o2vcat.spcnvirtual.managechain.ActivityResultHelper;
import com.bravefen.spcnandroidlib.SpcnLib;
import com.bravefen.spcnandroidlib.common.SpcnBase64;
import com.bravefen.spcnandroidlib.common.SpcnIni;

import io.reactivex.rxjava3.disposables.CompositeDisposable;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the parsed request in instance fields that the do* methods read and that
 * handleActivityResult rewrites when it chains a follow-up call, so these fields carry the state
 * of one request across several child activities.
 */
public class SpcnVirtualMainActivity extends AppCompatActivity {

    private final String TAG = getClass().getSimpleName();
    private Context mContext;
    /**
     * Filled from the URI authority in parseUriInfo; doStart compares it with the GlobalVariable
     * URI_FUNC_ID constants, and a value matching none of them ends in result -13.
     */
    private String mUriFuncId = ""; //URI 기능 코드
    /**
     * Set by getFuncId from the request header and also used as the request code when a child
     * activity starts, so handleActivityResult gets it back; the key-download chains overwrite it
     * with 706, 707 or 806.
     */
    private int mFuncId = 0; //실제 처리 기능 코드
    private String mCallType = "";
    /**
     * Rewritten during chained calls: I1, I2 and R1 requests keep characters 2 to 11 of the
     * current message after the new header, and a Q1 request is followed by the stored reversal
     * data.
     */
    private String mReqMsg = ""; //요청 전문
    /**
     * Holds the original request while a security key download under request code 707 runs, so a
     * successful download can poll it back and resend it; emptied when that download fails.
     */
    private final Queue<String> mPendingTasksQueue = new LinkedBlockingQueue<>(); //보류된 요청 전문

    /**
     * Set just before the single resend after a successful 707 download, so a second -1047 result
     * goes to doFinish instead of starting another download.
     */
    private boolean bIntegrityRetry = false; //무결성 실패 후 재시도 여부
    /**
     * When not empty, doFinish posts the result through ReturnUrlTask instead of finalizing
     * directly; doReversalUnsentTran clears it so the reversal's own result is not posted again.
     */
    private String mReturnUrl = ""; //리턴 URL
    private String mReserved = ""; //예약 정보
    private Bundle designBundle = null; // 테마 변경 정보
    private int mReadTimeout = 0; //거래 타임아웃 설정
    private int mSettingMenu = 0; //설정 메뉴

    private int mStopProcessType = 0; //거래 중지 요청 타입

    private String mTranUniqueNo = ""; //동일한 거래 주문번호 유무 검사 요청 값

    /**
     * Value 1 starts the background service in doOperateSystem; any other value, including the
     * default 0 when the type parameter is absent, stops it.
     */
    private int mOperateSystemType = 0; //프로그램 백그라운드 처리 요청 값

    private String mPrintText = ""; //인쇄 메시지

    /**
     * Built in parseUriInfo from the type, port and baudrate query parameters and handed unchanged
     * to the IC reader setting activity.
     */
    private Bundle setIcReaderBundle = null;

    /**
     * Launches every child activity in this class and routes each result to handleActivityResult;
     * it is created in onCreate before any launch can happen.
     */
    private ActivityResultHelper activityResultHelper = null;

    /**
     * Keeps the front camera mirroring subscription so onDestroy can clear it when the activity
     * goes away.
     */
    private CompositeDisposable compositeDisposable = new CompositeDisposable();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.mContext = this;

        // Installed first so that an uncaught exception from the setup steps below also reaches
        // the custom handler.
        Thread.setDefaultUncaughtExceptionHandler(new CustomUncaughtExceptionHandler(getApplicationContext()));

        // Must run before doStart, because doStart and the do* methods read
        // GlobalVariable.mSettingPreference and GlobalVariable.mSpcnLib.
        loadLibraries();

        activityResultHelper = new ActivityResultHelper(this, true, this::handleActivityResult);

        //변수 및 설정 초기화
        initVariable();

        // Either asks for the missing permissions, whose answer continues in
        // onRequestPermissionsResult, or goes on at once to a pending result or to doStart.
        checkRuntimePermission();
    }



    @Override
    protected void onPause() {
        super.onPause();
    }


    /**
     * Uses the application context rather than the activity for objects kept in static
     * GlobalVariable fields, so they do not hold on to this activity after it finishes.
     */
    private void loadLibraries() {
        Context context = getApplicationContext();

        GlobalVariable.mSettingPreference = new SettingPreference(context);
        GlobalVariable.spcndb = new SpcnDbHelper(context).getWritableDatabase();
        GlobalVariable.mSpcnLib = new SpcnLib(context);
    }

    /**
     * Runs the CommonUtil and SpcnDbCommand cleanup calls once per launch, before the permission
     * check and any request handling.
     */
    private void initVariable() {
        CommonUtil.DeleteLog(30);
        CommonUtil.DeleteLogException(30);
        CommonUtil.resetBizDataList();

        //만료된 데이터 삭제
        SpcnDbCommand.deleteOldData();
    }

    /**
     * Checks each permission from GlobalVariable.getRuntimePermissionList and requests only the
     * missing ones, together, under ACTIVITY_PERMISSION_RESULT. When none are missing, an intent
     * flagged isPendingResult is treated as a returned child result: its intentParamRequestCode,
     * -1 when absent, is passed to handleActivityResult with RESULT_OK and the intent itself as
     * data, and parseUriInfo is skipped; any other intent goes to doStart.
     */
    private void checkRuntimePermission() {
        List<String> denyList = new ArrayList<>(); //거부된 권한

        String[] permList = GlobalVariable.getRuntimePermissionList();
        CommonUtil.PrintLogcat("checkRuntimePermission");

        for (String perm : permList) {
            CommonUtil.PrintLogcat("check permission = %s", perm);
            int permCheck = ContextCompat.checkSelfPermission(this, perm);

            if (permCheck != PackageManager.PERMISSION_GRANTED)
                denyList.add(perm);
        }

        if (denyList.isEmpty() == false) {
            CommonUtil.WriteLog(1, 0, "request permissions = " + denyList);
            ActivityCompat.requestPermissions(this, denyList.toArray(new String[0]), GlobalVariable.ACTIVITY_PERMISSION_RESULT);
        } else {
            Intent intent = getIntent();

            if (intent != null && intent.getBooleanExtra("isPendingResult", false)) {
                Log.d(TAG, "getPendingIntent");
                handleActivityResult(intent.getIntExtra("intentParamRequestCode", -1), RESULT_OK, intent);
            } else {
                doStart();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case GlobalVariable.ACTIVITY_PERMISSION_RESULT: {
                // An empty grantResults means the request was cut off; the answer comes in a later call.
                if (grantResults.length == 0) {
                    return;
                }
                boolean isAllGranted = true;
                boolean isLetShowRational = false;
                // isLetShowRational becomes true if any permission in the answer may still be
                // asked for again with a rationale; that selects the dialog telling the user to
                // relaunch the app instead of the one pointing to the app settings.
                for (int i = 0; i < grantResults.length; i++) {
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        CommonUtil.WriteLog(1, 0, "User Permission Deny : " + permissions[i]);
                        isAllGranted = false;
                    }

                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[i]))
                        isLetShowRational = true;
                }

                if (isAllGranted) {
                    doStart();
                } else {
                    if (isLetShowRational)
                        new CommonAlertDialog(mContext, "권한 요청", "퍼미션이 거부되었습니다.\n앱을 다시 실행하여 권한을 허용해주세요.", getString(R.string.ok)) {
                            @Override
                            public void onOkButtonClick() {
                                SpcnVirtualMainActivity.this.finish();
                            }
                        }.show();
                    else
                        new CommonAlertDialog(mContext, "권한 요청", "\"퍼미션이 거부되었습니다. 설정(앱 정보)에서 권한을 허용해야 합니다. \"", getString(R.string.ok)) {
                            @Override
                            public void onOkButtonClick() {
                                SpcnVirtualMainActivity.this.finish();
                            }
                        }.show();
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        // clear disposes the mirroring subscription while leaving the container usable, unlike
        // dispose.
        if(compositeDisposable != null && !compositeDisposable.isDisposed()) {
            compositeDisposable.clear();
        }
        super.onDestroy();
    }

    /**
     * Reads the URI authority into mUriFuncId and, for each known value, copies that operation's
     * parameters into fields and logs them. Returns false when the URI is null, the authority is
     * unknown, a parse throws (for example a read_timeout or type that is not a number), the
     * options bundle is missing, or tran_unique_no is longer than 20 characters; doStart then
     * finishes with -13.
     */
    private boolean parseUriInfo() {
        try {
            Intent intent = getIntent();
            Uri uri = intent.getData();

            if (uri != null) {
                mUriFuncId = uri.getAuthority(); //기능 구분 코드

                String logMsg = "URI : " + mUriFuncId;

                if (mUriFuncId.equals(GlobalVariable.URI_FUNC_ID_TRAN)) {
                    String str = uri.getQueryParameter("call_type");
                    if(str != null) {
                        mCallType = URLDecoder.decode(str, "UTF-8");
                        logMsg += " | call_type : " + mCallType;
                    }

                    str = uri.getQueryParameter("req_msg");
                    if(str != null) {
                        mReqMsg = URLDecoder.decode(str, "UTF-8");
                    }

                    str = uri.getQueryParameter("return_url");
                    if(str != null) {
                        mReturnUrl = URLDecoder.decode(str, "UTF-8");
                        logMsg += " | return_url : " + mReturnUrl;
                    }

                    str = uri.getQueryParameter("reserved");
                    if(str != null) {
                        mReserved = URLDecoder.decode(str, "UTF-8");
                        logMsg += " | reserved : " + mReserved;
                    }

                    str = uri.getQueryParameter("read_timeout");
                    if(str != null) {
                        mReadTimeout = Integer.parseInt(URLDecoder.decode(str, "UTF-8"));
                        logMsg += " | read_timeout : " + mReadTimeout;
                    }

                    str = uri.getQueryParameter("tran_unique_no");
                    if(str != null) {
                        // Trimmed before the length check, so surrounding spaces do not count
                        // toward the limit of 20.
                        mTranUniqueNo = URLDecoder.decode(str, "UTF-8").trim();
                        logMsg += " | tran_unique_no : " + mTranUniqueNo;
                    }

                    // Example: a 12-character order number passes; a 21-character one returns
                    // false even though every field has already been stored and logged.
                    boolean bTranUniqueNoValid = true;
                    if(mTranUniqueNo.length() > 20) {
                        //20 Byte를 초과할 수 없음
                        bTranUniqueNoValid = false;
                    }

                    CommonUtil.KselLog("[POS Recv    ]", mReqMsg);

                    CommonUtil.WriteLog(2, 0, logMsg);
                    CommonUtil.WriteLog(1, 0, mReqMsg);

                    return bTranUniqueNoValid;
                } else if (mUriFuncId.equals(GlobalVariable.URI_FUNC_ID_O2CHECK_APP)) {
                    String str = uri.getQueryParameter("req_msg");
                    if(str != null) {
                        mReqMsg = URLDecoder.decode(str, "UTF-8");
                    }

                    CommonUtil.WriteLog(2, 0, logMsg);
                    CommonUtil.WriteLog(1, 0, mReqMsg);

                    return true;
                } else if (mUriFuncId.equals(GlobalVariable.URI_FUNC_ID_PRINT)) {
                    String str = uri.getQueryParameter("call_type");
                    if(str != null) {
                        mCallType = URLDecoder.decode(str, "UTF-8");
                        logMsg += " | call_type : " + mCallType;
                    }

                    str = uri.getQueryParameter("print_text");
                    if(str != null) {
                        mPrintText = URLDecoder.decode(str, "UTF-8");
                    }

                    CommonUtil.WriteLog(2, 0, logMsg);
                    CommonUtil.WriteLog(1, 0, mPrintText);

                    return true;
                } else if (mUriFuncId.equals(GlobalVariable.URI_FUNC_ID_PRINT_BASE64)) {
                    String str = uri.getQueryParameter("call_type");
                    if(str != null) {
                        mCallType = URLDecoder.decode(str, "UTF-8");
                        logMsg += " | call_type : " + mCallType;
                    }

                    // Unlike the plain print request, the text here comes from the print_text
                    // intent extra, not from the query string.
                    mPrintText = intent.getStringExtra("print_text");

                    CommonUtil.WriteLog(2, 0, logMsg);
                    CommonUtil.WriteLog(1, 0, mPrintText);

                    return true;
                } else if (mUriFuncId.equals(GlobalVariable.URI_FUNC_ID_PROCESS_STOP)) {
                    String str = uri.getQueryParameter("type");
                    if(str != null) {
                        mStopProcessType = Integer.parseInt(URLDecoder.decode(str, "UTF-8"));
                        logMsg += " | type : " + mStopProcessType;
                    }

                    CommonUtil.WriteLog(2, 0, logMsg);

                    return true;
                } else if (mUriFuncId.equals(GlobalVariable.URI_FUNC_ID_OPERATE_SYSTEM)) {
                    String str = uri.getQueryParameter("type");
                    if(str != null) {
                        mOperateSystemType = Integer.parseInt(URLDecoder.decode(str, "UTF-8"));
                        logMsg += " | type : " + mOperateSystemType;
                    }

                    CommonUtil.WriteLog(2, 0, logMsg);

                    return true;
                } else if(mUriFuncId.equals(GlobalVariable.URI_FUNC_ID_GET_STATUS)) {
                    CommonUtil.WriteLog(2, 0, logMsg);

                    return true;
                } else if(mUriFuncId.equals(GlobalVariable.URI_FUNC_ID_CUSTOM_DESIGN)) {
                    // The whole options bundle is kept for doCustomDesign; without it the request
                    // fails.
                    designBundle = intent.getBundleExtra("options");
                    if(designBundle != null)
                        return true;

                    return false;
                } else if(mUriFuncId.equals(GlobalVariable.URI_FUNC_ID_SET_IC_READER)) {
                    CommonUtil.WriteLog(2, 0, uri.toString());

                    // Only non-empty values are stored, upper-cased, so a URI with port=ttys1 and
                    // no type gives a bundle holding port TTYS1 alone.
                    setIcReaderBundle = new Bundle();
                    Arrays.stream(new String[] {"type", "port", "baudrate"}).forEach((String k) -> {
                        String value = uri.getQueryParameter(k);

                        if(value == null || value.isEmpty()) {
                            return;
                        }

                        setIcReaderBundle.putString(k, value.toUpperCase());
                    });

                    return true;
                } else if(mUriFuncId.equals(GlobalVariable.URI_FUNC_ID_TOSS_FRONTCAM_MIRRORING)) {
                    //정보를 로그로 넘겨야 함
                    CommonUtil.WriteLog(2, 0, logMsg);

                    return true;
                } else {
                    // Falls through to the shared return false at the end.
                    CommonUtil.WriteLog(1, -1, "URI Func ID Error");
                }
            } else {
                CommonUtil.WriteLog(1, -1, "URI is Null");
            }
        } catch (Exception e) {
            CommonUtil.WriteLog(1, -1, "URI Info Error (Exception)");
            CommonUtil.WriteLogException(e);
        }

        return false;
    }

    /**
     * parseUriInfo runs before the device checks so that mReturnUrl is already known when a check
     * fails and doFinish reports -3103 or -3104. Only after both checks pass does the parse result
     * pick the handler; a failed parse or an unmatched authority gives -13.
     */
    private void doStart() {
        boolean isUriParsed = parseUriInfo();

        if(CommonUtil.isRootedDevice()) {
            CommonUtil.showToastMsg(mContext, "[O2VCAT] 루팅 디바이스 사용불가");
            doFinish(-3103);
        } else if(!CommonUtil.checkAppInterity(mContext)) {
            CommonUtil.showToastMsg(mContext, "[O2VCAT] 앱 무결성검사 실패");
            doFinish(-3104);
        } else {
            if(isUriParsed) {
                if(mUriFuncId.equals(GlobalVariable.URI_FUNC_ID_TRAN)) {
                    doTran();
                } else if(mUriFuncId.equals(GlobalVariable.URI_FUNC_ID_O2CHECK_APP)) {
                    // For the app check request, an empty SIGNPAD_TYPE or any value other than 1
                    // resets the device type and clears the sign pad port before the request runs
                    // as a normal transaction.
                    String signPadType = GlobalVariable.mSpcnLib.SpcnGetIni("CONFIG", "SIGNPAD_TYPE");

                    if (signPadType == null || signPadType.isEmpty()) {
                        GlobalVariable.mSpcnLib.SpcnSetDeviceType(2, 1);
                        GlobalVariable.mSpcnLib.SpcnSetSignPadPortInfo("", "");
                    } else {
                        int port = Integer.parseInt(signPadType);
                        if (port != 1) {
                            GlobalVariable.mSpcnLib.SpcnSetDeviceType(2, 1);
                            GlobalVariable.mSpcnLib.SpcnSetSignPadPortInfo("", "");
                        }
                    }

                    doTran();
                } else if(mUriFuncId.equals(GlobalVariable.URI_FUNC_ID_PRINT)) {
                    doPrint();
                } else if(mUriFuncId.equals(GlobalVariable.URI_FUNC_ID_PRINT_BASE64)) {
                    doPrintBase64();
                } else if(mUriFuncId.equals(GlobalVariable.URI_FUNC_ID_PROCESS_STOP)) {
                    doStopProcess();
                } else if(mUriFuncId.equals(GlobalVariable.URI_FUNC_ID_OPERATE_SYSTEM)) {
                    doOperateSystem();
                } else if(mUriFuncId.equals(GlobalVariable.URI_FUNC_ID_CUSTOM_DESIGN)) {
                    doCustomDesign();
                } else if(mUriFuncId.equals(GlobalVariable.URI_FUNC_ID_GET_STATUS)) {
                    // Status reply: 1 when the run-server flag is set, 0 otherwise, both with an
                    // empty message since only negative codes get one.
                    doFinish(GlobalVariable.mSettingPreference.getIsRunServer() ? 1 : 0);
                } else if(mUriFuncId.equals(GlobalVariable.URI_FUNC_ID_SET_IC_READER)) {
                    doSettingIcReader();
                } else if(mUriFuncId.equals(GlobalVariable.URI_FUNC_ID_TOSS_FRONTCAM_MIRRORING)) {
                    doFrontCamMirroring();
                } else {
                    doFinish(-13);
                }
            } else {
                doFinish(-13);
            }
        }
    }

    /**
     * Needs the front camera serial from the CONFIG section of the INI; without one it finishes
     * with -1. With one it subscribes and does not call doFinish on this path, so the activity
     * stays open.
     */
    private void doFrontCamMirroring() {
        String serialNo =  SpcnIni.read("CONFIG", "TOSS_FRONTCAM_SERIAL");
        if(serialNo == null || serialNo.isEmpty()) {
            CommonUtil.showToastMsg(mContext, "연결된 프론트 캠이 없습니다.");
            doFinish(-1);
            return;
        }

        // excuteMirroring shows its errors in a dialog; an error left without a handler would end the app.
        compositeDisposable.add(
                TossFrontCamUtil.excuteMirroring(mContext, serialNo).subscribe(info -> {}, e -> {})
        );
    }

    /**
     * Request code 2001 has no case of its own in handleActivityResult, so the setting screen's
     * RECV_CODE and RECV_DATA are handled by its default branch.
     */
    private void doSettingIcReader() {
        Intent intent = new Intent(this, SpcnVirtualIcReaderSettingActivity.class);
        intent.putExtra("data", setIcReaderBundle);
        activityResultHelper.startActivityForResult(intent, 2001);
    }

    /**
     * Applies each recognised key of the options bundle to SettingPreference or the INI and
     * reports 1, or -1 when the bundle is missing or any value fails its check. A failing value
     * throws out of the forEach into the catch; keys handled before it, in the bundle's iteration
     * order, stay saved. Keys not listed are ignored.
     */
    private void doCustomDesign() {
        if(designBundle != null) {
            Log.d(TAG, "doCustomDesign: " + designBundle);
            try {
                designBundle.keySet().forEach((String k) -> {
                    Log.d(TAG, "doCustomDesign: " + k);
                    switch (k) {
                        case "remain_time_use":
                            // A boolean option falls back to the SettingPreference default when
                            // the key holds a value that is not a boolean.
                            boolean remain_time_use = designBundle.getBoolean(k, SettingPreference.DEFAULT_VALUE_PROGRESS_DIALOG_REMAIN_TIME_USE);
                            GlobalVariable.mSettingPreference.setPROGRESS_DIALOG_REMAIN_TIME_USE(remain_time_use);
                            break;
                        case "cancel_button_use":
                            boolean cancel_button_use = designBundle.getBoolean(k, SettingPreference.DEFAULT_VALUE_PROGRESS_DIALOG_CANCEL_BUTTON_USE);
                            GlobalVariable.mSettingPreference.setPROGRESS_DIALOG_CANCEL_BUTTON_USE(cancel_button_use);
                            break;
                        case "dialog_width":
                            // Sizes arrive as strings and must be digits only; for example "320"
                            // passes and "320dp" throws.
                            String dialog_width = designBundle.getString(k, null);
                            if(dialog_width == null || !isVaildNumber(dialog_width)) {throw new RuntimeException();}
                            GlobalVariable.mSettingPreference.setPROGRESS_DIALOG_WIDTH(dialog_width);
                            break;
                        case "dialog_height":
                            String dialog_height = designBundle.getString(k, null);
                            if(dialog_height == null || !isVaildNumber(dialog_height)) {throw new RuntimeException();}
                            GlobalVariable.mSettingPreference.setPROGRESS_DIALOG_HEIGHT(dialog_height);
                            break;
                        case "ic_tran_msg":
                            String ic_tran_msg = designBundle.getString(k, null);
                            if(ic_tran_msg == null) {throw new RuntimeException();}
                            // Message texts only need to be present and are written to the CONFIG
                            // section of the INI, not to SettingPreference.
                            SpcnIni.write("CONFIG", "IC_MSG_CARD", ic_tran_msg);
                            break;
                        case "fallback_tran_msg":
                            String fallback_tran_msg = designBundle.getString(k, null);
                            if(fallback_tran_msg == null) {throw new RuntimeException();}
                            SpcnIni.write("CONFIG", "IC_MSG_FALLBACK", fallback_tran_msg);
                            break;
                        case "dialog_bg_color":
                            String dialog_bg_color = designBundle.getString(k, null);
                            // Colours must be # followed by six hex digits; for example "#1A2B3C"
                            // passes and "#FFF" throws.
                            if(dialog_bg_color == null || !isVaildColor(dialog_bg_color)) {throw new RuntimeException();}
                            GlobalVariable.mSettingPreference.setPROGRESS_DIALOG_BG_COLOR(dialog_bg_color);
                            break;
                        case "dialog_font_color":
                            String dialog_font_color = designBundle.getString(k, null);
                            if(dialog_font_color == null || !isVaildColor(dialog_font_color)) {throw new RuntimeException();}
                            GlobalVariable.mSettingPreference.setPROGRESS_DIALOG_FONT_COLOR(dialog_font_color);
                            break;
                        case "dialog_font_size":
                            String dialog_font_size = designBundle.getString(k, null);
                            if(dialog_font_size == null || !isVaildNumber(dialog_font_size)) {throw new RuntimeException();}
                            GlobalVariable.mSettingPreference.setPROGRESS_DIALOG_FONT_SIZE(dialog_font_size);
                            break;
                    }

                });
                doFinish(1);
            } catch (Exception e) {
                doFinish(-1);
            }
        } else {
            doFinish(-1);
        }
    }

    /**
     * String.matches must cover the whole string, so this accepts one or more ASCII digits and
     * nothing else; an empty string or "-5" fails.
     */
    private boolean isVaildNumber(String value) {
        CommonUtil.PrintLogcat("%s 형식 비교 결과 : %s", value, value.matches("\\d+$") ? "성공" : "실패");
        return value.matches("\\d+$");
    }

    /**
     * Accepts exactly # followed by six hex digits in either case; an eight-digit form with alpha
     * fails.
     */
    private boolean isVaildColor(String value) {
        CommonUtil.PrintLogcat("%s 형식 비교 결과 : %s", value, value.matches("^#([A-Fa-f0-9]{6})$") ? "성공" : "실패");
        return value.matches("^#([A-Fa-f0-9]{6})$");
    }

    /**
     * Maps the first two characters of mReqMsg to a numeric function code; a message shorter than
     * two characters or an unlisted header gives -1, which doTran turns into -13. Codes within a
     * group mostly rise by one per header, such as C0 200 and C1 201, but some do not: B0 gives
     * 102, I7 708, Q2 903 and W0 751.
     */
    private int getFuncId() {
        int funcId = -1;

        String headerType = mReqMsg.length() >= 2 ? mReqMsg.substring(0, 2) : "";

        if(headerType.equals("S0")) {
            funcId = 100;
        } else if(headerType.equals("S1")) {
            funcId = 101;
        } else if(headerType.equals("B0")) {
            funcId = 102;
        } else if(headerType.equals("B1")) {
            funcId = 103;
        } else if(headerType.equals("C0")) {
            funcId = 200;
        } else if(headerType.equals("C1")) {
            funcId = 201;
        } else if(headerType.equals("Y0")) {
            funcId = 300;
        } else if(headerType.equals("Y1")) {
            funcId = 301;
        } else if(headerType.equals("Y2")) {
            funcId = 302;
        } else if(headerType.equals("Y3")) {
            funcId = 303;
        } else if(headerType.equals("Y4")) {
            funcId = 304;
        } else if(headerType.equals("Y5")) {
            funcId = 305;
        } else if(headerType.equals("Y6")) {
            funcId = 306;
        } else if(headerType.equals("Y7")) {
            funcId = 307;
        } else if(headerType.equals("H0")) {
            funcId = 400;
        } else if(headerType.equals("H1")) {
            funcId = 401;
        } else if(headerType.equals("H2")) {
            funcId = 402;
        } else if(headerType.equals("H3")) {
            funcId = 403;
        } else if(headerType.equals("H4")) {
            funcId = 404;
        } else if(headerType.equals("DK")) {
            funcId = 500;
        } else if(headerType.equals("DN")) {
            funcId = 600;
        } else if(headerType.equals("I0")) {
            funcId = 700;
        } else if(headerType.equals("I1")) {
            funcId = 701;
        } else if(headerType.equals("I2")) {
            funcId = 702;
        } else if(headerType.equals("I3")) {
            funcId = 703;
        } else if(headerType.equals("I4")) {
            funcId = 704;
        } else if(headerType.equals("I5")) {
            funcId = 705;
        } else if(headerType.equals("I7")) {
            funcId = 708;
        } else if(headerType.equals("R0")) {
            funcId = 800;
        } else if(headerType.equals("R1")) {
            funcId = 801;
        } else if(headerType.equals("R2")) {
            funcId = 802;
        } else if(headerType.equals("R3")) {
            funcId = 803;
        } else if(headerType.equals("R4")) {
            funcId = 804;
        } else if(headerType.equals("R5")) {
            funcId = 805;
        } else if(headerType.equals("Q0")) {
            funcId = 900;
        } else if(headerType.equals("Q1")) {
            funcId = 901;
        } else if(headerType.equals("Q2")) {
            funcId = 903;
        } else if(headerType.equals("Z0")) {
            funcId = 1100;
        } else if(headerType.equals("Z1")) {
            funcId = 1101;
        } else if(headerType.equals("Z2")) {
            funcId = 1102;
        } else if(headerType.equals("P0")) {
            funcId = 1000;
        } else if(headerType.equals("P1")) {
            funcId = 1001;
        } else if(headerType.equals("E0")) {
            funcId = 1300;
        } else if(headerType.equals("E1")) {
            funcId = 1301;
        } else if(headerType.equals("E2")) {
            funcId = 1302;
        } else if(headerType.equals("E3")) {
            funcId = 1303;
        } else if(headerType.equals("V0")) {
            funcId = 2000;
        } else if(headerType.equals("W0")) {
            funcId = 751;
        }

        return funcId;
    }

    /**
     * Recomputes mFuncId from the current mReqMsg each time, including the resend after an
     * integrity key download, and dispatches on groups of codes to the matching child activity.
     * Example: a message starting S1 gives 101 and goes to doTranCard; V0 gives 2000 and answers
     * at once with 1 and VA followed by the app version name.
     */
    private void doTran() {
        mFuncId = getFuncId();

        if(mFuncId > 0) {
            switch (mFuncId) {
                case 100:
                case 101:
                case 102:
                case 103:
                    doTranCard();
                    break;
                case 200:
                case 201:
                    doTranCash();
                    break;
                case 300:
                case 301:
                case 302:
                case 303:
                case 304:
                case 305:
                case 306:
                case 307:
                    doTranPoint();
                    break;
                case 400:
                case 401:
                case 402:
                case 403:
                case 404:
                    doTranCashIc();
                    break;
                case 500:
                    doTranVanComm();
                    break;
                case 600:
                    doTranDownload();
                    break;
                case 700:
                case 701:
                case 702:
                case 703:
                case 704:
                case 705:
                case 708:
                case 751:
                    doTranIcReader();
                    break;
                case 800:
                case 801:
                case 802:
                case 803:
                case 804:
                case 805:
                    doTranRfReader();
                    break;
                case 900:
                case 901:
                case 903:
                    doTranReversal();
                    break;
                case 1000:
                case 1002:
                    doPrint();
                    break;
                case 1001:
                    doPrinterSetting();
                    break;
                case 1100:
                case 1101:
                case 1102:
                    doTranZeropay();
                    break;
                case 1300:
                case 1301:
                case 1302:
                case 1303:
                    doTranEasyPay();
                    break;
                case 2000:
                    doFinish(1, "VA" + CommonUtil.getAppVersionName(this));
                    break;
                default:
                    doFinish(-13);
                    break;
            }
        } else {
            doFinish(-13);
        }
    }

    /**
     * Passes the raw request and mFuncId, and mFuncId also serves as the request code, so the
     * result arrives in handleActivityResult under that same number.
     */
    private void doTranCashIc() {
        Intent intent = new Intent(this, SpcnVirtualCashIcActivity.class);
        intent.putExtra("req_msg", mReqMsg);
        intent.putExtra("func_id", mFuncId);
        intent.putExtra("tran_unique_no", mTranUniqueNo);
        activityResultHelper.startActivityForResult(intent, mFuncId);
    }

    private void doTranEasyPay() {
        Intent intent = new Intent(this, SpcnVirtualEasyPayActivity.class);
        intent.putExtra("req_msg", mReqMsg);
        intent.putExtra("func_id", mFuncId);
        intent.putExtra("tran_unique_no", mTranUniqueNo);

        activityResultHelper.startActivityForResult(intent, mFuncId);
    }

    /**
     * Unlike the cash-IC and point launchers, this one also passes uri_func_id.
     */
    private void doTranCard() {
        Intent intent = new Intent(this, SpcnVirtualCardActivity.class);
        intent.putExtra("req_msg", mReqMsg);
        intent.putExtra("func_id", mFuncId);
        intent.putExtra("uri_func_id", mUriFuncId);
        intent.putExtra("tran_unique_no", mTranUniqueNo);

        activityResultHelper.startActivityForResult(intent, mFuncId);
    }

    private void doTranCash() {
        Intent intent = new Intent(this, SpcnVirtualCashActivity.class);
        intent.putExtra("req_msg", mReqMsg);
        intent.putExtra("func_id", mFuncId);
        intent.putExtra("uri_func_id", mUriFuncId);
        intent.putExtra("tran_unique_no", mTranUniqueNo);

        activityResultHelper.startActivityForResult(intent, mFuncId);
    }

    private void doTranPoint() {
        Intent intent = new Intent(this, SpcnVirtualPointActivity.class);
        intent.putExtra("req_msg", mReqMsg);
        intent.putExtra("func_id", mFuncId);
        intent.putExtra("tran_unique_no", mTranUniqueNo);

        activityResultHelper.startActivityForResult(intent, mFuncId);
    }

    /**
     * Passes uri_func_id but no tran_unique_no, unlike the card and cash launchers.
     */
    private void doTranDownload() {
        Intent intent = new Intent(this, SpcnVirtualDownloadActivity.class);
        intent.putExtra("req_msg", mReqMsg);
        intent.putExtra("func_id", mFuncId);
        intent.putExtra("uri_func_id", mUriFuncId);

        activityResultHelper.startActivityForResult(intent, mFuncId);
    }

    /**
     * Opens the same activity as doTranVanComm but also passes tran_unique_no.
     */
    private void doTranZeropay() {
        Intent intent = new Intent(this, SpcnVirtualVanCommActivity.class);
        intent.putExtra("req_msg", mReqMsg);
        intent.putExtra("func_id", mFuncId);
        intent.putExtra("uri_func_id", mUriFuncId);
        intent.putExtra("tran_unique_no", mTranUniqueNo);

        activityResultHelper.startActivityForResult(intent, mFuncId);
    }

    private void doTranVanComm() {
        Intent intent = new Intent(this, SpcnVirtualVanCommActivity.class);
        intent.putExtra("req_msg", mReqMsg);
        intent.putExtra("func_id", mFuncId);
        intent.putExtra("uri_func_id", mUriFuncId);

        activityResultHelper.startActivityForResult(intent, mFuncId);
    }

    /**
     * Also started by handleActivityResult for chained key downloads with mFuncId 706 or 707, so
     * those results come back under those request codes.
     */
    private void doTranIcReader() {
        Intent intent = new Intent(this, SpcnVirtualIcReaderActivity.class);
        intent.putExtra("req_msg", mReqMsg);
        intent.putExtra("func_id", mFuncId);

        activityResultHelper.startActivityForResult(intent, mFuncId);
    }

    /**
     * Also started for the RF key download chained after a 706 result, with mFuncId 806.
     */
    private void doTranRfReader() {
        Intent intent = new Intent(this, SpcnVirtualRfReaderActivity.class);
        intent.putExtra("req_msg", mReqMsg);
        intent.putExtra("func_id", mFuncId);

        activityResultHelper.startActivityForResult(intent, mFuncId);
    }

    /**
     * Also started by doReversalUnsentTran with mReqMsg rewritten to a Q1 request and mFuncId left
     * as the original transaction code, so its result reaches the default branch of
     * handleActivityResult.
     */
    private void doTranReversal() {
        Intent intent = new Intent(this, SpcnVirtualReversalActivity.class);
        intent.putExtra("req_msg", mReqMsg);
        intent.putExtra("func_id", mFuncId);

        activityResultHelper.startActivityForResult(intent, mFuncId);
    }

    /**
     * Cancels only while a card transaction screen instance exists, sending cancel 413 and, when
     * RF postpay is enabled, 675. It then finishes without doFinish, so no result extras,
     * broadcast or return URL post follow.
     */
    private void doStopProcess() {
        if(SpcnVirtualCardActivity.mActivity != null) {
            GlobalVariable.mSpcnLib.SpcnLibCancel(413);
            if(GlobalVariable.mSettingPreference.getIS_USE_RF_POSTPAY()) {
                GlobalVariable.mSpcnLib.SpcnLibCancel(675);
            }
        }

        finish();
    }

    /**
     * Uses fixed request code 1, which has no case of its own in handleActivityResult, so the
     * print screen's result goes through the default branch.
     */
    private void doPrint() {
        Intent intent = new Intent(this, SpcnVirtualPrintActivity.class);
        intent.putExtra("print_text", mPrintText);
        intent.putExtra("req_msg", mReqMsg);
        intent.putExtra("func_id", mFuncId);
        intent.putExtra("uri_func_id", mUriFuncId);

        activityResultHelper.startActivityForResult(intent, 1);
    }

    /**
     * Same as doPrint plus the progress_msg and disp_time_min extras copied from the launch
     * intent; disp_time_min is 0 when absent.
     */
    private void doPrintBase64() {
        Intent intent = new Intent(this, SpcnVirtualPrintActivity.class);
        intent.putExtra("print_text", mPrintText);
        intent.putExtra("req_msg", mReqMsg);
        intent.putExtra("func_id", mFuncId);
        intent.putExtra("uri_func_id", mUriFuncId);
        intent.putExtra("progress_msg", getIntent().getStringExtra("progress_msg"));
        intent.putExtra("disp_time_min", getIntent().getIntExtra("disp_time_min", 0));

        activityResultHelper.startActivityForResult(intent, 1);
    }

    /**
     * Its result arrives under request code 1001, which handleActivityResult answers with 1 and an
     * empty message whatever data the setting screen returned.
     */
    private void doPrinterSetting() {
        Intent intent = new Intent(this, SettingPrinterActivity.class);
        activityResultHelper.startActivityForResult(intent, mFuncId);
    }

    /**
     * Type 1 requires the IC reader port check to pass, else -311; it sets the run-server flag and
     * starts the service only while SpcnVirtualService.serviceIntent is null, using
     * startForegroundService from Android O on. Any other type stops the service only when
     * serviceIntent is set, and both outcomes report 1.
     */
    private void doOperateSystem() {
        if(mOperateSystemType == 1) {
            if(CommonUtil.checkIcReaderPortInfo()) {
                GlobalVariable.mSettingPreference.setIsRunServer(true);
                if(SpcnVirtualService.serviceIntent == null) {
                    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        startForegroundService(new Intent(this, SpcnVirtualService.class));
                    } else {
                        startService(new Intent(this, SpcnVirtualService.class));
                    }
                }
                doFinish(1);
            } else {
                doFinish(-311);
            }
        } else {
            if(SpcnVirtualService.serviceIntent != null) {
                GlobalVariable.mSettingPreference.setIsRunServer(false);
                stopService(new Intent(this, SpcnVirtualService.class));
            }

            doFinish(1);
        }
    }

    /**
     * Acts only on RESULT_OK. Request codes 706, 707 and 806 belong to key downloads chained from
     * here, 1001 to the printer setting screen, and any other code is a transaction whose
     * RECV_CODE may start a chain or is passed on to doFinish with RECV_DATA.
     */
    void handleActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, String.format("onActivityResult : requestCode = %d", requestCode));

        if(resultCode == RESULT_OK) {
            switch (requestCode) {
                case 706: //IC 자동 키 다운로드 결과
                    // Automatic IC key download result: a positive code continues with an RF key
                    // download only when an RF reader port is configured, else -3106; a failed
                    // download reports -3105.
                    if(data.getIntExtra(GlobalVariable.RECV_CODE, -1) > 0) {
                        if (!SpcnIni.read("CONFIG", "RF_READER_SERIAL_PORT").isEmpty()) {
                            CommonUtil.PrintLogcat("Start Auto KeyDownload(RF");
                            // mReqMsg now starts with I1, so this keeps the same ten characters
                            // after the header; for example I1 followed by ABCDEFGHIJ becomes R1
                            // followed by ABCDEFGHIJ.
                            mReqMsg = "R1" + mReqMsg.substring(2, 12);

                            //func_id RF 키 다운로드로 변경
                            mFuncId = 806;
                            doTranRfReader();
                        } else {
                            doFinish(-3106);
                        }
                    } else {
                        doFinish(-3105);
                    }
                    break;
                case 707: //무결성 실패 후 보안키 다운로드 결과
                    // Security key download after an integrity failure: on success the original
                    // request is taken back from the queue and run again through doTran; on
                    // failure the queue is emptied and -1047 reported.
                    if(data.getIntExtra(GlobalVariable.RECV_CODE, -1) > 0) {
                        //보류된 요청 전문으로 한 번만 재시도
                        bIntegrityRetry = true;
                        mReqMsg = mPendingTasksQueue.poll();
                        doTran();
                    } else {
                        mPendingTasksQueue.clear();
                        doFinish(-1047);
                    }
                    break;
                case 806: //RF 자동 키 다운로드 결과
                    // End of the IC-then-RF chain: a failed RF download reports -3105 and a
                    // successful one -3106, so the original transaction is not resent from this
                    // branch.
                    doFinish(data.getIntExtra(GlobalVariable.RECV_CODE, -1) <= 0 ? -3105 : -3106);
                    break;
                case 1001:
                    doFinish(1, "");
                    break;
                default:
                    int errResult = data.getIntExtra(GlobalVariable.RECV_CODE, -1);
                    String recvData = data.getStringExtra(GlobalVariable.RECV_DATA);

                    // Example: a card result of -3105 with automatic key download on rewrites the
                    // request to I1 plus characters 2 to 11 of the original and runs the IC reader
                    // under code 706.
                    if(errResult == -3105 && GlobalVariable.mSettingPreference.getAUTO_KEYDOWNLOAD_USE()) {
                        //설정값에 따라 자동 키다운로드 진행
                        CommonUtil.PrintLogcat("Start Auto KeyDownload(IC");
                        mReqMsg = "I1" + mReqMsg.substring(2, 12);

                        //func_id IC 키 다운로드로 변경
                        mFuncId = 706;
                        doTranIcReader();
                    } else if(!bIntegrityRetry && errResult == -1047) {
                        //무결성 실패시 무한 재시도 되지 않도록 bIntegrityRetry로 한 번만 재시도
                        mPendingTasksQueue.add(mReqMsg);

                        //보안키 다운로드 거래코드로 변경
                        mReqMsg = "I2" + mReqMsg.substring(2, 12);

                        mFuncId = 707;
                        doTranIcReader();
                    } else {
                        doFinish(errResult, recvData);
                    }
                    break;
            }
        }
    }

    /**
     * Adds the ErrorCode message for negative codes; a negative code without an entry, and any
     * code of zero or above, gets an empty message.
     */
    private void doFinish(int result) {
        String addMsg = "";

        if(result < 0) {
            String strErr = ErrorCode.mErrMsgMap.get(result);
            if(strErr != null) {
                addMsg = strErr;
            }
        }

        doFinish(result, addMsg);
    }

    /**
     * With a return URL the result is posted in the background and ReturnUrlTask later calls
     * doFinalize or starts a reversal; without one the activity finalizes at once.
     */
    private void doFinish(int result, String data) {
        if(mReturnUrl.isEmpty() == false) {
            new ReturnUrlTask(this, mReturnUrl, result, data).execute();
        } else {
            doFinalize(result, data);
        }
    }

    /**
     * Writes the result bundle plus createdAt as one JSON object to last.json in the public
     * Documents folder, replacing the previous contents. Failures are printed and swallowed, so
     * the caller still goes on to set its result.
     */
    private void saveLastResponse(Bundle bundle) {
        File file = new File(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS),
                "last.json");

        if(file.getParentFile() != null) {
            file.getParentFile().mkdirs();
        }

        try {
            if(!file.exists()) {
                file.createNewFile();
            }
            JSONObject jo = new JSONObject();
            for(String key : bundle.keySet()) {
                jo.put(key, bundle.get(key));
            }
            jo.put("createdAt", CommonUtil.getCurrentTime());

            try (FileOutputStream fos = new FileOutputStream(file, false)) {
                fos.write(jo.toString().getBytes());
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the result three ways: a broadcast whose action is the package name followed by
     * .response, the last.json file, and the activity result. Errors from the first two are logged
     * and do not stop setResult and finish.
     */
    private void doFinalize(int result, String data) {
        //결과값 인텐트로 반환
        CommonUtil.KselLog("[POS Send    ]", data);
        CommonUtil.WriteLog(3, result, data);

        Bundle b = new Bundle();
        b.putInt(GlobalVariable.RECV_CODE, result);
        b.putString(GlobalVariable.RECV_DATA, data);

        try {
            Intent intent = new Intent(getPackageName() + ".response");
            intent.putExtras(b);
            sendBroadcast(intent);
            saveLastResponse(b);
        } catch (Exception e) {
            CommonUtil.WriteLogException(e);
        }

        Intent intent = new Intent();
        intent.putExtras(b);

        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Posts the final code and message as JSON with recv_code and recv_data to the return URL on a
     * background thread while a progress dialog is shown, then decides on the main thread whether
     * to finalize or reverse.
     */
    public class ReturnUrlTask extends AsyncTask<Void, Void, Boolean> {
        Context mContext;
        private String mUrl;
        int mRepCode, rc;
        String mRepMsg;

        public ReturnUrlTask(Context context, String url, int code, String msg) {
            rc = -1;
            mContext = context;
            mUrl = url;
            mRepCode = code;
            mRepMsg = msg;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            CommonUtil.showProgressDialog(mContext);
            CommonUtil.updateProgressDialogMessage("리턴 URL 접속 시도");
            CommonUtil.WriteLog(4, 0, mUrl);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            JSONObject postData = new JSONObject();
            try {
                postData.put("recv_code", mRepCode);
                postData.put("recv_data", mRepMsg);

            } catch (JSONException e) {
                throw new RuntimeException(e);
            }

            CommonUtil.WriteLog(4, 0, String.format("JSON Object생성 = %s", postData.toString()));
            CommonUtil.PrintLogcat("JSON Object생성 = %s", postData.toString());

            Boolean result = NetworkUtils.sendResponseToReturnUrl(mUrl, postData.toString());

            CommonUtil.WriteLog(4, 0, "리턴 URL 처리 " + (result ? "성공" : "실패"));
            // The dialog may only be touched on the UI thread, so the outcome text is handed there
            // from the background thread.
            runOnUiThread(() -> { CommonUtil.updateProgressDialogMessage("리턴 URL 처리 " + (result?"성공":"실패")); });

            return result;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            CommonUtil.closeProgressDialog();

            // Only a positive result code whose post failed leads to doReversalUnsentTran; every
            // other case finalizes with the original code and message.
            if (mRepCode > 0) {
                if (success) {
                    doFinalize(mRepCode, mRepMsg);
                } else {
                    doReversalUnsentTran();
                }
            } else {
                doFinalize(mRepCode, mRepMsg);
            }
        }

        /**
         * For the headers ending in 0 for S, B, C, E, H, Y and Z, plus Y2 and Y4, the stored
         * reversal text from getRRT is Base64-decoded from its EUC-KR bytes and sent as a Q1
         * request through doTranReversal. mReturnUrl is cleared first so the reversal's result
         * reaches doFinalize directly instead of being posted again; other headers are finalized
         * unchanged.
         */
        private void doReversalUnsentTran() {
            String funcId = mReqMsg.substring(0, 2);

            switch (funcId) {
                case "B0":
                case "C0":
                case "E0":
                case "H0":
                case "S0":
                case "Y0":
                case "Y2":
                case "Y4":
                case "Z0":
                    try {
                        String reverSalMsg = GlobalVariable.mSettingPreference.getRRT();
                        String decodeData = SpcnBase64.decodeToString(reverSalMsg.getBytes("EUC-KR"), android.util.Base64.NO_WRAP);
                        mReqMsg = "Q1" + decodeData;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    mReturnUrl = "";
                    CommonUtil.WriteLog(1, 0, "URL처리 실패로 망취소 처리 진행");
                    doTranReversal();
                    break;
                default:
                    CommonUtil.WriteLog(1, 0, "망취소 진행 대상 아님");
                    doFinalize(mRepCode, mRepMsg);
                    break;
            }
        }
    }
}
