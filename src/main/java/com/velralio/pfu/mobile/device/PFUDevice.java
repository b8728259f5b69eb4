package com.velralio.pfu.mobile.device;

/**
 * @file   PFUDevice.java
 * @brief  Base of the devices a PFUDeviceManager lists. A device starts disconnected (4097).
 */
public abstract class PFUDevice {
    /** Connection status: 4097 disconnected, 4098 disconnecting, 4099 connected, 4100 connecting. */
    protected int m_connectionStatus = 4097;

    /**
     * @return the current connection status, as a new object on each call.
     */
    public PFUDeviceConnectStatus getConnectionStatus() {
        return new PFUDeviceConnectStatus(m_connectionStatus);
    }

    /**
     * Request the disconnection of the device.
     */
    public abstract PFUDeviceError disconnect();
}
