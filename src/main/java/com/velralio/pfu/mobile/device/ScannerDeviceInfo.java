package com.velralio.pfu.mobile.device;

import app.aldenix.JobSettings;

/**
 * ScannerDeviceInfo. The structure storing various info and status of the scanner.
 * 
 */
public class ScannerDeviceInfo extends SSDeviceInfo {

    private final JobSettings callback=null;

    /**
     * Package-private, so only this package creates instances. All values pass straight to
     * SSDeviceInfo.
     */
    ScannerDeviceInfo(int totalScanPageCount, int rollerCount,
            int wifiStrengh, String firmwareVersion, int batteryLevel) {
        super(totalScanPageCount, rollerCount, wifiStrengh, firmwareVersion, batteryLevel);
    }
}
