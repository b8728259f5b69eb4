/*
 * Empty abstract Serializable base type carrying no fields or behavior.
 */
package app.aldenix;

import java.io.Serializable;

public abstract class BaseInfo implements Serializable {
   public BaseInfo() {
   }
}
