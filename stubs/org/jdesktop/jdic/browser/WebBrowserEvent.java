/*
 * Stand-in for JDIC's WebBrowserEvent (JDIC is not on Maven Central): an event id (3003
 * download started, 3004 completed, 3006 error, 3007 document completed).
 */
package org.jdesktop.jdic.browser;

import java.util.EventObject;

public class WebBrowserEvent extends EventObject {

    private final int id;

    public WebBrowserEvent(Object source, int id) {
        super(source);
        this.id = id;
    }

    public int getID() {
        return id;
    }
}
