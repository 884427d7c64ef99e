/*
 * Installs itself as the AWT system event queue and turns key presses into application actions
 * before normal dispatch. For each key event, the source component is walked up to a top-level
 * window. That window's InputMap and ActionMap, created on first use and dropped when the window
 * closes, map the keystroke to an action key and then to an Action. A matched, enabled action runs
 * with the key event's own source as its source, and the event then still goes to
 * super.dispatchEvent. The constructor binds Ctrl+A, Delete and, in stand-alone mode, arrow and
 * page keys for the main frame; each action picks its target by source type and selected tab.
 */
package com.torberel.utils;

import com.torberel.client.ImageEditor;
import com.torberel.client.ImageMain;
import com.torberel.client.LightTablePanel;
import com.torberel.client.Order;
import com.torberel.client.album.flush.FlushAlbumDesigner;
import com.torberel.client.album.flush.MaskSettings;
import com.torberel.client.album.flush.ShadowSettings;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.EventQueue;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;

public class GlobalHotkeyManager extends EventQueue {
    
    private final static boolean DEBUG = false;
	/**
	 * The instance is created before the static block below runs, so the constructor already reads
	 * ImageMain.mainImageMain; that field must be set before this class is first loaded, because
	 * creating hot keys adds a listener to the window.
	 */
	private final static GlobalHotkeyManager instance = new GlobalHotkeyManager();
	
	static {
		// Pushing onto the system queue makes every later AWT event pass through dispatchEvent
		// below.
		Toolkit.getDefaultToolkit().getSystemEventQueue().push(instance);		
	}

	public static GlobalHotkeyManager getInstance() {
		return instance;	
	}
			
	/**
	 * Raw map from Window to WindowHotKeys, filled lazily by createHotKeys and emptied per window
	 * by its close listener.
	 */
	Map hotKeyMap = new HashMap();
	
	private GlobalHotkeyManager() {	
			
		InputMap keyStrokes = getInputMap(ImageMain.mainImageMain);
		ActionMap actions = getActionMap(ImageMain.mainImageMain);
		
		keyStrokes.put(KeyStroke.getKeyStroke(KeyEvent.VK_A, KeyEvent.CTRL_MASK), "CONTROL_A");
		actions.put("CONTROL_A", controlAAction);
		
		keyStrokes.put(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE,0), "DELETE_IM");
		actions.put("DELETE_IM", delAction);
		
		if(ImageMain.IS_STAND_ALONE_CIS)
		{
		    // Used as the modifier mask for the shifted arrow bindings; they reuse the unshifted
		    // action keys, and scrollImageAction tells them apart by the event modifiers.
		    final int SHIFT_DOWN_MASK = 64;
		    keyStrokes.put(KeyStroke.getKeyStroke(KeyEvent.VK_LEFT,0), "SCROLL_IMAGE_LEFT");
		    actions.put("SCROLL_IMAGE_LEFT", scrollImageAction);
			keyStrokes.put(KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT,0), "SCROLL_IMAGE_RIGHT");
			actions.put("SCROLL_IMAGE_RIGHT", scrollImageAction);
			
