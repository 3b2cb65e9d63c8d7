/*
 * Owns the app's database handles: seven fixed databases created once and looked up by type
 * constant, plus reference-counted databases for the guide and map collection types, keyed by
 * collection id. init must run before getInstance, which returns null until then. Collection
 * databases are shared through acquireCollectionDatabase and releaseCollectionDatabase, called in
 * pairs; getCollectionDatabase only finds one that is currently acquired. Types below
 * DATAACTUALITY live under the app's data directory and the rest under the external files
 * directory, which is usable only while external storage is mounted.
 */
package com.meldetec.library.extensions.database;

import android.content.Context;
import android.os.Environment;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseIntArray;

import java.io.File;

public class DatabaseManager {

//Static fields to access to database type
public final static int APPDATA = 0;
/**
 * Types 0 to 6 double as indexes into databases, so each must match the slot the constructor
 * fills.
 */
public final static int APPPROJECTS = 1;
public final static int DATAPROJECTS = 2;
public final static int LOG = 3;
public final static int APPACTUALITY = 4;
public final static int DATAACTUALITY = 5;
public final static int UPDATEACTUALITY = 6;
public final static int GUIDECOLLECTION = 7;
/**
 * GUIDECOLLECTION and MAPCOLLECTION map to collection slots 0 and 1 through type -
 * GUIDECOLLECTION. The range checks use MAPCOLLECTION+1 as their exclusive upper bound.
 */
public final static int MAPCOLLECTION = 8;

    /**
     * Singleton instance
     */
    private static DatabaseManager instance;

    /**
     * Kept as a string because getDirectory appends "/data" to it; appDataFile holds the same path
     * as a File.
     */
    private final String appDataDir;

    private final File externalDir;

    private final File appDataFile;

    private final JGDatabase[] databases;
    /**
     * One map per collection type, from collectionId to its open database. The array also serves
     * as the lock that guards both these maps and refCounts.
     */
    private final SparseArray<JGDatabase>[] collections;
    /**
     * Counts outstanding acquires per collectionId, in parallel with collections. An id is present
     * only while its count is positive.
     */
    private final SparseIntArray[] refCounts;


    /**
     * Creates a new database manager object
     */
    public DatabaseManager(Context context)
    {
        appDataDir = context.getApplicationInfo().dataDir;
        externalDir = context.getExternalFilesDir(null);

        appDataFile = new File(appDataDir);

        databases = new JGDatabase[7];
        collections = new SparseArray[2];
        for (int i=0; i<collections.length; i++)
            collections[i] = new SparseArray<>();

        refCounts = new SparseIntArray[2];
        for (int i=0; i<refCounts.length; i++)
            refCounts[i]=new SparseIntArray();

        // Abre y conecta las bases de datos:
        //APP Data
        databases[0] = new JGDatabase(context, "/data/datosAplicacion.db", false,
                "datosAplicacion.db", false);

        //App projects data
        databases[1] = new JGDatabase(context, "/data/datosProyectos.db", false,
                "datosProyectos.db", false);

        //Projects data updater
        databases[2] = new JGDatabase("/data/updateDatosProyectos.db", appDataFile, false);

        //App LOG
        databases[3] = new JGDatabase("/data/datosLog.db", appDataFile, false);

        //App Actuality
        databases[4] = new JGDatabase(context, "/data/datosActualidad.db", false,
                "initDatosActualidad.db", true);

        //Actuality Data
        databases[5] = new JGDatabase("/data/datosActualidad.db", externalDir, true);

        //Actuality data updater
        databases[6] = new JGDatabase("/data/updateDatosActualidad.db", externalDir, true);
    }


    /**
     * Get the singleton instance of the database manager
     * @return reference to the instance
     */
    public static DatabaseManager getInstance()
    {
        // Null until init has run.
        return instance;
    }


    /**
     * Creates the database manager singleton instance
     */
    public static void init(Context context)
    {
        // Only the first call builds the manager; later calls, even with another Context, keep the
        // existing instance.
        if (instance==null) {
            instance = new DatabaseManager(context);
        }
    }

    /**
     * Gets a certain database from this manager element
     * @return the desired database
     * @param  type the database type
     */
    public JGDatabase getDatabase(int type){

        JGDatabase database;

        // Collection types 7 and 8 fall outside the seven fixed slots, so they are rejected here
        // like any other invalid type.
        if(type<databases.length&&type>=0)
            database = databases[type];
        else {
            database=null;
            Log.e(this.getClass().getSimpleName(), "Try to get a database with invalid type: " + type);
        }

        return database;
    }


    /**
     * Gets a database of a collection, or a fixed database for other types
     * @return the desired database
     * @param  type the database type
     */
    public JGDatabase getCollectionDatabase(int type, int collectionId){

        JGDatabase database=null;

        // Returns null for a collection id that has not been acquired or has been fully released.
        // The lookup holds the same lock as acquire and release, so it sees their updates as a
        // whole.
        if(type<MAPCOLLECTION+1&&type>=GUIDECOLLECTION){

            synchronized (collections) {
                JGDatabase db = collections[type - GUIDECOLLECTION].get(collectionId);
                if (db != null)
                    database = db;
            }
        }else {
            database=getDatabase(type);
        }

        return database;
    }


