package com.bravefen.o2vcat.common;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.util.TypedValue;
import android.widget.Toast;

import com.bravefen.o2vcat.classes.tms.TmsVersionCheck;
import com.bravefen.o2vcat.classes.tms.TmsVersionCheckListener;
import com.bravefen.o2vcat.database.SpcnDbBizUnit;
import com.bravefen.o2vcat.database.SpcnDbCommand;
import com.bravefen.o2vcat.database.SpcnDbHelper;
import com.bravefen.o2vcat.dialog.CommonAlertDialog;
import com.bravefen.o2vcat.dialog.ProgressDialog;
import com.bravefen.spcnandroidlib.common.SpcnIni;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.zip.ZipFile;

/**
 * 앱 공통 유틸 (모두 static).
 * 로그, 다이얼로그/토스트, 장치 포트 확인, 화면/영수증 문자열 포맷, TMS 보조 기능, 루팅/무결성 확인.
 * 라이브러리(com.bravefen.spcnandroidlib.common.CommonUtil)에 같은 로직이 있는 것은 그쪽을 호출한다.
 * 한글 텍스트의 폭과 바이트는 EUC-KR 기준이다 (한글 1자 = 2바이트 = 영수증 2칸).
 */
public class CommonUtil {

    private static final String TAG = "O2VCAT";

    private static final Charset EUC_KR = com.bravefen.spcnandroidlib.common.CommonUtil.EUC_KR;

    //------------------------------------------------------------------------------
    // 로그
    //------------------------------------------------------------------------------

    /** 앱 로그 파일명: G_LogFileName_yyyyMMdd.log, G_ExceptionLogFileName_yyyyMMdd.log (라이브러리 INI 의 LOG_USE, LOG_PATH) */
    private static final String LOG_EXT = ".log";

    private static void appendLogFile(String baseName, String text) {
        com.bravefen.spcnandroidlib.common.CommonUtil.appendLogLine(baseName + "_" + getToDay2() + LOG_EXT, text);
    }

    private static String logPrefix(int type, int code) {
        return com.bravefen.spcnandroidlib.common.CommonUtil.logPrefix(type, code);
    }

    /** type : GlobalVariable.LOG_* (1 상태, 2 POS 수신, 3 POS 송신, 4 URL, 5/6 BS 송수신) */
    public static void WriteLog(int type, int code, String msg) {
        appendLogFile(GlobalVariable.G_LogFileName, logPrefix(type, code) + msg);
    }

    /** 예외 스택을 예외 로그 파일에 남긴다. */
    public static void WriteLogException(Exception e) {
        Log.e(TAG, "exception", e);
        StringWriter sw = new StringWriter();
        e.printStackTrace(new PrintWriter(sw));
        appendLogFile(GlobalVariable.G_ExceptionLogFileName, logPrefix(0, 0) + sw);
    }

    /** days 일보다 오래된 앱 로그 파일 삭제 */
    public static void DeleteLog(int days) {
        deleteOldLogs(GlobalVariable.G_LogFileName, days);
    }

    /** days 일보다 오래된 앱 예외 로그 파일 삭제 */
    public static void DeleteLogException(int days) {
        deleteOldLogs(GlobalVariable.G_ExceptionLogFileName, days);
    }

    private static void deleteOldLogs(String baseName, int days) {
        com.bravefen.spcnandroidlib.common.CommonUtil.deleteOldLogs(days, baseName + "_", LOG_EXT);
    }

    /** Logcat 출력. args 가 있을 때만 String.format 을 적용한다 (라이브러리 LOGCAT_USE 설정을 따른다). */
    public static void PrintLogcat(String fmt, Object... args) {
        com.bravefen.spcnandroidlib.common.CommonUtil.PrintLogcat(TAG, fmt, args);
    }

