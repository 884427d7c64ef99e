package com.torberel.core.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Document;

public class XmlQuickFixTest {

    private static Document parse(byte[] bytes) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(bytes));
    }

    private static byte[] save(Document doc) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        XmlQuickFix.saveDocument(doc, out);
        return out.toByteArray();
    }

    /**
     * A settings file read and saved again keeps its text: no blank lines
     * are added on each save, and non-ASCII text survives as UTF-8.
     */
    @Test
    public void resavedDocumentIsUnchanged() throws Exception {
        byte[] first = save(parse("<prefs><name>Caf\u00e9 Studio</name><size w=\"4\"/></prefs>".getBytes("UTF-8")));
        byte[] second = save(parse(first));
        byte[] third = save(parse(second));

        String text = new String(first, "UTF-8");
        assertTrue(text.startsWith("<?xml version=\"1.0\" encoding=\"UTF-8\""));
        assertTrue(text.contains("\n  <name>Caf\u00e9 Studio</name>"));
        assertEquals(text, new String(third, "UTF-8"));
    }

    /**
     * Callers flush and close the stream themselves, so it must stay open.
     */
    @Test
    public void streamIsLeftOpen() throws Exception {
        final boolean[] closed = {false};
        ByteArrayOutputStream out = new ByteArrayOutputStream() {
            public void close() {
                closed[0] = true;
            }
        };
        XmlQuickFix.saveDocument(parse("<a/>".getBytes("UTF-8")), out);
        assertTrue(!closed[0]);
        assertTrue(out.size() > 0);
    }
}
