/*
 * Holds device-info values in plain Serializable holders nested in one class, so a whole
 * ScanConfig can be serialized in one go. Nothing here parses, checks or converts: each
 * constructor stores its arguments as given. Getters return the stored objects themselves, so
 * callers share the nested ScanArea and can change its package-visible counters. Readers chain the
 * getters, e.g. getEep().getCount().getTotal().
 */
package app.aldenix;

import java.io.Serializable;

/**
 * Groups the eep, inquiry, firm_version and system parts of a device-info reply. inquiry has no
 * getter, so it is readable only inside this class.
 */
public class ScanConfig implements Serializable {
    /**
     * The references are final, but the objects behind them are not all fixed: ScanArea counters
     * can be changed from anywhere in the package.
     */
    private final ImageParams eep;
    private final Dimensions inquiry;
    private final ScanMetadata firmVersion;
    private final Option system;

    public ScanConfig(ImageParams eep, Dimensions inquiry, ScanMetadata firmVersion, Option system) {
        this.eep = eep;
        this.inquiry = inquiry;
        this.firmVersion = firmVersion;
        this.system = system;
    }

    /**
     * Returns the held ImageParams itself, not a copy.
     */
    public ImageParams getEep() {
        return eep;
    }

    public ScanMetadata getFirmVersion() {
        return firmVersion;
    }

    /**
     * Returns the held Option itself, through which callers read the notification port.
     */
    public Option getSystem() {
        return system;
    }

    /**
     * All values are version strings taken as passed, with no parsing or checks. Only
     * systemVersion is final, and only mainVersion has a getter.
     */
    public static class ScanMetadata implements Serializable {
        /**
         * With no setters, these can be changed after construction only by code within ScanConfig,
         * because Java lets an enclosing class reach a nested class's private fields.
         */
        private String mainVersion;
        private String scfBootSubVersion;
        private String scfMainSubVersion;
        private String acfBl2SubVersion;
        private String acfBootSubVersion;
        private String acfImageSubVersion;
        private String acfRootBaseSubVersion;
        private String acfRootPatchSubVersion;
        private String snapshotSubVersion;
        private final String systemVersion;

        public ScanMetadata(String mainVersion, String scfBootSubVersion, String scfMainSubVersion, String acfBl2SubVersion, String acfBootSubVersion, String acfImageSubVersion, String acfRootBaseSubVersion, String acfRootPatchSubVersion, String snapshotSubVersion, String systemVersion) {
            this.mainVersion = mainVersion;
            this.scfBootSubVersion = scfBootSubVersion;
            this.scfMainSubVersion = scfMainSubVersion;
            this.acfBl2SubVersion = acfBl2SubVersion;
            this.acfBootSubVersion = acfBootSubVersion;
            this.acfImageSubVersion = acfImageSubVersion;
            this.acfRootBaseSubVersion = acfRootBaseSubVersion;
            this.acfRootPatchSubVersion = acfRootPatchSubVersion;
            this.snapshotSubVersion = snapshotSubVersion;
            this.systemVersion = systemVersion;
        }

        public String getMainVersion() {
            return mainVersion;
        }
    }

    /**
     * Values are stored exactly as passed, with no range checks. count keeps the whole "count"
     * object, while countFbTotal keeps only the total of "count_fb".
     */
    public static class ImageParams implements Serializable {
        /**
         * The twenty fields from serialNumber to dirtyGlassPos are final; the nine from usbMode on
         * are plain fields but have no setters either.
         */
        private final String serialNumber;
        private final int language;
        private final ScanArea count;
        private final int countFbTotal;
        private final int energySavingTime;
        private final int autoPoweroffMode;
        private final int autoPoweroffTime;
        private final int preAutoPoweroffTime;
        private final Margins offset;
        private final int verticalMagnification;
        private final int deviceSpecification;
        private final int countryCode;
        private final int customerCode;
        private final String drawingNumber;
        private final String reserveInfo;
        private final int batterySaveMode;
        private final int batterySaveTimeMinute;
        private final int preBatterySaveTimeSec;
        private final int dirtyGlassAlarmMode;
        private final int dirtyGlassPos;
        private int usbMode;
        private int ecoMode;
        private int ppImageSkew;
        private int profileSaveMode;
        private int profileDisplayMode;
        private String selectedId;
        private int backlightBrightness;
        private int destinationInfo;
        private int serverReleaseMode;

