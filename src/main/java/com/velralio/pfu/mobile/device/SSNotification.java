package com.velralio.pfu.mobile.device;

/**
 * Action names and extra keys for Intents about the device. Receivers must match these strings
 * exactly, character for character. Most action and extra key pairs share a stem and differ only
 * in ".msg" versus ".data". The finished PDF key uses the stem "SSDeviceDidFinishMakPdf" while its
 * action uses "SSDeviceDidFinishMakePDF", so a key cannot be built from its action name. The
 * startup mode pair both use "SSDeviceDidModeChange". Extra keys exist here only for scan status
 * change, device info, error during scan, scanned page, finished PDF and startup mode change. The
 * power off, finish scan, multifeed pause and button actions have no extra key in this interface.
 */
public interface SSNotification {

	/**
	 * Indicate the scan status has changed.
	 */
	public static final String ACTION_SS_DEVICE_SCAN_STATUS_DID_CHANGE
								= "com.velralio.pfu.mobile.device.notify.SSDeviceScanStatusDidChange.msg";

	/**
	 * Indicate the user press the scan button on machine.
	 */
	public static final String ACTION_SS_DEVICE_DID_PRESS_SCAN_BUTTON
								= "com.velralio.pfu.mobile.device.notify.SSDeviceDidPressScanButton.msg";

	/**
	 * Indicate power of the device is off.
	 */
	public static final String ACTION_SS_DEVICE_DID_POWER_OFF
								= "com.velralio.pfu.mobile.device.notify.SSDeviceDidPowerOff.msg";

	/**
	 * Indicate device information has been retrieved from the device.
	 */
	public static final String ACTION_SS_DEVICE_INFO_DID_RECEIVE
								= "com.velralio.pfu.mobile.device.notify.SSDeviceInfoDidReceive.msg";

	/**
	 * Indicate the device has scanned a page.
	 * This notification occurs after scan a page.
	 */
	public static final String ACTION_SS_DEVICE_DID_SCAN_PAGE
								= "com.velralio.pfu.mobile.device.notify.SSDeviceDidScanPage.msg";

	/**
	 * Indicate the device has finished scanning.
	 */
	public static final String ACTION_SS_DEVICE_DID_FINISH_SCAN
								= "com.velralio.pfu.mobile.device.notify.SSDeviceDidFinishScan.msg";

	/**
	 * Indicate the scan has paused for multifeed.
	 */
	public static final String ACTION_SS_DEVICE_DID_PAUSE_FOR_MULTIFEED
							    = "com.velralio.pfu.mobile.device.notify.SSDeviceDidPauseForMultifeed.msg";

	/**
	 * Indicate some errors has occured during the scan.
	 */
	public static final String ACTION_SS_DEVICE_DID_ERROR_DURING_SCAN
							    = "com.velralio.pfu.mobile.device.notify.SSDeviceDidErrorDuringScan.msg";

	/**
	 * Indicate the device has finished making a PDF file.
	 */
	public static final String ACTION_SS_DEVICE_DID_FINISH_MAKE_PDF
								= "com.velralio.pfu.mobile.device.notify.SSDeviceDidFinishMakePDF.msg";

	/**
	 * Indicate the user press the stop button.
	 */
	public static final String ACTION_SS_DEVICE_DID_PRESS_STOP_BUTTON
							    = "com.velralio.pfu.mobile.device.notify.SSDeviceDidPressStopButton.msg";

	/**
	 * Indicate the user press the cancel button.
	 */
	public static final String ACTION_SS_DEVICE_DID_PRESS_CANCEL_BUTTON
							    = "com.velralio.pfu.mobile.device.notify.SSDeviceDidPressCancelButton.msg";

	/**
	 * Indicate the user press the end scan button.
	 */
	public static final String ACTION_SS_DEVICE_DID_PRESS_ENDSCAN_BUTTON
							    = "com.velralio.pfu.mobile.device.notify.SSDeviceDidPressEndScanButton.msg";
	
	/**
	 * Indicate startup mode of Device has been changed.
	 */
	public static final String ACTION_SS_DEVICE_DID_STARTMODE_CHANGE
	    				= "com.velralio.pfu.mobile.device.notify.SSDeviceDidModeChange.msg";

	/**
	 * The key of the extra data of {@link android.content.Intent} for a scan status change.
	 */
	public static final String EXTRA_DATA_SS_DEVICE_SCAN_STATUS_DID_CHANGE
								= "com.velralio.pfu.mobile.device.notify.SSDeviceScanStatusDidChange.data";

	/**
	 * The key of the extra data of {@link android.content.Intent} for the device information.
	 */
	public static final String EXTRA_DATA_SS_DEVICE_INFO
								= "com.velralio.pfu.mobile.device.notify.SSDeviceInfo.data";

	/**
	 * The key of the extra data of {@link android.content.Intent} for an error during the scan.
	 */
	public static final String EXTRA_DATA_SS_DEVICE_DID_ERROR_DURING_SCAN
							    = "com.velralio.pfu.mobile.device.notify.SSDeviceDidErrorDuringScan.data";

	/**
	 * The key of the extra data of {@link android.content.Intent} for a scanned page.
	 */
	public static final String EXTRA_DATA_SS_DEVICE_DID_SCAN_PAGE
								= "com.velralio.pfu.mobile.device.notify.SSDeviceDidScanPage.data";

	/**
	 * The key of the extra data of {@link android.content.Intent} for a finished PDF.
	 */
	public static final String EXTRA_DATA_SS_DEVICE_DID_FINISH_MAKE_PDF
								= "com.velralio.pfu.mobile.device.notify.SSDeviceDidFinishMakPdf.data";
	
	/**
	 * The key of the extra data of {@link android.content.Intent} for a startup mode change.
	 */
	public static final String EXTRA_DATA_SS_DEVICE_DID_STARTMODE_CHANGE
	   							= "com.velralio.pfu.mobile.device.notify.SSDeviceDidModeChange.data";
}
