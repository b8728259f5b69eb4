/*
 * Sends one JSON POST with a session id over Wi-Fi on a background thread and reports the outcome
 * as a local broadcast on the main thread. start stores the request inputs and queues a Worker,
 * which calls sendRequest off the main thread and then posts broadcastResult to the main looper. A
 * static started flag, shared by every instance, lets only one request run at a time; a call that
 * finds it already set returns null and broadcasts nothing. broadcastResult turns the status code
 * into one success or failure intent and then clears the flag.
 */
package app.aldenix;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.net.HttpURLConnection;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

class CaptureNotifier {

    /**
     * Shared by all instances and tested and set in sendRequest under the class lock; cleared only
     * after a non-null response has been broadcast.
     */
    private static volatile boolean started = false;
    private String url = "";
    private int notifyType = 0;
    private JSONObject jsonBody = null;
    private String sessionId = "";
    /**
     * Static, so each new instance replaces the context that every instance reads when its request
     * is sent and its broadcast is made.
     */
    private static Context appContext = null;

    CaptureNotifier(Context context) {
        appContext = context;
    }

    /**
     * With four or more params: URL, notify type int, JSONObject body, session id String. With
     * fewer: URL, JSONObject body, session id String. In that case notifyType keeps this
     * instance's previous value, 0 at first. Fewer than three params throws.
     */
    public void start(Object... params) {
        // Four or more entries take the long layout and anything past the fourth is ignored; the
        // (int) cast unboxes an Integer, so a null or non-Integer there throws before anything is
        // queued.
        if (params.length > 3){
            this.url = (String)params[0];
            this.notifyType = (int)params[1];
            this.jsonBody = (JSONObject)params[2];
            this.sessionId = (String)params[3];
        }else {
            this.url = (String)params[0];
            this.jsonBody = (JSONObject)params[1];
            this.sessionId = (String)params[2];
        }
        // A fresh single-thread executor per call; shutdown right after submit still lets the
        // queued Worker run, and the thread ends once it finishes.
        ExecutorService executorService = Executors.newSingleThreadExecutor();
        executorService.submit(new Worker());
        executorService.shutdown();
    }

    protected HttpClient.ApiResponse sendRequest() {
        boolean claimed;
        // Test and set happen together under the class lock, so two Workers cannot both see the
        // flag clear; the later one gets claimed false.
        synchronized (CaptureNotifier.class) {
            claimed = !started;
            started = true;
        }
        if (claimed) {
            HttpClient client = HttpClient.getInstance();
            // The request is sent with the client bound to Wi-Fi, and the binding is released
            // before the response is returned.
            client.bindToWifi(appContext);
            HttpClient.ApiResponse response = client.postJsonWithSession(appContext, url, jsonBody, sessionId);
            client.unbindWifi();
            return response;
        }
        // No request was made; broadcastResult ignores null, so this call produces no broadcast
        // and leaves the flag with the request already running.
        return null;
    }

