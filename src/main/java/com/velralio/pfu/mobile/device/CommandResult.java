package com.velralio.pfu.mobile.device;

/**
 * CommandResult
 * 
 */
class CommandResult {

  /**
   * Last error code
   */
  public ErrorCode code;
  /**
   * Retry attempts during last command
   */
  public int retries;
  /**
   * Total bytes sent during connection
   */
  public int sentCount;
  /**
   * Total bytes received during connection
   */
  public int receivedCount;

  /**
   * A new object starts in the same state reset() leaves: errNone and all counters zero.
   */
  public CommandResult() {
    reset();
  }

  /**
   * Reset all properties
   */
  public void reset() {
    // code is never null after reset. errNone is declared first, so its ordinal is 0. Ordinals
    // follow declaration order, so inserting a constant renumbers every constant after it.
    code = ErrorCode.errNone;
    // retries covers only the last command, so it restarts at zero.
    retries = 0;
    // The byte totals are int and cover the whole connection. Past Integer.MAX_VALUE (2147483647),
    // further additions wrap to negative.
    sentCount = 0;
    receivedCount = 0;
  }

  /**
   * Information about last occured error
   */
  public enum ErrorCode {
    /**
     * No errors
     */
    errNone,
    /**
     * Caller provides invalid data
     */
    errParamCheckFailed,
    /**
     * Caller attempts to make a must-connect action while there's no
     * connection with the scanner
     */
    errNotConnected,

    /**
     * Some length field is incorrect
     */
    errLenFieldIncorrect,
    /**
     * Some key field is incorrect
     */
    errKeyFieldIncorrect,
    /**
     * Caller specifies unknown scan target. Network or manual
     * configurations failed
     */
    errConUnknownTarget,
    /**
     * Previously specified scan target address could not be found during
     * scanner search procedure
     */
    errConUnknownTargetAddr,
    /**
     * Could not build local host description (IP, model name, and so on) for
     * broadcast requests
     */
    errLocalInfoUnknown,

    // Errors related to broadcast connection:
    /**
     * New DatagramSocket could not be created
     */
    errAIConCreateSocket,
    /**
     * Broadcast socket could not be configured
     */
    errAIConSetSocketOption,
    /**
     * Input stream for data receving could not be accessed
     */
    errAIConGetInputStream,
    /**
     * Output stream for data receving could not be accessed
     */
    errAIConGetOutputStream,
    /**
     * Error on sending broadcast discovery request
     */
    errAIConWritePacket,
    /**
     * Error on reading mathcing replies from scanners
     */
    errAIConReadPacket,
    /**
     * Broadcast socket could not be closed
     */
    errAISockClose,
    /**
     * Broadcast socket timeout error
     */
    errAISockTimeOut,
    /**
     * Socket IO exception (during DatagramSocket's I/O calls)
     */
    errAISockIOException,
    /**
     * Broadcast reply is shorter than expected
     */
    errAIIllegalAnswerLength,

    // broadcast trigger errors:
    /**
     * New ServerSocket could not be created
     */
    errTriggerCreateSocket,
    /**
     * Error on accepting connection between the Host and the scanner on trigger
     * receiver socket
     */
    errTriggerAccept,
    /**
     * Input stream for data receiving could not be accessed
     */
    errTriggerGetInputStream,
    /**
     * Output stream for data sending could not be accessed
     */
    errTriggerGetOutputStream,
    /**
     * Error on sending packet while establishing authorisation procedure
     */
    errTriggerWritePacket,
    /**
     * Error on reading packet while establishing authorisation procedure
     */
    errTriggerReadPacket,
    /**
     * Trigger receiver socket could not be closed
     */
    errTriggerSockClose,
    /**
     * Trigger receiver socket timeout error
     */
    errTriggerSockTimeOut,
    /**
     * Trigger receiver socket IO exception (during socket I/O calls)
     */
    errTriggerSockIOException,

    // Errors related to scan images connection:
    /**
     * New ServerSocket could not be created
     */
    errSIConCreateSocket,
    /**
     * Scan images reader socket could not be configured
     */
    errSIConSetSocketOption,
    /**
     * Input stream for data receving could not be accessed
     */
    errSIConGetInputStream,
    /**
     * Output stream for data sending could not be accessed
     */
    errSIConGetOutputStream,
    /**
     * Error on sending request / command on scan images connection
     */
    errSIConWritePacket,
    /**
     * Error on reading reply to request sent on scan images connection
     */
    errSIConReadPacket,
    /**
     * Scan images reader socket could not be closed
     */
    errSISockClose,
    /**
     * Scan images reader socket timeout error
     */
    errSISockTimeOut,
    /**
     * Scan images reader socket IO exception
     */
    errSISockIOException,
    /**
     * Reply received on scan images connection is shorter than
     * expected
     */
    errSIIllegalAnswerLength,
    /**
     * Checking scan process by receiving status from scanner failed
     */
    errSIRequestSenseFailed,
    /**
     * Interface version check failed while reserving the scanner.
     */
    errReserveScannerIFVer,
    /**
     * Before retry, the scanner is reserved using password. However, the
     * password was incorrect.
     */
    errReserveScannerPSWIncorrect,
    /**
     * Before retry, Password of the scanner is invalid.
     */
    errReserveScannerPSWInvalid,
    /**
     * Before retry, the scanner is not reserved(Cancelled).
     */
    errReserveScannerCancelled,
    /**
     * Android thread join: wait for graceful trigger receiver thread termination
     * error
     */
    errJoinTriggerThread,
    /**
     * Android thread join: wait for graceful scan images connection thread
     * termination error
     */
    errJoinAISIThread,
    /**
     * Android thread join: wait for graceful scanning thread termination error
     */
    errJoinScanningThread,

