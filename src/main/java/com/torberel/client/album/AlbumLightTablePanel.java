/*
 * Shows the images of one image group, picked from a combo box, on a light table that scrolls
 * sideways, and keeps the table in step with that group. A combo selection, a change event from
 * the group, or setProject each goes through getImageList and then setImageList. getImageList
 * makes the panel listen to the selected group only. setImageList drops composite images unless
 * the panel was built to include them, then refreshes the table. Ctrl+F, Ctrl+H, Ctrl+G and F5 are
 * bound in the parent window's hotkey maps to find and compare actions, which act only while the
 * template-designer flag is set. In projection mode, each ranked group's shortcut key adds the
 * table's selection to that group.
 */
package com.torberel.client.album;

import com.torberel.client.ImageCompare;
import com.torberel.client.ImageMain;
import com.torberel.client.ImageProject;
import com.torberel.client.LightTableDisplay;
import com.torberel.client.group.ImageGroup;
import com.torberel.client.group.LPGroup;
import com.torberel.client.group.RankedImageGroup;
import com.torberel.ui.LPComboBox;
import com.torberel.utils.GlobalHotkeyManager;
import com.torberel.utils.ImageData;
import com.torberel.utils.SwingUtils;
import com.torberel.utils.SystemPreferences;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;

import layout.TableLayout;

public class AlbumLightTablePanel extends JPanel implements LightTableDisplay, ImageGroup.ImageGroupListener{
	protected ImageMain imageMain1 = null;
	protected ImageProject iProj = null;

	protected LPComboBox jcbGroups = null;
    protected AlbumLightTable lightTable = null;
    protected boolean includeComposites = false;
    private JScrollPane scroll = null;
    /**
     * Gates the find and compare hotkeys; it stays false until
     * setDisplayedInTemplateDesigner(true) is called.
     */
    boolean isDisplayedInTemplateDesigner = false;
    private Window parent = null;
    
	public AlbumLightTablePanel( Window parent ) {
		this( parent, false );
	}

	public AlbumLightTablePanel( Window parent, boolean includeComposites ) {
    	// Reads the static main instance, so that instance must exist before any panel is built.
    	imageMain1 = ImageMain.mainImageMain;
    	this.parent = parent;
		iProj = imageMain1.getProject();
		this.includeComposites = includeComposites;
    	buildDisplay();
		// The combo is filled by setGroupCombo in buildDisplay only when a project exists, so the
		// list is loaded only in that case.
		if( imageMain1.getProject() != null )
			setImageList( getImageList() );
		// Adds one key listener per ranked group. Each listener adds the selected images to its
		// group when that group's shortcut key is pressed, then revalidates and repaints so the
		// table shows the change.
		if( ImageMain.IS_PROJECTION && iProj != null ) {
			ArrayList rankedGroups = iProj.getRankedImageGroups();
			Iterator iter = rankedGroups.iterator();
			while( iter.hasNext() ) {
				final RankedImageGroup rig = ( RankedImageGroup ) iter.next();
				KeyListener kl = new KeyAdapter() {
		     		public void keyPressed( KeyEvent e ) {
		    			if( rig.isShortcutKey( e.getKeyCode() ) ) {
		    				rig.addImages( lightTable.getSelectedImages() );
		    				lightTable.invalidate();
		    				lightTable.validate();
		    				lightTable.repaint();
		    			}
		     		}
		         };
		         lightTable.addKeyListener( kl );
			}
		}
		addKeyListeners();
	}

	/**
	 * The outer grid has a 5-pixel left column and a fill column. Its rows are a zero-height
	 * spacer, the combo row, another spacer, and the table taking the rest; the scroll pane spans
	 * both columns of that last row.
	 */
	protected void buildDisplay() {
		// The combo row is 22 pixels on Mac and 20 elsewhere.
		double[][] size ={{5.0,TableLayout.FILL},
				{0.0,(SystemPreferences.isMac?22:20),0.0,TableLayout.FILL}};
		setLayout(new TableLayout(size));

		double[][] size2 = {{TableLayout.PREFERRED, TableLayout.PREFERRED, TableLayout.FILL},{TableLayout.FILL}};
		JPanel pnl = new JPanel(new TableLayout(size2));

		jcbGroups = new LPComboBox();
		// This local shadows the field and reads the project afresh from the main instance.
		ImageProject iProj = imageMain1.getProject();
		if( iProj != null )
			iProj.setGroupCombo( jcbGroups, includeComposites, false );
		// Events other than SELECTED are ignored, so switching groups reloads the table once
		// rather than once for the deselect and again for the select.
		jcbGroups.addItemListener( new ItemListener() {
			public void itemStateChanged( ItemEvent e ) {
				if( e.getStateChange() == ItemEvent.SELECTED )
					setImageList( getImageList() );
			}
		} );
		pnl.add( new JLabel( "Image Groups: "), "0,0" );
		pnl.add( jcbGroups, "1,0" );

		add( pnl, "1,1" );
		lightTable = new AlbumLightTable( this );

		scroll = new JScrollPane( lightTable );
		// The table scrolls only horizontally; findImage positions the match by setting the
		// horizontal bar.
		scroll.setVerticalScrollBarPolicy( JScrollPane.VERTICAL_SCROLLBAR_NEVER );
		scroll.setHorizontalScrollBarPolicy( JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS );
		scroll.setAutoscrolls(false);

		add(scroll, "0,3,1,3");

		validate();
	}
	
