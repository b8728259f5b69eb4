/*
 * Holds server settings as immutable Serializable values set once in constructors; none of the
 * classes here has getters or JSON conversion, so the fields stay fixed and private after
 * construction.
 */
package app.aldenix;

import java.io.Serializable;

/**
 * Immutable record combining the server secure_mode with its proxy, ntp, nxm and sca parts.
 */
public class ServiceRecord implements Serializable {
   private final int secureMode;
   private final RequestBundle proxy;
   private final JobInfo ntp;
   private final SystemInfo nxm;
   private final UserInfo sca;

   public ServiceRecord(int secureMode, RequestBundle proxy, JobInfo ntp, SystemInfo nxm, UserInfo sca) {
      this.secureMode = secureMode;
      this.proxy = proxy;
      this.ntp = ntp;
      this.nxm = nxm;
      this.sca = sca;
   }

   /**
    * UserInfo and SystemInfo share the same mode, host and port shape but are separate types, so
    * neither can be passed in place of the other.
    */
   public static class UserInfo implements Serializable {
      private final int mode;
      private final String host;
      private final int port;

      public UserInfo(int mode, String host, int port) {
         this.mode = mode;
         this.host = host;
         this.port = port;
      }
   }

   public static class SystemInfo implements Serializable {
      private final int mode;
      private final String host;
      private final int port;

      public SystemInfo(int mode, String host, int port) {
         this.mode = mode;
         this.host = host;
         this.port = port;
      }
   }
}
