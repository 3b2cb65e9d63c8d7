/*
 * A point of interest whose placement depends on camera zoom. The (String, min, max) constructor
 * reads "lon|lat|zoom" waypoints separated by ";" and slides the position between them. The
 * (String, position, min, max) constructor reads "zoom|scale|anchor" stops and slides a screen
 * offset whose size is the scale and whose direction comes from the anchor. checkVisibility reruns
 * interpolation only when the zoom changes; it then projects the position, builds a hit box from
 * the anchored, rotated icon bounds plus that offset, and tests the box against the view.
 * containsPoint and the focus getters read what that call left behind.
 */
package com.meldetec.library.extensions.map.objects.poi;

import android.graphics.PointF;
import android.graphics.RectF;
import android.util.Log;

import com.meldetec.library.extensions.geo.MercatorPoint;
import com.meldetec.library.extensions.map.MapRenderer;
import com.meldetec.library.extensions.map.objects.MapObject;
import com.meldetec.library.extensions.opengl.Sprite;

public class ZoomIntervalPoi extends MapObject {
    private static class ZoomPoint {
        public double lon;
        public double lat;
        public float zoom;

        /**
         * Reads "lon|lat|zoom"; with fewer fields all stay 0.
         */
        public ZoomPoint(String str) {
            String[] values = str.split("\\|");

            if (values.length > 2) {
                lon = Double.parseDouble(values[0]);
                lat = Double.parseDouble(values[1]);
                zoom = Float.parseFloat(values[2]);
            }
        }
    }

    private static class ZoomStop {
        public float zoom;
        public float scale;
        public int anchor;

        /**
         * Reads "zoom|scale|anchor"; with fewer fields all stay 0.
         */
        public ZoomStop(String str) {
            String[] values = str.split("\\|");

            if (values.length > 2) {
                zoom = Float.parseFloat(values[0]);
                scale = Float.parseFloat(values[1]);
                anchor = Integer.parseInt(values[2]);
            }
        }
    }

    /**
     * Holds ZoomPoint or ZoomStop entries, depending on the constructor, in ascending zoom order,
     * which the stepping loops rely on; intervalIndex marks the lower end of the current interval.
     */
    private Object[] intervals;
    /**
     * 2^(upper zoom − lower zoom) − 1 for the current interval: the divisor that turns the current
     * zoom into a 0-to-1 fraction.
     */
    private double zoomSpan;
    /**
     * Longitude difference across the interval for waypoints, or scale difference for stops;
     * deltaY is used only by waypoints.
     */
    private double deltaX;
    private double deltaY;
    private Sprite iconSource;
    private PointF anchorRatio = new PointF(0.5f, 0.5f);
    private RectF bounds;
    private RectF rotatedBounds;
    private RectF hitBounds;
    private PointF screenPos;
    private PointF focusPoint;
    private boolean centerAnchored;
    private boolean multiInterval;
    private boolean rotatesWithMap;
    private float rotationOffset;
    /**
     * -100 marks the rotation as not yet applied, so the next comparison in checkVisibility sees a
     * change.
     */
    private float appliedRotation;
    private boolean inZoomRange;
    /**
     * Starting at -1 makes the first checkVisibility see a new zoom.
     */
    private double lastZoom;
    private int intervalIndex;
    private PointF offsetPoint;
    private boolean hasOffset;
    private int anchorIndex;

    public ZoomIntervalPoi(MercatorPoint position, float min, float max) {
        super(position, min, max);

        intervals = null;
        bounds = new RectF();
        rotatedBounds = new RectF();
        hitBounds = new RectF();
        screenPos = new PointF();
        focusPoint = new PointF();
        centerAnchored = true;
        rotationOffset = 0;
        inZoomRange = false;
        lastZoom = -1;
        appliedRotation = -100;
        changedOnToggle = true;
        rotatesWithMap = true;
        hasOffset = false;
    }

    public ZoomIntervalPoi(String str, float min, float max) {
        this(new MercatorPoint(0, 0), min, max);
        if (str != null && str.length() > 0) {
            String[] intervals = str.split(";");
            // A single entry is a fixed "lon|lat" position that never interpolates.
            if (intervals.length == 1) {
                String[] fixedPoint = intervals[0].split("\\|");
                if (fixedPoint.length > 1) {
                    this.position.set(Double.parseDouble(fixedPoint[0]), Double.parseDouble(fixedPoint[1]));
                }
            } else {
                this.multiInterval = true;
                this.intervals = new ZoomPoint[intervals.length];
                intervalIndex = 0;
                for (int i = 0; i < this.intervals.length; ++i) {
                    this.intervals[i] = new ZoomPoint(intervals[i]);
                }

                // Starts on the first interval; checkVisibility moves intervalIndex once a real
                // zoom is known.
                initInterval((ZoomPoint) this.intervals[intervalIndex + 1], (ZoomPoint) this.intervals[intervalIndex]);
            }
        } else {
            Log.e("PoiObject", "error loading intervals");
        }
    }

