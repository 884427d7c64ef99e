/*
 * Shows one DisplayableService at one ImageSize as its own toggle, a checkbox or a radio button to
 * match the parent. A click enables or disables the exclusive entries of other services at the
 * same size, tells the parent through sizeChecked and may show the exclusive-services warning.
 * While the parent service is selected, parentServiceSelected forces this size on and locks it,
 * then puts the earlier state back when the parent is cleared. setToggleEnabled holds the rules
 * for radio buttons and for services disabled on size.
 */
package com.torberel.utils.order;

import com.torberel.utils.ImageSize;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.JCheckBox;
import javax.swing.JRadioButton;
import javax.swing.JToggleButton;

public class DisplayableServiceSize implements Selectable, ActionListener {				
					  
	private final Color DEFAULT_BACKGROUND_COLOR = new JCheckBox().getBackground();
	                                            
	protected DisplayableService service = null;
	protected JToggleButton toggleButton = null;
	/**
	 * DisplayableService.addMutuallyExclusive fills it with entries from other services for the
	 * same size; setToggleEnabled casts them to DisplayableServiceSize.
	 */
	protected ArrayList exclusiveToList = new ArrayList();
	protected ImageSize iSize = null;
	                                                                                                                  
	public DisplayableServiceSize(DisplayableService ser, ImageSize size) {
		service = ser;
		iSize = size;				
			
		init();			
	}
				
	protected void init() {
		if (service.getService().getButtonGroup() == 0)
 			toggleButton = new JCheckBox(service.getDescription());
 		else 
 			toggleButton = new JRadioButton(service.getDescription());

		toggleButton.addActionListener(this);

		setToggleEnabled(true);
	}

	/**
	 * The state seen at the end of the last click; setSelectable uses it for radio buttons.
	 */
	boolean bIsSelected = false;

	public void actionPerformed(ActionEvent ae) {		
		for (Iterator itr = exclusiveToList.iterator(); itr.hasNext();)
			((Selectable)itr.next()).setSelectable(!toggleButton.isSelected());

		// The parent passes the size to the display's updateDisplayableServiceSizes.
		service.sizeChecked(iSize);

		bIsSelected = toggleButton.isSelected();
		
		if (bIsSelected)
			service.checkExclusiveOrderedPrintLevelServicesWarning(service.getService().getExclusiveIdList(), iSize.getZeroPrecisionName(), this);		
	}

	public void addMutuallyExclusive(Selectable sel) {
		exclusiveToList.add(sel);
	}

	public boolean isSelected() {
		return toggleButton.isSelected();
	}

	public void setSelectable(boolean bSelectable) {
		if ((!bSelectable && isSelected())
			|| (service.getButtonGroup() != 0 && !bSelectable && bIsSelected)) {
			toggleButton.setSelected(false);
			
			bIsSelected = false;

			for (Iterator itr = exclusiveToList.iterator(); itr.hasNext();)
				((Selectable)itr.next()).setSelectable(true);
		}

		setToggleEnabled(bSelectable);
		
		// For services not offered per size, the parent button's enabled state follows this entry,
		// with no further exclusivity cascade.
		if (!service.getService().isOfferedOnSizeLevel())
			service.setSelectableNoExcluseNotification(bSelectable);
	}

	public DisplayableService getDisplayableService() {
		return service;
	}

	public void setToggleEnabled(boolean enabled) {
		setToggleEnabled(enabled, true);
	}

	public void setToggleEnabled(boolean enabled, boolean grayBackground) {
		boolean dos = service.getService().isDisabledOnSize();
				// Disabling a radio button goes ahead only if a selected checkbox peer excludes
				// it; otherwise it returns with the button unchanged. If it goes ahead while this
				// button is selected, the last initially-selected peer is selected in its place.
				if (service.getService().getButtonGroup() != 0 
						&& !dos && !enabled) {
					boolean bDoReturn = true;
					DisplayableServiceSize def = null;
				
						for (Iterator itr = exclusiveToList.iterator(); itr.hasNext();) {
					 		DisplayableServiceSize ser = 
					 			(DisplayableServiceSize)itr.next();
							
							if (ser.getDisplayableService().getButtonGroup() == 0
								&& ser.isSelected())
								bDoReturn = false;	// a selected checkbox is exclusive to this radio button
							else if (ser.getDisplayableService().isInitiallySelected())
								def = ser;
					}
					
					if (bDoReturn)
						return;

					if (def != null && toggleButton.isSelected())
						def.getToggleButton().setSelected(true);
				}

		// do not enable a radio button while an exclusive service that is disabled on size is selected
		if (service.getService().getButtonGroup() != 0 && enabled) {
			for (Iterator itr = exclusiveToList.iterator(); itr.hasNext();) {
				DisplayableService ser = 
							((DisplayableServiceSize)itr.next()).getDisplayableService();
				if (ser.getService().isDisabledOnSize() && ser.isSelected())
					return;		
			}
		}

		if (enabled && !dos) {
			toggleButton.setBackground(DEFAULT_BACKGROUND_COLOR);
			toggleButton.setEnabled(enabled);
		}
		else {
			toggleButton.setEnabled(false);
			// A service disabled on size keeps its normal background while it is selected, so it
			// still looks chosen.
			if (dos && toggleButton.isSelected())	// service is disabled on this size but selected
				toggleButton.setBackground(DEFAULT_BACKGROUND_COLOR);
			else if (grayBackground)
				toggleButton.setBackground(Color.lightGray);
		}
	}	

	public void updateExclusiveSizes() {		
		if (!toggleButton.isSelected())	// if the user checked a size we need to make the other sizes un-availble for selection
			return;
			
		for (Iterator itr = exclusiveToList.iterator(); itr.hasNext();)
			((Selectable)itr.next()).setSelectable(false);
	}

	public JToggleButton getToggleButton() {
		return toggleButton;
	}

	public ArrayList getMutuallyExclusiveList() {
		return exclusiveToList;
	}

	public ImageSize getImageSize() {
		return iSize;
	}
	
	private boolean bPreviouslySelected = false;
	
	public void parentServiceSelected(boolean bSelected) {
		if (bSelected) {
			// The earlier state is saved so that clearing the parent can restore it. The
			// background is not grayed, so the forced check stays visible.
			bPreviouslySelected = toggleButton.isSelected();
			toggleButton.setSelected(true);
			setToggleEnabled(false, false);

			 // The peers are grayed out directly, which skips their own setToggleEnabled rules.
			 if (service.getService().isDisabledOnSize()) {
				for (Iterator itr = exclusiveToList.iterator(); itr.hasNext();) {
					DisplayableServiceSize dss = (DisplayableServiceSize)itr.next();
	
					dss.getToggleButton().setEnabled(false);
					dss.getToggleButton().setBackground(Color.lightGray);
				}
			 }
			
		}
		else {
			setToggleEnabled(true);
			toggleButton.setSelected(bPreviouslySelected);
		}
	}
}
