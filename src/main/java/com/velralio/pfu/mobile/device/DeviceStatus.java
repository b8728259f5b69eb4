package com.velralio.pfu.mobile.device;

import java.nio.ByteBuffer;

/**
 * DeviceStatus class is used for storing the status of the scanner parsed
 * from a raw status packet.
 */
class DeviceStatus {

  /**
   * Ready: Whether a scanner is ready to scan is indicated when true.
   */
  private boolean m_bReady;
  /**
   * Hand-fed: Whether a document is hand-fed is indicated when true.
   */
  private boolean m_bHandFeeding;
  /**
   * True - Last hand-fed page is blank page False - Last hand-fed page is
   * non-blank page
   */
  private boolean m_bBlankHandFeedPage;
  /**
   * Color Mode: Whether the last scanned page is black-and-white or color is
   * indicated with this flag.
   * 
   * True - Color False - black-and-white
   */
  private boolean m_bColorMode;
  /**
   * Error Flag: Whether an error has occurred is indicated when this flag is
   * true. The specific error information is noted in Error Code.
   */
  private boolean m_bErrorHappen;
  /**
   * Hard error flag taken from the error flag byte.
   */
  private boolean m_bHardErrorFlag;
  /**
   * Hard Error: Whether an error occurred at the hardware is indicated when
   * true.
   */
  private boolean m_bFatalError;
  /**
   * ADF: Cover Open is indicated when true.
   */
  private boolean m_bFeederOpen;
  /**
   * Cover open flag taken from the hardware info.
   */
  private boolean m_bCoverOpen;
  /**
   * Long document flag taken from scan info 1.
   */
  private boolean m_bLongDocumentInfo1;
  /**
   * ADF: Long Document A long document is indicated when true.
   */
  private boolean m_bLongDocument;
  /**
   * ADF: Multiple Sheets Fed Multiple sheets are indicated when true.
   */
  private boolean m_bMultiFeed;
  /**
   * ADF: No Paper No paper is indicated when true.
   */
  private boolean m_bNoPaper;
  /**
   * ADF: Paper Jam Paper jam is indicated when true.
   */
  private boolean m_bPaperJam;
  /**
   * ADF: Skew Sensor Status
   */
  private boolean m_bPaperSkew;
  /**
   * ADF: Upper Cover Open Slanted is indicated when true.
   */
  private boolean m_bPaperSlanted;
  /**
   * ADF: Sensor 1 Status
   * 
   * True: Paper is present
   * False: Paper is not present
   */
  private boolean m_bPaperSensor1;
  /**
   * Carrier Sheet: Whether a carrier sheet is detected or not is indicated when
   * true.
   */
  private boolean m_bCarrierSheet;
  /**
   * Panel error flag taken from scan info 8.
   */
  private boolean m_bPanelErrorInfo8;
  /**
   * Panel/Reserved HW Error1: Whether an error has occurred in Panel Unit or
   * reserved hardware error is indicated when true
   */
  private boolean m_bPanelError;
  /**
   * Scanning: Whether the scanner is scanning is indicated when true.
   */
  private boolean m_bScanning;
  /**
   * Counter Control Type.
   */
  private boolean m_bCountType;
  /**
   * True when the error code is zero.
   */
  private boolean m_bNoErrorCode;
  /**
   * Error Code: The error code should be taken care of in applications, when
   * the error flag is true.
   */
  private int m_nErrorCode;
  /**
   * Serial Number of the scanner as an upper-case hex string.
   */
  private String m_sSerialNum;
  /**
   * Scan info3 (byte 5), the buttons: b7 scan, b6 scan held long, b5 end, b4 cancel.
   */
  private boolean m_bScanButton;
  private boolean m_bScanButtonLong;
  private boolean m_bEndButton;
  private boolean m_bCancelButton;
  /**
   * Scan info6 (byte 15): b7 continuous feed, b6 manual feed, b5 occupied (locked).
   */
  private boolean m_bContinuousMode;
  private boolean m_bManualMode;
  private boolean m_bLocked;
  /**
   * Scan info7 (byte 16), the multifeed options: b7 detection on, b6 multifeed image kept, b5
   * detection invalidated; b4 paper protection continued.
   */
  private boolean m_bMultifeedDetection;
  private boolean m_bSaveMultifeedImage;
  private boolean m_bMultifeedDetectionInvalidated;
  private boolean m_bPaperProtectionContinued;
  /**
   * Indicate the LED of the device is work or not. True - on False - off
   */
  private boolean m_bLedOn;
  /**
   * Indicate the LED is blink
   */
  private boolean m_bLedBlink;

