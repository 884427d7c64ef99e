package com.torberel.client.album;

import com.torberel.client.ImageMain;
import com.torberel.utils.CropSet;
import com.torberel.utils.ImageData;
import com.torberel.utils.SystemPreferences;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragSource;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;
import java.util.Iterator;
import java.util.Map;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

/**
 * Need to listen for this objects events and place them on the parent. this will send the events to the parent.
 * Drag operations are supported in the clone of the AlbumMatPage. These drag operations will have to be translated
 * also for placing the images. The dimensions of the parent and clone will have to be done. the ratio of x and y
 * will give the scales. All the mouse events will need to be converted to the parent's equivalent point based on the 
 * ratios of the parent-to-clone dimensions.
 */
public class AlbumMatPageClone extends AlbumMatPage {

	AlbumMatPage parent = null;
	private double dbRatioX = 0.0;
	private double dbRatioY = 0.0;
	public Point ptMouseClick = null;
	public BuildAlbum buildAlbum1 = null;
	public AlbumMatPageClone thisAlbumMatPageClone = null;
	

	public AlbumMatPageClone(BuildAlbum buildAlbum, AlbumMatPage albumMatPage,  Dimension dimParentDimension, Dimension dimMatDimension, Dimension dimMatOffset,Dimension dimAlbumDimension, Color matColor){
		// No layout or mat ID is given here; updateMe supplies the layout later.
		super(buildAlbum,null,null,dimMatDimension,dimMatOffset,dimAlbumDimension,matColor);

		thisAlbumMatPageClone = this;
		this.buildAlbum1 = buildAlbum;
		this.parent = albumMatPage;
		
		// The ratios must be set before any point or rectangle is converted. A ratio is parent
		// size over clone size: a parent 800 wide over a clone 200 wide gives 4. A zero clone size
		// gives an infinite ratio, not an exception, because the division is on doubles.
		setupParentAspectRatio(dimParentDimension);
		addMouseListeners();

		thisAlbumMatPageClone = this;
		}


	public void setupParentAspectRatio(Dimension dimParentDimension){
		dbRatioX = dimParentDimension.getWidth() / this.getMatDimension().getWidth();
		dbRatioY = dimParentDimension.getHeight() / this.getMatDimension().getHeight();
		}

	/**
	 * Layout, then image data, then image rectangles scaled down to this clone.
	 */
	public void updateMe(Map mapLayout, Map mapImageData, Map mapImageDimensions) {
		setupLayout(mapLayout);
        setCloneImageData(mapImageData);
        setCloneImageDimensions(mapImageDimensions);
		}

	/**
	 * Uses the given image data for this clone.
	 * @param mapImageData
	 */
	public void setCloneImageData(Map mapImageData){
		// The caller's map is shared, not copied, so image changes made through either page are
		// seen by both.
		this.mapMatImageData = mapImageData;
			
		}


	/**
	 * Scaled the image positions down to the clone
	 * @param mapImageDimensions
	 */
	private void setCloneImageDimensions(Map mapImageDimensions) {
		Rectangle2D rect = null;
		// Each rectangle from the given map is scaled in place and then shared, so the map must
		// hold parent-scale rectangles that have not been passed in before.
		mapMatImageDimensions.clear();
		Map.Entry me = null;

		Iterator itr = mapImageDimensions.entrySet().iterator();
		while(itr.hasNext()){
			me = (Map.Entry)itr.next();
			rect = (Rectangle2D)me.getValue();
			// With both ratios at 4, a parent rectangle (400,200,160,120) becomes (100,50,40,30).
			rect.setFrame(rect.getX()/dbRatioX,rect.getY()/dbRatioY,rect.getWidth()/dbRatioX,rect.getHeight()/dbRatioY);
			mapMatImageDimensions.put(me.getKey(),rect);
			}
		}


	/**
	 * Passes the image on to the parent at the parent's equivalent point.
	 */
	 public void setImage(ImageData imageData, java.awt.Point pt,String sourceMatID,String matSlotID){
		
	 	// Drops are forwarded only in the full screen album designer; otherwise the image is
	 	// ignored.
	 	if(buildAlbum1.imageMain1.getAlbumMain().isInFullScreenAlbumDesigner()){
	 		parent.setImage(imageData,this.getParentPoint(pt),sourceMatID,matSlotID);
	 		 }
		 }

