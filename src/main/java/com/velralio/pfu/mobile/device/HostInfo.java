/*
 * Holds what is known about one discovered host or scanner: its network address and ports,
 * identity strings, status words and flag bytes, all filled through setters. Several queries
 * derive their answer from bits: the top bytes of actionMode and status give RED mode and
 * encryption, profileFlags gives save and display mode, and firmFlags gives forced update and full
 * RED support. getCopy builds a partial duplicate, and isScanSnapSame compares a chosen subset of
 * fields, matching most text fields without regard to case. isSupportDualScan also depends on the
 * paper size held in the shared ScanSnapSettings instance.
 */
package com.velralio.pfu.mobile.device;

import java.io.Serializable;

class HostInfo implements Serializable {
	public static final short HOST_TYPE_WIN		=	0x01;
	public static final short HOST_TYPE_MAC		=	0x02;
	public static final short HOST_TYPE_SCANNER	= 	48;
	
	public static final short HOST_TYPE_SCANNER_IRIS	=	0;
	public static final String HOST_TYPE_SCANNER_IX500	=	"ix500";
	public static final String HOST_TYPE_SCANNER_IX100	=	"ix100";
	public static final String HOST_TYPE_SCANNER_IX1500	=	"ix1500";
	public static final String HOST_TYPE_SCANNER_IX1600	=	"ix1600";
	public static final String HOST_TYPE_SCANNER_IX1300	=	"ix1300";
	public static final String HOST_TYPE_SCANNER_IX2500	=	"ix2500";

	/*** ix100 device operation mode */
	public static final int IX100_DEVICE_INFRASTRUCTURE_MODE	= 0;
	public static final int IX100_DEVICE_SOFTAP_MODE			= 1;

	// ix100
	public static final int IX100_BATTERY_WARNING_LEVEL			= 9;
	/**
	 * The battery setters do not check against these values; batteryStatus and batteryLevel keep
	 * whatever int is passed.
	 */
	public static final int DEVICE_NO_BATTERY					= 0;
	public static final int DEVICE_BATTERY_NO_CHARGE			= 1;
	public static final int DEVICE_BATTERY_CHARGING				= 2;
	public static final int DEVICE_BATTERY_CHARGING_STOP		= 3;
	public static final int DEVICE_BATTERY_ERR					= 254;
	public static final int DEVICE_BATTERY_LEVEL_UNKNOWN		= 255;
	/** this is hosttype. */
	private int hostType;
	/** this is port1. */
	private int port1;
	/** this is port2. */
	private int port2;
	/** this is hostname. */
	private String hostName;
	/** this is ipaddress. */
	private String ipAddress;
	/** this is needpassword. */
	private boolean needPassword;
	/** this is macaddress. */
	private String macAddress;
	/** this is status. */
	private int status;
	/** this is inquirydata. */
	private byte[] inquiryData;
	
	private short ifVersion;
	private String vendor;
	private boolean supportRotate		= false;
	
	private boolean supportDualScan		= false;
	private boolean supportManualFeed	= false;
	private boolean supportContinuous	= false;
	private String productName;
	private String revision;

	private int deviceWifiMode;
	private int wifiStatus;
	private int batteryStatus;
	private int batteryLevel;
	private String serialNumber;
	/** this is regioncode. */
	byte regionCode;
	private String hostUsing;
	/** this is keycode. */
	int keyCode;
	/** this is actionmode. */
	private int actionMode;
	/** this is scannerstatus. */
	private int scannerStatus;
	/** this is occupiedstatus. */
	private int occupiedStatus;
	/** this is notifycode. */
	private int notifyCode;
	
	private int startMode;
	
	/**
	 * These three have package-private setters and no getters, so they are read only through the
	 * bit queries at the end of the class; getCopy carries over firmFlags but not occupiedState or
	 * profileFlags.
	 */
	private short occupiedState;
	private byte profileFlags;
	private byte firmFlags;

	public HostInfo() {}

	public void setHostName(String name) {
		hostName = name;
	}
	
	public String getHostName() {
		return hostName;
	}
	
	public void setIPAddress(String address) {
		ipAddress = address;
	}
	
