package com.bravefen.o2vcat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Build;

import com.bravefen.o2vcat.common.SettingPreference;
import com.bravefen.spcnandroidlib.common.SpcnIni;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import stubs.device.DeviceHost;

/**
 * The start: IntroActivity under Robolectric runs through the permission check, the USB service
 * and the splash to MainActivity. The README's start command runs the first test and prints the
 * main screen.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private final List<DeviceHost> devices = new ArrayList<>();

    /**
     * Android runs the USB service; the device stand-ins answer on COM1 to COM4 (IC reader, sign
     * pad, RF reader, printer), and the printer's port is set, as SettingPrinterActivity stores it.
     */
    @Before
    public void setUp() throws Exception {
        AppHost.freshStart();
        SpcnIni.write("CONFIG", "PRINTER_SERIAL_PORT", "COM4");
        SpcnIni.write("CONFIG", "PRINTER_SERIAL_BAUDRATE", "9600");
        for (DeviceHost.Kind kind : DeviceHost.Kind.values()) {
            devices.add(AppHost.device(kind));
        }
    }

    @After
    public void tearDown() throws Exception {
        for (DeviceHost device : devices) {
            device.close();
        }
    }

    @Test
    public void introOpensTheMainScreenWithItsPanelsFilled() {
        SpcnIni.write("CONFIG", "IC_READER_SERIAL_PORT", "COM1");
        SpcnIni.write("CONFIG", "IC_READER_SERIAL_BAUDRATE", "115200");
        SpcnIni.write("CONFIG", "SIGNPAD_TYPE", "2");
        SpcnIni.write("CONFIG", "SIGNPAD_SERIAL_PORT", "COM2");
        SpcnIni.write("CONFIG", "SIGNPAD_SERIAL_BAUDRATE", "115200");
        SpcnIni.write("CONFIG", "RF_READER_SERIAL_PORT", "COM3");
        SpcnIni.write("CONFIG", "RF_READER_SERIAL_BAUDRATE", "115200");
        new SettingPreference(RuntimeEnvironment.getApplication()).setIS_USE_RF_POSTPAY(true);
        Activity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        AppHost.wait(2400);
        Activity main = AppHost.startNext(intro);
        assertEquals(MainActivity.class, main.getClass());
        // the start-up checks of the readers and the pad run on a worker thread
        AppHost.until(() -> DeviceHost.PAD_MODEL.equals(AppHost.text(main, R.id.tv_signpad_model_name)));

        String screen = AppHost.screen(main);
        System.out.println("=== MainActivity ===\n" + screen);
        assertEquals(Build.MODEL, AppHost.text(main, R.id.tv_pos_model_info));
        assertEquals("COM4", AppHost.text(main, R.id.tv_printer_port_info1));
        assertEquals("COM1", AppHost.text(main, R.id.tv_icreader_port_info1));
        assertTrue(screen, screen.contains("[ O2VCAT Ver. 1148 ]"));
    }

    @Test
    public void mainScreenRefreshesOpensSettingsAndPaymentsAndLeavesOnASecondBack() {
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        main.findViewById(R.id.rl_pos_refresh_btn_layout).performClick();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("네트워크"));

        main.findViewById(R.id.rl_title_setting_btn_layout).performClick();
        assertEquals(SettingActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // Payments need a reader: without one the title button asks for the IC reader setting.
        main.findViewById(R.id.rl_title_tran_btn_layout).performClick();
        assertNull(shadowOf(main).getNextStartedActivity());
        SpcnIni.write("CONFIG", "RF_READER_SERIAL_PORT", "COM3");
        SpcnIni.write("CONFIG", "RF_READER_SERIAL_BAUDRATE", "115200");
        main.findViewById(R.id.rl_title_tran_btn_layout).performClick();
        assertEquals(TranActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        main.onBackPressed();
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }
}
