/*
 * Turns image files that callers queue into one PDF, using a single worker thread that createPdf
 * starts. Callers queue paths with addImage or addImageRotated, and both wait until the worker has
 * started. The worker peeks at each path and adds it through ImagePdfWriter, then moves the file
 * to a kept list bounded by maxPages or deletes it. closePdf lets the worker drain the queue and
 * then joins it, while cancelPdf makes it stop at its next pass. When the loop ends, the worker
 * finishes the PDF and rotates matching pages by 180 degrees, and clear deletes the remaining
 * files and drops the shared instance.
 */
package com.velralio.pfu.mobile.device;

import android.os.Build;
import android.os.Environment;

import java.io.File;

/**
 * Builds a PDF from queued images on a worker thread.
 */
class PdfBuilder {
    private final int initialState = 0;
    private ImagePdfWriter nativePdf = new ImagePdfWriter();
    private PFULog logger = PFULog.getInstance();
    private String logTag = "";
    /**
     * Only the worker increments this, after a successful add; createPdf refuses to start unless
     * it is still zero, and its value is passed as the page count to rotatePdf180.
     */
    public volatile int pagesAdded = 0;// Num of pages 
    private TempFileCleaner imageQueue = new TempFileCleaner(); // Image list structure
    private String producerName = null;
    public String outputPath; // Output PDF path
    private boolean created;
    private Thread worker;// Thread adding the queued images to the PDF
    /**
     * Result of the last ImagePdfWriter.addImage call. The initial 1 means no page has been added
     * yet, 0 means the last add succeeded, and the worker stops on any non-zero result after an
     * add.
     */
    public volatile int addResult = 1;// Add image to lib error code
    /**
     * Set by closePdf. The worker exits only once this is set and the pending queue is empty, so
     * every queued image is added before the join returns.
     */
    private volatile boolean closeRequested = false;// Indicates the PDF is being closed
    private int maxPages;// Num of pages can keep images 
    private String currentImage = null;// To keep peek image
    private boolean running = false;
    private static PdfBuilder instance = null;
    /**
     * The value 1 is the idle state, which getErrorCode does not log; interrupted sleeps and joins
     * set 2, and createPdf and closePdf set their own codes.
     */
    private int errorCode = 1;

    /**
     * rotatePdf180 rotates a page only when the second field of its rotation entry equals tag1 and
     * the third field equals tag2.
     */
    private String tag1 = "2";

    private String tag2 = "3";

    private String rotatedFileCreator = "PFU ScanSnap SDK for Android #";

    /**
     * Zero-based page index written into each rotation entry; it is static, advanced under the
     * queue lock by addImageRotated, and reset to 0 when the worker ends.
     */
    public static int imageIndex = 0;

    private String tempDir = null;

    /**
     * Creates the shared builder lazily, without locking. clear sets instance to null, so the next
     * call returns a new builder with a fresh, unstarted worker; this matters because a Thread can
     * be started only once.
     */
    public static PdfBuilder getInstance() {
        if (instance == null) {
            instance = new PdfBuilder();
        }
        return instance;
    }