    /** 바이트 배열을 16진수로 Logcat 출력 */
    public static void PrintLogcatArray(String label, byte[] data) {
        com.bravefen.spcnandroidlib.common.CommonUtil.PrintLogcat(TAG, "%s [%d] %s", label, data.length,
                com.bravefen.spcnandroidlib.common.CommonUtil.byteArrayToHexString(data, data.length));
    }

    /** POS 송수신 전문 추적 로그. 전문에 카드정보가 있을 수 있어 구분과 길이만 남긴다. */
    public static void KselLog(String tag, String msg) {
        int len = com.bravefen.spcnandroidlib.common.CommonUtil.GetHangul(msg).length;
        com.bravefen.spcnandroidlib.common.CommonUtil.PrintLogcat("KSEL", "%s len=%d", tag, len);
    }

    /** 장치 포트 설정 요약 (로그용) */
    public static String getLogMsgDeviceInfo() {
        return "[DEVICE INFO] IC : " + SpcnIni.read(SpcnIni.CONFIG, SpcnIni.IC_READER_SERIAL_PORT) + "/" + SpcnIni.read(SpcnIni.CONFIG, SpcnIni.IC_READER_SERIAL_BAUDRATE)
                + " | SIGNPAD : " + SpcnIni.read(SpcnIni.CONFIG, SpcnIni.SIGNPAD_TYPE) + ", " + SpcnIni.read(SpcnIni.CONFIG, SpcnIni.SIGNPAD_SERIAL_PORT) + "/" + SpcnIni.read(SpcnIni.CONFIG, SpcnIni.SIGNPAD_SERIAL_BAUDRATE)
                + " | RF : " + SpcnIni.read(SpcnIni.CONFIG, SpcnIni.RF_READER_SERIAL_PORT) + "/" + SpcnIni.read(SpcnIni.CONFIG, SpcnIni.RF_READER_SERIAL_BAUDRATE)
                + " | PRINTER : " + SpcnIni.read(SpcnIni.CONFIG, SpcnIni.PRINTER_SERIAL_PORT) + "/" + SpcnIni.read(SpcnIni.CONFIG, SpcnIni.PRINTER_SERIAL_BAUDRATE);
    }

    //------------------------------------------------------------------------------
    // 다이얼로그 / 토스트 (라이브러리 콜백은 작업 스레드에서 오므로 메인 스레드에서 실행)
    //------------------------------------------------------------------------------

