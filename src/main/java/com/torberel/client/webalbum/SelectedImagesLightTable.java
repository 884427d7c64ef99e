/*
 * Shows the current web album group's images as a light table inside a SelectedImages panel and
 * turns drags and clicks into changes on that group. Drops go through MySelectedImagesListener,
 * which works out an insertion point from the cell and which half of it the pointer is in, then
 * calls moveImage on the current group. Drags that end off the table remove the selected images
 * through SelectedImages.removeSelectedImages. The drop listener and the mouse listener both write
 * bMouseOverComponent, and dragDropEnd reads it to decide on removal; selection lives in the
 * inherited selectedObjects list.
 */
package com.torberel.client.webalbum;

import com.torberel.client.ImageDataDropTarget;
import com.torberel.client.ImageMain;
import com.torberel.client.LightTable;
import com.torberel.utils.ImageData;
import com.torberel.utils.SwingUtils;
import com.torberel.utils.SystemPreferences;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DropTarget;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

public class SelectedImagesLightTable extends LightTable
{
	private SelectedImages selectedImages = null;
	/**
	 * Set true by dragOverNotify and mouseEntered and false by dragExitNotify and mouseExited;
	 * dragDropEnd removes the selection when it is false.
	 */
	private boolean bMouseOverComponent = false;

	public SelectedImagesLightTable( SelectedImages display )
	{
		super( display );
		selectedImages = display;

		// Cell size is the thumbnail size preference plus 8; dragOverNotify shifts its scroll
		// rectangle by half of this to scroll past the hovered cell.
		intPanelSize = SystemPreferences.getThumbSize() + 8;
	}

	protected void setupDnD()
	{
		// The table is both drop target, through a WebAlbumDropTarget wrapping the inner listener,
		// and drag source for copy or move gestures, with itself as gesture listener.
		iTarget = new WebAlbumDropTarget( new MySelectedImagesListener() );
		setDropTarget( new DropTarget( this, iTarget ) );
		iTarget.setDropTarget( getDropTarget() );
		dSource = DragSource.getDefaultDragSource(); 
		dSource.createDefaultDragGestureRecognizer( this, DnDConstants.ACTION_COPY_OR_MOVE, this ); 
	}

	public void setupScrollDnD( JScrollPane jScroll )
	{
		// On the Mac the same target is also registered on the scroll pane and its viewport, so
		// drops there reach iTarget too.
		if ( SystemPreferences.isMac )
		{
			WebAlbumDnD.addDropListener( iTarget, jScroll );
			WebAlbumDnD.addDropListener( iTarget, jScroll.getViewport() );
		}
	}

	/**********************************************ADD MOUSE LISTENERS********************
	This method is essentially here to add in the proper mouse listener
	************************************************************/
	protected void addMouseListeners()
	{
		MyMouseListener ml = new MyMouseListener( this );
		// The listener repaints through owner, so owner must be set before any mouse event
		// arrives.
		ml.owner = this;
		addMouseListener( ml );
	}


	public void popup( MouseEvent e )
	{
		JPopupMenu jpop = new JPopupMenu();
		JMenuItem jmItem = new JMenuItem( "Remove image(s)" );
		jpop.add( jmItem );
		jmItem.addActionListener( new ActionListener()
		{
			public void actionPerformed( ActionEvent ae)
			{
				// A null selection gets a warning instead of a removal.
				Object[] objs = getSelectedImages();
				if ( objs == null )
				{
					SwingUtils.showMessageLater( ImageMain.mainImageMain, "Please select image(s) to remove.", "Select image(s)", JOptionPane.WARNING_MESSAGE );
				}
				else
				{
					selectedImages.removeSelectedImages();
				}
			}
		});

		jmItem = new JMenuItem( "Compare Image(s)" );
		jpop.add( jmItem );
		jmItem.addActionListener( new ActionListener()
		{
			public void actionPerformed( ActionEvent ae)
			{
				selectedImages.showCompareImages();
			}
		});
		
		jpop.show( this , e.getX(), e.getY());
		repaint();
	}//end popup


	public ImageDataDropTarget getImageDataDropTarget(){ return iTarget; }


