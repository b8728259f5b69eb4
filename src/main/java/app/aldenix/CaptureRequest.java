package app.aldenix;

import java.io.Serializable;

/**
 * Groups the parts of one capture request. Only the capture set has a getter; the other three are
 * kept but not read here.
 */
public class CaptureRequest implements Serializable {
  private final SystemConfig header;
  private final CaptureSet captureSet;
  private final ServiceRecord sensorSettings;
  private final ItemList deviceSettings;

  public CaptureRequest(SystemConfig header, CaptureSet captureSet, ServiceRecord sensorSettings, ItemList deviceSettings) {
    this.header = header;
    this.captureSet = captureSet;
    this.sensorSettings = sensorSettings;
    this.deviceSettings = deviceSettings;
  }

  public CaptureSet getCaptureSet() {
    return captureSet;
  }
}