    public ZoomIntervalPoi(String str, MercatorPoint position, float min, float max) {
        this(position, min, max);

        if (str != null && str.length() > 0) {
            String intervals[] = str.split(";");
            offsetPoint = new PointF(0, 0);
            hasOffset = true;
            multiInterval = false;
            intervalIndex = 0;
            this.intervals = new ZoomStop[intervals.length];
            for (int i = 0; i < this.intervals.length; ++i) {
                this.intervals[i] = new ZoomStop(intervals[i]);
            }

            // With several stops, the anchor and the starting interval come from the first stop; a
            // single stop fixes anchor and offset for every zoom.
            if (this.intervals.length > 1) {
                initIntervalStop((ZoomStop) this.intervals[intervalIndex + 1], (ZoomStop) this.intervals[intervalIndex]);
            } else {
                setAnchorIndex(((ZoomStop) this.intervals[intervalIndex]).anchor);
            }

            applyAnchor(anchorIndex, ((ZoomStop) this.intervals[intervalIndex]).scale);
        }

    }

    private void applyAnchor(int i, float scale) {
        float finalX;
        float finalY;

        // Indices 0 to 3 shift along x, and 4 and above along y. Example with scale 5: index 2
        // gives (5, 0), index 1 gives (-5, 0), index 4 gives (0, -5) and index 5 gives (0, 5).
        finalX = i > 3 ? 0.0f : (i & 1) != 0 ? -scale : scale;
        finalY = i >= 4 ? ((i & 1) != 0 ? scale : -scale) : 0.0f;

        offsetPoint.set(finalX, finalY);
    }

    private void setAnchorFlags(PointF anchor, int flags) {
        // Bit 1 sets the x ratio to 1, otherwise 0; bit 2 sets the y ratio to 0, otherwise 1.
        // Example: flags 0 give (0, 1), so bounds run from 0 to width in x and from −height to 0
        // in y.
        anchor.x = (flags & 1) != 0 ? 1.0f : 0.0f;
        anchor.y = ((flags & 2) != 0) ? 0.0f : 1.0f;
    }

    private void initInterval(ZoomPoint max, ZoomPoint min) {
        // Example: a lower zoom of 10 and an upper zoom of 12 give zoomSpan 2² − 1 = 3.
        zoomSpan = Math.pow(2.0, max.zoom - min.zoom) - 1.0;

        deltaX = max.lon - min.lon;
        deltaY = max.lat - min.lat;
    }

    private void initIntervalStop(ZoomStop max, ZoomStop min) {
        zoomSpan = Math.pow(2.0, max.zoom - min.zoom) - 1.0;
        deltaX = max.scale - min.scale;
        setAnchorIndex(min.anchor);
    }

    /**
     * Builds the axis-aligned box around bounds rotated by the cached cosAngle and sinAngle; the
     * angle argument is only tested for zero. Each sign quadrant picks the corners that minimise
     * and maximise x·cos − y·sin and x·sin + y·cos; with both non-negative, the left edge comes
     * from the left-bottom corner.
     */
    private void rotateBounds(float angle) {
        if (angle == 0) {
            rotatedBounds.set(bounds);
        } else {
            if (sinAngle < 0.0f) {
                if (cosAngle < 0.0f) {
                    rotatedBounds.left = bounds.right * cosAngle - bounds.top * sinAngle;
                    rotatedBounds.right = bounds.left * cosAngle - bounds.bottom * sinAngle;
                    rotatedBounds.top = bounds.right * sinAngle + bounds.bottom * cosAngle;
                    rotatedBounds.bottom = bounds.left * sinAngle + bounds.top * cosAngle;
                } else {
                    rotatedBounds.left = bounds.left * cosAngle - bounds.top * sinAngle;
                    rotatedBounds.right = bounds.right * cosAngle - bounds.bottom * sinAngle;
                    rotatedBounds.top = bounds.right * sinAngle + bounds.top * cosAngle;
                    rotatedBounds.bottom = bounds.left * sinAngle + bounds.bottom * cosAngle;
                }
            } else {
                if (cosAngle < 0.0f) {
                    rotatedBounds.left = bounds.right * cosAngle - bounds.bottom * sinAngle;
                    rotatedBounds.right = bounds.left * cosAngle - bounds.top * sinAngle;
                    rotatedBounds.top = bounds.left * sinAngle + bounds.bottom * cosAngle;
                    rotatedBounds.bottom = bounds.right * sinAngle + bounds.top * cosAngle;
                } else {
                    rotatedBounds.left = bounds.left * cosAngle - bounds.bottom * sinAngle;
                    rotatedBounds.right = bounds.right * cosAngle - bounds.top * sinAngle;
                    rotatedBounds.top = bounds.left * sinAngle + bounds.top * cosAngle;
                    rotatedBounds.bottom = bounds.right * sinAngle + bounds.bottom * cosAngle;
                }
            }
        }
    }

