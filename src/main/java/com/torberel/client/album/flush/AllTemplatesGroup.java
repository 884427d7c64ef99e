/*
 * Loads the template directories in the digital templates directory as thumbnails, skipping names
 * on a lab-wide removal list and lab templates that belong to another lab. A static block reads
 * the remove-template and remove-group names once from the lab template info document. The
 * constructor then scans the directory, and add() puts each kept thumbnail into both templatesList
 * and a map keyed by directory name. The methods that change the list call save(), whose body is
 * empty, and toXml() returns a new empty document.
 */
package com.torberel.client.album.flush;

import com.torberel.utils.LabPrintLab;
import com.torberel.utils.SystemPreferences;
import com.torberel.utils.XmlUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * AllTemplatesGroup represents a group of digital templates thumbnails that
 * are contained in the digital templates directory of the system
 * preferences.
 */
public class AllTemplatesGroup extends TemplateGroup {
  /**
   * Maps a directory name to its thumbnail; add and removeTemplate keep it in step with
   * templatesList, while addAll and removeAll change only the list.
   */
  private HashMap templateDirs = new HashMap();
  protected String labID = null;

  /**
   * Shared by all instances and filled once by the static block; it stays empty if the lab info
   * document can't be loaded.
   */
  private static ArrayList removeTemplates = new ArrayList();
  private static ArrayList removeGroups    = new ArrayList();

   public ArrayList getRemoveGroups() {
      return removeGroups;
  }

    /** Creates a new instance of AllTemplatesGroup */
  public AllTemplatesGroup(String labID) {
    this.labID = labID;

    // import the template thumbnails found in the
    // digital templates directory
    openTemplates();
  }
  
  static {
    Document doc = null;
    try {
      doc = LabPrintLab.getLabTemplateInfoDoc();
    }
    catch (Exception e) {
       // PASS
    }

    if (doc != null) {
      Element elem = (Element )doc.getElementsByTagName("lab-template-info").item(0);
      removeTemplates = new ArrayList();
      NodeList nList = elem.getElementsByTagName("remove-template");

      int len = nList.getLength();
      for (int ct = 0 ; ct < len; ct++) {
        removeTemplates.add(XmlUtils.getNodeValue((Element )nList.item(ct)));
      }


      removeGroups = new ArrayList();
      nList = elem.getElementsByTagName("remove-group");

      len = nList.getLength();
      for (int ct = 0 ; ct < len; ct++) {
        removeGroups.add(XmlUtils.getNodeValue((Element )nList.item(ct)));
      }

    }
}
  
  
  // Import the template thumbnails found in the
  // digital templates directory
  protected void openTemplates() {
    templatesList = new ArrayList();
    // get the digital templates directory
    File[] files =
      SystemPreferences.getDigitalTemplateDir().listFiles();

    // if the directory could be listed, create thumbnails
    if (files != null) {
      // Sorting orders the entries by path, so within one directory the templates are listed in
      // name order.
      Arrays.sort(files);
      for (int ct = 0; ct < files.length; ct++) {
        // Only entries holding a template.xml are loaded, and a template that fails to load is
        // printed and skipped so the rest still load.
        if ((new File(files[ct], "template.xml")).exists()) {
          try {
            add(files[ct]);
          }
          catch (Exception e) {
            e.printStackTrace();
          }
        }
      }
    }
  }
  
  public void add(File dir) throws Exception {
    // Removed names are matched against the directory's own name, not its full path.
    if (removeTemplates.contains(dir.getName()))
      return;
    
    DigitalTemplateThumb dtt = new DigitalTemplateThumb(dir);
    // Non-lab templates are always kept, and lab templates only when their lab ID matches: with
    // labID "A", a lab template with ID "A" is kept and one with ID "B" is dropped.
    if (!dtt.isLabsTemplate() || dtt.getLabID().equals(labID)) {
      templatesList.add(dtt);
      templateDirs.put(dir.getName(), dtt);
    }
  }

  public String toString() {
    return "All Templates";
  }
  
  public ArrayList getGroupList() {
    return templatesList;
  }
  
  public DigitalTemplateThumb getDigitalTemplateThumb(String dirName) {
    // Returns null for a name that was filtered out, removed or never loaded.
    return (DigitalTemplateThumb )templateDirs.get(dirName);
  }
  
  public void addAll(Object[] objs) throws Exception {
    templatesList.addAll(Arrays.asList(objs));
    save();
  }
  
  public void removeAll(Object[] objs) throws Exception {
    templatesList.removeAll(Arrays.asList(objs));
    save();
  }
  
  public void removeTemplate(DigitalTemplateThumb thumb) throws Exception {
    templatesList.remove(thumb);
    templateDirs.remove(thumb.getTemplateDir().getName());
    save();
  }
  
  public synchronized void save() throws ParserConfigurationException, IOException {
  }
  
  public Document toXml() throws ParserConfigurationException {
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    DocumentBuilder builder = factory.newDocumentBuilder();
    Document doc = builder.newDocument();
    
    return doc;
  }
}
