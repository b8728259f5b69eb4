/*
 * Checks connecting over the socket path through PFUSSDeviceManager against a FakeScanner started
 * with socket, broadcast and password options. The static helpers standIn, find, connect and close
 * are also used by SocketScanTest. Each test starts with open(), which starts the fake, begins
 * listening and finds the device. tearDown stops listening, ends the manager and stops the fake.
 * Results are checked through the order of scan-status broadcasts, the manager's connected device
 * and the log lines the fake scanner reports through scanner.await.
 */
package com.velralio.pfu.mobile.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.FakeScanner;
import standin.SocketScanner;

/** The socket path's connection through the manager, against the stand-in's iX1600. */
@RunWith(RobolectricTestRunner.class)
public class SocketConnectionTest {
    /**
     * The fake's socket address, which is also the unicast discovery target in find().
     */
    static final String SCANNER = "127.0.2.3";
    static final String PASSWORD = "s3cret";
    /**
     * The broadcasts every test here listens for; statuses() reads the scan-status changes out of
     * them.
     */
    static final String[] HEARD = {"PfuDeviceDidConnect", "PfuDeviceFailToConnect", "PfuDeviceDidDisconnect",
            "SSDeviceInfoDidReceive", "SSDeviceScanStatusDidChange"};

    private FakeScanner scanner;
    private PFUSSDevice device;
    private TestHost.Broadcasts heard;

    /** A stand-in on this class's own loopback addresses, with the password and the options. */
    static FakeScanner standIn(String... options) {
        // The fixed options come first and extra options are appended after them, so a test can
        // repeat one, as the non-ASCII password test does with --password.
        List<String> args = new ArrayList<>(Arrays.asList("--ix2500", "127.0.2.2", "--socket", SCANNER,
                "--broadcast", "127.0.2.255", "--password", PASSWORD));
        args.addAll(Arrays.asList(options));
        return FakeScanner.start(args.toArray(new String[0]));
    }

    /** The socket-path scanner as the manager finds it. */
    static PFUSSDevice find() throws Exception {
        // Wi-Fi is reported as up with a local address before the manager is created.
        TestHost.wifi(true, "127.0.0.1");
        PFUSSDeviceManager manager = PFUSSDeviceManager.getDeviceManager(PFUSSDeviceManager.PFUDEVICETYPE_SCANSNAP, TestHost.context());
        // Discovery is retried until it returns 0, for up to 5 s, and then the device list is
        // awaited for up to 10 s; the first entry is taken, so only the one fake is expected
        // there.
        assertTrue(TestHost.await(() -> manager.findDeviceUnicast(SCANNER).getErrorCode() == 0, 5000));
        assertTrue(TestHost.await(() -> manager.getDeviceList() != null, 10_000));
        return (PFUSSDevice) manager.getDeviceList().get(0);
    }

    static void connect(PFUSSDevice device, TestHost.Broadcasts heard) {
        // The password must be set before connect; connect returns 0 at once and the actual
        // outcome comes later as a broadcast.
        device.setPassword(PASSWORD);
        assertEquals(0, device.connect().getErrorCode());
        assertTrue(heard.await("PfuDeviceDidConnect", 1, 10_000));
    }

    /** Ends the manager (which disconnects) and the stand-in. */
    static void close(PFUSSDevice device, FakeScanner scanner) {
        // The fake is stopped only after the device reaches connection status 4097 (or 10 s pass),
        // so it still answers while the manager disconnects.
        PFUSSDeviceManager.getInstance().terminatePFUDeviceManager();
        if (device != null) {
            TestHost.await(() -> device.getConnectionStatus().getStatus() == 4097, 10_000);
        }
        scanner.stop();
    }

    private void open(String... options) throws Exception {
        scanner = standIn(options);
        heard = TestHost.Broadcasts.listen(HEARD);
        device = find();
    }

    @After
    public void tearDown() {
        // Listening stops before the disconnect, so the disconnect broadcasts do not reach a
        // receiver the test no longer reads.
        heard.stop();
        close(device, scanner);
    }

    private List<Integer> statuses() {
        List<Integer> out = new ArrayList<>();
        // The statuses are kept in arrival order, which is what the sequence comparisons below
        // depend on.
        for (Intent i : heard.received) {
            if (i.getAction().endsWith("SSDeviceScanStatusDidChange.msg")) {
                out.add(((SSDeviceScanStatus) i.getSerializableExtra(
                        SSNotification.EXTRA_DATA_SS_DEVICE_SCAN_STATUS_DID_CHANGE)).getStatus());
            }
        }
        return out;
    }

