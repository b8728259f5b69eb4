/*
 * Immutable Serializable holder for a reply's system section: the nested BaseConfig carries the
 * base_conf integers, and mode holds internal_proc.mode as a string, both stored as passed.
 */
package app.aldenix;

import java.io.Serializable;

/**
 * The "system" section of a network-config reply: base_conf and internal_proc.mode.
 */
public class SystemConfig implements Serializable {
   private final BaseConfig baseConfig;
   private final String mode;

   /**
    * A null baseConfig is accepted and stored as is.
    */
   public SystemConfig(BaseConfig baseConfig, String mode) {
      this.baseConfig = baseConfig;
      this.mode = mode;
   }

   /**
    * system.base_conf, in the order nw_usage_mode, bt_usage_mode, wifi_mode_device,
    * wifi_mode_current, frequency_mode, roaming_mode, cifs_mode.
    */
   public static class BaseConfig implements Serializable {
      private final int nwUsageMode;
      private final int btUsageMode;
      private final int wifiModeDevice;
      private final int wifiModeCurrent;
      private final int frequencyMode;
      private final int roamingMode;
      private final int cifsMode;

      /**
       * Arguments must be passed in the class comment's order; all are ints, so swapping two
       * compiles without error.
       */
      public BaseConfig(int nwUsageMode, int btUsageMode, int wifiModeDevice, int wifiModeCurrent, int frequencyMode, int roamingMode, int cifsMode) {
         this.nwUsageMode = nwUsageMode;
         this.btUsageMode = btUsageMode;
         this.wifiModeDevice = wifiModeDevice;
         this.wifiModeCurrent = wifiModeCurrent;
         this.frequencyMode = frequencyMode;
         this.roamingMode = roamingMode;
         this.cifsMode = cifsMode;
      }
   }
}
