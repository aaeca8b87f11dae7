/*
 * Runs SpcnLib device jobs end to end against a local TCP server socket that plays the device. The
 * INI or the call arguments name a COM port, and the library's serial layer connects it to the
 * peer's port. A peer thread then reads the frames the library writes and sends back scripted
 * replies. Each result reaches the shared listener, which stores lastCode and lastData for the
 * assertions. The sign-pad and prepaid-card test instead goes through AppHost and DeviceHost and
 * pumps the main looper until a result arrives.
 */
package com.bravefen.spcnandroidlib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.bravefen.o2vcat.AppHost;
import com.bravefen.spcnandroidlib.common.SpcnConstants;
import com.bravefen.spcnandroidlib.common.GlobalVariable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

import stubs.device.DeviceHost;

/**
 * Device jobs through SpcnLib: the port named in the INI goes through SerialCommCls to the POSBANK
 * COM stand-in, which carries the bytes to a loopback peer playing the device.
 */
@RunWith(RobolectricTestRunner.class)
public class DevicePortTest {
    private static final Charset EUC_KR = Charset.forName("EUC-KR");

    private final Context ctx = RuntimeEnvironment.getApplication();
    private SpcnLib lib;
    private ServerSocket peer;
    private Thread peerThread;
    /**
     * A failure on the peer thread would not fail the test by itself, so it is kept here and
     * rethrown by joinDevice.
     */
    private final AtomicReference<Throwable> peerError = new AtomicReference<>();
    /**
     * Overwritten by every result. In these tests a success is positive (often the reply length)
     * and an error is negative, and call() treats 0 as "no result yet".
     */
    private int lastCode;
    private Object lastData;

    private final SpcnConstants.SpcnEventListener listener = new SpcnConstants.SpcnEventListener() {
        @Override public void onEventProgressMsg(String msg) {}
        @Override public void onEventResultData(int funcId, int code, Object data) { lastCode = code; lastData = data; }
    };

    /**
     * One scripted device session over the accepted connection.
     */
    interface Device { void run(InputStream in, OutputStream out) throws Exception; }

    @Before
    public void setUp() throws Exception {
        lib = new SpcnLib(ctx, false);
        // Port 0 takes any free port, and a backlog of 1 is enough because each session serves a
        // single connection.
        peer = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        // COM2 of the POSBANK stand-in is base + 2.
        System.setProperty("posbank.serial.basePort", String.valueOf(peer.getLocalPort() - 2));
    }

    @After
    public void tearDown() throws Exception {
        // Closing an already closed ServerSocket has no effect, so this is harmless after the test
        // that closes it early.
        peer.close();
    }

    private void startDevice(Device device) {
        // Accepts one connection only. The try-with-resources closes the socket when the script
        // ends, which the library then reads as end of stream.
        peerThread = new Thread(() -> {
            try (Socket s = peer.accept()) {
                device.run(s.getInputStream(), s.getOutputStream());
            } catch (Throwable t) {
                peerError.set(t);
            }
        });
        peerThread.start();
    }

    private void joinDevice() throws Throwable {
        // Waits up to 10 s. A failed assertion inside the script is rethrown here so the test
        // fails.
        peerThread.join(10000);
        if (peerError.get() != null) throw peerError.get();
    }

    /** Reads one reader frame (STX len_hi len_lo ... ETX LRC), checking its length field and LRC. */
    private static byte[] readFrame(InputStream in) throws Exception {
        DataInputStream din = new DataInputStream(in);
        byte[] head = new byte[3];
        din.readFully(head);
        assertEquals(0x02, head[0]);
        // The big-endian length covers everything after the head up to and including ETX, so the
        // frame is len + 4 bytes and len + 1 remain to read.
        int len = ((head[1] & 0xFF) << 8) | (head[2] & 0xFF);
        byte[] frame = Arrays.copyOf(head, len + 4);
        din.readFully(frame, 3, len + 1);
        assertEquals(0x03, frame[frame.length - 2]);
        byte lrc = 0;
        // The LRC is the XOR of every byte after STX up to and including ETX.
        for (int i = 1; i < frame.length - 1; i++) lrc ^= frame[i];
        assertEquals("LRC", lrc, frame[frame.length - 1]);
        return frame;
    }

