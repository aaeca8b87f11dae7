/*
 * Builds, sends and parses the fixed 1000-character text messages exchanged over TCP with a front
 * camera device: onboarding (PING/PONG), health check (CALL/ECHO), face payment (FPRQ) and payment
 * cancel (RERQ). Each exchange is wrapped in an RxJava Single. The simple exchanges pair a request
 * builder with a response parser through executeSimpleSocketRequest, which connects, sends, reads
 * once and closes on an IO thread. The payment request instead starts screen mirroring and runs
 * its own socket read loop on a thread launched from the mirror-started callback. A device must
 * first be found through SSClient, because every socket call takes its IP address from the
 * returned FrontCamInfo, and executeFacePayFlow chains search, health check and payment in that
 * order.
 */
package com.bravefen.o2vcat.classes.tossfrontcam;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Size;

import com.bravefen.o2vcat.classes.ByteArrayWrapper;
import com.bravefen.o2vcat.classes.tms.SocketCommunication;
import com.bravefen.o2vcat.common.CommonUtil;
import com.bravefen.spcnandroidlib.common.SpcnIni;
import com.fentalio.device.ssclient.FrontCamInfo;
import com.fentalio.device.ssclient.MirrorCallback;
import com.fentalio.device.ssclient.MirrorError;
import com.fentalio.device.ssclient.MirrorOption;
import com.fentalio.device.ssclient.SSClient;

import io.reactivex.rxjava3.schedulers.Schedulers;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * 토스페이스 FrontCam 유틸리티 클래스 (Rx 방식)
 */
public class TossFrontCamUtil {
    private static final String TAG = "TossFrontCamUtil";

    // ============================================================
    // Socket 설정
    // ============================================================
    private static final int PORT_REAL             = 9000;        // 운영 포트
    /**
     * Millisecond limits. The onboarding, health-check and cancel values are passed both to the
     * socket open and to the single read of that exchange. TIMEOUT_FIND_DEVICE is the SSClient
     * serial-number search limit. TIMEOUT_ONBOARDING is also reused as the connect timeout of the
     * payment socket.
     */
    private static final int TIMEOUT_ONBOARDING    = 2000;
    private static final int TIMEOUT_FIND_DEVICE   = 5000;
    private static final int TIMEOUT_HEALTHCHECK   = 2000;
    private static final int TIMEOUT_CANCEL        = 2000;

    // ============================================================
    // TossPace 전문 상수 - 버전 정보
    // ============================================================
    private static final String SERVICE_ID = "FACEPAY";
    /**
     * Written into the 6-character version field of every request header, right after the
     * 10-character service id.
     */
    private static final String VERSION = "241001";

    // ============================================================
    // TossPace 전문 상수 - 전문 구분 (MSG_TYPE)
    // ============================================================
    private static final String MSG_TYPE_PING = "PING"; // 온보딩 요청
    private static final String MSG_TYPE_PONG = "PONG"; // 온보딩 응답
    private static final String MSG_TYPE_CALL = "CALL"; // 헬스체크 요청
    private static final String MSG_TYPE_ECHO = "ECHO"; // 헬스체크 응답
    private static final String MSG_TYPE_FPRQ = "FPRQ"; // 페이스페이 요청 [FacePay ReQuest]
    private static final String MSG_TYPE_RERQ = "RERQ"; // 페이스페이 중단 요청
    /**
     * parseFacePayResponse treats this type as a failure even when the response code field reads
     * 0000.
     */
    private static final String MSG_TYPE_ERRR = "ERRR"; // 오류 응답

    // ============================================================
    // TossPace 전문 상수 - 응답 코드 매핑
    // ============================================================
    private static final Map<String, String> RESPONSE_CODE_MAP = new HashMap<String, String>() {{
        // Of these entries, only the 7001 text is read in this class. parseFacePayResponse uses it
        // when it rewrites a 3001 reply received after a cancel. Other failures carry the device's
        // own code and message instead.
        put("0000", "성공");
        put("3000", "시간이 지나서 페이스 페이가 취소됐어요.");
        put("3001", "새로운 요청이 들어왔어요.");
        put("4000", "잘못된 요청이에요. (4000)");
        put("4003", "필수 필드가 없어서 오류가 생겼어요. (4003)");
        put("4040", "정의되지 않은 필드여서 오류가 생겼어요. (4040)");
        put("5000", "결제 중 오류가 생겼어요. (사유 : 기타 서버 오류)");
        put("5011", "결제 중 오류가 생겼어요. (사유 : 가맹점 상태 이상)");
        put("7000", "페이스 인증에 실패했어요.");
        put("7001", "페이스 페이를 취소했어요.");
        put("8000", "페이스 페이가 진행 중이에요. 잠시만 기다려주세요.");
    }};

    // ============================================================
    // 프론트캠 설정값 (점포 코드, 사업자번호, POS 코드, 타임아웃)
    // ============================================================
    private static String getTossFrontStoreCd()
    {
        // Every getter reads the INI settings on each call, so this class caches nothing. The
        // third argument is the default handed to the reader.
        return SpcnIni.read("CONFIG", "TOSS_FRONTCAM_STORECD", "00000");
    }

    private static String getTossFrontBusinessNo() {

        return SpcnIni.read("CONFIG", "TOSS_FRONTCAM_BUSINESSNO", "0000000000");
    }

    private static String getTossFrontPosCd() {

        return SpcnIni.read("CONFIG", "TOSS_FRONTCAM_POSCD", "00");
    }

    private static String getTranTimeoutSecond() {
        // Holds seconds, not milliseconds. requestFacePayRx multiplies the parsed value by 1000,
        // so the default "30" becomes a 30000 ms limit for each read and for the total waiting
        // time. A non-numeric value makes Integer.parseInt throw inside the payment Single.
        return SpcnIni.read("CONFIG", "IC_TIMEOUT", "30");
    }

    // ============================================================
    // 데이터 클래스 정의
    // ============================================================

    /**
     * 온보딩 결과 데이터 클래스
     */
    public static class OnboardingResult {
        /**
         * Filled by parseOnboardingResponse from the PONG data area. The OS, app and firmware
         * versions are 12 characters each starting at offset 300, the serial number is 20
         * characters at 336, and hasPublicKey is true only when offset 356 holds "1".
         */
        public String osVersion;         // OS 버전
        public String appVersion;        // 앱 버전
        public String firmwareVersion;   // 펌웨어 버전
        public String serialNumber;      // 시리얼번호
        public boolean hasPublicKey;     // 공개키 여부

        public OnboardingResult(String osVersion, String appVersion, String firmwareVersion,
                               String serialNumber, boolean hasPublicKey) {
            this.osVersion = osVersion;
            this.appVersion = appVersion;
            this.firmwareVersion = firmwareVersion;
            this.serialNumber = serialNumber;
            this.hasPublicKey = hasPublicKey;
        }
    }

