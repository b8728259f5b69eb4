/*
 * Adds scan-phase status codes to the connect status type; each instance wraps one int passed to
 * the parent constructor.
 */
package com.velralio.pfu.mobile.device;

public class SSDeviceScanStatus extends PFUDeviceConnectStatus {
	
	public static final int DEVICE_STATUS_SCANNING = 0xa001;
	
	public static final int DEVICE_STATUS_PAUSED_FOR_MULTIFEED = 0xa002;
	
	public static final int DEVICE_STATUS_PAUSED_FOR_ERROR = 0xa003;
	
	public static final int DEVICE_STATUS_PAUSED_FOR_WAITINGSCAN = 0xa004;

	/**
	 * Package-private, so only code in this package creates scan statuses.
	 */
	SSDeviceScanStatus(int status) {
		super(status);
	}
}
