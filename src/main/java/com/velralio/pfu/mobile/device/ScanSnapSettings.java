/*
 * Holds the scanner options in one lazily created shared object. It also defines the int codes
 * those options take, the string keys that name each setting and a default code for most of them.
 * The instance fields are read and written through plain accessors that store whatever they are
 * given, with no range check against the codes. A new instance starts with Java's zero values, not
 * the DEFAULT_ constants, so the defaults apply only where a caller copies them in. getInstance
 * hands the same object to every caller, so a change made through one reference is seen through
 * all.
 */
package com.velralio.pfu.mobile.device;

class ScanSnapSettings {

    // 文件命名方式
    public static final int FILENAME_YMD_LONG = 0;
    /**
     * Codes 0 to 3 go into fileNameType, the field DEFAULT_FILE_NAME_TYPE names as its default.
     * setFileNameType stores any int, so a value outside this set is kept as given.
     */
    public static final int FILENAME_YMD_LONG_IX500 = 1;
    public static final int FILENAME_YMD_SHORT = 2;

    public static final int FILENAME_CUSTOM = 3;

    // 图像质量可选项
    public static final int QUALITY_AUTO = 0;
    /**
     * Quality codes run from 0 to 3, rising with fineness from normal to superfine, so they can be
     * compared by size. 0 is auto and sits outside that order.
     */
    public static final int QUALITY_NORMAL = 1;
    public static final int QUALITY_FINE = 2;
    public static final int QUALITY_SUPERFINE = 3;

    // 图像颜色模式
    public static final int COLOR_MODE_AUTO = 0;
    /**
     * Color codes 0 to 3. The mono darkness is kept apart in binaryDensity on the scale below,
     * with its own default DEFAULT_COLOR_MODE_BINARY_DENSITY.
     */
    public static final int COLOR_MODE_COLOR = 1;
    public static final int COLOR_MODE_GRAY = 2;
    public static final int COLOR_MODE_MONO = 3;

    // 黑白浓度可选项
    public static final int COLOR_MODE_MONO_DEEP_LIGHT_1 = 1;
    /**
     * Darkness codes form one scale from 1 to 11 with no 0: light 1 to 5, normal 6 and heavy 7 to
     * 11. A heavy level n is therefore 6 + n, so HEAVY_3 is 9.
     */
    public static final int COLOR_MODE_MONO_DEEP_LIGHT_2 = 2;
    public static final int COLOR_MODE_MONO_DEEP_LIGHT_3 = 3;
    public static final int COLOR_MODE_MONO_DEEP_LIGHT_4 = 4;
    public static final int COLOR_MODE_MONO_DEEP_LIGHT_5 = 5;

    /**
     * NORMAL sits at 6, between the five light and five heavy steps, and is the default darkness.
     */
    public static final int COLOR_MODE_MONO_DEEP_NORMAL = 6;

    public static final int COLOR_MODE_MONO_DEEP_HEAVY_1 = 7;
    public static final int COLOR_MODE_MONO_DEEP_HEAVY_2 = 8;
    public static final int COLOR_MODE_MONO_DEEP_HEAVY_3 = 9;
    public static final int COLOR_MODE_MONO_DEEP_HEAVY_4 = 10;
    public static final int COLOR_MODE_MONO_DEEP_HEAVY_5 = 11;

    // 扫描面 可选项
    public static final int READ_FRONT_FACE = 1;
    /**
     * Only 1 and 3 are defined for the scanned side, and there is no code 2. faceToRead holds 0,
     * which is neither, until it is set.
     */
    public static final int READ_BOTH_FACES = 3;

    // 页面大小可选项
    public static final int PAGE_SIZE_AUTO = 0;
    /**
     * Page size codes are not a continuous range (0, 1 to 4, 164 to 166, 181 and 182). A check on
     * them needs the exact set, not a min and max.
     */
    public static final int PAGE_SIZE_A4 = 164;
    public static final int PAGE_SIZE_A5 = 165;
    public static final int PAGE_SIZE_A6 = 166;
    public static final int PAGE_SIZE_B5 = 181;
    public static final int PAGE_SIZE_B6 = 182;
    public static final int PAGE_SIZE_HAGAKI = 1;
    public static final int PAGE_SIZE_NAMECARD = 2;
    public static final int PAGE_SIZE_LETTER = 3;
    public static final int PAGE_SIZE_LEGAL = 4;

    //文件压缩
    public static final int FILE_COMPRESSION_SMALLEST = 1;
    /**
     * Compression codes run from 1 to 5, with 3 in the middle as the default. 0 is not a defined
     * level, yet fileCompression holds 0 until it is set.
     */
    public static final int FILE_COMPRESSION_SMALLER = 2;
    public static final int FILE_COMPRESSION_NORMAL = 3;
    public static final int FILE_COMPRESSION_LARGE = 4;
    public static final int FILE_COMPRESSION_LAGREST = 5;

