package com.velralio.pfu.mobile.device;

import android.content.Context;

/**
 * @file   ScannerConnection.java
 * @brief  The connection to the scanners of the socket path (every model but the iX2500).
 */
class ScannerConnection {
    static int basePort = 0;
    static int maxCode = 0;
    /** Set by the UDP keep-alive when the scanner stopped answering; running I/O ends. */
    static volatile boolean abortRequested = false;
    private static Context appContext = null;

    /** Continuous scanning of ix1500, ix1600 and ix1300. */
    boolean keepScanning = false;
    /** Whether a running scan may be cancelled now. */
    volatile boolean enabled = false;

    private PFUSSDevice device = null;
    private int port = 0;

    static void setContext(Context context) {
        appContext = context;
    }

    void setPageNumber(int port) {
        this.port = port;
    }

    void setDevice(PFUSSDevice device) {
        this.device = device;
    }

    HostInfo getHostInfo() {
        return device.getHostInfo();
    }

    boolean connect() {
        return false;
    }

    void disconnect() {
    }

    void disconnectAsync() {
    }

    void requestScannerInfo() {
    }

    boolean isScanning() {
        return false;
    }

    void setEndRequested(boolean endRequested) {
    }

    int endScanSession() {
        return 0;
    }

    boolean startScan(ScanSnapSettings settings, String folder) {
        return false;
    }

    void setKeepScanning(boolean keepScanning) {
        this.keepScanning = keepScanning;
    }

    void resumeScan() {
    }

    boolean continueScan(ScanSnapSettings settings, String folder) {
        return false;
    }

    int removeMultifeedPage() {
        return 0;
    }

    void setCancelRequested(boolean cancelRequested) {
    }
}
