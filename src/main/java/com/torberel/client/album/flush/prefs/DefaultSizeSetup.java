package com.torberel.client.album.flush.prefs;

import com.torberel.client.ImageMain;
import com.torberel.client.ImageProject;
import com.torberel.client.album.flush.DefaultSizeSax;
import com.torberel.client.album.flush.DigitalCanvas;
import com.torberel.client.album.flush.DigitalTemplateThumb;
import com.torberel.client.album.flush.TemplateDesigner;
import com.torberel.core.xml.XmlQuickFix;
import com.torberel.utils.ImageSize;
import com.torberel.utils.SwingUtils;
import com.torberel.utils.SystemUtils;

import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingConstants;

import layout.TableLayout;

import org.w3c.dom.Document;

/**
 * Panel that shows a list of all templates in the current lab, along with their default
 * sizes (if set). Allows users to set or reset the default size for single or multiple
 * templates.
 */
public class DefaultSizeSetup extends SetupManager {

    /**
     * Rows in this table are in the same order as labTemplates. setTemplateDefaults depends on
     * this to map selected rows back to templates.
     */
    JTable templateTable = null;
    private JComboBox defaultSizeCombo = null;
    private JButton setDefaultButton = null;
    private JPanel tablePanel = null;
    private List labPrintSizes = null;
    private List labTemplates = null;

    public DefaultSizeSetup(List labPrintSizes, List labTemplates) {
        this.labPrintSizes = labPrintSizes;
        this.labTemplates = labTemplates;
    }

    public void loadView(Window parentWindow) {
        double p = TableLayout.PREFERRED;
        double f = TableLayout.FILL;
        // Column 2 is preferred width with fill columns on both sides, so the size panel sits
        // centered. The table panel spans columns 1 to 3.
        double[][] mainLayout = {{5.0, f, p, f, 5.0},
                                 {5.0, f, 10.0, p, 5.0}};
        this.setLayout(new TableLayout(mainLayout));
        
        // Create the table panel. This will contain at least the "Templates" label, but
        // the table itself will not be added until LoadTableThread runs.
        tablePanel = createTablePanel();
        // tablePanel must exist before LoadTableThread starts, because the thread adds the table
        // into it.
        this.add(tablePanel, "1, 1, 3, 1");

        // Now create the panel for setting the default size.
        this.add(createSizePanel(), "2, 3");

        // Finally, load the table itself.
        new LoadTableThread(this, parentWindow).start();
    }

    /**
     * Only the controls are released. tablePanel and the two lists are kept.
     */
    public void dropView() {
        templateTable = null;
        defaultSizeCombo = null;
        setDefaultButton = null;
    }

    /**
     * Convenience method to create the panel that contains the "Templates" label. The
     * table itself will be handled by a LoadTableThread.
     */
    private JPanel createTablePanel() {
        double p = TableLayout.PREFERRED;
        double f = TableLayout.FILL;
        double[][] tablePanelLayout = {{f}, {p, 5.0, f}};
        JPanel panel = new JPanel(new TableLayout(tablePanelLayout));
        panel.add(new JLabel("Templates", SwingConstants.CENTER), "0, 0");
        return panel;
    }

    /**
     * Reads every template's default size off the calling thread and shows a progress dialog in
     * the meantime.
     */
    private static class LoadTableThread extends Thread {
        final DefaultSizeSetup setup;
        private Window parentWindow = null;

        public LoadTableThread(DefaultSizeSetup setup, Window parent) {
            this.setup = setup;
            parentWindow = parent;
        }

        public void run() {
            Object [] columnNames = {"Name", "Aspect Ratio", "Default Size"};

            // Create the progress dialog. This could take a while, especially for large
            // labs.
            JDialog dialog = null;
            String windowTitle = "Loading Default Sizes";
            if (parentWindow instanceof Frame) {
                dialog = new JDialog((Frame) parentWindow, windowTitle);
            } else if (parentWindow instanceof Dialog) {
                dialog = new JDialog((Dialog) parentWindow, windowTitle);
            } else {
                // Any other window type ends this thread here, so the table is never added.
                throw new IllegalArgumentException("Parent window must be a frame or dialog");
            }
            JProgressBar progressBar =
             new JProgressBar(0, setup.labTemplates.size());
            dialog.getContentPane().add(progressBar);
            dialog.setSize(300, 50);
            dialog.setLocationRelativeTo(parentWindow);
            dialog.setVisible(true);

            // Now load the values.
            Object [][] tableData = new Object[setup.labTemplates.size()][3];
            for(int i = 0; i < setup.labTemplates.size(); ++i) {
                DigitalTemplateThumb templateThumb =
                 (DigitalTemplateThumb) setup.labTemplates.get(i);
                tableData[i][0] = templateThumb.getTemplateName();
                tableData[i][1] = new Double(SystemUtils.roundDouble(templateThumb.getAspectRatio(), 3.0));
                ImageSize defaultSize =
                 DefaultSizeSax.getDefaultPrintSize(ImageMain.mainImageMain.getProject(),
                                                    templateThumb.getTemplateDir());
                // Templates with no default size show an empty cell.
                tableData[i][2] = defaultSize == null ? "" : defaultSize.getDescription();
                progressBar.setValue(i + 1);
            }
            dialog.dispose();
            setup.templateTable = new JTable(tableData, columnNames);
            setup.tablePanel.add(new JScrollPane(setup.templateTable), "0, 2");
            setup.tablePanel.validate();
        }
    }

