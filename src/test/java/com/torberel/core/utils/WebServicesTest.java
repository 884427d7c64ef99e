/*
 * Parses a small reply with the standard DOM parser and checks that WebServices flattens its child
 * elements into a map of trimmed text values.
 */
package com.torberel.core.utils;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Document;

public class WebServicesTest {

    /**
     * A coupon reply: keys come from the key/Key attribute, else the tag.
     */
    @Test
    public void replyPropertiesKeyedByAttributeOrTag() throws Exception {
        String reply = "<reply>"
                + "<success>true</success>"
                + "<attribute Key=\"discount_type\">percent</attribute>"
                + "<attribute key=\"discount_value\"> 10 </attribute>"
                + "</reply>";
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(reply.getBytes("UTF-8")));

        HashMap map = new WebServices(false).xmlPropertiesToMap(doc);

        // The two attribute elements share one tag, so three entries show they are kept apart by
        // their key and do not overwrite each other.
        assertEquals(3, map.size());
        assertEquals("true", map.get("success"));
        assertEquals("percent", map.get("discount_type"));
        // The stored " 10 " is trimmed to "10".
        assertEquals("10", map.get("discount_value"));
    }
}