    /**
     * 전문 생성 함수형 인터페이스
     */
    @FunctionalInterface
    private interface RequestBuilder {
        /**
         * executeSimpleSocketRequest calls this only after the socket has connected, so the
         * timestamp in the message id reflects the send time. Any exception thrown here reaches
         * the subscriber as an EXCEPTION error.
         */
        byte[] build() throws Exception;
    }
    @FunctionalInterface
    private interface ResponseParser<T> {
        /**
         * Receives the raw receive buffer. A TossFrontCamException thrown here passes through
         * executeSimpleSocketRequest unchanged, so its code and message reach the subscriber.
         */
        T parse(byte[] buffer) throws TossFrontCamException;
    }

    // ============================================================
    // 전문 생성 메서드들
    // ============================================================

    private static String generateMsgId() {
        // The id is a 14-digit local timestamp to the second, then the store code padded to 5 and
        // the POS code padded to 2. With the defaults "00000" and "00" that is 21 characters,
        // which the header then pads into its 25-character field. Two messages built within the
        // same second for the same store and POS get the same id.
        String storeCd = getTossFrontStoreCd();
        String posCd = getTossFrontPosCd();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
        String timestamp = sdf.format(new Date());
        String storePadded = padAlphanumeric(storeCd, 5);
        String posPadded   = padAlphanumeric(posCd,   2);
        return timestamp + storePadded + posPadded;
    }

    /**
     * 온보딩 요청 전문 생성 (PING)
     *
     * @return 온보딩 요청 전문
     */
    private static byte[] buildOnboardingRequest() throws Exception {
        // PING carries only the identity fields of the header; the store code, business number,
        // response fields and data area are left empty and padded. The widths
        // 4+10+6+25+4+12+10+4+200+25+700 add up to the 1000 stated in the length field.
        String msgId = generateMsgId();

        // 전문 생성
        StringBuilder sb = new StringBuilder();
        // The length field is the literal "1000", not a computed size, so any change to the field
        // widths below must keep their sum at 1000.
        sb.append(padAlphanumeric("1000", 4));                   // 전문 사이즈 (4)
        sb.append(padAlphanumeric(SERVICE_ID, 10));              // 서비스 식별자 (10)
        sb.append(padAlphanumeric(VERSION, 6));                  // 버전 (6)
        sb.append(padAlphanumeric(msgId, 25));                   // 전문 관리 번호 (25)
        sb.append(padAlphanumeric(MSG_TYPE_PING, 4));            // 전문 구분 (4)
        sb.append(padAlphanumeric("", 12));                      // 점포 코드 (12)
        sb.append(padAlphanumeric("", 10));                      // 사업자번호 (10)
        sb.append(padAlphanumeric("", 4));                       // 응답 코드 (4)
        sb.append(padAlphanumeric("", 200));                     // 응답 메시지 (200)
        sb.append(padAlphanumeric("", 25));                      // 예비필드 (25)
        sb.append(padAlphanumeric("", 700));                     // 데이터 영역 (700)

        // EUC-KR encodes ASCII characters as one byte each, so for ASCII content the byte offsets
        // the parsers read match the character widths used here.
        byte[] messageBytes = sb.toString().getBytes("EUC-KR");

        // 전문 구조 로깅
        logMessageStructure("[온보딩] PING 요청", messageBytes, new String[][]{
            {"0-3",   "전문 길이",         "1000"},
            {"4-13",  "서비스 식별자",   SERVICE_ID},
            {"14-19", "버전",           VERSION},
            {"20-44", "전문 관리 번호",   msgId},
            {"45-48", "전문 구분",       MSG_TYPE_PING},
            {"49-60", "점포 코드",       "(없음)"},
            {"61-70", "사업자번호",      "(없음)"},
            {"71-74", "응답 코드",       "(없음)"},
            {"75-274", "응답 메시지",    "(없음)"},
            {"275-299", "예비 필드",    "(없음)"},
            {"300-999", "데이터 영역",  "(없음)"}
        });

        return messageBytes;
    }

    /**
     * 헬스체크 요청 전문 생성 (CALL)
     *
     * @return 헬스체크 요청 전문
     */
    private static byte[] buildHealthCheckRequest() throws Exception {
        // Same layout as PING; only the message type differs (CALL). The health check passes only
        // when the device answers with an ECHO message and code 0000.
        String msgId = generateMsgId();

        // 전문 생성
        StringBuilder sb = new StringBuilder();
        sb.append(padAlphanumeric("1000", 4));                   // 전문 사이즈 (4)
        sb.append(padAlphanumeric(SERVICE_ID, 10));              // 서비스 식별자 (10)
        sb.append(padAlphanumeric(VERSION, 6));                  // 버전 (6)
        sb.append(padAlphanumeric(msgId, 25));                   // 전문 관리 번호 (25)
        sb.append(padAlphanumeric(MSG_TYPE_CALL, 4));            // 전문 구분 (4)
        sb.append(padAlphanumeric("", 12));                      // 점포 코드 (12)
        sb.append(padAlphanumeric("", 10));                      // 사업자번호 (10)
        sb.append(padAlphanumeric("", 4));                       // 응답 코드 (4)
        sb.append(padAlphanumeric("", 200));                     // 응답 메시지 (200)
        sb.append(padAlphanumeric("", 25));                      // 예비 필드 25바이트 (25)
        sb.append(padAlphanumeric("", 700));                     // 데이터 영역 700바이트 (700)

        byte[] messageBytes = sb.toString().getBytes("EUC-KR");

        // 전문 구조 로깅
        logMessageStructure("[헬스체크] CALL 요청", messageBytes, new String[][]{
            {"0-3",   "전문 길이",         "1000"},
            {"4-13",  "서비스 식별자",   SERVICE_ID},
            {"14-19", "버전",           VERSION},
            {"20-44", "전문 관리 번호",   msgId},
            {"45-48", "전문 구분",       MSG_TYPE_CALL},
            {"49-60", "점포 코드",       "(없음)"},
            {"61-70", "사업자번호",      "(없음)"},
            {"71-74", "응답 코드",       "(없음)"},
            {"75-274", "응답 메시지",    "(없음)"},
            {"275-299", "예비 필드",    "(없음)"},
            {"300-999", "데이터 영역",  "(없음)"}
        });

        return messageBytes;
    }

