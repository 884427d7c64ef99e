/*
 * Prints the images of a group as a grid of named thumbnails, four per row and sixteen per page,
 * laid out in units of 85 per inch. The object is its own Pageable and Printable. The constructor
 * counts pages and hands itself to a PrinterJob. startPrinting, called directly or through the
 * thread's run, shows the print dialog and drives the job. The job then calls print for each page,
 * which takes that page's slice of image IDs and lets printImages place each cell. The progress
 * dialog, the cancel flag and the set of processed pages are shared between the printing thread
 * and Swing callbacks.
 */
package com.torberel.utils;

import com.torberel.client.ImageProject;
import com.torberel.client.group.ImageGroup;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.awt.print.PrinterJob;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

public class PrintThumbnails extends Thread implements Pageable, Printable  {
	private ArrayList imageList = null;
	private ImageGroup group = null;
	private int imagePerRow = 4;
	private int colsPerPage = 4;
	private int totalNumPages = -1;
	private int imagesPerPage = 16;
	private Font regularFont = null;
	/**
	 * Layout unit: every page coordinate here is in 85ths of an inch, so a letter page is 722.5 by
	 * 935 units, and graphics are scaled by 72/85 to reach printer points.
	 */
	private static final double DPI = 85d;
	private double dpiScale = 1d;
	private PageFormat pageFormat;
	private ImageProject iProj = null;
	private PrinterJob printJob1 = PrinterJob.getPrinterJob();
	private Window parent = null;
	private boolean showProgBar = false;
	ProgressBarDialog.ThreadDialog progDialog = null;
	
	private boolean updateProgBar = false;
	/**
	 * Set on the Swing thread by the cancel confirmation and read by print on the printing thread,
	 * hence volatile; once true, every later print call reports NO_SUCH_PAGE.
	 */
	private volatile boolean cancelPrinting = false;
	/**
	 * Cleared while a job runs so getImage draws low-resolution images instead of thumbnails;
	 * startPrinting sets it back afterwards.
	 */
	private boolean useThumbnails = true;
	
	/**
	 * Page indexes already seen by print; the printer job can call print more than once for the
	 * same page, and only the first call drives per-image progress.
	 */
	private ArrayList processedPages = new ArrayList();
	/**
	 * Offscreen page buffer used on Mac; the previous page's buffer is flushed before a new one is
	 * made.
	 */
	private BufferedImage bi = null;
	
	public PrintThumbnails(ImageGroup group, ImageProject iProj, Window parent) {
		this.group = group;
		this.iProj = iProj;
		this.parent = parent;
		init();
	}
	
	private void init() {
		this.imageList = this.group.getImageList();
		// 85/72 is about 1.18; it only enlarges the font, giving (int)(12 * 1.18) = 14, so text
		// keeps roughly 12 points after the 72/85 scale-down.
		this.dpiScale = DPI/72;
		setFonts();
		setupPageFormat();
		// Rounds up so a partial last page counts: 17 images give ceil(17/16) = 2 pages, and an
		// empty group gives 0.
		totalNumPages = (int) Math.ceil(imageList.size()/(double) imagesPerPage);
		// Must come after totalNumPages is set, since the job asks this Pageable for its page
		// count and formats.
		printJob1.setPageable(this);	
		printJob1.setJobName("Thumbnails");
	}
	
	public void setShowProgBar(boolean show) {
		this.showProgBar = show;
	}
	
	private void resetProgBar() {

		if (parent instanceof JDialog) {
			progDialog = new ProgressBarDialog.ThreadDialog((JDialog) parent, 0, parent.getBounds(), true);
		} else {
			progDialog = new ProgressBarDialog.ThreadDialog((JFrame) parent, 0, parent.getBounds(), true);
		}
		progDialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
		progDialog.addWindowListener(new WindowAdapter() {
			
			public void windowClosing(WindowEvent e) {
				try {
					// Drops the print thread to minimum priority while the question is pending;
					// answering No sets it to maximum priority.
					PrintThumbnails.this.setPriority(Thread.MIN_PRIORITY);
					SwingUtilities.invokeLater(new Runnable() {
						
						public void run() {
							String strMessage = "<html><b>Do you want to cancel printing?";
							String[] strOptions = {"Yes","No"};
							int n = JOptionPane.showOptionDialog(progDialog, strMessage, "Cancel Printing", JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE, null, strOptions, strOptions[1]);
							
							// Index 0 is the Yes button; closing the option dialog returns -1 and
							// is treated like No.
							if (n == 0) {
								cancelPrinting();
							} else {
								PrintThumbnails.this.setPriority(Thread.MAX_PRIORITY);
							}
						}
					});
				} catch (Exception er) {
					System.err.println("COULD NOT WAIT "+er);
				}
			}
		});
		progDialog.setStringPainted(true);
		
	}
	
