/*
 * Writes an XML document as UTF-8 text to a file it opens itself or to a stream it is handed. It
 * can copy lines verbatim, emit tab-indented elements, or serialize a DOM node. Callers work in
 * document order: renderDocumentTop, then renderElementTop and renderElementEnd pairs around
 * renderElement calls, then renderDocumentEnd, which flushes and closes the output. The indent
 * depth mTabPos is the only state kept between calls, so unbalanced open and close calls shift the
 * indentation of every later line.
 */
package com.torberel.core.metadata;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.Charset;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Node;
import org.xml.sax.Attributes;

public class MetadataWriter {
    
    /**
     * Platform line separator: "\r\n" on Windows and "\n" elsewhere.
     */
    private static final String kEndOfLine = System.getProperty("line.separator");
	
	/**
	 * Text goes through mOutputWriter, which wraps this stream; renderNode writes bytes to the
	 * stream directly.
	 */
	private OutputStream mOutputStream = null;
	private OutputStreamWriter mOutputWriter = null;
	
	private int mTabPos = 0;
	
	public MetadataWriter(File pFile) throws IOException{

		this.mOutputStream = new FileOutputStream(pFile);
		this.mOutputWriter = new OutputStreamWriter(this.mOutputStream, Charset.forName("UTF-8"));
	}
	
	public MetadataWriter(OutputStream pOutputStream){

		this.mOutputStream = pOutputStream;
		this.mOutputWriter = new OutputStreamWriter(this.mOutputStream, Charset.forName("UTF-8"));
	}
	
	public MetadataWriter(){
		
	}
	
	/**
	 * Copies the input line by line, ending every line with kEndOfLine, the last one included, so
	 * "a\r\nb" becomes "a", separator, "b", separator. The reader decodes with the platform
	 * default charset while output is UTF-8. On IOException it prints the trace and returns false,
	 * and lines already written stay in the output.
	 */
	public boolean renderMetadata(InputStream pInputStream ){
		boolean returnCode = false;
		
		try {
			InputStreamReader metadata_reader = new InputStreamReader(pInputStream);
			BufferedReader buffer_reader = new BufferedReader(metadata_reader);
			String data = buffer_reader.readLine();
			
			while(data != null){
				this.mOutputWriter.write(data);
				this.renderLine();
				data = buffer_reader.readLine();
			}

			this.mOutputWriter.flush();
			
			buffer_reader.close();
			metadata_reader.close();
			returnCode = true;
		} catch (IOException exception ) {
			exception.printStackTrace(System.err);
		}
		
		return returnCode;
	}
	
	public void renderDocumentTop() throws IOException{
		this.renderData(new String("<?xml version='1.0' encoding='UTF-8'?>"));
		this.renderLine();
	}

	/**
	 * Closing the writer also closes the underlying stream or file, so this must be the last call;
	 * any write after it throws IOException.
	 */
	public void renderDocumentEnd() throws IOException{
		this.renderLine();
		this.mOutputWriter.flush();
		this.mOutputWriter.close();
	}

	/**
	 * With non-null data, the whole element goes on one line: indent, start tag, trimmed text, end
	 * tag. Null data falls back to the self-closing form, while an empty string still gives an
	 * open and close pair.
	 */
	public void renderElement(String xtag, String data, Attributes attributes ) throws IOException{
		if (null != data ){
			this.elementTop(xtag.trim(), attributes );
			this.renderData(">");
			
			this.renderData(data.trim());
			this.elementEnd(xtag);
			
			this.renderLine();
		} else {
			this.renderElement(xtag, attributes);
		}
	}
	
	/**
	 * At depth 1, tag "item" with attribute id=1 gives one tab, then <item id="1"/>.
	 */
	public void renderElement(String xtag, Attributes attributes) throws IOException{
		this.elementTop( xtag.trim(), attributes );
		this.renderData("/>");
		this.renderLine();
	}

	public void renderElementTop(String xtag, Attributes attributes ) throws IOException{
		this.elementTop(xtag.trim(), attributes );
		this.renderData(">");
		this.renderLine();
		this.mTabPos++;
	}
	
	/**
	 * Decrements before indenting so the closing tag lines up with its matching renderElementTop
	 * line.
	 */
	public void renderElementEnd(String xtag) throws IOException{
		this.mTabPos--;
		this.renderTabs();
		this.elementEnd(xtag);
		this.renderLine();
	}
	
	/**
	 * Leaves the start tag open for the caller to finish with ">" or "/>". The local name is used
	 * unless it is empty, as SAX reports it when namespace processing is off, and then the
	 * qualified name is taken.
	 */
	private void elementTop(String xtag, Attributes attributes ) throws IOException{
		this.renderTabs();
		this.renderData( new StringBuffer("<").append(xtag).toString() );
		if(null != attributes) {
			for ( int idx = 0; idx < attributes.getLength(); idx++){
				String aname = attributes.getLocalName(idx);
				if ("".equals(aname) ){
					aname = attributes.getQName(idx);
				}
				this.renderData(" ");
				this.renderData( new StringBuffer( String.valueOf(aname) ).append("=\"").append( escapeAttribute( attributes.getValue(idx) ) ).append("\"").toString() );
			}
		}
	}
	
	/**
	 * & is replaced first so the ampersands in the entities added next are not escaped again:
	 * a<"b" & c becomes a&lt;&quot;b&quot; &amp; c.
	 */
	public static String escapeAttribute(String value){
		if (null == value ){
			return value;
		}
		return value.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
	}
	
	private void elementEnd(String xtag) throws IOException{
		this.renderData( new StringBuffer("</").append( xtag.trim() ).append(">").toString() );
	}
	
	/**
	 * Flushes after each write so its text reaches the stream before any renderNode bytes;
	 * renderLine and renderTabs leave their output in the writer until the next flush.
	 */
	public void renderData(String data) throws IOException{
		if (null != data ){
			this.mOutputWriter.write(data);
			this.mOutputWriter.flush();
		}
	}

	public void renderLine() throws IOException{
		this.mOutputWriter.write(kEndOfLine);
	}

	public void renderTabs() throws IOException{
		for( int idx = 0; idx < this.mTabPos; idx++){
			 this.mOutputWriter.write(9);  // Writes an ASCII tab value.
		}
	}
	
	/**
	 * Serializes the node with a default identity Transformer straight into mOutputStream, without
	 * an XML declaration, so unflushed writer text ends up after the node.
	 */
	public void renderNode( Node node ) throws TransformerException{
		
		TransformerFactory tFactory = TransformerFactory.newInstance();
		Transformer transform = tFactory.newTransformer();
		
        transform.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
		
        Source source = new DOMSource(node);
		Result result = new StreamResult(this.mOutputStream);
		
		// Write the DOM node to the output stream.
		transform.transform(source, result);
		
		result = null;
		source = null;
		transform = null;
		tFactory = null;
	}
	
	/**
	 * URL-encodes with UTF-8, so "a b&c" becomes "a+b%26c"; if the encoding fails, the input is
	 * returned unchanged.
	 */
	public String encode(String data){
		
		try {
			data = URLEncoder.encode( data, "UTF-8" );
		} catch (UnsupportedEncodingException exception) {
			exception.printStackTrace(System.err);
		}
		return data;
	}
}
