/*
 * Shows one order Service as a Swing toggle button, a checkbox when its button group is 0 and a
 * radio button otherwise, and keeps one DisplayableServiceSize per offered ImageSize. A click
 * first goes through serviceAction, which may ask about order-level paper types or overlays and
 * can cancel the click. After that, the click enables or disables the exclusive peer services,
 * passes the new state down to every size entry and asks the ServiceDisplay to refresh. setupSizes
 * has to run before setupMutuallyExclusiveServices, because exclusivity is linked only between
 * size entries that already exist.
 */
package com.torberel.utils.order;

import com.torberel.client.ImageMain;
import com.torberel.client.Order;
import com.torberel.utils.ImageSize;
import com.torberel.utils.LabPrintLab;
import com.torberel.utils.SwingUtils;

import java.awt.Color;
import java.awt.Component;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.swing.JCheckBox;
import javax.swing.JOptionPane;
import javax.swing.JRadioButton;
import javax.swing.JToggleButton;

public class DisplayableService implements Selectable, ActionListener {				
										
	/**
	 * serviceAction runs the overlay handling only when the service's own action command equals
	 * this value.
	 */
	public static final String ACTION_CMD_SHOW_OVERLAY = "show-overlay";
                                         
	/**
	 * Taken from a new JCheckBox so that a button can get its normal background back after it was
	 * grayed out.
	 */
	private static final Color DEFAULT_BACKGROUND_COLOR = new JCheckBox().getBackground();

	protected JToggleButton toggleButton = null;
	/**
	 * Nothing in this class reassigns it, so size entries are always linked and updated along with
	 * the service.
	 */
	private boolean bMutuallyExclusiveOnSizeLevel = true;
	/**
	 * Filled by addMutuallyExclusive with peer DisplayableServices; the loops use them through
	 * Selectable.
	 */
	protected ArrayList exclusiveToList = new ArrayList();

	/**
	 * Keys are ImageSize objects; addMutuallyExclusive looks up each key in the peer's map to pair
	 * up size entries.
	 */
	protected Map serviceSizes = new HashMap();			//	DisplayableServiceSize

	private Service service = null;
	private ServiceDisplay orderServicesDisplay = null;
	/**
	 * The selection seen at the end of the last click; for radio buttons, setSelectable checks
	 * this value as well as the live button state.
	 */
	private boolean bIsSelected = true;
	private Order iOrder = null;
          												
	public DisplayableService(Service service, ServiceDisplay osd, Order iOrder) {
		this.service = service;
		this.orderServicesDisplay = osd;	
		this.iOrder = iOrder;
		
		init();
	}	
												  					
	private void init() {						
		String des = service.getDescription();

		// Crop-level services get a leading star, so "Matte" becomes "*Matte".
		if (service.isOfferedOnCropLevel())
			des = new StringBuffer("*").append(des).toString();			

		if (service.getButtonGroup() == 0)
			toggleButton = new JCheckBox(des);
		else
			toggleButton = new JRadioButton(des);

		toggleButton.addActionListener(this);
		// serviceAction reads this command back through the ActionEvent to tell whether this is
		// the overlay service.
		toggleButton.setActionCommand(service.getActionCommand());		
	}

	/**
	 * Creates a size entry for each given size unless the size's zero-precision name is on the
	 * service's exclude list; an excluded size gets no entry and therefore no exclusivity links.
	 */
	public void setupSizes(ArrayList sizes) {
		ArrayList list = service.getExcludeSizesList();

		for (Iterator itr = sizes.iterator(); itr.hasNext();) {				
			ImageSize iSize = (ImageSize)itr.next();
			if (!list.contains(iSize.getZeroPrecisionName()))							
				addImageSize(iSize);
		}
	}

	public void addImageSize(ImageSize iSize) {
		// An existing entry for the same size is replaced, and the old entry's exclusive links are
		// lost with it.
		serviceSizes.put(iSize, new DisplayableServiceSize(this, iSize));
	}

	public void removeImageSize(ImageSize iSize) {
		 serviceSizes.remove(iSize);
	}

