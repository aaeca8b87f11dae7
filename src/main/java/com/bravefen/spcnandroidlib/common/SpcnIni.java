/*
 * Manages the library's settings, kept in one INI file named by INI_FILE_NAME inside the directory
 * held in the shared static SpcnLib.INI_FILE_PATH. create runs first: it points that path at the
 * app's internal files directory and, only when the file is absent, creates it and fills the
 * CONFIG and DESIGN sections with defaults. Every read, write, contain and remove call then
 * reopens the file through ini4j from the current path, so no parsed copy is kept between calls
 * and each write loads, changes and stores the whole file. Failures are swallowed: reads fall back
 * to null, an empty string or a caller default, and write and remove return -1 instead of 1.
 */
package com.bravefen.spcnandroidlib.common;

import android.Manifest;
import android.content.Context;
import android.os.Build;
import android.os.Environment;

import com.bravefen.spcnandroidlib.SpcnLib;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Map;

import org.ini4j.Ini;
import org.ini4j.Wini;

public class SpcnIni {

    public static final String INI_FILE_NAME = "SpcnLibCfg.ini";
    public static final String DEFAULT_PIN_DIALOG_WIDTH = "400";
    public static final String DEFAULT_PIN_DIALOG_HEIGHT = "600";
    public static final String DEFAULT_PIN_DIALOG_BG_COLOR = "#FFFFFF";
    public static final String DEFAULT_PIN_DIALOG_FONT_SIZE = "20";
    public static final String DEFAULT_PIN_DIALOG_FONT_COLOR = "#000000";

    /**
     * Section names. DOWNLOAD_INFO maps to the section "INFO", not to a section named after the
     * constant.
     */
    public static final String CONFIG = "CONFIG";
    public static final String DESIGN = "DESIGN";
    public static final String DOWNLOAD_INFO = "INFO";

    public static final String DOWNLOAD_DATE = "DOWNLOAD_DATE";

    public static final String TMONEY_START = "TMONEY_START";
    public static final String TMONEY_OP = "TMONEY_OP";
    public static final String PAYON = "PAYON";
    public static final String BUSINESS_NO = "BUSINESS_NO";
    public static final String SERVER_TYPE = "SERVER_TYPE";
    public static final String LOG_USE = "LOG_USE";
    public static final String LOG_PATH = "LOG_PATH";
    public static final String LOGCAT_USE = "LOGCAT_USE";
    
    public static final String SIGN_DIALOG_WIDTH = "SIGN_DIALOG_WIDTH";
    public static final String SIGN_DIALOG_HEIGHT = "SIGN_DIALOG_HEIGHT";
    public static final String PIN_DIALOG_WIDTH = "PIN_DIALOG_WIDTH";
    public static final String PIN_DIALOG_HEIGHT = "PIN_DIALOG_HEIGHT";
    public static final String PIN_DIALOG_BG_COLOR = "PIN_DIALOG_BG_COLOR";
    public static final String PIN_DIALOG_FONT_COLOR = "PIN_DIALOG_FONT_COLOR";
    public static final String PIN_DIALOG_FONT_SIZE = "PIN_DIALOG_FONT_SIZE";
    public static final String CASHBEE_START = "CASHBEE_START";
    public static final String CASHBEE_OP = "CASHBEE_OP";

    public static final String POS_TERMINAL_TYPE = "POS_TERMINAL_TYPE";            //POS단말기 타입

    public static final String IC_READER_SERIAL_PORT = "IC_READER_SERIAL_PORT";   //IC서명 카드 리더기 시리얼 포트
    public static final String IC_READER_SERIAL_BAUDRATE = "IC_READER_SERIAL_BAUDRATE";    //IC 서명 카드 리더기 시리얼 포트 전송속도
    public static final String IC_TIMEOUT = "IC_TIMEOUT";                           //IC서명 IC 타임아웃 설정
    public static final String IC_FALLBACK_TIMEOUT     = "IC_FALLBACK_TIMEOUT";     //IC서명 폴백 타임아웃 설정
    public static final String IC_MSG_CARD             = "IC_MSG_CARD";             //IC서명 카드 삽입시 메시지
    public static final String IC_MSG_FALLBACK         = "IC_MSG_FALLBACK";         //IC서명 카드 풀백시 메시지

