package com.bravefen.o2vcat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.bravefen.o2vcat.common.GlobalVariable;
import com.bravefen.o2vcat.common.SettingPreference;
import com.bravefen.o2vcat.dialog.CommonListDialog;
import com.bravefen.o2vcat.spcnvirtual.SpcnVirtualMainActivity;
import com.bravefen.spcnandroidlib.common.SpcnIni;
import com.bravefen.spcnandroidlib.van.SpcnVan;
import com.fentalio.device.ssclient.MirrorActivity;
import com.fentalio.device.ssclient.SSClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNsdManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetAddress;
import java.nio.charset.Charset;
import java.util.List;

import stubs.frontcam.FrontCamHost;
import stubs.van.VanHost;

/**
 * The front camera (FrontCamHost on 127.0.0.1:9000): search, onboarding and the store's codes in
 * ExternalEquipmentActivity, mirroring through o2vcat://toss_frontcam_mirroring, and face pay E2
 * with its cancel through the VAN (VanHost). Robolectric's NsdManager only records listeners, so
 * the test plays the LAN's part and delivers the camera's NSD record (announce).
 */
@RunWith(RobolectricTestRunner.class)
public class FrontCamTest {
    private static final String SERIAL = "FC0000000001";
    /**
     * Appears in the daily download and in the E2 request, after "NA" at offset 5 of the approval,
     * and after "EC" in the reply.
     */
    private static final String TERM = "1234567890";

    private final Application app = RuntimeEnvironment.getApplication();
    private FrontCamHost camera;
    private VanHost van;

    @Before
    public void setUp() throws Exception {
        // Resets the INI and the library statics, so values written by one test are not read by
        // the next.
        AppHost.freshStart();
    }

    @After
    public void tearDown() throws Exception {
        if (camera != null) camera.close();
        if (van != null) van.close();
        // SSClient.INSTANCE outlives the test, so a mirror left open would show up in
        // getMirrorActivity or isMirroring next time.
        SSClient.INSTANCE.stopMirror();
    }

    @Test
    public void searchReportsNoCameraThenOnboardsTheOneFoundAndStoresItsSerial() throws Exception {
        camera = new FrontCamHost(SERIAL, 0).start();
        Activity screen = Robolectric.buildActivity(ExternalEquipmentActivity.class).setup().get();

        tap(screen, app.getString(R.string.frontcam_serial));
        // No record is announced on this first search, so it ends reporting no camera and stores
        // nothing.
        AppHost.until(() -> AppHost.dialog().contains(app.getString(R.string.frontcam_not_found)));
        assertEquals("", SpcnIni.read("CONFIG", "TOSS_FRONTCAM_SERIAL"));

        tap(screen, app.getString(R.string.frontcam_serial));
        // announce must follow the tap, because it waits for the discovery listener that the tap
        // registers.
        announce();
        AppHost.until(() -> ShadowDialog.getLatestDialog() instanceof CommonListDialog);
        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.list_view);
        // Each list row shows the resolved address and the serial on two lines.
        assertEquals("IP: 127.0.0.1\nS/N: " + SERIAL, list.getAdapter().getItem(0));
        AppHost.pick(0);

