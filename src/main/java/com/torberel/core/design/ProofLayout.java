/*
 * Holds a proofing layout: the set of image groups chosen for a proof packet, the ProofDesign they
 * are laid out on, order and shipping details, and the composite and component images generated
 * for it. Adding or removing a group changes a component proof count, and updateImageCnt turns
 * that count into the number of composite pages the design's product span needs; the inner
 * LayoutModel shows the layout as a Swing tree of layout, groups and image data, and listeners
 * hear of group changes through fireTreeStructureChanged. saveLayout writes digital-layout.xml
 * through writeMetadata and copies the design's sheet and cover folders; openLayout reads that
 * file back through FolioLayoutReader, which rebuilds groups and orders and records a load status
 * code. loadDesign copies the design into canvas folders, decodes their thumb.jpg thumbnails and
 * refreshes the counts and crop set, and it must succeed before the thumbnail setters are called.
 */
package com.torberel.core.design;

import com.torberel.client.ImageMain;
import com.torberel.client.ImageProject;
import com.torberel.client.group.ImageGroup;
import com.torberel.core.StudioProfile;
import com.torberel.core.metadata.MetadataReader;
import com.torberel.core.metadata.MetadataWriter;
import com.torberel.core.system.SystemCatalog;
import com.torberel.core.system.SystemCatalogManager;
import com.torberel.core.system.SystemOrder;
import com.torberel.utils.CropSet;
import com.torberel.utils.ImageData;
import com.torberel.utils.ImageSize;
import com.torberel.utils.ImageUtils;
import com.sun.image.codec.jpeg.ImageFormatException;
import com.sun.image.codec.jpeg.JPEGCodec;
import com.sun.image.codec.jpeg.JPEGImageDecoder;

import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.AttributesImpl;

/**
 * A logical layout of a proofing packet (<i>folio</i>).  Specifically, a
 * Folio Layout is a list of {@link com.torberel.client.group.ImageGroup}s
 * and the parameters necessary to lay the group out on a
 * {@link com.torberel.core.design.ProofDesign}
 */
public class ProofLayout extends DigitalLayout {
    /**
     * Tree view of this layout returned by getTreeModel; it reads mLayoutGroupSet and
     * mTreeModelListeners directly from the enclosing object.
     */
    private LayoutModel mLayoutModel = null;
    /**
     * Listeners added and removed through LayoutModel and called by fireTreeStructureChanged in
     * the order they were registered.
     */
    private Vector mTreeModelListeners;
    /**
     * Component images keyed by iden; within this class only its size is read, by
     * getComponentImageCnt.
     */
    private Map mComponentImagesMap; // component image map
    /**
     * Composite images keyed by name in insertion order; wipeGeneratedLayout also treats each key
     * as a file name under the layout path.
     */
    private Map mCompositeImagesMap; // composite image map
    /**
     * Rotate flag for each composite name, filled together with mCompositeImagesMap by
     * addCompositeImage.
     */
    private Map mCompositeRotateMap;
    /**
     * A LinkedHashSet, so adding a group twice has no effect and groups keep the order they were
     * added in, both in the saved metadata and in the tree.
     */
    private Set mLayoutGroupSet; // layout group set
    /**
     * Running total of image-data entries over the groups in the set; raised by addLayoutGroup,
     * lowered by rmvLayoutGroup and reset to 0 when the reader starts a group list.
     */
    private int mComponentProofCnt = 0;
    /**
     * Number of composite pages needed; written only by updateImageCnt.
     */
    private int mCompositeImageCnt = 0;
    /**
     * Set by loadDesign to the folder "layout.<iden>.sheet" under the canvas path; it is also the
     * parent of the sheet thumbnail file.
     */
    private File mSheetCanvasPath = null; // sheet canvas folder
    private File mCoverCanvasPath = null; // cover canvas folder
    private File mSheetCanvasFile = null; // sheet description file
    private File mCoverCanvasFile = null; // cover description file
    /**
     * Decoded thumb.jpg of the sheet canvas; it is flushed before being replaced so the old
     * image's resources are released.
     */
    private BufferedImage mSheetCanvasPict = null; // sheet thumbnail
    private BufferedImage mCoverCanvasPict = null; // cover thumbnail
    /**
     * Starts at the pass code; FolioLayoutReader can only move it to a fail code, and once it
     * does, hasLayoutPassCode makes the reader skip later group and order items.
     */
    private int mLayoutLoadCode = kLayoutLoadFolioPassCode;
    /**
     * Element and attribute names shared by writeMetadata and FolioLayoutReader; "name" and "iden"
     * are attribute names and the rest are element names, so the writer and the reader must be
     * changed together.
     */
    static final String XTAG_LAYOUT_ITEM = "digital-layout";
    static final String XTAG_LAYOUT_NAME = "name";
    static final String XTAG_LAYOUT_IDEN = "iden";
    static final String XTAG_DESIGN_ITEM = "digital-design";
    static final String XTAG_DESIGN_NAME = "name";
    static final String XTAG_DESIGN_IDEN = "iden";
    static final String XTAG_LAYOUT_GROUP_LIST = "group-list";
    static final String XTAG_LAYOUT_GROUP_ITEM = "group";
    static final String XTAG_LAYOUT_GROUP_NAME = "name";
    static final String XTAG_LAYOUT_ORDER_LIST = "order-list";
    static final String XTAG_LAYOUT_ORDER_ITEM = "order";
    static final String XTAG_LAYOUT_ORDER_IDEN = "iden";
    /**
     * Passed to setLayoutOrderType and setLayoutOrderQtty in construct, giving every layout a
     * single order of this type.
     */
    static final String kFolioOrderType = "proof";
    static final int kFolioOrderSize = 1;