    public static final String SIGNPAD_SERIAL_PORT = "SIGNPAD_SERIAL_PORT";        //서명패드 시리얼 포트
    public static final String SIGNPAD_SERIAL_BAUDRATE = "SIGNPAD_SERIAL_BAUDRATE";//서명패드 시리얼 포트 전송속도
    public static final String SIGNPAD_TYPE = "SIGNPAD_TYPE";                      //서명패드 타입
    public static final String SIGNPAD_TIMEOUT = "SIGNPAD_TIMEOUT";                //서명패드 타임아웃 설정

    public static final String RF_READER_SERIAL_PORT = "RF_READER_SERIAL_PORT";   //RF카드 리더기 시리얼 포트
    public static final String RF_READER_SERIAL_BAUDRATE = "RF_READER_SERIAL_BAUDRATE";   //RF카드 리더기 시리얼 포트 전송속도

    public static final String PRINTER_SERIAL_PORT     = "PRINTER_SERIAL_PORT";     //영수증 프리터 시리얼 포트
    public static final String PRINTER_SERIAL_BAUDRATE = "PRINTER_SERIAL_BAUDRATE"; //영수증 프리터 시리얼 포트 전송속도

    /**
     * The stored key text is "REGIST_UUID", so search the file for that string, not for the
     * constant's name.
     */
    public static final String REGI_UUID               = "REGIST_UUID";             //단말기 등록 UUID


    public static final String SEQ_NUM = "SEQ_NUM";
    public static final String POS_UNIQUE_NUM = "POS_UNIQUE_NUM";

    /**
     * As with REGI_UUID, the key text "WECHAT_USER_AUTH_AUTO_MODE" differs from the constant's
     * name; create writes "0" here and "12" for the retry count.
     */
    public static final String WECHAT_WAIT_USERAUTH_MODE       = "WECHAT_USER_AUTH_AUTO_MODE";        //위쳇 사용자인증 자동대기모드
    public static final String WECHAT_WAIT_AUTO_RETRY_COUNT         = "WECHAT_WAIT_AUTO_RETRY_COUNT";    //위쳇 사용자인증 자동대기시 대기중: 응답포함 사용자인증 상태 조회 자동반복 수행 횟수

    //토스 관련
    public static final String TOSS_FRONTCAM_SERIAL = "TOSS_FRONTCAM_SERIAL";          //토스 상품권 발급 전용 전면카메라 설정

    public static final String TOSS_FRONTCAM_BUSINESSNO 	= "TOSS_FRONTCAM_BUSINESSNO";	//사업자 번호
    public static final String TOSS_FRONTCAM_STORECD 	= "TOSS_FRONTCAM_STORECD";	//지점코드
    public static final String TOSS_FRONTCAM_POSCD 	= "TOSS_FRONTCAM_POSCD";	//POS 코드

