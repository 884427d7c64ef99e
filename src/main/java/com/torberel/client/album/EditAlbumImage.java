/*
 * Shows one album image with a crop set for editing, with a toolbar of black & white and sepia
 * toggles, crop-mask rotate buttons with a rotation readout, a services button, and a return
 * button. setImage must run before any user action, because it loads the image data, crop set and
 * mat page into the fields every handler reads. Toggling a colour effect flips the crop set flag
 * and adds or removes lab orders for each print size already ordered for that crop. Holding a
 * rotate button applies one step at once, then a background thread repeats steps on the event
 * thread until release. Returning saves the crop sets and, under an album designer, shows that
 * designer again.
 */
package com.torberel.client.album;

import com.torberel.client.ImageMain;
import com.torberel.client.ImageOrder;
import com.torberel.client.ImageProject;
import com.torberel.client.JavaFuncs;
import com.torberel.client.OpenImageInEditor;
import com.torberel.client.Order;
import com.torberel.client.album.flush.FullScreenDesigner;
import com.torberel.client.album.flush.ImageDisplay;
import com.torberel.utils.CropSet;
import com.torberel.utils.ImageData;
import com.torberel.utils.SystemPreferences;
import com.torberel.utils.SystemResources;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.border.LineBorder;

import layout.TableLayout;

/**
 * Edit an album image by displaying the respective image and display the black & white button, the sepia button
 * and the crop rotation
 */

