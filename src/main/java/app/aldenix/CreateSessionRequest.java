/*
 * Posts a JSON body without a token on a worker thread, reads session_id from a successful reply,
 * and broadcasts the outcome to the UI. execute stores the URL, receive type and body, and a
 * worker on a new single-thread executor runs performRequest and posts deliverResult to the main
 * looper. A static inFlight flag makes requests of this class mutually exclusive. performRequest
 * sets it under the class lock, and deliverResult clears it. Unlike the token-based requests,
 * there is no 401 case, so an unauthorized reply ends in the generic failure.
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

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Performs the Create Session request, parses the server response JSON, and
 * sends broadcast notifications to the UI layer.
 */
class CreateSessionRequest {
    /**
     * Static and shared; the latest constructor call decides which context every request of this
     * class uses.
     */
    private static Context context = null;
    private String url = "";
    private int receiveType = 0;
    private JSONObject body = null;

    /**
     * Volatile so the worker thread sees the main thread's clear; setting it is done under the
     * class lock in performRequest.
     */
    private static volatile boolean inFlight = false;

    CreateSessionRequest(Context context) {
        CreateSessionRequest.context = context;
    }

    private class CreateSessionWorker implements Runnable {
        /**
         * Attached to the main looper, so deliverResult runs on the UI thread even though run
         * executes on the executor's thread.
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
     * args must be, in order: URL (String), receive type (Integer), JSON body. No session or
     * token is needed because this call creates the session.
     */
    public void execute(Object... args) {
        url = (String) args[0];
        receiveType = ((Integer) args[1]).intValue();
        body = (JSONObject) args[2];
        // The worker reads the fields assigned above, so their assignment must precede submit;
        // shutdown lets the queued task finish and then releases the thread.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.submit(new CreateSessionWorker());
        executor.shutdown();
    }

    protected HttpClient.ApiResponse performRequest() {
        // A concurrent request returns null here without setting the flag; deliverResult ignores
        // null, so the flag stays with the running request.
        synchronized (CreateSessionRequest.class) {
            if (inFlight)
                return null;
            inFlight = true;
        }

        HttpClient client = HttpClient.getInstance();
        client.bindToWifi(context);
        // Uses the plain JSON post, with no session token, unlike the token-based requests.
        HttpClient.ApiResponse response = client.postJson(context, url, body);
        client.unbindWifi();
        return response;
    }


    protected void deliverResult(HttpClient.ApiResponse response) {
        // Leaving before the final clear keeps a rejected request from releasing a flag it never
        // acquired.
        if (response == null) return;
        LocalBroadcastManager localBroadcast = LocalBroadcastManager.getInstance(context);

        switch (response.getStatusCode()) {
            case HttpURLConnection.HTTP_OK: {
                try {
                    // This local variable shadows the request-body field; only the response text
                    // is parsed here.
                    String body = response.getBody();
                    JSONObject jsonobj = new JSONObject(body);
                    // A reply without session_id still counts as success and broadcasts an empty
                    // string as the session id.
                    String sessionId = jsonobj.optString("session_id", "");
                    Intent intent = new Intent("com.velralio.pfu.aldenix.notify.PostCreateSessionSuccess.msg");
                    intent.putExtra(
                            "com.velralio.pfu.aldenix.notify.PostCreateSessionSuccess.data", sessionId);
                    intent.putExtra("com.velralio.pfu.aldenix.notify.receive.type", receiveType);
                    localBroadcast.sendBroadcast(intent);

                } catch (JSONException e) {
                    e.printStackTrace();
                    FwError error = new FwError(131073, "json error");
                    Intent intent = new Intent("com.velralio.pfu.aldenix.notify.PostCreateSessionFailure.msg");
                    intent.putExtra("com.velralio.pfu.aldenix.notify.Error.data", error);
                    intent.putExtra("com.velralio.pfu.aldenix.notify.receive.type", receiveType);
                    localBroadcast.sendBroadcast(intent);
                }
                break;
            }
            case HttpURLConnection.HTTP_BAD_REQUEST: {
                FwError error = new FwError(66560, "create session bad request error");
                Intent intent = new Intent("com.velralio.pfu.aldenix.notify.PostCreateSessionFailure.msg");
                intent.putExtra("com.velralio.pfu.aldenix.notify.Error.data", error);
                intent.putExtra("com.velralio.pfu.aldenix.notify.receive.type", receiveType);
                localBroadcast.sendBroadcast(intent);
                break;
            }
            case HttpURLConnection.HTTP_UNSUPPORTED_TYPE: {
                FwError error = new FwError(66581, "create session unsupported media type");
                Intent intent = new Intent("com.velralio.pfu.aldenix.notify.PostCreateSessionFailure.msg");
                intent.putExtra("com.velralio.pfu.aldenix.notify.Error.data", error);
                intent.putExtra("com.velralio.pfu.aldenix.notify.receive.type", receiveType);
                localBroadcast.sendBroadcast(intent);
                break;
            }
            // The raw response body is used as the error message.
            case HttpURLConnection.HTTP_INTERNAL_ERROR: {
                FwError error = new FwError(66816, response.getBody());
                Intent intent = new Intent("com.velralio.pfu.aldenix.notify.PostCreateSessionFailure.msg");
                intent.putExtra("com.velralio.pfu.aldenix.notify.Error.data", error);
                intent.putExtra("com.velralio.pfu.aldenix.notify.receive.type", receiveType);
                localBroadcast.sendBroadcast(intent);
                break;
            }
            // 900 and 901 are outside the standard HTTP range; they are reported as "network
            // error" and "timeout error".
            case 900: {
                FwError error = new FwError(196609, "network error");
                Intent intent = new Intent("com.velralio.pfu.aldenix.notify.PostCreateSessionFailure.msg");
                intent.putExtra("com.velralio.pfu.aldenix.notify.Error.data", error);
                intent.putExtra("com.velralio.pfu.aldenix.notify.receive.type", receiveType);
                localBroadcast.sendBroadcast(intent);
                break;
            }
            case 901: {
                FwError error = new FwError(196610, "timeout error");
                Intent intent = new Intent("com.velralio.pfu.aldenix.notify.PostCreateSessionFailure.msg");
                intent.putExtra("com.velralio.pfu.aldenix.notify.Error.data", error);
                intent.putExtra("com.velralio.pfu.aldenix.notify.receive.type", receiveType);
                localBroadcast.sendBroadcast(intent);
                break;
            }
            // With no 401 case here, an unauthorized reply also lands in this branch and gets
            // 262145.
            default: {
                FwError error = new FwError(262145, "undefined");
                Intent intent = new Intent("com.velralio.pfu.aldenix.notify.PostCreateSessionFailure.msg");
                intent.putExtra("com.velralio.pfu.aldenix.notify.Error.data", error);
                intent.putExtra("com.velralio.pfu.aldenix.notify.receive.type", receiveType);
                localBroadcast.sendBroadcast(intent);
                break;
            }
        }
        // Cleared on the main thread after broadcasting, so the next request of this class can
        // start.
        inFlight = false;
    }
}
