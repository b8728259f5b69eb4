/*
 * Fetches device information over HTTP on a background thread and reports the result to the app
 * through local broadcasts. start stores the endpoint, request type and session parameter, then
 * hands a FetchTask to a single-thread executor; the task runs execute off the main thread and
 * posts onResponse back to the main looper. A static busy flag, claimed under the class lock in
 * execute and cleared at the end of onResponse, lets only one request run at a time across all
 * instances. onResponse turns a 200 body into a JobSettings success broadcast and every other
 * status into an FwError failure broadcast.
 */
package app.aldenix;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.net.HttpURLConnection;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

class DeviceInfoRequest {

    /**
     * Static, so constructing any new instance replaces the context that execute and onResponse of
     * every instance use from then on.
     */
    private static Context appContext;
    // set while a request is in flight; shared by all instances
    private static volatile boolean busy = false;

    /**
     * Request inputs copied from start's arguments; endpoint and param are read on the worker
     * thread in execute, requestType on the main thread in onResponse.
     */
    private String endpoint = "";
    private int requestType = 0;
    private String param = "";

    /**
     * Only records the context; nothing is sent until start is called.
     */
    DeviceInfoRequest(Context context) {
        appContext = context;
    }


    /**
     * Needs at least three arguments in this order: endpoint String, request type int (passed
     * boxed), session parameter String. A shorter array throws ArrayIndexOutOfBoundsException, a
     * wrong type throws ClassCastException, and a null second argument throws NullPointerException
     * on unboxing, all before any thread starts.
     */
    public void start(Object... objects) {
        this.endpoint = (String)objects[0];
        this.requestType = (int)objects[1];
        this.param = (String)objects[2];

        // A new executor is created on every call; shutdown right after submit still lets the
        // queued task run, and no further tasks can be added to it.
        ExecutorService service = Executors.newSingleThreadExecutor();
        service.submit(new FetchTask());
        service.shutdown();
    }

    /**
     * Runs on the executor thread so the blocking HTTP call stays off the main thread, then hands
     * the result back through handler.
     */
    private class FetchTask implements Runnable {
        /**
         * Bound explicitly to the main looper, so onResponse runs on the main thread whichever
         * thread builds the task.
         */
        Handler handler = new Handler(Looper.getMainLooper());
        /**
         * Carries the result from the worker thread to the posted callback; it is null when
         * another request already held the busy flag.
         */
        private HttpClient.ApiResponse response;

