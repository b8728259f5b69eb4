/*
 * Fetches a device's network configuration over HTTPS on a background thread and reports the
 * answer as a broadcast inside the app. start stores the host, notify type and device key, then
 * runs PageFetchTask on a one-off single-thread executor. The task calls fetch off the main thread
 * and posts sendResult to the main looper. fetch and sendResult share the static fetching flag:
 * fetch sets it under a class-wide lock, and sendResult clears it after handling a non-null
 * response. A request started while another is in flight therefore gets null from fetch and is
 * dropped without any broadcast. sendResult maps the HTTP status either to a success broadcast
 * carrying a parsed CaptureRequest or to a failure broadcast carrying a FwError.
 */
package app.aldenix;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps per-call request parameters in instance fields, but keeps the context and the in-flight
 * flag static, so every instance shares the last context and the single-request rule.
 */
class PageState {

    /**
     * Static, so all PageState objects share the context passed to whichever instance was
     * constructed last; both fetch and sendResult read it.
     */
    private static Context appContext;
    /**
     * Written by start before the task is submitted. Submitting to an executor makes these writes
     * visible to the worker thread that runs fetch.
     */
    private String host = "";
    /**
     * Copied unchanged into the receive.type extra of every broadcast that sendResult sends,
     * whether it reports success or failure.
     */
    private int notifyType = 0;
    /**
     * Passed with host to getWithSession; nothing else in this class reads it.
     */
    private String deviceKey = "";
    // Only one network config request runs at a time.
    private static volatile boolean fetching = false;

    /**
     * Only stores the context; no request is made until start is called.
     */
    PageState(Context context) {
        appContext = context;
    }

    /**
     * Expects params as a String host, an Integer notify type and a String device key, in that
     * order. A wrong type at any position throws ClassCastException, and fewer than three entries
     * throws ArrayIndexOutOfBoundsException, both before any work is queued. The method returns at
     * once, and the outcome arrives later as a local broadcast.
     */
    public void start(Object... params) {
        this.host = (String) params[0];
        this.notifyType = (int) params[1];
        this.deviceKey = (String) params[2];

        // A fresh executor per call gives each start its own worker thread. Calling shutdown right
        // after submit still lets the queued task run to completion, then lets the thread end with
        // no later cleanup call.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.submit(new PageFetchTask());
        executor.shutdown();
    }

    /**
     * Runs on the executor thread and does the blocking request there. It then hands the response
     * to the main thread, so sendResult, its broadcasts and the clearing of fetching all happen on
     * the main looper.
     */
    private class PageFetchTask implements Runnable {

        /**
         * Holds fetch's result until the posted Runnable passes it to sendResult. It is null when
         * another request was already in flight.
         */
        private HttpClient.ApiResponse response;
        /**
         * Tied to the main looper explicitly, so posting works no matter which thread constructs
         * the task.
         */
        Handler handler = new Handler(Looper.getMainLooper());

