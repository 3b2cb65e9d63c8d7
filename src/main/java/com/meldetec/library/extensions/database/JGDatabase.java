package com.meldetec.library.extensions.database;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.meldetec.library.extensions.ParamMap;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;

/**
 * One SQLite database file. open() and close() are counted: the file stays open until the last
 * close(). Key/value pairs live in the tables settings(key, value) and info(key, value). Files
 * beside the database, named after it ("12.db.poimap", "12.db.1234"), hold its sprite-atlas caches
 * and exported resources; exported blob columns are files named by their BlobColumn.
 */
public class JGDatabase {

    private static final String TAG = "JGDatabase";

    private final File file;
    private final boolean external;

    // Seed asset, for databases created from one
    private AssetManager assets;
    private String assetName;

    private SQLiteDatabase database;
    private int openCount;

    // For callers' multi-step work; open() and close() lock this object itself, always last
    private final Object lock = new Object();

    /**
     * A database under the app data folder (or the external files folder when external), created
     * from the asset when the file is absent, or every time when overwrite is set.
     */
    public JGDatabase(Context context, String relPath, boolean external, String assetName, boolean overwrite) {
        this(relPath, external ? context.getExternalFilesDir(null) : new File(context.getApplicationInfo().dataDir), external);
        this.assets = context.getAssets();
        this.assetName = assetName;

        if (overwrite || !file.exists())
            copyAsset();
    }

    public JGDatabase(String relPath, File baseDir, boolean external) {
        this.file = new File(baseDir, relPath);
        this.external = external;
    }

    public JGDatabase(File file) {
        this.file = file;
        this.external = false;
    }

    //region Open & close

    /**
     * Opens the file, creating it when absent. Each successful call must be paired with close().
     */
    public synchronized boolean open() {
        if (database == null) {
            try {
                file.getParentFile().mkdirs();
                database = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READWRITE
                        | SQLiteDatabase.CREATE_IF_NECESSARY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
                // One file, no write-ahead log, so the file can be copied, moved and attached whole.
                database.disableWriteAheadLogging();
            } catch (SQLException e) {
                Log.e(TAG, "error opening " + file, e);
                return false;
            }
        }
        openCount++;
        return true;
    }

    public synchronized void close() {
        if (openCount > 0 && --openCount == 0)
            closeFile();
    }

    /**
     * Closes the file whatever the open count, so that it can be copied or moved whole.
     */
    public synchronized void prepareForCopy() {
        closeFile();
    }

    private void closeFile() {
        openCount = 0;
        if (database != null) {
            database.close();
            database = null;
        }
    }

    public boolean exists() {
        return file.exists();
    }

