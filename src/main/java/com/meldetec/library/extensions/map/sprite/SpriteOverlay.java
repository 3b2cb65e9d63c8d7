/*
 * Places an animated SpriteAtlas at a map position as a map object, culling it against the view
 * with the atlas bounds before drawing. The animation advances with position updates. The pixel
 * offset found during the visibility check is what getOffsetX and getOffsetY report.
 */
package com.meldetec.library.extensions.map.sprite;

import android.graphics.PointF;
import android.graphics.RectF;

import com.meldetec.library.extensions.geo.MercatorPoint;
import com.meldetec.library.extensions.map.MapRenderer;
import com.meldetec.library.extensions.map.objects.MapObject;

public class SpriteOverlay extends MapObject {

    private SpriteAtlas atlas;
    private PointF offset;
    private RectF bounds = new RectF();

    public SpriteOverlay(boolean visible) {
        super(0.0F, 28.0F);
        init(visible);
    }

    private void init(boolean visible) {
        this.drawable = visible;
        this.dirty = false;
        this.atlas = null;
        offset = new PointF();
    }

    @Override
    public void setPosition(MercatorPoint position) {
        super.setPosition(position);
        // The animation only advances once an atlas has been assigned.
        if (atlas != null) {
            atlas.nextFrame();
        }
    }

    public void setAtlas(SpriteAtlas atlas) {
        this.atlas = atlas;
    }

    @Override
    public boolean checkVisibility(MapRenderer renderer) {
        // Any of these makes the overlay invisible, and the cached inRange is overwritten so later
        // calls agree.
        if (atlas == null || disabled || (hidden && changedOnToggle) || !atlas.isLoaded()) {
            return inRange = false;
        }

        // The screen position and view test are redone only when the object is dirty or the map
        // moves; otherwise the last result stands.
        if (dirty || renderer.isMoving()) {
            renderer.geoToPixelsInto(position, offset);
            bounds.set(atlas.bounds);
            bounds.offset(offset.x, offset.y);
            inRange = renderer.intersectsView(bounds);
            dirty = false;
        }

        return inRange;
    }

    public void draw(MapRenderer renderer) {
        if (checkVisibility(renderer)) {
            renderer.drawTexture(atlas);
            renderer.drawOverlay(this);
        }
    }

    public SpriteAtlas getAtlas() { return atlas; }

    public float getOffsetX() {
        return offset.x;
    }

    public float getOffsetY() {
        return offset.y;
    }
}
