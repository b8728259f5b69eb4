/*
 * Models the metadata of one image as a tree of Serializable value objects filled only through
 * constructors. Its parts are an address with a source and a uri, paper options made of string
 * arrays, edge image options with nested image properties, scan options and document options.
 * Nothing here converts to or from JSON and no setters exist, so after construction the values are
 * read back only through the few getters, each exposing just one or two fields of its part.
 */
package app.aldenix;

import java.io.Serializable;

/**
 * Groups the address, image, other_info, edge_image_process and rtos_image_proc parts of one
 * image's metadata. The getters return the stored references, and image has no getter.
 */
public class DeviceInfo implements Serializable {
   /**
    * No part is checked for null; the constructor stores whatever it is given and the getters hand
    * it back unchanged.
    */
   private final DeviceInfo.AccountInfo address;
   private final PaperOptions image;
   private final ImageOptions edgeImageProcess;
   private final ScanOptions otherInfo;
   private final DocumentOptions rtosImageProc;

   /**
    * The argument order is address, image, otherInfo, edgeImageProcess, rtosImageProc, which
    * differs from the field order; otherInfo and edgeImageProcess are easy to swap.
    */
   public DeviceInfo(DeviceInfo.AccountInfo address, PaperOptions image, ScanOptions otherInfo, ImageOptions edgeImageProcess, DocumentOptions rtosImageProc) {
      this.address = address;
      this.image = image;
      this.otherInfo = otherInfo;
      this.edgeImageProcess = edgeImageProcess;
      this.rtosImageProc = rtosImageProc;
   }

   public DeviceInfo.AccountInfo getAddress() {
      return this.address;
   }

   public ImageOptions getEdgeImageProcess() {
      return this.edgeImageProcess;
   }

   public ScanOptions getOtherInfo() {
      return this.otherInfo;
   }

   public DocumentOptions getRtosImageProc() {
      return this.rtosImageProc;
   }

   /**
    * Of these fields only imageWidth is non-final, and this class offers no setter for it.
    */
   public static class DocumentOptions implements Serializable {
      private final int blankPageDetection;
      private final int scanMode;
      private final String cropDataPath;
      private final int cropState;
      private final int carrierSheetDetection;
      private final int colorDetection;
      private int imageWidth;
      private final int imageHeight;
      private final int imageDpi;

      /**
       * scanMode and cropState come before cropDataPath and blankPageDetection in the arguments,
       * unlike the field order.
       */
      public DocumentOptions(int scanMode, int cropState, String cropDataPath, int blankPageDetection, int carrierSheetDetection, int colorDetection, int imageWidth, int imageHeight, int imageDpi) {
         this.blankPageDetection = blankPageDetection;
         this.scanMode = scanMode;
         this.cropDataPath = cropDataPath;
         this.cropState = cropState;
         this.carrierSheetDetection = carrierSheetDetection;
         this.colorDetection = colorDetection;
         this.imageWidth = imageWidth;
         this.imageHeight = imageHeight;
         this.imageDpi = imageDpi;
      }

      /**
       * The only getter on DocumentOptions; scan mode, crop data, color detection and the image
       * size and dpi stay private.
       */
      public int getCarrierSheetDetection() {
         return this.carrierSheetDetection;
      }
   }

   /**
    * Per-image processing results: paths for the thumbnail, OCR and barcode data, plus integer
    * flags. Only blank-page and carrier-sheet detection can be read back, and those come from this
    * object, not from the same-named fields of DocumentOptions.
    */
   public static class ImageOptions implements Serializable {
      private final ImageProps imageInfo;
      private final String thumbnailPath;
      private final String ocrDataPath;
      private final String barcodeDataPath;
      private final int documentType;
      private final int blankPageDetection;
      private final int rotation;
      private final int verticalLine;
      private final int aiqc;
      private final int carrierSheetDetection;

