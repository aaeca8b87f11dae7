/*
 * Builds fixed-layout byte request packets for a payment host and turns the host's byte replies
 * into fixed-width strings for the caller. Each request builder resets the shared static mPacket
 * and mPos through initVariable, writes fields in order with appendLeftJustify followed by an
 * explicit mPos advance, frames them with STX, ETX and CR, and finishes with setMsgLength.
 * setMsgLength stamps the length and copies the packet into GlobalVariable.reqMsg and reqLen.
 * Builders return the total byte count, or -14 for rejected input. Reply converters read recvMsg
 * at fixed byte offsets through CommonUtil and join padded fields, and because the build state is
 * shared and static, only one request can be built at a time.
 */
package com.bravefen.o2vcat.spcnvirtual;

import android.util.Log;

import com.bravefen.o2vcat.BuildConfig;
import com.bravefen.o2vcat.common.CommonUtil;
import com.bravefen.o2vcat.common.GlobalVariable;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

public class SpcnVirtualDoc {
    /**
     * Capacity of mPacket. Every builder's total, counted up to and including CR, must stay within
     * these 4096 bytes, or the array writes throw.
     */
    public static final int MAX_BUF_SIZE = 4096;
    /**
     * Framing bytes. STX follows the four-digit length, and ETX then CR close every request. FS,
     * GS and RS separate variable-length sections, and RS, GS and ETX are also what the reply
     * parsers search for.
     */
    public static final byte STX = 0x02;
    public static final byte ETX = 0x03;
    public static final byte CR = 0x0D;
    public static final byte FS = 0x1C;
    public static final byte RS = 0x1E;
    public static final byte GS = 0x1D;

    /**
     * Shared build buffer and write cursor for every request builder. appendLeftJustify writes at
     * mPos without moving it, so each call is followed by an mPos advance of the same width. The
     * two must stay in step, or every later field lands at the wrong offset.
     */
    public static byte mPacket[];
    public static int mPos = 0;


    /**
     * Resets the build state before a request: a fresh zeroed buffer, the cursor at 0, and the
     * outgoing GlobalVariable request and reply buffers cleared. A builder that gives up with -14
     * after calling this leaves reqLen at 0 and no earlier packet behind. A builder that returns
     * -14 before calling it leaves the previous request untouched.
     */
    private static void initVariable() {
        mPos = 0;
        mPacket = new byte[MAX_BUF_SIZE];
        Arrays.fill(mPacket, (byte) 0);

        GlobalVariable.reqLen = 0;
        GlobalVariable.resLen = 0;
        Arrays.fill(GlobalVariable.reqMsg, (byte) 0);
        Arrays.fill(GlobalVariable.resMsg, (byte) 0);
    }

    /**
     * Finishes a request once mPos sits just after CR. The four leading bytes, reserved as zeros
     * earlier, receive the body length mPos minus 4 as zero-padded decimal, so a 104-byte start
     * request gets 0100. The whole packet is then copied into GlobalVariable.reqMsg with reqLen
     * set to mPos, and mPacket is handed to CommonUtil.ClearMemset afterwards.
     */
    private static void setMsgLength() {
        // The length counts everything after the four length bytes themselves: STX, body, ETX and
        // CR. %04d gives four digits for any value up to 9999, and the 4096-byte buffer keeps real
        // lengths inside that.
        String strMegLen = String.format("%04d", mPos - 4);
        System.arraycopy(strMegLen.getBytes(), 0, mPacket, 0, 4);

        GlobalVariable.reqLen = mPos;
        System.arraycopy(mPacket, 0, GlobalVariable.reqMsg, 0, mPos);
        CommonUtil.ClearMemset(mPacket);
    }

    //start
    public static int makeStartReqMsg(String termId, int isOC) {
        // Builds the start request with code DN. An isOC below 22 is refused with -14 before any
        // state is reset. termId supplies the terminal number from offset 2 and a card-information
        // version from offset 12. The fixed widths add up to 104 bytes (4 length, STX, 2 code, 10
        // terminal, 8 tag, 6 sequence, 1 command, 15, 15, 10, 10, 20 reserved, ETX and CR), so the
        // length field reads 0100.
        if (isOC < 22) {
            return -14;
        }

        initVariable();

        // 전문길이
        appendLeftJustify("0000", 4);
        // These four bytes stay zero until setMsgLength overwrites them with the computed length,
        // so every builder must reserve them first to keep STX at index 4 and the message code at
        // index 5.
        mPos += 4;

        // STX
        mPacket[mPos++] = STX;

        // 전문구분코드
        appendLeftJustify("DN", 2);
        mPos += 2;

        // 단말기번호
        appendLeftJustify(termId.substring(2), 10);
        // Only the first 10 bytes of the padded text are copied. A longer termId therefore
        // contributes just its characters 2 to 11 here. The same prefix cut applies wherever
        // substring(n) is passed with a fixed width in this class.
        mPos += 10;

        // 전산정보
        appendLeftJustify("O2VCAT", 8);
        mPos += 8;

        // 전송번호
        appendLeftJustify(CommonUtil.getSeqNum(), 6);
        // The transmission number comes from CommonUtil.getSeqNum on each call. Builders that
        // accept a number from the caller fall back to this only when the caller's value is blank.
        mPos += 6;

        // 명령
        appendLeftJustify("", 1);
        mPos += 1;

        // 앱 버전
        appendLeftJustify("", 15);
        mPos += 15;

        // 단말기 버전
        String deviceVersion = String.valueOf(BuildConfig.VERSION_CODE);
        // The build's numeric version code is written as decimal text, left-justified in a 15-byte
        // field.
        appendLeftJustify(deviceVersion, 15);
        mPos += 15;

        // P/G사용
        appendLeftJustify("", 10);
        mPos += 10;

        // 카드정보 버전
        appendLeftJustify(termId.substring(12), 10);
        mPos += 10;

        // Reserved
        appendLeftJustify("", 20);
        mPos += 20;

        // ETX
        mPacket[mPos++] = ETX;

        // CR
        mPacket[mPos++] = CR;

        // 전문 길이 계산
        setMsgLength();

        return mPos;
    }

    /**
     * Flattens a start reply into one string by joining fixed slices of recvMsg. Offsets count
     * from the start of the buffer, so index 5 is the first byte after the four-digit length and
     * STX. The slices are 2, 10, 4, 10, 20, 10, 16 and 40 bytes, 112 in all. Bytes 17 to 57 and 62
     * to 71 are not carried over.
     */
    public static String makeStartResMsg(byte recvMsg[]) {
        String resMsg = "";

        resMsg += CommonUtil.getSpcnByteArrByLength(recvMsg, 5, 2);             // 전문구분코드(2) Pos:5
        resMsg += CommonUtil.getSpcnByteArrByLength(recvMsg, 7, 10);            // 단말기번호(10) Pos:7
        resMsg += CommonUtil.getSpcnByteArrByLength(recvMsg, 58, 4);            // 명령(4) Pos:58
        resMsg += CommonUtil.getSpcnByteArrByLength(recvMsg, 72, 10);           // 프로그램버전(10) Pos:72
        resMsg += CommonUtil.getSpcnByteArrByLength(recvMsg, 82, 20);           // IC단말기버전(20) Pos:82
        resMsg += CommonUtil.getSpcnByteArrByLength(recvMsg, 102, 10);          // BIN버전(10) Pos:102
        resMsg += CommonUtil.getSpcnByteArrByLength(recvMsg, 112, 16);          // 카드번호(16) Pos:112
        resMsg += CommonUtil.getSpcnByteArrByLength(recvMsg, 128, 40);          // 암호#,포인트1,2#(40) Pos:128

        return resMsg;
    }

    //ic_reader
    public static int makeIcReaderReqMsg(String termId) {
        // Builds no packet. It only maps the first two characters of termId, I0 to I5, to the
        // reader mode 0 to 5, and answers -14 for any other prefix. The shared build state and
        // GlobalVariable buffers are left untouched. A termId shorter than two characters throws
        // from substring instead of returning -14.
        String ic_type = termId.substring(0, 2);
        int ic_reader_status = -14;

        if (ic_type.equals("I0")) {// 출입카드
            ic_reader_status = 0;
        } else if (ic_type.equals("I1")) {// 신용 현금 IC
            ic_reader_status = 1;
        } else if (ic_type.equals("I2")) {// 현금 IC 카드->카드
            ic_reader_status = 2;
        } else if (ic_type.equals("I3")) {// 현금 IC 카드->IC
            ic_reader_status = 3;
        } else if (ic_type.equals("I4")) {// 현금 IC IC->카드
            ic_reader_status = 4;
        } else if (ic_type.equals("I5")) {// 현금 IC IC->IC
            ic_reader_status = 5;
        }

        // 명령
        return ic_reader_status;
    }

    /**
     * Formats a reader result for the IC path by status code. Statuses 700 to 705 and 708 give
     * codes IA to IE, IF and IH, 751 gives WA, and any other status yields an empty string. Each
     * reply is the 2-character code, the phone number in 10, a four-digit error code and a payload
     * area. The area is 64 wide in most cases, making 80 characters, and 2048 wide for 751, making
     * 2064.
     */
    public static String makeIcReaderResMsg(int ic_reader_status, String phoneNo, int errorCode, String szIssuerInfo) {
        String resMsg = "";
        if (ic_reader_status == 700) {
            // 출입카드 읽기 응답
            resMsg = CommonUtil.padRight("IA", 2);
            resMsg += CommonUtil.padRight(phoneNo, 10); // 핸드폰번호

            // A negative errorCode is reported as its magnitude, and any zero or positive value as
            // success. So -3 becomes 0003 and 12 becomes 0000.
            errorCode = (errorCode < 0) ? errorCode * -1 : 0;

            resMsg += String.format("%04d", errorCode);        //Error Code

            resMsg += CommonUtil.padRight("", 64);
        } else if (ic_reader_status == 701) {
            // 현금 IC 읽기 응답
            resMsg = CommonUtil.padRight("IB", 2);
            resMsg += CommonUtil.padRight(phoneNo, 10); // 핸드폰번호

            errorCode = (errorCode < 0) ? errorCode * -1 : 0;

            resMsg += String.format("%04d", errorCode);        //Error Code

            resMsg += CommonUtil.padRight("", 64);
        } else if (ic_reader_status == 702) {
            // 카드->현금IC 읽기
            resMsg = CommonUtil.padRight("IC", 2);
            resMsg += CommonUtil.padRight(phoneNo, 10); // 핸드폰번호

            // Only this status and 703 carry issuer data. Here it is added on success only: the
            // first 14 characters of szIssuerInfo go into the 64-wide area, so a shorter
            // szIssuerInfo throws StringIndexOutOfBoundsException. On failure the area is padding.
            if (errorCode < 0) {
                errorCode = errorCode * -1;
                resMsg += String.format("%04d", errorCode);        //Error Code

                resMsg += CommonUtil.padRight("", 64);
            } else {
                resMsg += String.format("%04d", 0);        //Error Code

                resMsg += CommonUtil.padRight(szIssuerInfo.substring(0, 14), 64);
            }

        } else if (ic_reader_status == 703) {
            // 현금IC->카드 읽기
            resMsg = CommonUtil.padRight("ID", 2);
            resMsg += CommonUtil.padRight(phoneNo, 10); // 핸드폰번호

            errorCode = (errorCode < 0) ? errorCode * -1 : 0;

            resMsg += String.format("%04d", errorCode);        //Error Code

            // szIssuerInfo is passed to padRight whole, whatever the error code, unlike the 702
            // case, which uses it only on success.
            resMsg += CommonUtil.padRight(szIssuerInfo, 64);
        } else if (ic_reader_status == 704) {
            // 현금IC -> 현금IC 읽기
            resMsg = CommonUtil.padRight("IE", 2);
            resMsg += CommonUtil.padRight(phoneNo, 10); // 핸드폰번호

            errorCode = (errorCode < 0) ? errorCode * -1 : 0;

            resMsg += String.format("%04d", errorCode);        //Error Code

            resMsg += CommonUtil.padRight("", 64);

        } else if (ic_reader_status == 705) {
            // EMV 카드정보 (TLV데이터)
            resMsg = CommonUtil.padRight("IF", 2);
            resMsg += CommonUtil.padRight(phoneNo, 10); // 핸드폰번호

            errorCode = (errorCode < 0) ? errorCode * -1 : 0;

            resMsg += String.format("%04d", errorCode);        //Error Code

            // 카드번호
            try {
                // The card number is characters 1030 to 1035 of szIssuerInfo, trimmed. When
                // szIssuerInfo is shorter than 1036 characters, the catch below writes a padded
                // empty area instead of failing.
                String cardNo = szIssuerInfo.substring(1030, 1036).trim();
                resMsg += CommonUtil.padRight(cardNo, 64);
            } catch (StringIndexOutOfBoundsException e) {
                resMsg += CommonUtil.padRight("", 64);
            }
        } else if (ic_reader_status == 751) {
            // QR INTERACTIVE (TLV데이터)
            resMsg = CommonUtil.padRight("WA", 2);
            resMsg += CommonUtil.padRight(phoneNo, 10); // 핸드폰번호

            errorCode = (errorCode < 0) ? errorCode * -1 : 0;

            resMsg += String.format("%04d", errorCode);        //Error Code

            // QR정보
            try {
                // Takes characters 1584 to 2783, 1200 in all, trimmed, into a 2048-wide area. An
                // szIssuerInfo too short for that range falls back to an empty padded area, so the
                // reply is 2 + 10 + 4 + 2048 characters either way.
                String qrData = szIssuerInfo.substring(1584, 2784).trim();
                resMsg += CommonUtil.padRight(qrData, 2048);
            } catch (StringIndexOutOfBoundsException e) {
                resMsg += CommonUtil.padRight("", 2048);
            }
        } else if (ic_reader_status == 708) {
            resMsg = CommonUtil.padRight("IH", 2);
            resMsg += CommonUtil.padRight(phoneNo, 10); // 핸드폰번호

            errorCode = (errorCode < 0) ? errorCode * -1 : 0;

            resMsg += String.format("%04d", errorCode);        //Error Code

            resMsg += CommonUtil.padRight("", 64);

        }

        return resMsg;
    }

    //rf_reader
    public static String makeRfReaderResMsg(int rf_reader_status, String phoneNo, int errorCode, String szIssuerInfo) {
        // Same layout as the IC variant, but for the contactless path, keyed by status 800 to 805
        // with codes RA to RF. Unlisted statuses return an empty string. Only 802 adds issuer data
        // on success (the first 14 characters of szIssuerInfo), and 803 always passes szIssuerInfo
        // through. The other statuses fill the 64-wide area with padding.
        String resMsg = "";
        if (rf_reader_status == 800) {
            // 출입카드 읽기 응답
            resMsg = CommonUtil.padRight("RA", 2);
            resMsg += CommonUtil.padRight(phoneNo, 10); // 핸드폰번호

            errorCode = (errorCode < 0) ? errorCode * -1 : 0;

            resMsg += String.format("%04d", errorCode);        //Error Code

            resMsg += CommonUtil.padRight("", 64);
        } else if (rf_reader_status == 801) {
            // 현금 IC 읽기 응답
            resMsg = CommonUtil.padRight("RB", 2);
            resMsg += CommonUtil.padRight(phoneNo, 10); // 핸드폰번호

            errorCode = (errorCode < 0) ? errorCode * -1 : 0;

            resMsg += String.format("%04d", errorCode);        //Error Code

            resMsg += CommonUtil.padRight("", 64);
        } else if (rf_reader_status == 802) {
            // 카드->현금IC 읽기
            resMsg = CommonUtil.padRight("RC", 2);
            resMsg += CommonUtil.padRight(phoneNo, 10); // 핸드폰번호

            // A negative errorCode means failure: its magnitude becomes the code and the area
            // stays padding. Otherwise the code is 0000, and szIssuerInfo must hold at least 14
            // characters.
            if (errorCode < 0) {
                errorCode = errorCode * -1;
                resMsg += String.format("%04d", errorCode);        //Error Code

                resMsg += CommonUtil.padRight("", 64);
            } else {
                resMsg += String.format("%04d", 0);        //Error Code

                resMsg += CommonUtil.padRight(szIssuerInfo.substring(0, 14), 64);
            }

        } else if (rf_reader_status == 803) {
            // 현금IC->카드 읽기
            resMsg = CommonUtil.padRight("RD", 2);
            resMsg += CommonUtil.padRight(phoneNo, 10); // 핸드폰번호

            errorCode = (errorCode < 0) ? errorCode * -1 : 0;

            resMsg += String.format("%04d", errorCode);        //Error Code

            resMsg += CommonUtil.padRight(szIssuerInfo, 64);
        } else if (rf_reader_status == 804) {
            // 현금IC -> 현금IC 읽기
            resMsg = CommonUtil.padRight("RE", 2);
            resMsg += CommonUtil.padRight(phoneNo, 10); // 핸드폰번호

            errorCode = (errorCode < 0) ? errorCode * -1 : 0;

            resMsg += String.format("%04d", errorCode);        //Error Code

            resMsg += CommonUtil.padRight("", 64);
        } else if (rf_reader_status == 805) {
            resMsg = CommonUtil.padRight("RF", 2);
            resMsg += CommonUtil.padRight(phoneNo, 10); // 핸드폰번호

            errorCode = (errorCode < 0) ? errorCode * -1 : 0;

            resMsg += String.format("%04d", errorCode);        //Error Code

            resMsg += CommonUtil.padRight("", 64);

        }

        return resMsg;
    }

