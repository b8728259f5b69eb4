package com.velralio.pfu.mobile.device;

/**
 * Holds one set of scan options. Every int option starts at INVALID_VALUE and the folder path at
 * null, so a reader can tell an option never set from one set to a real choice.
 */
public class SSDeviceScanSettings {
	/**
	 * Lies outside every option range below, including the negative brightness levels, so it
	 * cannot be taken for a real choice.
	 */
	public static final int INVALID_VALUE = -9999;
	
	public static final int PAPER_SIZE_OPTION_AUTO = 0;
	
	public static final int PAPER_SIZE_OPTION_LETTER = 1;
	
	public static final int PAPER_SIZE_OPTION_LEGAL = 2;
	
	public static final int PAPER_SIZE_OPTION_A4 = 3;
	
	public static final int PAPER_SIZE_OPTION_A5 = 4;
	
	public static final int PAPER_SIZE_OPTION_A6 = 5;
	
	public static final int PAPER_SIZE_OPTION_B5 = 6;
	
	public static final int PAPER_SIZE_OPTION_B6 = 7;
	
	public static final int PAPER_SIZE_OPTION_CARD = 8;
	
	public static final int PAPER_SIZE_OPTION_BUSINESSCARD = 9;

	public static final int FILE_FORMAT_OPTION_JPEG = 0;
	
	public static final int FILE_FORMAT_OPTION_PDF = 1;
	
	public static final int COLOR_MODE_OPTION_AUTO = 0;
	
	public static final int COLOR_MODE_OPTION_COLOR = 1;
	
	public static final int COLOR_MODE_OPTION_GRAY = 2;
	
	public static final int COLOR_MODE_OPTION_BW = 3;
	
	/**
	 * Brightness runs from -5 to 5 with LEVEL6 as 0 in the middle. LEVELn equals n - 6, so LEVEL1
	 * is -5 and LEVEL11 is 5.
	 */
	public static final int BRIGHTNESS_OPTION_LEVEL1 = -5;
	
	public static final int BRIGHTNESS_OPTION_LEVEL2 = -4;
	
	public static final int BRIGHTNESS_OPTION_LEVEL3 = -3;
	
	public static final int BRIGHTNESS_OPTION_LEVEL4 = -2;
	
	public static final int BRIGHTNESS_OPTION_LEVEL5 = -1;
	
	public static final int BRIGHTNESS_OPTION_LEVEL6 = 0;
	
	public static final int BRIGHTNESS_OPTION_LEVEL7 = 1;
	
	public static final int BRIGHTNESS_OPTION_LEVEL8 = 2;
	
	public static final int BRIGHTNESS_OPTION_LEVEL9 = 3;
	
	public static final int BRIGHTNESS_OPTION_LEVEL10 = 4;
	
	public static final int BRIGHTNESS_OPTION_LEVEL11 = 5;
	
	public static final int IMAGE_QUALITY_OPTION_AUTO = 0;
	
	public static final int IMAGE_QUALITY_OPTION_NORMAL = 1;
	
	public static final int IMAGE_QUALITY_OPTION_FINE = 2;
	
	public static final int IMAGE_QUALITY_OPTION_SUPERFINE = 3;
	
	/**
	 * Compression levels start at 1, not 0, so unlike the other options 0 is not a listed
	 * compression value.
	 */
	public static final int COMPRESSION_OPTION_LEVEL1 = 1;
	
	public static final int COMPRESSION_OPTION_LEVEL2 = 2;
	
	public static final int COMPRESSION_OPTION_LEVEL3 = 3;
	
	public static final int COMPRESSION_OPTION_LEVEL4 = 4;
	
	public static final int COMPRESSION_OPTION_LEVEL5 = 5;
	
	public static final int SCANNING_SIDE_OPTION_ONESURFACE = 0;
	
	public static final int  SCANNING_SIDE_OPTION_BOTHSURFACES = 1;
	
	public static final int BLANK_REMOVE_OPTION_OFF = 0;
	
	public static final int BLANK_REMOVE_OPTION_ON = 1;
	
	public static final int MULTI_FEED_OPTION_OFF = 0;
	
	public static final int MULTI_FEED_OPTION_ON = 1;
	
	public static final int BLEED_THROUGH_OPTION_OFF = 0;
	
	public static final int BLEED_THROUGH_OPTION_ON = 1;
	
