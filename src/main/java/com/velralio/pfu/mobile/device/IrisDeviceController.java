package com.velralio.pfu.mobile.device;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import app.aldenix.ApiException;
import app.aldenix.ApplicationInfo;
import app.aldenix.CaptureCommand;
import app.aldenix.DocumentParams;
import app.aldenix.FwError;
import app.aldenix.ProfileList;
import app.aldenix.ScanCommand;
import app.aldenix.ScanOptions;
import app.aldenix.ScannerClient;
import app.aldenix.TransferWindow;

/**
 * @file   IrisDeviceController.java
 * @brief  Drives the iX2500's web API (app.aldenix.ScannerClient) for PFUSSDevice. Each request
 *         method returns 0 when the request was sent (65535 when it was not); its result comes
 *         back as an app.aldenix broadcast that DeviceTriggerManager hands to the device. The
 *         timers (keep-alive, idle disconnect, pause polling) run on one daemon thread.
 */
class IrisDeviceController {

    /** Result of a synchronous download: code 0 ok, 1 network error, other failures; the file. */
    static class IrisResult {
        int code;
        String path;
    }

    /** Session length asked of the scanner (1..480); keep-alive and requests keep it open. */
    static int sessionTimeoutMinutes = 10;
    /** Period of the keep-alive (action type 11) while connected and not capturing. */
    static long keepAliveMillis = 30_000L;
    /** Idle time after which the connected device disconnects. */
    static long autoDisconnectMillis = 10 * 60_000L;
    /** Period of the hardware-status polls (action type 18) while a capture is paused. */
    static long pausePollMillis = 1_000L;
    /** keep_alive's target: the session this connector holds. */
    private static final String KEEP_ALIVE_TARGET = "session";
    /** Page images the PDF builder keeps; all are kept until the PDF is closed. */
    private static final int PDF_KEEP_PAGES = 10_000;
    private static final ScheduledExecutorService TIMERS = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "iris-timers");
        t.setDaemon(true);
        return t;
    });

    /** The session's PDF, set by makePdf; empty when none was made. */
    String pdfPath = "";

    private HostInfo hostInfo = null;
    private PFUSSDevice device;
    private ScannerClient client;
    private ScheduledFuture<?> keepAlive;
    private ScheduledFuture<?> autoDisconnect;
    private ScheduledFuture<?> pausePolling;
    /** Guards the session PDF and file naming, apart from the timers' lock (this). */
    private final Object files = new Object();
    private PdfBuilder pdf;
    private String pdfWorkDir;
    /** Creator name of the session's files, as the last download was given it. */
    private String creator = "";
    private int fileCount = 0;

    HostInfo getHostInfo() {
        return hostInfo;
    }

    void setDevice(Context context, PFUSSDevice device) {
        this.device = device;
        hostInfo = device.getHostInfo();
        try {
            client = new ScannerClient(device.getIPAddress(), context);
        } catch (ApiException e) {
            client = null;
        }
    }

    /** Every app.aldenix result is received by DeviceTriggerManager; a second receiver would run each step twice. */
    void registerReceivers(Context context) {
    }

    private int sent(FwError error) {
        return (error != null && error.getCode() == 0) ? 0 : 65535;
    }

    int createSession(int requestId, String localId, String accountId, int accessMode, int scanMethod, String password, String scannerCode) {
        if (client == null) return 65535;
        return sent(client.createSession(requestId, localId, accountId, sessionTimeoutMinutes, accessMode, scanMethod, password, scannerCode));
    }

    int deleteSession(int requestId, String sessionId) {
        if (client == null) return 65535;
        return sent(client.deleteSession(requestId, sessionId));
    }

    int getDeviceInfo(int requestId, String sessionId, String eep, String eepIndex, String eepSize, String inquiry, String firmVersion, String system) {
        if (client == null) return 65535;
        return sent(client.queryDeviceInfo(requestId, sessionId, eep, eepIndex, eepSize, inquiry, firmVersion, system));
    }

    int getNetworkConfig(int requestId, String sessionId, String system, String network, String server, String security) {
        if (client == null) return 65535;
        return sent(client.getNetworkConfig(requestId, sessionId, system, network, server, security));
    }

    int createConnector(int requestId, String sessionId, ApplicationInfo connectorInfo, ArrayList<ProfileList.Profile> sendTo, int selected) {
        if (client == null) return 65535;
        return sent(client.registerConnector(requestId, sessionId, connectorInfo, sendTo, selected));
    }

    int keepAliveUpdate(int requestId, String sessionId, String localId, String accountId) {
        if (client == null) return 65535;
        return sent(client.keepAlive(requestId, sessionId, localId, accountId, KEEP_ALIVE_TARGET));
    }

    int getHardwareStatus(int requestId, String sessionId, String localId, String accountId, String operationCode, String dataTypeCode) {
        if (client == null) return 65535;
        return sent(client.queryHardwareStatus(requestId, sessionId, localId, accountId, operationCode, dataTypeCode));
    }

    int occupiedLock(int requestId, String sessionId, int functionType, String localId, String accountId) {
        if (client == null) return 65535;
        return sent(client.lockDevice(requestId, sessionId, functionType, localId, accountId));
    }

    int occupiedUnlock(int requestId, String sessionId, String localId, String accountId, int functionType) {
        if (client == null) return 65535;
        return sent(client.unlockDevice(requestId, sessionId, functionType, localId, accountId));
    }

    int sendTask(int requestId, String sessionId, String localId, String accountId, CaptureCommand captureCommand, ScanOptions scanOptions) {
        if (client == null) return 65535;
        return sent(client.registerTask(requestId, sessionId, localId, accountId, captureCommand, scanOptions));
    }

    int startCapturing(int requestId, String sessionId, String localId, String accountId, String pauseState, String readyState,
                       String synchronization, int applicationType, int scanMode, String profileId) {
        if (client == null) return 65535;
        return sent(client.beginScan(requestId, sessionId, localId, accountId, pauseState, readyState, synchronization,
                applicationType, scanMode, profileId));
    }

    int endCapturing(int requestId, String sessionId, String localId, String accountId) {
        if (client == null) return 65535;
        return sent(client.endScan(requestId, sessionId, localId, accountId));
    }

    int cancelCapturing(int requestId, String sessionId, String localId, String accountId, String notificationOnly) {
        if (client == null) return 65535;
        return sent(client.cancelScan(requestId, sessionId, localId, accountId, notificationOnly));
    }

    int notifyCapturing(int requestId, String sessionId, String localId, String accountId, int errorCode, int scanCounter) {
        if (client == null) return 65535;
        return sent(client.notifyScan(requestId, sessionId, localId, accountId, errorCode, scanCounter));
    }

    int getImagesInfo(String sessionId, String localId, String accountId, String mode, int imageBlockNum, int imagePartNum) {
        if (client == null) return 65535;
        return sent(client.getImagesInfo(sessionId, localId, accountId, mode, imageBlockNum, imagePartNum));
    }

    int releaseImageBlocks(int requestId, String sessionId, String localId, String accountId, int imageBlockNum, int imagePartNum, int lastImageBlockNum) {
        if (client == null) return 65535;
        return sent(client.deleteImages(requestId, sessionId, localId, accountId, imageBlockNum, imagePartNum, lastImageBlockNum));
    }

    /** Uploads the list's JSON as the binary part. */
    int setProfiles(int requestId, String sessionId, String localId, String accountId, int displayFunction, int profKind, String profId, ProfileList profiles) {
        if (client == null) return 65535;
        InputStream data = profiles == null ? null
                : new ByteArrayInputStream(profiles.toJson().toString().getBytes(StandardCharsets.UTF_8));
        return sent(client.changeProfile(requestId, sessionId, localId, accountId, displayFunction, profKind, profId, data, "profiles.json"));
    }

    /**
     * The profile's settings as the task's edge_image_process. Named settings are sent as their
     * index in the choice lists the profile declares (PFUSSDevice.buildProfile). No encoder of the
     * streams' mode pages or window descriptors exists, so the stream carries empty blocks, and
     * the four flags have no slot in the blocks the code defines.
     */
    CaptureCommand buildCaptureCommand(ProfileList.Profile profile, boolean multiFeedCheck, boolean keepOriginalCheck, boolean capturing, boolean readyForNextPage) {
        if (profile == null || profile.getScanSettings() == null) {
            return null;
        }
        ProfileList.Profile.ScanSettings s = profile.getScanSettings();
        DocumentParams.CommonParams common = new DocumentParams.CommonParams(
                index(s.getFeedMode(), "normal", "continuous", "manual"), s.isLongPage() ? 1 : 0, s.getPaperSize(),
                s.getCarrierSheet(), 0, 0, s.getReduceVerticalLine());
        int density = s.getBinaryDensity();
        DocumentParams.IndividualParams.SideParams document = new DocumentParams.IndividualParams.SideParams(
                index(s.getColorMode(), "auto", "color", "gray", "monochrome"),
                new DocumentParams.IndividualParams.SideParams.ColorParams(density, density, density),
                index(s.getScanningSide(), "both", "single"),
                index(s.getResolution(), "auto", "normal", "fine", "superfine", "excellent"),
                s.getRotate(), s.isBlankPage() ? 1 : 0, s.getReduceBleedThrough(), density, s.getCompress());
        DocumentParams edge = new DocumentParams(0, common,
                new DocumentParams.IndividualParams(document, null, null, null));
        ScanCommand streams = new ScanCommand(new ArrayList(), new TransferWindow(0, 0, new ArrayList()), null, null, null, 0);
        return new CaptureCommand(streams, null, edge);
    }

    private static int index(String value, String... choices) {
        return Math.max(0, Arrays.asList(choices).indexOf(value));
    }

    /**
     * Fetches one image block into folder (created when missing) as
     * &lt;timestamp&gt;_&lt;session index&gt;_&lt;n&gt;&lt;extension&gt;. Code 1: the scanner did not deliver it;
     * 2: it could not be written.
     */
    IrisResult downloadImage(String sessionId, String localId, int imageBlockNum, String folder, int sessionIndex, String sessionTimestamp, String extension, String creator) {
        IrisResult result = new IrisResult();
        File dir = new File(folder);
        if (client == null || (!dir.isDirectory() && !dir.mkdirs())) {
            result.code = client == null ? 1 : 2;
            return result;
        }
        File file;
        synchronized (files) {
            this.creator = creator;
            file = unique(dir, String.format(Locale.US, "%s_%d_%03d", sessionTimestamp, sessionIndex, ++fileCount), extension);
        }
        InputStream in = null;
        try {
            in = client.fetchImages(sessionId, localId, null, imageBlockNum, 0);
            result.code = copy(in, file);
        } catch (ApiException e) {
            result.code = 1;
        } finally {
            closeQuietly(in);
        }
        if (result.code == 0) {
            result.path = file.getPath();
        } else {
            file.delete();
        }
        return result;
    }

    /** 0 copied, 1 the stream failed, 2 the file failed. */
    private static int copy(InputStream in, File file) {
        OutputStream out;
        try {
            out = new FileOutputStream(file);
        } catch (IOException e) {
            return 2;
        }
        byte[] buffer = new byte[64 * 1024];
        try {
            while (true) {
                int n;
                try {
                    n = in.read(buffer);
                } catch (IOException e) {
                    return 1;
                }
                if (n < 0) {
                    break;
                }
                out.write(buffer, 0, n);
            }
            out.close();
            return 0;
        } catch (IOException e) {
            return 2;
        } finally {
            closeQuietly(out);
        }
    }

    private static void closeQuietly(java.io.Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException ignored) {
            }
        }
    }

    /** base + extension in dir, or base_2, base_3, ... when that file exists. */
    static File unique(File dir, String base, String extension) {
        File file = new File(dir, base + extension);
        for (int i = 2; file.exists(); i++) {
            file = new File(dir, base + "_" + i + extension);
        }
        return file;
    }

    /** A writable folder with room for pages. */
    boolean checkSaveFolder(String folder) {
        if (folder == null) {
            return false;
        }
        File dir = new File(folder);
        return dir.isDirectory() && dir.canWrite() && dir.getUsableSpace() > 10L * 1024 * 1024;
    }

    /**
     * Adds the page's sides to the session PDF in folder, which the first page creates. Returns
     * 0 or 1 when the builder is fine, else its error (-18: size limit).
     */
    int addPdfImage(String folder, int sessionIndex, String sessionTimestamp, SSDevicePageInfo pageInfo) {
        synchronized (files) {
            return addPdfPage(folder, sessionIndex, sessionTimestamp, pageInfo);
        }
    }

    private int addPdfPage(String folder, int sessionIndex, String sessionTimestamp, SSDevicePageInfo pageInfo) {
        if (pdf == null) {
            File file = unique(new File(folder), sessionTimestamp + "_" + sessionIndex, ".pdf");
            pdf = PdfBuilder.getInstance();
            // createPdf's third argument becomes the PDF's producer/creator, the fourth is appended to it
            if (!pdf.createPdf(file.getPath(), PDF_KEEP_PAGES, creator, "")) {
                pdf.clear();
                pdf = null;
                return 10;
            }
            pdfPath = file.getPath();
            pdfWorkDir = folder + File.separator + ".temp";
        }
        for (String side : new String[] {pageInfo.getFilePathFront(), pageInfo.getFilePathBack()}) {
            if (side != null && new File(side).isFile()) {
                pdf.addImageRotated(side, 1, 0, pdfWorkDir);
            }
        }
        return pdf.addResult;
    }

    /** Writes the session PDF; pdfPath stays set only when the file was made. */
    void makePdf(String creator) {
        synchronized (files) {
            if (pdf != null) {
                pdf.closePdf();
                pdf = null;
            }
            if (pdfPath.isEmpty() || !new File(pdfPath).isFile()) {
                pdfPath = "";
            }
        }
    }

    void clearPdf() {
        synchronized (files) {
            if (pdf != null) {
                pdf.cancelPdf();
                pdf = null;
            }
            pdfPath = "";
        }
    }

    // ---------------------------------------------------------------- timers

    private static ScheduledFuture<?> cancel(ScheduledFuture<?> timer) {
        if (timer != null) {
            timer.cancel(false);
        }
        return null;
    }

    /** A keep_alive (action type 11) now and then every keepAliveMillis. */
    synchronized int startKeepAlive(String sessionId, String localId) {
        keepAlive = cancel(keepAlive);
        if (client == null || sessionId == null || sessionId.isEmpty()) {
            return 65535;
        }
        keepAlive = TIMERS.scheduleWithFixedDelay(() -> keepAliveUpdate(11, sessionId, localId, null),
                keepAliveMillis, keepAliveMillis, TimeUnit.MILLISECONDS);
        return 0;
    }

    synchronized int stopKeepAlive() {
        keepAlive = cancel(keepAlive);
        return 0;
    }

    /** On expiry the device disconnects (which it refuses while a scan session is open). */
    synchronized void startAutoDisconnectTimer() {
        autoDisconnect = cancel(autoDisconnect);
        PFUSSDevice target = device;
        if (target != null) {
            autoDisconnect = TIMERS.schedule(() -> {
                PFULog.getInstance().addLog("", "idle auto-disconnect: " + target.disconnect().getErrorCode(), 3);
            }, autoDisconnectMillis, TimeUnit.MILLISECONDS);
        }
    }

    synchronized int stopAutoDisconnectTimer() {
        autoDisconnect = cancel(autoDisconnect);
        return 0;
    }

    /** Restarts the idle timer when it is running. */
    synchronized void resetAutoDisconnectTimer() {
        if (autoDisconnect != null && !autoDisconnect.isDone()) {
            startAutoDisconnectTimer();
        }
    }

    synchronized void startPauseStatusPolling(String sessionId, String localId) {
        pausePolling = cancel(pausePolling);
        if (client != null) {
            pausePolling = TIMERS.scheduleWithFixedDelay(() -> getHardwareStatus(18, sessionId, localId, null, "1", "0x01"),
                    pausePollMillis, pausePollMillis, TimeUnit.MILLISECONDS);
        }
    }

    synchronized void stopPauseStatusPolling() {
        pausePolling = cancel(pausePolling);
    }
}