    protected void broadcastResult(HttpClient.ApiResponse response) {
        // Each branch sends exactly one intent carrying the notify type; only 200 counts as
        // success, and every other code gets a failure intent holding an FwError.
        if (null != response) {
            Intent intent;
            LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(appContext);
            switch (response.getStatusCode()) {
                case HttpURLConnection.HTTP_OK:
                    intent = new Intent("com.velralio.pfu.aldenix.notify.PostNotifyCapturingSuccess.msg");
                    intent.putExtra("com.velralio.pfu.aldenix.notify.receive.type", this.notifyType);
                    localBroadcastManager.sendBroadcast(intent);
                    break;
                case HttpURLConnection.HTTP_BAD_REQUEST:
                    FwError error400 = new FwError(66560, "end Notify bad request error");
                    intent = new Intent("com.velralio.pfu.aldenix.notify.PostNotifyCapturingFailure.msg");
                    intent.putExtra("com.velralio.pfu.aldenix.notify.Error.data", error400);
                    intent.putExtra("com.velralio.pfu.aldenix.notify.receive.type", this.notifyType);
                    localBroadcastManager.sendBroadcast(intent);
                    break;
                case HttpURLConnection.HTTP_UNAUTHORIZED:
                    String errorDescription = response.getErrorDescription();
                    // The error code is derived by FwError.errorCodeFor from the server's error
                    // code and description, and the same description becomes the message.
                    int errorCode = FwError.errorCodeFor(response.getErrorCode(), errorDescription);
                    FwError errorData = new FwError(errorCode, errorDescription);
                    intent = new Intent("com.velralio.pfu.aldenix.notify.PostNotifyCapturingFailure.msg");
                    intent.putExtra("com.velralio.pfu.aldenix.notify.Error.data", errorData);
                    intent.putExtra("com.velralio.pfu.aldenix.notify.receive.type", this.notifyType);
                    localBroadcastManager.sendBroadcast(intent);
                    break;
                case HttpURLConnection.HTTP_INTERNAL_ERROR:
                    // The raw response body becomes the error message.
                    FwError error500 = new FwError(66816, response.getBody());
                    intent = new Intent("com.velralio.pfu.aldenix.notify.PostNotifyCapturingFailure.msg");
                    intent.putExtra("com.velralio.pfu.aldenix.notify.Error.data", error500);
                    intent.putExtra("com.velralio.pfu.aldenix.notify.receive.type", this.notifyType);
                    localBroadcastManager.sendBroadcast(intent);
                    break;
                // 900 and 901 are not HTTP codes; here they become the network error and the
                // timeout error.
                case 900:
                    FwError errorNetwork = new FwError(196609, "network error");
                    intent = new Intent("com.velralio.pfu.aldenix.notify.PostNotifyCapturingFailure.msg");
                    intent.putExtra("com.velralio.pfu.aldenix.notify.Error.data", errorNetwork);
                    intent.putExtra("com.velralio.pfu.aldenix.notify.receive.type", this.notifyType);
                    localBroadcastManager.sendBroadcast(intent);
                    break;
                case 901:
                    FwError errorTimeout = new FwError(196610, "timeout error");
                    intent = new Intent("com.velralio.pfu.aldenix.notify.PostNotifyCapturingFailure.msg");
                    intent.putExtra("com.velralio.pfu.aldenix.notify.Error.data", errorTimeout);
                    intent.putExtra("com.velralio.pfu.aldenix.notify.receive.type", this.notifyType);
                    localBroadcastManager.sendBroadcast(intent);
                    break;
                case HttpURLConnection.HTTP_UNSUPPORTED_TYPE:
                    FwError error415 = new FwError(66581, "end Notify unsupported media type");
                    intent = new Intent("com.velralio.pfu.aldenix.notify.PostNotifyCapturingFailure.msg");
                    intent.putExtra("com.velralio.pfu.aldenix.notify.Error.data", error415);
                    intent.putExtra("com.velralio.pfu.aldenix.notify.receive.type", this.notifyType);
                    localBroadcastManager.sendBroadcast(intent);
                    break;
                default:
                    FwError errorCodeUndefined = new FwError(262145, "undefined");
                    intent = new Intent("com.velralio.pfu.aldenix.notify.PostNotifyCapturingFailure.msg");
                    intent.putExtra("com.velralio.pfu.aldenix.notify.Error.data", errorCodeUndefined);
                    intent.putExtra("com.velralio.pfu.aldenix.notify.receive.type", this.notifyType);
                    localBroadcastManager.sendBroadcast(intent);
                    break;
            }
            // Cleared only on this path, after a non-null response, so the next start can claim
            // the flag; a null response leaves it set.
            started = false;
        }
    }

    /**
     * Runs on the executor thread; its Handler is bound to the main looper, so broadcastResult
     * runs on the main thread whichever thread created the Worker.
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