	/**
	 * Registers the actions in the input and action maps that GlobalHotkeyManager keeps for the
	 * parent window, so they work anywhere in that window; the three Ctrl shortcuts share one find
	 * action.
	 */
	protected void addKeyListeners() {
		AbstractAction find = new AbstractAction() {
			public void actionPerformed( ActionEvent e ) {
				// The modifiers must equal Ctrl exactly, so Ctrl+Shift+F gives a different mask
				// and does nothing.
				if( e.getModifiers() == InputEvent.CTRL_MASK ) {
					if( isDisplayedInTemplateDesigner )
						findImage();
				}
			}
		};
		AbstractAction compare = new AbstractAction() {
			public void actionPerformed( ActionEvent e ) {
				if( isDisplayedInTemplateDesigner )
					showCompareImages();
			}
		};
		InputMap iMap = GlobalHotkeyManager.getInstance().getInputMap( parent );
		iMap.put( KeyStroke.getKeyStroke( KeyEvent.VK_F, InputEvent.CTRL_MASK ), "LightTableFind" );
		iMap.put( KeyStroke.getKeyStroke( KeyEvent.VK_H, InputEvent.CTRL_MASK ), "LightTableFind" );
		iMap.put( KeyStroke.getKeyStroke( KeyEvent.VK_G, InputEvent.CTRL_MASK ), "LightTableFind" );
		iMap.put( KeyStroke.getKeyStroke( KeyEvent.VK_F5, 0 ), "LightTableCompare" );
		ActionMap aMap = GlobalHotkeyManager.getInstance().getActionMap( parent );
		aMap.put( "LightTableFind", find );
		aMap.put( "LightTableCompare", compare );
	}

	/**
	 * A null list skips the composite filter and goes straight to the table; the table is
	 * revalidated before the panel.
	 */
	public void setImageList( ArrayList list ) {
		if( !includeComposites && list != null )
			list = removeComposites( list );
		lightTable.setImages( list );
		lightTable.invalidate();
		lightTable.validate();
		lightTable.repaint();
		invalidate();
		validate();
		repaint();
	}

	/**
	 * Removes from a copy while iterating the original, so the caller's list, which may be a
	 * group's own list, is left unchanged and no concurrent modification occurs. Every element
	 * must be an ImageData or the cast throws ClassCastException.
	 */
	private ArrayList removeComposites( ArrayList list ) {
		ArrayList n = new ArrayList( list );
		Iterator itr = list.iterator();
		while( itr.hasNext() ) {
			Object obj = itr.next();
			if( ( ( ImageData ) obj ).isCompositeImage() ) {
				n.remove( obj );
			}
		}
		return n;
	}
	
	/**
	 * Detaches this panel from every unselected group and attaches it to the selected one, so
	 * groupChanged fires only for the group on show; it also tells the table which group it is
	 * showing. A group must be selected.
	 */
	public ArrayList getImageList() {
		ArrayList list = null;
		//stop listening to every group except the selected one
		for( int ct = 0; ct < jcbGroups.getItemCount(); ct++ ) {
			if( jcbGroups.getSelectedIndex() != ct ) {
				ImageGroup group = ( ImageGroup ) jcbGroups.getItemAt( ct );
				group.removeListener( this );
			}
		}
		ImageGroup iGroup = ( ImageGroup ) jcbGroups.getSelectedItem();
		// The check keeps the panel from being registered twice on one group, which would reload
		// the table twice per change.
		if( !iGroup.hasListener( this ) )
			iGroup.addListener( this );
		list = iGroup.getImageDataList();
		lightTable.setGroup( iGroup );
		return list;
	}

	public ImageGroup getSelectedGroup() {
		return ( ImageGroup ) jcbGroups.getSelectedItem();
	}

	public LPGroup getCurrentGroup() {
		return null;
	}

	/**
	 * Only the selected group has this panel as a listener, so the reload always reflects the
	 * group on show.
	 */
	@Override
	public void groupChanged( ImageGroup iGroup ) {
		setImageList( getImageList() );
	}

