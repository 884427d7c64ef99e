/*
 * Wraps platform, Swing and look-and-feel methods behind reflection so that callers work whether
 * or not each class or method exists at runtime. A static initializer looks up the core JDK
 * methods once and leaves each handle null when lookup fails; the wrappers then fall back to doing
 * nothing or returning true, false or null instead of throwing. Synthetica handles are resolved
 * lazily: getNewSyntheticaBlackMoonLookAndFeelInstance or setRememberFileChooserPreferences must
 * run before setExtendedFileChooserEnabled can do anything. replaceAll and getImageDimensions
 * carry hand-written fallbacks for when the reflective route is absent or fails.
 */
package com.torberel.client;

import com.imagero.reader.tiff.TiffReader;
import com.torberel.utils.ImageUtils;
import com.torberel.utils.SwingUtils;
import com.torberel.utils.SystemPreferences;

import java.awt.Component;
import java.awt.Frame;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.swing.JFrame;
import javax.swing.JRootPane;

/**
 * This class provides functions that allow this code to be compatible with earlier Java version.
 * Whenever possible, the functions contained in this class should run an alternative if a newer
 * Java function is not available.
 */

public class JavaFuncs {
    
    /**
     * Cached reflective handles shared by all callers; null means the method was not found and the
     * matching wrapper becomes a no-op or returns its default.
     */
    private static Method replaceAllMethod = null;
    private static Method setFocusableMethod = null;
    private static Method setExtendedStateMethod = null;
    private static Method isActiveMethod = null;
    private static Method isFocusedMethod = null;
    private static Method setJDialogUndecorated = null;
    private static Method setJRootPaneUndecorated = null;
    private static Method getStackTrace = null;
    private static Method requestFocusMethod = null;
    private static Method setExtendedFileChooserEnabled = null;
    private static Method setRememberFileChooserPreferences = null;
    private static Method setMaximizedBounds = null;
    private static Field maximizedBothField = null;
    /**
     * Shared empty arrays for invoking and looking up no-argument methods.
     */
    private static final Object[] noObjParams = new Object[] {};
    private static final Class[] noClassParams = new Class[] {};
    /**
     * Public handle to the Mac application class; it stays null when that class cannot be loaded.
     */
    public static Class Application = null;
    
