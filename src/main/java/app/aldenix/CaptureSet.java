package app.aldenix;

import java.io.Serializable;

/**
 * Only the scan job is exposed. Mode and page info are kept but not read here.
 */
public class CaptureSet implements Serializable {
  private final ScanJob source;
  private final RequestPair mode;
  private final Label pageInfo;

  public CaptureSet(ScanJob source, RequestPair mode, Label pageInfo) {
    this.source = source;
    this.mode = mode;
    this.pageInfo = pageInfo;
  }

  public ScanJob getSource() {
    return source;
  }
}
