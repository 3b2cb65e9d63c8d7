package com.meldetec.rutando.rcisneros.poi.card;

import android.util.Log;
import android.util.Xml;

import com.meldetec.library.extensions.AttributeReader;
import com.meldetec.library.extensions.JGTextManager;
import com.meldetec.library.extensions.database.JGDatabase;
import com.meldetec.library.extensions.geo.MercatorPoint;
import com.meldetec.library.extensions.render.ARItem;
import com.meldetec.library.extensions.render.ARItemConfig;
import com.meldetec.rutando.rcisneros.resource.FileResource;
import com.meldetec.rutando.rcisneros.resource.Resource;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * One panorama of a poi card, from a pano element of the card's pano XML:
 * titulo_<lang>, caras (the six face images front, right, back, left, up, down: resources_ext
 * ids of type 11), norte, hMin, hMax, vMin, vMax, anguloH, anguloV (radians), fov, rangoMin,
 * rangoMax (degrees), x, y (the camera, Mercator metres), vision (metres) and items (1: every
 * poi but the excluded ones, else only the listed ones). Its poi children list pois by id, with
 * their item settings (ARItemConfig attributes) or excluir="1".
 */
public class PoiVideoList {

  private String subtitle;
  private File[] panorama;
  private float offsetNorth;
  private float fov;
  private float rangeMin, rangeMax;
  private float horizontalMin, horizontalMax;
  private float verticalMin, verticalMax;
  private float angleH, angleV;
  private MercatorPoint cameraPoint;
  private float rangeVision;
  private int itemType;
  private ArrayList<String> poiIds;
  private HashSet<String> excluded;
  private HashMap<String, ARItemConfig> offsets;
  private ArrayList<ARItem> items;

  /**
   * reader is on the pano start tag and is left on its end tag. The face files are taken from
   * the guide database held by DatabaseManager.
   */
  private PoiVideoList (AttributeReader reader, int mapIndex) throws XmlPullParserException, IOException {
    String[] faces;
    FileResource face;

    subtitle = reader.getString(JGTextManager.getInstance().localizedKey("titulo"), "");
    faces = reader.getString("caras", "").split(",");
    panorama = new File[faces.length];
    for (int i = 0; i < faces.length; i++) {
      face = (FileResource) Resource.getResource(Long.parseLong(faces[i].trim()), mapIndex, 11, true);
      panorama[i] = FileResource.fileOf(face);
      if (face != null) {
        face.release();
      }
    }

    offsetNorth = reader.getFloat("norte", 0);
    fov = reader.getFloat("fov", 60);
    rangeMin = reader.getFloat("rangoMin", 20);
    rangeMax = reader.getFloat("rangoMax", fov);
    horizontalMin = reader.getFloat("hMin", (float) -Math.PI);
    horizontalMax = reader.getFloat("hMax", (float) Math.PI);
    verticalMin = reader.getFloat("vMin", (float) (-Math.PI / 2));
    verticalMax = reader.getFloat("vMax", (float) (Math.PI / 2));
    angleH = reader.getFloat("anguloH", 0);
    angleV = reader.getFloat("anguloV", 0);
    cameraPoint = new MercatorPoint(reader.getDouble("x", 0), reader.getDouble("y", 0));
    rangeVision = reader.getFloat("vision", 5000);
    itemType = reader.getInt("items", 1);

    poiIds = new ArrayList<>();
    excluded = new HashSet<>();
    offsets = new HashMap<>();
    while (reader.nextTag("poi", false)) {
      String id = reader.getAttributeOrDefault("id", "");
      if (reader.getBoolean("excluir", false)) {
        excluded.add(id);
      } else {
        poiIds.add(id);
        offsets.put(id, new ARItemConfig(reader));
      }
      reader.endTag();
    }
  }

  /**
   * Expects panos wrapping pano elements. Returns null for a null or empty spec; on a parse error
   * the panoramas read before it are kept.
   */
  public static ArrayList<PoiVideoList> parseList (String panoSpec, int mapIndex, String metadataId, JGDatabase database) {
    ArrayList<PoiVideoList> panos = null;
    AttributeReader pano;
    XmlPullParser parser;

    if (panoSpec != null && panoSpec.length() != 0) {
      parser = Xml.newPullParser();
      panos = new ArrayList<>();
      try {
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
        parser.setInput(new StringReader(panoSpec));

        pano = new AttributeReader(parser);
        if (pano.nextTag("panos", false)) {
          while (pano.nextTag("pano", false)) {
            panos.add(new PoiVideoList(pano, mapIndex));
          }
        }
      } catch (XmlPullParserException | IOException | NumberFormatException e) {
        Log.e("BDGuideCard", "error parsing panoramas " + e.getMessage());
      }
    }

    return panos;
  }

  public String getSubtitle () { return subtitle; }
  public File[] getPanorama () { return panorama; }
  public float getOffsetNorth () { return offsetNorth; }
  public float getFov () { return fov; }
  public float getRangeMin () { return rangeMin; }
  public float getRangeMax () { return rangeMax; }
  public float getHorizontalMin () { return horizontalMin; }
  public float getHorizontalMax () { return horizontalMax; }
  public float getVerticalMin () { return verticalMin; }
  public float getVerticalMax () { return verticalMax; }
  public float getAngleH () { return angleH; }
  public float getAngleV () { return angleV; }
  public MercatorPoint getCameraPoint () { return cameraPoint; }
  public float getRangeVision () { return rangeVision; }
  public int getItemType () { return itemType; }
  public List<String> getPoiIds () { return poiIds; }
  public ARItemConfig getOffset (String poiId) { return offsets.get(poiId); }

  public boolean isExcluded (String poiId) {
    return excluded.contains(poiId);
  }

  public boolean isItemsBuilt () {
    return items != null;
  }

  public void setItems (ArrayList<ARItem> items) {
    this.items = items;
  }

  public ArrayList<ARItem> getItems () {
    return items;
  }
}
