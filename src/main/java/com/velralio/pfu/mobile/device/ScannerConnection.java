package com.velralio.pfu.mobile.device;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

/**
 * @file   ScannerConnection.java
 * @brief  The connection to the scanners of the socket path (every model but the iX2500).
 *
 * One TCP connection per connect, to the scanner's IPv4 at HostInfo.port1 from discovery
 * (the port given by setDefaultPort when discovery names none). Both directions use one frame,
 * big-endian:
 *
 *     int32 command, int32 length, byte[length] payload
 *
 * The phone sends a request; the scanner answers each with one frame of the same command unless
 * said otherwise. Results are int32, 0 = ok.
 *
 *   1 RESERVE  int16 interface version (0x0100), byte[48] password block (AuthUtils.encodePassword,
 *              48 zero bytes without a password) -> 0 reserved, 1 occupied by another host,
 *              2 wrong password, 3 interface version not supported
 *   2 RELEASE  -> 0; the phone then closes the connection
 *   3 STATUS   -> byte[48], the status record DeviceStatus parses
 *   4 INFO     -> int32 total scanned pages, int32 roller count, int32 Wi-Fi strength,
 *              int32 battery level, then the firmware version (ASCII, the rest of the payload)
 *   5 SCAN     int32 x 14 settings: face to read (1 front, 3 both), colour mode, quality, paper
 *              size, compression, brightness (1..11), feed mode (0 normal, 1 continuous,
 *              2 manual), multifeed detection, blank page removal, bleed-through reduction, e-Doc
 *              mode, return-path feed, paper protection, keep scanning (booleans 0/1)
 *              -> 0 feeding; a scanner paused on a multifeed resumes with the sheet it holds
 *   6 READ     -> 6 PAGE: int32 sheet number, int32 front length, int32 back length, front JPEG,
 *              back JPEG (length 0: side not scanned, or removed as blank)
 *              or 3 STATUS when no page follows: feeder empty (the scan is done), multifeed
 *              pause (the sheet is held), jam, cover open, hardware error
 *   7 DISCARD  drop the sheet held at a multifeed pause -> 0, or 1 when none is held
 *   8 STOP     end the scan now (cancel, session end); the scanner leaves any pause -> 0
 */
class ScannerConnection {
    /**
     * The scanner's TCP port when its discovery reply names none is base + 1: basePort for the
     * types 4150 and 4192, basePort4167 for 4167 (PFUSSDeviceManager.getDeviceManager). All families
     * use the same port.
     */
    static int basePort = 53219;
    static int basePort4167 = basePort;
    /** Set by the UDP keep-alive when the scanner stopped answering; running I/O ends. */
    static volatile boolean abortRequested = false;
    private static Context appContext = null;

    private static final String NOTIFY = "com.velralio.pfu.mobile.device.notify.";
    private static final int RESERVE = 1, RELEASE = 2, STATUS = 3, INFO = 4, SCAN = 5, READ = 6,
            DISCARD = 7, STOP = 8;
    private static final int IF_VERSION = 0x0100;
    /** Timeout of the connect and the reserve answer, and of the release answer. */
    private static final int CONNECT_TIMEOUT = 5000;
    /** Timeout of every other answer (READ waits for the next sheet). */
    private static final int ANSWER_TIMEOUT = 15000;

    /** Continuous scanning of ix1500, ix1600 and ix1300: a finished scan waits for paper (40964). */
    boolean keepScanning = false;
    /** Whether a running scan may be cancelled now: while it still reads pages. */
    volatile boolean cancellable = false;

    private PFUSSDevice device = null;
    private int port = 0;

    /** From connect until the teardown has ended; another connect is refused meanwhile. */
    private boolean busy = false;
    /** From a successful reserve until disconnect. */
    private volatile boolean connected = false;
    private volatile Socket socket = null;
    private DataInputStream in;
    private DataOutputStream out;
    /** One request and its answer at a time. */
    private final Object io = new Object();

    private volatile Thread scanThread = null;
    /** From scanDocuments until the scan's end is reported. */
    private volatile boolean scanning = false;
    private volatile boolean cancelRequested = false;
    private volatile boolean endRequested = false;

    /** The scan session's output: folder, JPEG or PDF, file name base and counters. */
    private String folder = null;
    private boolean pdf = false;
    private String baseName = null;
    private int pageCount = 0;
    private int imageCount = 0;
    private PdfBuilder pdfBuilder = null;
    private String pdfPath = null;
    private boolean scanned = false;

    static void setContext(Context context) {
        appContext = context;
    }

