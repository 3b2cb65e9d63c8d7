/*
 * Holds process-wide static settings that are decided once at startup: texture size limits chosen
 * from screen density and the memory available at start, and server, cache and timeout values
 * chosen by an environment code. init stores the effective environment in private shared
 * preferences under "version". While versionOverrideEnabled is true, the stored value replaces the
 * argument, so the first value ever stored keeps winning and switchedVersion stays false. When the
 * environment does change, migrateData deletes the flagged database files, their "_res" folders
 * and .tmp files under the app data directory. getPreferences returns null until init has run.
 */
package com.meldetec.rutando.rcisneros;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;
import android.view.View;

import com.meldetec.rutando.rcisneros.JGUtilManager.MemoryManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;

public class AppConfig {
    /**
     * Read by refreshLayout to decide whether layout params must be re-applied.
     */
    public static final boolean isLegacyAndroid = Build.VERSION.SDK_INT <= 16; // Jelly Bean
    /**
     * Environment codes handled by init; any other code matches no case and leaves the server
     * fields unchanged.
     */
    private static final int ENV_LOCAL      = 0;
    private static final int ENV_QUALITY    = 1;
    private static final int ENV_PROD       = 3;
    private static final int ENV_TEST       = 4;

    /**
     * Set by configureImageSize; the width is 1024 or 2048, and the height is 512, 1024 or 2048.
     */
    public static int maxTextureWidth;
    public static int maxTextureHeight;
    /**
     * Only the local environment changes this, to 10000 ms; init never restores the default.
     */
    public static int requestTimeout = 300000; // 300s
    public static boolean versionOverrideEnabled=true;
    public static boolean panoramasEnabled=true;
    public static boolean singleGuide = false;
    /**
     * Assigned only for the local environment; init never sets it back to null.
     */
    public static Runnable debugAction=null;

    public static String serverName;
    public static boolean useRemoteServer;
    public static boolean useTestServer;
    public static boolean dataCacheEnabled;
    public static boolean forceUpdate;
    public static boolean ignoreSubscriptions = false;
    /**
     * Set by init and read by migrateData; init always sets the news and app-db flags to false.
     */
    private static boolean migrateMainDb;
    private static boolean migrateProjectsDb;
    private static boolean migrateNewsDb;
    private static boolean migrateUpdateDb;
    private static boolean migrateLogDb;
    private static boolean migrateDataDir;
    private static boolean migrateAppDb;
    private static SharedPreferences preferences;

    public static SharedPreferences getPreferences() {
        return preferences;
    }

    /**
     * memory is in whole megabytes. For example, density 1.5 gives 1024x1024. Density 2.0 with 100
     * MB passes the first test and gives 2048x1024. Density 3.0 with 100 MB fails it, because
     * above 2.1 only 80 MB or less qualifies, and gets 2048x2048. Density 3.0 with 30 MB gives
     * 2048x512.
     */
    private static void configureImageSize(float density, int memory) {
        if (density < 1.7) {
            maxTextureWidth = 1024;
            maxTextureHeight = 1024;
        } else {
            if (memory <= 110 && (!(density > 2.1) || memory <= 80)) {
                if (memory > 40) {
                    maxTextureWidth = 2048;
                    maxTextureHeight = 1024;
                } else {
                    maxTextureWidth = 2048;
                    maxTextureHeight = 512;
                }
            } else {
                maxTextureWidth = 2048;
                maxTextureHeight = 2048;
            }
        }
    }

    static void init(int environment, Context context) {
        // Converts bytes to megabytes with integer division, so 115 343 360 bytes become 110.
        configureImageSize(context.getResources().getDisplayMetrics().density, (int)(MemoryManager.getInstance().getInitialAvailable()/(1024*1024)));

        // Created on the first call and reused by later calls.
        if (preferences == null)
            preferences = context.getSharedPreferences("RCisneros", Context.MODE_PRIVATE);

        // A missing key defaults to the argument, so a first run never counts as a switch.
        int previousEnv = preferences.getInt("version", environment);

        if (versionOverrideEnabled)
            environment = previousEnv;

        boolean switchedVersion = previousEnv != environment;

        // Forgets the stored "checkServerData" key so it is not carried over from the previous
        // environment.
        if (switchedVersion)
            preferences.edit().remove("checkServerData").apply();

        preferences.edit().putInt("version", environment).apply();

        // Every migration flag is reset on each call, so a migration runs only in the call that
        // detects the switch.
        migrateMainDb = switchedVersion;
        migrateProjectsDb = switchedVersion;
        migrateUpdateDb = switchedVersion;
        migrateLogDb = switchedVersion;
        migrateDataDir = switchedVersion;
        migrateNewsDb = false;
        dataCacheEnabled = true;
        forceUpdate=false;
        migrateAppDb = false;

        switch (environment) {
            case ENV_LOCAL:
                requestTimeout = 10000;
                serverName = "server_debug";
                useRemoteServer = false;
                useTestServer = false;
                debugAction = new Runnable() {
                    @Override
                    public void run() {
                        MemoryManager.getInstance().recycleAll();
                    }
                };
                break;
            case ENV_QUALITY:
                serverName = "server_calidad";
                useRemoteServer = true;
                useTestServer = false;
                break;
            case ENV_PROD:
                serverName = "server";
                useRemoteServer = true;
                useTestServer = false;
                break;
            case ENV_TEST:
                // The test environment talks to a remote server but disables the data cache.
                dataCacheEnabled = false;
                serverName = "server_debug";
                useRemoteServer = true;
                useTestServer = false;
                break;
        }

        // Runs after the flags above are set; it depends on them and on the context's data
        // directory.
        migrateData(context);
    }

