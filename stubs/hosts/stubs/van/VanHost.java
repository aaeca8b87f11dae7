package stubs.van;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for the VAN host that approves cards, cash receipts, points, cash IC, zero pay and easy
 * pay and sends the terminal download (DN) and reader keys (K2/K4); the real host cannot be had.
 * It is a plain loopback TCP server: it reads each request framed by its four-digit length and
 * answers with a well-formed reply computed from that request - the reply code the library and app
 * expect (second character + 1, DN gives D0), the request's header and terminal, today's date and
 * time, a fresh approval number, the request's amounts where a reply field carries them. It
 * approves everything and checks no card, PIN, key or password, with two rules: a download (DN)
 * for the business number 0000000000 is refused as an unknown business ('X' and code 9999, no
 * merchant); and a card or cash receipt approval (secure layout, not a cancel) whose amount is 0
 * is refused, as a VAN does ('X'@35 and code 9001 where the reply's approval number would be,
 * message "amount error", no approval number).
 *
 * Offsets are those the library (van/SpcnVan, van/SpcnDocUtil, reader key download) and the app
 * (spcnvirtual/SpcnVirtualDoc, SpcnVirtualCashIcActivity) read. Text is EUC-KR. This file is kept
 * ASCII (Hangul as unicode escapes) so that it runs as a single source file under any locale:
 *
 *     java stubs/hosts/stubs/van/VanHost.java [port]      (default 15001; 0 takes any free port)
 *
 * The library finds it through the INI (CONFIG/<SERVER_TYPE>_SERVER_IP, default 127.0.0.1, and
 * CONFIG/<SERVER_TYPE>_SERVER_PORT, default 15001).
 */
public final class VanHost implements Closeable {

    public static final int DEFAULT_PORT = 15001;

    private static final Charset EUC_KR = Charset.forName("EUC-KR");
    private static final byte STX = 0x02, ETX = 0x03, CR = 0x0D, FS = 0x1C, GS = 0x1D, RS = 0x1E;

    private static final String APPROVED = "\uc815\uc0c1\uc2b9\uc778";       // "normal approval"
    private static final String CANCELLED = "\uc815\uc0c1\ucde8\uc18c";      // "normal cancel"
    private static final String DONE = "\uc815\uc0c1\ucc98\ub9ac";           // "processed"
    private static final String HOST_NAME = "VAN \uc2a4\ud0e0\ub4dc\uc778";  // "VAN stand-in"
    private static final String ISSUER = "\uc2a4\ud0e0\ub4dc\uc778\uce74\ub4dc";    // "stand-in card"
    private static final String ACQUIRER = "\uc2a4\ud0e0\ub4dc\uc778\ub9e4\uc785";  // "stand-in acquirer"
    private static final String BANK = "\uc2a4\ud0e0\ub4dc\uc778\uc740\ud589";      // "stand-in bank"
    private static final String SHOP = "\uc2a4\ud0e0\ub4dc\uc778\uc0c1\uc810";      // "stand-in shop"
    private static final String OWNER = "\ud64d\uae38\ub3d9";                        // a sample name
    // 40 bytes in EUC-KR, the whole address field
    private static final String ADDRESS = "\uc11c\uc6b8 \uc911\uad6c \uc2a4\ud0e0\ub4dc\uc778\ub85c 1 \uc2a4\ud0e0\ub4dc\uc778\ube4c\ub529 12\uce35";
    private static final String UNKNOWN_BIZ = "0000000000";
    private static final String UNKNOWN = "\ubbf8\ub4f1\ub85d \uc0ac\uc5c5\uc790";          // "unregistered business"
    private static final String AMOUNT_ERROR = "\uae08\uc561\uc624\ub958";                   // "amount error"

    /** Request codes that cancel (including the library's net-cancel codes). */
    private static final Set<String> CANCELS =
            Set.of("NC", "nc", "IC", "ic", "IY", "iy", "bs", "BS", "ym", "yq", "yu", "YM", "YQ", "YU", "I3", "i3");

    private final ServerSocket server;
    private final AtomicLong approvalSerial = new AtomicLong(System.currentTimeMillis() % 100_000_000L);
    private Thread acceptor;

    public VanHost(int port) throws IOException {
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
    }

    public int getPort() {
        return server.getLocalPort();
    }

