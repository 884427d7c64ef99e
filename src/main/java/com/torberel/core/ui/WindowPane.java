package com.torberel.core.ui;

import com.torberel.core.ui.common.TaskbarForm;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;

import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.DocumentEvent;

/**
 * Top level tool window. The content is a TaskWindow holding the toolbar, the
 * current content form and the taskbar; beside it a task form (shown by
 * showTaskWindow) and an HTML help pane can be opened. Subclasses build their
 * forms in loadWindowPane and receive the events of the content forms through
 * the handle* hooks.
 */
public class WindowPane extends JFrame {

    private static final long serialVersionUID = 0L;

    /**
     * Action command of the help toggle, and the command sent to
     * handleActionEvent when the title bar closes the window.
     */
    static final String CTagShowHelp = "show-help";
    static final String CTagExitWizard = "exit-wizard";

    /**
     * Loader that finds the help pages named in loadHelpWindowLink.
     */
    public static ClassLoader mHelpSystemLoader = null;

    public WindowFormListener mWindowFormListener;

    /**
     * Listener of the content forms, the toolbar and the taskbar.
     */
    public WindowViewListener mContentPaneListener;

    /**
     * Listener of the forms shown beside the content by showTaskWindow.
     */
    protected WindowViewListener mContextPaneListener;

    /**
     * Set while an event is handled; events arriving meanwhile are dropped.
     */
    protected boolean mWindowPaneLocked = false;

    /**
     * Mode given to the showTaskWindow call whose form is showing, else 0.
     */
    protected int mWindowPaneMode = 0;

    private Frame mOwnerFrame = null;

    private TaskWindow mTaskWindow;

    private JPanel mSidePane;

    private WindowForm mTaskForm = null;

    private JScrollPane mHelpPane = null;

    private JEditorPane mHelpView = null;

    private boolean mWindowPaneShown = false;

    public WindowPane() {
        construct(null, null, null);
    }

    public WindowPane(String windowText) {
        construct(null, windowText, null);
    }

    public WindowPane(Frame ownerFrame, String windowText, String iconName) {
        construct(ownerFrame, windowText, iconName);
    }

