/*
 * Shows the pages of a Pageable in a dialog by rendering each page into an offscreen image
 * displayed in a scrollable label. Previous and Next step through the pages. A Print button sends
 * the whole Pageable to the system print dialog, or, when a constructor asks for it, a Close
 * button hides the dialog instead. showPreview reuses a single static instance, so the frame given
 * on the first call stays its owner. setDocument resets to the first page, and viewPage redraws
 * the image and button states for the current page.
 */
package com.torberel.utils;

import com.torberel.client.ImageMain;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Stroke;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;

public class PrintPreview extends JDialog implements ActionListener {

    // The shared instance of the preview, reused between frames.
    private static PrintPreview inst;

    // Constants
    private static Stroke dash = new BasicStroke(1, BasicStroke.CAP_BUTT,
            BasicStroke.JOIN_BEVEL, 0, new float[]{5, 5}, 0);

    private static final String strPrev = "Previous";
    private static final String strNext = "Next";
    private static final String strPrint = "Print";
    public static final int SHOW_CLOSE_BUTTON = 1;
    public static final int SHOW_PRINT_BUTTON = 2;

    // This class fields
    private Pageable document;
    private int curPage;
    private JLabel lblPage;
    private JLabel lblPageNumber;
    private JButton btNext;
    private JButton btPrev;
    private JButton btPrint;
    private JScrollPane scrollPane;

    // Page image
    private BufferedImage bi;

    /**
     * Gets the shared instance of the print preview
     */
    public static PrintPreview showPreview(Pageable p, JFrame frame) {

        // The frame matters only when the shared instance is first created. Later calls reuse the
        // existing dialog whatever frame they pass.
        if (inst == null) {
            if (frame == null)
                inst = new PrintPreview();
            else
                inst = new PrintPreview(frame);
        }

        inst.setDocument(p);
        inst.setVisible(true);

        return inst;
    }

    public static PrintPreview showPreview(Pageable p) {
        return showPreview(p, null);
    }

    private boolean showPrintButton = true;
    private Window parent = null;

    /**
     * Constructor
     */
    public PrintPreview(JFrame frame) {
        super(frame);
        this.parent = frame;
        init();
    }

    public PrintPreview(JDialog dialog) {
        super(dialog);
        this.parent = dialog;
        init();
    }

    /**
     * Constructor
     */
    public PrintPreview(JDialog parent, int buttonOption) {
        super(parent);
        this.parent = parent;
        // This must be set before init, because init picks between the Print and Close buttons
        // from it. Any other value than SHOW_PRINT_BUTTON gives Close.
        this.showPrintButton = buttonOption == SHOW_PRINT_BUTTON;

        init();
    }

    public PrintPreview() {
        init();
    }

    /**
     * Every constructor calls this, and it ends by showing the dialog. When parent is null, as
     * with the no-argument constructor, the dialog is not repositioned.
     */
    private void init() {


        // Initialize window
        setTitle("Print Preview");
        Container c = getContentPane();
        GridBagLayout gridbag = new GridBagLayout();
        GridBagConstraints gbcon = new GridBagConstraints();
        c.setLayout(gridbag);

        // The Toolbar
        gbcon.fill = GridBagConstraints.BOTH;
        // REMAINDER puts the toolbar on its own row across the full width. Its weighty of 0 leaves
        // all extra height to the page area below.
        gbcon.gridwidth = GridBagConstraints.REMAINDER;
        gbcon.weightx = 1;
        JPanel toolbar = new JPanel();
        if (showPrintButton) {
            btPrint = new JButton(strPrint);
            btPrint.setActionCommand(strPrint);
            btPrint.addActionListener(this);
        } else {
            btPrint = new JButton("Close");
            btPrint.setActionCommand("close");
            btPrint.addActionListener(this);
        }
        lblPageNumber = new JLabel();
        btPrev = new JButton(strPrev);
        btPrev.setActionCommand(strPrev);
        btPrev.addActionListener(this);
        btNext = new JButton(strNext);
        btNext.setActionCommand(strNext);
        btNext.addActionListener(this);

        toolbar.add(btPrint);
        toolbar.add(lblPageNumber);
        toolbar.add(btPrev);
        toolbar.add(btNext);
        gridbag.setConstraints(toolbar, gbcon);
        c.add(toolbar);

        // The page
        gbcon.gridheight = GridBagConstraints.REMAINDER;
        // The scroll pane takes all remaining rows and all vertical slack, so resizing the dialog
        // only enlarges the page view.
        gbcon.weighty = 1;
        lblPage = new JLabel();
        scrollPane = new JScrollPane(lblPage);
        lblPage.setHorizontalAlignment(SwingConstants.CENTER);

        gridbag.setConstraints(scrollPane, gbcon);
        c.add(scrollPane);

        setSize(800, 700);

        if (this.parent != null) {
            // For this one parent class, found by comparing class-name text, the dialog is placed
            // relative to the main window rather than to the parent.
            if (parent.getClass().getName().equals("com.torberel.client.LightTablePanel$ToolBox")) {
                setLocation(SwingUtils.getLocationRelativeTo(this, ImageMain.mainImageMain));
            } else
                setLocation(SwingUtils.getLocationRelativeTo(this, this.parent));
        }
        setVisible(true);
    }

