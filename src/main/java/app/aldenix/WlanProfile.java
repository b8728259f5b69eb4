/*
 * Immutable Serializable record of one Wi-Fi profile entry: plain string settings plus a nested
 * EnterpriseConfig for the enterprise object, stored as passed with no getters.
 */
package app.aldenix;

import java.io.Serializable;

/**
 * One entry of network.wlan.profile in a network-config reply.
 */
public class WlanProfile implements Serializable {
   private final String ssid;
   private final String auth;
   private final String cipher;
   private final String eapMode;
   private final String phase2Auth;
   private final String securityKey;
   /**
    * Stored as given; nothing here requires it to be non-null when eapMode is unset.
    */
   private final EnterpriseConfig enterprise;

   public WlanProfile(String ssid, String auth, String cipher, String eapMode, String phase2Auth, String securityKey, EnterpriseConfig enterprise) {
      this.ssid = ssid;
      this.auth = auth;
      this.cipher = cipher;
      this.eapMode = eapMode;
      this.phase2Auth = phase2Auth;
      this.securityKey = securityKey;
      this.enterprise = enterprise;
   }

   /**
    * The profile's "enterprise" object.
    */
   public static class EnterpriseConfig implements Serializable {
      /**
       * User ID, password and anonymous ID are kept as plain strings and serialized with the
       * profile.
       */
      private final String userId;
      private final String password;
      private final String certificateValidation;
      private final String clientCertificate;
      private final String anonymousId;

      public EnterpriseConfig(String userId, String password, String certificateValidation, String clientCertificate, String anonymousId) {
         this.userId = userId;
         this.password = password;
         this.certificateValidation = certificateValidation;
         this.clientCertificate = clientCertificate;
         this.anonymousId = anonymousId;
      }
   }
}
