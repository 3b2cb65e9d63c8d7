/*
 * An axis-aligned rectangle in tile coordinates tagged with its zoom, built from edges, a
 * TileRange, another rect at a new zoom or mercator bounds. The intersection and point tests first
 * bring both sides to a common zoom by power-of-two scaling.
 */
package com.meldetec.library.extensions.geo;

public class TileRect {
	public double minX,minY,maxX,maxY;
	public int zoom;

	public TileRect(double _minX,double _minY,double _maxX,double _maxY, int _zoom){
		minX=_minX; minY=_minY; maxX=_maxX; maxY=_maxY; zoom=_zoom;
	}
	public TileRect(TileRange range){
		// The range's max is raised by one, so a range with minX = maxX = 4 yields a rect from 4
		// to 5, one tile wide.
		minX=range.minX; minY=range.minY; maxX=range.maxX+1; maxY=range.maxY+1; zoom=range.zoom;
	}
	public TileRect(TileRect other,int target_zoom){
		minX=other.minX; minY=other.minY; maxX=other.maxX; maxY=other.maxY; zoom = other.zoom; rescale(target_zoom);
	}
	public static TileRect fromBounds(BoundingBox bounds, int targetZoom){
		// Mercator maxY becomes tile minY, because y is measured downward from the constant.
		return new TileRect(
				(bounds.minX+2.0037508342789244E07)*MathConstants.ZOOM_SCALES[targetZoom],
				(2.0037508342789244E07-bounds.maxY)*MathConstants.ZOOM_SCALES[targetZoom],
				(bounds.maxX+2.0037508342789244E07)*MathConstants.ZOOM_SCALES[targetZoom],
				(2.0037508342789244E07-bounds.minY)*MathConstants.ZOOM_SCALES[targetZoom],
				targetZoom
		);
	}
	
	public static boolean intersects(TileRect t1, TileRect t2){
		if (t1.zoom!=t2.zoom) {
			// The higher-zoom side is copied down to the lower zoom, so neither argument is
			// changed.
			if (t1.zoom<t2.zoom) t2=new TileRect(t2,t1.zoom); else t1=new TileRect(t1,t2.zoom);
		}
		// Comparisons are inclusive, so rects that only share an edge count as intersecting.
		return (t1.minX<=t2.maxX && t1.maxX>=t2.minX && t1.minY<=t2.maxY && t1.maxY>=t2.minY);
	}
	
	/**
	 * The point is used as given, so it must already be at this rect's zoom; the zoom field is
	 * untouched.
	 */
	public void expand(double x, double y) {
		if (minX>x) minX=x;
		if (maxX<x) maxX=x;
		if (minY>y) minY=y;
		if (maxY<y) maxY=y;
	}
	
	public void rescale(int targetzoom) {
		if (targetzoom != zoom) {
			double f = (zoom > targetzoom) ? 1.0 / (1 << (zoom - targetzoom)) : (1 << (targetzoom - zoom));
			minX *= f; minY *= f; maxX *= f; maxY *= f;
			zoom = targetzoom;
		}
	}
	
	public boolean containsPoint(TilePoint point){
		// Works on a rescaled copy, so the caller's point keeps its zoom.
		if (point.zoom!=zoom) point = new TilePoint(point,zoom);
		return (point.x>=minX &&point.x<=maxX&&point.y>=minY && point.y<=maxY);
	}
	
	public boolean intersects(TileRect other){
		return intersects(this,other);
	}

}
