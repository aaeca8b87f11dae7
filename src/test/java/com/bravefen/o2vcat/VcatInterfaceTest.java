package com.bravefen.o2vcat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.app.AlarmManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;

import com.sun.net.httpserver.HttpServer;

import com.bravefen.o2vcat.common.CommonUtil;
import com.bravefen.o2vcat.common.GlobalVariable;
import com.bravefen.o2vcat.common.SettingPreference;
import com.bravefen.o2vcat.spcnvirtual.SpcnVirtualCardActivity;
import com.bravefen.o2vcat.spcnvirtual.SpcnVirtualMainActivity;
import com.bravefen.o2vcat.spcnvirtual.SpcnVirtualService;
import com.bravefen.spcnandroidlib.common.SpcnBase64;
import com.bravefen.spcnandroidlib.common.SpcnIni;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.json.JSONObject;

import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.ArrayList;
import java.util.List;

import stubs.device.DeviceHost;
import stubs.van.VanHost;

/**
 * The o2vcat:// interface as a POS app uses it: an ACTION_VIEW intent to SpcnVirtualMainActivity,
 * the job's activity against the device stand-ins (IC reader COM1, sign pad COM2, RF reader COM3,
 * printer COM4) and the VAN host stand-in, and the result handed back.
 */
@RunWith(RobolectricTestRunner.class)
public class VcatInterfaceTest {
    private static final String TERM = "1000000001";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Kept in the order port adds them, so index 3 is the printer, as printAndTheOtherAuthorities
     * expects.
     */
    private final List<DeviceHost> devices = new ArrayList<>();
    private VanHost van;

    @Before
    public void setUp() throws Exception {
        AppHost.freshStart();
        van = new VanHost(0);
        van.start();
        SpcnIni.write("CONFIG", "REAL_SERVER_PORT", String.valueOf(van.getPort()));
        // Each call binds an INI device name to a device host and records it so tearDown can close
        // it.
        port("IC_READER", DeviceHost.Kind.IC_READER);
        port("SIGNPAD", DeviceHost.Kind.SIGN_PAD);
        port("RF_READER", DeviceHost.Kind.RF_READER);
        port("PRINTER", DeviceHost.Kind.PRINTER);
        SpcnIni.write("CONFIG", "SIGNPAD_TYPE", "2");
        SettingPreference pref = new SettingPreference(app);
        pref.setIS_IC_READER_INTEGRITY(true);
        pref.setIS_RF_READER_INTEGRITY(true);
        pref.setIC_READER_AUTH_INFO(CommonUtil.getDeviceAuthInfo(DeviceHost.IC_NAME, DeviceHost.IC_VERSION, GlobalVariable.mSwName, "1148"));
        pref.setRF_READER_AUTH_INFO(CommonUtil.getDeviceAuthInfo(DeviceHost.RF_NAME, DeviceHost.RF_VERSION, GlobalVariable.mSwName, "1148"));
        // The merchant download (DN) that must precede approvals.
        assertEquals("D0", tran("DN" + TERM + "1234567890").getStringExtra(GlobalVariable.RECV_DATA).substring(0, 2));
    }

    @After
    public void tearDown() throws Exception {
        van.close();
        for (DeviceHost d : devices) {
            d.close();
        }
    }

    private DeviceHost port(String device, DeviceHost.Kind kind) throws Exception {
        // The device host is added to the list before it is returned, so tearDown also closes
        // hosts that a test never touches.
        DeviceHost d = AppHost.connect(kind, device);
        devices.add(d);
        return d;
    }

