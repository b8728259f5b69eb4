/*
 * Runs scans through a connected PFUSSDevice against the FakeScanner that IrisConnectTest.Rig sets
 * up, and checks the broadcasts, the files saved and the scan status. Each test first calls
 * session(), which loads the fake's chute with a sheet count and an optional multifeed or jam
 * sheet, connects and begins a session. settings() sends all output to a temporary folder.
 * Broadcasts collected by b are awaited by count, and the extras of the last one are read.
 * pdfPages() parses the PDF reported once the session ends, and tearDown closes any open session
 * before releasing the shared rig.
 */
package com.velralio.pfu.mobile.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.FakeScanner;

/** Scans from a connected iX2500 (the stand-in) into a folder, as JPEG and as PDF. */
@RunWith(RobolectricTestRunner.class)
public class IrisScanTest {
    /**
     * Prefix of the broadcast extra keys read below; a key is this prefix, the event name and
     * ".data", as in "SSDeviceDidScanPage.data".
     */
    private static final String NOTIFY = "com.velralio.pfu.mobile.device.notify.";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Created with each test instance and listening from then on, so every count below includes
     * only broadcasts from the current test, starting with the connect.
     */
    private final TestHost.Broadcasts b = TestHost.Broadcasts.listen("PfuDeviceDidConnect", "PfuDeviceDidDisconnect",
            "SSDeviceDidScanPage", "SSDeviceDidFinishScan", "SSDeviceDidPauseForMultifeed", "SSDeviceDidErrorDuringScan",
            "SSDeviceDidPressScanButton", "SSDeviceDidPressEndScanButton", "SSDeviceDidPressCancelButton",
            "SSDeviceDidFinishMakePDF");

    @After
    public void tearDown() {
        PFUSSDevice d = IrisConnectTest.Rig.device;
        // Only a session left open by a failing or unfinished test is ended; the wait lets the
        // device reach status 4099, the same status a finished scan shows, before the rig is
        // released for the next test.
        if (d != null && d.isBeginScanSession()) {
            d.endScanSession();
            TestHost.await(() -> d.getScanStatus().getStatus() == 4099, 10_000);
        }
        IrisConnectTest.Rig.release(b);
    }

    /** A connected device with a session begun, and the stand-in's chute loaded. */
    private PFUSSDevice session(int sheets, int multifeedSheet, int jamSheet) throws Exception {
        // The rig sets up the scanner first so that Rig.scanner exists; the chute counts are then
        // set, any sheets left from an earlier test are cleared, and exactly the requested number
        // is loaded.
        IrisConnectTest.Rig.ix2500();
        FakeScanner f = IrisConnectTest.Rig.scanner;
        f.sheets = sheets;
        f.multifeedSheet = multifeedSheet;
        f.jamSheet = jamSheet;
        f.command("clear");
        f.command("load " + sheets);
        PFUSSDevice d = IrisConnectTest.Rig.connected(b);
        // Scanning needs a begun session, so this fails fast with a nonzero code instead of
        // letting a later scanDocuments fail less clearly.
        assertEquals(0, d.beginScanSession().getErrorCode());
        return d;
    }

    private SSDeviceScanSettings settings(int format, int side) {
        SSDeviceScanSettings s = new SSDeviceScanSettings();
        s.setFileFormat(format);
        s.setScanningSide(side);
        // Output goes to the JUnit temporary folder, which is new for each test, so file counts
        // such as the three JPEGs only see this test's pages.
        s.setSaveFolderPath(folder.getRoot().getPath());
        return s;
    }

