/*
 * Converts between mercator bounding boxes and tile-coordinate rectangles measured from the
 * top-left corner of the box given to the constructor, with tile y growing as mercator y falls.
 * The constructor's zoom is the floor of INV_LN2 times the log of a fixed constant over the larger
 * side, so a larger box never gives a higher zoom.
 */
package com.meldetec.library.extensions.geo;

public class TileConverter {
	private MercatorPoint origin;
	private int zoom;
	
	public int getZoom() {
		return zoom;
	}

	public TileConverter(BoundingBox bounds){
		origin = bounds.topLeft();
		zoom = (int) Math.floor(MathConstants.INV_LN2 * Math.log(4.007501668557849E07 / Math.max(bounds.width(), bounds.height())));
	}
	
	/**
	 * Reverses toTileRect at rect.zoom: tile maxY maps to the lower mercator y and tile minY to
	 * the higher one. The result goes into outBox, which is also returned.
	 */
	public BoundingBox toBounds(TileRect rect, BoundingBox outBox) {
		outBox.set(
				origin.mercatorX +rect.minX / MathConstants.ZOOM_SCALES[rect.zoom],origin.mercatorY -rect.maxY / MathConstants.ZOOM_SCALES[rect.zoom],
				origin.mercatorX +rect.maxX / MathConstants.ZOOM_SCALES[rect.zoom],origin.mercatorY -rect.minY / MathConstants.ZOOM_SCALES[rect.zoom]
		);
		return outBox;
	}
	
	public TileRect toTileRect(BoundingBox bounds, int targetzoom){
		return new TileRect(
				(bounds.minX-origin.mercatorX)    *MathConstants.ZOOM_SCALES[targetzoom],
				(origin.mercatorY-bounds.maxY)    *MathConstants.ZOOM_SCALES[targetzoom],  
				(bounds.maxX-origin.mercatorX)    *MathConstants.ZOOM_SCALES[targetzoom], 
				(origin.mercatorY-bounds.minY)    *MathConstants.ZOOM_SCALES[targetzoom],
				targetzoom
		);
	}

}
