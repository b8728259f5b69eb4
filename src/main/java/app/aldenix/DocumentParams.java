/*
 * Turns image-processing settings into nested JSON: a document type, one common parameter set, and
 * per-kind settings for document, card, receipt and photo, each carrying its own color adjustment.
 * Each class writes its fields through its own toJson, and the outer methods embed the inner
 * results. Only the top-level toJson returns null on a JSONException; the nested builders catch
 * every exception and hand back whatever they filled in so far.
 */
package app.aldenix;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class DocumentParams implements Serializable {
    private int documentType;
    private CommonParams common;
    private IndividualParams individual;

    public DocumentParams(int documentType, CommonParams common, IndividualParams individual) {
        this.documentType = documentType;
        this.common = common;
        this.individual = individual;
    }

    public JSONObject toJson() {
        JSONObject object = new JSONObject();
        try {
            // document_type is always written, while the two parameter groups are added only when
            // non-null.
            object.put("document_type", documentType);

            CommonParams tmpPramas = common;
            if(tmpPramas != null) {
                object.put("common_parameter", tmpPramas.toJson());
            }

            IndividualParams tmpIdual = individual;
            if(tmpIdual != null) {
                object.put("individual_parameters", tmpIdual.toJson());
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // A JSONException yields null instead of a partial object.
            object = null;
        }
        return object;
    }

    public static class CommonParams implements Serializable {
        private int feed;
        private int longPage;
        private int paperSize;
        private int carrierSheet;
        private int carrierSheetUniteSize;
        private int carrierSheetCropSize;
        private int reduceVerticalLine;

        public CommonParams(int feed, int longPage, int paperSize, int carrierSheet, int carrierSheetUniteSize, int carrierSheetCropSize, int reduceVerticalLine) {
            this.feed = feed;
            this.longPage = longPage;
            this.paperSize = paperSize;
            this.carrierSheet = carrierSheet;
            this.carrierSheetUniteSize = carrierSheetUniteSize;
            this.carrierSheetCropSize = carrierSheetCropSize;
            this.reduceVerticalLine = reduceVerticalLine;
        }

        /**
         * Writes the seven stored fields plus three keys that are derived or fixed: crop_mode,
         * tab_index and multi_feed.
         */
        public JSONObject toJson() {
            JSONObject object = new JSONObject();
            try {
                object.put("feed", feed);
                object.put("long_page", longPage);
                object.put("paper_size", paperSize);
                // crop_mode is 1 only when paper_size, reduce_vertical_line and long_page are all
                // 0 and feed is not 2. For example, feed 1 with the other three at 0 gives 1, feed
                // 2 with the same values gives 0, and any nonzero paper_size gives 0.
                if(paperSize == 0 && reduceVerticalLine == 0 && longPage == 0 && feed != 2) {
                    object.put("crop_mode", 1);
                } else {
                    object.put("crop_mode", 0);
                }

                object.put("carrier_sheet", carrierSheet);
                object.put("carrier_sheet_unite_size", carrierSheetUniteSize);
                object.put("carrier_sheet_crop_size", carrierSheetCropSize);
                object.put("reduce_vertical_line", reduceVerticalLine);
                // tab_index is always 0 and multi_feed always 1, whatever the constructor
                // received.
                object.put("tab_index", 0);
                object.put("multi_feed", 1);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return object;
        }
    }

    /**
     * Any of the four kinds may be null, and that kind is then left out of the JSON.
     */
    public static class IndividualParams implements Serializable {
        private SideParams document;
        private SideParams card;
        private SideParams receipt;
        private SideParams photo;

        public IndividualParams(SideParams document, SideParams card, SideParams receipt, SideParams photo) {
            this.document = document;
            this.card = card;
            this.receipt = receipt;
            this.photo = photo;
        }

        /**
         * Adds one key per non-null kind in document, card, receipt, photo order; with all four
         * null the result is an empty object.
         */
        public JSONObject toJson() {
            JSONObject object = new JSONObject();
            try {
                SideParams tmpSite = document;
                if(tmpSite != null) {
                    object.put("document", tmpSite.toJson());
                }

                tmpSite = card;
                if(tmpSite != null) {
                    object.put("card", tmpSite.toJson());
                }

                tmpSite = receipt;
                if(tmpSite != null) {
                    object.put("receipt", tmpSite.toJson());
                }


                tmpSite = photo;
                if(tmpSite != null) {
                    object.put("photo", tmpSite.toJson());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return object;
        }

        public static class SideParams implements Serializable {
            private int colorMode;
            private ColorParams colorAdjustment;
            private int paperHandling;
            private int resolution;
            private int rotate;
            private int blankPage;
            private int reduceBleedThrough;
            private int binaryDensity;
            private int compress;

            public SideParams(int colorMode, ColorParams colorAdjustment, int paperHandling, int resolution, int rotate, int blankPage, int reduceBleedThrough, int binaryDensity, int compress) {
                this.colorMode = colorMode;
                this.colorAdjustment = colorAdjustment;
                this.paperHandling = paperHandling;
                this.resolution = resolution;
                this.rotate = rotate;
                this.blankPage = blankPage;
                this.reduceBleedThrough = reduceBleedThrough;
                this.binaryDensity = binaryDensity;
                this.compress = compress;
            }

            /**
             * Keys are written in a fixed order, so if one step throws, the keys before it stay
             * and the rest are missing.
             */
            public JSONObject toJson() {
                JSONObject object = new JSONObject();
                try {
                    object.put("color_mode", colorMode);
                    // colorAdjustment must be non-null; otherwise the NullPointerException is
                    // caught below and the object holds only color_mode.
                    object.put("color_adjustment", colorAdjustment.toJson());
                    object.put("paper_handling", paperHandling);
                    object.put("resolution", resolution);
                    object.put("rotate", rotate);
                    object.put("blank_page", blankPage);
                    object.put("reduce_bleed_through", reduceBleedThrough);
                    object.put("binary_density", binaryDensity);
                    object.put("compress", compress);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return object;
            }

            public static class ColorParams implements Serializable {
                private int color;
                private int gray;
                private int monochrome;

                public ColorParams(int color, int gray, int monochrome) {
                    this.color = color;
                    this.gray = gray;
                    this.monochrome = monochrome;
                }

                public JSONObject toJson() {
                    JSONObject object = new JSONObject();
                    try {
                        object.put("color", color);
                        object.put("gray", gray);
                        object.put("monochrome", monochrome);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return object;
                }
            }
        }
    }
}
