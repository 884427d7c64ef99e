package com.torberel.client.album.flush;

import com.torberel.utils.XmlUtils;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Class to hold position and orientation information for custom guidelines.
 */
public class GuideLine {

    // Orientation of the guideline
    public static final int HORIZONTAL = 0;

    public static final int VERTICAL = 1;

    // Type indicating if the guide line is defined by the user or by the lab.
    // Only user defined guide lines can be moved.
    public static final int TYPE_USER_DEFINED = 0;

    public static final int TYPE_LAB_DEFINED = 1;

    public static final String XML_GUIDELINE = "GuideLine";

    public static final String XML_ORIENTATION = "Orientation";

    public static final String XML_POSITION = "Position";

    public static final String XML_GUIDELINE_TYPE = "GuideLineType";

    private DigitalCanvas digitalCanvas;

    private int orientation = HORIZONTAL;

    private int type = TYPE_USER_DEFINED;

    /**
     * Stored as a fraction of the canvas height (horizontal) or width (vertical). Example: pixel
     * 200 on an 800-high canvas is 0.25, which is 100 on a 400-high canvas.
     */
    private double position = 0;

    /**
     * Constructor.
     * 
     * @param dc DigitalCanvas associated with guideline
     * @param orientation Horizontal or vertical
     * @param position Pixel position of guideline
     * @param type User or Lab defined.
     */
    public GuideLine(DigitalCanvas dc, int orientation, int position, int type) {
        digitalCanvas = dc;
        // Orientation must be set before setPosition, because it decides whether to divide by
        // height or width.
        setOrientation(orientation);
        setPosition(position);
        setType(type);
    }

    /**
     * Just draws a single guide line.<br>
     * Assumes Graphics2D set up for drawing.
     * 
     * @param g2 Initialized Graphics2D for drawing
     */
    public void drawLine(Graphics2D g2) {
        // Set color.
        // If guide line is defined by lab, draw as red.
        // If guideline is selected, draw as green.
        // Otherwise, draw as orange.
        if (type == TYPE_LAB_DEFINED) {
            g2.setColor(Color.red);
        } else if (this == digitalCanvas.getSelectedGuide()) {
            g2.setColor(Color.green);
        } else {
            g2.setColor(Color.orange);
        }
        Dimension size = digitalCanvas.getSize();
        if (orientation == HORIZONTAL) {
            // Drawing rounds, while getPosition truncates. Example: 0.2499 x 800 = 199.92 is drawn
            // at 200 but reported as 199.
            int drawPos = Math.round((float) (position * digitalCanvas.getHeight()));
            g2.drawLine(0, drawPos, size.width, drawPos);
        } else {
            int drawPos = Math.round((float) (position * digitalCanvas.getWidth()));
            g2.drawLine(drawPos, 0, drawPos, size.height);
        }
    }

    /**
     * Set the orientation.
     * 
     * @param orientation HORIZONTAL/VERTICAL
     */
    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    /**
     * Sets the position of the guide line.
     * <BR>
     * A Guideline should always move along only one axis, so only set
     * those positions.<br>
     * Positions stored as a percentage of the image.
     * 
     * @param position New pixel position.  Converted to percentage.
     */
    public void setPosition(int position) {
        // Double division, so a zero canvas height or width gives Infinity, or NaN for position 0.
        this.position = orientation == HORIZONTAL ? (double) position / digitalCanvas.getHeight()
                : (double) position / digitalCanvas.getWidth();
    }

    /**
     * Set the guideline type.
     * 
     * @param type LAB or USER defined
     */
    public void setType(int type) {
        this.type = type;
    }

    /**
     * Get the guideline type.
     * 
     * @return TYPE_LAB_DEFINED or TYPE_USER_DEFINED
     */
    public int getGuideLineType() {
        return type;
    }

    /**
     * Return orientation.
     * 
     * @return HORIZONTAL or VERTICAL.
     */
    public int getOrientation() {
        return orientation;
    }

    /**
     * Return the position as a pixel value.
     * 
     * @return Pixel position of guide line
     */
    public int getPosition() {
        return orientation == HORIZONTAL ? (int) (position * digitalCanvas.getHeight())
                : (int) (position * digitalCanvas.getWidth());
    }

    /**
     * Can this guideline be moved?<br>
     * Determined by if the lab or the user defined the guide line.
     * 
     * @return If this guideline can be moved
     */
    public boolean canMove() {
        // Any type other than TYPE_USER_DEFINED counts as not movable.
        if (type == TYPE_USER_DEFINED) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Build a GuideLine object from an XML Element object.
     * 
     * @param elem XML Element to read into object
     * @param dc DigitalCanvas used in new GuideLine
     * @return Newly built GuideLine object
     */
    public static GuideLine readXML(Element elem, DigitalCanvas dc) {
        // Orientation and Position must be present and numeric, or valueOf throws.
        int orientation = Integer.valueOf(XmlUtils.getNodeValue(elem, XML_ORIENTATION));
        double position = Double.valueOf(XmlUtils.getNodeValue(elem, XML_POSITION));

        // Elements without an XML_GUIDELINE_TYPE node default to user defined,
        // so Integer.parseInt() is never called with null.
        String val = XmlUtils.getNodeValue(elem, XML_GUIDELINE_TYPE);
        int type = val == null ? TYPE_USER_DEFINED : Integer.parseInt(val);

        // The stored fraction is kept exactly, so it does not depend on the current canvas size.
        int pos = orientation == HORIZONTAL ? (int) (position * dc.getHeight()) : (int) (position * dc.getWidth());

        GuideLine guideLine = new GuideLine(dc, orientation, pos, type);
        guideLine.position = position;
        return guideLine;
    }

    /**
     * Append the XML representation to the Document.
     * 
     * @param doc Document to attach node to
     * @param root Parent Element
     */
    public void appendXML(Document doc, Element root) {
        Element element = doc.createElement(XML_GUIDELINE);
        element.appendChild(XmlUtils.createNode(doc, XML_ORIENTATION, String.valueOf(orientation)));
        // Written as the fraction, not pixels, so it survives canvas resizing.
        element.appendChild(XmlUtils.createNode(doc, XML_POSITION, String.valueOf(position)));
        element.appendChild(XmlUtils.createNode(doc, XML_GUIDELINE_TYPE, String.valueOf(type)));

        root.appendChild(element);
    }

    /**
     * Compares the GuideLine to a specified Object.
     * 
     * @param obj The Object to compare this GuideLine with.
     * @return boolean True if orientation and position are the same
     */
    public boolean equals(Object obj) {
        boolean retVal = false;

        if (obj instanceof GuideLine) {
            GuideLine gl = (GuideLine) obj;
            // Compares the stored double fractions exactly. Type and canvas are ignored.
            retVal = (orientation == gl.orientation) && (position == gl.position);
        }

        return retVal;
    }
}