    /**
     * Load status codes built in sequence as 0, 1, 2 and 3; only 0 lets the reader keep adding
     * groups and orders.
     */
    static final int kLayoutLoadFolioPassCode = 0;
    static final int kLayoutLoadFolioFailCode = (kLayoutLoadFolioPassCode + 1);
    static final int kLayoutLoadGroupFailCode = (kLayoutLoadFolioFailCode + 1);
    static final int kLayoutLoadOrderFailCode = (kLayoutLoadGroupFailCode + 1);

    /**
     * Built from the studio catalog in construct and returned by getProfile.
     */
    private StudioProfile mStudioProfile;
    private String mStudioOrderNumber;
    private String mOrderNotes;
    private String mShipToName;
    private String mShipToAddress1;
    private String mShipToAddress2;
    private String mShipToCity;
    private String mShipToState;
    private String mShipToZip;

//**************************************************************************************************
// Mutators (set)
//**************************************************************************************************
//------------------------------------------------------------
//  setStudioOrderNumber
//------------------------------------------------------------

    /*
    * Set the lab order number, assigned by the studio
    *
    * */
    public void setStudioOrderNumber(String studioOrderNumber) {
        // A null argument is ignored and the previous value stays; because construct stores "",
        // the getter returns "" rather than null until a number is set.
        if (studioOrderNumber != null) {
            mStudioOrderNumber = studioOrderNumber;
        }
    }

    public String getStudioOrderNumber() {
        return mStudioOrderNumber;
    }

    public String getOrderNotes() {
        return mOrderNotes;
    }

    public void setOrderNotes(String orderNotes) {
        // Same null rule as the order number; construct starts the notes at "".
        if (orderNotes != null)
            mOrderNotes = orderNotes;
    }

    /**
     * Unlike the order number and notes, the shipping setters store null as given, so any shipping
     * getter may return null.
     */
    public void setShipToName(String shipToName) {
        this.mShipToName = shipToName;
    }

    public void setShipToAddress1(String shipToAddress) {
        this.mShipToAddress1 = shipToAddress;
    }

    public void setShipToAddress2(String shipToAddress2) {
        this.mShipToAddress2 = shipToAddress2;
    }

    public void setShipToCity(String shipToCity) {
        this.mShipToCity = shipToCity;
    }

    public void setShipToState(String shiptToState) {
        this.mShipToState = shiptToState;
    }

    public void setShipToZip(String shipToZip) {
        this.mShipToZip = shipToZip;
    }

    public String getShipToName() {
        return mShipToName;
    }

    public String getShipToAddress1() {
        return mShipToAddress1;
    }

    public String getShipToAddress2() {
        return mShipToAddress2;
    }

    public String getShipToCity() {
        return mShipToCity;
    }

    public String getShipToState() {
        return mShipToState;
    }

    public String getShipToZip() {
        return mShipToZip;
    }

//*********************************************************************
// folio layout: constructor
//*********************************************************************

//------------------------------------------------------------
// fmt: Folio Layout (constructor)
//  param studioCatalog:the System Gallery holding the image
//  param systemProject:the System Project in the Layout.
//  param proofDesigner:digital designer that makes the design.
//  param layoutName:name of the layout.
//------------------------------------------------------------

    public ProofLayout(SystemCatalog studioCatalog, ImageProject systemProject,
                       DigitalDesigner proofDesigner, String layoutName) {
        // A new layout reads nothing from disk; groups, orders and the design template are
        // supplied afterwards.
        super(studioCatalog, layoutName);
        construct(studioCatalog, systemProject, proofDesigner);
    }

//------------------------------------------------------------
// fmt: Folio Layout (constructor), opened from a saved layout
//------------------------------------------------------------

    public ProofLayout(SystemCatalog studioCatalog, ImageProject systemProject,
                       DigitalDesigner proofDesigner, File layoutPath, File canvasPath)
            throws FileNotFoundException, IOException {
        // construct must run before openLayout, because the reader fills collections and the
        // design object that construct creates.
        super(studioCatalog, layoutPath);
        construct(studioCatalog, systemProject, proofDesigner);
        openLayout(systemProject, layoutPath, canvasPath);
    }

    private void construct(SystemCatalog studioCatalog, ImageProject systemProject, DigitalDesigner proofDesigner) {
        // The design is created first since folioDesign() casts it to ProofDesign; makeDesign must
        // return a ProofDesign or every later folioDesign() call throws ClassCastException.
        mDigitalDesign = proofDesigner.makeDesign(null);
        // All collections exist before any group can be added or any tree listener registered.
        mLayoutGroupSet = new LinkedHashSet();
        mComponentImagesMap = new LinkedHashMap();
        mCompositeImagesMap = new LinkedHashMap();
        mCompositeRotateMap = new LinkedHashMap();
        mLayoutModel = new LayoutModel();
        mTreeModelListeners = new Vector();
        setLayoutOrderQtty(kFolioOrderSize);
        setLayoutOrderType(kFolioOrderType);
        // When the superclass reports a post-order method, the order size limit is taken from the
        // lab's maximum upload size.
        if (hasPostOrderMethodType()) {
            setOrderMethodSize(ImageMain.mainImageMain.getLab().getMaxUploadSize());
        }
        mStudioProfile = new StudioProfile(studioCatalog);
        setStudioOrderNumber(""); // empty string until the order number is assigned by the studio
        setOrderNotes("");

    }

//**************************************************************************************************
// Accessors
//**************************************************************************************************
//------------------------------------------------------------
//  getGroupSetCnt
//------------------------------------------------------------

