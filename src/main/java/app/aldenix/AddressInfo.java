/*
 * Turns a device's MAC, IPv4 and IPv6 addresses and a notification port into a JSON object,
 * writing only the values that are set. Empty or null strings and a port of zero or less leave
 * their keys out, so an object built from all blanks serializes to {}.
 */
package app.aldenix;

import android.text.TextUtils;

import java.io.Serializable;

import org.json.JSONObject;

public class AddressInfo implements Serializable {
   private String macAddress;
   private String ipv4Address;
   private String ipv6Address;
   private int notificationPort;

   public AddressInfo(String macAddress, String ipv4Address, String ipv6Address, int notificationPort) {
      this.macAddress = macAddress;
      this.ipv4Address = ipv4Address;
      this.ipv6Address = ipv6Address;
      this.notificationPort = notificationPort;
   }

   protected JSONObject toJson() {
      JSONObject json = new JSONObject();

      try {
         if(!TextUtils.isEmpty(this.macAddress)) {
            json.put("mac_address", this.macAddress);
         }

         if(!TextUtils.isEmpty(this.ipv4Address)) {
            json.put("ipv4_address", this.ipv4Address);
         }

         if(!TextUtils.isEmpty(this.ipv6Address)) {
            json.put("ipv6_address", this.ipv6Address);
         }

         // The port goes out as a JSON string, not a number: 8080 becomes "8080".
         if(this.notificationPort > 0) {
            json.put("notification_port", String.valueOf(this.notificationPort));
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

      return json;
   }
}
