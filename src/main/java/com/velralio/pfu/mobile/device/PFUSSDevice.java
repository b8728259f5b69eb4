package com.velralio.pfu.mobile.device;

import app.aldenix.AddressInfo;
import app.aldenix.AppearanceInfo;
import app.aldenix.ApplicationInfo;
import app.aldenix.CaptureCommand;
import app.aldenix.CaptureRequest;
import app.aldenix.FwError;
import app.aldenix.IndexArrays;
import app.aldenix.JobSettings;
import app.aldenix.DeviceInfo;
import app.aldenix.LocalStatus;
import app.aldenix.ProfileList;
import app.aldenix.ScanOptions;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import org.json.JSONObject;

/**
 * After Java deserialization the transient fields hold their type defaults (null, 0, false) rather
 * than the values written in their initializers, because field initializers of a Serializable
 * class are not run on that path; the logger, both controllers and the scan status code start
 * empty in a deserialized copy.
 */
public class PFUSSDevice extends PFUDevice implements Serializable {
    /**
     * One private SharedPreferences file holds both values below; the static setters write them
     * and buildProfile and buildDefaultProfiles read them back when a profile is assembled.
     */
    private static final String PREFERENCES_FILE_NAME = "preferences_file_name";
    private static final String PREFERENCES_KEY_PROFILE_NAME = "preferences_key_profile_name";
    private static final String PREFERENCES_KEY_PROFILE_DESC = "preferences_key_profile_DESC";
    /**
     * These strings are matched with String.contains against the "detected" text in scanner
     * replies; HEX_0380010000003f is only tested after HEX_038001 has matched, so it narrows that
     * branch instead of being checked on its own.
     */
    private static final String HEX_0380010000003f = "0380010000003f";
    private static final String HEX_038001 = "038001";
    private static final String HEX_038002 = "038002";
    private static final String HEX_038003 = "038003";
    private static final String HEX_038004 = "038004";
    private static final String HEX_038007 = "038007";
    private static final String HEX_038009 = "038009";
    private static final String HEX_03800A = "03800A";
    private static final String HEX_038008 = "038008";
    private static final String HEX_038020 = "038020";
    private static final String HEX_048006 = "048006";
    private static final String HEX_048003 = "048003";
    private static final String HEX_044400 = "044400";
    /**
     * Shared by every instance and replaced by each setAppContext call; connectIx calls
     * getFilesDir on it directly, and preferences, local IDs and several broadcasts are reached
     * through it.
     */
    private static Context appContext;
    transient PFULog logger = PFULog.getInstance();
    /**
     * A null host makes the getters below return null, getDeviceType return 0 and isScanSnapIX2500
     * return false, so every public call then takes the ScannerConnection branch.
     */
    HostInfo hostInfo = null;

    /**
     * Filled by connect on the non-queued path from the manager's shared connection;
     * refreshScannerSession clears it when its host differs from hostInfo.
     */
    transient ScannerConnection scannerController = null;
    /**
     * Read when the queued createSession step is sent, so a password set after that step has been
     * sent has no effect until the next connect.
     */
    String password = null;

    /**
     * Starts at 4097, the same value failed connects and disconnectInternal set, so a new device
     * fails every connected-only guard until a connect succeeds.
     */
    transient int scanStatusCode = 4097;
    private transient boolean scanSessionPending = false; /* settings already sent to the scanner in this session */
    private transient boolean scanSessionActive = false; /* beginScanSession status (true: beginScanSession) */
    /**
     * Created here but nulled by refreshScannerSession when its host does not match; connectIx is
     * the only place that builds a replacement, and request helpers return 65535 while it is null.
     */
    transient IrisDeviceController irisController = new IrisDeviceController();
    /**
     * Sent with nearly every controller request. setSessionId ignores empty values, so it is only
     * cleared here, by a failed connect without the lock held, by four failed keep-alives and by
     * disconnectInternal.
     */
    private String sessionId;
    /**
     * Only connectIx assigns this field; onFunctionFailure, sendError and the capture callbacks
     * broadcast through it, whereas updateScanStatus and finishScanSession look the manager up
     * from appContext each time.
     */
    private LocalBroadcastManager broadcastManager = null;
    /**
     * Set through setOccupiedLockHeld; it decides whether end, disconnect and failure paths add or
     * send an occupiedUnlock, and whether a failed connect keeps sessionId.
     */
    private boolean occupiedLockHeld = false;
    /**
     * Keys are String.valueOf(actionType) and values are that action's CommandQueue. A present key
     * is also the 'already running' guard, so every success or failure path has to remove it,
     * otherwise the same public call keeps returning 40964.
     */
    private final Map pendingActions = new HashMap();
    /**
     * The last ProfileList sent by a setProfile step, whether supplied in extras or built by
     * buildDefaultProfiles.
     */
    private ProfileList profiles;
    /**
     * The profile of the current scan session: scanDocumentsIx builds it once from the first
     * settings, later pages reuse it, and finishScanSession clears it. Capture callbacks skip
     * their work when it is null.
     */
    private ProfileList.Profile profile;

    /**
     * Generated as a 32-character lowercase hexadecimal UUID by buildDefaultProfiles; buildProfile
     * copies it and startCapturing falls back to it when no profile ID is found elsewhere.
     */
    private String profileId = null;
    /**
     * Set when a status reply shows a long press of the scan button; buildProfile copies it into
     * the long-press flag of a new profile and finishScanSession clears it.
     */
    private boolean longPressPending = false;
    /**
     * The image index passed to getImagesInfo. It grows by 2 per duplex page and 1 per simplex
     * page, is reduced by the same step on errors and stop presses, and requestImagesInfo raises
     * it to 1 when it drops below.
     */
    private int pageCount = 0;
    /**
     * Counts consecutive getImagesInfo retries for error_code 1 in onScanFailure; a good page in
     * onImagesInfoReceived and beginScanSessionIx reset it to 0.
     */
    private int retryCount = 0;
    /**
     * The last nonzero code passed to sendError; a successful scan start resets it to 0, and
     * onScanPauseStatus treats 15 and 3 specially.
     */
    private int lastErrorCode = 0;
    /**
     * Mirrors the profile's feed mode at the times scanDocumentsIx sets it; onScanPauseStatus
     * compares it with "manual" when code 3 is the last error.
     */
    private String feedModeName = "normal";
    /**
     * Counts side images downloaded in this session; a stop or last page with a count of 0 is
     * reported as error 12 instead of a finished scan.
     */
    private int savedImageCount = 0;
    /**
     * Counts pages with at least one non-blank side, downloaded or not; endScanSessionIx derives
     * the release range from it and notifyCapturing steps send it as the scan counter.
     */
    private int imageBlockCount = 0;
    /**
     * True after the first successful scan start; later scanDocumentsIx calls then skip validation
     * and profile setup, and the startCapturing step sends readyState "true".
     */
    private boolean capturing = false;
    /**
     * Set by a successful cancel (action 8); onImagesInfoReceived and handleScanResult then end
     * the scan instead of requesting the next page.
     */
    private boolean stopRequested = false;
    /**
     * Reset by each successful keep-alive; the fourth failure in a row is handled as a lost
     * connection in onFunctionFailure.
     */
    private int keepAliveFailures = 0;
    /**
     * Holds the stop flag of the latest page result; it suppresses the next-page request for
     * non-PDF output and the automatic trigger in onScanPauseStatus.
     */
    private boolean stopKeyPressed = false;
    /**
     * Becomes the pauseState of the next startCapturing step ("false" when true) and is set back
     * to true right after; updateMultifeedState sets it false when the multifeed image is not
     * kept, which removeMultifeedPageIx then undoes.
     */
    private boolean readyForNextPage = true;
    /**
     * A page held back from the combined PDF: each new page first adds the held one through
     * addPdfPage and then takes its place, and finishScanSession adds the last held page before
     * makePdf.
     */
    private SSDevicePageInfo lastPageInfo;
    /**
     * Built by buildConnector on the first createConnector step and reused by later connects of
     * this instance.
     */
    private ApplicationInfo connectorCache;
    /**
     * Set by connectIx to a hidden folder under the app's files directory, then replaced by the
     * save folder of the first scanDocumentsIx call in each session.
     */
    private String saveFolderPath;
    /**
     * Set once per connect and passed unchanged to every download and PDF call, so all images of
     * one connection share the index 0 and the same millisecond timestamp.
     */
    private int sessionIndex;
    private String sessionTimestamp;
    /**
     * Both flags go into buildCaptureCommand with each sendTask step; they restart as true each
     * session and are changed by status replies between pages.
     */
    private boolean multiFeedCheck = true;
    private boolean keepOriginalCheck = true;
    /**
     * Used whenever the stored name or description is empty; buildDefaultProfiles writes its own
     * copy of the same name literal for the case where stripping leaves nothing.
     */
    private String defaultProfileName = "Scan to the mobile device";
    private String defaultProfileDescription = "Scanned images will be sent to the App on the mobile device. Operate using the App.";
    /**
     * Filled by the controller side through the setters below and read only when the device-info
     * success broadcast is built.
     */
    private JobSettings scanInfo;
    private CaptureRequest scanResult;

    /**
     * Package-private; the controller and status fields keep their initial values until connect
     * binds them.
     */
    PFUSSDevice(HostInfo host) {
        hostInfo = host;
    }

    /**
     * Static, so the last context set applies to all devices, including ones already created.
     */
    static void setAppContext(Context context) {
        appContext = context;
    }

    private synchronized void setScanStatusCode(int statusCode) {
        scanStatusCode = statusCode;
    }

    private synchronized void setConnectionStatusCode(int statusCode) {
        m_connectionStatus = statusCode;
    }

    /**
     * Called first by the public entry points, so a controller bound to another host is not reused
     * after hostInfo has changed.
     */
    private void refreshScannerSession() {
        if (isScanSnapIX2500()) {
            // On the queued path a controller without host info is dropped as well, and only
            // connectIx creates a new one.
            if ((irisController != null) && ((irisController.getHostInfo() == null) || (!irisController.getHostInfo().isScanSnapSame(hostInfo)))) {
                irisController = null;
            }
        } else {
            // The ScannerConnection is only compared when present; a null one stays null until
            // connect takes the manager's connection again.
            if ((scannerController != null) && (!scannerController.getHostInfo().isScanSnapSame(hostInfo))) {
                scannerController = null;
            }
        }
    }

    /**
     * Checks the settings singleton after applyScanSettings has merged the request into it, so it
     * sees defaults plus every earlier call. Returns 40966 for a missing or unusable save path,
     * 40962 for forbidden combinations, 0 otherwise.
     */
    private int checkScanSnapSettings(ScanSnapSettings setting) {
        String path = setting.getFileSavePath();
        if (path == null) return 40966;
        if (!isSaveFolderValid(path)) return 40966;
        // monochrome images cannot be saved as JPEG
        if (setting.getScanFileType() == 0 && setting.getColorMode() == 3) {
            return 40962;
        }
        // settings that cannot be combined with e-Document mode
        if ((setting.isEDocMode() && (setting.getQuality() == 1 || setting.getColorMode() == 2 || setting.getColorMode() == 3
                || setting.getFileCompression() == 4 || setting.getFileCompression() == 5 || setting.isBleedThroughReduction()))) {
            return 40962;
        }
        return 0;
    }

    /**
     * Compares the whole trimmed product name ignoring case, so unlike the model contains checks
     * elsewhere, a longer name that only contains this text does not select the queued path.
     */
    private boolean isScanSnapIX2500() {
        return this.hostInfo != null && this.hostInfo.getProductName().trim().compareToIgnoreCase("scansnap ix2500") == 0;
    }


    /**
     * The stored name is later stripped of control characters, replaced by the default when empty
     * and cut to 32 characters by the profile builders.
     */
    public static void setScanSettingName(Context context, String name) {
        savePreference(context, PREFERENCES_KEY_PROFILE_NAME, name);
    }

    /**
     * Returns null when nothing was stored, because loadPreference passes null as the default.
     */
    public static String getScanSettingName(Context context) {
        return loadPreference(context, PREFERENCES_KEY_PROFILE_NAME);
    }

    /**
     * The stored description is cut to 256 characters by the profile builders, and the default is
     * used when it is empty.
     */
    public static void setScanSettingDescription(Context context, String description) {
        savePreference(context, PREFERENCES_KEY_PROFILE_DESC, description);
    }

    public static String getScanSettingDescription(Context context) {
        return loadPreference(context, PREFERENCES_KEY_PROFILE_DESC);
    }

    /**
     * Sends nothing to the scanner; it only resets the per-session counters and flags, and the
     * first scanDocumentsIx call does the real work.
     */
    private synchronized SSDeviceError beginScanSessionIx() {
        if (scanSessionActive) {
            logger.addLog("", "err : SSDEVICEERR_SEQUENCE_ERR", 1);
            logger.addLog("", "Method : End", 2);
            return new SSDeviceError(40964);
        }
        scanSessionActive = true;
        retryCount = 0;
        // Starts at 1 because requestImagesInfo asks for the image at index pageCount, and that
        // method raises lower values to 1 anyway.
        pageCount = 1;
        savedImageCount = 0;
        imageBlockCount = 0;
        lastPageInfo = null;
        multiFeedCheck = true;
        keepOriginalCheck = true;
        longPressPending = false;
        return new SSDeviceError(0);
    }

    /**
     * Runs only with an open session and no running scan (40961); the remaining checks may still
     * fail after the local session has been closed.
     */
    private synchronized SSDeviceError endScanSessionIx() {
        if (!scanSessionActive) {
            logger.addLog("", "err : SSDEVICEERR_SEQUENCE_ERR", 1);
            logger.addLog("", "Method : End", 2);
            return new SSDeviceError(40964);
        } else if (this.getScanStatus().getStatus() == 40961) {
            logger.addLog("", "err : SSDEVICEERR_SCANNING_ERR", 1);
            logger.addLog("", "Method : End", 2);
            return new SSDeviceError(40965);
        }
        // Cleared before the queue is built, so every return below, including the error returns,
        // leaves the local session closed.
        scanSessionActive = false;
        // An end queue already registered under action 4 means an earlier end is still running.
        if (pendingActions.containsKey(String.valueOf(4))) {
            Log.d("", "endScanSession 正在执行");
            return new SSDeviceError(40964);
        }


        // Step order: release image blocks on the scanner, end capturing only if it was started,
        // unlock only if the lock is held, then success_end, whose handler in onFunctionSuccess
        // sets status 4099.
        CommandQueue commandQueue = new CommandQueue();
        if (!commandQueue.reset()) {
            return new SSDeviceError(40964);
        }
        if (TextUtils.isEmpty(this.sessionId)) {
            return new SSDeviceError(40963);
        }
        if (!commandQueue.setPendingId(4)) {
            return new SSDeviceError(65535);
        }
        if (!commandQueue.enqueue("delete_image")) {
            return new SSDeviceError(65535);
        }
        if (this.capturing && !commandQueue.enqueue("endCapturing")) {
            return new SSDeviceError(65535);
        }
        if (this.occupiedLockHeld && !commandQueue.enqueue("occupiedUnlock")) {
            return new SSDeviceError(65535);
        }
        if (!commandQueue.enqueue("success_end")) {
            return new SSDeviceError(65535);
        }

        // function_type 1 is read by the unlock step; the release range starts at block 1 and runs
        // to a value derived from what was scanned.
        Bundle extras = new Bundle();
        extras.putInt("function_type", 1);
        extras.putInt("image_block_num", 1);
        if (profile != null) {
            if (profile.getScanSettings().getScanningSide().equals("single")) {
                // Simplex sends imageBlockCount + 200 and duplex twice the count + 200; for
                // example 3 duplex pages give 3 * 2 + 200 = 206.
                extras.putInt("last_image_block_num", imageBlockCount + 200);
            } else {
                extras.putInt("last_image_block_num", imageBlockCount * 2 + 200);
            }
        } else {
            // Without a profile the count of saved images is used instead: 4 saved images give 4 +
            // 1 + 200 = 205.
            extras.putInt("last_image_block_num", savedImageCount + 1 + 200);
        }

        // Stored in the queue so later steps, which are called with null data, can still read
        // these values.
        commandQueue.mergeExtras(extras);

        // Runs before the queue is registered: it completes any combined PDF from profile and then
        // clears profile, which is why the range above is computed first.
        finishScanSession();

        pendingActions.put(String.valueOf(4), commandQueue);

        // Sends the first queued step now; the remaining steps are sent from controller callbacks.
        SSDeviceError error = performFunction(4, null);
        if (error.getErrorCode() != 0) {
            pendingActions.remove(String.valueOf(4));
        }

        return error;
    }

    /**
     * Validates and builds the profile only for the first scan of the session (capturing false),
     * then queues a status read, an optional lock, sendTask, startCapturing and success_end under
     * action 5.
     */
    private synchronized SSDeviceError scanDocumentsIx(SSDeviceScanSettings deviceScanSettings) {
        if (getScanStatus().getStatus() == 4100
                || getScanStatus().getStatus() == 4097
                || getScanStatus().getStatus() == 4098) {
            logger.addLog("", "err : SSDEVICEERR_DEVICE_NOT_CONNECTED", 1);
            logger.addLog("", "Method : End", 2);
            return new SSDeviceError(40963);
        }
        if (getScanStatus().getStatus() == 40961) {
            logger.addLog("", "err : SSDEVICEERR_SCANNING_ERR", 1);
            logger.addLog("", "Method : End", 2);
            return new SSDeviceError(40965);
        }
        if (!scanSessionActive) {
            logger.addLog("", "err : SSDEVICEERR_SEQUENCE_ERR", 1);
            logger.addLog("", "Method : End", 2);
            return new SSDeviceError(40964);
        }
        if (pendingActions.containsKey(String.valueOf(5))) {
            Log.d("", "scanDocuments 正在执行");
            return new SSDeviceError(40964);
        }
        // A session ID and connection status 4099 are both needed, because every queued step sends
        // sessionId to the scanner.
        if (TextUtils.isEmpty(sessionId) || getConnectionStatus().getStatus() != 4099) {
            Log.d("", "m_bIsBeginScanSession == false");
            logger.addLog("", "mSessionId == null OR Scanner not connected.", 1);
            logger.addLog("", "Method : End", 2);
            return new SSDeviceError(40963);
        }
        if (!scanSessionActive) {
            Log.d("", "m_bIsBeginScanSession == false");
            logger.addLog("", "err : SSDEVICEERR_SEQUENCE_ERR", 1);
            logger.addLog("", "Method : End", 2);
            return new SSDeviceError(40964);
        }
        // Two passes: validateScanSettings checks each value's range, then checkDeviceScanSettings
        // checks the save folder and combinations between values.
        if (!capturing) {
            if (deviceScanSettings == null) {
                return new SSDeviceError(40962);
            }
            int validateError = validateScanSettings(deviceScanSettings, false);
            if (validateError != 0) {
                logger.addLog("", "setScanSnapSettings Error : " + validateError, 1);
                logger.addLog("", "err : SSDEVICEERR_PARAMERR", 1);
                logger.addLog("", "Method : End", 2);
                return new SSDeviceError(validateError);
            }
            int checkError = checkDeviceScanSettings(deviceScanSettings);
            if (checkError != 0) {
                logger.addLog("", "checkScanSetting Error : " + checkError, 1);
                logger.addLog("", "err : SSDEVICEERR_PARAMERR", 1);
                logger.addLog("", "Method : End", 2);
                return new SSDeviceError(checkError);
            }
        }
        // The queue is only registered after all steps have been added, so an early return here
        // leaves no key in pendingActions.
        CommandQueue commandQueue = new CommandQueue();
        Bundle extras = new Bundle();
        if (TextUtils.isEmpty(sessionId)) {
            return new SSDeviceError(40963);
        }
        if (!commandQueue.reset()) {
            return new SSDeviceError(40964);
        }
        if (!commandQueue.setPendingId(5)) {
            return new SSDeviceError(65535);
        }
        // The status reply is handled by onHardwareStatusChanged with action 5, which records a
        // long press of the scan button and then sends the next step.
        if (!commandQueue.enqueue("getHardwareStatus")) {
            return new SSDeviceError(65535);
        }
        if (!capturing) {
            if (deviceScanSettings == null) {
                return new SSDeviceError(40962);
            }
            // Built once per session; settings passed to later calls do not change it, since this
            // whole block is skipped once capturing is true.
            if (profile == null) {
                profile = buildProfile(deviceScanSettings);
                feedModeName = profile.getScanSettings().getFeedMode();
            }
            // Save folder and multifeed flag are also only taken from the first call's settings of
            // the session.
            saveFolderPath = deviceScanSettings.getSaveFolderPath();
            multiFeedCheck = deviceScanSettings.getMultiFeed() != 0;
            if (profile == null) {
                return new SSDeviceError(40962);
            }
        }
        // A new scan request while paused on a multifeed (40962) first discards the pending
        // multifeed page through the public removal call.
        if (capturing && getScanStatus().getStatus() == 40962) {
            Log.d("", "继续扫描界面，再次扫描");
            removeMultifeedDetectedPage();
        }
        if (!readyForNextPage) {
            readyForNextPage = true;
        }
        // The lock is taken only when not already held, so repeated scans in one connection do not
        // stack lock requests.
        if (!occupiedLockHeld && !commandQueue.enqueue("occupiedLock")) {
            return new SSDeviceError(65535);
        }
        if (!commandQueue.enqueue("sendTask")) {
            return new SSDeviceError(65535);
        }
        if (!commandQueue.enqueue("startCapturing")) {
            return new SSDeviceError(65535);
        }
        if (!commandQueue.enqueue("success_end")) {
            return new SSDeviceError(65535);
        }
        // function_type 1 is read by the occupiedLock step; it is passed both as data for the
        // first step and inside the queue for later ones.
        extras.putInt("function_type", 1);
        commandQueue.mergeExtras(extras);
        pendingActions.put(String.valueOf(5), commandQueue);
        SSDeviceError error = performFunction(5, extras);
        // Status 40961 is set as soon as the first step has been sent, before the queue finishes;
        // onFunctionSuccess sets it again when success_end arrives.
        if (error.getErrorCode() == 0) {
            updateScanStatus(40961);
            feedModeName = profile.getScanSettings().getFeedMode();
        } else {
            pendingActions.remove(String.valueOf(5));
        }
        return error;
    }

