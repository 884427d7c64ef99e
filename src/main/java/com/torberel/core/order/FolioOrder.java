/*
 * Packs a lab order into one or more numbered zip archives inside a fresh order directory, and
 * writes an order.xml metadata entry into each archive. Callers first run
 * populateMaximumImageLayerSizesMap to get a reduction ratio for each image, then open a part with
 * loadOrderArchive, and then copy files with copyCompositeToOrder and copyComponentToOrder. A copy
 * opens a new part whenever the next file would push the current part past the layout's size
 * limit. mOrderArchiveFileMap records the one-based part that each composite key and file name
 * went into; it is used to skip duplicates and to fill the in-order elements. sealOrderArchive
 * renders the metadata through writeMetadata into each open part, then closes all streams.
 * wipeOrderArchive closes the streams and deletes the parts and the directory.
 */
package com.torberel.core.order;

import com.torberel.client.ImageMain;
import com.torberel.client.album.flush.DigitalCanvas;
import com.torberel.client.album.flush.ImageArea;
import com.torberel.client.album.flush.Layer;
import com.torberel.client.album.flush.TemplateDesigner;
import com.torberel.client.registration.Registration;
import com.torberel.core.DigitalException;
import com.torberel.core.StudioProfile;
import com.torberel.core.design.ProofDesign;
import com.torberel.core.design.ProofLayout;
import com.torberel.core.metadata.FolioProofCatalog;
import com.torberel.core.metadata.MetadataWriter;
import com.torberel.core.studio.StudioProject;
import com.torberel.core.system.SystemOrder;
import com.torberel.core.ui.common.TaskbarListener;
import com.torberel.utils.CropSet;
import com.torberel.utils.FileUtils;
import com.torberel.utils.ImageData;
import com.torberel.utils.LabPrintLab;
import com.torberel.utils.SystemPreferences;
import com.torberel.utils.XmlUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

/**
 * One instance holds the state of one order: the open parts, the part map and the reduction
 * ratios. mOrderName, mOrderItem, mOrderIden, mOrderType, mOrderNote and mOrderPart are inherited
 * from SystemOrder. Calls on an instance must not overlap, because they share one copy buffer and
 * one set of current streams.
 */
public class FolioOrder extends SystemOrder {

  /**
   * Element names written into order.xml. Each XTAG_ constant goes to MetadataWriter as an element
   * name, so changing a value changes the order.xml format itself.
   */
  private static final String XTAG_SYSTEM_BUILD_VERSION = "lp-version";
  private static final String XTAG_SYSTEM_ORDER_VERSION = "order-file-version";

  private static final String XTAG_ORDER_DOCUMENT =       "lab-prints-order";
  private static final String XTAG_ORDER_ITEM =           "order-number";
  private static final String XTAG_ORDER_NAME =           "order-name";
  private static final String XTAG_ORDER_TIME =           "order-time-stamp";
  private static final String XTAG_ORDER_TYPE =           "order-type";
  private static final String XTAG_ORDER_IDEN =           "order-id";

  /**
   * The uid element gets the registration photographer id. The low-res element is filled by
   * writePhotographerDetails.
   */
  private static final String XTAG_PHOTOGRAPHER_IDEN =    "uid";
  private static final String XTAG_PHOTOGRAPHER_PREF_LOWRES = "working-with-low-res";

  private static final String XTAG_STUDIO_NAME =          "studio-name";
  private static final String XTAG_STUDIO_ACCTCODE =      "account-number";
  /**
   * Written with the password taken from the lab catalog, not from the studio profile.
   */
  private static final String XTAG_STUDIO_PASSCODE =      "account-password";

  private static final String XTAG_STUDIO_CONTACT_NAME =  "studio-contact-name";
  private static final String XTAG_STUDIO_CONTACT_EMAIL = "email-address";
  private static final String XTAG_STUDIO_CONTACT_PHONE = "phone-number";
  private static final String XTAG_STUDIO_CONTACT_NOTES = "notes";

  /**
   * Wrapper element for the ship-to block. writeDropShippingDetails emits it only when client
   * information is included.
   */
  private static final String XTAG_DROPSHIP_ITEM =        "drop-ship";
  
  private static final String XTAG_DROPSHIP_CLIENT_NAME = "drop-ship-name";
  private static final String XTAG_DROPSHIP_ADDRESS_1 =   "drop-ship-address-1";
  private static final String XTAG_DROPSHIP_ADDRESS_2 =   "drop-ship-address-2";
  private static final String XTAG_DROPSHIP_LOCALE_NAME = "drop-ship-city";
  private static final String XTAG_DROPSHIP_REGION_NAME = "drop-ship-state";
  private static final String XTAG_DROPSHIP_POSTAL_CODE = "drop-ship-zip";
  private static final String XTAG_DROPSHIP_SERVICE_TYPE = "drop-ship-service";
  private static final String XTAG_DROPSHIP_INVOICE_FILE = "drop-ship-file";

  private static final String XTAG_PROJECT_NAME =         "project-name";
  private static final String XTAG_PROJECT_TYPE =         "job-type";
  private static final String XTAG_PROJECT_NUMBER_OF_ORDERS = "number-of-orders";
  private static final String XTAG_PROJECT_CURRENT_ORDER_NUMBER = "current-order-number";

  /**
   * The size-totals element holds one size and one qty child, both derived from the design product
   * and the layout quantity.
   */
  private static final String XTAG_IMAGE_TOTALS =         "total-images";
  private static final String XTAG_ORDER_SIZESET_LIST =   "size-totals";
  private static final String XTAG_ORDER_SIZESET_IDEN =   "size";
  private static final String XTAG_ORDER_SIZESET_QTTY =   "qty";

  /**
   * Order-level service list. It is written only when the design's services map is not empty.
   */
  private static final String XTAG_ORDER_SERVICE_LIST =   "lab-order-services";
  private static final String XTAG_ORDER_SERVICE_ITEM =   "order-service";
  private static final String XTAG_ORDER_SERVICE_IDEN =   "id";
  private static final String XTAG_ORDER_SERVICE_TEXT =   "description";
  private static final String XTAG_ORDER_SERVICE_FLAG =   "order-level-only";
  private static final String XTAG_ORDER_SERVICE_SIZE =   "order-service-sizes";

  private static final String XTAG_IMAGE_INFO =           "image-info";
  private static final String XTAG_IMAGE_NAME =           "name";
  private static final String XTAG_IMAGE_PART =           "in-order";

  private static final String XTAG_EVENT_LIST =           "events";
  private static final String XTAG_EVENT_ITEM =           "event";

  /**
   * For an ImageData, original and rotated sizes come from the high-res original size and the
   * high-res size. For a composite, both pairs come from the design's original size.
   */
  private static final String XTAG_IMAGE_ORIGINAL_WDT =   "original-size-width";
  private static final String XTAG_IMAGE_ORIGINAL_HGT =   "original-size-height";
  private static final String XTAG_IMAGE_ROTATION_WDT =   "rotated-size-width";
  private static final String XTAG_IMAGE_ROTATION_HGT =   "rotated-size-height";
  /**
   * Crop-set children. Each crop-set also carries a link value written under the XTAG_ORDER_ITEM
   * element name, and a product id under crop-set-image-size-id.
   */
  private static final String XTAG_IMAGE_CROPSET_LIST =   "crop-set-list";
  private static final String XTAG_IMAGE_CROPSET_ITEM =   "crop-set";
  private static final String XTAG_IMAGE_CROPSET_IDEN =   "crop-set-id";
  private static final String XTAG_IMAGE_CROPSET_BIAS =   "crop-set-type";
  private static final String XTAG_IMAGE_CROPSET_XPOS =   "crop-set-x0";
  private static final String XTAG_IMAGE_CROPSET_YPOS =   "crop-set-y0";
  private static final String XTAG_IMAGE_CROPSET_SWDT =   "crop-set-width";
  private static final String XTAG_IMAGE_CROPSET_SHGT =   "crop-set-height";
  private static final String XTAG_IMAGE_CROPSET_ROTE =   "crop-set-rotation";
  private static final String XTAG_IMAGE_CROPSET_TYPE =   "crop-set-parent";
  private static final String XTAG_IMAGE_CROPSET_LINK =   "crop-set-image-size-id";
  private static final String XTAG_IMAGE_SIZESET_LIST =   "image-sizes";
  private static final String XTAG_IMAGE_SIZESET_ITEM =   "image-size";
  private static final String XTAG_IMAGE_SIZESET_IDEN =   "size-id";
  private static final String XTAG_IMAGE_SIZESET_WDT  =   "width";
  private static final String XTAG_IMAGE_SIZESET_HGT  =   "height";
  private static final String XTAG_IMAGE_SIZESET_QTTY =   "qty";
  
  // The Order DOM document factory.
  //
  private DocumentBuilder             mDocumentFactory   =  null;

  // The Image-Template-Designer...
  //
  private TemplateDesigner          mImageDesigner     =  null;
  
  // The studio's project.
  private StudioProject            mStudioProject     =  null;
  
  /**
   * The lab catalog taken from ImageMain.mainImageMain when the order is built. It supplies the
   * lab password and the lab name used in the order note.
   */
  private LabPrintLab             mSystemCatalog     =  null;

  /**
   * When true, writeMetadata emits the drop-ship block. It must be set before sealOrderArchive to
   * have an effect.
   */
  boolean                             mClientInformationIncluded = false;

  /**
   * Keys of composites whose Document has already had image ids replaced by names. This keeps
   * replaceIdsWithNames to one run per composite, even though metadata is written once per part.
   */
  Set                                 mOrderArchiveItemSet = null;
  /**
   * Maps a composite key or a copied file name to the Long one-based part it went into. A present
   * key means that name is never copied again.
   */
  Map                                 mOrderArchiveFileMap = null;
  /**
   * Parallel lists: index i holds the File, FileOutputStream and ZipOutputStream of part i.
   * loadOrderArchive appends to all three together.
   */
  List                                mOrderArchiveFileList = null;
  List                                mOrderArchiveFileStreamList = null;
  List                                mOrderArchiveDataStreamList = null;

  // Map of all job images to their respective zoom ratio based on the image's largest size in a project.
  //
  Map                                 mImageAspectRatioMap = null;
  
  /**
   * Zero-based index of the part that received the last successful File copy, or -1 before any.
   * wipeOrderArchive closes this many zip streams.
   */
  long                                mOrderArchiveSeal  =       -1;
  /**
   * Zero-based index of the most recently opened part, or -1 before any. It is set to the list
   * size at the start of each loadOrderArchive call, even if the open then fails.
   */
  long                                mOrderArchivePart  =       -1;
  /**
   * Order directory, created once by getOrderPath and reused for every part. wipeOrderArchive
   * deletes it after the part files.
   */
  File                                mOrderArchivePath  =     null;
  /**
   * The current part's file and streams. Every copy writes through these, and loadOrderArchive
   * switches them to each new part.
   */
  File                                mOrderArchiveFile  =     null;
  FileOutputStream                    mOrderArchiveFileStream = null;
  ZipOutputStream                     mOrderArchiveDataStream = null;

  /**
   * Buffer size in bytes for copyFileIntoOrderFile. A 3000-byte file is copied in three reads:
   * 1024, 1024 and 952 bytes.
   */
  private static final int DataSize = 1024;


  /**
   * copyComponentToOrder uses this to decide whether reduceImage runs before the image is copied
   * into the archive.
   */
  private boolean isImageToBeReduced(ImageData imageData) {

    // The ratio comes from populateMaximumImageLayerSizesMap; an image without a recorded ratio is
    // not reduced. A ratio below 1 means the largest layer needs fewer pixels than the image
    // has: 1500 px of layer for a 3000 px side gives 0.5.
    Double ratio = (mImageAspectRatioMap == null) ? null : (Double)mImageAspectRatioMap.get(imageData.getID());
    if (ratio != null && ratio < 1D)
      return true;
    else 
      return false;
  }

  /**
   * Gets the orderFile attribute of the FolioOrder object
   *
   * @return   The orderFile value
   */
  public File getOrderFile() {
    // The part file opened most recently. It is null until loadOrderArchive has succeeded once.
    return mOrderArchiveFile;
  }


  // Order file support methods
  // --------------------------------------------------------------------------
  protected final StudioProject             studioProject()            { return mStudioProject; }
  protected final LabPrintLab             systemCatalog()            { return mSystemCatalog; }
  
