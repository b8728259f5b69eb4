/*
 * Runs scanner discovery end to end against a FakeScanner serving two models, the iX2500 and the
 * socket model, each on its own loopback address with a shared broadcast address. Setup fakes
 * Wi-Fi, sets the broadcast property, obtains the manager and listens for the list-changed
 * broadcast. The tests cover broadcast search, unicast search, searches that are refused, and what
 * terminate tears down. Private helpers reach into the manager's finder by reflection to learn
 * whether a search is still running and whether its socket is closed.
 */
package com.velralio.pfu.mobile.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.DatagramSocket;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.FakeScanner;

/** Discovery: the manager finds the stand-in's scanners by broadcast and by address. */
@RunWith(RobolectricTestRunner.class)
public class DiscoveryTest {
    private FakeScanner scanner;
    private PFUSSDeviceManager manager;
    private TestHost.Broadcasts heard;

    @Before
    public void setUp() throws Exception {
        // The host address set next and both model addresses fall under the same broadcast
        // address, so one broadcast search can reach both models.
        scanner = FakeScanner.start("--ix2500", "127.0.3.2", "--socket", "127.0.3.3", "--broadcast", "127.0.3.255");
        TestHost.wifi(true, "127.0.3.1");
        System.setProperty("pfu.broadcast.address", "127.0.3.255");
        manager = PFUSSDeviceManager.getDeviceManager(PFUSSDeviceManager.PFUDEVICETYPE_SCANSNAP, TestHost.context());
        // The listener is registered before any search runs, so no list-changed broadcast is
        // missed.
        heard = TestHost.Broadcasts.listen("PfuListOfDeviceDidChange");
    }

    @After
    public void tearDown() {
        // A search left running by a test ends before the manager and the fake stop; the wait's
        // result is not checked, so teardown goes on after five seconds in any case.
        TestHost.await(() -> !isFinding(), 5000);
        heard.stop();
        manager.terminatePFUDeviceManager();
        scanner.stop();
    }

    /**
     * Returns the listed device whose IP address equals ip, or null when none matches; every entry
     * is cast to PFUSSDevice, so another PFUDevice kind in the list would throw
     * ClassCastException.
     */
    private PFUSSDevice find(List<PFUDevice> list, String ip) {
        for (PFUDevice d : list) {
            if (((PFUSSDevice) d).getIPAddress().equals(ip)) {
                return (PFUSSDevice) d;
            }
        }
        return null;
    }

    @Test
    public void searchListsBothScannersWithTheirIdentity() {
        // Error code 0 only means the search started; results come asynchronously, hence the waits
        // that follow.
        assertEquals(0, manager.searchForDevices(0).getErrorCode());
        assertTrue(TestHost.await(() -> manager.getDeviceList() != null && manager.getDeviceList().size() == 2, 10000));
        assertTrue(heard.await("PfuListOfDeviceDidChange", 2, 10000));
        for (FakeScanner.Model model : new FakeScanner.Model[] {scanner.ix, scanner.sock}) {
            PFUSSDevice device = find(manager.getDeviceList(), model.ip);
            assertNotNull(model.ip + " in " + describe(manager.getDeviceList()), device);
            assertEquals(model.hostName, device.getDeviceName());
            assertEquals(model.macString(), device.getMacAddress());
            // The reported product ID may carry padding, hence the trim, and must equal the
            // model's product name in lower case.
            assertEquals(model.product.toLowerCase(), device.getProductID().trim());
            assertEquals(PFUSSDeviceManager.PFUDEVICETYPE_SCANSNAP, device.getDeviceType());
            // A device that has just been found carries connection status 4097, the same value the
            // reconnect test waits for after terminate.
            assertEquals(4097, device.getConnectionStatus().getStatus());
        }
    }

    @Test
    public void unicastListsOnlyTheScannerAsked() {
        assertEquals(0, manager.findDeviceUnicast("127.0.3.3").getErrorCode());
        assertTrue(heard.await("PfuListOfDeviceDidChange", 1, 10000));
        // The list is final only once the search has ended; checking its size earlier could miss a
        // late answer.
        TestHost.await(() -> !isFinding(), 5000);
        List<PFUDevice> list = manager.getDeviceList();
        assertEquals(1, list.size());
        assertEquals(scanner.sock.hostName, ((PFUSSDevice) list.get(0)).getDeviceName());
    }

