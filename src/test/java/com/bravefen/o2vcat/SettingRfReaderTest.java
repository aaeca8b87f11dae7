/*
 * Drives SettingRfReaderActivity, opened from MainActivity's RF panel, against a DeviceHost RF
 * reader that setUp opens and tearDown closes. The function rows stay hidden until post-pay is
 * turned on. Turning it on runs the automatic integrity check, after which the rows are offered.
 * Every row click goes through tap(), which waits for the answering dialog before the next step.
 * The tests then compare the whole command log, today's RF history and the history dialog, or the
 * messages, flags and rows left when no port is set or nothing answers on the chosen port.
 */
package com.bravefen.o2vcat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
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
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import stubs.device.DeviceHost;

/**
 * SettingRfReaderActivity, opened from the main screen's RF reader panel, against the RF reader
 * stand-in on COM3: port, post-pay (with its automatic integrity check), init, status, set time,
 * manual integrity and the history dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingRfReaderTest {
    private DeviceHost reader;

    @Before
    public void setUp() throws Exception {
        AppHost.freshStart();
        reader = AppHost.device(DeviceHost.Kind.RF_READER);
    }

    @After
    public void tearDown() throws Exception {
        reader.close();
    }

    /** Taps a row of the screen and waits for the dialog that answers it. */
    private static String tap(Activity screen, int id, String answer) {
        screen.findViewById(id).performClick();
        AppHost.until(() -> AppHost.dialog().contains(answer));
        return AppHost.dialog();
    }

    @Test
    public void postPayReaderIsSetCheckedAndRecordedFromItsScreen() {
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Activity screen = AppHost.open(main, R.id.rl_rfreader_menu_btn_layout);
        // Before post-pay is on, the screen hides the reader's function rows.
        assertEquals(View.GONE, screen.findViewById(R.id.ll_rfreader_function_layout).getVisibility());

        screen.findViewById(R.id.rl_rfreader_port_layout).performClick();
        // SERIAL at row 1, COM3 at row 2 and 115200 at row 3.
        AppHost.pick(1);
        AppHost.pick(2);
        AppHost.pick(3);
        assertEquals("COM3", SpcnIni.read("CONFIG", "RF_READER_SERIAL_PORT"));
        assertEquals("COM3 / 115200", AppHost.text(screen, R.id.tv_rfreader_port_value));

        // Post-pay on: checked at once, and the reader's functions are offered.
        tap(screen, R.id.rl_rfreader_postpay_check_layout, "무결성검사 성공");
        assertTrue(GlobalVariable.mSettingPreference.getIS_USE_RF_POSTPAY());
        assertTrue(GlobalVariable.mSettingPreference.getIS_RF_READER_INTEGRITY());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.ll_rfreader_function_layout).getVisibility());
        assertEquals(DeviceHost.RF_NAME, AppHost.text(screen, R.id.tv_rfreader_auth_info_value));
        assertEquals(DeviceHost.RF_VERSION, AppHost.text(screen, R.id.tv_rfreader_version_info_value));

        tap(screen, R.id.rl_rfreader_init_layout, "초기화 성공");
        String status = tap(screen, R.id.rl_rfreader_status_layout, "상태확인 성공");
        assertTrue(status, status.contains(DeviceHost.RF_SERIAL));
        tap(screen, R.id.rl_rfreader_set_time_layout, "시간설정 성공");
        tap(screen, R.id.rl_rfreader_integrity_layout, "무결성검사 성공");
        // Grouped by tap, the log is: post-pay check T1 T2 T1 T3, init T1, status T1 T2, set time
        // T1 P1, and integrity T1 T2 T1 T3. That makes 4+1+2+2+4 = 13 commands.
        assertEquals(List.of("T1", "T2", "T1", "T3", "T1", "T1", "T2", "T1", "P1", "T1", "T2", "T1", "T3"),
                reader.commands());

        List<IntegrityHistoryData> rows = SpcnDbCommand.SelectRfReaderIntegrityHistory(CommonUtil.getToDay2(), 0);
        assertEquals(2, rows.size());
        // Of the two rows, exactly one is AUTO. Both name the RF device.
        assertEquals(1, rows.stream().filter(r -> r.getAutoType() == SpcnDbCommand.INTEGRITY_TYPE_AUTO).count());
        assertTrue(rows.stream().allMatch(r -> DeviceHost.RF_NAME.equals(r.getDeviceName())));
        screen.findViewById(R.id.rl_rfreader_integrity_list_layout).performClick();
        Dialog history = ShadowDialog.getLatestDialog();
        assertEquals(2, ((ListView) history.findViewById(R.id.list_view)).getAdapter().getCount());
        // The history dialog is closed before the back button, so the back click reaches the
        // screen.
        history.findViewById(R.id.btn_close).performClick();

        screen.findViewById(R.id.rl_back_btn_layout).performClick();
        AppHost.returnResult(main, screen);
        assertEquals(DeviceHost.RF_NAME, AppHost.text(main, R.id.tv_rfreader_name_info));
        // The main RF panel shows the reader's name and the port without the baud rate.
        assertEquals("COM3", AppHost.text(main, R.id.tv_rfreader_port_info1));
    }

    @Test
    public void postPayWithoutAPortOrWithAReaderThatDoesNotAnswerIsReported() {
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Activity screen = AppHost.open(main, R.id.rl_rfreader_menu_btn_layout);

        // With no RF port stored, turning post-pay on is refused, and the flag stays off.
        tap(screen, R.id.rl_rfreader_postpay_check_layout, "설정된 RF리더기가 없습니다.");
        assertFalse(GlobalVariable.mSettingPreference.getIS_USE_RF_POSTPAY());

        // COM4: nothing answers there; post-pay stays on but the failed check is recorded.
        screen.findViewById(R.id.rl_rfreader_port_layout).performClick();
        // Port row 3 is COM4, where this test opens no device.
        AppHost.pick(1);
        AppHost.pick(3);
        AppHost.pick(3);
        tap(screen, R.id.rl_rfreader_postpay_check_layout, "RF리더기 무결성검사 재시도 요망");
        // Post-pay stays on even though the check failed. Only the integrity flag is cleared, and
        // a single FAIL row is written.
        assertTrue(GlobalVariable.mSettingPreference.getIS_USE_RF_POSTPAY());
        assertFalse(GlobalVariable.mSettingPreference.getIS_RF_READER_INTEGRITY());
        List<IntegrityHistoryData> rows = SpcnDbCommand.SelectRfReaderIntegrityHistory(CommonUtil.getToDay2(), 0);
        assertEquals(1, rows.size());
        assertEquals(SpcnDbCommand.INTEGRITY_RESULT_FAIL, rows.get(0).getResult());
        tap(screen, R.id.rl_rfreader_init_layout, "RF리더기 초기화 실패");
        // Every request went to COM4, so the RF device on COM3 received nothing.
        assertTrue(reader.commands().isEmpty());
    }
}
