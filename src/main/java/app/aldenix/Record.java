/*
 * Empty abstract Serializable base type with no fields or behavior.
 */
package app.aldenix;

import java.io.Serializable;

public abstract class Record implements Serializable {
   public Record() {
   }
}
