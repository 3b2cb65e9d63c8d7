/*
 * Passes a resource's content, held as a byte array or as a file, to an XML pull parser without
 * namespace processing, and hands it to readContent, which subclasses override. The parsed flag
 * records whether readContent succeeded; parser or file errors set it false.
 */
package com.meldetec.rutando.rcisneros.resource;

import android.util.Xml;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public abstract class XmlLoader extends Resource
{
	private boolean parsed = false;
	
	public XmlLoader(Source source, boolean doCache)
	{
		super(source, doCache);
	}
	
	private void parse(InputStream fis)
	{
		try
		{
			XmlPullParser parser = Xml.newPullParser();
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			// A null encoding lets the parser detect it from the document.
			parser.setInput(fis, null);
			parsed = readContent(parser);
		} catch (XmlPullParserException e)
		{
			parsed = false;
		}
	}
	
	@Override
	protected void onStorageChanged(boolean useTemp)
	{
		// Nothing to do in xml's
	}

	public boolean readContent(XmlPullParser parser)
	{
		// Nothing to do
		return true;
	}

	@Override
	protected void onBytesReady()
	{
		parse(new ByteArrayInputStream(data));
		// The raw bytes are dropped after parsing, so only the parsed result is kept.
		data = null;
	}

	@Override
	protected void onFileReady()
	{

		try
		{
			FileInputStream fis = new FileInputStream(file);
			try
			{
				parse(fis);
			} finally
			{
				// Closes the file even when parsing throws.
				fis.close();
			}
		} catch (IOException e)
		{
			parsed = false;
		}

	}

}
