package app.aldenix;

import java.io.Serializable;

/**
 * Immutable record combining a service id with its request, job, system and user parts.
 */
public class ServiceRecord implements Serializable {
   private final int serviceId;
   private final RequestBundle requestBundle;
   private final JobInfo jobInfo;
   private final SystemInfo systemInfo;
   private final UserInfo userInfo;

   public ServiceRecord(int serviceId, RequestBundle requestBundle, JobInfo jobInfo, SystemInfo systemInfo, UserInfo userInfo) {
      this.serviceId = serviceId;
      this.requestBundle = requestBundle;
      this.jobInfo = jobInfo;
      this.systemInfo = systemInfo;
      this.userInfo = userInfo;
   }

   /**
    * UserInfo and SystemInfo have identical fields but are distinct types, so one cannot stand in
    * for the other.
    */
   public static class UserInfo implements Serializable {
      private final int kind;
      private final String name;
      private final int size;

      public UserInfo(int kind, String name, int size) {
         this.kind = kind;
         this.name = name;
         this.size = size;
      }
   }

   public static class SystemInfo implements Serializable {
      private final int kind;
      private final String name;
      private final int size;

      public SystemInfo(int kind, String name, int size) {
         this.kind = kind;
         this.name = name;
         this.size = size;
      }
   }
}
