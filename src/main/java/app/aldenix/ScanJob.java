package app.aldenix;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Bundles interface, profiles, AP-mode profile, DNS and status as given. Only the status is
 * exposed, and the profile list is untyped.
 */
public class ScanJob implements Serializable {
  private final InterfaceConfig wlanInterface;
  private final ArrayList profiles;
  private final ApProfile apModeProfile;
  private final ClientInfo dns;
  private final WlanStatus status;

  public ScanJob(InterfaceConfig wlanInterface, ArrayList profiles, ApProfile apModeProfile, ClientInfo dns, WlanStatus status) {
    this.wlanInterface = wlanInterface;
    this.profiles = profiles;
    this.apModeProfile = apModeProfile;
    this.dns = dns;
    this.status = status;
  }

  public WlanStatus getStatus() {
    return status;
  }
}