    static{
        try{
            Application = Class.forName("com.apple.eawt.Application");
        }
        catch(Exception e){}
        
        try{
            Class strClass = Class.forName("java.lang.String");
            replaceAllMethod = strClass.getMethod("replaceAll", new Class[]{strClass, strClass});
        }
        catch(Exception e){
            replaceAllMethod = null;
        }
        
        try{
            Class compClass = Class.forName("java.awt.Component");
            Class boolClass = boolean.class;
            setFocusableMethod = compClass.getMethod("setFocusable", new Class[]{boolClass});
        }
        catch(Exception e){
            setFocusableMethod = null;
        }
        
        try{
            Class compClass = Class.forName("java.awt.Component");
            Class boolClass = boolean.class;
            requestFocusMethod = compClass.getMethod("requestFocus", new Class[]{boolClass});
        }
        catch(Exception e){
            requestFocusMethod = null;
        }
        
        try{
            Class compClass = Class.forName("javax.swing.JDialog");
            Class boolClass = boolean.class;
            setJDialogUndecorated = compClass.getMethod("setUndecorated", new Class[]{boolClass});
        }
        catch(Exception e){
            setJDialogUndecorated = null;
        }
        
        try{
            Class compClass = Class.forName("javax.swing.JRootPane");
            Class intClass = int.class;
            setJRootPaneUndecorated = compClass.getMethod("setWindowDecorationStyle", new Class[]{intClass});
        }
        catch(Exception e){
            setJRootPaneUndecorated = null;
        }
        
        try{
            Class jframeClass = Class.forName("javax.swing.JFrame");
            Class intClass = int.class;
            setExtendedStateMethod = jframeClass.getMethod("setExtendedState", new Class[]{intClass});
            // The method and the MAXIMIZED_BOTH field are resolved in one try, and both are
            // cleared on failure, so setMaximizedBoth never holds one without the other.
            maximizedBothField = jframeClass.getField("MAXIMIZED_BOTH");
        }
        catch(Exception e){
            setExtendedStateMethod = null;
            maximizedBothField = null;
        }
        
        try{
            Class window = Class.forName("java.awt.Window");
            // Both lookups share one try, so if isFocused is missing isActive is cleared too, and
            // both wrappers then return true.
            isActiveMethod = window.getMethod("isActive",noClassParams);
            isFocusedMethod = window.getMethod("isFocused", noClassParams);
        }
        catch(Exception e){
            isActiveMethod = null;
            isFocusedMethod = null;
        }
        
        try{
            Class st = Class.forName("java.lang.Exception");
            getStackTrace = st.getMethod("getStackTrace", noClassParams);
        }
        catch(Exception e){
            getStackTrace = null;
        }
    }
    
    
    /**
     * Besides creating the look and feel, this caches two of its methods in static fields, which
     * setExtendedFileChooserEnabled depends on; any failure returns null and leaves those fields
     * as they were.
     */
    public static Object getNewSyntheticaBlackMoonLookAndFeelInstance(){
        try{
            Class lookAndFeelClass = Class.forName("de.javasoft.plaf.synthetica.SyntheticaBlackMoonLookAndFeel");
            setExtendedFileChooserEnabled = lookAndFeelClass.getMethod("setExtendedFileChooserEnabled", new Class[]{boolean.class});
            setRememberFileChooserPreferences = lookAndFeelClass.getMethod("setRememberFileChooserPreferences", new Class[]{boolean.class});
            return lookAndFeelClass.newInstance();
        }
        catch(Exception e){
            return null;
        }
    }
    
    
    /**
     * Stays a no-op until a Synthetica method lookup has filled the handle.
     */
    public static void setExtendedFileChooserEnabled(javax.swing.LookAndFeel laf, boolean b){
        if(setExtendedFileChooserEnabled == null)
            return;
        try{
            Object bool[] = {new Boolean(b)};
            setExtendedFileChooserEnabled.invoke(laf, bool);
        }
        catch(Exception e){}
    }
    
    
    /**
     * Re-resolves both handles from the base Synthetica class on every call, overwriting earlier
     * ones; if lookup fails the trace is printed and earlier handles, if any, are still used.
     */
    public static void setRememberFileChooserPreferences(javax.swing.LookAndFeel laf, boolean b){
        try{
            Class uiMgr = Class.forName("de.javasoft.plaf.synthetica.SyntheticaLookAndFeel");
            Class boolClass = boolean.class;
            setExtendedFileChooserEnabled = uiMgr.getMethod("setExtendedFileChooserEnabled", new Class[]{boolClass});
            setRememberFileChooserPreferences = uiMgr.getMethod("setRememberFileChooserPreferences", new Class[]{boolClass});
        }
        catch(Exception e){
            e.printStackTrace();
        }
        
        if(setRememberFileChooserPreferences == null)
            return;
        try{
            Object bool[] = {new Boolean(b)};
            setRememberFileChooserPreferences.invoke(laf, bool);
        }
        catch(Exception e){}
    }
    
    
    /**
     * Looked up again on each call; after a failed lookup a handle from an earlier call is still
     * invoked.
     */
    public static void setMaximizedBounds(javax.swing.plaf.RootPaneUI rpUI, Frame frame){
        try{
            Class rootPaneUI = Class.forName("de.javasoft.plaf.synthetica.SyntheticaRootPaneUI");
            Class[] frameClass = {Class.forName("java.awt.Frame")};
            setMaximizedBounds = rootPaneUI.getMethod("setMaximizedBounds", frameClass);
        }
        catch(Exception e){
            e.printStackTrace();
        }
        
        if(setMaximizedBounds == null)
            return;
        try{
            setMaximizedBounds.invoke(rpUI, frame);
        }
        catch(Exception e){}
    }
    
    
    
