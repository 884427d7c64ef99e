/*
 * Holds a line's size and colour plus the background colour it is drawn on, and records which of
 * size and colour were changed through the setters. LineStyleReader applies the size and tint
 * attributes of a line-style element through those same setters, so loaded values count as
 * changed. saveMetadata writes back only the changed attributes and omits the element when nothing
 * changed. setViewColor can swap an unchanged line colour between black and white so it stays
 * visible on a new background.
 */
package com.torberel.core.design.common;

import com.torberel.core.metadata.MetadataReader;
import com.torberel.core.metadata.MetadataWriter;

import java.awt.Color;
import java.io.IOException;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.AttributesImpl;

public class LineStyle {
    private final static String XTagLineStyleData = "line-style";

    private final static String XTagLineStyleSize = "line-size";

    private final static String XTagLineStyleTint = "line-tint";

    /**
     * Parses attributes on the element's start tag and passes the end tag to MetadataReader's
     * loadMetadataParent; each instance writes into the one LineStyle it was built with.
     */
    static class LineStyleReader extends MetadataReader {
        final LineStyle lineStyle;

        LineStyleReader(LineStyle lineStyle) {
            this.lineStyle = lineStyle;
        }

        LineStyleReader(LineStyle lineStyle, MetadataReader parent) {
            super(parent);
            this.lineStyle = lineStyle;
        }

        void parseLineSize(String lineSize) {
            if (lineSize != null) {
                // Float(String) throws NumberFormatException on text that is not a number; the
                // setter flags the size only if it differs, so 1.0 read into a default style is
                // not saved again.
                lineStyle.setLineSize(new Float(lineSize));
            }
        }

        void parseLineTint(String lineTint) {
            if (lineTint != null) {
                // The value is the packed int written by saveMetadata; new Color(int) keeps the
                // low 24 RGB bits and makes the colour opaque.
                lineStyle.setLineTint(Integer.parseInt(lineTint));
            }
        }

        void loadLineStyle(Attributes atts) {
            parseLineSize(atts.getValue(XTagLineStyleSize));
            parseLineTint(atts.getValue(XTagLineStyleTint));
        }

        public void handleNodeEnd(String xtag, String data) {
            if (xtag.equals(XTagLineStyleData)) {
                loadMetadataParent(xtag, data);
            }
        }

        public void handleNodeTop(String xtag, Attributes atts) {
            if (xtag.equals(XTagLineStyleData)) {
                loadLineStyle(atts);
            }
        }
    }

    private float mLineSize;

    private Color mLineTint;

    private Color mViewTint;

    /**
     * Set only by a setter that actually changes its value and cleared by construct; isModified
     * and saveMetadata read these flags.
     */
    private boolean mModifiedLineSizeFlag;

    private boolean mModifiedLineTintFlag;

    public final String getMetadataXTag() {
        return XTagLineStyleData;
    }

    public LineStyle() {
        this.mLineSize = 0.0f;
        this.construct(1.0f, Color.black, Color.white);
    }

    public LineStyle(LineStyle objectData) {
        this.construct(objectData.mLineSize, objectData.mLineTint,
                objectData.mViewTint);

        // Copied after construct because construct clears both flags.
        this.mModifiedLineSizeFlag = objectData.mModifiedLineSizeFlag;
        this.mModifiedLineTintFlag = objectData.mModifiedLineTintFlag;
    }

    private void construct(float lineSize, Color lineTint, Color viewTint) {
        this.mLineSize = lineSize;
        this.mLineTint = lineTint;
        this.mViewTint = viewTint;

        this.mModifiedLineSizeFlag = false;
        this.mModifiedLineTintFlag = false;
    }

    public void loadMetadata(String xtag, Attributes atts,
            MetadataReader parent) {
        // A fresh reader per call; only a start tag named line-style is applied, and any other tag
        // is ignored.
        LineStyleReader readProcessor = new LineStyleReader(this, parent);
        readProcessor.handleNodeTop(xtag, atts);
    }

