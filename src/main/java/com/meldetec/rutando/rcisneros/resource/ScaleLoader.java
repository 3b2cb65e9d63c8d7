/*
 * Parses a scale descriptor: the root element's attributes give the vertex count, the scale and
 * its range, and the following pt elements give the points. The result can be cached as a
 * ScaleSnapshot, and attachEntry copies all four values back from it.
 */
package com.meldetec.rutando.rcisneros.resource;

import com.meldetec.library.extensions.AttributeReader;
import com.meldetec.library.extensions.map.polyline.Point;
import com.meldetec.rutando.rcisneros.resource.ResourceCache.CacheEntry;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * ScaleList loader: reads the points of the descriptor together with the
 * scale value and its minimum and maximum.
 */
public class ScaleLoader extends XmlLoader
{
	// What we'll return at the end
	private ArrayList<Point> points;
	private float scale;
	private float minValue;
	private float maxValue;

	public ScaleLoader(Source source, boolean doCache)
	{
		super(source, doCache);
	}
	
	@Override
	protected void attachEntry(CacheEntry ce)
	{
		ScaleSnapshot st = (ScaleSnapshot) ce; 
		points = st.points;
		scale = st.scale;
		minValue = st.minValue;
		maxValue = st.maxValue;
	}
	
	@Override
	protected void onStorageChanged(boolean useTemp)
	{
		// Only points is cleared; scale and its range keep their last values.
		points = null;
	}

	@Override
	public boolean readContent(XmlPullParser parser)
	{
		boolean parsed = false;
		try
		{
			if (parser.nextTag() == XmlPullParser.START_TAG)
			{
				AttributeReader r = new AttributeReader(parser);
				
				// nver only sets the list's initial capacity; the number of points comes from the
				// pt tags.
				points = new ArrayList<Point>(r.getInt("nver", 0));
				
				// Defaults when an attribute is missing: scale 1, range 0.5 to 5.
				scale = r.getFloat("v", 1);
				minValue = r.getFloat("minV", 0.5f);
				maxValue = r.getFloat("maxV", 5);
				
				while (r.isTag("pt", false)) {
					points.add(new Point(r));
					r.advance();
				}

				parsed = true;
            }
		}
		catch (XmlPullParserException e) {}
		catch (IOException e) {}
		// A parser or IO error leaves parsed false, but any points read before it stay in the
		// field.
		return parsed;
	}
	
	@Override
	protected CacheEntry createCacheEntry()
	{
		// The return value can be null
		return points != null ? new ScaleSnapshot(points, scale, minValue, maxValue) : null;
	}

	public ArrayList<Point> getPoints()
	{
		// The return value can be null
		return points;
	}

	public float getScale()
	{
		return scale;
	}

	public float getMinValue()
	{
		return minValue;
	}

	public float getMaxValue()
	{
		return maxValue;
	}

	private static class ScaleSnapshot extends CacheEntry
	{
		private ArrayList<Point> points;
		private float scale, minValue, maxValue;
		private boolean dirty;

		ScaleSnapshot(ArrayList<Point> points, float scale, float minValue, float maxValue)
		{
			this.points = points;
			this.scale = scale;
			this.maxValue = maxValue;
			this.minValue = minValue;
			this.dirty = false;
		}
		
		@Override
		protected int size()
		{
			// 32 bytes + 56*size
			return points != null ? (32 + points.size() * (8 + 12 + 12 + 12 + 3*4)) : 0;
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
			// Drops only the points, after which size() reports 0.
			points = null;
		}

	}
}