    //card_auth(실시간카드 정보 요청)
    public static int makeCardAuthReqMsg(String trMsg, String encVersion, String encCardType, String encData,
                                         String pinInfo, String cardNo, String rfCardNo, String track_data, int isOC) {
        // Builds the card approval request. Most fields are copied out of track_data at fixed
        // character offsets, and the card section comes from encCardType at its full length. All
        // fixed widths together make 185 bytes plus the length of encCardType, so a 40-character
        // card section gives 225 bytes and a length field of 0221. An isOC below 22 is refused
        // with -14 before the shared buffer is reset. A track_data too short for any slice read
        // below, which go up to offset 1207, throws StringIndexOutOfBoundsException instead.
        if (isOC < 22) {
            return -14;
        }

        initVariable();

        // 전문길이
        appendLeftJustify("0000", 4);
        mPos += 4;

        // STX
        mPacket[mPos++] = STX;

        // 구분코드
        appendLeftJustify(trMsg, 2);
        mPos += 2;

        // 단말기번호
        appendLeftJustify(track_data.substring(2), 10);
        mPos += 10;

        // 전산정보
        String trMsg1 = track_data.substring(79, 79 + 6); // 전산사
        // The host tag comes from offsets 79 to 84. An all-blank slot (isBlank also counts an
        // empty string) falls back to the fixed six-character default tag, which fills the 6-byte
        // field exactly.
        if (trMsg1.isBlank()) {
            trMsg1 = "O2VCAT";
        }

        appendLeftJustify(trMsg1, 6);
        mPos += 6;

        // 응답요구
        String trMsg2 = track_data.substring(85, 85 + 1);
        // The response-request flag is the single character at offset 85. Anything other than U,
        // including a blank, is sent as W.
        if (!trMsg2.equals("U")) {
            trMsg2 = "W";
        }

        appendLeftJustify(trMsg2, 1);
        mPos += 1;

        // 거래구분
        appendLeftJustify(track_data.substring(87, 87 + 1), 1);
        mPos += 1;

        // 전송번호
        String transNo = track_data.substring(87, 87 + 6).trim();
        // The transmission number comes from offsets 87 to 92. If it trims to empty, a fresh
        // number from CommonUtil.getSeqNum is used, so callers may leave the slot blank.
        if (!transNo.isEmpty()) {
            appendLeftJustify(transNo, 6);
            mPos += 6;
        } else {
            appendLeftJustify(CommonUtil.getSeqNum(), 6);
            mPos += 6;
        }

        // 키버젼
        appendLeftJustify("SP02", 4);
        mPos += 4;

        // PIN 사용여부
        appendLeftJustify(encVersion, 1);
        mPos += 1;

        // 카드번호 or 암호화 카드정보
        appendLeftJustify(encCardType, encCardType.length());
        // The card section has no fixed width: it is as long as encCardType, and the FS written
        // next marks its end. Every later offset in the packet therefore moves with its length.
        mPos += encCardType.length();

        // FS
        mPacket[mPos++] = FS;

        // track2
        appendLeftJustify(track_data.substring(12), 2);
        // Four slices of track_data follow: 2 bytes from offset 12, 9 from 14 and 9 from 23. A GS
        // comes next, and then the last 9-byte slice from 32.
        mPos += 2;

        appendLeftJustify(track_data.substring(14), 9);
        mPos += 9;

        appendLeftJustify(track_data.substring(23), 9);
        mPos += 9;

        // GS
        mPacket[mPos++] = GS;

        appendLeftJustify(track_data.substring(32), 9);
        mPos += 9;

        // This is an 18-byte PIN block. With a PIN, a 2-character encData is sent as the version,
        // and anything else falls back to 83, followed by 16 bytes of pinInfo. Without a PIN, the
        // fixed AA marker and sixteen zeros keep the same width.
        if (pinInfo.length() > 0) {
            if (encData.length() == 2)        // PIN 암호화 Version
            {
                appendLeftJustify(encData, 2);
                mPos += 2;
            } else {
                appendLeftJustify("83", 2);
                mPos += 2;
            }

            appendLeftJustify(pinInfo, 16);
            mPos += 16;
        } else {
            appendLeftJustify("AA", 2);
            mPos += 2;

            appendLeftJustify("0000000000000000", 16);
            mPos += 16;
        }

        // IC 정보-승인번호
        String icCardNo = track_data.substring(93, 93 + 6).trim();
        // Each IC field is copied when present and padded otherwise, so the width stays 6 either
        // way.
        if (icCardNo.length() > 0) {
            appendLeftJustify(icCardNo, 6);
            mPos += 6;
        } else {
            appendLeftJustify("", 6);
            mPos += 6;
        }
        // IC 정보-IC 일자
        String icAppDate = track_data.substring(100, 100 + 13).trim();
        // The 13-byte IC date slot prefers offsets 100 to 112. If that is blank, a # plus the 12
        // characters at 67 to 78 fill it, and if both are blank it is padding. Every path writes
        // exactly 13 bytes, 1 + 12 in the middle case.
        if (icAppDate.length() > 0) {
            appendLeftJustify(icAppDate, 13);
            mPos += 13;
        } else {
            String icTransDate = track_data.substring(67, 67 + 12).trim();
            if (icTransDate.length() > 0) {
                appendLeftJustify("#", 1);
                mPos += 1;
                appendLeftJustify(icTransDate, 12);
                mPos += 12;
            } else {
                appendLeftJustify("", 13);
                mPos += 13;
            }
        }
        // IC 정보-IC 상태
        if (pinInfo.length() > 0) {
            // A PIN forces status E. Otherwise the single character at offset 99 is copied, or the
            // byte is left as padding.
            appendLeftJustify("E", 1);
            mPos += 1;
        } else {
            String icSts = track_data.substring(99, 99 + 1).trim();
            if (icSts.length() > 0) {
                appendLeftJustify(icSts, 1);
                mPos += 1;
            } else {
                appendLeftJustify("", 1);
                mPos += 1;
            }
        }

        // Three optional blocks of 40, 20 and 10 bytes come from offsets 113, 1177 and 1197. Each
        // is trimmed, which drops leading blanks before the text is padded again, and an empty
        // block still takes its full width.
        String addInfo40 = track_data.substring(113, 113 + 40).trim();
        if (addInfo40.length() > 0) {
            appendLeftJustify(addInfo40, 40);
            mPos += 40;
        } else {
            appendLeftJustify("", 40);
            mPos += 40;
        }

        String addInfo20 = track_data.substring(1177, 1177 + 20).trim();
        if (addInfo20.length() > 0) {
            appendLeftJustify(addInfo20, 20);
            mPos += 20;
        } else {
            appendLeftJustify("", 20);
            mPos += 20;
        }

        String addInfo10 = track_data.substring(1197, 1197 + 10).trim();
        if (addInfo10.length() > 0) {
            appendLeftJustify(addInfo10, 10);
            mPos += 10;
        } else {
            appendLeftJustify("", 10);
            mPos += 10;
        }

        // Four characters from offset 59, then one padding byte. The cancel request sends six
        // characters from the same offset.
        appendLeftJustify(track_data.substring(59), 4);
        mPos += 4;

        appendLeftJustify("", 1);
        mPos += 1;

        // PIN 정보
        appendLeftJustify(cardNo, 1);
        // Only the first character of cardNo goes into this one-byte slot.
        mPos += 1;

        // 카드정보
        appendLeftJustify("", 1);
        mPos += 1;
        // The last body byte is the code from ConvertRfOnlineCardType, which maps a one-letter
        // code to a byte and gives 0x20 for anything it does not list.
        mPacket[mPos++] = ConvertRfOnlineCardType(rfCardNo);

        // ETX
        mPacket[mPos++] = ETX;

        // CR
        mPacket[mPos++] = CR;


        // 전문 길이 계산
        setMsgLength();

        return mPos;
    }

    /**
     * Variant of the approval request. The fixed default tag fills 8 bytes and a generated
     * sequence 6, where the other builder reads those 14 bytes from track_data. All IC and
     * optional blocks are padding, and the no-PIN AA marker is always sent. pinInfo fills the
     * one-byte slot, and trType selects the card-type byte. The total is 185 bytes plus the card
     * field, so a 16-digit cardNo padded to 37 gives 222.
     */
    public static int makeCardAuthReqMsg_Old(String trMsg, String encVersion, String cardNo, String encData,
                                             String pinInfo, String trType, String track_data, int isOC) {
        if (isOC < 22) {
            return -14;
        }

        initVariable();

        // 전문길이
        appendLeftJustify("0000", 4);
        mPos += 4;

        // STX
        mPacket[mPos++] = STX;

        // 전문구분코드
        appendLeftJustify(trMsg, 2);
        mPos += 2;

        // 단말기번호
        appendLeftJustify(track_data.substring(2), 10);
        mPos += 10;

        // 전산정보
        appendLeftJustify("O2VCAT", 8);
        mPos += 8;

        // 전송번호
        appendLeftJustify(CommonUtil.getSeqNum(), 6);
        mPos += 6;

        // 키버젼
        appendLeftJustify("SP02", 4);
        mPos += 4;

        // PIN 사용여부
        appendLeftJustify(encVersion, 1);
        mPos += 1;

        // 카드번호
        if (cardNo.length() > 2) {
            // cardNo is longer than two characters here. An EN prefix keeps its own length, and
            // any other value is cut or padded to 37 bytes. A value of two characters or fewer is
            // sent at its own length.
            String first2 = cardNo.substring(0, 2);
            if (first2.equals("EN")) {
                appendLeftJustify(cardNo, cardNo.length());
                mPos += cardNo.length();
            } else {
                appendLeftJustify(cardNo, 37);
                mPos += 37;
            }
        } else {
            appendLeftJustify(cardNo, cardNo.length());
            mPos += cardNo.length();
        }

        // FS
        mPacket[mPos++] = FS;

        // track2
        appendLeftJustify(track_data.substring(12), 2);
        mPos += 2;

        appendLeftJustify(track_data.substring(14), 9);
        mPos += 9;

        appendLeftJustify(track_data.substring(23), 9);
        mPos += 9;

        // GS
        mPacket[mPos++] = GS;

        appendLeftJustify(track_data.substring(32), 9);
        mPos += 9;

        appendLeftJustify("AA", 2);
        mPos += 2;
        appendLeftJustify("0000000000000000", 16);
        mPos += 16;

        // IC 정보-승인번호
        appendLeftJustify("", 6);
        mPos += 6;

        // IC 정보-IC 일자
        appendLeftJustify("", 13);
        mPos += 13;

        // IC 정보-IC 상태
        appendLeftJustify("", 1);
        mPos += 1;

        appendLeftJustify("", 40);
        mPos += 40;
        appendLeftJustify("", 20);
        mPos += 20;
        appendLeftJustify("", 10);
        mPos += 10;

        appendLeftJustify(track_data.substring(59), 4);
        mPos += 4;

        appendLeftJustify("", 1);
        mPos += 1;

        // PIN 정보
        appendLeftJustify(pinInfo, 1);
        mPos += 1;

        // 카드정보
        appendLeftJustify("", 1);
        mPos += 1;
        // The cursor moves after the write here rather than inside the index expression. The
        // effect is the same single byte.
        mPacket[mPos] = ConvertRfOnlineCardType(trType);
        mPos += 1;

        // ETX
        mPacket[mPos++] = ETX;

        // CR
        mPacket[mPos++] = CR;

        // 전문 길이 계산
        setMsgLength();

        return mPos;
    }

    /**
     * Turns a card approval reply into an SA string: terminal number, error code, the caller's
     * szIssuerInfo unchanged, the masked card number, then reply slices at fixed offsets. The byte
     * at 35 decides what offset 78 holds. O marks success, so the error code is 0000 and eight
     * bytes from 78 are the approval number. Any other value makes the four bytes at 78 the error
     * code and leaves the 12-wide approval slot as padding.
     */
    public static String makeCardAuthResMsg(int requestVersion, String szIssuerInfo, String cardNo, byte[] recvMsg, int len) {
        String resMsg = "";
        resMsg += "SA";
        resMsg += CommonUtil.getSpcnByteArrByLength(recvMsg, 7, 10);            // 단말기번호(10) Pos:7

        String szDirectPosStatus = CommonUtil.getSpcnByteArrByLength(recvMsg, 35, 1);
        if (szDirectPosStatus.equals("O")) {
            resMsg += "0000";        //Error Code
        } else {
            resMsg += CommonUtil.getSpcnByteArrByLength(recvMsg, 78, 4);
        }
        resMsg += szIssuerInfo;

        // Everything from the first = on is dropped, so 12345678=99 keeps 12345678. The result
        // then goes through CommonUtil.maskingData from index 6 to its end and is padded to 20.
        if (cardNo.contains("=")) {
            cardNo = cardNo.split("=")[0];
        }

        String tempno = CommonUtil.maskingData(cardNo, 6, cardNo.length());
        resMsg += CommonUtil.padRight(tempno, 20);

        resMsg += CommonUtil.getSpcnByteArrByLength(recvMsg, 36, 10);

        if (szDirectPosStatus.equals("O")) {
            resMsg += CommonUtil.padRight(CommonUtil.getSpcnByteArrByLength(recvMsg, 78, 8), 12);//승인번호
        } else {
            resMsg += CommonUtil.padRight("", 12);//승인번호
        }

        resMsg += CommonUtil.getSpcnByteArrByLength(recvMsg, 86, 16);
        resMsg += CommonUtil.getSpcnByteArrByLength(recvMsg, 102, 2);
        resMsg += CommonUtil.getSpcnByteArrByLength(recvMsg, 104, 16);
        resMsg += CommonUtil.getSpcnByteArrByLength(recvMsg, 120, 2);
        resMsg += CommonUtil.getSpcnByteArrByLength(recvMsg, 122, 15);
        resMsg += CommonUtil.getSpcnByteArrByLength(recvMsg, 155, 2);            // Special Reject code(2) Pos:155

        resMsg += CommonUtil.padRight(CommonUtil.getSpcnByteArrByLength(recvMsg, 46, 16), 32);

        resMsg += CommonUtil.padRight(CommonUtil.getSpcnByteArrByLength(recvMsg, 62, 16), 32);

        // Reject code O2 switches the block after offset 157 to 27 + 11 bytes ending at 195, with
        // 6 and 1 padding characters. Any other code gives 18 + 13 bytes, then six bytes from 189,
        // then the single byte at 188. Both branches add 32 + 32 + 6 + 1 characters.
        if (CommonUtil.getSpcnByteArrByLength(recvMsg, 155, 2).equals("O2")) {
            resMsg += CommonUtil.padRight(CommonUtil.getSpcnByteArrByLength(recvMsg, 157, 27), 32);
            resMsg += CommonUtil.padRight(CommonUtil.getSpcnByteArrByLength(recvMsg, 184, 11), 32);
            resMsg += CommonUtil.padRight("", 6);
            resMsg += CommonUtil.padRight("", 1);
        } else {
            resMsg += CommonUtil.padRight(CommonUtil.getSpcnByteArrByLength(recvMsg, 157, 18), 32);                //CCTERM#(18) Pos:157
            resMsg += CommonUtil.padRight(CommonUtil.getSpcnByteArrByLength(recvMsg, 175, 13), 32);                //가맹점번호(13) Pos:175
            resMsg += CommonUtil.getSpcnByteArrByLength(recvMsg, 189, 6);
            resMsg += CommonUtil.getSpcnByteArrByLength(recvMsg, 188, 1);
        }

        String tinMsg = new String(recvMsg);
        Log.i("O2VCAT", "makeCardAuthResMsg: tinMsg = " + tinMsg);
        Log.i("O2VCAT", "makeCardAuthResMsg: tinLen = " + len);

        // The optional block starts at the first GS found from offset 195 up to len. A positive
        // position from searchChar is treated as found.
        int tmpl = CommonUtil.searchChar(recvMsg, 195, len, (byte) 0x1D);

        Log.i("O2VCAT", "makeCardAuthResMsg: tmpl = " + tmpl);
        if (tmpl > 0) {
            CommonUtil.getSpcnByteArrByLength(recvMsg, tmpl + 1, 2).equals("K1");

            Log.i("O2VCAT", "makeCardAuthResMsg: requestVersion = " + requestVersion);
            // After the GS come two tag bytes, a four-digit length at GS+3, and the data at GS+7.
            // readFieldLength returns 0 unless that length fits inside the received bytes. With GS
            // at 200, len 220 and a length of 0012, the data is bytes 207 to 218, while 0020 would
            // read nothing. Only a requestVersion above 1 gets this 300-wide field, so version 1
            // callers receive a string 300 characters shorter.
            if (requestVersion > 1) {
                String kLenData = CommonUtil.getSpcnByteArrByLength(recvMsg, tmpl + 3, 4);
                Log.i("O2VCAT", "makeCardAuthResMsg: additionalInfoLen = " + kLenData);

                String kCheckData2 = CommonUtil.getSpcnByteArrByLength(recvMsg, tmpl + 7, readFieldLength(recvMsg, tmpl + 3, len));
                Log.i("O2VCAT", "makeCardAuthResMsg: additionalInfo = " + kCheckData2);

                resMsg += CommonUtil.padRight(kCheckData2, 300);
            }
        }

        return resMsg;
    }

    /**
     * Shorter variant of the SA conversion. It has the same terminal number, error code, issuer
     * text, masked card number and approval-number logic. It then adds the slices from 86 to 136
     * and the two 16-byte slices at 46 and 62 without widening them. It has no reject code,
     * terminal block or additional data.
     */
    public static String makeCardAuthResMsg_Old(String szIssuerInfo, String cardNo, byte[] recvMsg) {
        String resMsg = "";
        resMsg += "SA";
        resMsg += CommonUtil.getSpcnByteArrByLength(recvMsg, 7, 10);            // 단말기번호(10) Pos:7

        String szDirectPosStatus = CommonUtil.getSpcnByteArrByLength(recvMsg, 35, 1);
        if (szDirectPosStatus.equals("O")) {
            resMsg += "0000";        //Error Code
        } else {
            resMsg += CommonUtil.getSpcnByteArrByLength(recvMsg, 78, 4);
        }
        resMsg += szIssuerInfo;

        if (cardNo.contains("=")) {
            cardNo = cardNo.split("=")[0];
        }

        String tempno = CommonUtil.maskingData(cardNo, 6, cardNo.length());
        resMsg += CommonUtil.padRight(tempno, 20);

        resMsg += CommonUtil.getSpcnByteArrByLength(recvMsg, 36, 10);

        if (szDirectPosStatus.equals("O")) {
            resMsg += CommonUtil.padRight(CommonUtil.getSpcnByteArrByLength(recvMsg, 78, 8), 12);//승인번호
        } else {
            resMsg += CommonUtil.padRight("", 12);//승인번호
        }

        resMsg += CommonUtil.getSpcnByteArrByLength(recvMsg, 86, 16);
        resMsg += CommonUtil.getSpcnByteArrByLength(recvMsg, 102, 2);
        resMsg += CommonUtil.getSpcnByteArrByLength(recvMsg, 104, 16);
        resMsg += CommonUtil.getSpcnByteArrByLength(recvMsg, 120, 2);
        resMsg += CommonUtil.getSpcnByteArrByLength(recvMsg, 122, 15);

        resMsg += CommonUtil.getSpcnByteArrByLength(recvMsg, 46, 16);

        resMsg += CommonUtil.getSpcnByteArrByLength(recvMsg, 62, 16);

        return resMsg;
    }

    //card_cancel(실시간카드 정보 요청)
    public static int makeCardCancelReqMsg(String trMsg, String encVersion, String cardNo, String encData, String pinInfo,
                                           String trType, String rfCardNo, String track_data, int isOC) {
        // Builds the card cancel request. The header, card section, amounts and PIN block match
        // the approval request, and then the original approval number and the 6-character slot at
        // 53 are added. After the reset it gives up with -14 when the approval slot at 41 to 52 is
        // blank, unless the host tag at 79 starts with SSAM. It also gives up when the slot at 53
        // to 58 is blank, and GlobalVariable.reqLen is then 0. A complete packet is 131 bytes plus
        // cardNo's length.
        if (isOC < 22) {
            return -14;
        }

        initVariable();

        // 전문길이
        appendLeftJustify("0000", 4);
        mPos += 4;

        // STX
        mPacket[mPos++] = STX;

        // 구분코드
        appendLeftJustify(trMsg, 2);
        mPos += 2;

        // 단말기번호
        appendLeftJustify(track_data.substring(2), 10);
        mPos += 10;

        //전산사
        String corp_cde = track_data.substring(79, 79 + 6);
        if (corp_cde.isBlank()) {
            corp_cde = "O2VCAT";
        }
        appendLeftJustify(corp_cde, 6);
        mPos += 6;

        // 응답요구
        String msgId1 = track_data.substring(85, 85 + 1);
        if (!msgId1.equals("U")) {
            msgId1 = "W";
        }
        appendLeftJustify(msgId1, 1);
        mPos += 1;

        String msgId2 = track_data.substring(87, 87 + 1);
        appendLeftJustify(msgId2, 1);
        mPos += 1;

        // 전송번호
        String trscNo = track_data.substring(87, 87 + 6).trim();
        if (trscNo.length() > 0) {
            appendLeftJustify(trscNo, 6);
            mPos += 6;
        } else {
            appendLeftJustify(CommonUtil.getSeqNum(), 6);
            mPos += 6;
        }

        // 키버젼
        appendLeftJustify("SP02", 4);
        mPos += 4;

        // PIN 사용여부
        appendLeftJustify(encVersion, 1);
        mPos += 1;

        // 카드번호
        appendLeftJustify(cardNo, cardNo.length());
        mPos += cardNo.length();

        // FS
        mPacket[mPos++] = FS;

        // track2
        appendLeftJustify(track_data.substring(12), 2);
        mPos += 2;

        appendLeftJustify(track_data.substring(14), 9);
        mPos += 9;

        appendLeftJustify(track_data.substring(23), 9);
        mPos += 9;

        // GS
        mPacket[mPos++] = GS;

        appendLeftJustify(track_data.substring(32), 9);
        mPos += 9;

        if (pinInfo.length() > 0) {
            if (encData.length() == 2)        // PIN 암호화 Version
            {
                appendLeftJustify(encData, 2);
                mPos += 2;
            } else {
                appendLeftJustify("83", 2);
                mPos += 2;
            }

            appendLeftJustify(pinInfo, 16);
            mPos += 16;
        } else {
            appendLeftJustify("AA", 2);
            mPos += 2;

            appendLeftJustify("0000000000000000", 16);
            mPos += 16;
        }

        String ins_val1 = track_data.substring(79, 79 + 6);
        String ins_val = track_data.substring(41, 41 + 12).trim();
        // A blank approval number passes only when the untrimmed host tag starts with SSAM. In
        // that case the 8-byte field below is padding.
        if (ins_val.length() <= 0 && !ins_val1.startsWith("SSAM")) {
            return -14;
        }

        // 승인번호
        appendLeftJustify(ins_val, 8);
        // The approval slot is 12 characters wide in track_data, but only the first 8 bytes of the
        // trimmed text are sent.
        mPos += 8;

        // 원할부기간
        String crd_no = track_data.substring(53, 53 + 6).trim();
        if (crd_no.length() <= 0) {
            return -14;
        }
        appendLeftJustify(crd_no, 6);
        mPos += 6;

        // IC 정보-승인번호
        crd_no = track_data.substring(93, 93 + 6).trim();
        if (crd_no.length() > 0) {
            appendLeftJustify(crd_no, 6);
            mPos += 6;
        } else {
            appendLeftJustify("", 6);
            mPos += 6;
        }
        // IC 정보-IC 일자
        crd_no = track_data.substring(100, 100 + 13).trim();
        if (crd_no.length() > 0) {
            appendLeftJustify(crd_no, 13);
            mPos += 13;
        } else {
            crd_no = track_data.substring(67, 67 + 12).trim();
            if (crd_no.length() > 0) {
                appendLeftJustify("#", 1);
                mPos += 1;
                appendLeftJustify(crd_no, 12);
                mPos += 12;
            } else {
                appendLeftJustify("", 13);
                mPos += 13;
            }
        }

        // IC 정보-IC 상태
        if (pinInfo.length() > 0) {
            appendLeftJustify("E", 1);
            mPos += 1;
        } else {
            crd_no = track_data.substring(99, 99 + 1).trim();
            if (crd_no.length() > 0) {
                appendLeftJustify(crd_no, 1);
                mPos += 1;
            } else {
                appendLeftJustify("", 1);
                mPos += 1;
            }
        }
        // Six characters from offset 59 here, where the approval request sends four.
        appendLeftJustify(track_data.substring(59), 6);
        mPos += 6;

        appendLeftJustify("", 1);
        mPos += 1;

        // PIN 정보
        appendLeftJustify(trType, 1);
        mPos += 1;

        // 카드정보
        appendLeftJustify("", 1);
        mPos += 1;
        mPacket[mPos] = ConvertRfOnlineCardType(rfCardNo);
        mPos += 1;

        // ETX
        mPacket[mPos++] = ETX;

        // CR
        mPacket[mPos++] = CR;


        // 전문 길이 계산
        setMsgLength();

        return mPos;
    }

