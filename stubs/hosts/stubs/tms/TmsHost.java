package stubs.tms;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Stand-in for the TMS host that lists update versions and sends update files; the real host
 * cannot be had. It is a plain loopback TCP server speaking the TMS framing the app's
 * classes/tms code uses: on connect it sends ENQ three times; each request frame
 * (STX | LEN(4) | body | ETX | CRC-16, high byte first) is checked - a wrong CRC, STX or ETX gets
 * NAK three times and the request is awaited again - and answered with one frame:
 *
 *   P0 (version list)  -> "00" and, for the product code asked, the program types (codes) and
 *                         versions of the files in the folder, newest first;
 *   P1 (block download)-> block n of the file asked (product, program type and the requested
 *                         version, or the newest when none is asked), 1024 bytes a block, 'Y'
 *                         while more follow.
 *
 * NAK three times from the app resends the last reply; ACK three times (the end of an exchange)
 * is answered with EOT three times; DLE three times ends the connection. An unknown file ends
 * the connection. The CRC is CRC-16/XMODEM (polynomial 0x1021, initial 0) over STX..ETX.
 *
 * The folder holds the files as <product code>_<program type>_<version>.<any extension>, for
 * example 1VA_VA_1150.apk (the app) or ABC_PT_0112.bin (an IC reader firmware). The app finds the
 * host through the library INI, CONFIG/TMS_SERVER_IP (default 127.0.0.1) and
 * CONFIG/TMS_SERVER_PORT (default 6001). To run it alone:
 *
 *     java stubs/hosts/stubs/tms/TmsHost.java <folder> [port]      (default 6001; 0 takes any free port)
 */
public final class TmsHost implements Closeable {

    public static final int DEFAULT_PORT = 6001;
    public static final int BLOCK_SIZE = 1024;

    private static final Charset EUC_KR = Charset.forName("EUC-KR");
    private static final byte STX = 0x02, ETX = 0x03, EOT = 0x04, ENQ = 0x05, ACK = 0x06,
            DLE = 0x10, NAK = 0x15, FS = 0x1C, RS = 0x1E;

    private final ServerSocket server;
    private final File folder;
    private final List<String> log = Collections.synchronizedList(new ArrayList<>());
    private volatile String corruptNext = null;
    private Thread acceptor;

    public TmsHost(int port, File folder) throws IOException {
        this.folder = folder;
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
    }

    public int getPort() {
        return server.getLocalPort();
    }

    /** What the host saw, in order: "P0 <product>", "P1 <file> <block>/<total>", "NAK", "bad request". */
    public List<String> log() {
        synchronized (log) {
            return new ArrayList<>(log);
        }
    }

    /** The next "P0" or "P1" reply goes out once with a wrong CRC (the resend after the NAK is right). */
    public void corruptNext(String type) {
        corruptNext = type;
    }

