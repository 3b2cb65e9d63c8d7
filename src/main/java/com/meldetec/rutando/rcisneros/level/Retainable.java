/*
 * Contract for objects loaded and unloaded in numbered levels chosen by bitmasks, from a database
 * or a cursor reader, with listener notification.
 */
package com.meldetec.rutando.rcisneros.level;

import com.meldetec.library.extensions.database.CursorReader;
import com.meldetec.library.extensions.database.JGDatabase;

public interface Retainable {

    public int getLevelCount();

    public int getAllLevelsMask();

    public void loadLevel(int levelMask, LoadListener listener);

    public void load(JGDatabase db, int loadMask);

    public void load(CursorReader reader, int loadMask);

    public void unloadLevel(int levelMask, LoadListener listener);
}