    //扫描文件类型
    public static final int SCAN_FILE_TYPE_JPG = 0; //JPG
    /**
     * DEFAULT_SCAN_FILE_TYPE uses 2, so a multi-page PDF is the default output.
     */
    public static final int SCAN_FILE_TYPE_PDF_SINGLE_MODE = 1; //PDF,一页一个PDF
    public static final int SCAN_FILE_TYPE_PDF_MULTI_MODE = 2; //PDF,多页合为一个PDF

    // 进纸模式可选项
    public static final int FEED_MODE_CONTINUE_OFF = 0;
    public static final int FEED_MODE_CONTINUE_ON = 1;
    public static final int FEED_MODE_MANUAL_FEED_ON = 2;

    // 纸张处理
    public static final int PAPER_HANDLING_NONE = 0;
    /**
     * Paper handling codes 0 to 2 for paperHandling; DEFAULT_PAPER_HANDLING is 0.
     */
    public static final int PAPER_HANDLING_UTRUN = 1;
    public static final int PAPER_HANDLING_RETRUN = 2;

    // 设置项键名
    public static final String SCANNER_FILE_NAME = "scanner_filename";
    /**
     * Each key string is the name a setting is looked up by, so changing a string leaves any value
     * stored under the old one unmatched. Some constant names differ from their strings, such as
     * SCANNER_SCAN_FILE_TYPE, so refer to the constant rather than retyping the text.
     */
    public static final String SCANNER_IMAGE_QUALITY = "scanner_image_quality";
    public static final String SCANNER_COLOR_MODE = "scanner_color_mode";
    public static final String SCANNER_SCANNING_SIDE = "scanner_scanning_side";
    /**
     * The continue-read and feed-setting keys come in one copy per model suffix (two continue-read
     * keys and five feed-setting keys), so each model's value has its own key.
     */
    public static final String SCANNER_CONTINUE_READ_IX500 = "scanner_continue_read_ix500";
    public static final String SCANNER_CONTINUE_READ_IX100 = "scanner_continue_read_ix100";
    public static final String SCANNER_FEED_SETTING_IX500 = "scanner_feed_setting_ix500";
    public static final String SCANNER_FEED_SETTING_IX100 = "scanner_feed_setting_ix100";
    public static final String SCANNER_FEED_SETTING_IX1500 = "scanner_feed_setting_ix1500";
    public static final String SCANNER_FEED_SETTING_IX1300_UTRUN = "scanner_feed_setting_ix1300_utrun";
    public static final String SCANNER_FEED_SETTING_IX1300_RETRUN = "scanner_feed_setting_ix1300_retrun";
    public static final String SCANNER_BLANK_PAGE_REMOVAL = "scanner_blank_page_removal";
    public static final String SCANNER_BLEED_THROUGH_REDUCTION = "scanner_bleed_through_reduction";
    public static final String SCANNER_PAPER_SIZE = "scanner_paper_size";
    public static final String SCANNER_MULTI_FEED = "scanner_multi_feed";
    public static final String SCANNER_FILE_COMPRESSION = "scanner_file_compression";
    public static final String SCANNER_CUSTOM_FILE_NAME = "scanner_custom_filename";
    // 扫描文件类型：0=》Jpeg 1=》e-doc 单页保存 2=》e-doc 整体保存
    public static final String SCANNER_SCAN_FILE_TYPE = "scan_file_type";
    //JPEG文件是否按多页同时存在一个文件夹的形式保存：（true，false）
    public static final String SCANNER_SCAN_FILE_TYPE_JPEG_SAVE_TOGETHER = "scanner_scan_file_type_jpeg_save_together";
    //记录扫描文件的保存路径
    public static final String SCANNER_SCAN_FILE_SAVE_PATH = "scanner_scan_pdf_save_path";
    // 保存黑白浓度的选择项
    public static final String SCANNER_SCAN_COLOR_MODE_MONO_DEEP_LEVEL = "scanner_scan_color_mode_mono_deep_level";

    //保存路径是否为默认路径
    public static final String SCANNER_SCAN_FILE_SAVE_PATH_ISDEFAULT = "scanner_scan_file_save_path_isdefault";

    /**
     * As a date pattern this gives a 19-character name with dashes between fields. HH is the 0 to
     * 23 hour, and MM is the month while mm is minutes.
     */
    public static final String SCANNER_FILE_NAME_LONG_IX500_FORMAT = "yyyy-MM-dd-HH-mm-ss";

