/*
 * Part of the stand-in scanner (see FakeScanner), for the tests and the example:
 * the socket-path scanner's TCP part.
 * It is not the scanner maker's firmware: it was written from what this library sends and parses.
 */
package standin;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;

/**
 * The TCP part of the socket-path model that FakeScanner announces at --socket, port --socket-port,
 * speaking the framing written at the top of ScannerConnection (int32 command, int32 length,
 * payload; one answer per request). It checks the interface version and --password at RESERVE
 * and serves one reserving host at a time; SCAN puts --sheets sheets in the chute when it is
 * empty (numbered on from the sheets before) and READ feeds one sheet per SHEET_MILLIS, with the
 * back side when the scan asks for both sides. Sheet --jam K jams once (the sheet is lost);
 * sheet --multifeed K pauses once on a multifeed, when the scan has detection on, holding the
 * sheet until DISCARD drops it or the next SCAN feeds it. While the scanner is off it reads
 * requests and answers none.
 */
public final class SocketScanner {
    /** What INFO answers. */
    public static final int TOTAL_PAGES = 12345;
    public static final int ROLLER_COUNT = 678;
    public static final int WIFI_STRENGTH = 3;
    public static final int BATTERY_LEVEL = 80;
    public static final String FIRMWARE = "1.2.3";
    static final long SHEET_MILLIS = 200;
    private static final int RESERVE = 1, RELEASE = 2, STATUS = 3, INFO = 4, SCAN = 5, READ = 6,
            DISCARD = 7, STOP = 8;

    final FakeScanner f;
    private ServerSocket server;
    private Thread acceptor;
    private final List<Socket> clients = new ArrayList<>();
    private Socket owner;
    private final Deque<Integer> chute = new ArrayDeque<>();
    private int nextSheet = 1;
    private boolean scanning, jammed, held, jamDone, multifeedDone, bothSides, detectMultifeed;

    private SocketScanner(FakeScanner f) {
        this.f = f;
    }

    static SocketScanner start(FakeScanner f) {
        SocketScanner s = new SocketScanner(f);
        try {
            s.server = new ServerSocket();
            s.server.setReuseAddress(true);
            s.server.bind(new InetSocketAddress(InetAddress.getByName(f.socketIp), f.socketPort));
        } catch (IOException e) {
            throw new IllegalStateException("cannot listen on TCP " + f.socketIp + ":" + f.socketPort + ": " + e, e);
        }
        s.acceptor = new Thread(s::accept, "standin-tcp-" + f.socketIp);
        s.acceptor.setDaemon(true);
        s.acceptor.start();
        f.say("socket: TCP " + f.socketIp + ":" + f.socketPort + " (password " + f.password + ", "
                + f.sheets + " sheets a scan)");
        return s;
    }