    private static void runOnMainThread(Runnable r) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            new Handler(Looper.getMainLooper()).post(r);
        }
    }

    /** 확인 버튼 하나인 오류 다이얼로그 */
    public static void showErrorDialog(Context context, String msg) {
        showAlertDialog(context, "오류", msg);
    }

    /** 확인 버튼 하나인 알림 다이얼로그 */
    public static void showAlertDialog(Context context, String title, String msg) {
        runOnMainThread(() -> new CommonAlertDialog(context, title, msg, "확인") {
            @Override
            public void onOkButtonClick() {
            }
        }.show());
    }

    public static void showToastMsg(Context context, String msg) {
        runOnMainThread(() -> Toast.makeText(context, msg, Toast.LENGTH_SHORT).show());
    }

    /** 전역 진행 다이얼로그(GlobalVariable.mProgressDialog)를 context 위에 새로 띄운다. */
    public static void showProgressDialog(Context context) {
        runOnMainThread(() -> {
            if (GlobalVariable.mProgressDialog != null) {
                GlobalVariable.mProgressDialog.closeDialog();
            }
            GlobalVariable.mProgressDialog = new ProgressDialog(context);
            GlobalVariable.mProgressDialog.showDialog();
        });
    }

    /** 떠 있는 진행 다이얼로그의 문구 변경 (닫힌 뒤에는 아무것도 하지 않는다) */
    public static void updateProgressDialogMessage(String msg) {
        runOnMainThread(() -> {
            if (GlobalVariable.mProgressDialog != null) {
                GlobalVariable.mProgressDialog.setMessage(msg);
            }
        });
    }

    public static void closeProgressDialog() {
        runOnMainThread(() -> {
            if (GlobalVariable.mProgressDialog != null) {
                GlobalVariable.mProgressDialog.closeDialog();
                GlobalVariable.mProgressDialog = null;
            }
        });
    }

    /** dp 값을 화면 픽셀 크기로 */
    public static int getUpdatedViewSize(Context context, int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    //------------------------------------------------------------------------------
    // 장치 포트 / 네트워크 / 앱 정보
    //------------------------------------------------------------------------------

    private static boolean isIniSet(String key) {
        String value = SpcnIni.read(SpcnIni.CONFIG, key);
        return value != null && !value.isEmpty();
    }

    /** IC리더기 포트와 전송속도가 모두 설정되어 있으면 true */
    public static boolean checkIcReaderPortInfo() {
        return isIniSet(SpcnIni.IC_READER_SERIAL_PORT) && isIniSet(SpcnIni.IC_READER_SERIAL_BAUDRATE);
    }

    /** RF리더기 포트와 전송속도가 모두 설정되어 있으면 true */
    public static boolean checkRfReaderPortInfo() {
        return isIniSet(SpcnIni.RF_READER_SERIAL_PORT) && isIniSet(SpcnIni.RF_READER_SERIAL_BAUDRATE);
    }

    /** 프린터 포트(TCP 는 "TCP<ip>:<port>")와 전송속도가 모두 설정되어 있으면 true */
    public static boolean checkPrinterPortInfo() {
        return isIniSet(SpcnIni.PRINTER_SERIAL_PORT) && isIniSet(SpcnIni.PRINTER_SERIAL_BAUDRATE);
    }

    /** 서명패드 타입 1 키오스크, 2 시리얼, 3 USB (2/3 은 포트 설정시), 사용 불가면 음수 */
    public static int checkSignPadPortInfo() {
        return com.bravefen.spcnandroidlib.common.CommonUtil.checkSignPadPortInfo();
    }

    /** 연결된 네트워크의 ConnectivityManager.TYPE_* 값, 연결이 없으면 -1 */
    public static int checkNetworkSystem(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return -1;
        }
        NetworkInfo info = cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return -1;
        }
        return info.getType();
    }

    /** 루프백이 아닌 첫 IPv4 주소, 없으면 "" */
    public static String getLocalIpAddress() {
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                    if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            WriteLogException(e);
        }
        return "";
    }

    public static String getAppName(Context context) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    private static PackageInfo getPackageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            WriteLogException(e);
            return null;
        }
    }

    public static int getAppVersionCode(Context context) {
        PackageInfo info = getPackageInfo(context);
        return (info == null) ? 0 : (int) info.getLongVersionCode();
    }

    public static String getAppVersionName(Context context) {
        PackageInfo info = getPackageInfo(context);
        return (info == null || info.versionName == null) ? "" : info.versionName;
    }

    //------------------------------------------------------------------------------
    // 화면 / 문자열 포맷
    //------------------------------------------------------------------------------

    /** 공백을 붙여 n 바이트(EUC-KR)로 왼쪽 정렬 */
    public static String padRight(String str, int n) {
        return com.bravefen.spcnandroidlib.common.CommonUtil.padRight(str, n);
    }

    /** 금액 "1234567" -> "1,234,567". 숫자가 아니면 그대로 돌려준다. */
    public static String getMoneyStyle(String money) {
        if (money == null) {
            return "";
        }
        try {
            return new DecimalFormat("#,##0").format(Long.parseLong(money.trim()));
        } catch (NumberFormatException e) {
            return money;
        }
    }

    /** 사업자번호 "1138610017" -> "113-86-10017". 10자리가 아니면 그대로 돌려준다. */
    public static String getBusinessStyle(String bizNum) {
        if (bizNum == null) {
            return "";
        }
        String s = bizNum.trim();
        if (s.length() != 10) {
            return bizNum;
        }
        return s.substring(0, 3) + "-" + s.substring(3, 5) + "-" + s.substring(5);
    }

    /** 카드번호(마스킹 포함)를 4자리씩 '-'로 구분: "940915******1234" -> "9409-15**-****-1234" */
    public static String getCardStyle(String cardNum) {
        if (cardNum == null) {
            return "";
        }
        String s = cardNum.trim();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i += 4) {
            if (i > 0) {
                sb.append('-');
            }
            sb.append(s, i, Math.min(i + 4, s.length()));
        }
        return sb.toString();
    }

    /** 입력방식(PEM) 표시: 01 키인, 02 MS, 03 IC, 04 모바일(OTC), 05 폴백, 06 QR */
    public static String getPrintPosEntryMode(String pem) {
        if (pem == null) {
            return "";
        }
        switch (pem.trim()) {
            case "01": return " (K)";
            case "02": return " (MS)";
            case "03": return " (IC)";
            case "04": return " (M)";
            case "05": return " (FB)";
            case "06": return " (QR)";
            default: return "";
        }
    }

    /** 할부개월 "00" -> "일시불", "03" -> "3개월". 숫자가 아니면 그대로 돌려준다. */
    public static String getInstallmentStyle(String installment) {
        if (installment == null) {
            return "";
        }
        try {
            int month = Integer.parseInt(installment.trim());
            return (month == 0) ? "일시불" : month + "개월";
        } catch (NumberFormatException e) {
            return installment;
        }
    }

    /** 현금영수증 구분 "00" 소득공제, "01" 지출증빙, 그 외 자진발급 */
    public static String getCashTranType(String type) {
        if ("00".equals(type)) {
            return "소득공제";
        } else if ("01".equals(type)) {
            return "지출증빙";
        }
        return "자진발급";
    }

    /** 오늘 yyyyMMdd */
    public static String getToDay2() {
        return com.bravefen.spcnandroidlib.common.CommonUtil.getToDay2();
    }

    /** 현재 yyyyMMddHHmmss */
    public static String getCurrentTime() {
        return com.bravefen.spcnandroidlib.common.CommonUtil.getTodatetime();
    }

    /** yyyyMMdd -> yyyy-MM-dd */
    public static String getDateType2(String date) {
        if (date == null || date.length() < 8) {
            return date;
        }
        return date.substring(0, 4) + "-" + date.substring(4, 6) + "-" + date.substring(6, 8);
    }

    /** yyMMddHHmm[ss] 의 HH:mm[:ss] 부분 */
    private static String timeOf(String dateTime) {
        String time = dateTime.substring(6, 8) + ":" + dateTime.substring(8, 10);
        if (dateTime.length() >= 12) {
            time += ":" + dateTime.substring(10, 12);
        }
        return time;
    }

    /** yyMMddHHmm[ss] -> yy-MM-dd HH:mm[:ss] */
    public static String getDateTimeType(String dateTime) {
        if (dateTime == null || dateTime.length() < 10) {
            return dateTime;
        }
        return dateTime.substring(0, 2) + "-" + dateTime.substring(2, 4) + "-" + dateTime.substring(4, 6) + " " + timeOf(dateTime);
    }

    /** yyMMddHHmm[ss] -> 20yy-MM-dd HH:mm[:ss] (영수증) */
    public static String getDateTimeType2(String dateTime) {
        if (dateTime == null || dateTime.length() < 10) {
            return dateTime;
        }
        return "20" + getDateTimeType(dateTime);
    }

    /** HHmmss -> HH:mm:ss */
    public static String getTimeType3(String time) {
        if (time == null || time.length() < 6) {
            return time;
        }
        return time.substring(0, 2) + ":" + time.substring(2, 4) + ":" + time.substring(4, 6);
    }

    /** HHmm -> HH:mm */
    public static String getTimeType4(String time) {
        if (time == null || time.length() < 4) {
            return time;
        }
        return time.substring(0, 2) + ":" + time.substring(2, 4);
    }

    //------------------------------------------------------------------------------
    // 영수증 출력 문자열 (ESC/POS, 한 줄 GlobalVariable.PRINT_LINE_TEXT_LENGTH 칸, 한글은 2칸)
    //------------------------------------------------------------------------------

    /** 출력 폭(칸) = EUC-KR 바이트 수 */
    private static int printWidth(String text) {
        return text.getBytes(EUC_KR).length;
    }

    private static String spaces(int n) {
        return com.bravefen.spcnandroidlib.common.CommonUtil.MakeExtraString(' ', n);
    }

    /**
     * 한 줄 출력: ESC a (정렬 GlobalVariable.ALIGN_*), ESC ! (글자 GlobalVariable.STYLE_* 조합), 문구, LF.
     * 줄이 끝나면 글자 모양과 정렬을 기본(왼쪽, 보통)으로 되돌린다.
     */
    public static String getPrintTextOneLine(int align, int style, String text) {
        return "\u001Ba" + (char) align + "\u001B!" + (char) style + text + GlobalVariable.LF
                + "\u001B!" + (char) GlobalVariable.STYLE_NORMAL + "\u001Ba" + (char) GlobalVariable.ALIGN_LEFT;
    }

    /**
     * 왼쪽 문구는 왼쪽, 오른쪽 문구는 오른쪽 끝에 맞춘 한 줄 (LF 포함).
     * 둘이 한 줄(사이 공백 1칸 포함)에 들어가지 않으면 왼쪽 문구 줄 다음에 오른쪽 문구를 오른쪽 정렬로 쓴다.
     */
    public static String getPrintTextLeftnRight(String left, String right) {
        int lineWidth = GlobalVariable.PRINT_LINE_TEXT_LENGTH;
        int leftWidth = printWidth(left);
        int rightWidth = printWidth(right);
        int gap = (left.isEmpty() || right.isEmpty()) ? 0 : 1;

        if (leftWidth + gap + rightWidth <= lineWidth) {
            return left + spaces(lineWidth - leftWidth - rightWidth) + right + GlobalVariable.LF;
        }
        return left + GlobalVariable.LF + spaces(lineWidth - rightWidth) + right + GlobalVariable.LF;
    }

    /** fill 문구를 한 줄 폭만큼 반복한 구분선 (LF 포함) */
    public static String getFillPrintText(String fill) {
        int width = printWidth(fill);
        StringBuilder sb = new StringBuilder();
        for (int used = width; width > 0 && used <= GlobalVariable.PRINT_LINE_TEXT_LENGTH; used += width) {
            sb.append(fill);
        }
        return sb.append(GlobalVariable.LF).toString();
    }

    /** LF count 개 */
    public static String getLineFeed(int count) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < count; i++) {
            sb.append(GlobalVariable.LF);
        }
        return sb.toString();
    }

    /** 영수증 서명 이미지 크기: 128 x 64 점, 1비트 = 1024 바이트 */
    private static final int SIGN_PRINT_WIDTH = 128;
    private static final int SIGN_PRINT_HEIGHT = 64;

    /**
     * 서명 이미지를 프린터 서명 영역 데이터(1024 바이트)로 변환한다.
     * 128 x 64 로 맞춘 뒤 한 줄(16 바이트)씩 위에서 아래로, 각 바이트의 최상위 비트가 왼쪽 점이며
     * 어두운 점(불투명하고 밝기 128 미만)이 1 이다.
     */
    public static byte[] SignBitmapToPrintData(Bitmap bitmap) {
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, SIGN_PRINT_WIDTH, SIGN_PRINT_HEIGHT, false);
        byte[] data = new byte[SIGN_PRINT_WIDTH * SIGN_PRINT_HEIGHT / 8];
        for (int y = 0; y < SIGN_PRINT_HEIGHT; y++) {
            for (int x = 0; x < SIGN_PRINT_WIDTH; x++) {
                int pixel = scaled.getPixel(x, y);
                int luminance = (Color.red(pixel) * 299 + Color.green(pixel) * 587 + Color.blue(pixel) * 114) / 1000;
                if (Color.alpha(pixel) >= 128 && luminance < 128) {
                    data[(y * SIGN_PRINT_WIDTH + x) / 8] |= (byte) (0x80 >> (x % 8));
                }
            }
        }
        return data;
    }

    /** 비트맵 -> PNG 바이트 */
    public static byte[] bitmapToByteArray(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** 이미지 바이트 -> 비트맵 (해석할 수 없으면 null) */
    public static Bitmap byteArrayToBitmap(byte[] data) {
        return BitmapFactory.decodeByteArray(data, 0, data.length);
    }

    //------------------------------------------------------------------------------
    // 바이트 / 전문 처리
    //------------------------------------------------------------------------------

    /** off 부터 len 바이트를 EUC-KR 문자열로 */
    public static String getSpcnByteArrByLength(byte[] data, int off, int len) {
        return com.bravefen.spcnandroidlib.common.CommonUtil.getSpcnByteArrByLength(data, off, len);
    }

    /** data[from, to) 에서 c 의 위치 (배열 기준 절대 위치), 없으면 -1 */
    public static int searchChar(byte[] data, int from, int to, byte c) {
        return com.bravefen.spcnandroidlib.common.CommonUtil.Search_Pos(data, from, to, (char) (c & 0xFF));
    }

    /** 0 으로 채운다 */
    public static void ClearMemset(byte[] data) {
        com.bravefen.spcnandroidlib.common.CommonUtil.ClearMemset(data);
    }

    /** off 부터 len 글자를 '*' 로 가린 사본 */
    public static String maskingData(String str, int off, int len) {
        return com.bravefen.spcnandroidlib.common.CommonUtil.maskingData(str, off, len);
    }

    /** 숫자로만 된 문자열(빈 문자열 제외)이면 true */
    public static boolean isNumericString(String str) {
        return str != null && str.matches("\\d+");
    }

    /** 부가정보 이어붙이기: 기존 값이 있으면 구분자 뒤에 붙인다 */
    public static String appendAddtionalInfo(String base, String item, String separator) {
        if (base == null || base.isEmpty()) {
            return item;
        }
        return base + separator + item;
    }

    /** 전송 일련번호 (6자리) */
    public static String getSeqNum() {
        return com.bravefen.spcnandroidlib.common.CommonUtil.getSeqNum();
    }

    //------------------------------------------------------------------------------
    // 거래 / 가맹점 / 인증 정보
    //------------------------------------------------------------------------------

    /**
     * 무서명 기준금액. index 는 R.array.no_cvm 의 위치(Preference NO_CVM, 기본 5) 이고 목록은
     * "전체 무서명", "1만원", "2만원", "3만원", "4만원", "5만원" 이다.
     * 0 은 서명을 받지 않는다는 뜻이다 (호출부는 0 이하 또는 999999999 이상이면 서명을 받지 않는다).
     */
    private static final int[] NO_CVM_AMOUNT = {0, 10000, 20000, 30000, 40000, 50000};

    public static int getNoCvmAmount(int index) {
        if (index < 0 || index >= NO_CVM_AMOUNT.length) {
            return 0;
        }
        return NO_CVM_AMOUNT[index];
    }

    /** 리더기/SW 인증정보 (리더기명 16, 버전 10, SW명 16, SW버전 6) */
    public static String getDeviceAuthInfo(String deviceName, String fwVersion, String swName, String swVersion) {
        return com.bravefen.spcnandroidlib.common.CommonUtil.getDeviceAuthInfo(deviceName, fwVersion, swName, swVersion);
    }

    /** 저장된 IC리더기 인증정보 */
    public static String getAuthInfo() {
        if (GlobalVariable.mSettingPreference == null) {
            return "";
        }
        return GlobalVariable.mSettingPreference.getIC_READER_AUTH_INFO();
    }

    /**
     * 암호화 카드데이터의 KSN(20자리) 확인. 키가 주입되지 않은 리더기(KSN 이 비었거나 전부 '0' 또는 'F')면
     * false 를 돌려 키 다운로드(-3105)로 가게 한다.
     */
    public static boolean checkKSN(String termId, String ksn) {
        if (ksn == null) {
            return false;
        }
        String value = ksn.trim().toUpperCase(Locale.ROOT);
        if (value.length() != 20) {
            return false;
        }
        return !value.matches("0{20}") && !value.matches("F{20}");
    }

    /** 관리자 화면 진입을 위한 로고 연속 클릭 횟수 */
    private static final int ADMIN_CLICK_COUNT = 5;

    /** mAdminClickIntervalTime(ms) 안에 이어진 클릭이 ADMIN_CLICK_COUNT 번이 되면 true (횟수는 다시 0부터) */
    public static boolean checkAdminClick() {
        long now = SystemClock.elapsedRealtime();
        if (now - GlobalVariable.mAdminLastClickTime > GlobalVariable.mAdminClickIntervalTime) {
            GlobalVariable.mAdminClickCount = 0;
        }
        GlobalVariable.mAdminLastClickTime = now;
        GlobalVariable.mAdminClickCount++;

        if (GlobalVariable.mAdminClickCount >= ADMIN_CLICK_COUNT) {
            GlobalVariable.mAdminClickCount = 0;
            return true;
        }
        return false;
    }

    /** GlobalVariable.mBizList 를 DB 의 가맹점 목록으로 다시 채운다 */
    public static void resetBizDataList() {
        ArrayList<SpcnDbBizUnit> list = new ArrayList<>();
        Cursor cursor = SpcnDbCommand.getBizCursor();
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    list.add(SpcnDbCommand.readBizUnit(cursor));
                }
            } finally {
                cursor.close();
            }
        }
        GlobalVariable.mBizList = list;
    }

    //------------------------------------------------------------------------------
    // 루팅 / 앱 무결성 (GlobalVariable.IS_CHECK_ROOTING, IS_CHECK_APK_HASH 가 켜져 있을때만 검사)
    //------------------------------------------------------------------------------

    private static final String[] SU_PATHS = {
            "/system/app/Superuser.apk", "/sbin/su", "/system/bin/su", "/system/xbin/su",
            "/data/local/xbin/su", "/data/local/bin/su", "/system/sd/xbin/su",
            "/system/bin/failsafe/su", "/data/local/su", "/su/bin/su"
    };

    /** 테스트 키로 빌드된 시스템이거나 su 가 있으면 루팅된 기기로 본다 */
    public static boolean isRootedDevice() {
        if (!GlobalVariable.IS_CHECK_ROOTING) {
            return false;
        }
        String tags = Build.TAGS;
        if (tags != null && tags.contains("test-keys")) {
            return true;
        }
        for (String path : SU_PATHS) {
            if (new File(path).exists()) {
                return true;
            }
        }
        return false;
    }

    /**
     * 설치된 APK 의 SHA-256 을 Preference APK_HASH_DATA 에 "버전코드:해시" 로 저장해 두고 다음 실행부터 비교한다.
     * 값이 없거나 버전코드가 바뀐 경우(업데이트)에는 새로 저장한다. 해시를 구할 수 없으면 실패.
     */
    public static boolean checkAppInterity(Context context) {
        if (!GlobalVariable.IS_CHECK_APK_HASH) {
            return true;
        }
        String hash = sha256Hex(new File(context.getApplicationInfo().sourceDir));
        if (hash == null) {
            return false;
        }
        String versionPrefix = getAppVersionCode(context) + ":";
        String current = versionPrefix + hash;
        String saved = GlobalVariable.mSettingPreference.getAPK_HASH_DATA();
        if (saved.isEmpty() || !saved.startsWith(versionPrefix)) {
            GlobalVariable.mSettingPreference.setAPK_HASH_DATA(current);
            return true;
        }
        return saved.equals(current);
    }

    private static String sha256Hex(File file) {
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                md.update(buf, 0, n);
            }
            byte[] digest = md.digest();
            return com.bravefen.spcnandroidlib.common.CommonUtil.byteArrayToHexString(digest, digest.length);
        } catch (Exception e) {
            WriteLogException(e);
            return null;
        }
    }

    //------------------------------------------------------------------------------
    // TMS
    //------------------------------------------------------------------------------

    /** TMS 서버(GlobalVariable.TMS_SERVER_IP()/PORT())에 버전 목록 조회. 결과는 메인 스레드의 listener 로 온다. */
    public static void checkTmsVersion(String serialNum, String termId, String productCode, TmsVersionCheckListener listener) {
        runOnMainThread(() -> new TmsVersionCheck(GlobalVariable.TMS_SERVER_IP(), GlobalVariable.TMS_SERVER_PORT(),
                serialNum, termId, productCode, listener).execute());
    }

    /** 다운로드된 cacheDir/tms/&lt;version&gt;.apk. 완전한 APK 일 때만 돌려주고 그 외에는 null. */
    public static File findTmsFile(Context context, String version) {
        File file = new File(context.getCacheDir(), "tms/" + version + ".apk");
        if (!file.isFile() || !isValidApk(file.getPath())) {
            return null;
        }
        return file;
    }

    /**
     * dirPath 폴더를 정리한다. keep 이 받아들이는 파일만 남기며, keep 이 null 이면 완전한 APK(isValidApk)만
     * 남긴다. 그래서 다운로드 실패로 남은 미완성 파일은 지워지고, 다 받은 업데이트 파일은 설치를 위해 남는다.
     */
    public static void cleanUpDir(String dirPath, FileFilter keep) {
        File[] files = new File(dirPath).listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            boolean kept = (keep != null) ? keep.accept(file) : (file.isFile() && isValidApk(file.getPath()));
            if (!kept) {
                file.delete();
            }
        }
    }

    public static boolean isExistFile(String path) {
        return path != null && new File(path).exists();
    }

    /** 끝까지 받은 APK(zip 으로 열리고 AndroidManifest.xml 이 있는 파일)인지 */
    public static boolean isValidApk(String path) {
        try (ZipFile zip = new ZipFile(path)) {
            return zip.getEntry("AndroidManifest.xml") != null;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * TMS 전문 CRC-16. CRC-16/XMODEM (CCITT 다항식 0x1021, 반사 없음, 최종 XOR 없음, 초기값 = seed)으로
     * buf[0, len) 을 계산한다. 전문에는 상위 바이트부터 붙는다.
     */
    public static int tmsMakeCRC16(short seed, byte[] buf, int len) {
        int crc = seed & 0xFFFF;
        for (int i = 0; i < len; i++) {
            crc ^= (buf[i] & 0xFF) << 8;
            for (int bit = 0; bit < 8; bit++) {
                crc = ((crc & 0x8000) != 0) ? ((crc << 1) ^ 0x1021) : (crc << 1);
                crc &= 0xFFFF;
            }
        }
        return crc;
    }

    /** 전문 마지막 2 바이트(상위 바이트 먼저)가 앞부분 [0, len-2) 의 CRC 와 같으면 true */
    public static boolean tmsCheckCRC16(byte[] frame, int len) {
        if (frame == null || len < 2 || len > frame.length) {
            return false;
        }
        int received = ((frame[len - 2] & 0xFF) << 8) | (frame[len - 1] & 0xFF);
        return tmsMakeCRC16((short) 0, frame, len - 2) == received;
    }
}