    /**
     * The same fields with no separators, 14 digits in all.
     */
    public static final String SCANNER_FILE_NAME_SHORT_FORMAT = "yyyyMMddHHmmss";

    // 纸张处理
    public static final String SCANNER_PAPER_HANDLING = "scaner_paper_handling";
    // 纸张保护
    public static final String SCANNER_PAPER_PROECTION = "scanner_paper_proection";
    // 自动扫描
    public static final String SCANNER_AUTOMATIC_SCAN = "scanner_automatic_scan";

    // 默认值
    public static final int DEFAULT_FILE_NAME_TYPE = FILENAME_YMD_LONG;
    // 默认扫描图像质量为：自动
    public static final int DEFAULT_IMAGE_QUALITY = QUALITY_AUTO;
    public static final int DEFAULT_COLOR_MODE = COLOR_MODE_AUTO;
    public static final int DEFAULT_COLOR_MODE_BINARY_DENSITY = COLOR_MODE_MONO_DEEP_NORMAL;
    // 默认扫描面为：两面扫描
    public static final int DEFAULT_READ_FACE = READ_BOTH_FACES;
    // 默认删除空白页
    public static final boolean DEFAULT_BLANK_PAGE_REMOVAL = true;
    /**
     * Bleed-through reduction and e-doc mode both default to off.
     */
    public static final boolean DEFAULT_BLEED_THROUGH_REDUCTION = false;
    public static final boolean DEFAULT_E_DOC_MODE = false;
    // 默认扫描纸张尺寸为：自动
    public static final int DEFAULT_PAGE_SIZE = PAGE_SIZE_AUTO;
    // 默认多张同时进纸检测：开启
    public static final boolean DEFAULT_MULTI_FEED = true;
    //默认JPG文件多页合一个文件夹存放
    public static final boolean DEFAULT_JPEG_SAVE_TOGETHER = true;
    //默认文件压缩
    public static final int DEFAULT_FILE_COMPRESSION = FILE_COMPRESSION_NORMAL;
    // 纸张处理,默认无
    public static final int DEFAULT_PAPER_HANDLING = PAPER_HANDLING_NONE;
    // 纸张保护,默认开启
    public static final boolean DEFAULT_PAPER_PROECTION = true;

    /**
     * Start mode codes. The instance keeps this choice in the boolean quickStart, so these ints
     * are not stored in it directly.
     */
    public static final int IX1300_START_MODE_NORMAL = 0;
    public static final int IX1300_START_MODE_QUICK = 1;

    //默认保存路径为空
    public static final String DEFAULT_FILE_SAVE_PATH = "";

    //默认的保存路径是否为默认路径
    public static final boolean DEFAULT_FILE_SAVE_PATH_ISDEFAULT = true;

    //默认的文件类型是scan_file_type=2=》 e-Doc整体保存
    public static final int DEFAULT_SCAN_FILE_TYPE = SCAN_FILE_TYPE_PDF_MULTI_MODE;

    /**
     * Null until the first getInstance call. Nothing in this class clears it, so the one object
     * lasts as long as the class stays loaded.
     */
    private static ScanSnapSettings instance;

    /**
     * Holds a FILENAME_ code.
     */
    private int fileNameType;
    private String fileNameMain;
    /**
     * Holds a QUALITY_ code.
     */
    private int quality;
    /**
     * Holds a COLOR_MODE_ code; the mono darkness level is kept in binaryDensity.
     */
    private int colorMode;
    private boolean bleedThroughReduction;
    private boolean eDocMode;
    /**
     * Holds a READ_ code, 1 or 3 once set.
     */
    private int faceToRead;
    /**
     * Holds a PAGE_SIZE_ code from the scattered set above.
     */
    private int paperSize;
    private boolean multiFeed;
    /**
     * Holds a FILE_COMPRESSION_ code, 1 to 5 once set.
     */
    private int fileCompression;
    /**
     * Set only through the protected setter; no codes for it are defined in this class.
     */
    private int imageFormat;

    //是否自动去除空白页
    private boolean delWhitePage;
    // 扫描文件类型：0=》Jpeg 1=》e-doc 单页保存 2=》e-doc 整体保存
    private int scanFileType;
    // 文件保存路径
    private String fileSavePath;
    /**
     * Set and read only through the protected accessors.
     */
    private boolean continuousRead;
    /** 黑白浓度 */
    private int binaryDensity;
    /**
     * Boolean form of the start mode choice.
     */
    private boolean quickStart;
    // 自动扫描
    private boolean automaticScan;

    // 纸张处理
    private int paperHandling;
    // 回转模式下的进纸设置
    private int reTrunFeedSetting;
    // 纸张保护
    private boolean paperProtection;

