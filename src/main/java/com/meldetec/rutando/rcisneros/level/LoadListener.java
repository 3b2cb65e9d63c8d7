/*
 * Callbacks reporting that an object loaded or unloaded a numbered level.
 */
package com.meldetec.rutando.rcisneros.level;

public interface LoadListener {

    public void onLoaded(Object from, int level);

    public void onUnloaded(Object from, int level);
}