	/**
	 * Links in one direction only: this service and each of its size entries come to know the
	 * peer. The peer links back when its own setupMutuallyExclusiveServices runs. Sizes the peer
	 * lacks are skipped.
	 */
	public void addMutuallyExclusive(DisplayableService ser) {
		exclusiveToList.add(ser);

		if (bMutuallyExclusiveOnSizeLevel) {		
			for (Iterator itr = serviceSizes.entrySet().iterator();itr.hasNext();) {
				Map.Entry me = (Map.Entry)itr.next();
				DisplayableServiceSize size = ser.getDisplayableServiceSize((ImageSize)me.getKey());
				if (size != null)
					((DisplayableServiceSize)me.getValue()).addMutuallyExclusive(size);
			}
		}
	}

	public DisplayableServiceSize getDisplayableServiceSize(ImageSize iSize) {
		return (DisplayableServiceSize)serviceSizes.get(iSize);
	}
	
	public String getID() {
		return service.getID();
	}	

	/**
	 * Calls the showExclusiveOrderedPrintLevelServicesWarning() method in the Class that 
	 * implemented the interface ServiceDisplay if it is an instance of:
	 * <code>
	 * OrderServicesDisplay
	 * </code>
	 * 
	 * @param list serviceIDs
	 * @param zpSize specific ImageSize
	 * @param sel Reference to the Selectable implementation making this call.
	 */
	public void checkExclusiveOrderedPrintLevelServicesWarning(ArrayList list, String zpSize, Selectable sel) {
		// Any other ServiceDisplay implementation gets no warning at all.
		if (orderServicesDisplay instanceof OrderServicesDisplay)
			((OrderServicesDisplay)orderServicesDisplay).showExclusiveOrderedPrintLevelServicesWarning(list, zpSize, sel);		
	}
	
	public void actionPerformed(ActionEvent ae) {
		// If serviceAction cancels the click, nothing below runs, so peers, sizes and bIsSelected
		// stay as they were.
		boolean contin = serviceAction(ae.getActionCommand());
		if (!contin)
			return;
														  				 		
		// Read after serviceAction because the overlay dialog can change the button state.
		boolean selected = toggleButton.isSelected();

		if (selected) {
			checkExclusiveOrderedPrintLevelServicesWarning(service.getExclusiveIdList(), null, this);
		}
	
		// Selecting this service disables every exclusive peer; unselecting it enables them again.
		for (Iterator itr = exclusiveToList.iterator(); itr.hasNext();)		
			((Selectable)itr.next()).setSelectable(!selected);

		for (Iterator itr = serviceSizes.values().iterator(); itr.hasNext();)
			((DisplayableServiceSize)itr.next()).parentServiceSelected(selected);
		
		if (orderServicesDisplay != null)
			orderServicesDisplay.updateDisplayableServices();
						
		bIsSelected = toggleButton.isSelected();
	}

	/**
	 * Does the same size update as actionPerformed, but with no prompt and no peer change.
	 */
	public void updateSizes() {
		boolean selected = toggleButton.isSelected();

		for (Iterator itr = serviceSizes.values().iterator(); itr.hasNext();)
			((DisplayableServiceSize)itr.next()).parentServiceSelected(selected);		
	}

