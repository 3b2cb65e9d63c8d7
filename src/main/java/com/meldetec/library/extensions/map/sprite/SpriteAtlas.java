/*
 * Packs a sprite's frames from drawable resources into one power-of-two bitmap grid, uploads it as
 * a single texture and animates by moving a texture-coordinate window across the grid. buildAtlas
 * sizes every cell from the first frame and sets textureId, which isLoaded checks. nextFrame then
 * moves the offset that setUniforms sends to the shader, while the scale stays one frame's size.
 */
package com.meldetec.library.extensions.map.sprite;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.opengl.GLES20;

import com.meldetec.library.extensions.BitmapLoader;
import com.meldetec.library.extensions.ViewUtils;
import com.meldetec.library.extensions.geo.MathConstants;
import com.meldetec.library.extensions.map.MapRenderer;

public class SpriteAtlas {

    private int[] frameIds;
    protected int frameCount;
    private int frameIndex;
    private Context context;
    protected int textureId;
    private float frameWidth;
    private float frameHeight;
    private float cellWidth;
    private float cellHeight;
    private int columns;
    private int rows;
    private float atlasWidth;
    private float atlasHeight;
    private float uvOffsetX;
    private float uvOffsetY;
    private float uvScaleX;
    private float uvScaleY;
    private int tickCounter;

    /**
     * Square around the origin, in pixels, with a half-side equal to half the frame diagonal, so
     * it covers the frame at any rotation.
     */
    protected RectF bounds;

    protected SpriteAtlas(Context context, int[] frameIds) {

        this.context = context;
        this.frameIds = frameIds;
        this.frameIndex = 0;
        this.frameCount = frameIds != null ? frameIds.length : 0;
        this.uvOffsetX = 0f;
        this.uvOffsetY = 0f;
        this.tickCounter = 0;
    }

    public void release() { textureId = 0; }

    public void setUniforms(int offsetUniform, int scaleUniform) {

        GLES20.glUniform2f(offsetUniform, uvOffsetX, uvOffsetY);
        GLES20.glUniform2f(scaleUniform, uvScaleX, uvScaleY);
    }

    public void buildAtlas(BitmapLoader bitmapLoader, int maxAtlasWidth, MapRenderer renderer) {

        // Nothing is built without frames or a context, which leaves a new atlas unloaded.
        if(frameCount <= 0 || context == null) {
            return;
        }

        Drawable drawable = ViewUtils.getDrawableRes(context, frameIds[0]);

        if(drawable == null) {
            return;
        }

        int width = drawable.getIntrinsicWidth();
        int height = drawable.getIntrinsicHeight();
        float density = this.context.getResources().getDisplayMetrics().density;
        frameWidth = width / density;
        frameHeight = height / density;

        // Calculate cell size with 2px padding
        cellWidth = width + 2;

        // Columns that fit within the maximum atlas width
        columns = (int) Math.floor(maxAtlasWidth / cellWidth);

        // rows is the row count, and 1 means a single unpadded row. frameCount equal to
        // columns takes the else branch with ceil giving 1.
        if(frameCount < columns) {
            columns = frameCount;
            rows = 1; // Single row
            cellHeight = height;
        }
        else {
            // Example: 30x40 px frames, maxAtlasWidth 256 and 12 frames give cellWidth 32, 8
            // columns, 2 rows and cellHeight 42.
            rows = (int) Math.ceil(frameCount / (float) columns);
            cellHeight = height + 2;
        }

        // A 30x40 frame gives radius 25 and bounds from -25 to 25 on both axes.
        float radius = 0.5f * (float) Math.sqrt(width*width + height*height);
        bounds = new RectF(-radius, -radius, radius, radius);

        // Calculate total dimensions as powers of two
        int bmWidth = 1 << (int) Math.ceil(Math.log(columns * cellWidth) * MathConstants.LOG2_E);
        // Shifting 1 always yields a power of two; the exponent is the logarithm of the grid's
        // pixel extent, scaled by LOG2_E and rounded up.
        int bmHeight = 1 << (int) Math.ceil(Math.log(rows * cellHeight) * MathConstants.LOG2_E);

        this.atlasWidth = bmWidth;
        this.atlasHeight = bmHeight;

        // Create transparent bitmap
        Bitmap atlasBitmap = bitmapLoader != null ?
                bitmapLoader.createBitmap(bmWidth, bmHeight) : Bitmap.createBitmap(bmWidth, bmHeight, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(atlasBitmap);
        Paint clearPaint = new Paint();
        clearPaint.setColor(0x00000000);
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        // Clears every pixel whatever the bitmap held, so padding and unused cells sample as
        // transparent.
        canvas.drawRect(0f, 0f, bmWidth, bmHeight, clearPaint);

        // Draw each frame
        int xPos = 0;
        int yPos = 0;
        int col = 0;

        for(int resId : frameIds) {

            drawable = ViewUtils.getDrawableRes(context, resId);
            if(drawable != null) {
                drawable.setBounds(xPos, yPos, xPos + width, yPos + height);
                drawable.draw(canvas);
            }

            // Advances even when a drawable is missing, so frame i always sits in cell i, as
            // nextFrame assumes.
            xPos += cellWidth;
            col++;

            if(col >= columns) {

                col = 0;
                xPos = 0;
                yPos += cellHeight;
            }
        }

        // Scale uses the unpadded frame size, so sampling stops before the 2 px gap to the next
        // cell.
        uvScaleX = width / atlasWidth;
        uvScaleY = height / atlasHeight;

        this.textureId = renderer.createTexture(atlasBitmap);

        // Handed back only after createTexture has consumed it.
        if(bitmapLoader != null) {
            bitmapLoader.recycleBitmap(atlasBitmap);
        }
    }

    public boolean isLoaded() {
        return this.textureId != 0;
    }

    public void nextFrame() {

        if(frameCount > 1) {

            // Switches frame on every third call; frameIndex wraps to 0 after the last frame.
            tickCounter = (tickCounter + 1) % 3;

            if(tickCounter == 0) {

                frameIndex = (frameIndex + 1) % frameCount;
                if(rows == 1) {
                    uvOffsetX = (cellWidth * frameIndex) / atlasWidth;
                }
                else {
                    // Cells are row-major. With 8 columns, frameIndex 11 is row 1, column 3,
                    // giving offsets 3 * cellWidth / atlasWidth and cellHeight / atlasHeight. In a
                    // single row, uvOffsetY stays 0.
                    int row = frameIndex / columns;
                    uvOffsetY = row * cellHeight / atlasHeight;
                    uvOffsetX = cellWidth * (frameIndex - (row * columns)) / atlasWidth;
                }
            }
        }
    }

    public float getFrameWidth() { return frameWidth; }
    public float getFrameHeight() { return frameHeight; }

    public int getTextureId() { return this.textureId; }
}
