/*
 * Lists JPEG mask images, previews the chosen one and attaches it, with a rotation in 90-degree
 * steps, to the selected layers of the owning canvas. Construction fills the list model from the
 * default mask directory and its subdirectories, drops entries that share a name, sorts them,
 * previews the first one, builds the controls and places the dialog relative to the designer
 * frame. Choosing a mask, toggling Apply or rotating goes through loadMask, which reads or creates
 * a cached low-resolution image and, when Apply is checked, calls updateMasks to copy the mask
 * into the canvas's Masks folder and attach it to each selected layer. Files the user adds are
 * copied into the default directory, renamed with a numeric suffix when the name is already
 * listed. Removing an entry deletes its file and low-resolution copy from disk, and keyboard
 * shortcuts are routed to the template designer's undo, redo, copy, paste and delete.
 */
package com.torberel.client.album.flush;

import com.torberel.client.ImageMain;
import com.torberel.ui.LPFileChooser;
import com.torberel.utils.FileUtils;
import com.torberel.utils.GlobalHotkeyManager;
import com.torberel.utils.ImageUtils;
import com.torberel.utils.SwingUtils;
import com.torberel.utils.SystemPreferences;
import com.torberel.utils.SystemResources;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.AbstractListModel;
import javax.swing.ActionMap;
import javax.swing.ImageIcon;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.border.EtchedBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.filechooser.FileFilter;
import javax.swing.text.BadLocationException;

import layout.TableLayout;

/**
 * Mask application and management dialog
 */
