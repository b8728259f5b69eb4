/*
 * Runs a scanner SDK session inside Robolectric from the command line. main stores its arguments
 * as system properties, runs Host through JUnit and exits with the outcome. Host.run fakes Wi-Fi
 * on an address derived from the broadcast address and registers a receiver that records every SDK
 * notification in heard. It then searches, and for each device found it connects, reads
 * information, scans to JPEG and to PDF, and disconnects, before terminating the manager. Steps
 * are sequenced by noting heard.size() before a call, then polling with await until a matching
 * notification appears at or after that index.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.velralio.pfu.mobile.device.PFUDevice;
import com.velralio.pfu.mobile.device.PFUSSDevice;
import com.velralio.pfu.mobile.device.PFUSSDeviceManager;
import com.velralio.pfu.mobile.device.SSDeviceScanSettings;

import java.io.File;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * The host app's part, under Robolectric, against the stand-in scanner (stubs/scanner):
 * Wi-Fi up on this machine, search, then for each scanner found connect, read its information,
 * scan once to JPEG and once to PDF, disconnect; terminate. Every broadcast is printed with its
 * extras, and every file written.
 *
 * Arguments: the stand-in's broadcast address (e.g. 127.0.0.255), the output folder, and the
 * scanners' password (default 0000).
 */
public class ScanExample {
    /**
     * Prefix shared by every notification action: listen appends a name and ".msg" to it, and
     * onReceive strips both again to get the name it stores in heard.
     */
    private static final String NOTIFY = "com.velralio.pfu.mobile.device.notify.";
    /**
     * The sixteen notification names the receiver registers for; a name missing here is never
     * recorded, so any wait on it runs to its timeout.
     */
    private static final String[] ACTIONS = {"PfuListOfDeviceDidChange", "PfuDeviceDidConnect", "PfuDeviceFailToConnect",
            "PfuDeviceDidDisconnect", "SSDeviceScanStatusDidChange", "SSDeviceInfoDidReceive", "SSDeviceDidScanPage",
            "SSDeviceDidFinishScan", "SSDeviceDidPauseForMultifeed", "SSDeviceDidErrorDuringScan", "SSDeviceDidFinishMakePDF",
            "SSDeviceDidPressScanButton", "SSDeviceDidPressStopButton", "SSDeviceDidPressCancelButton",
            "SSDeviceDidPressEndScanButton", "SSDeviceDidPowerOff"};

