/*
 * Keeps three lists of file paths plus cancelled and started flags, and can delete every file
 * named in a given list.
 */
package com.velralio.pfu.mobile.device;

import java.io.File;
import java.util.LinkedList;

class TempFileCleaner 
{
	public boolean cancelled;
    public boolean started;
    public LinkedList<String> doneFiles;
    public LinkedList<String> pendingFiles;
    public LinkedList<String> rotationEntries;
    public void deleteFiles(final LinkedList<String> list) {
        // The list is emptied as it goes, so it ends empty even when some paths no longer exist.
        while (list.size() != 0) {
            final String path = list.removeFirst();
            File file = new File(path);
            if (file.exists()) {
                file.delete();
            }
        }
    }

    public TempFileCleaner() {
    	cancelled = false;
        started = false;
        pendingFiles = new LinkedList<String>();
        doneFiles = new LinkedList<String>();
        rotationEntries = new LinkedList<String>();
    }
}
