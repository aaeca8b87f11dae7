package com.bravefen.spcnandroidlib.common;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.bravefen.spcnandroidlib.signpad.SignPad_Rf_CreditData;
import com.bravefen.spcnandroidlib.van.SpcnNdk;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

/**
 * Static helpers of the library: byte/string handling of the device and VAN messages (Korean text
 * is EUC-KR), the file log under the INI LOG_PATH (on when LOG_USE is 1), logcat output (on when
 * LOGCAT_USE is 1), dates, sequence numbers, the terminal UUID and the VAN server address.
 */
public class CommonUtil {

    public static final Charset EUC_KR = Charset.forName("EUC-KR");

    private static final String TAG = "SpcnLib";
    private static final Object LOG_LOCK = new Object();
    /** Log file names: yyyyMMdd.log, and yyyyMMdd_Exception.log for exceptions. */
    private static final String LOG_EXT = ".log";
    private static final String EXCEPTION_LOG_SUFFIX = "_Exception";
    private static final String REVERSAL_CHANNEL_ID = "O2VCAT Reversal Notification Channel";

    private static int mIcReaderSeqNum = 0;

    //------------------------------------------------------------------------------
    // 문자열 / 바이트 처리
    //------------------------------------------------------------------------------

    /** null or empty. */
    public static boolean isNull(String str) {
        return str == null || str.isEmpty();
    }

    /** Exactly len bytes from off as EUC-KR text (NULs kept); off/len are clamped to the array. */
    public static String getSpcnByteArrByLength(byte[] data, int off, int len) {
        if (data == null || off < 0 || off >= data.length || len <= 0) {
            return "";
        }
        len = Math.min(len, data.length - off);
        return new String(data, off, len, EUC_KR);
    }

    /** Like getSpcnByteArrByLength, but the text ends at the first NUL. */
    public static String getSpcnByteArrToString(byte[] data, int off, int len) {
        if (data == null || off < 0 || off >= data.length || len <= 0) {
            return "";
        }
        int end = Math.min(off + len, data.length);
        int i = off;
        while (i < end && data[i] != 0) {
            i++;
        }
        return new String(data, off, i - off, EUC_KR);
    }

    /** Left-justifies str with spaces to n bytes (EUC-KR byte length); longer text is kept whole. */
    public static String padRight(String str, int n) {
        if (str == null) {
            str = "";
        }
        int byteLen = str.getBytes(EUC_KR).length;
        if (byteLen >= n) {
            return str;
        }
        return str + MakeExtraString(' ', n - byteLen);
    }

    /** Left-pads str with '0' to n characters. */
    public static String fillLeftZero(String str, int n) {
        if (str == null) {
            str = "";
        }
        if (str.length() >= n) {
            return str;
        }
        return MakeExtraString('0', n - str.length()) + str;
    }

    /** n copies of c. */
    public static String MakeExtraString(char c, int n) {
        if (n <= 0) {
            return "";
        }
        char[] chars = new char[n];
        Arrays.fill(chars, c);
        return new String(chars);
    }

    /** EUC-KR bytes of str ("" and null give an empty array). */
    public static byte[] GetHangul(String str) {
        if (str == null) {
            return new byte[0];
        }
        return str.getBytes(EUC_KR);
    }

    /** EUC-KR text of the bytes (the reverse of GetHangul(String)). */
    public static String GetHangul(byte[] data) {
        if (data == null) {
            return "";
        }
        return new String(data, EUC_KR);
    }

    /** The first n characters upper-cased, the rest unchanged. */
    public static String GetToUpperString(String str, int n) {
        if (str == null) {
            return "";
        }
        n = Math.min(n, str.length());
        return str.substring(0, n).toUpperCase(Locale.ROOT) + str.substring(n);
    }

    /** One byte per char (the low 8 bits). */
    public static byte[] charArrayToByteArray(char[] chars) {
        byte[] bytes = new byte[chars.length];
        for (int i = 0; i < chars.length; i++) {
            bytes[i] = (byte) chars[i];
        }
        return bytes;
    }

