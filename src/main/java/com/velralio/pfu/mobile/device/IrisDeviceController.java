package com.velralio.pfu.mobile.device;

import android.content.Context;

import java.util.ArrayList;

import app.aldenix.ApplicationInfo;
import app.aldenix.CaptureCommand;
import app.aldenix.ProfileList;
import app.aldenix.ScanOptions;

/**
 * @file   IrisDeviceController.java
 * @brief  Drives the iX2500's web API (app.aldenix.ScannerClient) for PFUSSDevice. Each request
 *         method returns 0 when the request was sent; its result comes back as an app.aldenix
 *         broadcast that DeviceTriggerManager hands to the device.
 */
class IrisDeviceController {

    /** Result of a synchronous download: code 0 ok, 1 network error, other failures; the file. */
    static class IrisResult {
        int code;
        String path;
    }

    /** The session's PDF, set by makePdf; empty when none was made. */
    String pdfPath = "";

    private HostInfo hostInfo = null;

    HostInfo getHostInfo() {
        return hostInfo;
    }

    void setDevice(Context context, PFUSSDevice device) {
        hostInfo = device.getHostInfo();
    }

    void registerReceivers(Context context) {
    }

    int createSession(int requestId, String localId, String accountId, int accessMode, int scanMethod, String password, String scannerCode) {
        return 65535;
    }

    int deleteSession(int requestId, String sessionId) {
        return 65535;
    }

    int getDeviceInfo(int requestId, String sessionId, String eep, String eepIndex, String eepSize, String inquiry, String firmVersion, String system) {
        return 65535;
    }

    int getNetworkConfig(int requestId, String sessionId, String system, String network, String server, String security) {
        return 65535;
    }

    int createConnector(int requestId, String sessionId, ApplicationInfo connectorInfo, ArrayList<ProfileList.Profile> sendTo, int selected) {
        return 65535;
    }

    int keepAliveUpdate(int requestId, String sessionId, String localId, String accountId) {
        return 65535;
    }

    int getHardwareStatus(int requestId, String sessionId, String localId, String accountId, String operationCode, String dataTypeCode) {
        return 65535;
    }

    int occupiedLock(int requestId, String sessionId, int functionType, String localId, String accountId) {
        return 65535;
    }

    int occupiedUnlock(int requestId, String sessionId, String localId, String accountId, int functionType) {
        return 65535;
    }

    int sendTask(int requestId, String sessionId, String localId, String accountId, CaptureCommand captureCommand, ScanOptions scanOptions) {
        return 65535;
    }

    int startCapturing(int requestId, String sessionId, String localId, String accountId, String pauseState, String readyState,
                       String synchronization, int applicationType, int scanMode, String profileId) {
        return 65535;
    }

    int endCapturing(int requestId, String sessionId, String localId, String accountId) {
        return 65535;
    }

    int cancelCapturing(int requestId, String sessionId, String localId, String accountId, String notificationOnly) {
        return 65535;
    }

    int notifyCapturing(int requestId, String sessionId, String localId, String accountId, int errorCode, int scanCounter) {
        return 65535;
    }

    int getImagesInfo(String sessionId, String localId, String accountId, String mode, int imageBlockNum, int imagePartNum) {
        return 65535;
    }

    int releaseImageBlocks(int requestId, String sessionId, String localId, String accountId, int imageBlockNum, int imagePartNum, int lastImageBlockNum) {
        return 65535;
    }

    int setProfiles(int requestId, String sessionId, String localId, String accountId, int displayFunction, int profKind, String profId, ProfileList profiles) {
        return 65535;
    }

    CaptureCommand buildCaptureCommand(ProfileList.Profile profile, boolean multiFeedCheck, boolean keepOriginalCheck, boolean capturing, boolean readyForNextPage) {
        return null;
    }

    IrisResult downloadImage(String sessionId, String localId, int imageBlockNum, String folder, int sessionIndex, String sessionTimestamp, String extension, String creator) {
        IrisResult result = new IrisResult();
        result.code = 65535;
        return result;
    }

    boolean checkSaveFolder(String folder) {
        return false;
    }

    int addPdfImage(String folder, int sessionIndex, String sessionTimestamp, SSDevicePageInfo pageInfo) {
        return 65535;
    }

    void makePdf(String creator) {
    }

    void clearPdf() {
        pdfPath = "";
    }

    int startKeepAlive(String sessionId, String localId) {
        return 65535;
    }

    int stopKeepAlive() {
        return 0;
    }

    void startAutoDisconnectTimer() {
    }

    int stopAutoDisconnectTimer() {
        return 0;
    }

    void resetAutoDisconnectTimer() {
    }

    void startPauseStatusPolling(String sessionId, String localId) {
    }

    void stopPauseStatusPolling() {
    }
}
