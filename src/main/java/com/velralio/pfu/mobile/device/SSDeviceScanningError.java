/*
 * Carries one scan error code in a serializable value that code inside this package creates; the
 * package-private constructor stores the code and getErrorCode returns it, with no setter to
 * change it later.
 */
package com.velralio.pfu.mobile.device;

import java.io.Serializable;

public class SSDeviceScanningError implements Serializable {

	/**
	 * Device and page condition codes run without gaps from 0x01 to 0x12.
	 */
	public static final int ERR_PAPER_JAM = 0x00000001;
	
	public static final int ERR_TOP_COVER_OPEN = 0x00000002;
	
	public static final int ERR_DOCUMENT_FEEDER_EMPTY = 0x00000003;
	
	public static final int ERR_INVALID_SAVE_FOLDER = 0x00000004;
	
	public static final int ERR_NOT_ENOUGH_MEMORY = 0x00000005;
	
	public static final int ERR_NO_DISK_SPACE = 0x00000006;
	
	public static final int ERR_FILE_SIZE_LIMIT = 0x00000007;
	
	public static final int ERR_BAD_NETWORK_CONNECTION = 0x00000008;
	
	public static final int ERR_A3_CARRIER_SHEET_DETECTED = 0x00000009;
	
	public static final int ERR_SAVE_IMAGE = 0x0000000a;
	
	public static final int ERR_MULTI_FEED = 0x0000000b;
	
	public static final int ERR_ALL_BLANK_PAPER = 0x0000000c;
	
	public static final int ERR_EMERGENCY_STOP = 0x0000000d;
	
	public static final int ERR_BATTERY_TEMPERATURE = 0x0000000e;
	
	public static final int ERR_PAPER_PROTECTION = 0x0000000f;
	
	public static final int ERR_PAPER_SET = 0x00000010;
	
	public static final int ERR_LONG_PAGE_SCAN = 0x00000011;
	
	public static final int ERR_DIRTY_SENSOR = 0x00000012;
	
	/**
	 * The two unexpected-error codes sit apart at 0x100 and 0x101, outside the 0x01 to 0x12 run.
	 */
	public static final int ERR_UNEXPECTED_SW_ERROR = 0x00000100;
	
	public static final int ERR_UNEXPECTED_HW_ERROR = 0x00000101;
	
	private int errorCode;
	
	SSDeviceScanningError(int errorCode) {
		
		this.errorCode = errorCode;
	}
	
	public int getErrorCode(){
		return errorCode;
	}
}