    /**
     * The app database is copied out before its deletion is checked, so when both flags are set
     * the copy is made from the file before it is deleted.
     */
    private static void migrateData(Context context) {
        if (migrateAppDb)
            copyDatabaseToExternal("/data/datosAplicacion.db", context);
        if (migrateMainDb)
            deleteDatabaseFile("/data/datosAplicacion.db", context);
        if (migrateProjectsDb)
            deleteDatabaseFile("/data/datosProyectos.db", context);
        if (migrateUpdateDb)
            deleteDatabaseFile("/data/updateDatosProyectos.db", context);
        if (migrateNewsDb)
            deleteDatabaseFile("/data/datosActualidad.db", context);
        if (migrateLogDb)
            deleteDatabaseFile("/data/datosLog.db", context);
        if (migrateDataDir)
            deleteTempFiles("/data", context);
    }

    public static void refreshLayout(View view) {
        // Re-applies the current layout params on legacy Android versions
        if (isLegacyAndroid)
            view.setLayoutParams(view.getLayoutParams());
    }

    /**
     * Deletes only the direct children of the directory. A non-empty subdirectory fails to delete
     * and is only logged, and the directory itself is kept.
     */
    private static void deleteDirectoryContents(File directory) {
        String[] children;

        if (directory.isDirectory()) {
            children = directory.list();
            for (String child: children) {
                File file = new File(directory, child);
                if (!file.delete())
                    Log.w("RCisneros", "Can't delete file " + child);
            }
        }
    }

    /**
     * name is resolved against the app data directory. Besides the file, the sibling folder named
     * after it without its extension plus "_res" is emptied, for example "/data/datosLog.db" also
     * clears "/data/datosLog_res". A failed delete is only logged.
     */
    private static void deleteDatabaseFile(String name, Context context) {
        File dataDirectory = new File(context.getApplicationInfo().dataDir);
        File databaseFile= new File(dataDirectory, name);

        if (databaseFile.exists() && !databaseFile.delete())
            Log.e("RCisneros", "Can\u00b4t delete file " + name);

        // Only a dot after the first character counts as an extension; a name whose only dot is
        // first gets "_res" appended to the whole name.
        int ext = name.lastIndexOf(".");
        File resDirectory = new File(dataDirectory, ((ext > 0) ? name.substring(0, ext) : name) + "_res");
        if (resDirectory.exists()) {
            deleteDirectoryContents(resDirectory);
        }
    }

    /**
     * Copies the file to the same relative path under the app's external files directory,
     * transferring the full channel size in one call. An IOException is printed and otherwise
     * ignored.
     */
    private static void copyDatabaseToExternal(String name, Context context) {
        FileInputStream in = null;
        FileOutputStream out = null;
        File dataDirectory = new File(context.getApplicationInfo().dataDir);
        File dataFile = new File(dataDirectory, name);

        File outputFile = new File(context.getExternalFilesDir(null), name);

        try {
            in = new FileInputStream(dataFile);
            out = new FileOutputStream(outputFile);
            in.getChannel().transferTo(0, in.getChannel().size(), out.getChannel());
            in.close();
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes only files directly inside the folder whose names end in ".tmp"; subfolders are not
     * searched.
     */
    private static void deleteTempFiles(String name, Context context) {
        final String TEMP_FILE = ".tmp";

        File dataDirectory = new File(context.getApplicationInfo().dataDir);
        File tempDirectory = new File(dataDirectory, name);
        String[] children;

        if (tempDirectory.isDirectory()) {
            FilenameFilter tempFilter = new FilenameFilter() {
                @Override
                public boolean accept(File dir, String filename) {
                    // Lower-casing first means ".TMP" and ".Tmp" also match.
                    return filename.toLowerCase().endsWith(TEMP_FILE);
                }
            };
            children = tempDirectory.list(tempFilter);
            for (String child: children) {
                File file = new File(tempDirectory, child);
                if (!file.delete())
                    Log.w("RCisneros", "Can't delete file " + child);
            }
        }

    }
}
