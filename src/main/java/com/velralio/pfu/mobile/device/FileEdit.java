package com.velralio.pfu.mobile.device;

import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.IOException;

/**
 * Wraps the native JPEG and PDF edit libraries. One instance holds at most one open PDF handle.
 * Public methods return the CODE_ constants, while lastResult keeps the raw native code of the
 * latest call that set it.
 */
public class FileEdit {
    /** this is logtag. */
    private String logTag = "FileEdit";
    /** this is pdfhandle. */
    private long pdfHandle = 0L;
    /** this is usepasswordprotection. */
    private boolean usePasswordProtection = false;
    /** this is password. */
    private String password = "";
    /** this is creator. */
    private String creator = "";
    /** this is folderpath. */
    private String folderPath = "";

    private int sdkVersion = 0;
    private boolean useHighOsHandle = false;

    static {
        // This runs once, when the class loads. If either loadLibrary call throws an Exception,
        // the process exits with status 1.
        try {
            System.loadLibrary("Native_libJpeg");
            System.loadLibrary("Native_libPDFEdit");
        } catch (Exception e) {
            System.err.println("Native code library failed to load.\n" + e);
            System.exit(1);
        }
    }
    // in libpdf error

    /** this is ccode_ok. */
    public static int CODE_OK = 0x000;

    /** this is ccode_not_directory. */
    public static int CODE_NOT_DIRECTORY = -0x001;

    /** this is ccode_pdf_open_failed. */
    public static int CODE_PDF_OPEN_FAILED = -0x002;
    /** this is ccode_pdf_rotate_failed. */
    public static int CODE_PDF_ROTATE_FAILED = -0x003;
    /** this is ccode_err_not_supported. */
    public static int CODE_ERR_NOT_SUPPORTED = -0x004;
    /** this is ccode_pdf_save_failed. */
    public static int CODE_PDF_SAVE_FAILED = -0x005;
    /** this is ccode_pdf_not_open. */
    public static int CODE_PDF_NOT_OPEN = -0x006;

    // in libjpeg error

    /** this is ccode_jpeg_rotate_failed. */
    public static int CODE_JPEG_ROTATE_FAILED = -0x007;
    /** this is ccode_err_reserved. */
    public static int CODE_ERR_RESERVED = -0x008;

    /** this is lastresult. */
    public int lastResult = CODE_OK;

    /** 
     * @fn native int jpegRotate()
     * @brief Use libJpeg to rotate input file.
     * @param[in] filename
     *        input file full path
     *        
     * @param[in] degree
     *         rotate degree
     * 
     * @param[in] out file folder
     *          set rotated output path
     * 
     * @return Returns 0 if successful, not 0 otherwise.
     * 
     */
    private native int jpegRotate(String filename, int degree, String outFolder, 
            boolean useProtect, String protectPassword, String creator);

    /** 
     * @fn native int jpegSetCreator()
     * @brief Use libJpeg to change jpeg creator.
     * @param[in] filename
     *        jpeg file full path
     *        
     * @param[in] tempFile
     *        temp file full path use for write new exif
     *        
     * @param[in] creator
     *        creator name
     *        
     * @return Returns 0 if successful, not 0 otherwise.
     * 
     */
    private native int jpegSetCreator(String filename, String tempFile, String creator);

    /** 
     * @fn native int pdfOpen
     * @brief Use libPDFEdit to open the input file without rotate or save file.
     * @param[in] filename
     *        pdf file full path
     *        
     * @param[in] useProtect
     *        it will use password protect or not.
     *        
     * @param[in] protectPassword
     *        first password for protect pdf file 
     *        
     * @return Returns pdf handle if successful, 0 or less otherwise.
     * 
     */
    private native int pdfOpen(String filename, boolean useProtect, String protectPassword);

    /**
     * Returns null on failure. If element 0 is zero, the handle is in element 1; otherwise element
     * 0 is the handle or error value.
     */
    private native long[] highOSpdfOpen(String filename, boolean useProtect, String protectPassword);

    /** 
     * @fn native int pdfRotate
     * @brief use libPDFEdit to rotate input file
     * @param[in] pdfHandle
     *        pdf handle pointer
     *        
     * @param[in] degree
     *         rotate degree
     *         
     * @param[in] pageid
     *         0, if rotate all page
     *        
     * @return Returns 0 if successful, not 0 otherwise.
     * 
     */
    private native int pdfRotate(long pdfHandle, int degree, int pageID);

    /** 
     * @fn native int pdfSave
     * @brief use libPDFEdit to update and save changes.
     * @param[in] the pdfHandle
     *        pdf handle pointer
     *        
     * @param[in] creator
     *        rotated file creator
     *        
     * @param[in] outputPath
     *        rotated file output full path
     *        
     * @return Returns 0 if successful, not 0 otherwise.
     * 
     */
    private native int pdfSave(long pdfHandle, String creator, String outputPath);

