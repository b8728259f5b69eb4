/*
 * Tests the iX2500 connection through PFUSSDevice and the manager against the FakeScanner's web
 * API. It covers connecting with a wrong and a right password, the profile name sent to the
 * scanner, scanner info, button notifications, search while connected, certificate checks on other
 * connections, keep-alive loss and idle disconnect. The nested Rig keeps the fake and the found
 * device in static fields. The first test to call ix2500 starts the fake and runs a unicast
 * search, and later tests in the JVM reuse both, only redoing the host setup. Each test builds its
 * own broadcast listener, and tearDown hands it to release, which also disconnects a device left
 * connected.
 */
package com.velralio.pfu.mobile.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.net.Proxy;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLHandshakeException;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.FakeScanner;

/** The iX2500 connection through the manager, against the stand-in's web API. */
@RunWith(RobolectricTestRunner.class)
public class IrisConnectTest {
    /** The stand-in and the iX2500 the manager found on it, shared by the tests of a class (one JVM). */
    static final class Rig {
        /**
         * Null until the first ix2500 call; this null check is what makes the fake start and the
         * search run only once per JVM.
         */
        static FakeScanner scanner;
        /**
         * The found device, handed to every later test as the same object, so its connection state
         * carries over unless release resets it.
         */
        static PFUSSDevice device;

        static PFUSSDevice ix2500() throws Exception {
            if (scanner == null) {
                scanner = FakeScanner.start("--ix2500", "127.0.1.2", "--socket", "127.0.1.3", "--broadcast", "127.0.1.255");
                host();
                PFUSSDeviceManager manager = PFUSSDeviceManager.getDeviceManager(PFUSSDeviceManager.PFUDEVICETYPE_SCANSNAP, TestHost.context());
                // Registered before the unicast search so its list-changed broadcast cannot be
                // missed.
                TestHost.Broadcasts found = TestHost.Broadcasts.listen("PfuListOfDeviceDidChange");
                assertEquals(0, manager.findDeviceUnicast("127.0.1.2").getErrorCode());
                assertTrue(found.await("PfuListOfDeviceDidChange", 1, 10_000));
                found.stop();
                // If several listed devices had the wanted address the last would win; no match
                // leaves device null and fails the assert below.
                for (PFUDevice d : manager.getDeviceList()) {
                    if ("127.0.1.2".equals(((PFUSSDevice) d).getIPAddress())) {
                        device = (PFUSSDevice) d;
                    }
                }
                assertNotNull(device);
            }
            // Runs on every call, the first one included, because the Wi-Fi and network setup does
            // not survive into the next test's environment.
            host();
            return device;
        }

        /** The phone as each test (a fresh Robolectric environment) must set it up again. */
        private static void host() throws Exception {
            TestHost.wifi(true, "127.0.0.1");
            // no Wi-Fi transport network: the web client then opens plain loopback connections
            ConnectivityManager cm = (ConnectivityManager) TestHost.context().getSystemService(Context.CONNECTIVITY_SERVICE);
            shadowOf(cm).clearAllNetworks();
        }

        /** Connects with the stand-in's password. */
        static PFUSSDevice connected(TestHost.Broadcasts b) throws Exception {
            // Uses the password the fake accepts; connect returning 0 only starts the attempt, and
            // success is the connect broadcast awaited for up to twenty seconds.
            PFUSSDevice d = ix2500();
            d.setPassword("0000");
            assertEquals(0, d.connect().getErrorCode());
            assertTrue(b.await("PfuDeviceDidConnect", 1, 20_000));
            assertEquals(4099, d.getScanStatus().getStatus());
            return d;
        }

        /** Whether the stand-in printed a line containing part after its first from lines. */
        static boolean said(String part, int from, long millis) {
            // Lines before index from are skipped, so callers take the log size just before the
            // action whose output they look for.
            return TestHost.await(() -> scanner.log().stream().skip(from).anyMatch(l -> l.contains(part)), millis);
        }

