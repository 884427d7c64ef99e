/*
 * Lays out and prints an order summary: a cover page with per-size totals, then a block for each
 * ordered image holding a thumbnail, size/quantity/mask rows and ordered services. run() calls
 * init(), which may ask for a print size, sorts the images, derives fonts and margins, assigns
 * images to pages in pageImages and registers this object with the PrinterJob. startPrinting()
 * then shows the print dialog and an optional progress dialog while the job calls print() for each
 * page. Rows that overflow a page wait in leftovers and are drawn first on the next page, so pages
 * must print in order.
 */
package com.torberel.client;

import com.torberel.utils.CropSet;
import com.torberel.utils.ImageData;
import com.torberel.utils.ImageSize;
import com.torberel.utils.ImageUtils;
import com.torberel.utils.ProgressBarDialog;
import com.torberel.utils.SwingUtils;
import com.torberel.utils.SystemPreferences;
import com.torberel.utils.SystemUtils;
import com.torberel.utils.order.Service;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.awt.print.PrinterJob;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * As a Thread, run() does setup and printing on its own thread. The same instance is the Pageable
 * and the Printable for every page.
 */
public class PrintWorkorder extends Thread implements Pageable, Printable {
    
    /**
     * Print-size codes. init() stores the chosen dialog option index plus one, so Small (index 0)
     * gives 1.
     */
    public static final int SMALL = 1;
    public static final int MEDIUM = 2;
    public static final int LARGE = 3;
    
    /**
     * Ordered images, sorted in init(). An image's position in this list plus one is the number
     * printed before its name.
     */
    private ArrayList imageList = null;
    
    private Order iOrder = null;
    /**
     * Stays -1 until setupNumberOfPages() runs. Page index 0 is the cover and indexes 1 onward are
     * image pages.
     */
    private int totalNumPages = -1;

    private Font regularFont = null;
    private Font imageHeaderFont = null;
    
    private int regularFontHeight = -1;
    private int headerFontHeight = -1;
    /**
     * A quarter of regularFontHeight, added between text rows. For example, 25/4 gives 6 after
     * truncation.
     */
    private int textSpace = -1;
    
    /**
     * Layout coordinates are 150-DPI pixels. dpiScale = 150/72 ≈ 2.083 turns point sizes into
     * these pixels: 12 pt gives 25, 14 pt gives (int)29.17 = 29.
     */
    private static final double DPI = 150;
    private double dpiScale = 1;
    
    private PageFormat pageFormat;
    
    //to access image order info
    private ImageProject iProj = null;

    private PrinterJob printJob1 = PrinterJob.getPrinterJob();
    private Window parent = null;
    
    private ArrayList previousPagesText = null;

    private Hashtable orderTable = null;
    
    /**
     * Side length, in layout pixels, of the square area reserved for each thumbnail. It is set
     * from size in setupPrintArea().
     */
    private double maxImgBlock = 0;
    
    double topMargin = -1;
    double sideMargin = -1;
    double printableWidth = -1;
    double printableHeight = -1;
    
    private int blockWMarg = -1;
    /**
     * Starts at 37, but setupPrintArea() sets it to 22 before getImagePrintHeight() or any drawing
     * reads it.
     */
    private int blockHMarg = 37;

    double spacerHeight = -1;
    
    /**
     * Text rows that did not fit on the page just drawn; printPage() drains this list first on the
     * next page. The string "Ordered Services:" in it marks a bold heading.
     */
    private ArrayList leftovers = new ArrayList(); 
    
    /**
     * Counts calls to print(). Odd-numbered calls return PAGE_EXISTS without drawing, so a page is
     * drawn only on every second call. startPrinting() resets it to 1 for each job.
     */
    int numPrintCalls = 1;
    
    private boolean showProgBar = false;
    ProgressBarDialog.ThreadDialog progDialog = null;
    
    /**
     * Volatile because CancelPromptTask sets it on the event thread and print() reads it on the
     * printing thread.
     */
    private volatile boolean cancelPrinting = false;
    
    private boolean useThumbnails = true;
    /**
     * Offscreen page image, used only on Mac. A new one is made for each drawn page.
     */
    private BufferedImage bi = null;            

    /**
     * Defaults to LARGE. Mac keeps this default because init() does not ask there.
     */
    private int size = LARGE;
    
