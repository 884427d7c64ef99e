/*
 * Keeps a text font's name, face, size and colour in three forms that must stay in step: plain
 * fields, a TextAttribute map, and a Font derived again after each change. Each setter updates the
 * field, then the map, then derives a new Font, and flags the value as changed only when it
 * differs from the current one. TextStyleReader applies a text-style element's attributes through
 * these setters, and saveMetadata writes only the flagged ones. setViewTint can swap an unchanged
 * font colour between black and white to keep contrast with a new background.
 */
package com.torberel.core.design.common;

import com.torberel.core.metadata.MetadataReader;
import com.torberel.core.metadata.MetadataWriter;

import java.awt.Color;
import java.awt.Font;
import java.awt.font.TextAttribute;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.AttributesImpl;

public class TextStyle {
    /**
     * Inclusive bounds used by setFontSize; sizes outside them are ignored without error.
     */
    protected static int kMinTextFontSize = 8;

    protected static int kMaxTextFontSize = 72;

    static final String XTagTextStyleItem = "text-style";

    static final String XTagTextStyleFontName = "font-name";

    static final String XTagTextStyleFontSize = "font-size";

    static final String XTagTextStyleFontFace = "font-face";

    static final String XTagTextStyleFontTint = "font-tint";

    private String mFontName;

    private int mFontFace;

    private Float mFontSize;

    private Color mFontTint;

    private Color mViewTint;

    private boolean mModifiedFontNameFlag;

    private boolean mModifiedFontFaceFlag;

    private boolean mModifiedFontSizeFlag;

    private boolean mModifiedFontTintFlag;

    /**
     * Each setter derives a new Font from the previous one, so it is only usable once construct
     * has created it.
     */
    Font mTextFont;

    /**
     * From construct on it holds FAMILY, SIZE and FOREGROUND; WEIGHT marks bold and POSTURE
     * italic, and hasBoldFontFace and hasItlcFontFace read the face from these keys, not from
     * mFontFace.
     */
    Map mTextAttributeMap = new Hashtable();

    static class TextStyleReader extends MetadataReader {
        final TextStyle textStyle;

        TextStyleReader(TextStyle textStyle) {
            this.textStyle = textStyle;
        }

        TextStyleReader(TextStyle textStyle, MetadataReader parent) {
            super(parent);
            this.textStyle = textStyle;
        }

        void parseFontName(String fontName) {
            if (fontName != null) {
                this.textStyle.setFontName(fontName);
            }
        }

        void parseFontSize(String fontSize) {
            if (fontSize != null) {
                // Float.parseFloat throws NumberFormatException on bad text; a parsed size outside
                // 8 to 72, such as 96, is dropped by setFontSize.
                this.textStyle.setFontSize(Float.parseFloat(fontSize));
            }
        }

        void parseFontFace(String fontFace) {
            if (fontFace != null) {
                // The face is the Font style bit mask: 0 plain, 1 bold, 2 italic, 3 both.
                this.textStyle.setFontFace(Integer.parseInt(fontFace));
            }
        }

        void parseFontTint(String fontTint) {
            if (fontTint != null) {
                // The packed int from saveMetadata; new Color(int) ignores the alpha byte and
                // yields an opaque colour.
                this.textStyle.setFontTint(Integer.parseInt(fontTint));
            }
        }

        void loadTextStyle(Attributes atts) {
            parseFontName(atts.getValue(XTagTextStyleFontName));
            parseFontSize(atts.getValue(XTagTextStyleFontSize));
            parseFontFace(atts.getValue(XTagTextStyleFontFace));
            parseFontTint(atts.getValue(XTagTextStyleFontTint));
        }

        public void handleNodeTop(String xtag, Attributes atts) {
            if (xtag.equals(XTagTextStyleItem)) {
                loadTextStyle(atts);
            }
        }

        /**
         * Only the end of a text-style element is passed to MetadataReader's loadMetadataParent.
         */
        public void handleNodeEnd(String xtag, String data) {
            if (xtag.equals(XTagTextStyleItem)) {
                loadMetadataParent(xtag, data);
            }
        }
    }

    public TextStyle() {
        // Size 8 sits at the bottom of the allowed range.
        this.construct("Arial", Font.PLAIN, new Float(8.0f),
                Color.black, Color.white);
    }

