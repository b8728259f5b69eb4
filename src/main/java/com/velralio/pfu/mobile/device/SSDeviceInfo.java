package com.velralio.pfu.mobile.device;

import java.io.Serializable;

/**
 * @file   SSDeviceInfo.java
 */
public class SSDeviceInfo implements Serializable {
    /**
     *  this is not_get_value
     */
    
    public static final int INVALID_VALUE = -1;
    /**
     *  this is device_info_wifi_strenght_none
     */
    public static final int DEVICE_INFO_WIFI_STRENGHT_NONE = 0;
    /**
     *  this is device_info_wifi_strenght_weak
     */
    public static final int DEVICE_INFO_WIFI_STRENGHT_WEAK = 1;
    /**
     *  this is device_info_wifi_strenght_mdeium
     */
    public static final int DEVICE_INFO_WIFI_STRENGHT_MDEIUM = 2;
    /**
     *  this is device_info_wifi_strenght_strong
     */
    public static final int DEVICE_INFO_WIFI_STRENGHT_STRONG = 3;
    /**
     * Stands apart from the graded strengths 0 to 3, so do not compare it by size against them.
     */
    public static final int DEVICE_INFO_WIFI_STRENGHT_ACCESSPOINT = 0x10;
    /**
     *  this is totalscanpagecount
     */
    private int totalScanPageCount;
	/**
	 *  this is rollercount
	 */
	private int rollerCount;
	/**
	 *  this is wifistrength
	 */
	private int wifiStrength;
	/**
	 *  this is firmware
	 */
	private String firmware;
	/**
	 *  this is batterylevel
	 */
    private int batteryLevel;

	/** 
	 * @fn   SSDeviceInfo(int totalScanPageCount, int rollerCount,
                       int wifiStrength, String firmware, int batteryLevel)
	 * @brief 
	 *      Set ss device information.
	 *	
	 * @param[in] totalScanPageCount : Total number of pages scanned.
	 * @param[in] rollerCount : roller count.
	 * @param[in] wifiStrength : signal level of WIFI network.
	 * @param[in] firmware : ss firmware.
	 * @param[in] batteryLevel : ss battery level.
	 *
	 */
	SSDeviceInfo(int totalScanPageCount, int rollerCount,
	               int wifiStrength, String firmware, int batteryLevel) {
		this.totalScanPageCount = totalScanPageCount;
		this.rollerCount = rollerCount;
		this.wifiStrength = wifiStrength;
		this.firmware = firmware; 
		this.batteryLevel = batteryLevel;
	}

	/** 
	 * @fn    public int getTotalScanPageCount() 
	 * @brief 
	 *    This interface is used to get TotalScanPageCount.
	 *
	 * @return 
	 *     TotalScanPageCount.<br>
	 *
	 */
	public int getTotalScanPageCount() {
		return totalScanPageCount;
	}

	/** 
	 * @fn    public int getRollerCount() 
	 * @brief 
	 *    This interface is used to get RollerCount. 
	 *
	 * @return 
     * RollerCount.<br>
	 *
	 */
	public int getRollerCount() {
		return rollerCount;
	}
	
	/** 
	* @fn    public int getWIFIStrength() 
	* @brief 
	*    This interface is used to get WIFIStrenght. 
	*
	* @return 
	*   wifi strenght state, one of the DEVICE_INFO_WIFI_STRENGHT_ values.
	*
	*/
   public int getWIFIStrength() {
	   return wifiStrength;
   }
   
	/** 
  	* @fn    public String getFirmware() 
  	* @brief 
  	*    This interface is used to get SS firmware.
  	*
  	* @return 
  	*   ss firmware.
  	*
  	*/
   public String getFirmware() {
       return firmware;
   }
   
	/** 
  	* @fn    public int getBatteryLevel() 
  	* @brief 
  	*    This interface is used to get SS battery level.
  	*
  	* @return 
  	*   ss battery level.
  	*
  	*/   
   public int getBatteryLevel() {
	   return batteryLevel;
   }
}
