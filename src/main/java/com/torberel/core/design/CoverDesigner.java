package com.torberel.core.design;

import com.torberel.client.ImageMain;
import com.torberel.client.ImageProject;
import com.torberel.client.album.AlbumLightTablePanel;
import com.torberel.client.album.flush.DigitalCanvas;
import com.torberel.client.album.flush.EditImage;
import com.torberel.client.album.flush.FullScreenDesignerWindow;
import com.torberel.client.album.flush.ImageArea;
import com.torberel.client.album.flush.Layer;
import com.torberel.client.album.flush.TemplateDesigner;
import com.torberel.client.album.flush.TextLayer;
import com.torberel.client.labtemplates.LabDigitalTemplateThumbs;
import com.torberel.client.labtemplates.LabSavedCompositeThumbs;
import com.torberel.client.proofing.CoverEditor;
import com.torberel.core.ui.WindowForm;
import com.torberel.core.ui.WindowViewListener;
import com.torberel.utils.CropSet;
import com.torberel.utils.ImageData;
import com.torberel.utils.ImageUtils;
import com.torberel.utils.SystemPreferences;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.Iterator;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.DocumentEvent;

import layout.TableLayout;

/**
 * Full-screen window for editing one cover or sheet canvas: designer on top, light table below,
 * Cancel and Save & Close buttons at the bottom. Closing goes through dropDialog, and the outer
 * listener is told afterwards.
 */
public class CoverDesigner extends FullScreenDesignerWindow
{
	private static final long serialVersionUID = 0;
	
	
	
	// PROJECT USED TO REFERENCE SUPPORTING RESOURCES
	private ImageProject mSystemProject = null;
	// EVENT LISTENER
	private WindowViewListener mWindowViewListener;	
	// HANDLER FOR THE CONSOLE BUTTONS
	private WindowPaneListener mWindowPaneListener;
	// USED TO ACCESS THE SAVE/BACK BUTTONS
	private String mSaveCommandTag = null, mBackCommandTag = null;
	/**
	 * Both stay null until loadConsoleForm runs, which is why the tag setters check them.
	 */
	private JButton mSaveCommandBtn = null, mBackCommandBtn = null;
	
	// THE DIGITAL CANVAS BEING EDITED
	private DigitalCanvas mCanvas = null;	
	// SET WHEN THE LAST CANVAS SAVE DID NOT COMPLETE
	private boolean mSaveFailed = false;
	
	
	private static final String kEditorSaveText = "Save & Close", kEditorBackText = "Cancel";
	
	
	
	public CoverDesigner(ImageProject systemProject, WindowViewListener windowViewListener)
	{
		super(ImageMain.mainImageMain);
		
		// construct sets the command tags before buildDisplay, so the buttons are created already
		// carrying them.
		construct(systemProject, windowViewListener);
	}
	
	private void construct(ImageProject systemProject, WindowViewListener windowViewListener)
	{
		mSystemProject = systemProject;
		mWindowViewListener = windowViewListener;

		// DEFAULT THESE PUPPIES
		mSaveCommandTag = "editor-save"; // CONTROLS ACTION TAKEN
		mBackCommandTag = "editor-back"; // CONTROLS ACTION TAKEN
		
		// TIME TO BUILD WINDOW
		buildDisplay();	
	}
	
	
	/******************************************************************/
	/*                                                           	  */
	/*    	   		       INITIALIZATION METHODS                     */
	/*                                                         		  */
	/******************************************************************/ 
	
	public void init() //EDITOR
	{
		// The icon is set everywhere except on Mac.
		if(!SystemPreferences.isMac) setIconImage(imageMain1.getIconImage());
		
		// CREATE EDIT PANE
        editImage1 = new EditImage(this, imageMain1);
        
        // SO HANDLES BACK OPERATIONS VIA MSG BACK FROM PARENT
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        
        // CREATE THE DESIGN LAYOUT PANE
        td = new CoverEditor(this);
	}
	
	
	/**
	 * 	<!-- systemProject -->
	 * 	<p>
	 * 	This method returns the system project to used to reference supporting resources for the designer
	 * 
	 * 	@return - the system project reference
	 */
	protected ImageProject systemProject()
	{
		return mSystemProject;
	}
	
	
	protected final TemplateDesigner compositeDesigner()
	{
		return td;
	}
	
	
	
	
	/**
	 * Always reports registered.
	 */
	protected boolean isRegistered()
	{
		return true;
	}
	
