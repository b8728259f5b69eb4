package app.aldenix;

import java.io.Serializable;

/**
 * Only the wlan part is exposed. The eth and bluetooth parts are kept but not read here.
 */
public class CaptureSet implements Serializable {
  private final ScanJob wlan;
  private final RequestPair eth;
  private final Label bluetooth;

  public CaptureSet(ScanJob wlan, RequestPair eth, Label bluetooth) {
    this.wlan = wlan;
    this.eth = eth;
    this.bluetooth = bluetooth;
  }

  public ScanJob getWlan() {
    return wlan;
  }
}
