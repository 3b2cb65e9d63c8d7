/*
 * Parses an XML image list into image cards. The imagenes root carries values shared by all
 * images, and its img children name rows of the pois_imagenes table. Each card resolves its fields
 * from the img attribute, then the shared list value, then the database column. Each card holds an
 * image resource that is restored from cache or fetched by a background load task. load,
 * onTaskFinished and cancel are synchronized and share loadTask and loaded, so a finished task
 * notifies listeners only while it is still the current one.
 */
package com.meldetec.rutando.rcisneros.poi.card;

import android.graphics.drawable.BitmapDrawable;
import android.util.Log;
import android.util.Xml;

import com.meldetec.library.extensions.AttributeReader;
import com.meldetec.library.extensions.JGTextManager;
import com.meldetec.library.extensions.geo.GeoPoint;
import com.meldetec.library.extensions.database.CursorReader;
import com.meldetec.library.extensions.database.DatabaseManager;
import com.meldetec.library.extensions.database.JGDatabase;
import com.meldetec.rutando.rcisneros.JGGallery.ImageItem;
import com.meldetec.rutando.rcisneros.map.guide.GuideMap;
import com.meldetec.rutando.rcisneros.resource.ImageResource;
import com.meldetec.rutando.rcisneros.resource.Resource;
import com.meldetec.rutando.rcisneros.level.LoadListener;
import com.meldetec.rutando.rcisneros.level.LoadTask;
import com.meldetec.rutando.rcisneros.level.TaskCallback;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class PoiImageCard implements TaskCallback {

  private String id;
  private String title;
  private String description;
  private String author;
  private String masInfo;
  private String pois;
  private GeoPoint gps;
  private String metadata;

  private ImageResource imageRes;

  private LoadTask loadTask = null;
  private boolean loaded = false;

  /**
   * Expects the cursor on the matching pois_imagenes row and the parser on the img tag. masinfo
   * and metadata fall back to the list values when their attribute is absent or @. The other text
   * fields use the list values only when the attribute is literally @.
   */
  public PoiImageCard (String imgId, AttributeReader img, HashMap<String, String> saved, CursorReader cur, int mapIndex) {
    String gpsline;
    JGTextManager text = JGTextManager.getInstance();

    masInfo = readField ("masinfo", text.localizedKey("masinfo"), img, cur, saved, true);
    metadata = readField ("metadata", text.localizedKey("metadata"), img, cur, saved, true);

    description = readField ("descrip", text.localizedKey("descrip"), img, cur, saved, false);
    title = readField ("titulo", text.localizedKey("titulo"), img, cur, saved, false);
    author = readField ("autor", text.localizedKey("autor"), img, cur, saved, false);
    pois = readAttribute ("pois", img, saved);
    gpsline = readField ("gps", "gps", img, cur, saved, false);
    gps = gpsline != null ? new GeoPoint(gpsline) : null;
    imageRes = (ImageResource) Resource.getResource (cur.getLongByName("image_res"), mapIndex, 0, true);

    id = imgId;
  }
  /**
   * Copies title, link and description onto the gallery item and clears its note; a null item
   * passes through unchanged.
   */
  private ImageItem toImageItem (ImageItem item) {
    if (item != null) {
      item.setTitle(title);
      item.setUrl(masInfo);
      item.setSubtitle(description); // subtitulo
      item.setNote(null);
    }

    return item;
  }

  /**
   * Read only from XML: an absent attribute and an explicit @ both take the list value, which may
   * be null, and the database is never consulted.
   */
  private String readAttribute (String name, AttributeReader img, HashMap<String, String> values) {
    String value = img.getAttributeOrDefault(name, "@");
    if (value.equals("@")) {
      value = values.get(name);
    }

    return value;
  }

  // "@" marks a value inherited from the list attributes; otherwise the database column is used
  private String readField (String name, String xmlTag, AttributeReader img, CursorReader cur, HashMap<String, String> values, boolean realAttribute) {
    String value;

    // With realAttribute false, an absent attribute becomes null and skips the list values. For
    // example, a title set only on imagenes is ignored and the column named by xmlTag is used.
    // With true, absence becomes @ and the list value is tried first.
    value = img.getAttributeOrDefault(xmlTag, realAttribute ? "@" : null);
    if (value != null && value.equals("@")) {
      value = values.get (name);
    }
    if (value == null || value.equals("@")) {
      value = cur.getStringByName(xmlTag);
    }

    return value;
  }

  /**
   * Returns null for a null or empty spec, and an empty list when the root tag is missing. A parse
   * error is logged and the images read before it are kept. img entries without id_imagen or
   * without a matching row are skipped.
   */
  public static ArrayList<PoiImageCard> parseList (String imgSpec, int mapIndex, String metadataId, JGDatabase database) {
    ArrayList<PoiImageCard> images = null;
    AttributeReader img;
    CursorReader cur;
    XmlPullParser parser;
    // Reused as the selection argument array for every image query.
    String [] query_id = new String[] { null };
    HashMap<String, String> values;
    JGTextManager text;

    if (imgSpec != null && imgSpec.length() != 0) {
      parser = Xml.newPullParser();
      images = new ArrayList<>();

      try {
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
        parser.setInput(new StringReader(imgSpec));

        img = new AttributeReader(parser);
        if (img.nextTag("imagenes", false)) {
          text = JGTextManager.getInstance();
          values = new HashMap<>();

          putIfPresent ("masinfo", img.getAttribute(text.localizedKey("masinfo")), values);
          putIfPresent ("descrip", img.getAttribute(text.localizedKey("descrip")), values);
          putIfPresent ("titulo", img.getAttribute(text.localizedKey("titulo")), values);

          putIfPresent ("pois", img.getAttribute("pois"), values);
          putIfPresent ("gps", img.getAttribute("gps"), values);
          // The POI's metadata id becomes the shared metadata value for images that do not name
          // their own.
          if (metadataId != null) {
            putIfPresent("metadata", metadataId, values);
          }

          while (img.nextTag("img", false)) {
            query_id [0] = img.getAttribute("id_imagen");
            if (query_id [0] != null) {
              cur = database.query("SELECT * FROM pois_imagenes WHERE id = ?", query_id);
              if (cur.moveToNext()) {
                images.add(new PoiImageCard(query_id [0], img, values, cur, mapIndex));
              }
              cur.close();
            }
            img.endTag();
          }
          img.endTag();
        }
      } catch (XmlPullParserException | IOException e) {
        Log.e("BDGuideCard", "error parsing images " + e.getMessage());
      }
    }

    return images;
  }

  private static void putIfPresent(String name, String xmlValue, HashMap<String, String> map) {
    if (xmlValue != null) {
      map.put(name, xmlValue);
    }
  }

  /**
   * Lowercases the id before querying, and releases the guide database only when it opened it
   * itself.
   */
  public static boolean hasImage (String imageId, int mapIndex) {
    CursorReader cur;
    JGDatabase database;
    boolean exists = false;
    boolean openDb;

    database = DatabaseManager.getInstance().getCollectionDatabase(7, mapIndex);
    openDb = database == null;

    if (openDb) {
      database = GuideMap.openGuideDatabase(mapIndex);
    }

    if (database != null && database.open()) {
      cur = database.query("SELECT id FROM pois_imagenes WHERE id = ?", new String[]{ imageId.toLowerCase() });
      exists = cur.moveToNext();

      cur.close();
      database.close();
    }

    if (openDb && database != null) {
      GuideMap.releaseDatabase(mapIndex);
    }

    return exists;
  }

  public String getTitle () { return title; }

  public void setSize (int width, int height) {
    if (imageRes != null) {
      imageRes.setSize(width, height);
    }
  }

  /**
   * When the resource restores from cache, or there is no resource, the listener is called at
   * once. Otherwise a load task is started and the listener is called from onTaskFinished.
   */
  public synchronized void load (LoadListener loaded) {
    if (imageRes != null) {
      this.loaded = imageRes.restoreFromCache();
      if (!this.loaded) {
        loadTask = new LoadTask(7, this, loaded);
        loadTask.execute (new Resource[] { imageRes });
      }
    }

    // A started task notifies the listener when it finishes.
    if (loaded != null && (imageRes == null || this.loaded)) {
      loaded.onLoaded (this, 0);
    }
  }

  @Override
  public synchronized void onTaskFinished (LoadTask task) {
    // A task replaced or cleared by cancel no longer matches loadTask and is ignored, so its
    // listeners are not notified.
    if (task == loadTask) {
      for (LoadListener listener : task.getListeners()) {
        listener.onLoaded(this, 0);
      }
      loadTask = null;
      loaded = true;
    }
  }

  /**
   * Case-insensitive; a null id never matches.
   */
  public boolean matchesId(String findId) {
    return findId != null && id.equalsIgnoreCase(findId);
  }

  public String getAuthor () { return author; }
  public BitmapDrawable getBitmap () { return imageRes != null ? imageRes.getDrawable() : null; }
  public ImageItem getImageItem () { return toImageItem(imageRes != null ? imageRes.getImageItem() : null); }
  public String getId () { return id; }

  /**
   * The resource level is released only when loaded is true; a pending task is cancelled and
   * forgotten, so its completion is ignored.
   */
  public synchronized void cancel() {
    if (imageRes != null) {
      if (loadTask != null) {
        loadTask.cancelIfPending();
        loadTask = null;
      }
      if (loaded) {
        imageRes.releaseLevel(2);
      }
    }
  }

}
