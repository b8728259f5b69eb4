/*
 * A stand-in for the real scanners, for the tests and the example. It answers on this machine
 * only, on loopback addresses (127.x): two scanners, an iX2500 (HTTPS web API, IrisScanner) and
 * a socket-path model (SocketScanner), both found through UDP discovery on port 52217. It is not
 * the scanner maker's firmware: it was written from what this library sends and parses.
 *
 * Run: java standin.FakeScanner [options], then type commands on stdin (see HELP below).
 * Tests: FakeScanner f = FakeScanner.start("--sheets", "2"); ... f.command("button scan"); ...
 * f.log(); f.stop();
 */
package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public final class FakeScanner {
    /** UDP port the scanners listen on for search and keep-alive requests. */
    public static final int DISCOVERY_PORT = 52217;
    /** UDP port on the phone that receives trigger datagrams. */
    public static final int TRIGGER_PORT = 55265;
    /** Key codes as DeviceFinder / PFUSSDevice.getDeviceType know them (all map to 4150). */
    public static final int KEY_WIFI_SCANNER = 0x56454E53;       // 1447382611
    public static final int KEY_IX1500_AND_IX1600 = 0x73734E52;  // 1936936530
    /** Trigger key (TriggerData.keyInfo). */
    public static final int TRIGGER_KEY = 0x56454E53;

    static final String HELP = String.join("\n",
            "commands:",
            "  off <ip|ix2500|socket>   that scanner stops answering (UDP, HTTPS, TCP)",
            "  on <ip|ix2500|socket>    it answers again",
            "  button scan|end|cancel|long   a button press, shown in the next hardware status",
            "  notify <command>         one 68-byte trigger datagram to --phone:55265",
            "  load <n>                 put n sheets in the chute (after those already fed)",
            "  clear                    remove a jammed sheet (clears the jam state)",
            "  adf open|close           open or close the feeder cover",
            "  set <field> <value>      set a public field of the iX2500 (see state)",
            "  state                    print the iX2500's state",
            "  help | quit");

    // options
    public String phone = "127.0.0.1";
    public String broadcast = "127.0.0.255";
    public String password = "0000";
    public String ix2500 = "127.0.0.2";
    public String socketIp = "127.0.0.3";
    public int socketPort = 53220;
    public int irisPort = 443;
    public int sheets = 3;
    public int multifeedSheet = 0;
    public int jamSheet = 0;
    public boolean duplex = false;

    /** The two scanners' discovery identities. */
    public final Model ix = new Model("iX2500", "iX2500-standin", "ScanSnap iX2500", 0x00,
            KEY_WIFI_SCANNER, new byte[] {0x02, 0x00, 0x00, 0x25, 0x00, 0x01}, "IX25000001", 0x40, false);
    public final Model sock = new Model("iX1600", "iX1600-standin", "ScanSnap iX1600", 0x30,
            KEY_IX1500_AND_IX1600, new byte[] {0x02, 0x00, 0x00, 0x16, 0x00, 0x01}, "IX16000001", 0x00, true);

    public IrisScanner iris;
    public SocketScanner socketPart;

    private DatagramSocket broadcastSocket;
    private final List<Thread> threads = new ArrayList<>();
    private final List<String> lines = new ArrayList<>();
    private volatile boolean stopped;

    /** One announced scanner. */
    public static final class Model {
        public final String label;
        public final String hostName;
        public final String product;
        public final int hostType;
        public final int keyCode;
        public final byte[] mac;
        public final String serial;
        public final int firmFlags;
        public final boolean needsPassword;
        public String ip;
        public int port1;
        public volatile boolean on = true;
        DatagramSocket socket;

        Model(String label, String hostName, String product, int hostType, int keyCode, byte[] mac,
              String serial, int firmFlags, boolean needsPassword) {
            this.label = label;
            this.hostName = hostName;
            this.product = product;
            this.hostType = hostType;
            this.keyCode = keyCode;
            this.mac = mac;
            this.serial = serial;
            this.firmFlags = firmFlags;
            this.needsPassword = needsPassword;
        }

        public String macString() {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < 6; i++) {
                sb.append(i == 0 ? "" : ":").append(String.format("%02X", mac[i] & 0xFF));
            }
            return sb.toString();
        }
    }

    public static void main(String[] args) throws IOException {
        FakeScanner f = start(args);
        f.say("type 'help' for the commands; EOF or 'quit' stops");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while (!f.stopped && (line = in.readLine()) != null) {
            if (line.trim().equals("quit")) {
                break;
            }
            f.command(line);
        }
        f.stop();
    }

    /** Parses the options, opens every socket and server, and returns the running stand-in. */
    public static FakeScanner start(String... args) {
        FakeScanner f = new FakeScanner();
        f.parse(args);
        try {
            f.open();
        } catch (RuntimeException e) {
            f.stop();
            throw e;
        }
        return f;
    }

    private void parse(String[] args) {
        for (int i = 0; i < args.length; i++) {
            String a = args[i];
            switch (a) {
                case "--duplex":
                    duplex = true;
                    continue;
                case "--phone": phone = value(args, ++i, a); break;
                case "--broadcast": broadcast = value(args, ++i, a); break;
                case "--password": password = value(args, ++i, a); break;
                case "--ix2500": ix2500 = value(args, ++i, a); break;
                case "--socket": socketIp = value(args, ++i, a); break;
                case "--socket-port": socketPort = Integer.parseInt(value(args, ++i, a)); break;
                case "--iris-port": irisPort = Integer.parseInt(value(args, ++i, a)); break;
                case "--sheets": sheets = Integer.parseInt(value(args, ++i, a)); break;
                case "--multifeed": multifeedSheet = Integer.parseInt(value(args, ++i, a)); break;
                case "--jam": jamSheet = Integer.parseInt(value(args, ++i, a)); break;
                default:
                    throw new IllegalArgumentException("unknown option " + a);
            }
        }
        for (String addr : new String[] {phone, ix2500, socketIp}) {
            loopbackOnly(addr);
        }
        if (!"none".equals(broadcast)) {
            loopbackOnly(broadcast);
        }
        ix.ip = ix2500;
        ix.port1 = 0;
        sock.ip = socketIp;
        sock.port1 = socketPort;
    }

    private static String value(String[] args, int i, String option) {
        if (i >= args.length) {
            throw new IllegalArgumentException(option + " needs a value");
        }
        return args[i];
    }

    private static void loopbackOnly(String addr) {
        if (!addr.matches("127\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}")) {
            throw new IllegalArgumentException("only 127.x addresses are allowed: " + addr);
        }
    }

    private void open() {
        ix.socket = bind(ix2500);
        sock.socket = bind(socketIp);
        listen(ix.socket, ix);
        listen(sock.socket, sock);
        if (!"none".equals(broadcast)) {
            broadcastSocket = bind(broadcast);
            listen(broadcastSocket, null);
        }
        say("discovery: UDP " + DISCOVERY_PORT + " on " + ix2500 + " (" + ix.product + ", " + ix.macString()
                + "), " + socketIp + " (" + sock.product + ", " + sock.macString() + ")"
                + ("none".equals(broadcast) ? "" : " and " + broadcast + " (both)"));
        iris = IrisScanner.start(this);
        socketPart = SocketScanner.start(this);
    }

    private DatagramSocket bind(String addr) {
        try {
            DatagramSocket s = new DatagramSocket(null);
            s.setReuseAddress(true);
            s.bind(new InetSocketAddress(InetAddress.getByName(addr), DISCOVERY_PORT));
            return s;
        } catch (IOException e) {
            throw new IllegalStateException("cannot bind UDP " + addr + ":" + DISCOVERY_PORT + ": " + e, e);
        }
    }

    private void listen(DatagramSocket s, Model only) {
        Thread t = new Thread(() -> {
            byte[] buf = new byte[512];
            while (!s.isClosed()) {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                try {
                    s.receive(p);
                } catch (IOException e) {
                    break;
                }
                try {
                    onRequest(p, only);
                } catch (RuntimeException e) {
                    say("discovery: error " + e);
                }
            }
        }, "standin-udp-" + s.getLocalAddress().getHostAddress());
        t.setDaemon(true);
        threads.add(t);
        t.start();
    }

    /** A search (int at 4 == 0) or keep-alive (== 1) request, laid out as DeviceFinder.buildPacket. */
    private void onRequest(DatagramPacket p, Model only) {
        if (p.getLength() < 8) {
            return;
        }
        ByteBuffer in = ByteBuffer.wrap(p.getData(), p.getOffset(), p.getLength());
        int key = in.getInt();
        int kind = in.getInt();
        if (kind != 0 && kind != 1) {
            return;
        }
        String what = kind == 0 ? "search" : "keep-alive";
        StringBuilder answered = new StringBuilder();
        for (Model m : only == null ? new Model[] {ix, sock} : new Model[] {only}) {
            if (m.keyCode != key) {
                continue; // each model answers its own family's key only
            }
            if (!m.on) {
                answered.append(" ").append(m.label).append(" is off");
                continue;
            }
            byte[] reply = kind == 0 ? searchReply(m) : keepAliveReply(m);
            try {
                m.socket.send(new DatagramPacket(reply, reply.length, p.getSocketAddress()));
                answered.append(" ").append(m.label).append(" replied from ").append(m.ip);
            } catch (IOException e) {
                answered.append(" ").append(m.label).append(" send failed: ").append(e.getMessage());
            }
        }
        if (answered.length() > 0) {
            say(String.format("discovery: %s from %s key 0x%08X:%s", what,
                    p.getSocketAddress().toString().replaceFirst("^/", ""), key, answered));
        }
    }

    /** The 148-byte search reply in the layout DeviceFinder.parseSearchResponse reads. */
    byte[] searchReply(Model m) {
        ByteBuffer b = ByteBuffer.allocate(148);
        b.putInt(m.keyCode);                          // 0 key code
        b.putShort((short) 0x0001);                   // 4 command: search reply
        b.putShort((short) 0);                        // 6 status: ok
        b.putShort((short) 0x0100);                   // 8 interface version
        b.putShort((short) m.hostType);               // 10 host type (0x00 iX2500, 0x30 scanner)
        b.putInt(m.needsPassword ? 1 : 0);            // 12 password word
        b.put(ipBytes(m.ip));                         // 16 IPv4
        b.putInt(m.port1);                            // 20 port1
        b.putInt(0);                                  // 24 port2
        b.put(m.mac).put(new byte[2]);                // 28 MAC (8 bytes)
        b.put((byte) 0);                              // 36 action mode (< 0x80: no RED; 0x20 clear: cached)
        b.put((byte) 0);                              // 37 scanner status
        b.putShort((short) 0);                        // 38 occupied status
        b.put(fixed(m.hostName, 64, (byte) 0));       // 40 host name
        b.put(fixed(m.product, 16, (byte) ' '));      // 104 product name, space padded
        b.put(new byte[12]);                          // 120, 124 skipped
        b.put(fixed(m.serial, 12, (byte) 0));         // 132 serial
        boolean occupied = m == ix && iris != null && iris.sessionOpen();
        b.putShort((short) (occupied ? 1 : 0));       // 144 occupied state
        b.put((byte) 0);                              // 146 profile flags
        b.put((byte) m.firmFlags);                    // 147 firm flags (0x40 force-updated)
        return b.array();
    }

    /** The keep-alive reply that DeviceFinder.isKeepAliveResponse accepts. */
    byte[] keepAliveReply(Model m) {
        ByteBuffer b = ByteBuffer.allocate(40);
        b.putInt(m.keyCode);
        b.putShort((short) 0x8001);
        b.putShort((short) 0);       // result ok
        b.putShort((short) 0x0100);  // version; byte 36 (status) stays 0
        return b.array();
    }

    static byte[] ipBytes(String ip) {
        String[] parts = ip.split("\\.");
        byte[] out = new byte[4];
        for (int i = 0; i < 4; i++) {
            out[i] = (byte) Integer.parseInt(parts[i]);
        }
        return out;
    }

    private static byte[] fixed(String s, int len, byte pad) {
        byte[] out = new byte[len];
        java.util.Arrays.fill(out, pad);
        byte[] src = s.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(src, 0, out, 0, Math.min(len, src.length));
        return out;
    }

    /** Sends one 68-byte trigger datagram, laid out as DeviceTriggerManager.parseTrigger reads it. */
    void sendTrigger(int command) {
        byte[] localId = new byte[16];
        String id = iris == null ? null : iris.lastLocalId();
        if (id != null && id.matches("[0-9A-Fa-f]{32}")) {
            for (int i = 0; i < 16; i++) {
                localId[i] = (byte) Integer.parseInt(id.substring(2 * i, 2 * i + 2), 16);
            }
        } else {
            id = null;
        }
        ByteBuffer b = ByteBuffer.allocate(68);
        b.putInt(68);                     // 0 total length
        b.putInt(TRIGGER_KEY);            // 4 key
        b.putInt(command);                // 8 command
        b.put(new byte[4]);               // 12 prefix
        b.put((byte) 0);                  // 16 status
        b.put(new byte[3]);               // 17 skipped
        b.put(ipBytes(ix.ip));            // 20 scanner IPv4
        b.put(ix.mac).put(new byte[2]);   // 24 scanner MAC
        b.put(new byte[16]);              // 32 skipped
        b.put(new byte[4]);               // 48 skipped
        b.put(localId);                   // 52 local id
        byte[] data = b.array();
        try {
            ix.socket.send(new DatagramPacket(data, data.length, InetAddress.getByName(phone), TRIGGER_PORT));
            say("notify: trigger " + command + " (" + triggerName(command) + ") " + data.length + " bytes from "
                    + ix.ip + " to " + phone + ":" + TRIGGER_PORT + ", local id " + (id == null ? "zeros" : id.toUpperCase()));
        } catch (IOException e) {
            say("notify: send failed: " + e.getMessage());
        }
    }

    private static String triggerName(int c) {
        switch (c) {
            case 1: return "scan";
            case 2: return "scan end";
            case 3: return "cancel";
            case 16: return "release normal / power off";
            case 17: return "release enforce";
            case 18: return "release order";
            case 32: return "scan timeout";
            case 33: return "connect";
            case 34: return "battery save";
            case 35: return "host id registration";
            case 48: return "profile update";
            default: return "unknown";
        }
    }

    /** Runs one command line, as typed on stdin. */
    public void command(String line) {
        String[] w = line.trim().split("\\s+");
        if (w.length == 0 || w[0].isEmpty()) {
            return;
        }
        try {
            switch (w[0]) {
                case "off":
                case "on": {
                    Model m = model(arg(w, 1));
                    boolean on = w[0].equals("on");
                    m.on = on;
                    if (m == ix && iris != null) {
                        iris.setReachable(on);
                    }
                    say(m.label + " at " + m.ip + " is " + (on ? "on" : "off"));
                    break;
                }
                case "button":
                    iris.press(arg(w, 1));
                    break;
                case "notify":
                    sendTrigger(Integer.parseInt(arg(w, 1)));
                    break;
                case "load":
                    iris.load(Integer.parseInt(arg(w, 1)));
                    break;
                case "clear":
                    iris.clearJam();
                    break;
                case "adf":
                    iris.setAdfOpen(arg(w, 1).equals("open"));
                    break;
                case "set":
                    iris.set(arg(w, 1), arg(w, 2));
                    break;
                case "state":
                    say(iris.state());
                    break;
                case "help":
                    for (String h : HELP.split("\n")) {
                        say(h);
                    }
                    break;
                case "quit":
                    stop();
                    break;
                default:
                    say("? unknown command: " + line.trim() + " (try 'help')");
            }
        } catch (RuntimeException e) {
            say("? " + line.trim() + ": " + e.getMessage());
        }
    }

    private static String arg(String[] w, int i) {
        if (i >= w.length) {
            throw new IllegalArgumentException("missing argument");
        }
        return w[i];
    }

    private Model model(String which) {
        if (which.equals(ix.ip) || which.equalsIgnoreCase("ix2500")) {
            return ix;
        }
        if (which.equals(sock.ip) || which.equalsIgnoreCase("socket")) {
            return sock;
        }
        throw new IllegalArgumentException("no scanner at " + which);
    }

    /** Whether the scanner at that address is answering (for the socket part too). */
    public boolean isOn(String ip) {
        if (ip.equals(ix.ip)) {
            return ix.on;
        }
        if (ip.equals(sock.ip)) {
            return sock.on;
        }
        return false;
    }

    /** Prints one line on stdout and keeps it in the log. */
    public void say(String line) {
        synchronized (lines) {
            lines.add(line);
            lines.notifyAll();
        }
        System.out.println("[standin] " + line);
        System.out.flush();
    }

    /** Every line printed so far, in order. */
    public List<String> log() {
        synchronized (lines) {
            return new ArrayList<>(lines);
        }
    }

    /** Waits up to millis for a printed line containing part; returns it, or null. */
    public String await(String part, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        synchronized (lines) {
            int seen = 0;
            while (true) {
                for (; seen < lines.size(); seen++) {
                    if (lines.get(seen).contains(part)) {
                        return lines.get(seen);
                    }
                }
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    return null;
                }
                lines.wait(left);
            }
        }
    }

    /** Closes every socket and server. */
    public void stop() {
        if (stopped) {
            return;
        }
        stopped = true;
        if (socketPart != null) {
            socketPart.stop();
        }
        if (iris != null) {
            iris.stop();
        }
        for (DatagramSocket s : new DatagramSocket[] {ix.socket, sock.socket, broadcastSocket}) {
            if (s != null) {
                s.close();
            }
        }
        for (Thread t : threads) {
            try {
                t.join(2000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        say("stopped");
    }
}
