/*
 * Requests image metadata over Wi-Fi and turns the JSON reply into a list of DeviceInfo records
 * sent by local broadcast. start stores the URL, a body string and a block number that is echoed
 * back on success; a Worker then runs sendRequest on a one-shot executor and posts broadcastResult
 * to the main thread. A static started flag, claimed under the class lock, lets only one request
 * run across all instances at a time. Each metadata entry is read with opt getters, so absent
 * sections fall back to empty strings, zeros or null parts rather than failing the parse.
 */
package app.aldenix;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class ImagesInfoFetcher {

    /**
     * Shared by every instance; set when sendRequest claims it and cleared in broadcastResult only
     * after a non-null response.
     */
    private static volatile boolean started = false;
    private String url = "";
    /**
     * Package-visible, not private; set by start and copied into the success intent only when a
     * metadata array is present.
     */
    int imageBlockNum = 0;
    private String body = "";
    /**
     * Static, so each new instance replaces the context every instance uses for its request and
     * its broadcast.
     */
    private static Context appContext = null;

    ImagesInfoFetcher(Context context) {
        appContext = context;
    }

    public void start(Object... params) {
        this.url = (String)params[0];
        this.body = (String)params[1];
        // The (int) cast unboxes an Integer, so a null or other type here throws before anything
        // is queued; a missing entry throws ArrayIndexOutOfBoundsException.
        imageBlockNum = (int)params[2];
        ExecutorService executorService = Executors.newSingleThreadExecutor();
        executorService.submit(new Worker());
        // shutdown after submit still lets the queued Worker run, and the thread ends once it
        // finishes.
        executorService.shutdown();
    }

    protected HttpClient.ApiResponse sendRequest() {
        boolean claimed;
        // Test and set happen together under the class lock, so only one caller at a time sees the
        // flag clear and claims it.
        synchronized (ImagesInfoFetcher.class) {
            claimed = !started;
            started = true;
        }
        if (claimed) {
            HttpClient client = HttpClient.getInstance();
            client.bindToWifi(appContext);
            // body goes in the third argument, the same position HardwareStatusFetcher fills with
            // its session id.
            HttpClient.ApiResponse response = client.getWithSession(appContext, url, body);
            client.unbindWifi();
            return response;
        }
        // No request was made; broadcastResult ignores null, so this call produces no broadcast.
        return null;
    }

    protected void broadcastResult(HttpClient.ApiResponse response) {
        if (null != response) {
            Intent intent;
            LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(appContext);
            switch (response.getStatusCode()) {
                case HttpURLConnection.HTTP_OK:
                    try {
                        String bodyStr = response.getBody();
                        JSONObject json = new JSONObject(bodyStr);
                        // A missing or non-array metadata key still yields a success intent, but
                        // one without the data and block-number extras, so receivers must allow
                        // for absent extras.
                        JSONArray jsonMetadataArray = json.optJSONArray("metadata");
                        if (null != jsonMetadataArray) {
                            ArrayList<DeviceInfo> metadata = new ArrayList<>();

                            for (int index = 0; index < jsonMetadataArray.length(); ++index) {
                                // Elements that are not JSON objects are skipped, so the list can
                                // be shorter than the array; for example three elements with a
                                // number in the middle give two records.
                                JSONObject jsonMetadata = jsonMetadataArray.optJSONObject(index);
                                if (null != jsonMetadata) {
                                    String source = "";
                                    String uri = "";
                                    JSONObject jsonAddress = jsonMetadata.optJSONObject("address");
                                    if (null != jsonAddress) {
                                        // A missing address object, or a missing key inside it,
                                        // leaves the matching string empty.
                                        source = jsonAddress.optString("source", "");
                                        uri = jsonAddress.optString("uri", "");
                                    }
                                    String[] read80 = null;
                                    String[] read81 = null;
                                    String[] read82 = null;
                                    String[] read83 = null;
                                    String[] read84 = null;
                                    String[] read85 = null;
                                    String[] read86 = null;
                                    String[] read87 = null;
                                    JSONObject jsonImage = jsonMetadata.optJSONObject("image");
                                    if (null != jsonImage) {
                                        // optJSONArray returns null for an absent or non-array
                                        // key, and that null is what toStringArray is given; all
                                        // eight stay null when image is missing.
                                        read80 = ScannerClient.toStringArray(jsonImage.optJSONArray("read80"));
                                        read81 = ScannerClient.toStringArray(jsonImage.optJSONArray("read81"));
                                        read82 = ScannerClient.toStringArray(jsonImage.optJSONArray("read82"));
                                        read83 = ScannerClient.toStringArray(jsonImage.optJSONArray("read83"));
                                        read84 = ScannerClient.toStringArray(jsonImage.optJSONArray("read84"));
                                        read85 = ScannerClient.toStringArray(jsonImage.optJSONArray("read85"));
                                        read86 = ScannerClient.toStringArray(jsonImage.optJSONArray("read86"));
                                        read87 = ScannerClient.toStringArray(jsonImage.optJSONArray("read87"));
                                    }
                                    // Defaults when other_info is missing: 0 for numbers and empty
                                    // strings for text, matching what the opt calls return for a
                                    // single missing key.
                                    int dataSize = 0;
                                    String detected = "";
                                    int multifeed = 0;
                                    String endOfScan = "";
                                    String feeder = "";
                                    String imageQualityMode = "";
                                    int impCounter = 0;
                                    JSONObject jsonOtherInfo = jsonMetadata.optJSONObject("other_info");
                                    if (null != jsonOtherInfo) {
                                        dataSize = jsonOtherInfo.optInt("data_size", 0);
                                        multifeed = jsonOtherInfo.optInt("multifeed", 0);
                                        endOfScan = jsonOtherInfo.optString("end_of_scan", "");
                                        feeder = jsonOtherInfo.optString("feeder", "");
                                        imageQualityMode = jsonOtherInfo.optString("image_quality_mode", "");
                                        impCounter = jsonOtherInfo.optInt("imp_counter", 0);
                                        detected = jsonOtherInfo.optString("detected", "");
                                    }
                                    DeviceInfo.ImageOptions imageOptions = null;
                                    JSONObject jsonEdgeImgProc = jsonMetadata.optJSONObject("edge_image_process");
                                    if (null != jsonEdgeImgProc) {
                                        String path = "";
                                        int type = 0;
                                        int color = 0;
                                        int width = 0;
                                        int height = 0;
                                        int dpiX = 0;
                                        int dpiY = 0;
                                        // -1 survives only when image_info is missing; an
                                        // image_info present without is_front gives 0, because
                                        // optInt falls back to 0.
                                        int isFront = -1;
                                        JSONObject jsonImageInfo = jsonEdgeImgProc.optJSONObject("image_info");
                                        if (null != jsonImageInfo) {
                                            // The one-argument opt calls return an empty string or
                                            // 0 for absent keys, so a partial image_info still
                                            // builds an ImageProps.
                                            path = jsonImageInfo.optString("path");
                                            type = jsonImageInfo.optInt("type");
                                            color = jsonImageInfo.optInt("color");
                                            width = jsonImageInfo.optInt("width");
                                            height = jsonImageInfo.optInt("height");
                                            dpiX = jsonImageInfo.optInt("dpi_x");
                                            dpiY = jsonImageInfo.optInt("dpi_y");
                                            isFront = jsonImageInfo.optInt("is_front");
                                        }

                                        String thumbnailPath = jsonEdgeImgProc.optString("thumbnail_path");
                                        String ocrDataPath = jsonEdgeImgProc.optString("ocr_data_path");
                                        String barcodeDataPath = jsonEdgeImgProc.optString("barcode_data_path");
                                        int documentType = jsonEdgeImgProc.optInt("document_type");
                                        int blankPageDetection = jsonEdgeImgProc.optInt("blank_page_detection");
                                        int rotation = jsonEdgeImgProc.optInt("rotation");
                                        int verticalLine = jsonEdgeImgProc.optInt("vertical_line");
                                        int aiqc = jsonEdgeImgProc.optInt("aiqc");
                                        // The explicit default of 0 gives the same result as the
                                        // bare optInt calls above.
                                        int carrierSheetDetection = jsonEdgeImgProc.optInt("carrier_sheet_detection",0);
                                        // Built only when edge_image_process exists; otherwise
                                        // imageOptions stays null and DeviceInfo receives that
                                        // null.
                                        imageOptions = new DeviceInfo.ImageOptions(new DeviceInfo.ImageOptions.ImageProps(path, type, color, width, height,
                                                dpiX, dpiY, isFront), thumbnailPath, ocrDataPath, barcodeDataPath,
                                                documentType, blankPageDetection, rotation, verticalLine, aiqc, carrierSheetDetection);
                                    }
                                    // Null unless rtos_image_proc is present; its blank page and
                                    // carrier sheet values are read from this object, separately
                                    // from the ones in edge_image_process.
                                    DeviceInfo.DocumentOptions documentOptions = null;
                                    JSONObject jsonRtosImageProc = jsonMetadata.optJSONObject("rtos_image_proc");
                                    if (null != jsonRtosImageProc) {
                                        int scanMode = jsonRtosImageProc.optInt("scan_mode");
                                        int cropState = jsonRtosImageProc.optInt("crop_state");
                                        String cropDataPath = jsonRtosImageProc.optString("crop_data_path");
                                        int blankPageDetection = jsonRtosImageProc.optInt("blank_page_detection");
                                        int carrierSheetDetection = jsonRtosImageProc.optInt("carrier_sheet_detection");
                                        int colorDetection = jsonRtosImageProc.optInt("color_detection");
                                        int imageWidth = jsonRtosImageProc.optInt("image_width");
                                        int imageHeight = jsonRtosImageProc.optInt("image_height");
                                        int imageDpi = jsonRtosImageProc.optInt("image_dpi");
                                        documentOptions = new DeviceInfo.DocumentOptions(scanMode, cropState, cropDataPath, blankPageDetection,
                                                carrierSheetDetection, colorDetection, imageWidth, imageHeight, imageDpi);
                                    }
                                    // The account, paper and scan parts are always built, even
                                    // from defaults, while the image and document parts may be
                                    // null.
                                    DeviceInfo metadataElement = new DeviceInfo(
                                            new DeviceInfo.AccountInfo(source, uri),
                                            new DeviceInfo.PaperOptions(read80, read81, read82, read83, read84, read85, read86, read87),
                                            new DeviceInfo.ScanOptions(dataSize, detected, multifeed, endOfScan, feeder, imageQualityMode, impCounter),
                                            imageOptions, documentOptions);
                                    metadata.add(metadataElement);
                                }
                            }

                            // An empty metadata array also reaches here and sends an empty list
                            // with the block number.
                            intent = new Intent("com.velralio.pfu.aldenix.notify.GetImagesInfoSuccess.msg");
                            intent.putExtra("com.velralio.pfu.aldenix.notify.GetImagesInfo.data", metadata);
                            intent.putExtra("com.velralio.pfu.aldenix.notify.GetImagesInfo.imageBlockNum", imageBlockNum);
                        } else {
                            intent = new Intent("com.velralio.pfu.aldenix.notify.GetImagesInfoSuccess.msg");
                        }
                        // One send covers both success shapes: with and without the data extras.
                        localBroadcastManager.sendBroadcast(intent);
                    } catch (JSONException e) {
                        // Reached when the body is not a JSON object; the failure replaces the
                        // success broadcast, so no partial list is sent.
                        e.printStackTrace();
                        FwError error = new FwError(131073, "json error");
                        // Failure intents from this class carry only the FwError, with no type
                        // extra.
                        intent = new Intent("com.velralio.pfu.aldenix.notify.GetImagesInfoFailure.msg");
                        intent.putExtra("com.velralio.pfu.aldenix.notify.Error.data", error);
                        localBroadcastManager.sendBroadcast(intent);
                    }
                    break;
                case HttpURLConnection.HTTP_BAD_REQUEST:
                    FwError error400 = new FwError(66560, "get images info bad request error");
                    intent = new Intent("com.velralio.pfu.aldenix.notify.GetImagesInfoFailure.msg");
                    intent.putExtra("com.velralio.pfu.aldenix.notify.Error.data", error400);
                    localBroadcastManager.sendBroadcast(intent);
                    break;
                case HttpURLConnection.HTTP_UNAUTHORIZED:
                    String errorDescription = response.getErrorDescription();
                    // The error code comes from FwError.errorCodeFor on the server's code and
                    // description, and the description is reused as the message.
                    int errorCode = FwError.errorCodeFor(response.getErrorCode(), errorDescription);
                    FwError errorData = new FwError(errorCode, errorDescription);
                    intent = new Intent("com.velralio.pfu.aldenix.notify.GetImagesInfoFailure.msg");
                    intent.putExtra("com.velralio.pfu.aldenix.notify.Error.data", errorData);
                    localBroadcastManager.sendBroadcast(intent);
                    break;
                case HttpURLConnection.HTTP_INTERNAL_ERROR:
                    // The raw response body becomes the error message.
                    FwError error500 = new FwError(66816, response.getBody());
                    intent = new Intent("com.velralio.pfu.aldenix.notify.GetImagesInfoFailure.msg");
                    intent.putExtra("com.velralio.pfu.aldenix.notify.Error.data", error500);
                    localBroadcastManager.sendBroadcast(intent);
                    break;
                // 900 and 901 are not HTTP codes; here they become the network error and the
                // timeout error.
                case 900:
                    FwError errorNetwork = new FwError(196609, "network error");
                    intent = new Intent("com.velralio.pfu.aldenix.notify.GetImagesInfoFailure.msg");
                    intent.putExtra("com.velralio.pfu.aldenix.notify.Error.data", errorNetwork);
                    localBroadcastManager.sendBroadcast(intent);
                    break;
                case 901:
                    FwError errorTimeout = new FwError(196610, "timeout error");
                    intent = new Intent("com.velralio.pfu.aldenix.notify.GetImagesInfoFailure.msg");
                    intent.putExtra("com.velralio.pfu.aldenix.notify.Error.data", errorTimeout);
                    localBroadcastManager.sendBroadcast(intent);
                    break;
                // Every code without its own case, 415 included, gets this one fixed undefined
                // error.
                default:
                    FwError errorCodeUndefined = new FwError(262145, "undefined");
                    intent = new Intent("com.velralio.pfu.aldenix.notify.GetImagesInfoFailure.msg");
                    intent.putExtra("com.velralio.pfu.aldenix.notify.Error.data", errorCodeUndefined);
                    localBroadcastManager.sendBroadcast(intent);
                    break;
            }
            // Cleared only here, after a non-null response, letting any instance claim the flag
            // for the next request.
            started = false;
        }
    }

    /**
     * Runs on the executor thread; its Handler is bound to the main looper, so broadcastResult
     * always runs on the main thread.
     */
    private class Worker implements Runnable {
        private HttpClient.ApiResponse result;
        Handler handler = new Handler(Looper.getMainLooper());

        @Override
        public void run() {
            result = sendRequest();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    broadcastResult(result);
                }
            });
        }
    }
}
