package app.aldenix;

import java.io.Serializable;

/**
 * Immutable wrapper around one MAC address string, fixed at construction.
 */
public class Label implements Serializable {
   private final String macAddress;

   public Label(String macAddress) {
      this.macAddress = macAddress;
   }
}