    /**
     * Same rules as checkScanSnapSettings, but applied to the raw request values, where JPEG is
     * file format 0 and e-Document mode is 1, and with the remove-streak option added to the
     * e-Document conflicts.
     */
    private int checkDeviceScanSettings(SSDeviceScanSettings deviceScanSettings) {
        String path = deviceScanSettings.getSaveFolderPath();
        if (path == null) return 40966;
        if (!isSaveFolderValid(path)) return 40966;
        // monochrome images cannot be saved as JPEG
        if (deviceScanSettings.getFileFormat() == 0 && deviceScanSettings.getColorMode() == 3) {
            return 40962;
        }
        // settings that cannot be combined with e-Document mode
        if (deviceScanSettings.getEDocMode() == 1 && (deviceScanSettings.getImageQuality() == 1
                || deviceScanSettings.getColorMode() == 2 || deviceScanSettings.getColorMode() == 3
                || deviceScanSettings.getCompression() == 4 || deviceScanSettings.getCompression() == 5
                || deviceScanSettings.getBleedThrough() == 1 || deviceScanSettings.getRemoveStreakSetting() == 1)) {
            return 40962;
        }
        return 0;
    }

    // -9999 means "not set" for every value
    private int validateScanSettings(SSDeviceScanSettings deviceScanSettings, boolean isContinuous) {
        // Checks each value against its accepted range without changing anything; -9999 is always
        // accepted. For example a paper size of 10 or a brightness of 6 returns 40962.
        if (deviceScanSettings == null) {
            return 40962;
        }
        int paperSize = deviceScanSettings.getPaperSize();
        if ((paperSize < 0 || paperSize > 9) && paperSize != -9999) {
            return 40962;
        }
        // File format and e-Document mode are skipped for continued scans, the same two values
        // applyScanSettings leaves untouched in that case.
        if (!isContinuous) {
            int fileFormat = deviceScanSettings.getFileFormat();
            if (fileFormat != 1 && fileFormat != 0 && fileFormat != -9999) {
                return 40962;
            }
        }
        int colorMode = deviceScanSettings.getColorMode();
        if ((colorMode < 0 || colorMode > 3) && colorMode != -9999) {
            return 40962;
        }
        int brightness = deviceScanSettings.getBrightness();
        if ((brightness < -5 || brightness > 5) && brightness != -9999) {
            return 40962;
        }
        int imageQuality = deviceScanSettings.getImageQuality();
        if ((imageQuality < 0 || imageQuality > 3) && imageQuality != -9999) {
            return 40962;
        }
        // Compression is the only value whose range starts at 1, so 0 is rejected here.
        int compression = deviceScanSettings.getCompression();
        if ((compression < 1 || compression > 5) && compression != -9999) {
            return 40962;
        }
        // Only 0 and 1 pass here; buildProfile later maps 0 to "single" and everything else,
        // including -9999, to "both".
        int scanningSide = deviceScanSettings.getScanningSide();
        if (scanningSide != 0 && scanningSide != 1 && scanningSide != -9999) {
            return 40962;
        }
        int blankRemove = deviceScanSettings.getBlankRemove();
        if (blankRemove != 0 && blankRemove != 1 && blankRemove != -9999) {
            return 40962;
        }
        int bleedThrough = deviceScanSettings.getBleedThrough();
        if (bleedThrough != 1 && bleedThrough != 0 && bleedThrough != -9999) {
            return 40962;
        }
        if (!isContinuous) {
            int eDocMode = deviceScanSettings.getEDocMode();
            if (eDocMode != 1 && eDocMode != 0 && eDocMode != -9999) {
                return 40962;
            }
        }
        int multiFeed = deviceScanSettings.getMultiFeed();
        if (multiFeed != 0 && multiFeed != 1 && multiFeed != -9999) {
            return 40962;
        }
        return 0;
    }

    /**
     * Translates the request codes of SSDeviceScanSettings into the string and integer values of a
     * ProfileList profile, filling unset values with defaults.
     */
    private ProfileList.Profile buildProfile(SSDeviceScanSettings deviceScanSettings) {
        String userName = DeviceUtils.getLocalId(appContext);
        // Null until buildDefaultProfiles has generated an ID during a setProfile step.
        String currentProfileId = this.profileId;
        // Read from preferences on each build, so a name stored during a session applies to the
        // next session's profile.
        String profileName = loadPreference(appContext, PREFERENCES_KEY_PROFILE_NAME);
        if (TextUtils.isEmpty(profileName)) {
            profileName = defaultProfileName;
        }
        // Stripping runs after the default has been chosen, so a stored name made only of control
        // characters also falls back to the default name.
        profileName = DeviceUtils.stripControlChars(profileName);
        if (TextUtils.isEmpty(profileName)) {
            profileName = defaultProfileName;
        } else {
            // Encoding to UTF-8 and decoding with the platform default charset, which is UTF-8 on
            // Android, gives back the same text; the 32-character limit counts UTF-16 chars, not
            // bytes.
            profileName = new String(profileName.getBytes(StandardCharsets.UTF_8));
            if (profileName.length() > 32) {
                profileName = profileName.substring(0, 32);
            }
        }

        // Unlike the name, the description is not stripped of control characters.
        String description = loadPreference(appContext, PREFERENCES_KEY_PROFILE_DESC);
        if (TextUtils.isEmpty(description)) {
            description = defaultProfileDescription;
        } else {
            description = new String(description.getBytes(StandardCharsets.UTF_8));
            if (description.length() > 256) {
                description = description.substring(0, 256);
            }
        }

        // Build.MANUFACTURER and Build.MODEL joined with " - " and cut to 40 characters.
        String saveLocation = Build.MANUFACTURER + " - " + Build.MODEL;
        if (!TextUtils.isEmpty(saveLocation) && saveLocation.length() > 40) {
            saveLocation = saveLocation.substring(0, 40);
        }

        // Request codes 1–3 become named modes; 0, -9999 and any other value become "auto".
        String colorMode;
        switch (deviceScanSettings.getColorMode()) {
            case 1:
                colorMode = "color";
                break;
            case 2:
                colorMode = "gray";
                break;
            case 3:
                colorMode = "monochrome";
                break;
            default:
                colorMode = "auto";
                break;
        }
        // The full list of choices is sent along with each selected value.
        ArrayList<String> imageTypes = new ArrayList<>();
        imageTypes.add("auto");
        imageTypes.add("color");
        imageTypes.add("gray");
        imageTypes.add("monochrome");

        // Only 0 selects single-sided; 1 and -9999 both become "both".
        String scanningSide;
        if (deviceScanSettings.getScanningSide() == 0) {
            scanningSide = "single";
        } else {
            scanningSide = "both";
        }
        ArrayList<String> sides = new ArrayList<>();
        sides.add("both");
        sides.add("single");

        // 0 and unset become "auto"; 1–3 become the three named levels.
        String quality;
        switch (deviceScanSettings.getImageQuality()) {
            case 1:
                quality = "normal";
                break;
            case 2:
                quality = "fine";
                break;
            case 3:
                quality = "superfine";
                break;
            default:
                quality = "auto";
                break;
        }
        ArrayList<String> qualities = new ArrayList<>();
        qualities.add("auto");
        qualities.add("normal");
        qualities.add("fine");
        qualities.add("superfine");

        // Only format 0 gives "jpeg"; 1 and -9999 both give "pdf", which makes the page handling
        // keep a .temp folder and combine pages.
        String fileFormat;
        if (deviceScanSettings.getFileFormat() == 0) {
            fileFormat = "jpeg";
        } else {
            fileFormat = "pdf";
        }
        ArrayList<String> formats = new ArrayList<>();
        formats.add("classified");
        formats.add("pdf");
        formats.add("jpeg");

        // Feed mode 1 is continuous and 2 manual; 0, unset and any other value mean normal.
        String feedMode;
        switch (deviceScanSettings.getFeedMode()) {
            case 1:
                feedMode = "continuous";
                break;
            case 2:
                feedMode = "manual";
                break;
            default:
                feedMode = "normal";
                break;
        }
        ArrayList<String> pauses = new ArrayList<>();
        pauses.add("normal");
        pauses.add("continuous");
        pauses.add("manual");

        // Manual feed always sets the long-press flag; otherwise it copies any long press seen
        // before the profile was built.
        boolean longPressed = this.longPressPending;
        if (feedMode.equals("manual")) {
            longPressed = true;
        }
        boolean blankRemove = deviceScanSettings.getBlankRemove() != 0;
        // Unset compression becomes 3, the same default setDefaultScanSettings uses on the other
        // path.
        int compression = deviceScanSettings.getCompression();
        if (compression == -9999) {
            compression = 3;
        }
        // Request codes 1–9 are renumbered for the profile, for example request 2 becomes 1 and
        // request 6 becomes 10; 0 and unset become 0.
        int paperSize;
        switch (deviceScanSettings.getPaperSize()) {
            case 1:
                paperSize = 2;
                break;
            case 2:
                paperSize = 1;
                break;
            case 3:
                paperSize = 4;
                break;
            case 4:
                paperSize = 5;
                break;
            case 5:
                paperSize = 7;
                break;
            case 6:
                paperSize = 10;
                break;
            case 7:
                paperSize = 12;
                break;
            case 8:
                paperSize = 16;
                break;
            case 9:
                paperSize = 15;
                break;
            default:
                paperSize = 0;
                break;
        }
        // Request 1 becomes 2 and everything else 1; makeSdkName tests for 2 to choose its name
        // prefix.
        int eDocMode;
        if (deviceScanSettings.getEDocMode() == 1) {
            eDocMode = 2;
        } else {
            eDocMode = 1;
        }
        int removeStreak;
        if (deviceScanSettings.getRemoveStreakSetting() == 1) {
            removeStreak = 1;
        } else {
            removeStreak = 0;
        }
        // Unset brightness becomes 0 and the range -5 to 5 is kept as is, unlike
        // applyScanSettings, which shifts it to 1–11.
        int brightness = deviceScanSettings.getBrightness();
        if (brightness == -9999) {
            brightness = 0;
        }
        ArrayList<String> pdfFileSplitChoices = new ArrayList<>();
        pdfFileSplitChoices.add("0");
        pdfFileSplitChoices.add("s_1");
        List<Boolean> manualCombineChoices = Collections.singletonList(Boolean.FALSE);
        // Any nonzero value, including -9999, turns paper protection on.
        boolean paperProtection = deviceScanSettings.getPaperProtection() != 0;

        // Positional arguments; the order has to match the ScanSettings constructor, and the
        // literal values are passed unchanged from the request.
        ProfileList.Profile.ScanSettings settings = new ProfileList.Profile.ScanSettings(colorMode, imageTypes, brightness,
                scanningSide, sides, quality, qualities, fileFormat, formats, longPressed, feedMode, pauses, 1,
                blankRemove, compression, paperSize, eDocMode, deviceScanSettings.getBleedThrough() == 1 ? 1 : 0, 0, 0, 0,
                removeStreak, null, "0", pdfFileSplitChoices, false,
                manualCombineChoices, paperProtection);
        // Profile ID may be null here; startCapturing then falls back to the profileId field.
        return new ProfileList.Profile(userName, currentProfileId, profileName, description, saveLocation, 0, "#0099CC",
                1, 1, false, 0, 0, settings, null);
    }

    /**
     * Refuses while status is any of 40961–40964; otherwise binds this device to the manager,
     * trigger manager and controller, resets per-connection file state and queues the connect
     * steps under action 1.
     */
    private synchronized PFUDeviceError connectIx() {
        if (getScanStatus().getStatus() == 40961
                || getScanStatus().getStatus() == 40962
                || getScanStatus().getStatus() == 40963
                || getScanStatus().getStatus() == 40964) {
            logger.addLog("", "Connect Loop thread has run.", 3);
            logger.addLog("", "Current Thread id :" + Thread.currentThread().getId() + ";Method End", 3);
            return new SSDeviceError(40964);
        }
        // These bindings run before the 'already running' check below, so a repeated call that is
        // refused with 40964 still re-registers the device and the controller's receivers.
        PFUSSDeviceManager.getInstance().m_connectedDevice = this;
        DeviceTriggerManager.getInstance(appContext).setDevice(this);
        // Recreates the controller that refreshScannerSession may have dropped.
        if (irisController == null) {
            irisController = new IrisDeviceController();
        }
        irisController.setDevice(appContext, this);
        irisController.registerReceivers(appContext);
        if (broadcastManager == null) {
            broadcastManager = LocalBroadcastManager.getInstance(appContext);
        }
        // Default save folder until the first scan request supplies its own.
        saveFolderPath = appContext.getFilesDir().getAbsolutePath() + File.separator + "ScanSnap" + File.separator + ".temp";
        sessionIndex = 0;
        // Fixed for the whole connection and used to name downloaded files and the PDF.
        sessionTimestamp = String.valueOf(System.currentTimeMillis());
        multiFeedCheck = true;
        if (pendingActions.containsKey(String.valueOf(1))) {
            Log.d("", "connect 正在执行");
            return new SSDeviceError(40964);
        }
        CommandQueue commandQueue = new CommandQueue();
        if (!commandQueue.reset()) {
            return new SSDeviceError(40964);
        }
        if (!commandQueue.setPendingId(1)) {
            return new SSDeviceError(65535);
        }
        // Steps: create a session, read hardware status, register the connector, take the lock,
        // send the profile list, release the lock, then success_end, which sets 4099 and starts
        // keep-alive.
        if (!commandQueue.enqueue("createSession")) {
            return new SSDeviceError(65535);
        }
        if (!commandQueue.enqueue("getHardwareStatus")) {
            return new SSDeviceError(65535);
        }
        if (!commandQueue.enqueue("createConnector")) {
            return new SSDeviceError(65535);
        }
        if (!commandQueue.enqueue("occupiedLock")) {
            return new SSDeviceError(65535);
        }
        if (!commandQueue.enqueue("setProfile")) {
            return new SSDeviceError(65535);
        }
        if (!commandQueue.enqueue("occupiedUnlock")) {
            return new SSDeviceError(65535);
        }
        if (!commandQueue.enqueue("success_end")) {
            return new SSDeviceError(65535);
        }
        Bundle extras = new Bundle();
        // function_type 2 is read by the lock and unlock steps, and display_function 1 by the
        // setProfile step.
        extras.putInt("function_type", 2);
        extras.putInt("display_function", 1);
        commandQueue.mergeExtras(extras);
        pendingActions.put(String.valueOf(1), commandQueue);
        SSDeviceError error = performFunction(1, null);
        // On success status becomes 4100 until success_end, and any disconnect queue left under
        // action 2 is dropped so a later disconnect is not refused.
        if (error.getErrorCode() == 0) {
            updateScanStatus(4100);
            pendingActions.remove(String.valueOf(2));
        } else {
            pendingActions.remove(String.valueOf(1));
        }
        return error;
    }

    /**
     * Queues a status read, device information, network configuration and success_end under action
     * 13; success broadcasts device info built from scanInfo and scanResult, failure broadcasts
     * the same intent without data.
     */
    private synchronized SSDeviceError getScannerInfoIx() {
        if (getScanStatus().getStatus() == 4097
                || getScanStatus().getStatus() == 4098
                || getScanStatus().getStatus() == 4100) {
            logger.addLog("", "err : SSDEVICEERR_DEVICE_NOT_CONNECTED", 1);
            return new SSDeviceError(40963);
        }
        // Not allowed while a scan session is open.
        if (scanSessionActive) {
            logger.addLog("", "err : SSDEVICEERR_SEQUENCE_ERR", 1);
            return new SSDeviceError(40964);
        }
        if (pendingActions.containsKey(String.valueOf(13))) {
            Log.d("", "getScannerInfo 正在执行");
            return new SSDeviceError(40964);
        }
        CommandQueue commandQueue = new CommandQueue();
        if (!commandQueue.reset()) {
            return new SSDeviceError(40964);
        }
        if (!commandQueue.setPendingId(13)) {
            return new SSDeviceError(65535);
        }
        // Every step receives its answer through a controller callback that sends the next step.
        if (!commandQueue.enqueue("getHardwareStatus")) {
            return new SSDeviceError(65535);
        }
        if (!commandQueue.enqueue("GetDeviceInfo")) {
            return new SSDeviceError(65535);
        }
        if (!commandQueue.enqueue("GetNetWork")) {
            return new SSDeviceError(65535);
        }
        if (!commandQueue.enqueue("success_end")) {
            return new SSDeviceError(65535);
        }
        pendingActions.put(String.valueOf(13), commandQueue);
        SSDeviceError error = performFunction(13, null);
        if (error.getErrorCode() == 0) {
            Log.d("", "IRISActionQueue.FUNCTION_TYPE_GET_DEVICE_INFO error.getErrorCode() == PFUDeviceError.PFUDEVICEERR_NOERR");
        } else {
            pendingActions.remove(String.valueOf(13));
        }
        return error;
    }


    /**
     * Maps the host's key code to a device type number; three key codes share 4150 and any unknown
     * code, like a null host, gives 0.
     */
    public int getDeviceType() {
        if (hostInfo == null) {
            return 0;
        }
        int keyCode = hostInfo.getKeyCode();
        int devType;
        switch (keyCode) {
            case 1396790834:
            case 1447382611:
            case 1936936530:
                devType = 4150;
                break;
            case 1397642062:
                devType = 4192;
                break;
            case 1397966158:
                devType = 4167;
                break;
            default:
                devType = 0;
                break;

        }

        return devType;
    }

    public String getDeviceName() {
        if (hostInfo == null) {
            return (null);
        }
        return (hostInfo.getHostName());
    }

    public String getMacAddress() {
        if (hostInfo == null) {
            return (null);
        }
        return (hostInfo.getMacAddress());
    }

    /**
     * For the queued path the reply arrives later as a broadcast; for the other path 0 is returned
     * right after requestScannerInfo, without waiting for a reply.
     */
    public synchronized SSDeviceError getScannerInfo() {

        // Dropping a stale controller first means the checks below refer to this host.
        this.refreshScannerSession();

        if (this.getScanStatus().getStatus() == 4097
                || this.getScanStatus().getStatus() == 4098
                || this.getScanStatus().getStatus() == 4100) {
            logger.addLog("", "err : SSDEVICEERR_DEVICE_NOT_CONNECTED", 1);
            return new SSDeviceError(40963);
        }

        if (this.scanSessionActive) {
            logger.addLog("", "err : SSDEVICEERR_SEQUENCE_ERR", 1);
            return new SSDeviceError(40964);
        }
        if (this.isScanSnapIX2500()) {
            return getScannerInfoIx();
        }
        // A null connection here, for example after refreshScannerSession has dropped it, gives
        // 65535.
        if (this.scannerController != null) {
            this.scannerController.requestScannerInfo();
            return new SSDeviceError(0);
        } else {
            logger.addLog("", "err : SSDEVICEERR_UNKNOWERR", 1);
            return new SSDeviceError(65535);
        }

    }

    public String getIPAddress() {
        if (hostInfo == null) {
            return (null);
        }
        return (hostInfo.getIPAddress());
    }

    /**
     * Each call returns a new snapshot object, so a condition with several getScanStatus calls may
     * see different values if another thread updates in between.
     */
    public synchronized SSDeviceScanStatus getScanStatus() {
        return new SSDeviceScanStatus(this.scanStatusCode);
    }

    /**
     * Only 4097–4100 are copied into the connection status, so during a scan (40961–40964) the
     * connection keeps its last value, which is why other code checks getConnectionStatus for 4099
     * during a scan.
     */
    synchronized void updateScanStatus(int statusCode) {
        SSDeviceScanStatus previousStatus = this.getScanStatus();
        logger.addLog("", "Update Current Status : " + statusCode, 2);
        this.setScanStatusCode(statusCode);
        if ((statusCode == 4097) || (statusCode == 4098) || (statusCode == 4099) || (statusCode == 4100)) {
            this.setConnectionStatusCode(statusCode);
        }
        // A broadcast goes out only when the value changes, so setting 40961 twice, as
        // scanDocumentsIx and onFunctionSuccess do, sends one notification.
        if (previousStatus.getStatus() != statusCode) {
            SSDeviceScanStatus status = new SSDeviceScanStatus(statusCode);
            LocalBroadcastManager instance = LocalBroadcastManager.getInstance(PFUSSDevice.appContext);
            Intent intent = new Intent("com.velralio.pfu.mobile.device.notify.SSDeviceScanStatusDidChange.msg");
            intent.putExtra("com.velralio.pfu.mobile.device.notify.SSDeviceScanStatusDidChange.data", status);
            instance.sendBroadcast(intent);

        }
    }

    HostInfo getHostInfo() {
        return hostInfo;
    }

    String getRevision() {
        if (hostInfo == null) {
            return (null);
        }
        return (hostInfo.getRevision());
    }