	public void enableDefaultGuidesButton(boolean val)
	{
	}
	
	
	
	/**
	 * 	<!-- buildDisplay -->
	 * 	<p>
	 * 	This method builds the cover design window: the designer on top, the light table
	 * 	below it and the save/cancel console at the bottom.
	 */
	public void buildDisplay()  //EDITOR
	{
		// Row heights, top to bottom: 10 border, two rows of height 0, designer filling the rest,
		// 10 spacer, light table 220 on Mac or 210 elsewhere, console 70. Columns are 10, fill,
		// 10, so every component sits in column 1.
		double f = TableLayout.FILL ,b = 10, // small barrier between edges and stuff 
				m1 = (SystemPreferences.isMac?220:  210);
		
		// Row indices are used as cells below: designer "1,3", light table "1,5", console "1,6".
		// showEditImage and showTemplateDesign use the same indices, so changing this table means
		// changing them too.
		double size[][] =
		{
			{b,f,b},//COLUMN
                {b,0,0,   //- TOP
                 f,        // - DESIGNER
                 10,          	// spacer between designer and light table
                 m1, //- LIGHTTABLE
                 70},		//- CONSOLE
		};
		
		// SET LAYOUT OF THIS JPANEL
		setLayout(new TableLayout(size));
        
        // INSERT DESIGNER INTO TABLE LAYOUT
		add(compositeDesigner(),"1,3");
		// SET SNAP TO CORRECT STATE
		compositeDesigner().enableSnapToGrid(SystemPreferences.getEnableSnapToGrid());
        
        //
        // LIGHTTABLE
        //
		add(lightTablePanel = buildTemplatePanel(),"1,5");
        
		// LOAD THE SAVE/CANCEL CONSOLE
		JPanel saveButtonPanel = loadConsoleForm();
		//
		// ADD IT TO THE FRAME BELOW THE LIGHT TABLE
		add(saveButtonPanel,"1,6");
	}
	
	/**
	 *		Builds the panel holding the light table
	 */
	public JPanel buildTemplatePanel()
	{
		// A single fill cell, so the light table takes the whole panel.
		double size1[][] =
		{
			{TableLayout.FILL},//COLUMN
			{TableLayout.FILL}//ROW
		};
		// CREATE PANEL
		JPanel buttonTabView = new JPanel(new TableLayout(size1));
		// CREATE THE LIGHT TABLE PANEL
        designerLightTable = new AlbumLightTablePanel(getFrame());
        // CREATE THE TEMPLATE THUMBNAILS
        templateThumbs1 = new LabDigitalTemplateThumbs(td, imageMain1.getProject());
        // CREATE SAVED COMPOSITE DESIGN THUMBNAILS
        savedThumbs1 = new LabSavedCompositeThumbs();
        // UPDATES THE SELECTED TAB - CREATED LAST
        templatePanelCreated();
        // ADD LIGHTTABLE
        buttonTabView.add(designerLightTable,"0,0");
        
		return buttonTabView;
	}
	
	
	