        @Override
        public void run() {

            response = execute();
            // Posted even when response is null; onResponse returns early in that case.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    onResponse(response);
                }
            });
        }
    }

    /**
     * The read and the set of busy happen inside one synchronized block, so two workers cannot
     * both see false and both proceed. Only the claimer performs the request. A caller that loses
     * returns null and leaves the flag set, because the claimer's onResponse is what clears it.
     */
    protected HttpClient.ApiResponse execute() {
        boolean claimed;
        synchronized (DeviceInfoRequest.class) {
            claimed = !busy;
            busy = true;
        }
        if(claimed){
            HttpClient http = HttpClient.getInstance();
            // bindToWifi and unbindWifi bracket the request call on the shared HttpClient
            // instance.
            http.bindToWifi(appContext);
            HttpClient.ApiResponse response;
            // A null or empty param selects the plain get; any other value is passed to
            // getWithSession together with the endpoint.
            if (TextUtils.isEmpty(param)) {
                response = http.get(appContext, endpoint);
            } else {
                response = http.getWithSession(appContext, endpoint, param);
            }
            http.unbindWifi();
            return response;
        }
        return null;
    }

    /**
     * Runs on the main thread. A null result means this request never claimed the busy flag, so it
     * returns before the reset at the end and leaves the running request's claim intact. Each case
     * of the switch sends one broadcast tagged with requestType, so receivers can tell which call
     * it answers.
     */
    protected void onResponse(HttpClient.ApiResponse result) {
        if(result == null) {
            return;
        }
        LocalBroadcastManager broadcaster = LocalBroadcastManager.getInstance(appContext);
        switch (result.getStatusCode()) {
            case HttpURLConnection.HTTP_OK:
                try {
                    // Each half stays null when the body lacks its key, and it reaches JobSettings
                    // as null.
                    ScanConfig eepDataBox = null;
                    ImageOptions jsonBox = null;

                    // This constructor is the only call in the branch that throws JSONException,
                    // for a body that is not a JSON object; the opt accessors below return
                    // defaults instead of throwing.
                    JSONObject root = new JSONObject(result.getBody());

                    // When "parsed" exists but is not an object, jsonObj is null and a ScanConfig
                    // is still built, with all four parts null.
                    if(root.has("parsed")) {
                        JSONObject jsonObj = root.optJSONObject("parsed");
                        ScanConfig.ImageParams imageSetupParam = null;
                        ScanConfig.Dimensions scannerModel = null;
                        ScanConfig.ScanMetadata firmwareVersion = null;
                        ScanConfig.Option customAppInfo = null;

                        // The four blocks are independent: a missing or non-object section leaves
                        // only its own part null.
                        if(jsonObj != null) {
                            {
                                JSONObject imageSetup = jsonObj.optJSONObject("eep");
                                if (imageSetup != null) {
                                    String serialNumber = imageSetup.optString("serial_number", "");
                                    int languageCode = imageSetup.optInt("language", 0);
                                    // Counters stay 0 when the count object is absent.
                                    int total = 0;
                                    int afterCleaning = 0;
                                    int brakeRoller = 0;
                                    int brakeRollerLifespan = 0;
                                    int pickRoller = 0;
                                    int pickRollerLifespan = 0;
                                    JSONObject count = imageSetup.optJSONObject("count");
                                    if (count != null) {
                                        total = count.optInt("total", 0);
                                        afterCleaning = count.optInt("after_cleaning", 0);
                                        brakeRoller = count.optInt("brake_roller", 0);
                                        brakeRollerLifespan = count.optInt("brake_roller_lifespan", 0);
                                        pickRoller = count.optInt("pick_roller", 0);
                                        pickRollerLifespan = count.optInt("pick_roller_lifespan", 0);
                                    }
                                    ScanConfig.ImageParams.ScanArea imageScanInfo = new ScanConfig.ImageParams.ScanArea(total, afterCleaning, brakeRoller
                                            , brakeRollerLifespan, pickRoller, pickRollerLifespan);
                                    // total is reused. The ScanArea above has already taken the
                                    // count total; it is then reset and refilled from count_fb,
                                    // and ImageParams receives that second value as its separate
                                    // total argument. Example: count.total 500 with no count_fb
                                    // gives a ScanArea total of 500 and an ImageParams total of 0.
                                    total = 0;
                                    JSONObject countFb = imageSetup.optJSONObject("count_fb");
                                    if (countFb != null) {
                                        total = countFb.optInt("total", 0);
                                    }

                                    int energySavingTime = imageSetup.optInt("energy_saving_time", 0);
                                    int autoPoweroffMode = imageSetup.optInt("auto_poweroff_mode", 0);
                                    int autoPoweroffTime = imageSetup.optInt("auto_poweroff_time", 0);
                                    int preAutoPoweroffTime = imageSetup.optInt("pre_auto_poweroff_time", 0);

                                    // Offsets default to 0 when the offset object is absent.
                                    int verticalFront = 0;
                                    int verticalRear = 0;
                                    int horizontalFront = 0;
                                    int horizontalRear = 0;
                                    JSONObject imageConversionParam = imageSetup.optJSONObject("offset");
                                    if (imageConversionParam != null) {
                                        verticalFront = imageConversionParam.optInt("vertical_front", 0);
                                        verticalRear = imageConversionParam.optInt("vertical_rear", 0);
                                        horizontalFront = imageConversionParam.optInt("horizontal_front", 0);
                                        horizontalRear = imageConversionParam.optInt("horizontal_rear", 0);
                                    }
                                    ScanConfig.ImageParams.Margins offset = new ScanConfig.ImageParams.Margins(verticalFront, verticalRear, horizontalFront, horizontalRear);

                                    int verticalMagnification = imageSetup.optInt("vertical_magnification", 0);
                                    int deviceSpecification = imageSetup.optInt("device_specification", 0);
                                    int countryCode = imageSetup.optInt("country_code", 0);
                                    int customerCode = imageSetup.optInt("customer_code", 0);
                                    String drawingNumber = imageSetup.optString("drawing_number", "");
                                    String reserveInfo = imageSetup.optString("reserve_info", "");
                                    int batterySaveMode = imageSetup.optInt("battery_save_mode", 0);
                                    int batterySaveTimeMinute = imageSetup.optInt("battery_save_time_minute", 0);
                                    int preBatterySaveTimeSec = imageSetup.optInt("pre_battery_save_time_sec", 0);
                                    int dirtyGlassAlarmMode = imageSetup.optInt("dirty_glass_alarm_mode", 0);
                                    int dirtyGlassPos = imageSetup.optInt("dirty_glass_pos", 0);
                                    int usbMode = imageSetup.optInt("usb_mode", 0);
                                    int ecoMode = imageSetup.optInt("eco_mode", 0);
                                    int ppImageSkew = imageSetup.optInt("pp_image_skew", 0);
                                    int profileSaveMode = imageSetup.optInt("profile_save_mode", 0);
                                    int profileDisplayMode = imageSetup.optInt("profile_display_mode", 0);
                                    // Uses the one-argument optString, whose fallback for a
                                    // missing key is an empty string rather than an explicit
                                    // default.
                                    String selectedId = imageSetup.optString("selected_id");
                                    int backlightBrightness = imageSetup.optInt("backlight_brightness", 0);
                                    int destinationInfo = imageSetup.optInt("destination_info", 0);
                                    int serverReleaseMode = imageSetup.optInt("server_release_mode", 0);

                                    // Positional arguments: the order must match the ImageParams
                                    // constructor exactly, since most of them are ints and a swap
                                    // would still compile.
                                    imageSetupParam = new ScanConfig.ImageParams(serialNumber, languageCode, imageScanInfo
                                            , total, energySavingTime, autoPoweroffMode, autoPoweroffTime, preAutoPoweroffTime
                                            , offset, verticalMagnification, deviceSpecification, countryCode
                                            , customerCode, drawingNumber, reserveInfo, batterySaveMode, batterySaveTimeMinute
                                            , preBatterySaveTimeSec, dirtyGlassAlarmMode, dirtyGlassPos
                                            , usbMode, ecoMode, ppImageSkew, profileSaveMode, profileDisplayMode, selectedId
                                            , backlightBrightness, destinationInfo, serverReleaseMode);
                                }
                            }
                            {
                                // The inquiry section becomes a Dimensions from four strings, each
                                // defaulting to empty.
                                JSONObject deviceSpecs = jsonObj.optJSONObject("inquiry");
                                if (deviceSpecs != null) {
                                    String manufacturerCode = deviceSpecs.optString("manufacturer", "");
                                    String modelCode = deviceSpecs.optString("model", "");
                                    String detailedModelCode = deviceSpecs.optString("radical_model", "");
                                    String hwInfo = deviceSpecs.optString("device_model_color", "");
                                    scannerModel = new ScanConfig.Dimensions(manufacturerCode, modelCode, detailedModelCode, hwInfo);
                                }
                            }
                            {
                                // The firm_version section becomes a ScanMetadata from ten
                                // strings, each defaulting to empty.
                                JSONObject firmwareVersionObj = jsonObj.optJSONObject("firm_version");
                                if (firmwareVersionObj != null) {
                                    String mainVersionSub = firmwareVersionObj.optString("main_version", "");
                                    String scfBootVersionSub = firmwareVersionObj.optString("scf_boot_sub_version", "");
                                    String scfMainVersionSub = firmwareVersionObj.optString("scf_main_sub_version", "");
                                    String acfBL2VersionSub = firmwareVersionObj.optString("acf_bl2_sub_version", "");
                                    String acfBootVersionSub = firmwareVersionObj.optString("acf_boot_sub_version", "");
                                    String acfImageVersionSub = firmwareVersionObj.optString("acf_image_sub_version", "");
                                    String acfDiskBaseVersionSub = firmwareVersionObj.optString("acf_root_base_sub_version", "");
                                    String acfDiskPatchVersionSub = firmwareVersionObj.optString("acf_root_patch_sub_version", "");
                                    String snapshotSubVersion = firmwareVersionObj.optString("snapshot_sub_version", "");
                                    String systemVersion = firmwareVersionObj.optString("system_version", "");
                                    firmwareVersion = new ScanConfig.ScanMetadata(mainVersionSub, scfBootVersionSub, scfMainVersionSub
                                            , acfBL2VersionSub, acfBootVersionSub, acfImageVersionSub
                                            , acfDiskBaseVersionSub, acfDiskPatchVersionSub, snapshotSubVersion, systemVersion);
                                }
                            }
                            {
                                JSONObject customAppInfoObj = jsonObj.optJSONObject("system");
                                if (customAppInfoObj != null) {
                                    String scannerName = customAppInfoObj.optString("scanner_name", "");
                                    // The one-argument optInt yields 0 when notification_if_port
                                    // is missing or not numeric.
                                    int notificationPort = customAppInfoObj.optInt("notification_if_port");
                                    String autoLogoffTime = customAppInfoObj.optString("auto_log_off_time", "");
                                    String ScaCheckVersion = customAppInfoObj.optString("sca_check_version", "");
                                    customAppInfo = new ScanConfig.Option(scannerName, notificationPort, autoLogoffTime, ScaCheckVersion);
                                }
                            }
                        }

                        // Built whenever "parsed" is present, even when none of its sections could
                        // be read.
                        eepDataBox = new ScanConfig(imageSetupParam, scannerModel, firmwareVersion, customAppInfo);

                    }

                    // The raw section is passed on mostly as string arrays; optJSONArray gives
                    // null for a missing or non-array key, and that null is what toStringArray
                    // receives.
                    if(root.has("raw")) {
                        JSONObject jsonObj = root.optJSONObject("raw");
                        if(jsonObj != null) {
                            String[] eepData = ScannerClient.toStringArray(jsonObj.optJSONArray("eep"));
                            ImageOptions.ImageFilters imageFilters = null;
                            {
                                JSONObject inquiry = jsonObj.optJSONObject("inquiry");
                                if (inquiry != null) {
                                    String[] productSpec = ScannerClient.toStringArray(inquiry.optJSONArray("product_data"));
                                    String[] vitalProductData = ScannerClient.toStringArray(inquiry.optJSONArray("vital_product_data"));
                                    String[] ScannerDeviceSpec = ScannerClient.toStringArray(inquiry.optJSONArray("radical_device_data"));
                                    imageFilters = new ImageOptions.ImageFilters(productSpec, vitalProductData, ScannerDeviceSpec);
                                }
                            }
                            String[] firmInfo = ScannerClient.toStringArray(jsonObj.optJSONArray("firm_version"));
                            String[] scanSequences = ScannerClient.toStringArray(jsonObj.optJSONArray("sop"));
                            String[] scanSequencesDefault = ScannerClient.toStringArray(jsonObj.optJSONArray("sop_default"));
                            String[] imff = ScannerClient.toStringArray(jsonObj.optJSONArray("imff"));
                            String[] system = ScannerClient.toStringArray(jsonObj.optJSONArray("system"));
                            {
                                JSONObject state = jsonObj.optJSONObject("state");
                                // Stays null when the state object is absent.
                                ImageOptions.LabeledValue info = null;
                                if (state != null) {
                                    String occupation = state.optString("occupation", "");
                                    String deviceStatus = state.optString("device", "");
                                    info = new ImageOptions.LabeledValue(occupation, deviceStatus);
                                }
                                // Null when other_info is absent, but an empty string when
                                // other_info exists without feeder_type, so receivers can tell the
                                // two cases apart.
                                String feederType = null;
                                JSONObject otherInfo = jsonObj.optJSONObject("other_info");
                                if (otherInfo != null) {
                                    feederType = otherInfo.optString("feeder_type", "");
                                }
                                // Built only when "raw" is an object, using whatever parts were
                                // found.
                                jsonBox = new ImageOptions(eepData, imageFilters, firmInfo, scanSequences
                                        , scanSequencesDefault, imff, system, info, feederType);
                            }
                        }
                    }

                    // Either half may be null; a 200 body containing neither key still produces a
                    // success broadcast carrying a JobSettings of two nulls.
                    JobSettings deviceInfoDataBox = new JobSettings(eepDataBox, jsonBox);

                    // The success broadcast carries the data and the request type.
                    Intent intent = new Intent("com.velralio.pfu.aldenix.notify.GetDeviceInfoSuccess.msg");
                    intent.putExtra("com.velralio.pfu.aldenix.notify.GetDeviceInfoSuccess.data", deviceInfoDataBox);
                    intent.putExtra("com.velralio.pfu.aldenix.notify.receive.type", requestType);
                    broadcaster.sendBroadcast(intent);
                } catch (JSONException e) {
                    e.printStackTrace();
                    FwError error = new FwError(131073, "json error");
                    Intent intent = new Intent("com.velralio.pfu.aldenix.notify.GetDeviceInfoFailure.msg");
                    intent.putExtra("com.velralio.pfu.aldenix.notify.Error.data", error);
                    intent.putExtra("com.velralio.pfu.aldenix.notify.receive.type", requestType);
                    broadcaster.sendBroadcast(intent);
                }
                break;
            // A 400 maps to a fixed error code and message.
            case HttpURLConnection.HTTP_BAD_REQUEST: { // bad request
                FwError error = new FwError(66560, "get device info bad request error");
                Intent intent = new Intent("com.velralio.pfu.aldenix.notify.GetDeviceInfoFailure.msg");
                intent.putExtra("com.velralio.pfu.aldenix.notify.Error.data", error);
                intent.putExtra("com.velralio.pfu.aldenix.notify.receive.type", requestType);
                broadcaster.sendBroadcast(intent);
                break;
            }
            // For a 401 the code comes from FwError.errorCodeFor using the response's own error
            // code and description, and that description becomes the message.
            case HttpURLConnection.HTTP_UNAUTHORIZED: {
                String errorDescription = result.getErrorDescription();
                int errorCode = FwError.errorCodeFor(result.getErrorCode(), errorDescription);
                FwError err = new FwError(errorCode, errorDescription);
                Intent intent = new Intent("com.velralio.pfu.aldenix.notify.GetDeviceInfoFailure.msg");
                intent.putExtra("com.velralio.pfu.aldenix.notify.Error.data", err);
                intent.putExtra("com.velralio.pfu.aldenix.notify.receive.type", requestType);
                broadcaster.sendBroadcast(intent);
                break;
            }
            // For a 500 the response body becomes the error message.
            case HttpURLConnection.HTTP_INTERNAL_ERROR: {
                FwError error = new FwError(66816, result.getBody());
                Intent intent = new Intent("com.velralio.pfu.aldenix.notify.GetDeviceInfoFailure.msg");
                intent.putExtra("com.velralio.pfu.aldenix.notify.Error.data", error);
                intent.putExtra("com.velralio.pfu.aldenix.notify.receive.type", requestType);
                broadcaster.sendBroadcast(intent);
                break;
            }
            // Statuses 900 and 901 lie outside the HTTP range; they map to the network-error and
            // timeout-error failures.
            case 900: {
                FwError error = new FwError(196609, "network error");
                Intent intent = new Intent("com.velralio.pfu.aldenix.notify.GetDeviceInfoFailure.msg");
                intent.putExtra("com.velralio.pfu.aldenix.notify.Error.data", error);
                intent.putExtra("com.velralio.pfu.aldenix.notify.receive.type", requestType);
                broadcaster.sendBroadcast(intent);
                break;
            }
            case 901: {
                FwError error = new FwError(196610, "timeout error");
                Intent intent = new Intent("com.velralio.pfu.aldenix.notify.GetDeviceInfoFailure.msg");
                intent.putExtra("com.velralio.pfu.aldenix.notify.Error.data", error);
                intent.putExtra("com.velralio.pfu.aldenix.notify.receive.type", requestType);
                broadcaster.sendBroadcast(intent);
                break;
            }
            // Any other status, for example 404, is reported with the same fixed code and message.
            default: {
                FwError error = new FwError(262145, "undefined");
                Intent intent = new Intent("com.velralio.pfu.aldenix.notify.GetDeviceInfoFailure.msg");
                intent.putExtra("com.velralio.pfu.aldenix.notify.Error.data", error);
                intent.putExtra("com.velralio.pfu.aldenix.notify.receive.type", requestType);
                broadcaster.sendBroadcast(intent);
                break;
            }
        }
        // Cleared only after the broadcast is sent, so a request whose execute runs before this
        // point gets null and sends nothing. The write happens outside the class lock; because the
        // field is volatile, the next execute sees it.
        busy = false;
    }
}