    /**
     * Only stores references. Layout work waits for init(), which run() calls on this thread.
     */
    public PrintWorkorder(Order iOrder, ImageProject iProj, Window parent) {

        this.iOrder = iOrder;
        this.iProj = iProj;
        this.parent = parent;
        
    }
    
    /**
     * Order matters here. dpiScale must be set before setFonts(), and setFonts() before
     * setupPrintArea(), because spacerHeight needs headerFontHeight. Both must run before
     * setupNumberOfPages(), whose heights use the fonts, margins and orderTable.
     */
    private void init() {

        
        if (!SystemPreferences.isMac) {

            String msg = "<html>What size font and thumbnail would you like <p>to use?";
            String[] options = new String[]{"Small", "Medium", "Large"};
            
            int choice = JOptionPane.showOptionDialog(parent, msg, "What Print Size?", JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, null, options, options[0]);
            // Choices 0, 1 and 2 map to SMALL, MEDIUM and LARGE. A closed dialog returns -1,
            // giving 0, which the else branches in setFonts() and setupPrintArea() treat like
            // LARGE.
            this.size = choice+1;
            
        }
        
        this.imageList = iOrder.getOrderedImagesList();
        // Sorting fixes both page assignment and the numbers shown, since printPage() numbers
        // images by their index in this list.
        Collections.sort(imageList);

        this.orderTable = iOrder.getOrderTable();

        dpiScale = DPI/72;
        setFonts();
        setupPrintArea();
        
        this.setupPageFormat();
        this.setupNumberOfPages();
        
        // From here the job asks this object for page count, formats and Printables.
        printJob1.setPageable(this);
        printJob1.setJobName("Order Summary");

    }
    
    /**
     * Maps a page key to the IDs of the images whose blocks start on that page. The key is
     * pageIndex + 1, so the first image page is 2.
     */
    private HashMap pageImages = new HashMap();
    
    /**
     * Works in 150-DPI pixels: 1275 - 2×75 = 1125 wide and 1650 - 2×112.5 = 1425 high. maxImgBlock
     * is 75, 112.5 or 150 (225 on Mac) for small, medium and large.
     */
    private void setupPrintArea() {

        this.topMargin = 112.5;
        this.sideMargin = 75;
        
        this.printableWidth = 1275 - (sideMargin*2);
        this.printableHeight = 1650 - (topMargin*2);


        if (size == SMALL) {
            this.maxImgBlock = 75;
        } else if (size == MEDIUM) {
            this.maxImgBlock = 112.5;
        } else {
            this.maxImgBlock = (SystemPreferences.isMac) ? 225 : 150;
        }
        
        this.blockWMarg = 22;
        this.blockHMarg = 22;
        
        // Gap added after each block when counting pages. For LARGE it is 22×2 + 29 + 1 = 74.
        this.spacerHeight = (blockHMarg*2) + headerFontHeight + 1;
        
    }
    
    private void setFonts() {

        if (size == SMALL) {
            regularFontHeight = (int)(8*dpiScale);
            headerFontHeight = (int)(10*dpiScale);
        } else if (size == MEDIUM) {
            regularFontHeight = (int)(10*dpiScale);
            headerFontHeight = (int)(12*dpiScale);
        } else {
            regularFontHeight = (int)(12*dpiScale);
            headerFontHeight = (int)(14*dpiScale);

        }
        
        imageHeaderFont = new Font("Arial",Font.PLAIN,headerFontHeight);
        regularFont = new Font("Arial",Font.PLAIN,regularFontHeight);
        textSpace = (int)((double)regularFontHeight/4);
        
    }

    /**
     * Replays the vertical layout to count pages and fill pageImages. It starts at 2 because the
     * cover is page 1. Each image is keyed to the current page before its height plus spacerHeight
     * is added. Overflow past printableHeight raises the count and carries the excess into the
     * next page, repeating for blocks taller than a page.
     */
    private void setupNumberOfPages() {

        int numPgs = 2;
        
        int curH = 0;
        
        Iterator itr = imageList.iterator();
        ImageData iData = null;
        while(itr.hasNext()) {

            iData = (ImageData)itr.next();
            int h = getImagePrintHeight(iData);

            h += (int)this.spacerHeight;
            
            // Starts a new page first when the image block and its header no longer fit. For
            // LARGE, 150 + 29 + curH > 1425 once curH exceeds 1246.
            if (maxImgBlock + headerFontHeight + curH > printableHeight) {
                numPgs++;
                curH = 0;
            }
            
            Integer pageKey = new Integer(numPgs);
            
            ArrayList list = (ArrayList)pageImages.get(pageKey);
            if (list == null) {
                list = new ArrayList();
                pageImages.put(pageKey, list);
            }
            
            list.add(iData.getID());
            
            // Example: curH 1300 and h 275 give 1575 > 1425, so the count rises and curH becomes
            // 150 on the next page. h is zeroed so the remainder is not added twice.
            while (curH + h > printableHeight) {
                numPgs++;
                int remHeight = (int)(curH + h - printableHeight);

                curH = remHeight;
                h = 0;
                
            }            
            
            curH = curH + h;
            
        }
    
        this.totalNumPages = numPgs;
        
    }
    
