package com.torberel.client.album;

import com.torberel.utils.ImageData;
import com.torberel.utils.Printable2D;
import com.torberel.utils.SwingUtils;
import com.torberel.utils.SystemPreferences;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Window;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.awt.print.PrinterJob;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.JOptionPane;

/**
 * Prints an album as pages of scaled mats. A structure printout adds mat IDs and outlined,
 * numbered images, followed by a numbered image list. All layout is in pixels at DPI.
 */
public class AlbumStructureExport extends Thread implements Pageable, Printable2D {

  //The main component containing everything
  private BuildAlbum buildAlbum1 = null;
  private boolean bPrintEmptyPages = false;

  //map containing all the mats that can be printed
  private Map mapAllMats = null;
  //The height of the mats in the printout
  private int intPrintSize = 200;
  //Mats are printed with a white background
	private boolean bWhiteAlbumBackground = false;
	//The album structure is printed instead of the mat images
  private boolean bStructure = false;
  
  private boolean bShowImageName = true;
 
  //The list of mats that can be printed
  private ArrayList lstPrintMats = new ArrayList();
  private int intMatPageCount; //number of pages that will print the mats
  private int intImageListPageCount; //number of pages needed to print image name list
  private int intNumPrintMats; //Number of mats to print
  private int intMatsPerPage; //num mats on a page
  private int intMatsPerRow; //mats in each row

  private int intImageNamesPerPage; //number of image names per printed page
  /** lstPages holds, for each printed page, the list of mats on that page. */
  private ArrayList lstPages = new ArrayList();

  //lstImageData is a list of image names in order from top to bottom, that is,
  //the first image in the list corresponds to the first image on the first
  //page that will print the mats
  private ArrayList lstImageData = new ArrayList();
  private int[] aiImageNum; //aiImageNum[i] is the number of the last image on page i
  private BufferedImage bi = null;
  //Headding font
  private Font headerFont = null;
  //Print font
  private Font regularFont = null;
  //Height of print font
  private int intRegularFontHeight;
  
  //DPI for printing
  private double DPI = 150.0;
  
  //Public to external to set sizes
  public static final int SMALL = 110;
  public static final int MEDIUM = 200;
  public static final int LARGE = 300;
  
  public double dpiScale = 1;
  
private void setFonts(){
	headerFont = new Font("Monotype Corsiva", Font.BOLD, (int)(24*dpiScale));
    regularFont = new Font("Arial",Font.PLAIN, (int)(14*dpiScale));
  	if(SystemPreferences.isMac) {
  		headerFont = new Font("Apple Chancery", Font.BOLD, (int)(24*dpiScale));
  	}
  }
  
  double topMargin = -1;
  double sideMargin = -1;
  double printableWidth = -1;
  double printableHeight = -1;
  
  private PrinterJob printJob1 = PrinterJob.getPrinterJob();
  
  private PageFormat pageFormat;
  
	private Window parent = null;
	int intPassedPrintSize = -1;
  
