/*
 * Posts a JSON payload with a session ID to a URL on a worker thread and broadcasts the result
 * locally on the main thread. start fills the fields from either four or three arguments and
 * submits a PostRunnable. The runnable calls sendRequest off the main thread and posts
 * notifyResult to the main looper. running is static and set under the class lock, so only one
 * request from any instance of this class is in flight until notifyResult clears it. Each
 * broadcast carries receiveType, and failures add an FwError.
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

class EndCapturingTask {

    /**
     * Static, so the latest constructor call sets the context that all instances use.
     */
    private static Context context;

    /**
     * One flag for every instance, set under the class lock in sendRequest and cleared on the main
     * thread in notifyResult. volatile makes that clear visible to worker threads.
     */
    private static volatile boolean running = false;

    private String url = "";
    private int receiveType = 0;
    private JSONObject payload = null;
    private String sessionId = "";

    EndCapturingTask(Context context) {

        this.context = context;
    }

    public void start(Object...params) {

        // With four or more arguments the second is receiveType. With exactly three, receiveType
        // keeps its prior value, so start(url, payload, id) on a new instance broadcasts type 0.
        // Fewer than three arguments throws ArrayIndexOutOfBoundsException.
        if(params.length > 3) {
            url = (String) params[0];
            receiveType = (int) params[1];
            payload = (JSONObject) params[2];
            sessionId = (String) params[3];
        } else {
            url = (String) params[0];
            payload = (JSONObject) params[1];
            sessionId = (String) params[2];
        }

        // A fresh executor per call; shutdown after submit lets the runnable finish, then the
        // thread ends.
        ExecutorService execService = Executors.newSingleThreadExecutor();
        execService.submit(new EndCapturingTask.PostRunnable());
        execService.shutdown();
    }

    /**
     * Runs on the worker thread. A call while any instance's request is pending returns null, and
     * notifyResult ignores null, leaving running set for the pending request to clear.
     */
    protected HttpClient.ApiResponse sendRequest() {

        HttpClient.ApiResponse response;

        // Check and set happen together under the class lock, so two instances racing here cannot
        // both see false and both send.
        synchronized (EndCapturingTask.class) {
            if (this.running == true) {
                return null;
            }

            this.running = true;
        }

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
                intent = new Intent("com.velralio.pfu.aldenix.notify.PostEndCapturingSuccess.msg");
                intent.putExtra("com.velralio.pfu.aldenix.notify.receive.type", this.receiveType);
                localBroadcast.sendBroadcast(intent);
                break;

            case HttpURLConnection.HTTP_BAD_REQUEST:
                error = new FwError(66560, "end capturing bad request error");
                intent = new Intent("com.velralio.pfu.aldenix.notify.PostEndCapturingFailure.msg");
                intent.putExtra("com.velralio.pfu.aldenix.notify.Error.data", error);
                intent.putExtra("com.velralio.pfu.aldenix.notify.receive.type", this.receiveType);
                localBroadcast.sendBroadcast(intent);
                break;

            // The FwError code comes from errorCodeFor applied to the response's error code and
            // description. description is captured inline so the same text is the message.
            case HttpURLConnection.HTTP_UNAUTHORIZED:
                String description;
                int ecode = FwError.errorCodeFor(response.getErrorCode(), description = response.getErrorDescription());
                error = new FwError(ecode, description);
                intent = new Intent("com.velralio.pfu.aldenix.notify.PostEndCapturingFailure.msg");
                intent.putExtra("com.velralio.pfu.aldenix.notify.Error.data", error);
                intent.putExtra("com.velralio.pfu.aldenix.notify.receive.type", this.receiveType);
                localBroadcast.sendBroadcast(intent);
                break;

            case HttpURLConnection.HTTP_UNSUPPORTED_TYPE:
                error = new FwError(66581, "end capturing unsupported media type");
                intent = new Intent("com.velralio.pfu.aldenix.notify.PostEndCapturingFailure.msg");
                intent.putExtra("com.velralio.pfu.aldenix.notify.Error.data", error);
                intent.putExtra("com.velralio.pfu.aldenix.notify.receive.type", this.receiveType);
                localBroadcast.sendBroadcast(intent);
                break;

            // A 500 status uses the raw response body as the message.
            case HttpURLConnection.HTTP_INTERNAL_ERROR:
                error = new FwError(66816, response.getBody());
                intent = new Intent("com.velralio.pfu.aldenix.notify.PostEndCapturingFailure.msg");
                intent.putExtra("com.velralio.pfu.aldenix.notify.Error.data", error);
                intent.putExtra("com.velralio.pfu.aldenix.notify.receive.type", this.receiveType);
                localBroadcast.sendBroadcast(intent);
                break;

            // 900 and 901 are codes outside HTTP that this code reports as network and timeout
            // errors.
            case 900:
                error = new FwError(196609, "network error");
                intent = new Intent("com.velralio.pfu.aldenix.notify.PostEndCapturingFailure.msg");
                intent.putExtra("com.velralio.pfu.aldenix.notify.Error.data", error);
                intent.putExtra("com.velralio.pfu.aldenix.notify.receive.type", this.receiveType);
                localBroadcast.sendBroadcast(intent);
                break;

            case 901:
                error = new FwError(196610, "timeout error");
                intent = new Intent("com.velralio.pfu.aldenix.notify.PostEndCapturingFailure.msg");
                intent.putExtra("com.velralio.pfu.aldenix.notify.Error.data", error);
                intent.putExtra("com.velralio.pfu.aldenix.notify.receive.type", this.receiveType);
                localBroadcast.sendBroadcast(intent);
                break;

            // Any status not listed, such as 404, is reported as undefined.
            default:
                error = new FwError(262145, "undefined");
                intent = new Intent("com.velralio.pfu.aldenix.notify.PostEndCapturingFailure.msg");
                intent.putExtra("com.velralio.pfu.aldenix.notify.Error.data", error);
                intent.putExtra("com.velralio.pfu.aldenix.notify.receive.type", this.receiveType);
                localBroadcast.sendBroadcast(intent);
                break;
        }

        // Cleared only after a non-null response, which reopens the class-wide guard for every
        // instance.
        this.running = false;
    }

    private class PostRunnable implements Runnable {

        private HttpClient.ApiResponse result;

        Handler handler;

        private PostRunnable() {
            // Main-looper handler, so broadcasts and the reset of running happen on the main
            // thread.
            this.handler = new Handler(Looper.getMainLooper());
        }

        @Override
        public void run() {
            // Kept in a field that the posted runnable reads later on the main thread.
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
