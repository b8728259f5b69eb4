package app.aldenix;

import java.io.Serializable;

/**
 * Groups image parameters, dimensions, metadata and one option. Dimensions has no getter, so it is
 * readable only inside this class.
 */
public class ScanConfig implements Serializable {
    private final ImageParams imageParams;
    private final Dimensions dimensions;
    private final ScanMetadata metadata;
    private final Option option;

    public ScanConfig(ImageParams imageParams, Dimensions dimensions, ScanMetadata metadata, Option option) {
        this.imageParams = imageParams;
        this.dimensions = dimensions;
        this.metadata = metadata;
        this.option = option;
    }

    public ImageParams getImageParams() {
        return imageParams;
    }

    public ScanMetadata getMetadata() {
        return metadata;
    }

    public Option getOption() {
        return option;
    }

    /**
     * All values are strings taken as passed, dates included, with no parsing or checks. Only id
     * is final, and only title has a getter.
     */
    public static class ScanMetadata implements Serializable {
        private String title;
        private String author;
        private String subject;
        private String keywords;
        private String creator;
        private String producer;
        private String createDate;
        private String modifyDate;
        private String version;
        private final String id;

        public ScanMetadata(String title, String author, String subject, String keywords, String creator, String producer, String createDate, String modifyDate, String version, String id) {
            this.title = title;
            this.author = author;
            this.subject = subject;
            this.keywords = keywords;
            this.creator = creator;
            this.producer = producer;
            this.createDate = createDate;
            this.modifyDate = modifyDate;
            this.version = version;
            this.id = id;
        }

        public String getTitle() {
            return title;
        }
    }

    /**
     * Values are stored exactly as passed, with no range checks. The top-level width is separate
     * from the area's width, and dpiX and dpiY are kept per axis.
     */
    public static class ImageParams implements Serializable {
        private final String name;
        private final int width;
        private final ScanArea area;
        private final int dpiX;
        private final int dpiY;
        private final int bitDepth;
        private final int brightness;
        private final int contrast;
        private final Margins margins;
        private final int rotation;
        private final int mirror;
        private final int threshold;
        private final int sharpness;
        private final String format;
        private final String colorSpace;
        private final int quality;
        private final int compression;
        private final int skew;
        private final int deskew;
        private final int cropMode;
        /**
         * The fields from here down are not final, but nothing in this class writes them after
         * construction.
         */
        private int pageCount;
        private int duplex;
        private int noise;
        private int gamma;
        private int smoothing;
        private String source;
        private int colorMode;
        private int paperSize;
        private int feedMode;

        /**
         * Twenty-nine positional arguments, many of them int, so a swapped pair still compiles.
         * Keep call sites in this order.
         */
        public ImageParams(String name, int width, ScanArea area, int dpiX, int dpiY, int bitDepth, int brightness, int contrast,
                           Margins margins, int rotation, int mirror, int threshold, int sharpness, String format, String colorSpace, int quality,
                           int compression, int skew, int deskew, int cropMode, int pageCount, int duplex, int noise, int gamma, int smoothing,
                           String source, int colorMode, int paperSize, int feedMode) {
            this.name = name;
            this.width = width;
            this.area = area;
            this.dpiX = dpiX;
            this.dpiY = dpiY;
            this.bitDepth = bitDepth;
            this.brightness = brightness;
            this.contrast = contrast;
            this.margins = margins;
            this.rotation = rotation;
            this.mirror = mirror;
            this.threshold = threshold;
            this.sharpness = sharpness;
            this.format = format;
            this.colorSpace = colorSpace;
            this.quality = quality;
            this.compression = compression;
            this.skew = skew;
            this.deskew = deskew;
            this.cropMode = cropMode;
            this.pageCount = pageCount;
            this.duplex = duplex;
            this.noise = noise;
            this.gamma = gamma;
            this.smoothing = smoothing;
            this.source = source;
            this.colorMode = colorMode;
            this.paperSize = paperSize;
            this.feedMode = feedMode;
        }

        public ScanArea getArea() {
            return area;
        }

        public int getQuality() {
            return quality;
        }

        public static class Margins implements Serializable {
            private final int top;
            private final int bottom;
            private final int left;
            private final int right;

            /**
             * Order is top, bottom, left, right, unlike ScanArea and Dimensions, which start with
             * left, top.
             */
            public Margins(int top, int bottom, int left, int right) {
                this.top = top;
                this.bottom = bottom;
                this.left = left;
                this.right = right;
            }
        }

        /**
         * Fields are package-private, so other classes in app.aldenix can read and change them
         * directly.
         */
        public static class ScanArea implements Serializable {
            int left;
            int top;
            int width;
            int height;
            int dpi;
            int depth;

            public ScanArea(int left, int top, int width, int height, int dpi, int depth) {
                this.left = left;
                this.top = top;
                this.width = width;
                this.height = height;
                this.dpi = dpi;
                this.depth = depth;
            }

            public int getWidth() {
                return width;
            }

            public int getLeft() {
                return left;
            }
        }
    }

    public static class Dimensions implements Serializable {
        private final String left;
        private final String top;
        private final String right;
        private final String bottom;

        /**
         * Edges are kept as strings in left, top, right, bottom order and are not parsed here.
         */
        public Dimensions(String left, String top, String right, String bottom) {
            this.left = left;
            this.top = top;
            this.right = right;
            this.bottom = bottom;
        }
    }

    public static class Option implements Serializable {
        private final String name;
        /**
         * Not final, yet only the constructor assigns it, and getValue returns it unchanged.
         */
        private int value;
        private final String unit;
        private final String description;

        public Option(String name, int value, String unit, String description) {
            this.name = name;
            this.value = value;
            this.unit = unit;
            this.description = description;
        }

        public int getValue() {
            return value;
        }
    }
}
