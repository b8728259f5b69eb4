package com.velralio.pfu.mobile.device;

/**
 * Object that contains scan settings.
 */
class ScanSettings {
    /**
     * Scanning resolution.
     */
    int dpi;

    /**
     * Color or b/w scan mode. True - color; false - b/w.
     */
    boolean colorEnabled;

    /**
     * Duplex scanning. True - scan both sides; false - one page.
     */
    boolean duplex;

    /**
     * Top edge of the scanned area.
     */
    int top;
    /**
     * Bottom edge of the scanned area.
     */
    int bottom;
    /**
     * Left edge of the scanned area.
     */
    int left;
    /**
     * Right edge of the scanned area.
     */
    int right;
}
