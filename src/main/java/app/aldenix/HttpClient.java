/*
 * Sends HTTP and HTTPS GET and POST requests for the app through one shared client, using a Wi-Fi
 * network for each request when the device reports one. Each public request method builds an
 * ApiResponse and opens a connection through openConnection, which picks the network and adds the
 * client's TLS socket factory, hostname verifier, proxy credentials and timeouts. The method then
 * writes any request body and fills the response through readResponse; getStream instead hands
 * back the live input stream. Failures are not thrown but folded into status codes: 900 for an
 * unknown host or refused connection, 901 for other I/O or JSON errors and for 408/504 replies in
 * the session GET, stream and JSON POST methods, and 0 when the URL is empty or no connection
 * could be opened. bindToWifi and unbindWifi separately pin and release the whole process's
 * default network, and share one callback and connectivity manager.
 */
package app.aldenix;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Properties;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.X509TrustManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance is shared through getInstance. The synchronized request methods take turns on that
 * instance, while get and findWifiNetwork run without the lock.
 */
class HttpClient {
    /**
     * http client instance (singleton)
     */
    private static HttpClient instance = null;
    /**
     * http client properties path
     */
    private static String configPath = "/assets/connection.properties";
    /**
     * http/https connection timeout (ms)
     */
    private int connectTimeout = 50000;
    /**
     * http read from socket timeout (ms)
     */
    private int readTimeout = 50000;
    /**
     * WWW-Authenticate header string
     */
    private String wwwAuthenticateHeader = "WWW-Authenticate";
    /**
     * error key: 'error'
     */
    private String errorKey = "error";
    /**
     * error key: 'error_code'
     */
    private String errorCodeKey = "error_code";
    /**
     * error key: 'error_description'
     */
    private String errorDescriptionKey = "error_description";
    /**
     * proxy user
     */
    private String proxyUser = null;
    /**
     * proxy password
     */
    private String proxyPassword = null;
    /**
     * if ssl libs initialized
     */
    private static boolean sslInitialized = false;
    /**
     * socket factory for this client's https connections
     */
    private SSLSocketFactory sslSocketFactory = null;
    /**
     * hostname verifier for this client's https connections
     */
    private HostnameVerifier hostnameVerifier = null;
    /**
     * network callback for http client
     */
    private ConnectivityManager.NetworkCallback networkCallback = null;
    /**
     * shortly reference on connectivity manager
     */
    private ConnectivityManager connectivityManager = null;

    /**
     * retry count
     */
    private int retryCount = 0;

    /**
     * total uploaded bytes
     */
    private int uploadedBytes = 0;

    /**
     * Response container
     */
    public static class ApiResponse {
        /**
         * Stays 0 when no request was made, for an empty URL or a connection that could not be
         * opened. Otherwise it holds the HTTP code or the client's own 900 or 901.
         */
        private int statusCode = 0;
        /**
         * Stays empty unless readResponse found a stream to read. Lines are joined without their
         * line breaks.
         */
        private String body = "";
        private String errorCode = "";
        private String errorDescription = "";

        /**
         * get status code
         *
         * @return status code
         */
        public int getStatusCode() {
            return statusCode;
        }

        /**
         * set status code
         *
         * @param status_code status code
         */
        public void setStatusCode(int status_code) {
            this.statusCode = status_code;
        }

        /**
         * get response message body
         *
         * @return response message body
         */
        public String getBody() {
            return body;
        }

        /**
         * set response message body
         *
         * @param body response message body
         */
        public void setBody(String body) {
            this.body = body;
        }

        /**
         * get error code
         *
         * @return error code
         */
        public String getErrorCode() {
            return errorCode;
        }

        /**
         * get error description
         *
         * @return error description
         */
        public String getErrorDescription() {
            return errorDescription;
        }
    }

    /**
     * get message body as stream
     */
    public static class StreamResponse extends ApiResponse {
        /**
         * Set only for a 200 reply. getStream skips disconnect while this is set, so the caller
         * reads this stream and closes it.
         */
        private InputStream stream;

        /**
         * get message body as stream
         *
         * @return message body as stream
         */
        public InputStream getStream() {
            return stream;
        }

