/*
 * Shows and edits general settings kept in GlobalVariable.mSettingPreference, checks for and
 * installs app updates through TMS, and exports one day's log to a file the user picks.
 * initVariable runs once from onCreate: it binds the views, wires the listeners, builds the
 * polling runnable and fills every row through loadOptions. Each setter writes its preference and
 * then calls the matching load method, so the row redraws. The update check runs
 * CommonUtil.checkTmsVersion into tmsVersionCheckListener, while the runnable, started in onResume
 * and removed in onStop, mirrors TmsService state. Log export runs from the date picker to
 * extractLogText, then ACTION_CREATE_DOCUMENT, onActivityResult and writeLogFile, so
 * extractLogText must already hold the text when the document result arrives.
 */
package com.bravefen.o2vcat;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.util.Pair;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.bravefen.o2vcat.classes.tms.TmsVersionCheckListener;
import com.bravefen.o2vcat.common.ApkManager;
import com.bravefen.o2vcat.common.CommonUtil;
import com.bravefen.o2vcat.common.GlobalVariable;
import com.bravefen.o2vcat.dialog.CommonAlertDialog;
import com.bravefen.o2vcat.dialog.CommonEditDialog;
import com.bravefen.o2vcat.dialog.CommonListDialog;
import com.bravefen.spcnandroidlib.util.OnSingleClickListener;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Calendar;

