/*
 * Keeps a print lab's price lists as XML files in the price-list directory, each list holding
 * image sizes and packages with their prices. A list is built either from a parsed document, where
 * each size is checked against the lab's catalogue and the project's packages, or from a name and
 * a list of sizes. Both constructors end in saveList, which writes what toXml produces. The static
 * methods keep a per-lab cache of lists keyed by id. loadPriceLists fills that cache on first use
 * by parsing every file in the directory, and createPriceList, deletePriceList and
 * reloadPriceLists keep it in step with the files.
 */
package com.torberel.utils;

import com.torberel.client.ImageMain;
import com.torberel.client.ImageProject;
import com.torberel.client.Package;
import com.torberel.core.xml.XmlQuickFix;

import java.awt.Dimension;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class PriceList {
    public static final String PRICE_LIST_NAME = "list-name";
    public static final String PRICE_LIST_TAG = "price-list";
    public static final String PRICE_LIST_ID = "list-ID";
    public static final String LIST_TAG = "list";
    public static final String PRICE_LIST_SIZE = "list-size";
    public static final String PRICE_LIST_VERSION = "price-list-version";
    public static final String PRICE_LAB_ID = "lab-id";
    // cache of loaded price lists: lab -> (list id -> PriceList)
    private static HashMap labsPriceLists = new HashMap();
    /**
     * Every list built from a name is stamped with this version. getListFile stores any list whose
     * version parses to at least this value under its id rather than its name.
     */
    public static final double CURRENT_PRICE_LIST_VERSION = 1.2;
    public static final String DEFAULT_LIST_NAME = "Default Price List";

    // Fields
    private String id = null;
    /**
     * Kept as the text read from the file or written by the constructor. getPriceListVersion
     * parses it on each call.
     */
    private String priceListVersion = null;
    private LabPrintLab lab = null;
    /**
     * Holds plain ImageSize and Package objects in insertion order, which is also the order toXml
     * writes them in.
     */
    private ArrayList sizeList = new ArrayList();
    private String strName = null;

    /**
     * Builds the list from the document, rejecting it with IncorrectLabException when its lab-id
     * is not this lab's. parseDoc then saves the list straight back to its file.
     */
    public PriceList(Document doc, LabPrintLab lab) throws Exception {
        this.lab = lab;
        parseDoc(doc);


    }

    public PriceList(String strListName, LabPrintLab lab, ArrayList sizes) throws Exception {
        this.strName = strListName;
        this.lab = lab;
        this.priceListVersion = String.valueOf(PriceList.CURRENT_PRICE_LIST_VERSION);
        // The creation time in milliseconds becomes the id. Because the version is current, the
        // file is named after this id, as in "<id>.pl".
        this.id = String.valueOf(System.currentTimeMillis());
        this.sizeList = sizes;
        // A new list is on disk as soon as it is constructed.
        saveList();
    }

    /**
     * Reads name, version and id, then turns each list-size element into either a lab size or a
     * package. It then adds any project packages the file lacked and rewrites the file.
     */
    private void parseDoc(Document doc) throws Exception {
        //is this the appropriate lab
        String labID = XmlUtils.getNodeValue(doc, PRICE_LAB_ID);
        // lab must be non-null here. A file with no lab-id gives a value that cannot equal the
        // lab's id, so it is rejected like any other foreign list.
        if (!lab.getLabID().equals(labID))
            throw new IncorrectLabException();

        this.strName = XmlUtils.getNodeValue(doc, PRICE_LIST_NAME);
        this.priceListVersion = XmlUtils.getNodeValue(doc, PRICE_LIST_VERSION);
        this.id = XmlUtils.getNodeValue(doc, PRICE_LIST_ID);


        NodeList nList = doc.getElementsByTagName(PRICE_LIST_SIZE);
        for (int ct = 0; ct < nList.getLength(); ct++) {
            Element elem = (Element) nList.item(ct);
            ImageSize mySize = new ImageSize(elem);
            ImageSize labSize = lab.getImageSize(mySize.getID());
            // Taken when the lab's catalogue has no size with this id. The entry is then rebuilt
            // as a Package from the fields saved in the element.
            if (labSize == null || mySize instanceof Package) {
                //this image size is no longer in the lab's configuration,
                //so it is treated as a custom package. Create one

                //retrieve packages
                NodeList nodeList = elem.getElementsByTagName("image-size");
                HashMap imageSizes = null;

                if (nodeList != null) {
                    String myLab = XmlUtils.getNodeValue(elem, "lab-id");
                    // Package contents are built from every image-size element in this element,
                    // and only when this element's lab-id matches the lab. Otherwise the Package
                    // gets a null map.
                    if (nodeList.getLength() > 0 && myLab.equals(lab.getLabID())) {
                        imageSizes = new HashMap();
                        for (int i = 0; i < nodeList.getLength(); i++) {
                            try {
                                Element el = (Element) nodeList.item(i);
                                // The quantity comes from the first quantity element's text. A
                                // missing or non-numeric quantity throws, is printed, and skips
                                // only that one image-size entry.
                                Integer quantity = new Integer(((Element) el.getElementsByTagName("quantity").item(0)).getFirstChild().getNodeValue());
                                ImageSize thisImage = new ImageSize(el);
                                imageSizes.put(thisImage, quantity);
                            } catch (Exception e) {
                                System.err.println(e);
                            }
                        }
                    }
                    String labid = XmlUtils.getNodeValue(elem, "lab-id");
                    String desc = XmlUtils.getNodeValue(elem, "description");
                    // When the lab-id check above fails, imageSizes stays null, and the Package is
                    // still built from the remaining fields.
                    mySize = new Package(imageSizes, desc, labid);

                    String id = XmlUtils.getNodeValue(elem, "id");
                    // Unlike the package contents, a missing or malformed price, pixel minimum,
                    // width or height is not caught here. It aborts the whole parse, and
                    // loadPriceLists then skips the file.
                    double p = (Double.parseDouble(XmlUtils.getNodeValue(elem, "price")));
                    boolean vis = Boolean.valueOf(XmlUtils.getNodeValue(elem, "visible")).booleanValue();
                    int intMinX = Integer.parseInt(XmlUtils.getNodeValue(elem, "x-pixel-min"));
                    int intMinY = Integer.parseInt(XmlUtils.getNodeValue(elem, "y-pixel-min"));
                    double width = Double.parseDouble(XmlUtils.getNodeValue(elem, "width"));
                    double height = Double.parseDouble(XmlUtils.getNodeValue(elem, "height"));

                    //set fields
                    mySize.id = id;
                    mySize.price = p;
                    mySize.bVisible = vis;
                    mySize.width = width;
                    mySize.height = height;
                    mySize.setMinRes(new Dimension(intMinX, intMinY));
                    mySize.isStdPrintSize = false;


                }

            } else {
                // A size still known to the lab keeps its saved price and id, but takes its
                // description, order multiple, minimum resolution and flags from the lab's current
                // catalogue.
                mySize.setDescription(labSize.getDescription());
                mySize.setOrderMultiple(labSize.getOrderMultiple());
                mySize.setMinRes(labSize.getMinResolution());
                mySize.setIsStandardPrintSize(labSize.isStandardPrintSize());
                mySize.setIsDeprecated(labSize.isDeprecated());
            }
            // Plain sizes are always kept. A package is kept only while the current project still
            // defines a package with that id. Entries already present by ImageSize equality are
            // not added twice.
            if (!this.sizeList.contains(mySize)
                    && ((mySize instanceof ImageSize && !(mySize instanceof Package)) ||
                    (mySize instanceof Package && ImageMain.mainImageMain.getProject().getPackage(mySize.getID()) != null))
                    ) {
                this.sizeList.add(mySize);
            }
        }
        //If new packages have been configured since this price list
        //was initialized, add them to the price list
        ArrayList packages = ImageMain.mainImageMain.getProject().getPackages();
        for (int i = 0; i < packages.size(); i++) {
            Package p = (Package) packages.get(i);
            // The project's own copy, fetched by id, is what gets added. A package missing from
            // the file therefore joins the list with whatever price the project's object carries.
            p = ImageMain.mainImageMain.getProject().getPackage(p.getID());
            if (!sizeList.contains(p)) {
                sizeList.add(p);
            }

        }
        // Every load rewrites the file. For an older list whose version is below the current one,
        // the file is still named after the list name.
        saveList();
    }

    public double getPriceListVersion() {
        try {
            return Double.parseDouble(priceListVersion);
        } catch (Exception e) {
            e.printStackTrace();
            // A null or unparsable version counts as 1, which is below the current version, so
            // such a list is stored by name.
            return 1;
        }
    }

    public void addSize(ImageSize iSize) throws Exception {
        addSize(iSize, false);
    }

    /**
     * Without bSave the change lives only in memory until some later saveList.
     */
    public void addSize(ImageSize iSize, boolean bSave) throws Exception {
        this.sizeList.add(iSize);
        if (bSave) this.saveList();
    }

    public void addSize(ArrayList listSizes) throws Exception {
        this.sizeList.addAll(listSizes);
        this.saveList();
    }

    public void removeSize(ImageSize iSize, boolean bSave) throws Exception {
        this.sizeList.remove(iSize);
        if (bSave) this.saveList();
    }

    public void deletePriceList() {
        File f = getListFile();
        // The file is removed first, then the list is dropped from this lab's cache, if the cache
        // exists, so a later loadPriceLists will not return it.
        f.delete();
        Map m = (Map) labsPriceLists.get(this.lab);
        if (m != null) {
            m.remove(id);
        }
    }

    /**
     * Picks the first free name. If a saved list is named "Default Price List" this tries
     * "Default Price List1", then "Default Price List2", and so on.
     */
    private static String getDefaultPriceListName() {
        //find default price list name
        String strName = DEFAULT_LIST_NAME;
        String strFinalName = strName;
        // Names come from every readable file in the directory, including lists made for other
        // labs, so the default name is unique across all labs.
        ArrayList names = getSavedListNames();
        int x = 1;
        while (names.contains(strFinalName)) {
            strFinalName = strName + String.valueOf(x);
            x++;

        }
        return strFinalName;

    }

    private static ArrayList getSavedListNames() {
        ArrayList names = new ArrayList();
        File[] files = getListDirectory().listFiles();
        // A missing or unreadable directory gives a null array and therefore an empty name list.
        for (int ct = 0; files != null && ct < files.length; ct++) {
            try {
                names.add(XmlUtils.getNodeValue(XmlUtils.getDocument(files[ct]), PRICE_LIST_NAME));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return names;
    }

    /**
     * Returns only visible sizes, each once. Packages are included only when showPackages is true.
     */
    public ArrayList getAvailableSizesList(boolean showPackages) {
        ArrayList list = new ArrayList();
        Iterator itr = sizeList.iterator();
        while (itr.hasNext()) {
            ImageSize iSize = (ImageSize) itr.next();
            if (iSize.isVisible() && !list.contains(iSize) &&
                    ((iSize instanceof Package && showPackages) || !(iSize instanceof Package))) {
                list.add(iSize);
            }
        }
        return list;

    }

    public void setAvailableSizesList(ArrayList sizes) throws Exception {
        //integrate new sizes into our list
        for (int i = 0; i < sizes.size(); i++) {
            // Matching uses ImageSize equality, so an incoming size equal to an existing one
            // replaces it in place and keeps its position.
            if (!sizeList.contains(sizes.get(i))) { // new size found
                sizeList.add(sizes.get(i));
            } else { // update existing size
                int index = sizeList.indexOf(sizes.get(i));
                // Example: with [A, B, C] and an incoming B2 equal to B at index 1, the add gives
                // [A, B2, B, C] and the remove at 2 gives [A, B2, C].
                sizeList.add(index, sizes.get(i));
                sizeList.remove(index + 1);
            }
        }

        saveList();
    }

    public ArrayList getAllSizes() {
        // Returns the live list, so a caller's changes alter this price list but reach the file
        // only on the next saveList.
        return sizeList;
    }

    public String getPriceListName() {
        return this.strName;
    }

    public LabPrintLab getLab() {
        return this.lab;
    }

    public File getListFile() {
        File parent = SystemPreferences.getPriceListDirectory();

        if (!parent.exists()) {
            parent.mkdirs();
        }
        // newer lists are stored by id, older ones by name
        File f = new File(parent, getPriceListVersion() >= CURRENT_PRICE_LIST_VERSION ?
                this.id + ".pl" : this.getPriceListName() + ".pl");

        return f;
    }

    private static File getListDirectory() {
        File f = SystemPreferences.getPriceListDirectory();
        if (f.exists())
            return f;
        f.mkdir();
        return f;
    }

    /**
     * Overwrites the file chosen by getListFile with the full current contents.
     */
    public void saveList() throws Exception {
        Document doc = toXml();
        OutputStream fout = new FileOutputStream(getListFile());
        XmlQuickFix.saveDocument(doc, fout);
        fout.flush();
        fout.close();
    }

    public String toString() {
        return strName;
    }

    public String getID() {
        return id;
    }

    /**
     * Produces price-list > list containing id, name, version and, when a lab is set, lab-id and
     * lab-name, followed by one list-size element per size.
     */
    public Document toXml() throws ParserConfigurationException {
        DocumentBuilder docBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
        Document doc = docBuilder.newDocument();
        Element root = doc.createElement(PRICE_LIST_TAG);
        doc.appendChild(root);

        Element listNode = doc.createElement(LIST_TAG);
        listNode.appendChild(XmlUtils.createNode(doc, PRICE_LIST_ID, this.getID()));
        listNode.appendChild(XmlUtils.createNode(doc, PRICE_LIST_NAME, this.getPriceListName()));
        listNode.appendChild(XmlUtils.createNode(doc, PRICE_LIST_VERSION, this.priceListVersion));
        // The lab-id written is this list's own lab. Without a lab
        // no lab-id is written, and parseDoc's lab check reads whatever the file lacks.
        LabPrintLab l = this.lab;
        if (l != null) {
            listNode.appendChild(XmlUtils.createNode(doc, "lab-id", l.getLabID()));
            listNode.appendChild(XmlUtils.createNode(doc, "lab-name", l.getLabName()));
        }


        ArrayList addedSizes = new ArrayList();
        Iterator itr = this.sizeList.iterator();

        while (itr.hasNext()) {
            Element sizeNode = doc.createElement(PRICE_LIST_SIZE);
            ImageSize iSize = (ImageSize) itr.next();
            // Deduplicates by id, so only the first size with a given id is written. A later entry
            // with the same id is left out of the file.
            if (!addedSizes.contains(iSize.getID())) {
                listNode.appendChild(sizeNode);
                iSize.toXml(doc, sizeNode);
                addedSizes.add(iSize.getID());
            }
        }

        root.appendChild(listNode);
        return doc;
    }


    /**
     * The name is the first unused default name among all saved lists.
     */
    public static PriceList createPriceList(ArrayList newList, LabPrintLab lab, ImageProject iProj) throws Exception {
        return createPriceList(newList, lab, iProj, getDefaultPriceListName());
    }

    /**
     * Copies each non-package size for the project at price zero, then adds every project package
     * rebuilt for this lab at price zero and visible. The constructor saves the result, and it is
     * then registered in the lab's cache under its id.
     */
    public static PriceList createPriceList(ArrayList newList, LabPrintLab lab, ImageProject iProj, String name) throws Exception {
        ArrayList sizes = new ArrayList();
        Iterator itr = newList.iterator();
        while (itr.hasNext()) {
            ImageSize curSize = (ImageSize) itr.next();
            if (!(curSize instanceof Package)) {
                ImageSize iSize = new ImageSize(curSize, iProj);
                iSize.setPrice(0.0);
                sizes.add(iSize);
            }
        }
        //Add every configured package to the new list at zero price
        ArrayList packages = ImageMain.mainImageMain.getProject().getPackages();
        for (int i = 0; i < packages.size(); i++) {
            Package p = (Package) packages.get(i);
            p = ImageMain.mainImageMain.getProject().getPackage(p.getID());
            ImageSize mySize = new Package(p.getImageSizes(), p.getDescription(), lab.getLabID());
            mySize.id = p.getID();
            mySize.price = 0;
            mySize.bVisible = true;
            mySize.width = p.getWidth();
            mySize.height = p.getHeight();
            mySize.setMinRes(p.getMinResolution());
            mySize.isStdPrintSize = false;
            sizes.add(mySize);
        }
        PriceList pl = new PriceList(name, lab, sizes);
        Map m = (Map) labsPriceLists.get(lab);
        if (m == null) {
            m = new HashMap();
            labsPriceLists.put(lab, m);
        }
        m.put(pl.getID(), pl);

        return pl;
    }

    public static Map reloadPriceLists(LabPrintLab lab) {
        // Dropping the cached map forces loadPriceLists to read the directory again.
        labsPriceLists.remove(lab);
        return loadPriceLists(lab);
    }

    /**
     * Returns the cached map for the lab when present. Otherwise it parses every file, keyed by
     * list id, so a later file with the same id replaces an earlier one. Each successful parse
     * also rewrites its file.
     */
    public static Map loadPriceLists(LabPrintLab lab) {
        //check our cache;
        Map m = (Map) labsPriceLists.get(lab);
        if (m != null)
            return m;
        HashMap hashPrices = new HashMap();
        File[] files = getListDirectory().listFiles();
        for (int ct = 0; ct < files.length; ct++) {
            try {
                Document doc = XmlUtils.getDocument(files[ct]);
                PriceList list = new PriceList(doc, lab);
                hashPrices.put(list.getID(), list);
            } catch (IncorrectLabException e) {
                // lists made for other labs are skipped
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        labsPriceLists.put(lab, hashPrices);
        return hashPrices;
    }

    public static PriceList getPriceList(LabPrintLab lab, String id) {

        return (PriceList) loadPriceLists(lab).get(id);
    }

    public static PriceList getPriceList(LabPrintLab lab) {
        {
            PriceList pl = null;
            Map plMap = loadPriceLists(lab);
            if (plMap.size() > 0) {
                // The list returned is whichever the HashMap iterates first, so with several lists
                // the choice is not tied to name or id. It returns null when the lab has none.
                pl = (PriceList) plMap.values().iterator().next();
            }
            return pl;
        }

    }

    public static boolean hasPriceLists(LabPrintLab lab) {
        // The first call for a lab triggers a full load from disk.
        if (loadPriceLists(lab).size() > 0)
            return true;
        return false;
    }

    private static class IncorrectLabException extends Exception {
        public IncorrectLabException() {
            super("Error: This price list was created for a different labs catalog");
        }

    }
}