    public int getGroupSetCnt() {
        return mLayoutGroupSet.size();
    }

//------------------------------------------------------------
//  hasLayoutPassCode
//------------------------------------------------------------

    private boolean hasLayoutPassCode() {
        // Only code 0 counts as a pass; any of the three fail codes returns false.
        if (mLayoutLoadCode == kLayoutLoadFolioPassCode) {
            return true;
        }
        return false;
    }

//**************************************************************************************************
// Status = query for object status info
//**************************************************************************************************
//------------------------------------------------------------
//  getTreeModel
//------------------------------------------------------------

    public TreeModel getTreeModel() {
        return mLayoutModel;
    }

//------------------------------------------------------------
//  folioDesign
//------------------------------------------------------------

    final protected ProofDesign folioDesign() {
        // Narrows the design created in construct to its ProofDesign type for the proof-specific
        // calls below.
        return (ProofDesign) mDigitalDesign;
    }

//------------------------------------------------------------
//  getFolioProduct
//------------------------------------------------------------

    public ImageSize getFolioProduct() {
        return folioDesign().getFolioProduct();
    }

//------------------------------------------------------------
//  getComponentProofCnt
//------------------------------------------------------------

    public int getComponentProofCnt() {
        return mComponentProofCnt;
    }

//------------------------------------------------------------
//  getCompositeImageCnt
//------------------------------------------------------------

    public int getCompositeImageCnt() {
        return mCompositeImageCnt;
    }

//------------------------------------------------------------
//  getComponentImageCnt
//------------------------------------------------------------

    public int getComponentImageCnt() {
        // Counts distinct idens, so adding the same iden again does not raise the count.
        return mComponentImagesMap.size();
    }

//------------------------------------------------------------
// <<fmt: drop, open, save>>
//  drop (accessor) Drop the Folio: Remove all the layout images.
//------------------------------------------------------------

    public boolean dropLayout() {
        // Deletes the generated composite files; the composite and rotate maps themselves are left
        // unchanged.
        return wipeGeneratedLayout();
    }
//------------------------------------------------------------
//  openLayout (accessor)
//------------------------------------------------------------

    public void openLayout(ImageProject systemProject, File layoutPath,
                           File canvasPath)
            throws FileNotFoundException, IOException {
        // Same fixed file name that saveLayout writes, so a saved folder can be reopened here.
        File metadataFile = new File(layoutPath, "digital-layout.xml");
        if (metadataFile.exists()) {
            // The reader is bound to the project so saved group names resolve to the project's
            // ImageGroup objects.
            MetadataReader metadataReader = new FolioLayoutReader(systemProject);
            InputStream metadataStream = new FileInputStream(metadataFile);
            // The design's paths are set before parsing, so they are already in place when the
            // reader hands the design element to openDesign.
            folioDesign().setDesignPath(layoutPath);
            folioDesign().setLayoutPath(layoutPath);
            folioDesign().setCanvasPath(canvasPath);
            // The layout and canvas paths are recorded only when parsing reports success, and
            // counts and crop set are recomputed only if the design loaded from the file is valid.
            if (metadataReader != null && metadataStream != null && metadataReader.loadMetadata(metadataStream)) {
                setLayoutPath(layoutPath);
                setCanvasPath(canvasPath);
                if (folioDesign().isDesignValid()) {
                    updateImageCnt();
                    updateCropSet();
                }
            }
        } else {
            // A folder without digital-layout.xml fails with FileNotFoundException carrying the
            // folder path.
            throw new FileNotFoundException(layoutPath.getPath());
        }
    }

//------------------------------------------------------------
//  saveLayout (accessor)
//  param layoutPath:directory where the Layout is saved.
//------------------------------------------------------------

    public boolean saveLayout(File layoutPath) {
        boolean retCode = true;
        // Uses the folder if it exists, else creates it; if neither works, nothing is written and
        // false is returned.
        if (layoutPath.exists() || layoutPath.mkdir()) {
            try {
                File metadataFile = new File(layoutPath, "digital-layout.xml");
                MetadataWriter metadataWriter = new MetadataWriter(metadataFile);
                metadataWriter.renderDocumentTop();
                writeMetadata(metadataWriter);
                metadataWriter.renderDocumentEnd();
                // The cover folder "<designIden>.cover" is written only when the design includes a
                // cover; the sheet folder "<designIden>.sheet" is always written.
                if (folioDesign().isCoverIncluded()) {
                    File coverPath = new File(layoutPath, folioDesign().getDesignIden() + ".cover");
                    coverPath.mkdir();
                    folioDesign().copy(folioDesign().getCoverDesignPath(), coverPath);
                }
                File sheetPath = new File(layoutPath, folioDesign().getDesignIden() + ".sheet");
                sheetPath.mkdir();
                folioDesign().copy(folioDesign().getSheetDesignPath(), sheetPath);
            } catch (IOException e) {
                retCode = false;
            }
        } else {
            retCode = false;
        }
        return retCode;
    }

//------------------------------------------------------------
//  writeMetadata
//  param metadataWriter:writer for the layout metadata file.
//------------------------------------------------------------