  /**
   * Ctor
   * @param buildAlbum_ The enclosing class. Contains the meta-data for the album
   * @param intPrintSize_ Size of the mats in the printed album. Can be SMALL,
   * MEDIUM or LARGE
   */
  public AlbumStructureExport(BuildAlbum buildAlbum_, int intPrintSize_,
	  boolean bWhite_, boolean bStructure,
	  boolean bImageNames, int dpi, Window parent_)
  {
	bShowImageName = bImageNames;
    buildAlbum1 = buildAlbum_;
    intPrintSize = intPrintSize_;
    intPassedPrintSize = intPrintSize;
    bWhiteAlbumBackground = bWhite_;
    this.bStructure = bStructure;
    DPI = dpi;
    parent = parent_;
    // Converts point sizes to pixels at DPI; at 72 DPI everything stays at scale 1.
    dpiScale = DPI / 72;
    // Compound assignment truncates: MEDIUM at 150 DPI gives 200*150/72 = 416.67, stored as 416.
    // From here on intPrintSize no longer equals SMALL, MEDIUM or LARGE, so size checks use
    // intPassedPrintSize.
    intPrintSize *= dpiScale;
    setFonts();

    //Builds the list of mats to print
    buildMatList();

    setupPageFormat();
    intRegularFontHeight = regularFont.getSize();
    //number of lists of image data fit on a page
    int fudge = intPassedPrintSize == LARGE ? 13 : 10;
    // Needs setFonts and setupPageFormat to have run first. At 150 DPI the font is 29 pixels.
    // Portrait gives 1650 / 29 - 10 = 46 names per page; LARGE is landscape, so 1275 / 29 - 13 =
    // 30.
    intImageNamesPerPage = (int)pageFormat.getImageableHeight() / intRegularFontHeight -fudge;

    //Mats per row and per page depend on the print size
    intMatsPerRow = 2;
    intMatsPerPage = 2;
    // SMALL prints 4 mats per row and 20 per page (five rows), MEDIUM 2 per row and 6 per page,
    // and LARGE 2 and 2.
    if(intPassedPrintSize == SMALL) {
    	intMatsPerRow = 4;
    	intMatsPerPage = 20;
    }
    else if(intPassedPrintSize == MEDIUM) {
    	intMatsPerPage = 6;
    }
    //The number of mats printed in the album
    intNumPrintMats = lstPrintMats.size();

    //The number of pages of actual mat images
    intMatPageCount = (int)Math.ceil((double)intNumPrintMats / (double)intMatsPerPage);

    int intImageNum = 0;
    int indexOfFirstMat = 0,  indexOfLastMat = intMatsPerPage;

    aiImageNum = new int[intMatPageCount];

    //Split the mats into printed pages
    for(int i = 0;i < intMatPageCount;i++){
      //If there aren't that many mats left for a full page, change the last index of
      //the mat list
      indexOfLastMat = intNumPrintMats < indexOfLastMat ? intNumPrintMats : indexOfLastMat;

      // This is a view onto lstPrintMats, not a copy; the clamp above keeps the last page's end at
      // intNumPrintMats.
      List lstPageMats = lstPrintMats.subList(indexOfFirstMat, indexOfLastMat);
      //Count the images on the page and collect their names in order
      Iterator iter = lstPageMats.iterator();
      while(iter.hasNext()){
        AlbumMat mat = (AlbumMat)iter.next();
        if(mat instanceof AlbumMatPage && mat.getMapLayout() != null){
          Iterator iter2 = mat.getMapLayout().keySet().iterator();
          while(iter2.hasNext()){
            Object key = iter2.next();
            // Names are added page by page in the order getMapLayout() iterates, the order
            // paintMatStructure numbers the shapes in.
            if(( (AlbumMatPage)mat).getImageData().containsKey(key)){
              lstImageData.add( ( (ImageData)( (AlbumMatPage)mat).getImageData().get(key)).getName());
              intImageNum++;
            }
          }
        }
      }
      //The number of the last image on the page
      aiImageNum[i] = intImageNum;
      //Each list is printed on a page
      lstPages.add(lstPageMats);
      //These next values are used as the mat list is subList'd
      indexOfFirstMat = indexOfLastMat;
      indexOfLastMat += intMatsPerPage;
    }
    // getNonEmptyPages always keeps the first two mats, so there is at least one mat page here.
    // For example, 120 images at 46 names per page gives 3 list pages.
    intImageListPageCount = (int)Math.ceil((double)getTotalNumberOfImages()
                                           / (double)intImageNamesPerPage);
    
    // The job takes its page count, formats and printables from this object.
    printJob1.setPageable(this);
    printJob1.setJobName("Album");
  }
  
  /**
   * Runs the dialog and the print job on this thread, not the caller's.
   */
  public void run() {
	  startPrinting();
  }

  /**
   * Launches the printing dialog
   */
  public void startPrinting()
  {
    // Nothing prints if the dialog is cancelled.
    if (printJob1.printDialog()) {
    	try {
    		buildAlbum1.imageMain1.setCursor(new Cursor(Cursor.WAIT_CURSOR));
    		if(parent != null) {
    			parent.setCursor(new Cursor(Cursor.WAIT_CURSOR));
    		}
    		printJob1.print();
      
    	} catch (Exception e) {
    		String msg = "<html>There was an error printing your album. "
    			+"<p>Please restart the program to see if this fixes the "
    			+"<p>problem. If the problem persists, plase notify "
    			+"<p>PhotoBound of the following error: "
    			+"<p><p>"+e;
    		SwingUtils.showMessageLater(buildAlbum1, msg, "Error Printing", JOptionPane.ERROR_MESSAGE);
    		System.out.println(" printer exception "+e);
    		e.printStackTrace();
    	}catch (OutOfMemoryError oome) {
    		String msg = "<html>Printing the album was not successful becasuse there was insufficeint memory.<br>" +
    				"To solve the issue, please do the following:<br>" +
    				"Restart your computer.<br>" +
    				"Avoid running other programs while running PB Digital Studion<br>" +
    				"See the knowledgebase solutions at http://www.photobound.example/website/support/esupport/index.php<br>";
    		SwingUtils.showMessageLater(buildAlbum1, msg, "Error Printing", JOptionPane.ERROR_MESSAGE);
    		System.err.println(oome);
    		oome.printStackTrace();
    		for(int x = 0; x < 10; x ++) {
    			System.gc();
    		}
    	}
    	System.gc();
    	buildAlbum1.imageMain1.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
    	if(parent != null) {
    		parent.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
    	}
    }
  }
  