    /**
     * Estimates a block's height from text rows (each order plus one spare row, plus a services
     * heading and a row per service), compared against the thumbnail block, then adds header and
     * margin. An image missing from orderTable counts as 0. Example for LARGE with two orders and
     * no services: 3×25 + 3×6 + 5 = 98; the max with 150 is 150; adding 29 and 22 gives 201.
     */
    private int getImagePrintHeight(ImageData iData) {
        
        ImageOrder order = (ImageOrder)orderTable.get(iData);
        
        if (order == null) {
            return 0;
        }
        
        ArrayList orders = order.getOrders();
        
        int numPrintSizes = orders.size() + 1; //extra in the event some services are listed
        
        int maxStringH = numPrintSizes * regularFontHeight;
        maxStringH += numPrintSizes * textSpace;
        
        maxStringH += 5;
        
        String sers = iOrder.getLabImageService(iData.getID());
        
        if (sers != null) {
            // StringTokenizer treats each '-' in the delimiter string as a separator, so "a--b"
            // yields two tokens.
            StringTokenizer sToke = new StringTokenizer(sers, "--");
            int ct = sToke.countTokens() + 1; //add one for the 'Ordered Services' title
            maxStringH += (ct*regularFontHeight);
            maxStringH += (ct*textSpace);
        }
        
        int max = (int)Math.max(maxStringH, this.maxImgBlock);
        max += headerFontHeight;
        max += blockHMarg;
        
        return max;
        
    }

    public void setShowProgBar(boolean show) {
        this.showProgBar = show;
    }

    /**
     * Builds a fresh progress dialog for each print run, passing true except on Mac. parent must
     * be a JDialog or a JFrame, otherwise the cast throws. Closing is left to
     * CancelWindowListener, which asks before cancelling. The bar's maximum is the total page
     * count.
     */
    private void resetProgBar() {

        if (SystemPreferences.isMac) {
            if (parent instanceof JDialog) {
                this.progDialog = new ProgressBarDialog.ThreadDialog((JDialog)parent, 0, parent.getBounds(), false);
            } else {
                this.progDialog = new ProgressBarDialog.ThreadDialog((JFrame)parent, 0, parent.getBounds(), false);
            }
        } else {
            if (parent instanceof JDialog) {
                this.progDialog = new ProgressBarDialog.ThreadDialog((JDialog)parent, 0, parent.getBounds(), true);
            } else {
                this.progDialog = new ProgressBarDialog.ThreadDialog((JFrame)parent, 0, parent.getBounds(), true);
            }
        }
        this.progDialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
        this.progDialog.addWindowListener(new CancelWindowListener(this));
        
        this.progDialog.setMaximum(this.getNumberOfPages());
    }
    
    /**
     * Both the size prompt and the blocking print call happen on this thread, not the caller's.
     */
    public void run() {
        this.init();
        this.startPrinting(); 
    }
    