    public void writeMetadata(MetadataWriter metadataWriter)
            throws IOException {
        // One attribute object is reused for every element and cleared before each group and order
        // entry, so no attribute leaks from one element to the next.
        AttributesImpl metadataAttrs;
        metadataAttrs = new AttributesImpl();
        // The name is encoded and the iden is written raw, matching the reader, which decodes the
        // name but stores the iden as read.
        metadataAttrs.addAttribute(null, XTAG_LAYOUT_NAME, XTAG_LAYOUT_NAME, null, metadataWriter.encode(getLayoutName()));
        metadataAttrs.addAttribute(null, XTAG_LAYOUT_IDEN, XTAG_LAYOUT_IDEN, null, getLayoutIden());
        metadataWriter.renderElementTop(XTAG_LAYOUT_ITEM, metadataAttrs);
        // An empty group set writes no group-list element at all, so on reading, the existing
        // groups are not cleared.
        if ((mLayoutGroupSet.size() > 0)) {
            metadataWriter.renderElementTop(XTAG_LAYOUT_GROUP_LIST, null);
            for (Iterator groupIterator = mLayoutGroupSet.iterator(); groupIterator.hasNext(); ) {
                ImageGroup imageGroup = (ImageGroup) groupIterator.next();
                metadataAttrs.clear();
                metadataAttrs.addAttribute(null, XTAG_LAYOUT_GROUP_NAME, XTAG_LAYOUT_GROUP_NAME, null,
                        metadataWriter.encode(imageGroup.getGroupName()));
                metadataWriter.renderElement(XTAG_LAYOUT_GROUP_ITEM, metadataAttrs);
            }
            metadataWriter.renderElementEnd(XTAG_LAYOUT_GROUP_LIST);
        }
        if (getOrderInfoList().size() > 0) {
            metadataWriter.renderElementTop(XTAG_LAYOUT_ORDER_LIST, null);
            for (Iterator orderIterator = getOrderInfoList().iterator(); orderIterator.hasNext(); ) {
                SystemOrder orderTimeInfo = (SystemOrder) orderIterator.next();
                metadataAttrs.clear();
                // The order iden is the order time value; the reader parses it back with
                // Long.valueOf, so it must be a decimal long.
                metadataAttrs.addAttribute(null, XTAG_LAYOUT_ORDER_IDEN, XTAG_LAYOUT_ORDER_IDEN, null, orderTimeInfo.getOrderTimeXVal());
                // The order note becomes the element's encoded text; the reader decodes it in
                // handleNodeEnd.
                metadataWriter.renderElement(XTAG_LAYOUT_ORDER_ITEM, metadataWriter.encode(orderTimeInfo.getOrderNote()),
                        metadataAttrs);
            }
            metadataWriter.renderElementEnd(XTAG_LAYOUT_ORDER_LIST);
        }
        // The design writes its own metadata nested inside the layout element, which the reader
        // later meets as a digital-design tag.
        folioDesign().saveMetadata(metadataWriter);
        metadataWriter.renderElementEnd(XTAG_LAYOUT_ITEM);
    }

    public void importMetadata(MetadataReader metadataReader)
            throws IOException {
    }

    public boolean isLayoutValid() {
        // A layout is valid only with a valid design and at least one group.
        if (folioDesign().isDesignValid() && !mLayoutGroupSet.isEmpty()) {
            return true;
        }
        return false;
    }

    public boolean isPreparedForLayout() {
        // Based on the computed page count, not on generated images; isLayoutCreated checks
        // whether composites have been recorded.
        if (getCompositeImageCnt() > 0) {
            return true;
        }
        return false;
    }

    public boolean isLayoutCreated() {
        // True once addCompositeImage has stored at least one image.
        return !mCompositeImagesMap.isEmpty();
    }

//**************************************************************************************************
// <<fmt: groupIsValid, etc...>>
//**************************************************************************************************
//------------------------------------------------------------
//  groupIsValid: is group a valid folio layout group
//------------------------------------------------------------

    public boolean groupIsValid(ImageGroup imageGroup) {
        // A group with an empty image list is invalid; otherwise the loop stops at the first
        // composite image data, and any composite makes the group invalid.
        boolean retCode = imageGroup.getImageList().size() > 0;
        for (Iterator imageSetIterator = imageGroup.getImageDataList().iterator();
             (retCode && imageSetIterator.hasNext()); ) {
            ImageData imageData = (ImageData) imageSetIterator.next();
            retCode &= !imageData.isCompositeImage();
        }
        return retCode;
    }

//**************************************************************************************************
// <<add, remove, map, etc...>>
//**************************************************************************************************
//------------------------------------------------------------
//  addLayoutGroup: add a group to the layout
//  param group:the group to add.
//------------------------------------------------------------

    public void addLayoutGroup(ImageGroup group) {
        // add returns false for a group already in the set, so the proof count grows only for a
        // new group.
        boolean groupAdded = mLayoutGroupSet.add(group);
        if (groupAdded) {
            mComponentProofCnt += group.getImageDataList().size();
        }
        // With an invalid design the composite count keeps its previous value.
        if (folioDesign().isDesignValid()) {
            updateImageCnt();
        }
        // Listeners are told the whole layout changed, even when the group was already present.
        fireTreeStructureChanged(this);
    }

//------------------------------------------------------------
//  rmvLayoutGroup
//------------------------------------------------------------