  private void setupPageFormat() {
	pageFormat = new PageFormat();
    Paper p = new Paper();
    
	// All sizes are pixels at DPI. At 150 DPI a letter sheet is 1275 by 1650 with 75-pixel
	// margins, leaving 1125 by 1500 in portrait.
	topMargin = DPI*0.5;
    sideMargin = DPI*0.5;

	// LARGE prints landscape, so the printable width and height swap.
	if(intPassedPrintSize == LARGE) {
	    printableHeight = 8.5*DPI - (topMargin*2);
	    printableWidth = 11*DPI - (2*sideMargin);
	}else{
		printableWidth = 8.5*DPI - (topMargin*2); 
	    printableHeight = 11*DPI - (2*sideMargin);
	}
	
    if(intPassedPrintSize == LARGE) {
    	// Mac specific values
    	double valX = SystemPreferences.isMac?-350:0;
    	double valY = SystemPreferences.isMac?-400:0;
    	// At 72 DPI the offsets are dropped.
    	if(DPI == 72) {valX = valY = 0;}
    	p.setImageableArea(valX,valY,8.5*DPI,11*DPI);
	    pageFormat.setOrientation(PageFormat.LANDSCAPE);
	}
    else {
    	// Mac specific value
    	p.setImageableArea(0,SystemPreferences.isMac?-(3*DPI):0,8.5*DPI,11*DPI);
	    pageFormat.setOrientation(PageFormat.PORTRAIT);
	}
    pageFormat.setPaper(p);
}


  /**
   * The page format to be printed.  Needed for the Pageable interface
   * @param pageIndex int
   * @throws IndexOutOfBoundsException
   * @return PageFormat
   */
  public PageFormat getPageFormat(int pageIndex)throws IndexOutOfBoundsException
  {
    // The same format serves every page.
    if (pageIndex < 0 || pageIndex >= getNumberOfPages()) {
      throw new IndexOutOfBoundsException();
    }
    return pageFormat;
  }

  /**
   * Specifies if empty pages will be printed
   * @param b True if pages will be printed
   */
  public void setPrintEmptyPages(boolean b)
  {
    bPrintEmptyPages = b;
  }

  /**
   * Sets the size of the mats that will be printed in the album
   * @param size int  The width of the mat on the printout in pixels
   */
  public void setPrintSize(int size)
  {
    // Takes pixels at the print DPI, whereas the constructor scales its size. Only
    // generateLargeMats reads it; mats per page were fixed in the constructor.
    intPrintSize = size;
  }
  
  /**
   * Specifies if mats will have a white background in the printed album
   * @param b_ True if white background is desired
   */
  public void paintWhiteBackground(boolean b_)
  {
    // Read at the next paint, where it picks the cover text colour and outline versus fill.
    bWhiteAlbumBackground = b_;
  }

  /**
   * Creates a new list, so modifying lstPrintMats doesn't change
   * the main album.
   */
  private void buildMatList()
  {
    lstPrintMats = new ArrayList(buildAlbum1.getMatList());

    //Removes empty pages from the end of the album
    lstPrintMats = getNonEmptyPages(lstPrintMats);
  }

  /**
   * The total number of images on the printed mats
   */
  private int getTotalNumberOfImages()
  {
    // aiImageNum is cumulative, so its last entry is the total over all mat pages.
    return aiImageNum[aiImageNum.length - 1];
  }

  private static int getNumberOfImages(List lstMats)
  {
    int intNumImages = 0;
    int ct = 0;
    
    Iterator itr = lstMats.iterator();
    while(itr.hasNext()){
      AlbumMat mat = (AlbumMat)itr.next();
      if(mat instanceof AlbumMatPage ){
        intNumImages += ( (AlbumMatPage)mat).mapMatImageData.size();
      }
      ct++;
    }
    return intNumImages;
  }