    public static void create(Context context) throws RuntimeException {
        // Resets the shared path on every call, so a path set earlier through setIniFilePath is
        // overwritten here.
        SpcnLib.INI_FILE_PATH = context.getFilesDir().getPath();

        File f = new File(SpcnLib.INI_FILE_PATH + "/" + INI_FILE_NAME);
        // An existing file is left untouched, so defaults never overwrite saved settings and keys
        // added to this list later are not added to old files.
        if (f.exists()) {
            return;
        }

        // Only below API 29 is the external storage permission required; without it creation stops
        // with a RuntimeException before any file is made.
        if (Build.VERSION.SDK_INT < 29) {
            boolean bResult = CommonUtil.checkPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (!bResult) {
                throw new RuntimeException("INI 파일 생성 실패_외부저장소 사용권한 필요");
            }
        }

        File folder = new File(SpcnLib.INI_FILE_PATH);
        if (!folder.exists()) {
            throw new RuntimeException("INI 파일 생성 실패_INI 경로 오류[" + SpcnLib.INI_FILE_PATH + "]");
        }

        File makeIni = new File(SpcnLib.INI_FILE_PATH + "/" + INI_FILE_NAME);
        try {
            // Creates an empty file first so that each write below has a file for Wini to load.
            FileWriter tempFileWriter = new FileWriter(makeIni);
            tempFileWriter.close();

        } catch (IOException ex) {
            throw new RuntimeException("INI 파일 생성 실패_파일 생성 오류");
        }

        // write catches its own errors and returns -1, and those results are not checked, so this
        // catch only sees exceptions raised while building the arguments, such as reading the log
        // directory.
        try {
            write(CONFIG, SERVER_TYPE, "REAL");
            write(CONFIG, LOG_USE, "1");
            write(CONFIG, LOGCAT_USE, "1");
            // API 30 and above logs under the app's external cache directory; API 29 and below
            // falls to the external storage root.
            if (Build.VERSION.SDK_INT > 29) {
                write(CONFIG, LOG_PATH, context.getExternalCacheDir().getAbsolutePath() + "/SpcnLog");
            } else {
                write(CONFIG, LOG_PATH, Environment.getExternalStorageDirectory().toString() + "/SpcnLog");
            }
            write(CONFIG, SEQ_NUM, "0001");
            // 1 matches SpcnConstants.POS_TERMINAL_TYPE_APEXA_A1500, and the SIGNPAD_TYPE default
            // of 1 below matches SIGNPAD_TYPE_KIOSK.
            write(CONFIG, POS_TERMINAL_TYPE, String.valueOf(1));
            write(CONFIG, IC_READER_SERIAL_PORT, "");
            write(CONFIG, IC_READER_SERIAL_BAUDRATE, "");
            write(CONFIG, IC_TIMEOUT, "30");
            write(CONFIG, IC_FALLBACK_TIMEOUT, "30");
            write(CONFIG, IC_MSG_CARD, "IC카드를 삽입하세요.");
            write(CONFIG, IC_MSG_FALLBACK, "IC인식실패.\nMS카드를 읽혀주세요.");
            write(CONFIG, SIGNPAD_TYPE, String.valueOf(1));
            write(CONFIG, SIGNPAD_SERIAL_PORT, "");
            write(CONFIG, SIGNPAD_SERIAL_BAUDRATE, "");
            write(CONFIG, SIGNPAD_TIMEOUT, "30");
            write(CONFIG, RF_READER_SERIAL_PORT, "");
            write(CONFIG, RF_READER_SERIAL_BAUDRATE, "");
            write(CONFIG, PRINTER_SERIAL_PORT, "");
            write(CONFIG, PRINTER_SERIAL_BAUDRATE, "");
            write(CONFIG, REGI_UUID, "");
            write(CONFIG, WECHAT_WAIT_USERAUTH_MODE, "0");
            write(CONFIG, WECHAT_WAIT_AUTO_RETRY_COUNT, "12");

            write(CONFIG, TOSS_FRONTCAM_SERIAL, "");

            write(DESIGN, SIGN_DIALOG_WIDTH, "128");
            write(DESIGN, SIGN_DIALOG_HEIGHT, "64");
            write(DESIGN, PIN_DIALOG_WIDTH, DEFAULT_PIN_DIALOG_WIDTH);
            write(DESIGN, PIN_DIALOG_HEIGHT, DEFAULT_PIN_DIALOG_HEIGHT);
            write(DESIGN, PIN_DIALOG_BG_COLOR, DEFAULT_PIN_DIALOG_BG_COLOR);
            write(DESIGN, PIN_DIALOG_FONT_SIZE, DEFAULT_PIN_DIALOG_FONT_SIZE);
            write(DESIGN, PIN_DIALOG_FONT_COLOR, DEFAULT_PIN_DIALOG_FONT_COLOR);
        } catch (Exception e) {
            throw new RuntimeException("INI 파일 생성 실패_INI 쓰기 오류");
        }
    }

    public static boolean deleteIniFile(Context context) {

        // Resets the path to the internal files directory before the check, and isExistIniFile may
        // rewrite the fallback message before the file is deleted.
        SpcnLib.INI_FILE_PATH = context.getFilesDir().getPath();

        if (isExistIniFile()) {
            File f = new File(SpcnLib.INI_FILE_PATH + "/" + INI_FILE_NAME);
            // Returns File.delete's result, so true only when the file existed and was removed.
            return f.delete();
        } else {
            return false;
        }
    }

    /**
     * Every later read and write uses this path, but a following create or deleteIniFile(Context)
     * replaces it.
     */
    public static void setIniFilePath(String strIniFilePath) {
        SpcnLib.INI_FILE_PATH = strIniFilePath;
    }

