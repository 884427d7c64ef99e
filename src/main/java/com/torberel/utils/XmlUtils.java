/*
 * Helpers for working with the DOM and for writing XML text by hand. On the DOM side, they parse
 * files or streams with external entities turned off, build elements that hold only text, and read
 * or replace the text of a descendant that has a unique name. SaxOut is a stateful writer whose
 * constructor chooses where the markup goes: a UTF-8 file or an in-memory buffer. Callers drive it
 * in document order: startDocument, then nested startElement, echoText and endElement calls, then
 * endDocument. In buffer mode they collect the text with fetchBufferResults.
 */
package com.torberel.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class XmlUtils {

	/**
	 * Platform line separator used by nl(), so output written on Windows and on Unix ends lines
	 * differently.
	 */
	private static final String lineEnd = System.getProperty("line.separator");
	
	/**
	 * Makes an element named name holding a single text child. A null val becomes empty text, so
	 * the element still gets an empty text child.
	 */
	public static Node createNode(Document doc, String name, Object val) 
	{
		
		if (val == null) val = "";
		Node node = doc.createElement(name);
		node.appendChild(doc.createTextNode(val.toString()));
		return node;
		
	}
	
	/**
	 * Same as createNode but returns an Element, so callers can set attributes without a cast.
	 */
	public static Element createElement(Document doc, String name, Object val) 
	{
		
		if (val == null) val = "";
		Element elem = doc.createElement(name);
		elem.appendChild(doc.createTextNode(val.toString()));
		return elem;
		
	}
	
	/**
	 * Changes text only when exactly one element with that name exists anywhere below parent
	 * (getElementsByTagName searches all depths) and that element has a child. Zero or several
	 * matches, or an empty element, leave the document unchanged and raise no error. Only the
	 * first child's value is set, so the change shows only when that child is a text node.
	 */
	public static void setNodeData(Element parent, String name, String data) 
	{
		
		NodeList nodeList = parent.getElementsByTagName(name);
		if (nodeList.getLength() == 1 && nodeList.item(0).hasChildNodes()) 
			nodeList.item(0).getFirstChild().setNodeValue(data);
	}
	
	public static void setNodeAttribute(Element parent, String name, String data) 
	{
		parent.setAttribute(name, data);
	}
	
	/**
	 * Returns the value of the first child of the single matching descendant, or null when there
	 * are zero or several matches or the match has no child. If that first child is an element
	 * rather than text, DOM reports its node value as null.
	 */
	public static String getNodeValue(Element elem, String name) 
	{
		
		String ret = null;
		NodeList nList = elem.getElementsByTagName(name);
		if (nList == null) 
			return null;
		if (nList.getLength() == 1 && nList.item(0).hasChildNodes()) 
			ret = nList.item(0).getFirstChild().getNodeValue();
		return ret;
		
	}
	
	/**
	 * Reads only the first child, so text split across several nodes, or text that follows a
	 * comment, is not fully returned.
	 */
	public static String getNodeValue(Element elem) 
	{
		
		String ret = null;
		if (elem.hasChildNodes()) 
			ret = elem.getFirstChild().getNodeValue();
		return ret;
		
	}
	
	/**
	 * Searches from the root element, and a null document gives null.
	 */
	public static String getNodeValue(Document doc, String name) 
	{
		
		if (doc == null) 
			return null;
		return getNodeValue(doc.getDocumentElement(), name);
		
	}
	
	/**
	 * Turning off external general entities, external parameter entities and entity expansion
	 * stops the parser from fetching or inlining outside content named in the file. setFeature
	 * throws ParserConfigurationException if the parser does not support a feature.
	 */
	public static Document getDocument(File file) throws IOException,
	ParserConfigurationException, SAXException
	{
		Document document = null;
		
//		Get the factory and create the builder
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// do not resolve external entities
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		factory.setExpandEntityReferences(false);
		DocumentBuilder builder = factory.newDocumentBuilder();
		
		document = builder.parse(file);
		
		return document;
	}
	
	/**
	 * Unlike getElementsByTagName, looks only at immediate children, keeps them in document order
	 * and skips text and comment nodes. The match is on the full tag name, including any prefix.
	 */
	public static List getDirectDescendentsByTagName(Element element, String tagName) 
	{
	  	List directDescendants = new ArrayList();
	  	NodeList nodeList = element.getChildNodes();
	  	for (int i = 0; i < nodeList.getLength(); i++) 
	  	{
            Node childNode = nodeList.item(i);
            if (childNode instanceof Element) 
            {
	                Element childElem = (Element) childNode;
	                if ( childElem.getTagName().equals(tagName) ) 
	                {
	                    directDescendants.add(childElem);
	                }
            }
        }
        return directDescendants;
	}
	
	/**
	 * Returns every immediate child element in document order, with no name filter.
	 */
	public static List getDirectDescendents(Element element) 
	{
	  	List directDescendants = new ArrayList();
	  	NodeList nodeList = element.getChildNodes();
	  	for (int i = 0; i < nodeList.getLength(); i++) 
	  	{
            Node childNode = nodeList.item(i);
            if (childNode instanceof Element) 
            {
            	 directDescendants.add(childNode);
            }
        }
        return directDescendants;
	}
	
	/**
	 * Same parser settings as the File version, reading from a stream that the caller owns.
	 */
	public static Document getDocument(InputStream is) throws IOException,
	ParserConfigurationException, SAXException
	{
		Document document = null;
		
//		Get the factory and create the builder
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// do not resolve external entities
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		factory.setExpandEntityReferences(false);
		DocumentBuilder builder = factory.newDocumentBuilder();
		
		document = builder.parse(is);
		
		return document;
	}
	
	/**
	 * Adds one child element per entry, named by the key's toString and holding the value as text.
	 * Order follows the map's iterator, and a key that is not a valid XML name makes createElement
	 * throw.
	 */
	public static void appendMapKeysAndValues(Document doc, Element parent, Map map){
		for (Iterator itr = map.entrySet().iterator(); itr.hasNext(); ) {
			Map.Entry me = (Map.Entry) itr.next();
			parent.appendChild(createNode(doc, me.getKey().toString(), me.getValue()));
		}
	}
	/**
	 * Writes XML text either to a file or to an internal buffer.
	 * Call startDocument() before any startElement() and endDocument() at the very end.
	 */
	public static class SaxOut
	{
		
		/**
		 * The constructor sets only one of out and sb; emit and nl check which one is non-null to
		 * pick where output goes.
		 */
		private OutputStreamWriter out = null;
		private StringBuffer sb = null; 
		private String stringBufferResults = null;
		
		/**
		 * File mode overwrites the file and encodes in UTF-8, which matches the declaration
		 * written by startDocument.
		 */
		public SaxOut(File file) throws IOException{
			out = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
		}
		
		/**
		 * In buffer mode, text builds up in memory until fetchBufferResults is called.
		 */
		public SaxOut() throws IOException{
			sb = new StringBuffer();
		}
		public void startDocument() throws SAXException 
		{
			emit("<?xml version='1.0' encoding='UTF-8'?>");
		    nl();
		}
		
		/**
		 * In file mode this closes the file; in buffer mode it only adds a newline, and the text
		 * stays available to fetchBufferResults.
		 */
		public void endDocument() throws SAXException 
		{
		      try 
		      {
		    	nl();
		        if (out != null){
			        out.flush();
			        out.close();	
		        }
		      } 
		      catch (IOException e) {
		        throw new SAXException("I/O error", e);
		      }
		}
		
		
		/**
		 * Use this function to fetch the results of the sb internal buffer
		 */
		public String fetchBufferResults() throws SAXException
		{
			// Clears sb after reading it. Afterwards, later writes are dropped, and a second call,
			// or any call in file mode, throws NullPointerException.
			stringBufferResults = null;
			stringBufferResults = sb.toString();
			sb = null;
			return stringBufferResults;
		}
		
		public void startElement(String sName, Attributes attrs) throws SAXException 
		{
			// Each attribute name is the local name, or the qualified name when the local name is
			// empty. Values go through escapeAttribute and are wrapped in double quotes.
			emit("<" + sName);
		    if (attrs != null) 
		    {
		    	for (int i = 0; i < attrs.getLength(); i++) 
		    	{
			    	
			    	String aName = attrs.getLocalName(i); // Attr name
			    	if ("".equals(aName)) aName = attrs.getQName(i);
			    	
			    	emit(" ");
			    	emit(aName + "=\"" + com.torberel.core.metadata.MetadataWriter.escapeAttribute(attrs.getValue(i)) + "\"");
		    	}
		    }
		    emit(">");
		    
		}
		
		/**
		 * Writes numTabs tab characters before the tag, and a count of 0 or less writes none.
		 */
		public void startElement(String sName, Attributes attrs, int numTabs) throws SAXException 
		{
			for (int i=0;i<numTabs;i++){
				emit("	");
			}
			emit("<" + sName);
			if (attrs != null) 
			{
				for (int i = 0; i < attrs.getLength(); i++) 
				{
			    	
			    	String aName = attrs.getLocalName(i); // Attr name
			    	if ("".equals(aName)) aName = attrs.getQName(i);
			    	
			    	emit(" ");
			    	emit(aName + "=\"" + com.torberel.core.metadata.MetadataWriter.escapeAttribute(attrs.getValue(i)) + "\"");
				}
			}
			emit(">");
		}
		
		public void endElement(String sName) throws SAXException 
		{
			emit("</" + sName + ">");
		}
		
		public void endElement(String sName, int numTabs) throws SAXException 
		{
			for (int i=0;i<numTabs;i++){
				emit("	");
			}
			emit("</" + sName + ">");
		}
		
		/**
		 * Null text writes nothing; any other text goes through the same escaping as attribute
		 * values.
		 */
		public void echoText(String textBuffer) throws SAXException 
		{
			if (textBuffer == null)   return;
			String s = new StringBuffer().append(com.torberel.core.metadata.MetadataWriter.escapeAttribute(textBuffer)).toString();
			emit(s);
			textBuffer = null;
		}
		
		
		/**
		 * Writes to whichever destination is set and, in file mode, flushes after each piece; if
		 * neither destination is set, the text is dropped. IO errors are rethrown as SAXException
		 * to fit the methods' signatures.
		 */
		private void emit(String s) throws SAXException 
		{
			try {
				if (out != null){
					out.write(s);
					out.flush();
				}
				else if (sb != null){
					sb.append(s);
				}
			} catch (IOException e) {
				throw new SAXException("I/O error", e);
			}
		}
		
		/**
		 * Unlike emit, this does not flush, and endDocument's flush covers what it writes to a
		 * file.
		 */
		public void nl() throws SAXException 
		{
			try {
				if (out != null){
					out.write(lineEnd);
				}
				else if (sb != null){
					sb.append(lineEnd);
				}
			} catch (IOException e) {
				throw new SAXException("I/O error", e);
			}
		}
		/**
		 * This function creates a node and writes its text if there is any.
		 */
		public void writeNode(String strName, Attributes attrs, String strText) throws SAXException
		{
			// Writes the start tag, text and end tag with no indentation, then a newline, so each
			// call produces one line.
			startElement(strName, attrs);
			echoText(strText);
			endElement(strName);
			nl();
		}
	}
}
