/*
 * Posts a JSON payload with a session ID to a given URL off the main thread, then reports the
 * outcome as a local broadcast on the main thread. start stores its arguments in fields and
 * submits a PostRunnable, which calls sendRequest on the worker thread and posts notifyResult to
 * the main looper. The running flag makes a second sendRequest on the same instance return null
 * until notifyResult for the first has run. Each broadcast carries receiveType, and failures also
 * carry an FwError.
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

class DeleteImageTask {

    /**
     * Static, so each new instance replaces the context that every instance of this class uses,
     * even one that is already sending.
     */
    private static Context context;

    /**
     * Set by sendRequest and cleared only at the end of notifyResult, so it covers both the
     * network call and the hop to the main thread.
     */
    private boolean running = false;

    private String url = "";
    private int receiveType = 0;
    private JSONObject payload = null;
    private String sessionId = "";

    DeleteImageTask(Context context) {

        this.context = context;
    }

    /**
     * Expects url, receiveType, payload and sessionId in that order. A wrong type throws
     * ClassCastException, a null receiveType fails on unboxing, and fewer than four arguments
     * throws ArrayIndexOutOfBoundsException.
     */
    public void start(Object...params) {

        url = (String)params[0];
        receiveType = (int)params[1];
        payload = (JSONObject) params[2];
        sessionId = (String)params[3];

        // One executor per call; shutdown after submit still lets the queued runnable finish
        // before the thread ends.
        ExecutorService execService = Executors.newSingleThreadExecutor();
        execService.submit(new DeleteImageTask.PostRunnable());
        execService.shutdown();
    }

    /**
     * Runs on the executor thread. A call made while a request is in flight returns null, and
     * notifyResult ignores null without touching running, so the first request still clears it.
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
                intent = new Intent("com.velralio.pfu.aldenix.notify.PostDeleteImageSuccess.msg");
                intent.putExtra("com.velralio.pfu.aldenix.notify.receive.type", this.receiveType);
                localBroadcast.sendBroadcast(intent);
                break;

            case HttpURLConnection.HTTP_BAD_REQUEST:
                error = new FwError(66560, "delete image bad request error");
                intent = new Intent("com.velralio.pfu.aldenix.notify.PostDeleteImageFailure.msg");
                intent.putExtra("com.velralio.pfu.aldenix.notify.Error.data", error);
                intent.putExtra("com.velralio.pfu.aldenix.notify.receive.type", this.receiveType);
                localBroadcast.sendBroadcast(intent);
                break;

            // The code comes from FwError.errorCodeFor with the response's own error code and
            // description. description is assigned inside the argument list so the same text
            // becomes the message.
            case HttpURLConnection.HTTP_UNAUTHORIZED:
                String description;
                int ecode = FwError.errorCodeFor(response.getErrorCode(), description = response.getErrorDescription());
                error = new FwError(ecode, description);
                intent = new Intent("com.velralio.pfu.aldenix.notify.PostDeleteImageFailure.msg");
                intent.putExtra("com.velralio.pfu.aldenix.notify.Error.data", error);
                intent.putExtra("com.velralio.pfu.aldenix.notify.receive.type", this.receiveType);
                localBroadcast.sendBroadcast(intent);
                break;

            case HttpURLConnection.HTTP_UNSUPPORTED_TYPE:
                error = new FwError(66581, "delete image unsupported media type");
                intent = new Intent("com.velralio.pfu.aldenix.notify.PostDeleteImageFailure.msg");
                intent.putExtra("com.velralio.pfu.aldenix.notify.Error.data", error);
                intent.putExtra("com.velralio.pfu.aldenix.notify.receive.type", this.receiveType);
                localBroadcast.sendBroadcast(intent);
                break;

            // For a 500 status the raw response body is the message.
            case HttpURLConnection.HTTP_INTERNAL_ERROR:
                error = new FwError(66816, response.getBody());
                intent = new Intent("com.velralio.pfu.aldenix.notify.PostDeleteImageFailure.msg");
                intent.putExtra("com.velralio.pfu.aldenix.notify.Error.data", error);
                intent.putExtra("com.velralio.pfu.aldenix.notify.receive.type", this.receiveType);
                localBroadcast.sendBroadcast(intent);
                break;

            // 900 and 901 are not HTTP statuses; this code reports them as network and timeout
            // errors.
            case 900:
                error = new FwError(196609, "network error");
                intent = new Intent("com.velralio.pfu.aldenix.notify.PostDeleteImageFailure.msg");
                intent.putExtra("com.velralio.pfu.aldenix.notify.Error.data", error);
                intent.putExtra("com.velralio.pfu.aldenix.notify.receive.type", this.receiveType);
                localBroadcast.sendBroadcast(intent);
                break;

            case 901:
                error = new FwError(196610, "timeout error");
                intent = new Intent("com.velralio.pfu.aldenix.notify.PostDeleteImageFailure.msg");
                intent.putExtra("com.velralio.pfu.aldenix.notify.Error.data", error);
                intent.putExtra("com.velralio.pfu.aldenix.notify.receive.type", this.receiveType);
                localBroadcast.sendBroadcast(intent);
                break;

            // Any other status, such as 404 or 201, lands here.
            default:
                error = new FwError(262145, "undefined");
                intent = new Intent("com.velralio.pfu.aldenix.notify.PostDeleteImageFailure.msg");
                intent.putExtra("com.velralio.pfu.aldenix.notify.Error.data", error);
                intent.putExtra("com.velralio.pfu.aldenix.notify.receive.type", this.receiveType);
                localBroadcast.sendBroadcast(intent);
                break;
        }

        // Reached only for a non-null response; after it this instance can send again.
        this.running = false;
    }

    private class PostRunnable implements Runnable {

        private HttpClient.ApiResponse result;

        Handler handler;

        private PostRunnable() {
            // Bound to the main looper, so notifyResult and the reset of running happen on the
            // main thread.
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
