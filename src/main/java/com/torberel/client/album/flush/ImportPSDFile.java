/*
 * Shows a modal dialog for picking a PSD, TIFF, JPEG or PNG file and reads it into the template
 * designer's digital canvas. The constructor first makes sure a canvas exists, creating one if
 * needed, and only then builds and shows the dialog. The Locate, Import and Cancel buttons all
 * route through actionPerformed; Locate checks and stores the chosen file, and Import checks it
 * again before reading. The read runs in a later event-thread task behind a please-wait dialog.
 * When that task ends, all dialogs close unless the read threw an Exception, which leaves the
 * import dialog open for another try.
 */
package com.torberel.client.album.flush;

import com.torberel.client.ImageMain;
import com.torberel.ui.LPFileChooser;
import com.torberel.utils.PhotoshopReader;
import com.torberel.utils.SwingUtils;
import com.torberel.utils.SystemPreferences;

import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import layout.TableLayout;

public class ImportPSDFile implements ActionListener {

    public static final String HIGH_RES_PREFIX = "HR_";
    public static final String LOW_RES_PREFIX = "LR_";
    private TemplateDesigner templateDesigner1 = null;
    private Window parentWindow = null;
    private JDialog dialog = null;
    private File selectedFile = null;
    private ImageMain imageMain1 = null;

    /**
     * Shows the name of the accepted file, and is cleared whenever a choice is rejected so it
     * never names a file that selectedFile does not hold.
     */
    private JLabel selectedFileLabel = new JLabel("", JLabel.CENTER);

    /**
     * Create an instance.
     *
     * @param template     The underlying template designer
     * @param parentWindow The owner window, used to position the dialog
     * @param imageMain    <code>ImageMain</code> instance we are spawning from
     */
    public ImportPSDFile(TemplateDesigner template, Window parentWindow, ImageMain imageMain) {
        this.templateDesigner1 = template;
        this.parentWindow = parentWindow;
        this.imageMain1 = imageMain;
        // make sure there is an open canvas in the background...
        if (!checkActiveCanvas())
            return;
        // The dialog is modal, so setVisible inside buildDisplay blocks and the constructor does
        // not return until the dialog is disposed; when no canvas could be had, nothing is shown
        // and the instance stays idle.
        buildDisplay();

    }

    /**
     * Make sure there is an active canvas already open, before trying to call up this dialog, which fills the canvas.
     * If one is already opened, return true, otherwise open one.
     *
     * @return true if a canvas is available, false otherwise
     */
    private boolean checkActiveCanvas() {
        if (templateDesigner1.getDigitalCanvas() != null)
            return true;
        // attempt to open one up anyways..
        templateDesigner1.createNewDigitalCanvas(null, null);
        // Checked again because creating a canvas can still leave none.
        if (templateDesigner1.getDigitalCanvas() != null)
            return true;
        return false;
    }


    /**
     * Build the display
     */
    private void buildDisplay() {

        // parentWindow must be a Frame or a Dialog; any other Window reaches the Dialog cast.
        if (parentWindow instanceof Frame)
            dialog = new JDialog((Frame) parentWindow, "Import Template Files", true);
        else
            dialog = new JDialog((Dialog) parentWindow, "Import Template Files", true);
        // TableLayout grid: columns 1 and 3 hold the label and Locate button, column 4 fills the
        // rest with the file name, and row 7 holds the button panel; constraints such as "1,1,4,1"
        // span columns 1 to 4 on row 1.
        double[][] size = {{10, 120, 10, 120, TableLayout.FILL, 10}, // cols
                {10, 40, 10, 50, 40, 28, TableLayout.FILL, 28, 10}};
        Container c = dialog.getContentPane();
        c.setLayout(new TableLayout(size));
        c.add(new JLabel("<html><font size=5><b>Import Photoshop PSD & Background Files"), "1,1,4,1");
        String msg = "<html>This will allow you to import PSD, TIFF, or JPEG files into your " +
                "template. For PSD files, please rasterize your layers with effects to have them " +
                "displayed correctly.";
        c.add(new JLabel(msg), "1,3,4,3");
        c.add(new JLabel("<html>Locate image file: "), "1,5");
        JButton jbtn = new JButton("Locate...");
        jbtn.addActionListener(this);
        jbtn.setActionCommand("locate");
        c.add(jbtn, "3,5");
        c.add(selectedFileLabel, "4,5");

        // The two 0.5 columns split the leftover width equally, which centres the Cancel and
        // Import buttons with a 20-pixel gap between them.
        double[][] size2 = {{.5, 120, 20, 100, .5}, // cols
                {TableLayout.FILL}};
        JPanel pnl = new JPanel(new TableLayout(size2));
        jbtn = new JButton("Cancel");
        jbtn.addActionListener(this);
        jbtn.setActionCommand("cancel");
        pnl.add(jbtn, "1,0");
        jbtn = new JButton("Import");
        jbtn.addActionListener(this);
        jbtn.setActionCommand("ok");
        pnl.add(jbtn, "3,0");
        c.add(pnl, "1,7,4,7");

        dialog.setSize(450, 270);
        dialog.setLocation(SwingUtils.getLocationRelativeTo(dialog, parentWindow));
        dialog.setResizable(false);
        dialog.setVisible(true);

    }