	/**
	 * Returns false to stop actionPerformed. Paper-type services being selected fall into one of
	 * four cases, compared against the order's master paper type id: selecting a different master
	 * type, leaving a master type for a non-master one, selecting a master type again, or
	 * selecting a non-master type when no master is set.
	 */
	private boolean serviceAction(String cmd) {
		boolean selected = toggleButton.isSelected();

		if (selected && service.isPaperType()) {

			String mpt = iOrder.getMasterPaperTypeID();

			// Case one: a master paper type other than the one currently recorded on the order.
			if (service.isMasterPaperType() && !service.getID().equals(mpt)) {
				LabPrintLab lab = ImageMain.mainImageMain.getLab();
				String msg = "<html>Please Note: You are selecting a paper type that must be ordered <p>"
							 + "for the entire order. <p><p>"
							 + "If you continue to select this paper type any other paper types <p>"
							 + "that you may have already selected will be over written. Press <p>"
							 + "Continue to select this paper type, press Cancel to stop selecting <p>" 
							 + "this paper type.";
				ArrayList list = new ArrayList();
		
				// collect the non paper type services that cannot be ordered with this one
				for (Iterator itr = service.getExclusiveIdList().iterator(); itr.hasNext();) {
					 // Each exclusive id is looked up through the lab, and only the non-paper-type
					 // services are listed; the message already covers other paper types being
					 // overwritten.
					 Service ser = lab.getLabOrderService((String)itr.next());
					 
					 if (!ser.isPaperType())
					 	list.add(ser.getDescription());
				 }
													
				if (list.size() > 0) {
					msg = "<html>Please Note: You are selecting a paper type that must be ordered <p>"
						  + "for the entire order. <p><p>"
						  + "If you continue to select this paper type any other paper types <p>"
						  + "that you may have already selected will be over written, as well <p>"
						  + "as the following services (which cannot be ordered with this service): <p>"
						  + "<ul>";
					for (Iterator itr = list.iterator(); itr.hasNext();)
						msg = new StringBuffer(msg).append("<li>").append(itr.next()).append("</li>")
									.toString();
					msg = new StringBuffer(msg).append("</ul>")
								.append("Press Continue to select this paper type, press Cancel to stop <p>")
								.append("selecting this paper type.")
								.toString();
				}
				

				// Index 0 is Continue and 1 is Cancel. Closing the dialog returns
				// JOptionPane.CLOSED_OPTION (-1), which is not 1 and so is handled like Continue.
				String[] choices = {"Continue", "Cancel"};
				Component c = null;
				if (orderServicesDisplay instanceof Component)
					c = (Component)orderServicesDisplay;
		
				int choice = JOptionPane.showOptionDialog(c, 
														  msg, 
														  "Order Level Paper Type", 
														  JOptionPane.YES_NO_OPTION, 
														  JOptionPane.INFORMATION_MESSAGE, 
														  null, choices, choices[0]);
				if (choice == 1) {	//  Cancel
					// Cancel selects the previously recorded service's button again, which puts
					// the paper-type choice back before the click is cancelled.
					if (orderServicesDisplay != null) {
						DisplayableService ds = orderServicesDisplay.getLastSelectedService();					
						if (ds != null)
							ds.getToggleButton().setSelected(true);
					}
					
					return false;
				}
				else
					iOrder.setMasterPaperTypeID(service.getID());

				orderServicesDisplay.setLastSelectedService(this);
			}
			else if (mpt != null && !service.isMasterPaperType()) {
				String msg = new StringBuffer("<html>Please Note: You are un-selecting a paper type that was selected <p>")
								 .append("for the entire order. If you continue to select ")
								 .append(service.getDescription())
								 .append("<p>")
								 .append("all other prints will now have the default paper type of: <p><p>")
								 .append(ImageMain.mainImageMain.getLab().getDefualtPaperType().getDescription())
								 .append("<p><p>")
								 .append("Press Continue to select this paper type, press Cancel to stop <p>")
								 .append("selecting this paper type.")
								 .toString();
				

				String[] choices = {"Continue", "Cancel"};
				Component c = null;
				if (orderServicesDisplay instanceof Component)
					c = (Component)orderServicesDisplay;
		
				int choice = JOptionPane.showOptionDialog(c, 
														  msg, 
														  "Order Level Paper Type", 
														  JOptionPane.YES_NO_OPTION, 
														  JOptionPane.INFORMATION_MESSAGE, 
														  null, choices, choices[0]);
				if (choice == 1) {	//  Cancel
					if (orderServicesDisplay != null) {
						DisplayableService ds = orderServicesDisplay.getLastSelectedService();					
						if (ds != null)
							ds.getToggleButton().setSelected(true);
					}
							
					return false;
				}
				else
					iOrder.setMasterPaperTypeID(null);

				orderServicesDisplay.setLastSelectedService(this);
			}
			else if (service.isMasterPaperType()) {
				iOrder.setMasterPaperTypeID(service.getID());
				orderServicesDisplay.setLastSelectedService(this);						
			}
			else {
				iOrder.setMasterPaperTypeID(null);
				orderServicesDisplay.setLastSelectedService(this);
			}	
		}

		if (ACTION_CMD_SHOW_OVERLAY.equals(cmd)) {
			// For the lab with ID "6", composite images cannot take overlays. The button is
			// unchecked and the click is cancelled.
			if (ImageMain.mainImageMain.getLab().getLabID()
					.equals("6")
				&& ImageMain.mainImageMain.getImageEditor().getImageData().isCompositeImage()) {
				toggleButton.setSelected(false);
				String msg = "Overlays cannot be ordered for image composites.";
				SwingUtils.showMessageLater((Component)orderServicesDisplay, msg, "Composite Image", JOptionPane.WARNING_MESSAGE);
				return false;
			}
			// The display supplies the "image-overlay" product, which is cast to OrderOverlays.
			final OrderOverlays oo = 
				(OrderOverlays)(orderServicesDisplay.getOrderProduct("image-overlay", this));
				// Checking the button opens the overlay editor, owned by the display when it is a
				// Window and by the main window otherwise.
				if (selected) {
					if (orderServicesDisplay instanceof Window)
						oo.show(true, (Window)orderServicesDisplay);
					else
						oo.show(true, ImageMain.mainImageMain);
				}
				else {
					// Unchecking asks whether to remove or edit. The button is checked again
					// first, so the overlay order stays unless "Remove Order" is chosen.
					// serviceAction returns only after the answer is given.
					Runnable t = new Runnable() {
						public void run() {
							toggleButton.setSelected(true);
							String msg = "<html>Do you want to edit the overlay or remove <p>your order for an overlay?";
							String[] options = {"Remove Order", "Edit Overlay"};
							int i = 
								JOptionPane.showOptionDialog((Component)orderServicesDisplay, 
															 msg, 
															 "Remove or Edit?", 
															 JOptionPane.YES_NO_OPTION, 
															 JOptionPane.QUESTION_MESSAGE,
															  null, options, options[0]);		
															
							// Only "Remove Order" unchecks the button. "Edit Overlay", or closing
							// the dialog, keeps it checked and opens the editor.
							if (i == 0)
								toggleButton.setSelected(false);
							else {
								if (orderServicesDisplay instanceof Window)
									oo.show(true, (Window)orderServicesDisplay);
								else
									oo.show(true, ImageMain.mainImageMain);
							}
						}							
				  };
				  t.run();									
				}		
		}
		
		return true;
	}		

