/*
 * Sends one capture request over Wi-Fi on a background thread and reports the outcome to the app
 * as a local broadcast. start unpacks its positional arguments into instance fields, then runs
 * CaptureRunnable on a fresh single-thread executor. The runnable calls runCapture off the main
 * thread and posts broadcastResult to the main looper. A static running flag, set in runCapture
 * and cleared in broadcastResult, lets at most one capture be in flight across all instances.
 * Every broadcast carries the captureType given to start, so receivers can tell which capture it
 * answers.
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

import app.aldenix.HttpClient.ApiResponse;

import org.json.JSONObject;

class CaptureTask {
    /**
     * Static, so it is shared by every instance: each constructor call replaces the context used
     * by all tasks, including ones already running.
     */
    private static Context context;
    /**
     * volatile because it is set on the worker thread and cleared on the main thread in
     * broadcastResult, which takes no lock.
     */
    private static volatile boolean running = false;
    private String url = "";
    private int captureType = 0;
    private JSONObject body = null;
    private String sessionId = "";

    private class CaptureRunnable implements Runnable {
        /**
         * Bound to the main looper, so the posted broadcastResult runs on the main thread whatever
         * thread created the runnable.
         */
        Handler handler = new Handler(Looper.getMainLooper());
        private ApiResponse result;

        private CaptureRunnable() {
        }

        @Override
        public void run() {
            // Kept in a field so the anonymous runnable below can read it later on the main
            // thread; null means another capture was already in progress.
            this.result = CaptureTask.this.runCapture();
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    CaptureTask.this.broadcastResult(CaptureRunnable.this.result);
                }
            });
        }
    }

    CaptureTask(Context context) {
        CaptureTask.context = context;
    }

    /**
     * Arguments are positional: URL string, Integer capture type, JSONObject body, session id
     * string. A wrong type throws ClassCastException on the caller's thread.
     */
    public void start(Object... params) {
        this.url = (String) params[0];
        this.captureType = ((Integer) params[1]).intValue();
        this.body = (JSONObject) params[2];
        this.sessionId = (String) params[3];
        // A new executor per call, so overlapping start calls get separate threads and rely on the
        // running flag to reject all but one; shutdown lets the submitted task finish and then
        // ends the thread.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.submit(new CaptureRunnable());
        executor.shutdown();
    }

    protected ApiResponse runCapture() {
        // Check and set happen under the class lock so two workers cannot both see false and send
        // two requests.
        synchronized (CaptureTask.class) {
            if (running) {
                // Null makes broadcastResult send nothing and leaves the flag to the capture that
                // set it.
                return null;
            }
            running = true;
        }
        HttpClient client = HttpClient.getInstance();
        // The request goes out while bound to Wi-Fi, and the binding is undone once the call
        // returns.
        client.bindToWifi(context);
        ApiResponse response = client.postJsonWithSession(context, this.url, this.body, this.sessionId);
        client.unbindWifi();
        return response;
    }

    protected void broadcastResult(ApiResponse response) {
        if (response != null) {
            LocalBroadcastManager manager = LocalBroadcastManager.getInstance(context);
            Intent intent;
            FwError error;
            // Each branch sends exactly one broadcast: 200 goes out as success with the response
            // body, every other status as failure with an FwError. For example, a 404 matches no
            // case and is reported as FwError 262145 "undefined".
            switch (response.getStatusCode()) {
                case HttpURLConnection.HTTP_OK:
                    intent = new Intent("com.velralio.pfu.aldenix.notify.PostBeginCapturingSuccess.msg");
                    intent.putExtra("com.velralio.pfu.aldenix.notify.PostBeginCapturingSuccess.data", response.getBody());
                    intent.putExtra("com.velralio.pfu.aldenix.notify.receive.type", this.captureType);
                    manager.sendBroadcast(intent);
                    break;
                case HttpURLConnection.HTTP_BAD_REQUEST:
                    error = new FwError(66560, "begin capturing bad request error");
                    intent = new Intent("com.velralio.pfu.aldenix.notify.PostBeginCapturingFailure.msg");
                    intent.putExtra("com.velralio.pfu.aldenix.notify.Error.data", error);
                    intent.putExtra("com.velralio.pfu.aldenix.notify.receive.type", this.captureType);
                    manager.sendBroadcast(intent);
                    break;
                case HttpURLConnection.HTTP_UNAUTHORIZED:
                    String errorDescription;
                    // For 401 the code comes from FwError.errorCodeFor using the server's error
                    // code and description, and the same description becomes the error message.
                    int code = FwError.errorCodeFor(response.getErrorCode(), errorDescription = response.getErrorDescription());
                    error = new FwError(code, errorDescription);
                    intent = new Intent("com.velralio.pfu.aldenix.notify.PostBeginCapturingFailure.msg");
                    intent.putExtra("com.velralio.pfu.aldenix.notify.Error.data", error);
                    intent.putExtra("com.velralio.pfu.aldenix.notify.receive.type", this.captureType);
                    manager.sendBroadcast(intent);
                    break;
                case HttpURLConnection.HTTP_UNSUPPORTED_TYPE:
                    error = new FwError(66581, "begin capturing unsupported media type");
                    intent = new Intent("com.velralio.pfu.aldenix.notify.PostBeginCapturingFailure.msg");
                    intent.putExtra("com.velralio.pfu.aldenix.notify.Error.data", error);
                    intent.putExtra("com.velralio.pfu.aldenix.notify.receive.type", this.captureType);
                    manager.sendBroadcast(intent);
                    break;
                case HttpURLConnection.HTTP_INTERNAL_ERROR:
                    // For 500 the response body itself becomes the error text.
                    error = new FwError(66816, response.getBody());
                    intent = new Intent("com.velralio.pfu.aldenix.notify.PostBeginCapturingFailure.msg");
                    intent.putExtra("com.velralio.pfu.aldenix.notify.Error.data", error);
                    intent.putExtra("com.velralio.pfu.aldenix.notify.receive.type", this.captureType);
                    manager.sendBroadcast(intent);
                    break;
                // 900 and 901 are not HTTP statuses; they are reported as the network and timeout
                // errors built below.
                case 900:
                    error = new FwError(196609, "network error");
                    intent = new Intent("com.velralio.pfu.aldenix.notify.PostBeginCapturingFailure.msg");
                    intent.putExtra("com.velralio.pfu.aldenix.notify.Error.data", error);
                    intent.putExtra("com.velralio.pfu.aldenix.notify.receive.type", this.captureType);
                    manager.sendBroadcast(intent);
                    break;
                case 901:
                    error = new FwError(196610, "timeout error");
                    intent = new Intent("com.velralio.pfu.aldenix.notify.PostBeginCapturingFailure.msg");
                    intent.putExtra("com.velralio.pfu.aldenix.notify.Error.data", error);
                    intent.putExtra("com.velralio.pfu.aldenix.notify.receive.type", this.captureType);
                    manager.sendBroadcast(intent);
                    break;
                default:
                    error = new FwError(262145, "undefined");
                    intent = new Intent("com.velralio.pfu.aldenix.notify.PostBeginCapturingFailure.msg");
                    intent.putExtra("com.velralio.pfu.aldenix.notify.Error.data", error);
                    intent.putExtra("com.velralio.pfu.aldenix.notify.receive.type", this.captureType);
                    manager.sendBroadcast(intent);
                    break;
            }
            // Cleared only after a non-null result has been broadcast, so the next capture can
            // start from then on.
            running = false;
        }
    }
}
