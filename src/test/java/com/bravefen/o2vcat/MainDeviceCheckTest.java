/*
 * Starts MainActivity with DeviceHost devices open and checks what its start-up device checks send
 * to each device, what they store in the SettingPreference and the integrity history, and what the
 * main screen shows. setUp writes the IC reader's port (COM1 at 115200) to the INI before each
 * test, so every MainActivity built here starts with an IC reader configured. Each test adds its
 * other ports and the post-pay flag before it builds the activity. Devices opened through device()
 * are collected so that tearDown closes them even when an assertion fails.
 */
package com.bravefen.o2vcat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;

import com.bravefen.o2vcat.classes.IntegrityHistoryData;
import com.bravefen.o2vcat.common.CommonUtil;
import com.bravefen.o2vcat.common.GlobalVariable;
import com.bravefen.o2vcat.common.SettingPreference;
import com.bravefen.o2vcat.database.SpcnDbCommand;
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
 * MainActivity's automatic device checks at start, against the device stand-ins on COM ports: the
 * IC reader's status, clock and integrity (with its history row), the RF reader's when post-pay is
 * on, and the sign pad's info.
 */
@RunWith(RobolectricTestRunner.class)
public class MainDeviceCheckTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every DeviceHost opened through device(). tearDown closes each one so that none outlives its
     * test.
     */
    private final List<DeviceHost> devices = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        AppHost.freshStart();
        // Both tests depend on this IC port. The second test sets no IC port of its own and still
        // expects the IC check to run.
        SpcnIni.write("CONFIG", "IC_READER_SERIAL_PORT", "COM1");
        SpcnIni.write("CONFIG", "IC_READER_SERIAL_BAUDRATE", "115200");
    }

    @After
    public void tearDown() throws Exception {
        for (DeviceHost d : devices) {
            d.close();
        }
    }

    /**
     * Opens a device of the given kind through AppHost and records it for tearDown. The tests
     * match it with the INI ports they write: IC on COM1, pad on COM2, RF on COM3.
     */
    private DeviceHost device(DeviceHost.Kind kind) throws Exception {
        DeviceHost d = AppHost.device(kind);
        devices.add(d);
        return d;
    }

    @Test
    public void startChecksTheReadersAndThePadAndRecordsTheIntegrity() throws Exception {
        DeviceHost ic = device(DeviceHost.Kind.IC_READER);
        DeviceHost pad = device(DeviceHost.Kind.SIGN_PAD);
        DeviceHost rf = device(DeviceHost.Kind.RF_READER);
        // The pad settings, the RF port and the post-pay flag must all be stored before the
        // activity is built, because the start-up checks traced below run as it starts.
        SpcnIni.write("CONFIG", "SIGNPAD_TYPE", "2");
        SpcnIni.write("CONFIG", "SIGNPAD_SERIAL_PORT", "COM2");
        SpcnIni.write("CONFIG", "SIGNPAD_SERIAL_BAUDRATE", "115200");
        SpcnIni.write("CONFIG", "RF_READER_SERIAL_PORT", "COM3");
        SpcnIni.write("CONFIG", "RF_READER_SERIAL_BAUDRATE", "115200");
        // With post-pay on, the start-up also checks the RF reader. That check is why
        // rf.commands() holds the same steps as the IC reader.
        new SettingPreference(app).setIS_USE_RF_POSTPAY(true);

        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The checks answer later than setup() returns, so the test waits for the pad's model name
        // on screen before it compares whole command lists.
        AppHost.until(() -> DeviceHost.PAD_MODEL.equals(AppHost.text(main, R.id.tv_signpad_model_name)));

        // Status, then the clock (P1), then integrity, each opening the reader with T1.
        List<String> check = List.of("T1", "T2", "T1", "P1", "T1", "T3");
        assertEquals(check, ic.commands());
        assertEquals(check, rf.commands());
        // The pad is asked A0 and then AA, and it supplies the model name and version asserted
        // below.
        assertEquals(List.of("A0", "AA"), pad.commands());

        SettingPreference pref = GlobalVariable.mSettingPreference;
        assertTrue(pref.getIS_IC_READER_INTEGRITY());
        assertTrue(pref.getIS_RF_READER_INTEGRITY());
        // The expected value is built with the same CommonUtil.getDeviceAuthInfo call, from the
        // device's name and version, the app's software name and the literal 1148.
        assertEquals(CommonUtil.getDeviceAuthInfo(DeviceHost.IC_NAME, DeviceHost.IC_VERSION, GlobalVariable.mSwName, "1148"),
                pref.getIC_READER_AUTH_INFO());
        assertEquals(DeviceHost.PAD_VERSION, pref.getSIGNPAD_VERSION_INFO());
        // get(0) needs at least one row in today's IC history. That row must be an AUTO success
        // that names the IC device.
        IntegrityHistoryData row = SpcnDbCommand.SelectIcReaderIntegrityHistory(CommonUtil.getToDay2(), 0).get(0);
        assertEquals(SpcnDbCommand.INTEGRITY_TYPE_AUTO, row.getAutoType());
        assertEquals(SpcnDbCommand.INTEGRITY_RESULT_SUCCESS, row.getResult());
        assertEquals(DeviceHost.IC_NAME, row.getDeviceName());
        // Exactly one RF row, so the start-up ran the RF check once.
        assertEquals(1, SpcnDbCommand.SelectRfReaderIntegrityHistory(CommonUtil.getToDay2(), 0).size());

        assertEquals(DeviceHost.IC_NAME, AppHost.text(main, R.id.tv_icreader_name_info));
        assertEquals(DeviceHost.IC_VERSION, AppHost.text(main, R.id.tv_icreader_version_info));
        assertEquals(DeviceHost.RF_NAME, AppHost.text(main, R.id.tv_rfreader_name_info));
        assertEquals(DeviceHost.PAD_MODEL, AppHost.text(main, R.id.tv_signpad_model_name));
        // The RF integrity success is the most recent toast.
        assertEquals("RF리더기 무결성검사 성공", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aReaderThatDoesNotAnswerFailsTheCheckAndAMissingPostPayReaderIsReported() throws Exception {
        // Post-pay on without an RF port: the IC check passes, then the missing port is reported.
        DeviceHost ic = device(DeviceHost.Kind.IC_READER);
        // Post-pay is on, but no RF port is stored in the INI. The IC check still passes, and the
        // missing RF port is reported by toast.
        new SettingPreference(app).setIS_USE_RF_POSTPAY(true);
        Robolectric.buildActivity(MainActivity.class).setup();
        AppHost.until(() -> GlobalVariable.mSettingPreference.getIS_IC_READER_INTEGRITY());
        AppHost.until(() -> "RF리더기 포트 설정 오류".equals(ShadowToast.getTextOfLatestToast()));

        // The reader is gone: status fails, a failed AUTO row is kept and the check must be redone.
        ic.close();
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppHost.until(() -> !GlobalVariable.mSettingPreference.getIS_IC_READER_INTEGRITY());
        AppHost.until(() -> AppHost.dialog().contains("IC리더기 무결성검사 재시도 요망"));
        ArrayList<IntegrityHistoryData> rows = SpcnDbCommand.SelectIcReaderIntegrityHistory(CommonUtil.getToDay2(), 0);
        // Two rows, one success and one failure. Each start records one automatic row.
        assertEquals(2, rows.size());
        assertEquals(1, rows.stream().filter(r -> r.getResult() == SpcnDbCommand.INTEGRITY_RESULT_FAIL).count());
        // The failed check leaves the IC name off every text on the new screen.
        assertFalse(AppHost.screen(main).contains(DeviceHost.IC_NAME));
    }
}