    /** The scanner's TCP port to use when discovery names none (see basePort). */
    void setDefaultPort(int port) {
        this.port = port;
    }

    /** Binds the connection to the device to connect; a busy connection keeps its device. */
    synchronized void setDevice(PFUSSDevice device) {
        if (!busy) {
            this.device = device;
        }
    }

    HostInfo getHostInfo() {
        return device == null ? null : device.getHostInfo();
    }

    /** Starts connecting: 4100 now, then 4099 + PfuDeviceDidConnect or 4097 + PfuDeviceFailToConnect. */
    boolean connect() {
        synchronized (this) {
            if (busy || device == null) {
                return false;
            }
            busy = true;
        }
        abortRequested = false;
        device.updateScanStatus(4100);
        start("scanner-connect", this::open);
        return true;
    }

    private void open() {
        HostInfo host = device.getHostInfo();
        int error;
        try {
            Socket s = new Socket();
            socket = s;
            int p = host.getPort1() != 0 ? host.getPort1() : port;
            s.connect(new InetSocketAddress(host.getIPAddress(), p), CONNECT_TIMEOUT);
            s.setSoTimeout(CONNECT_TIMEOUT);
            in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
            out = new DataOutputStream(new BufferedOutputStream(s.getOutputStream()));
            byte[] password = AuthUtils.encodePassword(device.getPassword());
            ByteBuffer request = ByteBuffer.allocate(50).putShort((short) IF_VERSION)
                    .put(password != null ? password : new byte[48]);
            int result = result(call(RESERVE, request.array()), RESERVE);
            error = result == 0 ? 0 : result == 1 ? SSDeviceConnectionError.DEVICE_USED
                    : result == 2 ? SSDeviceConnectionError.WRONG_PASSWORD
                    : SSDeviceConnectionError.UNEXPECTED_SW_ERROR;
            s.setSoTimeout(ANSWER_TIMEOUT);
        } catch (IOException e) {
            error = SSDeviceConnectionError.BAD_NETWORK_CONNECTION;
        } catch (RuntimeException e) {
            error = SSDeviceConnectionError.UNEXPECTED_SW_ERROR;
        }
        if (error == 0) {
            connected = true;
            PFUSSDeviceManager.getInstance().m_connectedDevice = device;
            device.updateScanStatus(4099);
            broadcast(NOTIFY + "PfuDeviceDidConnect.msg", null, null);
            PFUSSDeviceManager.getInstance().registerHost(host);
            return;
        }
        PFULog.getInstance().addLog("", "connect failed: " + error, 1);
        closeSocket();
        synchronized (this) {
            busy = false;
        }
        device.updateScanStatus(4097);
        broadcast(NOTIFY + "PfuDeviceFailToConnect.msg", NOTIFY + "PfuDeviceFailToConnect.data",
                new SSDeviceConnectionError(error));
    }

    /** Releases the scanner and closes: 4098 now, then 4097 + PfuDeviceDidDisconnect. */
    void disconnect() {
        synchronized (this) {
            if (!connected) {
                closeSocket(); // a connect still running fails
                return;
            }
            connected = false;
        }
        device.updateScanStatus(4098);
        start("scanner-disconnect", () -> close(true));
    }

    /** Drops the connection to a scanner that went away, without waiting (keep-alive thread). */
    void disconnectAsync() {
        synchronized (this) {
            if (!connected) {
                return;
            }
            connected = false;
        }
        start("scanner-disconnect", () -> close(false));
    }

    private void close(boolean release) {
        if (release && !abortRequested) {
            try {
                socket.setSoTimeout(CONNECT_TIMEOUT);
                call(RELEASE, new byte[0]);
            } catch (IOException | RuntimeException e) {
                PFULog.getInstance().addLog("", "release failed: " + e, 2);
            }
        }
        closeSocket();
        PFUSSDeviceManager manager = PFUSSDeviceManager.getInstance();
        manager.stopFinder();
        if (manager.m_connectedDevice == device) {
            manager.m_connectedDevice = null;
        }
        synchronized (this) {
            busy = false;
        }
        device.updateScanStatus(4097);
        broadcast(NOTIFY + "PfuDeviceDidDisconnect.msg", null, null);
    }

    private void closeSocket() {
        Socket s = socket;
        if (s != null) {
            try {
                s.close();
            } catch (IOException e) {
                // closing only
            }
        }
    }

