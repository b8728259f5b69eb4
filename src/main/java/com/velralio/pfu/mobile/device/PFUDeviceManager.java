package com.velralio.pfu.mobile.device;

/**
 * @file   PFUDeviceManager.java
 * @brief  Base of the device managers: the device type it serves and the connected device.
 */
public abstract class PFUDeviceManager {
    /** The device type the manager was obtained for; 0 until then. */
    protected int m_nDeviceType = 0;
    /** The connected device, or null. */
    protected PFUDevice m_connectedDevice = null;

    /**
     * @return the connected device, or null when none is connected.
     */
    public PFUDevice getConnectedDevice() {
        return m_connectedDevice;
    }

    /**
     * Request the end of the device manager.
     */
    public abstract PFUDeviceError terminatePFUDeviceManager();
}
