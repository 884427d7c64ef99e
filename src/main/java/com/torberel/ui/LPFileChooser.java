/*
 * Lets the user pick a file or folder through one of two back ends, chosen once in the
 * constructor: an AWT FileDialog when SystemPreferences.isMac is true, otherwise a Swing
 * JFileChooser subclass. Each public method forwards to whichever back end exists, and most
 * Swing-only setters do nothing on the FileDialog path. On that path the selection mode is kept in
 * mode and applied by show(), which sets a system property for the duration of the blocking
 * dialog. MyFileChooser remembers a dialog size and keeps the JDialog it creates. ImagePreview is
 * an optional accessory that shows a scaled embedded thumbnail of the selected file, switched on
 * and off by a checkbox held in the outer object.
 */
package com.torberel.ui;

import com.torberel.client.ImageMain;
import com.torberel.utils.ImageUtils;
import com.torberel.utils.SwingUtils;
import com.torberel.utils.SystemPreferences;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.Graphics;
import java.awt.HeadlessException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.Properties;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.filechooser.FileFilter;

import layout.TableLayout;

public class LPFileChooser implements WindowListener {
    /**
     * These mirror the JFileChooser constants so callers can pass modes and compare results
     * through this class alone.
     */
    public static final int APPROVE_OPTION=JFileChooser.APPROVE_OPTION;
    public static final int DIRECTORIES_ONLY=JFileChooser.DIRECTORIES_ONLY;
    /**
     * Exactly one of fileDialog and fileChooser is non-null, as decided by the constructor; every
     * method below branches on which one it is.
     */
    private FileDialog fileDialog=null;
    private MyFileChooser fileChooser=null;
    private File selectedFile=null;
    /**
     * Used only on the FileDialog path, where -1 means no mode was set; show() reacts only to
     * DIRECTORIES_ONLY.
     */
    private int mode=-1;
    private int returnValue=-1;
    /**
     * Created by showImagePreview(true) and read by ImagePreview.showImage(); it stays null until
     * then.
     */
    private JCheckBox showImageCheck=null;
    
