package com.meldetec.rutando.rcisneros.resource;

import java.util.Locale;

/**
 * Key of a Resource: a resources_ext row id, the collection holding it (-1 database 1, -2
 * database 5, 0 or more a guide database) and the resource type.
 */
public final class Source
{
	private final long id;
	private final int collection;
	private final int type;

	public Source(long id, int collection, int type)
	{
		this.id=id;
		this.collection=collection;
		this.type=type;
	}

	public long getId()
	{
		return id;
	}

	public int getCollectionId()
	{
		return collection;
	}

	public int getType()
	{
		return type;
	}

	@Override
	public boolean equals(Object o)
	{
		if(!(o instanceof Source))
			return false;
		Source other=(Source)o;
		return id==other.id && collection==other.collection && type==other.type;
	}

	@Override
	public int hashCode()
	{
		return (int)(id^(id>>>32))*31*31+collection*31+type;
	}

	@Override
	public String toString()
	{
		return String.format(Locale.ENGLISH,"%d/%d (type %d)",collection,id,type);
	}
}
