/*
 * Wraps a pois_metadata row as two HTML resources, a head and a body, whose text is read on
 * demand. The first construction also loads the shared HTML template from a raw resource into a
 * static field.
 */
package com.meldetec.rutando.rcisneros.poi.card;

import android.content.Context;
import android.util.Log;

import com.meldetec.library.extensions.JGTextManager;
import com.meldetec.library.extensions.database.CursorReader;
import com.meldetec.rutando.rcisneros.R;
import com.meldetec.rutando.rcisneros.resource.HtmlResource;
import com.meldetec.rutando.rcisneros.resource.Resource;

import java.io.InputStream;

public class PoiMetadataCard {

  private String id;
  private HtmlResource head;
  private HtmlResource html;

  PoiMetadataCard (Context context, CursorReader cursor, int mapIndex) {
    // A failed template read is logged and leaves the template null, so the next construction
    // tries again.
    if (HtmlResource.htmlTemplate == null) {
      try {
        InputStream is = context.getResources().openRawResource(R.raw.plantilla);
        try {
          HtmlResource.htmlTemplate = JGTextManager.readStream(is);
        } finally {
          is.close();
        }
      } catch (Exception ex) {
        Log.e("BDGuideCardMetadata", "error reading template " + ex.getMessage());
      }
    }

    id = cursor.getStringByName("id");
    head = cursor.getBoolean("emptyHead", false) ? null : (HtmlResource) Resource.getResource(cursor.getLongByName("head_res"), mapIndex, 5, true);
    html = (HtmlResource) Resource.getResource(cursor.getLongByName("html_res"), mapIndex, 5, true);
  }

  /**
   * Retains the resource only while its HTML is read; a null resource, such as a head marked
   * empty, gives null.
   */
  private String readText (HtmlResource resource) {
    String content;

    if (resource == null) {
      content = null;
    } else {
      resource.retainLevel(2);
      content = resource.getHtml();
      resource.releaseLevel(2);
    }

    return content;
  }

  public String getId () { return id; }

  public String getHead () {
    return readText(head);
  }

  public String getHtml () {
    return readText(html);
  }

}
