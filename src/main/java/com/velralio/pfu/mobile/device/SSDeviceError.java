package com.velralio.pfu.mobile.device;

/**
 * @file   SSDeviceError.java
 */
public class SSDeviceError  extends PFUDeviceError {
    /** 
     * @var   SSDEVICEERR_OTHERDEVICECONNECTED 
     */
    public static final int SSDEVICEERR_OTHERDEVICECONNECTED = 0xA001;
    /**
     * @var   SSDEVICEERR_PARAMERR
     */
    public static final int SSDEVICEERR_PARAMERR = 0xA002;
    /**
     * @var   SSDEVICEERR_DEVICE_NOT_CONNECTED
     */
    public static final int SSDEVICEERR_DEVICE_NOT_CONNECTED = 0xA003;
    /**
     * @var   SSDEVICEERR_SEQUENCE_ERR
     */
    public static final int SSDEVICEERR_SEQUENCE_ERR = 0xA004;
    /**
     * @var SSDEVICEERR_SCANNING_ERR
     */
    public static final int SSDEVICEERR_SCANNING_ERR = 0xA005;
    /**
     *@var SSDEVICEERR_INVALID_SAVE_FOLDER
     */
    public static final int SSDEVICEERR_INVALID_SAVE_FOLDER = 0xA006;
    /**
     * @var SSDEVICEERR_SAVE_PDF_FILE_ERR
     */
    public static final int SSDEVICEERR_SAVE_PDF_FILE_ERR = 0xA007;
    /**
     * @var  SSDEVICEERR_INVALID_PASSWORD 
     */
    public static final int SSDEVICEERR_INVALID_PASSWORD = 0xA008;
    /**
     * @var  SSDEVICEERR_SEARCH_DEVICE_FAIL
     */
    public static final int SSDEVICEERR_SEARCH_DEVICE_FAIL = 0xA009;
    /** 
     * @fn SSDeviceError()
     * @brief Constructor.   
     * @param[in]   errorCode
     *            normal error code
     */
    SSDeviceError(int errorCode)
    {
        super(errorCode);
    }
}
