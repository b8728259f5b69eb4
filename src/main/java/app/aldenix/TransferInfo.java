/*
 * Serializes a transfer data type, a declared length and an int payload to JSON, adding the data
 * array only when the payload has entries.
 */
package app.aldenix;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONObject;

public class TransferInfo implements Serializable {
   private int transferDataType;
   private int transferLength;
   private int[] data;

   public TransferInfo(int transferDataType, int transferLength, int[] data) {
      this.transferDataType = transferDataType;
      this.transferLength = transferLength;
      this.data = data;
   }

   public JSONObject toJson() {
      JSONObject json = new JSONObject();

      try {
         json.put("transfer_data_type", this.transferDataType);
         // transfer_length is written as given and not checked against data.length: (1, 8, [5,6])
         // gives length 8 with a two-element data array.
         json.put("transfer_length", this.transferLength);
         // A null payload throws NullPointerException here, which the catch absorbs, so only the
         // type and length keys remain.
         if(this.data.length > 0) {
            JSONArray dataArray = new JSONArray();
            int[] values = this.data;
            int length = values.length;

            for(int i = 0; i < length; ++i) {
               int value = values[i];
               dataArray.put(value);
            }

            json.put("data", dataArray);
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

      return json;
   }
}