    /**
     * If the user dismisses the print dialog, only the progress dialog is disposed. Otherwise it
     * shows the progress dialog if requested and resets the call counter. It then blocks in
     * printJob1.print() while the job calls print(); afterwards it disposes the dialog and queues
     * a success or error message.
     */
    public void startPrinting() {

        if (printJob1.printDialog()) {
            try {
                
                if (showProgBar) {
                    this.resetProgBar();
                    cancelPrinting = false;
                    // progDialog is run on the event thread, and this thread sleeps briefly before
                    // setting its title.
                    SwingUtilities.invokeLater(progDialog);
                    Thread.sleep(15);
                    progDialog.setTitle("Please Wait...");
                }
                
                useThumbnails = false;
                numPrintCalls = 1;
                printJob1.print(); //calls this.print()
                this.cleanUp();
                // No success message after a cancel, because cancelPrinting() has already set the
                // flag and disposed the dialog.
                if (!cancelPrinting) {
                    SwingUtils.showMessageLater(parent, "Summary printed successfully!", "Success!", JOptionPane.INFORMATION_MESSAGE);
                }
                
            } catch (Exception e) {

                this.cleanUp();
                String msg = new StringBuffer("<html>There was an error printing your order summary. <p>")
                                         .append("Please restart the program to see if this fixes <p>problem. If the problem persists, plase notify <p>")
                                         .append("TorbeRel of the following error: <p><p>").append(e).toString();
                
                SwingUtils.showMessageLater(parent, msg, "Error Printing", JOptionPane.ERROR_MESSAGE);
                System.out.println(new StringBuffer(" printer exceptoion ").append(e).toString());
                e.printStackTrace();
            }
            useThumbnails = true;
        } else {
            this.cleanUp();
        }
        
    }
    
    /**
     * Called from CancelPromptTask on the event thread. Later print() calls see the flag and
     * return NO_SUCH_PAGE, which ends the job.
     */
    public void cancelPrinting() {
        this.cancelPrinting = true;
        this.cleanUp();
    }
    
    private void cleanUp() {
        
        if (progDialog != null) {
            this.progDialog.dispose();
        }
        
    }
    
    /**
     * Uses one 1275 × 1650 paper with the whole sheet as imageable area. On Mac the area starts
     * 450 units above the top edge. The local topMargin shadows the field.
     */
    private void setupPageFormat() {
        
        pageFormat = new PageFormat();
        Paper paper = new Paper();
        double paperWidth = 1275;
        double paperHeight = 1650;
        
        if (SystemPreferences.isMac) {
            
            double topMargin = 450;
            paper.setImageableArea(0, -topMargin, paperWidth, paperHeight);

        } else {

            paper.setImageableArea(0, 0, paperWidth, paperHeight);
            
            
        }
    
        pageFormat.setOrientation(PageFormat.PORTRAIT);
        pageFormat.setPaper(paper);

    }
    
    /**
     * Every page shares one format. Indexes outside 0 to totalNumPages - 1 throw.
     */
    public PageFormat getPageFormat(int pageIndex) throws IndexOutOfBoundsException {
        
        if (pageIndex < 0 || pageIndex >= totalNumPages) {
            throw new IndexOutOfBoundsException();
        }
        
        return pageFormat;
        
    }
        
        
    public int getNumberOfPages() {
        return totalNumPages;
    }

    
      /**
       * Returns this for every valid index, so print() decides what each page shows.
       */
      public Printable getPrintable(int pageIndex) throws IndexOutOfBoundsException {
      
        if (pageIndex < 0 || pageIndex >= totalNumPages) {
            throw new IndexOutOfBoundsException();
        }
        
        return this;
      
    }
      
      /**
       * After skipping odd-numbered calls, it draws the requested page. Index 0 is the cover; any
       * other index prints the images stored under pageIndex + 1 in pageImages. An index past the
       * count, or a cancelled job, returns NO_SUCH_PAGE.
       */
      public int print(Graphics graphics, PageFormat format, int pageIndex) { 

          if (numPrintCalls%2 != 0) {
              numPrintCalls++;
              return Printable.PAGE_EXISTS;
          } else {
              numPrintCalls++;
          }
          
          if (pageIndex < 0 || pageIndex >= totalNumPages || cancelPrinting) {
              return NO_SUCH_PAGE;
          } else {

              Graphics2D g = null;
              
              if (!SystemPreferences.isMac) {
                  g = (Graphics2D)graphics;
                  // 0.48 equals 72/150, which maps 150-DPI layout pixels onto the printer's
                  // 1/72-inch user space.
                  g.scale(48.0/100.0, 48.0/100.0);
              } else {


                  // On Mac the page is drawn into a white offscreen image the size of the
                  // printable area. The previous page's image is flushed first.
                  if (bi != null) {
                      bi.flush();
                      bi = null;
                      System.gc();
                  }
                  
                  bi = new BufferedImage((int)printableWidth, (int)printableHeight, BufferedImage.TYPE_INT_RGB);
                  g = bi.createGraphics();
                  g.setColor(Color.white);

                  g.fillRect(0, 0, (int)printableWidth, (int)printableHeight);
                  
              }
              
              
              if (pageIndex == 0) { //cover page
                  printCoverPage(g);
              } else {

                  ArrayList list = (ArrayList)pageImages.get(new Integer(pageIndex+1));
                  if (showProgBar) {
                      progDialog.setValue(pageIndex);
                  }
                  printPage(g, list, format);

              }

              // Copies the offscreen image to the printer at the side and top margins, using the
              // same 0.48 scale.
              if (SystemPreferences.isMac) {
                  

                  ((Graphics2D)graphics).scale(48.0/100.0, 48.0/100.0);
                  double sideMargin = 75;
                  double topMargin = 112.5;
                  graphics.drawImage(bi, (int)sideMargin, (int)topMargin, null);
                  
                  
              }
              
              return Printable.PAGE_EXISTS;
          }
          
    }
    
