/*
 * Models a map region read from XML "area" elements: a padded bounding box, a zoom-level range and
 * an optional rotated rectangle. The constructor reads the attributes and then, in a fixed order,
 * pads the box into expandedBounds, derives a rotation from the rectangle's top edge, and
 * precomputes one TileRange per integer level. MapState drives the rest. linkChildren ties
 * together intersecting areas with a higher maxLevel and marks areas that are fully contained as
 * covered. constrain pulls a MapViewState back inside expandedBounds. fillTiles stamps a shared
 * byte tile map and fills only cells still at -1.
 */
package com.meldetec.library.extensions.map;

import android.util.Log;
import android.util.Xml;

import com.meldetec.library.extensions.AttributeReader;
import com.meldetec.library.extensions.geo.BoundingBox;
import com.meldetec.library.extensions.geo.MercatorPoint;
import com.meldetec.library.extensions.geo.TileKey;
import com.meldetec.library.extensions.geo.TileRange;
import com.meldetec.library.extensions.geo.TileRect;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Ordered by maxLevel, highest first: compareTo returns other.maxLevel - maxLevel, so with this at
 * 18 and other at 15 the result is -3 and this area sorts ahead.
 */
public class MapArea implements Comparable
{
	private final double minZoom;
	private final int minLevel;
	private final int maxLevel;
	/**
	 * Value of the "radio" attribute multiplied by the screen density; computeBounds and
	 * computeTiles turn it into map-unit padding.
	 */
	private final float radius;
	/**
	 * Null means the area is axis aligned; when set, slots hold top-left, top-right, bottom-right
	 * and bottom-left in that order, going round the rectangle.
	 */
	private MercatorPoint [] corners = null;
	private final ArrayList<TileRange> tiles;
	private final BoundingBox bounds;
	/**
	 * Starts as a copy of bounds and is then overwritten by computeBounds and, for rotated areas,
	 * by computeRotation.
	 */
	private final BoundingBox expandedBounds;
	private final boolean clip;
	/**
	 * Rotation that makes the rectangle's top edge horizontal; stays at sine 0 and cosine 1 for
	 * axis-aligned areas.
	 */
	private double sine,cosine;
	
	/**
	 * Begins at the "zmax" attribute (default 28) but linkChildren raises it to the highest
	 * maxLevel among the children.
	 */
	private double maxZoom;
	
	/**
	 * Set by another area's linkChildren when this area lies wholly inside that area's expanded
	 * box; MapState then drops covered areas.
	 */
	private boolean covered = false;
	private ArrayList<MapArea> children;

	/**
	 * Expects the reader to sit on an "area" start tag; any missing coordinate defaults to 0.
	 */
	private MapArea(AttributeReader reader, float density) throws IOException, XmlPullParserException
	{
		bounds = new BoundingBox(
			reader.getDouble("xmin", 0d),
			reader.getDouble("ymin", 0d),
			reader.getDouble("xmax", 0d),
			reader.getDouble("ymax", 0d));
			
		expandedBounds = new BoundingBox(bounds);
		
		radius = reader.getFloat("radio", 0f) * density;
		minZoom = reader.getDouble("zmin",0d);
		// Floor and ceil widen fractional zooms outward: zmin 3.5 and zmax 10.2 give levels 3..11,
		// so nine TileRanges are built.
		minLevel = (int)Math.floor(minZoom);
		maxZoom = reader.getDouble("zmax",28d);
		
		maxLevel = (int)Math.ceil(maxZoom);
		
		tiles = new ArrayList<TileRange> (maxLevel - minLevel + 1);
		
		clip = reader.getBoolean("clip", false);
		
		if (reader.moveToChild("rect", true)) {
			corners = new MercatorPoint[4];
			corners[0] = new MercatorPoint(
				reader.getDouble("xtl",0d),
				reader.getDouble("ytl",0d));
			corners[1] = new MercatorPoint(
				reader.getDouble("xtr", 0d),
				reader.getDouble("ytr", 0d));
			// Bottom-left goes into slot 3 and bottom-right into slot 2, so the four points run
			// round the rectangle rather than row by row.
			corners[3] = new MercatorPoint(
				reader.getDouble("xbl", 0d),
				reader.getDouble("ybl", 0d));
			corners[2] = new MercatorPoint(
				reader.getDouble("xbr", 0d),
				reader.getDouble("ybr", 0d));
				
			reader.skip();//skip to next tag
			reader.skip();
		}
		
		// Order matters: computeRotation reads corners and replaces expandedBounds after
		// computeBounds padded it, and computeTiles works from the unpadded bounds.
		computeBounds();
		computeRotation();
		computeTiles();
	}
	
