/*
 * Builds a PDF file page by page from JFIF JPEG and little-endian TIFF images, copying each
 * image's compressed bytes unchanged into an image stream. Callers must call create first, then
 * addImage once per page, then finish. create writes the header; addImage parses the image header
 * into a PageInfo and writes a page object, an image XObject and a content stream; finish writes
 * the pages tree, catalog, info and outline objects, the xref table and the trailer. A shared
 * PdfDocument holds the running byte offset, the next object number and the per-object xref
 * entries recorded by setObjectOffset, which writeTrailer emits at the end. Offsets are worked out
 * from the length of formatted text before that text is written, so the lengths added to
 * fileOffset must match the bytes actually written.
 */
package com.velralio.pfu.mobile.device;

import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Formatter;
import java.util.List;
import java.util.Locale;

/**
 * Writes JPEG and TIFF images as pages of a PDF file.
 */
class ImagePdfWriter {
    /**
     * State for the PDF being written, created by create and dropped by finish.
     */
    private class PdfDocument {
        /**
         * Head and tail of a singly linked list of pages in the order they were added;
         * writeTrailer walks it from firstPage to build /Kids.
         */
        public PageInfo firstPage = null;
        public PageInfo lastPage = null;
        public int pageCount = 0;
        /**
         * headerBytes is filled by writeHeader and trailerBytes by writeTrailer; each is written
         * to the output right after it is built.
         */
        public byte[] headerBytes = null;
        public byte[] trailerBytes = null;
        /**
         * Working reference to one xref chunk; the first setObjectOffset call replaces this
         * initial array with a 2000-slot chunk from xrefChunks.
         */
        public String[] currentXrefChunk = new String[10004];
        /**
         * Raw list of String[2000] arrays: chunk k holds the xref lines for objects 2000k to
         * 2000k+1999, and slots for unrecorded objects stay null.
         */
        public List xrefChunks = new ArrayList();
        /**
         * Set to 5 by writeHeader and advanced by three for each page; its final value is both the
         * xref entry count and the trailer /Size.
         */
        public int nextObjectNumber = 0;
        /**
         * Byte length the PDF reaches once everything built so far is written; builders add their
         * own lengths as they format, and addImage adds the image data length.
         */
        public int fileOffset = 0;
        /**
         * Number used in each page's /ImNNNNN resource name; buildImageFooter increments it once
         * per page.
         */
        public int imageIndex = 0;
    }

    /**
     * Page info class
     */
    private class PageInfo {
        /**
         * 255 means not yet classified; readImageInfo sets 1 for JPEG (DCT stream) and 0 for TIFF
         * (CCITT stream), and buildImageHeader treats anything other than 1 as TIFF.
         */
        public int colorKind = 255;
        /**
         * Set only from the JPEG frame header; 3 selects the RGB color space and any other value
         * gray, and TIFF pages keep 0.
         */
        public int componentCount = 0;
        /**
         * Position and length of the compressed image bytes in the source file; JPEG pages use
         * offset 0 and the whole file size.
         */
        public int stripOffset = 0;
        public int stripByteCount = 0;
        public int width = 0;
        public int height = 0;
        /**
         * Zero means the resolution is unknown, in which case the page size in points equals the
         * pixel size.
         */
        public long xDpi = 0;
        public long yDpi = 0;
        /**
         * Page size in points, pixels * 72 / dpi; for example 2480 pixels at 300 dpi gives 595.2
         * points.
         */
        public float widthPt = 0;
        public float heightPt = 0;
        /**
         * Number of this page's page object, written into the /Kids array of the pages object.
         */
        public int objectNumber = 0;
        public PageInfo next = null;
    }

    /**
     * One 12-byte TIFF directory entry decoded by parseTiffHeader.
     */
    private class IfdEntry {
        int fieldTag = 0;
        int fieldType = 0;
        int valueCount = 0;
        int valueOffset = 0;
    }

    /**
     * Null before create and after finish; addImage and finish check it before doing any work.
     */
    private PdfDocument document = null;
    private BufferedOutputStream output = null;
    /**
     * Holds the first part of the current image file (at most 512 KB) from readImageInfo until
     * addImage finishes copying, so small images are not read twice.
     */
    private byte[] fileBytes = null;

    private PFULog log = PFULog.getInstance();


    private String tag = "";

    /**
     * Convert byte array to int array , each element of the return value is positive.
     *
     * @param in byte array
     * @return pixel array.
     */
    private int[] toUnsignedInts(byte[] in) {
        log.addLog(tag, "Method : Begin", 3);
        // Masking each byte with 0xff maps signed bytes into 0 to 255, so byte -1 becomes 255 and
        // comparisons against markers such as 0xff succeed.
        int[] out = new int[in.length];
        for (int i = 0; i < in.length; i++) {
            out[i] = (in[i] & 0x00ff);
        }
        log.addLog(tag, "Method : End", 3);
        return out;
    }

