package com.torberel.imagealigner.view;

import com.torberel.client.ImageProject;
import com.torberel.client.LightTable;
import com.torberel.client.LightTableDisplay;
import com.torberel.client.album.flush.prefs.PreferenceManager;
import com.torberel.client.group.ImageGroup;
import com.torberel.core.utils.MutableObject;
import com.torberel.utils.CropSet;
import com.torberel.utils.ImageData;
import com.torberel.utils.SwingUtils;
import com.torberel.utils.SystemPreferences;

import java.awt.Cursor;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragSource;
import java.awt.dnd.DropTarget;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;

/**
 * A canvas for selecting images for aligning, through the use of drag and drop.
 * 
 */
public class ImageAlignerLightTable extends LightTable implements
		CropSet.CropSetSavedNotify {

	/**
	 * Holds FileChangeListener instances without duplicates, since addFileChangeListener checks
	 * contains() first.
	 */
	List fileListeners 		= new ArrayList();

	private JPanel 			parent;

	private ImageProject 	project;

	ImageAlignerPanel		iaPanel;
	
	JMenuItem 				remove;
	
	JMenuItem 				removeAll;

	private boolean 		msgAlreadyShown;
	
	/**
	 * Adding images so that the total exceeds this count shows a warning. For example, 8 present
	 * plus 3 dropped gives 11 and warns; exactly 10 does not.
	 */
	public final static int IMAGE_NO_THRESHOLD = 10;
	
	/**
	 * Constructor - sets up the drag and drop listeners
	 * 
	 * @param ltd
	 *            the LightTableDisplay to base this LightTable from
	 * @param parent
	 *            the parent JPanel
	 * @param iaPanel
	 *            the ImageAlignerPanel this light table belongs to
	 */
	public ImageAlignerLightTable(LightTableDisplay ltd, JPanel parent, ImageAlignerPanel iaPanel) {

		super(ltd);
		this.parent = parent;
		this.iaPanel = iaPanel;

		//add drop and drag listeners
		IADropTargetListener dropListener = new IADropTargetListener(this);
		// One listener serves both the table and its parent panel, so a drop anywhere on the panel
		// is handled the same way.
		new DropTarget(this, dropListener);
		new DropTarget(parent, dropListener);

		DragSource ds = DragSource.getDefaultDragSource();
		ds.createDefaultDragGestureRecognizer(this, DnDConstants.ACTION_COPY
				| DnDConstants.ACTION_MOVE, new IADragGestureListener(this));

		parent.addMouseListener(mouseListener);
	}

	/**
	 * Add a FileChangeListener to the ImageAlignerLightTable - if the listener
	 * is already added, nothing happens
	 * 
	 * @param fcl
	 *            the listener to add
	 */
	public void addFileChangeListener(FileChangeListener fcl) {
		// Duplicates are detected with equals().
		if (!this.fileListeners.contains(fcl)) {
			this.fileListeners.add(fcl);
		}
	}

	/**
	 * Removes the listener from the ImageAlignerLightTable - it's only removed
	 * if it's been added already
	 * 
	 * @param fcl
	 *            the FileChangeListener to remove
	 */
	public void removeFileChangeListener(FileChangeListener fcl) {
		if (this.fileListeners.contains(fcl)) {
			this.fileListeners.remove(fcl);
		}
	}

	/**
	 * Notifies the FileChangeListeners that an update has occured
	 */
	public void notifyListeners() {
		Iterator it = this.fileListeners.iterator();

		while (it.hasNext()) {
			FileChangeListener listener = (FileChangeListener)it.next();
			listener.update(iGroup.getImageDataList());
		}
	}

	/**
	 * Adds the given list of images to the ImageAlignerLightTable
	 * 
	 * @param list
	 *            the list of images
	 */
	public void addImages(java.util.List list) {
		// A null or empty list does nothing.
		if (list != null && list.size() > 0) {
			
			// Starts as true, so images are added whenever no warning is shown.
			MutableObject add = new MutableObject(Boolean.TRUE);
			
			List oldImages = this.getAllImages();
			if (oldImages == null) {
				oldImages = new ArrayList();
			}
			
			// Images already on the table are counted again. For example, 9 present plus 2 dropped
			// (one of them already present) gives 11, which warns.
			int total = oldImages.size() + list.size();
			
			PreferenceManager pm = SystemPreferences.getAdditionalPrefsManager();
			
			// The value is unboxed, so the preference must hold a Boolean.
			Boolean warning = (Boolean)pm.getPreference("ImageAlignerPrefs", "ShowThresholdWarning");
			
			// No warning when every image in the list is already on the table.
			if ( warning && !oldImages.containsAll(list) && (total > IMAGE_NO_THRESHOLD) ) {
				String msg =  "<HTML><b>Please Note:</b> You have chosen a large number of images (more than " + IMAGE_NO_THRESHOLD + ")." +
							  "<br>This is just a reminder that the more images you choose the longer it will take" +
							  "<br>to process and the more memory will be needed from your computer." +
							  "<br>" +
							  "<br>Would you like to continue with the selected number of images?";
				
				Object[] ob = SwingUtils.showMessageWithCheckBox(null, msg, "Processing Time Notification!", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE, null, null, "", "Don't show this again");
				
				// ob[1] is the checkbox state and ob[0] is the chosen option. A ticked box turns
				// the warning off and saves that setting at once, whatever the answer.
				Boolean showAgain = (Boolean)ob[1];
				
				if (showAgain) {
					pm.setPreference("ImageAlignerPrefs", "ShowThresholdWarning", Boolean.FALSE);
					SystemPreferences.saveSystemPreferences();
				}
				
				// Any answer other than Yes cancels the whole add.
				add.value = ((Integer)ob[0]).intValue() == JOptionPane.YES_OPTION;
				
			}
			
			Boolean success = (Boolean)add.value;
			
			if ( success.booleanValue() ) {
				ImageGroup iGroup = this.getGroup();
				ImageData[] images = new ImageData[list.size()];
				System.arraycopy(list.toArray(), 0, images, 0, list.size());
					
				int i;
				for (i = 0; i < images.length; i++) {
					// Every added image must have a default order crop set; registering on it
					// makes a saved crop repaint the table.
					images[i].getDefaultOrderCropSet().addListener(this);
				}
				// The group is updated first, then the display, then the listeners, so listeners
				// see the new list.
				iGroup.addImages(images);
				this.setImages(iGroup.getImageDataList());
				this.notifyListeners();
			} 
		}
		else {
			return;
		}
	}

	/**
	 * Copies the array into a list and delegates, so the threshold warning applies here too.
	 */
	public void addImages(ImageData[] list) {
		if (list != null && list.length > 0) {

			List images = new ArrayList();
			
			for (int i = 0; i < list.length; i++) {
				images.add(list[i]);
			}
			
			this.addImages(images);
		} else {
			return;
		}
	}

	/**
	 * No popup menu while the panel is busy.
	 */
	protected boolean allowPopup() {
		return !iaPanel.isBusy();
	}

	/**
	 * Unused
	 */
	protected void setupDnD() {
		// unused
	}

	/**
	 * Returns the project that the images came from
	 * 
	 * @return the project that the images came from
	 */
	public ImageProject getProject() {
		return this.project;
	}

	/**
	 * Changes the project
	 * 
	 * @param project
	 *            the new ImageProject
	 */
	public void setProject(ImageProject project) {
		this.project = project;
	}
	
	public ImageGroup getGroup() {
		return this.iGroup;
	}
	
	/**
	 * Creates a JPopupMenu that when activated gives the two options: "Remove Selection" and "Remove All"
	 * 
	 * @return the popup menu
	 */
	protected JPopupMenu createPopupMenu() {

		final JPopupMenu popupMenu = new JPopupMenu();

		this.remove = new JMenuItem("Remove Selection");
		
        this.remove.addActionListener(new ActionListener() {
            public void actionPerformed(final ActionEvent ae) {
                setCursor(new Cursor(Cursor.WAIT_CURSOR));
                removeSelection();
                setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
            }
        });
        popupMenu.add(this.remove);
        
        this.removeAll = new JMenuItem("Remove All");

        this.removeAll.addActionListener(new ActionListener() {
            public void actionPerformed(final ActionEvent ae) {
                setCursor(new Cursor(Cursor.WAIT_CURSOR));
                removeAllImages();
                setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
            }
        });
        popupMenu.add(this.removeAll);
          
        return popupMenu;
	}
	
	/**
	 * Determines whether the point is contained within the ImageAlignerLightTables parent JPanel
	 * 
	 * @return whether the point is contained within the ImageAlignerLightTables parent JPanel
	 */
	public boolean containsPoint(Point p) {
		// p is in screen coordinates. The parent must be showing on screen, or getLocationOnScreen
		// throws.
		Rectangle parentRect = new Rectangle(parent.getLocationOnScreen(), parent.getSize());
		return parentRect.contains(p);
	}
	
	/**
	 * Removes the given image list from the ImageAlignerLightTable
	 * 
	 * @param list
	 *            the list of images
	 */
	void removeImages(List list) {
		if (list != null && list.size() > 0) {
			ImageGroup iGroup = this.getGroup();
			ImageData[] images = new ImageData[list.size()];
			System.arraycopy(list.toArray(), 0, images, 0, list.size());
				
			for (int i = 0; i < images.length; i++) {
				// Undoes the crop set registration made in addImages.
				images[i].getDefaultOrderCropSet().removeListener(this);
			}
			
			// Same order as when adding: group, then display, then listeners.
			iGroup.removeImages(images);
			this.setImages(iGroup.getImageDataList());
			this.notifyListeners();

		} else {
			return;
		}
	}
	
	
	/**
	 * Removes the selected images from the ImageAlignerLightTable
	 */
	private void removeSelection() {
		// getSelectedImages gives null when nothing is selected; there is nothing to remove then.
		ImageData[] selected = this.getSelectedImages();
		if (selected == null) return;
		List imgs = java.util.Arrays.asList(selected);
		this.removeImages(imgs);
	}
    
	/**
	 * Removes all of the images from the ImageAlignerLightTable
	 */
    private void removeAllImages() {
    	List imgs = this.getAllImages();
    	this.removeImages(imgs);
    }
    
    /**
     * @see com.torberel.utils.CropSet.CropSetSavedNotify#cropSetSavedNotify(java.lang.String, com.torberel.utils.CropSet)
     */
    public void cropSetSavedNotify(String strName, CropSet cropSet) {
        // Repaints whenever a crop set of any added image is saved, so the saved crop is shown.
        this.repaint();
    }

}
