/*
 * One order entry, holding an order ID and a timestamp string. It is built either from an
 * order-info element or directly, is written back as an order-info element, and can check for a
 * non-empty ".enc" file named after the order ID in the billing cdata directory.
 */
package com.torberel.client.webalbum;

import com.torberel.utils.SystemPreferences;
import com.torberel.utils.XmlUtils;

import java.io.File;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * <p>Title: PhotographerCCOrderInfo</p>
 * <p>Description: Holds the order number and encypted timestamp ... </p>
 *
 */

public class PhotographerCCOrderInfo {
    public static final String XML_ORDER_INFO = "order-info";
    private static final String XML_CC_CYPHER_TEXT = "cdata";
    private static final String XML_ORDER_ID = "oid";
    private static final String XML_ENC_TIMESTAMP = "enc-timestamp";
    private static final String CYPHER_EXTENSION = ".enc";

    public String orderID = null;
    public String encTimestamp = null;

    // only for obtaining from xml file
    public PhotographerCCOrderInfo(Document doc, Element elem) {
        String t_orderID = XmlUtils.getNodeValue(elem, XML_ORDER_ID);
        String t_encTimestamp = XmlUtils.getNodeValue(elem, XML_ENC_TIMESTAMP);
        // Both values must be non-empty; otherwise both fields stay null, and the entry matches no
        // order-ID lookup.
        if (t_orderID != null && !"".equals(t_orderID) &&
            t_encTimestamp != null && !"".equals(t_encTimestamp)) {
            this.orderID = t_orderID;
            this.encTimestamp = t_encTimestamp;
        }
    }

    public PhotographerCCOrderInfo( String orderID , String encTimestamp ) {
        this.orderID = orderID;
        this.encTimestamp = encTimestamp;
    }

    public boolean getHasValidCyphertextFile() {
        File f = SystemPreferences.getWebBillingCDataDir();
        // For example, order ID 123 is checked as 123.enc in that directory.
        File encryptedFile = new File( f , orderID + CYPHER_EXTENSION );
        // A file that exists but is empty does not count.
        if( encryptedFile.exists() && encryptedFile.length() > 0 ) {
            return true;
        }else {
            return false;
        }
    }

    public void appendXml(Document doc, Element parent) throws ParserConfigurationException {
        Element orderRoot = doc.createElement(XML_ORDER_INFO);
        // The order-info element is appended even when a field is null; it is then left empty and
        // reads back as an entry with null fields.
        parent.appendChild(orderRoot);
        if (orderID != null &&
            encTimestamp != null) {
            orderRoot.appendChild(XmlUtils.createNode(doc, XML_ORDER_ID, orderID));
            orderRoot.appendChild(XmlUtils.createNode(doc, XML_ENC_TIMESTAMP, encTimestamp));
        }
    }
}
