/*
 * Parses an XML video spec into PoiVideo objects, each holding a localized title and its url and
 * metadata encoded as a query string. parseList runs an XmlPullParser through AttributeReader: it
 * finds the videos element, then reads each video element's attributes before moving past that
 * element's end tag.
 */
package com.meldetec.rutando.rcisneros.poi.card;

import android.util.Log;
import android.util.Xml;

import com.meldetec.library.extensions.AttributeReader;
import com.meldetec.library.extensions.JGTextManager;
import com.meldetec.library.extensions.database.JGDatabase;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * A video of a poi card: its name and its parameters as a query ("url=...&metadata=...").
 */
public class PoiVideo {

  private String name;
  private String params;

  public PoiVideo (String name, String encodedParams) {
    this.name = name;
    params = encodedParams;
  }

  /**
   * Reads videos wrapping video elements with titulo_<lang> and url; a video without its own
   * metadata attribute takes metadataId. Returns null when there are none.
   */
  public static ArrayList<PoiVideo> parseList (String videoSpec, int mapIndex, String metadataId, JGDatabase database) {
    ArrayList<PoiVideo> videos = new ArrayList<>();
    AttributeReader video;
    XmlPullParser parser;
    String metadata;

    if (videoSpec != null && videoSpec.length() != 0) {
      parser = Xml.newPullParser();
      try {
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
        parser.setInput(new StringReader(videoSpec));

        video = new AttributeReader(parser);
        if (video.nextTag("videos", false)) {
          while (video.nextTag("video", false)) {
            metadata = video.getAttributeOrDefault("metadata", metadataId);
            // When the video has no metadata attribute and metadataId is null, the metadata pair
            // is left out, so params carries only the url.
            videos.add(new PoiVideo(video.getAttributeOrDefault(JGTextManager.getInstance().localizedKey("titulo"), ""),
                    JGTextManager.encodeParams(metadata != null ? new String[] { "url", video.getAttributeOrDefault("url", ""), "metadata", metadata }
                            : new String[] { "url", video.getAttributeOrDefault("url", "") })));
            // Moves past this video's end tag so the next nextTag call looks at the following
            // sibling instead of a child.
            video.endTag();
          }
        }
      } catch (XmlPullParserException | IOException e) {
        // Videos read before the error stay in the list and are still returned.
        Log.e("BDGuideCard", "error parsing videos " + e.getMessage());
      }
    }

    return videos.size() > 0 ? videos : null;
  }
}
