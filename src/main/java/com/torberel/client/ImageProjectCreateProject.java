/*
 * Builds a modal dialog whose name field and buttons all feed actionPerformed, and leads to
 * ChooseLab when the name is accepted. next checks the name against the history, disposes the
 * dialog, passes the trimmed name to ChooseLab and waits on that window's synchronizer before
 * releasing its own. Cancel and the close box both release the synchronizer straight away.
 */
package com.torberel.client;

import com.torberel.utils.SwingUtils;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.WindowConstants;

import layout.TableLayout;

/**
 * Asks the name of a new project, then lets the user choose its lab (ChooseLab creates the
 * project and opens the add images window). The window is modal; its synchronizer is released
 * when the user cancels or when the lab chooser is done.
 */
public class ImageProjectCreateProject implements ActionListener {

	private ImageMain imageMain1 = null;

	private TorbeRelHistory history = null;

	private JDialog jDialog = null;

	private JTextField jtfName = new JTextField();

	private CloseSynchronizer closeSync = new CloseSynchronizer();

	public ImageProjectCreateProject(ImageMain imageMain, TorbeRelHistory history) {
		this.imageMain1 = imageMain;
		this.history = history;
		jDialog = new JDialog(imageMain1, "Create A New Project", true);
		// The close box goes through cancel so the synchronizer is released; a plain dispose would
		// leave waiters blocked.
		jDialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		jDialog.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent we) {
				cancel();
			}
		});
		jDialog.getContentPane().add(buildDisplay());
		jDialog.setResizable(false);
		jDialog.setSize(395, 200);
		jDialog.setLocation(SwingUtils.getLocationRelativeTo(jDialog, imageMain1));
		// The dialog is modal, so this call does not return until next or cancel hides it.
		jDialog.setVisible(true);
	}

	private JPanel buildDisplay() {
		double p = TableLayout.PREFERRED;
		// Row 1 holds the title, row 3 the 24-pixel name row and row 5 the 28-pixel button bar;
		// the fill rows between them take up the rest of the 200-pixel height.
		double[][] size = {{10, 100, 5, TableLayout.FILL, 10}, {10, 40, TableLayout.FILL, 24, TableLayout.FILL, 28, 10}};
		JPanel jp = new JPanel(new TableLayout(size));
		jp.add(new JLabel("<html><font size=+1><b>Create A New Project"), "1,1,3,1");
		jp.add(new JLabel("Project Name :"), "1,3");
		// Enter in the field sends the same "next" command as the Choose Lab button.
		jtfName.setActionCommand("next");
		jtfName.addActionListener(this);
		jp.add(jtfName, "3,3");

		double[][] size2 = {{TableLayout.FILL, p, 5, p}, {TableLayout.FILL}};
		JPanel nav = new JPanel(new TableLayout(size2));
		JButton jbtn = new JButton("Cancel");
		jbtn.setActionCommand("cancel");
		jbtn.addActionListener(this);
		nav.add(jbtn, "1,0");
		jbtn = new JButton("Choose Lab >");
		jbtn.setActionCommand("next");
		jbtn.addActionListener(this);
		nav.add(jbtn, "3,0");
		jp.add(nav, "1,5,3,5");
		return jp;
	}

	/**
	 * Null when the name may be used, else why not.
	 */
	String checkProjectName(String strName) {
		if (strName == null || "".equals(strName.trim())) {
			return "Please enter a name for the project.";
		}
		// The trimmed name is matched exactly, so "Trip " clashes with "Trip" but "trip" does not;
		// without a history, only blank names are refused.
		if (history != null && history.getProjectNames().contains(strName.trim())) {
			return "<html>There is already a project named " + strName.trim() + ".<p>Please enter another name.";
		}
		return null;
	}

	private void next() {
		String strName = jtfName.getText();
		String problem = checkProjectName(strName);
		if (problem != null) {
			JOptionPane.showMessageDialog(jDialog, problem, "Project Name", JOptionPane.WARNING_MESSAGE);
			jtfName.requestFocusInWindow();
			return;
		}
		jDialog.dispose();
		ChooseLab chooseLab = new ChooseLab(imageMain1, strName.trim(), true);
		// This synchronizer is closed only after the lab chooser's, so anyone waiting here sees
		// the whole creation finished.
		chooseLab.getCloseSynchronizer().waitForClose();
		closeSync.close();
	}

	private void cancel() {
		jDialog.dispose();
		closeSync.close();
	}

	public CloseSynchronizer getCloseSynchronizer() {
		return closeSync;
	}

	public void actionPerformed(ActionEvent ae) {
		String cmd = ae.getActionCommand();
		if (cmd == null) {
			return;
		}
		if (cmd.equals("next")) {
			next();
		} else if (cmd.equals("cancel")) {
			cancel();
		}
	}
}