    public TextStyle(TextStyle objectData) {
        this.construct(objectData.mFontName, objectData.mFontFace,
                objectData.mFontSize, objectData.mFontTint,
                objectData.mViewTint);

        // Copied after construct, which clears every flag.
        this.mModifiedFontNameFlag = objectData.mModifiedFontNameFlag;
        this.mModifiedFontFaceFlag = objectData.mModifiedFontFaceFlag;
        this.mModifiedFontSizeFlag = objectData.mModifiedFontSizeFlag;
        this.mModifiedFontTintFlag = objectData.mModifiedFontTintFlag;
    }

    private void construct(String fontName, int fontFace, Float fontSize,
            Color fontTint, Color viewTint) {
        // Fields are set before the setters so each setter below finds an equal value and returns
        // early; this matters because mTextFont is still null here and a setter that went on would
        // call deriveFont on it.
        this.mFontName = fontName;
        this.mFontFace = fontFace;
        this.mFontSize = fontSize;
        this.mFontTint = fontTint;
        this.mViewTint = viewTint;

        setFontName(fontName);
        setFontFace(fontFace);
        setFontSize(fontSize);
        setFontTint(fontTint);

        // The Font is built from the map only here; every later change derives from this instance.
        this.mTextAttributeMap.put(TextAttribute.FAMILY, this.mFontName);
        this.mTextAttributeMap.put(TextAttribute.SIZE, this.mFontSize);
        this.mTextAttributeMap.put(TextAttribute.FOREGROUND, this.mFontTint);
        this.mTextFont = new Font(this.mTextAttributeMap);

        // The face goes through setFontFace once the font exists, so the map and font carry it.
        this.mFontFace = Font.PLAIN;
        // A plain face makes this call do nothing, since the field already holds PLAIN; any other
        // face adds WEIGHT or POSTURE to the map and derives the style.
        setFontFace(fontFace);

        // Cleared last because setFontFace above may have set the face flag; a newly built style
        // therefore reports isModified false and saves nothing.
        this.mModifiedFontNameFlag = false;
        this.mModifiedFontFaceFlag = false;
        this.mModifiedFontSizeFlag = false;
        this.mModifiedFontTintFlag = false;
    }

    public final boolean isModified() {
        return (this.mModifiedFontNameFlag | this.mModifiedFontFaceFlag
                | this.mModifiedFontSizeFlag | this.mModifiedFontTintFlag);
    }

    public String getFontName() {
        return this.mFontName;
    }

    public void setFontName(String textFontName) {
        // A null name is ignored rather than stored.
        if (textFontName != null && !textFontName.equals(this.mFontName)) {
            this.mFontName = textFontName;

            this.mTextAttributeMap.remove(TextAttribute.FAMILY);
            this.mTextAttributeMap.put(TextAttribute.FAMILY, this.mFontName);

            this.mTextFont = this.mTextFont.deriveFont(this.mTextAttributeMap);

            this.mModifiedFontNameFlag = true;
        }
    }

    public int getFontFace() {
        return this.mFontFace;
    }

    public void setFontFace(int fontFace) {
        if (fontFace != this.mFontFace) {
            this.mFontFace = fontFace;

            // Each case leaves exactly the keys that match the face, for example switching from
            // bold to italic adds POSTURE and removes WEIGHT. A value outside 0 to 3 matches no
            // case, so the map stays as it was while the field and Font still change.
            switch (fontFace) {
            case Font.PLAIN:
                this.mTextAttributeMap.remove(TextAttribute.WEIGHT);
                this.mTextAttributeMap.remove(TextAttribute.POSTURE);
                break;

            case Font.BOLD:
                this.mTextAttributeMap.put(TextAttribute.WEIGHT,
                        TextAttribute.WEIGHT_BOLD);
                if (this.mTextAttributeMap.containsKey(TextAttribute.POSTURE)) {
                    this.mTextAttributeMap.remove(TextAttribute.POSTURE);
                }
                break;

            case Font.BOLD | Font.ITALIC:
                this.mTextAttributeMap.put(TextAttribute.WEIGHT,
                        TextAttribute.WEIGHT_BOLD);
                this.mTextAttributeMap.put(TextAttribute.POSTURE,
                        TextAttribute.POSTURE_OBLIQUE);
                break;

            case Font.ITALIC:
                this.mTextAttributeMap.put(TextAttribute.POSTURE,
                        TextAttribute.POSTURE_OBLIQUE);
                if (this.mTextAttributeMap.containsKey(TextAttribute.WEIGHT)) {
                    this.mTextAttributeMap.remove(TextAttribute.WEIGHT);
                }
                break;
            }

            // deriveFont(int) changes only the style; size and colour come from the existing Font.
            this.mTextFont = this.mTextFont.deriveFont(this.mFontFace);

            this.mModifiedFontFaceFlag = true;
        }
    }