        @Override
        public void run() {
            // Blocks this worker thread for the whole request, including the bindToWifi and
            // unbindWifi calls around it.
            response = fetch();
            // Posting instead of calling directly keeps sendResult on the main thread. A null
            // response is posted too and ignored there.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    sendResult(response);
                }
            });
        }

    }

    /**
     * Returns null without touching the network when a request is already in flight. Otherwise it
     * marks one in flight and returns whatever getWithSession gives back. It never clears the flag
     * itself, so its result must reach sendResult, which does.
     */
    protected HttpClient.ApiResponse fetch() {
        // Locking on the class object rather than the instance makes the check-and-set atomic
        // across every PageState, matching the static flag. Two tasks started together cannot both
        // see false and both proceed.
        synchronized (PageState.class) {
            if (fetching) {
                return null;
            }

            fetching = true;
        }
        // bindToWifi is called before getWithSession and unbindWifi after it, so the session
        // request runs between the two calls on the shared client instance.
        HttpClient client = HttpClient.getInstance();
        client.bindToWifi(appContext);
        HttpClient.ApiResponse response = client.getWithSession(appContext, host, deviceKey);
        client.unbindWifi();

        return response;
    }

    /**
     * Runs on the main thread. A null response means fetch found another request in flight, so the
     * method returns before touching fetching and leaves that request's flag set. Otherwise each
     * status branch sends one broadcast, and the flag is cleared at the end.
     */
    protected void sendResult(HttpClient.ApiResponse response) {

        if (response == null) {
            return;
        }

        // Stays null outside the 200 branch. It is assigned only after every section has been read
        // without an exception.
        CaptureRequest req = null;
        // Local broadcasts stay inside this app's process; receivers register for the success or
        // failure action strings used below.
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(this.appContext);

        // Any status not listed below falls to the default branch, for example 404 or 503.
        switch (response.getStatusCode()) {
            case HttpsURLConnection.HTTP_OK:
                // Any JSONException in this block abandons the whole parse and sends the failure
                // broadcast instead of a partial result. Causes include a body that is not a JSON
                // object and an array element that is not an object.
                try {
                    String body = response.getBody();
                    JSONObject jsonObject = new JSONObject(body);

                    // Each top-level section is optional, and a missing one leaves its slot null
                    // in the CaptureRequest. For example, a body of {} yields a CaptureRequest of
                    // four nulls.
                    SystemConfig systemConfig = null;
                    CaptureSet captureSet = null;
                    ServiceRecord serviceRecord = null;
                    ItemList itemList = null;

                    JSONObject system = jsonObject.optJSONObject("system");
                    if (system != null) {
                        SystemConfig.BaseConfig base_conf = null;
                        // These zeros survive only when base_conf is absent; when it is present,
                        // each missing key becomes -1 instead. So {"system":{}} gives all seven
                        // modes as 0, while {"system":{"base_conf":{}}} gives all seven as -1.
                        int nw_usage_mode = 0;
                        int bt_usage_mode = 0;
                        int wifi_mode_device = 0;
                        int wifi_mode_current = 0;
                        int frequency_mode = 0;
                        int roaming_mode = 0;
                        int cifs_mode = 0;
                        String mode = "";

                        JSONObject base_conf_root = system.optJSONObject("base_conf");
                        if (base_conf_root != null) {
                            nw_usage_mode = base_conf_root.optInt("nw_usage_mode", -1);
                            bt_usage_mode = base_conf_root.optInt("bt_usage_mode", -1);
                            wifi_mode_device = base_conf_root.optInt("wifi_mode_device", -1);
                            wifi_mode_current = base_conf_root.optInt("wifi_mode_current", -1);
                            frequency_mode = base_conf_root.optInt("frequency_mode", -1);
                            roaming_mode = base_conf_root.optInt("roaming_mode", -1);
                            cifs_mode = base_conf_root.optInt("cifs_mode", -1);
                        }
                        // Built even when base_conf is missing, so a present system section always
                        // carries a BaseConfig rather than null.
                        base_conf = new SystemConfig.BaseConfig(
                                nw_usage_mode,
                                bt_usage_mode,
                                wifi_mode_device,
                                wifi_mode_current,
                                frequency_mode,
                                roaming_mode,
                                cifs_mode
                            );

                        // mode stays the empty string when internal_proc is missing or has no mode
                        // key.
                        JSONObject internal_proc_root = system.optJSONObject("internal_proc");
                        if (internal_proc_root != null) {
                            mode = internal_proc_root.optString("mode", "");
                        }

                        systemConfig = new SystemConfig(
                            base_conf,
                            mode
                        );
                    }

                    JSONObject network = jsonObject.optJSONObject("network");
                    if (network != null) {

                        // Each network part stays null unless its own key (wlan, eth or bluetooth)
                        // is present. The CaptureSet below is built whenever network exists, even
                        // if all three stay null.
                        ScanJob scanJob = null;
                        RequestPair requestPair = null;
                        Label label = null;

                        JSONObject wlan_root = network.optJSONObject("wlan");
                        if (wlan_root != null) {
                            InterfaceConfig interfaceConfig = null;
                            // Filled by the ipv6_addr and ipv6_gateway loops and handed to the
                            // InterfaceConfig. When interface is absent they stay empty and
                            // unused, because interfaceConfig then stays null.
                            ArrayList<ServiceInfo> listServiceInfo = new ArrayList<>();
                            ArrayList<TaggedValue> listTaggedValue = new ArrayList<>();
                            // Passed to ScanJob even when empty, so a wlan section without
                            // profiles yields an empty list rather than null.
                            ArrayList<WlanProfile> listWlanProfile = new ArrayList<>();
                            ApProfile profileApMode = null;
                            ClientInfo clientInfo = null;
                            WlanStatus wlanStatus = null;

                            // Here a missing numeric key defaults to 0 and a missing string to the
                            // empty string, unlike the -1 defaults used for base_conf.
                            JSONObject interface_root = wlan_root.optJSONObject("interface");
                            if (interface_root != null) {
                                String mac_address = "";
                                int ipv4_setting_mode = 0;
                                String ipv4_address = "";
                                String ipv4_subnetmask = "";
                                String ipv4_gateway = "";
                                int ipv6_setting_mode = 0;
                                int ipv6_ra = 0;

                                mac_address = interface_root.optString("mac_addr", "");
                                ipv4_setting_mode = interface_root.optInt("ipv4_setting_mode", 0);
                                ipv4_address = interface_root.optString("ipv4_addr", "");
                                ipv4_subnetmask = interface_root.optString("ipv4_subnetmask", "");
                                ipv4_gateway = interface_root.optString("ipv4_gateway", "");
                                ipv6_setting_mode = interface_root.optInt("ipv6_setting_mode", 0);
                                ipv6_ra = interface_root.optInt("ipv6_ra", 0);

                                // Entries keep the array's order. optString without a default
                                // gives the empty string and optInt gives 0 for a missing key, so
                                // an empty object in the array becomes ServiceInfo(0, "", "").
                                JSONArray ipv6AddrArray = interface_root.optJSONArray("ipv6_addr");
                                if (ipv6AddrArray != null && ipv6AddrArray.length() > 0) {
                                    for (int i = 0; i < ipv6AddrArray.length(); i++) {
                                        // getJSONObject throws when an element is not an object,
                                        // for example a bare string. That ends in the json error
                                        // failure broadcast.
                                        JSONObject ipv6AddrObject = ipv6AddrArray.getJSONObject(i);
                                        int type = ipv6AddrObject.optInt("type");
                                        String prefix = ipv6AddrObject.optString("prefix");
                                        String addr = ipv6AddrObject.optString("addr");
                                        listServiceInfo.add(new ServiceInfo(type, prefix, addr));
                                    }
                                }

                                // Each gateway entry becomes a TaggedValue of metrix, type and
                                // addr, in array order, with the same 0 and empty-string defaults.
                                JSONArray gateWayArray = interface_root.optJSONArray("ipv6_gateway");
                                if (gateWayArray != null && gateWayArray.length() > 0) {
                                    for (int i = 0; i < gateWayArray.length(); i++) {
                                        JSONObject gatewayObject = gateWayArray.getJSONObject(i);
                                        int metrix = gatewayObject.optInt("metrix");
                                        int type = gatewayObject.optInt("type");
                                        String addr = gatewayObject.optString("addr");
                                        listTaggedValue.add(new TaggedValue(metrix, type, addr));
                                    }
                                }

                                // These Wi-Fi-only keys fill the trailing nine arguments of
                                // InterfaceConfig. The eth branch passes blank values in the same
                                // positions.
                                String interface_mode = interface_root.optString("mode", "");
                                String frequency = interface_root.optString("frequency", "");
                                int channel = interface_root.optInt("channel", 0);
                                String standard = interface_root.optString("standard", "");
                                String bit_rate = interface_root.optString("bit_rate", "");
                                int output_power = interface_root.optInt("output_power", 0);
                                int power_management = interface_root.optInt("power_management", 0);
                                String connection_quality = interface_root.optString("connection_quality", "");
                                int noise_level = interface_root.optInt("noise_level", 0);

                                interfaceConfig = new InterfaceConfig(
                                        mac_address,
                                        ipv4_setting_mode,
                                        ipv4_address,
                                        ipv4_subnetmask,
                                        ipv4_gateway,
                                        ipv6_setting_mode,
                                        ipv6_ra,
                                        listServiceInfo,
                                        listTaggedValue,
                                        interface_mode,
                                        frequency,
                                        channel,
                                        standard,
                                        bit_rate,
                                        output_power,
                                        power_management,
                                        connection_quality,
                                        noise_level
                                );
                            }

                            // One WlanProfile is added per array element, in order. A missing or
                            // empty array leaves listWlanProfile empty.
                            JSONArray profiles_root = wlan_root.optJSONArray("profile");
                            if (profiles_root != null && profiles_root.length() > 0) {
                                for (int i = 0; i < profiles_root.length(); i++) {
                                    JSONObject profile = profiles_root.getJSONObject(i);
                                    String ssid = profile.optString("ssid", "");
                                    String auth = profile.optString("auth", "");
                                    String cipher = profile.optString("cipher", "");
                                    // These three start as null and stay null when their
                                    // sub-object is absent. They become the empty string when the
                                    // sub-object exists without the key; for example, "eep":{}
                                    // gives both eap_mode and phase2auth as "".
                                    String eep_eap_mode = null;
                                    String eep_phase2auth = null;
                                    String personal_security_key = null;
                                    // Stays null unless the profile has an enterprise object. A
                                    // present but empty enterprise object gives an
                                    // EnterpriseConfig of five empty strings.
                                    WlanProfile.EnterpriseConfig enterpice = null;

                                    JSONObject eep = profile.optJSONObject("eep");
                                    if (eep != null) {
                                        eep_eap_mode = eep.optString("eap_mode", "");
                                        eep_phase2auth = eep.optString("phase2auth", "");
                                    }

                                    JSONObject personal = profile.optJSONObject("personal");
                                    if (personal != null) {
                                        personal_security_key = personal.optString("security_key", "");
                                    }

                                    JSONObject enterprise = profile.optJSONObject("enterprise");
                                    if (enterprise != null) {
                                        String user_id = enterprise.optString("user_id", "");
                                        String password = enterprise.optString("password", "");
                                        String ceriticate_validation = enterprise.optString("certificate_validation", "");
                                        String client_certificate = enterprise.optString("client_certificate", "");
                                        String anonymous_id = enterprise.optString("anonymous_id", "");

                                        enterpice = new WlanProfile.EnterpriseConfig(
                                                user_id,
                                                password,
                                                ceriticate_validation,
                                                client_certificate,
                                                anonymous_id
                                        );
                                    }
                                    listWlanProfile.add(
                                            new WlanProfile(
                                                    ssid,
                                                    auth,
                                                    cipher,
                                                    eep_eap_mode,
                                                    eep_phase2auth,
                                                    personal_security_key,
                                                    enterpice
                                            )
                                    );
                                }
                            }

                            // profileApMode stays null when profile_ap_mode is absent. Otherwise
                            // each missing key becomes 0 or the empty string.
                            JSONObject wlanProfileObject = wlan_root.optJSONObject("profile_ap_mode");
                            if (wlanProfileObject != null) {
                                String ssid = wlanProfileObject.optString("ssid", "");
                                String auth = wlanProfileObject.optString("auth", "");
                                String cipher = wlanProfileObject.optString("cipher", "");
                                String security_key = wlanProfileObject.optString("security_key", "");
                                int security_key_display = wlanProfileObject.optInt("security_key_display", 0);
                                String wps_status = wlanProfileObject.optString("wps_status", "");
                                int channel = wlanProfileObject.optInt("channel", 0);
                                int hidden_ssid = wlanProfileObject.optInt("hidden_ssid", 0);
                                int dhcp_mode = wlanProfileObject.optInt("dhcp_mode", 0);
                                String lease_ip_start = wlanProfileObject.optString("lease_ip_start", "");
                                String lease_ip_end = wlanProfileObject.optString("lease_ip_end", "");
                                int lease_ip_term = wlanProfileObject.optInt("lease_ip_term", 0);

                                profileApMode = new ApProfile(
                                        ssid,
                                        auth,
                                        cipher,
                                        security_key,
                                        security_key_display,
                                        wps_status,
                                        channel,
                                        hidden_ssid,
                                        dhcp_mode,
                                        lease_ip_start,
                                        lease_ip_end,
                                        lease_ip_term
                                );
                            }

                            // Wi-Fi DNS settings: an IPv4 mode plus up to three host strings, each
                            // empty when missing. clientInfo stays null without a dns object.
                            JSONObject dnsObject = wlan_root.optJSONObject("dns");
                            if (dnsObject != null) {
                                int ipv4_mode = dnsObject.optInt("ipv4_mode", 0);
                                String ipv4_primary_host = dnsObject.optString("ipv4_primary_host", "");
                                String ipv4_secodary_host = dnsObject.optString("ipv4_secondary_host", "");
                                String ipv4_tertiary_host = dnsObject.optString("ipv4_tertiary_host", "");

                                clientInfo = new ClientInfo(
                                        ipv4_mode,
                                        ipv4_primary_host,
                                        ipv4_secodary_host,
                                        ipv4_tertiary_host
                                );
                            }

                            // Status values are copied as given. Nothing here compares
                            // applied_profile_number with total_profile_num or with the size of
                            // the parsed profile list.
                            JSONObject wlanStatusObject = wlan_root.optJSONObject("status");
                            if (wlanStatusObject != null) {
                                int wireless_signal_strength = wlanStatusObject.optInt("wireless_signal_strength", 0);
                                int wireless_signal_strength_level = wlanStatusObject.optInt("wireless_signal_strength_level", 0);
                                String ap_connection_status = wlanStatusObject.optString("ap_connection_status", "");
                                String mac_address = wlanStatusObject.optString("mac_addr", "");
                                int applied_profile_number = wlanStatusObject.optInt("applied_profile_number", 0);
                                int total_profile_num = wlanStatusObject.optInt("total_profile_num", 0);

                                wlanStatus = new WlanStatus(
                                        wireless_signal_strength,
                                        wireless_signal_strength_level,
                                        ap_connection_status,
                                        mac_address,
                                        applied_profile_number,
                                        total_profile_num
                                );
                            }

                            // Built whenever wlan exists, so each of its parts may independently
                            // be null, or the profile list empty.
                            scanJob = new ScanJob(
                                    interfaceConfig,
                                    listWlanProfile,
                                    profileApMode,
                                    clientInfo,
                                    wlanStatus
                            );
                        }

                        // Wired settings reuse the InterfaceConfig and ClientInfo types and read
                        // the same key names as the Wi-Fi branch.
                        JSONObject eth_root = network.optJSONObject("eth");
                        if (eth_root != null) {
                            InterfaceConfig eth_interface_config = null;
                            ClientInfo eth_client_info = null;

                            JSONObject eth_interface = eth_root.optJSONObject("interface");
                            if (eth_interface != null) {
                                String mac_address = "";
                                int ipv4_setting_mode = 0;
                                String ipv4_address = "";
                                String ipv4_subnetmask = "";
                                String ipv4_gateway = "";
                                int ipv6_setting_mode = 0;
                                int ipv6_ra = 0;

                                // Wireless-only fields stay empty for the wired interface.
                                int if_mode = 0;
                                String if_mac = "";
                                String if_ipv6 = "";
                                int if_prefix = 0;
                                String if_ipv4 = "";
                                String if_netmask = "";
                                int if_ready = 0;
                                int if_virtual = 0;
                                String if_name = "";

                                // The starting values above are overwritten here at once, so the
                                // defaults that count are the ones given to optString and optInt.
                                mac_address = eth_interface.optString("mac_addr", "");
                                ipv4_setting_mode = eth_interface.optInt("ipv4_setting_mode", 0);
                                ipv4_address = eth_interface.optString("ipv4_addr", "");
                                ipv4_subnetmask = eth_interface.optString("ipv4_subnetmask", "");
                                ipv4_gateway = eth_interface.optString("ipv4_gateway", "");
                                ipv6_setting_mode = eth_interface.optInt("ipv6_setting_mode", 0);
                                ipv6_ra = eth_interface.optInt("ipv6_ra", 0);

                                // New lists, separate from the Wi-Fi ones, so the wired and
                                // wireless configs never share address entries.
                                ArrayList<ServiceInfo> listServiceInfo = new ArrayList<>();
                                ArrayList<TaggedValue> listTaggedValue = new ArrayList<>();

                                // Same per-entry parsing and defaults as the Wi-Fi ipv6_addr loop;
                                // a non-object element throws and ends in the json error
                                // broadcast.
                                JSONArray ipv6AddrArray = eth_interface.optJSONArray("ipv6_addr");
                                if (ipv6AddrArray != null && ipv6AddrArray.length() > 0) {
                                    for (int i = 0; i < ipv6AddrArray.length(); i++) {
                                        JSONObject ipv6AddrObject = ipv6AddrArray.getJSONObject(i);
                                        int type = ipv6AddrObject.optInt("type");
                                        String prefix = ipv6AddrObject.optString("prefix");
                                        String addr = ipv6AddrObject.optString("addr");
                                        listServiceInfo.add(new ServiceInfo(type, prefix, addr));
                                    }
                                }

                                // Same as the Wi-Fi gateway loop: one TaggedValue per element, in
                                // array order.
                                JSONArray gateWayArray = eth_interface.optJSONArray("ipv6_gateway");
                                if (gateWayArray != null && gateWayArray.length() > 0) {
                                    for (int i = 0; i < gateWayArray.length(); i++) {
                                        JSONObject gatewayObject = gateWayArray.getJSONObject(i);
                                        int metrix = gatewayObject.optInt("metrix");
                                        int type = gatewayObject.optInt("type");
                                        String addr = gatewayObject.optString("addr");
                                        listTaggedValue.add(new TaggedValue(metrix, type, addr));
                                    }
                                }

                                // The last nine arguments are the blank locals declared above, so
                                // a wired config always has empty strings and zeros in those
                                // positions. Keys such as frequency or channel under eth.interface
                                // are never read.
                                eth_interface_config = new InterfaceConfig(
                                        mac_address,
                                        ipv4_setting_mode,
                                        ipv4_address,
                                        ipv4_subnetmask,
                                        ipv4_gateway,
                                        ipv6_setting_mode,
                                        ipv6_ra,
                                        listServiceInfo,
                                        listTaggedValue,
                                        if_name,
                                        if_ipv6,
                                        if_prefix,
                                        if_ipv4,
                                        if_netmask,
                                        if_mode,
                                        if_ready,
                                        if_mac,
                                        if_virtual
                                );
                            }

                            // Wired DNS, parsed exactly like the Wi-Fi dns object; eth_client_info
                            // stays null when eth has no dns object.
                            JSONObject eth_dns = eth_root.optJSONObject("dns");
                            if (eth_dns != null) {

                                int ipv4_mode = eth_dns.optInt("ipv4_mode", 0);
                                String ipv4_primary_host = eth_dns.optString("ipv4_primary_host", "");
                                String ipv4_secondary_host = eth_dns.optString("ipv4_secondary_host", "");
                                String ipv4_tertiary_host = eth_dns.optString("ipv4_tertiary_host", "");

                                eth_client_info = new ClientInfo(
                                        ipv4_mode,
                                        ipv4_primary_host,
                                        ipv4_secondary_host,
                                        ipv4_tertiary_host
                                );
                            }

                            // Built whenever eth exists, so either part may be null.
                            requestPair = new RequestPair(
                                    eth_interface_config,
                                    eth_client_info
                            );
                        }

                        JSONObject bt_root = network.optJSONObject("bluetooth");
                        if (bt_root != null) {
                            // mac_addr is null when bluetooth has no interface object, and the
                            // empty string when interface lacks the key. Label can therefore
                            // receive either value.
                            String mac_addr = null;

                            JSONObject bt_interface = bt_root.optJSONObject("interface");
                            if (bt_interface != null) {
                                mac_addr = bt_interface.optString("mac_addr", "");

                            }

                            label = new Label(
                                    mac_addr
                            );
                        }

                        // Groups the Wi-Fi, wired and Bluetooth results in that order; any of them
                        // may be null.
                        captureSet = new CaptureSet(
                                scanJob,
                                requestPair,
                                label
                        );
                    }

                    JSONObject server = jsonObject.optJSONObject("server");
                    if (server != null) {
                        // secure_mode stays 0 when general is missing. Each entry below stays null
                        // unless its own object is present.
                        int secure_mode = 0;
                        RequestBundle.ConfigEntry http_entry = null;
                        RequestBundle.InfoEntry ftp_entry = null;
                        RequestBundle.StatusEntry smtp_entry = null;
                        JobInfo ntp_entry = null;
                        ServiceRecord.SystemInfo nxm_entry = null;
                        ServiceRecord.UserInfo sca_entry = null;

                        JSONObject general = server.optJSONObject("general");
                        if (general != null) {
                            secure_mode = general.optInt("secure_mode", 0);
                        }

                        JSONObject proxy = server.optJSONObject("proxy");
                        if (proxy != null) {
                            // http, ftp and smtp are each optional under proxy. A missing proxy
                            // leaves all three null, and the bundle below is still built with
                            // them.
                            JSONObject http = proxy.optJSONObject("http");
                            if (http != null) {
                                int mode = http.optInt("mode", 0);
                                String host = http.optString("host", "");
                                int port = http.optInt("port", 0);
                                int auth_mode = http.optInt("auth_mode", 0);
                                String user = http.optString("user", "");
                                String password = http.optString("password", "");

                                // The exception_url array, which may be null when the key is
                                // missing, is converted by ScannerClient.toStringArray. Only the
                                // http entry carries such a list.
                                JSONArray execption_url = http.optJSONArray("exception_url");
                                String[] execption_urls = ScannerClient.toStringArray(execption_url);

                                http_entry = new RequestBundle.ConfigEntry(
                                        mode,
                                        host,
                                        port,
                                        auth_mode,
                                        user,
                                        password,
                                        execption_urls
                                );
                            }

                            // Same fields as http minus the exception list, each defaulting to 0
                            // or the empty string.
                            JSONObject ftp = proxy.optJSONObject("ftp");
                            if (ftp != null) {
                                int mode = ftp.optInt("mode", 0);
                                String host = ftp.optString("host", "");
                                int port = ftp.optInt("port", 0);
                                int auth_mode = ftp.optInt("auth_mode", 0);
                                String user = ftp.optString("user", "");
                                String password = ftp.optString("password", "");
                                ftp_entry = new RequestBundle.InfoEntry(
                                        mode,
                                        host,
                                        port,
                                        auth_mode,
                                        user,
                                        password
                                );
                            }
                            // Parsed exactly like ftp, into a StatusEntry instead of an InfoEntry.
                            JSONObject smtp = proxy.optJSONObject("smtp");
                            if (smtp != null) {
                                int mode = smtp.optInt("mode", 0);
                                String host = smtp.optString("host", "");
                                int port = smtp.optInt("port", 0);
                                int auth_mode = smtp.optInt("auth_mode", 0);
                                String user = smtp.optString("user", "");
                                String password = smtp.optString("password", "");

                                smtp_entry = new RequestBundle.StatusEntry(
                                        mode,
                                        host,
                                        port,
                                        auth_mode,
                                        user,
                                        password
                                );
                            }
                        }

                        // Time settings become a JobInfo of mode, two host names, time zone text
                        // and summer_time; strings default to empty and ints to 0.
                        JSONObject ntp = server.optJSONObject("ntp");
                        if (ntp != null) {
                            int mode = ntp.optInt("mode", 0);
                            String primary = ntp.optString("primary_host", "");
                            String secondary = ntp.optString("secondary_host", "");
                            String timezone = ntp.optString("timezone", "");
                            int summer_time = ntp.optInt("summer_time", 0);

                            ntp_entry = new JobInfo(
                                    mode,
                                    primary,
                                    secondary,
                                    timezone,
                                    summer_time
                            );
                        }

                        // nxm and sca each carry only mode, host and port, with the same 0 and
                        // empty-string defaults.
                        JSONObject nxm = server.optJSONObject("nxm");
                        if (nxm != null) {
                            int mode = nxm.optInt("mode", 0);
                            String host = nxm.optString("host", "");
                            int port = nxm.optInt("port", 0);

                            nxm_entry = new ServiceRecord.SystemInfo(
                                    mode,
                                    host,
                                    port
                            );
                        }

                        JSONObject sca = server.optJSONObject("sca");
                        if (sca != null) {
                            int mode = sca.optInt("mode", 0);
                            String host = sca.optString("host", "");
                            int port = sca.optInt("port", 0);

                            sca_entry = new ServiceRecord.UserInfo(
                                    mode,
                                    host,
                                    port
                            );
                        }

                        // The RequestBundle is created here unconditionally, so a server section
                        // always gets a non-null bundle, even when proxy is missing.
                        serviceRecord = new ServiceRecord(
                                secure_mode,
                                new RequestBundle(http_entry, ftp_entry, smtp_entry),
                                ntp_entry,
                                nxm_entry,
                                sca_entry
                        );
                    }

                    JSONObject security = jsonObject.optJSONObject("security");
                    if (security != null) {
                        String algorithm = "";
                        // Certificates are appended in array order, and the list is passed to
                        // ItemList even when it is empty.
                        ArrayList<Certificate> list = new ArrayList<>();

                        JSONArray cert_root = security.optJSONArray("certificate");
                        if (cert_root != null && cert_root.length() > 0) {
                            for (int i = 0; i < cert_root.length(); i++) {
                                JSONObject jsonCertificate = cert_root.getJSONObject(i);

                                if (jsonCertificate != null) {
                                    // type and version default to 0, and every string field
                                    // defaults to the empty string.
                                    int type = jsonCertificate.optInt("type");
                                    int version = jsonCertificate.optInt("version");
                                    String serial_number = jsonCertificate.optString("serial_number", "");
                                    String signature_algorithm = jsonCertificate.optString("signature_algorithm", "");
                                    String issuer = jsonCertificate.optString("issuer", "");
                                    String issuer_cn = jsonCertificate.optString("issuer_cn", "");
                                    String not_before = jsonCertificate.optString("not_before", "");
                                    String not_after = jsonCertificate.optString("not_after", "");
                                    String subject = jsonCertificate.optString("subject", "");
                                    String subject_cn = jsonCertificate.optString("subject_cn", "");
                                    String publickey_algorithm = jsonCertificate.optString("publickey_algorithm", "");
                                    String filename = jsonCertificate.optString("filename", "");
                                    String status = jsonCertificate.optString("status", "");

                                    list.add(new Certificate(
                                            type,
                                            version,
                                            serial_number,
                                            signature_algorithm,
                                            issuer,
                                            issuer_cn,
                                            not_before,
                                            not_after,
                                            subject,
                                            subject_cn,
                                            publickey_algorithm,
                                            filename,
                                            status
                                    ));
                                }
                            }
                        }

                        JSONObject ssh = security.optJSONObject("ssh");
                        if (ssh != null) {
                            // algorithm is read from the ssh object itself, not from public_key,
                            // and only when a public_key object is present. Otherwise it stays the
                            // empty string.
                            JSONObject publicKeyObject = ssh.optJSONObject("public_key");
                            if (publicKeyObject != null) {
                                algorithm = ssh.optString("algorithm", "");
                            }
                        }

                        // Built whenever security exists, pairing the certificate list with that
                        // algorithm string.
                        itemList = new ItemList(list, algorithm);
                    }

                    // Reached only if nothing above threw, so the success broadcast never carries
                    // a half-built request.
                    req = new CaptureRequest (
                            systemConfig,
                            captureSet,
                            serviceRecord,
                            itemList
                    );

                    // The success broadcast carries the parsed request under the data extra and
                    // notifyType under receive.type.
                    Intent intent = new Intent("com.velralio.pfu.aldenix.notify.GetNetworkConfigSuccess.msg");
                    intent.putExtra("com.velralio.pfu.aldenix.notify.GetNetworkConfigSuccess.data", req);
                    intent.putExtra("com.velralio.pfu.aldenix.notify.receive.type", notifyType);
                    manager.sendBroadcast(intent);

                } catch (JSONException e) {
                    // Prints the stack trace and reports a fixed error code with the message json
                    // error on the failure action. The broadcast does not say which field failed.
                    e.printStackTrace();
                    FwError error = new FwError(131073, "json error");
                    Intent intent = new Intent("com.velralio.pfu.aldenix.notify.GetNetworkConfigFailure.msg");
                    intent.putExtra("com.velralio.pfu.aldenix.notify.Error.data", error);
                    intent.putExtra("com.velralio.pfu.aldenix.notify.receive.type", notifyType);
                    manager.sendBroadcast(intent);
                }

                break;
            // A 400 maps to a fixed error code and message; the response body is not read.
            case HttpsURLConnection.HTTP_BAD_REQUEST:
                FwError badRequestError = new FwError(66560, "get network config bad request error");
                Intent badRequestIntent = new Intent("com.velralio.pfu.aldenix.notify.GetNetworkConfigFailure.msg");
                badRequestIntent.putExtra("com.velralio.pfu.aldenix.notify.Error.data", badRequestError);
                badRequestIntent.putExtra("com.velralio.pfu.aldenix.notify.receive.type", notifyType);
                manager.sendBroadcast(badRequestIntent);
                break;
            case HttpsURLConnection.HTTP_UNAUTHORIZED:
                // Unlike the other failures, the error code comes from FwError.errorCodeFor, which
                // receives the server's own error code and description. The description is also
                // used as the message.
                String errorDescription = response.getErrorDescription();
                int errorTypeUnauthorized = FwError.errorCodeFor(response.getErrorCode(), errorDescription);
                FwError errUnauthorized = new FwError(errorTypeUnauthorized, errorDescription);
                Intent intentUnauthorized = new Intent("com.velralio.pfu.aldenix.notify.GetNetworkConfigFailure.msg");
                intentUnauthorized.putExtra("com.velralio.pfu.aldenix.notify.Error.data", errUnauthorized);
                intentUnauthorized.putExtra("com.velralio.pfu.aldenix.notify.receive.type", notifyType);
                manager.sendBroadcast(intentUnauthorized);
                break;
            case HttpsURLConnection.HTTP_INTERNAL_ERROR:
                // A 500 keeps the raw response body as the error message, so receivers see
                // whatever text the server returned.
                FwError internalError = new FwError(66816, response.getBody());
                Intent internalErrorIntent = new Intent("com.velralio.pfu.aldenix.notify.GetNetworkConfigFailure.msg");
                internalErrorIntent.putExtra("com.velralio.pfu.aldenix.notify.Error.data", internalError);
                internalErrorIntent.putExtra("com.velralio.pfu.aldenix.notify.receive.type", notifyType);
                manager.sendBroadcast(internalErrorIntent);
                break;
            // 900 and 901 are not HTTP statuses but codes that getStatusCode reports. Here they
            // map to errors with the messages network error and timeout error.
            case 900:
                FwError err = new FwError(196609, "network error");
                Intent networkErrintent = new Intent("com.velralio.pfu.aldenix.notify.GetNetworkConfigFailure.msg");
                networkErrintent.putExtra("com.velralio.pfu.aldenix.notify.Error.data", err);
                networkErrintent.putExtra("com.velralio.pfu.aldenix.notify.receive.type", notifyType);
                manager.sendBroadcast(networkErrintent);
                break;
            case 901:
                FwError timeoutErr = new FwError(196610, "timeout error");
                Intent timeoutIntent = new Intent("com.velralio.pfu.aldenix.notify.GetNetworkConfigFailure.msg");
                timeoutIntent.putExtra("com.velralio.pfu.aldenix.notify.Error.data", timeoutErr);
                timeoutIntent.putExtra("com.velralio.pfu.aldenix.notify.receive.type", notifyType);
                manager.sendBroadcast(timeoutIntent);
                break;
            // Any other status reaches this branch, including 2xx codes other than 200, and gets
            // the generic undefined error.
            default:
                FwError apiErr = new FwError(262145, "undefined");
                Intent apiErrIntent = new Intent("com.velralio.pfu.aldenix.notify.GetNetworkConfigFailure.msg");
                apiErrIntent.putExtra("com.velralio.pfu.aldenix.notify.Error.data", apiErr);
                apiErrIntent.putExtra("com.velralio.pfu.aldenix.notify.receive.type", notifyType);
                manager.sendBroadcast(apiErrIntent);
                break;
        }

        // Clears the in-flight flag on the main thread after the broadcast. Because the field is
        // volatile, the next fetch on a worker thread sees false, so a start issued after this
        // point runs a new request.
        fetching = false;
    }
}
