/*
 * Asks the user to pick one of the lab's standard order sizes for an album size the lab does not
 * offer, then finishes the pending image operation on an album mat. The constructor takes the
 * current correlations and no-order sizes from BuildAlbum and shows the dialog, which is modal
 * except on Mac. OK records the chosen order size with BuildAlbum, optionally remembers it in both
 * the album and lab correlation files, and then replays the add, move, swap or replace named by
 * strReturnTo. The dialog is hidden rather than disposed, so showCorrelation can open it again for
 * another size.
 */
package com.torberel.client.album;

import com.torberel.utils.ImageData;
import com.torberel.utils.ImageSize;
import com.torberel.utils.SystemPreferences;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import layout.TableLayout;

public class ImageOrderQuickCorrelation extends JPanel {

	private JPanel mainPane = null;
	public BuildAlbum buildAlbum1 = null;
	
	private ImageData iData = null;
	private String strMatLayoutID = null;
	private String strMatID = null;
	
	//size correlations data
	private Map mapCorrelations = null;
	/**
	 * One of ADD_IMAGE, MOVE_IMAGE, SWAP_IMAGE or REPLACE_IMAGE; closeCorrelation and dialogCancel
	 * compare it with equals, so it must not be null.
	 */
	private String strReturnTo = null;

	public JDialog jDialog;
	public String strChoice = null;
	private String strSelectedSize = null;
	public String strComboSelection = null;
	/**
	 * Placeholder shown first in the combo box; while it is selected, OK only shows a warning.
	 */
	private final String strInitialSelection = "Select..";
	private JTextField jText = null;
	private boolean bRemember = false;//remember the correlation
	private JComboBox jCombo = null;
	public static final String ADD_IMAGE = "AddImage";
	public static final String MOVE_IMAGE = "MoveImage";
	public static final String SWAP_IMAGE = "SwapImage";
	public static final String REPLACE_IMAGE = "ReplaceImages";
	
	private AlbumMatPage albumMatPage1 = null;
	
	//data for order sizes for the size correlations
	private ArrayList lstNoOrderSizes = null;
	
	//data for each move or swap of images on a mat
	//or the replacement of multiple images on a mat
	private Object[] objTagAlongData = null;
	
