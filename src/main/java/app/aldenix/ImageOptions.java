/*
 * Holds device-info data as received: most parts are string arrays, with the inquiry part grouped
 * in ImageFilters and the state part in LabeledValue. All fields are final and set once by the
 * constructor. The arrays are stored by reference, so later changes made to them by the caller
 * show up here. None of these classes has getters, so the values are read only within
 * ImageOptions.
 */
package app.aldenix;

import java.io.Serializable;

public class ImageOptions implements Serializable {
    private final String[] eep;
    private final ImageFilters inquiry;
    private final String[] firmVersion;
    private final String[] sop;
    private final String[] sopDefault;
    private final String[] imff;
    private final String[] system;
    private final LabeledValue state;
    private final String feederType;

    public ImageOptions(String[] eep, ImageFilters inquiry, String[] firmVersion, String[] sop, String[] sopDefault, String[] imff, String[] system, LabeledValue state, String feederType) {
        this.eep = eep;
        this.inquiry = inquiry;
        this.firmVersion = firmVersion;
        this.sop = sop;
        this.sopDefault = sopDefault;
        this.imff = imff;
        this.system = system;
        this.state = state;
        this.feederType = feederType;
    }

    public static class ImageFilters implements Serializable {
        private final String[] productData;
        private final String[] vitalProductData;
        private final String[] radicalDeviceData;

        public ImageFilters(String[] productData, String[] vitalProductData, String[] radicalDeviceData) {
            this.productData = productData;
            this.vitalProductData = vitalProductData;
            this.radicalDeviceData = radicalDeviceData;
        }
    }

    /**
     * A pair of strings kept exactly as given.
     */
    public static class LabeledValue implements Serializable {
        private final String occupation;
        private final String device;

        public LabeledValue(String occupation, String device) {
            this.occupation = occupation;
            this.device = device;
        }
    }
}