    /**
     * Draws a centered title, order and project names, today's date, then a "Totals" heading and
     * one row per size total. g.translate moves the origin down after each item while pgH tracks
     * the height used. Rows that would pass printableHeight go to leftovers for the next page.
     */
    private void printCoverPage(Graphics g) {
        
        if (!SystemPreferences.isMac) {
            g.translate((int)sideMargin, (int)topMargin);
        } else {
            g.translate(0, (int)topMargin);
        }
        
        g.setColor(Color.black); //reset font color
        int pgH = 0;
        
        FontMetrics fm;
        String text;
        
        int rowHeight = headerFontHeight + textSpace;
        int textIndent = (int)this.maxImgBlock + blockWMarg*2;
        
        // Title font is 18 pt in layout pixels: (int)(18 × 150/72) = 37.
        int titleHeight = (int)(18*dpiScale);
        g.setFont(new Font("Arial",Font.PLAIN,titleHeight));

        text = "Order Summary";
        fm = g.getFontMetrics();
        // Centers text by starting half its measured width left of the middle. y 0 is the baseline
        // at the current translated origin.
        g.drawString(text, (int)((printableWidth/2) - (fm.getStringBounds(text, g).getWidth()/2)), 0);
        
        int y = titleHeight * 2;
        g.translate(0, y);
        pgH += y;
                
        g.setFont(imageHeaderFont);
        fm = g.getFontMetrics();

        text = new StringBuffer("Order Name: ").append(iOrder.getName()).append("  Project Name: ").append(iProj.getProjectName()).toString();
        g.drawString(text, (int)((printableWidth/2) - (fm.getStringBounds(text, g).getWidth()/2)), 0);

        y = titleHeight;
        g.translate(0, y);
        pgH += y;
        
        
        g.setFont(regularFont);
        fm = g.getFontMetrics();
        Calendar cal = new GregorianCalendar();
        text = new StringBuffer(String.valueOf(SystemUtils.getMonthDescription(cal.get(Calendar.MONTH)+1))).append(" ").append(cal.get(Calendar.DAY_OF_MONTH))
                                .append(", ").append(cal.get(Calendar.YEAR)).toString();
        g.drawString(text, (int)((printableWidth/2) - (fm.getStringBounds(text, g).getWidth()/2)), 0);
        
        
        g.setFont(imageHeaderFont);
        fm = g.getFontMetrics();


        y = titleHeight*4;
        g.translate(0, y);
        pgH += y;

        
        text = "Totals";
        g.drawString(text, (int)((printableWidth/2) - (fm.getStringBounds(text, g).getWidth()/2)), 0);

        y = (int)((2*dpiScale));
        g.translate(0, y);
        pgH += y;

        g.drawLine((int)(printableWidth/4), 0, (int)(printableWidth-(printableWidth/4)), 0);
        
        y = headerFontHeight;
        g.translate(0, y);
        pgH += y;

        g.setFont(regularFont);
        fm = g.getFontMetrics();
        
        ArrayList sizes = getSizeTotals();
        
        int len = sizes.size();
        
        // Stops early when the next row would pass the printable height. Because rows come off
        // with remove(0), whatever stays in sizes is exactly the undrawn rows.
        for (int ct = 0; (ct < len) && (pgH+rowHeight < printableHeight); ct++) {
            
            text = (String)sizes.remove(0);
            g.drawString(text, (int)((printableWidth/2) - (fm.getStringBounds(text, g).getWidth()/2)), 0);
            
            g.translate(0, rowHeight);
            pgH += rowHeight;
            
        }
        
        this.leftovers.addAll(sizes);
        
    }
    
