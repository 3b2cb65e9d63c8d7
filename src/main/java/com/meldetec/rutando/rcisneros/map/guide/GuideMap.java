/*
 * Loads one guide's map data. The constructor reads the guide row and its settings on the calling
 * thread, and startLoading runs LoadTask in the background to build, in a fixed order, the icon
 * image caches, POIs, map reference, accesses, routes and the cartography icon layer. Each
 * finished stage sets a bit in loadedFlags and is reported to the registered GuideListener
 * objects, and a listener added later is replayed every stage already done. loadPanoLayer builds
 * the GL texture layer on demand on the caller's thread. release frees layers, POIs, accesses and
 * the acquired databases, and is deferred to onCancelled when a running load is cancelled.
 */
package com.meldetec.rutando.rcisneros.map.guide;

import android.content.ContentValues;
import android.os.AsyncTask;
import android.util.SparseArray;

import com.meldetec.library.extensions.JGTextManager;
import com.meldetec.library.extensions.StringInterner;
import com.meldetec.library.extensions.Utils;
import com.meldetec.library.extensions.database.CursorReader;
import com.meldetec.library.extensions.database.DatabaseManager;
import com.meldetec.library.extensions.database.JGDatabase;
import com.meldetec.library.extensions.geo.MercatorPoint;
import com.meldetec.library.extensions.map.MapArea;
import com.meldetec.library.extensions.map.objects.poi.ZoomIntervalPoi;
import com.meldetec.library.extensions.map.polyline.PolylineRenderer;
import com.meldetec.library.extensions.map.polyline.TextureCache;
import com.meldetec.library.extensions.map.layer.GroupLayer;
import com.meldetec.library.extensions.map.layer.VectorLayer;
import com.meldetec.library.extensions.opengl.ImageListCacheCreator;
import com.meldetec.library.extensions.opengl.ImageListGL;
import com.meldetec.library.extensions.opengl.Sprite;
import com.meldetec.library.extensions.plist.PlistLoader;
import com.meldetec.rutando.rcisneros.AppConfig;
import com.meldetec.rutando.rcisneros.JGUtilManager.BitmapManager;
import com.meldetec.rutando.rcisneros.poi.card.PoiCard;
import com.meldetec.rutando.rcisneros.resource.ImageResource;
import com.meldetec.rutando.rcisneros.resource.Resource;
import com.meldetec.rutando.rcisneros.resource.Source;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class GuideMap
{
    /**
     * Shared by all instances and not set in this class. The constructor reads mapScale to parse
     * areas, and layers and icon caches use mapScale and the ratio mapScale / baseScale, so both
     * must hold their values before a guide is built or loaded.
     */
    public static float mapScale, baseScale;
    /**
     * loadedFlags holds one bit per finished stage: 0x01 whole load, 0x02 POIs, 0x04 icon layer,
     * 0x08 routes, 0x10 accesses, 0x20 pano layer and 0x40 map reference, matching the callbacks
     * in notifyListeners; servicesMask is tested by hasService.
     */
    private int mapIndex, servicesMask, loadedFlags;

    // Listener
    private ArrayList<GuideListener> listeners;

    // Datos del guia
    private int guideType;
    /**
     * Zoom range passed to every VectorLayer and to the route tile builders.
     */
    private float zMin, zMax;
    private double zOrig;
    private String baseName;
    private boolean defaultProfile, showProfile;
    private MercatorPoint origin;
    /**
     * areas holds every parsed area and visibleAreas only those whose isClip is true; visibleAreas
     * is null when there are no areas.
     */
    private ArrayList<MapArea> areas, visibleAreas;

    // Iconos
    private HashMap<String, PoiIconLoader> sectionsByKey;

    // Capas de informacion
    private ImageListGL poiMap, cartoMap, panoLayer;

    // Capas generadas
    private VectorLayer routeLayer, iconLayer;
    private GroupLayer poiOverlay;
    private SparseArray<GuideState> routesById;
    /**
     * First route that received a renderer, or -1 when none did.
     */
    private int mainRouteId;

    // Datos extra
    private HashMap<String, Poi> poisById;
    private SparseArray<AccessPoint> accessesById;
    private MapRef mapRef;

    // Bases de datos
    private JGDatabase guideDatabase, mapDatabase;
    /**
     * Decides row by row what is shown; every loader below uses it, so it must exist before
     * loading, and release sets it to null.
     */
    private LanguageFilter languageFilter;

    // Tarea de carga
    private LoadTask loadTask;
    private boolean ready = false;

    // Identificador del guiado
    private final int guideId;

    /**
     * Runs its database work on the calling thread. If the info database cannot be opened, the
     * guide fields keep their defaults and guideDatabase stays null, so loadPanoLayer returns at
     * once and the load task ends without data.
     */
    public GuideMap(int guideId)
    {
        // Inicializar las listas
        listeners = new ArrayList<GuideListener>();

        // Inicialiazar las capas
        this.guideId = guideId;
        routeLayer = null;
        iconLayer = null;
        poiMap = null;
        cartoMap = null;
        poisById = null;
        accessesById = null;
        mapRef = null;
        loadedFlags = 0;

        servicesMask = 0;
        DatabaseManager manager = DatabaseManager.getInstance();
        JGDatabase infoDatabase = manager.getDatabase(0);
        if (infoDatabase.open())
        {
            CursorReader cursor = infoDatabase.query(buildGuideQuery(guideId));
            if (cursor.moveToNext())
            {
                guideType = cursor.getIntByName("tipo");
                mapIndex = cursor.getIntByName("map");
                baseName = cursor.getStringByName("base");

                defaultProfile = cursor.getBooleanByName("defaultPerfil");
                showProfile = cursor.getBooleanByName("showPerfil");

                // Coordenadas del guia
                zMin = cursor.getFloatByName("zMin");
                zMax = cursor.getFloatByName("zMax");
                origin = new MercatorPoint(cursor.getDoubleByName("xOrig"), cursor.getDoubleByName("yOrig"));
                zOrig = cursor.getFloatByName("zOrig");

                // Areas de interes
                areas = mapIndex >= 0 ? MapArea.parse(cursor.getStringByName("area"), mapScale) : null;
                if (areas != null && areas.size() > 0)
                {
                    visibleAreas = new ArrayList<MapArea>(areas.size());
                    for (MapArea area : areas) if (area.isClip()) visibleAreas.add(area);

                    // An origin of (-1, -1), compared within 0.0001, means no origin was stored,
                    // so the centre of the first clip area replaces it; for example, xOrig
                    // -1.00001 and yOrig -1 count as unset.
                    if (visibleAreas.size() > 0 && Math.abs(origin.mercatorX + 1) < 0.0001 && Math.abs(origin.mercatorY + 1) < 0.0001)
                    {
                        origin = visibleAreas.get(0).getCenter();
                    }
                }
                else
                {
                    visibleAreas = null;
                }

                // Actualizar la fecha de acceso
                ContentValues cv = new ContentValues(1);
                // Stores the access time as seconds since the epoch in a double; for example,
                // 1,700,000,000,000 ms becomes 1,700,000,000.0.
                cv.put("lastAccess", (Double) (new Date().getTime() * 0.001d));
                infoDatabase.update("Guias", cv, "id_guia = " + guideId);
            }
            cursor.close();
            infoDatabase.close();

            // Los datos del mapa se cargan inmediatamente
            if (guideType == 1)
            {
                // Only guides of type 1 with a map index of 0 or more acquire the map database,
                // and release frees it under the same condition.
                mapDatabase = mapIndex >= 0 ? manager.acquireCollectionDatabase(8, mapIndex, null) : null;
            }

            // Acceder los datos de la guia
            servicesMask = PlistLoader.getInstance().getInt("services_mode_map", 0);
            guideDatabase = manager.acquireCollectionDatabase(7, guideId, manager.buildResourcePath(7, baseName));
            if (guideDatabase.open())
            {
                languageFilter = new LanguageFilter(guideDatabase, null);

                // Ajustar los idiomas del guiado
                CursorReader langCursor = guideDatabase.query("SELECT code, id_lang FROM languages order by id_lang");
                // Collects, in id_lang order, the codes of languages whose id passes the filter,
                // and lets the text manager pick its best match among them; with no rows the
                // current language is kept.
                if (langCursor.hasRows())
                {
                    ArrayList<String> allowedLangs = new ArrayList<String>(langCursor.getCount());
                    while (langCursor.moveToNext())
                    {
                        if (languageFilter.accepts(langCursor.getString(1), 0)) allowedLangs.add(langCursor.getString(0));
                    }
                    JGTextManager.getInstance().setLanguage(JGTextManager.getInstance().bestLanguage(allowedLangs));
                }
                langCursor.close();

                // Comprobar si existen los servicios de modo
                if (guideDatabase.hasTable("modes"))
                {
                    CursorReader modeCursor = guideDatabase.query("SELECT services FROM modes WHERE id = 1");
                    if (modeCursor.moveToNext()) servicesMask = modeCursor.getInt("services", servicesMask);
                    modeCursor.close();
                }

                // Closed again here; each later loader reopens it before it queries.
                guideDatabase.close();
            }
        }
    }

    /**
     * Returns null in every case, so a caller can release a layer and clear its field in one
     * assignment.
     */
    private ImageListGL releaseLayer(ImageListGL layer)
    {
        if (layer != null) layer.release();
        return null;
    }

    /**
     * Reuses the cached image list when readInfo succeeds; otherwise it renders the query's icons
     * into the cache file and reads it again. Returns null, after closing guideDatabase, when
     * rendering fails or the task was cancelled. The caller must have guideDatabase open.
     */
    private ImageListGL loadLayer(File aCacheFile, String query, AsyncTask loadTask)
    {
        ImageListGL layer = new ImageListGL(aCacheFile);
        if (!layer.readInfo())
        {
            if (!renderBitmaps(aCacheFile, guideDatabase.query(query), guideId, loadTask))
            {
                guideDatabase.close();
                return null;
            }
            layer.readInfo();
        }
        layer.setBitmapProvider(BitmapManager.getInstance());
        return layer;
    }

    /**
     * Opens the info database only for this lookup, and returns null when it cannot be opened or
     * no row matches guideId.
     */
    public static String getBaseName(int guideId)
    {
        String retValue = null;
        JGDatabase infoDatabase = DatabaseManager.getInstance().getDatabase(0);
        if (infoDatabase.open())
        {
            CursorReader cursor = infoDatabase.query(buildBaseQuery(guideId));
            if (cursor.moveToNext())
            {
                retValue = cursor.getString(0);
            }
            cursor.close();
            infoDatabase.close();
        }
        return retValue;
    }

    /**
     * Passes aValue and its negation to Sprite.translate, with zero for the other two arguments; a
     * null sprite is ignored.
     */
    private void translateSprite(Sprite aSprite, int aValue)
    {
        if (aSprite == null) return;
        aSprite.translate(0f, aValue, 0f, -aValue);
    }

    /**
     * Builds the same three icon caches as the loaders (POI icons, cartography icons when
     * obj_carto exists, and GL textures), but with no task, so it cannot be cancelled. Nothing is
     * built when the iconos table is missing.
     */
    public static void loadIcons(JGDatabase aDatabase, int aGuideId)
    {
        // Cargar los iconos
        if (aDatabase.hasTable("iconos"))
        {
            // Cargar los iconos usados por los POIs
            renderBitmaps(aDatabase.getCacheFile("poimap"), aDatabase.query("SELECT * FROM iconos WHERE id IN ( SELECT DISTINCT icono FROM pois ) ORDER BY id"), aGuideId, null);

            // Cargar los iconos usados por la capa de cartografia
            if (aDatabase.hasTable("obj_carto"))
            {
                renderBitmaps(aDatabase.getCacheFile("cartomap"), aDatabase.query("SELECT * FROM iconos WHERE id IN ( SELECT DISTINCT icono FROM obj_carto ) ORDER BY id"), aGuideId, null);
            }

            // Cargar tambien las texturas de GL
            renderBitmaps(aDatabase.getCacheFile("panomap"), aDatabase.query("SELECT * FROM iconos where gl = 1 and image_res <> 0  order by height DESC, id"), aGuideId, null);
        }
    }

    /**
     * Builds iconLayer, hidden at first, from obj_carto rows using sprites from cartoMap, so
     * cartoMap must be loaded first. Rows whose icon has no sprite are skipped.
     */
    private void loadPoiLayer(CursorReader aCursor)
    {
        iconLayer = new VectorLayer(cartoMap, zMin, zMax, aCursor.getCount(), mapScale / baseScale);
        iconLayer.setVisible(false);

        ZoomIntervalPoi icon;
        while (aCursor.moveToNext())
        {
            Sprite mapIcon = cartoMap.getEntry(aCursor.getStringByName("icono"));
            if (mapIcon != null)
            {
                // Acceder a los datos de zoom
                float zoomInterval, zoomMax = aCursor.getFloat("zoom_max", -1);
                // A missing or negative zoom limit widens to the full range 0 to 28; for example,
                // zoom_min -1 and zoom_max 15 give the interval 0 to 15.
                zoomInterval = aCursor.getFloat("zoom_min", -1);
                if (zoomInterval < 0) zoomInterval = 0;
                if (zoomMax < 0) zoomMax = 28;

                String intervalPoint = aCursor.getStringByName("intervalos");
                // Rows with an intervalos string build an interval icon. Type 0 uses the string
                // alone, and other types also pass the point xp, yp. Rows without the string are
                // placed at xp, yp.
                if (intervalPoint.length() > 0)
                {
                    if (aCursor.getIntByName("tipo") == 0)
                    {
                        icon = new ZoomIntervalPoi(intervalPoint, zoomInterval, zoomMax);
                    }
                    else
                    {
                        icon = new ZoomIntervalPoi(intervalPoint, new MercatorPoint(aCursor.getDoubleByName("xp"), aCursor.getDoubleByName("yp")), zoomInterval, zoomMax);
                    }
                }
                else
                {
                    icon = new ZoomIntervalPoi(new MercatorPoint(aCursor.getDoubleByName("xp"), aCursor.getDoubleByName("yp")), zoomInterval, zoomMax);
                }
                // The angle column holds degrees and is converted to radians; for example, 90
                // becomes about 1.5708.
                icon.setRotation((float) (aCursor.getFloatByName("ag") * (Math.PI / 180d)));
                icon.setIcon(mapIcon);
                iconLayer.addFeature(icon);
            }
        }
        aCursor.close();
    }

    /**
     * Fires only the events that are both requested in anEvent and already set in loadedFlags, in
     * a fixed order with onLoadFinished last. For example, anEvent 255 with loadedFlags 0x12 calls
     * onPoiLayerLoaded, passing routeLayer, and then onAccessesLoaded.
     */
    private void notifyListeners(GuideListener listener, int anEvent)
    {
        int realEvent = anEvent & loadedFlags;
        if ((realEvent & 0x02) != 0) listener.onPoiLayerLoaded(this, routeLayer);
        if ((realEvent & 0x10) != 0) listener.onAccessesLoaded(this);
        if ((realEvent & 0x08) != 0) listener.onRoutesLoaded(this, poiOverlay);
        if ((realEvent & 0x04) != 0) listener.onIconLayerLoaded(this, iconLayer);
        if ((realEvent & 0x20) != 0) listener.onPanoLayerLoaded(this, panoLayer);
        if ((realEvent & 0x40) != 0) listener.onMapRefLoaded(this, mapRef);
        if ((realEvent & 0x01) != 0) listener.onLoadFinished(this);
    }

    /**
     * Loads each row's image through its resource and adds it to a new texture cache file, which
     * is saved after the last row. The cursor is closed on both exits. Returns false as soon as
     * loadTask is cancelled, leaving the cache unsaved; otherwise returns the result of save.
     */
    private static boolean renderBitmaps(File aCacheFile, CursorReader aCursor, int aGuideId, AsyncTask loadTask)
    {
        JGDatabase guide = aCursor.getDatabase();

        // Creador del cache
        ImageListCacheCreator creator = new ImageListCacheCreator(aCacheFile, AppConfig.maxTextureWidth, AppConfig.maxTextureHeight);
        creator.setBitmapProvider(BitmapManager.getInstance());

        // Cargar cada imagen
        while (aCursor.moveToNext())
        {
            ImageResource res = new ImageResource(new Source(aCursor.getLongByName("image_res"), aGuideId, 0), false);
            res.load(guide, 2);
            if (res.getDrawable() != null)
            {
                // Images whose scale is at or below mapScale keep their own scale, and larger ones
                // are shrunk to mapScale; for example, mapScale 2 and a resource scale of 3 give a
                // factor of 2 / 3.
                if (res.getScale() <= mapScale)
                {
                    creator.addBitmap(new Sprite(aCursor.getStringByName("id"), aCursor.getFloatByName("offsetX"), aCursor.getFloatByName("offsetY"),
                            aCursor.getIntByName("rotate"), res.getScale()), res.getDrawable().getBitmap());
                }
                else
                {
                    creator.addScaledBitmap(new Sprite(aCursor.getStringByName("id"), aCursor.getFloatByName("offsetX"), aCursor.getFloatByName("offsetY"),
                            aCursor.getIntByName("rotate"), mapScale), res.getDrawable().getBitmap(), mapScale / res.getScale());
                }
            }
            // Released after each row, whether or not the image was added.
            res.releaseLevel(3);

            // Comprobar si se debe salir
            if (loadTask != null && loadTask.isCancelled())
            {
                aCursor.close();
                return false;
            }
        }
        aCursor.close();
        return creator.save();
    }

    /**
     * Returns null when the guide has no base name; otherwise it acquires the same database the
     * constructor uses, which releaseDatabase gives back.
     */
    public static JGDatabase openGuideDatabase(int guideId)
    {
        String baseName = GuideMap.getBaseName(guideId);
        return baseName == null ? null : DatabaseManager.getInstance().acquireCollectionDatabase(7, guideId, DatabaseManager.getInstance().buildResourcePath(7, baseName));
    }

    /**
     * Builds one renderer per accepted route into poiOverlay, all sharing one texture cache. Only
     * the first route with a renderer stays enabled, and it becomes the main route. Routes that
     * need POIs attach them from poisById, so loadPois must run first.
     */
    private void loadRoutes(CursorReader aCursor)
    {
        // With no rows the overlay is empty and there is no main route, which is the same state
        // LoadTask sets when the sendas table is missing.
        if (aCursor.getCount() == 0)
        {
            aCursor.close();
            poiOverlay = new GroupLayer(null);
            routesById = new SparseArray<GuideState>(0);
            mainRouteId = -1;
            return;
        }

        // Cache de texturas segun el tamano de pantalla
        int maxTextures = Math.max(16, ((BitmapManager.getInstance().getScreenWidth() / 256) + 1) * ((BitmapManager.getInstance().getScreenHeight() / 256) + 1) * 2);
               TextureCache textureCache = new TextureCache(maxTextures, 256);
        poiOverlay = new GroupLayer(textureCache);
        routesById = new SparseArray<GuideState>(aCursor.getCount());

        // Inicializar todas las rutas
        mainRouteId = -1;
        boolean disableRenderer = false;
        while (aCursor.moveToNext())
        {
            if (languageFilter.accepts(aCursor.getStringByName("id"), 10))
            {
                // Cargar la nueva ruta
                GuideState state = new GuideState(aCursor, guideId);
                PolylineRenderer renderer = state.getRenderer();
                if (renderer != null)
                {
                    if (state.needsPois()) state.attachPois(poisById);
                    renderer.setDisabled(disableRenderer);
                    renderer.buildTileBuilders(textureCache, zMin, zMax, baseScale);

                    // Anadir como overlay
                    poiOverlay.addLayer(renderer);
                    disableRenderer = true;
                    if (mainRouteId < 0) mainRouteId = state.getId();
                    routesById.append(state.getId(), state);
                }
            }
        }
        aCursor.close();
    }

    public static void releaseDatabase(int aGuideId)
    {
        DatabaseManager.getInstance().releaseCollectionDatabase(7, aGuideId);
    }

    /**
     * Fills poisById with every accepted POI and adds those that are not hidden to routeLayer,
     * drawn from poiMap. Each Poi receives sectionsByKey and the shared interner, so
     * applySectionData must run after this. A later row with the same id replaces the earlier
     * entry in poisById.
     */
    private void loadPois(CursorReader aCursor)
    {
        StringInterner<String> keyInterner = new StringInterner<String>();
        poisById = new HashMap<String, Poi>(aCursor.getCount());
        sectionsByKey = new HashMap<String, PoiIconLoader>();

        // Cargar todos los pois
        routeLayer = new VectorLayer(poiMap, zMin, zMax, aCursor.getCount(), mapScale / baseScale);
        routeLayer.setVisible(true);

        Poi poi;
        while (aCursor.moveToNext())
        {
            if (languageFilter.accepts(aCursor.getStringByName("id"), 2))
            {
                poi = new Poi(aCursor, guideId, poiMap, sectionsByKey, keyInterner, languageFilter);
                poisById.put(poi.getId(), poi);
                if (!poi.isHidden()) routeLayer.addFeature(poi.getFeature());
            }
        }
        aCursor.close();
    }

    /**
     * Formats with Locale.ENGLISH so the id is written in ASCII digits whatever the device locale
     * is.
     */
    private static String buildGuideQuery(int guideId)
    {
        return String.format(Locale.ENGLISH, "SELECT * FROM Guias WHERE id_guia = %d", guideId);
    }

    /**
     * Used when the schema has no counts and sets only the icon type. Rows for unknown POIs are
     * skipped, and a POI whose card fails the filter keeps its current type.
     */
    private void applyPoiTypes(CursorReader aCursor)
    {
        Poi poi;
        while (aCursor.moveToNext())
        {
            poi = poisById.get(aCursor.getString(0));
            if (poi == null) continue;
            if (languageFilter.accepts(aCursor.getString(1), 3))
            {
                poi.setIconType(PoiCard.parseViewType(aCursor.getString(2)));
            }
        }
        aCursor.close();
    }

    private static String buildBaseQuery(int guideId)
    {
        return String.format(Locale.ENGLISH, "SELECT base FROM Guias WHERE id_guia = %d", guideId);
    }

    /**
     * Hands the cursor, with column index 1, to the loader registered under each icon id; icons
     * that no loaded POI registered are skipped.
     */
    private void applySectionData(CursorReader aCursor)
    {
        PoiIconLoader loader;
        while (aCursor.moveToNext())
        {
            loader = sectionsByKey.get(aCursor.getString(0));
            if (loader != null) loader.loadSection(aCursor, 1);
        }
        aCursor.close();
    }

    private void notifyAllListeners(int mask)
    {
        for (GuideListener listener : listeners) notifyListeners(listener, mask);
    }

    /**
     * Used for the schema with counts. A POI whose card fails the filter gets icon type -1, and
     * audio becomes 1 when the localized resource id is non-zero, otherwise 0.
     */
    private void applyPoiStates(CursorReader aCursor)
    {
        Poi poi;
        while (aCursor.moveToNext())
        {
            poi = poisById.get(aCursor.getString(0));
            if (poi == null) continue;

            if (languageFilter.accepts(aCursor.getString(1), 3))
            {
                poi.setIconType(PoiCard.parseViewType(aCursor.getString(2)));
                poi.setImageCount(aCursor.getInt(3));
                poi.setPanoCount(aCursor.getInt(4));
                poi.setAudio(aCursor.getLong(5) != 0L ? 1 : 0);
            }
            else
            {
                // Prevent pois from being displayed if they are not translated
                poi.setIconType(-1);
            }
        }
        aCursor.close();
    }

    /**
     * Builds accessesById from the accepted rows; each AccessPoint receives poisById, so the POIs
     * must already be loaded.
     */
    private void loadAccesses(CursorReader aCursor)
    {
        AccessPoint access;
        accessesById = new SparseArray<AccessPoint>(aCursor.getCount());
        while (aCursor.moveToNext())
        {
            if (languageFilter.accepts(aCursor.getStringByName("id"), 12))
            {
                access = new AccessPoint(aCursor, poisById, guideId);
                accessesById.put(access.getId(), access);
            }
        }
        aCursor.close();
    }

    /**
     * Uses only the first row. With no row, mapRef stays null and listeners are still notified,
     * with null.
     */
    private void loadMapRef(CursorReader aCursor)
    {
        if (aCursor.moveToNext()) mapRef = new MapRef(aCursor, guideId);
        aCursor.close();
    }

    /**
     * The text manager localizes the name of the audio column, so the query follows the language
     * chosen in the constructor.
     */
    private static String poiFichaQuery()
    {
        return "SELECT pois.id, pois.ficha AS fichaId, pois_fichas.ficha, pois_fichas.imageCount," +
            "pois_fichas.panoCount, pois_fichas." + JGTextManager.getInstance().localizedKey("audio") + " FROM pois INNER JOIN pois_fichas on pois.ficha = pois_fichas.id";
    }

    /**
     * When panoramas are disabled, POIs whose card is vistaficha360, in any letter case, are left
     * out.
     */
    private static String poiQuery()
    {
        return AppConfig.panoramasEnabled ? "SELECT * FROM pois ORDER BY icono" : "SELECT * FROM pois WHERE NOT id IN (SELECT pois.id FROM pois INNER JOIN pois_fichas on pois.ficha = pois_fichas.id WHERE lower(pois_fichas.ficha) = 'vistaficha360') ORDER BY pois.icono";
    }

    /**
     * Chooses by schema: an imageCount column selects the fuller state query, and otherwise only
     * the card types are read.
     */
    private void loadPoiFichas()
    {
        if (guideDatabase.hasColumn("pois_fichas", "imageCount"))
        {
            applyPoiStates(guideDatabase.query(poiFichaQuery()));
        }
        else
        {
            applyPoiTypes(guideDatabase.query("SELECT pois.id, pois.ficha AS fichaId, pois_fichas.ficha FROM pois INNER JOIN pois_fichas on pois.ficha = pois_fichas.id"));
        }
    }

    public Poi getPoi(String aKey)
    {
        return poisById == null ? null : poisById.get(aKey);
    }

    /**
     * Returns a new list of all POIs when no filter is given; otherwise it returns what the filter
     * produces from the POI collection.
     */
    public List<Poi> getPois(Poi.PoiFilter poiFilter)
    {
        return poiFilter == null ? new ArrayList<Poi>(poisById.values()) : poiFilter.apply(poisById.values());
    }

    /**
     * When a running load is cancelled, this returns at once. LoadTask.onCancelled calls release
     * again after the background work stops, with loadTask already cleared, so this branch is then
     * skipped. Fields set to null below make later calls skip their loops.
     */
    public void release()
    {
        // Cancelar la carga pendiente; se libera al cancelarse la tarea
        if (loadTask != null && loadTask.cancel(false)) return;

        // Liberar los datos
        if (sectionsByKey != null)
        {
            for (PoiIconLoader section : sectionsByKey.values()) section.clearLevel(0);
            sectionsByKey = null;
        }

        if (poisById != null)
        {
            for (Poi poi : poisById.values()) poi.release();
            poisById = null;
        }

        if (accessesById != null)
        {
            int index, size = accessesById.size();
            for (index = 0; index < size; index++) accessesById.valueAt(index).release();
            accessesById = null;
        }

        // Liberar las capas
        cartoMap = releaseLayer(cartoMap);
        poiMap = releaseLayer(poiMap);
        panoLayer = releaseLayer(panoLayer);

        // Liberar las bases de datos
        DatabaseManager manager = DatabaseManager.getInstance();
        manager.releaseCollectionDatabase(7, guideId);
        // Uses the same condition as the acquisition in the constructor, so the map database is
        // released only if it was acquired.
        if (guideType == 1 && mapIndex >= 0) manager.releaseCollectionDatabase(8, mapIndex);

        // Liberar el filtro de idiomas
        languageFilter = null;
        guideDatabase = null;
        mapDatabase = null;
        Resource.evictById(guideId);
    }

    /**
     * Replays, through mask 255, every stage already finished, so a listener added late still
     * receives each loaded layer.
     */
    public void addListener(GuideListener listener)
    {
        if (listener != null)
        {
            listeners.add(listener);
            notifyListeners(listener, 255);
        }
    }

    public void removeListener(GuideListener listener)
    {
        listeners.remove(listener);
    }

    public void startLoading()
    {
        // Ignored while a load is running or after a load has finished.
        if (loadTask != null || (loadedFlags & 0x01) != 0) return;
        loadTask = new LoadTask();
        loadTask.execute(this);
    }

    /**
     * Runs on the caller's thread. It does nothing once the layer is loaded, or when there is no
     * guide database. A failed load leaves the flag unset, so it can be tried again.
     */
    public void loadPanoLayer()
    {
        if ((loadedFlags & 0x20) != 0 || guideDatabase == null || !guideDatabase.open()) return;

        // Cargar los datos de la capa de GL
        panoLayer = loadLayer(guideDatabase.getCacheFile("panomap"), "SELECT * FROM iconos where gl = 1 and image_res <> 0  order by height DESC, id", null);
        guideDatabase.close();
        if (panoLayer == null) return;

        // Ajustar ciertos sprites
        translateSprite(panoLayer.getEntry("ra_final_selec"), 1);
        translateSprite(panoLayer.getEntry("ra_final"), 1);
        translateSprite(panoLayer.getEntry("ra_base_textos"), -1);
        translateSprite(panoLayer.getEntry("ra_base_textos_selec"), -1);

        loadedFlags |= 0x20;
        notifyAllListeners(0x20);
    }

    public int getGuideId()
    {
        return guideId;
    }

    /**
     * True only when every bit of aService is set; for example, mask 0b0110 accepts 0b0010 and
     * 0b0110 but not 0b0011.
     */
    public boolean hasService(int aService) {
        return (servicesMask & aService) == aService;
    }

    public double getZMin() {
        return this.zMin;
    }

    public double getZMax() {
        return this.zMax;
    }

    public double getZOrig() {
        return this.zOrig;
    }

    public MercatorPoint getOrigin() {
	    return this.origin;
    }

    public ArrayList<MapArea> getAreas() {
        return this.areas;
    }

    public ArrayList<MapArea> getVisibleAreas() {
        return this.visibleAreas;
    }

    public JGDatabase getMapDatabase() {
        return this.mapDatabase;
    }

    public LanguageFilter getLanguageFilter() {
        return this.languageFilter;
    }

    public ArrayList<AccessPoint> getAccesses() {
        return Utils.toList(accessesById);
    }

    public boolean hasAccesses() {
        return accessesById != null && accessesById.size() > 0;
    }

    public ImageListGL getPanoLayer() {
        return this.panoLayer;
    }

    /**
     * With mainRouteId at -1 no route matches and null is returned; routesById is set only once
     * routes are loaded.
     */
    public GuideState getMainRoute() {
        return routesById.get(mainRouteId);
    }

    public MapRef getMapRef() {
        return this.mapRef;
    }

    /**
     * Runs the loading stages in order on a background thread. Each stage follows the ones whose
     * data it uses: POI icons before POIs, POIs before sections, cards, accesses and routes, and
     * cartography icons before their layer. Each stage checks for cancellation and publishes its
     * flag, and the callbacks run on the main thread.
     */
    private class LoadTask extends AsyncTask<GuideMap, Integer, Boolean>
    {
        /**
         * Closes the database and returns false, so every early exit leaves it closed.
         */
        private boolean abortLoad()
        {
            GuideMap.this.guideDatabase.close();
            return false;
        }

        @Override
        protected Boolean doInBackground(GuideMap... params)
        {
            if (guideDatabase == null || !guideDatabase.open()) return false;

            // MAPA DE POIs
            poiMap = loadLayer(guideDatabase.getCacheFile("poimap"), "SELECT * FROM iconos WHERE id IN ( SELECT DISTINCT icono FROM pois ) ORDER BY id", this);
            if (poiMap == null || isCancelled()) return abortLoad();

            // Cargar los POIs
            loadPois(guideDatabase.query(poiQuery()));
            if (isCancelled()) return abortLoad();

            // Cargar informacion sobre secciones
            applySectionData(guideDatabase.query("SELECT id, image_res FROM iconos"));
            if (isCancelled()) return abortLoad();

            // Cargar fichas de los pois
            loadPoiFichas();
            if (isCancelled()) return abortLoad();
            publishProgress(0x02);

            // Comprobar si existe la tabla de referencia del mapa
            if (guideDatabase.hasColumn("mapRef", "default"))
            {
                // With more than one row only the row marked default is queried; with zero or one
                // row the plain query is used as it is.
                CursorReader cursor = guideDatabase.query("SELECT * FROM mapRef");
                if (cursor.getCount() > 1)
                {
                    cursor.close();
                    cursor = guideDatabase.query("SELECT * FROM mapRef where [default] = 1");
                }

                loadMapRef(cursor);
            }
            if (isCancelled()) return abortLoad();
            publishProgress(0x40);

            // Comprobar si existen los accesos
            if (guideDatabase.hasTable("accesos"))
            {
                loadAccesses(guideDatabase.query("SELECT * FROM accesos ORDER BY id"));
                if (isCancelled()) return abortLoad();
            }
            // Published even when the table is missing, so listeners learn that accesses are done
            // even when none were loaded.
            publishProgress(0x10);

            // Comprobar que existe la tabla de sendas, si no, crear un overlay vacio
            if (guideDatabase.hasTable("sendas"))
            {
                loadRoutes(guideDatabase.query("SELECT * FROM sendas ORDER BY id"));
                if (isCancelled()) return abortLoad();
            }
            else
            {
                poiOverlay = new GroupLayer(null);
                routesById = new SparseArray<GuideState>(0);
                mainRouteId = -1;
            }
            publishProgress(0x08);

            // MAPA DE CARTOGRAFIA
            if (guideDatabase.hasTable("obj_carto"))
            {
                cartoMap = loadLayer(guideDatabase.getCacheFile("cartomap"), "SELECT * FROM iconos WHERE id IN ( SELECT DISTINCT icono FROM obj_carto ) ORDER BY id", this);
                if (cartoMap == null || isCancelled()) return abortLoad();

                // Cargar la capa de iconos
                loadPoiLayer(guideDatabase.query("SELECT * FROM obj_carto ORDER BY icono"));
                if (isCancelled()) return abortLoad();
            }
            else
            {
                iconLayer = null;
            }
            publishProgress(0x04);

            // Liberar la base de datos
            guideDatabase.close();
            return !isCancelled();
        }

        @Override
        protected void onPostExecute(Boolean result)
        {
            // Ignores a task that is no longer the current one. Clearing the slot leaves the
            // finished flag as the only thing that blocks another startLoading.
            if (loadTask != this) return;
            loadTask = null;
            loadedFlags |= 0x01;
            notifyAllListeners(0x01);
        }

        @Override
        protected void onProgressUpdate(Integer... events)
        {
            // Each flag is delivered once; a flag that is already set is not sent again.
            if ((loadedFlags & events[0]) != 0) return;
            loadedFlags |= events[0];
            notifyAllListeners(events[0]);
        }

        @Override
        protected void onCancelled(Boolean result)
        {
            // Clears loadTask before calling release, so release does not try to cancel this task
            // again and goes on to free the data.
            if (loadTask != this) return;
            loadTask = null;
            release();
        }
    }
}
