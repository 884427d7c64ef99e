/*
 * Drives SAX parsing of XML metadata and passes each element to subclass callbacks. An inner
 * ContentHandler keeps a stack of open element names, sends each start tag with its attributes to
 * handleNodeTop and each end tag with its collected, trimmed text to handleNodeEnd. Readers can be
 * chained so that a child reader takes events from the shared handler and later hands control back
 * to its parent. A pass/fail code records whether the last load succeeded, and static helpers read
 * typed attribute values with defaults and undo URL encoding.
 */
package com.torberel.core.metadata;

import java.awt.Color;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

abstract public class MetadataReader
{
	class MetadataParser implements ContentHandler
	{	
		/**
		 * Collects character data since the previous end tag and is cleared at every end tag, so
		 * the text passed on is whatever was read since then.
		 */
		StringBuffer mTextData = new StringBuffer();
	
		/**
		 * Stack of open element names; the top is the innermost open element. It is set to null by
		 * endDocument, after which start tags are still forwarded but no longer tracked.
		 */
		Stack mNodeVector = null;
		
		MetadataReader mMetadataReader = null;
		
		protected final String node() { return (String)mNodeVector.peek(); }

		/**
		 * Switches which reader receives later events; used to move between parent and child
		 * readers.
		 */
		public void setMetadataReader(MetadataReader readerCaller)
		{	mMetadataReader = readerCaller; }
	
		private MetadataParser(MetadataReader readerCaller)
		{
			if (readerCaller == null)
			{
				throw new NullPointerException("MetadataHandler requires a metadta-reader");
			}
			
			construct(readerCaller);
		}
	
		private void construct(MetadataReader readerCaller)
		{
			mMetadataReader = readerCaller;
		
			mNodeVector = new Stack();
		}

		public void setDocumentLocator(Locator locator)
		{
		}
	
		public void startDocument()
		throws SAXException
		{
			// not implemented
		}
	
		public void endDocument()
		throws SAXException
		{
			if (mNodeVector != null)
			{
				mNodeVector.clear();
				mNodeVector = null;
			}
		}
	
		public void startPrefixMapping(String prefix, String uri)
		throws SAXException
		{
			// not implemented
		}
	
		public void endPrefixMapping(String prefix)
		throws SAXException
		{
			// not implemented
		}
	
		public void startElement(
			String namespaceURI, String localName,
			String qName, Attributes atts)
		throws SAXException
		{
			// Pushed before the callback runs, so node() inside handleNodeTop already names this
			// element.
			if (mNodeVector != null)
			{
				mNodeVector.push(localName);
			}
	
			mMetadataReader.handleNodeTop(localName, atts);
		}
	
		public void endElement(
			String namespaceURI, String localName,
			String qName)
		throws SAXException
		{
			// The callback runs before the pop, so node() inside handleNodeEnd still names the
			// closing element.
			mMetadataReader.handleNodeEnd(localName, mTextData.toString().trim());
			mTextData.setLength(0);
	
			if (mNodeVector != null)
			{
				mNodeVector.pop();
			}
		}
	
		public void characters(char[] ch, int start, int length)
		throws SAXException
		{
			// SAX may deliver one text run in several chunks, so they are appended here.
			mTextData.append(ch, start, length);
		}
	
		public void ignorableWhitespace(char[] ch, int start, int length)
		throws SAXException
		{
			// not implemented
		}
	
		public void processingInstruction(String target, String data)
		throws SAXException
		{
			// not implemented
		}
	
		public void skippedEntity(String name)
		throws SAXException
		{
			// not implemented
		}
	}
	
	protected      int     mParserMode = EnumParserBaseMode;
	protected      int     mParserCode  = EnumParserPassCode;

	protected final static int EnumParserBaseMode = 0;
	protected final static int EnumParserPassCode  = 0;
	/**
	 * Any code other than the pass code counts as failure in hasFailCode.
	 */
	protected final static int EnumParserFailCode = -1;
	
