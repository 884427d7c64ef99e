/*
 * Shows a modal welcome dialog over the main window where the user either creates a new project or
 * opens one from a project list. Buttons reach the handlers through actionPerformed, and the
 * project table reaches openProject directly on a double click or Enter. Opening runs on a
 * background worker. It selects the project's host, loads the project while a progress bar runs
 * and the rest of the panel is disabled, then hands the project to the main window on the event
 * thread. Creating a project, cancelling and a successful open all dispose the dialog and call
 * close on the shared CloseSynchronizer, which callers reach through getCloseSynchronizer.
 */
package com.torberel.client;

import com.torberel.client.network.FileDispatcher;
import com.torberel.client.network.Host;
import com.torberel.utils.SwingUtils;
import com.torberel.utils.SystemPreferences;

import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Toolkit;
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

import layout.TableLayout;

/**
 * This is the main GUI that is displayed when the application first starts.
 * From this GUI the user can create a new project or open an existing project.
 */
public class ImageMainWelcome extends JPanel implements WindowListener, ActionListener{
  
  /**
   * Built by buildDialog. windowClosing sets it to null after it cancels.
   */
  JDialog jDialog = null;
  ImageMain imageMain1 = null;
  Container mainPane = null;
  OpenProjectPanel openProjectPanel = null;
  /**
   * close is called when the user creates a project, cancels, or opens one successfully, so a
   * caller waiting on it can continue.
   */
  CloseSynchronizer closeSync = new CloseSynchronizer();
  
  /**
   * Constructor creates the GUI window and a reference to the main app. class
   */
  public ImageMainWelcome(ImageMain imageMain) {
    // Must be stored before buildDialog runs, because the dialog uses it as its owner and
    // buildWelcome reads its import controllers.
    this.imageMain1 = imageMain;
    buildDialog();
  }
  
  /**
   * Creates and fills the dialog window
   */
  protected void buildDialog() {
    // The third argument makes the dialog modal, so setVisible in showWelcomeWindow blocks its
    // caller until the dialog is disposed.
    jDialog = new JDialog(imageMain1, "Welcome To " + ImageMain.PROGRAM_NAME, true);
    jDialog.addWindowListener(this);
    // Closing the window does nothing by itself; windowClosing decides whether to cancel, which
    // lets it ignore close requests while a project is loading.
    jDialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
    buildWelcome();

	setListInFocus();

    jDialog.setResizable(true);
    // The size depends on the platform and on whether any remote hosts are configured. For
    // example, on Mac with no remote hosts the dialog is 420x450, and with one or more it is
    // 450x530.
    if(SystemPreferences.isMac) {
      if(SystemPreferences.getRemoteHosts().size() == 0) {
        jDialog.setSize(420, 450);
      }
      else {
        jDialog.setSize(450, 530);
      }
    } else {
      if(SystemPreferences.getRemoteHosts().size() == 0) {
        jDialog.setSize(428, 455);
      } else {
        jDialog.setSize(458, 535);
      }
    }
    // Must follow setSize, because getLocationRelativeTo reads the child's current size.
    jDialog.setLocation(getLocationRelativeTo(jDialog, imageMain1));
  }

  /**
   * Display the screen
   */
  public void showWelcomeWindow() {
    jDialog.setVisible(true);
  }

  /**
   * Centres the child on the whole screen, reading only the child's size. For example, a 1280x800
   * screen and a 420x450 dialog give (430, 175); a child larger than the screen is clamped to 0 so
   * its top-left corner stays visible.
   */
  public static Point getLocationRelativeTo(Component child, Component parent) {
    Dimension r = Toolkit.getDefaultToolkit().getScreenSize();
    Dimension dim = child.getSize();
    int x = (int) ((r.getWidth()) / 2 - (dim.getWidth() / 2));
    int y = (int) ((r.getHeight()) / 2 - (dim.getHeight() / 2));
    x = x < 0 ? 0 : x;
    y = y < 0 ? 0 : y;
    return new Point(x, y);
  }
  