    /**
     * The function extracts the width, height and dpi(if available) from a
     * JFIF jpeg. If it cannot recognize the format, it returns a failure.
     *
     * @param pixels     byte array
     * @param available  file size
     * @param page       page info class.
     * @return int
     */
    private int parseJpegHeader(int[] pixels, int available, PageInfo page) {
        log.addLog(tag, "Method : Begin", 3);
        int sizeThisSegment = 0;

        // Points at the two-byte length field of the APP0 segment that follows the start marker.
        int offset = 4;

        // Only files that begin with the start-of-image marker immediately followed by an APP0
        // segment are accepted.
        if (0xff != pixels[0] || 0xd8 != pixels[1] || 0xff != pixels[2]
                || 0xe0 != pixels[3]) {
            log.addLog(tag, " Not a valid SOI header", 3);
            log.addLog(tag, "Method : End", 3);
            return -14;
        }

        // These checks read the signed fileBytes array, which is fine because every expected value
        // is below 0x80; together they require the JFIF identifier and its terminating zero at
        // bytes 6 to 10.
        if (0x4a != fileBytes[6] || 0x46 != fileBytes[7]
                || 0x49 != fileBytes[8] || 0x46 != fileBytes[9]
                || 0x00 != fileBytes[10]) {
            log.addLog(tag, " Not a valid JFIF string", 3);
            log.addLog(tag, "Method : End", 3);
            return -14;
        }

        // The density unit sits at byte 13, and the X and Y densities are big-endian 16-bit values
        // at bytes 14-15 and 16-17.
        short nUnit = (short) pixels[13];

        int nXDPI = pixels[14] * 256 + pixels[15];
        int nYDPI = pixels[16] * 256 + pixels[17];
        // Unit 1 means dots per inch and unit 2 dots per centimetre, which is scaled by 2.54 and
        // truncated, so 118 becomes 299; any other unit leaves the DPI at 0.
        if (nUnit == 1) {
            page.xDpi = nXDPI;
            page.yDpi = nYDPI;
        } else if (nUnit == 2) {
            page.xDpi = (long) (nXDPI * 2.54);
            page.yDpi = (long) (nYDPI * 2.54);
        } else {
            page.xDpi = 0;
            page.yDpi = 0;
        }

        /* We are at a SOIrecord, and we can only handle 2-byte segment lengths */
        sizeThisSegment = pixels[offset] * 256 + pixels[5];

        // At the top of each pass offset points at a segment's length field and sizeThisSegment
        // holds that length, which includes the field itself, so adding it lands on the next
        // marker; an APP0 length of 16 moves offset from 4 to 20.
        while (offset < available) {
            /* Advance by this frame size */

            offset += sizeThisSegment;

            /* Check to protect against segmentation faults (reads below reach offset + 9) */
            if (offset + 9 >= available) {
                // Fails when the bytes up to offset + 9 would run past the buffer, so a frame
                // header must lie within the part of the file that was read.
                log.addLog(tag, " Check to protect against segmentation faults Error", 3);
                log.addLog(tag, "Method : End", 3);
                return -14;
            }

            /* Check that we are truly at the start of another block */
            if (0xff != pixels[offset]) {
                log.addLog(tag, " Error Check that we are truly at the start of another block Error", 3);
                log.addLog(tag, "Method : End", 3);
                return -14;
            }

            // Only the 0xC0 frame marker is recognised, and other frame types are skipped like any
            // other segment; after the marker come a 2-byte length and 1-byte precision, then
            // big-endian height, width and the component count.
            if (0xC0 == pixels[offset + 1]) {
                page.height = pixels[offset + 5] * 256 + pixels[offset + 6];
                page.width = pixels[offset + 7] * 256 + pixels[offset + 8];
                page.componentCount = pixels[offset + 9];
                // Converts pixels to points at 72 per inch, or uses pixels directly when either
                // DPI is unknown.
                if (0 != page.xDpi && 0 != page.yDpi) {
                    page.widthPt = (float) (page.width) * 72 / page.xDpi;
                    page.heightPt = (float) (page.height) * 72 / page.yDpi;
                } else {
                    page.widthPt = (float) page.width;
                    page.heightPt = (float) page.height;
                }

                return 0;
            }
            // For any other segment, offset steps past the two marker bytes to its length field so
            // the next pass can skip it.
            offset += 2;
            sizeThisSegment = pixels[offset] * 256 + pixels[offset + 1];
        }
        // The whole buffer was scanned without finding a frame header, so the image is treated as
        // invalid.
        log.addLog(tag, "Method : End", 3);
        return -14;
    }