  protected final TemplateDesigner         compositeDesigner()         { return mImageDesigner; }
  protected final DocumentBuilder         documentFactory()          { return mDocumentFactory; }

  protected final FileOutputStream        orderArchiveFileStream()       { return mOrderArchiveFileStream; }
  protected final ZipOutputStream         orderArchiveDataStream()       { return mOrderArchiveDataStream; }
  protected final File                  orderArchiveFile()           { return mOrderArchiveFile; }
  /**
   * Bytes of the current part already on disk. The zip stream buffers compressed data, so this can
   * lag what was written. It needs a part to be loaded first, because mOrderArchiveFile is null
   * before that.
   */
  protected final long                orderArchiveSize()           { return mOrderArchiveFile.length(); }
  /**
   * One-based part number: 0 before any load, 1 after the first load opens Part0. This is the
   * value stored in mOrderArchiveFileMap and written as in-order and number-order-files.
   */
  protected final long                orderArchivePart()           { return (mOrderArchivePart + 1); }

  /**
   * Controls whether the drop-ship block is written. It is read during writeMetadata, so set it
   * before sealing.
   */
  public void setClientInformationIncluded(boolean isClientInformationIncluded) {
    mClientInformationIncluded = isClientInformationIncluded;
  }

  public boolean isClientInformationIncluded() {
    return mClientInformationIncluded;
  }


  // XML Order element value accessor methods.
  //
  private final String orderItemXVal()      { return String.valueOf(mOrderItem); }
  private final String orderNameXVal()      { return mOrderName; }
  /**
   * The order-time-stamp element carries mOrderIden as text.
   */
  private final String orderTimeXVal()      { return String.valueOf(mOrderIden); }
  private final String orderTypeXVal()      { return String.valueOf(mOrderType); }
  /**
   * The order-id element is always written empty.
   */
  private final String orderIdenXVal()      { return ""; }

  /**
   * Fixed value written as order-file-version in every order.xml.
   */
  private final String systemOrderVersion() { return "2.4"; }
  private final String systemBuildVersion() { return SystemPreferences.TORBEREL_BUILD; }

  /**
   * URL-encodes the text in UTF-8, so "Smith & Co" becomes "Smith+%26+Co". UTF-8 is a charset
   * every Java runtime supports, so the catch never changes the result.
   */
  private final String encode(String xml)
  {
    try { xml = URLEncoder.encode(xml, "UTF-8"); } catch (UnsupportedEncodingException uee_dont_care) { uee_dont_care.printStackTrace(System.err); }
    return xml;
  }
  
  /**
   * The project name is URL-encoded, while the job type is passed on unencoded.
   */
  private final String projectNameXVal()     { return encode(studioProject().getProjectName()); }
  private final String projectTypeXVal()     { return studioProject().imageProject().getProjectPreferences().getJobType(); }

  private final String photographerIdenXVal() { return Registration.getPhotographerID(); }
  
  /**
   * Only the studio name is URL-encoded. The contact name, phone, email and account are passed to
   * renderElement as they are.
   */
  private final String studioName(StudioProfile preferences)            { return encode(preferences.getStudioName()); }
  private final String studioContactName(StudioProfile preferences) { return preferences.getContactName(); }
  private final String studioContactPhone(StudioProfile preferences) { return preferences.getContactPhone(); }
  private final String studioContactEmail(StudioProfile preferences) { return preferences.getContactEmail(); }
  private final String studioAccountIden(StudioProfile preferences)     { return preferences.getAccountIden(); }
  /**
   * The password comes from the lab catalog rather than from the profile passed in.
   */
  private final String studioPassCode()     { return systemCatalog().getPhotographerLabPW(); }
  /**
   * Order notes come from the layout, not the studio profile. writePhotographerDetails reuses this
   * value.
   */
  private final String studioContactNotes(ProofLayout folioLayout) { return folioLayout.getOrderNotes(); }
  /**
   * Drop-ship service and invoice file are written as empty elements.
   */
  private String dropshipService() { return ""; }
  private String dropshipInvoice() { return ""; }

  /**
   * Composite width from the design: the value goes through its string form and is truncated
   * toward zero, so 2400.7 becomes "2400". The layout argument is not read.
   */
  private String imageOriginalWdtXVal(ProofLayout folioLayout, ProofDesign folioDesign) {
    return String.valueOf(Double.valueOf(String.valueOf(folioDesign.getOriginalWdt())).intValue());
  }

  private String imageOriginalHgtXVal(ProofLayout folioLayout, ProofDesign folioDesign) {
    return String.valueOf(Double.valueOf(String.valueOf(folioDesign.getOriginalHgt())).intValue());
  }

  /**
   * Returns the same design width as imageOriginalWdtXVal. The caller swaps width and height for
   * rotated composites.
   */
  private String imageRotationWdtXVal(ProofLayout folioLayout, ProofDesign folioDesign) {
    return String.valueOf(Double.valueOf(String.valueOf(folioDesign.getOriginalWdt())).intValue());
  }

  private String imageRotationHgtXVal(ProofLayout folioLayout, ProofDesign folioDesign) {
    return String.valueOf(Double.valueOf(String.valueOf(folioDesign.getOriginalHgt())).intValue());
  }

  /**
   * The high-res original size is used for original-size, and the current high-res size for
   * rotated-size.
   */
  private String imageOriginalWdtXVal(ImageData imageData) {
    return String.valueOf(imageData.getHighResOriginalSize().width);
  }

  private String imageOriginalHgtXVal(ImageData imageData) {
    return String.valueOf(imageData.getHighResOriginalSize().height);
  }

  private String imageRotationWdtXVal(ImageData imageData) {
    return String.valueOf(imageData.getHighResSize().width);
  }

  private String imageRotationHgtXVal(ImageData imageData) {
    return String.valueOf(imageData.getHighResSize().height);
  }

  // --------------------------------------------------------------------------


  public FolioOrder(long orderItem, String orderName, String orderType, TemplateDesigner imageDesigner, StudioProject studioProject) throws DigitalException
  {
    // The superclass stores item, name and type first. construct then sets up the collections and
    // the parser. mImageDesigner is assigned afterwards, so construct must not use
    // compositeDesigner().
    super(orderItem, orderName, orderType);
    construct(orderName, orderType, studioProject);

    mImageDesigner     = imageDesigner;
  }

  /**
   * Initializes the order's archive bookkeeping and the DOM document builder.
   *
   * @param  orderName     The order's name.
   * @param  orderType     The order's type.
   * @param  studioProject The studio project the order is made from.
   * @exception  DigitalException  Thrown if the order state or the document
   *      builder cannot be created.
   */
  private final void construct(String orderName, String orderType, StudioProject studioProject) throws DigitalException {

    // Main Order Properties
    //
    mOrderType         = orderType;
    mStudioProject     = studioProject;
    // The lab is read from the global ImageMain instance when the order is built, not when the
    // order is sealed.
    mSystemCatalog     = ImageMain.mainImageMain.getLab();

    // Fresh, empty bookkeeping for this order. loadOrderArchive, the copy methods and the metadata
    // writers all depend on these collections being non-null.
    mOrderArchiveFileList       = (List) new LinkedList();
    mOrderArchiveFileStreamList = (List) new LinkedList();
    mOrderArchiveDataStreamList = (List) new LinkedList();
    mOrderArchiveFileMap        = (Map) new HashMap();
    mOrderArchiveItemSet        = (Set) new HashSet();

    if (mOrderArchiveFileList       == null ||
        mOrderArchiveFileStreamList == null ||
        mOrderArchiveDataStreamList == null ||
        mOrderArchiveFileMap        == null ||
        mOrderArchiveItemSet        == null) {
      throw new DigitalException("FolioGenerator failed to construct...");
    }

    try {
      boolean resultCode = true;

      if (!resultCode) {
        throw new DigitalException("DigitalOrder exception: Failed to create scale-image path.");
      }

      // One DocumentBuilder is reused to parse every composite layout file. DocumentBuilder
      // instances are not thread-safe, so metadata for one order must be written from one thread.
      mDocumentFactory     = DocumentBuilderFactory.newInstance().newDocumentBuilder();

      // Never resolve external entities or DTDs referenced by parsed layout files.
      mDocumentFactory.setEntityResolver(new EntityResolver() {
        // Every external entity or DTD resolves to empty input, so parsing a layout file neither
        // fails on a missing DTD nor opens the referenced location.
        public InputSource resolveEntity(String publicId, String systemId) {
          return new InputSource(new StringReader(""));
        }
      });

    } catch (NullPointerException npe) {
      npe.printStackTrace(System.err);
      // Both setup failures are printed and rethrown as DigitalException, so a half-built order
      // never reaches the caller.
      throw (new DigitalException("DigitalOrder exception: " + npe));

    } catch (ParserConfigurationException pce) {
      pce.printStackTrace(System.err);
      throw (new DigitalException("DigitalOrder exception: " + pce));
    }
  }

  /**
   * Opens a new order file.
   *
   * @param  folioLayout  The layout used in the current order.
   * @return              true if the order file is successfully loaded.
   */