	/**
	 * 	<!-- loadConsoleForm -->
	 * 
	 * 	<p>
	 * 	This method builds the console pane holding the cancel and save buttons.
	 * 
	 *  @return JPanel - the contructed Swing JPanel that contains all the form
	 *  	sub-components and their layout structure
	 */
	private JPanel loadConsoleForm()
	{
		// THE INNER PANE EVENT HANDLER
		mWindowPaneListener = new WindowPaneListener();
		// CREATE CONSOLE PANE USING THE ABOVE HANDLER
		WindowForm consoleForm = new WindowForm(mWindowPaneListener);
		// NOW CHECK THIS WAS SUCCESSFUL
		if(consoleForm != null)
		{	
			// The two 0.5 columns sit on either side of the buttons in columns 1 and 3, with a
			// border gap in column 2. The constraints "1,1,c,c" and "3,1,c,c" below must match
			// these indices.
			consoleForm.loadWindow();
			// COLUMN SPECS
			consoleForm.insertColumn(0,0.5);
			consoleForm.insertColumn(1,-2);
			consoleForm.insertColumn(2,WindowForm.kInternalBorder);
			consoleForm.insertColumn(3,-2);
			consoleForm.insertColumn(4,0.5);
			// ROWING
			consoleForm.insertRow(0,WindowForm.kExternalBorder);
			consoleForm.insertRow(1,-2);
			consoleForm.insertRow(2,WindowForm.kExternalBorder);
			// LOAD COMMAND BUTTONS
			mBackCommandBtn = consoleForm.loadBtnComponent(kEditorBackText,mBackCommandTag,"1,1,c,c",1);
			mSaveCommandBtn = consoleForm.loadBtnComponent(kEditorSaveText,mSaveCommandTag,"3,1,c,c",1);
		}
		return consoleForm;
	}
	
	
	/**
	 * 	<!-- setSaveCommandTag -->
	 * 
	 * 	<p>
	 * 	This method sets the action command tag value for the 'save' button.
	 * 
	 * 	@param commandTag - the new tag that will be fired in the payload of the event when
	 * 		the action performed event is fired.
	 */
	public void setSaveCommandTag(String commandTag)
	{
		if(commandTag != null) // ONLY NON-NULL VALUES ALLOWED
		{
			// The button is updated as well because WindowPaneListener compares the incoming
			// command with this field; the two must stay equal, or clicks are ignored.
			mSaveCommandTag = commandTag;
			if(mSaveCommandBtn != null)
			{
				mSaveCommandBtn.setActionCommand(commandTag); 
			}
		}
	}
	
	
	/**
	 * 	<!-- setBackCommandTag -->
	 * 
	 * 	<p>
	 * 	This method sets the action command tag value for the 'back' button.
	 * 
	 * 	@param commandTag - the new tag that will be fired in the payload of the event when
	 * 		the action performed event is fired.
	 */
	public void setBackCommandTag(String commandTag)
	{
		if(commandTag != null) // ONLY NON-NULL VALUES ALLOWED
		{
			// Kept in step with the button for the same reason as the save tag.
			mBackCommandTag = commandTag;
			if(mBackCommandBtn != null)
			{
				mBackCommandBtn.setActionCommand(commandTag); 
			}
		}
	}
	

	
	
	
	/**
	 * Menu, undo, redo and tool hooks do nothing in this window.
	 */
	public void enableMenuItems()
	{
	}
	
	public void disableMenuItems()
	{
	}
	
	public void stateChanged(javax.swing.event.ChangeEvent ce)
	{
		// This is called when the user selects a tab use the component to see which tab panel is being loaded
		Component comp = ((JTabbedPane)ce.getSource()).getSelectedComponent();
		
		// Tells the light table whether it is the tab now selected.
		if(comp instanceof AlbumLightTablePanel)
		{
			designerLightTable.setDisplayedInTemplateDesigner(true);
		}
		else
		{
			designerLightTable.setDisplayedInTemplateDesigner(false);
		}
		
	}
	public void enableUndo(boolean enabled)
	{
	}

	public void  enableRedo(boolean enabled)
	{
	}
	
	
	public void setToolsEnabled(boolean enabled)
	{
	}
	
	public void showEditImage(ImageData iData, CropSet cSet, ImageArea iArea)
	{
		// REMOVE TEMPLATE DESIGNER AND LIGHT TABLE AND REPLACE WITH SINGLE IMAGE VIEW
		remove(td);
		remove(lightTablePanel);
		// FILL VIEW WITH IMAGE AND CROP DATA
		editImage1.setImage(iData, cSet, iArea);
		// The edit view spans rows 3 to 5, covering the designer, the spacer and the light table.
		// showTemplateDesign puts both back.
		add(editImage1, "1,3,1,5");
		//
		invalidate(); validate(); repaint();
	}
	
	
	public void showTemplateDesign()
	{
		// RESTORE TEMPLATE DESIGNER AND LIGHT TABLE
		remove(editImage1);
		// These must be the same cells buildDisplay used.
		add(td, "1,3");
		add(lightTablePanel, "1,5");
		// After components are swapped, the layout is recomputed and the window redrawn, or the
		// old view stays on screen.
		invalidate(); validate(); repaint();
	}
	