    /** A reader reply: 12-byte header, then FS-separated fields, ETX, LRC. */
    private static byte[] replyFrame(String cmd, String... fields) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        // The length bytes start as 0 and are patched once the size is known. 0xEF fills the
        // fourth header byte.
        b.write(0x02); b.write(0); b.write(0); b.write(0xEF);
        // The command name sits at bytes 4-5, where the checks in the status test read T1 and T2.
        b.writeBytes((cmd + "0300" + "30").getBytes(EUC_KR));
        for (String f : fields) { b.write(0x1C); b.writeBytes(f.getBytes(EUC_KR)); }
        b.write(0x03); b.write(0);
        byte[] f = b.toByteArray();
        // Worked case: a frame with no fields is a 12-byte head, ETX and LRC, 14 bytes, so len is
        // 10.
        int len = f.length - 4;
        f[1] = (byte) (len >> 8); f[2] = (byte) len;
        byte lrc = 0;
        for (int i = 1; i < f.length - 1; i++) lrc ^= f[i];
        f[f.length - 1] = lrc;
        return f;
    }

    @Test
    public void readerStatusIsExchangedInFramesOverTheComPort() throws Throwable {
        // No port set yet: -101, nothing opened.
        lib.SpcnIcReaderStatus(ctx, listener);
        assertEquals(-101, lastCode);

        // The status job takes its port from these INI keys; without them it gave -101 above.
        lib.SpcnSetIni("CONFIG", "IC_READER_SERIAL_PORT", "COM2");
        lib.SpcnSetIni("CONFIG", "IC_READER_SERIAL_BAUDRATE", "115200");
        byte[] reply = replyFrame("T2", "00", "1", "2", "3", "SN-0001", "SAM1", "MAKER", "UNIT", "한글품목");
        startDevice((in, out) -> {
            // The library sends T1 and then T2 before anything is answered, and the peer replies
            // only after the second.
            byte[] t1 = readFrame(in);
            assertEquals("T1", new String(t1, 4, 2, EUC_KR));
            byte[] t2 = readFrame(in);
            assertEquals("T2", new String(t2, 4, 2, EUC_KR));
            out.write(reply);
            out.flush();
            assertEquals(-1, in.read());    // the reader closes the port
        });
        lib.SpcnIcReaderStatus(ctx, listener);
        joinDevice();

        // On success the code is the byte length of the reply frame.
        assertEquals(reply.length, lastCode);
        String info = (String) lastData;
        // The first three fields are joined bare. The rest are padded to 16, 10, 10, 62 and 20
        // EUC-KR bytes: 3 + 16 + 10 + 10 + 62 + 20 = 121. Hangul takes two bytes per syllable, so
        // the last field holds fewer characters.
        String expected = "123" + pad("SN-0001", 16) + pad("SAM1", 10) + pad("MAKER", 10) + pad("UNIT", 62) + pad("한글품목", 20);
        assertEquals(expected, info);
        // Fixed width in EUC-KR bytes: 121.
        assertEquals(121, info.getBytes(EUC_KR).length);

        // A COM port nobody answers on: the open fails.
        lib.SpcnSetIni("CONFIG", "IC_READER_SERIAL_PORT", "COM6");
        peer.close();
        lib.SpcnIcReaderStatus(ctx, listener);
        // A failed open is -102, distinct from -101 for an unset port.
        assertEquals(-102, lastCode);
    }

    /**
     * Pads by EUC-KR byte width, not by characters. A string already at or over the width comes
     * back unchanged.
     */
    private static String pad(String s, int bytes) {
        StringBuilder sb = new StringBuilder(s);
        for (int n = s.getBytes(EUC_KR).length; n < bytes; n++) sb.append(' ');
        return sb.toString();
    }

    @Test
    public void printerGetsCommandAndEucKrTextOverSerialAndTcp() throws Throwable {
        // Three command bytes followed by the text encoded in EUC-KR.
        byte[] expected = concat(new byte[]{0x1D, 0x72, 0x31}, "영수증 ABC".getBytes(EUC_KR));
        AtomicReference<byte[]> got = new AtomicReference<>();

        // Serial: one status byte comes back, 0 = printed.
        startDevice((in, out) -> {
            byte[] data = new byte[expected.length];
            new DataInputStream(in).readFully(data);
            got.set(data);
            out.write(0x00);
            out.flush();
        });
        lib.SpcnPrint(ctx, listener, "COM2", "9600", "영수증 ABC");
        joinDevice();
        assertArrayEquals(expected, got.get());
        // A print that succeeds reports 1, not a byte count.
        assertEquals(1, lastCode);

        // A non-zero status byte is a failure showing the code.
        startDevice((in, out) -> {
            new DataInputStream(in).readFully(new byte[expected.length]);
            out.write(0x0C);
            out.flush();
        });
        lib.SpcnPrint(ctx, listener, "COM2", "9600", "영수증 ABC");
        joinDevice();
        assertEquals(-1, lastCode);
        // The failing status byte appears in hex in the message: 0x0C shows as (0C).
        assertTrue(String.valueOf(lastData).contains("(0C)"));

        // TCP printer: the same bytes, no reply read.
        got.set(null);
        startDevice((in, out) -> {
            ByteArrayOutputStream all = new ByteArrayOutputStream();
            byte[] buf = new byte[256];
            // Reads until the library closes the connection, so the loop ends only if the TCP
            // print closes after sending.
            for (int n; (n = in.read(buf)) > 0; ) all.write(buf, 0, n);
            got.set(all.toByteArray());
        });
        // A port beginning with TCP is read as host:port, and no baud rate is given.
        lib.SpcnPrint(ctx, listener, "TCP127.0.0.1:" + peer.getLocalPort(), "", "영수증 ABC");
        joinDevice();
        assertArrayEquals(expected, got.get());
        assertEquals(1, lastCode);
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] r = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    @Test
    public void signPadQuestionAndLogonPrepaidCardAndTheIcReadersRfSideThroughDeviceHost() throws Exception {
        // Resets the hosts. The card then starts at 50,000, as the prepaid info below shows.
        AppHost.freshStart();
        // The finally block closes every host, even when an assertion fails part-way.
        DeviceHost[] hosts = {AppHost.connect(DeviceHost.Kind.SIGN_PAD, "SIGNPAD"),
                AppHost.connect(DeviceHost.Kind.RF_READER, "RF_READER"), AppHost.connect(DeviceHost.Kind.IC_READER, "IC_READER")};
        String term = "1000000001", card = DeviceHost.CARD_NO;
        try {
            // Sign pad: the customer takes the offered default (button 2 of 3); the logon answers
            // from the request, and refuses a business number that is not 10 digits.
            assertEquals(2, call(() -> lib.SpcnSignPadCustomerQuestion(ctx, listener, 3, 1, "질문", "고르세요", "예", "아니오", "보류", "", 10, 1, "2")));
            assertEquals(96, call(() -> lib.SpcnSignPadDongleLogon(ctx, listener, "01", "1234567890", term, "FILL")));
            String logon = (String) lastData;
            // The logon starts with 00 and the business number padded to 20 bytes. The terminal id
            // sits at 38-47, and "01" plus the fill padded to 40 ends it at 96 characters.
            assertEquals("00" + pad("1234567890", 20), logon.substring(0, 22));
            assertEquals(term, logon.substring(38, 48));
            assertEquals("01" + pad("FILL", 40), logon.substring(54));
            assertEquals(-1, call(() -> lib.SpcnSignPadDongleLogon(ctx, listener, "01", "12345", term, "")));

            // RF reader, card and SAM: the balance, the card id, the SAM id.
            assertEquals(63, call(() -> lib.SpcnSignPadRF_PrepaidCardInfo(ctx, listener)));
            // The card number fills the 16 characters between T010000 and 00, and the balance
            // follows as 10 zero-padded digits.
            assertEquals("T010000" + card + "00" + won(50000), ((String) lastData).substring(0, 35));
            assertEquals(17, call(() -> lib.SpcnSignPadRF_CommonGetSamid(ctx, listener, "T")));
            assertEquals("T" + pad(DeviceHost.SAM_SERIAL, 16), ((String) lastData).substring(0, 17));

            // Two approvals and a cancel move the balance; one past it is refused; a cash void is of 0.
            assertEquals(77, call(() -> lib.SpcnSignPadRF_PrepaidApprove(ctx, listener, term, "T", 1200, "선불", "결제", "상점", 1, "", "")));
            // The approval reply is 01, the balance before the charge, 01, the card number, then
            // the amount charged.
            assertEquals("01" + won(50000) + "01" + card + won(1200), ((String) lastData).substring(0, 40));
            call(() -> lib.SpcnSignPadRF_PrepaidApproveRe(ctx, listener, term, "T", 800, "선불", "결제", "상점", 1, "", ""));
            assertEquals(77, call(() -> lib.SpcnSignPadRF_PrepaidPreCancel(ctx, listener, term, "T", "선불", "취소", "상점", 800, "20261217", "0002", 1, "", "")));
            assertEquals(-2001, call(() -> lib.SpcnSignPadRF_PrepaidApprove(ctx, listener, term, "T", 60000, "", "", "", 1, "", "")));
            assertEquals(77, call(() -> lib.SpcnSignPadRF_PrepaidVoidCash(ctx, listener, term, "T", "", "", "", 500, "20261217", "0001", 1, "", "")));
            assertEquals(27, call(() -> lib.SpcnSignPadRF_CommonCardInfo(ctx, listener, "T")));
            // Balance trace: 50,000 - 1,200 = 48,800. The 800 re-approval and the 800 pre-cancel
            // cancel out, the 60,000 attempt is refused, and the void moves nothing, leaving
            // 48,800.
            assertEquals("T" + won(48800) + card, ((String) lastData).substring(0, 27));

            // The log: three approvals (the void among them), by last, index and order; then cleared.
            assertEquals(4, call(() -> lib.SpcnSignPadRF_GetTranCount(ctx, listener, "T", 1)));
            // Code 4 is the length of the four-digit count.
            assertEquals("0003", lastData);
            call(() -> lib.SpcnSignPadRF_GetLastTran(ctx, listener, "T", 1));
            // The amount sits at characters 30-39. The last entry is the zero-amount void, while
            // index 0 is the first approval of 1,200.
            assertEquals(won(0), ((String) lastData).substring(30, 40));
            call(() -> lib.SpcnSignPadRF_GetTranIndex(ctx, listener, "T", 0, 1));
            assertEquals(won(1200), ((String) lastData).substring(30, 40));
            assertEquals(77, call(() -> lib.SpcnSignPadRF_GetTranOrder(ctx, listener, "T", 0, 1)));
            assertEquals(1, call(() -> lib.SpcnSignPadRF_DeleteTran(ctx, listener, "T", 1)));
            call(() -> lib.SpcnSignPadRF_GetTranCount(ctx, listener, "T", 1));
            assertEquals("0000", lastData);
            // With the log cleared, asking for the last entry fails with -2001, the same code as
            // the refused over-balance approval.
            assertEquals(-2001, call(() -> lib.SpcnSignPadRF_GetLastTran(ctx, listener, "T", 1)));

            // The IC reader's RF side reads the card as the RF reader does.
            assertEquals(2692, call(() -> lib.SpcnIcReaderRFCardInfo(ctx, listener, term, "1", "1000", "", "", "", 1)));
            assertEquals("D1" + card, ((String) lastData).substring(0, 18));
        } finally {
            for (DeviceHost h : hosts) {
                h.close();
            }
        }
    }

    private static String won(int amount) {
        return String.format("%010d", amount);
    }

    /** Makes a library call and lets the main looper run until its result arrives. */
    private int call(Runnable job) {
        // Zeroed so runUntil can tell a new result from the last one. A job whose result is 0
        // cannot be told apart from no result.
        lastCode = 0;
        job.run();
        AppHost.runUntil(() -> lastCode != 0);
        return lastCode;
    }

    @Test
    public void cardInfoExAndCashIcJobsNeedTheReaderPortAndAreCancelledLike406() {
        // Without a reader port both jobs stop with -101 before any device is opened.
        lib.SpcnIcReaderCardInfoEx(ctx, listener, "0", "0", "1234567890", 1000, "");
        assertEquals(-101, lastCode);
        lib.SpcnIcReaderCashIcRead(ctx, listener, "1234567890");
        assertEquals(-101, lastCode);

        for (int funcId : new int[]{406, 413, 415, 416, 417}) {
            // The flag is set before each cancel so the check proves that this function id clears
            // it, not that it was already false.
            GlobalVariable.mIsRunIcReader = true;
            lib.SpcnLibCancel(funcId);
            assertFalse("cancel " + funcId, GlobalVariable.mIsRunIcReader);
        }
    }
}