    public Float getFontSize() {
        return this.mFontSize;
    }

    public void setFontSize(Float textFontSize) {
        // A null size throws NullPointerException at equals; an equal or out-of-range size leaves
        // everything unchanged, flag included.
        if (!textFontSize.equals(this.mFontSize)
                && textFontSize >= TextStyle.kMinTextFontSize
                && textFontSize <= TextStyle.kMaxTextFontSize) {
            this.mFontSize = textFontSize;

            this.mTextAttributeMap.remove(TextAttribute.SIZE);
            this.mTextAttributeMap.put(TextAttribute.SIZE, this.getFontSize());

            this.mTextFont = this.mTextFont.deriveFont(getFontSize().floatValue());

            this.mModifiedFontSizeFlag = true;
        }
    }

    public void setFontSize(float textFontSize) {
        this.setFontSize(new Float(textFontSize));
    }

    public Color getFontTint() {
        return this.mFontTint;
    }

    public void setFontTint(Color fontTint) {
        // A null colour is ignored.
        if (fontTint != null && !fontTint.equals(this.mFontTint)) {
            this.mFontTint = fontTint;

            this.mTextAttributeMap.remove(TextAttribute.FOREGROUND);
            this.mTextAttributeMap.put(TextAttribute.FOREGROUND, this.mFontTint);

            this.mTextFont = this.mTextFont.deriveFont(this.mTextAttributeMap);

            this.mModifiedFontTintFlag = true;
        }
    }

    public void setFontTint(int fontTint) {
        this.setFontTint(new Color(fontTint));
    }

    public Font getTextFont() {
        return this.mTextFont;
    }

    /**
     * The WEIGHT key in the map is the bold state. Adding bit 1 turns plain 0 into 1 and italic 2
     * into 3. The face flag is set, so saveMetadata writes the new face.
     */
    public void addBoldFontFace() {
        if (!this.mTextAttributeMap.containsKey(TextAttribute.WEIGHT)) {
            this.mFontFace += Font.BOLD;
            this.mTextAttributeMap.put(TextAttribute.WEIGHT,TextAttribute.WEIGHT_BOLD);
            this.mTextFont = this.mTextFont.deriveFont(this.mFontFace);
            this.mModifiedFontFaceFlag = true;
        }
    }

    /**
     * This subtracts the BOLD bit, so 3 becomes 2. Like addBoldFontFace, it sets the face flag.
     */
    public void rmvBoldFontFace() {
        if (this.mTextAttributeMap.containsKey(TextAttribute.WEIGHT)) {
            this.mFontFace -= Font.BOLD;
            this.mTextAttributeMap.remove(TextAttribute.WEIGHT);
            this.mTextFont = this.mTextFont.deriveFont(this.mFontFace);
            this.mModifiedFontFaceFlag = true;
        }
    }

    public boolean hasBoldFontFace() {
        return this.mTextAttributeMap.containsKey(TextAttribute.WEIGHT);
    }

    /**
     * Adds the ITALIC bit, so plain 0 becomes 2 and bold 1 becomes 3; the POSTURE key, not
     * mFontFace, decides whether it runs.
     */
    public void addItlcFontFace() {
        if (!this.mTextAttributeMap.containsKey(TextAttribute.POSTURE)) {
            this.mFontFace += Font.ITALIC;
            this.mTextAttributeMap.put(TextAttribute.POSTURE,TextAttribute.POSTURE_OBLIQUE);
            this.mTextFont = this.mTextFont.deriveFont(this.mFontFace);
            this.mModifiedFontFaceFlag = true;
        }
    }

    /**
     * Subtracts the ITALIC bit, so 3 becomes 1, and sets the face flag like the other face
     * changes.
     */
    public void rmvItlcFontFace() {
        if (this.mTextAttributeMap.containsKey(TextAttribute.POSTURE)) {
            this.mFontFace -= Font.ITALIC;
            this.mTextAttributeMap.remove(TextAttribute.POSTURE);
            this.mTextFont = this.mTextFont.deriveFont(this.mFontFace);
            this.mModifiedFontFaceFlag = true;
        }
    }

