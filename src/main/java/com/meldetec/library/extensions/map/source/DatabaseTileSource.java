/*
 * Reads tile images from a database table by tile key. open and close share a reference count, so
 * the database is opened only when the count leaves zero and closed when it returns to zero.
 * readTileData wraps each query in its own open and close while holding the database lock, and
 * loadTile stores the result, possibly null, in the tile.
 */
package com.meldetec.library.extensions.map.source;

import android.util.Log;

import com.meldetec.library.extensions.database.CursorReader;
import com.meldetec.library.extensions.database.JGDatabase;
import com.meldetec.library.extensions.map.cache.Tile;

public class DatabaseTileSource extends TileSource {
    private final JGDatabase database;
    private int openCount;

    public DatabaseTileSource(JGDatabase database) {
        this.database = database;
        openCount = 0;
    }

    @Override
    public int getMaxAttempts(Tile tile) {
        // One attempt per tile; readTileData queries only for attempts below 2.
        return 1;
    }

    @Override
    public boolean open() {
        boolean opened = false;
        synchronized (this) {
            // With a count above zero the database is already open; with a count of zero a null
            // database makes open fail.
            if (openCount > 0 || database != null && database.open()) {
                openCount++;
                opened = true;
            }
        }
        return opened;
    }

    @Override
    public boolean loadTile(Tile tile, int currentAttempt) {
        byte[] data = readTileData(tile.getKey(), currentAttempt);
        tile.setData(data);
        return data != null;
    }

    public byte[] readTileData(long key, int attempt) {
        byte[] output = null;
        synchronized (database.getLock()) {
            if (!open()) {
                Log.e("MapSourceDB", "can getData because connection is closed");
            } else {
                // Later attempts do not query the database
                if (attempt < 2) {
                    CursorReader cursorReader = database.query("SELECT image FROM tiles WHERE tileKey =" + key);
                    if (cursorReader.moveToNext()) {
                        output = cursorReader.getBlob(0);
                    }
                    cursorReader.close();
                }
                // Releases the reference taken by the open call above.
                close();
            }
            return output;
        }
    }


    @Override
    public void close() {
        synchronized (this) {
            // An extra close is logged instead of decrementing, so the count never goes negative.
            if (openCount == 0) {
                Log.e("MapSourceDB", "Try to close an closed connection");
            } else {
                openCount--;
                if (openCount == 0) {
                    database.close();
                }
            }
        }
    }
}