	/**
	 * Passes the drag over on to the parent, converted to the parent's equivalent point
	 * based on the ratios of the parent-to-clone dimensions.
	 * @param pt
	 */
	public void dragOverNotify(java.awt.Point pt){
		if(buildAlbum1.imageMain1.getAlbumMain().isInFullScreenAlbumDesigner()){
		 	parent.dragOverNotify(this.getParentPoint(pt));
		 	}
		}


	/**
	 * notify that we've exited the design window
	 *
	 */
	public void dragExitNotify(){
			if(buildAlbum1.imageMain1.getAlbumMain().isInFullScreenAlbumDesigner()){
				parent.dragExitNotify();
				}
			}

	/**
	 * The transfer and the drag listener are the parent, so a drop acts on the parent mat and not
	 * on this clone.
	 */
	public void dragGestureRecognized(DragGestureEvent e) {

		if(bBeingDragged)
			return;

		//The point where the drag occured
		java.awt.Point org = e.getDragOrigin();

		//Convert the point where they've moused down to a String key
		String id = overShape(org);
		if(id==null){
			return;
			}
			
		//If there is no image under the swatch don't drag anything
		if(!mapMatImageData.containsKey(id))
			return;

		ImageData selected = (ImageData)mapMatImageData.get(id);
			
		//This keeps popups from appearing after the drag has taken place
		bBeingDragged = true;

		//If the mouse was held down reset it...
		bMouseIsDown = false;

		//The thread in the mouseListener may still be running---need to set this false
		if(SystemPreferences.isMac)
			if(popUpMenu!=null)
				popUpMenu.setVisible(false);

		//Start the dragging process
		e.startDrag(DragSource.DefaultMoveDrop,null,new java.awt.Point(0, 0),new AlbumImageTransfer(selected,parent,id),
				parent);

		//Mark the image as being dragged on Mac
		if(SystemPreferences.isMac)
			buildAlbum1.setPageImageDragged(true, strMatID,selected.getID());
		}


	

	private java.awt.Point getParentPoint(java.awt.Point pt) {
		// The int cast truncates, so a round trip can lose a pixel. At ratio 2.5, clone x 10 gives
		// parent x 25, but parent x 26 maps back to clone x 10.
		return new java.awt.Point((int)(pt.getX()*dbRatioX),(int)(pt.getY()*dbRatioY));
		}
	
	
	public java.awt.Point getPointFromParent(java.awt.Point pt) {
		return new java.awt.Point((int)(pt.getX()/dbRatioX),(int)(pt.getY()/dbRatioY));
		}


	public AlbumMatPage getaAlbumPageParent() {
		return parent;
		}


	public void setbBeingDragged(boolean dragged) {
		bBeingDragged = dragged;
		}


	/** 
	 * This adds mouse listeners for double click and popup events
	 *
	 */
	protected void addMouseListeners() {
		addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent me) {
				if(me.getClickCount()==2){
					if(buildAlbum1.imageMain1.getAlbumMain().isInFullScreenAlbumDesigner()) {
						String overID = overShape(me.getPoint());
						if(overID!=null){
							if(mapMatImageData.containsKey(overID)){
								// Go to edit image screen
								Long cSetID = (Long)mapMatCropSets.get(overID);
								CropSet cSet = ((ImageData)mapMatImageData.get(overID)).getCropSet(cSetID);
								buildAlbum1.imageMain1.getAlbumMain().getFullScreenAlbumDesigner().showEditImage((ImageData)mapMatImageData.get(overID),cSet,parent);
								return;
								}
							}
						else {
							// if its not in an image then it is on the mat so Double click should change the mat
							showSelectMat();
							}
						}
					
					
					}
				}

		/**
		 * This event is fired when the mouse is released. If this is a popup trigger,
		 * the popup menu is displayed
		 * @param me MouseEvent
		 **/
		public void mouseReleased( MouseEvent me ) {
			if( me.isPopupTrigger() || (me.isControlDown() && !bBeingDragged))
				showPopUpMenu(me);

		
			bMouseIsDown = false;

		}

