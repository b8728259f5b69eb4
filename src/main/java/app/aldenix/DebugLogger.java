/*
 * Routes debug text either to a log file or to an in-process broadcast, decided once when the
 * eagerly created singleton is built. The constructor reads a bundled properties resource, and
 * only when LogMode parses to 1 does it pick a file. That file goes under the host app's external
 * cache if a context is found by reflection, or at the external storage root otherwise, and any
 * earlier copy is deleted so each run starts empty. writeLog then appends timestamped lines to
 * that file, or falls back to broadcastLog when no file was chosen; broadcastLog sends the text
 * through LocalBroadcastManager and drops it when no app context can be found.
 */
package app.aldenix;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

public class DebugLogger {
    private static String propertiesPath = "/assets/connection.properties";
    private File logFile = null;
    /**
     * Created during class initialization, so the properties are read and the log file chosen the
     * first time DebugLogger is touched.
     */
    private static DebugLogger instance = new DebugLogger();

    public static DebugLogger getInstance() {
        return instance;
    }

    private DebugLogger() {
        Properties properties = new Properties();
        // The leading slash makes this an absolute classpath path, resolved through TaskBase's
        // class loader; a missing resource leaves logFile null and all output goes to broadcasts.
        InputStream resource = TaskBase.class.getResourceAsStream(propertiesPath);
        InputStream in = resource;
        if (resource != null) {
            try {
                properties.load(in);
                // File logging is enabled by LogMode=1 in the bundled properties
                if (properties.containsKey("LogMode")) {
                    String logMode = properties.getProperty("LogMode");

                    try {
                        // A value such as 0 keeps broadcast-only logging, and a non-numeric value
                        // is printed as a NumberFormatException with the same result.
                        int mode = Integer.parseInt(logMode);
                        if (mode == 1) {
                            Context context = findAppContext();
                            if (context == null) {
                                this.logFile = new File(Environment.getExternalStorageDirectory(), "/SSHomeHttpSDKLog.txt");
                            } else {
                                this.logFile = new File(context.getExternalCacheDir(), "/log/SSHomeHttpSDKLog.txt");
                                // FileWriter does not create directories, so the log subdirectory
                                // must exist before the first writeLog.
                                this.logFile.getParentFile().mkdirs();
                            }

                            if (this.logFile.exists() && !this.logFile.delete()) {
                                Log.e("", "Can not clean log file.");
                            }
                        }
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        if (this.logFile != null) {
            this.broadcastLog("*** See another log file: " + this.logFile.getAbsolutePath());
        }

    }

    // Looks up the host application's context by reflection
    public static Context findAppContext() {
        try {
            // Returns null when the host class or method is absent, letting the logger run outside
            // that app with broadcasting turned off.
            Class clz = Class.forName("com.velralio.pfu.scansnaphome.MyApplication");
            Method method = clz.getDeclaredMethod("getAppContext");
            return (Context) method.invoke(null);
        } catch (ClassNotFoundException | InvocationTargetException | IllegalAccessException | NoSuchMethodException e) {
            return null;
        }
    }

    public synchronized void writeLog(String msg) {
        if (this.logFile == null) {
            this.broadcastLog(msg);
        } else {
            String time = "";
            Date now = new Date();

            try {
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                // If formatting fails, time stays empty and the line starts with a single space.
                time = format.format(now);
            } catch (Throwable e) {
                Log.i("debug", "Failed to get the fomat time");
            }

            BufferedWriter writer = null;

            try {
                // Opened in append mode and closed on every call; the synchronized method keeps
                // lines from different threads from interleaving.
                writer = new BufferedWriter(new FileWriter(this.logFile, true));
                writer.write(time + " " + msg);
                writer.newLine();
                writer.flush();
            } catch (Throwable e) {
                Log.i("debug", "Failed to write to sdCard");
                e.printStackTrace();
            } finally {
                try {
                    writer.close();
                } catch (Throwable e) {
                    Log.i("debug", "Failed to close the stream");
                    e.printStackTrace();
                }
            }
        }

    }

    public void broadcastLog(String msg) {
        if (findAppContext() != null) {
            Intent intent;
            (intent = new Intent("com.fujitsu.pfu.mobile.device.notify.PfuLogOutput.msg")).putExtra("com.fujitsu.pfu.mobile.device.notify.PfuLogOutput.data", "SSHomeHttpSDK: " + msg);
            LocalBroadcastManager.getInstance(findAppContext()).sendBroadcast(intent);
        }
    }
}