      /**
       * Constructor arguments follow the field order one to one, unlike those of DocumentOptions
       * and ScanOptions.
       */
      public ImageOptions(ImageProps imageInfo, String thumbnailPath, String ocrDataPath, String barcodeDataPath, int documentType, int blankPageDetection, int rotation, int verticalLine, int aiqc, int carrierSheetDetection) {
         this.imageInfo = imageInfo;
         this.thumbnailPath = thumbnailPath;
         this.ocrDataPath = ocrDataPath;
         this.barcodeDataPath = barcodeDataPath;
         this.documentType = documentType;
         this.blankPageDetection = blankPageDetection;
         this.rotation = rotation;
         this.verticalLine = verticalLine;
         this.aiqc = aiqc;
         this.carrierSheetDetection = carrierSheetDetection;
      }

      public int getBlankPageDetection() {
         return this.blankPageDetection;
      }

      public int getCarrierSheetDetection() {
         return this.carrierSheetDetection;
      }

      /**
       * Describes the image file itself: path, type, color, pixel size, horizontal and vertical
       * dpi, and isFront held as an int rather than a boolean; it has no getters.
       */
      public static class ImageProps implements Serializable {
         private final String path;
         private final int type;
         private final int color;
         private final int width;
         private final int height;
         private final int dpiX;
         private final int dpiY;
         private final int isFront;

         public ImageProps(String path, int type, int color, int width, int height, int dpiX, int dpiY, int isFront) {
            this.path = path;
            this.type = type;
            this.color = color;
            this.width = width;
            this.height = height;
            this.dpiX = dpiX;
            this.dpiY = dpiY;
            this.isFront = isFront;
         }
      }
   }

   /**
    * Unlike the other parts, these fields are not final, though nothing in this class changes them
    * after construction.
    */
   public static class ScanOptions implements Serializable {
      private int impCounter;
      private String imageQualityMode;
      private int multifeed;
      private String endOfScan;
      private String feeder;
      private int dataSize;
      private String detected;

      /**
       * dataSize comes first and impCounter last here, the reverse of their field positions.
       */
      public ScanOptions(int dataSize, String detected, int multifeed, String endOfScan, String feeder, String imageQualityMode, int impCounter) {
         this.dataSize = dataSize;
         this.detected = detected;
         this.multifeed = multifeed;
         this.endOfScan = endOfScan;
         this.feeder = feeder;
         this.imageQualityMode = imageQualityMode;
         this.impCounter = impCounter;
      }

      public String getDetected() {
         return this.detected;
      }

      public int getMultifeed() {
         return this.multifeed;
      }

      /**
       * Returns the endOfScan value under a different name.
       */
      public String getLastPage() {
         return this.endOfScan;
      }

      public int getImpCounter() {
         return this.impCounter;
      }
   }

   /**
    * Eight string arrays named read80 through read87, with no accessors or serialization code in
    * this class.
    */
   public static class PaperOptions implements Serializable {
      private String[] read84;
      private String[] read87;
      private String[] read81;
      private String[] read83;
      private String[] read85;
      private String[] read86;
      private String[] read80;
      private String[] read82;

      /**
       * Arrays are stored as given, not copied. read87 is the last argument, even though it is the
       * second field.
       */
      public PaperOptions(String[] read80, String[] read81, String[] read82, String[] read83, String[] read84, String[] read85, String[] read86, String[] read87) {
         this.read80 = read80;
         this.read81 = read81;
         this.read82 = read82;
         this.read83 = read83;
         this.read84 = read84;
         this.read85 = read85;
         this.read86 = read86;
         this.read87 = read87;
      }
   }

   /**
    * uri is stored, but only source has a getter.
    */
   public static class AccountInfo implements Serializable {
      private final String source;
      private final String uri;

      public AccountInfo(String source, String uri) {
         this.source = source;
         this.uri = uri;
      }

      public String getSource() {
         return this.source;
      }
   }
}