    /**
     * 페이스페이 결제 요청 전문 생성 (FPRQ)
     *
     * @param totalAmount    결제 금액
     * @param productCount   결제 상품 수
     * @param productInfo    결제 상품 정보
     * @return 페이스페이 결제 요청 전문
     */
    private static byte[] buildFacePayRequest(int totalAmount, String productCount, String productInfo) throws Exception {
        // The header is as in the other requests but carries the configured store code and
        // business number. After it comes a 700-character payment area: a 12-digit zero-padded
        // amount at 300, an empty 24-character token slot at 312 that the reply fills, a
        // 2-character product count at 336 and 662 characters of product info at 338.
        StringBuilder sb = new StringBuilder();
        // Despite its name, this is the full message id (timestamp plus store and POS), not just a
        // time.
        String tranTime = generateMsgId();
        String storeCd = getTossFrontStoreCd();
        String businessNo = getTossFrontBusinessNo();

        // For example, 15000 becomes "000000015000". A value with more than 12 digits keeps only
        // its first 12 characters.
        String amountStr = padNumeric(totalAmount, 12);

        sb.append(padAlphanumeric("1000", 4));                   // 전문 사이즈
        sb.append(padAlphanumeric(SERVICE_ID, 10));              // 서비스 식별자
        sb.append(padAlphanumeric(VERSION, 6));                  // 버전
        sb.append(padAlphanumeric(tranTime, 25));                // 전문 관리 번호
        sb.append(padAlphanumeric(MSG_TYPE_FPRQ, 4));            // 전문 구분: FPRQ
        sb.append(padAlphanumeric(storeCd, 12));                 // 점포 코드
        sb.append(padAlphanumeric(businessNo, 10));              // 사업자번호
        sb.append(padAlphanumeric("", 4));                       // 응답 코드
        sb.append(padAlphanumeric("", 200));                     // 응답 메시지
        sb.append(padAlphanumeric("", 25));                      // 예비필드
        sb.append(padAlphanumeric(amountStr, 12));               // 승인 요청 금액
        sb.append(padAlphanumeric("", 24));                      // TossPayToken
        sb.append(padAlphanumeric(productCount, 2));             // 결제 상품 수
        // A null productInfo is sent as an empty padded field; the log below shows "(없음)" for it.
        sb.append(padAlphanumeric(productInfo != null ? productInfo : "", 662));  // 결제 상품 정보

        byte[] messageBytes = sb.toString().getBytes("EUC-KR");

        // 전문 구조 로깅
        logMessageStructure("[페이스페이] FPRQ 요청", messageBytes, new String[][]{
            {"0-3",   "전문 길이",         "1000"},
            {"4-13",  "서비스 식별자",   SERVICE_ID},
            {"14-19", "버전",           VERSION},
            {"20-44", "전문 관리 번호",   tranTime},
            {"45-48", "전문 구분",       MSG_TYPE_FPRQ},
            {"49-60", "점포 코드",       storeCd},
            {"61-70", "사업자번호",      businessNo},
            {"71-74", "응답 코드",       "(없음)"},
            {"75-274", "응답 메시지",    "(없음)"},
            {"275-299", "예비 필드",    "(없음)"},
            {"300-311", "승인 요청 금액", String.valueOf(totalAmount)},
            {"312-335", "TossPayToken", "(없음)"},
            {"336-337", "결제 상품 수",  productCount},
            {"338-999", "결제 상품 정보", productInfo != null ? productInfo : "(없음)"}
        });

        return messageBytes;
    }

    /**
     * 페이스페이 중단 요청 전문 생성 (RERQ)
     *
     * @return 페이스페이 중단 요청 전문
     */
    private static byte[] buildCancelFacePayRequest() throws Exception {
        // RERQ
        String msgId = generateMsgId();
        // Unlike PING and CALL, the cancel message fills in the store code and business number.
        // Its reserve field is a single 225-character block where the other requests have a
        // 200-character message and a 25-character reserve, so the total stays 1000.
        String storeCd = getTossFrontStoreCd();
        String businessNo = getTossFrontBusinessNo();
        // 전문 생성
        StringBuilder sb = new StringBuilder();
        sb.append(padAlphanumeric("1000", 4));                   // 전문 사이즈 (4)
        sb.append(padAlphanumeric(SERVICE_ID, 10));              // 서비스 식별자 (10)
        sb.append(padAlphanumeric(VERSION, 6));                  // 버전 (6)
        sb.append(padAlphanumeric(msgId, 25));                   // 전문 관리 번호 (25)
        sb.append(padAlphanumeric(MSG_TYPE_RERQ, 4));            // 전문 구분 (4)
        sb.append(padAlphanumeric(storeCd, 12));                       // 점포 코드 (12)
        sb.append(padAlphanumeric(businessNo, 10));                      // 사업자번호 (10)
        sb.append(padAlphanumeric("", 4));                       // 응답 코드 (4)
        sb.append(padAlphanumeric("", 225));                     // 예비필드 (225)
        sb.append(padAlphanumeric("", 700));                     // 데이터 영역 (700)

        byte[] messageBytes = sb.toString().getBytes("EUC-KR");

        // 전문 구조 로깅
        logMessageStructure("[페이스페이중단] RERQ 요청", messageBytes, new String[][]{
            {"0-3",   "전문 길이",         "1000"},
            {"4-13",  "서비스 식별자",   SERVICE_ID},
            {"14-19", "버전",           VERSION},
            {"20-44", "전문 관리 번호",   msgId},
            {"45-48", "전문 구분",       MSG_TYPE_RERQ},
            {"49-60", "점포 코드",       storeCd},
            {"61-70", "사업자번호",      businessNo},
            {"71-74", "응답 코드",       "(없음)"},
            {"75-299", "예비 필드",    "(없음)"},
            {"300-999", "데이터 영역",  "(없음)"}
        });

        return messageBytes;
    }

    // ============================================================
    // 응답 파싱 메서드들
    // ============================================================

