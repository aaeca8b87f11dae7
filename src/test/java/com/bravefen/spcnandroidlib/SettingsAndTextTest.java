/*
 * Robolectric tests build an SpcnLib on the test application, then use static helpers to check how
 * INI settings persist and what they steer: the server address, the layout and sequence number of
 * the daily download request, and the check that forces that download. A second test checks that
 * Korean text is padded and cut by EUC-KR byte counts. The first test's steps share INI state and
 * must run in their written order.
 */
package com.bravefen.spcnandroidlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.bravefen.spcnandroidlib.common.CommonUtil;
import com.bravefen.spcnandroidlib.common.GlobalVariable;
import com.bravefen.spcnandroidlib.common.SpcnIni;
import com.bravefen.spcnandroidlib.van.SpcnDocUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.Charset;

@RunWith(RobolectricTestRunner.class)
public class SettingsAndTextTest {
    private static final Charset EUC_KR = Charset.forName("EUC-KR");
    private SpcnLib lib;

    @Before
    public void setUp() {
        lib = new SpcnLib(RuntimeEnvironment.getApplication(), false);
    }

    @Test
    public void iniKeepsSettingsAndDrivesServerAddressAndSequence() {
        // Defaults written on creation; a multi-line value survives the round trip.
        assertEquals("REAL", lib.SpcnGetIni("CONFIG", "SERVER_TYPE"));
        assertEquals(1, lib.SpcnSetIni("CONFIG", "IC_MSG_CARD", "\n카드를\n넣으세요\n"));
        // Reading straight from SpcnIni drops the leading and trailing newlines but keeps the
        // inner one.
        assertEquals("카드를\n넣으세요", SpcnIni.read("CONFIG", "IC_MSG_CARD"));

        // The VAN address is this machine unless the INI names one for the server type.
        assertEquals("127.0.0.1", CommonUtil.getServerIp(lib.SpcnGetIni("CONFIG", "SERVER_TYPE")));
        lib.SpcnSetIni("CONFIG", "TEST_SERVER_IP", "127.0.0.2");
        // For server type TEST the address is read from the key TEST_SERVER_IP.
        assertEquals("127.0.0.2", CommonUtil.getServerIp("TEST"));

        // The daily download request: fixed layout, and each request takes the next number.
        int len = SpcnDocUtil.makeDN("1234567890", "2208112345");
        assertEquals(116, len);
        assertEquals(len, GlobalVariable.reqLen);
        String dn = new String(GlobalVariable.reqMsg, 0, len, EUC_KR);
        // The first four bytes give the length of the rest: 116 - 4 = 112 gives "0112".
        assertEquals(String.format("%04d", len - 4), dn.substring(0, 4));
        // The six digits at offsets 25..31 are the request number, 000001 for the first request.
        assertEquals("DN1234567890O2VCAT  000001", dn.substring(5, 31));
        assertEquals("2208112345", dn.substring(72, 82));
        // Bytes 102..114 hold the first 12 characters of the stored UUID.
        assertEquals(CommonUtil.readUUID().substring(0, 12), dn.substring(102, 114));
        SpcnDocUtil.makeDN("1234567890", "2208112345");
        assertEquals("000002", new String(GlobalVariable.reqMsg, 25, 6, EUC_KR));

        // An opening (DN) of an earlier day forces the daily download for card work only.
        String term = "POS_1234567890";
        assertFalse(CommonUtil.checkDownloadExpired("NA", "1234567890"));   // never opened
        SpcnIni.write(term, SpcnIni.DOWNLOAD_DATE, "20000101");
        // An opening date in the past expires NA and lowercase "ia" alike, but never DN itself.
        assertTrue(CommonUtil.checkDownloadExpired("NA", "1234567890"));
        assertTrue(CommonUtil.checkDownloadExpired("ia", "1234567890"));
        assertFalse(CommonUtil.checkDownloadExpired("DN", "1234567890"));
        SpcnIni.write(term, SpcnIni.DOWNLOAD_DATE, CommonUtil.getToDay2());
        assertFalse(CommonUtil.checkDownloadExpired("NA", "1234567890"));
    }

    @Test
    public void koreanTextIsMeasuredAndCutInEucKrBytes() {
        String padded = CommonUtil.padRight("한글", 6);
        assertEquals("한글  ", padded);
        assertEquals(6, padded.getBytes(EUC_KR).length);
        assertEquals("ABCDEFG", CommonUtil.padRight("ABCDEFG", 3));    // never cut

        byte[] buf = "AB한글CD".getBytes(EUC_KR);
        // "AB" takes two bytes and each Hangul syllable takes two, so offset 2, length 4 covers
        // exactly 한글.
        assertEquals("한글", CommonUtil.getSpcnByteArrByLength(buf, 2, 4));
        // From offset 6 only two bytes remain, so a length of 100 yields "CD".
        assertEquals("CD", CommonUtil.getSpcnByteArrByLength(buf, 6, 100));   // clamped
        assertEquals("", CommonUtil.getSpcnByteArrByLength(new byte[0], 0, 4));
        byte[] pin = new byte[16];
        pin[0] = '1'; pin[1] = '2';
        // The zero bytes after "12" are left out of the string.
        assertEquals("12", CommonUtil.getSpcnByteArrToString(pin, 0, pin.length));
    }
}