    public synchronized void start() {
        if (acceptor != null) return;
        acceptor = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket s = server.accept();
                    Thread t = new Thread(() -> serve(s), "VanHost-" + s.getPort());
                    t.setDaemon(true);
                    t.start();
                } catch (IOException e) {
                    // closed
                }
            }
        }, "VanHost");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    @Override
    public void close() throws IOException {
        server.close();
    }

    public static void main(String[] args) throws Exception {
        VanHost host = new VanHost(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
        host.start();
        System.out.println("VanHost (VAN host stand-in) listening on 127.0.0.1:" + host.getPort());
        host.acceptor.join();
    }

    /** One exchange per connection: a framed request in, a framed reply out. */
    private void serve(Socket s) {
        try (s) {
            s.setSoTimeout(30_000);
            DataInputStream in = new DataInputStream(s.getInputStream());
            byte[] head = new byte[4];
            in.readFully(head);
            int bodyLen = Integer.parseInt(new String(head, StandardCharsets.US_ASCII).trim());
            byte[] req = Arrays.copyOf(head, 4 + bodyLen);
            in.readFully(req, 4, bodyLen);
            byte[] reply = answer(req);
            OutputStream out = s.getOutputStream();
            out.write(reply);
            out.flush();
            System.out.println("VanHost: " + ascii(req, 5, 2) + " " + ascii(req, 7, 10).trim()
                    + " -> " + ascii(reply, 5, 2) + " (" + reply.length + " bytes)");
        } catch (IOException | RuntimeException e) {
            System.out.println("VanHost: request dropped: " + e);
        }
    }

    /** Builds the reply for one request, by its transaction code at offset 5. */
    byte[] answer(byte[] req) {
        String code = ascii(req, 5, 2);
        String reply = replyCode(code);
        switch (code) {
            case "DN": case "dn":
                return download(req, reply);
            case "K2": case "k2": case "K4": case "k4":
                return keyDownload(req, reply, code.charAt(1) == '2');
            case "I1": case "I3": case "I7": case "I9":
                return cashIc(req, reply, code);
            case "I5":
                return cashIcInquiry(req, reply);
            case "i1": case "i3": case "i5":
                return zeroPay(req, reply, code.equals("i5"));
            case "DK":
                return cheque(req, reply);
            default:
                return ascii(req, 31, 2).equals("SP") ? approvalSecure(req, reply, code) : approvalLegacy(req, reply, code);
        }
    }

    /** DN gives D0; otherwise the second character steps on by one (NA-NB, I9-I0, yy-yz). */
    static String replyCode(String code) {
        if (code.equals("DN")) return "D0";
        if (code.equals("dn")) return "d0";
        char c = code.charAt(1);
        char next = c == '9' ? '0' : c == 'z' ? 'a' : c == 'Z' ? 'A' : (char) (c + 1);
        return code.charAt(0) + String.valueOf(next);
    }

    /**
     * D0: 'O'@31, date@32, "0000"@58, the business number sent@72, merchant name@82, owner@102,
     * phone@112, address@128 and the POS unique number@186 (terminal id + the business number's
     * last five digits), which the library keeps as the POS password. The unknown business number
     * gets 'X'@31 and "9999"@58 instead, with no merchant.
     */
    private byte[] download(byte[] req, String code) {
        String term = ascii(req, 7, 10).trim();
        String bizNo = ascii(req, 72, 10).trim();
        if (bizNo.equals(UNKNOWN_BIZ)) {
            return new Reply(req, code, 31, 201)
                    .put(31, "X").put(32, now(), 10).put(42, UNKNOWN, 16).put(58, "9999", 4)
                    .put(72, bizNo, 10)
                    .done();
        }
        String last4 = lastDigits(term, 4), last5 = lastDigits(bizNo, 5);
        return new Reply(req, code, 31, 201)
                .put(31, "O").put(32, now(), 10).put(42, DONE, 16)
                .put(58, "0000", 4)
                .put(72, bizNo, 10)
                .put(82, SHOP + " " + lastDigits(bizNo, 4), 20)
                .put(102, OWNER, 10)
                .put(112, "02-000-" + last4, 16)
                .put(128, ADDRESS, 40)
                .put(186, String.format("%-10.10s%s", term, last5).replace(' ', '0'), 15)
                .done();
    }

    /** K2: 'O'@35, "0000"@79, key 64@83, IV 64@147, key 512@211, data 50@723. K4: 512@83, 50@723. */
    private byte[] keyDownload(byte[] req, String code, boolean k2) {
        Reply r = new Reply(req, code, 35, 773)
                .put(35, "O").put(36, now(), 10).put(46, DONE, 16).put(79, "0000", 4);
        if (k2) r.put(83, hex(64), 64).put(147, hex(64), 64).put(211, hex(512), 512);
        else r.put(83, hex(512), 512);
        return r.put(723, hex(50), 50).done();
    }

    /**
     * Secure ("SP02") layout: 'O'@35, date@36, messages@46/@62, approval number 8@78 (cash receipt
     * 9@79, points 12@78). Cards add issuer/acquirer/merchant fields and the K1 trailer at 195,
     * which carries the SSAM block for easy pay (comp starting "SSAM"); points add their fields and
     * the RS/GS tail at 356. A card or cash receipt approval of amount 0 (after the FS ending the
     * card data: cards instalment 2 then the amount; cash receipts 9 + tax 9 + service 9 then the
     * amount) gets 'X'@35 and code 9001@78 (cash receipt @79) instead.
     */
    private byte[] approvalSecure(byte[] req, String code, String reqCode) {
        char kind = Character.toLowerCase(reqCode.charAt(0));
        String term = ascii(req, 7, 10).trim();
        int fs = indexOf(req, FS, 35);
        if (kind != 'y' && !CANCELS.contains(reqCode) && amount9(req, fs, kind == 'b' ? 28 : 3).equals("000000000")) {
            return new Reply(req, code, 35, 195)
                    .put(35, "X").put(36, now(), 10).put(46, AMOUNT_ERROR, 16).put(62, HOST_NAME, 16)
                    .put(kind == 'b' ? 79 : 78, "9001", 4)
                    .done();
        }
        byte[] tail;
        int tailAt;
        if (kind == 'y') {
            tail = bytes(new String(new byte[] {RS, GS}, StandardCharsets.US_ASCII) + "K10000");
            tailAt = 356;
        } else if (kind == 'b') {
            tail = new byte[0];
            tailAt = 195;
        } else {
            String data = ascii(req, 17, 4).equals("SSAM") ? ssam(req, fs) : "";
            tail = bytes((char) GS + "K1" + String.format("%04d", bytes(data).length) + data);
            tailAt = 195;
        }
        Reply r = new Reply(req, code, 35, tailAt + tail.length)
                .put(35, "O").put(36, now(), 10)
                .put(46, CANCELS.contains(reqCode) ? CANCELLED : APPROVED, 16).put(62, HOST_NAME, 16)
                .put(tailAt, tail);
        if (kind == 'b') {
            r.put(79, approvalNo(9), 9);
        } else if (kind == 'y') {
            r.put(78, approvalNo(12), 12).put(90, "0000", 9)
                    .put(99, amount9(req, fs, 1), 9)            // points paid: the request's amount
                    .put(108, "000000000", 9).put(117, "000000000", 9)
                    .put(126, merchantNo(term), 15);
        } else {
            r.put(78, approvalNo(8), 8)
                    .put(86, ISSUER, 16).put(102, "01", 2).put(104, ACQUIRER, 16).put(120, "01", 2)
                    .put(122, merchantNo(term), 15).put(157, term, 18).put(175, merchantNo(term), 13);
        }
        return r.done();
    }

    /**
     * Easy-pay block of the K1 trailer: "SSAM" + length, then date 20, issuer 2, acquirer 2, unique
     * (approval) number 15, organisation 20, amount, issued amount, fee and tax (9 each, from the
     * request: after its first FS come instalment 2, amount 9, fee 9, GS, tax 9) and business no 20.
     */
    private String ssam(byte[] req, int fs) {
        String amount = amount9(req, fs, 3);
        String body = String.format("%-20s%s%s%-15s%-20s%s%s%s%s%-20s",
                LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss")), "01", "01",
                approvalNo(15), "STANDIN PAY", amount, amount, amount9(req, fs, 12), amount9(req, fs, 22), "");
        return "SSAM" + String.format("%04d", body.length()) + body;
    }

    /** Legacy layout: 'O'@31, date@32, messages@42/@58, approval number 8@74 (cash 9@75, points 12@74). */
    private byte[] approvalLegacy(byte[] req, String code, String reqCode) {
        char kind = Character.toLowerCase(reqCode.charAt(0));
        Reply r = new Reply(req, code, 31, 191)
                .put(31, "O").put(32, now(), 10)
                .put(42, CANCELS.contains(reqCode) ? CANCELLED : APPROVED, 16).put(58, HOST_NAME, 16);
        if (kind == 'b') r.put(75, approvalNo(9), 9);
        else if (kind == 'y') r.put(74, approvalNo(12), 12);
        else r.put(74, approvalNo(8), 8);
        return r.done();
    }

    /**
     * Cash IC purchase, refund and result inquiries (I2/I4/I8/I0): 'O'@31, date@32, key@42, the
     * request's amount@58 (16 digits), approval number 13@74, response code@133, bank name@148.
     */
    private byte[] cashIc(byte[] req, String code, String reqCode) {
        int fs = indexOf(req, FS, 31);
        String amount = amount9(req, fs, reqCode.equals("I1") ? 22 : 17);
        return new Reply(req, code, 31, 183)
                .put(31, "O").put(32, now(), 10).put(42, hex(16), 16)
                .put(58, "0000000" + amount, 16).put(74, approvalNo(13), 13)
                .put(133, "0000", 15).put(148, BANK, 20)
                .done();
    }

    /** Cash IC balance inquiry (I6), also the KFTC random number request: random 32@142. */
    private byte[] cashIcInquiry(byte[] req, String code) {
        return new Reply(req, code, 31, 176)
                .put(31, "O").put(32, now(), 10).put(42, DONE, 16)
                .put(106, approvalNo(13), 13).put(119, BANK, 16).put(135, ascii(req, 213, 2), 7)
                .put(142, hex(32), 32)
                .done();
    }

    /** Zero pay: i2/i4 'O'@31, "00"@32, date@34, messages@44/@60, approval 13@76; i6 date@36, approval 13@78. */
    private byte[] zeroPay(byte[] req, String code, boolean recent) {
        int at = recent ? 36 : 34;
        return new Reply(req, code, 31, 298)
                .put(31, "O").put(32, "00", 2).put(at, now(), 10)
                .put(at + 10, DONE, 16).put(at + 26, HOST_NAME, 16).put(at + 42, approvalNo(13), 13)
                .done();
    }

    /** Cheque inquiry (DK-DL): 'O'@31, date@32, messages@42/@58, "0000"@106. */
    private byte[] cheque(byte[] req, String code) {
        return new Reply(req, code, 31, 110)
                .put(31, "O").put(32, now(), 10).put(42, DONE, 16).put(58, HOST_NAME, 16)
                .put(106, "0000", 4)
                .done();
    }

    // ---- helpers ------------------------------------------------------------------------------

    /** A reply of `size` bytes before ETX CR, space-filled, with the request's header copied. */
    private static final class Reply {
        final byte[] b;

        Reply(byte[] req, String code, int headerEnd, int size) {
            b = new byte[size + 2];
            Arrays.fill(b, (byte) ' ');
            System.arraycopy(req, 5, b, 5, Math.max(0, Math.min(headerEnd, req.length) - 5));
            b[4] = STX;
            put(5, code, 2);
        }

        Reply put(int at, String s, int width) {
            byte[] v = bytes(s);
            System.arraycopy(v, 0, b, at, Math.min(v.length, width));
            return this;
        }

        Reply put(int at, String s) {
            return put(at, s, s.length());
        }

        Reply put(int at, byte[] v) {
            System.arraycopy(v, 0, b, at, v.length);
            return this;
        }

        byte[] done() {
            b[b.length - 2] = ETX;
            b[b.length - 1] = CR;
            return put(0, String.format("%04d", b.length - 4), 4).b;
        }
    }

    private String approvalNo(int width) {
        String n = Long.toString(approvalSerial.incrementAndGet());
        n = "0".repeat(Math.max(0, width - n.length())) + n;
        return n.substring(n.length() - width);
    }

    private static String now() {
        return LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyMMddHHmm"));
    }

    private static String hex(int n) {
        StringBuilder sb = new StringBuilder(n);
        for (int i = 0; i < n; i++) sb.append("0123456789ABCDEF".charAt(ThreadLocalRandom.current().nextInt(16)));
        return sb.toString();
    }

    private static String merchantNo(String term) {
        return "M" + term;
    }

    /** The 9 digits `off` bytes after the separator at `fs`, zero-padded ("000000000" if none). */
    private static String amount9(byte[] req, int fs, int off) {
        String s = fs < 0 ? "" : ascii(req, fs + off, 9).trim();
        return String.format("%09d", s.matches("\\d{1,9}") ? Long.parseLong(s) : 0L);
    }

    private static String lastDigits(String s, int n) {
        String d = "0".repeat(n) + s.replaceAll("\\D", "");
        return d.substring(d.length() - n);
    }

    private static int indexOf(byte[] b, byte c, int from) {
        for (int i = from; i < b.length; i++) if (b[i] == c) return i;
        return -1;
    }

    private static String ascii(byte[] b, int at, int len) {
        if (at >= b.length) return "";
        return new String(b, at, Math.min(len, b.length - at), EUC_KR);
    }

    private static byte[] bytes(String s) {
        return s.getBytes(EUC_KR);
    }
}
