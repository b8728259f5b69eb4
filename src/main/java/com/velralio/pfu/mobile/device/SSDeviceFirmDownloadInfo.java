package com.velralio.pfu.mobile.device;

import java.io.Serializable;

 /** 
  * @file 	SSDeviceFirmDownloadInfo.java		
  */
public class SSDeviceFirmDownloadInfo implements Serializable {
	/** this is firmdatatotalsize. */
	private long firmDataTotalSize;
	/** this is firmdownloadeddatasize. */
	private long firmDownloadedDataSize;
	/** this is downloadedrate. */
	private int downloadedRate;

	/** 
	* @fn   public long getFirmDataTotalSize()
	* @brief
	*    This interface is used to get FirmDataTotalSize.
	*
	* @return 
	*     FirmDataTotalSize.<br>
	*
	*/
    public long getFirmDataTotalSize() {
        return firmDataTotalSize;
    }
	
	/** 
	* @fn   public long getFirmDownloadedDataSize()
	* @brief
	*    This interface is used to get FirmDownloadedDataSize.
	*
	* @return 
	*     FirmDownloadedDataSize.<br>
	*
	*/
    public long getFirmDownloadedDataSize() {
        return firmDownloadedDataSize;
    }

	/** 
	* @fn public int getDownloadedRate()
	* @brief
	*    This interface is used to get DownloadedRate.
	*
	* @return 
	*     DownloadedRate.<br>
	*
	*/
    public int getDownloadedRate() {
        return downloadedRate;
    }
}