        /**
         * set message body
         *
         * @param stream message body as stream
         */
        public void setStream(InputStream stream) {
            this.stream = stream;
        }
    }

    /**
     * trust manager that accepts every server certificate and only logs it
     */
    private class TrustAllCertsManager implements X509TrustManager {
        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) {
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) {
            // Only the first certificate of the presented chain is written to the debug log,
            // together with the key exchange type.
            DebugLogger.getInstance().writeLog("cert: " + chain[0].toString() + ", authType: " + authType);
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return null;
        }
    }

    /**
     * hostname verifier that accepts every host and only logs it
     */
    private class AllowAllHostnameVerifier implements HostnameVerifier {
        @Override
        public boolean verify(String hostname, SSLSession session) {
            // Logs the host from the URL beside the host the TLS session reports, so a mismatch
            // shows up in the debug log.
            DebugLogger.getInstance().writeLog("Warning: URL Host: " + hostname + " vs. " + session.getPeerHost());
            return true;
        }
    }

    /**
     * init http client
     */
    private HttpClient() {
        // The properties are read only here, once, when the single instance is created, so edits
        // to the file take effect on the next process start.
        Properties httpClientProperties = new Properties();
        InputStream is;
        // The leading slash makes the path an absolute resource name for the class loader. When
        // the resource is absent, both timeouts keep their 50000 ms defaults.
        if ((is = TaskBase.class.getResourceAsStream(configPath)) != null) {
            try {
                httpClientProperties.load(is);
                if (httpClientProperties.containsKey("connection.timeout")) {
                    String strTimeout = httpClientProperties.getProperty("connection.timeout");
                    try {
                        // Values in the file are in seconds. For example, connection.timeout=30
                        // becomes 30000 ms, while 0, a negative number or non-numeric text leaves
                        // the default in place.
                        int timeout = Integer.parseInt(strTimeout);
                        if (timeout > 0) {
                            this.connectTimeout = timeout * 1000;
                        }
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }
                if (httpClientProperties.containsKey("so.timeout")) {
                    String strTimeout = httpClientProperties.getProperty("so.timeout");
                    try {
                        // Same rule for so.timeout, which sets the socket read timeout. For
                        // example, so.timeout=20 gives 20000 ms.
                        int timeout = Integer.parseInt(strTimeout);
                        if (timeout > 0) {
                            this.readTimeout = timeout * 1000;
                        }
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // This is a JVM-wide setting, not per connection: every HttpURLConnection in the process
        // stops reusing sockets, so each request opens a new connection.
        System.setProperty("http.keepAlive", "false");
        // Builds the TLS socket factory and hostname verifier that openConnection later puts on
        // every HTTPS connection.
        if (!sslInitialized) {
            X509TrustManager trustAllCerts = new TrustAllCertsManager();
            HostnameVerifier verifier = new AllowAllHostnameVerifier();

            SSLContext sslContext = null;
            try {
                sslContext = SSLContext.getInstance("TLS");
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            }
            try {
                // Passing null for key managers means no client certificate is offered. A fresh
                // SecureRandom seeds the context.
                sslContext.init(null, new X509TrustManager[] { trustAllCerts }, new SecureRandom());
            } catch (KeyManagementException e) {
                e.printStackTrace();
            }
            // If the context could not be created, sslSocketFactory stays null, and openConnection
            // then leaves each connection's default socket factory in place.
            if (sslContext != null) {
                this.sslSocketFactory = sslContext.getSocketFactory();
            }
            this.hostnameVerifier = verifier;
        } // if ssl libs hasn't been initialized yet

    }

    /**
     * get http client instance
     *
     * @return http client instance
     */
    public static HttpClient getInstance() {
        // The instance is built on the first call and the same object is returned afterwards, so
        // the timeouts read in the constructor apply to every caller.
        if (instance == null) {
            instance = new HttpClient();
        }
        return instance;
    }

    /**
     * open a connection, over the WIFI network if one is found
     *
     * @param context     context
     * @param url         target url
     * @param timeout     connection timeout (ms)
     * @param readTimeout read from socket timeout (ms)
     * @return the connection, or null on failure
     */
    private HttpURLConnection openConnection(Context context, String url,
                                             int timeout, int readTimeout) {
        HttpURLConnection connection = null;
        try {
            // Parsing first sends bad input to the MalformedURLException catch, so the method
            // returns null and the caller's response keeps status 0.
            URL URL = new URL(url);
            if (url.toLowerCase().startsWith("https://")) {
                try {
                    // The network is looked up again for every request. A null result means the
                    // connection goes over the device's default route.
                    Network wifiNetwork = findWifiNetwork(context);
                    if (wifiNetwork == null) {
                        // Proxy.NO_PROXY connects directly, without any proxy configured on the
                        // device.
                        connection = (HttpsURLConnection) URL.openConnection(Proxy.NO_PROXY);
                    } else {
                        // Network.openConnection(URL, Proxy) exists from API 23 (M). Older
                        // releases use the one-argument form, which applies no explicit proxy
                        // choice.
                        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            connection = (HttpsURLConnection) wifiNetwork.openConnection(URL, Proxy.NO_PROXY);
                        } else {
                            connection = (HttpsURLConnection) wifiNetwork.openConnection(URL);
                        }
                    }
                    // Only HTTPS connections get the client's socket factory and hostname
                    // verifier. Plain HTTP connections skip them.
                    if (this.sslSocketFactory != null) {
                        ((HttpsURLConnection) connection).setSSLSocketFactory(this.sslSocketFactory);
                    }
                    ((HttpsURLConnection) connection).setHostnameVerifier(this.hostnameVerifier);
                } catch (IOException e) {
                    // When opening fails, connection stays null. The request methods then skip the
                    // exchange and return status 0, not 900 or 901.
                    e.printStackTrace();
                    DebugLogger.getInstance().writeLog("get HttpsURLConnection failed: " + e.getMessage());
                }
            } else {
                try {
                    Network wifiNetwork = findWifiNetwork(context);
                    if (wifiNetwork == null) {
                        connection = (HttpURLConnection) URL.openConnection(Proxy.NO_PROXY);
                    } else {
                        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            connection = (HttpURLConnection) wifiNetwork.openConnection(URL, Proxy.NO_PROXY);
                        } else {
                            connection = (HttpURLConnection) wifiNetwork.openConnection(URL);
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    DebugLogger.getInstance().writeLog("get HttpURLConnection failed: " + e.getMessage());
                }
            }
            if (connection != null) {
                // The header is added only when both values are non-null. For example, user "u"
                // and password "p" give "u:p", which encodes to "Basic dTpw". NO_WRAP keeps the
                // value on one line.
                if ((this.proxyUser != null) && (this.proxyPassword != null)) {
                    String authorizationField = this.proxyUser + ":" + this.proxyPassword;
                    String base64AuthorizationField = Base64.encodeToString(authorizationField.getBytes(), Base64.NO_WRAP);
                    connection.setRequestProperty("Proxy-Authorization", "Basic " + base64AuthorizationField);
                }
                // Timeouts are set per call from the arguments, so callers such as the
                // five-argument getWithSession can replace the client's defaults for one request.
                connection.setConnectTimeout(timeout);
                connection.setReadTimeout(readTimeout);
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
            DebugLogger.getInstance().writeLog("MalformedURLException: " + e.getMessage());
        }
        return connection;
    }

    /**
     * read http response
     *
     * @param connection open connection
     * @param response   response to fill
     * @throws IOException if the status code cannot be read
     */
    private void readResponse(HttpURLConnection connection, ApiResponse response) throws IOException {
        StringBuilder sb = new StringBuilder();
        // getResponseCode sends the request if it has not been sent yet and waits for the reply.
        // An IOException here goes to the caller, which turns it into 900 or 901.
        int statusCode = connection.getResponseCode();
        response.setStatusCode(statusCode);
        DebugLogger.getInstance().writeLog("status code: " + statusCode);
        try {
            InputStream is = null;
            // Only exactly 200 reads the normal stream. Every other code, including other 2xx
            // codes, asks for the error stream, which may be null and then leaves the body empty.
            if (statusCode == HttpURLConnection.HTTP_OK) {
                is = connection.getInputStream();
            } else {
                is = connection.getErrorStream();
            }
            if (is != null) {
                // InputStreamReader without a charset decodes with the platform default.
                BufferedReader br = new BufferedReader(new InputStreamReader(is));
                String line;
                // readLine drops line terminators, so a body of "a\nb" is stored as "ab".
                while ((line = br.readLine()) != null) {
                    sb.append(line);
                }
                br.close();
                response.setBody(sb.toString());
                DebugLogger.getInstance().writeLog("json data: " + response.getBody());
            }
        } catch (IOException e) {
            // A 200 whose body was cut off is a failure; an error status keeps its code.
            if (statusCode == HttpURLConnection.HTTP_OK) {
                response.setStatusCode(901);
            }
            e.printStackTrace();
        }
    }

    /**
     * Returns the first network, in getAllNetworks order, whose capabilities include Wi-Fi
     * transport, or null when there is none. The check looks only at transport, not at whether the
     * network reaches the internet.
     */
    public Network findWifiNetwork(Context context) {
        final ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        Network[] networks = cm.getAllNetworks();
        for (Network network : networks) {
            // Capabilities can be null for a network that went away between the two calls. Such
            // entries are skipped.
            NetworkCapabilities capabilities = cm.getNetworkCapabilities(network);
            if (capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                Log.d("", "WIFI Network");
                return network;
            }
        }
        Log.e("", "Not Found WIFI Network");
        DebugLogger.getInstance().writeLog("Not Found WIFI Network");
        return null;
    }

    /**
     * issue GET request
     *
     * @param url target url
     * @return 'ApiResponse' mirror
     */
    public ApiResponse get(Context context, String url) {
        // A null or empty URL returns at once with status 0 and an empty body.
        ApiResponse response = new ApiResponse();
        if ((url == null) || (url.length() == 0)) {
            return response;
        }
        HttpURLConnection connection = null;
        try {
            DebugLogger.getInstance().writeLog("get url: " + url);
            connection = openConnection(context, url, this.connectTimeout, this.readTimeout);
            if (connection != null) {
                // Unlike the session methods, get passes every status, including 408 and 504,
                // straight to readResponse.
                connection.setRequestMethod("GET");
                connection.connect();

                readResponse(connection, response);
            }
        } catch (UnknownHostException e) {
            // UnknownHostException and ConnectException are subclasses of IOException. They must
            // be caught before the general IOException clause to get 900 instead of 901.
            response.setStatusCode(900);
            e.printStackTrace();
            DebugLogger.getInstance().writeLog("UnknownHostException: " + e.getMessage());
        } catch (ConnectException e) {
            response.setStatusCode(900);
            e.printStackTrace();
            DebugLogger.getInstance().writeLog("ConnectException: " + e.getMessage());
        } catch (IOException e) {
            response.setStatusCode(901);
            e.printStackTrace();
            DebugLogger.getInstance().writeLog("IOException: " + e.getMessage());
        } finally {
            // Runs on every path, including exceptions, and releases the socket once the body has
            // been read into the response.
            if(connection != null) {
                connection.disconnect();
            }
        }
        return response;
    }

    /**
     * issue GET request with session id
     *
     * @param url target url
     * @return 'ApiResponse' mirror
     */
    public synchronized ApiResponse getWithSession(Context context, String url, String sessionId,
                                                   int timeout, int readTimeout) {
        // Same flow as the three-argument overload, except that timeout and readTimeout are given
        // in milliseconds by the caller.
        ApiResponse response = new ApiResponse();
        if (TextUtils.isEmpty(url)) {
            return response;
        }
        HttpURLConnection connection = null;
        try {
            DebugLogger.getInstance().writeLog("get url: " + url);
            DebugLogger.getInstance().writeLog("session id: <hidden>");
            connection = openConnection(context, url, timeout, readTimeout);
            if (connection != null) {
                connection.setRequestMethod("GET");
                // The session id is concatenated as is. A null id is sent as the literal text
                // "Bearer null".
                connection.setRequestProperty("Authorization", "Bearer " + sessionId);
                connection.connect();
                // The status is read here first so that timeouts can be screened out. readResponse
                // then reads the same status from this connection.
                int statusCode = connection.getResponseCode();
                // A 504 or 408 becomes 901 and its body is not read, so callers handle it like any
                // other I/O failure.
                if (statusCode == HttpURLConnection.HTTP_GATEWAY_TIMEOUT || statusCode == HttpURLConnection.HTTP_CLIENT_TIMEOUT) { //504 gateway timeout; 408 request timeout
                    response.setStatusCode(901);
                } else {
                    readResponse(connection, response);
                }
            }
        } catch (UnknownHostException e) {
            response.setStatusCode(900);
            e.printStackTrace();
            DebugLogger.getInstance().writeLog("UnknownHostException: " + e.getMessage());
        } catch (ConnectException e) {
            response.setStatusCode(900);
            e.printStackTrace();
            DebugLogger.getInstance().writeLog("ConnectException: " + e.getMessage());
        } catch (IOException e) {
            response.setStatusCode(901);
            e.printStackTrace();
            DebugLogger.getInstance().writeLog("IOException: " + e.getMessage());
        } finally {
            if(connection != null) {
                connection.disconnect();
            }
        }
        return response;
    }

    /**
     * issue GET request with session id
     *
     * @param url target url
     * @return 'ApiResponse' mirror
     */
    public synchronized ApiResponse getWithSession(Context context, String url, String sessionId) {
        // Uses the timeouts loaded from the properties file, in milliseconds, instead of
        // caller-supplied ones.
        ApiResponse response = new ApiResponse();
        if (TextUtils.isEmpty(url)) {
            return response;
        }
        HttpURLConnection connection = null;
        try {
            DebugLogger.getInstance().writeLog("get url: " + url);
            DebugLogger.getInstance().writeLog("session id: <hidden>");
            connection = openConnection(context, url, connectTimeout, readTimeout);
            if (connection != null) {
                connection.setRequestMethod("GET");
                connection.setRequestProperty("Authorization", "Bearer " + sessionId);
                connection.connect();
                int statusCode = connection.getResponseCode();
                if (statusCode == HttpURLConnection.HTTP_GATEWAY_TIMEOUT || statusCode == HttpURLConnection.HTTP_CLIENT_TIMEOUT) { //504 gateway timeout; 408 request timeout
                    response.setStatusCode(901);
                } else {
                    // Every status except 408 and 504 goes through readResponse, which stores the
                    // code and the body of the normal or error stream.
                    readResponse(connection, response);
                }
            }
        } catch (UnknownHostException e) {
            response.setStatusCode(900);
            e.printStackTrace();
            DebugLogger.getInstance().writeLog("UnknownHostException: " + e.getMessage());
        } catch (ConnectException e) {
            response.setStatusCode(900);
            e.printStackTrace();
            DebugLogger.getInstance().writeLog("ConnectException: " + e.getMessage());
        } catch (IOException e) {
            response.setStatusCode(901);
            e.printStackTrace();
            DebugLogger.getInstance().writeLog("IOException: " + e.getMessage());
        } finally {
            if(connection != null) {
                connection.disconnect();
            }
        }
        return response;
    }

    /**
     * get content
     *
     * @param url target url
     * @return stream
     */
    public synchronized StreamResponse getStream(Context context, String url, String sessionId) {
        // Returns a StreamResponse whose stream is non-null only after a 200 reply. Every other
        // outcome carries just a status and an empty body.
        StreamResponse response = new StreamResponse();
        if (TextUtils.isEmpty(url)) {
            return response;
        }
        HttpURLConnection connection = null;
        try {
            DebugLogger.getInstance().writeLog("get url: " + url);
            connection = openConnection(context, url, connectTimeout, readTimeout);
            if (connection != null) {
                connection.setRequestMethod("GET");
                connection.setRequestProperty("Authorization", "Bearer " + sessionId);
                connection.connect();
                int statusCode = connection.getResponseCode();
                if (statusCode == HttpURLConnection.HTTP_GATEWAY_TIMEOUT || statusCode == HttpURLConnection.HTTP_CLIENT_TIMEOUT) { //504 gateway timeout; 408 request timeout
                    response.setStatusCode(901);
                } else {
                    // The status is stored here directly instead of through readResponse, so a
                    // non-200 body is never read.
                    response.setStatusCode(statusCode);
                    DebugLogger.getInstance().writeLog("status code: " + statusCode);
                    if (statusCode == HttpURLConnection.HTTP_OK) {
                        // The stream is handed to the caller unread, so large content is never
                        // buffered in memory here.
                        response.setStream(connection.getInputStream());
                    }
                }
            }
        } catch (UnknownHostException e) {
            response.setStatusCode(900);
            e.printStackTrace();
            DebugLogger.getInstance().writeLog("UnknownHostException: " + e.getMessage());
        } catch (ConnectException e) {
            response.setStatusCode(900);
            e.printStackTrace();
            DebugLogger.getInstance().writeLog("ConnectException: " + e.getMessage());
        } catch (IOException e) {
            response.setStatusCode(901);
            e.printStackTrace();
            DebugLogger.getInstance().writeLog("IOException: " + e.getMessage());
        } finally {
            // Disconnecting would close the stream under the caller. The connection therefore
            // stays open when a stream was returned and is released on every other path.
            if (connection != null && response.getStream() == null) {
                connection.disconnect();
            }
        }
        return response;
    }

    /**
     * issue POST request
     *
     * @param url      target url
     * @param jsonData json structure
     * @return 'ApiResponse' mirror
     */
    public synchronized ApiResponse postJson(Context context, String url, JSONObject jsonData) {
        // Sends the JSON object as a UTF-8 body without an Authorization header, and reads the
        // reply through readResponse unless it is 408 or 504.
        ApiResponse response = new ApiResponse();
        if (TextUtils.isEmpty(url)) {
            return response;
        }
        HttpURLConnection connection = null;
        OutputStream out = null;
        try {
            DebugLogger.getInstance().writeLog("post url: " + url);
            DebugLogger.getInstance().writeLog("post json data: " + jsonData);
            connection = openConnection(context, url, connectTimeout, readTimeout);
            if (connection != null) {
                connection.setRequestMethod("POST");
                // setDoOutput must be set before connect, or getOutputStream refuses to provide a
                // body stream.
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                connection.connect();
                // toString(1) pretty-prints with a one-space indent and can throw JSONException,
                // which the later catch maps to 901. The session variants send the compact form
                // instead.
                byte[] input = jsonData.toString(1).getBytes("utf-8");
                out = connection.getOutputStream();
                if (out != null) {
                    out.write(input, 0, input.length);
                    out.flush();
                }
                // Reading the status after the body is flushed completes the exchange. Asking for
                // it before writing would send the request with an empty body.
                int statusCode = connection.getResponseCode();
                if (statusCode == HttpURLConnection.HTTP_GATEWAY_TIMEOUT || statusCode == HttpURLConnection.HTTP_CLIENT_TIMEOUT) { //504 gateway timeout; 408 request timeout
                    response.setStatusCode(901);
                } else {
                    readResponse(connection, response);
                }
            }
        } catch (UnknownHostException e) {
            response.setStatusCode(900);
            e.printStackTrace();
            DebugLogger.getInstance().writeLog("UnknownHostException: " + e.getMessage());
        } catch (ConnectException e) {
            response.setStatusCode(900);
            e.printStackTrace();
            DebugLogger.getInstance().writeLog("ConnectException" + e.getMessage());
        } catch (IOException e) {
            response.setStatusCode(901);
            e.printStackTrace();
            DebugLogger.getInstance().writeLog("IOException: " + e.getMessage());
        } catch (JSONException e) {
            response.setStatusCode(901);
            e.printStackTrace();
            DebugLogger.getInstance().writeLog("JSONException: " + e.getMessage());
        } finally {
            // The output stream is closed before the connection is dropped. A failure to close is
            // only printed and does not change the status.
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
        return response;
    }

    /**
     * issue POST request with session id
     *
     * @param url      target url
     * @param jsonData json structure
     * @param sessionId session id
     * @return 'ApiResponse' mirror
     */
    public synchronized ApiResponse postJsonWithSession(Context context, String
            url, JSONObject jsonData, String sessionId) {
        // Same as postJson, but adds a Bearer Authorization header and sends the compact JSON
        // form.
        ApiResponse response = new ApiResponse();
        if (TextUtils.isEmpty(url)) {
            return response;
        }
        HttpURLConnection connection = null;
        OutputStream out = null;
        try {
            DebugLogger.getInstance().writeLog("post url: " + url);
            DebugLogger.getInstance().writeLog("post data: " + jsonData.toString());
            DebugLogger.getInstance().writeLog("session id: <hidden>");
            connection = openConnection(context, url, connectTimeout, readTimeout);
            if (connection != null) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Authorization", "Bearer " + sessionId);
                connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                connection.connect();
                // Compact toString() does not throw JSONException, which is why this method has no
                // catch for it.
                byte[] input = jsonData.toString().getBytes("utf-8");
                out = connection.getOutputStream();
                if (out != null) {
                    out.write(input, 0, input.length);
                    out.flush();
                }
                int statusCode = connection.getResponseCode();
                if (statusCode == HttpURLConnection.HTTP_GATEWAY_TIMEOUT || statusCode == HttpURLConnection.HTTP_CLIENT_TIMEOUT) { //504 gateway timeout; 408 request timeout
                    response.setStatusCode(901);
                } else {
                    readResponse(connection, response);
                }
            }
        } catch (UnknownHostException e) {
            response.setStatusCode(900);
            e.printStackTrace();
            DebugLogger.getInstance().writeLog("UnknownHostException: " + e.getMessage());
        } catch (ConnectException e) {
            response.setStatusCode(900);
            e.printStackTrace();
            DebugLogger.getInstance().writeLog("ConnectException: " + e.getMessage());
        } catch (IOException e) {
            response.setStatusCode(901);
            e.printStackTrace();
            DebugLogger.getInstance().writeLog("IOException: " + e.getMessage());
        } finally {
            if(out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if(connection != null) {
                connection.disconnect();
            }
        }
        return response;
    }

    /**
     * issue POST request with session id; the timeout arguments are not used,
     * the client's own timeouts apply
     *
     * @param url      target url
     * @param jsonData json structure
     * @param sessionId session id
     * @param timeout timeout
     * @param readTimeout readTimeout
     * @return 'ApiResponse' mirror
     */
    public synchronized ApiResponse postJsonWithSessionAndTimeout(Context context, String
            url, JSONObject jsonData, String sessionId, int timeout, int readTimeout) {
        // Same request as postJsonWithSession. timeout and readTimeout are accepted but not passed
        // on.
        ApiResponse response = new ApiResponse();
        if (TextUtils.isEmpty(url)) {
            return response;
        }
        HttpURLConnection connection = null;
        OutputStream out = null;
        try {
            DebugLogger.getInstance().writeLog("post url: " + url);
            DebugLogger.getInstance().writeLog("post data: " + jsonData.toString());
            DebugLogger.getInstance().writeLog("session id: <hidden>");
            connection = openConnection(context, url, this.connectTimeout, this.readTimeout);
            if (connection != null) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Authorization", "Bearer " + sessionId);
                connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                connection.connect();
                byte[] input = jsonData.toString().getBytes("utf-8");
                out = connection.getOutputStream();
                if (out != null) {
                    out.write(input, 0, input.length);
                    out.flush();
                }
                int statusCode = connection.getResponseCode();
                if (statusCode == HttpURLConnection.HTTP_GATEWAY_TIMEOUT || statusCode == HttpURLConnection.HTTP_CLIENT_TIMEOUT) { //504 gateway timeout; 408 request timeout
                    response.setStatusCode(901);
                } else {
                    readResponse(connection, response);
                }
            }
        } catch (UnknownHostException e) {
            response.setStatusCode(900);
            e.printStackTrace();
            DebugLogger.getInstance().writeLog("UnknownHostException: " + e.getMessage());
        } catch (ConnectException e) {
            response.setStatusCode(900);
            e.printStackTrace();
            DebugLogger.getInstance().writeLog("ConnectException: " + e.getMessage());
        } catch (IOException e) {
            response.setStatusCode(901);
            e.printStackTrace();
            DebugLogger.getInstance().writeLog("IOException: " + e.getMessage());
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
        return response;
    }

    /**
     * issue POST multipart request
     *
     * @param url        target url
     * @param multiparts multiparts data
     * @param sessionId  session id
     * @param BOUNDARY   multipart boundary
     * @return 'ApiResponse' mirror
     */
    public synchronized ApiResponse postMultipart(Context context, String url, byte[] multiparts, String sessionId, String BOUNDARY) {
        // Expects multiparts to be the complete encoded body, with parts already separated by
        // BOUNDARY. The method only declares the boundary in Content-Type and streams the bytes.
        ApiResponse response = new ApiResponse();
        if (TextUtils.isEmpty(url)) {
            return response;
        }
        HttpURLConnection connection = null;
        OutputStream out = null;
        try {
            DebugLogger.getInstance().writeLog("post url: " + url);
            DebugLogger.getInstance().writeLog("session id: <hidden>");
            connection = openConnection(context, url, connectTimeout, readTimeout);
            if (connection != null) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
                connection.setRequestProperty("Authorization", "Bearer " + sessionId);
                connection.connect();
                out = connection.getOutputStream();
                if (out != null) {
                    InputStream bufferStream = new ByteArrayInputStream(multiparts);
                    // The body is copied in chunks of up to 10000 bytes. For example, a 25000-byte
                    // body is written as 10000, 10000 and 5000 bytes.
                    int bufferLength = 10000;
                    byte[] bufferData = new byte[bufferLength];
                    int bytesRead = 0;
                    while ((bytesRead = bufferStream.read(bufferData)) != -1) {
                        out.write(bufferData, 0, bytesRead);
                        // uploadedBytes is an instance field that is not cleared per call, so it
                        // adds up the bytes of every multipart upload on this client.
                        this.uploadedBytes = this.uploadedBytes + bytesRead;
                    }
                    out.flush();
                }
                // No 408/504 screening here: every status, timeouts included, is stored by
                // readResponse with whatever body it carries.
                readResponse(connection, response);
            }
        } catch (UnknownHostException e) {
            e.printStackTrace();
            response.setStatusCode(900);
            DebugLogger.getInstance().writeLog("UnknownHostException: " + e.getMessage());
        } catch (ConnectException e) {
            e.printStackTrace();
            response.setStatusCode(900);
            DebugLogger.getInstance().writeLog("ConnectException: " + e.getMessage());
        } catch (IOException e) {
            e.printStackTrace();
            response.setStatusCode(901);
            DebugLogger.getInstance().writeLog("IOException: " + e.getMessage());
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
        return response;
    }

    /**
     * Asks the system for a Wi-Fi network. When one becomes available, the whole process, not only
     * this client, routes new sockets through it until the network is lost or unbindWifi runs.
     */
    protected synchronized void bindToWifi(Context context) {
        if (this.connectivityManager == null) {
            this.connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        }
        NetworkRequest.Builder builder = new NetworkRequest.Builder();
        builder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        // The callback is created once and kept in a field so that unbindWifi can unregister the
        // same object later.
        if (this.networkCallback == null) {
            this.networkCallback = new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network) {
                    // bindProcessToNetwork needs API 23 (M). On older releases both callbacks do
                    // nothing and traffic stays on the default network.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        connectivityManager.bindProcessToNetwork(network);
                    }
                }

                @Override
                public void onLost(Network network) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        // Passing null clears the process binding, so traffic falls back to the
                        // system's default network when the Wi-Fi network goes away.
                        connectivityManager.bindProcessToNetwork(null);
                    }
                }
            };
        }
        // The request stays active, and the callback keeps firing on network changes, until
        // unbindWifi unregisters it.
        this.connectivityManager.requestNetwork(builder.build(), this.networkCallback);

    }

    protected synchronized void unbindWifi() {
        // Does nothing if bindToWifi never ran, because the connectivity manager is only fetched
        // there.
        if (this.connectivityManager != null) {
            NetworkRequest.Builder builder = new NetworkRequest.Builder();
            builder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // The process binding is cleared first, so traffic returns to the default network
                // even if the callback is already gone.
                connectivityManager.bindProcessToNetwork(null);
            }
            if(this.networkCallback != null) {
                connectivityManager.unregisterNetworkCallback(this.networkCallback);
                // Clearing the field makes the next bindToWifi build and register a fresh callback
                // instead of reusing the unregistered one.
                this.networkCallback = null;
            }
        }
    }
}