    public JGDatabase acquireCollectionDatabase(int type, int collectionId, String collectionPath)
    {
        JGDatabase database;

        if (type<MAPCOLLECTION+1&&type>=GUIDECOLLECTION) {

            int index=type-GUIDECOLLECTION;

            synchronized (collections) {
                // For example, the first acquire of map collection 3 reads 0, stores 1 and creates
                // the database at "/map/datosCarto3.db". A second acquire reads 1, stores 2 and
                // returns that same instance, ignoring collectionPath.
                int refCount=refCounts[index].get(collectionId,0);
                refCounts[index].append(collectionId, refCount+1);

                if (refCount>0) {
                    database = collections[index].get(collectionId);
                }
                else {
                    if (collectionPath==null)            // Use default path based on type and collectionId
                        collectionPath=buildDatabaseName(type, collectionId);

                    database=new JGDatabase(collectionPath, externalDir, true);
                    collections[index].append(collectionId, database);
                }
            }
        } else {
            database=null;
            Log.e(this.getClass().getSimpleName(), "Try to add new database to collection with invalid type: " + type);
        }

        return database;
    }


    public JGDatabase openDatabase(int type, String dbName)
    {
        JGDatabase database=null;

        // Each call builds a new JGDatabase that this manager does not keep, unlike the fixed and
        // collection databases.
        if (type>=APPDATA && type<MAPCOLLECTION+1) {
            // Types 0 to 4 use internal app storage and need no media check; types 5 to 8 need
            // mounted external storage, otherwise null is returned.
            if (type<DATAACTUALITY)
                database = new JGDatabase(dbName, appDataFile, false);
            else {
                String state = Environment.getExternalStorageState();

                if (!Environment.MEDIA_MOUNTED.equals(state)) {
                    Log.e("JGDatabaseManager", "error media is not mounted ");
                } else {
                    database = new JGDatabase(dbName, externalDir, true);
                }
            }
        }

        return database;
    }

    public String buildResourcePath(int type, String resourceName)
    {
        String resourcePath;

        // Unknown types fall back to the guide folder: type 8 with "tile.png" gives
        // "/map/tile.png", but type 5 gives "/guide/tile.png".
        switch (type) {
            case GUIDECOLLECTION:
                resourcePath="/guide/"+resourceName;               //path for guide files
                break;

            case MAPCOLLECTION:
                resourcePath="/map/"+resourceName;                 //path for map files
                break;

            default:
                resourcePath="/guide/"+resourceName;
                break;
        }

        return resourcePath;
    }



    public void releaseCollectionDatabase(int type, int collectionId)
    {
        if (type<MAPCOLLECTION+1&&type>=GUIDECOLLECTION) {

            int index=type-GUIDECOLLECTION;

            synchronized (collections) {
                int refCount=refCounts[index].get(collectionId,0);
                // Releasing an id with no outstanding acquires does nothing, so extra releases
                // cannot push the count negative.
                if (refCount>0) {
                    refCounts[index].append(collectionId,refCount-1);
                    // refCount still holds the value before the decrement, so a value of 1 means
                    // this was the last holder. Both map entries are then removed, and the next
                    // acquire creates a fresh database.
                    if (refCount<2) {
                        collections[index].delete(collectionId);
                        refCounts[index].delete(collectionId);
                    }
                }
            }
        } else {
            Log.e(this.getClass().getSimpleName(), "Try to delete database to collection with invalid type: " + type);
        }
    }


    public boolean isStorageAvailable(int type)
    {
        // Types below DATAACTUALITY, negative ones included, use internal storage and are reported
        // available without any check.
        if (type<DATAACTUALITY)
            return true;

        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }


    public File getDirectory(int type, int byteCount)
    {
        File dataDir;

        if (type>=APPDATA && type<MAPCOLLECTION+1) {

            if (type<DATAACTUALITY)                           // APPDATA, APPPROJECTS, DATAPROJECTS, LOG, APPACTUALITY
                dataDir = new File(appDataDir + "/data");
            else {

                // Types 5 and 6 share the external "/data" folder, while guide and map each get
                // their own folder.
                switch (type) {

                    case GUIDECOLLECTION:
                        dataDir = new File(externalDir,"/guide");
                        break;

                    case MAPCOLLECTION:
                        dataDir = new File(externalDir,"/map");
                        break;

                    default:
                        dataDir = new File(externalDir,"/data");
                        break;
                }

                String state = Environment.getExternalStorageState();
                if (!Environment.MEDIA_MOUNTED.equals(state)) {
                    Log.e("JGDatabaseManager", "error media is not mounted " + dataDir.getAbsolutePath());
                    return null;
                }
            }

            // A missing folder is created on demand; if creation fails, null is returned.
            if (!dataDir.exists() && !dataDir.mkdirs()) {
                Log.e("JGDatabaseManager", "error creating project data folder " +
                        dataDir.getAbsolutePath());
                return null;
            }

            // For example, a 10 MB request with 8 MB free returns null, while a byteCount of 0
            // only requires the folder to exist.
            if (dataDir.getFreeSpace()< byteCount) {
                Log.e("JGDatabaseManager", "insufficient space for project data download: "
                        + byteCount + " required, " + dataDir.getFreeSpace() + " available");
                return null;
            }

        } else {
            dataDir = null;
        }

        return dataDir;
    }


    public String buildDatabaseName(int type, int collectionId)
    {
        String name;

        switch (type) {

            case GUIDECOLLECTION:
                // A guide id gives a path with no extension, such as "/guide/5".
                name = "/guide/"+String.valueOf(collectionId);               //path for guide files
                break;

            case MAPCOLLECTION:
                // Map id 0 gives "/map/datosCarto.db" and id 3 gives "/map/datosCarto3.db".
                name = "/map/datosCarto"+(collectionId==0 ? "" :String.valueOf(collectionId)) + ".db";                 //path for map files
                break;

            default:
                name = "/guide/"+String.valueOf(collectionId);
                break;

        }

        return name;
    }

}
