/*
 * Holds a raw certificate list and an SSH algorithm string, stored as given; it has no accessors
 * or JSON conversion.
 */
package app.aldenix;

import java.io.Serializable;
import java.util.ArrayList;

public class ItemList implements Serializable {
   private final ArrayList certificates;
   private final String sshAlgorithm;

   public ItemList(ArrayList certificates, String sshAlgorithm) {
      this.certificates = certificates;
      this.sshAlgorithm = sshAlgorithm;
   }
}