    public void rmvLayoutGroup(ImageGroup group) {

        // As in addLayoutGroup, the composite count is recomputed only for a valid design and
        // listeners are notified with the layout as the changed node.
        mLayoutGroupSet.remove(group);
        mComponentProofCnt -= group.getImageDataList().size();
        if (folioDesign().isDesignValid()) {
            updateImageCnt();
        }
        fireTreeStructureChanged(this);
    }

//------------------------------------------------------------
//  addCompositeImage
//------------------------------------------------------------

    public void addCompositeImage(String name, Object imageData, Boolean rotate) {
        // Both maps use the same key; storing a name again replaces its image and its rotate flag
        // together.
        mCompositeImagesMap.put(name, imageData);
        mCompositeRotateMap.put(name, rotate);
    }

//------------------------------------------------------------
//  addComponentImage
//------------------------------------------------------------

    public void addComponentImage(String iden, Object imageData) {
        mComponentImagesMap.put(iden, imageData);
    }

//------------------------------------------------------------
//  getCompositeRotate
//------------------------------------------------------------

    public Boolean getCompositeRotate(String imageData) {
        // Returns null for a name never passed to addCompositeImage.
        return (Boolean) mCompositeRotateMap.get(imageData);

    }
//------------------------------------------------------------
    // <<fmt: Iterators and maps>>
//------------------------------------------------------------

    public Iterator groupSetIterator() {
        // Iterates groups in the order they were first added.
        return mLayoutGroupSet.iterator();
    }

    public ArrayList getImageList() {
        // Collects the IDs of composite images in insertion order; every value stored by
        // addCompositeImage must be an ImageData, or the cast throws ClassCastException.
        ArrayList imageList = new ArrayList();
        for (Iterator imageIterator = mCompositeImagesMap.values().iterator(); imageIterator.hasNext(); ) {
            imageList.add(((ImageData) imageIterator.next()).getID());
        }
        return imageList;
    }

    public Iterator getImageKeyIterator() {
        // These iterators run over live views of the composite map, so adding composites while
        // iterating throws ConcurrentModificationException.
        return mCompositeImagesMap.keySet().iterator();
    }

    public Iterator getImageIterator() {
        return mCompositeImagesMap.values().iterator();
    }

    public Iterator getKeyImageIterator() {
        return mCompositeImagesMap.entrySet().iterator();
    }

//**************************************************************************************************
//  LayoutModel (inner class of ProofLayout, see mLayoutModel).
//**************************************************************************************************
//------------------------------------------------------------
// <<fmt: TreeModel>>
// TreeModel: A GUI TreeModel of the Layout hierarchy
//------------------------------------------------------------

    class LayoutModel implements TreeModel {

        /**
         * LayoutModel shows three levels: the ProofLayout root, its groups, and each group's image
         * data; listeners added here go into the outer mTreeModelListeners and are called by
         * fireTreeStructureChanged.
         */
        public void addTreeModelListener(TreeModelListener l) {
            mTreeModelListeners.add(l);
        }

        public Object getChild(Object parent, int index) {
            // The child array is rebuilt on every call from the insertion-ordered set, so index 1
            // is the second group added.
            Object returnObj = null;
            Object[] child = (Object[]) null;
            if (parent instanceof ProofLayout) {
                child = mLayoutGroupSet.toArray();
            } else if (parent instanceof ImageGroup) {
                child = ((ImageGroup) parent).getImageDataList().toArray();
            }
            // A parent of any other type returns null; an index outside the array throws
            // ArrayIndexOutOfBoundsException.
            if (child != null) {
                returnObj = child[index];
            }
            return returnObj;
        }

        public int getChildCount(Object parent) {
            // Any parent that is neither the layout nor a group reports no children.
            int returnCnt = 0;
            if (parent instanceof ProofLayout) {
                returnCnt = mLayoutGroupSet.size();
            } else if (parent instanceof ImageGroup) {
                returnCnt = ((ImageGroup) parent).getImageList().size();
            }
            return returnCnt;
        }

        public int getIndexOfChild(Object parent, Object child) {
            int returnIdx = -1;
            // Children are matched by identity, not equals.
            if (parent != child) {
                Object[] childArray = (Object[]) null;
                if (parent instanceof ProofLayout) {
                    childArray = mLayoutGroupSet.toArray();
                } else if (parent instanceof ImageGroup) {
                    childArray = ((ImageGroup) parent).getImageDataList().toArray();
                }
                // The loop stops at the first match. A child not present in the parent, and a
                // child equal to the parent, both report index -1.
                for (int childIdx = 0; (returnIdx == -1) && (childArray != null) && (childIdx < childArray.length); ++childIdx) {
                    if (childArray[childIdx] == child) {
                        returnIdx = childIdx;
                    }
                }
            }
            return returnIdx;
        }

        public Object getRoot() {
            // The root is the enclosing ProofLayout, so calls made on the root take the
            // ProofLayout branch of each method.
            return ProofLayout.this;
        }

        public boolean isLeaf(Object object) {
            // The layout is a leaf when it has no groups and a group when its image list is empty;
            // image data is always a leaf and any other object is not.
            boolean returnCode = false;
            if (object instanceof ProofLayout) {
                returnCode = mLayoutGroupSet.isEmpty();
            } else if (object instanceof ImageGroup) {
                returnCode = (((ImageGroup) object).getImageList().size() == 0);
            } else if (object instanceof ImageData) {
                returnCode = true;
            }
            return returnCode;
        }

        public void removeTreeModelListener(TreeModelListener l) {
            mTreeModelListeners.remove(l);
        }