    /**
     * An existing file is preselected by its absolute path, while a directory or a path that does
     * not exist becomes the starting directory, because isFile() is false for both. On the Swing
     * path, f goes to JFileChooser(File), which uses it as the current directory.
     */
    public LPFileChooser(File f) {
        if(SystemPreferences.isMac) {
            fileDialog=new FileDialog(ImageMain.mainImageMain);
            if(f!=null) {
                if(f.isFile()) {
                    fileDialog.setFile(f.getAbsolutePath());
                }
                else
                    fileDialog.setDirectory(f.getAbsolutePath());
            }
        }
        else
            fileChooser=new MyFileChooser(this, f);
    }
    /**
     * new File(String) throws NullPointerException for a null path, so path must not be null.
     */
    public LPFileChooser(String path) {
        this(new File(path));
    }
    /**
     * Opens at the back end's default location, with nothing preselected.
     */
    public LPFileChooser() {
        if(SystemPreferences.isMac) 
            fileDialog=new FileDialog(ImageMain.mainImageMain);
        else
            fileChooser=new MyFileChooser(this);
    }
    /**
     * On the FileDialog path this returns the FileDialog itself. On the Swing path it returns the
     * JDialog kept by MyFileChooser.createDialog, which is null until one of the show methods has
     * run.
     */
    public Dialog getDialog() {
        return (SystemPreferences.isMac ? (Dialog) fileDialog : (Dialog) fileChooser.getDialog());
    }
    /**
     * On the Swing path the mode goes straight to JFileChooser and the mode field stays at -1.
     */
    public void setFileSelectionMode(int mode) {
        if(fileChooser!=null) fileChooser.setFileSelectionMode(mode);
        else this.mode=mode;
    }
    /**
     * On the FileDialog path this sets the title and LOAD mode and places the dialog relative to
     * comp before the blocking show(). Either path returns APPROVE_OPTION or CANCEL_OPTION.
     */
    public int showOpenDialog(Component comp) {        
        if(fileDialog!=null) {
            fileDialog.setTitle("Open");
            fileDialog.setMode(FileDialog.LOAD);
            fileDialog.setLocation(SwingUtils.getLocationRelativeTo(fileDialog, comp));
            return show();
        }
        else
            return fileChooser.showOpenDialog(comp);        
    }
    public int showSaveDialog(Component comp) {
        if(fileDialog!=null) {
            fileDialog.setTitle("Save");
            fileDialog.setMode(FileDialog.SAVE);
            fileDialog.setLocation(SwingUtils.getLocationRelativeTo(fileDialog, comp));
            return show();
        }
        else
            return fileChooser.showSaveDialog(comp);        
    }
    /**
     * On the FileDialog path the dialog is always shown in LOAD mode, so the custom title s cannot
     * make it a save dialog.
     */
    public int showDialog(Component comp, String s) {
        if(fileDialog!=null) { 
            fileDialog.setTitle(s);
            fileDialog.setMode(FileDialog.LOAD);
            return show();
        }
        else
            return fileChooser.showDialog(comp, s);
    }
    /**
     * When the FileDialog is in use, only one file can be chosen, and getSelectedFiles() wraps it
     * in a one-element array.
     */
    public void setMultiSelectionEnabled(boolean b) {
        if(fileChooser!=null) fileChooser.setMultiSelectionEnabled(b); 
    }
    /**
     * The FileDialog path joins the chosen directory and file name. File(String, String) throws
     * NullPointerException when the name is null, as it is after a cancel, so call this only after
     * APPROVE_OPTION.
     */
    public File getSelectedFile() {
        if(fileChooser==null) return new File(fileDialog.getDirectory(), fileDialog.getFile());
        return fileChooser.getSelectedFile();
    }
    public File[] getSelectedFiles() {
        if(fileChooser==null) {
            File[] files={getSelectedFile()};
            return files;
        }
        return fileChooser.getSelectedFiles();  
    }
    /**
     * The size takes effect the next time MyFileChooser.createDialog builds a dialog. Like the
     * three setters below, it is ignored on the FileDialog path.
     */
    public void setJFileChooserDimension(Dimension dim) {
        if(fileChooser!=null) fileChooser.setDialogSize(dim);
    }
    public void setApproveButtonToolTipText(String s) {
        if(fileChooser!=null) fileChooser.setApproveButtonToolTipText(s);
    }
    public void setApproveButtonText(String s) {
        if(fileChooser!=null) fileChooser.setApproveButtonText(s);
    }
    public void setFileFilter(FileFilter f) {        
        if(fileChooser!=null) fileChooser.setFileFilter(f);
    }
    public void setDialogTitle(String s) {
        if(fileChooser!=null) 
            fileChooser.setDialogTitle(s);
        else
            fileDialog.setTitle(s);
    }
    /**
     * The accessory is a one-column TableLayout with a 10-pixel gap, the checkbox, a 5-pixel gap
     * and then the preview. The checkbox starts selected and has the preview as its listener, so
     * toggling it reloads or clears the thumbnail. Passing false removes the accessory but keeps
     * showImageCheck.
     */
    public void showImagePreview(boolean b) {
        if(fileChooser==null) return;
        if(b) {
            JPanel temp=new JPanel();
            ImagePreview prev=new ImagePreview(this, fileChooser);
            double[][] size={{TableLayout.PREFERRED},{10,TableLayout.PREFERRED,5,TableLayout.PREFERRED}};
            temp.setLayout(new TableLayout(size));
            showImageCheck=new JCheckBox("Show Preview");
            showImageCheck.setSelected(true);
            showImageCheck.addActionListener(prev);
            temp.add(showImageCheck,"0,1");
            temp.add(prev,"0,3");
            fileChooser.setAccessory(temp);        
        }
        else 
            fileChooser.setAccessory(null);
    }
    
