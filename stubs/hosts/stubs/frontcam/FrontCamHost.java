package stubs.frontcam;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the Toss front camera (the face-pay camera on the LAN) that the app onboards, health
 * checks, mirrors to and asks for face pay; the device cannot be had. It is a plain loopback TCP
 * server on 127.0.0.1:9000, the port TossFrontCamUtil uses, answering one 1000-byte message per
 * connection with a well-formed 1000-byte reply computed from that request, at the offsets
 * TossFrontCamUtil reads: the request's message id, store code and business number come back in
 * the header, and
 *   PING -> PONG  0000, OS / app / firmware version, this camera's serial number, public key "1";
 *   CALL -> ECHO  0000;
 *   FPRQ -> FPRS  8000 (in progress) about every second on the same connection until the customer
 *                 has shown a face (faceMillis after the request), then 0000 with a TossPayToken
 *                 made from the request ("TOSSPAY" + store code 5 + amount 12); a RERQ arriving
 *                 meanwhile makes it answer 3001 (a new request came in), as the device does;
 *   RERQ -> RERS  0000;
 *   other -> ERRR 4000.
 * It checks no face, key or payment; it renders no mirrored screen (SDL's stand-in does not
 * connect to it) and it does not advertise itself by mDNS: under Robolectric a test delivers the
 * camera's NSD record (SERVICE_TYPE, TXT SerialNumber, host 127.0.0.1). Text is EUC-KR; this file
 * is ASCII (Hangul as unicode escapes) so that it runs as a single source file under any locale:
 *
 *     java stubs/hosts/stubs/frontcam/FrontCamHost.java [serial] [faceMillis]
 *                                        (defaults FC0000000001 and 3000)
 */
public final class FrontCamHost implements Closeable {

    public static final int PORT = 9000;
    /** The NSD service type NsdHelper browses for; the TXT attribute SerialNumber names the camera. */
    public static final String SERVICE_TYPE = "_toss-screencast._tcp.";

    private static final Charset EUC_KR = Charset.forName("EUC-KR");
    private static final int SIZE = 1000;
    /** Frames on one connection are at least this far apart: the app reads a frame until 10 ms of silence. */
    private static final long FRAME_GAP_MS = 50;

    private static final String OK = "\uc131\uacf5";
    private static final String NEW_REQUEST = "\uc0c8\ub85c\uc6b4 \uc694\uccad\uc774 \ub4e4\uc5b4\uc654\uc5b4\uc694.";
    private static final String IN_PROGRESS = "\ud398\uc774\uc2a4 \ud398\uc774\uac00 \uc9c4\ud589 \uc911\uc774\uc5d0\uc694. "
            + "\uc7a0\uc2dc\ub9cc \uae30\ub2e4\ub824\uc8fc\uc138\uc694.";
    private static final String BAD_REQUEST = "\uc798\ubabb\ub41c \uc694\uccad\uc774\uc5d0\uc694. (4000)";

    private final String serialNumber;
    private final long faceMillis;
    private final ServerSocket server;
    private final Set<Socket> open = ConcurrentHashMap.newKeySet();
    private final List<String> received = new ArrayList<>();
    private final Object cancel = new Object();
    private int cancels;
    private Thread acceptor;

