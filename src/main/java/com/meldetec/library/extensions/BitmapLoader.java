package com.meldetec.library.extensions;

import android.graphics.Bitmap;

import java.io.File;

/**
 * Allocates, decodes and takes back the bitmaps the library draws with, so an app can pool and
 * reuse their memory.
 */
public interface BitmapLoader {

    /**
     * A mutable ARGB_8888 bitmap of the given size, possibly reused from a pool.
     */
    Bitmap createBitmap(int width, int height);

    /**
     * Decodes a file, reusing the given bitmap's memory when it fits.
     */
    Bitmap decodeBitmap(File file, Bitmap reuse);

    Bitmap decodeBitmap(String fileName, Bitmap reuse);

    /**
     * Hands a bitmap back; it must not be used afterwards.
     */
    void recycleBitmap(Bitmap bitmap);
}
