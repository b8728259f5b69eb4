package com.velralio.pfu.mobile.device;

/**
 * One page of a scan as the images info reports it, in the constructor's order image
 * block number, multifeed, front, back, front blank, back blank, last page, stop key.
 */

class ScanPageResult {

    private final int imageBlockNum;
    /**
     * The constructor takes these arguments in a different order than they are declared here:
     * hasBack comes after hasFront, and lastPage comes before stopPressed.
     * Swapped booleans still compile, so check the order at each call.
     */
    private final boolean multifeed, hasFront, hasBack;
    private boolean frontBlank, backBlank, stopPressed;
    private final boolean lastPage;

    protected ScanPageResult(int imageBlockNum, boolean multifeed, boolean hasFront,
                           boolean hasBack, boolean frontBlank,
                           boolean backBlank, boolean lastPage,
                           boolean stopPressed) {
        this.imageBlockNum = imageBlockNum;
        this.multifeed = multifeed;
        this.hasBack = hasBack;
        this.hasFront = hasFront;
        this.lastPage = lastPage;
        this.frontBlank = frontBlank;
        this.backBlank = backBlank;
        this.stopPressed = stopPressed;
    }

    public boolean hasBack() {
        return hasBack;
    }

    public int getImageBlockNum() {
        return imageBlockNum;
    }

    public boolean hasFront() {
        return hasFront;
    }

    public boolean isMultifeed() {
        return multifeed;
    }

    public boolean isLastPage() {
        return lastPage;
    }

    public boolean isBackBlank() {
        return backBlank;
    }

    public boolean isFrontBlank() {
        return frontBlank;
    }

    public boolean isStopPressed() {
        return stopPressed;
    }
}
