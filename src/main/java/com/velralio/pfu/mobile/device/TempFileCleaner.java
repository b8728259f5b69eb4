package com.velralio.pfu.mobile.device;

import java.io.File;
import java.util.LinkedList;

class TempFileCleaner 
{
	public boolean cancelled;
    public boolean finished;
    public LinkedList<String> doneFiles;
    public LinkedList<String> pendingFiles;
    public LinkedList<String> failedFiles;
    public void deleteFiles(final LinkedList<String> list) {
        while (list.size() != 0) {
            final String s = list.removeFirst();
            File file = new File(s);
            if (file.exists()) {
                file.delete();
            }
        }
    }

    public TempFileCleaner() {
    	cancelled = false;
        finished = false;
        pendingFiles = new LinkedList<String>();
        doneFiles = new LinkedList<String>();
        failedFiles = new LinkedList<String>();
    }
}