	/** 
	 * @fn    public void getIPAddress()
	 * @brief 获取成员变量ipaddress值
	 * @return 成员变量ipaddress值
	 */
	public String getIPAddress() {
		return ipAddress;
	}
	
	public void setMacAddress(String address) {
		macAddress = address;
	}
	
	public String getMacAddress() {
		return macAddress;
	}
	
	public void setPort1(int nPort) {
		port1 = nPort;
	}
	
	public int getPort1() {
		return port1;
	}
	
	public void setPort2(int nPort) {
		port2 = nPort;
	}
	
	public int getPort2() {
		return port2;
	}
	
	public void setNeedPassword(boolean bNeedPass) {
		needPassword = bNeedPass;
	}
	
	public boolean getNeedPassword() {
		return needPassword;
	}
	
	public void setStatus(int nStatus) {
		status = nStatus;
	}
	
	public int getStatus() {
		return status;
	}
	
	/**
	 * The caller's array reference is kept, not copied, so later writes to that array show through
	 * getInquiryData.
	 */
	public void setInquiryData(byte[] nInquiryData) {
		inquiryData = nInquiryData;
	}
	
	public byte[] getInquiryData() {
		return inquiryData;
	}
	
	public void setHostType(int nHostType) {
		hostType = nHostType;
	}
	
	public int getHostType() {
		return hostType;
	}
	
	public short getIFVersion() {
		return ifVersion;
	}
	
	public void setIFVersion(short ver) {
		ifVersion = ver;
	}
	
	public String getVendor() {
		return vendor;
	}
	
	public void setVendor(String v) {
		vendor = v;
	}
	
	public boolean isSupportRotate() {
		return supportRotate;
	}
	
	public void setSupportRotate(boolean b) {
		supportRotate = b;
	}
	/**
	 * Dual scan is reported only while the shared settings paper size is 0; getSupportDualScan
	 * below returns the raw flag regardless of the settings.
	 */
	public boolean isSupportDualScan() {
		ScanSnapSettings settings = ScanSnapSettings.getInstance();
		return (supportDualScan && settings.getPaperSize() == 0);
	}
	public void setSupportDualScan(boolean b) {
		supportDualScan = b;
	}
	public boolean getSupportDualScan() {
		return supportDualScan;
	}
	public boolean isSupportManualFeed() {
		return supportManualFeed;
	}
	public void setSupportManualFeed(boolean b) {
		supportManualFeed = b;
	}
	public boolean isSupportContinuous() {
		return supportContinuous;
	}
	public void setSupportContinuous(boolean b) {
		supportContinuous = b;
	}
	public String getProductName() {
		return productName;
	}
	public void setProductName(String r) {
		productName = r;
	}
	public String getRevision() {
		return revision;
	}
	public void setRevision(String r) {
		revision = r;
	}

	/** get ix100 device wifi mode */
	public int getDeviceWifiMode() {
		return deviceWifiMode;
	}
	/** set ix100 device wifi mode */
	public void setDeviceWifiMode(int b) {
		deviceWifiMode = b;
	}
	public void setWifiStatus(int b) {
		wifiStatus = b;
	}
	public int getWifiStatus() {
		return wifiStatus;
	}
	public int getBatteryStatus() {
		return batteryStatus;
	}
	
	public void setBatteryStatus(int b) {
		batteryStatus = b;
	}
	
	public int getBatteryLevel() {
		return batteryLevel;
	}
	
	public void setBatteryLevel(int b) {
		batteryLevel = b;
	}
	public String getSerialNumber() {
		return serialNumber;
	}
	public void setSerialNumber(String serialNumber) {
		this.serialNumber = serialNumber;
	}
	public byte getRegionCode() {
		return regionCode;
	}
	public void setRegionCode(byte regionCode) {
		this.regionCode = regionCode;
	}
	public String getHostUsing() {
		return hostUsing;
	}
	public void setHostUsing(String hostUsing) {
		this.hostUsing = hostUsing;
	}

