/*
 * A modal, non-resizable dialog that offers the page numbers 1 to albumSize in a drop-down and
 * returns the chosen page as a zero-based index. The constructor stores the size, and
 * loadDialogPane uses it to fill the combo box. handleActionEvent reacts only to the DialogPane's
 * fore command.
 */
package com.torberel.client.album;

import com.torberel.core.ui.DialogPane;
import com.torberel.core.ui.WindowForm;

import info.clearthought.layout.TableLayout;

import java.awt.event.ActionEvent;

import javax.swing.JComboBox;
import javax.swing.JFrame;

public class MovePageDialog extends DialogPane
{
	private static final long serialVersionUID = 0L;
	
	private static final String CTagMovePage = 					"move-page";
	JComboBox mMovePageCbx;	
	int mAlbumSize, mAlbumPage;
	
	
	public MovePageDialog(JFrame parentFrame, int albumSize)
	{
		super(parentFrame, "Move Page To", DialogBaseMode);
	
		construct(albumSize);
		
	}
	
	private void construct(int albumSize)
	{
		mAlbumSize = albumSize;
		
		this.setResizable(false);
        this.setModal(true);
	}
	
	protected void loadDialogPane(WindowForm windowForm)
	{
		windowForm.insertRow(0, WindowForm.kExternalBorder);
	    windowForm.insertRow(1, TableLayout.FILL);
	     windowForm.insertRow(2, WindowForm.kExternalBorder);
	    windowForm.insertColumn(0, WindowForm.kExternalBorder);
	    windowForm.insertColumn(1, TableLayout.FILL);       
	    windowForm.insertColumn(2, WindowForm.kExternalBorder);
	
	    // The combo box sits in cell "1,1", which is the single FILL cell enclosed by the border
	    // rows and columns set up above.
	    mMovePageCbx = windowForm.loadCbxComponent(null, CTagMovePage, "1,1",null,32);
	    
	    // Items are one-based Integers from 1 to mAlbumSize, so a size of 4 lists 1, 2, 3 and 4,
	    // and a size of 0 leaves the list empty.
	    for(int albumLoop = 0; albumLoop < mAlbumSize; albumLoop++)
	 	   mMovePageCbx.addItem(new Integer(albumLoop+1));

	}
	
	
	protected void dropDialogPane()
	{
		mMovePageCbx = null;
	}

	protected void handleActionEvent(ActionEvent event)
	{
	    // Every other action command is ignored, so only the fore action records a pass code.
	    if(mDialogPaneForeCTag.equals(event.getActionCommand()))
	    	setPassCode();
	}
	
	public final int getMoveToPage()
	{
		// Turns the one-based item back into a zero-based index, so choosing 3 returns 2.
		return ((Integer)mMovePageCbx.getSelectedItem()).intValue()-1;
	}
}
