package com.velralio.pfu.mobile.device;

import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * Plays the host app's part in the tests: the phone's Wi-Fi, the broadcasts it hears, and the
 * main looper that delivers them.
 */
final class TestHost {
    static final String ACTION_PREFIX = "com.velralio.pfu.mobile.device.notify.";

    private TestHost() {
    }

    /**
     * The context the library works with: the one the manager was first given, else this test's
     * application.
     */
    static Context context() {
        try {
            Field finder = PFUSSDeviceManager.class.getDeclaredField("deviceFinder");
            finder.setAccessible(true);
            Context held = ((DeviceFinder) finder.get(PFUSSDeviceManager.getInstance())).m_appContext;
            return held != null ? held : RuntimeEnvironment.getApplication();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Wi-Fi on (or off) with the given address, as a phone on that network would have it; its
     * storage is mounted.
     */
    static Context wifi(boolean on, String ip) throws Exception {
        Context context = context();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(on);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName(ip));
        shadowOf(wifi).setConnectionInfo(info);
        return context;
    }

    /** Runs what is posted to the main looper until the condition holds or the time is up. */
    static boolean await(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }

    /** Records the library's broadcasts of the given short names (e.g. "PfuDeviceDidConnect"). */
    static final class Broadcasts extends BroadcastReceiver {
        final List<Intent> received = new ArrayList<>();

        static Broadcasts listen(String... names) {
            Broadcasts b = new Broadcasts();
            IntentFilter filter = new IntentFilter();
            for (String name : names) {
                filter.addAction(ACTION_PREFIX + name + ".msg");
            }
            LocalBroadcastManager.getInstance(context()).registerReceiver(b, filter);
            return b;
        }

        @Override
        public synchronized void onReceive(Context context, Intent intent) {
            received.add(intent);
        }

        synchronized int count(String name) {
            int n = 0;
            for (Intent i : received) {
                if (i.getAction().equals(ACTION_PREFIX + name + ".msg")) {
                    n++;
                }
            }
            return n;
        }

        synchronized Intent last(String name) {
            Intent found = null;
            for (Intent i : received) {
                if (i.getAction().equals(ACTION_PREFIX + name + ".msg")) {
                    found = i;
                }
            }
            return found;
        }

        boolean await(String name, int count, long millis) {
            return TestHost.await(() -> count(name) >= count, millis);
        }

        void stop() {
            LocalBroadcastManager.getInstance(context()).unregisterReceiver(this);
        }
    }
}
