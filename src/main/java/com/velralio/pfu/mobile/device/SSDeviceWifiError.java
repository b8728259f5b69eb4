/*
 * Holds one Wi-Fi or service error code as a serializable value and defines the code groups it can
 * carry. No constructor is declared, so a new instance reports 0, which equals
 * APP_SCT_RET_SUCCESS.
 */
package com.velralio.pfu.mobile.device;

import java.io.Serializable;

public class SSDeviceWifiError implements Serializable {

	public static final int APP_SCT_RET_SUCCESS = 0x00000000;
	
	public static final int APP_SCT_RET_ERROR = 0x00000010;
	
	/**
	 * Hex literals from 0xa0000003 up exceed Integer.MAX_VALUE and are stored as negative ints:
	 * 0xa0000003 is -1610612733, so a test such as code > 0 does not pick out these failures.
	 */
	public static final int APP_SCT_RET_DISCONNECTED = 0xa0000003;
	
	public static final int APP_SCT_RET_INVALID_PARAM = 0xa0000004;
	
	public static final int APP_SCT_RET_BAD_NETWORK_CONNECTION = 0xa0000007;
	
	public static final int APP_SCT_RET_UNEXPECTED_SW_ERROR = 0xa0000008;
	
	public static final int APP_SCT_RET_UNSUPPORT_VERSION = 0xa0000009;
	
	public static final int APP_SCT_RET_FIRMUPDATE_FAIL = 0xa000000a;
	
	public static final int APP_SCT_RET_SSID_NO_FIND = 0xa000000c;
	
	public static final int APP_SCT_RET_FIRMUPDATE_CANCEL = 0xa000000d;
	
	public static final int APP_SCT_RET_SERVICE_CONNECT_FAIL = 0xa000000e;
	
	public static final int APP_SCT_RET_INTERNAL_ERR = 0xa000000f;
	
	public static final int APP_SCT_RET_UNSUPPORT_DEVICE = 0xa0000010;
	
	public static final int APP_SCT_RET_RESET_SCANNER_INFO_SERVER_ERROR = 0xa0000011;
	
	/**
	 * Access token codes follow the same pattern: 0xf0000001 is -268435455 as an int.
	 */
	public static final int APP_SCLOUD_ACCESS_TOKEN_PARAM_ERROR = 0xf0000001;
	
	public static final int APP_SCLOUD_ACCESS_TOKEN_AUTH_ERROR = 0xf0000002;
	
	public static final int APP_SCLOUD_ACCESS_TOKEN_COMMUNICATION_ERROR = 0xf0000003;
	
	public static final int APP_SCLOUD_ACCESS_TOKEN_UNEXPECTED_ERROR = 0xf0000004;
	
	/**
	 * Profile-info codes reuse the small values 1 to 7 and -1, and -1 also appears in the
	 * start-mode group, so the int alone cannot tell the groups apart.
	 */
	public static final int APP_SET_PROF_INFO_ERR_DISCONNECTED = 1;
	
	public static final int APP_SET_PROF_INFO_ERR_NOT_EXIST = 2;
	
	public static final int APP_SET_PROF_INFO_ERR_LIMIT_OVER = 3;
	
	public static final int APP_SCT_PROF_INFO_ERR_UNSUPPORT_VERSION = 4;
	
	public static final int APP_SCT_PROF_INFO_ERR_NOT_UPDATE = 5;
	
	public static final int APP_SCT_PROF_INFO_ERR_NUM = 6;
	
	public static final int APP_SCT_PROF_INFO_ERR_ENROLL = 7;
	
	public static final int APP_SET_PROF_INFO_ERR_UNKNOWN = -1;
	
	public static final int APP_SET_START_MODE_FAIL_UNKNOWN = -1;
	
	public static final int APP_SET_START_MODE_FAIL_PARAMERR = -2;
	
	public static final int APP_SET_START_MODE_FAIL_NOTREVERSE = -3;
	
	public static final int APP_SET_START_MODE_FAIL_REVERSED = -4;
	
	private int errorCode;
	
	public int getErrorCode(){
		return errorCode;
	}
}
