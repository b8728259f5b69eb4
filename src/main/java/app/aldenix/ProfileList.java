/*
 * Serializes a versioned list of scan profiles into nested JSON. ProfileList.toJson casts each
 * list element to Profile and calls its toJson, which embeds the ScanSettings JSON, which in turn
 * embeds the FileNameRule JSON. Every level builds a fresh JSONObject and prints and swallows any
 * exception, so a failure deep in the tree yields a partly filled object rather than an error. A
 * few setters on Profile and ScanSettings let callers change the user id, the scan settings, the
 * feed mode and the long-page flag before the next serialization.
 */
package app.aldenix;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProfileList implements Serializable {
   private int version;
   /**
    * flags is stored and returned by getFlags but is not written by toJson.
    */
   private int flags;
   /**
    * Raw list that toJson expects to hold only Profile objects.
    */
   private List profiles;

   public ProfileList(int version, int flags, List profiles) {
      this.version = version;
      // The list reference is kept, so later changes to the caller's list, or to the one returned
      // by getProfiles, show up in the next toJson.
      this.profiles = profiles;
      this.flags = flags;
   }

   public JSONObject toJson() {
      JSONObject json = new JSONObject();

      try {
         json.put("version", this.version);
         // A null or empty list leaves the profiles key out rather than writing an empty array:
         // version 2 with no profiles gives {"version":2}.
         if(this.profiles != null && !this.profiles.isEmpty()) {
            JSONArray profileArray = new JSONArray();
            Iterator iterator = this.profiles.iterator();

            while(iterator.hasNext()) {
               // A non-Profile element throws ClassCastException before profiles is put, so the
               // whole key is lost, not only that element.
               ProfileList.Profile profile = (ProfileList.Profile)iterator.next();
               profileArray.put(profile.toJson());
            }

            json.put("profiles", profileArray);
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

      return json;
   }

   public List getProfiles() {
      return this.profiles;
   }

   public int getVersion() {
      return this.version;
   }

   public int getFlags() {
      return this.flags;
   }

   /**
    * One profile with its identity, display attributes, type and scan limit, plus optional
    * temporary scan settings.
    */
   public static class Profile implements Serializable {
      private String userId;
      private String profId;
      private String profName;
      private String profDesc;
      private String destination;
      private int profRevision;
      private String colorCode;
      private int iconId;
      private int classificationType;
      private boolean useDefault;
      private int profType;
      private int scanLimit;
      private ProfileList.Profile.ScanSettings temporaryScanInfo;

      public Profile(String userId, String profId, String profName, String profDesc, String destination, int profRevision, String colorCode, int iconId, int classificationType, boolean useDefault, int profType, int scanLimit, ProfileList.Profile.ScanSettings temporaryScanInfo, ProfileList.Profile.SettingBase settingBase) {
         this.userId = userId;
         this.profId = profId;
         this.profName = profName;
         this.profDesc = profDesc;
         this.destination = destination;
         this.profRevision = profRevision;
         this.colorCode = colorCode;
         this.iconId = iconId;
         this.classificationType = classificationType;
         this.useDefault = useDefault;
         this.profType = profType;
         this.scanLimit = scanLimit;
         this.temporaryScanInfo = temporaryScanInfo;
      }

      public JSONObject toJson() {
         JSONObject json = new JSONObject();

         try {
            // These keys are written unconditionally, but JSONObject.put removes the key for a
            // null value, so a null string field is simply absent while int and boolean fields
            // always appear, zero included.
            json.put("user_id", this.userId);
            json.put("prof_id", this.profId);
            json.put("prof_name", this.profName);
            json.put("prof_desc", this.profDesc);
            json.put("destination", this.destination);
            json.put("prof_revision", this.profRevision);
            json.put("color_code", this.colorCode);
            json.put("icon_id", this.iconId);
            json.put("classification_type", this.classificationType);
            // use_default goes out as a JSON boolean, not as 0 or 1.
            json.put("use_default", this.useDefault);
            json.put("prof_type", this.profType);
            json.put("scan_limit", this.scanLimit);
            if(this.temporaryScanInfo != null) {
               json.put("temporary_scan_info", this.temporaryScanInfo.toJson());
            }
         } catch (Exception e) {
            e.printStackTrace();
         }

         return json;
      }

      /**
       * Returns the user id under a different name; setUserName below writes the same field.
       */
      public String getUserName() {
         return this.userId;
      }

      /**
       * Returns classificationType, the value sent as classification_type.
       */
      public int getCombineMode() {
         return this.classificationType;
      }

      public String getProfileId() {
         return this.profId;
      }

      public ProfileList.Profile.ScanSettings getScanSettings() {
         return this.temporaryScanInfo;
      }

      /**
       * Replacing or clearing the settings changes what the next toJson embeds; passing null drops
       * temporary_scan_info.
       */
      public void setScanSettings(ProfileList.Profile.ScanSettings temporaryScanInfo) {
         this.temporaryScanInfo = temporaryScanInfo;
      }

      public void setUserName(String userId) {
         this.userId = userId;
      }

      /**
       * Abstract type with no members, accepted as a Profile constructor argument.
       */
      public abstract static class SettingBase implements Serializable {
         public SettingBase() {
         }
      }

      /**
       * Scan parameters, most of them paired with a list of allowed choices (colorModeSelect,
       * resolutionSelect and so on) that toJson emits beside the current value.
       */
      public static class ScanSettings implements Serializable {
         private String colorMode;
         private List colorModeSelect;
         private int binaryDensity;
         private String paperHandling;
         private List paperHandlingSelect;
         private String resolution;
         private List resolutionSelect;
         private int rotate;
         private boolean blankPage;
         private int compress;
         private int paperSize;
         private int scanMode;
         private int reduceBleedThrough;
         private int carrierSheet;
         private int carrierSheetUniteSize;
         private int carrierSheetCropSize;
         private int reduceVerticalLine;
         private ProfileList.Profile.ScanSettings.FileNameRule fileNameRule;
         private String fileFormat;
         private List fileFormatSelect;
         private String pdfFileSplit;
         private List pdfFileSplitSelect;
         private boolean longPage;
         private String feed;
         private List feedSelect;
         private boolean manualCombine;
         private List manualCombineSelect;
         private boolean paperProtection;

         /**
          * Argument order differs from field order: fileFormat, fileFormatSelect, longPage, feed
          * and feedSelect come right after resolutionSelect, ahead of rotate.
          */
         public ScanSettings(String colorMode, List colorModeSelect, int binaryDensity, String paperHandling, List paperHandlingSelect, String resolution, List resolutionSelect, String fileFormat, List fileFormatSelect, boolean longPage, String feed, List feedSelect, int rotate, boolean blankPage, int compress, int paperSize, int scanMode, int reduceBleedThrough, int carrierSheet, int carrierSheetUniteSize, int carrierSheetCropSize, int reduceVerticalLine, ProfileList.Profile.ScanSettings.FileNameRule fileNameRule, String pdfFileSplit, List pdfFileSplitSelect, boolean manualCombine, List manualCombineSelect, boolean paperProtection) {
            this.colorMode = colorMode;
            this.colorModeSelect = colorModeSelect;
            this.binaryDensity = binaryDensity;
            this.paperHandling = paperHandling;
            this.paperHandlingSelect = paperHandlingSelect;
            this.resolution = resolution;
            this.resolutionSelect = resolutionSelect;
            this.fileFormat = fileFormat;
            this.fileFormatSelect = fileFormatSelect;
            this.longPage = longPage;
            this.feed = feed;
            this.feedSelect = feedSelect;
            this.rotate = rotate;
            this.blankPage = blankPage;
            this.compress = compress;
            this.paperSize = paperSize;
            this.scanMode = scanMode;
            this.reduceBleedThrough = reduceBleedThrough;
            this.carrierSheet = carrierSheet;
            this.carrierSheetUniteSize = carrierSheetUniteSize;
            this.carrierSheetCropSize = carrierSheetCropSize;
            this.reduceVerticalLine = reduceVerticalLine;
            this.fileNameRule = fileNameRule;
            this.pdfFileSplit = pdfFileSplit;
            this.pdfFileSplitSelect = pdfFileSplitSelect;
            this.manualCombine = manualCombine;
            this.manualCombineSelect = manualCombineSelect;
            this.paperProtection = paperProtection;
         }

         public JSONObject toJson() {
            JSONObject json = new JSONObject();

            try {
               // color_mode and binary_density are always put, while each choice list is written
               // only when non-null and non-empty.
               json.put("color_mode", this.colorMode);
               json.put("binary_density", this.binaryDensity);
               if(this.colorModeSelect != null && !this.colorModeSelect.isEmpty()) {
                  JSONArray colorModes = new JSONArray();
                  Iterator colorModeIterator = this.colorModeSelect.iterator();

                  while(colorModeIterator.hasNext()) {
                     // Each list element is cast to String; a non-String element throws
                     // ClassCastException, the catch at the end stops the method there, and every
                     // key after it, down to paper_protection, is missing.
                     String mode = (String)colorModeIterator.next();
                     colorModes.put(mode);
                  }

                  json.put("color_mode_select", colorModes);
               }

               json.put("paper_handling", this.paperHandling);
               // iterator and value are reused by all the later String list loops.
               Iterator iterator;
               String value;
               if(this.paperHandlingSelect != null && !this.paperHandlingSelect.isEmpty()) {
                  JSONArray paperHandlings = new JSONArray();
                  iterator = this.paperHandlingSelect.iterator();

                  while(iterator.hasNext()) {
                     value = (String)iterator.next();
                     paperHandlings.put(value);
                  }

                  json.put("paper_handling_select", paperHandlings);
               }

               json.put("resolution", this.resolution);
               if(this.resolutionSelect != null && !this.resolutionSelect.isEmpty()) {
                  JSONArray resolutions = new JSONArray();
                  iterator = this.resolutionSelect.iterator();

                  while(iterator.hasNext()) {
                     value = (String)iterator.next();
                     resolutions.put(value);
                  }

                  json.put("resolution_select", resolutions);
               }

               // file_format is written only when it is one of the listed choices: with fileFormat
               // "B" and choices ["A"], the output has file_format_select ["A"] and no
               // file_format; a null choice list also drops it.
               if(this.fileFormatSelect != null && this.fileFormatSelect.contains(this.fileFormat)) {
                  json.put("file_format", this.fileFormat);
               }

               if(this.fileFormatSelect != null && !this.fileFormatSelect.isEmpty()) {
                  JSONArray fileFormats = new JSONArray();
                  iterator = this.fileFormatSelect.iterator();

                  while(iterator.hasNext()) {
                     value = (String)iterator.next();
                     fileFormats.put(value);
                  }

                  json.put("file_format_select", fileFormats);
               }

               // long_page and feed are put even when the feed choice list is absent.
               json.put("long_page", this.longPage);
               json.put("feed", this.feed);
               if(this.feedSelect != null && !this.feedSelect.isEmpty()) {
                  JSONArray feeds = new JSONArray();
                  iterator = this.feedSelect.iterator();

                  while(iterator.hasNext()) {
                     value = (String)iterator.next();
                     feeds.put(value);
                  }

                  json.put("feed_select", feeds);
               }

               json.put("rotate", this.rotate);
               json.put("blank_page", this.blankPage);
               json.put("compress", this.compress);
               json.put("paper_size", this.paperSize);
               json.put("scan_mode", this.scanMode);
               json.put("reduce_bleed_through", this.reduceBleedThrough);
               json.put("carrier_sheet", this.carrierSheet);
               // Only 0 to 3 are written: 3 appears as carrier_sheet_unite_size, while -1 or 4
               // leaves the key out.
               if(this.carrierSheetUniteSize >= 0 && this.carrierSheetUniteSize <= 3) {
                  json.put("carrier_sheet_unite_size", this.carrierSheetUniteSize);
               }

               // The crop size, like the vertical-line value below, is written only when it is 0
               // or 1; 2 is left out.
               if(this.carrierSheetCropSize == 0 || this.carrierSheetCropSize == 1) {
                  json.put("carrier_sheet_crop_size", this.carrierSheetCropSize);
               }

               if(this.reduceVerticalLine == 0 || this.reduceVerticalLine == 1) {
                  json.put("reduce_vertical_line", this.reduceVerticalLine);
               }

               if(this.fileNameRule != null) {
                  json.put("file_name_rule", this.fileNameRule.toJson());
               }

               // Unlike the other strings, pdf_file_split is skipped when empty, not only when
               // null.
               if(!TextUtils.isEmpty(this.pdfFileSplit)) {
                  json.put("pdf_file_split", this.pdfFileSplit);
               }

               if(this.pdfFileSplitSelect != null && !this.pdfFileSplitSelect.isEmpty()) {
                  JSONArray pdfSplits = new JSONArray();
                  iterator = this.pdfFileSplitSelect.iterator();

                  while(iterator.hasNext()) {
                     value = (String)iterator.next();
                     pdfSplits.put(value);
                  }

                  json.put("pdf_file_split_select", pdfSplits);
               }

               // The manual_combine flag is written only when manualCombineSelect is non-empty,
               // and that list's elements are cast to Boolean, not String.
               if(this.manualCombineSelect != null && !this.manualCombineSelect.isEmpty()) {
                  json.put("manual_combine", this.manualCombine);
                  JSONArray manualCombines = new JSONArray();
                  iterator = this.manualCombineSelect.iterator();

                  while(iterator.hasNext()) {
                     Boolean combine = (Boolean)iterator.next();
                     manualCombines.put(combine);
                  }

                  json.put("manual_combine_select", manualCombines);
               }

               // Written last and unconditionally, so its absence in the output means an exception
               // cut toJson short.
               json.put("paper_protection", this.paperProtection);
            } catch (Exception e) {
               e.printStackTrace();
            }

            return json;
         }

         public boolean isBlankPage() {
            return this.blankPage;
         }

         public boolean isLongPage() {
            return this.longPage;
         }

         public int getCarrierSheet() {
            return this.carrierSheet;
         }

         public int getCompress() {
            return this.compress;
         }

         /**
          * Getter names differ from field names here: getFeedMode returns feed, getEDocMode
          * returns scanMode and getScanningSide returns paperHandling.
          */
         public String getFeedMode() {
            return this.feed;
         }

         public int getPaperSize() {
            return this.paperSize;
         }

         public int getReduceBleedThrough() {
            return this.reduceBleedThrough;
         }

         public int getReduceVerticalLine() {
            return this.reduceVerticalLine;
         }

         public int getRotate() {
            return this.rotate;
         }

         public int getEDocMode() {
            return this.scanMode;
         }

         public String getColorMode() {
            return this.colorMode;
         }

         public int getBinaryDensity() {
            return this.binaryDensity;
         }

         public String getFileFormat() {
            return this.fileFormat;
         }

         public String getResolution() {
            return this.resolution;
         }

         public String getScanningSide() {
            return this.paperHandling;
         }

         public void setFeedMode(String feed) {
            this.feed = feed;
         }

         /**
          * Sets longPage, the value written as long_page.
          */
         public void setLongPressed(boolean longPage) {
            this.longPage = longPage;
         }

         public boolean isPaperProtection() {
            return this.paperProtection;
         }

         /**
          * Naming rule with a kind, a prefix and a date format, each written only when valid, so a
          * rule with kind 0, no prefix and format 0 serializes to {}.
          */
         public static class FileNameRule implements Serializable {
            private int kind;
            private String prefix;
            private int dateFormat;

            public FileNameRule(int kind, String prefix, int dateFormat) {
               this.kind = kind;
               this.prefix = prefix;
               this.dateFormat = dateFormat;
            }

            public JSONObject toJson() {
               JSONObject json = new JSONObject();

               try {
                  // Only kinds 1 and 2 are written; other values are omitted rather than rejected.
                  if(this.kind == 1 || this.kind == 2) {
                     json.put("kind", this.kind);
                  }

                  if(!TextUtils.isEmpty(this.prefix)) {
                     json.put("prefix", this.prefix);
                  }

                  if(this.dateFormat > 0) {
                     json.put("date_format", this.dateFormat);
                  }
               } catch (Exception e) {
                  e.printStackTrace();
               }

               return json;
            }
         }
      }
   }
}
