/*
 * Immutable Serializable holder for a reply's access-point mode profile: the constructor stores
 * its twelve arguments unchanged and unchecked, and the class declares no getters.
 */
package app.aldenix;

import java.io.Serializable;

/**
 * network.wlan.profile_ap_mode of a network-config reply.
 */
public class ApProfile implements Serializable {
   private final String ssid;
   private final String auth;
   private final String cipher;
   /**
    * The key is held as a plain string and is serialized with the rest of the object.
    */
   private final String securityKey;
   private final int securityKeyDisplay;
   private final String wpsStatus;
   private final int channel;
   private final int hiddenSsid;
   private final int dhcpMode;
   /**
    * The lease range bounds are kept as strings, not parsed or compared.
    */
   private final String leaseIpStart;
   private final String leaseIpEnd;
   private final int leaseIpTerm;

   public ApProfile(String ssid, String auth, String cipher, String securityKey, int securityKeyDisplay, String wpsStatus,
                    int channel, int hiddenSsid, int dhcpMode, String leaseIpStart, String leaseIpEnd, int leaseIpTerm) {
      this.ssid = ssid;
      this.auth = auth;
      this.cipher = cipher;
      this.securityKey = securityKey;
      this.securityKeyDisplay = securityKeyDisplay;
      this.wpsStatus = wpsStatus;
      this.channel = channel;
      this.hiddenSsid = hiddenSsid;
      this.dhcpMode = dhcpMode;
      this.leaseIpStart = leaseIpStart;
      this.leaseIpEnd = leaseIpEnd;
      this.leaseIpTerm = leaseIpTerm;
   }
}
