package com.bravefen.o2vcat.common;

import android.Manifest;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;

import com.bravefen.o2vcat.database.SpcnDbBizUnit;
import com.bravefen.o2vcat.dialog.ProgressDialog;
import com.bravefen.spcnandroidlib.SpcnLib;
import com.bravefen.spcnandroidlib.common.SpcnIni;

import java.util.ArrayList;

/**
 * Every field here is a process-wide static. A value written by one caller is what every other
 * caller reads next, and nothing here synchronizes access.
 */
public class GlobalVariable {
    //로그 파일명
    public static String G_LogFileName = "spcn_vcat_LOG";
    public static String G_ExceptionLogFileName = "spcn_vcat_ex_LOG";

    /**
     * These flags are compile-time constants, so the compiler copies their values into every class
     * that reads them. Changing one means rebuilding those classes too.
     */
    public static final boolean IS_CHECK_ISSUER = false;  //발급자체크
    public static final boolean IS_CHECK_APK_HASH = false;   //어플 상호인증
    public static final boolean IS_CHECK_ROOTING = true; //루팅 및 개발자모드 체크

    public static final boolean IS_SECU_CERT_VERSION = false; //SSL/TLS mutual certification 사용여부

    public static final String MASTER_KEY = "YOUR_MASTER_KEY";
    public static final String WORKING_KEY = "YOUR_WORKING_KEY";
    public static final String WORKING_KEY_IDX = "83";

    /** TMS 서버 주소: 라이브러리 INI 의 CONFIG/TMS_SERVER_IP, CONFIG/TMS_SERVER_PORT 설정 (없으면 이 기기 127.0.0.1, 6001). 부를 때마다 읽는다. */
    public static String TMS_SERVER_IP() { return com.bravefen.spcnandroidlib.common.CommonUtil.getServerIp("TMS"); }
    public static final String TMS_TERM_ID = "";
    public static final String TMS_SERIAL_NUMBER = "0000000000"; //고정값(10자리)

    public static int TMS_SERVER_PORT() { return Integer.parseInt(SpcnIni.read(SpcnIni.CONFIG, "TMS_SERVER_PORT", "6001").trim()); }

    /**
     * This is null until some other code assigns it. The same holds for mSettingPreference,
     * mProgressDialog and mBizList.
     */
    public static SpcnLib mSpcnLib;

    public static final String mPosInfo = "O2VCAT";
    public static String mSwName = "SPCNRNDPOS2";
    public static String mSwVersion = "1101";

    public static SettingPreference mSettingPreference;
    public static ProgressDialog mProgressDialog;

    public static final int STYLE_NORMAL = 0;
    /**
     * The style values are separate bits and can be combined with |. For example, STYLE_BOLD |
     * STYLE_DOUBLE_FONT is 0x08 | 0x30 = 0x38, and STYLE_NORMAL sets no bits.
     */
    public static final int STYLE_BOLD = 0x08;
    public static final int STYLE_DOUBLE_HEIGHT = 0x10;
    public static final int STYLE_DOUBLE_WIDTH = 0x20;
    /**
     * 0x20 | 0x10 = 0x30, which is double width and double height together.
     */
    public static final int STYLE_DOUBLE_FONT = STYLE_DOUBLE_WIDTH | STYLE_DOUBLE_HEIGHT;

    /**
     * The alignment values are plain ordinals, not bits. Only one can apply at a time.
     */
    public static final int ALIGN_LEFT = 0;
    public static final int ALIGN_CENTER = 1;
    public static final int ALIGN_RIGHT = 2;

    public static final int PRINT_LINE_TEXT_LENGTH = 42;

    public static final char LF = '\n';

    /**
     * Each log category is told apart only by its number, so these six values must stay distinct.
     */
    public static final int LOG_STATUS_LOG = 1;    // 로그 상태 1:ON
    public static final int LOG_POS_RECV = 2;      // POS->VCAT 수신 메시지
    public static final int LOG_POS_SEND = 3;      // VCAT->POS 전송 메시지
    public static final int LOG_URL_CONN = 4;      // 접속된 URL 주소
    public static final int LOG_SOCKET_SEND = 5;   // VCAT->BS (Back Server) 전송메시지
    public static final int LOG_SOCKET_RECV = 6;   // BS->VCAT 수신메시지

    public static final int ACTIVITY_PERMISSION_RESULT = 101;

