/*
 * Serializes a parameter list length and an int array of mode pages to JSON, adding the mode_page
 * array only when it has entries; an empty array gives just {"parameter_list_length":n}.
 */
package app.aldenix;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONObject;

public class ModePageInfo implements Serializable {
   private final int parameterListLength;
   private final int modePages[];

   public ModePageInfo(int parameterListLength, int[] modePages) {
      this.parameterListLength = parameterListLength;
      this.modePages = modePages;
   }

   public JSONObject toJson() {
      JSONObject json = new JSONObject();

      try {
         json.put("parameter_list_length", this.parameterListLength);
         // A null array throws NullPointerException here, which the catch absorbs, leaving only
         // the length key.
         if(this.modePages.length > 0) {
            JSONArray data = new JSONArray();
            int[] values = this.modePages;
            int length = values.length;
            for (int i = 0; i < length; ++i) {
               int value = values[i];
               data.put(value);
            }
            json.put("mode_page", data);
         }
      } catch (Exception e) {
         e.printStackTrace();
      }
      return json;
   }
}