	public int getKeyCode() {
		return keyCode;
	}
	public void setKeyCode(int keyCode) {
		this.keyCode = keyCode;
	}
	public int getActionMode() {
		return actionMode;
	}
	public void setActionMode(int actionMode) {
		this.actionMode = actionMode;
	}
	public int getScannerStatus() {
		return scannerStatus;
	}
	public void setScannerStatus(int scannerStatus) {
		this.scannerStatus = scannerStatus;
	}
	public int getOccupiedStatus() {
		return occupiedStatus;
	}
	public void setOccupiedStatus(int occupiedStatus) {
		this.occupiedStatus = occupiedStatus;
	}
	public int getNotifyCode() {
		return notifyCode;
	}
	public void setNotifyCode(int notifyCode) {
		this.notifyCode = notifyCode;
	}
	/**
	 * Copies only the fields set below. Inquiry data, support flags, device Wi-Fi mode, battery
	 * fields, start mode, occupied state and the profile flag byte stay at their defaults. A copy
	 * therefore reports the profile and occupied queries as false.
	 */
	public HostInfo getCopy() {
		HostInfo ret = new HostInfo();
		if (hostName != null) {
			// A null source field is skipped, leaving the copy's field null as well.
			ret.setHostName(new String(hostName));
		}
		ret.setHostType(hostType);
		if (ipAddress != null) {
			ret.setIPAddress(new String(ipAddress));
		}
		if (macAddress != null) {
			ret.setMacAddress(new String(macAddress));
		}
		ret.setNeedPassword(needPassword);
		ret.setPort1(port1);
		ret.setPort2(port2);
		ret.setStatus(status);
		ret.setIFVersion(ifVersion);
		ret.setVendor(vendor);
		ret.setProductName(productName);
		ret.setRevision(revision);
		ret.setSerialNumber(serialNumber);
		ret.setRegionCode(regionCode);
		ret.setHostUsing(hostUsing);
		ret.setWifiStatus(wifiStatus);
		ret.setKeyCode(keyCode);
		ret.setActionMode(actionMode);
		ret.setScannerStatus(scannerStatus);
		ret.setOccupiedStatus(occupiedStatus);
		ret.setNotifyCode(notifyCode);
		ret.setFirmFlags(firmFlags);
		return ret;
	}
	/**
	 * Equality for strings is null-aware: two nulls match, and null against non-null differs.
	 * Status, scanner status, occupied status, Wi-Fi status, start mode, inquiry data, support
	 * flags and battery fields are not compared, so hosts that differ only in those count as the
	 * same.
	 */
	public boolean isScanSnapSame(HostInfo cmp) {
		if (cmp == null)
			return false;

		if (keyCode != cmp.getKeyCode()) {
			return false;
		}
		if (ifVersion != cmp.getIFVersion()) {
			return false;
		}
		if (hostType != cmp.getHostType()) {
			return false;
		}
		if (needPassword != cmp.getNeedPassword()) {
			return false;
		}
		
		// The IP address is compared case-sensitively, unlike the MAC, host name, product, vendor,
		// revision, serial number and host-using strings below, which use compareToIgnoreCase.
		if ((ipAddress != null && (cmp.getIPAddress() == null || ipAddress.compareTo(cmp.getIPAddress()) != 0)) 
				|| (ipAddress == null && cmp.getIPAddress() != null)) {
			return false;
		}

		if (port1 != cmp.getPort1()) {
			return false;
		}
		if (port2 != cmp.getPort2()) {
			return false;
		}

		if ((macAddress != null && (cmp.getMacAddress() == null || macAddress.compareToIgnoreCase(cmp.getMacAddress()) != 0)) 
				|| (macAddress == null && cmp.getMacAddress() != null)) {
			return false;
		}
		if ((hostName != null && (cmp.getHostName() == null || hostName.compareToIgnoreCase(cmp.getHostName()) != 0))
				|| (hostName == null && cmp.getHostName() != null)) {
			return false;
		}
		
		if ((productName != null && (cmp.getProductName() == null || productName.compareToIgnoreCase(cmp.getProductName()) != 0))
				|| (productName == null && cmp.getProductName() != null)) {
			return false;
		}

		if ((vendor != null && (cmp.getVendor() == null || vendor.compareToIgnoreCase(cmp.getVendor()) != 0))
				|| (vendor == null && cmp.getVendor() != null)) {
			return false;
		}

		if ((revision != null && (cmp.getRevision() == null || revision.compareToIgnoreCase(cmp.getRevision()) != 0))
				|| (revision == null && cmp.getRevision() != null)) {
			return false;
		}
		
		if ((serialNumber != null && (cmp.getSerialNumber() == null || serialNumber.compareToIgnoreCase(cmp.getSerialNumber()) != 0)) 
				|| (serialNumber == null && cmp.getSerialNumber() != null)) {
			return false;
		}
		
		if (regionCode != cmp.getRegionCode()) {
			return false;
		}

		if ((hostUsing != null && (cmp.getHostUsing() == null || hostUsing.compareToIgnoreCase(cmp.getHostUsing()) != 0))
				|| (hostUsing == null && cmp.getHostUsing() != null)) {
			return false;
		}
		
		if (actionMode != cmp.getActionMode()) {
			return false;
		}
		
		if (notifyCode != cmp.getNotifyCode()) {
			return false;
		}

		// Only bits 0x40 and 0x10 of firmFlags take part here, so two hosts whose flag bytes
		// differ in other bits still match.
		if (this.isDeviceFirmForceUpdated() != cmp.isDeviceFirmForceUpdated()) {
			return false;
		}

		if (this.isREDFullySupported() != cmp.isREDFullySupported()) {
			return false;
		}
		return true;
	}
	
