/*
 * Models a print package as a special image size that holds a map from lab image sizes to
 * quantities, and saves it as an XML file named by its id in the package directory. loadPackage
 * rebuilds a package from such a document, matching each stored size against the current lab and
 * asking the user what to do with sizes the lab no longer offers. Sizes the user omits only
 * temporarily are kept in a static map keyed by package id. savePackage puts them back just for
 * the write, then removes them again. The package's width, height and minimum resolution come from
 * setDimensions, which takes the minimum resolution of the member size whose shape is closest to
 * square.
 */
package com.torberel.client;

import com.torberel.core.xml.XmlQuickFix;
import com.torberel.utils.ImageSize;
import com.torberel.utils.LabPrintLab;
import com.torberel.utils.SystemPreferences;
import com.torberel.utils.XmlUtils;

import java.awt.Dimension;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import javax.swing.JOptionPane;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class Package extends ImageSize implements Cloneable {

    /**
     * Maps each ImageSize to an Integer quantity. addImageSize keeps only entries whose quantity
     * is above zero.
     */
    private HashMap imageSizes = null;
    private String labID = null;
    // sizes temporarily omitted from packages, keyed by package id
    private static HashMap tempRemovedImageSizes = new HashMap();
    /**
     * Both start at -1 and are only ever raised by setDimensions, which does not reset them.
     */
    private double maxWidth = -1;
    private double maxHeight = -1;
    
    public static final String PACKAGE = "package";
    public static final String IMAGE = "image-size";
    public static final String DESCRIPTION = "description";
    public static final String QUANTITY = "quantity";
    public static final String PACKAGE_VISIBLE = "pack-visible";
    public static final String LAB_ID = "lab-id";
    
    public static final int MIN_PACKAGE_DESC_LENGTH = 1;
    public static final int MAX_PACKAGE_DESC_LENGTH = 8;
    
    /**
     * The id is the current time in milliseconds as a decimal string; loadPackage overwrites it
     * with the saved id.
     */
    public Package(String description, String labID) {
        super(description, Long.toString(System.currentTimeMillis()));
        this.labID = labID;
        isStdPrintSize = false;
        this.imageSizes = new HashMap();
    }

    public Package(HashMap imageSizes, String description, String labID) {
        super(description, Long.toString(System.currentTimeMillis()));
        // The caller's map is kept as the package's own, so later changes to either are shared.
        this.imageSizes = imageSizes;
        this.labID = labID;
        isStdPrintSize = false;
    }

    /**
     * A positive quantity adds the size or replaces its quantity; zero or a negative value removes
     * it, which is how savePackage takes temporary sizes back out. Dimensions are recomputed after
     * each change.
     */
    public void addImageSize(ImageSize imageSize, Integer quantity) {
        if (quantity.intValue()>0) { 
            imageSizes.put(imageSize, quantity);
        } else {
            imageSizes.remove(imageSize);
        }
        setDimensions();
    }

    public HashMap getImageSizes() {
        return this.imageSizes;
    }

    /**
     * Sums every quantity, so a map holding 4x6 with quantity 2 and 5x7 with quantity 1 gives 3;
     * an empty package gives 0.
     */
    public int getSize() {
        int qty = 0;
        ArrayList quantities = new ArrayList(imageSizes.values());
        for (int i = 0; i < quantities.size(); i++) {
            qty += ((Integer)quantities.get(i)).intValue();
        }
        return qty;
    }

    public String getID(){
        return this.id;
    }

    /**
     * The project argument is ignored; the result is the same as getID().
     */
    public String getID(ImageProject iProj){
        return this.id;
    }

    public String toString() {
        return strDescription;
    }

    /**
     * For each size with a positive quantity, the aspect is width over height and its distance
     * from 1 is compared. For example, 4x6 (aspect 0.667, distance 0.333) loses to 8x8 (aspect 1,
     * distance 0), so the 8x8 size's minimum resolution becomes this package's width and height.
     * On a tie, the first size the HashMap iterator returns is kept.
     */
    public void setDimensions() {
        double bestAspect = -1;
        this.width = -1;
        this.height = -1;
        Set sizes = imageSizes.keySet();
        Iterator iter = sizes.iterator();
        while (iter.hasNext()) {
            ImageSize size = (ImageSize)iter.next();
            if (((Integer)imageSizes.get(size)).intValue() > 0) {
                double aspect = Math.abs(size.getWidth() / size.getHeight());
                maxWidth = (size.getWidth() > maxWidth) ? size.getWidth() : maxWidth;
                maxHeight = (size.getHeight() > maxHeight) ? size.getHeight() : maxHeight;
                if (bestAspect < 0) {
                    bestAspect = aspect;
                    this.width = size.getMinResolution().getWidth();
                    this.height = size.getMinResolution().getHeight();
                } else {
                    if (Math.abs(1 - aspect) < Math.abs(1 - bestAspect)) {
                        bestAspect = aspect;
                        this.width = size.getMinResolution().getWidth();
                        this.height = size.getMinResolution().getHeight(); 
                    } 
                }
            }  
        }

        // When no size was chosen, width and height are still -1 and everything is set to zero, so
        // an empty package reports a 0 by 0 minimum resolution.
        if (this.width > 0 && this.height > 0) {
            this.minRes = new Dimension((int)Math.round(this.width), (int)Math.round(this.height));  
        } else if (this.width == -1 || this.height == -1) {
           width = 0; 
           height = 0;
           minRes = new Dimension(0,0);
        }
    }

    public boolean isStandardPrintSize() {
        return false;
    }

    private File getPackageFile() {
        File parent = SystemPreferences.getPackageDirectory();
        // mkdirs creates any missing parent directories as well.
        if (!parent.exists()) { parent.mkdirs(); }
        return new File(parent, id + ".pkg");
    }

    /**
     * Unlike getPackageFile, this creates only the last directory level, and returns the File
     * whether or not creation succeeded.
     */
    public static File getPackageDirectory() {
        File f = SystemPreferences.getPackageDirectory();
        if (f.exists()) {
            return f;    
        } else {
           f.mkdir();
           return f; 
        }
        
    }

    /**
     * Each header value is taken from the first matching tag anywhere in the document, which works
     * because toXml writes these fields before any image-size element that may contain the same
     * tag names. A missing tag causes a NullPointerException, and an unparsable number causes a
     * NumberFormatException.
     */
    public static Package loadPackage(Document doc, LabPrintLab lab) throws Exception {
        String labid = doc.getElementsByTagName("lab-id").item(0).getFirstChild().getNodeValue();
        String desc = doc.getElementsByTagName("description").item(0).getFirstChild().getNodeValue();
        String theID = doc.getElementsByTagName("id").item(0).getFirstChild().getNodeValue();
        double price = Double.parseDouble(doc.getElementsByTagName
                                            ("price").item(0).getFirstChild().getNodeValue());
        double width = Double.parseDouble(doc.getElementsByTagName
                                            ("width").item(0).getFirstChild().getNodeValue());
        double height = Double.parseDouble(doc.getElementsByTagName
                                            ("height").item(0).getFirstChild().getNodeValue());
        int intMinX = Integer.parseInt(doc.getElementsByTagName("x-pixel-min").item(0).getFirstChild().getNodeValue());
        int intMinY = Integer.parseInt(doc.getElementsByTagName("y-pixel-min").item(0).getFirstChild().getNodeValue());
        boolean visible = Boolean.valueOf(doc.getElementsByTagName
                                            ("pack-visible").item(0).getFirstChild().getNodeValue()).booleanValue();

        Package pack = new Package(desc, labid);
        pack.price = price;
        pack.id = theID;
        pack.width = width;
        pack.height=height;
        // These stored values only last while no size is added: each addImageSize call below runs
        // setDimensions, which replaces width, height and minimum resolution.
        pack.setMinRes(new Dimension(intMinX, intMinY));
        pack.bVisible = visible;
        pack.isStdPrintSize = false;
        
        HashMap removedImageSizes = new HashMap();
        boolean savePackage = false;
        NodeList nList1 = doc.getElementsByTagName("image-size");
        for (int ct=0; ct<nList1.getLength(); ct++) {
            Element elem = (Element)nList1.item(ct);
            ImageSize mySize = new ImageSize(elem);
            // Sizes are matched to the lab by id, and the lab's own ImageSize object is what the
            // package keeps.
            ImageSize labSize = lab.getImageSize(mySize.getID());
            Integer quantity = new Integer (((Element)elem.getElementsByTagName
                                        ("quantity").item(0)).getFirstChild().getNodeValue());
            int xmin = Integer.parseInt (((Element)elem.getElementsByTagName("x-pixel-min").
                                                                item(0)).getFirstChild().getNodeValue());
            int ymin = Integer.parseInt (((Element)elem.getElementsByTagName("y-pixel-min").
                                                                item(0)).getFirstChild().getNodeValue());
            mySize.setMinRes(new Dimension(xmin, ymin));
            if (labSize == null) {
                System.out.println("labsize == null");
                String msg = " Package " + pack.getDescription() + " is supposed to " +
                         "contain the size " + mySize.getDescription() + ", but\n " +
                         "this size is no longer available with the lab you " +
                         "are using.\n Would you like to remove this size from the package " +
                         "permanently\n or temporarily omit it from the package?";
                String[] strChoices = {"Remove permanently", "Remove temporarily"};
                // The result is the index of the choice, so 1 ("Remove temporarily") equals
                // NO_OPTION. Choosing permanent removal drops the size and rewrites the file, while
                // closing the dialog just drops the size in memory.
                int n = JOptionPane.showOptionDialog(ImageMain.mainImageMain,
                                                     msg, "Size Unavailable",
                                                     JOptionPane.DEFAULT_OPTION,
                                                     JOptionPane.WARNING_MESSAGE,
                                                     null,
                                                     strChoices,
                                                     strChoices[1]);
                // With temporary removal, the size is still written back when the package is saved
                // below, because savePackage re-adds the entries stored for this id before
                // writing.
                if (n == JOptionPane.NO_OPTION) {
                    removedImageSizes.put(mySize, quantity);
                    savePackage = true;
                } else if (n == JOptionPane.YES_OPTION) {
                    savePackage = true;
                }
            } else {
                pack.addImageSize(labSize, quantity);
            }
        }
        // This must come before savePackage, which looks up the temporarily removed sizes by this
        // id.
        tempRemovedImageSizes.put(pack.getID(), removedImageSizes);
        if (savePackage) {
            pack.savePackage();
        }
        return pack;
    }

    public void deletePackage() {
        File f = getPackageFile(); 
        // The result of delete is ignored, so a file that cannot be removed goes unreported.
        f.delete();
    }

    /**
     * Temporarily removed sizes are merged in, the dimensions recomputed and the XML written, and
     * then those sizes are removed again, so they are present in memory only during the write.
     */
    public void savePackage() {
         /* need to re-add any image-sizes for this package */
        HashMap tempRemoved = (HashMap)tempRemovedImageSizes.get(getID());
        if (tempRemoved != null) {
            Set keys = tempRemoved.keySet();
            Iterator iter = keys.iterator();
            while (iter.hasNext()) {
                ImageSize iSize = (ImageSize)iter.next();
                Integer quantity = (Integer)tempRemoved.get(iSize);
                addImageSize(iSize, quantity);    
            }
        }
        setDimensions();
        // setDimensions turns an empty package into 0 by 0, so this check skips the write only
        // when the chosen size's minimum resolution is itself -1.
        if (width != -1 && height != -1) {
            try {
                Document doc = toXml();

                OutputStream fout = new FileOutputStream(getPackageFile());
                try {
                    XmlQuickFix.saveDocument(doc, fout);
                    fout.flush();
                } finally {
                    // The stream is closed even if saving fails. An IOException is printed rather
                    // than passed on, so callers cannot tell whether the file was written.
                    fout.close();
                }
               }
            catch (IOException ioe) {
                System.err.println (ioe);
              }
        }

        if (tempRemoved != null) {
            Set keys = tempRemoved.keySet();
            Iterator iter = keys.iterator();
            while (iter.hasNext()) {
                ImageSize iSize = (ImageSize)iter.next();
                // A zero quantity makes addImageSize drop the size again and recompute the
                // dimensions without it.
                Integer quantity = new Integer(0);
                addImageSize(iSize, quantity);
            }
        }
    }

    /**
     * Builds a package element holding the header fields first, then one image-size element per
     * size. If anything throws, the stack trace is printed and the document is returned as it
     * stands, which can be null or lack its root element.
     */
    public Document toXml() {
            Document doc=null;
            try
            {
              DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
              DocumentBuilder db = dbf.newDocumentBuilder();
              doc = db.newDocument();

              Element nextImage = null;

              Element root = doc.createElement(PACKAGE);
              root.appendChild(XmlUtils.createNode(doc, LAB_ID, labID));
              root.appendChild(XmlUtils.createNode(doc, DESCRIPTION, strDescription));
              root.appendChild(XmlUtils.createNode(doc, "price", String.valueOf(price)));
              root.appendChild(XmlUtils.createNode(doc, "id", id));
              root.appendChild(XmlUtils.createNode(doc, "width", String.valueOf(width)));
              root.appendChild(XmlUtils.createNode(doc, "height", String.valueOf(height)));
              root.appendChild
                      (XmlUtils.createNode(doc, "x-pixel-min", String.valueOf(getMinResolution().width)));
              root.appendChild
                      (XmlUtils.createNode(doc, "y-pixel-min", String.valueOf(getMinResolution().height)));
              root.appendChild(XmlUtils.createNode(doc, PACKAGE_VISIBLE, String.valueOf(bVisible)));
              root.appendChild
                      (XmlUtils.createNode(doc, "is-standard-print-size", String.valueOf(false)));

              ImageSize image;
              Integer quantity;
              Set keySet = imageSizes.keySet();
              Iterator iter = keySet.iterator();
              while (iter.hasNext()) {
                  image = (ImageSize)iter.next();
                  quantity = (Integer)imageSizes.get(image);
                  nextImage = doc.createElement(IMAGE);
                  // The quantity child is added first, and image.toXml then adds the size's own
                  // fields to the same element; loadPackage reads the quantity, x-pixel-min and
                  // y-pixel-min back from that element.
                  nextImage.appendChild(XmlUtils.createNode(doc, QUANTITY, quantity.toString()));
                  image.toXml(doc, nextImage);
                  root.appendChild(nextImage);
              }
              doc.appendChild(root);
              return doc;

            }
            catch (Exception e)
            {
              e.printStackTrace();
              return doc;
            }
    }

    /**
     * Two packages are equal when their descriptions match, whatever their ids or contents; any
     * non-Package argument gives false through the caught ClassCastException.
     */
    public boolean equals(Object pack) {
        try {
            return this.strDescription.equals(((Package)pack).getDescription());
        } catch (ClassCastException cce) {
            return false;
        }
    }

    
}