    /**
     *  returns size descriptions list
     */
    private ArrayList getSizeTotals() {
        
        // Lists sizes in the reverse of the lab's available-size order, keeping only sizes present
        // in the totals table. Each entry reads "description  -  total".
        Hashtable ht = iOrder.getSizeTotals(true);
        
        ArrayList lst = new ArrayList();
        
        ArrayList sizeList = new ArrayList(iProj.getLab().getAvailableSizeList());
        Collections.reverse(sizeList);
            
        Iterator itr = sizeList.iterator();
        
        while (itr.hasNext()) {
            
            ImageSize iSize = (ImageSize)itr.next();
            
            if (ht.containsKey(iSize)) {
                
                lst.add(new StringBuffer(String.valueOf(iSize.getDescription())).append("  -  ").append(ht.get(iSize)).toString());
                
            }
            
        }
        
        return lst;
        
    }
    
    /**
     * Draws one image page. Leftovers from the previous page come first, indented to the text
     * column. Each image block follows: numbered header, thumbnail, a bold Size/Qty./Mask row,
     * order rows and services. Rows that would pass printableHeight move to leftovers, and a
     * separator line is drawn only once all rows of the current block are placed.
     */
    private void printPage(Graphics g, ArrayList list, PageFormat format) {

        g.setFont(regularFont);
        g.setColor(Color.black);
        
        FontMetrics fm = g.getFontMetrics();

        int rowHeight = regularFontHeight + textSpace;

        if (!SystemPreferences.isMac) {
            g.translate((int)sideMargin, (int)topMargin);
        } else {
            g.translate(0, (int)topMargin);
        }
        
        int pgH = 0;
        
        int textIndent = (int)this.maxImgBlock + blockWMarg*2;
        
        Font regularBold = new Font(regularFont.getName(), Font.BOLD, regularFont.getSize());        
        
        // Column x-positions in points, scaled at draw time: 80 and 120 become 166 and 250 layout
        // pixels.
        double sizeSpace = 80;
        double qtySpace = 120;
        
        // see if there are any leftovers from last page
        if (leftovers.size() > 0) {
            
            g.translate(textIndent, 0);
            g.setFont(regularFont);
            int len = leftovers.size();
            for (int ct = 0; (ct < len) && (pgH < printableHeight); ct++) {
                
                String text = (String)leftovers.remove(0);
                // The marker queued when the services heading did not fit. It is redrawn bold with
                // the same 5-pixel gap used in the normal path.
                if ("Ordered Services:".equals(text)) {

                    g.translate(0, 5);
                    pgH += 5;
                    g.setFont(regularBold);
                    g.drawString("Ordered Services:", 0, 0);
                    g.setFont(regularFont);
                    
                } else {

                    StringTokenizer tok = new StringTokenizer(text, "^");
                    // Only lines with exactly three caret-separated tokens are laid out in the
                    // three columns.
                    if (tok.countTokens() == 3) {
                        g.drawString(tok.nextToken(), 0, 0);
                        g.drawString(tok.nextToken(), (int)(sizeSpace*dpiScale), 0);
                        g.drawString(tok.nextToken(), (int)(qtySpace*dpiScale), 0);
                    } else {
                        g.drawString(text, 0, 0);
                    }
                    
                }
              
                g.translate(0, rowHeight);

                pgH += rowHeight;
                
            }
            
            g.translate(-textIndent, 0);
            
            // The separator is drawn only when all carried rows fit, so a block split across pages
            // gets one closing line.
            if (leftovers.size() == 0) {
                g.translate(0, blockHMarg);
                pgH += blockHMarg;
                g.drawLine(0, 0, (int)printableWidth, 0);
                g.translate(0, blockHMarg + headerFontHeight);
                pgH += blockHMarg + headerFontHeight;
            }
            
        }

        // A page key absent from pageImages gives null. Such a page shows only carried rows.
        if (list == null) {
            return;
        }
        
        int pgCt = 0;
        ImageData iData = null;
        Iterator itr = list.iterator();
        
        while(itr.hasNext()) {
            //print image information here

            String name = (String)itr.next();
            iData = iProj.getImageData(name);
            
            if (showProgBar) {
                this.progDialog.setString(iData.getName());
            }
            
            g.setFont(imageHeaderFont);
            // The number is the image's 1-based position in the sorted imageList.
            String text = new StringBuffer(String.valueOf(imageList.indexOf(iData) + 1)).append(") ").append(iData.getName()).toString();
            g.drawString(text, 0, 0);
            
            g.translate(0, blockHMarg + headerFontHeight);
            pgH += (headerFontHeight + blockHMarg);
            
            BufferedImage bi = getImage(iData, maxImgBlock);
            
            int x = (int)(maxImgBlock/2 - bi.getWidth()/2);
            int y = (int)(maxImgBlock/2 - bi.getHeight()/2);
            
            // The thumbnail is centered horizontally in its block. Its top sits one regular-font
            // height above the current baseline, level with the Size row drawn next.
            g.drawImage(bi, x, -regularFontHeight, null);

            g.translate(textIndent, 0);
            
            g.setFont(regularBold);
            
            // print ordering information - sizes, qtys, etc
            
            int txtH = 0;
            g.drawString("Size", 0, 0);
            g.drawString("Qty.", (int)(sizeSpace*dpiScale), 0);
            g.drawString("Mask", (int)(qtySpace*dpiScale), 0);
            
            g.translate(0, rowHeight);
            txtH += rowHeight;
            
            g.setFont(regularFont);
            
            ArrayList sizes = getImagesOrderStrings(iData);

            int len = sizes.size();
            
            // Each row must hold three '^'-separated tokens, as getImagesOrderStrings() builds
            // them.
            for (int ct = 0; (ct < len) && (pgH+txtH+rowHeight < printableHeight); ct++) {
                
                StringTokenizer sTok = new StringTokenizer((String)sizes.remove(0), "^");
                
                g.drawString(sTok.nextToken(), 0, 0);
                g.drawString(sTok.nextToken(), (int)(sizeSpace*dpiScale), 0);
                g.drawString(sTok.nextToken(), (int)(qtySpace*dpiScale), 0);
                
                g.translate(0, rowHeight);
                
                txtH += rowHeight;
                
            }
            
            this.leftovers.addAll(sizes);
            
            // print image services if there are any
            
            ArrayList services = getImagesServices(name);
            
            len = services.size();
            
            if (len > 0) {
                
                g.setFont(regularBold);
                g.translate(0, 5);
                txtH += 5;
                
                // If the heading would not fit, its marker goes to leftovers ahead of the service
                // rows, so the next page draws the heading first.
                if (pgH+txtH+rowHeight > printableHeight) {
                    leftovers.add("Ordered Services:");
                } else {
                    g.drawString("Ordered Services:", 0, 0);
                    g.translate(0, rowHeight);

                    txtH += rowHeight;
                    
                }
                
                g.setFont(regularFont);
                
                
                for (int serviceCt = 0; (serviceCt < len) && (pgH+txtH+rowHeight < printableHeight); serviceCt++) {
                    g.drawString((String)services.remove(0), 0, 0);
                    g.translate(0, rowHeight);
                    txtH += rowHeight;
                }
                
                this.leftovers.addAll(services);
                
            }
            
            

            
            int transy = -1;
            
            // Moves down to the bottom of whichever is taller, thumbnail or text. For LARGE with
            // one order row, txtH is 62: 150 - 25 = 125 > 62, so transy = 150 - 62 - 25 = 63 and
            // pgH grows by 125.
            if (maxImgBlock-regularFontHeight > txtH) {
                transy = (int)maxImgBlock - txtH - regularFontHeight;
                pgH += (int)maxImgBlock-regularFontHeight;
            } else {
                transy = 0;
                pgH += txtH;
            }
            
            g.translate(-textIndent, transy);
            
            if (leftovers.size() == 0) {
                g.translate(0, blockHMarg);
                pgH += blockHMarg;
                g.drawLine(0, 0, (int)printableWidth, 0);
                g.translate(0, blockHMarg + headerFontHeight);
                pgH += blockHMarg + headerFontHeight;
            }

            pgCt++;
        }
      
    }
    