    /**
     * Locate the file
     */
    public void locate() {
        LPFileChooser chooser = new LPFileChooser(new File(SystemPreferences.getLastTemplateImageDir()));
        chooser.setApproveButtonText("Choose");
        chooser.setDialogTitle("Locate Image File");
        chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        // Cancelling or closing the chooser leaves any earlier selection in place.
        if (chooser.showOpenDialog(parentWindow) != JFileChooser.APPROVE_OPTION)
            return; // they didn't press OK, nothing to do
        File file = chooser.getSelectedFile();
        MyFilter filter = new MyFilter();
        // Extension check comes before the existence check, so a missing file with a wrong
        // extension gets the file-type warning.
        if (!filter.accept(file)) {
            String msg = "Please select psd, jpeg, jpg, tiff, tif, or png files only.";
            SwingUtils.showMessageLater(dialog,
                    msg,
                    "Image files only",
                    JOptionPane.WARNING_MESSAGE);
            selectedFile = null;
            selectedFileLabel.setText("");
            return;
        }
        // The chooser can return a typed-in name that does not exist on disk.
        if (!file.exists()) {
            String msg = "<html>We could not locate the file you specified, <p>" +
                    "please try locating the file again.";
            SwingUtils.showMessageLater(dialog, msg, "Locate again", JOptionPane.WARNING_MESSAGE);
            selectedFileLabel.setText("");
            selectedFile = null;
            return;
        }
        selectedFileLabel.setText(file.getName());
        selectedFile = file;
    }

    /**
     * Reads the selected file into the template designer, using the PSD reader for PSD files
     * and the TIFF reader for everything else, then repaints the canvas.
     *
     * @param pw progress dialog to manipulate
     * @throws OutOfMemoryError
     */
    private void importFile(JDialog pw) throws Exception, OutOfMemoryError {
        pw.setTitle("Reading Image file");
        // The directory is saved before reading, so the next Locate starts there even if this read
        // fails.
        SystemPreferences.setLastTemplateImageDir(selectedFile.getParent());
        SystemPreferences.saveSystemPreferences();
        // Only a name ending in PSD, case-insensitive, goes to the PSD reader; since MyFilter
        // passed the name, that means a .psd extension, so .tif, .tiff, .jpg, .jpeg and .png all
        // go to TiffReader.
        if (selectedFile.getAbsolutePath().toUpperCase().endsWith("PSD")) {
            PhotoshopReader psd;
            psd = new PhotoshopReader(selectedFile, templateDesigner1);
            psd.read();
        } else {
            TiffReader tr;
            tr = new TiffReader(selectedFile, templateDesigner1);
            tr.read();
            tr.flush();
        }

        // Repeated collection requests run after large image reads, before the canvas repaints
        // with the new content.
        System.gc();
        System.gc();
        System.gc();
        templateDesigner1.getDigitalCanvas().repaint();
    }

    private void showOutOfMemoryError() {
        String strTmpMessage = "<html>This PSD file is too big for the amount of memory allocated <p>"
                + "to " + ImageMain.PROGRAM_NAME + " (this program). If you wish to allocate <p>"
                + "more memory to Digital Studio please see Preferences on the <p>"
                + "under Setup on the main menu, and then select System <p>"
                + "Options.";

        // On macOS the first text is replaced entirely with one that points to editing the
        // application's property file.
        if (SystemPreferences.isMac) {
            strTmpMessage = "<html>This PSD file is too big for the amount of memory allocated <p>"
                    + "to " + ImageMain.PROGRAM_NAME + " (this program). If you wish to allocate <p>"
                    + "more memory to Digital Studio, and know how to edit a program's <p>"
                    + "Info.plist file please do so. For assistance on this topic <p>"
                    + "please contact our customer support (contact information <p>"
                    + "available at http://www.photo-vendor.example).";
        }

        // Owned by the designer rather than the import dialog, because the OOM path goes on to
        // dispose the import dialog.
        SwingUtils.showMessageLater(templateDesigner1, strTmpMessage,
                "File Too Big!", JOptionPane.ERROR_MESSAGE);
    }

