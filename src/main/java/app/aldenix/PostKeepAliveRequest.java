/*
 * Sends a keep-alive JSON POST with a session token on a background thread and reports the outcome
 * through local broadcasts. start accepts two argument layouts and hands a KeepAliveTask to a
 * single-thread executor; the task runs execute off the main thread and posts onResponse to the
 * main looper. A static busy flag, shared by all instances, is claimed under the class lock and
 * cleared after the broadcast, so only one keep-alive runs at a time; a request that finds it set
 * gets null and broadcasts nothing. A 200 sends a success broadcast with no payload, and any other
 * status sends an FwError failure.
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

class PostKeepAliveRequest {

    /**
     * Static, so each new instance replaces the context used by every instance.
     */
    private static Context appContext;
    // set while a request is in flight; shared by all instances
    private static volatile boolean busy = false;

    private String endpoint = "";
    private int requestType = 0;
    private JSONObject body = null;
    private String token = "";

    PostKeepAliveRequest(Context context) {
        appContext = context;
    }


    /**
     * With four or more arguments: endpoint, request type, JSON body, token. With exactly three:
     * endpoint, body, token, and requestType keeps its previous value, which is 0 on a new
     * instance. Fewer than three throws ArrayIndexOutOfBoundsException before anything is sent.
     */
    public void start(Object... objects) {
        if(objects.length > 3) {
            this.endpoint = (String)objects[0];
            this.requestType = (int)objects[1];
            this.body = (JSONObject)objects[2];
            this.token = (String)objects[3];
        }else{
            this.endpoint = (String)objects[0];
            this.body = (JSONObject)objects[1];
            this.token = (String)objects[2];
        }

        // A new executor is created for each call; shutdown after submit still lets the queued
        // task run.
        ExecutorService service = Executors.newSingleThreadExecutor();
        service.submit(new KeepAliveTask());
        service.shutdown();
    }

    private class KeepAliveTask implements Runnable {
        /**
         * Bound to the main looper, so onResponse runs on the main thread.
         */
        Handler handler = new Handler(Looper.getMainLooper());
        private HttpClient.ApiResponse response;

        @Override
        public void run() {

            response = execute();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    onResponse(response);
                }
            });
        }
    }

    /**
     * The check and set of busy are atomic under the class lock; only the claimer sends the
     * request, and a loser returns null without clearing the flag.
     */
    protected HttpClient.ApiResponse execute(Object... params) {
        boolean claimed;
        synchronized (PostKeepAliveRequest.class) {
            claimed = !busy;
            busy = true;
        }
        if(claimed) {
            HttpClient http = HttpClient.getInstance();
            http.bindToWifi(appContext);
            // body and token come from start, and the two 20000 values go to the timeout
            // parameters of postJsonWithSessionAndTimeout.
            HttpClient.ApiResponse response = http.postJsonWithSessionAndTimeout(appContext, endpoint, body, token, 20000, 20000);
            http.unbindWifi();
            return response;
        }
        return null;
    }

    /**
     * A null result means this call never claimed the flag, so it returns without resetting busy.
     * Every other result sends exactly one broadcast tagged with requestType.
     */
    protected void onResponse(HttpClient.ApiResponse result) {
        if(result == null) {
            return;
        }
        LocalBroadcastManager broadcaster = LocalBroadcastManager.getInstance(appContext);
        switch (result.getStatusCode()) {
            // A 200 success broadcast carries only the request type, with no response data.
            case HttpURLConnection.HTTP_OK: {
                    Intent intent = new Intent("com.velralio.pfu.aldenix.notify.PostKeepAliveSuccess.msg");
                    intent.putExtra("com.velralio.pfu.aldenix.notify.receive.type", requestType);
                    broadcaster.sendBroadcast(intent);
                }
                break;

            case HttpURLConnection.HTTP_BAD_REQUEST: { // bad request
                FwError error = new FwError(66560, "keep alive bad request error");
                        Intent intent = new Intent("com.velralio.pfu.aldenix.notify.PostKeepAliveFailure.msg");
                        intent.putExtra("com.velralio.pfu.aldenix.notify.Error.data", error);
                        intent.putExtra("com.velralio.pfu.aldenix.notify.receive.type", requestType);
                        broadcaster.sendBroadcast(intent);
                        break;
                    }

            // The code comes from FwError.errorCodeFor using the response's error code and
            // description, and the description becomes the message.
            case HttpURLConnection.HTTP_UNAUTHORIZED: {
                String errorDescription = result.getErrorDescription();
                int errorCode = FwError.errorCodeFor(result.getErrorCode(), errorDescription);
                        FwError error = new FwError(errorCode, errorDescription);
                        Intent intent = new Intent("com.velralio.pfu.aldenix.notify.PostKeepAliveFailure.msg");
                        intent.putExtra("com.velralio.pfu.aldenix.notify.Error.data", error);
                        intent.putExtra("com.velralio.pfu.aldenix.notify.receive.type", requestType);
                        broadcaster.sendBroadcast(intent);
                        break;
            }
            // For a 500 the response body becomes the error message.
            case HttpURLConnection.HTTP_INTERNAL_ERROR: {
                FwError error = new FwError(66816, result.getBody());
                        Intent intent = new Intent("com.velralio.pfu.aldenix.notify.PostKeepAliveFailure.msg");
                        intent.putExtra("com.velralio.pfu.aldenix.notify.Error.data", error);
                        intent.putExtra("com.velralio.pfu.aldenix.notify.receive.type", requestType);
                        broadcaster.sendBroadcast(intent);
                        break;
            }
            case 900: {
                FwError error = new FwError(196609, "network error");
                        Intent intent = new Intent("com.velralio.pfu.aldenix.notify.PostKeepAliveFailure.msg");
                        intent.putExtra("com.velralio.pfu.aldenix.notify.Error.data", error);
                        intent.putExtra("com.velralio.pfu.aldenix.notify.receive.type", requestType);
                        broadcaster.sendBroadcast(intent);
                        break;
            }
            case 901: {
                FwError error = new FwError(196610, "timeout error");
                        Intent intent = new Intent("com.velralio.pfu.aldenix.notify.PostKeepAliveFailure.msg");
                        intent.putExtra("com.velralio.pfu.aldenix.notify.Error.data", error);
                        intent.putExtra("com.velralio.pfu.aldenix.notify.receive.type", requestType);
                        broadcaster.sendBroadcast(intent);
                        break;
            }
            // A 415 has its own error code here.
            case HttpURLConnection.HTTP_UNSUPPORTED_TYPE: {
                FwError error = new FwError(66581, "keep alive unsupported media type");
                Intent intent = new Intent("com.velralio.pfu.aldenix.notify.PostKeepAliveFailure.msg");
                intent.putExtra("com.velralio.pfu.aldenix.notify.Error.data", error);
                intent.putExtra("com.velralio.pfu.aldenix.notify.receive.type", requestType);
                broadcaster.sendBroadcast(intent);
                break;
            }
            default: {
                FwError error = new FwError(262145, "undefined");
                        Intent intent = new Intent("com.velralio.pfu.aldenix.notify.PostKeepAliveFailure.msg");
                        intent.putExtra("com.velralio.pfu.aldenix.notify.Error.data", error);
                        intent.putExtra("com.velralio.pfu.aldenix.notify.receive.type", requestType);
                        broadcaster.sendBroadcast(intent);
                        break;
            }
        }
        // Cleared after the broadcast, outside the lock; because busy is volatile, the next
        // execute sees the write.
        busy = false;
    }
}