    /**
     * Convenience method to create the panel that contains the combo and button to
     * set default sizes.
     */
    private JPanel createSizePanel() {
        double p = TableLayout.PREFERRED;
        double f = TableLayout.FILL;
        double[][] sizePanelLayout = {{f, p, f},
                                      {f, p, 5.0, p, f}};
        JPanel sizePanel = new JPanel(new TableLayout(sizePanelLayout));
        JPanel innerPanel = new JPanel();
        defaultSizeCombo = createSizesCombo();
        innerPanel.add(new JLabel("Set selected templates to:"));
        innerPanel.add(defaultSizeCombo);
        sizePanel.add(innerPanel, "1, 1");
        setDefaultButton = new JButton("Set Default Size");
        setDefaultButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                // The work runs on its own thread, so the click handler returns at once. The wait
                // cursor stays until every selected row is done.
                Thread thread = new Thread() {
                    public void run() {
                        DefaultSizeSetup.this.setCursor(new Cursor(Cursor.WAIT_CURSOR));
                        try {
                            // Before LoadTableThread has made the table no template can be selected.
                            if (templateTable != null) {
                                DefaultSizeSetup.this.setTemplateDefaults(templateTable.getSelectedRows());
                            }
                        } finally {
                            DefaultSizeSetup.this.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
                        }
                    }
                };
                thread.start();
            }
        });
        sizePanel.add(setDefaultButton, "1, 3");
        return sizePanel;
    }

    /**
     * Convenience method to create the combo box of lab print sizes.
     */
    private JComboBox createSizesCombo() {
        JComboBox comboBox = new JComboBox();
        Iterator iter = labPrintSizes.iterator();
        while (iter.hasNext()) {
            comboBox.addItem(iter.next());
        }
        return comboBox;
    }

    /**
     * Method which is invoked when the user clicks the button. Does the actual work of
     * setting the default sizes for all selected templates.
     */
    final void setTemplateDefaults(int [] rows) {
        ImageSize defaultPrintSize = (ImageSize) defaultSizeCombo.getSelectedItem();
        for(int i = 0; i < rows.length; ++i) {
            int curRow = rows[i];
            DigitalTemplateThumb templateThumb = 
             (DigitalTemplateThumb) labTemplates.get(curRow);
            try {
                DigitalCanvas canvas = loadTemplate(templateThumb.getTemplateDir());
                canvas.setDefaultPrintSize(defaultPrintSize);
                Document doc = canvas.toXML(false, false);
                OutputStream fout = new FileOutputStream(canvas.getCanvasXmlFile());
                try {
                    XmlQuickFix.saveDocument(doc, fout);
                    fout.flush();
                } finally {
                    // The stream is closed even when saving fails.
                    fout.close();
                }
                // The table cell is updated only after the file was written without error.
                templateTable.setValueAt(defaultPrintSize.getDescription(), curRow, 2);
            } catch (Exception e) {
                String message = new StringBuffer("<html>")
                 .append("An error was encountered while setting the default size.")
                 .append("<br><br>").append(e).toString();
                SwingUtils.showMessageLater(this, message, "Error Setting Default Size",
                                            JOptionPane.ERROR_MESSAGE);
            }
        }
    }

    /**
     * Convenience method that loads a template canvas from the template XML file in the
     * given template directory.
     */
    private DigitalCanvas loadTemplate(File templateDir) throws Exception {
        // The template is loaded from template.xml inside the given template directory.
        File templateXmlFile = new File(templateDir, "template.xml");
        ImageProject project = ImageMain.mainImageMain.getProject();

        // Load the template into a new canvas.
        TemplateDesigner templateDesigner =
         TemplateDesigner.getRenderingInstance(ImageMain.mainImageMain, new Dimension(600, 600));
        return new DigitalCanvas(templateDesigner, project, templateXmlFile, true);
    }

    public String toString() {
        return "Default Size Setup";
    }

    public String getPanelString() {
        return this.toString();
    }

    public boolean isCompatible(boolean isMac, boolean isProductionStudio, boolean isProjectionStudio, boolean isLabLoggedIn, boolean isPremierLab) {
        // Shown only when a lab is logged in. The other flags are ignored.
        return isLabLoggedIn; 
    }
}