		/**
		 * This event is fired when the mouse is pressed. If this is a popup trigger,
		 * the popup menu is displayed
		 * @param me MouseEvent
		 */
		public void mousePressed(final MouseEvent me) {
			if(me.isPopupTrigger() || (me.isControlDown() && !bBeingDragged)) {
		
				showPopUpMenu(me);
				return;
				}
			bMouseIsDown = true;
		
			

			// On Mac, holding the mouse down shows the popup menu
			if(SystemPreferences.isMac) {
				Thread t = new Thread(new Runnable(){
					public void run() {
						try{
							Thread.sleep(400);
							}
						catch(Exception ex) {
							System.err.println("COULD NOT SLEEP "+ex);
							}
				
						SwingUtilities.invokeLater(new Runnable(){
							public void run() {
						if(bMouseIsDown && !bBeingDragged) {
							

								showPopUpMenu(me);
								repaint();
							
							}
							}
							});
						}
					});
				t.start();
				
				}
		}

		});
		}




	/**
	 * builds the popup menu for the selected region of the screen.  <br>
	 * NOTE:  This sets ptMouseClick to a new Point so that
	 * more popups can appear without messing up that coordinate for the previous popup
	 */
	protected void buildPopUp(MouseEvent me) {
		popUpMenu = new JPopupMenu();
		// Menu actions read ptMouseClick when they are chosen, so it must hold this popup's click
		// point.
		ptMouseClick = new Point();

		JMenuItem menuItem = new JMenuItem("Select Page Layout");
		menuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				showSelectMat();
				}
			});
		popUpMenu.add(menuItem);

		String id = overShape(me.getPoint());
		if(id!=null&&mapMatImageData!=null)
			if(mapMatImageData.containsKey(id)){
				menuItem = new JMenuItem("Remove Image");
				menuItem.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent ae) {
						removeImage(ptMouseClick);
						}
					});
				popUpMenu.add(menuItem);
				}

		menuItem = new JMenuItem("Clear Side");
		menuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				clearMatLayout();
				}
			});
		popUpMenu.add(menuItem);

		if(ImageMain.SHOW_TEMPLATE){
			menuItem = new JMenuItem("Composite Designer");
				menuItem.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent ae) {
						buildAlbum1.imageMain1.showTemplateDesigner();
					}
				});
			popUpMenu.add(menuItem);
			}

		}


	public void showPopUpMenu(MouseEvent e){

		// Popups appear only in the full screen album designer; outside it nothing is shown.
		if(buildAlbum1.imageMain1.getAlbumMain().isInFullScreenAlbumDesigner()) {
			buildPopUp(e);
			popUpMenu.show(e.getComponent(), e.getX(), e.getY());
			// The click is kept in clone coordinates; removeImage converts it to the parent's.
			ptMouseClick.setLocation(e.getX(), e.getY());
			// Marks this clone as the current page while its popup is open.
			buildAlbum1.currAlbumMatPage = this;
			}
			
		}

	/** Lets the parent select a new mat layout*/
	protected void showSelectMat() {
		
		parent.showSelectMat();
		}

	/** Removes the images and mat layout of the parent AlbumMatPage*/
	public void clearMatLayout() {
		// Images are removed before the layout is reset, then the parent repaints.
		parent.removeAllImages(false);
		parent.resetMatLayout(null,null);
		parent.repaint();
		}


	/**Removes the image from the parent at the parent's equivalent of the given point.
	 */
	protected void removeImage(java.awt.geom.Point2D ptRemove) {
		// The point must be a java.awt.Point, or the cast throws ClassCastException.
		parent.removeImage(this.getParentPoint((java.awt.Point)ptRemove));
		

		parent.repaint();
		}


	/**Removes the image from this clone at the clone's equivalent of the given parent point.
	 */
	public void removeImageClone(java.awt.geom.Point2D ptParentRemove) {
		// Calls the superclass directly, because this class's removeImage would forward the
		// removal back to the parent.
		super.removeImage(this.getPointFromParent((java.awt.Point)ptParentRemove));
		}
	}
