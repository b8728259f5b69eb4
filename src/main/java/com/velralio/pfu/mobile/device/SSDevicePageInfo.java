package com.velralio.pfu.mobile.device;

import java.io.Serializable;

/**
 * file SSDevicePageInfo.java
 */
public class SSDevicePageInfo implements Serializable {
	/**
	 * this is pagenumber
	 */
	private int pageNumber;
	/**
	 * this is filepathfront
	 */
	private String filePathFront;
	/**
	 * this is filepathback
	 */
	private String filePathBack;
	/**
	 * this is true blank front page
	 */
	private boolean blankFront;
	/**
	 * this is true blank back page
	 */
	private boolean blankBack;

	/**
	 * @fn   SSDevicePageInfo()
	 * @brief 
	 *      Constructor.
	 *	
	 * @param[in] pageNumber : Page number.
	 * @param[in] filePathFront : image of front-side.
	 * @param[in] filePathBack : image of back-side.
	 * @param[in] blankFront : true if front-side is blank page.
	 * @param[in] blankBack : true if back-side is blank page.
	 */
	SSDevicePageInfo(int pageNumber, String filePathFront, String filePathBack, boolean blankFront, boolean blankBack) {
		this.pageNumber = pageNumber;
		this.filePathFront = filePathFront;
		this.filePathBack = filePathBack;
		this.blankFront = blankFront;
		this.blankBack = blankBack;
	}

	/**
	 * @fn    int getPageNumber()
	 * @brief 
	 *    This interface is used to get PageNumber.
	 *
	 * @return 
	 *   PageNumber.<br>
	 *
	 */
	public int getPageNumber() {
		return pageNumber;
	}

	/**
	 * @fn    public String getFilePathFront()
	 * @brief 
	 *    This interface is used to get FilePath.
	 *
	 * @return 
	 *     FilePath.<br>
	 *
	 */
	public String getFilePathFront() {
		return filePathFront;
	}

	/**
	 * @fn    public String getFilePathBack()
	 * @brief 
	 *    This interface is used to get FilePath.
	 *
	 * @return 
	 *     FilePath.<br>
	 *
	 */
	public String getFilePathBack() {
		return filePathBack;
	}

	/**
	 * @fn    public boolean getBlankFront()
	 * @brief 
	 *    This interface is used to get IsBlankFrontPG.
	 *
	 * @return 
	 *     IsBlankFrontPG.<br>
	 *
	 */
	public boolean getBlankFront() {
		return blankFront;
	}

	/**
	 * @fn    public boolean getBlankBack()
	 * @brief 
	 *    This interface is used to get IsBlankBackPG.
	 *
	 * @return 
	 *     IsBlankBackPG.<br>
	 *
	 */
	public boolean getBlankBack() {
		return blankBack;
	}
}
