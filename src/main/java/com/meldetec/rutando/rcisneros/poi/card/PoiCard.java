/*
 * Loads one point of interest from the pois_fichas table of a guide database into a card, along
 * with its metadata, images and videos, and offers static lookups of its view type, existence and
 * panoramas. Each database access first asks the database manager for the already loaded
 * collection database. Only when that returns null does it open the guide database itself and
 * release it afterwards. Ids are lowercased before querying, and the icon and audio are fetched
 * through resource loaders on every getter call.
 */
package com.meldetec.rutando.rcisneros.poi.card;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;

import com.meldetec.library.extensions.JGTextManager;
import com.meldetec.library.extensions.geo.GeoPoint;
import com.meldetec.library.extensions.database.CursorReader;
import com.meldetec.library.extensions.database.DatabaseManager;
import com.meldetec.library.extensions.database.JGDatabase;
import com.meldetec.rutando.rcisneros.AppConfig;
import com.meldetec.rutando.rcisneros.map.guide.GuideMap;
import com.meldetec.rutando.rcisneros.map.guide.LanguageFilter;
import com.meldetec.rutando.rcisneros.map.guide.PoiIconLoader;
import com.meldetec.rutando.rcisneros.resource.AudioResource;
import com.meldetec.rutando.rcisneros.resource.Resource;

import java.io.File;
import java.util.ArrayList;

/**
 * Card de un poi.
 */
public class PoiCard {

  private int mapIndex;
  private String poiId;
  private float altitude;
  private boolean useLocation;
  private GeoPoint location;
  private String icon;
  private long audioId;
  private String title;
  private String type;
  private String category;

  private PoiMetadataCard metadata;
  private boolean hasPano;
  private ArrayList<PoiImageCard> images;
  private ArrayList<PoiVideo> videos;

  /**
   * Reads the row whose id equals the lowercased poi. When no row exists, or the database is
   * missing or fails to open, every field except mapIndex and poiId keeps its default, so title,
   * images and videos stay null and the counts report zero. Localized columns are picked through
   * the text manager's localizedKey.
   */
  public PoiCard (Context context, int mapIndex, String poi, LanguageFilter langfilter) {
    JGDatabase database ;
    boolean openDb;
    JGTextManager text ;
    CursorReader cursor;

    this.mapIndex = mapIndex;
    poiId = poi;

    // open the guide database temporarily when it is not already loaded
    database = getDatabase();
    openDb = database == null;
    if (openDb) {
      database = GuideMap.openGuideDatabase(mapIndex);
    }
    if (database != null && database.open()) {
      text = JGTextManager.getInstance();
      cursor = database.query("SELECT * FROM pois_fichas WHERE id = ?", new String[]{ poi.toLowerCase() });
      if (cursor.moveToNext()) {
        altitude = cursor.getFloatByName("altura");
        useLocation = cursor.getBooleanByName("useLocation");
        // altitude and useLocation must be read before this line because hasLocation depends on
        // them; for example an altitude of -9999 with useLocation false leaves location null.
        location = hasLocation () ? new GeoPoint(cursor.getDoubleByName("longitud"), cursor.getDoubleByName("latitud")) : null;
        icon = cursor.getStringByName("icono");
        audioId = cursor.getLongByName(text.localizedKey("audio"));
        title = cursor.getStringByName(text.localizedKey("titulo"));
        type = cursor.getStringByName(text.localizedKey("tipo"));
        category = cursor.getStringByName(text.localizedKey("categoria"));
        metadata = loadMetadata(context, cursor.getStringByName(text.localizedKey("metadata")), database);
        hasPano = cursor.getStringByName("pano").length() > 0;

        // The metadata id becomes the shared metadata value that images fall back to; null is
        // passed when no metadata row was found.
        images = PoiImageCard.parseList(cursor.getStringByName("imagenes"), this.mapIndex, metadata != null ? metadata.getId () : null, database);
        videos = PoiVideo.parseList(cursor.getStringByName("videos"), this.mapIndex, metadata != null ? metadata.getId() : null, database);
        // When parseList yields null, a single video may be built from the type column instead.
        if (videos == null) {
          videos = buildDefaultVideos ();
        }

        // A zero audioId makes getAudioFile return null, so audio rejected by the language filter
        // behaves as absent.
        if (langfilter != null && !langfilter.accepts(audioId, 15)) {
          audioId = 0;
        }
      }

      cursor.close();
      database.close();
    }

    // Only a database this constructor opened is released; a collection database obtained from the
    // manager stays loaded.
    if (openDb && database != null) {
      GuideMap.releaseDatabase(mapIndex);
    }
  }
  /**
   * Case-insensitive: "VistaFicha360" gives 1, any other string gives 0.
   */
  public static int parseViewType (String viewType) {
    return viewType.equalsIgnoreCase("vistaFicha360") ? 1 : 0;
  }

