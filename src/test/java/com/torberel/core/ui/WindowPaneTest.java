package com.torberel.core.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.torberel.core.design.common.LineStyle;
import com.torberel.core.design.common.TextStyle;
import com.torberel.core.metadata.MetadataWriter;
import com.torberel.core.ui.common.LineStyleDialogPane;
import com.torberel.core.ui.common.TintFacetButton;
import com.torberel.ui.LPColorChooser;
import com.torberel.utils.SystemResources;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.RepaintManager;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Test;

/**
 * The designer's frame, a WizardPane, opened the way ProofDesignTool opens it.
 * Needs a display (xvfb-run).
 */
public class WindowPaneTest {

    /**
     * The wizard's tab form, recording the commands it is given. Like the
     * designer's product list, its combo box raises an event while the form
     * is being built.
     */
    static class RecordingForm extends TabbedForm {
        private static final long serialVersionUID = 0L;
        final List commands = new ArrayList();

        RecordingForm(WindowViewListener listener) {
            super(listener);
        }

        public boolean loadWindowView() {
            boolean loaded = super.loadWindowView();
            JComboBox names = new JComboBox();
            names.setActionCommand("pick-name");
            names.addActionListener(mWindowViewListener);
            names.addItem("first");
            return loaded;
        }

        public void handleActionEvent(ActionEvent event) {
            commands.add(event.getActionCommand());
        }
    }

    private WizardPane pane;
    private RecordingForm form;