    /**
     * Builds one "size^qty^crop" row for each order entry. Entries are copied into parallel lists,
     * then walked in reversed lab-size order so rows group by size. The crop column is the crop
     * set's text plus its 1-based position among the image's crop sets. Crop-level and print-level
     * services are merged, with print-level entries winning on equal keys; those not initially
     * selected are appended.
     */
    private ArrayList getImagesOrderStrings(ImageData iData) {
        
        ImageOrder o = iOrder.getImageOrder(iData);
        
        ArrayList lst = new ArrayList();
        
        //using the image order, get sized data

        ArrayList sizes = new ArrayList(), qtys = new ArrayList(), crops = new ArrayList();
        ArrayList lstCrops = iData.getCropSets(iProj.getOrder());
        
        ImageOrder.Qty q;
        Iterator ii = o.getOrders().iterator();
        while (ii.hasNext()) {
            q = (ImageOrder.Qty)ii.next();
            sizes.add(q.iSize.getID());
            qtys.add(new Long(q.qty));
            crops.add(iData.getCropSet(new Long(q.cSet.getId())));
        }
        
        // go through the sizes and build the size description and qty
        // entries, appending the crop set and print level services to each
        
        ArrayList sizeList = new ArrayList(iProj.getLab().getAvailableSizeList());
        Collections.reverse(sizeList);
        Iterator itr1 = sizeList.iterator();
        while (itr1.hasNext()) {
            
            ImageSize iSize = (ImageSize)itr1.next();
            if (sizes.contains(iSize.getID())) {

                for (int ct = 0; ct < sizes.size(); ct++) {
                    
                    if (sizes.get(ct).equals(iSize.getID())) {
                     
                        CropSet cSet = (CropSet)crops.get(ct);
                        // Example: the third set in lstCrops gives "<crop text> 3". A set not in
                        // lstCrops gives 0.
                        String cs = new StringBuffer(String.valueOf(cSet.toString())).append(" ").append(String.valueOf(lstCrops.indexOf(cSet)+1)).toString();
                        String desc = (new StringBuffer(String.valueOf(iSize.getDescription()))).append("^").append(qtys.get(ct)).append("^").append(cs).toString();
                        //now add cropset services and print level services
                        
                        String cropSers = iOrder.getLabImageService(new StringBuffer(String.valueOf(iData.getID())).append(cSet.getId()).toString());
                        // The crop-level service key is the image ID followed directly by the crop
                        // set ID.
                        String printSers = iOrder.getPrintLevelServices(iData.getID(), String.valueOf(cSet.getId()), iSize.getID());
                        
                        Map sMap = new HashMap();
                        
                        if ((cropSers != null) && !"".equals(cropSers)) {
                            sMap.putAll(iOrder.parseLabImageServices(cropSers, iProj.getLab()));
                        }
                        if ((printSers != null) && !"".equals(printSers)) {
                            sMap.putAll(iOrder.parseLabOrderServices(printSers, iProj.getLab()));
                        }
                        
                        // HashMap order is unspecified, so appended service names have no fixed
                        // order.
                        if (sMap.size() > 0) {
                            
                            Iterator itr2 = sMap.values().iterator();
                            while (itr2.hasNext()) {
                                Service serv = (Service)itr2.next();
                                if ((serv != null) && ! serv.isInitiallySelected()) {
                                    desc = new StringBuffer(desc).append(", ").append(serv.getDescription()).toString();
                                }
                            }
                            
                        }
    
                        lst.add(desc);          
                        
                    }
                    
                }
                
            }

        }
        
        return lst;
        
    }
    
