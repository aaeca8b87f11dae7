package com.bravefen.spcnandroidlib.common;

public class SpcnConstants {

    /**
     * Callback target for device operations. Only the two abstract methods must be implemented.
     * onEventDisplayTimeRemain does nothing by default, so a subclass that shows no countdown can
     * leave it out.
     */
    public abstract static class SpcnEventListener {

        //컨트롤러에서 전달하는 현재 진행상태 메시지를 수신 받는 콜백메소드
        public abstract void onEventProgressMsg( String strMsg );

        //디바이스 동작 결과를 수신 받는 콜백메소드
        //nApiId  : 연동 API ID
        //nResult : 디바이스 연동 결과
        //Object  : 디바이스 연동시 결과 데이터 ( nResult값에 따라 해당하는 객체로 형변환 )
        public abstract void onEventResultData( int nApiId, int nResult, Object objData );

        //디바이스 동작시 남은 시간을 전달 하는 콜백메소드
        public void onEventDisplayTimeRemain( int nRemainSeconds ) {}
    }

    //플랫폼 타입 체크위한 상수
    public static final int POS_TERMINAL_TYPE_NONE         = 0;    //POS단말 타입이 없을 경우
    /**
     * SpcnIni.create writes 1 as the default POS_TERMINAL_TYPE, so a fresh INI selects this
     * platform.
     */
    public static final int POS_TERMINAL_TYPE_APEXA_A1500  = 1;    //APEXA A1500 POS단말 플랫폼
    /**
     * MAX is one past the last valid type, so valid values run from NONE to MAX - 1. Raise it when
     * a type is added.
     */
    public static final int POS_TERMINAL_TYPE_MAX          = 2;    //POS단말 종류 최대 갯수

    //연결 디바이스 타입 체크위한 상수
    public static final int DEVICE_TYPE_NONE    = 0;    //디바이스 타입이 없을 경우
    public static final int DEVICE_TYPE_READER  = 1;    //카드 리더기
    public static final int DEVICE_TYPE_SIGNPAD = 2;    //서명패드
    public static final int DEVICE_TYPE_PRINTER = 3;    //영수증 프린터
    /**
     * The same rule applies here. MAX stays one past PRINTER, so a new device type would take 4
     * and MAX would move to 5.
     */
    public static final int DEVICE_TYPE_MAX     = 4;    //단말기 연결 디바이스 종류 최대 갯수

    //연결 서명패드 타입 체크위한 상수
    public static final int SIGNPAD_TYPE_NONE   = 0;    //디비이스 타입이 없을 경우
    /**
     * SpcnIni.create writes 1 as the default SIGNPAD_TYPE, so a fresh INI selects the kiosk pad.
     */
    public static final int SIGNPAD_TYPE_KIOSK  = 1;    //키오스크 서명패드
    public static final int SIGNPAD_TYPE_SERIAL = 2;    //동글방식 외부에 연결된 서명패드
    public static final int SIGNPAD_TYPE_USB    = 3;    //USB 서명패드
    /**
     * One past the last signpad type, like the other MAX values.
     */
    public static final int SIGNPAD_TYPE_MAX    = 4;    //연결 서명패드 종류 최대 갯수

    //APEXA 공통모듈 API ID 목록
    public static final int SPCN_IC_POS = 201;                //IC POS
    /**
     * These IDs are the nApiId values passed to onEventResultData. They are grouped by hundreds
     * (2xx IC POS, 3xx kiosk, 4xx IC reader, 5xx printer, 6xx signpad, 9xx settings). Every value
     * must stay unique across the whole class.
     */
    public static final int SPCN_REVERSAL = 202;              //재거래
    public static final int SPCN_KIOSK_SIGN = 301;            //서명 받기(키오스크)
    public static final int SPCN_BMP_FILE_FROM_KIOSK_SIGN = 302;    //BMP 저장된 파일에서 BIO signing value 얻기(키오스크서명)
    public static final int SPCN_KIOSK_PIN = 303 ;            //전자서명용 Modulus 및 exponent 값, 그리고 password를 이용해서 PIM Number를 암호화(키오스크)
    public static final int SPCN_KIOSK_MSG  = 304 ;           //문자전송(키오스크)
    public static final int SPCN_IC_READER_INIT = 401;                //IC리더기 초기화
    public static final int SPCN_IC_READER_SET_TIME = 402;            //IC리더기 시간설정
    public static final int SPCN_IC_READER_KEY_DOWNLOAD = 403;        //IC 돈글 키 다운로드 (키교환)
    public static final int SPCN_IC_READER_INTEGRITY = 404;           //IC 리더기 무결성
    public static final int SPCN_IC_READER_STATUS = 405;              //IC 리더기 상태정보
    public static final int SPCN_IC_READER_CARD_INFO = 406;           //IC 카드 정보얻기
    public static final int SPCN_IC_READER_CARD_ISSUER = 407;         //IC 카드 발행사정보읽기
    public static final int SPCN_IC_READER_CARD_ENCRYPT = 408;        //IC 카드 정보
    public static final int SPCN_IC_READER_GET_AUTH_INFO = 409;       //IC 터미널 인증정보 가져오기
    public static final int SPCN_IC_READER_CARD_EXHAUST = 410; 	  //IC Exhaust
    public static final int SPCN_IC_READER_CARD_EXHAUST_SET_TIME = 411;   //IC Exhaust 설정
    public static final int SPCN_QR_READER_BARCODE_INFO = 412;        //QR 리더기 바코드정보
    public static final int SPCN_IC_READER_CARD_INFO_EX = 413;        //IC 카드내역 정보얻기
    public static final int SPCN_IC_READER_SET_READER_OPTION = 414;   //IC 리더기 옵션 설정
    public static final int SPCN_IC_READER_CASHIC_READ = 415;         //캐시비 카드 조회
    public static final int SPCN_IC_READER_CASHIC_GET_ACCOUNTS = 416; //캐시비 계좌정보 가져오기
    public static final int SPCN_IC_READER_CASHIC_GET_DATA = 417;     //캐시비 SAM 을 이용해 암호돈 데이터 가져오기

