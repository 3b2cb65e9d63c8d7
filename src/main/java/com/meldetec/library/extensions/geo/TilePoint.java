/*
 * A point in tile coordinates tagged with its zoom. fromMercator shifts x and y by a fixed
 * constant, flipping y, and scales both by ZOOM_SCALES at the target zoom.
 */
package com.meldetec.library.extensions.geo;

public class TilePoint {
	public double x,y;
	public int zoom;

	public TilePoint(double _x,double _y,int _zoom){
		x=_x; y=_y; zoom=_zoom;
	}
	public TilePoint(TilePoint other,int target_zoom){
		x=other.x; y=other.y; zoom=other.zoom; rescale(target_zoom);
	}
	static public TilePoint fromMercator(double mercatorx, double mercatory, int targetzoom){
		return new TilePoint((mercatorx+2.0037508342789244E07)*MathConstants.ZOOM_SCALES[targetzoom], (2.0037508342789244E07-mercatory)*MathConstants.ZOOM_SCALES[targetzoom], targetzoom);
	}
	static public TilePoint fromPoint(MercatorPoint src, int targetzoom){
		return fromMercator(src.mercatorX, src.mercatorY, targetzoom);
	}

	/**
	 * Each zoom step doubles or halves the coordinates. Going from zoom 5 to 3 gives f = 1/(1<<2)
	 * = 0.25, so x 40 becomes 10.
	 */
	public void rescale(int targetzoom) {
		if (targetzoom != zoom) {
			double f = (zoom > targetzoom) ? 1.0 / (1 << (zoom - targetzoom)) : (1 << (targetzoom - zoom));
			x *= f; y *= f;
			zoom = targetzoom;
		}
	}
}
