/*
 * Copies an object array into a JSON array element by element and in order; the array must be
 * non-null, since toJson has no guard against null.
 */
package app.aldenix;

import java.io.Serializable;

import org.json.JSONArray;

public class ArrayInfo implements Serializable {
   private final Object[] values;

   public ArrayInfo(Object[] values) {
      this.values = values;
   }

   public JSONArray toJson() {
      JSONArray data = new JSONArray();
      Object[] items = this.values;
      int length = items.length;

      for(int i = 0; i < length; ++i) {
         Object value = items[i];
         data.put(value);
      }

      return data;
   }
}
