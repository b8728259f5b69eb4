/*
 * Posts a JSON body with a session token on a worker thread and reports the outcome to the UI as a
 * local broadcast. execute copies its four arguments into fields, submits a worker to a new
 * single-thread executor, and the worker runs performRequest and then posts deliverResult to the
 * main looper. A static inFlight flag makes requests of this class mutually exclusive.
 * performRequest sets it under the class lock, and deliverResult clears it after broadcasting. The
 * Context is static and shared, taken from whichever instance was constructed last.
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

/**
 * Performs the Create Connector request and sends broadcast notifications
 * to the UI layer.
 */
class CreateConnectorRequest {

    /**
     * One shared context for every instance; constructing a new instance overwrites it for any
     * request still in progress.
     */
    private static Context context = null;
    private String url = "";
    private int receiveType = 0;
    private JSONObject body = null;
    private String token = "";

    /**
     * Volatile so the worker thread's test sees the clear made on the main thread; the
     * test-and-set itself runs under the class lock.
     */
    private static volatile boolean inFlight = false;

    CreateConnectorRequest(Context context) {
        CreateConnectorRequest.context = context;
    }

    private class CreateConnectorWorker implements Runnable {
        /**
         * Tied to the main looper at construction, so the posted delivery runs on the UI thread
         * regardless of the caller's thread.
         */
        Handler handler = new Handler(Looper.getMainLooper());
        private HttpClient.ApiResponse result;
        @Override
        public void run() {
            result = performRequest();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    deliverResult(result);
                }

            });
        }
    }

    /**
     * args must be, in order: URL (String), receive type (Integer), JSON body, token
     * (String). A short or mistyped array throws before anything is submitted.
     */
    public void execute(Object... args) {
        url = (String) args[0];
        receiveType = ((Integer) args[1]).intValue();
        body = (JSONObject) args[2];
        token = (String) args[3];
        // Fields must be assigned before submit because the worker reads them later on its own
        // thread; shutdown still lets the submitted task run to completion.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.submit(new CreateConnectorWorker());
        executor.shutdown();
    }

    protected HttpClient.ApiResponse performRequest() {
        synchronized (CreateConnectorRequest.class) {
            // While another request holds the flag, this one returns null and leaves the flag
            // alone, so only the owning request clears it.
            if (inFlight)
                return null;
            inFlight = true;
        }

        HttpClient client = HttpClient.getInstance();
        // The binding is made just before the POST and released right after it, before the
        // response is delivered.
        client.bindToWifi(context);
        HttpClient.ApiResponse response = client.postJsonWithSession(context, url, body, token);
        client.unbindWifi();
        return response;
    }

    protected void deliverResult(HttpClient.ApiResponse response) {
        // Null marks a rejected concurrent request; exiting here without clearing the flag leaves
        // it with the request still running.
        if (response == null) return;
        LocalBroadcastManager localBroadcast = LocalBroadcastManager.getInstance(context);

        // Each case broadcasts the receive type; only failure cases add an FwError under the error
        // key.
        switch (response.getStatusCode()) {
            case HttpURLConnection.HTTP_OK: {
                Intent intent;
                intent = new Intent("com.velralio.pfu.aldenix.notify.PostCreateConnectorSuccess.msg");
                intent.putExtra("com.velralio.pfu.aldenix.notify.receive.type", receiveType);
                localBroadcast.sendBroadcast(intent);
                break;
            }
            case HttpURLConnection.HTTP_BAD_REQUEST: {
                FwError error = new FwError(66560, "create connector bad request error");
                Intent intent = new Intent("com.velralio.pfu.aldenix.notify.PostCreateConnectorFailure.msg");
                intent.putExtra("com.velralio.pfu.aldenix.notify.Error.data", error);
                intent.putExtra("com.velralio.pfu.aldenix.notify.receive.type", receiveType);
                localBroadcast.sendBroadcast(intent);
                break;
            }
            case HttpURLConnection.HTTP_UNSUPPORTED_TYPE: {
                FwError error = new FwError(66581, "create connector unsupported media type");
                Intent intent = new Intent("com.velralio.pfu.aldenix.notify.PostCreateConnectorFailure.msg");
                intent.putExtra("com.velralio.pfu.aldenix.notify.Error.data", error);
                intent.putExtra("com.velralio.pfu.aldenix.notify.receive.type", receiveType);
                localBroadcast.sendBroadcast(intent);
                break;
            }
            // The server's error code and description are mapped by FwError.errorCodeFor; for
            // example, description "The access token is expired" yields 70657, and the description
            // is kept as the message.
            case HttpURLConnection.HTTP_UNAUTHORIZED: {
                String errorCode = response.getErrorCode();
                String description = response.getErrorDescription();
                int errcode = FwError.errorCodeFor(errorCode, description);
                FwError error = new FwError(errcode,description);
                Intent intent = new Intent("com.velralio.pfu.aldenix.notify.PostCreateConnectorFailure.msg");
                intent.putExtra("com.velralio.pfu.aldenix.notify.Error.data", error);
                intent.putExtra("com.velralio.pfu.aldenix.notify.receive.type", receiveType);
                localBroadcast.sendBroadcast(intent);
                break;
            }
            // The response body is passed through unchanged as the error message.
            case HttpURLConnection.HTTP_INTERNAL_ERROR: {
                FwError error = new FwError(66816, response.getBody());
                Intent intent = new Intent("com.velralio.pfu.aldenix.notify.PostCreateConnectorFailure.msg");
                intent.putExtra("com.velralio.pfu.aldenix.notify.Error.data", error);
                intent.putExtra("com.velralio.pfu.aldenix.notify.receive.type", receiveType);
                localBroadcast.sendBroadcast(intent);
                break;
            }
            // 900 and 901 fall outside standard HTTP statuses; they become "network error" and
            // "timeout error" failures here.
            case 900: {
                FwError error = new FwError(196609, "network error");
                Intent intent = new Intent("com.velralio.pfu.aldenix.notify.PostCreateConnectorFailure.msg");
                intent.putExtra("com.velralio.pfu.aldenix.notify.Error.data", error);
                intent.putExtra("com.velralio.pfu.aldenix.notify.receive.type", receiveType);
                localBroadcast.sendBroadcast(intent);
                break;
            }
            case 901: {
                FwError error = new FwError(196610, "timeout error");
                Intent intent = new Intent("com.velralio.pfu.aldenix.notify.PostCreateConnectorFailure.msg");
                intent.putExtra("com.velralio.pfu.aldenix.notify.Error.data", error);
                intent.putExtra("com.velralio.pfu.aldenix.notify.receive.type", receiveType);
                localBroadcast.sendBroadcast(intent);
                break;
            }
            // Catches every status not listed, for example 403 or 404, and reports it as
            // undefined.
            default: {
                FwError error = new FwError(262145, "undefined");
                Intent intent = new Intent("com.velralio.pfu.aldenix.notify.PostCreateConnectorFailure.msg");
                intent.putExtra("com.velralio.pfu.aldenix.notify.Error.data", error);
                intent.putExtra("com.velralio.pfu.aldenix.notify.receive.type", receiveType);
                localBroadcast.sendBroadcast(intent);
                break;
            }
        }
        // The flag is released on the main thread after the broadcast, allowing the next request
        // of this class to proceed.
        inFlight = false;
    }
}