    /** Asks for the scanner information; SSDeviceInfoDidReceive carries it (no data on failure). */
    void requestScannerInfo() {
        start("scanner-info", () -> {
            ScannerDeviceInfo info = null;
            try {
                Answer a = call(INFO, new byte[0]);
                if (a.command == INFO) {
                    ByteBuffer d = a.data;
                    int total = d.getInt(), roller = d.getInt(), wifi = d.getInt(), battery = d.getInt();
                    byte[] firmware = new byte[d.remaining()];
                    d.get(firmware);
                    info = new ScannerDeviceInfo(total, roller, wifi,
                            new String(firmware, StandardCharsets.US_ASCII), battery);
                }
            } catch (IOException | RuntimeException e) {
                PFULog.getInstance().addLog("", "scanner info failed: " + e, 1);
            }
            broadcast(SSNotification.ACTION_SS_DEVICE_INFO_DID_RECEIVE, SSNotification.EXTRA_DATA_SS_DEVICE_INFO, info);
        });
    }

    boolean isScanning() {
        return scanning;
    }

    void setEndRequested(boolean endRequested) {
        this.endRequested = endRequested;
    }

    void setCancelRequested(boolean cancelRequested) {
        this.cancelRequested = cancelRequested;
    }

    void setKeepScanning(boolean keepScanning) {
        this.keepScanning = keepScanning;
    }

    /** The first scan of a session: a new output (JPEG files, or one PDF) into the folder. */
    boolean startScan(ScanSnapSettings settings, String folder) {
        if (!connected || isScanning()) {
            return false;
        }
        if (pdfBuilder != null) {
            pdfBuilder.cancelPdf(); // left over by a session that was never ended
        }
        pdf = settings.getScanFileType() != ScanSnapSettings.SCAN_FILE_TYPE_JPG;
        baseName = baseName(settings);
        pageCount = 0;
        imageCount = 0;
        pdfBuilder = null;
        pdfPath = null;
        keepScanning = false;
        resumeScan();
        return scan(settings, folder);
    }

    /** Leaves a pause: requests that ended the scan before do not end the next one. */
    void resumeScan() {
        cancelRequested = false;
        endRequested = false;
    }

    /** A later scan of the session, into the same output. */
    boolean continueScan(ScanSnapSettings settings, String folder) {
        if (!connected || isScanning() || baseName == null) {
            return false;
        }
        return scan(settings, folder);
    }

    private boolean scan(ScanSnapSettings settings, String folder) {
        this.folder = folder;
        // imageFormat holds the feed mode and binaryDensity the brightness (PFUSSDevice.applyScanSettings).
        ByteBuffer b = ByteBuffer.allocate(14 * 4);
        b.putInt(settings.getFaceToRead()).putInt(settings.getColorMode()).putInt(settings.getQuality())
                .putInt(settings.getPaperSize()).putInt(settings.getFileCompression())
                .putInt(settings.getBinaryDensity()).putInt(settings.getImageFormat())
                .putInt(flag(settings.isMultiFeed())).putInt(flag(settings.isDelWhitePage()))
                .putInt(flag(settings.isBleedThroughReduction())).putInt(flag(settings.isEDocMode()))
                .putInt(settings.getReTrunFeedSetting()).putInt(flag(settings.isPaperProtection()))
                .putInt(flag(keepScanning));
        boolean bothSides = settings.getFaceToRead() == ScanSnapSettings.READ_BOTH_FACES;
        scanned = true;
        scanning = true;
        cancellable = true;
        device.updateScanStatus(SSDeviceScanStatus.DEVICE_STATUS_SCANNING);
        scanThread = start("scanner-scan", () -> runScan(b.array(), bothSides));
        return true;
    }

    private static int flag(boolean b) {
        return b ? 1 : 0;
    }