	/**
	 * Rebuilds the combo with the project's all-images group first, then the light-table groups,
	 * and restores the previous selection or falls back to the first entry. Listeners are removed
	 * from the old items first, so groups dropped from the project stop notifying this panel.
	 */
	private void loadGroups() {
		Object [] groups = iProj.getLightTableGroups();
		Object selected = jcbGroups.getSelectedItem();
		for( int ct = 0; ct < jcbGroups.getItemCount(); ct++ )
			( ( ImageGroup ) jcbGroups.getItemAt( ct ) ).removeListener( this );
		jcbGroups.removeAllItems();
		jcbGroups.addItem( iProj.getAllGroup() );
		for( int ct = 0; ct < groups.length; ct++ )
			jcbGroups.addItem( ( ImageGroup ) groups[ ct ] );
		if( selected == null )
			jcbGroups.setSelectedIndex( 0 );
		else
			jcbGroups.setSelectedItem( selected );
	}

	/**
	 * A null project empties the table. Otherwise it reloads the groups, adds a combo listener and
	 * a project listener that reloads the groups whenever the project's group list changes, then
	 * loads the selected group.
	 */
	public void setProject( ImageProject iProj ) {
		this.iProj = iProj;
		if( iProj == null ) {
			setImageList( new ArrayList() );
		} else {
			loadGroups();
			if( jcbGroups.getItemListeners().length == 0 ) {
				ItemListener [] listeners = jcbGroups.getItemListeners(); 
		    	for( int i = 0; i < listeners.length; i++ ) {
		        	jcbGroups.removeItemListener( listeners[i] );
		        }
			}
			jcbGroups.addItemListener( new ItemListener() {
				public void itemStateChanged( ItemEvent e ) {
					if( e.getStateChange() == ItemEvent.SELECTED )
						setImageList( getImageList() );
				}
			} );
        	iProj.addListener( new ImageProject.ImageGroupListChanged() {
        		public void imageGroupListChanged( ImageProject iProj ) {
        			loadGroups();
        		}
        	} );
        	setImageList( getImageList() );
		}
	}
	
	/**
	 * With no selection, the warning is shown later on the event thread and null is returned;
	 * otherwise the selected images and the selected group are handed to a new comparison.
	 */
	public ImageCompare showCompareImages() {
		ImageCompare result = null;
		Object [] objs = lightTable.getSelectedImages();
		if( objs == null )
			SwingUtils.showMessageLater( ImageMain.mainImageMain, "Please select images to compare.", "Select images", JOptionPane.WARNING_MESSAGE );
		else
			result = new ImageCompare( lightTable.getSelectedImages(), jcbGroups.getSelectedItem() );
		return result;
	}

	public void findImage() {
		// getImageList also resets the group listeners. Composites are removed as setImageList
		// does, so the position counted here matches the table's order.
		ArrayList list = getImageList();
		if( !includeComposites && list != null )
			list = removeComposites( list );
		if( list == null ) return;
		if( list.size() == 0 ) return;
		String str=JOptionPane.showInputDialog(this,"Please enter an image name to find:","Find Image",JOptionPane.QUESTION_MESSAGE);
		// Null means the dialog was cancelled.
		if(str==null) return;
		// Both sides are upper-cased, so the match is a case-insensitive substring test, and the
		// first match in list order wins.
		str=str.toUpperCase();
		Iterator itr=list.iterator();
		int size=list.size();
		int count=1;
		while(itr.hasNext()){
			ImageData iData=(ImageData)itr.next();
			String str2=iData.getName();
			if(str2.toUpperCase().indexOf(str)!=-1){
				lightTable.goToImage(iData);
				// Scrolls to the match's share of the list, offset by four images. For 100 images,
				// a match at position 10 gives (10-4)/100 = 0.06; with a maximum of 5000 the value
				// is 300. The first three positions give a negative value, which the scroll bar
				// clamps to its minimum.
				double percent=(count-4.0)/size;
				int max = scroll.getHorizontalScrollBar().getMaximum();
				int value=(int)(max*percent);
				scroll.getHorizontalScrollBar().setValue(value);
				repaint();
				return;
			}
			count++;
		}
		// Reached only when no name contains the text entered.
		String msg="Sorry, your image was not found.";
		SwingUtils.showMessageLater( this, msg, "Image Not Found", JOptionPane.INFORMATION_MESSAGE );
	}
	
	/**
	 * The selected images in selection order; empty when none is selected.
	 */
	public ArrayList imagesSelected() {
		return getImageSelected();
	}

	public ArrayList getImageSelected() {
		ImageData[] selected = lightTable.getSelectedImages();
		// A null selection becomes an empty list; otherwise the array is copied into a new list
		// that callers may change.
		return ( selected == null ) ? new ArrayList() : new ArrayList( Arrays.asList( selected ) );
	}

	/**
	 * Replaces the table's selection; null clears it.
	 */
	public void setImageSelected( ArrayList list ) {
		lightTable.setSelectedImages( list );
	}

	public void setDisplayedInTemplateDesigner(boolean status){
		isDisplayedInTemplateDesigner=status;
	}

}
