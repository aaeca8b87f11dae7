package com.bravefen.o2vcat.common;

/**
 * Codes are written partly in decimal and partly in hex, so compare them by value. For example,
 * 0x190 is 400, 0x1F4 is 500 and 0x258 is 600.
 */
public class SpcnVirtualConstants {
    /**
     * These are extra keys, so sender and receiver must use the same strings.
     */
    public static final String INTENT_REQUESTER_KEY = "intentRequester_Hash";
    public static final String INTENT_PARAM_REQUESTCODE = "intentParamRequestCode";

    //SpcnVirtualUtil.AsyncTaskMsg 클래스 타입
    public static final int MSG_WHAT_RESULT_DATA = 0;
    public static final int MSG_WHAT_ALERT_MSG = 1;

    //sender로 부터 받은 타입 정의
    public static final int CARD_AUTH 		    	= 100;        	// 신용 승인
    public static final int CARD_CANCEL 	        = 101;			// 신용 취소
    public static final int CARD_AUTH_CASHIC_PREFERED 	    = 102;    // 캐시 IC 선불
    public static final int CARD_CANCEL_CASHIC_PREFERED		= 103;	// 캐시 IC 선불 취소

    public static final int CASH_AUTH       	    = 200;		// 현금 승인
    public static final int CASH_CANCEL        	    = 201;		// 현금 취소

    /**
     * 0x190 to 0x194 are 400 to 404.
     */
    public static final int CASH_IC_PURCHASE    	= 0x190;			// IC 전자 화폐(캐시비 등)
    public static final int CASH_IC_PURCHASE_REFUND	= 0x191;			// IC 전자 화폐 구매 취소(캐시비 환불등)
    public static final int CASH_IC_BALANCE_INQUIRY	= 0x192;			// IC 전자 화폐 잔액 조회
    public static final int CASH_IC_PURCHASE_RESULT_INQUIRY	= 0x193;	   // IC 전자 화폐 구매 결과 조회
    public static final int CASH_IC_REFUND_RESULT_INQUIRY	= 0x194;	   // IC 전자 환불 결과 조회

    public static final int CHECK_INQUIRY    	    = 0x1F4;			//수표 조회

    public static final int DOWNLOAD_OPENING        = 0x258;            //Download(Opening)

    /**
     * 0x133 is 307. It continues the point run of 0x12c to 0x132, which is 300 to 306, so a new
     * point code cannot take 307.
     */
    public static final int E_COUPON_INQUIRY        = 0x133;            //E-쿠폰조회

    //s포인트 처리를 위해 추가
    //sender로 부터 받은 타입 정의
    public static final int POINT_ACCUMULATE 		   	= 0x12c;    //포인트 적립
    public static final int POINT_ACCUMULATE_CANCEL 	= 0x12d;    //포인트 적립취소
    public static final int POINT_USE 		            = 0x12e;    //포인트 사용
    public static final int POINT_USE_CANCEL 	        = 0x12f;    //포인트 사용취소
    public static final int POINT_DISCOUNT 			    = 0x130;    //포인트 할인
    public static final int POINT_DISCOUNT_CANCEL 		= 0x131;    //포인트 할인취소
    public static final int POINT_INQUIRY 		        = 0x132;    //포인트 조회

    //취소재시도 처리를 위해 추가
    //sender로 부터 받은 타입 정의
    public static final int REVERSAL_CANCEL         = 0x384;    //강제 거래취소1(옛날취소)
    public static final int REVERSAL_CANCEL2        = 0x385;    //강제 거래취소2(옛날취소)
    public static final int REVERSAL_CANCEL3        = 0x387;    //강제 거래취소3(new 취소)

    //이지페이 결제추가
    public static final int EASYPAY_PAYMENT_REQ           = 0x514;
    public static final int EASYPAY_CANCEL_REQ            = 0x515;

    //제로페이 결제추가
    public static final int ZEROPAY_PAYMENT_REQ      = 0x44c;
    public static final int ZEROPAY_REFUND_REQ       = 0x44d;
    public static final int ZEROPAY_INQUIRY_REQ      = 0x44e;

    //페이스페이 결제추가
    public static final int FACEPAY_PAYMENT_REQ             = 0x516;    // 페이스페이 결제
    public static final int FACEPAY_CANCEL_REQ              = 0x517;    // 페이스페이 취소

    //IC리더 요청
    public static final int IC_READER_INIT                = 0x2bc;   //700
    public static final int IC_READER_KEY_DOWNLOAD        = 0x2bd;   //701
    public static final int IC_READER_INTEGRITY           = 0x2be;   //702
    public static final int IC_READER_STATUS              = 0x2bf;   //703
    public static final int IC_READER_SET_TIME            = 0x2c0;   //704
    public static final int IC_READER_CARD_BIN_INFO       = 0x2c1;   //705
    public static final int IC_READER_AUTO_KEY_DOWNLOAD   = 0x2c2;   //706
    public static final int IC_READER_AUTO_INTEGRITY      = 0x2c3;   //707
    public static final int IC_READER_SET_OPTION          = 0x2c4;   //708


    //RF리더 요청
    public static final int RF_READER_INIT                   = 0x320;   //800
    public static final int RF_READER_KEY_DOWNLOAD           = 0x321;   //801
    public static final int RF_READER_INTEGRITY              = 0x322;   //802
    public static final int RF_READER_STATUS                 = 0x323;   //803
    public static final int RF_READER_SET_TIME               = 0x324;   //804
    public static final int RF_READER_SAM_REGIST             = 0x325;   //805
    public static final int RF_READER_AUTO_KEY_DOWNLOAD      = 0x326;   //806

    //ADMIN 응답 추가
    public static final int QR_READER_READ_DATA     =  0x2ef; // QR 리더 읽은 데이터반환

    /**
     * PRINT_TEXT is 1000, PRINTER_SETTING is 1001 and PRINT_BYTE_ARRAY is 1002. The declaration
     * order differs from the numeric order.
     */
    public static final int PRINT_TEXT = 0x3e8; //프린트 텍스트 전송
    public static final int PRINT_BYTE_ARRAY = 0x3ea; //프린트 ByteArray 전송

    public static final int PRINTER_SETTING = 0x3e9;    //프린터 설정

    //DIALOG 응답 추가
    public static final int EVENT_TYPE_PROGRESS = 0x01;
    public static final int EVENT_TYPE_WAIT_INPUT = 0x02;

    //SDK UTIL 응답 타입
    public static final int EVENT_TYPE_GET_VERSION = 0x7d0; //SDK GET VERSION
    public static final int EVENT_TYPE_SET_IC_READER = 0x7d1; //SDK SET IC READER

    /**
     * 0x4B1 is 1201.
     */
    public static final int ACTIVITY_CASHIC_PREFERED_RESULT = 0x4B1;   //거래화면(TransCashICPreferedActivity) 결제내역 전달받음


}