    /**
     * Unlike the other wrappers this is an instance method; it returns null when the method is
     * unavailable or the call fails.
     */
    public Object getStackTrace(Exception e){
        if(getStackTrace == null)
            return null;
        try{
            return getStackTrace.invoke(e, noObjParams);
        }
        catch(Exception ee){
            return null;
        }
    }
    
    
    /**
     * Returns true once setUndecorated has been invoked without error; a failure on the root pane
     * step is only printed and does not change the result.
     */
    public static boolean setJDialogUndecorated(javax.swing.JDialog dialog, boolean undecoratedTrue){
        if(setJDialogUndecorated == null){
            return false;
        }
        try{
            setJDialogUndecorated.invoke(dialog, new Boolean(undecoratedTrue));
            // On platforms other than Mac, the root pane's decoration style is also set to
            // JRootPane.NONE.
            if(!SystemPreferences.isMac && setJRootPaneUndecorated != null){
                try{
                    setJRootPaneUndecorated.invoke(dialog.getRootPane(), new Integer(JRootPane.NONE));
                }
                catch(Exception ee){
                    ee.printStackTrace();
                }
            }
            return true;
        }
        catch(Exception e){
            System.err.println(new StringBuffer("COULD NOT SET DIALOG TO UNDECORATED ").append(e).toString());
            return false;
        }
    }
    
    
    
    /**
     * Defaults to true, so a window whose state cannot be checked is treated as active.
     */
    public static boolean isActive(java.awt.Window w){
        if(isActiveMethod == null)
            return true;
        boolean b = true;
        try{
            Object obj = isActiveMethod.invoke(w, noObjParams);
            if(obj instanceof Boolean){
                b = ((Boolean)obj).booleanValue();
            }
        }
        catch(Exception e){}
        return b;
    }
    
    /**
     * Same defaulting as isActive: true when the method is missing, the call fails or it returns a
     * non-Boolean.
     */
    public static boolean isFocused(java.awt.Window w){
        if(isFocusedMethod== null)
            return true;
        boolean b = true;
        try{
            Object obj = isFocusedMethod.invoke(w, noObjParams);
            if(obj instanceof Boolean){
                b = ((Boolean)obj).booleanValue();
            }
        }
        catch(Exception e){}
        return b;
    }
    
    
    public static void setMaximizedBoth(JFrame f){
        // On Mac the frame is sized to 98% of the screen instead of using the extended state.
        if(SystemPreferences.isMac){
            SwingUtils.setDimensionToPercentageOfScreen(f, .98);   
            return;
        }
        
        if(setExtendedStateMethod == null)
            return;
        try{
            // The constant is read reflectively; for a static field the instance passed to get is
            // ignored.
            setExtendedStateMethod.invoke(f, new Object[]{maximizedBothField.get(f)});
        }
        catch(Exception e){}
    }
    
    public static void setFocusable(Component comp, boolean b){
        if(setFocusableMethod == null)
            return;
        try{
            setFocusableMethod.invoke(comp, new Object[]{new Boolean(b)});
        }
        catch(Exception e){}
    }
    