    /** 
     * @fn native void pdfClose
     * @brief use libPDFEdit to close pdf handle
     * @param[in] the pdfHandle
     *        pdf handle pointer
     */
    private native void pdfClose(long pdfHandle);

    /** 
     * @fn FileEdit()
     * @brief  FileEdit constructor
     * @param[in] usePasswordProtection
     *        it will use password protect or not.
     *        
     * @param[in] password
     *        first password for protect pdf file 
     *        
     * @param[in] creator
     *        rotated file creator
     *        
     * @param[in] outputPath
     *        rotated file output folder path; for savePdf, the output file full path
     */
    public FileEdit(Boolean usePasswordProtection, String password, String creator, String outputPath) {
        // Unboxes the Boolean, so a null usePasswordProtection throws NullPointerException here.
        this.usePasswordProtection = usePasswordProtection;
        this.password = password;
        this.creator = creator;
        this.folderPath = outputPath;
        // With sdkVersion 0 and no high-OS handle, rotatePdf and savePdf accept only a positive
        // pdfHandle until openPdfHighOs changes these two fields.
        this.sdkVersion = 0;
        this.useHighOsHandle = false;
    }

    /** 
     * @fn int rotateJpeg
     * @brief call the native jpegRotate method
     * 
     * @param[in] jpegFullPath
     *        jpeg file full path
     *        
     * @param[in] degree
     *         rotate degree
     * 
     * @return Returns 0 if successful, not 0 otherwise.
     * 
     */
    public int rotateJpeg(String jpegFullPath, int degree) {
        // A missing output folder is reported before any native work, and lastResult is left
        // unchanged.
        File folder = new File(folderPath);
        int ret = CODE_OK;
        if (!folder.exists() || !folder.isDirectory()) {
            ret = CODE_NOT_DIRECTORY;
            return ret;
        }

        ret = jpegRotate(jpegFullPath, degree, folderPath, usePasswordProtection, password, creator);
        // The caller only sees CODE_JPEG_ROTATE_FAILED; the native code stays readable through
        // getLastResult.
        lastResult = ret;
        if (ret != CODE_OK) {
            return CODE_JPEG_ROTATE_FAILED;
    	}
        return ret;
    }

    /** 
     * @fn int applyJpegCreator
     * @brief call the native jpegSetCreator method and replace the jpeg file with the result
     * 
     * @param[in] jpegFullPath
     *        jpeg file full path
     * @param[in] cretor
     *        jpeg file change Owner name
     * @return Returns 0 if successful, not 0 otherwise.
     * 
     */
    public int applyJpegCreator(String jpegFullPath, String creator) {
    	int ret = CODE_OK;
        File folder = new File(folderPath);
        if (!folder.exists() || !folder.isDirectory()) {
            ret = CODE_NOT_DIRECTORY;
            return ret;
        }
        // The temp file sits next to the source, e.g. "/x/a.jpg" becomes "/x/a.jpg.tmp".
        String tempFilePath = jpegFullPath + ".tmp";
        File tempFile = new File(tempFilePath);
    	try {
    		// A leftover temp file is removed so createNewFile can create it again. Results of
    		// delete and createNewFile are only logged.
    		if(tempFile.exists()){
    			if(tempFile.delete()){
		    		Log.d(logTag, tempFilePath + "del success");
    			}
    		}
    		if(tempFile.createNewFile()){
    			Log.d(logTag, tempFilePath + "createNewFile success");
    		}
            // A null or empty creator argument falls back to the creator given to the constructor.
            if (TextUtils.isEmpty(creator)) {
                ret = jpegSetCreator(jpegFullPath, tempFilePath, this.creator);
            } else {
                ret = jpegSetCreator(jpegFullPath, tempFilePath, creator);            	
            }
            lastResult = ret;
            if (ret != CODE_OK) {
                // -9 is not one of the named codes. It covers native failure, IOException, and a
                // failed delete or rename.
                return -9;
        	}
            
    		// The original must be deleted before the temp file can take its name. If that delete
    		// or the rename fails, the temp file stays, holding the edited image, and -9 is returned.
    		File originalFile = new File(jpegFullPath);
    		if(originalFile.delete()){  
    			if(tempFile.renameTo(originalFile)){
    				return 0;
    			}
    		}
    	} catch (IOException e) {
    		e.printStackTrace();
            return -9;
    	}
        return -9;
    }
    /** 
     * @fn int openPdf
     * @brief call the native pdfOpen method to open pdf file.
     * 
     * @param[in] pdfFullPath
     *        pdf file full path
     *        
     * @return Returns 0 if successful, not 0 otherwise.
     * 
     */
    public int openPdf(String pdfFullPath) {
        // if return < 0 , error occur
        // if return > 0 , handle id
        // if handle == 0 , open file failed

    	long tmpResult = 0L;

        // The handle is stored even on failure, so a non-positive value makes rotatePdf and
        // savePdf return CODE_PDF_NOT_OPEN. The high-OS flag of an earlier openPdfHighOs is cleared.
        tmpResult = pdfOpen(pdfFullPath, usePasswordProtection, password);
        pdfHandle = tmpResult;
        useHighOsHandle = false;
        if (tmpResult <= 0) {
            // Records the native value, 0 or negative, while the caller gets CODE_PDF_OPEN_FAILED.
            lastResult = (int) tmpResult;
            return CODE_PDF_OPEN_FAILED;
        }
        lastResult = CODE_OK;
        return CODE_OK;
    }