	public void run() {
		 startPrinting();

	}

	public void startPrinting() {
		// printDialog returns false when the user dismisses it; then nothing prints and only
		// cleanUp runs.
		if (printJob1.printDialog()) {
				try {
					if (showProgBar) {
						
						resetProgBar();
						// ThreadDialog.run only calls setVisible, so queuing it shows the dialog
						// on the Swing thread while this thread goes on to print; a modal show
						// blocks there, not here.
						SwingUtilities.invokeLater(progDialog);
						progDialog.setTitle("Please Wait...");
					}
					
					useThumbnails = false;
		
					// Blocks this thread until the job finishes, calling getNumberOfPages,
					// getPageFormat, getPrintable and print for each page.
					printJob1.print();
				
				
		
					// No success message after a cancel: cancel makes print report NO_SUCH_PAGE,
					// so the job ends without an exception.
					if (!cancelPrinting) SwingUtils.showMessageLater(parent,"Thumbnails printed successfully!","Success!",JOptionPane.INFORMATION_MESSAGE);
				} catch (Exception e) {
					String msg = "<html>There was an error printing your thumbnail images. <p>"+
							"Please restart the program to see if this fixes <p>"+
							"problem. If the problem persists, plase notify <p>"+
							"TorbeRel of the following error: <p><p>"+e;					

					SwingUtils.showMessageLater(parent,msg,"Error Printing", JOptionPane.ERROR_MESSAGE);
					System.out.println(" printer exceptoion "+e);	
					e.printStackTrace();
				}
			useThumbnails = true;
		}
		cleanUp();
	}
	
	public void cancelPrinting() {
		// Disposes the progress dialog first; the flag then stops any further page from being
		// drawn.
		cleanUp();
		cancelPrinting = true;
	}
	
	private void cleanUp() {
		if (showProgBar && progDialog != null) progDialog.dispose();
	}
	
	private void setFonts() {
		regularFont = new Font("Arial",Font.PLAIN,(int) (12 * dpiScale));
	}
	
	// 8.5, 11
	private void setupPageFormat() {
		pageFormat = new PageFormat();
		Paper p = new Paper();
		
		double dbW = 8.5 * DPI;
		double dbH = 11 * DPI;
		
		
		// On Mac the imageable area starts 0.6 inch (51 units) above the paper's top edge;
		// elsewhere it covers the whole 722.5 by 935 area.
		if (SystemPreferences.isMac) {
			double topMargin = .6 * DPI;
			p.setImageableArea(0,-topMargin,dbW,dbH);
		} else {
			p.setImageableArea(0,0,dbW,dbH);
		}
		pageFormat.setOrientation(PageFormat.PORTRAIT);
		pageFormat.setPaper(p);
	}
	
	public PageFormat getPageFormat(int pageIndex) throws IndexOutOfBoundsException {
		// Every page shares one format; indexes outside 0 to totalNumPages - 1 are rejected, as
		// the Pageable contract expects.
		if (pageIndex >= 0 && pageIndex < totalNumPages) {
			return this.pageFormat;
		} else {
			throw new IndexOutOfBoundsException();
		}
	}

	public int getNumberOfPages() {
		return totalNumPages;
	}
	
	public Printable getPrintable(int pageIndex) throws IndexOutOfBoundsException {
		if (pageIndex >= 0 && pageIndex < totalNumPages) {
			return this;
		} else {
			throw new IndexOutOfBoundsException();
		}
	}
	public int print(Graphics graphics, PageFormat format, int pageIndex) {
		if (pageIndex >= 0 && pageIndex < totalNumPages && !cancelPrinting) {
			// Area inside the margins: 722.5 - 2 * 42.5 = 637.5 wide and 935 - 2 * 63.75 = 807.5
			// high.
			double topMargin = .75 * DPI;
			double sideMargin = .5 * DPI;
			
			double dbW = 8.5 * DPI - (sideMargin * 2);
			double dbH = 11 * DPI - (topMargin * 2);
			ArrayList list = null;
			// Page n covers list indexes n*16 to n*16+15; on the last page, end is clipped to the
			// list size, so page 1 of 17 images takes only index 16.
			int end = (pageIndex + 1)  * imagesPerPage;
			int beg = end - imagesPerPage;
			
			if (end < imageList.size()) {
				list = new ArrayList(imageList.subList(beg, end));				
			} else {
				list = new ArrayList(imageList.subList(beg, imageList.size()));
			}
			// The first call for a page sets its title and sets the bar's maximum to that page's
			// image count; repeat calls label the bar Spooling and turn off per-image updates.
			if ((!processedPages.contains(new Integer(pageIndex))) && showProgBar) {
				progDialog.setTitle("Printing Page "+String.valueOf(pageIndex+1)+" of "+totalNumPages);
				processedPages.add(new Integer(pageIndex));
				progDialog.setMaximum(list.size());
				updateProgBar = true;
			} else if (showProgBar) {
				progDialog.setString("Spooling...");
				updateProgBar = false;
			}
			Graphics2D g = null;
			
			if (!SystemPreferences.isMac) {
				
				g = (Graphics2D) graphics;
				// Scales the 85-unit layout down to the 72-unit printer space and draws straight
				// onto the printer graphics.
				g.scale(72d/DPI,72d/DPI);
				
				
			} else {
				if (bi != null) {
					bi.flush();
					bi = null;
					System.gc();
				}
				// On Mac the page is drawn into a white RGB image the size of the area inside the
				// margins, 637 by 807 pixels, and then copied to the printer.
				bi = new BufferedImage((int) dbW, (int) dbH,BufferedImage.TYPE_INT_RGB);
				
				g = bi.createGraphics();
				g.setColor(Color.white);
				g.fillRect(0,0,(int) dbW,(int) dbH);
			}
			printImages(g,list, format);
			
			if (SystemPreferences.isMac) {
				((Graphics2D) graphics).scale(72d/DPI,72d/DPI);
				// The buffer already excludes the margins, so it is placed at the side margin;
				// printImages skips its own margin translate on Mac.
				graphics.drawImage(bi,(int) sideMargin, 0, null);
			}
			
			return PAGE_EXISTS;
		} else {
			return NO_SUCH_PAGE;
		}
	}

