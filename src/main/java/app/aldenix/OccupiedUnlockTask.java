/*
 * Sends one occupied-unlock POST request on a background thread and reports the outcome as a local
 * broadcast on the main thread. execute stores the URL, receive type, body and token, then submits
 * a ResultWorker. The worker calls performRequest on the executor thread and posts sendResult back
 * through a main-looper Handler. While the per-instance running flag is set, performRequest
 * returns null and sendResult broadcasts nothing.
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
 * 占有開放タスク
 */
class OccupiedUnlockTask {
    /**
     * Static, so each new instance replaces the context used by every instance, including workers
     * still running.
     */
    private static Context context = null;  //!< 呼び出し元のcontext
    /**
     * Per instance: set when a request starts and cleared only at the end of sendResult, after a
     * non-null response has been broadcast.
     */
    private boolean running = false;  //!< タスクの実行中フラグ
    private String target = "";  //!< 転送先URL
    private int receiveType = 0;  //!< 受信先コールバックの識別値
    private JSONObject body = null;  //!< リクエストボディ
    private String token = "";  //!< セッショントークン

    OccupiedUnlockTask(Context context) {
        this.context = context;
    }

    /**
     * params must hold, in order, a String URL, an Integer receive type, a JSONObject body and a
     * String token; fewer entries or other types throw before anything is submitted.
     */
    public void execute(Object... params) {
        this.target = (String) params[0];
        this.receiveType = (Integer) params[1];
        this.body = (JSONObject) params[2];
        this.token = (String) params[3];

        // A new single-thread executor is made for each call; shutdown right after submit still
        // lets the submitted worker run, then lets the thread end.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.submit( new ResultWorker() );
        executor.shutdown();
    }

    private class ResultWorker implements Runnable {
        Handler handler;
        private HttpClient.ApiResponse result;

        /**
         * The Handler is tied to the main looper, so sendResult, with its broadcasts and the
         * running reset, runs on the main thread.
         */
        private ResultWorker() {
            handler = new Handler(Looper.getMainLooper());
        }

        @Override
        public void run() {
            result = performRequest();
            handler.post( new Runnable() {
                @Override
                public void run() {
                    sendResult(result);
                }
            } );
        }
    }

    /**
     * 占有開放リクエストを実行する
     * @return リクエストの応答（実行中の場合はnull）
     */
    protected HttpClient.ApiResponse performRequest() {
        HttpClient.ApiResponse result = null;
        if(running == false) {
            running = true;
            HttpClient client = HttpClient.getInstance();
            // bindToWifi is called before the POST and unbindWifi after it returns.
            client.bindToWifi(context);
            result = client.postJsonWithSession(context, target, body, token);
            client.unbindWifi();
        }
        return result;
    }

    /**
     * リクエスト結果をブロードキャストで通知する
     * @param result 占有開放リクエストの応答
     */
    protected void sendResult(HttpClient.ApiResponse result) {
        if(result == null) {
            return;
        }
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(context);
        Intent intent;

        // Each branch broadcasts one intent carrying receiveType; 200 uses the success action, and
        // every other code uses the failure action with an FwError attached.
        switch (result.getStatusCode()) {
            case HttpURLConnection.HTTP_OK:
                intent = new Intent("com.velralio.pfu.aldenix.notify.PostOccupiedUnlockSuccess.msg");
                intent.putExtra("com.velralio.pfu.aldenix.notify.receive.type", receiveType);
                broadcastManager.sendBroadcast(intent);
                break;

            case HttpURLConnection.HTTP_BAD_REQUEST:
                FwError err400 = new FwError(66560, "occupied unlock bad request error");
                intent = new Intent("com.velralio.pfu.aldenix.notify.PostOccupiedUnlockFailure.msg");
                intent.putExtra("com.velralio.pfu.aldenix.notify.Error.data", err400);
                intent.putExtra("com.velralio.pfu.aldenix.notify.receive.type", receiveType);
                broadcastManager.sendBroadcast(intent);
                break;

            case HttpURLConnection.HTTP_UNAUTHORIZED:
                // For 401 the error code is taken from the response's own error code and
                // description instead of a fixed value, and the description becomes the message.
                int err = FwError.errorCodeFor(result.getErrorCode(), result.getErrorDescription());
                FwError authError = new FwError(err, result.getErrorDescription());
                intent = new Intent("com.velralio.pfu.aldenix.notify.PostOccupiedUnlockFailure.msg");
                intent.putExtra("com.velralio.pfu.aldenix.notify.Error.data", authError);
                intent.putExtra("com.velralio.pfu.aldenix.notify.receive.type", receiveType);
                broadcastManager.sendBroadcast(intent);
                break;

            case HttpURLConnection.HTTP_UNSUPPORTED_TYPE:
                FwError err415 = new FwError(66581, "occupied unlock unsupported media type");
                intent = new Intent("com.velralio.pfu.aldenix.notify.PostOccupiedUnlockFailure.msg");
                intent.putExtra("com.velralio.pfu.aldenix.notify.Error.data", err415);
                intent.putExtra("com.velralio.pfu.aldenix.notify.receive.type", receiveType);
                broadcastManager.sendBroadcast(intent);
                break;

            case HttpURLConnection.HTTP_INTERNAL_ERROR:
                // For 500 the response body, not a fixed text, becomes the error message.
                FwError err500 = new FwError(66816, result.getBody());
                intent = new Intent("com.velralio.pfu.aldenix.notify.PostOccupiedUnlockFailure.msg");
                intent.putExtra("com.velralio.pfu.aldenix.notify.Error.data", err500);
                intent.putExtra("com.velralio.pfu.aldenix.notify.receive.type", receiveType);
                broadcastManager.sendBroadcast(intent);
                break;

            // 900 and 901 lie outside the HTTP status range; here they map to the network and
            // timeout errors.
            case 900:
                FwError error = new FwError(196609, "network error");
                intent = new Intent("com.velralio.pfu.aldenix.notify.PostOccupiedUnlockFailure.msg");
                intent.putExtra("com.velralio.pfu.aldenix.notify.Error.data", error);
                intent.putExtra("com.velralio.pfu.aldenix.notify.receive.type", receiveType);
                broadcastManager.sendBroadcast(intent);
                break;

            case 901:
                FwError toError = new FwError(196610, "timeout error");
                intent = new Intent("com.velralio.pfu.aldenix.notify.PostOccupiedUnlockFailure.msg");
                intent.putExtra("com.velralio.pfu.aldenix.notify.Error.data", toError);
                intent.putExtra("com.velralio.pfu.aldenix.notify.receive.type", receiveType);
                broadcastManager.sendBroadcast(intent);
                break;

            // Any other status, for example 404, lands here and is reported with the undefined
            // error.
            default:
                FwError undefind = new FwError(262145, "undefined");
                intent = new Intent("com.velralio.pfu.aldenix.notify.PostOccupiedUnlockFailure.msg");
                intent.putExtra("com.velralio.pfu.aldenix.notify.Error.data", undefind);
                intent.putExtra("com.velralio.pfu.aldenix.notify.receive.type", receiveType);
                broadcastManager.sendBroadcast(intent);
                break;
        }
        // Every case breaks rather than returns, so this runs for each non-null result and lets
        // the same instance send again.
        running = false;
    }
}