    public String getPassword() {
        return password;
    }

    public String getProductID() {
        if (hostInfo == null) {
            return (null);
        }
        return (hostInfo.getProductName());
    }

    /**
     * Stored for the next createSession step; it is not sent on its own.
     */
    public synchronized void setPassword(String password) {
        this.password = password;
    }

    /**
     * Queued-path connects return straight from connectIx; the other path binds the manager's
     * shared ScannerConnection to this device and returns 0 or 65535 from its connect().
     */
    public synchronized PFUDeviceError connect() {
        logger.addLog("", "Method : Begin", 2);
        if (this.isScanSnapIX2500()) {
            return this.connectIx();
        }
        this.refreshScannerSession();

        // The same connection object is shared and rebound to whichever device calls connect last.
        ScannerConnection tempConnection = PFUSSDeviceManager.scannerConnection;
        this.scannerController = tempConnection;
        tempConnection.setDevice(this);
        if (this.scannerController.connect()) {
            logger.addLog("", "Method : End", 2);
            return new SSDeviceError(0);
        }
        logger.addLog("", "err : SSDEVICEERR_UNKNOWERR", 1);
        logger.addLog("", "Method : End", 2);
        return new SSDeviceError(65535);
    }

    /**
     * Refused when already disconnected, while scanning (40961) or while a session is open, so
     * endScanSession has to come first.
     */
    @Override
    public synchronized SSDeviceError disconnect() {
        logger.addLog("", "Method : Begin", 2);
        this.refreshScannerSession();
        if (this.getScanStatus().getStatus() == 4097
                || this.getScanStatus().getStatus() == 4098) {
            logger.addLog("", "err : SSDEVICEERR_DEVICE_NOT_CONNECTED", 1);
            logger.addLog("", "Method : End", 2);
            return new SSDeviceError(40963);
        }

        if (this.getScanStatus().getStatus() == 40961) {
            logger.addLog("", "err : SSDEVICEERR_SEQUENCE_ERR", 1);
            logger.addLog("", "Method : End", 2);
            return new SSDeviceError(40964);
        }
        if (this.scanSessionActive) {
            logger.addLog("", "err : SSDEVICEERR_SEQUENCE_ERR", 1);
            logger.addLog("", "Method : End", 2);
            return new SSDeviceError(40964);
        }
        if (this.isScanSnapIX2500()) {
            return disconnectIx();
        }
        // With no ScannerConnection the status is forced to 4097 and the not-connected error is
        // returned.
        if (this.scannerController != null) {
            this.scannerController.disconnect();
            logger.addLog("", "Method : End", 2);
            return new SSDeviceError(0);
        } else {
            this.updateScanStatus(4097);
            logger.addLog("", "err : SSDEVICEERR_DEVICE_NOT_CONNECTED", 1);
            logger.addLog("", "Method : End", 2);
            return new SSDeviceError(40963);
        }
    }

    /*--------------------------------------------------------------------*
     * Name: beginScanSession
     *
     * This method does NOT start a scanning operation.
     *--------------------------------------------------------------------*/
    public synchronized SSDeviceError beginScanSession() {
        logger.addLog("", "Method : Begin", 2);

        // Requires exactly 4099: 4100, 4097 and 4098 give the not-connected error, and any other
        // status, including every scanning status, gives a sequence error.
        if (this.getScanStatus().getStatus() == 4100
                || this.getScanStatus().getStatus() == 4097
                || this.getScanStatus().getStatus() == 4098) {
            logger.addLog("", "err : SSDEVICEERR_DEVICE_NOT_CONNECTED", 1);
            logger.addLog("", "Method : End", 2);
            return new SSDeviceError(40963);
        }

        if (this.getScanStatus().getStatus() != 4099) {
            logger.addLog("", "err : SSDEVICEERR_SEQUENCE_ERR", 1);
            logger.addLog("", "Method : End", 2);
            return new SSDeviceError(40964);
        }
        if (this.scanSessionActive) {
            logger.addLog("", "err : SSDEVICEERR_SEQUENCE_ERR", 1);
            logger.addLog("", "Method : End", 2);
            return new SSDeviceError(40964);
        }

        if (this.isScanSnapIX2500()) {
            return beginScanSessionIx();
        }

        // The pending flag makes the next scanDocuments call apply full settings and start a new
        // scan instead of continuing.
        this.scanSessionActive = true;
        this.scanSessionPending = false;
        // Resets the settings singleton to model defaults, so settings from the previous session
        // do not carry over.
        this.setDefaultScanSettings();
        logger.addLog("", "Method : End", 2);
        return new SSDeviceError(0);
    }

    public synchronized SSDeviceError endScanSession() {
        logger.addLog("", "Method : Begin", 2);

        // Refused without an open session or while a scan is running (40961).
        if (!this.scanSessionActive) {
            logger.addLog("", "err : SSDEVICEERR_SEQUENCE_ERR", 1);
            logger.addLog("", "Method : End", 2);
            return new SSDeviceError(40964);
        }

        if (this.getScanStatus().getStatus() == 40961) {
            logger.addLog("", "err : SSDEVICEERR_SCANNING_ERR", 1);
            logger.addLog("", "Method : End", 2);
            return new SSDeviceError(40965);
        }
        // Checked after the guards so a stale controller is not asked to end a session.
        this.refreshScannerSession();
        if (this.isScanSnapIX2500()) {
            return endScanSessionIx();
        }
        int result = 0;
        if (this.scannerController != null) {
            // A scan still running is asked to stop before the session end is requested.
            if (this.scannerController.isScanning()) {
                this.scannerController.setEndRequested(true);
            }
            result = this.scannerController.endScanSession();
        }
        // && binds tighter than ||, so 40963 and 40962 return to 4099 for every model, while 40964
        // does so only for product IDs containing one of the three model substrings.
        if (getScanStatus().getStatus() == 40963
                || getScanStatus().getStatus() == 40962
                || getScanStatus().getStatus() == 40964 && (this.getProductID().contains("ix1500")
                || this.getProductID().contains("ix1600") || this.getProductID().contains("ix1300"))) {
            this.updateScanStatus(4099);
        }
        // The local session closes even when the controller returned an error, and that error is
        // passed back to the caller.
        this.scanSessionActive = false;
        this.scanSessionPending = false;
        logger.addLog("", "Method : End", 2);
        return new SSDeviceError(result);
    }

    public synchronized SSDeviceError scanDocuments(SSDeviceScanSettings deviceScanSettings) {
        logger.addLog("", "Method : Begin", 2);

        // Drops a stale controller before the status and session guards.
        this.refreshScannerSession();
        if (this.getScanStatus().getStatus() == 4100
                || this.getScanStatus().getStatus() == 4097
                || this.getScanStatus().getStatus() == 4098) {
            logger.addLog("", "err : SSDEVICEERR_DEVICE_NOT_CONNECTED", 1);
            logger.addLog("", "Method : End", 2);
            return new SSDeviceError(40963);
        }

        if (this.getScanStatus().getStatus() == 40961) {
            logger.addLog("", "err : SSDEVICEERR_SCANNING_ERR", 1);
            logger.addLog("", "Method : End", 2);
            return new SSDeviceError(40965);
        }

        if (!this.scanSessionActive) {
            logger.addLog("", "err : SSDEVICEERR_SEQUENCE_ERR", 1);
            logger.addLog("", "Method : End", 2);
            return new SSDeviceError(40964);
        }

        // The ScannerConnection branch runs at 4099 or 40962 for any model, and at 40964 only for
        // the three model substrings, because && binds tighter than ||; every other status returns
        // 40964.
        if (this.isScanSnapIX2500()) {
            return scanDocumentsIx(deviceScanSettings);
        } else if (this.scannerController != null
                && (this.getScanStatus().getStatus() == 4099
                || this.getScanStatus().getStatus() == 40962
                || this.getScanStatus().getStatus() == 40964
                && (getProductID() != null && (this.getProductID().contains("ix1500") || this.getProductID().contains("ix1600") || this.getProductID().contains("ix1300"))))) {
            ScanSnapSettings sd;
            // The first call after beginScanSession applies full settings and starts a new scan;
            // later calls continue the paused scan with partial settings.
            if (!this.scanSessionPending) {

                // Applies the request to the settings singleton; an error here can leave the
                // singleton partly updated.
                int settingsError = this.applyScanSettings(deviceScanSettings, false);
                if (settingsError != 0) {
                    logger.addLog("", "setScanSnapSettings Error : " + settingsError, 1);
                    logger.addLog("", "Method : End", 2);
                    return new SSDeviceError(settingsError);
                }

                // Checks the merged singleton values, not only the request.
                sd = ScanSnapSettings.getInstance();
                if ((settingsError = this.checkScanSnapSettings(sd)) != 0) {
                    logger.addLog("", "Method : End", 2);
                    return new SSDeviceError(settingsError);
                }
                // A copy of the save path is passed so the scan keeps its folder string even if
                // the singleton changes.
                String saveFolder = new String(sd.getFileSavePath());
                // The pending flag is set only when the scan has actually started, so a failed
                // start lets the next call try a new start.
                if (this.scannerController.startScan(sd, saveFolder)) {
                    this.scanSessionPending = true;
                    logger.addLog("", "Method : End", 2);
                    return new SSDeviceError(0);
                } else {
                    logger.addLog("", "Method : End", 2);
                    return new SSDeviceError(65535);
                }
            } else {
                // For the three listed models the connection is told to keep scanning before the
                // continued scan is set up.
                if (this.getProductID().contains("ix1500") || this.getProductID().contains("ix1600") || this.getProductID().contains("ix1300")) {
                    if (!this.scannerController.keepScanning) {
                        this.scannerController.setKeepScanning(true);
                    }
                }
                int settingsError;
                // A null request is allowed when continuing: the previous singleton settings are
                // reused.
                if (deviceScanSettings != null && (settingsError = this.applyScanSettings(deviceScanSettings, true)) != 0) {
                    logger.addLog("", "setScanSnapSettings Error : " + settingsError, 1);
                    logger.addLog("", "Method : End", 2);
                    return new SSDeviceError(settingsError);
                }

                // isContinuous true leaves file type, e-Document mode and save path from the first
                // call in place.
                sd = ScanSnapSettings.getInstance();
                if ((settingsError = this.checkScanSnapSettings(sd)) != 0) {
                    logger.addLog("", "checkScanSetting Error : " + settingsError, 1);
                    logger.addLog("", "Method : End", 2);
                    return new SSDeviceError(settingsError);
                }
                String saveFolder = new String(sd.getFileSavePath());

                // The scanner leaves its pause only once the new settings are valid.
                this.scannerController.resumeScan();
                if (this.scannerController.continueScan(sd, saveFolder)) {
                    logger.addLog("", "Method : End", 2);
                    return new SSDeviceError(0);
                } else {
                    logger.addLog("", "err : SSDEVICEERR_UNKNOWERR", 1);
                    logger.addLog("", "Method : End", 2);
                    return new SSDeviceError(65535);
                }
            }
        } else {
            logger.addLog("", "Method : End", 2);
            return new SSDeviceError(40964);
        }
    }

    /**
     * Valid only while paused on a multifeed (40962); the queued path removes the held page
     * locally, the other path asks the ScannerConnection.
     */
    public synchronized SSDeviceError removeMultifeedDetectedPage() {
        logger.addLog("", "Method : Begin", 2);
        if (this.getScanStatus().getStatus() == 4100
                || this.getScanStatus().getStatus() == 4097
                || this.getScanStatus().getStatus() == 4098) {
            logger.addLog("", "err : SSDEVICEERR_DEVICE_NOT_CONNECTED", 1);
            logger.addLog("", "Method : End", 2);
            return new SSDeviceError(40963);
        }
        if (this.getScanStatus().getStatus() != 40962) {
            logger.addLog("", "err : SSDEVICEERR_SEQUENCE_ERR", 1);
            logger.addLog("", "Method : End", 2);
            return new SSDeviceError(40964);
        }
        this.refreshScannerSession();
        if (this.isScanSnapIX2500()) {
            return this.removeMultifeedPageIx();
        }
        if (this.scannerController != null) {
            int result = this.scannerController.removeMultifeedPage();
            logger.addLog("", "Method : End", 2);
            return new SSDeviceError(result);
        }
        // Returns 0 without doing anything when no ScannerConnection is present.
        logger.addLog("", "Method : End", 2);
        return new SSDeviceError(0);
    }

    /**
     * Valid only while scanning (40961); it sets a cancel request on the ScannerConnection and
     * returns 0 without waiting.
     */
    public synchronized SSDeviceError cancelScan() {
        logger.addLog("", "Method : Begin", 2);

        this.refreshScannerSession();

        if (this.getScanStatus().getStatus() == 4097
                || this.getScanStatus().getStatus() == 4098) {
            logger.addLog("", "err : SSDEVICEERR_DEVICE_NOT_CONNECTED", 1);
            logger.addLog("", "Method : End", 2);
            return new SSDeviceError(40963);
        }

        if (this.getScanStatus().getStatus() != 40961) {
            logger.addLog("", "err : SSDEVICEERR_SEQUENCE_ERR", 1);
            logger.addLog("", "Method : End", 2);
            return new SSDeviceError(40964);
        }

        int result = 0;


        // The queued path does not offer cancel here and returns 40964.
        if (this.isScanSnapIX2500()) {
            logger.addLog("", "err : SSDEVICEERR_NOT_SUPPERT", 1);
            logger.addLog("", "Method : End", 2);
            return new SSDeviceError(40964);

        } else if (this.scannerController != null) {
            // A running scan that is not cancellable (it no longer reads pages) is refused.
            if (scannerController.isScanning()) {
                // A running scan that reports itself as not cancellable is refused; otherwise the
                // request flag is set.
                if (!scannerController.cancellable) {
                    logger.addLog("", "err : SSDEVICEERR_SEQUENCE_ERR", 1);
                    logger.addLog("", "Method : End", 2);
                    return new SSDeviceError(40964);
                }
            }
            this.scannerController.setCancelRequested(true);
        }

        logger.addLog("", "Method : End", 2);
        // result is never changed, so every path reaching this line returns 0.
        return new SSDeviceError(result);
    }

    /**
     * Any path, even one inside the app's own files directory, is refused while external storage
     * is not in the "mounted" state; a missing path or a regular file is refused too.
     */
    boolean isSaveFolderValid(String folder) {
        if (!Environment.getExternalStorageState().equals("mounted")) {
            return false;
        }
        if ((folder == null) || (folder.equals(""))) {
            return false;
        }
        File file = new File(folder);
        if (!file.exists()) return false;

        if (file.isFile()) return false;
        return true;
    }

    /*--------------------------------------------------------------------*
     * Method : setDefaultScanSettings
     *
     * default setting
     *--------------------------------------------------------------------*/

    void setDefaultScanSettings() {
        // Without a product ID the singleton is left unchanged, so values from the previous
        // session remain.
        ScanSnapSettings setting = ScanSnapSettings.getInstance();
        if ((setting == null) || (getProductID() == null)) return;
        // File name settings are reset for every model.
        setting.setFileNameType(0);
        setting.setFileNameMain("");
        setting.setQuality(0);
        setting.setColorMode(0);
        setting.setBinaryDensity(6);
        setting.setDelWhitePage(true);
        setting.setBleedThroughReduction(false);
        setting.setEDocMode(false);
        setting.setPaperSize(0);
        setting.setFileCompression(3);
        setting.setScanFileType(2);
        // The save path is set to empty, so checkScanSnapSettings returns 40966 unless the first
        // scan request supplies a folder.
        setting.setFileSavePath("");
        setting.setQuickStart(false);
        setting.setContinuousRead(true);
        // Branches test product-ID substrings in order; a product ID that matches none of them
        // keeps the earlier image format, side and multifeed values.
        if (getProductID().contains("ix100")) {
            setting.setImageFormat(1);
            setting.setFaceToRead(1);
            setting.setMultiFeed(false);
        } else if (getProductID().contains("ix500")) {
            setting.setImageFormat(0);
            setting.setFaceToRead(3);
            setting.setMultiFeed(true);
        } else if (getProductID().contains("ix1500") || getProductID().contains("ix1600")) {
            setting.setImageFormat(0);
            setting.setFaceToRead(3);
            setting.setMultiFeed(true);
        } else if (getProductID().contains("ix1300")) {
            // This branch sets return feed and paper protection but leaves the multifeed value as
            // it was.
            setting.setImageFormat(0);
            setting.setReTrunFeedSetting(1);
            setting.setPaperProtection(true);
            setting.setFaceToRead(3);
        }
    }

    // -9999 means "not set" for every value
    int applyScanSettings(SSDeviceScanSettings deviceScanSettings, boolean isContinuous) {
        // Writes each request value into the settings singleton in turn and returns 40962 at the
        // first invalid one; values before it are already written, so a failed call can leave the
        // singleton partly updated. A null request also returns 40962.
        ScanSnapSettings setting = ScanSnapSettings.getInstance();
        if (deviceScanSettings != null) {
            int paperSize;
            // Request codes are renumbered for the singleton, for example 3 becomes 164 and 8
            // becomes 1; -9999 skips the write.
            if ((paperSize = deviceScanSettings.getPaperSize()) != -9999) {
                switch (paperSize) {
                    case 0:
                        paperSize = 0;
                        break;
                    case 1:
                        paperSize = 3;
                        break;
                    case 2:
                        paperSize = 4;
                        break;
                    case 3:
                        paperSize = 164;
                        break;
                    case 4:
                        paperSize = 165;
                        break;
                    case 5:
                        paperSize = 166;
                        break;
                    case 6:
                        paperSize = 181;
                        break;
                    case 7:
                        paperSize = 182;
                        break;
                    case 8:
                        paperSize = 1;
                        break;
                    case 9:
                        paperSize = 2;
                        break;
                    default:
                        return 40962;
                }
            }
            if (paperSize != -9999) {
                setting.setPaperSize(paperSize);
            }

            if (!isContinuous) {
                int fileType;
                // Request 1 (PDF) becomes type 2, the same value setDefaultScanSettings uses, and
                // 0 (JPEG) stays 0, the value checkScanSnapSettings tests.
                if ((fileType = deviceScanSettings.getFileFormat()) == 1) {
                    fileType = 2;
                } else if (fileType == 0) {
                    fileType = 0;
                } else if (fileType != -9999) {
                    return 40962;
                }
                if (fileType != -9999) {
                    setting.setScanFileType(fileType);
                }
            }

            int colorMode;
            // Codes 0–3 are passed through unchanged, so the switch only rejects other values.
            if ((colorMode = deviceScanSettings.getColorMode()) != -9999) {
                switch (colorMode) {
                    case 0:
                        colorMode = 0;
                        break;
                    case 1:
                        colorMode = 1;
                        break;
                    case 2:
                        colorMode = 2;
                        break;
                    case 3:
                        colorMode = 3;
                        break;
                    default:
                        return 40962;
                }
            }
            if (colorMode != -9999) {
                setting.setColorMode(colorMode);
            }

            int brightness;
            // Brightness is shifted by 6 into 1–11: -5 becomes 1, 0 becomes 6, 5 becomes 11; the
            // default density of 6 in setDefaultScanSettings matches brightness 0.
            if ((brightness = deviceScanSettings.getBrightness()) != -9999) {
                switch (brightness) {
                    case -5:
                        brightness = 1;
                        break;
                    case -4:
                        brightness = 2;
                        break;
                    case -3:
                        brightness = 3;
                        break;
                    case -2:
                        brightness = 4;
                        break;
                    case -1:
                        brightness = 5;
                        break;
                    case 0:
                        brightness = 6;
                        break;
                    case 1:
                        brightness = 7;
                        break;
                    case 2:
                        brightness = 8;
                        break;
                    case 3:
                        brightness = 9;
                        break;
                    case 4:
                        brightness = 10;
                        break;
                    case 5:
                        brightness = 11;
                        break;
                    default:
                        return 40962;
                }
            }
            if (brightness != -9999) {
                setting.setBinaryDensity(brightness);
            }

            int quality;
            // Quality 0–3 is passed through unchanged; other values are rejected.
            if ((quality = deviceScanSettings.getImageQuality()) != -9999) {
                switch (quality) {
                    case 0:
                        quality = 0;
                        break;
                    case 1:
                        quality = 1;
                        break;
                    case 2:
                        quality = 2;
                        break;
                    case 3:
                        quality = 3;
                        break;
                    default:
                        return 40962;
                }
            }
            if (quality != -9999) {
                setting.setQuality(quality);
            }

            int compression;
            // Compression 1–5 is passed through unchanged, so 0 is rejected here as in
            // validateScanSettings.
            if ((compression = deviceScanSettings.getCompression()) != -9999) {
                switch (compression) {
                    case 1:
                        compression = 1;
                        break;
                    case 2:
                        compression = 2;
                        break;
                    case 3:
                        compression = 3;
                        break;
                    case 4:
                        compression = 4;
                        break;
                    case 5:
                        compression = 5;
                        break;
                    default:
                        return 40962;
                }
            }
            if (compression != -9999) {
                setting.setFileCompression(compression);
            }

            int side;
            // Side 0 becomes 1 and side 1 becomes 3, the values setDefaultScanSettings uses for
            // single and duplex models.
            if ((side = deviceScanSettings.getScanningSide()) == 0) {
                side = 1;
            } else if (side == 1) {
                side = 3;
            } else if (side != -9999) {
                return 40962;
            }
            // Product IDs containing the first model substring keep the side value set by
            // setDefaultScanSettings.
            if (side != -9999 && getProductID() != null && !this.getProductID().contains("ix100")) {
                setting.setFaceToRead(side);
            }

            int blankRemove;
            // Blank-page removal maps 0 and 1 to false and true; -9999 leaves it as it was.
            if ((blankRemove = deviceScanSettings.getBlankRemove()) == 0) {
                setting.setDelWhitePage(false);
            } else if (blankRemove == 1) {
                setting.setDelWhitePage(true);
            } else if (blankRemove != -9999) {
                return 40962;
            }
            int bleedThrough;
            if ((bleedThrough = deviceScanSettings.getBleedThrough()) == 1) {
                setting.setBleedThroughReduction(true);
            } else if (bleedThrough == 0) {
                setting.setBleedThroughReduction(false);
            } else if (bleedThrough != -9999) {
                return 40962;
            }
            if (!isContinuous) {
                int eDocMode;
                // Only changed for a new scan, so a continued scan keeps the first call's
                // e-Document mode.
                if ((eDocMode = deviceScanSettings.getEDocMode()) == 1) {
                    setting.setEDocMode(true);
                } else if (eDocMode == 0) {
                    setting.setEDocMode(false);
                } else if (eDocMode != -9999) {
                    return 40962;
                }
            }
            int multiFeed;
            if ((multiFeed = deviceScanSettings.getMultiFeed()) == 0) {
                setting.setMultiFeed(false);
            } else if (multiFeed == 1) {
                // Multifeed 1 is ignored for product IDs containing the first model substring,
                // which keep multifeed off.
                if (getProductID() != null && !this.getProductID().contains("ix100")) {
                    setting.setMultiFeed(true);
                }
            } else if (multiFeed != -9999) {
                return 40962;
            }
            // The folder is only taken for a new scan; continued scans keep the first folder.
            if (!isContinuous && deviceScanSettings.getSaveFolderPath() != null) {
                setting.setFileSavePath(new String(deviceScanSettings.getSaveFolderPath()));
            }

            // Runs after color mode and e-Document mode are both written, so an automatic color
            // mode is changed to color mode 1 even when e-Document mode came from an earlier call.
            if (setting.getColorMode() == 0 && setting.isEDocMode()) {
                setting.setColorMode(1);
            }

            int feedMode;
            // Unknown feed modes, and mode 2 on other models, fall back to 0 instead of failing;
            // an unset one keeps the previous mode.
            if ((feedMode = deviceScanSettings.getFeedMode()) == -9999) {
                // not set
            } else if (feedMode == 0) {
                setting.setImageFormat(0);
            } else if (feedMode == 1) {
                setting.setImageFormat(1);
            } else if (feedMode == 2 && this.getProductID() != null
                    && (this.getProductID().contains("ix1500") || this.getProductID().contains("ix1600"))) {
                // Feed mode 2 is accepted only for two of the three model substrings; the else
                // below also catches it for the others.
                setting.setImageFormat(2);
            } else {
                setting.setImageFormat(0);
            }

            // IX1300
            if (this.getProductID() != null && this.getProductID().contains("ix1300")) {
                int returnPath;
                // Return path and paper protection values other than 0 and 1 keep the previous
                // setting.
                if ((returnPath = deviceScanSettings.getFeedModeReturnPath()) == 0) {
                    setting.setReTrunFeedSetting(0);
                } else if (returnPath == 1) {
                    setting.setReTrunFeedSetting(1);
                }
                // Only 0 and 1 change paper protection.
                int protection = deviceScanSettings.getPaperProtection();
                if (protection == 0 || protection == 1) {
                    setting.setPaperProtection(protection == 1);
                }
            }

        } else {
            return 40962;
        }
        return 0;

    }