    /** A camera with this serial number; a customer shows a face faceMillis after each FPRQ. */
    public FrontCamHost(String serialNumber, long faceMillis) throws IOException {
        this.serialNumber = serialNumber;
        this.faceMillis = faceMillis;
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT));
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    /** The message types received so far, in order. */
    public List<String> received() {
        synchronized (received) {
            return new ArrayList<>(received);
        }
    }

    public synchronized FrontCamHost start() {
        if (acceptor == null) {
            acceptor = new Thread(() -> {
                while (!server.isClosed()) {
                    try {
                        Socket s = server.accept();
                        Thread t = new Thread(() -> serve(s), "FrontCamHost-" + s.getPort());
                        t.setDaemon(true);
                        t.start();
                    } catch (IOException e) {
                        // closed
                    }
                }
            }, "FrontCamHost");
            acceptor.setDaemon(true);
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

    public static void main(String[] args) throws Exception {
        FrontCamHost host = new FrontCamHost(args.length > 0 ? args[0] : "FC0000000001",
                args.length > 1 ? Long.parseLong(args[1]) : 3000).start();
        System.out.println("FrontCamHost (front camera stand-in, S/N " + host.serialNumber
                + ") listening on 127.0.0.1:" + PORT);
        host.acceptor.join();
    }

    /** One request per connection; an FPRQ keeps it for its 8000 replies and the final answer. */
    private void serve(Socket s) {
        open.add(s);
        try (s) {
            s.setSoTimeout(30_000);
            byte[] req = new byte[SIZE];
            new DataInputStream(s.getInputStream()).readFully(req);
            String type = text(req, 45, 4);
            synchronized (received) {
                received.add(type);
            }
            System.out.println("FrontCamHost: " + type + " store " + text(req, 49, 12).trim()
                    + " business " + text(req, 61, 10).trim());
            OutputStream out = s.getOutputStream();
            switch (type) {
                case "PING":
                    out.write(reply(req, "PONG", "0000", OK, String.format("%-12s%-12s%-12s%-20s%s",
                            "Android 11", "1.0.0", "FW-1.0.0", serialNumber, "1")));
                    break;
                case "CALL":
                    out.write(reply(req, "ECHO", "0000", OK, ""));
                    break;
                case "FPRQ":
                    facePay(req, out);
                    break;
                case "RERQ":
                    synchronized (cancel) {
                        cancels++;
                        cancel.notifyAll();
                    }
                    out.write(reply(req, "RERS", "0000", "", ""));
                    break;
                default:
                    out.write(reply(req, "ERRR", "4000", BAD_REQUEST, ""));
                    break;
            }
            out.flush();
        } catch (IOException | RuntimeException | InterruptedException e) {
            System.out.println("FrontCamHost: connection dropped: " + e);
        } finally {
            open.remove(s);
        }
    }

    /** 8000 about every second until the face is shown (0000 + token) or a RERQ came (3001). */
    private void facePay(byte[] req, OutputStream out) throws IOException, InterruptedException {
        String store = String.format("%-5.5s", text(req, 49, 12).trim());
        String token = "TOSSPAY" + store + text(req, 300, 12);
        long due = System.currentTimeMillis() + faceMillis;
        int cancelsBefore;
        synchronized (cancel) {
            cancelsBefore = cancels;
        }
        long last = send(out, reply(req, "FPRS", "8000", IN_PROGRESS, ""), 0);
        while (true) {
            boolean cancelled;
            synchronized (cancel) {
                long wait = Math.min(1000, due - System.currentTimeMillis());
                if (cancels == cancelsBefore && wait > 0) {
                    cancel.wait(wait);
                }
                cancelled = cancels != cancelsBefore;
            }
            if (cancelled) {
                send(out, reply(req, "FPRS", "3001", NEW_REQUEST, ""), last);
                return;
            }
            if (System.currentTimeMillis() >= due) {
                send(out, reply(req, "FPRS", "0000", OK, String.format("%-12s%-24s", text(req, 300, 12), token)), last);
                return;
            }
            last = send(out, reply(req, "FPRS", "8000", IN_PROGRESS, ""), last);
        }
    }

    /** Writes one frame in one write, no sooner than FRAME_GAP_MS after the previous one. */
    private static long send(OutputStream out, byte[] frame, long last) throws IOException, InterruptedException {
        long gap = last + FRAME_GAP_MS - System.currentTimeMillis();
        if (gap > 0) {
            Thread.sleep(gap);
        }
        out.write(frame);
        out.flush();
        return System.currentTimeMillis();
    }

    /**
     * The 1000-byte reply: size, service, version, the request's message id, type, the request's
     * store code and business number, response code, message (200), reserve (25), data (700).
     */
    private static byte[] reply(byte[] req, String type, String code, String message, String data) {
        byte[] b = new byte[SIZE];
        Arrays.fill(b, (byte) ' ');
        put(b, 0, "1000", 4);
        put(b, 4, "FACEPAY", 10);
        put(b, 14, "241001", 6);
        System.arraycopy(req, 20, b, 20, 25);
        put(b, 45, type, 4);
        System.arraycopy(req, 49, b, 49, 22);
        put(b, 71, code, 4);
        put(b, 75, message, 200);
        put(b, 300, data, 700);
        return b;
    }

    private static void put(byte[] b, int at, String s, int width) {
        byte[] v = s.getBytes(EUC_KR);
        System.arraycopy(v, 0, b, at, Math.min(v.length, width));
    }

    private static String text(byte[] b, int at, int len) {
        return new String(b, at, len, EUC_KR);
    }
}
