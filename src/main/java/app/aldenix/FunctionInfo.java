/*
 * Serializes a function type and its one parameter to JSON, sending the parameter only for
 * function types 14 and 16: (14, 3) gives {"function_type":14,"parameter1":3}, while (5, 3) gives
 * just {"function_type":5}.
 */
package app.aldenix;

import java.io.Serializable;

import org.json.JSONObject;

public class FunctionInfo implements Serializable {
   private int functionType;
   private int parameter;

   public FunctionInfo(int functionType, int parameter) {
      this.functionType = functionType;
      this.parameter = parameter;
   }

   public JSONObject toJson() {
      JSONObject json = new JSONObject();
      boolean hasParameter = true;

      try {
         json.put("function_type", this.functionType);
         if (this.functionType != 14 && this.functionType != 16) {
            hasParameter = false;
         }

         if (hasParameter) {
            json.put("parameter1", this.parameter);
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

      return json;
   }
}