  /**
   * Generates the mats at the proper print size
   * @param origMats List Mats of screen size that will be used to build the printed mats
   */
  private ArrayList generateLargeMats(List origMats){

	// The print size is the longer side of the mat, keeping the album's aspect ratio
	Dimension dimCloneSize = null;
    Dimension dimPageSize = buildAlbum1.getAlbumDimension();
    // The longer side gets intPrintSize. For example, a 1200 by 800 album at 416 gives 416 by 277;
    // square and taller albums put intPrintSize on the height.
    if(dimPageSize.getWidth() / dimPageSize.getHeight() > 1){
    	dimCloneSize = new Dimension(intPrintSize, (int)(intPrintSize*(dimPageSize.getHeight()/dimPageSize.getWidth())));
    } else {
    	dimCloneSize =  new Dimension((int)(intPrintSize*(dimPageSize.getWidth()/dimPageSize.getHeight())), intPrintSize);
    }

   ArrayList bigMats = new ArrayList();

   Iterator itr = origMats.iterator();
   while(itr.hasNext()) {
     AlbumMat mat = (AlbumMat)itr.next();
     if(mat instanceof AlbumMatCover){
       Color textColor = bWhiteAlbumBackground ? Color.black :
           ( (AlbumMatCover)mat).getTextColor();
       // On a white background the cover text is black. The last argument is 12% of the clone
       // width, 49 for a 416-wide mat.
       bigMats.add(
           new AlbumMatCover(null, null, dimCloneSize, dimCloneSize,
                             ( (AlbumMatCover)mat).getTextColor(),
                             textColor, (int)(dimCloneSize.getWidth() * .12)));
     } else if (mat instanceof AlbumMatPage){
       FullScreenClone clone = ((AlbumMatPage)mat).createClone(dimCloneSize,new Dimension(0,0),false);
       clone.showImageNames(bShowImageName);
       if(clone instanceof AlbumMatPageCloneFullScreen) {
    	   ((AlbumMatPageCloneFullScreen)clone).setIsPrintingObject(true);
       }
       bigMats.add(clone);
     }
   }
   return bigMats;
  }
  int x = 1;