	/**
	 * Rotates each corner by the stored angle (x' = x·cos − y·sin, y' = x·sin + y·cos) and fits
	 * destination around the results. The box is expressed in the rotated frame, so corners and
	 * sine/cosine must already be set.
	 */
	private BoundingBox rotateBounds(BoundingBox destination) {
		MercatorPoint [] newCorners = new MercatorPoint [4];
		for (int i = 0 ; i < 4 ; i++) {
			newCorners[i] = new MercatorPoint (
				corners[i].mercatorX * cosine - corners[i].mercatorY * sine, 
				corners[i].mercatorX * sine   + corners[i].mercatorY * cosine);
		}
		destination.setFromPoints(newCorners);
		
		return destination;
	}
	
	/**
	 * Returns null both when parsing fails (after logging) and when no area element was found, so
	 * callers must handle null.
	 */
	public static ArrayList<MapArea> parse(String data, float density) 
	{	
		try {
			XmlPullParser parser = Xml.newPullParser();
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			parser.setInput(new StringReader(data));
					
			return parseAreas(parser, density);
		} catch (XmlPullParserException e) {
			Log.e("MapView Area","error parsing areas " + e.getMessage());
		} catch (IOException e) {
			Log.e("MapView Area","error parsing areas " + e.getMessage());			
		}
		return null;
	}
	
	/**
	 * nextTag moves onto the root element. The loop then walks its children until next() yields an
	 * END_TAG, skipping any element that is not named "area".
	 */
	private static ArrayList<MapArea> parseAreas(XmlPullParser parser, float density) throws IOException, XmlPullParserException
	{		
		AttributeReader reader = new AttributeReader(parser);
		
		ArrayList<MapArea> list = new ArrayList<MapArea>();
		parser.nextTag();
		
	    while (parser.next() != XmlPullParser.END_TAG) 
		{	    	
			if (parser.getEventType() != XmlPullParser.START_TAG)
				continue;
		
			if (!parser.getName().equals("area")) {
				reader.skip();
				continue;
			}
	        
			list.add(new MapArea(reader, density));
		}
		
		return list.size() > 0 ? list : null;
	}
	
	private boolean isAxisAligned() {
		return corners == null;
	}
	
	private void computeBounds() {
		// Padding equals radius times C / 2^(minZoom+8), which is MapState.resolutionAt(minZoom)
		// for the same constant C. With minZoom 2 the divisor is 2^10 = 1024.
		double zmax = radius * 4.007501668557849E07 / Math.pow(2,minZoom + 8);
		expandedBounds.minX = bounds.minX - zmax;
		expandedBounds.maxX = bounds.maxX + zmax;
		expandedBounds.minY = bounds.minY - zmax;
		expandedBounds.maxY = bounds.maxY + zmax;
	}
	
	private void computeRotation() {		
		if (isAxisAligned()) {
			sine = 0;
			cosine = 1;
		} else {
			// Negated angle of the top edge from corner 0 to corner 1. If that edge rises at 45°,
			// alpha is −45°, and rotating by it lays the edge flat.
			double alpha = -Math.atan2(corners[1].mercatorY - corners[0].mercatorY, corners[1].mercatorX - corners[0].mercatorX);
			cosine = Math.cos(alpha);
			sine = Math.sin(alpha);
			rotateBounds(expandedBounds);
		}
	}
	
	private void computeTiles() {
		tiles.clear();
		for (int i = minLevel ; i <= maxLevel ; i++)
		{	
			// Divisor is 2^(i+7), half the per-level divisor used in computeBounds, so the padding
			// at level i is twice radius times the resolution there. For example, i = 10 shifts by
			// 17 (131072).
			double zmax = radius * 4.007501668557849E07 / (1L << ((i + 8) - 1));
			
			// The list index equals level − minLevel, which fillTiles and intersectsTile rely on.
			TileRect rect = TileRect.fromBounds(bounds.inset(-zmax), i);
			tiles.add(new TileRange(rect));
		}	
	}
	
	public int compareMaxLevel(MapArea other) {
		return other.maxLevel - maxLevel;
	}
	