	public void showImportPSD()
	{
	}
	
	
	
	/*================= CloseOperationParser() ==================*/
	
	/**
	 	dropDialog

		Closes the designer, optionally saving the edited canvas first
	 */
	public void dropDialog(boolean saveCanvas)
	{
		// SAVE CANVAS
		if(saveCanvas)saveCanvas(mCanvas, null);
		// KEEP THE EDITOR OPEN IF THE SAVE DID NOT COMPLETE
		if(saveCanvas && mSaveFailed) { JOptionPane.showMessageDialog(this, "The design could not be saved."); return; }
		// JUST IN CASE IT WAS NOT STOPPED EARLIER
		compositeDesigner().closeCanvas();
		// ACTUALLY STOP IT
		dispose();
		// ENSURE IT IS NO LONGER DISPLAYED
		setVisible(false);
	}
	
	/**
	 *		Closes the designer without saving and notifies the listener
	 */
	public boolean close() 
	{
		// CLOSE IT ANYWAY - NO SAVE
		dropDialog(false);
	  	//----- tell the listener to update views
		if(mWindowViewListener != null)
		{
			// A window close is reported to the listener as the back command, so it looks the same
			// as pressing Cancel.
			mWindowViewListener.actionPerformed(new ActionEvent(this, 0, mBackCommandTag));
		}
	  	// Always true; nothing is saved on this path.
	  	return true;
	}
	
	public void zoomChanged()
	{
		imageMain1.zoomChanged();
	}
	
	
	public void hideWindows()
	{
		//********************************************
		//	DO NOT DO IT STAYS SEPARATE WINDOW
		//**********************************************
	}
	
    
    /**
     *		Loads a copy of the cover canvas of the given design into
     *	the canvas editor.
     */
    public boolean editTemplateCover(ProofDesign folioDesign)
    {
    	// Returns false if no canvas comes back or loading throws. A null result still replaces
    	// mCanvas, and saving a null canvas does nothing.
    	boolean returnCode = false;
    	
    	
		try
    	{
			mCanvas = folioDesign.editCopyOfCoverCanvas(getTemplateDesigner(), systemProject());
			//
			if(mCanvas != null)
			{
				// LOAD EDITOR
				compositeDesigner().setCanvas(mCanvas);
				// HAPPY DAYS
				returnCode = true;
			}
    	}
    	catch(Exception exception)
    	{
    		exception.printStackTrace();
    	}
    	
    	
    	return returnCode;
    }
	
    
    /**
     *		Loads the sheet canvas of the given design into the canvas
     *	editor.
     */
    public boolean editTemplateSheet(ProofDesign folioDesign)
    {
    	// Same contract as editTemplateCover, except that the canvas comes from getSheetCanvas.
    	boolean returnCode = false;
    	
    	
		try
    	{
			mCanvas = folioDesign.getSheetCanvas(getTemplateDesigner(), systemProject());
			//
			if(mCanvas != null)
			{
				// LOAD EDITOR
				compositeDesigner().setCanvas(mCanvas);
				// HAPPY DAYS
				returnCode = true;
			}
    	}
    	catch(Exception exception)
    	{
    		exception.printStackTrace(System.err);
    	}
    	
    	
    	return returnCode;
    }
	
	
	/******************************************************************/
	/*                                                           	  */
	/*    	     	 		 USER EVENT HANDLERS 					      */
	/*                                                         		  */
	/******************************************************************/
	