        AppHost.until(() -> AppHost.dialog().contains("온보딩 완료"));
        assertTrue(AppHost.dialog(), AppHost.dialog().contains("S/N: " + SERIAL + " OS: Android 11 App: 1.0.0 FW: FW-1.0.0 공개키: 보유"));
        assertEquals(SERIAL, SpcnIni.read("CONFIG", "TOSS_FRONTCAM_SERIAL"));
        assertTrue(AppHost.screen(screen).contains(SERIAL));
        assertEquals(List.of("PING"), camera.received());
    }

    @Test
    public void storeCodeBusinessNumberAndPosCodeAreStoredOnlyAtTheirLength() {
        Activity screen = Robolectric.buildActivity(ExternalEquipmentActivity.class).setup().get();

        edit(screen, "점포코드", "1234");
        // Four digits are refused with a toast, and the store code stays unset, so the read falls
        // back to its default.
        assertEquals("입력 범위를 확인하세요", ShadowToast.getTextOfLatestToast());
        assertEquals("00000", SpcnIni.read("CONFIG", "TOSS_FRONTCAM_STORECD", "00000"));

        edit(screen, "점포코드", "12345");
        edit(screen, "사업자번호", "1018212345");
        edit(screen, "포스번호", "07");
        assertEquals("12345", SpcnIni.read("CONFIG", "TOSS_FRONTCAM_STORECD"));
        assertEquals("1018212345", SpcnIni.read("CONFIG", "TOSS_FRONTCAM_BUSINESSNO"));
        assertEquals("07", SpcnIni.read("CONFIG", "TOSS_FRONTCAM_POSCD"));
        // The screen lists each stored value just under its title, in this order.
        assertTrue(AppHost.screen(screen).contains("12345\n사업자번호\n1018212345\n포스번호\n07"));
    }

    @Test
    public void mirroringButtonNeedsASerialAndAnAnsweringCameraAndMirrorsItOnce() throws Exception {
        Activity screen = Robolectric.buildActivity(ExternalEquipmentActivity.class).setup().get();

        // No camera onboarded: the call ends at once with -1.
        tap(screen, "미러링 시작");
        // The row starts SpcnVirtualMainActivity, which holds the answer as its result intent.
        Activity main = AppHost.startNext(screen);
        assertEquals(SpcnVirtualMainActivity.class, main.getClass());
        assertEquals("연결된 프론트 캠이 없습니다.", ShadowToast.getTextOfLatestToast());
        assertEquals(-1, shadowOf(main).getResultIntent().getIntExtra(GlobalVariable.RECV_CODE, 0));

        // The onboarded camera is found but does not answer: a dialog says so.
        SpcnIni.write("CONFIG", "TOSS_FRONTCAM_SERIAL", SERIAL);
        tap(screen, "미러링 시작");
        // The screen is not kept; announce lets the app's search find the serial whose camera is
        // not running yet.
        AppHost.startNext(screen);
        announce();
        AppHost.until(() -> AppHost.dialog().contains("미러링 실패"));

        camera = new FrontCamHost(SERIAL, 0).start();
        tap(screen, "미러링 시작");
        Activity caller = AppHost.startNext(screen);
        announce();
        untilMirrorAsked(caller);
        Activity mirror = AppHost.startNext(caller);
        // The mirror targets the address taken from the resolved record.
        assertEquals("127.0.0.1", mirror.getIntent().getStringExtra("target_address"));
        assertSame(mirror, SSClient.INSTANCE.getMirrorActivity());
        assertEquals(List.of("CALL"), camera.received());

        // The same start delivered again finishes the second instance and keeps the session;
        // onCreate must still call through to super (Android throws SuperNotCalledException).
        ActivityController<MirrorActivity> second = Robolectric.buildActivity(MirrorActivity.class, mirror.getIntent()).create();
        assertTrue(second.get().isFinishing());
        // Reads Activity's private mCalled flag through reflection to see that super.onCreate ran.
        assertTrue(ReflectionHelpers.<Boolean>getField(second.get(), "mCalled"));
        second.destroy();
        // Destroying the second instance must not clear the first instance's session.
        assertSame(mirror, SSClient.INSTANCE.getMirrorActivity());
    }

    @Test
    public void facePayE2SendsTheCamerasTokenToTheVan() throws Exception {
        camera = new FrontCamHost(SERIAL, 300).start();
        Activity main = startFacePay();
        Activity easy = AppHost.startNext(main);
        announce();
        untilMirrorAsked(easy);
        AppHost.startNext(easy);

        // The flow needs no further input, and EasyPay finishes on its own.
        AppHost.until(easy::isFinishing);
        shadowOf(main).getNextStartedActivityForResult(); // MirrorActivity, asked for after EasyPay
        AppHost.returnResult(main, easy);
        Intent result = shadowOf(main).getResultIntent();
        assertTrue(result.getIntExtra(GlobalVariable.RECV_CODE, 0) > 0);
        assertTrue(result.getStringExtra(GlobalVariable.RECV_DATA).startsWith("EC" + TERM + "O0000"));
        // The approval the app hands the library for the VAN carries the camera's token as its barcode.
        String approval = new String(GlobalVariable.reqMsg, 0, GlobalVariable.reqLen, Charset.forName("EUC-KR"));
        // Only the first reqLen bytes of reqMsg are the request; "NA" must start at offset 5,
        // followed by the terminal.
        assertTrue(approval, approval.startsWith("NA" + TERM, 5) && approval.contains("SP02 TOSSPAY12345000000012000"));
        assertEquals(List.of("CALL", "FPRQ"), camera.received());
        // The mirror session has ended by the time the payment result is back.
        assertFalse(SSClient.INSTANCE.isMirroring());
    }

    @Test
    public void closingTheMirrorDuringFacePayCancelsItAtTheCamera() throws Exception {
        camera = new FrontCamHost(SERIAL, 60_000).start();
        Activity main = startFacePay();
        Activity easy = AppHost.startNext(main);
        announce();
        untilMirrorAsked(easy);
        // Built by hand rather than with startNext, to keep the controller that the mirror's later
        // pause, stop and destroy need.
        ActivityController<MirrorActivity> mirror =
                Robolectric.buildActivity(MirrorActivity.class, shadowOf(easy).getNextStartedActivity()).setup();
        AppHost.until(() -> camera.received().contains("FPRQ"));
        Thread.sleep(200); // the app marks the sent FPRQ as waiting for its answer

        // The customer closes the mirrored screen while the camera waits for a face.
        mirror.get().onBackPressed();
        mirror.pause().stop().destroy();
        AppHost.until(easy::isFinishing);
        shadowOf(main).getNextStartedActivityForResult(); // MirrorActivity, asked for after EasyPay
        AppHost.returnResult(main, easy);
        Intent result = shadowOf(main).getResultIntent();
        assertEquals(-4000, result.getIntExtra(GlobalVariable.RECV_CODE, 0));
        assertEquals("TossFrontCam: 페이스 페이를 취소했어요.", result.getStringExtra(GlobalVariable.RECV_DATA));
        // The cancel reaches the camera as RERQ, after the pending FPRQ.
        assertEquals(List.of("CALL", "FPRQ", "RERQ"), camera.received());
    }

    /**
     * The terminal is opened at the VAN and has a registered reader; the camera is onboarded with
     * store code 12345. Then a POS calls o2vcat://tran with an E2 of 12000 won for two items.
     */
    private Activity startFacePay() throws Exception {
        van = new VanHost(0);
        van.start();
        SpcnIni.write("CONFIG", "REAL_SERVER_PORT", String.valueOf(van.getPort()));
        new SpcnVan(app, null, 0).SpcnIcDailyDownload(TERM, "1018212345");
        new SettingPreference(app).setIC_READER_AUTH_INFO("STANDIN-READER  1.00      O2VCAT          1148  ");
        SpcnIni.write("CONFIG", "TOSS_FRONTCAM_SERIAL", SERIAL);
        SpcnIni.write("CONFIG", "TOSS_FRONTCAM_STORECD", "12345");

        // Fixed-width E2 request of 1885 characters: text columns of 2, 10, 8, 6, 2 and 2, then
        // three 9-digit amounts (12000 becomes 000012000), then 20, 6, 1, 1, 300 and 1500. The
        // items, 4500 x 2 + 3000 x 1, add up to the 12000 amount.
        String e2 = String.format("%-2s%-10s%-8s%-6s%-2s%-2s%09d%09d%09d%-20s%-6s%-1s%-1s%-300s%-1500s",
                "E2", TERM, "", "", "TO", "00", 12000, 0, 0, "", "", "N", "", "", "02Coffee|4500|2;Tea|3000|1");
        // Uri.encode keeps the padding spaces, pipes and semicolons intact inside the query
        // parameter.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("o2vcat://tran?req_msg=" + Uri.encode(e2)));
        return Robolectric.buildActivity(SpcnVirtualMainActivity.class, intent).setup().get();
    }

    /** The LAN's part: the camera's NSD record is found and resolved, as mDNS would deliver it. */
    private void announce() {
        ShadowNsdManager nsd = shadowOf(app.getSystemService(NsdManager.class));
        // Blocks until the app has started browsing; before that the shadow has no listener list
        // for the type.
        AppHost.until(() -> nsd.getDiscoveryListeners(FrontCamHost.SERVICE_TYPE) != null);
        NsdServiceInfo found = new NsdServiceInfo();
        found.setServiceName("Toss FrontCam");
        found.setServiceType(FrontCamHost.SERVICE_TYPE);
        List<NsdManager.DiscoveryListener> browsing = nsd.getDiscoveryListeners(FrontCamHost.SERVICE_TYPE);
        // Answers the latest listener, since earlier searches in the same test leave theirs
        // recorded.
        browsing.get(browsing.size() - 1).onServiceFound(found);
        NsdServiceInfo resolved = new NsdServiceInfo();
        resolved.setServiceName(found.getServiceName());
        resolved.setServiceType(found.getServiceType());
        resolved.setHost(InetAddress.getLoopbackAddress());
        resolved.setPort(FrontCamHost.PORT);
        resolved.setAttribute("SerialNumber", SERIAL);
        List<NsdManager.ResolveListener> resolving = nsd.getResolveListeners(found);
        resolving.get(resolving.size() - 1).onServiceResolved(resolved);
    }

    /** Waits until MirrorActivity is the activity asked for last. */
    private static void untilMirrorAsked(Activity from) {
        AppHost.until(() -> {
            // peek leaves the request in place, so AppHost.startNext can still take it after the
            // wait.
            Intent next = shadowOf(from).peekNextStartedActivity();
            return next != null && next.getComponent() != null
                    && next.getComponent().getClassName().equals(MirrorActivity.class.getName());
        });
    }

    /** Taps the row whose title is the given text. */
    private static void tap(Activity activity, String title) {
        ((View) find(activity.getWindow().getDecorView(), title).getParent()).performClick();
    }

    /** Taps a code row, types the value into its dialog and presses OK. */
    private static void edit(Activity activity, String title, String value) {
        tap(activity, title);
        // The code rows use the shared edit dialog, so this reaches the row's dialog opened just
        // before.
        AppHost.edit(value);
    }

    private static TextView find(View view, String text) {
        // contentEquals compares the characters, so styled text matches too; the walk is
        // depth-first and the first match wins.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        // No match gives null, and tap then throws on it.
        return null;
    }
}
