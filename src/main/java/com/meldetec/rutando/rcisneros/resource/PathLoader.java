/*
 * Reads a list of PathPoint from XML: after the first start tag, each consecutive "pt" element
 * becomes a point. Nothing is cached, since attachEntry ignores entries and createCacheEntry
 * returns null, so the points last only until storage changes or a failed parse clears them.
 */
package com.meldetec.rutando.rcisneros.resource;

import com.meldetec.library.extensions.AttributeReader;
import com.meldetec.rutando.rcisneros.map.guide.PathPoint;
import com.meldetec.rutando.rcisneros.resource.ResourceCache.CacheEntry;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class PathLoader extends XmlLoader
{
	private ArrayList<PathPoint> points;
	
	public PathLoader(Source source)
	{
		// false turns caching off for this loader.
		super(source, false);
	}

	@Override
	protected void attachEntry(CacheEntry ce)
	{
		// This is a transient resource, we do not cache it
	}
	
	@Override
	protected void onStorageChanged(boolean useTemp)
	{
		points = null;
	}

	@Override
	public boolean readContent(XmlPullParser parser)
	{
		boolean parsed = false;
		
		try
		{
			// The loop runs while the reader is on a "pt" tag; a document with no pt elements
			// still parses, giving an empty list.
			if (parser.nextTag() == XmlPullParser.START_TAG)
            {
                AttributeReader r = new AttributeReader(parser); 
                points = new ArrayList<PathPoint>();
                
                while (r.isTag("pt", false)) {
                	points.add(new PathPoint(r));
                    r.advance();
                }
                
                parsed = true;
            }

		}
		catch (XmlPullParserException e) { points = null; }
		catch (IOException e) { points = null; }
		return parsed;
	}

	@Override
	protected CacheEntry createCacheEntry()
	{
		return null;
	}

	public ArrayList<PathPoint> getPoints()
	{
		return points;
	}
}