    public void saveMetadata(MetadataWriter writer) throws IOException {
        // An untouched style writes no element at all.
        if (this.mModifiedLineSizeFlag || this.mModifiedLineTintFlag) {
            AttributesImpl atts = new AttributesImpl();

            if (this.mModifiedLineSizeFlag) {
                atts.addAttribute(null, XTagLineStyleSize, XTagLineStyleSize,
                        null, String.valueOf(this.mLineSize));
            }

            if (this.mModifiedLineTintFlag) {
                // getRGB includes the alpha byte, so an opaque colour saves as a negative number,
                // for example black as -16777216, which Integer.parseInt reads back.
                atts.addAttribute(null, XTagLineStyleTint, XTagLineStyleTint,
                        "CDATA", String.valueOf(this.mLineTint.getRGB()));
            }

            writer.renderElement(XTagLineStyleData, atts);
        }
    }

    public final boolean isModified() {
        return (this.mModifiedLineTintFlag | this.mModifiedLineSizeFlag);
    }

    public float getLineSize() {
        return this.mLineSize;
    }

    public void setLineSize(float lineSize) {
        // Compared exactly as floats; setting the current value leaves the flag as it was.
        if (lineSize != this.mLineSize) {
            this.mLineSize = lineSize;
            this.mModifiedLineSizeFlag = true;
        }
    }

    public void setLineSize(Float lineSize) {
        this.setLineSize((float) lineSize);
    }

    public Color getLineTint() {
        return this.mLineTint;
    }

    public void setLineTint(Color lineTint) {
        // A null argument throws NullPointerException here.
        if (!lineTint.equals(this.mLineTint)) {
            this.mLineTint = lineTint;
            this.mModifiedLineTintFlag = true;
        }
    }

    public void setLineTint(int lineTint) {
        this.setLineTint(new Color(lineTint));
    }

    public Color getViewTint() {
        return this.mViewTint;
    }

    /**
     * Sets the background colour; an unmodified line tint that contrasts too
     * little with it is flipped between black and white. Returns false when
     * the tint was flipped.
     */
    public boolean setViewColor(Color viewTint) {
        int rdiff = 0;
        int bdiff = 0;
        int gdiff = 0;
        boolean returnCode = true;

        // A null or unchanged background returns true without touching the line colour, and the
        // background itself is never flagged or saved.
        if (viewTint != null && !viewTint.equals(this.mViewTint)) {
            this.mViewTint = viewTint;
            // Only a tint never set explicitly is adjusted; the swap below does not set the tint
            // flag, so the tint stays automatic and is not saved.
            if (!this.mModifiedLineTintFlag) {
                rdiff = Math.max(this.mLineTint.getRed(),
                        this.mViewTint.getRed())
                        - Math.min(
                                this.mLineTint.getRed(),
                                this.mViewTint.getRed());
                bdiff = Math.max(this.mLineTint.getBlue(),
                        this.mViewTint.getBlue())
                        - Math.min(this.mLineTint.getBlue(),
                                this.mViewTint.getBlue());
                gdiff = Math.max(this.mLineTint.getGreen(),
                        this.mViewTint.getGreen())
                        - Math.min(this.mLineTint.getGreen(),
                                this.mViewTint.getGreen());

                // The per-channel distances sum to between 0 and 765. A black line on a white view
                // gives 765 and is kept; on a grey view of 128,128,128 it gives 384, below 500, so
                // the line turns white.
                if ((rdiff + gdiff + bdiff) < 500) {
                    // Only the Color.white constant becomes black; every other tint becomes white.
                    if (this.mLineTint == Color.white) {
                        this.mLineTint = Color.black;
                    } else {
                        this.mLineTint = Color.white;
                    }
                    returnCode = false;
                }
            }
        }
        return returnCode;
    }
}