  /**
   * Paints the mats
   * @param g2
   * @param pageIndex
   * @return True if can continue printing
   */
  private boolean printPage(Graphics2D g2, int pageIndex,int imWidth, int imHeight) {
	  
	//clear the page, first  
	g2.setColor(Color.white);
	// The caller has already shifted down by topMargin, so the fill starts at -topMargin. Adding
	// both margins back onto the printable size covers the whole sheet.
	g2.fill(new Rectangle(0,-(int)topMargin,(int)(printableWidth + (2*sideMargin)),(int)(printableHeight+(2*sideMargin))));
    
	g2.setFont(regularFont);
    // The page is cleared even when the index is out of range.
    if (getNumberOfPages() <= pageIndex) {
        return false;
    }
    
    //x,y gap
    int intXGap = 10, intYGap = 10;
    g2.setColor(Color.black);
    g2.translate(15*dpiScale, 15*dpiScale);

    // In a structure printout, every page after the mat pages is an image name list.
    if (bStructure && intMatPageCount <= pageIndex) {
      outputAlbumImageAttributes(g2, imWidth - (2 * intXGap), pageIndex);
      return true;
    }
    

    //lstPrintMats are the mats that are currently being rendered
    lstPrintMats = new ArrayList(generateLargeMats((List) lstPages.get(pageIndex)));

    ArrayList idList = new ArrayList();

    Iterator itr = lstPrintMats.iterator();
    while(itr.hasNext()) {
      AlbumMat mat = (AlbumMat)itr.next();
      if(mat instanceof AlbumMatCover) {
        continue;
      }

      idList.add( ( (AlbumMatPage)mat).strMatID);
    }

    List lstPagePrintMats = new ArrayList(lstPrintMats);

    // The width and height of the mats. All mats have the same dim
    int intMatWidth = 0;
    int intMatHeight = 0;

    // With no mats, the width and height stay 0.
    if (intNumPrintMats != 0) { //if page 1 is empty, intNumPrintMats is 0;
      intMatWidth = ( (AlbumMat) (lstPagePrintMats.get(0))).getMatDimension().width;
      intMatHeight = ( (AlbumMat) (lstPagePrintMats.get(0))).getMatDimension().height;
    }

    // The dimension of the mats 
    Dimension dimMatPrintingDim = new Dimension(intMatWidth, intMatHeight);

    
    // album mats are the actual mats used to create the album
    ArrayList albumMats = new ArrayList(buildAlbum1.getMatList());

    Rectangle2D rect = null;
    int intImageNum = 1;
    //The page width is the mat width +space between the two mats and
    //both gutters (left and right)
    int pageWidth = intMatsPerRow*intMatWidth + ( (2 + intMatsPerRow) * intXGap);
    
    // Center the mats
    g2.translate((imWidth-pageWidth)/2,0);
    
    //Keep track of intImageNum so it matches the structure as it continues onto more pages
    intImageNum = 1;
    if(pageIndex > 0) {
    	// aiImageNum[pageIndex-1] counts every image on earlier pages, so numbering picks up where
    	// the previous page stopped.
    	intImageNum = aiImageNum[pageIndex-1] + 1;
    }
    
    List allMats = buildAlbum1.getMatList();
    // update pen to start at bottom
  	if(SystemPreferences.isMac) {
  		g2.translate(0,25*dpiScale);
  	}
    // Now we have two different methods, One for printing without a user structure and one for wiht structure
    if(bStructure){
      // only the first page gets the header
      if(pageIndex <= 0){
        // paint the title
        g2.setFont(headerFont);
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        String title = "Album Structure";
        int fontWidth = g2.getFontMetrics().stringWidth(title);
      	if(SystemPreferences.isMac) {
      		g2.translate(0,5*dpiScale);
      	}
        g2.drawString(title, (pageWidth - fontWidth) / (float) 2, 0);
        g2.setFont(regularFont);
        // update pen to start at bottom
        g2.translate(0, 30*dpiScale);
        g2.drawString("Album Name: " + buildAlbum1.getAlbumPreferences("AlbumNameID"), 0, 0);
        g2.translate(0, 20*dpiScale);
      }
      // loop through pages and print the mat structure
      int x = 1;
      
      Rectangle2D rectMat = new Rectangle(0,(int)(10*dpiScale),intMatWidth-1,intMatHeight);
      Iterator itr1 = lstPagePrintMats.iterator();
      while(itr1.hasNext()) {
    	  //Populates mat with page numbers and borders
    	  g2.draw(rectMat);  
        AlbumMat mat = (AlbumMat)itr1.next();

        if(mat instanceof AlbumMatCover){
          AlbumMatCover cover = (AlbumMatCover)mat;
          Color currColor = cover.getTextColor();
          
          // Covers are painted with black text, then their own colour is restored.
          cover.setTextColor(Color.black);
          cover.paintMat(g2);
          cover.setTextColor(currColor);
          g2.setColor(Color.black);
        }else {
          // The number passed is the source mat's position in the album's full mat list, or -1 if
          // it is absent. The returned next image number carries across mats.
          intImageNum = paintMatStructure(g2, (AlbumMatPage)mat, true, intImageNum,allMats.indexOf(((FullScreenClone)mat).getaAlbumPageParent()), dimMatPrintingDim);
        }
        // update pen position with the distance between two mats wide
        g2.translate(intMatWidth + (intXGap*dpiScale), 0);
        // update y pen position by colculating difference
        if(x % intMatsPerRow == 0){
          // Moves back by exactly what one row advanced, intMatsPerRow times (intMatWidth +
          // intXGap*dpiScale), so every row starts at the same x. It then drops one mat height
          // plus the gap and 2 pixels.
          g2.translate( -1 * ((intMatsPerRow * intMatWidth) + ((intMatsPerRow * intXGap)*dpiScale)),
                       intMatHeight + (intYGap*dpiScale) + 2);
        }
        mat.dispose();
        x++;
      }
    }else{
      if(pageIndex <= 0){
    	if(SystemPreferences.isMac) {
      		g2.translate(0,5*dpiScale);
      	}
        g2.setFont(headerFont);
        String title = buildAlbum1.getAlbumPreferences("AlbumNameID");
        int fontWidth = g2.getFontMetrics().stringWidth(title);
        g2.drawString(title, (pageWidth / (float) 2) - (fontWidth / (float) 2), 0);
        g2.setFont(regularFont);
        g2.translate(0, 30*dpiScale);
      }

      Color color = buildAlbum1.getMatColor();
      g2.setColor(color);
      // background or border around the mat
      rect = new Rectangle( -1, -1, intMatWidth+2, intMatHeight+ 2);

      int x = 1;

      // Loop through the mats of a page and print them
      Iterator itr1 = lstPagePrintMats.iterator();
      while(itr1.hasNext()){
        AlbumMat mat = (AlbumMat)itr1.next();
        if(mat instanceof AlbumMatPage) {
          // need to add page numbers to printout  
          g2.setColor(Color.black);
          // The label is the source mat's index in the full album list, so it matches the album
          // whichever mats are printed. It is drawn 4 pixels above the mat.
          int pageNum = allMats.indexOf(((FullScreenClone)mat).getaAlbumPageParent());
          // draw the string
          g2.setFont(regularFont);
          g2.drawString("" +  pageNum + ")", 0, -4);
        }
        // On a white background only an outline is drawn; otherwise the mat colour fills a
        // rectangle one pixel larger on each side.
        if(bWhiteAlbumBackground){
          g2.setColor(Color.black);
          g2.draw(rect);
          g2.setColor(color);
        }else{
          g2.setColor(color);
          g2.fill(rect);
        }
        mat.paintMat(g2);
        // draw mat image names if enabled
        if(bShowImageName){
        	drawMatImageNames(g2, mat, dimMatPrintingDim);
        }
        g2.setClip(null);
        g2.setColor(color);

        /*
         Need to offset the second mat to have room for mat page numbers
         this can be incorperated into the wider mat pages if needed
        */
        if (x % 2 == 1) {
          //Width betwen left and right mats
          g2.translate(intMatWidth + (5*dpiScale), 0);
        }
        else {
          // Odd mats advance by 5*dpiScale and even mats by 15*dpiScale, so a pair totals
          // 2*(intMatWidth + 10*dpiScale). That is what the row return below subtracts per mat, so
          // the pen lands back at the row start only while intMatsPerRow is even (2 or 4 here).
          g2.translate(intMatWidth + (15*dpiScale), 0);
        }
        //If you get to the end of the row
        if (x % intMatsPerRow == 0) {
          //Move the pen back and to the bottom of the next row of mats
          g2.translate( -1 * ((intMatsPerRow * intMatWidth) + ((intMatsPerRow * intXGap)*dpiScale)),
                       (intMatHeight + intYGap + (11*dpiScale)));
        }
        // Clones are built per page, so each is released once it has been painted.
        mat.dispose();
        x++;
      }
    }//end if else
    
    return true;
  }

