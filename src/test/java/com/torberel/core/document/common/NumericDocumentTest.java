package com.torberel.core.document.common;

import static org.junit.Assert.assertEquals;

import com.torberel.core.ui.common.NumericField;

import org.junit.Test;

public class NumericDocumentTest {

    private static String type(NumericDocument doc, String text) throws Exception {
        for (int i = 0; i < text.length(); i++) {
            doc.insertString(doc.getLength(), text.substring(i, i + 1), null);
        }
        return doc.getText(0, doc.getLength());
    }

    /**
     * The numeric field writes values of a thousand and more with a grouping
     * comma; they must be kept.
     */
    @Test
    public void groupedValueIsKept() throws Exception {
        NumericField field = new NumericField(0, 0, 5000, 0, 0);
        field.setValue(1234);
        assertEquals("1,234", field.getText());
        assertEquals(1234, field.getValue());
    }

    /**
     * Typing keeps digits and refuses letters, a minus where no negative
     * value is allowed, and digits that overshoot the maximum.
     */
    @Test
    public void typingFollowsConstraints() throws Exception {
        NumericDocument doc = new NumericDocument();
        doc.setMinConstraint(0);
        doc.setMaxConstraint(100);
        assertEquals("", type(doc, "-"));
        assertEquals(0, doc.getNumeric());
        assertEquals("10", type(doc, "1x0"));
        assertEquals("10", type(doc, "5"));
        assertEquals("100", type(doc, "0"));

        NumericDocument signed = new NumericDocument();
        signed.setMinConstraint(-40);
        signed.setMaxConstraint(50);
        assertEquals("-4", type(signed, "-45"));
        assertEquals(-4, signed.getNumeric());
    }
}
