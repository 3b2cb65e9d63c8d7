/*
 * Loads a Profile from XML through ProfileView and can keep it in the resource cache as a
 * PointListSnapshot. readContent builds the profile from the parser, using points as vertices when
 * the list is set; attachEntry reuses a cached snapshot's profile.
 */
package com.meldetec.rutando.rcisneros.resource;

import com.meldetec.library.extensions.ProfileView;
import com.meldetec.library.extensions.ProfileView.Profile;
import com.meldetec.library.extensions.map.polyline.Point;
import com.meldetec.rutando.rcisneros.resource.ResourceCache.CacheEntry;

import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;

public class PointListLoader extends XmlLoader
{
	private Profile profile;
	private ArrayList<Point> points = null;

	public PointListLoader(Source source, boolean doCache)
	{
		super(source, doCache);
	}

	@Override
	protected void attachEntry(CacheEntry ce)
	{
		profile = ((PointListSnapshot) ce).data;
	}

	@Override
	protected void onStorageChanged(boolean useTemp)
	{
		profile = null;
		points = null;
	}

	@Override
	public boolean readContent(XmlPullParser parser)
	{
		profile = (points != null)
				? ProfileView.parseProfileFromVertices(parser, points)
				: ProfileView.parseProfile(parser);
		// Always reports success; a null profile only means createCacheEntry returns null.
		return true;
	}

	@Override
	protected CacheEntry createCacheEntry()
	{
		return profile != null ? new PointListSnapshot(profile) : null;
	}

	private static class PointListSnapshot extends CacheEntry
	{
		private Profile data;
		/**
		 * Holds the flag passed to setLoaded and returned by isLoaded.
		 */
		private boolean dirty;

		PointListSnapshot(final Profile data)
		{
			this.data = data;
			this.dirty = false;
		}
		
		@Override
		protected int size()
		{
			// The cache counts the profile's own byteSize, or 0 once released.
			return data != null ? data.byteSize() : 0;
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
			data = null;
		}

	}
}
