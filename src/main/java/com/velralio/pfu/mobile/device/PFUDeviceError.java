package com.velralio.pfu.mobile.device;

/**
 * @file   PFUDeviceError.java
 * @brief  A result code: 0 when there is no error.
 */
public class PFUDeviceError {
    private final int errorCode;

    PFUDeviceError(int errorCode) {
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
