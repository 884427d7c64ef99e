/*
 * Holds a list of order entries read from the web billing XML file when constructed or reloaded,
 * and written back to that file by savePreferences. Entries are matched by order ID: addOrderInfo
 * adds one, stamped with the current time, only when that ID is absent, and getExistingOrderInfo
 * looks one up. Changes stay in memory until savePreferences is called.
 */
package com.torberel.client.webalbum;

import com.torberel.core.xml.XmlQuickFix;
import com.torberel.utils.SystemPreferences;
import com.torberel.utils.XmlUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * <p>Title: PhotographerBillingPreferences </p>
 * <p>Description: Holds/manages the CC encrypted CC stuff </p>
 */

public class PhotographerBillingPreferences {
  private final static String PREFERENCES_FILE_NAME = "PhotographerBillingPreferences.xml";
  private final static String XML_PHOTOGRAPHER_BILLING_PREFERENCES = "photographer-billing-preferences";

  private ArrayList listOrderInfos=null;

  public PhotographerBillingPreferences() {
    loadPrefs();
  }

  public File getPreferencesFile() {
    return SystemPreferences.getWebBillingFile();
  }

  private void loadPrefs() {
    // A new list is made before any check, so a reload drops unsaved entries, and a missing or
    // unparsable file leaves the list empty.
    listOrderInfos=new ArrayList();
    File file = getPreferencesFile();
    if (!file.exists()) {
      return;
    }

    // Parse the file as xml
    Document doc=null;
    try {
      doc = XmlUtils.getDocument(file);
    }catch(Exception excep) {
      System.err.println("Invalid systems prefs xml file!: "+file.getAbsolutePath()+" "+excep);
      excep.printStackTrace();
      return;
    }
    if (doc == null) {
      return;
    }
    // At this point it is definitely an xml file
    putInPrefs(doc);
  }

  private void putInPrefs(Document doc) {
    // fill the list
    NodeList nList = doc.getElementsByTagName(XML_PHOTOGRAPHER_BILLING_PREFERENCES); //Get the "photographer-billing-preferences" element
    for (int ct = 0 ; ct < nList.getLength(); ct++) {

     Node node = nList.item(ct);
     if (node instanceof Element) {
        Element elem = (Element)node;
        NodeList nList1 = elem.getElementsByTagName(PhotographerCCOrderInfo.XML_ORDER_INFO); //Get the "order-info" element
        for (int ct1 = 0 ; ct1 < nList1.getLength(); ct1++) {
          Element elem1 = (Element)nList1.item(ct1);
          // Elements lacking a non-empty oid or enc-timestamp are still added, as entries whose
          // fields are null.
          PhotographerCCOrderInfo photogCCOrderInfo = new PhotographerCCOrderInfo(doc,elem1);
          listOrderInfos.add(photogCCOrderInfo);
        }
      }
    }
  }

  public void reloadPreferences() {
    loadPrefs();
  }

  public ArrayList getOrderInfos() {
    return listOrderInfos;
  }

  public void addOrderInfo(String order_id) {
    boolean foundExisting=false;
    Iterator itr=listOrderInfos.iterator();
    PhotographerCCOrderInfo poi=null;
    while (itr.hasNext()) {
      poi=(PhotographerCCOrderInfo)itr.next();
      // A null order_id matches no entry, so each such call adds another entry with a null ID.
      if (poi.orderID!=null && poi.orderID.equals(order_id)) {
        foundExisting=true;
        break;
      }
    }
    if (!foundExisting) {
      // The timestamp is milliseconds since the epoch as a decimal string, stored as is in
      // encTimestamp.
      String strTimestamp=String.valueOf(System.currentTimeMillis());
      poi=new PhotographerCCOrderInfo(order_id,strTimestamp);
      listOrderInfos.add(poi);
    }
  }

  public void clearAllOrderInfos() {
    listOrderInfos.clear();
  }

  public PhotographerCCOrderInfo getExistingOrderInfo(String order_id) {
    Iterator itr=listOrderInfos.iterator();
    PhotographerCCOrderInfo photographerCCOrderInfo=null;
    while (itr.hasNext()) {
      photographerCCOrderInfo=(PhotographerCCOrderInfo)itr.next();
      if (photographerCCOrderInfo.orderID!=null && photographerCCOrderInfo.orderID.equals(order_id)) {
        return photographerCCOrderInfo;
      }
    }
    return null;
  }

  /**
   * Saves on this object run one at a time, and the whole file is replaced. Any failure is printed
   * and the method returns normally.
   */
  public synchronized void savePreferences() {
    try {
      Document doc = this.toXml();
      File f = getPreferencesFile();
      OutputStream fout = new FileOutputStream(f);
      XmlQuickFix.saveDocument(doc, fout);
      fout.flush();
      fout.close();
    }catch (Exception excep) {
      excep.printStackTrace();
    }
  }

  public Document toXml() throws ParserConfigurationException {
    // Get a document object
    DocumentBuilderFactory fact = DocumentBuilderFactory.newInstance();
    Document doc = fact.newDocumentBuilder().newDocument();
    Element root  = doc.createElement(XML_PHOTOGRAPHER_BILLING_PREFERENCES);

    // With an empty list the result is a bare root element, which loads back as an empty list.
    if (listOrderInfos.size()>0)
    {
       Iterator itr=listOrderInfos.iterator();
       PhotographerCCOrderInfo photographerCCOrderInfo=null;
       while (itr.hasNext()) {
         photographerCCOrderInfo=(PhotographerCCOrderInfo)itr.next();
         photographerCCOrderInfo.appendXml(doc,root);
       }
    }
    doc.appendChild(root);
    return doc;
  }

}
