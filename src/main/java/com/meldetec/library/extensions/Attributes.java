/*
 * Copies resource ids from the app's R into constants, so library code refers to them through
 * these classes rather than through the app's package. Each value is read once, when its class is
 * initialised.
 */
package com.meldetec.library.extensions;

import com.meldetec.rutando.rcisneros.R;

/**
 * The library's resource ids, which live in the app's R.
 */
public final class Attributes {

    /**
     * Each galleryAttr_ constant is a position in the galleryAttr array, used to read that
     * attribute from the TypedArray that the array yields when a view's attributes are obtained.
     */
    public static final class Styleable {
        public static final int[] galleryAttr = R.styleable.galleryAttr;
        public static final int galleryAttr_circular = R.styleable.galleryAttr_circular;
        public static final int galleryAttr_changeThreshold = R.styleable.galleryAttr_changeThreshold;
        public static final int galleryAttr_cancelSlideShowOnTouch = R.styleable.galleryAttr_cancelSlideShowOnTouch;
        public static final int galleryAttr_slideShowInterval = R.styleable.galleryAttr_slideShowInterval;
        public static final int galleryAttr_autoStartSlideShow = R.styleable.galleryAttr_autoStartSlideShow;
        public static final int[] customFont = R.styleable.customFont;
    }

    /** String resources holding the GLSL sources of the map renderer. */
    public static final class ShaderNames {
        public static final int shader2D = R.string.shader2D;
        public static final int atlasShader2D = R.string.atlasShader2D;
        public static final int shader2D_Rot = R.string.shader2D_Rot;
        public static final int atlasShader2D_Rot = R.string.atlasShader2D_Rot;
        public static final int shaderFragment = R.string.shaderFragment;
    }
}
