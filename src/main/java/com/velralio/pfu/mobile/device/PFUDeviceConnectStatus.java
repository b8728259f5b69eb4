package com.velralio.pfu.mobile.device;

import java.io.Serializable;

/**
 * @file   PFUDeviceConnectStatus.java
 * @brief  A connection or scan status code; it travels in broadcast extras.
 */
public class PFUDeviceConnectStatus implements Serializable {
    private final int status;

    PFUDeviceConnectStatus(int status) {
        this.status = status;
    }

    public int getStatus() {
        return status;
    }
}
