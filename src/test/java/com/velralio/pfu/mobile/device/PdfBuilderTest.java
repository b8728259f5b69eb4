package com.velralio.pfu.mobile.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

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
        File temp = folder.newFolder(".temp");
        File pdf = new File(folder.getRoot(), "scan.pdf");
        PdfBuilder builder = PdfBuilder.getInstance();
        assertTrue(builder.createPdf(pdf.getPath(), 2, temp.getPath() + File.separator, "scan"));
        // three pages told apart by width; the middle one carries the turn mark (page "2", rotate "3")
        for (int i = 0; i < 3; i++) {
            File jpg = new File(temp, "p" + i + ".jpg");
            ImageIO.write(new BufferedImage(200 + 10 * i, 300, BufferedImage.TYPE_INT_RGB), "jpg", jpg);
            builder.addImageRotated(jpg.getPath(), i == 1 ? 2 : 1, i == 1 ? 3 : 0, temp.getPath());
        }
        builder.closePdf();

        // page dictionaries are plain text in the saved file: width -> /Rotate
        Map<Integer, Integer> rotateByWidth = new TreeMap<>();
        String text = new String(Files.readAllBytes(pdf.toPath()), StandardCharsets.ISO_8859_1);
        Pattern width = Pattern.compile("/MediaBox \\[ 0 0 0*(\\d+)\\.");
        Pattern rotate = Pattern.compile("/Rotate (\\d+)");
        for (String object : text.split("endobj")) {
            if (object.matches("(?s).*/Type /Page\\b.*")) {
                Matcher w = width.matcher(object);
                Matcher r = rotate.matcher(object);
                assertTrue(w.find());
                rotateByWidth.put(Integer.valueOf(w.group(1)), r.find() ? Integer.valueOf(r.group(1)) : 0);
            }
        }
        assertEquals("{200=0, 210=180, 220=0}", rotateByWidth.toString());
    }
}
