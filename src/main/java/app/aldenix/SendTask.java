/*
 * Sends one POST request with a session token on a background thread and reports the result as a
 * local broadcast on the main thread. execute stores the URL, receive type, body and token, then
 * submits a SendWorker. The worker calls performRequest on the executor thread and posts
 * sendResult to the main looper. The static running flag is claimed under the class lock, so
 * across all instances only one request is in flight. Any other call made meanwhile returns null
 * and broadcasts nothing, and sendResult clears the flag after broadcasting a non-null result.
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
 * 送信処理をサポートするクラス
 */
class SendTask {
    /**
     * Static, so each new instance replaces the context used by every instance, including workers
     * still running.
     */
    private static Context context = null;  //!< 呼び出し元のcontext
    /**
     * One flag for the whole class: it is set under the class lock when a request is claimed and
     * cleared without the lock in sendResult, and volatile makes that clear visible to the next
     * claim.
     */
    private static volatile boolean running = false;  //!< タスクの要求状態を通知するフラグ
    private String target = "";  //!< 転送先URL
    private int receiveType = 0;  //!< 受信先コールバックの識別値
    private JSONObject body = null;  //!< リクエストボディ
    private String token = "";  //!< セッショントークン

    SendTask(Context context) {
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
        executor.submit( new SendTask.SendWorker() );
        executor.shutdown();
    }

    private class SendWorker implements Runnable {
        Handler handler;
        private HttpClient.ApiResponse result;

        /**
         * The Handler is tied to the main looper, so sendResult, with its broadcasts and the flag
         * reset, runs on the main thread.
         */
        private SendWorker() {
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
     * 送信リクエストを実行する
     * @return リクエストの応答（実行中の場合はnull）
     */
    protected HttpClient.ApiResponse performRequest() {
        HttpClient.ApiResponse result = null;
        boolean claimed;
        // Reading and setting the flag inside one lock makes the claim atomic: of two threads
        // arriving together, only the one that sees false gets claimed true, and the other skips
        // the request and returns null.
        synchronized (SendTask.class) {
            claimed = !running;
            running = true;
        }
        if(claimed) {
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
     * @param result 送信リクエストの応答
     */
    protected void sendResult(HttpClient.ApiResponse result) {
        if(result == null) {
            return;
        }
        LocalBroadcastManager brodcastmanager = LocalBroadcastManager.getInstance(context);
        Intent intent;

        // Each branch broadcasts one intent carrying receiveType; 200 uses the success action, and
        // every other code uses the failure action with an FwError attached.
        switch (result.getStatusCode()) {
            case HttpURLConnection.HTTP_OK:
                intent = new Intent("com.velralio.pfu.aldenix.notify.PostSendTaskSuccess.msg");
                intent.putExtra("com.velralio.pfu.aldenix.notify.receive.type", receiveType);
                brodcastmanager.sendBroadcast(intent);
                break;

            case HttpURLConnection.HTTP_BAD_REQUEST:
                FwError error400 = new FwError(66560, "send task bad request error");
                intent = new Intent("com.velralio.pfu.aldenix.notify.PostSendTaskFailure.msg");
                intent.putExtra("com.velralio.pfu.aldenix.notify.Error.data", error400);
                intent.putExtra("com.velralio.pfu.aldenix.notify.receive.type", receiveType);
                brodcastmanager.sendBroadcast(intent);
                break;

            case HttpURLConnection.HTTP_UNAUTHORIZED:
                // For 401 the code is taken from the response's own error code and description,
                // and the description becomes the message.
                int code = FwError.errorCodeFor(result.getErrorCode(), result.getErrorDescription());
                FwError error401 = new FwError(code, result.getErrorDescription());
                intent = new Intent("com.velralio.pfu.aldenix.notify.PostSendTaskFailure.msg");
                intent.putExtra("com.velralio.pfu.aldenix.notify.Error.data", error401);
                intent.putExtra("com.velralio.pfu.aldenix.notify.receive.type", receiveType);
                brodcastmanager.sendBroadcast(intent);
                break;

            case HttpURLConnection.HTTP_UNSUPPORTED_TYPE:
                FwError error415 = new FwError(66581, "send task unsupported media type");
                intent = new Intent("com.velralio.pfu.aldenix.notify.PostSendTaskFailure.msg");
                intent.putExtra("com.velralio.pfu.aldenix.notify.Error.data", error415);
                intent.putExtra("com.velralio.pfu.aldenix.notify.receive.type", receiveType);
                brodcastmanager.sendBroadcast(intent);
                break;

            case HttpURLConnection.HTTP_INTERNAL_ERROR:
                // For 500 the response body, not a fixed text, becomes the error message.
                FwError errorInternalServer = new FwError(66816, result.getBody());
                intent = new Intent("com.velralio.pfu.aldenix.notify.PostSendTaskFailure.msg");
                intent.putExtra("com.velralio.pfu.aldenix.notify.Error.data", errorInternalServer);
                intent.putExtra("com.velralio.pfu.aldenix.notify.receive.type", receiveType);
                brodcastmanager.sendBroadcast(intent);
                break;

            // 900 and 901 lie outside the HTTP status range; here they map to the network and
            // timeout errors.
            case 900:
                FwError errorNetworkError = new FwError(196609, "network error");
                intent = new Intent("com.velralio.pfu.aldenix.notify.PostSendTaskFailure.msg");
                intent.putExtra("com.velralio.pfu.aldenix.notify.Error.data", errorNetworkError);
                intent.putExtra("com.velralio.pfu.aldenix.notify.receive.type", receiveType);
                brodcastmanager.sendBroadcast(intent);
                break;

            case 901:
                FwError errorTimeoutError = new FwError(196610, "timeout error");
                intent = new Intent("com.velralio.pfu.aldenix.notify.PostSendTaskFailure.msg");
                intent.putExtra("com.velralio.pfu.aldenix.notify.Error.data", errorTimeoutError);
                intent.putExtra("com.velralio.pfu.aldenix.notify.receive.type", receiveType);
                brodcastmanager.sendBroadcast(intent);
                break;

            // Any other status, for example 404, lands here and is reported with the undefined
            // error.
            default:
                FwError undefined = new FwError(262145, "undefined");
                intent = new Intent("com.velralio.pfu.aldenix.notify.PostSendTaskFailure.msg");
                intent.putExtra("com.velralio.pfu.aldenix.notify.Error.data", undefined);
                intent.putExtra("com.velralio.pfu.aldenix.notify.receive.type", receiveType);
                brodcastmanager.sendBroadcast(intent);
                break;
        }
        // Reached for every non-null result, since each case breaks; clearing the flag here lets
        // any instance claim the next request.
        running = false;
    }
}
