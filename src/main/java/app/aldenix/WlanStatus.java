/*
 * Immutable Serializable holder for a reply's Wi-Fi status; only the signal strength level is
 * readable, through getValue.
 */
package app.aldenix;

import java.io.Serializable;

/**
 * network.wlan.status of a network-config reply.
 */
public class WlanStatus implements Serializable {
   /**
    * The raw strength has no getter; only the level below is exposed.
    */
   private final int signalStrength;
   private final int signalStrengthLevel;
   private final String apConnectionStatus;
   private final String macAddress;
   private final int appliedProfileNumber;
   private final int totalProfileNumber;

   public WlanStatus(int signalStrength, int signalStrengthLevel, String apConnectionStatus, String macAddress, int appliedProfileNumber, int totalProfileNumber) {
      this.signalStrength = signalStrength;
      this.signalStrengthLevel = signalStrengthLevel;
      this.apConnectionStatus = apConnectionStatus;
      this.macAddress = macAddress;
      this.appliedProfileNumber = appliedProfileNumber;
      this.totalProfileNumber = totalProfileNumber;
   }

   /** wireless_signal_strength_level, the Wi-Fi strength reported in the scanner information. */
   public int getValue() {
      // Returns the level, not the raw strength, e.g. constructed with strength -60 and level 3,
      // this gives 3.
      return signalStrengthLevel;
   }
}