    public boolean isBeginScanSession() {
        return this.scanSessionActive;
    }

    /**
     * Queues a profile update, an optional unlock, session deletion and success_end under action
     * 2; success_end leads to disconnectInternal, and so does a failure in any step.
     */
    synchronized SSDeviceError disconnectIx() {
        if (this.getScanStatus().getStatus() == 4097
                || this.getScanStatus().getStatus() == 4098) {
            logger.addLog("", "err : SSDEVICEERR_DEVICE_NOT_CONNECTED", 1);
            logger.addLog("", "Method : End", 2);
            return new SSDeviceError(40963);
        }

        if (this.getScanStatus().getStatus() == 40961) {
            logger.addLog("", "err : SSDEVICEERR_SEQUENCE_ERR", 1);
            logger.addLog("", "Method : End", 2);
            return new SSDeviceError(40964);
        }

        if (this.scanSessionActive) {
            logger.addLog("", "err : SSDEVICEERR_SEQUENCE_ERR", 1);
            logger.addLog("", "Method : End", 2);
            return new SSDeviceError(40964);
        }

        // A disconnect queue still registered means an earlier disconnect is running.
        if (pendingActions.containsKey(String.valueOf(2))) {
            Log.d("", "disconnect 正在执行");
            return new SSDeviceError(40964);
        }

        CommandQueue commandQueue = new CommandQueue();
        if (!commandQueue.reset()) {
            return new SSDeviceError(65535);
        }

        if (!commandQueue.setPendingId(2)) {
            return new SSDeviceError(65535);
        }
        // With no "profiles" entry in the extras this step builds the default profile list, which
        // also gives profileId a new value.
        if (!commandQueue.enqueue("setProfile")) {
            return new SSDeviceError(65535);
        }

        if (this.occupiedLockHeld && !commandQueue.enqueue("occupiedUnlock")) {
            return new SSDeviceError(65535);
        }
        // The session ID is copied into the extras below at queue time, so this step still deletes
        // the right session if the field changes before the step is sent.
        if (!commandQueue.enqueue("deleteSessionId")) {
            return new SSDeviceError(65535);
        }
        if (!commandQueue.enqueue("success_end")) {
            return new SSDeviceError(65535);
        }

        // display_function 0 is read by the setProfile step and function_type 2 by the unlock
        // step.
        Bundle extras = new Bundle();
        extras.putString("session_id", this.sessionId);
        extras.putInt("display_function", 0);
        extras.putInt("function_type", 2);
        commandQueue.mergeExtras(extras);
        pendingActions.put(String.valueOf(2), commandQueue);

        // The extras are passed only with the first step; later steps read the copy stored in the
        // queue.
        SSDeviceError error = performFunction(2, extras);
        if (error.getErrorCode() == 0) {
            // 4098 is a connection status, so disconnectInternal, which acts at 4098 or 4099,
            // still runs when success_end arrives; any connect queue left under action 1 is
            // dropped.
            updateScanStatus(4098);
            pendingActions.remove(String.valueOf(1));
        } else {
            pendingActions.remove(String.valueOf(2));
        }
        return error;

    }

    /**
     * Same as disconnectIx without the profile update and without the open-session check, so it
     * can run while a scan session is still open.
     */
    synchronized SSDeviceError disconnectFallback() {

        if (this.getScanStatus().getStatus() == 4097
                || this.getScanStatus().getStatus() == 4098) {
            logger.addLog("", "err : SSDEVICEERR_DEVICE_NOT_CONNECTED", 1);
            logger.addLog("", "Method : End", 2);
            return new SSDeviceError(40963);
        }

        if (this.getScanStatus().getStatus() == 40961) {
            logger.addLog("", "err : SSDEVICEERR_SEQUENCE_ERR", 1);
            logger.addLog("", "Method : End", 2);
            return new SSDeviceError(40964);
        }

        if (pendingActions.containsKey(String.valueOf(2))) {
            Log.d("", "disconnect 正在执行");
            return new SSDeviceError(40964);
        }

        CommandQueue commandQueue = new CommandQueue();
        if (!commandQueue.reset()) {
            return new SSDeviceError(65535);
        }

        if (!commandQueue.setPendingId(2)) {
            return new SSDeviceError(65535);
        }

        // Unlock is queued only when the lock is held.
        if (this.occupiedLockHeld && !commandQueue.enqueue("occupiedUnlock")) {
            return new SSDeviceError(65535);
        }
        if (!commandQueue.enqueue("deleteSessionId")) {
            return new SSDeviceError(65535);
        }
        if (!commandQueue.enqueue("success_end")) {
            return new SSDeviceError(65535);
        }

        Bundle extras = new Bundle();
        extras.putString("session_id", this.sessionId);
        extras.putInt("display_function", 0);
        extras.putInt("function_type", 2);
        commandQueue.mergeExtras(extras);
        pendingActions.put(String.valueOf(2), commandQueue);

        SSDeviceError error = performFunction(2, extras);
        if (error.getErrorCode() == 0) {
            updateScanStatus(4098);
            pendingActions.remove(String.valueOf(1));
        } else {
            pendingActions.remove(String.valueOf(2));
        }
        return error;
    }


    /**
     * Starts the controller's keep-alive with the current session and local ID; its replies come
     * back as action 11, which performFunction and onFunctionSuccess handle without a queue.
     */
    synchronized PFUDeviceError startKeepAlive() {
        logger.addLog("", "startKeepAlive start", 3);
        int error;
        if (this.irisController != null) {
            // Returns the controller's code, or 65535 when there is no controller.
            error = this.irisController.startKeepAlive(this.sessionId, DeviceUtils.getLocalId(appContext));
            logger.addLog("", "startKeepAlive code = " + error, 3);
            logger.addLog("", "startKeepAlive end", 3);
            return new SSDeviceError(error);
        } else {
            logger.addLog("", "m_IRISDevCtl = null", 3);
            logger.addLog("", "startKeepAlive end", 3);
            return new SSDeviceError(65535);
        }
    }

    /**
     * Called when capture starts, on errors and on disconnect, so no keep-alive runs while images
     * are being fetched.
     */
    synchronized PFUDeviceError stopKeepAlive() {
        logger.addLog("", "stopKeepAlive start", 3);
        int error;
        if (this.irisController != null) {
            error = this.irisController.stopKeepAlive();
            logger.addLog("", "stopKeepAlive code = " + error, 3);
            logger.addLog("", "stopKeepAlive end", 3);
            return new SSDeviceError(error);
        } else {
            logger.addLog("", "m_IRISDevCtl = null", 3);
            logger.addLog("", "stopKeepAlive end", 3);
            return new SSDeviceError(65535);
        }
    }

    /**
     * Returns the controller's code, or 65535 when there is no controller.
     */
    synchronized PFUDeviceError stopAutoDisconnectTimer() {
        logger.addLog("", "stopAutoDisconnectTimer start", 3);
        int error;
        if (this.irisController != null) {
            error = this.irisController.stopAutoDisconnectTimer();
            logger.addLog("", "stopAutoDisconnectTimer code = " + error, 3);
            logger.addLog("", "stopAutoDisconnectTimer end", 3);
            return new SSDeviceError(error);
        } else {
            logger.addLog("", "m_IRISDevCtl = null", 3);
            logger.addLog("", "stopAutoDisconnectTimer end", 3);
            return new SSDeviceError(65535);
        }
    }

    /**
     * Stored as received; the next setProfile step uses its own source and may replace it.
     */
    void setProfileList(ProfileList profiles) {
        this.profiles = profiles;
    }

    /**
     * Resets the capture flags so the next scanDocumentsIx in this session starts a new capture
     * with validation and sendTask.
     */
    void onEndCapturingSuccess() {
        logger.addLog("", "endCapturingSuccess", 3);
        this.capturing = false;
        this.stopRequested = false;
        this.readyForNextPage = true;
        // Uses the field set by connectIx.
        this.broadcastManager.sendBroadcast(new Intent("com.velralio.pfu.mobile.device.notify.SSDeviceDidFinishScan.msg"));
    }

    /**
     * Only logs; capture flags stay as they were.
     */
    void onEndCapturingFailure(FwError error) {
        if (error != null) {
            logger.addLog("", "endCapturingFailure" + error.getCode(), 3);
            logger.addLog("", "endCapturingFailure" + error.getMessage(), 3);
        }
    }

    /**
     * Also decides whether a failed connect keeps sessionId.
     */
    void setOccupiedLockHeld(boolean occupiedLockHeld) {
        this.occupiedLockHeld = occupiedLockHeld;
    }

    void setScanInfo(JobSettings scanInfo) {
        this.scanInfo = scanInfo;
    }

    void setScanResult(CaptureRequest scanResult) {
        this.scanResult = scanResult;
    }

