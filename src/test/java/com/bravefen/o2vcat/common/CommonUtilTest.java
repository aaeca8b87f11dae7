package com.bravefen.o2vcat.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.bravefen.o2vcat.R;
import com.bravefen.spcnandroidlib.common.SpcnIni;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class CommonUtilTest {

    private static final Charset EUC_KR = Charset.forName("EUC-KR");

    private static String repeat(String s, int n) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) {
            sb.append(s);
        }
        return sb.toString();
    }

    @Test
    public void receiptTextFills42ColumnsWithHangulTakingTwo() {
        // "발 급 사" and "비씨카드" are 8 columns each (SettingPrinterActivity's test receipt).
        assertEquals("발 급 사" + repeat(" ", 26) + "비씨카드\n", CommonUtil.getPrintTextLeftnRight("발 급 사", "비씨카드"));
        assertEquals(repeat(" ", 37) + "1,004\n", CommonUtil.getPrintTextLeftnRight("", "1,004"));

        // 41 columns of address and a phone number do not fit: the phone goes right-aligned on a
        // line of its own.
        String[] lines = CommonUtil.getPrintTextLeftnRight("서울특별시 강남구 테헤란로 123 가나다빌딩", "02-1234-5678").split("\n");
        assertEquals(2, lines.length);
        assertEquals("서울특별시 강남구 테헤란로 123 가나다빌딩", lines[0]);
        assertEquals(repeat(" ", 30) + "02-1234-5678", lines[1]);

        assertEquals(repeat("-", 42) + "\n", CommonUtil.getFillPrintText("-"));
        assertEquals(42, CommonUtil.getFillPrintText("가").trim().getBytes(EUC_KR).length);

        // ESC a 1 (centre), ESC ! 0x30 (double width and height), text, LF, back to normal/left.
        assertEquals("\u001Ba\u0001\u001B!\u0030[프린트 테스트]\n\u001B!\u0000\u001Ba\u0000",
                CommonUtil.getPrintTextOneLine(GlobalVariable.ALIGN_CENTER, GlobalVariable.STYLE_DOUBLE_FONT, "[프린트 테스트]"));
        assertEquals("\n\n\n\n\n", CommonUtil.getLineFeed(5));
    }

    @Test
    public void noCvmDefaultIsFiftyThousandAndIndexesMatchTheList() {
        Application app = RuntimeEnvironment.getApplication();
        GlobalVariable.mSettingPreference = new SettingPreference(app);

        // Default NO_CVM (5) -> 50,000: 50,000 is signed-free, 50,001 asks for a signature.
        assertEquals(50000, CommonUtil.getNoCvmAmount(GlobalVariable.mSettingPreference.getNoCvm()));
        // Entry 0 gives 0, which every caller treats as "never ask for a signature".
        assertEquals(0, CommonUtil.getNoCvmAmount(0));
        assertEquals(10000, CommonUtil.getNoCvmAmount(1));
        assertEquals(0, CommonUtil.getNoCvmAmount(6));

        // SettingGeneralActivity stores the position in R.array.no_cvm, so the list must match.
        String[] labels = app.getResources().getStringArray(R.array.no_cvm);
        assertArrayEquals(new String[]{"전체 무서명", "1만원", "2만원", "3만원", "4만원", "5만원"}, labels);
    }

    @Test
    public void moneyBusinessCardInstallmentAndDateStyles() {
        assertEquals("1,234,567", CommonUtil.getMoneyStyle("1234567"));
        assertEquals("0", CommonUtil.getMoneyStyle("0"));
        assertEquals("50,000", CommonUtil.getMoneyStyle("0000050000"));
        assertEquals("잔액없음", CommonUtil.getMoneyStyle("잔액없음"));

        assertEquals("113-86-10017", CommonUtil.getBusinessStyle("1138610017"));
        assertEquals("12345", CommonUtil.getBusinessStyle("12345"));
        assertEquals("9409-15**-****-1234", CommonUtil.getCardStyle("940915******1234"));

        assertEquals("일시불", CommonUtil.getInstallmentStyle("00"));
        assertEquals("3개월", CommonUtil.getInstallmentStyle("03"));
        assertEquals("12개월", CommonUtil.getInstallmentStyle("12"));
        assertEquals("소득공제", CommonUtil.getCashTranType("00"));
        assertEquals("지출증빙", CommonUtil.getCashTranType("01"));
        assertEquals("자진발급", CommonUtil.getCashTranType("02"));

        assertEquals("2025-01-02 13:45", CommonUtil.getDateTimeType2("2501021345"));
        assertEquals("2025-01-02", CommonUtil.getDateType2("20250102"));
    }

    @Test
    public void tmsFramesUseXmodemCrcAndCleanUpKeepsOnlyCompleteApks() throws Exception {
        byte[] frame = Arrays.copyOf("123456789".getBytes(StandardCharsets.US_ASCII), 11);
        assertEquals(0x31C3, CommonUtil.tmsMakeCRC16((short) 0, frame, 9));
        frame[9] = 0x31;
        frame[10] = (byte) 0xC3;
        assertTrue(CommonUtil.tmsCheckCRC16(frame, frame.length));
        frame[4] ^= 1;
        assertFalse(CommonUtil.tmsCheckCRC16(frame, frame.length));

        Application app = RuntimeEnvironment.getApplication();
        File dir = new File(app.getCacheDir(), "tms");
        assertTrue(dir.mkdirs() || dir.isDirectory());
        File complete = new File(dir, "1150.apk");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(complete))) {
            zip.putNextEntry(new ZipEntry("AndroidManifest.xml"));
            zip.write(new byte[64]);
            zip.closeEntry();
        }
        File partial = new File(dir, "1151.apk");
        Files.write(partial.toPath(), Arrays.copyOf(Files.readAllBytes(complete.toPath()), 40));

        // Both TmsService (failed download) and SettingGeneralActivity (before findTmsFile) pass null.
        CommonUtil.cleanUpDir(dir.getPath(), null);
        assertTrue(complete.exists());
        assertFalse(partial.exists());
        assertEquals(complete, CommonUtil.findTmsFile(app, "1150"));
        assertNull(CommonUtil.findTmsFile(app, "1151"));
    }

    @Test
    public void logsGoToAppFilesUnderIniLogPathOnlyWhenLogUseIsOn() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File iniDir = new File(app.getFilesDir(), "ini");
        assertTrue(iniDir.mkdirs() || iniDir.isDirectory());
        SpcnIni.setIniFilePath(iniDir.getPath());
        assertTrue(new File(iniDir, SpcnIni.INI_FILE_NAME).createNewFile());
        File logDir = new File(app.getCacheDir(), "SpcnLog");
        SpcnIni.write(SpcnIni.CONFIG, SpcnIni.LOG_PATH, logDir.getPath());

        SpcnIni.write(SpcnIni.CONFIG, SpcnIni.LOG_USE, "0");
        CommonUtil.WriteLog(1, 0, "off");
        assertFalse(logDir.exists());

        SpcnIni.write(SpcnIni.CONFIG, SpcnIni.LOG_USE, "1");
        CommonUtil.WriteLog(3, -3103, "루팅 디바이스");
        CommonUtil.WriteLogException(new IllegalStateException("boom"));
        String today = CommonUtil.getToDay2();
        File log = new File(logDir, GlobalVariable.G_LogFileName + "_" + today + ".log");
        File exLog = new File(logDir, GlobalVariable.G_ExceptionLogFileName + "_" + today + ".log");
        assertTrue(new String(Files.readAllBytes(log.toPath()), EUC_KR).contains("[03][-3103] 루팅 디바이스"));
        assertTrue(new String(Files.readAllBytes(exLog.toPath()), EUC_KR).contains("IllegalStateException: boom"));

        File old = new File(logDir, GlobalVariable.G_LogFileName + "_20000101.log");
        assertTrue(old.createNewFile());
        CommonUtil.DeleteLog(30);
        assertFalse(old.exists());
        assertTrue(log.exists());
        assertTrue(exLog.exists());
    }
}
