/*
 * Fetches hardware status with a session-bound GET over Wi-Fi and reports it as a local broadcast
 * carrying three int arrays. start records the URL, request type and session id and hands a Worker
 * to a new executor; the Worker runs sendRequest in the background and posts broadcastResult to
 * the main looper. A per-instance started flag, tested and set under the instance lock, keeps one
 * request in flight per fetcher, while separate fetchers can run at the same time. Success parses
 * hardware_status into an IndexArrays extra, and every outcome echoes the request type so
 * receivers can tell callers apart.
 */
package app.aldenix;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.net.HttpURLConnection;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class HardwareStatusFetcher {

    /**
     * Per instance, unlike the static flags in the other fetchers; set in sendRequest and cleared
     * in broadcastResult only when a non-null response arrives.
     */
    private boolean started;
    private String url;
    /**
     * Chooses the timeout variant in sendRequest and is copied into every broadcast this instance
     * sends.
     */
    private int requestType;
    private String sessionId;
    private final Context context;

    HardwareStatusFetcher(Context context) {
        super();
        this.started = false;
        this.url = "";
        this.requestType = 0;
        this.sessionId = "";
        this.context = context;
    }

    /**
     * params must be, in order, the URL String, the request type as an Integer and the session
     * id String. A missing entry, a wrong type or a null request type throws here, before
     * anything is queued. Each call makes a new single-thread executor for its one Worker.
     */
    public void start(Object... params) {
        this.url = (String)params[0];
        this.requestType = (Integer)params[1];
        this.sessionId = (String)params[2];
        ExecutorService executorService = Executors.newSingleThreadExecutor();
        executorService.submit(new Worker());
    }

    /**
     * Synchronized on this instance, so the lock is held for the whole network call; a second
     * Worker on the same fetcher waits, then returns null if started is still set.
     */
    protected synchronized HttpClient.ApiResponse sendRequest() {
        if (!started) {
            started = true;
            HttpClient client = HttpClient.getInstance();
            client.bindToWifi(context);
            HttpClient.ApiResponse response = null;
            // request type 11 uses explicit 5 second timeouts
            if (this.requestType == 11) {
                response = client.getWithSession(context, url, sessionId, 5000, 5000);
            } else {
                // Any other request type uses the client's default timeouts.
                response = client.getWithSession(context, url, sessionId);
            }
            client.unbindWifi();
            return response;
        }
        // Nothing is broadcast for this call, since broadcastResult drops a null response.
        return null;
    }

    protected void broadcastResult(HttpClient.ApiResponse response) {
        if (null != response) {
            Intent intent;
            LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(context);
            switch (response.getStatusCode()) {
                case HttpURLConnection.HTTP_OK:
                    try {
                        String bodyStr = response.getBody();
                        JSONObject jsonBody = new JSONObject(bodyStr);

                        // Logs the whole body at debug level under an empty tag.
                        Log.d("", bodyStr);


                        // Each array stays null when its key is missing, is not an array or is
                        // empty, so receivers must handle null rather than a zero-length array.
                        int[] messageDataType00 = null;
                        int[] messageDataType01 = null;
                        int[] messageDataType02 = null;

                        //hardware_status
                        JSONObject jsonHardwareStatus = jsonBody.optJSONObject("hardware_status");
                        // Without hardware_status all three arrays stay null, yet the result is
                        // still broadcast as a success.
                        if (null != jsonHardwareStatus) {

                            //data_type00
                            JSONArray jsonMessageDataType00 = jsonHardwareStatus.optJSONArray("data_type00");
                            if (null != jsonMessageDataType00 && jsonMessageDataType00.length() > 0) {
                                messageDataType00 = new int[jsonMessageDataType00.length()];
                                for (int index = 0; index < jsonMessageDataType00.length(); ++index) {
                                    // getInt throws JSONException for an element it cannot read as
                                    // an int, which abandons the whole parse; for example [1,2]
                                    // gives {1,2}, while [1,"x"] sends the json error failure
                                    // instead.
                                    messageDataType00[index] = jsonMessageDataType00.getInt(index);
                                }
                            }
                            //data_type01
                            JSONArray jsonMessageDataType01 = jsonHardwareStatus.optJSONArray("data_type01");
                            if (null != jsonMessageDataType01 && jsonMessageDataType01.length() > 0) {
                                messageDataType01 = new int[jsonMessageDataType01.length()];
                                for (int index = 0; index < jsonMessageDataType01.length(); ++index) {
                                    messageDataType01[index] = jsonMessageDataType01.getInt(index);
                                }
                            }
                            //data_type02
                            JSONArray jsonMessageDataType02 = jsonHardwareStatus.optJSONArray("data_type02");
                            if (null != jsonMessageDataType02 && jsonMessageDataType02.length() > 0) {
                                messageDataType02 = new int[jsonMessageDataType02.length()];
                                for (int index = 0; index < jsonMessageDataType02.length(); ++index) {
                                    messageDataType02[index] = jsonMessageDataType02.getInt(index);
                                }
                            }
                        }

                        // Built even when all three arrays are null.
                        IndexArrays hardwareStatusList = new IndexArrays(messageDataType00, messageDataType01, messageDataType02);
                        intent = new Intent("com.velralio.pfu.aldenix.notify.GetHardwareStatusSuccess.msg");
                        intent.putExtra("com.velralio.pfu.aldenix.notify.receive.type", this.requestType);
                        intent.putExtra("com.velralio.pfu.aldenix.notify.GetHardwareStatusSuccess.data", hardwareStatusList);
                        localBroadcastManager.sendBroadcast(intent);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        FwError error = new FwError(131073, "json error");
                        intent = new Intent("com.velralio.pfu.aldenix.notify.GetHardwareStatusFailure.msg");
                        intent.putExtra("com.velralio.pfu.aldenix.notify.receive.type", this.requestType);
                        intent.putExtra("com.velralio.pfu.aldenix.notify.Error.data", error);
                        localBroadcastManager.sendBroadcast(intent);
                    }
                    break;
                case HttpURLConnection.HTTP_BAD_REQUEST:
                    FwError error400 = new FwError(66560, "get hardware status bad request error");
                    intent = new Intent("com.velralio.pfu.aldenix.notify.GetHardwareStatusFailure.msg");
                    intent.putExtra("com.velralio.pfu.aldenix.notify.receive.type", this.requestType);
                    intent.putExtra("com.velralio.pfu.aldenix.notify.Error.data", error400);
                    localBroadcastManager.sendBroadcast(intent);
                    break;
                case HttpURLConnection.HTTP_UNAUTHORIZED:
                    String errorDescription = response.getErrorDescription();
                    // The error code comes from FwError.errorCodeFor applied to the server's code
                    // and description, and that description is reused as the message.
                    int errorCode = FwError.errorCodeFor(response.getErrorCode(), errorDescription);
                    FwError errorData = new FwError(errorCode, errorDescription);

                    intent = new Intent("com.velralio.pfu.aldenix.notify.GetHardwareStatusFailure.msg");
                    intent.putExtra("com.velralio.pfu.aldenix.notify.receive.type", this.requestType);
                    intent.putExtra("com.velralio.pfu.aldenix.notify.Error.data", errorData);
                    localBroadcastManager.sendBroadcast(intent);
                    break;
                case HttpURLConnection.HTTP_INTERNAL_ERROR:
                    // The raw response body becomes the error message.
                    FwError error500 = new FwError(66816, response.getBody());
                    intent = new Intent("com.velralio.pfu.aldenix.notify.GetHardwareStatusFailure.msg");
                    intent.putExtra("com.velralio.pfu.aldenix.notify.receive.type", this.requestType);
                    intent.putExtra("com.velralio.pfu.aldenix.notify.Error.data", error500);
                    localBroadcastManager.sendBroadcast(intent);
                    break;
                // 900 and 901 are not HTTP codes; here they become the network error and the
                // timeout error.
                case 900:
                    FwError errorNetwork = new FwError(196609, "network error");
                    intent = new Intent("com.velralio.pfu.aldenix.notify.GetHardwareStatusFailure.msg");
                    intent.putExtra("com.velralio.pfu.aldenix.notify.Error.data", errorNetwork);
                    intent.putExtra("com.velralio.pfu.aldenix.notify.receive.type", this.requestType);
                    localBroadcastManager.sendBroadcast(intent);
                    break;
                case 901:
                    FwError errorTimeout = new FwError(196610, "timeout error");
                    intent = new Intent("com.velralio.pfu.aldenix.notify.GetHardwareStatusFailure.msg");
                    intent.putExtra("com.velralio.pfu.aldenix.notify.Error.data", errorTimeout);
                    intent.putExtra("com.velralio.pfu.aldenix.notify.receive.type", this.requestType);
                    localBroadcastManager.sendBroadcast(intent);
                    break;
                // Every code without its own case, 415 included, lands here with one fixed
                // undefined error.
                default:
                    FwError errorCodeUndefined = new FwError(262145, "undefined");
                    intent = new Intent("com.velralio.pfu.aldenix.notify.GetHardwareStatusFailure.msg");
                    intent.putExtra("com.velralio.pfu.aldenix.notify.Error.data", errorCodeUndefined);
                    intent.putExtra("com.velralio.pfu.aldenix.notify.receive.type", this.requestType);
                    localBroadcastManager.sendBroadcast(intent);
                    break;
            }
            // Cleared after any non-null response so this fetcher's next start can send; a null
            // response leaves it set.
            started = false;
        }
    }

    /**
     * Runs on the executor thread; the Handler is bound to the main looper, so broadcastResult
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
