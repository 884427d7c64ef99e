package com.torberel.core.ui;

import com.torberel.core.ui.common.TaskbarListener;

import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.event.ChangeEvent;
import javax.swing.event.DocumentEvent;

/**
 * The WizardPane class represents a standard top level window that manages user
 * interactions using a built in set of GUI control components. The WizardPane
 * window implements a tabbed panel allowing a hosting process to structure the
 * user interactions into logical sequential steps.
 */

public class WizardPane 
extends WindowPane
implements TaskbarListener {

	private static final long serialVersionUID = 0L;

	static final String WizardPaneBtnStopText = "Cancel";
	/**
	 * The Text values are button labels and the CTag values are their action commands.
	 * actionPerformed compares commands against the Back and Next tags only, so those tags must
	 * stay distinct from each other and from the Cancel and Create tags.
	 */
	static final String WizardPaneBtnStopCTag = "stop-target";

	static final String WizardPaneBtnMakeText = "Create";
	static final String WizardPaneBtnMakeCTag = "make-target";

	static final String WizardPaneBtnBackText = "Back";
	static final String WizardPaneBtnBackCTag = "back-wizard";

	static final String WizardPaneBtnNextText = "Next";
	static final String WizardPaneBtnNextCTag = "next-wizard";

	private WizardPaneListener mWizardListener = null;

	private TabbedForm mControlForm = null;
	private WindowForm mConsoleForm = null;
	private WindowForm mContentForm = null;

	private JButton mWizardPaneNextBtn = null;
	private JButton mWizardPaneBackBtn = null;
	private JButton mWizardPaneMakeBtn = null;
	private JButton mWizardPaneStopBtn = null;

	////////////////////////////////////////////////////////////////////////
	//	Construct/Destruct/Load/Drop Interface.
	////////////////////////////////////////////////////////////////////////

	/**
	 * Constructs the default form of the WizardPane without configuring its window content. This
	 * contructor is intended to support RAD development environments that implement various GUI
	 * application development technologies. An ORS capable of instantiating a
	 * WizardPane might be coded as shown in the following example:
	 * 
	 * <pre>
	 * public class WizardPaneApplication {
	 * 
	 * 	private WizardPane mWizardPane = new WizardPane();
	 * 
	 * 	private void construct(String windowText) {
	 * 		mWizardPane.setWizardForm(mWizardForm);
	 * 		mWizardPane.loadWindowPane();
	 * 		mWizardPane.showWindowPane();
	 * 		return;
	 * 	}
	 * 
	 * 	private void destruct() {
	 * 		mWizardPane.dropWindowPane();
	 * 		return;
	 * 	}
	 * }
	 * </pre>
	 */

	public WizardPane() {
		super();
		// construct must follow the superclass constructor because it calls loadWindowForm from
		// WindowPane.
		construct();
		return;
	}

	/**
	 * Constructs a basic form of the WizardPane. This contructor is intended to 
	 * support programming environments that implement a basic GUI application development
	 * technology. An ORS capable of instantiating a WizardPane might be coded
	 * as shown in the following example:
	 * 
	 * <pre>
	 * public class WizardPaneApplication {
	 * 
	 * 	private WizardPane mWizardPane = null;
	 * 
	 * 	private void construct(String windowText) {
	 * 		mWizardPane = new WizardPane(windowText);
	 * 		mWizardPane.setWizardForm(mWizardForm);
	 * 		mWizardPane.loadWindowPane();
	 * 		mWizardPane.showWindowPane();
	 * 		return;
	 * 	}
	 * 
	 * 	private void destruct() {
	 * 		mWizardPane.dropWindowPane();
	 * 		mWizardPane = null;
	 * 		return;
	 * 	}
	 * }
	 * </pre>
	 * 
	 * @param windowText
	 *            title text overlaid in the window header and on the window taskbar.
	 */

	public WizardPane(String windowText) {
		super(windowText);
		construct();
		return;
	}

	/**
	 * Constructs a basic form of the WizardPane. This contructor is intended to 
	 * support programming environments that implement a basic GUI application development
	 * technology. An ORS capable of instantiating a WizardPane might be coded
	 * as shown in the following example:
	 * 
	 * <pre>
	 * public class WizardPaneApplication {
	 * 
	 * 	private WizardPane mWizardPane = null;
	 * 
	 * 	private void construct(String windowText, String windowIcon) {
	 * 		mWizardPane = new WizardPane(windowText, windowIcon);
	 * 		mWizardPane.setWizardForm(mWizardForm);
	 * 		mWizardPane.loadWindowPane();
	 * 		mWizardPane.showWindowPane();
	 * 		return;
	 * 	}
	 * 
	 * 	private void destruct() {
	 * 		mWizardPane.dropWindowPane();
	 * 		mWizardPane = null;
	 * 		return;
	 * 	}
	 * }
	 * </pre>
	 * 
	 * @param windowText
	 *            title text overlaid in the window header and on the window taskbar.
	 * @param windowIcon
	 *            images icon that is displayed in the top left corner of the window header.
	 */

	public WizardPane(String windowText, String windowIcon) {
		super(null, windowText, windowIcon);
		construct();
		return;
	}

	/**
	 * Builds the listeners and the outer content form. Each constructor calls this once.
	 * mWizardListener serves the console buttons, and the content form gets its own separate
	 * WizardPaneListener instance. Calling this again replaces both the listener and the content
	 * form reference.
	 */
	public void construct() {
		//
		// Loads references to the window interface listeners.
		//
		mWizardListener = (new WizardPaneListener(this));
		//
		// Loads the wizard panel content wizardForm widget.
		//
		mContentForm = loadWindowForm((new WizardPaneListener(this)));
		return;
	}

	/**
	 * Sets the initial wizard form for the WizardPane window.
	 * 
	 * <pre>
	 * WindowForm mWizardTab1Form = new WindowForm(); <% configure your form... %>
	 * WindowForm mWizardTab2Form = new WindowForm(); <% configure your form... %>
	 * <p>
	 * TabbedForm mWizardForm = new TabbedForm(); <% configure your form tabs... %>
	 * mWizardForm.insertTab(&quot;Wizard Step 1&quot;, &quot;A step 1& quot; mWizardTab1Form);
	 * mWizardForm.insertTab(&quot;Wizard Step 2&quot;, &quot;A step 2& quot; mWizardTab2Form);
	 * <p>
	 * WizardPane mWizardPane = new WizardPane(); <% construct your wizard pane... %>
	 * mWizardPane.setWizardForm(mWizardForm);
	 * <p>
	 * mWizardPane.loadWindowPane(); <% load your wizard pane...  %>
	 * mWizardPane.showWindowPane();  <% load your wizard pane...  %>
	 * </pre>
	 * 
	 * @param contentForm
	 *            top level structured form for the workspace content of the WizardPane.
	 */

	public void setWizardForm(TabbedForm contentForm) {
		//
		// Loads the wizard panel content wizardForm widget.
		//
		mControlForm = contentForm;
		// Only the reference is stored here. loadWindowPane loads the form later, so this must be
		// called before it.
		return;
	}

	/**
	 * Builds the structured container that displays the custom controls for the WizardPane
	 * interface. The function configures and then loads the graphic representation for the
	 * WizardPane and its controls into memory, but does not render the representation
	 * on the display.
	 * 
	 * @return boolean value intended to indicate if the loading operation was successful. A false value
	 *         indicates that the loading operation was not successful.
	 */

	public boolean loadWindowPane() {
		//
		////////////////////////////////////////////////////////////////////////
		//	Loads the window components and instances...
		////////////////////////////////////////////////////////////////////////
		//
		mConsoleForm = loadConsoleForm();
		// loadControlPane calls loadWindow on the form given to setWizardForm. setWizardForm must
		// therefore be called before this method, or this throws a NullPointerException instead of
		// returning false.
		mControlForm = loadControlPane();
		//
		//	Structures and integrates the various components into the window content pane...
		//
		if ((mConsoleForm != null) && (mControlForm != null)) {
			//
			// Structure the window panel for display...
			//
			mContentForm.insertColumn(0, -1.0);
			mContentForm.insertRow(0, -1.0);
			mContentForm.insertRow(1, -2.0);
			mContentForm.add(mControlForm, "0,0");
			mContentForm.add(mConsoleForm, "0,1");
			//
			// Assign the content form to the window and display...
			//
			setContentForm(mContentForm);
		} else {
			//
			//	ERROR Condition!
			//
			mConsoleForm = null;
			// On failure both references are cleared, so the check below reports false.
			mControlForm = null;
		}
		//
		//	ERROR Condition!
		//
		if ((mConsoleForm != null) && (mControlForm != null)) {
			// True only when both the console form and the tab form were loaded.
			return (true);
		}
		return (false);
	}

	/**
	 * Destroys the structured container and its content in memory. The function removes
	 * the graphic representation for the WizardPane dialog and its controls from their
	 * homeonymous components in the user interface.
	 * 
	 * @return boolean value intended to indicate if the dropping operation was successful. A false value
	 *         indicates that the window was not removed properly.
	 */

	public boolean dropWindowPane() {
		// Tear-down runs from the console inward and drops the outer content form last, because
		// that form holds the other two. The method always returns true. Afterwards mControlForm
		// and mContentForm are null, so a second call throws a NullPointerException. windowClosing
		// already calls this method, so a caller must not repeat it after the window closes.
		// mContentForm is only created by construct, so the pane cannot be loaded again after
		// this.
		boolean returnCode = true;
		// Stage 1: Drop the content panel taskbar components...
		dropConsolePane();
		// Stage 2: Drop the window taskbar and content components...
		dropContentPane();
		// Stage 3: Drop the main content pane component...
		mContentForm.dropWindow();
		mContentForm = null;
		return returnCode;
	}

	/**
	 * Manages the local interaction with the interface using a listener class internal to the WizardPane.
	 * The builtin listener responds to events generated by the user interface using a set of behaviour
	 * methods. The listener must be assigned as the delegate in the GUI components used by the interface
	 * when the dialog is loaded.
	 */

	static class WizardPaneListener 
	extends WindowAdapter
	implements WindowViewListener {
		//
		// Interface listener delegate object.
		//
		final WizardPane wizardPane;

		/**
		 * One listener serves window, action, change, document and focus events. Every handler
		 * reaches the pane through wizardPane.
		 */
		WizardPaneListener(WizardPane pane) {
			wizardPane = pane;
			return;
		}

		//
		////////////////////////////////////////////////////////////////////////
		//	Window Listener Interface Methods...
		////////////////////////////////////////////////////////////////////////
		//
		/**
		 * The windowOpened operation is the default interface method for the WindowAdapter
		 * listener interface.
		 * 
		 * @param e window event set generated when the dialog is opened.
		 */

		public void windowOpened(WindowEvent e) {
			return;
		}

		/**
		 * The windowClosing operation is the default interface method for the WindowAdapter
		 * listener interface.
		 * 
		 * @param e window event set generated when the dialog is closing.
		 */

		public void windowClosing(WindowEvent e) {
			//
			// Drops the wizard interface components before closing the window!
			//
			wizardPane.dropWindowPane();
			// After this call the pane's form references are null. Any later event that reaches
			// the pane through this listener must not depend on them.
			return;
		}

		/**
		 * The windowClosed operation is the default interface method for the WindowAdapter
		 * listener interface.
		 * 
		 * @param e window event set generated when the dialog is closed.
		 */

		public void windowClosed(WindowEvent e) {
			return;
		}

		/**
		 * The windowIconified operation is the default interface method for the WindowAdapter
		 * listener interface.
		 * 
		 * @param e window event set generated when the dialog is iconfied.
		 */

		public void windowIconified(WindowEvent e) {
			return;
		}

		/**
		 * The windowDeiconified operation is the default interface method for the WindowAdapter
		 * listener interface.
		 * 
		 * @param e window event set generated when the dialog is de-iconified.
		 */

		public void windowDeiconified(WindowEvent e) {
			return;
		}

		/**
		 * The windowActivated operation is the default interface method for the WindowAdapter
		 * listener interface.
		 * 
		 * @param e window event set generated when the dialog is activated.
		 */

		public void windowActivated(WindowEvent e) {
			return;
		}

		/**
		 * The windowDeactivated operation is the default interface method for the WindowAdapter
		 * listener interface.
		 * 
		 * @param e window event set generated when the dialog is de-activated.
		 */

		public void windowDeactivated(WindowEvent e) {
			return;
		}

		/**
		 * The windowStateChanged operation is the default interface method for the WindowAdapter
		 * listener interface.
		 * 
		 * @param e window event set generated when the dialog is result of a state change event.
		 */

		public void windowStateChanged(WindowEvent e) {
			return;
		}

		/**
		 * The windowGainedFocus operation is the default interface method for the WindowAdapter
		 * listener interface.
		 * 
		 * @param e window event generated when the main window gains focus.
		 */

		public void windowGainedFocus(WindowEvent e) {
			return;
		}

		/**
		 * The windowLostFocus operation is the default interface method for the WindowAdapter
		 * listener interface.
		 * 
		 * @param e window event generated when the main window loses focus.
		 */

		public void windowLostFocus(WindowEvent e) {
			return;
		}

		//
		////////////////////////////////////////////////////////////////////////
		//	Action Performed Interface Methods...
		////////////////////////////////////////////////////////////////////////
		//
		/**
		 * The actionPerformed operation is the default interface method for the ActionListener
		 * listener interface.
		 * 
		 * @param event action event generated by the user interface.
		 */

		public void actionPerformed(ActionEvent event) {
			//
			// Prevents reneterent events from the main window...
			//
			if (!wizardPane.windowPaneLocked()) {
				// mWindowPaneLocked is a plain flag shared with stateChanged. Events that arrive
				// while it is set are dropped, not queued, so anything the tab change or the
				// handler triggers synchronously is ignored.
				wizardPane.mWindowPaneLocked = true;
				// Action events that arrive while the window is hidden are discarded, including
				// Next and Back.
				if (wizardPane.isVisible()) {
					//
					// Perform the wizard tab interaction...
					//
					if (WizardPane.WizardPaneBtnNextCTag.equals(event.getActionCommand())) {
						// When incrementTab returns true, Next is disabled but left visible. Back
						// is enabled and shown after every Next press, whatever incrementTab
						// returns.
						if (wizardPane.mControlForm.incrementTab()) {
							wizardPane.hushWizardNext();
						}
						wizardPane.showWizardBack();
					} else if (WizardPane.WizardPaneBtnBackCTag.equals(event.getActionCommand())) {
						// When decrementTab returns true, Back is disabled. Next is enabled again
						// without taking focus.
						if (wizardPane.mControlForm.decrementTab()) {
							wizardPane.hushWizardBack();
						}
						wizardPane.showWizardNext(false);
					}
					// Every action, Next and Back included, is forwarded afterwards, once the tab
					// has already moved. Overrides therefore see the new tab position.
					wizardPane.handleActionEvent(event);
				}
				//
				// Clearing action locks to open up the main window for event processing...
				//
				wizardPane.mWindowPaneLocked = false;
			}
			return;
		}

		//
		////////////////////////////////////////////////////////////////////////
		//	Change State Interface Methods...
		////////////////////////////////////////////////////////////////////////
		//
		/**
		 * The stateChanged operation is the default interface method for the ChangeListener
		 * listener interface.
		 * 
		 * @param event change event generated by the user interface.
		 */

		public void stateChanged(ChangeEvent event) {
			//
			// Establish a simple mutex to prevent reneterent events from this interface...
			//
			if (!wizardPane.windowPaneLocked()) {
				// This uses the same lock as actionPerformed, so change events raised while an
				// action is being processed never reach handleChangeEvent.
				wizardPane.mWindowPaneLocked = true;
				wizardPane.handleChangeEvent(event);
				//
				// Clearing action locks to open up the main window for event processing...
				//
				wizardPane.mWindowPaneLocked = false;
			}
			return;
		}

		//
		////////////////////////////////////////////////////////////////////////
		//	Text Document State Changed Interface Methods...
		////////////////////////////////////////////////////////////////////////
		//
		/**
		 * The changedUpdate operation is the default interface method for the DocumentListener
		 * listener interface.
		 * 
		 * @param event document event generated when data is handle by the user interface.
		 */

		public void changedUpdate(DocumentEvent event) {
			// Document and focus events are discarded in this listener. The handleDocument and
			// handleFocus hooks of the pane are not reached through it.
			return;
		}

		/**
		 * The insertUpdate operation is the default interface method for the DocumentListener
		 * listener interface.
		 * 
		 * @param event document event generated when data is handle by the user interface.
		 */

		public void insertUpdate(DocumentEvent event) {
			return;
		}

		/**
		 * The removeUpdate operation is the default interface method for the DocumentListener
		 * listener interface.
		 * 
		 * @param event document event generated when data is handle by the user interface.
		 */

		public void removeUpdate(DocumentEvent event) {
			return;
		}

		//
		////////////////////////////////////////////////////////////////////////
		//	Focus State Changed Interface Methods...
		////////////////////////////////////////////////////////////////////////
		//
		/**
		 * The focusGained operation is the default interface method for the FocusListener
		 * listener interface.
		 * 
		 * @param event focus event generated when data is handle by the user interface.
		 */

		public void focusGained(FocusEvent event) {
			return;
		}

		/**
		 * The focusLost operation is the default interface method for the FocusListener
		 * listener interface.
		 * 
		 * @param event focus event generated when data is handle by the user interface.
		 */

		public void focusLost(FocusEvent event) {
			return;
		}
	}

	//
	////////////////////////////////////////////////////////////////////////
	//	Window Content Manager Interface..
	////////////////////////////////////////////////////////////////////////
	//
	/**
	 * The loadConsoleForm operation constructs the wizard console user interface that
	 * provides the base modal window navigation controls.
	 * 
	 * @return container instance that manages placement and display of the
	 *         base modal dialog console components on the main window.
	 */

	private WindowForm loadConsoleForm() {
		//
		// Instantiate the console container and loads the component controls...
		//
		WindowForm consoleForm = loadWindowForm(mWizardListener);
		// The console grid is three rows by nine columns. Columns 0 and 8 are borders, the buttons
		// sit in columns 1, 3, 5 and 7 of row 1, and columns 2, 4 and 6 lie between them. From
		// left to right the buttons are Back, Cancel, Create and Next.
		consoleForm.insertRow(0, WindowForm.kExternalBorder);
		consoleForm.insertRow(1, 30.0);
		consoleForm.insertRow(2, WindowForm.kExternalBorder);
		consoleForm.insertColumn(0, WindowForm.kExternalBorder); 
		consoleForm.insertColumn(1, -2.0); 
		consoleForm.insertColumn(2, 0.4); 
		consoleForm.insertColumn(3, -2.0); 
		consoleForm.insertColumn(4, -1.0); 
		consoleForm.insertColumn(5, -2.0); 
		consoleForm.insertColumn(6, 0.4); 
		consoleForm.insertColumn(7, -2.0); 
		consoleForm.insertColumn(8, WindowForm.kExternalBorder);
		//
		////////////////////////////////////////////////////////////////////////
		//	Control Console Components...
		////////////////////////////////////////////////////////////////////////
		//
		mWizardPaneBackBtn = consoleForm.loadBtnComponent(
				WizardPaneBtnBackText, 
				WizardPaneBtnBackCTag,
				"1,1", 4); 
		mWizardPaneStopBtn = consoleForm.loadBtnComponent(
				WizardPaneBtnStopText, 
				WizardPaneBtnStopCTag,
				"3,1", 1); 
		mWizardPaneMakeBtn = consoleForm.loadBtnComponent(
				WizardPaneBtnMakeText, 
				WizardPaneBtnMakeCTag,
				"5,1", 1); 
		mWizardPaneNextBtn = consoleForm.loadBtnComponent(
				WizardPaneBtnNextText, 
				WizardPaneBtnNextCTag,
				"7,1", 4);
		//
		// Configure base wizard console buttons...
		//
		hideWizardBack();
		// Back is hidden before the form is returned, so the wizard opens without it. The first
		// Next press shows it.
		return (consoleForm);
	}

	/**
	 * The dropConsolePane operation destroys the wizard console user interface that
	 * provides the base modal window navigation controls.
	 */

	private void dropConsolePane() {
		//
		// Clears the console component references...
		//
		mWizardPaneNextBtn = null;
		mWizardPaneBackBtn = null;
		mWizardPaneMakeBtn = null;
		mWizardPaneStopBtn = null;
		// Only references are cleared here, and no drop call is made on the console form itself.
		// After this the show, hush and hide methods throw a NullPointerException.
		mConsoleForm = null;
		return;
	}

	/**
	 * The showWizardStop operation uses the default stop action and tool tip messages to
	 * enable and display the control on the dialog view port.
	 */

	public void showWizardStop() {
		//
		// Displays the stop component with its default label and tool tip...
		//
		showWizardStop(WizardPaneBtnStopText, WizardPaneBtnStopText);
		// The default label also serves as the tool tip.
		return;
	}

	/**
	 * The showWizardStop operation enables and displays the control on the dialog view port.
	 * 
	 * @param stopActionName
	 *            string label for the stop action that is displayed in the dialog console.
	 * @param stopActionText
	 *            string used to render the help text tool tips for the dialog console control.
	 */

	public void showWizardStop(String stopActionName, String stopActionText) {
		//
		// Update and display the console component...
		//
		mWizardPaneStopBtn.setText(stopActionName);
		mWizardPaneStopBtn.setToolTipText(stopActionText);
		mWizardPaneStopBtn.setEnabled(true);
		mWizardPaneStopBtn.setVisible(true);
		return;
	}

	/**
	 * The hushWizardStop operation disables the control and leaves it available to be re-enabled
	 * through dialog pane event processing.
	 */

	public void hushWizardStop() {
		// Visibility is left unchanged, so a hidden Cancel stays hidden. Hushing Next or Make, by
		// contrast, forces the button visible.
		mWizardPaneStopBtn.setEnabled(false);
		return;
	}

	/**
	 * The hideWizardStop operation disables the control and hides it on the dialog view port.
	 */

	public void hideWizardStop() {
		mWizardPaneStopBtn.setEnabled(false);
		mWizardPaneStopBtn.setVisible(false);
		return;
	}

	/**
	 * The showWizardMake operation enables and displays the control on the dialog view port.
	 */

	public void showWizardMake() {
		//
		// Update and display the console component...
		//
		mWizardPaneMakeBtn.setEnabled(true);
		mWizardPaneMakeBtn.setVisible(true);
		return;
	}

	/**
	 * The showWizardMake operation enables and displays the control on the dialog view port.
	 * 
	 * @param makeActionName
	 *            string label for the make action that is displayed in the dialog console.
	 * @param makeActionText
	 *            string used to render the help text tool tips for the dialog console control.
	 */

	public void showWizardMake(String makeActionName, String makeActionText) {
		//
		// Update and display the console component...
		//
		mWizardPaneMakeBtn.setText(makeActionName);
		mWizardPaneMakeBtn.setToolTipText(makeActionText);
		// The button is marked for re-layout because the new label can change its preferred width.
		mWizardPaneMakeBtn.invalidate();
		showWizardMake();
		return;
	}

	/**
	 * The hushWizardMake operation updates the label, text, and visibility of the control on the
	 * dialog view port. The make control is set to with a disabled state on completion of the
	 * operation.
	 * 
	 * @param makeActionName
	 *            string label for the make action that is displayed in the dialog console.
	 * @param makeActionText
	 *            string used to render the help text tool tips for the dialog console control.
	 */

	public void hushWizardMake(String makeActionName, String makeActionText) {
		//
		// Update and display the console component...
		//
		mWizardPaneMakeBtn.setText(makeActionName);
		mWizardPaneMakeBtn.setToolTipText(makeActionText);
		// Unlike hideWizardMake, this keeps the button visible with its new label and only
		// disables it.
		mWizardPaneMakeBtn.setVisible(true);
		mWizardPaneMakeBtn.setEnabled(false);
		return;
	}

	/**
	 * The hushWizardMake operation updates the visibility of the control
	 * on the dialog view port. The make control is set to with a disabled state 
	 * on completion of the operation. The identifiers used to initialy configure
	 * the make control are retained.
	 */

	public void hushWizardMake() {
		//
		// Update and display the console component...
		//
		mWizardPaneMakeBtn.setVisible(true);
		mWizardPaneMakeBtn.setEnabled(false);
		return;
	}

	/**
	 * The hideWizardMake operation disables the control and hides it on the dialog view port.
	 */

	public void hideWizardMake() {
		mWizardPaneMakeBtn.setEnabled(false);
		mWizardPaneMakeBtn.setVisible(false);
		return;
	}

	/**
	 * The showWizardBack operation enables and displays the control on the dialog view port.
	 */

	public void showWizardBack() {
		mWizardPaneBackBtn.setEnabled(true);
		mWizardPaneBackBtn.setVisible(true);
		return;
	}

	/**
	 * The hushWizardBack operation disables the control and leaves it available to be re-enabled
	 * through dialog pane event processing.
	 */

	public void hushWizardBack() {
		// This only disables Back, so a hidden Back stays hidden.
		mWizardPaneBackBtn.setEnabled(false);
		return;
	}

	/**
	 * The hideWizardBack operation disables the control and hides it on the dialog view port.
	 */

	public void hideWizardBack() {
		mWizardPaneBackBtn.setEnabled(false);
		mWizardPaneBackBtn.setVisible(false);
		return;
	}

	/**
	 * The showWizardNext operation enables and displays the control on the dialog view port. The
	 * function also configures the state of the component focus on completion of initializing the
	 * dialog component.
	 * 
	 * @param setFocus
	 *            flag switch used to set the initial component focus. A value of true sets the focus
	 *            to the component.
	 */

	public void showWizardNext(boolean setFocus) {
		mWizardPaneNextBtn.setVisible(true);
		mWizardPaneNextBtn.setEnabled(true);
		if (setFocus) {
			// Focus is requested only when asked for. The Back handler passes false.
			// requestFocusInWindow may be refused by the focus system without any error.
			mWizardPaneNextBtn.requestFocusInWindow();
		}
		return;
	}

	/**
	 * The hushWizardNext operation disables the control and leaves it available to be re-enabled
	 * through dialog pane event processing.
	 */

	public void hushWizardNext() {
		// Next is forced visible before it is disabled, unlike hushWizardBack.
		mWizardPaneNextBtn.setVisible(true);
		mWizardPaneNextBtn.setEnabled(false);
		return;
	}

	/**
	 * The hideWizardNext operation disables the control and hides it on the dialog view port.
	 */

	public void hideWizardNext() {
		mWizardPaneNextBtn.setEnabled(false);
		mWizardPaneNextBtn.setVisible(false);
		return;
	}

	//
	////////////////////////////////////////////////////////////////////////
	//	Window Control Form Management...
	////////////////////////////////////////////////////////////////////////
	//
	/**
	 * The loadControlPane operation loads the wizard tab form displayed within the
	 * controls panel window.
	 * 
	 * @return container instance that manages placement and display of the
	 *         dialog pane controls on the main window.
	 */

	private TabbedForm loadControlPane() {
		// setWizardForm must be called first. loadWindowPane stores the returned form back into
		// mControlForm, and it is the same object.
		mControlForm.loadWindow();
		return (mControlForm);
	}

	/**
	 * The dropContentPane operation destroys the GUI user interface components that
	 * provide the wizard tab controls used by the dialog.
	 */

	private void dropContentPane() {
		//
		// Clears the control form component references...
		//
		mControlForm.dropWindowView();
		// The caller's tab form is dropped and the reference cleared. A new load needs both
		// construct and setWizardForm again.
		mControlForm = null;
		return;
	}

	/**
	 * The showWindowPane draws the dialog pane and all subordinate components within the window.
	 * The operation may be overridden by a subclass to initiate state or other interface conditions
	 * required before the window can be displayed.
	 * 
	 * @return flag switch used to indicate if the dialog components and sub-components were created and
	 *         displayed successfully. A false value indicates that the operation was not
	 *         successful.
	 */

	public boolean showWindowPane() {
		// The && short-circuits. If the tab form cannot be shown, the console is not shown either
		// and false is returned.
		if (mControlForm.showWindowView() && mConsoleForm.showWindowView()) {
			return (true);
		}
		return (false);
	}

	/**
	 * The hideWindowPane conceals the dialog pane and all subordinate components within the window.
	 * The operation may be overridden by a subclass to initiate state or other interface conditions
	 * required to hide the controls in the dialog.
	 * 
	 * @return flag switch used to indicate if the dialog components and sub-components were
	 *         hidden successfully. A false value indicates that the operation was not
	 *         successful.
	 */

	public boolean hideWindowPane() {
		// The && short-circuits. If the tab form cannot be hidden, the console is left as it is
		// and false is returned.
		if (mControlForm.hideWindowView() && mConsoleForm.hideWindowView()) {
			return (true);
		}
		return (false);
	}

	//
	////////////////////////////////////////////////////////////////////////
	//	Window Custom Listener Development Stubs...
	////////////////////////////////////////////////////////////////////////
	//
	/**
	 * The handleActionEvent ActionEvent handler function should be overridden by subclasses that need to
	 * implement specific ActionEvent event responses. The default implementation forwards the
	 * event to the wizard tab form.
	 * 
	 * @param event
	 *            event generated by the user interface.
	 */

	protected void handleActionEvent(ActionEvent event) {
		// By default the event goes to the tab form, which must already be set and loaded. An
		// override that does not call super keeps the event from the tab form.
		mControlForm.handleActionEvent(event);
		return;
	}

	/**
	 * The handleChangeEvent ChangeEvent handler function should be overridden by subclasses that
	 * need to implement specific ChangeEvent event responses.
	 * 
	 * @param event
	 *            event generated by the user interface.
	 */

	protected void handleChangeEvent(ChangeEvent event) {
		// Change events reach this hook only while the shared lock is clear. The tab form must
		// already be set and loaded.
		mControlForm.handleChangeEvent(event);
		return;
	}

	/**
	 * The handleDocumentChange DocumentEvent handler function should be overridden by subclasses
	 * that need to implement specific DocumentEvent event responses.
	 * 
	 * @param event
	 *            event generated by the user interface.
	 */

	protected void handleDocumentChange(DocumentEvent event) {
		mControlForm.handleDocumentChange(event);
		return;
	}

	/**
	 * The handleDocumentInsert DocumentEvent handler function should be overridden by subclasses
	 * that need to implement specific DocumentEvent event responses.
	 * 
	 * @param event
	 *            event generated by the user interface.
	 */

	protected void handleDocumentInsert(DocumentEvent event) {
		mControlForm.handleDocumentInsert(event);
		return;
	}

	/**
	 * The handleDocumentRemove DocumentEvent handler function should be overridden by subclasses
	 * that need to implement specific DocumentEvent event responses.
	 * 
	 * @param event
	 *            event generated by the user interface.
	 */

	protected void handleDocumentRemove(DocumentEvent event) {
		mControlForm.handleDocumentRemove(event);
		return;
	}

	/**
	 * The handleFocusGain FocusEvent handler function should be overridden by subclasses that
	 * need to implement specific FocusEvent event responses.
	 * 
	 * @param event
	 *            event generated by the user interface.
	 */

	protected void handleFocusGain(FocusEvent event) {
		mControlForm.handleFocusGain(event);
		return;
	}

	/**
	 * The handleFocusLoss FocusEvent handler function should be overridden by subclasses that
	 * need to implement specific FocusEvent event responses.
	 * 
	 * @param event
	 *            event generated by the user interface.
	 */

	protected void handleFocusLoss(FocusEvent event) {
		mControlForm.handleFocusLoss(event);
		return;
	}

	//
	//
	////////////////////////////////////////////////////////////////////////
	//	Progress Manager and Monitor Interface...
	////////////////////////////////////////////////////////////////////////
	//
	/**
	 * The getCurrentProgressTick interface returns the current progress tick... This function should be
	 * used to access the current state of the progress tick in the progress manager.
	 * 
	 * @return integer value representing the progress tick or zero indicating that the progress tick
	 *         is not active.
	 */

	public int getCurrentProgressTick() {
		// This and the other progress and briefing calls delegate to the window taskbar from
		// WindowPane.
		return (getContentTaskbar().getCurrentProgressTick());
	}

	/**
	 * The getMaximumProgressTick interface returns the maximum progress tick... This function should be
	 * used to determine the maximum level of the progress tick.
	 * 
	 * @return integer value representing the progress tick or zero indicating that the progress tick
	 *         is not active.
	 */

	public int getMaximumProgressTick() {
		return (getContentTaskbar().getMaximumProgressTick());
	}

	/**
	 * The configProgressTick interface updates the progress tick widget value and its range. This function
	 * should be called by the progress interrupt manager initialize the isolates the display logic from
	 * the data manipulation function...
	 * 
	 * @param progressPeriods
	 *            integer value representing the maximum value of the progress tick.
	 */

	public void configProgressTick(int progressPeriods) {
		getContentTaskbar().configProgressTick(progressPeriods);
		return;
	}

	/**
	 * The updateProgressTick interface updates the progress tick widget to indicate the current progress
	 * of the process being implemented. This function should be called by the progress interrupt manager to
	 * isolate the display logic from the data manipulation function...
	 * 
	 * @param currentProgressTick
	 *            integer value representing the number of progress events...
	 */

	public void updateProgressTick(int currentProgressTick) {
		getContentTaskbar().updateProgressTick(currentProgressTick);
		return;
	}

	/**
	 * The hideBriefingBar interface collapses and hides the briefing console message
	 * panel associated with the dialog pane taskbar.
	 */

	public void hideBriefingBar() {
		getContentTaskbar().hideBriefingBar();
		return;
	}

	/**
	 * The hideProgressBar interface collapses and hides the progress tick widget
	 * associated with the dialog pane taskbar.
	 */

	public void hideProgressBar() {
		getContentTaskbar().hideProgressBar();
		return;
	}

	/**
	 * The updateBriefingText interface updates the values and value ranges used to
	 * enable and display the value rendered in the briefing text panel. This function
	 * should be called by the progress interrupt manager
	 * 
	 * @param briefingText represents the actual text displayed in the briefing console panel.
	 */

	public void updateBriefingText(String briefingText) {
		getContentTaskbar().updateBriefingText(briefingText);
		return;
	}

	/**
	 * The updateProgressText interface updates the values and value ranges used to
	 * enable and display the value rendered in the progress text panel. This function
	 * should be called by the progress interrupt manager
	 * 
	 * @param progressText represents the actual text displayed in the progress console panel.
	 */

	public void updateProgressText(String progressText) {
		getContentTaskbar().updateProgressText(progressText);
		return;
	}

	/**
	 * The getParentWindow operation is used by the process workspace to establish the object identifier
	 * of the parent window used to host the workspace. The default implementation presented here returns
	 * a reference to the window. Subclasses must override this operation to aid the process workspace in
	 * correctly association modeless dialogs with their parent windows.
	 * 
	 * @return parent window instance that manages placement and display of the
	 *         various components that manage the parent window interaction on the main window.
	 */

	public WindowPane getParentWindow() {
		// Returning this makes modeless dialogs attach to this wizard window unless a subclass
		// overrides it.
		return (this);
	}

	/**
	 * The continueProcessing operation is used by the process workspace to validate the state of the
	 * continue service request flag. The concrete implementation of the operation must be exported
	 * by the sub-classing component and use the service available within the TaskbarProgressPane
	 * to correctly handle reset requests.
	 * 
	 * @return stop service requested flag that is used to indicate when the stop service has been
	 *         requested.
	 */

	public boolean continueProcessing() {
		//
		// Returns the current value of the omit continue service request flag...
		//
		return (getContentTaskbar().continueProcessing());
	}

	/**
	 * The continueProcessing operation is used by the process workspace to validate the state of the
	 * continue service request flag. The concrete implementation of the operation provides an interface
	 * to the service interface that permits an implementation to correctly handle reset requests.
	 * 
	 * @return stop service requested flag that is used to indicate when the stop service has been
	 *         requested.
	 */

	public boolean continueProcessing(boolean resetFlag) {
		//
		// Returns the current value of the omit continue service request flag...
		//
		return (getContentTaskbar().continueProcessing(resetFlag));
	}

	/**
	 * The initProgressBar operation is used by the parent operation to enable the
	 * progress bar display interface provided by the taskbar progress pane.
	 */

	public void initProgressBar() {
		getContentTaskbar().initProgressBar();
	}

	/**
	 * The stopProgressBar operation is used by the parent operation to conceal and disable the
	 * progress bar display interface provided by the taskbar progress pane.
	 */

	public void stopProgressBar() {
		// Unlike hideProgressBar alone, this also stops the bar after hiding it.
		getContentTaskbar().hideProgressBar();
		getContentTaskbar().stopProgressBar();
	}
}
