/*
 * Loads binary resources from the classpath through the class loader that loaded this class and
 * wraps image bytes in Swing icons. The static block captures that loader once, and every lookup
 * then resolves names from the loader root. A missing or unreadable resource yields null rather
 * than an exception.
 */
package com.torberel.core.ui;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.swing.ImageIcon;

class ResourcePack {
  static Class resourcePackClass;
  private static ClassLoader mResourceLoader = null;
  
  static {
    Class c;
    if ((c = resourcePackClass) == null)
      try {
        resourcePackClass = c = Class.forName("com.torberel.core.ui.ResourcePack");
      } catch (ClassNotFoundException classNotFoundException) {
        throw new NoClassDefFoundError(classNotFoundException.getMessage());
      }  
    mResourceLoader = c.getClassLoader();
  }
 
  /**
   * The path and name are joined by plain concatenation, so the path needs its own trailing
   * separator. For example, name "open.png" through the one-argument form looks up
   * "image/open.png".
   */
  public static ImageIcon getImageIcon(String name, String path) {
    StringBuffer stringBuffer = new StringBuffer(path);
    stringBuffer.append(name);
    byte[] bytes = getSystemBytes(stringBuffer.toString());
    return (bytes != null) ? new ImageIcon(bytes) : null;
  }
  
  public static ImageIcon getImageIcon(String name) {
    return getImageIcon(name, "image/");
  }
  
  /**
   * Copies the stream in 4096-byte chunks until read returns -1. An IOException gives null, and
   * the finally block closes the stream on every path.
   */
  private static byte[] getSystemBytes(String name) {
    InputStream inputStream = null;
    try {
      inputStream = mResourceLoader.getResourceAsStream(name);
      if (inputStream == null)
        return null;
      ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(4096);
      byte[] buffer = new byte[4096];
      int count = 0;
      while ((count = inputStream.read(buffer)) != -1)
        byteArrayOutputStream.write(buffer, 0, count); 
      byteArrayOutputStream.flush();
      return byteArrayOutputStream.toByteArray();
    } catch (IOException iOException) {
      return null;
    } finally {
      if (inputStream != null)
        try {
          inputStream.close();
        } catch (IOException iOException) {
        }
    }
  }
}
