/*
 * Drives SettingIcReaderActivity, opened from MainActivity's IC panel, against a DeviceHost IC
 * reader that setUp opens and tearDown closes. The first test chooses a serial port through three
 * list dialogs; the screen stores the port and checks the reader at once. The test then clicks
 * each function row and compares the reader's whole command log, today's integrity history, the
 * history dialog, the two timeouts and the main screen's panel. The second test covers a screen
 * with no port set and a USB device that is listed but gives no answer, where the failed automatic
 * check is recorded.
 */
package com.bravefen.o2vcat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.view.View;
import android.widget.ListView;

import com.bravefen.o2vcat.classes.IntegrityHistoryData;
import com.bravefen.o2vcat.common.CommonUtil;
import com.bravefen.o2vcat.common.GlobalVariable;
import com.bravefen.o2vcat.database.SpcnDbCommand;
import com.bravefen.spcnandroidlib.common.SpcnIni;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

import stubs.device.DeviceHost;

/**
 * SettingIcReaderActivity, opened from the main screen's IC reader panel, against the IC reader
 * stand-in on COM1: port and baud (with the automatic integrity check), init, status, set time,
 * manual integrity, the history dialog and the two timeouts.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingIcReaderTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The IC device for the current test. setUp opens it after the reset and tearDown closes it.
     */
    private DeviceHost reader;

    @Before
    public void setUp() throws Exception {
        AppHost.freshStart();
        reader = AppHost.device(DeviceHost.Kind.IC_READER);
    }

    @After
    public void tearDown() throws Exception {
        reader.close();
    }

    @Test
    public void comReaderIsSetCheckedAndTunedFromItsScreen() {
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Activity screen = AppHost.open(main, R.id.rl_icreader_menu_btn_layout);

        // SERIAL, COM1, 115200: stored, then checked at once (status, then integrity).
        screen.findViewById(R.id.rl_icreader_port_layout).performClick();
        // The three lists choose link type, port and baud rate: SERIAL at row 1, COM1 at row 0 and
        // 115200 at row 3, as the INI values asserted next show.
        AppHost.pick(1);
        AppHost.pick(0);
        AppHost.pick(3);
        assertEquals("COM1", SpcnIni.read("CONFIG", "IC_READER_SERIAL_PORT"));
        assertEquals("115200", SpcnIni.read("CONFIG", "IC_READER_SERIAL_BAUDRATE"));
        // Choosing the port runs the automatic check, status and then integrity, so its success
        // dialog is already up before any function row is clicked.
        assertTrue(AppHost.dialog(), AppHost.dialog().contains("무결성 검사 성공"));
        assertEquals("COM1 / 115200", AppHost.text(screen, R.id.tv_icreader_port_value));
        assertEquals(DeviceHost.IC_NAME, AppHost.text(screen, R.id.tv_icreader_auth_info_value));
        assertTrue(GlobalVariable.mSettingPreference.getIS_IC_READER_INTEGRITY());

        screen.findViewById(R.id.rl_icreader_status_layout).performClick();
        String status = AppHost.dialog();
        // The status dialog carries the device's IC_SERIAL and IC_TMS values.
        assertTrue(status, status.contains("상태확인 성공"));
        assertTrue(status, status.contains(DeviceHost.IC_SERIAL));
        assertTrue(status, status.contains(DeviceHost.IC_TMS));

        screen.findViewById(R.id.rl_icreader_set_time_layout).performClick();
        assertTrue(AppHost.dialog().contains("시간설정 성공"));
        screen.findViewById(R.id.rl_icreader_init_layout).performClick();
        assertTrue(AppHost.dialog().contains("초기화 성공"));
        screen.findViewById(R.id.rl_icreader_integrity_layout).performClick();
        assertTrue(AppHost.dialog().contains("무결성 검사 성공"));
        // Grouped by click, the log is: port choice T1 T2 T1 T3, status T1 T2, set time T1 P1,
        // init T1, and manual integrity T1 T2 T1 T3. That makes 4+2+2+1+4 = 13 commands, in click
        // order.
        assertEquals(List.of("T1", "T2", "T1", "T3", "T1", "T2", "T1", "P1", "T1", "T1", "T2", "T1", "T3"),
                reader.commands());

        // Both checks are in today's history, shown by the history dialog.
        List<IntegrityHistoryData> rows = SpcnDbCommand.SelectIcReaderIntegrityHistory(CommonUtil.getToDay2(), 0);
        assertEquals(2, rows.size());
        assertTrue(rows.stream().allMatch(r -> r.getResult() == SpcnDbCommand.INTEGRITY_RESULT_SUCCESS));
        assertEquals(1, rows.stream().filter(r -> r.getAutoType() == SpcnDbCommand.INTEGRITY_TYPE_MANUAL).count());
        screen.findViewById(R.id.rl_icreader_integrity_list_layout).performClick();
        Dialog history = ShadowDialog.getLatestDialog();
        ListView list = history.findViewById(R.id.list_view);
        assertEquals(2, list.getAdapter().getCount());
        // With rows present, the history dialog hides its empty-list layout. It is closed before
        // the next row is clicked.
        assertEquals(View.GONE, history.findViewById(R.id.rl_interity_history_empty_layout).getVisibility());
        history.findViewById(R.id.btn_close).performClick();

        // Timeouts go to the INI as entered and are shown in seconds.
        screen.findViewById(R.id.rl_icreader_ic_timeout_layout).performClick();
        // Each AppHost.edit answers the dialog that the preceding click opened. The typed text
        // reaches the INI unchanged, and the screen adds the 초 unit when it shows it.
        AppHost.edit("20");
        screen.findViewById(R.id.rl_icreader_ic_fallback_timeout_layout).performClick();
        AppHost.edit("15");
        assertEquals("20", SpcnIni.read("CONFIG", "IC_TIMEOUT"));
        assertEquals("15", SpcnIni.read("CONFIG", "IC_FALLBACK_TIMEOUT"));
        assertEquals("20 초", AppHost.text(screen, R.id.tv_icreader_ic_timeout_value));
        assertEquals("15 초", AppHost.text(screen, R.id.tv_icreader_ic_fallback_timeout_value));

        // Back on the main screen the reader panel shows it.
        screen.findViewById(R.id.rl_back_btn_layout).performClick();
        // The settings screen's result is passed back to MainActivity. Its IC panel then shows the
        // reader's name and the port alone, without the baud rate.
        AppHost.returnResult(main, screen);
        assertEquals(DeviceHost.IC_NAME, AppHost.text(main, R.id.tv_icreader_name_info));
        assertEquals("COM1", AppHost.text(main, R.id.tv_icreader_port_info1));
    }

    @Test
    public void noPortAndAUsbReaderThatDoesNotAnswerAreReported() {
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Activity screen = AppHost.open(main, R.id.rl_icreader_menu_btn_layout);

        // No IC port is stored yet, so the status row reports that no IC reader is set and the
        // device receives nothing.
        screen.findViewById(R.id.rl_icreader_status_layout).performClick();
        assertTrue(AppHost.dialog().contains("설정된 IC리더기가 없습니다."));
        assertTrue(reader.commands().isEmpty());

        // A USB device is attached but no serial reader answers on it: the port is kept, the
        // automatic check fails and is recorded so.
        UsbDevice device = Shadow.newInstanceOf(UsbDevice.class);
        // The UsbDevice is built without a constructor, and its fields are filled by reflection: a
        // device path ending in 004, a product name, and an empty configuration array.
        ReflectionHelpers.setField(device, "mName", "/dev/bus/usb/001/004");
        ReflectionHelpers.setField(device, "mProductName", "Reader");
        ReflectionHelpers.setField(device, "mConfigurations", new UsbConfiguration[0]);
        // Registered with permission granted, so the device is listed when the port is chosen.
        shadowOf((UsbManager) app.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, true);
        screen.findViewById(R.id.rl_icreader_port_layout).performClick();
        // Here row 0 of the type list leads to the USB device, and row 0 of the next list is that
        // device. Baud row 3 is 115200, as in the other test.
        AppHost.pick(0);
        AppHost.pick(0);
        AppHost.pick(3);
        // The stored port joins the device path's last part and the product name:
        // /dev/bus/usb/001/004 with Reader gives USB[004]Reader.
        assertEquals("USB[004]Reader", SpcnIni.read("CONFIG", "IC_READER_SERIAL_PORT"));
        assertEquals("USB[004]Reader / 115200", AppHost.text(screen, R.id.tv_icreader_port_value));
        assertTrue(AppHost.dialog(), AppHost.dialog().contains("IC리더기 무결성검사 재시도 요망"));
        // The failed automatic check clears the integrity flag and writes a single FAIL row, while
        // the chosen port stays stored.
        assertFalse(GlobalVariable.mSettingPreference.getIS_IC_READER_INTEGRITY());
        List<IntegrityHistoryData> rows = SpcnDbCommand.SelectIcReaderIntegrityHistory(CommonUtil.getToDay2(), 0);
        assertEquals(1, rows.size());
        assertEquals(SpcnDbCommand.INTEGRITY_RESULT_FAIL, rows.get(0).getResult());
        // Init on the same device fails as well.
        screen.findViewById(R.id.rl_icreader_init_layout).performClick();
        assertTrue(AppHost.dialog(), AppHost.dialog().contains("IC리더기 초기화 실패"));
    }
}