    /**
     * Cancel variant with the fixed default tag, a generated sequence, the EN/37 card-field rule,
     * the no-PIN marker and padding for the IC fields. It returns a packet only when both the
     * approval slot at 41 to 52 and the slot at 53 to 58 are non-blank. Every other path ends in
     * -14 after the shared state was reset. pinInfo fills the one-byte slot, and trType selects
     * the card-type byte.
     */
    public static int makeCardCancelReqMsg_Old(String trMsg, String encVersion, String cardNo, String encData,
                                               String pinInfo, String trType, String track_data, int isOC) {
        if (isOC < 22) {
            return -14;
        }

        initVariable();

        // 전문길이
        appendLeftJustify("0000", 4);
        mPos += 4;

        // STX
        mPacket[mPos++] = STX;

        // 구분코드
        appendLeftJustify(trMsg, 2);
        mPos += 2;

        // 단말기번호
        appendLeftJustify(track_data.substring(2), 10);
        mPos += 10;

        // 전산정보
        appendLeftJustify("O2VCAT", 8);
        mPos += 8;

        // 전송번호
        appendLeftJustify(CommonUtil.getSeqNum(), 6);
        mPos += 6;

        // 키버젼
        appendLeftJustify("SP02", 4);
        mPos += 4;

        // PIN 사용여부
        appendLeftJustify(encVersion, 1);
        mPos += 1;

        // 카드번호
        if (cardNo.length() > 2) {
            String first2 = cardNo.substring(0, 2);
            if (first2.equals("EN")) {
                appendLeftJustify(cardNo, cardNo.length());
                mPos += cardNo.length();
            } else {
                appendLeftJustify(cardNo, 37);
                mPos += 37;
            }
        } else {
            appendLeftJustify(cardNo, cardNo.length());
            mPos += cardNo.length();
        }

        // FS
        mPacket[mPos++] = FS;

        // track2
        appendLeftJustify(track_data.substring(12), 2);
        mPos += 2;

        appendLeftJustify(track_data.substring(14), 9);
        mPos += 9;

        appendLeftJustify(track_data.substring(23), 9);
        mPos += 9;

        // GS
        mPacket[mPos++] = GS;

        appendLeftJustify(track_data.substring(32), 9);
        mPos += 9;

        appendLeftJustify("AA", 2);
        mPos += 2;
        appendLeftJustify("0000000000000000", 16);
        mPos += 16;

        String ins_val = track_data.substring(41, 53).trim();
        // 승인번호
        if (ins_val.length() > 0) {
            appendLeftJustify(ins_val, 8);
            mPos += 8;

            // 원할부기간
            String installment = track_data.substring(53, 59).trim();
            if (installment.length() > 0) {
                appendLeftJustify(installment, 6);
                mPos += 6;

                // IC 정보-승인번호
                appendLeftJustify("", 6);
                mPos += 6;

                // IC 정보-IC 일자
                appendLeftJustify("", 13);
                mPos += 13;

                // IC 정보-IC 상태
                appendLeftJustify("", 1);
                mPos += 1;

                appendLeftJustify(track_data.substring(59), 6);
                mPos += 6;

                appendLeftJustify("", 1);
                mPos += 1;

                // PIN 정보
                appendLeftJustify(pinInfo, 1);
                mPos += 1;

                // 카드정보
                appendLeftJustify("", 1);
                mPos += 1;
                mPacket[mPos] = ConvertRfOnlineCardType(trType);
                mPos += 1;

                // ETX
                mPacket[mPos++] = ETX;

                // CR
                mPacket[mPos++] = CR;


                // 전문 길이 계산
                setMsgLength();

                return mPos;
            }
        }

        return -14;
    }

    /**
     * Works like the approval conversion, but the output code is SB when the reply code at offset
     * 5 is ND or ID, and SC for any other code. The reject code is always appended before the two
     * 32-wide fields. The same GS search and requestVersion rule govern the trailing 300-character
     * block.
     */
    public static String makeCardCancelResMsg(int requestVersion, String szIssuerInfo, String cardNo, byte[] recvMsg, int len) {
        String resMsg = "";
        String msgId = "";

        // 전문구분코드(2) Pos:5
        msgId = CommonUtil.getSpcnByteArrByLength(recvMsg, 5, 2);
        // The comparison is exact, so lowercase nd or id replies take the SC branch.
        if (msgId.equals("ND") || msgId.equals("ID")) {
            resMsg += "SB";
        } else {
            resMsg += "SC";
        }

        resMsg += CommonUtil.getSpcnByteArrByLength(recvMsg, 7, 10);            // 단말기번호(10) Pos:7

        String szDirectPosStatus = CommonUtil.getSpcnByteArrByLength(recvMsg, 35, 1);
        if (szDirectPosStatus.equals("O")) {
            resMsg += "0000";        //Error Code
        } else {
            resMsg += CommonUtil.getSpcnByteArrByLength(recvMsg, 78, 4);
        }
        resMsg += szIssuerInfo;

        if (cardNo.contains("=")) {
            cardNo = cardNo.split("=")[0];
        }

        String tempno = CommonUtil.maskingData(cardNo, 6, cardNo.length());
        resMsg += CommonUtil.padRight(tempno, 20);

        resMsg += CommonUtil.getSpcnByteArrByLength(recvMsg, 36, 10);

        if (szDirectPosStatus.equals("O")) {
            resMsg += CommonUtil.padRight(CommonUtil.getSpcnByteArrByLength(recvMsg, 78, 8), 12);//승인번호
        } else {
            resMsg += CommonUtil.padRight("", 12);//승인번호
        }

        resMsg += CommonUtil.getSpcnByteArrByLength(recvMsg, 86, 16);
        resMsg += CommonUtil.getSpcnByteArrByLength(recvMsg, 102, 2);
        resMsg += CommonUtil.getSpcnByteArrByLength(recvMsg, 104, 16);
        resMsg += CommonUtil.getSpcnByteArrByLength(recvMsg, 120, 2);
        resMsg += CommonUtil.getSpcnByteArrByLength(recvMsg, 122, 15);

        resMsg += CommonUtil.getSpcnByteArrByLength(recvMsg, 155, 2);        // Special Reject code(2) Pos:155

        resMsg += CommonUtil.padRight(CommonUtil.getSpcnByteArrByLength(recvMsg, 46, 16), 32);

        resMsg += CommonUtil.padRight(CommonUtil.getSpcnByteArrByLength(recvMsg, 62, 16), 32);

        if (CommonUtil.getSpcnByteArrByLength(recvMsg, 155, 2).equals("O2")) {
            resMsg += CommonUtil.padRight(CommonUtil.getSpcnByteArrByLength(recvMsg, 157, 27), 32);
            resMsg += CommonUtil.padRight(CommonUtil.getSpcnByteArrByLength(recvMsg, 184, 11), 32);
            resMsg += CommonUtil.padRight("", 6);
            resMsg += CommonUtil.padRight("", 1);
        } else {
            resMsg += CommonUtil.padRight(CommonUtil.getSpcnByteArrByLength(recvMsg, 157, 18), 32);                //CCTERM#(18) Pos:157
            resMsg += CommonUtil.padRight(CommonUtil.getSpcnByteArrByLength(recvMsg, 175, 13), 32);                //가맹점번호(13) Pos:175
            resMsg += CommonUtil.getSpcnByteArrByLength(recvMsg, 189, 6);
            resMsg += CommonUtil.getSpcnByteArrByLength(recvMsg, 188, 1);
        }

        int tmpl = CommonUtil.searchChar(recvMsg, 195, len, (byte) 0x1D);

        Log.i("O2VCAT", "makeCardAuthResMsg: tmpl = " + tmpl);
        if (tmpl > 0) {
            CommonUtil.getSpcnByteArrByLength(recvMsg, tmpl + 1, 2).equals("K1");

            Log.i("O2VCAT", "makeCardAuthResMsg: requestVersion = " + requestVersion);
            if (requestVersion > 1) {
                String kLenData = CommonUtil.getSpcnByteArrByLength(recvMsg, tmpl + 3, 4);
                Log.i("O2VCAT", "makeCardAuthResMsg: additionalInfoLen = " + kLenData);

                String kCheckData2 = CommonUtil.getSpcnByteArrByLength(recvMsg, tmpl + 7, readFieldLength(recvMsg, tmpl + 3, len));
                Log.i("O2VCAT", "makeCardAuthResMsg: additionalInfo = " + kCheckData2);

                resMsg += CommonUtil.padRight(kCheckData2, 300);
            }
        }

        return resMsg;
    }

    /**
     * Fixed SB code with the shorter layout of makeCardAuthResMsg_Old. The reply code at offset 5
     * is not inspected.
     */
    public static String makeCardCancelResMsg_Old(String szIssuerInfo, String cardNo, byte[] recvMsg) {
        String resMsg = "";

        resMsg += "SB";
        resMsg += CommonUtil.getSpcnByteArrByLength(recvMsg, 7, 10);            // 단말기번호(10) Pos:7

        String szDirectPosStatus = CommonUtil.getSpcnByteArrByLength(recvMsg, 35, 1);
        if (szDirectPosStatus.equals("O")) {
            resMsg += "0000";        //Error Code
        } else {
            resMsg += CommonUtil.getSpcnByteArrByLength(recvMsg, 78, 4);
        }
        resMsg += szIssuerInfo;

        if (cardNo.contains("=")) {
            cardNo = cardNo.split("=")[0];
        }

        String tempno = CommonUtil.maskingData(cardNo, 6, cardNo.length());
        resMsg += CommonUtil.padRight(tempno, 20);

        resMsg += CommonUtil.getSpcnByteArrByLength(recvMsg, 36, 10);

        if (szDirectPosStatus.equals("O")) {
            resMsg += CommonUtil.padRight(CommonUtil.getSpcnByteArrByLength(recvMsg, 78, 8), 12);//승인번호
        } else {
            resMsg += CommonUtil.padRight("", 12);//승인번호
        }

        resMsg += CommonUtil.getSpcnByteArrByLength(recvMsg, 86, 16);
        resMsg += CommonUtil.getSpcnByteArrByLength(recvMsg, 102, 2);
        resMsg += CommonUtil.getSpcnByteArrByLength(recvMsg, 104, 16);
        resMsg += CommonUtil.getSpcnByteArrByLength(recvMsg, 120, 2);
        resMsg += CommonUtil.getSpcnByteArrByLength(recvMsg, 122, 15);

        resMsg += CommonUtil.getSpcnByteArrByLength(recvMsg, 46, 16);

        resMsg += CommonUtil.getSpcnByteArrByLength(recvMsg, 62, 16);

        return resMsg;
    }


    //CASH_IC TRANS
    public static int makeCashReqMsg(String trType, String trMsg, String trackData, int isOC) {
        // Builds a cash-IC approval or cancel request chosen by trackData's first two characters:
        // C0 sends bq, C1 sends bs, and anything else returns -14 before the reset. The card
        // section is trType followed by trMsg at its own length. Fields come from trackData
        // offsets up to 192, so a shorter trackData throws. An approval packet is 184 bytes plus
        // trMsg's length, and a cancel adds 27 more for the approval number, its padding and the
        // slot from 53.
        if (isOC < 22) {
            return -14;
        }

        boolean gotransType = false;

        // Every check that runs before initVariable, this one included, leaves GlobalVariable's
        // previous request in place on -14.
        if (trackData.substring(0, 2).equals("C0"))        //승인
        {
            gotransType = true;

        } else if (trackData.substring(0, 2).equals("C1"))        //취소
        {
            gotransType = false;
        } else {
            return -14;
        }

        initVariable();

        // 전문길이
        appendLeftJustify("0000", 4);
        mPos += 4;

        // STX
        mPacket[mPos++] = STX;

        // 전문구분코드
        if (gotransType) {
            appendLeftJustify("bq", 2);        //승인
            mPos += 2;
        } else {
            appendLeftJustify("bs", 2);        //취소
            mPos += 2;
        }

        // 단말기번호
        appendLeftJustify(trackData.substring(2), 10);
        mPos += 10;

        // 전산정보
        String trMsg1 = trackData.substring(140, 140 + 6); // 전산사
        // In this layout the host tag, response flag, transaction type and transmission number sit
        // at 140, 146, 147 and 148. They follow the same blank-tag, U-or-W and generated-number
        // rules as the card builders.
        if (trMsg1.isBlank()) {
            trMsg1 = "O2VCAT";
        }
        appendLeftJustify(trMsg1, 6);
        mPos += 6;

        // 응답요구
        String trMsg2 = trackData.substring(146, 146 + 1);
        if (!trMsg2.equals("U")) {
            trMsg2 = "W";
        }

        appendLeftJustify(trMsg2, 1);
        mPos += 1;

        // 거래구분
        appendLeftJustify(trackData.substring(147, 147 + 1), 1);
        mPos += 1;

        // 전송번호
        String transNo = trackData.substring(148, 148 + 6).trim();
        if (transNo.length() > 0) {
            appendLeftJustify(transNo, 6);
            mPos += 6;
        } else {
            appendLeftJustify(CommonUtil.getSeqNum(), 6);
            mPos += 6;
        }

        // 키버젼
        appendLeftJustify("SP02", 4);
        mPos += 4;

        // PIN 사용여부
        appendLeftJustify("0", 1);
        mPos += 1;

        // 카드번호
        appendLeftJustify(trType, 1);
        mPos += 1;
        appendLeftJustify(trMsg, trMsg.length());
        mPos += trMsg.length();

        // FS
        mPacket[mPos++] = FS;

        // ic 승인번호
        appendLeftJustify("000000000", 9);
        // Nine zeros come first, then the three 9-byte slices in the reverse order of the card
        // request: offset 32, then 23, then 14.
        mPos += 9;

        appendLeftJustify(trackData.substring(32), 9);
        mPos += 9;

        appendLeftJustify(trackData.substring(23), 9);
        mPos += 9;

        appendLeftJustify(trackData.substring(14), 9);
        mPos += 9;

        // The 2-character code at 12 becomes one byte: 00 and 02 map to 0, and 01 maps to 1. Any
        // other value ends the build with -14 after the reset.
        if (trackData.substring(12, 12 + 2).equals("00")) {
            appendLeftJustify("0", 1);
            mPos += 1;
        } else if (trackData.substring(12, 12 + 2).equals("01")) {
            appendLeftJustify("1", 1);
            mPos += 1;
        } else if (trackData.substring(12, 12 + 2).equals("02")) {
            appendLeftJustify("0", 1);
            mPos += 1;
        } else {
            return -14;
        }
        if (!gotransType)                                    // 취소
        {
            String szitem10 = "";
            szitem10 = trackData.substring(41, 41 + 12).trim();
            // A cancel needs both the approval slot at 41 to 52 and the slot at 53 to 58. The
            // approval number goes out as its first 9 bytes plus 12 padding bytes, and a blank in
            // either slot returns -14.
            if (szitem10.length() > 0) {
                appendLeftJustify(szitem10, 9);
                mPos += 9;
                appendLeftJustify("", 12);
                mPos += 12;
            } else {
                return -14;
            }
            String szinstallNo = trackData.substring(53, 53 + 6).trim();
            if (szinstallNo.length() > 0) {
                appendLeftJustify(szinstallNo, 6);
                mPos += 6;
            } else {
                return -14;
            }
        }
        //FREE ITEM
        appendLeftJustify("", 1);
        mPos += 1;
        // FS
        mPacket[mPos++] = FS;

        String szCardNo = trackData.substring(154, 154 + 6).trim();
        if (szCardNo.length() > 0) {
            appendLeftJustify(szCardNo, 6);
            mPos += 6;
        } else {
            appendLeftJustify("", 6);
            mPos += 6;
        }
        String szpinper = trackData.substring(160, 160 + 2).trim();
        if (szpinper.length() > 0) {
            appendLeftJustify(szpinper, 2);
            mPos += 2;
        } else {
            appendLeftJustify("", 2);
            mPos += 2;
        }
        // The 30-byte slot holds either # plus 29 bytes of the text at 128 to 139, or, when that
        // is blank, the trimmed 30 characters at 162, or padding.
        String sztrNo = trackData.substring(128, 128 + 12).trim();
        if (sztrNo.length() > 0) {
            appendLeftJustify("#", 1);
            mPos += 1;
            appendLeftJustify(sztrNo, 29);
            mPos += 29;
        } else    //전자서명
        {
            String szeletronic = trackData.substring(162, 162 + 30).trim();
            if (szeletronic.length() > 0) {
                appendLeftJustify(szeletronic, 30);
                mPos += 30;
            } else {
                appendLeftJustify("", 30);
                mPos += 30;
            }
        }
        // Both branches write 67 bytes. An approval copies from offset 60, and a cancel writes the
        // byte at 59 first and then 66 bytes from 60.
        if (gotransType) {
            appendLeftJustify(trackData.substring(60), 67);
            mPos += 67;
        } else {
            appendLeftJustify(trackData.substring(59), 1);
            mPos += 1;
            appendLeftJustify(trackData.substring(60), 66);
            mPos += 66;
        }
        // ETX
        mPacket[mPos++] = ETX;
        // CR
        mPacket[mPos++] = CR;
        // 전문 길이 계산
        setMsgLength();
        return mPos;
    }

