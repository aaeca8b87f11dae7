package com.bravefen.o2vcat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Build;
import android.widget.TextView;

import com.bravefen.spcnandroidlib.common.SpcnIni;
import com.bravefen.spcnandroidlib.common.Usb.UsbService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: IntroActivity under Robolectric runs through the permission check, the USB service
 * and the splash to MainActivity. The README's start command runs the first test and prints the
 * main screen.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /** Android runs the USB service; a printer is on COM4, as SettingPrinterActivity stores it. */
    @Before
    public void setUp() {
        AppHost.serve(UsbService.class);
        Application app = RuntimeEnvironment.getApplication();
        SpcnIni.create(app);
        SpcnIni.write("CONFIG", "PRINTER_SERIAL_PORT", "COM4");
        SpcnIni.write("CONFIG", "PRINTER_SERIAL_BAUDRATE", "9600");
    }

    @Test
    public void introOpensTheMainScreenWithItsPanelsFilled() {
        Activity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        AppHost.wait(2400);
        Activity main = AppHost.startNext(intro);
        assertEquals(MainActivity.class, main.getClass());

        String screen = AppHost.screen(main);
        System.out.println("=== MainActivity ===\n" + screen);
        assertEquals(Build.MODEL, text(main, R.id.tv_pos_model_info));
        assertEquals("COM4", text(main, R.id.tv_printer_port_info1));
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

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