    public synchronized void start() {
        if (acceptor != null) return;
        acceptor = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket s = server.accept();
                    Thread t = new Thread(() -> serve(s), "TmsHost-" + s.getPort());
                    t.setDaemon(true);
                    t.start();
                } catch (IOException e) {
                    // closed
                }
            }
        }, "TmsHost");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    @Override
    public void close() throws IOException {
        server.close();
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.out.println("usage: TmsHost <folder> [port]");
            return;
        }
        TmsHost host = new TmsHost(args.length > 1 ? Integer.parseInt(args[1]) : DEFAULT_PORT, new File(args[0]));
        host.start();
        System.out.println("TmsHost (TMS host stand-in) serving " + args[0] + " on 127.0.0.1:" + host.getPort());
        host.acceptor.join();
    }

    /** One connection: ENQ, then requests and control bytes until DLE or the app closes. */
    private void serve(Socket s) {
        try (s) {
            s.setTcpNoDelay(true);
            s.setSoTimeout(30_000);
            DataInputStream in = new DataInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            send(out, control(ENQ));
            byte[] lastReply = null;
            while (true) {
                byte[] msg = readMessage(in);
                if (msg == null || msg[0] == DLE) {
                    return;
                }
                if (msg[0] == NAK) {
                    note("NAK");
                    if (lastReply != null) send(out, lastReply);
                } else if (msg[0] == ACK) {
                    send(out, control(EOT));
                } else if (msg[0] != STX || msg[msg.length - 3] != ETX || crc(msg, msg.length - 2) != crcOf(msg)) {
                    note("bad request");
                    send(out, control(NAK));
                } else {
                    lastReply = answer(msg);
                    if (lastReply == null) {
                        return;
                    }
                    byte[] frame = lastReply;
                    if (ascii(msg, 5, 2).equals(corruptNext)) {
                        corruptNext = null;
                        frame = frame.clone();
                        frame[frame.length - 1] ^= 0x5A;
                    }
                    send(out, frame);
                }
            }
        } catch (IOException | RuntimeException e) {
            // the app closed the connection
        }
    }

    /** A control triple (its first byte is read, the two repeats follow) or a whole frame by LEN. */
    private static byte[] readMessage(DataInputStream in) throws IOException {
        int first = in.read();
        if (first < 0) return null;
        if (first != STX) {
            byte[] c = new byte[3];
            c[0] = (byte) first;
            in.readFully(c, 1, 2);
            return c;
        }
        byte[] len = new byte[4];
        in.readFully(len);
        int body = Integer.parseInt(new String(len, StandardCharsets.US_ASCII));
        byte[] frame = new byte[1 + 4 + body + 1 + 2];
        frame[0] = STX;
        System.arraycopy(len, 0, frame, 1, 4);
        in.readFully(frame, 5, frame.length - 5);
        return frame;
    }

    /** The reply frame for a checked request, or null when the host has nothing to send. */
    private byte[] answer(byte[] req) {
        String type = ascii(req, 5, 2);
        String product = ascii(req, 45, 3).trim();
        if (type.equals("P0")) {
            note("P0 " + product);
            return versionList(req, product);
        }
        if (type.equals("P1")) {
            return block(req, product);
        }
        return null;
    }

    /** P0 reply: request header | FS "00" FS message FS codes FS versions FS trailer. */
    private byte[] versionList(byte[] req, String product) {
        List<String[]> files = files(product, null);
        String codes = files.stream().map(f -> f[1]).collect(Collectors.joining(String.valueOf((char) RS)));
        String versions = files.stream().map(f -> f[2]).collect(Collectors.joining(String.valueOf((char) RS)));
        Frame f = new Frame(req, 44);
        f.put(FS).put("00").put(FS).put("\uc815\uc0c1").put(FS).put(codes).put(FS).put(versions).put(FS);
        // A spare character: the app trims three characters from the decoded end, and two CRC
        // bytes may decode as one character.
        f.put("00 ");
        return f.done();
    }

    /**
     * P1 reply: request header up to 30 | total(7) | block(7) | FS | 'Y'/'N' | FS | "00" | FS |
     * product, program type and version | FS | file name | FS | data.
     */
    private byte[] block(byte[] req, String product) {
        String programType = ascii(req, 48, 2);
        int fs1 = indexOf(req, FS, 50);
        String requested = ascii(req, fs1 + 1, req.length - 3 - (fs1 + 1)).trim();
        List<String[]> files = files(product, programType);
        String[] file = files.stream()
                .filter(f -> requested.isEmpty() || f[2].equals(requested))
                .findFirst().orElse(null);
        if (file == null) {
            note("P1 " + product + programType + " " + requested + " not found");
            return null;
        }
        byte[] data;
        try {
            data = Files.readAllBytes(new File(folder, file[0]).toPath());
        } catch (IOException e) {
            return null;
        }
        int total = Math.max(1, (data.length + BLOCK_SIZE - 1) / BLOCK_SIZE);
        int current = Integer.parseInt(ascii(req, 37, 7));
        if (current < 1 || current > total) {
            return null;
        }
        note("P1 " + file[0] + " " + current + "/" + total);
        byte[] part = Arrays.copyOfRange(data, (current - 1) * BLOCK_SIZE, Math.min(data.length, current * BLOCK_SIZE));
        Frame f = new Frame(req, 30);
        f.put(String.format("%07d%07d", total, current)).put(FS).put(current < total ? "Y" : "N").put(FS)
                .put("00").put(FS).put(product + programType + file[2]).put(FS).put(file[0]).put(FS).put(part);
        return f.done();
    }

    /** Files of the product (and program type, if given) as {name, type, version}, newest first. */
    private List<String[]> files(String product, String programType) {
        String[] names = folder.list();
        List<String[]> list = new ArrayList<>();
        for (String name : names == null ? new String[0] : names) {
            String base = name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name;
            String[] p = base.split("_");
            if (p.length == 3 && p[0].equals(product) && (programType == null || p[1].equals(programType))) {
                list.add(new String[]{name, p[1], p[2]});
            }
        }
        list.sort(Comparator.comparing((String[] f) -> f[2].length()).thenComparing(f -> f[2]).reversed());
        return list;
    }

    /** A reply frame: STX, LEN, the request's bytes 5..from, then the fields; done() adds ETX and CRC. */
    private static final class Frame {
        private final java.io.ByteArrayOutputStream b = new java.io.ByteArrayOutputStream();

        Frame(byte[] req, int from) {
            b.write(STX);
            b.write('#');
            b.write('#');
            b.write('#');
            b.write('#');
            b.write(req, 5, from - 5);
        }

        Frame put(byte c) {
            b.write(c);
            return this;
        }

        Frame put(String s) {
            return put(s.getBytes(EUC_KR));
        }

        Frame put(byte[] bytes) {
            b.write(bytes, 0, bytes.length);
            return this;
        }

        byte[] done() {
            b.write(ETX);
            b.write(0);
            b.write(0);
            byte[] frame = b.toByteArray();
            byte[] len = String.format("%04d", frame.length - 8).getBytes(StandardCharsets.US_ASCII);
            System.arraycopy(len, 0, frame, 1, 4);
            int crc = crc(frame, frame.length - 2);
            frame[frame.length - 2] = (byte) (crc >> 8);
            frame[frame.length - 1] = (byte) crc;
            return frame;
        }
    }

    /** CRC-16/XMODEM: polynomial 0x1021, initial 0, no reflection, no final XOR. */
    static int crc(byte[] buf, int len) {
        int crc = 0;
        for (int i = 0; i < len; i++) {
            crc ^= (buf[i] & 0xFF) << 8;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 0x8000) != 0 ? ((crc << 1) ^ 0x1021) & 0xFFFF : (crc << 1) & 0xFFFF;
            }
        }
        return crc;
    }

    private static int crcOf(byte[] frame) {
        return ((frame[frame.length - 2] & 0xFF) << 8) | (frame[frame.length - 1] & 0xFF);
    }

    private void note(String event) {
        log.add(event);
        System.out.println("TmsHost: " + event);
    }

    private static byte[] control(byte c) {
        return new byte[]{c, c, c};
    }

    private static void send(OutputStream out, byte[] bytes) throws IOException {
        out.write(bytes);
        out.flush();
    }

    private static int indexOf(byte[] b, byte c, int from) {
        for (int i = from; i < b.length; i++) {
            if (b[i] == c) return i;
        }
        return -1;
    }

    private static String ascii(byte[] b, int off, int len) {
        return new String(b, off, len, StandardCharsets.US_ASCII);
    }
}