    /**
     * The function extracts the width, height and dpi(if available) from a
     * tiff. Presently, this code handles only little-endian ordering of the words
     * in the file.
     *
     * @param pixels  byte array
     * @param size    file size
     * @param page    page info class
     * @param imagePath image file path
     * @return int
     */
    private int parseTiffHeader(int[] pixels, int size, PageInfo page, String imagePath) {
        log.addLog(tag, "Method : Begin", 3);

        // Bytes 4-7 hold the little-endian offset of the first IFD.
        int nOffset = pixels[4] + pixels[5] * 0x100 + pixels[6] * 0x10000
                + pixels[7] * 0x1000000;

        // The directory is parsed from pixels and the resolution values from useBuffer; both refer
        // to the same array until a reload replaces both with the whole file.
        int[] useBuffer = pixels;
        // Reloads the whole file when the directory starts within 256 bytes of the end of the
        // buffer or beyond it; an offset whose top byte is 0x80 or more is negative, skips the
        // reload and fails the range check below.
        if (nOffset > size - 256) {
            FileInputStream imageFile = null;
            try {
                // The IFD lies beyond the buffer: load the whole file.
                if (!TextUtils.isEmpty(imagePath)) {
                    imageFile = new FileInputStream(imagePath);
                    // For a freshly opened FileInputStream, available() is taken as the full file
                    // length; files under 256 bytes are rejected just as in readImageInfo.
                    int fileSize = imageFile.available();
                    if (fileSize < 256) {
                        imageFile.close();
                        log.addLog(tag, "result : PFU_PDF_CREATOR_RTN_ERR_IMAGE_NOT_VALIDATE", 2);
                        log.addLog(tag, "Method : End", 3);
                        return -14;
                    }
                    byte[] fileBuff = new byte[fileSize];

                    int result = imageFile.read(fileBuff, 0, fileBuff.length);
                    if (result < 0) {
                        Log.d(tag, "result imageFile.read success");
                    }

                    // After the reload, size is set to the file length so every later bound check
                    // covers the whole file.
                    pixels = toUnsignedInts(fileBuff);
                    useBuffer = toUnsignedInts(fileBuff);
                    size = fileSize;
                    imageFile.close();
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                log.addLog(tag, "result : PFU_PDF_CREATOR_RTN_ERR_FILE_NOT_EXIST", 2);
                log.printExceptionLog(e, 3);
                log.addLog(tag, "Method : End", 3);
                return -13;
            } catch (IOException e) {
                e.printStackTrace();
                log.addLog(tag, "result : PFU_PDF_CREATOR_RTN_ERR_IMAGE_NOT_VALIDATE", 2);
                log.printExceptionLog(e, 3);
                log.addLog(tag, "Method : End", 3);
                return -14;
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
                log.addLog(tag, "result : PFU_PDF_CREATOR_RTN_ERR_NO_MEM", 2);
                log.printExceptionLog(e, 3);
                log.addLog(tag, "Method : End", 3);
                return -15;
            } finally {
                // Closing an already closed FileInputStream has no effect, so closing here after
                // the explicit close is harmless.
                if (imageFile != null) {
                    try {
                        imageFile.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        // The 2-byte entry count at nOffset must lie within both the reported size and the array.
        if (nOffset < 0 || nOffset > size - 2 || nOffset > pixels.length - 2) {
            log.addLog(tag, " file size check Error", 3);
            log.addLog(tag, "Method : End", 3);
            return -14;
        }

        int nIFDPos;
        // The entry count is little-endian, and the 12-byte entries start right after it.
        int nEntries = pixels[0 + nOffset] + pixels[0 + nOffset + 1] * 0x100;
        nIFDPos = 0 + nOffset + 2;

        // Long arithmetic keeps the end position from overflowing; for example, a directory at 8
        // with 15 entries needs 10 + 180 = 190 bytes.
        if ((long) size < (long) nIFDPos + (long) nEntries * 12
                || (long) pixels.length < (long) nIFDPos + (long) nEntries * 12) {
            log.addLog(tag, " file size check Error", 3);
            log.addLog(tag, "Method : End", 3);
            return -14;
        }

        // Each entry holds a 2-byte tag, a 2-byte type, a 4-byte count and a 4-byte value or
        // offset, all little-endian.
        while (nEntries-- > 0) {
            IfdEntry entry = new IfdEntry();

            entry.fieldTag = pixels[nIFDPos] + pixels[nIFDPos + 1] * 0x100;
            entry.fieldType = pixels[nIFDPos + 2] + pixels[nIFDPos + 3] * 0x100;

            entry.valueCount = pixels[nIFDPos + 4]
                    + pixels[nIFDPos + 5] * 0x100
                    + pixels[nIFDPos + 6] * 0x10000
                    + pixels[nIFDPos + 7] * 0x1000000;

            // The value field is read as a 32-bit little-endian number whatever the field type; a
            // SHORT value sits in its low two bytes.
            entry.valueOffset = pixels[nIFDPos + 8]
                    + pixels[nIFDPos + 9] * 0x100
                    + pixels[nIFDPos + 10] * 0x10000
                    + pixels[nIFDPos + 11] * 0x1000000;

            nIFDPos += 12;
            // If a tag appears more than once, the last entry wins.
            switch (entry.fieldTag) {
                case 256: // ImageWidth
                    page.width = entry.valueOffset;
                    break;
                case 257: // ImageLength
                    page.height = entry.valueOffset;
                    break;
                case 273: // StripOffsets
                    // The value field is taken as the strip position itself, which is where TIFF
                    // stores it when there is a single strip.
                    page.stripOffset = entry.valueOffset;
                    break;
                case 279: // StripByteCounts
                    page.stripByteCount = entry.valueOffset;
                    break;
                case 282: // XResolution
                    // For a resolution, the value field points at a rational elsewhere in the
                    // file; only its first four bytes, the numerator, are read as the DPI, and
                    // only when those bytes fall inside the buffer.
                    if (entry.valueOffset >= 0 && entry.valueOffset < size - 3
                            && entry.valueOffset < useBuffer.length - 3) {
                        page.xDpi = useBuffer[entry.valueOffset + 0]
                                + useBuffer[entry.valueOffset + 1] * 0x100
                                + useBuffer[entry.valueOffset + 2] * 0x10000
                                + useBuffer[entry.valueOffset + 3] * 0x1000000;
                    }
                    break;
                case 283: // YResolution
                    if (entry.valueOffset >= 0 && entry.valueOffset < size - 3
                            && entry.valueOffset < useBuffer.length - 3) {
                        page.yDpi = useBuffer[entry.valueOffset + 0]
                                + useBuffer[entry.valueOffset + 1] * 0x100
                                + useBuffer[entry.valueOffset + 2] * 0x10000
                                + useBuffer[entry.valueOffset + 3] * 0x1000000;
                    }
                    break;
                default:
                    break;
            }
        }

        // Width, height and a positive strip position and length are all required; without them
        // the page cannot be built.
        if (page.width == 0 || page.height == 0
                || page.stripOffset <= 0
                || page.stripByteCount <= 0) {
            log.addLog(tag, " tiff image data check Error", 3);
            log.addLog(tag, "Method : End", 3);
            return -14;
        }

        // Same points conversion as for JPEG: pixels * 72 / dpi, or raw pixels when either DPI is
        // zero.
        if (0 != page.xDpi && 0 != page.yDpi) {
            page.widthPt = (float) (page.width) * 72 / (page.xDpi);
            page.heightPt = (float) (page.height) * 72 / (page.yDpi);
        } else {
            page.widthPt = (float) page.width;
            page.heightPt = (float) page.height;
        }
        log.addLog(tag, "Method : End", 3);
        return 0;
    }

    /**
     * Get the width & height and compress method from the image-file-header.
     * JFIF jpeg and little-endian tiff are supported.
     * @param imagePath    file full path with name
     * @param page    the page that we will write into
     * @return int
     */
    private int readImageInfo(String imagePath, PageInfo page) {
        log.addLog(tag, "Method : Begin", 3);
        // Returns -1 for a missing argument; other failures give -13 (file not found), -14
        // (invalid image) or -15 (out of memory).
        if (null == imagePath || null == page) {
            log.addLog(tag, " fileName | pNode null", 2);
            log.addLog(tag, "Method : End", 3);
            return -1;
        }
        FileInputStream imageFile = null;
        int nResult;
        int fileSize = 0;

        try {
            imageFile = new FileInputStream(imagePath);
            // available() on a freshly opened file stream is used as the file length; that length
            // becomes the JPEG stream length and the TIFF bound.
            fileSize = imageFile.available();
            // Drops any buffer left over from a previous image before reading this one.
            fileBytes = null;

            if (fileSize < 256) {
                imageFile.close();
                log.addLog(tag, "result : PFU_PDF_CREATOR_RTN_ERR_IMAGE_NOT_VALIDATE", 2);
                log.addLog(tag, "Method : End", 3);
                return -14;
            }

            // Read at most the first 512 KB of the file.
            byte[] fileBuff;
            int bufferLen;
            int readLen;
            // The buffer holds the whole file below 512 KB and only the first 512 KB otherwise;
            // fileBytes shares the same array for addImage.
            if (fileSize < 524288) {
                bufferLen = fileSize;
                fileBuff = new byte[bufferLen];
                fileBytes = fileBuff;
                readLen = bufferLen;
            } else {
                bufferLen = 524288;
                fileBuff = new byte[bufferLen];
                fileBytes = fileBuff;
                readLen = 524288;
            }
            imageFile.read(fileBuff, 0, readLen);

            boolean isJpeg = false;
            boolean isTiff = false;

            // Unsigned copy used for the signature tests and by both parsers.
            int[] pixels = toUnsignedInts(fileBuff);

            // Applies the same start-marker, APP0 and JFIF tests that parseJpegHeader checks
            // first.
            if (0xff == pixels[0] && 0xd8 == pixels[1] && 0xff == pixels[2]
                    && 0xe0 == pixels[3]
                    && 0x4a == fileBytes[6] && 0x46 == fileBytes[7]
                    && 0x49 == fileBytes[8] && 0x46 == fileBytes[9]
                    && 0x00 == fileBytes[10]) {
                isJpeg = true;
            }

            // Accepts only the little-endian "II" byte-order mark followed by the low byte of 42;
            // any other file falls through to -14.
            if (0x49 == pixels[0] && 0x49 == pixels[1] && 0x2a == pixels[2]) {
                isTiff = true;
            }

            // Color type: 1 for jpeg, 0 for tiff.
            if (isJpeg) {
                // The buffer length, not the file size, bounds the segment scan.
                nResult = parseJpegHeader(pixels, fileBuff.length, page);
                if (0 != nResult) {
                    fileBytes = null;
                    imageFile.close();
                    log.addLog(tag, " Get JPEGInfo Result : " + nResult, 2);
                    log.addLog(tag, "Method : End", 3);
                    return nResult;
                }
                // The whole JPEG file becomes the DCT image stream, so it starts at offset 0 and
                // spans fileSize bytes.
                page.colorKind = 1;
                page.stripOffset = 0;
                page.stripByteCount = fileSize;
                log.addLog(tag, " Jpeg info width=" + page.width + " height=" + page.height
                        + " noc=" + page.componentCount + " imagesize=" + page.stripByteCount + " DPI=" + page.xDpi, 3);
            } else if (isTiff) {
                // parseTiffHeader may reload the whole file when the directory lies past the
                // buffer.
                nResult = parseTiffHeader(pixels, fileBuff.length, page, imagePath);
                // The strip must end within the file; long addition keeps a large offset plus
                // length from wrapping negative and slipping past this test.
                if (0 == nResult && (long) page.stripOffset + (long) page.stripByteCount > fileSize) {
                    // The image data is cut short: the file ends inside the strip.
                    nResult = -14;
                }
                if (0 != nResult) {
                    fileBytes = null;
                    imageFile.close();
                    log.addLog(tag, " Get TIFF Info Result : " + nResult, 2);
                    log.addLog(tag, "Method : End", 3);
                    return nResult;
                }
                page.colorKind = 0;
                log.addLog(tag, " Tiff info width=" + page.width + " height=" + page.height
                        + " noc=" + page.componentCount + " imagesize=" + page.stripByteCount + " DPI=" + page.xDpi, 3);
            } else {
                imageFile.close();
                fileBytes = null;
                log.addLog(tag, "result : PFU_PDF_CREATOR_RTN_ERR_IMAGE_NOT_VALIDATE", 2);
                log.addLog(tag, "Method : End", 3);
                return -14;
            }
            imageFile.close();
            return nResult;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            log.addLog(tag, "result : PFU_PDF_CREATOR_RTN_ERR_FILE_NOT_EXIST", 2);
            log.printExceptionLog(e, 3);
            log.addLog(tag, "Method : End", 3);
            return -13;
        } catch (IOException e) {
            e.printStackTrace();
            log.addLog(tag, "result : PFU_PDF_CREATOR_RTN_ERR_IMAGE_NOT_VALIDATE", 2);
            log.printExceptionLog(e, 3);
            log.addLog(tag, "Method : End", 3);
            return -14;
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            log.addLog(tag, "result : PFU_PDF_CREATOR_RTN_ERR_NO_MEM", 2);
            log.printExceptionLog(e, 3);
            log.addLog(tag, "Method : End", 3);
            return -15;
        } finally {
            if (imageFile != null) {
                try {
                    imageFile.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Save the object position
     *
     * @param objectNumber  object serial number
     * @param offset      offset
     */
    private void setObjectOffset(int objectNumber, long offset) {
        log.addLog(tag, "Method : Begin", 3);
        int nWorkIndex;
        // -1 stands for the object numbered nextObjectNumber.
        if ((-1) == objectNumber) {
            objectNumber = document.nextObjectNumber;
        }
        // The xref entries are kept in chunks of 2000.
        nWorkIndex = objectNumber / 2000;
        // Chunk k is appended when the list holds k chunks; objects are recorded in rising order
        // as pages are added, so chunks are created one after another. For example, object 4001
        // goes to chunk 2, slot 1.
        while (document.xrefChunks.size() <= nWorkIndex) {
            document.xrefChunks.add(nWorkIndex, new String[2000]);
        }
        document.currentXrefChunk =
                (String[]) document.xrefChunks.get(nWorkIndex);
        // Each xref line is exactly 20 bytes: a 10-digit offset, a space, generation 00000, a
        // space, "n", a space and a newline.
        document.currentXrefChunk[objectNumber - nWorkIndex * 2000]
                = String.format(Locale.US, "%010d 00000 n \n", offset);
        document.xrefChunks.set(nWorkIndex, document.currentXrefChunk);
        log.addLog(tag, "Method : End", 3);
    }

    /**
     *
     * Desc: Write head for pdf file.
     */
    private void writeHeader() {
        log.addLog(tag, "Method : Begin", 3);
        // "%%" in the format yields one percent sign, so the header is 9 bytes and the first
        // object starts at offset 9.
        String headerString = String.format(Locale.US, "%%PDF-1.3\n");
        document.headerBytes = headerString.getBytes();

        document.fileOffset = document.headerBytes.length;
        document.imageIndex = 0;

        // Objects 1 to 4 are reserved for the pages, catalog, info and outline objects.
        document.nextObjectNumber = 5;
        log.addLog(tag, "Method : End", 3);
        return;
    }

    /**
     * Write the footer for pdf file.
     * @param producerName producer name
     * @return int
     */
    private int writeTrailer(final String producerName) {
        log.addLog(tag, "Method : Begin", 3);
        if (null == producerName) {
            log.addLog(tag, "result : PFU_PDF_CREATOR_RTN_ERR_PARAM", 3);
            log.addLog(tag, "Method : End", 3);
            return -1;
        }

        int nPageObjectNumber;
        int nCatalogObjectNumber;
        int nInfoObjectNumber;

        // The pages, catalog and info objects use the fixed numbers 1, 2 and 3, and the outline
        // object uses 4.
        nPageObjectNumber = 1;
        nCatalogObjectNumber = 2;
        nInfoObjectNumber = 3;
        // The pages object is the first thing written after the last page's bytes, so it starts at
        // the current fileOffset.
        setObjectOffset(nPageObjectNumber, document.fileOffset);

        PageInfo page = document.firstPage;
        Formatter formatter = new Formatter();
        // Write kids info.
        while (page != null) {
            formatter.format(Locale.US, " %010d 0 R", page.objectNumber);
            page = page.next;
        }

        String kids = formatter.toString();
        formatter.close();
        // This formatter gathers all of the trailer text; each object's offset is fileOffset plus
        // the byte length of the text gathered so far.
        formatter = new Formatter();

        // Write pages object.
        formatter.format(Locale.US, "%1$d 0 obj\n"
                        + "<< /Type /Pages /Kids [%2$s ] /Count %3$05d >>\nendobj\n",
                nPageObjectNumber,
                kids,
                document.pageCount);


        // Write catalog object.
        // The catalog refers to the pages and outline objects.
        int nCurrentLength = formatter.toString().getBytes().length;
        // The catalog starts right after the pages object text.
        setObjectOffset(nCatalogObjectNumber, document.fileOffset + nCurrentLength);
        formatter.format(Locale.US, "%1$d 0 obj\n"
                        + "<< /Type /Catalog /Pages %2$d 0 R /Outlines %3$d 0 R >>\nendobj\n",
                nCatalogObjectNumber,
                nPageObjectNumber,
                4);

        // Write info object.
        nCurrentLength = formatter.toString().getBytes().length;
        int nNewOffset = document.fileOffset + nCurrentLength;

        // For get current time.
        Date current = new Date();
        // The Z pattern ends in a sign and four zone digits, which are split below into the PDF
        // form, for example "+0530" becoming "+05'30'".
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmssZ", Locale.US);
        String sCurTime = sdf.format(current);

        String sOffCurTime = sCurTime.substring(0, sCurTime.length() - 2);
        String sEndCurTime = sCurTime.substring(sCurTime.length() - 2);
        sCurTime = sOffCurTime + "'" + sEndCurTime + "'";

        // The info object starts after the pages and catalog text; producerName is inserted as-is
        // inside the parentheses.
        setObjectOffset(nInfoObjectNumber, nNewOffset);
        formatter.format(Locale.US,
                "3 0 obj\n<< /Creator(%1$s) /Producer(PFU PDF Scan Library %2$s)"
                        + " /CreationDate(D:%3$s) /ModDate(D:%4$s) >>\nendobj\n",
                producerName, "1.0", sCurTime, sCurTime);
        // Write outline object.
        nCurrentLength = formatter.toString().getBytes().length;
        int nOutlineObjectNumber = 4;
        // The outline object is recorded last, right before the xref table.
        setObjectOffset(nOutlineObjectNumber, document.fileOffset + nCurrentLength);
        formatter.format(Locale.US, "4 0 obj\n<< /Type /Outlines /Count 0 >>\nendobj\n");

        // Write xref table and trailer.
        // The xref offset is written after startxref.
        // Entry 0 is the head of the free list.
        int nXrefOffset = document.fileOffset + formatter.toString().getBytes().length;
        // The xref table starts at nXrefOffset and has a single subsection from 0 with
        // nextObjectNumber entries; entry 0, the free-list head, is written literally.
        formatter.format(Locale.US, "xref\n" + "0 %010d\n" + "0000000000 65535 f \n",
                document.nextObjectNumber);
        int nWorkingChunk = 0;
        document.currentXrefChunk =
                (String[]) document.xrefChunks.get(nWorkingChunk);
        // Slot 0 is never recorded, so it is skipped here; objects 1 to 4 were recorded above and
        // 5 onward while pages were added, which makes the written count match the subsection
        // header.
        for (int objectNumber = 0; objectNumber < document.nextObjectNumber;
             ++objectNumber) {
            int nNewChunk = objectNumber / 2000;
            if (nWorkingChunk != nNewChunk) {
                nWorkingChunk = nNewChunk;
                document.currentXrefChunk =
                        (String[])
                                document.xrefChunks.get(nNewChunk);
            }
            String xrefEntry =
                    document.currentXrefChunk[objectNumber
                            - nWorkingChunk
                            * 2000];
            if (null != xrefEntry) {
                formatter.format(Locale.US, "%1$s", xrefEntry);
            }
        }
        // The first %010d uses the first argument by ordinary index; startxref gives the xref
        // position padded to 20 digits, and "%%%%EOF" comes out as "%%EOF".
        formatter.format(Locale.US,
                "trailer\n" + "<<\n" + "/Size %010d\n" + "/Root %2$d 0 R\n" + "/Info %3$d 0 R\n" + ">>\n"
                        + "startxref\n" + "%4$020d\n"
                        + "%%%%EOF\n",
                document.nextObjectNumber,
                nCatalogObjectNumber,
                nInfoObjectNumber,
                nXrefOffset);
        // After this line fileOffset equals the full size of the finished file.
        document.trailerBytes = formatter.toString().getBytes();
        document.fileOffset += document.trailerBytes.length;
        formatter.close();

        log.addLog(tag, "Method : End", 3);
        return 0;
    }

    /**
     * Build the page object and the image stream header for a page.
     *
     * @param page    the operated page
     * @return byte[]
     */
    private byte[] buildImageHeader(PageInfo page) {
        log.addLog(tag, "Method : Begin", 3);
        Formatter formatter = new Formatter();
        byte[] headBytes;
        // JPEG branch: if the page object is N, the image object is N+1 and the content stream
        // N+2, all under parent 1. The MediaBox prints an integer part and a two-digit fraction,
        // so 595.27 points comes out as 0000000595.27.
        if (1 == page.colorKind) {
            // Write page object.
            formatter.format(Locale.US, "%1$010d 0 obj\n"
                            + "<< /Type /Page /Parent %2$d 0 R"
                            + " /Resources << /XObject << /Im%4$05d %3$010d 0 R >> %5$s"
                            + "/MediaBox [ 0 0 %6$010d.%7$02d %8$010d.%9$02d ]"
                            + " /Contents %10$010d 0 R >>\n" + "endobj\n",
                    document.nextObjectNumber,
                    1,
                    document.nextObjectNumber + 1,
                    document.imageIndex,
                    (page.componentCount == 3)
                            ? "/ProcSet [ /PDF /ImageC ] >> "
                            : "/ProcSet [ /PDF /ImageB ] >> ",
                    (int) (page.widthPt),
                    (int) ((page.widthPt * 100) % 100),
                    (int) (page.heightPt),
                    (int) ((page.heightPt * 100) % 100),
                    document.nextObjectNumber + 2);
            // The image object starts right after the page object text; fileOffset has not yet
            // been advanced for this header.
            int nObjectOffset = document.fileOffset + formatter.toString().getBytes().length;
            ++document.nextObjectNumber;
            setObjectOffset(-1, nObjectOffset);

            // Write stream head.
            formatter.format(Locale.US, "%1$010d 0 obj\n"
                            + "<< /Type /XObject"
                            + " /Subtype /Image /Name /Im%2$05d /Width %3$010d /Height %4$010d"
                            + " /BitsPerComponent 8 /Filter /DCTDecode %5$s%6$s"
                            + "/Length %7$020d >>\n"
                            + "stream\n",
                    document.nextObjectNumber,
                    document.imageIndex,
                    page.width,
                    page.height,
                    (page.componentCount == 3)
                            ? "/ColorSpace /DeviceRGB     "
                            : "/ColorSpace /DeviceGray    ",
                    (page.componentCount == 3)
                            ? "/Decode [ 0.0 1.0 0.0 1.0 0.0 1.0 ]\n"
                            : "/Decode                                                [ 0.0 1.0 ]\n",
                    page.stripByteCount);
            // The returned bytes hold both the page object and the stream head, so the image data
            // begins right after them; /Length equals stripByteCount, the exact count addImage
            // copies.
            headBytes = formatter.toString().getBytes();
            document.fileOffset += headBytes.length;
            formatter.close();
        } else {
            // TIFF branch: the strip is declared as 1-bit CCITT data with K -1 and Columns and
            // Rows equal to the pixel size; the object numbering matches the JPEG branch.
            formatter.format(Locale.US, "%1$010d 0 obj\n"
                            + "<< /Type /Page /Parent %2$d 0 R"
                            + " /Resources << /XObject << /Im%4$05d %3$010d 0 R >>"
                            + " /ProcSet [ /PDF /ImageB ] >> /MediaBox [ 0 0 %5$010d.%6$02d %7$010d.%8$02d ]"
                            + " /Contents %9$010d 0 R >>\n"
                            + "endobj\n",
                    document.nextObjectNumber,
                    1,
                    document.nextObjectNumber + 1,
                    document.imageIndex,
                    (int) (page.widthPt),
                    (int) ((page.widthPt * 100) % 100),
                    (int) (page.heightPt),
                    (int) ((page.heightPt * 100) % 100),
                    document.nextObjectNumber + 2);
            // As in the JPEG branch, the image object number is recorded at the offset just past
            // the page object.
            int nObjectOffset = document.fileOffset + formatter.toString().getBytes().length;
            ++document.nextObjectNumber;
            setObjectOffset(-1, nObjectOffset);


            // Write stream head.
            formatter.format(Locale.US, "%1$010d 0 obj\n"
                            + "<< /Type /XObject"
                            + " /Subtype /Image /Name /Im%2$05d /Width %3$010d /Height %4$010d"
                            + " /BitsPerComponent 1 /Filter /CCITTFaxDecode"
                            + " /ColorSpace /DeviceGray    "
                            + "/DecodeParms << /K -1 /Columns %5$010d /Rows %6$010d >>\n"
                            + "/Length %7$020d >>\n"
                            + "stream\n",
                    document.nextObjectNumber,
                    document.imageIndex,
                    page.width,
                    page.height,
                    page.width,
                    page.height,
                    page.stripByteCount);
            headBytes = formatter.toString().getBytes();
            document.fileOffset += headBytes.length;
            formatter.close();
        }
        log.addLog(tag, "Method : End", 3);
        return headBytes;
    }

    /**
     * Build the end of the image stream and the content stream of the page.
     *
     * @param page PageInfo
     * @return byte[]
     */
    private byte[] buildImageFooter(PageInfo page) {
        log.addLog(tag, "Method : Begin", 3);
        Formatter formatter = new Formatter();
        byte[] footBytes;

        // Write stream end.
        formatter.format(Locale.US, "\nendstream\nendobj\n");
        // The content stream object starts right after the end of the image stream.
        int nCurrentLength = formatter.toString().getBytes().length;

        int nObjectOffset = document.fileOffset + nCurrentLength;
        // Moves to the content stream object N+2 that the page object's /Contents already names.
        document.nextObjectNumber += 1;
        setObjectOffset(-1, nObjectOffset);
        // Content stream drawing the image over the whole page, in points.
        Formatter writeInfo = new Formatter();
        // Scales the unit image square up to the full page size in points, using the same
        // integer-plus-two-digit form as the MediaBox.
        writeInfo.format(Locale.US,
                "q %010d.%02d 0 0 %010d.%02d 0 0 cm /Im%05d Do Q\n",
                (int) (page.widthPt - 0),
                (int) (((page.widthPt - 0) * 100) % 100),
                (int) (page.heightPt - 0),
                (int) (((page.heightPt - 0) * 100) % 100),
                document.imageIndex);

        String writeInfoString = writeInfo.toString();
        writeInfo.close();
        // /Length is the byte length of the drawing operators between "stream" and "endstream".
        formatter.format(Locale.US, "%1$010d 0 obj\n"
                        + "<< /Length %2$010d >>\n"
                        + "stream\n"
                        + "%3$sendstream\n"
                        + "endobj\n",
                document.nextObjectNumber,
                writeInfoString.getBytes().length,
                writeInfoString);

        footBytes = formatter.toString().getBytes();
        document.fileOffset += footBytes.length;
        // The next page's page object takes the number after this content stream.
        ++document.nextObjectNumber;
        ++document.imageIndex;
        formatter.close();
        log.addLog(tag, "Method : End", 3);
        return footBytes;
    }

    /**
     * Create pdf
     *
     * @param pdfPath
     *             pdf path
     * @return true if the method is executed successfully, otherwise false.
     */
    public boolean create(String pdfPath) {
        log.addLog(tag, "Method : Begin", 3);
        // A null or empty path fails with false.
        if ((null == pdfPath) || pdfPath.equals("")) {
            log.addLog(tag, "PDF Create pdfPath null", 2);
            log.addLog(tag, "Method End", 3);
            return false;
        }
        File pdfFile = new File(pdfPath);
        // An existing file is never overwritten; create returns false instead.
        if (pdfFile.exists()) {
            log.addLog(tag, "PDF Create pdf file has existed", 2);
            log.addLog(tag, "Method : End", 3);
            return false;
        }

        try {
            // The stream stays open across all addImage calls until finish flushes and closes it.
            output = new BufferedOutputStream(new FileOutputStream(pdfPath));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            log.addLog(tag, " Fail to creat pdf file.", 2);
            log.printExceptionLog(e, 3);
            output = null;
            log.addLog(tag, "Method : End", 3);
            return false;
        }

        try {
            // Out-of-memory is logged, the fields are cleared and the error is rethrown rather
            // than returned as false.
            document = new PdfDocument();
        } catch (OutOfMemoryError e) {
            log.addLog(tag, " PDF Create failed to new PFUPDFDocument.", 2);
            document = null;
            output = null;
            log.addLog(tag, "Method : End", 3);
            throw e;
        }

        // writeHeader resets the offset and object numbering, and its bytes are written at once.
        writeHeader();
        try {
            output.write(document.headerBytes, 0, document.headerBytes.length);
        } catch (IOException e) {
            e.printStackTrace();
            log.addLog(tag, " PDF Create failed to write PDF file.", 2);
            log.printExceptionLog(e, 3);
            document = null;
            output = null;
            log.addLog(tag, "Method : End", 3);
            return false;
        }

        log.addLog(tag, "Method : End", 3);
        return true;
    }

    /**
     * Add image to pdf
     * @param imagePath the image file path
     * @return int
     */
    public int addImage(String imagePath) {
        log.addLog(tag, "Method : Begin", 3);
        log.addLog(tag, " PDF Add image path = " + imagePath, 3);

        // Check adding condition is satisfied.
        if (null == document || null == output) {
            log.addLog(tag, "PDF Add m_pPDF null", 2);
            log.addLog(tag, "Method : End", 3);
            return -10;
        }

        if ((null == imagePath) || imagePath.equals("")) {
            log.addLog(tag, "PDF Add imagePath null", 2);
            log.addLog(tag, "Method : End", 3);
            return -1;
        }

        File imageFile = new File(imagePath);
        if (!imageFile.exists()) {
            log.addLog(tag, "PDF Add image file does not exist", 2);
            log.addLog(tag, "Method : End", 3);
            return -13;
        }

        PageInfo page = new PageInfo();
        int nResult;

        // Fills page and loads fileBytes with the start of the image file.
        nResult = readImageInfo(imagePath, page);
        if (nResult != 0) {
            log.addLog(tag, "PDF Add nResult : " + nResult, 2);
            log.addLog(tag, "Method : End", 3);
            return nResult;
        }

        // Rejects the page when the current size, the image data and 1024 more bytes would pass
        // the fixed limit, which keeps the int offsets below Integer.MAX_VALUE.
        if (document.fileOffset > 2147252544L - page.stripByteCount
                - 512L - 512L) {
            log.addLog(tag, " pdf size over max 2147483648", 2);
            log.addLog(tag, "Method : End", 3);
            return -18;
        }

        page.next = null;

        // Records the page object, which the header begins with, at the current offset.
        setObjectOffset(-1, document.fileOffset);

        byte[] headBytes = buildImageHeader(page);
        // buildImageHeader has advanced nextObjectNumber by one, so subtracting one gives this
        // page's page object number.
        page.objectNumber = document.nextObjectNumber - 1;
        // Counts the image data before the footer is built so the content stream offset falls
        // after it.
        document.fileOffset += page.stripByteCount;

        byte[] footBytes = buildImageFooter(page);

        FileInputStream imageStream = null;
        try {
            output.write(headBytes, 0, headBytes.length);

            // Streams from the file when the data ends past 512 KB or past the buffer; for
            // example, a 700 KB JPEG at offset 0 is streamed and a 100 KB one is written from
            // fileBytes.
            if ((long) page.stripByteCount + (long) page.stripOffset > 524288
                    || (long) page.stripByteCount + (long) page.stripOffset > fileBytes.length) {
                // The image data lies beyond the buffer: copy it from the file in blocks.
                int byteReadTotal = 0;
                imageStream = new FileInputStream(imagePath);
                byte[] copyBuffer = new byte[524288];

                if (page.stripOffset > 0) {
                    // Moves to the start of the strip before the first block is read.
                    imageStream.skip(page.stripOffset);
                }
                int byteRead = imageStream.read(copyBuffer, 0,
                        524288);
                // Copies exactly stripByteCount bytes: a 1,200,000-byte strip takes two full
                // 524,288-byte blocks, then the remaining 151,424, and any extra bytes in a block
                // are cut off at that point.
                while (byteRead > 0) {
                    if (byteRead > page.stripByteCount - byteReadTotal) {
                        output.write(copyBuffer, 0, page.stripByteCount - byteReadTotal);
                        break;
                    } else {
                        output.write(copyBuffer, 0, byteRead);
                        byteReadTotal += byteRead;
                        byteRead = imageStream.read(copyBuffer, 0,
                                524288);
                    }
                }
                imageStream.close();
            } else {
                // The whole strip lies inside fileBytes, so it is written straight from memory.
                output.write(fileBytes, page.stripOffset, page.stripByteCount);
            }

            output.write(footBytes, 0, footBytes.length);

            // The page joins the list only after its header, data and footer have been written.
            document.pageCount++;
            if (1 == document.pageCount) {
                document.firstPage = page;
            } else {
                document.lastPage.next = page;
            }

            document.lastPage = page;
            log.addLog(tag, " page add successed: " + document.pageCount, 3);
        } catch (IOException e) {
            e.printStackTrace();
            log.addLog(tag, "PDF Add failed to write PDF file.", 2);
            log.printExceptionLog(e, 3);
            return -11;
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            log.addLog(tag, "PDF Add failed to new byte[].", 2);
            log.printExceptionLog(e, 3);
            return -15;
        } finally {
            // The buffer is dropped on every path, so the next image starts without stale data.
            fileBytes = null;
            if (imageStream != null) {
                try {
                    imageStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        log.addLog(tag, "Method : End", 3);
        return nResult;
    }

    /**
     * Write footer end close the file.
     *
     * @param producerName producer name
     * @return int
     */
    public int finish(String producerName) {
        log.addLog(tag, "Method : Begin", 3);
        // Returns -1 without a document or producer name, -10 without an open output and -17 when
        // no page was added.
        if (null == document || null == producerName) {
            log.addLog(tag, " m_pPDF null", 2);
            log.addLog(tag, "Method : End", 3);
            return -1;
        }

        if (null == output) {
            log.addLog(tag, " m_fPDF null", 2);
            log.addLog(tag, "Method : End", 3);
            return -10;
        }
        if (0 == document.pageCount) {
            log.addLog(tag, " nodeCount 0", 2);
            log.addLog(tag, "Method : End", 3);
            return -17;
        }

        // Builds all of the trailer text in memory before anything is written.
        int nResult = writeTrailer(producerName);
        if (0 != nResult) {
            log.addLog(tag, " failed to make File Footer.", 2);
        } else {
            try {
                output.write(document.trailerBytes, 0,
                        document.trailerBytes.length);
            } catch (IOException e) {
                e.printStackTrace();
                log.addLog(tag, " PDF Close failed to write PDF file.", 2);
                log.addLog(tag, " PDF Close failed to write PDF file. throwable.e = "
                        + e.toString(), 3);
                nResult = -11;
            } finally {
                // Flush and close run even when the trailer write failed, and a close failure also
                // yields -11.
                try {
                    if (null != output) {
                        output.flush();
                        output.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    log.addLog(tag, " failed to close PDF file.", 2);
                    log.printExceptionLog(e, 3);
                    nResult = -11;
                }
            }
        }
        if (0 == nResult) {
            log.addLog(tag, " finish at pdf size= " + document.fileOffset, 3);
        }
        // Both references are cleared whatever the result, so later addImage or finish calls fail
        // their null checks until create runs again.
        document = null;
        output = null;
        log.addLog(tag, "Method : End", 3);
        return nResult;
    }
}
