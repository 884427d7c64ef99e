/*
 * Stand-in for Apple's com.apple.eawt.CocoaComponent (Apple Java 6 only, not in any current
 * JDK): a plain AWT component that hosts a native Cocoa view on the Mac. Off the Mac there is
 * no native view, so messages to it go nowhere.
 */
package com.apple.eawt;

import java.awt.Canvas;

public abstract class CocoaComponent extends Canvas {

    public void sendMessage(int messageID, Object message) {
    }
}