    @Test
    public void connectWithThePasswordConnectsAndKeepsAlive() throws Exception {
        open();
        connect(device, heard);
        // A successful connect produces exactly two status broadcasts, 4100 and then 4099.
        assertEquals(Arrays.asList(4100, 4099), statuses());
        assertEquals(4099, device.getConnectionStatus().getStatus());
        assertSame(device, PFUSSDeviceManager.getInstance().getConnectedDevice());
        assertNotNull(scanner.await("discovery: keep-alive from", 5000));
    }

    @Test
    public void connectFailuresTellTheCause() throws Exception {
        open();
        device.setPassword("wrong");
        // A wrong password is not refused by connect itself; it returns 0 and the failure arrives
        // as a broadcast.
        assertEquals(0, device.connect().getErrorCode());
        assertTrue(heard.await("PfuDeviceFailToConnect", 1, 10_000));
        assertEquals(SSDeviceConnectionError.WRONG_PASSWORD, failure(heard.last("PfuDeviceFailToConnect")));
        // A failed connect goes from 4100 to 4097, with no 4099 in between.
        assertEquals(Arrays.asList(4100, 4097), statuses());
        assertNull(PFUSSDeviceManager.getInstance().getConnectedDevice());

        scanner.command("off socket"); // answers nothing: a network failure
        device.setPassword(PASSWORD);
        assertEquals(0, device.connect().getErrorCode());
        // The count is 2 because the wrong-password failure has already been counted; the timeout
        // is longer because a silent socket only fails when waiting for it runs out.
        assertTrue(heard.await("PfuDeviceFailToConnect", 2, 20_000));
        assertEquals(SSDeviceConnectionError.BAD_NETWORK_CONNECTION, failure(heard.last("PfuDeviceFailToConnect")));
        assertEquals(0, heard.count("PfuDeviceDidConnect"));
        assertEquals(4097, device.getConnectionStatus().getStatus());
    }

    @Test
    public void connectWithALongNonAsciiPasswordConnects() throws Exception {
        // Ten characters, all outside ASCII.
        String password = "パスワードパスワード";
        open("--password", password);
        device.setPassword(password);
        assertEquals(0, device.connect().getErrorCode());
        assertTrue(heard.await("PfuDeviceDidConnect", 1, 10_000));
    }

    private static int failure(Intent i) {
        // This key is written out in full, unlike the SSNotification constants used elsewhere.
        return ((SSDeviceConnectionError) i.getSerializableExtra(
                "com.velralio.pfu.mobile.device.notify.PfuDeviceFailToConnect.data")).getErrorCode();
    }

    @Test
    public void scannerInfoArrives() throws Exception {
        open();
        connect(device, heard);
        // getScannerInfo returns 0 first and the values arrive later; each is compared with the
        // constant SocketScanner serves.
        assertEquals(0, device.getScannerInfo().getErrorCode());
        assertTrue(heard.await("SSDeviceInfoDidReceive", 1, 10_000));
        ScannerDeviceInfo info = (ScannerDeviceInfo) heard.last("SSDeviceInfoDidReceive")
                .getSerializableExtra(SSNotification.EXTRA_DATA_SS_DEVICE_INFO);
        assertEquals(SocketScanner.TOTAL_PAGES, info.getTotalScanPageCount());
        assertEquals(SocketScanner.ROLLER_COUNT, info.getRollerCount());
        assertEquals(SocketScanner.WIFI_STRENGTH, info.getWIFIStrength());
        assertEquals(SocketScanner.FIRMWARE, info.getFirmware());
        assertEquals(SocketScanner.BATTERY_LEVEL, info.getBatteryLevel());
    }

    @Test
    public void disconnectReleasesTheScanner() throws Exception {
        open();
        connect(device, heard);
        assertEquals(0, device.disconnect().getErrorCode());
        assertTrue(heard.await("PfuDeviceDidDisconnect", 1, 10_000));
        // A disconnect adds 4098 and then 4097 to the two statuses from the connect.
        assertEquals(Arrays.asList(4100, 4099, 4098, 4097), statuses());
        assertNull(PFUSSDeviceManager.getInstance().getConnectedDevice());
        // A timeout of 0 expects the release line to be in the fake's log already once the
        // disconnect broadcast has arrived.
        assertNotNull(scanner.await("socket: released by", 0));
        // released: the scanner can be reserved again
        assertEquals(0, device.connect().getErrorCode());
        // The count is 2 because the first connect is still counted.
        assertTrue(heard.await("PfuDeviceDidConnect", 2, 10_000));
    }

    @Test
    public void scannerThatStopsAnsweringIsDropped() throws Exception {
        open();
        connect(device, heard);
        scanner.command("off socket");
        // the UDP keep-alive gives up after a silent burst (about 26 s, after the burst running)
        assertTrue(heard.await("PfuDeviceDidDisconnect", 1, 70_000));
        assertEquals(4097, device.getConnectionStatus().getStatus());
        assertNull(PFUSSDeviceManager.getInstance().getConnectedDevice());
    }
}
