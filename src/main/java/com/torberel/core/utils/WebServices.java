package com.torberel.core.utils;

import com.torberel.core.xml.XmlQuickFix;
import com.torberel.utils.SystemPreferences;
import com.torberel.utils.XmlUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.HashMap;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * Calls a function of the vendor's web API with an XML document and returns
 * the XML document it answers. The request is posted to
 * <code>&lt;web services address&gt;dslp_api.php?function=&lt;name&gt;</code>,
 * the address being the web-services-address setting. A secure call goes to
 * the address as set; a plain call goes to the same address over http.
 */
public class WebServices
{
    //~ Static fields/initializers ---------------------------------------------

    private static final String TextAPIPageAddress = "dslp_api.php?function=";

    private static final int ConnectionTimeout = 30000;

    //~ Instance fields --------------------------------------------------------

    private boolean mSecure;

    //~ Constructors -----------------------------------------------------------

    public WebServices(boolean secure)
    {
        mSecure = secure;
    }

    //~ Methods ----------------------------------------------------------------

    /**
     * Returns the address of the API function.
     */
    String getFunctionAddress(String apiFunction)
        throws IOException
    {
        String root = SystemPreferences.getWebServicesAddress();

        if (!mSecure && root.startsWith("https://"))
        {
            root = "http://" + root.substring("https://".length());
        }

        return (new StringBuffer(root).append(TextAPIPageAddress)
                .append(URLEncoder.encode(apiFunction, "UTF-8")).toString());
    }

    /**
     * Posts the document to the API function and returns the document of the
     * reply. A failed connection, an error status or a reply that is not XML
     * throws IOException.
     */
    public Document postDocument(String apiFunction, Document request)
        throws IOException
    {
        URLConnection connection =
            new URL(getFunctionAddress(apiFunction)).openConnection();

        connection.setConnectTimeout(ConnectionTimeout);
        connection.setReadTimeout(ConnectionTimeout);
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "text/xml; charset=UTF-8");

        if (connection instanceof HttpURLConnection)
        {
            ((HttpURLConnection) connection).setRequestMethod("POST");
        }

        OutputStream out = connection.getOutputStream();

        try
        {
            XmlQuickFix.saveDocument(request, out);
            out.flush();
        }
        finally
        {
            out.close();
        }

        InputStream in = connection.getInputStream();

        try
        {
            return (XmlUtils.getDocument(in));
        }
        catch (SAXException exception)
        {
            IOException ioe =
                new IOException("Invalid reply from " + apiFunction + ": " +
                    exception.getMessage());

            ioe.initCause(exception);
            throw ioe;
        }
        catch (ParserConfigurationException exception)
        {
            IOException ioe = new IOException(exception.getMessage());

            ioe.initCause(exception);
            throw ioe;
        }
        finally
        {
            in.close();
        }
    }

    /**
     * Returns the properties the reply lists, one per child element of its
     * root: the key is the element's "key" (or "Key") attribute, else its tag
     * name, and the value is its text.
     */
    public HashMap xmlPropertiesToMap(Document document)
    {
        HashMap properties = new HashMap();

        if ((document == null) || (document.getDocumentElement() == null))
        {
            return (properties);
        }

        for (Node node = document.getDocumentElement().getFirstChild();
                node != null; node = node.getNextSibling())
        {
            if (node.getNodeType() != Node.ELEMENT_NODE)
            {
                continue;
            }

            Element element = (Element) node;
            String key = element.getAttribute("key");

            if ("".equals(key))
            {
                key = element.getAttribute("Key");
            }

            if ("".equals(key))
            {
                key = element.getTagName();
            }

            properties.put(key, element.getTextContent().trim());
        }

        return (properties);
    }
}
