/*
 * Static helpers for the scanner code: reading the Wi-Fi MAC and the device's first IPv4 or IPv6
 * address, shortening IPv6 text, keeping a generated local id across runs, deleting a file tree
 * and stripping control characters. The methods share no state except cachedLocalId, which
 * getLocalId fills once and then returns without reading storage again.
 */
package com.velralio.pfu.mobile.device;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.UUID;

/**
 * 扫描仪相关工具
 */

public abstract class DeviceUtils {
    private static String cachedLocalId;

    /**
     * 得到mac地址
     * @param context 上下文
     * @return mac地址
     */
    public static String getMacAddress2(Context context) {
        // Neither the service nor the connection info is checked for null, so either being null
        // ends in a NullPointerException.
        WifiManager wifi = ((WifiManager) context.getSystemService(Context.WIFI_SERVICE));
        WifiInfo info = wifi.getConnectionInfo();
        return info.getMacAddress();
    }

    /**
     * 获取客户端的IPV4的地址
     * @return IPV4地址
     */
    public static String getIpv4Address() {
        String ip = null;
        try {
            Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();
            while (networkInterfaces.hasMoreElements()) {
                NetworkInterface networkInterface = networkInterfaces.nextElement();
                // Loopback and virtual interfaces are skipped, so the loopback address is never
                // returned.
                if (networkInterface.isLoopback() || networkInterface.isVirtual()) {
                    continue;
                }
                Enumeration<InetAddress> inetAddresses = networkInterface.getInetAddresses();
                while (inetAddresses.hasMoreElements()) {
                    InetAddress inetAddress = inetAddresses.nextElement();
                    if (inetAddress instanceof Inet4Address) {
                        // The first IPv4 address of the first interface that has one wins, in the
                        // order the system lists interfaces; with several active interfaces the
                        // result depends on that order.
                        return inetAddress.getHostAddress();
                    }
                }
            }
        } catch (SocketException e) {
            e.printStackTrace();
        }
        // Reached only when no interface has an IPv4 address or listing failed; ip is still null
        // here.
        return ip;
    }

    /**
     * 获取客户端的IPV6的地址
     *
     * @return IPV6地址
     */
    public static String getIpv6Address() {
        String ip = null;
        try {
            Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();
            while (networkInterfaces.hasMoreElements()) {
                NetworkInterface networkInterface = networkInterfaces.nextElement();
                if (networkInterface.isLoopback() || networkInterface.isVirtual()) {
                    continue;
                }
                Enumeration<InetAddress> inetAddresses = networkInterface.getInetAddresses();
                while (inetAddresses.hasMoreElements()) {
                    InetAddress inetAddress = inetAddresses.nextElement();
                    // Only the first IPv6 address found is used, and link-local addresses are not
                    // filtered out, so it may be one of those.
                    if (inetAddress instanceof Inet6Address) {
                        String result = compressIpv6(inetAddress.getHostAddress());
                        if (TextUtils.isEmpty(result)) return null;
                        // Java appends the scope after % (such as %wlan0), and everything from %
                        // on is dropped before upper-casing. Example: fe80:0:0:0:1:2:3:4%wlan0
                        // compresses to fe80::1:2:3:4%wlan0 and is returned as FE80::1:2:3:4.
                        if (result.contains("%")){
                            return result.split("%")[0].toUpperCase();
                        }else {
                            return result.toUpperCase();

                        }
                    }
                }
            }
        } catch (SocketException e) {
            e.printStackTrace();
        }
        return ip;
    }

    /**
     * 对IPV6地址进行压缩
     *
     * @param ipv6Address 压缩前地址
     * @return 压缩后地址
     */
    public static String compressIpv6(String ipv6Address) {
        if (!TextUtils.isEmpty(ipv6Address)) {
            String pattern = "((^|:)(0(:|$)){2,})"; // 匹配连续两段及以上的零
            // replaceFirst rewrites only the leftmost run of two or more zero groups, not the
            // longest: 1:0:0:2:0:0:0:3 becomes 1::2:0:0:0:3. The ^ and : anchors keep groups such
            // as 10 or a0 from counting as zero, and a single zero group is left as it is.
            ipv6Address = ipv6Address.replaceFirst(pattern, "::");
            if (ipv6Address.equals("0:0:0:0:0:0:0:0")) {
                ipv6Address = "::";
            }
            return ipv6Address;
        }
        // Null or empty input gives null.
        return null;
    }

    /**
     * 获取本地Id
     *
     * @param context 上下文
     * @return 本地id
     */
    protected static String getLocalId(Context context) {
        // The id is cached in a static field, so after the first call the preferences file is not
        // read again while the class stays loaded.
        if (!TextUtils.isEmpty(cachedLocalId)) {
            return cachedLocalId;
        }
        SharedPreferences sp = context.getSharedPreferences("iris_sp_file_name", Context.MODE_PRIVATE);
        cachedLocalId = sp.getString("tvLocalId", null);
        if (TextUtils.isEmpty(cachedLocalId)) {
            // A new id is a random UUID with its dashes removed and upper-cased, 32 hex
            // characters. apply() writes in the background, while the cached field already serves
            // later calls.
            cachedLocalId = UUID.randomUUID().toString().replace("-", "").toUpperCase();
            sp.edit().putString("tvLocalId", cachedLocalId).apply();
        }
        return cachedLocalId;
    }

    /**
     * 递归删除文件夹的全部内容
     *
     * @param file 文件
     */
    public static void deleteRecursively(File file) {
        if (file == null) return;
        if (file.exists()) {
            if (file.isFile()) {
                if (file.delete()) {
                    Log.d("Utils", file.getName() + " del success");
                }
            } else if (file.isDirectory()) {
                // Children go first because File.delete fails on a non-empty directory. If
                // listFiles returns null, the directory delete below just fails and nothing is
                // logged.
                File[] files = file.listFiles();
                if (files != null) {
                    for (File f : files) {
                        deleteRecursively(f);
                    }
                }
                if (file.delete()) {
                    Log.e("Utils", file.getName() + "  del success");
                }
            }
        } else Log.e("Utils", "delete file no exists " + file.getAbsolutePath());
    }

    /**
     * 去除不需要的ASCII码
     *
     * @param input 待处理字符串
     * @return 处理后的字符串
     */
    public static String stripControlChars(String input) {
        if (TextUtils.isEmpty(input)) return "";
        StringBuilder stringBuilder = new StringBuilder(input);
        // One full pass per control code, 0 through 31 here and 127 below, so 33 passes over the
        // text. Example: a tab, A, B and a newline end as AB.
        for (int i = 0; i <= 31; i++) {
            stringBuilder = removeChars(stringBuilder, i);
            // Null, not an empty string, is returned once every character has been removed, as for
            // input that is only a carriage return and line feed. The early return also keeps
            // removeChars from ever getting an empty builder.
            if (TextUtils.isEmpty(stringBuilder)) return null;
        }
        stringBuilder = removeChars(stringBuilder, 127);
        if (TextUtils.isEmpty(stringBuilder)) return null;
        return stringBuilder.toString();
    }

    // 移除某个特定字符
    private static StringBuilder removeChars(StringBuilder sb, int removeChar) {
        StringBuilder out = new StringBuilder();
        // An empty or null builder gives null; stripControlChars checks for empty before each
        // call.
        if (TextUtils.isEmpty(sb)) return null;
        char[] chars = sb.toString().toCharArray();
        for (char currentChar : chars) {
            if (currentChar != removeChar) {
                out.append(currentChar);
            }
        }
        return out;
    }
}