    /**
     * Variant with the fixed default tag, a generated sequence, the EN/37 rule applied to trMsg,
     * and padding in the three slots after the second FS. The C0/C1 choice, amount order, 00/01/02
     * mapping and cancel requirements match makeCashReqMsg.
     */
    public static int makeCashReqMsg_Old(String trType, String trMsg, String trackData, int isOC) {
        if (isOC < 22) {
            return -14;
        }

        boolean gotransType = false;

        if (trackData.substring(0, 2).equals("C0"))        //승인
        {
            gotransType = true;
        } else if (trackData.substring(0, 2).equals("C1"))        //취소
        {
            gotransType = false;
        } else {
            return -14;
        }

        initVariable();

        // 전문길이
        appendLeftJustify("0000", 4);
        mPos += 4;

        // STX
        mPacket[mPos++] = STX;

        // 전문구분코드
        if (gotransType) {
            appendLeftJustify("bq", 2);        //승인
            mPos += 2;
        } else {
            appendLeftJustify("bs", 2);        //취소
            mPos += 2;
        }

        // 단말기번호
        appendLeftJustify(trackData.substring(2), 10);
        mPos += 10;

        // 전산정보
        appendLeftJustify("O2VCAT", 8);
        mPos += 8;

        // 전송번호
        appendLeftJustify(CommonUtil.getSeqNum(), 6);
        mPos += 6;

        // 키버젼
        appendLeftJustify("SP02", 4);
        mPos += 4;

        // PIN 사용여부
        appendLeftJustify("0", 1);
        mPos += 1;

        // 카드번호
        appendLeftJustify(trType, 1);
        mPos += 1;
        if (trMsg.length() > 2) {
            String first2 = trMsg.substring(0, 2);
            if (first2.equals("EN")) {
                appendLeftJustify(trMsg, trMsg.length());
                mPos += trMsg.length();
            } else {
                appendLeftJustify(trMsg, 37);
                mPos += 37;
            }
        } else {
            appendLeftJustify(trMsg, trMsg.length());
            mPos += trMsg.length();
        }

        // FS
        mPacket[mPos++] = FS;

        // ic 승인번호
        appendLeftJustify("000000000", 9);
        mPos += 9;

        appendLeftJustify(trackData.substring(32), 9);
        mPos += 9;

        appendLeftJustify(trackData.substring(23), 9);
        mPos += 9;

        appendLeftJustify(trackData.substring(14), 9);
        mPos += 9;

        if (trackData.substring(12, 12 + 2).equals("00")) {
            appendLeftJustify("0", 1);
            mPos += 1;
        } else if (trackData.substring(12, 12 + 2).equals("01")) {
            appendLeftJustify("1", 1);
            mPos += 1;
        } else if (trackData.substring(12, 12 + 2).equals("02")) {
            appendLeftJustify("0", 1);
            mPos += 1;
        } else {
            return -14;
        }

        if (!gotransType)        // 취소
        {
            String szitem10 = "";
            szitem10 = trackData.substring(41, 41 + 12).trim();
            if (szitem10.length() > 0) {
                appendLeftJustify(szitem10, 9);
                mPos += 9;
                appendLeftJustify("", 12);
                mPos += 12;
            } else {
                return -14;
            }
            String szinstallNo = trackData.substring(53, 53 + 6).trim();
            if (szinstallNo.length() > 0) {
                appendLeftJustify(szinstallNo, 6);
                mPos += 6;
            } else {
                return -14;
            }
        }

        //FREE ITEM
        appendLeftJustify("", 1);
        mPos += 1;

        // FS
        mPacket[mPos++] = FS;

        appendLeftJustify("", 6);
        mPos += 6;

        appendLeftJustify("", 2);
        mPos += 2;

        appendLeftJustify("", 30);
        mPos += 30;

        if (gotransType) {
            appendLeftJustify(trackData.substring(60), 67);
            mPos += 67;
        } else {
            appendLeftJustify(trackData.substring(59), 1);
            mPos += 1;
            appendLeftJustify(trackData.substring(60), 66);
            mPos += 66;
        }

        // ETX
        mPacket[mPos++] = ETX;

        // CR
        mPacket[mPos++] = CR;

        // 전문 길이 계산
        setMsgLength();

        return mPos;
    }

    /**
     * Converts a cash-IC reply to CA when its code is br, and to CB otherwise. The layout sits one
     * byte further on than the card replies, with the error code or success number starting at 79.
     * After the masked card number and the padded slices from 46, 62, 88 and 108, a 300-wide block
     * is appended, which is filled only for SP02 replies.
     */
    public static String makeCashResMsg(String szIssuerInfo, String cardNo, byte[] recvMsg, int len) {
        String msgid = "";
        String resMsg = "";

        msgid = CommonUtil.getSpcnByteArrByLength(recvMsg, 5, 2);
        if (msgid.equals("br")) {
            resMsg += "CA";
        } else {
            resMsg += "CB";
        }

        resMsg += CommonUtil.getSpcnByteArrByLength(recvMsg, 7, 10);            // 단말기번호(10) Pos:7

        String szDirectPosStatus = CommonUtil.getSpcnByteArrByLength(recvMsg, 35, 1);
        // Status O at 35 means success, so the 9 bytes from 79 fill the 12-wide number slot.
        // Otherwise the 4 bytes at 79 are the error code and the slot is padding.
        if (szDirectPosStatus.equals("O")) {
            resMsg += "0000";        //Error Code
        } else {
            resMsg += CommonUtil.getSpcnByteArrByLength(recvMsg, 79, 4);
        }
        resMsg += szIssuerInfo;

        if (cardNo.contains("=")) {
            cardNo = cardNo.split("=")[0];
        }

        String tempno = CommonUtil.maskingData(cardNo, 6, cardNo.length());
        resMsg += CommonUtil.padRight(tempno, 20);

        resMsg += CommonUtil.getSpcnByteArrByLength(recvMsg, 36, 10);

        if (szDirectPosStatus.equals("O")) {
            resMsg += CommonUtil.padRight(CommonUtil.getSpcnByteArrByLength(recvMsg, 79, 9), 12);//bill key
        } else {
            resMsg += CommonUtil.padRight("", 12);//bill key
        }

        resMsg += CommonUtil.padRight(CommonUtil.getSpcnByteArrByLength(recvMsg, 46, 16), 32);
        resMsg += CommonUtil.padRight(CommonUtil.getSpcnByteArrByLength(recvMsg, 62, 16), 32);
        resMsg += CommonUtil.padRight(CommonUtil.getSpcnByteArrByLength(recvMsg, 88, 20), 32);

        // 신용계좌번호
        resMsg += CommonUtil.padRight(CommonUtil.getSpcnByteArrByLength(recvMsg, 108, 20), 32);

        String tmpStr = "";
        // When the key version at 31 to 34 is SP02, a four-digit length at 458 describes the data
        // from 462. readFieldLength gives 0 when those digits are not a number or run past len,
        // and the block then stays padding.
        if (CommonUtil.getSpcnByteArrByLength(recvMsg, 31, 4).equals("SP02")) {
            int cstmData = readFieldLength(recvMsg, 458, len);
            if (cstmData > 0) {
                tmpStr = CommonUtil.getSpcnByteArrByLength(recvMsg, 462, cstmData);
            }
        }
        resMsg += CommonUtil.padRight(tmpStr, 300);

        return resMsg;
    }

    /**
     * Same opening as makeCashResMsg, but it ends after the two unpadded 16-byte slices at 46 and
     * 62.
     */
    public static String makeCashResMsg_Old(String szIssuerInfo, String cardNo, byte[] recvMsg) {
        String msgid = "";
        String resMsg = "";

        msgid = CommonUtil.getSpcnByteArrByLength(recvMsg, 5, 2);
        if (msgid.equals("br")) {
            resMsg += "CA";
        } else {
            resMsg += "CB";
        }

        resMsg += CommonUtil.getSpcnByteArrByLength(recvMsg, 7, 10);            // 단말기번호(10) Pos:7

        String szDirectPosStatus = CommonUtil.getSpcnByteArrByLength(recvMsg, 35, 1);
        if (szDirectPosStatus.equals("O")) {
            resMsg += "0000";        //Error Code
        } else {
            resMsg += CommonUtil.getSpcnByteArrByLength(recvMsg, 79, 4);
        }

        resMsg += szIssuerInfo;

        if (cardNo.contains("=")) {
            cardNo = cardNo.split("=")[0];
        }

        String tempno = CommonUtil.maskingData(cardNo, 6, cardNo.length());
        resMsg += CommonUtil.padRight(tempno, 20);

        resMsg += CommonUtil.getSpcnByteArrByLength(recvMsg, 36, 10);

        if (szDirectPosStatus.equals("O")) {
            resMsg += CommonUtil.padRight(CommonUtil.getSpcnByteArrByLength(recvMsg, 79, 9), 12);//bill key
        } else {
            resMsg += CommonUtil.padRight("", 12);//bill key
        }

        resMsg += CommonUtil.getSpcnByteArrByLength(recvMsg, 46, 16);

        resMsg += CommonUtil.getSpcnByteArrByLength(recvMsg, 62, 16);

        return resMsg;
    }

    //point_save
    public static int makePointReqMsg(String szIcSign, String szEncReq, String encCardType, String posInfo, int isOC) {
        // Builds a point request whose code follows posInfo's prefix Y0 to Y7: yk, ym, yo, yq, ys,
        // yu, yw, yy, every second letter starting from k. Fields come from posInfo offsets up to
        // 614, plus two optional raw blocks of 304 and 200 characters with an RS between them.
        // Codes 1, 3 and 5 need non-blank slots at 32 and 44. Code 2 may carry encCardType in its
        // 16-byte field, and every other code gets sixteen zeros there.
        if (isOC < 22) {
            return -14;
        }

        int trMsg = 0;
        // The prefix is checked before the reset, so an unknown prefix leaves GlobalVariable's
        // earlier request as it was.
        if (posInfo.substring(0, 2).equals("Y0")) {
            trMsg = 0;
        } else if (posInfo.substring(0, 2).equals("Y1")) {
            trMsg = 1;
        } else if (posInfo.substring(0, 2).equals("Y2")) {
            trMsg = 2;
        } else if (posInfo.substring(0, 2).equals("Y3")) {
            trMsg = 3;
        } else if (posInfo.substring(0, 2).equals("Y4")) {
            trMsg = 4;
        } else if (posInfo.substring(0, 2).equals("Y5")) {
            trMsg = 5;
        } else if (posInfo.substring(0, 2).equals("Y6")) {
            trMsg = 6;
        } else if (posInfo.substring(0, 2).equals("Y7")) {
            trMsg = 7;
        } else {
            return -14;
        }

        initVariable();

        // 전문길이
        appendLeftJustify("0000", 4);
        mPos += 4;

        // STX
        mPacket[mPos++] = STX;

        // 전문구분코드
        if (trMsg == 0) {
            appendLeftJustify("yk", 2);
            mPos += 2;
        } else if (trMsg == 1) {
            appendLeftJustify("ym", 2);
            mPos += 2;
        } else if (trMsg == 2) {
            appendLeftJustify("yo", 2);
            mPos += 2;
        } else if (trMsg == 3) {
            appendLeftJustify("yq", 2);
            mPos += 2;
        } else if (trMsg == 4) {
            appendLeftJustify("ys", 2);
            mPos += 2;
        } else if (trMsg == 5) {
            appendLeftJustify("yu", 2);
            mPos += 2;
        } else if (trMsg == 6) {
            appendLeftJustify("yw", 2);
            mPos += 2;
        } else if (trMsg == 7) {
            appendLeftJustify("yy", 2);
            mPos += 2;
        } else {
            return -14;
        }


        // 단말기번호
        appendLeftJustify(posInfo.substring(2), 10);
        mPos += 10;

        // 전산정보
        String trMsg1 = posInfo.substring(79, 79 + 6); // 전산사
        if (trMsg1.isBlank()) {
            trMsg1 = "O2VCAT";
        }
        appendLeftJustify(trMsg1, 6);
        mPos += 6;

        // 응답요구
        String trMsg2 = posInfo.substring(85, 85 + 1);
        if (!trMsg2.equals("U")) {
            trMsg2 = "W";
        }

        appendLeftJustify(trMsg2, 1);
        mPos += 1;

        // 거래구분코드
        String trMsg3 = posInfo.substring(87, 87 + 1);
        appendLeftJustify(trMsg3, 1);
        mPos += 1;

        // 전송번호
        String trscNo = posInfo.substring(602, 602 + 6).trim();
        // Unlike the card builders, this builder reads the transmission number from offsets 602 to
        // 607 and falls back to a generated one when it is blank.
        if (trscNo.length() > 0) {
            appendLeftJustify(trscNo, 6);
            mPos += 6;
        } else {
            appendLeftJustify(CommonUtil.getSeqNum(), 6);
            mPos += 6;
        }

        // 키버젼
        appendLeftJustify("SP02", 4);
        mPos += 4;

        // PIN 사용여부
        appendLeftJustify(szIcSign, 1);
        mPos += 1;

        // 카드정보
        appendLeftJustify(szEncReq, szEncReq.length());
        mPos += szEncReq.length();

        // FS
        mPacket[mPos++] = FS;

        // The slices are taken out of order: nine bytes from 17, two from 12, and further on three
        // from 14. posInfo's characters 12 to 25 are therefore spread across three fields.
        appendLeftJustify(posInfo.substring(17), 9);
        mPos += 9;

        appendLeftJustify(posInfo.substring(12), 2);
        mPos += 2;

        // For codes 1, 3 and 5, a slot of exactly twelve spaces at 32, or six at 44, ends the
        // build with -14 after the reset. Other codes send those 18 bytes as blanks.
        if (trMsg == 1 || trMsg == 3 || trMsg == 5) {
            if (posInfo.substring(32, 32 + 12).equals("            ")) {
                return -14;
            }
            appendLeftJustify(posInfo.substring(32), 12);
            mPos += 12;

            if (posInfo.substring(44, 44 + 6).equals("      ")) {
                return -14;
            }

            appendLeftJustify(posInfo.substring(44), 6);
            mPos += 6;
        } else {
            appendLeftJustify("            ", 12);
            mPos += 12;

            appendLeftJustify("      ", 6);
            mPos += 6;
        }

        if (trMsg == 2) {
            if (encCardType.length() > 0) {
                appendLeftJustify(encCardType, 16);
                mPos += 16;
            } else {
                appendLeftJustify("0000000000000000", 16);
                mPos += 16;
            }

        } else {
            appendLeftJustify("0000000000000000", 16);
            mPos += 16;
        }

        appendLeftJustify(posInfo.substring(14), 3);
        mPos += 3;

        String trCashIcSign = posInfo.substring(608, 608 + 6).trim();
        if (trCashIcSign.length() > 0) {
            appendLeftJustify(trCashIcSign, 6);
            mPos += 6;
        } else {
            appendLeftJustify("", 6);
            mPos += 6;
        }

        appendLeftJustify(posInfo.substring(50), 38);
        mPos += 38;

        // The 304-character block is sent untrimmed at full width when it has any non-blank
        // content, and left out entirely when blank, so the packet is either 304 bytes longer or
        // not. The coupon block below follows the same rule with 200 characters.
        String szCardUseReq = posInfo.substring(88, 88 + 304).trim();
        String szCardUseOrgData = "";
        if (szCardUseReq.length() > 0) {
            szCardUseOrgData = posInfo.substring(88, 88 + 304);
            appendLeftJustify(szCardUseOrgData, szCardUseOrgData.length());
            mPos += szCardUseOrgData.length();
        } else {
            appendLeftJustify(szCardUseReq, szCardUseReq.length());
            mPos += szCardUseReq.length();
        }

        // The RS is written even when the card-use block was left out, so the coupon block always
        // follows a separator.
        mPacket[mPos++] = RS;


        String szCouponReq = posInfo.substring(392, 392 + 200).trim();

        String szCouponOrgData = "";
        if (szCouponReq.length() > 0) {
            szCouponOrgData = posInfo.substring(392, 392 + 200);
            appendLeftJustify(szCouponOrgData, szCouponOrgData.length());
            mPos += szCouponOrgData.length();
        } else {
            appendLeftJustify(szCouponReq, szCouponReq.length());
            mPos += szCouponReq.length();
        }

        // ETX
        mPacket[mPos++] = ETX;

        // CR
        mPacket[mPos++] = CR;

        // 전문 길이 계산
        setMsgLength();

        return mPos;
    }