    /**
     * 온보딩 응답 전문 파싱 (PONG)
     *
     * @param buffer 수신한 전문 데이터
     * @return 온보딩 결과
     */
    private static OnboardingResult parseOnboardingResponse(byte[] buffer) throws TossFrontCamException {
        // Every field is extracted before validation, so the log shows the whole reply even when
        // it is rejected. A type other than PONG gives INVALID_MSG. A code other than 0000 throws
        // with the device's own code and message.
        try {
            Log.d(TAG, "[온보딩] PONG 응답 파싱 시작");

            // 메시지 타입 확인 (45~48)
            String msgType = extractField(buffer, 45, 49);
            // 응답코드 확인 (71~74)
            String responseCode = extractField(buffer, 71, 75);
            // 응답 메시지 (75~274)
            String responseMessage = extractField(buffer, 75, 275);

            // 데이터 영역 필드 추출
            String osVersion = extractField(buffer, 300, 312);
            String appVersion = extractField(buffer, 312, 324);
            String firmwareVersion = extractField(buffer, 324, 336);
            String serialNumber = extractField(buffer, 336, 356);
            String hasPublicKey = extractField(buffer, 356, 357);

            // 전문 구조 로깅
            logMessageStructure("[온보딩] PONG 응답", buffer, new String[][]{
                {"45-48", "전문 구분",     msgType},
                {"71-74", "응답 코드",      responseCode},
                {"75-274", "응답 메시지",   responseMessage},
                {"300-311", "OS 버전",      osVersion},
                {"312-323", "앱 버전",      appVersion},
                {"324-335", "펌웨어 버전", firmwareVersion},
                {"336-355", "시리얼번호",  serialNumber},
                {"356-356", "공개키 여부", hasPublicKey}
            });

            if (!MSG_TYPE_PONG.equals(msgType)) {
                Log.e(TAG, "[온보딩] ERROR: INVALID_MSG - PONG이 아닌 " + msgType + " 수신");
                throw new TossFrontCamException("INVALID_MSG", "잘못된 응답 전문입니다.");
            }

            if (!"0000".equals(responseCode)) {
                Log.e(TAG, "[온보딩] ERROR: " + responseCode + " - " + responseMessage);
                throw new TossFrontCamException(responseCode, responseMessage);
            }

            Log.d(TAG, "[온보딩] 응답 파싱 완료");
            // Only the exact string "1" at offset 356 counts as having a public key; a blank or
            // any other value gives false.
            return new OnboardingResult(osVersion, appVersion, firmwareVersion, serialNumber, "1".equals(hasPublicKey));

        } catch (TossFrontCamException e) {
            // Rethrown as is, so that the catch below wraps only unexpected failures into
            // PARSE_ERROR, such as a reply shorter than offset 300.
            throw e;
        } catch (Exception e) {
            Log.e(TAG, "[온보딩] ERROR: PARSE_ERROR - " + e.getMessage());
            Log.e(TAG, "[온보딩] 스택 트레이스: ", e);
            throw new TossFrontCamException("PARSE_ERROR", "응답 파싱 실패: " + e.getMessage());
        }
    }

    /**
     * 헬스체크 응답 전문 파싱 (ECHO)
     *
     * @param buffer 수신한 전문 데이터
     * @return 헬스체크 결과 (성공/실패)
     */
    private static Boolean parseHealthCheckResponse(byte[] buffer) throws TossFrontCamException {
        // Same header checks as the PONG parser, but there is no data area to read. Success is
        // signalled by returning true; every failure is thrown.
        try {
            Log.d(TAG, "[헬스체크] ECHO 응답 파싱 시작");

            // 메시지 타입 확인 (45~48)
            String msgType = extractField(buffer, 45, 49);
            // 응답코드 확인 (71~74)
            String responseCode = extractField(buffer, 71, 75);
            // 응답 메시지 (75~274)
            String responseMessage = extractField(buffer, 75, 275);

            // 전문 구조 로깅
            logMessageStructure("[헬스체크] ECHO 응답", buffer, new String[][]{
                {"45-48", "전문 구분", msgType},
                {"71-74", "응답 코드", responseCode},
                {"75-274", "응답 메시지", responseMessage}
            });

            // A reply of any other type fails as INVALID_MSG before its response code is looked
            // at.
            if (!MSG_TYPE_ECHO.equals(msgType)) {
                Log.e(TAG, "[헬스체크] ERROR: INVALID_MSG - ECHO가 아닌 " + msgType + " 수신");
                throw new TossFrontCamException("INVALID_MSG", "잘못된 응답 전문입니다.");
            }

            if (!"0000".equals(responseCode)) {
                Log.e(TAG, "[헬스체크] ERROR: " + responseCode + " - " + responseMessage);
                throw new TossFrontCamException(responseCode, responseMessage);
            }

            Log.d(TAG, "[헬스체크] 응답 파싱 완료");
            return true;

        } catch (TossFrontCamException e) {
            throw e;
        } catch (Exception e) {
            Log.e(TAG, "[헬스체크] ERROR: PARSE_ERROR - " + e.getMessage());
            Log.e(TAG, "[헬스체크] 스택 트레이스: ", e);
            throw new TossFrontCamException("PARSE_ERROR", "응답 파싱 실패: " + e.getMessage());
        }
    }

    /**
     * 페이스페이 응답 전문 파싱 (FPRS)
     *
     * @param buffer 수신한 전문 데이터
     * @return TossPayToken
     */
    private static String parseFacePayResponse(byte[] buffer, boolean isCancelExecuted) throws TossFrontCamException {
        // Fails when the type is ERRR or the code is not 0000. Any other message type with code
        // 0000 is accepted and its token field is returned.
        try {
            Log.d(TAG, "[페이스페이] FPRS 응답 파싱 시작");

            // 메시지 타입 확인 (45~48)
            String msgType = extractField(buffer, 45, 49);
            // 응답코드 확인 (71~74)
            String responseCode = extractField(buffer, 71, 75);
            // 응답 메시지 (75~274)
            String responseMessage = extractField(buffer, 75, 275);
            // 응답 내용 (312~335) - TossPayToken
            String tossPayToken = extractField(buffer, 312, 336);

            // 전문 구조 로깅
            logMessageStructure("[페이스페이] FPRS 응답", buffer, new String[][]{
                {"45-48", "전문 구분", msgType},
                {"71-74", "응답 코드", responseCode},
                {"75-274", "응답 메시지", responseMessage},
                {"312-335", "TossPayToken", tossPayToken}
            });

            // ERRR(오류 응답) 확인
            if (MSG_TYPE_ERRR.equals(msgType) || !"0000".equals(responseCode)) {
                Log.e(TAG, "[페이스페이] ERROR: " + responseCode + " - " + responseMessage);
                
                String finalErrorCode = responseCode;
                String finalErrorMessage = responseMessage;
                
                // Example: the user stops mirroring while the payment is pending, so
                // onMirrorStopped sends RERQ and sets the cancel flag, and the device answers the
                // payment with 3001. The caller then sees 7001 with the user-cancel text instead
                // of the new-request text.
                if(isCancelExecuted && "3001".equals(responseCode)) {
                    // 취소 요청 후 받은 3001 응답은 사용자 취소(7001)로 처리
                    finalErrorCode = "7001";
                    finalErrorMessage = RESPONSE_CODE_MAP.get("7001");
                }

                throw new TossFrontCamException(finalErrorCode, finalErrorMessage);
            }

            // 성공: TossPayToken 추출
            Log.d(TAG, "[페이스페이] TossPayToken 추출: " + tossPayToken);
            Log.d(TAG, "[페이스페이] 응답 파싱 완료");
            // The token is trimmed, so a blank token field with code 0000 comes back as an empty
            // string.
            return tossPayToken;

        } catch (TossFrontCamException e) {
            throw e;
        } catch (Exception e) {
            Log.e(TAG, "[페이스페이] ERROR: PARSE_ERROR - " + e.getMessage());
            Log.e(TAG, "[페이스페이] 스택 트레이스: ", e);
            throw new TossFrontCamException("PARSE_ERROR", "응답 파싱 실패: " + e.getMessage());
        }
    }

