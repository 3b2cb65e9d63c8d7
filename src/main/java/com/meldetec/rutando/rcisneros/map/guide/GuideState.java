package com.meldetec.rutando.rcisneros.map.guide;

import com.meldetec.library.extensions.database.CursorReader;
import com.meldetec.library.extensions.map.polyline.Point;
import com.meldetec.library.extensions.map.polyline.PolylineRenderer;
import com.meldetec.library.extensions.map.polyline.ZoomLevel;
import com.meldetec.rutando.rcisneros.resource.PathLoader;
import com.meldetec.rutando.rcisneros.resource.Resource;
import com.meldetec.rutando.rcisneros.resource.ScaleLoader;
import com.meldetec.rutando.rcisneros.resource.ZoomLevelLoader;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * One route of a guide, from a row of its sendas table: id, color (0xRRGGBB), estilo (the line
 * style "width|zoom|margin|offsetY;..."), puntos_res (its points, resource type 10), niveles_res
 * (the points of each zoom level, type 8) and camino_res (the POIs along it, type 9, optional).
 * The resources are read from the guide database held by DatabaseManager.
 */
public class GuideState
{
    private final int id;
    private final int guideId;
    private final long pathId;
    private PolylineRenderer renderer;
    private ArrayList<PathPoint> path;

    public GuideState(CursorReader aCursor, int guideId)
    {
        this.guideId = guideId;
        id = aCursor.getIntByName("id");
        pathId = aCursor.getLongByName("camino_res");

        ScaleLoader scale = (ScaleLoader) Resource.getResource(aCursor.getLongByName("puntos_res"), guideId, 10, false);
        ZoomLevelLoader levels = (ZoomLevelLoader) Resource.getResource(aCursor.getLongByName("niveles_res"), guideId, 8, false);
        if (scale != null && levels != null)
        {
            scale.retainLevel(2);
            ArrayList<Point> points = scale.getPoints();
            if (points != null)
            {
                // The levels index into the points, so these are set before the levels are parsed
                levels.setPoints(points);
                levels.retainLevel(2);
                ArrayList<ZoomLevel> zoomLevels = levels.getLevels();
                if (zoomLevels != null)
                {
                    renderer = new PolylineRenderer(points, zoomLevels);
                    renderer.setLevels(aCursor.getStringByName("estilo"));
                    renderer.setColor(aCursor.getIntByName("color"));
                }
                levels.releaseLevel(2);
            }
            scale.releaseLevel(2);
        }
        if (scale != null) scale.release();
        if (levels != null) levels.release();
    }

    public int getId()
    {
        return id;
    }

    /**
     * Null when the route's points or levels could not be read.
     */
    public PolylineRenderer getRenderer()
    {
        return renderer;
    }

    public boolean needsPois()
    {
        return pathId != 0;
    }

    /**
     * Reads the path and marks the POIs along it, which Poi.CustomPoiFilter keeps.
     */
    public void attachPois(HashMap<String, Poi> poisById)
    {
        PathLoader loader = (PathLoader) Resource.getResource(pathId, guideId, 9, false);
        if (loader != null)
        {
            loader.retainLevel(2);
            path = loader.getPoints();
            loader.releaseLevel(2);
            loader.release();
        }
        if (path != null)
        {
            for (PathPoint point : path)
            {
                point.attachPoi(poisById);
                if (point.getPoi() != null) point.getPoi().markOnRoute();
            }
        }
    }

    /**
     * True once the line is built and, for a route with a path, its POIs are attached.
     */
    public boolean isReady()
    {
        return renderer != null && (!needsPois() || path != null);
    }
}