    @Test
    public void readerVanAndVersionRequestsAnswerWithTheirCodes() throws Exception {
        List<String> bad = new ArrayList<>();
        // Each entry pairs a request with the reply prefix it should get. The first two characters
        // go before the terminal and the rest after it, so "I7U11" is sent as "I7" + TERM + "U11".
        String[][] kinds = {
                {"I0", "IA"}, {"I1", "IB"}, {"I2", "IC"}, {"I3", "ID"}, {"I4", "IE"}, {"I5", "IF"}, {"I7U11", "IH"}, {"W0", "WA"},
                {"R0", "RA"}, {"R1", "RB"}, {"R2", "RC"}, {"R3", "RD"}, {"R4", "RE"}, {"V0", "VA1.1.4.8"},
        };
        for (String[] k : kinds) {
            check(bad, tran(k[0].substring(0, 2) + TERM + k[0].substring(2)), k[1]);
        }
        // The DK reply must also carry the terminal and a "0000" code right after its kind.
        check(bad, tran("DK" + TERM + "12345678" + "01" + "0001" + "13" + "0000100000" + "240101" + "000000"), "DL" + TERM + "0000");
        String[] z = {"ZA", "ZB", "ZC"};
        for (int i = 0; i < 3; i++) {
            // Z0, Z1 and Z2 send the same body and expect ZA, ZB and ZC with "O00" after the
            // terminal.
            check(bad, tran("Z" + i + TERM + "000001" + "1" + pad("QRDATA0123456789", 60) + pad("", 50)
                    + "000001000" + "000000000" + "000000091" + pad("", 6 + 13 + 1 + 113)), z[i] + TERM + "O00");
        }
        // Failures are collected instead of asserted one by one, so a single run lists every
        // request that went wrong.
        assertTrue(bad.toString(), bad.isEmpty());
        // The card-reader bill-pay open: the library's check of the host's reply compares with a
        // blanked literal, so the SAM is never registered (-1058).
        assertEquals(pad("RF" + TERM + "1058", 80), tran("R5" + TERM).getStringExtra(GlobalVariable.RECV_DATA));
    }

    @Test
    public void pointCashIcAndEasyPayRequests() throws Exception {
        List<String> bad = new ArrayList<>();
        String[] y = {"YA", "YB", "YC", "YD", "YE", "YF", "YG", "YH"};
        for (int i = 0; i < 8; i++) {
            // Odd i fills in a card number and expiry, and even i leaves both blank.
            String req = "Y" + i + TERM + "  " + "OCB" + "000001000" + pad("", 6) + pad(i % 2 == 1 ? "123456789012" : "", 12)
                    + pad(i % 2 == 1 ? "261217" : "", 6) + pad("", 38 + 304 + 200) + "  " + pad("", 8) + "000001" + pad("", 6 + 64);
            check(bad, tran(req), y[i]);
        }
        String[] h = {"HA", "HB", "HC", "HD", "HE"};
        for (int i = 0; i < 5; i++) {
            // H0 and H2 are sent with a blank card number and expiry, while the other three carry
            // both.
            String req = "H" + i + TERM + "000001000" + "000000000" + "000000091" + pad(i == 0 || i == 2 ? "" : "1234567890123", 13)
                    + pad(i == 0 || i == 2 ? "" : "20261217", 8) + "N";
            check(bad, tran(req), h[i]);
        }
        check(bad, tran(easyPay("E0", "8012345678901234567890")), "EA");
        // No barcode: the barcode dialog asks for it.
        Activity vcat = start("o2vcat://tran?call_type=1&req_msg=" + URLEncoder.encode(easyPay("E1", ""), "UTF-8"));
        Activity job = AppHost.startNext(vcat);
        Activity dialog = AppHost.startNext(job);
        ((android.widget.EditText) dialog.findViewById(R.id.et_barcode)).setText("8012345678901234567890");
        dialog.findViewById(R.id.btn_ok).performClick();
        // The barcode activity's result has to reach the job before the job can go on to approve.
        AppHost.returnResult(job, dialog);
        AppHost.runUntil(job::isFinishing);
        AppHost.returnResult(vcat, job);
        check(bad, shadowOf(vcat).getResultIntent(), "EB");
        assertTrue(bad.toString(), bad.isEmpty());
    }