        /**
         * Takes 29 positional arguments, many of them adjacent ints, so swapping two, such as
         * autoPoweroffTime and preAutoPoweroffTime, still compiles and stores each value in the
         * other's field.
         */
        public ImageParams(String serialNumber, int language, ScanArea count, int countFbTotal, int energySavingTime,
                           int autoPoweroffMode, int autoPoweroffTime, int preAutoPoweroffTime,
                           Margins offset, int verticalMagnification, int deviceSpecification, int countryCode, int customerCode,
                           String drawingNumber, String reserveInfo, int batterySaveMode,
                           int batterySaveTimeMinute, int preBatterySaveTimeSec, int dirtyGlassAlarmMode, int dirtyGlassPos,
                           int usbMode, int ecoMode, int ppImageSkew, int profileSaveMode, int profileDisplayMode,
                           String selectedId, int backlightBrightness, int destinationInfo, int serverReleaseMode) {
            this.serialNumber = serialNumber;
            this.language = language;
            this.count = count;
            this.countFbTotal = countFbTotal;
            this.energySavingTime = energySavingTime;
            this.autoPoweroffMode = autoPoweroffMode;
            this.autoPoweroffTime = autoPoweroffTime;
            this.preAutoPoweroffTime = preAutoPoweroffTime;
            this.offset = offset;
            this.verticalMagnification = verticalMagnification;
            this.deviceSpecification = deviceSpecification;
            this.countryCode = countryCode;
            this.customerCode = customerCode;
            this.drawingNumber = drawingNumber;
            this.reserveInfo = reserveInfo;
            this.batterySaveMode = batterySaveMode;
            this.batterySaveTimeMinute = batterySaveTimeMinute;
            this.preBatterySaveTimeSec = preBatterySaveTimeSec;
            this.dirtyGlassAlarmMode = dirtyGlassAlarmMode;
            this.dirtyGlassPos = dirtyGlassPos;
            this.usbMode = usbMode;
            this.ecoMode = ecoMode;
            this.ppImageSkew = ppImageSkew;
            this.profileSaveMode = profileSaveMode;
            this.profileDisplayMode = profileDisplayMode;
            this.selectedId = selectedId;
            this.backlightBrightness = backlightBrightness;
            this.destinationInfo = destinationInfo;
            this.serverReleaseMode = serverReleaseMode;
        }

        /**
         * Returns the stored ScanArea itself, so package code that changes its counters changes
         * this ImageParams's count as well.
         */
        public ScanArea getCount() {
            return count;
        }

        public int getBatterySaveMode() {
            return batterySaveMode;
        }

        /**
         * Four int offsets kept as given; there are no getters, so they are read only within
         * ScanConfig.
         */
        public static class Margins implements Serializable {
            private final int verticalFront;
            private final int verticalRear;
            private final int horizontalFront;
            private final int horizontalRear;

            public Margins(int verticalFront, int verticalRear, int horizontalFront, int horizontalRear) {
                this.verticalFront = verticalFront;
                this.verticalRear = verticalRear;
                this.horizontalFront = horizontalFront;
                this.horizontalRear = horizontalRear;
            }
        }

        /**
         * Fields are package-private, so other classes in app.aldenix can read and change them
         * directly.
         */
        public static class ScanArea implements Serializable {
            /**
             * Set through the constructor or by direct package access; nothing checks that a
             * roller count stays within its lifespan value.
             */
            int total;
            int afterCleaning;
            int brakeRoller;
            int brakeRollerLifespan;
            int pickRoller;
            int pickRollerLifespan;

            public ScanArea(int total, int afterCleaning, int brakeRoller, int brakeRollerLifespan, int pickRoller, int pickRollerLifespan) {
                this.total = total;
                this.afterCleaning = afterCleaning;
                this.brakeRoller = brakeRoller;
                this.brakeRollerLifespan = brakeRollerLifespan;
                this.pickRoller = pickRoller;
                this.pickRollerLifespan = pickRollerLifespan;
            }

            /**
             * Returns the current field value, which package code may have changed since
             * construction.
             */
            public int getBrakeRoller() {
                return brakeRoller;
            }

            public int getTotal() {
                return total;
            }
        }
    }

    /**
     * Four identity strings with no getters, so they are read only within ScanConfig.
     */
    public static class Dimensions implements Serializable {
        private final String manufacturer;
        private final String model;
        private final String radicalModel;
        private final String deviceModelColor;

        /**
         * Values are kept as strings in manufacturer, model, radicalModel, deviceModelColor order
         * and are not parsed here.
         */
        public Dimensions(String manufacturer, String model, String radicalModel, String deviceModelColor) {
            this.manufacturer = manufacturer;
            this.model = model;
            this.radicalModel = radicalModel;
            this.deviceModelColor = deviceModelColor;
        }
    }

    /**
     * notificationPort is the only non-final field and the only int; the other three values are
     * strings kept as given.
     */
    public static class Option implements Serializable {
        private final String scannerName;
        private int notificationPort;
        private final String autoLogOffTime;
        private final String scaCheckVersion;

        public Option(String scannerName, int notificationPort, String autoLogOffTime, String scaCheckVersion) {
            this.scannerName = scannerName;
            this.notificationPort = notificationPort;
            this.autoLogOffTime = autoLogOffTime;
            this.scaCheckVersion = scaCheckVersion;
        }

        /**
         * Returns the port as stored; there is no range check, so 0 or a negative value passes
         * through unchanged.
         */
        public int getNotificationPort() {
            return notificationPort;
        }
    }
}