    /**
     * 페이스페이 중단 응답 전문 파싱 (RERS)
     *
     * @param buffer 수신한 전문 데이터
     * @return 성공 여부
     */
    private static Boolean parseCancelFacePayResponse(byte[] buffer) throws TossFrontCamException {
        // Checks only the response code, not the message type. The failure message is taken from
        // the 225-character reserve field, because RERQ/RERS have no separate message field.
        try {
            Log.d(TAG, "[페이스페이중단] RERS 응답 파싱 시작");

            // 전문 구분 (45~48)
            String msgType = extractField(buffer, 45, 49);

            // 응답코드 (71~74)
            String responseCode = extractField(buffer, 71, 75);

            // 상세 응답 메시지 (75~299, 225바이트)
            String reserveField = extractField(buffer, 75, 300);

            // 전문 구조 로깅
            logMessageStructure("[페이스페이중단] RERS 응답", buffer, new String[][]{
                {"45-48", "전문 구분", msgType},
                {"71-74", "응답 코드", responseCode},
                {"75-299", "예비 필드", reserveField}
            });

            // 응답 코드 확인
            if (!"0000".equals(responseCode)) {
                // The device's code is kept as the exception code, so callers can tell a device
                // refusal apart from CONN_FAIL or TIMEOUT.
                Log.e(TAG, "[페이스페이중단] 응답 코드 오류: " + responseCode + " - " + reserveField);
                throw new TossFrontCamException(responseCode, reserveField);
            }

            Log.d(TAG, "[페이스페이중단] 파싱 완료 - 성공");
            return true;

        } catch (TossFrontCamException e) {
            throw e;
        } catch (Exception e) {
            Log.e(TAG, "[페이스페이중단] ERROR: PARSE_ERROR - " + e.getMessage());
            throw new TossFrontCamException("PARSE_ERROR", "응답 파싱 중 오류: " + e.getMessage());
        }
    }

    // ============================================================
    // 유틸리티 메서드들
    // ============================================================

    /**
     * 응답 필드 추출 유틸리티 메서드
     *
     * @param buffer 응답 전문 버퍼
     * @param startIdx 시작 인덱스 (포함)
     * @param endIdx 끝 인덱스 (제외)
     * @return 추출된 필드 값 (공백 제거된 문자열)
     */
    private static String extractField(byte[] buffer, int startIdx, int endIdx) throws Exception {
        // copyOfRange fills positions past the end of the buffer with zero bytes, and trim()
        // strips them, so a short reply yields empty fields instead of failing. Only a start index
        // beyond the buffer length throws here.
        byte[] fieldBytes = Arrays.copyOfRange(buffer, startIdx, endIdx);
        // trim() also removes the padding spaces, so fields compare equal to codes such as "0000"
        // and type names without their padding.
        return new String(fieldBytes, "EUC-KR").trim();
    }

    /**
     * 페이스페이 전체 플로우 실행 (프론트캠 검색 → 헬스체크 → 요청)
     *
     * @param context Context
     * @param serialNumber 프론트캠 시리얼번호
     * @param totalAmount 결제 금액
     * @param productCount 상품 수
     * @param productInfo 상품 정보
     * @return TossPayToken
     */
    public static io.reactivex.rxjava3.core.Single<String> executeFacePayFlow(
            Context context,
            String serialNumber,
            int totalAmount,
            String productCount,
            String productInfo) {

        // Each step starts only after the previous one succeeds. A search miss, a failed health
        // check or a payment error ends the chain with that step's TossFrontCamException. map(ok
        // -> info) carries the found device forward past the Boolean result of the health check.
        return findFrontCamInfoWithSerialRx(context, serialNumber)
            .doOnSuccess(info -> Log.d(TAG, "프론트캠 검색 완료: " + info.getSerialNumber()))
            .flatMap(info -> doHealthCheckRx(info)
                .doOnSuccess(ok -> Log.d(TAG, "헬스체크 완료"))
                .map(ok -> info))
            .flatMap(info -> {
                Log.d(TAG, "페이스페이 요청 시작 - 금액: " + totalAmount);
                return requestFacePayRx(context, info, totalAmount, productCount, productInfo);
            })
            .doOnSuccess(token -> Log.d(TAG, "페이스페이 성공: 토큰 수신"));
    }

    public static io.reactivex.rxjava3.core.Single<FrontCamInfo> excuteMirroring(
            Context context,
            String serialNumber) {

        // Same search and health check as the payment flow, then mirroring starts with the default
        // callback, which only logs and shows a dialog on failure. A search or health-check error
        // also shows a dialog. The emitted FrontCamInfo lets the caller address the device later.
        return findFrontCamInfoWithSerialRx(context, serialNumber)
            .doOnSuccess(info -> Log.d(TAG, "프론트캠 검색 완료: " + info.getSerialNumber()))
            .flatMap(info -> doHealthCheckRx(info)
                .doOnSuccess(ok -> Log.d(TAG, "헬스체크 완료"))
                .map(ok -> info))
            .doOnSuccess(info -> startMirroring(context, info, null))
            .doOnError(e -> CommonUtil.showAlertDialog(context, "미러링 실패", e.getMessage()));
    }

    /**
     * 화면 크기 조회
     */
    private static Size getScreenSize( Context context) {
        // Reads the full display size in pixels from the resources of the given context. The
        // result is passed to MirrorOption when mirroring starts.
        try {
            DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
            int width = displayMetrics.widthPixels;
            int height = displayMetrics.heightPixels;
            Log.d(TAG, "[Display] Screen size: " + width + " x " + height +
                  " (density: " + displayMetrics.density + ")");
            return new Size(width, height);
        } catch (Exception e) {
            Log.e(TAG, "[Display] 오류: 화면 크기 조회 실패 - " + e.getMessage());
            // Fallback portrait size used when the display metrics cannot be read, so mirroring
            // still receives a size.
            return new Size(1080, 1920);
        }
    }

    /**
     * 포트 반환
     */
    private static int getPort() {
        // Every socket call takes its port from here, so all message types share one port.
        return PORT_REAL;
    }

    /**
     * Left-pads with '0' to the given length. Example: value 7 with length 12 gives eleven zeros
     * then "7". When the digits already reach the length, the leading characters are kept and the
     * rest is cut off.
     */
    private static String padNumeric(int value, int length) {
        String str = String.valueOf(value);
        if (str.length() >= length) {
            return str.substring(0, length);
        }
        StringBuilder sb = new StringBuilder();
        while (sb.length() + str.length() < length) {
            sb.append('0');
        }
        sb.append(str);
        return sb.toString();
    }

