/*
 * Turns a resource into text: a plain String in mode 0, or a Spanned built by Html.fromHtml in
 * modes 1 and 2. Blobs are decoded as UTF-8 and, outside mode 0, wrapped line by line in paragraph
 * tags; files are read line by line the same way. setTextMode has to be called before loading. The
 * resulting object and its mode are cached together, so attachEntry restores both.
 */
package com.meldetec.rutando.rcisneros.resource;

import android.os.Build;
import android.text.Html;
import android.text.Spannable;
import android.util.Log;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;

public class TextResource extends Resource
{
	public TextResource(Source data, boolean cacheable)
	{
		super(data, cacheable);
	}
	
	private Object text=null;
	/**
	 * 0 means plain text, 1 and 2 both go through Html.fromHtml, and any other value acts as plain
	 * text.
	 */
	private int textMode=0;

	private String wrapParagraphs(String raw)
	{
		// Carriage returns are removed first so CRLF input splits cleanly; for example, "a\r\nb"
		// gives "<p>a</p><p>b</p>". Trailing empty lines vanish because split drops them.
		String lines[]=raw.replace("\r", "").split("\n");
		StringBuilder builder=new StringBuilder(raw.length());
		
		for(String line:lines)
			builder.append("<p>").append(line).append("</p>");
		
		return builder.toString();
	}

    @Override
    protected void attachEntry(ResourceCache.CacheEntry entry)
    {
		text=((TextEntry)entry).text;
		// The mode comes back with the text, so textMode matches the kind of object that was
		// cached.
		textMode=((TextEntry)entry).mode;
    }


	@Override
	protected void onStorageChanged(boolean external) {

		text=null;
	}

	@Override
	protected void onBytesReady() {

		if(textMode==0)
			setText(decodeText());
		else
			setText(wrapParagraphs(decodeText()));

		data=null;
	}


	@Override
	protected void onFileReady() {

		FileInputStream is;
		try {
			is = new FileInputStream(file);
		}
		catch (FileNotFoundException e) {
            // Clears the field, not the local builder below, which shadows it inside this method.
            text = null;
			return;
		}

        BufferedReader reader=new BufferedReader(new InputStreamReader(is));
		String line;
		StringBuilder text = new StringBuilder();

		try {
			if(textMode==0)
			{
				// Plain mode keeps each line with a trailing newline; other modes wrap each line
				// in <p> tags, as wrapParagraphs does.
				while ((line = reader.readLine()) != null)
					text.append(line).append("\n");
				
			}
			else
			{
				while ((line = reader.readLine()) != null)
					text.append("<p>").append(line).append("</p>");
			}
		} catch (IOException e) {
			// Nulls the local builder so no text is set, but the streams are still closed.
			text = null;
			Log.e("ResourceText","Error reading from file, "+super.describe());
		}

		try {
				reader.close();
			} catch (IOException e) {
				Log.e("ResourceText","Error closing reader, "+super.describe());
			}

			try {
				is.close();
			} catch (IOException e) {
				Log.e("ResourceText","Error closing file, "+super.describe());
			}

			if(text!=null)
				setText(text.toString());
	}

	@SuppressWarnings("deprecation")
	private void setText(String text)
	{
		 switch (textMode)
		 {
		 	// plain text
			default:
				this.text=text;
				break;
		 	// simple html
			case 1:
				this.text=Html.fromHtml(text);
				break;
			// html
			case 2:
				this.text=Html.fromHtml(text);
				break;
		 }
	}

	public void setTextMode(int mode)
	{
		textMode=mode;
	}

    private static class TextEntry extends ResourceCache.CacheEntry
    {
		private Object text;
        private int mode;
        private boolean loaded;

        TextEntry(Object text,int mode)
        {
			this.text=text;
        	this.mode=mode;
        }

        @Override
        protected int size() {
        	// Two bytes per char plus 40; the mode decides which cast matches the stored object.
        	return (mode!=0 ? ((Spannable)text).length() : ((String)text).length() )*2+40;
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
		protected void release () { text=null;  }
    }

	@Override
	protected ResourceCache.CacheEntry createCacheEntry()
	{
		return this.text != null ? new TextEntry(text,textMode) : null;
	}


	private String decodeText()
	{
		// Same API 19 split as in HtmlResource; on failure null is returned.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
			return new String(data, StandardCharsets.UTF_8);
		else
		{
			try {
				return new String(data,"utf-8");
			} catch (UnsupportedEncodingException e) {
				Log.e("RCisneros","cannot convert BDResourceText, "+super.describe());
				return null;
			}
		}

    }
}
