/*
 * Parses an XML stream with SAX and hands subclasses each element's local name and attributes
 * through handleNode and its text through handleData. The inner handler keeps a stack of open
 * element names in mNodeVector, so node() returns the innermost open element while a callback
 * runs. The stack exists only between startDocument and endDocument. A text chunk that ends at the
 * end of the parser's buffer is held in mTextData and joined with the next chunk, or delivered at
 * endElement. Loading of external entities and DTDs is turned off where the parser supports those
 * features.
 */
package com.torberel.core.metadata;

import java.io.IOException;
import java.io.InputStream;
import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * This CoreMetadata is base class to handle all xml variables.
 */

public abstract class CoreMetadata
{
	//*----------------------------------------------------------------------------------------------
	//*----------------------------------------------------------------------------------------------
	//* class content manager for xml nodes
	//*----------------------------------------------------------------------------------------------
	//*----------------------------------------------------------------------------------------------
	class MetadataHandler implements ContentHandler
	{
		@Override
		public void setDocumentLocator(Locator locator)
		{
		}

		@Override
		public void startDocument() throws SAXException
		{
			// A new stack for each document means a failed earlier parse leaves no names behind.
			mNodeVector = new Stack();
		}

		@Override
		public void endDocument() throws SAXException
		{
			// clear document tree from stack.
			mNodeVector.clear();
			// After the parse the stack is null, so node() outside a callback throws
			// NullPointerException.
			mNodeVector = null;
		}

		@Override
		public void startPrefixMapping(String prefix, String uri) throws SAXException
		{
		}

		@Override
		public void endPrefixMapping(String prefix) throws SAXException
		{
		}

		@Override
		public void startElement(String uri, String lname, String qname, Attributes attributes)
			throws SAXException
		{
			// push element tree to stack.
			mNodeVector.push(lname);
			// The name is pushed before handleNode, so node() inside handleNode returns this
			// element.
			handleNode(lname, attributes);
		}

		@Override
		public void endElement(String uri, String lname, String qname) throws SAXException
		{
			if (mTextFlag)
			{
				// deliver text that was held back but never continued
				mTextFlag = false;
				handleData( mTextData);
			}
			// The pop comes after the held text is delivered, so handleData still sees this
			// element through node().
			mNodeVector.pop();
			mTextData = null;
		}

		@Override
		public void characters(char[] data, int lead, int size) throws SAXException
		{
			if (mTextFlag)
			{
				// append the continuation of the previous chunk
				mTextFlag = false;
				mTextData = mTextData.concat(new String(data, lead, size));
			}
			else
			{
				// text reaching the end of the buffer may continue in the next chunk
				mTextFlag = (data.length == lead+size) ? true : false;
				mTextData = new String(data,lead, size);
			}
			if (!mTextFlag)
			{
			    // handleData may run several times for one element, for example with mixed content
			    // or with whitespace between child tags.
			    handleData( mTextData);
			}
		}

		@Override
		public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException
		{
		}

		@Override
		public void processingInstruction(String target, String data) throws SAXException
		{
		}

		@Override
		public void skippedEntity(String name) throws SAXException
		{
		}

	}

	//*----------------------------------------------------------------------------------------------
	//* Instance data members
	//*----------------------------------------------------------------------------------------------
	// stack to manage xml node structure.
	Stack 		mNodeVector 			= null;

	String		mTextData 				= null;		// current node/attribute text value.

	boolean	mTextFlag				= false;	//* set when the current text may continue in the next chunk.

	InputSource	mMetadataSource	= null;		// metadata input stream source.

	/**
	 * One handler instance is reused for every load, so loads must not overlap.
	 */
	MetadataHandler	mMetadataHandler	= new MetadataHandler();

	//*-----------------------------------------------------------------------------------------------
	//* Public methods
	//*-----------------------------------------------------------------------------------------------
	public boolean loadMetadata( InputStream metadataStream)
	{
		boolean	returnCode	= true;
		// The private overload checks its argument for null but parses this field, so the field
		// has to be set first.
		mMetadataSource = new InputSource(metadataStream);
		returnCode  = loadMetadata(mMetadataSource);
		if ( !returnCode)
		{
			mMetadataSource = null;
		}
		return	returnCode;
	}

	private boolean loadMetadata(InputSource metadataSource)
	{
		boolean	returnCode	= true;
		if ( metadataSource != null)
		{
			try
			{
				XMLReader	metadataParser	= XMLReaderFactory.createXMLReader();
				try
				{
					// All three features share one try, so if one is unsupported, the ones after
					// it are not set.
					metadataParser.setFeature("http://xml.org/sax/features/external-general-entities", false);
					metadataParser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
					metadataParser.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
				} catch ( SAXException exception)
				{
					// parser does not support these features
				}
				// Reset so that text held by an earlier, aborted parse cannot be joined onto this
				// document's first chunk.
				mTextFlag = false;
				metadataParser.setContentHandler(mMetadataHandler);
				// Parsing is synchronous: every handleNode and handleData call finishes before
				// parse returns.
				metadataParser.parse(mMetadataSource);
			} catch ( IOException exception)
			{
				// Parse errors are printed and reported as false, and the public loadMetadata then
				// clears mMetadataSource.
				returnCode	= false;
				exception.printStackTrace(System.err);
			} catch ( SAXException exception)
			{
				returnCode	= false;
				exception.printStackTrace(System.err);
			}
		}
		return	returnCode;
	}

	protected String node()
	{
		// Valid only during a parse, and it returns the local name, not the qualified name.
		return (String)mNodeVector.peek();
	}

	protected abstract void handleNode( String nodeName, Attributes attributes);

	protected abstract void handleData( String nodeData);

}