    /**
     * 전문 구조 로깅 유틸리티 메서드
     *
     * @param title 전문 제목 ("온보딩 PING 요청", "온보딩 PONG 응답" 등)
     * @param buffer 전문 버퍼 데이터
     * @param fields 필드 정의 배열 [[offset, fieldName, value], [offset, fieldName, value], ...]
     */
    private static void logMessageStructure(String title, byte[] buffer, String[][] fields) {
        // Debug-only helper. Each row of fields must hold offset, name and value. Any failure,
        // such as a row with fewer entries, is caught and logged, so logging can never stop a
        // message from being sent or parsed.
        try {
            Log.d(TAG, "┌─ " + title + " (총 " + buffer.length + " bytes)");
            Log.d(TAG, "├─ 필드 구조:");

            for (String[] field : fields) {
                String offset = field[0];
                String fieldName = field[1];
                String value = field[2];

                // 값이 길면 일부만 표시 (최대 50자)
                String displayValue = value;
                // Example: a 662-character product info string is shown as its first 47 characters
                // plus "...", 50 in all. A null value is printed as "null".
                if (displayValue != null && displayValue.length() > 50) {
                    displayValue = displayValue.substring(0, 47) + "...";
                }

                Log.d(TAG, String.format("│  [%s] %-20s = %s", offset, fieldName, displayValue));
            }

            Log.d(TAG, "└─ 전문 구조 로깅 완료");
        } catch (Exception e) {
            Log.e(TAG, "전문 구조 로깅 중 오류: " + e.getMessage());
        }
    }

    /**
     * 문자열을 지정 길이로 오른쪽 패딩
     */
    private static String padAlphanumeric(String str, int length) {
        // Every fixed-width field in the builders goes through here, so the 1000-character layout
        // and all parser offsets depend on padRight producing exactly the requested width.
        return CommonUtil.padRight(str, length);
    }

    /**
     * Socket 통신을 위한 간단한 요청 실행 (전문 빌더/파서 기반)
     */
    private static <T> io.reactivex.rxjava3.core.Single<T> executeSimpleSocketRequest(
            String requestType,
            FrontCamInfo frontCamInfo,
            RequestBuilder requestBuilder,
            ResponseParser<T> responseParser,
            int timeout) {

        // fromCallable runs the whole exchange lazily on an IO thread for each subscription, and
        // the result is delivered on the Android main thread. Each call uses its own
        // SocketCommunication, so concurrent requests do not share a connection.
        return io.reactivex.rxjava3.core.Single.fromCallable(() -> {
            String ipAddress = frontCamInfo.getIpAddress();
            int port = getPort();

            Log.d(TAG, "[" + requestType + "] 시작 - IP: " + ipAddress);

            SocketCommunication socketCommunication = new SocketCommunication();

            try {
                // 1. 소켓 연결
                Log.d(TAG, "[" + requestType + "] 소켓 연결 시도 중");
                // A status of 0 is the only one treated as a connected socket; every other value
                // fails as CONN_FAIL before the request is built.
                int sockStatus = socketCommunication.open(ipAddress, port, timeout);

                if (sockStatus != 0) {
                    throw new TossFrontCamException("CONN_FAIL", "소켓 연결 실패");
                }
                Log.d(TAG, "[" + requestType + "] 소켓 연결 성공 " + ipAddress + ":" + port);

                // 2. 전문 전송
                byte[] requestBytes = requestBuilder.build();
                Log.d(TAG, "[" + requestType + "] 요청 전송 - " + requestBytes.length + " bytes");

                int writeStatus = socketCommunication.write(requestBytes);
                if (writeStatus != 0) {
                    throw new TossFrontCamException("SEND_FAIL", "전문 전송 실패");
                }
                Log.d(TAG, "[" + requestType + "] 전송 완료, 응답 대기 중 (timeout=" + timeout + "ms)");

                // 3. 응답 수신
                ByteArrayWrapper receiveBuffer = new ByteArrayWrapper();
                int recvLength = socketCommunication.readWithTimeout(timeout, receiveBuffer);

                // -2 is reported separately as TIMEOUT; any other negative result becomes
                // RECV_FAIL.
                if (recvLength == -2) {
                    throw new TossFrontCamException("TIMEOUT", "응답 타임아웃");
                }
                if (recvLength < 0) {
                    Log.e(TAG, "[" + requestType + "] 오류: 수신 실패 (ret=" + recvLength + ")");
                    throw new TossFrontCamException("RECV_FAIL", "응답 수신 실패");
                }
                Log.d(TAG, "[" + requestType + "] 응답 수신 - " + recvLength + " bytes");

                // 4. 응답 파싱
                Log.d(TAG, "[" + requestType + "] 응답 파싱 중");
                // The whole receive buffer is handed to the parser, not just recvLength bytes. The
                // parsers read fixed offsets, and extractField tolerates a buffer shorter than the
                // requested field.
                return responseParser.parse(receiveBuffer.bytes);

            } catch (TossFrontCamException e) {
                // Rethrown unchanged, so specific codes such as CONN_FAIL or the device's own
                // response code are not overwritten by EXCEPTION below.
                throw e;
            } catch (Exception e) {
                Log.e(TAG, "[" + requestType + "] 오류: 예외 발생 - " + e.getMessage());
                throw new TossFrontCamException("EXCEPTION", e.getMessage());
            } finally {
                // Runs on every path, success or failure, so each request closes its socket before
                // the Single finishes.
                socketCommunication.close();
            }

        })
        .subscribeOn(io.reactivex.rxjava3.schedulers.Schedulers.io())
        .observeOn(io.reactivex.rxjava3.android.schedulers.AndroidSchedulers.mainThread());
    }

    // ============================================================
    // 메인 퍼블릭 API
    // ============================================================

    /**
     * 프론트캠 검색 (Rx 버전)
     */
    public static io.reactivex.rxjava3.core.Single<FrontCamInfo[]> findFrontCamDevicesRx(Context context, int timeout) {
        // Wraps the SSClient callback search. A null or empty result becomes a NOT_FOUND error
        // instead of an empty array, so subscribers can rely on at least one device on success.
        return io.reactivex.rxjava3.core.Single.<FrontCamInfo[]>create(emitter -> {
            SSClient.INSTANCE.findFrontCamDevices(context, timeout, devices -> {
                if (devices == null || devices.length == 0) {
                    emitter.onError(new TossFrontCamException("NOT_FOUND", "프론트캠을 찾을 수 없습니다"));
                } else {
                    emitter.onSuccess(devices);
                }
            });
        })
        .subscribeOn(io.reactivex.rxjava3.schedulers.Schedulers.io())
        .observeOn(io.reactivex.rxjava3.android.schedulers.AndroidSchedulers.mainThread());
    }

    /**
     * 프론트캠 검색 with 시리얼번호 (Rx 버전)
     */
    public static io.reactivex.rxjava3.core.Single<FrontCamInfo> findFrontCamInfoWithSerialRx(
            Context context,
            String serialNumber) {

        // Same idea as the multi-device search but for a single serial number, with the fixed 5000
        // ms search limit. There is no observeOn, so the result is delivered on whatever thread
        // SSClient invokes the callback from.
        return io.reactivex.rxjava3.core.Single.<FrontCamInfo>create(emitter -> {
            SSClient.INSTANCE.findFrontCamDeviceBySerialNumber(
                    context,
                    serialNumber,
                    (long) TIMEOUT_FIND_DEVICE,
                    frontCamInfo -> {
                        if (frontCamInfo == null) {
                            emitter.onError(new TossFrontCamException(
                                "NOT_FOUND",
                                "프론트캠을 찾을 수 없습니다 (S/N: " + serialNumber + ")"));
                        } else {
                            emitter.onSuccess(frontCamInfo);
                        }
                    });
        })
        .subscribeOn(io.reactivex.rxjava3.schedulers.Schedulers.io());
    }

