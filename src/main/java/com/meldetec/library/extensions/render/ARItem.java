/*
 * Describes one point placed in an AR view: its Mercator position, sprites, size, display flags
 * taken from an optional ARItemConfig, and runtime state such as distance, screen point, bearing,
 * label and highlight. Distance and highlight changes are pushed to registered ItemListeners.
 * Items order themselves from farthest to nearest, and updateLabel rebuilds the distance text only
 * when the rounded distance changes in a way that alters it.
 */
package com.meldetec.library.extensions.render;

import android.graphics.PointF;

import com.meldetec.library.extensions.JGTextManager;
import com.meldetec.library.extensions.geo.MercatorPoint;
import com.meldetec.library.extensions.opengl.Sprite;

import java.util.ArrayList;

public class ARItem implements Comparable{
    private boolean enabled;
    private Object tag;

    private float distance;
    public float getDistance() {return distance;}

    protected float bearing;
    protected float sizeFactor;
    protected float factorX;
    protected float factorZ;
    protected float heightOffset;
    protected boolean showTotem;
    protected boolean showFicha;
    protected boolean showText;
    protected boolean use3D;

    protected float zoomFactor;
    protected boolean visible;


    // Parámetros calculados
    protected String label;
    protected MercatorPoint position;

    protected float opacity;

    protected boolean active;
    protected boolean loaded;
    protected boolean locked;
    private boolean pinned;


    /**
     * Read only by updateLabel: when it is zero, an unchanged distance still makes updateLabel
     * return true.
     */
    protected int pendingUpdates;

    protected Sprite nearImage;
    protected Sprite farImage;
    protected float size;
    protected float minDistance;
    protected float maxDistance;


    /**Punto donde se ubica el centro del sprite en la pantalla
     *
     */
    protected PointF screenPoint;

    public ARItem(
            final MercatorPoint position,
            float size,
            final Sprite nearImage,
            final Sprite farImage,
            final ARItemConfig config,
            Object tag)
        {
            this.nearImage = nearImage;
            this.farImage = farImage;
            this.size = size;
            listeners=null;

            // With a config, the position is shifted by its X and Y offsets and its Z offset
            // becomes heightOffset. Without one, the position is copied and every display flag is
            // on except use3D.
            if (config!=null) {
                factorX =config.getFactorX();
                factorZ =config.getFactorZ();
                heightOffset =config.getOffsetZ();

                showTotem =config.isTotem();
                showFicha =config.isShowFicha();
                showText =config.isShowText();
                use3D =config.isUse3D();
                this.position=new MercatorPoint(
                    position.mercatorX +config.getOffsetX(),
                    position.mercatorY + config.getOffsetY()
                );
            } else {
                this.position=new MercatorPoint(position);
                factorX =1f;
                factorZ =1f;
                heightOffset =0f;
                showTotem=true;
                showFicha=true;
                showText=true;
                use3D =false;
            }

            this.opacity = 1;
            this.zoomFactor =4;
            // -1 differs from any non-negative rounded distance, so the first updateLabel call
            // always builds the label.
            lastRoundedDistance=-1;
            enabled=true;
            this.tag = tag;

            this.active = true;
        this.loaded = false;
        this.locked = false;
        this.pinned = false;
        this.minDistance=0;
        this.maxDistance=1000000000;
            this.pendingUpdates=0;

            this.screenPoint=new PointF();
    }


    /**
     * Reverses the natural order so that sorting puts the farthest item first: comparing an item
     * at 50 with one at 20 gives -1, so the 50 item comes first.
     */
    public int compareDistance(ARItem another) {
        return (distance<another.distance)?1:(distance>another.distance)?-1:0;
    }

    public Object getTag() {  return tag;    }

    public void setDistance(float newValue) {
        // Listeners hear only real changes, and only when showText is set, so items without text
        // stay silent.
        if (newValue!=distance) {
            distance = newValue;
            if (showText && listeners!=null) for (ItemListener listener:listeners) listener.onDistanceChanged(this, newValue);
        }
    }

    public void setScreenPosition(float x, float y) {
        screenPoint.set(x,y);
        // atan2(x, y) measures the angle from the positive y axis toward positive x;
        // JGARView.moveToItem uses it as the horizontal target.
        bearing= (float) Math.atan2(x,y);
    }



    private ArrayList<ItemListener> listeners;

    public void addListener(ItemListener listener){
        // The list is created lazily, so items with no listeners keep it null; every notifying
        // method checks for that.
        if (listeners==null) listeners=new ArrayList<ItemListener>(1);
        listeners.add(listener);
    }


    public boolean isPinned() {
        return pinned;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isActive() {
        return active;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public boolean isLocked() {
        return locked;
    }

    private boolean highlighted;
    private boolean selectable;

    public boolean isHighlighted() {
        return highlighted;
    }

    public boolean isSelectable() {
        return selectable;
    }

    public boolean isShowFicha() {
        return showFicha;
    }

    public boolean isShowText() {
        return showText;
    }

    private float lastRoundedDistance;

    /**
     * Returns true when the label text changed or, with no pending updates, when the distance did
     * not change. Below 1000, a new rounded value always rebuilds the label. From 1000 up, for
     * example 1234 after 1236, the text is formatted again but reported only if it differs from
     * the current label.
     */
    public boolean updateLabel(){
        boolean result=false;
        int newRoundedDistance=Math.round(distance);
        if (newRoundedDistance!=lastRoundedDistance){
            lastRoundedDistance=newRoundedDistance;
            if ((label==null) || (lastRoundedDistance<1000)) {
                label = JGTextManager.formatDistance(lastRoundedDistance);
                result=true;
            } else {
                String auxLabel=JGTextManager.formatDistance(lastRoundedDistance);
                if (!auxLabel.equals(label)) {
                    label=auxLabel;
                    result=true;
                }
            }
        } else {
            if (pendingUpdates==0) result=true;
        }
        return result;
    }

    public interface ItemListener {
        void onDistanceChanged(ARItem item, float distance);
        void onHighlightChanged(ARItem item, boolean highlighted);
    }

    /**
     * Empty implementations let a listener override only the callback it needs.
     */
    public static abstract class ListenerAdapter implements ItemListener {

        @Override
        public void onDistanceChanged(ARItem item, float distance) {
        }

        @Override
        public void onHighlightChanged(ARItem item, boolean highlighted) {

        }
    }


    public void setHighlighted(boolean highlighted) {
        if (this.highlighted != highlighted) {
            this.highlighted=highlighted;
            // Unlike distance changes, highlight changes are sent whether or not showText is set.
            if (listeners!=null) for (ItemListener listener:listeners) listener.onHighlightChanged(this, highlighted);
        }
    }

    public void setSelectable(boolean selectable) {
        this.selectable = selectable;
    }


    @Override
    public int compareTo(Object another) {
        // Any argument that is not an ARItem throws ClassCastException here.
        return compareDistance((ARItem)another);
    }

    public MercatorPoint getPosition() {
        return position;
    }

    public void removeListener(ItemListener listener) {
        if (listeners!=null) listeners.remove(listener);

    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }
}
