package com.velralio.pfu.mobile.device;

/**
 * Page size in pixels, plus the resolution it was scanned at.
 */
class PageInfo {
    /**
     * Width of page in pixel.
     */
    int width;
    /**
     * Height of page in pixel.
     */
    int height;
    /**
     * Scanning resolution.
     */
    int resolution;
}
