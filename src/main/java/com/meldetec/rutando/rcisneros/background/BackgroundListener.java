/*
 * Receives a BackgroundNews once that news reports its loading has finished.
 */
package com.meldetec.rutando.rcisneros.background;

public interface BackgroundListener
{
    void onLoaded(BackgroundNews news);
}