    public void setDocument(Pageable p) {
        document = p;
        curPage = 0;
        viewPage();
    }

    public void actionPerformed(ActionEvent e) {
        String cmd = e.getActionCommand();

        if (cmd.equals(strPrev)) {
            // viewPage disables Previous on the first page and Next on the last, which keeps
            // curPage within 0 to numPages - 1 as long as those buttons are the only way to step.
            curPage--;
            viewPage();
        } else if (cmd.equals(strNext)) {
            curPage++;
            viewPage();
        } else if (cmd.equals(strPrint)) {
            PrinterJob printJob = PrinterJob.getPrinterJob();

            printJob.setPageable(document);

            // A cancelled print dialog returns false and nothing is printed. A PrinterException is
            // only reported, and the cursor is still reset afterwards.
            if (printJob.printDialog()) {
                try {
                    setCursor(new Cursor(Cursor.WAIT_CURSOR));
                    printJob.print();
                } catch (PrinterException pe) {
                    System.err.println("Error printing: " + pe);
                }

                setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
            }
        } else if (cmd.equals("close")) {
            // This only hides the dialog, so a later showPreview can show it again.
            this.setVisible(false);
        }
    }

    private void viewPage() {
        setCursor(new Cursor(Cursor.WAIT_CURSOR));

        // Get the page
        Printable page = document.getPrintable(curPage);
        PageFormat format = document.getPageFormat(curPage);
        int numPages = document.getNumberOfPages();

        // Update the buttons
        if (curPage == 0)
            btPrev.setEnabled(false);
        else
            btPrev.setEnabled(true);

        // For a one-page document curPage is 0 and numPages - 1 is 0, so both Previous and Next
        // are disabled.
        if (curPage == numPages - 1)
            btNext.setEnabled(false);
        else
            btNext.setEnabled(true);

        // Get the sizes of the page
        double totW = format.getWidth();
        double totH = format.getHeight();
        double imgX = format.getImageableX();
        double imgY = format.getImageableY();
        double imgW = format.getImageableWidth();
        double imgH = format.getImageableHeight();

        // Create the image buffer for this page
        if (bi == null)
            bi = new BufferedImage((int) totW, (int) totH,
                    BufferedImage.TYPE_INT_RGB);
        // The buffer is reused across pages of equal size and replaced only when the page format's
        // size differs.
        if (bi.getWidth(null) != (int) totW ||
                bi.getHeight(null) != (int) totH) {
            bi.flush();
            bi = null;
            System.gc();

            bi = new BufferedImage((int) totW, (int) totH,
                    BufferedImage.TYPE_INT_RGB);
        }

        Graphics2D g2d = bi.createGraphics();

        // Set the page number
        lblPageNumber.setText(String.valueOf(curPage + 1) + "/" +
                String.valueOf(numPages));

        // Draw the page
        try {
            g2d.clearRect(0, 0, (int) totW, (int) totH);

            g2d.setColor(Color.white);
            g2d.fill(new Rectangle2D.Double(0, 0, totW, totH));

            // Pages of type Printable2D are sent through that type's print method. Any other page
            // goes through the plain Printable call with the same graphics, format and index.
            if (page instanceof Printable2D)
                ((Printable2D) page).print(g2d, format, curPage);
            else
                page.print(g2d, format, curPage);
            // Blank out the margins outside the imageable area
            g2d.dispose();
            // A fresh graphics context starts with the default transform and clip, so any changes
            // the page's print call made cannot shift the margin fills.
            g2d = bi.createGraphics();
            g2d.setColor(Color.white);
            // The left strip runs from 0 to imgX over the full height, and the top strip from 0 to
            // imgY over the full width.
            g2d.fill(new Rectangle2D.Double(0, 0, imgX, totH));
            g2d.fill(new Rectangle2D.Double(0, 0, totW, imgY));
            // The right and bottom strips run from the imageable edge to the page edge. Example: width 612,
            // imgX 72 and imgW 468 gives a strip from 540 of width 72, ending at 612.
            g2d.fill(new Rectangle2D.Double(imgX + imgW, 0, totW - imgX - imgW, totH));
            g2d.fill(new Rectangle2D.Double(0, imgY + imgH, totW, totH - imgY - imgH));

            g2d.setColor(Color.black);
            // The outline is inset by one pixel so that its right and bottom edges fall inside the
            // image.
            g2d.draw(new Rectangle2D.Double(0, 0, totW - 1, totH - 1));

            Stroke cur = g2d.getStroke();
            g2d.setStroke(dash);
            g2d.setStroke(cur);

            lblPage.setIcon(new ImageIcon(bi));
            lblPage.setText("");
        } catch (PrinterException e) {
            // Print the error we got
            lblPage.setIcon(null);
            // On a print error the page shows the exception text in place of the image.
            lblPage.setText(e.toString());
        } finally {
            // This disposes whichever context is current, the first one if printing threw or the
            // second after the margins were drawn.
            g2d.dispose();
            setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
        }
    }

}