  /**
   * Constructor - Interpret the received status bytes and set the flags
   */
  protected DeviceStatus(int[] a_byStatus) {
    // A null or empty array leaves every flag false, the error code 0 and the serial number null.
    // m_bNoErrorCode also stays false in that case, even though the code is 0.
    if (a_byStatus == null || a_byStatus.length <= 0) {
      return;
    }

    // Each int is narrowed to its low 8 bits, so 0x1FF and 0xFF both become byte 0xFF. Values are
    // expected in 0..255.
    byte[] info = new byte[a_byStatus.length];
    for (int i = 0; i < a_byStatus.length; i++) {
      info[i] = (byte) a_byStatus[i];
    }

    // Fields are read strictly in order from offset 0. A non-empty array must hold the full
    // 48-byte layout, or a get throws BufferUnderflowException.
    ByteBuffer buf = ByteBuffer.wrap(info);
    buf.get(); // Server control header
    buf.get(); // Server info
    // The byte is sign-extended before masking, but the mask keeps only bit 7. 0x80 reads as -128,
    // and -128 & 0x80 gives 128, so the > 0 test holds.
    m_bReady = ((buf.get() & 0x80) > 0); // Device status (b7)

    byte byFlags = buf.get();
    m_bHandFeeding = ((byFlags & 0x80) > 0); // Scan info1(b7)
    m_bPaperJam = ((byFlags & 0x20) > 0); // Scan info1(b5)
    m_bLongDocumentInfo1 = ((byFlags & 0x1) > 0); // Scan info1(b0)

    byFlags = buf.get();
    m_bColorMode = ((byFlags & 0x80) > 0); // Scan info2(b7)
    m_bMultiFeed = ((byFlags & 0x20) > 0); // Scan info2(b5)
    m_bBlankHandFeedPage = ((byFlags & 0x1) > 0); // Scan info2 (b0)

    byFlags = buf.get(); // Scan info3
    m_bScanButton = ((byFlags & 0x80) != 0); // Scan info3(b7)
    m_bScanButtonLong = ((byFlags & 0x40) != 0); // Scan info3(b6)
    m_bEndButton = ((byFlags & 0x20) != 0); // Scan info3(b5)
    m_bCancelButton = ((byFlags & 0x10) != 0); // Scan info3(b4)
    byFlags = buf.get();
    m_bFeederOpen = ((byFlags & 0x1) > 0);// Scan info4(b0)

    byte errorFlag = buf.get();
    // These compare the whole byte, not single bits, so at most one of these four flags is true
    // for any packet.
    m_bErrorHappen = (errorFlag == 0x55); // get Error flag
    m_bPaperSensor1 = (errorFlag == '1');
    m_bPaperSkew = (errorFlag == ']');
    m_bHardErrorFlag = (errorFlag == '^');
    // skip three 16-bit fields
    buf.getChar();
    buf.getChar();
    buf.getChar();

    byFlags = buf.get();
    m_bCarrierSheet = ((byFlags & 0x8) > 0); // get Scan Info5(b3 )
    m_bPaperSlanted = ((byFlags & 0x10) > 0); // get Scan Info5(b4)
    m_bLongDocument = ((byFlags & 0x20) > 0); // get Scan Info5(b5)
    m_bCountType = ((byFlags & 0x40) > 0); // get Scan Info5(b6)

    byFlags = buf.get(); // Scan info6
    m_bContinuousMode = ((byFlags & 0x80) != 0); // Scan info6(b7)
    m_bManualMode = ((byFlags & 0x40) != 0); // Scan info6(b6)
    m_bLocked = ((byFlags & 0x20) != 0); // Scan info6(b5)
    byFlags = buf.get(); // Scan info7
    m_bMultifeedDetection = ((byFlags & 0x80) != 0); // Scan info7(b7)
    m_bSaveMultifeedImage = ((byFlags & 0x40) != 0); // Scan info7(b6)
    m_bMultifeedDetectionInvalidated = ((byFlags & 0x20) != 0); // Scan info7(b5)
    m_bPaperProtectionContinued = ((byFlags & 0x10) != 0); // Scan info7(b4)
    byFlags = buf.get();
    m_bPanelErrorInfo8 = ((byFlags & 0x20) > 0); // Scan info8(b5)

    // The byte is signed, so codes range from -128 to 127. A raw 0xFF reads as -1, not 255.
    m_nErrorCode = buf.get();
    m_bNoErrorCode = (m_nErrorCode == 0);
    m_bScanning = ((buf.get() & 0x80) > 0); // hardWare info2(b7)
    buf.get(); // ScanItem 9

    // Hardware info4(b4)
    byFlags = buf.get();
    m_bCoverOpen = ((byFlags & 0x10) > 0);
    m_bNoPaper = ((byFlags & 0x8) > 0); // Hardware info4(b3)
    m_bFatalError = ((byFlags & 0x2) > 0); // Hardware info4 (b1)
    m_bPanelError = ((byFlags & 0x1) > 0); // Hardware info4(b0)
    buf.get(); // ScanItem 10
    buf.get(); // Scan Item 11

    // Sixteen raw bytes become 32 hex digits, two per byte, so 0x0A renders as "0A".
    byte[] sNum = new byte[16];
    buf.get(sNum);
    StringBuilder result = new StringBuilder();
    for (int i = 0; i < sNum.length; i++) {
      byte b = sNum[i];
      result.append(String.format("%02X", (b & 0xff)));
    }
    m_sSerialNum = result.toString();
    m_sSerialNum = m_sSerialNum.toUpperCase();

    // The two LED bits are independent, so on and blink can both be true.
    byFlags = buf.get();
    m_bLedOn = ((byFlags & 0x1) > 0);
    m_bLedBlink = ((byFlags & 0x2) > 0);

    buf.get(); // ScanItem 13
    buf.get(); // ScanItem 14
    buf.get(); // ScanItem power save
    buf.get(); // Scan Item 16

    // These trailing bytes are read only to consume the layout, and their values are discarded.
    buf.get(); // km operation
    buf.get(); //reserved
    buf.get(); //usb reply size
  }

