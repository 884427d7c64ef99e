/*
 * Lets the user edit the drop-shipping address stored on a ProofLayout in a modal dialog.
 * loadDialogPane lays out a grid of name and address fields plus a nested form for city, state and
 * zip, and fills each control from the layout's current values. When the forward action arrives,
 * handleActionEvent copies every control back into that same layout object, which the caller
 * passed in and still holds, and sets the status code to 1. No other command writes to the layout.
 */
package com.torberel.core.ui.common;

import com.torberel.core.design.ProofLayout;
import com.torberel.core.ui.DialogPane;
import com.torberel.core.ui.WindowForm;
import com.torberel.core.ui.WindowFormListener;
import com.torberel.core.ui.WindowPane;
import com.torberel.utils.SystemUtils;

import java.awt.event.ActionEvent;

import javax.swing.JComboBox;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;

public class ShipToInfoDialogPane extends DialogPane{
	
	private static final long serialVersionUID = 0L;
	
	private static final String TextShipToName = "Name:";
	private static final String TextShipToAddress1 = "Address 1:";
	private static final String TextShipToAddress2 = "Address 2:";
	private static final String TextShipToCity = "City:";
	private static final String TextShipToState = "State:";
	private static final String TextShipToZip = "Zip:";
	

	/**
	 * Shared with the caller; it is read when the controls are built and written only on the
	 * forward action.
	 */
	ProofLayout mProofLayout;
	JTextField mShipToNameTxt;
	JTextField mShipToAddress1Txt;
	JTextField mShipToAddress2Txt;
	JTextField mShipToCityTxt;
	JTextField mShipToZipTxt;
	JComboBox mShipToStateCbx;
	
	public ShipToInfoDialogPane(WindowFormListener windowViewListener, WindowPane parent, ProofLayout proofLayout) {
		super(windowViewListener, parent, "Drop Shipping Information");
		
		mProofLayout = proofLayout;
		setModal(true);

		
	}
	

	protected void loadDialogPane(WindowForm contentForm) {
		// Content rows 1, 3 and 5 alternate with border rows; row 7 holds the nested
		// city/state/zip form, which is added across columns 1 to 3. Each field goes in the
		// 300-wide column 3, with its label cell in column 1 of the same row.
		contentForm.insertRow(0, WindowForm.kExternalBorder);
		contentForm.insertRow(1, -2D);
		contentForm.insertRow(2, WindowForm.kInternalBorder);
		contentForm.insertRow(3, -2D);
		contentForm.insertRow(4, WindowForm.kInternalBorder);
		contentForm.insertRow(5, -2D);
		contentForm.insertRow(6, WindowForm.kInternalBorder);
		contentForm.insertRow(7, -1D);
		contentForm.insertRow(8, WindowForm.kExternalBorder);
		contentForm.insertColumn(0, WindowForm.kExternalBorder);
		contentForm.insertColumn(1, -2D);
		contentForm.insertColumn(2, WindowForm.kInternalBorder);
		contentForm.insertColumn(3, 300D);
		contentForm.insertColumn(4, WindowForm.kExternalBorder);

		
		// shipping name address panel
		mShipToNameTxt = contentForm.loadTxtComponent(
				TextShipToName, 
				null, 
				"3,1",
				"1,1", 
				1);
		mShipToNameTxt.setText(mProofLayout.getShipToName());
		
		mShipToAddress1Txt = contentForm.loadTxtComponent(
				TextShipToAddress1, 
				null, 
				"3,3",
				"1,3", 
				1);
		mShipToAddress1Txt.setText(mProofLayout.getShipToAddress1());
		
		mShipToAddress2Txt = contentForm.loadTxtComponent(
				TextShipToAddress2, 
				null, 
				"3,5",
				"1,5", 
				1);
		mShipToAddress2Txt.setText(mProofLayout.getShipToAddress2());
		
		//shipping city address panel
		WindowForm form = loadWindowForm();
		form.insertRow(0, -2D);
		form.insertRow(1, WindowForm.kInternalBorder);
		form.insertRow(2, -2D);
		// In the nested form, city takes the 0.6 share and zip the 0.4 share, with state between
		// them. Row 0 holds the labels and row 2 the inputs, so the city field sits at "0,2" under
		// its label at "0,0".
		form.insertColumn(0, 0.6D);
		form.insertColumn(1, WindowForm.kInternalBorder);
		form.insertColumn(2, -2D);
		form.insertColumn(3, WindowForm.kInternalBorder);
		form.insertColumn(4, 0.4D);
		
		mShipToCityTxt = form.loadTxtComponent(
				TextShipToCity, 
				null, 
				"0,2",
				"0,0", 
				1);
		mShipToCityTxt.setText(mProofLayout.getShipToCity());
		
		form.loadLblComponent(TextShipToState, "2,0");
		// Items come from SystemUtils.getStateAbbreviations(); a stored state is selected only if
		// it equals one of them exactly, so a value such as a lowercase abbreviation matches
		// nothing.
		mShipToStateCbx =  new JComboBox(SystemUtils.getStateAbbreviations());
		// A null or empty stored state, or one with no match, leaves the combo box on its default
		// selection. The loop has no break, so if an abbreviation appeared twice the later index
		// would end up selected.
		if(mProofLayout.getShipToState()!=null && mProofLayout.getShipToState().length()>0){
			for(int idx=0;idx<mShipToStateCbx.getItemCount();idx++){
				if(mProofLayout.getShipToState().equals(mShipToStateCbx.getItemAt(idx))){
					mShipToStateCbx.setSelectedIndex(idx);
				}
			}
		}
		form.add(mShipToStateCbx, "2,2");
		
		mShipToZipTxt = form.loadTxtComponent(
				TextShipToZip, 
				null, 
				"4,2",
				"4,0", 
				1);
		mShipToZipTxt.setText(mProofLayout.getShipToZip());
		

		
		// add panel to contentform
		contentForm.add(form, "1,7,3,7");
		
	}

	/**
	 * Left empty; all of this dialog's work happens in loadDialogPane and handleActionEvent.
	 */
	@Override
	protected void dropDialogPane() {

		
	}

	@Override
	protected void handleActionEvent(ActionEvent event) {
		// Only the forward command saves. Each text field is written as it stands, including empty
		// strings, and the state is whatever item is selected, cast to String.
		if(mDialogPaneForeCTag.equals(event.getActionCommand())){
			mProofLayout.setShipToName(mShipToNameTxt.getText());
			mProofLayout.setShipToAddress1(mShipToAddress1Txt.getText());
			mProofLayout.setShipToAddress2(mShipToAddress2Txt.getText());
			mProofLayout.setShipToCity(mShipToCityTxt.getText());
			mProofLayout.setShipToState((String)mShipToStateCbx.getSelectedItem());
			mProofLayout.setShipToZip(mShipToZipTxt.getText());
			
			// Set only after all six values are written back, so a status of 1 means the layout
			// already holds the new address.
			mStatusCode = 1;
		}
		
		
	}

	@Override
	protected void handleChangeEvent(ChangeEvent event) {

		
	}

	@Override
	protected void updateDialogPane() {
		

	}


}
