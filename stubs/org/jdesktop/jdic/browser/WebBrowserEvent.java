/*
 * Stand-in for JDIC's WebBrowserEvent (JDIC is not on Maven Central): an event id (3003
 * download started, 3004 completed, 3006 error, 3007 document completed, 3023 title change)
 * with its data.
 */
package org.jdesktop.jdic.browser;

import java.util.EventObject;

public class WebBrowserEvent extends EventObject {

    private final int id;
    private final String data;

    public WebBrowserEvent(Object source, int id, String data) {
        super(source);
        this.id = id;
        this.data = data;
    }

    public int getID() {
        return id;
    }

    public String getData() {
        return data;
    }
}