    /**
     * Parses the JSON reply to a capture start; when "detected" holds text other than "success",
     * the first matching constant decides the scan error. Matches that leave the error at 0, and
     * JSON errors, fall through to send the next queued step.
     */
    void onBeginCapturingResult(int actionType, String response) {
        try {
            int error_code = 0;
            JSONObject jsonObject = new JSONObject(response);
            String detected = jsonObject.optString("detected");
            // An absent key gives optString's empty string, which counts as no error.
            if (!TextUtils.isEmpty(detected) && !"success".equalsIgnoreCase(detected)) {
                Log.d("", "beginCapturingResult " + detected);
                if (detected.contains(HEX_038001)) {
                    Log.d("", "Jam detection (See How to release jam)");
                    // The longer constant also contains HEX_038001, so it is tested inside that
                    // branch to choose 15 instead of 1.
                    if (detected.contains(HEX_0380010000003f)) {
                        error_code = 15;
                    } else {
                        error_code = 1;
                    }
                } else if (detected.contains(HEX_038002)) {
                    Log.d("", "ADF cover open");
                    error_code = 2;
                } else if (detected.contains(HEX_038003)) {
                    Log.d("", "Document chute empty of paper");
                    error_code = 3;
                } else if (detected.contains(HEX_038004)) {
                    Log.d("", "Special-purpose paper detection");
                    error_code = 257;
                } else if (detected.contains(HEX_038007)) {
                    // A multifeed match leaves the error at 0, so the queue continues.
                    Log.d("", "Multi feed error");
                } else if (detected.contains(HEX_038009)) {
                    Log.d("", "Carrier sheet is detected (and scanning stops)");
                    error_code = 9;
                } else if (detected.contains(HEX_03800A)) {
                    Log.d("", "Carrier sheet synthesis assist error");
                    error_code = 9;
                } else if (detected.contains(HEX_038008)) {
                    Log.d("", "The document sensor(s) are dirty.");
                    error_code = 18;
                } else if (detected.contains(HEX_038020)) {
                    // A stop-key match also leaves the error at 0.
                    Log.d("", "(Scanning) Stop key pressed by user");
                } else if (detected.contains(HEX_048006)) {
                    Log.d("", "ScanSnapのハードウェアエラーです。");
                    error_code = 257;
                } else if (detected.contains(HEX_048003)) {
                    Log.d("", "装置異常が検出されました。");
                    error_code = 257;
                } else if (detected.contains(HEX_044400)) {
                    Log.d("", "ScanSnapのハードウェアエラーです。");
                    error_code = 257;
                } else {
                    Log.d("", "other error");
                    error_code = 257;
                }
            }

            // Only the codes listed in the switch are reported; every code set above is one of
            // them.
            if (error_code != 0) {
                Log.e("", "error_code " + error_code);
                // The queue is removed before sendError, so the same action can be started again
                // after the error.
                pendingActions.remove(String.valueOf(actionType));
                switch (error_code) {
                    case 1:
                        sendError(1, false, true);
                        break;
                    case 2:
                        sendError(2, false, true);
                        break;
                    case 3:
                        sendError(3, false, true);
                        break;
                    case 9:
                        sendError(9, true, false);
                        break;
                    case 15:
                        sendError(15, false, true);
                        break;
                    case 18:
                        sendError(18, false, false);
                        break;
                    case 257:
                        sendError(257, false, true);
                        break;
                    default:
                        break;
                }
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached with no error or after a parse exception, and sends the next step of this
        // action.
        final PFUDeviceError error = this.performFunction(actionType, null);
        Log.d("", "error code " + error.getErrorCode());
    }

    // Runs the next queued step of the given function.
    synchronized SSDeviceError performFunction(int actionType, Bundle data) {
        // Sends the next step of the queue registered under actionType, or handles the end of the
        // queue, and returns the code of the request sent.
        Log.d("", "actionType == " + actionType);
        // Any step except keep-alive (11) resets the auto-disconnect timer while connected (4099).
        if (this.irisController != null && actionType != 11 && this.getScanStatus().getStatus() == 4099) {
            this.irisController.resetAutoDisconnectTimer();
        }

        // A missing or empty queue is not an error; action 11 runs without a queue, so each of its
        // answers is treated as success here.
        CommandQueue queue = (CommandQueue) pendingActions.get(String.valueOf(actionType));
        if (queue == null || queue.isEmpty()) {
            Log.d("", "function list is Empty");
            if (actionType == 11) {
                // the controller's keep-alive runs without a queue: its success is handled here
                this.onFunctionSuccess(actionType, data);
            }
            return new SSDeviceError(0);
        }

        // The name returned by takeResponse selects the request below; the queue object is then
        // stored back under the same key.
        String functionName = queue.takeResponse(actionType);
        pendingActions.put(String.valueOf(actionType), queue);


        // An empty step name ends the call without a request, leaving the queue registered.
        if (TextUtils.isEmpty(functionName)) {
            Log.d("", "function name is Empty");
            return new SSDeviceError(0);
        }

        switch (functionName) {
            case "createSession":
                // Sends the password set through setPassword, which may be null.
                return createSessionRequest(actionType, DeviceUtils.getLocalId(appContext), password);

            case "deleteSessionId": {

                // The session ID is taken from the call data, then from the queue extras, then
                // from the field; Bundle.getString returns the given default when the key is
                // missing or null.
                String sessionId = null;
                if (data != null) {
                    sessionId = data.getString("session_id", this.sessionId);
                }
                if (TextUtils.isEmpty(sessionId)) {
                    sessionId = queue.getExtras().getString("session_id", this.sessionId);
                }

                // With no ID anywhere this step is skipped and the next step is sent at once.
                if (TextUtils.isEmpty(sessionId)) {
                    return performFunction(actionType, null);
                }

                return deleteSessionIdRequest(actionType, sessionId);
            }
            case "GetNetWork":
                // Asks for all four configuration sections.
                return getNetworkConfig(actionType, "all", "all", "all", "all");

            case "GetDeviceInfo":
                return getDeviceInfoRequest(actionType);

            case "occupiedLock": {
                // Function type comes from the call data, then from the queue extras, and is -1
                // when neither has it; connect queues 2 and scan queues 1.
                int funcType = -1;
                if (data != null) {
                    funcType = data.getInt("function_type", -1);
                }
                if (funcType == -1) {
                    funcType = queue.getExtras().getInt("function_type", -1);
                }

                // The lock request uses the current sessionId field.
                return occupiedLockRequest(actionType, funcType, DeviceUtils.getLocalId(appContext));
            }
            case "occupiedUnlock": {
                int funcType = -1;
                if (data != null) {
                    funcType = data.getInt("function_type", -1);
                }
                if (funcType == -1) {
                    funcType = queue.getExtras().getInt("function_type", -1);
                }
                return occupiedUnlockRequest(actionType, funcType, DeviceUtils.getLocalId(appContext));
            }
            // The reply is handled by onHardwareStatusChanged, which sends the next step.
            case "getHardwareStatus":
                return getHardwareStatusRequest(actionType, DeviceUtils.getLocalId(appContext));

            // This step name is not added by any queue shown here.
            case "KeepAliveUpdate":
                return this.keepAliveUpdate(actionType, DeviceUtils.getLocalId(appContext));

            // The connector is built once and reused by later connects of this instance.
            case "createConnector":
                if (connectorCache == null) {
                    connectorCache = this.buildConnector();
                }
                return this.createConnector(actionType, connectorCache, null, 0);

            case "setProfile": {
                // Profiles come from the call data, then the queue extras, then a newly built
                // default list; displayFunction is read from the same place as the profiles,
                // falling back to the extras.
                ProfileList profiles = null;
                int displayFunction = 0;
                if (data != null) {
                    profiles = (ProfileList) data.getSerializable("profiles");
                    displayFunction = data.getInt("display_function");
                }

                if (profiles == null) {
                    profiles = (ProfileList) queue.getExtras().getSerializable("profiles");
                    displayFunction = queue.getExtras().getInt("display_function");
                }

                // The default list is kept in the profiles field so later steps see what was sent;
                // building it also replaces profileId.
                if (profiles == null) {
                    profiles = this.buildDefaultProfiles();
                    this.profiles = profiles;
                    return this.setProfilesRequest(actionType, DeviceUtils.getLocalId(appContext), displayFunction, profiles);
                }

                this.profiles = profiles;
                return this.setProfilesRequest(actionType, DeviceUtils.getLocalId(appContext), displayFunction, profiles);
            }

            case "sendTask":
                // Without a profile the step fails through onFunctionFailure, which removes the
                // queue and, for action 5, reports error 8.
                if (this.profile == null) {
                    this.onFunctionFailure(actionType, "sendTask", null);
                    return new SSDeviceError(65535);
                }
                // The capture command is built from the session profile and the current multifeed,
                // original-protection, capturing and ready flags.
                return this.sendTaskRequest(actionType, DeviceUtils.getLocalId(appContext), this.irisController.buildCaptureCommand(this.profile, this.multiFeedCheck, this.keepOriginalCheck, this.capturing, this.readyForNextPage), this.buildSendTaskConfig());

            case "startCapturing": {
                String profileId;

                // Profile ID is taken from the session profile, else from "prof_id" in data or
                // extras, else from the profileId field.
                if (this.profile == null) {
                    profileId = null;
                    if (data != null) {
                        profileId = data.getString("prof_id");
                    }
                    if (TextUtils.isEmpty(profileId)) {
                        profileId = queue.getExtras().getString("prof_id");
                    }
                } else {
                    profileId = this.profile.getProfileId();
                }

                if (TextUtils.isEmpty(profileId)) {
                    profileId = this.profileId;
                }

                // A page not ready for the next scan (readyForNextPage false) is sent as
                // pauseState "true".
                String pauseState;
                if (this.readyForNextPage) {
                    pauseState = "false";
                } else {
                    pauseState = "true";
                }

                // Reset before sending, so the pause request only applies once.
                this.readyForNextPage = true;
                // The only difference between the two requests is readyState: "false" for the
                // first capture, "true" once capturing.
                if (!this.capturing) {

                    return this.startCapturingRequest(actionType, DeviceUtils.getLocalId(appContext), pauseState,
                            "false", null, 6, 3, profileId);
                }

                return this.startCapturingRequest(actionType, DeviceUtils.getLocalId(appContext), pauseState,
                        "true", null, 6, 3, profileId);
            }

            case "endCapturing":
                return this.endCapturingRequest(actionType, DeviceUtils.getLocalId(appContext));
            case "notifyCapturing": {
                int lastError = 65535;
                // Action 8 reports 61456 and every other action 65535, with imageBlockCount as the
                // counter.
                if (actionType == 8) {
                    lastError = 61456;
                }
                return this.notifyCapturingRequest(actionType, DeviceUtils.getLocalId(appContext), lastError, this.imageBlockCount);
            }

            // notificationOnly is always "false" here.
            case "cancelCapturing":
                return this.cancelCapturingRequest(actionType, DeviceUtils.getLocalId(appContext), "false");

            case "delete_image": {

                // The range defaults to block 1 through savedImageCount + 1 when neither data nor
                // extras hold values; endScanSessionIx always supplies both.
                int imageBlockNum = 1;
                if (data != null && data.containsKey("image_block_num")) {
                    imageBlockNum = data.getInt("image_block_num");
                } else if (queue.getExtras() != null && queue.getExtras().containsKey("image_block_num")) {
                    imageBlockNum = queue.getExtras().getInt("image_block_num");
                }

                int lastImageBlockNum;
                if (data != null && data.containsKey("last_image_block_num")) {
                    lastImageBlockNum = data.getInt("last_image_block_num");
                } else if (queue.getExtras() != null && queue.getExtras().containsKey("last_image_block_num")) {
                    lastImageBlockNum = queue.getExtras().getInt("last_image_block_num");
                } else {
                    lastImageBlockNum = savedImageCount + 1;
                }
                return this.releaseImageBlocksRequest(actionType, DeviceUtils.getLocalId(appContext), null, imageBlockNum, 0, lastImageBlockNum);
            }

            // Reaching this step means every earlier step succeeded; onFunctionSuccess removes the
            // queue and applies the result.
            case "success_end":
                Log.d("", "nextFunction success");
                this.onFunctionSuccess(actionType, data);
                return new SSDeviceError(0);
            default:
                break;
        }
        return new SSDeviceError(0);
    }

    /**
     * Removes the action's queue, reports the failure for the action type, and releases the
     * occupied lock when it is held and the action was connect, disconnect, scan or end.
     */
    void onFunctionFailure(int actionType, String action, FwError error) {
        SSDeviceConnectionError connectionError = null;
        pendingActions.remove(String.valueOf(actionType));
        // A null error still runs the per-action handling, but the connect failure broadcast then
        // carries no error data.
        if (error != null) {
            Log.d("", "functionFailure error code :" + error.getCode());
            Log.d("", "functionFailure error message :" + error.getMessage());
            Log.d("", "functionFailure action :" + action);
            logger.addLog("", "functionFailure action :" + action, 3);
            logger.addLog("", "functionFailure error code :" + error.getCode(), 3);
            logger.addLog("", "functionFailure error message :" + error.getMessage(), 3);
            connectionError = new SSDeviceConnectionError(error.getCode());
        }
        switch (actionType) {
            case 1: {
                Log.d("", "FUNCTION_TYPE_CONNECT functionFailure");
                logger.addLog("", "FUNCTION_TYPE_CONNECT functionFailure", 3);
                Intent intent = new Intent("com.velralio.pfu.mobile.device.notify.PfuDeviceFailToConnect.msg");
                if (connectionError != null) {
                    SSDeviceConnectionError failure;
                    // Error codes 196609 and 196610 become connection error 4; a failed lock
                    // request becomes 1; anything else becomes 5.
                    if (error.getCode() != 196609 && error.getCode() != 196610) {
                        // action is compared with the lock-failure notification name, so callers
                        // pass that name as action for a failed lock.
                        if (action.equals("com.velralio.pfu.aldenix.notify.PostOccupiedLockFailure.msg")) {
                            failure = new SSDeviceConnectionError(1);
                        } else {
                            failure = new SSDeviceConnectionError(5);
                        }
                    } else {
                        failure = new SSDeviceConnectionError(4);
                    }
                    intent.putExtra("com.velralio.pfu.mobile.device.notify.PfuDeviceFailToConnect.data", failure);
                }
                // Status goes back to 4097 before the broadcast, so receivers already see the
                // disconnected state.
                updateScanStatus(4097);
                broadcastManager.sendBroadcast(intent);
                // The session ID is kept while the lock is held, because the unlock sent at the
                // end of this method needs it.
                if (!occupiedLockHeld) {
                    sessionId = null;
                }
                break;
            }
            // A failed disconnect step still tears down local connection state.
            case 2:
                Log.d("", "FUNCTION_TYPE_DISCONNECT functionFailure");
                logger.addLog("", "FUNCTION_TYPE_DISCONNECT functionFailure", 3);
                disconnectInternal();
                break;
            case 4:
                Log.d("", "FUNCTION_TYPE_END_SCAN_SESSION functionFailure");
                logger.addLog("", "FUNCTION_TYPE_END_SCAN_SESSION functionFailure", 3);
                break;
            // A failed start of capture is reported to the app as scan error 8.
            case 5:
                Log.d("", "FUNCTION_TYPE_START_SCAN functionFailure");
                logger.addLog("", "FUNCTION_TYPE_START_SCAN functionFailure", 3);
                sendError(8, false, false);
                break;
            case 8:
                Log.d("", "FUNCTION_TYPE_CANCEL_SCAN functionFailure");
                logger.addLog("", "FUNCTION_TYPE_CANCEL_SCAN functionFailure", 3);
                break;
            case 11:
                logger.addLog("", "FUNCTION_TYPE_KEEP_ALIVE functionFailure", 3);
                // the connection is treated as lost after four failed keep-alives
                if (++keepAliveFailures >= 4) {
                    // Stops keep-alive, reports the disconnect and clears session and lock state
                    // without sending a disconnect to the scanner.
                    PFUDeviceError keepAliveError;
                    if ((keepAliveError = stopKeepAlive()).getErrorCode() != 0) {
                        logger.addLog("", "stopKeepAlive error " + keepAliveError.getErrorCode(), 3);
                    }
                    updateScanStatus(4097);
                    broadcastManager.sendBroadcast(new Intent("com.velralio.pfu.mobile.device.notify.PfuDeviceDidDisconnect.msg"));
                    sessionId = null;
                    occupiedLockHeld = false;
                    irisController.stopAutoDisconnectTimer();
                    PFUSSDeviceManager.getInstance().m_connectedDevice = null;
                }
                break;
            // The device-info broadcast is sent without data so receivers are not left waiting.
            case 13:
                logger.addLog("", "FUNCTION_TYPE_GET_DEVICE_INFO functionFailure", 3);
                broadcastManager.sendBroadcast(new Intent("com.velralio.pfu.mobile.device.notify.SSDeviceInfoDidReceive.msg"));
                break;
            default:
                break;
        }
        // The unlock is sent outside any queue with action -9999, function type 2 for connect and
        // 1 for the other actions, using the sessionId still set at this point.
        if (occupiedLockHeld && (actionType == 2 || actionType == 1 || actionType == 5 || actionType == 4)) {
            int functionType = 1;
            if (actionType == 1) {
                functionType = 2;
            }
            occupiedUnlockRequest(-9999, functionType, DeviceUtils.getLocalId(appContext));
        }
    }

    /**
     * Handles a failed image request: for error 66816 the message is JSON whose error_code picks
     * the reaction; other errors become scan error 8 or 256.
     */
    void onScanFailure(FwError error) {
        if (error != null) {
            if (error.getCode() == 66816) {
                try {
                    Log.d("", error.getMessage());
                    // optInt returns 0 when error_code is missing, which falls to the final else
                    // and reports 256.
                    int errorCode = new JSONObject(error.getMessage()).optInt("error_code");
                    if (errorCode == 1) {
                        // Error 1 retries getImagesInfo up to three times: retryCount 0, 1 and 2
                        // retry, and the fourth failure in a row reports 257.
                        if (retryCount < 3) {
                            retryCount = retryCount + 1;
                            requestImagesInfo();
                        } else {
                            sendError(257, true, true);
                        }
                    } else if (errorCode == 85) {
                        // Error 85 pauses the scan for a multifeed instead of ending it.
                        pauseSendMultiFeed();
                    } else if (errorCode == 86) {
                        sendError(1, false, true);
                    } else if (errorCode == 61441) {
                        sendError(256, false, true);
                    } else if (errorCode == 61456) {
                        // Error 61456 is reported as a press of the cancel button, without an
                        // error.
                        broadcastManager.sendBroadcast(new Intent("com.velralio.pfu.mobile.device.notify.SSDeviceDidPressCancelButton.msg"));
                    } else if (errorCode == 61457) {
                        sendError(257, false, true);
                    } else if (errorCode == 65535) {
                        sendError(257, false, true);
                    } else {
                        sendError(256, false, true);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    sendError(256, false, true);
                }
            } else if (error.getCode() != 196609 && error.getCode() != 196610) {
                // All other error codes end the scan with 256; only 196609 and 196610 give 8.
                sendError(256, false, true);
            } else {
                sendError(8, false, true);
            }
        } else {
            sendError(256, false, true);
        }
    }

    /**
     * Reads the one or two metadata entries for a page, derives multifeed, last-page, blank and
     * error flags, then reports an error, a stop press, or passes the page to handleScanResult.
     */
    void onImagesInfoReceived(ArrayList metaDataInfos, int imageBlockNum) {
        // A cancelled scan ends here before the metadata is read: with no saved images it is an
        // error 12, otherwise the scan is reported finished at 40963.
        if (this.stopRequested) {
            if (savedImageCount == 0) {
                sendError(12, true, false);
            } else {
                updateScanStatus(40963);
                broadcastManager.sendBroadcast(new Intent("com.velralio.pfu.mobile.device.notify.SSDeviceDidFinishScan.msg"));
            }
            return;
        }
        // Pages that arrive after the session ended or the profile was cleared are ignored.
        if (!scanSessionActive || this.profile == null) {
            return;
        }
        // A null list is treated as a failed capture start (8) and an empty or oversized one as
        // error 256.
        if (metaDataInfos == null) {
            sendError(8, false, false);
            return;
        }
        if (metaDataInfos.isEmpty() || metaDataInfos.size() > 2) {
            logger.addLog("", "metaDataInfos.isEmpty() || metaDataInfos.size() > 2", 3);
            sendError(256, false, false);
            return;
        }
        // A non-positive block number is ignored without an error, so no next page is requested.
        if (imageBlockNum <= 0) {
            logger.addLog("", "imageBlockNum < 0", 3);
            return;
        }
        // A well-formed page ends any retry sequence of onScanFailure.
        retryCount = 0;
        boolean hasFront = false;
        boolean hasBack = false;
        boolean isMultifeed = false;
        boolean isLastPage = false;
        boolean isFrontBlank = false;
        boolean isBackBlank = false;
        int errorCode = 0;
        boolean isStopPressed = false;
        // Entries with source "front" or "back" are read; any other source is ignored. The front
        // branch ends with continue so it never reaches the back test.
        for (DeviceInfo metaDataInfo : (ArrayList<DeviceInfo>) metaDataInfos) {
            if (metaDataInfo.getAddress().getSource().equals("front")) {
                hasFront = true;
                // Either side marked with multifeed value 2 flags the whole page.
                if (metaDataInfo.getOtherInfo().getMultifeed() == 2) {
                    isMultifeed = true;
                    Log.d("", "isMultifeed : " + isMultifeed);
                }
                // getLastPage is compared ignoring case with "true".
                if (metaDataInfo.getOtherInfo().getLastPage().equalsIgnoreCase("true")) {
                    isLastPage = true;
                }
                if (metaDataInfo.getEdgeImageProcess() != null && metaDataInfo.getEdgeImageProcess().getBlankPageDetection() == 1) {
                    isFrontBlank = true;
                }
                if (!TextUtils.isEmpty(metaDataInfo.getOtherInfo().getDetected())) {
                    Log.d("", "detected : " + metaDataInfo.getOtherInfo().getDetected());
                }
                // Carrier-sheet detection counts only outside manual feed, and is checked before
                // the detected text, so it wins over a text error on the same side.
                if (!this.profile.getScanSettings().getFeedMode().equals("manual")) {
                    if (metaDataInfo.getEdgeImageProcess() != null && metaDataInfo.getEdgeImageProcess().getCarrierSheetDetection() != 0 && errorCode == 0) {
                        errorCode = 9;
                    }
                    if (metaDataInfo.getRtosImageProc() != null && metaDataInfo.getRtosImageProc().getCarrierSheetDetection() != 0 && errorCode == 0) {
                        errorCode = 9;
                    }
                }
                // Each assignment below checks errorCode == 0, so the first error found on the
                // front, then on the back, is the one reported.
                if (!TextUtils.isEmpty(metaDataInfo.getOtherInfo().getDetected())) {
                    Log.d("", "detected : " + metaDataInfo.getOtherInfo().getDetected());
                    String detected = metaDataInfo.getOtherInfo().getDetected();
                    if (!"success".equalsIgnoreCase(detected) && !TextUtils.isEmpty(detected)) {
                        if (detected.contains(HEX_038001)) {
                            Log.d("", "Jam detection (See How to release jam)");
                            if (detected.contains(HEX_0380010000003f)) {
                                if (errorCode == 0) {
                                    errorCode = 15;
                                }
                            } else if (errorCode == 0) {
                                errorCode = 1;
                            }
                        } else if (detected.contains(HEX_038002)) {
                            Log.d("", "ADF cover open");
                            if (errorCode == 0) {
                                errorCode = 2;
                            }
                        } else if (detected.contains(HEX_038003)) {
                            Log.d("", "Document chute empty of paper");
                            if (errorCode == 0) {
                                errorCode = 3;
                            }
                        } else if (detected.contains(HEX_038004)) {
                            Log.d("", "Special-purpose paper detection");
                            if (errorCode == 0) {
                                errorCode = 257;
                            }
                        } else if (detected.contains(HEX_038007)) {
                            Log.d("", "Multi feed error");
                        } else if (detected.contains(HEX_038009)) {
                            Log.d("", "Carrier sheet is detected (and scanning stops)");
                            if (errorCode == 0) {
                                errorCode = 9;
                            }
                        } else if (detected.contains(HEX_03800A)) {
                            Log.d("", "Carrier sheet synthesis assist error");
                            if (errorCode == 0) {
                                errorCode = 9;
                            }
                        } else if (detected.contains(HEX_038008)) {
                            Log.d("", "The document sensor(s) are dirty.");
                            if (errorCode == 0) {
                                errorCode = 18;
                            }
                        } else if (detected.contains(HEX_038020)) {
                            // The stop key sets its own flag and leaves errorCode at 0, so an
                            // error on the other side still takes priority.
                            Log.d("", "(Scanning) Stop key pressed by user");
                            isStopPressed = true;
                        } else if (detected.contains(HEX_048006)) {
                            Log.d("", "ScanSnapのハードウェアエラーです。");
                            if (errorCode == 0) {
                                errorCode = 257;
                            }
                        } else if (detected.contains(HEX_048003)) {
                            Log.d("", "装置異常が検出されました。");
                            if (errorCode == 0) {
                                errorCode = 257;
                            }
                        } else if (detected.contains(HEX_044400)) {
                            Log.d("", "ScanSnapのハードウェアエラーです。");
                            if (errorCode == 0) {
                                errorCode = 257;
                            }
                        } else {
                            Log.d("", "other error");
                            if (errorCode == 0) {
                                errorCode = 257;
                            }
                        }
                    }
                }
                Log.d("", "feeder : " + metaDataInfo.getOtherInfo().getImpCounter());
                continue;
            }
            // Same checks as the front branch, applied to the back entry.
            if (metaDataInfo.getAddress().getSource().equals("back")) {
                hasBack = true;
                if (metaDataInfo.getOtherInfo().getMultifeed() == 2) {
                    isMultifeed = true;
                    Log.d("", "isMultifeed : " + isMultifeed);
                }
                if (metaDataInfo.getOtherInfo().getLastPage().equalsIgnoreCase("true")) {
                    isLastPage = true;
                }
                if (metaDataInfo.getEdgeImageProcess() != null && metaDataInfo.getEdgeImageProcess().getBlankPageDetection() == 1) {
                    isBackBlank = true;
                }
                if (!TextUtils.isEmpty(metaDataInfo.getOtherInfo().getDetected())) {
                    Log.d("", "detected : " + metaDataInfo.getOtherInfo().getDetected());
                }
                // Same carrier-sheet rule as for the front side.
                if (!this.profile.getScanSettings().getFeedMode().equals("manual")) {
                    if (metaDataInfo.getEdgeImageProcess() != null && metaDataInfo.getEdgeImageProcess().getCarrierSheetDetection() != 0 && errorCode == 0) {
                        errorCode = 9;
                    }
                    if (metaDataInfo.getRtosImageProc() != null && metaDataInfo.getRtosImageProc().getCarrierSheetDetection() != 0 && errorCode == 0) {
                        errorCode = 9;
                    }
                }
                if (!TextUtils.isEmpty(metaDataInfo.getOtherInfo().getDetected())) {
                    Log.d("", "detected : " + metaDataInfo.getOtherInfo().getDetected());
                    String detected = metaDataInfo.getOtherInfo().getDetected();
                    if (!detected.equalsIgnoreCase("success") && !TextUtils.isEmpty(detected)) {
                        if (detected.contains(HEX_038001)) {
                            Log.d("", "Jam detection (See How to release jam)");
                            if (detected.contains(HEX_0380010000003f)) {
                                if (errorCode == 0) {
                                    errorCode = 15;
                                }
                            } else if (errorCode == 0) {
                                errorCode = 1;
                            }
                        } else if (detected.contains(HEX_038002)) {
                            Log.d("", "ADF cover open");
                            if (errorCode == 0) {
                                errorCode = 2;
                            }
                        } else if (detected.contains(HEX_038003)) {
                            Log.d("", "Document chute empty of paper");
                            if (errorCode == 0) {
                                errorCode = 3;
                            }
                        } else if (detected.contains(HEX_038004)) {
                            Log.d("", "Special-purpose paper detection");
                            if (errorCode == 0) {
                                errorCode = 257;
                            }
                        } else if (detected.contains(HEX_038007)) {
                            Log.d("", "Multi feed error");
                        } else if (detected.contains(HEX_038009)) {
                            Log.d("", "Carrier sheet is detected (and scanning stops)");
                            if (errorCode == 0) {
                                errorCode = 9;
                            }
                        } else if (detected.contains(HEX_03800A)) {
                            Log.d("", "Carrier sheet synthesis assist error");
                            if (errorCode == 0) {
                                errorCode = 9;
                            }
                        } else if (detected.contains(HEX_038008)) {
                            Log.d("", "The document sensor(s) are dirty.");
                            if (errorCode == 0) {
                                errorCode = 18;
                            }
                        } else if (detected.contains(HEX_038020)) {
                            Log.d("", "(Scanning) Stop key pressed by user");
                            isStopPressed = true;
                        } else if (detected.contains(HEX_048006)) {
                            Log.d("", "ScanSnapのハードウェアエラーです。");
                            if (errorCode == 0) {
                                errorCode = 257;
                            }
                        } else if (detected.contains(HEX_048003)) {
                            Log.d("", "装置異常が検出されました。");
                            if (errorCode == 0) {
                                errorCode = 257;
                            }
                        } else if (detected.contains(HEX_044400)) {
                            Log.d("", "ScanSnapのハードウェアエラーです。");
                            if (errorCode == 0) {
                                errorCode = 257;
                            }
                        } else {
                            Log.d("", "other error");
                            if (errorCode == 0) {
                                errorCode = 257;
                            }
                        }
                    }
                }
                Log.d("", "impCounter : " + metaDataInfo.getOtherInfo().getImpCounter());
            }
        }
        // Collects the flags so the worker thread in handleScanResult can read them without the
        // metadata list.
        ScanPageResult result = new ScanPageResult(imageBlockNum, isMultifeed, hasFront, hasBack, isFrontBlank, isBackBlank, isLastPage, isStopPressed);
        boolean stopPressed = result.isStopPressed();
        // Stored so the next-page logic and onScanPauseStatus can see that the stop key was
        // pressed.
        stopKeyPressed = stopPressed;
        // Every code that can be set above is reported through sendError; the next page is not
        // requested.
        if (errorCode != 0) {
            Log.e("", "error_code " + errorCode);
            switch (errorCode) {
                case 1:
                    sendError(1, false, true);
                    break;
                case 2:
                    sendError(2, false, true);
                    break;
                case 3:
                    sendError(3, false, true);
                    break;
                case 9:
                    sendError(9, true, false);
                    break;
                case 15:
                    sendError(15, false, true);
                    break;
                case 18:
                    sendError(18, false, true);
                    break;
                case 257:
                    sendError(257, false, true);
                    break;
                default:
                    break;
            }
            // Carrier-sheet errors also free the page's image blocks on the scanner, since
            // handleScanResult is not run for this page.
            if (errorCode == 9) {
                if (result.hasFront() && result.hasBack()) {
                    // A duplex page uses two blocks, so both are released in one request: block 5
                    // front and back release 5 with last block 6.
                    if (releaseImageBlocksRequest(-1, DeviceUtils.getLocalId(appContext), null, result.getImageBlockNum(), 0, result.getImageBlockNum() + 1).getErrorCode() != 0) {
                        Log.d("", "delete ScanSnap image Front Back file error");
                        logger.addLog("", "delete ScanSnap image Front Back file error", 3);
                    }
                } else {
                    // A single side releases just its block; the back uses imageBlockNum + 1 only
                    // when the front exists, otherwise the same block number.
                    if (result.hasFront() && releaseImageBlocksRequest(-1, DeviceUtils.getLocalId(appContext), null, result.getImageBlockNum(), 0, 0).getErrorCode() != 0) {
                        Log.d("", "delete ScanSnap image Front file error");
                        logger.addLog("", "delete ScanSnap image Front file error", 3);
                    }
                    if (result.hasBack() && releaseImageBlocksRequest(-1, DeviceUtils.getLocalId(appContext), null, result.getImageBlockNum() + 1, 0, 0).getErrorCode() != 0) {
                        Log.d("", "delete ScanSnap image Back file error");
                        logger.addLog("", "delete ScanSnap image Back file error", 3);
                    }
                }
            }
        } else if (stopPressed) {
            // 40964 with the page count rolled back, so the page is requested again when scanning
            // resumes.
            updateScanStatus(40964);
            if (this.profile != null) {
                if (this.profile.getScanSettings().getScanningSide().equals("both")) {
                    this.pageCount -= 2;
                } else {
                    this.pageCount--;
                }
            }
            // Polling starts after the status is 40964 because pollWhilePaused only acts in the
            // paused and error states.
            pollWhilePaused();
            broadcastManager.sendBroadcast(new Intent("com.velralio.pfu.mobile.device.notify.SSDeviceDidPressStopButton.msg"));
        } else {
            // Only a page without errors or a stop press is downloaded.
            handleScanResult(result);
        }
    }

    /**
     * Wraps the controller's createSession; the session ID arrives through setSessionId, not
     * through this return value.
     */
    private SSDeviceError createSessionRequest(int actionType, String username, String password) {
        this.logger.addLog("", "CreateSession start", 3);
        int code;
        if (this.irisController != null) {
            // Only username and password vary; the other arguments are fixed values.
            code = this.irisController.createSession(actionType, username, null, 0, 1, password, null);
            this.logger.addLog("", "CreateSession code = " + code, 3);
            this.logger.addLog("", "CreateSession end", 3);
            return new SSDeviceError(code);
        } else {
            this.logger.addLog("", "m_IRISDevCtl = null", 3);
            this.logger.addLog("", "CreateSession end", 3);
            return new SSDeviceError(65535);
        }
    }

    /**
     * An empty session ID gives 65535 and logs the same text as a missing controller.
     */
    private SSDeviceError deleteSessionIdRequest(int actionType, String sessionId) {
        this.logger.addLog("", "deleteSessionId start", 3);
        if (this.irisController != null && !TextUtils.isEmpty(sessionId)) {
            int code = this.irisController.deleteSession(actionType, sessionId);
            this.logger.addLog("", "deleteSessionId code = " + code, 3);
            this.logger.addLog("", "deleteSessionId end", 3);
            return new SSDeviceError(code);
        } else {
            this.logger.addLog("", "m_IRISDevCtl = null", 3);
            this.logger.addLog("", "deleteSessionId end", 3);
            return new SSDeviceError(65535);
        }
    }

    /**
     * Requests device information for the current session, with the sections marked "parsed".
     */
    private SSDeviceError getDeviceInfoRequest(int actionType) {
        this.logger.addLog("", "getDeviceInfo start", 3);
        int code;
        if (this.irisController != null) {
            code = this.irisController.getDeviceInfo(actionType, this.sessionId, "parsed", null, null, "parsed", "parsed", "parsed");
            this.logger.addLog("", "getDeviceInfo code = " + code, 3);
            this.logger.addLog("", "getDeviceInfo end", 3);
            return new SSDeviceError(code);
        } else {
            this.logger.addLog("", "m_IRISDevCtl = null", 3);
            this.logger.addLog("", "getDeviceInfo end", 3);
            return new SSDeviceError(65535);
        }
    }

    /**
     * Network configuration for the current session; all four section arguments come from the
     * caller.
     */
    private SSDeviceError getNetworkConfig(int actionType, String system, String network, String server, String security) {
        this.logger.addLog("", "getNetworkConfig start", 3);
        int code;
        if (this.irisController != null) {
            code = this.irisController.getNetworkConfig(actionType, this.sessionId, system, network, server, security);
            this.logger.addLog("", "getNetworkConfig code = " + code, 3);
            this.logger.addLog("", "getNetworkConfig end", 3);
            return new SSDeviceError(code);
        } else {
            this.logger.addLog("", "m_IRISDevCtl = null", 3);
            this.logger.addLog("", "getNetworkConfig end", 3);
            return new SSDeviceError(65535);
        }
    }

    /**
     * Registers the connector for the current session; the connect queue passes no profile list
     * and selection 0.
     */
    private SSDeviceError createConnector(int actionType, ApplicationInfo application, ArrayList<ProfileList.Profile> profiles, int selected) {
        this.logger.addLog("", "createConnector start", 3);
        int code;
        if (this.irisController != null) {
            code = this.irisController.createConnector(actionType, this.sessionId, application, profiles, selected);
            this.logger.addLog("", "createConnector code = " + code, 3);
            this.logger.addLog("", "createConnector end", 3);
            return new SSDeviceError(code);
        } else {
            this.logger.addLog("", "m_IRISDevCtl = null", 3);
            this.logger.addLog("", "createConnector end", 3);
            return new SSDeviceError(65535);
        }
    }

    /**
     * Keep-alive update for the current session, returning the controller's code or 65535.
     */
    private SSDeviceError keepAliveUpdate(int actionType, String username) {
        this.logger.addLog("", "KeepAliveUpdate start", 3);
        int code;
        if (this.irisController != null) {
            code = this.irisController.keepAliveUpdate(actionType, this.sessionId, username, null);
            this.logger.addLog("", "KeepAliveUpdate code = " + code, 3);
            this.logger.addLog("", "KeepAliveUpdate end", 3);
            return new SSDeviceError(code);
        } else {
            this.logger.addLog("", "m_IRISDevCtl = null", 3);
            this.logger.addLog("", "KeepAliveUpdate end", 3);
            return new SSDeviceError(65535);
        }
    }

    /**
     * The status answer is delivered to onHardwareStatusChanged with the same actionType.
     */
    private synchronized SSDeviceError getHardwareStatusRequest(int actionType, String username) {
        this.logger.addLog("", "getHardwareStatus start", 3);
        int code;
        if (this.irisController != null) {
            code = this.irisController.getHardwareStatus(actionType, this.sessionId, username, null, "1", "0x01");
            this.logger.addLog("", "getHardwareStatus code = " + code, 3);
            this.logger.addLog("", "getHardwareStatus end", 3);
            return new SSDeviceError(code);
        } else {
            this.logger.addLog("", "m_IRISDevCtl = null", 3);
            this.logger.addLog("", "getHardwareStatus end", 3);
            return new SSDeviceError(65535);
        }
    }

    /**
     * Lock request for the current session with the given function type.
     */
    private SSDeviceError occupiedLockRequest(int actionType, int functionType, String username) {
        this.logger.addLog("", "occupiedLock start", 3);
        int code;
        if (this.irisController != null) {
            code = this.irisController.occupiedLock(actionType, this.sessionId, functionType, username, null);
            this.logger.addLog("", "occupiedLock code = " + code, 3);
            this.logger.addLog("", "occupiedLock end", 3);
            return new SSDeviceError(code);
        } else {
            this.logger.addLog("", "m_IRISDevCtl = null", 3);
            this.logger.addLog("", "occupiedLock end", 3);
            return new SSDeviceError(65535);
        }
    }

    /**
     * Argument order differs from occupiedLock: the function type comes last in the controller
     * call.
     */
    private synchronized SSDeviceError occupiedUnlockRequest(int actionType, int functionType, String username) {
        this.logger.addLog("", "occupiedUnlock start", 3);
        int code;
        if (this.irisController != null) {
            code = this.irisController.occupiedUnlock(actionType, this.sessionId, username, null, functionType);
            this.logger.addLog("", "occupiedUnlock code = " + code, 3);
            this.logger.addLog("", "occupiedUnlock end", 3);
            return new SSDeviceError(code);
        } else {
            this.logger.addLog("", "m_IRISDevCtl = null", 3);
            this.logger.addLog("", "occupiedUnlock end", 3);
            return new SSDeviceError(65535);
        }
    }

    /**
     * Sends the capture command and scan options for the current session.
     */
    private synchronized SSDeviceError sendTaskRequest(int actionType, String username, CaptureCommand capture, ScanOptions options) {
        int code;
        this.logger.addLog("", "sendTask start", 3);
        if (this.irisController != null) {
            code = this.irisController.sendTask(actionType, this.sessionId, username, null, capture, options);
            this.logger.addLog("", "sendTask code = " + code, 3);
            this.logger.addLog("", "sendTask end", 3);
            return new SSDeviceError(code);
        } else {
            this.logger.addLog("", "m_IRISDevCtl = null", 3);
            this.logger.addLog("", "sendTask end", 3);
            return new SSDeviceError(65535);
        }
    }

    /**
     * applicationType 6 and scanMode 3 are passed by every caller in this class.
     */
    private synchronized SSDeviceError startCapturingRequest(int actionType, String username, String pauseState, String readyState, String synchronization, int applicationType, int scanMode, String profileId) {
        this.logger.addLog("", "startCapturing start", 3);
        int code;
        if (this.irisController != null) {
            code = this.irisController.startCapturing(actionType, this.sessionId, username, null, pauseState, readyState, synchronization, applicationType, scanMode, profileId);
            this.logger.addLog("", "startCapturing code = " + code, 3);
            this.logger.addLog("", "startCapturing end", 3);
            return new SSDeviceError(code);
        } else {
            this.logger.addLog("", "m_IRISDevCtl = null", 3);
            this.logger.addLog("", "startCapturing end", 3);
            return new SSDeviceError(65535);
        }
    }

    /**
     * Ends capturing for the current session.
     */
    private synchronized SSDeviceError endCapturingRequest(int actionType, String username) {
        this.logger.addLog("", "endCapturing start", 3);
        int code;
        if (this.irisController != null) {
            code = this.irisController.endCapturing(actionType, this.sessionId, username, null);
            this.logger.addLog("", "endCapturing code = " + code, 3);
            this.logger.addLog("", "endCapturing end", 3);
            return new SSDeviceError(code);
        } else {
            this.logger.addLog("", "m_IRISDevCtl = null", 3);
            this.logger.addLog("", "endCapturing end", 3);
            return new SSDeviceError(65535);
        }
    }

    /**
     * Cancel request for the current session; notificationOnly is passed through as a string.
     */
    private synchronized SSDeviceError cancelCapturingRequest(int actionType, String username, String notificationOnly) {
        this.logger.addLog("", "cancelCapturing start", 3);
        int code;
        if (this.irisController != null) {
            code = this.irisController.cancelCapturing(actionType, this.sessionId, username, null, notificationOnly);
            this.logger.addLog("", "cancelCapturing code = " + code, 3);
            this.logger.addLog("", "cancelCapturing end", 3);
            return new SSDeviceError(code);
        } else {
            this.logger.addLog("", "m_IRISDevCtl = null", 3);
            this.logger.addLog("", "cancelCapturing end", 3);
            return new SSDeviceError(65535);
        }
    }

    /**
     * Takes no action type; the answer reaches onImagesInfoReceived or onScanFailure rather than a
     * queue.
     */
    private synchronized SSDeviceError getImagesInfoRequest(String username, String mode, int imageBlockNum) {
        this.logger.addLog("", "getImagesInfo start", 3);
        int code;
        if (this.irisController != null) {
            // mode is "duplex" or "simplex" and imageBlockNum is the pageCount index.
            code = this.irisController.getImagesInfo(this.sessionId, username, null, mode, imageBlockNum, 0);
            this.logger.addLog("", "getImagesInfo code = " + code, 3);
            this.logger.addLog("", "getImagesInfo end", 3);
            return new SSDeviceError(code);
        } else {
            this.logger.addLog("", "m_IRISDevCtl = null", 3);
            this.logger.addLog("", "getImagesInfo end", 3);
            return new SSDeviceError(65535);
        }
    }

    /**
     * Calls made outside a queue pass actionType -1.
     */
    private synchronized SSDeviceError releaseImageBlocksRequest(int actionType, String username, String accountId, int imageBlockNum, int imagePartNum, int lastImageBlockNum) {
        this.logger.addLog("", "releaseImageBlocks start", 3);
        int code;
        if (this.irisController != null) {
            code = this.irisController.releaseImageBlocks(actionType, this.sessionId, username, accountId, imageBlockNum, imagePartNum, lastImageBlockNum);
            this.logger.addLog("", "releaseImageBlocks code = " + code, 3);
            this.logger.addLog("", "releaseImageBlocks end", 3);
            return new SSDeviceError(code);
        } else {
            this.logger.addLog("", "m_IRISDevCtl = null", 3);
            this.logger.addLog("", "releaseImageBlocks end", 3);
            return new SSDeviceError(65535);
        }
    }

    /**
     * Empty user names are filled in on the caller's profile objects, and the list is copied into
     * a new ProfileList with the same version and flags. A null or empty list is sent unchanged.
     */
    private synchronized SSDeviceError setProfilesRequest(int actionType, String username, int displayFunction, ProfileList profiles) {
        this.logger.addLog("", "setProfiles start", 3);
        int code;
        if (this.irisController != null) {
            // A null or empty list skips the copy and is sent as received.
            if (profiles != null && !profiles.getProfiles().isEmpty()) {
                List<ProfileList.Profile> profilesList = new ArrayList<>();

                // Each profile object is changed in place: a profile without a user name gets the
                // current local ID.
                int i = 0;
                while (true) {
                    if (i >= profiles.getProfiles().size()) {

                        ProfileList updateProfiles = new ProfileList(profiles.getVersion(), profiles.getFlags(), profilesList);
                        // The value 2 and the null account are fixed; displayFunction comes from
                        // the queue.
                        code = this.irisController.setProfiles(actionType, this.sessionId, username, null, displayFunction, 2, null, updateProfiles);
                        this.logger.addLog("", "setProfiles code = " + code, 3);
                        this.logger.addLog("", "setProfiles end", 3);
                        return new SSDeviceError(code);
                    }

                    ProfileList.Profile updateProfile = (ProfileList.Profile) profiles.getProfiles().get(i);
                    if (TextUtils.isEmpty(updateProfile.getUserName())) {
                        updateProfile.setUserName(username);
                    }
                    profilesList.add(updateProfile);
                    ++i;
                }
            }


            // Reached only for a null or empty profile list.
            code = this.irisController.setProfiles(actionType, this.sessionId, username, null, displayFunction, 2, null, profiles);
            this.logger.addLog("", "setProfiles code = " + code, 3);
            this.logger.addLog("", "setProfiles end", 3);
            return new SSDeviceError(code);
        } else {
            this.logger.addLog("", "m_IRISDevCtl = null", 3);
            this.logger.addLog("", "setProfiles end", 3);
            return new SSDeviceError(65535);
        }
    }


    /**
     * The caller chooses the error code (for example 61442, 85, 61456, 65535) and the scan
     * counter, -1 outside queues.
     */
    private synchronized SSDeviceError notifyCapturingRequest(int actionType, String username, int errorCode, int scanCounter) {
        this.logger.addLog("", "notifyCapturing start", 3);
        int code;
        if (this.irisController != null) {
            code = this.irisController.notifyCapturing(actionType, this.sessionId, username, null, errorCode, scanCounter);
            this.logger.addLog("", "notifyCapturing code = " + code, 3);
            this.logger.addLog("", "notifyCapturing end", 3);
            return new SSDeviceError(code);
        } else {
            this.logger.addLog("", "m_IRISDevCtl = null", 3);
            this.logger.addLog("", "notifyCapturing end", 3);
            return new SSDeviceError(65535);
        }
    }

    /**
     * Local MAC, IPv4 and IPv6 addresses of this device with fixed port 55265.
     */
    private AddressInfo buildConnectorAddress() {
        return new AddressInfo(DeviceUtils.getMacAddress2(appContext), DeviceUtils.getIpv4Address(), DeviceUtils.getIpv6Address(), 55265);
    }

    /**
     * Returns the cached connector when present, otherwise builds a new one that the caller stores
     * in connectorCache.
     */
    private ApplicationInfo buildConnector() {
        if (connectorCache != null) {
            return connectorCache;
        }
        String deviceName = DeviceUtils.getLocalId(appContext);
        LocalStatus iconInfo = new LocalStatus(null, new AppearanceInfo("#0099CC", 13));
        // Unlike saveLocation in the profile builders, this name is not cut to 40 characters.
        String connectorName = Build.MANUFACTURER + " - " + Build.MODEL;
        AddressInfo addressInfo = buildConnectorAddress();
        return new ApplicationInfo(0, deviceName, null, iconInfo, 2, 6, "ScanSnap", 1, 0, connectorName, null, null, addressInfo);
    }

    /**
     * Fixed option set; two of the seven options are null.
     */
    private ScanOptions buildSendTaskConfig() {
        return new ScanOptions("enable", "enable", "enable", "enable", null, null, "enable");
    }

    /**
     * Builds a one-profile list for the setProfile step and replaces profileId with a new random
     * ID on every call.
     */
    private ProfileList buildDefaultProfiles() {
        List<ProfileList.Profile> profiles = new ArrayList<>();
        String deviceName = DeviceUtils.getLocalId(appContext);
        // UUID.toString is 36 characters; removing the 4 dashes leaves 32 lowercase hex digits.
        profileId = UUID.randomUUID().toString().replace("-", "").toLowerCase();
        String profileName = loadPreference(appContext, PREFERENCES_KEY_PROFILE_NAME);
        if (TextUtils.isEmpty(profileName)) {
            profileName = defaultProfileName;
        }
        // A stored name of only control characters ends up as the default name.
        profileName = DeviceUtils.stripControlChars(profileName);
        if (TextUtils.isEmpty(profileName)) {
            profileName = "Scan to the mobile device";
        } else {
            byte[] byteArray = profileName.getBytes(StandardCharsets.UTF_8);
            profileName = new String(byteArray);
            if (profileName.length() > 32) {
                profileName = profileName.substring(0, 32);
            }
        }

        String description = loadPreference(appContext, PREFERENCES_KEY_PROFILE_DESC);
        if (TextUtils.isEmpty(description)) {
            description = defaultProfileDescription;
        } else {
            // The description is cut to 256 characters before the UTF-8 round trip, the reverse
            // order of buildProfile.
            if (description.length() > 256) {
                description = description.substring(0, 256);
            }
        }
        byte[] b = description.getBytes(StandardCharsets.UTF_8);
        description = new String(b);

        int profRevision = 0;
        String themeColorHex = "#0099CC";
        int shortCutIconId = 95;
        int classificationType = 5;
        boolean useDefault = true;
        int profType = 0;
        int scanLimit = 0;

        String saveLocation = Build.MANUFACTURER + " - " + Build.MODEL;
        if (!TextUtils.isEmpty(saveLocation) && saveLocation.length() > 40) {
            saveLocation = saveLocation.substring(0, 40);
        }

        ArrayList<String> imageTypes = new ArrayList<>();
        imageTypes.add("auto");
        imageTypes.add("color");
        imageTypes.add("gray");
        imageTypes.add("monochrome");

        ArrayList<String> sides = new ArrayList<>();
        sides.add("both");
        sides.add("single");

        ArrayList<String> qualities = new ArrayList<>();
        qualities.add("auto");
        qualities.add("normal");
        qualities.add("fine");
        qualities.add("superfine");
        // This quality list also contains "excellent", which buildProfile's list does not.
        qualities.add("excellent");


        ArrayList<String> formats = new ArrayList<>();
        formats.add("classified");
        formats.add("pdf");
        formats.add("jpeg");

        ArrayList<String> pauses = new ArrayList<>();
        pauses.add("normal");
        pauses.add("continuous");
        pauses.add("manual");

        ArrayList<String> pdfFileSplitChoices = new ArrayList<>();
        pdfFileSplitChoices.add("0");
        pdfFileSplitChoices.add("s_1");

        List<Boolean> manualCombineChoices = Collections.singletonList(Boolean.FALSE);
        // the scan settings built here are not attached to the default profile
        new ProfileList.Profile.ScanSettings(
                "auto",
                imageTypes,
                0,
                "both",
                sides,
                "auto",
                qualities,
                "pdf",
                formats,
                false,
                "normal",
                pauses,
                0,
                true,
                3,
                15,
                1,
                2,
                0,
                0,
                0,
                0,
                new ProfileList.Profile.ScanSettings.FileNameRule(1, null, 1),
                "0",
                pdfFileSplitChoices,
                false,
                manualCombineChoices,
                false);
        // The ScanSettings argument is null, so the profile is sent without scan settings.
        ProfileList.Profile profile = new ProfileList.Profile(deviceName, profileId, profileName, description, saveLocation, profRevision, themeColorHex, shortCutIconId, classificationType, useDefault, profType, scanLimit, null, null);

        profiles.add(profile);

        // Version 10 and flags 1 are copied unchanged by setProfilesRequest.
        int version = 10;
        int flags = 1;
        return new ProfileList(version, flags, profiles);
    }

    // { HELPERS
    private static synchronized void savePreference(Context context, String key, String value) {
        // apply() writes to disk in the background, but loadPreference in the same process sees
        // the new value at once, since SharedPreferences updates its in-memory copy immediately.
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(key, value).apply();
    }

    private static synchronized String loadPreference(Context context, String key) {
        // An empty key returns null without reading the file.
        if (TextUtils.isEmpty(key)) {
            return null;
        }
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
        String defaultValue = null;
        return preferences.getString(key, defaultValue);
    }
    // }} HELPERS

    private void onFunctionSuccess(int actionType, Bundle data) {
        // Extras are read from the queue before its key is removed below, because later handling
        // such as device info needs them.
        Bundle extras = data;
        if (extras == null) {
            CommandQueue queue = (CommandQueue) this.pendingActions.get(String.valueOf(actionType));
            if (queue != null) {
                extras = queue.getExtras();
            }
        }

        // Removing the key lets the same public call be made again.
        pendingActions.remove(String.valueOf(actionType));
        switch (actionType) {
            // Connect finished: status 4099, broadcast, registration with the manager, then
            // keep-alive, trigger listening and the auto-disconnect timer.
            case 1: {
                Log.d("", "FUNCTION_TYPE_CONNECT functionSuccess");
                logger.addLog("", "FUNCTION_TYPE_CONNECT functionSuccess", 3);
                updateScanStatus(4099);
                Intent showIntent = new Intent("com.velralio.pfu.mobile.device.notify.PfuDeviceDidConnect.msg");
                broadcastManager.sendBroadcast(showIntent);
                PFUSSDeviceManager.getInstance().m_connectedDevice = this;
                PFUDeviceError keepAliveError;
                // A keep-alive start error is only logged; the connection still counts as made.
                if ((keepAliveError = this.startKeepAlive()).getErrorCode() != 0) {
                    logger.addLog("", "startKeepAlive error " + keepAliveError.getErrorCode(), 3);
                }
                DeviceTriggerManager.getInstance(appContext).startListening();
                this.irisController.startAutoDisconnectTimer();

                break;
            }

            case 13: {

                logger.addLog("", "FUNCTION_TYPE_GET_DEVICE_INFO functionSuccess", 3);

                // Broadcast once for every device-info success, with data only when scanInfo
                // allows it.
                Intent iDeviceInfo = new Intent("com.velralio.pfu.mobile.device.notify.SSDeviceInfoDidReceive.msg");
                if (extras != null) {
                    // Device info data is attached only when scanInfo has a config or options;
                    // otherwise the broadcast carries no data. The Wi-Fi strength is 0 without a
                    // value in scanResult, and a missing firmware version becomes "0".
                    if (scanInfo != null) {
                        ScannerDeviceInfo deviceInfo;
                        // Page and roller counts and battery save mode come from the config; Wi-Fi
                        // strength only from scanResult.
                        if (scanInfo.getConfig() != null) {
                            if (scanResult != null && scanResult.getNetwork() != null && scanResult.getNetwork().getWlan() != null && scanResult.getNetwork().getWlan().getStatus() != null) {
                                int totalScanPageCount = this.scanInfo.getConfig().getEep().getCount().getTotal();
                                int rollerCount = this.scanInfo.getConfig().getEep().getCount().getBrakeRoller();
                                int wifiStrength = scanResult.getNetwork().getWlan().getStatus().getValue();
                                String firmwareVersion;
                                if (scanInfo.getConfig().getFirmVersion() == null) {
                                    firmwareVersion = "0";
                                } else {
                                    firmwareVersion = scanInfo.getConfig().getFirmVersion().getMainVersion();
                                }
                                deviceInfo = new ScannerDeviceInfo(totalScanPageCount, rollerCount, wifiStrength, firmwareVersion, scanInfo.getConfig().getEep().getBatterySaveMode());
                            } else {
                                int totalScanPageCount = this.scanInfo.getConfig().getEep().getCount().getTotal();
                                int rollerCount = this.scanInfo.getConfig().getEep().getCount().getBrakeRoller();
                                int wifiStrength = 0;
                                String firmwareVersion;
                                if (scanInfo.getConfig().getFirmVersion() == null) {
                                    firmwareVersion = "0";
                                } else {
                                    firmwareVersion = scanInfo.getConfig().getFirmVersion().getMainVersion();
                                }
                                deviceInfo = new ScannerDeviceInfo(totalScanPageCount, rollerCount, wifiStrength, firmwareVersion, scanInfo.getConfig().getEep().getBatterySaveMode());
                            }
                            iDeviceInfo.putExtra("com.velralio.pfu.mobile.device.notify.SSDeviceInfo.data", deviceInfo);

                            Log.d("", "端口号：" + scanInfo.getConfig().getSystem().getNotificationPort());
                        } else if (scanInfo.getOptions() != null) {

                            // Without a config but with options, an all-zero info object with
                            // firmware "0" is attached.
                            iDeviceInfo.putExtra("com.velralio.pfu.mobile.device.notify.SSDeviceInfo.data", new ScannerDeviceInfo(0, 0, 0, "0", 0));
                        }
                    }
                }
                broadcastManager.sendBroadcast(iDeviceInfo);
                break;
            }
            // Capture started: status 40961, errors cleared, keep-alive stopped and the first
            // image requested.
            case 5: {
                Log.d("", "FUNCTION_TYPE_START_SCAN functionSuccess");
                logger.addLog("", "FUNCTION_TYPE_START_SCAN functionSuccess", 3);
                this.updateScanStatus(40961);
                // pageCount advances only for a restarted capture, so a first capture asks for
                // index 1 and a duplex restart after one page asks for 3.
                if (this.capturing) {
                    if (this.profile.getScanSettings().getScanningSide().equals("both")) {
                        this.pageCount += 2;
                    } else {
                        this.pageCount += 1;
                    }
                }

                this.lastErrorCode = 0;
                this.capturing = true;
                this.stopRequested = false;
                // Keep-alive is stopped while images are being requested.
                this.stopKeepAlive();
                this.requestImagesInfo();
                // requestImagesInfo starts the auto-disconnect timer, so stopping it afterwards,
                // not before, leaves it off during capture.
                this.irisController.stopAutoDisconnectTimer();
                break;

            }
            case 2: {
                Log.d("", "FUNCTION_TYPE_DISCONNECT functionSuccess");
                logger.addLog("", "FUNCTION_TYPE_DISCONNECT functionSuccess", 3);
                this.disconnectInternal();
                break;
            }
            // Returns the status to 4099 after the scanner confirmed the end steps.
            case 4: {
                Log.d("", "FUNCTION_TYPE_END_SCAN_SESSION functionSuccess");
                logger.addLog("", "FUNCTION_TYPE_END_SCAN_SESSION functionSuccess", 3);
                this.updateScanStatus(4099);
                break;
            }
            // The flag is consumed when the next page result or page download arrives.
            case 8:
                Log.d("", "FUNCTION_TYPE_CANCEL_SCAN functionSuccess");
                logger.addLog("", "FUNCTION_TYPE_CANCEL_SCAN functionSuccess", 3);
                this.stopRequested = true;
                break;

            // A successful keep-alive restarts the failure count used by onFunctionFailure.
            case 11:
                this.keepAliveFailures = 0;
                break;
            default:
                break;
        }
    }

    /**
     * Tears down local connection state: stops keep-alive, sets 4097, broadcasts the disconnect,
     * clears the session, stops timers, polling and trigger listening, and closes an open scan
     * session.
     */
    private void disconnectInternal() {

        // Acts only at connection status 4099 or 4098; at 4100 or 4097 it does nothing.
        if ((this.getConnectionStatus().getStatus() == 4099)
                || (this.getConnectionStatus().getStatus() == 4098)) {
            PFUDeviceError error = this.stopKeepAlive();
            if (error.getErrorCode() != 0) {
                logger.addLog("", "stopKeepAlive error " + error.getErrorCode(), 3);
            }
            // Set before finishScanSession, which then sees connection status 4097 and does not
            // restart keep-alive or the timer.
            this.updateScanStatus(4097);
            Intent stopIntent = new Intent("com.velralio.pfu.mobile.device.notify.PfuDeviceDidDisconnect.msg");
            broadcastManager.sendBroadcast(stopIntent);
            // The controller calls below still reference the controller object, not the session
            // ID.
            sessionId = null;
            irisController.stopAutoDisconnectTimer();
            irisController.stopPauseStatusPolling();
            DeviceTriggerManager.getInstance(appContext).stopListening();
            // Closing the session here also builds any combined PDF from the pages received so
            // far.
            if (this.scanSessionActive) {
                finishScanSession();
            }
            PFUSSDeviceManager.getInstance().m_connectedDevice = null;
        }
    }

    // Downloads the page images on a worker thread and decides how scanning continues.
    private void handleScanResult(ScanPageResult result) {


        // The thread takes no lock of its own; synchronized helpers it calls, such as
        // updateScanStatus and releaseImageBlocksRequest, lock only for their own duration.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Rechecked on the worker because the session can end between scheduling and
                // running.
                if (result == null || !scanSessionActive || profile == null) {
                    return;
                }
                int errorCode = 0;
                int multifeedPause = 0;
                String fileFront = null;
                String fileBack = null;
                boolean isFrontOk = false;
                boolean isBackOk = false;

                // Set again from the same result so the next-page decision below sees it.
                stopKeyPressed = result.isStopPressed();

                // Monochrome pages are saved as .tif and all other color modes as .jpg.
                String extension;
                if (profile.getScanSettings().getColorMode().equals("monochrome")) {
                    extension = ".tif";
                } else {
                    extension = ".jpg";
                }

                // PDF pages go into a .temp subfolder, which finishScanSession deletes after
                // makePdf.
                String path;
                if (Objects.equals(profile.getScanSettings().getFileFormat(), "pdf")) {
                    path = saveFolderPath + File.separator + ".temp";
                } else {
                    path = saveFolderPath;
                }

                // Blank sides are not downloaded and do not count as saved images.
                if (result.hasFront() && !result.isFrontBlank()) {
                    if (irisController.checkSaveFolder(saveFolderPath)) {
                        IrisDeviceController.IrisResult file = irisController.downloadImage(sessionId,
                                DeviceUtils.getLocalId(appContext),
                                result.getImageBlockNum(),
                                path,
                                sessionIndex,
                                sessionTimestamp,
                                extension,
                                makeSdkName());
                        // Success needs code 0 and a non-empty path; code 1 maps to error 8, any
                        // other failure to 10, and a failed folder check to 6.
                        if (file.code == 0 && !TextUtils.isEmpty(file.path)) {
                            fileFront = file.path;
                            isFrontOk = !TextUtils.isEmpty(fileFront);

                            if (isFrontOk) {
                                savedImageCount++;
                                Log.d("", "frontPath : " + fileFront);
                            }
                        } else {
                            if (file.code == 1) {
                                errorCode = 8;
                            } else {
                                errorCode = 10;
                            }
                        }
                    } else {
                        errorCode = 6;
                    }
                }

                // The back is skipped after a front error, so a page reports at most one download
                // error.
                if (errorCode == 0 && result.hasBack() && !result.isBackBlank()) {
                    if (irisController.checkSaveFolder(saveFolderPath)) {
                        IrisDeviceController.IrisResult file;
                        // With a front the back uses the next block: a duplex page at block 7
                        // downloads front 7 and back 8; a back-only page uses block 7.
                        if (result.hasFront()) {
                            file = irisController.downloadImage(sessionId,
                                    DeviceUtils.getLocalId(appContext),
                                    result.getImageBlockNum() + 1,
                                    path,
                                    sessionIndex,
                                    sessionTimestamp,
                                    extension,
                                    makeSdkName());
                        } else {
                            file = irisController.downloadImage(sessionId,
                                    DeviceUtils.getLocalId(appContext),
                                    result.getImageBlockNum(),
                                    path,
                                    sessionIndex,
                                    sessionTimestamp,
                                    extension,
                                    makeSdkName());
                        }
                        if (file.code == 0 && !TextUtils.isEmpty(file.path)) {
                            fileBack = file.path;
                            isBackOk = !TextUtils.isEmpty(fileBack);
                            if (isBackOk) {
                                savedImageCount++;
                                Log.d("", "backPath : " + fileBack);
                            }
                        } else {
                            if (file.code == 1) {
                                errorCode = 8;
                            } else {
                                errorCode = 10;
                            }
                        }
                    } else {
                        errorCode = 6;
                    }
                }

                // Counted even when the download failed, as long as a side was not blank.
                if ((result.hasBack() && !result.isBackBlank()) || (result.hasFront() && !result.isFrontBlank())) {
                    imageBlockCount++;
                }


                // If the session ended meanwhile or a manual-feed scan was cancelled, the
                // downloaded files are deleted and no page is reported.
                if (!scanSessionActive || (profile.getScanSettings().getFeedMode().equals("manual") && stopRequested)) {
                    if (!TextUtils.isEmpty(fileFront)) {
                        File file = new File(fileFront);
                        if (file.exists()) {
                            if (file.delete()) {
                                Log.d("", "扫描结束后下载的文件删除成功");
                            }
                        }
                    }
                    if (!TextUtils.isEmpty(fileBack)) {
                        File file = new File(fileBack);
                        if (file.exists()) {
                            if (file.delete()) {
                                Log.d("", "扫描结束后下载的文件删除成功");
                            }
                        }
                    }
                    // In the manual-feed cancel case the scan is also put into the stopped state
                    // with polling.
                    if (profile != null && profile.getScanSettings().getFeedMode().equals("manual") && stopRequested) {
                        updateScanStatus(40964);
                        pollWhilePaused();
                        broadcastManager.sendBroadcast(new Intent("com.velralio.pfu.mobile.device.notify.SSDeviceDidPressStopButton.msg"));
                    }
                    return;
                }


                // Paths are null for sides that were blank, missing or failed to download.
                SSDevicePageInfo pageInfo = new SSDevicePageInfo(result.getImageBlockNum(), fileFront, fileBack, result.isFrontBlank(), result.isBackBlank());
                Intent pageIntent = new Intent("com.velralio.pfu.mobile.device.notify.SSDeviceDidScanPage.msg");
                pageIntent.putExtra("com.velralio.pfu.mobile.device.notify.SSDeviceDidScanPage.data", pageInfo);
                broadcastManager.sendBroadcast(pageIntent);


                // A multifeed pauses the scan only outside manual feed, as multifeedPause records.
                if (result.isMultifeed() && !profile.getScanSettings().getFeedMode().equals("manual")) {
                    multifeedPause = 1;
                }


                // Blocks are released on the scanner after the page broadcast, even when a
                // download failed.
                if (result.hasFront() && result.hasBack()) {
                    PFUDeviceError removeError = releaseImageBlocksRequest(-1, DeviceUtils.getLocalId(appContext), null, result.getImageBlockNum(), 0, result.getImageBlockNum() + 1);
                    if (removeError.getErrorCode() != 0) {
                        Log.d("", "delete ScanSnap image Front Back file error");
                        logger.addLog("", "delete ScanSnap image Front Back file error", 3);
                    }
                } else {
                    if (result.hasFront()) {
                        PFUDeviceError removeError = releaseImageBlocksRequest(-1, DeviceUtils.getLocalId(appContext), null, result.getImageBlockNum(), 0, 0);
                        if (removeError.getErrorCode() != 0) {
                            Log.d("", "delete ScanSnap image Front file error");
                            logger.addLog("", "delete ScanSnap image Front file error", 3);
                        }
                    }
                    if (result.hasBack()) {
                        PFUDeviceError removeError = releaseImageBlocksRequest(-1, DeviceUtils.getLocalId(appContext), null, result.getImageBlockNum() + 1, 0, 0);
                        if (removeError.getErrorCode() != 0) {
                            Log.d("", "delete ScanSnap image Back file error");
                            logger.addLog("", "delete ScanSnap image Back file error", 3);
                        }
                    }
                }

                // A download error ends the scan; with PDF combining the previous page is still
                // added and this page becomes the held one.
                if (errorCode != 0) {
                    sendError(errorCode, true, false);
                    if ((result.hasFront() || result.hasBack()) && profile != null
                            && Objects.equals(profile.getScanSettings().getFileFormat(), "pdf")
                            && profile.getCombineMode() == 1) {
                        // lastPageInfo is passed and then replaced, so each call adds the page
                        // before this one.
                        int addPdfResult = addPdfPage(lastPageInfo);
                        lastPageInfo = pageInfo;
                        if (addPdfResult != 0 && addPdfResult != 1) {
                            lastPageInfo = null;
                        }
                    }
                } else if (stopRequested) {
                    // A cancel with nothing saved is error 12; otherwise the held PDF page is
                    // added and the scan is reported finished at 40964.
                    if (savedImageCount == 0) {
                        sendError(12, true, false);
                    } else if (profile != null && Objects.equals(profile.getScanSettings().getFileFormat(), "pdf")
                            && profile.getCombineMode() == 1) {
                        int addPdfResult = addPdfPage(lastPageInfo);
                        lastPageInfo = pageInfo;
                        // 0 and 1 count as success; -18 is reported as error 7 and any other
                        // failure as 10.
                        if (addPdfResult != 0 && addPdfResult != 1) {
                            lastPageInfo = null;
                            if (addPdfResult == -18) {
                                sendError(7, true, false);
                            } else {
                                sendError(10, true, false);
                            }
                        } else {
                            updateScanStatus(40964);
                            broadcastManager.sendBroadcast(new Intent("com.velralio.pfu.mobile.device.notify.SSDeviceDidFinishScan.msg"));
                        }
                    } else {
                        updateScanStatus(40964);
                        broadcastManager.sendBroadcast(new Intent("com.velralio.pfu.mobile.device.notify.SSDeviceDidFinishScan.msg"));
                    }
                } else {
                    // The previous page goes into the PDF, and this one is held, before the scan
                    // is reported finished: an endScanSession answering that report adds the
                    // held page and closes the PDF.
                    boolean combinePdf = profile != null && Objects.equals(profile.getScanSettings().getFileFormat(), "pdf")
                            && profile.getCombineMode() == 1;
                    // The PDF result is checked further below, after the last-page handling.
                    int addPdfError = 0;
                    if (combinePdf) {
                        addPdfError = addPdfPage(lastPageInfo);
                        lastPageInfo = pageInfo;
                    }
                    // A last page without a multifeed ends the scan: normal feed returns to 4099,
                    // other feed modes go to 40964 and poll for the next button press.
                    if (result.isLastPage() && multifeedPause == 0) {
                        if (savedImageCount == 0) {
                            sendError(12, true, false);
                        } else if (profile != null && profile.getScanSettings().getFeedMode().equals("normal")) {
                            // Normal feed finishes with status 4099 and no pause polling.
                            updateScanStatus(4099);
                            broadcastManager.sendBroadcast(new Intent("com.velralio.pfu.mobile.device.notify.SSDeviceDidFinishScan.msg"));
                        } else {
                            Log.d("", "继续扫描模式，这个处理方式未定");
                            updateScanStatus(40964);
                            broadcastManager.sendBroadcast(new Intent("com.velralio.pfu.mobile.device.notify.SSDeviceDidFinishScan.msg"));
                            pollWhilePaused();
                        }
                    } else {
                        Log.d("", "扫描未结束");
                    }

                    // With PDF combining, a multifeed pause comes first, then a PDF error, then a
                    // next-page request unless this was the last page.
                    if (combinePdf) {
                        if (multifeedPause != 0) {
                            pauseSendMultiFeed();
                        } else if (addPdfError != 0 && addPdfError != 1) {
                            // A failed add drops the held page so finishScanSession does not add
                            // it again.
                            lastPageInfo = null;
                            if (addPdfError == -18) {
                                sendError(7, true, false);
                            } else {
                                sendError(10, true, false);
                            }
                        } else if (!result.isLastPage()) {
                            // Unlike the non-PDF branch below, this request does not check
                            // stopKeyPressed.
                            requestNextPage();
                        }
                    } else if (multifeedPause != 0) {
                        // a multifeed pauses on the last page too, as for PDF above
                        pauseSendMultiFeed();
                    } else if (!result.isLastPage() && !stopKeyPressed) {
                        // The next page is requested only when this one is neither the last page
                        // nor stopped by the stop key.
                        requestNextPage();
                    } else {
                        Log.d("", "扫描结束");
                    }
                }
            }
        }).start();
    }


