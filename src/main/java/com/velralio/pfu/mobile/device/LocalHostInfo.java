package com.velralio.pfu.mobile.device;

import android.content.Context;
import android.content.res.Configuration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

/**
 * LocalHostInfo class obtains the IP address and MAC address of the client.
 */
class LocalHostInfo {

    private String deviceModel = null;
    private int screenType = 0;
    private int ipAddress = 0;
    private String androidId = null;
    private byte[] macAddress = null;
    private int flags = 0;

    /**
     * Holds the result of the last successful build. Each fromContext call replaces it rather than
     * reusing it.
     */
    private static LocalHostInfo instance = null;

    public LocalHostInfo() {
    }

    // set a value for the deviceModel property
    private void setDeviceModel(String model) {
        this.deviceModel = model;
    }

    // set a value for the ipAddress property
    private void setIpAddress(int ipAddress) {
        this.ipAddress = ipAddress;
    }

    // set a value for the androidId property
    private void setAndroidId(String androidId) {
        this.androidId = androidId;
    }

    // set a value for the macAddress property
    private void setMacAddress(byte[] macAddress) {
        this.macAddress = macAddress;
    }

    // set a value for the flags property
    private void setFlags(int flags) {
        this.flags = flags;
    }

    // set a value for the screenType property
    private void setScreenType(int type) {
        this.screenType = type;
    }

    // get a value of the deviceModel property
    public String getDeviceModel() {
        return deviceModel;
    }

    // get a value of the ip address property
    public int getIpAddress() {
        return ipAddress;
    }

    // get a value of the mac address property
    public byte[] getMacAddress() {
        return macAddress;
    }

    private String ssid = null;

    public void setSsid(String ssid) {
        this.ssid = ssid;
    }

    /**
     * Builds the local host information from the current Wi-Fi connection.
     * @param context used to access the Wi-Fi service and device settings
     * @return the LocalHostInfo instance, or null if it could not be obtained.
     */
    public synchronized static LocalHostInfo fromContext(Context context) {
        // Every early return yields null, so callers must handle a missing context, Wi-Fi being
        // disabled, or no connection info.
        if (context == null) {
            Log.d("LocalHostInfo", "Context is null!");
            return null;
        }

        WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        if ((wm == null) || !wm.isWifiEnabled()) {
            Log.d("LocalHostInfo", "LocalHostInfo: WIFI Not Enabled!");
            return null;
        }

        WifiInfo wInfo = wm.getConnectionInfo();
        if (wInfo == null) {
            Log.d("LocalHostInfo", "LocalHostInfo: WIFI Not Connected!");
            return null;
        }

        // The static field is assigned before the ID is parsed. If parsing fails, null is returned
        // while the field keeps this partly filled object.
        instance = new LocalHostInfo();
        StringBuilder model = new StringBuilder();
        model.append(Build.MANUFACTURER).append(" - ").append(Build.MODEL);
        instance.setDeviceModel(model.toString());

        instance.setIpAddress(Integer.reverseBytes(wInfo.getIpAddress()));
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        instance.setAndroidId(androidId);
        byte[] macBytes = new byte[6];
        try {
            // The six address bytes come from the first 12 hex digits of ANDROID_ID, so
            // "a1b2c3d4e5f6..." gives A1 B2 C3 D4 E5 F6. A null, short or non-hex ID throws and
            // ends in null.
            macBytes[0] = (byte) (Integer.parseInt(androidId.substring(0, 2), 16));
            macBytes[1] = (byte) (Integer.parseInt(androidId.substring(2, 4), 16));
            macBytes[2] = (byte) (Integer.parseInt(androidId.substring(4, 6), 16));
            macBytes[3] = (byte) (Integer.parseInt(androidId.substring(6, 8), 16));
            macBytes[4] = (byte) (Integer.parseInt(androidId.substring(8, 10), 16));
            macBytes[5] = (byte) (Integer.parseInt(androidId.substring(10, 12), 16));
        } catch (Throwable t) {
            Log.e("LocalHostInfo", "Failed to get local mac address bytes.", t);
            t.printStackTrace();
            return null;
        }
        instance.setMacAddress(macBytes);
        instance.setFlags(0);
        // Only extra-large and large layouts get their own codes. Small, normal and undefined
        // sizes all share 0x2001.
        if ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
            instance.setScreenType(0x2003);
        } else if ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE) {
            instance.setScreenType(0x2002);
        } else {
            instance.setScreenType(0x2001);
        }
        instance.setSsid(wInfo.getSSID());
        return instance;
    }

}