    public static void main(String[] args) {
        // Exits with status 2 when the broadcast address or output folder is missing; the password
        // argument is optional.
        if (args.length < 2) {
            System.out.println("usage: ScanExample <stand-in broadcast address> <output folder> [password]");
            System.exit(2);
        }
        // The Robolectric sandbox loads the host anew, so the arguments travel as properties.
        System.setProperty("example.broadcast", args[0]);
        System.setProperty("example.out", args[1]);
        // The password defaults to "0000" when only two arguments are given.
        System.setProperty("example.password", args.length > 2 ? args[2] : "0000");
        // Runs Host's single test; each failure's stack trace is printed, and the exit status is 0
        // on success, 1 otherwise.
        Result result = new JUnitCore().run(Host.class);
        for (Failure f : result.getFailures()) {
            System.out.println("example failed: " + f.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** The host app, run in Robolectric's Android environment. */
    @RunWith(RobolectricTestRunner.class)
    public static class Host {
        /**
         * Short names of received notifications in arrival order; waits compare only entries after
         * a remembered size, so the list is appended to and never cleared.
         */
        private final List<String> heard = new ArrayList<>();

        @Test
        public void run() throws Exception {
            String broadcast = System.getProperty("example.broadcast");
            File out = new File(System.getProperty("example.out"));
            String phone = broadcast.substring(0, broadcast.lastIndexOf('.')) + ".1";
            // Set before the manager is created, so the property is already in place when it is.
            System.setProperty("pfu.broadcast.address", broadcast);
            Context context = wifiUp(RuntimeEnvironment.getApplication(), phone);
            System.out.println("phone Wi-Fi " + phone + ", searching through " + broadcast);

            PFUSSDeviceManager manager = PFUSSDeviceManager.getDeviceManager(PFUSSDeviceManager.PFUDEVICETYPE_SCANSNAP, context);
            // Registered before searchForDevices so notifications sent during the search are
            // recorded.
            listen(context);
            say("searchForDevices", manager.searchForDevices(0).getErrorCode());
            // Waits up to 5 seconds for two list-change notifications; the result is ignored and
            // the run continues either way.
            await(() -> count("PfuListOfDeviceDidChange") >= 2, 5000);
            // A condition that is never true makes await idle the looper for the full 1.5 seconds.
            await(() -> false, 1500); // the last rounds of the search
            List<PFUDevice> found = manager.getDeviceList();
            // A null list ends the run without terminating the manager; an empty list skips both
            // loops and still terminates.
            if (found == null) {
                System.out.println("no scanner found");
                return;
            }
            for (PFUDevice d : found) {
                PFUSSDevice s = (PFUSSDevice) d;
                System.out.println("found: " + s.getDeviceName() + " ip " + s.getIPAddress() + " mac " + s.getMacAddress()
                        + " product '" + s.getProductID().trim() + "' type " + s.getDeviceType());
            }
            for (PFUDevice d : found) {
                // Each scanner's files go under a folder named after it, with jpeg and pdf
                // subfolders created by scan.
                runJobs((PFUSSDevice) d, new File(out, ((PFUSSDevice) d).getDeviceName()));
            }
            say("terminatePFUDeviceManager", manager.terminatePFUDeviceManager().getErrorCode());
            // Idles briefly so notifications posted during termination are still printed.
            await(() -> false, 300);
        }

        /**
         * Sets the password before connecting; each wait uses the size of heard taken just before
         * its call, so notifications from an earlier step or another scanner never satisfy it.
         */
        private void runJobs(PFUSSDevice scanner, File folder) {
            System.out.println("== " + scanner.getDeviceName());
            scanner.setPassword(System.getProperty("example.password"));
            int before = heard.size();
            say("connect", scanner.connect().getErrorCode());
            // Returns without disconnecting when neither outcome arrives within 30 seconds, or
            // when a failure arrived and no connect notification has been recorded since before.
            if (!await(() -> since(before, "PfuDeviceDidConnect", "PfuDeviceFailToConnect"), 30000)
                    || !since(before, "PfuDeviceDidConnect")) {
                return;
            }
            int info = heard.size();
            say("getScannerInfo", scanner.getScannerInfo().getErrorCode());
            // The wait's result is ignored, so both scans run even if the information never
            // arrives.
            await(() -> since(info, "SSDeviceInfoDidReceive"), 30000);

            scan(scanner, new File(folder, "jpeg"), SSDeviceScanSettings.FILE_FORMAT_OPTION_JPEG);
            scan(scanner, new File(folder, "pdf"), SSDeviceScanSettings.FILE_FORMAT_OPTION_PDF);

            int off = heard.size();
            say("disconnect", scanner.disconnect().getErrorCode());
            await(() -> since(off, "PfuDeviceDidDisconnect"), 30000);
        }

        private void scan(PFUSSDevice scanner, File folder, int fileFormat) {
            folder.mkdirs();
            say("beginScanSession", scanner.beginScanSession().getErrorCode());
            SSDeviceScanSettings settings = new SSDeviceScanSettings();
            settings.setFileFormat(fileFormat);
            settings.setColorMode(SSDeviceScanSettings.COLOR_MODE_OPTION_COLOR);
            settings.setScanningSide(SSDeviceScanSettings.SCANNING_SIDE_OPTION_BOTHSURFACES);
            settings.setSaveFolderPath(folder.getAbsolutePath());
            int start = heard.size();
            int code = scanner.scanDocuments(settings).getErrorCode();
            say("scanDocuments " + (fileFormat == SSDeviceScanSettings.FILE_FORMAT_OPTION_PDF ? "PDF" : "JPEG") + " into " + folder, code);
            // Waits only when scanDocuments returned 0; finish, error or a multifeed pause each
            // end the wait, for up to 60 seconds.
            if (code == 0) {
                await(() -> since(start, "SSDeviceDidFinishScan", "SSDeviceDidErrorDuringScan", "SSDeviceDidPauseForMultifeed"), 60000);
            }
            // Taken before endScanSession so the PDF-finished notification it leads to is counted.
            int end = heard.size();
            say("endScanSession", scanner.endScanSession().getErrorCode());
            if (fileFormat == SSDeviceScanSettings.FILE_FORMAT_OPTION_PDF) {
                await(() -> since(end, "SSDeviceDidFinishMakePDF"), 30000);
            }
            // Polls until the scan status equals 4099, for up to 30 seconds; a timeout is ignored
            // and the files are listed anyway.
            await(() -> scanner.getScanStatus().getStatus() == 4099, 30000);
            printFiles(folder);
        }

        /**
         * Prepares the application with mounted external storage, a fixed Android ID, Wi-Fi
         * enabled with the given address as connection info, and no listed networks; the same
         * application is returned as the context.
         */
        private static Context wifiUp(Application app, String ip) throws Exception {
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
            Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "0a1b2c3d4e5f6071");
            WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
            wifi.setWifiEnabled(true);
            WifiInfo info = ShadowWifiInfo.newInstance();
            shadowOf(info).setInetAddress(InetAddress.getByName(ip));
            shadowOf(wifi).setConnectionInfo(info);
            // Robolectric's networks cannot open sockets: with none listed, the web client of the
            // iX2500 connects directly, which on this machine reaches the stand-in
            shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).clearAllNetworks();
            return app;
        }

        private void listen(Context context) {
            IntentFilter filter = new IntentFilter();
            for (String action : ACTIONS) {
                filter.addAction(NOTIFY + action + ".msg");
            }
            LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context c, Intent intent) {
                    // Turns the action back into its short name, e.g. NOTIFY +
                    // "PfuDeviceDidConnect.msg" gives "PfuDeviceDidConnect".
                    String name = intent.getAction().substring(NOTIFY.length()).replace(".msg", "");
                    heard.add(name);
                    StringBuilder line = new StringBuilder("broadcast ").append(name);
                    Bundle extras = intent.getExtras();
                    if (extras != null) {
                        for (String key : extras.keySet()) {
                            // Cuts each key after the last dot found at or before six characters
                            // from its end, so a dot in the last five characters is kept, e.g.
                            // "n.extra.msg" prints as "extra.msg"; a key with no such dot prints
                            // whole.
                            line.append(" ").append(key.substring(key.lastIndexOf('.', key.length() - 6) + 1))
                                    .append("=").append(describe(extras.get(key)));
                        }
                    }
                    System.out.println(line);
                }
            }, filter);
        }

        /** An extra as its public getters give it. */
        private static String describe(Object value) {
            // Null, strings and numbers print as String.valueOf gives them; anything else prints
            // as its simple class name and the results of its public no-argument get and is
            // methods, leaving out those declared by Object, such as getClass.
            if (value == null || value instanceof String || value instanceof Number) {
                return String.valueOf(value);
            }
            StringBuilder sb = new StringBuilder(value.getClass().getSimpleName()).append("{");
            // getMethods returns methods in no fixed order, so the order of printed getters can
            // vary.
            for (Method m : value.getClass().getMethods()) {
                if (m.getParameterCount() == 0 && m.getDeclaringClass() != Object.class
                        && (m.getName().startsWith("get") || m.getName().startsWith("is"))) {
                    try {
                        sb.append(" ").append(m.getName()).append("=").append(m.invoke(value));
                    } catch (ReflectiveOperationException e) {
                        // A getter that fails reflectively prints "?" instead of ending the line.
                        sb.append(" ").append(m.getName()).append("=?");
                    }
                }
            }
            return sb.append(" }").toString();
        }

        private static void printFiles(File folder) {
            // listFiles returns null when the folder is not a readable directory, and then nothing
            // is printed; subfolders are skipped.
            File[] files = folder.listFiles();
            if (files != null) {
                for (File f : files) {
                    if (f.isFile()) {
                        System.out.println("file " + f + " (" + f.length() + " bytes)");
                    }
                }
            }
        }

        private static void say(String call, int code) {
            System.out.println(call + " -> " + code);
        }

        /**
         * Counts every occurrence since the start, unlike since, which looks only from a given
         * index.
         */
        private synchronized int count(String name) {
            int n = 0;
            for (String h : heard) {
                n += h.equals(name) ? 1 : 0;
            }
            return n;
        }

        /**
         * True when any of names appears at index from or later, e.g. with heard ["A","B"],
         * since(1,"A") is false and since(0,"A") is true.
         */
        private boolean since(int from, String... names) {
            for (int i = from; i < heard.size(); i++) {
                for (String n : names) {
                    if (heard.get(i).equals(n)) {
                        return true;
                    }
                }
            }
            return false;
        }

        /**
         * Polls every 20 ms, idling the main looper before each sleep so queued work such as local
         * broadcast delivery runs. Returns true once the condition holds, false on timeout or
         * interruption; a condition already true returns at once without idling.
         */
        private static boolean await(java.util.function.BooleanSupplier condition, long millis) {
            long end = System.currentTimeMillis() + millis;
            while (!condition.getAsBoolean()) {
                if (System.currentTimeMillis() > end) {
                    return false;
                }
                shadowOf(Looper.getMainLooper()).idle();
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    return false;
                }
            }
            return true;
        }
    }
}
