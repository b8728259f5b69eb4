/*
 * Sends a JSON payload and session ID as a POST to a URL on a worker thread and turns the response
 * status into a local broadcast on the main thread. start copies four arguments into fields and
 * submits a PostRunnable. The runnable runs sendRequest off the main thread, then posts
 * notifyResult to the main looper. running, per instance, makes overlapping sendRequest calls
 * return null until the first result has been broadcast. receiveType rides on every broadcast, and
 * an FwError rides on each failure.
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

class DeleteSessionTask {

    /**
     * Static: constructing any instance swaps the context for all of them, including one
     * mid-request.
     */
    private static Context context;

    /**
     * True from the start of sendRequest until the end of notifyResult on the main thread.
     */
    private boolean running = false;

    private String url = "";
    private int receiveType = 0;
    private JSONObject payload = null;
    private String sessionId = "";

    DeleteSessionTask(Context context) {

        this.context = context;
    }

    /**
     * Argument order is url, receiveType, payload, sessionId. A mismatched type throws
     * ClassCastException, a null receiveType throws on unboxing, and fewer than four entries
     * throws ArrayIndexOutOfBoundsException.
     */
    public void start(Object...params) {

        url = (String)params[0];
        receiveType = (int)params[1];
        payload = (JSONObject) params[2];
        sessionId = (String)params[3];

        // A new single-thread executor each time; shutdown lets the submitted runnable complete,
        // then the thread exits.
        ExecutorService execService = Executors.newSingleThreadExecutor();
        execService.submit(new PostRunnable());
        execService.shutdown();
    }

    /**
     * Called on the worker thread. While a request is pending it returns null, which notifyResult
     * drops without clearing running, leaving the reset to the pending request.
     */
    protected HttpClient.ApiResponse sendRequest() {

        HttpClient.ApiResponse response;

        if (this.running == true) {
            return null;
        }

        this.running = true;

        HttpClient httpClient = HttpClient.getInstance();

        httpClient.bindToWifi(this.context);

        response = httpClient.postJsonWithSession(this.context, url, payload, sessionId);

        httpClient.unbindWifi();

        return response;
    }

    protected void notifyResult(HttpClient.ApiResponse response) {

        if (response == null) {
            return;
        }

        FwError error;
        Intent intent;
        LocalBroadcastManager localBroadcast = LocalBroadcastManager.getInstance(this.context);

        switch (response.getStatusCode()) {
            case HttpURLConnection.HTTP_OK:
                intent = new Intent("com.velralio.pfu.aldenix.notify.PostDeleteSessionSuccess.msg");
                intent.putExtra("com.velralio.pfu.aldenix.notify.receive.type", this.receiveType);
                localBroadcast.sendBroadcast(intent);
                break;

            case HttpURLConnection.HTTP_BAD_REQUEST:
                error = new FwError(66560, "delete session bad request error");
                intent = new Intent("com.velralio.pfu.aldenix.notify.PostDeleteSessionFailure.msg");
                intent.putExtra("com.velralio.pfu.aldenix.notify.Error.data", error);
                intent.putExtra("com.velralio.pfu.aldenix.notify.receive.type", this.receiveType);
                localBroadcast.sendBroadcast(intent);
                break;

            // errorCodeFor maps the response's error code and description to an FwError code. The
            // inline assignment keeps that description for the message.
            case HttpURLConnection.HTTP_UNAUTHORIZED:
                String description;
                int ecode = FwError.errorCodeFor(response.getErrorCode(), description = response.getErrorDescription());
                error = new FwError(ecode, description);
                intent = new Intent("com.velralio.pfu.aldenix.notify.PostDeleteSessionFailure.msg");
                intent.putExtra("com.velralio.pfu.aldenix.notify.Error.data", error);
                intent.putExtra("com.velralio.pfu.aldenix.notify.receive.type", this.receiveType);
                localBroadcast.sendBroadcast(intent);
                break;

            case HttpURLConnection.HTTP_UNSUPPORTED_TYPE:
                error = new FwError(66581, "delete session unsupported media type");
                intent = new Intent("com.velralio.pfu.aldenix.notify.PostDeleteSessionFailure.msg");
                intent.putExtra("com.velralio.pfu.aldenix.notify.Error.data", error);
                intent.putExtra("com.velralio.pfu.aldenix.notify.receive.type", this.receiveType);
                localBroadcast.sendBroadcast(intent);
                break;

            // On 500 the response body text becomes the error message.
            case HttpURLConnection.HTTP_INTERNAL_ERROR:
                error = new FwError(66816, response.getBody());
                intent = new Intent("com.velralio.pfu.aldenix.notify.PostDeleteSessionFailure.msg");
                intent.putExtra("com.velralio.pfu.aldenix.notify.Error.data", error);
                intent.putExtra("com.velralio.pfu.aldenix.notify.receive.type", this.receiveType);
                localBroadcast.sendBroadcast(intent);
                break;

            // This code treats 900 as a network error and 901 as a timeout; neither is an HTTP
            // status.
            case 900:
                error = new FwError(196609, "network error");
                intent = new Intent("com.velralio.pfu.aldenix.notify.PostDeleteSessionFailure.msg");
                intent.putExtra("com.velralio.pfu.aldenix.notify.Error.data", error);
                intent.putExtra("com.velralio.pfu.aldenix.notify.receive.type", this.receiveType);
                localBroadcast.sendBroadcast(intent);
                break;

            case 901:
                error = new FwError(196610, "timeout error");
                intent = new Intent("com.velralio.pfu.aldenix.notify.PostDeleteSessionFailure.msg");
                intent.putExtra("com.velralio.pfu.aldenix.notify.Error.data", error);
                intent.putExtra("com.velralio.pfu.aldenix.notify.receive.type", this.receiveType);
                localBroadcast.sendBroadcast(intent);
                break;

            // Catches every other status, for example 404 or 204.
            default:
                error = new FwError(262145, "undefined");
                intent = new Intent("com.velralio.pfu.aldenix.notify.PostDeleteSessionFailure.msg");
                intent.putExtra("com.velralio.pfu.aldenix.notify.Error.data", error);
                intent.putExtra("com.velralio.pfu.aldenix.notify.receive.type", this.receiveType);
                localBroadcast.sendBroadcast(intent);
                break;
        }

        // Only reached with a non-null response, freeing this instance for another request.
        this.running = false;
    }

    private class PostRunnable implements Runnable {

        private HttpClient.ApiResponse result;

        Handler handler;

        private PostRunnable() {
            // Main-looper handler, so the posted notifyResult runs on the main thread.
            this.handler = new Handler(Looper.getMainLooper());
        }

        @Override
        public void run() {
            result = sendRequest();

            handler.post(new Runnable() {
                @Override
                public void run() {
                    notifyResult(result);
                }
            });
        }
    }
}
