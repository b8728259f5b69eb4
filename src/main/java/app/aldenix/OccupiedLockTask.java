/*
 * Sends one JSON POST with a session id through a Wi-Fi-bound HTTP client on a background thread,
 * then reports the outcome to local broadcast receivers on the main thread. execute stores its
 * arguments in instance fields and submits a Worker to a new single-thread executor; the Worker
 * calls doRequest and posts broadcastResult to the main looper. A static running flag, shared by
 * all instances, lets one request proceed at a time: doRequest sets it and broadcastResult clears
 * it once it has broadcast. Each broadcast carries receiveType: a success action on 200, otherwise
 * a failure action with an FwError extra.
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

class OccupiedLockTask {
    /**
     * Static and overwritten by every constructor, so all instances use the context of the most
     * recently constructed task.
     */
    private static Context context = null;

    // Set while a request is in flight so that overlapping requests are skipped.
    private static volatile boolean running = false;
    private String endpoint = "";
    /**
     * Stays 0 when the three-argument form of execute is used, and that 0 is then echoed in every
     * broadcast.
     */
    private int receiveType = 0;
    private JSONObject payload = null;
    private String sessionId = "";

    OccupiedLockTask(Context context) {
        OccupiedLockTask.context = context;
    }

    // Accepts (endpoint, receiveType, payload, sessionId) or (endpoint, payload, sessionId).
    public void execute(Object... paramObject) {
        // Four or more arguments select the four-argument layout. Wrong argument types throw
        // ClassCastException on the caller's thread before any background work starts.
        if (paramObject.length > 3) {
            this.endpoint = (String) paramObject[0];
            this.receiveType = (Integer) paramObject[1];
            this.payload = (JSONObject) paramObject[2];
            this.sessionId = (String) paramObject[3];
        } else {
            this.endpoint = (String) paramObject[0];
            this.payload = (JSONObject) paramObject[1];
            this.sessionId = (String) paramObject[2];
        }

        // A fresh executor per call; shutdown right after submit still lets the queued Worker run,
        // then lets the thread end.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.submit(new Worker());
        executor.shutdown();
    }

    protected HttpClient.ApiResponse doRequest(Object... paramObject) {
        boolean claimed;
        // The check and the set share one lock, so two workers can never both see false. The flag
        // is cleared only at the end of broadcastResult, so it stays set until the earlier result
        // has been broadcast.
        synchronized (OccupiedLockTask.class) {
            claimed = !OccupiedLockTask.running;
            OccupiedLockTask.running = true;
        }
        // A null result means another request holds the flag; broadcastResult then returns early
        // and leaves the flag for the holder to clear.
        if (!claimed) {
            return null;
        }
        else{
            HttpClient httpClient = HttpClient.getInstance();
            // The Wi-Fi binding covers only the POST and is released before the response is
            // returned.
            httpClient.bindToWifi(context);
            HttpClient.ApiResponse response = httpClient.postJsonWithSession(context, this.endpoint, this.payload, this.sessionId);
            httpClient.unbindWifi();
            return response;

        }
    }

    protected void broadcastResult(HttpClient.ApiResponse result) {

        if (result == null){
            return;
        }

        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(context);
        // Each status maps to one broadcast. 200 sends the success action. 400, 415 and 500 send
        // fixed FwError codes. A 401 builds its code from the server's error fields, and any other
        // status falls to the default code.
        switch (result.getStatusCode()) {
            case HttpURLConnection.HTTP_OK: {
                final String OCCUPED_LOCK_ACTION = "com.velralio.pfu.aldenix.notify.PostOccupiedLockSuccess.msg";
                Intent intent = new Intent(OCCUPED_LOCK_ACTION);
                intent.putExtra("com.velralio.pfu.aldenix.notify.receive.type", this.receiveType);
                broadcastManager.sendBroadcast(intent);
            } break;
            case HttpURLConnection.HTTP_BAD_REQUEST: {
                FwError error = new FwError(66560, "occupied lock bad request error");

                final String POST_OCCUPIED_LOCK_FAILURE_ACTION = "com.velralio.pfu.aldenix.notify.PostOccupiedLockFailure.msg";
                Intent intent = new Intent(POST_OCCUPIED_LOCK_FAILURE_ACTION);
                intent.putExtra("com.velralio.pfu.aldenix.notify.Error.data", error);
                intent.putExtra("com.velralio.pfu.aldenix.notify.receive.type", this.receiveType);
                broadcastManager.sendBroadcast(intent);
            } break;
            case HttpURLConnection.HTTP_INTERNAL_ERROR: {
                // For a 500 the response body becomes the error message, unlike the fixed messages
                // of the other cases.
                FwError error = new FwError(66816, result.getBody());

                final String POST_OCCUPIED_LOCK_FAILURE_ACTION = "com.velralio.pfu.aldenix.notify.PostOccupiedLockFailure.msg";
                Intent intent = new Intent(POST_OCCUPIED_LOCK_FAILURE_ACTION);
                intent.putExtra("com.velralio.pfu.aldenix.notify.Error.data", error);
                intent.putExtra("com.velralio.pfu.aldenix.notify.receive.type", this.receiveType);
                broadcastManager.sendBroadcast(intent);
            } break;
            case HttpURLConnection.HTTP_UNSUPPORTED_TYPE: {
                FwError error = new FwError(66581, "occupied lock unsupported media type");

                final String POST_OCCUPIED_LOCK_FAILURE_ACTION = "com.velralio.pfu.aldenix.notify.PostOccupiedLockFailure.msg";
                Intent intent = new Intent(POST_OCCUPIED_LOCK_FAILURE_ACTION);
                intent.putExtra("com.velralio.pfu.aldenix.notify.Error.data", error);
                intent.putExtra("com.velralio.pfu.aldenix.notify.receive.type", this.receiveType);
                broadcastManager.sendBroadcast(intent);
            } break;
            case HttpURLConnection.HTTP_UNAUTHORIZED:{
                String errorCode = result.getErrorCode();
                String description = result.getErrorDescription();
                // The FwError code is derived from the server's error code and description, and
                // the description is reused as the message.
                int code = FwError.errorCodeFor(errorCode, description);

                FwError error = new FwError(code, description);
                final String POST_OCCUPIED_LOCK_FAILURE_ACTION = "com.velralio.pfu.aldenix.notify.PostOccupiedLockFailure.msg";
                Intent intent = new Intent(POST_OCCUPIED_LOCK_FAILURE_ACTION);
                intent.putExtra("com.velralio.pfu.aldenix.notify.Error.data", error);
                intent.putExtra("com.velralio.pfu.aldenix.notify.receive.type", this.receiveType);
                broadcastManager.sendBroadcast(intent);
            } break;
            // Placing default before later cases does not change matching in Java; for example a
            // 404 lands here, while 900 and 901 still reach their own cases.
            default: {
                FwError error = new FwError(262145, "undefined");
                final String POST_OCCUPIED_LOCK_FAILURE_ACTION = "com.velralio.pfu.aldenix.notify.PostOccupiedLockFailure.msg";
                Intent intent = new Intent(POST_OCCUPIED_LOCK_FAILURE_ACTION);
                intent.putExtra("com.velralio.pfu.aldenix.notify.Error.data", error);
                intent.putExtra("com.velralio.pfu.aldenix.notify.receive.type", this.receiveType);
                broadcastManager.sendBroadcast(intent);
            } break;
            // Network failure reported by the HTTP client
            case 900: {
                FwError error = new FwError(196609, "network error");
                final String POST_OCCUPIED_LOCK_FAILURE_ACTION = "com.velralio.pfu.aldenix.notify.PostOccupiedLockFailure.msg";
                Intent intent = new Intent(POST_OCCUPIED_LOCK_FAILURE_ACTION);
                intent.putExtra("com.velralio.pfu.aldenix.notify.Error.data", error);
                intent.putExtra("com.velralio.pfu.aldenix.notify.receive.type", this.receiveType);
                broadcastManager.sendBroadcast(intent);
            } break;
            // Timeout reported by the HTTP client
            case 901: {
                FwError error = new FwError(196610, "timeout error");
                final String POST_OCCUPIED_LOCK_FAILURE_ACTION = "com.velralio.pfu.aldenix.notify.PostOccupiedLockFailure.msg";
                Intent intent = new Intent(POST_OCCUPIED_LOCK_FAILURE_ACTION);
                intent.putExtra("com.velralio.pfu.aldenix.notify.Error.data", error);
                intent.putExtra("com.velralio.pfu.aldenix.notify.receive.type", this.receiveType);
                broadcastManager.sendBroadcast(intent);
            } break;
        }
        // Runs after every case, on the main thread; being volatile, the reset is visible to the
        // next worker's check in doRequest.
        OccupiedLockTask.running = false;


    }

    /**
     * Bridges threads: the request runs on the executor thread and the result is handed to the
     * main thread.
     */
    private class Worker implements Runnable {
        Handler handler;
        private HttpClient.ApiResponse result;

        private Worker(){
            // Bound to the main looper whatever thread constructs the Worker, which is the thread
            // that called execute.
            this.handler = new Handler(Looper.getMainLooper());
        }

        @Override
        public void run() {
            result = doRequest();
            // Posting puts broadcastResult and the flag reset on the main thread, after result has
            // been assigned on the worker thread.
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    broadcastResult(result);
                }
            });
        }
    }


}