public class EditAlbumImage extends JPanel implements ActionListener, MouseListener
{

/**
 * Host frame; its runtime type decides whether the external editor, services manager and
 * return-to-album steps do anything.
 */
JFrame fullScreenDesigner = null;
private ImageMain imageMain = null;
/**
 * iData and cSet are filled by setImage and dereferenced by nearly every handler.
 */
ImageData iData = null;
CropSet cSet = null;
private ImageDisplay imageDisplay = null;
private JToggleButton bwToggle = null,sepiaToggle = null;
private JButton servicesToggle = null;
private ImageProject iProj = null;
private AlbumMatPage mat = null;
protected JTextField jtCropRotation = null;
private final JButton jbRotateCropLeft = new JButton(SystemResources.getImageIcon("RotateCropSetLeft.gif"));
private final JButton jbRotateCropRight = new JButton(SystemResources.getImageIcon("RotateCropSetRight.gif"));
/**
 * Rotation per step, -0.01 for left or 0.01 for right, set on press and reused by every repeated
 * step.
 */
double dbAmtToRotateCropMask = 0.0;
/**
 * Volatile because press and release write it on the event thread while the repeat thread reads
 * it.
 */
volatile boolean bBtnPressed = false;
/**
 * Marks the current repeat thread; a newer press replaces it, so an older thread fails the
 * ownership test and stops.
 */
private volatile Thread rotateThread = null;
/**
 * True from setImage until returnToDesigner.
 */
private boolean editing=false;


/**
 * Builds the UI first, so imageDisplay exists before this registers as its mouse listener; a
 * double-click on the panel or the image then returns.
 */
public EditAlbumImage(JFrame fcd,ImageMain imageMain)
{
	this.imageMain=imageMain;
	this.fullScreenDesigner = fcd;
	iProj=imageMain.getProject();
	buildDisplay();
	addMouseListener(this);
	imageDisplay.addMouseListener(this);
}


private void buildDisplay()
{
	// Columns are 10px margins around 10%/80%/10% shares; the toolbar sits in row 2, the image in
	// the filling row 4, the return button in row 6.
	double size[][] = {{10d,0.1d,0.8d,0.1d,10d},{10d,40d,28d,10d,TableLayout.FILL,10d,28d,30d,10d}};
	setLayout(new TableLayout(size));
	// Centres a fixed 520px toolbar between two equal flexible columns.
	double panelSize[][] = {{0.5d,520d,0.5d},{TableLayout.FILL}};
	JPanel pnl = new JPanel(new TableLayout(panelSize));
	Border border=null;
	if (!SystemPreferences.isMac) {
		try {
			border = null;
		}catch(Exception e) {}
	}
	// Odd columns hold controls: 1 black & white, 3 sepia, 5 rotate left, 7 rotation text, 9
	// rotate right, 11 services; even columns are gaps.
	double toolBarSize[][] = {{5d,135d,5d,55d,10d,30d,5d,30d,5d,30d,10d,55d,5d,135d,5d},{TableLayout.FILL}};
	JToolBar tBar = new JToolBar();
	tBar.setLayout(new TableLayout(toolBarSize));
	tBar.setFloatable(false);
	tBar.add(Box.createHorizontalGlue(),"0,0");
        bwToggle = new JToggleButton("Black & White");
        bwToggle.addActionListener(this);
        bwToggle.setActionCommand("bw");
		if (border != null) {
			bwToggle.setBorder(border);
		}
        tBar.add(bwToggle, "1,0");
	tBar.add(Box.createHorizontalGlue(),"2,0");
        sepiaToggle = new JToggleButton("Sepia");
        sepiaToggle.addActionListener(this);
        sepiaToggle.setActionCommand("sepia");
		if (border != null) {
			sepiaToggle.setBorder(border);
		}
        tBar.add(sepiaToggle, "3,0");
	tBar.add(Box.createHorizontalGlue(),"4,0");
        jbRotateCropLeft.addMouseListener(new MouseAdapter()
	  {
		  public void mousePressed(MouseEvent me) 
		  {
			  // Composite images cannot have their crops rotated; the user gets a message and
			  // nothing changes.
			  if(iData!=null && iData.isCompositeImage()){
				  if (iData.isCompositeImage())
					  JOptionPane.showMessageDialog(fullScreenDesigner, "Cannot rotate crops on composite images.");
				  return;
			  }
			  // The flag is set before the crop set check, so a later release still clears it.
			  bBtnPressed = true;
				if (cSet == null) return;
				dbAmtToRotateCropMask = -0.01; // turn left
				// The first step runs right away on the event thread, so a short click rotates
				// exactly once.
				rotateCropMaskBegin(dbAmtToRotateCropMask);
				Thread t = new Thread(new Runnable()
				{
					public void run()
					{
						try
						{
							// Auto-repeat starts only after this pause, 300 ms or 500 ms on Mac.
							int sleep = 300;
							if (SystemPreferences.isMac) sleep = 500;
							Thread.sleep(sleep);
							// Repeats until the button is released, a newer press takes over
							// rotateThread, or the crop set can rotate no further left.
							while (bBtnPressed && rotateThread == Thread.currentThread() && cSet.canRotateLeft())
							{
								// At one step per 100 ms, each of -0.01, a one-second hold past
								// the pause adds about -0.1 to the rotation.
								repeatRotateStep(Thread.currentThread());
								Thread.sleep(100);
							}
						}
						catch(Exception e)
						{
							// Any exception, including an interrupted sleep or a failed
							// invokeAndWait, ends the repeat loop.
							System.err.println(" COULD NOT SLEEP THE ROTATE CROP MASK BUTTON " + e);
						}
					}
				});
				// Stored before start so the thread's first ownership test matches.
				rotateThread = t;
				t.start();
		  }
		  public void mouseReleased(MouseEvent me) 
		  {
			  // Clearing the flag stops the loop and any step already queued, then saves the crop
			  // set.
			  bBtnPressed = false;
			  rotateCropMaskEnd();
		  }
	});
        jbRotateCropLeft.setToolTipText("Rotate mask left");
        jbRotateCropLeft.setMinimumSize(new Dimension(30,15));
	JavaFuncs.setFocusable(jbRotateCropLeft,false);
	tBar.add(jbRotateCropLeft, "5,0");
        jtCropRotation = new JTextField("0\u00b0");
	jtCropRotation.setEditable(false);
	jtCropRotation.setHorizontalAlignment(JTextField.CENTER);
	tBar.add(jtCropRotation, "7,0");
        jbRotateCropRight.setNextFocusableComponent(jbRotateCropLeft);
 	jbRotateCropRight.addMouseListener(new MouseAdapter()
 	  {
 		  public void mousePressed(MouseEvent me) 
 		  {
			  // For composite images the right button returns without a message.
			  if(iData!=null && iData.isCompositeImage()){
				  return;
			  }
 			  bBtnPressed = true;
 				if (cSet == null) return;
 				dbAmtToRotateCropMask = 0.01; // turn right
 				rotateCropMaskBegin(dbAmtToRotateCropMask);
 				Thread t = new Thread(new Runnable()
 				{
 					public void run()
 					{
 						try
 						{
							int sleep = 300;
							if (SystemPreferences.isMac) sleep = 500;
 							Thread.sleep(sleep);
 							// Same loop as the left button, bounded by canRotateRight.
 							while (bBtnPressed && rotateThread == Thread.currentThread() && cSet.canRotateRight())
 							{
 								repeatRotateStep(Thread.currentThread());
 								Thread.sleep(100);
 							}
 						}
 						catch(Exception e)
 						{
 							System.err.println(" COULD NOT SLEEP THE ROTATE CROP MASK BUTTON " + e);
 						}
 					}
 				});
 				rotateThread = t;
 				t.start();
 		  }
 		  public void mouseReleased(MouseEvent me) 
 		  {
 			  bBtnPressed = false;
 			  rotateCropMaskEnd();
 		  }
 	});
	JavaFuncs.setFocusable(jbRotateCropRight,false);
        jbRotateCropRight.setSize(new Dimension(30,15));
        jbRotateCropRight.setPreferredSize(new Dimension(30,15));
        jbRotateCropRight.setMinimumSize(new Dimension(30,15));
	tBar.add(jbRotateCropRight, "9,0");
        jbRotateCropRight.setToolTipText("Rotate mask right");
        servicesToggle = new JButton("Services");
        servicesToggle.addActionListener(this);
        servicesToggle.setActionCommand("services");
		if (border != null) {
			servicesToggle.setBorder(border);
		}
        tBar.add(servicesToggle, "11,0");
    	tBar.add(Box.createHorizontalGlue(),"12,0");
	JButton jbtn = new JButton("Open in external editor");
	jbtn.addActionListener(this);
	jbtn.setActionCommand("externaleditor");
		if (border != null) {
			jbtn.setBorder(border);
		}
	pnl.add(tBar, "1,0");
	add(pnl, "1,2,3,2");
	
	// Under a FullScreenDesigner the display is given that designer's template designer.
	if (fullScreenDesigner instanceof FullScreenDesigner)
		imageDisplay = new ImageDisplay(((FullScreenDesigner)fullScreenDesigner).getTemplateDesigner(),this);
	else
		imageDisplay = new ImageDisplay(this);
	add(imageDisplay, "2,4");
	// The variable is reused; this button gets its own 200px centred column in row 6.
	jbtn = new JButton("<< Return To Designer");
	jbtn.addActionListener(this);
	jbtn.setActionCommand("return");
	double midSize[][] = {{0.5,200d,0.5},{TableLayout.FILL}};
	pnl = new JPanel(new TableLayout(midSize));
	pnl.add(jbtn,"1,0");
	add(pnl,"1,6,3,6");
}

/**
 * cropSet must not be null, since its rotation is read right after the display is set. The cropper
 * takes the crop set rotation times 100, so 0.03 becomes 3.0.
 */
public void setImage(ImageData iData, CropSet cropSet, AlbumMatPage mat)
{
	this.iData = iData;
	this.cSet = cropSet;
	this.mat = mat;
	imageDisplay.setImage(iData, cropSet);
	imageDisplay.getCropper().setRotation(cSet.getCropSetRotation()*100);
	resetRotationButtons();
	resetBWSepiaButtons();
	updateServicesBtn();
	editing=true;
}

private void resetBWSepiaButtons()
{
	bwToggle.setSelected(cSet.isBlackAndWhite());
	sepiaToggle.setSelected(cSet.isSepia());
}

public boolean isEditing()
{
	return editing;
}

/**
 * The sizes are taken from each order line for this image and crop, so the lab order changes apply
 * to every size already ordered.
 */
private void toggleBW()
{
	boolean order = true;
	ArrayList orders = iProj.getOrder().getCropsOrders(iData, cSet);
	ArrayList sizes = new ArrayList();
	Iterator itr = orders.iterator();
    while (itr.hasNext())
    	sizes.add(((ImageOrder.Qty)itr.next()).iSize);
	// The toggle has already changed state when its action fires, so selected means black & white
	// was just turned on.
	if (bwToggle.isSelected())
	{
		// Black & white and sepia are exclusive; an active sepia has its order removed and its
		// flag cleared first.
		if (cSet.isSepia())
		{
			if (order) iProj.getLab().orderSepia(iData, cSet, sizes, iProj.getOrder(), false);
			cSet.setIsSepia(false);
		}
		sepiaToggle.setSelected(false);
		cSet.setIsBlackAndWhite(true);
		if (order)
		{
			iProj.getLab().orderBW(iData, cSet, sizes, iProj.getOrder(), true);
			ArrayList labServices = new ArrayList();
			String id = iProj.getLab().getBlackAndWhiteID();
			if (iProj.getLab().getBwAndSepOnCropLevel())
				labServices.add(iProj.getLab().getLabImageService(id));
			else
				labServices.add(iProj.getLab().getLabOrderService(id));
		}
	}
	else
	{
		cSet.setIsBlackAndWhite(false);
		if (order)
			iProj.getLab().orderBW(iData, cSet, sizes, iProj.getOrder(), false);
	}
	// Redraws with the new flags, records the crop set as saved under the image ID, then refreshes
	// the services border.
	imageDisplay.updateImage();
	cSet.cropSetSaved(iData.getID());
	updateServicesBtn();
}

/**
 * Mirrors toggleBW with the two effects swapped.
 */
private void toggleSepia()
{
	boolean order = true;
	ArrayList orders = iProj.getOrder().getCropsOrders(iData, cSet);
	ArrayList sizes = new ArrayList();
	Iterator itr = orders.iterator();
    while (itr.hasNext())
    	sizes.add(((ImageOrder.Qty)itr.next()).iSize);
	if (sepiaToggle.isSelected())
	{
		if (cSet.isBlackAndWhite())
		{
			if (order) iProj.getLab().orderBW(iData, cSet, sizes, iProj.getOrder(), false);
			cSet.setIsBlackAndWhite(false);
		}
		cSet.setIsSepia(true);
		bwToggle.setSelected(false);
		if (order)
		{
			iProj.getLab().orderSepia(iData, cSet, sizes,  iProj.getOrder(), true);
			ArrayList labServices = new ArrayList();
			String id = iProj.getLab().getSepiaID();
			if (iProj.getLab().getBwAndSepOnCropLevel())
				labServices.add(iProj.getLab().getLabImageService(id));
			else
				labServices.add(iProj.getLab().getLabOrderService(id));
		}
	}
	else
	{
		cSet.setIsSepia(false);
		if (order)
			iProj.getLab().orderSepia(iData, cSet, sizes, iProj.getOrder(),false);
	}
	// The redraw runs on the event thread, so the wait cursor shows while it blocks.
	this.setCursor(new Cursor(Cursor.WAIT_CURSOR));
	imageDisplay.updateImage();
	this.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
	cSet.cropSetSaved(iData.getID());
	updateServicesBtn();
}

/**
 * The services manager opens only under a FullScreenAlbumDesigner; afterwards the toggles are
 * reset from the crop set flags so they show the current state.
 */
private void showServices()
{	
	Order iOrder = iProj.getOrder();
	if (fullScreenDesigner instanceof FullScreenAlbumDesigner)
		iProj.getLab().showServicesManager((FullScreenAlbumDesigner)fullScreenDesigner, iData, cSet, iOrder);
	updateServicesBtn();
	String sers = iOrder.getLabImageService(iData.getID());
	ArrayList list = iProj.getLab().getCurrentServices(sers);
	ArrayList mysers= new ArrayList();
	Iterator itr = list.iterator();
	while (itr.hasNext())
		mysers.add(iProj.getLab().getLabImageService((String)itr.next()));
	if (iProj.getLab().getBwAndSepOnCropLevel())
	{
		list = new ArrayList();
		// Crop-level services are keyed by the image ID followed by the crop set ID, so image 12
		// with crop 3 uses the key "123".
		sers = iOrder.getLabImageService(String.valueOf(iData.getID()) + cSet.getId());
		// A null or empty entry leaves the list empty.
		if (sers!=null && !"".equals(sers))
			list.addAll(iProj.getLab().getCurrentServices(sers));
		mysers= new ArrayList();
		Iterator cropItr = list.iterator();
		while (cropItr.hasNext())
			mysers.add(iProj.getLab().getLabImageService((String)cropItr.next()));
	}
	this.setCursor(new Cursor(Cursor.WAIT_CURSOR));
	imageDisplay.updateImage();
	if (cSet.isBlackAndWhite())
	{
		bwToggle.setSelected(true);
	}
	else
	{
		bwToggle.setSelected(false);
	}
	if (cSet.isSepia())
	{
		sepiaToggle.setSelected(true);
	}
	else
	{	
		sepiaToggle.setSelected(false);
	}
	this.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
}

/**
 * Runs on the event thread. Rotates by one step within the image's high-resolution size, disables
 * the button whose limit is reached, and updates the readout and the cropper.
 */
final void rotateCropMaskBegin(double dbRotate)
{
	cSet.rotateCropSet(dbRotate, iData.getHighResSize());
	jbRotateCropLeft.setEnabled(cSet.canRotateLeft());
	jbRotateCropRight.setEnabled(cSet.canRotateRight());
	jtCropRotation.setText(cSet.getCropSetRotationText());
	imageDisplay.getCropper().setRotation(cSet.getCropSetRotation()*100);
    repaint();
}

final void rotateCropMaskEnd()
{
	this.setCursor(new Cursor(Cursor.WAIT_CURSOR));
	this.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
	// Called on each release to record the rotated crop set under the image ID.
	cSet.cropSetSaved(iData.getID());
	repaint();
}

/**
 * Called from the repeat thread. invokeAndWait blocks until the step is done, so steps cannot pile
 * up in the event queue.
 */
private void repeatRotateStep(final Thread owner) throws Exception
{
	SwingUtilities.invokeAndWait(new Runnable()
	{
		public void run()
		{
			// Rechecked on the event thread because a release or new press may come between the
			// loop test and this run.
			if (bBtnPressed && rotateThread == owner)
				rotateCropMaskBegin(dbAmtToRotateCropMask);
		}
	});
}

/**
 * A newly loaded crop set starts with both buttons enabled; a button is disabled only when a step
 * reaches its limit.
 */
private void resetRotationButtons()
{
	jtCropRotation.setText(cSet.getCropSetRotationText());
	jbRotateCropLeft.setEnabled(true);
	jbRotateCropRight.setEnabled(true);
}

/**
 * Draws a 2px blue border on the services button when services exist, or a 1px gray one otherwise.
 */
private void updateServicesBtn()
{
	ImageProject iProj = imageMain.getProject();
	boolean noBlue = false;
	String m = iProj.getOrder().getLabImageService(iData.getID());
	boolean hasPrintSers = false;
	// A null or empty image-level entry falls back to the crop-level key and also checks for print
	// services on the crop.
	if ((m == null && cSet != null) || ("".equals(m) && cSet != null))
	{
		m = iProj.getOrder().getLabImageService(String.valueOf(iData.getID()) + cSet.getId());
		hasPrintSers = iProj.getOrder().cropSetHasPrintServices(iData.getID(), String.valueOf(cSet.getId()));
	}
	// Blue when the service string is non-empty or the crop has print services. Example: image
	// entry empty, crop entry null, but print services on the crop gives blue.
	if (m == null && ! hasPrintSers)
		noBlue = true;
	else
	{
		if (servicesToggle != null)
		{
			if ("".equals(m) && ! hasPrintSers)
				noBlue = true;
			else
				servicesToggle.setBorder(new LineBorder(Color.blue,2,false));
		}
		else
			noBlue = true;
	}
	if (noBlue && servicesToggle != null)
	{
		servicesToggle.setBorder(new LineBorder(Color.gray,1,false));
	}
}

private void returnToDesigner()
{
	editing=false;
	updateImage();
	// The cropper's location is copied into the crop set before saving, so the saved crop sets
	// include its position.
	cSet.setCropSetLocation(imageDisplay.getCropper().getLocation());
	iData.saveCropSets();
	if (fullScreenDesigner instanceof FullScreenAlbumDesigner)
	{
		((FullScreenAlbumDesigner) fullScreenDesigner).setCursor(new Cursor(Cursor.WAIT_CURSOR));
		((FullScreenAlbumDesigner) fullScreenDesigner).showFullScreenAlbumDesigner();
		((FullScreenAlbumDesigner) fullScreenDesigner).setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
		// Tells the mat page which image's crop set changed, so it can reflect the edit.
		mat.cropSetSavedNotify(iData.getID(), cSet);
	}
}

public void updateImage() {
	imageDisplay.updateImage();
}

public void mousePressed(MouseEvent me) {}
public void mouseReleased(MouseEvent me) {}
public void mouseClicked(MouseEvent me) {
	// Two or more clicks count as a double-click and return to the designer.
	if(me.getClickCount()>1){
		returnToDesigner();
	}
}
public void mouseExited(MouseEvent me) {}
public void mouseEntered(MouseEvent me) {}

public void actionPerformed(ActionEvent ae)
{
 String cmd = ae.getActionCommand();
 // Commands are the strings set in buildDisplay; a null command is ignored.
 if (cmd == null) return;
 if (cmd.equals("return"))
 {
		returnToDesigner();
 }
 else if (cmd.equals("bw"))
 {
	toggleBW();
 }
 else if (cmd.equals("sepia"))
 {
	toggleSepia();
 }
 else if (cmd.equals("externaleditor"))
 {
	 // The external editor opens only under a FullScreenDesigner host.
	 if (fullScreenDesigner instanceof FullScreenDesigner)
		new OpenImageInEditor(imageMain,iData, (FullScreenDesigner)fullScreenDesigner);
 }
 else if (cmd.equals("services"))
 	showServices();
}
}