	/**
	 * Disabling a service that is selected clears it and enables its own peers again, so their
	 * disabled state is undone. For radio buttons the last recorded bIsSelected also counts as
	 * selected. The size entries then follow only while size-level exclusivity is on.
	 */
	public void setSelectable(boolean bSelectable) {
		if ((!bSelectable && isSelected()) 
			|| (service.getButtonGroup() != 0 && !bSelectable && bIsSelected)) { 		
			toggleButton.setSelected(false);
			bIsSelected = false;
			
			for (Iterator itr = exclusiveToList.iterator(); itr.hasNext();)
				((Selectable)itr.next()).setSelectable(true);
		}
		
		setToggleEnabled(bSelectable);		

		if (bMutuallyExclusiveOnSizeLevel) {		
			for (Iterator itr = serviceSizes.values().iterator(); itr.hasNext();)
				((DisplayableServiceSize)itr.next()).setSelectable(bSelectable);
		}
	}

	public void setSelectableNoExcluseNotification(boolean bSelectable) {		// this is called from DisplayableServiceSize.setSelectable() 
		setToggleEnabled(bSelectable);									// so it does not do the notification of the exclusive ids
	}

	/**
	 * Radio buttons are never enabled or disabled here; only checkboxes change state and turn
	 * light gray when disabled.
	 */
	public void setToggleEnabled(boolean enabled) {
		if (service.getButtonGroup() != 0)
			return;
			
		toggleButton.setEnabled(enabled);	
		
		if (enabled)																			
			toggleButton.setBackground(DEFAULT_BACKGROUND_COLOR);
		else
			toggleButton.setBackground(Color.lightGray);					
	}
		
