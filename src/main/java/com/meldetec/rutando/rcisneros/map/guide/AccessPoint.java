package com.meldetec.rutando.rcisneros.map.guide;

import com.meldetec.library.extensions.JGTextManager;
import com.meldetec.library.extensions.database.CursorReader;

import java.util.HashMap;

/**
 * A way into a guide, from a row of its accesos table: id, nombre_<lang> and poi (the POI it
 * leads to).
 */
public class AccessPoint
{
    private final int id;
    private final String name;
    private Poi poi;

    public AccessPoint(CursorReader aCursor, HashMap<String, Poi> poisById, int guideId)
    {
        name = aCursor.getStringByName(JGTextManager.getInstance().localizedKey("nombre"));
        poi = poisById.get(aCursor.getStringByName("poi"));
        id = poi != null ? aCursor.getIntByName("id") : -1;
    }

    /**
     * -1 when the POI it leads to was not loaded, so it cannot be opened.
     */
    public int getId()
    {
        return id;
    }

    public String getName()
    {
        return name;
    }

    public Poi getPoi()
    {
        return poi;
    }

    public void release()
    {
        poi = null;
    }
}
