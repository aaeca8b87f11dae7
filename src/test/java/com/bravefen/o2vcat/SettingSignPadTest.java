package com.bravefen.o2vcat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.bravefen.o2vcat.common.GlobalVariable;
import com.bravefen.spcnandroidlib.common.SpcnBase64;
import com.bravefen.spcnandroidlib.common.SpcnIni;
import com.bravefen.spcnandroidlib.kiosk.Kiosk_Pin;
import com.bravefen.spcnandroidlib.signpad.SignPad_Sign;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import stubs.device.DeviceHost;

/**
 * SettingSignPadActivity, opened from the main screen's sign pad panel: type and port, pad info,
 * the sign and PIN tests on the serial pad stand-in (COM2) and on the kiosk screens Kiosk_Sign and
 * Kiosk_Pin.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingSignPadTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private DeviceHost pad;

    @Before
    public void setUp() throws Exception {
        AppHost.freshStart();
        pad = AppHost.device(DeviceHost.Kind.SIGN_PAD);
    }

    @After
    public void tearDown() throws Exception {
        pad.close();
    }

    private static Activity openFromMain() {
        return AppHost.open(Robolectric.buildActivity(MainActivity.class).setup().get(), R.id.rl_signpad_menu_btn_layout);
    }

    @Test
    public void serialPadIsSetAndSignsAndTakesAPin() throws Exception {
        Activity screen = openFromMain();

        // Serial type, then COM2 at 115200: the pad is asked for its info at once.
        screen.findViewById(R.id.rl_signpad_type_layout).performClick();
        AppHost.pick(1);
        AppHost.pick(1);
        AppHost.pick(3);
        assertEquals("2", SpcnIni.read("CONFIG", "SIGNPAD_TYPE"));
        assertEquals("COM2", SpcnIni.read("CONFIG", "SIGNPAD_SERIAL_PORT"));
        assertEquals("시리얼", AppHost.text(screen, R.id.tv_signpad_type_value));
        assertEquals("COM2 / 115200", AppHost.text(screen, R.id.tv_signpad_port_value));
        String info = AppHost.dialog();
        assertTrue(info, info.contains("모델명 : " + DeviceHost.PAD_MODEL));
        assertTrue(info, info.contains("시리얼번호 : " + DeviceHost.PAD_SERIAL));
        assertEquals(DeviceHost.PAD_MODEL, GlobalVariable.mSettingPreference.getSIGNPAD_MODEL_NAME());
        assertEquals(DeviceHost.PAD_VERSION, GlobalVariable.mSettingPreference.getSIGNPAD_VERSION_INFO());

        // Sign test: the pad's signature comes back as Base64 and is kept as spcnsign.bmp.
        byte[] image = signOnThePad(screen);
        String signed = AppHost.dialog();
        assertTrue(signed, signed.startsWith("서명 테스트 결과"));
        byte[] bmp = Files.readAllBytes(new File(app.getFilesDir(), "spcnsign.bmp").toPath());
        assertEquals(1024, image.length);
        assertArrayEquals(image, Arrays.copyOfRange(bmp, 62, bmp.length));

        // PIN test: the pad's PIN block is decrypted with the test card number.
        screen.findViewById(R.id.ll_signpad_pin_test_layout).performClick();
        AppHost.until(() -> AppHost.dialog().contains("decrypted pin = " + DeviceHost.PAD_PIN));
        assertTrue(AppHost.dialog().contains("received = 041234FFFFFFFFFF"));
        assertEquals(List.of("A0", "AA", "A0", "A1", "A2", "A0", "A4", "A0"), pad.commands());

        // Re-enter pressed on the pad: the signature is asked for again, and that one is the result.
        pad.reSign();
        assertArrayEquals(image, signOnThePad(screen));
        assertEquals(List.of("A0", "A1", "A1", "A2"), pad.commands().subList(8, pad.commands().size()));

        // The image comes in two parts on a slow line: the whole of it is the result.
        pad.slowSignature();
        assertArrayEquals(image, signOnThePad(screen));
    }

    @Test
    public void kioskScreensSignAndTakeAPin() {
        Activity screen = openFromMain();
        screen.findViewById(R.id.rl_signpad_type_layout).performClick();
        AppHost.pick(0);
        assertEquals("1", SpcnIni.read("CONFIG", "SIGNPAD_TYPE"));
        assertEquals("화면 터치 입력", AppHost.text(screen, R.id.tv_signpad_port_value));
        assertEquals(View.GONE, screen.findViewById(R.id.ll_signpad_info_layout).getVisibility());

        // A stroke on Kiosk_Sign is accepted a second later.
        screen.findViewById(R.id.ll_signpad_test_layout).performClick();
        Activity sign = AppHost.startNext(screen);
        View pen = sign.findViewById(com.bravefen.spcnandroidlib.R.id.sv_signview);
        touch(pen, MotionEvent.ACTION_DOWN, 10, 10);
        touch(pen, MotionEvent.ACTION_MOVE, 60, 40);
        touch(pen, MotionEvent.ACTION_UP, 90, 20);
        AppHost.wait(1000);
        assertTrue(sign.isFinishing());
        assertTrue(AppHost.dialog().startsWith("서명 테스트 결과"));
        assertTrue(new File(app.getFilesDir(), "spcnsign.bmp").isFile());

        // Kiosk_Pin: the keys are shuffled, so they are found by their labels.
        screen.findViewById(R.id.ll_signpad_pin_test_layout).performClick();
        Activity pin = AppHost.startNext(screen);
        assertEquals(Kiosk_Pin.class, pin.getClass());
        for (String digit : new String[] {"5", "6", "7", "8"}) {
            AppHost.kioskKey(pin, digit).performClick();
        }
        pin.findViewById(com.bravefen.spcnandroidlib.R.id.btn_ok).performClick();
        assertTrue(pin.isFinishing());
        assertTrue(AppHost.dialog(), AppHost.dialog().contains("decrypted pin = 5678"));
        assertTrue(pad.commands().isEmpty());
    }

    @Test
    public void anEmptyTypeOrPortAndAPadThatDoesNotAnswerAreReported() throws Exception {
        SpcnIni.write("CONFIG", "SIGNPAD_TYPE", "");
        Activity screen = openFromMain();
        assertEquals("", AppHost.text(screen, R.id.tv_signpad_type_value));
        screen.findViewById(R.id.rl_signpad_port_layout).performClick();
        assertTrue(AppHost.dialog().contains("먼저 싸인패드 타입을 설정하세요."));
        screen.findViewById(R.id.ll_signpad_test_layout).performClick();
        screen.findViewById(R.id.ll_signpad_pin_test_layout).performClick();
        assertTrue(AppHost.dialog().contains("먼저 싸인패드 타입을 설정하세요."));

        // Serial type chosen but the port list dismissed: no port is shown and no info row.
        screen.findViewById(R.id.rl_signpad_type_layout).performClick();
        AppHost.pick(1);
        ShadowDialog.getLatestDialog().onBackPressed();
        assertEquals("", AppHost.text(screen, R.id.tv_signpad_port_value));
        assertEquals(View.GONE, screen.findViewById(R.id.ll_signpad_info_layout).getVisibility());

        // COM3: nothing answers there.
        screen.findViewById(R.id.rl_signpad_port_layout).performClick();
        AppHost.pick(2);
        AppHost.pick(3);
        assertTrue(AppHost.dialog(), AppHost.dialog().contains("싸인패드 정보확인 실패"));
        assertEquals("", GlobalVariable.mSettingPreference.getSIGNPAD_MODEL_NAME());
    }

    /** Starts the activity {@code from} asked for, keeping its controller to end it as Android would. */
    /** The sign test run on the pad: the image that the result carries. */
    private static byte[] signOnThePad(Activity screen) {
        screen.findViewById(R.id.ll_signpad_test_layout).performClick();
        ActivityController<SignPad_Sign> sign = start(screen, SignPad_Sign.class);
        AppHost.until(() -> sign.get().isFinishing());
        sign.pause().stop().destroy();
        String base64 = ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_text)).getText().toString();
        return SpcnBase64.decode(base64, android.util.Base64.NO_WRAP);
    }

    private static <T extends Activity> ActivityController<T> start(Activity from, Class<T> cls) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup();
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }
}