    /** Copies len bytes of src into dst at off. */
    public static void ChangeByteArrayData(byte[] dst, int off, byte[] src, int len) {
        System.arraycopy(src, 0, dst, off, len);
    }

    /** Zero-fills the array; null is ignored. */
    public static void ClearMemset(byte[] data) {
        if (data != null) {
            Arrays.fill(data, (byte) 0);
        }
    }

    /**
     * Device frame from msg (STX, "00", command ... ETX), one byte per char, in an array one byte
     * longer for the LRC. Bytes 1-2 get the big-endian length len-3, i.e. the frame length
     * (with LRC) minus STX, the two length bytes and the LRC.
     */
    public static byte[] MakeMsg(String msg, int len) {
        byte[] out = new byte[Math.max(len, msg.length()) + 1];
        for (int i = 0; i < msg.length(); i++) {
            out[i] = (byte) msg.charAt(i);
        }
        int bodyLen = len - 3;
        out[1] = (byte) ((bodyLen >> 8) & 0xFF);
        out[2] = (byte) (bodyLen & 0xFF);
        return out;
    }

    /** XOR of data[1..len-1] (everything after STX). */
    public static byte MakeLRC(byte[] data, int len) {
        byte lrc = 0;
        for (int i = 1; i < len; i++) {
            lrc ^= data[i];
        }
        return lrc;
    }

    /** Two-byte big-endian length at idx. */
    public static int GetLen(byte[] data, int idx) {
        return ((data[idx] & 0xFF) << 8) | (data[idx + 1] & 0xFF);
    }

    /** Absolute index of c in data[start, end), or -1. */
    public static int Search_Pos(byte[] data, int start, int end, char c) {
        end = Math.min(end, data.length);
        for (int i = Math.max(start, 0); i < end; i++) {
            if (data[i] == (byte) c) {
                return i;
            }
        }
        return -1;
    }

    /** Absolute index of the (nth+1)-th c in data[0, len), or -1. */
    public static int Search_Pos_Count(byte[] data, int nth, int len, char c) {
        len = Math.min(len, data.length);
        int count = 0;
        for (int i = 0; i < len; i++) {
            if (data[i] == (byte) c) {
                if (count == nth) {
                    return i;
                }
                count++;
            }
        }
        return -1;
    }

    /** Absolute index of c in data[start, start+len), or -1. */
    public static int Search_Char(byte[] data, int start, int len, char c) {
        return Search_Pos(data, start, start + len, c);
    }