  public boolean isNoPaper() {
    return m_bNoPaper;
  }

  public boolean isScanButtonPressed() {
    return m_bScanButton;
  }

  public boolean isScanButtonLongPressed() {
    return m_bScanButtonLong;
  }

  public boolean isEndPressed() {
    return m_bEndButton;
  }

  public boolean isCancelPressed() {
    return m_bCancelButton;
  }

  public boolean isContinuousMode() {
    return m_bContinuousMode;
  }

  public boolean isManualMode() {
    return m_bManualMode;
  }

  public boolean isLocked() {
    return m_bLocked;
  }

  public boolean isMultifeedDetection() {
    return m_bMultifeedDetection;
  }

  public boolean isSaveMultifeedImage() {
    return m_bSaveMultifeedImage;
  }

  public boolean isMultifeedDetectionInvalidated() {
    return m_bMultifeedDetectionInvalidated;
  }

  public boolean isPaperProtectionContinued() {
    return m_bPaperProtectionContinued;
  }

  public boolean isReady() {
    return m_bReady;
  }

  public boolean isBlankPage() {
    return m_bBlankHandFeedPage;
  }

  public boolean isPaused() {
    return m_bHandFeeding;
  }

  public boolean isJamDetected() {
    return m_bPaperJam;
  }

  public boolean isLongDoc() {
    return m_bLongDocument;
  }

  public boolean isAdfOpen() {
    return m_bFeederOpen;
  }

  public boolean isFuse() {
    return m_bFatalError;
  }

  public boolean isScanning() {
    return m_bScanning;
  }
  
  public boolean isSensorOk() {
    return m_bPanelError;
  }

  public boolean isHasBack() {
    return m_bCountType;
  }

  public boolean isMultiFeed() {
    return m_bMultiFeed;
  }

  public boolean isPaperSlanted() {
    return m_bPaperSlanted;
  }

  public boolean isCarrierSheet() {
    return m_bCarrierSheet;
  }
  
  public boolean isLedBlink() {
    return m_bLedBlink;
  }

}
