/*
 * Builds SAX attribute lists for metadata output: string values are URL-encoded as UTF-8 so that
 * MetadataReader.decode restores them, and long values are stored as decimal text.
 */
package com.torberel.core.metadata;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.xml.sax.helpers.AttributesImpl;

public class Metadata
{
	public static class MetadataAttributes extends AttributesImpl
	{
		final Metadata metadata;

		public MetadataAttributes(Metadata metadata)
		{
			this.metadata = metadata;
		}

		public void addAttribute(String name, String value)
		{
			try { 
				value = URLEncoder
						.encode(value, "UTF-8"); 
				} catch (UnsupportedEncodingException ee) { }
			// The name serves as both local and qualified name, with no namespace or type.
			addAttribute(null, name, name, null, value);
		}

		public void addAttribute(String name, long value)
		{
			addAttribute(null, name, name, null, String.valueOf(value));
		}
	}
}
