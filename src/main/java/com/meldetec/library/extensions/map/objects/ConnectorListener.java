package com.meldetec.library.extensions.map.objects;

/**
 * Told when a connector line's length or angle changes.
 */
public interface ConnectorListener {
    void onGeometryChanged(ConnectorLine line);
}
