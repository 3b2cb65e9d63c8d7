package com.meldetec.library.extensions.map.polyline;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.Rect;

import com.meldetec.library.extensions.map.MapRenderer;

/**
 * Draws route pieces into one square bitmap shared by all tiles of a layer and uploads it as the
 * texture of the tile being drawn.
 */
public class Painter {

    private Bitmap bitmap;
    private Canvas canvas;
    private Paint paint;
    private Rect clip = new Rect();

    public Painter(int size) {
        bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        canvas = new Canvas(bitmap);
        paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
    }

    /**
     * The stroke width: pieces drawn with another width are drawn again.
     */
    public float getScale() {
        return paint.getStrokeWidth();
    }

    public void setClipRect(Rect rect) {
        clip.set(rect);
    }

    /**
     * Clears the clip rect and draws the path there, with its origin moved to (x, y).
     */
    public void drawPath(Path path, float x, float y) {
        canvas.save();
        canvas.clipRect(clip);
        canvas.drawColor(0, PorterDuff.Mode.CLEAR);
        canvas.translate(x, y);
        canvas.drawPath(path, paint);
        canvas.restore();
    }

    /**
     * Uploads the bitmap into the given texture, or into a new one when it is 0, and returns it.
     */
    public int uploadTexture(int texture, MapRenderer renderer) {
        return renderer.updateTexture(bitmap, texture);
    }

    public void setColor(int color) {
        paint.setColor(color);
    }

    public void setStrokeWidth(float width) {
        paint.setStrokeWidth(width);
    }

    public void setAntiAlias(boolean antiAlias) {
        paint.setAntiAlias(antiAlias);
    }
}
