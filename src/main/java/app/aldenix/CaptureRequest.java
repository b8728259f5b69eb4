/*
 * Holds the system, network, server and security parts of a request in final fields set once by
 * the constructor; only the network part can be read from outside.
 */
package app.aldenix;

import java.io.Serializable;

public class CaptureRequest implements Serializable {
  private final SystemConfig system;
  private final CaptureSet network;
  private final ServiceRecord server;
  private final ItemList security;

  public CaptureRequest(SystemConfig system, CaptureSet network, ServiceRecord server, ItemList security) {
    this.system = system;
    this.network = network;
    this.server = server;
    this.security = security;
  }

  public CaptureSet getNetwork() {
    return network;
  }
}