    public static void requestFocus(Component comp, boolean b){
        if(requestFocusMethod == null)
            return;
        try{
            requestFocusMethod.invoke(comp, new Object[]{new Boolean(b)});
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }
    
    public static String replaceAll(String source, String find, String replacement){
        // Any null argument yields null rather than an exception.
        if(source == null || find == null || replacement == null)
            return null;
        
        // A lone backslash is handled by hand because String.replaceAll reads find as a regular
        // expression, and a single backslash is not a valid pattern; the search resumes after the
        // inserted text, so "a\b" with "/" gives "a/b".
        if(find.equals("\\")){
            int index = source.indexOf("\\");
            while(index != -1){
                source = new StringBuffer(String.valueOf(source.substring(0,index))).append(replacement).append(source.substring(index+1)).toString();
                index = source.indexOf("\\", index + replacement.length());
            }
            return source;
        }
        
        // On this path find is a regular expression and the replacement treats "$" and "\"
        // specially, unlike the literal loop below; a failed call is printed and falls through to
        // that loop.
        if(replaceAllMethod != null){
            try{
                return (String)replaceAllMethod.invoke(source, new Object[]{find, replacement});
            }
            catch(Exception e){
                e.printStackTrace();
            }
        }
        
        // Literal replacement: each match is replaced in the buffer and the search restarts one
        // character past the start of the last match.
        StringBuffer strBuf = new StringBuffer(source);
        String strTmp = source;
        int fLen = find.length();
        int i = strTmp.indexOf(find);
        while(i >= 0){
            strBuf.replace(i, i + fLen, replacement);
            strTmp = strBuf.toString();
            i = strTmp.indexOf(find, i+1);
        }
        
        return strTmp;
    }
    
    
    public static java.awt.Dimension getImageDimensions(File file){
        try{
            ImageIO.getReaderFormatNames();
            Class lpImageIO = Class.forName("javax.imageio.ImageIO");
            Class lpImageReader = Class.forName("javax.imageio.ImageReader");
            
            String imgName = file.getName();
            // With no dot lastIndexOf gives -1, so the whole file name becomes the suffix.
            String fileSuffix = imgName.substring(imgName.lastIndexOf(".") + 1);
            java.awt.Dimension imageDim;
            // Only a suffix equal to "tif", ignoring case, uses TiffReader; ".tiff" files take the
            // ImageIO route, and both read image index 0.
            if(fileSuffix.equalsIgnoreCase("TIF")){
                fileSuffix = "tiff";
                TiffReader tifReader = new TiffReader(file);
                int height = tifReader.getHeight(0);
                int width = tifReader.getWidth(0);
                imageDim = new java.awt.Dimension(width, height);
            }
            else{
                Class[] args3 = new Class[]{Class.forName("java.lang.Object")};
                Method createIIS = lpImageIO.getMethod("createImageInputStream", args3);
                Object[] imgFile = {file};
                Object iis = createIIS.invoke(null, imgFile);
                
                try{
                    Class[] args1 = new Class[]{Class.forName("java.lang.Object")};
                    Method getImageReader = lpImageIO.getMethod("getImageReaders", args1);
                    Object[] args = new Object[1];
                    args[0] = iis;
                    Object itr = getImageReader.invoke(null, args);
                    
                    // Uses the first reader found; if there is none, next() throws and the outer
                    // catch falls back to full decoding.
                    Object r = ((Iterator)itr).next();
                    
                    Class[] args4 = new Class[]{Class.forName("java.lang.Object"), boolean.class};
                    Method setInput = lpImageReader.getMethod("setInput", args4);
                    Object args5[] = new Object[]{iis, Boolean.TRUE};
                    // Passing true marks the input as seek-forward-only.
                    setInput.invoke(r, args5);
                    
                    Class[] args2 = new Class[]{int.class};
                    Method getImageWidth = lpImageReader.getMethod("getWidth", args2);
                    Method getImageHeight = lpImageReader.getMethod("getHeight", args2);
                    Object[] args6 = new Object[]{new Integer(0)};
                    Object intW = getImageWidth.invoke(r, args6);
                    Object intH = getImageHeight.invoke(r, args6);
                    
                    Class clsIr = Class.forName("javax.imageio.ImageReader");
                    Method irDispose = clsIr.getMethod("dispose");
                    // The reader is disposed once the size has been read; the stream is closed
                    // separately in the finally block.
                    irDispose.invoke(r);
                    
                    
                    
                    imageDim = new java.awt.Dimension(((Integer)intW).intValue(), ((Integer)intH).intValue());
                }
                finally{
                    // The stream is closed even when a reader step throws, and that exception then
                    // reaches the outer catch.
                    Class clsIis = Class.forName("javax.imageio.stream.ImageInputStream");
                    Method iisClose = clsIis.getMethod("close");
                    iisClose.invoke(iis);
                }
            }
            return imageDim;
        }
        catch(Exception e){
            System.err.println(new StringBuffer(" THERE WAS AN EXCEPTION WHEN GETTING THE IMAGE DIEMSIONS ").append(e).toString());
            e.printStackTrace();
            // Fallback decodes the whole image to measure it; an IOException there makes the
            // method return null.
            try{
                BufferedImage bi = ImageUtils.getImage(file);
                return new java.awt.Dimension(bi.getWidth(), bi.getHeight());
            }
            catch(IOException ioe){
                ioe.printStackTrace();
                return null;
            }
        }
    }
    
    
    
    
}
