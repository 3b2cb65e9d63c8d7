/*
 * Base for items placed on the map at a Mercator position, visible in the half-open zoom range
 * [minZoom, maxZoom) unless disabled or hidden. It also caches the cosine and sine of its
 * rotation. ConnectorLines subscribe as observers and are told through onMarkerMoved whenever
 * setPosition runs; their lists are taken from, and returned to, a static pool. checkVisibility
 * decides each frame whether the object is in range, and draw forwards to a MapObjectListener only
 * when drawable is set.
 */
package com.meldetec.library.extensions.map.objects;

import com.meldetec.library.extensions.geo.MercatorPoint;
import com.meldetec.library.extensions.map.MapRenderer;
import com.meldetec.library.extensions.map.MapStateTracker;
import com.meldetec.library.extensions.map.items.MapObjectListener;

import java.util.ArrayDeque;
import java.util.ArrayList;

/**
 * Generic class for components that will be rendered on the map
 */
public class MapObject {
    /**
     * Shared by every MapObject: emptied observer lists wait here for reuse, so objects without
     * lines keep observers null.
     */
    private static ArrayDeque<ArrayList<ConnectorLine>> listPool = new ArrayDeque<ArrayList<ConnectorLine>>();

    protected MercatorPoint position;

    protected float cosAngle;
    protected float sinAngle;

    protected MapObjectListener listener;
    private Object userData;

    protected double minZoom;
    protected double maxZoom;
    protected boolean disabled;
    protected boolean hidden;
    protected boolean changedOnToggle;
    /**
     * Set by position changes, enable toggles and, with changedOnToggle, hide toggles; nothing in
     * this class clears it.
     */
    protected boolean dirty;

    protected boolean drawable;
    protected boolean inRange;

    private ArrayList<ConnectorLine> observers;
    protected float rotation;

    public MapObject() {
        // Defaults to the Mercator origin and a zoom range of 0 to 28.
        this(new MercatorPoint(0, 0), 0, 28.0f);

    }

    public MapObject(float min, float max) {
        this(new MercatorPoint(0, 0), min, max);
    }

    public MapObject(MercatorPoint position, float min, float max) {
        this.position = position;
        userData = null;
        // Starting at -1 makes the setRotation(0) below count as a change, which fills cosAngle
        // with 1 and sinAngle with 0.
        rotation = -1;
        setRotation(0);
        observers = null;
        changedOnToggle = false;
        minZoom = min;
        maxZoom = max;
        disabled = false;
        hidden = false;
        drawable = false;
        dirty = false;
    }

    private static void recycleList(ArrayList<ConnectorLine> list) {
        list.clear();
        listPool.push(list);
    }

    private static ArrayList<ConnectorLine> obtainList() {
        if (listPool.size() > 0) {
            return listPool.pop();
        } else {
            return new ArrayList<ConnectorLine>();
        }
    }

    public double getMinZoom() {
        return minZoom;
    }

    public void setPosition(MercatorPoint position) {
        // The reference is stored, not copied. It must be assigned before notifying, because each
        // observer reads getPosition back inside onMarkerMoved.
        this.position = position;
        if (observers != null) {
            for (ConnectorLine listener : observers) {
                listener.onMarkerMoved(this);
            }
        }
        dirty = true;
    }

    /**
     * Adding the same line twice gives two entries and two notifications per move.
     */
    public void addObserver(ConnectorLine listener) {
        if (observers == null) {
            observers = obtainList();
        }

        observers.add(listener);
    }

    public void setListener(MapObjectListener listener) {
        this.listener = listener;
    }

    public void setUserData(Object value) {
        userData = value;
    }

    /**
     * A toggle sets dirty only for objects with changedOnToggle, and never clears a pending dirty
     * flag.
     */
    public void setHidden(boolean value) {
        if (hidden != value) {
            hidden = value;
            dirty = dirty || changedOnToggle;
        }
    }

    /**
     * Returns true only when the angle changes. A zero angle takes the identity branch, so
     * cosAngle and sinAngle become 1 and 0 without any trigonometry.
     */
    protected boolean updateRotation(float value) {
        boolean retval = false;
        if (rotation != value) {
            rotation = value;
            if (hasRotation()) {
                cosAngle = (float) Math.cos(rotation);
                sinAngle = (float) Math.sin(rotation);
            } else {
                cosAngle = 1.0f;
                sinAngle = 0.0f;
            }
            retval = true;
        }

        return retval;
    }

    public boolean checkVisibility(MapRenderer renderer) {
        if (disabled || (hidden && changedOnToggle)) {
            inRange = false;
        } else {
            // Example: minZoom 10 and maxZoom 15 accept zoom 10 and zoom 14.9 but reject zoom 15.
            inRange = renderer.getZoom() >= minZoom && renderer.getZoom() < maxZoom;
        }

        return inRange;
    }

    public double getMaxZoom() {
        return maxZoom;
    }

    /**
     * Disables this marker
     *
     * @param value True to disable, false to enable
     */
    public void setDisabled(boolean value) {
        if (disabled != value) {
            disabled = value;
            dirty = true;
        }
    }

    public void removeObserver(ConnectorLine listener) {
        // Only call this for a line that was added, since observers is null while none is
        // registered. Removing a line that is not listed changes nothing; removing the last entry
        // sends the list back to the pool.
        if (observers.remove(listener) && observers.size() == 0) {
            recycleList(observers);
            observers = null;
        }
    }

    /**
     * Rotation in radians
     *
     * @param angle Angle of rotation in radians
     */
    public void setRotation(float angle) {
        updateRotation(angle);
    }

    public float getCosAngle() {
        return cosAngle;
    }

    public float getSinAngle() {
        return sinAngle;
    }

    public boolean isInRange() {
        return inRange;
    }

    public boolean hasRotation() {
        return rotation != 0;
    }

    public boolean isHidden() {
        return hidden;
    }

    public boolean isDisabled() {
        return disabled;
    }

    public Object getUserData() {
        return userData;
    }

    public float getRotation() {
        return rotation;
    }

    public void draw(MapStateTracker stateTracker) {
        if (drawable && listener != null) {
            listener.onMapChanged(this, stateTracker);
        }
    }

    public MercatorPoint getPosition() {
        return position;
    }
}
