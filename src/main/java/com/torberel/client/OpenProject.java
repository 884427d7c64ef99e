/*
 * Shows a modal welcome dialog that lists projects and opens the chosen one, after first asking
 * the main window to close whatever project is open. A double-click, the Enter key or the Open
 * button all lead to openProject, which loads the project on a SwingUtils.SwingWorker thread. That
 * thread points FileDispatcher at the local or remote host, loads the project through
 * ImageProjectManager, then hands it to the main window on the event thread, where a file lock is
 * taken. While loading runs, the projectOpening flag stops the window close button from disposing
 * the dialog, and every failure path re-enables the controls and clears that flag.
 */
package com.torberel.client;

import com.torberel.client.network.FileDispatcher;
import com.torberel.client.network.Host;
import com.torberel.utils.SwingUtils;
import com.torberel.utils.SystemPreferences;

import java.awt.Container;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.border.EtchedBorder;

import layout.TableLayout;

public class OpenProject extends JPanel implements WindowListener, ActionListener {

    /**
     * Stays null if the constructor returns early, and windowClosing sets it back to null after
     * disposing.
     */
    JDialog jDialog = null;
    ImageMain imageMain = null;
    Container mainPane = null;
    OpenProjectPanel openProjectPanel = null;

    public OpenProject(ImageMain imageMain) {
        this.imageMain = imageMain;
        // When the current project refuses to close, no dialog is built and the constructor
        // returns with every field but imageMain still null.
        if(!this.imageMain.closeProject()) {
            return;
        }
        buildDialog();
    }

    
    protected void buildDialog(){
        // The dialog is modal with the main window as owner, so setVisible below blocks the caller
        // until the dialog is disposed.
        jDialog = new JDialog(imageMain, "Welcome To " + ImageMain.PROGRAM_NAME, true);
        jDialog.addWindowListener(this);
        // Closing is routed through windowClosing so the close button can be ignored while a
        // project is loading.
        jDialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
        buildDisplay();
        jDialog.setResizable(true);
        // The size depends on the platform and on whether any remote hosts are configured; for
        // example, on a Mac with no remote hosts the dialog is 420 by 450, and with remote hosts
        // 450 by 530.
        if (SystemPreferences.isMac) {
            if (SystemPreferences.getRemoteHosts().size() == 0) {
                jDialog.setSize(420,450);
            } else {
                jDialog.setSize(450, 530);
            }
        } else {
            if (SystemPreferences.getRemoteHosts().size() == 0) {
                jDialog.setSize(428, 455);
            } else {
                jDialog.setSize(458, 535);
            }
        }
        jDialog.setLocation( SwingUtils.getLocationRelativeTo(
                jDialog, imageMain));
        jDialog.setVisible(true);
    }