	/**
	 * 	<!-- WindowPaneListener > Class -->
	 * 	<p>
	 * 	Event handler for a simple SWING window form.	
	 */
	class WindowPaneListener implements WindowViewListener
	{
		//-------- DOCUMENT EVENT HANDLER
		public void insertUpdate(DocumentEvent e)								{}
		public void removeUpdate(DocumentEvent e)								{}
		public void changedUpdate(DocumentEvent e)								{}
		//-------- COMPONENT EVENT HANDLERS
		public void focusGained(FocusEvent focusEvent)							{}
		public void focusLost(FocusEvent focusEvent)							{}
		// ---------------------------------- ACTION EVENT HANDLER ----------------------------------
		public void actionPerformed(ActionEvent actionEvent)
		{
			System.out.println("CoverDesigner.WindowPaneListener.actionPerformed()");
			// CHECK MESSAGE IS RECOGNIZED
			if(mSaveCommandTag.equals(actionEvent.getActionCommand()))
			{
				// SAVE AND CLOSE
				dropDialog(true);
				if(mSaveFailed) return;
				//----- tell the listener to update views
				if(mWindowViewListener != null)
				{
					// The original event is passed on, so the outer listener sees the button's own
					// tag. Commands matching neither tag are ignored.
					mWindowViewListener.actionPerformed(actionEvent);
				}
			}
			else if(mBackCommandTag.equals(actionEvent.getActionCommand()))
			{				
				// CLOSE WITHOUT SAVING
				dropDialog(false);
				//----- tell the listener to update views
				if(mWindowViewListener != null)
				{
					// Called only after dropDialog(false) has closed the window.
					mWindowViewListener.actionPerformed(actionEvent);
				}
			}
		}
		public void stateChanged(ChangeEvent changeEvent)	{}
	}
	
	
	/*================= saveCanvas() ==================*/
	
	/**
		saveCanvas

		Commits the editor changes to the canvas and writes its thumbnail image.

		@returns ImageData - always null
	 */
	public ImageData saveCanvas(DigitalCanvas canvas, DigitalDesign digitalDesign)
	{
		// Order matters: editor changes go into the layers first, then text masks are made, then
		// the thumbnail is drawn from the updated layers.
		BufferedImage rawimage = null;
		mSaveFailed = false;
		ImageData image = null;
		
		
		if(canvas != null)
		{
			try
			{
				// FORCE ALL LAYERS AND COMPOSITE TO UPDATE FROM CHANGES MADE IN EDITOR
				compositeDesigner().saveCanvas();
	
				// RENDER ANY TEXT LAYERS TO MEMORY 
				Iterator itr = canvas.getLayers().iterator();
				Layer l = null;
				
				while(itr.hasNext())
				{
					l = (Layer) itr.next();
					
					// Masks are made before generateImage so the thumbnail is drawn from the
					// current text.
					if(l instanceof TextLayer) ((TextLayer) l).generateTextImageMasks();
				}
				
				// GENERATE THUMBNAIL
				rawimage = canvas.generateImage();
				
				if(rawimage != null)
				{
					// JPEG quality 0.95. A null image skips the write, but the canvas is still
					// marked unmodified.
					ImageUtils.saveJPEG(rawimage, canvas.getThumbImageFile(), 0.95f);
				}
				
				// CANVAS IS SAVED UNMODIFIED
				canvas.setCanvasModified(false);
			}
			catch(Exception exception)
			{
				// Any failure is printed and recorded; the canvas then keeps its modified flag, since that
				// flag is cleared last.
				System.out.println("Exception: ".concat(exception.toString()));
				mSaveFailed = true;
			}
		}
		
		
		return image;
	}
	
	
	
	
	/*================= importCanvas() ==================*/
	
	/**
		importCanvas

		
		@throws IOException when cannot register edited composite image
	 */
	protected ImageData importCanvas(DigitalCanvas canvas) throws IOException
	{
		// The low-res file is imported under the canvas's image-data name, stamped with the
		// current time in milliseconds.
		ImageData image = systemProject().importImage(canvas.getLowResImageFile(), canvas.getImageDataName(), System.currentTimeMillis(), true);
		
		// RECORD DERIVED VALUES
		canvas.setImageDataID(image.getID());
		
		// Set only after the ID has been written back to the canvas.
		image.setIsCompositeImage(true);
		// RESAVE WITH AN ASSOCIATED ID #
		canvas.saveCanvas();
		
		
		return image;
	}
}
