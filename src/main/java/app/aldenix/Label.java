package app.aldenix;

import java.io.Serializable;

/**
 * Immutable wrapper around one label string, fixed at construction.
 */
public class Label implements Serializable {
   private final String label;

   public Label(String label) {
      this.label = label;
   }
}