    public boolean hasItlcFontFace() {
        return this.mTextAttributeMap.containsKey(TextAttribute.POSTURE);
    }

    public final Color getViewTint() {
        return this.mViewTint;
    }

    /**
     * Sets the background colour; an unmodified font tint that contrasts too
     * little with it is flipped between black and white. Returns false when
     * the tint was flipped.
     */
    public boolean setViewTint(Color viewTint) {
        int bdiff = 0;
        int gdiff = 0;
        int rdiff = 0;
        boolean returnCode = true;

        // A null or unchanged background returns true and leaves the font colour alone; the
        // background itself is never flagged or saved.
        if (viewTint != null && !viewTint.equals(this.mViewTint)) {
            this.mViewTint = viewTint;
            // Only a tint never set explicitly is adjusted, and the swap does not set the tint
            // flag, so the tint stays automatic and is not saved.
            if (!this.mModifiedFontTintFlag) {
                rdiff = Math.max(this.mFontTint.getRed(),
                        this.mViewTint.getRed())
                        - Math.min(this.mFontTint.getRed(),
                                this.mViewTint.getRed());
                gdiff = Math.max(this.mFontTint.getGreen(),
                        this.mViewTint.getGreen())
                        - Math.min(this.mFontTint.getGreen(),
                                this.mViewTint.getGreen());
                bdiff = Math.max(this.mFontTint.getBlue(),
                        this.mViewTint.getBlue())
                        - Math.min(this.mFontTint.getBlue(),
                                this.mViewTint.getBlue());

                // The channel distances sum to between 0 and 765; default black on a view of
                // 200,200,200 gives 600 and is kept, while on 100,100,100 it gives 300 and
                // switches to white.
                if ((rdiff + gdiff + bdiff) < 500) {
                    // Only the Color.white constant turns black; any other tint turns white.
                    if (this.mFontTint == Color.white) {
                        this.mFontTint = Color.black;
                    } else {
                        this.mFontTint = Color.white;
                    }

                    // Keeps the map's FOREGROUND and the Font in step with the new field value, as
                    // setFontTint does.
                    this.mTextAttributeMap.remove(TextAttribute.FOREGROUND);
                    this.mTextAttributeMap.put(TextAttribute.FOREGROUND, this.mFontTint);

                    this.mTextFont = this.mTextFont.deriveFont(this.mTextAttributeMap);

                    returnCode = false;
                }
            }
        }
        return returnCode;
    }

    public final String getMetadataXTag() {
        return XTagTextStyleItem;
    }

    public void loadMetadata(String xtag, Attributes atts,
            MetadataReader parent) {
        // A fresh reader per call; only a text-style start tag is applied, and because the setters
        // compare with current values, a loaded value equal to the default, such as font-size 8.0,
        // is not flagged and not saved again.
        TextStyleReader readProcessor = new TextStyleReader(this, parent);
        readProcessor.handleNodeTop(xtag, atts);
    }

    public void saveMetadata(MetadataWriter writer) throws IOException {
        // No element is written when nothing changed; otherwise only flagged attributes appear, in
        // the order name, size, face, tint.
        if (this.mModifiedFontNameFlag | this.mModifiedFontFaceFlag | this.mModifiedFontSizeFlag
                | this.mModifiedFontTintFlag) {
            AttributesImpl atts = new AttributesImpl();

            if (this.mModifiedFontNameFlag) {
                atts.addAttribute(null, XTagTextStyleFontName,
                        XTagTextStyleFontName, "CDATA",
                        this.mFontName.toString());
            }

            if (this.mModifiedFontSizeFlag) {
                atts.addAttribute(null, XTagTextStyleFontSize,
                        XTagTextStyleFontSize, "CDATA",
                        this.mFontSize.toString());
            }

            if (this.mModifiedFontFaceFlag) {
                atts.addAttribute(null, XTagTextStyleFontFace,
                        XTagTextStyleFontFace, "CDATA",
                        String.valueOf(this.mFontFace));
            }

            if (this.mModifiedFontTintFlag) {
                // getRGB carries the alpha byte, so black saves as -16777216; parseFontTint reads
                // it back to the same opaque colour.
                atts.addAttribute(null, XTagTextStyleFontTint,
                        XTagTextStyleFontTint, "CDATA",
                        String.valueOf(this.mFontTint.getRGB()));
            }

            writer.renderElement(XTagTextStyleItem, atts);
        }
    }
}
