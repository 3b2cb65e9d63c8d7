package com.meldetec.library.extensions.geo;

/**
 * Constantes de proyección (EPSG:3857) y angulares.
 */
public final class MathConstants {

    public static final double QUARTER_PI = Math.PI / 4;
    public static final double HALF_TURN = Math.PI;
    public static final double FULL_TURN = 2 * Math.PI;
    public static final double TWO_PI = FULL_TURN;
    public static final double MAX_PITCH = Math.PI / 2;

    /** Mercator y = OFFSET - SCALE * (fraction of the world height from the top), in radians. */
    public static final double MERCATOR_OFFSET = Math.PI;
    public static final double MERCATOR_SCALE = 2 * Math.PI;

    /** log(x) * INV_LN2 = log2(x). */
    public static final double INV_LN2 = 1 / Math.log(2);
    public static final double LOG2_E = INV_LN2;
    public static final double LOG2_FACTOR = INV_LN2;
    public static final double LOG2_SCALE = INV_LN2;

    /** Angle of the screen's x axis: an east-pointing direction gets angle 0. */
    public static final double ANGLE_OFFSET = Math.PI / 2;
    /** Heading 0 (north) points up the screen. */
    public static final double HEADING_OFFSET = Math.PI / 2;
    /** Initial panorama field of view, in degrees. */
    public static final double DEFAULT_FOV = 60;

    /** Tiles per metre at each zoom level: 2^z / world width. */
    public static final double[] ZOOM_SCALES = new double[29];

    static {
        for (int z = 0; z < ZOOM_SCALES.length; z++)
            ZOOM_SCALES[z] = Math.pow(2, z) / 4.007501668557849E07;
    }

    private MathConstants() {
    }
}