  /**
   * Final construction of the screen is handled here; called by constructor
   */
  private void buildWelcome() {
    mainPane = jDialog.getContentPane();
    
    //CREATE NEW PROJECT
    openProjectPanel = new OpenProjectPanel(imageMain1.getProjectImportControllers());

    // One column fills the width between 10-pixel margins. Row 1 is the 100-pixel create panel,
    // followed by a 20-pixel gap, and row 3 lets the open panel fill the rest.
    double[][] size={{10,TableLayout.FILL,10},{10, 100, 20, TableLayout.FILL, 10}};
    mainPane.setLayout(new TableLayout(size));
    double h1 = 32;
    if(SystemPreferences.isMac)
      h1 = 28;
    // The .5 fractions on either side of the 200-pixel column and the h1 row centre the button
    // below the 29-pixel title.
    double[][] size2 = { { 5, .5, 200, .5 }, { 5, 29, .5, h1, .5 } };
    JPanel pnl = new JPanel(new TableLayout(size2));
    pnl.setBorder(new javax.swing.border.EtchedBorder());
    pnl.add(new JLabel("<html><font size=+1><b>Create A New Project"), "1,1,3,1");
    JButton jbtn = new JButton("Create A New Project >");
    jbtn.setToolTipText("Create a new project and proceed to the add images screen");
    jbtn.addActionListener(this);
    jbtn.setActionCommand("create");
    // With projects listed, the create button takes no focus, so the keyboard stays on the project
    // table where Enter opens the selection.
    if(openProjectPanel.hasProjects()) JavaFuncs.setFocusable(jbtn, false);
    pnl.add(jbtn, "2,3");
    mainPane.add(pnl, "1,1");
    
    //OPEN AN EXISTING PROJECT
    h1 = 31;
    if(SystemPreferences.isMac)
      h1 = 28;
    double w1 = 80;
    if(SystemPreferences.isMac)
      w1 = TableLayout.PREFERRED;
    // FILL takes the remaining space and PREFERRED uses the preferred size, so on Mac the Cancel and Open
    // buttons size to their text. The table row fills the space between the 28-pixel title and the
    // button row.
    double[][] size3 = { { 5, TableLayout.FILL, w1, 5, w1, 5 }, { 2, 28, TableLayout.FILL, 10, h1, 5 } };
    JPanel pnl2 = new JPanel(new TableLayout(size3));
    pnl2.setBorder(new javax.swing.border.EtchedBorder());
    pnl2.add(new JLabel("<html><font size=+1><b>Open A Project"), "1,1,4,1");
    pnl2.add(openProjectPanel, "1,2,4,2");
    openProjectPanel.getTable().addMouseListener(new MouseAdapter() {
      public void mouseClicked(MouseEvent me) {
        if(me.getClickCount() == 2) openProject();
      }
    });
    // Enter is bound in the table's own focused input map, so pressing it while the table has
    // focus opens the selected project.
    InputMap iMap = openProjectPanel.getTable().getInputMap();
    iMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "ENTER");
    ActionMap aMap = openProjectPanel.getTable().getActionMap();
    aMap.put("ENTER", new AbstractAction() {
      public void actionPerformed(ActionEvent ae) {
        openProject();
      }
    });
    
