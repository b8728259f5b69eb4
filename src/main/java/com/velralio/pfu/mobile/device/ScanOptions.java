package com.velralio.pfu.mobile.device;

/**
 * ScanOptions
 *
 */
class ScanOptions {

    /**
     * Enable Auto Rotate function
     */
    public boolean autoRotate;
    /**
     * Enable Auto Crop function
     */
    public boolean autoCrop;
  

    /**
     * Both auto rotate and auto crop default to enabled.
     */
    public ScanOptions() {        
        autoRotate = true;
        autoCrop = true;        
    }   
}
