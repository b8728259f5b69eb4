/*
 * Uploads a multipart body with a session token on a worker thread and reports the HTTP outcome to
 * the UI as a local broadcast. execute copies the URL, receive type, byte body, token and boundary
 * into fields. A worker on a new single-thread executor then calls performRequest and posts
 * deliverResult to the main looper. A static inFlight flag lets only one request of this class run
 * at a time. It is set under the class lock before the upload and cleared in deliverResult only
 * when a response was received, so a request rejected for overlap neither broadcasts nor releases
 * the flag.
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

public class ProfilesChangeRequest {

    /**
     * Static and therefore shared: every instance, and any upload in progress, uses the context
     * from the most recent constructor.
     */
    private static Context context  = null;
    private String          url         = "";
    private int             receiveType = 0;
    /**
     * Raw multipart payload already encoded by the caller; it is passed to postMultipart unchanged
     * together with the boundary below.
     */
    private byte[]     body        = null;
    private String          boundary    = "";
    private String          token   = "";

    /**
     * Volatile so the worker thread sees the clear made on the main thread; the test-and-set runs
     * under the class lock.
     */
    private static volatile boolean  inFlight    = false;

    ProfilesChangeRequest(Context context) {
        ProfilesChangeRequest.context = context;
    }

    private class ProfilesChangeWorker implements Runnable {
        /**
         * Bound to the main looper when the worker is built, so delivery always happens on the UI
         * thread.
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
     * args must be, in order: URL (String), receive type (Integer), body (byte[]), token
     * (String), multipart boundary (String). A short or mistyped array throws before anything is
     * submitted.
     */
    public void execute (Object... args) {
        url = (String) args[0];
        receiveType = ((Integer) args[1]).intValue();
        body = (byte[]) args[2];
        token = (String) args[3];
        boundary = (String) args[4];
        // All five fields are set before submit because the worker reads them on its own thread;
        // shutdown still lets that one task complete.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.submit(new ProfilesChangeWorker());
        executor.shutdown();
    }

    protected HttpClient.ApiResponse performRequest() {
        synchronized (ProfilesChangeRequest.class) {
            // If another upload holds the flag, this one returns null without modifying it,
            // leaving release to the running upload.
            if (inFlight) {
                return null;
            }
            inFlight = true;
        }

        HttpClient client = HttpClient.getInstance();
        client.bindToWifi(ProfilesChangeRequest.context);
        // The boundary must match the one used to encode the body, since the body bytes are sent
        // as given.
        HttpClient.ApiResponse response =
                client.postMultipart (ProfilesChangeRequest.context,
                        url,
                        body,
                        token,
                        boundary);
        client.unbindWifi();
        return response;
    }

    protected void deliverResult(HttpClient.ApiResponse response) {
        // Only a real response broadcasts and clears the flag; a null from a rejected overlap does
        // neither.
        if (response != null) {
            LocalBroadcastManager localBroadcast = LocalBroadcastManager.getInstance(context);
            // Every branch includes the receive type, and failure branches add an FwError under
            // the error key.
            switch (response.getStatusCode()) {
                case HttpURLConnection.HTTP_OK:{
                    Intent intent = new Intent("com.velralio.pfu.aldenix.notify.PostProfilesChangeSuccess.msg");
                    intent.putExtra("com.velralio.pfu.aldenix.notify.receive.type", receiveType);
                    localBroadcast.sendBroadcast(intent);
                    break;
                }
                case HttpURLConnection.HTTP_BAD_REQUEST:{
                    FwError error = new FwError(66560, "profiles Change bad request error");
                    Intent intent = new Intent("com.velralio.pfu.aldenix.notify.PostProfilesChangeFailure.msg");
                    intent.putExtra("com.velralio.pfu.aldenix.notify.Error.data", error);
                    intent.putExtra("com.velralio.pfu.aldenix.notify.receive.type", receiveType);
                    localBroadcast.sendBroadcast(intent);
                    break;
                }
                case HttpURLConnection.HTTP_UNSUPPORTED_TYPE:{
                    FwError error = new FwError(66581, "profiles Change unsupported media type");
                    Intent intent = new Intent("com.velralio.pfu.aldenix.notify.PostProfilesChangeFailure.msg");
                    intent.putExtra("com.velralio.pfu.aldenix.notify.Error.data", error);
                    intent.putExtra("com.velralio.pfu.aldenix.notify.receive.type", receiveType);
                    localBroadcast.sendBroadcast(intent);
                    break;
                }
                // errorCodeFor picks the code from the server's fields; for example, a description
                // containing "Invalid client" gives 74753, and the description becomes the
                // message.
                case HttpURLConnection.HTTP_UNAUTHORIZED:{
                    String errorCode = response.getErrorCode();
                    String description = response.getErrorDescription();
                    int errcode = FwError.errorCodeFor(errorCode, description);
                    FwError error = new FwError(errcode,description);
                    Intent intent = new Intent("com.velralio.pfu.aldenix.notify.PostProfilesChangeFailure.msg");
                    intent.putExtra("com.velralio.pfu.aldenix.notify.Error.data", error);
                    intent.putExtra("com.velralio.pfu.aldenix.notify.receive.type", receiveType);
                    localBroadcast.sendBroadcast(intent);
                    break;
                }
                // The raw response body becomes the error message unchanged.
                case HttpURLConnection.HTTP_INTERNAL_ERROR:{
                    FwError error = new FwError(66816, response.getBody());
                    Intent intent = new Intent("com.velralio.pfu.aldenix.notify.PostProfilesChangeFailure.msg");
                    intent.putExtra("com.velralio.pfu.aldenix.notify.Error.data", error);
                    intent.putExtra("com.velralio.pfu.aldenix.notify.receive.type", receiveType);
                    localBroadcast.sendBroadcast(intent);
                    break;
                }
                // 900 and 901 lie outside standard HTTP statuses; here they become "network error"
                // and "timeout error" failures.
                case 900:{
                    FwError error = new FwError(196609, "network error");
                    Intent intent = new Intent("com.velralio.pfu.aldenix.notify.PostProfilesChangeFailure.msg");
                    intent.putExtra("com.velralio.pfu.aldenix.notify.Error.data", error);
                    intent.putExtra("com.velralio.pfu.aldenix.notify.receive.type", receiveType);
                    localBroadcast.sendBroadcast(intent);
                    break;
                }
                case 901:{
                    FwError error = new FwError(196610, "timeout error");
                    Intent intent = new Intent("com.velralio.pfu.aldenix.notify.PostProfilesChangeFailure.msg");
                    intent.putExtra("com.velralio.pfu.aldenix.notify.Error.data", error);
                    intent.putExtra("com.velralio.pfu.aldenix.notify.receive.type", receiveType);
                    localBroadcast.sendBroadcast(intent);
                    break;
                }
                // Any unlisted status, such as 404, is reported with the generic code 262145.
                default:{
                    FwError error = new FwError(262145, "undefined");
                    Intent intent = new Intent("com.velralio.pfu.aldenix.notify.PostProfilesChangeFailure.msg");
                    intent.putExtra("com.velralio.pfu.aldenix.notify.Error.data", error);
                    intent.putExtra("com.velralio.pfu.aldenix.notify.receive.type", receiveType);
                    localBroadcast.sendBroadcast(intent);
                    break;
                }
            }
            // Released on the main thread after the broadcast, inside the non-null branch, so only
            // the request that set the flag clears it.
            inFlight = false;
        }
    }
}
