/*
 * Lists the projects of this computer in a modal dialog and deletes, backs up and restores them.
 * The constructor builds the table and buttons, fills the rows from the project history and only
 * then shows the dialog. Button clicks return through actionPerformed, which routes by action
 * command. Delete and restore hand their work to worker threads that get this panel, and backup
 * zips on a SwingWorker. The entries list and the table rows keep one order, so a selected row
 * index picks its history entry.
 */
package com.torberel.client;

import com.torberel.utils.FileUtils;
import com.torberel.utils.ProgressBarDialog;
import com.torberel.utils.SwingUtils;
import com.torberel.utils.SystemPreferences;
import com.torberel.utils.XmlUtils;

import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.filechooser.FileFilter;
import javax.swing.table.DefaultTableModel;

import org.w3c.dom.Document;

import layout.TableLayout;

/**
 * The Manage Projects window: lists the projects of this computer, and deletes, backs up (a zip
 * named &lt;project&gt;.backup) and restores them.
 */
public class ManageProjects extends JPanel implements ActionListener {

	ImageMain imageMain1 = null;

	JDialog jDialog = null;

	/** Names of the listed projects; a restored project may not take one of them */
	ArrayList projectNames = new ArrayList();

	/** The backup file chosen last */
	File fileLastAccessed = null;

	/**
	 * Replaced by each showProgBar call; removeProgBar disposes only the most recent one.
	 */
	ProgressBarDialog jProgBar = null;

	/** History entries in the order of the table rows */
	private List entries = new ArrayList();

	private JTable table = null;

	private DefaultTableModel tableModel = null;

	public ManageProjects(ImageMain imageMain) {
		imageMain1 = imageMain;
		jDialog = new JDialog(imageMain1, "Manage Projects", true);
		// The close button does nothing by itself, so closing is left to the window listener given
		// this panel.
		jDialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		jDialog.addWindowListener(new ProjectsWindowListener(this));
		buildDisplay();
		// Runs before the dialog is shown; on the event thread the rows are filled at once.
		reloadProjectList();
		jDialog.getContentPane().add(this);
		jDialog.setSize(470, 420);
		jDialog.setLocation(SwingUtils.getLocationRelativeTo(jDialog, imageMain1));
		// The dialog is modal, so this call blocks the caller until the dialog is disposed.
		jDialog.setVisible(true);
	}

	private void buildDisplay() {
		// Columns are a margin, the table, a gap, 140 px of buttons and a margin. Rows are 28 px
		// button slots with 5 px gaps, filler space, and the Close row. The table spans rows 1 to
		// 9.
		double[][] size = {{10, TableLayout.FILL, 10, 140, 10},
				{10, 28, 5, 28, 5, 28, 5, 28, TableLayout.FILL, 28, 10}};
		setLayout(new TableLayout(size));

		// Cells are read-only, so a double-click selects a row instead of editing it.
		tableModel = new DefaultTableModel(new Object[] {"Project", "Created"}, 0) {
			public boolean isCellEditable(int row, int col) {
				return false;
			}
		};
		table = new JTable(tableModel);
		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		table.getColumnModel().getColumn(1).setMaxWidth(90);
		add(new JScrollPane(table), "1,1,1,9");

		add(createButton("Delete Project", "delete", "Delete the selected project"), "3,1");
		add(createButton("Back Up Project", "backup", "Save the selected project to a backup file"), "3,3");
		add(createButton("Restore Backup", "restore", "Add a project from a backup file"), "3,5");
		add(new JLabel("<html><font size=-1>Backups end in " + SystemPreferences.SYSTEM_BACKUP_FILE_EXT), "3,7");
		add(createButton("Close", "close", null), "3,9");
	}

	private JButton createButton(String text, String cmd, String tip) {
		JButton jbtn = new JButton(text);
		jbtn.setActionCommand(cmd);
		jbtn.addActionListener(this);
		if (tip != null) {
			jbtn.setToolTipText(tip);
		}
		return jbtn;
	}

	/**
	 * Reads the projects of this computer again and lists them, newest first.
	 */
	public void reloadProjectList() {
		TorbeRelHistory history = TorbeRelHistory.buildHistory(false);
		// A null history yields an empty list and no taken names rather than failing.
		final ArrayList newEntries = (history == null) ? new ArrayList() : history.getEntriesNewestFirst();
		projectNames = (history == null) ? new ArrayList() : new ArrayList(history.getProjectNames());
		// The table model is touched only on the event thread, and entries is swapped in the same
		// step so row indexes keep matching entries.
		Runnable fill = new Runnable() {
			public void run() {
				entries = newEntries;
				tableModel.setRowCount(0);
				Iterator itr = newEntries.iterator();
				while (itr.hasNext()) {
					TorbeRelHistory.Entry e = (TorbeRelHistory.Entry) itr.next();
					tableModel.addRow(new Object[] {e.getName(), e.getFormattedDate()});
				}
			}
		};
		if (SwingUtilities.isEventDispatchThread()) {
			fill.run();
		} else {
			SwingUtilities.invokeLater(fill);
		}
	}

