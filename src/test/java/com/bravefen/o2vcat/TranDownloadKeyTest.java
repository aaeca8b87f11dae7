package com.bravefen.o2vcat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;

import com.bravefen.o2vcat.common.GlobalVariable;
import com.bravefen.o2vcat.common.SettingPreference;
import com.bravefen.spcnandroidlib.common.SpcnIni;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.ServerSocket;
import java.util.List;

import stubs.device.DeviceHost;
import stubs.van.VanHost;

/**
 * TranDownloadActivity's reader jobs through o2vcat://tran: the IC reader key download (I1), the RF
 * reader key download (R1) and the RF reader SAM registration (R5), between the reader stand-ins
 * (IC on COM1, RF on COM3) and the VAN host stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class TranDownloadKeyTest {
    private static final String TERM = "1000000001";

    private VanHost van;
    private DeviceHost ic;
    private DeviceHost rf;

    @Before
    public void setUp() throws Exception {
        AppHost.freshStart();
        van = new VanHost(0);
        van.start();
        SpcnIni.write("CONFIG", "REAL_SERVER_PORT", String.valueOf(van.getPort()));
        ic = AppHost.device(DeviceHost.Kind.IC_READER);
        rf = AppHost.device(DeviceHost.Kind.RF_READER);
        SpcnIni.write("CONFIG", "IC_READER_SERIAL_PORT", "COM1");
        SpcnIni.write("CONFIG", "IC_READER_SERIAL_BAUDRATE", "115200");
        SpcnIni.write("CONFIG", "RF_READER_SERIAL_PORT", "COM3");
        SpcnIni.write("CONFIG", "RF_READER_SERIAL_BAUDRATE", "115200");
    }

    @After
    public void tearDown() throws Exception {
        van.close();
        ic.close();
        rf.close();
    }

    /**
     * The main screen, which checks both readers at start (the RF one keeps its auth info for the
     * key download), then its shop button.
     */
    private static Activity openDownloadScreen() {
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppHost.until(() -> GlobalVariable.mSettingPreference.getIS_RF_READER_INTEGRITY());
        main.findViewById(R.id.rl_shop_menu_btn_layout).performClick();
        Activity screen = AppHost.startNext(main);
        ((EditText) screen.findViewById(R.id.et_term_id)).setText(TERM);
        return screen;
    }

    /** Taps a reader job: o2vcat://tran starts the job's activity, whose result goes back up the chain. */
    private static String run(Activity screen, int button) {
        screen.findViewById(button).performClick();
        Activity vcat = AppHost.startNext(screen);
        Activity job = AppHost.startNext(vcat);
        AppHost.until(job::isFinishing);
        AppHost.returnResult(vcat, job);
        AppHost.returnResult(screen, vcat);
        return AppHost.dialog();
    }

    @Test
    public void readerKeysAreDownloadedAndTheSamIsRegisteredThroughTheVanHost() {
        new SettingPreference(RuntimeEnvironment.getApplication()).setIS_USE_RF_POSTPAY(true);
        Activity screen = openDownloadScreen();
        int icBefore = ic.commands().size();
        int rfBefore = rf.commands().size();

        String shown = run(screen, R.id.rl_btn_icreader_keydownload);
        assertTrue(shown, shown.contains("IC리더기 상호인증 성공"));
        assertTrue(shown, shown.contains("단말기번호 : " + TERM));
        assertTrue(shown, shown.contains("응답코드 : 0000"));
        // Status, then P1, L1, L2 (the keys from K2), L3 (from K4), the T5 option and T1 "F";
        // then three reader options.
        assertEquals(List.of("T1", "T2", "T1", "P1", "L1", "L2", "L3", "T5", "T1", "T1", "T5", "T1", "T5", "T1", "T5"),
                ic.commands().subList(icBefore, ic.commands().size()));

        shown = run(screen, R.id.rl_btn_rfreader_keydownload);
        assertTrue(shown, shown.contains("RF리더기 상호인증 성공"));
        assertTrue(shown, shown.contains("응답코드 : 0000"));
        assertEquals(List.of("T1", "P1", "L1", "L2", "L3", "T1"), rf.commands().subList(rfBefore, rf.commands().size()));

        // SAM registration: the reader is asked for its info and its SAM (post-pay open).
        rfBefore = rf.commands().size();
        run(screen, R.id.rl_btn_rfreader_sam_regist);
        assertEquals(List.of("A0", "AA", "8D"), rf.commands().subList(rfBefore, rf.commands().size()));
    }

    @Test
    public void jobsRefuseAWrongTerminalAMissingPortOrPostPayAndReportAVanHostThatDoesNotAnswer() throws Exception {
        SpcnIni.write("CONFIG", "IC_READER_SERIAL_PORT", "");
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.rl_shop_menu_btn_layout).performClick();
        Activity screen = AppHost.startNext(main);

        screen.findViewById(R.id.rl_btn_icreader_keydownload).performClick();
        assertTrue(AppHost.dialog().contains("IC리더기 포트 설정 오류"));
        screen.findViewById(R.id.rl_btn_rfreader_keydownload).performClick();
        assertTrue(AppHost.dialog().contains("RF리더기 후불 사용 옵션 비활성화"));
        screen.findViewById(R.id.rl_btn_rfreader_sam_regist).performClick();
        assertTrue(AppHost.dialog().contains("RF리더기 후불 사용 옵션 비활성화"));

        SpcnIni.write("CONFIG", "IC_READER_SERIAL_PORT", "COM1");
        ((EditText) screen.findViewById(R.id.et_term_id)).setText("12345");
        screen.findViewById(R.id.rl_btn_icreader_keydownload).performClick();
        assertTrue(AppHost.dialog().contains("단말기번호 정보 오류"));

        // Nothing listens on the VAN port: the reader is set back (T1 "F") and the error shown.
        int closed;
        try (ServerSocket s = new ServerSocket(0)) {
            closed = s.getLocalPort();
        }
        SpcnIni.write("CONFIG", "REAL_SERVER_PORT", String.valueOf(closed));
        ((EditText) screen.findViewById(R.id.et_term_id)).setText(TERM);
        String shown = run(screen, R.id.rl_btn_icreader_keydownload);
        assertTrue(shown, shown.contains("오류 코드 : -"));
        List<String> commands = ic.commands();
        assertEquals("L1", commands.get(commands.indexOf("P1") + 1));
        assertTrue(commands.toString(), !commands.contains("L2"));
    }
}