    /**
     * The first call creates the object, and every later call returns that same one.
     */
    public static ScanSnapSettings getInstance() {
        if (instance == null) {
            instance = new ScanSnapSettings();
        }
        return instance;
    }

    /**
     * Private, so getInstance is the only way to get an object. Fields start at Java defaults:
     * faceToRead is 0 rather than READ_BOTH_FACES, delWhitePage is false rather than
     * DEFAULT_BLANK_PAGE_REMOVAL, and multiFeed is false rather than DEFAULT_MULTI_FEED.
     */
    private ScanSnapSettings() {
    }

    protected boolean isQuickStart() {
        return quickStart;
    }

    protected void setQuickStart(boolean quickStart) {
        this.quickStart = quickStart;
    }

    protected int getFileNameType() {
        return fileNameType;
    }

    /**
     * Stores the code unchecked; any int, including one outside FILENAME_ 0 to 3, is kept.
     */
    public void setFileNameType(int fileNameType) {
        this.fileNameType = fileNameType;
    }

    public String getFileNameMain() {
        return fileNameMain;
    }

    public void setFileNameMain(String fileNameMain) {
        this.fileNameMain = fileNameMain;
    }

    public boolean isDelWhitePage() {
        return delWhitePage;
    }

    public void setDelWhitePage(boolean delWhitePage) {
        this.delWhitePage = delWhitePage;
    }

    public boolean isBleedThroughReduction() {
        return bleedThroughReduction;
    }

    public void setBleedThroughReduction(boolean bleedThroughReduction) {
        this.bleedThroughReduction = bleedThroughReduction;
    }

    public boolean isEDocMode() {
        return eDocMode;
    }

    public void setEDocMode(boolean eDocMode) {
        this.eDocMode = eDocMode;
    }

    public int getQuality() {
        return quality;
    }

    public void setQuality(int quality) {
        this.quality = quality;
    }

    public int getColorMode() {
        return colorMode;
    }

    public void setColorMode(int colorMode) {
        this.colorMode = colorMode;
    }

    public int getFaceToRead() {
        return faceToRead;
    }

    public void setFaceToRead(int faceToRead) {
        this.faceToRead = faceToRead;
    }

    public boolean isMultiFeed() {
        return multiFeed;
    }

    public void setMultiFeed(boolean multiFeed) {
        this.multiFeed = multiFeed;
    }

    public int getPaperSize() {
        return paperSize;
    }

    public void setPaperSize(int paperSize) {
        this.paperSize = paperSize;
    }

    public int getFileCompression() {
        return fileCompression;
    }

    public void setFileCompression(int fileCompression) {
        this.fileCompression = fileCompression;
    }

    public int getScanFileType() {
        return scanFileType;
    }

    /**
     * Takes a SCAN_FILE_TYPE_ code, 0 to 2, without checking it.
     */
    public void setScanFileType(int scanFileType) {
        this.scanFileType = scanFileType;
    }

    protected void setImageFormat(int imageFormat) {
        this.imageFormat = imageFormat;
    }

    protected int getImageFormat() {
        return imageFormat;
    }

    public void setFileSavePath(String fileSavePath) {
        this.fileSavePath = fileSavePath;
    }

    public String getFileSavePath() {
        return fileSavePath;
    }

    /**
     * Expects the 1 to 11 darkness scale. 0, the starting value, is not one of its codes.
     */
    public void setBinaryDensity(int binaryDensity) {
        this.binaryDensity = binaryDensity;
    }

    public int getBinaryDensity() {
        return binaryDensity;
    }

    /**
     * Protected, like the quick start and automatic scan setters, so only code in this package can
     * change these flags.
     */
    protected void setContinuousRead(boolean continuousRead) {
        this.continuousRead = continuousRead;
    }

    protected boolean isContinuousRead() {
        return continuousRead;
    }

    protected void setAutomaticScan(boolean automaticScan) {
        this.automaticScan = automaticScan;
    }

    /**
     * Takes a PAPER_HANDLING_ code unchecked.
     */
    public void setPaperHandling(int paperHandling) {
        this.paperHandling = paperHandling;
    }

    public int getPaperHandling() {
        return paperHandling;
    }

    public void setReTrunFeedSetting(int reTrunFeedSetting) {
        this.reTrunFeedSetting = reTrunFeedSetting;
    }

    public int getReTrunFeedSetting() {
        return reTrunFeedSetting;
    }

    public void setPaperProtection(boolean paperProtection) {
        this.paperProtection = paperProtection;
    }

    public boolean isPaperProtection() {
        return paperProtection;
    }

}
