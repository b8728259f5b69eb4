/*
 * Serializes a color code and an icon id to JSON, omitting the color when null or empty and the
 * icon id when it is zero or negative; for example ("", 3) gives {"icon_id":3}.
 */
package app.aldenix;

import android.text.TextUtils;

import java.io.Serializable;

import org.json.JSONObject;

public class AppearanceInfo implements Serializable {
   private String colorCode;
   private int iconId;

   public AppearanceInfo(String colorCode, int iconId) {
      this.colorCode = colorCode;
      this.iconId = iconId;
   }

   protected JSONObject toJson() {
      JSONObject json = new JSONObject();

      try {
         if(!TextUtils.isEmpty(this.colorCode)) {
            json.put("color_code", this.colorCode);
         }

         if(this.iconId > 0) {
            json.put("icon_id", this.iconId);
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

      return json;
   }
}
