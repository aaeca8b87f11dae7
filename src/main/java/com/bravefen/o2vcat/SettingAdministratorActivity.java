/*
 * Administrator settings screen. It shows and edits four options: the VAN server type, kept in the
 * SpcnLib INI under CONFIG and SERVER_TYPE, plus the transaction menu flag, test terminal number
 * and test business number, kept in GlobalVariable.mSettingPreference. Each edit writes the store
 * and then calls the matching load method, so the screen shows what is read back. Log export runs
 * in steps: extractLog picks a date, loads that day's text into extractLogText and opens the
 * system create-document screen, and onActivityResult passes the chosen URI to writeLogFile, which
 * writes that field. SendLog builds a share intent for a day's log files instead.
 */
package com.bravefen.o2vcat;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.bravefen.o2vcat.common.GlobalVariable;
import com.bravefen.o2vcat.dialog.CommonEditDialog;
import com.bravefen.o2vcat.dialog.CommonListDialog;
import com.bravefen.spcnandroidlib.common.CommonUtil;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;

public class SettingAdministratorActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Request code for the create-document screen; it is the only code given to
     * startActivityForResult here and the only one onActivityResult accepts.
     */
    private static final int INTENT_CREATE_FILE = 1;
    private final String TAG = getClass().getSimpleName();
    private RelativeLayout rl_back_btn_layout;
    private RelativeLayout rl_van_server_type_layout;
    private TextView tv_van_server_type_value;

    private RelativeLayout rl_is_tran_menu_use_layout;
    private ImageView iv_is_tran_menu_use_value;

    private RelativeLayout rl_test_term_id_layout;
    private TextView tv_test_term_id_value;

    private RelativeLayout rl_test_biz_num_layout;
    private TextView tv_test_biz_num_value;

    private RelativeLayout rl_tms_update;
    private RelativeLayout rl_log_extract_layout;

    /**
     * Carries the loaded log text from the date picker callback to writeLogFile, across the trip
     * to the document screen; empty until a date is chosen.
     */
    private String extractLogText = "";

    private Context mContext = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_administrator);
        mContext = this;
        initVariable();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void initVariable() {
        rl_back_btn_layout = findViewById(R.id.rl_back_btn_layout);
        rl_van_server_type_layout = findViewById(R.id.rl_van_server_type_layout);
        tv_van_server_type_value = findViewById(R.id.tv_van_server_type_value);

        rl_is_tran_menu_use_layout = findViewById(R.id.rl_is_tran_menu_use_layout);
        iv_is_tran_menu_use_value = findViewById(R.id.iv_is_tran_menu_use_value);

        rl_test_term_id_layout = findViewById(R.id.rl_test_term_id_layout);
        tv_test_term_id_value = findViewById(R.id.tv_test_term_id_value);

        rl_test_biz_num_layout = findViewById(R.id.rl_test_biz_num_layout);
        tv_test_biz_num_value = findViewById(R.id.tv_test_biz_num_value);

        rl_log_extract_layout = findViewById(R.id.rl_log_extract_layout);

        // set buttons' listener
        rl_back_btn_layout.setOnClickListener(this);
        rl_van_server_type_layout.setOnClickListener(this);
        rl_is_tran_menu_use_layout.setOnClickListener(this);
        rl_test_term_id_layout.setOnClickListener(this);
        rl_test_biz_num_layout.setOnClickListener(this);

        rl_log_extract_layout.setOnClickListener(this);

        // Runs after every view is bound, since each load method writes into one of them.
        loadOptions();
    }

    /*
     *   현 액티비티 강제 종료 처리
     */
    private void doFinish() {
        // Returns RESULT_OK with an empty extras bundle, so the caller learns only that the screen
        // closed.
        Intent it = new Intent();
        Bundle bundle = new Bundle();
        it.putExtras(bundle);
        setResult(RESULT_OK, it);
        finish();
    }

    @Override
    public void onBackPressed() {
        // The result is set before the default back handling, which would otherwise leave
        // RESULT_CANCELED.
        doFinish();
        super.onBackPressed();
    }

    /*
     *   버튼 클릭 처리
     */
    public void onClick(View v) {
        // Ids not listed here do nothing.
        switch (v.getId()) {
            case R.id.rl_back_btn_layout:
                doFinish();
                break;
            case R.id.rl_van_server_type_layout:
                showVanServerTypeDialog();
                break;
            case R.id.rl_is_tran_menu_use_layout:
                setTranMenuUse();
                break;
            case R.id.rl_test_term_id_layout:
                setTestTermId();
                break;
            case R.id.rl_test_biz_num_layout:
                setTestBizNum();
                break;
            case R.id.rl_log_extract_layout:
                extractLog();
                break;
        }
    }

    /**
     * Shares one day's logs through any app that accepts ACTION_SEND_MULTIPLE. The day counts as
     * missing only when there are no file URIs and the text is null or shorter than 10 characters;
     * an empty URI list with 4 characters of text shows the toast, while an empty list with 50
     * characters still sends.
     */
    private void SendLog(Context context, String logDay) {
        ArrayList<Uri> uris = CommonUtil.loadLogFileUri(context, logDay);
        String logText = CommonUtil.loadLogFileText(context, logDay);
        if ((uris == null || uris.size() == 0) && (logText == null || logText.length() < 10)) {
            String log = logDay + " 파일을 찾을 수 없습니다.";
            com.bravefen.o2vcat.common.CommonUtil.showToastMsg(mContext, log);
        } else {
            String title = "AndroidLib 로그전송";

            Intent emailIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
            emailIntent.setType("plain/text");

            emailIntent.putExtra(Intent.EXTRA_SUBJECT, title);
            // The body carries the day and the full log text, and the files go in EXTRA_STREAM, so
            // a day with text but no URIs is sent as body only.
            emailIntent.putExtra(Intent.EXTRA_TEXT, String.format("%s AndroidLib 로그전송\n%s", logDay, logText));
            emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);

            // The chooser lets the user pick the mail or message client each time.
            startActivity(Intent.createChooser(emailIntent, "Choose MMS/EMAIL Client"));
        }
    }

    private void extractLog() {
        final Calendar calendar = Calendar.getInstance();

        new DatePickerDialog(mContext, (view, year, month, dayOfMonth) -> {
            // DatePicker months start at zero, so one is added; month index 2 with day 5 gives a
            // name ending in "0305", after the year padded to four digits.
            String logFileName = String.format("%04d%02d%02d", year, month + 1, dayOfMonth);
            // The text is loaded now, before the save screen opens, and stays in the field until
            // the document result comes back.
            extractLogText = CommonUtil.loadLogFileText(mContext, logFileName);
            createAndSaveLogFile(logFileName + "_o2vcat_log_extract.txt");
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
    }

    private void createAndSaveLogFile(String fileName) {
        // The system shows a save screen with the suggested name; the chosen URI returns through
        // onActivityResult under INTENT_CREATE_FILE.
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TITLE, fileName);
        startActivityForResult(intent, INTENT_CREATE_FILE);
    }


    private void showVanServerTypeDialog() {
        String dlgTitle = getString(R.string.van_server_type_set);
        // The chosen string is stored verbatim, so the INI value is exactly one entry of this
        // resource array.
        String[] selectList = getResources().getStringArray(R.array.van_server_type);

        new CommonListDialog(mContext, dlgTitle, selectList) {
            @Override
            protected void onSelectedItem(int selectedIdx) {
                String item = selectList[selectedIdx];
                GlobalVariable.mSpcnLib.SpcnSetIni("CONFIG", "SERVER_TYPE", item);
                // Rereads the INI rather than showing item, so the label reflects what the library
                // stored.
                loadVanServerType();
            }
            @Override
            protected void onCancelled() { };
        }.show();
    }

    private void setTranMenuUse() {
        // Flips the stored flag; loadTranMenuUseOption then redraws the toggle from the
        // preference.
        if (GlobalVariable.mSettingPreference.getIS_TRAN_MENU_USE()) {
            GlobalVariable.mSettingPreference.setIS_TRAN_MENU_USE(false);
        } else {
            GlobalVariable.mSettingPreference.setIS_TRAN_MENU_USE(true);
        }
        loadTranMenuUseOption();
    }


    private void setTestTermId() {
        String beforeTermId = GlobalVariable.mSettingPreference.getTEST_TERM_ID();
        // OK stores the typed text as entered and redisplays it from the preference; closing
        // leaves the stored value unchanged.
        new CommonEditDialog(mContext, "테스트 단말기번호 설정", beforeTermId, 1, "") {
            @Override
            public void onOkButtonClick(String testTermId) {
                GlobalVariable.mSettingPreference.setTEST_TERM_ID(testTermId);
                loadTestTermId();
            }
            @Override
            public void onCloseButtonClick() { };
        }.show();
    }

    private void setTestBizNum() {
        // Despite its name, this local holds the current test business number, used as the
        // dialog's initial text.
        String beforeTermId = GlobalVariable.mSettingPreference.getTEST_BIZ_NUM();
        new CommonEditDialog(mContext, "테스트 사업자번호 설정", beforeTermId, 2, "") {
            @Override
            public void onOkButtonClick(String testBizNum) {
                GlobalVariable.mSettingPreference.setTEST_BIZ_NUM(testBizNum);
                loadTestBizNum();
            }
            @Override
            public void onCloseButtonClick() { };
        }.show();
    }

    /**
     * Each load reads its own store and fills one view, so the four calls do not depend on each
     * other's order.
     */
    private void loadOptions() {
        loadVanServerType();
        loadTranMenuUseOption();
        loadTestTermId();
        loadTestBizNum();
    }

    private void loadVanServerType() {
        String vanServerType = GlobalVariable.mSpcnLib.SpcnGetIni("CONFIG", "SERVER_TYPE");
        tv_van_server_type_value.setText(vanServerType);
    }

    private void loadTranMenuUseOption() {
        if (GlobalVariable.mSettingPreference.getIS_TRAN_MENU_USE()) {
            iv_is_tran_menu_use_value.setImageResource(R.drawable.toggle_on);
        } else {
            iv_is_tran_menu_use_value.setImageResource(R.drawable.toggle_off);
        }
    }

    private void loadTestTermId() {
        String termId = GlobalVariable.mSettingPreference.getTEST_TERM_ID();
        tv_test_term_id_value.setText(termId);
    }

    private void loadTestBizNum() {
        String bizNum = GlobalVariable.mSettingPreference.getTEST_BIZ_NUM();
        tv_test_biz_num_value.setText(bizNum);
    }

    /**
     * Writes the saved text and a trailing newline in the platform default charset, which is UTF-8
     * on Android. A null stream writes nothing and shows no toast; an IOException shows the error
     * toast instead.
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
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled save screen returns another result code and is ignored, leaving
        // extractLogText as it was.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case INTENT_CREATE_FILE:
                    Uri uri = data.getData();

                    if (uri != null) {
                        // Process the created file URI here
                        writeLogFile(uri);
                    } else {
                        // Without a URI there is nowhere to write, so the user is only told the
                        // export failed.
                        Toast.makeText(mContext, "로그 추출 불가", Toast.LENGTH_LONG).show();
                    }
                    break;
                default:
                    // Any other request code arriving with RESULT_OK throws; this class starts no
                    // other activity for a result.
                    throw new IllegalStateException("Unexpected value: " + requestCode);
            }
        }
    }
}