  /**
   * Returns -1 when poi is null, no database can be obtained, it fails to open, or no row matches;
   * exists relies on this sentinel.
   */
  public static int findViewType (String poi, int mapIndex) {
    JGDatabase database;
    int viewType = -1;
    boolean openDb;

    if (poi != null) {
      database = DatabaseManager.getInstance().getCollectionDatabase(7, mapIndex);
      openDb = database == null;

      if (openDb) {
        database = GuideMap.openGuideDatabase(mapIndex);
      }
      if (database != null) {
        viewType = readViewType (poi, database);

        if (openDb) {
          GuideMap.releaseDatabase(mapIndex);
        }
      }
    }

    return viewType;
  }

  public static int readViewType (String poi, JGDatabase database) {
    CursorReader cursor;
    int viewType = -1;

    if (database.open()) {
      cursor = database.query("SELECT ficha FROM pois_fichas WHERE id = ?", new String[]{ poi.toLowerCase() });
      if (cursor.moveToNext()) {
        viewType = parseViewType (cursor.getString(0));
      }
      cursor.close();
      database.close();
    }

    return viewType;
  }

  /**
   * Uses the caller's open database and does not close it; a null or empty id skips the query and
   * yields null.
   */
  private PoiMetadataCard loadMetadata (Context context, String id, JGDatabase database) {
    CursorReader cursor;
    PoiMetadataCard metadata = null;

    if (id != null && id.length() > 0) {
      cursor = database.query("SELECT * FROM pois_metadata WHERE id = ?", new String[]{ id });
      if (cursor.moveToNext()) {
        metadata = new PoiMetadataCard (context, cursor, mapIndex);
      }
      cursor.close();
    }

    return metadata;
  }

  public static boolean exists (String poi, int mapIndex) {
    return findViewType(poi, mapIndex) != -1;
  }

  /**
   * Returns null when poiId is null, the database is unavailable or no row matches.
   */
  public static ArrayList<PoiVideoList> getPanos (String poiId, int mapIndex) {
    JGDatabase database;
    CursorReader cursor;
    boolean openDb;
    ArrayList<PoiVideoList> panos = null;

    if (poiId != null) {
      database = DatabaseManager.getInstance().getCollectionDatabase(7, mapIndex);
      openDb = database == null;

      if (openDb) {
        database = GuideMap.openGuideDatabase(mapIndex);
      }
      if (database != null && database.open()) {
        cursor = database.query("SELECT pano FROM pois_fichas WHERE id = ?", new String[]{poiId.toLowerCase()});
        if (cursor.moveToNext()) {
          panos = PoiVideoList.parseList(cursor.getString(0), mapIndex, null, database);
        }
        cursor.close();
        database.close();
      }
      if (openDb && database != null) {
        GuideMap.releaseDatabase(mapIndex);
      }
    }

    return panos;
  }

  /**
   * Only a type starting with http, in any letter case, produces a list: one video named default
   * whose parameters encode the type as its url. Otherwise returns null.
   */
  private ArrayList<PoiVideo> buildDefaultVideos () {
    ArrayList<PoiVideo> videos = null;

    if (!type.isEmpty() && type.toLowerCase().startsWith("http")) {
      videos = new ArrayList<>();
      videos.add(new PoiVideo("default", JGTextManager.encodeParams(new String[] { "url", type })));
    }

    return videos;
  }

  public JGDatabase getDatabase () {
    return DatabaseManager.getInstance().getCollectionDatabase(7, mapIndex);
  }

  /**
   * True when altitude is above -9990 or the row sets useLocation.
   */
  public boolean hasLocation () {
    return altitude > -9990 || useLocation;
  }

  public String getPoiId () { return poiId; }

  public String getTitle () {
    return title;
  }

  public String getLocationText () {
    return location != null ? JGTextManager.getInstance().formatCoordinates(location.longitude, location.latitude) : "";
  }

  public GeoPoint getLocation () {
    return location;
  }

  public boolean isUseLocation () {return useLocation; }

  /**
   * Requires both the application-wide panorama switch and a non-empty pano column.
   */
  public boolean hasPanorama () { return AppConfig.panoramasEnabled && hasPano; }

  public ArrayList<PoiImageCard> getImages () {
    return images;
  }

  public int getImageCount () {
    return images != null ? images.size() : 0;
  }

  public ArrayList<PoiVideo> getVideos() { return videos; }

  public int getVideoCount () {
    return videos != null ? videos.size() : 0;
  }

  /**
   * A new loader is created on each call and retained only around getDrawable; a null or empty
   * icon name yields null.
   */
  public BitmapDrawable getIcon () {
    BitmapDrawable bitmap;
    PoiIconLoader loader;

    if (icon != null && icon.length() != 0) {
      loader = new PoiIconLoader(icon, mapIndex);
      loader.retainLevel (3);
      bitmap = loader.getDrawable();
      loader.releaseLevel (3);
    } else {
      bitmap = null;
    }

    return bitmap;
  }

  /**
   * Returns null when audioId is zero or the resource lookup fails; the resource is released right
   * after its file is obtained.
   */
  public File getAudioFile () {
    AudioResource mp3;
    File mp3file = null;

    if (audioId != 0) {
      mp3 = (AudioResource) Resource.getResource(audioId, mapIndex, 1, true);
      if (mp3 != null) {
        mp3file = AudioResource.loadFile(mp3);
        mp3.release();
      }
    }

    return mp3file;
  }

  public PoiMetadataCard getMetadata () {
    return metadata;
  }
}