	private TorbeRelHistory.Entry getSelectedEntry() {
		int row = table.getSelectedRow();
		// Covers both no selection (-1) and a row that has no entry.
		if (row < 0 || row >= entries.size()) {
			JOptionPane.showMessageDialog(jDialog, "Please select a project from the list.", "No Project Selected",
					JOptionPane.INFORMATION_MESSAGE);
			return null;
		}
		return (TorbeRelHistory.Entry) entries.get(row);
	}

	/**
	 * True when the project's preferences hold online album reviews (web albums).
	 */
	boolean projectHasWebAlbums(String strName, File projectDir) {
		ImageProject open = imageMain1.getProject();
		// The open project answers from its loaded preferences instead of the file on disk.
		if (open != null && open.getProjectDir().equals(projectDir)) {
			return open.getProjectPreferences().getAlbumReviews().size() > 0;
		}
		File prefs = new File(projectDir, "ProjectPreferences.xml");
		if (!prefs.exists()) {
			return false;
		}
		try {
			Document doc = XmlUtils.getDocument(prefs);
			// A single album-review element anywhere in the file is enough.
			return doc != null && doc.getElementsByTagName("album-review").getLength() > 0;
		} catch (Exception e) {
			// Read errors count as having no web albums.
			System.err.println(" COULD NOT READ THE PREFERENCES OF PROJECT " + strName + " " + e);
			return false;
		}
	}

	/**
	 * Shows a new progress bar over the window.
	 */
	void showProgBar() {
		// The bar starts with a maximum of 100; writeBackup raises it to the file count.
		jProgBar = new ProgressBarDialog(jDialog, 100, jDialog.getBounds());
		jProgBar.setTitle("Please wait");
		jProgBar.setVisible(true);
	}

	void removeProgBar() {
		if (jProgBar != null) {
			jProgBar.dispose();
		}
	}

	public void close() {
		jDialog.dispose();
	}

	private void deleteProject() {
		TorbeRelHistory.Entry entry = getSelectedEntry();
		if (entry != null) {
			new DeleteProjectWorker(this, entry).start();
		}
	}

	private void backupProject() {
		final TorbeRelHistory.Entry entry = getSelectedEntry();
		if (entry == null) {
			return;
		}
		// Starts in the folder of the last chosen backup; null gives the chooser's default folder.
		JFileChooser chooser = new JFileChooser(fileLastAccessed == null ? null : fileLastAccessed.getParentFile());
		chooser.setDialogTitle("Back Up Project");
		chooser.setFileFilter(new BackupFileFilter());
		// Suggests the project name with special characters turned into '_', plus the backup
		// extension.
		chooser.setSelectedFile(new File(chooser.getCurrentDirectory(),
				FileUtils.replaceSpecialCharacters(entry.getName(), '_') + SystemPreferences.SYSTEM_BACKUP_FILE_EXT));
		if (chooser.showSaveDialog(jDialog) != JFileChooser.APPROVE_OPTION || chooser.getSelectedFile() == null) {
			return;
		}
		// The extension is added first, so the existence check and the overwrite prompt see the
		// final name.
		final File backupFile = getBackupFile(chooser.getSelectedFile());
		if (backupFile.exists()) {
			int n = JOptionPane.showConfirmDialog(jDialog, "<html>" + backupFile.getName() + " already exists.<p>Replace it?",
					"Replace Backup?", JOptionPane.YES_NO_OPTION);
			if (n != JOptionPane.YES_OPTION) {
				return;
			}
		}
		// Only remembered once the user has confirmed the target.
		fileLastAccessed = backupFile;
		new SwingUtils.SwingWorker() {
			public Object construct() {
				setCursor(new Cursor(Cursor.WAIT_CURSOR));
				try {
					writeBackup(entry.getProjectFile(), backupFile);
					SwingUtils.showMessageLater(jDialog, "<html>The project " + entry.getName() + " was saved to<p>"
							+ backupFile.getAbsolutePath(), "Backup Complete", JOptionPane.INFORMATION_MESSAGE);
				} catch (Exception e) {
					e.printStackTrace();
					// Removes a partly written backup so no broken file is left behind.
					backupFile.delete();
					SwingUtils.showMessageLater(jDialog, "<html>The project could not be backed up because of<p>the following error:<p><p>"
							+ e, "Backup Failed", JOptionPane.ERROR_MESSAGE);
				} finally {
					// Runs on success and failure alike, so the bar and wait cursor never stay up.
					removeProgBar();
					setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
				}
				return null;
			}
		}.start();
	}