    /**
     * Adds the given page to the PDF when a page is held; returns 0 when lastPageInfo is null, so
     * the first page of a session adds nothing.
     */
    private int addPdfPage(SSDevicePageInfo pageInfo) {
        if (lastPageInfo == null) {
            return 0;
        }
        int addPdfResult = 0;
        // For non-PDF profiles nothing is added and 0 is returned.
        if (Objects.equals(profile.getScanSettings().getFileFormat(), "pdf")) {
            addPdfResult = irisController.addPdfImage(saveFolderPath,
                    sessionIndex,
                    sessionTimestamp,
                    pageInfo);
        }
        // 0 and 1 are both success results.
        if (addPdfResult != 0 && addPdfResult != 1) {
            Log.e("", "pdfImage add image error code :" + addPdfResult);
        }
        return addPdfResult;
    }

    /**
     * Acts only while paused on a multifeed (40962) with multifeed detection set in the status
     * flags.
     */
    private void updateMultifeedState(DeviceStatus statusFlags) {
        if ((getScanStatus().getStatus() == 40962) && statusFlags.isMultifeedDetection()) {
            Log.d("", "multi feed detection status.");
            // When the multifeed image is not to be kept, readyForNextPage becomes false, which
            // lets removeMultifeedPageIx discard it.
            if (statusFlags.isSaveMultifeedImage()) {
                Log.d("", "Save the image of the paper on which multifeed occurs： true");
                readyForNextPage = true;
            } else {
                Log.d("", "Save the image of the paper on which multifeed occurs： false");
                readyForNextPage = false;
            }
            // When the flags say detection is invalidated, multifeed checking is turned off for
            // the restarted scan.
            if (statusFlags.isMultifeedDetectionInvalidated()) {
                Log.d("", "Invalidate multifeed detection when restart scanning : false");
                multiFeedCheck = false;
            } else {
                Log.d("", "Invalidate multifeed detection when restart scanning : true");
                multiFeedCheck = true;
            }
        }
    }

