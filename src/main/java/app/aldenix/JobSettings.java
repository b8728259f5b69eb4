/*
 * Pairs a ScanConfig with ImageOptions; the protected constructor limits creation to app.aldenix
 * classes and subclasses.
 */
package app.aldenix;

import java.io.Serializable;

public class JobSettings implements Serializable {
  private final ScanConfig config;
  private final ImageOptions options;

  protected JobSettings(ScanConfig config, ImageOptions options) {
    this.config = config;
    this.options = options;
  }

  public ScanConfig getConfig() {
    return config;
  }

  public ImageOptions getOptions() {
    return options;
  }
}