  /**
   * Draw the image names on the matss
   * @param g2
   * @param mat
   * @param dimMatDimension
   */
  private void drawMatImageNames(Graphics2D g2, AlbumMat mat, Dimension dimMatDimension){
		if(!(mat instanceof AlbumMatPage)) {
			return;
		}
		
    	if(mat.getMapLayout() == null) {
    		return;
    	}
    	Iterator itr = mat.getMapLayout().entrySet().iterator();
    	
    	// loop through mat image data
    	while(itr.hasNext()) {
    		Map.Entry me = (Map.Entry)itr.next();
    		ImageData iData = (ImageData)((AlbumMatPage)mat).mapMatImageData.get(me.getKey());
    		Shape aShape = (Shape)mat.getMapLayout().get(me.getKey());
    		if(iData == null) {
    			continue;
    		}
    		String strName = iData.getName();
    		strName = strName.trim();
    		Rectangle r = aShape.getBounds();
    		//write the name at the center bottom of the object
    		int x = r.x + (r.width / 2);
    		//bottom of the object, kept inside the mat
    		int y = r.y + r.height;
    		// Keeps the label inside the mat when a shape runs past its bottom edge.
    		if(y > dimMatDimension.getHeight()) {
    			y = dimMatDimension.height;
    		}
    		g2.setColor(Color.white);
    		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
    		g2.setFont(new Font("Arial",Font.PLAIN,(int)(9*dpiScale)));
    		g2.setClip(null);
    		FontMetrics fm = g2.getFontMetrics();
    		// A white box the size of the text is cleared behind the name, centred on x with its
    		// bottom at y. The baseline sits getMaxDescent above y so descenders stay inside the
    		// box.
    		g2.fillRect(x-fm.stringWidth(strName)/2, y-fm.getHeight(), fm.stringWidth(strName), fm.getHeight());
    		g2.setClip(null);
    		g2.setColor(Color.black);
    		g2.drawString(strName,x-fm.stringWidth(strName)/2, y-fm.getMaxDescent());
    	}
    
  }



  /**
   * Removes full mat pages without any objects from the end of an album
   * @param matList ArrayList
   * @return ArrayList
   */
  private ArrayList getNonEmptyPages(ArrayList matList){

    //Scan the mats to find the last one with content
    int size = matList.size();
    ArrayList pMats = new ArrayList();
    AlbumMat mat = null;
    // Starting at 1 keeps at least the first two mats even when none has a layout. A mat counts as
    // having content when getMapLayout() is not null.
    int last = 1;
    //Get the last mat page with content, count the half pages as non-empty
    for(int ct = 0;ct < size;ct++){
      // Only even indices are scanned, each checked together with the mat after it, so a pair
      // counts as content if either half has a layout.
      if(ct % 2 == 1){
        continue;
      }
      mat = (AlbumMat)matList.get(ct);
      if(mat instanceof AlbumMatCover)
        continue;
      if(!(mat instanceof AlbumMatPage))
        continue;

      boolean next = false;
      if( ( (AlbumMatPage)mat).getMapLayout() != null){
        last = ct;
      }

      //Check the next mat, if it isn't empty, the page is considered
      //as full
      if(ct + 1 < size){
        if( ( (AlbumMatPage)matList.get(ct + 1)).getMapLayout() != null){
          last = ct + 1;
        }
      }
    }

    //Add in all the pages with mats, and empty pages
    for(int ct = 0;ct <= last;ct++){
      // This reads the field lstPrintMats rather than matList; at the only call they hold the same
      // list. For example, 10 mats with the last layout at index 5 keeps indices 0 to 5.
      pMats.add(lstPrintMats.get(ct));
    }
    return pMats;
  }