    PdfBuilder() {
        worker = new Thread(new Runnable() {
            @Override
            public void run() {
                logger.addLog(logTag, "m_addPageThread start", 3);
                // Setting started releases callers waiting in addImage and addImageRotated, so
                // images are queued only once the worker runs. createPdf in turn needs started
                // still false.
                imageQueue.started = true;
                running = true;
                while (true) {
                    boolean peeked = false;
                    if (imageQueue.cancelled) {
                        logger.addLog(logTag, "Break add page thread1", 3);
                        break;
                    }
                    // The head is only peeked at under the lock and is removed after addImage
                    // returns, so getQueueSize still counts the image being added.
                    synchronized (imageQueue.pendingFiles) {
                        if ((imageQueue.pendingFiles.size() == 0) && closeRequested) {
                            logger.addLog(logTag, "b_closePDF = true break", 3);
                            break;
                        }
                        if (imageQueue.pendingFiles.size() > 0) {
                            currentImage = imageQueue.pendingFiles.peek();
                            peeked = true;
                        }
                    }
                    // A null head entry is dropped without being added, and the worker then polls
                    // again after 300 ms, as it also does when the queue is empty.
                    if (currentImage == null) {
                        if (peeked == true) {
                            imageQueue.pendingFiles.removeFirst();
                        }
                        try {
                            Thread.sleep(300);
                        } catch (InterruptedException e) {
                            logger.addLog(logTag, "sleep faile", 2);
                            errorCode = 2;
                            e.printStackTrace();
                        }
                        continue;
                    }
                    logger.addLog(logTag, "add page to PDF:" + currentImage, 3);
                    addResult = nativePdf.addImage(currentImage);
                    if (peeked == true) {
                        imageQueue.pendingFiles.removeFirst();
                    }
                    int backlog = 0;
                    int nCnt = 0;
                    synchronized (imageQueue.pendingFiles) {
                        nCnt = imageQueue.pendingFiles.size();
                    }
                    // backlog counts images not yet finished, including the current one. Kept files in
                    // doneFiles are trimmed so queued plus kept never exceeds maxPages; once the
                    // backlog alone reaches maxPages, nothing is kept. For example, with maxPages
                    // 3 and two images queued, backlog is 3, so all kept files are deleted and only
                    // the current one stays.
                    backlog = nCnt + 1;
                    if (backlog >= maxPages) {
                        while (imageQueue.doneFiles.size() != 0) {
                            File f = null;
                            String keptPath = imageQueue.doneFiles.removeFirst();
                            f = new File(keptPath);
                            if (f.exists()) {
                                logger.addLog(logTag, "delete save list list(step 1): " + f.getName(), 3);
                                f.delete();
                            }
                        }
                        // When the backlog equals maxPages, the current file is the only one kept.
                        // When it exceeds maxPages, for example maxPages 2 with three more images
                        // queued giving a backlog of 4, the current file is deleted right after it
                        // is added.
                        if (backlog == maxPages) {
                            imageQueue.doneFiles.add(currentImage);
                            logger.addLog(logTag, "add save list(step 1):" + currentImage, 3);
                        } else {
                            File f = new File(currentImage);
                            if (f.exists()) {
                                f.delete();
                                logger.addLog(logTag, "delete wait list list: " + currentImage, 3);
                            }
                        }
                    } else if (backlog < maxPages && nCnt >= 0) {
                        while ((backlog + imageQueue.doneFiles.size()) > maxPages) {
                            String keptPath = imageQueue.doneFiles.removeFirst();
                            File f = new File(keptPath);
                            if (f.exists()) {
                                f.delete();
                                logger.addLog(logTag, "delete save list(step 2): " + f.getName(), 3);
                            }
                        }
                        imageQueue.doneFiles.add(currentImage);
                        logger.addLog(logTag, "add save list(step 2):" + currentImage, 3);
                    }
                    // The kept-list bookkeeping above runs before this check, so a failed image is
                    // still kept or deleted like a successful one.
                    if (addResult != 0) {
                        logger.addLog(logTag, "Add page faileErr = " + addResult, 2);
                        errorCode = addResult;
                        break;
                    }
                    pagesAdded++;
                    logger.addLog(logTag, "add page = " + pagesAdded, 3);
                    currentImage = null;
                }
                running = false;
                // Only a PDF that create opened is finished. After a failed add with a code other
                // than 0 or 1, the worker keeps the file open, polling every 100 ms, until
                // closePdf or cancelPdf sets its flag; errorCode then takes the finish result.
                if (created) {
                    if (addResult != 0 && addResult != 1) {
                        while (!closeRequested && !imageQueue.cancelled) {
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException e) {
                                logger.addLog(logTag, "sleep failed", 2);
                                errorCode = 2;
                                e.printStackTrace();
                            }
                        }
                        errorCode = nativePdf.finish(producerName);
                        logger.addLog(logTag, "Native close PDF faile", 2);
                    } else {
                        errorCode = nativePdf.finish(producerName);
                    }
                }
                // Temporary images are deleted here only when the last add succeeded; after a
                // failure, or when the loop ended before any add, they stay for clear to delete.
                if (addResult == 0) {
                    logger.addLog(logTag, "close PDF(addPageThread)", 3);
                    imageQueue.deleteFiles(imageQueue.doneFiles);
                    synchronized (imageQueue.pendingFiles) {
                        imageQueue.deleteFiles(imageQueue.pendingFiles);
                    }
                }
                // Rotation runs after the PDF has been finished, whether or not the add loop
                // succeeded.
                rotatePdf180(outputPath, pagesAdded);
                imageIndex = 0;
                logger.addLog(logTag, "m_addPageThread end", 3);
            }
        });
    }

    /**
     * Waits with no timeout for the worker to end; if the worker was never started or has already
     * ended, isAlive is false and the method returns at once.
     */
    private void joinWorker() {
        if (worker.isAlive()) {
            try {
                logger.addLog(logTag, "Thread join", 3);
                worker.join();
                logger.addLog(logTag, "Thread join end", 3);
            } catch (InterruptedException e) {
                logger.addLog(logTag, "Thread join faile", 2);
                errorCode = 2;
                e.printStackTrace();
            }
        }
    }

    private void rotatePdf180(String rotatePdfPath, int rotatePagesAdded) {
        int nErrCode = 0;
        int nLevel = Build.VERSION.SDK_INT;
        logger.addLog(logTag, "rotatePDF180() : JPEG mode page rotate begin ; angle is 180.", 2);
        // Only addImageRotated sets tempDir; if it is still null, new File throws
        // NullPointerException, the catch below returns early, and no page is rotated.
        String workPath = tempDir;
        FileEdit fedit;
        int sdk_level = Build.VERSION.SDK_INT;
        String testLogPath;
        // API level 30 and above use a log path under Documents; lower levels use one directly
        // under the external storage root.
        if (sdk_level >= 30) {
            testLogPath = Environment.getExternalStorageDirectory()
                    + "/Documents/ScanSnap/log.txt";
        } else {
            testLogPath = Environment.getExternalStorageDirectory()
                    + "/ScanSnap/log.txt";
        }
        fedit = new FileEdit(false, testLogPath, rotatedFileCreator, rotatePdfPath);
        try {
            File directory = new File(workPath);
            if (!directory.exists()) {
                directory.mkdirs();
            }
        } catch (Exception e) {
            logger.addLog(logTag, "rotatePDF180() : JPEG mode Err ocurred when create temp file " + e, 1);
            return;
        }
        // Level 21 and above open the PDF through openPdfHighOs, passing the level on; older
        // levels use openPdf.
        if (nLevel >= 21) {
            logger.addLog(logTag, "V2.4.3 nLevel = " + Integer.toString(nLevel), 2);
            nErrCode = fedit.openPdfHighOs(rotatePdfPath, nLevel);
        } else {
            logger.addLog(logTag, "V2.4.3 nLevel = " + Integer.toString(nLevel), 2);
            nErrCode = fedit.openPdf(rotatePdfPath);
        }
        if (nErrCode == fedit.CODE_OK) {
            // rotate process
            synchronized (imageQueue.rotationEntries) {
                // Entries are removed as they are read. A failed rotate stops the loop and leaves
                // the remaining entries, and savePdf then skips the save.
                while (imageQueue.rotationEntries.size() != 0) {
                    String rotatePdfPage = "";
                    String entry = imageQueue.rotationEntries.removeFirst();
                    String array[] = entry.split(";");
                    if (array == null) {
                        continue;
                    }
                    if (array[1].equals(tag1)) {
                        if (array[2].equals(tag2)) {
                            rotatePdfPage = array[0];
                            // Entries hold the zero-based imageIndex, so a stored value of 0
                            // selects page 1 for rotatePdf.
                            int page = Integer.valueOf(rotatePdfPage) + 1;
                            int rotateResult = fedit.rotatePdf(180, page);
                            if (rotateResult != fedit.CODE_OK) {
                                logger.addLog(logTag, "rotatePDF180() : false : PDF save err after open" + fedit.getLastResult(), 1);
                                break;
                            }
                        }
                    }
                }
            }
            fedit.savePdf();
            logger.addLog(logTag, "rotatePDF180() : JPEG mode page rotate over ; angle is 180.", 1);
        } else {
            // When the PDF cannot be opened, the rotation entries are left in the list.
            logger.addLog(logTag, "V2.4.3 nErrCode = " + Integer.toString(nErrCode), 1);
        }
    }

    boolean isRunning() {
        return running;
    }
    
    /**
     * Starts a new PDF only when no page has been added and the worker has not started, and a
     * negative maxPages becomes 2. On success it starts the worker thread and returns true. An
     * OutOfMemoryError from create sets -15 and any other refusal sets 3; both return false
     * without starting the worker.
     */
    public boolean createPdf(String pdfPath, int maxPages, String workPath, String title) {
        logger.addLog(logTag, "Create PDF file start", 3);
        errorCode = initialState + 1;
        boolean result;
        if (pagesAdded == 0) {
            logger.addLog(logTag, "create PDF", 3);
            outputPath = pdfPath;
            this.maxPages = maxPages;
            // producerName is later passed to finish, and workPath also replaces the default
            // creator string that is handed to FileEdit during rotation.
            producerName = workPath + title;
            rotatedFileCreator = workPath;
            if (this.maxPages < 0) {
                this.maxPages = 2;
            }
            try {
                this.created = this.nativePdf.create(outputPath);
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
                logger.printExceptionLog(e, 3);
                created = false;
                errorCode = -15;
                logger.addLog(logTag, "Create PDF file false; Err code is " + errorCode, 2);
                return false;
            }
            // Creation also requires started still false, that is, the worker has not started
            // yet.
            result = (created && imageQueue.started == false);
        } else {
            // already in
            result = false;
        }
        if (result) {
            worker.start();
            logger.addLog(logTag, "Create PDF file end", 3);
        } else {
            errorCode = 3;
            logger.addLog(logTag, "Create PDF file false; Err code is " + errorCode, 2);
        }
        return result;
    }

    /**
     * Returns only after the worker has started, polling every 300 ms; an interrupt sets errorCode
     * 2 and the wait continues.
     */
    public void addImage(String imagePath) {
        logger.addLog(logTag, "Add image to list start", 3);
        // Blocks until the worker has started and set the started flag.
        while (!imageQueue.started) {
            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
                errorCode = 2;
                logger.addLog(logTag, "Add image sleep failed; Err code is " + errorCode, 2);
                e.printStackTrace();
            }
        }
        synchronized (imageQueue.pendingFiles) {
            imageQueue.pendingFiles.add(imagePath);
        }
        logger.addLog(logTag, "Add iamge to imageList end", 3);
    }

    /**
     * Sets the close flag, waits for the worker to drain the queue and finish the PDF, records -11
     * if no file exists at outputPath, then clears. outputPath must already have been set by
     * createPdf, because new File rejects null.
     */
    public void closePdf() {
        logger.addLog(logTag, "PDF close start", 3);
        closeRequested = true;
        joinWorker();
        File outputFile = new File(outputPath);
        if (!outputFile.exists()) {
            errorCode = -11;
        }
        clear();
        logger.addLog(logTag, "PDF clsoe end", 3);
    }

    /**
     * Sets the cancel flag so the worker leaves its loop at its next pass with any remaining
     * images unadded, then waits for it and clears; the worker still finishes the PDF if create
     * opened it.
     */
    public void cancelPdf() {
        logger.addLog(logTag, "PDF cancel start", 3);
        imageQueue.cancelled = true;
        joinWorker();
        clear();
        logger.addLog(logTag, "PDF cancel end", 3);
    }

    /**
     * Logs only when the code differs from the idle value 1, then returns it.
     */
    public int getErrorCode() {
        if (errorCode != initialState + 1)
            logger.addLog(logTag, "checkError start; err code is " + errorCode, 2);
        return errorCode;
    }

    /**
     * Deletes the files still listed as pending or kept and drops the shared instance; this
     * object's fields and worker are left as they are.
     */
    public void clear() {
        logger.addLog(logTag, "clear start", 3);
        instance = null;
        imageQueue.deleteFiles(imageQueue.pendingFiles);
        imageQueue.deleteFiles(imageQueue.doneFiles);
        logger.addLog(logTag, "clear end", 3);
    }

    /**
     * Counts the pending images under the queue lock, including one the worker is currently
     * adding.
     */
    int getQueueSize() {
        int nCnt = 0;
        synchronized (imageQueue.pendingFiles) {
            nCnt = imageQueue.pendingFiles.size();
        }
        return nCnt;
    }

    /**
     * Records tempDir for rotatePdf180 and waits like addImage for the worker. It then queues the
     * path together with an "index;page;rotate" rotation entry under one lock, so the two are
     * added together.
     */
    public void addImageRotated(String imagePath, int page, int rotate, String rootPath) {
        logger.addLog(logTag, "Add image to list start", 2);
        tempDir = rootPath;
        while (!imageQueue.started) {
            try {
                logger.addLog(logTag, "add image running", 3);
                Thread.sleep(300);
            } catch (InterruptedException e) {
                errorCode = 2;
                logger.addLog(logTag, "Add image sleep failed; Err code is " + errorCode, 1);
                e.printStackTrace();
            }
        }
        synchronized (imageQueue.pendingFiles) {
            imageQueue.pendingFiles.add(imagePath);
            imageQueue.rotationEntries.add(imageIndex + ";" + page + ";" + rotate);
            imageIndex++;
        }
        logger.addLog(logTag, "Add iamge to imageList end", 2);
    }

}
