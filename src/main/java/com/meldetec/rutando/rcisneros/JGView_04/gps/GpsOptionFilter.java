package com.meldetec.rutando.rcisneros.JGView_04.gps;

/**
 * Decides whether a GPS option can be chosen now.
 */
public interface GpsOptionFilter
{
    boolean accept(GpsOption item);
}