        public void valueForPathChanged(TreePath path, Object newValue) {/* discard */}

    }


//------------------------------------------------------------
//  Fire the TreeModelListeners
//------------------------------------------------------------

    protected void fireTreeStructureChanged(Object treeNode) {

        // The event source is the ProofLayout, not the LayoutModel, and its path holds only the
        // given node.
        TreeModelEvent treeEvent = new TreeModelEvent(this, new Object[]{treeNode});
        for (int i = 0; i < mTreeModelListeners.size(); ++i) {
            TreeModelListener l = (TreeModelListener) mTreeModelListeners.get(i);
            l.treeStructureChanged(treeEvent);
        }
    }//fireTreeStructureChanged


//------------------------------------------------------------
// final getLayoutFile
//------------------------------------------------------------

    public final File getLayoutFile(String groupName) {
        // Resolves to "<layoutPath>/<groupName>/template.xml" and returns null when that file is
        // absent, so callers must check for null.
        File returnFile = new File(getLayoutPath(), groupName + "/template.xml");
        if (!returnFile.exists()) {
            returnFile = null;
        }
        return returnFile;
    }

    //------------------------------------------------------------
//  <<private fmt: updateImageCnt()>>
//------------------------------------------------------------

    private final void updateImageCnt() {
        // A span of zero yields a count of 0 instead of being used as a divisor.
        if (folioDesign().getProductSpan().span() == 0) {
            mCompositeImageCnt = 0;
        } else {
            // Full pages plus one partial page plus one cover page; for example, 10 proofs with a
            // span of 4 and a cover give 10/4 = 2, plus 1 for the remainder 2, plus 1 for the
            // cover, so 4.
            mCompositeImageCnt = ((mComponentProofCnt / folioDesign().getProductSpan().span()) +
                    (mComponentProofCnt % folioDesign().getProductSpan().span() > 0
                            ? 1
                            : 0) +
                    (folioDesign().isCoverIncluded()
                            ? 1
                            : 0));
        }
    }

//------------------------------------------------------------

    CropSet mCropsSet = null;

    public final CropSet getCropSet() {
        return mCropsSet;
    }

    private final void updateCropSet() {
        // For example, 8 by 10 gives aspect code 2, 20 by 10 gives code 1, and 10 by 10 gives code
        // 3, because that aspect falls inside the 0.95 to 1.05 band.
        final double[] productSize = {folioDesign().getOriginalWdt(), folioDesign().getOriginalHgt()};
        double productAspect = folioDesign().getOriginalWdt() / folioDesign().getOriginalHgt();
        // crop code by aspect: near square, landscape, portrait
        mCropsSet = new CropSet(new Rectangle2D.Double(0.0, 0.0, 1.0, 1.0),
                (((productAspect > 0.95) && (productAspect < 1.05)
                        ? 3
                        : ((productAspect > 1.0)
                                ? 1
                                : 2))),
                3);
        CropSet.resetCropSet(productAspect, 1.0, productSize, mCropsSet, true);
    }

//------------------------------------------------------------
//  wipeGeneratedLayout: Delete the previous layout
//  return:success.
//------------------------------------------------------------

    public final boolean wipeGeneratedLayout() {
        boolean retCode = true;
        // Each composite key is resolved under the layout path; results are ANDed, so one failure
        // makes the result false while the remaining files are still attempted, and an empty map
        // returns true.
        for (Iterator imageKeyIterator = mCompositeImagesMap.keySet().iterator(); imageKeyIterator.hasNext(); ) {
            File scratchPath = new File(getLayoutPath(), (String) imageKeyIterator.next());
            retCode &= SystemCatalogManager.wipeSystemFile(scratchPath);
        }
        return retCode;
    }

//------------------------------------------------------------
//  <<fmt: loadDesign()>>
//------------------------------------------------------------

    public final boolean loadDesign() {
        System.out.println("FolioLayout.loadDesign()");
        // An invalid design returns false at once and leaves the canvas fields and counts
        // untouched.
        boolean retCode = folioDesign().isDesignValid();
        if (retCode) {
            if (mSheetCanvasPict != null) {
                mSheetCanvasPict.flush();
                mSheetCanvasPict = null;
            }
            mSheetCanvasFile = null;
            // For example, iden "abc" gives the folder "layout.abc.sheet" under the canvas path.
            mSheetCanvasPath = new File(getCanvasPath(), "layout." + getLayoutIden() + ".sheet");
            if (mSheetCanvasPath != null) {
                // Success needs both the copied sheet description and a decoded thumbnail;
                // loadCanvasPict returns null on any read or decode error.
                mSheetCanvasFile = folioDesign().copySheetDesignToCanvas(mSheetCanvasPath);
                mSheetCanvasPict = loadCanvasPict(new File(mSheetCanvasPath, "thumb.jpg"));
                retCode = (mSheetCanvasFile != null && mSheetCanvasPict != null);
            }
            else {
                if (mSheetCanvasPict != null) {
                    mSheetCanvasPict.flush();
                    mSheetCanvasPict = null;
                }
                mSheetCanvasFile = null;
                mSheetCanvasPath = null;
            }
            // The cover is handled only if the sheet succeeded and the design includes a cover;
            // otherwise the cover thumbnail is flushed and all cover fields are cleared.
            if (retCode && folioDesign().isCoverIncluded()) {
                mCoverCanvasPath = new File(getCanvasPath(), "layout." + getLayoutIden() + ".cover");
                if (mSheetCanvasPath != null) {
                    mCoverCanvasFile = folioDesign().copyCoverDesignToCanvas(mCoverCanvasPath);
                    mCoverCanvasPict = loadCanvasPict(new File(mCoverCanvasPath, "thumb.jpg"));
                    retCode &= (mCoverCanvasFile != null && mCoverCanvasPict != null);
                }
                else {
                    if (mCoverCanvasPict != null) {
                        mCoverCanvasPict.flush();
                        mCoverCanvasPict = null;
                    }
                    mCoverCanvasFile = null;
                    mCoverCanvasPath = null;
                }
            }
            else {
                if (mCoverCanvasPict != null){
                    mCoverCanvasPict.flush();
                    mCoverCanvasPict = null;
                }
                mCoverCanvasFile = null;
                mCoverCanvasPath = null;
            }
        }
        // Counts and crop set are refreshed only when every step above succeeded.
        if (retCode) {
            updateImageCnt();
            updateCropSet();
        }
        return retCode;
    }

//------------------------------------------------------------
//  <<fmt:>> loadDesign() load the template, then the design
//------------------------------------------------------------

