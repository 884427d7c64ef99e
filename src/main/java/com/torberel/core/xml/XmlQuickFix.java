package com.torberel.core.xml;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Writes a DOM document out as indented UTF-8 XML with its declaration.
 */
public class XmlQuickFix
{
    //~ Methods ----------------------------------------------------------------

    /**
     * Writes the document to the stream. The stream is flushed but left open;
     * the caller closes it.
     */
    public static void saveDocument(Document doc, OutputStream out)
        throws IOException
    {
        try
        {
            Transformer transformer =
                TransformerFactory.newInstance().newTransformer();

            transformer.setOutputProperty(OutputKeys.METHOD, "xml");
            transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "no");
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            transformer.setOutputProperty(
                "{http://xml.apache.org/xslt}indent-amount", "2");

            Writer writer = new OutputStreamWriter(out, "UTF-8");

            transformer.transform(new DOMSource(dropWhitespaceText(doc)),
                new StreamResult(writer));
            writer.flush();
        }
        catch (TransformerException e)
        {
            IOException ioe = new IOException(e.getMessage());

            ioe.initCause(e);
            throw ioe;
        }
    }

    /**
     * Returns a copy of the document without the whitespace-only text between
     * elements, so that a document read from an indented file and saved again
     * keeps one indentation rather than gaining blank lines each time.
     */
    private static Document dropWhitespaceText(Document doc)
    {
        Document copy = (Document) doc.cloneNode(true);

        dropWhitespaceText((Node) copy);

        return (copy);
    }

    private static void dropWhitespaceText(Node node)
    {
        boolean hasElements = false;

        for (Node child = node.getFirstChild(); child != null;
                child = child.getNextSibling())
        {
            if (child.getNodeType() == Node.ELEMENT_NODE)
            {
                hasElements = true;
                dropWhitespaceText(child);
            }
        }

        if (!hasElements)
        {
            return;
        }

        Node child = node.getFirstChild();

        while (child != null)
        {
            Node next = child.getNextSibling();

            if ((child.getNodeType() == Node.TEXT_NODE) &&
                    (child.getNodeValue().trim().length() == 0))
            {
                node.removeChild(child);
            }

            child = next;
        }
    }
}
