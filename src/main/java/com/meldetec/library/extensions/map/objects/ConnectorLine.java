/*
 * Draws a straight connector between two map objects as a sprite. The line observes each endpoint,
 * so when an endpoint moves, onMarkerMoved copies its position into startVector or endVector.
 * updateGeometry then recomputes distance and angle, marks the line dirty and notifies the
 * ConnectorListeners. createTexture renders one horizontal stroke into a power-of-two texture.
 * updateVisibility projects the endpoints to the screen and caches the midpoint, pixel length and
 * texture world size, which the renderer reads through the getters when draw hands it this line.
 */
package com.meldetec.library.extensions.map.objects;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

import com.meldetec.library.extensions.BitmapLoader;
import com.meldetec.library.extensions.geo.GeoPoint;
import com.meldetec.library.extensions.geo.MathConstants;
import com.meldetec.library.extensions.map.MapRenderer;

import java.util.ArrayList;

public class ConnectorLine {
    private ArrayList<ConnectorListener> listeners = new ArrayList<ConnectorListener>();
    private float angle;
    private float distance;
    private GeoPoint endVector;
    private GeoPoint startVector;
    /**
     * Set on every geometry update and cleared once updateVisibility has projected the line again,
     * so a still camera reuses the last projection.
     */
    private boolean dirty = false;
    private int color;
    private int shadowColor;
    /**
     * Zero means no texture: isReady tests for it and invalidate resets to it.
     */
    private int textureId;
    private float strokeWidth;
    private MapObject from;
    private MapObject to;
    private float worldSize;
    private boolean hidden;
    private boolean visible;

    // Visible shit
    private float midX;
    private float midY;
    private float length;
    private float cachedWorldSize;

    public ConnectorLine(int color, int shadowColor, float width) {
        endVector = new GeoPoint(0, 0);
        startVector = new GeoPoint(0, 0);
        this.color = color;
        this.shadowColor = shadowColor;
        this.strokeWidth = width;
        this.textureId = 0;

        from = null;
        to = null;

        hidden = false;
        visible = false;
    }

    private void unobserve(MapObject marker) {
        if (marker != null) {
            marker.removeObserver(this);
        }
    }

    private void observe(MapObject marker) {
        if (marker != null) {
            marker.addObserver(this);
        }
    }

    /**
     * The local distance stays -1 while either endpoint is missing. Fields and listeners change
     * when both endpoints exist, or when one is missing but the stored distance is still above -1,
     * which writes -1. Further calls with a missing endpoint change nothing.
     */
    private void updateGeometry() {
        float distance = -1;
        float angle = 0.0f;
        boolean update = this.distance > -1.0f;

        if (from != null && to != null) {
            distance = (float) startVector.distanceTo(endVector);
            // The y difference is to minus from, but the x difference is from minus to;
            // MathConstants.ANGLE_OFFSET is then subtracted from the radian result.
            angle = (float) (Math.atan2(to.getPosition().mercatorY - from.getPosition().mercatorY, from.getPosition().mercatorX - to.getPosition().mercatorX) - MathConstants.ANGLE_OFFSET);
            update = true;
        }

        if (update) {
            this.distance = distance;
            this.angle = angle;
            dirty = true;

            for (ConnectorListener listener : listeners) {
                listener.onGeometryChanged(this);
            }
        }
    }

    public void createTexture(BitmapLoader bitmapFactory, MapRenderer renderer) {
        // The texture holds twice the stroke width plus a margin, rounded up to a power of 2
        float scale = renderer.getDensity();
        // Example: density 2 and strokeWidth 4 give 2 × (8 + 2) = 20 pixels, whose base-2 log of
        // about 4.32 rounds up to 5, so size is 32 and worldSize is 16.
        int size = 1 << (int) Math.ceil(MathConstants.INV_LN2 * Math.log(scale * (2.0f * strokeWidth + 2.0f)));
        // worldSize is the texture edge in the unscaled units strokeWidth uses, since the canvas
        // is scaled by density before drawing.
        worldSize = size / scale;

        Paint paint = new Paint();
        Bitmap temp;

        if (bitmapFactory != null) {
            temp = bitmapFactory.createBitmap(size, size);
        } else {
            temp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        }

        Canvas canvas = new Canvas(temp);

        // A bitmap from the loader may hold old pixels, so it is cleared first; a new ARGB_8888
        // bitmap already starts transparent.
        if (bitmapFactory != null) {
            paint.setColor(0x00000000);
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
            canvas.drawRect(0, 0, size, size, paint);
        }

        paint.setColor(color);
        paint.setStrokeWidth(strokeWidth);
        paint.setStyle(Paint.Style.STROKE);
        paint.setAntiAlias(true);
        // The CLEAR mode must be dropped here, or the stroke would erase pixels instead of
        // painting them.
        paint.setXfermode(null);
        paint.setShadowLayer(1.5f, 0.0f, 2.0f, shadowColor);

        canvas.scale(scale, scale);
        // The stroke spans the full width at half height, leaving margin above and below for its
        // width and shadow.
        canvas.drawLine(0, worldSize * 0.5f, worldSize, worldSize * 0.5f, paint);
        textureId = renderer.createTexture(temp);

        // Recycled only after createTexture has taken the pixels.
        if (bitmapFactory != null) {
            bitmapFactory.recycleBitmap(temp);
        }
    }