    private void buildDisplay(){
        mainPane = jDialog.getContentPane();
        openProjectPanel = new OpenProjectPanel(
                (imageMain.getProjectImportControllers()));
        // A 10-pixel margin surrounds a single cell that fills the content pane.
        double[][] size = {{10.0, TableLayout.FILL, 10.0},{10.0, TableLayout.FILL, 10.0}};
        mainPane.setLayout(new TableLayout(size));
        
        
        double h1 = (SystemPreferences.isMac) ? 28 : 31;
        double buttonWidth = (SystemPreferences.isMac) ? TableLayout.PREFERRED : 80.0;
        // Columns are a 5-pixel margin, a filler, two button columns split by a 5-pixel gap, and a
        // margin; rows are a 2-pixel gap, a 28-pixel title row, the project table that takes the
        // rest, a 10-pixel gap, the button row and a 5-pixel margin.
        double[][] size3 = {{5.0, TableLayout.FILL, buttonWidth, 5.0, buttonWidth, 5.0},{2.0, 28.0, TableLayout.FILL, 10.0, h1, 5.0}};
        JPanel pnl = new JPanel(new TableLayout(size3));
        pnl.setBorder(new EtchedBorder());
        // The title spans columns 1 to 4 of row 1, the full width between the margins.
        pnl.add(new JLabel("<html><font size=+1><b>Open A Project"), "1,1,4,1");
        pnl.add(openProjectPanel, "1,2,4,2");
        openProjectPanel.getTable().addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent me){
                if(me.getClickCount() == 2){
                    openProject();
                }
            }
        });
        InputMap iMap = openProjectPanel.getTable().getInputMap();
        // This binding goes in the table's focused-input map, so Enter opens the project only
        // while the table has focus.
        iMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "ENTER");
        ActionMap aMap = openProjectPanel.getTable().getActionMap();
        aMap.put("ENTER", new AbstractAction(){
            public void actionPerformed(ActionEvent ae) {
               openProject();
            }
        });
         
        JButton jbtn = new JButton("Cancel");
        jbtn.setToolTipText("Cancel the opening or creating of a project and proceed to the main screen of " +
                        ImageMain.PROGRAM_NAME);
        jbtn.addActionListener(this);
        jbtn.setActionCommand("cancel");

        // Cancel sits in column 2 and Open in column 4 of the button row, with the 5-pixel gap
        // column between them.
        pnl.add(jbtn, "2,4");
        jbtn = new JButton("Open");
        jbtn.setToolTipText("Open the selected project in the list above");
        jbtn.addActionListener(this);
        jbtn.setActionCommand("open");
        pnl.add(jbtn, "4,4");

        openProjectPanel.getTable().grabFocus();
        // Puts the lead of the selection on the first row, so Enter can act on it without a click.
        openProjectPanel.getTable().getSelectionModel().setLeadSelectionIndex(0);
        mainPane.add(pnl, "1,1");
    }

    public void cancelOpenProject(){
       jDialog.dispose();
    }

    /**
     * Does nothing when the panel has no projects. Otherwise the work runs on a worker thread so
     * the progress bar can repaint while the project loads.
     */
    public void openProject() {
        if (openProjectPanel.hasProjects()) { 
            SwingUtils.SwingWorker worker = new SwingUtils.SwingWorker() {
                public Object construct() {
                    // This comes first, so a close request arriving during the load is ignored by
                    // windowClosing.
                    setProjectOpening(true);
                    openProjectPanel.showProgBar();
                    // Every control in the dialog is disabled, then the progress bar alone is
                    // enabled again, so it still looks active.
                    SwingUtils.enableEntireComponent(mainPane, false);
                    openProjectPanel.getProgBar().setEnabled(true);
                    jDialog.setCursor(new Cursor(Cursor.WAIT_CURSOR));
                    ImageProject iProj = null;
                    try {
                        Host selectedHost = openProjectPanel.getSelectedProjectHost();
                        // With no host selected, the UI is restored and nothing is loaded.
                        if (selectedHost == null) {
                            openProjectPanel.hideProgBar();
                            jDialog.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
                            SwingUtils.enableEntireComponent(mainPane, true);
                            setProjectOpening(false);
                            return null;
                        } else if (selectedHost.equals(SystemPreferences.LOCAL_HOST)) {
                            FileDispatcher.setLocalHost();
                        } else if (!FileDispatcher.setRemoteHost(selectedHost.getName())) {
                            String msg = "<html>Unable to find computer " + selectedHost.getName() + ". <p>";
                            openProjectPanel.hideProgBar();
                            jDialog.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
                            SwingUtils.enableEntireComponent(mainPane, true);
                            SwingUtils.showMessageLater(jDialog, msg, "Connect Error", JOptionPane.WARNING_MESSAGE);
                            setProjectOpening(false);
                            return null;
                        }

                        // The current host is recorded only after FileDispatcher has been pointed
                        // at it, so the project loads from that host.
                        SystemPreferences.setCurrentHost(selectedHost);
                        iProj = ImageProjectManager.getInstance().getProject(
                                openProjectPanel.getSelectedProjectDirectory(), openProjectPanel.getProgBar(), true, imageMain, false);
                    } catch (ImageProject.HaltOpenProjectException e) {
                        jDialog.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
                        SwingUtils.enableEntireComponent(mainPane, true);
                        setProjectOpening(false);
                        return null;
                    }    catch (Exception e) {
                        e.printStackTrace();
                        String msg = "<html>There was an error loading your project. Please try " +
                                     "<p>to load the project again. If the problem persists " +
                                     "<p>please notify ExampleCorp of the following error: <p>" + e.toString();
                        openProjectPanel.hideProgBar();
                        jDialog.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
                        SwingUtils.enableEntireComponent(mainPane, true);
                        SwingUtils.showMessageLater(jDialog, msg, "Error Loading Project", JOptionPane.ERROR_MESSAGE);
                        setProjectOpening(false);
                        return null;
                    }

                    try {
                        // A null host means the project opened. An empty host means no lock could
                        // be taken. Any other value names the machine already holding the project.
                        // The project is made the open one on the event thread, as the other windows read it there.
                        final ImageProject openProj = iProj;
                        final String[] hosts = new String[1];
                        // invokeAndWait holds this worker until the main window has taken the
                        // project. A one-element array carries the result out, because the
                        // anonymous Runnable can only write into a final reference.
                        javax.swing.SwingUtilities.invokeAndWait(new Runnable() { public void run() { hosts[0] = imageMain.openProject(openProj); } });
                        String host = hosts[0];
                        // an empty host means the lock could not be acquired at all
                        if((host != null) && (host.equals(""))) {
                            String msg = "<html>We were unable to acquire a lock on the project. This is most " +
                            "<p>likely because the operating system does not support the type " +
                            "<p>of file lock we are trying to acquire. " +
                            "<p><p>Before continuing, please make sure all open instances of this " +
                            "<p>project are closed (including on other computers if this computer " +
                            "<p>is being used as a server), as this can potentially corrupt the " +
                            "<p>project.";

                            boolean b = SwingUtils.showMessageAndWait(jDialog, msg, "Unable to Lock Project", JOptionPane.WARNING_MESSAGE, true);
                            if (b == false) {
                                SwingUtils.showMessageLater(jDialog, msg, "Unable to Lock Project", JOptionPane.WARNING_MESSAGE);
                            }
                        } else if(host != null) {
                            // The project loaded here will not be used, so its importer is stopped
                            // before the dialog is returned to its usable state.
                            iProj.getImageImporter().terminate();
                            String msg = "<html>This project file is already in use on the " +
                            "<p>following machine: <center><p><p>" + host + "</center><p><p>" +
                            "In order to open the project, you need to close <p> " +
                            "the open instance first.<p>";

                            jDialog.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
                            openProjectPanel.hideProgBar();
                            SwingUtils.showMessageLater(jDialog, msg, "Error Loading Project", JOptionPane.WARNING_MESSAGE);
                            SwingUtils.enableEntireComponent(mainPane, true);
                            setProjectOpening(false);
                            return null;
                        }
                    // Sets the modified time of the entry in the project-name directory that
                    // matches the opened project's directory name to now.
                    new File(SystemPreferences.getProjectNameFileDirectory().
                    getPath(), openProjectPanel.getSelectedProjectDirectory().getName()).
                    setLastModified(System.currentTimeMillis());
                    jDialog.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));

                    // Disposing ends the modal dialog, which releases the setVisible call that
                    // blocked in buildDialog.
                    jDialog.dispose();
                    } catch (Exception e) {
                        e.printStackTrace();
                        String msg = "<html>There was an error loading your project. Please try " +
                                     "<p>to load the project again. If the problem persists " +
                                     "<p>please notify ExampleCorp of the following error: <p><p>" + e.toString();
                        jDialog.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
                        openProjectPanel.hideProgBar();
                        SwingUtils.showMessageLater(jDialog, msg, "Error Loading Project", JOptionPane.ERROR_MESSAGE);
                        SwingUtils.enableEntireComponent(mainPane, true);
                        e.printStackTrace();
                    }
                    // Reached after a successful open, after the lock warning and after the second
                    // catch. The early returns above clear the flag themselves.
                    setProjectOpening(false);
                    return null;
                }
            };

            worker.start();
        }
    }
    
    public void actionPerformed(ActionEvent ae) {
        String cmd = ae.getActionCommand();
        if (cmd == null) {
            return;
        } else if (cmd.equals("cancel")) {
            cancelOpenProject();
        } else if (cmd.equals("open")) {
            // The button runs openProject on a new thread, while double-click and Enter call it
            // directly on the event thread; in both cases the loading itself happens on the
            // worker.
            new Thread() { public void run(){ openProject();}}.start();
        } 
    }

    private boolean projectOpening = false;
    /**
     * Modality is switched along with the flag that windowClosing reads, so the dialog is modal
     * only while a load is running.
     */
    protected void setProjectOpening(boolean opening){
       jDialog.setModal(opening);
       projectOpening = opening;
    }

    /**
     * A close request is ignored while a project is loading; otherwise the dialog is disposed and
     * the reference dropped.
     */
    public void windowClosing(WindowEvent e) {
        if(!projectOpening){
            cancelOpenProject();
            jDialog = null;
        }
    }

    public void windowIconified(WindowEvent we) {}

    public void windowDeiconified(WindowEvent we) {}

    public void windowOpened(WindowEvent we) {}

    public void windowDeactivated(WindowEvent we) {}

    public void windowActivated(WindowEvent we) {}

    public void windowClosed(WindowEvent we) {}

}