	private MetadataParser  mMetadataHandler;
	/**
	 * Set only by the chaining constructor; null for a top-level reader.
	 */
	private MetadataReader  mMetadataParent;
	
	public MetadataParser metadataHandler() { return mMetadataHandler; }
	
	/**
	 * Gives control back to the parent reader and passes it the current end tag, so the parent
	 * sees the closing element of the section the child handled.
	 */
	protected void loadMetadataParent(String currentNode, String currentData)
	{
		if (mMetadataParent != null)
		{
			metadataHandler().setMetadataReader(mMetadataParent);

			mMetadataParent.handleNodeEnd(currentNode, currentData);
		}
	}

	/**
	 * The child takes this reader's handler and the handler is pointed at the child, so the parent
	 * must already be parsing when the child is built.
	 */
	void setMetadataReader(MetadataReader theMDR)
	{
		theMDR.setMetadataHandler(metadataHandler());
		metadataHandler().setMetadataReader(theMDR);
	}

	void setMetadataHandler(MetadataParser theHdlr)
	{
		mMetadataHandler = theHdlr;
	}
	
	protected MetadataReader() {}

	/**
	 * Chained form, used while the parent is parsing: from here on the shared handler sends events
	 * to this reader until loadMetadataParent is called.
	 */
	protected MetadataReader(MetadataReader parentReader)
	{
		mMetadataParent = parentReader;
		mMetadataParent.setMetadataReader(this); // configure both parent/child parsers
	}

	public final boolean hasPassCode()
	{
		return mParserCode == EnumParserPassCode ? true : false;
	}
	
	public final boolean hasFailCode()
	{
		return mParserCode != EnumParserPassCode ? true : false;
	}

	protected final void setParserPassCode()
	{
		mParserCode = EnumParserPassCode;
	}
	
	protected final void setParserFailCode()
	{
		mParserCode = EnumParserFailCode;
	}
	
	/**
	 * Sets the fail code and discards the node stack through endDocument; parsing itself carries
	 * on.
	 */
	protected final void setParserHardAbort()
	{
		try {

			setParserFailCode(); 
			metadataHandler().endDocument(); 

		} catch (SAXException se)
		{	se.printStackTrace(); }
	}

	protected final void setParserBaseMode()
	{
		mParserMode = EnumParserBaseMode;
	}
	
	abstract public void handleNodeTop(String currentNode, Attributes attrs);

	abstract public void handleNodeEnd(String currentNode, String currentData);

	public void loadMetadata(String currentNode, Attributes attrs)
	{
		handleNodeTop(currentNode, attrs);
	}

	/**
	 * Characters come already decoded from the Reader, so no encoding is set here, unlike the
	 * InputStream form.
	 */
	public boolean loadMetadata(Reader metadataReader)
	{
		InputSource theSource;
		
		setParserPassCode();
		
		theSource = new InputSource(metadataReader);
		
		if (theSource == null)
			setParserFailCode(); 
		else
		{
			if (!loadMetadata(theSource)) setParserFailCode();
			theSource = null;
		}

		return hasPassCode();
	}

	public boolean loadMetadata(InputStream metadataStream)
	{
		InputSource theSource;
		
		setParserPassCode();

		theSource = new InputSource(metadataStream);

		if (theSource == null)
			setParserFailCode(); 
		else
		{
			// The byte stream is read as UTF-8.
			theSource.setEncoding("UTF-8");
			if (!loadMetadata(theSource)) setParserFailCode();
			theSource = null;
		}

		return hasPassCode();
	}
	