    /**
     * Signpad IDs 601 to 607 cover the pad itself. IDs from 650 up are RF operations that go
     * through the signpad.
     */
    public static final int SPCN_SIGNPAD_INIT = 601;
    public static final int SPCN_SIGNPAD_SIGN = 602;
    public static final int SPCN_SIGNPAD_PIN = 603;
    public static final int SPCN_SIGNPAD_MSG = 604;
    public static final int SPCN_SIGNPAD_INFO = 605;
    public static final int SPCN_SIGNPAD_CUSTOMER_QUESTION = 606;
    public static final int SPCN_SIGNPAD_DONGLE_LOGON = 607; //서명패드 동글로그인

    /**
     * This RF block is not declared in numeric order (652 before 651, 675 before 674, 678 before
     * 677, 670 last). Check the whole 650 to 678 range before choosing a new number.
     */
    public static final int SPCN_SIGNPAD_RF_START = 650;              //서명패드 RF 통신연결하기
    public static final int SPCN_SIGNPAD_RF_PAYON_OPEN = 652;         //서명패드 RF 페이온 연결
    public static final int SPCN_SIGNPAD_RF_OPERATION = 651;          //서명패드 RF 동작
    public static final int SPCN_SIGNPAD_RF_PREPAID_CANCEL_CARDINFO = 667;//선불카드 잔액조회
    public static final int SPCN_SIGNPAD_RF_PREPAID_PRECANCEL = 668;        //선불카드 승인취소요청
    public static final int SPCN_SIGNPAD_RF_PREPAID_VOIDCASH = 669;
    public static final int SPCN_SIGNPAD_RF_PREPAID_CARDINFO = 653;         //선불카드 리더기 카드정보 조회(TM카드조회)

    public static final int SPCN_SIGNPAD_RF_COMMON_CARDINFO = 654;          //공통 리더기 카드정보 조회
    public static final int SPCN_SIGNPAD_RF_COMMON_GET_SAMID = 655;          //공통 리더기 SAM ID 조회

    public static final int SPCN_SIGNPAD_RF_GET_TRAN_INDEX = 656;   //저장된 거래 인덱스 가져오기
    public static final int SPCN_SIGNPAD_RF_GET_TRAN_ORDER = 657;   //저장된 특정 인덱스의 거래정보 가져오기
    public static final int SPCN_SIGNPAD_RF_GET_TRAN_COUNT = 658;   //저장된 거래갯수 가져오기
    public static final int SPCN_SIGNPAD_RF_GET_LAST_TRAN = 659;    //최종 거래정보 가져오기
    public static final int SPCN_SIGNPAD_RF_DELETE_TRAN = 660;      //거래정보 삭제
    public static final int SPCN_SIGNPAD_RF_PREPAID_APPROVE = 661;  //선불카드 승인요청
    public static final int SPCN_SIGNPAD_RF_PREPAID_APPROVE_RE = 662;//선불카드 승인요청 재시도전송
    public static final int SPCN_SIGNPAD_RF_PREPAID_CANCEL = 663;   //선불카드 취소요청
    public static final int SPCN_SIGNPAD_RF_PREPAID_CANCEL_START = 664;//선불카드 취소전계좌등록
    public static final int SPCN_SIGNPAD_RF_PREPAID_CANCEL_END_T = 665;//선불카드 RF 취소중 거레중지
    public static final int SPCN_SIGNPAD_RF_PREPAID_CANCEL_END_E = 666;//선불카드 RF 취소중 거레종료

    public static final int SPCN_SIGNPAD_RF_READER_INIT = 671;                //RF리더기 초기화
    public static final int SPCN_SIGNPAD_RF_READER_SET_TIME = 672;            //RF리더기 시간설정
    public static final int SPCN_SIGNPAD_RF_READER_STATUS = 673;              //RF 리더기 상태정보
    public static final int SPCN_SIGNPAD_RF_READER_CARDINFO = 675;            //RF 카드정보
    public static final int SPCN_SIGNPAD_RF_READER_INTEGRITY = 674;           //RF 무결성을 가져온다.
    public static final int SPCN_SIGNPAD_RF_EMPLOYEE_CARDINFO = 676;          //RF 사원증 정보
    public static final int SPCN_SIGNPAD_RF_READER_KEYDOWNLOAD = 678;         //RF 리더기 키 다운로드
    public static final int SPCN_SIGNPAD_RF_STORE_CARDINFO = 677;           //RF 충전 미결 조회 사원증 정보
    public static final int SPCN_SIGNPAD_RF_UPLOADTRAN = 670;

    public static final int SPCN_PRINT = 503;                         //출력

    /**
     * Settings IDs start at 902. 901 is not defined in this class.
     */
    public static final int SPCN_SET_POS_TERMINAL_TYPE = 902;        //POS단말 타입 설정
    public static final int SPCN_SET_DEVICE_TYPE = 903;              //POS단말에 연결된 디바이스 타입 설정
    public static final int SPCN_SET_IC_READER_PORT_INFO = 904;      //IC카드리서기 통신정보 설정
    public static final int SPCN_SET_SIGNPAD_PORT_INFO = 905;        //서명패드 통신정보 설정
    public static final int SPCN_SET_RF_READER_PORT_INFO = 906;      //RF리더기 통신정보 설정
    public static final int SPCN_SET_PRINTER_PORT_INFO = 907;        //영수증 프린터기 통신정보 설정

}