    /**
     * Keeps the current width and height and moves the box so the anchor-ratio point sits on the
     * origin; a null ratio centres it.
     */
    private void updateAnchorBounds() {
        float width = bounds.width();
        float height = bounds.height();
        if (anchorRatio != null) {
            bounds.left = -anchorRatio.x * width;
            bounds.top = -anchorRatio.y * height;
        } else {
            bounds.left = width * -0.5f;
            bounds.top = height * -0.5f;
        }
        bounds.right = bounds.left + width;
        bounds.bottom = bounds.top + height;
    }

    private void refreshRotation() {
        // When the flag is false, checkVisibility applies rotation from the camera, so only the
        // marker is reset here.
        if (rotatesWithMap) {
            rotateBounds(rotation);
        } else {
            appliedRotation = -100;
        }
    }

    /**
     * Example: waypoints at zooms 10, 12 and 14, with index 0 and zoom 13, step forward to index
     * 1, and initInterval then spans 12 to 14.
     */
    private void interpolateInterval() {
        ZoomPoint to = (ZoomPoint) intervals[intervalIndex];
        if (intervalIndex > 0 && to.zoom >= lastZoom) {
            // Step back to the interval that holds the current zoom
            do {
                --intervalIndex;
            } while (intervalIndex > 0 && ((ZoomPoint) intervals[intervalIndex]).zoom >= lastZoom);
            to = (ZoomPoint) intervals[intervalIndex];
            initInterval(((ZoomPoint) intervals[intervalIndex + 1]), to);
        } else if (intervalIndex < intervals.length - 1 && ((ZoomPoint) intervals[intervalIndex + 1]).zoom < lastZoom) {
            // Step forward to the interval that holds the current zoom
            do {
                ++intervalIndex;
            } while (intervalIndex < intervals.length - 1 && ((ZoomPoint) intervals[intervalIndex + 1]).zoom < lastZoom);
            to = (ZoomPoint) intervals[intervalIndex];

            if (intervalIndex < intervals.length - 1) {
                initInterval(((ZoomPoint) intervals[intervalIndex + 1]), to);
            }
        }

        // At or below the first waypoint, or on the last, the position snaps to that waypoint.
        if (intervalIndex == intervals.length - 1 || (intervalIndex == 0 && to.zoom >= lastZoom)) {
            this.position.set(to.lon, to.lat);
        } else {
            // Continuing the example, zoom 13 gives (2¹ − 1) / 3 = 1/3 of the way from the zoom-12
            // point to the zoom-14 point, which is linear in map scale rather than in zoom.
            double delta = (Math.pow(2.0, lastZoom - to.zoom) - 1.0) / zoomSpan;
            this.position.set(to.lon + (delta * deltaX), to.lat + (delta * deltaY));
        }
    }

    private void interpolateStop() {
        ZoomStop to = null;
        boolean fixed = false;

        // to is assigned inside the conditions; the branch below reassigns it in every case.
        if (intervalIndex > 0 && ((to = ((ZoomStop) intervals[intervalIndex])).zoom >= lastZoom)) {
            // Step back to the interval that holds the current zoom
            do {
                --intervalIndex;
            } while (intervalIndex > 0 && (to = ((ZoomStop) intervals[intervalIndex])).zoom >= lastZoom);
        } else if (intervalIndex < intervals.length - 1 && ((ZoomStop) intervals[intervalIndex + 1]).zoom < lastZoom) {
            // Step forward to the interval that holds the current zoom
            do {
                ++intervalIndex;
            } while (intervalIndex < intervals.length - 1 && ((ZoomStop) intervals[intervalIndex + 1]).zoom < lastZoom);
        }

        if (intervalIndex < intervals.length - 1) {
            to = (ZoomStop) intervals[intervalIndex];
            initIntervalStop(((ZoomStop) intervals[intervalIndex + 1]), to);
            if (intervalIndex == 0 && to.zoom >= lastZoom) {
                fixed = true;
            }
        } else {
            // Past the last stop, its anchor and scale apply unchanged; the same holds at or below
            // the first stop.
            to = (ZoomStop) intervals[intervals.length - 1];
            setAnchorIndex(to.anchor);
            fixed = true;
        }

        if (fixed) {
            applyAnchor(anchorIndex, to.scale);
        } else {
            double delta = (Math.pow(2.0, lastZoom - to.zoom) - 1.0);
            // Example: stops at zooms 10 and 12 with scales 4 and 10, at zoom 11, give 4 + 1 × 6 /
            // 3 = 6.
            applyAnchor(anchorIndex, (float) (to.scale + (delta * deltaX / zoomSpan)));
        }
    }