public class SettingGeneralActivity extends AppCompatActivity
        implements View.OnClickListener
{
    private final String TAG = getClass().getSimpleName();

    private Context mContext = null;

    private RelativeLayout rl_back_btn_layout;

    private RelativeLayout rl_vcat_server_type_layout;
    private TextView tv_vcat_server_type_value;

    private RelativeLayout rl_no_cvm_layout;
    private TextView tv_no_cvm_value;

    private RelativeLayout rl_log_use_layout;
    private ImageView iv_log_use_value;

    private RelativeLayout rl_log_path_layout;
    private TextView tv_log_path_value;

    private TextView tv_vcat_name_value;
    private TextView tv_vcat_version_value;

    private RelativeLayout rl_log_extract_layout;

    private RelativeLayout rl_auto_keydownload_use;
    private ImageView iv_auto_keydownload_use;

    private Button btn_app_update;
    private ProgressBar pb_update;
    private TextView tv_update_progress;

    /**
     * Request code that lets onActivityResult recognise the create-document result started by
     * createAndSaveLogFile.
     */
    private static final int INTENT_CREATE_FILE = 1;

    /**
     * Polling task built in initVariable; it reposts itself, so it keeps running until onStop
     * removes it.
     */
    private Runnable runnable;

    /**
     * Created with the no-argument constructor in initVariable, so it posts to the looper of the
     * thread that ran onCreate, which is the main thread.
     */
    private Handler handler;

    /**
     * Receives the version list from checkTmsVersion; a null array counts as a failed lookup, so
     * only an error dialog is shown and nothing else happens.
     */
    private final TmsVersionCheckListener tmsVersionCheckListener = (versions) -> {

        if (versions == null) {
            CommonUtil.showErrorDialog(mContext, "버전 조회에 실패하였습니다. 네트워크 상태를 확인해주세요");
            return;
        }

        // first "VA" module newer than the installed one (the versions TmsService downloads)
        final Pair<String, String> filteredVersion = Arrays.stream(versions)
                .peek(i -> CommonUtil.PrintLogcat("All Versions = %s , %s", i.first, i.second))
                .filter(i -> i.first.contains(BuildConfig.TMS_PROGRAM_TYPE) && Integer.parseInt(i.second) > BuildConfig.VERSION_CODE)
                .peek(i -> CommonUtil.PrintLogcat("filtered Versions = %s , %s", i.first, i.second))
                .findFirst()
                .orElse(null);

        // Nothing matched, so only the up-to-date alert is shown; for example, with VERSION_CODE
        // 12, entries whose second value is 12 or 11 are filtered out. A second value that is not
        // numeric makes parseInt throw NumberFormatException inside the stream.
        if (filteredVersion == null) {
            CommonUtil.showAlertDialog(mContext, "확인", "최신 버전 입니다");
            return;
        }

        // The second element of the matched pair is the version string passed on to findTmsFile.
        final String strVersion = filteredVersion.second;

        // The cache tms directory goes through cleanUpDir, with a null second argument, before
        // findTmsFile looks for the file for strVersion.
        CommonUtil.cleanUpDir(getCacheDir().toString() + "/tms", null);

        final File file = CommonUtil.findTmsFile(mContext, strVersion);

        // A non-null file is passed to ApkManager.update only after the user confirms; the cancel
        // button does nothing further here.
        if (file != null) {
            new CommonAlertDialog(mContext, "O2VCAT 업데이트", "사용가능한 업데이트가 준비되었습니다.업데이트 하시겠습니까?", "확인", "취소") {
                @Override
                public void onOkButtonClick() {
                    ApkManager.update(mContext, file.getPath());
                    dismiss();
                }
            }.show();
        } else {
            // Without a file, only the download is started; the user must press update again after
            // it completes to reach the install branch above.
            new CommonAlertDialog(mContext, "O2VCAT 업데이트", "업데이트 할 파일을 다운로드 합니다.\n다운로드 완료 후 재시도 해주세요.", "확인") {
                @Override
                public void onOkButtonClick() {
                    TmsService.runTmsDownload(mContext);
                    dismiss();
                }
            }.show();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_general);

        mContext = this;

        initVariable();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // A zero delay runs the first refresh at once, and the runnable then reschedules itself
        // every second.
        handler.postDelayed(runnable, 0);

    }

    @Override
    protected void onStop() {
        super.onStop();

        // Removing the callback breaks the self-posting loop while the screen is hidden; onResume
        // starts it again.
        handler.removeCallbacks(runnable);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void initVariable(){

        rl_back_btn_layout = findViewById(R.id.rl_back_btn_layout);

        rl_vcat_server_type_layout = findViewById(R.id.rl_vcat_server_type_layout);
        tv_vcat_server_type_value = findViewById(R.id.tv_vcat_server_type_value);

        rl_no_cvm_layout = findViewById(R.id.rl_no_cvm_layout);
        tv_no_cvm_value = findViewById(R.id.tv_no_cvm_value);

        rl_log_use_layout = findViewById(R.id.rl_log_use_layout);
        iv_log_use_value = findViewById(R.id.iv_log_use_value);

        rl_log_path_layout = findViewById(R.id.rl_log_path_layout);
        tv_log_path_value = findViewById(R.id.tv_log_path_value);

        tv_vcat_name_value = findViewById(R.id.tv_vcat_name_value);
        tv_vcat_version_value = findViewById(R.id.tv_vcat_version_value);

        rl_log_extract_layout = findViewById(R.id.rl_log_extract_layout);

        rl_auto_keydownload_use = findViewById(R.id.rl_auto_keydownload_use);
        iv_auto_keydownload_use = findViewById(R.id.iv_auto_keydownload_use);

        btn_app_update = findViewById(R.id.btn_app_update);
        pb_update = findViewById(R.id.pb_update);
        tv_update_progress = findViewById(R.id.tv_update_progress);

        // Default state before the first poll: the button is shown and the progress bar is hidden.
        btn_app_update.setVisibility(View.VISIBLE);
        pb_update.setVisibility(View.GONE);

        rl_back_btn_layout.setOnClickListener(this);
        rl_vcat_server_type_layout.setOnClickListener(this);
        rl_no_cvm_layout.setOnClickListener(this);
        rl_log_use_layout.setOnClickListener(this);
        rl_auto_keydownload_use.setOnClickListener(this);
        // Log export and the update button use OnSingleClickListener rather than this activity's
        // onClick, so neither passes through the switch in onClick.
        rl_log_extract_layout.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View view) {
                extractLog();
            }
        });
        btn_app_update.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View view) {
                // The version list from this call is handled by tmsVersionCheckListener.
                CommonUtil.checkTmsVersion( GlobalVariable.TMS_SERIAL_NUMBER, GlobalVariable.TMS_TERM_ID, BuildConfig.TMS_PRODUCT_CODE, tmsVersionCheckListener);
            }
        });

        handler = new Handler();
        // refreshes the update button / progress state every second
        runnable = () -> {
            // While TmsService reports it is running, the update button is hidden and cannot be
            // pressed, and the progress bar takes its place.
            if (TmsService.getRunning()) {
                btn_app_update.setVisibility(View.GONE);
                pb_update.setVisibility(View.VISIBLE);
            } else {
                btn_app_update.setVisibility(View.VISIBLE);
                pb_update.setVisibility(View.GONE);
            }

            setUpdateProgress(TmsService.getProgress());

            // Reposting from inside the runnable is what makes the refresh repeat.
            handler.postDelayed(runnable, 1000);
        };

        // Runs last, so every view it writes to is already bound.
        loadOptions();
    }

    /**
     * Shows the value as a percentage, for example 42 becomes "42%"; the doubled percent sign
     * yields a literal % in String.format.
     */
    private void setUpdateProgress(int progress) {
        pb_update.setProgress(progress, true);
        tv_update_progress.setText(String.format("%d%%", progress));
    }

    /**
     * Returns RESULT_OK with an empty extras bundle to the caller, then closes the screen.
     */
    private void doFinish() {
        Intent intent = new Intent();
        intent.putExtras(new Bundle());

        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    @Override
    public void onBackPressed() {
        doFinish();

        super.onBackPressed();
    }

    @Override
    public void onClick(View view)
    {
        // Only rows registered with setOnClickListener(this) reach this switch; any other id falls
        // through with no effect.
        switch (view.getId())
        {
            case R.id.rl_back_btn_layout:
                doFinish();
                break;
            case R.id.rl_vcat_server_type_layout:
                showServerTypeDialog();
                break;
            case R.id.rl_no_cvm_layout:
                showNoCvmDialog();
                break;
            case R.id.rl_log_use_layout:
                setLogUse();
                break;
            case R.id.rl_auto_keydownload_use:
                setAutoKeyDownloadUse();
                break;
        }
    }

    /**
     * The chosen list index is stored directly as the server type, and loadVcatServerType later
     * uses it as an index into the same string array.
     */
    private void showServerTypeDialog() {
        String title = getString(R.string.vcat_server_type_set);
        String[] labels = getResources().getStringArray(R.array.vcat_server_type);
        new CommonListDialog(mContext, title, labels) {

            @Override
            protected void onSelectedItem(int i) {
                GlobalVariable.mSettingPreference.setVCAT_SERVER_TYPE(i);
                loadVcatServerType();
            }

            @Override
            protected void onCancelled() {

            }
        }.show();
    }

    private void showServerPortDialog() {
        String title = getString(R.string.vcat_server_port_num);
        String input = GlobalVariable.mSettingPreference.getVCAT_PORT();
        new CommonEditDialog(mContext, title, input, InputType.TYPE_CLASS_NUMBER, "") {
            @Override
            public void onOkButtonClick(String text) {
                if(text.length() <= 0 || text.length() >= 6)
                {
                    CommonUtil.showErrorDialog(SettingGeneralActivity.this.mContext
                            , "입력 정보 오류");
                    return;
                }

                GlobalVariable.mSettingPreference.setVCAT_PORT(text);
            }

            @Override
            public void onCloseButtonClick() {

            }
        }.show();
    }

    /**
     * The selected index is saved as the no-CVM value, and loadNoCvm reads it back as an index
     * into the no_cvm array.
     */
    private void showNoCvmDialog() {
        String title = getString(R.string.no_cvm_set);
        String[] labels = getResources().getStringArray(R.array.no_cvm);
        new CommonListDialog(mContext, title, labels) {

            @Override
            protected void onSelectedItem(int i) {
                GlobalVariable.mSettingPreference.setNoCvm(i);
                loadNoCvm();
            }

            @Override
            protected void onCancelled() {

            }
        }.show();
    }

    /**
     * Flips the flag both in the preferences and in the library INI under CONFIG/LOG_USE, writing
     * "1" or "0", so the two stores stay in step.
     */
    private void setLogUse() {
        if (GlobalVariable.mSettingPreference.getLOG_USE()) {
            GlobalVariable.mSettingPreference.setLOG_USE(false);
            GlobalVariable.mSpcnLib.SpcnSetIni("CONFIG", "LOG_USE", "0");
        } else {
            GlobalVariable.mSettingPreference.setLOG_USE(true);
            GlobalVariable.mSpcnLib.SpcnSetIni("CONFIG", "LOG_USE", "1");
        }

        loadLogUse();
    }

    private void loadOptions() {
        loadVcatServerType();
        loadNoCvm();
        loadLogUse();
        loadLogPath();
        loadAutoKeyDownloadUse();

        tv_vcat_name_value.setText(GlobalVariable.mSwName);
        tv_vcat_version_value.setText(String.valueOf(BuildConfig.VERSION_CODE));
    }

    private void loadAutoKeyDownloadUse() {
        if (GlobalVariable.mSettingPreference.getAUTO_KEYDOWNLOAD_USE()) {
            iv_auto_keydownload_use.setImageResource(R.drawable.toggle_on);
        } else {
            iv_auto_keydownload_use.setImageResource(R.drawable.toggle_off);
        }
    }

    /**
     * Unlike setLogUse, this toggle is stored only in the preferences, with nothing written to the
     * INI.
     */
    private void setAutoKeyDownloadUse() {
        boolean curValue = GlobalVariable.mSettingPreference.getAUTO_KEYDOWNLOAD_USE();

        GlobalVariable.mSettingPreference.setAUTO_KEYDOWNLOAD_USE(!curValue);

        loadAutoKeyDownloadUse();
    }


    /**
     * The stored value must be a valid index into vcat_server_type, otherwise the array access
     * throws ArrayIndexOutOfBoundsException.
     */
    private void loadVcatServerType() {
        String[] labels = getResources().getStringArray(R.array.vcat_server_type);
        int value = GlobalVariable.mSettingPreference.getVCAT_SERVER_TYPE();
        tv_vcat_server_type_value.setText(labels[value]);
    }

    /**
     * The same index rule holds here for the no_cvm array.
     */
    private void loadNoCvm() {
        String[] labels = getResources().getStringArray(R.array.no_cvm);
        int value = GlobalVariable.mSettingPreference.getNoCvm();
        tv_no_cvm_value.setText(labels[value]);
    }

    private void loadLogUse() {
        if (GlobalVariable.mSettingPreference.getLOG_USE()) {
            iv_log_use_value.setImageResource(R.drawable.toggle_on);
        } else {
            iv_log_use_value.setImageResource(R.drawable.toggle_off);
        }
    }

    private void loadLogPath() {
        String value = GlobalVariable.mSettingPreference.getLOG_PATH();
        tv_log_path_value.setText(value);
    }

    /**
     * The picker opens on today's date. Because DatePicker months are zero-based, the callback
     * adds one and zero-pads each part into an eight-digit yyyyMMdd string, which it uses both to
     * load the log and to name the file.
     */
    private void extractLog() {
        Calendar calendar = Calendar.getInstance();
        DatePickerDialog datePickerDialog = new DatePickerDialog(mContext, (view, year, month, dayOfMonth) -> {
            // DatePicker에서 선택한 날짜를 문자열로 변환
            String date = String.format("%04d%02d%02d", year, month + 1, dayOfMonth);
            // 로그 추출
            extractLogText = com.bravefen.spcnandroidlib.common.CommonUtil.loadLogFileText(mContext, date);

            // 파일 생성 요청
            createAndSaveLogFile(date + "_o2vcat_log_extract.txt");
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));

        datePickerDialog.show();
    }

    /**
     * The system document picker lets the user choose where to create a text file and suggests
     * fileName; the chosen Uri comes back to onActivityResult under INTENT_CREATE_FILE.
     */
    private void createAndSaveLogFile(String fileName) {
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TITLE, fileName);
        startActivityForResult(intent, INTENT_CREATE_FILE);
    }

    /**
     * Holds the log text for the selected date between the picker callback and writeLogFile; it
     * starts empty.
     */
    private String extractLogText = "";

    /**
     * Writes the stored text plus one newline using getBytes with the platform default charset. If
     * the resolver returns a null stream, nothing is written and no message is shown.
     */
    private void writeLogFile(Uri uri) {
        try {
            OutputStream outputStream = getContentResolver().openOutputStream(uri);
            if (outputStream != null) {
                outputStream.write(extractLogText.getBytes());
                outputStream.write("\n".getBytes());
                outputStream.close();
                Toast.makeText(this, "Log file saved successfully.", Toast.LENGTH_SHORT).show();
            }
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(this, "Error saving the log file.", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any result that is not OK, such as a cancelled document picker, returns here and nothing
        // is written.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }

        switch (requestCode) {
            case INTENT_CREATE_FILE: {
                // A null Uri gives the long "cannot extract" toast instead of writing the file.
                final Uri inputPath = data.getData();
                if (inputPath != null) {
                    writeLogFile(inputPath);
                } else {
                    Toast.makeText(mContext, "로그 추출 불가", Toast.LENGTH_LONG).show();
                }
            }
            break;
            default:
                // An OK result for any request code other than INTENT_CREATE_FILE throws
                // IllegalStateException.
                throw new IllegalStateException("Unexpected value: " + requestCode);
        }
    }
}
