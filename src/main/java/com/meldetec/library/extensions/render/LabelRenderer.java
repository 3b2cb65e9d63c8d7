/*
 * Draws augmented-reality items with OpenGL ES 2.0 as billboard quads that turn with the view.
 * Each item gets an optional two-part totem from a small per-item vertex buffer, then its image,
 * then an optional text label. The label is drawn with a Canvas into a power-of-two bitmap and
 * uploaded as a texture. createBuffers must run with a GL context before anything is uploaded.
 * updateSize rebuilds the static quad layout and flags it for upload on the next drawItems, and
 * loadSprites sizes the totem vertices from the current width. drawItems caches the heading and
 * tilt that hitTest reuses to rebuild the same transform.
 */
package com.meldetec.library.extensions.render;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.opengl.GLES20;

import com.meldetec.library.extensions.BitmapLoader;
import com.meldetec.library.extensions.geo.MathConstants;
import com.meldetec.library.extensions.opengl.GlMatrix;
import com.meldetec.library.extensions.opengl.ImageListGL;
import com.meldetec.library.extensions.opengl.Sprite;

import java.nio.FloatBuffer;
import java.util.List;

public class LabelRenderer {
	private float textSize;
	private float glyphScale;
	private RectF quadRect;
	private float aspect;
	private BitmapLoader bitmapPool;
	private Rect bitmapBounds;
	private Paint clearPaint;
	private Paint textPaint;
	private Rect textBounds;
	private float texScaleX;
	private float texScaleY;
	private float textX;
	private float textY;
	private Bitmap bitmap;
	private Canvas canvas;
	/**
	 * GL buffer names from createBuffers: vertexBuffer holds the static quad layout, and
	 * dynamicBuffer holds the eight totem vertices that are rewritten for each item.
	 */
	private int vertexBuffer;
	private int dynamicBuffer;
	private float scale;
	private Sprite[] sprites;
	private FloatBuffer vertexFloats;
	/**
	 * Eight x,y,z vertices: 0-3 form the first totem quad and 4-7 the second. updateSpriteMetrics
	 * sets their x values and updateVertexData sets their y values.
	 */
	private float[] vertexData;
	private boolean buffersReady;
	private float lastWidth;
	private float lastHeight;
	/**
	 * Scratch matrices that are reused on every call, so drawing allocates no matrices.
	 */
	private float[] modelMatrix, inverseMatrix, localMatrix, touchMatrix;
	private float viewCos, viewSin;
	private float tiltCos, tiltSin;
	private float scrollY;
	/**
	 * updateSize sets this when it rebuilds quadVertices; drawItems uploads the layout and clears
	 * the flag under this object's lock.
	 */
	private boolean dirty;
	/**
	 * Static, so every LabelRenderer shares it and it holds the layout from the most recent
	 * updateSize of any of them.
	 */
	private static FloatBuffer quadVertices;
	