public class MaskSettings
    extends JDialog
    implements ActionListener, ItemListener, DocumentListener,
    WindowListener {
    /**
     * Text painted in the centre of the preview when no image is set.
     */
    private static final String NO_MASKS_MSG = "No Masks Available";
    /**
     * Target length in pixels for the longer side of a cached low-resolution mask; a 4000x2000
     * mask is scaled by 800/4000 = 0.2 to 800x400.
     */
    private static final int LOWRES_MASK_HEIGHT = 800;

    private DigitalCanvas digitalCanvas = null;
    private ImagePanel imagePanel = new ImagePanel(this);
    /**
     * Its checked state decides whether updateMasks attaches or removes masks on the selected
     * layers.
     */
    JCheckBox jcbApply = null;
    /**
     * May be supplied by the caller; when null, buildDisplay creates one over listModel with its
     * own click handling.
     */
    JList maskList = null;
    private JTextField jtRotation = null;
    /**
     * Current mask rotation in degrees; the rotate buttons step it by 90 and wrap at plus or minus
     * 360, and updateSettings resets it from the layer.
     */
    private float rotation = 0.0f;
    /**
     * Holds the File entries shown in maskList; list index i corresponds to getFileAt(i).
     */
    MaskListModel listModel = new MaskListModel(this);
    /**
     * Directories whose masks buildDisplay adds after the default set; exposed through
     * getCustomMasks.
     */
    private Collection customMasks = new ArrayList();
    /**
     * Set while a rotation reload runs so loadMask passes it to updateMasks, which then leaves the
     * layer colour untouched; loadMask clears it after applying.
     */
    private boolean rotating = false;
    /**
     * The file last shown in the preview; the click handler compares names with it to skip
     * reloading the same mask.
     */
    private File loadedMask = null;
    /**
     * Self-reference that the static nested list model uses as the parent of its error messages.
     */
    private MaskSettings me = null;

    /**
     * Builds and shows the dialog with its own mask list; yOffset moves the dialog down from its
     * default position.
     */
    public MaskSettings(final DigitalCanvas dc, int yOffset) {
        super(dc.getTemplateDesigner().getFullScreenDesigner().getFrame());
        me = this;

        digitalCanvas = dc;
        buildDisplay(yOffset);
    }

    /**
     * Uses the supplied list for display, so buildDisplay adds neither its click handler nor its
     * border to it.
     */
    public MaskSettings(final DigitalCanvas dc, final JList maskList,
        int yOffset) {
        super(dc.getTemplateDesigner().getFullScreenDesigner().getFrame());
        me = this;

        digitalCanvas = dc;
        this.maskList = maskList;
        buildDisplay(yOffset);
    }

    /**
     * Order matters: the model is filled and the first mask loaded before jcbApply exists, so
     * loadMask cannot touch layers yet; updateSettings runs only after jtRotation, jcbApply and
     * maskList all exist because it writes to each of them.
     */
    private void buildDisplay(int yOffset) {
        // The 35, 45 and 35 columns hold the left button, the rotation field and the right button.
        // Row 1 gives the preview 125 pixels.
        final double[][] size = { { 5, TableLayout.FILL, 35, 5, 45, 5, 35, TableLayout.FILL, 5 },
            { 5, 125, 5, 20, 10, 18, 5, TableLayout.FILL, 5, 20, 5 } };
        JPanel maskPanel = null;
        JButton jbLeft = null;
        JButton jbRight = null;
        JButton jbAddFile = null;
        JButton jbAddDir = null;
        JButton jbRemove = null;

        // windowClosing hands hiding the dialog to the template designer.
        addWindowListener(this);
        setTitle("Mask Settings");

        maskPanel = new JPanel(new TableLayout(size));
        // Filled before the list component exists so that index 0 can be selected when the list is
        // created.
        addDefaultMasks();

        Iterator iter = customMasks.iterator();
        while (iter.hasNext())
            addDirectory((File) iter.next());

        // Previews the first sorted mask; jcbApply is still null, so no layer is changed here.
        if (listModel.getSize() != 0)
            loadMask(listModel.getFileAt(0));

        // The preview spans columns 1 to 7 of row 1, the 125-pixel row.
        maskPanel.add(imagePanel, "1,1,7,1");

        JPanel panel = new JPanel(new GridBagLayout());

        jcbApply = new JCheckBox("Apply Mask");
        // itemStateChanged recognises the checkbox by this name.
        jcbApply.setName("applymask");
        jcbApply.addItemListener(this);
        jcbApply.setFocusable(false);
        panel.add(jcbApply);

        maskPanel.add(panel, "1,3,7,3");

        ImageIcon leftIcon = SystemResources.getImageIcon(
            "RotateCropSetLeft.gif");
        jbLeft = new JButton(leftIcon);
        jbLeft.setActionCommand("rotateleft");
        jbLeft.addActionListener(this);
        maskPanel.add(jbLeft, "2,5");

        ImageIcon rightIcon = SystemResources.getImageIcon(
            "RotateCropSetRight.gif");
        jbRight = new JButton(rightIcon);
        jbRight.setActionCommand("rotateright");
        jbRight.addActionListener(this);
        maskPanel.add(jbRight, "6,5");

        Font font = new Font("Ariel", Font.PLAIN, 10);
        jtRotation = new JTextField();
        jtRotation.getDocument().addDocumentListener(this);
        // updateText ignores documents without this property.
        jtRotation.getDocument().putProperty("name", "rotation");
        jtRotation.setFont(font);
        jtRotation.setHorizontalAlignment(JTextField.CENTER);
        // The field only shows the rotation; the rotate buttons and updateSettings change it.
        jtRotation.setEditable(false);
        maskPanel.add(jtRotation, "4,5");

        // Only a list created here gets the click handler and border below.
        if (maskList == null) {
            maskList = new JList(listModel);

            if (listModel.getSize() != 0) {
                maskList.setSelectedIndex(0);
            }

            maskList.addMouseListener(new MouseAdapter() {
                    private int lastIndex = 0;
                    // Remembers whether the latest single click switched masks, so the double
                    // click that follows can tell a fresh choice from a repeat.
                    private boolean lastMaskChanged = false;

                    // A double click arrives as a count-1 event and then a count-2 event.
                    // Double-clicking a mask that is not loaded loads it, then checks Apply, or
                    // leaves Apply checked; double-clicking the loaded mask loads nothing, then
                    // toggles Apply, so a checked box becomes unchecked.
                    public void mouseClicked(MouseEvent me) {
                        int clickIndex;
                        boolean maskChanged = false;

                        // Uses the current selection rather than the point clicked; -1 means
                        // nothing is selected.
                        clickIndex = maskList.getSelectedIndex();

                        if (clickIndex >= 0) {
                            if (me.getClickCount() == 1) {
                                // Compares names rather than File objects, so two entries with the
                                // same name count as the same mask.
                                if ((loadedMask == null) ||
                                        !listModel.getFileAt(clickIndex).getName()
                                                  .equals(loadedMask.getName())) {
                                    loadMask(listModel.getFileAt(clickIndex));
                                    lastIndex = clickIndex;
                                    maskChanged = true;
                                }

                                lastMaskChanged = maskChanged;
                            }

                            if (me.getClickCount() > 1) {
                                if (!jcbApply.isSelected()) {
                                    // Changing the checkbox fires itemStateChanged, which applies
                                    // or removes the mask on the selected layers.
                                    jcbApply.setSelected(true);
                                } else {
                                    // Uncheck only when the first click of this double click did
                                    // not switch masks.
                                    if (!lastMaskChanged) {
                                        jcbApply.setSelected(false);
                                    }
                                }
                            }
                        }
                    }
                });

            maskList.setBorder(new EtchedBorder());
        }

        // Row 7 is the FILL row, so the list takes whatever height the fixed rows leave.
        maskPanel.add(new JScrollPane(maskList), "1,7,7,7");

        // Two equal FILL columns for the add-file and add-directory buttons, and a 0.28 fraction
        // of the width for the delete button.
        final double[][] size2 = { { TableLayout.FILL, 5, TableLayout.FILL, 5, 0.28 }, { TableLayout.FILL } };
        JPanel buttonPanel = new JPanel(new TableLayout(size2));

        jbAddFile = new JButton(SystemResources
                .getImageIcon("button_add_file.gif"));

        // On a Mac each button gets an etched border that is not painted; elsewhere it has no
        // border. The same pattern repeats for the next two buttons.
        if (SystemPreferences.isMac) {
            jbAddFile.setBorder(new EtchedBorder());
            jbAddFile.setBorderPainted(false);
        } else
            jbAddFile.setBorder(null);

        jbAddFile.setOpaque(false);
        jbAddFile.addActionListener(this);
        jbAddFile.setActionCommand("addfile");
        buttonPanel.add(jbAddFile, "0,0");

        jbAddDir = new JButton(SystemResources
                .getImageIcon("button_add_dir.gif"));

        if (SystemPreferences.isMac) {
            jbAddDir.setBorder(new EtchedBorder());
            jbAddDir.setBorderPainted(false);
        } else
            jbAddDir.setBorder(null);

        jbAddDir.setOpaque(false);
        jbAddDir.addActionListener(this);
        jbAddDir.setActionCommand("adddir");
        buttonPanel.add(jbAddDir, "2,0");

        jbRemove = new JButton(SystemResources
                .getImageIcon("button_delete.gif"));

        if (SystemPreferences.isMac) {
            jbRemove.setBorder(new EtchedBorder());
            jbRemove.setBorderPainted(false);
        } else
            jbRemove.setBorder(null);

        jbRemove.setOpaque(false);
        jbRemove.addActionListener(this);
        jbRemove.setActionCommand("remove");
        buttonPanel.add(jbRemove, "4,0");

        maskPanel.add(buttonPanel, "1,9,7,9");

        // Syncs rotation, Apply and selection with the first selected layer, or the canvas's first
        // layer when none is selected.
        updateSettings();

        FullScreenDesigner fsd = digitalCanvas.getTemplateDesigner()
                                              .getFullScreenDesigner();
        Point fsdLoc = fsd.getFrame().getLocation();

        getContentPane().add(maskPanel);
        // The size must be set before setLocation because the x position uses getWidth().
        setSize(190, 400);

        // The dialog's right edge sits 40 pixels left of the frame's right edge: a frame at x 0
        // and 1280 wide gives x = 1280 - (190 + 40) = 1050. Its top is 140 pixels below the frame
        // top in stand-alone mode, 80 otherwise, plus yOffset.
        if (ImageMain.IS_STAND_ALONE_CIS) {
            setLocation((int) (fsdLoc.getX() + fsd.getFrame().getWidth() -
                    (getWidth() + 40)), (int) (fsdLoc.getY() + 140 + yOffset));
        } else {
            setLocation((int) (fsdLoc.getX() + fsd.getFrame().getWidth() -
                    (getWidth() + 40)), (int) (fsdLoc.getY() + 80 + yOffset));
        }

        setVisible(true);

        setResizable(false);

        // Hotkeys are registered once the dialog is built and shown.
        addListeners();
    }

    /**
     * Restores the default vertical position, without yOffset, whenever the y differs from the
     * frame top plus 140 (stand-alone) or 80; for a frame at y 100 that target is 180 or 240. x is
     * recomputed from the frame only when y differs.
     */
    public void moveDialogIfNeeded() {
        FullScreenDesigner fsd = digitalCanvas.getTemplateDesigner()
                                              .getFullScreenDesigner();
        Point fsdLoc = fsd.getFrame().getLocation();

        if (ImageMain.IS_STAND_ALONE_CIS) {
            if (getLocation().y != (int) (fsdLoc.getY() + 140)) {
                setLocation((int) (fsdLoc.getX() + fsd.getFrame().getWidth() -
                        (getWidth() + 40)), (int) (fsdLoc.getY() + 140));
            }
        } else {
            if (getLocation().y != (int) (fsdLoc.getY() + 80)) {
                setLocation((int) (fsdLoc.getX() + fsd.getFrame().getWidth() -
                        (getWidth() + 40)), (int) (fsdLoc.getY() + 80));
            }
        }
    }

    /**
     * Each action looks for the dialog that owns focus, the mask dialog first and then the shadow
     * dialog, and acts only when the focused component's window is a MaskSettings or
     * ShadowSettings.
     */
    private void addListeners() {
        final TemplateDesigner td = digitalCanvas.getTemplateDesigner();
        AbstractAction undo = new AbstractAction() {
                public void actionPerformed(ActionEvent e) {
                    // Acts only when Ctrl alone is held; any extra modifier makes the value differ
                    // from CTRL_MASK.
                    if (e.getModifiers() == InputEvent.CTRL_MASK) {
                        JDialog me = td.getMaskDialog();

                        // Falls back to the shadow dialog when the mask dialog is absent or holds
                        // no focus.
                        if ((me == null) || (me.getFocusOwner() == null))
                            me = td.getShadowDialog();

                        if ((me != null) && (me.getFocusOwner() != null)) {
                            // The focus owner is cast to JComponent; the parent of its root pane
                            // is the enclosing window.
                            Object win = ((JComponent) me.getFocusOwner())
                                                     .getRootPane().getParent();

                            if (win instanceof MaskSettings ||
                                    win instanceof ShadowSettings)
                                td.undo();
                        }
                    }
                }
            };
        AbstractAction redo = new AbstractAction() {
                public void actionPerformed(ActionEvent e) {
                    // Same focus test as undo, ending in redo.
                    if (e.getModifiers() == InputEvent.CTRL_MASK) {
                        JDialog me = td.getMaskDialog();

                        if ((me == null) || (me.getFocusOwner() == null))
                            me = td.getShadowDialog();

                        if ((me != null) && (me.getFocusOwner() != null)) {
                            Object win = ((JComponent) me.getFocusOwner())
                                                     .getRootPane().getParent();

                            if (win instanceof MaskSettings ||
                                    win instanceof ShadowSettings)
                                td.redo();
                        }
                    }
                }
            };
        // Copy and paste apply the focus test without checking modifiers.
        AbstractAction copy = new AbstractAction() {
                public void actionPerformed(ActionEvent e) {
                    JDialog me = td.getMaskDialog();

                    if ((me == null) || (me.getFocusOwner() == null))
                        me = td.getShadowDialog();

                    if ((me != null) && (me.getFocusOwner() != null)) {
                        Object win = ((JComponent) me.getFocusOwner())
                                                 .getRootPane().getParent();

                        if (win instanceof MaskSettings ||
                                win instanceof ShadowSettings)
                            td.copySelectedLayers();
                    }
                }
            };
        AbstractAction paste = new AbstractAction() {
                public void actionPerformed(ActionEvent e) {
                    JDialog me = td.getMaskDialog();

                    if ((me == null) || (me.getFocusOwner() == null))
                        me = td.getShadowDialog();

                    if ((me != null) && (me.getFocusOwner() != null)) {
                        Object win = ((JComponent) me.getFocusOwner())
                                                 .getRootPane().getParent();

                        if (win instanceof MaskSettings ||
                                win instanceof ShadowSettings)
                            td.pasteSelectedLayers();
                    }
                }
            };
        AbstractAction delete = new AbstractAction() {
                public void actionPerformed(ActionEvent e) {
                    // Delete with focus on the mask list removes list entries, after confirmation,
                    // instead of canvas layers.
                    if (maskList.hasFocus()) {
                        removeSelectedFromMaskList();
                    } else {
                        JDialog me = td.getMaskDialog();

                        if ((me == null) || (me.getFocusOwner() == null))
                            me = td.getShadowDialog();

                        if ((me != null) && (me.getFocusOwner() != null)) {
                            Object win = ((JComponent) me.getFocusOwner())
                                                     .getRootPane().getParent();

                            if (win instanceof MaskSettings ||
                                    win instanceof ShadowSettings)
                                td.removeSelectedLayers();
                        }
                    }
                }
            };
        int SHIFT_DOWN_MASK = 64;

        // The input and action maps come from the global hotkey manager, keyed by this dialog.
        InputMap iMap = GlobalHotkeyManager.getInstance().getInputMap(this);
        iMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_Z, InputEvent.CTRL_MASK),
            "TEMPLATE_Z");
        iMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_Y, InputEvent.CTRL_MASK),
            "TEMPLATE_Y");
        iMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_C, InputEvent.CTRL_MASK),
            "TEMPLATE_C");
        iMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_V, InputEvent.CTRL_MASK),
            "TEMPLATE_V");
        // Delete is bound without modifiers.
        iMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0),
            "TEMPLATE_DELETE");

        ActionMap aMap = GlobalHotkeyManager.getInstance().getActionMap(this);
        aMap.put("TEMPLATE_Z", undo);
        aMap.put("TEMPLATE_Y", redo);
        aMap.put("TEMPLATE_C", copy);
        aMap.put("TEMPLATE_V", paste);
        aMap.put("TEMPLATE_DELETE", delete);
    }

    /**
     * Asks for confirmation, then removes each selected entry; MaskListModel.remove also deletes
     * the mask file and its low-resolution copy from disk.
     */
    final void removeSelectedFromMaskList() {
        int[] selectedIndex = maskList.getSelectedIndices();

        if ((selectedIndex != null) && (selectedIndex.length > 0)) {
            StringBuffer msg = new StringBuffer();
            msg.append("<html>You have ");
            msg.append(selectedIndex.length);
            msg.append(" mask");
            // Adds the plural s when more than one mask is selected.
            msg.append((selectedIndex.length > 1) ? "s" : "");
            msg.append(" selected. This will<p>");
            msg.append("delete all selected masks. Are you sure you want<p>");
            msg.append("to delete all selected masks from the list?<p>");

            int userChoice = JOptionPane.showOptionDialog(getParent(),
                    msg.toString(), "Delete all selected masks?",
                    JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE,
                    null, null, null);

            if (userChoice == JOptionPane.YES_OPTION) {
                // Removes from the highest index down so earlier removals do not shift indices
                // still to be removed: with [1, 3] selected, removing 3 and then 1 hits the right
                // entries, while 1 first would leave index 3 pointing at the original fifth entry.
                for (int x = selectedIndex.length - 1; x >= 0; x--) {
                    listModel.remove(selectedIndex[x]);
                }

                // Clears the selection, since the removed indices are gone.
                maskList.setSelectedIndex(-1);
            }
        }
    }

    public void setCanvas(final DigitalCanvas dc) {
        digitalCanvas = dc;
    }

    public DigitalCanvas getDigitalCanvas() {
        return digitalCanvas;
    }

    public JList getMaskList() {
        return maskList;
    }

    /**
     * Returns the live collection itself, not a copy.
     */
    public Collection getCustomMasks() {
        return customMasks;
    }

    /**
     * Duplicates can arise because subdirectories may hold files with the same name.
     */
    private void addDefaultMasks() {
        addDirectoryRecurse(getDefaultDir());

        removeDuplicateMasks();
    }

    /**
     * Adds every mask file in the directory and in each subdirectory; a missing directory is
     * created and contributes nothing.
     */
    private void addDirectoryRecurse(File file) {
        if (file.exists()) {
            File cur = null;
            File[] files = file.listFiles();

            // addAllFromMask appends the files where they are, without copying them into the
            // default directory.
            listModel.addAllFromMask(listMaskFiles(file));

            for (int x = 0; x < files.length; x++) {
                cur = files[x];

                if (cur.isDirectory())
                    addDirectoryRecurse(cur);
            }
        } else
            file.mkdirs();
    }

    /**
     * For each file name keeps the last File met in list order and drops earlier ones; with
     * a/x.jpg then b/x.jpg, a/x.jpg is removed. The list is sorted afterwards.
     */
    private void removeDuplicateMasks() {
        Map map = new HashMap();
        Collection duplicates = new ArrayList();
        File file;
        File prevFile;
        List masks = listModel.getMasks();

        Iterator iter = masks.iterator();
        while (iter.hasNext()) {
            file = (File) iter.next();

            // put returns the File stored earlier under the same name, which is queued for
            // removal.
            prevFile = (File) map.put(file.getName(), file);

            if (prevFile != null)
                duplicates.add(prevFile);
        }

        iter = duplicates.iterator();
        while (iter.hasNext())
            masks.remove(iter.next());

        sortMasks();
    }

    /**
     * Sorts the backing list in place, case-insensitive by name.
     */
    final void sortMasks() {
        Collections.sort(listModel.getMasks(), new MaskComparator());
    }

    /**
     * Returns true only for an existing directory. Files directly in the default directory are
     * listed as they stand; JPEG files from any other directory are copied into the default
     * directory through MaskListModel.add. Subdirectories are not entered.
     */
    final boolean addDirectory(File dir) {
        boolean result = false;

        setCursor(new Cursor(Cursor.WAIT_CURSOR));

        if ((dir != null) && dir.exists() && dir.isDirectory()) {
            if (dir.equals(getDefaultDir()))
                listModel.addAllFromMask(listMaskFiles(dir));
            else
                listModel.addAll(Arrays.asList(
                        dir.listFiles(new MaskFilter(this))));
            result = true;
        }

        setCursor(new Cursor(Cursor.DEFAULT_CURSOR));

        return result;
    }

    /**
     * Returns true only when the model grew, which happens only after the copy and its
     * low-resolution image both succeed; a null or missing file returns false.
     */
    final boolean addFile(File file) {
        boolean result = false;

        if ((file != null) && file.exists()) {
            int oldSize = listModel.getSize();
            listModel.add(file);
            result = listModel.getSize() > oldSize;
        }

        return result;
    }

    /**
     * Looks one level deep; the filter also admits directories, which isFile then drops.
     */
    private List listMaskFiles(File dir) {
        List result = new ArrayList();
        File[] files = dir.listFiles(new MaskFilter(this));

        for (int x = 0; x < files.length; x++)
            if (files[x].isFile())
                result.add(files[x]);

        return result;
    }

    /**
     * Returns a new instance of the File handle for the low resolution
     * version of the mask. The file need not exist.
     */
    public static File getLowResMaskFile(final File maskFile) {
        // Strips the extension and appends "_LR" in the same folder, so Heart.jpg maps to
        // Heart_LR; a name without a dot makes lastIndexOf return -1 and substring throw
        // StringIndexOutOfBoundsException.
        String name = maskFile.getName();

        name = name.substring(0, name.lastIndexOf("."));
        name = (new StringBuffer()).append(name).append("_LR").toString();

        return new File(maskFile.getParent(), name);
    }

    /**
     * Scales a mask image to a lower resolution. The low resolution
     * version of the mask is cached on disk. If the
     * file exists in the cache then scaling is not performed.
     */
    public static BufferedImage generateLRMask(BufferedImage mask,
        File file) throws IOException {
        // The passed image is only flushed; the result is always a new image read from disk.
        final File lowres = getLowResMaskFile(file);

        if (mask != null) {
            mask.flush();
            mask = null;
        }

        // An existing low-resolution file is read as it is; the full-size source is opened only
        // when no cached file exists.
        if (lowres.exists()) {
            mask = ImageUtils.toBlackAndWhite(ImageUtils.getImage(lowres));
        } else {
            mask = ImageUtils.toBlackAndWhite(ImageUtils.getImage(file));
            // Scales so the longer side becomes 800: 1600x1200 gets 800/1600 = 0.5 and becomes
            // 800x600, while a 400x300 mask gets 2.0 and is enlarged to 800x600.
            mask = ImageUtils.scaleImage(mask,
                    (LOWRES_MASK_HEIGHT / (double) Math.max(mask.getWidth(),
                        mask.getHeight())));

            // The cached file is written next to the source; a write failure reaches the caller as
            // IOException.
            ImageUtils.saveJPEG(mask, lowres, 1.0f);
        }

        return mask;
    }

    /**
     * Loads with update on, so a checked Apply also reapplies the mask to the selected layers.
     */
    final boolean loadMask(File file) {
        return loadMask(file, true);
    }

    /**
     * With update false, as from updateSettings, only the preview and loadedMask change. A null or
     * missing file returns false silently; a RuntimeException removes the entry from the list and
     * deletes it from disk; an IOException only shows a message.
     */
    private boolean loadMask(File file, boolean update) {
        BufferedImage mask;
        boolean result = false;

        try {
            if ((file != null) && file.exists()) {
                try {
                    mask = null;
                    // Starting from null leaves nothing for generateLRMask to flush.
                    mask = generateLRMask(mask, file);

                    // Only the preview image is rotated; the layers receive the mask file
                    // unrotated plus the rotation as a separate value.
                    if (rotation != 0.0f)
                        mask = ImageUtils.rotateImage(mask, rotation);

                    imagePanel.setImage(mask);
                    loadedMask = file;

                    // jcbApply is null while buildDisplay is still running, which keeps
                    // construction from changing layers.
                    if (update && (jcbApply != null)) {
                        if (jcbApply.isSelected())
                            updateMasks(rotating);

                        // Cleared even when Apply is unchecked.
                        rotating = false;
                    }

                    result = true;
                } catch (RuntimeException e) {
                    System.err.println("Failed to load mask: " +
                        file.getName() + ". Removing from list.");

                    StringBuffer msg = new StringBuffer();
                    msg.append("<html>The mask file <b>").append(file.getName());
                    msg.append("</b> has been<p>");
                    msg.append("found to be an invalid image file. As a <p>");
                    msg.append("result, it cannot be loaded, and will be <p>");
                    msg.append("removed from the mask selection list.");

                    SwingUtils.showMessageLater(this, msg.toString(),
                        "Mask Image is Corrupt", JOptionPane.ERROR_MESSAGE);

                    // Removing from the model also deletes the file and its low-resolution copy
                    // from disk.
                    listModel.remove(file);

                    if (maskList != null) {
                        maskList.setSelectedIndex(-1);
                    }

                    result = false;
                }
            }
        } catch (IOException e) {
            // Reached when generateLRMask fails to read or write a file.
            SwingUtils.showMessageLater(this,
                "<html>The mask file <b>" + file.getName() +
                "</b> could not be read.", "Cannot Load Mask",
                JOptionPane.ERROR_MESSAGE);
        }

        return result;
    }

    /**
     * Skips text and frame layers. For others, copies the mask into the canvas folder, stores it
     * with the current rotation on the first image area and on the shadow, and sets the layer's
     * image area shape to rectangle.
     */
    private void applyMask(Layer layer, File maskFile) {
        ImageArea iArea;
        ImageShadow iShadow;

        if ((layer instanceof TextLayer) || (layer instanceof FrameLayer)) {
            return;
        } else {
            iArea = layer.getFirstImageArea();
            iShadow = layer.getShadow();

            try {
                // If copying fails, the stack trace is printed and the original list file is
                // stored instead.
                maskFile = createMaskCopy(layer, maskFile);
            } catch (IOException e) {
                e.printStackTrace();
            }

            if (iArea != null) {
                iArea.setUserMask(maskFile);
                iArea.setUserMaskRotation(rotation);
            }

            if (iShadow != null) {
                iShadow.setUserMask(maskFile);
                iShadow.setUserMaskRotation(rotation);
            }

            layer.setImageAreaShape("rectangle");

            digitalCanvas.validate();
            digitalCanvas.repaint();
        }
    }

    /**
     * Copies the mask and its low-resolution file into a "Masks" folder under the canvas directory
     * under their own names and returns the full-size copy. A copy that already exists is reused,
     * so masks with the same name from different folders share one copy.
     */
    private File createMaskCopy(Layer layer, File maskFile)
        throws IOException {
        File dir = new File(layer.getCanvas().getCanvasDir(), "Masks");
        File maskCopy;

        // mkdir creates only the last folder level, so the canvas directory must already exist.
        if (!dir.exists())
            dir.mkdir();

        maskCopy = new File(dir, maskFile.getName());

        if (!maskCopy.exists()) {
            FileInputStream fis = new FileInputStream(maskFile);
            FileOutputStream fos = new FileOutputStream(maskCopy);

            // Copies in 1024-byte chunks, writing only the bytes read, which can be fewer on the
            // last chunk.
            byte[] buffer = new byte[1024];
            int result = 0;

            while ((result = fis.read(buffer)) != -1)
                fos.write(buffer, 0, result);

            fis.close();
            fos.close();
        }

        File maskCopyLR = new File(dir, getLowResMaskFile(maskFile).getName());

        // The low-resolution source must already exist, as generateLRMask leaves it; otherwise
        // FileInputStream throws an IOException to the caller.
        if (!maskCopyLR.exists()) {
            FileInputStream fis = new FileInputStream(getLowResMaskFile(
                        maskFile));
            FileOutputStream fos = new FileOutputStream(maskCopyLR);

            byte[] buffer = new byte[1024];
            int result = 0;

            while ((result = fis.read(buffer)) != -1)
                fos.write(buffer, 0, result);

            fis.close();
            fos.close();
        }

        return maskCopy;
    }

    /**
     * Returns a new File for the "Mask Files" folder under the application home on each call.
     */
    public static File getDefaultDir() {
        return new File(SystemPreferences.getTorbeRelHome(), "Mask Files");
    }

    private File getProjectCopyDir() {
        return CompositeUtils.getProjectTemplateImagesDir(digitalCanvas);
    }

    /**
     * Clears the user mask from the first image area and from the shadow; text and frame layers
     * are skipped, and the image area shape is left as it is.
     */
    private void removeMask(Layer layer) {
        ImageArea iArea;
        ImageShadow iShadow;

        if ((layer instanceof TextLayer) || (layer instanceof FrameLayer)) {
            return;
        } else {
            iArea = layer.getFirstImageArea();
            iShadow = layer.getShadow();

            if (iArea != null) {
                iArea.removeUserMask();
            }

            if (iShadow != null) {
                iShadow.removeUserMask();
            }

            digitalCanvas.validate();
            digitalCanvas.repaint();
        }
    }

    /**
     * Applies or removes the selected mask without the rotation behaviour, so applying makes the
     * layer colour transparent.
     */
    public void updateMasks() {
        updateMasks(false);
    }

    /**
     * If any selected layer is a text layer nothing changes; when Apply was checked, a message
     * appears and the box is cleared. Clearing it calls this method again through
     * itemStateChanged, which finds the text layer again and does nothing, so text layers block
     * both applying and removing.
     */
    public void updateMasks(boolean rotating) {
        ArrayList selectedLayers = digitalCanvas.getSelectedLayers();
        boolean isSelected = jcbApply.isSelected();
        // Needs a selection: with index -1 ArrayList.get throws IndexOutOfBoundsException, so
        // callers check the index first.
        File selectedFile = listModel.getFileAt(maskList.getSelectedIndex());

        if (selectedFile != null) {
            boolean textFound = false;

            Iterator iter = selectedLayers.iterator();
            // Stops at the first text layer found.
            while (!textFound && iter.hasNext()) {
                Layer layer = (Layer) iter.next();

                if (layer instanceof TextLayer) {
                    textFound = true;

                    if (isSelected) {
                        String msg = "<html>Masks cannot be applied to text layers.<p>";

                        JOptionPane.showOptionDialog(this, msg,
                            "Cannot apply mask", JOptionPane.DEFAULT_OPTION,
                            JOptionPane.INFORMATION_MESSAGE, null, null, null);
                        jcbApply.setSelected(false);
                    }
                }
            }

            if (!textFound) {
                Iterator iter1 = selectedLayers.iterator();
                while (iter1.hasNext()) {
                    Layer layer = (Layer) iter1.next();

                    if (isSelected) {
                        // Applying sets the border width to 0 and, unless rotating, makes the
                        // layer colour fully transparent while keeping its RGB: (200, 10, 10, 255)
                        // becomes (200, 10, 10, 0). A rotation reapplies the mask without touching
                        // the colour.
                        layer.setBorderSize(0.0f);

                        if (!rotating) {
                            Color c = new Color(layer.getColor().getRed(),
                                    layer.getColor().getGreen(),
                                    layer.getColor().getBlue(), 0);
                            layer.setLayerColor(c);
                        }

                        applyMask(layer, selectedFile);
                        // Refreshes the designer's tools to the layer's new border and colour.
                        layer.getCanvas().getTemplateDesigner()
                             .setToolsToLayerValues(layer);
                    } else {
                        // Removing restores a 1.0 border only when the border is 0; other widths
                        // are kept.
                        if (layer.getBorderSize() == 0.0f) {
                            layer.setBorderSize(1.0f);
                        }

                        removeMask(layer);
                    }
                }
            }
        }
    }

    /**
     * With no layers at all, updateSettings(null) resets the rotation to 0 and unchecks Apply.
     */
    private void updateSettings() {
        Layer layer = null;

        if (digitalCanvas.getSelectedLayers().size() != 0) {
            layer = (Layer) digitalCanvas.getSelectedLayers().get(0);
        } else if (digitalCanvas.getLayers().size() != 0) {
            layer = (Layer) digitalCanvas.getLayers().get(0);
        }

        updateSettings(layer);
    }

    /**
     * Rotation is reset first, so a layer with no image area or mask shows 0. Apply is checked
     * whenever the first image area has a mask file, even when no list entry matches it. The
     * preview loads only when a list entry has the same name.
     */
    public void updateSettings(final Layer layer) {
        ImageArea imageArea;
        File maskFile;
        boolean isApplySelected = false;
        rotation = 0.0f;

        if (layer != null) {
            imageArea = layer.getFirstImageArea();

            if (imageArea != null) {
                maskFile = imageArea.getUserMaskFile();
                rotation = imageArea.getUserMaskRotation();

                if (maskFile != null) {
                    isApplySelected = true;

                    int selectedIndex = -1;

                    // Searches from the end and stops at the first match, so the last entry with
                    // that name wins.
                    for (int x = listModel.getSize() - 1;
                            (x >= 0) && (selectedIndex == -1); x--)

                        if (listModel.getFileAt(x).getName().equals(
                                    maskFile.getName()))
                            selectedIndex = x;

                    if (selectedIndex != -1) {
                        maskList.setSelectedIndex(selectedIndex);
                        // Loads the layer's own mask copy, not the list entry, with update off so
                        // syncing does not reapply the mask to layers.
                        loadMask(maskFile, false);
                    }
                }
            }
        }

        jtRotation.setText(String.valueOf(rotation));
        // Changing the checkbox state fires itemStateChanged, which runs updateMasks when a list
        // entry is selected.
        jcbApply.setSelected(isApplySelected);
    }

    /**
     * The chooser opens at the desktop with multiple selection enabled; in directory mode only
     * getSelectedFile reaches addDirectory.
     */
    private void addMaskDialog(final boolean addDirectory) {
        final LPFileChooser fileChooser = new LPFileChooser(FileUtils
                .getDesktop());
        fileChooser.setMultiSelectionEnabled(true);

        if (addDirectory)
            fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);

        // Shows directories and JPEG files.
        fileChooser.setFileFilter(new MaskFilter(this));

        // Adding runs on the event dispatch thread after the chooser closes, since the list model
        // is read there. The list is sorted once at the end.
        if (fileChooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
            // Used only as a Runnable: it is never started, so run executes on the event dispatch
            // thread through invokeLater.
            Thread t = new Thread() {
                    public void run() {
                        if (!addDirectory) {
                            File[] files = fileChooser.getSelectedFiles();

                            for (int i = 0; i < files.length; i++) {
                                addFile(files[i]);
                            }
                        } else {
                            addDirectory(fileChooser.getSelectedFile());
                        }

                        // Sorting changes the backing list without firing list events, so the list
                        // is repainted.
                        sortMasks();
                        maskList.repaint();
                    }
                };

            SwingUtilities.invokeLater(t);
        }
    }

    public void actionPerformed(ActionEvent e) {
        String cmd = e.getActionCommand();

        if (cmd != null) {
            if (cmd.equals("rotateleft")) {
                setCursor(new Cursor(Cursor.WAIT_CURSOR));

                // Left subtracts 90 and wraps -360 to 0, cycling 0, -90, -180, -270, 0; right
                // cycles 0, 90, 180, 270, 0. Mixed presses stay between -270 and 270, so a left
                // press at 90 gives 0.
                rotation -= 90.0f;
                rotation = (rotation <= -360.0f) ? 0.0f : rotation;
                jtRotation.setText(String.valueOf(rotation));
                if (maskList.getSelectedIndex() >= 0) {
                    // rotating makes updateMasks keep the layer colour; it is cleared afterwards
                    // because loadMask leaves it set when loading fails.
                    rotating = true;
                    loadMask(listModel.getFileAt(maskList.getSelectedIndex()));
                    rotating = false;
                }

                setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
            } else if (cmd.equals("rotateright")) {
                setCursor(new Cursor(Cursor.WAIT_CURSOR));

                rotation += 90.0f;
                rotation = (rotation >= 360.0f) ? 0.0f : rotation;
                jtRotation.setText(String.valueOf(rotation));
                if (maskList.getSelectedIndex() >= 0) {
                    rotating = true;
                    loadMask(listModel.getFileAt(maskList.getSelectedIndex()));
                    rotating = false;
                }

                setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
            } else if (cmd.equals("addfile")) {
                addMaskDialog(false);
            } else if (cmd.equals("adddir")) {
                addMaskDialog(true);
            } else if (cmd.equals("remove")) {
                removeSelectedFromMaskList();
            }
        }
    }

    /**
     * Only the Apply checkbox is handled. With a list selection, both checking and unchecking go
     * to updateMasks; without one, a check is undone at once, and the event that follows also
     * finds no selection and stops.
     */
    public void itemStateChanged(ItemEvent e) {
        Component srcComp = (Component) e.getSource();
        String name = srcComp.getName();

        if (name.equals("applymask")) {
            if (maskList.getSelectedIndex() >= 0)
                updateMasks();
            else if (((JCheckBox) srcComp).isSelected()) {
                ((JCheckBox) srcComp).setSelected(false);
            }
        }
    }

    /**
     * All three document callbacks route to updateText.
     */
    public void changedUpdate(DocumentEvent e) {
        updateText(e);
    }

    public void insertUpdate(DocumentEvent e) {
        updateText(e);
    }

    public void removeUpdate(DocumentEvent e) {
        updateText(e);
    }

    private void updateText(DocumentEvent e) {
        String name = (String) e.getDocument().getProperty("name");

        if (name != null) {
            try {
                e.getDocument().getText(0, e.getDocument().getLength());
            } catch (BadLocationException ble) {
                ble.printStackTrace();
            } catch (NumberFormatException n) {
            }
        }
    }

    private void close() {
    }

    public void windowOpened(WindowEvent e) {
    }

    public void windowClosed(WindowEvent e) {
    }

    public void windowClosing(WindowEvent e) {
        digitalCanvas.getTemplateDesigner().showMaskDialog(false);
    }

    public void windowActivated(WindowEvent e) {
    }

    public void windowDeactivated(WindowEvent e) {
    }

    public void windowIconified(WindowEvent e) {
    }

    public void windowDeiconified(WindowEvent e) {
    }

    /**
     * Orders by name ignoring case, since both names are uppercased: apple.jpg sorts before
     * Banana.jpg.
     */
    private class MaskComparator
        implements Comparator {
        public int compare(Object o1, Object o2) {
            return ((File) o1).getName().toUpperCase()
             .compareTo(((File) o2).getName().toUpperCase());
        }
    }

    /**
     * Serves both as the Swing chooser filter and as a java.io filter for listFiles. Accepts
     * directories and names ending in .jpg or .jpeg in any case, so Star.JPeg passes and star.png
     * does not.
     */
    private static class MaskFilter extends FileFilter
        implements java.io.FileFilter {
        final MaskSettings owner;

        private MaskFilter(final MaskSettings owner) {
            super();
            this.owner = owner;
        }

        public boolean accept(File file) {
            if (!file.isDirectory() &&
                    !file.getName().toUpperCase().endsWith(".JPG") &&
                    !file.getName().toUpperCase().endsWith(".JPEG"))
                return false;

            return true;
        }

        public String getDescription() {
            return "Mask Files";
        }
    }

    /**
     * The backing list is handed out through getMasks; callers that sort or edit it directly get
     * no list events and must repaint themselves.
     */
    static class MaskListModel extends AbstractListModel {
        private List masks;
        final MaskSettings owner;

        private MaskListModel(final MaskSettings owner) {
            super();
            this.owner = owner;
            masks = new ArrayList();
        }

        /**
         * Starts the rename counter at 0, so the first suffix tried is _1.
         */
        public void add(File file) {
            add(file, 0);
        }

        /**
         * Finds a name not yet listed, copies the source into the default directory under that
         * name, builds its low-resolution image and appends it. Adding Heart.jpg when Heart.jpg is
         * listed tries Heart_1.jpg, then Heart_2.jpg; each suffix is built from the original name,
         * never Heart_1_2.jpg.
         */
        public void add(File file, int cnt) {
            boolean done = true;
            File newFile = file;

            while (done) {
                cnt++;
                done = false;

                // The scan restarts after each rename, so every new name is checked against all
                // entries.
                for (int x = 0; (x < masks.size()) && !done; x++) {
                    if (((File) masks.get(x)).getName().equals(
                                newFile.getName())) {
                        StringBuffer sb = new StringBuffer();
                        newFile = new File(sb.append(file.getParent())
                                             .append(File.separator)
                                             .append(file.getName()
                                                         .substring(0,
                                    file.getName().lastIndexOf(
                                            "."))).append("_").append(cnt)
                                             .append(file.getName()
                                                         .substring(
                                    file.getName().lastIndexOf(".")))
                                             .toString());
                        done = true;
                    }
                }
            }

            if (newFile != null) {
                StringBuffer sb = new StringBuffer();
                // The target always lies in the default mask directory, keeping only the chosen
                // name.
                newFile = new File(sb.append(MaskSettings.getDefaultDir())
                                     .append(File.separator)
                                     .append(newFile.getName()).toString());
            } else {
                StringBuffer sb = new StringBuffer();
                newFile = new File(sb.append(MaskSettings.getDefaultDir())
                                     .append(File.separator)
                                     .append(file.getName()).toString());
            }

            FileOutputStream os = null;
            FileInputStream is = null;

            try {
                os = new FileOutputStream(newFile);
                is = new FileInputStream(file);

                int input = -1;

                // Copies one byte per read and write call.
                while ((input = is.read()) != -1)
                    os.write(input);

                os.close();
                is.close();
                BufferedImage tempBI = null;
                // Appending only after copying and building the low-resolution image both succeed
                // keeps the list from growing on failure; addFile relies on that size check.
                tempBI = MaskSettings.generateLRMask(tempBI, newFile);
                tempBI.flush();
                tempBI = null;
                masks.add(newFile);
                // Reports the single appended row to the list.
                fireIntervalAdded(this, masks.size() - 1, masks.size() - 1);
            } catch (IOException e) {
                System.err.println("Cannot read mask file: " + e.getMessage());
                SwingUtils.showMessageLater(owner.me,
                    "<html>The mask file <b>" + file.getName() +
                    "</b> could not be added.", "Cannot Add Mask",
                    JOptionPane.ERROR_MESSAGE);

                try {
                    if (os != null)
                        os.close();
                    if (is != null)
                        is.close();
                } catch (IOException e1) {
                }
            } catch (RuntimeException r) {
                System.err.println(
                    "User is attempting to import a corrupt mask file: " +
                    file);

                StringBuffer msg = new StringBuffer();
                msg.append("<html>The mask file <b>").append(file.getName());
                msg.append("</b> has been<p>");
                msg.append("found to be an invalid image file. As a <p>");
                msg.append("result, it cannot be loaded.");

                SwingUtils.showMessageLater(owner.me, msg.toString(),
                    "Mask Image is Corrupt", JOptionPane.ERROR_MESSAGE);

                try {
                    os.close();
                    is.close();
                } catch (IOException e) {
                }
            }
        }

        /**
         * Appends the files as they are, without copying or renaming, and fires one event only
         * when something was added: old size 3 plus 2 files reports rows 3 to 4.
         */
        public void addAllFromMask(Collection files) {
            int oldSize = masks.size();
            masks.addAll(files);
            if (masks.size() > oldSize)
                fireIntervalAdded(this, oldSize, masks.size() - 1);
        }

        /**
         * Only regular files are added, each copied and renamed through add.
         */
        public void addAll(Collection files) {
            File cur = null;

            Iterator i = files.iterator();
            while (i.hasNext()) {
                cur = (File) i.next();

                if (cur.isFile())
                    add(cur);
            }
        }

        /**
         * An out-of-range index is ignored, so remove(File) with an unlisted file, where indexOf
         * gives -1, does nothing. Removing also deletes the mask file and its low-resolution file
         * from disk.
         */
        public void remove(int index) {
            if ((index >= 0) && (index < masks.size())) {
                File removeMe = (File) masks.remove(index);
                FileUtils.deleteFile(removeMe);
                FileUtils.deleteFile(MaskSettings.getLowResMaskFile(removeMe));
                fireIntervalRemoved(this, index, index);
            }
        }

        public void remove(File file) {
            remove(indexOf(file));
        }

        /**
         * Matches with File.equals, which compares paths.
         */
        public int indexOf(File file) {
            return masks.indexOf(file);
        }

        /**
         * The list shows file names only.
         */
        public Object getElementAt(int index) {
            return getFileAt(index).getName();
        }

        public File getFileAt(int index) {
            return (File) masks.get(index);
        }

        public int getSize() {
            return masks.size();
        }

        public List getMasks() {
            return masks;
        }
    }

    private static class ImagePanel extends JPanel {
        private BufferedImage image = null;
        final MaskSettings owner;

        public ImagePanel(final MaskSettings owner) {
            super();
            this.owner = owner;
            image = null;
        }

        public ImagePanel(final MaskSettings owner, final BufferedImage bi) {
            super();
            this.owner = owner;
            image = null;
            this.image = bi;
        }

        /**
         * Replaces the image without flushing the previous one and repaints.
         */
        public void setImage(BufferedImage bi) {
            image = bi;
            this.validate();
            this.repaint();
        }

        public BufferedImage getImage() {
            return image;
        }

        /**
         * Draws the image within 110x110, keeping its aspect ratio, centred in the panel. 800x400
         * (ratio 2) becomes 110x55; 400x800 (ratio 0.5) first becomes 110x220, then 55x110. Images
         * that fit are drawn at their own size.
         */
        public void paint(Graphics g) {
            super.paint(g);

            int x;
            int y;
            int w;
            int h;
            int max;
            double AR;

            if (image != null) {
                max = 110;
                AR = image.getWidth() / (double) image.getHeight();
                w = image.getWidth();
                h = image.getHeight();

                if (w > max) {
                    w = max;
                    h = (int) (w / AR);
                }

                if (h > max) {
                    h = max;
                    w = (int) (h * AR);
                }

                x = ((getSize().width / 2) - (w / 2));
                y = ((getSize().height / 2) - (h / 2));
                ((Graphics2D) g).drawImage(image, x, y, w, h, this);
            } else {
                // The message is centred horizontally, with its baseline at half the panel height.
                FontMetrics metrics = g.getFontMetrics();
                w = metrics.stringWidth(MaskSettings.NO_MASKS_MSG);
                g.drawString(MaskSettings.NO_MASKS_MSG,
                    ((getSize().width / 2) - (w / 2)),
                    (getSize().height / 2));
            }
        }
    }
}