        /** Counts the web client's own broadcasts (app.aldenix actions) of one short name. */
        static AtomicInteger count(String name) {
            // The receiver is never unregistered, so it keeps counting until the test's
            // environment is discarded.
            AtomicInteger n = new AtomicInteger();
            LocalBroadcastManager.getInstance(TestHost.context()).registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    n.incrementAndGet();
                }
            }, new IntentFilter("com.velralio.pfu.aldenix.notify." + name + ".msg"));
            return n;
        }

        /** Keeps the last of the web client's own broadcasts of one short name. */
        static AtomicReference<Intent> last(String name) {
            AtomicReference<Intent> last = new AtomicReference<>();
            LocalBroadcastManager.getInstance(TestHost.context()).registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    last.set(intent);
                }
            }, new IntentFilter("com.velralio.pfu.aldenix.notify." + name + ".msg"));
            return last;
        }

        /** Writes what a broadcast hands out as Java serialization would, e.g. into a Bundle kept on disk. */
        static void serialize(Object o) throws IOException {
            // Throws NotSerializableException, an IOException, if any object in the graph cannot
            // be serialized; the written bytes are discarded.
            new ObjectOutputStream(new ByteArrayOutputStream()).writeObject(o);
        }

        /** Whether the library still has steps of an endScanSession queued (its function 4). */
        private static boolean ending(PFUSSDevice d) {
            try {
                Field pending = PFUSSDevice.class.getDeclaredField("pendingActions");
                pending.setAccessible(true);
                // Depends on the private field name pendingActions and on its keys being strings
                // such as "4".
                return ((Map<?, ?>) pending.get(d)).containsKey("4");
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        }

        static void release(TestHost.Broadcasts b) {
            // Only a device left at 4099, the scan status connected checks for, is disconnected;
            // in other states release just stops the listener.
            if (device != null && device.getConnectionStatus().getStatus() == 4099) {
                // a disconnect sent while the session's end is still in flight interleaves with
                // it, and the end's queue is then never removed: let the end finish first
                TestHost.await(() -> !ending(device), 10_000);
                // The disconnect result is ignored; the wait below limits teardown to ten seconds
                // either way.
                device.disconnect();
                TestHost.await(() -> device.getConnectionStatus().getStatus() == 4097, 10_000);
            }
            b.stop();
        }
    }

    /**
     * Built for each test instance, so every test counts these broadcasts from zero.
     */
    private final TestHost.Broadcasts b = TestHost.Broadcasts.listen("PfuDeviceDidConnect", "PfuDeviceFailToConnect",
            "PfuDeviceDidDisconnect", "SSDeviceInfoDidReceive", "SSDeviceDidPressScanButton", "PfuListOfDeviceDidChange");

    @After
    public void tearDown() {
        Rig.release(b);
    }

    @Test
    public void connectShowsTheNamedProfileThenDisconnectEndsTheSession() throws Exception {
        PFUSSDevice d = Rig.ix2500();
        // Stored before connecting, so the profile the connect sends to the scanner carries them.
        PFUSSDevice.setScanSettingName(TestHost.context(), "Desk phone");
        PFUSSDevice.setScanSettingDescription(TestHost.context(), "Scans go to the desk phone");
        // A password other than the one connected uses: connect still returns 0, the failure
        // arrives as a broadcast, and the scan status stays 4097.
        d.setPassword("9999");
        assertEquals(0, d.connect().getErrorCode());
        assertTrue(b.await("PfuDeviceFailToConnect", 1, 20_000));
        assertEquals(4097, d.getScanStatus().getStatus());

        Rig.connected(b);
        String profiles = Rig.scanner.iris.profilesJson;
        assertTrue(profiles, profiles.contains("\"prof_name\":\"Desk phone\"") && profiles.contains("\"prof_desc\":\"Scans go to the desk phone\""));

        // Log size before disconnect, so only a session delete logged afterwards counts.
        int seen = Rig.scanner.log().size();
        assertEquals(0, d.disconnect().getErrorCode());
        assertTrue(b.await("PfuDeviceDidDisconnect", 1, 20_000));
        assertTrue(Rig.said("session/ delete -> 200", seen, 5_000));
        assertEquals(4097, d.getScanStatus().getStatus());
    }

    @Test
    public void scannerInfoCarriesWhatTheScannerReported() throws Exception {
        PFUSSDevice d = Rig.ix2500();
        // Set on the fake before connecting, so the info read after connect carries these values.
        Rig.scanner.command("set totalCount 4321");
        Rig.scanner.command("set brakeRollerCount 765");
        Rig.scanner.command("set firmwareVersion 2.3.4");
        Rig.scanner.command("set batterySaveMode 2");
        Rig.scanner.command("set signalLevel 3");
        // Registered before connecting, so the web client's own info broadcast is caught whenever
        // it comes.
        AtomicReference<Intent> read = Rig.last("GetDeviceInfoSuccess");
        Rig.connected(b);
        assertEquals(0, d.getScannerInfo().getErrorCode());
        assertTrue(b.await("SSDeviceInfoDidReceive", 1, 20_000));
        ScannerDeviceInfo info = (ScannerDeviceInfo) b.last("SSDeviceInfoDidReceive")
                .getSerializableExtra("com.velralio.pfu.mobile.device.notify.SSDeviceInfo.data");
        // The five values are joined into one string so a mismatch shows all of them at once;
        // battery level and Wi-Fi strength come from the fake's batterySaveMode and signalLevel.
        assertEquals("4321 765 2.3.4 2 3", info.getTotalScanPageCount() + " " + info.getRollerCount() + " "
                + info.getFirmware() + " " + info.getBatteryLevel() + " " + info.getWIFIStrength());
        // what the web client read can be passed on as a serializable extra
        Rig.serialize(read.get().getSerializableExtra("com.velralio.pfu.aldenix.notify.GetDeviceInfoSuccess.data"));
    }

    @Test
    public void scannerNotificationReachesTheApp() throws Exception {
        Rig.connected(b);
        // the listener binds its port on a thread of its own: send again (past the 2 s
        // debounce) until it is there
        for (int i = 0; i < 4 && b.count("SSDeviceDidPressScanButton") == 0; i++) {
            Rig.scanner.command("notify 1");
            b.await("SSDeviceDidPressScanButton", 1, 2_500);
        }
        assertEquals(1, b.count("SSDeviceDidPressScanButton"));
    }

    @Test
    public void searchWhileConnectedListsTheConnectedScanner() throws Exception {
        PFUSSDevice d = Rig.connected(b);
        PFUSSDeviceManager manager = PFUSSDeviceManager.getInstance();
        // Earlier searches already sent list-changed broadcasts, so the wait below is for one more
        // than this count.
        int lists = b.count("PfuListOfDeviceDidChange");
        // Retried for up to five seconds until the search is accepted rather than refused.
        assertTrue(TestHost.await(() -> manager.findDeviceUnicast("127.0.1.2").getErrorCode() == 0, 5_000));
        assertTrue(b.await("PfuListOfDeviceDidChange", lists + 1, 10_000));
        assertEquals(1, manager.getDeviceList().size());
        // The search must hand back the device object already connected, not a new entry for the
        // same scanner.
        assertSame(d, manager.getDeviceList().get(0));
    }

    /** The web client's lax certificate and host checks stay on its own connections. */
    @Test
    public void otherHttpsConnectionsOfTheAppKeepTheirChecks() throws Exception {
        Rig.connected(b);
        // The process-wide default verifier must not be one from the web client's package after
        // connecting.
        assertFalse(HttpsURLConnection.getDefaultHostnameVerifier().getClass().getName().startsWith("app.aldenix"));
        HttpsURLConnection other = (HttpsURLConnection) new URL("https://127.0.1.2/api/v2/session/").openConnection(Proxy.NO_PROXY);
        // Host names are waved through here, so only the certificate check can fail the handshake.
        other.setHostnameVerifier((host, session) -> true);
        try {
            other.getResponseCode();
            fail("the stand-in's self-signed certificate was trusted");
        } catch (SSLHandshakeException expected) {
            // the platform's trust check refused it
        } finally {
            other.disconnect();
        }
    }

    /** Keep-alive failures drop the scanner only when four come in a row. */
    @Test
    public void scannerThatStopsAnsweringIsDropped() throws Exception {
        // A short keep-alive period makes failures pile up within the waits; the field is static
        // and is set back in finally so later tests are unaffected.
        IrisDeviceController.keepAliveMillis = 300;
        AtomicInteger failed = Rig.count("PostKeepAliveFailure");
        AtomicInteger answered = Rig.count("PostKeepAliveSuccess");
        PFUSSDevice d = Rig.connected(b);
        try {
            Rig.scanner.command("off ix2500");
            assertTrue(TestHost.await(() -> failed.get() >= 3, 10_000));
            // A success between the two runs of failures must reset the count, otherwise the
            // second run would make the total pass four and drop the scanner early.
            Rig.scanner.command("on ix2500");
            int answeredBefore = answered.get();
            assertTrue(TestHost.await(() -> answered.get() > answeredBefore, 10_000));
            Rig.scanner.command("off ix2500");
            int before = failed.get();
            assertTrue(TestHost.await(() -> failed.get() >= before + 3, 10_000));
            // Three failures after the reset must not yet have dropped the scanner; only the one
            // after them may.
            assertEquals(0, b.count("PfuDeviceDidDisconnect"));
            assertTrue(b.await("PfuDeviceDidDisconnect", 1, 10_000));
            assertEquals(4097, d.getConnectionStatus().getStatus());
        } finally {
            Rig.scanner.command("on ix2500");
            IrisDeviceController.keepAliveMillis = 30_000;
        }
    }

    @Test
    public void idleConnectionIsDisconnected() throws Exception {
        // A one second idle limit; it is static like keepAliveMillis and is set back to ten
        // minutes in finally.
        IrisDeviceController.autoDisconnectMillis = 1_000;
        try {
            PFUSSDevice d = Rig.connected(b);
            // Log size taken right after connect, so the session delete seen later comes from the
            // idle disconnect.
            int seen = Rig.scanner.log().size();
            assertTrue(b.await("PfuDeviceDidDisconnect", 1, 10_000));
            assertTrue(Rig.said("session/ delete -> 200", seen, 5_000));
            assertEquals(4097, d.getConnectionStatus().getStatus());
        } finally {
            IrisDeviceController.autoDisconnectMillis = 10 * 60_000L;
        }
    }
}