    @Test
    public void resultsReachTheCallerThreeWaysAndReturnUrlAndReversals() throws Exception {
        // A local HTTP server on a free port plays the POS app's return_url. Each POST body is
        // saved, and the reply is "00" with a length of 2.
        HttpServer pos = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        List<String> posted = new ArrayList<>();
        pos.createContext("/pos", ex -> {
            posted.add(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            ex.sendResponseHeaders(200, 2);
            ex.getResponseBody().write("00".getBytes(StandardCharsets.US_ASCII));
            ex.close();
        });
        pos.start();
        try {
            String url = "http://127.0.0.1:" + pos.getAddress().getPort() + "/pos";
            Intent reply = call(easyPayUri("ORDER1") + "&return_url=" + URLEncoder.encode(url, "UTF-8"));
            String data = reply.getStringExtra(GlobalVariable.RECV_DATA);
            assertTrue(data, reply.getIntExtra(GlobalVariable.RECV_CODE, 0) > 0 && data.startsWith("EA" + TERM + "O0000"));
            // The POST body is JSON carrying the same code and data as the result intent.
            JSONObject post = new JSONObject(posted.get(0));
            assertEquals(reply.getIntExtra(GlobalVariable.RECV_CODE, 0), post.getInt("recv_code"));
            assertEquals(data, post.getString("recv_data"));
            List<Intent> sent = shadowOf(app).getBroadcastIntents();
            // The last broadcast sent is the one for this result.
            Intent broadcast = sent.get(sent.size() - 1);
            assertEquals("com.bravefen.o2vcat.response", broadcast.getAction());
            assertEquals(data, broadcast.getStringExtra(GlobalVariable.RECV_DATA));
            // The result is also written as last.json in the public Documents directory.
            File last = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "last.json");
            assertEquals(data, new JSONObject(new String(Files.readAllBytes(last.toPath()), StandardCharsets.UTF_8)).getString("recv_data"));

            // The three reversal kinds, each of the last approval: Q2 by the order number, Q1 by its
            // stored key, Q0 by its 13-character approval number.
            List<String> bad = new ArrayList<>();
            // The order number is padded to 20 characters.
            check(bad, tran("Q2" + TERM + pad("ORDER1", 20)), "QB");
            check(bad, call(easyPayUri("ORDER2")), "EA");
            // The stored RRT is Base64 of the reversal key. It is decoded from its EUC-KR bytes
            // without line wrapping.
            String key = SpcnBase64.decodeToString(GlobalVariable.mSettingPreference.getRRT().getBytes("EUC-KR"), android.util.Base64.NO_WRAP);
            check(bad, tran("Q1" + key), "QB");
            check(bad, call(easyPayUri("ORDER3")), "EA");
            key = SpcnBase64.decodeToString(GlobalVariable.mSettingPreference.getRRT().getBytes("EUC-KR"), android.util.Base64.NO_WRAP);
            // Dropping the seven characters at positions 32 to 38 turns the stored key into the
            // form Q0 takes.
            check(bad, tran("Q0" + key.substring(0, 32) + key.substring(39)), "QA");
            // Q1 of a cash IC purchase by its approval number and date, cut from the reply's EUC-KR bytes.
            byte[] ha = reply(tran("H0" + TERM + "000007700" + "000000000" + "000000700" + pad("", 21) + "N"), "HA").getBytes("EUC-KR");
            check(bad, tran("Q1" + TERM + "000007700" + pad(new String(ha, 60, 13, "EUC-KR"), 20) + new String(ha, 50, 6, "EUC-KR")), "QB" + TERM + "0000");
            assertTrue(bad.toString(), bad.isEmpty());
        } finally {
            // Stopping the server in finally frees it even when an assertion fails, and its port
            // is not reused by the check below.
            pos.stop(0);
        }

        // The POS server is gone: the approval is reversed at once and the reversal's reply returned.
        Intent reply = call(easyPayUri("ORDER4") + "&return_url=" + URLEncoder.encode("http://127.0.0.1:" + closedPort() + "/pos", "UTF-8"));
        assertTrue(reply.getIntExtra(GlobalVariable.RECV_CODE, 0) > 0);
        assertTrue(reply.getStringExtra(GlobalVariable.RECV_DATA).startsWith("QB" + TERM + "0000"));
    }