    jbtn = new JButton("Cancel");
    jbtn.setToolTipText("Cancel the opening or creating of a project and proceed to the main screen of " + ImageMain.PROGRAM_NAME);
    jbtn.addActionListener(this);
    jbtn.setActionCommand("cancel");
    pnl2.add(jbtn, "2,4");
    jbtn = new JButton("Open");
    jbtn.setToolTipText("Open the selected project in the list above");
    jbtn.addActionListener(this);
    jbtn.setActionCommand("open");
    pnl2.add(jbtn, "4,4");
    // Focuses the table with the lead selection on the first row, so Enter or Open works without a
    // click.
    if(openProjectPanel.hasProjects()) {
        openProjectPanel.getTable().grabFocus();
        openProjectPanel.getTable().getSelectionModel().setLeadSelectionIndex(0);
    }
    mainPane.add(pnl2, "1,3");
  }
  
  /**
   * Creates a new project
   */
  private void createNewProject() {
    // The welcome dialog is disposed first. This thread then blocks on the create-project screen's
    // synchronizer until that screen closes, and only then signals its own close.
    jDialog.dispose();
    ImageProjectCreateProject ipcp = new ImageProjectCreateProject(imageMain1, openProjectPanel.getTorbeRelHistory());
    ipcp.getCloseSynchronizer().waitForClose();
    closeSync.close();
    imageMain1.disableStandaloneTDComponents();
  }
  
  private void setListInFocus() {
  }
  
  /**
   * Cancels out of the open project screen and proceeds to the main screen
   */
  public void cancelOpenProject() {
    // Cancelling leaves the main window with its project and standalone components disabled before
    // this screen's close is signalled.
    imageMain1.disableProjComps();
    imageMain1.disableStandaloneTDComponents();
    jDialog.dispose();
    closeSync.close();
  }
  
  /**
   * @return The swing close synchronizer for waiting on close
   */
  public CloseSynchronizer getCloseSynchronizer() {
    return closeSync;
  }

  /**
   * Opens the selected project in the list
   */
  public void openProject() {
    // Does nothing when the list has no projects.
    if(openProjectPanel.hasProjects()) {
        SwingUtils.SwingWorker worker = new SwingUtils.SwingWorker() {
          public Object construct() {
            // The flag makes windowClosing ignore close requests, and the whole pane is disabled
            // except the progress bar. Each early return below undoes all of this.
            setProjectOpening(true);
            openProjectPanel.showProgBar();
            SwingUtils.enableEntireComponent(mainPane, false);
            openProjectPanel.getProgBar().setEnabled(true);
            jDialog.setCursor(new Cursor(Cursor.WAIT_CURSOR));
            ImageProject iProj = null;
            try {
              Host selectedHost = openProjectPanel.getSelectedProjectHost();
              // With no project selected, the UI is restored and the method returns with no
              // message.
              if(selectedHost == null) {
                openProjectPanel.hideProgBar();
                jDialog.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
                SwingUtils.enableEntireComponent(mainPane, true);
                setProjectOpening(false);
                return null;
              }
              // The local host needs no lookup. A remote host that cannot be set aborts with a
              // warning, and the current host is recorded only after the dispatcher accepted it.
              if(selectedHost.equals(SystemPreferences.LOCAL_HOST)) FileDispatcher.setLocalHost();
              else if(!FileDispatcher.setRemoteHost(selectedHost.getName())) {
                String msg = "<html>Unable to find computer " + selectedHost.getName() + ". <p>";
                openProjectPanel.hideProgBar();
                jDialog.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
                SwingUtils.enableEntireComponent(mainPane, true);
                SwingUtils.showMessageLater(jDialog, msg, "Connect Error", JOptionPane.WARNING_MESSAGE);
                setProjectOpening(false);
                return null;
              }
              SystemPreferences.setCurrentHost(selectedHost);
              // Loads the selected directory and reports progress to the panel's progress bar.
              iProj = ImageProjectManager.getInstance().getProject(openProjectPanel.getSelectedProjectDirectory(), openProjectPanel.getProgBar(), true, imageMain1, false);
            } catch(ImageProject.HaltOpenProjectException e) {
              jDialog.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
              openProjectPanel.hideProgBar();
              SwingUtils.enableEntireComponent(mainPane, true);
              setProjectOpening(false);
              return null;
            } catch(Exception e) {e.printStackTrace();
              String msg = "<html>There was an error loading your project. Please try " +
                                        "<p>to load the project again. If the problem persists " +
                                        "<p>please notify TorbeRel of the following error: <p><p>" + e.toString();
              jDialog.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
              openProjectPanel.hideProgBar();
              SwingUtils.showMessageLater(jDialog, msg, "Error Loading Project", JOptionPane.ERROR_MESSAGE);
              SwingUtils.enableEntireComponent(mainPane, true);
              setProjectOpening(false);
              return null;
            }
            try {
              // A null result means the project was opened. An empty string means the lock could
              // not be taken, so the user is warned and the open still goes ahead. Any other value
              // is the machine already holding the project, and the open is abandoned.
              // The project is made the open one on the event thread, as the other windows read it there.
              final ImageProject openProj = iProj;
              final String[] hosts = new String[1];
              // invokeAndWait blocks the worker until the main window has handled the project. The
              // one-element array carries the result out of the Runnable.
              javax.swing.SwingUtilities.invokeAndWait(new Runnable() { public void run() { hosts[0] = imageMain1.openProject(openProj); } });
              String host = hosts[0];
              if(host != null && host.equals("")) {
              	  String msg = "<html>We were unable to acquire a lock on the project. This is most " +
                                          "<p>likely because the operating system does not support the type " +
                                          "<p>of file lock we are trying to acquire. " +
                                          "<p><p>Before continuing, please make sure all open instances of this " +
                                          "<p>project are closed (including on other computers if this computer " +
                                          "<p>is being used as a server), as this can potentially corrupt the " +
                                          "<p>project.";
                  // When showMessageAndWait returns false, the same warning is queued with
                  // showMessageLater instead.
                  boolean b = SwingUtils.showMessageAndWait(jDialog, msg, "Unable to Lock Project", JOptionPane.WARNING_MESSAGE, true);
                  if(!b) SwingUtils.showMessageLater(jDialog, msg, "Unable to Lock Project", JOptionPane.WARNING_MESSAGE);
              } else if(host != null) {
                // The project was loaded but will not be opened, so its image importer is stopped
                // before the user is told which machine holds it.
                iProj.getImageImporter().terminate();
                String msg;
                msg = "<html>This project file is already in use on the " +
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
              (new File(SystemPreferences.getProjectNameFileDirectory().getPath(), openProjectPanel.getSelectedProjectDirectory().getName())).setLastModified(System.currentTimeMillis());
              
              // Reached when the host result is null or empty. The project's entry in the
              // preferences directory has just had its modified time set to now.
              jDialog.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
              jDialog.dispose();
              closeSync.close();
            } catch(Exception e) {e.printStackTrace();
              String msg = "<html>There was an error loading your project. Please try " +
                                        "<p>to load the project again. If the problem persists " +
                                        "<p>please notify TorbeRel of the following error: <p><p>" + e.toString();
              jDialog.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
              openProjectPanel.hideProgBar();
              SwingUtils.showMessageLater(jDialog, msg, "Error Loading Project", JOptionPane.ERROR_MESSAGE);
              SwingUtils.enableEntireComponent(mainPane, true);
            }
            // Shared by the success path and the second catch; the dialog stays open only in the
            // catch case.
            setProjectOpening(false);
            return null;
          }
        };
        // openProject returns at once; the load continues on the worker thread.
        worker.start();
    }
  }
  
  /**
   * Routes the create, cancel and open button commands; unknown or null commands are ignored.
   */
  public void actionPerformed(ActionEvent ae) {
    String cmd = ae.getActionCommand();
    if(cmd == null) return;
    if(cmd.equals("create")) createNewProject();
    else if(cmd.equals("cancel")) cancelOpenProject();
    else if(cmd.equals("open")) openProject();
  }
  
  private boolean projectOpening = false;
  /**
   * Modality is switched together with the flag, so the dialog is modal only while a load is
   * running.
   */
  protected void setProjectOpening(boolean po) {
      jDialog.setModal(po);
      projectOpening = po;
  }
  
  /**
   * Ignored while a project is opening; otherwise it behaves like Cancel.
   */
  public void windowClosing(WindowEvent e) {
    if(!projectOpening) {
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
