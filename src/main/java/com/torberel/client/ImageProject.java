/*
 * ImageProject keeps one photo project in memory and mirrors it to a project directory: an image
 * list with an id lookup table, user, ranked and built-in groups, numbered order files, packages
 * and the lab with its price lists. Opening runs the File constructor, which reads the project XML
 * attributes, resolves the lab, loads images in the old embedded layout or the per-image file
 * layout, then loads import instances, groups, composites, packages and orders, and may save
 * again. Creating runs the private constructors, which pick a fresh timestamp directory under a
 * file lock, register the name and write the first order. Whole-project saves run on a
 * SaveImageProject thread, coordinated through the projectSaving flag and this object's monitor.
 * Proxy regeneration goes through one lazily created PassiveImageImporter held in pIImporter.
 */
package com.torberel.client;

import com.torberel.client.album.flush.CompositeUtils;
import com.torberel.client.group.AlbumGroup;
import com.torberel.client.group.CompositeImagesGroup;
import com.torberel.client.group.ImageGroup;
import com.torberel.client.group.OrderedImagesGroup;
import com.torberel.client.group.RankedImageGroup;
import com.torberel.client.group.TrashGroup;
import com.torberel.client.group.UnGroupedImageGroup;
import com.torberel.client.network.Host;
import com.torberel.core.design.DigitalGroupSet;
import com.torberel.core.file.EmptyLockInfo;
import com.torberel.core.file.FileLockManager;
import com.torberel.core.xml.XmlQuickFix;
import com.torberel.ui.LPComboBox;
import com.torberel.ui.MessageDialog;
import com.torberel.utils.CropSet;
import com.torberel.utils.FileUtils;
import com.torberel.utils.ImageData;
import com.torberel.utils.ImageSize;
import com.torberel.utils.ImageUtils;
import com.torberel.utils.LabPrintLab;
import com.torberel.utils.PriceList;
import com.torberel.utils.ProgressBarDialog;
import com.torberel.utils.SwingUtils;
import com.torberel.utils.SystemPreferences;
import com.torberel.utils.SystemResources;
import com.torberel.utils.WebUtils;
import com.torberel.utils.XmlUtils;
import com.torberel.utils.order.ProductGroup;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import layout.TableLayout;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class ImageProject {

    private static String kProjectFoliosPath = "folios";

    /**
     * Calls every registered ImageGroupListChanged in registration order and passes this project.
     * addGroup, addRankedGroup and deleteGroup call it whenever the set of groups changes.
     */
    public void notifyListeners() {
        Iterator itr = listListeners.iterator();
        while(itr.hasNext()) {
            ImageGroupListChanged i = (ImageGroupListChanged) (itr.next());
            i.imageGroupListChanged(this);
        }
    }

    /**
     * Thrown when opening must stop entirely: the catalog download failed, the user declined to
     * link the project to a lab, or no lab is available. The getProject overloads rethrow it,
     * while they only log other exceptions. It carries the partly built project.
     */
    public static class HaltOpenProjectException extends Exception {
        final ImageProject imageProject;
        public HaltOpenProjectException(ImageProject project) {
            super("Unable to open project");
            imageProject = project;
        }
    }

    public interface ImageGroupListChanged {
        public void imageGroupListChanged(ImageProject imageProject);
    }


    /**
     * Guarded by synchronizing on the list itself in add, remove and notify, so registration from
     * another thread waits until a notification pass ends.
     */
    private ArrayList orderListeners = new ArrayList();

    /**
     * Tag names used in the project XML. Elements with IMAGE_INFO_TAG and their children exist
     * only in files below PROJECT_FILE_STRUCTURE_CHANGE: toXmlOnly writes them and
     * openProjectImagesOld reads them.
     */
    private static final String IMAGE_INFO_TAG = "image-data";

    private static final String IMAGE_NAME = "image-name";

    private static final String IMAGE_ORIGINAL_FILE = "image-original-file";

    private static final String IMAGE_IMPORT_INSTANCE_ID = "image-import-id";

    private static final String TRASH_TAG = "trash";

    private static final String NUMBER_OF_ORDERS = "number-of-orders";

    private static final String CURRENT_ORDER_NUMBER = "current-order-number";

    public static final String PROJECT_NAME = "project-name";

    public static final String PROJECT_ID = "project-id";

    public static final String LAB_ID = "lab-id";

    public static final String CHECK_RESOLUTION = "check-resolution";

    public static final String PROJECT_FILE_VERSION_TAG = "project-file-version";

    public static final String PROJECT_IS_CIS = "pidcis";

    /**
     * Sends the current order, not the changed one, to every OrderListener.orderChanged while
     * holding the list lock.
     */
    public void notifyOrderChangedListeners() {
        synchronized (orderListeners) {
            Iterator itr = orderListeners.iterator();
            while(itr.hasNext()) {
                OrderListener i = (OrderListener)itr.next();
                i.orderChanged(iOrder);
            }
        }
    }

    public void addOrderChangedListener(OrderListener iListener) {
        synchronized (orderListeners) {
            orderListeners.add(iListener);
        }
    }

    public void removeOrderChangedListener(OrderListener iListener) {
        synchronized (orderListeners) {
            orderListeners.remove(iListener);
        }
    }

    /**
     * Set by checkLabID when it relinks the project to a different lab, so the loading constructor
     * saves the new lab ID straight away.
     */
    private boolean needsSaveAfterLoad = false;
    /**
     * Chooses openProjectImagesMinimalData, which fills only list and hTable, over the full image
     * load. It also blocks the order load and the save after load.
     */
    private boolean bLoadMinimalData = false;

    /**
     * Builds a new project in the default project directory and marks it as CIS-created when the
     * application runs in stand-alone CIS mode. That flag is later written as the PROJECT_IS_CIS
     * element.
     */
    public static ImageProject createProject(String strName,LabPrintLab lab) throws Exception {
        ImageProject iProj = new ImageProject(strName,lab);
        iProj.bIsCIS = ImageMain.IS_STAND_ALONE_CIS;
        return iProj;
    }

    /**
     * Like the two-argument factory, but the project directory is "Projects" under the home folder
     * for the given host. createNameFile controls whether the project is recorded in
     * TorbeRelHistory.
     */
    public static ImageProject createProject(String strName, LabPrintLab lab, Host host, boolean createNameFile) throws Exception {
        ImageProject iProj = new ImageProject(strName, lab, host, createNameFile);
        iProj.bIsCIS = ImageMain.IS_STAND_ALONE_CIS;
        return iProj;
    }

    /**
     * Finds a project by its stored ID. It walks the name files, opens the project directory of
     * the same name and compares its project-id element. It returns the first match and null when
     * nothing matches or the name-file directory is empty. The progress bar shows the scan
     * position, not a percentage.
     */
    public static ImageProject getProject(String projID, JProgressBar progBar, Frame parent) throws Exception {
        File fileList[] = SystemPreferences.getProjectNameFileDirectory().listFiles();

        if(fileList.length == 0)
            return null;
        boolean bUseProg = (progBar != null);
        if(bUseProg)
            progBar.setMaximum(fileList.length);
        for(int ct = 0; ct < fileList.length; ct++)
        {
            if(bUseProg)
                progBar.setValue(ct);
            // Name files and project directories share file names. A name file without a matching
            // directory is skipped.
            File file = new File(SystemPreferences.getProjectDirectory(), fileList[ct].getName());
            if(!file.exists())
                continue;
            // An unreadable project file is only logged. doc stays null, so the scan moves on to
            // the next candidate.
            File xmlFile = SystemPreferences.getProjectFile(file);
            Document doc = null;
            try {
                doc = XmlUtils.getDocument(xmlFile);
            }
            catch(Exception ioe){	 System.err.println("THERE WAS AN ERROR OPENING UP A PROJECT FILE " + ioe); }
            if(doc != null) {
                String strProjectID = openAttribute(doc, PROJECT_ID);
                if(strProjectID != null) {
                    // A match is opened with lab-mismatch warnings turned off.
                    if(projID.equals(strProjectID))
                        return getProject(file, progBar, false, parent);
                }
            }
        }
        return null;
    }

    /**
     * Opens with lab-mismatch warnings on and dialogs allowed.
     */
    public static ImageProject getProject(File file, JProgressBar progBar, Frame parent) throws Exception{
        return getProject(file, progBar,  true, parent, false);
    }

    public static ImageProject getProject(File file, JProgressBar progBar, boolean bShowLabError, Frame parent) throws Exception{
        return getProject(file, progBar,  bShowLabError, parent, false);
    }
    /**
     * The static bShowMismatchLabError is set to the caller's choice while the constructor runs,
     * and restored afterwards. Any exception other than HaltOpenProjectException is logged and the
     * method returns null, so callers must handle a null project as well as the halt exception.
     */
    public static ImageProject getProject(File file, JProgressBar progBar, boolean bShowLabError, Frame parent, boolean suppressDialogsAndUnnecessaryLoading) throws Exception{
        boolean previousShowMismatchLabError = bShowMismatchLabError;
        bShowMismatchLabError = bShowLabError;
        ImageProject iProj = null;
        try {
            iProj = new ImageProject(file, progBar, parent, suppressDialogsAndUnnecessaryLoading);
            bShowMismatchLabError = previousShowMismatchLabError;
        }
        catch(HaltOpenProjectException e) {
            throw e;
        }
        catch(Exception e){
            System.err.println(" error loading project " + e);
            e.printStackTrace();
        }
        return iProj;
    }
    /**
     *
     * @param projectDirectory
     * @param progBar
     * @param parent
     * @param suppressDialogsAndUnnecessaryLoading when true, no dialogs are shown to the user and the
     * check for missing proxy images is skipped.
     * @throws Exception
     */
    public ImageProject(File projectDirectory, JProgressBar progBar, Frame parent, boolean suppressDialogsAndUnnecessaryLoading) throws Exception {
        // Loading order matters. Attributes come first because loadLabFile needs strLabID and the
        // image loader is picked by projectFileVersion. Images come before groups and composites,
        // so group files can resolve image IDs. Packages need the lab. Orders come last because
        // they refer to images and sizes. A file below the structure-change version, or one whose
        // lab was just relinked, is saved as soon as loading ends.
        Document doc = XmlUtils.getDocument(SystemPreferences.getProjectFile(projectDirectory));
        this.projectDirectory = projectDirectory;
        bLoadMinimalData = false;
        // All Images must exist before openProjectAttributes makes it the current group and before
        // addImage adds images to it.
        allGroup = new ImageGroup("All Images", this);
        if(progBar!= null)
            progBar.setStringPainted(true);
        openProjectAttributes(doc);
        loadLabFile();
        // There are three loaders: minimal data only, embedded image-data elements for versions
        // below 1.3 (for example a file stamped 1.2), or one XML file per image in the image data
        // directory.
        if(bLoadMinimalData)
            openProjectImagesMinimalData();
        else if(getProjectFileVersion() < 1.3)
            openProjectImagesOld(doc.getElementsByTagName(IMAGE_INFO_TAG), progBar, parent, suppressDialogsAndUnnecessaryLoading);
        else if(!bLoadMinimalData)
            openProjectImages(progBar, parent);
        loadImportInstances(doc);
        loadGroups();
        loadComposites();
        // loadPackages calls getLab().getLabID(), so it runs only when a lab was resolved.
        if(projectLab != null)
            loadPackages(suppressDialogsAndUnnecessaryLoading);
        if(progBar != null)
            progBar.setString("Loading Order...");
        // Orders load only when no current order is set yet and minimal loading is off.
        if(iOrder == null && !bLoadMinimalData)
            loadOrders();
        if((needsSaveAfterLoad || getProjectFileVersion() < PROJECT_FILE_STRUCTURE_CHANGE) && !bLoadMinimalData)
            saveProject();
        // checkLabID sets this flag when a CIS project is linked to a lab. The swap edits
        // composite documents, so it runs after images and composites are loaded, and the flag is
        // cleared so it runs once.
        if(bSwapCISLabServices) {
            swapCISLabServices();
            bSwapCISLabServices = false;
        }
        // Runs the missing-proxy scan on its own thread, so the constructor returns without
        // waiting for it.
        if(!suppressDialogsAndUnnecessaryLoading)
            checkForNonGeneratedProxys();
    }

    /**
     * Creates the project in the default project directory and records its name file.
     */
    private ImageProject(String strName, LabPrintLab lab) throws Exception
    {
        this(strName, lab, SystemPreferences.getProjectDirectory(), true);
    }

    /**
     * The project directory is "Projects" under the host's home folder.
     */
    private ImageProject(String strName, LabPrintLab lab, Host host, boolean createNameFile) throws Exception {
        this(strName, lab, new File(SystemPreferences.getTorbeRelHome(host),"Projects"), createNameFile);
    }

    /**
     * A new project gets an ID from the current time in milliseconds and the current file version.
     * Packages are loaded only when a lab is given, because loadPackages reads the lab's ID.
     */
    private ImageProject(String strName, LabPrintLab lab, File systemProjectDirectory, boolean createNameFile) throws Exception{
        allGroup = new ImageGroup("All Images", this);
        strProjectName = strName;
        strProjectID = String.valueOf(System.currentTimeMillis());
        projectFileVersion = PROJECT_FILE_VERSION;
        setLab(lab);
        if(lab != null) {
            strLabID = lab.getLabID();
            loadPackages(false);
        }

        // The directory name comes from the current date and time. Two projects created within the
        // same stamp would get the same name, which the loop below resolves.
        SimpleDateFormat sFormat = new SimpleDateFormat("MMddyyyymmhhss");
        String strProjectDir = sFormat.format(new Date());
        projectDirectory = new File(systemProjectDirectory, strProjectDir);
        FileLockManager lockManager = null;
        boolean acquiredLock = false;
	try{
	    // The loop runs until a name is free and its lock is held. A taken name is replaced with a
	    // fresh stamp, which repeats until the clock moves on. A free name is locked, and lock()
	    // returning null means the lock was acquired. An IOException leaves the loop with the last
	    // name tried.
	    while ( projectDirectory.exists() || ! acquiredLock){
		if ( projectDirectory.exists()){
		    strProjectDir = sFormat.format(new Date());
		    projectDirectory = new File(systemProjectDirectory, strProjectDir);
		} else {
		    lockManager = new FileLockManager(new EmptyLockInfo(), projectDirectory, systemProjectDirectory);
		    acquiredLock = lockManager.lock() == null;
		}
	    }
	} catch ( IOException e){
	    e.printStackTrace();
	}
        // The directory is created while the lock is still held, so another creator cannot take
        // the same name between the existence check and mkdirs. The lock is released only after
        // the directory exists.
        projectDirectory.mkdirs();
	if ( lockManager != null){
	    lockManager.unlock();
	}
        // The name file goes in ProjectNameFiles beside the project directories, which is where
        // getProject(String, ...) looks for projects by ID.
        if(createNameFile) {
            File projectNameFileDirectory = new File(systemProjectDirectory, "ProjectNameFiles");
            TorbeRelHistory.addProject(strName, strProjectDir, projectNameFileDirectory,strLabID, projectFileVersion);
        }
        // The directory must exist first, because this writes order1.xml and makes Order1 the
        // current order.
        addOrder(true);

        // For a new project the groups directory is empty. This call mainly builds the ordered,
        // composite and default ranked groups and installs the trash and All Images listeners.
        loadGroups();
        // Opened projects get their preferences in openProjectAttributes instead.
        projPrefs = new ProjectPreferences(this);
        if(bSwapCISLabServices) {
            swapCISLabServices();
            bSwapCISLabServices = false;
        }
    }


    /**
     * This is a separate field from the JProgressBar passed to the loading constructor.
     * loadGroups, loadLabFile and downloadCisLabCatalog report only through this field and skip
     * progress when it is null.
     */
    private ProgressBarDialog progBar = null;

    /**
     * Projects below this version keep image entries inside the project XML. At or above it, each
     * image has its own XML file, and the All Images order comes from that group's file.
     */
    public static final double PROJECT_FILE_STRUCTURE_CHANGE = 1.3;

    /**
     * Supplies the text of the LocateImage cancel dialog. Each CANCEL_ constant matches the index
     * of an option in getOptions: 0 continues, 1 skips the current image and 2 skips all remaining
     * images. The loaders compare getStatus() against these values.
     */
    private class LocateImageText implements LocateImage.CancelDialogText {
        public static final int CANCEL_NONE    = 0;
        public static final int CANCEL_CURRENT = 1;
        public static final int CANCEL_ALL     = 2;

        public String getTitle() {
            return "Cancel Import?";
        }
        public String getMessage() {
            return "Are you sure you want to cancel?\nNot loading one or more images could cause problems when running\nthe program. You will be able to use the images to a very limited\ndegree (for grouping and viewing of thumbnailed images), but\nanything beyond will either not function correctly, or will have\nthe image represented by a replacement.";
        }
        public String[] getOptions() {
            String[] strs = { new String("Continue without skipping"), new String("Don't load current image"), new String("Cancel remaining images") };
            return strs;
        }
        public int getInitialIndex()  { return 0; }
        public int getContinueIndex() { return 0; }
    }

    /**
     * Of these callbacks, the code here calls only orderChanged, through
     * notifyOrderChangedListeners.
     */
    public interface OrderListener {
        public void orderAdded(Order newOrder);
        public void orderChanged(Order updatedOrder);
    }

    /**
     * Each .XML file becomes an ImageData that goes through addImage, so it joins list, hTable,
     * All Images, Ungrouped and the default ranked groups. Trashed images also go to the trash
     * group without album or order checks. One unreadable file aborts the whole open by
     * rethrowing, unlike openProjectImagesOld, which skips bad entries.
     */
    private void openProjectImages(JProgressBar progBar, Frame parent) throws Exception {
        FileFilter xmlFilter = FileUtils.getFileFilter(".XML");
        File [] fList = SystemPreferences.getImageDataDir(projectDirectory).listFiles(xmlFilter);
        int intImagesLoaded = 0;
        boolean bShowProg = (progBar != null);
        if(bShowProg){
            progBar.setMaximum(fList.length);
            progBar.setString("Loading Images...");
        }
        for(int ct = 0; ct < fList.length; ct++) {
            try {
                ImageData iData = new ImageData(XmlUtils.getDocument(fList[ct]).getDocumentElement(), this);
                addImage(iData);
                if(iData.isTrash()) {
                    trashGroup.addImageNoAlbumOrOrderChecks(iData);
                }
                intImagesLoaded++;
                if(bShowProg)
                    progBar.setValue(intImagesLoaded);
            }
            catch(IOException e) {
                System.err.println("MALFORMED IMAGE DATA XML FILE! COULDN'T LOAD FILE: " + fList[ct].getName() );
                e.printStackTrace();
                throw e;
            }
            catch(ParserConfigurationException e) {
                System.err.println("MALFORMED IMAGE DATA XML FILE! COULDN'T LOAD FILE: " + fList[ct].getName() );
                e.printStackTrace();
                throw e;
            }
            catch(SAXException e) {
                System.err.println("MALFORMED IMAGE DATA XML FILE! COULDN'T LOAD FILE: " + fList[ct].getName() );
                e.printStackTrace();
                throw e;
            }
        }
    }

    /**
     * Fills only list and hTable. It skips groups, default ranked groups and the importer. ct
     * advances only after a successful load, and a failure rethrows, so the loop cannot repeat a
     * file.
     */
    private void openProjectImagesMinimalData() throws Exception {
        FileFilter xmlFilter = FileUtils.getFileFilter(".XML");
        File [] fList = SystemPreferences.getImageDataDir(projectDirectory).listFiles(xmlFilter);
        int intImagesLoaded = 0;
        for(int ct = 0; ct < fList.length; ) {
            try {
                ImageData iData = new ImageData(XmlUtils.getDocument(fList[ct]).getDocumentElement(), this);
                list.add(iData);
                // An ID of "-1" means the image has no ID, so it is keyed by name. addImage,
                // removeImage and getImageData follow the same rule.
                if((iData.getID()).equals("-1"))
                    hTable.put(iData.getName(), iData);
                else
                    hTable.put(iData.getID(), iData);
                intImagesLoaded++;
                ct++;
            }
            catch(IOException e) {
                System.err.println("MALFORMED IMAGE DATA XML FILE! COULDN'T LOAD FILE: " + fList[ct].getName() );
                e.printStackTrace();
                throw e;
            }
            catch(ParserConfigurationException e) {
                System.err.println("MALFORMED IMAGE DATA XML FILE! COULDN'T LOAD FILE: " + fList[ct].getName() );
                e.printStackTrace();
                throw e;
            }
            catch(SAXException e) {
                System.err.println("MALFORMED IMAGE DATA XML FILE! COULDN'T LOAD FILE: " + fList[ct].getName() );
                e.printStackTrace();
                throw e;
            }
        }
    }



    /*
       Loads the packages of the project's lab.
       @param suppressDialogs - when true, no dialogs are shown to the user.
    */
    public void loadPackages(boolean suppressDialogs) throws Exception
    {
        // Rebuilds the package list from the shared package directory. Only files whose lab-id
        // matches the current lab are kept, and packages already present by equals are skipped. A
        // SAXParseException asks whether to delete the bad file. Any other exception propagates to
        // the caller and fails the load.
        clearPackages();
        File[] files = Package.getPackageDirectory().listFiles();
        for(int i=0; i < files.length; i++){
            try {
                Document doc = XmlUtils.getDocument(files[i]);
                // This expects a lab-id element with a text child. If it is absent, the resulting
                // NullPointerException is not caught here.
                String labid = doc.getElementsByTagName("lab-id").item(0).getFirstChild().getNodeValue();
                LabPrintLab curLab = getLab();
                if (curLab.getLabID().equals(labid)) {
                    Package pack = Package.loadPackage(doc, curLab);
                    if(!getPackages().contains(pack)){
                        addPackage(pack);
                        curLab.addPackageToSizeList(pack);
                    }
                }
            } catch (SAXParseException spe) {
                spe.printStackTrace();
                boolean deletePackage = false;
                if (! suppressDialogs){
                    String msg = "<html>"+ImageMain.PROGRAM_NAME+" has detected a missing or corrupt package<br>"
                        +"that is associated with an order in this project. In order to open this project,<br>"
                        +"you must delete this package, which will remove all orders for this product. To do this,<br>"
                        +"please press the 'Delete Package' button below.";
                    String[] options = {"Cancel","Delete Package"};

                    int n = JOptionPane.showOptionDialog(ImageMain.mainImageMain,msg,
                                                         "Remove Package?", JOptionPane.OK_CANCEL_OPTION,
                                                         JOptionPane.WARNING_MESSAGE,null,options,options[0]);

                    // Index 1 is "Delete Package". Cancel returns 0 and closing the dialog returns
                    // -1, and both keep the file and fail the load.
                    deletePackage = n==1;
                }
                // With dialogs suppressed, deletePackage stays false, so any corrupt package file
                // fails the load.
                if (! deletePackage){
                    // The rethrown exception keeps the original as its cause and copies its stack
                    // trace.
                    SAXParseException spe2 = new SAXParseException(spe.toString(), spe.getPublicId(), spe.getSystemId(), spe.getLineNumber(),spe.getColumnNumber(), spe);
                    spe2.setStackTrace(spe.getStackTrace());
                    throw spe2;
                }
                // The file is deleted only with the user's consent, and the loop moves on to the
                // next package file.
                files[i].delete();
            }
        }
    }

    /**
     * For each image in All Images whose low-resolution proxy file is missing, the thread queues
     * the original for regeneration if it exists. Otherwise it collects the image as lost and
     * offers to locate it through attemptFindLostImages. Any located images are queued too. Work
     * starts only after all images are queued, with a progress bar shown.
     */
    private void checkForNonGeneratedProxys() {
        Thread t = new Thread(new Runnable() {
            public void run() {
                ArrayList lostImages = new ArrayList();
                Iterator itr = getList().iterator();
                while(itr.hasNext()) {
                    ImageData iData = (ImageData) (itr.next());
                    if(!iData.getLowResImageFile().exists()) {
                        if(!iData.getOriginalFile().exists())
                            lostImages.add(iData);
                        else {
                            if(pIImporter == null) {
                                pIImporter = new PassiveImageImporter(ImageProject.this);
                                pIImporter.start();
                                // The importer is suspended right after it starts, so nothing is
                                // processed until the scan has queued everything. resumeImport
                                // below releases it.
                                pIImporter.suspendImport();
                            }
                            pIImporter.add(iData, iData.getOriginalFile());
                        }
                    }
                }
                if(lostImages.size() != 0) {
                    ArrayList list = attemptFindLostImages(null, true, lostImages);
                    if(list != null && list.size() >0) {
                        Iterator itr2 = list.iterator();
                        while(itr2.hasNext()) {
                            ImageData iData = (ImageData) (itr2.next());
                            if(pIImporter == null) {
                                pIImporter = new PassiveImageImporter(ImageProject.this);
                                pIImporter.start();
                                pIImporter.suspendImport();
                            }
                            pIImporter.add(iData, iData.getOriginalFile());
                        }
                    }
                }
                if(pIImporter != null && !pIImporter.isEmpty()) {
                    pIImporter.showProgressBar();
                    pIImporter.resumeImport();
                }
            }
        });
        t.start();
    }
    /**
     * Handles pre-1.3 projects. The proxy is looked up by name and then by ID. If neither is
     * found, the stored original or the same file name in the user's last search directory is
     * queued for regeneration. Otherwise the user is asked to locate the file unless they
     * cancelled all remaining images. Each resulting ImageData gets the stored original path,
     * writes its own data file and is added. An IOException skips only that image.
     */
    private void openProjectImagesOld(NodeList nList, JProgressBar progBar, Frame parent, boolean suppressDialogs) {
        int intImagesLoaded = 0;
        boolean bShowProg = (progBar != null);
        if(bShowProg){
            progBar.setMaximum(nList.getLength());
            progBar.setString("Loading Images...");
        }
        LocateImage locateImage = null;
        // Holds the choice from the last LocateImage dialog, and it persists across images. After
        // CANCEL_ALL no more dialogs are shown.
        int cancel = LocateImageText.CANCEL_NONE;
        // The directory the user last searched. Later missing originals are tried there by file
        // name, so one choice can resolve several images.
        File lookHere = null;
        ArrayList lostImages = new ArrayList();
        for(int ct = 0; ct < nList.getLength(); ct++) {
            try {
                Node node = nList.item(ct);
                if(node instanceof Element) {
                    Element elem = (Element) node;

                    String strName = XmlUtils.getNodeValue(elem, IMAGE_NAME);
                    String id = XmlUtils.getNodeValue(elem, "image-id");
                    String strOriginalFile = XmlUtils.getNodeValue(elem, IMAGE_ORIGINAL_FILE);
                    boolean trash = "true".equalsIgnoreCase(elem.getAttribute(TRASH_TAG));
                    String time = XmlUtils.getNodeValue(elem, IMAGE_IMPORT_INSTANCE_ID);
                    // An entry without an import ID gets 0.
                    long importID = (time == null ? 0 : Long.parseLong(time));

                    ImageData iData = null;
                    // The proxy file may be named after the image name or after its ID. Both are
                    // tried before the original is searched for.
                    if (new File(SystemPreferences.getLowResDir(projectDirectory), strName).exists())
                        iData = new ImageData(projectDirectory, strName, importID, this);
                    else if (new File(SystemPreferences.getLowResDir(projectDirectory), id).exists()){
                        iData = new ImageData(projectDirectory, strName, importID, node, this);
                    } else if (! suppressDialogs){
                        File orig = new File(strOriginalFile);
                        if(!orig.exists() && lookHere != null) {
                            orig = new File(lookHere, orig.getName());
                        }
                        if(cancel != LocateImageText.CANCEL_ALL) {
                            // Reads the thumbnail from the project's "thumbs" directory so the
                            // dialog can show which image is missing.
                            BufferedImage bi = ImageUtils.getImage(new File(new File(projectDirectory, "thumbs"), strName));
                            locateImage = new LocateImage(parent, orig, bi, new LocateImageText());
                        }
                        // When the original was found, directly or in lookHere, it is queued for
                        // proxy regeneration without asking the user.
                        if (orig.exists()) {

                            iData = new ImageData(projectDirectory, strName, importID, strName, node, this);
                            if(pIImporter == null) {
                                pIImporter = new PassiveImageImporter(this);
                                pIImporter.start();
                                pIImporter.suspendImport();
                            }
                            pIImporter.add(iData, orig);
                        } else if(cancel != LocateImageText.CANCEL_ALL) { // Ask the user to locate the original unless the remaining images were cancelled.
                            System.err.println("MISSING FILE: " + strOriginalFile + "\n" + "CAN'T FIND ORIGINAL FILE TO ADD TO IMPORT QUEUE");
                            try {
                                // invokeAndWait runs the dialog on the Swing event thread and
                                // blocks loading until the user answers. If it is interrupted or
                                // fails, cancel keeps its previous value.
                                SwingUtilities.invokeAndWait(locateImage);
                                cancel = locateImage.getStatus();
                                if(locateImage.getSearchDirectory() != null)
                                    lookHere = locateImage.getSearchDirectory();
                            }
                            catch(InterruptedException e) {}
                            catch(InvocationTargetException e) {}
                            File origFile = locateImage.getOriginalFile();
                            // CANCEL_NONE means "Continue without skipping". Only then is a located
                            // file used.
                            if(cancel == LocateImageText.CANCEL_NONE && origFile != null && origFile.exists()){
                                orig = origFile;
                                iData = new ImageData(projectDirectory, strName, importID, strName, node, this);
                                if(pIImporter == null) {
                                    pIImporter = new PassiveImageImporter(this);
                                    pIImporter.start();
                                    pIImporter.suspendImport();
                                }
                                pIImporter.add(iData, orig);
                            }
                            else {
                                // Skipped or unresolved images still get an ImageData, so they
                                // remain in the project with thumbnails, and they are collected in
                                // lostImages.
                                iData = new ImageData(projectDirectory, strName, importID, strName, node, this);
                                lostImages.add(iData);
                            }
                        }
                        else {
                            iData = new ImageData(projectDirectory, strName, importID, strName, node, this);
                            lostImages.add(iData);
                        }
                    } else {
                        // With dialogs suppressed, the image is built without searching for the
                        // original and nothing is queued.
                        iData = new ImageData(projectDirectory, strName, importID, strName, node, this);
                    }

                    // The path stored in the project file is recorded here in every branch.
                    iData.setOriginalImage(new File(strOriginalFile));
                    iData.saveData();
                    addImage(iData);
                    if(trash) {
                        trashGroup.addImageNoAlbumOrOrderChecks(iData);
                    }
                    intImagesLoaded++;
                    if(bShowProg)
                        progBar.setValue(intImagesLoaded);
                }
            }
            catch(IOException e) {
                e.printStackTrace();
            }
        }
        // Work queued during the loop starts only after all entries are processed.
        if(pIImporter != null && !pIImporter.isEmpty()) {
            pIImporter.showProgressBar();
            pIImporter.resumeImport();
        }
    }
    /**
     * Marks each saved composite returned by CompositeUtils as a composite image and skips null
     * entries. The constructor calls this after images and groups are loaded.
     */
    private void loadComposites() throws Exception {
        ArrayList list = CompositeUtils.getSavedCompositeImageDatas(this);
        Iterator itr = list.iterator();
        while(itr.hasNext()) {
            ImageData iData = (ImageData)itr.next();
            if(iData != null)
                iData.setIsCompositeImage(true);
        }
    }


    /**
     * Returns null when there is nothing to find or the user declines. Otherwise it returns the
     * images whose originals are now found, each updated and saved to its data file. Each
     * still-missing image gets a LocateImage dialog. CANCEL_ALL stops the walk and returns the
     * images found so far.
     */
    public ArrayList attemptFindLostImages(Window parent, boolean center, ArrayList lostImages) {
        if(lostImages == null || lostImages.isEmpty())
            return null;

        parent = (parent == null ? ImageMain.mainImageMain : parent);
        String msg = "This project still contains one or more\n" +
        "images who's originals cannot be found.\n" +
        "Would you like to look for these\n" +
        "originals now?";
        // OK_OPTION has the same value as YES_OPTION, so only "Yes" goes on. No, Cancel and
        // closing return null.
        int opt = JOptionPane.showConfirmDialog(parent, msg);
        if(opt != JOptionPane.OK_OPTION)
            return null;

        File lookHere = null;
        ArrayList list = new ArrayList();
        Iterator itr = lostImages.iterator();
        while(itr.hasNext()) {
            ImageData iData = (ImageData) itr.next();
            File orig = iData.getOriginalFile();
            // The file name is first retried in the directory the user last searched, before any
            // dialog opens.
            if(!orig.exists() && lookHere != null) {
                orig = new File(lookHere, orig.getName());
            }
            if(orig == null || !orig.exists()) {
                LocateImage locateImage = new LocateImage(parent, orig, iData, new LocateImageText(), false);
                locateImage.runNow(parent);
                // When the user cancels all, later images are not processed and the list returned
                // holds only the images resolved so far.
                if(locateImage.getStatus() == LocateImageText.CANCEL_ALL)
                    break;
                if(locateImage.getSearchDirectory() != null)
                    lookHere = locateImage.getSearchDirectory();
                File origFile = locateImage.getOriginalFile();
                if(origFile != null && origFile.exists()) {
                    iData.setOriginalImage(origFile);
                    iData.saveData();
                    list.add(iData);
                }
            }
            else {
                // The original was already reachable, perhaps through lookHere, so the image is
                // recorded and counted as found without a dialog.
                list.add(iData);
                iData.setOriginalImage(orig);
                iData.saveData();
            }
        }
        return list;
    }

    /**
     * openAttribute returns null for a missing or unreadable element. Version, CIS flag and
     * check-resolution keep their defaults when their elements are absent, so a file without a
     * version tag loads as 1.0 through the old loader. The two order counts are required:
     * Integer.parseInt(null) throws, which fails the open.
     */
    private void openProjectAttributes(Document doc) {
        strProjectName = openAttribute(doc, PROJECT_NAME);
        strProjectID = openAttribute(doc, PROJECT_ID);
        strLabID = openAttribute(doc, LAB_ID);
        String version = openAttribute(doc, PROJECT_FILE_VERSION_TAG);
        if(version != null && !"".equals(version)) {
            try {
                projectFileVersion = Double.parseDouble(version);
            }
            catch(Exception e) {e.printStackTrace(); }
        }
        String cis = openAttribute(doc, PROJECT_IS_CIS);
        if(cis != null && cis.equalsIgnoreCase("TRUE"))
            bIsCIS = true;
        // These counts decide which order files loadOrders reads. For example, 3 orders with
        // current order 2 read order1.xml to order3.xml and select the second one.
        intNumberOfOrders = Integer.parseInt(openAttribute(doc, NUMBER_OF_ORDERS));
        intCurrentOrder = Integer.parseInt(openAttribute(doc, CURRENT_ORDER_NUMBER));
        String strCheckRes = openAttribute(doc, CHECK_RESOLUTION);
        if(strCheckRes != null && !"".equals(strCheckRes) ) {
            bCheckRes = Boolean.valueOf(strCheckRes).booleanValue();
        }
        // Preferences are created only after the name and ID are read, since ProjectPreferences
        // receives this project.
        projPrefs = new ProjectPreferences(this);
        setCurrentImageGroup(getAllGroup());
    }

    /**
     * Resolution checks apply only when both the project flag and the system-wide preference are
     * on.
     */
    public boolean checkRes() {
        if(bCheckRes && SystemPreferences.getCheckRes())
            return true;
        return false;
    }

    /**
     * Any parse or lookup error is logged and returns null, which callers treat as an absent
     * attribute.
     */
    private static String openAttribute(Document doc, String strName) {
        String val = null;
        try {
            val = XmlUtils.getNodeValue(doc, strName);
        }
        catch(Exception e) { System.err.println( " THERE WAS AN ERROR OPENING THE ATTRS OF THE PROJECT IN IMAGEPROJECT.java " + e); }
        return val;
    }


    /**
     * New projects are stamped with this value. It equals PROJECT_FILE_STRUCTURE_CHANGE, so they
     * use the per-image file layout.
     */
    public static double PROJECT_FILE_VERSION = 1.3;

    public static final double CIS_PROJECT_FILE_VERSION = 1.1;

    /**
     * Files without a version tag keep 1.0, which is below the structure-change version.
     */
    private double projectFileVersion = 1.0;

    private String strProjectName = null;

    private String strProjectID = null;

    private boolean bIsCIS = false;

    private ProjectPreferences projPrefs = null;

    private File projectDirectory = null;

    private boolean bSwapCISLabServices = false;

    /**
     * If no ID is present, one is created from the current time and a save is started. The
     * isProjectSaving check matters because toXmlOnly calls this during a save. Calling
     * saveProject there would wait for the save that is itself running.
     */
    public String getProjectID() {
        if(strProjectID == null) {
            strProjectID = String.valueOf(System.currentTimeMillis());
            if(!isProjectSaving())
                saveProject();
        }
        return strProjectID;
    }

    public File getProjectDir() {
        return projectDirectory;
    }

    /**
     * Created on demand with mkdir, which makes only the last level, so the project directory must
     * already exist.
     */
    public File getProjectTemplatePath() {
        File templateLayoutPath = new File(projectDirectory, "templates");
        if(!templateLayoutPath.exists())
            templateLayoutPath.mkdir();
        return templateLayoutPath;
    }

    /**
     * Created on demand like the template directory.
     */
    public File getProjectLayoutPath() {
        File projectLayoutPath = new File(projectDirectory, "layouts");
        if(!projectLayoutPath.exists())
            projectLayoutPath.mkdir();
        return projectLayoutPath;
    }
    
    public File[] getProjectLayouts() {
        return getProjectLayoutPath().listFiles();
    }

    public double getProjectFileVersion() {
        return projectFileVersion;
    }

    public boolean getWasCreatedWithCIS() {
        return bIsCIS;
    }
    /**
     *  Sets the name attribute of the ImageProject object
     *
     * @param  strName  The new name value
     */
    public void setName(String strName) {
        strProjectName = strName;
    }

    public String getProjectName() {
        return strProjectName;
    }

    public String toString() {
        return strProjectName;
    }

    // ****************************************************************
    // ****************************************************************
    // **                     IMAGES METHODS                         **
    // ****************************************************************
    // ****************************************************************

    private boolean bImportingImages = false;

    /**
     * Maps an image ID, or the name of an image whose ID is "-1", to its ImageData. A second image
     * with the same key replaces the first.
     */
    private Hashtable hTable = new Hashtable();

    /**
     * Images in the order they were added to the project. getList returns the All Images group's
     * list instead, not this one.
     */
    private ArrayList list = new ArrayList();

    /**
     * Created on first need by the import, proxy-check and loading paths, and cleared by
     * terminateImport. The background proxy threads read and set this same field.
     */
    private PassiveImageImporter pIImporter = null;

    /**
     * Registers the image in list, hTable, All Images and Ungrouped, and in every default ranked
     * group, writing that group's file each time. getImageImporter makes sure an importer exists
     * before it is marked as having loaded a first image. Duplicates are not checked: list gets a
     * second entry and the hTable key is overwritten.
     */
    public void addImage(ImageData iData) {
        list.add(iData);

        if((iData.getID()).equals("-1"))
            hTable.put(iData.getName(), iData);
        else
            hTable.put(iData.getID(), iData);

        getAllGroup().addImage(iData);
        unGrouped.addImage(iData);
        getImageImporter().setFirstImageLoaded();
        // add the image to every default ranked group
        Iterator iter = rankedGroupList.iterator();
        while(iter.hasNext()){
            RankedImageGroup rig = (RankedImageGroup)iter.next();
            if(rig.isDefault()) {
                rig.addImage(iData);
                saveGroup(rig);
            }
        }
    }

    /**
     * Same as addImage(ImageData), but bNotify is passed to the groups so bulk imports can hold
     * back per-image listener events. completeImport later fires one notification per group.
     */
    public void addImage(ImageData iData, boolean bNotify) {
        list.add(iData);

        if((iData.getID()).equals("-1"))
            hTable.put(iData.getName(), iData);
        else
            hTable.put(iData.getID(), iData);

        getAllGroup().addImage(iData, bNotify);
        unGrouped.addImage(iData, bNotify);
        getImageImporter().setFirstImageLoaded();
        // add the image to every default ranked group
        Iterator iter = rankedGroupList.iterator();
        while(iter.hasNext()){
            RankedImageGroup rig = (RankedImageGroup)iter.next();
            if(rig.isDefault()) {
                rig.addImage(iData, bNotify);
                saveGroup(rig);
            }
        }
    }


    // remove Image From project
    public void removeImage(ImageData iData) {
        // Only list and hTable are changed. Group membership, including All Images, must be
        // updated separately.
        synchronized(this) {
            list.remove(iData);
            hTable.remove("-1".equals(iData.getID()) ? iData.getName() : iData.getID());
        }
    }

    public void importImage(File file, long importID) throws IOException ,OutOfMemoryError {
        importImage(file, file.getName(), importID);
    }

    /**
     * Once an imported image asks for a rotation message, this stays true until a caller resets
     * it.
     */
    public boolean showRotMessage = false;

    public ImageData importImage(File file, String strNewName, long importID) throws IOException,OutOfMemoryError {
        return importImage(file, strNewName, importID, false);
    }

    /**
     * Builds the ImageData in the project directory under strNewName and hands the source file to
     * the importer. A newly created importer is not suspended, so work starts at once. Composites
     * skip the queue through byPassImporterload. Both OutOfMemoryError and NullPointerException
     * come out as OutOfMemoryError, so callers handle a single error type.
     */
    public ImageData importImage(File file, String strNewName, long importID, boolean isComposite) throws IOException,OutOfMemoryError {
        ImageData iData = null;
        try{
            iData = new ImageData(projectDirectory, strNewName, file, importID, this);
            showRotMessage = (showRotMessage || iData.showRotMessage);
            if(pIImporter == null){
                pIImporter = new PassiveImageImporter(this);
                pIImporter.start();
            }
            if(isComposite)
                pIImporter.byPassImporterload(iData, file);
            else
                pIImporter.add(iData, file);
        }
        catch(OutOfMemoryError ome){
            iData = null;
            System.err.println (" OUT OF MEMORY IMPORTING IMAGE IN IMAGE PROJECT " + ome);
            throw new OutOfMemoryError(ome.toString() );
        }
        catch(NullPointerException npe){
            iData = null;
            System.err.println(" OUT OF MEMEORY Resulting in images being null "+ npe);

            npe.printStackTrace();
            throw new OutOfMemoryError(npe.toString() );
        }

        // While the flag is set, the trash-group listener installed in loadGroups does not start a
        // project save.
        bImportingImages = true;
        // Listeners are not notified here. completeImport reorders and notifies once the batch is
        // done.
        addImage(iData, false);

        bImportingImages = false;
        return iData;
    }

    /**
     * Returns true only when an importer exists and its load returns 0. Without an importer the
     * result is false.
     */
    public boolean loadImageNow(ImageData iData) {
        boolean toReturn = false;
        if(pIImporter != null)
            toReturn = pIImporter.load(iData) == 0;
        return toReturn;
    }

    public void showPassiveImporter() {
        if(pIImporter != null)
            pIImporter.showProgressBar();
    }

    /**
     * The importer is stopped and dropped. The next caller that needs one builds a new one.
     */
    public void terminateImport() {
        if(pIImporter != null) {
            pIImporter.terminate();
            pIImporter = null;
        }
    }

    public void attemptResumeImport(ImageProjectImport jd) {
        if(pIImporter != null)
            pIImporter.attemptResumeImport(jd);
    }
    /**
     * Unlike the proxy-check paths, an importer created here is started but not suspended.
     */
    public PassiveImageImporter getImageImporter() {
        if(pIImporter == null){
            pIImporter = new PassiveImageImporter(this);
            pIImporter.start();
        }
        return pIImporter;
    }

    /**
     * Sorts the batch by the sort preferences, then moves those images to the end of Ungrouped and
     * All Images in that order. Entries no longer in Ungrouped are removed from the caller's list
     * and are not added. For example, [c, a, b] sorts to [a, b, c]; if b was grouped meanwhile, a
     * then c are appended.
     */
    public void completeImport(final ArrayList imgLst) {
        Collections.sort(imgLst, new ImageGroup.CompareImages(SystemPreferences.getSortByType(), SystemPreferences.getSortByOrder()));
        ImageData id = null;
        // Walks backwards so removing index x does not shift entries that have not been visited
        // yet.
        for(int x = imgLst.size() - 1; x >= 0; x--) {
            id = (ImageData)imgLst.get(x);
                if(id == null || unGrouped.contains(id)) { /* it's there, remove it and re-add it in order */
                    unGrouped.remove(id, false);
                    getAllGroup().remove(id, false);
                }
                else { /* it's not there, don't add it */
                    imgLst.remove(x);
                }
        }
        for(int x = 0; x < imgLst.size(); x++) {
                unGrouped.addImage((ImageData)imgLst.get(x), false);
                getAllGroup().addImage((ImageData)imgLst.get(x), false);
        }
        // Each group fires one notification for the whole batch, since all adds and removes above
        // were silent.
        getAllGroup().notifyListeners();
        unGrouped.notifyListeners();
    }

    /**
     * Works like the missing-proxy scan, but rebuilds proxies for exactly the given images,
     * whether or not a proxy file exists. Images with no reachable original go through
     * attemptFindLostImages, and queued work starts after everything is added.
     */
    public void updateProxyImages(final ArrayList updateImages) {
        Thread t = new Thread(new Runnable() {
            public void run() {
                ArrayList lostImages = new ArrayList();
                Iterator itr = updateImages.iterator();
                while(itr.hasNext()) {
                    ImageData iData = (ImageData) (itr.next());
                    if(!iData.getOriginalFile().exists())
                        lostImages.add(iData);
                    else {
                        if(pIImporter == null) {
                            pIImporter = new PassiveImageImporter(ImageProject.this);
                            pIImporter.start();
                            pIImporter.suspendImport();
                        }
                        pIImporter.add(iData, iData.getOriginalFile());
                    }
                }
                if(lostImages.size() != 0) {
                    ArrayList list = attemptFindLostImages(null, true, lostImages);
                    if(list != null && list.size() >0) {
                        Iterator itr2 = list.iterator();
                        while(itr2.hasNext()) {
                            ImageData iData = (ImageData) (itr2.next());
                            if(pIImporter == null) {
                                pIImporter = new PassiveImageImporter(ImageProject.this);
                                pIImporter.start();
                                pIImporter.suspendImport();
                            }
                            pIImporter.add(iData, iData.getOriginalFile());
                        }
                    }
                }
                if(pIImporter != null && !pIImporter.isEmpty()) {
                    pIImporter.showProgressBar();
                    pIImporter.resumeImport();
                }
            }
        });
        t.start();
    }

    public ProjectPreferences getProjectPreferences() {
        return projPrefs;
    }

    /**
     * This is the live key set of hTable: IDs, plus names for images without an ID. It changes as
     * images are added or removed.
     */
    public Set getAllImageNames() {
        return hTable.keySet();
    }

    /**
     * A null id returns null instead of being passed to Hashtable.get, which does not accept null
     * keys.
     */
    public ImageData getImageData(String id) {
        ImageData result = null;
        if(id != null)
            result = (ImageData)hTable.get(id);
        return result;
    }

    // ****************************************************************
    // ****************************************************************
    // **                     ORDER METHODS                          **
    // ****************************************************************
    // ****************************************************************
    private ArrayList lstImportInstances = new ArrayList();

    public void addImportInstance(ImportInstance iInstance) {
        lstImportInstances.add(iInstance);
    }

    public ArrayList getImportInstances() {
        return lstImportInstances;
    }

    /**
     * Appends the import-instance elements of the project document to the list without clearing it
     * first.
     */
    public void loadImportInstances(Document doc) {
        NodeList nList = doc.getElementsByTagName("import-instance");
        for(int ct = 0; ct < nList.getLength(); ct++) {
            Node node = nList.item(ct);
            if(node instanceof Element) {
                Element elem = (Element)node;
                lstImportInstances.add(new ImportInstance(elem));
            }
        }
    }
    /**
     * The order currently shown. It is normally the entry at position intCurrentOrder - 1 in
     * lstOrders.
     */
    private Order iOrder = null;
    private ArrayList lstOrders = new ArrayList();
    /**
     * Both the count of orders and the highest order file number. addOrder increments it before
     * building the new order, so the new number equals the new count.
     */
    private int intNumberOfOrders = 0;
    /**
     * A 1-based number that serves both as a position in lstOrders and as the N in orderN.xml.
     */
    private int intCurrentOrder = 0;
    /**
     * True while order files are read. During that time orderChanged neither notifies nor writes.
     */
    private boolean loadingOrders = false;


    /*
       Loads the orders that are associated with a project.  The
       orders are held in a list, but the ImageProject also references the current order (designated by intCurrentOrder variable)
       with the iOrder variable.
     */
    private void loadOrders() throws Exception {
        // Reads order1.xml to orderN.xml in sequence, where N is intNumberOfOrders. Any failure
        // aborts with a message-bearing exception. Orders removed while loading are listed in one
        // scrollable warning. With at least one order, the current order is taken from
        // intCurrentOrder. With none, Order1 is created and made current.
        loadingOrders = true;
        List removedOrders = new ArrayList();
        // ct advances only after a successful load, and a failure throws, so the loop ends either
        // way.
        for(int ct = 1; ct <= intNumberOfOrders; ) {
            try {
                Order order = new Order(getOrderFile(ct),  this);
                lstOrders.add(order);
                removedOrders.addAll(order.getRemovedOrders());
                ct++;
            }
            catch(Exception excep) {
                System.err.println(" THERE WAS AN ERROR LOADING THE ORDER FILE " + excep);
                excep.printStackTrace();
                Exception e =new Exception("There was an error loading your order: \n" + excep.getMessage());
                excep.printStackTrace();
                throw e;
            }
        }
        loadingOrders = false;
        if(removedOrders.size() > 0) {
            StringBuffer message = new StringBuffer();
            message.append("<html>One or more orders in your project could not be loaded properly<br>");
            message.append("and had to be removed from your project. A possible cause of this is<br>");
            message.append("that the size you ordered is no longer available through your lab.<br>");
            message.append("The affected orders are:<br><br>");
            Iterator iter = removedOrders.iterator();
            while (iter.hasNext()) {
                message.append(iter.next());
                message.append("<br>");
            }

            // One column that fills the width, with a preferred-height row for the label. The
            // scroll pane is fixed at 125 pixels tall, so a long list scrolls instead of growing
            // the dialog.
            double[][] size ={{TableLayout.FILL}, {TableLayout.PREFERRED, TableLayout.FILL}};
            JPanel labelPanel = new JPanel(new TableLayout(size));

            labelPanel.add(new JLabel(message.toString()), "0,0");
            JScrollPane scrollPane = new JScrollPane(labelPanel);
            scrollPane.setPreferredSize(new Dimension(scrollPane.getPreferredSize().width, 125));
            scrollPane.setBorder(BorderFactory.createEmptyBorder());
            JOptionPane.showMessageDialog(ImageMain.mainImageMain,scrollPane,
                                          "Orders Removed",JOptionPane.WARNING_MESSAGE);

        }
        // For example, 3 loaded orders with intCurrentOrder 3 give index 2.
        if(lstOrders.size() > 0) {
            iOrder = (Order)lstOrders.get(intCurrentOrder - 1);
        } else {
            intCurrentOrder--;
            addOrder(true);
        }
    }


    /**
     * Default names follow the next number: with 2 orders the new one is "Order3".
     */
    public void addOrder( boolean openCreatedOrder) {
        addOrder("Order" + String.valueOf(intNumberOfOrders+1), openCreatedOrder);
    }

    /**
     * The count is raised first, so the new order's number, its file orderN.xml and its list
     * position all match. For example, after 2 orders the new one is number 3 and is written to
     * order3.xml. If it is opened, it becomes current.
     */
    public void addOrder(String strName, boolean openCreatedOrder) {
        intNumberOfOrders++;
        Order newOrder = new Order(intNumberOfOrders, strName, this);
        if(openCreatedOrder){
            intCurrentOrder = intNumberOfOrders;
            iOrder = newOrder;
        }
        Document doc = null;
        try {
            doc = newOrder.toXml(this);
        }
        catch(Exception e){
            JOptionPane.showMessageDialog(null, "<html>There was an error saving the newly created order. " +
                                          "<p>Please report this following error to Acme Imaging ASAP: " +
                                          "<p><p>" + e);
        }
        saveOrder(doc, getOrderFile(intNumberOfOrders));
        lstOrders.add(newOrder);

    }

    /**
     * The order is built by the caller. saveOrder(doc) writes to the current order's file, so when
     * the order is not opened, intCurrentOrder is pointed at the new number for the write and then
     * restored. The current selection does not change. Returns the order file written.
     */
    public File addOrder(Order newOrder, boolean openCreatedOrderInGUI) {
        File newOrderFile = null;
        intNumberOfOrders++;

        Document doc = null;
        if(openCreatedOrderInGUI) {
            intCurrentOrder = intNumberOfOrders;
            iOrder = newOrder;
            try {
                doc = iOrder.toXml(this);
            }
            catch(Exception e){
                JOptionPane.showMessageDialog(null, "<html>There was an error saving the newly created order. " +
                                              "<p>Please report this following error to Acme Imaging ASAP: " +
                                              "<p><p>" + e);
            }
            newOrderFile = saveOrder(doc);
            lstOrders.add(iOrder);
        }
        else {
            int savedCurrentOrderNumber = intCurrentOrder;
            intCurrentOrder = intNumberOfOrders;
            try {
                doc = newOrder.toXml(this);
            }
            catch(Exception e){
                e.printStackTrace();
            }
            newOrderFile = saveOrder(doc);
            lstOrders.add(newOrder);
            intCurrentOrder = savedCurrentOrderNumber;

        }
        return newOrderFile;
    }

    public Order getOrder() {
        return iOrder;
    }

    /**
     * Returns the first order whose name matches ignoring case, or null. If no order is current
     * yet, orders are loaded first.
     */
    public Order getOrder(String orderName) throws Exception {
        if(orderName == null)
            return null;
        if(iOrder == null)
            loadOrders();
        if(lstOrders == null)
            return null;
        Iterator itr = lstOrders.iterator();
        while(itr.hasNext()) {
            Order order = (Order) (itr.next());
            if(order.getName().equalsIgnoreCase(orderName))
                return order;
        }
        return null;
    }

    /**
     *  Sets the current order
     *
     * @param  o  The new current order
     * @return    true if the object was an order
     */
    public boolean setCurrentOrder(Object o) {
        // Sets the current order and stores its 1-based list position, for example 3 for the third
        // order, then notifies order listeners. Any other object is ignored and the result is
        // false.
        synchronized(lstOrders) {
            boolean bRet = false;
            if(o instanceof Order) {
                iOrder = (Order)o;
                intCurrentOrder = lstOrders.indexOf(iOrder)+1;
                notifyOrderChangedListeners();
                bRet = true;
            }
            return bRet;
        }
    }

    /**
     * The order is written to its own order file, not the current one. The parameter hides the
     * iOrder field.
     */
    public void orderChanged( Order iOrder) {
        if(loadingOrders)
            return;
        notifyOrderChangedListeners();
        try {
            saveOrder(iOrder.toXml(this), getOrderFile(iOrder.getOrderNumber()));
        }
        catch(Exception excep) {
            System.out.println("ERROR SAVING ORDER " + excep);
            excep.printStackTrace();
        }
    }

    /**
     * The file is orderN.xml in the project directory, for example order2.xml for order 2. When
     * the file does not exist yet, its parent directories are created so that a later write can
     * create it.
     */
    public File getOrderFile(int intOrder) {
        File file = new File(projectDirectory, "order" + String.valueOf(intOrder) + ".xml");
        if(!file.exists())
            file.getParentFile().mkdirs();
        return file;
    }

    /**
     * Writes to the current order's file. addOrder(Order, boolean) moves intCurrentOrder
     * temporarily to make this target the new order.
     */
    public File saveOrder(Document doc) {
        File retFile = getOrderFile(intCurrentOrder);
        saveOrder(doc, retFile);
        return retFile;
    }

    /**
     * Synchronized on the project, so order writes do not interleave with each other or with a
     * running project save. IO errors are only logged, and the stream is closed in all cases.
     */
    public synchronized void saveOrder(Document doc, File orderFile) {
        try{
            OutputStream fout = new FileOutputStream(orderFile);
            try {
                XmlQuickFix.saveDocument(doc, fout);
                fout.flush();
            } finally {
                fout.close();
            }
        }
        catch(IOException excep) {
            System.err.println( "COULD NOT SAVE THE ORDER FILE BECAUSE " + excep );
            excep.printStackTrace();
        }

    }

    public int getCurrentOrderNumber() {
        return intCurrentOrder;
    }

    public int getNumberOfOrders() {
        return intNumberOfOrders;
    }

    /**
     * Maps each order to the entries it holds for this image and crop set. Orders with no entries
     * are left out, and an empty map means none.
     */
    public HashMap getCropOrdersInAllOrders(ImageData iData, CropSet cSet) {
        HashMap hm = new HashMap();
        Iterator itr = lstOrders.iterator();
        while(itr.hasNext()) {
            Order tmpOrder = (Order) itr.next();
            ArrayList list = tmpOrder.getCropsOrders(iData, cSet);
            if(list.size() > 0)
                hm.put(tmpOrder, list);
        }
        return hm;
    }

    /**
     * ct runs from 1 with the list position, so order files are addressed as position plus one.
     * Only orders that actually changed are rewritten.
     */
    public void removeAllCropSetsOrders(ImageData iData, CropSet cSet) {
        int ct = 1;
        Iterator itr = lstOrders.iterator();
        while(itr.hasNext()) {
            Order tmpOrder = (Order) itr.next();
            if(tmpOrder.removeCropsOrders(iData, cSet)) {
                try {
                    saveOrder(tmpOrder.toXml(this), getOrderFile(ct));
                }
                catch(Exception e) {
                    System.err.println(" COULD NOT SAVE ORDER FILE WHEN REMOVING ALL CROP SET ORDERS BECAUSE " + e);
                }
            }
            ct++;
        }
    }

    public ArrayList getAllOrders() {
        return lstOrders;
    }



    /**
     * User-defined and album groups, sorted with RankedComparator. The built-in All Images,
     * Ungrouped, trash, ordered and composite groups are not stored here.
     */
    private ArrayList groupList = new ArrayList();

    private ArrayList packages = new ArrayList();

    private String lastAccessedGroup = null;


    private ArrayList listListeners = new ArrayList();

    /**
     * Ranked groups, kept apart from groupList and sorted the same way. addImage also adds each
     * new image to the ones marked default.
     */
    private ArrayList rankedGroupList = new ArrayList();

    /**
     * Built when the object is created. loadGroups adds the listener that saves the project on
     * trash changes.
     */
    private TrashGroup		trashGroup		 = new TrashGroup(this);

    /**
     * Both are built only in loadGroups, so they are null until groups have loaded.
     */
    private ImageGroup	orderedGroup		 = null;
    private ImageGroup	compositeImagesGroup	 = null;

    public ImageGroup getTrash() {
        return trashGroup;
    }

    private ImageGroup	allGroup	 = null;
    public ImageGroup getAllGroup() {
        return allGroup;
    }

    public ArrayList getPackages(){
        return packages;
    }

    public void clearPackages(){
        packages.clear();
    }

    /**
     * An equal package already in the list is replaced in place. For example, [A, B, C] with B2
     * equal to B becomes [A, B2, B, C] after the insert, then [A, B2, C] after the removal.
     */
    public void addPackage(Package p){
        if (!packages.contains(p))
            packages.add(p);
        else {
            int i = packages.indexOf(p);
            packages.add(i, p);
            packages.remove(i+1);
        }

    }

    /**
     * The loop does not stop early, so with duplicate IDs the last match is returned. Returns null
     * when nothing matches.
     */
    public Package getPackage(String id){
        Package retPack = null;
        for( int i = 0; i <  packages.size(); i++){
            Package p = (Package) packages.get(i);
            if (p.getID().equals(id))
                retPack = p;
        }
        return retPack;
    }

    /**
     * The list is stored as passed, so later additions and clears change the caller's list as
     * well.
     */
    public void setPackages(ArrayList packages){
        this.packages = packages;
    }

    /**
     * Listeners stay registered; there is no remove method.
     */
    public void addListener(ImageGroupListChanged iListener) {

        listListeners.add(iListener);
    }

    private ImageGroup	currentGroup	 = null;

    public void setCurrentImageGroup(ImageGroup iGroup) {
        currentGroup = iGroup;
    }

    public ImageGroup getCurrentImageGroup() {
        return currentGroup;
    }

    private UnGroupedImageGroup	 unGrouped	 = new UnGroupedImageGroup(this);
    public ImageGroup getUngroupedImageGroup() {
        return unGrouped;
    }

    public boolean addGroup(String strGroupName) {
        return addGroup(new ImageGroup(strGroupName, this));
    }

    public boolean addGroup(ImageGroup iGroup) {
        return addGroup(iGroup, true);
    }

    /**
     * Rejects groups already present by equals and groups whose toString is "All Images". An
     * accepted group gets a listener that saves its file and refreshes Ungrouped on every change.
     * The list is kept sorted. loadGroups passes save as false so files read from disk are not
     * rewritten.
     */
    public boolean addGroup(ImageGroup iGroup, boolean save) {
        if(!groupList.contains(iGroup) && (!iGroup.toString().equals("All Images"))) {
            iGroup.addListener(new ImageGroup.ImageGroupListener() {
                public void groupChanged(ImageGroup group) {
                    saveGroup(group);
                    groupUpdated();
                }
            });
            groupList.add(iGroup);
            Collections.sort(groupList, new RankedImageGroup.RankedComparator());
            if(save)
                saveGroup(iGroup);
            notifyListeners();
            return true;
        }
        return false;
    }
    public boolean addRankedGroup(RankedImageGroup iGroup) {
        return addRankedGroup(iGroup, true);
    }
    /**
     * The same rules as addGroup, applied to the ranked list.
     */
    public boolean addRankedGroup(RankedImageGroup iGroup, boolean save) {
        if(!rankedGroupList.contains(iGroup) && (!iGroup.toString().equals("All Images"))) {
            iGroup.addListener(new ImageGroup.ImageGroupListener() {
                public void groupChanged(ImageGroup group) {
                    saveGroup(group);
                    groupUpdated();
                }
            });
            rankedGroupList.add(iGroup);
            Collections.sort(rankedGroupList, new RankedImageGroup.RankedComparator());
            if(save)
                saveGroup(iGroup);
            notifyListeners();
            return true;
        }
        return false;
    }

    /**
     * Ungrouped depends on the membership of all other groups, so it is recomputed after any group
     * change.
     */
    public void groupUpdated() {
        unGrouped.updated();
    }

    /**
     * The file name is the group name with special characters removed by FileUtils.
     */
    private File getGroupFile(ImageGroup group) {
        return new File(getGroupDir(), FileUtils.removeSpecialCharacters(group.getGroupName()));
    }

    /**
     * Errors are only printed, so a failed write leaves the previous file in place.
     */
    private void saveGroup(ImageGroup group) {
        try {
            Document doc = group.toXml();
            OutputStream fout = new FileOutputStream(getGroupFile(group));
            try {
                XmlQuickFix.saveDocument(doc, fout);
                fout.flush();
            } finally {
                fout.close();
            }
        }
        catch(Exception excep) {
            excep.printStackTrace();
        }
    }

    /**
     * The group leaves groupList and listeners are told only if its file was deleted. Otherwise
     * the group stays and the result is false.
     */
    public boolean deleteGroup(ImageGroup group) {
        boolean delStatus = getGroupFile(group).delete();
        if(delStatus) {
            groupList.remove(group);
            notifyListeners();
        }
        return delStatus;
    }

    public Object[] getGroups() {
        return groupList.toArray();
    }

    /**
     * User groups in sorted order, followed by Ungrouped.
     */
    public Object[] getLightTableGroups(){
        ArrayList list = new ArrayList();
        Object[] objs = groupList.toArray();
        for(int ct = 0 ; ct < objs.length; ct++)
            list.add(objs[ct]);
        list.add(unGrouped);
        return list.toArray();
    }

    /**
     * Search order: user groups, then ranked groups, then the fixed built-in names. The comparison
     * is exact and case-sensitive. Returns null when nothing matches.
     */
    public ImageGroup getGroupObjectByName(String groupToFind) {
        Object objs[] = groupList.toArray();
        for(int ct = 0; ct < objs.length; ct++) {
            ImageGroup iGroup = (ImageGroup)objs[ct];
            if(groupToFind.equals(iGroup.getGroupName()))
                return iGroup;
        }
        objs = rankedGroupList.toArray();
        for(int ct = 0; ct < objs.length; ct++) {
            ImageGroup iGroup = (ImageGroup)objs[ct];
            if(groupToFind.equals(iGroup.getGroupName()))
                return iGroup;
        }
        // addGroup refuses groups whose toString is "All Images", so this name is expected to
        // reach the built-in group.
        if("All Images".equals(groupToFind)) {
            return getAllGroup();
        }
        if("Composite Images".equals(groupToFind)) {
            return getCompositeImagesGroup();
        }
        if("Trash".equals(groupToFind)) {
            return getTrash();
        }
        if("Ungrouped".equals(groupToFind)) {
            return getUngroupedImageGroup();
        }
        return null;
    }

    /**
     * The directory is created on every call, so callers can write to it without checking.
     */
    private File getGroupDir() {
        File file = new File(projectDirectory, "groups");
        file.mkdirs();
        return file;
    }

    private File getLastAccessedGroupFile() {
        return new File(getGroupDir(), "LastAccessedGroup");
    }

    /**
     * @return the last accessed group, read from the group
     * directory if not yet known; "Ungrouped" if none was saved.
     */
    public String getLastAccessedGroup() {
        // Reads the first line of the stored file once and caches it. A missing file or read error
        // gives "Ungrouped", which is cached but not written back.
        if(lastAccessedGroup == null) {
            try {
                final FileReader reader = new FileReader(getLastAccessedGroupFile());
                final BufferedReader br = new BufferedReader(reader);
                try {
                    lastAccessedGroup = br.readLine();
                } finally {
                    br.close();
                }
            }
            catch(IOException e) { /* ignored */ }
        }
        if(lastAccessedGroup == null) {
            lastAccessedGroup = "Ungrouped";
        }
        return lastAccessedGroup;
    }

    public void setLastAccessedGroup(String name) {
        // Only a non-null name that differs from the cached one is written. On a write error the
        // cache still holds the new name.
        if((name != null) && !name.equals(lastAccessedGroup)) {
            lastAccessedGroup = name;
            try {
                final FileWriter writer = new FileWriter(getLastAccessedGroupFile());
                final BufferedWriter br = new BufferedWriter(writer);
                br.write(name);
                br.flush();
                writer.flush();
                br.close();
                writer.close();
            }
            catch(IOException e) { /* ignored */ }
        }
    }

    public LPComboBox createGroupCombo(boolean showComposite, boolean showTrash) {
        return createGroupCombo(showComposite, showTrash, LPComboBox.DEFAULT_BACKGROUND_COLOR, LPComboBox.DEFAULT_FOREGROUND_COLOR);
    }

    public LPComboBox createGroupCombo(boolean showComposite, boolean showTrash, Color bgColor, Color fgColor) {
        LPComboBox combo = new LPComboBox();
        setGroupCombo(combo, showComposite, showTrash, bgColor, fgColor);
        return combo;
    }

    public void setGroupCombo(LPComboBox combo, boolean showComposite, boolean showTrash) {
        setGroupCombo(combo, showComposite, showTrash, LPComboBox.DEFAULT_BACKGROUND_COLOR, LPComboBox.DEFAULT_FOREGROUND_COLOR);
    }
    /**
     * Rebuilds the combo in a fixed order: All Images; ranked groups in projection mode; user
     * groups; Ungrouped; Composite Images if requested and not empty; Ordered Images; Trash if
     * requested. Separators appear only in projection mode, after each non-empty block. The
     * previous selection is kept when still present, otherwise index 0 is selected.
     */
    public void setGroupCombo(LPComboBox combo, boolean showComposite, boolean showTrash, Color bgColor, Color fgColor) {
        ImageGroup selected = (ImageGroup)combo.getSelectedItem();
        combo.setDefaultBackground(bgColor);
        combo.setDefaultForeground(fgColor);

        combo.removeAllItems();
        combo.removeAllSeparators();
        combo.addItem(allGroup);
        if(ImageMain.IS_PROJECTION)
            combo.setIsSeparator(combo.getLastIndex(), true);
        if(ImageMain.IS_PROJECTION) {
            Iterator iter = rankedGroupList.iterator();
            while(iter.hasNext()){
                combo.addItem(iter.next());
                combo.setBackground(combo.getLastIndex(), new Color(240,240,240));
                combo.setForeground(combo.getLastIndex(), Color.black);
            }
            if(rankedGroupList.size() > 0)
                combo.setIsSeparator(combo.getLastIndex(), true);
        }
        Iterator iter = groupList.iterator();
        while(iter.hasNext()){

           combo.addItem(iter.next());
        }
        if(groupList.size() > 0 && ImageMain.IS_PROJECTION)
            combo.setIsSeparator(combo.getLastIndex(), true);
        combo.addItem(unGrouped);
        // compositeImagesGroup and orderedGroup are created in loadGroups, which must have run
        // before this is called.
        if(showComposite &&	compositeImagesGroup.getImageDataList().size() > 0)
            combo.addItem(compositeImagesGroup);
        combo.addItem(orderedGroup);
        if(showTrash)
            combo.addItem(trashGroup);
        if(selected != null) {
            combo.setSelectedItem(selected);
            // If the previously selected group is no longer in the list, the selection falls back
            // to All Images at index 0.
            if(combo.getSelectedItem() == null) {
                combo.setSelectedIndex(0);
            }
        }
        else {
            combo.setSelectedIndex(0);
        }
    }

    public JMenu createRankingMenu(Component parent, ImageGroup curGroup, final ImageData[] selectedImages) {
        return createRankingMenu(parent, curGroup, selectedImages, false);
    }
    /**
     * One menu item per ranked group. Choosing one adds the selected images to that group, with a
     * wait cursor while it runs.
     */
    public JMenu createRankingMenu(final Component parent, final ImageGroup curGroup, final ImageData[] selectedImages, final boolean repaint) {
        JMenu menu = new JMenu("Ranking");
        ButtonGroup buttonGroup = new ButtonGroup();
        Iterator iter = rankedGroupList.iterator();
        while(iter.hasNext()) {
            final RankedImageGroup rig = (RankedImageGroup)iter.next();
            final JMenuItem menuItem = new JMenuItem(rig.getGroupName());
            menuItem.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent ae) {
                    // Nothing happens when there is no selection or the chosen group is the one
                    // being viewed.
                    if ((selectedImages != null) && (rig != curGroup)) {
                        parent.setCursor(new Cursor(Cursor.WAIT_CURSOR));
                        rig.addImages(selectedImages);
                        if(repaint){
                            parent.repaint();
                        }
                        parent.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
                    }
                }
            });
            buttonGroup.add(menuItem);
            menu.add(menuItem);
        }
        return menu;
    }


    /**
     * Builds groups from the groups directory, skipping the LastAccessedGroup file. The file-name
     * prefix picks the type: "Ranking - " gives a ranked group, "Album - " an album, anything else
     * a plain group. Unreadable files are logged and skipped. Then come mutual exclusions, the
     * built-in groups, any missing default ranked groups and the listeners that keep trash and All
     * Images saved.
     */
    private void loadGroups() {
        File groupDir = getGroupDir();
        File[] fileList = groupDir.listFiles();

        boolean bUpdateProg = false;
        if(progBar != null) {
            progBar.setValue(0);
            progBar.setMaximum(fileList.length);
            progBar.setTitle("Loading Groups...");
            bUpdateProg = true;
        }

        for ( int ct =0; ct <fileList.length; ct++ ) {
            File file = fileList[ct];
            if(!"LastAccessedGroup".equals(fileList[ct].getName())){
                try {
                    if(file.getName().startsWith("Ranking - ") && file.getName().endsWith(""))
                        addRankedGroup(new RankedImageGroup(file, this), false);
                    else if (file.getName().startsWith("Album - ") && file.getName().endsWith(""))
                        addGroup(new AlbumGroup(file, this), false);
                    else {
                        addGroup(new ImageGroup(file, this), false);
                    }
                    if(bUpdateProg)
                        progBar.setValue(ct+1);
                }
                catch(Exception excep) {
                    System.err.println(excep);
                }
            }
            // From 1.3 on, the "All Images" group file gives the display order of the All Images
            // group.
            if(getProjectFileVersion() >= PROJECT_FILE_STRUCTURE_CHANGE) {
                if(file.getName().equals("All Images"))
                    getAllGroup().sortByFile(file, this);
            }
        }
        // Exclusions are loaded only after every group file is read, so each one can refer to
        // groups that appear later in the directory.
        Iterator iter = groupList.iterator();
        while(iter.hasNext()) {
            ((ImageGroup)iter.next()).loadMutualExclusions();
        }
        Iterator iter1 = rankedGroupList.iterator();
        while(iter1.hasNext()) {
            ((ImageGroup)iter1.next()).loadMutualExclusions();
        }
        orderedGroup		 = new OrderedImagesGroup(this);
        compositeImagesGroup	 = new CompositeImagesGroup(this);
        // Default ranked groups missing from disk are added with save on, which writes their files
        // right away.
        final Set rankedGroups = RankedImageGroup.createRankedGroups(this);
        Iterator iter2 = rankedGroups.iterator();
        while(iter2.hasNext()) {
            RankedImageGroup iGroup = (RankedImageGroup)iter2.next();
            if(!groupList.contains(iGroup))
                addRankedGroup(iGroup);
        }
        // Trash changes save the whole project, except during an import or while the group is
        // changing values internally.
        trashGroup.addListener(new ImageGroup.ImageGroupListener() {
            public void groupChanged(ImageGroup group) {
                if(!bImportingImages && !group.bModifyingVals)
                    saveProject();
            }
        });
        // From 1.3 on, the All Images order lives in its own group file. Older projects keep image
        // entries in the project XML, so only that file is rewritten. Either way Ungrouped is
        // refreshed.
        getAllGroup().addListener(new ImageGroup.ImageGroupListener() {
            public void groupChanged(ImageGroup group) {
                if(getProjectFileVersion() >= PROJECT_FILE_STRUCTURE_CHANGE)
                    saveGroup(group);
                else
                    saveProjectXmlFile();
                groupUpdated();
            }
        });
    }

    /**
     * Filters the project's import list, not All Images, by each image's trash flag.
     */
    private ArrayList getTrashed(boolean bool) {
        ArrayList mylist = new ArrayList();
        Iterator itr = list.iterator();
        while(itr.hasNext()){
            ImageData i = (ImageData)itr.next();
            if(i.isTrash() == bool)
                mylist.add(i);
        }
        return mylist;
    }

    public ArrayList getTrashList() {
        return getTrashed(true);
    }

    /**
     * Returns the thread that TrashGroup.addImageT gives back, so a caller can wait for the
     * trashing to finish.
     */
    public Thread trashImage(ImageData iData) {
        return((TrashGroup)getTrash()).addImageT(iData);
    }

    public ImageGroup getOrderedImagesGroup() {
        return orderedGroup;
    }

    public ImageGroup getCompositeImagesGroup() {
        return compositeImagesGroup;
    }

    public ArrayList getRankedImageGroups() {
        return rankedGroupList;
    }

    /**
     * Returns the All Images group's list, which follows group ordering. The images removeImage
     * drops from list are not removed here.
     */
    public ArrayList getList() {
        return getAllGroup().getImageDataList();
    }
    // *****************************************************************
    // ** Lab Information and pricelist methods
    // **
    // *****************************************************************
    private LabPrintLab	 projectLab		 = null;
    /**
     * The lab ID read from or written to the project file. It can differ from projectLab's ID,
     * which checkLabID reports as a mismatch.
     */
    private String	 strLabID		 = null;
    public boolean	 bCheckRes = true;

    /**
     * Static, so the setting is shared by every project. The getProject overloads set it for the
     * duration of one open.
     */
    private static boolean bShowMismatchLabError = true;

    public void setShowMismatchLabError(boolean show) {
        bShowMismatchLabError = show;
    }


    /**
     *  Sets the lab attribute of the ImageProject object
     *
     * @param  lab  The new lab value
     */
    public void setLab(LabPrintLab lab) {
        projectLab = lab;
    }

    public String getLabID() {
        return strLabID;
    }

    /**
     *  Gets the lab attribute of the ImageProject object
     *
     * @return    The lab value
     */
    public LabPrintLab getLab() {
        return projectLab;
    }

    /**
     * In stand-alone CIS mode the lab comes from cislab.xml in the project directory, downloaded
     * first when missing except for one fixed lab ID. A failed download halts the open. If a lab
     * is set and the build is not stand-alone projection, its ID is checked and its size map
     * reset. Otherwise the lab is looked up by strLabID and then checked.
     */
    private void loadLabFile() throws HaltOpenProjectException {
        if(ImageMain.IS_STAND_ALONE_CIS) {
            try{
                File cisLabXml = new File(getProjectDir(), "cislab.xml");
                if(!cisLabXml.exists() && !"997421".equals(strLabID))
                    downloadCisLabCatalog();
                if(cisLabXml.exists())	{
                    Document doc = XmlUtils.getDocument(cisLabXml);
                    setLab(new LabPrintLab(doc));
                }
            }
            catch(HaltOpenProjectException e) {
                throw e;
            }
            catch(Exception e){
                e.printStackTrace();
            }
        }
        if((projectLab != null) && !ImageMain.IS_STAND_ALONE_PROJECTION) {
            checkLabID();
            projectLab.resetAvailableSizesIDMap(this);
        }
        // otherwise get the lab indicated by the lab ID.
        else {
            if(progBar != null) {
                progBar.setMaximum(1);
                progBar.setValue(0);
                progBar.setTitle("Loading Lab Information...");
            }
            // A lab found here makes the main window refresh for the project. A null result is
            // left to checkLabID.
            projectLab = LabManager.getInstance().getLabInfo(strLabID);
            if(projectLab != null)
                ImageMain.mainImageMain.projectChanged();
            if(progBar != null) {
                progBar.setValue(1);
            }
            checkLabID();
        }
    }

    /**
     * Downloads the catalog zip for strLabID into the lab-lite labs directory and unzips it into
     * the project directory. Any failure removes the zip, shows an error and halts the open. The
     * wait dialog is disposed in both cases. On success the zip and two image files are deleted,
     * and lab.xml is renamed to cislab.xml, the name loadLabFile reads.
     */
    private void downloadCisLabCatalog() throws HaltOpenProjectException {
        MessageDialog md = null;
        // The wait dialog is owned by the window of the progress bar field when one is set,
        // otherwise by the main window.
        final Window win = ((progBar == null ) ? ImageMain.mainImageMain : SwingUtilities.getWindowAncestor(progBar));
        if(win instanceof JDialog)
            md = new MessageDialog((JDialog) win, "Downloading product catalog...", "Please wait while we download the corresponding catalog...", SystemResources.getImageIcon("hourglass.gif"), true);
        else
            md = new MessageDialog((JFrame) win, "Downloading product catalog...", "Please wait while we download the corresponding catalog...", SystemResources.getImageIcon("hourglass.gif"));
        File out = new File(SystemPreferences.getLabLiteLabsDirectory(), strLabID + ".zip");
        String path = WebUtils.getLabConfigDownloadPath() + "lid=" + strLabID;
        try {
            URL url = new URL(path);
            WebUtils.downloadFile(url, out);
            // decompress the catalog into the project directory
            new FileUtils().unzip(out, getProjectDir(), null);
        }
        catch(Exception e) {
            FileUtils.deleteFile(out);
            e.printStackTrace();
            String msg = "<html>There was a problem downloading the catalog necessary to " +
                                       "<br>open this project in Production Studio." +
                                       "<br><br>Please make sure that you are connected to the Internet " +
                                       "<br>and that your firewall is not blocking Internet access. " +
                                       "<br><br>If this problem persists, please report the following " +
                                       "<br>message to Acme Imaging: " +
                                       "<br><br>" + e.toString();
            JOptionPane.showMessageDialog(ImageMain.mainImageMain, msg, "Problem Downloading Catalog", JOptionPane.ERROR_MESSAGE, null);
            throw new HaltOpenProjectException(this);
        }
        finally {
            md.dispose();
        }
        // delete the zip file, and rename the lab.xml file to cislab.xml
        out.delete();
        new File(getProjectDir(), "lab_splash_screen.gif").delete();
        new File(getProjectDir(), "lab_logo.gif").delete();
        new File(getProjectDir(), "lab.xml").renameTo(new File(getProjectDir(), "cislab.xml"));
    }

    private void checkLabID() throws HaltOpenProjectException {
        // Outside CIS mode, a premier version replaces any lab with the premier lab before the
        // checks below.
        if(!ImageMain.IS_STAND_ALONE_CIS && LabManager.getInstance().isPremierVersion())
            setLab(LabManager.getInstance().getPremierLab());
        // This applies to a CIS-created project opened outside CIS mode when its lab ID is one of
        // the two fixed values. The user must confirm linking; if no lab is known they then pick
        // one. Declining or picking none halts the open. Success stores the new lab ID in the
        // project and history, marks a save, writes cislab.xml and schedules the composite service
        // swap.
        if(!ImageMain.IS_STAND_ALONE_CIS && getWasCreatedWithCIS() && (strLabID.equals("997421") || strLabID.equals("1"))) {
            String s = "which you will select in the next step";
            if(projectLab != null) {
                s = projectLab.getLabName();
            }
            String msg = "<html>Please Note: This project was created in Production Studio. If you wish to open<p>the project in " +
                                     ImageMain.PROGRAM_NAME + ", the project will permanently be linked to your current<p>" +
                                     "lab, " + s + ". The project will still be accessible in Production<p>" +
                                     "Studio, but in Digital Studio it will only open with the aforementioned lab from here on. If you would<p>" +
                                     "like to continue with this, and plan on sending any and all future orders from this project to this<p>" +
                                     "lab, click Continue below, otherwise please click Cancel.<p>";
            final String[] options = {"Continue", "Cancel"};
            String title = "This Production Studio Project Is About To Be Linked to";
            if(projectLab != null)
                title += ": " + projectLab.getLabName();
            else
                title += " a Lab";
            // Cancel is the default button. Only "Continue" at index 0 equals OK_OPTION; Cancel
            // (1) and closing (-1) halt the open.
            int result = JOptionPane.showOptionDialog(ImageMain.mainImageMain, msg, title, JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE, null, options, options[1]);
            if(result != JOptionPane.OK_OPTION) {
                throw new HaltOpenProjectException(this);
            }
            if(projectLab == null) {
                ChooseLabForCISProjectConversion chooseLab = new ChooseLabForCISProjectConversion(ImageMain.mainImageMain, strProjectName);
                // Blocks until the lab chooser closes, then reads the selection.
                chooseLab.getCloseSynchronizer().waitForClose();
                projectLab = chooseLab.getSelectedLab();
            }
            if(projectLab == null) {
                throw new HaltOpenProjectException(this);
            }
            else {
                strLabID = projectLab.getLabID();
                needsSaveAfterLoad = true;
                TorbeRelHistory.changeProjectLabID(getProjectDir().getName(), strLabID);
            }
            createCISLabXML(strLabID);
            bSwapCISLabServices = true;
        }
        else if(ImageMain.IS_STAND_ALONE_PROJECTION && projectLab == null){
            // A stand-alone projection build needs the project's lab installed locally. Without
            // it, a message is queued and the open halts.
            String strMessage = "<html>Please Note: This project was created with a lab that you do<p>" +
                "not have downloaded. In order to use this project, you must<p>" +
                "go into Setup -> Preferences, select Projection from the<p>" +
                "list, and click on the \"Find More Labs\" button. From this<p>" +
                "screen, select the necessary lab and click \"Add Selected " +
                "Lab.\"";
            SwingUtils.showMessageLater(ImageMain.mainImageMain, strMessage, "Lab Not Available", JOptionPane.WARNING_MESSAGE);
            throw new HaltOpenProjectException(this);
        }
        else if(!ImageMain.IS_STAND_ALONE_CIS) {
            // The mismatch warning is skipped when warnings are off, when either ID is missing, or
            // when the IDs match. The message is queued and does not block loading.
            if(projectLab == null || !bShowMismatchLabError)
                return;
            if(strLabID == null)
                return;
            if(strLabID.equals(projectLab.getLabID()))
                return;
            final String strMessage = "<html>Please Note: This project appears to have been created with a different <p>" +
                "lab's software. Continuing to use this project may cause data corruption <p>" +
                "resulting in errors from your lab. It is highly recommended that you <p>" +
                "close this project and recreate it under this lab's software.";
            SwingUtils.showMessageLater(ImageMain.mainImageMain, strMessage, "Project and lab mismatch", JOptionPane.WARNING_MESSAGE);
        }
    }

    /**
     * Writes the LabManager document for labID as the project's cislab.xml. Errors are logged and
     * loading continues.
     */
    private void createCISLabXML(String labID) {
        try {
            Document doc = LabManager.getInstance().getXMLDoc(labID);
            File file = new File(getProjectDir(), "cislab.xml");
            if(file != null) {
                FileOutputStream fout = new FileOutputStream(file);
                XmlQuickFix.saveDocument(doc, fout);
                fout.flush();
                fout.close();
            }
            else {
                System.err.println("ERROR: Unable to save new CIS catalog file");
            }
        }
        catch(Exception exception) {
            System.err.println("ERROR: Exception caught when saving new CIS catalog file:");
            exception.printStackTrace();
        }
    }

    /**
     * For each composite image in All Images, the id of each CropService element in its document
     * is checked. The two fixed service IDs matched below are replaced with the lab's
     * getBlackAndWhiteID and getSepiaID values. A composite file is rewritten only when something
     * changed, and errors skip that image.
     */
    private void swapCISLabServices() {
        ArrayList list = getList();
        Iterator iter = list.iterator();
        while(iter.hasNext()) {
            ImageData iData = (ImageData) iter.next();
            if(iData.isCompositeImage()) {
                try{
                    boolean servicesChanged = false;
                    Document doc = iData.getCompositeDoc();
                    if(doc != null)	{
                        NodeList nodelist = doc.getElementsByTagName("CropService");
                        for(int i = 0; i < nodelist.getLength(); i++) {
                            Element elem = (Element) nodelist.item(i);
                            String s;
                            // CropService elements without a value are skipped.
                            if(XmlUtils.getNodeValue(elem) == null)
                                continue;
                            Node node = elem.getElementsByTagName("id").item(0);
                            if(node != null) {
                                s = XmlUtils.getNodeValue((Element)node);
                                if(s.equals("BW4829563827")) {
                                    node.getFirstChild().setNodeValue(projectLab.getBlackAndWhiteID());
                                    servicesChanged = true;
                                }
                                else if(s.equals("SEP7721937435")) {
                                    node.getFirstChild().setNodeValue(projectLab.getSepiaID());
                                    servicesChanged = true;
                                }
                            }
                        }
                    }
                    if(servicesChanged){
                        File file = iData.getCompositeFile();
                        if(file != null){
                            FileOutputStream fout = new FileOutputStream(file);
                            XmlQuickFix.saveDocument(doc, fout);
                            fout.flush();
                            fout.close();
                        }else{
                            System.err.println("ERROR: Unable to save photographer lab prefs file.");
                        }
                    }
                }
                catch(ParserConfigurationException e) { e.printStackTrace(); }
                catch(SAXException e) { e.printStackTrace(); }
                catch(IOException e) { e.printStackTrace(); }
            }
        }
    }

    public File getLabFile() {
        return new File(projectDirectory, "lab");
    }

    public ArrayList getAvailablePrintSizes(boolean bOnlyVisibleSizes) {
        return getAvailablePrintSizes(bOnlyVisibleSizes, ProductGroup.getAllProductsGroup());
    }

    /**
     * Picks the price list: the project's saved ID, then the lab default, then any list the lab
     * has, and finally a new list built from the lab's sizes, which becomes the lab default. A
     * changed choice is stored in project preferences. With no lab, or a list tied to another lab,
     * the result is empty.
     */
    public ArrayList getAvailablePrintSizes(boolean bOnlyVisibleSizes, ProductGroup productGroup) {
        if(projectLab == null)
            return new ArrayList();
        String id = projPrefs.getPriceListID();
        boolean saveProjPrefs = false;
        if(id == null || "".equals(id)) {
            id = projectLab.getDefaultPriceListID();
            saveProjPrefs = true;
        }
        PriceList list = PriceList.getPriceList(projectLab, id);
        if(list == null && PriceList.hasPriceLists(projectLab)) {
            list = PriceList.getPriceList(projectLab);
        }
        if(list == null) {
            try {
                list = PriceList.createPriceList(projectLab.getAvailableSizeList(), projectLab, this);
                saveProjPrefs = true;
                projectLab.setDefaultPriceListID(list.getID());
                projectLab.savePhotographerLabPrefs();
            }
            catch(Exception e){ e.printStackTrace(); }
        }
        if(saveProjPrefs){
            try {
                projPrefs.setPriceListID(list.getID());
                projPrefs.savePreferences();
            }
            catch(Exception e) { e.printStackTrace(); }
        }
        // Identity comparison: the price list must belong to this exact lab object, not just an
        // equal one.
        if(list != null && list.getLab() == projectLab) {
            Map idSizes = new HashMap();
            Iterator itr = list.getAllSizes().iterator();
            while(itr.hasNext()) {
                ImageSize iSize = (ImageSize)itr.next();
                idSizes.put(iSize.getID(this), iSize);
            }
            ArrayList sizesToReturn = new ArrayList();
            Iterator itr1 = projectLab.getAvailableSizeList().iterator();
            while(itr1.hasNext()) {
                ImageSize iSize = (ImageSize)itr1.next();
                // Packages in the lab's size list are added to the project's packages. They are
                // not returned from this loop.
                if(iSize instanceof Package) {
                    if(!packages.contains(iSize))
                        packages.add(iSize);
                }
                else {
                    String sizeID = iSize.getID(this);
                    ImageSize priceSize = (ImageSize)idSizes.get(sizeID);
                    // The all-products group skips this filter. Any other group keeps only sizes
                    // whose group name matches.
                    if(productGroup != ProductGroup.getAllProductsGroup() && !iSize.getGroupName().equals(productGroup.getGroupName()))
                        continue;
                    // A size with a visible price entry gets that price, and a size with no entry
                    // is kept unpriced. A size whose entry is hidden is dropped. For example,
                    // sizes A (visible), B (hidden) and C (no entry) give A with its price, and C.
                    if(priceSize != null && priceSize.isVisible()){
                        iSize.setPrice(priceSize.getPrice());
                        sizesToReturn.add(iSize);
                    }
                    else if(priceSize == null) {
                        sizesToReturn.add(iSize);
                    }
                }
            }
            Iterator itr2 = list.getAllSizes().iterator();
            while(itr2.hasNext()) {
                ImageSize iSize = (ImageSize)itr2.next();
                // bOnlyVisibleSizes affects only the packages from the price list. Hidden packages
                // are dropped only when it is true.
                if(iSize instanceof Package && (!bOnlyVisibleSizes || iSize.isVisible()))
                    sizesToReturn.add(iSize);
            }

            return sizesToReturn;
        }
        System.out.println("SHOULD NEVER HAPPEN: ImageProject getAvailableSizes");
        return new ArrayList();
    }





    /**
     * Waits until any other thread currently saving the project
     * is done. Then starts a new save
     */
    public synchronized void saveProject() {
        // wait() releases the monitor, so the running SaveImageProject can enter it, clear the
        // flag and call notifyAll. The new thread's constructor sets projectSaving while this
        // monitor is still held, so the next caller waits. The method returns once the save has
        // started, not when it has finished.
        while (isProjectSaving())
            try {this.wait();} catch(InterruptedException e){}
        new SaveImageProject(this).start();
    }

    /**
     * Waits until any other thread currently saving the project
     * is done. Then starts a new save involving only the project
     * file.
     */
    public synchronized void saveProjectXmlFile() {
        // Same waiting rule as saveProject, but only the project XML is written and image data
        // files are not touched.
        while (isProjectSaving())
            try {this.wait();} catch(InterruptedException e){}
        new SaveImageProject(this, true).start();
    }

    /**
     * Read and written only while holding this project's monitor. SaveImageProject sets it in its
     * constructor and clears it at the end of run.
     */
    private boolean projectSaving = false;
    public synchronized boolean isProjectSaving() {
        return projectSaving;
    }

    /**
     * A thread that writes the project file. In full mode, building the document also rewrites
     * every image data file through toXml. run holds the project monitor for the whole write, so
     * other synchronized project methods wait until it ends.
     */
    private static class SaveImageProject extends Thread {
        protected boolean xmlOnly;
        final ImageProject imageProject;

        /**
         * Constructs a save project thread that saves
         * the entire project
         * @param project
         */
        public SaveImageProject(ImageProject project) {
            this(project,false);
        }

        /**
         * Constructs a save project thread that optionally only
         * saves the project file, or if false, also saves all of
         * the image data files and trash files.
         * @param project
         * @param xmlOnly
         */
        public SaveImageProject(ImageProject project, boolean xmlOnly) {
            imageProject=project;
            this.xmlOnly = xmlOnly;
            project.projectSaving = true;
        }

        /**
         * Saves the project
         */
        public void run() {
            synchronized(imageProject) {
                try {
                    Document doc;
                    // Full mode uses toXml, which also writes every image's own data file. xmlOnly
                    // writes only the project document.
                    if(xmlOnly)
                        doc = imageProject.toXmlOnly();
                    else
                        doc = imageProject.toXml();
                    OutputStream fout = new FileOutputStream(SystemPreferences.getProjectFile(imageProject.projectDirectory));
                    try {
                        XmlQuickFix.saveDocument(doc, fout);
                        fout.flush();
                    } finally {
                        fout.close();
                    }
                }
                catch(Exception excep){ excep.printStackTrace(); }
                // Errors are caught just above, so the flag is cleared and waiting savers are
                // woken even after a failed write.
                imageProject.projectSaving = false;
                imageProject.notifyAll();
            }
        }
    }

    /**
     * Builds the project document, then writes each image's data file, passing false for All
     * Images members and true for trash members. The image loop runs under this project's monitor.
     */
    public Document toXml() throws ParserConfigurationException {
        Document doc = toXmlOnly();
        ArrayList imageList = getAllGroup().getImageDataList();
        synchronized(this) {
            Iterator itr = imageList.iterator();
            while(itr.hasNext()) {
                ImageData iData = (ImageData)itr.next();
                iData.saveData(false);
            }
            imageList = trashGroup.getImageDataList();
            Iterator itr1 = imageList.iterator();
            while(itr1.hasNext()) {
                ImageData iData = (ImageData)itr1.next();
                iData.saveData(true);
            }

            return doc;
        }
    }

    /**
     * The root holds name, ID, order counts, lab ID, resolution flag, file version and CIS flag,
     * followed by the import instances. The lab ID comes from projectLab, so a lab must be set.
     * Below version 1.3, one image-data element per All Images and trash image is added too, in
     * the form openProjectImagesOld reads.
     */
    public Document toXmlOnly() throws ParserConfigurationException {
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();

        Element root = doc.createElement("lab-prints-project");

        doc.appendChild(root);
        root.appendChild(XmlUtils.createNode(doc, PROJECT_NAME, strProjectName));
        // getProjectID assigns an ID here if none exists. During a save it does not start another
        // one.
        root.appendChild(XmlUtils.createNode(doc, PROJECT_ID, getProjectID()));
        root.appendChild(XmlUtils.createNode(doc, NUMBER_OF_ORDERS, String.valueOf(intNumberOfOrders)));
        root.appendChild(XmlUtils.createNode(doc, CURRENT_ORDER_NUMBER, String.valueOf(intCurrentOrder)));
        root.appendChild(XmlUtils.createNode(doc, LAB_ID, projectLab.getLabID()));
        root.appendChild(XmlUtils.createNode(doc, CHECK_RESOLUTION, String.valueOf(bCheckRes)));
        root.appendChild(XmlUtils.createNode(doc, PROJECT_FILE_VERSION_TAG, String.valueOf(projectFileVersion)));
        root.appendChild(XmlUtils.createNode(doc, PROJECT_IS_CIS, String.valueOf(getWasCreatedWithCIS())));
        Iterator itr = lstImportInstances.iterator();
        while(itr.hasNext()) {
            root.appendChild(((ImportInstance)itr.next()).toXML(doc));
        }
        if(getProjectFileVersion() < PROJECT_FILE_STRUCTURE_CHANGE) {
            ArrayList imageList = allGroup.getImageDataList();
            Iterator itr1 = imageList.iterator();
            while(itr1.hasNext()) {
                ImageData iData = (ImageData)itr1.next();
                Element imageNode = doc.createElement(IMAGE_INFO_TAG);
                imageNode.setAttribute(TRASH_TAG, "false");
                imageNode.appendChild(XmlUtils.createNode(doc, IMAGE_NAME, iData.getName()));
                imageNode.appendChild(XmlUtils.createNode(doc, "image-id", iData.getID()));
                imageNode.appendChild(XmlUtils.createNode(doc, IMAGE_ORIGINAL_FILE, iData.getOriginalFile().getAbsolutePath()));
                imageNode.appendChild(XmlUtils.createNode(doc,IMAGE_IMPORT_INSTANCE_ID, String.valueOf(iData.getImportInstanceTimeStamp())));
                root.appendChild(imageNode);
            }
            imageList = trashGroup.getImageDataList();
            Iterator itr2 = imageList.iterator();
            while(itr2.hasNext()) {
                ImageData iData = (ImageData)itr2.next();
                Element imageNode = doc.createElement(IMAGE_INFO_TAG);
                imageNode.setAttribute(TRASH_TAG, "true");
                imageNode.appendChild(XmlUtils.createNode(doc, IMAGE_NAME, iData.getName()));
                imageNode.appendChild(XmlUtils.createNode(doc, "image-id", iData.getID()));
                imageNode.appendChild(XmlUtils.createNode(doc, IMAGE_ORIGINAL_FILE, iData.getOriginalFile().getAbsolutePath()));
                imageNode.appendChild(XmlUtils.createNode(doc,IMAGE_IMPORT_INSTANCE_ID, String.valueOf(iData.getImportInstanceTimeStamp())));
                root.appendChild(imageNode);
            }

            return doc;
        }
        return doc;
    }

    /**
     * Collects All Images and each user group that has images. Ranked and other built-in groups
     * are left out. The first pass counts groups to size the array exactly, and the second fills
     * it in the same order. For example, All (5 images), G1 (empty) and G2 (3) give [All, G2]. If
     * every group is empty, the result is null.
     */
    public DigitalGroupSet getGroupSet(){
        DigitalGroupSet groupSet = null;
        ImageGroup      group    = null;

        int groupCnt = 0;
        int groupIdx = 0;

        Object[] objectArr = getGroups();

        if (getAllGroup().getImageList().size() > 0){
            groupCnt++;
        }

        for (int objectIdx = 0; objectIdx < objectArr.length; objectIdx++){
            group = (ImageGroup) objectArr[objectIdx];

            if (group.getImageList().size() > 0){
                groupCnt++;
            }
        }

        ImageGroup[] groupArr = new ImageGroup[groupCnt];

        if (getAllGroup().getImageList().size() > 0){
            groupArr[groupIdx++] = getAllGroup();
        }

        for (int objectIdx = 0; objectIdx < objectArr.length; objectIdx++){
            group = (ImageGroup) objectArr[objectIdx];

            if (group.getImageList().size() > 0){
                groupArr[groupIdx++] = group;
            }
        }

        if (groupCnt > 0){
            groupSet = new DigitalGroupSet(this, groupArr);
        }

        return groupSet;
    }

    /**
     * Two projects are equal when their project IDs are equal, which matches hashCode.
     */
    public boolean equals(Object object){
        boolean result = false;

        if (object instanceof ImageProject){
            result = this.strProjectID.equals(((ImageProject) object).strProjectID);
        }

        return result;
    }

    public int hashCode(){
        return this.strProjectID.hashCode();
    }

    /**
     * Each hTable key is resolved to its image, its name uppercased and the last extension
     * stripped. "img_01.Jpg" becomes "IMG_01" and "a.b.jpg" becomes "A.B". Because the result is a
     * set, "x.jpg" and "X.PNG" collapse into one "X".
     */
    public Set getUniqueUpperCaseNamesWithoutExtension(){
	Set upper = new HashSet();

	String id  = "";
	String uName = "";
	String old = "";
	int index = -1;
	for (Iterator it=getAllImageNames().iterator(); it.hasNext();) {
	    id = it.next().toString();
	    ImageData iData = getImageData(id);
	    old = iData.getName();
	    uName = old.toUpperCase();
	    // index > 0 keeps names that only start with a dot, such as ".cfg", whole. Stripping would
	    // leave them empty.
	    index = uName.lastIndexOf('.');
	    if (index > 0){
		uName = uName.substring(0, index);
	    }
	    upper.add(uName);	
	}
	return upper;
    }

}