    /**
     * The observer registration moves from the old object to the new one before geometry is
     * recomputed; null clears the endpoint, and distance falls to -1.
     */
    public void setFrom(MapObject value) {
        if (from != value) {
            unobserve(from);
            from = value;
            observe(from);
            onMarkerMoved(from);
        }
    }

    public void setTo(MapObject value) {
        if (to != value) {
            unobserve(to);
            to = value;
            observe(to);
            onMarkerMoved(to);
        }
    }

    public void setHidden(boolean value) {
        hidden = value;
    }

    public boolean isReady() {
        return textureId != 0;
    }

    public void invalidate() {
        textureId = 0;
    }

    public int getTextureId() {
        return textureId;
    }

    /**
     * A marker that is neither endpoint is ignored; if one object is both endpoints, only
     * startVector is refreshed. A null marker skips the copy but still recomputes geometry.
     */
    public void onMarkerMoved(MapObject marker) {
        if (marker != null) {
            if (marker == from) {
                startVector.setFromMercator(marker.getPosition());
            } else if (marker == to) {
                endVector.setFromMercator(marker.getPosition());
            } else {
                return;
            }
        }

        updateGeometry();
    }

    public float getLength() {
        return length;
    }

    public float getCachedWorldSize() {
        return cachedWorldSize;
    }

    public float getAngle() {
        return angle;
    }

    public float getMidX() {
        return midX;
    }

    public float getMidY() {
        return midY;
    }

    public float getDistance() {
        return distance;
    }

    /**
     * A line is skipped when distance over the view resolution, or its pixel length, is below 2 /
     * density. The screen projection is redone only when dirty or while the renderer is
     * moving; otherwise the previous result is reused. dirty is cleared even when the line ends up
     * hidden.
     */
    public boolean updateVisibility(MapRenderer renderer) {
        boolean retval;

        if (from == null || to == null || hidden) {
            visible = false;
            retval = false;
        } else {
            float minScreen = 2.0f / renderer.getDensity();
            // Cheap rejection before any projection; with density 2, minScreen is 1.0.
            if (distance / renderer.getViewResolution() < minScreen) {
                visible = false;
                retval = false;
            } else {
                if (dirty || renderer.isMoving()) {
                    visible = false;
                    // These locals shadow the from and to fields, hence this.from and this.to.
                    PointF from = renderer.geoToPixels(this.from.getPosition());
                    PointF to = renderer.geoToPixels(this.to.getPosition());

                    if (renderer.clipLine(from, to, strokeWidth * 2.0f)) {
                        float dx = to.x - from.x;
                        float dy = to.y - from.y;
                        float length = (float) Math.sqrt(dx * dx + dy * dy);

                        if (length >= minScreen) {
                            visible = true;
                            midX = (from.x + to.x) * 0.5f;
                            midY = (from.y + to.y) * 0.5f;
                            this.length = length;
                            // Copied together with midX, midY and length, so the getters describe
                            // the same projection.
                            this.cachedWorldSize = worldSize;
                        }
                    }

                    dirty = false;
                }
                retval = visible;
            }
        }

        return retval;
    }

    /**
     * No isReady check is made here before handing the line to drawSprite.
     */
    public void draw(MapRenderer renderer) {
        if (updateVisibility(renderer)) {
            renderer.drawSprite(this);
        }
    }
}
