package com.torberel.client.album;

import com.torberel.client.ImageDataDropTarget;
import com.torberel.client.ImageMain;
import com.torberel.client.Order;
import com.torberel.utils.CropSet;
import com.torberel.utils.DnD;
import com.torberel.utils.ImageData;
import com.torberel.utils.ImageSize;
import com.torberel.utils.SwingUtils;
import com.torberel.utils.SystemPreferences;
import com.torberel.utils.XmlUtils;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.Autoscroll;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;
import java.awt.dnd.DropTarget;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;

import org.xml.sax.SAXException;

/**
 * One side of an album: images sit in the slots of a layout and can be dropped in, dragged out,
 * moved, swapped and re-laid out. Changes keep three per-slot maps in step (images, drawn
 * rectangles, crop set IDs) and adjust order quantities through UpdateOrder. Most end with
 * savePage, which refreshes the tracked full-screen clone and rewrites the page XML.
 */
public class AlbumMatPage extends AlbumMat implements ImageDataDropTarget.AlbumImageDropped, 
						ImageDataDropTarget.DnDListener, CropSet.CropSetSavedNotify, DragGestureListener,
						DragSourceListener,DnD.DnDSource,Autoscroll{
	
	final String PanPageMessage = "<html><p>PLEASE NOTE: This operation will cause a panorama to appear on separate pages.</p>"+
									"<p> Choose OK to continue the operation, or Cancel to leave the seleted mat in its current location.</p></html>";
	final String MaxPageMessage = "<html><p>PLEASE NOTE: This album has reached the maximum number of pages</p>"+
									"<p>recommended by the album company. We allow you to continue adding</p>"+
									"<p>pages, but it is up to y to make sure you can fit the additional</p>"+
									"<p>pages into the physical album.</p></html>";
	final String MaxPageTitle = "Recommended capacity reached";
	final String InsertMatTitle = "Insert Mat Operation";
	final String RemoveMatTitle = "Remove Mat Operation";
	final String UpdateMatTitle = "Move Mat Operation";
	
	protected AlbumMain mParentAlbum = null;  // AlbumMain object
	protected BuildAlbum buildAlbum1 = null;	// BuildAlbum object
	private AlbumCompany albumCompany1 = null; // Album Company object
 	protected String strMatID = null;	//the mat Unique ID
 	public Map mapMatImageData = null;		//a map of the LayoutID as a key, and ImageData as a value
 	public Map mapMatImageDimensions = null;	//a map of key = LayoutID value = Rectangle2D of location to draw
 	protected Map mapDefaultMats = null;	//default mat sets, keyed by number of images
 	public Map mapMatCropSets = null; // The Crop Set ID of each Image. Key : LayoutID
 	protected String strHighlightLayoutID = null;	//when dragging an image over a mat, the layoutID of the Shape to be highlighted (over shape)
 	public String strLayoutSwap = null;
 	public JPopupMenu popUpMenu = null;		//the on right click menu (popup menu)
 	public Point ptMouseClick = null;	//the point where the right click was made on the mat
 	protected List lstClones = null;		//Holds the clones of mat in the full screen album designer
 	protected SaveMatPage saveMatPage1 = null; // Saves the mat and updates its clones
 	protected UpdateOrder updateOrder1 = null; // Updates the order for an image on this mat
 	public AlbumMatPage thisAlbumMatPage = null; // A pointer to this AlbumMatPage
 	protected Color colorMatColor = null; // The color of the mat
 	protected Color	colorHighlightColor = null; // The color the mat turns when an image is dragged over it
 	private String strMatIndex = ""; // The order of this mat within the album.
 	private String strLayoutLabel = null; // The label of the current layout of this mat.
 	/**
 	 * Index 0 holds an ImageData and index 1 its source mat ID. setImage sets them, and
 	 * replaceMatImages consumes and clears them.
 	 */
 	protected Object[] moveImageSwapLayout = new Object[2]; // An array that holds information on an image that is to be added to this mat.
 	/**
 	 * Set for the whole drag and mirrored to clones. It blocks a second drag and the blue relayout
 	 * hint.
 	 */
 	protected boolean bBeingDragged = false; //an image of this mat or a clone is being dragged
 	protected boolean bMouseIsDown = false;	//used to determine if mouse is down when drag recognized
	/**
	 * Constructor for a new mat.
	 * 
	 * @param _buildAlbum1 the build album object
	 * @param mapLayout the Map of the Mat Layout within the album
	 * @param strMatLayoutID the mat layout ID
	 * @param dimMatDimension the dimension the of the mat
	 * @param dimMatOffset the offset of the mat within the album
	 * @param dimAlbumDimension the dimension of the album
	 * @param matColor the color of the mat background 
	 */
	public AlbumMatPage(BuildAlbum _buildAlbum1, Map mapLayout, String strMatLayoutID, Dimension dimMatDimension, 
						Dimension dimMatOffset, Dimension dimAlbumDimension, Color matColor){
		super(mapLayout, strMatLayoutID, dimMatDimension, dimMatOffset, dimAlbumDimension);
		buildAlbum1 = _buildAlbum1;
		albumCompany1 = buildAlbum1.albumCompany1;
		
		// A new mat gets a fresh ID, while a restored mat keeps its saved one.
		strMatID = createMatID();
		thisAlbumMatPage = this;
		setBackground(matColor);
		colorMatColor = matColor;
		setHighlightColor();
		setMatLayoutID(strMatLayoutID);
		// Reverse order: layout IDs iterate descending, which fixes the order images are painted,
		// saved and re-laid out.
		mapMatImageData = new TreeMap(Collections.reverseOrder());
		mapMatImageDimensions = new HashMap(); 
		mapMatCropSets = new HashMap();
		lstClones = new ArrayList();
		addMouseListeners();
		updateOrder1 = new UpdateOrder(this);
		saveMatPage1 = new SaveMatPage();
		setupDnD();
		ToolTipManager.sharedInstance().registerComponent(this);
		mParentAlbum = (_buildAlbum1.imageMain1.getAlbumMain());
	}
	
	/**
	 * Constructor. Rebuilds a mat from its saved details.
	 * 
	 * @param _buildAlbum1 the build album object
	 * @param _strMatID the mat Unique ID
	 * @param mapLayout the Map of the Mat Layout within the album
	 * @param dimMatDimension the dimension the of the mat
	 * @param dimMatOffset the offset of the mat within the album
	 * @param dimAlbumDimension the dimension of the album
	 * @param mapOpenAlbumPage the saved mat details
	 * @param matColor the color of the mat background 
	 */
	public AlbumMatPage(BuildAlbum _buildAlbum1,	String _strMatID, 
						Map mapLayout,	Dimension dimMatDimension, 
						Dimension dimMatOffset,	Dimension dimAlbumDimension, Map mapOpenAlbumPage,
						Color matColor){

		super(mapLayout, (String)mapOpenAlbumPage.get(AlbumMatPage.MAT_LAYOUT_ID), dimMatDimension, dimMatOffset, dimAlbumDimension);
		strMatID = _strMatID;
		buildAlbum1 = _buildAlbum1;
		albumCompany1 = buildAlbum1.albumCompany1;
		thisAlbumMatPage = this;
		setBackground(matColor);
		colorMatColor = matColor;
		setHighlightColor();
		updateOrder1 = new UpdateOrder(this);
		setMatLayoutID(strMatLayoutID);
		lstClones = new ArrayList();
		mapMatImageData = new TreeMap(Collections.reverseOrder());
		mapMatImageDimensions = new HashMap(); 
		mapMatCropSets = new HashMap();
		boolean saveLater = false;

		// Entries are restored from the highest index down. A slot is refilled only when both its
		// image and its crop set still exist in the project.
		if (mapOpenAlbumPage.containsKey("NumberOfImages")){
		
			String strLayoutID = null;
			// NumberOfImages counts the saved MatImage entries, indexed 0 to count - 1.
			int intPages = Integer.valueOf((String)mapOpenAlbumPage.get("NumberOfImages")).intValue();
			ImageData iData = null;
			String strImageName = null;
			String strCropSetID = null;
			CropSet cSet = null;
		
			for (int x = intPages - 1; x >= 0; x--){
			
				strLayoutID = (String)mapOpenAlbumPage.get(AlbumMatPage.MAT_IMAGE_LOCATION_ID+String.valueOf(x));
				strImageName = (String)mapOpenAlbumPage.get(AlbumMatPage.MAT_IMAGE_NAME+String.valueOf(x));
				iData = buildAlbum1.imageMain1.getProject().getImageData(strImageName);
				if (iData == null){
					// retry with a leading space in the name
					iData = buildAlbum1.imageMain1.getProject().getImageData(" "+strImageName);
				}
				if (iData != null){
					strCropSetID = (String)mapOpenAlbumPage.get(AlbumMatPage.CROPSET_ID+String.valueOf(x));
					cSet = iData.getCropSet(new Long(strCropSetID));
				}
				
				// Restored slots reuse the saved crop set ID and listen to it, so edits made
				// elsewhere reach cropSetSavedNotify.
				if (iData != null && cSet != null) {
					addImageData(strLayoutID, iData);
					cSet.addListener(this);
					mapMatCropSets.put(strLayoutID, new Long(strCropSetID));
					setImageDimensions(iData, strLayoutID, cSet);
					buildAlbum1.updateImagesInAlbum(iData.getID());
					
				} else {
					// A dropped entry marks the page for the rewrite below, so the file stops
					// referencing it.
					saveLater = true;
					System.err.println("REMOVING IMAGE FROM ALBUM BECUASE CROPSET DOES NOT EXIST !!! YOU MIGHT WANT TO CHECK ALBUM MAT PAGE LN ~187 ");
					System.err.println("IMAGE :" + iData +" crop id "+strCropSetID);
				}
			}
		}

		addMouseListeners();
		setupDnD();
		saveMatPage1 = new SaveMatPage();

		// Saved only after listeners, drag and drop, and saveMatPage1 are set up.
		if (saveLater)
			savePage();
		
		ToolTipManager.sharedInstance().registerComponent(this);
		mParentAlbum = (_buildAlbum1.imageMain1.getAlbumMain());
	}
	
	/**
	 * Setup DnD.
	 *
	 */
	private void setupDnD(){
		
		// This mat is a drop target through ImageDataDropTarget, which needs the installed
		// DropTarget handed back. It is also a drag source for copy or move gestures on itself.
		ImageDataDropTarget iTarget = new ImageDataDropTarget(this);
		setDropTarget(new DropTarget(this, iTarget));
		iTarget.setDropTarget(getDropTarget());
		iTarget.setAlbumImageListener(this);
				
		DragSource dSource = DragSource.getDefaultDragSource();
 		dSource.createDefaultDragGestureRecognizer(
			this,
			DnDConstants.ACTION_COPY_OR_MOVE,
			this);

	}

	/**
	 * AWT calls this at the end of every drag started here, whatever the outcome, so the highlight
	 * and drag flags on this mat and its clones are always reset.
	 */
	public void dragDropEnd(DragSourceDropEvent dsde) {
		strHighlightLayoutID = null;
		nullClonesStrHighlightLayoutID();
		bBeingDragged = false;
		setClonesBeingDragged(false);
		repaint();
	}

	public void dragEnter(DragSourceDragEvent dsde) {
	}

	public void dragExit(DragSourceEvent dse) {
	}

	public void dragOver(DragSourceDragEvent dsde) {
	}

	public void dropActionChanged(DragSourceDragEvent dsde) {
	}

	/**
	 * One drag at a time across this mat and its clones, and only a filled slot can start one.
	 */
	public void dragGestureRecognized(DragGestureEvent e) {
			if (bBeingDragged)
				return;
			Point org = e.getDragOrigin();
			String id = overShape(org);
			if (id == null)
				return;
			if (!mapMatImageData.containsKey(id)){
				return;
			} 
			ImageData selected = (ImageData)mapMatImageData.get(id);
			bBeingDragged = true;
			setClonesBeingDragged(true);
			// Cleared so the release that ends this gesture is not taken as a light-table drop in
			// mouseReleased.
			bMouseIsDown = false;
			// On the Mac a quick second press opens the popup, which would otherwise stay open
			// over the drag.
			if (SystemPreferences.isMac && popUpMenu != null)
				popUpMenu.setVisible(false);
			e.startDrag(
						DragSource.DefaultMoveDrop, 
						null,
						new Point(0,0),
						new AlbumImageTransfer(selected, this,id),
						this); 
	}
	
	/**
	 * Same checks as dragGestureRecognized, for callers that start the drag themselves. Null means
	 * no drag.
	 */
	public Transferable handleDragRecgonized(Point pt){
		if (bBeingDragged)
			return null;
		String id = overShape(pt);
		if (id == null)
			return null;
		if (!mapMatImageData.containsKey(id))
			return null;
		ImageData selected = (ImageData)mapMatImageData.get(id);
		bBeingDragged = true;
		setClonesBeingDragged(true);
		bMouseIsDown = false;
		if (SystemPreferences.isMac && popUpMenu != null)
			popUpMenu.setVisible(false);
		 return new AlbumImageTransfer(selected, this,id);
	}

	/**
	 * Counterpart of dragDropEnd for drags started through handleDragRecgonized.
	 */
	public void handleDropEnd(Point pt){
		strHighlightLayoutID = null;
		nullClonesStrHighlightLayoutID();
		bBeingDragged = false;
		setClonesBeingDragged(false);
		repaint();
	}
	/**
	 * Sets the drag state of the clones in the fullscreen album designer.
	 * @param dragged is being dragged
	 */
	public void setClonesBeingDragged(boolean dragged){
		AlbumMat am = null;
		Iterator i = lstClones.iterator();
		while (i.hasNext()){
			am = (AlbumMat)i.next();
			if (am instanceof AlbumMatPageClone){
				((AlbumMatPageClone)am).setbBeingDragged(dragged);
				
			} else if (am instanceof AlbumMatPagePanoramaClone){
				((AlbumMatPagePanoramaClone)am).setbBeingDragged(dragged);
			}
		}
	}
	
	
	long macClickStamp = 0;
	protected void addMouseListeners(){
	
		addMouseListener(new MouseAdapter(){
		
			public void mousePressed(MouseEvent e) {

				// On the Mac a second press within 350 ms opens the popup instead of counting as a
				// press. The stamp is not renewed on that path.
				if (SystemPreferences.isMac && System.currentTimeMillis() - macClickStamp < 350){
					showPopUpMenu(e);
					return;
				}
				macClickStamp = System.currentTimeMillis();
				bMouseIsDown = true;
			} 
			
			public void mouseClicked(MouseEvent e){
				
				// Mac popups come only from mousePressed and mouseReleased.
				if (SystemPreferences.isMac)
					return;
				
				if (e.isPopupTrigger()){
					showPopUpMenu(e);
					
				}
			}
			
			public void mouseReleased(MouseEvent e) {
				if (e.isPopupTrigger()){
					showPopUpMenu(e);
					return;
				} else {
					// In the full-screen designer, outside Windows, releasing over a slot places
					// clones of the light-table selection there and clears the selection.
					if (bMouseIsDown){
						if (buildAlbum1.imageMain1.getAlbumMain().isInFullScreenAlbumDesigner()){
							strHighlightLayoutID = null;
							nullClonesStrHighlightLayoutID();
							if (overShape(e.getPoint()) != null && !SystemPreferences.isWindows){
								ImageMain im = ImageMain.mainImageMain;
								if ((im.getAlbumMain().getFullScreenAlbumDesigner()).lightTablePanelFullScreen.imagesSelected().size() > 0){
									ArrayList ims = (im.getAlbumMain().getFullScreenAlbumDesigner()).lightTablePanelFullScreen.getImageSelected();
									String id = overShape(e.getPoint());
									if (id == null)
										return;
									
									ImageData iData = null;
									ImageData[] idData = new ImageData[ims.size()];
									
									int x = 0;
									Iterator itr = ims.iterator();
									while (itr.hasNext()){
										
										iData = (ImageData)((ImageData)itr.next()).clone();
										idData[x] = iData;
										x++;
									}
									
									im.getAlbumMain().updateAlbum(id, idData);
									(im.getAlbumMain().getFullScreenAlbumDesigner()).lightTablePanelFullScreen.setImageSelected(null);
								}
							}
						}	
						bMouseIsDown = false;
					}
				}
			}
		});
		// Added after the adapter above, which reads bMouseIsDown on release before this one clears it.
		addMouseListener(new AlbumMatPageMouseListener(this));
	}
	
	/**
	 * Over a slot, the slot is highlighted here and in the clones. Elsewhere, an outside image
	 * turns the mat blue when a drop would switch it to the default layout with one more slot.
	 */
	public void dragOverNotify(java.awt.Point pt){
		boolean bOverMat = true;
	
		String id = overShape(pt);
		if (id != null){
			strHighlightLayoutID = id;
			setClonesStrHighlightLayoutID(pt);
			setBackground(colorMatColor);
			tellClonesSetBackground(colorMatColor);
			repaint();
			bOverMat = false;
		}
		
		if (bOverMat && !bBeingDragged){
			if ((getMapLayout() == null || 
					(mapMatImageData.size() == getMapLayout().size() && mapDefaultMats != null))
					&& getDefaultMat() != null){
				tellClonesSetBackground(Color.blue);
				setBackground(Color.blue);
				repaint();
			}
			if (strHighlightLayoutID != null){
				nullClonesStrHighlightLayoutID();
				strHighlightLayoutID = null;
				repaint();
			}
		}
		
	}
	
	public void tellClonesSetBackground(Color c){
		AlbumMat am = null;
		Iterator i = lstClones.iterator();
		while (i.hasNext()){
			am = (AlbumMat)i.next();
			if (am instanceof AlbumMatPageClone){
				((AlbumMatPageClone)am).setBackground(c);
				
			} else if (am instanceof AlbumMatPagePanoramaClone){
				((AlbumMatPagePanoramaClone)am).setBackground(c);
			}
		}
	}
	
	public void nullClonesStrHighlightLayoutID(){
		AlbumMat am = null;
		Iterator i = lstClones.iterator();
		while (i.hasNext()){
			am = (AlbumMat)i.next();
			if (am instanceof AlbumMatPageClone){
				((AlbumMatPageClone)am).strHighlightLayoutID = null;
			} else if (am instanceof AlbumMatPagePanoramaClone){
				((AlbumMatPagePanoramaClone)am).strHighlightLayoutID = null;
			}
			am.repaint();
		}
	}
	
	public void setClonesStrHighlightLayoutID(Point pt){
		AlbumMat am = null;
		Iterator i = lstClones.iterator();
		while (i.hasNext()){
			am = (AlbumMat)i.next();
			if (am instanceof AlbumMatPageClone){
				AlbumMatPageClone amC = (AlbumMatPageClone)am; 
				amC.strHighlightLayoutID = amC.overShape(amC.getPointFromParent(pt));
			} else if (am instanceof AlbumMatPagePanoramaClone){
				AlbumMatPagePanoramaClone amP = (AlbumMatPagePanoramaClone)am;
				amP.strHighlightLayoutID = amP.overShape(amP.getPointFromParent(pt));
				// A panorama clone mirrors the highlight onto its opposite page.
				amP.pageOpposite.strHighlightLayoutID = amP.strHighlightLayoutID;
				amP.pageOpposite.repaint();
			}
			am.repaint();
		}
	}
	
	/**
	 * True if any layout shape contains the point, regardless of order.
	 */
	private boolean isOverShape(java.awt.Point pt){
	
		if (getMapLayout() == null)
			return false;
		
		Iterator itr = getMapLayout().values().iterator();
		while (itr.hasNext()){
		
			if (((Shape)itr.next()).contains(pt))
				return true;
		}
		
		return false;
	}
	/**returns the layout ID of the topmost shape containing the point, checking the last shape first**/
	protected String overShape(java.awt.Point pt){
	
		if (getMapLayout() == null)
			return null;
			
		if (getMapLayout().size() == 0)
			return null;
		
		
		String lastID = null;
		ListIterator itr = listOfLayoutIdsInOrder.listIterator(listOfLayoutIdsInOrder.size());
		while(itr.hasPrevious()) {
			lastID = (String)itr.previous();
			if (((Shape)mapLayout.get(lastID)).contains(pt)){
				return lastID;
			}
		}
		
		
		return null;
	}
	
	/**
	 * Returns the mat's own list, so callers see and change it directly.
	 */
	public ArrayList getIDsInSequence(){
		
		return listOfLayoutIdsInOrder;
	}
	
	public Map getMapRotations(){
		
		return mapRotations;
	}
	
	public void dragExitNotify(){
		strHighlightLayoutID = null;
		nullClonesStrHighlightLayoutID();
		setBackground(colorMatColor);
		tellClonesSetBackground(colorMatColor);
		repaint();
	}
	
	/**
	 * Rebuilt on every show, so "Remove Image" appears only when the click is over a filled slot.
	 */
	protected void buildPopUp(MouseEvent me){
	
		popUpMenu = new JPopupMenu();
		ptMouseClick = new Point();
		
		JMenuItem menuItem = new JMenuItem("Select Page Layout");
			menuItem.addActionListener(new ActionListener(){
			
				public void actionPerformed(ActionEvent ae){

					showSelectMat();
				}
			});
		popUpMenu.add(menuItem);
		
		String id = overShape(me.getPoint());
		
		if (id != null && mapMatImageData != null && mapMatImageData.containsKey(id)){
		
			menuItem = new JMenuItem("Remove Image");
			menuItem.addActionListener(new ActionListener(){
			
				public void actionPerformed(ActionEvent ae){
					
					// Reads ptMouseClick, which showPopUpMenu sets right after showing the menu,
					// before any item can be chosen.
					removeImage(ptMouseClick);
				}
			});
			popUpMenu.add(menuItem);
		}
		
		menuItem = new JMenuItem("Clear Side");
		menuItem.addActionListener(new ActionListener(){
		
			public void actionPerformed(ActionEvent ae){
		
				clearMatLayout();			
			}
		});
		
		popUpMenu.add(menuItem);
		
		ActionListener insertPageListener = new ActionListener() {
			public void actionPerformed(ActionEvent event){
				changeCursor(Cursor.WAIT_CURSOR);
				insertMat();
				changeCursor(Cursor.DEFAULT_CURSOR);			
			}
		};
		menuItem = new JMenuItem("Insert Side");
		menuItem.addActionListener(insertPageListener);
		popUpMenu.add(menuItem);

		ActionListener removePageListener = new ActionListener(){
			public void actionPerformed(ActionEvent event){
				changeCursor(Cursor.WAIT_CURSOR);
				removeMat();
				changeCursor(Cursor.DEFAULT_CURSOR);			
			}
		};
		menuItem = new JMenuItem("Remove Side");
		menuItem.addActionListener(removePageListener);
		popUpMenu.add(menuItem);
			
		if (ImageMain.SHOW_TEMPLATE){
			menuItem = new JMenuItem("Composite Designer");
			menuItem.addActionListener(new ActionListener(){
			
				public void actionPerformed(ActionEvent ae){
				
					(buildAlbum1.imageMain1).showTemplateDesigner();
				}
			});
			popUpMenu.add(menuItem);
		}
		JMenu subMenu = new JMenu("View Full Screen");
		menuItem = new JMenuItem("Selected Side");
		menuItem.addActionListener(new ActionListener(){
			
				public void actionPerformed(ActionEvent ae){
				
					buildAlbum1.showMatFullScreenNonDesigner(thisAlbumMatPage, false);
				}
			});
		subMenu.add(menuItem);
		
		menuItem = new JMenuItem("Both Sides (Shift + Click)");
		menuItem.addActionListener(new ActionListener(){
			
			public void actionPerformed(ActionEvent ae){
			
				buildAlbum1.showMatFullScreenNonDesigner(thisAlbumMatPage, true);
			}
		});
		subMenu.add(menuItem);

		popUpMenu.add(subMenu);

		menuItem = new JMenuItem("Move To");
		menuItem.addActionListener(new ActionListener(){
		
			public void actionPerformed(ActionEvent ae){
		
				buildAlbum1.showMovePageDialog();			
			}
		});
		popUpMenu.add(menuItem);
	}
	
	public void showPopUpMenu(MouseEvent e){
		// Both mouse listeners may ask on one gesture (press and release); the menu shows once.
		if (popUpMenu != null && popUpMenu.isVisible())
			return;
		// The popup and buildAlbum1.currAlbumMatPage are set together under the album's lock.
		synchronized (buildAlbum1){
			buildPopUp(e);
			popUpMenu.show(e.getComponent(), e.getX(), e.getY());
			ptMouseClick.setLocation(e.getX(), e.getY());
			buildAlbum1.currAlbumMatPage = thisAlbumMatPage;
		}
	}

	/**
	 * Draws empty slots in light gray, then the highlighted slot, then each image clipped to its
	 * slot, then drawLayoutBorders, and last the yellow outline of the highlighted slot. Each slot
	 * is drawn in its rotated space, and the transform rotateLayout returns, when not null, is set
	 * back afterwards.
	 */
	public void paintMat(Graphics2D g2){
		
		if (getMapLayout() == null)
			return;
		
		Rectangle rectVisible = getVisibleRect();
		Rectangle matRect = new Rectangle(getMatDimension());
		Shape aShape = null;
		g2.setColor(Color.lightGray);
		Map.Entry me = null;
		AffineTransform at = null;
		// The gray fill for empty slots is skipped when every slot is filled.
		if (mapMatImageData.size() != getMapLayout().size()){
		
			Iterator itr = getMapLayout().entrySet().iterator();
			while (itr.hasNext()){
			
				me = (Map.Entry)itr.next();
				if (!mapMatImageData.containsKey(me.getKey())){
					aShape = (Shape)me.getValue();
					at = rotateLayout((String)me.getKey(), aShape.getBounds(), g2);
					g2.fill(aShape);
					if (at != null)
						g2.setTransform(at);
				}
			}
		}
		
		//-----highlight the shape under the dragged image
		aShape = null;
		if (strHighlightLayoutID != null){
		
			aShape = (Shape)getMapLayout().get(strHighlightLayoutID);
			if (aShape != null){
			
				g2.setColor(colorHighlightColor);
				at = rotateLayout(strHighlightLayoutID, aShape.getBounds(), g2);
				g2.fill(aShape);
				if (at != null)
					g2.setTransform(at);
			}
		}
					
		Shape clipShape = null;
		ImageData iData = null;
		BufferedImage bi = null;
		CropSet cSet = null;
		Iterator i = mapMatImageData.entrySet().iterator();
		while (i.hasNext()){
		
			me = (Map.Entry)i.next();
			Rectangle2D rect = (Rectangle2D)mapMatImageDimensions.get(me.getKey());
			// The clip is rebuilt per image: the slot shape in rotated space, the visible
			// rectangle in unrotated space, then the mat bounds in rotated space again.
			g2.setClip(null);
			clipShape = (Shape)getMapLayout().get(me.getKey());
			if (clipShape != null){
				at = rotateLayout((String)me.getKey(), clipShape.getBounds(), g2);
				g2.clip(clipShape);
			}
			if (at != null)
				g2.setTransform(at);
			g2.clip(rectVisible);
			if (at != null)
				rotateLayout((String)me.getKey(), clipShape.getBounds(), g2);
			g2.clip(matRect);	
			// If crop mask is BW or Sepia use the Image data's demo image, otherwise use the regular low res one.
			iData = (ImageData)me.getValue();
			cSet = iData.getCropSet((Long)mapMatCropSets.get(me.getKey()));
			// Black-and-white and sepia crops use the matching low-res demo image.
			if (cSet.isBlackAndWhite()){
				bi = ((ImageData)me.getValue()).getLowResDemoImageBW();
			} else if (cSet.isSepia()){
				bi = ((ImageData)me.getValue()).getLowResDemoImageSepia();
			} else {
				bi = ((ImageData)me.getValue()).getLowResImage();
			}
			// A rotated crop is drawn stretched to the slot bounds. Otherwise the image goes at
			// the rectangle setImageDimensions stored, with any overflow clipped.
			if (cSet.isRotated()){
				bi = cSet.getCropSetARImage(bi, cSet.getCropSetAspectRatio(iData.getHighResSize()));
				g2.drawImage(bi, (int)clipShape.getBounds().getX() , (int)clipShape.getBounds().getY(), 
								(int)clipShape.getBounds().getWidth(), (int)clipShape.getBounds().getHeight(), this);
			} else if (rect != null){
				g2.drawImage(bi, (int)rect.getX() , (int)rect.getY(), (int)rect.getWidth(), (int)rect.getHeight(), this);
			}
			if (at != null)
				g2.setTransform(at);
		}
		drawLayoutBorders(g2);
		
		if (aShape != null){
			
			at = rotateLayout(strHighlightLayoutID, aShape.getBounds(), g2);
			// On the Mac a panorama refills the highlight over its images before the outline.
			if (SystemPreferences.isMac && this instanceof AlbumMatPagePanorama){
				g2.setColor(colorHighlightColor);
				g2.fill(aShape);
			}
			g2.setColor(Color.yellow);
			BasicStroke bStroke = new BasicStroke(2.0F);
			g2.setStroke(bStroke);
			g2.draw(aShape);
			if (at != null)
				g2.setTransform(at);
		}
	}
	
	
	/**
	 * Draw outlines of layouts that do not have an image.
	 * @param g2 the graphics context to draw on
	 */
	protected void drawLayoutBorders(Graphics2D g2){
		
		// Only layouts listed in lstDrawLayoutBorders that exist and are still empty get a fill
		// and a black outline.
		if (lstDrawLayoutBorders.size() > 0){
			Object obj = null;
			Shape shape = null;
			Iterator itr = lstDrawLayoutBorders.iterator();
			while (itr.hasNext()){
				obj = itr.next();
				if (getMapLayout().containsKey(obj)  && !mapMatImageData.containsKey(obj)){
					shape = (Shape)getMapLayout().get(obj);
					g2.setColor(Color.lightGray);
					g2.fill(shape);
					g2.setColor(Color.black);
					g2.draw(shape);
				}
			}
		}
	}
	
	
	/**
	 * returns randomly created mat id
	 */
	public static String createMatID(){
	
		// Math.random() times the current milliseconds, as a decimal string; e.g. 0.5 and 1000
		// give "500.0".
		double dbID = Math.random() * System.currentTimeMillis();
		return String.valueOf(dbID);
	}
	
	public void resetMatLayout(Map mapLayout, String strMatLayoutID){
		
		resetMatLayout(mapLayout, strMatLayoutID, null);
	}
	
	/**
	 * Method called when reseting the layout with an additional image
	 * @param mapLayout
	 * @param strMatLayoutID
	 * @param iData the new image
	 */	
	public void resetMatLayout(Map mapLayout, String strMatLayoutID, ImageData iData){
	
		// Adding an image already on this mat asks first. Options are {"Cancel", "OK"}, so only
		// index 0 cancels, and any other result, including -1 from closing the dialog, continues.
		if (mapMatImageData.values().contains(iData)){
			int n = -1;
			Object[] okCancel = {"Cancel", "OK"};
			if (buildAlbum1.imageMain1.getAlbumMain().isInFullScreenAlbumDesigner()){
				n = JOptionPane.showOptionDialog(buildAlbum1.imageMain1.getAlbumMain().getFullScreenAlbumDesigner(),					// The Frame in which the message is displayed
						
					 "<html><p>"+"Image: "+iData.getName()+" </p><p> "+"has already been used in this album. Press OK to continue </p>"+
												"<p>adding this image, or Cancel if you do not wish to add it.</p></html>",		// The description needed to get the user's attention
					 "Duplicate Image", 						// The title of the frame
			  				JOptionPane.YES_NO_OPTION, 
			  				JOptionPane.WARNING_MESSAGE, 
			  				null, 
			  				okCancel, 
			  				okCancel[1]); 
			} else {
				n = JOptionPane.showOptionDialog(buildAlbum1.imageMain1, 							// The Frame in which the message is displayed
						
					 "<html><p>"+"Image: "+iData.getName()+" </p><p> "+"has already been used in this album. Press OK to continue </p><p>"+
												"adding this image, or Cancel if you do not wish to add it.</p></html>",			// The description needed to get the user's attention
					 "Duplicate Image", 						// The title of the frame
			  				JOptionPane.YES_NO_OPTION, 
			  				JOptionPane.WARNING_MESSAGE, 
			  				null, 
			  				okCancel, 
			  				okCancel[1]); 
			}
	    	if (n == 0) // "Cancel"
	    		return;
		}
		// Quantities for the current images are taken back here, and replaceMatImages adds them
		// again for the new slots.
		removeAllOrders();
		if (strMatLayoutID != null && !strMatLayoutID.equals("") && buildAlbum1 != null){
			String strNumPages = buildAlbum1.getAlbumCompany().getModelSizeMatAttribute(strMatLayoutID, "Pages");
			// A layout whose Pages attribute is "2" goes to buildAlbum1.addPanorama and nothing
			// else happens here. The orders above have already been taken back.
			if (strNumPages != null && "2".equals(strNumPages)){
				buildAlbum1.addPanorama(this, strMatLayoutID, mapLayout, iData);
				return;
			}
		}			
		
		setupLayout(mapLayout);
		setMatLayoutID(strMatLayoutID);
		// Images already here are passed as allowed duplicates, so showReplaceMatImageDuplicates
		// does not ask about them again.
		ArrayList lstAllowDuplicates = new ArrayList(mapMatImageData.values());
		if (iData != null)
			addImageData("AddThisData", iData);
		replaceMatImages(null, null, lstAllowDuplicates, null, null);
		updateAllImagesInTheEditOrder();
		repaint();
		savePage();
	}
	
	public void setMatLayoutID(String strID){
	
		// A null layout ID gives an empty label when buildAlbum1 is set. The tooltip is refreshed
		// only when a label exists.
		strMatLayoutID = strID;
		if (strID != null){
			if (!strID.equals("") && buildAlbum1 != null)
				strLayoutLabel = buildAlbum1.getAlbumCompany().getModelSizeMatAttribute(strMatLayoutID, "ID");
			
		} else if (buildAlbum1 != null){
			strLayoutLabel = "";
		}
		if (strLayoutLabel != null)
			setToolTipText(strMatIndex+" "+strLayoutLabel);
	}
	
	public String getLayoutLabel(){
		return strLayoutLabel;
	}
	
	
	/**
	 * Values below 1 leave the previous index text, which starts out empty.
	 */
	public void setMatIndex(int index){
		if (index > 0)
			strMatIndex = "#"+String.valueOf(index);
	}
	
	public String getToolTipText(MouseEvent event){
		
		Point p = null;
		String loc = null;

		if (event != null){
			p = event.getPoint();
			loc = overShape(p);
		}
		String strTip = strMatIndex;
		if (strLayoutLabel != null && !"".equals(strLayoutLabel))
			strTip += " Mat ID: "+strLayoutLabel;
		// Over a filled slot the tip is the image name; otherwise it is the mat index and label.
		if (event != null && loc != null){
			ImageData iData = (ImageData)mapMatImageData.get(loc);
			if (iData == null)
				return strTip;
			return iData.getName();
		} else
			return strTip;
	}
	
	/**
	 * Images are removed without saving, and resetMatLayout with a null layout then saves the
	 * emptied page.
	 */
	public void clearMatLayout(){
		changeCursor(Cursor.WAIT_CURSOR);
		removeAllImages(false);
		resetMatLayout(null, null);
		repaint();
		changeCursor(Cursor.DEFAULT_CURSOR);
	}
	
	/**
	 * Change the cursor
	 * @param cursorType
	 */
	protected void changeCursor(int cursorType){
		if (ImageMain.mainImageMain.getAlbumMain().isInFullScreenAlbumDesigner()){
			ImageMain.mainImageMain.getAlbumMain().getFullScreenAlbumDesigner().setCursor(new Cursor(cursorType));
		} else {
			ImageMain.mainImageMain.setCursor(new Cursor(cursorType));
		}
		buildAlbum1.setCursor(new Cursor(cursorType));
		// The menu bar is disabled while the wait cursor shows and enabled again with the default
		// cursor. Other cursor types leave it as it is.
		if (cursorType == Cursor.WAIT_CURSOR)
			ImageMain.mainImageMain.getAlbumMain().setMenuBarEnabled(false);
		else if (cursorType == Cursor.DEFAULT_CURSOR)
			ImageMain.mainImageMain.getAlbumMain().setMenuBarEnabled(true);
		
	}
	
	/**
	 * Shows the confirmation dialog.
	 * @param message the message to show
	 * @param title the dialog title
	 * @return ok / cancel
	 */
	protected boolean showConfirmDialog(String message, String title){
		// True only for OK; Cancel or closing the dialog gives false.
		boolean returnCode = false;
		returnCode = (JOptionPane.showOptionDialog(mParentAlbum.mParentFrame,
										message,
										title,
										JOptionPane.OK_CANCEL_OPTION,
										JOptionPane.WARNING_MESSAGE,
										null, null, null) == JOptionPane.OK_OPTION);
		return returnCode;
	}
	
	public void insertMat(){
		
		boolean insertMat = true;
		// Each warning is asked only if the previous one was accepted.
		if (insertMat && buildAlbum1.isAlbumAtPageMax())
			insertMat = showConfirmDialog(MaxPageMessage, MaxPageTitle);
		if (insertMat && buildAlbum1.causesPanOffset(this))
			insertMat= showConfirmDialog(PanPageMessage,InsertMatTitle);
		if (insertMat)
			buildAlbum1.insertMat(this);
	}
	
	public void removeMat(){
		boolean removeMat = true;
		if (buildAlbum1.causesPanOffset(this))
			removeMat = showConfirmDialog(PanPageMessage, RemoveMatTitle);
		// Images are removed first so their order quantities are taken back before the mat goes.
		if (removeMat){
			removeAllImages(false);
			buildAlbum1.removeMat(this);
		}
	}
	
	/**
	 * shows the select different mat layout dialog
	 */
	protected void showSelectMat(){
		// One ShowAllMats is kept on buildAlbum1 and refreshed for this mat on later calls.
		if (buildAlbum1.showAllMats1 == null)
			buildAlbum1.showAllMats1 = new ShowAllMats(thisAlbumMatPage, buildAlbum1, mapMatImageData.size(), getMatLayoutID());
		else
			buildAlbum1.showAllMats1.addMats(mapMatImageData.size(), getMatLayoutID(), this);
	}
	
	/**
	 * Sets the mapDefaultMats variable
	 */
	public void setDefaultMats(Map defaultMats){

		// Null falls back to the album's default mats.
		if (defaultMats != null)
			mapDefaultMats = defaultMats;
		else
			mapDefaultMats = buildAlbum1.getDefaultMats();
	}
	
	/**
	 * Returns the default mat for one more image than the mat currently holds
	 * @return list the default mat & layout, or null if there is none
	 */
	protected List getDefaultMat(){

		// Keyed by image count. The list holds the layout ID at index 0 and the layout map at
		// index 1, so a mat with 3 images looks up key 4.
		if (mapDefaultMats.containsKey(new Integer(mapMatImageData.size()+1)))
			return (List)mapDefaultMats.get(new Integer(mapMatImageData.size()+1));
		return null;
	}
	
	/**
	 * creates and returns a new clone, reset with the image order and cropping info
	 * @param dimCloneDimension the dimension the of the mat
	 * @param dimCloneOffset the offset of the mat within the album
	 * @param bTrack true = keep the clone in the list of tracked clones
	 * @return the new clone
	 */
	public FullScreenClone createClone(Dimension dimCloneDimension, Dimension dimCloneOffset, boolean bTrack){
	
		// The clone's offset adds this mat's own offset to the given one.
		AlbumMatPageCloneFullScreen apc1 = new AlbumMatPageCloneFullScreen(
								buildAlbum1, 
								this, 
								getPreferredSize(),
								dimCloneDimension, 
								new Dimension((dimCloneOffset.width + getMatOffset().width), (dimCloneOffset.height + getMatOffset().height)),
								getAlbumDimension(),
								getBackground());

		if (bTrack){
		
			// At most one tracked clone: a new one replaces the clone at index 0.
			if (lstClones.size() < 1)
				lstClones.add(apc1);
			else {
				
				lstClones.remove(0);
				lstClones.add(apc1);
			}
		}
		apc1.mapMatCropSets = mapMatCropSets; // the clone shares this mat's crop sets
		updateClone(apc1);
		return apc1;
	}
	
	public void removeClone(FullScreenClone ampc){
		
		lstClones.remove(ampc);
	}
	
	protected void updateClone(FullScreenClone ampc1){
	
		// Clones receive integer copies of the image rectangles, rounded outward by getBounds,
		// never the mat's own Rectangle2D objects.
		Map temp = new HashMap();
		Map.Entry me = null;
		Iterator it = mapMatImageDimensions.entrySet().iterator();
		while (it.hasNext()){
		
			me = (Map.Entry)it.next();
			temp.put(me.getKey(), new Rectangle(((Rectangle2D)me.getValue()).getBounds()));
		}
		
		// Null updates every tracked clone.
		if (ampc1 == null){
		
			Iterator itr = lstClones.iterator();
			while (itr.hasNext()){
			
				((FullScreenClone)itr.next()).updateMe(buildAlbum1.getMatLayout(getMatLayoutID()), mapMatImageData, temp);
			}
			
		} else {
		
			ampc1.updateMe(buildAlbum1.getMatLayout(getMatLayoutID()), mapMatImageData, temp);
		}
	}
	
	private void instructCloneSwitch(String strLayoutID, AlbumMatPage swapPage, String swapLayoutID){
	
		clearCloneBImages(strLayoutID);
		swapPage.clearCloneBImages(swapLayoutID);
	}
	
	public void clearCloneBImages(String strLayoutID){
	
		FullScreenClone fsc = null;
		Iterator itr = lstClones.iterator();
		while (itr.hasNext()){
		
			fsc = (FullScreenClone)itr.next();
			fsc.clearBImage(strLayoutID);
		}
	}
	
	public void showMatFullScreen(int num){
		if (num == 1)
			buildAlbum1.showMatFullScreen(thisAlbumMatPage, false);
		else buildAlbum1.showMatFullScreen(thisAlbumMatPage, true);
		
		}
	
	protected void setHighlightColor(){
	
		// The highlight must differ from the mat, so a gray mat highlights in dark gray.
		if (colorMatColor == Color.gray)
			colorHighlightColor = Color.darkGray;
		else
			colorHighlightColor = Color.gray;
	}
	
	public void setImageList(ArrayList list, Point pt){
		
		if (list == null)
			return;		
		// Only the first image of the list is used.
		ImageData iData = (ImageData)list.get(0);
		if (iData.isTrash()){
			String msg = "<html>Please take the image out of the trash <p>before adding it to an album.";
			SwingUtils.showMessageLater(this, msg, "Remove From Trash", JOptionPane.WARNING_MESSAGE);
			dragExitNotify();
			return;
		}
		setImage(iData, pt, null, null);
	}
	
	public void setAlbumImageDropped(ImageData iData, java.awt.Point pt, String strID, String matSlotID){
		
		setImage(iData, pt, strID, matSlotID);
	}
	
	/**
	 * sets the image to the overlapped layout
	 * @param iData
	 * @param pt
	 * @param sourceMatID the source mat from which the image is being moved (including itself)
	 * @param matSlotID the ID of the mapLayout slot the image was moved from
	 */
	public void setImage(ImageData iData, Point pt, String sourceMatID, String matSlotID){
		
		boolean bSameMat = false;
		if (sourceMatID != null)
			bSameMat = sourceMatID.equals(strMatID);
		
		// A non-panorama mat switches to the default layout with one more slot in two cases.
		// Either it has no layout, or it is full and the drop lands outside every slot and comes
		// from another mat or the light table. With no default layout for that count, the drop
		// does nothing.
		if (!(this instanceof AlbumMatPagePanorama) && (getMapLayout() == null || 
			((mapMatImageData.size() == getMapLayout().size()) && 
			 (!isOverShape(pt) &&
			  !bSameMat)
			)
		   )
		   ){ 
		
			ArrayList defaultMats = (ArrayList)getDefaultMat();
			if (defaultMats != null){
			
				// An image from another mat is held back and placed after the relayout by
				// replaceMatImages, so resetMatLayout gets no new image.
				if (sourceMatID != null){
				
					moveImageSwapLayout[0] = iData;
					moveImageSwapLayout[1] = sourceMatID;
					iData = null;
				}
				resetMatLayout((Map)defaultMats.get(1), (String)defaultMats.get(0), iData);
			}
			
		} else { // handle the dropping of an image onto a slot of the current layout
			if (getMapLayout() != null){
				String strSameLayoutID = null;
				Map.Entry me = null;
				// For a same-mat drag without a slot ID, the slot is found by identity. If the
				// image sits in several slots, the last one in iteration wins.
				if (bSameMat && matSlotID == null){
					Iterator itr = mapMatImageData.entrySet().iterator();
					while (itr.hasNext()){
						me = (Map.Entry)itr.next();
						if (((ImageData)me.getValue()) == iData){
							strSameLayoutID = (String)me.getKey();
						}
					}
				} else {
					strSameLayoutID = matSlotID;
				}
				String overID = overShape(pt);
				if (overID != null){
					// dont add the image if it was taken from this mat and placed in the same slot.
					if (strSameLayoutID != null && bSameMat && strSameLayoutID.equals(overID)){
						// The opposite panorama page's highlight is cleared too.
						if (this instanceof AlbumMatPagePanorama){
						
							((AlbumMatPagePanorama)this).pageOpposite.strHighlightLayoutID = null;
						}
						nullClonesStrHighlightLayoutID();
						strHighlightLayoutID = null;
						return;
					}
					// Images from any mat, including this one, go through move or swap; only
					// light-table images are added fresh.
					if (sourceMatID != null)
						processImageFromOtherMat(iData, overID, sourceMatID, strSameLayoutID);
					else 
						addImage(iData, overID);
					
					buildAlbum1.updateImageEditorCropSets(iData, iData.getCropSet((Long)mapMatCropSets.get(overID)));
				}
			}
		}
		
		dragExitNotify();
	}
	
	/**
	 * Sets the order info of the image that was D&D from another page
	 * @param droppedData the data dropped
	 * @param strLayoutID the (MatLayoutID) drop location
	 * @param strSourceMatID the (matID) source location
	 */
	protected void processImageFromOtherMat(ImageData droppedData, String strLayoutID, String strSourceMatID){
	
		processImageFromOtherMat(droppedData, strLayoutID, strSourceMatID, null);
	}
	
	/**
	 * Sets the order info of the image that was D&D from another page
	 * @param droppedData the data dropped
	 * @param strLayoutID the (AlbumMat Layout) drop location
	 * @param strSourceMatID the (matID) source page
	 * @param strSourceMatSlotID the source slot, or null to look it up on the source page
	 */
	protected void processImageFromOtherMat(ImageData droppedData, String strLayoutID, String strSourceMatID, String strSourceMatSlotID){
	
		// When no source slot is given, it is the last one on the source page whose image equals
		// the dropped one. An occupied target slot means a swap, an empty one a move.
		AlbumMatPage swap = buildAlbum1.findMat(strSourceMatID);
		
		String strFromLayoutID = strSourceMatSlotID;
		if (strFromLayoutID == null){
			Map.Entry me2 = null;
			Iterator itr2 = swap.mapMatImageData.entrySet().iterator();
			while (itr2.hasNext()){
			
				me2 = (Map.Entry)itr2.next();
				if (me2.getValue().equals(droppedData))
					strFromLayoutID = (String)me2.getKey();
			}
		}
		
		
		if (mapMatImageData.containsKey(strLayoutID)){
			
			ImageData swapImage = (ImageData)mapMatImageData.get(strLayoutID);
			swapImageData(strLayoutID, droppedData, swap, strFromLayoutID, swapImage);
		
		} else {
		
			moveImageData(strLayoutID, droppedData, swap, strFromLayoutID, false, false);
		}
	}
	
	/**
	 * adds image to album.
	 * also adds this page to listeners in case image is edited
	 */
	public void addImage(final ImageData iData, final String strID){
		addImage(iData, strID, false);
    }
	
	/**
	 * addImage
	 * 
	 * @param iData
	 * @param strID
	 * @param bSkipInAlbumCheck true = skip the already in album check (user has been warned and wants it in)
	 */
	public void addImage(final ImageData iData, final String strID, boolean bSkipInAlbumCheck){

		// getOrderSize yields null when there is no correlation yet, "AlreadyInAlbum", or the
		// order size to use.
		String strOrderSize = buildAlbum1.getOrderSize((String)getMapLayoutSizes().get(strID), strMatID, strID, iData.getID(), bSkipInAlbumCheck);

		// No order size yet: correlate now
		if (strOrderSize == null){
			
			// The add continues through ImageOrderQuickCorrelation. Nothing is placed here.
			new ImageOrderQuickCorrelation(this, buildAlbum1, (String)getMapLayoutSizes().get(strID), iData, strID, strMatID, "AddImage", null);
		
		} else if (!strOrderSize.equals("AlreadyInAlbum")){
		
			// A filled slot is emptied first so its order quantity is taken back. If that slot had
			// an uncorrelated order, it is registered again under the new size after the removal.
			if (mapMatImageData.containsKey(strID)){
				if (buildAlbum1.getUnCorrelatedOrders().containsKey(strMatID+strID)){
					removeImage(strID);
					String key = strMatID+strID;
					buildAlbum1.addUnCorrelatedOrder(strOrderSize, strID, strMatID);
				} else
					removeImage(strID);
			}
			
			addImageData(strID, iData);
			setImageDimensions(iData, strID); // Returns if Dimensions are not set for this Layout ID
			ImageSize mySize = null;
			// When the size is not a key of the available sizes, its getSizeInverse form is tried.
			if (buildAlbum1.getAvailableSizes().containsKey(strOrderSize))
				mySize = (ImageSize)buildAlbum1.getAvailableSizes().get(strOrderSize);
			else
				mySize = (ImageSize)buildAlbum1.getAvailableSizes().get(buildAlbum1.getSizeInverse(strOrderSize));
			
			// Found only because setImageDimensions just created and registered the slot's crop
			// set. Keep that call before this lookup.
			CropSet cSet = iData.getCropSet((Long)mapMatCropSets.get(strID));
			if (cSet != null && mySize != null){
				boolean  bHasSize = checkImageResolution(cSet, mySize ,iData.getHighResSize(), iData);
				if (!bHasSize){
					showResolutionWarning(mySize, cSet, iData, strID, strOrderSize);
					// The image stays on the mat, but its order quantity, the save and the
					// full-screen rebuild wait for the dialog's answer.
					return;
				}
			}
			updateOrderQty(iData, strOrderSize, 1, strID);
			updateClone(null);
			savePage();
			
		} else {
		
			final ImageData iData2 = iData;
			final String strID2 = strID;
			// Built as a Thread but only passed to invokeLater, so run() executes later on the
			// event dispatch thread and the thread is never started. The dialog appears after this
			// method has returned.
			Thread thread = new Thread(new Runnable(){
					
				public void run(){
					
					Object[] okCancel = {"Cancel", "OK"};
					int n = -1;
					
					if (buildAlbum1.imageMain1.getAlbumMain().isInFullScreenAlbumDesigner()){
						n = JOptionPane.showOptionDialog(buildAlbum1.imageMain1.getAlbumMain().getFullScreenAlbumDesigner(),					// The Frame in which the message is displayed
							 "<html><p>This image has already been used in this album. Press OK to continue </p>"+
								 		"<p>adding the image, or Cancel if you do not wish to add this image.</p></html>",		// The description needed to get the user's attention
							 "Duplicate Image", 						// The title of the frame
				  				JOptionPane.YES_NO_OPTION, 
				  				JOptionPane.WARNING_MESSAGE, 
				  				null, 
				  				okCancel, 
				  				okCancel[1]); 
					} else {
						n = JOptionPane.showOptionDialog(buildAlbum1.imageMain1, 							// The Frame in which the message is displayed
								 "<html><p>This image has already been used in this album. Press OK to continue </p><p>"+
							 		"adding the image, or Cancel if you do not wish to add this image.</p></html>",			// The description needed to get the user's attention
							 "Duplicate Image", 						// The title of the frame
				  				JOptionPane.YES_NO_OPTION, 
				  				JOptionPane.WARNING_MESSAGE, 
				  				null, 
				  				okCancel, 
				  				okCancel[1]); 
					}
		    	
			    	// OK re-enters with the duplicate check skipped. Cancel or closing only
			    	// refreshes, leaving the slot as it was.
			    	if (n == 1){ // "OK"
						addImage(iData2, strID2, true);
						
			    	} else {
			    	
			    		thisAlbumMatPage.repaint();
						thisAlbumMatPage.updateClone(null);
			    	}
				}
			});
			
			SwingUtilities.invokeLater(thread);
        }
    	
		// Also reached right after the duplicate dialog is queued, so the designer is rebuilt
		// before that answer is known.
		if (buildAlbum1.imageMain1.getAlbumMain().isInFullScreenAlbumDesigner()){
			buildAlbum1.rebuildMatFullScreen();
			buildAlbum1.imageMain1.getAlbumMain().getFullScreenAlbumDesigner().repaint();
		}
	}

	/**
	 * Checks image resolution
	 * @param cSet
	 * @param mySize
	 * @param dim
	 * @return true if the resolution is enough or the check does not apply
	 */
	protected boolean checkImageResolution(CropSet cSet, ImageSize mySize ,Dimension dim, ImageData iData){
	
		 // The check applies only when the project asks for it and the image is not a composite,
		 // otherwise any size passes. With the check on, a missing size or crop set fails.
		 boolean bR = (buildAlbum1.imageMain1.getProject().checkRes() && !iData.isCompositeImage());
		 if (!bR) return true;
		 if ((mySize == null || cSet == null))
		 	return false;
		else
			return mySize.isResoluteEnough(cSet.getCropSetDimension(dim) ,cSet.getCropType());
	}
	
	private Object[] getResolutionWarningMessage(ImageSize mySize, CropSet cSet, ImageData iData) {
		String strMessage = "";
		String[] strChoices = new String[2];
		String strReqRes = ""; // The string : "300x200" to describe required res
		
		// the required resolution is given in the orientation of the crop
		if (cSet.getCropType() == CropSet.VERTICAL)
			strReqRes = mySize.getMinResolution().width+"x"+mySize.getMinResolution().height;
		else 
			strReqRes = mySize.getMinResolution().height+"x"+mySize.getMinResolution().width;
		Boolean bHasRes = null;
		// bHasRes says whether the whole high-res image meets the minimum. Only then can enlarging
		// the crop help, so the first choice is "Set to min size" rather than "Cancel". Callers
		// rely on index 1 always being "Continue".
		if (mySize.isResoluteEnough(iData.getHighResSize(), cSet.getCropType())) {
			strMessage =
				"<html>"+"NOTE: The print area you are attempting to order, specified by "+
		 		"<p>your existing Crop Mask for image "+iData.getName()+"<p>"+"does not meet the minimum resolution of "+
				strReqRes+" <p>"+
				"recommended by your lab for making the "+mySize.getDescription()+" print used <p>"+
				"by this album mat. If you choose to continue adding this image <p>"+
				"without enlarging the Crop Mask, there is a chance the print quality <p>"+
				"may suffer. You can set the Crop Mask to the recommended minimum <p>"+
				"size by pressing the \"Set to min size\" button, or press the <p>"+
				"\"Continue\" button to leave the Crop Mask as is currently specified.";
			strChoices[0] = "Set to min size";
			strChoices[1] = "Continue";
			bHasRes = new Boolean(true);
		} else {
			strMessage =
				"<html>"+"NOTE: The high resolution file of image "+iData.getName()+
		 		"<p>"+"does not meet the minimum resolution of "+
				strReqRes+" <p>"+
				"recommended by your lab for making the "+mySize.getDescription()+" print used <p>"+
				"by this album mat. If you choose to continue adding this image <p>"+
				"there is a chance the print quality may suffer. Press the \"Cancel\" <p>"+
				"button to cancel adding the image, or press the \"Continue\" button <p>"+
				"to add this image.";
			strChoices[0] = "Cancel";
			strChoices[1] = "Continue";
			bHasRes = new Boolean(false);
		}
		Object[] obj = {strMessage, strChoices, bHasRes};
		return obj;
	}
	
	/**
	 * Shows resolution warning dialog
	 * @param mySize
	 * @param cSet
	 * @param iData
	 * @param strID
	 * @param strOrderSize
	 */
	protected void showResolutionWarning(final ImageSize mySize, final CropSet cSet, final ImageData iData, final String strID, final String strOrderSize){
		// Runs later on the event dispatch thread through invokeLater. The Thread is never
		// started.
		Thread thread = new Thread(new Runnable(){
					
			public void run(){
						
				Object[] obj = getResolutionWarningMessage(mySize, cSet, iData);
				String strMessage = (String)obj[0];
				String[] strChoices = (String[])obj[1];
				boolean bHasRes = ((Boolean)obj[2]).booleanValue();
				
				int n = -1;
				
				JFrame displayFrame = null;
				if (buildAlbum1.imageMain1.getAlbumMain().isInFullScreenAlbumDesigner()){
					displayFrame = buildAlbum1.imageMain1.getAlbumMain().getFullScreenAlbumDesigner();
				} else {
					displayFrame = buildAlbum1.imageMain1;
				}
				n = SwingUtils.showResolutionWarning(
								displayFrame, 								// The Frame in which the message is displayed
								strMessage,									// The message
								"Print area too small", 					// The title of the frame
								JOptionPane.YES_NO_OPTION,
								JOptionPane.INFORMATION_MESSAGE,
								null,
								strChoices, 
								strChoices[1]); 
					
				// Index 0 or a closed dialog (-1) falls to the else branch. Without enough
				// resolution the image is removed; otherwise the crop is set to minimum before the
				// quantity is added.
				if (n == 1){
					
					// user has clicked continue
					updateOrderQty(iData, strOrderSize, 1, strID);
					repaint();
					savePage();
					buildAlbum1.updateImageEditorCropSets(iData, iData.getCropSet((Long)mapMatCropSets.get(strID))); //Tell imageEditor if we have one.
					return;
					
					
				} else {
					
					if (!bHasRes){
					     removeImage(strID, true);
						(thisAlbumMatPage).repaint();
						return;
					}
					// "Set to min size" = continue, but, first set the crop to minimum
					cSet.setCropSetMinSize(iData.getHighResSize(), mySize.getMinResolution());
					// The crop changed, so dimensions, clone caches and the saved page are
					// refreshed as for an edit made elsewhere.
					cropSetSavedNotify(iData.getID(), cSet);
					updateOrderQty(iData, strOrderSize, 1, strID);
					repaint();
					savePage();
					buildAlbum1.updateImageEditorCropSets(iData, iData.getCropSet((Long)mapMatCropSets.get(strID))); //Tell imageEditor if we have one.
				}
			}
				
		});
			
	    SwingUtilities.invokeLater(thread);
	}
	
	/**
	 * If the image and crop set are on this mat, the image dimensions are recalculated
	 */
	public void cropSetSavedNotify(String strName, CropSet cropSet){
	
		Map.Entry me = null;
		ImageData iData = null;
		Long cSetID = null;
		Iterator itr = mapMatImageData.entrySet().iterator();
		while (itr.hasNext()){
			
			me = (Map.Entry)itr.next();
			iData = (ImageData)me.getValue();
			if (iData.getID().equals(strName)){
				cSetID = (Long)mapMatCropSets.get(me.getKey());
				// Only the first slot whose image ID and crop set ID both match is refreshed. Its
				// old rectangle is dropped first.
				if (cSetID == cropSet.getId()){
					mapMatImageDimensions.remove((String)me.getKey());
					setImageDimensions((ImageData)me.getValue(), (String)me.getKey(), cropSet);
					clearCloneBImages((String)me.getKey());
					repaint();
					savePage();
					break;
				}
			}
		}
	}
	
	/**
	 * Set Image Dimensions
	 * 
	 * @param iData image data to get
	 * @param strID strLayout ID Location to put image
	 */	
	protected void setImageDimensions(ImageData iData, String strID){

		setImageDimensions(iData, strID, null);				

	}
	/**
	 * Calculates and sets the image dimension on the current mat page.
	 * uses crop set
	 * @param iData the i data
	 * @param strID the str id
	 */
	 protected void setImageDimensions(ImageData iData, String strID, CropSet cropSet){
		
		// No layout, or no shape for this slot: no rectangle is stored and no crop set is created.
		if (getMapLayout() == null)
			return;
		
		if (getMapLayout().get(strID) == null)
			return;
		Rectangle2D rect = ((Shape)getMapLayout().get(strID)).getBounds2D();

		double iW = iData.getLowResImage().getWidth(); 	//-- image width
		double iH = iData.getLowResImage().getHeight(); 	//-- image height
		double mW = rect.getWidth();  	//-- width of mat image container
		double mH = rect.getHeight(); 	//-- height of mat image container
		double mX = rect.getX();		// x loc of mat image container
		double mY = rect.getY();		// y loc of mat image container
		double dbX = -1;  	//-- x value to set
		double dbY = -1;  	//-- y value to set
		double dbW = -1;   	//-- width value to set
		double dbH = -1;  	//-- height value to set
		
		// With no crop set given, the slot's existing one is reused or a new one is made. Either
		// way it goes through addCropSet, which records its ID in mapMatCropSets.
		if (cropSet == null){
			
			cropSet = createCropSet(iData, strID);
			addCropSet(cropSet, iData, strID);
			
		} 
		
		Rectangle2D recCrop = cropSet.getCropSetLocation();
		double dbCropH = recCrop.getHeight();
		double dbCropW = recCrop.getWidth();

		// Fits the crop, not the whole image, to the slot. Crop fractions times low-res pixels
		// give the crop's aspect, which is compared with the slot's aspect. The side that matches
		// more tightly fills the slot, and the other side overflows and is clipped when painted.
		// Example: a 400x300 image with crop x 0.25, y 0, w 0.5, h 1 is 200x300 px (aspect 0.67).
		// A 100x100 slot at (10,10) has aspect 1, so the crop is drawn 100 wide and 150 high.
		if (((dbCropW*iW)/(dbCropH*iH)) < (mW/mH)){
		
			dbW = mW;		//-- if the image is narrower than the container
			dbH = (mW * ((dbCropH*iH)/(dbCropW*iW)));
		} else {
	
			dbW = (mH * ((dbCropW*iW)/(dbCropH*iH)));
			dbH = mH;
		}
		// Scales up from crop size to whole-image size, then shifts so the crop's centre lands on
		// the slot's centre. Continuing the example: W = 100/0.5 = 200 and H = 150/1 = 150. X =
		// 10+50-(200*0.25+50) = -40 and Y = 10+50-(0+75) = -15. The crop then spans x 10..110 and
		// y -15..135, and the clip trims it to the slot.
		dbW = dbW/dbCropW;
		dbH = dbH/dbCropH;
		dbX = mX +(mW/2) - (dbW*recCrop.getMinX() + (dbW*dbCropW/2));
		dbY = mY +(mH/2) - (dbH*recCrop.getMinY() + (dbH*dbCropH/2));

		mapMatImageDimensions.put(strID, new Rectangle2D.Double(dbX, dbY, dbW, dbH));
	}

	
	/******************************************************************************
	 * Creates a new cropSet
	 *
	 * @param iData Image Data
	 * @param strID String Page Layout ID
	 * @return the crop set for that image  & strMatLayoutID
	 *************************************************************************************/
	 public CropSet createCropSet(ImageData iData, String strID){
		
		return createCropSet(iData, strID, null, false);
	 }
	 
	/******************************************************************************
	  * Creates a new crop set, unless the slot already has one
	  * @param iData
	  * @param strID
	  * @param fitCropSet : the cropset within which the created should fit
	  * @param checkColor true = check the colour
	  * @return the crop set for that image : strID
	  *************************************************************************************/
	 public CropSet createCropSet(ImageData iData, String strID, CropSet fitCropSet, boolean checkColor){
		
		CropSet cropSet = iData.getCropSet((Long)mapMatCropSets.get(strID));
		if (cropSet == null){
		
			// An existing crop set for this slot is returned untouched and fitCropSet is ignored.
			// A new one is not registered here; callers do that through addCropSet.
			int orderNumber = buildAlbum1.imageMain1.getProject().getCurrentOrderNumber();
		
			if (fitCropSet == null){
				fitCropSet = iData.getFirstCropSet(orderNumber);
			}
			// The order size is a "WxH" string whose ratio becomes the crop aspect, e.g. "4x6"
			// gives 0.667.
			String strSize = buildAlbum1.getOrderSize((String)getMapLayoutSizes().get(strID), strMatID, strID);
			double sW = Double.parseDouble(strSize.substring(0, strSize.indexOf("x")));
			double sH = Double.parseDouble(strSize.substring(strSize.indexOf("x")+1));
			cropSet = iData.createCropSet(fitCropSet, sW/sH, checkColor, 2, orderNumber);
		}
		return cropSet;
	 }
	
	 /******************************************************************************
	  * Gets the crop set for that image  & strMatLayoutID
	  *************************************************************************************/
	 public CropSet getCropSet(Long csID, String strID){
		
		ImageData img=(ImageData)mapMatImageData.get(strID);
		if (img != null)
			return img.getCropSet(csID);
		return null;
	 }

	 /******************************************************************************
	  * Gets the crop set for that image  & strMatLayoutID
	  *************************************************************************************/
	 public CropSet getCropSet(String strID){
		
		ImageData img=(ImageData)mapMatImageData.get(strID);
		if (img != null)
			return img.getCropSet((Long)mapMatCropSets.get(strID));
		return null;
	 }

	 private void addCropSet(CropSet cSet, ImageData iData, String strLayoutID){
	 
	 	if (iData == null || cSet == null)
	 		return;
	 		
		// The image gets the crop set and saves its crop sets first. Then the slot records the ID
		// and listens, so cropSetSavedNotify reaches this mat on later edits.
		iData.addCropSet(cSet, false);
		iData.saveCropSets();
		
		mapMatCropSets.put(strLayoutID, new Long(cSet.getId()));
		cSet.addListener(this); // To be notified when the ImageData crop set changes
	 }	
	 
	 private void updateAllImagesInTheEditOrder(){
	 
		Map.Entry me = null;
		ImageData iData = null;
		Iterator itr = mapMatImageData.entrySet().iterator();
		while (itr.hasNext()){
		
			me = (Map.Entry)itr.next();
			iData = (ImageData)me.getValue();
			buildAlbum1.updateImageEditorCropSets(iData, iData.getCropSet((Long)mapMatCropSets.get(me.getKey())));
		}
	 }
	 
	 /**
	  * Gets data and repaints mat with new layout
	  */
	 public void replacesMatImages(ArrayList lstImageData, ArrayList lstImageDataIgnore){
		
		replaceMatImages(lstImageData, lstImageDataIgnore, null, null, null);
	 }
	 
	 public void replaceMatImages(Object[] obj){
	 
	 	replaceMatImages((ArrayList)obj[0], (ArrayList)obj[1], (ArrayList)obj[2], (ArrayList)obj[3], (ArrayList)obj[4]);
	 }
	 
	 private HashMap tempCropSets = new HashMap();
	 private HashMap tempCropSetsImgSers = new HashMap();
	 private HashMap tempCropSetsPrintSers = new HashMap();
	 
	 /**
	  * Replaces images in the mat.
	  * 
	  * @param lstImageData arrayList of imageDatas to add to mat
	  * @param lstImageDataIgnore arrayList of strings (mapLayoutID) whose slots are skipped
	  * @param lstImageDataDupeAllow arrayList of strings (mapLayoutID)  whose image datas are allowed to be duplicates and already be in album
	  * @param lstSkipResCheck images whose resolution should not be checked
	  * @param lstSetToMinSize images whose crop mask should be set to the minimum size
	  */
	 public void replaceMatImages(ArrayList lstImageData, ArrayList lstImageDataIgnore, ArrayList lstImageDataDupeAllow, 
									ArrayList lstSkipResCheck, ArrayList lstSetToMinSize){
		
		// An empty mat with nothing to add has nothing to rebuild, unless an image from another
		// mat is waiting to be moved in.
		if (mapMatImageData.size() == 0 && lstImageData == null){
			if (moveImageSwapLayout[0] == null || moveImageSwapLayout[1] == null)
				return;					
		}
		
		Order iOrder = buildAlbum1.imageMain1.getProject().getOrder();
		
		if (lstImageData == null){
		
			// Re-laying out the current images, listed in mapMatImageData order (layout IDs
			// descending). Each image's crop set is cloned and its lab and print services captured
			// before removeAllCropSets below discards them. The snapshots are keyed by ImageData,
			// so for an image used in two slots the last one read wins.
			lstImageData = new ArrayList(mapMatImageData.values());
			
			// Copy the cropsets.
			if (mapMatCropSets != null){
	
				tempCropSets = new HashMap();
				tempCropSetsImgSers = new HashMap();
				tempCropSetsPrintSers = new HashMap();
				
				Map.Entry me = null;
				ImageData iData = null;
				CropSet cSet = null;
				Iterator itr = mapMatCropSets.entrySet().iterator();
				while (itr.hasNext()){
					me = (Map.Entry)itr.next();
					iData = (ImageData)mapMatImageData.get(me.getKey());
					cSet = null;
					// A panorama page restores every image from one crop set. It uses the one
					// under the lowest layout ID of this page, or of the opposite page when this
					// page holds none.
					if (this instanceof AlbumMatPagePanorama){
						if (getCropSets().size() > 0){	
						
							cSet = iData.getCropSet((Long)getCropSets().get(new TreeSet(getCropSets().keySet()).first()));
							
						} else if (((AlbumMatPagePanorama)this).pageOpposite.getCropSets().size() > 0){
						
							cSet = iData.getCropSet((Long)((AlbumMatPagePanorama)this).pageOpposite.getCropSets().get(new TreeSet(((AlbumMatPagePanorama)this).pageOpposite.getCropSets().keySet()).first()));
							 
						}
					} else {
						cSet = iData.getCropSet((Long)me.getValue());
					}	
					if (cSet != null){
						tempCropSets.put(iData, cSet.cloneCropSet());
						tempCropSetsImgSers.put(iData, iOrder.getLabImageService(iData.getID()+cSet.getId()));
						tempCropSetsPrintSers.put(iData, iOrder.getAllCropSetsPrintLevelServices(iData.getID(), String.valueOf(cSet.getId())));
					}
				}
			}

		} else {
		
			repaint();
		}
		
		if (lstImageDataIgnore == null)
			lstImageDataIgnore = new ArrayList();
		if (lstImageDataDupeAllow == null)
			lstImageDataDupeAllow = new ArrayList();
		if (lstSkipResCheck == null)
			lstSkipResCheck = new ArrayList();
		if (lstSetToMinSize == null)
			lstSetToMinSize = new ArrayList();
		
		// Everything on the mat is torn down before the rebuild. Each re-entry from a dialog or
		// correlation step starts again from here with the lists it was given.
		removeAllCropSets();
		mapMatImageData.clear();
		mapMatImageDimensions.clear();
						
		if (getMapLayout() != null){
			
			String strOrderSize = null;
			int intNumImages = lstImageData.size();
			int x = 0;
			
			Map.Entry me = null;
			ImageData iData = null;
			CropSet cropSet = null;
			ImageSize mySize = null;
			CropSet cSet = null;
			String str = null;
			boolean bHasSize = false;
			Iterator itr = getMapLayout().entrySet().iterator();
			while (itr.hasNext()){
			
				me = (Map.Entry)itr.next();
				// x advances for every slot, ignored or not, so images are matched to slots by
				// position in getMapLayout() iteration order. An ignored slot drops the image at
				// its index. Example: slots A, B, C, images i0, i1, i2 and B ignored gives A=i0
				// and C=i2, and i1 is not placed.
				if (x < intNumImages && !lstImageDataIgnore.contains(me.getKey())){
				
					strOrderSize = buildAlbum1.getOrderSize((String)getMapLayoutSizes().get(me.getKey()), strMatID, (String)me.getKey(), ((ImageData)lstImageData.get(x)).getID(), false);
					// No order size yet: correlate first, then continue from there
					if (strOrderSize == null){
					
						Object[] objTagAlongData = new Object[]{lstImageData, lstImageDataIgnore, lstImageDataDupeAllow, lstSkipResCheck, lstSetToMinSize};
						new ImageOrderQuickCorrelation(this, buildAlbum1, (String)getMapLayoutSizes().get(me.getKey()), (ImageData)lstImageData.get(x), (String)me.getKey(), strMatID, "ReplaceImages", objTagAlongData);
						return;
					}
					String strLayoutID = (String)me.getKey();
					// Ask about duplicates unless already allowed for this slot
					if (strOrderSize != null && strOrderSize.equals("AlreadyInAlbum") && !lstImageDataDupeAllow.contains(strLayoutID)){
						
						showReplaceMatImageDuplicates((ImageData)lstImageData.get(x), (String)me.getKey(), new ArrayList(lstImageData), new ArrayList(lstImageDataIgnore), new ArrayList(lstImageDataDupeAllow), lstSkipResCheck, lstSetToMinSize);
						return;
						
					} else if (lstImageDataDupeAllow.contains(me.getKey())){
						
						// Allowed duplicate: the size is asked for again with the already-in-album
						// check skipped.
						strOrderSize = buildAlbum1.getOrderSize((String)getMapLayoutSizes().get(strLayoutID), strMatID, strLayoutID, ((ImageData)lstImageData.get(x)).getID(), true);
						if (strOrderSize == null){
						
							Object[] objTagAlongData = new Object[]{lstImageData, lstImageDataIgnore, lstImageDataDupeAllow, lstSkipResCheck, lstSetToMinSize};
							new ImageOrderQuickCorrelation(this, buildAlbum1, (String)getMapLayoutSizes().get(strLayoutID), (ImageData)lstImageData.get(x), strLayoutID, strMatID, "ReplaceImages", objTagAlongData);
							return;
						}
					}
					
					iData = (ImageData)lstImageData.get(x);
					addImageData(strLayoutID, iData);
					
					// Restore the crop sets copied above
					cropSet = (CropSet)tempCropSets.get(iData);
					if (cropSet != null){
						cropSet = createCropSet(iData, strLayoutID, cropSet, true);
						addCropSet(cropSet, iData, strLayoutID);
						setImageDimensions(iData, strLayoutID, cropSet);
					} else
						setImageDimensions(iData, strLayoutID);
					mySize = null;
					if (buildAlbum1.getAvailableSizes().containsKey(strOrderSize)){
						mySize = (ImageSize)buildAlbum1.getAvailableSizes().get(strOrderSize);
					} else {
						mySize = (ImageSize)buildAlbum1.getAvailableSizes().get(buildAlbum1.getSizeInverse(strOrderSize));
					}
					cSet = iData.getCropSet((Long)mapMatCropSets.get(strLayoutID));

					str = (String)tempCropSetsImgSers.get(iData);
					if (str != null && !"".equals(str)){

						// Services are re-attached under the ID of the crop set just registered
						// for this slot.
						iOrder.addLabImageServices(iData.getID()+cSet.getId(), str);
					}
					str = (String)tempCropSetsPrintSers.get(iData);
					if (str != null && !"".equals(str)){
						iOrder.addPrintLevelServices(iData.getID(), String.valueOf(cSet.getId()), mySize.getID(), str, false);
					}
					bHasSize = checkImageResolution(cSet, mySize ,iData.getHighResSize(), iData);
					// A failed check stops the pass unless the image is already in
					// lstSkipResCheck. With no known size there is no dialog and the image is
					// placed anyway.
					if (!bHasSize && !lstSkipResCheck.contains(iData) && buildAlbum1.imageMain1.getProject().checkRes()){
						if (mySize != null){
							showReplceImgResolutionWarning(mySize, cSet, iData, strLayoutID, strOrderSize, new ArrayList(lstImageData), new ArrayList(lstImageDataIgnore), new ArrayList(lstImageDataDupeAllow), lstSkipResCheck, lstSetToMinSize);
							return;
						}
					} else {
						// The minimum crop size is applied only on a pass where the image passes
						// or is exempt.
						if (lstSetToMinSize.contains(iData)){
						
							cSet.setCropSetMinSize(iData.getHighResSize(), mySize.getMinResolution());
						}
					}
					updateOrderQty(iData, strOrderSize, 1, strLayoutID);
					buildAlbum1.updateImageEditorCropSets(iData, iData.getCropSet((Long)mapMatCropSets.get(strLayoutID))); //Tell imageEditor if we have one.
				}
				
				x++;
			}
			
			// An image dropped from another mat onto this full mat was held back in
			// moveImageSwapLayout. After the new layout is filled it goes into the first empty
			// slot in key order. The holder is cleared whether or not a slot was found.
			if (moveImageSwapLayout[0] != null && moveImageSwapLayout[1] != null){
			
				String strLayoutID = null;
				String temp = null;
				Iterator itr1 = getMapLayout().keySet().iterator();
				while (itr1.hasNext()){
				
					temp = (String)itr1.next();
					if (!mapMatImageData.containsKey(temp)){
						strLayoutID = temp;
						break;
					}
				}
				if (strLayoutID != null)
					processImageFromOtherMat((ImageData)moveImageSwapLayout[0], strLayoutID, (String)moveImageSwapLayout[1]);
				else
					showCouldNotMoveImage();
					
				moveImageSwapLayout[0] = null;
				moveImageSwapLayout[1] = null;
			}
		}
		
		repaint();
		savePage();
	}
	
	protected void showCouldNotMoveImage(){
	
		SwingUtilities.invokeLater(new Runnable(){
		
			public void run(){
			
				String strMessage = "<html>There was a problem reseting the page layout and we could not move the image to the <p>"+
									" desired location. Please try to move this image again, and if the problem persists <p> please notify Example Imaging of the issue.";
																		
				JOptionPane.showMessageDialog(buildAlbum1.imageMain1, strMessage, "Could not move image", JOptionPane.WARNING_MESSAGE);
			}
		});
	}
	
	 private void showReplceImgResolutionWarning(final ImageSize mySize, final CropSet cSet, 
	 											final ImageData iData, final String strLayoutID, 
												final String strOrderSize, 
												final ArrayList lstImageDataList,
												final ArrayList lstIgnoreImages,
												final ArrayList lstDuplicateImages,
												final ArrayList lstSkipResCheck,
												final ArrayList lstSetToMinSize){
	 
	 	// Runs later on the event dispatch thread through invokeLater. The Thread is never
	 	// started.
	 	Thread thread = new Thread(new Runnable(){
					
			public void run(){
			
				// The interrupted pass already added order quantities for the slots it filled.
				// They are taken back here because the re-run adds them again.
				removeAllOrders();
				Object[] obj = getResolutionWarningMessage(mySize, cSet, iData);
				String strMessage = (String)obj[0];
				String[] strChoices = (String[])obj[1];
				boolean bHasRes = ((Boolean)obj[2]).booleanValue();
				
				int n = -1;
				
				JFrame displayFrame = null;
				if (buildAlbum1.imageMain1.getAlbumMain().isInFullScreenAlbumDesigner()){
					displayFrame = buildAlbum1.imageMain1.getAlbumMain().getFullScreenAlbumDesigner();
				} else {
					displayFrame = buildAlbum1.imageMain1;
				}
				
				n = SwingUtils.showResolutionWarning(
								displayFrame, 								// The Frame in which the message is displayed
								strMessage,									// The message
								"Print area too small", 					// The title of the frame
								JOptionPane.YES_NO_OPTION,
								JOptionPane.INFORMATION_MESSAGE,
								null,
								strChoices, 
								strChoices[1]); 
					
				// Index 1 is always "Continue". With index 0 or a closed dialog (-1), enough
				// source resolution means the crop is set to minimum on the re-run. Without it,
				// the image leaves the slot and the list, and later images shift one slot earlier.
				if (n == 1){
				
					lstSkipResCheck.add(iData);
					
				} else {
				
					if (bHasRes){
						lstSetToMinSize.add(iData);
						lstSkipResCheck.add(iData);
					} else {
						iData.removeCropSet(new Long(cSet.getId()));
						mapMatCropSets.remove(strLayoutID);
						removeImageData(strLayoutID);
						mapMatImageDimensions.remove(strLayoutID);
						lstImageDataList.remove(iData);
					}
				}
				replaceMatImages(lstImageDataList, lstIgnoreImages, lstDuplicateImages, lstSkipResCheck, lstSetToMinSize);
			}
		});
		
		SwingUtilities.invokeLater(thread);
	}
	 
	 /**************************************************************************
	  *	show replace mat image dialog, solo image
	  * @param iData the image that is duplicated
	  * @param strLayoutID the matPage Layout ID associated to the image
	  * @param lstImageDataList the list of image data that are to fill the mat
	  * @param lstIgnoreImages the ids of slots to skip
	  * @param lstDuplicateImages the ids of slots that are allowed to hold duplicates of those in the album
	  ***************************************************************************/
	 protected void showReplaceMatImageDuplicates(final ImageData iData, final String strLayoutID, 
	 												final ArrayList lstImageDataList,
													final ArrayList lstIgnoreImages,
													final ArrayList lstDuplicateImages,
													final ArrayList lstSkipResCheck,
													final ArrayList lstSetToMinSize){
	 
	 	// Runs later on the event dispatch thread through invokeLater. The Thread is never
	 	// started.
	 	Thread thread = new Thread(new Runnable(){
					
			public void run(){
		
				// Orders added by the interrupted pass are taken back, since the re-run adds them
				// again.
				removeAllOrders();
				
				Object[] okCancel = {"Cancel", "OK"};
				int n = -1;
				// An image already in the allowed list, as passed from resetMatLayout, skips the
				// dialog and counts as OK.
				if (!lstDuplicateImages.contains(iData)){
					
					if (buildAlbum1.imageMain1.getAlbumMain().isInFullScreenAlbumDesigner()){	
						n = JOptionPane.showOptionDialog(buildAlbum1.imageMain1.getAlbumMain().getFullScreenAlbumDesigner(),					// The Frame in which the message is displayed
							
						 "<html><p>"+"Image: "+iData.getName()+" </p><p> "+"has already been used in this album. "+
									"Press OK to continue </p><p>adding this image, or Cancel if you do not wish to add it.</p></html>",		// The description needed to get the user's attention
						 "Duplicate Image", 						// The title of the frame
				  				JOptionPane.YES_NO_OPTION, 
				  				JOptionPane.WARNING_MESSAGE, 
				  				null, 
				  				okCancel, 
				  				okCancel[1]); 
					} else {
						n = JOptionPane.showOptionDialog(buildAlbum1.imageMain1, 							// The Frame in which the message is displayed
							
						 "<html><p>"+"Image: "+iData.getName()+" </p><p> "+"has already been used in this album. Press OK to continue </p><p>"+
									"adding this image, or Cancel if you do not wish to add it.</p></html>",			// The description needed to get the user's attention
						 "Duplicate Image", 						// The title of the frame
				  				JOptionPane.YES_NO_OPTION, 
				  				JOptionPane.WARNING_MESSAGE, 
				  				null, 
				  				okCancel, 
				  				okCancel[1]); 
					}
				} else n = 1;
		    	
		    	// Options are {"Cancel", "OK"}, so 1 is OK. Cancel or closing the dialog puts the
		    	// slot on the ignore list instead. Copies keep the caller's lists unchanged.
		    	if (n == 1){
						
					// user clicked "OK"
					ArrayList dupe2 = new ArrayList(lstDuplicateImages);
					dupe2.add(strLayoutID);
					replaceMatImages(lstImageDataList, lstIgnoreImages, dupe2, lstSkipResCheck, lstSetToMinSize);
					return;
				}
				
				ArrayList ignore2 = new ArrayList(lstIgnoreImages);
				ignore2.add(strLayoutID);
				replaceMatImages(lstImageDataList, ignore2, lstDuplicateImages, lstSkipResCheck, lstSetToMinSize);
			}
		});
		
		SwingUtilities.invokeLater(thread);
	}
	
	/**
	 * Overwrites any image already under strID without touching its order or crop set. addImage
	 * empties the slot first.
	 */
	public void addImageData(String strID, ImageData iData){
	
		mapMatImageData.put(strID, iData);
		iData.setInAlbum(true);
		buildAlbum1.imageMain1.getLightTablePanel().repaint();
		if (buildAlbum1.imageMain1.getAlbumMain().isInFullScreenAlbumDesigner())
			buildAlbum1.imageMain1.getAlbumMain().getFullScreenAlbumDesigner().repaintLightTable();	
	}
	
	protected void removeAllImages(boolean bSave){
	
		// Keys are copied because removeImage removes from mapMatImageData.
		ArrayList lstIDs = new ArrayList(mapMatImageData.keySet());
		Iterator itr = lstIDs.iterator();
		while(itr.hasNext()){
	
			removeImage((String)itr.next(), false);
		}
		if (bSave)
			savePage();
	}
	
	protected void removeImage(final Point2D ptRemove){
	
		changeCursor(Cursor.WAIT_CURSOR);
		// ptRemove must be a Point at runtime for this cast.
		final String removeID = overShape((Point)ptRemove);
		if (removeID == null)
			return;
			
		removeImage(removeID,ptRemove);
	    if (ImageMain.mainImageMain.getAlbumMain().isInFullScreenAlbumDesigner()){
			ImageMain.mainImageMain.getAlbumMain().getFullScreenAlbumDesigner().repaint();
		} else {
			repaint();
		}
		changeCursor(Cursor.DEFAULT_CURSOR);
	}
	
	protected void removeImage(String strID){
	
		removeImage(strID, true);
	}
	
	protected void removeImage(final String strID, Point2D pt){
	
		removeImage(strID, true, pt);
	}
		
	protected void removeImage(String strID, boolean bSave){
	
		removeImage(strID, bSave, null);
	}
		
	/**
	 * Removes the image from the mat. Also if it has a crop set, removes the crop set as well
	 * @param strID String MatImage ID to be removed
	 * @param bSave boolean true = save album
	 * @param pt Point2D the point clicked
	 */
	protected void removeImage(String strID, boolean bSave, Point2D pt){
	
		// The order is reduced before the slot's crop set is removed, because UpdateOrder finds
		// the crop set through mapMatCropSets. "NoOrderList" falls back to the layout's own size.
		String strOrderSize = buildAlbum1.getOrderSize((String)getMapLayoutSizes().get(strID), strMatID, strID);
		ImageData iData = (ImageData)mapMatImageData.get(strID);
		if (strOrderSize != null){
		
			if (strOrderSize.equals("NoOrderList"))
				strOrderSize = (String)getMapLayoutSizes().get(strID);
			updateOrderQty(iData, strOrderSize, -1, strID);
		}
			
		removeImageData(strID);
		if (iData != null){
			
			removeCropSet(strID, iData);
		}
		mapMatImageDimensions.remove(strID);
		if (bSave)
			savePage();

		// Clones are told only when a click point is given. Each tracked clone must be an
		// AlbumMatPageClone for this cast.
		if (pt != null){
		
			Iterator i = lstClones.iterator();
			while (i.hasNext()){
			
				((AlbumMatPageClone)i.next()).removeImageClone(pt);
			}
		}
	}
	
	/**
	 * Remove the image from the mat Map
	 * @param strID layout ID of image
	 * @return ImageData removed
	 */
	protected ImageData removeImageData(String strID){
	
		return (ImageData)mapMatImageData.remove(strID);
	}
	
	
	/**
	 * Moves ImageData using the data passed along through order correlation.
	 */
	public void moveImageData(Object[] objTagAlongData){
	
		moveImageData((String)objTagAlongData[0], (ImageData)objTagAlongData[1], (AlbumMatPage)objTagAlongData[2], (String)objTagAlongData[3], false, false);
	}
	
	/**
	 * Moves ImageData from one page to another.
	 * 
	 * @param strLayoutID the new layout ID
	 * @param imageDropped the image data to be moved
	 * @param fromPage the page the cropset is coming from
	 * @param strFromPageLayoutID the layout ID of the cropset before the move
	 * @param bSkipResCheck whether to skip the resolution check of the image to be moved
	 * @param bSetToMin whether to set the cropset to the minimum size
	 */
	public void moveImageData(final String strLayoutID, final ImageData imageDropped, final AlbumMatPage fromPage, 
								final String strFromPageLayoutID, boolean bSkipResCheck, boolean bSetToMin){

		// Unknown size: hands over with tag-along data laid out as moveImageData(Object[]) reads
		// it (layout ID, image, source page, source slot).
		String strOrderSize = buildAlbum1.getOrderSize((String)getMapLayoutSizes().get(strLayoutID), strMatID, strLayoutID);
		
		buildAlbum1.getOrderSize((String)fromPage.getMapLayoutSizes().get(strFromPageLayoutID), fromPage.strMatID, strFromPageLayoutID);

		if (strOrderSize == null){
		
			Object[] objTagAlongData = new Object[]{strLayoutID, imageDropped, fromPage, strFromPageLayoutID};
			new ImageOrderQuickCorrelation(this, buildAlbum1, (String)getMapLayoutSizes().get(strLayoutID), imageDropped, strLayoutID, strMatID, "MoveImage", objTagAlongData);
			
		
		} else {
				ImageData iData = imageDropped;
				
				ImageSize mySize = null;
				if (buildAlbum1.getAvailableSizes().containsKey(strOrderSize)){
					mySize = (ImageSize)buildAlbum1.getAvailableSizes().get(strOrderSize);
				} else {
					mySize = (ImageSize)buildAlbum1.getAvailableSizes().get(buildAlbum1.getSizeInverse(strOrderSize));
				}
				
				if (!bSkipResCheck && buildAlbum1.imageMain1.getProject().checkRes()){
					Object[] swappingData = new Object[]{fromPage, strFromPageLayoutID};
			
					// The check uses a crop set made for the target slot but not registered. The
					// warning re-enters with the check skipped.
					CropSet cSet = createCropSet(iData, strLayoutID);
					if (!checkImageResolution(cSet, mySize, iData.getHighResSize(), iData)){
					
						showMoveImgResolutionWarning(mySize, cSet, iData, swappingData, strLayoutID, true);
						return;
					}
				}
				
				// Keep track of the moved crop set and its services
				Order iOrder = buildAlbum1.getOrder();
				// Services and a clone of the source crop set are taken before the source slot is
				// emptied, since removeImage removes that crop set and its orders.
				CropSet thatCS = fromPage.getCropSet(strFromPageLayoutID);
				String thatCSPrintSers = iOrder.getAllCropSetsPrintLevelServices(iData.getID(), String.valueOf(thatCS.getId()));
				String thatCSImgSers = iOrder.getLabImageService(iData.getID()+thatCS.getId());

				thatCS = thatCS.cloneCropSet();
				
				fromPage.updateOrderQty((ImageData)fromPage.mapMatImageData.get(strFromPageLayoutID), -1, strFromPageLayoutID);
				fromPage.removeImage(strFromPageLayoutID);
				fromPage.repaint();
				
				addImageData(strLayoutID, imageDropped);
			
				// re-create the crop set used on the source page
				thatCS = createCropSet(imageDropped, strLayoutID, thatCS, true);
				if (thatCSImgSers != null && !"".equals(thatCSImgSers)){

					iOrder.addLabImageServices(iData.getID()+thatCS.getId(), thatCSImgSers);
				}
				if (thatCSPrintSers != null && !"".equals(thatCSPrintSers)){
						iOrder.addPrintLevelServices(iData.getID(), String.valueOf(thatCS.getId()), mySize.getID(), thatCSPrintSers, false);
				}
			
				addCropSet(thatCS, imageDropped, strLayoutID);
				setImageDimensions(imageDropped, strLayoutID, thatCS);

				if (bSetToMin){
				
					iData.getCropSet((Long)mapMatCropSets.get(strLayoutID)).setCropSetMinSize(iData.getHighResSize(), mySize.getMinResolution());
				}

				updateOrderQty((ImageData)mapMatImageData.get(strLayoutID), 1, strLayoutID);
				
				repaint();
				savePage();
				buildAlbum1.updateImageEditorCropSets(iData, iData.getCropSet((Long)mapMatCropSets.get(strLayoutID))); //Tell imageEditor if we have one.
		}
	}
	
	private void showMoveImgResolutionWarning(final ImageSize mySize, final CropSet cSet, 
	 											final ImageData iData, final Object[] swappingData, 
												final String strID, final boolean bSkipResCheck1){
		// Runs later on the event dispatch thread through invokeLater. The Thread is never
		// started.
		Thread thread = new Thread(new Runnable(){
					
			public void run(){
						
				Object[] obj = getResolutionWarningMessage(mySize, cSet, iData);
				String strMessage = (String)obj[0];
				String[] strChoices = (String[])obj[1];
				boolean bHasRes = ((Boolean)obj[2]).booleanValue();
				
				int n = -1;
				
				JFrame displayFrame = null;
				if (buildAlbum1.imageMain1.getAlbumMain().isInFullScreenAlbumDesigner()){
					displayFrame = buildAlbum1.imageMain1.getAlbumMain().getFullScreenAlbumDesigner();
				} else {
					displayFrame = buildAlbum1.imageMain1;
				}
				
				n = SwingUtils.showResolutionWarning(
											displayFrame, 								// The Frame in which the message is displayed
											strMessage,									// The message
											"Print area too small", 					// The title of the frame
											JOptionPane.YES_NO_OPTION, 
											JOptionPane.INFORMATION_MESSAGE,
											null,
											strChoices, 
											strChoices[1]); 
					
				// Continue moves with the check skipped. Index 0 or closing moves at minimum crop
				// when the source has the resolution, otherwise nothing moves.
				if (n == 1){
				
					moveImageData(strID, iData, (AlbumMatPage)swappingData[0], (String)swappingData[1], true, false);
			
				} else {
					
					if (!bHasRes)
						return;
					
					moveImageData(strID, iData, (AlbumMatPage)swappingData[0], (String)swappingData[1], true, true);
				}
			}
		});	
		SwingUtilities.invokeLater(thread);
	}
	
	
	
	private void showSwapImgResolutionWarning(final ImageSize mySize, final CropSet cSet, 
	 											final ImageData iData, 
												final boolean bSkipResCheck1, final boolean bSet1ToMin,
												final boolean bSkipResCheck2, final boolean bSet2ToMin,
												final Object[] swappingData){
		// Runs later on the event dispatch thread through invokeLater. The Thread is never
		// started.
		Thread thread = new Thread(new Runnable(){
					
			public void run(){
						
				Object[] obj = getResolutionWarningMessage(mySize, cSet, iData);
				String strMessage = (String)obj[0];
				String[] strChoices = (String[])obj[1];
				boolean bHasRes = ((Boolean)obj[2]).booleanValue();
				
				int n = -1;
				
				JFrame displayFrame = null;
				if (buildAlbum1.imageMain1.getAlbumMain().isInFullScreenAlbumDesigner()){
					displayFrame = buildAlbum1.imageMain1.getAlbumMain().getFullScreenAlbumDesigner();
				} else {
					displayFrame = buildAlbum1.imageMain1;
				}
				
				n = SwingUtils.showResolutionWarning(
											displayFrame, 								// The Frame in which the message is displayed
											strMessage,									// The message
											"Print area too small", 					// The title of the frame
											JOptionPane.YES_NO_OPTION, 
											JOptionPane.INFORMATION_MESSAGE,
											null,
											strChoices, 
											strChoices[1]); 
					
				if (n == 1){
				
					// bSkipResCheck2 tells which image the warning was about. When true the answer
					// goes to the second image's flags, otherwise to the first's, and the other
					// pair stays as passed.
					if (bSkipResCheck2){
					
						swapImageData(swappingData, bSkipResCheck1, bSet1ToMin, true, false);
						
					} else
						swapImageData(swappingData, true, false, bSkipResCheck2, bSet2ToMin);
			
				} else {
					
					if (!bHasRes)
						return;
					
					if (bSkipResCheck2)
						swapImageData(swappingData, bSkipResCheck1, bSet1ToMin, true, true);
					else
						swapImageData(swappingData, true, true, bSkipResCheck2, bSet2ToMin);
				}
			}
		});	
		SwingUtilities.invokeLater(thread);
	}
	
	public void swapImageData(String strImageID, ImageData iData, AlbumMatPage swapPage, String swapLayoutID, ImageData swapImage){
	
		swapImageData(strImageID, iData, swapPage, swapLayoutID, swapImage, false, false, false, false);
	}
	
	/**
	 * Gets objects from the obj[] to swap images
	 * @param objTagAlongData
	 **/
	public void swapImageData(Object[] objTagAlongData){
	
		swapImageData((String)objTagAlongData[0], (ImageData)objTagAlongData[1], (AlbumMatPage)objTagAlongData[2], (String)objTagAlongData[3], (ImageData)objTagAlongData[4], ((Boolean)objTagAlongData[5]).booleanValue(), ((Boolean)objTagAlongData[6]).booleanValue(), ((Boolean)objTagAlongData[7]).booleanValue(), ((Boolean)objTagAlongData[8]).booleanValue());
	}

	/**
	 * Gets objects from the obj[] to swap images
	 * @param objTagAlongData
	 **/
	public void swapImageData(Object[] objTagAlongData, boolean bSkipResCheck1, boolean bSet1ToMin, boolean bSkipResCheck2, boolean bSet2ToMin){
	
		swapImageData((String)objTagAlongData[0], (ImageData)objTagAlongData[1], (AlbumMatPage)objTagAlongData[2], (String)objTagAlongData[3], (ImageData)objTagAlongData[4], bSkipResCheck1, bSet1ToMin, bSkipResCheck2, bSet2ToMin);
	}

	/**
	 * swap drop image data with original on the current page
	 * @param recipientID the layout id on this page receiving the dropped image
	 * @param dropData the image data being dragged
	 * @param swapPage the album mat page that holds the "swapImage"
	 * @param swapImageID the layout id of "swapImage" on swapPage
	 * @param swapImage the image data being swapped out of this page
	 * @param bSkipResCheck1 whether to skip the resolution check of the dropped image
	 * @param bSet1ToMin whether to set the dropped image's crop set to the minimum size
	 * @param bSkipResCheck2 whether to skip the resolution check of the swapped image
	 * @param bSet2ToMin whether to set the swapped image's crop set to the minimum size
	 */
	public void swapImageData(final String recipientID, ImageData dropData, AlbumMatPage swapPage, final String swapImageID, ImageData swapImage
 					, boolean bSkipResCheck1, boolean bSet1ToMin, boolean bSkipResCheck2, boolean bSet2ToMin){

		if (this instanceof AlbumMatPagePanorama && swapPage instanceof AlbumMatPagePanorama){
			
			// Between the two pages of one panorama, two IDs whose shapes in this page's layout
			// share an origin and run past a page edge are treated as one slot, and nothing is
			// swapped.
			if ((((AlbumMatPagePanorama)this).pageOpposite.equals(swapPage) || ((AlbumMatPagePanorama)swapPage).pageOpposite.equals(this))){

				java.awt.Rectangle d = ((Shape)getMapLayout().get(recipientID)).getBounds();
				java.awt.Rectangle d2 = ((Shape)getMapLayout().get(swapImageID)).getBounds();
				if (d.x == d2.x && d.y == d2.y && (d.x < 0  || d2.x < 0 || d2.x + d2.width >= swapPage.dimMatDimension.width || d.x + d.width >= this.dimMatDimension.width)){
				
					return;
				}
			}
		}
	
		String strOrderSize1 = buildAlbum1.getOrderSize((String)getMapLayoutSizes().get(recipientID), strMatID, recipientID); 
		String strOrderSize2 = buildAlbum1.getOrderSize((String)swapPage.getMapLayoutSizes().get(swapImageID), swapPage.strMatID, swapImageID);
		// Either size unknown: correlation takes over with all nine arguments as tag-along data,
		// in the order swapImageData(Object[]) unpacks them.
		if (strOrderSize1 == null){
		
			Object[] objTagAlongData = new Object[]{recipientID, dropData, swapPage, swapImageID, swapImage, new Boolean(bSkipResCheck1), new Boolean(bSet1ToMin), new Boolean(bSkipResCheck2), new Boolean(bSet2ToMin)};
			new ImageOrderQuickCorrelation(this, buildAlbum1, (String)getMapLayoutSizes().get(recipientID), (ImageData)mapMatImageData.get(recipientID), recipientID, strMatID, "SwapImage", objTagAlongData);
		
		} else if (strOrderSize2 == null){
		
			Object[] objTagAlongData = new Object[]{recipientID, dropData, swapPage, swapImageID, swapImage, new Boolean(bSkipResCheck1), new Boolean(bSet1ToMin), new Boolean(bSkipResCheck2), new Boolean(bSet2ToMin)};
			new ImageOrderQuickCorrelation(this, buildAlbum1, (String)swapPage.getMapLayoutSizes().get(swapImageID), (ImageData)swapPage.mapMatImageData.get(swapImageID), swapImageID, swapPage.strMatID, "SwapImage", objTagAlongData);
		
		} else {
		
			ImageSize mySize1 = null;
			ImageSize mySize2 = null;
			Map mapAvailSizes = buildAlbum1.getAvailableSizes();
			if (mapAvailSizes.containsKey(strOrderSize1)){
				mySize1 = (ImageSize)mapAvailSizes.get(strOrderSize1);
			} else {
				mySize1 = (ImageSize)mapAvailSizes.get(buildAlbum1.getSizeInverse(strOrderSize1));
			}
			if (mapAvailSizes.containsKey(strOrderSize2)){
				mySize2 = (ImageSize)mapAvailSizes.get(strOrderSize2);
			} else {
				mySize2 = (ImageSize)mapAvailSizes.get(buildAlbum1.getSizeInverse(strOrderSize2));
			}

			if (!bSkipResCheck1 && buildAlbum1.imageMain1.getProject().checkRes()){
				CropSet cSet1 = createCropSet(dropData, recipientID);
				if (!checkImageResolution(cSet1, mySize1, dropData.getHighResSize(), dropData)){
					Object[] objTagAlongData = new Object[]{recipientID, dropData, swapPage, swapImageID, swapImage};
					showSwapImgResolutionWarning(mySize1, cSet1, dropData, true, bSet1ToMin, bSkipResCheck2, bSet2ToMin, objTagAlongData);
					return;
				}
			}
			if (!bSkipResCheck2 && buildAlbum1.imageMain1.getProject().checkRes()){
				CropSet cSet2 = swapPage.createCropSet(swapImage, swapImageID);
				if (!checkImageResolution(cSet2, mySize2, swapImage.getHighResSize(), swapImage)){
					Object[] objTagAlongData = new Object[]{recipientID, dropData, swapPage, swapImageID, swapImage};
					showSwapImgResolutionWarning(mySize2, cSet2, swapImage, bSkipResCheck1, bSet1ToMin, true, false, objTagAlongData);
					return;
				}
			}
			
			// Copied before the removals so uncorrelated-order entries present before the swap can
			// be re-added for both slots.
			Map mapUCO = new HashMap(buildAlbum1.getMapUnCorrelatedOrders());
			
			// remove the orders of both images while swapping
			updateOrderQty(swapImage, -1, recipientID);
			swapPage.updateOrderQty(dropData, -1, swapImageID);
			
			// Keep track of the services of the swapped crop sets 
			Order iOrder = buildAlbum1.imageMain1.getProject().getOrder();
			CropSet thisCS = getCropSet(recipientID);
			CropSet thatCS = swapPage.getCropSet(swapImageID);
			String thisCSPrintSers = iOrder.getAllCropSetsPrintLevelServices(swapImage.getID(), String.valueOf(thisCS.getId()));
			String thisCSImgSers = iOrder.getLabImageService(swapImage.getID()+thisCS.getId());
			String thatCSPrintSers = iOrder.getAllCropSetsPrintLevelServices(dropData.getID(), String.valueOf(thatCS.getId()));
			String thatCSImgSers = iOrder.getLabImageService(dropData.getID()+thatCS.getId());
			
			thisCS = thisCS.cloneCropSet();
			thatCS = thatCS.cloneCropSet();
			
			// Remove the two pictures
			removeImage(recipientID, false);
			swapPage.removeImage(swapImageID, false);
			
			if (mapUCO.containsKey(this.strMatID+recipientID)){
				
				
				buildAlbum1.addUnCorrelatedOrder(strOrderSize1, recipientID, strMatID);
			
			}
			
			if (mapUCO.containsKey(swapPage.strMatID+swapImageID)){
				
				
				buildAlbum1.addUnCorrelatedOrder(strOrderSize2, swapImageID, swapPage.strMatID);
			
			}
			
			addImageData(recipientID, dropData);
			swapPage.addImageData(swapImageID, swapImage);
			
			// Clone-cached images for both slots are dropped so the full-screen views redraw the
			// swapped pictures.
			instructCloneSwitch(recipientID, swapPage, swapImageID);
			
			// add the services info, and link to the new crop sets
			thatCS = createCropSet(dropData, recipientID, thatCS, true);
			thisCS = swapPage.createCropSet(swapImage, swapImageID, thisCS, true);
			if (thisCSImgSers != null && !"".equals(thisCSImgSers)){

				iOrder.addLabImageServices(swapImage.getID()+thisCS.getId(), thisCSImgSers);
			}
			if (thisCSPrintSers != null && !"".equals(thisCSPrintSers)){
				iOrder.addPrintLevelServices(swapImage.getID(), String.valueOf(thisCS.getId()), mySize2.getID(), thisCSPrintSers, false);
			}

			if (thatCSImgSers != null && !"".equals(thatCSImgSers)){

				iOrder.addLabImageServices(dropData.getID()+thatCS.getId(), thatCSImgSers);
			}
			if (thatCSPrintSers != null && !"".equals(thatCSPrintSers)){
				iOrder.addPrintLevelServices(dropData.getID(), String.valueOf(thatCS.getId()), mySize1.getID(), thatCSPrintSers, false);
			}
			
			addCropSet(thatCS, dropData, recipientID);
			swapPage.addCropSet(thisCS, swapImage, swapImageID);
			
			setImageDimensions(dropData, recipientID, thatCS);
			swapPage.setImageDimensions(swapImage, swapImageID, thisCS);

			// A failure here is printed, and the swap carries on to restore the orders and save.
			try {

				if (bSet1ToMin)
					dropData.getCropSet((Long)mapMatCropSets.get(recipientID)).setCropSetMinSize(dropData.getHighResSize(), mySize1.getMinResolution());
				if (bSet2ToMin)
					swapImage.getCropSet((Long)swapPage.mapMatCropSets.get(swapImageID)).setCropSetMinSize(swapImage.getHighResSize(), mySize2.getMinResolution());
			} catch(Exception e){
				System.err.println("BIG PROBLEM SWAPPING IMAGES AND SETTING MIN RES. CHECK IT OUT NOW!!!! "+e);
			}
	
			// restore the orders of the two pictures
			updateOrderQty(dropData, 1, recipientID);
			swapPage.updateOrderQty(swapImage, 1, swapImageID);
			
			swapPage.repaint();
			swapPage.savePage();
			// A panorama page's opposite half is saved too.
			if (swapPage instanceof AlbumMatPagePanorama){
			
				((AlbumMatPagePanorama)swapPage).pageOpposite.savePage();
			}
				
			repaint();
			savePage();
	
			buildAlbum1.updateImageEditorCropSets(swapImage, swapImage.getCropSet((Long)swapPage.mapMatCropSets.get(swapImageID)));
			buildAlbum1.updateImageEditorCropSets(dropData, dropData.getCropSet((Long)mapMatCropSets.get(recipientID)));
		}
	}
		
	public void removeCropSet(String strID, ImageData iData){
		
		
		// The slot's crop-set entry is removed even when the image has no matching crop set.
		CropSet cSet = iData.getCropSet((Long)mapMatCropSets.remove(strID));

		if (cSet == null){
		
			System.out.println("ERROR: Didn't find crop set to remove image.");
			return;
		}
		// Orders tied to the crop set are removed before the crop set itself.
		buildAlbum1.imageMain1.getProject().getOrder().removeCropsOrders(iData, cSet);
		iData.removeCropSet(cSet);
	
		buildAlbum1.updateImageEditorCropSets(iData);
	}
	
	public void removeAllCropSets(){
	
		// Iterates a copy because removeCropSet removes entries from mapMatCropSets.
		HashMap map = new HashMap(mapMatCropSets);
		Map.Entry me = null;
		ImageData iData = null;
		Iterator itr = map.entrySet().iterator();
		while (itr.hasNext()){
		
			me = (Map.Entry)itr.next();
			iData = (ImageData)mapMatImageData.get(me.getKey());
			removeCropSet((String)me.getKey(), iData);
		}
		mapMatCropSets.clear();
	}
	
	/**
	 * Updates the order quantity of the image
	 * @param iData the image data to be ordered within AlbumMatPage ID
	 * @param strSize the size of the image being ordered
	 * @param intQty the quantity change
	 * @param strLayoutID the strLayout ID location
	 */
	public void updateOrderQty(ImageData iData, String strSize, int intQty, String strLayoutID){
		
		// run() is called directly, so the update happens synchronously on the caller's thread and
		// this shared UpdateOrder is never started. Its fields are overwritten on every call.
		updateOrder1.setData(iData, intQty, strLayoutID, strSize);
		updateOrder1.run();
	}
	
	public void updateOrderQty(ImageData iData, int intQty, String strLayoutID){
		// A null layout or a zero change does nothing. The size is looked up inside UpdateOrder.
		if (strLayoutID != null && intQty != 0){
			updateOrder1.setData(iData, intQty, strLayoutID, null);
			updateOrder1.run();
		}
	}
	
	protected void removeAllOrders(){
	
		Map.Entry me = null;
		Iterator itr = mapMatImageData.entrySet().iterator();
		while (itr.hasNext()){
		
			me = (Map.Entry)itr.next();
			updateOrderQty((ImageData)me.getValue(), -1, (String)me.getKey());
		}
	}
	
	/**
	 * Reusable carrier for one order-quantity change. setData fills the fields and run() resolves
	 * any null ones from the page.
	 */
	protected static class UpdateOrder extends Thread{
	
		private ImageData iData;
		private int intQty;
		private String strLayoutID;
		private String strSize;
		final AlbumMatPage albumPage;
		
		protected UpdateOrder(AlbumMatPage page){
		
			albumPage = page;
			iData = null;
			intQty = 0;
			strLayoutID = null;
			strSize = null;
		}
	
		public void setData(ImageData iData, int intQty, String strLayoutID, String strSize){
		
			this.iData = iData;
			this.intQty = intQty;
			this.strLayoutID = strLayoutID;
			this.strSize = strSize;
		}
	
		public synchronized void run(){
		
			String strOriginalSize = (String)albumPage.getMapLayoutSizes().get(strLayoutID);
			// A null size or image is taken from the page. Nothing is sent without both a size and
			// the slot's crop set.
			if (strSize == null)
				strSize = albumPage.buildAlbum1.getOrderSize(strOriginalSize, albumPage.strMatID, strLayoutID);
			if (iData == null)
				iData = (ImageData)albumPage.mapMatImageData.get(strLayoutID);
			CropSet cSet = null;
			if (iData != null)
				cSet = iData.getCropSet((Long)albumPage.mapMatCropSets.get(strLayoutID));

			if (strSize != null && cSet != null){

				albumPage.buildAlbum1.updateOrderQty(iData, strSize, intQty, albumPage.getMatID(), strLayoutID, cSet, strOriginalSize);
			}
		}
	}
	
	
	
	/*************************************
	* 								  *
	*  XML Save Mat page stuff here    *
	*								 *
	***********************************/
	
	
	public synchronized void savePage(){
		// Every save updates the album label, refreshes the tracked clones, and rewrites this
		// page's XML file, in that order.
		buildAlbum1.updateLabel(this);
		if (saveMatPage1 == null){
			saveMatPage1 = new SaveMatPage();
		}
		saveMatPage1.run();
	}
	
	private class SaveMatPage{
		
		public void run(){
		
			updateClone(null); // updates all the clones
			toXml();              //updates file
		}
	}


	
	public static final String MAT_ID = "MatID";
	public static final String MAT_LAYOUT_ID = "LayoutID";
	public static final String CROPSET_ID = "CropSetID";
	public static final String MAT_IMAGE_NAME = "MatImageName";
	public static final String MAT_IMAGE_X = "ImageX";
	public static final String MAT_IMAGE_Y = "ImageY";
	public static final String MAT_IMAGE_W = "ImageW";
	public static final String MAT_IMAGE_H = "ImageH";
	public static final String MAT_IMAGE = "MatImage";
	public static final String MAT_IMAGE_LOCATION_ID = "LocationID";	
	
	/**
	 * Writes one MatImage element per placed image, in mapMatImageData order (layout IDs
	 * descending). The restoring constructor looks these names up with an index suffix, e.g.
	 * "LocationID0", plus a "NumberOfImages" count.
	 */
	public void toXml(){
	
		try {

			File file = buildAlbum1.getAlbumPageFile(this);
			// No file for this page means nothing is written.
			if (file == null)
				return;

			XmlUtils.SaxOut sOut = new XmlUtils.SaxOut(file);
			sOut.startDocument();
			sOut.startElement("AlbumPage", null);
			sOut.nl();

			sOut.writeNode(MAT_ID, null, strMatID);
			sOut.writeNode(MAT_LAYOUT_ID, null, getMatLayoutID());
			
			Map.Entry me = null;
			java.awt.geom.Rectangle2D bounds = null;
			Iterator itr = mapMatImageData.entrySet().iterator();
			while (itr.hasNext()){
			
				me = (Map.Entry)itr.next();	
				bounds = (java.awt.geom.Rectangle2D)mapMatImageDimensions.get(me.getKey());
				sOut.startElement(MAT_IMAGE, null);
				sOut.nl();
				String imgName = ((ImageData)me.getValue()).getID();
				sOut.writeNode(MAT_IMAGE_NAME, null, imgName);
				sOut.writeNode(MAT_IMAGE_LOCATION_ID, null, (String)me.getKey());
				sOut.writeNode(CROPSET_ID, null, String.valueOf(mapMatCropSets.get(me.getKey())));
				sOut.writeNode(MAT_IMAGE_X, null, String.valueOf(bounds.getX()));
				sOut.writeNode(MAT_IMAGE_Y, null, String.valueOf(bounds.getY()));
				sOut.writeNode(MAT_IMAGE_W, null, String.valueOf(bounds.getWidth()));
				sOut.writeNode(MAT_IMAGE_H, null, String.valueOf(bounds.getHeight()));
				sOut.endElement(MAT_IMAGE);
			}

			sOut.endElement("AlbumPage");
			sOut.nl();
			sOut.endDocument();
		
		} catch (IOException ioe){
			System.err.println(" there was an error saving the album mat page "+ioe);
			SwingUtils.showMessageLater(this, "<html>The album page could not be saved. Recent layout changes may be lost.", "Save Failed", JOptionPane.WARNING_MESSAGE);
		} catch (SAXException sex){
			System.err.println(" there was an error saving the album mat page "+sex);
			SwingUtils.showMessageLater(this, "<html>The album page could not be saved. Recent layout changes may be lost.", "Save Failed", JOptionPane.WARNING_MESSAGE);
		}
	}
		
	/***************************
	*					      *
	*    Accessors             *
	*						*
	******************************/
	
	public BuildAlbum getBuildAlbum(){
		
		return buildAlbum1;
	}
	
	public String getMatID(){
	
		return strMatID;
	}
	
	public String getMatLayoutID(){
	
		return strMatLayoutID;
	}
	
	public Map getImageData(){
	
		return mapMatImageData;
	}
	
	public Map getImageDimensions(){
	
		return mapMatImageDimensions;
	}
	
	public Map getCropSets(){

		return mapMatCropSets;
	}

	public AlbumMatPage getAlbumMatPage(){
		return this;
	}

	public Insets getAutoscrollInsets() {
		Rectangle r = getVisibleRect();
		Dimension size = getSize();
		return new Insets(r.x + r.width, r.y + r.height, 0, 0);
	}
	
	public void autoscroll(Point loc) {
		// Clones never scroll the album. The point is moved into album coordinates by adding this
		// mat's location and its parent's.
		if (!(this instanceof AlbumMatPageClone || this instanceof AlbumMatPagePanoramaClone)){
			Point offset = getParent().getLocation();
			Point pos = getLocation();
			buildAlbum1.autoscroll(new Point(offset.x+loc.x + pos.x, offset.y +loc.y + pos.y));
		}
	}

	
}
