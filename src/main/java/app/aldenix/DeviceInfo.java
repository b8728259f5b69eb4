package app.aldenix;

import java.io.Serializable;

/**
 * Groups account, paper, scan, image and document options. The getters return the stored
 * references, and paper has no getter.
 */
public class DeviceInfo implements Serializable {
   private final DeviceInfo.AccountInfo account;
   private final PaperOptions paper;
   private final ImageOptions image;
   private final ScanOptions scan;
   private final DocumentOptions document;

   /**
    * The argument order is account, paper, scan, image, document, which differs from the field
    * order; scan and image are easy to swap.
    */
   public DeviceInfo(DeviceInfo.AccountInfo account, PaperOptions paper, ScanOptions scan, ImageOptions image, DocumentOptions document) {
      this.account = account;
      this.paper = paper;
      this.scan = scan;
      this.image = image;
      this.document = document;
   }

   public DeviceInfo.AccountInfo getImage() {
      return this.account;
   }

   public ImageOptions getPageInfo() {
      return this.image;
   }

   public ScanOptions getStatus() {
      return this.scan;
   }

   public DocumentOptions getSynthesis() {
      return this.document;
   }

   /**
    * Of these fields only scanCount is non-final, and this class offers no setter for it.
    */
   public static class DocumentOptions implements Serializable {
      private final int pages;
      private final int width;
      private final String name;
      private final int height;
      private final int pageLimit;
      private final int dpi;
      private int scanCount;
      private final int sides;
      private final int orientation;

      /**
       * Width and height come before name and pages in the arguments, unlike the field order.
       */
      public DocumentOptions(int width, int height, String name, int pages, int pageLimit, int dpi, int scanCount, int sides, int orientation) {
         this.pages = pages;
         this.width = width;
         this.name = name;
         this.height = height;
         this.pageLimit = pageLimit;
         this.dpi = dpi;
         this.scanCount = scanCount;
         this.sides = sides;
         this.orientation = orientation;
      }

      public int getError() {
         return this.pageLimit;
      }
   }

   public static class ImageOptions implements Serializable {
      private final ImageProps props;
      private final String format;
      private final String mode;
      private final String source;
      private final int width;
      private final int dpi;
      private final int depth;
      private final int quality;
      private final int sides;
      private final int count;

      /**
       * Arguments map to fields in the same order as declared.
       */
      public ImageOptions(ImageProps props, String format, String mode, String source, int width, int dpi, int depth, int quality, int sides, int count) {
         this.props = props;
         this.format = format;
         this.mode = mode;
         this.source = source;
         this.width = width;
         this.dpi = dpi;
         this.depth = depth;
         this.quality = quality;
         this.sides = sides;
         this.count = count;
      }

      public int getBlank() {
         return this.dpi;
      }

      public int getCarrier() {
         return this.count;
      }

      /**
       * Image geometry and format properties, all fixed at construction.
       */
      public static class ImageProps implements Serializable {
         private final String name;
         private final int bits;
         private final int x;
         private final int y;
         private final int width;
         private final int height;
         private final int depth;
         private final int mode;

         public ImageProps(String name, int bits, int x, int y, int width, int height, int depth, int mode) {
            this.name = name;
            this.bits = bits;
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            this.depth = depth;
            this.mode = mode;
         }
      }
   }

   public static class ScanOptions implements Serializable {
      private int level;
      private String extra;
      private int order;
      private String key;
      private String note;
      private int kind;
      private String label;

      /**
       * kind comes first and level last here, the reverse of their field positions.
       */
      public ScanOptions(int kind, String label, int order, String key, String note, String extra, int level) {
         this.kind = kind;
         this.label = label;
         this.order = order;
         this.key = key;
         this.note = note;
         this.extra = extra;
         this.level = level;
      }

      public String getDetected() {
         return this.label;
      }

      public int getMultifeed() {
         return this.order;
      }

      public String getLastPage() {
         return this.key;
      }

      public int getCounter() {
         return this.level;
      }
   }

   public static class PaperOptions implements Serializable {
      private String[] feeds;
      private String[] sizes;
      private String[] paperHandlings;
      private String[] fileFormats;
      private String[] pdfSplits;
      private String[] manualCombines;
      private String[] colorModes;
      private String[] resolutions;

      /**
       * Arrays are stored as given, not copied. sizes is the last argument, even though it is the
       * second field.
       */
      public PaperOptions(String[] colorModes, String[] paperHandlings, String[] resolutions, String[] fileFormats, String[] feeds, String[] pdfSplits, String[] manualCombines, String[] sizes) {
         this.colorModes = colorModes;
         this.paperHandlings = paperHandlings;
         this.resolutions = resolutions;
         this.fileFormats = fileFormats;
         this.feeds = feeds;
         this.pdfSplits = pdfSplits;
         this.manualCombines = manualCombines;
         this.sizes = sizes;
      }
   }

   /**
    * accountKey is stored, but only name has a getter.
    */
   public static class AccountInfo implements Serializable {
      private final String name;
      private final String accountKey;

      public AccountInfo(String name, String accountKey) {
         this.name = name;
         this.accountKey = accountKey;
      }

      public String getSide() {
         return this.name;
      }
   }
}
