package app.aldenix;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One network interface of a network-config reply (wlan or eth). The first nine values are common
 * to both; the last nine are the interface's own (wlan: mode, frequency, channel, standard,
 * bit_rate, output_power, power_management, connection_quality, noise_level; eth: name, ipv6,
 * prefix, ipv4, netmask, mode, ready, mac, virtual).
 */
public class InterfaceConfig implements Serializable {
   private final String macAddress;
   private final int ipv4SettingMode;
   private final String ipv4Address;
   private final String ipv4SubnetMask;
   private final String ipv4Gateway;
   private final int ipv6SettingMode;
   private final int ipv6Ra;
   private final ArrayList<ServiceInfo> ipv6Addresses;
   private final ArrayList<TaggedValue> ipv6Gateways;
   private final String text1;
   private final String text2;
   private final int value1;
   private final String text3;
   private final String text4;
   private final int value2;
   private final int value3;
   private final String text5;
   private final int value4;

   public InterfaceConfig(String macAddress, int ipv4SettingMode, String ipv4Address, String ipv4SubnetMask, String ipv4Gateway, int ipv6SettingMode, int ipv6Ra,
                          ArrayList<ServiceInfo> ipv6Addresses, ArrayList<TaggedValue> ipv6Gateways,
                          String text1, String text2, int value1, String text3, String text4, int value2, int value3, String text5, int value4) {
      this.macAddress = macAddress;
      this.ipv4SettingMode = ipv4SettingMode;
      this.ipv4Address = ipv4Address;
      this.ipv4SubnetMask = ipv4SubnetMask;
      this.ipv4Gateway = ipv4Gateway;
      this.ipv6SettingMode = ipv6SettingMode;
      this.ipv6Ra = ipv6Ra;
      this.ipv6Addresses = ipv6Addresses;
      this.ipv6Gateways = ipv6Gateways;
      this.text1 = text1;
      this.text2 = text2;
      this.value1 = value1;
      this.text3 = text3;
      this.text4 = text4;
      this.value2 = value2;
      this.value3 = value3;
      this.text5 = text5;
      this.value4 = value4;
   }
}