    private static int closedPort() throws Exception {
        // The socket is closed on return, which leaves the port free with nothing listening.
        try (java.net.ServerSocket s = new java.net.ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    private static String easyPayUri(String orderNo) throws Exception {
        // tran_unique_no carries the order number that a Q2 reversal later looks up.
        return "o2vcat://tran?call_type=1&tran_unique_no=" + orderNo + "&req_msg="
                + URLEncoder.encode(easyPay("E0", "8012345678901234567890"), "UTF-8");
    }

    @Test
    public void printAndTheOtherAuthorities() throws Exception {
        List<String> bad = new ArrayList<>();
        DeviceHost printer = devices.get(3);
        // An empty prefix accepts any reply data, so these checks test only the positive code and
        // non-null data.
        check(bad, call("o2vcat://print?call_type=1&print_text=" + URLEncoder.encode("PRINT-ONE", "UTF-8")), "");
        // print_base64 takes its text from the intent extra rather than the URI, so this intent is
        // built by hand.
        Intent b64 = new Intent(Intent.ACTION_VIEW, Uri.parse("o2vcat://print_base64?call_type=1"));
        b64.putExtra("print_text", Base64.getEncoder().encodeToString("PRINT-TWO".getBytes(StandardCharsets.US_ASCII)));
        check(bad, finish(Robolectric.buildActivity(SpcnVirtualMainActivity.class, b64).setup().get()), "");
        // After "P0" a four-digit length gives the text length: "0011" for the 11-character
        // "PRINT-THREE", and "0010" for "PRINT-FOUR".
        check(bad, tran("P00011PRINT-THREE"), "");
        check(bad, call("o2vcat://o2check.app?req_msg=P00010PRINT-FOUR"), "");
        // The printer host records each text it receives, and the order must match the four calls.
        assertEquals(List.of("PRINT-ONE", "PRINT-TWO", "PRINT-THREE", "PRINT-FOUR"), printer.printed());

        // P1 opens the printer settings; its close answers 1.
        Activity vcat = start("o2vcat://tran?call_type=1&req_msg=P1" + TERM);
        Activity settings = AppHost.startNext(vcat);
        // The back button closes the settings activity, and its result is passed up to vcat.
        settings.findViewById(R.id.rl_back_btn_layout).performClick();
        AppHost.returnResult(vcat, settings);
        check(bad, shadowOf(vcat).getResultIntent(), "");

        Intent design = new Intent(Intent.ACTION_VIEW, Uri.parse("o2vcat://design"));
        // Design options arrive as a Bundle extra named options.
        Bundle options = new Bundle();
        options.putString("dialog_font_size", "33");
        design.putExtra("options", options);
        check(bad, finish(Robolectric.buildActivity(SpcnVirtualMainActivity.class, design).setup().get()), "");
        assertEquals("33", GlobalVariable.mSettingPreference.getPROGRESS_DIALOG_FONT_SIZE());
        check(bad, call("o2vcat://set_ic_reader?type=serial&port=com1&baudrate=115200"), "");

        // stopprocess while a card payment (S0) waits for its card ends itself.
        String s0 = pad("S0" + TERM + "00" + "000001000" + "000000000" + "000000091" + pad("", 24) + "C", 1207);
        vcat = start("o2vcat://tran?call_type=1&req_msg=" + URLEncoder.encode(s0, "UTF-8"));
        Activity job = AppHost.startNext(vcat);
        // The stopprocess activity finishes on its own right after setup.
        assertTrue(start("o2vcat://stopprocess?type=1").isFinishing());
        AppHost.runUntil(job::isFinishing);
        AppHost.returnResult(vcat, job);
        AppHost.runUntil(vcat::isFinishing);
        // It came before the read began, which the library's delayed start overrides: the card
        // is read and approved (SA, IC entry 03) as the POS app sent it.
        check(bad, shadowOf(vcat).getResultIntent(), "SA" + TERM + "000003");
        assertTrue(bad.toString(), bad.isEmpty());

        // A wrong request: too short for its kind, an unknown authority.
        assertEquals(-13, tran("I0" + "123").getIntExtra(GlobalVariable.RECV_CODE, 0));
        assertEquals(-13, call("o2vcat://nosuch?req_msg=V0").getIntExtra(GlobalVariable.RECV_CODE, 0));
        // No req_msg at all, and a print request too short for its length field.
        assertEquals(-13, call("o2vcat://tran?call_type=1").getIntExtra(GlobalVariable.RECV_CODE, 0));
        // "P012" is too short to hold the four-digit length after "P0".
        assertEquals(-13, tran("P012").getIntExtra(GlobalVariable.RECV_CODE, 0));
        // stopprocess with no job running ends too (Android has destroyed the S0 job above).
        SpcnVirtualCardActivity.mActivity = null;
        assertTrue(start("o2vcat://stopprocess?type=1").isFinishing());
    }

    @Test
    public void cardCashIcFirstAndCashReceiptRequestsWithTheirCancels() throws Exception {
        // S0 above the 50,000 no-CVM limit: the IC card is read and signed on the pad; S1 cancels it
        // by its approval number and date.
        String sa = reply(tran(card("S0", "000060000", "")), "SA" + TERM + "000003");
        // Characters 48 to 59 (12) and 38 to 43 (6) of the SA reply are the approval number and
        // date that S1 takes.
        reply(tran(card("S1", "000060000", sa.substring(48, 60) + sa.substring(38, 44))), "SB" + TERM + "0000");
        // B0 at the limit (no signature): the IC card pays by cash IC first; B1 refunds it.
        String ba = reply(tran(card("B0", "000050000", "")), "BA" + TERM + "000003");
        byte[] bb = ba.getBytes("EUC-KR");
        // Byte ranges 53 to 72 and 41 to 48 of the BA reply are cut from EUC-KR bytes for the same
        // reason as the H0 reply above.
        reply(tran(card("B1", "000050000", new String(bb, 53, 20, "EUC-KR") + new String(bb, 41, 8, "EUC-KR"))), "BB" + TERM + "0000");
        // C0 for a personal receipt with the number the POS passes; C1 cancels it.
        String ca = reply(tran(cash("C0", "")), "CA" + TERM + "0000");
        // The trailing "1" follows the approval number and date taken from the CA reply.
        reply(tran(cash("C1", ca.substring(48, 60) + ca.substring(38, 44) + "1")), "CB" + TERM + "0000");
    }

    private static String card(String kind, String amount, String original) {
        // B kinds are padded to 1217 characters and the others to 1207.
        return pad(kind + TERM + "00" + amount + "000000000" + "000000000" + original, kind.startsWith("B") ? 1217 : 1207);
    }

    private static String cash(String kind, String original) {
        // The fixed part is padded to 127 characters, followed by "I", 64 blanks and the phone
        // number padded to 18.
        return pad(kind + TERM + "00" + "000011000" + "000000000" + "000001000" + original, 127) + "I" + pad("", 64)
                + pad("01012345678", 18);
    }

    private static String reply(Intent reply, String prefix) {
        String data = reply.getStringExtra(GlobalVariable.RECV_DATA);
        // The failure message shows the code and data, so a wrong reply can be read from the test
        // output.
        assertTrue(reply.getIntExtra(GlobalVariable.RECV_CODE, 0) + " [" + data + "]",
                reply.getIntExtra(GlobalVariable.RECV_CODE, 0) > 0 && data.startsWith(prefix));
        // The data is returned so that cancels can cut the original's approval number and date
        // from it.
        return data;
    }

    @Test
    public void operateSystemRunsTheServiceWhoseSocketAnswersAndTheAlarmRestartsIt() throws Exception {
        GlobalVariable.mSettingPreference = new SettingPreference(app);
        // VCAT_SERVER_TYPE is set to 1 before operatesystem is called.
        GlobalVariable.mSettingPreference.setVCAT_SERVER_TYPE(1);
        assertEquals(0, call("o2vcat://getstatus").getIntExtra(GlobalVariable.RECV_CODE, -1));
        // Robolectric only records the start intent, so the service is created and started by hand
        // from that intent below.
        assertEquals(1, call("spcnvcat://operatesystem?type=1").getIntExtra(GlobalVariable.RECV_CODE, 0));
        Intent start = startedService();
        SpcnVirtualService service = Robolectric.buildService(SpcnVirtualService.class, start).create().startCommand(0, 1).get();
        assertEquals(1, call("o2vcat://getstatus").getIntExtra(GlobalVariable.RECV_CODE, 0));

        // A client that leaves without sending does not stop the server.
        new Socket("127.0.0.1", 19011).close();
        assertEquals("pingfrom server", ask("ping"));

        // Ended by the system while it should run: the port is freed and the alarm starts it again.
        service.onDestroy();
        // Polls every 50 ms, for at most 10 seconds, until connecting is refused. A successful
        // connect only passes while time remains.
        for (long end = System.currentTimeMillis() + 10_000; ; Thread.sleep(50)) {
            try (Socket s = new Socket("127.0.0.1", 19011)) {
                assertTrue("19011 still listens", System.currentTimeMillis() < end);
            } catch (java.net.ConnectException e) {
                break;
            }
        }
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
        // Firing the alarm's PendingIntent should start the service again.
        alarm.operation.send();
        AppHost.wait(10);
        assertEquals(start.getComponent(), startedService().getComponent());

        // The restarted service is created by hand again, because Robolectric does not run started
        // services.
        Robolectric.buildService(SpcnVirtualService.class, start).create().startCommand(0, 1);
        assertEquals("pongfrom server", ask("pong"));
        // type=0 stops the service, after which getstatus reports 0 again.
        assertEquals(1, call("o2vcat://operatesystem?type=0").getIntExtra(GlobalVariable.RECV_CODE, 0));
        assertEquals(0, call("o2vcat://getstatus").getIntExtra(GlobalVariable.RECV_CODE, -1));
    }

    private Intent startedService() {
        // Each started service is taken off Robolectric's queue. Entries for other services are
        // dropped until SpcnVirtualService is found.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            if (i.getComponent().getClassName().equals(SpcnVirtualService.class.getName())) {
                return i;
            }
        }
        throw new AssertionError("SpcnVirtualService not started");
    }

