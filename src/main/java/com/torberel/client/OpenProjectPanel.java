package com.torberel.client;

import com.torberel.client.network.Host;
import com.torberel.client.network.RemoteHost;
import com.torberel.core.importer.ImportController;
import com.torberel.core.importer.ImportTask;
import com.torberel.core.importer.ImportTaskListener;
import com.torberel.utils.SystemPreferences;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;

import layout.TableLayout;

/**
 * The list of projects to open: those of this computer and, unless the user keeps to local
 * projects, those found on the remote computers of the preferences. The list is read again when
 * a Lightroom import of a project finishes.
 */
public class OpenProjectPanel extends JPanel implements TorbeRelHistory.RemoteProjectListener, ImportTaskListener {

	private List importControllers = null;

	private TorbeRelHistory history = null;

	/** History entries in the order of the table rows */
	private List entries = new ArrayList();

	private JTable table = null;

	private DefaultTableModel tableModel = null;

	private JProgressBar progBar = new JProgressBar();

	private JLabel jlStatus = new JLabel(" ");

	private JCheckBox jcbOnlyLocal = null;

	public OpenProjectPanel(List importControllers) {
		this.importControllers = (importControllers == null) ? new ArrayList() : importControllers;
		buildDisplay();
		loadHistory();
		Iterator itr = this.importControllers.iterator();
		while (itr.hasNext()) {
			((ImportController) itr.next()).addImportTaskListener(this);
		}
	}

	private void buildDisplay() {
		boolean bRemote = SystemPreferences.getRemoteHosts().size() > 0;
		double[][] size = {{TableLayout.FILL},
				{TableLayout.FILL, 3, bRemote ? 18 : 0, bRemote ? 24 : 0, 3, 18}};
		setLayout(new TableLayout(size));

		tableModel = new DefaultTableModel(new Object[] {"Project", "Date", "Computer"}, 0) {
			public boolean isCellEditable(int row, int col) {
				return false;
			}
		};
		table = new JTable(tableModel);
		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		table.getColumnModel().getColumn(1).setMaxWidth(80);
		table.getColumnModel().getColumn(2).setPreferredWidth(90);
		add(new JScrollPane(table), "0,0");

		if (bRemote) {
			add(jlStatus, "0,2");
			jcbOnlyLocal = new JCheckBox("Only show projects on this computer");
			jcbOnlyLocal.setSelected(SystemPreferences.getOnlyLocalProjects());
			jcbOnlyLocal.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent ae) {
					SystemPreferences.setOnlyLocalProjects(jcbOnlyLocal.isSelected());
					SystemPreferences.saveSystemPreferences();
					loadHistory();
				}
			});
			add(jcbOnlyLocal, "0,3");
		}
		progBar.setVisible(false);
		add(progBar, "0,5");
	}

	/**
	 * Reads the project list again, searching the remote computers too unless only local
	 * projects are wanted.
	 */
	private void loadHistory() {
		if (history != null) {
			history.removeRemoteListener(this);
		}
		boolean bRemote = SystemPreferences.getRemoteHosts().size() > 0 && !SystemPreferences.getOnlyLocalProjects();
		history = TorbeRelHistory.buildHistory(bRemote);
		fillTable();
		if (history != null && bRemote) {
			jlStatus.setText("Searching other computers for projects...");
			history.addRemoteListener(this);
		} else {
			jlStatus.setText(" ");
		}
	}

	/**
	 * Lists the entries of the history, newest first, and selects the first.
	 */
	private void fillTable() {
		ArrayList list = (history == null) ? new ArrayList() : history.getEntriesNewestFirst();
		TorbeRelHistory.Entry selected = getSelectedEntry();
		entries = list;
		tableModel.setRowCount(0);
		Iterator itr = list.iterator();
		while (itr.hasNext()) {
			TorbeRelHistory.Entry e = (TorbeRelHistory.Entry) itr.next();
			tableModel.addRow(new Object[] {e.getName(), e.getFormattedDate(), e.getHostName()});
		}
		int row = (selected == null) ? 0 : Math.max(list.indexOf(selected), 0);
		if (row < list.size()) {
			table.getSelectionModel().setSelectionInterval(row, row);
		}
	}

	private TorbeRelHistory.Entry getSelectedEntry() {
		int row = (table == null) ? -1 : table.getSelectedRow();
		if (row < 0 || row >= entries.size()) {
			return null;
		}
		return (TorbeRelHistory.Entry) entries.get(row);
	}

	public JTable getTable() {
		return table;
	}

	public boolean hasProjects() {
		return entries.size() > 0;
	}

	public void showProgBar() {
		progBar.setValue(0);
		progBar.setVisible(true);
		revalidate();
	}

	public void hideProgBar() {
		progBar.setVisible(false);
		revalidate();
	}

	public JProgressBar getProgBar() {
		return progBar;
	}

	/**
	 * The computer of the selected project, or null when none is selected.
	 */
	public Host getSelectedProjectHost() {
		TorbeRelHistory.Entry e = getSelectedEntry();
		return (e == null) ? null : e.getHost();
	}

	/**
	 * The folder of the selected project, under the projects folder of the current host.
	 */
	public File getSelectedProjectDirectory() {
		TorbeRelHistory.Entry e = getSelectedEntry();
		return (e == null) ? null : e.getProjectFile();
	}

	public TorbeRelHistory getTorbeRelHistory() {
		return history;
	}

	/**
	 * A remote computer was searched: its projects join the list.
	 */
	public void fireSearchResult(final RemoteHost host, final int searchResult) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				fillTable();
				if (searchResult == RESULT_IO_ERROR) {
					jlStatus.setText("Could not reach " + host.getName());
				} else if (searchResult == RESULT_EMPTY) {
					jlStatus.setText("No projects found on " + host.getName());
				} else {
					jlStatus.setText("Projects found on " + host.getName());
				}
			}
		});
	}

	public void taskStarted(ImportTask task) {
	}

	/**
	 * An import made or filled a project: the list is read again.
	 */
	public void taskFinished(ImportTask task) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				loadHistory();
			}
		});
	}

	/**
	 * Stops listening to searches and imports once the panel leaves its window.
	 */
	public void removeNotify() {
		super.removeNotify();
		if (history != null) {
			history.removeRemoteListener(this);
		}
		Iterator itr = importControllers.iterator();
		while (itr.hasNext()) {
			((ImportController) itr.next()).removeImportTaskListener(this);
		}
	}
}