    /**
     * Maps the reply code to YA to YH, with yl, yn, yp, yr, yt, yv, yx and yz each one letter
     * after its request code, and passes any other code through unchanged. After the common header
     * it appends four 9-byte point slices, the 15-byte slice at 126 and two 16-byte slices. Other
     * replies add four 40-byte balances, 55 bytes from 301, a campaign block up to an RS, an
     * additional block, and a reserved block.
     */
    public static String makePointResMsg(String szIssuerInfo, String cardNo, byte[] recvMsg, int len) {
        String msgid = "";
        String resMsg = "";

        msgid = CommonUtil.getSpcnByteArrByLength(recvMsg, 5, 2);
        if (msgid.equals("yl")) {
            resMsg += "YA";
        } else if (msgid.equals("yn")) {
            resMsg += "YB";
        } else if (msgid.equals("yp")) {
            resMsg += "YC";
        } else if (msgid.equals("yr")) {
            resMsg += "YD";
        } else if (msgid.equals("yt")) {
            resMsg += "YE";
        } else if (msgid.equals("yv")) {
            resMsg += "YF";
        } else if (msgid.equals("yx")) {
            resMsg += "YG";
        } else if (msgid.equals("yz")) {
            resMsg += "YH";
        } else {
            resMsg += msgid;            // 전문구분코드(2) Pos:5
        }

        resMsg += CommonUtil.getSpcnByteArrByLength(recvMsg, 7, 10);            // 단말기번호(10) Pos:7

        String szDirectPosStatus = CommonUtil.getSpcnByteArrByLength(recvMsg, 35, 1);
        if (szDirectPosStatus.equals("O")) {
            resMsg += "0000";        //Error Code
        } else {
            resMsg += CommonUtil.getSpcnByteArrByLength(recvMsg, 78, 4);
        }
        resMsg += szIssuerInfo;

        if (cardNo.contains("=")) {
            cardNo = cardNo.split("=")[0];
        }

        String tempno = CommonUtil.maskingData(cardNo, 6, cardNo.length());
        resMsg += CommonUtil.padRight(tempno, 20);

        resMsg += CommonUtil.getSpcnByteArrByLength(recvMsg, 36, 10);

        // For points, a successful reply's approval number is 12 bytes from 78, filling the
        // 12-wide slot completely.
        if (szDirectPosStatus.equals("O")) {
            resMsg += CommonUtil.padRight(CommonUtil.getSpcnByteArrByLength(recvMsg, 78, 12), 12);//승인번호
        } else {
            resMsg += CommonUtil.padRight("", 12);//승인번호
        }

        resMsg += CommonUtil.getSpcnByteArrByLength(recvMsg, 90, 9);            // 응답코드
        resMsg += CommonUtil.getSpcnByteArrByLength(recvMsg, 99, 9);            // 결제포인트
        resMsg += CommonUtil.getSpcnByteArrByLength(recvMsg, 108, 9);            // 멤버쉬포인트
        resMsg += CommonUtil.getSpcnByteArrByLength(recvMsg, 117, 9);            // 누계적립포인트
        resMsg += CommonUtil.getSpcnByteArrByLength(recvMsg, 126, 15);            // 포인트가맹점번호
        resMsg += CommonUtil.getSpcnByteArrByLength(recvMsg, 46, 16);
        resMsg += CommonUtil.getSpcnByteArrByLength(recvMsg, 62, 16);

        // A yz reply skips the balance slices. It appends 160 characters of padding and 55 more,
        // then returns without the campaign, additional or reserved blocks.
        if (CommonUtil.getSpcnByteArrByLength(recvMsg, 5, 2).equals("yz")) {
            resMsg += CommonUtil.padRight("", 40);//카드잔액
            resMsg += CommonUtil.padRight("", 40);//결제잔액
            resMsg += CommonUtil.padRight("", 40);//포인트잔액
            resMsg += CommonUtil.padRight("", 40);//쿠폰잔액

            int nPosTemp = CommonUtil.searchChar(recvMsg, 0, len, (byte) 0x1E);
            resMsg += CommonUtil.padRight("", 55);

            int nPos = nPosTemp + 1;
            nPosTemp = CommonUtil.searchChar(recvMsg, nPos, len, (byte) 0x1E);
            if (nPosTemp > 0) {
                CommonUtil.getSpcnByteArrByLength(recvMsg, nPos, nPosTemp + nPos - 1);
            }

            return resMsg;
        }

        resMsg += CommonUtil.getSpcnByteArrByLength(recvMsg, 141, 40);            // 카드잔액
        resMsg += CommonUtil.getSpcnByteArrByLength(recvMsg, 181, 40);            // 결제잔액
        resMsg += CommonUtil.getSpcnByteArrByLength(recvMsg, 221, 40);            // 포인트잔액
        resMsg += CommonUtil.getSpcnByteArrByLength(recvMsg, 261, 40);            // 쿠폰잔액
        resMsg += CommonUtil.getSpcnByteArrByLength(recvMsg, 301, 55);

        // 캠페인정보 (356 ~ RS)
        int nPos = CommonUtil.searchChar(recvMsg, 356, len, (byte) 0x1E);
        String szCampaign;
        // The campaign text runs from 356 up to the first RS. If none is found, nPos is set to 355
        // so the next search still starts at 356, and the campaign field is padding.
        if (nPos > 0) {
            szCampaign = CommonUtil.getSpcnByteArrByLength(recvMsg, 356, nPos - 356);
            CommonUtil.PrintLogcatArray("캠페인정보", szCampaign.getBytes());
        } else {
            nPos = 355;
            szCampaign = "";
        }
        resMsg += CommonUtil.padRight(szCampaign, 300);

        // 추가정보 (RS ~ GS 또는 ETX)
        int nPosTemp;
        // SP02 replies end the additional block at a GS, and others at ETX. Either search starts
        // just past the RS.
        if (CommonUtil.getSpcnByteArrByLength(recvMsg, 31, 4).equals("SP02")) {
            nPosTemp = CommonUtil.searchChar(recvMsg, nPos + 1, len, (byte) 0x1D);
        } else {
            nPosTemp = CommonUtil.searchChar(recvMsg, nPos + 1, len, (byte) 0x03);
        }

        if (nPosTemp > 0) {
            // The length is the gap between the separators. With the RS at 400 and the terminator
            // at 420, the block is bytes 401 to 419, 19 bytes in all.
            String tmpStr = CommonUtil.getSpcnByteArrByLength(recvMsg, nPos + 1, nPosTemp - nPos - 1);
            CommonUtil.PrintLogcatArray("추가정보", tmpStr.getBytes());
            resMsg += CommonUtil.padRight(tmpStr, 400);
            CommonUtil.getSpcnByteArrByLength(recvMsg, nPosTemp, 2).equals("K1");
        } else {
            resMsg += CommonUtil.padRight("", 400);
        }

        // 신규예비필드 (GS ~ ETX)
        if (CommonUtil.getSpcnByteArrByLength(recvMsg, 31, 4).equals("SP02")) {
            // For SP02 the reserved block runs from just after the GS to the ETX, so nEtxPos -
            // nPosTemp - 1 equals nEtxPos - nStart. Its first six characters are dropped and the
            // rest is padded to 300, and without a GS the block is padding.
            int nStart = nPosTemp + 1;
            int nEtxPos = CommonUtil.searchChar(recvMsg, nStart, len, (byte) 0x03);
            if (nPosTemp > 0) {
                String tmpStr = CommonUtil.getSpcnByteArrByLength(recvMsg, nStart, nEtxPos - nPosTemp - 1);
                CommonUtil.PrintLogcatArray("신규예비필드", tmpStr.getBytes());
                return resMsg + CommonUtil.padRight(tmpStr.substring(6), 300);
            }
            return resMsg + CommonUtil.padRight("", 300);
        }

        return resMsg + CommonUtil.padRight("", 300);
    }

    //card_check
    public static int makeCheckReqMsg(String trMsg, int isOC) {
        // Builds the DK check request. The threshold of 50 is where the last slice read from trMsg
        // ends. The seven slices at 12, 20, 22, 26, 28, 38 and 44 lie back to back with widths 8,
        // 2, 4, 2, 10, 6 and 6, so trMsg's characters 12 to 49 go out in order. The packet is
        // always 91 bytes, with a length field of 0087.
        if (isOC < 50) {
            return -14;
        }

        initVariable();

        // 전문길이
        appendLeftJustify("0000", 4);
        mPos += 4;

        // STX
        mPacket[mPos++] = STX;

        // 구분코드
        appendLeftJustify("DK", 2);
        mPos += 2;

        // 단말기번호
        appendLeftJustify(trMsg.substring(2), 10);
        mPos += 10;

        // 전산정보
        appendLeftJustify("O2VCAT", 8);
        mPos += 8;

        // 전송번호
        appendLeftJustify(CommonUtil.getSeqNum(), 6);
        mPos += 6;

        appendLeftJustify(trMsg.substring(12), 8);
        mPos += 8;

        appendLeftJustify(trMsg.substring(20), 2);
        mPos += 2;

        appendLeftJustify(trMsg.substring(22), 4);
        mPos += 4;

        appendLeftJustify(trMsg.substring(26), 2);
        mPos += 2;

        appendLeftJustify(trMsg.substring(28), 10);
        mPos += 10;

        appendLeftJustify(trMsg.substring(38), 6);
        mPos += 6;

        appendLeftJustify(trMsg.substring(44), 6);
        mPos += 6;

        // Reserved
        appendLeftJustify("", 20);
        mPos += 20;

        // ETX
        mPacket[mPos++] = ETX;

        // CR
        mPacket[mPos++] = CR;

        // 전문 길이 계산
        setMsgLength();

        return mPos;
    }

    /**
     * Joins the reply code, terminal number, the 4 bytes at 106, and the contiguous bytes 32 to
     * 105 split as 10 followed by four 16-byte slices, 90 characters in all.
     */
    public static String makeCheckResMsg(byte recvMsg[]) {
        String resMsg = "";

        resMsg += CommonUtil.getSpcnByteArrByLength(recvMsg, 5, 2);             // 전문구분코드(2) Pos:5
        resMsg += CommonUtil.getSpcnByteArrByLength(recvMsg, 7, 10);            // 단말기번호(10) Pos:7
        resMsg += CommonUtil.getSpcnByteArrByLength(recvMsg, 106, 4);
        resMsg += CommonUtil.getSpcnByteArrByLength(recvMsg, 32, 10);
        resMsg += CommonUtil.getSpcnByteArrByLength(recvMsg, 42, 16);
        resMsg += CommonUtil.getSpcnByteArrByLength(recvMsg, 58, 16);
        resMsg += CommonUtil.getSpcnByteArrByLength(recvMsg, 74, 16);
        resMsg += CommonUtil.getSpcnByteArrByLength(recvMsg, 90, 16);

        return resMsg;
    }

    //cancel_result
    public static String makeCancelResMsg(int trMsg, byte[] recvMsg, int len) {
        // Formats a cancel result as QA plus the terminal number and four fields whose offsets
        // depend on the reply code at 5 and on trMsg. For trMsg 0 the status byte is at 31 and
        // every later field sits four bytes earlier (31, 74, 32, 42, 58 against 35, 78, 36, 46,
        // 62). Card codes read an 8-byte approval number, BT codes read 9 bytes starting one byte
        // later, and point codes read 12 bytes.
        String resMsg = "";
        String trMsgtype = CommonUtil.getSpcnByteArrByLength(recvMsg, 5, 2);
        resMsg += "QA";
        resMsg += CommonUtil.getSpcnByteArrByLength(recvMsg, 7, 10);

        if (trMsgtype.equals("ND") || trMsgtype.equals("nd")
                || trMsgtype.equals("ID") || trMsgtype.equals("id")
                || trMsgtype.equals("IZ") || trMsgtype.equals("iz"))            // 카드
        {
            if (trMsg == 0)        //취소전문
            {
                // Status O again decides whether the bytes after the fixed part are an error code
                // or an approval number. With trMsg 0 both readings start at 74.
                if (CommonUtil.getSpcnByteArrByLength(recvMsg, 31, 1).equals("O")) {
                    resMsg += "0000";
                } else {
                    resMsg += CommonUtil.getSpcnByteArrByLength(recvMsg, 74, 4);
                }

                resMsg += CommonUtil.getSpcnByteArrByLength(recvMsg, 32, 10);                    //조회데이타

                if (CommonUtil.getSpcnByteArrByLength(recvMsg, 31, 1).equals("O")) {
                    resMsg += CommonUtil.padRight(CommonUtil.getSpcnByteArrByLength(recvMsg, 74, 8), 12);
                } else {
                    resMsg += CommonUtil.padRight("", 12);
                }

                resMsg += CommonUtil.padRight(CommonUtil.getSpcnByteArrByLength(recvMsg, 42, 16), 32);
                resMsg += CommonUtil.padRight(CommonUtil.getSpcnByteArrByLength(recvMsg, 58, 16), 32);
            } else {
                if (CommonUtil.getSpcnByteArrByLength(recvMsg, 35, 1).equals("O")) {
                    resMsg += "0000";
                } else {
                    resMsg += CommonUtil.getSpcnByteArrByLength(recvMsg, 78, 4);
                }

                resMsg += CommonUtil.getSpcnByteArrByLength(recvMsg, 36, 10);                    //조회데이타

                if (CommonUtil.getSpcnByteArrByLength(recvMsg, 35, 1).equals("O")) {
                    resMsg += CommonUtil.padRight(CommonUtil.getSpcnByteArrByLength(recvMsg, 78, 8), 12);
                } else {
                    resMsg += CommonUtil.padRight("", 12);
                }

                resMsg += CommonUtil.padRight(CommonUtil.getSpcnByteArrByLength(recvMsg, 46, 16), 32);
                resMsg += CommonUtil.padRight(CommonUtil.getSpcnByteArrByLength(recvMsg, 62, 16), 32);
            }
        } else if (trMsgtype.equals("BT") || trMsgtype.equals("bt"))    // 현금영수증
        {
            // Cash-receipt replies put the error code and the 9-byte approval number one byte
            // later than card replies, at 75 or 79.
            if (trMsg == 0)        //취소전문
            {
                if (CommonUtil.getSpcnByteArrByLength(recvMsg, 31, 1).equals("O")) {
                    resMsg += "0000";
                } else {
                    resMsg += CommonUtil.getSpcnByteArrByLength(recvMsg, 75, 4);
                }

                resMsg += CommonUtil.getSpcnByteArrByLength(recvMsg, 32, 10);                    //조회데이타

                if (CommonUtil.getSpcnByteArrByLength(recvMsg, 31, 1).equals("O")) {
                    resMsg += CommonUtil.padRight(CommonUtil.getSpcnByteArrByLength(recvMsg, 75, 9), 12);
                } else {
                    resMsg += CommonUtil.padRight("", 12);
                }

                resMsg += CommonUtil.padRight(CommonUtil.getSpcnByteArrByLength(recvMsg, 42, 16), 32);
                resMsg += CommonUtil.padRight(CommonUtil.getSpcnByteArrByLength(recvMsg, 58, 16), 32);
            } else {
                if (CommonUtil.getSpcnByteArrByLength(recvMsg, 35, 1).equals("O")) {
                    resMsg += "0000";
                } else {
                    resMsg += CommonUtil.getSpcnByteArrByLength(recvMsg, 79, 4);
                }
                resMsg += CommonUtil.getSpcnByteArrByLength(recvMsg, 36, 10);                    //조회데이타
                if (CommonUtil.getSpcnByteArrByLength(recvMsg, 35, 1).equals("O")) {
                    resMsg += CommonUtil.padRight(CommonUtil.getSpcnByteArrByLength(recvMsg, 79, 9), 12);
                } else {
                    resMsg += CommonUtil.padRight("", 12);
                }

                resMsg += CommonUtil.padRight(CommonUtil.getSpcnByteArrByLength(recvMsg, 46, 16), 32);
                resMsg += CommonUtil.padRight(CommonUtil.getSpcnByteArrByLength(recvMsg, 62, 16), 32);
            }
        } else if (trMsgtype.equals("YN") || trMsgtype.equals("yn")        // 포인트 취소
                || trMsgtype.equals("YR") || trMsgtype.equals("yr")
                || trMsgtype.equals("YV") || trMsgtype.equals("yv")) {
            if (trMsg == 0)        //취소전문
            {
                if (CommonUtil.getSpcnByteArrByLength(recvMsg, 31, 1).equals("O")) {
                    resMsg += "0000";
                } else {
                    resMsg += CommonUtil.getSpcnByteArrByLength(recvMsg, 74, 4);
                }

                resMsg += CommonUtil.getSpcnByteArrByLength(recvMsg, 32, 10);                    //조회데이타

                if (CommonUtil.getSpcnByteArrByLength(recvMsg, 31, 1).equals("O")) {
                    resMsg += CommonUtil.padRight(CommonUtil.getSpcnByteArrByLength(recvMsg, 74, 12), 12);
                } else {
                    resMsg += CommonUtil.padRight("", 12);
                }

                resMsg += CommonUtil.padRight(CommonUtil.getSpcnByteArrByLength(recvMsg, 42, 16), 32);
                resMsg += CommonUtil.padRight(CommonUtil.getSpcnByteArrByLength(recvMsg, 58, 16), 32);
            } else {
                if (CommonUtil.getSpcnByteArrByLength(recvMsg, 35, 1).equals("O")) {
                    resMsg += "0000";
                } else {
                    resMsg += CommonUtil.getSpcnByteArrByLength(recvMsg, 78, 4);
                }

                resMsg += CommonUtil.getSpcnByteArrByLength(recvMsg, 36, 10);                    //조회데이타

                if (CommonUtil.getSpcnByteArrByLength(recvMsg, 35, 1).equals("O")) {
                    resMsg += CommonUtil.padRight(CommonUtil.getSpcnByteArrByLength(recvMsg, 78, 12), 12);
                } else {
                    resMsg += CommonUtil.padRight("", 12);
                }

                resMsg += CommonUtil.padRight(CommonUtil.getSpcnByteArrByLength(recvMsg, 46, 16), 32);
                resMsg += CommonUtil.padRight(CommonUtil.getSpcnByteArrByLength(recvMsg, 62, 16), 32);
            }
        } else if (trMsgtype.equals("I4") || trMsgtype.equals("i4"))        // 현금IC
        {
            // I4 has one layout whatever trMsg is, and takes no error code from the reply: a
            // status other than O is reported as XXXX.
            if (CommonUtil.getSpcnByteArrByLength(recvMsg, 31, 1).equals("O")) {
                resMsg += "0000";
            } else {
                resMsg += "XXXX";
            }

            resMsg += CommonUtil.getSpcnByteArrByLength(recvMsg, 32, 10);                    //조회데이타

            if (CommonUtil.getSpcnByteArrByLength(recvMsg, 31, 1).equals("O")) {
                resMsg += CommonUtil.padRight(CommonUtil.getSpcnByteArrByLength(recvMsg, 74, 12), 12);
            } else {
                resMsg += CommonUtil.padRight("", 12);
            }

            resMsg += CommonUtil.padRight(CommonUtil.getSpcnByteArrByLength(recvMsg, 42, 16), 32);
            resMsg += CommonUtil.padRight(CommonUtil.getSpcnByteArrByLength(recvMsg, 58, 16), 32);
        } else {
            // Unrecognised codes still produce a full-width result: XXXX followed by padded fields
            // of 10, 12, 32 and 32.
            resMsg += "XXXX";
            resMsg += CommonUtil.padRight("", 10);
            resMsg += CommonUtil.padRight("", 12);
            resMsg += CommonUtil.padRight("", 32);
            resMsg += CommonUtil.padRight("", 32);
        }

        return resMsg;

    }

