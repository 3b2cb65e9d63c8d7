/*
 * Callback through which a LoadTask tells its owner it has finished.
 */
package com.meldetec.rutando.rcisneros.level;

public interface TaskCallback {

    public void onTaskFinished(LoadTask task);
}
