/*
 * Builds the JSON body that describes one application. toJson always writes version, connector_id,
 * interface and application_type, and nests the icon and address objects when they are non-null.
 * It adds each optional string only when non-empty and each optional int only when it differs from
 * -9999. The local and account ids passed to the constructor are wrapped into a ConnectorAccount,
 * whose own toJson supplies the connector_id object.
 */
package app.aldenix;

import android.text.TextUtils;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class ApplicationInfo implements Serializable {
   private int version;
   private ApplicationInfo.ConnectorAccount connector;
   private LocalStatus iconInfo;
   private int interfaceType;
   private int applicationType;
   private String applicationTypeOption;
   private int functionType;
   private int functionDetail;
   private String connectorName;
   private String deviceName;
   private AddressInfo addressInfo;

   public ApplicationInfo(int version, String localId, String accountId, LocalStatus iconInfo, int interfaceType, int applicationType, String applicationTypeOption, int functionType, int functionDetail, String connectorName, String deviceName, Record record, AddressInfo addressInfo) {
      this.version = version;
      this.connector = new ApplicationInfo.ConnectorAccount(localId, accountId);
      this.iconInfo = iconInfo;
      this.interfaceType = interfaceType;
      this.applicationType = applicationType;
      this.applicationTypeOption = applicationTypeOption;
      this.functionType = functionType;
      this.functionDetail = functionDetail;
      this.connectorName = connectorName;
      this.deviceName = deviceName;
      this.addressInfo = addressInfo;
   }

   public JSONObject toJson() {
      JSONObject json = new JSONObject();

      try {
         json.put("version", this.version);
         json.put("connector_id", this.connector.toJson());
         if(this.iconInfo != null) {
            json.put("icon_info", this.iconInfo.toJson());
         }

         json.put("interface", this.interfaceType);
         json.put("application_type", this.applicationType);
         if(!TextUtils.isEmpty(this.applicationTypeOption)) {
            json.put("application_type_option", this.applicationTypeOption);
         }

         // -9999 marks an unset value
         if(this.functionType != -9999) {
            json.put("function_type", this.functionType);
         }

         if(!TextUtils.isEmpty(this.connectorName)) {
            json.put("connector_name", this.connectorName);
         }

         if(this.functionDetail != -9999) {
            json.put("function_detail", this.functionDetail);
         }

         if(!TextUtils.isEmpty(this.deviceName)) {
            json.put("device_name", this.deviceName);
         }

         if(this.addressInfo != null) {
            json.put("address_info", this.addressInfo.toJson());
         }
      } catch (JSONException e) {
         e.printStackTrace();
         // Unlike the sibling toJson methods, a JSONException here yields null rather than the
         // partly built object, so callers must check for null.
         return null;
      }

      return json;
   }

   /**
    * Pairs a required local id with an optional account id for the connector_id object.
    */
   public static class ConnectorAccount implements Serializable {
      private final String localId;
      private final String accountId;

      public ConnectorAccount(String localId, String accountId) {
         this.localId = localId;
         this.accountId = accountId;
      }

      /** A send-to entry as the connector account it holds. */
      public static ConnectorAccount from(Object entry) {
         // The cast throws ClassCastException for an object of any other type and returns null for
         // null.
         return (ConnectorAccount) entry;
      }

      public JSONObject toJson() {
         JSONObject json = new JSONObject();

         try {
            // Written without a check, but JSONObject.put drops the key for a null value, so a
            // null local id leaves only account_id, or an empty object when that is empty too.
            json.put("local_id", this.localId);
            if(!TextUtils.isEmpty(this.accountId)) {
               json.put("account_id", this.accountId);
            }
         } catch (Exception e) {
            e.printStackTrace();
         }

         return json;
      }
   }
}
