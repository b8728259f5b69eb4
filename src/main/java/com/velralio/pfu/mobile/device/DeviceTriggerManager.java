/*
 * Forwards aldenix result broadcasts and UDP trigger packets to the one PFUSSDevice held in the
 * device field. A LocalBroadcastManager receiver is registered when the singleton is built. It
 * maps each Success or Failure action to performFunction, onFunctionFailure or a dedicated device
 * callback, passing the process type carried in the intent. startListening starts a thread that
 * owns a UDP socket on port 55265, decodes each 68-byte packet with parseTrigger, debounces it per
 * command with shouldHandle, and then broadcasts a local notification or disconnects the device.
 * The receiver drops every result until setDevice supplies a device, some trigger commands
 * broadcast without one, and stopListening ends the thread by closing and clearing the socket.
 */
package com.velralio.pfu.mobile.device;

import app.aldenix.CastUtils;
import app.aldenix.CaptureRequest;
import app.aldenix.FwError;
import app.aldenix.IndexArrays;
import app.aldenix.JobSettings;
import app.aldenix.ProfileList;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.Method;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Process-wide singleton obtained only through getInstance. Its state (device, socket, debounce
 * map, receiver) lives as long as the instance.
 */
class DeviceTriggerManager {

    private final static String TAG = "com.velralio.pfu.mobile.device.i";
    /**
     * Created lazily by the first getInstance call that has a non-null context and never reset in
     * this class, so every later caller shares it.
     */
    private static DeviceTriggerManager instance;
    /**
     * Context from the first getInstance call; contexts passed on later calls are ignored. It
     * feeds LocalBroadcastManager, ConnectivityManager, DeviceUtils.getLocalId and
     * PFUSSDevice.setAppContext.
     */
    private final Context context;
    /**
     * Static, so it is shared across the class; initReceiver adds every action it listens for to
     * it, and that same object is handed to registerReceiver.
     */
    static IntentFilter intentFilter = new IntentFilter();
    /**
     * Shared log sink; this class writes normal progress at level 3 and failures and network
     * details at level 2.
     */
    transient PFULog pfuLog = PFULog.getInstance();


    /**
     * Returns null for a null context without touching the singleton. Otherwise it creates the
     * instance on first use, which also registers the broadcast receiver, and afterwards returns
     * the same instance whatever context is passed.
     */
    public static DeviceTriggerManager getInstance(Context context) {
        if (context == null) {
            return null;
        }
        if (instance == null) {
            instance = new DeviceTriggerManager(context);
        }
        return instance;
    }

    /**
     * Non-null while the listener thread holds an open socket. It is assigned on that thread, read
     * by startListening as a guard and by the receive loop as its condition, and cleared by
     * stopListening.
     */
    private DatagramSocket triggerSocket;

    /**
     * Maps a command number, stored as its decimal string, to the time in milliseconds, also a
     * decimal string, at which shouldHandle last accepted that command. Entries are only added or
     * overwritten, never removed.
     */
    private final Map lastTriggerTimes = new HashMap();
    /**
     * Registration happens here, so result notifications arrive as soon as getInstance first
     * succeeds, even before setDevice. Until a device is set, each receiver branch finds device
     * null and drops the result after logging it.
     */
    private DeviceTriggerManager(Context context) {
        this.context = context;
        initReceiver(context);
    }

    /**
     * Taken in initReceiver from the first context. The listener thread fetches its own reference
     * for sending, and getInstance returns the same per-application manager both times.
     */
    private LocalBroadcastManager localBroadcastManager = null;
    private BroadcastReceiver receiver = null;


    /**
     * ALDENIX の通知を受信するレシーバを登録
     */
    private  void initReceiver(Context context) {
        // Every action here belongs to a Success/Failure pair for one aldenix request, and each
        // must also have a matching branch in the receiver. An action added here without a branch
        // is only logged; a branch without an action here is never reached.
        localBroadcastManager = LocalBroadcastManager.getInstance(context);
        intentFilter.addAction("com.velralio.pfu.aldenix.notify.GetDeviceInfoSuccess.msg");
        intentFilter.addAction("com.velralio.pfu.aldenix.notify.GetDeviceInfoFailure.msg");
        intentFilter.addAction("com.velralio.pfu.aldenix.notify.PostOccupiedLockSuccess.msg");
        intentFilter.addAction("com.velralio.pfu.aldenix.notify.PostOccupiedLockFailure.msg");
        intentFilter.addAction("com.velralio.pfu.aldenix.notify.PostCreateSessionSuccess.msg");
        intentFilter.addAction("com.velralio.pfu.aldenix.notify.PostCreateSessionFailure.msg");

        intentFilter.addAction("com.velralio.pfu.aldenix.notify.PostDeleteSessionSuccess.msg");
        intentFilter.addAction("com.velralio.pfu.aldenix.notify.PostDeleteSessionFailure.msg");
        intentFilter.addAction("com.velralio.pfu.aldenix.notify.PostDeviceInfoUpdateSuccess.msg");
        intentFilter.addAction("com.velralio.pfu.aldenix.notify.PostDeviceInfoUpdateFailure.msg");
        intentFilter.addAction("com.velralio.pfu.aldenix.notify.PostOccupiedUnlockSuccess.msg");
        intentFilter.addAction("com.velralio.pfu.aldenix.notify.PostOccupiedUnlockFailure.msg");

        intentFilter.addAction("com.velralio.pfu.aldenix.notify.PostCreateConnectorSuccess.msg");
        intentFilter.addAction("com.velralio.pfu.aldenix.notify.PostCreateConnectorFailure.msg");
        intentFilter.addAction("com.velralio.pfu.aldenix.notify.GetHardwareStatusSuccess.msg");
        intentFilter.addAction("com.velralio.pfu.aldenix.notify.GetHardwareStatusFailure.msg");

        intentFilter.addAction("com.velralio.pfu.aldenix.notify.PostSendTaskSuccess.msg");
        intentFilter.addAction("com.velralio.pfu.aldenix.notify.PostSendTaskFailure.msg");
        intentFilter.addAction("com.velralio.pfu.aldenix.notify.PostBeginCapturingSuccess.msg");
        intentFilter.addAction("com.velralio.pfu.aldenix.notify.PostBeginCapturingFailure.msg");
        intentFilter.addAction("com.velralio.pfu.aldenix.notify.PostEndCapturingSuccess.msg");
        intentFilter.addAction("com.velralio.pfu.aldenix.notify.PostEndCapturingFailure.msg");

        intentFilter.addAction("com.velralio.pfu.aldenix.notify.PostCancelCapturingSuccess.msg");
        intentFilter.addAction("com.velralio.pfu.aldenix.notify.PostCancelCapturingFailure.msg");
        intentFilter.addAction("com.velralio.pfu.aldenix.notify.GetImagesInfoSuccess.msg");
        intentFilter.addAction("com.velralio.pfu.aldenix.notify.GetImagesInfoFailure.msg");

        intentFilter.addAction("com.velralio.pfu.aldenix.notify.PostDeleteImageSuccess.msg");
        intentFilter.addAction("com.velralio.pfu.aldenix.notify.PostDeleteImageFailure.msg");
        intentFilter.addAction("com.velralio.pfu.aldenix.notify.DownloadImageSuccess.msg");
        intentFilter.addAction("com.velralio.pfu.aldenix.notify.DownloadImageFailure.msg");
        intentFilter.addAction("com.velralio.pfu.aldenix.notify.PostDeleteConnectorSuccess.msg");
        intentFilter.addAction("com.velralio.pfu.aldenix.notify.PostDeleteConnectorFailure.msg");

        intentFilter.addAction("com.velralio.pfu.aldenix.notify.GetNetworkConfigSuccess.msg");
        intentFilter.addAction("com.velralio.pfu.aldenix.notify.GetNetworkConfigFailure.msg");
        intentFilter.addAction("com.velralio.pfu.aldenix.notify.GetProfilesSuccess.msg");
        intentFilter.addAction("com.velralio.pfu.aldenix.notify.GetProfilesFailure.msg");
        intentFilter.addAction("com.velralio.pfu.aldenix.notify.PostProfilesSettingSuccess.msg");
        intentFilter.addAction("com.velralio.pfu.aldenix.notify.PostProfilesSettingFailure.msg");
        intentFilter.addAction("com.velralio.pfu.aldenix.notify.GetConnectorInfoSuccess.msg");
        intentFilter.addAction("com.velralio.pfu.aldenix.notify.GetConnectorInfoFailure.msg");
        intentFilter.addAction("com.velralio.pfu.aldenix.notify.PostProfilesApplySuccess.msg");
        intentFilter.addAction("com.velralio.pfu.aldenix.notify.PostProfilesApplyFailure.msg");
        intentFilter.addAction("com.velralio.pfu.aldenix.notify.SyncProfilesSuccess.msg");
        intentFilter.addAction("com.velralio.pfu.aldenix.notify.SyncProfilesFailure.msg");
        // Matching is exact and case-sensitive. PostUpdateFirmwaresuccess, GetdownloadInfosuccess
        // and PostUploadFirmwaresuccess use a lowercase "success", and the receiver compares those
        // same spellings.
        intentFilter.addAction("com.velralio.pfu.aldenix.notify.PostUpdateFirmwaresuccess.msg");
        intentFilter.addAction("com.velralio.pfu.aldenix.notify.PostUpdateFirmwareFailure.msg");
        intentFilter.addAction("com.velralio.pfu.aldenix.notify.GetdownloadInfosuccess.msg");
        intentFilter.addAction("com.velralio.pfu.aldenix.notify.GetdownloadInfoFailure.msg");
        intentFilter.addAction("com.velralio.pfu.aldenix.notify.PostKeepAliveSuccess.msg");
        intentFilter.addAction("com.velralio.pfu.aldenix.notify.PostKeepAliveFailure.msg");
        intentFilter.addAction("com.velralio.pfu.aldenix.notify.PostNetworkUpdateSuccess.msg");
        intentFilter.addAction("com.velralio.pfu.aldenix.notify.PostNetworkUpdateFailure.msg");
        intentFilter.addAction("com.velralio.pfu.aldenix.notify.PostScloudCheckSuccess.msg");
        intentFilter.addAction("com.velralio.pfu.aldenix.notify.PostScloudCheckFailure.msg");
        intentFilter.addAction("com.velralio.pfu.aldenix.notify.PostNotifyCapturingSuccess.msg");
        intentFilter.addAction("com.velralio.pfu.aldenix.notify.PostNotifyCapturingFailure.msg");
        intentFilter.addAction("com.velralio.pfu.aldenix.notify.PostUploadFirmwaresuccess.msg");
        intentFilter.addAction("com.velralio.pfu.aldenix.notify.PostUploadFirmwareFailure.msg");
        intentFilter.addAction("com.velralio.pfu.aldenix.notify.PostProfilesChangeSuccess.msg");
        intentFilter.addAction("com.velralio.pfu.aldenix.notify.PostProfilesChangeFailure.msg");

        // Must run before registerReceiver, which would otherwise be handed the still-null
        // receiver field.
        createReceiver();//广播接收器

        // LocalBroadcastManager delivers these intents on the main thread, so the receiver's calls
        // into the device run there, while the trigger listener reaches the same device from its
        // own thread.
        localBroadcastManager.registerReceiver(receiver, intentFilter);

    }

