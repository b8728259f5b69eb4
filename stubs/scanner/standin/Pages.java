/*
 * Part of the stand-in scanner (see FakeScanner), for the tests and the example:
 * the JPEG pages it serves.
 * It is not the scanner maker's firmware: it was written from what this library sends and parses.
 */
package standin;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Random;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.stream.ImageOutputStream;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Draws the pages the stand-in scanner serves: an A4 sheet at 100 dpi with the page number in
 * large seven-segment digits (filled rectangles, so no font is needed on a headless machine), an
 * "F" or "b" below it for the front or back side, and a few grey "text lines" that differ per
 * page. The result is a baseline JFIF JPEG whose APP0 segment carries 100 dpi.
 */
final class Pages {
    static final int DPI = 100;
    static final int WIDTH = 827;   // 210 mm at 100 dpi
    static final int HEIGHT = 1169; // 297 mm at 100 dpi

    // segment bits: a=1 (top), b=2 (top right), c=4 (bottom right), d=8 (bottom),
    // e=16 (bottom left), f=32 (top left), g=64 (middle)
    private static final int[] DIGITS = {63, 6, 91, 79, 102, 109, 125, 7, 127, 111};
    private static final int LETTER_F = 1 | 16 | 32 | 64;
    private static final int LETTER_B = 4 | 8 | 16 | 32 | 64;

    private Pages() {
    }

    /** The JPEG of one side of one page. */
    static byte[] jpeg(int pageNumber, boolean back) {
        if (System.getProperty("java.awt.headless") == null) {
            System.setProperty("java.awt.headless", "true");
        }
        BufferedImage img = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        try {
            g.setColor(Color.WHITE);
            g.fillRect(0, 0, WIDTH, HEIGHT);
            g.setColor(new Color(200, 200, 200));
            g.fillRect(20, 20, WIDTH - 40, 6);
            g.fillRect(20, HEIGHT - 26, WIDTH - 40, 6);

            // the page number, centred in the upper part
            String digits = Integer.toString(pageNumber);
            int w = 150, h = 280, t = 28, gap = 40;
            int total = digits.length() * w + (digits.length() - 1) * gap;
            int x = (WIDTH - total) / 2;
            g.setColor(Color.BLACK);
            for (char c : digits.toCharArray()) {
                segments(g, x, 120, w, h, t, DIGITS[c - '0']);
                x += w + gap;
            }
            // the side marker
            segments(g, (WIDTH - 60) / 2, 440, 60, 110, 12, back ? LETTER_B : LETTER_F);

            // "text lines" whose lengths depend on the page and side
            Random r = new Random(pageNumber * 2L + (back ? 1 : 0));
            g.setColor(new Color(120, 120, 120));
            for (int y = 620; y < HEIGHT - 80; y += 36) {
                g.fillRect(80, y, 200 + r.nextInt(WIDTH - 360), 14);
            }
        } finally {
            g.dispose();
        }
        return encode(img);
    }

    private static void segments(Graphics2D g, int x, int y, int w, int h, int t, int mask) {
        int half = h / 2;
        if ((mask & 1) != 0) g.fillRect(x + t, y, w - 2 * t, t);
        if ((mask & 2) != 0) g.fillRect(x + w - t, y + t, t, half - t);
        if ((mask & 4) != 0) g.fillRect(x + w - t, y + half, t, half - t);
        if ((mask & 8) != 0) g.fillRect(x + t, y + h - t, w - 2 * t, t);
        if ((mask & 16) != 0) g.fillRect(x, y + half, t, half - t);
        if ((mask & 32) != 0) g.fillRect(x, y + t, t, half - t);
        if ((mask & 64) != 0) g.fillRect(x + t, y + half - t / 2, w - 2 * t, t);
    }

    private static byte[] encode(BufferedImage img) {
        ImageWriter writer = ImageIO.getImageWritersByFormatName("jpg").next();
        try (ByteArrayOutputStream bytes = new ByteArrayOutputStream();
             ImageOutputStream out = ImageIO.createImageOutputStream(bytes)) {
            ImageWriteParam param = writer.getDefaultWriteParam();
            param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
            param.setCompressionQuality(0.85f);
            IIOMetadata meta = writer.getDefaultImageMetadata(new ImageTypeSpecifier(img), param);
            String format = "javax_imageio_jpeg_image_1.0";
            Node tree = meta.getAsTree(format);
            Element jfif = find(tree, "app0JFIF");
            if (jfif != null) {
                jfif.setAttribute("resUnits", "1"); // dots per inch
                jfif.setAttribute("Xdensity", Integer.toString(DPI));
                jfif.setAttribute("Ydensity", Integer.toString(DPI));
                meta.setFromTree(format, tree);
            }
            writer.setOutput(out);
            writer.write(null, new IIOImage(img, null, meta), param);
            out.flush();
            return bytes.toByteArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } finally {
            writer.dispose();
        }
    }

    private static Element find(Node node, String name) {
        if (node instanceof Element && name.equals(node.getNodeName())) {
            return (Element) node;
        }
        for (Node c = node.getFirstChild(); c != null; c = c.getNextSibling()) {
            Element e = find(c, name);
            if (e != null) {
                return e;
            }
        }
        return null;
    }
}
