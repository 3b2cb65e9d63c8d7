package com.meldetec.rutando.rcisneros.map.guide;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.meldetec.library.extensions.JGTextManager;
import com.meldetec.library.extensions.StringInterner;
import com.meldetec.library.extensions.database.CursorReader;
import com.meldetec.library.extensions.database.DatabaseManager;
import com.meldetec.library.extensions.database.JGDatabase;
import com.meldetec.library.extensions.geo.MercatorPoint;
import com.meldetec.library.extensions.map.objects.poi.ZoomIntervalPoi;
import com.meldetec.library.extensions.opengl.ImageListGL;
import com.meldetec.rutando.rcisneros.resource.AudioResource;
import com.meldetec.rutando.rcisneros.resource.ImageResource;
import com.meldetec.rutando.rcisneros.resource.Resource;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

/**
 * One point of interest of a guide, from a row of its pois table: id, icono, ficha (the card it
 * opens), tipo, orden, titulo_<lang>, info_<lang>, x and y (Mercator metres, none when empty),
 * zoom, zoom_min, zoom_max, coordenadas, oculto, imagen_res and audio_<lang>. Its map feature
 * carries the POI as user data.
 */
public class Poi
{
    // Icon name suffix of each image variant: 2 map, 3 highlighted, 4 minicard, 6 panorama,
    // 7 highlighted panorama
    private static final String[] variantSuffixes = {"", "", "", "_selec", "_ficha", "", "_ra", "_ra_selec"};

    private final String id;
    private final int guideId;
    private final String icon;
    private final String target;
    private final String type;
    private final String title;
    private final String info;
    private final int order;
    private final boolean located;
    private final boolean showCoordinates;
    private final double zoom;
    private final long audioId;
    private final ZoomIntervalPoi feature;
    private final PoiIconLoader[] icons;
    private final LanguageFilter languageFilter;
    private ImageResource image;

    private boolean hidden;
    private boolean onRoute;
    private int iconType;
    private int imageCount;
    private int panoCount;
    private int audio;

    /**
     * The icon loaders of the map, highlighted and minicard variants are shared through
     * sectionsByKey, by icon name.
     */
    public Poi(CursorReader aCursor, int guideId, ImageListGL poiMap, HashMap<String, PoiIconLoader> sectionsByKey,
               StringInterner<String> keyInterner, LanguageFilter filter)
    {
        JGTextManager text = JGTextManager.getInstance();
        this.guideId = guideId;
        languageFilter = filter;

        id = aCursor.getStringByName("id");
        icon = keyInterner.intern(aCursor.getStringByName("icono"));
        target = aCursor.getStringByName("ficha");
        type = keyInterner.intern(aCursor.getStringByName("tipo"));
        title = aCursor.getStringByName(text.localizedKey("titulo"));
        info = aCursor.getStringByName(text.localizedKey("info"));
        order = aCursor.getIntByName("orden");
        showCoordinates = aCursor.getBooleanByName("coordenadas");
        audioId = aCursor.getLongByName(text.localizedKey("audio"));
        image = (ImageResource) Resource.getResource(aCursor.getLongByName("imagen_res"), guideId, 0, true);

        // A negative zoom limit means none, as in obj_carto
        float zoomMin = aCursor.getFloat("zoom_min", -1), zoomMax = aCursor.getFloat("zoom_max", -1);
        if (zoomMin < 0) zoomMin = 0;
        if (zoomMax < 0) zoomMax = 28;
        zoom = aCursor.getDouble("zoom", zoomMin);

        located = !aCursor.isEmpty(aCursor.getColumnIndex("x"));
        hidden = !located || aCursor.getBooleanByName("oculto");
        feature = new ZoomIntervalPoi(new MercatorPoint(aCursor.getDoubleByName("x"), aCursor.getDoubleByName("y")), zoomMin, zoomMax);
        feature.setIcon(poiMap.getEntry(icon));
        feature.setUserData(this);

        icons = new PoiIconLoader[3];
        for (int variant = 2; variant <= 4; variant++)
        {
            String key = keyInterner.intern(getImageKey(variant));
            PoiIconLoader loader = sectionsByKey.get(key);
            if (loader == null)
            {
                loader = new PoiIconLoader(key, guideId);
                sectionsByKey.put(key, loader);
            }
            icons[variant - 2] = loader;
        }
    }

    private static BitmapDrawable readIcon(PoiIconLoader loader)
    {
        loader.retainLevel(2);
        BitmapDrawable drawable = loader.getDrawable();
        loader.releaseLevel(2);
        return drawable;
    }

    private File readAudio(long resourceId)
    {
        File file = null;
        if (resourceId != 0 && languageFilter.accepts(resourceId, 15))
        {
            AudioResource resource = (AudioResource) Resource.getResource(resourceId, guideId, 1, true);
            if (resource != null)
            {
                file = AudioResource.loadFile(resource);
                resource.release();
            }
        }
        return file;
    }

    public String getId()
    {
        return id;
    }

    public String getTitle()
    {
        return title;
    }

    public String getInfo()
    {
        return info;
    }

    public int getOrder()
    {
        return order;
    }