    /**
     * This works only on the FileDialog path, because fileDialog is dereferenced without a check.
     * Its result is read from the dialog's state after the blocking call returns.
     */
    public int show() {
        boolean dirOnly=(mode==JFileChooser.DIRECTORIES_ONLY);
        Object oldValue=null;
        Properties props=null;
        
        if(dirOnly) {
            props=System.getProperties();
            // The earlier value of apple.awt.fileDialogForDirectories is saved so it can be
            // restored afterwards. If the property was absent, it is removed again, leaving the
            // global system properties as they were.
            oldValue=oldValue=props.get("apple.awt.fileDialogForDirectories");
            props.put("apple.awt.fileDialogForDirectories", "true");
        }
        
        // FileDialog is modal, so this call blocks until the user closes it, and the directory
        // property is in effect only for this one dialog.
        fileDialog.show();
        
        if(dirOnly) {
            if(oldValue==null)
                props.remove("apple.awt.fileDialogForDirectories");
            else
                props.put("apple.awt.fileDialogForDirectories",oldValue);
        
            // In directory mode the choice shows up in getDirectory(), so a null directory means
            // the user cancelled.
            return (fileDialog.getDirectory()==null ? JFileChooser.CANCEL_OPTION : JFileChooser.APPROVE_OPTION);
        }
        
        return (fileDialog.getFile()==null ? JFileChooser.CANCEL_OPTION : JFileChooser.APPROVE_OPTION);
    }
    /**
     * A close through the window frame counts as a cancel in returnValue.
     */
    public void windowClosing(WindowEvent e) {returnValue=JFileChooser.CANCEL_OPTION; }
    public void windowIconified(WindowEvent we) {}
    public void windowDeiconified(WindowEvent we) {}
    public void windowOpened(WindowEvent we) {}
    public void windowDeactivated(WindowEvent we) {}
    public void windowActivated(WindowEvent we) {}
    public void windowClosed(WindowEvent we) {}
    
    
    // Static innerclasses
    
    private static class MyFileChooser extends JFileChooser {
        /**
         * Holds the JDialog from the most recent createDialog call; it is null before the first
         * show.
         */
        private JDialog chooserDialog;
        /**
         * The size forced onto each new dialog, 670 by 450 pixels unless replaced. A null value
         * keeps JFileChooser's own size.
         */
        private Dimension dim;
        final LPFileChooser chooser;
        
        private MyFileChooser(LPFileChooser chooser) {
            chooserDialog=null;
            dim=new Dimension(670,450);
            this.chooser = chooser;
        }
        /**
         * The dim argument replaces the default, so passing null keeps the stock dialog size.
         */
        private MyFileChooser(LPFileChooser chooser, Dimension dim) {
            chooserDialog=null;
            this.dim=new Dimension(670,450);
            this.dim=dim;
            this.chooser = chooser;
        }
        /**
         * Starts the chooser in f and uses the default size.
         */
        private MyFileChooser(LPFileChooser chooser, File f) {
            super(f);
            chooserDialog=null;
            dim=new Dimension(670,450);
            dim=dim;
            this.chooser = chooser;
        }
        private MyFileChooser(LPFileChooser chooser, File f, Dimension dim) {
            super(f);
            chooserDialog=null;
            this.dim=new Dimension(670,450);
            this.dim=dim;
            this.chooser = chooser;
        }
        /**
         * JFileChooser calls this hook from its show methods. The dialog is kept for getDialog(),
         * and after a resize it is centred again relative to parent, because the size has changed.
         */
        protected JDialog createDialog(Component parent) throws HeadlessException {
            chooserDialog=super.createDialog(parent);
            if(dim!=null) {
                chooserDialog.setSize(dim);
                chooserDialog.setLocationRelativeTo(parent);
            }
            return chooserDialog;
        }
        /**
         * Affects only dialogs created after this call.
         */
        public void setDialogSize(Dimension dim) {
            this.dim=dim;
        }
        public JDialog getDialog() {
            return chooserDialog;
        }
    }
    public static class ImagePreview extends JComponent implements PropertyChangeListener, ActionListener {
        /**
         * Holds the scaled thumbnail currently shown; null means none is loaded, and paint() then
         * tries to load one.
         */
        private BufferedImage thumb;
        private File file;
        /**
         * The thumbnail is scaled to this width, and the preferred size starts as a 100 by 100
         * square.
         */
        private int maxImageWidth;
        final LPFileChooser chooser;
        
