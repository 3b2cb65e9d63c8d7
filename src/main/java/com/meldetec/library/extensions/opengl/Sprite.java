package com.meldetec.library.extensions.opengl;

import android.opengl.GLES20;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * One image in an atlas page: its pixel rect on the page, the page (sheet) it sits on and, once
 * loaded, that page's GL texture. Records are written by ImageListCacheCreator and read back by
 * ImageListGL.
 */
public class Sprite {
	private String name;
	private float offsetX, offsetY;
	private int rotate;
	private float scale;
	private float left, top, right, bottom;
	private int sheet;
	private float textureWidth, textureHeight;
	private int textureId;

	/**
	 * scale is the pixel density the image was drawn for, so its size in DIP is pixels/scale.
	 */
	public Sprite(String name, float offsetX, float offsetY, int rotate, float scale) {
		this.name = name;
		this.offsetX = offsetX; this.offsetY = offsetY;
		this.rotate = rotate;
		this.scale = scale;
		textureWidth = 1; textureHeight = 1;
	}

	public Sprite(DataInput in) throws IOException {
		this(in.readUTF(), in.readFloat(), in.readFloat(), in.readInt(), in.readFloat());
		left = in.readFloat(); top = in.readFloat(); right = in.readFloat(); bottom = in.readFloat();
	}

	public void write(DataOutput out) throws IOException {
		out.writeUTF(name);
		out.writeFloat(offsetX); out.writeFloat(offsetY); out.writeInt(rotate); out.writeFloat(scale);
		out.writeFloat(left); out.writeFloat(top); out.writeFloat(right); out.writeFloat(bottom);
	}

	public void setRect(int x, int y, int w, int h) {
		left = x; top = y; right = x + w; bottom = y + h;
	}

	/**
	 * Moves each edge of the rect by the given pixels.
	 */
	public void translate(float dLeft, float dTop, float dRight, float dBottom) {
		left += dLeft; top += dTop; right += dRight; bottom += dBottom;
	}

	public String getName() { return name; }
	public float getX() { return left; }
	public float getY() { return top; }
	public float getWidth() { return (right - left) / scale; }
	public float getHeight() { return (bottom - top) / scale; }
	public int getSheet() { return sheet; }
	public void setSheet(int sheet) { this.sheet = sheet; }
	public void setTextureSize(float width, float height) { textureWidth = width; textureHeight = height; }
	public int getTexture() { return textureId; }
	public void setTextureId(int textureId) { this.textureId = textureId; }

	/**
	 * Sets the UV offset and UV size of the rect on its page.
	 */
	public void setAtlasUniforms(int offsetUniform, int sizeUniform) {
		GLES20.glUniform2f(offsetUniform, left / textureWidth, top / textureHeight);
		GLES20.glUniform2f(sizeUniform, (right - left) / textureWidth, (bottom - top) / textureHeight);
	}
}