  /**
   * Paints the mat ID, the outlines of the mat's objects and their image names or numbers
   * @param g2 Graphics2D
   * @param albumMatPage AlbumMatPage  The mat to be painted
   * @param bStructure boolean  Not used
   * @param intImageNum int  Number of the next image
   * @param intPageNum int  Page number of the mat
   * @param dimMatDimension Dimension  Size of the mat
   * @return the number of the next image
   */
  private int paintMatStructure(Graphics2D g2, AlbumMatPage albumMatPage, boolean bStructure,
									 int intImageNum,int intPageNum, Dimension dimMatDimension){
	//get the page number
	String strPageNumber = intPageNum + ")";
	//get the mat ID
    String strMatLayoutID = null;
    if(albumMatPage instanceof FullScreenClone){
      // Clones take their layout ID from the mat they were cloned from.
      strMatLayoutID = buildAlbum1.albumCompany1.getModelSizeMatAttribute(((FullScreenClone)albumMatPage).getaAlbumPageParent().getMatLayoutID(), "ID");
    }else{
      strMatLayoutID = buildAlbum1.albumCompany1.getModelSizeMatAttribute(albumMatPage.getMatLayoutID(), "ID");
    }
    // A missing ID prints as a blank.
    strMatLayoutID = strMatLayoutID == null ? " " : strMatLayoutID;

    Map mapImageData = albumMatPage.getImageData();

    // draw a mat on the paper
    Font thisFont = new Font("Ariel", Font.BOLD, (int)(12*dpiScale));
  	// update pen to start at bottom
  	int intYOffset = (int)(10*dpiScale);
  	// paint mat ID, dont increase page width
    g2.setFont(thisFont);
    g2.drawString(strPageNumber + " " + strMatLayoutID, 1, intYOffset);


    if (albumMatPage.getMapLayout() != null) {
      Shape aShape = null;
      g2.setColor(Color.black);

      Iterator itr = albumMatPage.getMapLayout().entrySet().iterator();
      while(itr.hasNext()){
        Map.Entry me = (Map.Entry)itr.next();
        aShape = (Shape)me.getValue();
        Rectangle2D rect = aShape.getBounds2D();
        
        // update pen to start below the mat ID
        g2.translate(0, intYOffset);
        
        //Clips to the mat, then clears the clip again
        g2.clip(new Rectangle(dimMatDimension));
        g2.setClip(null);
        g2.draw(aShape);

        // if image names are turned on, draw those
        if(bShowImageName){
        	ImageData iData = (ImageData)albumMatPage.mapMatImageData.get(me.getKey());
        	if(iData != null) {
        		String strName = iData.getName();
        		strName = strName.trim();
        		Rectangle r = (aShape.getBounds());
        		//write the name at the center bottom of the object
        		int x = r.x + (r.width / 2);
        		//bottom of the object, kept inside the mat
        		int y = r.y + r.height;
        		if(y > dimMatDimension.getHeight()) {
        			y = dimMatDimension.height;
        		}
        		g2.setColor(Color.white);
        		g2.setFont(new Font("Arial",Font.PLAIN,(int)(9*dpiScale)));
        		g2.setClip(null);
        		FontMetrics fm = g2.getFontMetrics();
        		g2.fillRect(x-fm.stringWidth(strName)/2, y-fm.getHeight(), fm.stringWidth(strName), fm.getHeight());
        		g2.setClip(null);
        		g2.setColor(Color.black);
        		g2.drawString(strName,x-fm.stringWidth(strName)/2, y-fm.getMaxDescent());
        	}

        }
        else if(mapImageData.containsKey(me.getKey())){
          //Number the images
          //Centers the text on the image boundary
          g2.drawString(String.valueOf(intImageNum), (int)(rect.getX() + rect.getWidth() / 2 - 4),
                        (int) (rect.getY() + rect.getHeight() / 2));
          // Only shapes with image data get a number, and only when names are hidden; the counter
          // carries on to the next mat.
          intImageNum++;
        }
        // update pen to start at top
        g2.translate(0, -intYOffset);
        
      }
      return intImageNum;
    }
    else{
      return intImageNum;
    }

  }
  /**
   * Lists the image names on a separate page
   */
  private void outputAlbumImageAttributes(Graphics2D g2, double dbWidth, int pageIndex)
  {
    int totalImages = getTotalNumberOfImages();

    // Entries start at this page's position among the list pages times names per page. With 3 mat
    // pages and 46 names per page, page index 4 lists entries 46 to 91, numbered 47 to 92.
    int x = intImageNamesPerPage * (pageIndex - intMatPageCount);
    int max = x + intImageNamesPerPage;
    // The last list page stops at the total image count.
    max = max < totalImages ? max : totalImages;
    g2.translate(40*dpiScale, 20*dpiScale);

    g2.setFont(headerFont);
    g2.drawString("Image List", (float)(dbWidth/2 - (90*dpiScale)), 0);
    g2.setFont(regularFont);
    Iterator itr = lstImageData.subList(x, max).iterator();
    while(itr.hasNext()) {
      String strAttributes = "";
      strAttributes += (x + 1) + ". " + (String)itr.next();
      g2.translate(0, intRegularFontHeight);
      g2.drawString(strAttributes, 0, 0);
      x++;
    }
  }
  /**
   * Needed for Pageable interface
   * @return int
   */
  public int getNumberOfPages() {
    
    //If structure is desired and the imagenames aren't desired
	int num = bStructure ? bShowImageName?intMatPageCount:intImageListPageCount + intMatPageCount // If structure and no image names, add image list
    		: intMatPageCount; // if no structure only print mats
    // With a structure printout and image names shown, images are not numbered, so only mat pages
    // print. Structure without names adds image list pages after them, for example 3 mat pages
    // plus 3 list pages gives 6.
    return num;
  }