	private void printImages(Graphics g, ArrayList list, PageFormat format) {
		double topMargin = .75 * 85;
		double sideMargin = .5 * 85;
		
		double dbW = 8.5 * 85 - (sideMargin * 2);
		double dbH = 11 * 85 - (topMargin * 2);
		int blockWMarg = 12;
		int blockHMarg = 21;		
		// Four cells and three 12-unit gaps fill the width: (637.5 - 36) / 4 = 150.375 units per
		// square cell.
		double imgBlock = (dbW - (blockWMarg * 3))/imagePerRow;
		g.setFont(regularFont);
		g.setColor(Color.black);
		FontMetrics fm = g.getFontMetrics();
		
		// A row is the cell, plus room below it for the name, plus 10 points expressed in 85ths
		// (about 11.8).
		double rowHeight = imgBlock + fm.getMaxDecent() + (10 * DPI / 72);
		
		if (!SystemPreferences.isMac) {
			// Moves the origin to the corner inside the margins; from here each cell is drawn at
			// the current origin and the loop shifts it.
			g.translate((int) sideMargin,(int) topMargin);
		}
		
		int ct = 0;
		for (Iterator itr = list.iterator(); itr.hasNext(); ) {
			String imageID = (String) itr.next();
			ImageData iData = iProj.getImageData(imageID);
			if (updateProgBar) {
				progDialog.setString(iData.getName());
				progDialog.setValue(ct+1);
			}
			BufferedImage bi = getImage(iData,imgBlock);
			
			// Centers the scaled image within the square cell.
			int x = (int) ((imgBlock/2d) - (bi.getWidth()/2));
			int y = (int) ((imgBlock/2d) - (bi.getHeight()/2));
			g.drawImage(bi, x, y, null);

			String name = iData.getName();
			// The name is centered under the cell, with its baseline near the bottom of rowHeight.
			g.drawString(name, (int) ((imgBlock/2) - (fm.stringWidth(name)/2)), (int) (rowHeight - fm.getMaxDescent() + 1));
			
			// after every 4 images, go back to the row start and move down a row
			if (((ct + 1)%4) == 0) {
				// Translations accumulate, so this undoes the row's forward steps and moves down
				// by the row height plus 42 units of vertical gap.
				int transX = (int) ((imagePerRow - 1)*imgBlock + (blockWMarg * 3));
				int transY = (int) (rowHeight + (blockHMarg * 2));
				
				g.translate(-transX,transY);
			} else {
				// Advances one cell plus the 12-unit gap to the next column.
				int transX = (int) (imgBlock + blockWMarg);
				g.translate(transX,0);
			}
			ct++;
		}
	}
	
	private BufferedImage getImage(ImageData iData, double dbW) {
		BufferedImage bi = null;
		
		bi = useThumbnails ? iData.getThumbImage() : iData.getLowResImage();
		double imageAR = (double) bi.getWidth()/ (double) bi.getHeight();
		
		// Scales by the longer side so the image fits the cell: a 200x300 portrait is passed the
		// factor 150.375/300, about 0.5.
		if (imageAR < 1) {			
			bi = ImageUtils.scaleImageHQ(bi, dbW/bi.getHeight());
		} else {
			bi = ImageUtils.scaleImageHQ(bi, dbW/bi.getWidth());
		}

		return bi;
	}
}