	/**
	 * Zips the project directory into the backup file, after the open project, if it is this one,
	 * has finished saving.
	 */
	void writeBackup(File projectDir, File backupFile) throws Exception {
		ImageProject open = imageMain1.getProject();
		// For the open project, a save is started and polled every 50 ms until it ends, so the zip
		// reads finished files. This runs on the worker thread, so the wait does not freeze the
		// window.
		if (open != null && open.getProjectDir().equals(projectDir)) {
			open.saveProject();
			while (open.isProjectSaving()) {
				Thread.sleep(50);
			}
		}
		showProgBar();
		// The bar counts files in the whole directory tree.
		jProgBar.setMaximum(FileUtils.getSubDirectoryFiles(projectDir).length);
		jProgBar.setValue(0);
		jProgBar.setStringPainted(true);
		jProgBar.setString("Backing Up Project");
		FileUtils.zipDirectory(projectDir, backupFile, jProgBar);
	}

	/**
	 * The file chosen, with the backup extension added when missing.
	 */
	static File getBackupFile(File chosen) {
		// The name is lower-cased before the test, so any case of the extension is kept as typed.
		// A name without it, such as "wedding", gets the extension added in the same folder.
		if (chosen.getName().toLowerCase().endsWith(SystemPreferences.SYSTEM_BACKUP_FILE_EXT)) {
			return chosen;
		}
		return new File(chosen.getParentFile(), chosen.getName() + SystemPreferences.SYSTEM_BACKUP_FILE_EXT);
	}

	private void restoreBackup() {
		JFileChooser chooser = new JFileChooser(fileLastAccessed == null ? null : fileLastAccessed.getParentFile());
		chooser.setDialogTitle("Restore Backup");
		chooser.setFileFilter(new BackupFileFilter());
		if (chooser.showOpenDialog(jDialog) != JFileChooser.APPROVE_OPTION || chooser.getSelectedFile() == null) {
			return;
		}
		fileLastAccessed = chooser.getSelectedFile();
		File projectsDir = SystemPreferences.getProjectDirectory();
		// The new directory name is fixed here, before the worker starts.
		String dirName = getNewProjectDirName(projectsDir);
		new RestoreBackupWorker(this, new File(projectsDir, dirName), dirName).start();
	}

	/**
	 * A name for a new project directory, dated as project directories are, that is not taken.
	 */
	static String getNewProjectDirName(File projectsDir) {
		// The fields are month, day, year, minutes, 12-hour hour and seconds. For example, minute
		// 05, hour 02, second 09 end the name in 050209.
		SimpleDateFormat sFormat = new SimpleDateFormat("MMddyyyymmhhss");
		long time = System.currentTimeMillis();
		String name = sFormat.format(new Date(time));
		// A name counts as taken if it exists in the projects folder or in its ProjectNameFiles
		// folder. Each clash moves the time on one second, so a name ending in 050209 is retried
		// as 050210.
		while (new File(projectsDir, name).exists()
				|| new File(new File(projectsDir, "ProjectNameFiles"), name).exists()) {
			time += 1000;
			name = sFormat.format(new Date(time));
		}
		return name;
	}

	public void actionPerformed(ActionEvent ae) {
		String cmd = ae.getActionCommand();
		// A null command returns early, and unknown commands fall through doing nothing.
		if (cmd == null) {
			return;
		}
		if (cmd.equals("delete")) {
			deleteProject();
		} else if (cmd.equals("backup")) {
			backupProject();
		} else if (cmd.equals("restore")) {
			restoreBackup();
		} else if (cmd.equals("close")) {
			close();
		}
	}

	/**
	 * Shows folders and backup files.
	 */
	private static class BackupFileFilter extends FileFilter {
		public boolean accept(File f) {
			// Folders are accepted so the user can move through them.
			return f.isDirectory() || f.getName().toLowerCase().endsWith(SystemPreferences.SYSTEM_BACKUP_FILE_EXT);
		}

		public String getDescription() {
			return "Project backups (*" + SystemPreferences.SYSTEM_BACKUP_FILE_EXT + ")";
		}
	}
}
