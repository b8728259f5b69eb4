package com.velralio.pfu.mobile.device;

/**
 * 功能标志
 */

class FeatureFlags {

    private final int code;
    /**
     * The constructor takes these arguments in a different order than they are declared here:
     * settingsSave comes after continuousScan, and blankPageSkip comes before blankPageRemoval.
     * Swapped booleans still compile, so check the order at each call.
     */
    private final boolean baseFeatureSupported, continuousScanSupported, settingsSaveSupported;
    private boolean pdfConversionSupported, longPaperSupported, blankPageRemovalSupported;
    private final boolean blankPageSkipSupported;

    protected FeatureFlags(int code, boolean baseFeatureSupported, boolean continuousScanSupported,
                           boolean settingsSaveSupported, boolean pdfConversionSupported,
                           boolean longPaperSupported, boolean blankPageSkipSupported,
                           boolean blankPageRemovalSupported) {
        this.code = code;
        this.baseFeatureSupported = baseFeatureSupported;
        this.settingsSaveSupported = settingsSaveSupported;
        this.continuousScanSupported = continuousScanSupported;
        this.blankPageSkipSupported = blankPageSkipSupported;
        this.pdfConversionSupported = pdfConversionSupported;
        this.longPaperSupported = longPaperSupported;
        this.blankPageRemovalSupported = blankPageRemovalSupported;
    }

    public boolean isSettingsSaveSupported() {
        return settingsSaveSupported;
    }

    public int getCode() {
        return code;
    }

    public boolean isContinuousScanSupported() {
        return continuousScanSupported;
    }

    public boolean isBaseFeatureSupported() {
        return baseFeatureSupported;
    }

    public boolean isBlankPageSkipSupported() {
        return blankPageSkipSupported;
    }

    public boolean isLongPaperSupported() {
        return longPaperSupported;
    }

    public boolean isPdfConversionSupported() {
        return pdfConversionSupported;
    }

    public boolean isBlankPageRemovalSupported() {
        return blankPageRemovalSupported;
    }
}