    public final boolean loadDesign(FolioTemplate folioTemplate) {
        // The template is loaded first; because of the short-circuit, loadDesign() is not called
        // when the template fails.
        boolean retCode = folioDesign().loadTemplate(folioTemplate);
        if (retCode && loadDesign()) {
            retCode = true;
        } else {
            retCode = false;
        }
        return retCode;
    }

    //------------------------------------------------------------
    // setSheetCanvasPict: save and keep the sheet thumbnail
    //------------------------------------------------------------

    public final void setSheetCanvasPict(BufferedImage fullImage)
            throws IOException {
        // The current thumbnail must be non-null, as it is after a successful loadDesign, or this
        // throws NullPointerException; the field is cleared before writing, so a failing save
        // leaves it null.
        mSheetCanvasPict.flush();
        mSheetCanvasPict = null;
        // Written as a JPEG at quality 0.95 to thumb.jpg in the sheet canvas folder; the given
        // image itself becomes the kept thumbnail.
        ImageUtils.saveJPEG(fullImage, getSheetCanvasPictPath(), 0.95f);
        mSheetCanvasPict = fullImage;
    }

    //------------------------------------------------------------
    // setCoverCanvasPict: save and keep the cover thumbnail
    //------------------------------------------------------------

    public final void setCoverCanvasPict(BufferedImage fullImage)
            throws IOException {
        // Same steps as the sheet setter, so it needs a cover thumbnail already loaded, which
        // loadDesign provides only when the design includes a cover.
        mCoverCanvasPict.flush();
        mCoverCanvasPict = null;
        ImageUtils.saveJPEG(fullImage, getCoverCanvasPictPath(), 0.95f);
        mCoverCanvasPict = fullImage;
    }

    public final BufferedImage getCoverCanvasNail() {
        return mCoverCanvasPict;
    }

    public final BufferedImage getSheetCanvasNail() {
        return mSheetCanvasPict;
    }

//------------------------------------------------------------
//  getCoverCanvasPictPath()
//------------------------------------------------------------

    public final File getCoverCanvasPictPath() {
        // Built from the current cover folder; if that folder is null, File treats the parent as
        // absent and the result is the relative path "thumb.jpg".
        return new File(mCoverCanvasPath, "thumb.jpg");
    }

//------------------------------------------------------------
//  getSheetCanvasPictPath()
//------------------------------------------------------------

    public final File getSheetCanvasPictPath() {
        return new File(mSheetCanvasPath, "thumb.jpg");
    }

//------------------------------------------------------------
//  <<fmt: loadCanvasPict() get the canvas photos from storage>>
//  Errors are printed and null is returned.
//------------------------------------------------------------

    BufferedImage loadCanvasPict(File xmlFile) {
        BufferedImage returnPict = null;
        try {
            // The stream is closed in the finally block even when decoding fails; errors are
            // printed to standard error and leave the result null.
            FileInputStream inputStream = new FileInputStream(xmlFile);
            try {
                JPEGImageDecoder jpegDecoder = JPEGCodec.createJPEGDecoder(inputStream);
                returnPict = jpegDecoder.decodeAsBufferedImage();
            } finally {
                inputStream.close();
            }
        } catch (FileNotFoundException execFNF) {
            execFNF.printStackTrace(System.err);
        } catch (ImageFormatException execIFE) {
            execIFE.printStackTrace(System.err);
        } catch (IOException execIOE) {
            execIOE.printStackTrace(System.err);
        }
        return returnPict;
    }

//------------------------------------------------------------
//  getProfile
//------------------------------------------------------------

    public StudioProfile getProfile() {
        return mStudioProfile;
    }

//*********************************************************************
// folio layout: reader (inner)
//*********************************************************************

//------------------------------------------------------------
// Reader (Inner Class)
//------------------------------------------------------------

    class FolioLayoutReader extends MetadataReader {

        /**
         * Last order created by loadLayoutOrderItem; handleNodeEnd attaches the element's note
         * text to it.
         */
        private volatile SystemOrder _digitalOrderInfo = null;
        /**
         * Project used to look up saved group names.
         */
        private ImageProject mSystemProject = null;

        FolioLayoutReader(ImageProject systemProject) {
            mSystemProject = systemProject;
        }

//------------------------------------------------------------
//  setLayoutLoadGroupFailCode()
//------------------------------------------------------------