    /**
     * Results are matched by request code. Each code in the 200, 300 and 400 groups must stay
     * unique among them.
     */
    public static final int ACTIVITY_SETTING_RESULT = 200;  //설정화면(MainActivity) 설정결과 (설정후 적용버튼 클릭 시 전달받음)
    public static final int ACTIVITY_SETTING_GENERAL_RESULT = 201;  //설정화면(MainActivity) 일반설정 탭 설정결과 (설정후 적용버튼 클릭 시 전달받음)
    public static final int ACTIVITY_SETTING_ICREADER_RESULT = 202; //설정화면(MainActivity) IC리더설정 탭 설정결과 (설정후 적용버튼 클릭 시 전달받음)
    public static final int ACTIVITY_SETTING_SIGNPAD_RESULT = 203; //설정화면(MainActivity) 싸인패드설정 탭 설정결과 (설정후 적용버튼 클릭 시 전달받음)
    public static final int ACTIVITY_SETTING_RF_RESULT = 204; //설정화면(MainActivity) RF리더설정 탭 설정결과 (설정후 적용버튼 클릭 시 전달받음)
    public static final int ACTIVITY_SETTING_BARCODE_SCANNER_RESULT = 206; //설정화면(MainActivity) 바코드스캐너설정 탭 설정결과 (설정후 적용버튼 클릭 시 전달받음)
    public static final int ACTIVITY_SETTING_PRINTER_RESULT = 207; //설정화면(MainActivity) 프린터설정 탭 설정결과 (설정후 적용버튼 클릭 시 전달받음)
    public static final int ACTIVITY_SETTING_DESIGN_RESULT = 208; //설정화면(SpcnDesignMainActivity) 커스텀 디자인 설정결과 (설정후 적용버튼 클릭 시 전달받음)
    public static final int ACTIVITY_SETTING_DESIGN_MESSAGE_SETTING_RESULT = 209; //설정화면(SpcnDesignMessageActivity) 커스텀 디자인 설정결과 (설정후 적용버튼 클릭 시 전달받음)
    public static final int ACTIVITY_SETTING_DESIGN_TRAN_DIALOG_SETTING_RESULT = 210; //설정화면(SpcnDesignTranDialogActivity) 커스텀 디자인 설정결과 (설정후 적용버튼 클릭 시 전달받음)
    public static final int ACTIVITY_SETTING_DESIGN_SIGNPAD_DIALOG_SETTING_RESULT = 211; //설정화면(SpcnDesignSignpadDialogActivity) 커스텀 디자인 설정결과 (설정후 적용버튼 클릭 시 전달받음)
    public static final int ACTIVITY_SETTING_DESIGN_PIN_DIALOG_SETTING_RESULT = 212; //설정화면(SpcnDesignPinDialogActivity) 커스텀 디자인 설정결과 (설정후 적용버튼 클릭 시 전달받음)
    public static final int ACTIVITY_SETTING_ADMINISTRATOR_RESULT = 213; //관리자 설정결과

    public static final int ACTIVITY_TRAN_RESULT = 300;             //거래화면(MainActivity) 결제내역 전달받음
    public static final int ACTIVITY_TRAN_CARD_RESULT = 301;        //거래화면(TranCardActivity) 결제내역 전달받음
    public static final int ACTIVITY_TRAN_CASH_RESULT = 302;        //거래화면(TranCashActivity) 결제내역 전달받음
    public static final int ACTIVITY_TRAN_DOWNLOAD_RESULT = 303;    //거래화면(TranDownloadActivity) 다운로드 결과 전달받음
    public static final int ACTIVITY_TRAN_IC_READER_KEYDOWNLOAD_RESULT = 304;    //거래화면(ICReaderKeyDownloadActivity) KEY다운로드 결과 전달받음
    public static final int ACTIVITY_TRAN_RF_READER_KEYDOWNLOAD_RESULT = 305;    //거래화면(RFReaderKeyDownloadActivity) KEY다운로드 결과 전달받음
    public static final int ACTIVITY_TRAN_RF_READER_SAM_REGIST_RESULT = 306;    //거래화면(RFReaderSamRegistActivity) SAM등록 결과 전달받음
    public static final int ACTIVITY_TRAN_CANCEL_LIST_RESULT = 307;    //거래화면(TranCancelActivity) 결제내역 전달받음
    public static final int ACTIVITY_TRAN_SETTING_RESULT = 308;  //거래화면(TransMainActivity) 거래설정 탭 설정결과 (설정 후 적용버튼 클릭시 전달받음)
    public static final int ACTIVITY_TRAN_SETTING_TAX_RESULT = 309;  //거래화면(TransMainActivity) 세금설정 탭 설정결과 (설정 후 적용버튼 클릭시 전달받음)
    public static final int ACTIVITY_TRAN_SETTING_SERVICE_RESULT = 310;  //거래화면(TransMainActivity) 봉사료설정 탭 설정결과 (설정 후 적용버튼 클릭시 전달받음)

    public static final int ACTIVITY_SPCN_VIRTUAL_MAIN_RESULT = 400;
    public static final int ACTIVITY_SPCN_VIRTUAL_MAIN_OPERATE_SYSTEM_RESULT = 401;