    /** Feeds until the scanner has no page to give, then tells how the scan ended. */
    private void runScan(byte[] settings, boolean bothSides) {
        int pages = 0;
        try {
            if (result(call(SCAN, settings), SCAN) != 0) {
                finishScan(SSDeviceScanningError.ERR_UNEXPECTED_HW_ERROR);
                return;
            }
            while (connected && !abortRequested) {
                if (cancelRequested || endRequested) {
                    call(STOP, new byte[0]);
                    endScan(4099, SSNotification.ACTION_SS_DEVICE_DID_FINISH_SCAN, null, null);
                    return;
                }
                Answer a = call(READ, new byte[0]);
                if (a.command == READ) {
                    if (!savePage(a.data, bothSides)) {
                        call(STOP, new byte[0]);
                        finishScan(SSDeviceScanningError.ERR_SAVE_IMAGE);
                        return;
                    }
                    pages++;
                    continue;
                }
                if (a.command != STATUS || a.data.remaining() < 48) {
                    throw new IOException("unexpected answer " + a.command);
                }
                int[] record = new int[48];
                for (int i = 0; i < 48; i++) {
                    record[i] = a.data.get() & 0xFF;
                }
                DeviceStatus status = new DeviceStatus(record);
                if (status.isMultiFeed()) {
                    endScan(SSDeviceScanStatus.DEVICE_STATUS_PAUSED_FOR_MULTIFEED,
                            SSNotification.ACTION_SS_DEVICE_DID_PAUSE_FOR_MULTIFEED, null, null);
                    return;
                }
                finishScan(status.isJamDetected() ? SSDeviceScanningError.ERR_PAPER_JAM
                        : status.isAdfOpen() ? SSDeviceScanningError.ERR_TOP_COVER_OPEN
                        : status.isFuse() ? SSDeviceScanningError.ERR_UNEXPECTED_HW_ERROR
                        : status.isNoPaper() && pages == 0 ? SSDeviceScanningError.ERR_DOCUMENT_FEEDER_EMPTY
                        : 0);
                return;
            }
        } catch (IOException | RuntimeException e) {
            PFULog.getInstance().addLog("", "scan failed: " + e, 1);
            if (connected && !abortRequested) {
                finishScan(SSDeviceScanningError.ERR_BAD_NETWORK_CONNECTION);
                return;
            }
        }
        // the connection went away: the disconnect reports
        cancellable = false;
        scanning = false;
    }

    /** The end of a scan: the error (40963), else done (4099, or 40964 when keepScanning). */
    private void finishScan(int error) {
        if (error != 0) {
            endScan(SSDeviceScanStatus.DEVICE_STATUS_PAUSED_FOR_ERROR, SSNotification.ACTION_SS_DEVICE_DID_ERROR_DURING_SCAN,
                    SSNotification.EXTRA_DATA_SS_DEVICE_DID_ERROR_DURING_SCAN, new SSDeviceScanningError(error));
        } else {
            endScan(keepScanning ? SSDeviceScanStatus.DEVICE_STATUS_PAUSED_FOR_WAITINGSCAN : 4099,
                    SSNotification.ACTION_SS_DEVICE_DID_FINISH_SCAN, null, null);
        }
    }

    /** Reports the end of a scan; a next scan may start from here on. */
    private void endScan(int status, String action, String key, Serializable data) {
        cancellable = false;
        scanning = false;
        device.updateScanStatus(status);
        broadcast(action, key, data);
    }

    /** Writes the page's sides (JPEG files, or images added to the PDF) and reports it. */
    private boolean savePage(ByteBuffer d, boolean bothSides) {
        d.getInt(); // the sheet number
        int frontLength = d.getInt();
        int backLength = d.getInt();
        String front = saveImage(d, frontLength);
        String back = saveImage(d, backLength);
        if ((frontLength > 0 && front == null) || (backLength > 0 && back == null)
                || (pdf && (!addToPdf(front) || !addToPdf(back)))) {
            return false;
        }
        pageCount++;
        broadcast(SSNotification.ACTION_SS_DEVICE_DID_SCAN_PAGE, SSNotification.EXTRA_DATA_SS_DEVICE_DID_SCAN_PAGE,
                new SSDevicePageInfo(pageCount, front, back, frontLength == 0, bothSides && backLength == 0));
        return true;
    }

    /** One side into the folder (PDF: into its .temp); null when there is none or it failed. */
    private String saveImage(ByteBuffer d, int length) {
        if (length == 0) {
            return null;
        }
        byte[] jpeg = new byte[length];
        d.get(jpeg);
        File dir = pdf ? new File(folder, ".temp") : new File(folder);
        File file = new File(dir, String.format(Locale.US, "%s_%03d.jpg", baseName, ++imageCount));
        dir.mkdirs();
        try (FileOutputStream o = new FileOutputStream(file)) {
            o.write(jpeg);
            return file.getPath();
        } catch (IOException e) {
            PFULog.getInstance().addLog("", "cannot save " + file + ": " + e, 1);
            return null;
        }
    }

    /** Adds an image to the session's PDF, made in the folder at its first image. */
    private boolean addToPdf(String image) {
        if (image == null) {
            return true;
        }
        if (pdfBuilder == null) {
            File file = IrisDeviceController.unique(new File(folder), baseName, ".pdf");
            String model = device.getProductID().trim();
            model = model.substring(model.indexOf("scansnap") + 8).trim().replace("x", "X");
            PdfBuilder builder = PdfBuilder.getInstance();
            // createPdf names the PDF's creator workPath + title; the images are kept until it closes.
            if (!builder.createPdf(file.getPath(), Integer.MAX_VALUE, "PFU ScanSnap SDK for Android #" + model, "")) {
                builder.clear();
                return false;
            }
            pdfBuilder = builder;
            pdfPath = file.getPath();
        }
        pdfBuilder.addImageRotated(image, 1, 0, new File(image).getParent());
        return true;
    }