	public int getStartMode() {
		return startMode;
	}

	public void setStartMode(int startMode) {
		this.startMode = startMode;
	}

	void setOccupiedState(short occupiedState) {
		this.occupiedState = occupiedState;
	}

	void setProfileFlags(byte profileFlags) {
		this.profileFlags = profileFlags;
	}

	void setFirmFlags(byte firmFlags) {
		this.firmFlags = firmFlags;
	}

	/**
	 * The top byte of actionMode takes precedence, and the top byte of status is used only when
	 * that byte is zero. The mask after the shift removes sign extension, so status 0x88000000
	 * gives ss 0x88 rather than a negative value. Example: actionMode 0x08000000 gives sf 8, so
	 * RED mode is true whatever status holds; actionMode 0 with status 0x0C000000 gives ss 0x0C,
	 * which is true both here and in isConnectionEncrypted.
	 */
	public boolean isREDMode() {
		int sf = (actionMode >> 24) & 0xFF;
		int ss = (status >> 24) & 0xFF;
		int mode = (sf == 0 ? ss : sf);
		return (mode & 0x08) == 0x08;
	}

	/**
	 * Picks the byte the same way as isREDMode but tests bit 0x04 instead of 0x08.
	 */
	public boolean isConnectionEncrypted() {
		int sf = (actionMode >> 24) & 0xFF;
		int ss = (status >> 24) & 0xFF;
		int mode = (sf == 0 ? ss : sf);
		return (mode & 0x04) == 0x04;
	}

	public boolean isDeviceOccupied() {
		// Only the exact value 1 counts as occupied; any other nonzero state reads as not
		// occupied.
		return occupiedState == 0x0001;
	}

	public boolean isProfileSaveMode() {
		return (profileFlags & 0x40) == 0x40;
	}

	/**
	 * Both bits together are checked first because either single-bit test would also match that
	 * case. Example: profileFlags 0x18 returns 4, 0x08 returns 3, 0x10 returns 2, and a byte with
	 * neither bit, such as 0x40, returns 1. Bit 0x40, used by isProfileSaveMode, never affects
	 * this result.
	 */
	public int getProfileDisplayMode() {
		if ((profileFlags & 0x18) == 0x18) {
			return 4;
		} else if ((profileFlags & 0x08) == 0x08) {
			return 3;
		} else if ((profileFlags & 0x10) == 0x10) {
			return 2;
		}
		return 1;
	}

	public boolean isDeviceFirmForceUpdated() {
		// firmFlags is a signed byte that is sign-extended when promoted to int, but masking with
		// 0x40 still isolates that one bit, so a negative byte such as 0xC0 reports true.
		return (firmFlags & 0x40) == 0x40;
	}

	public boolean isREDFullySupported() {
		return (firmFlags & 0x10) == 0x10;
	}
}
