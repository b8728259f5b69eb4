/*
 * Immutable holder of an int type, a prefix and an address string, with no accessors or JSON
 * conversion.
 */
package app.aldenix;

import java.io.Serializable;

public class ServiceInfo implements Serializable {
   private final int type;
   private final String prefix;
   private final String address;

   public ServiceInfo(int type, String prefix, String address) {
      this.type = type;
      this.prefix = prefix;
      this.address = address;
   }
}