    @Before
    public void openDesignerFrame() throws Exception {
        Assume.assumeFalse(GraphicsEnvironment.isHeadless());
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                pane = new WizardPane("Proofing Designer", "icon-designer-folio.gif");
                form = new RecordingForm(pane.mContentPaneListener);
                pane.setWizardForm(form);
                pane.loadHelpWindowPane(300, 600);
                assertTrue(pane.loadWindow());
                pane.loadTaskButton(SystemResources.getImageIcon("tool-help.png"), "Show Help", "show-help");
                pane.setDefaultContentSize(650, 600);
                pane.showToolbar();
                pane.showTaskbar();
                pane.showWindow();
            }
        });
    }

    @After
    public void close() throws Exception {
        if (pane != null) {
            SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
                    pane.dispose();
                }
            });
        }
    }

    private static Component find(Container root, Class type) {
        Component[] children = root.getComponents();
        for (int i = 0; i < children.length; i++) {
            if (type.isInstance(children[i]))
                return children[i];
            if (children[i] instanceof Container) {
                Component found = find((Container) children[i], type);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    /**
     * The window opens with its toolbar and taskbar, and the taskbar knows
     * its window; "Show Help" opens and closes the help pane. Events raised
     * while the forms were built were not handled.
     */
    @Test
    public void opensWithToolbarAndTogglesHelp() throws Exception {
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                assertTrue(pane.isShowing());
                JToolBar toolbar = (JToolBar) find(pane.getContentPane(), JToolBar.class);
                assertNotNull(toolbar);
                assertTrue(toolbar.isShowing());
                AbstractButton help = (AbstractButton) toolbar.getComponent(0);
                assertEquals("show-help", help.getActionCommand());
                assertNotNull(help.getIcon());
                assertTrue(pane.getContentTaskbar().isShowing());
                assertSame(pane, pane.getContentTaskbar().getParentWindow());

                JScrollPane helpPane = (JScrollPane) SwingUtilities.getAncestorOfClass(JScrollPane.class,
                        find(pane.getContentPane(), JEditorPane.class));
                assertFalse(helpPane.isVisible());
                int closedWidth = pane.getWidth();
                help.doClick();
                assertTrue(helpPane.isVisible());
                assertTrue(pane.getWidth() > closedWidth);
                help.doClick();
                assertFalse(helpPane.isVisible());
                // Neither the event raised while loading nor the help toggle
                // reaches the form.
                assertTrue(form.commands.isEmpty());
            }
        });
    }

    /**
     * Closing from the title bar tells the form "exit-wizard", then drops the
     * window.
     */
    @Test
    public void titleBarCloseSendsExitAndDrops() throws Exception {
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                pane.dispatchEvent(new WindowEvent(pane, WindowEvent.WINDOW_CLOSING));
                assertEquals("exit-wizard", form.commands.get(0));
                assertFalse(pane.isDisplayable());
            }
        });
    }

    /**
     * The wizard's form showing its pages as tabs: Next steps through every
     * page, Back steps back, and the current page follows the selected tab.
     */
    @Test
    public void tabStepsInTabbedModeMoveThroughEveryPage() throws Exception {
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                WindowForm[] pages = new WindowForm[3];
                for (int i = 0; i < pages.length; i++) {
                    pages[i] = new WindowForm(pane.mContentPaneListener, "Page " + i);
                    form.addTabbedForm(pages[i]);
                }
                form.setTabbedPaneMode();
                assertFalse(form.incrementTab());
                assertTrue(form.incrementTab());
                assertEquals(2, form.mTabbedForm.getSelectedIndex());
                assertSame(pages[2], form.getTabbedPane());
                assertFalse(form.decrementTab());
                assertSame(pages[1], form.getTabbedPane());
                assertEquals(1, form.mTabbedForm.getSelectedIndex());
            }
        });
    }

    /** A form that records the commands it is given. */
    static class RecordingWindowForm extends WindowForm {
        private static final long serialVersionUID = 0L;
        final List commands = new ArrayList();

        RecordingWindowForm(WindowViewListener listener) {
            super(listener);
        }

        public void handleActionEvent(ActionEvent event) {
            commands.add(event.getActionCommand());
        }
    }

    /** A console laid out as OrderManageToolWindow lays out its own. */
    static class ConsolePane extends WindowPane {
        private static final long serialVersionUID = 0L;
        RecordingWindowForm config;
        AbstractButton saveButton;
        final List commands = new ArrayList();

        ConsolePane() {
            super(null, "Console", "icon.gif");
        }

        protected boolean loadWindowPane() {
            WindowForm content = loadWindowForm();
            content.insertRow(0, 200);
            content.insertColumn(0, 300);
            setContentForm(content);
            config = new RecordingWindowForm(mContextPaneListener);
            config.loadWindow();
            config.insertRow(0, -2.0);
            config.insertColumn(0, -2.0);
            saveButton = config.loadBtnComponent("Save", "save-preferences", "0,0", 0);
            loadTaskButton(SystemResources.getImageIcon("tool-config.png"), "Config", "config-task");
            return true;
        }

        protected void handleActionEvent(ActionEvent event) {
            commands.add(event.getActionCommand());
            if ("config-task".equals(event.getActionCommand())) {
                if (mWindowPaneMode != 5)
                    showTaskWindow(5, config);
                else
                    hideTaskWindow();
            }
        }
    }

    /**
     * A task button opens its form beside the content and closes it again;
     * the form's own buttons reach the form, not the window.
     */
    @Test
    public void taskFormShownBesideContentGetsItsEvents() throws Exception {
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                ConsolePane console = new ConsolePane();
                try {
                    assertTrue(console.loadWindow());
                    console.showToolbar();
                    console.showTaskbar();
                    console.setDefaultContentSize(300, 200);
                    console.showWindow();
                    JToolBar toolbar = (JToolBar) find(console.getContentPane(), JToolBar.class);
                    AbstractButton configTask = (AbstractButton) toolbar.getComponent(0);
                    int width = console.getWidth();

                    configTask.doClick();
                    assertTrue(console.config.isShowing());
                    assertEquals(5, console.mWindowPaneMode);
                    assertTrue(console.getWidth() > width);

                    console.saveButton.doClick();
                    assertEquals(1, console.config.commands.size());
                    assertEquals("save-preferences", console.config.commands.get(0));
                    assertEquals(1, console.commands.size());

                    configTask.doClick();
                    assertFalse(console.config.isShowing());
                    assertEquals(0, console.mWindowPaneMode);
                    assertEquals(width, console.getWidth());
                } finally {
                    console.dispose();
                }
            }
        });
    }

    /** A dialog with one label, like the designer's style dialogs. */
    static class LabelDialog extends DialogPane {
        private static final long serialVersionUID = 0L;

        LabelDialog(WindowPane parent) {
            super(parent, "Style");
        }

        protected void loadDialogPane(WindowForm contentForm) {
            contentForm.insertRow(0, -2.0);
            contentForm.insertColumn(0, -2.0);
            contentForm.loadLblComponent("Style", "0,0");
        }

        protected void dropDialogPane() {
        }
    }

    /**
     * A dialog closed from its title bar and shown again holds only the
     * rebuilt form, not the old one on top of it.
     */
    @Test
    public void dialogShownAgainAfterTitleBarCloseHoldsOneForm() throws Exception {
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                LabelDialog dialog = new LabelDialog(pane);
                try {
                    assertTrue(dialog.showDialog());
                    dialog.dispatchEvent(new WindowEvent(dialog, WindowEvent.WINDOW_CLOSING));
                    assertFalse(dialog.isVisible());
                    assertTrue(dialog.showDialog());
                    assertEquals(1, dialog.getContentPane().getComponentCount());
                } finally {
                    dialog.dispose();
                }
            }
        });
    }

    /**
     * The designer's caption style editor starts from a copy of the design's
     * style: a bold caption stays bold in the copy, and unbolding it gives plain.
     */
    @Test
    public void boldCaptionStyleStaysBoldInItsCopy() {
        TextStyle style = new TextStyle();
        style.setFontFace(Font.BOLD);
        TextStyle copy = new TextStyle(style);
        assertTrue(copy.hasBoldFontFace());
        assertTrue(copy.getTextFont().isBold());
        copy.rmvBoldFontFace();
        assertEquals(Font.PLAIN, copy.getFontFace());
    }

    /**
     * The caption style editor's Bold box: the bolded style counts as modified and is saved
     * with its face.
     */
    @Test
    public void captionStyleBoldedInTheEditorIsSavedBold() throws Exception {
        TextStyle style = new TextStyle();
        style.addBoldFontFace();
        assertTrue(style.isModified());
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        MetadataWriter writer = new MetadataWriter(saved);
        style.saveMetadata(writer);
        writer.renderDocumentEnd();
        assertTrue(saved.toString("UTF-8").contains("font-face=\"1\""));
    }

    /**
     * The designer's borders editor: OK in the tint's colour chooser shows the
     * chosen tint on the tint button at once, the button asking to be painted again.
     * (The ask is read, not the screen: on a display with no window manager the
     * dialog is now and then left unpainted whatever the button does.)
     */
    @Test
    public void chosenLineTintShowsOnTheTintButton() throws Exception {
        final LineStyleDialogPane[] dialog = new LineStyleDialogPane[1];
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                dialog[0] = new LineStyleDialogPane(form, pane, "update-borders");
                dialog[0].setLineStyle(new LineStyle());
            }
        });
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                dialog[0].showDialog();
            }
        });
        try {
            Thread.sleep(1000);
            final TintFacetButton tint = (TintFacetButton) find(dialog[0].getContentPane(), TintFacetButton.class);
            assertEquals(Color.black, tint.getTintStyle());
            final boolean[] paintedRed = new boolean[1];
            RepaintManager.setCurrentManager(new RepaintManager() {
                public void addDirtyRegion(JComponent c, int x, int y, int w, int h) {
                    paintedRed[0] |= c == tint && Color.red.equals(tint.getTintStyle());
                    super.addDirtyRegion(c, x, y, w, h);
                }
            });
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    tint.doClick();
                }
            });
            Thread.sleep(1000);
            SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
                    Window[] windows = Window.getWindows();
                    for (int ct = 0; ct < windows.length; ct++)
                        if (windows[ct] instanceof LPColorChooser && windows[ct].isShowing()) {
                            ((JColorChooser) find(windows[ct], JColorChooser.class)).setColor(Color.red);
                            ((LPColorChooser) windows[ct]).getRootPane().getDefaultButton().doClick();
                        }
                }
            });
            Thread.sleep(1000);
            assertEquals(Color.red, tint.getTintStyle());
            assertTrue("the button is painted again in the chosen tint", paintedRed[0]);
        } finally {
            RepaintManager.setCurrentManager(null);
            SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
                    dialog[0].dispose();
                }
            });
        }
    }
}
