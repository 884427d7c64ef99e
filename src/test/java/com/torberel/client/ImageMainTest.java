/*
 * Starts the program once for the whole class and runs every test against that shared main window.
 * Tests that open a project close it again, since later tests read the window's state. Work on the
 * window runs on the event thread through invokeAndWait, and results come back through one-element
 * arrays. The tests cover the start sequence, tabs and menus, folder locking on open and close,
 * groups after reopening, dismissed delete questions, re-saving a project file that lacks its id,
 * and dialogs that follow minimize and restore.
 */
package com.torberel.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.torberel.client.group.TrashGroup;
import com.torberel.client.registration.Registration;
import com.torberel.core.file.FileLockManager;
import com.torberel.ui.DisposableJDialog;
import com.torberel.utils.ImageData;
import com.torberel.utils.SystemPreferences;

import java.awt.Color;
import java.awt.event.WindowEvent;
import java.io.File;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Starts the program's main window once under a display (Xvfb in CI). The start opens modal
 * dialogs (the account wizard when there is no photographer ID, then the welcome screen); a timer
 * closes every modal dialog as it shows and records its title.
 */
public class ImageMainTest {

    private static StartedProgram program = null;
    private static ImageMain main = null;

    @BeforeClass
    public static void startProgram() {
        // main is cached here because every test and menuItem read it.
        program = new StartedProgram(new String[0]);
        main = program.main;
    }

    @AfterClass
    public static void closeWindow() throws Exception {
        // program stays null if the start threw, and then there is nothing to stop.
        if (program != null) {
            program.stop();
        }
    }

    @Test
    public void startShowsTheAccountWizardThenTheWelcomeScreenThenTheMainWindow() {
        assertSame(main, ImageMain.mainImageMain);
        assertTrue(main.isShowing());

        // closed lists dialog titles in the order they were closed, so comparing indexes compares
        // order.
        int welcome = program.closed.indexOf("Welcome To " + ImageMain.PROGRAM_NAME);
        assertTrue("welcome screen not shown: " + program.closed, welcome >= 0);
        int wizard = program.closed.indexOf("Photographer Registration");
        // The wizard is expected only when no photographer ID is stored, and then before the
        // welcome screen; with an ID stored it must not appear at all.
        if ("".equals(Registration.getPhotographerID())) {
            assertTrue("account wizard not shown: " + program.closed, wizard >= 0 && wizard < welcome);
        } else {
            assertEquals(-1, wizard);
        }

        JTabbedPane tabs = main.getTabbedPane();
        List titles = new ArrayList();
        for (int i = 0; i < tabs.getTabCount(); i++) {
            titles.add(tabs.getTitleAt(i));
        }
        // containsAll checks only that each title is present, not order or count; on failure the
        // message prints the actual titles.
        assertTrue(titles.toString(), titles.containsAll(Arrays.asList(new String[] { "Light Table", "Edit Image", "Invoicing", "Storefronts", "Template Designer" })));
        // titles has the same indexes as the tabbed pane, so a title's index finds its tab.
        assertSame(main.getLightTablePanel(), tabs.getComponentAt(titles.indexOf("Light Table")));
        assertSame(main.getImageEditor(), tabs.getComponentAt(titles.indexOf("Edit Image")));
        assertSame(main.getInvoiceMain(), tabs.getComponentAt(titles.indexOf("Invoicing")));
        assertSame(main.getFullScreenDesignerTab(), tabs.getComponentAt(titles.indexOf("Template Designer")));

        // menuItem returns null when no menu or item matches, so assertNotNull checks that the
        // item exists.
        assertNotNull(menuItem("Project", "Add Images..."));
        assertNotNull(menuItem("Order", "Projection Sales"));
        assertNotNull(menuItem("Setup", "Preferences"));
        assertNotNull(menuItem("View", "Image Aligner"));
        assertNotNull(menuItem("Help", "Check for Updates"));
        // the studio edition, the default start: no stand-alone designer's Save As PSD
        assertNull(menuItem("File", "Save As PSD"));

        // No project is open after the welcome screen was closed.
        assertNull(main.getProject());
        // With no project, Close Project is disabled and Open Project enabled.
        assertFalse(menuItem("Project", "Close Project").isEnabled());
        assertTrue(menuItem("Project", "Open Project...").isEnabled());
        assertSame(main.getLightTablePanel(), tabs.getSelectedComponent());
        // Every tab after the first must be disabled without a project; the first is not checked
        // here.
        for (int i = 1; i < tabs.getTabCount(); i++) {
            assertFalse(titles.get(i) + " enabled without a project", tabs.isEnabledAt(i));
        }
    }