    /** The page images of the PDF the session made, told apart by their stream lengths. */
    private Set<String> pdfPages() throws Exception {
        // The PDF is written only when the session ends, so callers must call endScanSession
        // first; the wait allows up to 20 s.
        assertTrue(b.await("SSDeviceDidFinishMakePDF", 1, 20_000));
        String path = b.last("SSDeviceDidFinishMakePDF").getStringExtra(NOTIFY + "SSDeviceDidFinishMakPdf.data");
        assertTrue(path, path != null && path.startsWith(folder.getRoot().getPath()));
        // ISO-8859-1 maps each byte to one char, so the binary PDF survives as a String; each
        // image XObject's /Length is captured, and this relies on every page image having its own
        // stream length.
        Matcher m = Pattern.compile("/Subtype /Image[^>]*/Length (\\d+)").matcher(
                new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.ISO_8859_1));
        List<String> images = new ArrayList<>();
        while (m.find()) {
            images.add(m.group(1));
        }
        Set<String> distinct = new HashSet<>(images);
        // A length seen twice would mean a page embedded twice; with two sheets scanned on both
        // sides the set should hold 4 lengths.
        assertEquals("each page once: " + images, images.size(), distinct.size());
        return distinct;
    }

    @Test
    public void oneSidedJpegLeavesAFilePerSheet() throws Exception {
        PFUSSDevice d = session(3, 0, 0);
        SSDeviceScanSettings s = settings(0, 0);
        s.setColorMode(2);
        s.setBleedThrough(1);
        // Registered before the scan so that the GetImagesInfoSuccess intent raised during it is
        // captured.
        AtomicReference<Intent> read = IrisConnectTest.Rig.last("GetImagesInfoSuccess");
        assertEquals(0, d.scanDocuments(s).getErrorCode());
        assertTrue(b.await("SSDeviceDidFinishScan", 1, 30_000));
        // Three loaded sheets with side 0 give one page broadcast per sheet, so 3.
        assertEquals(3, b.count("SSDeviceDidScanPage"));
        // the page information the web client read can be passed on as a serializable extra
        IrisConnectTest.Rig.serialize(read.get().getSerializableExtra("com.velralio.pfu.aldenix.notify.GetImagesInfo.data"));
        SSDevicePageInfo page = (SSDevicePageInfo) b.last("SSDeviceDidScanPage").getSerializableExtra(NOTIFY + "SSDeviceDidScanPage.data");
        assertTrue(new File(page.getFilePathFront()).isFile());
        assertFalse("a saved page is not blank", page.getBlankFront());
        String[] jpegs = folder.getRoot().list((dir, name) -> name.endsWith(".jpg"));
        assertEquals(Arrays.toString(jpegs), 3, jpegs.length);
        // After the finish broadcast the device is back at status 4099, the same value tearDown
        // waits for.
        assertEquals(4099, d.getScanStatus().getStatus());
        // the settings reach the scanner's task
        String task = IrisConnectTest.Rig.scanner.iris.taskJson;
        // The color mode and bleed-through values set above must appear unchanged as fields in the
        // JSON task the fake scanner received.
        assertTrue(task, task.contains("\"color_mode\":2") && task.contains("\"reduce_bleed_through\":1"));
    }

    @Test
    public void bothSidesToPdfMakesOnePdfAtSessionEnd() throws Exception {
        PFUSSDevice d = session(2, 0, 0);
        // Format 1 and side 1 here give a PDF holding both sides of every sheet, so two sheets
        // lead to four distinct page images below.
        assertEquals(0, d.scanDocuments(settings(1, 1)).getErrorCode());
        assertTrue(b.await("SSDeviceDidFinishScan", 1, 30_000));
        assertEquals(2, b.count("SSDeviceDidScanPage"));
        // Ending the session is what triggers the PDF build that pdfPages awaits.
        assertEquals(0, d.endScanSession().getErrorCode());
        assertEquals(4, pdfPages().size());
        assertEquals(1, folder.getRoot().list((dir, name) -> name.endsWith(".pdf")).length);
    }

    @Test
    public void multifeedPausesAndTheHeldPageCanBeRemoved() throws Exception {
        // Two sheets with a multifeed reported on sheet 2, so the scan pauses there.
        PFUSSDevice d = session(2, 2, 0);
        assertEquals(0, d.scanDocuments(settings(1, 0)).getErrorCode());
        assertTrue(b.await("SSDeviceDidPauseForMultifeed", 1, 30_000));
        assertEquals(SSDeviceScanStatus.DEVICE_STATUS_PAUSED_FOR_MULTIFEED, d.getScanStatus().getStatus());
        // While the scan is paused, a button press on the scanner still arrives as a broadcast.
        IrisConnectTest.Rig.scanner.command("button scan");
        assertTrue(b.await("SSDeviceDidPressScanButton", 1, 10_000));
        // Removing the held page leaves only sheet 1, so the PDF built at session end has one page
        // image.
        assertEquals(0, d.removeMultifeedDetectedPage().getErrorCode());
        assertEquals(0, d.endScanSession().getErrorCode());
        assertEquals(1, pdfPages().size());
    }

    @Test
    public void multifeedOnTheLastJpegPagePausesToo() throws Exception {
        // The multifeed is on the only sheet and the format is 0, so the pause also happens when
        // no page follows.
        PFUSSDevice d = session(1, 1, 0);
        assertEquals(0, d.scanDocuments(settings(0, 0)).getErrorCode());
        assertTrue(b.await("SSDeviceDidPauseForMultifeed", 1, 30_000));
        assertEquals(SSDeviceScanStatus.DEVICE_STATUS_PAUSED_FOR_MULTIFEED, d.getScanStatus().getStatus());
    }

    @Test
    public void jamStopsTheScanAndTheScannerButtonsAreHeard() throws Exception {
        // Three sheets with a jam on sheet 2, so the error comes after one page.
        PFUSSDevice d = session(3, 0, 2);
        assertEquals(0, d.scanDocuments(settings(0, 0)).getErrorCode());
        assertTrue(b.await("SSDeviceDidErrorDuringScan", 1, 30_000));
        SSDeviceScanningError error = (SSDeviceScanningError) b.last("SSDeviceDidErrorDuringScan")
                .getSerializableExtra(NOTIFY + "SSDeviceDidErrorDuringScan.data");
        assertEquals(SSDeviceScanningError.ERR_PAPER_JAM, error.getErrorCode());
        // A jam leaves the scan paused for the error instead of finished, and the end and cancel
        // buttons are still broadcast in this state.
        assertEquals(SSDeviceScanStatus.DEVICE_STATUS_PAUSED_FOR_ERROR, d.getScanStatus().getStatus());
        IrisConnectTest.Rig.scanner.command("button end");
        assertTrue(b.await("SSDeviceDidPressEndScanButton", 1, 10_000));
        IrisConnectTest.Rig.scanner.command("button cancel");
        assertTrue(b.await("SSDeviceDidPressCancelButton", 1, 10_000));
    }

    @Test
    public void settingsTheScanCannotMeetAreRefused() throws Exception {
        PFUSSDevice d = session(1, 0, 0);
        SSDeviceScanSettings bw = settings(0, 0);
        // JPEG (format 0) combined with black-and-white is refused synchronously with PARAMERR,
        // before any scan starts.
        bw.setColorMode(SSDeviceScanSettings.COLOR_MODE_OPTION_BW);
        assertEquals(SSDeviceError.SSDEVICEERR_PARAMERR, d.scanDocuments(bw).getErrorCode());
        SSDeviceScanSettings missing = settings(1, 0);
        // The "absent" subfolder is never created, so the save folder check fails with its own
        // code rather than PARAMERR.
        missing.setSaveFolderPath(new File(folder.getRoot(), "absent").getPath());
        assertEquals(SSDeviceError.SSDEVICEERR_INVALID_SAVE_FOLDER, d.scanDocuments(missing).getErrorCode());
    }
}