    public void setSize(float width, float height) {
        // Uses the current anchor ratio, which stays (0.5, 0.5) until an anchor index is set.
        bounds.left = -anchorRatio.x * width;
        bounds.top = -anchorRatio.y * height;
        bounds.right = bounds.left + width;
        bounds.bottom = bounds.top + height;

        refreshRotation();
    }

    public void setAnchorIndex(int index) {
        // applyAnchor later reads this same index for the offset direction, while its low two bits
        // place the box here.
        anchorIndex = index;
        setAnchorFlags(anchorRatio, index);

        updateAnchorBounds();
        refreshRotation();
    }

    public void setIcon(Sprite image) {
        iconSource = image;
        if (iconSource != null) {
            setSize(iconSource.getWidth(), iconSource.getHeight());
        }
    }

    /**
     * The point, taken relative to screenPos, is turned by the inverse rotation into the unrotated
     * bounds' frame.
     */
    public boolean containsPoint(PointF point) {
        // Be as lazy as possible, check the axis-aligned bounds first
        return hitBounds.contains(point.x, point.y) && (!hasRotation() ||
                bounds.contains((point.x - screenPos.x) * cosAngle +
                                (point.y - screenPos.y) * sinAngle,
                        (point.y - screenPos.y) * cosAngle -
                                (point.x - screenPos.x) * sinAngle));
    }

    /**
     * Interpolation and the range test run only when the zoom changes; inZoomRange keeps the
     * result. The screen position and hit box are recomputed on every call.
     */
    @Override
    public boolean checkVisibility(MapRenderer camera) {
        // changedOnToggle is true from the constructor, so a hidden object of this class is always
        // out of range.
        if (disabled || (hidden && changedOnToggle)) {
            inRange = false;
        } else {
            if (lastZoom != camera.getZoom()) {
                lastZoom = camera.getZoom();
                inZoomRange = lastZoom >= minZoom && lastZoom < maxZoom;
                if (intervals != null && inZoomRange) {
                    if (multiInterval) {
                        interpolateInterval();
                    } else if (intervals.length > 1) {
                        interpolateStop();
                    }
                }
            }

            if (!inZoomRange) {
                inRange = false;
            } else {
                // Follow the camera rotation plus this object's own rotation
                if (!rotatesWithMap) {
                    float rot = camera.getRotation() + rotationOffset;
                    if (rot != appliedRotation) {
                        appliedRotation = rot;
                        // super.setRotation is used so the override does not store the summed
                        // angle in rotationOffset, which would add the camera rotation again next
                        // frame.
                        super.setRotation(rot);
                        rotateBounds(rot);
                    }
                }

                camera.geoToPixelsInto(position, screenPos);

                hitBounds.set(rotatedBounds);
                if (hasOffset) {
                    hitBounds.offset(screenPos.x + offsetPoint.x, screenPos.y + offsetPoint.y);
                } else {
                    hitBounds.offset(screenPos.x, screenPos.y);
                }

                // With centerAnchored, the focus is the projected position; otherwise it is the
                // centre of the hit box, which includes anchoring and offset.
                if (centerAnchored) {
                    focusPoint.set(screenPos.x, screenPos.y);
                } else {
                    focusPoint.set(hitBounds.centerX(), hitBounds.centerY());
                }

                inRange = camera.intersectsView(hitBounds);
            }
        }

        return inRange;
    }

    @Override
    public void setRotation(float rotation) {
        // The angle is also kept as rotationOffset. With rotatesWithMap false, checkVisibility
        // adds the camera rotation to it later; otherwise the bounds are rotated again now.
        super.setRotation(rotation);
        rotationOffset = rotation;
        refreshRotation();
    }

    public Sprite getIcon() {
        return iconSource;
    }

    public float getWidth() {
        return bounds.width();
    }

    public float getHeight() {
        return bounds.height();
    }

    public float getFocusX() {
        return focusPoint.x;
    }

    public float getFocusY() {
        return focusPoint.y;
    }
}
