/*
 * Listener whose callbacks do nothing, so subclasses override only those they need.
 */
package com.meldetec.rutando.rcisneros.level;

public abstract class LoadListenerAdapter implements LoadListener {

    @Override
    public void onLoaded(Object from, int level) {

    }

    @Override
    public void onUnloaded(Object from, int level) {

    }
}