    /**
     * Turns the image-level service string, IDs separated by '-' characters, into descriptions
     * through the lab. A null string yields an empty list.
     */
    private ArrayList getImagesServices(String name) {
        
        ArrayList list = new ArrayList();  
        
        //services formated like this  #--#--#
        String sers = iOrder.getLabImageService(name);

        if (sers != null) {
            StringTokenizer tok = new StringTokenizer(sers, "--");
            while(tok.hasMoreTokens()) {
                list.add(iProj.getLab().getLabImageService(tok.nextToken()).getDescription());
            }
            return list;
        } else {
            return list;
        }
        
    }
    
    /**
     * Scales the low-res image so its longer side matches blockSize. For example, 300 × 200 has
     * ratio 1.5, so for a 150 block it passes the factor 150/300 = 0.5.
     */
    private BufferedImage getImage(ImageData iData, double blockSize) {

        BufferedImage bi = iData.getLowResImage();

        double imageAR = (double)bi.getWidth() / (double)bi.getHeight();
        
        if (imageAR < 1) {
            bi = ImageUtils.scaleImageHQ(bi, blockSize / bi.getHeight());
        } else {
            bi = ImageUtils.scaleImageHQ(bi, blockSize / bi.getWidth());
        }

        return bi;
        
    }
    


}