	private class MySelectedImagesListener implements ImageDataDropTarget.DnDListener
	{
		/**
		 * Called on a drop: finds the cell under the point, then moves each dropped image in the
		 * current group to sit between the two images around the insertion index.
		 */
		public void setImageList( ArrayList obj, Point pt)
		{
			ArrayList images = obj;

			int col = columnAtPoint( pt );
			int row = rowAtPoint( pt );

			ImageData iDataOther = (ImageData)tableModel.getValueAt( row, col );

			if (ptDragStartingPt != null)
			{
				int startCol = columnAtPoint(ptDragStartingPt);
				int startRow = rowAtPoint(ptDragStartingPt);

		 		// Dropping onto the cell the drag started from only clears the insertion line, so
		 		// nothing moves.
		 		if (startCol == col && startRow == row)
				{
					addLine( null );
					repaint();
					return;
				}
			}

			// Falls back to a width of 110 when the table has no columns yet.
			int colSize = 110;
			if (getColumnModel().getColumnCount() > 0)
			{
				colSize = getColumnModel().getColumn(0).getWidth();
			}

			List list = tableModel.getList();
			list = (list==null?new ArrayList():list);

			WebAlbumGroup group = (WebAlbumGroup)selectedImages.getCurrentGroup();
			// With no group selected the drop is refused and the album is not marked modified.
			if (group == null){
				String strMessage = "Please add a group using the \"+\" button";
				SwingUtils.showMessageLater( selectedImages, strMessage, "Add Group", JOptionPane.WARNING_MESSAGE );
				return;
			}

			int num = tableModel.getImageNum(row, col);
			// Past the middle of a column the image goes after the cell. For example, with a
			// column width of 110 and x = 280, 280 % 110 = 60 > 55, so num is increased by one.
			if (pt.x % colSize > colSize / 2){
				num++;
			}
            selectedImages.bWebAlbumModified = true;
			Iterator itr = images.iterator();
			while (itr.hasNext()){
				ImageData iData = (ImageData)itr.next();
				if (iData != null){
					// The neighbours are list[num-1] and list[num], with null at either end. With
					// three images and num = 3 the neighbours are list[2] and null, so the image
					// is appended.
					group.moveImage(iData, (num-1>=0?(ImageData)list.get(num-1):null), (num < list.size() && num >= 0?(ImageData)list.get(num):null));
				}
			}

			addLine( null );
			repaint();
		}//setImages


		/**
		 * Runs while dragging over the table and places the insertion line using the same
		 * half-column rule as the drop. It returns early when there is no list or the cell holds
		 * no listed image.
		 */
		public void dragOverNotify( Point pt )
		{
			bMouseOverComponent = true;
			int col = columnAtPoint( pt );
			int row = rowAtPoint( pt );

			ImageData iDataOther = (ImageData)tableModel.getValueAt( row, col );
			List list = tableModel.getList();

			if (list == null){
				return;
			}

			int index = list.indexOf(iDataOther);
			if (index == -1){
				return;
			}

			int colSize = getColumnModel().getColumn(0).getWidth();
			int num = tableModel.getImageNum(row, col);
			if (pt.x % colSize > colSize / 2){ num++; }

			int newrow = tableModel.getRow(num);
			int newcol = tableModel.getCol(num);

			Point p = new Point(newcol, newrow);
			Rectangle rect = getCellRect(newrow, newcol, true);

			boolean redraw = false;
			// The line is redrawn when its cell changes. Within the top or bottom quarter of a
			// cell the rectangle is moved by half a panel, so scrollRectToVisible scrolls the
			// table during the drag.
			if (!p.equals(pointToDrawLine)){
				redraw = true;
			}else if (pt.y < rect.y + rect.height/4){
				rect.y -= intPanelSize/2;
				redraw = true;
			}else if(pt.y > rect.y + 3*rect.height/4){
				rect.y += intPanelSize/2;
				redraw = true;
			}

			if (redraw == true){
				scrollRectToVisible(rect);
				addLine(p);
				repaint();
			}
		}//DRAGOVERNOTIFY

		public void dragExitNotify()
		{
			bMouseOverComponent = false;
			addLine( null );
			repaint();
		}//DRAGEXITNOTIFY
	} //MY DROPTARGET LISTENER


	/********************************************************************************DRAG DROP END
		After a drag and drop operation is completed, all of the required operations
		to be performed are done in this method. If they dropped images out of the
		light table we remove them.
	*********************************************************************************/
	public void dragDropEnd( DragSourceDropEvent dsde ){
		// Clears drag state first, so a later drop is not taken as landing on this drag's start
		// cell.
		bDragInProgress = false;
		ptDragStartingPt = null;

		if ( bMouseOverComponent == false ){
			selectedImages.removeSelectedImages();
			selectedImages.bWebAlbumModified = true;
		}
		
		repaint();
	}//DRAGDROPEND

	/**
	 * Replaces the selection with every image in the model, or leaves it empty when the model has
	 * no list.
	 */
	public void selectAllImages(){
		selectedObjects.clear();
		if (tableModel.getList() != null){ selectedObjects.addAll(tableModel.getList()); }
		repaint();
	}


	/********************************************************************************MOUSE LISTENER
		Mouse listener handling selection, popups and double clicks in the
		selected images component.
	*********************************************************************************/
	static class MyMouseListener extends MouseAdapter
	{
		boolean bMouseIsDown;
		LightTable owner;
		final SelectedImagesLightTable lightTable;

