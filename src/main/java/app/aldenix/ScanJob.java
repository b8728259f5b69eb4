package app.aldenix;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Bundles session, list, mode, client and settings as given. Only the settings are exposed, and
 * the list is untyped.
 */
public class ScanJob implements Serializable {
  private final InterfaceConfig session;
  private final ArrayList list;
  private final ApProfile mode;
  private final ClientInfo client;
  private final WlanStatus settings;

  public ScanJob(InterfaceConfig session, ArrayList list, ApProfile mode, ClientInfo client, WlanStatus settings) {
    this.session = session;
    this.list = list;
    this.mode = mode;
    this.client = client;
    this.settings = settings;
  }

  public WlanStatus getSettings() {
    return settings;
  }
}