    public static boolean mIsStarted = false;   //HTTP통신 서버(VCAT) 시작여부 on:true off:false

    public static final int VCAT_SERVER_START = 1; //VCAT서버 시작
    public static final int VCAT_SERVER_STOP = 2; //VCAT서버 종료

    /**
     * Unlike the constants above, these ids are not final. They can be reassigned at runtime, and
     * any comparison uses whatever value is current.
     */
    public static String URI_FUNC_ID_O2CHECK_APP = "o2check.app";  //vcat(채널서버 방식)
    public static String URI_FUNC_ID_TRAN = "tran";                        //거래요청
    public static String URI_FUNC_ID_SETTING = "setting";                  //설정요청
    public static String URI_FUNC_ID_PROCESS_STOP = "stopprocess";         //VCAT중지
    public static String URI_FUNC_ID_GET_STATUS = "getstatus";         //VCAT상태조회
    public static String URI_FUNC_ID_OPERATE_SYSTEM = "operatesystem";  //os호출 요청
    public static String URI_FUNC_ID_CUSTOM_DESIGN = "design"; //설정요청 파라메터
    public static String URI_FUNC_ID_SET_IC_READER = "set_ic_reader"; //ic리더설정 파라메터
    public static String URI_FUNC_ID_PRINT = "print"; //print 파라메터
    public static String URI_FUNC_ID_PRINT_BASE64 = "print_base64"; //print base64 파라메터
    public static String URI_FUNC_ID_TOSS_FRONTCAM_MIRRORING = "toss_frontcam_mirroring"; //toss 전면카메라 미러링 파라메터

    public static String RECV_CODE = "recv_code";
    public static String RECV_DATA = "recv_data";

    public static SQLiteDatabase spcndb = null;
    public static ArrayList<SpcnDbBizUnit> mBizList;

    public static final int VCAT_SERVER_TYPE_URI_SCHEME = 0; //vcat 서버타입 0:URI SCHEME 1:TCP/IP
    public static final int VCAT_SERVER_TYPE_TCP_IP = 1; //vcat 서버타입 0:URI SCHEME 1:TCP/IP

    //IC리더 콤보박스 구분 (화면 디자인 시 뿌려질 콤보박스 정의)
    public static final String[] COM_TYPE_LIST = {"USB", "SERIAL", "초기화"};
    /**
     * Position in the array is the combo box position. Here "초기화" is at index 3, but in
     * COM_TYPE_LIST it is at index 2, so an index must be read against the list it came from.
     */
    public static final String[] PRINTER_COM_TYPE_LIST = {"USB", "SERIAL", "TCP/IP", "초기화"};

    public static final String[] APEXA_SERIAL_PORT_LIST = {"COM1", "COM2", "COM3", "COM4", "COM5", "COM6"};
    public static final String[] APEXA_SERIAL_BAUDRATE_LIST = {"9600", "38400", "57600", "115200"};

    /**
     * reqLen and resLen give how many bytes of reqMsg and resMsg are in use. They must stay
     * between 0 and 4096.
     */
    public static int reqLen = 0;
    public static int resLen = 0;

    public static byte[] reqMsg = new byte[4096];
    public static byte[] resMsg = new byte[4096];

    /**
     * Below API 33 this returns the two external storage permissions. From API 33 on it returns an
     * empty array, never null.
     */
    public static String[] getRuntimePermissionList(){
        ArrayList<String> list = new ArrayList<>();

        if(Build.VERSION.SDK_INT < 33) { //안드로이드 13미만일경우
            list.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            list.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }

        CommonUtil.PrintLogcat("getRuntimePermissionList = " + list);

        // Passing a zero-length array gives back a String[] sized to the list. With no permissions
        // added, that is a length-0 array.
        return list.toArray(new String[0]);
    }

    /**
     * This is 8192, twice the 4096-byte size of reqMsg, resMsg and the reversal buffers.
     */
    public static int MAX_DATA_SIZE = 8192;

    public static String mReversalAuthInfo = ""; //역발사용 svc거래구분 문자열 저장 변수

    public static int mReversalReqLen = 0; //역발사용 request data 길이 저장 변수
    public static int mReversalResLen = 0; //역발사용 response data 길이 저장 변수

    /**
     * These buffers are separate from reqMsg and resMsg. Writing a new request there leaves the
     * stored reversal data unchanged.
     */
    public static byte[] mReversalReqMsg = new byte[4096]; //역발사용 request data 저장 변수
    public static byte[] mReversalResMsg = new byte[4096]; //역발사용 response data 저장 변수

    //관리자 모드 진입용 변수
    public static int mAdminClickIntervalTime = 2000;
    /**
     * This starts at 0, so the first click is measured against time zero.
     */
    public static long mAdminLastClickTime = 0;
    public static long mAdminClickCount = 0;
}