    /**
     * 온보딩 수행 (Rx 버전)
     */
    public static io.reactivex.rxjava3.core.Single<OnboardingResult> doOnboardingRx(FrontCamInfo frontCamInfo) {
        // PING/PONG exchange with a 2000 ms connect and read limit. Success yields the device
        // versions, serial number and public-key flag.
        return executeSimpleSocketRequest(
            "온보딩",
            frontCamInfo,
            TossFrontCamUtil::buildOnboardingRequest,
            TossFrontCamUtil::parseOnboardingResponse,
            TIMEOUT_ONBOARDING);
    }

    /**
     * 헬스체크 수행 (Rx 버전)
     */
    public static io.reactivex.rxjava3.core.Single<Boolean> doHealthCheckRx(FrontCamInfo frontCamInfo) {
        // CALL/ECHO exchange with a 2000 ms limit. The Single succeeds with true or fails; it
        // never emits false.
        return executeSimpleSocketRequest(
            "헬스체크",
            frontCamInfo,
            TossFrontCamUtil::buildHealthCheckRequest,
            TossFrontCamUtil::parseHealthCheckResponse,
            TIMEOUT_HEALTHCHECK);
    }

    /**
     * 페이스페이 요청 수행 (Rx 버전)
     */
    public static io.reactivex.rxjava3.core.Single<String> requestFacePayRx(
            Context context,
            FrontCamInfo frontCamInfo,
            int totalAmount,
            String productCount,
            String productInfo) {

        // The socket exchange starts only after mirroring reports that it has started. Every
        // socket outcome closes the socket and stops mirroring before signalling the emitter. The
        // two flag arrays are shared between the socket thread and the mirror callbacks; arrays
        // are used because the lambda and anonymous class need values they can change.
        return io.reactivex.rxjava3.core.Single.<String>create(emitter -> {
                int timeout = Integer.parseInt(getTranTimeoutSecond()) * 1000;

                // 미러링 콜백 플래그
                final boolean[] needCancel = {false};
                // needCancel is true only between a successful FPRQ send and the final non-8000
                // reply, which is the window in which a mirror stop should cancel the payment.
                // isCanceled records that such a cancel was sent, so the parser can rewrite 3001.
                final boolean[] isCanceled = {false};
                // Mirroring is started before any payment message is sent. If mirroring fails,
                // onMirrorFailed ends the Single and no FPRQ is sent.
                startMirroring(context, frontCamInfo, new MirrorCallback() {
                    @Override
                    public void onMirrorStarted() {
                        // A separate thread keeps the blocking socket work off the thread that
                        // delivers the mirror callback; it may block for several full timeout
                        // periods.
                        new Thread(() -> {

                            SocketCommunication socketCommunication = new SocketCommunication();

                            try {
                                Log.d(TAG, "[페이스페이] 미러링 시작, 소켓 연결 시도 중");

                                // 소켓 연결
                                int sockStatus = socketCommunication.open(
                                        frontCamInfo.getIpAddress(),
                                        getPort(),
                                        TIMEOUT_ONBOARDING);

                                if (sockStatus != 0) {
                                    socketCommunication.close();
                                    SSClient.INSTANCE.stopMirror();
                                    emitter.onError(new TossFrontCamException("CONN_FAIL", "소켓 연결 실패"));
                                    return;
                                }

                                // 전문 요청
                                Log.d(TAG, "[페이스페이][Stage 2] FPRQ 요청 전송 (페이스페이)");
                                byte[] requestBytes = buildFacePayRequest(totalAmount, productCount, productInfo);
                                int writeStatus = socketCommunication.write(requestBytes);

                                if (writeStatus != 0) {
                                    Log.e(TAG, "[페이스페이][Stage 2] 오류: 전송 실패 - FPRQ 요청 전송 실패");
                                    socketCommunication.close();
                                    SSClient.INSTANCE.stopMirror();
                                    emitter.onError(new TossFrontCamException("SEND_FAIL", "페이스페이 전문 전송 실패"));
                                    return;
                                }

                                // Set only after the send succeeds, so stopping mirroring before
                                // this point sends no RERQ.
                                needCancel[0] = true;
                                Log.d(TAG, "[페이스페이][Stage 2] FPRQ 전송 완료, 응답 대기 중 (timeout=" + timeout + "ms)");

                                // Marks the start of the whole wait, so the elapsed check below
                                // covers all 8000 replies together rather than each read alone.
                                long totalWaitStartTime = System.currentTimeMillis();

                                // 페이스페이 응답
                                ByteArrayWrapper recvData;
                                String respCode;

                                // 현재 진행중(8000)인 경우 루프를 돌면서 기다림
                                int attemptCount=0;
                                // Keeps reading replies on the same socket. Only a reply whose
                                // code is not 8000 leaves the loop; timeouts, read failures and an
                                // exceeded total wait end the Single from inside the loop.
                                do {
                                    attemptCount++;

                                    recvData = new ByteArrayWrapper();
                                    // Each read may block for the full timeout. Because the total
                                    // limit is checked only after an 8000 reply arrives, the
                                    // overall wait can exceed timeout by up to one read period.
                                    int recvLength = socketCommunication.readWithTimeout(timeout, recvData);
                                    if (recvLength == -2) {
                                        Log.e(TAG, "[페이스페이][Stage 2] 오류: 타임아웃 - 응답 시간 초과 " + timeout + "ms");
                                        socketCommunication.close();
                                        SSClient.INSTANCE.stopMirror();
                                        emitter.onError(new TossFrontCamException.TossFrontCamTimeoutException("페이스페이 시간이 초과되었습니다"));
                                        return;
                                    }
                                    if (recvLength < 0) {
                                        Log.e(TAG, "[페이스페이][Stage 2] 오류: 수신 실패 - 응답을 받지 못했습니다 (ret=" + recvLength + ")");
                                        socketCommunication.close();
                                        SSClient.INSTANCE.stopMirror();
                                        emitter.onError(new TossFrontCamException("RECV_FAIL", "페이스페이 응답 수신 실패"));
                                        return;
                                    }
                                    Log.d(TAG, "[페이스페이][Stage 2] 응답 수신 - " + recvLength + " bytes (시도 #" + attemptCount + ")");

                                    // 응답코드 확인
                                    respCode = extractField(recvData.bytes, 71, 75);
                                    Log.d(TAG, "[페이스페이][Stage 2] 응답 코드: " + respCode);

                                    // 8000 means the payment is still in progress on the device,
                                    // so the loop keeps waiting instead of parsing this reply as
                                    // the result.
                                    if("8000".equals(respCode)) {
                                        // 전체 경과 시간 체크
                                        long respElapsedTime = System.currentTimeMillis() - totalWaitStartTime;
                                        // Example with the default 30 s setting: an 8000 reply
                                        // arriving 31000 ms after the send ends the flow with a
                                        // timeout error, while one arriving at 29000 ms starts
                                        // another read.
                                        if(respElapsedTime > timeout) {
                                            Log.e(TAG, "[페이스페이][Stage 2] 오류: 타임아웃 - 전체 시간 초과 " + respElapsedTime + "ms");
                                            socketCommunication.close();
                                            SSClient.INSTANCE.stopMirror();
                                            emitter.onError(new TossFrontCamException.TossFrontCamTimeoutException("페이스페이 시간이 초과되었습니다"));
                                            return;
                                        }

                                        Log.d(TAG, "[페이스페이][Stage 2] 8000 응답 처리 중 - 사용자 대기 중... 경과: " + respElapsedTime + "ms/" + timeout + "ms");
                                        // 계속 대기
                                    } else {
                                        // Cleared before the socket is closed and mirroring
                                        // stopped, so onMirrorStopped sends no RERQ if it runs
                                        // after this point.
                                        needCancel[0] = false;
                                        Log.d(TAG, "[페이스페이][Stage 2] 최종 응답 수신 - " + respCode);
                                        break;
                                    }

                                }  while (true);

                                Log.d(TAG, "[페이스페이][Stage 2] 페이스페이 응답 파싱 중");
                                // A parse failure throws into the catch below, which also closes
                                // the socket and stops mirroring, so the emitter never sees a
                                // half-parsed result.
                                String tossPayToken = parseFacePayResponse(recvData.bytes, isCanceled[0]);

                                // RERS 응답 받을 때까지 기다리지 않고 연결 종료 and Mirroring 종료
                                socketCommunication.close();
                                // Stopped right after the final reply without waiting for an RERS,
                                // because needCancel is already false and no cancel is pending.
                                SSClient.INSTANCE.stopMirror();

                                // Success is emitted only after the socket is closed and mirroring
                                // is stopped.
                                emitter.onSuccess(tossPayToken);

                            } catch (TossFrontCamException e) {
                                socketCommunication.close();
                                SSClient.INSTANCE.stopMirror();
                                // The disposed check avoids signalling a subscriber that has
                                // already gone away.
                                if (!emitter.isDisposed()) {
                                    emitter.onError(e);
                                }
                            } catch (Exception e) {
                                Log.e(TAG, "[페이스페이] 오류: 예외 발생 - " + e.getMessage());
                                e.printStackTrace();
                                socketCommunication.close();
                                SSClient.INSTANCE.stopMirror();
                                if (!emitter.isDisposed()) {
                                    emitter.onError(new TossFrontCamException("EXCEPTION", e.getMessage()));
                                }
                            }
                        }).start();
                    }

                    @Override
                    public void onMirrorStopped() {
                        // Sends RERQ only while a payment request is outstanding. The cancel reply
                        // is only logged; the payment result still arrives through the read loop.
                        if(needCancel[0]) {
                            isCanceled[0] = true;
                            // 프론트캠에 페이스페이 중단 요청
                            cancelFacePay(frontCamInfo);
                        }
                    }

                    @Override
                    public void onMirrorFailed(MirrorError error) {
                        // Converts the SDK error into a MIRROR_FAIL exception carrying the name of
                        // the enum constant, for example in the message "미러링 실패: <name>".
                        if (!emitter.isDisposed()) {
                            emitter.onError(new TossFrontCamException(
                                    "MIRROR_FAIL",
                                    "미러링 실패: " + error.name()));
                        }
                    }
                });
        })
        .subscribeOn(io.reactivex.rxjava3.schedulers.Schedulers.io())
        .observeOn(io.reactivex.rxjava3.android.schedulers.AndroidSchedulers.mainThread());
    }