	public static final int E_DOC_MODE_OPTION_OFF = 0;
	
	public static final int E_DOC_MODE_OPTION_ON = 1;
	
	/**
	 * Feed mode takes one of three values. FEED_MODE_MANUAL_FEED_ON is 2, a third state rather
	 * than another on/off flag.
	 */
	public static final int FEED_MODE_CONTINUE_OFF = 0;
	
	public static final int FEED_MODE_CONTINUE_ON = 1;
	
	public static final int FEED_MODE_MANUAL_FEED_ON = 2;
	
	public static final int PAPER_PROTECTION_OPTION_OFF = 0;
	
	public static final int PAPER_PROTECTION_OPTION_ON = 1;
	
	public static final int REMOVE_STREAK_OPTION_OFF = 0;
	
	public static final int REMOVE_STREAK_OPTION_ON = 1;

	/**
	 * These defaults are what each getter returns until its setter is called. Copying settings
	 * field by field keeps unset options at INVALID_VALUE.
	 */
	private int imageQuality = INVALID_VALUE;
	private int colorMode = INVALID_VALUE;
	private int bleedThrough = INVALID_VALUE;
	private int scanningSide = INVALID_VALUE;
	private int paperSize = INVALID_VALUE;
	private int multiFeed = INVALID_VALUE;
	private int compression = INVALID_VALUE;
	private int blankRemove = INVALID_VALUE;
	private int fileFormat = INVALID_VALUE;
	private String saveFolderPath = null;	
	private int brightness = INVALID_VALUE;	
	private int eDocMode = INVALID_VALUE;
	private int feedMode = INVALID_VALUE;
	private int paperProtection = INVALID_VALUE;	
	/**
	 * No option constants are defined here for feedModeReturnPath or removeStreakSetting beyond
	 * REMOVE_STREAK_OPTION_*. Whatever int the caller gives is kept.
	 */
	private int feedModeReturnPath = INVALID_VALUE;
	private int removeStreakSetting = INVALID_VALUE;	

	/**
	 * Gets the image quality param used for scanning.
	 * @return The image quality param.
	 */
	public int getImageQuality() {
		return imageQuality;
	}

	/**
	 * Sets the image quality param used for scanning.
	 * @param imageQuality The image quality param.
	 *
	 */
	public void setImageQuality(int imageQuality) {
		// Stored without checking it against the IMAGE_QUALITY_OPTION_* constants. The same holds
		// for every setter below, so out-of-range values, or INVALID_VALUE itself, reach whoever
		// reads them.
		this.imageQuality = imageQuality;
	}

	/**
	 * Gets the color mode param used for scanning.
	 * @return The color mode param.
	 */
	public int getColorMode() {
		return colorMode;
	}
	
	/**
	 * Sets the color mode param used for scanning.
	 * @param colorMode The color mode param.
	 *
	 */
	public void setColorMode(int colorMode) {
		this.colorMode = colorMode;
	}
	
	/**
	 * Gets the bleed_Through param used for scanning.
	 * @return The bleed_Through param.
	 */
	public int getBleedThrough() {
		return bleedThrough;
	}
	
	/**
	 * Sets the bleed_Through param used for scanning.
	 * @param bleedThrough The bleed_Through param.
	 *
	 */
	public void setBleedThrough(int bleedThrough) {
		this.bleedThrough = bleedThrough;
	}
	
	/**
	 * Gets the scanning side param used for scanning.
	 * @return The scanning side param.
	 */
	public int getScanningSide() {
		return scanningSide;
	}
	
	/**
	 * Sets the scanning side param used for scanning.
	 * @param scanningSide The scanning side param.
	 */
	public void setScanningSide(int scanningSide) {
		this.scanningSide = scanningSide;
	}
	

	/**
	 * Gets the paper size param used for scanning.
	 * @return The paper size param.
	 */
	public int getPaperSize() {
		return paperSize;
	}
	
	/**
	 * Sets the paper size param used for scanning.
	 * @param paperSize The paper size param.
	 */
	public void setPaperSize(int paperSize) {
		this.paperSize = paperSize;
	}
	
	/**
	 * Gets the multi feed param used for scanning.
	 * @return The multi feed param.
	 */
	public int getMultiFeed() {
		return multiFeed;
	}
	
	/**
	 * Sets the multi feed param used for scanning.
	 * @param multiFeed The multi feed param.
	 */
	public void setMultiFeed(int multiFeed) {
		this.multiFeed = multiFeed;
	}
	