		private MyMouseListener( SelectedImagesLightTable table )
		{
			lightTable = table;
			bMouseIsDown = false;
			owner = null;
		}

		public void mousePressed( final MouseEvent e )
		{
			bMouseIsDown = true;
	  		// Off the Mac the platform popup trigger opens the menu. On the Mac, Alt or Meta with
	  		// a press does the same.
	  		if ( e.isPopupTrigger() && !SystemPreferences.isMac ){
	  			lightTable.popup(e);
			}else if ( SystemPreferences.isMac && e.isAltDown() || SystemPreferences.isMac && e.isMetaDown() ){
	  			lightTable.popup(e);
			}else{
				final int row = lightTable.rowAtPoint(e.getPoint());
				final int col = lightTable.columnAtPoint(e.getPoint());
				final Object obj = lightTable.getValueAt( row, col );
				if ( obj != null ){
					if ( e.isShiftDown() && lightTable.selectedObjects.size() > 0 ){
						List list = lightTable.tableModel.getList();
						// The range is bounded by the list positions of the first and last
						// selected entries, whichever is lower or higher. If the selection covers
						// indices 2 to 5, a shift-click at 0 selects 0 to 5; a click inside the
						// range changes nothing.
						int lastIndex = Math.max(list.indexOf(lightTable.selectedObjects.get(lightTable.selectedObjects.size()-1)), list.indexOf(lightTable.selectedObjects.get(0)));
						int firstIndex = Math.min(list.indexOf(lightTable.selectedObjects.get(lightTable.selectedObjects.size()-1)), list.indexOf(lightTable.selectedObjects.get(0)));
						int curIndex = list.indexOf(obj);

						if ( curIndex < firstIndex ){
							lightTable.selectedObjects = new ArrayList( list.subList(curIndex, lastIndex+1) );
						}else if (curIndex > lastIndex){
							lightTable.selectedObjects = new ArrayList( list.subList(firstIndex, curIndex+1) );
						}
					}else if (e.isControlDown()){
						// Control toggles the clicked image in or out of the selection.
						if (lightTable.isCellSelected(row, col)){
							lightTable.selectedObjects.remove(obj);
						}else if (lightTable.selectedObjects.contains(obj) == false){
							lightTable.selectedObjects.add(obj);
						}

						// ON THE MAC A HELD CONTROL-CLICK SHOWS THE POPUP
						if (SystemPreferences.isMac && e.isControlDown()){
							// Waits 400 ms off the event thread, then shows the popup on the event
							// thread only if mouseReleased has not cleared bMouseIsDown in
							// between.
							Thread t = new Thread(new Runnable(){
								public void run(){
									try{
										Thread.sleep(400);
									}catch(Exception ex){ System.err.println("COULD NOT SLEEP " + ex); }
									SwingUtilities.invokeLater(new Runnable(){
										public void run(){
											if (bMouseIsDown){
												lightTable.popup(e);
											}
										}
									});
								}
							});
							t.start();
						}
					}else{
						// A plain press on an already selected cell keeps the whole selection; a
						// release with no modifiers then narrows it to the clicked image.
						if (lightTable.isCellSelected(row, col) == false){
							lightTable.selectedObjects.clear();

							if (lightTable.selectedObjects.contains(obj) == false){
								lightTable.selectedObjects.add(obj);
							}
						}
					}
				}//END IF OBJ IS NOT NULL

				owner.repaint();
			}//END SUPPRESSION OF POP UP


		}//mousePressed



  		public void mouseReleased( MouseEvent e )
		{
			bMouseIsDown = false;
	  		if (e.isPopupTrigger()){lightTable.popup(e); }

			// A release with no modifier and no popup trigger makes the image under the pointer
			// the only selection, or empties the selection when the cell is blank.
			if ((e.isShiftDown() == false && e.isControlDown() == false && e.isAltDown() == false && e.isPopupTrigger() == false))
			{
				int row = lightTable.rowAtPoint(e.getPoint());
				int col = lightTable.columnAtPoint(e.getPoint());
				Object obj = lightTable.getValueAt( row, col );
				lightTable.selectedObjects.clear();
				if (obj != null){ lightTable.selectedObjects.add(obj); }
				owner.repaint();
			}

		}//mouseReleased


  		//TRACKS WHETHER THE MOUSE IS OVER THE TABLE SO THAT IMAGES DROPPED OUTSIDE GET REMOVED
		public void mouseEntered( MouseEvent me )
		{
			lightTable.bMouseOverComponent = true;
		}

		public void mouseExited( MouseEvent me )
		{
			lightTable.bMouseOverComponent = false;
		}

		public void mouseClicked( MouseEvent e )
		{
			// A click count above one opens the compare window for the current selection.
			if (e.getClickCount() > 1)
			{
				lightTable.selectedImages.showCompareImages();
				return;
			}
		}

	}


}