    /**
     * The key of the card this POI opens (its pois_fichas id).
     */
    public String getTarget()
    {
        return target;
    }

    /**
     * The kind of the card: 0 a card, 1 a panorama, -1 none in this language.
     */
    public int getTargetId()
    {
        return iconType;
    }

    public boolean hasTarget()
    {
        return target.length() > 0 && iconType >= 0;
    }

    public boolean isHidden()
    {
        return hidden;
    }

    public boolean hasLocation()
    {
        return located;
    }

    public MercatorPoint getLocation()
    {
        return feature.getPosition();
    }

    public double getZoom()
    {
        return zoom;
    }

    public boolean showsCoordinates()
    {
        return showCoordinates;
    }

    /**
     * The images and panoramas of its card.
     */
    public int getReferenceCount()
    {
        return imageCount + panoCount;
    }

    public boolean hasReferences()
    {
        return getReferenceCount() > 0;
    }

    public ZoomIntervalPoi getFeature()
    {
        return feature;
    }

    /**
     * The name of the icon of an image variant (see variantSuffixes).
     */
    public String getImageKey(int variant)
    {
        return icon + variantSuffixes[variant];
    }

    /**
     * Variants 2, 3 and 4; a variant the guide has no image for gives the map icon.
     */
    public BitmapDrawable getIcon(int variant)
    {
        BitmapDrawable drawable = readIcon(icons[variant - 2]);
        return drawable != null ? drawable : readIcon(icons[0]);
    }

    public void loadImage()
    {
        if (image != null && !image.restoreFromCache()) image.retainLevel(2);
    }

    public Drawable getImage()
    {
        return image != null ? image.getDrawable() : null;
    }

    public void releaseImage()
    {
        if (image != null) image.releaseLevel(2);
    }

    public File getAudioFile()
    {
        return readAudio(audioId);
    }

    /**
     * The audio of its card, read from the guide database held by DatabaseManager.
     */
    public File getDetailAudioFile()
    {
        long resourceId = 0;
        JGDatabase database = DatabaseManager.getInstance().getCollectionDatabase(7, guideId);
        if (audio > 0 && database != null && database.open())
        {
            CursorReader cursor = database.query("SELECT " + JGTextManager.getInstance().localizedKey("audio") + " FROM pois_fichas WHERE id = ?", target.toLowerCase());
            if (cursor.moveToNext()) resourceId = cursor.getLong(0);
            cursor.close();
            database.close();
        }
        return readAudio(resourceId);
    }

    /**
     * A type of -1 (card not in this language) hides the POI.
     */
    public void setIconType(int iconType)
    {
        this.iconType = iconType;
        if (iconType < 0)
        {
            hidden = true;
            feature.setHidden(true);
        }
    }

    public void setImageCount(int imageCount)
    {
        this.imageCount = imageCount;
    }

    public void setPanoCount(int panoCount)
    {
        this.panoCount = panoCount;
    }

    public void setAudio(int audio)
    {
        this.audio = audio;
    }

    void markOnRoute()
    {
        onRoute = true;
    }

    public void release()
    {
        if (image != null) image.release();
        image = null;
    }

    /**
     * Keeps the shown POIs; a disabled filter keeps none.
     */
    public static class PoiFilter
    {
        private final boolean enabled;

        public PoiFilter(boolean enabled)
        {
            this.enabled = enabled;
        }

        protected boolean accepts(Poi poi)
        {
            return !poi.hidden;
        }

        public List<Poi> apply(Collection<Poi> pois)
        {
            ArrayList<Poi> result = new ArrayList<Poi>();
            if (enabled)
            {
                for (Poi poi : pois) if (accepts(poi)) result.add(poi);
            }
            return result;
        }
    }

    /**
     * Every POI with a location, hidden ones too.
     */
    public static class AllPoiFilter extends PoiFilter
    {
        public AllPoiFilter(boolean enabled)
        {
            super(enabled);
        }

        @Override
        protected boolean accepts(Poi poi)
        {
            return poi.located;
        }
    }

    /**
     * The shown POIs whose card has panoramas.
     */
    public static class PanoPoiFilter extends PoiFilter
    {
        public PanoPoiFilter(boolean enabled)
        {
            super(enabled);
        }

        @Override
        protected boolean accepts(Poi poi)
        {
            return super.accepts(poi) && poi.panoCount > 0;
        }
    }

    /**
     * The shown POIs of the types listed in params, separated by commas.
     */
    public static class TypePoiFilter extends PoiFilter
    {
        private final List<String> types;

        public TypePoiFilter(boolean enabled, String params)
        {
            super(enabled);
            types = Arrays.asList(params.split("\\s*,\\s*"));
        }

        @Override
        protected boolean accepts(Poi poi)
        {
            return super.accepts(poi) && types.contains(poi.type);
        }
    }

    /**
     * The shown POIs on the path of a route (GuideState.attachPois).
     */
    public static class CustomPoiFilter extends PoiFilter
    {
        public CustomPoiFilter(boolean enabled)
        {
            super(enabled);
        }

        @Override
        protected boolean accepts(Poi poi)
        {
            return super.accepts(poi) && poi.onRoute;
        }
    }
}
