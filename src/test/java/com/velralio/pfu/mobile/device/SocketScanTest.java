/*
 * Checks scanning on the socket path, from a device connected through the helpers in
 * SocketConnectionTest. open() starts the fake scanner with the given options, connects, begins a
 * session and creates a fresh output folder. Tests then scan, await broadcasts by count and check
 * the files saved, the page info, the scan status and the log lines the fake scanner reports.
 * tearDown ends the session, stops listening and closes the manager and the fake. The last test
 * runs without a scanner, so tearDown skips it.
 */
package com.velralio.pfu.mobile.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.FakeScanner;

/** Scanning on the socket path, from a connected device and the stand-in's iX1600. */
@RunWith(RobolectricTestRunner.class)
public class SocketScanTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private FakeScanner scanner;
    private PFUSSDevice device;
    private TestHost.Broadcasts heard;
    private File folder;

    /** A stand-in with the options, its scanner connected and a scan session begun. */
    private void open(String... options) throws Exception {
        // Extra options such as --sheets, --multifeed or --jam set the fake's paper before it
        // starts.
        scanner = SocketConnectionTest.standIn(options);
        heard = TestHost.Broadcasts.listen("PfuDeviceDidConnect", "SSDeviceDidScanPage", "SSDeviceDidFinishScan",
                "SSDeviceDidPauseForMultifeed", "SSDeviceDidErrorDuringScan", "SSDeviceDidFinishMakePDF");
        device = SocketConnectionTest.find();
        SocketConnectionTest.connect(device, heard);
        assertEquals(0, device.beginScanSession().getErrorCode());
        // The folder is created after the session begins; settings() reads it, so open() must run
        // before any scan settings are built.
        folder = tmp.newFolder("scans");
    }

    @After
    public void tearDown() {
        // The last test never calls open(), so there is nothing to end or stop.
        if (scanner == null) {
            return;
        }
        if (device != null) {
            // The session is ended before listening stops, so any PDF build and the disconnect
            // happen after the test's checks.
            device.endScanSession();
        }
        heard.stop();
        SocketConnectionTest.close(device, scanner);
    }

    private SSDeviceScanSettings settings(int fileFormat, int side) {
        SSDeviceScanSettings s = new SSDeviceScanSettings();
        s.setFileFormat(fileFormat);
        s.setScanningSide(side);
        s.setSaveFolderPath(folder.getPath());
        return s;
    }

    private SSDeviceScanSettings jpegOneSided() {
        return settings(SSDeviceScanSettings.FILE_FORMAT_OPTION_JPEG, SSDeviceScanSettings.SCANNING_SIDE_OPTION_ONESURFACE);
    }

    /**
     * Lists only names with the suffix in this test's own scans folder.
     */
    private String[] files(String suffix) {
        return folder.list((dir, name) -> name.endsWith(suffix));
    }

    private int pages() {
        return heard.count("SSDeviceDidScanPage");
    }

    private SSDevicePageInfo lastPage() {
        return (SSDevicePageInfo) heard.last("SSDeviceDidScanPage")
                .getSerializableExtra(SSNotification.EXTRA_DATA_SS_DEVICE_DID_SCAN_PAGE);
    }

    private int status() {
        return device.getScanStatus().getStatus();
    }

    @Test
    public void threeSheetsOneSidedToJpeg() throws Exception {
        open();
        SSDeviceScanSettings s = jpegOneSided();
        // Brightness 2 and continuous feed show up as a density and a feed slot in the fake's scan
        // log line checked at the end.
        s.setBrightness(2);
        s.setFeedMode(SSDeviceScanSettings.FEED_MODE_CONTINUE_ON);
        assertEquals(0, device.scanDocuments(s).getErrorCode());
        assertTrue(heard.await("SSDeviceDidFinishScan", 1, 10_000));
        assertEquals(3, pages());
        assertEquals(3, files(".jpg").length);
        SSDevicePageInfo last = lastPage();
        // Page numbers start at 1, so the third sheet is page 3; the back path stays null for
        // one-sided scans.
        assertEquals(3, last.getPageNumber());
        assertNotNull(ImageIO.read(new File(last.getFilePathFront())));
        assertNull(last.getFilePathBack());
        assertEquals(4099, status());
        // brightness 2 is density 8 and the feed mode has its own slot
        assertNotNull(scanner.await("socket: scan, side 1 colour 0 quality 0 paper 0 compression 3 brightness 8 feed 1", 0));
    }

    @Test
    public void secondScanInTheSessionScansAgainWithTheEarlierSettings() throws Exception {
        open();
        SSDeviceScanSettings s = jpegOneSided();
        s.setFeedMode(SSDeviceScanSettings.FEED_MODE_CONTINUE_ON);
        assertEquals(0, device.scanDocuments(s).getErrorCode());
        assertTrue(heard.await("SSDeviceDidFinishScan", 1, 10_000));
        // nothing set: every setting stays as the first scan left it
        assertEquals(0, device.scanDocuments(new SSDeviceScanSettings()).getErrorCode());
        assertTrue(heard.await("SSDeviceDidFinishScan", 2, 10_000));
        // Page broadcasts, files and page numbers all continue across both scans, giving 6 and not
        // 3.
        assertEquals(6, pages());
        assertEquals(6, files(".jpg").length);
        assertEquals(6, lastPage().getPageNumber());
        // The line the fake logs for the second scan still has feed 1, the value set only for the
        // first scan.
        assertTrue(scanner.await("keep 1", 0).contains(" feed 1 "));
        // the iX1600 keeps scanning: the second scan ends waiting for paper
        assertEquals(SSDeviceScanStatus.DEVICE_STATUS_PAUSED_FOR_WAITINGSCAN, status());
    }

    @Test
    public void twoSheetsBothSidesToOnePdf() throws Exception {
        // Two sheets scanned on both sides give four pages in one PDF.
        open("--sheets", "2");
        assertEquals(0, device.scanDocuments(settings(SSDeviceScanSettings.FILE_FORMAT_OPTION_PDF,
                SSDeviceScanSettings.SCANNING_SIDE_OPTION_BOTHSURFACES)).getErrorCode());
        assertTrue(heard.await("SSDeviceDidFinishScan", 1, 10_000));
        assertEquals(2, pages());
        assertNotNull(lastPage().getFilePathBack());
        // The PDF is built at session end, and the page images used for it are not left as JPEGs
        // in the folder.
        assertEquals(0, device.endScanSession().getErrorCode());
        assertTrue(heard.await("SSDeviceDidFinishMakePDF", 1, 10_000));
        String path = heard.last("SSDeviceDidFinishMakePDF")
                .getStringExtra(SSNotification.EXTRA_DATA_SS_DEVICE_DID_FINISH_MAKE_PDF);
        assertEquals(1, files(".pdf").length);
        assertEquals(new File(folder, files(".pdf")[0]).getPath(), path);
        assertEquals(0, files(".jpg").length);
        String text = new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.ISO_8859_1);
        // The \b keeps /Type /Pages from being counted, so only the four page objects match.
        Matcher page = Pattern.compile("/Type\\s*/Page\\b").matcher(text);
        int n = 0;
        while (page.find()) {
            n++;
        }
        assertEquals(4, n);
    }

    @Test
    public void multifeedPausesAndTheRemovedPageIsDropped() throws Exception {
        // The multifeed is on sheet 2, so the scan pauses after one page has been saved.
        open("--multifeed", "2");
        assertEquals(0, device.scanDocuments(jpegOneSided()).getErrorCode());
        assertTrue(heard.await("SSDeviceDidPauseForMultifeed", 1, 10_000));
        assertEquals(SSDeviceScanStatus.DEVICE_STATUS_PAUSED_FOR_MULTIFEED, status());
        assertEquals(1, pages());
        assertEquals(0, device.removeMultifeedDetectedPage().getErrorCode());
        // Scanning again after the removal continues with sheet 3, so two pages are saved in all,
        // and the fake never logs page 2.
        assertEquals(0, device.scanDocuments(jpegOneSided()).getErrorCode());
        assertTrue(heard.await("SSDeviceDidFinishScan", 1, 10_000));
        assertEquals(2, pages());
        assertEquals(2, files(".jpg").length);
        assertNull(scanner.await("socket: page 2", 0));
        assertNotNull(scanner.await("socket: page 3", 0));
    }

    @Test
    public void cancelStopsARunningScan() throws Exception {
        // With 20 sheets a cancel after the first page stops the scan well short of the end.
        open("--sheets", "20");
        assertEquals(0, device.scanDocuments(jpegOneSided()).getErrorCode());
        assertTrue(heard.await("SSDeviceDidScanPage", 1, 10_000));
        assertEquals(0, device.cancelScan().getErrorCode());
        assertTrue(heard.await("SSDeviceDidFinishScan", 1, 10_000));
        int pages = pages();
        // The condition never holds, so this simply waits 1 s to show that no further page arrives
        // after the finish.
        TestHost.await(() -> false, 1000);
        assertEquals(pages, pages());
        assertTrue(pages < 5);
        assertEquals(4099, status());
    }

    @Test
    public void jamEndsTheScanWithError1() throws Exception {
        // A jam on sheet 2 lets one page through, then the scan pauses for the error and never
        // sends a finish broadcast.
        open("--jam", "2");
        assertEquals(0, device.scanDocuments(jpegOneSided()).getErrorCode());
        assertTrue(heard.await("SSDeviceDidErrorDuringScan", 1, 10_000));
        SSDeviceScanningError error = (SSDeviceScanningError) heard.last("SSDeviceDidErrorDuringScan")
                .getSerializableExtra(SSNotification.EXTRA_DATA_SS_DEVICE_DID_ERROR_DURING_SCAN);
        assertEquals(SSDeviceScanningError.ERR_PAPER_JAM, error.getErrorCode());
        assertEquals(SSDeviceScanStatus.DEVICE_STATUS_PAUSED_FOR_ERROR, status());
        assertEquals(1, pages());
        assertEquals(0, heard.count("SSDeviceDidFinishScan"));
    }

    @Test
    public void jpegInBlackAndWhiteIsRefusedBeforeTheScanner() throws Exception {
        open();
        SSDeviceScanSettings s = jpegOneSided();
        s.setColorMode(SSDeviceScanSettings.COLOR_MODE_OPTION_BW);
        assertEquals(SSDeviceError.SSDEVICEERR_PARAMERR, device.scanDocuments(s).getErrorCode());
        assertEquals(4099, status());
        // The 300 ms wait with no scan line in the fake's log shows the refusal happened before
        // anything was sent.
        assertNull(scanner.await("socket: scan", 300));
    }

    @Test
    public void ix1300KeepsItsPaperProtectionWhenTheScanLeavesItUnset() {
        // No scanner or manager is used; the product name is passed with its odd case and trailing
        // space.
        HostInfo host = new HostInfo();
        host.setProductName("scansnap ix1300 ");
        PFUSSDevice ix1300 = new PFUSSDevice(host);
        ix1300.setDefaultScanSettings();
        // Empty settings leave every option unset, so the default set just above must survive in
        // the shared settings singleton.
        assertEquals(0, ix1300.applyScanSettings(new SSDeviceScanSettings(), false));
        assertTrue(ScanSnapSettings.getInstance().isPaperProtection());
    }
}