    /**
     * False while the external storage that holds an external database is not mounted.
     */
    public boolean isAvailable() {
        return !external || Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public Object getLock() {
        return lock;
    }

    public File getDirectory() {
        return file.getParentFile();
    }

    public File getCacheFile(String name) {
        return new File(file.getPath() + "." + name);
    }

    /**
     * File of a resources_ext row stored as external.
     */
    public File getResourceFile(long id) {
        return new File(file.getPath() + "." + id);
    }

    /**
     * Closes and deletes the database file with its journal and the files beside it.
     */
    public synchronized boolean deleteFile() {
        closeFile();

        final String prefix = file.getName() + ".";
        File[] sideFiles = getDirectory().listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.startsWith(prefix);
            }
        });
        if (sideFiles != null)
            for (File sideFile : sideFiles)
                sideFile.delete();

        return SQLiteDatabase.deleteDatabase(file);
    }

    /**
     * Deletes a database that cannot be opened, seeds it again from its asset and opens it.
     */
    public synchronized boolean repair() {
        deleteFile();
        if (assetName != null)
            copyAsset();
        return open();
    }

    //endregion

    //region Statements

    /**
     * Runs a query; on an SQL error the reader holds no cursor (isValid() is false) and has no rows.
     */
    public CursorReader query(String sql, String... args) {
        Cursor cursor;
        try {
            cursor = database.rawQuery(sql, args);
        } catch (SQLException e) {
            Log.e(TAG, "error in query " + sql, e);
            cursor = null;
        }
        return new CursorReader(cursor, this);
    }

    /**
     * Runs a statement that returns no rows; false on an SQL error.
     */
    public boolean execSQL(String sql, Object... args) {
        try {
            database.execSQL(sql, args);
            return true;
        } catch (SQLException e) {
            Log.e(TAG, "error in statement " + sql, e);
            return false;
        }
    }

    public long insert(String table, ContentValues values) {
        return database.insert(table, null, values);
    }

    public long replace(String table, ContentValues values) {
        return database.replace(table, null, values);
    }

    public int update(String table, ContentValues values, String where) {
        return database.update(table, values, where, null);
    }

    public int delete(String table, String where, String[] args) {
        return database.delete(table, where, args);
    }

    public boolean beginTransaction() {
        try {
            database.beginTransaction();
            return true;
        } catch (SQLException e) {
            Log.e(TAG, "error beginning a transaction", e);
            return false;
        }
    }

    public void commitTransaction() {
        database.setTransactionSuccessful();
        database.endTransaction();
    }

    public boolean attach(JGDatabase other, String alias) {
        return execSQL("ATTACH DATABASE ? AS " + alias, other.file.getPath());
    }

    public boolean detach(String alias) {
        return execSQL("DETACH DATABASE " + alias);
    }

    public boolean hasTable(String table) {
        return hasAttachedTable(table, "main");
    }

    public boolean hasAttachedTable(String table, String alias) {
        CursorReader cursor = query("SELECT 1 FROM " + alias + ".sqlite_master WHERE type = 'table' AND name = ? COLLATE NOCASE", table);
        boolean found = cursor.moveToNext();
        cursor.close();
        return found;
    }

    public boolean hasColumn(String table, String column) {
        return readColumns("main", table).containsKey(column);
    }

    // Lower-case column name to declared type
    private ParamMap readColumns(String alias, String table) {
        ParamMap columns = new ParamMap();
        CursorReader cursor = query("PRAGMA " + alias + ".table_info(" + quote(table) + ")");
        while (cursor.moveToNext())
            columns.put(cursor.getString(1), cursor.getString(2));
        cursor.close();
        return columns;
    }

    private static String quote(String name) {
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }

    //endregion

    //region Settings & info

    public ParamMap getSettings() {
        return readValues("settings");
    }

    public void setSetting(String key, String value) {
        writeValue("settings", key, value);
    }

    public void setSettings(ParamMap settings) {
        for (Map.Entry<String, String> entry : settings.entrySet())
            setSetting(entry.getKey(), entry.getValue());
    }

    public ParamMap getInfo() {
        return readValues("info");
    }

    public void setInfo(String key, String value) {
        writeValue("info", key, value);
    }

    // An absent table or an unopened database gives an empty map
    private ParamMap readValues(String table) {
        ParamMap values = new ParamMap();
        if (open()) {
            CursorReader cursor = query("SELECT key, value FROM " + table);
            while (cursor.moveToNext())
                values.put(cursor.getString(0), cursor.getString(1));
            cursor.close();
            close();
        }
        return values;
    }

    // Keys compare without case, as in ParamMap
    private void writeValue(String table, String key, String value) {
        if (open()) {
            if (execSQL("CREATE TABLE IF NOT EXISTS " + table + "(key TEXT PRIMARY KEY, value TEXT)")
                    && execSQL("DELETE FROM " + table + " WHERE key = ? COLLATE NOCASE", key))
                execSQL("INSERT INTO " + table + "(key, value) VALUES (?, ?)", key, value);
            close();
        }
    }

    //endregion

    //region Blobs & resources

    /**
     * The blob of the row whose key column holds key: read from its exported file when there is
     * one, else from the column; null when neither holds it.
     */
    public InputStream openBlob(String key, BlobColumn column) {
        File blobFile = column.getFile(this, key);
        if (blobFile.exists()) {
            try {
                return new FileInputStream(blobFile);
            } catch (FileNotFoundException e) {
                Log.e(TAG, "error opening " + blobFile, e);
            }
        }

        byte[] data = null;
        if (open()) {
            CursorReader cursor = query("SELECT " + quote(column.name) + " FROM " + quote(column.table) + " WHERE " + quote(column.keyColumn) + " = ?", key);
            if (cursor.moveToNext())
                data = cursor.getBlob(0);
            cursor.close();
            close();
        }
        return data != null ? new ByteArrayInputStream(data) : null;
    }

    /**
     * Writes the data of a resources_ext row to its resource file and marks the row external.
     */
    public void exportResource(long id) {
        if (open()) {
            CursorReader cursor = query("SELECT data FROM resources_ext WHERE id_resource = ?", String.valueOf(id));
            byte[] data = cursor.moveToNext() ? cursor.getBlob(0) : null;
            cursor.close();
            if (data != null && writeFile(new ByteArrayInputStream(data), getResourceFile(id)))
                execSQL("UPDATE resources_ext SET external = 1, data = NULL WHERE id_resource = ?", id);
            close();
        }
    }

    //endregion

    //region Install, copy & merge

    /**
     * Installs a database file over this one, moving it into place.
     */
    public boolean install(File source) {
        return installFile(source, true, null);
    }

    /**
     * Installs source as the database file target, moving it when move is set. The given blob
     * columns are then exported to files. Null when it fails.
     */
    public static JGDatabase install(File source, File target, boolean move, ArrayList<Column> columns) {
        JGDatabase database = new JGDatabase(target);
        return database.installFile(source, move, columns) ? database : null;
    }

    public static boolean importFrom(File source, JGDatabase target, boolean move, ArrayList<Column> columns) {
        return target.installFile(source, move, columns);
    }

    /**
     * Installs the file of source over target, moving it when move is set (call
     * source.prepareForCopy() first).
     */
    public static boolean copy(JGDatabase source, JGDatabase target, boolean move, ArrayList<Column> columns) {
        return target.installFile(source.file, move, columns);
    }

    private synchronized boolean installFile(File source, boolean move, ArrayList<Column> columns) {
        if (!source.exists())
            return false;
        deleteFile();

        boolean installed = move && source.renameTo(file);
        if (!installed) {
            try {
                installed = writeFile(new FileInputStream(source), file) && (!move || source.delete());
            } catch (FileNotFoundException e) {
                Log.e(TAG, "error reading " + source, e);
            }
        }

        if (installed && columns != null && open()) {
            exportBlobs(columns);
            close();
        }
        return installed;
    }

    /**
     * Copies the rows of every table of source into the same table here; with replace, rows with
     * the same key are overwritten, else kept. Tables only source holds are created when
     * createTables is set, and columns only source holds are added when addColumns is set;
     * otherwise they are left out. The lower-case names of the tables that took rows go into
     * changed, and the given blob columns are then exported to files. All or nothing.
     */
    public boolean merge(JGDatabase source, boolean replace, ArrayList<Column> columns, Set<Object> changed,
                         boolean createTables, boolean addColumns) {
        if (!source.exists() || !open())
            return false;

        boolean merged = attach(source, "src");
        if (merged) {
            ArrayList<String[]> tables = new ArrayList<>();
            CursorReader cursor = query("SELECT name, sql FROM src.sqlite_master WHERE type = 'table'"
                    + " AND name NOT LIKE 'sqlite_%' AND name <> 'android_metadata'");
            while (cursor.moveToNext())
                tables.add(new String[]{cursor.getString(0), cursor.getString(1)});
            cursor.close();

            merged = beginTransaction();
            if (merged) {
                for (String[] table : tables) {
                    if (!hasTable(table[0])) {
                        if (!createTables)
                            continue;
                        merged &= execSQL(table[1]);
                    }

                    ParamMap targetColumns = readColumns("main", table[0]);
                    StringBuilder names = new StringBuilder();
                    for (Map.Entry<String, String> column : readColumns("src", table[0]).entrySet()) {
                        if (!targetColumns.containsKey(column.getKey())) {
                            if (!addColumns)
                                continue;
                            merged &= execSQL("ALTER TABLE " + quote(table[0]) + " ADD COLUMN " + quote(column.getKey()) + " " + column.getValue());
                        }
                        names.append(names.length() > 0 ? ", " : "").append(quote(column.getKey()));
                    }

                    merged &= execSQL("INSERT OR " + (replace ? "REPLACE" : "IGNORE") + " INTO main." + quote(table[0])
                            + " (" + names + ") SELECT " + names + " FROM src." + quote(table[0]));
                    cursor = query("SELECT changes()");
                    if (changed != null && cursor.moveToNext() && cursor.getInt(0) > 0)
                        changed.add(table[0].toLowerCase());
                    cursor.close();
                }

                if (merged)
                    database.setTransactionSuccessful();
                database.endTransaction();
            }
            detach("src");

            if (merged && columns != null)
                exportBlobs(columns);
        }
        close();
        return merged;
    }

    private void exportBlobs(ArrayList<Column> columns) {
        for (Column column : columns)
            if (column instanceof BlobColumn)
                ((BlobColumn) column).export(this);
    }

    // Writes the whole stream to the file, creating its folder, and closes the stream
    private static boolean writeFile(InputStream in, File target) {
        target.getParentFile().mkdirs();
        try (InputStream input = in; OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = input.read(buffer)) > 0)
                out.write(buffer, 0, count);
            return true;
        } catch (IOException e) {
            Log.e(TAG, "error writing " + target, e);
            return false;
        }
    }

    private boolean copyAsset() {
        try {
            return writeFile(assets.open(assetName), file);
        } catch (IOException e) {
            Log.e(TAG, "error reading asset " + assetName, e);
            return false;
        }
    }

    //endregion

    /**
     * A column of a table.
     */
    public static class Column {
        final String table;
        final String name;

        Column(String table, String name) {
            this.table = table;
            this.name = name;
        }
    }

    /**
     * A blob column whose values can be exported to files beside the database, one a row, named
     * by fileName with %s replaced by the row's key.
     */
    public static class BlobColumn extends Column {
        final String keyColumn;
        final String fileName;

        public BlobColumn(String table, String name, String keyColumn, String fileName) {
            super(table, name);
            this.keyColumn = keyColumn;
            this.fileName = fileName;
        }

        /**
         * The same column with target replaced in its name and file name (e.g. "%@" by a language).
         */
        public BlobColumn replace(String target, String replacement) {
            return new BlobColumn(table, name.replace(target, replacement), keyColumn, fileName.replace(target, replacement));
        }

        File getFile(JGDatabase database, String key) {
            return new File(database.getDirectory(), fileName.replace("%s", key));
        }

        // Writes each row's blob to its file and clears the column
        void export(JGDatabase database) {
            if (!database.hasColumn(table, name))
                return;

            boolean written = true;
            CursorReader cursor = database.query("SELECT " + quote(keyColumn) + ", " + quote(name) + " FROM "
                    + quote(table) + " WHERE " + quote(name) + " IS NOT NULL");
            while (cursor.moveToNext())
                written &= writeFile(new ByteArrayInputStream(cursor.getBlob(1)), getFile(database, cursor.getString(0)));
            cursor.close();

            if (written)
                database.execSQL("UPDATE " + quote(table) + " SET " + quote(name) + " = NULL");
        }
    }

    /**
     * Hands a database to another activity by its file.
     */
    public static class JGDatabaseParcelable implements Parcelable {
        private final JGDatabase database;

        public JGDatabaseParcelable(JGDatabase database) {
            this.database = database;
        }

        public JGDatabase getDatabase() {
            return database;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(database.file.getPath());
            dest.writeInt(database.external ? 1 : 0);
        }

        public static final Creator<JGDatabaseParcelable> CREATOR = new Creator<JGDatabaseParcelable>() {
            @Override
            public JGDatabaseParcelable createFromParcel(Parcel in) {
                File file = new File(in.readString());
                return new JGDatabaseParcelable(new JGDatabase(file.getName(), file.getParentFile(), in.readInt() != 0));
            }

            @Override
            public JGDatabaseParcelable[] newArray(int size) {
                return new JGDatabaseParcelable[size];
            }
        };
    }
}