    //cancel_result (승인번호 20자리)
    public static String makeCancelResMsg2(int trMsg, byte[] recvMsg, int len) {
        // Same branches and offsets as makeCancelResMsg, but the code is QB and every
        // approval-number field is padded to 20 instead of 12, so each result is 8 characters
        // wider.
        String resMsg = "";
        String trMsgtype = CommonUtil.getSpcnByteArrByLength(recvMsg, 5, 2);
        resMsg += "QB";
        resMsg += CommonUtil.getSpcnByteArrByLength(recvMsg, 7, 10);

        if (trMsgtype.equals("ND") || trMsgtype.equals("nd")
                || trMsgtype.equals("ID") || trMsgtype.equals("id")
                || trMsgtype.equals("IZ") || trMsgtype.equals("iz"))            // 카드
        {
            if (trMsg == 0)        //취소전문
            {
                if (CommonUtil.getSpcnByteArrByLength(recvMsg, 31, 1).equals("O")) {
                    resMsg += "0000";
                } else {
                    resMsg += CommonUtil.getSpcnByteArrByLength(recvMsg, 74, 4);
                }

                resMsg += CommonUtil.getSpcnByteArrByLength(recvMsg, 32, 10);                    //조회데이타

                if (CommonUtil.getSpcnByteArrByLength(recvMsg, 31, 1).equals("O")) {
                    resMsg += CommonUtil.padRight(CommonUtil.getSpcnByteArrByLength(recvMsg, 74, 8), 20);
                } else {
                    resMsg += CommonUtil.padRight("", 20);
                }

                resMsg += CommonUtil.padRight(CommonUtil.getSpcnByteArrByLength(recvMsg, 42, 16), 32);
                resMsg += CommonUtil.padRight(CommonUtil.getSpcnByteArrByLength(recvMsg, 58, 16), 32);
            } else {
                if (CommonUtil.getSpcnByteArrByLength(recvMsg, 35, 1).equals("O")) {
                    resMsg += "0000";
                } else {
                    resMsg += CommonUtil.getSpcnByteArrByLength(recvMsg, 78, 4);
                }

                resMsg += CommonUtil.getSpcnByteArrByLength(recvMsg, 36, 10);                    //조회데이타

                if (CommonUtil.getSpcnByteArrByLength(recvMsg, 35, 1).equals("O")) {
                    resMsg += CommonUtil.padRight(CommonUtil.getSpcnByteArrByLength(recvMsg, 78, 8), 20);
                } else {
                    resMsg += CommonUtil.padRight("", 20);
                }

                resMsg += CommonUtil.padRight(CommonUtil.getSpcnByteArrByLength(recvMsg, 46, 16), 32);
                resMsg += CommonUtil.padRight(CommonUtil.getSpcnByteArrByLength(recvMsg, 62, 16), 32);
            }
        } else if (trMsgtype.equals("BT") || trMsgtype.equals("bt"))    // 현금영수증
        {
            if (trMsg == 0)        //취소전문
            {
                if (CommonUtil.getSpcnByteArrByLength(recvMsg, 31, 1).equals("O")) {
                    resMsg += "0000";
                } else {
                    resMsg += CommonUtil.getSpcnByteArrByLength(recvMsg, 75, 4);
                }

                resMsg += CommonUtil.getSpcnByteArrByLength(recvMsg, 32, 10);                    //조회데이타

                if (CommonUtil.getSpcnByteArrByLength(recvMsg, 31, 1).equals("O")) {
                    resMsg += CommonUtil.padRight(CommonUtil.getSpcnByteArrByLength(recvMsg, 75, 9), 20);
                } else {
                    resMsg += CommonUtil.padRight("", 20);
                }

                resMsg += CommonUtil.padRight(CommonUtil.getSpcnByteArrByLength(recvMsg, 42, 16), 32);
                resMsg += CommonUtil.padRight(CommonUtil.getSpcnByteArrByLength(recvMsg, 58, 16), 32);
            } else {
                if (CommonUtil.getSpcnByteArrByLength(recvMsg, 35, 1).equals("O")) {
                    resMsg += "0000";
                } else {
                    resMsg += CommonUtil.getSpcnByteArrByLength(recvMsg, 79, 4);
                }
                resMsg += CommonUtil.getSpcnByteArrByLength(recvMsg, 36, 10);                    //조회데이타
                if (CommonUtil.getSpcnByteArrByLength(recvMsg, 35, 1).equals("O")) {
                    resMsg += CommonUtil.padRight(CommonUtil.getSpcnByteArrByLength(recvMsg, 79, 9), 20);
                } else {
                    resMsg += CommonUtil.padRight("", 20);
                }

                resMsg += CommonUtil.padRight(CommonUtil.getSpcnByteArrByLength(recvMsg, 46, 16), 32);
                resMsg += CommonUtil.padRight(CommonUtil.getSpcnByteArrByLength(recvMsg, 62, 16), 32);
            }
        } else if (trMsgtype.equals("YN") || trMsgtype.equals("yn")        // 포인트 취소
                || trMsgtype.equals("YR") || trMsgtype.equals("yr")
                || trMsgtype.equals("YV") || trMsgtype.equals("yv")) {
            if (trMsg == 0)        //취소전문
            {
                if (CommonUtil.getSpcnByteArrByLength(recvMsg, 31, 1).equals("O")) {
                    resMsg += "0000";
                } else {
                    resMsg += CommonUtil.getSpcnByteArrByLength(recvMsg, 74, 4);
                }

                resMsg += CommonUtil.getSpcnByteArrByLength(recvMsg, 32, 10);                    //조회데이타

                if (CommonUtil.getSpcnByteArrByLength(recvMsg, 31, 1).equals("O")) {
                    resMsg += CommonUtil.padRight(CommonUtil.getSpcnByteArrByLength(recvMsg, 74, 12), 20);
                } else {
                    resMsg += CommonUtil.padRight("", 20);
                }

                resMsg += CommonUtil.padRight(CommonUtil.getSpcnByteArrByLength(recvMsg, 42, 16), 32);
                resMsg += CommonUtil.padRight(CommonUtil.getSpcnByteArrByLength(recvMsg, 58, 16), 32);
            } else {
                if (CommonUtil.getSpcnByteArrByLength(recvMsg, 35, 1).equals("O")) {
                    resMsg += "0000";
                } else {
                    resMsg += CommonUtil.getSpcnByteArrByLength(recvMsg, 78, 4);
                }

                resMsg += CommonUtil.getSpcnByteArrByLength(recvMsg, 36, 10);                    //조회데이타

                if (CommonUtil.getSpcnByteArrByLength(recvMsg, 35, 1).equals("O")) {
                    resMsg += CommonUtil.padRight(CommonUtil.getSpcnByteArrByLength(recvMsg, 78, 12), 20);
                } else {
                    resMsg += CommonUtil.padRight("", 20);
                }

                resMsg += CommonUtil.padRight(CommonUtil.getSpcnByteArrByLength(recvMsg, 46, 16), 32);
                resMsg += CommonUtil.padRight(CommonUtil.getSpcnByteArrByLength(recvMsg, 62, 16), 32);
            }
        } else if (trMsgtype.equals("I4") || trMsgtype.equals("i4"))        // 현금IC
        {
            if (CommonUtil.getSpcnByteArrByLength(recvMsg, 31, 1).equals("O")) {
                resMsg += "0000";
            } else {
                resMsg += "XXXX";
            }

            resMsg += CommonUtil.getSpcnByteArrByLength(recvMsg, 32, 10);                    //조회데이타

            if (CommonUtil.getSpcnByteArrByLength(recvMsg, 31, 1).equals("O")) {
                resMsg += CommonUtil.padRight(CommonUtil.getSpcnByteArrByLength(recvMsg, 74, 12), 20);
            } else {
                resMsg += CommonUtil.padRight("", 20);
            }

            resMsg += CommonUtil.padRight(CommonUtil.getSpcnByteArrByLength(recvMsg, 42, 16), 32);
            resMsg += CommonUtil.padRight(CommonUtil.getSpcnByteArrByLength(recvMsg, 58, 16), 32);
        } else {
            resMsg += "XXXX";
            resMsg += CommonUtil.padRight("", 10);
            resMsg += CommonUtil.padRight("", 20);
            resMsg += CommonUtil.padRight("", 32);
            resMsg += CommonUtil.padRight("", 32);
        }

        return resMsg;
    }

    //zero_payment
    public static int makeZeroPayReqMsg(String szReq, int isOC) {
        // Builds a zero-pay request from szReq: prefix Z0 sends i1, Z1 sends i3, Z2 sends i5, and
        // other prefixes return -14 before the reset. The transmission number is taken from szReq
        // at 12, with no generated fallback. Codes i1 and i3 carry extra fields and total 304
        // bytes, with a length field of 0300. i5 skips them and totals 200 bytes, with 0196.
        if (isOC < 22) {
            return -14;
        }

        int trMsg = 0;
        if (szReq.substring(0, 2).equals("Z0")) {
            trMsg = 0;

        } else if (szReq.substring(0, 2).equals("Z1")) {
            trMsg = 1;

        } else if (szReq.substring(0, 2).equals("Z2")) {
            trMsg = 2;

        } else {
            return -14;
        }

        initVariable();

        // 전문길이
        appendLeftJustify("0000", 4);
        mPos += 4;

        // STX
        mPacket[mPos++] = STX;

        // 구분코드
        if (trMsg == 0)            //zero pay 거래
        {
            appendLeftJustify("i1", 2);
        } else if (trMsg == 1)            //충전
        {
            appendLeftJustify("i3", 2);
        } else if (trMsg == 2)            //최근이용정보
        {
            appendLeftJustify("i5", 2);
        }
        // One shared advance covers whichever code was written, since trMsg can only be 0, 1 or 2
        // at this point.
        mPos += 2;

        // 단말기번호
        appendLeftJustify(szReq.substring(2), 10);
        mPos += 10;

        // 전산정보
        appendLeftJustify("O2VCAT", 8);
        mPos += 8;

        // 전송번호
        appendLeftJustify(szReq.substring(12), 6);
        mPos += 6;

        // The authentication type and the 60-byte block from 19 go only into i1 and i3, as do the
        // three 9-byte slices from 129 below.
        if (trMsg == 0 || trMsg == 1) {
            // 인증구분
            appendLeftJustify(szReq.substring(18), 1);
            mPos += 1;

            appendLeftJustify(szReq.substring(19), 60);
            mPos += 60;
        }

        // 카드 정보
        appendLeftJustify(szReq.substring(79), 50);
        mPos += 50;

        if (trMsg == 0 || trMsg == 1) {
            appendLeftJustify(szReq.substring(129), 9);
            mPos += 9;

            appendLeftJustify(szReq.substring(138), 9);
            mPos += 9;

            appendLeftJustify(szReq.substring(147), 9);
            mPos += 9;
        }

        appendLeftJustify(szReq.substring(156), 6);
        mPos += 6;

        appendLeftJustify(szReq.substring(162), 13);
        mPos += 13;

        // The tail from 176 is 113 bytes for i1 and i3, and 98 for i5, which also skips offset
        // 175.
        if (trMsg == 0 || trMsg == 1) {
            appendLeftJustify(szReq.substring(175), 1);
            mPos += 1;

            appendLeftJustify(szReq.substring(176), 113);
            mPos += 113;
        } else {
            appendLeftJustify(szReq.substring(176), 98);
            mPos += 98;
        }

        // ETX
        mPacket[mPos++] = ETX;

        // CR
        mPacket[mPos++] = CR;

        // 전문 길이 계산
        setMsgLength();

        return mPos;
    }

    /**
     * Maps reply codes i2, i4 and i6 to ZA, ZB and ZC, and any other code to ZX. Both layouts
     * append the same sequence of widths. For i2 and i4 the slices start at 34. Other codes start
     * at 36 and move the 2 bytes at 34 and the 9 bytes at 91 to the end, where the first layout
     * puts padding.
     */
    public static String makeZeroPayResMsg(byte[] recvMsg) {
        String resMsg = "";
        String trMsgtype = CommonUtil.getSpcnByteArrByLength(recvMsg, 5, 2);

        if (trMsgtype.equals("i2"))        // Zero Pay 응답
        {
            resMsg += "ZA";
        } else if (trMsgtype.equals("i4"))                // 충전 응답
        {
            resMsg += "ZB";
        } else if (trMsgtype.equals("i6"))                // 최근이용정보
        {
            resMsg += "ZC";
        } else {
            resMsg += "ZX";
        }

        resMsg += CommonUtil.getSpcnByteArrByLength(recvMsg, 7, 10);
        resMsg += CommonUtil.getSpcnByteArrByLength(recvMsg, 31, 1);
        resMsg += CommonUtil.getSpcnByteArrByLength(recvMsg, 32, 2);

        if (trMsgtype.equals("i2") || trMsgtype.equals("i4")) {
            resMsg += CommonUtil.getSpcnByteArrByLength(recvMsg, 34, 10);
            resMsg += CommonUtil.getSpcnByteArrByLength(recvMsg, 44, 16);
            resMsg += CommonUtil.getSpcnByteArrByLength(recvMsg, 60, 16);
            resMsg += CommonUtil.getSpcnByteArrByLength(recvMsg, 76, 13);
            resMsg += CommonUtil.getSpcnByteArrByLength(recvMsg, 89, 16);
            resMsg += CommonUtil.getSpcnByteArrByLength(recvMsg, 105, 7);
            resMsg += CommonUtil.getSpcnByteArrByLength(recvMsg, 112, 16);
            resMsg += CommonUtil.getSpcnByteArrByLength(recvMsg, 128, 7);
            resMsg += CommonUtil.getSpcnByteArrByLength(recvMsg, 135, 20);
            resMsg += CommonUtil.getSpcnByteArrByLength(recvMsg, 155, 50);
            resMsg += CommonUtil.getSpcnByteArrByLength(recvMsg, 205, 93);
            resMsg += CommonUtil.padRight("", 2);
            resMsg += CommonUtil.padRight("", 9);
        } else {
            resMsg += CommonUtil.getSpcnByteArrByLength(recvMsg, 36, 10);
            resMsg += CommonUtil.getSpcnByteArrByLength(recvMsg, 46, 16);
            resMsg += CommonUtil.getSpcnByteArrByLength(recvMsg, 62, 16);
            resMsg += CommonUtil.getSpcnByteArrByLength(recvMsg, 78, 13);
            resMsg += CommonUtil.getSpcnByteArrByLength(recvMsg, 100, 16);
            resMsg += CommonUtil.getSpcnByteArrByLength(recvMsg, 116, 7);
            resMsg += CommonUtil.getSpcnByteArrByLength(recvMsg, 123, 16);
            resMsg += CommonUtil.getSpcnByteArrByLength(recvMsg, 139, 7);
            resMsg += CommonUtil.getSpcnByteArrByLength(recvMsg, 146, 20);
            resMsg += CommonUtil.getSpcnByteArrByLength(recvMsg, 166, 50);
            resMsg += CommonUtil.padRight(CommonUtil.getSpcnByteArrByLength(recvMsg, 216, 82), 93);
            resMsg += CommonUtil.getSpcnByteArrByLength(recvMsg, 34, 2);
            resMsg += CommonUtil.getSpcnByteArrByLength(recvMsg, 91, 9);
        }

        return resMsg;
    }

    //easy_pay
    public static int makeEasyPayAuthReq(SpcnVirtualEasyPayActivity.EasyPayRequest req) {
        // Builds the easy-pay approval request NA from an EasyPayRequest, returning -14 only for a
        // null request. The barcode is the variable section. Amount, fee and tax go out as 9-digit
        // zero-padded decimals, so 1500 becomes 000001500, and only values up to 999999999 fit. A
        // Y in isMultiBiz puts MUL# in its 4-byte slot. The packet totals 185 bytes plus the
        // barcode length, the same frame size as the card approval request.
        if (req == null) {
            return -14;
        }

        initVariable();

        // 전문길이
        appendLeftJustify("0000", 4);
        mPos += 4;

        // STX
        mPacket[mPos++] = STX;

        // 전문구분코드
        appendLeftJustify("NA", 2);
        mPos += 2;

        // 단말기번호
        appendLeftJustify(req.termId, 10);
        mPos += 10;

        // 사업자번호
        appendLeftJustify(req.compInfo, 8);
        mPos += 8;

        // 전송번호
        if (!req.tranNum.isEmpty()) {
            appendLeftJustify(req.tranNum, 6);
        } else {
            appendLeftJustify(CommonUtil.getSeqNum(), 6);
        }
        mPos += 6;

        // 키버젼
        appendLeftJustify("SP02", 4);
        mPos += 4;

        // Pin 사용 여부
        appendLeftJustify(" ", 1);
        mPos += 1;

        // 바코드 정보
        appendLeftJustify(req.barcode, req.barcode.length());
        mPos += req.barcode.length();

        // FS
        mPacket[mPos++] = FS;

        // 할부기간
        appendLeftJustify(req.installment, 2);
        mPos += 2;

        // 취급액
        String strTranAmt = String.format("%09d", req.amount);
        appendLeftJustify(strTranAmt, 9);
        mPos += 9;

        // 봉사료
        String strTranServiceAmt = String.format("%09d", req.fee);
        appendLeftJustify(strTranServiceAmt, 9);
        mPos += 9;

        // GS
        mPacket[mPos++] = GS;

        // 세금
        String strTranTaxAmt = String.format("%09d", req.tax);
        appendLeftJustify(strTranTaxAmt, 9);
        mPos += 9;

        appendLeftJustify("AA", 2);
        mPos += 2;

        appendLeftJustify("0000000000000000", 16);
        mPos += 16;

        appendLeftJustify("", 6);
        mPos += 6;

        appendLeftJustify("", 13);
        mPos += 13;

        appendLeftJustify("", 1);
        mPos += 1;

        appendLeftJustify("", 40);
        mPos += 40;

        appendLeftJustify("", 20);
        mPos += 20;

        appendLeftJustify("", 10);
        mPos += 10;

        // 멀티사업자 여부
        if (req.isMultiBiz.equals("Y")) {
            appendLeftJustify("MUL#", 4);
        } else {
            appendLeftJustify("", 4);
        }
        mPos += 4;

        appendLeftJustify("", 1);
        mPos += 1;
        appendLeftJustify("", 1);
        mPos += 1;
        appendLeftJustify("", 1);
        mPos += 1;
        appendLeftJustify("", 1);
        mPos += 1;

        // ETX
        mPacket[mPos++] = ETX;

        // CR
        mPacket[mPos++] = CR;

        // 전문 길이 계산
        setMsgLength();

        return mPos;
    }

    //easy_pay
    public static int makeEasyPayCancelReqMsg(SpcnVirtualEasyPayActivity.EasyPayRequest req) {
        // Cancel counterpart with code NC, using the same header and amounts. After the PIN marker
        // it sends 8 bytes of padding, the first 6 bytes of orgAuthDate and the IC padding. When
        // isMultiBiz is Y it also writes MUL# into a 6-byte slot. The total is 131 bytes plus the
        // barcode length, the same size as the card cancel request.
        if (req == null) {
            return -14;
        }

        initVariable();

        // 전문길이
        appendLeftJustify("0000", 4);
        mPos += 4;

        // STX
        mPacket[mPos++] = STX;

        // 전문구분코드
        appendLeftJustify("NC", 2);
        mPos += 2;

        // 단말기번호
        appendLeftJustify(req.termId, 10);
        mPos += 10;

        // 사업자번호
        appendLeftJustify(req.compInfo, 8);
        mPos += 8;

        // 전송번호
        if (!req.tranNum.isEmpty()) {
            appendLeftJustify(req.tranNum, 6);
        } else {
            appendLeftJustify(CommonUtil.getSeqNum(), 6);
        }
        mPos += 6;

        // 키버젼
        appendLeftJustify("SP02", 4);
        mPos += 4;

        // Pin 사용 여부
        appendLeftJustify(" ", 1);
        mPos += 1;

        // 바코드 정보
        appendLeftJustify(req.barcode, req.barcode.length());
        mPos += req.barcode.length();

        // FS
        mPacket[mPos++] = FS;

        // 할부기간
        appendLeftJustify(req.installment, 2);
        mPos += 2;

        // 취급액
        String strTranAmt = String.format("%09d", req.amount);
        appendLeftJustify(strTranAmt, 9);
        mPos += 9;

        // 봉사료
        String strTranServiceAmt = String.format("%09d", req.fee);
        appendLeftJustify(strTranServiceAmt, 9);
        mPos += 9;

        // GS
        mPacket[mPos++] = GS;

        // 세금
        String strTranTaxAmt = String.format("%09d", req.tax);
        appendLeftJustify(strTranTaxAmt, 9);
        mPos += 9;

        appendLeftJustify("AA", 2);
        mPos += 2;

        appendLeftJustify("0000000000000000", 16);
        mPos += 16;

        appendLeftJustify("", 8);
        mPos += 8;

        // 원거래일자
        appendLeftJustify(req.orgAuthDate, 6);
        mPos += 6;

        appendLeftJustify("", 6);
        mPos += 6;

        appendLeftJustify("", 13);
        mPos += 13;

        appendLeftJustify("", 1);
        mPos += 1;

        // 멀티사업자 여부
        if (req.isMultiBiz.equals("Y")) {
            appendLeftJustify("MUL#", 6);
        } else {
            appendLeftJustify("", 6);
        }
        mPos += 6;

        appendLeftJustify("", 1);
        mPos += 1;
        appendLeftJustify("", 1);
        mPos += 1;
        appendLeftJustify("", 1);
        mPos += 1;
        appendLeftJustify("", 1);
        mPos += 1;

        // ETX
        mPacket[mPos++] = ETX;

        // CR
        mPacket[mPos++] = CR;

        // 전문 길이 계산
        setMsgLength();

        return mPos;
    }

