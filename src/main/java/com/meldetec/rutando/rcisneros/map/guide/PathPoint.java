package com.meldetec.rutando.rcisneros.map.guide;

import com.meldetec.library.extensions.AttributeReader;

import java.util.HashMap;

/**
 * A stop of a route's path: a pt element naming the POI met there.
 */
public class PathPoint
{
    private final String poiId;
    private Poi poi;

    public PathPoint(AttributeReader reader)
    {
        poiId = reader.getAttributeOrDefault("poi", "");
    }

    /**
     * Takes the named POI from the guide's POIs; a POI not loaded leaves the point empty.
     */
    void attachPoi(HashMap<String, Poi> poisById)
    {
        poi = poisById.get(poiId);
    }

    Poi getPoi()
    {
        return poi;
    }
}