    /** 2*len upper-case hex digits. */
    public static String byteArrayToHexString(byte[] data, int len) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < len && i < data.length; i++) {
            sb.append(String.format("%02X", data[i] & 0xFF));
        }
        return sb.toString();
    }

    /** Overwrites data[off, off+len) with '*' (clamped to the array). */
    public static void MaskingData(byte[] data, int off, int len) {
        if (data == null || off < 0) {
            return;
        }
        int end = Math.min(data.length, off + len);
        for (int i = off; i < end; i++) {
            data[i] = '*';
        }
    }

    /** Copy of str with the characters [off, off+len) replaced by '*' (clamped). */
    public static String maskingData(String str, int off, int len) {
        if (str == null) {
            return "";
        }
        if (off < 0 || off >= str.length() || len <= 0) {
            return str;
        }
        int end = Math.min(str.length(), off + len);
        return str.substring(0, off) + MakeExtraString('*', end - off) + str.substring(end);
    }

    /** Masked copy of a POS request for the log: the card data from 36 up to the first FS. */
    public static byte[] getMaskingLogPosRecvMsg(byte[] msg, int len) {
        return maskCardData(msg, len);
    }

    /** Masked copy of a VAN request for the log: the card data from 36 up to the first FS. */
    public static byte[] getMaskingLogInnerRecvMsg(byte[] msg, int len) {
        return maskCardData(msg, len);
    }

    private static byte[] maskCardData(byte[] msg, int len) {
        len = Math.max(0, Math.min(len, msg == null ? 0 : msg.length));
        byte[] copy = new byte[len];
        if (len == 0) {
            return copy;
        }
        System.arraycopy(msg, 0, copy, 0, len);
        int fs = Search_Pos(copy, 36, len, '\u001c');
        MaskingData(copy, 36, (fs < 0 ? len : fs) - 36);
        return copy;
    }

    /**
     * The encrypted track II from MakeEncTrackII as exactly 512 characters: the first len bytes,
     * space-padded (nothing but spaces when len <= 0).
     */
    public static String getStringTrackIIData(byte[] data, int len) {
        String track = getSpcnByteArrByLength(data, 0, Math.min(len, 512));
        return padRight(track, 512).substring(0, 512);
    }

    /** Result code of an RF reader frame: see SignPad_Rf_CreditData.Make_RF_Rescode. */
    public static int Make_RF_ResCode(byte[] frame) {
        return new SignPad_Rf_CreditData().Make_RF_Rescode(frame);
    }

    /**
     * 4-character RF status word for a Make_RF_ResCode result: "9000" for success, otherwise the
     * code without its sign (-2005 gives "2005").
     */
    public static String Get_RF_ResCode(int rc) {
        if (rc > 0) {
            return "9000";
        }
        return fillLeftZero(String.valueOf(Math.abs(rc) % 10000), 4);
    }

    /**
     * Reader/SW authentication info (48): device name 16, reader version 10, SW name 16,
     * SW version 6.
     */
    public static String getDeviceAuthInfo(String deviceChr, String chrNo, String swName, String swVersion) {
        return padRight(deviceChr, 16) + padRight(chrNo, 10) + padRight(swName, 16) + padRight(swVersion, 6);
    }

    //------------------------------------------------------------------------------
    // 날짜 / 번호
    //------------------------------------------------------------------------------

    /** yyyyMMddHHmmss */
    public static String getTodatetime() {
        return new SimpleDateFormat("yyyyMMddHHmmss", Locale.KOREA).format(new Date());
    }

    /** yyyyMMdd */
    public static String getToDay2() {
        return new SimpleDateFormat("yyyyMMdd", Locale.KOREA).format(new Date());
    }

    /** 전산정보 (company code) sent as posNo/comp. */
    public static String getComp() {
        return "O2VCAT";
    }

    /** 6-digit transmission number from INI CONFIG/SEQ_NUM (1..999999); the INI keeps the next one. */
    public static synchronized String getSeqNum() {
        int seq;
        try {
            seq = Integer.parseInt(SpcnIni.read(SpcnIni.CONFIG, SpcnIni.SEQ_NUM).trim());
        } catch (Exception e) {
            seq = 1;
        }
        if (seq < 1 || seq > 999999) {
            seq = 1;
        }
        SpcnIni.write(SpcnIni.CONFIG, SpcnIni.SEQ_NUM, String.format(Locale.ROOT, "%04d", seq >= 999999 ? 1 : seq + 1));
        return String.format(Locale.ROOT, "%06d", seq);
    }

    /** Reader request number, 1..9999. */
    public static synchronized String getIcReaderSeqNum() {
        mIcReaderSeqNum = (mIcReaderSeqNum % 9999) + 1;
        return String.valueOf(mIcReaderSeqNum);
    }

    /** Terminal UUID from INI CONFIG/REGIST_UUID ("" or null when unset). */
    public static String readUUID() {
        return SpcnIni.read(SpcnIni.CONFIG, SpcnIni.REGI_UUID);
    }

    public static void writeUUID(String uuid) {
        SpcnIni.write(SpcnIni.CONFIG, SpcnIni.REGI_UUID, uuid);
    }

    /** 32 upper-case hex digits. */
    public static String generateUUID() {
        return UUID.randomUUID().toString().replace("-", "").toUpperCase(Locale.ROOT);
    }

    //------------------------------------------------------------------------------
    // 설정 / 환경
    //------------------------------------------------------------------------------

    /**
     * VAN server address for the server type (CONFIG/SERVER_TYPE, "REAL" or "TEST"). It is read
     * from the INI key CONFIG/&lt;type&gt;_SERVER_IP (e.g. REAL_SERVER_IP); unset means this machine
     * (127.0.0.1). The port is getServerPort.
     */
    public static String getServerIp(String serverType) {
        if (isNull(serverType)) {
            serverType = "REAL";
        }
        String ip = SpcnIni.read(SpcnIni.CONFIG, serverType.trim() + "_SERVER_IP");
        return isNull(ip) ? "127.0.0.1" : ip.trim();
    }

    /**
     * VAN server port for the server type, from the INI key CONFIG/&lt;type&gt;_SERVER_PORT (e.g.
     * REAL_SERVER_PORT); unset or not a number means GlobalVariable.SPCN_PORT.
     */
    public static int getServerPort(String serverType) {
        if (isNull(serverType)) {
            serverType = "REAL";
        }
        String port = SpcnIni.read(SpcnIni.CONFIG, serverType.trim() + "_SERVER_PORT");
        try {
            return Integer.parseInt(port.trim());
        } catch (RuntimeException e) {
            return GlobalVariable.SPCN_PORT;
        }
    }

    /**
     * True when the terminal was opened (DN) on an earlier day and txCode is one that needs the
     * opening, so the daily download must run first.
     */
    public static boolean checkDownloadExpired(String txCode, String termId) {
        String date = SpcnIni.read("POS_" + termId, SpcnIni.DOWNLOAD_DATE);
        if (isNull(date) || date.equals(getToDay2()) || txCode == null) {
            return false;
        }
        return Arrays.asList("NA", "IA", "NC", "IC", "IY", "BQ", "BS", "YK", "YM", "YO", "YQ", "YS",
                "YU", "YW", "YY", "SA", "SC", "SE", "SG", "SI", "DK").contains(txCode.toUpperCase(Locale.ROOT));
    }

    /** INI SIGNPAD_TYPE (1 kiosk, 2 serial, 3 USB), or -1 when none is set or a pad has no port. */
    public static int checkSignPadPortInfo() {
        int type;
        try {
            type = Integer.parseInt(SpcnIni.read(SpcnIni.CONFIG, SpcnIni.SIGNPAD_TYPE).trim());
        } catch (Exception e) {
            return -1;
        }
        if (type == SpcnConstants.SIGNPAD_TYPE_KIOSK) {
            return type;
        }
        if (type == SpcnConstants.SIGNPAD_TYPE_SERIAL || type == SpcnConstants.SIGNPAD_TYPE_USB) {
            return isNull(SpcnIni.read(SpcnIni.CONFIG, SpcnIni.SIGNPAD_SERIAL_PORT)) ? -1 : type;
        }
        return -1;
    }

    /** 1 when a network is connected, -1 otherwise. */
    public static int checkNetworkSystem(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return -1;
        }
        NetworkInfo info = cm.getActiveNetworkInfo();
        return (info != null && info.isConnected()) ? 1 : -1;
    }

    public static boolean checkPermission(Context context, String permission) {
        return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    /** Resets the transaction buffers and lengths. */
    public static void ClearGlobalVariable() {
        ClearMemset(GlobalVariable.reqMsg);
        ClearMemset(GlobalVariable.resMsg);
        GlobalVariable.reqLen = 0;
        GlobalVariable.resLen = 0;
    }

    /** Decodes sign data (Base64 text) into dir/name.bmp through the native library. */
    public static void createSignBmpFile(String encSignData, String dir, String name) {
        byte[] data = encSignData.getBytes();
        String path = dir + "/" + name + ".bmp";
        int ret = SpcnNdk.getInstance().DecSignData(data, data.length, path.getBytes());
        WriteLog(1, ret, "createSignBmpFile " + path);
    }

    /** Notification for a net-cancel (망취소) that failed. */
    public static void SendReversalNotification(Context context, String title, String msg) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            nm.createNotificationChannel(new NotificationChannel(REVERSAL_CHANNEL_ID, REVERSAL_CHANNEL_ID, NotificationManager.IMPORTANCE_HIGH));
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, REVERSAL_CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_notify_error)
                .setContentTitle(title)
                .setContentText(msg)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
                .setAutoCancel(true);
        nm.notify((int) (System.currentTimeMillis() & 0x7FFFFFFF), builder.build());
    }

    //------------------------------------------------------------------------------
    // 로그
    //------------------------------------------------------------------------------

    private static boolean isIniOn(String key) {
        return "1".equals(SpcnIni.read(SpcnIni.CONFIG, key));
    }

    /** Log folder when LOG_USE is 1 and LOG_PATH is set, otherwise null. */
    private static File getLogDir() {
        if (!isIniOn(SpcnIni.LOG_USE)) {
            return null;
        }
        String path = SpcnIni.read(SpcnIni.CONFIG, SpcnIni.LOG_PATH);
        return isNull(path) ? null : new File(path);
    }

    /** Appends a line to fileName in the log folder, when LOG_USE is 1 and LOG_PATH is set. */
    public static void appendLogLine(String fileName, String line) {
        File dir = getLogDir();
        if (dir == null) {
            return;
        }
        synchronized (LOG_LOCK) {
            try {
                if (!dir.exists() && !dir.mkdirs()) {
                    return;
                }
                try (FileOutputStream out = new FileOutputStream(new File(dir, fileName), true)) {
                    out.write((line + "\n").getBytes(EUC_KR));
                }
            } catch (Exception e) {
                Log.e(TAG, "log write failed", e);
            }
        }
    }

    /** Time, log type and result code in front of every line. */
    public static String logPrefix(int type, int code) {
        return String.format(Locale.ROOT, "[%s][%02d][%d] ",
                new SimpleDateFormat("HH:mm:ss.SSS", Locale.KOREA).format(new Date()), type, code);
    }

    /** type: 1 status, 4-7 device recv/send, 8 API call, 9 API result, 10/11 VAN send/recv, 14 API data. */
    public static void WriteLog(int type, int code, String msg) {
        appendLogLine(getToDay2() + LOG_EXT, logPrefix(type, code) + msg);
    }

    /**
     * Logs len bytes of data (len is clamped to 0..data.length). flag 1 writes them as text with
     * control bytes as [XX]; any other flag writes hex.
     */
    public static void WriteLog(int type, int code, byte[] data, int len, int flag) {
        if (getLogDir() == null) {
            return;
        }
        len = Math.max(0, Math.min(len, data == null ? 0 : data.length));
        String text;
        if (flag == 1) {
            StringBuilder sb = new StringBuilder();
            int start = 0;
            for (int i = 0; i < len; i++) {
                int b = data[i] & 0xFF;
                if (b < 0x20 || b == 0x7F) {
                    sb.append(new String(data, start, i - start, EUC_KR));
                    sb.append(String.format("[%02X]", b));
                    start = i + 1;
                }
            }
            sb.append(new String(data, start, len - start, EUC_KR));
            text = sb.toString();
        } else {
            text = byteArrayToHexString(data, len);
        }
        appendLogLine(getToDay2() + LOG_EXT, logPrefix(type, code) + "(" + len + ") " + text);
    }

    /** Stack trace into the day's exception log. */
    public static void WriteLogException(Exception e) {
        Log.e(TAG, "exception", e);
        StringWriter sw = new StringWriter();
        e.printStackTrace(new PrintWriter(sw));
        appendLogLine(getToDay2() + EXCEPTION_LOG_SUFFIX + LOG_EXT, logPrefix(0, 0) + sw);
    }

    /** Logcat (when LOGCAT_USE is 1); String.format is applied only when args are given. */
    public static void PrintLogcat(String tag, String msg, Object... args) {
        if (!isIniOn(SpcnIni.LOGCAT_USE)) {
            return;
        }
        String text = (args == null || args.length == 0) ? msg : String.format(msg, args);
        Log.d(tag, String.valueOf(text));
    }

    /**
     * Device/VAN frame trace on logcat. The frames may hold card data, so only the type, the
     * length and the frame head (STX, length, command: at most 6 bytes) are shown.
     */
    public static void KselLog(int type, byte[] data, int len) {
        len = Math.max(0, Math.min(len, data == null ? 0 : data.length));
        PrintLogcat("KSEL", "[%02d] len=%d head=%s", type, len, byteArrayToHexString(data == null ? new byte[0] : data, Math.min(len, 6)));
    }

    /** Message trace on logcat: only the length is shown (the message may hold card data). */
    public static void KKLog(byte[] data, int len) {
        PrintLogcat("KK", "len=%d", len);
    }

    /** Result trace on logcat: only the code and the data length are shown. */
    public static void KKLog(String data, int code) {
        PrintLogcat("KK", "code=%d len=%d", code, data == null ? 0 : data.length());
    }

    /** Deletes day logs (yyyyMMdd.log) older than days. */
    public static void DeleteLog(int days) {
        deleteOldLogs(days, "", LOG_EXT);
    }

    /** Deletes exception logs (yyyyMMdd_Exception.log) older than days. */
    public static void DeleteLogException(int days) {
        deleteOldLogs(days, "", EXCEPTION_LOG_SUFFIX + LOG_EXT);
    }

    /** Deletes the logs named prefix + yyyyMMdd + suffix whose day is more than days ago. */
    public static void deleteOldLogs(int days, String prefix, String suffix) {
        File dir = getLogDir();
        File[] files = (dir == null) ? null : dir.listFiles();
        if (files == null) {
            return;
        }
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DAY_OF_MONTH, -days);
        String limit = new SimpleDateFormat("yyyyMMdd", Locale.KOREA).format(cal.getTime());
        for (File f : files) {
            String name = f.getName();
            String day = name.substring(Math.min(prefix.length(), name.length()), Math.min(prefix.length() + 8, name.length()));
            if (name.length() == prefix.length() + 8 + suffix.length() && name.startsWith(prefix) && name.endsWith(suffix)
                    && day.matches("\\d{8}") && day.compareTo(limit) < 0) {
                f.delete();
            }
        }
    }

    /**
     * Log files of a day (yyyyMMdd), those that exist: the day log and the exception log, then the
     * app's logs of that day (name_yyyyMMdd.log).
     */
    private static ArrayList<File> getLogFiles(String day) {
        ArrayList<File> list = new ArrayList<>();
        String path = SpcnIni.read(SpcnIni.CONFIG, SpcnIni.LOG_PATH);
        if (isNull(path) || isNull(day)) {
            return list;
        }
        for (String name : new String[]{day + LOG_EXT, day + EXCEPTION_LOG_SUFFIX + LOG_EXT}) {
            File f = new File(path, name);
            if (f.isFile()) {
                list.add(f);
            }
        }
        File[] appLogs = new File(path).listFiles((dir, name) -> name.endsWith("_" + day + LOG_EXT));
        if (appLogs != null) {
            Arrays.sort(appLogs);
            list.addAll(Arrays.asList(appLogs));
        }
        return list;
    }

    /** Text of the day's log files (yyyyMMdd), "" when there are none. */
    public static String loadLogFileText(Context context, String day) {
        StringBuilder sb = new StringBuilder();
        for (File f : getLogFiles(day)) {
            try {
                sb.append(new String(Files.readAllBytes(f.toPath()), EUC_KR));
            } catch (Exception e) {
                WriteLogException(e);
            }
        }
        return sb.toString();
    }

    /** file:// URIs of the day's log files (yyyyMMdd). */
    public static ArrayList<Uri> loadLogFileUri(Context context, String day) {
        ArrayList<Uri> uris = new ArrayList<>();
        for (File f : getLogFiles(day)) {
            uris.add(Uri.fromFile(f));
        }
        return uris;
    }
}
