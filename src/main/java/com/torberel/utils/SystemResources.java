/*
 * Loads classpath resources through the class loader of SystemResources, which the static
 * initializer captures once. Resources come back either as raw streams or as ImageIcons built from
 * bytes read fully into memory. getImageIcon joins path and name, and getSystemBytes does the
 * reading; a missing resource or a read failure gives null instead of an exception.
 */
package com.torberel.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.swing.ImageIcon;

public class SystemResources
{
    private static ClassLoader cLoader = null;

     static Class systemResourcesClass;
     static 
     {

	Class c = systemResourcesClass;

	if (c == null) 
	{ // look up and cache this class once
		try 
		{
			c = Class.forName("com.torberel.utils.SystemResources");
		} 
		catch (ClassNotFoundException e) 
		{
			throw new NoClassDefFoundError(e.getMessage());
		}
		SystemResources.systemResourcesClass = c;
	}

         // resources are loaded through this class's loader
         cLoader = c.getClassLoader();
     }

    public static ImageIcon getImageIcon(String name, String path)
    {
        // The path is prefixed with no separator added, so it must end with one;
        // getImageIcon("a.png") reads "image/a.png".
        final StringBuffer buf = new StringBuffer(path);
        buf.append(name);
        byte[] bytes = getSystemBytes(buf.toString());

        return (bytes != null) ? new ImageIcon(bytes) : null;
    }
    
    public static ImageIcon getImageIcon(String name)
    {	
    	return getImageIcon(name, "image/");
    }

    private static byte[] getSystemBytes(String name)
    {
        try
        {
            InputStream is = cLoader.getResourceAsStream(name);
            // A missing resource returns null here, and getImageIcon turns that into a null icon.
            if (is == null) return null;

            try
            {
                ByteArrayOutputStream bout = new ByteArrayOutputStream(4096);
                int   n     = 0;
                final byte[] bytes = new byte[4096];
                while ( (n = is.read(bytes)) != -1 ) bout.write(bytes,0,n);
                bout.flush();

                return bout.toByteArray();
            }
            finally
            {
                try
                {
                    // A failed close is ignored, so a byte array that was fully read is still
                    // returned.
                    is.close();
                }
                catch (IOException closeExcep)
                {
                }
            }
        }
        catch (IOException excep)
        {
        	return null;
        }
    }
    
    public static InputStream getResourceInputStream(String name){
        return cLoader.getResourceAsStream(name);
    }

}