    public static boolean isExistIniFile() {
        // With an empty path no disk access happens and the file counts as missing.
        if (SpcnLib.INI_FILE_PATH == "") {
            return false;
        }

        boolean isExist = false;

        File f = new File(SpcnLib.INI_FILE_PATH + "/" + INI_FILE_NAME);

        if (f.exists()) {
            isExist = true;

            //IC_MSG_FALLBACK 업데이트시 이전 인식실패 메시지 변환
            if(SpcnIni.contain("MS카드를 읽혀주세요.")){
                String strFallbackValue = read(CONFIG, "IC_MSG_FALLBACK");
                if("IC인식실패.".equals(strFallbackValue)) {
                    SpcnIni.write(CONFIG, "IC_MSG_FALLBACK", "IC인식실패.\nMS카드를 읽혀주세요.");
                    SpcnIni.remove(CONFIG, "MS카드를 읽혀주세요.");
                }
            }
        }

        return isExist;
    }

    /**
     * Unlike the Context overload, this uses the current path as is and reports nothing, neither
     * the delete result nor any exception.
     */
    public static void deleteIniFile() {

        try {
            File f = new File(SpcnLib.INI_FILE_PATH + "/" + INI_FILE_NAME);
            f.delete();
        } catch (Exception e) {
        }
    }

    public static Map<String, String> read(String section) {
        // Stays null when the file cannot be loaded or the section is absent, so callers must
        // check for null.
        Map<String, String> map = null;
        Ini ini = new Ini();

        try {
            File iniFile = new File(SpcnLib.INI_FILE_PATH + "/" + INI_FILE_NAME);
            try (FileReader reader = new FileReader(iniFile)) {
                ini.load(reader);
            }

            map = ini.get(section);
        } catch (Exception e) {
        }
        return map;
    }

    public static String read(String section, String key) {
        // The empty string is returned only when loading fails; once loaded, ini.get's result is
        // returned as is, which can be null for a missing section or key.
        String jsonStr = "";
        Ini ini = new Ini();

        try {
            File iniFile = new File(SpcnLib.INI_FILE_PATH + "/" + INI_FILE_NAME);
            try (FileReader reader = new FileReader(iniFile)) {
                ini.load(reader);
            }

            jsonStr = ini.get(section, key);
        } catch (Exception e) {
        }

        return jsonStr;
    }

    /**
     * Returns defaultValue both when the file cannot be loaded and when the lookup gives null; an
     * empty stored value is returned as the empty string, not replaced.
     */
    public static String read(String section, String key, String defaultValue) {
        Ini ini = new Ini();
        try {
            File iniFile = new File(SpcnLib.INI_FILE_PATH + "/" + INI_FILE_NAME);
            try (FileReader reader = new FileReader(iniFile)) {
                ini.load(reader);
            }
            String retValue = ini.get(section, key);
            if (retValue != null) {
                return retValue;
            }
        } catch (Exception ignore) {
        }
        return defaultValue;
    }

    public static int write(String section, String key, String value) {
        int retCd = 1;

        try {
            Wini ini = new Wini(new File(SpcnLib.INI_FILE_PATH + "/" + INI_FILE_NAME));
            // The value is passed through encodingMultiLine first, so a line break becomes the two
            // characters backslash and n, keeping the value on one line of the file.
            ini.add(section, key, encodingMultiLine(value));
            ini.store();
        } catch (Exception e) {
            retCd = -1;
        }

        return retCd;
    }

    public static boolean contain(String srcStr) {
        try {
            Wini ini = new Wini(new File(SpcnLib.INI_FILE_PATH + "/" + INI_FILE_NAME));
            // Searches every section for an exact key name and ignores values; an unreadable file
            // gives false.
            return ini.values().stream().filter(entry -> entry.containsKey(srcStr)).findAny().isPresent();
        } catch (Exception e) {
            return false;
        }
    }

    public static int remove(String section, String key) {
        int retCd = 1;

        try {
            Wini ini = new Wini(new File(SpcnLib.INI_FILE_PATH + "/" + INI_FILE_NAME));
            // Removing a key that is absent still stores the file and returns 1; only an exception
            // gives -1.
            ini.remove(section, key);
            ini.store();
        } catch (Exception e) {
            retCd = -1;
        }

        return retCd;
    }
    
    //앞뒤 줄바꿈 제거 후 내부 줄바꿈을 "\n" 문자열로 변환
    private static String encodingMultiLine(String str) {
        // Strips runs of line breaks at both ends first, then escapes the ones left, e.g.
        // "\nA\nB\n" becomes "A", backslash, "n", "B". Only "\n" is handled, so a "\r" passes
        // through unchanged.
        str = str.replaceAll("^\\n+|\\n+$", "");
        str = str.replace("\n", "\\n");
        return str;
    }

}
