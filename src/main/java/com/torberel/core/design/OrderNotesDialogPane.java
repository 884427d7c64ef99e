/*
 * Modal dialog that edits the lab order notes stored on a ProofLayout. loadDialogPane places a
 * caption above a text area and fills the text area from the layout's current notes. When an
 * action arrives with the mDialogPaneForeCTag command, the edited text is written back to the
 * layout and mStatusCode becomes 1. The drop, update and change hooks do nothing.
 */
package com.torberel.core.design;

import com.torberel.core.ui.DialogPane;
import com.torberel.core.ui.WindowForm;
import com.torberel.core.ui.WindowFormListener;
import com.torberel.core.ui.WindowPane;

import java.awt.event.ActionEvent;

import javax.swing.JTextArea;
import javax.swing.event.ChangeEvent;

public class OrderNotesDialogPane extends DialogPane {

	private static final long serialVersionUID = 0;

	private static final String TextOrderNotes = "Notes To Lab:";
	
	ProofLayout mProofLayout;
	JTextArea mOrderNotes;

	public OrderNotesDialogPane(WindowFormListener windowViewListener, WindowPane parent, ProofLayout proofLayout) {
		super(windowViewListener, parent, "Order Notes");
		mProofLayout = proofLayout;
		setModal(true);
	}

	/**
	 * Rows: border, caption, border, then the 200-high text area; one 300-wide column sits between
	 * two border columns.
	 */
	protected void loadDialogPane(WindowForm contentForm) {
		contentForm.insertRow(0, WindowForm.kExternalBorder);
		contentForm.insertRow(1, -2.0);
		contentForm.insertRow(2, WindowForm.kExternalBorder);
		contentForm.insertRow(3, 200.0);
		contentForm.insertColumn(0, WindowForm.kExternalBorder);
		contentForm.insertColumn(1, 300.0);
		contentForm.insertColumn(2, WindowForm.kExternalBorder);
		contentForm.loadLblComponent(TextOrderNotes, "1,1");
		mOrderNotes = contentForm.loadTxaComponent(null, null, "1,3", 1);
		contentForm.loadBorder(mOrderNotes, null, 2);
		mOrderNotes.setText(mProofLayout.getOrderNotes());
	}

	protected void dropDialogPane() {
	}

	protected void updateDialogPane() {
	}
	
	protected void handleActionEvent(ActionEvent event) {
		// Only this command writes to the layout; any other action leaves the stored notes and
		// mStatusCode unchanged.
		if (mDialogPaneForeCTag.equals(event.getActionCommand())) {
			mProofLayout.setOrderNotes(mOrderNotes.getText());
			mStatusCode = 1;
		}
	}

	protected void handleChangeEvent(ChangeEvent event) {
	}

}