        private void setLayoutLoadGroupFailCode() {
            // These setters write the outer mLayoutLoadCode, the only status openLayout leaves
            // after parsing.
            mLayoutLoadCode = kLayoutLoadGroupFailCode;
        }

//------------------------------------------------------------
//  setLayoutLoadOrderFailCode()
//------------------------------------------------------------

        private void setLayoutLoadOrderFailCode() {
            mLayoutLoadCode = kLayoutLoadOrderFailCode;
        }

//------------------------------------------------------------
//  loadLayoutItem
//------------------------------------------------------------

        void loadLayoutItem(final Attributes attributes) {
            // The name is decoded because writeMetadata encoded it; the iden is stored as written.
            setLayoutName(decode(attributes.getValue(XTAG_LAYOUT_NAME)));
            setLayoutIden(attributes.getValue(XTAG_LAYOUT_IDEN));
        }

//------------------------------------------------------------
// loadDesignItem
//------------------------------------------------------------

        void loadDesignItem(final Attributes attributes) {
            // The design element's attributes, together with this reader, are passed to the design
            // so it can restore its own state.
            folioDesign().openDesign(XTAG_DESIGN_ITEM, attributes, this);
        }

//------------------------------------------------------------
//  loadLayoutGroupList
//------------------------------------------------------------

        void loadLayoutGroupList(final Attributes attributes) {
            // Clears groups and the proof count so the saved list replaces the current groups
            // rather than adding to them.
            if (!mLayoutGroupSet.isEmpty()) {
                mLayoutGroupSet.clear();
                mComponentProofCnt = 0;
            }
        }

//------------------------------------------------------------
//  loadLayoutGroupItem
//------------------------------------------------------------

        void loadLayoutGroupItem(final Attributes attributes) {
            String groupName = decode(attributes.getValue(XTAG_LAYOUT_GROUP_NAME));
            // An unknown group name sets the group fail code, after which later groups and orders
            // are skipped; each group that is found goes through addLayoutGroup, so counts update
            // and listeners are notified.
            ImageGroup addGroup = mSystemProject.getGroupObjectByName(groupName);
            if (addGroup == null) {
                setLayoutLoadGroupFailCode();
            } else if (hasLayoutPassCode())
            {
                addLayoutGroup(addGroup);
            }
        }

//------------------------------------------------------------
//  loadLayoutOrderList
//------------------------------------------------------------

        void loadLayoutOrderList(final Attributes ulrMetadata) {
            // The order set is cleared so the saved orders replace the current ones.
            if (!mLayoutOrderSet.isEmpty()) {
                mLayoutOrderSet.clear();
            }
        }

//------------------------------------------------------------
//  loadLayoutOrderItem()
//------------------------------------------------------------

        void loadLayoutOrderItem(final Attributes ulrMetadata) {
            String orderTimeItrVal = ulrMetadata.getValue(XTAG_LAYOUT_ORDER_IDEN);
            if (orderTimeItrVal == null) {
                setLayoutLoadOrderFailCode();
            } else if (hasLayoutPassCode()) {
                // Reset before parsing so that a bad number leaves no order behind for this
                // element.
                _digitalOrderInfo = null;
                try {
                    // For example, "1234" gives an order for 1234L, while "12a" throws
                    // NumberFormatException, is printed, and sets the order fail code.
                    _digitalOrderInfo = new SystemOrder(Long.valueOf(orderTimeItrVal).longValue());
                } catch (NumberFormatException ne) {
                    ne.printStackTrace(System.err);
                }
                if (_digitalOrderInfo == null) {
                    setLayoutLoadOrderFailCode();
                } else {
                    // The order is stored at its start tag; handleNodeEnd later sets the note on
                    // this same object.
                    mLayoutOrderSet.add(_digitalOrderInfo);
                }
            }
        }

//------------------------------------------------------------
//  handleNodeEnd
//  param nodeTag:
//------------------------------------------------------------

        public void handleNodeEnd(String nodeTag, String nodeText) {
            // Only non-blank text of an order element is used, and the note is decoded to reverse
            // the encoding applied by writeMetadata.
            if ((nodeText != null) && (nodeText.trim().length() > 0) && (nodeTag.equals(XTAG_LAYOUT_ORDER_ITEM))
                    && (_digitalOrderInfo != null)) {
                _digitalOrderInfo.setOrderNote(decode(nodeText));
            }
        }

//------------------------------------------------------------
// handleNodeTop
//------------------------------------------------------------

        public void handleNodeTop(String nodeTag, Attributes ulrMetadata) {
            // Dispatches start tags to the loaders above; tags not listed here are ignored.
            if (nodeTag.equals(XTAG_LAYOUT_ITEM)) {
                loadLayoutItem(ulrMetadata);
            } else if (nodeTag.equals(XTAG_DESIGN_ITEM)) {
                loadDesignItem(ulrMetadata);
            } else if (nodeTag.equals(XTAG_LAYOUT_GROUP_LIST)) {
                loadLayoutGroupList(ulrMetadata);
            } else if (nodeTag.equals(XTAG_LAYOUT_GROUP_ITEM)) {
                loadLayoutGroupItem(ulrMetadata);
            } else if (nodeTag.equals(XTAG_LAYOUT_ORDER_LIST)) {
                loadLayoutOrderList(ulrMetadata);
            } else if (nodeTag.equals(XTAG_LAYOUT_ORDER_ITEM)) {
                loadLayoutOrderItem(ulrMetadata);
            }

        }

    }

}