	/**
	 * tileMap is a row-major grid covering range, row stride range.width(), in which -1 means "not
	 * yet claimed". Every claimed cell gets the level used and is counted. TileKeys to load are
	 * appended to list. Returns 0 for rotated areas or when range.zoom is below minLevel.
	 */
	public int fillTiles(byte [] tileMap, TileRange range, ArrayList<TileKey> list)
	{
		//add as many tiles as we can
		//returns the number of added tiles
		
		int levelBefore = range.zoom;
		// Zooms above maxLevel are served by coarser tiles at maxLevel, handled by the else
		// branch.
		int levelAfter = Math.min(levelBefore, maxLevel);
		
		int predecessorsAdded = 0;
		
		if (levelAfter < minLevel)
			return 0;
		
		//get the new rect this will add
		TileRange levelRect = tiles.get(levelAfter - minLevel);
			
		if (!isAxisAligned()) {
			//no support for rotation
			return 0;
		}
		
		//we need tilemap and range to have the same zoom level for some operations
		if (levelAfter == levelBefore) {
			//fill the map as needed
			
			TileRange subRange = TileRange.intersection(range,levelRect);
			//count the added tiles
			
			int rows = subRange.height();
			int columns = subRange.width();
			if (columns <= 0 || rows <= 0)
				return 0;
			
			// Offsets place subRange inside range's grid. With range at (100,50), width 8, and
			// subRange starting at (102,51), cell i=0,k=0 lands at index (0+1)·8+0+2 = 10.
			int offsetX = subRange.minX - range.minX;
			int offsetY = subRange.minY - range.minY;
			
			int tileSize = range.width();
			
			for (int i = 0 ; i < rows ; i++) {
				int idx = (i + offsetY) * tileSize;
				for (int k = 0 ; k < columns ; k++) {
					int tileIndex = idx + k + offsetX;
					if (tileMap[tileIndex] == -1) {
						list.add(new TileKey(subRange.minX + k, subRange.minY + i, levelAfter));
						tileMap[tileIndex] = (byte)levelAfter;
						predecessorsAdded++;
					}
				}
			}
		} else {
			//map the range to the area's maximum level and find which of its tiles are intersected
			TileRange mappedRange = new TileRange(range, levelAfter);
			TileRange subRange = TileRange.intersection(mappedRange, levelRect);
			
			// Cells per coarse tile along one side: zoom 15 against maxLevel 13 gives 1 << 2 = 4,
			// so a 4×4 block.
			int subTilesPerTile = 1 << (levelBefore - levelAfter);
			
			if (subRange.width() <= 0 || subRange.height() <= 0)
				return 0;
			
			int tileSize = range.width();
			
			TileKey key = new TileKey(subRange.minX, subRange.minY, subRange.zoom);
			
			for (key.tileY = subRange.minY ; key.tileY <= subRange.maxY ; key.tileY++)
			{
				for (key.tileX = subRange.minX ; key.tileX <= subRange.maxX ; key.tileX++)
				{			
					// Coarse key re-expressed at the map's level; the offsets below treat it as
					// the corner of its block in range's grid.
					TileKey sub = new TileKey(key, levelBefore);
					
					int offsetX =  sub.tileX - range.minX;
					int offsetY =  sub.tileY - range.minY;
							
					// Clip the block to range: leading rows and columns before range's start are
					// skipped, and the end stops at range's last row or column. For range.maxX
					// 103, sub.tileX 100 and 8 cells per side, 100 > 96, so maxX = 103−100+1 = 4.
					int minY = sub.tileY >= range.minY ? 0 : range.minY - sub.tileY;
					int minX = sub.tileX >= range.minX ? 0 : range.minX - sub.tileX; 
					int maxY = sub.tileY <= ((range.maxY + 1) - subTilesPerTile) ? subTilesPerTile : ((range.maxY - sub.tileY) + 1);
					int maxX = sub.tileX <= ((range.maxX + 1) - subTilesPerTile) ? subTilesPerTile : ((range.maxX - sub.tileX) + 1);
					
					boolean predAdded = false;
					for (int j = minY ; j < maxY ; j++) {
						int idx = (j + offsetY) * tileSize;
						for (int k = minX ; k < maxX ; k++) {
							int tileIndex = idx + k + offsetX;	
							if (tileMap[tileIndex] == -1) {
								tileMap[tileIndex] = (byte)levelAfter;
								predecessorsAdded++;
								predAdded = true;
							}
						}
					}

					// Each coarse tile is listed once, and only if it claimed at least one cell.
					// The return value still counts cells, not listed tiles.
					if (predAdded) {
						//alright, the tile is needed
						list.add(new TileKey(key));
					}
				}
			}
		}

		return predecessorsAdded;
	}
	