	/**
	 * Gets the compression param used for scanning.
	 * @return The compression param.
	 */
	public int getCompression() {
		return compression;
	}
	
	/**
	 * Sets the compression param used for scanning.
	 * @param compression The compression param.
	 */
	public void setCompression(int compression) {
		this.compression = compression;
	}
	
	/**
	 * Gets the blank remove param used for scanning.
	 * @return The blank remove param.
	 */
	public int getBlankRemove() {
		return blankRemove;
	}
	
	/**
	 * Sets the blank remove param used for scanning.
	 * @param blankRemove The blank remove param.
	 */
	public void setBlankRemove(int blankRemove) {
		this.blankRemove = blankRemove;
	}
	
	/**
	 * Gets the file format param used for scanning.
	 * @return The file format param.
	 */
	public int getFileFormat(){
		return fileFormat;
	}
	
	/**
	 * Sets the file format param used for scanning.
	 * @param fileFormat The file format param.
	 */
	public void setFileFormat(int fileFormat){
		this.fileFormat = fileFormat;
	}
	
	/**
	 * Sets the folder to receive all the images scanned.
	 * @param saveFolderPath The save folder path.
	 */
	public void setSaveFolderPath(String saveFolderPath) {
		// Kept as given. Passing null returns the path to its unset state.
		this.saveFolderPath = saveFolderPath;
	}
	
	/**
	 * Gets the folder to receive all the images scanned.
	 * @return The save folder path.
	 */
	public String getSaveFolderPath(){
		return saveFolderPath;
	}
	
	/**
	 * Sets the brightness param used for scanning.
	 * @param brightness One of SSDeviceScanSettings.BRIGHTNESS_OPTION_*.
	 */
	public void setBrightness(int brightness){
		// Expects -5 to 5, but any int is stored.
		this.brightness = brightness;
	}
	
	/**
	 * Gets the brightness param used for scanning.
	 * @return SSDeviceScanSettings.BRIGHTNESS_OPTION_* The brightness param.
	 */
	public int getBrightness(){
		return brightness;
	}
	
	/**
	 * Gets the e-docMode param used for scanning.
	 * @return The e-docMode param.
	 */
	public int getEDocMode(){
		return eDocMode;
	}
	
	/**
	 * Sets the e-docMode param used for scanning.
	 * @param eDocMode The e-docMode param.
	 *
	 */
	public void setEDocMode(int eDocMode){
		this.eDocMode = eDocMode;
	}
	
	/**
	 * Gets the feed mode param used for scanning.
	 * @return The feed mode param.
	 */
	public int getFeedMode(){
		return feedMode;
	}
	
	/**
	 * Sets the feed mode param used for scanning.
	 * @param feedMode The feed mode param.
	 *
	 */
	public void setFeedMode(int feedMode){
		// Any int is kept, including values outside the three FEED_MODE_* constants.
		this.feedMode = feedMode;
	}
	
	/**
	 * Gets the paper protection param used for scanning.
	 * @return The paper protection param.
	 */
	public int getPaperProtection(){
		return paperProtection;
	}
	
	/**
	 * Sets the paper protection param used for scanning.
	 * @param paperProtection The paper protection param.
	 *
	 */
	public void setPaperProtection(int paperProtection){
		this.paperProtection = paperProtection;
	}
	
	/**
	 * Gets the feed mode returnPath param used for scanning.
	 * @return The feed mode returnPath param.
	 */
	public int getFeedModeReturnPath(){
		return feedModeReturnPath;
	}
	
	/**
	 * Sets the feed mode returnPath param used for scanning.
	 * @param feedModeReturnPath The feed mode returnPath param.
	 *
	 */
	public void setFeedModeReturnPath(int feedModeReturnPath){
		this.feedModeReturnPath = feedModeReturnPath;
	}
	
	/**
	 * Gets the remove streak setting param used for scanning.
	 * @return The remove streak setting param.
	 */
	public int getRemoveStreakSetting(){
		return removeStreakSetting;
	}
	
	/**
	 * Sets the remove streak setting param used for scanning.
	 * @param removeStreakSetting The remove streak setting param.
	 *
	 */
	public void setRemoveStreakSetting(int removeStreakSetting){
		this.removeStreakSetting = removeStreakSetting;
	}
}