    /**
     * 페이스페이 중단 (Rx 버전)
     */
    public static io.reactivex.rxjava3.core.Single<Boolean> cancelFacePayRx(FrontCamInfo frontCamInfo) {
        // RERQ/RERS exchange with a 2000 ms limit, on a new connection separate from the payment
        // socket.
        return executeSimpleSocketRequest(
                "페이스페이취소",
                frontCamInfo,
                TossFrontCamUtil::buildCancelFacePayRequest,
                TossFrontCamUtil::parseCancelFacePayResponse,
                TIMEOUT_CANCEL);
    }

    /**
     * 페이스페이 중단 (결과는 로그로만 남김)
     */
    public static void cancelFacePay(FrontCamInfo frontCamInfo) {
        // Fire-and-forget: the subscription is not kept, and the outcome is only logged. It is
        // called from the mirror-stop callback, which cannot wait for a reply.
        cancelFacePayRx(frontCamInfo)
                .subscribeOn(Schedulers.io())
                .subscribe(
                        result -> Log.d(TAG, "[페이스페이취소] 취소 완료"),
                        e -> Log.e(TAG, "[페이스페이취소] 취소 실패", e));
    }

    // ============================================================
    // 미러링 관련 유틸리티
    // ============================================================

    /**
     * <b>[미러링 시작]</b>
     * <p> 화면 크기를 조회한 뒤 프론트캠으로 미러링을 시작합니다. </p>
     *
     * @param context   화면 크기 조회를 위한 Context
     * @param frontCamInfo    미러링 정보
     * @param mirrorCallback    미러링 상태 Callback Interface (null이면 기본 동작 사용)
     *
     * @see MirrorCallback#onMirrorFailed(MirrorError)    오류메시지 출력 기본 동작 예시
     */
    public static void startMirroring(
            Context context,
            FrontCamInfo frontCamInfo,
            MirrorCallback mirrorCallback) {

        // A null callback falls back to a default that logs start and stop and shows an alert
        // dialog with the error name on failure. Callers such as excuteMirroring that pass null
        // get no other notification of failure.
        MirrorCallback realCallback = mirrorCallback == null ? (new MirrorCallback() {
            @Override
            public void onMirrorStarted() {
                Log.d(TAG, "미러링 시작됨");
            }

            @Override
            public void onMirrorStopped() {
                Log.d(TAG, "미러링 중지됨");
            }

            @Override
            public void onMirrorFailed(MirrorError error) {
                CommonUtil.showAlertDialog(context, "미러링 실패", error.name());
            }
        }) : mirrorCallback;

        //화면 사이즈 조회
        Size screenSize = getScreenSize(context);

        //미러링 실행
        SSClient.INSTANCE.startMirror(
                context,
                new MirrorOption().copy(screenSize, false),
                frontCamInfo.getIpAddress(),
                realCallback
        );
    }

}