    //easy_pay
    public static String makeEasyPayResMsg(byte[] recvMsg, int len) {
        // Turns an easy-pay reply into a fixed string coded EA for NB or IB replies and EB
        // otherwise. The header slices use the card-reply offsets, and the status byte at 35 again
        // decides whether offset 78 is read as the error code. When a GS follows offset 195, the
        // length-prefixed block after it is split on '*'. Each element starting with SSAM is
        // encoded as EUC-KR and cut at fixed byte offsets, and a later matching element overwrites
        // the values of an earlier one.
        String msg = CommonUtil.getSpcnByteArrByLength(recvMsg, 5, 2);
        String msgCode;

        if (msg.equals("NB") || msg.equals("IB"))            // 승인
        {
            msgCode = "EA";
        } else                                    // 취소
        {
            msgCode = "EB";
        }

        String termId = CommonUtil.getSpcnByteArrByLength(recvMsg, 7, 10);
        String szDirectPosStatus = CommonUtil.getSpcnByteArrByLength(recvMsg, 35, 1);
        String errorCode = szDirectPosStatus.equals("O") ? "0000" : CommonUtil.getSpcnByteArrByLength(recvMsg, 78, 4);
        String queryData = CommonUtil.getSpcnByteArrByLength(recvMsg, 36, 10);
        String authCode = CommonUtil.getSpcnByteArrByLength(recvMsg, 86, 16);                // 승인코드
        /* Server Nonce */
        String serverNonceType = CommonUtil.getSpcnByteArrByLength(recvMsg, 102, 2);
        String serverNonce = CommonUtil.getSpcnByteArrByLength(recvMsg, 104, 16);
        /* SAM Nonce */
        String samNonceType = CommonUtil.getSpcnByteArrByLength(recvMsg, 120, 2);
        String samNonce = CommonUtil.getSpcnByteArrByLength(recvMsg, 122, 15);
        String rejectCode = CommonUtil.getSpcnByteArrByLength(recvMsg, 155, 2);
        String cashReceiptNo = CommonUtil.getSpcnByteArrByLength(recvMsg, 46, 16);
        String serviceCharge = CommonUtil.getSpcnByteArrByLength(recvMsg, 62, 16);
        String terminalInfo;
        String merchantNo;
        if (CommonUtil.getSpcnByteArrByLength(recvMsg, 155, 2).equals("O2")) {
            terminalInfo = CommonUtil.getSpcnByteArrByLength(recvMsg, 157, 27);    // VIRTUAL TERMINAL ID
            merchantNo = CommonUtil.getSpcnByteArrByLength(recvMsg, 184, 11);      // CHECK NUMBER
        } else {
            terminalInfo = CommonUtil.getSpcnByteArrByLength(recvMsg, 157, 18);    //CCTERM#(18) Pos:157
            merchantNo = CommonUtil.getSpcnByteArrByLength(recvMsg, 175, 13);      //가맹점번호(13) Pos:175
        }

        String tinMsg = new String(recvMsg);
        Log.i("O2VCAT", "makeEasyPayAuthResMsg: tinMsg = " + tinMsg);
        Log.i("O2VCAT", "makeEasyPayAuthResMsg: tinLen = " + len);

        // The GS search and length handling match the card replies: a tag at GS+1, a four-digit
        // length at GS+3 and the data at GS+7, all checked by readFieldLength.
        int tmpl = CommonUtil.searchChar(recvMsg, 195, len, (byte) 0x1D);

        Log.i("O2VCAT", "makeEasyPayAuthResMsg: tmpl = " + tmpl);

        String ssamIssuerCode = "";
        String ssamOrgCode = "";
        String ssamUniqueNo = "";
        String ssamFee = "";
        String ssamIssueAmt = "";
        String ssamAcquirerCode = "";
        String ssamAuthDate = "";
        String ssamTranAmt = "";
        String ssamTax = "";
        String ssamBizNo = "";
        String ssamExtra = "";
        String kCheckData2 = "";

        if (tmpl > 0) {
            CommonUtil.getSpcnByteArrByLength(recvMsg, tmpl + 1, 2).equals("K1");

            String kLenData = CommonUtil.getSpcnByteArrByLength(recvMsg, tmpl + 3, 4);
            Log.i("O2VCAT", "makeEasyPayAuthResMsg: additionalInfoLen = " + kLenData);

            kCheckData2 = CommonUtil.getSpcnByteArrByLength(recvMsg, tmpl + 7, readFieldLength(recvMsg, tmpl + 3, len));
            Log.i("O2VCAT", "makeEasyPayAuthResMsg: additionalInfo = " + kCheckData2);

            // '*' 로 구분된 항목 중 SSAM 항목 파싱
            String[] elements = kCheckData2.split("\\*");
            // split takes a regular expression, which is why the asterisk is escaped. With no
            // asterisk, the whole block is a single element.
            for (String element : elements) {
                if (element.startsWith("SSAM")) {
                    byte[] arrtmstr;
                    try {
                        // Byte offsets apply to the EUC-KR form, where each multibyte character
                        // takes two bytes, so positions below count bytes rather than characters.
                        // A platform without EUC-KR would surface as an unchecked exception.
                        arrtmstr = element.getBytes("EUC-KR");
                    } catch (UnsupportedEncodingException e) {
                        throw new RuntimeException(e);
                    }

                    ssamAuthDate = CommonUtil.getSpcnByteArrByLength(arrtmstr, 8, 20);
                    ssamIssuerCode = CommonUtil.getSpcnByteArrByLength(arrtmstr, 28, 2);
                    ssamAcquirerCode = CommonUtil.getSpcnByteArrByLength(arrtmstr, 30, 2);
                    ssamUniqueNo = CommonUtil.getSpcnByteArrByLength(arrtmstr, 32, 15);
                    ssamOrgCode = CommonUtil.getSpcnByteArrByLength(arrtmstr, 47, 20);
                    ssamTranAmt = CommonUtil.getSpcnByteArrByLength(arrtmstr, 67, 9);
                    ssamIssueAmt = CommonUtil.getSpcnByteArrByLength(arrtmstr, 76, 9);
                    ssamFee = CommonUtil.getSpcnByteArrByLength(arrtmstr, 85, 9);
                    ssamTax = CommonUtil.getSpcnByteArrByLength(arrtmstr, 94, 9);
                    ssamBizNo = CommonUtil.getSpcnByteArrByLength(arrtmstr, 103, 20);
                    // The remainder is every byte from 123 on, or a zero length when the element
                    // is 123 bytes or shorter.
                    ssamExtra = CommonUtil.getSpcnByteArrByLength(arrtmstr, 123, Math.max(arrtmstr.length - 123, 0));
                }
            }
        }

        // The widths given here add up to 1024 characters, and their order, with header, SSAM and
        // nonce fields mixed together, is the output format.
        return CommonUtil.padRight(msgCode, 2) + CommonUtil.padRight(termId, 10)
                + CommonUtil.padRight(szDirectPosStatus, 1) + CommonUtil.padRight(errorCode, 4)
                + CommonUtil.padRight(ssamIssuerCode, 3) + CommonUtil.padRight(ssamOrgCode, 30)
                + CommonUtil.padRight(queryData, 10) + CommonUtil.padRight(ssamUniqueNo, 20)
                + CommonUtil.padRight(serverNonceType, 7) + CommonUtil.padRight(authCode, 16)
                + CommonUtil.padRight(samNonceType, 7) + CommonUtil.padRight(serverNonce, 16)
                + CommonUtil.padRight(samNonce, 20) + CommonUtil.padRight(rejectCode, 2)
                + CommonUtil.padRight(cashReceiptNo, 32) + CommonUtil.padRight(serviceCharge, 32)
                + CommonUtil.padRight(terminalInfo, 32) + CommonUtil.padRight(merchantNo, 32)
                + CommonUtil.padRight(ssamFee, 9) + CommonUtil.padRight(ssamIssueAmt, 9)
                + CommonUtil.padRight(kCheckData2, 300) + CommonUtil.padRight(ssamAcquirerCode, 2)
                + CommonUtil.padRight(ssamAuthDate, 20) + CommonUtil.padRight(ssamTranAmt, 9)
                + CommonUtil.padRight(ssamTax, 9) + CommonUtil.padRight(ssamBizNo, 20)
                + CommonUtil.padRight(ssamExtra, 370);
    }

    //face_pay
    public static String makeFacePayResMsg(byte[] recvMsg, int len) {
        // Identical to makeEasyPayResMsg except for the result codes: EC for NB or IB replies and
        // ED otherwise. Its log lines use the same message text as the easy-pay method.
        String msg = CommonUtil.getSpcnByteArrByLength(recvMsg, 5, 2);
        String msgCode;

        if (msg.equals("NB") || msg.equals("IB"))            // 승인
        {
            msgCode = "EC";
        } else                                    // 취소
        {
            msgCode = "ED";
        }

        String termId = CommonUtil.getSpcnByteArrByLength(recvMsg, 7, 10);
        String szDirectPosStatus = CommonUtil.getSpcnByteArrByLength(recvMsg, 35, 1);
        String errorCode = szDirectPosStatus.equals("O") ? "0000" : CommonUtil.getSpcnByteArrByLength(recvMsg, 78, 4);
        String queryData = CommonUtil.getSpcnByteArrByLength(recvMsg, 36, 10);
        String authCode = CommonUtil.getSpcnByteArrByLength(recvMsg, 86, 16);                // 승인코드
        /* Server Nonce */
        String serverNonceType = CommonUtil.getSpcnByteArrByLength(recvMsg, 102, 2);
        String serverNonce = CommonUtil.getSpcnByteArrByLength(recvMsg, 104, 16);
        /* SAM Nonce */
        String samNonceType = CommonUtil.getSpcnByteArrByLength(recvMsg, 120, 2);
        String samNonce = CommonUtil.getSpcnByteArrByLength(recvMsg, 122, 15);
        String rejectCode = CommonUtil.getSpcnByteArrByLength(recvMsg, 155, 2);
        String cashReceiptNo = CommonUtil.getSpcnByteArrByLength(recvMsg, 46, 16);
        String serviceCharge = CommonUtil.getSpcnByteArrByLength(recvMsg, 62, 16);
        String terminalInfo;
        String merchantNo;
        if (CommonUtil.getSpcnByteArrByLength(recvMsg, 155, 2).equals("O2")) {
            terminalInfo = CommonUtil.getSpcnByteArrByLength(recvMsg, 157, 27);    // VIRTUAL TERMINAL ID
            merchantNo = CommonUtil.getSpcnByteArrByLength(recvMsg, 184, 11);      // CHECK NUMBER
        } else {
            terminalInfo = CommonUtil.getSpcnByteArrByLength(recvMsg, 157, 18);    //CCTERM#(18) Pos:157
            merchantNo = CommonUtil.getSpcnByteArrByLength(recvMsg, 175, 13);      //가맹점번호(13) Pos:175
        }

        String tinMsg = new String(recvMsg);
        Log.i("O2VCAT", "makeEasyPayAuthResMsg: tinMsg = " + tinMsg);
        Log.i("O2VCAT", "makeEasyPayAuthResMsg: tinLen = " + len);

        int tmpl = CommonUtil.searchChar(recvMsg, 195, len, (byte) 0x1D);

        Log.i("O2VCAT", "makeEasyPayAuthResMsg: tmpl = " + tmpl);

        String ssamIssuerCode = "";
        String ssamOrgCode = "";
        String ssamUniqueNo = "";
        String ssamFee = "";
        String ssamIssueAmt = "";
        String ssamAcquirerCode = "";
        String ssamAuthDate = "";
        String ssamTranAmt = "";
        String ssamTax = "";
        String ssamBizNo = "";
        String ssamExtra = "";
        String kCheckData2 = "";

        if (tmpl > 0) {
            CommonUtil.getSpcnByteArrByLength(recvMsg, tmpl + 1, 2).equals("K1");

            String kLenData = CommonUtil.getSpcnByteArrByLength(recvMsg, tmpl + 3, 4);
            Log.i("O2VCAT", "makeEasyPayAuthResMsg: additionalInfoLen = " + kLenData);

            kCheckData2 = CommonUtil.getSpcnByteArrByLength(recvMsg, tmpl + 7, readFieldLength(recvMsg, tmpl + 3, len));
            Log.i("O2VCAT", "makeEasyPayAuthResMsg: additionalInfo = " + kCheckData2);

            // '*' 로 구분된 항목 중 SSAM 항목 파싱
            String[] elements = kCheckData2.split("\\*");
            for (String element : elements) {
                if (element.startsWith("SSAM")) {
                    byte[] arrtmstr;
                    try {
                        arrtmstr = element.getBytes("EUC-KR");
                    } catch (UnsupportedEncodingException e) {
                        throw new RuntimeException(e);
                    }

                    ssamAuthDate = CommonUtil.getSpcnByteArrByLength(arrtmstr, 8, 20);
                    ssamIssuerCode = CommonUtil.getSpcnByteArrByLength(arrtmstr, 28, 2);
                    ssamAcquirerCode = CommonUtil.getSpcnByteArrByLength(arrtmstr, 30, 2);
                    ssamUniqueNo = CommonUtil.getSpcnByteArrByLength(arrtmstr, 32, 15);
                    ssamOrgCode = CommonUtil.getSpcnByteArrByLength(arrtmstr, 47, 20);
                    ssamTranAmt = CommonUtil.getSpcnByteArrByLength(arrtmstr, 67, 9);
                    ssamIssueAmt = CommonUtil.getSpcnByteArrByLength(arrtmstr, 76, 9);
                    ssamFee = CommonUtil.getSpcnByteArrByLength(arrtmstr, 85, 9);
                    ssamTax = CommonUtil.getSpcnByteArrByLength(arrtmstr, 94, 9);
                    ssamBizNo = CommonUtil.getSpcnByteArrByLength(arrtmstr, 103, 20);
                    ssamExtra = CommonUtil.getSpcnByteArrByLength(arrtmstr, 123, Math.max(arrtmstr.length - 123, 0));
                }
            }
        }

        return CommonUtil.padRight(msgCode, 2) + CommonUtil.padRight(termId, 10)
                + CommonUtil.padRight(szDirectPosStatus, 1) + CommonUtil.padRight(errorCode, 4)
                + CommonUtil.padRight(ssamIssuerCode, 3) + CommonUtil.padRight(ssamOrgCode, 30)
                + CommonUtil.padRight(queryData, 10) + CommonUtil.padRight(ssamUniqueNo, 20)
                + CommonUtil.padRight(serverNonceType, 7) + CommonUtil.padRight(authCode, 16)
                + CommonUtil.padRight(samNonceType, 7) + CommonUtil.padRight(serverNonce, 16)
                + CommonUtil.padRight(samNonce, 20) + CommonUtil.padRight(rejectCode, 2)
                + CommonUtil.padRight(cashReceiptNo, 32) + CommonUtil.padRight(serviceCharge, 32)
                + CommonUtil.padRight(terminalInfo, 32) + CommonUtil.padRight(merchantNo, 32)
                + CommonUtil.padRight(ssamFee, 9) + CommonUtil.padRight(ssamIssueAmt, 9)
                + CommonUtil.padRight(kCheckData2, 300) + CommonUtil.padRight(ssamAcquirerCode, 2)
                + CommonUtil.padRight(ssamAuthDate, 20) + CommonUtil.padRight(ssamTranAmt, 9)
                + CommonUtil.padRight(ssamTax, 9) + CommonUtil.padRight(ssamBizNo, 20)
                + CommonUtil.padRight(ssamExtra, 370);
    }

    //cash_ic
    public static int makeCashIcInquiryResult(Boolean bInquire, String szPosId, String szShopId, String trType, String trCardNo, String trDate, int amount, int SVC_amount,
                                              int TAX_amount, String trApprovalNo, String trKey, String trScLog) {
        // Builds the cash-IC inquiry or result request: bInquire true sends I7, and false sends
        // I9. trType serves as the transmission number, with a generated one when it is empty.
        // Amounts are 9-digit zero-padded. Without trScLog the packet is 143 bytes. A non-empty
        // trScLog appends a GS, its length as four digits and the text, so 20 characters make 168.
        initVariable();

        // 전문길이
        appendLeftJustify("0000", 4);
        mPos += 4;

        // STX
        mPacket[mPos++] = STX;

        // 전문구분코드
        if (bInquire) {
            appendLeftJustify("I7", 2);
        } else {
            appendLeftJustify("I9", 2);
        }

        mPos += 2;

        appendLeftJustify(szPosId, 10);
        mPos += 10;

        appendLeftJustify(szShopId, 8);
        mPos += 8;

        // 전송번호
        if (!trType.isEmpty()) {
            appendLeftJustify(trType, 6);
        } else {
            appendLeftJustify(CommonUtil.getSeqNum(), 6);
        }

        mPos += 6;

        appendLeftJustify(trCardNo, 30);
        mPos += 30;

        // FS
        mPacket[mPos++] = FS;

        appendLeftJustify(trDate, 16);
        mPos += 16;

        String strTranAmt = String.format("%09d", amount);
        appendLeftJustify(strTranAmt, 9);
        mPos += 9;

        String strTranServiceAmt = String.format("%09d", SVC_amount);
        appendLeftJustify(strTranServiceAmt, 9);
        mPos += 9;

        String strTranTaxAmt = String.format("%09d", TAX_amount);
        appendLeftJustify(strTranTaxAmt, 9);
        mPos += 9;

        appendLeftJustify(trKey, 8);
        mPos += 8;

        appendLeftJustify(trApprovalNo, 13);
        mPos += 13;

        appendLeftJustify("", 15);
        mPos += 15;

        // The GS section is optional. A null or empty trScLog sends ETX straight after the 15
        // padding bytes.
        if ((trScLog != null) && (!trScLog.isEmpty())) {
            mPacket[mPos++] = GS;

            // The length prefix counts characters. It matches the bytes written only while the
            // text is single-byte in the default charset.
            String tmp = String.format("%04d", trScLog.length());
            appendLeftJustify(tmp, 4);
            mPos += 4;

            appendLeftJustify(trScLog, trScLog.length());
            mPos += trScLog.length();
        }

        // ETX
        mPacket[mPos++] = ETX;

        // CR
        mPacket[mPos++] = CR;

        // 전문 길이 계산
        setMsgLength();

        return mPos;
    }

    //cash_ic
    public static int makeCashIcInquiryBalance(String szPosId, String szShopId, String szTrNo, String szResponseData, String szAddSignData,
                                               String szKeyData, String szScLogData, String stIssuercode) {
        // Builds the I5 balance request from the caller's pieces at fixed widths, with a generated
        // transmission number when szTrNo is empty and 18 padding bytes at the end. The packet is
        // always 235 bytes, with a length field of 0231.
        initVariable();

        // 전문길이
        appendLeftJustify("0000", 4);
        mPos += 4;

        // STX
        mPacket[mPos++] = STX;

        // 전문구분코드
        appendLeftJustify("I5", 2);
        mPos += 2;

        appendLeftJustify(szPosId, 10);
        mPos += 10;

        appendLeftJustify(szShopId, 8);
        mPos += 8;

        // 전송번호
        if (!szTrNo.isEmpty()) {
            appendLeftJustify(szTrNo, 6);
        } else {
            appendLeftJustify(CommonUtil.getSeqNum(), 6);
        }
        mPos += 6;

        // The response data takes 132 bytes and the additional-sign data 30, each cut or padded to
        // that width.
        appendLeftJustify(szResponseData, 132);
        mPos += 132;

        appendLeftJustify(szAddSignData, 30);
        mPos += 30;

        // FS
        mPacket[mPos++] = FS;

        appendLeftJustify(szKeyData, 16);
        mPos += 16;

        appendLeftJustify(szScLogData, 3);
        mPos += 3;

        appendLeftJustify(stIssuercode, 2);
        mPos += 2;

        // FREE ITEM
        appendLeftJustify("", 18);
        mPos += 18;

        // ETX
        mPacket[mPos++] = ETX;

        // CR
        mPacket[mPos++] = CR;

        // 전문 길이 계산
        setMsgLength();

        return mPos;
    }

    //cash_ic
    public static int makeCashIcPurchase(String szPosId, String szShopId, String szTrNo, String szResponseData, String szAddSignData,
                                         String szKeyData, String stIssuerCode, boolean bCredit, int trSaleAmt, int trSvcAmt, int trTaxAmt, String szOrgScLog, String szUseEcash) {
        // Builds the I1 purchase request. bCredit chooses 01 or 00, and the three amounts are
        // 9-digit zero-padded. A non-empty szUseEcash is appended after a GS with a four-digit
        // length prefix. The base packet is 265 bytes, with 5 bytes plus the szUseEcash length
        // added when it is present.
        initVariable();

        // 전문길이
        appendLeftJustify("0000", 4);
        mPos += 4;

        // STX
        mPacket[mPos++] = STX;

        // 전문구분코드
        appendLeftJustify("I1", 2);
        mPos += 2;

        appendLeftJustify(szPosId, 10);
        mPos += 10;

        appendLeftJustify(szShopId, 8);
        mPos += 8;

        // 전송번호
        if (!szTrNo.isEmpty()) {
            appendLeftJustify(szTrNo, 6);
        } else {
            appendLeftJustify(CommonUtil.getSeqNum(), 6);
        }
        mPos += 6;

        appendLeftJustify(szResponseData, 132);
        mPos += 132;

        appendLeftJustify(szAddSignData, 30);
        mPos += 30;

        // FS
        mPacket[mPos++] = FS;

        appendLeftJustify(szKeyData, 16);
        mPos += 16;

        // The issuer code takes three bytes here and two in the balance request.
        appendLeftJustify(stIssuerCode, 3);
        mPos += 3;

        appendLeftJustify((bCredit ? "01" : "00"), 2);
        mPos += 2;

        String strTranAmt = String.format("%09d", trSaleAmt);
        appendLeftJustify(strTranAmt, 9);
        mPos += 9;

        String strTranServiceAmt = String.format("%09d", trSvcAmt);
        appendLeftJustify(strTranServiceAmt, 9);
        mPos += 9;

        String strTranTaxAmt = String.format("%09d", trTaxAmt);
        appendLeftJustify(strTranTaxAmt, 9);
        mPos += 9;

        appendLeftJustify(szOrgScLog, 2);
        mPos += 2;

        // FREE ITEM
        appendLeftJustify("", 19);
        mPos += 19;

        if ((szUseEcash != null) && (!szUseEcash.isEmpty())) {
            mPacket[mPos++] = GS;
            String tmp = String.format("%04d", szUseEcash.length());
            appendLeftJustify(tmp, 4);
            mPos += 4;

            appendLeftJustify(szUseEcash, szUseEcash.length());
            mPos += szUseEcash.length();
        }

        // ETX
        mPacket[mPos++] = ETX;

        // CR
        mPacket[mPos++] = CR;

        // 전문 길이 계산
        setMsgLength();

        return mPos;
    }