    /** A client of the service's socket: one string out, one back. */
    private static String ask(String text) throws Exception {
        // Connecting is retried every 50 ms for up to 10 seconds, since the server may not be
        // listening yet.
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            try (Socket s = new Socket("127.0.0.1", 19011)) {
                s.setSoTimeout(10_000);
                ObjectOutputStream out = new ObjectOutputStream(s.getOutputStream());
                out.writeObject(text);
                // The request object is flushed before the reply stream is opened, because the
                // ObjectInputStream constructor waits for the server's stream header.
                out.flush();
                return (String) new ObjectInputStream(s.getInputStream()).readObject();
            } catch (java.net.ConnectException e) {
                assertTrue("nothing listens on 19011", System.currentTimeMillis() < end);
                Thread.sleep(50);
            }
        }
    }

    private static String easyPay(String kind, String barcode) {
        // The request is 1500 characters: 2 + 10 + 8 + 6 + 1024 + 2 + 27 + 20 + 6 + 2 + 393. Only
        // E1 fills in the 20-character card number and 6-character expiry.
        return kind + TERM + pad("", 8) + "000001" + pad(barcode, 1024) + "00" + "000001000" + "000000000" + "000000091"
                + pad(kind.equals("E1") ? "12345678901234567890" : "", 20) + pad(kind.equals("E1") ? "261217" : "", 6) + " " + " "
                + pad("", 300 + 93);
    }

    private static void check(List<String> bad, Intent reply, String prefix) {
        int code = reply.getIntExtra(GlobalVariable.RECV_CODE, 0);
        String data = reply.getStringExtra(GlobalVariable.RECV_DATA);
        // A reply counts as bad on a zero or negative code, on missing data, or on data without
        // the prefix. An empty prefix matches any data.
        if (code <= 0 || data == null || !data.startsWith(prefix)) {
            bad.add(prefix + " " + code + " [" + data + "]");
        }
    }

    // ---------------------------------------------------------------------------------------------

    private static String pad(String s, int width) {
        // Left-justifies with spaces, so pad("ORDER1", 20) is ORDER1 followed by 14 spaces. Longer
        // input is not cut.
        return String.format("%-" + width + "s", s);
    }

    private Intent tran(String reqMsg) throws Exception {
        // The request is URL-encoded because it carries spaces and, for some kinds, non-ASCII
        // text.
        return call("o2vcat://tran?call_type=1&req_msg=" + URLEncoder.encode(reqMsg, "UTF-8"));
    }

    /** Sends the intent a POS app sends, plays the job's activity and returns the reply. */
    private Intent call(String uri) {
        // The intent runs to its end and only the vcat activity's result intent is returned.
        return finish(start(uri));
    }

    private static Activity start(String uri) {
        // setup runs the activity through create, start and resume, which is where it reads the
        // URI.
        return Robolectric.buildActivity(SpcnVirtualMainActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(uri))).setup().get();
    }

    private static Intent finish(Activity vcat) {
        // The job's activity, and after it the reversal when the return URL's POST fails.
        AppHost.runUntil(() -> vcat.isFinishing() || shadowOf(vcat).peekNextStartedActivityForResult() != null);
        while (!vcat.isFinishing()) {
            Activity job = AppHost.startNext(vcat);
            play(job);
            AppHost.returnResult(vcat, job);
            AppHost.runUntil(() -> vcat.isFinishing() || shadowOf(vcat).peekNextStartedActivityForResult() != null);
        }
        // The result intent is what the POS app would receive.
        return shadowOf(vcat).getResultIntent();
    }

    /** Runs the job to its end, playing the sign screen or the job it starts for a result. */
    private static void play(Activity job) {
        // The intent already pending is kept, so a newly started activity shows up as a different
        // reference.
        Intent own = shadowOf(job).peekNextStartedActivity();
        AppHost.runUntil(() -> job.isFinishing() || shadowOf(job).peekNextStartedActivity() != own);
        // A sign screen is completed by AppHost.sign. Any other started activity is played
        // recursively, and its result is passed back to this job.
        if (AppHost.signStarted(job)) {
            AppHost.sign(job);
        } else if (!job.isFinishing()) {
            Activity child = AppHost.startNext(job);
            play(child);
            AppHost.returnResult(job, child);
        }
        // In both cases the job finishes only after the sign screen or child has returned.
        AppHost.runUntil(job::isFinishing);
    }
}
