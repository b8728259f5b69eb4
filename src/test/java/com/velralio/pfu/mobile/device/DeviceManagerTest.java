/*
 * Checks how the device manager factory picks its instance under Robolectric. An unsupported type
 * code yields null and the ScanSnap type yields a manager. A later call with type code 4167
 * returns that same instance, which is then terminated so it does not outlive the test.
 */
package com.velralio.pfu.mobile.device;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeviceManagerTest {

    @Test
    public void managerServesTheScannerTypesOnly() {
        Context context = RuntimeEnvironment.getApplication();
        assertNull(PFUSSDeviceManager.getDeviceManager(1234, context));
        PFUSSDeviceManager manager = PFUSSDeviceManager.getDeviceManager(PFUSSDeviceManager.PFUDEVICETYPE_SCANSNAP, context);
        assertNotNull(manager);
        // the first accepted type fixes the manager
        assertSame(manager, PFUSSDeviceManager.getDeviceManager(4167, context));
        manager.terminatePFUDeviceManager();
    }
}
