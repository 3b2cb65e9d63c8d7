/*
 * Produces an HTML string from a resource, either by decoding a blob as UTF-8 or by reading an
 * external file line by line. In both cases the shared htmlTemplate is spliced in place of a
 * template marker. The string is cached as an HtmlEntry and restored from it by attachEntry.
 * Releasing the level clears the resource's copy, while the entry keeps its own until the cache
 * removes it.
 */
package com.meldetec.rutando.rcisneros.resource;

import android.os.Build;
import android.util.Log;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;

public class HtmlResource extends Resource {

    /**
     * Global text shared by every HtmlResource; null turns substitution off.
     */
    public static String htmlTemplate=null;

    private String html=null;

    public HtmlResource(Source data, boolean cacheable)
    {
        super(data, cacheable);
    }

    @Override
    protected void attachEntry(ResourceCache.CacheEntry entry) {

        html=((HtmlEntry)entry).html;
    }

    @Override
    protected void onStorageChanged(boolean external) {

        html=null;
    }

    private String applyTemplate(String html)
    {
        if(htmlTemplate!=null)
        {
            // Only the first marker is replaced; for example, with template "T",
            // "a<!--template-->b" becomes "aTb".
            int position=html.indexOf("<!--template-->");
            if(position>=0)
                return html.substring(0, position) + htmlTemplate + html.substring(position + "<!--template-->".length());
        }

        return html;
    }

    private static class HtmlEntry extends ResourceCache.CacheEntry
    {
        private String html;
        private boolean loaded;

        HtmlEntry(String html)
        {
            this.html = html;
            loaded=false;
        }

        @Override
        protected int size() {
            // The weight counts two bytes per char plus 40, so 1000 chars count 2040.
            return html.length()*2+40;
        }

        @Override
        protected void setLoaded(boolean loaded) {
            this.loaded = loaded;
        }

        @Override
        protected boolean isLoaded() {
            return loaded;
        }

        @Override
        protected void release () { html=null; }
    }

    private String decodeData()
    {
        String result;

        // StandardCharsets exists from API 19 on, so older versions use the charset name, which
        // can throw the checked exception.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            result=new String(data, StandardCharsets.UTF_8);
        else
        {
            try {
                result=new String(data,"utf-8");
            } catch (UnsupportedEncodingException e) {
                result=null;
                Log.e("RCisneros","cannot convert BDResourceHTML, "+super.describe());
            }
        }

        return result;
    }


    @Override
    protected void onBytesReady() {

        html =applyTemplate(decodeData());

        // The bytes are dropped once decoded, so only the string is kept and cached.
        data=null;
    }

    @Override
    protected void onFileReady() {

        FileInputStream is;
        try {
            is = new FileInputStream(file);
        }
        catch (FileNotFoundException e) {
            // A missing file leaves html as it was, which is null after a level release, so no
            // entry is cached.
            return;
        }

        BufferedReader reader=new BufferedReader(new InputStreamReader(is));
        String line;
        StringBuilder content = new StringBuilder();

        try
        {
            // The template is applied per line, so a marker split across lines is not matched.
            // Every line, including the last, gets a trailing newline.
            while ((line = reader.readLine()) != null)
                content.append(applyTemplate(line)).append("\n");

        } catch (IOException e) {
            // A read error throws away the partial content but still falls through to close both
            // streams.
            content = null;
            Log.e("ResourceHTML","Error reading from file, "+super.describe());
        }

        try {
            reader.close();
        } catch (IOException e) {
            Log.e("ResourceHTML","Error closing reader, "+super.describe());
        }

        try {
            is.close();
        } catch (IOException e) {
            Log.e("ResourceHTML","Error closing file, "+super.describe());
        }

        if(content!=null)
            html=content.toString();
    }

    @Override
    protected ResourceCache.CacheEntry createCacheEntry()
    {
        return html != null ? new HtmlEntry(html) : null;
    }

    public String getHtml() {
        return html;
    }
}