        /**
         * Listening on fc keeps the preview in step with changes of selection and directory.
         */
        public ImagePreview(LPFileChooser chooser, JFileChooser fc) {
            this.chooser=chooser;
            thumb=null;
            file=null;
            maxImageWidth=100;
            setPreferredSize(new Dimension(maxImageWidth, maxImageWidth));
            fc.addPropertyChangeListener(this);
        }
        
        /**
         * Returns early without changing thumb when the file is not a supported image. Any
         * exception from getEmbeddedThumb is printed, and thumb keeps the null set by
         * propertyChange. Unchecking the box clears the thumbnail.
         */
        public void loadImage() {          
            if(showImage()) {
                if (file == null) {
                    thumb=null;
                    return;
                }
                if(!ImageUtils.isValidImageFormat(file))
                    return;
                try {
                    thumb=ImageUtils.getEmbeddedThumb(file);
                } 
                catch(Exception ioe) {
                    ioe.printStackTrace();
                }
                if(thumb!=null) {
                    double width=(double) thumb.getWidth();
                    // The thumbnail is scaled so its width becomes maxImageWidth: a 160-pixel-wide
                    // thumbnail gives a scale of 100/160 = 0.625, and an 80-pixel-wide one gives
                    // 1.25, which enlarges it.
                    double scale=((double) maxImageWidth)/width;
                    thumb=ImageUtils.scaleImage(thumb, scale);
                    // The preferred size follows the scaled image so the accessory panel lays out
                    // around it.
                    setPreferredSize(new Dimension(thumb.getWidth(),thumb.getHeight()));
                }
            }
            else             
                thumb=null;            
        }
        /**
         * A directory change drops the selected file and a new selection takes the event's value,
         * which may be null. Either one clears thumb.
         */
        public void propertyChange(PropertyChangeEvent e) {            
            boolean update=false;
            String prop=e.getPropertyName();
            if(JFileChooser.DIRECTORY_CHANGED_PROPERTY.equals(prop)) {
                file=null;
                update=true;                
            }
            else if(JFileChooser.SELECTED_FILE_CHANGED_PROPERTY.equals(prop)) {
                file=(File) e.getNewValue();
                update=true;
            }
            if(update) {
                thumb=null;
                // While the preview is hidden, loading is put off: paint() finds thumb null and
                // loads it when the preview is next drawn.
                if(isShowing()) {
                    loadImage();
                    invalidate();
                    revalidate();
                    repaint();
                }
            }
        }
        /**
         * When no thumbnail can be made, loadImage is tried again on every paint.
         */
        public void paint(Graphics g) {
            int x,y;
            
            if(thumb==null) {
                loadImage();   
            }
            if(thumb!=null) {
                // The image is centred and then clamped so it never starts above the top or less
                // than 5 pixels from the left. With a 120-pixel-wide component and a 100-pixel
                // thumbnail, x = 60 - 50 = 10; with a 100-pixel component, x = 0, which is raised
                // to 5.
                x=(getWidth()/2)-(thumb.getWidth()/2);
                y=(getHeight()/2)-(thumb.getHeight()/2);
                if(y<0) y=0;
                if(x<5) x=5;
                g.drawImage(thumb, x, y, null);
            }
        }   
        /**
         * Needs showImagePreview(true) to have set showImageCheck first, or this throws
         * NullPointerException.
         */
        private boolean showImage() {
            return chooser.showImageCheck.isSelected(); 
        }
        /**
         * Called when the checkbox is toggled: this loads the thumbnail or clears it, depending on
         * the new state.
         */
        public void actionPerformed(ActionEvent e) {
            loadImage();
            repaint();
        }
    }    
}