	public LabelRenderer(float scale){
		localMatrix = new float[16];
		modelMatrix = new float[16];
		inverseMatrix = new float[16];
		touchMatrix = new float[16];
		vertexData = new float[]{
			0.0f, 0.0f, 0.0f,
			0.0f, 0.0f, 0.0f,
			0.0f, 0.0f, 0.0f,
			0.0f, 0.0f, 0.0f,
			0.0f, 0.0f, 0.0f,
			0.0f, 0.0f, 0.0f,
			0.0f, 0.0f, 0.0f,
			0.0f, 0.0f, 0.0f
		};
		vertexFloats = GlMatrix.createFloatBuffer(vertexData);
		sprites = new Sprite[6];
		for (int i=0; i< sprites.length; i++) sprites[i] = null;
		clearPaint = new Paint();
		clearPaint.setStyle(Paint.Style.FILL);
		clearPaint.setColor(0x00000000);
		clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
		bitmapBounds = new Rect(0, 0, 0, 0);
		textBounds = new Rect();
		quadRect = new RectF();
		textPaint = new Paint();
		textPaint.setColor(0xffffffff);
		textPaint.setStyle(Paint.Style.FILL);
		textPaint.setTextAlign(Paint.Align.CENTER);
		buffersReady = false;
		lastWidth = 0.0f;
		lastHeight = 0.0f;
		bitmap = null;
		this.scale = scale;
		// Base text size at a width of 50; updateTextSize scales it by the real width.
		textSize = 12*scale;
		aspect = 48.0f/72.0f;
		dirty = false;
	}
	private void drawSprite(ARItem item, ArRenderer renderer) {
		Sprite texture;
		float[] matrixP;
		// Lift of the quad above the item's point. With zoomFactor 1 and opacity 0.5 the quad is
		// raised by 0.25 and drawn at half size, because opacity also scales x and y.
		float adjustedA = item.zoomFactor-0.5f;
		// Calculate M-V matrix
		GlMatrix.setIdentity(modelMatrix);
		// Places the item at its ground point, with the screen y becoming depth, and applies
		// scrollY. It then rotates by the heading and tilt cached in drawItems so the quad faces
		// the camera.
		GlMatrix.translate(modelMatrix, item.screenPoint.x, item.heightOffset-scrollY, -item.screenPoint.y);
		GlMatrix.rotateY(modelMatrix, viewCos, viewSin);
		GlMatrix.rotateX(modelMatrix, tiltCos, tiltSin);
		GlMatrix.translate(modelMatrix, 0.0f, adjustedA*item.opacity, 0.0f);
		GlMatrix.scale(modelMatrix, item.opacity, item.opacity, 1.0f);
		// Move to GL view space with prospective transform
		matrixP = renderer.getMatrix(0);
		GlMatrix.multiply(matrixP, modelMatrix, localMatrix);
		renderer.setMvpMatrix(localMatrix);

		if (item.showTotem) {
			// Quad 0-3 spans from the origin down by adjustedA-glyphScale*aspect, and quad 4-7
			// continues a further glyphScale below it.
			updateVertexData(adjustedA-glyphScale*aspect);
			// updateVertexData unbinds the array buffer after uploading, so the buffer must be
			// bound again before the attribute pointer is set.
			GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, dynamicBuffer);
			// Highlighted items use slots 5 and 4 instead of 1 and 0. When bindSprite returns
			// false the draw is skipped.
			if (renderer.bindSprite(sprites[item.isHighlighted()?5:1])) {
				GLES20.glVertexAttribPointer(0, 3, GLES20.GL_FLOAT, false, 12, 0);
				GLES20.glDrawElements(GLES20.GL_TRIANGLES, 6, GLES20.GL_UNSIGNED_SHORT, 0);
			}
			if (renderer.bindSprite(sprites[item.isHighlighted()?4:0])) {
				// Byte offset 48 is vertex 4, the start of the second totem quad.
				GLES20.glVertexAttribPointer(0, 3, GLES20.GL_FLOAT, false, 12, 48);
				GLES20.glDrawElements(GLES20.GL_TRIANGLES, 6, GLES20.GL_UNSIGNED_SHORT, 0);
			}
			// Restores the static buffer, which the image and text draws below read from.
			GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexBuffer);
		}

		texture = item.isHighlighted()?item.farImage:item.nearImage;
		if (renderer.bindSprite(texture)) {
			// Offset 0 of the static buffer is the full quad made of vertices 0-3.
			GLES20.glVertexAttribPointer(0, 3, GLES20.GL_FLOAT, false, 12, 0);
			GLES20.glDrawElements(GLES20.GL_TRIANGLES, 6, GLES20.GL_UNSIGNED_SHORT, 0);
		}
		if (item.showText) {
			// When updateLabel reports a change, the label bitmap is redrawn and uploaded;
			// otherwise the item's previously uploaded texture id is bound.
			if (item.updateLabel()) {
				drawLabel(item, renderer);
			} else {
				renderer.bindTexture(item.pendingUpdates);
			}
			// Limits sampling to the w×h corner of the power-of-two bitmap that actually holds
			// text.
			renderer.setAtlasUniforms(0f, 0f, texScaleX, texScaleY);
			// Text quad starts at vertex 14 of the static buffer
			GLES20.glVertexAttribPointer(0, 3, GLES20.GL_FLOAT, false, 12, 168);
			GLES20.glDrawElements(GLES20.GL_TRIANGLES, 6, GLES20.GL_UNSIGNED_SHORT, 0);
		}
	}

	private void drawLabel(ARItem item, ArRenderer renderer) {
		// No canvas exists until updateTextSize has run with a positive width.
		if (canvas == null) return;
		// Clears the whole bitmap to transparent, because one bitmap is reused for every label.
		canvas.drawRect(bitmapBounds, clearPaint);
		textPaint.getTextBounds(item.label, 0, item.label.length(), textBounds);
		// textX centers the text horizontally through the centered alignment. Adding half the text
		// height to the middle y places the baseline so the glyphs sit roughly centered
		// vertically.
		canvas.drawText(item.label, textX, textY+textBounds.height()*0.5f, textPaint);
		// The item's old texture id is passed in and the returned id is stored back, so each item
		// keeps its own label texture.
		item.pendingUpdates = renderer.updateTexture(bitmap, item.pendingUpdates);
	}

	/**
	 * Fills the y values of the eight totem vertices, leaving vertices 0 and 1 at y 0. It then
	 * uploads the whole array to dynamicBuffer and leaves no array buffer bound.
	 */
	private void updateVertexData(float adjustedA) {
		vertexData[7] = -adjustedA;
		vertexData[10] = -adjustedA;
		vertexData[13] = -adjustedA;
		vertexData[16] = -adjustedA;
		vertexData[19] = -adjustedA-glyphScale;
		vertexData[22] = -adjustedA-glyphScale;
		vertexFloats.put(vertexData).position(0);
		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, dynamicBuffer);
		GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, vertexFloats.capacity()*4, vertexFloats, GLES20.GL_DYNAMIC_DRAW);
		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
	}
	/**
	 * Drops the canvas and hands the bitmap back to the pool when setCache supplied one.
	 */
	private void releaseBitmap() {
		canvas = null;
		if (bitmap != null) {
			if (bitmapPool != null) bitmapPool.recycleBitmap(bitmap);
			bitmap = null;
		}
	}
	private void updateTextSize(float width) {
		if (width > 0) {
			// Example: a textSize of 24 at width 100 gives 48.
			float newTextSize = textSize*(width/50.0f);
			// The bitmap is rebuilt only when the size changes by more than 0.1, so repeated equal
			// sizes do not reallocate it.
			if (Math.abs(textPaint.getTextSize() - newTextSize) > 0.1) {
				textPaint.setTextSize(newTextSize);
				releaseBitmap();
				createBitmap();
			}
		}
	}
	private void createBitmap() {
		// This equals scale*width/50. Example: scale 2 and width 100 give pixelScale 4, a 200×96
		// text area, a 256×128 bitmap, and texture scales of 0.78125 and 0.75.
		float pixelScale = scale*textPaint.getTextSize()/textSize;
		float w = 50.0f*pixelScale;
		float h = pixelScale*24.0f;
		// Round the bitmap size up to powers of two
		bitmapBounds.set(0, 0,
			(1<<(int)Math.ceil(Math.log(w)*MathConstants.LOG2_SCALE)),
			(1<<(int)Math.ceil(Math.log(h)*MathConstants.LOG2_SCALE)));
		texScaleX = w/(float)bitmapBounds.width();
		texScaleY = h/(float)bitmapBounds.height();
		textX = w*0.5f;
		textY = h*0.5f;
		bitmap = bitmapPool != null ? bitmapPool.createBitmap(
			bitmapBounds.width(), bitmapBounds.height()) :
			Bitmap.createBitmap(
				bitmapBounds.width(), bitmapBounds.height(),
				Bitmap.Config.ARGB_8888);
		canvas = new Canvas(bitmap);
	}
	private void uploadBuffers() {
		// Needs both createBuffers and a layout from updateSize. createBuffers uploads directly,
		// and drawItems uploads after updateSize marks a new layout.
		if (buffersReady && quadVertices != null) {
			GLES20.glEnableVertexAttribArray(0);
			GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexBuffer);
			GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER,
				quadVertices.capacity()*4, quadVertices, GLES20.GL_STATIC_DRAW);
			GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
		}
	}
	public Typeface getTypeface() {
		return textPaint.getTypeface();
	}
	public void setScrollY(float value) {
		scrollY = value;
	}
	protected void updateSize(float width, float height) {
		// The layout is rebuilt only when the size changes. Example: 200×300 gives a ratio of 1.5,
		// a quad of ±0.5 by ±0.75, and a touch rectangle 10% larger, ±0.55 by ±0.825.
		if (lastHeight != height || lastWidth != width) {
			lastHeight = height;
			lastWidth = width;
			float ratio = lastHeight/lastWidth;
			float w = 0.5f;
			float h = w * ratio;
			// Bounds used for touch tests
			quadRect.set(-1.1f*w, -1.1f*h, 1.1f*w, 1.1f*h);
			// Pixel to coordinates scale
			float langX = 44.0f/lastWidth;
			float langY = 128.0f/lastWidth;
			updateTextSize(width);
			float textTop = 0.26f*ratio;

			// Vertices 0-3 are the full quad and 4-9 are three horizontal rows at +langX, 0 and
			// -langX. Vertices 10-13 are a left-half strip of height langY below -w, and 14-17 are
			// the text quad from the top down to textTop.
			quadVertices = GlMatrix.createFloatBuffer(new float[]{
				 w,  h, 0.0f,
				-w,  h, 0.0f,
				 w, -h, 0.0f,
				-w, -h, 0.0f,
				 w,  langX, 0.0f,
				-w,  langX, 0.0f,
				 w,   0.0f, 0.0f,
				-w,   0.0f, 0.0f,
				 w, -langX, 0.0f,
				-w, -langX, 0.0f,
				 0.0f, -w, 0.0f,
				-w, -w, 0.0f,
				 0.0f, -w-langY, 0.0f,
				-w, -w-langY, 0.0f,
				 w,  h, 0.0f,
				-w,  h, 0.0f,
				 w,  textTop, 0.0f,
				-w,  textTop, 0.0f
			});
			// Only the new layout is flagged here; drawItems uploads it before its next draw.
			synchronized(this) {
				dirty = true;
			}
		}
	}
	public void setTypeface(Typeface typeface) {
		textPaint.setTypeface(typeface);
		// Only the paint changes; the label bitmap keeps its current size.
		textPaint.setSubpixelText(true);
		textPaint.setAntiAlias(true);
	}
	public void flushLabel(ARItem item, ArRenderer renderer) {
		// Id 0 means the item has no label texture, so resetting it stops a later flush from
		// deleting the same texture twice.
		if (item.pendingUpdates != 0) {
			renderer.deleteTexture(item.pendingUpdates);
			item.pendingUpdates = 0;
		}
	}
	public void setCache(BitmapLoader cache) {
		bitmapPool = cache;
	}
	public void loadSprites(ImageListGL list) {
		sprites[0] = list.getEntry("ra_final");
		sprites[1] = list.getEntry("ra_base_textos");
		sprites[3] = list.getEntry("ra_flecha_abj");
		sprites[2] = list.getEntry("ra_flecha_arr");
		sprites[4] = list.getEntry("ra_final_selec");
		sprites[5] = list.getEntry("ra_base_textos_selec");
		// Slot 0 and slot 1 sizes are converted using the current width, so they only get
		// meaningful values once updateSize has run.
		updateSpriteMetrics(lastWidth);
	}
	public void drawItems(List<ARItem> items, ArRenderer renderer) {
		// The unsynchronized check lets frames without a new layout skip the lock.
		if (dirty) {
			synchronized(this) {
				uploadBuffers();
				dirty = false;
			}
		}
		// Heading and tilt are cached as cosine and sine for drawSprite and for later hitTest
		// calls.
		double heading = -renderer.getOffsetY();
		viewCos = (float)Math.cos(heading);
		viewSin = (float)Math.sin(heading);
		double tilt = renderer.getOffsetX();
		tiltCos = (float)Math.cos(tilt);
		tiltSin = (float)Math.sin(tilt);
		// Program 1 with attribute 0 reading x,y,z from the static buffer is the state every
		// drawSprite call starts from.
		renderer.useProgram(1);
		GLES20.glEnableVertexAttribArray(0);
		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexBuffer);
		GLES20.glVertexAttribPointer(0, 3, GLES20.GL_FLOAT, false, 12, 0);
		GLES20.glEnable(GLES20.GL_BLEND);
		for (ARItem item : items) drawSprite(item, renderer);
		GLES20.glDisable(GLES20.GL_BLEND);
	}
	/**
	 * Repeats drawSprite's transform so the tested area matches the drawn one, and any change to
	 * one transform must be copied to the other. It uses the heading and tilt of the last
	 * drawItems, which are all zero before the first call.
	 */
	public boolean hitTest(ARItem item, float x, float y, ArRenderer renderer) {
		float adjustedA = item.zoomFactor-0.5f;
		PointF projected;
		boolean ok;
		GlMatrix.setIdentity(touchMatrix);
		GlMatrix.translate(touchMatrix, item.screenPoint.x, item.heightOffset-scrollY, -item.screenPoint.y);
		GlMatrix.rotateY(touchMatrix, viewCos, viewSin);
		GlMatrix.rotateX(touchMatrix, tiltCos, tiltSin);
		GlMatrix.translate(touchMatrix, 0.0f, adjustedA*item.opacity, 0.0f);
		GlMatrix.scale(touchMatrix, item.opacity, item.opacity, 1.0f);
		GlMatrix.multiply(renderer.getMatrix(0), touchMatrix, inverseMatrix);
		// Projects two opposite corners of the enlarged touch rectangle; x and y must be in the
		// same space as the result of transformPoint.
		float[] point = new float[]{quadRect.right, quadRect.bottom, 0f, 1f};
		projected = GlMatrix.transformPoint(point, inverseMatrix);
		point[0] = quadRect.left;
		point[1] = quadRect.top;
		PointF projected2 = GlMatrix.transformPoint(point, inverseMatrix);
		// The projected corners can come out in either order, so each axis is tested between the
		// smaller and the larger value.
		if (projected2.x < projected.x) {
			ok = projected2.x <= x && projected.x >= x;
			if (projected2.y < projected.y)
				ok = ok && projected2.y <= y && projected.y >= y;
			else
				ok = ok && projected2.y >= y && projected.y <= y;
		} else {
			ok = projected2.x >= x && projected.x <= x;
			if (projected2.y < projected.y)
				ok = ok && projected2.y <= y && projected.y >= y;
			else
				ok = ok && projected2.y >= y && projected.y <= y;
		}
		return ok;
	}
	public float getTextSize() {
		return textSize;
	}

	public void setTextSize(float size) {
		textSize = size;
		updateTextSize(lastWidth);
	}
	public void createBuffers() {
		// Must run with a current GL context. It marks the buffers ready and uploads any layout
		// that updateSize has already produced.
		buffersReady = true;
		int[] buffers = new int[2];
		GLES20.glGenBuffers(2, buffers, 0);
		vertexBuffer = buffers[0];
		dynamicBuffer = buffers[1];
		uploadBuffers();
	}
	protected void updateSpriteMetrics(float lastWidth) {
		float imageHeight;
		float vScale = 0.5f;

		// Converts sprite pixel sizes into quad units by dividing by the width. Slot 1 gives the x
		// half-extent of vertices 0-3, and slot 0 gives that of vertices 4-7 plus glyphScale.
		// Defaults apply when a slot is empty. Only the array changes here; updateVertexData
		// uploads it at draw time.
		if (sprites[0] != null) {
			glyphScale = sprites[0].getHeight()/lastWidth;
			imageHeight = sprites[0].getWidth()/(lastWidth*2.0f);
		} else {
			glyphScale = 1.0f;
			imageHeight = 0.5f;
		}

		if (sprites[1] != null) {
			vScale = sprites[1].getWidth()/(lastWidth*2.0f);
		}

		vertexData[ 0] =  vScale;
		vertexData[ 3] = -vScale;
		vertexData[ 6] =  vScale;
		vertexData[ 9] = -vScale;
		vertexData[12] =  imageHeight;
		vertexData[15] = -imageHeight;
		vertexData[18] =  imageHeight;
		vertexData[21] = -imageHeight;
		vertexFloats.put(vertexData).position(0);
	}
	public void release() {
		releaseBitmap();
	}
	@Override
	protected void finalize() throws Throwable {
		// Returns the bitmap to the pool as a fallback if release was never called.
		release();
		super.finalize();
	}
}