    /**
     * Validate all is set, and if so kick off the conversion
     */
    private void runImport() {
        // Import pressed before any successful Locate.
        if (selectedFile == null) {
            String msg = "Please press the Locate... button to select a PSD file.";
            SwingUtils.showMessageLater(dialog,
                    msg,
                    "Select File",
                    JOptionPane.WARNING_MESSAGE);
            return;
        }
        // Checked again because the file may have been removed between Locate and Import.
        if (!selectedFile.exists()) {
            String msg = "<html>We could not locate the file you specified, <p>"
                    + "please try locating the file again.";
            SwingUtils.showMessageLater(dialog, msg, "Locate again", JOptionPane.WARNING_MESSAGE);
            return;
        }
        dialog.setCursor(new Cursor(Cursor.WAIT_CURSOR));
        // Disables every control so no second import or cancel can start while the read is queued.
        SwingUtils.enableEntireComponent(dialog.getContentPane(), false);
        final JDialog pw = SwingUtils.buildPleaseWaitDialog(dialog);
        pw.setTitle("Opening PSD file");
        pw.setLocation((SwingUtils.getLocationRelativeTo(pw, dialog)));
        pw.setVisible(true);
        pw.setCursor(new Cursor(Cursor.WAIT_CURSOR));
        // The read is queued on the event thread after the please-wait dialog is shown, because
        // the readers change the designer's model and components.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                try {
                    // Exceptions and OutOfMemoryError are handled apart: an Exception leaves the
                    // dialog open and re-enabled, while memory exhaustion shows its message and
                    // then falls through to close every dialog.
                    importFile(pw); // go get it, and wrap up
                } catch (Exception e) {
                    pw.dispose();
                    dialog.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
                    String msg = "<html>There was an error importing your PSD file. Please make sure "
                            + "<p>the file you are importing has a background layer. If you "
                            + "<p>continue to have problems, try to save the PSD file as an earlier "
                            + "<p>version of a Photoshop file (e.g. V 6.0 or below)."
                            + "<p>"
                            + "<p>If you continue to have problems, please notify Acme Photo Works of the "
                            + "<p>following error:"
                            + "<p>" + "<p>" + e.toString();
                    SwingUtils.showMessageLater(dialog, msg,
                            "Error Importing PSD",
                            JOptionPane.ERROR_MESSAGE);
                    e.printStackTrace();
                    // Controls are enabled again so the user can locate another file and retry;
                    // the return skips the closing steps below.
                    SwingUtils.enableEntireComponent(dialog.getContentPane(), true);

                    return;
                } catch (OutOfMemoryError ome) {
                    showOutOfMemoryError();
                    ome.printStackTrace();
                    System.out.println(" OUT OF DSLP MEMORY " + ome);
                    System.gc();
                    System.gc();
                    System.gc();
                }
                // Reached after a successful read or after OutOfMemoryError; closes the wait
                // dialog and the import dialog, which lets the constructor's blocking setVisible
                // return.
                dialog.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
                pw.dispose();
                dialog.dispose();
            }
        });
    }

    private void cancel() {
        dialog.dispose();
    }

    /**
     * Dispatches on the command strings set in buildDisplay; a null or unknown command does
     * nothing.
     */
    public void actionPerformed(ActionEvent ae) {
        String cmd = ae.getActionCommand();
        if (cmd == null)
            return;
        if (cmd.equals("cancel"))
            cancel();
        else if (cmd.equals("ok"))
            runImport();
        else if (cmd.equals("locate"))
            locate();
    }

    /**
     * File Filter. Accepts psd, tif, tiff, jpg, jpeg and png files by extension.
     */
    private class MyFilter {
        public boolean accept(File file) {
            if (file == null)
                return false;
            String name = file.getName();
            // Uses the last dot, so "a.tar.psd" yields ".psd"; a name without a dot, or ending in
            // a dot such as "scan.", is rejected.
            int dot = name.lastIndexOf(".");
            if (dot < 0)
                return false;
            // The extension keeps its leading dot and is compared case-insensitively, so
            // "Photo.JPG" is accepted.
            String extension = name.substring(dot);
            if (!extension.equalsIgnoreCase(".psd") &&
                    !extension.equalsIgnoreCase(".tif") &&
                    !extension.equalsIgnoreCase(".tiff") &&
                    !extension.equalsIgnoreCase(".jpg") &&
                    !extension.equalsIgnoreCase(".jpeg") &&
                    !extension.equalsIgnoreCase(".png"))
                return false;
            return true;
        }
    }

}