  public boolean loadOrderArchive(ProofLayout folioLayout) {

    // The next part index equals the number of parts already opened: 0 on the first call, 1 on the
    // second.
    mOrderArchivePart = (long) mOrderArchiveFileList.size();

    FileOutputStream fdos = null;
    ZipOutputStream dzos = null;

    // Part file names are zero-based, while the in-order numbers are one-based. "Smith_Part0.zip"
    // is part 1 in the metadata.
    File orderFile = new File(getOrderPath(folioLayout), mOrderName + "_Part" + mOrderArchivePart + ".zip");
    // If getOrderPath returns null, the File has no parent and this branch reports failure. mkdir
    // creates only the last directory level.
    if (orderFile == null || orderFile.getParentFile() == null || !(orderFile.getParentFile().exists() || orderFile.getParentFile().mkdir())) {

      dzos = null;
      fdos = null;
      orderFile = null;

    } else {

      try {

        // Creates or truncates the part file. A FileNotFoundException here leaves the previous
        // part current.
        fdos = new FileOutputStream(orderFile);

        if (fdos != null) {
          dzos = new ZipOutputStream(fdos);
        }

        if (dzos != null) {

          // The new part becomes current. Earlier parts stay open in the lists, because
          // sealOrderArchive later writes order.xml into every one of them.
          mOrderArchiveFile           = orderFile;
          mOrderArchiveFileStream     = fdos;
          mOrderArchiveDataStream     = dzos;

          mOrderArchiveFileList.add(orderFile);
          mOrderArchiveFileStreamList.add(fdos);
          mOrderArchiveDataStreamList.add(dzos);

        } else {

          fdos = null;
          orderFile = null;
        }

      } catch (FileNotFoundException fnfe) {

        dzos      = null;
        fdos      = null;
        orderFile = null;

        fnfe.printStackTrace(System.err);
      }
    }

    if (dzos != null) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Writes the order metadata into every open order archive and closes all
   * archive streams.
   *
   * @param  progressMonitor   The progress monitor used by this generator.
   * @param  folioLayout       The layout used in the current order.
   * @param  folioDesign       The design used in the current order.
   * @return                   true if processing should continue.
   */

  public boolean sealOrderArchive(TaskbarListener progressMonitor, ProofLayout folioLayout, ProofDesign folioDesign) {

    // Two passes. The first writes order.xml into each zip stream and closes it; the second closes
    // the file streams and sets the order note. Each pass is skipped if the monitor has already
    // stopped.
    if (progressMonitor.continueProcessing()) {

      // seal down response file and include in the order.
      //
      try {

        // Because the metadata is rendered after all copying, every part gets the same
        // number-order-files and in-order values, which are complete for the whole order.
        Iterator itor = mOrderArchiveDataStreamList.iterator();
        java.io.IOException closeFailure = null;

        while (itor.hasNext()) {

          ZipOutputStream ostr = (ZipOutputStream)itor.next();

          // A stopped monitor skips the metadata for this and later parts, but each stream is
          // still flushed and closed below.
          if (progressMonitor.continueProcessing()) {

            boolean resultCode = makeOrderArchive(ostr, folioLayout, folioDesign);
            // A failed write is fed into the monitor, which stops order.xml from being written
            // into the remaining parts.
            progressMonitor.continueProcessing(resultCode);
            
            // mOrderPart advances once per archive written. It counts the archives sealed.
            mOrderPart += 1;
          }
          
          // A close failure is recorded and the loop goes on, so one bad stream does not leave the
          // others open. Only the first failure is rethrown.
          try {
            ostr.flush();
            ostr.close();
          } catch (java.io.IOException ioe) {
            if (closeFailure == null) closeFailure = ioe;
          }
        }

        if (closeFailure != null) throw closeFailure;

      } catch (java.io.IOException ioe) {

        progressMonitor.stopProgressBar();
        System.err.println(" COULD NOT CLOSE DATA OUTPUT STREAM: " + ioe);

      }
    }

    // If the first pass ran, closing each ZipOutputStream already closed its FileOutputStream.
    // Flushing and closing a closed FileOutputStream does not fail.
    if (progressMonitor.continueProcessing()) {

      try {

        Iterator itor = mOrderArchiveFileStreamList.iterator();

        while (itor.hasNext()) {

          FileOutputStream ostr = (FileOutputStream)itor.next();

          ostr.flush();
          ostr.close();
        }
        
        // The note shown for the order is the lab name when the order is posted, otherwise the
        // order directory path.
        if (folioLayout.hasPostOrderMethodType()) {  // Order has been posted to the lab.
          mOrderNote = new String("Order posted to " + systemCatalog().getLabName());
          
        } else {
          mOrderNote = new String(getOrderPath(folioLayout).getAbsolutePath());
        }

      } catch (java.io.IOException ioe) {

        progressMonitor.stopProgressBar();
        System.err.println(" COULD NOT CLOSE FILE OUTPUT STREAM: " + ioe);
      }
    }
    
    // true only if both passes completed without the monitor being stopped.
    return progressMonitor.continueProcessing();
  }

  /**
   * Wipes the order file from disk.
   *
   * @return    true if the order file is successfully deleted.
   */

  public boolean wipeOrderArchive() {

    // Deletion results are combined with a non-short-circuit AND, so every file is still attempted
    // after one delete fails.
    boolean returnCode = true;

    try {

      Iterator itor = mOrderArchiveDataStreamList.iterator();

      // Closes at most mOrderArchiveSeal zip streams, counted from the first part. With the
      // initial -1 none are closed here.
      for (long i = 0, l = mOrderArchiveSeal; i < l && itor.hasNext(); i++) {
        ((ZipOutputStream)itor.next()).close();
      }

      // All file streams are closed before deleting, because some platforms refuse to delete a
      // file that is still open.
      for (itor = mOrderArchiveFileStreamList.iterator(); itor.hasNext();) {
        ((FileOutputStream)itor.next()).close();
      }

      for (itor = mOrderArchiveFileList.iterator(); itor.hasNext();) {
        returnCode = returnCode & ((File)itor.next()).delete();
      }

      // The directory goes last: File.delete removes only an empty directory, so it fails if any
      // part file survived.
      if (mOrderArchivePath != null && mOrderArchivePath.exists()) {
        returnCode = returnCode & mOrderArchivePath.delete();
      }

    } catch (java.io.IOException ioe) {
      // An IOException ends the wipe at that point. Files not yet reached stay on disk, and the
      // result reflects only the deletes already tried.
      ioe.printStackTrace(System.err);
    }

    return returnCode;
  }

  /**
   * Copy buffer and read count, shared by every copyFileIntoOrderFile call on this instance, so
   * copies must not run concurrently.
   */
  private volatile byte[] _data = new byte[DataSize];
  private volatile int _size = 0;

  /**
   * Adds dataFile as one archive entry named entryName. Errors are printed and reported by
   * stopping the progress bar; nothing is thrown to the caller.
   */
  protected void copyFileIntoOrderFile(TaskbarListener progressMonitor, ZipOutputStream estr, File dataFile, String entryName) {

    ZipEntry eEntry = new ZipEntry(entryName);
    if (eEntry != null) {
      
      try {

        // The input is opened before the entry is created, so a missing file adds no entry to the
        // archive.
        FileInputStream istr = new FileInputStream(dataFile);
        try {

        estr.putNextEntry(eEntry);

        // The monitor is checked before each read. Stopping mid-copy leaves a truncated entry.
        // read returns -1 at end of file, which ends the loop.
        while ((progressMonitor.continueProcessing()) && ((_size = istr.read(_data)) > 0)) {
          estr.write(_data, 0, _size);
        }

        estr.flush();
        istr.close();
        
        // Closing the entry lets the next putNextEntry start cleanly. If an exception occurs
        // earlier, the entry is left open.
        estr.closeEntry();
        } finally {
          istr.close();
        }

      } catch (java.io.FileNotFoundException fnfe) {

        // Either failure stops the progress bar. Callers detect the problem through
        // progressMonitor.continueProcessing().
        progressMonitor.stopProgressBar();
        fnfe.printStackTrace(System.err);

      } catch (java.io.IOException ioe) {

        progressMonitor.stopProgressBar();
        ioe.printStackTrace(System.err);

      }
    }
  }

  /**
   * Writes the order.xml entry into the given order archive.
   *
   * @param  estr               The archive stream to write the entry into.
   * @param  folioLayout        The layout used in the current order.
   * @param  folioDesign        The design used in the current order.
   * @return                    true if the entry was written successfully.
   */

  public boolean makeOrderArchive(ZipOutputStream estr, ProofLayout folioLayout, ProofDesign folioDesign) {

    // Returns false on any IOException, SAX, parser or transformer failure; each of these is
    // printed rather than rethrown.
    boolean returnCode = false;

    try {

      // Each part gets its own order.xml entry. The entry is left open here; the zip stream's
      // close in sealOrderArchive finishes it.
      ZipEntry eEntry = new ZipEntry("order.xml");
      if (eEntry != null) {
        
        estr.putNextEntry(eEntry);

        // The writer renders straight into the entry. renderDocumentTop must come before
        // writeMetadata and renderDocumentEnd after it for a complete document.
        MetadataWriter folioWriter = new MetadataWriter(estr);

        folioWriter.renderDocumentTop();
        
        writeMetadata(folioLayout, folioDesign, folioWriter);

        folioWriter.renderDocumentEnd();

        returnCode = true;
      }

    } catch (java.io.IOException ioe) {

      ioe.printStackTrace();
    
    } catch (SAXException sax) {
      
      sax.printStackTrace();
    
    } catch (ParserConfigurationException sax) {
      
      sax.printStackTrace();
    
    } catch (TransformerException tx) {
      
      tx.printStackTrace();
    }

    return returnCode;
  }

  /**
   * Writes the order metadata document.
   *
   * @param  folioLayout     The layout used in the current order.
   * @param  folioDesign     The design used in the current order.
   * @param  folioWriter     The writer the metadata is rendered into.
   */
  public void writeMetadata(ProofLayout folioLayout, ProofDesign folioDesign, MetadataWriter folioWriter) throws java.io.IOException, SAXException, ParserConfigurationException, TransformerException
  {

    // The order of the calls below fixes the order of the sections in order.xml: versions, order,
    // studio, photographer, drop-ship, project, products, images, services.
    folioWriter.renderElementTop(XTAG_ORDER_DOCUMENT, null);
    
    // XTAG: [0]
    //
    // order-file-version
    //
    // 0 ORDER SYSTEM VERSION
    // 1 LAB POST ORDER SYSTEM VERSION
    //

    folioWriter.renderLine();
    
    folioWriter.renderElement(XTAG_SYSTEM_ORDER_VERSION, systemOrderVersion(), null);

    // XTAG: [1]
    //
    // lp-version
    //
    // 0 ORDER SYSTEM BUILD NUMBER
    // 1 LAB POST ORDER SYSTEM BUILD NUMBER
    //

    folioWriter.renderElement(XTAG_SYSTEM_BUILD_VERSION, systemBuildVersion(), null);

    // XTAG: [4..10]
    //
    writeOrderDetails(folioWriter);

    // XTAG: [23..30]
    //
    writeStudioDetails(folioWriter, folioLayout);

    // The uid and low-res elements follow the studio block.
    writePhotographerDetails(folioWriter, folioLayout);

    // XTAG: [31..40]
    //
    writeDropShippingDetails(folioWriter, folioLayout);

    // XTAG: [41..50]
    //
    writeProjectDetails(folioWriter);

    // XTAG: ----------------
    //
    writeProductDetails(folioLayout, folioDesign, folioWriter);

    // XTAG: ----------------
    //
    writeImageDetails(folioLayout, folioDesign, folioWriter);

    // XTAG: ----------------
    //
    writeOrderServiceDetails(folioLayout, folioDesign, folioWriter);

    folioWriter.renderElementEnd(XTAG_ORDER_DOCUMENT);
  }


  /**
   * Writes number, name, time stamp, type, id and part count as sibling elements directly under
   * the root.
   */
  private void writeOrderDetails(MetadataWriter folioWriter) throws java.io.IOException {

    // XTAG: [4]
    //
    // order-number
    //
    // 0 ORDER SEQUENCE NUMBER
    // 1 LAB POST ORDER SEQUENCE NUMBER
    //

    folioWriter.renderElement(XTAG_ORDER_ITEM, orderItemXVal(), null);

    // XTAG: [5]
    //
    // order-name
    //
    // 0 ORDER NAME
    // 1 LAB POST ORDER NAME
    //

    folioWriter.renderElement(XTAG_ORDER_NAME, folioWriter.encode(orderNameXVal()), null);

    // XTAG: [6]
    //
    // order-time
    //
    // 0 CURRENT ORDER TIME-STAMP
    // 1 LAB POST ORDER TIME-STAMP
    //

    folioWriter.renderElement(XTAG_ORDER_TIME, orderTimeXVal(), null);

    // XTAG: [7]
    //
    // order-type
    //
    // 0 CURRENT ORDER TYPE : FOLIO ORDER - FOLIO
    // 1 LAB POST ORDER TYPE : LAB POST ORDER - POST
    //

    folioWriter.renderElement(XTAG_ORDER_TYPE, orderTypeXVal(), null);

    // XTAG: [8]
    //
    // order-id
    //

    folioWriter.renderElement(XTAG_ORDER_IDEN, orderIdenXVal(), null);

    // XTAG: [9]
    //
    // number of order archive parts
    //

    folioWriter.renderElement("number-order-files", String.valueOf(orderArchivePart()), null);

  }


  /**
   * Each service is written as order-level-only "true" with an empty size list. The order follows
   * the map's value iteration.
   */
  private void writeOrderServiceDetails(ProofLayout folioLayout, ProofDesign folioDesign, MetadataWriter folioWriter) throws java.io.IOException {

    // XTAG: [?0..?9]
    // lab-order-services
    //

    Map servicesMap = folioDesign.getServicesMap();

    // An empty services map produces no lab-order-services element at all, not even an empty one.
    if (servicesMap.size() > 0) {

      // XTAG: [?0]
      //
      // lab-order-services
      //
      // Order-level lab services.
      //

      folioWriter.renderElementTop(XTAG_ORDER_SERVICE_LIST, null);

      Iterator itor = servicesMap.values().iterator();
      while (itor.hasNext()) {

        // Map values must be FolioServiceItem instances; any other value type throws
        // ClassCastException and aborts the metadata.
        FolioProofCatalog.FolioServiceItem serviceItem = (FolioProofCatalog.FolioServiceItem)itor.next();

        folioWriter.renderElementTop(XTAG_ORDER_SERVICE_ITEM, null);

        // XTAG: [?1]
        //
        // order-service-iden
        //

        folioWriter.renderElement(XTAG_ORDER_SERVICE_IDEN, serviceItem.getServiceIden(), null);

        // XTAG: [?2]
        //
        // order-service-text
        //

        folioWriter.renderElement(XTAG_ORDER_SERVICE_TEXT, serviceItem.getServiceText(), null);

        // XTAG: [?3]
        //
        // order-service-flag
        //

        folioWriter.renderElement(XTAG_ORDER_SERVICE_FLAG, "true", null);

        // XTAG: [?4]
        //
        // order-service-size
        //

        folioWriter.renderElement(XTAG_ORDER_SERVICE_SIZE, "", null);

        // Each order-service element is closed before the next service starts.
        folioWriter.renderElementEnd(XTAG_ORDER_SERVICE_ITEM);
      }

      folioWriter.renderElementEnd(XTAG_ORDER_SERVICE_LIST);
    }
  }


  /**
   * Writes project name and job type as sibling elements under the root.
   */
  private void writeProjectDetails(MetadataWriter folioWriter) throws java.io.IOException {

    // XTAG: [41]
    //
    // project-name
    //
    // 0 CURRENT PROJECT NAME
    // 1 LAB POST ORDER PROJECT NAME
    //

    folioWriter.renderElement(XTAG_PROJECT_NAME, projectNameXVal(), null);

    // XTAG: [42]
    //
    // job-type
    //

    folioWriter.renderElement(XTAG_PROJECT_TYPE, projectTypeXVal(), null);
  }


  /**
   * Elements are written in this sequence: name, account, password, contact name, email, phone,
   * notes. All values except the password come from the layout's profile.
   */
  private void writeStudioDetails(MetadataWriter folioWriter, ProofLayout folioLayout) throws java.io.IOException {

    // XTAG: [24]
    //
    // studio-name
    //
    // 0 CURRENT PHOTOGRAPHER STUDIO NAME
    // 1 LAB POST ORDER PHOTOGRAPHER STUDIO NAME
    //

    folioWriter.renderElement(XTAG_STUDIO_NAME, studioName(folioLayout.getProfile()), null);

    // XTAG: [25]
    //
    // account-number
    //
    // 0 CURRENT PHOTOGRAPHER ACCOUNT-NUMBER
    // 1 LAB POST ORDER PHOTOGRAPHER ACCOUNT-NUMBER
    //

    folioWriter.renderElement(XTAG_STUDIO_ACCTCODE, studioAccountIden(folioLayout.getProfile()), null);

    // XTAG: [26]
    //
    // account-password
    //
    // 0 CURRENT PHOTOGRAPHER ACCOUNT-PASSWORD
    // 1 LAB POST ORDER PHOTOGRAPHER ACCOUNT-PASSWORD
    //

    folioWriter.renderElement(XTAG_STUDIO_PASSCODE, studioPassCode(), null);

    // XTAG: [28]
    //
    // studio-contact-name
    //
    // 0 STUDIO CONTACT NAME
    // 1 STUDIO CONTACT NAME
    //

    folioWriter.renderElement(XTAG_STUDIO_CONTACT_NAME, studioContactName(folioLayout.getProfile()), null);

    // XTAG: [27]
    //
    // email-address
    //
    // 0 STUDIO CONTACT EMAIL ADDRESS
    // 1 STUDIO CONTACT EMAIL ADDRESS
    //

    folioWriter.renderElement(XTAG_STUDIO_CONTACT_EMAIL, studioContactEmail(folioLayout.getProfile()), null);

    // XTAG: [29]
    //
    // phone-number
    //
    // 0 STUDIO CONTACT PHONE NUMBER
    // 1 STUDIO CONTACT PHONE NUMBER
    //

    folioWriter.renderElement(XTAG_STUDIO_CONTACT_PHONE, studioContactPhone(folioLayout.getProfile()), null);

    // XTAG: [30]
    //
    // notes
    //
    // 0 ORDER NOTES ENTERED DURING LAB POST ORDER
    // 1 ORDER NOTES ENTERED DURING LAB POST ORDER
    //

    folioWriter.renderElement(XTAG_STUDIO_CONTACT_NOTES, studioContactNotes(folioLayout), null);

  }


  /**
   * The notes value from studioContactNotes is written a second time here, under the low-res
   * element.
   */
  private void writePhotographerDetails(MetadataWriter folioWriter, ProofLayout folioLayout) throws java.io.IOException {

    // XTAG: [24]
    //
    // uid
    //
    // 0 CURRENT PHOTOGRAPHER UID
    // 1 CURRENT PHOTOGRAPHER UID
    //

    folioWriter.renderElement(XTAG_PHOTOGRAPHER_IDEN, photographerIdenXVal(), null);

    // XTAG: [25]
    //
    // working-with-low-res
    //
    // Filled with the layout's order notes.
    //

    folioWriter.renderElement(XTAG_PHOTOGRAPHER_PREF_LOWRES, studioContactNotes(folioLayout), null);

  }


  /**
   * The whole drop-ship element is omitted unless setClientInformationIncluded(true) was called.
   * Its fields come from the layout's ship-to values.
   */
  private void writeDropShippingDetails(MetadataWriter folioWriter, ProofLayout folioLayout) throws java.io.IOException {

    // XTAG: [?0..?9]
    // drop-ship
    //

    if (isClientInformationIncluded()) {

      // XTAG: [?0]
      //
      // drop-ship
      //
      // Client contact information.
      //

      folioWriter.renderElementTop(XTAG_DROPSHIP_ITEM, null);

      // XTAG: [?1]
      //
      // drop-ship-name
      //
      // Client contact information.
      //

      folioWriter.renderElement(XTAG_DROPSHIP_CLIENT_NAME, folioLayout.getShipToName(), null);

      // XTAG: [?2]
      //
      // drop-ship-address-1
      //
      // Client contact information.
      //

      folioWriter.renderElement(XTAG_DROPSHIP_ADDRESS_1, folioLayout.getShipToAddress1(), null);

      // XTAG: [?3]
      //
      // drop-ship-address-2
      //
      // Client contact information.
      //

      folioWriter.renderElement(XTAG_DROPSHIP_ADDRESS_2, folioLayout.getShipToAddress2(), null);

      // XTAG: [?4]
      //
      // drop-ship-locale-name
      //
      // Client contact information.
      //

      folioWriter.renderElement(XTAG_DROPSHIP_LOCALE_NAME, folioLayout.getShipToCity(), null);

      // XTAG: [?5]
      //
      // drop-ship-region-name
      //
      // Client contact information.
      //

      folioWriter.renderElement(XTAG_DROPSHIP_REGION_NAME, folioLayout.getShipToState(), null);

      // XTAG: [?6]
      //
      // drop-ship-postal-code
      //
      // Client contact information.
      //

      folioWriter.renderElement(XTAG_DROPSHIP_POSTAL_CODE, folioLayout.getShipToZip(), null);

      // XTAG: [?7]
      //
      // drop-ship-service-type
      //

      folioWriter.renderElement(XTAG_DROPSHIP_SERVICE_TYPE, dropshipService(), null);

      // XTAG: [?8]
      //
      // drop-ship-invoice-file
      //

      folioWriter.renderElement(XTAG_DROPSHIP_INVOICE_FILE, dropshipInvoice(), null);

      // Service type and invoice are always empty, so only the name, address, city, state and zip
      // carry data.
      folioWriter.renderElementEnd(XTAG_DROPSHIP_ITEM);
    }
  }

  /**
   * Writes the image total and the order size totals.
   */
  private void writeProductDetails(ProofLayout folioLayout, ProofDesign folioDesign, MetadataWriter folioWriter) throws java.io.IOException {

    // XTAG: [??]
    //
    // total-images
    //

    folioWriter.renderElement(XTAG_IMAGE_TOTALS, imageTotalXVal(folioLayout), null);

    // XTAG: [?4]
    //
    // order-size-sets
    //

    folioWriter.renderElementTop(XTAG_ORDER_SIZESET_LIST, null);

    // XTAG: [?5]
    //
    // size-set-iden
    //

    folioWriter.renderElement(XTAG_ORDER_SIZESET_IDEN, orderSizeSetDataXVal(folioDesign), null);

    // XTAG: [?6]
    //
    // size-set-qtty
    //

    folioWriter.renderElement(XTAG_ORDER_SIZESET_QTTY, orderSizeSetQttyXVal(folioLayout), null);

    // size-totals always holds exactly one size/qty pair.
    folioWriter.renderElementEnd(XTAG_ORDER_SIZESET_LIST);
  }

  /**
   * A plain image is named by its ImageData name, which is also its entry name in the archive.
   */
  private String imageNameXVal(ImageData imageData) {
    return imageData.getName();
  }

  /**
   * A composite is named by its template's Description child plus ".comp", so "Page1" becomes
   * "Page1.comp".
   */
  private String imageNameXVal(Element imageNode) {
    return XmlUtils.getNodeValue(imageNode, "Description") + ".comp";
  }

  /**
   * Writes the image-info of every keyed image and composite of the layout.
   */
  private void writeImageDetails(ProofLayout folioLayout, ProofDesign folioDesign, MetadataWriter folioWriter) throws java.io.IOException, SAXException, ParserConfigurationException, TransformerException {

    // The keyed iterator yields Map.Entry pairs whose values are either ImageData or a composite
    // Document. Entries of any other type are skipped.
    Iterator iterator = folioLayout.getKeyImageIterator();

    while (iterator.hasNext()) {

      Map.Entry entry = (Map.Entry) iterator.next();
      String ikey = (String) entry.getKey();
      Object itemData = entry.getValue();

      if (itemData instanceof ImageData) {

        // Plain images write their real quantities. Sub-images written inside a composite pass
        // false instead.
        writeImageDetails(ikey, (ImageData)itemData, folioLayout, folioDesign, folioWriter, true);

      } else if (itemData instanceof Document) {
        //
        writeImageDetails(ikey, (Document)itemData, folioLayout, folioDesign, folioWriter);
      }
    }
  }

  /**
   * Writes the image-info of a single image.
   *
   * @param  outputQuantities  true to write the layout's order quantity,
   *      false to write a quantity of 0.
   */
  private void writeImageDetails(String ikey, ImageData imageData, ProofLayout folioLayout, ProofDesign folioDesign, MetadataWriter folioWriter, boolean outputQuantities) throws java.io.IOException, SAXException, ParserConfigurationException, TransformerException {

    // Set only for composite ImageData, to locate the layout XML that is embedded after the
    // events.
    File layoutFile = null;

    // XTAG: [?0]
    //
    // image-data
    //

    folioWriter.renderElementTop(XTAG_IMAGE_INFO, null);

    // XTAG: [?1]
    //
    // image-name
    //
    // Client image name.
    //

    folioWriter.renderElement(XTAG_IMAGE_NAME, imageNameXVal(imageData), null);

    // XTAG: [?2-3]
    //
    // image-original-width
    // image-original-height
    //

    folioWriter.renderElement(XTAG_IMAGE_ORIGINAL_WDT, imageOriginalWdtXVal(imageData), null);
    // Width and height come from the high-res original size, before any rotation.
    folioWriter.renderElement(XTAG_IMAGE_ORIGINAL_HGT, imageOriginalHgtXVal(imageData), null);

    // XTAG: [?4-5]
    //
    // image-rotation-width
    //
    // Client image rotation.
    //

    folioWriter.renderElement(XTAG_IMAGE_ROTATION_WDT, imageRotationWdtXVal(imageData), null);
    // The rotated pair comes from the current high-res size.
    folioWriter.renderElement(XTAG_IMAGE_ROTATION_HGT, imageRotationHgtXVal(imageData), null);

    // in-order is written only for images copied into an archive. Its value is the one-based part
    // the image was copied into.
    if (mOrderArchiveFileMap.containsKey(ikey)) {

      // XTAG: [?6]
      //
      // Which order file is this image in?
      //

      Object imagePart = mOrderArchiveFileMap.get(imageData.getName());
      // The entry for the image's own name wins over the entry for ikey. For a sub-image of
      // composite "c1" that started in part 1 and whose file "a.jpg" went into part 2, in-order is
      // 2.
      folioWriter.renderElement(XTAG_IMAGE_PART, String.valueOf(imagePart != null ? imagePart : mOrderArchiveFileMap.get(ikey)), null);
    }

    // Crop sets and size sets are written before the event list, which keeps the element order
    // inside image-info fixed.
    writeImageCropSet(imageData, folioLayout, folioDesign, folioWriter);

    writeImageSizeSet(imageData, folioLayout, folioDesign, folioWriter, outputQuantities);

    // XTAG: [?7]
    //
    // image-event-list
    //
    // Client image events.
    //

    folioWriter.renderElementTop(XTAG_EVENT_LIST, null);

    // Each event string becomes its own event element. An image with no events gets an empty
    // events element.
    Iterator itor = imageData.getEvents().iterator();
    while (itor.hasNext()) {

      String event = (String)itor.next();

      // XTAG: [?7]
      //
      // event
      //
      // Client image event item.
      //

      folioWriter.renderElement(XTAG_EVENT_ITEM, event, null);
    }

    folioWriter.renderElementEnd(XTAG_EVENT_LIST);

    // A composite ImageData also embeds its layout: the file is parsed again on every call, ids
    // are replaced by names, and the first DigitalTemplate element is rendered.
    if (imageData.isCompositeImage()) {

      layoutFile = folioLayout.getLayoutFile(ikey);

      if (layoutFile != null && layoutFile.exists()) {

        layoutFile = folioLayout.getLayoutFile(ikey);

        if (layoutFile != null) {
          // Write the layout file to the metadata.
          Document doc = documentFactory().parse(layoutFile);

          // replace id's with real image names
          replaceIdsWithNames(doc);

          // Only the first DigitalTemplate in the layout file is embedded. If there is none,
          // nothing is rendered.
          Element inode = (Element)doc.getElementsByTagName("DigitalTemplate").item(0);

          if (inode != null) {
            folioWriter.renderNode(inode);
          }
        }
      }
    }

    folioWriter.renderElementEnd(XTAG_IMAGE_INFO);
  }

  /**
   * Writes the image-info of a composite, preceded by the image-info of its
   * non-composite sub-images.
   */
  private void writeImageDetails(String ikey, Document imageData, ProofLayout folioLayout, ProofDesign folioDesign, MetadataWriter folioWriter) throws java.io.IOException, SAXException, ParserConfigurationException, TransformerException {

    // The sub-image infos are written before the composite's own image-info, as siblings rather
    // than children, and each carries quantity 0.
    writeOutCompositeSubImages(ikey, imageData, folioLayout, folioDesign, folioWriter);

    // The template element supplies the composite's name through its Description child.
    Element imageNode = (Element)imageData.getElementsByTagName("DigitalTemplate").item(0);

    // XTAG: [?0]
    //
    // image-data
    //

    folioWriter.renderElementTop(XTAG_IMAGE_INFO, null);

    // XTAG: [?1]
    //
    // image-name
    //
    // Client image name.
    //

    folioWriter.renderElement(XTAG_IMAGE_NAME, imageNameXVal(imageNode), null);

    // XTAG: [?2-3]
    //
    // image-composite-width
    // image-composite-height
    //

    if (folioLayout.getCompositeRotate(ikey)) {

        // A rotated composite swaps the design's width and height: a 2400 x 3000 design is written
        // as 3000 x 2400 in both size pairs.
        folioWriter.renderElement(XTAG_IMAGE_ORIGINAL_WDT, imageOriginalHgtXVal(folioLayout, folioDesign), null);
        folioWriter.renderElement(XTAG_IMAGE_ORIGINAL_HGT, imageOriginalWdtXVal(folioLayout, folioDesign), null);

        folioWriter.renderElement(XTAG_IMAGE_ROTATION_WDT, imageRotationHgtXVal(folioLayout, folioDesign), null);
        folioWriter.renderElement(XTAG_IMAGE_ROTATION_HGT, imageRotationWdtXVal(folioLayout, folioDesign), null);

    } else {

        // XTAG: [?2-3]
        //
        // image-original-width
        // image-original-height
        //

        folioWriter.renderElement(XTAG_IMAGE_ORIGINAL_WDT, imageOriginalWdtXVal(folioLayout, folioDesign), null);
        folioWriter.renderElement(XTAG_IMAGE_ORIGINAL_HGT, imageOriginalHgtXVal(folioLayout, folioDesign), null);

        // XTAG: [?4-5]
        //
        // image-rotation-width
        //
        // Client image rotation.
        //

        folioWriter.renderElement(XTAG_IMAGE_ROTATION_WDT, imageRotationWdtXVal(folioLayout, folioDesign), null);
        folioWriter.renderElement(XTAG_IMAGE_ROTATION_HGT, imageRotationHgtXVal(folioLayout, folioDesign), null);
      }

    // The composite's in-order is the part that was current when copyCompositeToOrder recorded its
    // key, even if some components went into later parts.
    if (mOrderArchiveFileMap.containsKey(ikey)) {

      // XTAG: [?6]
      //
      // Which order file is this image in?
      //

      folioWriter.renderElement(XTAG_IMAGE_PART, String.valueOf(mOrderArchiveFileMap.get(ikey)), null);
    }

    // Composite crop and size sets come from the layout's single crop set and the design product,
    // not from per-image crop sets.
    writeImageCropSet(ikey, folioLayout, folioDesign, folioWriter);

    writeImageSizeSet(folioLayout, folioDesign, folioWriter);

    // Replacement runs on the shared Document the first time this composite is written. For later
    // parts the set skips it, and the names already in place are rendered.
    if (!mOrderArchiveItemSet.contains(ikey)) {

      // replace image ids with image names once per composite before it's written to the metadata
      replaceIdsWithNames(imageData);

      mOrderArchiveItemSet.add(ikey);
    }

    // The template element is fetched again after the replacement, so the rendered node reflects
    // the replaced name elements.
    imageNode = (Element)imageData.getElementsByTagName("DigitalTemplate").item(0);

    if (imageNode != null) {
      folioWriter.renderNode(imageNode);
    }

    folioWriter.renderElementEnd(XTAG_IMAGE_INFO);
  }

  /**
   * String forms of the crop set's fields. Location values are written as returned by
   * getCropSetLocation.
   */
  private String imageCropSetIdenXVal(CropSet cropSet) { return String.valueOf(cropSet.getId()); }

  private String imageCropSetXPosXVal(CropSet cropSet) { return String.valueOf(cropSet.getCropSetLocation().getX()); }
  private String imageCropSetYPosXVal(CropSet cropSet) { return String.valueOf(cropSet.getCropSetLocation().getY()); }
  private String imageCropSetXWdtXVal(CropSet cropSet) { return String.valueOf(cropSet.getCropSetLocation().getWidth());  }
  private String imageCropSetYHgtXVal(CropSet cropSet) { return String.valueOf(cropSet.getCropSetLocation().getHeight()); }

  private String imageCropSetBiasXVal(CropSet cropSet) { return String.valueOf(cropSet.getCropType()); }
  /**
   * Crop type of the layout's crop set. For a rotated composite, HORIZONTAL becomes VERTICAL and
   * every other type is written as HORIZONTAL.
   */
  private String imageCropSetBiasXVal(String ikey, ProofLayout folioLayout) { 
    
    String cropType = String.valueOf(folioLayout.getCropSet().getCropType());

    // A rotated composite swaps crop type 1 and 2.
    if (folioLayout.getCompositeRotate(ikey)) {
      if (folioLayout.getCropSet().getCropType() == CropSet.HORIZONTAL) {
        cropType = String.valueOf(CropSet.VERTICAL);
      } else {
        cropType = String.valueOf(CropSet.HORIZONTAL);
      }
    }

    return cropType; 
  }

  private String imageCropSetRoteXVal(CropSet cropSet) { return String.valueOf(cropSet.getCropSetRotation()); }
  private String imageCropSetTypeXVal(CropSet cropSet) { return String.valueOf(cropSet.getParent()); }
  /**
   * The link value is the constant "1" for every crop set.
   */
  private String imageCropSetLinkXVal(CropSet cropSet) { return String.valueOf(1); }

  /**
   * Composite count times layout order quantity: 3 composites ordered twice give "6".
   * orderSizeSetQttyXVal yields the same number.
   */
  private String imageTotalXVal(ProofLayout folioLayout)     { return String.valueOf((folioLayout.getCompositeImageCnt() * folioLayout.getLayoutOrderQtty())); }

  private String orderSizeSetDataXVal(ProofDesign folioDesign) { return String.valueOf(folioDesign.getFolioProduct().getDescription()); }
  private String orderSizeSetQttyXVal(ProofLayout folioLayout) { return String.valueOf((folioLayout.getCompositeImageCnt() * folioLayout.getLayoutOrderQtty())); }

  /**
   * Both the crop-set link and the image-size id are the design product's ID.
   */
  private String imageSizeSetLinkXVal(ProofDesign folioDesign) { return String.valueOf(folioDesign.getFolioProduct().getID()); }
  private String imageSizeSetProdXVal(ProofDesign folioDesign) { return String.valueOf(folioDesign.getFolioProduct().getID()); }
  private String imageSizeSetSWdtXVal(ProofDesign folioDesign) { return String.valueOf(folioDesign.getFolioProduct().getWidth()); }
  private String imageSizeSetSHgtXVal(ProofDesign folioDesign) { return String.valueOf(folioDesign.getFolioProduct().getHeight()); }
  /**
   * Per-image quantity is the layout order quantity, not multiplied by the composite count.
   */
  private String imageSizeSetQttyXVal(ProofLayout folioLayout) { return String.valueOf(folioLayout.getLayoutOrderQtty()); }


  /**
   * Writes the crop-set-list of an image, one crop-set per crop set of the
   * image.
   */
  private void writeImageCropSet(ImageData imageData, ProofLayout folioLayout, ProofDesign folioDesign, MetadataWriter folioWriter) throws java.io.IOException {

    // XTAG: [?6]
    //
    // crop-set-list
    //
    // Client imgForm crop set metadata.
    //

    folioWriter.renderElementTop(XTAG_IMAGE_CROPSET_LIST, null);

    // One crop-set element per crop set of the image. An image without crop sets still gets an
    // empty crop-set-list.
    Iterator itor = imageData.getCropSets().iterator();
    while (itor.hasNext()) {

      CropSet cropSet = (CropSet)itor.next();

      // XTAG: [?7]
      //
      // crop-set-item
      //
      // Client imgForm crop set metadata.
      //

      folioWriter.renderElementTop(XTAG_IMAGE_CROPSET_ITEM, null);

      // XTAG: [?8]
      //
      // crop-set-idens
      //
      // Client imgForm crop set metadata.
      //

      folioWriter.renderElement(XTAG_IMAGE_CROPSET_IDEN, imageCropSetIdenXVal(cropSet), null);

      // XTAG: [?9]
      //
      // crop-set-bias
      //
      // Client imgForm crop set metadata.
      //

      folioWriter.renderElement(XTAG_IMAGE_CROPSET_BIAS, imageCropSetBiasXVal(cropSet), null);

      // XTAG: [?10-13]
      //
      // image-crop-x-position
      // image-crop-y-position
      // image-crop-x-width
      // image-crop-y-height
      //
      // Client crop area metadata.
      //

      folioWriter.renderElement(XTAG_IMAGE_CROPSET_XPOS, imageCropSetXPosXVal(cropSet), null);
      // The crop area's position and size are written as four separate elements.
      folioWriter.renderElement(XTAG_IMAGE_CROPSET_YPOS, imageCropSetYPosXVal(cropSet), null);
      folioWriter.renderElement(XTAG_IMAGE_CROPSET_SWDT, imageCropSetXWdtXVal(cropSet), null);
      folioWriter.renderElement(XTAG_IMAGE_CROPSET_SHGT, imageCropSetYHgtXVal(cropSet), null);

      // XTAG [?14]
      //
      // Rotation angle.
      // Client imgForm crop set metadata.
      //

      folioWriter.renderElement(XTAG_IMAGE_CROPSET_ROTE, imageCropSetRoteXVal(cropSet), null);

      // XTAG: [?15]
      //
      // crop-set-type
      //
      // Client imgForm crop set metadata.
      //

      folioWriter.renderElement(XTAG_IMAGE_CROPSET_TYPE, imageCropSetTypeXVal(cropSet), null);

      // XTAG: [?16]
      //
      // crop-set-link
      //
      // Client imgForm crop set metadata.
      //

      folioWriter.renderElement(XTAG_ORDER_ITEM, imageCropSetLinkXVal(cropSet), null);

      // XTAG: [?17]
      //
      // crop-set-image-size-id
      //
      // Client imgForm crop set metadata.
      //

      folioWriter.renderElement(XTAG_IMAGE_CROPSET_LINK, imageSizeSetLinkXVal(folioDesign), null);

      // Each crop-set is closed before the next one starts, so items never nest.
      folioWriter.renderElementEnd(XTAG_IMAGE_CROPSET_ITEM);
    }

    folioWriter.renderElementEnd(XTAG_IMAGE_CROPSET_LIST);
  }

  /**
   * Writes the crop-set-list of a composite from the layout's crop set.
   */
  private void writeImageCropSet(String ikey, ProofLayout folioLayout, ProofDesign folioDesign, MetadataWriter folioWriter) throws java.io.IOException {

    // XTAG: [?6]
    //
    // crop-set-list
    //
    // Client imgForm crop set metadata.
    //

    folioWriter.renderElementTop(XTAG_IMAGE_CROPSET_LIST, null);

    // XTAG: [?7]
    //
    // crop-set-item
    //
    // Client imgForm crop set metadata.
    //

    folioWriter.renderElementTop(XTAG_IMAGE_CROPSET_ITEM, null);

    // XTAG: [?8]
    //
    // crop-set-idens
    //
    // Client imgForm crop set metadata.
    //

    folioWriter.renderElement(XTAG_IMAGE_CROPSET_IDEN, imageCropSetIdenXVal(folioLayout.getCropSet()), null);

    // XTAG: [?9]
    //
    // crop-set-bias
    //
    // Client imgForm crop set metadata.
    //

    folioWriter.renderElement(XTAG_IMAGE_CROPSET_BIAS, imageCropSetBiasXVal(ikey, folioLayout), null);

    // XTAG: [?10-13]
    //
    // image-crop-x-position
    // image-crop-y-position
    // image-crop-x-width
    // image-crop-y-height
    //
    // Client crop area metadata.
    //

    folioWriter.renderElement(XTAG_IMAGE_CROPSET_XPOS, imageCropSetXPosXVal(folioLayout.getCropSet()), null);
    // Every composite uses the layout's one crop set, so the composite crop-set-list always holds
    // exactly one crop-set.
    folioWriter.renderElement(XTAG_IMAGE_CROPSET_YPOS, imageCropSetYPosXVal(folioLayout.getCropSet()), null);
    folioWriter.renderElement(XTAG_IMAGE_CROPSET_SWDT, imageCropSetXWdtXVal(folioLayout.getCropSet()), null);
    folioWriter.renderElement(XTAG_IMAGE_CROPSET_SHGT, imageCropSetYHgtXVal(folioLayout.getCropSet()), null);

    // XTAG [?14]
    //
    // Rotation angle.
    // Client imgForm crop set metadata.
    //

    folioWriter.renderElement(XTAG_IMAGE_CROPSET_ROTE, imageCropSetRoteXVal(folioLayout.getCropSet()), null);

    // XTAG: [?15]
    //
    // crop-set-type
    //
    // Client imgForm crop set metadata.
    //

    folioWriter.renderElement(XTAG_IMAGE_CROPSET_TYPE, imageCropSetTypeXVal(folioLayout.getCropSet()), null);

    // XTAG: [?16]
    //
    // crop-set-link
    //
    // Client imgForm crop set metadata.
    //

    folioWriter.renderElement(XTAG_ORDER_ITEM, imageCropSetLinkXVal(folioLayout.getCropSet()), null);

    // XTAG: [?17]
    //
    // crop-set-image-size-id
    //
    // Client imgForm crop set metadata.
    //

    folioWriter.renderElement(XTAG_IMAGE_CROPSET_LINK, imageSizeSetLinkXVal(folioDesign), null);

    // Both the item and the list are closed here, because the composite form writes exactly one
    // item.
    folioWriter.renderElementEnd(XTAG_IMAGE_CROPSET_ITEM);
    folioWriter.renderElementEnd(XTAG_IMAGE_CROPSET_LIST);
  }

  /**
   * Writes the image-sizes of an image, one image-size per crop set of the
   * image.
   *
   * @param  outputQuantities  true to write the layout's order quantity,
   *      false to write a quantity of 0.
   */
  private void writeImageSizeSet(ImageData imageData, ProofLayout folioLayout, ProofDesign folioDesign, MetadataWriter folioWriter, boolean outputQuantities) throws java.io.IOException {

    // XTAG: [?6]
    //
    // image-size-list
    //
    // Client imgForm size set metadata.
    //

    folioWriter.renderElementTop(XTAG_IMAGE_SIZESET_LIST, null);

    // One image-size per crop set, tied to it by a crop-set-id attribute. The id, width and height
    // come from the design product, so they are the same in each item.
    Iterator itor = imageData.getCropSets().iterator();
    while (itor.hasNext()) {

      CropSet cropSet = (CropSet)itor.next();

      AttributesImpl attributes = new AttributesImpl();

      // Namespace URI and attribute type are passed as null. The crop-set id is given as both the
      // local name and the qualified name.
      attributes.addAttribute(null, XTAG_IMAGE_CROPSET_IDEN, XTAG_IMAGE_CROPSET_IDEN, null, imageCropSetIdenXVal(cropSet));

      // XTAG: [?7]
      //
      // image-size-item
      //
      // Client imgForm size set metadata.
      //

      folioWriter.renderElementTop(XTAG_IMAGE_SIZESET_ITEM, attributes);

      // XTAG: [?8]
      //
      // image-size-iden
      //
      // Client imgForm size set metadata.
      //

      folioWriter.renderElement(XTAG_IMAGE_SIZESET_IDEN, imageSizeSetProdXVal(folioDesign), null);

      // XTAG: [?9]
      //
      // image-size-width
      //
      // Client imgForm size set metadata.
      //

      folioWriter.renderElement(XTAG_IMAGE_SIZESET_WDT, imageSizeSetSWdtXVal(folioDesign), null);

      // XTAG: [?10]
      //
      // image-size-height
      //
      // Client imgForm size set metadata.
      //

      folioWriter.renderElement(XTAG_IMAGE_SIZESET_HGT, imageSizeSetSHgtXVal(folioDesign), null);

      // XTAG [?11]
      //
      // image-size-quantities
      //
      // Client imgForm size set metadata.
      //

      if (outputQuantities) {
        // Standalone images write the layout quantity.
        folioWriter.renderElement(XTAG_IMAGE_SIZESET_QTTY, imageSizeSetQttyXVal(folioLayout), null);
      } else {
        // Sub-images written as part of a composite always get "0".
        folioWriter.renderElement(XTAG_IMAGE_SIZESET_QTTY, "0", null);
      }


      folioWriter.renderElementEnd(XTAG_IMAGE_SIZESET_ITEM);
    }

    folioWriter.renderElementEnd(XTAG_IMAGE_SIZESET_LIST);
  }

  /**
   * Writes the image-sizes of a composite from the layout's crop set.
   */
  private void writeImageSizeSet(ProofLayout folioLayout, ProofDesign folioDesign, MetadataWriter folioWriter) throws java.io.IOException {

    // XTAG: [?6]
    //
    // image-size-list
    //
    // Client imgForm size set metadata.
    //

    folioWriter.renderElementTop(XTAG_IMAGE_SIZESET_LIST, null);

    // The composite's single image-size is tagged with the layout crop set's id.
    AttributesImpl attributes = new AttributesImpl();

    attributes.addAttribute(null, XTAG_IMAGE_CROPSET_IDEN, XTAG_IMAGE_CROPSET_IDEN, null, imageCropSetIdenXVal(folioLayout.getCropSet()));

    // XTAG: [?7]
    //
    // image-size-item
    //
    // Client imgForm size set metadata.
    //

    folioWriter.renderElementTop(XTAG_IMAGE_SIZESET_ITEM, attributes);

    // XTAG: [?8]
    //
    // image-size-iden
    //
    // Client imgForm size set metadata.
    //

    folioWriter.renderElement(XTAG_IMAGE_SIZESET_IDEN, imageSizeSetProdXVal(folioDesign), null);

    // XTAG: [?9]
    //
    // image-size-width
    //
    // Client imgForm size set metadata.
    //

    folioWriter.renderElement(XTAG_IMAGE_SIZESET_WDT, imageSizeSetSWdtXVal(folioDesign), null);

    // XTAG: [?10]
    //
    // image-size-height
    //
    // Client imgForm size set metadata.
    //

    folioWriter.renderElement(XTAG_IMAGE_SIZESET_HGT, imageSizeSetSHgtXVal(folioDesign), null);

    // XTAG [?11]
    //
    // image-size-quantities
    //
    // Client imgForm size set metadata.
    //

    folioWriter.renderElement(XTAG_IMAGE_SIZESET_QTTY, imageSizeSetQttyXVal(folioLayout), null);


    folioWriter.renderElementEnd(XTAG_IMAGE_SIZESET_ITEM);
    // As with the composite crop sets, exactly one image-size is written, using the layout
    // quantity.
    folioWriter.renderElementEnd(XTAG_IMAGE_SIZESET_LIST);
  }

  /**
   * @param  folioLayout  The layout used in the current order.
   * @return              the order directory, or null if it could not be created.
   */
  public File getOrderPath(ProofLayout folioLayout) {

    // The directory is chosen and created once. Later calls return the cached File, and a failed
    // creation leaves it null so the next call tries again.
    if (mOrderArchivePath == null) {

      // The seed joins order name and item number: "Smith" and 12 give "Smith12", so the first
      // candidate directory is "Smith120".
      String seedName = orderNameXVal() + orderItemXVal();

      File dataPath = null;

      // Posted orders go to the temporary upload directory; other orders go to the configured
      // order-file directory.
      if (folioLayout.hasPostOrderMethodType()) {
        dataPath = SystemPreferences.getTempUploadDir();
      } else {
        dataPath = SystemPreferences.getOrderfileDirectory();
      }

      // Falls back to the desktop when the chosen directory is null, does not exist or is not a
      // directory. mkdirs is reached only for an existing directory, where it returns false.
      if (dataPath == null || !dataPath.exists() || !dataPath.isDirectory() || dataPath.mkdirs()) dataPath = FileUtils.getDesktop();

      int seqn = 0;

      // The suffix starts at 0 and grows until a name not yet on disk is found, so an existing
      // "Smith120" yields "Smith121".
      do {
        mOrderArchivePath = new File(dataPath, seedName + (seqn++));

      } while (mOrderArchivePath.exists());

      // mkdirs creates any missing parent levels as well. On failure the path is reset to null and
      // callers see no directory.
      if (!mOrderArchivePath.mkdirs())
        mOrderArchivePath = null;
    }

    return mOrderArchivePath;
  }

  /**
   * Copies the component files of a composite into the order.
   *
   * @param  progressMonitor   The progress monitor used by this generator.
   * @param  folioLayout       The layout used in the current order.
   * @param  ikey              Composite key to store data
   * @param  composite         Document that define the composite image
   * @return                   true if the copy completes successfully.
   */

  public boolean copyCompositeToOrder(TaskbarListener progressMonitor, ProofLayout folioLayout, String ikey, Document composite) {

    // If this composite hasn't already been added to the order file...
    if (composite != null && !mOrderArchiveFileMap.containsKey(ikey)) {

      // The composite key is recorded with the current part before its components are copied. It
      // stays recorded even if a component copy fails later.
      mOrderArchiveFileMap.put(ikey, Long.valueOf(String.valueOf(orderArchivePart())));

      // A null list means a referenced file was missing. The monitor is stopped and nothing is
      // copied for this composite.
      ArrayList compImageFileList = getComponentItemList(ikey, composite, folioLayout.getLayoutPath());

      if (compImageFileList == null) {
        return progressMonitor.continueProcessing(false);
      }

      Iterator iterator = compImageFileList.iterator();


      // Components are copied in layer order until the monitor stops. The first failed copy ends
      // the loop.
      while (progressMonitor.continueProcessing() && iterator.hasNext()) {

        Object object = iterator.next();

        if (object instanceof ImageData) {

          ImageData file = (ImageData)object;

          // Duplicates are detected by name alone, so two different files with the same name in
          // different folders are stored only once.
          if (!mOrderArchiveFileMap.containsKey(file.getName())) {
            progressMonitor.continueProcessing(copyComponentToOrder(progressMonitor, folioLayout, file));
          }

        } else if (object instanceof File) {

          File file = (File)object;

          if (!mOrderArchiveFileMap.containsKey(file.getName())) {
            progressMonitor.continueProcessing(copyComponentToOrder(progressMonitor, folioLayout, file));
          }
        }
      }
    }

    return progressMonitor.continueProcessing();
  }

  /**
   * Copies a composite's resource file (frame, mask, text or shadow image) under its bare file
   * name, opening a new part first if the size limit would be reached.
   */
  private boolean copyComponentToOrder(TaskbarListener progressMonitor, ProofLayout folioLayout, File componentFile) {

    progressMonitor.updateProgressText(componentFile.getName());

    /*
     * This could load an empty trailing order-file, but it makes this
     * little hunk of code easier...
     */
    if (((componentFile.length() + orderArchiveSize()) >= folioLayout.getOrderMethodSize())) {
      // New part when file plus current part reaches the limit: a 12 MB file and a 90 MB part
      // against 100 MB gives 102 >= 100. The size is not checked again, so an oversized file fills
      // a fresh part alone.
      progressMonitor.continueProcessing(loadOrderArchive(folioLayout));
    }

    // The name is checked again, because a copy that reached the map while this part was opening
    // must not be stored twice.
    if (progressMonitor.continueProcessing() && !mOrderArchiveFileMap.containsKey(componentFile.getName())) {

      copyFileIntoOrderFile(progressMonitor, orderArchiveDataStream(), componentFile, componentFile.getName());

      if (progressMonitor.continueProcessing()) {
        // Records the zero-based index of the part that received this file. wipeOrderArchive
        // closes that many streams.
        mOrderArchiveSeal = mOrderArchivePart;
        // The part number is stored only after a successful copy, so a failed copy is retried if
        // the same name comes up again.
        mOrderArchiveFileMap.put(componentFile.getName(), Long.valueOf(String.valueOf(orderArchivePart())));
      }
    }

    return progressMonitor.continueProcessing();
  }

  /**
   * Writes an image into the order, locating, fetching, rotating and
   * reducing it first where needed.
   *
   * @param  progressMonitor   The progress monitor used by this generator.
   * @param  folioLayout       The layout used in the current order.
   * @param  imageData         The image to be written into the order.
   * @return                   true if the image is successfully written
   *      into the order.
   */
  public boolean copyComponentToOrder(TaskbarListener progressMonitor, ProofLayout folioLayout, ImageData imageData) {

    // The size check below uses the length of the image's original file before locating, rotating
    // or reducing, so a part can be split earlier than the copied file needs.
    progressMonitor.updateProgressText(imageData.getName());

    /*
     * This could load an empty trailing order-file, but it makes this
     * little hunk of code easier...
     */
    if (progressMonitor.continueProcessing() && (imageData.getOriginalFile().length() + orderArchiveSize()) >= folioLayout.getOrderMethodSize())
      progressMonitor.continueProcessing(loadOrderArchive(folioLayout));

    /*
     *  The order composite is loaded with the original image.
     */

    File   oiFile = imageData.getOriginalFile();
    // original tracks the file that will be copied. Each stage below that succeeds replaces it
    // with its output.
    File original = oiFile;

    /*
     *  On to the location.
     */

    File located = null;

    // Each stage runs only while the monitor allows it, in the order locate, remote copy, rotate,
    // reduce. Before the next stage is asked to work on imageData, the image's original file is
    // switched to the previous stage's output.
    if (progressMonitor.continueProcessing() && (studioProject().isImageToBeLocated(imageData))) {

      located = studioProject().locateImage(imageData, progressMonitor);

      if (progressMonitor.continueProcessing(located != null)) {
        imageData.setOriginalImage(located);
        original = located;
      }
    }

    /*
     *  On to the remote copy.
     */

    File remote = null;

    // A failed stage stops the monitor through continueProcessing(false). The stages after it and
    // the copy are then skipped.
    if (progressMonitor.continueProcessing() && (studioProject().isImageToBeRemoted(imageData))) {

      remote = studioProject().remoteImage(imageData, progressMonitor);

      if (progressMonitor.continueProcessing(remote != null)) {
        imageData.setOriginalImage(remote);
        original = remote;
      }
    }

    /*
     *  On to the rotation.
     */

    File rotate = null;

    // Rotation works on whatever file the earlier stages left as the image's original.
    if (progressMonitor.continueProcessing() && (studioProject().isImageToBeRotated(imageData))) {

      rotate = studioProject().rotateImage(imageData, progressMonitor);

      if (progressMonitor.continueProcessing(rotate != null)) {
        imageData.setOriginalImage(rotate);
        original = rotate;
      }
    }

    /*
     *  On to the re-size.
     */

    File reduce = null;

    if (progressMonitor.continueProcessing() && (isImageToBeReduced(imageData))) {

      // The ratio exists and is below 1 here, because isImageToBeReduced has just checked it.
      reduce = studioProject().reduceImage(imageData, progressMonitor, (Double)mImageAspectRatioMap.get(imageData.getID()));

      if (progressMonitor.continueProcessing(reduce != null)) {
        imageData.setOriginalImage(reduce);
        original = reduce;
      }
    }

    /*
     * Writes the original file (or one of the derivatives) into the order.
     */
    if (progressMonitor.continueProcessing() && !mOrderArchiveFileMap.containsKey(imageData.getName())) {

      // The entry is named after the image, not the derivative file, so temporary file names never
      // appear in the archive.
      copyFileIntoOrderFile(progressMonitor, orderArchiveDataStream(), original, imageData.getName());

      if (progressMonitor.continueProcessing()) {
        // Only a completed copy records the part, which is later written as in-order for this
        // image.
        mOrderArchiveFileMap.put(imageData.getName(), Long.valueOf(String.valueOf(orderArchivePart())));
      }
    }

    /*
     *  Housekeeping: delete the temporary derivatives and restore the
     *  image's original file.
     */

    // A located file becomes the original.
    if (located != null) {
      // A located file stays as the image's original afterwards; remote, rotated and reduced files
      // are temporary and are deleted.
      oiFile = located;
    }

    if (reduce != null) {
      reduce.delete();
    }

    if (rotate != null) {
      rotate.delete();
    }

    if (remote != null) {
      remote.delete();
    }

    // Restores the original file. If the image was located and then rotated, the rotated file is
    // deleted and the located file remains the original.
    imageData.setOriginalImage(oiFile);

    if (progressMonitor.continueProcessing()) {
      // Advances the bar by the monitor's current tick size once per image copied.
      progressMonitor.updateProgressTick(progressMonitor.getCurrentProgressTick());
    }

    return progressMonitor.continueProcessing();
  }

  /**
   * Collects what a composite needs copied: ImageData for image areas of ordinary layers, and File
   * for frames, masks, text and shadows. It returns null as soon as any referenced file is
   * missing.
   */
  private ArrayList getComponentItemList(String compositeIden, Document compositeDoc, File layoutPath) {

    // Each file lookup below tries the stored path, then the layout path plus the bare name, then
    // an "Images" folder beside the layout path. A missing "/old/a/m.png" is looked for as
    // "<layout>/m.png", then "<layoutParent>/Images/m.png".
    ArrayList compositeImageList = new ArrayList(64);

    if (compositeDoc != null) {
      
      try {

        NodeList layerList = compositeDoc.getElementsByTagName("Layer");

        Element layerNode = null;
        String layerType = null;

        if (layerList != null) {

          for (int i = 0; i < layerList.getLength(); i++) {

            layerNode = (Element)layerList.item(i);
            // The LayerType value selects one of three handlers. Layers of any other type
            // contribute nothing.
            layerType = XmlUtils.getNodeValue(layerNode, "LayerType");

            String layerImageIden = null;
            File   baseImageFile = null;
            File   compImageFile = null;

            // Frame layers: each FrameImageArea may give an image and a mask file.
            if (layerType.equals("type-frame")) {

              NodeList imageAreaList = layerNode.getElementsByTagName("FrameImageArea");

              for (int i2 = 0; i2 < imageAreaList.getLength(); i2++) {

                // ... base image ...
                layerImageIden = XmlUtils.getNodeValue((Element)imageAreaList.item(i2), "Image");

                if (layerImageIden != null && !"".equals(layerImageIden)) {

                  baseImageFile = new File(layerImageIden);

                  // The frame image is taken with an "HR_" prefix in the same folder, so
                  // "/x/frame.png" is looked up as "/x/HR_frame.png" before the fallbacks.
                  compImageFile = new File(baseImageFile.getParentFile(), "HR_" + baseImageFile.getName());

                  if (!compImageFile.exists()) {

                    compImageFile = new File(layoutPath, compImageFile.getName());

                    if (!compImageFile.exists()) {
                      compImageFile = new File(new File(layoutPath.getParent(), "Images"), compImageFile.getName());
                    }
                  }

                  if (!compImageFile.exists()) {
                    System.err.println(" MISSING: Composite Frame-Image Layer Base File " + baseImageFile);
                    // The exception is caught at the end of this method. It discards every item
                    // gathered so far and the method returns null.
                    throw new DigitalException("Mask file for composite " + compositeIden + " is missing.");

                  } else {
                    compositeImageList.add(compImageFile);
                  }
                }

                // .. now mask file ...
                layerImageIden = XmlUtils.getNodeValue((Element)imageAreaList.item(i2), "ImageMaskFile");

                if (layerImageIden != null && !"".equals(layerImageIden)) {

                  baseImageFile = new File(layerImageIden);

                  compImageFile = baseImageFile;

                  if (!compImageFile.exists()) {

                    compImageFile = new File(layoutPath, compImageFile.getName());

                    if (!compImageFile.exists()) {
                      compImageFile = new File(new File(layoutPath.getParent(), "Images"), compImageFile.getName());
                    }
                  }

                  if (!compImageFile.exists()) {
                    System.err.println(" MISSING: Composite Frame-Image Layer Mask File " + baseImageFile);
                    throw new DigitalException("Mask file for composite " + compositeIden + " is missing.");
                  } else {
                    compositeImageList.add(compImageFile);
                  }
                }
              }

            } else if (layerType.equals("type-layer")) {

              // Ordinary layers: each ImageArea names a project image by id, plus optional mask,
              // frame and opacity files.
              NodeList imageAreaList = layerNode.getElementsByTagName("ImageArea");
              ImageData layerImageData = null;

              for (int i2 = 0; i2 < imageAreaList.getLength(); i2++) {

                // ... base image ...
                layerImageIden = XmlUtils.getNodeValue((Element)imageAreaList.item(i2), "Image");

                if (layerImageIden != null && !"".equals(layerImageIden)) {

                  // The Image value is an image id resolved in the project. An unknown id fails
                  // the whole list.
                  layerImageData = studioProject().imageProject().getImageData(layerImageIden);

                  if (layerImageData == null) {
                    System.err.println(" MISSING: Component Image Layer Image-Area Base Data - " + layerImageIden);
                    throw new DigitalException("Base data for composite " + compositeIden + " is missing.");
                  } else {
                    compositeImageList.add(layerImageData);
                  }

                  // .. image mask ...
                  layerImageIden = XmlUtils.getNodeValue((Element)imageAreaList.item(i2), "ImageMaskFile");

                  // The mask, frame and opacity lookups sit inside the Image check, so an area
                  // without an image contributes none of its files.
                  if (layerImageIden != null && !"".equals(layerImageIden)) {

                    baseImageFile = new File(layerImageIden);
                    compImageFile = baseImageFile;

                    if (!compImageFile.exists()) {

                      compImageFile = new File(layoutPath, compImageFile.getName());

                      if (!compImageFile.exists()) {
                        compImageFile = new File(new File(layoutPath.getParent(), "Images"), compImageFile.getName());
                      }
                    }

                    if (!compImageFile.exists()) {
                      System.err.println(" MISSING: Component Image Layer Image-Area Mask File - " + baseImageFile);
                      throw new DigitalException("Mask file for composite " + compositeIden + " is missing.");
                    } else {
                      compositeImageList.add(compImageFile);
                    }
                  }

                  // ... and the image frame...
                  layerImageIden = XmlUtils.getNodeValue((Element)imageAreaList.item(i2), "ImageFrameFile");

                  if (layerImageIden != null && !"".equals(layerImageIden)) {

                    baseImageFile = new File(layerImageIden);
                    compImageFile = baseImageFile;

                    if (!compImageFile.exists()) {

                      compImageFile = new File(layoutPath, compImageFile.getName());

                      if (!compImageFile.exists()) {
                        compImageFile = new File(new File(layoutPath.getParent(), "Images"), compImageFile.getName());
                      }
                    }

                    if (!compImageFile.exists()) {
                      System.err.println(" MISSING: Composite Image Layer Image-Frame Base File - " + baseImageFile);
                      throw new DigitalException("Mask file for composite " + compositeIden + " is missing.");

                    } else {
                      compositeImageList.add(compImageFile);
                    }

                    // A frame file has a companion mask named by appending "_mask": "border.png"
                    // also needs "border.png_mask".
                    baseImageFile = new File(layerImageIden + "_mask");
                    compImageFile = baseImageFile;

                    if (!compImageFile.exists()) {

                      compImageFile = new File(layoutPath, compImageFile.getName());

                      if (!compImageFile.exists()) {
                        compImageFile = new File(new File(layoutPath.getParent(), "Images"), compImageFile.getName());
                      }
                    }

                    if (!compImageFile.exists()) {
                      System.err.println(" MISSING: Composite Image Layer Image-Frame Mask File - " + baseImageFile);
                      throw new DigitalException("Mask file for composite " + compositeIden + " is missing.");
                    } else {
                      compositeImageList.add(compImageFile);
                    }
                  }

                  // ... and the opacity mask ...
                  layerImageIden = XmlUtils.getNodeValue((Element)imageAreaList.item(i2), "OpacityMaskFile");

                  if (layerImageIden != null && !"".equals(layerImageIden)) {

                    baseImageFile = new File(layerImageIden);
                    compImageFile = baseImageFile;

                    if (!compImageFile.exists()) {

                      compImageFile = new File(layoutPath, compImageFile.getName());

                      if (!compImageFile.exists()) {
                        compImageFile = new File(new File(layoutPath.getParent(), "Images"), compImageFile.getName());
                      }
                    }

                    if (!compImageFile.exists()) {
                      System.err.println(" MISSING: Composite Image Layer Opacity Mask File - " + baseImageFile);
                      throw new DigitalException("Mask file for composite " + compositeIden + " is missing.");
                    } else {
                      compositeImageList.add(compImageFile);
                    }
                  }
                }
              }

            } else if (layerType.equals("type-text")) {

              // Text layers list their TextMaskFile and its "_mask" companion, then the masks of
              // any shadows.
              layerImageIden = XmlUtils.getNodeValue(layerNode, "TextMaskFile");

              if (layerImageIden != null && !"".equals(layerImageIden)) {

                baseImageFile = new File(layerImageIden);
                compImageFile = baseImageFile;

                if (!compImageFile.exists()) {

                  compImageFile = new File(layoutPath, compImageFile.getName());

                  if (!compImageFile.exists()) {
                    compImageFile = new File(new File(layoutPath.getParent(), "Images"), compImageFile.getName());
                  }
                }

                if (!compImageFile.exists()) {
                  System.err.println(" MISSING: Composite Text Layer Base File - " + baseImageFile);
                  throw new DigitalException("Mask file for composite " + compositeIden + " is missing.");

                } else {
                  compositeImageList.add(compImageFile);
                }

                baseImageFile = new File(layerImageIden + "_mask");
                compImageFile = baseImageFile;

                if (!compImageFile.exists()) {

                  compImageFile = new File(layoutPath, compImageFile.getName());

                  if (!compImageFile.exists()) {
                    compImageFile = new File(new File(layoutPath.getParent(), "Images"), compImageFile.getName());
                  }
                }

                if (!compImageFile.exists()) {
                  System.err.println(" MISSING: Composite Text-Layer Mask File - " + baseImageFile);
                  throw new DigitalException("Mask file for composite " + compositeIden + " is missing.");

                } else {
                  compositeImageList.add(compImageFile);
                }
              }

              // Shadow masks use the "HR_" prefix on both files: "s.png" needs "HR_s.png" and
              // "HR_s.png_mask".
              NodeList shadowList = layerNode.getElementsByTagName("ImageShadow");

              for (int si = 0; si < shadowList.getLength(); si++) {

                layerImageIden = XmlUtils.getNodeValue((Element)shadowList.item(si), "ImageMaskFile");

                if (layerImageIden != null && !"".equals(layerImageIden)) {

                  baseImageFile = new File(layerImageIden);

                  compImageFile = new File(baseImageFile.getParentFile(), "HR_" + baseImageFile.getName());

                  if (!compImageFile.exists()) {

                    compImageFile = new File(layoutPath, compImageFile.getName());

                    if (!compImageFile.exists()) {
                      compImageFile = new File(new File(layoutPath.getParent(), "Images"), compImageFile.getName());
                    }
                  }

                  if (!compImageFile.exists()) {
                    System.err.println(" MISSING: Composite Frame-Image Layer Base File " + baseImageFile);
                    throw new DigitalException("Mask file for composite " + compositeIden + " is missing.");

                  } else {
                    compositeImageList.add(compImageFile);
                  }

                  baseImageFile = new File(layerImageIden + "_mask");

                  compImageFile = new File(baseImageFile.getParentFile(), "HR_" + baseImageFile.getName());

                  if (!compImageFile.exists()) {

                    compImageFile = new File(layoutPath, compImageFile.getName());

                    if (!compImageFile.exists()) {
                      compImageFile = new File(new File(layoutPath.getParent(), "Images"), compImageFile.getName());
                    }
                  }

                  if (!compImageFile.exists()) {
                    System.err.println(" MISSING: Composite Frame-Image Layer Base File " + baseImageFile);
                    throw new DigitalException("Mask file for composite " + compositeIden + " is missing.");

                  } else {
                    compositeImageList.add(compImageFile);
                  }
                }
              }
            }
          }
        }

      } catch (DigitalException de) {

        // On any missing file the result is null. copyCompositeToOrder treats that as a failure
        // and stops the monitor.
        compositeImageList = null;
        System.err.println("DigitalException: " + de);
        de.printStackTrace();
      }

    }

    return compositeImageList;
  }

  /**
   * Finds, for each image id in the layout's composites, the size ratio of the largest layer
   * showing that image. It must run before the copies, because copyComponentToOrder reduces only
   * images with a ratio below 1.
   */
  public boolean populateMaximumImageLayerSizesMap(TaskbarListener progressManager, ProofLayout folioLayout, ProofDesign folioDesign) {

    Map imageLayerSizesMap = new HashMap();
    Map imageAspectRatioMap = new HashMap();

    Object object = null;
    double layerAspectRatio = 0D;
    double layerScreenWidth = 0D;
    double layerScreenHeight = 0D;
    double layerPixelSizeSquared = 0D;
    double imageAspectWidth = 0.0;
    double imageAspectHeight = 0.0;

    try {

      Iterator imageIterator = folioLayout.getImageIterator();

      while (progressManager.continueProcessing() && imageIterator.hasNext()) {

        object              = imageIterator.next();
        // Template size in pixels is template size times DPI: 10 x 300 gives 3000.
        imageAspectWidth    = folioDesign.getTemplateWdt() * folioDesign.getTemplteDPI();
        imageAspectHeight   = folioDesign.getTemplateHgt() * folioDesign.getTemplteDPI();

        if (object instanceof Document) {

          Element templateNode = (Element)((Document)object).getElementsByTagName("DigitalTemplate").item(0);

          // A canvas is built per composite to read its layers and is flushed once the layers are
          // read.
          DigitalCanvas digitalCanvas = new DigitalCanvas(compositeDesigner(), studioProject().imageProject(), templateNode);

          Iterator layerIterator = digitalCanvas.getLayers().iterator();

          while (progressManager.continueProcessing() && layerIterator.hasNext()) {

            Layer layer = (Layer)layerIterator.next();

            // Get the first image area of this layer.
            //
            ImageArea imageArea = layer.getFirstImageArea();

            // Layers whose first area holds no image data are skipped and add no entry.
            if (imageArea != null && imageArea.getHoldsImage() && imageArea.getImageData() != null) {

              String   imageID   = imageArea.getImageData().getID();
              String   imageName = imageArea.getImageData().getName();

              progressManager.updateProgressText(imageName);

              // Convert the layer's size to template pixels.
              //
              layerScreenWidth  = layer.getLayerPercentagePosition().getWidth()  * imageAspectWidth;
              // Layer position is a fraction of the template: a width of 0.5 on a 3000 px template
              // gives 1500 px.
              layerScreenHeight = layer.getLayerPercentagePosition().getHeight() * imageAspectHeight;

              // Holds the larger side of the layer in pixels, which ranks the layers an image
              // appears in.
              layerPixelSizeSquared = (layerScreenWidth > layerScreenHeight ? layerScreenWidth : layerScreenHeight);

              // The layer's larger side is compared with the matching side of the original image:
              // a 1500 x 1000 layer on a 3000 x 2000 image gives 1500 / 3000 = 0.5.
              layerAspectRatio      = (layerScreenWidth > layerScreenHeight ? (layerScreenWidth / imageArea.getImageData().getOriginalImage().getWidth()) : (layerScreenHeight / imageArea.getImageData().getOriginalImage().getHeight()));

              // Keep the ratio of the largest layer each image appears in.
              //
              if (!imageAspectRatioMap.containsKey(imageID)) {
                // The first layer seen for an image id sets both its size and its ratio.
                imageLayerSizesMap.put(imageID,   Double.valueOf(String.valueOf(layerPixelSizeSquared)));
                imageAspectRatioMap.put(imageID,  Double.valueOf(String.valueOf(layerAspectRatio)));

              } else if (layerPixelSizeSquared > (Double)imageLayerSizesMap.get(imageID)) {
                // A larger layer later replaces both values, so the ratio kept belongs to the
                // biggest placement: a 2000 px layer after a 1500 px one wins.
                imageLayerSizesMap.put(imageID,   Double.valueOf(String.valueOf(layerPixelSizeSquared)));
                imageAspectRatioMap.put(imageID,  Double.valueOf(String.valueOf(layerAspectRatio)));
              }

              progressManager.updateProgressTick(progressManager.getCurrentProgressTick());
            }
          }

          // Flushing after each composite lets the canvas release its resources before the next
          // composite is built.
          digitalCanvas.flush();
          digitalCanvas = null;
        }
      }

      // The field is assigned only when no exception occurred. A failure keeps the previous map,
      // or null, so images are then copied unreduced.
      mImageAspectRatioMap = imageAspectRatioMap;

    } catch (SAXException saxioe_dont_care) {

      // Any failure stops the progress bar, which makes the returned value false.
      progressManager.stopProgressBar();
      saxioe_dont_care.printStackTrace(System.err);

    } catch (java.io.IOException ioe_dont_care) {

      progressManager.stopProgressBar();
      ioe_dont_care.printStackTrace(System.err);

    } catch (Exception ioe_dont_care) {

      progressManager.stopProgressBar();
      ioe_dont_care.printStackTrace(System.err);
    }

    // true when every composite was measured without the monitor being stopped.
    return progressManager.continueProcessing();
  }

   /**
     * Method which will process the given Document to find any image id's and replace with the image's name
     *
     * @param  doc  The Document object to be processed
     */
    protected void replaceIdsWithNames(Document doc)
    {
        // Pairs by index: "name" elements under "image-info", and "Image" elements under
        // "ImageArea", have their id text replaced by the image name.
        String []   elements    = {"name", "Image"};
        String []   parents     = {"image-info", "ImageArea"};
        NodeList    nList       = null;
        Element     el          = null;
        Element     rep         = null;
        String      name        = null;

        for(int x = 0; x < elements.length;x++)
        {
            // The search starts at the document element and covers every descendant, not just
            // direct children.
            nList = doc.getDocumentElement().getElementsByTagName(elements[x]);

            // check if any from list are image ids and replace if so
            for(int y = 0; y < nList.getLength();y++)
            {
                el = (Element)nList.item(y);
                // The parent check leaves elements with the same tag elsewhere in the document
                // untouched.
                if (el.getParentNode().getNodeName().equals(parents[x]))
                {
                    if (el != null && XmlUtils.getNodeValue(el) != null && !"".equals(XmlUtils.getNodeValue(el)))
                    {
                        // Each non-empty value is used as an image id. Running this on text that
                        // already holds names would look names up as ids, which is why callers
                        // guard it.
                        name = studioProject().imageProject().getImageData(XmlUtils.getNodeValue(el)).getName();
                        // A new element with the same tag replaces the old one in place. The live
                        // node list keeps its length and order, so index y stays valid.
                        rep = (Element)XmlUtils.createNode(doc, elements[x], name);
                        el.getParentNode().replaceChild(rep,el);
                    }
                }
            }

        }
    }

    /**
     * Writes an image-info for each non-composite image referenced by an Image element in the
     * composite, with quantities 0, under the composite's key.
     */
    protected void writeOutCompositeSubImages(String ikey, Document compositeData, ProofLayout folioLayout, ProofDesign folioDesign, MetadataWriter folioWriter)
        throws java.io.IOException, SAXException, ParserConfigurationException, TransformerException
	{
        NodeList    nList       = null;
        Element     el          = null;

        // Every Image element in the document is read, whatever its parent, so an image referenced
        // by several areas gets one image-info per reference.
        nList = compositeData.getDocumentElement().getElementsByTagName("Image");

        // write the image-info of every non-composite image referenced by the composite
        for(int y = 0; y < nList.getLength();y++)
        {
            el = (Element)nList.item(y);

            String imageID = XmlUtils.getNodeValue(el);

            if (imageID != null && !"".equals(imageID))
            {
                // Ids are resolved through the global ImageMain project rather than
                // studioProject(). Values that resolve to nothing are skipped.
                ImageData iData = ImageMain.mainImageMain.getProject().getImageData(imageID);

                if (iData != null && !iData.isCompositeImage())
                {
                  // Passing the composite's key lets in-order be written when the composite was
                  // copied. The image's own name then picks its part.
                  writeImageDetails(ikey, iData, folioLayout, folioDesign, folioWriter, false);
                }
            }
        }
	}
}
