/*
 * Builds ZoomLevel structures from a descriptor whose niv elements list indices into a point list
 * supplied first through setPoints. Each level collects its referenced points in tag order, and
 * the levels are sorted. The result can be cached as a LevelSnapshot, and attachEntry restores
 * levels from one.
 */
package com.meldetec.rutando.rcisneros.resource;

import com.meldetec.library.extensions.AttributeReader;
import com.meldetec.library.extensions.map.polyline.Point;
import com.meldetec.library.extensions.map.polyline.ZoomLevel;
import com.meldetec.rutando.rcisneros.resource.ResourceCache.CacheEntry;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * ZoomLevel Loader
 * 
 * This class loads a ZoomLevel Structure from a descriptor file. It needs a
 * source of points from where to generate it.
 * 
 */
public class ZoomLevelLoader extends XmlLoader
{
	// What we'll return at the end
	private ArrayList<ZoomLevel> levels;
	
	private ArrayList<Point> points;

	public ZoomLevelLoader(Source source, boolean doCache)
	{
		super(source, doCache);
	}

	@Override
	protected void attachEntry(CacheEntry ce)
	{
		levels = ((LevelSnapshot) ce).levels;
	}
	
	/**
	 * Must be called before parsing; readContent throws if points is null.
	 */
	public void setPoints(ArrayList<Point> points)
	{
		this.points = points;
	}

	@Override
	protected void onStorageChanged(boolean useTemp)
	{
		levels = null;
		// Storage changes clear points too, so setPoints must be called again before the next
		// parse.
		points = null;
	}

	@Override
	public boolean readContent(XmlPullParser parser)
	{
		// The points resolve the indices. Without setPoints this throws NullPointerException,
		// which parse does not catch.
		if (points == null) throw new NullPointerException("points == null");
		
		boolean parsed = false;
		
		try
		{
			if (parser.nextTag() == XmlPullParser.START_TAG)
			{
				levels = new ArrayList<ZoomLevel>();

				AttributeReader r = new AttributeReader(parser);

				while (r.isTag("niv", false))
				{
					// zoom defaults to 0, and nver (default 128) is passed to the ZoomLevel
					// constructor.
					ZoomLevel level = new ZoomLevel(r.getInt("zoom", 0),
							r.getInt("nver", 128));

					while (r.isTag("pt", false))
					{
						// Each pt carries an index i into points, defaulting to 0; an index
						// outside the list makes ArrayList.get throw IndexOutOfBoundsException.
						level.addPoint(points.get(r.getInt("i", 0)));
						r.advance();
					}

					// Shrinks each level's point list to its final count.
					level.getPoints().trimToSize();
					levels.add(level);
					r.advance();
				}
				
				// Ensure they are sorted in correct order
				Collections.sort(levels);
				parsed = true;
			}
		}
		catch (XmlPullParserException e) {}
		catch (IOException e) {}
		return parsed;
	}

	@Override
	protected CacheEntry createCacheEntry()
	{
		return levels != null ? new LevelSnapshot(levels) : null;
	}

	public ArrayList<ZoomLevel> getLevels()
	{
		// The return value can be null
		return levels;
	}

	private static class LevelSnapshot extends CacheEntry
	{
		private ArrayList<ZoomLevel> levels;
		private boolean dirty;
		private int size;

		LevelSnapshot(ArrayList<ZoomLevel> levels)
		{
			this.levels = levels;
			this.dirty = false;
			this.size = 0;

			// A level with byteSize 100 adds 32 + 800 = 832.
			for (ZoomLevel level : levels)
			{
				// Estimated memory footprint of each level
				size += 32 + (level.byteSize() * 8);
			}
		}

		@Override
		protected int size()
		{
			return size;
		}

		@Override
		protected void setLoaded(boolean value)
		{
			dirty = value;
		}

		@Override
		protected boolean isLoaded()
		{
			return dirty;
		}

		@Override
		protected void release()
		{
			levels = null;
		}
	}
}