	public MercatorPoint getCenter() {
		return expandedBounds.center();
	}
	
	/**
	 * pinch receives MapState's centerLocked, so a locked center is kept and only the scale
	 * shrinks. logScale softens or disables some steps.
	 */
	void constrain(MapViewState viewState, boolean pinch, boolean logScale) {	
		BoundingBox viewBB;
		MercatorPoint center;
		
		if (isAxisAligned()) {		
			if (pinch)
			{
				if (!logScale) 
				{
					center = viewState.getCenter();
					
					// Each edge the view crosses limits the size to twice the distance from the
					// center to that edge. Center x 50, area minX 0 and view width 120 limit dx to
					// 100, a ratio of 0.833.
					double dx = viewState.getBoundsWidth();
					if (viewState.getBounds().minX < expandedBounds.minX)
					{
						double x = 2 * (center.mercatorX - expandedBounds.minX);
						if (dx > x)
							dx = x;
					}
					if (viewState.getBounds().maxX > expandedBounds.maxX)
					{
						double x = 2 * (expandedBounds.maxX - center.mercatorX);
						if (dx > x)
							dx = x;
					}
					
					double dy = viewState.getBoundsHeight();
					if (viewState.getBounds().minY < expandedBounds.minY)
					{
						double y = 2 * (center.mercatorY - expandedBounds.minY);
						if (dy > y)
							dy = y;
					}
					if (viewState.getBounds().maxY > expandedBounds.maxY)
					{
						double y = 2 * (expandedBounds.maxY - center.mercatorY);
						if (dy > y)
							dy = y;
					}
					
					// A center outside the area gives a negative limit. It is floored to 0, so the
					// factor becomes 0.
					dx = Math.max(dx, 0);
					dy = Math.max(dy, 0);
					
					// The smaller of the width and height ratios goes to scaleResolution, so both
					// axes respect their limit.
					double factor = dx / viewState.getBoundsWidth();
					if (factor > dy / viewState.getBoundsHeight())
						factor = dy / viewState.getBoundsHeight();
					viewState.scaleResolution(factor);
				}
			} else {	
				// An oversized view is first scaled by the tighter ratio. If that already brings
				// it inside the area, no shift is needed.
				if (!logScale &&
					(viewState.getBoundsWidth() > expandedBounds.width() ||
					viewState.getBoundsHeight() > expandedBounds.height())) 
				{
					double w = 1d;
					double h = 1d;
					if (viewState.getBoundsWidth() > expandedBounds.width())
						w = expandedBounds.width() / viewState.getBoundsWidth();
					
					if (viewState.getBoundsHeight() > expandedBounds.height())
						h = expandedBounds.height() / viewState.getBoundsHeight();
						
					double factor = w;
					if (factor > h)
						factor = h;
					viewState.scaleResolution(factor);
					
					if (expandedBounds.containsBox(viewState.getBounds()))
						return;
				}
							
				// The min-side check wins when both sides overflow on an axis; only one shift per
				// axis is applied.
				double dx = 0;
				double dy = 0;
				if (expandedBounds.minX > viewState.getBounds().minX)
					dx = expandedBounds.minX - viewState.getBounds().minX;
				else if (expandedBounds.maxX < viewState.getBounds().maxX)
					dx = expandedBounds.maxX - viewState.getBounds().maxX;
				
				if (expandedBounds.minY > viewState.getBounds().minY)
					dy = expandedBounds.minY - viewState.getBounds().minY;
				else if (expandedBounds.maxY < viewState.getBounds().maxY)
					dy = expandedBounds.maxY - viewState.getBounds().maxY;	
				
				// In log scale the center moves half the distance each call, so repeated calls
				// approach the edge.
				double factor = logScale ? 0.5 : 1;
				viewState.setCenterCoords(factor * dx, factor *dy);
			}		
		} else {
			// Rotated areas are constrained in the rotated frame, where both the view and
			// expandedBounds are axis-aligned boxes.
			viewBB = viewState.rotatedBounds(new BoundingBox());
		
			if (viewBB.width() > expandedBounds.width() ||
				viewBB.height() > expandedBounds.height()) 
			{
				double w = 1d;
				double h = 1d;
				if (viewBB.width() > expandedBounds.width())
					w = expandedBounds.width() / viewBB.width();
					
				if (viewBB.height() > expandedBounds.height())
					h = expandedBounds.height() / viewBB.height();
				
				double factor = w;
				if (factor > h)
					factor = h;				
				viewState.scaleResolution(factor);	
				viewBB = viewState.rotatedBounds(new BoundingBox());

				if (expandedBounds.containsBox(viewBB))
					return;
			}
			
			double dx = 0;
			double dy = 0;

			if (expandedBounds.minX > viewBB.minX)
				dx = expandedBounds.minX - viewBB.minX;
			else if (expandedBounds.maxX < viewBB.maxX)
				dx = expandedBounds.maxX - viewBB.maxX;
			
			if (expandedBounds.minY > viewBB.minY)
				dy = expandedBounds.minY - viewBB.minY;
			else if (expandedBounds.maxY < viewBB.maxY)
				dy = expandedBounds.maxY - viewBB.maxY;			

			dx *= 0.5;
			dy *= 0.5;

			center = new MercatorPoint(viewBB.center().mercatorX + dx, viewBB.center().mercatorY + dy);
			// Inverse rotation (the transpose of the one in rotateBounds) maps the shifted center
			// back to map coordinates.
			double rx = cosine * center.mercatorX + sine * center.mercatorY;
			double ry = cosine * center.mercatorY - sine * center.mercatorX;		
			viewState.setCenter(new MercatorPoint(rx, ry));
		}
	}
	