    void stop() {
        try {
            server.close();
        } catch (IOException e) {
            // closing only
        }
        synchronized (clients) {
            for (Socket c : clients) {
                try {
                    c.close();
                } catch (IOException e) {
                    // closing only
                }
            }
        }
        try {
            acceptor.join(2000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void accept() {
        while (!server.isClosed()) {
            try {
                Socket c = server.accept();
                synchronized (clients) {
                    clients.add(c);
                }
                Thread t = new Thread(() -> serve(c), "standin-tcp-client");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket c) {
        String peer = c.getRemoteSocketAddress().toString().replaceFirst("^/", "");
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(c.getInputStream()));
             DataOutputStream out = new DataOutputStream(new BufferedOutputStream(c.getOutputStream()))) {
            while (true) {
                int command = in.readInt();
                byte[] payload = new byte[in.readInt()];
                in.readFully(payload);
                if (!f.isOn(f.socketIp)) {
                    f.say("socket: off, request " + command + " from " + peer + " not answered");
                    continue;
                }
                if (command == READ && scanning()) {
                    Thread.sleep(SHEET_MILLIS); // the sheet going through
                }
                byte[][] answer = answer(c, peer, command, ByteBuffer.wrap(payload));
                out.writeInt(answer[0][0]);
                out.writeInt(answer[1].length);
                out.write(answer[1]);
                out.flush();
            }
        } catch (IOException | InterruptedException e) {
            // the phone closed the connection
        } finally {
            synchronized (this) {
                if (owner == c) {
                    owner = null;
                }
            }
            synchronized (clients) {
                clients.remove(c);
            }
            f.say("socket: " + peer + " closed");
        }
    }

    private synchronized boolean scanning() {
        return scanning;
    }

    /** The answer to one request: {{command}, payload}. */
    private synchronized byte[][] answer(Socket c, String peer, int command, ByteBuffer p) throws IOException {
        if (command == RESERVE) {
            int version = p.getShort() & 0xFFFF;
            byte[] password = new byte[48];
            p.get(password);
            int result = owner != null && owner != c ? 1 : version != 0x0100 ? 3
                    : f.sock.needsPassword && !Arrays.equals(password, encode(f.password)) ? 2 : 0;
            if (result == 0) {
                owner = c;
            }
            f.say("socket: reserve from " + peer + ": " + new String[] {"ok", "occupied", "wrong password",
                    "interface version " + Integer.toHexString(version) + " not supported"}[result]);
            return result(RESERVE, result);
        }
        if (owner != c) {
            throw new IOException("not reserved"); // closes the connection
        }
        switch (command) {
            case RELEASE:
                owner = null;
                f.say("socket: released by " + peer);
                return result(RELEASE, 0);
            case STATUS:
                return new byte[][] {{STATUS}, status()};
            case INFO: {
                byte[] fw = FIRMWARE.getBytes(StandardCharsets.US_ASCII);
                ByteBuffer b = ByteBuffer.allocate(16 + fw.length);
                b.putInt(TOTAL_PAGES).putInt(ROLLER_COUNT).putInt(WIFI_STRENGTH).putInt(BATTERY_LEVEL).put(fw);
                f.say("socket: info");
                return new byte[][] {{INFO}, b.array()};
            }
            case SCAN: {
                int[] s = new int[14];
                for (int i = 0; i < s.length; i++) {
                    s[i] = p.getInt();
                }
                bothSides = s[0] == 3;
                detectMultifeed = s[7] == 1;
                if (chute.isEmpty()) {
                    for (int i = 0; i < f.sheets; i++) {
                        chute.add(nextSheet++);
                    }
                }
                f.say(String.format("socket: scan%s, side %d colour %d quality %d paper %d compression %d"
                                + " brightness %d feed %d multifeed %d blank %d bleed %d edoc %d return %d"
                                + " protection %d keep %d; chute %s", held ? " (resumed)" : "", s[0], s[1], s[2],
                        s[3], s[4], s[5], s[6], s[7], s[8], s[9], s[10], s[11], s[12], s[13], chute));
                held = false;
                jammed = false;
                scanning = true;
                return result(SCAN, 0);
            }
            case READ:
                return read();
            case DISCARD:
                if (!held) {
                    return result(DISCARD, 1);
                }
                held = false;
                f.say("socket: multifeed sheet " + chute.poll() + " discarded");
                return result(DISCARD, 0);
            case STOP:
                scanning = false;
                held = false;
                f.say("socket: stop; chute " + chute);
                return result(STOP, 0);
            default:
                throw new IOException("unknown command " + command);
        }
    }

    private byte[][] read() {
        if (!scanning) {
            return new byte[][] {{STATUS}, status()};
        }
        Integer sheet = chute.peek();
        if (sheet == null) {
            scanning = false;
            f.say("socket: chute empty, scan done");
            return new byte[][] {{STATUS}, status()};
        }
        if (sheet == f.jamSheet && !jamDone) {
            jamDone = true;
            jammed = true;
            scanning = false;
            chute.poll();
            f.say("socket: sheet " + sheet + " jammed");
            return new byte[][] {{STATUS}, status()};
        }
        if (sheet == f.multifeedSheet && detectMultifeed && !multifeedDone) {
            multifeedDone = true;
            held = true;
            scanning = false;
            f.say("socket: multifeed at sheet " + sheet + ", held");
            return new byte[][] {{STATUS}, status()};
        }
        chute.poll();
        byte[] front = Pages.jpeg(sheet, false);
        byte[] back = bothSides ? Pages.jpeg(sheet, true) : new byte[0];
        ByteBuffer b = ByteBuffer.allocate(12 + front.length + back.length);
        b.putInt(sheet).putInt(front.length).putInt(back.length).put(front).put(back);
        f.say("socket: page " + sheet + (bothSides ? " front and back" : " front"));
        return new byte[][] {{READ}, b.array()};
    }

    /** The 48-byte status record in the layout DeviceStatus reads. */
    private byte[] status() {
        byte[] a = new byte[48];
        if (!jammed) a[2] |= (byte) 0x80;  // ready
        if (jammed) a[3] |= 0x20;          // paper jam
        if (held) a[4] |= 0x20;            // multifeed
        if (scanning) a[19] |= (byte) 0x80;
        if (chute.isEmpty()) a[21] |= 0x08; // no paper
        byte[] serial = f.sock.serial.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(serial, 0, a, 24, Math.min(16, serial.length));
        return a;
    }

    private static byte[][] result(int command, int result) {
        return new byte[][] {{(byte) command}, ByteBuffer.allocate(4).putInt(result).array()};
    }

    /** The 48-byte password block, as AuthUtils.encodePassword makes it. */
    static byte[] encode(String password) {
        String key = "pFusCANsNapFiPfu";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < password.length() && i < 16; i++) {
            sb.append(password.charAt(i) + key.charAt(i) + 11);
        }
        return Arrays.copyOf(sb.toString().getBytes(StandardCharsets.US_ASCII), 48);
    }
}