	public ImageOrderQuickCorrelation (AlbumMatPage albumMatPage, BuildAlbum buildAlbum, 
			String strSize, ImageData iData, String strLayoutID, String strMatID, 
			String strReturnTo, Object[] objTagAlongData)
	{
		this.iData = iData;
		this.strMatID = strMatID;
		this.strReturnTo = strReturnTo;
		this.objTagAlongData = objTagAlongData;
		strMatLayoutID = strLayoutID;
		
		albumMatPage1 = albumMatPage;
		buildAlbum1 = buildAlbum;
		mapCorrelations = buildAlbum1.getMapSizeCorrelations();//get current ones
		lstNoOrderSizes = (ArrayList)buildAlbum1.getSizesNoOrder();
		strSelectedSize = strSize;
		ioqcInIt();
	}
	
	
	
	
	private void ioqcInIt()
	{
		// On Mac the dialog is non-modal, so setVisible at the end returns at once and the mat
		// operation runs only later from the button handlers.
		boolean bInModal = true;//modality
		
		//dont use a modal jdialog on mac
		if (SystemPreferences.isMac)
		{
			bInModal = false;
		}
		
		
		if (!buildAlbum1.imageMain1.getAlbumMain().isInFullScreenAlbumDesigner())
		{
			jDialog = new JDialog (buildAlbum1.imageMain1, "Correlate Print Sizes", bInModal);
		}
		else
		{
			jDialog = new JDialog(buildAlbum1.imageMain1.getAlbumMain().getFullScreenAlbumDesigner(),
					"Correlate Print Sizes", bInModal);
		}
		
		jDialog.setSize(new Dimension(325,225));
		
		jDialog.addWindowListener(
				new WindowAdapter(){
					public void windowClosing(WindowEvent e){
						dialogCancel();
					}
				});
		
		Rectangle rBounds = null;
		
		//get bounds from normal album designer
		if (!buildAlbum1.imageMain1.getAlbumMain().isInFullScreenAlbumDesigner())
		{
			rBounds = buildAlbum1.imageMain1.getBounds();
		}
		else
		{
			rBounds = buildAlbum1.imageMain1.getAlbumMain()
			.getFullScreenAlbumDesigner().getBounds();
		}
		
		
		
		// Centres the dialog over the window it belongs to; for a frame at x=0 with width 1000 the
		// dialog's x is 500-155=345.
		jDialog.setLocation((int)(rBounds.getWidth()/2-155+rBounds.getX()), (int)(rBounds.getHeight()/2-175+rBounds.getY()));
		
		setupMainPane();
		
		jDialog.getContentPane().add(mainPane);
		jDialog.setVisible(true);
	
	}
	
	
	private void setupMainPane(){
		mainPane = new JPanel();
                double dbW = 45.0;
                
                //wider column on mac
                if (SystemPreferences.isMac)
                {
                    dbW = 55.0;
                }
		// Used cells include row 1 (message), row 2 (column labels), row 3 (size field, "=" and
		// combo) and row 11 (Cancel and OK); the zero-height rows take no space.
		double size[][] = {
				{15, 40, 20, dbW, 30, 15, 80,15,45},//columns
				{15, 65, 15, 25, 5, 0, 5, 0, 6, 1, 5, 25, 15}};//rows
		
		TableLayout tLayout = new TableLayout(size);
		
		mainPane.setLayout(tLayout);
		
		
		//label
		String strMessage = "<html>Please select an Order Size offered by your lab,"
							+" shown on the right, to correlate with the required Album Size"
							+" shown on the left.";
		mainPane.add(new JLabel(strMessage),"1,1,8,1");
		
		
		strChoice = "correlate";
		
		//size labels
		mainPane.add(new JLabel("Album Size"),"2,2,3,2");
		mainPane.add(new JLabel("Order Size"),"6,2");
		
		
		// strSelectedSize must be "WxH" with numeric parts, or parsing throws. Only the displayed
		// text is turned to portrait: "10x8" gives x=10, y=8, y<x, so "8x10" is shown while
		// strSelectedSize stays "10x8".
		String strDisplaySize = strSelectedSize;
		
		
		if (strDisplaySize!=null)
		{
			//parse width and height
			int indexX = strDisplaySize.indexOf("x");
			int x = (int)Double.parseDouble(strDisplaySize.substring(0,indexX));
			int y = (int)Double.parseDouble(strDisplaySize.substring(indexX+1));
			
			//convert to portrait
			if (y < x)
			{
				strDisplaySize = new StringBuffer(String.valueOf(strDisplaySize
						.substring(indexX+1))).append("x")
						.append(strDisplaySize.substring(0,indexX))
						.toString();
			}
		}
		
		
		
		
		jText = new JTextField(strDisplaySize);
		jText.setEditable(false);
		mainPane.add(jText,"2,3,3,3");
		
		//combo box, lab sizes in reverse order
		ArrayList sizes = buildAlbum1.imageMain1.getLab().getStandardPrintSizesList();
		String []strSizes = new String[sizes.size()];
		// Fills the array from its last slot backwards, so the lab list [a, b, c] becomes [c, b,
		// a].
		int ct = sizes.size()-1;
		Iterator itr=sizes.iterator();
		
		while (itr.hasNext())
		{
			strSizes[ct]=((ImageSize)itr.next()).getZeroPrecisionName();
			ct--;
		}
		jCombo = new JComboBox(strSizes);
		
		// The placeholder is inserted and selected before the listener is added, so it fires no
		// event; strComboSelection is therefore set to the placeholder explicitly below.
		jCombo.insertItemAt(strInitialSelection, 0);
		
		jCombo.setSelectedIndex(0);
		jCombo.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent ae){
				strComboSelection = (String)jCombo.getSelectedItem();
			}
		});
		
		mainPane.add(jCombo,"6,3,7,3");
		strComboSelection = strInitialSelection;
		
		//EQUALS
		mainPane.add(new JLabel("     ="),"4,3,5,3");
		

		//cancel button
		JButton jbtn = new JButton("Cancel");
		jbtn.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent ae){
				dialogCancel();
			}
		});
		mainPane.add(jbtn,"2,11,4,11");
		
		//ok button
		jbtn = new JButton("OK");
		jbtn.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent ae){
				saveAndClose();
			}
		});
		mainPane.add(jbtn,"6,11,7,11");
		
		mainPane.validate();
	}
	
	
	/**
	 * Reuses the hidden dialog for a new album size, resetting the combo to the placeholder. This
	 * sets the text field to strSize as given, without the portrait swap done in setupMainPane.
	 */
	public void showCorrelation(String strSize, Map mapData)
	{
		//size of the image being correlated
		strSelectedSize = strSize;
		jText.setText(strSize);
		
		jCombo.setSelectedIndex(0);
		strComboSelection=strInitialSelection;
		jDialog.setVisible(true);
	
	}
	private void saveAndClose()
	{
	
		//check for initial selection which is a none
		if (!strComboSelection.equals(strInitialSelection))
		{
			
			fitLength();
			Object[] noYes = {"No", "Yes"};
			
			// Returns the index of the chosen option, so 1 means "Yes"; closing the prompt returns
			// -1 and is treated like "No".
			int n = JOptionPane.showOptionDialog(jDialog,
					  "<html><p>Remember your selection for the next time?",
					  "Remember Selection?",
					  JOptionPane.YES_NO_OPTION,
					   JOptionPane.QUESTION_MESSAGE,
					  null, noYes, noYes[1]);
			
			if (n==1)
			{
				addCorrelation();
			}
			// The chosen order size is registered for this mat whether or not it was remembered,
			// and the pending image operation then runs.
			buildAlbum1.addUnCorrelatedOrder(strComboSelection, strMatLayoutID, strMatID);
			closeCorrelation();
		}
		else
		{
			JOptionPane.showMessageDialog(jDialog, "Please select an Order Size to" +
					" correlate with the Album Size.",
					"Please Select", JOptionPane.WARNING_MESSAGE);
		}		
	}
	
	/**
	 * Swaps the chosen order size to landscape when the album size is landscape and the order size
	 * is square or portrait. Example: album "10x8" (ratio 1.25) with combo "8x10" (ratio 0.8)
	 * becomes "10x8"; "3.5x5" becomes "5x3.5". Both strings must be "WxH", or parsing throws.
	 */
	private void fitLength()
	{
		//turns the chosen lab size to landscape when the album size is landscape
		double dbW1 = Double.parseDouble(strSelectedSize.substring(0,strSelectedSize.indexOf("x")));
		double dbH1 = Double.parseDouble(strSelectedSize.substring(strSelectedSize.indexOf("x")+1));
		double dbW2 = Double.parseDouble(strComboSelection.substring(0,strComboSelection.indexOf("x")));
		double dbH2 = Double.parseDouble(strComboSelection.substring(strComboSelection.indexOf("x")+1));
		
		
		//fitting landscape to square or port
		if (dbW1/dbH1 > 1 && dbW2/dbH2<=1)
		{
			int intW = (int)dbW2;
			int intH = (int)dbH2;
			
			//convert double to int if decimal is missing
			String strW = null;
			String strH = null;
			
			// Whole numbers are written without a decimal part, so "8" stays "8" rather than "8.0"
			// and the result matches the combo's format.
			if (intW == dbW2)
			{
				strW = String.valueOf(intW);
			}
			else
			{
				strW = String.valueOf(dbW2);
			}
			
			if (intH == dbH2)
			{
				strH = String.valueOf(intH);
			}
			else
			{
				strH = String.valueOf(dbH2);
			}
			
			
			strComboSelection = 
				new StringBuffer(String.valueOf(strH)).append("x")
				.append(strW).toString();
		}
	}
	
	/**
	 * Replays the operation that was paused for the correlation; an unrecognised strReturnTo just
	 * hides the dialog. Hiding rather than disposing keeps it reusable through showCorrelation.
	 */
	private void closeCorrelation(){
			
			//dialog has to put image on mat after dialog is finished.		
			if (strReturnTo.equals(ADD_IMAGE))
			{
				albumMatPage1.addImage(iData, strMatLayoutID);
			}
			else if (strReturnTo.equals(MOVE_IMAGE))
			{
				albumMatPage1.moveImageData(objTagAlongData);
			}
			else if (strReturnTo.equals(SWAP_IMAGE))
			{
				albumMatPage1.swapImageData(objTagAlongData);
			}
			else if (strReturnTo.equals(REPLACE_IMAGE))
			{
				albumMatPage1.replaceMatImages(objTagAlongData);
			}
			
			//hide the dialog
			jDialog.setVisible(false);
	}
	
	/**
	 * Writes the correlation twice: into the album's map, which BuildAlbum resets and saves, and
	 * into a freshly opened lab correlation map saved to the lab file. Putting an album size that
	 * already exists replaces its earlier order size in both.
	 */
	private void addCorrelation(){
		
		//add the size to the list
		mapCorrelations.put(strSelectedSize, strComboSelection);
		
		//add the size to the file and the memory list
		buildAlbum1.resetCorrelations(mapCorrelations, lstNoOrderSizes);
		
		//update file again
		buildAlbum1.saveAlbumSizeCorrelations();
		
		//put the user chosen combo selection in the lab correlations too
		Map labCorrs = buildAlbum1.openLabSizeCorrelations();
		labCorrs.put(strSelectedSize, strComboSelection);
		AlbumFiling.saveSizeCorrelations(
				labCorrs, 
				buildAlbum1.getLabSizeCorrelationsFile());

		
		
	}
	
	
	/**
	 * For a replace, the current image is dropped from the pending list before replaceMatImages
	 * runs, so the remaining images are still placed. In other modes the dialog is only hidden and
	 * the image is never placed.
	 */
	public void dialogCancel()
	{
		if (strReturnTo.equals(REPLACE_IMAGE))
		{
			//remove the current image from the list
			//as we havent added it to the mat yet
			((ArrayList)(objTagAlongData[0])).remove(iData);
			albumMatPage1.replaceMatImages(objTagAlongData);
			jDialog.setVisible(false);
		}
		else
		{
			jDialog.setVisible(false);
		}
	}
}
