package stubs.device;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.LocalDateTime;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the payment devices the terminal drives over its serial ports: an IC card reader, a
 * sign pad, an RF (contactless) reader and a receipt printer. The real devices cannot be had. It is
 * a plain loopback TCP server playing one device on one port; the POSBANK serial stand-in
 * (stubs/java/com/posbank/hardware/serial) carries COMn to 127.0.0.1:(base + n), base being the
 * system property posbank.serial.basePort (default 47100), so a run starts one DeviceHost per COM
 * port it names in the INI.
 *
 * Each connection is one open of the port. Requests are the library's frames,
 * STX | len_hi len_lo | command ... | ETX | LRC (len counts from the command byte to ETX, LRC is the
 * XOR of everything after STX), and every reply is such a frame computed from the request and from
 * the card the run names (number, expiry; optionally a PIN the card asks for and the applications
 * on its chip). Layouts are those the library parses (reader/IcReaderCommUtil, SpcnReader, IcReader,
 * IcReader_KeyDownload, signpad/SignPadCommUtil, SignPad_Sign, SignPad_Pin, SignPad_Rf,
 * SpcnSignPad, SpcnReader_KeyDownload, printer/SpcnPrinter):
 *
 *   IC reader (0xEF frames, command at 4, fields after FS from 13; T1 and end-of-update get no reply):
 *     T2 status "00", 0, 1, 1, name 16, firmware 10, serial 10, methods 62, TMS info 20
 *        (product 3 + program 2 + version: {@link #IC_TMS}); T3 integrity "00" + MIK 14; P1, T5
 *     and L3 "00"; L1 "00" + key serial 2; L2 "00" + key serial + 512-character reader signature
 *     (hashed from the keys sent); card read: S2 answers "00" on media 2 (chip), S5/B5 give the
 *     chip read (masked number, track II "number=expiry...", expiry, chip data 88), asking first
 *     for the application (U3) when the card has several and for the PIN (U4) when it has one;
 *     the U4 answer's PIN block must hold that PIN, else the read ends "X2" (card refused);
 *     U6, U7, T6, T7 and cash IC S7 (one account), S8 (account list), S9 (card data).
 *     Firmware update frames (0xAF) are acknowledged.
 *   Sign pad: A0 ACK; A1 sends the pen points of a signature drawn from the card's digits, then A2
 *     the 128x64 one-bit image of it (B2); A3 keyed input (B3, the card number); A4 PIN entry
 *     (B4: plain PIN block "0" + digit count + digits + 'F' fill, which the native stand-in reads
 *     back); AA info (BB, 121 bytes: model 10, firmware 20, app 30, RF 30, serial 30, POS type 1);
 *     AC (BC); E1 customer question (F1: buttons, service type, the answer: the default answer
 *     the request offers when it names a button, else button 1); E2 dongle logon (F2: result "00",
 *     or "01" for a business number that is not 10 digits or no terminal id, business number,
 *     logon key hashed from both, terminal id, time, command, filler).
 *   RF reader: the reader frames above with its own T2 layout ("00", 0, 1, 1, name, firmware,
 *     serial); A0 ACK; AA info; 0x30 card info (0x40 credit data of the card; the IC reader
 *     answers it and A0 too, for its RF side); 0x8D post-pay open (0x9D: card type, SAM serial,
 *     SAM auth). The card is also a prepaid (T-money) card holding {@link #PREPAID_BALANCE}, and
 *     the reader keeps a log of its approvals. Replies are the command + 0x10, a status byte (0
 *     done, 1 refused: balance short, no such log entry) and the data: 0x20 card info (63: 'T',
 *     card type, user, state, card id, balance, expiry, last amount and date), 0x21 card info of
 *     the SAM type asked ('T' balance card id, or 'E' balance card id 20), 0x80 SAM id (type asked,
 *     SAM serial 16); 0x22/0x23 approve and 0x24 cancel of the amount at 16..24 of the request,
 *     which lower and restore the balance, and 0x25 refund start, each answering a 77-byte
 *     record ("01", balance before, kind 01/02/00, card id, amount, SAM serial, serial number,
 *     "0000", date, 'T'); 0x60 log count (4 digits), 0x61 last record, 0x62 record by index (from
 *     the oldest, a blank index is 0), 0x63 by order (from the newest), 0x64 clears the log.
 *   Printer: no frames; each "GS r 1" (1D 72 31) that starts a print is answered with status 0
 *     (printed), and what follows is kept: {@link #printed()}.
 * Anything else is answered with NAK (0x15), as a device does.
 *
 * To run alone (IC reader on COM1, sign pad on COM2, RF reader on COM3, printer on COM4, printed
 * text echoed):
 *
 *     java stubs/hosts/stubs/device/DeviceHost.java [basePort]      (default 47100)
 *
 * This file is kept ASCII so that it runs as a single source file under any locale.
 */
public final class DeviceHost implements Closeable {

    public enum Kind { IC_READER, SIGN_PAD, RF_READER, PRINTER }

    /** The card played unless the run names another. */
    public static final String CARD_NO = "9410123456789012", EXPIRY = "2812";
    /** The PIN keyed on the sign pad unless {@link #pin} names another. */
    public static final String PAD_PIN = "1234";
    /** What the IC reader reports: name, firmware, serial, integrity (MIK) version, TMS info. */
    public static final String IC_NAME = "SPCN-IC-STANDIN", IC_VERSION = "V1.00", IC_SERIAL = "IC00000001",
            IC_METHODS = "IC,MS,RF,QR", IC_TMS = "ICRRD0100", MIK = "MIK01000000001";
    public static final String RF_NAME = "SPCN-RF-STANDIN", RF_VERSION = "V2.00", RF_SERIAL = "RF00000001", SAM_SERIAL = "SAM00001";
    public static final String PAD_MODEL = "SPCN-PAD", PAD_VERSION = "V3.00", PAD_SERIAL = "PAD0000001";
    /** The prepaid balance of the card when the run starts. */
    public static final int PREPAID_BALANCE = 50000;

    private static final Charset LATIN1 = StandardCharsets.ISO_8859_1;
    private static final Charset EUC_KR = Charset.forName("EUC-KR");
    private static final int STX = 0x02, ETX = 0x03, ACK = 0x06, NAK = 0x15, FS = 0x1C, RS = 0x1E;
    private static final String KEY_SERIAL = "01";

    private final Kind kind;
    private final String cardNo, expiry;
    private final ServerSocket server;
    private final Set<Socket> open = ConcurrentHashMap.newKeySet();
    private final List<ByteArrayOutputStream> printed = Collections.synchronizedList(new ArrayList<>());
    private final List<String> commands = Collections.synchronizedList(new ArrayList<>());
    private volatile String pin;
    private volatile String[] apps = new String[0];
    private int balance = PREPAID_BALANCE, serial;
    private final List<String> log = new ArrayList<>();
    private boolean echo;
    private volatile boolean reSign, slowSignature, pause;
    private Thread acceptor;

    /** A device of the given kind on 127.0.0.1:port (0 takes a free port), with the default card. */
    public DeviceHost(Kind kind, int port) throws IOException {
        this(kind, port, CARD_NO, EXPIRY);
    }

    /** As above, playing the card with this number and expiry (YYMM). */
    public DeviceHost(Kind kind, int port, String cardNo, String expiry) throws IOException {
        this.kind = kind;
        this.cardNo = cardNo;
        this.expiry = expiry;
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
    }

    /** IC reader: the card asks for this PIN (U4). Sign pad: the PIN keyed on the pad. */
    public DeviceHost pin(String pin) {
        this.pin = pin;
        return this;
    }

    /** IC reader: the chip offers these applications, and the reader asks which one (U3). */
    public DeviceHost applications(String... names) {
        this.apps = names.clone();
        return this;
    }

    /** Sign pad: the signer presses re-enter once, so the next A1 is answered by the re-enter report. */
    public DeviceHost reSign() {
        this.reSign = true;
        return this;
    }

    /** Sign pad: the next signature image comes in two parts, two seconds apart, as on a slow line. */
    public DeviceHost slowSignature() {
        this.slowSignature = true;
        return this;
    }

    public int getPort() {
        return server.getLocalPort();
    }

    /** The commands received so far, oldest first: "T2", "P1" ... for reader frames, else the hex code ("A0"). */
    public List<String> commands() {
        synchronized (commands) {
            return new ArrayList<>(commands);
        }
    }

    /** The texts printed so far (EUC-KR, without the leading status request), oldest first. */
    public List<String> printed() {
        List<String> texts = new ArrayList<>();
        synchronized (printed) {
            for (ByteArrayOutputStream doc : printed) {
                texts.add(new String(doc.toByteArray(), EUC_KR));
            }
        }
        return texts;
    }

    public synchronized DeviceHost start() {
        if (acceptor == null) {
            acceptor = daemon(() -> {
                while (!server.isClosed()) {
                    try {
                        Socket s = server.accept();
                        open.add(s);
                        daemon(() -> serve(s), "DeviceHost-" + kind + "-" + s.getPort()).start();
                    } catch (IOException e) {
                        // closed
                    }
                }
            }, "DeviceHost-" + kind);
            acceptor.start();
        }
        return this;
    }

    @Override
    public void close() throws IOException {
        server.close();
        for (Socket s : open) {
            s.close();
        }
    }

    /** A base port for posbank.serial.basePort whose COM1..COM6 ports are free now. */
    public static int freeBasePort() throws IOException {
        for (int tries = 0; tries < 50; tries++) {
            int base;
            try (ServerSocket probe = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
                base = probe.getLocalPort() - 1;
            }
            boolean free = base + 6 <= 65535;
            for (int n = 1; free && n <= 6; n++) {
                try (ServerSocket s = new ServerSocket(base + n, 1, InetAddress.getLoopbackAddress())) {
                    free = true;
                } catch (IOException e) {
                    free = false;
                }
            }
            if (free) {
                return base;
            }
        }
        throw new IOException("no free block of six ports");
    }

    public static void main(String[] args) throws Exception {
        int base = args.length > 0 ? Integer.parseInt(args[0])
                : Integer.parseInt(System.getProperty("posbank.serial.basePort", "47100"));
        Kind[] kinds = Kind.values();
        for (int n = 1; n <= kinds.length; n++) {
            DeviceHost host = new DeviceHost(kinds[n - 1], base + n);
            host.echo = true;
            host.start();
            System.out.println("DeviceHost (" + kinds[n - 1] + " stand-in) on COM" + n + " = 127.0.0.1:" + host.getPort());
        }
        System.out.println("card " + CARD_NO + " expiry " + EXPIRY + ", pad PIN " + PAD_PIN);
        Thread.currentThread().join();
    }

    private static Thread daemon(Runnable r, String name) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        return t;
    }

    // ---- one connection: frames in, frames out ---------------------------------------------------

    /** What a connection remembers between frames: the card read under way. */
    private static final class Session {
        byte[] cardRequest;     // the S5/B5 request being answered
        boolean appChosen;
        String pinBlock;
    }

    private void serve(Socket s) {
        try (s) {
            InputStream in = s.getInputStream();
            OutputStream out = s.getOutputStream();
            if (kind == Kind.PRINTER) {
                print(in, out);
                return;
            }
            Session session = new Session();
            for (byte[] f; (f = readFrame(in)) != null; ) {
                commands.add((f[3] & 0xFF) == 0xEF ? ascii(f, 4, 2) : String.format("%02X", f[3] & 0xFF));
                List<byte[]> replies = lrcOk(f) ? answer(f, session) : List.of(frame(bytes(NAK)));
                for (byte[] r : replies) {
                    out.write(r);
                    if (pause) {
                        pause = false;
                        out.flush();
                        try {
                            Thread.sleep(2000);
                        } catch (InterruptedException e) {
                            return;
                        }
                    }
                }
                out.flush();
            }
        } catch (IOException e) {
            // port closed
        } finally {
            open.remove(s);
        }
    }

    /** One frame, or null at the end of the stream. Bytes before an STX are skipped. */
    private static byte[] readFrame(InputStream in) throws IOException {
        int b;
        do {
            b = in.read();
            if (b < 0) {
                return null;
            }
        } while (b != STX);
        DataInputStream din = new DataInputStream(in);
        int len = din.readUnsignedShort();
        byte[] f = new byte[len + 4];
        f[0] = STX;
        f[1] = (byte) (len >> 8);
        f[2] = (byte) len;
        try {
            din.readFully(f, 3, len + 1);
        } catch (EOFException e) {
            return null;
        }
        return f;
    }

    private static boolean lrcOk(byte[] f) {
        return f.length >= 6 && f[f.length - 2] == ETX && f[f.length - 1] == lrc(f, f.length - 1);
    }

    private static byte lrc(byte[] f, int end) {
        byte x = 0;
        for (int i = 1; i < end; i++) {
            x ^= f[i];
        }
        return x;
    }

    /** STX, length, body, ETX, LRC. */
    private static byte[] frame(byte[] body) {
        byte[] f = new byte[body.length + 5];
        int len = body.length + 1;
        f[0] = STX;
        f[1] = (byte) (len >> 8);
        f[2] = (byte) len;
        System.arraycopy(body, 0, f, 3, body.length);
        f[f.length - 2] = ETX;
        f[f.length - 1] = lrc(f, f.length - 1);
        return f;
    }

    /** A reader frame: 0xEF, command, "0300", transaction type, media, then each field after an FS. */
    private static byte[] readerFrame(String cmd, char tran, char media, String... fields) {
        StringBuilder sb = new StringBuilder().append((char) 0xEF).append(cmd).append("0300").append(tran).append(media);
        for (String field : fields) {
            sb.append((char) FS).append(field);
        }
        return frame(sb.toString().getBytes(LATIN1));
    }

    /** The reply to a reader request: its command, transaction type and media echoed. */
    private static byte[] reply(byte[] req, String... fields) {
        return readerFrame(ascii(req, 4, 2), (char) req[10], (char) req[11], fields);
    }

    /** The fields of a reader request: the FS-separated text from index 12 up to ETX. */
    private static List<String> fields(byte[] f) {
        List<String> list = new ArrayList<>();
        int end = f.length - 2;
        for (int i = 12; i < end && f[i] == FS; ) {
            int j = i + 1;
            while (j < end && f[j] != FS) {
                j++;
            }
            list.add(new String(f, i + 1, j - i - 1, LATIN1));
            i = j;
        }
        return list;
    }

    private List<byte[]> answer(byte[] f, Session s) {
        int cmd = f[3] & 0xFF;
        if (cmd == 0xA0 || kind == Kind.IC_READER && cmd == 0xAF) {
            return List.of(frame(bytes(ACK)));                      // open test / firmware block
        }
        if (cmd == 0xEF && kind != Kind.SIGN_PAD) {
            return reader(f, s);
        }
        if (kind == Kind.IC_READER && cmd == 0x04) {
            return List.of();                                       // end of the firmware update
        }
        if (kind == Kind.SIGN_PAD) {
            return signPad(f, cmd);
        }
        if (cmd == 0x30) {          // card info: the credit data of the card (0x40, result 0)
            return List.of(frame(concat(bytes(0x40, 0), latin1(String.join(String.valueOf((char) FS),
                    "D1", cardNo, masked(), expiry, "", "", "", "", "", "", "")))));
        }
        if (kind == Kind.RF_READER) {
            switch (cmd) {
                case 0xAA:
                    return List.of(info(RF_NAME, RF_VERSION, RF_SERIAL));
                case 0x8D:          // post-pay open (sub 1) and reopen (sub 2): card type, SAM serial, SAM auth
                    String auth = f[5] == '2' ? ascii(f, 14, 16) : "";
                    return List.of(frame(concat(bytes(0x9D, 0), latin1((char) f[4] + SAM_SERIAL + String.format("%-16s", auth)))));
                default:
                    return prepaid(f, cmd);
            }
        }
        return List.of(frame(bytes(NAK)));
    }

    // ---- RF reader: the prepaid card and the transaction log -----------------------------------------

    private synchronized List<byte[]> prepaid(byte[] f, int cmd) {
        String req = ascii(f, 4, f.length - 6);            // after the command, up to ETX
        switch (cmd) {
            case 0x20: {
                String last = log.isEmpty() ? null : log.get(log.size() - 1);
                String expiryDate = YearMonth.parse("20" + expiry, DateTimeFormatter.ofPattern("yyyyMM")).atEndOfMonth()
                        .format(DateTimeFormatter.BASIC_ISO_DATE);
                return rf(cmd, 0, "T010000" + String.format("%-16.16s", cardNo) + "00" + amount(balance) + expiryDate + "00"
                        + (last == null ? amount(0) + "00000000" : last.substring(30, 40) + last.substring(68, 76)));
            }
            case 0x21:
                return rf(cmd, 0, req.length() > 3 && req.charAt(3) == 'E' ? "E" + amount(balance) + String.format("%-20.20s", cardNo)
                        : "T" + amount(balance) + String.format("%-16.16s", cardNo));
            case 0x80:
                return rf(cmd, 0, req.charAt(0) + String.format("%-16s", SAM_SERIAL));
            case 0x22:          // approve (also the cash void, of amount 0)
            case 0x23:          // approve again
            case 0x24:          // cancel
            case 0x25: {        // refund start: the card as it is
                String money = req.length() >= 24 ? req.substring(16, 24) : "";
                if (!money.matches("\\d{8}")) {
                    return List.of(frame(bytes(NAK)));
                }
                int amount = Integer.parseInt(money), before = balance;
                if (cmd <= 0x23 && amount > balance) {
                    return rf(cmd, 1, "");
                }
                String kind = cmd <= 0x23 ? "01" : cmd == 0x24 ? "02" : "00";
                balance += cmd <= 0x23 ? -amount : cmd == 0x24 ? amount : 0;
                String record = "01" + amount(before) + kind + String.format("%-16.16s", cardNo) + amount(amount)
                        + String.format("%-16s", SAM_SERIAL) + String.format("%08d", ++serial) + "0000" + req.substring(2, 10) + "T";
                if (cmd <= 0x23) {
                    log.add(record);
                }
                return rf(cmd, 0, record);
            }
            case 0x60:
                return rf(cmd, 0, String.format("%04d", log.size()));
            case 0x61:
                return logged(cmd, log.size() - 1);
            case 0x62:
                return logged(cmd, index(req.substring(1, 5)));
            case 0x63:
                return logged(cmd, log.size() - 1 - index(req.substring(1, 3)));
            case 0x64:
                log.clear();
                return rf(cmd, 0, "");
            default:
                return List.of(frame(bytes(NAK)));
        }
    }

    /** An RF reply: the command + 0x10, the status (0 done), the data. */
    private static List<byte[]> rf(int cmd, int status, String data) {
        return List.of(frame(concat(bytes(cmd + 0x10, status), latin1(data))));
    }

    /** The log's record i, or status 1 when there is none. */
    private List<byte[]> logged(int cmd, int i) {
        return i >= 0 && i < log.size() ? rf(cmd, 0, log.get(i)) : rf(cmd, 1, "");
    }

    /** The number in a request's index field; a blank one is 0. */
    private static int index(String field) {
        String digits = field.replaceAll("\\D", "");
        return digits.isEmpty() ? 0 : Integer.parseInt(digits);
    }

    private static String amount(int won) {
        return String.format("%010d", won);
    }

    // ---- IC reader and RF reader ------------------------------------------------------------------

    private List<byte[]> reader(byte[] f, Session s) {
        String cmd = ascii(f, 4, 2);
        List<String> in = fields(f);
        switch (cmd) {
            case "T1":
                return List.of();
            case "T2":
                return List.of(kind == Kind.RF_READER
                        ? reply(f, "00", "0", "1", "1", RF_NAME, RF_VERSION, RF_SERIAL)
                        : reply(f, "00", "0", "1", "1", IC_NAME, IC_VERSION, IC_SERIAL, IC_METHODS, IC_TMS));
            case "T3":
                return List.of(reply(f, "00", MIK));
            case "P1":
            case "T5":
            case "L3":
                return List.of(reply(f, "00"));
            case "L1":
                return List.of(reply(f, "00", KEY_SERIAL));
            case "L2":      // signs the keys it was given
                return List.of(reply(f, "00", KEY_SERIAL, hash(String.join("", in), 512)));
            default:
                break;
        }
        if (kind != Kind.IC_READER) {
            return List.of(frame(bytes(NAK)));
        }
        switch (cmd) {
            case "S2":      // card inserted: a chip card (media 2)
                return List.of(readerFrame(cmd, (char) f[10], '2', "00"));
            case "S5":
            case "B5":
                s.cardRequest = f;
                return cardStep(s);
            case "U3":      // the application chosen
                s.appChosen = true;
                return cardStep(s);
            case "U4":      // the PIN block entered (empty for a cancelled entry)
                s.pinBlock = in.size() > 3 ? in.get(3).trim() : "";
                return cardStep(s);
            case "U6":
                return List.of(reply(f, "00", "", "", "", ""));
            case "U7":      // keyed-in card: its track
                return List.of(reply(f, "00", in.isEmpty() ? "" : in.get(0), ""));
            case "T6":
                return List.of(reply(f, "00", "1", now().substring(0, 14), "00", cardNo.substring(cardNo.length() - 10)));
            case "T7":
                return List.of(reply(f, "00", now().substring(2, 12)));
            case "S7":      // cash IC card: one account
                return List.of(reply(f, "00", "01", cardNo, "", ""));
            case "S8":
                return List.of(reply(f, "00", "01", "1" + cardNo.substring(0, 12)));
            case "S9":
                return List.of(reply(f, "00", "088", cardNo, String.format("%-30s", cardNo + "=" + expiry),
                        hash(cardNo + in, 132)));
            default:
                return List.of(frame(bytes(NAK)));
        }
    }

    /** The next step of a chip read: choose the application, enter the PIN, or the card data. */
    private List<byte[]> cardStep(Session s) {
        if (s.cardRequest == null) {
            return List.of(frame(bytes(NAK)));
        }
        if (apps.length > 1 && !s.appChosen) {
            StringBuilder list = new StringBuilder();
            for (int i = 0; i < apps.length; i++) {
                list.append(i == 0 ? "" : String.valueOf((char) RS)).append(i + 1).append(String.format("%-16.16s", apps[i]));
            }
            return List.of(readerFrame("U3", '0', '2', list.toString()));
        }
        if (pin != null && s.pinBlock == null) {
            return List.of(readerFrame("U4", '0', '2', "1", masked()));
        }
        byte[] req = s.cardRequest;
        String resp = pin == null || pin.equals(pinOf(s.pinBlock)) ? "00" : "X2";
        s.cardRequest = null;
        s.appChosen = false;
        s.pinBlock = null;
        String chip = String.format("%-88.88s", cardNo + "01" + expiry + ascii(req, 13, 30).replaceAll("\\D", ""))
                .replace(' ', '0');
        return List.of(readerFrame(ascii(req, 4, 2), (char) req[10], '2', resp, masked(), "",
                cardNo + "=" + expiry + "1010000000", "", expiry, "", "", "", "", "", chip, "0", ""));
    }

    // ---- sign pad -----------------------------------------------------------------------------------

    private List<byte[]> signPad(byte[] f, int cmd) {
        String keyed = pin != null ? pin : PAD_PIN;
        switch (cmd) {
            case 0xA1: {        // the pen points of the signature, one 6-byte report each
                List<byte[]> points = new ArrayList<>();
                if (reSign) {   // the re-enter report: 0xEE 0xEE in place of a point
                    reSign = false;
                    byte[] b = {STX, (byte) 0xB1, (byte) 0xEE, (byte) 0xEE, ETX, 0};
                    b[5] = lrc(b, 5);
                    return List.of(b);
                }
                for (int[] p : signature()) {
                    byte[] b = {STX, (byte) 0xB1, (byte) p[0], (byte) p[1], ETX, 0};
                    b[5] = lrc(b, 5);
                    points.add(b);
                }
                return points;
            }
            case 0xA2: {        // the signature image: 128x64, one bit a pixel, 1 = white
                byte[] image = new byte[1024];
                java.util.Arrays.fill(image, (byte) 0xFF);
                for (int[] p : signature()) {
                    for (int dx = 0; dx < 3; dx++) {
                        for (int dy = 0; dy < 3; dy++) {
                            int x = p[0] + dx, row = 63 - (p[1] + dy);
                            image[row * 16 + x / 8] &= (byte) ~(0x80 >> (x % 8));
                        }
                    }
                }
                byte[] b2 = frame(concat(bytes(0xB2), latin1("0000000000000000"), bytes(image.length >> 8, image.length), image));
                if (!slowSignature) {
                    return List.of(b2);
                }
                slowSignature = false;
                pause = true;
                return List.of(java.util.Arrays.copyOf(b2, 500), java.util.Arrays.copyOfRange(b2, 500, b2.length));
            }
            case 0xA3: {        // keyed input: the card number, cut to the length asked
                int max = Integer.parseInt(ascii(f, 5, 2).trim());
                String text = cardNo.substring(0, Math.min(max, cardNo.length()));
                return List.of(frame(concat(bytes(0xB3), latin1(String.format("%02d", text.length()) + text))));
            }
            case 0xA4:          // PIN entry: the plain PIN block of the keyed PIN
                return List.of(frame(concat(bytes(0xB4), latin1(String.format("%02d00", keyed.length()) + pinBlock(keyed)))));
            case 0xAA:
                return List.of(info(PAD_MODEL, PAD_VERSION, PAD_SERIAL));
            case 0xAC:
                return List.of(frame(bytes(0xBC)));
            case 0xE1: {        // buttons, service type, title 1, title 2, the buttons, timeout, beep, default answer
                String[] in = ascii(f, 4, f.length - 6).split(String.valueOf((char) FS), -1);
                if (in.length != 8) {
                    return List.of(frame(bytes(NAK)));
                }
                String answer = in[7].matches("[1-9]") && in[7].compareTo(in[0]) <= 0 ? in[7] : "1";
                return List.of(frame(concat(bytes(0xF1), latin1(in[0] + (char) FS + in[1] + (char) FS + answer))));
            }
            case 0xE2: {        // command, business number, terminal id, filler
                String[] in = ascii(f, 4, f.length - 6).split(String.valueOf((char) FS), -1);
                if (in.length != 4) {
                    return List.of(frame(bytes(NAK)));
                }
                String biz = in[1].trim(), term = in[2].trim();
                String result = biz.matches("\\d{10}") && !term.isEmpty() ? "00" : "01";
                return List.of(frame(concat(bytes(0xF2), latin1(String.join(String.valueOf((char) FS), "", result,
                        String.format("%-20s", biz), hash(biz + term, 16), String.format("%-10s", term), now().substring(8, 14),
                        in[0], in[3])))));
            }
            default:
                return List.of(frame(bytes(NAK)));
        }
    }

    /** The pen points: one per digit of the card number, across the pad. */
    private List<int[]> signature() {
        List<int[]> points = new ArrayList<>();
        String digits = cardNo.replaceAll("\\D", "");
        for (int i = 0; i < digits.length() && i < 16; i++) {
            points.add(new int[] {8 + i * 7, 12 + (digits.charAt(i) - '0') * 4});
        }
        return points;
    }

    /** The 121-byte info (BB): model 10, firmware 20, app 30, RF 30, serial 30, POS type 1. */
    private static byte[] info(String model, String version, String serial) {
        return frame(concat(bytes(0xBB), latin1(String.format("%-10.10s%-20.20s%-30.30s%-30.30s%-30.30s%s",
                model, version, version, version, serial, "1"))));
    }

    /** "0", the digit count in hex, the digits, 'F' up to 16 characters. */
    private static String pinBlock(String digits) {
        return String.format("0%X%s", digits.length(), digits) + "F".repeat(14 - digits.length());
    }

    /** The digits of a plain PIN block, or "" when it is not one. */
    private static String pinOf(String block) {
        if (block == null || block.length() != 16 || block.charAt(0) != '0') {
            return "";
        }
        int n = Character.digit(block.charAt(1), 16);
        return n < 0 || n > 14 ? "" : block.substring(2, 2 + n);
    }

    // ---- printer ------------------------------------------------------------------------------------

    /** Keeps what arrives; each GS r 1 starts a new print and is answered with status 0. */
    private void print(InputStream in, OutputStream out) throws IOException {
        ByteArrayOutputStream doc = null;
        int b1 = -1, b2 = -1;
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) {
            for (int i = 0; i < n; i++) {
                int b = buf[i] & 0xFF;
                if (b1 == 0x1D && b2 == 0x72 && b == 0x31) {
                    if (doc != null) {
                        trim(doc, 2);
                    }
                    doc = new ByteArrayOutputStream();
                    printed.add(doc);
                    out.write(0x00);
                    out.flush();
                } else if (doc != null) {
                    synchronized (printed) {
                        doc.write(b);
                    }
                }
                b1 = b2;
                b2 = b;
            }
            if (echo) {
                System.out.print(new String(buf, 0, n, EUC_KR).replaceAll("[\\x00-\\x09\\x0B-\\x1F]", ""));
                System.out.flush();
            }
        }
    }

    /** Drops the last n bytes (the start of a GS r 1 that was written to the previous print). */
    private void trim(ByteArrayOutputStream doc, int n) {
        synchronized (printed) {
            byte[] b = doc.toByteArray();
            doc.reset();
            doc.write(b, 0, Math.max(0, b.length - n));
        }
    }

    // ---- helpers ------------------------------------------------------------------------------------

    private String masked() {
        return cardNo.substring(0, 6) + "*".repeat(cardNo.length() - 10) + cardNo.substring(cardNo.length() - 4);
    }

    private static String now() {
        return LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss"));
    }

    /** n hex characters hashed from seed: what a device derives from the data it was given. */
    private static String hash(String seed, int n) {
        try {
            MessageDigest sha = MessageDigest.getInstance("SHA-256");
            StringBuilder sb = new StringBuilder();
            byte[] d = seed.getBytes(LATIN1);
            while (sb.length() < n) {
                d = sha.digest(d);
                for (byte b : d) {
                    sb.append(String.format("%02X", b));
                }
            }
            return sb.substring(0, n);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String ascii(byte[] b, int at, int len) {
        return at >= b.length ? "" : new String(b, at, Math.min(len, b.length - at), LATIN1);
    }

    private static byte[] latin1(String s) {
        return s.getBytes(LATIN1);
    }

    private static byte[] bytes(int... values) {
        byte[] b = new byte[values.length];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) values[i];
        }
        return b;
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (byte[] p : parts) {
            b.writeBytes(p);
        }
        return b.toByteArray();
    }
}