    /** The file name base from the naming pattern of the settings. */
    private static String baseName(ScanSnapSettings settings) {
        String custom = settings.getFileNameMain();
        if (settings.getFileNameType() == ScanSnapSettings.FILENAME_CUSTOM && custom != null && !custom.isEmpty()) {
            return custom;
        }
        String pattern = settings.getFileNameType() == ScanSnapSettings.FILENAME_YMD_SHORT
                ? ScanSnapSettings.SCANNER_FILE_NAME_SHORT_FORMAT : ScanSnapSettings.SCANNER_FILE_NAME_LONG_IX500_FORMAT;
        return new SimpleDateFormat(pattern, Locale.US).format(new Date());
    }

    /** Drops the page held at a multifeed pause: 0, or an SSDeviceError code. */
    int removeMultifeedPage() {
        return offCaller(() -> {
            try {
                return result(call(DISCARD, new byte[0]), DISCARD) == 0 ? 0 : SSDeviceError.SSDEVICEERR_SEQUENCE_ERR;
            } catch (IOException | RuntimeException e) {
                return 65535;
            }
        });
    }

    /**
     * Ends the session: the scan ends, the scanner leaves any pause, and the PDF is finished
     * (SSDeviceDidFinishMakePDF with its path). 0, or 40967 when the PDF could not be saved.
     */
    int endScanSession() {
        return offCaller(() -> {
            Thread t = scanThread;
            if (t != null) {
                t.join(ANSWER_TIMEOUT);
            }
            if (scanned && connected) {
                try {
                    call(STOP, new byte[0]);
                } catch (IOException | RuntimeException e) {
                    PFULog.getInstance().addLog("", "stop failed: " + e, 2);
                }
            }
            int result = 0;
            if (pdfBuilder != null) {
                pdfBuilder.closePdf();
                File file = new File(pdfPath);
                boolean made = file.isFile() && file.length() > 0;
                new File(folder, ".temp").delete(); // once empty
                broadcast(SSNotification.ACTION_SS_DEVICE_DID_FINISH_MAKE_PDF,
                        SSNotification.EXTRA_DATA_SS_DEVICE_DID_FINISH_MAKE_PDF, made ? pdfPath : null);
                result = made ? 0 : SSDeviceError.SSDEVICEERR_SAVE_PDF_FILE_ERR;
            }
            pdfBuilder = null;
            baseName = null;
            scanned = false;
            keepScanning = false;
            return result;
        });
    }

    /** One request and its answer. */
    private Answer call(int command, byte[] payload) throws IOException {
        synchronized (io) {
            if (socket == null || out == null) {
                throw new IOException("not connected");
            }
            out.writeInt(command);
            out.writeInt(payload.length);
            out.write(payload);
            out.flush();
            int answer = in.readInt();
            int length = in.readInt();
            if (length < 0 || length > 64 * 1024 * 1024) {
                throw new IOException("bad frame length " + length);
            }
            byte[] data = new byte[length];
            in.readFully(data);
            return new Answer(answer, ByteBuffer.wrap(data));
        }
    }

    private static int result(Answer a, int command) throws IOException {
        if (a.command != command || a.data.remaining() < 4) {
            throw new IOException("unexpected answer " + a.command + " to " + command);
        }
        return a.data.getInt();
    }

    private static final class Answer {
        final int command;
        final ByteBuffer data;

        Answer(int command, ByteBuffer data) {
            this.command = command;
            this.data = data;
        }
    }

    private static Thread start(String name, Runnable work) {
        Thread t = new Thread(work, name);
        t.start();
        return t;
    }

    /** Runs work on another thread and waits: Android forbids network I/O on the main thread. */
    private static int offCaller(Callable<Integer> work) {
        FutureTask<Integer> task = new FutureTask<>(work);
        start("scanner-call", task);
        try {
            return task.get();
        } catch (Exception e) {
            return 65535;
        }
    }

    private static void broadcast(String action, String key, Serializable data) {
        Intent intent = new Intent(action);
        if (data != null) {
            intent.putExtra(key, data);
        }
        LocalBroadcastManager.getInstance(appContext).sendBroadcast(intent);
    }
}