    public int openPdfHighOs(String pdfFullPath, int osVersion ) {
        this.sdkVersion = osVersion;
        long []ret = highOSpdfOpen(pdfFullPath, usePasswordProtection, password);
        if (ret == null) {
            // -0x0c marks a null result and matches no named constant.
            lastResult = -0x0c;
            return CODE_PDF_OPEN_FAILED;
        }
        // a zero first element means the handle is in the second element
        useHighOsHandle = ret[0] == 0;
        if (useHighOsHandle) {
            pdfHandle = ret[1];
        } else {
            pdfHandle = ret[0];
        }

        // A newly opened document starts without an error, so an earlier call cannot stop savePdf.
        lastResult = CODE_OK;

        // On API level 21 and up, a handle taken from element 1 is accepted without a sign check.
        // Every other handle must be positive.
        if (this.sdkVersion >= 21 && useHighOsHandle) {
            return CODE_OK;
        }

        if (pdfHandle > 0) {
            return CODE_OK;
        }
        lastResult = (int) pdfHandle;
        return CODE_PDF_OPEN_FAILED;
    }

    /** 
     * @fn int rotatePdf
     * @brief call the native pdfRotate method
     * 
     * @param[in] degree
     *        rotate degree
     *        
     * @param[in] pageId
     *        rotate page id, 0 : all page.
     *         
     * @return Returns 0 if successful, not 0 otherwise.
     * 
     */
    public int rotatePdf(int degree, int pageId) {
        // Both branches do the same work; the condition only decides whether the handle counts as
        // open. Page 0 rotates every page.
        if (this.sdkVersion >= 21 && useHighOsHandle) {
            lastResult = pdfRotate(this.pdfHandle, degree, pageId);
            if (lastResult != CODE_OK)
                return CODE_PDF_ROTATE_FAILED;
            return CODE_OK;
        } else if (pdfHandle > 0) {
            lastResult = pdfRotate(this.pdfHandle, degree, pageId);
            if (lastResult != CODE_OK)
                return CODE_PDF_ROTATE_FAILED;
            return CODE_OK;
        }

        return CODE_PDF_NOT_OPEN;
    }

    /** 
     * @fn int savePdf
     * @brief call the native pdfSave method and close the pdf handle
     * 
     * @return Returns 0 if successful, not 0 otherwise.
     * 
     */
    public int savePdf() {
        // Saving happens only if lastResult is CODE_OK. After a failed rotate the save is skipped,
        // the handle is still closed and CODE_PDF_SAVE_FAILED returned. pdfHandle is not cleared
        // after close, so open again before further rotate or save calls.
        if (this.sdkVersion >= 21 && useHighOsHandle) {
            if (lastResult == CODE_OK) {
                lastResult = pdfSave(this.pdfHandle, creator, folderPath);
                if (lastResult != CODE_OK) {
                    pdfClose(this.pdfHandle);
                    return CODE_PDF_SAVE_FAILED;
                }
            }

            pdfClose(this.pdfHandle);

            return lastResult == CODE_OK ? CODE_OK : CODE_PDF_SAVE_FAILED;
        } else if (pdfHandle > 0) {
            if (lastResult == CODE_OK) {
                lastResult = pdfSave(this.pdfHandle, creator, folderPath);
                if (lastResult != CODE_OK) {
                    pdfClose(this.pdfHandle);
                    return CODE_PDF_SAVE_FAILED;
                }
            }

            pdfClose(this.pdfHandle);

            return lastResult == CODE_OK ? CODE_OK : CODE_PDF_SAVE_FAILED;
        }

        return CODE_PDF_NOT_OPEN;
    }

    /** 
     * @fn int getLastResult
     * @brief use to get last native operation result code.
     * 
     * @return Returns 0 if successful, not 0 otherwise.
     * 
     */
    public int getLastResult() {
        // Folder checks do not update this value, and a successful open resets it to CODE_OK.
        return lastResult;
    }

}
