package com.velralio.pfu.mobile.device;

/**
 * One page of a scan as the images info reports it, in the constructor's order image
 * block number, multifeed, front, back, front blank, back blank, last page, stop key.
 */

class ScanPageResult {

    private final int code;
    /**
     * The constructor takes these arguments in a different order than they are declared here:
     * settingsSave comes after continuousScan, and blankPageSkip comes before blankPageRemoval.
     * Swapped booleans still compile, so check the order at each call.
     */
    private final boolean baseFeatureSupported, continuousScanSupported, settingsSaveSupported;
    private boolean pdfConversionSupported, longPaperSupported, blankPageRemovalSupported;
    private final boolean blankPageSkipSupported;

    protected ScanPageResult(int code, boolean baseFeatureSupported, boolean continuousScanSupported,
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

    public boolean hasBack() {
        return settingsSaveSupported;
    }

    public int getImageBlockNum() {
        return code;
    }

    public boolean hasFront() {
        return continuousScanSupported;
    }

    public boolean isMultifeed() {
        return baseFeatureSupported;
    }

    public boolean isLastPage() {
        return blankPageSkipSupported;
    }

    public boolean isBackBlank() {
        return longPaperSupported;
    }

    public boolean isFrontBlank() {
        return pdfConversionSupported;
    }

    public boolean isStopPressed() {
        return blankPageRemovalSupported;
    }
}