	/**
	 * Children are peers with a strictly higher maxLevel whose expanded boxes intersect this one.
	 * A covered area links nothing, so results depend on the order MapState walks the list.
	 */
	void linkChildren(ArrayList<MapArea> peers) 
	{
		if (covered)
			return;
		
		//links this area with its children
		for (MapArea area : peers)
		{
			if (area.maxLevel <= this.maxLevel
				|| !this.getExpandedBounds().intersects(area.getExpandedBounds()))
				continue;
		
			if (maxZoom < area.maxLevel)
				maxZoom = area.maxLevel;
			
			if (children == null)
				children = new ArrayList<MapArea>();
			
			children.add(area);
			
			// A child lying wholly inside this area's expanded box is marked covered and loses its
			// own children.
			if (!area.covered && overlaps(area))
			{
				area.children = null;
				area.covered = true;
			}
		}
		
		// Sorted highest maxLevel first, so maxZoomFor returns the highest level among children
		// touching the view.
		if (children != null)
			Collections.sort(children);
	}	
	
	/**
	 * Rotated areas must additionally pass point.containsAny(corners) beyond the box test.
	 */
	public boolean containsPoint(MercatorPoint point) {
		return 	expandedBounds.contains(point) && 
			(isAxisAligned() || point.containsAny(corners));
	}
	
	/**
	 * Zooms outside minLevel..maxLevel are tested against the nearest end level's tiles.
	 */
	public boolean intersectsTile(TileRange tileRange) {
		if (tileRange.zoom < minLevel)
			return tileRange.intersects(tiles.get(0));
		else if (tileRange.zoom > maxLevel)
			return tileRange.intersects(tiles.get(maxLevel - minLevel));
		else
			return tileRange.intersects(tiles.get(tileRange.zoom - minLevel));
	}
		
	public boolean containsView(MapViewState viewState) {
		return expandedBounds.containsBox(viewState.getBounds());
	}
	
	double maxZoomFor(MapViewState state) {
		//returns the maximum zoom available for this area when overlapping other areas
		if (hasChildren()) {
			for (MapArea area : children)
			{
				if (area.getExpandedBounds().intersects(state.getBounds()))
					return area.maxLevel;
			}
		}
		return this.maxLevel;					
	}
	
	public boolean overlaps(MapArea other) {
		return expandedBounds.containsBox(other.expandedBounds);
	}
	
	boolean hasChildren() {
		return children != null;
	}
	
	public boolean isClip() {
		return clip;
	}
	
	public int getMinLevel() {
		return minLevel;
	}
	
	public int getMaxLevel() {
		return maxLevel;
	}	
	
	public double getWidth() {
		return expandedBounds.width();
	}
	
	public double getHeight() {
		return expandedBounds.height();
	}
	
	public BoundingBox getExpandedBounds() {
		return expandedBounds;
	}
	
	boolean isCovered() {
		return covered;
	}

	@Override
	public int compareTo(Object arg0) {
		return compareMaxLevel((MapArea)arg0); 
	}
	
	double getMaxZoom() {
		return maxZoom;
	}
}
