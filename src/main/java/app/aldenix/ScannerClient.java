/*
 * Wraps a scanner's HTTP API under /api/v2/ and turns each call into a JSON body or query string
 * for a request object. The constructor stores the scheme and scanner address in static fields, so
 * every request method builds its URL from the most recently constructed client. Most methods
 * check their arguments and return an FwError with code 1 at the first failure. Otherwise they
 * hand the URL, request id, body and session id to a request object and return FwError(0, "")
 * without reading any response. fetchImages is the exception: it waits for the response and
 * reports failures as ApiException. Query-string methods share the static queryStarted flag with
 * appendParam.
 */
package app.aldenix;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every request method is synchronized on this instance, but the fields it reads are static and
 * shared by all instances.
 */
public class ScannerClient {
    /**
     * Holds the scheme plus the scanner address. It is rewritten by each constructor call and read
     * by every request method as the prefix of its URL.
     */
    private static String baseUrl;
    /**
     * Passed to every request object and to HttpClient.getStream. Like baseUrl, it is replaced
     * whenever another client is constructed.
     */
    private static Context context;
    /**
     * Tells appendParam whether a parameter has already been written after the "?". Each
     * query-building method resets it to false before its first appendParam call.
     */
    private static boolean queryStarted = false;
    /**
     * Read only in the constructor, so changing it affects clients constructed afterwards and
     * leaves the current baseUrl as it is.
     */
    public static boolean useHttps = true;
    /**
     * Copies each element through getString into a new array. A null input and a JSONException
     * both give null, so callers cannot tell the two cases apart. An empty array gives an empty
     * String array.
     */
    public static String[] toStringArray(JSONArray jsonArray) {
        if (jsonArray == null) {
            return null;
        }
        try {
            List<String> list = new ArrayList<String>();
            for (int i = 0; i < jsonArray.length(); ++i) {
                list.add(jsonArray.getString(i));
            }
            return list.toArray(new String[0]);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }
    /**
     * Reads the stream until end of input and returns every byte in order. The caller's stream is
     * left for the caller to close.
     */
    public static byte[] readStream(InputStream is) throws IOException {
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int len;
        // read may return fewer than 1024 bytes, and only len bytes are copied each time. A
        // 2500-byte stream might arrive as 1024, 1024 and 452 bytes before -1 ends the loop.
        while ((len = is.read(buffer)) != -1) {
            outStream.write(buffer, 0, len);
        }
        byte[] data = outStream.toByteArray();
        outStream.close();
        return data ;
    }
    /**
     * Throws ApiException with code 1 for an empty or null address or a null context. Because both
     * fields are static, the new address replaces the one used by any older instance.
     */
    public ScannerClient(String scannerIp, Context context) throws ApiException {
        if (TextUtils.isEmpty(scannerIp)) {
            throw new ApiException(1, "parameter scannerIP can not be null or empty.");
        }
        if (context == null) {
            throw new ApiException(1, "context can not be null ");
        }

        ScannerClient.context = context;
        if(useHttps)
        {
            baseUrl = "https://" + scannerIp;
        }else
        {
            baseUrl = "http://" + scannerIp;
        }
    }
    /**
     * Returns one query fragment. The first call after a reset returns "name=value" and sets the
     * flag, and later calls return "&name=value". For example, after a reset, ("eep", "raw") gives
     * "eep=raw" and ("sop", "raw") then gives "&sop=raw". Name and value are inserted verbatim.
     */
    private String appendParam(String name, String value) {
        String result = "";
        if (queryStarted) {
            result = "&" + name + "=" + value;
        } else {
            result = name + "=" + value;
            queryStarted = true;

        }
        return result;
    }
    /**
     * Builds a "create" request for /api/v2/session/. No session id is sent, unlike the other
     * mutating calls.
     */
    public synchronized FwError createSession(final int requestId,
                                              final String localId,
                                              final String accountId,
                                              final int timeoutMinute,
                                              final int accessMode,
                                              final int scanMethod,
                                              final String password,
                                              final String scannerCode)
    {
        // Only modes 0 and 1 are accepted; the checks below use mode 0 to decide whether a
        // password goes into the body.
        if ((accessMode != 0) && (accessMode != 1)) {
            return new FwError(1, "parameters accessMode is invalid.");
        }
        // The accepted range is 1 to 480 minutes inclusive, so 0, negative values and 481 are all
        // rejected before any JSON is built.
        if (timeoutMinute <= 0 || timeoutMinute > 480) {
            return new FwError(1, "parameters timeoutMinute is invalid.");
        }
        JSONObject json = new JSONObject();
        try {
            json.put("mode", "create");
            JSONObject params = new JSONObject();
            {
                JSONObject connectorId = new JSONObject();
                {
                    // localId is not checked here. A null value leaves local_id out, because
                    // JSONObject.put removes the key when the value is null.
                    connectorId.put("local_id", localId);
                    if (!TextUtils.isEmpty(accountId)) {
                        connectorId.put("account_id", accountId);
                    }
                }
                params.put("connector_id", connectorId);

                params.put("timeout_minute", timeoutMinute);
                params.put("access_mode", accessMode);
                // Any scanMethod other than 1 or 2 is not rejected; the key is left out of the
                // body.
                if ((scanMethod == 1)
                        ||(scanMethod == 2)) {
                    params.put("scan_method", scanMethod);
                }
                // A password is sent only with accessMode 0. With accessMode 1 it is dropped
                // silently, even when non-empty.
                if ((accessMode == 0) && (!TextUtils.isEmpty(password))) {
                    params.put("password", password);
                }
                // A scanner code goes into the body only with scanMethod 2. With method 1 or any
                // other value it is ignored.
                if ((scanMethod == 2) && (!TextUtils.isEmpty(scannerCode))) {
                    params.put("scanner_code", scannerCode);
                }
            }
            json.put("parameters", params);
        } catch (JSONException e) {
            e.printStackTrace();
            return new FwError(1, "JSONException." + e.getMessage());
        }
        CreateSessionRequest request;
        String url = baseUrl
                + "/api/v2/"
                + "session"
                + "/";

        // The URL and body go to execute with no session id, since the session is what this call
        // asks the scanner to create.
        request = new CreateSessionRequest(context);
        request.execute(url, requestId, json);
        return new FwError(0, "");
    }
    /**
     * Sends a body holding only mode "delete" to /api/v2/session/. The session being removed is
     * named only by the sessionId passed to the task.
     */
    public synchronized FwError deleteSession(final int requestId,
                                              final String sessionId) {
        if (TextUtils.isEmpty(sessionId)) {
            return new FwError(1, "parameter session id can not be null or empty.");
        }
        JSONObject json = new JSONObject();
        try {
            json.put("mode", "delete");
        } catch (JSONException e) {
            e.printStackTrace();
            return new FwError(1, "JSONException." + e.getMessage());
        }
        DeleteSessionTask task;
        String url = baseUrl
                + "/api/v2/"
                + "session"
                + "/";

        task = new DeleteSessionTask(context);
        // The session id travels as a separate argument to start rather than inside the JSON body.
        task.start(url, requestId, json, sessionId);
        return new FwError(0, "");
    }
    /**
     * Wraps the command's own JSON under parameters.task and posts it with mode "register" to
     * /api/v2/scan-control/task/.
     */
    public synchronized FwError registerTask(final int requestId,
                                             final String sessionId,
                                             final String localId,
                                             final String accountId,
                                             final CaptureCommand captureCommand,
                                             final ScanOptions scanOptions) {
        // Session id, local id and capture command are required. accountId is optional and is sent
        // as account_id only when non-empty.
        if (TextUtils.isEmpty(sessionId)) {
            return new FwError(1, "parameter session id can not be null or empty.");
        }
        if (TextUtils.isEmpty(localId)) {
            return new FwError(1, "parameter local id can not be null or empty.");
        }
        if (captureCommand == null) {
            return new FwError(1, "parameter task info can not be null.");
        }
        JSONObject json = new JSONObject();
        try {
            json.put("mode", "register");
            JSONObject params = new JSONObject();
            JSONObject connectorId = new JSONObject();
            connectorId.put("local_id", localId);
            if (!TextUtils.isEmpty(accountId)) {
                connectorId.put("account_id", accountId);
            }
            params.put("connector_id", connectorId);
            // The task object is whatever captureCommand.toJson() returns, and a JSONException
            // from that call is caught below like any other.
            params.put("task", captureCommand.toJson());
            json.put("parameters", params);
            // Logs the whole request body, including local_id and any account_id, at debug level
            // under the tag TASK.
            Log.d("TASK", json.toString());
        } catch (JSONException e) {
            e.printStackTrace();
            return new FwError(1, "JSONException." + e.getMessage());
        }
        SendTask task;
        String url = baseUrl
                + "/api/v2/"
                + "scan-control"
                + "/"
                + "task"
                + "/";

        task = new SendTask(context);
        task.execute(url, requestId, json, sessionId);
        return new FwError(0, "");
    }
    /**
     * Posts mode "register" with the connector description to
     * /api/v2/init-function/connector-info/ for an existing session.
     */
    public synchronized FwError registerConnector(final int requestId,
                                                  final String sessionId,
                                                  final ApplicationInfo connectorInfo,
                                                  final ArrayList sendTo,
                                                  final int selected){
        if (TextUtils.isEmpty(sessionId)) {
            return new FwError(1, "parameter session id can not be null or empty.");
        }
        if (connectorInfo == null) {
            return new FwError(1, "parameter connectorInfo can not be null.");
        }
        JSONObject json = new JSONObject();
        try {
            json.put("mode", "register");
            JSONObject params = new JSONObject();
            {
                // The connector description comes entirely from connectorInfo.toJson(). Only its
                // non-null check is made here.
                params.put("connector_info", connectorInfo.toJson());
                // A null or empty sendTo skips this block, so no send_to key is written.
                if (sendTo != null && !sendTo.isEmpty()) {
                    JSONArray jsonArray = new JSONArray();
                    for (int i = 0; i < sendTo.size(); i++) {
                        ApplicationInfo.ConnectorAccount.from(sendTo.get(i));
                        // Send-to entries are not serialized; a non-empty list ends in a NullPointerException.
                        throw null;
                    }
                    if (jsonArray.length() > 0) {
                        params.put("send_to", jsonArray);
                    }
                }
                // selected is sent only when it is 0 or 1. Other values, including negatives used
                // as "not set", omit the key.
                if ((selected == 0) || (selected == 1)) {
                    params.put("selected", selected);
                }
            }

            json.put("parameters", params);
        } catch (JSONException e) {
            e.printStackTrace();
            return new FwError(1, "JSONException." + e.getMessage());
        }
        CreateConnectorRequest request;
        String url = baseUrl
                + "/api/v2/"
                + "init-function"
                + "/"
                + "connector-info"
                + "/";

        request = new CreateConnectorRequest(context);
        request.execute(url, requestId, json, sessionId);

        return new FwError(0, "");
    }
    /**
     * Posts mode "lock" with the occupier's ids and the device's current time to
     * /api/v2/init-function/device/.
     */
    public synchronized FwError lockDevice(final int requestId,
                                           final String sessionId,
                                           final int functionType,
                                           final String localId,
                                           final String accountId)
    {

        if (TextUtils.isEmpty(sessionId)) {
            return new FwError(1, "parameter session id can not be null or empty.");
        }
        if (TextUtils.isEmpty(localId)) {
            return new FwError(1, "parameter connectorInfo can not be null.");
        }
        JSONObject json = new JSONObject();
        try {
            json.put("mode", "lock");
            JSONObject params = new JSONObject();
            {
                JSONObject occupierInfo = new JSONObject();
                {
                    occupierInfo.put("local_id", localId);
                    if (!TextUtils.isEmpty(accountId)) {
                        occupierInfo.put("account_id", accountId);
                    }
                    // Only function types 1, 2 and 4 are written. Any other value, such as 3,
                    // still sends the request without function_type.
                    if ((functionType == 1) ||
                            (functionType == 2) ||
                            (functionType == 4)) {
                        occupierInfo.put("function_type", functionType);
                    }
                }
                // The timestamp is formatted on each call from the device clock in its default
                // time zone. Locale.US keeps the digits and separators ASCII whatever the user's
                // locale.
                params.put("system_time", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ", Locale.US).format(new Date()));
                params.put("occupier_info", occupierInfo);
            }
            json.put("parameters", params);
        } catch (JSONException e) {
            e.printStackTrace();
            return new FwError(1, "JSONException." + e.getMessage());
        }
        OccupiedLockTask task;
        // keepAlive posts to this same URL, and the scanner tells the two apart only by the mode
        // field.
        String url = baseUrl
                + "/api/v2/"
                + "init-function"
                + "/"
                + "device"
                + "/";

        task = new OccupiedLockTask(context);
        task.execute(url, requestId, json, sessionId);
        return new FwError(0, "");
    }
    /**
     * Mirrors lockDevice with mode "unlock", but it sends no system_time and posts to
     * /api/v2/term-function/device/ instead of init-function.
     */
    public synchronized FwError unlockDevice(final int requestId,
                                           final String sessionId,
                                           final int functionType,
                                           final String localId,
                                           final String accountId)
    {
        if (TextUtils.isEmpty(sessionId)) {
            return new FwError(1, "parameter session id can not be null or empty.");
        }
        if (TextUtils.isEmpty(localId)) {
            return new FwError(1, "parameter local id can not be null or empty.");
        }
        JSONObject json = new JSONObject();
        try {
            json.put("mode", "unlock");
            JSONObject params = new JSONObject();
            {
                JSONObject occupierInfo = new JSONObject();
                {
                    occupierInfo.put("local_id", localId);
                    if (!TextUtils.isEmpty(accountId)) {
                        occupierInfo.put("account_id", accountId);
                    }
                    // Uses the same 1, 2 or 4 filter as lockDevice, so a matching lock and unlock
                    // pair writes the same occupier fields.
                    if ((functionType == 1) ||
                            (functionType == 2) ||
                            (functionType == 4)) {
                        occupierInfo.put("function_type", functionType);
                    }
                }
                params.put("occupier_info", occupierInfo);
            }
            json.put("parameters", params);
        } catch (JSONException e) {
            e.printStackTrace();
            return new FwError(1, "JSONException." + e.getMessage());
        }
        OccupiedUnlockTask task;
        String url = baseUrl
                + "/api/v2/"
                + "term-function"
                + "/"
                + "device"
                + "/";

        task = new OccupiedUnlockTask(context);
        task.execute(url, requestId, json, sessionId);
        return new FwError(0, "");
    }

    /**
     * Posts mode "keep_alive" with the connector ids and a required target string to the device
     * URL that lockDevice also uses.
     */
    public synchronized FwError keepAlive(final int requestId,
                                          final String sessionId,
                                          final String localId,
                                          final String accountId,
                                          final String target)
    {
        if (TextUtils.isEmpty(sessionId)) {
            return new FwError(1, "parameter session id can not be null or empty.");
        }
        if (TextUtils.isEmpty(localId)) {
            return new FwError(1, "parameter localId can not be null.");
        }
        if (TextUtils.isEmpty(target)) {
            return new FwError(1, "parameter target can not be null.");
        }
        JSONObject json = new JSONObject();
        try {
            json.put("mode", "keep_alive");
            JSONObject params = new JSONObject();
            {
                JSONObject connectorId = new JSONObject();
                {
                    connectorId.put("local_id", localId);
                    if (!TextUtils.isEmpty(accountId)) {
                        connectorId.put("account_id", accountId);
                    }
                }
                params.put("connector_id", connectorId);
                // target is passed through without checks on its content; only emptiness is
                // rejected above.
                params.put("target", target);
            }
            json.put("parameters", params);
        } catch (JSONException e) {
            e.printStackTrace();
            return new FwError(1, "JSONException." + e.getMessage());
        }
        PostKeepAliveRequest task;
        String url = baseUrl
                + "/api/v2/"
                + "init-function"
                + "/"
                + "device"
                + "/";

        task = new PostKeepAliveRequest(context);
        task.start(url, requestId, json, sessionId);
        return new FwError(0, "");
    }

    /**
     * Builds a GET query on /api/v2/device-info. The caller's optional parameters are combined
     * with fixed "raw" parameters that every call sends.
     */
    public synchronized FwError queryDeviceInfo(final int requestId,
                                                final String sessionId,
                                                final String eep,
                                                final String eepIndex,
                                                final String eepSize,
                                                final String inquiry,
                                                final String firmVersion,
                                                final String system) {

        // At least one of eep, inquiry, firmVersion or system must be given. eepIndex and eepSize
        // alone do not count, since they only qualify eep.
        if (TextUtils.isEmpty(eep)
                && TextUtils.isEmpty(inquiry)
                && TextUtils.isEmpty(firmVersion)
                && TextUtils.isEmpty(system)) {
            return new FwError(1, "parameters can not be null or empty.");
        }
        // A raw eep read needs both an index and a size. For other eep values, any index or size
        // given is still appended but not required.
        if ("raw".equals(eep)) {
            if (TextUtils.isEmpty(eepIndex)
                    || TextUtils.isEmpty(eepSize)) {
                return new FwError(1, "EepIndex OR EepSize can not be null or empty.");
            }
        }

        String url = baseUrl
                + "/api/v2/"
                + "device-info"
                + "?";
        // Must run before the first appendParam call. Otherwise a flag left true by an earlier
        // query would make this URL start with "?&".
        queryStarted = false;

        if (!TextUtils.isEmpty(eep)) {
            url += appendParam("eep", eep);
        }
        if (!TextUtils.isEmpty(eepIndex)) {
            url += appendParam("eep_index", eepIndex);
        }
        if (!TextUtils.isEmpty(eepSize)) {
            url += appendParam("eep_size", eepSize);
        }
        if (!TextUtils.isEmpty(inquiry)) {
            url += appendParam("inquiry", inquiry);
        }
        if (!TextUtils.isEmpty(firmVersion)) {
            url += appendParam("firm_version", firmVersion);
        }
        // These five "raw" parameters are appended on every call, in this order. With only
        // inquiry="raw" the query becomes
        // "inquiry=raw&sop=raw&sop_default=raw&imff=raw&state=raw&other_info=raw".
        url += appendParam("sop", "raw");
        url += appendParam("sop_default", "raw");
        url += appendParam("imff", "raw");
        if (!TextUtils.isEmpty(system)) {
            url += appendParam("system", system);
        }
        url += appendParam("state", "raw");
        url += appendParam("other_info", "raw");

        DeviceInfoRequest request;
        request = new DeviceInfoRequest(context);
        // sessionId is not checked in this method, so a null or empty value reaches the request
        // object as given.
        request.start(url, requestId, sessionId);
        return new FwError(0,"");

    }

    /**
     * Builds a GET query on /api/v2/device-info/hardware-status with required local id and
     * operation code.
     */
    public synchronized FwError queryHardwareStatus(final int requestId,
                                                    final String sessionId,
                                                    final String localId,
                                                    final String accountId,
                                                    final String operationCode,
                                                    final String dataTypeCode) {
        if (TextUtils.isEmpty(sessionId)) {
            return new FwError(1, "parameter session id can not be null or empty.");
        }
        if (TextUtils.isEmpty(localId)) {
            return new FwError(1, "parameter local id can not be null or empty.");
        }
        if (TextUtils.isEmpty(operationCode)) {
            return new FwError(1, "parameter operation code can not be null or empty.");
        }

        String url = baseUrl
                + "/api/v2/"
                + "device-info"
                + "/"
                + "hardware-status"
                + "?";
        // Resets the flag so local_id, which is always present, becomes the first parameter with
        // no leading "&".
        queryStarted = false;
        url += appendParam("local_id", localId);
        if (!TextUtils.isEmpty(accountId)) {
            url += appendParam("account_id", accountId);
        }
        url += appendParam("operation_code", operationCode);
        // data_type_code is used only with operation code "4", as an exact string match. For any
        // other code a supplied dataTypeCode is ignored.
        if (operationCode.equals("4")) {
            if (!TextUtils.isEmpty(dataTypeCode)) {
                url += appendParam("data_type_code", dataTypeCode);
            }
        }
        HardwareStatusFetcher request;
        request = new HardwareStatusFetcher(context);
        request.start(url, requestId, sessionId);

        return new FwError(0,"");

    }

    /**
     * Builds a GET query on /api/v2/network-config from whichever of the four sections are
     * non-empty, and at least one is required.
     */
    public synchronized FwError  getNetworkConfig(final int requestId,
                                                  final String sessionId,
                                                  final String system,
                                                  final String network,
                                                  final String server,
                                                  final String security)
    {
        if (TextUtils.isEmpty(system)
                && TextUtils.isEmpty(network)
                && TextUtils.isEmpty(server)
                &&TextUtils.isEmpty(security)) {
            return new FwError(1, "parameters can not be null or empty.");
        }
        String url = baseUrl
                + "/api/v2/"
                + "network-config"
                + "?";
        queryStarted = false;

        if (!TextUtils.isEmpty(system)) {
            url += appendParam("system", system);
        }
        if (!TextUtils.isEmpty(network)) {
            url += appendParam("network", network);
        }
        if (!TextUtils.isEmpty(server)) {
            url += appendParam("server", server);
        }
        // A session id is required only when security settings are requested. In that case an
        // empty session id returns an error after the other parameters were appended, and no
        // request is sent.
        if (!TextUtils.isEmpty(security)) {
            if (TextUtils.isEmpty(sessionId)) {
                return new FwError(1, "parameter session id can not be null or empty.");
            }
            url += appendParam("security", security);
        }
        PageState request;
        request = new PageState(context);
        request.start(url, requestId, sessionId);
        return new FwError(0,"");

    }

    /**
     * Sends a multipart body built by hand to /api/v2/profiles/ with mode "change". The body holds
     * a JSON part and a binary part, which may carry profile data read from the stream.
     */
    public synchronized FwError changeProfile(final int requestId,
                                              final String sessionId,
                                              final String localId,
                                              final String accountId,
                                              final int displayFunction,
                                              final int profKind,
                                              final String profId,
                                              final InputStream is,
                                              final String fileName)
    {
        byte[] profData = null;
        if (TextUtils.isEmpty(sessionId)) {
            return new FwError(1, "parameter session id can not be null or empty.");
        }
        if (TextUtils.isEmpty(localId)) {
            return new FwError(1, "parameter local id can not be null or empty.");
        }
        // displayFunction must be 0 or 1. Any other value is rejected before the stream is
        // touched.
        if ((displayFunction != 0)
                && (displayFunction != 1)) {
            return new FwError(1, "parameter displayFunction can not be 0 or 1.");
        }
        // The kind is checked only when displayFunction is 1. With displayFunction 0, any profKind
        // passes this check and goes into the body as given.
        if ((displayFunction == 1) && (profKind != 1) && (profKind != 2)) {
            return new FwError(1, "parameter profKind can not be 1 or 2.");
        }
        // Kind 1 names a profile stored on the scanner by id, and kind 2 uploads one from the
        // stream. Each kind's required input is checked here.
        if (profKind == 1 && TextUtils.isEmpty(profId)) {
            return new FwError(1, "parameter profId can not be null or empty.");
        }
        if (profKind == 2 && is == null) {
            return new FwError(1, "parameter inputStream can not be null or empty.");
        }
        // A stream that fails while being read is rejected like a bad argument, and nothing is
        // sent. The profKind check above only guarantees that the stream is non-null.
        if(is != null) {
            try {
                profData = readStream(is);
            } catch (Exception e) {
                e.printStackTrace();
                return new FwError(1, "parameter inputStream can not be read.");
            }
        }

        // The part headers use "\n" line endings and the fixed boundary token "boundary". That
        // token must match the last argument passed to request.execute below.
        String pre_json = "\n\n" + "--boundary" + "\n";
        pre_json += "Content-Disposition: form-data; name=\"json_data\"\n";
        pre_json += "Content-Type: application/json; charset=UTF-8\n\n";

        String body_json = "";
        try {
            JSONObject json = new JSONObject();
            json.put("mode", "change");
            JSONObject params = new JSONObject();
            {
                JSONObject connectorId = new JSONObject();
                {
                    connectorId.put("local_id", localId);
                    if (!TextUtils.isEmpty(accountId)) {
                        connectorId.put("account_id", accountId);
                    }
                }
                params.put("connector_id", connectorId);
                params.put("display_function", displayFunction);
                params.put("prof_kind", profKind);
                if (!TextUtils.isEmpty(profId)) {
                    params.put("prof_id", profId);
                }
            }
            json.put("parameters", params);
            // Appends the compact text of the JSONObject via its toString, followed by a space and
            // a newline that end the JSON part.
            body_json += json;

            body_json += " \n";

        } catch (JSONException e) {
            e.printStackTrace();
            return new FwError(1, "JSONException." + e.getMessage());
        }
        pre_json += body_json;

        pre_json += "--boundary" + "\n";
        // fileName is placed in the header verbatim, and a null value is written as the text
        // "null" by string concatenation.
        pre_json += "Content-Disposition: form-data; name=\"binary_data\";filename=\""+ fileName +"\"\n";
        pre_json += "Content-Type:application/octet-stream\n\n";


        byte[] head,end,sendData;
        try {
            head = pre_json.getBytes("utf-8");
            // The closing delimiter is 15 bytes: CRLF, "--boundary--" and a final newline.
            end ="\r\n--boundary--\n".getBytes("utf-8");

            // Without profile bytes, the closing delimiter follows the binary part's header
            // directly, so the part is sent empty.
            if(profData == null || profData.length == 0){
                sendData = new byte[head.length+end.length];
                System.arraycopy(head, 0, sendData, 0, head.length);
                System.arraycopy(end, 0, sendData, head.length, end.length);
            }else{
                // Assembles head, payload and tail in one array. With a 300-byte head and a
                // 1000-byte profile, the profile starts at offset 300, the tail at 1300, and the
                // total is 1315 bytes.
                sendData  = new byte[head.length + profData.length + end.length];
                System.arraycopy(head, 0, sendData, 0, head.length);
                System.arraycopy(profData, 0, sendData, head.length, profData.length);
                System.arraycopy(end, 0, sendData, head.length+profData.length, end.length);
            }

        } catch (UnsupportedEncodingException e) {

            e.printStackTrace();
            // getBytes(String) declares this exception, but UTF-8 is a charset that every Java
            // platform must support.
            return new FwError(1, "parameter inputStream can not be null or empty.");
        }

        ProfilesChangeRequest request;
        String url = baseUrl
                + "/api/v2/"
                + "profiles"
                + "/";

        request = new ProfilesChangeRequest(context);
        // The prebuilt bytes and the boundary token are handed over together, so the request
        // object can state the same boundary the body uses.
        request.execute(url, requestId, sendData, sessionId, "boundary");
        return new FwError(0, "");
    }

    /**
     * Posts mode "delete" to /api/v2/scan-control/images/ for one image block, optionally narrowed
     * to a part or widened up to a last block.
     */
    public synchronized FwError deleteImages(final int requestId,
                                             final String sessionId,
                                             final String localId,
                                             final String accountId,
                                             final int imageBlockNum,
                                             final int imagePartNum,
                                             final int lastImageBlockNum) {
        if (TextUtils.isEmpty(sessionId)) {
            return new FwError(1, "parameter session id can not be null or empty.");
        }
        if (TextUtils.isEmpty(localId)) {
            return new FwError(1, "parameter local id can not be null or empty.");
        }
        if (imageBlockNum < 1) {
            return new FwError(1, "parameter image block num can not be less than 1.");
        }
        JSONObject json = new JSONObject();
        try {
            json.put("mode", "delete");
            JSONObject params = new JSONObject();
            {
                JSONObject connectorId = new JSONObject();
                {
                    connectorId.put("local_id", localId);
                    if (!TextUtils.isEmpty(accountId)) {
                        connectorId.put("account_id", accountId);
                    }
                }
                params.put("connector_id", connectorId);
                params.put("image_block_num", imageBlockNum);
                // lastImageBlockNum takes precedence over imagePartNum. With last = 5 and part =
                // 2, only last_image_block_num = 5 is sent, and when last is 0 or less and part is
                // below 1, neither key is written.
                if (lastImageBlockNum > 0) {
                    params.put("last_image_block_num", lastImageBlockNum);
                }
                else if (imagePartNum >= 1) {
                    params.put("image_part_num", imagePartNum);
                }
            }
            json.put("parameters", params);
        } catch (JSONException e) {
            e.printStackTrace();
            return new FwError(1, "JSONException." + e.getMessage());
        }
        DeleteImageTask task;
        String url = baseUrl
                + "/api/v2/"
                + "scan-control"
                + "/"
                + "images"
                + "/";

        task = new DeleteImageTask(context);
        task.start(url, requestId, json, sessionId);
        return new FwError(0, "");
    }
    /**
     * Builds a GET query on /api/v2/scan-control/images/info. It is the only asynchronous method
     * here that takes no requestId, and its block number is also passed to the fetcher.
     */
    public synchronized FwError getImagesInfo(final String sessionId,
                                              final String localId,
                                              final String accountId,
                                              final String mode,
                                              final int imageBlockNum,
                                              final int imagePartNum) {

        if (TextUtils.isEmpty(sessionId)) {
            return new FwError(1, "parameter session id can not be null or empty.");
        }
        if (TextUtils.isEmpty(localId)) {
            return new FwError(1, "parameter local id can not be null or empty.");
        }

        if (TextUtils.isEmpty(mode)) {
            return new FwError(1, "parameter mode can not be null or empty.");
        }

        if (imageBlockNum < 1) {
            return new FwError(1, "parameter image block num can not be less than 1.");
        }

        String url = baseUrl
                + "/api/v2/"
                + "scan-control"
                + "/"
                + "images"
                + "/"
                + "info"
                + "?";
        // Parameters follow a fixed order: local_id, optional account_id, mode, image_block_num,
        // then optional image_part_num.
        queryStarted = false;
        url += appendParam("local_id", localId);
        if (!TextUtils.isEmpty(accountId)) {
            url += appendParam("account_id", accountId);
        }
        url += appendParam("mode", mode);
        url += appendParam("image_block_num", String.valueOf(imageBlockNum));

        if (imagePartNum >= 1) {
            url += appendParam("image_part_num", String.valueOf(imagePartNum));
        }
        ImagesInfoFetcher task;
        task = new ImagesInfoFetcher(context);
        // imageBlockNum is handed to the fetcher as well as appearing in the URL.
        task.start(url, sessionId, imageBlockNum);
        return new FwError(0, "");
    }
    /**
     * Synchronous call, unlike the other request methods: it blocks on HttpClient.getStream
     * and reports every failure as an ApiException instead of an FwError.
     */
    public synchronized InputStream fetchImages(final String sessionId,
                                                final String localId,
                                                final String accountId,
                                                final int imageBlockNum,
                                                final int imagePartNum) throws ApiException {
        if (TextUtils.isEmpty(sessionId)) {
            throw new ApiException(1, "parameter session id can not be null or empty.");
        }
        if (TextUtils.isEmpty(localId)) {
            throw new ApiException(1, "parameter local id can not be null or empty.");
        }

        if (imageBlockNum < 1) {
            throw new ApiException(1, "parameter image block num can not be less than 1.");
        }

        // Uses the images URL without the "/info" suffix that getImagesInfo adds; the query
        // parameters are the same apart from mode.
        String url = baseUrl
                + "/api/v2/"
                + "scan-control"
                + "/"
                + "images"
                + "?";
        // Resets the shared query flag, as each query-building method does, before local_id
        // becomes the first parameter.
        queryStarted = false;
        url += appendParam("local_id", localId);
        if (!TextUtils.isEmpty(accountId)) {
            url += appendParam("account_id", accountId);
        }
        url += appendParam("image_block_num", String.valueOf(imageBlockNum));

        if (imagePartNum>=1) {
            url += appendParam("image_part_num", String.valueOf(imagePartNum));
        }
        InputStream is = null;
        HttpClient.StreamResponse response;
        // Blocks the calling thread until HttpClient returns, and it runs inside this method's
        // lock, so other synchronized calls on this client wait as well.
        response = HttpClient.getInstance().getStream(context, url, sessionId);
        if (response != null) {
            int statusCode = response.getStatusCode();
            // Each status other than 200 throws, so the method returns normally only with a
            // non-null stream. The stream is handed back unread.
            switch (statusCode) {
                case HttpURLConnection.HTTP_OK:
                    is = response.getStream();
                    if (is == null) {
                        throw new ApiException(3, "get image error");
                    }
                    break;
                // A 400 response maps to a fixed code and message without reading the response
                // body.
                case HttpURLConnection.HTTP_BAD_REQUEST:
                    throw new ApiException(66560, "get images bad request error");
                // On 401, the code is derived by FwError.errorCodeFor from the response's error
                // code and description, and the description becomes the message.
                case HttpURLConnection.HTTP_UNAUTHORIZED:
                    String errorCode = response.getErrorCode();
                    String desc = response.getErrorDescription();
                    throw new ApiException(FwError.errorCodeFor(errorCode, desc), desc);
                // On 500, the response body text is used as the exception message.
                case HttpURLConnection.HTTP_INTERNAL_ERROR:
                    throw new ApiException(66816, response.getBody());
                // Any other status, including other 2xx and 3xx codes, gets the same generic code
                // as a missing response.
                default:
                    throw new ApiException(262145, "undefined");
            }
        }
        else {
            // A null response gives the same code as an unexpected status, told apart only by the
            // message text.
            throw new ApiException(262145, "undefined error.");
        }
        return is;
    }

    /**
     * Posts mode "cancel" to /api/v2/scan-control/ with the connector ids, and can flag the cancel
     * as a notification only.
     */
    public synchronized FwError cancelScan(final int requestId,
                                           final String sessionId,
                                           final String localId,
                                           final String accountId,
                                           final String notificationOnly) {
        if (TextUtils.isEmpty(sessionId)) {
            return new FwError(1, "parameter session id can not be null or empty.");
        }
        if (TextUtils.isEmpty(localId)) {
            return new FwError(1, "parameter local id can not be null or empty.");
        }
        JSONObject json = new JSONObject();
        try {
            json.put("mode", "cancel");
            JSONObject params = new JSONObject();
            {
                JSONObject connectorId = new JSONObject();
                {
                    connectorId.put("local_id", localId);
                    if (!TextUtils.isEmpty(accountId)) {
                        connectorId.put("account_id", accountId);
                    }
                }
                params.put("connector_id", connectorId);
                // notification_only is sent as the caller's string, not a boolean, and its
                // control_function wrapper is created only when that string is non-empty.
                if (!TextUtils.isEmpty(notificationOnly)) {
                    JSONObject controlFunction = new JSONObject();
                    controlFunction.put("notification_only", notificationOnly);
                    params.put("control_function", controlFunction);
                }
            }
            json.put("parameters", params);
        } catch (JSONException e) {
            e.printStackTrace();
            return new FwError(1, "JSONException." + e.getMessage());
        }
        CancelCapturingRequest request;
        String url = baseUrl
                + "/api/v2/"
                + "scan-control"
                + "/";

        request = new CancelCapturingRequest(context);
        request.execute(url, requestId, json, sessionId);
        return new FwError(0, "");
    }
    /**
     * Posts mode "notify" to /api/v2/scan-control/ with an error code and an optional scan
     * counter.
     */
    public synchronized FwError notifyScan(final int requestId,
                                           final String sessionId,
                                           final String localId,
                                           final String accountId,
                                           final int errorCode,
                                           final int scanCounter) {
        if (TextUtils.isEmpty(sessionId)) {
            return new FwError(1, "parameter session id can not be null or empty.");
        }
        if (TextUtils.isEmpty(localId)) {
            return new FwError(1, "parameter local id can not be null or empty.");
        }
        JSONObject json = new JSONObject();
        try {
            json.put("mode", "notify");
            JSONObject params = new JSONObject();
            {
                JSONObject connectorId = new JSONObject();
                {
                    connectorId.put("local_id", localId);
                    if (!TextUtils.isEmpty(accountId)) {
                        connectorId.put("account_id", accountId);
                    }
                }
                params.put("connector_id", connectorId);

                JSONObject notifyData = new JSONObject();
                {
                    // error_code is always sent, even when it is 0.
                    notifyData.put("error_code", errorCode);
                }
                // A negative counter leaves the key out. For example, -1 omits scan_counter, while
                // 0 is sent.
                if (scanCounter>= 0) {
                    notifyData.put("scan_counter", scanCounter);
                }
                params.put("notify_data", notifyData);
            }
            json.put("parameters", params);
        } catch (JSONException e) {
            e.printStackTrace();
            return new FwError(1, "JSONException." + e.getMessage());
        }
        CaptureNotifier request;
        // cancelScan, endScan and beginScan post to this same URL, and the scanner distinguishes
        // them by the mode field.
        String url = baseUrl
                + "/api/v2/"
                + "scan-control"
                + "/";

        request = new CaptureNotifier(context);
        request.start(url, requestId, json, sessionId);

        return new FwError(0, "");
    }

    /**
     * Posts mode "end" with only the connector ids to /api/v2/scan-control/, the same URL
     * beginScan starts a scan on.
     */
    public synchronized FwError endScan(final int requestId,
                                           final String sessionId,
                                           final String localId,
                                           final String accountId) {
        if (TextUtils.isEmpty(sessionId)) {
            return new FwError(1, "parameter session id can not be null or empty.");
        }
        if (TextUtils.isEmpty(localId)) {
            return new FwError(1, "parameter local id can not be null or empty.");
        }
        JSONObject json = new JSONObject();
        try {
            json.put("mode", "end");
            JSONObject params = new JSONObject();
            {
                JSONObject connectorId = new JSONObject();
                {
                    connectorId.put("local_id", localId);
                    if (!TextUtils.isEmpty(accountId)) {
                        connectorId.put("account_id", accountId);
                    }
                }
                params.put("connector_id", connectorId);
            }
            json.put("parameters", params);
        } catch (JSONException e) {
            e.printStackTrace();
            return new FwError(1, "JSONException." + e.getMessage());
        }
        EndCapturingTask task;
        String url = baseUrl
                + "/api/v2/"
                + "scan-control"
                + "/";

        task = new EndCapturingTask(context);
        task.start(url, requestId, json, sessionId);
        return new FwError(0, "");
    }

    /**
     * Posts mode "begin" to /api/v2/scan-control/ with a control_function block and an optional
     * profile id. scanId, sceneId and processId are accepted but not written into the body.
     */
    public synchronized FwError beginScan(final int requestId,
                                          final String sessionId,
                                          final String localId,
                                          final String accountId,
                                          final String scanId,
                                          final String sceneId,
                                          final String processId,
                                          final int applicationType,
                                          final int scanMode,
                                          final String profId) {
        if (TextUtils.isEmpty(sessionId)) {
            return new FwError(1, "parameter session id can not be null or empty.");
        }
        if (TextUtils.isEmpty(localId)) {
            return new FwError(1, "parameter local id can not be null or empty.");
        }

        // Scan modes 0 to 3 are accepted. applicationType has no range check and is sent as given.
        if ((scanMode<0)||
                (scanMode>3)){
            return new FwError(1, "parameter scan_mode cannot be less than 0 or greater than 3.");
        }

        JSONObject json = new JSONObject();
        try {
            json.put("mode", "begin");
            JSONObject params = new JSONObject();
            {
                JSONObject connectorId = new JSONObject();
                {
                    connectorId.put("local_id", localId);
                    if (!TextUtils.isEmpty(accountId)) {
                        connectorId.put("account_id", accountId);
                    }
                }
                params.put("connector_id", connectorId);
                JSONObject ctrlFunc = new JSONObject();
                {
                    ctrlFunc.put("scan_mode", scanMode);
                    ctrlFunc.put("application_type", applicationType);
                }
                params.put("control_function", ctrlFunc);
                // An other_info object is created only when profId is non-empty. Without it the
                // body has no other_info key at all.
                if (!TextUtils.isEmpty(profId)) {
                    JSONObject otherInfo = new JSONObject();
                    {
                        otherInfo.put("prof_id", profId);
                    }
                    params.put("other_info", otherInfo);
                }
            }
            json.put("parameters", params);
        } catch (JSONException e) {
            e.printStackTrace();
            return new FwError(1, "JSONException." + e.getMessage());
        }
        CaptureTask task;
        String url = baseUrl
                + "/api/v2/"
                + "scan-control"
                + "/";
        // The request object is started only after validation and JSON building succeed, so an
        // early FwError means nothing was sent.
        task = new CaptureTask(context);
        task.start(url, requestId, json, sessionId);
        return new FwError(0, "");
    }
}
