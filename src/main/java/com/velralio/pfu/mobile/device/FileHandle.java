package com.velralio.pfu.mobile.device;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Holds a file and its output stream.
 */
class FileHandle {
    /**
     * File handle
     */
    public File file;
    /**
     * File stream
     */
    public FileOutputStream stream;
    
    /**
     * Reset values of file & stream to null
     */
    public void reset() {
        // Only drops the references. The stream is not closed here, so close it first.
        this.file = null;
        this.stream = null;
    }
}