	/**
	 * Each call builds a new handler with an empty node stack. Parse, I/O and reader-creation
	 * errors are printed to stderr and turn the result false; the public loadMetadata methods then
	 * set the fail code.
	 */
	private boolean loadMetadata(InputSource theSource)
	{
		boolean passFlag = true; // unless proven otherwise
		if (theSource != null)
		{
			mMetadataHandler = new MetadataParser(this);
			
			if (mMetadataHandler != null)
			{
				try
				{
					XMLReader theReader = null;
					
					try
					{
						// Uses the default SAX driver from the org.xml.sax.driver system property
						// or the platform.
						theReader = XMLReaderFactory.createXMLReader();
					}
					catch (SAXException parserException)
					{
						// fall back to Crimson when no default SAX driver is available
						
						theReader = (XMLReader)Class.forName("org.apache.crimson.parser.XMLReaderImpl").newInstance();
					}
					
					// do not resolve external entities
					try
					{
						theReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
						theReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
					}
					catch (SAXException featureException)
					{
					}
					
					theReader.setContentHandler(mMetadataHandler);
					theReader.parse(theSource);
				}
				catch (IOException ioException)
				{
					passFlag = false;
					
					ioException.printStackTrace(System.err);
				}
				catch (SAXException parserException)
				{
					passFlag = false;
					
					parserException.printStackTrace(System.err);
				}
				catch (InstantiationException illegalException)
				{
					passFlag = false;
					
					illegalException.printStackTrace(System.err);
				}
				catch (IllegalAccessException illegalException)
				{
					passFlag = false;
					
					illegalException.printStackTrace(System.err);
				}
				catch (ClassNotFoundException illegalException)
				{
					passFlag = false;
					
					illegalException.printStackTrace(System.err);
				}
			}
		}
		
		return passFlag;
	}

	/**
	 * Reads the shared handler's stack; valid only during a parse, while an element is open.
	 */
	protected final String node()
	{
		return (String)mMetadataHandler.mNodeVector.peek();
	};
	
	/**
	 * Parses the attribute as a decimal RGB value, e.g. "16711680" gives 0xFF0000, red; a missing
	 * or non-numeric value keeps the default.
	 */
	public final static Color attributeValue(
		Attributes attrs, String name, Color defaultValue)
	{
		try
		{
			String temp = attrs.getValue(name);
			
			if (temp != null)
			{
				defaultValue = new Color(Integer.parseInt(temp)); 
			}
		}
		catch (NumberFormatException n)
		{
		}
		
		return defaultValue;
	}

	/**
	 * URL-decodes the value, e.g. "a+b%2Fc" gives "a b/c"; a missing or empty attribute keeps the
	 * default.
	 */
	public final static String attributeValue(
		Attributes attrs, String name, String defaultValue)
	{
		String temp = decode(attrs.getValue(name));
		
		if (temp != null)
		{
			defaultValue = temp;
		}

		return defaultValue;
	}

	/**
	 * Unlike the Color form, a malformed number throws NumberFormatException to the caller; a
	 * missing attribute keeps the default.
	 */
	public final static double attributeValue(
		Attributes attrs, String name, double defaultValue)
	{
		String temp = attrs.getValue(name);
		
		if (temp != null)
		{
			defaultValue = Double.parseDouble(temp);
		}

		return defaultValue;
	}

	public final static long attributeValue(
		Attributes attrs, String name, long defaultValue)
	{
		String temp = attrs.getValue(name);
		
		if (temp != null)
		{
			defaultValue = Long.parseLong(temp);
		}

		return defaultValue;
	}

	public final static int attributeValue(
		Attributes attrs, String name, int defaultValue)
	{
		String temp = attrs.getValue(name);
		
		if (temp != null)
		{
			defaultValue = Integer.parseInt(temp);
		}

		return defaultValue;
	}

    /**
     * Returns null for null or empty input; returns the input unchanged when UTF-8 is unsupported.
     * URLDecoder throws IllegalArgumentException on a bad percent escape, and that exception
     * propagates to the caller.
     */
    public static String decode(String param)
	{
    	String decoded = null;
       
		if(param != null && !"".equals(param))
		{
			decoded = param;
			try {
	    		decoded = URLDecoder.decode(param, "UTF-8");
			} catch (UnsupportedEncodingException ee) {
				ee.printStackTrace(System.err);
			}
		}
		
		return decoded;
	}
}