			keyStrokes.put(KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, SHIFT_DOWN_MASK), "SCROLL_IMAGE_LEFT");
		    actions.put("SCROLL_IMAGE_LEFT", scrollImageAction);
			keyStrokes.put(KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, SHIFT_DOWN_MASK), "SCROLL_IMAGE_RIGHT");
			actions.put("SCROLL_IMAGE_RIGHT", scrollImageAction);
			
			keyStrokes.put(KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_UP,0), "SCROLL_IMAGE_PGUP");
			actions.put("SCROLL_IMAGE_PGUP", scrollImageAction);
			keyStrokes.put(KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_DOWN,0), "SCROLL_IMAGE_PGDOWN");
			actions.put("SCROLL_IMAGE_PGDOWN", scrollImageAction);
		}
	}
		
	
	/**
	 * Holds the input map and action map belonging to one window.
	 */
	private class WindowHotKeys {


		private Window owner = null;
		private InputMap inputMap = null;
		private ActionMap actionMap = null;
		
		
		
		public WindowHotKeys(Window owner, InputMap inputMap, ActionMap actionMap) {
			
			this.owner = owner;
			this.inputMap = inputMap;
			this.actionMap = actionMap;
						
		}
			
		public Window getOwner() {
			return owner;	
		}
		
		public InputMap getInputMap() {
			return inputMap;	
		}
		
		public ActionMap getActionMap() {
			return actionMap;	
		}				
		
	}
	
	
	
	
	private AbstractAction controlAAction = new AbstractAction() {
		public void actionPerformed(ActionEvent e) {
			// The ActionEvent source is the component that received the key, not the resolved
			// window, so each branch applies only when that component is itself of the tested
			// type.
			if(e.getSource() instanceof ImageMain)
			{
				
				if(ImageMain.mainImageMain.getTabbedPane().getSelectedComponent().equals(((ImageMain)e.getSource()).getLightTablePanel())){
					((ImageMain)e.getSource()).getLightTablePanel().selectAllFromPanel();
				}
				
			}
			else if(e.getSource() instanceof FlushAlbumDesigner)
			{
				((FlushAlbumDesigner)e.getSource()).getTemplateDesigner().selectAllLayers();
			}
			else if(e.getSource() instanceof MaskSettings){
				// When the mask list has focus, Ctrl+A does not select the layers.
				if(!((MaskSettings)e.getSource()).getMaskList().hasFocus())
				{
					((MaskSettings)e.getSource()).getDigitalCanvas().getTemplateDesigner().selectAllLayers();
				}
			}
			else if(e.getSource() instanceof ShadowSettings){
			    ((ShadowSettings)e.getSource()).getDigitalCanvas().getTemplateDesigner().selectAllLayers();
	        }
		}
	};
	
	private AbstractAction delAction = new AbstractAction() {
		public void actionPerformed(ActionEvent e) {
			if(e.getSource() instanceof ImageMain)
			{
				Component selectedComponent = ImageMain.mainImageMain.getTabbedPane().getSelectedComponent();
				ImageEditor imageEditor = ((ImageMain)e.getSource()).getImageEditor();
				
				LightTablePanel ltPanel = ((ImageMain)e.getSource()).getLightTablePanel();
				
				// In non-stand-alone mode, Delete is ignored here while the order display's text
				// field is selected.
				if(selectedComponent.equals(imageEditor) && (ImageMain.IS_STAND_ALONE_CIS || !imageEditor.getOrderDisplay().isTextFieldSelected()))
				{
					ImageData iData = imageEditor.getImageData();

					// check whether any order has prints of this image
					ArrayList listOfOrders = ImageMain.mainImageMain.getProject().getAllOrders();
					Iterator itr = listOfOrders.iterator();
					// Zero matches JOptionPane.YES_OPTION, so when no dialog is shown the delete
					// goes ahead. For example, if an order has prints, result stays 0 and
					// deletePressed runs.
					int result = 0;
					boolean hasPrints = false;

					// The loop stops at the first order that has prints of this image.
					while ((itr.hasNext()) && (!hasPrints)){
						Order ord = (Order) itr.next();
						hasPrints = ord.hasOrders(iData);
					}

					// images with prints or in an album skip the confirmation
					if (!hasPrints){
						// if the image isn't in an album, let's see if the user wants to delete it - display confirmation.
						if (!iData.isInAnyAlbum())
							result = JOptionPane.showConfirmDialog (ImageMain.mainImageMain,
							"Delete this Image?", "Select an Option", JOptionPane.YES_NO_OPTION);
					}
					// Choosing No gives 1 and closing the dialog gives -1, so in both cases
					// nothing is deleted.
					if(result == 0){
						imageEditor.deletePressed();
					}
				}
				else if(selectedComponent.equals(ltPanel)){
					ImageData[] selectedImages = ltPanel.getLightTable().getSelectedImages();
					
					// A null or empty selection does nothing and shows no dialog.
					if(selectedImages != null && selectedImages.length > 0){
					    String message;
					    if (selectedImages.length == 1){
							message = "Delete this image?";
						}else message = "Delete these images?";
					    
					    int result = JOptionPane.showConfirmDialog (ImageMain.mainImageMain,
							message, "Select an Option", JOptionPane.YES_NO_OPTION);
						
						if (result == 0)
						{
							ltPanel.deleteSelectedImages();
						}	
					}				
				}
			}	
		}
	};

	
	
	private AbstractAction scrollImageAction = new AbstractAction() {
		public void actionPerformed(ActionEvent e) {
			if(ImageMain.IS_STAND_ALONE_CIS)
			{
				if(e.getSource() instanceof ImageMain)
				{
					if(ImageMain.mainImageMain.getTabbedPane().getSelectedComponent().equals(((ImageMain)e.getSource()).getImageEditor())){
						// LEFT and PGDOWN step back one image, RIGHT and PGUP step forward one.
						// The shifted arrows share these keys, so Shift has no effect on this tab.
						if(e.getActionCommand().equals("SCROLL_IMAGE_LEFT") || e.getActionCommand().equals("SCROLL_IMAGE_PGDOWN")) {
							((ImageMain)e.getSource()).getImageEditor().getImageNav().move(-1);
						}else if(e.getActionCommand().equals("SCROLL_IMAGE_RIGHT") || e.getActionCommand().equals("SCROLL_IMAGE_PGUP")){
							((ImageMain)e.getSource()).getImageEditor().getImageNav().move(1);
						}
						ImageMain.mainImageMain.getTabbedPane().setSelectedComponent(((ImageMain)e.getSource()).getImageEditor());
					}
					else if(ImageMain.mainImageMain.getTabbedPane().getSelectedComponent().equals(((ImageMain)e.getSource()).getFullScreenDesignerTab())){
						
						// The layers are nudged only while the designer is active; page keys do
						// nothing on this tab.
						if(((ImageMain)e.getSource()).getFullScreenDesignerTab().getTemplateDesigner().isDesignerActive()) {
							// The flag is true only when the modifiers equal SHIFT_MASK exactly,
							// which is the case for the shifted arrow bindings and not the plain
							// ones.
							if(e.getActionCommand().equals("SCROLL_IMAGE_LEFT")) {							    
								((ImageMain)e.getSource()).getFullScreenDesignerTab().getTemplateDesigner().nudgeLayersLeft(e.getModifiers() == ActionEvent.SHIFT_MASK);
							}else if(e.getActionCommand().equals("SCROLL_IMAGE_RIGHT")){							    
								((ImageMain)e.getSource()).getFullScreenDesignerTab().getTemplateDesigner().nudgeLayersRight(e.getModifiers() == ActionEvent.SHIFT_MASK);
							}
						}
					}
				}
			}
		}
	};

	
	/**
	 * Asking for a window's maps creates them if absent, so bindings can be registered before the
	 * window receives any key.
	 */
	public InputMap getInputMap(Window window) {
		return getHotKeys(window).getInputMap();
	}
	
	public ActionMap getActionMap(Window window) {
		return getHotKeys(window).getActionMap();
	}
	
	
	private WindowHotKeys getHotKeys(Window window) {
		// Once a window's entry has been removed on close, the next lookup creates new, empty maps
		// for it.
		WindowHotKeys result = (WindowHotKeys)hotKeyMap.get(window);
		if (result == null) result = createHotKeys(window);
		return result;			
	}
	
	
	private WindowHotKeys createHotKeys(Window owner) {
		
		WindowHotKeys winHotKeys = new WindowHotKeys(owner, new InputMap(), new ActionMap());		
		hotKeyMap.put(owner, winHotKeys);
		
		owner.addWindowListener(new WindowAdapter() {
			public void windowClosed(WindowEvent e) {
				// Both closing and closed remove the entry, so either event alone drops the
				// window's bindings.
				hotKeyMap.remove(owner);
			}			
			public void windowClosing(WindowEvent e) {
				hotKeyMap.remove(owner);
			}			
		});
		
		return winHotKeys;
		
	}
	
	
	/**
	 * Climbs to the outermost ancestor, using a dialog's owner instead of its parent. For example,
	 * a button in a dialog owned by the main frame resolves to the main frame, so the dialog
	 * shares the frame's hotkeys. The result is null if the topmost component is not a Window.
	 */
	private Window getParentWindow(Component comp) {
		
		Component parent = null;
		
		if (comp instanceof Dialog) {
			parent = ((Dialog) comp).getOwner();
		} else parent = comp.getParent();
		
		while (parent != null) {		
			comp = parent;
			if (comp instanceof Dialog) {
				parent = ((Dialog) comp).getOwner();
			} else parent = comp.getParent();
		}		
		
		if (comp instanceof Window) {
			return (Window)comp;
		} else return null;
		
	}

	
	/* (non-Javadoc)
	 * @see java.awt.EventQueue#dispatchEvent(java.awt.AWTEvent)
	 */
	protected void dispatchEvent(AWTEvent event) {
		
		if (event instanceof KeyEvent) {
			
			
			KeyStroke ks = KeyStroke.getKeyStrokeForEvent((KeyEvent)event);
			
			Component comp = (Component)event.getSource();
			
			Window parent = null;
			
			// A window that is itself the event source uses its own entry and is not resolved to
			// its owner.
			if (!(comp instanceof Window))
				parent = getParentWindow(comp);
			else parent = (Window)comp;
			
			
			InputMap keyStrokes = getInputMap(parent);
			ActionMap actions = getActionMap(parent);
			
			// KeyStroke.getKeyStrokeForEvent returns a distinct stroke for typed and released
			// events, so only key-pressed events match the bindings made here.
			String actionKey = (String) keyStrokes.get(ks);
			if (actionKey != null) {
				Action action = actions.get(actionKey);
				if (action != null)
					if (action.isEnabled())
						action.actionPerformed(new ActionEvent(
								event.getSource(),
								event.getID(),
								actionKey,
								((KeyEvent)event).getModifiers()));
			}
		}
		
		// The hotkey action does not consume the event, so the focused component still receives
		// the key afterwards.
		try {
			super.dispatchEvent(event);			
		} catch (NullPointerException e) {
		    StackTraceElement[] trace = e.getStackTrace();
		    // An exception is rethrown unless its top stack frame is in a class whose name ends
		    // with "ImagePainter"; those are printed and swallowed so that event dispatch
		    // continues. An empty trace is rethrown.
		    if(trace.length == 0 || !trace[0].getClassName().endsWith("ImagePainter"))
		    {
				throw(e);
		    }
		    e.printStackTrace();
		}		
		
		
	}

}
