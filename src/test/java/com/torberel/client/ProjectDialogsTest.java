/*
 * Each test runs one of the nested Callable classes inside TempHome.run with a fresh home folder,
 * and is skipped when there is no display. The static helpers search a container tree depth first
 * for a component by type, button text or action command, and wait for a showing JDialog by title.
 * They make changes to Swing components on the event thread: clicks are posted with invokeLater,
 * since a button may open a modal window, while selections, text, file choices and answers use
 * invokeAndWait. listFiles and zipEntries both map relative paths to file sizes, so a backup zip
 * can be compared with the folder it came from. MillersOrderTest uses the same helpers.
 */
package com.torberel.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.torberel.client.registration.TempHome;
import com.torberel.utils.ImageData;
import com.torberel.utils.ImageSize;
import com.torberel.utils.LabPrintLab;
import com.torberel.utils.PriceList;
import com.torberel.utils.SystemPreferences;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The project windows of the main window, in a temporary home (see TempHome) with the program
 * started.
 */
public class ProjectDialogsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Manage Projects backs a project up into a .backup zip of its folder, deletes it, and
	 * restores it from the zip as a listed project with the same files.
	 */
	@Test
	public void backupIsWrittenAndRestoredAfterDelete() throws Exception {
		// Without a display the dialogs never show, and waitForDialog only finds showing windows.
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
		TempHome.run(tmp.newFolder("home"), BackupAndRestore.class);
	}

	public static class BackupAndRestore implements Callable {
		public Object call() throws Exception {
			StartedProgram program = new StartedProgram(
					new String[] {"Manage Projects", "Back Up Project", "Restore Backup", "Are you sure?"});
			try {
				ImageProject p = ImageProject.createProject("Beach", TestLab.install(), SystemPreferences.LOCAL_HOST, true);
				ImageData iData = ProjectImages.importImage(p, "SAND.JPG", Color.red);
				// The save goes on in the background; polling isProjectSaving waits until the
				// files are written before the folder is listed.
				p.saveProject();
				while (p.isProjectSaving())
					Thread.sleep(50);
				File projectDir = p.getProjectDir();
				// This listing is the reference that both the backup zip and the restored folder
				// are compared with.
				Map files = listFiles(projectDir);
				assertTrue(files.containsKey("ImageData/" + iData.getID() + ".xml"));

				final ImageMain main = program.main;
				// ManageProjects is built later on the event thread because it opens a dialog that
				// may block the thread that opens it.
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						new ManageProjects(main);
					}
				});
				JDialog dialog = waitForDialog("Manage Projects");
				ManageProjects mp = (ManageProjects) find(dialog, ManageProjects.class, null);
				final JTable table = (JTable) find(mp, JTable.class, null);
				assertEquals("Beach", table.getValueAt(0, 0));
				// Beach is the only project, in row 0; selecting it gives Back Up Project a
				// project to act on.
				select(table, 0);

				// Back Up, choosing a file name without the extension
				File backupDir = new File(System.getProperty("user.home"), "backups");
				backupDir.mkdirs();
				click(mp, "Back Up Project");
				choose(waitForDialog("Back Up Project"), new File(backupDir, "beach"));
				// The chooser was given "beach" with no extension, so the file expected is that
				// name with SYSTEM_BACKUP_FILE_EXT added.
				File backup = new File(backupDir, "beach" + SystemPreferences.SYSTEM_BACKUP_FILE_EXT);
				// The zip is written in the background; this waits until it holds as many entries
				// as the folder has files, and only then are the key sets compared.
				waitUntilZipComplete(backup, files.size());
				assertEquals(files.keySet(), zipEntries(backup).keySet());

				// Delete, confirmed
				select(table, 0);
				click(mp, "Delete Project");
				answer(waitForDialog("Are you sure?"), "Delete Project");
				// Waits up to 100 times 100 ms for the project folder to be deleted.
				for (int i = 0; i < 100 && projectDir.exists(); i++)
					Thread.sleep(100);
				assertFalse(projectDir.exists());
				waitForRows(table, 0);

				// Restore
				click(mp, "Restore Backup");
				choose(waitForDialog("Restore Backup"), backup);
				waitForRows(table, 1);
				assertEquals("Beach", table.getValueAt(0, 0));
				// the restore ends by taking its progress bar down
				Window progress = SwingUtilities.getWindowAncestor(mp.jProgBar);
				for (int i = 0; i < 100 && progress.isDisplayable(); i++)
					Thread.sleep(100);
				// After the delete and the restore the history holds one project, so its first
				// entry is the restored one; its folder is read from there and not assumed to be
				// the old projectDir.
				File restored = ((TorbeRelHistory.Entry) TorbeRelHistory.buildHistory(false).getProjectIDEntriesMap()
						.values().iterator().next()).getProjectFile();
				Map restoredFiles = listFiles(restored);
				// Every original file must be present again; extra files in the restored folder
				// are allowed.
				assertTrue(restoredFiles.keySet().containsAll(files.keySet()));
				String key = "lowres/" + iData.getID();
				// The low-res copy of the image must have the same size as before the backup.
				assertEquals(files.get(key), restoredFiles.get(key));

				click(mp, "Close");
				// Waits up to 5 s for Manage Projects to close after Close is pressed.
				for (int i = 0; i < 50 && dialog.isShowing(); i++)
					Thread.sleep(100);
				assertFalse(dialog.isShowing());
			} finally {
				program.stop();
			}
			return null;
		}
	}

	/**
	 * New Project refuses a blank name and the name of a listed project, and a new name goes on
	 * to the lab chooser; cancelling it ends the window.
	 */
	@Test
	public void blankOrTakenProjectNameIsRefused() throws Exception {
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
		TempHome.run(tmp.newFolder("home"), RefuseNames.class);
	}

	public static class RefuseNames implements Callable {
		public Object call() throws Exception {
			StartedProgram program = new StartedProgram(new String[] {"Create A New Project", "Project Name", "Choose A Lab"});
			try {
				// Beach is created directly, so the history built next lists it as a name that is
				// already taken.
				ImageProject.createProject("Beach", TestLab.install(), SystemPreferences.LOCAL_HOST, true);
				final TorbeRelHistory history = TorbeRelHistory.buildHistory(false);
				assertTrue(history.getProjectNames().contains("Beach"));
				final ImageMain main = program.main;
				// A one-element array lets the Runnable on the event thread hand the window back
				// to this thread.
				final ImageProjectCreateProject[] create = new ImageProjectCreateProject[1];
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						create[0] = new ImageProjectCreateProject(main, history);
					}
				});
				JDialog dialog = waitForDialog("Create A New Project");
				JTextField name = (JTextField) find(dialog, JTextField.class, null);

				// Three spaces give a name that is blank but not empty, so only a trimmed check
				// refuses it.
				setText(name, "   ");
				click(dialog, "Choose Lab >");
				JDialog warning = waitForDialog("Project Name");
				assertTrue(message(warning).indexOf("enter a name") >= 0);
				// A null answer closes the warning with CLOSED_OPTION.
				answer(warning, null);

				setText(name, "Beach");
				click(dialog, "Choose Lab >");
				warning = waitForDialog("Project Name");
				assertTrue(message(warning).indexOf("already a project named Beach") >= 0);
				answer(warning, null);
				// After a refusal New Project stays open for another name.
				assertTrue(dialog.isShowing());

				setText(name, "Garden");
				click(dialog, "Choose Lab >");
				JDialog chooseLab = waitForDialog("Choose A Lab");
				// Going on to the lab chooser hides New Project.
				assertFalse(dialog.isShowing());
				click(chooseLab, "Cancel");
				// create[0] is set on the event thread, so it is polled for up to 5 s before use.
				for (int i = 0; i < 50 && create[0] == null; i++)
					Thread.sleep(100);
				assertNotNull(create[0]);
				// waitForClose returns once the window has closed; Cancel must leave no project
				// named Garden in the history.
				create[0].getCloseSynchronizer().waitForClose();
				assertFalse(TorbeRelHistory.buildHistory(false).getProjectNames().contains("Garden"));
			} finally {
				program.stop();
			}
			return null;
		}
	}

	/**
	 * Exit right after New Project's import: closing the project, as Exit does before the program
	 * ends, returns once the image records are saved, and the project opens with every image.
	 */
	@Test
	public void newProjectIsSavedOnExit() throws Exception {
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
		TempHome.run(tmp.newFolder("home"), ExitAfterNewProject.class);
	}

	public static class ExitAfterNewProject implements Callable {
		public Object call() throws Exception {
			final StartedProgram program = new StartedProgram(new String[] {"Create A New Project", "Choose A Lab", "Add Images"});
			try {
				// The lab is installed before the wizard starts, so Choose A Lab has a lab to
				// offer.
				TestLab.install();
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						new ImageProjectCreateProject(program.main, TorbeRelHistory.buildHistory(false));
					}
				});
				JDialog dialog = waitForDialog("Create A New Project");
				setText((JTextField) find(dialog, JTextField.class, null), "Shore");
				click(dialog, "Choose Lab >");
				click(waitForDialog("Choose A Lab"), "Add Images >");
				JDialog addImages = waitForDialog("Add Images");
				// Once Add Images shows, the project the wizard made is the main window's project,
				// and the images are imported into it.
				ImageProject p = program.main.getProject();
				for (int i = 0; i < 3; i++)
					ProjectImages.importImage(p, "IMG_" + i + ".JPG", Color.blue);
				// the manager hands out this very project (as to Order Management), so closing waits for its save
				assertSame(p, ImageProjectManager.getInstance().getProject(p.getProjectDir(), null, false, null, true));
				ImageProjectManager.getInstance().releaseProject(p);
				click(addImages, "Close");
				// closeProject runs on the event thread, and invokeAndWait returns only when it
				// has, so isProjectSaving must already be false.
				SwingUtilities.invokeAndWait(new Runnable() {
					public void run() {
						program.main.closeProject();
					}
				});
				assertFalse(p.isProjectSaving());
				// Loading the project again from its folder must find all three saved image
				// records.
				assertEquals(3, ImageProject.getProject(p.getProjectDir(), null, false, null, true).getAllGroup().getImageDataList().size());
			} finally {
				program.stop();
			}
			return null;
		}
	}

	/**
	 * The Open Project list shows the projects of this computer, the last used first and
	 * selected, with the folder and computer of the selection.
	 */
	@Test
	public void openListShowsLocalProjectsLastUsedFirst() throws Exception {
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
		TempHome.run(tmp.newFolder("home"), ListProjects.class);
	}

	public static class ListProjects implements Callable {
		public Object call() throws Exception {
			StartedProgram program = new StartedProgram(new String[0]);
			try {
				ImageProject older = ImageProject.createProject("Older", TestLab.install(), SystemPreferences.LOCAL_HOST, true);
				// The sleep keeps the two creations more than a second apart; the name files'
				// times are then set explicitly below.
				Thread.sleep(1100);
				ImageProject newer = ImageProject.createProject("Newer", TestLab.install(), SystemPreferences.LOCAL_HOST, true);
				File nameFiles = SystemPreferences.getProjectNameFileDirectory();
				// The name files' modification times order the list: Older a minute in the past,
				// Newer now, so Newer must come first.
				new File(nameFiles, older.getProjectDir().getName()).setLastModified(System.currentTimeMillis() - 60000);
				new File(nameFiles, newer.getProjectDir().getName()).setLastModified(System.currentTimeMillis());

				final OpenProjectPanel[] panel = new OpenProjectPanel[1];
				final ImageMain main = program.main;
				SwingUtilities.invokeAndWait(new Runnable() {
					public void run() {
						// The panel is built on the event thread and waited for, so its table can
						// be read as soon as the call returns.
						panel[0] = new OpenProjectPanel(main.getProjectImportControllers());
					}
				});
				assertTrue(panel[0].hasProjects());
				assertEquals(2, panel[0].getTable().getRowCount());
				assertEquals("Newer", panel[0].getTable().getValueAt(0, 0));
				assertEquals("Older", panel[0].getTable().getValueAt(1, 0));
				// The first row, the project used last, is selected when the panel opens, and its
				// folder and computer come from that selection.
				assertEquals(newer.getProjectDir(), panel[0].getSelectedProjectDirectory());
				assertEquals(SystemPreferences.LOCAL_HOST, panel[0].getSelectedProjectHost());

				// Selecting row 1 moves the selected folder to Older.
				select(panel[0].getTable(), 1);
				assertEquals(older.getProjectDir(), panel[0].getSelectedProjectDirectory());
			} finally {
				program.stop();
			}
			return null;
		}
	}

	/**
	 * Restoring a file that is no backup says so, instead of ending as if it had restored.
	 */
	@Test
	public void restoringANonBackupFileIsReported() throws Exception {
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
		TempHome.run(tmp.newFolder("home"), RestoreNonBackup.class);
	}

	public static class RestoreNonBackup implements Callable {
		public Object call() throws Exception {
			StartedProgram program = new StartedProgram(new String[] {"Manage Projects", "Restore Backup", "Error Restoring Backup"});
			try {
				File notBackup = new File(System.getProperty("user.home"), "notes" + SystemPreferences.SYSTEM_BACKUP_FILE_EXT);
				// A text file that carries the backup extension but is not a zip.
				Files.write(notBackup.toPath(), "shopping list".getBytes("UTF-8"));
				final ImageMain main = program.main;
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						new ManageProjects(main);
					}
				});
				ManageProjects mp = (ManageProjects) find(waitForDialog("Manage Projects"), ManageProjects.class, null);
				click(mp, "Restore Backup");
				choose(waitForDialog("Restore Backup"), notBackup);
				// The test passes once the error window shows; closing it ends the test.
				answer(waitForDialog("Error Restoring Backup"), null);
			} finally {
				program.stop();
			}
			return null;
		}
	}

	/**
	 * The Locate Image window of an image known by its thumbnail alone (as a project opens)
	 * shows, naming the missing file.
	 */
	@Test
	public void locateImageShowsForAThumbnailOnlyImage() throws Exception {
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
		TempHome.run(tmp.newFolder("home"), LocateThumbnailOnly.class);
	}

	public static class LocateThumbnailOnly implements Callable {
		public Object call() throws Exception {
			StartedProgram program = new StartedProgram(new String[] {"Locate Image"});
			try {
				// This file is never created, so the window has to report it as missing.
				File moved = new File(System.getProperty("user.home"), "moved" + File.separator + "SAND.JPG");
				// LocateImage is a Runnable handed to invokeLater, with a blank 40x30 image as the
				// only picture of the file.
				SwingUtilities.invokeLater(new LocateImage(program.main, moved, new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), null));
				JDialog dialog = waitForDialog("Locate Image");
				// The name is looked for in the text of every label in the dialog, since labels
				// collects them all.
				assertTrue(labels(dialog).indexOf("SAND.JPG") >= 0);
				click(dialog, "Cancel");
				for (int i = 0; i < 50 && dialog.isShowing(); i++)
					Thread.sleep(100);
				assertFalse(dialog.isShowing());
			} finally {
				program.stop();
			}
			return null;
		}
	}

	/**
	 * Closing the question whether to delete a price list keeps the list.
	 */
	@Test
	public void closingTheDeletePriceListQuestionKeepsTheList() throws Exception {
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
		TempHome.run(tmp.newFolder("home"), KeepPriceList.class);
	}

	public static class KeepPriceList implements Callable {
		public Object call() throws Exception {
			final StartedProgram program = new StartedProgram(new String[] {"Setup Pricing", "Delete List?"});
			try {
				LabPrintLab lab = TestLab.install();
				ImageProject p = ImageProject.createProject("Beach", lab, SystemPreferences.LOCAL_HOST, true);
				program.open(p);
				// The Weddings list makes sure there is a list to try to delete; the table is then
				// expected to hold at least two rows.
				PriceList.createPriceList(lab.getAvailableSizeList(), lab, p, "Weddings");
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						new SetupPricing(program.main, true);
					}
				});
				JDialog dialog = waitForDialog("Setup Pricing");
				JTable table = (JTable) find(dialog, JTable.class, null);
				int rows = table.getRowCount();
				assertTrue(rows >= 2);
				select(table, 0);
				// The remove button is found by its action command, not by its text.
				final AbstractButton remove = (AbstractButton) findCommand(dialog, "removepricelist");
				// doClick is posted later because it opens the modal Delete List? question.
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						remove.doClick();
					}
				});
				// Closing the question, which null turns into CLOSED_OPTION, is the path under
				// test.
				answer(waitForDialog("Delete List?"), null);
				// An empty task run with invokeAndWait lets the event thread finish handling the
				// answer before the rows are counted.
				SwingUtilities.invokeAndWait(new Runnable() {
					public void run() {
					}
				});
				assertEquals(rows, table.getRowCount());
				// Reloading from disk gives the same count, so the list was not deleted on disk
				// either.
				assertEquals(rows, PriceList.reloadPriceLists(lab).size());
				dialog.dispose();
			} finally {
				program.stop();
			}
			return null;
		}
	}

	/**
	 * A lab print without a minimum resolution goes into a new price list, which is saved and
	 * reloaded with it.
	 */
	@Test
	public void aPrintWithoutAMinimumResolutionIsSavedInANewPriceList() throws Exception {
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
		TempHome.run(tmp.newFolder("home"), PriceListWithoutMinimum.class);
	}

	public static class PriceListWithoutMinimum implements Callable {
		public Object call() throws Exception {
			StartedProgram program = new StartedProgram(new String[0]);
			try {
				LabPrintLab lab = TestLab.install();
				// as a lab print without a min-resolution element loads
				((ImageSize) lab.getAvailableSizeList().get(0)).setMinRes(null);
				ImageProject p = ImageProject.createProject("Beach", lab, SystemPreferences.LOCAL_HOST, true);
				program.open(p);
				PriceList list = PriceList.createPriceList(lab.getAvailableSizeList(), lab, p, "Weddings");
				PriceList reread = (PriceList) PriceList.reloadPriceLists(lab).get(list.getID());
				// Every size, the one without a minimum included, must come back from the saved
				// list.
				assertEquals(lab.getAvailableSizeList().size(), reread.getAllSizes().size());
			} finally {
				program.stop();
			}
			return null;
		}
	}

	/**
	 * A price list made for a lab other than the open project's is saved for that lab, so
	 * reloading that lab's lists finds it.
	 */
	@Test
	public void priceListOfAnotherLabReloadsForThatLab() throws Exception {
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
		TempHome.run(tmp.newFolder("home"), OtherLabPriceList.class);
	}

	public static class OtherLabPriceList implements Callable {
		public Object call() throws Exception {
			StartedProgram program = new StartedProgram(new String[0]);
			try {
				ImageProject p = ImageProject.createProject("Beach", TestLab.install(), SystemPreferences.LOCAL_HOST, true);
				program.open(p);
				// A minimal lab document holding only a name element and an ID element.
				Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
				Element root = (Element) doc.appendChild(doc.createElement("lab"));
				root.appendChild(doc.createElement(LabPrintLab.LABNAME)).appendChild(doc.createTextNode("Other Lab"));
				root.appendChild(doc.createElement(LabPrintLab.LAB_ID)).appendChild(doc.createTextNode("9902"));
				LabPrintLab other = new LabPrintLab(doc);
				PriceList.createPriceList(other.getAvailableSizeList(), other, p, "Portraits");
				// Reloading the other lab's lists finds exactly the one list created for it.
				assertEquals(1, PriceList.reloadPriceLists(other).size());
			} finally {
				program.stop();
			}
			return null;
		}
	}

	/**
	 * Depth first, in component order, returns the first AbstractButton whose action command
	 * equals command, or null when there is none.
	 */
	static Component findCommand(Container c, String command) {
		Component[] cs = c.getComponents();
		for (int i = 0; i < cs.length; i++) {
			if (cs[i] instanceof AbstractButton && command.equals(((AbstractButton) cs[i]).getActionCommand()))
				return cs[i];
			if (cs[i] instanceof Container) {
				Component found = findCommand((Container) cs[i], command);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	/**
	 * Depth first, appends each JLabel's text followed by a newline; a label with null text adds
	 * the word "null".
	 */
	static String labels(Container c) {
		StringBuffer text = new StringBuffer();
		Component[] cs = c.getComponents();
		for (int i = 0; i < cs.length; i++) {
			if (cs[i] instanceof JLabel)
				text.append(((JLabel) cs[i]).getText()).append('\n');
			if (cs[i] instanceof Container)
				text.append(labels((Container) cs[i]));
		}
		return text.toString();
	}

	/**
	 * Polls up to 150 times at 100 ms, about 15 s, for a showing JDialog whose title equals the
	 * one given exactly, then fails with an AssertionError that names the title.
	 */
	static JDialog waitForDialog(String title) throws Exception {
		for (int i = 0; i < 150; i++) {
			Window[] windows = Window.getWindows();
			for (int w = 0; w < windows.length; w++) {
				if (windows[w] instanceof JDialog && windows[w].isShowing() && title.equals(((JDialog) windows[w]).getTitle()))
					return (JDialog) windows[w];
			}
			Thread.sleep(100);
		}
		throw new AssertionError("no window " + title);
	}

	/**
	 * Depth first, returns the first component of the given type, or null. A non-null text is
	 * compared with AbstractButton.getText, so text may be passed only when type is a button type.
	 */
	static Component find(Container c, Class type, String text) {
		Component[] cs = c.getComponents();
		for (int i = 0; i < cs.length; i++) {
			if (type.isInstance(cs[i]) && (text == null || text.equals(((AbstractButton) cs[i]).getText())))
				return cs[i];
			if (cs[i] instanceof Container) {
				Component found = find((Container) cs[i], type, text);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	/**
	 * Presses the button later on the event thread, since it may open a modal window.
	 */
	static void click(Container c, String text) {
		// Takes the first button in depth-first order whose text equals text, and fails with the
		// text when there is none.
		final AbstractButton b = (AbstractButton) find(c, AbstractButton.class, text);
		assertNotNull("no button " + text, b);
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				b.doClick();
			}
		});
	}

	/**
	 * Sets a one-row selection on the event thread and waits for it.
	 */
	static void select(final JTable table, final int row) throws Exception {
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				table.getSelectionModel().setSelectionInterval(row, row);
			}
		});
	}

	/**
	 * Sets the text on the event thread and waits, so a button pressed next sees the new value.
	 */
	static void setText(final JTextField field, final String text) throws Exception {
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				field.setText(text);
			}
		});
	}

	/**
	 * Sets the file and approves it, as a user choosing the file and pressing the approve button
	 * would, which ends the chooser's dialog.
	 */
	static void choose(JDialog chooserDialog, final File file) throws Exception {
		final JFileChooser chooser = (JFileChooser) find(chooserDialog, JFileChooser.class, null);
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				chooser.setSelectedFile(file);
				chooser.approveSelection();
			}
		});
	}

	/**
	 * String.valueOf gives text even when the message is not a String.
	 */
	static String message(JDialog optionDialog) {
		return String.valueOf(((JOptionPane) find(optionDialog, JOptionPane.class, null)).getMessage());
	}

	/**
	 * Answers a message window with the option of that text, or just closes it.
	 */
	static void answer(JDialog optionDialog, final Object value) throws Exception {
		final JOptionPane pane = (JOptionPane) find(optionDialog, JOptionPane.class, null);
		// the pane resets its value when the window's shown event is handled; that event is posted
		// under the tree lock together with the showing, so the answer goes after it
		synchronized (optionDialog.getTreeLock()) {
		}
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				// A null value becomes CLOSED_OPTION, the value the option pane reports when its
				// window is closed.
				pane.setValue(value == null ? Integer.valueOf(JOptionPane.CLOSED_OPTION) : value);
			}
		});
	}

	/**
	 * Waits up to 10 s for the row count, then asserts it.
	 */
	static void waitForRows(JTable table, int rows) throws Exception {
		for (int i = 0; i < 100 && table.getRowCount() != rows; i++)
			Thread.sleep(100);
		assertEquals(rows, table.getRowCount());
	}

	/**
	 * Tries up to 100 times at 100 ms. A zip still being written may fail to open, and that
	 * failure counts as not done yet.
	 */
	static void waitUntilZipComplete(File zip, int entries) throws Exception {
		for (int i = 0; i < 100; i++) {
			try {
				if (zip.exists() && zipEntries(zip).size() >= entries)
					return;
			} catch (Exception notYet) {
			}
			Thread.sleep(100);
		}
		throw new AssertionError("backup not written: " + zip);
	}

	/**
	 * Relative path to size of each file under the folder.
	 */
	static Map listFiles(File dir) {
		Map map = new HashMap();
		listFiles(dir, "", map);
		return map;
	}

	/**
	 * The prefix grows by one folder name and "/" per level, giving keys such as
	 * "ImageData/<id>.xml"; dir must be an existing folder, since listFiles returns null for
	 * anything else.
	 */
	private static void listFiles(File dir, String prefix, Map map) {
		File[] fs = dir.listFiles();
		for (int i = 0; i < fs.length; i++) {
			if (fs[i].isDirectory())
				listFiles(fs[i], prefix + fs[i].getName() + "/", map);
			else
				map.put(prefix + fs[i].getName(), Long.valueOf(fs[i].length()));
		}
	}

	static Map zipEntries(File zip) throws Exception {
		Map map = new HashMap();
		ZipFile zf = new ZipFile(zip);
		try {
			Enumeration e = zf.entries();
			while (e.hasMoreElements()) {
				ZipEntry entry = (ZipEntry) e.nextElement();
				// Backslashes become forward slashes, so entry names written with either separator
				// match the keys that listFiles makes.
				map.put(entry.getName().replace('\\', '/'), Long.valueOf(entry.getSize()));
			}
		} finally {
			zf.close();
		}
		return map;
	}
}