  /**
   * Returns this object as the Printable for the page.  Needed for the Pageable interface
   * @param pageIndex int
   * @throws IndexOutOfBoundsException
   * @return Printable
   */
  public Printable getPrintable(int pageIndex) throws IndexOutOfBoundsException{

    if (pageIndex < 0 || pageIndex >= getNumberOfPages()) {
      throw new IndexOutOfBoundsException();
    }
    return this;
  }

  /**
   * This is the Printable interface.  Renders the page into a BufferedImage at the
   * print DPI and draws it scaled onto the printer graphics
   * @param g Graphics
   * @param format PageFormat
   * @param pageIndex int
   * @return int
   */
  public int print(Graphics g, PageFormat format, int pageIndex) {

    if (pageIndex < 0 || pageIndex >= getNumberOfPages()) {
      return Printable.NO_SUCH_PAGE;
    }
    //Width of the imageable area of the paper
    int imWidth = (int) format.getImageableWidth();
    int imHeight = (int) format.getImageableHeight();
    if (bi == null) {
      bi = new BufferedImage(imWidth, imHeight, BufferedImage.TYPE_INT_RGB);
    }
    else {
      // The previous page's image is released and collected before the next one is allocated, so
      // two full-page images are not held at once.
      bi.flush();
      bi = null;
      System.gc();
      bi = new BufferedImage(imWidth, imHeight, BufferedImage.TYPE_INT_RGB);
    }
    // Paints at full DPI into an image the size of the imageable area in pixels, then scales by
    // 72/DPI so the page lands at its physical size on the printer's point-based graphics. At 150
    // DPI the scale is 0.48.
    Graphics2D biGraphics = bi.createGraphics();
    int val = print(biGraphics, format, pageIndex);
    biGraphics.dispose();
    ((Graphics2D)g).scale(72/DPI, 72/DPI);
    g.drawImage(bi, 0, 0, null);
    return val;
  }

  /**
   * Prints the each page of the album onto the given Graphics2D
   * @param g2d Graphics2D
   * @param format PageFormat
   * @param pageIndex int
   * @return int
   */
  public int print(Graphics2D g2d, PageFormat format, int pageIndex)
  {
	if (pageIndex < 0 || pageIndex >= getNumberOfPages()) {
		return Printable.NO_SUCH_PAGE;
	}
	
	// Shift the top margin here. Only need to shift y
	g2d.translate(0,topMargin);
	printPage(g2d,pageIndex,(int) format.getImageableWidth(),(int) format.getImageableHeight());
	
	return Printable.PAGE_EXISTS;
    
  }

}