    /**
     * Builds one receiver that dispatches by comparing the action against each string in turn.
     * Success branches mostly pass the process type from the intent and a bundle to
     * performFunction. Failure branches mostly pass the type, the action string and the FwError
     * from the shared Error.data extra to onFunctionFailure. When the intent has no type extra,
     * getIntExtra yields -9999, and a few branches test for that value to choose a different
     * callback.
     */
    private void createReceiver(){
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // An intent without an action cannot match any branch, so it is dropped before
                // anything is logged.
                if (intent == null) return;
                if (TextUtils.isEmpty(intent.getAction())) return;
                Log.d(TAG,intent.getAction());
                // A fresh bundle per intent. The GetDeviceInfo, GetProfiles, GetConnectorInfo and
                // GetdownloadInfo success branches fill it before performFunction. Most other
                // success branches pass it empty, and PostProfilesSettingSuccess passes null
                // instead.
                Bundle data = new Bundle();
                if ("com.velralio.pfu.aldenix.notify.GetDeviceInfoSuccess.msg".equals(intent.getAction())) {
                    pfuLog.addLog(TAG,"com.velralio.pfu.aldenix.notify.GetDeviceInfoSuccess.msg",3);
                    // -9999 is the fallback when the intent carries no process type; this branch
                    // forwards it unchanged to performFunction.
                    int m_nCurProcessType = intent.getIntExtra("com.velralio.pfu.aldenix.notify.receive.type", -9999);
                    // setScanInfo stores the job settings on the device before performFunction
                    // runs. They are also copied into the bundle under the key they arrived with.
                    JobSettings m_JobSettings = (JobSettings)intent.getSerializableExtra("com.velralio.pfu.aldenix.notify.GetDeviceInfoSuccess.data");
                    if(device != null){
                        data.putSerializable("com.velralio.pfu.aldenix.notify.GetDeviceInfoSuccess.data",m_JobSettings);
                        device.setScanInfo(m_JobSettings);
                        // The returned error is only logged here. Unlike the create-session
                        // branch, a non-zero code does not lead to onFunctionFailure.
                        PFUDeviceError error = device.performFunction(m_nCurProcessType,data);
                        Log.d(TAG, "error code " + error.getErrorCode());
                    }
                }else if("com.velralio.pfu.aldenix.notify.GetDeviceInfoFailure.msg".equals(intent.getAction())) {
                    // Failure branches read the process type too, so onFunctionFailure receives
                    // which request failed (the action), for which process type, and with what
                    // error.
                    pfuLog.addLog(TAG,"com.velralio.pfu.aldenix.notify.GetDeviceInfoFailure.msg",3);
                    FwError m_Error = (FwError)intent.getSerializableExtra("com.velralio.pfu.aldenix.notify.Error.data");
                    int m_nCurProcessType = intent.getIntExtra("com.velralio.pfu.aldenix.notify.receive.type", -9999);
                    if(device != null) device.onFunctionFailure(m_nCurProcessType,intent.getAction(),m_Error);

                }

                else if("com.velralio.pfu.aldenix.notify.PostOccupiedLockSuccess.msg".equals(intent.getAction())) {
                    pfuLog.addLog(TAG,"com.velralio.pfu.aldenix.notify.PostOccupiedLockSuccess.msg success",3);
                    int m_nCurProcessType = intent.getIntExtra("com.velralio.pfu.aldenix.notify.receive.type", -9999);
                    if(device != null) {
                        // The lock flag is set before performFunction, so the next step runs with
                        // the device already marked as holding the lock.
                        device.setOccupiedLockHeld(true);
                        PFUDeviceError error = device.performFunction(m_nCurProcessType,data);
                        Log.d(TAG, "error code " + error.getErrorCode());
                    }
                }
                else if("com.velralio.pfu.aldenix.notify.PostOccupiedLockFailure.msg".equals(intent.getAction())) {
                    pfuLog.addLog(TAG,"com.velralio.pfu.aldenix.notify.PostOccupiedLockFailure.msg",3);
                    // Every failure branch reads its error under the same Error.data key, whatever
                    // the request was. A missing extra yields null, which is passed on as is.
                    FwError m_Error = (FwError)intent.getSerializableExtra("com.velralio.pfu.aldenix.notify.Error.data");
                    int m_nCurProcessType = intent.getIntExtra("com.velralio.pfu.aldenix.notify.receive.type", -9999);
                    if(device != null) device.onFunctionFailure(m_nCurProcessType,intent.getAction(),m_Error);
                }

                else if("com.velralio.pfu.aldenix.notify.PostCreateSessionSuccess.msg".equals(intent.getAction())){
                    pfuLog.addLog(TAG,"com.velralio.pfu.aldenix.notify.PostCreateSessionSuccess.msg success" ,3);
                    int m_nCurProcessType = intent.getIntExtra("com.velralio.pfu.aldenix.notify.receive.type", -9999);
                    if(device != null){
                        // This branch has two failure paths, and both call onFunctionFailure with
                        // a null error and the success action string: an empty or null session id,
                        // or a non-zero code from performFunction. For example, type 5 with no
                        // session extra calls onFunctionFailure(5, PostCreateSessionSuccess
                        // action, null).
                        String m_sessionID = (String) intent.getSerializableExtra("com.velralio.pfu.aldenix.notify.PostCreateSessionSuccess.data");
                        Log.d(TAG,"m_sessionID : "+m_sessionID);
                        if(!TextUtils.isEmpty(m_sessionID)){
                            device.setSessionId(m_sessionID);
                            PFUDeviceError error = device.performFunction(m_nCurProcessType,data);
                            // 0 is the only code treated as success here; any other value is
                            // reported as a failure of this step.
                            if(error.getErrorCode() == 0){
                                Log.d(TAG,"SESSION Function over");
                            }else{
                                device.onFunctionFailure(m_nCurProcessType,intent.getAction(),null);
                            }
                        }else{
                            device.onFunctionFailure(m_nCurProcessType,intent.getAction(),null);
                        }
                    }else{
                        // With no device the session id is dropped; it is not kept for a device
                        // set later.
                        pfuLog.addLog(TAG,"com.velralio.pfu.aldenix.notify.PostCreateSessionSuccess.msg failure" ,3);
                        Log.d(TAG,"com.velralio.pfu.aldenix.notify.PostCreateSessionSuccess.msg error");
                    }

                }
                else if("com.velralio.pfu.aldenix.notify.PostCreateSessionFailure.msg".equals(intent.getAction())) {
                    pfuLog.addLog(TAG,"com.velralio.pfu.aldenix.notify.PostCreateSessionFailure.msg", 3);
                    FwError m_Error = (FwError)intent.getSerializableExtra("com.velralio.pfu.aldenix.notify.Error.data");
                    int m_nCurProcessType = intent.getIntExtra("com.velralio.pfu.aldenix.notify.receive.type", -9999);
                    if(device != null) device.onFunctionFailure(m_nCurProcessType,intent.getAction(),m_Error);
                }


                else if("com.velralio.pfu.aldenix.notify.PostDeleteSessionSuccess.msg".equals(intent.getAction())){
                    pfuLog.addLog(TAG, "com.velralio.pfu.aldenix.notify.PostDeleteSessionSuccess.msg", 3);
                    int m_nCurProcessType = intent.getIntExtra("com.velralio.pfu.aldenix.notify.receive.type", -9999);
                    if(device != null) {
                        // Delete-session success carries no payload, so only the process type and
                        // an empty bundle reach the device.
                        PFUDeviceError error = device.performFunction(m_nCurProcessType, data);
                        Log.d(TAG,"error code " + error.getErrorCode());
                    }
                }

                else if("com.velralio.pfu.aldenix.notify.PostDeleteSessionFailure.msg".equals(intent.getAction())) {
                    pfuLog.addLog(TAG, "com.velralio.pfu.aldenix.notify.PostDeleteSessionFailure.msg", 3);
                    FwError m_Error = (FwError)intent.getSerializableExtra("com.velralio.pfu.aldenix.notify.Error.data");
                    int m_nCurProcessType = intent.getIntExtra("com.velralio.pfu.aldenix.notify.receive.type", -9999);
                    if(device != null) device.onFunctionFailure(m_nCurProcessType,intent.getAction(),m_Error);
                }

                else if("com.velralio.pfu.aldenix.notify.PostDeviceInfoUpdateSuccess.msg".equals(intent.getAction())) {
                    pfuLog.addLog(TAG, "com.velralio.pfu.aldenix.notify.PostDeviceInfoUpdateSuccess.msg", 3);
                    int m_nCurProcessType = intent.getIntExtra("com.velralio.pfu.aldenix.notify.receive.type", -9999);
                    if(device != null) {
                        PFUDeviceError error = device.performFunction(m_nCurProcessType, data);
                        Log.d(TAG,"error code " + error.getErrorCode());
                    }
                }

                else if("com.velralio.pfu.aldenix.notify.PostDeviceInfoUpdateFailure.msg".equals(intent.getAction())) {
                    pfuLog.addLog(TAG, "com.velralio.pfu.aldenix.notify.PostDeviceInfoUpdateFailure.msg", 3);
                    FwError m_Error = (FwError)intent.getSerializableExtra("com.velralio.pfu.aldenix.notify.Error.data");
                    int m_nCurProcessType = intent.getIntExtra("com.velralio.pfu.aldenix.notify.receive.type", -9999);
                    if(device != null) device.onFunctionFailure(m_nCurProcessType,intent.getAction(),m_Error);
                }

                else if("com.velralio.pfu.aldenix.notify.PostOccupiedUnlockSuccess.msg".equals(intent.getAction())) {
                    pfuLog.addLog(TAG, "com.velralio.pfu.aldenix.notify.PostOccupiedUnlockSuccess.msg", 3);
                    int m_nCurProcessType = intent.getIntExtra("com.velralio.pfu.aldenix.notify.receive.type", -9999);
                    if(device != null) {
                        // Cleared before performFunction, mirroring the lock branch, so the
                        // following step sees the lock as released.
                        device.setOccupiedLockHeld(false);
                        PFUDeviceError error = device.performFunction(m_nCurProcessType, data);
                        Log.d(TAG,"error code " + error.getErrorCode());
                    }
                }

                else if("com.velralio.pfu.aldenix.notify.PostOccupiedUnlockFailure.msg".equals(intent.getAction())) {
                    pfuLog.addLog(TAG, "com.velralio.pfu.aldenix.notify.PostOccupiedUnlockFailure.msg", 3);
                    FwError m_Error = (FwError)intent.getSerializableExtra("com.velralio.pfu.aldenix.notify.Error.data");
                    int m_nCurProcessType = intent.getIntExtra("com.velralio.pfu.aldenix.notify.receive.type", -9999);
                    if(device != null) device.onFunctionFailure(m_nCurProcessType,intent.getAction(),m_Error);
                }

                else if("com.velralio.pfu.aldenix.notify.PostCreateConnectorSuccess.msg".equals(intent.getAction())) {
                    // This branch logs to logcat only, not to pfuLog, and ignores the code that
                    // performFunction returns.
                    Log.d(TAG,"com.velralio.pfu.aldenix.notify.PostCreateConnectorSuccess.msg");
                    int m_nCurProcessType = intent.getIntExtra("com.velralio.pfu.aldenix.notify.receive.type", -9999);
                    if(device != null) {
                        device.performFunction(m_nCurProcessType, data);

                    }else{
                        pfuLog.addLog(TAG,"com.velralio.pfu.aldenix.notify.PostCreateConnectorSuccess.msg failure" ,3);
                        Log.d(TAG,"com.velralio.pfu.aldenix.notify.PostCreateConnectorSuccess.msg error");
                    }

                }

                else if("com.velralio.pfu.aldenix.notify.PostCreateConnectorFailure.msg".equals(intent.getAction())) {
                    Log.d(TAG,"com.velralio.pfu.aldenix.notify.PostCreateConnectorFailure.msg");
                    FwError m_Error = (FwError)intent.getSerializableExtra("com.velralio.pfu.aldenix.notify.Error.data");
                    int m_nCurProcessType = intent.getIntExtra("com.velralio.pfu.aldenix.notify.receive.type", -9999);
                    if(device != null) device.onFunctionFailure(m_nCurProcessType,intent.getAction(),m_Error);
                }

                else if("com.velralio.pfu.aldenix.notify.PostDeleteConnectorSuccess.msg".equals(intent.getAction())) {
                    pfuLog.addLog(TAG, "com.velralio.pfu.aldenix.notify.PostDeleteConnectorSuccess.msg", 3);
                    int m_nCurProcessType = intent.getIntExtra("com.velralio.pfu.aldenix.notify.receive.type", -9999);
                    if(device != null) {
                        PFUDeviceError error = device.performFunction(m_nCurProcessType, data);
                        Log.d(TAG,"error code " + error.getErrorCode());
                    }
                }

                else if("com.velralio.pfu.aldenix.notify.PostDeleteConnectorFailure.msg".equals(intent.getAction())) {
                    pfuLog.addLog(TAG, "com.velralio.pfu.aldenix.notify.PostDeleteConnectorFailure.msg", 3);
                    FwError m_Error = (FwError)intent.getSerializableExtra("com.velralio.pfu.aldenix.notify.Error.data");
                    int m_nCurProcessType = intent.getIntExtra("com.velralio.pfu.aldenix.notify.receive.type", -9999);
                    if(device != null) device.onFunctionFailure(m_nCurProcessType,intent.getAction(),m_Error);
                }

                else if("com.velralio.pfu.aldenix.notify.GetHardwareStatusSuccess.msg".equals(intent.getAction())) {
                    Log.d(TAG, "com.velralio.pfu.aldenix.notify.GetHardwareStatusSuccess.msg");
                    // Hardware status bypasses performFunction. Process type 18 goes to
                    // onScanPauseStatus, and any other type, including the -9999 fallback, goes to
                    // onHardwareStatusChanged.
                    IndexArrays m_HStatusManagers = (IndexArrays) intent.getSerializableExtra("com.velralio.pfu.aldenix.notify.GetHardwareStatusSuccess.data");
                    int m_nCurProcessType = intent.getIntExtra("com.velralio.pfu.aldenix.notify.receive.type", -9999);
                    data.putSerializable("com.velralio.pfu.aldenix.notify.GetHardwareStatusSuccess.data", m_HStatusManagers);
                    // The null check has no braces, so it guards the whole if/else below. A
                    // statement inserted between the two would become the only guarded one.
                    if(device != null)
                    if (18 == m_nCurProcessType) {
                        device.onScanPauseStatus(m_HStatusManagers);
                    } else {
                        device.onHardwareStatusChanged(m_nCurProcessType, m_HStatusManagers);
                    }
                }else if ("com.velralio.pfu.aldenix.notify.GetHardwareStatusFailure.msg".equals(intent.getAction())) {
                    Log.d(TAG, "com.velralio.pfu.aldenix.notify.GetHardwareStatusFailure.msg");
                    FwError m_Error = (FwError)intent.getSerializableExtra("com.velralio.pfu.aldenix.notify.Error.data");//失败
                    int m_nCurProcessType = intent.getIntExtra("com.velralio.pfu.aldenix.notify.receive.type", -9999);
                    // Nothing is forwarded when the error extra is missing, so the device gets no
                    // callback at all for such a failure.
                    if (m_Error != null) {
                        String result = new StringBuilder()
                                .append("ACTION_ALDENIX_GET_HARDWARE_STATUS_FAILURE ")
                                .append("ErrorCode = ").append(m_Error.getCode()).append(" ")
                                .append(m_Error.getMessage()).toString();
                        Log.d(TAG, result);
                        // Same unbraced guard as in the success branch. For type 18 the failure is
                        // reported as onScanPauseStatus(null) rather than through
                        // onFunctionFailure.
                        if(device != null)
                        if (18 == m_nCurProcessType) {
                            device.onScanPauseStatus(null);
                        } else {
                            device.onFunctionFailure(m_nCurProcessType,intent.getAction(),m_Error);
                        }

                    }

                } else if ("com.velralio.pfu.aldenix.notify.PostSendTaskSuccess.msg".equals(intent.getAction())) {
                    // Send-task success carries no payload; the empty bundle is passed and the
                    // returned code is only logged.
                    pfuLog.addLog(TAG, "com.velralio.pfu.aldenix.notify.PostSendTaskSuccess.msg", 3);
                    int m_nCurProcessType = intent.getIntExtra("com.velralio.pfu.aldenix.notify.receive.type", -9999);
                    if(device != null) {
                        PFUDeviceError error = device.performFunction(m_nCurProcessType, data);
                        Log.d(TAG,"error code " + error.getErrorCode());
                    }

                } else if("com.velralio.pfu.aldenix.notify.PostSendTaskFailure.msg".equals(intent.getAction())) {
                    pfuLog.addLog(TAG, "com.velralio.pfu.aldenix.notify.PostSendTaskFailure.msg", 3);
                    FwError m_Error = (FwError)intent.getSerializableExtra("com.velralio.pfu.aldenix.notify.Error.data");
                    int m_nCurProcessType = intent.getIntExtra("com.velralio.pfu.aldenix.notify.receive.type", -9999);
                    if(device != null) device.onFunctionFailure(m_nCurProcessType,intent.getAction(),m_Error);
                }

                else if("com.velralio.pfu.aldenix.notify.PostBeginCapturingSuccess.msg".equals(intent.getAction())) {
                    pfuLog.addLog(TAG, "com.velralio.pfu.aldenix.notify.PostBeginCapturingSuccess.msg", 3);
                    int m_nCurProcessType = intent.getIntExtra("com.velralio.pfu.aldenix.notify.receive.type", -9999);
                    // The begin-capturing result goes to its own callback with the string from the
                    // data extra, which is null when the extra is absent. performFunction is not
                    // called here.
                    String keyPressFlag = intent.getStringExtra("com.velralio.pfu.aldenix.notify.PostBeginCapturingSuccess.data");
                    if(device != null) device.onBeginCapturingResult(m_nCurProcessType,keyPressFlag);
                }

                else if("com.velralio.pfu.aldenix.notify.PostBeginCapturingFailure.msg".equals(intent.getAction())) {
                    pfuLog.addLog(TAG, "com.velralio.pfu.aldenix.notify.PostBeginCapturingFailure.msg", 3);
                    FwError m_Error = (FwError)intent.getSerializableExtra("com.velralio.pfu.aldenix.notify.Error.data");
                    int m_nCurProcessType = intent.getIntExtra("com.velralio.pfu.aldenix.notify.receive.type", -9999);
                    if(device != null) device.onFunctionFailure(m_nCurProcessType,intent.getAction(),m_Error);
                }

                else if("com.velralio.pfu.aldenix.notify.PostEndCapturingSuccess.msg".equals(intent.getAction())) {
                    pfuLog.addLog(TAG, "com.velralio.pfu.aldenix.notify.PostEndCapturingSuccess.msg", 3);
                    int m_nCurProcessType = intent.getIntExtra("com.velralio.pfu.aldenix.notify.receive.type", -9999);
                    if(device != null) {
                        // -9999 means the intent carried no process type; the dedicated
                        // onEndCapturingSuccess callback then runs instead of performFunction. Any
                        // other value goes through performFunction.
                        if(m_nCurProcessType == -9999) {
                            device.onEndCapturingSuccess();
                        } else {
                            PFUDeviceError error = device.performFunction(m_nCurProcessType,data);
                            Log.d(TAG,"error code " + error.getErrorCode());
                        }
                    }
                }

                else if("com.velralio.pfu.aldenix.notify.PostEndCapturingFailure.msg".equals(intent.getAction())) {
                    pfuLog.addLog(TAG, "com.velralio.pfu.aldenix.notify.PostEndCapturingFailure.msg",3);
                    FwError m_Error = (FwError)intent.getSerializableExtra("com.velralio.pfu.aldenix.notify.Error.data");
                    int m_nCurProcessType = intent.getIntExtra("com.velralio.pfu.aldenix.notify.receive.type", -9999);
                    if(device != null) {
                        if(m_nCurProcessType == -9999) {
                            // Mirrors the success branch: without a process type the error goes to
                            // onEndCapturingFailure, otherwise to onFunctionFailure.
                            device.onEndCapturingFailure(m_Error);
                        } else {
                            device.onFunctionFailure(m_nCurProcessType,intent.getAction(),m_Error);
                        }
                    }
                }

                else if("com.velralio.pfu.aldenix.notify.PostCancelCapturingSuccess.msg".equals(intent.getAction())) {
                    // Cancel-capturing success always goes through performFunction; unlike
                    // end-capturing, there is no separate -9999 case.
                    pfuLog.addLog(TAG, "com.velralio.pfu.aldenix.notify.PostCancelCapturingSuccess.msg",3);
                    int m_nCurProcessType = intent.getIntExtra("com.velralio.pfu.aldenix.notify.receive.type", -9999);
                    if(device != null) {
                        PFUDeviceError error = device.performFunction(m_nCurProcessType,data);
                        Log.d(TAG,"error code " + error.getErrorCode());
                    }
                }

                else if("com.velralio.pfu.aldenix.notify.PostCancelCapturingFailure.msg".equals(intent.getAction())) {
                    pfuLog.addLog(TAG, "com.velralio.pfu.aldenix.notify.PostCancelCapturingFailure.msg", 3);
                    FwError m_Error = (FwError)intent.getSerializableExtra("com.velralio.pfu.aldenix.notify.Error.data");
                    int m_nCurProcessType = intent.getIntExtra("com.velralio.pfu.aldenix.notify.receive.type", -9999);
                    if(device != null) device.onFunctionFailure(m_nCurProcessType,intent.getAction(),m_Error);
                }

                else if("com.velralio.pfu.aldenix.notify.GetImagesInfoSuccess.msg".equals(intent.getAction())) {
                    pfuLog.addLog(TAG, "com.velralio.pfu.aldenix.notify.GetImagesInfoSuccess.msg" ,3);
                    // This branch reads no process type; it hands the metadata list and block
                    // count straight to onImagesInfoReceived.
                    ArrayList metaDatas = (ArrayList)intent.getSerializableExtra("com.velralio.pfu.aldenix.notify.GetImagesInfo.data");

                    // -1 when the intent carries no block count; the value is forwarded unchanged
                    // either way.
                    int imageBlockNum = intent.getIntExtra("com.velralio.pfu.aldenix.notify.GetImagesInfo.imageBlockNum", -1);
                    if(device != null){
                        // Null and empty lists both reach the device as null, so
                        // onImagesInfoReceived has a single value meaning no images. For example,
                        // an empty list with imageBlockNum 3 arrives as (null, 3).
                        if(metaDatas != null && !metaDatas.isEmpty()){
                            device.onImagesInfoReceived(metaDatas,imageBlockNum);
                        }else{
                            device.onImagesInfoReceived(null,imageBlockNum);
                        }
                    }

                }

                else if("com.velralio.pfu.aldenix.notify.GetImagesInfoFailure.msg".equals(intent.getAction())) {
                    pfuLog.addLog(TAG, "com.velralio.pfu.aldenix.notify.GetImagesInfoFailure.msg", 3);
                    FwError m_Error = (FwError)intent.getSerializableExtra("com.velralio.pfu.aldenix.notify.Error.data");
                    int m_nCurProcessType = intent.getIntExtra("com.velralio.pfu.aldenix.notify.receive.type", -9999);
                    if(device != null){
                        // Without a process type the failure is reported through onScanFailure;
                        // with one, it goes through onFunctionFailure like the other failure
                        // branches.
                        if(m_nCurProcessType == -9999){
                            device.onScanFailure(m_Error);
                        }else{
                            device.onFunctionFailure(m_nCurProcessType,intent.getAction(),m_Error);
                        }
                    }

                }

                else if("com.velralio.pfu.aldenix.notify.PostDeleteImageSuccess.msg".equals(intent.getAction())) {
                    pfuLog.addLog(TAG, "com.velralio.pfu.aldenix.notify.PostDeleteImageSuccess.msg", 3);
                    int m_nCurProcessType = intent.getIntExtra("com.velralio.pfu.aldenix.notify.receive.type", -9999);
                    if(device != null) {
                        PFUDeviceError error = device.performFunction(m_nCurProcessType,data);
                        Log.d(TAG,"error code " + error.getErrorCode());
                    }

                }

                else if("com.velralio.pfu.aldenix.notify.PostDeleteImageFailure.msg".equals(intent.getAction())) {
                    pfuLog.addLog(TAG, "com.velralio.pfu.aldenix.notify.PostDeleteImageFailure.msg",3);
                    FwError m_Error = (FwError)intent.getSerializableExtra("com.velralio.pfu.aldenix.notify.Error.data");
                    int m_nCurProcessType = intent.getIntExtra("com.velralio.pfu.aldenix.notify.receive.type", -9999);
                    if(device != null){
                        // For process type 4, a delete-image failure goes through performFunction
                        // with the empty bundle, just as the success branch does, and the FwError
                        // is not passed on. Any other type, including -9999, is reported through
                        // onFunctionFailure.
                        if(m_nCurProcessType == 4 ){
                            PFUDeviceError error = device.performFunction(m_nCurProcessType,data);
                            Log.d(TAG,"error code " + error.getErrorCode());
                        }else{
                            device.onFunctionFailure(m_nCurProcessType,intent.getAction(),m_Error);
                        }
                    }

                } else if("com.velralio.pfu.aldenix.notify.DownloadImageSuccess.msg".equals(intent.getAction())) {
                    // Download success puts nothing into the bundle, so only the process type
                    // reaches performFunction.
                    pfuLog.addLog(TAG, "com.velralio.pfu.aldenix.notify.DownloadImageSuccess.msg",3);
                    int m_nCurProcessType = intent.getIntExtra("com.velralio.pfu.aldenix.notify.receive.type", -9999);
                    if(device != null) {
                        PFUDeviceError error = device.performFunction(m_nCurProcessType,data);
                        Log.d(TAG,"error code " + error.getErrorCode());
                    }

                } else if("com.velralio.pfu.aldenix.notify.DownloadImageFailure.msg".equals(intent.getAction())) {
                    pfuLog.addLog(TAG, "com.velralio.pfu.aldenix.notify.DownloadImageFailure.msg",3);
                    FwError m_Error = (FwError)intent.getSerializableExtra("com.velralio.pfu.aldenix.notify.Error.data");
                    int m_nCurProcessType = intent.getIntExtra("com.velralio.pfu.aldenix.notify.receive.type", -9999);
                    if(device != null) device.onFunctionFailure(m_nCurProcessType,intent.getAction(),m_Error);

                }

                else if("com.velralio.pfu.aldenix.notify.GetNetworkConfigSuccess.msg".equals(intent.getAction())) {
                    pfuLog.addLog(TAG, "com.velralio.pfu.aldenix.notify.GetNetworkConfigSuccess.msg",3);
                    int m_nCurProcessType = intent.getIntExtra("com.velralio.pfu.aldenix.notify.receive.type", -9999);
                    if(device != null) {
                        // setScanResult stores the CaptureRequest on the device before
                        // performFunction. It is not put into the bundle, which stays empty.
                        CaptureRequest m_ScanResult = (CaptureRequest) intent.getSerializableExtra("com.velralio.pfu.aldenix.notify.GetNetworkConfigSuccess.data");
                        device.setScanResult(m_ScanResult);
                        PFUDeviceError error = device.performFunction(m_nCurProcessType, data);
                        Log.d(TAG,"error code " + error.getErrorCode());
                    }
                }

                else if("com.velralio.pfu.aldenix.notify.GetNetworkConfigFailure.msg".equals(intent.getAction())) {
                    pfuLog.addLog(TAG, "com.velralio.pfu.aldenix.notify.GetNetworkConfigFailure.msg",3);
                    FwError m_Error = (FwError)intent.getSerializableExtra("com.velralio.pfu.aldenix.notify.Error.data");
                    int m_nCurProcessType = intent.getIntExtra("com.velralio.pfu.aldenix.notify.receive.type", -9999);
                    if(device != null) device.onFunctionFailure(m_nCurProcessType,intent.getAction(),m_Error);
                }

                else if("com.velralio.pfu.aldenix.notify.GetProfilesSuccess.msg".equals(intent.getAction())) {
                    pfuLog.addLog(TAG, "com.velralio.pfu.aldenix.notify.GetProfilesSuccess.msg", 3);
                    ProfileList profiles = (ProfileList) intent.getSerializableExtra("com.velralio.pfu.aldenix.notify.GetProfilesSuccess.data");
                    int m_nCurProcessType = intent.getIntExtra("com.velralio.pfu.aldenix.notify.receive.type", -9999);
                    // The bundle always gets the profiles entry, null when the extra was absent.
                    // setProfileList is called only with a non-null list, so a list already on the
                    // device is kept in that case.
                    data.putSerializable("com.velralio.pfu.aldenix.notify.GetProfilesSuccess.data", profiles);
                    if( device != null ){
                        if(profiles != null) device.setProfileList(profiles);
                        PFUDeviceError error = device.performFunction(m_nCurProcessType,data);
                        Log.d(TAG,"error code " + error.getErrorCode());
                    }

                }

                else if("com.velralio.pfu.aldenix.notify.GetProfilesFailure.msg".equals(intent.getAction())) {
                    pfuLog.addLog(TAG, "com.velralio.pfu.aldenix.notify.GetProfilesFailure.msg", 3);
                    FwError m_Error = (FwError)intent.getSerializableExtra("com.velralio.pfu.aldenix.notify.Error.data");
                    int m_nCurProcessType = intent.getIntExtra("com.velralio.pfu.aldenix.notify.receive.type", -9999);
                    if(device != null) device.onFunctionFailure(m_nCurProcessType,intent.getAction(),m_Error);

                } else if("com.velralio.pfu.aldenix.notify.PostProfilesSettingSuccess.msg".equals(intent.getAction())){
                    pfuLog.addLog(TAG, "com.velralio.pfu.aldenix.notify.PostProfilesSettingSuccess.msg", 3);
                    int m_nCurProcessType = intent.getIntExtra("com.velralio.pfu.aldenix.notify.receive.type", -9999);
                    if(device != null){
                        // Unlike the other success branches, this one passes null instead of the
                        // bundle, so performFunction must accept a null argument for this process
                        // type.
                        PFUDeviceError error = device.performFunction(m_nCurProcessType,null);
                        Log.d(TAG,"error code " + error.getErrorCode());
                    }

                } else if("com.velralio.pfu.aldenix.notify.PostProfilesSettingFailure.msg".equals(intent.getAction())){
                    pfuLog.addLog(TAG,  "com.velralio.pfu.aldenix.notify.PostProfilesSettingFailure.msg",3);
                    FwError m_Error = (FwError)intent.getSerializableExtra("com.velralio.pfu.aldenix.notify.Error.data");
                    int m_nCurProcessType = intent.getIntExtra("com.velralio.pfu.aldenix.notify.receive.type", -9999);
                    if(device != null) device.onFunctionFailure(m_nCurProcessType,intent.getAction(),m_Error);
                }

                else if("com.velralio.pfu.aldenix.notify.GetConnectorInfoSuccess.msg".equals(intent.getAction())) {
                    pfuLog.addLog(TAG, "com.velralio.pfu.aldenix.notify.GetConnectorInfoSuccess.msg",3);
                    // CastUtils.cast yields a Serializable for putSerializable; the bundle reuses
                    // the intent's data key.
                    Serializable m_ConnectorInfo = CastUtils.cast(intent.getSerializableExtra("com.velralio.pfu.aldenix.notify.GetConnectorInfoSuccess.data"));
                    data.putSerializable("com.velralio.pfu.aldenix.notify.GetConnectorInfoSuccess.data",m_ConnectorInfo);
                    int m_nCurProcessType = intent.getIntExtra("com.velralio.pfu.aldenix.notify.receive.type", -9999);
                    // The return value is ignored here, so a non-zero code from performFunction is
                    // neither logged nor reported.
                    if(device != null) device.performFunction(m_nCurProcessType, data);

                }

                else if("com.velralio.pfu.aldenix.notify.GetConnectorInfoFailure.msg".equals(intent.getAction())) {
                    pfuLog.addLog(TAG, "com.velralio.pfu.aldenix.notify.GetConnectorInfoFailure.msg", 3);
                    FwError m_Error = (FwError)intent.getSerializableExtra("com.velralio.pfu.aldenix.notify.Error.data");
                    int m_nCurProcessType = intent.getIntExtra("com.velralio.pfu.aldenix.notify.receive.type", -9999);
                    if(device != null) device.onFunctionFailure(m_nCurProcessType,intent.getAction(),m_Error);
                }

                else if("com.velralio.pfu.aldenix.notify.PostProfilesApplySuccess.msg".equals(intent.getAction())) {
                    // From here on, success branches call performFunction without reading its
                    // result, and failure branches follow the shared onFunctionFailure pattern.
                    pfuLog.addLog(TAG, "com.velralio.pfu.aldenix.notify.PostProfilesApplySuccess.msg",3);
                    int m_nCurProcessType = intent.getIntExtra("com.velralio.pfu.aldenix.notify.receive.type", -9999);
                    if(device != null) device.performFunction(m_nCurProcessType, data);
                }

                else if("com.velralio.pfu.aldenix.notify.PostProfilesApplyFailure.msg".equals(intent.getAction())) {
                    pfuLog.addLog(TAG, "com.velralio.pfu.aldenix.notify.PostProfilesApplyFailure.msg",3);
                    FwError m_Error = (FwError)intent.getSerializableExtra("com.velralio.pfu.aldenix.notify.Error.data");
                    int m_nCurProcessType = intent.getIntExtra("com.velralio.pfu.aldenix.notify.receive.type", -9999);
                    if(device != null) device.onFunctionFailure(m_nCurProcessType,intent.getAction(),m_Error);
                }

                else if("com.velralio.pfu.aldenix.notify.SyncProfilesSuccess.msg".equals(intent.getAction())) {
                    pfuLog.addLog(TAG, "com.velralio.pfu.aldenix.notify.SyncProfilesSuccess.msg",3);
                    int m_nCurProcessType = intent.getIntExtra("com.velralio.pfu.aldenix.notify.receive.type", -9999);
                    if(device != null) device.performFunction(m_nCurProcessType, data);
                }

                else if("com.velralio.pfu.aldenix.notify.SyncProfilesFailure.msg".equals(intent.getAction())) {
                    pfuLog.addLog(TAG, "com.velralio.pfu.aldenix.notify.SyncProfilesFailure.msg",3);
                    FwError m_Error = (FwError)intent.getSerializableExtra("com.velralio.pfu.aldenix.notify.Error.data");
                    int m_nCurProcessType = intent.getIntExtra("com.velralio.pfu.aldenix.notify.receive.type", -9999);
                    if(device != null) device.onFunctionFailure(m_nCurProcessType,intent.getAction(),m_Error);
                }

                else if("com.velralio.pfu.aldenix.notify.PostUpdateFirmwaresuccess.msg".equals(intent.getAction())) {
                    pfuLog.addLog(TAG, "com.velralio.pfu.aldenix.notify.PostUpdateFirmwaresuccess.msg",3);
                    int m_nCurProcessType = intent.getIntExtra("com.velralio.pfu.aldenix.notify.receive.type", -9999);
                    if(device != null) device.performFunction(m_nCurProcessType, data);
                }

                else if("com.velralio.pfu.aldenix.notify.PostUpdateFirmwareFailure.msg".equals(intent.getAction())) {
                    pfuLog.addLog(TAG, "com.velralio.pfu.aldenix.notify.PostUpdateFirmwareFailure.msg",3);
                    FwError m_Error = (FwError)intent.getSerializableExtra("com.velralio.pfu.aldenix.notify.Error.data");
                    int m_nCurProcessType = intent.getIntExtra("com.velralio.pfu.aldenix.notify.receive.type", -9999);
                    if(device != null) device.onFunctionFailure(m_nCurProcessType,intent.getAction(),m_Error);
                }

                else if("com.velralio.pfu.aldenix.notify.GetdownloadInfosuccess.msg".equals(intent.getAction())) {
                    pfuLog.addLog(TAG, "com.velralio.pfu.aldenix.notify.GetdownloadInfosuccess.msg",3);
                    // The data key is spelled GetDownloadInfoSuccess, with capital D and S, while
                    // the action is GetdownloadInfosuccess. Each string must match the sender
                    // exactly, and the bundle reuses the data key.
                    Serializable m_DownloadInfo = CastUtils.cast(intent.getSerializableExtra("com.velralio.pfu.aldenix.notify.GetDownloadInfoSuccess.data"));
                    data.putSerializable("com.velralio.pfu.aldenix.notify.GetDownloadInfoSuccess.data", m_DownloadInfo);
                    int m_nCurProcessType = intent.getIntExtra("com.velralio.pfu.aldenix.notify.receive.type", -9999);
                    if(device != null) device.performFunction(m_nCurProcessType, data);
                }

                else if("com.velralio.pfu.aldenix.notify.GetdownloadInfoFailure.msg".equals(intent.getAction())) {
                    pfuLog.addLog(TAG, "com.velralio.pfu.aldenix.notify.GetdownloadInfoFailure.msg",3);
                    FwError m_Error = (FwError)intent.getSerializableExtra("com.velralio.pfu.aldenix.notify.Error.data");
                    int m_nCurProcessType = intent.getIntExtra("com.velralio.pfu.aldenix.notify.receive.type", -9999);
                    if(device != null) device.onFunctionFailure(m_nCurProcessType,intent.getAction(),m_Error);
                }

                else if("com.velralio.pfu.aldenix.notify.PostKeepAliveSuccess.msg".equals(intent.getAction())) {
                    pfuLog.addLog(TAG, "com.velralio.pfu.aldenix.notify.PostKeepAliveSuccess.msg",3);
                    int m_nCurProcessType = intent.getIntExtra("com.velralio.pfu.aldenix.notify.receive.type", -9999);
                    if(device != null) device.performFunction(m_nCurProcessType, data);
                }

                else if("com.velralio.pfu.aldenix.notify.PostKeepAliveFailure.msg".equals(intent.getAction())) {
                    pfuLog.addLog(TAG, "com.velralio.pfu.aldenix.notify.PostKeepAliveFailure.msg",3);
                    FwError m_Error = (FwError)intent.getSerializableExtra("com.velralio.pfu.aldenix.notify.Error.data");
                    int m_nCurProcessType = intent.getIntExtra("com.velralio.pfu.aldenix.notify.receive.type", -9999);
                    if(device != null) device.onFunctionFailure(m_nCurProcessType,intent.getAction(),m_Error);
                }

                else if("com.velralio.pfu.aldenix.notify.PostNetworkUpdateSuccess.msg".equals(intent.getAction())) {
                    pfuLog.addLog(TAG, "com.velralio.pfu.aldenix.notify.PostNetworkUpdateSuccess.msg",3);
                    int m_nCurProcessType = intent.getIntExtra("com.velralio.pfu.aldenix.notify.receive.type", -9999);
                    if(device != null) device.performFunction(m_nCurProcessType, data);
                }

                else if("com.velralio.pfu.aldenix.notify.PostNetworkUpdateFailure.msg".equals(intent.getAction())) {
                    pfuLog.addLog(TAG, "com.velralio.pfu.aldenix.notify.PostNetworkUpdateFailure.msg",3);
                    FwError m_Error = (FwError)intent.getSerializableExtra("com.velralio.pfu.aldenix.notify.Error.data");
                    int m_nCurProcessType = intent.getIntExtra("com.velralio.pfu.aldenix.notify.receive.type", -9999);
                    if(device != null) device.onFunctionFailure(m_nCurProcessType,intent.getAction(),m_Error);
                }

                else if("com.velralio.pfu.aldenix.notify.PostScloudCheckSuccess.msg".equals(intent.getAction())) {
                    pfuLog.addLog(TAG, "com.velralio.pfu.aldenix.notify.PostScloudCheckSuccess.msg",3);
                    int m_nCurProcessType = intent.getIntExtra("com.velralio.pfu.aldenix.notify.receive.type", -9999);
                    if(device != null) device.performFunction(m_nCurProcessType, data);

                }

                else if("com.velralio.pfu.aldenix.notify.PostScloudCheckFailure.msg".equals(intent.getAction())) {
                    pfuLog.addLog(TAG, "com.velralio.pfu.aldenix.notify.PostScloudCheckFailure.msg",3);
                    FwError m_Error = (FwError)intent.getSerializableExtra("com.velralio.pfu.aldenix.notify.Error.data");
                    int m_nCurProcessType = intent.getIntExtra("com.velralio.pfu.aldenix.notify.receive.type", -9999);
                    if(device != null) device.onFunctionFailure(m_nCurProcessType,intent.getAction(),m_Error);
                }

                else if("com.velralio.pfu.aldenix.notify.PostNotifyCapturingSuccess.msg".equals(intent.getAction())) {
                    pfuLog.addLog(TAG, "com.velralio.pfu.aldenix.notify.PostNotifyCapturingSuccess.msg",3);
                    int m_nCurProcessType = intent.getIntExtra("com.velralio.pfu.aldenix.notify.receive.type", -9999);
                    if(device != null) device.performFunction(m_nCurProcessType, data);
                }

                else if("com.velralio.pfu.aldenix.notify.PostNotifyCapturingFailure.msg".equals(intent.getAction())) {
                    pfuLog.addLog(TAG, "com.velralio.pfu.aldenix.notify.PostNotifyCapturingFailure.msg",3);
                    FwError m_Error = (FwError)intent.getSerializableExtra("com.velralio.pfu.aldenix.notify.Error.data");
                    int m_nCurProcessType = intent.getIntExtra("com.velralio.pfu.aldenix.notify.receive.type", -9999);
                    if(device != null) device.onFunctionFailure(m_nCurProcessType,intent.getAction(),m_Error);
                }

                else if("com.velralio.pfu.aldenix.notify.PostUploadFirmwaresuccess.msg".equals(intent.getAction())) {
                    pfuLog.addLog(TAG, "com.velralio.pfu.aldenix.notify.PostUploadFirmwaresuccess.msg",3);
                    int m_nCurProcessType = intent.getIntExtra("com.velralio.pfu.aldenix.notify.receive.type", -9999);
                    if(device != null) device.performFunction(m_nCurProcessType, data);
                }

                else if("com.velralio.pfu.aldenix.notify.PostUploadFirmwareFailure.msg".equals(intent.getAction())) {
                    pfuLog.addLog(TAG, "com.velralio.pfu.aldenix.notify.PostUploadFirmwareFailure.msg",3);
                    FwError m_Error = (FwError)intent.getSerializableExtra("com.velralio.pfu.aldenix.notify.Error.data");
                    int m_nCurProcessType = intent.getIntExtra("com.velralio.pfu.aldenix.notify.receive.type", -9999);
                    if(device != null) device.onFunctionFailure(m_nCurProcessType,intent.getAction(),m_Error);
                }

                else if("com.velralio.pfu.aldenix.notify.PostProfilesChangeSuccess.msg".equals(intent.getAction())) {
                    pfuLog.addLog(TAG, "com.velralio.pfu.aldenix.notify.PostProfilesChangeSuccess.msg",3);
                    int m_nCurProcessType = intent.getIntExtra("com.velralio.pfu.aldenix.notify.receive.type", -9999);
                    if(device != null) device.performFunction(m_nCurProcessType, data);
                }

                else if("com.velralio.pfu.aldenix.notify.PostProfilesChangeFailure.msg".equals(intent.getAction())) {
                    pfuLog.addLog(TAG, "com.velralio.pfu.aldenix.notify.PostProfilesChangeFailure.msg",3);
                    FwError m_Error = (FwError)intent.getSerializableExtra("com.velralio.pfu.aldenix.notify.Error.data");
                    int m_nCurProcessType = intent.getIntExtra("com.velralio.pfu.aldenix.notify.receive.type", -9999);
                    if(device != null) device.onFunctionFailure(m_nCurProcessType,intent.getAction(),m_Error);
                }
            }
        };
    }

    /**
     * 预防误操作 同一命令在2000ms内的重复触发无效
     */
    private boolean shouldHandle(int command) {
        // Debounces each command separately. A command is accepted if it has no record, or if more
        // than 2000 ms have passed since its last accepted time; acceptance stores the current
        // time. A rejected call leaves the stored time unchanged, so the window runs from the last
        // acceptance, not the last arrival. Example: command 1 accepted at 10000 ms is rejected at
        // 11500 and at 12000 (exactly 2000 elapsed, not more), then accepted at 12001.
        long currentTime = System.currentTimeMillis();
        // Keys are the command's decimal string, so command 16 is stored and looked up as "16".
        if (lastTriggerTimes.containsKey(String.valueOf(command))) {
            String lastTriggerTime = (String) lastTriggerTimes.get(String.valueOf(command));
            // An empty stored value is treated like no record; values written by this method are
            // never empty.
            if (TextUtils.isEmpty(lastTriggerTime)) {
                lastTriggerTimes.put(String.valueOf(command), String.valueOf(currentTime));
                return true;
            } else {
                // Uses wall-clock time. If the clock moves back, the difference turns negative and
                // the command stays rejected until more than 2000 ms past the stored time.
                if (currentTime - Long.parseLong(lastTriggerTime) > 2000) {
                    lastTriggerTimes.put(String.valueOf(command), String.valueOf(currentTime));
                    return true;
                } else {
                    return false;
                }
            }
        }
        lastTriggerTimes.put(String.valueOf(command), String.valueOf(currentTime));
        return true;
    }

    private DatagramSocket createTriggerSocket(int port) {
        // Opens a UDP socket bound to the given port on all local addresses, then, on API level 23
        // (M) and later, tries to route it through the first Wi-Fi network that
        // ConnectivityManager reports. A failure to create the socket or to set its timeout
        // returns null. A failure in the Wi-Fi binding is only logged, and the socket is still
        // returned.
        pfuLog.addLog(TAG, "Current Thread id :" + Thread.currentThread().getId() + ";Method Begin",3);
        DatagramSocket server;
        try {
            // A SocketException here, for example when the port is already in use, jumps to the
            // outer catch and returns null before any binding is tried.
            server = new DatagramSocket(port);
            pfuLog.addLog(TAG, " Success to create the trigger socket. ", 3);
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager != null) {
            try {
                String tmpString;

                // The network APIs are looked up and called by reflection, so a missing method or
                // a failing call surfaces as an exception caught below. All lookups happen before
                // any network is inspected.
                Class<?> networkClass = Class.forName("android.net.Network");
                Method getAllNetworksMethod = ConnectivityManager.class.getDeclaredMethod("getAllNetworks");
                Method getNetworkInfoMethod = ConnectivityManager.class.getDeclaredMethod("getNetworkInfo",networkClass);
                Method bindSocketMethod = networkClass.getDeclaredMethod("bindSocket", DatagramSocket.class);

                // getAllNetworks returns every network the system currently knows, in the system's
                // own order. The loop binds to the first whose type is TYPE_WIFI and stops; if
                // none is Wi-Fi, the socket stays unbound to any network.
                Object[] networks = (Object[]) getAllNetworksMethod.invoke(connectivityManager);
                if (networks != null) {
                    tmpString =  "AllNetworks count:" + networks.length;
                    pfuLog.addLog(TAG, tmpString, 2);
                    for (Object network : networks) {
                        tmpString =  "network toString:" + network.toString();
                        pfuLog.addLog(TAG, tmpString, 2);

                        // The long log line reads every NetworkInfo field for diagnostics only; it
                        // does not affect which network is chosen.
                        NetworkInfo networkInfo = (NetworkInfo) getNetworkInfoMethod.invoke(connectivityManager,network);
                        tmpString =  "networkInfo info: "
                                + "getDetailedState():" + networkInfo.getDetailedState()
                                + "|| getExtraInfo():" + networkInfo.getExtraInfo()
                                + "|| getReason():" + networkInfo.getReason()
                                + "|| getState():" + networkInfo.getState()
                                + "|| getSubtype():" + networkInfo.getSubtype()
                                + "|| getSubtypeName():" + networkInfo.getSubtypeName()
                                + "|| getType():" + networkInfo.getType()
                                + "|| getTypeName():" + networkInfo.getTypeName()

                                + "|| isAvailable():" + networkInfo.isAvailable()
                                + "|| isConnected(():" + networkInfo.isConnected()
                                + "|| isConnectedOrConnecting():" + networkInfo.isConnectedOrConnecting()
                                + "|| isFailover():" + networkInfo.isFailover()
                                + "|| isRoaming():" + networkInfo.isRoaming()

                                + "|| toString():" + networkInfo.toString();
                        pfuLog.addLog(TAG, tmpString, 2);

                        if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) { // TYPE_WIFI
                            // Network.bindSocket makes the already-open server socket send and
                            // receive over that network only.
                            bindSocketMethod.invoke(network, server);
                            tmpString =  "bindSocket:" + server;
                            pfuLog.addLog(TAG, tmpString, 2);
                            break;
                        }
                    }
                }

            } catch (Exception e2) {
                // Reflection and binding failures land here alike; they are logged and control
                // falls through, so the unbound socket is still configured and returned.
                e2.printStackTrace();
                pfuLog.addLog(TAG, "Device Create Trigger DatagramSocket is bind to network Failed!", 2);
                pfuLog.printExceptionLog(e2,3);
            }
            }
        }
        } catch (SocketException e) {
            pfuLog.addLog(TAG, " Faile to create the trigger socket. ", 2);
            pfuLog.printExceptionLog(e,3);
            return null;
        }
        try {
            // The 100 ms receive timeout makes receive return regularly even with no traffic, so
            // the listener loop can re-check triggerSocket and end after stopListening.
            server.setSoTimeout(100);
        } catch (IOException ioe) {
            pfuLog.addLog(TAG, " Failed to set trigger server socket option.", 2);
            pfuLog.printExceptionLog(ioe,3);
            pfuLog.addLog(TAG, "Current Thread id :" + Thread.currentThread().getId() + ";Err : Failed to set trigger server socket option.", 3);
            return null;
        }

        // The socket is returned open and configured. The listener thread owns it, and
        // stopListening closes it.
        pfuLog.addLog(TAG, "Current Thread id :" + Thread.currentThread().getId() + ";Method End",3);
        return server;
    }

    protected void startListening() {

        // Returns at once while a socket is held, so a second call does not start another
        // listening thread once the first one has its socket.
        if (triggerSocket != null) return;

        // start thread to process the trigger connection
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {

                // One 68-byte buffer is reused for every packet, and parseTrigger reads it in
                // place, so each packet is fully handled before the next receive overwrites it.
                byte[] buffer = new byte[68];
                DatagramPacket dPacket = new DatagramPacket(buffer, 68);

                // Port 55265 is fixed. If creation fails the field stays null, the loop never runs
                // and the thread ends, and a later startListening call can try again.
                triggerSocket = createTriggerSocket(55265);

                // Runs until stopListening clears the field. Closing the socket makes a blocked
                // receive throw, and the catch sends control back to this check.
                while (triggerSocket != null) {

                    try {
                        triggerSocket.receive(dPacket);//此处阻塞
                    } catch (SocketTimeoutException e) {
                        // Timeouts and every other receive error are retried alike, so a closed
                        // socket keeps failing here until the field becomes null.
                        continue;
                    } catch (Exception ex) {
                        continue;
                    }

                    // A datagram shorter than 68 bytes is rejected here. A longer one is cut to 68
                    // bytes by receive and is then rejected by the length field in parseTrigger
                    // unless that field says 68.
                    if (dPacket.getLength() != 68) {
                        Log.d(TAG,"收到的 TRIGGER 数据长度不正确");
                        continue;
                    }

                    // New result and trigger objects per packet, so no field from an earlier
                    // packet carries over into this one.
                    CommandResult result = new CommandResult();

                    TriggerData data = new TriggerData();

                    if (dPacket.getAddress() != null)
                        dPacket.getAddress().getHostAddress();

                    // A false return means the packet is only logged as malformed; no command is
                    // acted on.
                    if (parseTrigger(buffer, data, result)) {

                        // Broadcasts go through the local manager, so only receivers registered
                        // inside this process see them.
                        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(context);
                        Log.d(TAG,"trigger 收到的 local id " + data.localId);
                        Log.d(TAG,"扫描仪的 Mac 地址：" + data.mac);
                        Log.d(TAG,"扫描仪的 ip 地址：" + data.ip);
                        Log.d(TAG,"当前设备的 local id " + DeviceUtils.getLocalId(context));

                        Intent intent = null;
                        // Each case compares the packet's local id with
                        // DeviceUtils.getLocalId(context), ignoring case. Cases 1, 16, 17, 32 and
                        // 33 also accept the fixed 32-character literal id. Cases 2 and 3 accept
                        // only a real match, and case 35 acts on a mismatch.
                        switch (data.command) {
                            case 1:
                                Log.d(TAG,"SSDef.TRIGGER_COMMAND_SCAN_PAPER");
                                // shouldHandle(1) is evaluated first, so a packet whose id does
                                // not match still records its time and blocks a matching command-1
                                // packet for the next 2000 ms.
                                if (shouldHandle(1) && ((! TextUtils.isEmpty(DeviceUtils.getLocalId(context))
                                        && DeviceUtils.getLocalId(context).equalsIgnoreCase(data.localId)) || data.localId.equalsIgnoreCase("00000000000000000000000000000000")) ) {//当前设备按下扫描按钮

                                    // The scan-button broadcast goes out only when a device is set
                                    // and its scan status is 4099; otherwise the press is dropped
                                    // after being debounced.
                                    if(device != null && device.getScanStatus().getStatus() == 4099) {//可扫描状态
                                        intent = new Intent("com.velralio.pfu.mobile.device.notify.SSDeviceDidPressScanButton.msg");//扫描按钮按下
                                        localBroadcastManager.sendBroadcast(intent);
                                    }

                                }
                                break;
                            case 2:
                                Log.d(TAG,"SSDef.TRIGGER_COMMAND_SCAN_END_PAPER");
                                // Commands 2 and 3 need a non-empty local id equal to the
                                // packet's; the literal id does not qualify. Their broadcasts are
                                // sent whether or not a device is set.
                                if (shouldHandle(2) && ! TextUtils.isEmpty(DeviceUtils.getLocalId(context))
                                        && DeviceUtils.getLocalId(context).equalsIgnoreCase(data.localId)) {
                                    intent = new Intent("com.velralio.pfu.mobile.device.notify.SSDeviceDidFinishScan.msg");//扫描结束
                                    localBroadcastManager.sendBroadcast(intent);
                                }
                                break;
                            case 3:
                                Log.d(TAG,"SSDef.TRIGGER_COMMAND_SCAN_CANCEL_PAPER");

                                if (shouldHandle(3) && !TextUtils.isEmpty(DeviceUtils.getLocalId(context))
                                        && DeviceUtils.getLocalId(context).equalsIgnoreCase(data.localId)) {
                                    intent = new Intent("com.velralio.pfu.mobile.device.notify.SSDeviceDidPressCancelButton.msg");
                                    localBroadcastManager.sendBroadcast(intent);//取消扫描按钮按下
                                }
                                break;

                            case 48:
                                Log.d(TAG,"SSDef.TRIGGER_COMMAND_PROFILE_INFO_UPDATE_NOTIFICATION");
                                if (!TextUtils.isEmpty(DeviceUtils.getLocalId(context))) {
                                    DeviceUtils.getLocalId(context).equalsIgnoreCase(data.localId);
                                }
                                break;

                            case 18:

                                Log.d(TAG,"SSDef.TRIGGER_COMMAND_RELEASE_SCANNER_ORDER");
                                //保留

                                break;

                            case 16:

                                Log.d(TAG,"SSDef.TRIGGER_COMMAND_RELEASE_SCANNER_NORMAL");

                                // As with command 1, the debounce is checked before the id, so a
                                // non-matching packet also uses up the window for command 16.
                                if (shouldHandle(16) && ((!TextUtils.isEmpty(DeviceUtils.getLocalId(context))
                                        && DeviceUtils.getLocalId(context).equalsIgnoreCase(data.localId)) || data.localId.equalsIgnoreCase("00000000000000000000000000000000"))) {
                                    // disconnectIx runs only when the connection status is 4099,
                                    // but the power-off broadcast below is sent whenever the id
                                    // test passed, even with no device set.
                                    if (device != null) {
                                        if (device.getConnectionStatus().getStatus() == 4099) {//socket物理连接时断开
                                            device.disconnectIx();
                                        }
                                    }
                                    intent = new Intent("com.velralio.pfu.mobile.device.notify.SSDeviceDidPowerOff.msg");
                                    localBroadcastManager.sendBroadcast(intent);

                                }

                                break;
                            case 17:

                                Log.d(TAG,"SSDef.TRIGGER_COMMAND_RELEASE_SCANNER_ENFORCE");

                                // Command 17 uses disconnect rather than disconnectIx and sends no
                                // broadcast.
                                if (shouldHandle(17) && (( !TextUtils.isEmpty(DeviceUtils.getLocalId(context))
                                        && DeviceUtils.getLocalId(context).equalsIgnoreCase(data.localId)) || data.localId.equalsIgnoreCase("00000000000000000000000000000000"))) {
                                    if (device != null && device.getConnectionStatus().getStatus() == 4099) {
                                        device.disconnect();
                                    }
                                }

                                break;
                            case 34:

                                Log.d(TAG,"SSDef.TRIGGER_COMMAND_RELEASE_SCANNER_BATTERY_SAVE_MODE");
                                //保留 不处理

                                break;
                            case 35:

                                Log.d(TAG,"SSDef.TRIGGER_COMMAND_HOST_ID_REGISTRATION_NOTIFICATION");
                                // The id test is reversed here: this branch runs when this host
                                // has no local id or a different one. shouldHandle(35) is reached
                                // only after that test passes, and disconnectFallback then runs
                                // only for a connected device (status 4099) whose MAC matches the
                                // packet's.
                                if (TextUtils.isEmpty(DeviceUtils.getLocalId(context))
                                        || !DeviceUtils.getLocalId(context).equalsIgnoreCase(data.localId)) {// local_id不同时断开连接

                                    Log.d(TAG,"other device connect");
                                    // Unlike setDevice, this MAC comparison is case-sensitive.
                                    // parseTrigger produces upper-case, colon-separated text, so
                                    // the device's MAC must be in that same form to match.
                                    if (shouldHandle(35) && device != null && device.getConnectionStatus().getStatus() == 4099
                                            && device.getMacAddress().equals(data.mac)) {

                                        PFUDeviceError error = device.disconnectFallback();
                                        Log.d(TAG,"error ：" + error.getErrorCode());
                                    }
                                }
                                break;
                            case 32:
                                Log.d(TAG,"SSDef.TRIGGER_COMMAND_SCAN_TIME_OUT");

                                // Same id rule as command 1. The MAC must also match exactly
                                // before disconnectIx runs, and nothing is broadcast.
                                if (shouldHandle(32) && ((!TextUtils.isEmpty(DeviceUtils.getLocalId(context))
                                        && DeviceUtils.getLocalId(context).equalsIgnoreCase(data.localId)) || data.localId.equalsIgnoreCase("00000000000000000000000000000000"))) {
                                    Log.d(TAG,"Lot6タイムアウト前通知");
                                    if (device != null && device.getConnectionStatus().getStatus() == 4099
                                            && device.getMacAddress().equals(data.mac)) {//socket物理连接时断开

                                        device.disconnectIx();
                                    }

                                }
                                break;
                            case 33:

                                Log.d(TAG,"SSDef.TRIGGER_COMMAND_CONNECT");
                                if ((!TextUtils.isEmpty(DeviceUtils.getLocalId(context))
                                        && DeviceUtils.getLocalId(context).equalsIgnoreCase(data.localId)) || data.localId.equalsIgnoreCase("00000000000000000000000000000000")) {
                                    // Here the debounce is checked only after the id passes, so a
                                    // non-matching packet does not use up the window; a matching
                                    // one only logs.
                                    if (shouldHandle(33)) {
                                        Log.d(TAG,"SSDef.TRIGGER_COMMAND_CONNECT connect");
                                    }

                                }
                                break;
                            default:
                                // Unknown commands are logged and ignored, and they are not
                                // debounced.
                                Log.d(TAG,"未知 socket 状态：" + data.command);
                        }

                    } else {
                        Log.d(TAG,"收到的 TRIGGER 数据解析不正确");
                    }

                }
            }
        });
        thread.start();
    }

    /**
     * Closing makes a pending receive on the listener thread throw. Clearing the field ends that
     * loop and lets a later startListening create a new socket on a fresh thread.
     */
    protected void stopListening() {
        if (triggerSocket != null) {
            triggerSocket.close();
            triggerSocket = null;
        }
    }


    /**
     * 解析udp发送过来的消息 触发传感器
     */
    private boolean parseTrigger(byte [] data, TriggerData triggerData, CommandResult result) {
        // Decodes a big-endian 68-byte packet laid out as follows: bytes 0-3 total length (must be
        // 68), 4-7 key code (must equal TriggerData.keyInfo.getKeyCode()), 8-11 command, 12-15
        // prefix, 16 status, 17-19 skipped, 20-23 IP, 24-31 MAC (first six bytes used), 32-51
        // skipped, 52-67 local id. Both checks come before any write, so triggerData is untouched
        // when false is returned.
        pfuLog.addLog(TAG, "Current Thread id :" + Thread.currentThread().getId() + ";Method Begin",3);
        // Resetting first keeps a reused result from holding an earlier error code; on failure,
        // code names the check that failed.
        result.reset();

        // The listener always passes its 68-byte buffer, so this check matters only for null or
        // other-sized input from other callers.
        if (data == null || data.length != 68) {
            result.code = CommandResult.ErrorCode.errParamCheckFailed;
            pfuLog.addLog(TAG, "Current Thread id :" + Thread.currentThread().getId() + ";Method End " + " Err : parse Trigger Fialed to check param", 3);
            return false;
        }

        int total_len = 0;
        ByteBuffer bb = ByteBuffer.wrap(data);
        bb.order(ByteOrder.BIG_ENDIAN);//一般设置

        // The length field is checked separately from the buffer size. For example, a 100-byte
        // datagram cut to 68 still carries 100 here and is rejected.
        total_len = bb.getInt();

        if (68 != total_len) {

            result.code = CommandResult.ErrorCode.errLenFieldIncorrect;
            pfuLog.addLog(TAG, "Current Thread id :" + Thread.currentThread().getId() + ";Method End "  + " Err : parse Trigger data length incorrect", 3);
            return false;
        }

        long key_code = 0;
        
        // getInt reads a signed value, which is widened to long before the comparison with the key
        // code.
        key_code = bb.getInt();
        
        if (TriggerData.keyInfo.getKeyCode() != key_code) {
            result.code = CommandResult.ErrorCode.errKeyFieldIncorrect;
            pfuLog.addLog(TAG, "Current Thread id :" + Thread.currentThread().getId() + ";Method End "  + " Err : parse Trigger key field incorrect", 3);
            return false;
        }
        // Read as a big-endian int. For example, bytes 00 00 00 10 give 16, which the listener's
        // switch handles as case 16.
        triggerData.command = bb.getInt();
        
        triggerData.prefix[0] = bb.get();
        triggerData.prefix[1] = bb.get();
        triggerData.prefix[2] = bb.get();
        triggerData.prefix[3] = bb.get();
        triggerData.status = bb.get();
        // Three bytes are skipped so the IP read starts at offset 20.
        bb.get();
        bb.get();
        bb.get();
        byte[] ip = new byte[4];
        bb.get(ip);

        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 4; i++) {
            sb.append(Integer.toHexString(ip[i] & 0xff));
        }
        // Nothing in this class compares ip; the listener only logs it.
        triggerData.ip = sb.toString().toUpperCase();

        byte[] mac = new byte[8];

        bb.get(mac);

        sb.delete(0, sb.length());
        for (int i = 0; i < 5; i++) {
            // %02X prints a byte as two unsigned hex digits; for example, 0xAB prints AB. The
            // first five bytes each get a trailing colon and the sixth ends the text, giving a
            // form such as 00:1A:2B:3C:4D:5E. The last two of the eight bytes read are not used.
            sb.append(String.format(Locale.US, "%02X", mac[i]));
            sb.append(":");
       }
        sb.append(String.format(Locale.US, "%02X", mac[5]));
        // This text is what commands 32 and 35 compare with device.getMacAddress().
        triggerData.mac = sb.toString();

        // Four ints and four single bytes, 20 bytes in all, are skipped to reach the local id at
        // offset 52.
        bb.getInt();
        bb.getInt();
        bb.getInt();
        bb.getInt();
        bb.get();
        bb.get();
        bb.get();
        bb.get();
        byte[] localIdBytes = new byte[16];
        bb.get(localIdBytes);
        sb.delete(0, sb.length());
        // The 16 bytes become 32 upper-case hex digits, the same length as the literal id tested
        // in the listener. For example, a first byte of 0x0A gives "0A".
        for (byte idByte : localIdBytes) sb.append(String.format("%02X",idByte & 0xFF));

        //最终的字符串
        triggerData.localId = sb.toString().toUpperCase();

        pfuLog.addLog(TAG, "Current Thread id :" + Thread.currentThread().getId() + ";Method End", 3);
        return true;
    }

    public void setDevice(PFUSSDevice d) {

        // A different device is detected by a case-insensitive MAC comparison. The old device then
        // has its keep-alive and auto-disconnect timer stopped, is disconnected with disconnectIx,
        // and has its pending actions cleared, all before the field is overwritten, since no
        // reference to it remains here afterwards. Passing a device with the same MAC replaces the
        // object without this teardown.
        if ( device != null && ! device.getMacAddress().equalsIgnoreCase(d.getMacAddress()) ) {
            device.stopKeepAlive();
            device.stopAutoDisconnectTimer();
            device.disconnectIx();
            device.clearPendingActions();
        }

        device = d;
        // Stores this manager's first-call context statically on PFUSSDevice on every call,
        // whether or not the device changed.
        PFUSSDevice.setAppContext(context);
    }

    /**
     * Read by the receiver on the main thread and by the trigger thread. Every use here checks for
     * null, and while it is null both paths skip every device call.
     */
    private  PFUSSDevice device;

}