    /**
     * Puts the scan into the error state, optionally rolls back pageCount and notifies the
     * scanner, then broadcasts the error with the given code.
     */
    private void sendError(int code, boolean deleteOnly, boolean updateProgress) {
        // Set even for code 0, so the status goes to 40963 in both branches.
        updateScanStatus(40963);

        // updateProgress rolls back the page just requested: 2 for duplex, 1 for simplex.
        if (profile != null && updateProgress) {
            if (profile.getScanSettings().getScanningSide().equals("both")) {
                pageCount = pageCount - 2;
            } else {
                pageCount = pageCount - 1;
            }
        }

        if (code != 0) {
            Log.d("", "sendError error code == " + code);
            // deleteOnly sends a notifyCapturing with 61442 and counter -1 for codes 6, 7, 9, 10,
            // 12, 256 and 257; other codes send nothing.
            if (deleteOnly) {
                switch (code) {
                    case 6:
                    case 7:
                    case 10:
                    case 256:
                    case 257:
                        notifyCapturingRequest(-1, DeviceUtils.getLocalId(appContext), 61442, -1);
                        break;
                    case 9:
                        notifyCapturingRequest(-1, DeviceUtils.getLocalId(appContext), 61442, -1);
                        break;
                    case 12:
                        notifyCapturingRequest(-1, DeviceUtils.getLocalId(appContext), 61442, -1);
                        break;
                    default:
                        break;
                }
            }
            // Remembered so onScanPauseStatus can react to codes 15 and 3.
            lastErrorCode = code;
            // The status is already 40963, so polling starts when the session is open.
            pollWhilePaused();
            // Keep-alive is stopped while the scan waits in the error state.
            stopKeepAlive();
            Intent intent = new Intent("com.velralio.pfu.mobile.device.notify.SSDeviceDidErrorDuringScan.msg");
            intent.putExtra("com.velralio.pfu.mobile.device.notify.SSDeviceDidErrorDuringScan.data", new SSDeviceScanningError(code));
            broadcastManager.sendBroadcast(intent);
        } else {
            // Code 0 only broadcasts, without recording, polling or stopping keep-alive.
            Log.d("", "sendError error code == 0");
            Intent intent = new Intent("com.velralio.pfu.mobile.device.notify.SSDeviceDidErrorDuringScan.msg");
            intent.putExtra("com.velralio.pfu.mobile.device.notify.SSDeviceDidErrorDuringScan.data", new SSDeviceScanningError(code));
            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Sets 40962 first so pollWhilePaused, which only acts in the pause states, starts polling,
     * then tells the scanner with code 85 and broadcasts the pause.
     */
    private void pauseSendMultiFeed() {
        updateScanStatus(40962);
        // The result is only logged; the pause goes on even if the request fails.
        PFUDeviceError deviceError = notifyCapturingRequest(-1, DeviceUtils.getLocalId(appContext), 85, -1);
        if (deviceError.getErrorCode() == 0) {
            Log.d("", "sendMultiFeed");
        }
        pollWhilePaused();
        Intent intent = new Intent("com.velralio.pfu.mobile.device.notify.SSDeviceDidPauseForMultifeed.msg");
        broadcastManager.sendBroadcast(intent);
    }


    /**
     * Discards the held multifeed page only when it was marked not to be kept (readyForNextPage
     * false); otherwise returns 40964.
     */
    private SSDeviceError removeMultifeedPageIx() {
        if (getScanStatus().getStatus() == 4100
                || getScanStatus().getStatus() == 4097
                || getScanStatus().getStatus() == 4098) {
            logger.addLog("", "err : SSDEVICEERR_DEVICE_NOT_CONNECTED", 1);
            logger.addLog("", "Method : End", 2);
            return new SSDeviceError(40963);
        }

        if (getScanStatus().getStatus() != 40962) {
            logger.addLog("", "err : SSDEVICEERR_SEQUENCE_ERR", 1);
            logger.addLog("", "Method : End", 2);
            return new SSDeviceError(40964);
        }

        if (!readyForNextPage) {
            readyForNextPage = true;
            if (profile == null) {
                return new SSDeviceError(40964);
            }

            // The page's images were already counted as saved: a duplex page deducts 2, simplex 1.
            if (profile.getScanSettings().getScanningSide().equals("both")) {
                savedImageCount -= 2;
            } else {
                savedImageCount -= 1;
            }
            // Dropping the held page keeps the multifeed page out of the combined PDF.
            lastPageInfo = null;
            return new SSDeviceError(0);
        }
        return new SSDeviceError(40964);
    }

    /**
     * Closes the local scan session: removes a pending multifeed page, completes any combined PDF,
     * resets the session fields, and restarts keep-alive and the timer when still connected.
     */
    private void finishScanSession() {
        // A pending multifeed page is handled first so it does not end up in the PDF.
        if (getScanStatus().getStatus() == 40962) {
            removeMultifeedPageIx();
        }
        if (!readyForNextPage) {
            readyForNextPage = true;
        }
        // PDF output is built only with a profile, since the profile's format and combine mode
        // decide it.
        if (irisController != null && (profile != null) && Objects.equals(profile.getScanSettings().getFileFormat(), "pdf")) {
            if (profile.getCombineMode() == 1) {
                // The held last page is added here because no later page will add it.
                if (lastPageInfo != null) {
                    addPdfPage(lastPageInfo);
                }
                // The PDF name comes from makeSdkName, which reads profile, so profile must still
                // be set here.
                irisController.makePdf(makeSdkName());

                // An empty path, a missing file or a zero-length file each broadcast the finish
                // without a path; a zero-length file is deleted first.
                if (TextUtils.isEmpty(irisController.pdfPath)) {
                    LocalBroadcastManager.getInstance(appContext).sendBroadcast(new Intent("com.velralio.pfu.mobile.device.notify.SSDeviceDidFinishMakePDF.msg"));
                } else {
                    File pdfFile = new File(irisController.pdfPath);
                    if (pdfFile.exists()) {
                        if (pdfFile.length() > 0) {
                            LocalBroadcastManager.getInstance(appContext).sendBroadcast(new Intent("com.velralio.pfu.mobile.device.notify.SSDeviceDidFinishMakePDF.msg").putExtra("com.velralio.pfu.mobile.device.notify.SSDeviceDidFinishMakPdf.data", irisController.pdfPath));
                        } else {
                            if (pdfFile.delete()) {
                                Log.d("", "pdf size == 0, pdf delete success");
                                logger.addLog("", "pdf size == 0, pdf delete success", 2);
                            }
                            LocalBroadcastManager.getInstance(appContext).sendBroadcast(new Intent("com.velralio.pfu.mobile.device.notify.SSDeviceDidFinishMakePDF.msg"));
                        }
                    } else {
                        LocalBroadcastManager.getInstance(appContext).sendBroadcast(new Intent("com.velralio.pfu.mobile.device.notify.SSDeviceDidFinishMakePDF.msg"));
                    }
                }
                // The controller's PDF state is cleared after each session.
                irisController.clearPdf();

                // The .temp folder of downloaded page images is deleted after the PDF is built.
                if (Objects.equals(profile.getScanSettings().getFileFormat(), "pdf")) {
                    String path = saveFolderPath + File.separator + ".temp";
                    DeviceUtils.deleteRecursively(new File(path));
                }
            } else {
                LocalBroadcastManager.getInstance(appContext).sendBroadcast(new Intent("com.velralio.pfu.mobile.device.notify.SSDeviceDidFinishMakePDF.msg"));
            }
        }

        // Cleared after the PDF work, which still needed profile and the held page.
        scanSessionActive = false;
        capturing = false;
        stopRequested = false;
        readyForNextPage = true;
        profile = null;
        longPressPending = false;

        // Keep-alive and the auto-disconnect timer resume only while the connection status is
        // 4099.
        if (this.getConnectionStatus().getStatus() == 4099) {
            this.startKeepAlive();
        }

        if (irisController != null) {
            if (this.getConnectionStatus().getStatus() == 4099) {
                irisController.startAutoDisconnectTimer();
            }
            // Pause polling stops even when the device is no longer connected.
            irisController.stopPauseStatusPolling();
        }
    }

    /**
     * Builds the name passed to image downloads and makePdf: a prefix chosen by e-Document mode 2,
     * " #", then the product ID's text after "scansnap" with x turned into X.
     */
    private String makeSdkName() {
        StringBuilder sdkName = new StringBuilder();
        if (profile.getScanSettings().getEDocMode() == 2) {
            sdkName.append("PFU ScanSnap SDK for Android Quality for e-Scan");
        } else {
            sdkName.append("PFU ScanSnap SDK for Android");
        }

        sdkName.append(" #");
        String productName = this.getProductID();
        // indexOf is case-sensitive; for the lowercase ID "scansnap ix9" the text after the
        // 8-character word is " ix9", giving "iX9".
        String model = productName.substring(productName.indexOf("scansnap") + 8);
        sdkName.append(model.trim().replace("x", "X"));
        return sdkName.toString();
    }

    /**
     * Starts the controller's pause polling only in 40962–40964 with an open session; the status
     * replies come back through onScanPauseStatus.
     */
    synchronized void pollWhilePaused() {
        if ((this.getScanStatus().getStatus() == 40964
                || this.getScanStatus().getStatus() == 40963
                || this.getScanStatus().getStatus() == 40962) && this.scanSessionActive) {
            this.irisController.startPauseStatusPolling(this.sessionId, DeviceUtils.getLocalId(appContext));
        }
    }


    /**
     * Advances pageCount by 2 for duplex or 1 for simplex, then asks for that image.
     */
    synchronized void requestNextPage() {
        if (profile.getScanSettings().getScanningSide().equals("both")) {
            this.pageCount += 2;
        } else {
            this.pageCount += 1;
        }

        this.requestImagesInfo();
    }

    /**
     * Handles a status reply while paused: records the protection choice after error 15, copies
     * the scanner's feed mode into the profile, and turns button presses or a newly loaded sheet
     * into broadcasts.
     */
    synchronized void onScanPauseStatus(IndexArrays hardwareStatusInfo) {
        Log.d("", "scanPauseStatus start");
        if ((this.getScanStatus().getStatus() == 40964
                || this.getScanStatus().getStatus() == 40963
                || this.getScanStatus().getStatus() == 40962) && this.scanSessionActive) {
            // A null status reply is treated as a lost connection.
            if (hardwareStatusInfo != null) {
                DeviceStatus statusFlags = this.toStatusFlags(hardwareStatusInfo);
                if (statusFlags != null) {
                    if (statusFlags.isJamDetected()) {
                        Log.d("", "Jam detection (See How to release jam)");
                    }
                    // After error 15 a scan-button press sets keepOriginalCheck from the scanner's
                    // protection choice for the next sendTask.
                    if ((lastErrorCode == 15) && statusFlags.isScanButtonPressed()) {
                        if (statusFlags.isPaperProtectionContinued()) {
                            Log.d("", "继续原稿保护");
                            keepOriginalCheck = false;
                        } else {
                            Log.d("", "停止原稿保护");
                            keepOriginalCheck = true;
                        }
                    }

                    // feed mode reported by the scanner
                    if (statusFlags.isContinuousMode()) {
                        Log.d("", "Continuous mode");
                        if (profile != null) {
                            ProfileList.Profile.ScanSettings scanSettings = profile.getScanSettings();
                            scanSettings.setFeedMode("continuous");
                            profile.setScanSettings(scanSettings);
                        }

                    } else if (statusFlags.isManualMode()) {
                        Log.d("", "manual mode");
                        if (profile != null) {
                            ProfileList.Profile.ScanSettings scanSettings = profile.getScanSettings();
                            scanSettings.setFeedMode("manual");
                            profile.setScanSettings(scanSettings);
                        }
                    } else {
                        Log.d("", "normal mode");
                        if (profile != null) {
                            ProfileList.Profile.ScanSettings scanSettings = profile.getScanSettings();
                            scanSettings.setFeedMode("normal");
                            profile.setScanSettings(scanSettings);
                        }
                    }

                    // Button checks are in priority order: end, then cancel, then scan, then paper
                    // present.
                    if ((this.getScanStatus().getStatus() == 40963) || (this.getScanStatus().getStatus() == 40964) || (this.getScanStatus().getStatus() == 40962)) {

                        // The multifeed state is updated before the broadcast so the next
                        // scanDocumentsIx uses it.
                        if (statusFlags.isEndPressed()) {
                            Log.d("", "Scan end");
                            this.updateMultifeedState(statusFlags);
                            this.broadcastManager.sendBroadcast(new Intent("com.velralio.pfu.mobile.device.notify.SSDeviceDidPressEndScanButton.msg"));
                        } else if (statusFlags.isCancelPressed()) {
                            // A cancel press before any page was counted is reported as an end
                            // press.
                            Log.d("", "Scan Cancel");
                            this.updateMultifeedState(statusFlags);
                            if (imageBlockCount == 0) {
                                this.broadcastManager.sendBroadcast(new Intent("com.velralio.pfu.mobile.device.notify.SSDeviceDidPressEndScanButton.msg"));
                            } else {
                                this.broadcastManager.sendBroadcast(new Intent("com.velralio.pfu.mobile.device.notify.SSDeviceDidPressCancelButton.msg"));
                            }
                        } else if (statusFlags.isScanButtonPressed()) {
                            Log.d("", "scan switch");
                            this.updateMultifeedState(statusFlags);
                            this.broadcastManager.sendBroadcast(new Intent("com.velralio.pfu.mobile.device.notify.SSDeviceDidPressScanButton.msg"));
                        } else if (!statusFlags.isAdfOpen() && !statusFlags.isJamDetected()
                                && (lastErrorCode == 0 || lastErrorCode == 3 && feedModeName.equalsIgnoreCase("manual"))
                                && !stopRequested && !stopKeyPressed && scanSessionActive
                                && getScanStatus().getStatus() != 40962) {
                            // The automatic trigger needs no open cover or jam, no stop or cancel,
                            // no multifeed pause, and no last error except code 3 in manual feed.
                            if (statusFlags.isNoPaper()) {
                                Log.d("", "no paper present");
                            } else {
                                Log.d("", "paper present");
                                // Only manual feed turns newly loaded paper into a scan-button
                                // broadcast, and polling stops so it is sent once.
                                if ((profile != null) && (profile.getScanSettings().getFeedMode().equals("manual"))) {
                                    if (irisController != null) {
                                        irisController.stopPauseStatusPolling();
                                    }
                                    updateMultifeedState(statusFlags);
                                    broadcastManager.sendBroadcast(new Intent("com.velralio.pfu.mobile.device.notify.SSDeviceDidPressScanButton.msg"));
                                }
                            }
                        }
                    }

                }
            } else {
                // disconnectInternal acts only when the connection status is 4099 or 4098.
                Log.d("", "scanPauseStatus hardwareStatusInfo == null");
                this.disconnectInternal();
            }
        }
    }

    /**
     * Asks for the image at index pageCount in duplex or simplex mode, and reports error 256 when
     * there is no profile or the request fails.
     */
    void requestImagesInfo() {
        // Started for each image request; onFunctionSuccess stops it again during the first
        // capture.
        this.irisController.startAutoDisconnectTimer();
        Log.d("", "当前Check 的 图片code ：" + pageCount);
        // A rollback below 1, for example pageCount 0 after a duplex error at index 1, is raised
        // back to 1.
        if (pageCount < 1) {
            pageCount = 1;
        }
        PFUDeviceError deviceError = null;
        // Without a profile the error is sent and no request is made.
        if (this.profile == null) {
            this.sendError(256, true, true);
        } else if (this.profile.getScanSettings().getScanningSide().equals("both")) {
            deviceError = this.getImagesInfoRequest(DeviceUtils.getLocalId(appContext), "duplex", pageCount);
        } else {
            deviceError = this.getImagesInfoRequest(DeviceUtils.getLocalId(appContext), "simplex", pageCount);
        }

        // Only a request that could not be sent is handled here; reply errors arrive through
        // onScanFailure.
        if (deviceError != null && deviceError.getErrorCode() != 0) {
            Log.d("", "getImagesInfo error code :" + deviceError.getErrorCode());
            sendError(256, true, true);
        }
    }

    /**
     * Builds status flags from the reply, handles long presses for scan (5) and keep-alive (11)
     * actions, then sends the next step of the action's queue.
     */
    synchronized void onHardwareStatusChanged(int actionType, IndexArrays hardwareStatusInfo) {
        if (hardwareStatusInfo == null) {
            return;
        }

        // Each later non-empty array replaces the earlier one, so the third wins here, unlike
        // toStatusFlags where the first non-empty array wins.
        DeviceStatus statusFlags = null;
        int[] mask;
        if ((mask = hardwareStatusInfo.getFirst()) != null && mask.length > 0) {
            statusFlags = new DeviceStatus(mask);
        }
        if ((mask = hardwareStatusInfo.getSecond()) != null && mask.length > 0) {
            statusFlags = new DeviceStatus(mask);
        }
        if ((mask = hardwareStatusInfo.getThird()) != null && mask.length > 0) {
            statusFlags = new DeviceStatus(mask);

        }

        // When every array is empty no next step is sent, so the action's queue stays registered.
        if (statusFlags != null) {
            if (actionType == 5) {

                if (statusFlags.isJamDetected()) {
                    Log.d("", "Jam detection (See How to release jam)");
                }
                if (statusFlags.isAdfOpen()) {
                    Log.d("", "ADF 开");
                }
                if (!statusFlags.isLocked()) {
                    Log.d("", "device unlock");
                }
                if (statusFlags.isNoPaper()) {
                    Log.d("", "no paper present");
                }
                // A long press during a scan start is stored and also written into the session
                // profile.
                if (statusFlags.isScanButtonLongPressed()) {
                    Log.d("", "SCAN button pressed for a long time.");
                    longPressPending = true;
                    if (profile != null) {
                        ProfileList.Profile.ScanSettings scanSettings = profile.getScanSettings();
                        scanSettings.setLongPressed(true);
                        profile.setScanSettings(scanSettings);
                    }
                } else {
                    Log.d("", "SCAN button not pressed for a long time.");
                }
                if (statusFlags.isScanButtonPressed()) {
                    Log.d("", "SCAN button pressed.");
                } else {
                    Log.d("", "SCAN button not pressed.");
                }
                // Sends the next step of the scan queue, normally the lock or sendTask.
                this.performFunction(actionType, null);
            } else {
                if (actionType == 11) {
                    if (statusFlags.isScanButtonLongPressed()) {
                        Log.d("", "SCAN button pressed for a long time.");
                        // During keep-alive a long press is recorded only while a scan queue is
                        // registered.
                        if (pendingActions.containsKey(String.valueOf(5))) {
                            longPressPending = true;
                        }
                    } else {
                        Log.d("", "SCAN button not pressed for a long time.");
                    }

                    performFunction(actionType, null);
                } else {

                    // Any other action simply sends its next queued step.
                    performFunction(actionType, null);
                }
            }
        }

    }

    /**
     * Returns flags from the first non-empty array, or null when every array is null or empty.
     */
    DeviceStatus toStatusFlags(IndexArrays hardwareStatusInfo) {
        DeviceStatus statusFlags = null;
        int[] mask;
        if ((mask = hardwareStatusInfo.getFirst()) != null && mask.length > 0) {
            statusFlags = new DeviceStatus(mask);
            return statusFlags;
        }
        if ((mask = hardwareStatusInfo.getSecond()) != null && mask.length > 0) {
            statusFlags = new DeviceStatus(mask);
            return statusFlags;
        }
        if ((mask = hardwareStatusInfo.getThird()) != null && mask.length > 0) {
            statusFlags = new DeviceStatus(mask);
            return statusFlags;
        }

        return statusFlags;
    }

    /**
     * Drops every registered queue, so any action can be started again; steps already sent still
     * call back into performFunction and find no queue.
     */
    void clearPendingActions() {
        pendingActions.clear();
    }

    /**
     * Null or empty IDs are ignored, so this setter cannot clear the session ID.
     */
    void setSessionId(final String sessionId) {
        if (!TextUtils.isEmpty(sessionId)) {
            this.sessionId = sessionId;
        } else {
            Log.d("", "sessionId is null");
        }
    }
}