    @Test
    public void searchesAreRefusedWhenTheyCannotRun() throws Exception {
        // An address with three parts is refused as a parameter error before any search starts.
        assertEquals(SSDeviceError.SSDEVICEERR_PARAMERR, manager.findDeviceUnicast("127.0.0").getErrorCode());
        assertEquals(0, manager.searchForDevices(0).getErrorCode());
        // A second search while the first is still running is refused with a sequence error rather
        // than queued.
        assertEquals(SSDeviceError.SSDEVICEERR_SEQUENCE_ERR, manager.searchForDevices(0).getErrorCode());
        assertTrue(TestHost.await(() -> !isFinding(), 10000));
        // Wi-Fi is switched off only after the search has ended, so both of the failures that
        // follow come from the missing network, not from a running search.
        TestHost.wifi(false, "127.0.3.1");
        assertEquals(SSDeviceError.SSDEVICEERR_SEARCH_DEVICE_FAIL, manager.searchForDevices(0).getErrorCode());
        assertEquals(SSDeviceError.SSDEVICEERR_SEARCH_DEVICE_FAIL, manager.findDeviceUnicast("127.0.3.3").getErrorCode());
    }

    @Test
    public void terminateForgetsTheScannersAndStopsReceiving() throws Exception {
        assertEquals(0, manager.findDeviceUnicast("127.0.3.2").getErrorCode());
        assertTrue(heard.await("PfuListOfDeviceDidChange", 1, 10000));
        TestHost.await(() -> !isFinding(), 5000);
        assertEquals(0, manager.terminatePFUDeviceManager().getErrorCode());
        // After terminate the device list is null, not empty.
        assertNull(manager.getDeviceList());
        // the receive socket is closed
        assertTrue(((DatagramSocket) field(finder(), "socket")).isClosed());
    }

    @Test
    public void managerObtainedAgainAfterTerminateListensAgain() throws Exception {
        assertEquals(0, manager.findDeviceUnicast("127.0.3.3").getErrorCode());
        assertTrue(heard.await("PfuListOfDeviceDidChange", 1, 10000));
        TestHost.await(() -> !isFinding(), 5000);
        // The device object is kept so it can be used again through the manager obtained after
        // terminate.
        PFUSSDevice device = (PFUSSDevice) manager.getDeviceList().get(0);
        assertEquals(0, manager.terminatePFUDeviceManager().getErrorCode());
        manager = PFUSSDeviceManager.getDeviceManager(PFUSSDeviceManager.PFUDEVICETYPE_SCANSNAP, TestHost.context());
        // the scanner found before is connected again; its keep-alive goes out on the receive socket
        TestHost.Broadcasts connected = TestHost.Broadcasts.listen("PfuDeviceDidConnect");
        device.setPassword(scanner.password);
        assertEquals(0, device.connect().getErrorCode());
        assertTrue(connected.await("PfuDeviceDidConnect", 1, 10000));
        connected.stop();
        assertNotNull(scanner.await("discovery: keep-alive from", 5000));
        manager.terminatePFUDeviceManager();
        // Waits up to ten seconds for the device to return to status 4097 after terminate; the
        // result is not asserted.
        TestHost.await(() -> device.getConnectionStatus().getStatus() == 4097, 10000);
    }

    /**
     * Builds a name/IP/MAC entry for each device, used only in the failure message of the search
     * test.
     */
    private String describe(List<PFUDevice> list) {
        StringBuilder sb = new StringBuilder();
        for (PFUDevice d : list) {
            PFUSSDevice s = (PFUSSDevice) d;
            sb.append(s.getDeviceName()).append('/').append(s.getIPAddress()).append('/').append(s.getMacAddress()).append(' ');
        }
        return sb.toString();
    }

    private DeviceFinder finder() {
        return (DeviceFinder) field(manager, "deviceFinder");
    }

    private boolean isFinding() {
        return finder().finding;
    }

    /**
     * Only fields declared on the owner's own class are found, not inherited ones; any reflection
     * failure becomes an AssertionError so the test fails.
     */
    private static Object field(Object owner, String name) {
        try {
            java.lang.reflect.Field f = owner.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
