/*
 * Service describes one orderable option, built from an XML element or from just a description and
 * id. getService reads single child values through XmlUtils.getNodeValue, turns numeric text into
 * numbers and "true" text into flags, and gathers repeated exclusive-id and size elements into
 * lists before calling the full constructor. After that the object is read through getters. The
 * one exception is the public initial-selection field. getDisplayableService pairs a Service with
 * a ServiceDisplay and an Order.
 */
package com.torberel.utils.order;

import com.torberel.client.Order;
import com.torberel.utils.XmlUtils;

import java.util.ArrayList;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class Service {
    public static final String BUTTON_GROUP = "button-group";
    public static final String UNSELECTABLE_BUTTON_GROUP = "unselectable-button-group";
    public static final String DESCRIPTION = "description";
    public static final String EXCLUSIVE_ID = "exclusive-id";
    public static final String PRICE = "price";
    public static final String ID = "id";
    public static final String INITIALLY_SELECTED = "initially-selected";
    public static final String MUTUALLY_EXCLUSIVE_TO = "mutually-exclusive-to";
    public static final String EXCLUDE_SIZE = "exclude-size";
    public static final String INCLUDE_SIZE = "include-size";
    public static final String SIZE = "size";
    /**
     * Unlike the other constants, this is not a tag name. It is a value that getService looks for
     * among the collected size entries.
     */
    public static final String ORDER_LEVEL_ONLY = "ORDER_LEVEL_ONLY";
    public static final String GROUP = "group";
    public static final String SIZE_LEVEL_ONLY = "size-level-only";
    public static final String DISABLED_ON_SIZE_LEVEL = "disabled-on-size-level";
    public static final String OFFERED_ON_CROP_LEVEL = "offered-on-crop-level";
    public static final String MASTER_PAPER_TYPE = "master-paper-type";
    public static final String PAPER_TYPE = "paper-type";
    public static final String ACTION = "action";
    public static final String PRINT_LEVEL_ONLY = "print-level-only";
    /**
     * Holds the strings read from exclusive-id elements. It stays null when the two-argument
     * constructor is used.
     */
    protected ArrayList exclusiveToIDs = null;
    /**
     * Holds the strings read from size elements. It stays null with the two-argument constructor
     * and is emptied when ORDER_LEVEL_ONLY was listed.
     */
    protected ArrayList excludeSizes = null;
    protected String description = null;
    private String id = null;
    private int intButtonGroup = 0;
    private double dbPrice = 0.0D;
    /**
     * Starts as true, so the two-argument constructor leaves a service offered on size level.
     */
    private boolean offeredOnSizeLevel = true;
    /**
     * Public and writable, so code outside the class can change the selection state after
     * construction.
     */
    public boolean bInitiallySelected = false;
    private int intUnselectableButtonGroup = 0;
    private String group = null;
    private boolean bSizeLevelOnly = false;
    private boolean bDisabledOnSizeLevel = false;
    private boolean bOfferedOnCropLevel = false;
    private boolean bIsPaperType = false;
    private boolean bIsMasterPaperType = false;
    private boolean bPrintLevelOnly = false;
    private String actionCommand = null;

    public Service(String strDescription, String strID, int buttonGroup, double price, boolean bInitiallySelected, ArrayList exclusiveIDs, ArrayList excludeSizes, boolean offeredOnSizeLevel, String group, String action, int unselectableBtnGrp,
                   boolean sizeLevelOnly, boolean disabledOnSizeLevel, boolean offeredOnCropLevel, boolean paperType, boolean masterPaperType, boolean printLevelOnly) {
        this.description = strDescription;
        this.id = strID;
        this.dbPrice = price;
        this.intButtonGroup = buttonGroup;
        this.bInitiallySelected = bInitiallySelected;
        this.excludeSizes = excludeSizes;
        this.exclusiveToIDs = exclusiveIDs;
        this.offeredOnSizeLevel = offeredOnSizeLevel;
        this.group = group;
        // A null action is stored as an empty string, so services built here never return null
        // from getActionCommand.
        this.actionCommand = action == null ? "" : action;
        this.intUnselectableButtonGroup = unselectableBtnGrp;
        this.bSizeLevelOnly = sizeLevelOnly;
        this.bDisabledOnSizeLevel = disabledOnSizeLevel;
        this.bOfferedOnCropLevel = offeredOnCropLevel;
        this.bIsPaperType = paperType;
        this.bIsMasterPaperType = masterPaperType;
        this.bPrintLevelOnly = printLevelOnly;
    }

    /**
     * Every other field keeps its default: the lists and action command are null, both button
     * groups are 0, the price is 0.0 and offeredOnSizeLevel is true.
     */
    public Service(String strDescription, String id) {
        this.description = strDescription;
        this.id = id;
    }

    public boolean isOfferedOnCropLevel() {
        return this.bOfferedOnCropLevel;
    }

    public boolean isDisabledOnSize() {
        return this.bDisabledOnSizeLevel;
    }

    public boolean isPaperType() {
        return this.bIsPaperType;
    }

    public boolean isMasterPaperType() {
        return this.bIsMasterPaperType;
    }

    public boolean isOfferedOnSizeLevelOnly() {
        return this.bSizeLevelOnly;
    }

    public String getActionCommand() {
        return this.actionCommand;
    }

    /**
     * Returns the stored list itself, so a caller that changes it also changes this service.
     */
    public ArrayList getExclusiveIdList() {
        return this.exclusiveToIDs;
    }

    public ArrayList getExcludeSizesList() {
        return this.excludeSizes;
    }

    public String getID() {
        return this.id;
    }

    public String getDescription() {
        return this.description;
    }

    /**
     * Returns the description, which may be null.
     */
    public String toString() {
        return this.description;
    }

    public int getButtonGroup() {
        return this.intButtonGroup;
    }

    public int getUnselectableButtonGroup() {
        return this.intUnselectableButtonGroup;
    }

    public String getGroupName() {
        return this.group;
    }

    public double getPrice() {
        return this.dbPrice;
    }

    public boolean isInitiallySelected() {
        return this.bInitiallySelected;
    }

    public boolean isOfferedOnSizeLevel() {
        return this.offeredOnSizeLevel;
    }

    public boolean isOfferedOnPrintLevelOnly() {
        return this.bPrintLevelOnly;
    }

    /**
     * Each call creates a new DisplayableService, and the caller must supply the display and
     * order.
     */
    public DisplayableService getDisplayableService(DisplayableService.ServiceDisplay osd, Order iOrder) {
        return new DisplayableService(this, osd, iOrder);
    }

    /**
     * The check is exact and case-sensitive, and a null description gives false.
     */
    public boolean isSeperator() {
        return "SEPERATOR".equals(description);
    }

    /**
     * A missing numeric value becomes 0, while text that is not a number throws
     * NumberFormatException. For example, a button-group value of "2" gives bg 2.
     */
    public static Service getService(Element elem) {
        // button group
        String str = XmlUtils.getNodeValue(elem, BUTTON_GROUP);
        int bg = str == null ? 0 : Integer.parseInt(str);

        // unselectable button group
        str = XmlUtils.getNodeValue(elem, UNSELECTABLE_BUTTON_GROUP);
        int usbg = str == null ? 0 : Integer.parseInt(str);

        // price
        str = XmlUtils.getNodeValue(elem, PRICE);
        double price = str == null ? 0 : Double.parseDouble(str);

        // description
        String des = XmlUtils.getNodeValue(elem, DESCRIPTION);

        // id
        String id = XmlUtils.getNodeValue(elem, ID);

        // groupname
        String group = XmlUtils.getNodeValue(elem, GROUP);

        // actionCommand
        String action = XmlUtils.getNodeValue(elem, ACTION);


        // "initiallyselected"
        str = XmlUtils.getNodeValue(elem, INITIALLY_SELECTED);
        // Only "true", in any letter case, sets a flag. "TRUE" gives true, while "yes", "1" or a
        // missing value give false. The same rule covers the flags below.
        boolean initiallySelected = "true".equalsIgnoreCase(str);

        // sizeLevelOnly
        str = XmlUtils.getNodeValue(elem, SIZE_LEVEL_ONLY);
        boolean sizeLevelOnly = "true".equalsIgnoreCase(str);

        // disabledOnSizeLevel
        str = XmlUtils.getNodeValue(elem, DISABLED_ON_SIZE_LEVEL);
        boolean disabledOnSizeLevel = "true".equalsIgnoreCase(str);

        // offeredOnCropLevel
        str = XmlUtils.getNodeValue(elem, OFFERED_ON_CROP_LEVEL);
        boolean offeredOnCropLevel = "true".equalsIgnoreCase(str);

        // paperType
        str = XmlUtils.getNodeValue(elem, PAPER_TYPE);
        boolean paperType = "true".equalsIgnoreCase(str);

        // masterPaperType
        str = XmlUtils.getNodeValue(elem, MASTER_PAPER_TYPE);
        boolean masterPaperType = "true".equalsIgnoreCase(str);

        // printLevelOnly
        str = XmlUtils.getNodeValue(elem, PRINT_LEVEL_ONLY);
        boolean printLevelOnly = "true".equalsIgnoreCase(str);


        // exclusive ids
        ArrayList exclusive = getExclusiveIDs(elem);

        // excluded sizes
        ArrayList exclude = getExcludeSizes(elem);

        // offeredOnSizeLevel
        boolean offeredOnSizeLevel = true;
        // If any size entry equals ORDER_LEVEL_ONLY, the service is offered at order level only,
        // and every listed size is dropped. For example, sizes ["4x6", "ORDER_LEVEL_ONLY"] give
        // offeredOnSizeLevel false and an empty exclude list.
        if (exclude.contains(ORDER_LEVEL_ONLY)) {
            offeredOnSizeLevel = false;
            exclude = new ArrayList();
        }

        return new Service(des, id, bg, price, initiallySelected, exclusive, exclude, offeredOnSizeLevel, group, action, usbg,
                sizeLevelOnly, disabledOnSizeLevel, offeredOnCropLevel, paperType, masterPaperType, printLevelOnly);
    }

    /**
     * Always returns a list, possibly empty and never null, so getService can store it without a
     * null check.
     */
    private static ArrayList getExclusiveIDs(Element elem) {
        ArrayList list = new ArrayList();

        // getElementsByTagName matches every descendant in document order, not only direct
        // children.
        NodeList n = elem.getElementsByTagName(EXCLUSIVE_ID);
        int len = n.getLength();
        if (len == 0) return list;

        for (int ct = 0; ct < len; ct++) {
            String str = XmlUtils.getNodeValue((Element) n.item(ct));
            list.add(str);
        }
        return list;
    }

    /**
     * Always returns a list, never null, which the contains check in getService depends on.
     */
    private static ArrayList getExcludeSizes(Element elem) {
        ArrayList list = new ArrayList();

        // Size elements nested at any depth under elem are collected. An ORDER_LEVEL_ONLY value
        // found anywhere among them therefore switches off size-level offering.
        NodeList n = elem.getElementsByTagName(SIZE);
        int len = n.getLength();
        if (len == 0) return list;

        for (int ct = 0; ct < len; ct++) {
            String str = XmlUtils.getNodeValue((Element) n.item(ct));
            list.add(str);
        }
        return list;
    }
}
