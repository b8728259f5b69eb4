/*
 * Exercises the PDF writers directly, with no scanner involved. PdfBuilder is checked for a page
 * marked to be turned, ImagePdfWriter for a large page count and for truncated JPEG and TIFF
 * input, and FileEdit for whether savePdf reports an earlier failure. Each written PDF is read
 * back as ISO-8859-1 text and its dictionaries are matched with regular expressions. pdfOf()
 * writes a PDF of N copies of one small JPEG and is shared by two tests.
 */
package com.velralio.pfu.mobile.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PdfBuilderTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void markedPageIsTurnedBy180() throws Exception {
        // PdfBuilder takes its working folder as a path prefix, so the separator is appended when
        // passed to createPdf.
        File temp = folder.newFolder(".temp");
        File pdf = new File(folder.getRoot(), "scan.pdf");
        PdfBuilder builder = PdfBuilder.getInstance();
        assertTrue(builder.createPdf(pdf.getPath(), 2, temp.getPath() + File.separator, "scan"));
        // three pages told apart by width; the middle one carries the turn mark (page "2", rotate "3")
        for (int i = 0; i < 3; i++) {
            File jpg = new File(temp, "p" + i + ".jpg");
            // Widths of 200, 210 and 220 pixels make each page recognisable by its MediaBox width
            // in the output.
            ImageIO.write(new BufferedImage(200 + 10 * i, 300, BufferedImage.TYPE_INT_RGB), "jpg", jpg);
            builder.addImageRotated(jpg.getPath(), i == 1 ? 2 : 1, i == 1 ? 3 : 0, temp.getPath());
        }
        builder.closePdf();

        // page dictionaries are plain text in the saved file: width -> /Rotate
        Map<Integer, Integer> rotateByWidth = new TreeMap<>();
        String text = new String(Files.readAllBytes(pdf.toPath()), StandardCharsets.ISO_8859_1);
        // Allows leading zeros and keeps only the integer part of the width, so a MediaBox width
        // written as 0210.00 reads as 210.
        Pattern width = Pattern.compile("/MediaBox \\[ 0 0 0*(\\d+)\\.");
        Pattern rotate = Pattern.compile("/Rotate (\\d+)");
        // Splitting on endobj isolates each object; the \b after Page excludes the /Type /Pages
        // tree node, so only real pages are read.
        for (String object : text.split("endobj")) {
            if (object.matches("(?s).*/Type /Page\\b.*")) {
                Matcher w = width.matcher(object);
                Matcher r = rotate.matcher(object);
                assertTrue(w.find());
                // A page with no /Rotate entry is recorded as 0.
                rotateByWidth.put(Integer.valueOf(w.group(1)), r.find() ? Integer.valueOf(r.group(1)) : 0);
            }
        }
        // TreeMap orders entries by width, so the string is stable: only the marked 210-wide page
        // is turned by 180.
        assertEquals("{200=0, 210=180, 220=0}", rotateByWidth.toString());
    }

    @Test
    public void pdfOf665PagesIsFinished() throws Exception {
        // 665 pages take object numbers 5 to 1999, exactly filling the first xref chunk of 2000
        File pdf = pdfOf(665);
        String text = new String(Files.readAllBytes(pdf.toPath()), StandardCharsets.ISO_8859_1);
        // The ten-digit zero-padded /Size of 2000 and the final %%EOF show that the trailer was
        // written after the full xref chunk.
        assertTrue(text.contains("/Size 0000002000\n") && text.endsWith("%%EOF\n"));
    }

    @Test
    public void truncatedImagesAreRefused() throws Exception {
        // One writer receives both truncated files, which also shows that refusing the first image
        // still lets it read the next one.
        ImagePdfWriter writer = new ImagePdfWriter();
        assertTrue(writer.create(new File(folder.getRoot(), "cut.pdf").getPath()));

        // a JPEG with a thumbnail, cut off inside its SOF0 segment (beyond byte 256)
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The 8x8 thumbnail is stored before the frame header, which pushes the SOF0 marker past
        // byte 256.
        ImageWriter jpegWriter = ImageIO.getImageWritersByFormatName("jpg").next();
        try (ImageOutputStream out = ImageIO.createImageOutputStream(bytes)) {
            jpegWriter.setOutput(out);
            jpegWriter.write(new IIOImage(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB),
                    Collections.singletonList(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB)), null));
        }
        byte[] jpeg = bytes.toByteArray();
        // The scan starts after the two-byte SOI marker and stops at the first FF C0 pair, where
        // SOF0 begins.
        int sof = 2;
        while (jpeg[sof] != (byte) 0xff || jpeg[sof + 1] != (byte) 0xc0) {
            sof++;
        }
        File jpg = new File(folder.getRoot(), "cut.jpg");
        // Keeping sof+6 bytes keeps the marker, the two length bytes, the precision byte and one
        // of the two height bytes, so the file ends inside the segment.
        Files.write(jpg.toPath(), Arrays.copyOf(jpeg, sof + 6));
        assertEquals(-14, writer.addImage(jpg.getPath()));

        // a little-endian TIFF whose 1000-byte strip at offset 62 is cut off at byte 300
        ByteBuffer tiff = ByteBuffer.allocate(300).order(ByteOrder.LITTLE_ENDIAN);
        // The TIFF header gives byte order II, magic 42 and the first IFD at offset 8; the IFD
        // holds 4 entries.
        tiff.put(new byte[] {'I', 'I', 42, 0}).putInt(8).putShort((short) 4);
        for (int[] entry : new int[][] {{256, 200}, {257, 100}, {273, 62}, {279, 1000}}) {
            // Each 12-byte entry is a tag, type 4 (LONG), count 1 and the value: width 200, length
            // 100, strip offset 62 and strip byte count 1000. The IFD spans 8+2+48 bytes plus a
            // zero next-IFD offset, so the strip starts at 62 and would need 1062 bytes, against
            // the 300 written.
            tiff.putShort((short) entry[0]).putShort((short) 4).putInt(1).putInt(entry[1]);
        }
        File tif = new File(folder.getRoot(), "cut.tif");
        Files.write(tif.toPath(), tiff.array());
        assertEquals(-14, writer.addImage(tif.getPath()));
    }

    @Test
    public void savePdfSavesUnlessItReportsFailure() throws Exception {
        File pdf = pdfOf(1);
        // The "Editor" string passed here is looked for in the saved file after the first save.
        FileEdit edit = new FileEdit(false, "", "Editor", pdf.getPath());
        // an earlier failed open does not hold back saving the next document
        assertEquals(FileEdit.CODE_PDF_OPEN_FAILED, edit.openPdf(new File(folder.getRoot(), "none.pdf").getPath()));
        // Opening the real PDF after the failed open must succeed, and the save that follows must
        // write it.
        assertEquals(FileEdit.CODE_OK, edit.openPdfHighOs(pdf.getPath(), 30));
        assertEquals(FileEdit.CODE_OK, edit.savePdf());
        assertTrue(new String(Files.readAllBytes(pdf.toPath()), StandardCharsets.ISO_8859_1).contains("Editor"));
        // a failed rotate (no page 2) skips the save, and savePdf says so
        assertEquals(FileEdit.CODE_OK, edit.openPdfHighOs(pdf.getPath(), 30));
        assertEquals(FileEdit.CODE_PDF_ROTATE_FAILED, edit.rotatePdf(180, 2));
        // The rotate failure is reported by the next savePdf, which returns its own failure code
        // and does not save.
        assertEquals(FileEdit.CODE_PDF_SAVE_FAILED, edit.savePdf());
    }

    /** Writes a PDF of the given number of small JPEG pages with ImagePdfWriter. */
    private File pdfOf(int pages) throws Exception {
        // One 8x8 JPEG is reused for every page, and the PDF is named by its page count so that
        // calls within a test do not collide.
        File jpg = new File(folder.getRoot(), "p.jpg");
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", jpg);
        File pdf = new File(folder.getRoot(), "scan" + pages + ".pdf");
        ImagePdfWriter writer = new ImagePdfWriter();
        assertTrue(writer.create(pdf.getPath()));
        for (int i = 0; i < pages; i++) {
            assertEquals(0, writer.addImage(jpg.getPath()));
        }
        // finish returns 0 only after the trailer is written, which pdfOf665 then checks in the
        // file itself.
        assertEquals(0, writer.finish("scan"));
        return pdf;
    }
}