	/**
	 * Notifies the ServiceDisplay that the given size was checked or unchecked.
	 * 
	 * @param iSize
	 */
	public void sizeChecked(ImageSize iSize) {		
		// With no display attached, size clicks are not passed on.
		if (orderServicesDisplay == null)
			return;

		orderServicesDisplay.updateDisplayableServiceSizes(iSize);
	}
	
	/**
	 * Updates the exclusive sizes of this service's size entry for the given size, if any.
	 */
	public void updateSize(ImageSize iSize) {
		DisplayableServiceSize size = (DisplayableServiceSize)serviceSizes.get(iSize);
		if (size != null)
			size.updateExclusiveSizes();
	}
	
	public void updateService() {		
		// When this service is not offered per size and is still enabled, any peer with a
		// selection disables this service and returns at once. Otherwise, a selected service
		// disables its peers.
		if (!service.isOfferedOnSizeLevel() && toggleButton.isEnabled()) {
			for (Iterator itr = exclusiveToList.iterator(); itr.hasNext();) {
				// The cast works because exclusiveToList holds only DisplayableServices.
				if (((DisplayableService)itr.next()).hasAnySelectedSizes()) {
					setSelectable(false);
					return;
				}
			}
		}
										
		if (!toggleButton.isSelected())
			return;
		for (Iterator itr = exclusiveToList.iterator(); itr.hasNext();)
			((Selectable)itr.next()).setSelectable(false);
	}	

	public String getDescription() {
		return service.getDescription();
	}
	
	public String toString() {
		return service.toString();
	}

	public boolean isSelected() {
		return toggleButton.isSelected();
	}

	public boolean hasAnySelectedSizes() {
		// A selected service button counts on its own; its size entries are checked only for
		// services offered per size.
		if (toggleButton.isSelected())
			return true;

		if (!service.isOfferedOnSizeLevel())
			return false;
				
		for (Iterator itr = serviceSizes.values().iterator(); itr.hasNext();)
			if (((DisplayableServiceSize)itr.next()).isSelected())
				return true;
		
		return false;
	 }

	public ArrayList getAllSelectedSizes() {
		ArrayList list = new ArrayList();
		
		for (Iterator itr = serviceSizes.values().iterator(); itr.hasNext();) {
			DisplayableServiceSize dss = (DisplayableServiceSize)itr.next();
			if (dss.isSelected())
				list.add(dss);
		}
		
		return list;
	}

	public ArrayList getAllDisplayableServiceSizes() {
		// A new list is returned, so changing it leaves the map unchanged.
		return new ArrayList(serviceSizes.values());
	}
	
	public int getButtonGroup() {
		return service.getButtonGroup();
	}

	public double getPrice() {
		return service.getPrice();
	}
				
	public boolean isInitiallySelected() {
		return service.isInitiallySelected();
	}
	
	public JToggleButton getToggleButton() {
		return toggleButton;
	}
	
	public JToggleButton getAsCheckbox() {
		// Replaces the working button with a new checkbox that has no listener and no action
		// command. Every later isSelected, enable or select call acts on this new box.
		toggleButton = new JCheckBox(service.getDescription());
		
		return toggleButton;
	}
	
	/**
	 * Call this method when all services have been initialized (created).
	 */
	public void setupMutuallyExclusiveServices(Map serviceIdsToDisplayableServices) {
		// The map has to hold a DisplayableService for every id on the exclusive list. Each one is
		// linked through addMutuallyExclusive.
		for (Iterator itr = service.getExclusiveIdList().iterator(); itr.hasNext();) {
			String id = (String)itr.next();
			DisplayableService ser = 
				(DisplayableService)serviceIdsToDisplayableServices.get(id);
			addMutuallyExclusive(ser);		
		}
	}
	
	public Service getService() {
		return service;
	}
	
	/**
	 * The display container gives these callbacks: refreshes, the paper-type prompts'
	 * last-selected service, and order products such as the overlay editor.
	 */
	public interface ServiceDisplay {		
		public void updateDisplayableServices();
		public void updateDisplayableServiceSizes(ImageSize iSize);		
		public void setLastSelectedService(DisplayableService ds);
		public DisplayableService getLastSelectedService();	
		public OrderProduct getOrderProduct(String id, DisplayableService ds);
	}
}