    // Errors occured during scannng:
    /**
     * Unexpected exception while getting next chunk of scanned images or
     * status packet
     */
    errScanningFileDataReceiving,
    /**
     * Scanner sent too many files without waiting for a response
     */
    errScanningTooManyFiles,
    /**
     * Could not get the path name to save scanned images to
     */
    errScanningGetPathNameFailed,
    /**
     * Reading was cancelled
     */
    errCancelRead,
    /**
     * Failed to open file to save scaned image
     */
    errScanningFailedToOpenFileToSave,
    /**
     * Failed to close the file already written by incoming data
     */
    errScanningFailedToCloseFileToSave,
    /**
     * Failed to get free disk space
     */
    errScanningFailedToGetFreeSpace,
    /**
     * There is not enough free space to hold image to be saved
     */
    errScanningFailedFreeSpaceNotEnough,
    /**
     * External storage free space not enough
     */
    errFreeSpaceNotEnough,
    /**
     * Path of the device not exist
     */
    errSavePathNotExist,
    /**
     * Path of the device is not a folder
     */
    errSavePathNotFolder,
    /**
     * device can not stores any files in the saving path
     */
    errSavePathSpaceNotEnough,
    /**
     * get the free space of external device error
     */
    errGetDiskSpace,
    /**
     * Failed to write image data into file specified
     */
    errScanningFileDataWriting,
    /**
     * PDF error during scanning
     */
    errScanningPDF,
    /**
     * Data length error
     */
    errScanningDataLenIncorrect,
    /**
     * Scan paused by user or by scanner
     */
    errScanningPaused,
    /**
     * Paper Jam
     */
    errScanningJam,

    // Scanner internal errors:
    /**
     * Scanner encountered a blank page
     */
    errScanningDeleteBlankFile,
    /**
     * Scanning was cancelled by scanner
     */
    errScanningDeleteCancelFile,
    /**
     * Carrier sheet detected
     */
    errCarrierSheetDectected,
    /**
     * Multiple sheets have been fed incorrectly.
     */
    errMultiFeedDectected,
    /**
     * ADF cover open is detected during scan operation
     */
    errAdfCoverOpen,
    /**
     * Scanner optical error
     */
    errOptical,
    /**
     * Failed to transfer data from scanner
     */
    errTransferData,
    /**
     * Scanner hardware failure
     */
    errHardware,
    /**
     * Reserved ScanSnap error
     */
    errScanSnap,
    /**
     * ADF feeder empty during scan
     */
    errHopperEmpty,
    /**
     * ADF is not ready
     */
    errNotReady,
    /**
     * Scanner was not able to detect document length
     */
    errLackData,
    /**
     * There are no paper detected in scanner hopper
     */
    errNoPaper,
    /**
     * All scanned pages are blank
     */
    errAllBlankPaper,
    /**
     * Too many pages were scanned
     */
    errTooManyPages,
    /**
     * Scanner is used by another Tool (not SDK)
     */
    errOccupiedByTool,
    /**
     * Scanner is occupied
     */
    errOccupied,
    /**
     * Scanner is busy
     */
    errBusy,
    /**
     * The device information cannot be got while the scanner is occupied by
     * another tool.
     */
    errToolOccupy,
    /**
     * Hardware error stop make unable to continue scanning
     */
    errEmergencyStopDec,
    /**
     * Battery is changing, temporary unable to scan
     */
    errBatteryChangingStop,
    /**
     * The firmware is already the newest version.
     */
    firmVersionNewest,
    /**
     * Current firmware version uncertained.
     */
    errCheckFirmVersion,
    /**
     * Failed to check firmware version,target not found
     */
    errTargetNotFound,
    /**
     * Failed to get the battery level
     */
    errBatteryLevelGet,
    /**
     * The scanner battery level is low.
     */
    errBatteryLevelLow,
    /**
     * Firmware Update failed.
     */
    errUpdateFailed,
    /**
     * Failed to get device's time
     */
    errGetTime,
    /**
     * The date & time is same as the device, the time setting cannot be changed
     */
    errUpdateTimeSame,
    /**
     * App background display while time setting. perhaps time setting fail.
     */
    errBackPress,
    /**
     * The length of read data error
     */
    errReadLen,
    /**
     * The paper length is too short
     */
    errPaperLen,
    /**
     * Paper Jam During low battery error
     */
    errJamBatteryLow,
    /**
     * Phone not has enough memory error
     */
    errNoEnoughMemory,
    /**
     * Scanner control error
     */
    errScannerControl,
    /**
     * Duplicate exsit of paper
     */
    errDuplicateExistOfPaper,
    /**
     * Paper protection on
     */
    errPaperProection,
    /**
     * When long page scan paper jam.
     */
    errLongPageScan,
    /**
     * Dirty Imager sensor
     */
    errDirtySensor

  }
}
