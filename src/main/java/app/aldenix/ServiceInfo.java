package app.aldenix;

import java.io.Serializable;

/**
 * Immutable holder; all three fields are fixed at construction.
 */
public class ServiceInfo implements Serializable {
   private final int id;
   private final String name;
   private final String host;

   public ServiceInfo(int id, String name, String host) {
      this.id = id;
      this.name = name;
      this.host = host;
   }
}