    @Test
    public void openProjectLocksItsFolderAndCloseProjectReleasesIt() throws Exception {
        // The time in the name gives each run a project of its own.
        final ImageProject p = ImageProject.createProject("ImageMainTest " + System.currentTimeMillis(), TestLab.install(), SystemPreferences.LOCAL_HOST, false);
        // Only the lock file's path is needed, so finally can delete it even when an assert fails.
        File lockFile = new FileLockManager(new ProjectLockInfo(), p.getProjectDir()).getLockFile();
        try {
            final String[] result = new String[1];
            SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
                    // openProject returns null on success, and the holder's host name when the
                    // folder is held elsewhere.
                    result[0] = main.openProject(p);
                    // The projection window refreshes the editor's order thumbnails even before
                    // an image was edited.
                    main.getImageEditor().getImageOrderThumbView().updateAllCrops();
                }
            });
            assertNull(result[0]);
            assertSame(p, main.getProject());
            assertTrue(main.getTitle().indexOf(p.getProjectName()) >= 0);
            assertTrue(menuItem("Project", "Close Project").isEnabled());
            assertTrue(main.getTabbedPane().isEnabledAt(1));

            // The folder is now held by this computer.
            Map holder = new FileLockManager(new ProjectLockInfo(), p.getProjectDir()).lock();
            assertNotNull(holder);
            assertEquals(InetAddress.getLocalHost().getHostName(), holder.get(ProjectLockInfo.HOST_NAME));

            final boolean[] closed = new boolean[1];
            SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
                    closed[0] = main.closeProject();
                }
            });
            // closeProject returns true once it closed, and the lock file is gone, which shows the
            // folder was released.
            assertTrue(closed[0]);
            assertNull(main.getProject());
            assertFalse(lockFile.exists());
            assertFalse(menuItem("Project", "Close Project").isEnabled());
            assertFalse(main.getTabbedPane().isEnabledAt(1));
        } finally {
            // After a pass the file is already gone; after a failure this clears the lock for
            // later tests.
            lockFile.delete();
        }
    }

    @Test
    public void openProjectHeldElsewhereReturnsTheHolderAndOpensNothing() throws Exception {
        final ImageProject p = ImageProject.createProject("ImageMainTest " + System.currentTimeMillis(), TestLab.install(), SystemPreferences.LOCAL_HOST, false);
        // A separate lock manager takes the folder first; lock() returning null means it got it.
        FileLockManager other = new FileLockManager(new ProjectLockInfo(), p.getProjectDir());
        try {
            assertNull(other.lock());
            final String[] result = new String[1];
            SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
                    result[0] = main.openProject(p);
                }
            });
            // The holder runs on this host, so the name returned is the local host name, and
            // nothing is opened.
            assertEquals(InetAddress.getLocalHost().getHostName(), result[0]);
            assertNull(main.getProject());
            // The other holder keeps its lock.
            assertTrue(other.getLockFile().exists());
            assertFalse(menuItem("Project", "Close Project").isEnabled());
        } finally {
            // Releases the folder even when an assert fails.
            other.unlock();
        }
    }

    @Test
    public void aGroupMadeAfterCloseProjectAndReopeningShowsInImageGroups() throws Exception {
        ImageProject p = ImageProject.createProject("ImageMainTest " + System.currentTimeMillis(), TestLab.install(), SystemPreferences.LOCAL_HOST, false);
        // Saving writes the project file, so the folder can be read back as a new project object.
        p.saveProject();
        program.open(p);
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                main.closeProject();
            }
        });
        final ImageProject reopened = ImageProjectManager.getInstance().getProject(p.getProjectDir(), null, false, main, false);
        program.open(reopened);
        try {
            SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
                    // The group is added to the reopened object, and assertSame needs that very
                    // object at index 1 of the light table's group combo box.
                    reopened.addGroup("Ceremony");
                }
            });
            assertSame(reopened.getGroupObjectByName("Ceremony"), main.getLightTablePanel().getGroupComboBox().getItemAt(1));
        } finally {
            SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
                    main.closeProject();
                }
            });
        }
    }

    /**
     * Empty Trash and Delete Images in the trash, each with its question closed unanswered: the
     * image stays in the trash and in the project.
     */
    @Test
    public void closingTheDeleteQuestionsKeepsTheTrashedImage() throws Exception {
        final ImageProject p = ImageProject.createProject("ImageMainTest " + System.currentTimeMillis(), TestLab.install(), SystemPreferences.LOCAL_HOST, false);
        program.open(p);
        try {
            final ImageData red = ProjectImages.importImage(p, "IMG_0001.JPG", Color.red);
            final TrashGroup trash = (TrashGroup) p.getTrash();
            // Puts the image in the trash without album or order checks, so both questions below
            // have something to delete.
            trash.addImageNoAlbumOrOrderChecks(red);
            // subList from this count keeps only the dialogs the two calls raised.
            final int closedBefore = program.closed.size();
            SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
                    trash.emptyTrash();
                    trash.deleteImages(new ImageData[] { red });
                }
            });
            // Both questions are shown in this order and closed unanswered; the image stays in the
            // trash and in the project under its ID.
            assertEquals(Arrays.asList("Empty Trash?", "Delete images?"), program.closed.subList(closedBefore, program.closed.size()));
            assertTrue(trash.contains(red));
            assertSame(red, p.getImageData(red.getID()));
        } finally {
            SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
                    main.closeProject();
                }
            });
        }
    }

    @Test
    public void aProjectFileWithoutAProjectIdIsSavedAgain() throws Exception {
        ImageProject p = ImageProject.createProject("ImageMainTest " + System.currentTimeMillis(), TestLab.install(), SystemPreferences.LOCAL_HOST, false);
        p.saveProject();
        // Waits on the project until the first save ends; the flag is checked again after each
        // wake-up.
        synchronized (p) { while (p.isProjectSaving()) p.wait(); }
        File xml = SystemPreferences.getProjectFile(p.getProjectDir());
        String text = new String(java.nio.file.Files.readAllBytes(xml.toPath()), "UTF-8");
        assertTrue(text, text.indexOf("<project-id>") >= 0);
        // Removes the project-id element with its text, leaving a file without an id.
        java.nio.file.Files.write(xml.toPath(), text.replaceAll("<project-id>[^<]*</project-id>", "").getBytes("UTF-8"));
        final ImageProject loaded = ImageProject.getProject(p.getProjectDir(), null, false, main, true);
        // Saved on a thread of its own: without the project id a save used to wait for itself.
        new Thread() { public void run() { loaded.saveProject(); } }.start();
        // Gives the thread time to start saving; without it the loop below could find the flag
        // still false and end at once.
        Thread.sleep(500);
        // Up to 100 polls of 100 ms, about ten seconds, before the save counts as stuck.
        for (int i = 0; i < 100 && loaded.isProjectSaving(); i++)
            Thread.sleep(100);
        assertFalse("the save never ends", loaded.isProjectSaving());
        // The rewritten file holds the id the loaded project has.
        assertTrue(new String(java.nio.file.Files.readAllBytes(xml.toPath()), "UTF-8").indexOf("<project-id>" + loaded.getProjectID() + "</project-id>") >= 0);
    }

    @Test
    public void minimizingHidesTheListeningDialogsAndRestoringShowsThem() throws Exception {
        // Both dialogs are non-modal, so the timer that closes modal dialogs leaves them open.
        final DisposableJDialog dlg = new DisposableJDialog(main, main, "Listening", false);
        final JDialog parked = new JDialog(main, "Import progress", false);
        try {
            SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
                    main.addMinimizedListener(dlg);
                    dlg.setVisible(true);
                    parked.setVisible(true);
                    // After restore, the dialog in waitToHide is no longer displayable and the
                    // field is null again.
                    main.waitToHide = parked;
                    // Events are dispatched directly, so no real minimize is needed.
                    main.dispatchEvent(new WindowEvent(main, WindowEvent.WINDOW_ICONIFIED));
                }
            });
            assertFalse(dlg.isVisible());

            SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
                    main.dispatchEvent(new WindowEvent(main, WindowEvent.WINDOW_DEICONIFIED));
                }
            });
            assertTrue(dlg.isVisible());
            assertFalse(parked.isDisplayable());
            assertNull(main.waitToHide);

            SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
                    main.removeMinimizedListener(dlg);
                    // With dlg removed as a listener, minimizing no longer hides it, so it stays
                    // visible.
                    main.dispatchEvent(new WindowEvent(main, WindowEvent.WINDOW_ICONIFIED));
                    main.dispatchEvent(new WindowEvent(main, WindowEvent.WINDOW_DEICONIFIED));
                }
            });
            assertTrue(dlg.isVisible());
        } finally {
            // Both dialogs are disposed even when an assert fails.
            dlg.dispose();
            parked.dispose();
        }
    }

    /**
     * Searches only the top-level items of each menu and returns the first match or null; a null
     * menu or item is skipped.
     */
    private static JMenuItem menuItem(String menuText, String itemText) {
        JMenuBar bar = main.getJMenuBar();
        for (int m = 0; m < bar.getMenuCount(); m++) {
            JMenu menu = bar.getMenu(m);
            if (menu != null && menuText.equals(menu.getText())) {
                for (int i = 0; i < menu.getItemCount(); i++) {
                    JMenuItem item = menu.getItem(i);
                    if (item != null && itemText.equals(item.getText())) {
                        return item;
                    }
                }
            }
        }
        return null;
    }
}
