package app.aldenix;

import java.io.Serializable;

/**
 * Client values are stored as passed. There are no getters, so nothing outside this class reads
 * them.
 */
public class ClientInfo implements Serializable {
  private final int versionCode;
  private final String packageName;
  private final String deviceName;
  private final String token;

  public ClientInfo(int versionCode, String packageName, String deviceName, String token) {
    this.versionCode = versionCode;
    this.packageName = packageName;
    this.deviceName = deviceName;
    this.token = token;
  }
}
