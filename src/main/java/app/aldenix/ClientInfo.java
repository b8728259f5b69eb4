/*
 * Holds an IPv4 mode and three host strings exactly as passed, in final fields with no getters, so
 * the values are fixed at construction and read only inside this class.
 */
package app.aldenix;

import java.io.Serializable;

public class ClientInfo implements Serializable {
  private final int ipv4Mode;
  private final String ipv4PrimaryHost;
  private final String ipv4SecondaryHost;
  private final String ipv4TertiaryHost;

  public ClientInfo(int ipv4Mode, String ipv4PrimaryHost, String ipv4SecondaryHost, String ipv4TertiaryHost) {
    this.ipv4Mode = ipv4Mode;
    this.ipv4PrimaryHost = ipv4PrimaryHost;
    this.ipv4SecondaryHost = ipv4SecondaryHost;
    this.ipv4TertiaryHost = ipv4TertiaryHost;
  }
}