    //cash_ic
    public static int makeCashIcRefund(String szPosId, String szShopId, String szTrNo, String szResponseData, String szAddSignData,
                                       String szKeyData, int trSaleAmt, int trSvcAmt, int trTaxAmt, String trApprovalNo, String trOrgDate, String szOrgScLog, String szUseEcash) {
        // Builds the I3 refund request on the same frame as the purchase. The original date in 8
        // bytes, the approval number in 13 and a 13-byte pad replace the issuer code and credit
        // flag. The base packet is 298 bytes, and a non-empty szUseEcash adds a GS, four length
        // digits and its text.
        initVariable();

        // 전문길이
        appendLeftJustify("0000", 4);
        mPos += 4;

        // STX
        mPacket[mPos++] = STX;

        // 전문구분코드
        appendLeftJustify("I3", 2);
        mPos += 2;

        appendLeftJustify(szPosId, 10);
        mPos += 10;

        appendLeftJustify(szShopId, 8);
        mPos += 8;

        // 전송번호
        if (!szTrNo.isEmpty()) {
            appendLeftJustify(szTrNo, 6);
        } else {
            appendLeftJustify(CommonUtil.getSeqNum(), 6);
        }

        mPos += 6;

        appendLeftJustify(szResponseData, 132);
        mPos += 132;

        appendLeftJustify(szAddSignData, 30);
        mPos += 30;

        // FS
        mPacket[mPos++] = FS;

        appendLeftJustify(szKeyData, 16);
        mPos += 16;

        String strTranAmt = String.format("%09d", trSaleAmt);
        appendLeftJustify(strTranAmt, 9);
        mPos += 9;

        String strTranServiceAmt = String.format("%09d", trSvcAmt);
        appendLeftJustify(strTranServiceAmt, 9);
        mPos += 9;

        String strTranTaxAmt = String.format("%09d", trTaxAmt);
        appendLeftJustify(strTranTaxAmt, 9);
        mPos += 9;

        appendLeftJustify(trOrgDate, 8);
        mPos += 8;

        appendLeftJustify(trApprovalNo, 13);
        mPos += 13;

        appendLeftJustify("", 13);
        mPos += 13;

        appendLeftJustify(szOrgScLog, 2);
        mPos += 2;

        // FREE ITEM
        appendLeftJustify("", 23);
        mPos += 23;

        if ((szUseEcash != null) && (!szUseEcash.isEmpty())) {
            mPacket[mPos++] = GS;

            String tmp = String.format("%04d", szUseEcash.length());
            appendLeftJustify(tmp, 4);
            mPos += 4;

            appendLeftJustify(szUseEcash, szUseEcash.length());
            mPos += szUseEcash.length();
        }

        // ETX
        mPacket[mPos++] = ETX;

        // CR
        mPacket[mPos++] = CR;

        // 전문 길이 계산
        setMsgLength();

        return mPos;
    }

    /**
     * Normalises a cash-IC reply into a string coded HA, HB, HC, HD or HE for I2, I4, I6, I8 or
     * I0, with an empty code for any other type. I2 and I4 share one layout, I6 carries balance
     * and total amounts, and every other type uses the short layout. Fields that a layout lacks
     * stay empty and are padded, and the padded widths add up to 499.
     */
    public static String makeCashIcResMsg(byte[] recvMsg, int len) {
        String trMsgtype = CommonUtil.getSpcnByteArrByLength(recvMsg, 5, 2);
        String msgNo = "";
        if (trMsgtype.equals("I2")) {
            msgNo = "HA";
        } else if (trMsgtype.equals("I4")) {
            msgNo = "HB";
        } else if (trMsgtype.equals("I6")) {
            msgNo = "HC";
        } else if (trMsgtype.equals("I8")) {
            msgNo = "HD";
        } else if (trMsgtype.equals("I0")) {
            msgNo = "HE";
        }

        String szPosId = "";
        String szDirectPosStatus = "";
        String szResponseCode = "";
        String szIssuerName = "";
        String szIssuerNo = "";
        String trTime = "";
        String szVPan = "";
        String szVersionNo = "";
        String szPurseInfo = "";
        String szPurseVersion = "";
        String szRecvKey = "";
        String strAfterAmt = "";
        String strBalanceAmt = "";
        String strTotAmt = "";
        String szCardInfo = "";
        String szScLogData = "";

        // For I2 and I4 the GS search starts at 183, where the 15-byte card info ends. Here the
        // four-digit length sits directly after the GS at +1, with the data at +5 and no tag
        // bytes.
        if (trMsgtype.equals("I2") || trMsgtype.equals("I4")) {
            szPosId = CommonUtil.getSpcnByteArrByLength(recvMsg, 7, 10);                // 단말기번호(10) Pos:7
            szDirectPosStatus = CommonUtil.getSpcnByteArrByLength(recvMsg, 31, 1);
            szIssuerNo = CommonUtil.getSpcnByteArrByLength(recvMsg, 32, 10);
            szRecvKey = CommonUtil.getSpcnByteArrByLength(recvMsg, 42, 16);
            strAfterAmt = CommonUtil.getSpcnByteArrByLength(recvMsg, 58, 16);
            trTime = CommonUtil.getSpcnByteArrByLength(recvMsg, 74, 13);
            szVPan = CommonUtil.getSpcnByteArrByLength(recvMsg, 87, 16);
            szVersionNo = CommonUtil.getSpcnByteArrByLength(recvMsg, 103, 7);
            szPurseInfo = CommonUtil.getSpcnByteArrByLength(recvMsg, 110, 16);
            szPurseVersion = CommonUtil.getSpcnByteArrByLength(recvMsg, 126, 7);
            szResponseCode = CommonUtil.getSpcnByteArrByLength(recvMsg, 133, 15);
            szIssuerName = CommonUtil.getSpcnByteArrByLength(recvMsg, 148, 20);
            szCardInfo = CommonUtil.getSpcnByteArrByLength(recvMsg, 168, 15);

            int tmpl = CommonUtil.searchChar(recvMsg, 183, len, (byte) 0x1d);    // 현금영수증 응답정보
            if (tmpl > 0) {
                szScLogData = CommonUtil.getSpcnByteArrByLength(recvMsg, tmpl + 5, readFieldLength(recvMsg, tmpl + 1, len));
            }
        } else if (trMsgtype.equals("I6")) {
            szPosId = CommonUtil.getSpcnByteArrByLength(recvMsg, 7, 10);
            szDirectPosStatus = CommonUtil.getSpcnByteArrByLength(recvMsg, 31, 1);
            szRecvKey = CommonUtil.getSpcnByteArrByLength(recvMsg, 42, 16);
            strAfterAmt = CommonUtil.getSpcnByteArrByLength(recvMsg, 58, 16);
            strBalanceAmt = CommonUtil.getSpcnByteArrByLength(recvMsg, 74, 16);
            strTotAmt = CommonUtil.getSpcnByteArrByLength(recvMsg, 90, 16);
            trTime = CommonUtil.getSpcnByteArrByLength(recvMsg, 106, 13);
            szVPan = CommonUtil.getSpcnByteArrByLength(recvMsg, 119, 16);
            szVersionNo = CommonUtil.getSpcnByteArrByLength(recvMsg, 135, 7);
            szIssuerName = CommonUtil.getSpcnByteArrByLength(recvMsg, 142, 32);
            szCardInfo = CommonUtil.getSpcnByteArrByLength(recvMsg, 174, 2);
        } else {
            // I8, I0 and any unlisted type take this short layout, whose fixed part ends at 103,
            // where the GS search starts.
            szPosId = CommonUtil.getSpcnByteArrByLength(recvMsg, 7, 10);                // 단말기번호(10) Pos:7
            szDirectPosStatus = CommonUtil.getSpcnByteArrByLength(recvMsg, 31, 1);
            szRecvKey = CommonUtil.getSpcnByteArrByLength(recvMsg, 42, 16);
            strAfterAmt = CommonUtil.getSpcnByteArrByLength(recvMsg, 58, 16);
            trTime = CommonUtil.getSpcnByteArrByLength(recvMsg, 74, 13);
            szCardInfo = CommonUtil.getSpcnByteArrByLength(recvMsg, 87, 16);

            int tmpl = CommonUtil.searchChar(recvMsg, 103, len, (byte) 0x1d);    // 현금영수증 응답정보
            if (tmpl > 0) {
                szScLogData = CommonUtil.getSpcnByteArrByLength(recvMsg, tmpl + 5, readFieldLength(recvMsg, tmpl + 1, len));
            }
        }

        String resMsg = "";

        resMsg += CommonUtil.padRight(msgNo, 2);
        resMsg += CommonUtil.padRight(szPosId, 10);
        resMsg += CommonUtil.padRight(szDirectPosStatus, 1);
        resMsg += CommonUtil.padRight(szResponseCode, 15);
        resMsg += CommonUtil.padRight(szIssuerName, 20);
        // The issuer number is prefixed with 20 to fill 12 characters, and layouts that have no
        // issuer number still put 20 here.
        resMsg += CommonUtil.padRight("20" + szIssuerNo, 12);
        resMsg += CommonUtil.padRight(trTime, 13);
        resMsg += CommonUtil.padRight(szVPan, 16);
        resMsg += CommonUtil.padRight(szVersionNo, 7);
        resMsg += CommonUtil.padRight(szPurseInfo, 16);
        resMsg += CommonUtil.padRight(szPurseVersion, 7);
        resMsg += CommonUtil.padRight(szRecvKey, 16);
        resMsg += CommonUtil.padRight(strAfterAmt, 16);
        resMsg += CommonUtil.padRight(strBalanceAmt, 16);
        resMsg += CommonUtil.padRight(strTotAmt, 16);
        resMsg += CommonUtil.padRight(szCardInfo, 16);
        resMsg += CommonUtil.padRight(szScLogData, 300);

        return resMsg;
    }

    /**
     * Reshapes a string in the layout built by makeCashIcResMsg into the card-style layout. Its
     * byte offsets line up with that method's widths: code at 0, terminal at 2, status at 12,
     * response code at 13, issuer name at 28, then 48, 60, 73, 89, 96, 112 and 119, up to the
     * 300-byte block at 199. The code becomes B plus the input's second character, so HA turns
     * into BA.
     */
    public static String ConvertCashIc2CardCashIcPreferedMessage(String m_strPrint) {
        String tmpstr = "";
        byte[] arrbuffer;

        try {
            arrbuffer = m_strPrint.getBytes("EUC-KR");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }

        tmpstr += CommonUtil.padRight("B" + CommonUtil.getSpcnByteArrByLength(arrbuffer, 1, 1), 2);
        tmpstr += CommonUtil.padRight(CommonUtil.getSpcnByteArrByLength(arrbuffer, 2, 10), 10);

        // charAt reads character 12 of the text, while the other reads use EUC-KR byte offsets.
        // The two agree only while the first 12 characters are single-byte.
        if (m_strPrint.charAt(12) == 'O') {
            tmpstr += CommonUtil.padRight("0000", 4);
        } else {
            tmpstr += CommonUtil.padRight("XXXX", 4);
        }

        tmpstr += CommonUtil.padRight("03", 2);
        tmpstr += CommonUtil.padRight("C", 3);
        tmpstr += CommonUtil.padRight(CommonUtil.getSpcnByteArrByLength(arrbuffer, 28, 20), 20);
        tmpstr += CommonUtil.padRight(CommonUtil.getSpcnByteArrByLength(arrbuffer, 48, 12), 12);
        // The 13-byte time slice goes into 20 characters, and the four 16-byte slices from 119 go
        // into 32 each, widening them to the card-style layout.
        tmpstr += CommonUtil.padRight(CommonUtil.getSpcnByteArrByLength(arrbuffer, 60, 13), 20);
        tmpstr += CommonUtil.padRight(CommonUtil.getSpcnByteArrByLength(arrbuffer, 73, 16), 16);
        tmpstr += CommonUtil.padRight(CommonUtil.getSpcnByteArrByLength(arrbuffer, 89, 7), 7);
        tmpstr += CommonUtil.padRight(CommonUtil.getSpcnByteArrByLength(arrbuffer, 96, 16), 16);
        tmpstr += CommonUtil.padRight(CommonUtil.getSpcnByteArrByLength(arrbuffer, 112, 7), 7);
        tmpstr += CommonUtil.padRight(CommonUtil.getSpcnByteArrByLength(arrbuffer, 13, 15), 15);
        tmpstr += CommonUtil.padRight("01", 2);
        tmpstr += CommonUtil.padRight(CommonUtil.getSpcnByteArrByLength(arrbuffer, 119, 16), 32);
        tmpstr += CommonUtil.padRight(CommonUtil.getSpcnByteArrByLength(arrbuffer, 135, 16), 32);
        tmpstr += CommonUtil.padRight(CommonUtil.getSpcnByteArrByLength(arrbuffer, 151, 16), 32);
        tmpstr += CommonUtil.padRight(CommonUtil.getSpcnByteArrByLength(arrbuffer, 167, 16), 32);
        tmpstr += CommonUtil.padRight(CommonUtil.getSpcnByteArrByLength(arrbuffer, 183, 16), 30);
        tmpstr += CommonUtil.padRight("", 1);
        tmpstr += CommonUtil.padRight(CommonUtil.getSpcnByteArrByLength(arrbuffer, 199, 300), 300);

        return tmpstr;
    }

    /**
     * Reshapes a card-style string into the same output layout as
     * ConvertCashIc2CardCashIcPreferedMessage, reading EUC-KR byte offsets. The code is B plus the
     * second character, followed by the fields at 2, 12 and 16, the 20 bytes at 18, then 20 plus
     * the 10 bytes at 38, and so on up to a 300-byte block from 248. The 2-byte fields at 76 and
     * 94 are widened to 7, and the single byte at 247 is widened to 30.
     */
    public static String ConvertCard2CardCashIcPreferedMessage(String m_strPrint) {
        String tmpstr = "";
        byte[] arrbuffer;
        try {
            arrbuffer = m_strPrint.getBytes("EUC-KR");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }

        tmpstr += CommonUtil.padRight("B" + CommonUtil.getSpcnByteArrByLength(arrbuffer, 1, 1), 2);

        tmpstr += CommonUtil.padRight(CommonUtil.getSpcnByteArrByLength(arrbuffer, 2, 10), 10);

        tmpstr += CommonUtil.padRight(CommonUtil.getSpcnByteArrByLength(arrbuffer, 12, 4), 4);

        tmpstr += CommonUtil.padRight(CommonUtil.getSpcnByteArrByLength(arrbuffer, 16, 2), 2);

        tmpstr += CommonUtil.padRight("", 3);

        tmpstr += CommonUtil.padRight(CommonUtil.getSpcnByteArrByLength(arrbuffer, 18, 20), 20);

        tmpstr += CommonUtil.padRight("20" + CommonUtil.getSpcnByteArrByLength(arrbuffer, 38, 10), 12);

        tmpstr += CommonUtil.padRight(CommonUtil.getSpcnByteArrByLength(arrbuffer, 48, 12), 20);
        tmpstr += CommonUtil.padRight(CommonUtil.getSpcnByteArrByLength(arrbuffer, 60, 16), 16);

        tmpstr += CommonUtil.padRight(CommonUtil.getSpcnByteArrByLength(arrbuffer, 76, 2), 7);

        tmpstr += CommonUtil.padRight(CommonUtil.getSpcnByteArrByLength(arrbuffer, 78, 16), 16);

        tmpstr += CommonUtil.padRight(CommonUtil.getSpcnByteArrByLength(arrbuffer, 94, 2), 7);

        tmpstr += CommonUtil.padRight(CommonUtil.getSpcnByteArrByLength(arrbuffer, 96, 15), 15);

        tmpstr += CommonUtil.padRight(CommonUtil.getSpcnByteArrByLength(arrbuffer, 111, 2), 2);

        tmpstr += CommonUtil.padRight(CommonUtil.getSpcnByteArrByLength(arrbuffer, 113, 32), 32);

        tmpstr += CommonUtil.padRight(CommonUtil.getSpcnByteArrByLength(arrbuffer, 145, 32), 32);

        tmpstr += CommonUtil.padRight(CommonUtil.getSpcnByteArrByLength(arrbuffer, 177, 32), 32);

        tmpstr += CommonUtil.padRight(CommonUtil.getSpcnByteArrByLength(arrbuffer, 209, 32), 32);

        tmpstr += CommonUtil.padRight(CommonUtil.getSpcnByteArrByLength(arrbuffer, 247, 1), 30);

        tmpstr += CommonUtil.padRight("", 1);

        tmpstr += CommonUtil.padRight(CommonUtil.getSpcnByteArrByLength(arrbuffer, 248, 300), 300);

        return tmpstr;
    }

    /**
     * Maps a one-letter code to the byte written just before ETX in card requests. V, P, J, A and
     * U match in either case, while C, Y, D and Q match only in upper case. Any other string,
     * including an empty one, gives 0x20, and a null code throws.
     */
    private static byte ConvertRfOnlineCardType(String CardType) {
        if (CardType.equals("V") || CardType.equals("v"))        //VISA
        {
            return 0x56;
        } else if (CardType.equals("P") || CardType.equals("p"))        //CUP
        {
            return 0x50;
        } else if (CardType.equals("C")) {
            return 0x42;
        } else if (CardType.equals("Y")) {
            return 0x59;
        } else if (CardType.equals("D")) {
            return 0x43;
        } else if (CardType.equals("Q")) {
            return 0x51;
        } else if (CardType.equals("J") || CardType.equals("j")) {
            return 0x4A;
        } else if (CardType.equals("A") || CardType.equals("a")) {
            return 0x58;
        } else if (CardType.equals("U") || CardType.equals("u")) {
            return 0x55;
        }
        return 0x20;

    }

    // 4자리 길이 필드를 읽고, 뒤따르는 데이터가 수신 범위 안에 있을 때만 그 길이를 돌려준다
    private static int readFieldLength(byte[] recvMsg, int lenPos, int len) {
        // end is the smaller of len and the array size, so a len larger than recvMsg cannot push
        // reads past the array. With lenPos 203 and end 220, the four digits need 207 to be at
        // most 220, and the value may be at most 13.
        int end = Math.min(len, recvMsg.length);
        int dataPos = lenPos + 4;
        if (lenPos < 0 || dataPos > end) {
            return 0;
        }
        int fieldLen;
        try {
            // Blanks around the four characters are trimmed before parsing, so 0012 and " 12 "
            // both give 12. A value such as -001 parses to -1 and is rejected by the range check.
            fieldLen = Integer.parseInt(CommonUtil.getSpcnByteArrByLength(recvMsg, lenPos, 4).trim());
        } catch (NumberFormatException e) {
            // 길이 필드가 숫자가 아니면 추가정보 없음
            return 0;
        }
        if (fieldLen < 0 || fieldLen > end - dataPos) {
            return 0;
        }
        return fieldLen;
    }

    /**
     * Writes str padded by CommonUtil.padRight into nLen bytes at mPos, without moving mPos, so
     * callers must add nLen themselves. Exactly nLen bytes of the default-charset encoding are
     * copied, so a longer str is cut to its first nLen bytes. A padded result shorter than nLen
     * bytes, or a write past the 4096-byte buffer, throws IndexOutOfBoundsException.
     */
    public static void appendLeftJustify(String str, int nLen) {
        String strPad = CommonUtil.padRight(str, nLen);
        System.arraycopy(strPad.getBytes(), 0, mPacket, mPos, nLen);
    }
}