    private void construct(Frame ownerFrame, String windowText, String iconName) {
        mOwnerFrame = ownerFrame;
        if (windowText != null) {
            setTitle(windowText);
        }
        if (iconName != null) {
            ImageIcon icon = ResourcePack.getImageIcon(iconName);
            if (icon != null) {
                setIconImage(icon.getImage());
            }
        }

        mContentPaneListener = new ContentPaneListener();
        mContextPaneListener = new ContextPaneListener();

        mTaskWindow = new TaskWindow(this, mContentPaneListener);
        mTaskWindow.loadWindow();
        mWindowFormListener = mTaskWindow;

        mSidePane = new JPanel();
        mSidePane.setLayout(new BoxLayout(mSidePane, BoxLayout.X_AXIS));

        JPanel contentPane = new JPanel(new BorderLayout());
        contentPane.add(mTaskWindow, BorderLayout.CENTER);
        contentPane.add(mSidePane, BorderLayout.EAST);
        setContentPane(contentPane);

        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent event) {
                closeWindow();
            }
        });
    }

    /**
     * Title-bar close: the window is told "exit-wizard", then hidden and
     * dropped.
     */
    private void closeWindow() {
        boolean locked = mWindowPaneLocked;
        mWindowPaneLocked = true;
        try {
            handleActionEvent(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, CTagExitWizard));
            hideWindow();
            dropWindow();
        } finally {
            mWindowPaneLocked = locked;
        }
    }

    ////////////////////////////////////////////////////////////////////////
    //	Life cycle.
    ////////////////////////////////////////////////////////////////////////

    /*
     * The life-cycle methods hold the lock while the subclass hooks run, so the
     * events the forms raise while they are built, filled or dropped are not
     * handled. The lock is given back as it was found, as these methods are
     * also called from event handlers.
     */

    public boolean loadWindow() {
        boolean locked = mWindowPaneLocked;
        mWindowPaneLocked = true;
        try {
            return loadWindowPane();
        } finally {
            mWindowPaneLocked = locked;
        }
    }

    public boolean dropWindow() {
        boolean locked = mWindowPaneLocked;
        mWindowPaneLocked = true;
        try {
            boolean returnCode = dropWindowPane();
            mTaskWindow.dropWindow();
            dispose();
            return returnCode;
        } finally {
            mWindowPaneLocked = locked;
        }
    }

    public boolean showWindow() {
        boolean locked = mWindowPaneLocked;
        mWindowPaneLocked = true;
        try {
            boolean returnCode = showWindowPane();
            if (!mWindowPaneShown) {
                mWindowPaneShown = true;
                setLocationRelativeTo(mOwnerFrame);
            }
            setVisible(true);
            return returnCode;
        } finally {
            mWindowPaneLocked = locked;
        }
    }

    public boolean hideWindow() {
        boolean locked = mWindowPaneLocked;
        mWindowPaneLocked = true;
        try {
            boolean returnCode = hideWindowPane();
            setVisible(false);
            return returnCode;
        } finally {
            mWindowPaneLocked = locked;
        }
    }

    /**
     * Shows the window content again from its current data. May be called
     * from any thread; the work runs on the event thread.
     */
    public void updateWindow() {
        Runnable update = new Runnable() {
            public void run() {
                if (isDisplayable()) {
                    boolean locked = mWindowPaneLocked;
                    mWindowPaneLocked = true;
                    try {
                        showWindowPane();
                    } finally {
                        mWindowPaneLocked = locked;
                    }
                    validate();
                    repaint();
                }
            }
        };
        if (SwingUtilities.isEventDispatchThread()) {
            update.run();
        } else {
            SwingUtilities.invokeLater(update);
        }
    }

    protected boolean windowPaneLocked() {
        return mWindowPaneLocked;
    }

    ////////////////////////////////////////////////////////////////////////
    //	Hooks for subclasses.
    ////////////////////////////////////////////////////////////////////////

    protected boolean loadWindowPane() {
        return true;
    }

    protected boolean dropWindowPane() {
        return true;
    }

    protected boolean showWindowPane() {
        return true;
    }

    protected boolean hideWindowPane() {
        return true;
    }

    protected void handleActionEvent(ActionEvent event) {
    }

    protected void handleChangeEvent(ChangeEvent event) {
    }

    protected void handleDocumentChange(DocumentEvent event) {
    }

    protected void handleDocumentInsert(DocumentEvent event) {
    }

    protected void handleDocumentRemove(DocumentEvent event) {
    }

    protected void handleFocusGain(FocusEvent event) {
    }

    protected void handleFocusLoss(FocusEvent event) {
    }

    ////////////////////////////////////////////////////////////////////////
    //	Content, toolbar and taskbar.
    ////////////////////////////////////////////////////////////////////////

    protected WindowForm loadWindowForm() {
        return loadWindowForm(mContentPaneListener);
    }

    protected WindowForm loadWindowForm(WindowViewListener windowViewListener) {
        WindowForm windowForm = new WindowForm(windowViewListener, null, WindowForm.NoBorder);
        windowForm.loadWindow();
        return windowForm;
    }

    protected void setContentForm(WindowForm windowForm) {
        mTaskWindow.loadWindowForm(windowForm);
        mTaskWindow.revalidate();
    }

    public void showToolbar() {
        mTaskWindow.showToolbar();
        mTaskWindow.revalidate();
    }

    public void showTaskbar() {
        mTaskWindow.showTaskbar();
        mTaskWindow.revalidate();
    }

    public TaskbarForm getContentTaskbar() {
        return mTaskWindow.getTaskbar();
    }

    /**
     * Adds a button at the right end of the toolbar.
     */
    public void loadTaskButton(Icon icon, String toolTip, String actionCommand) {
        mTaskWindow.getToolbar().loadTaskButton(icon, toolTip, actionCommand);
    }

    /**
     * Adds a button at the left end of the toolbar.
     */
    public void loadToolButton(Icon icon, String toolTip, String actionCommand) {
        mTaskWindow.getToolbar().loadToolButton(icon, toolTip, actionCommand);
    }

    public void setDefaultContentSize(int width, int height) {
        mTaskWindow.setPreferredSize(new Dimension(width, height));
        pack();
    }

    public void setMinimumContentSize(int width, int height) {
        mTaskWindow.setMinimumSize(new Dimension(width, height));
        pack();
    }

    public void setMaximumContentSize(int width, int height) {
        mTaskWindow.setMaximumSize(new Dimension(width, height));
        pack();
    }

    ////////////////////////////////////////////////////////////////////////
    //	Task form beside the content.
    ////////////////////////////////////////////////////////////////////////

    /**
     * Shows the form beside the content, in place of any form shown before,
     * and records the mode. Its events go to its own handle* methods.
     */
    protected void showTaskWindow(int windowPaneMode, WindowForm taskForm) {
        if (mTaskForm != null) {
            mSidePane.remove(mTaskForm);
        }
        mTaskForm = taskForm;
        mWindowPaneMode = windowPaneMode;
        mSidePane.add(mTaskForm, 0);
        mTaskForm.showWindowView();
        pack();
        repaint();
    }

    protected void hideTaskWindow() {
        if (mTaskForm != null) {
            mTaskForm.hideWindowView();
            mSidePane.remove(mTaskForm);
            mTaskForm = null;
        }
        mWindowPaneMode = 0;
        pack();
        repaint();
    }

    ////////////////////////////////////////////////////////////////////////
    //	Help pane.
    ////////////////////////////////////////////////////////////////////////

    /**
     * Builds the help pane, width by height, hidden until "show-help".
     */
    public boolean loadHelpWindowPane(int width, int height) {
        mHelpView = new JEditorPane();
        mHelpView.setContentType("text/html");
        mHelpView.setEditable(false);
        mHelpPane = new JScrollPane(mHelpView);
        mHelpPane.setPreferredSize(new Dimension(width, height));
        mHelpPane.setVisible(false);
        mSidePane.add(mHelpPane);
        return true;
    }

    /**
     * Shows the named help page; a page that cannot be found leaves the pane
     * empty.
     */
    public void loadHelpWindowLink(String helpPage) {
        try {
            mHelpView.setPage(mHelpSystemLoader.getResource(helpPage));
        } catch (IOException exception) {
            mHelpView.setText("");
        }
    }

    private void toggleHelpWindowPane() {
        mHelpPane.setVisible(!mHelpPane.isVisible());
        pack();
        repaint();
    }

    ////////////////////////////////////////////////////////////////////////
    //	Listeners.
    ////////////////////////////////////////////////////////////////////////

    /**
     * Events of the content forms, toolbar and taskbar: each one is handled
     * under the lock and dropped while it is held. "show-help" toggles the help
     * pane here.
     */
    private class ContentPaneListener implements WindowViewListener {

        public void actionPerformed(ActionEvent event) {
            if (!windowPaneLocked()) {
                mWindowPaneLocked = true;
                try {
                    if (CTagShowHelp.equals(event.getActionCommand())) {
                        toggleHelpWindowPane();
                    } else {
                        handleActionEvent(event);
                    }
                } finally {
                    mWindowPaneLocked = false;
                }
            }
        }

        public void stateChanged(ChangeEvent event) {
            if (!windowPaneLocked()) {
                mWindowPaneLocked = true;
                try {
                    handleChangeEvent(event);
                } finally {
                    mWindowPaneLocked = false;
                }
            }
        }

        public void changedUpdate(DocumentEvent event) {
            if (!windowPaneLocked()) {
                mWindowPaneLocked = true;
                try {
                    handleDocumentChange(event);
                } finally {
                    mWindowPaneLocked = false;
                }
            }
        }

        public void insertUpdate(DocumentEvent event) {
            if (!windowPaneLocked()) {
                mWindowPaneLocked = true;
                try {
                    handleDocumentInsert(event);
                } finally {
                    mWindowPaneLocked = false;
                }
            }
        }

        public void removeUpdate(DocumentEvent event) {
            if (!windowPaneLocked()) {
                mWindowPaneLocked = true;
                try {
                    handleDocumentRemove(event);
                } finally {
                    mWindowPaneLocked = false;
                }
            }
        }

        public void focusGained(FocusEvent event) {
            if (!windowPaneLocked()) {
                mWindowPaneLocked = true;
                try {
                    handleFocusGain(event);
                } finally {
                    mWindowPaneLocked = false;
                }
            }
        }

        public void focusLost(FocusEvent event) {
            if (!windowPaneLocked()) {
                mWindowPaneLocked = true;
                try {
                    handleFocusLoss(event);
                } finally {
                    mWindowPaneLocked = false;
                }
            }
        }
    }

    /**
     * Events of the form shown beside the content go to that form.
     */
    private class ContextPaneListener implements WindowViewListener {

        public void actionPerformed(ActionEvent event) {
            if (mTaskForm != null) {
                mTaskForm.handleActionEvent(event);
            }
        }

        public void stateChanged(ChangeEvent event) {
            if (mTaskForm != null) {
                mTaskForm.handleChangeEvent(event);
            }
        }

        public void changedUpdate(DocumentEvent event) {
            if (mTaskForm != null) {
                mTaskForm.handleDocumentChange(event);
            }
        }

        public void insertUpdate(DocumentEvent event) {
            if (mTaskForm != null) {
                mTaskForm.handleDocumentInsert(event);
            }
        }

        public void removeUpdate(DocumentEvent event) {
            if (mTaskForm != null) {
                mTaskForm.handleDocumentRemove(event);
            }
        }

        public void focusGained(FocusEvent event) {
            if (mTaskForm != null) {
                mTaskForm.handleFocusGain(event);
            }
        }

        public void focusLost(FocusEvent event) {
            if (mTaskForm != null) {
                mTaskForm.handleFocusLoss(event);
            }
        }
    }
}
