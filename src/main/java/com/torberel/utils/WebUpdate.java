/*
 * Checks remote XML update logs for newer program, lab, lab-template and album files, offers them
 * to the user, downloads and installs them, then launches a helper process and exits.
 * checkVersions filters each update-file element by operating system and by comparing its version
 * with the local .log file beside the target. It gathers the qualifying elements and stores a
 * combined HTML description, the urgency and a total download size in instance fields for the
 * offer dialog. update or forceUpdate downloads each element to a .tmp file and either installs it
 * at once (lab zips, unzip entries, album companies, lab templates) or queues it in two maps for
 * Updater.runUpdate or replaceFiles. Installed files get their version written by updateLog, which
 * later checks read back; runAutoUpdate also keeps local template and mask file sets in step with
 * the server.
 */
package com.torberel.utils;

import com.torberel.client.ImageMain;
import com.torberel.client.LabManager;
import com.torberel.client.registration.Registration;
import com.torberel.core.ui.common.TaskbarListener;
import com.torberel.update.Updater;
import com.torberel.utils.maskfilesUpdate.MaskFileUpdateCompare;
import com.torberel.utils.maskfilesUpdate.UpdateMaskFileConstants;
import com.torberel.utils.templatesUpdate.TemplateUpdateCompare;
import com.torberel.utils.templatesUpdate.UpdateTemplateConstants;
import com.torberel.utils.templatesUpdate.VersionFileWriter;

import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import layout.TableLayout;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * One instance carries the results of a single check (log file location, description, urgency,
 * size, cancel flag) into the dialog and download steps that follow it, so checkForUpdates must
 * fill those fields before showUpdateMessage or update runs; replaceFiles, updateLog,
 * checkUpdaterMethod and notUpdated() are static and need no instance.
 */
public class WebUpdate {

    public static final File file = new File("torberel.jar");
    public static final File fileUpdate = new File("UPDATE_FILE");
    /**
     * Name of the downloaded main update log inside the lab settings folder; the same folder also
     * receives the temporary remote_update_log and description files fetched later.
     */
    private static final String strUpdateLogName = "UPDATE_LOG";
    public InputStream in = null;
    public OutputStream out = null;
    public JDialog jDialog = null;
    /**
     * Set by runWebstartUpdates, checkForUpdates or getRemoteDocument from a lab settings folder;
     * while it is null checkVersions returns an empty list and getUpdateDescription returns null.
     */
    private File fileUpdateLog = null;
    /**
     * Suffix for a download in progress; the final name is the same file without it, which is the
     * key-to-value pairing kept in the downloadedFiles maps.
     */
    private static final String TEMP_EXTENSION = ".tmp";
    /**
     * Running sum, in bytes, of the Content-Length of every file added to an update list;
     * checkVersions turns it into the size label.
     */
    private int intTotalDownloadSize = 0;
    /**
     * Set only by runManualUpdate; when true showUpdateMessage shows its dialog at once instead of
     * first waiting for the main window to gain focus.
     */
    private boolean bManualUpdate = false;
    /**
     * True while forceUpdate's worker runs; checkVersions skips the album check while it is set.
     */
    boolean isRunningForcedHotfix = false;
    /**
     * Passed to notUpdated(int), which does not read its value.
     */
    private static final int INCOMPLETE_ERROR = 2;
    /**
     * Tag of every candidate element in each update log; the constants below name its child
     * elements, the attributes of its unzip child and the values those may hold.
     */
    public static final String UPDATE_FILE = "update-file";
    private static final String FILE_NAME = "file-name";
    private static final String FILE_LOCATION = "file-location";
    private static final String DOWNLOAD_PATH = "download-path";
    public static final String VERSION = "version";
    private static final String OS = "os";
    private static final String DESCRIPTION = "description";
    private static final String URGENCY = "urgency";
    private static final String UNZIP = "unzip";
    private static final String ALL = "all";
    private static final String MACINTOSH = "macintosh";
    private static final String WINDOWS = "windows";
    private static final String URGENT = "urgent";
    private static final String NOT_URGENT = "not-urgent";
    private static final String ALWAYS = "always";
    private static final String LOCATION_EXISTS = "location-exists";
    private static final String LOCATION_DOES_NOT_EXIST = "location-does-not-exist";
    private static final String LOCATION = "location";
    private static final String CONDITION = "condition";
    private static final String KEEP_FILE = "keep-file";
    private static final String LAB_ID = "lab-id";
    /**
     * Read from the urgency node of the main log; the value urgent switches the offer dialog's
     * title to the urgent wording.
     */
    private String updateUrgency = null;
    /**
     * HTML assembled by checkVersions, assessInstalledLabs and checkForAlbumUpdates from
     * downloaded description texts and shown in the scrollable area of the offer dialog.
     */
    private String strUpdateDescription = null;
    /**
     * Label such as Total download size: 2.5M; left null when no file qualifies, in which case the
     * dialog has no size row.
     */
    private String strEstDownloadTime = null;
    ImageMain imageMain1 = null;
    /**
     * Cleared by the Cancel button or by closing the progress or checking dialog; update's worker
     * stops before the next element and the final success or error messages are suppressed.
     */
    public boolean bKeepRunning = true;
    /**
     * Command word passed to the helper in moveVersion5TempFiles; the cleanup variant is used only
     * for a full install on a non-Mac system, otherwise the restart-only word below.
     */
    private static final String UPDATE_COMMAND_CLEANUP_RESTART = "cleanup_and_restart";
    private static final String UPDATE_COMMAND_RESTART_ONLY = "restart_only";

    public WebUpdate(ImageMain i) {
        imageMain1 = i;
    }

    /**
     * Starts the check made at program start on a minimum-priority thread. Silent album updates
     * run first, then the main check; when program updates exist a first-time template and mask
     * file sync runs before the offer dialog, otherwise the template and mask file sync runs on
     * its own and no dialog appears.
     */
    public static void runAutoUpdate(final ImageMain imageMain1) {
        Thread t = new Thread(new Runnable() {

            public void run() {
                WebUpdate webUpdate1 = new WebUpdate(imageMain1);
                // When it runs, this sets fileUpdateLog from the default lab settings folder;
                // checkForUpdates then points it at the folder of the current lab.
                webUpdate1.runWebstartUpdates();
                ArrayList list = null;
                try {
                    list = webUpdate1.checkForUpdates();
                } catch (Exception ioe) {
                    System.err.println("COULD NOT RUN UPDATE " + ioe);
                }
                if (list != null) {
                    TemplateUpdateCompare tempUpCom = new TemplateUpdateCompare(imageMain1);
                    // First-time sync only: the server priority templates are fetched when no
                    // local template version file exists and visitAllDirs reports 0 for the
                    // template directory, calling compareXML with 1 as its last argument.
                    if (!tempUpCom.isFileExists(UpdateTemplateConstants.getVersionControlFileAtLocal())) {
                        int templateFound = tempUpCom.visitAllDirs(UpdateTemplateConstants.destinationDirectory);
                        if (templateFound == 0) {
                            Hashtable comparedPriorityXMLHash = tempUpCom.compareXML(UpdateTemplateConstants.getVersionControlFileAtServer(), UpdateTemplateConstants.getPriorityFileAtServer(), 1);
                            int size = comparedPriorityXMLHash.size();
                            if (comparedPriorityXMLHash != null && size > 0) {
                                tempUpCom.updateTemplates(comparedPriorityXMLHash);
                            }
                        }
                    }
                    // Mirrors the template block above, using the mask file constants and
                    // updateMaskFiles.
                    MaskFileUpdateCompare maskfileUpCom = new MaskFileUpdateCompare(imageMain1);
                    if (!maskfileUpCom.isFileExists(UpdateMaskFileConstants.getVersionControlFileAtLocal())) {
                        int templateFound = maskfileUpCom.visitAllDirs(UpdateMaskFileConstants.destinationDirectory);
                        if (templateFound == 0) {
                            Hashtable comparedPriorityXMLHash = maskfileUpCom.compareXML(UpdateMaskFileConstants.getVersionControlFileAtServer(), UpdateMaskFileConstants.getPriorityFileAtServer(), 1);
                            int size = comparedPriorityXMLHash.size();
                            if (comparedPriorityXMLHash != null && size > 0) {
                                maskfileUpCom.updateMaskFiles(comparedPriorityXMLHash);
                            }
                        }
                    }
                    // The offer is shown after both sync calls have returned.
                    webUpdate1.showUpdateMessage(list);
                } else {
                    /**
                     * Template update code start here....
                     */
                    Hashtable compareXMLHash = null;
                    int size = 0;
                    TemplateUpdateCompare tempUpCom = new TemplateUpdateCompare(imageMain1);
                    // With a local version file the comparison depends on counts: equal local and
                    // server priority counts compare the server version file with the priority
                    // file (last argument 2), otherwise the server version file with the local one
                    // (last argument 0). For example 40 local and 40 priority entries take the
                    // first form, 40 and 38 the second.
                    if (tempUpCom.isFileExists(UpdateTemplateConstants.getVersionControlFileAtLocal())) {
                        int localTemplates = tempUpCom.countTemplates(UpdateTemplateConstants.getVersionControlFileAtLocal(), 0);
                        int priorityTemplates = tempUpCom.countTemplates(UpdateTemplateConstants.getPriorityFileAtServer(), 1);
                        if (localTemplates == priorityTemplates) {
                            // Update templates in Local if it is only priorityFiles updated in server
                            compareXMLHash = tempUpCom.compareXML(UpdateTemplateConstants.getVersionControlFileAtServer(), UpdateTemplateConstants.getPriorityFileAtServer(), 2);
                        } else {
                            // Update templates in Local if it is only local files removed in server
                            compareXMLHash = tempUpCom.compareXML(UpdateTemplateConstants.getVersionControlFileAtServer(), UpdateTemplateConstants.getVersionControlFileAtLocal(), 0);
                        }

                        size = compareXMLHash.size();
                        if (compareXMLHash != null && size > 0) {
                            tempUpCom.updateTemplates(compareXMLHash);
                        }
                    }
                    // Runs whenever there is still no local version file. visitAllDirs reporting 0
                    // leads to a full compare against the server; any other result means templates
                    // are already on disk, so a version file is written from the local folder
                    // instead of downloading anything.
                    if (!tempUpCom.isFileExists(UpdateTemplateConstants.getVersionControlFileAtLocal())) {
                        int templateFound = tempUpCom.visitAllDirs(UpdateTemplateConstants.destinationDirectory);
                        if (templateFound == 0) {
                            // Update templates in Local
                            compareXMLHash = tempUpCom.compareXML(UpdateTemplateConstants.getVersionControlFileAtServer(), UpdateTemplateConstants.getVersionControlFileAtLocal(), 0);
                            size = compareXMLHash.size();
                            if (compareXMLHash != null && size > 0) {
                                tempUpCom.updateTemplates(compareXMLHash);
                            }
                        } else {
                            Hashtable localXMLHash = tempUpCom.makeHashTableForLocalTemplates(UpdateTemplateConstants.destinationDirectory);
                            size = localXMLHash.size();
                            if (localXMLHash != null && size > 0) {
                                new VersionFileWriter(UpdateTemplateConstants.getVersionControlFileAtLocal(), localXMLHash);
                            }
                        }
                    }
                    /**
                     * Template update Ends here
                     */

                    /**
                     * Maskfile update code start here....
                     */
                    compareXMLHash = null;
                    size = 0;
                    // Same two-stage sync as the templates, using the mask file constants, and
                    // passing the mask file root and version element names when the version file
                    // is written.
                    MaskFileUpdateCompare maskfileUpCom = new MaskFileUpdateCompare(imageMain1);
                    if (maskfileUpCom.isFileExists(UpdateMaskFileConstants.getVersionControlFileAtLocal())) {

                        int localMaskFiles = maskfileUpCom.countMaskFiles(UpdateMaskFileConstants.getVersionControlFileAtLocal(), 0);
                        int priorityMaskFiles = maskfileUpCom.countMaskFiles(UpdateMaskFileConstants.getPriorityFileAtServer(), 1);
                        if (localMaskFiles == priorityMaskFiles) {
                            // Update MaskFiles in Local if it is only priorityFiles updated in server
                            compareXMLHash = maskfileUpCom.compareXML(UpdateMaskFileConstants.getVersionControlFileAtServer(), UpdateMaskFileConstants.getPriorityFileAtServer(), 2);
                        } else {
                            // Update MaskFiles in Local if it is only local files removed in server
                            compareXMLHash = maskfileUpCom.compareXML(UpdateMaskFileConstants.getVersionControlFileAtServer(), UpdateMaskFileConstants.getVersionControlFileAtLocal(), 0);
                        }

                        size = compareXMLHash.size();
                        if (compareXMLHash != null && size > 0) {
                            maskfileUpCom.updateMaskFiles(compareXMLHash);
                        }
                    }
                    if (!maskfileUpCom.isFileExists(UpdateMaskFileConstants.getVersionControlFileAtLocal())) {
                        int templateFound = maskfileUpCom.visitAllDirs(UpdateMaskFileConstants.destinationDirectory);
                        if (templateFound == 0) {
                            // Update MaskFiles in Local
                            compareXMLHash = maskfileUpCom.compareXML(UpdateMaskFileConstants.getVersionControlFileAtServer(), UpdateMaskFileConstants.getVersionControlFileAtLocal(), 0);
                            size = compareXMLHash.size();
                            if (compareXMLHash != null && size > 0) {
                                maskfileUpCom.updateMaskFiles(compareXMLHash);
                            }
                        } else {
                            Hashtable localXMLHash = maskfileUpCom.makeHashTableForLocalMaskFiles(UpdateMaskFileConstants.destinationDirectory);
                            size = localXMLHash.size();
                            if (localXMLHash != null && size > 0) {
                                new VersionFileWriter(UpdateMaskFileConstants.getVersionControlFileAtLocal(), localXMLHash, UpdateMaskFileConstants.rootElementName, UpdateMaskFileConstants.versionInfoElementName);
                            }
                        }
                    }
                }
            }
        });
        t.setPriority(Thread.MIN_PRIORITY);
        t.start();
    }

    /**
     * Handles a user-started check on its own thread: waits until a connection is seen or the user
     * cancels, shows a non-modal Checking dialog, runs checkForUpdates and then reports an error,
     * that no update is needed, or the update offer.
     */
    public void runManualUpdate() {
        Thread t = new Thread(new Runnable() {

            public void run() {
                bManualUpdate = true;
                boolean connected = false;
                // The wait cursor covers only the connection probe, which may take a while.
                imageMain1.setCursor(new Cursor(Cursor.WAIT_CURSOR));
                connected = SystemUtils.checkInternetConnection();
                imageMain1.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
                boolean bCancel = false;
                // The loop ends when a probe succeeds or when Cancel was chosen; Cancel also sets
                // connected, but the bCancel test at the top returns before anything else runs.
                while (true) {
                    if (bCancel) {
                        return;
                    }
                    if (connected) {
                        break;
                    }
                    String strMessage = "<html>Please make sure you are connected to the Internet and <p>then press \"OK\".<p><p>If you feel that you have received this message in error please <p>check to see if your firewall is blocking the connection, then <p>restart the program.";
                    Object[] options = {"Cancel", "OK"};
                    // Options are ordered Cancel, OK, so index 0 is Cancel and OK is preselected;
                    // closing the dialog returns -1, which counts as OK and probes again.
                    int n = JOptionPane.showOptionDialog(imageMain1, strMessage, "Connect to Internet", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE, null, options, options[1]);
                    if (n == 0) {
                        bCancel = true;
                        connected = true;
                    } else {
                        imageMain1.setCursor(new Cursor(Cursor.WAIT_CURSOR));
                        connected = SystemUtils.checkInternetConnection();
                        imageMain1.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
                    }
                }

                // Non-modal, so this thread goes on to run the check while the dialog shows;
                // closing it clears bKeepRunning, which suppresses the offer below.
                setupDialog(false);
                if (jDialog != null) {
                    jDialog.getContentPane().add(new JLabel("<html><font size=+1>  Checking for updates. Please wait..."));
                    jDialog.setVisible(true);
                }
                ArrayList list = null;
                boolean error = false;
                String strError = "";
                try {
                    list = checkForUpdates();
                } catch (FileNotFoundException fnfe) {
                    fnfe.printStackTrace();
                } catch (Exception ioe) {
                    error = true;
                    strError = ioe.toString();
                    ioe.printStackTrace();
                }
                if (jDialog != null) {
                    jDialog.dispose();
                    jDialog = null;
                }

                if (error) {
                    String msg = "<html>PLEASE NOTE: There was an error when checking for updates. Please make sure you are logged " +
                            "<p>into this computer as a user who has permissions to modify program files (the computer's " +
                            "<p>administrator). If this problem persists, please report the following error to TorbeRel :" +
                            "<p><p>" + strError;
                    SwingUtils.showMessageLater(imageMain1, msg, "Error Checking For Updates", JOptionPane.WARNING_MESSAGE);
                } else if (list == null) {
                    String strMessage = "<html>No update necessary. You have the most current version!";
                    SwingUtils.showMessageLater(imageMain1, strMessage, "No update necessary", JOptionPane.INFORMATION_MESSAGE);
                } else if (bKeepRunning) {
                    showUpdateMessage(list);
                }
            }
        });
        t.start();
    }

    /**
     * Applies album company updates without asking or restarting; skipped for the Web Start build
     * and when there is no default lab settings folder.
     */
    private void runWebstartUpdates() {
        if (SystemPreferences.isWebstartVersion()) {
            return;
        }
        File updateDir = SystemPreferences.getLabSettingsFolder();
        if (updateDir == null) {
            return;
        }
        fileUpdateLog = new File(updateDir, strUpdateLogName);
        ArrayList updates = new ArrayList();
        try {
            // An empty prefix makes the description field hold only the album text when albums
            // qualify.
            checkForAlbumUpdates(updates, "");
            if (updates.size() > 0) {
                silentAlbumCompanyWithoutRestart(updates);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the update-file elements that need installing, or null when none do or when the lab
     * has no settings folder. When no lab is loaded the first lab from LabManager is used, so at
     * least one lab must be known.
     */
    public ArrayList checkForUpdates() throws Exception {
        // use the currently loaded lab, or the first known lab if none is loaded
        LabPrintLab currentLab = imageMain1.getLab();
        if (currentLab == null) {
            currentLab = (LabPrintLab) LabManager.getInstance().getLabList().get(0);
        }
        // figure out the logs directory to store the update logs within.
        File updateDir = SystemPreferences.getLabSettingsFolder(currentLab);
        if (updateDir == null) {
            return null;
        }
        fileUpdateLog = new File(updateDir, strUpdateLogName);

        // A failed download throws here, ending the check before any version is compared.
        downloadUpdateLog();
        ArrayList updateList = checkVersions();
        if (updateList == null || updateList.size() == 0) {
            return null;
        }
        // The log file is removed only when updates were found; the returned elements live in its
        // parsed document in memory, not in the file.
        FileUtils.deleteFile(fileUpdateLog);
        return updateList;
    }

    /**
     * Builds and shows the offer dialog on its own thread; Update disposes it and starts update
     * with the same list, Cancel only disposes it.
     */
    private void showUpdateMessage(final ArrayList fileList) {
        Thread thread = new Thread(new Runnable() {

            public void run() {
                // Non-modal and owned by the main window, so the program stays usable while the
                // offer is open.
                final JDialog jUpdateDialog = new JDialog(imageMain1, false);
                jUpdateDialog.setTitle("Web Update");

                // TableLayout grid: columns are a 10-pixel margin, a filling column, two button
                // columns 10 pixels apart and a margin, the button columns taking their preferred
                // width on Mac and 110 pixels elsewhere. Rows hold the 70-pixel title, the filling
                // description area, the 25-pixel size label and the 30-pixel buttons, each
                // separated by 10 pixels.
                double dbRow1 = 70.0;
                double baseButtonSize = SystemPreferences.isMac ? TableLayout.PREFERRED : 110;
                double[][] size = {{10, TableLayout.FILL, baseButtonSize, 10, baseButtonSize, 10}, //cols
                {10, dbRow1, 10, TableLayout.FILL, 10, 25, 10, 30, 10} //rows
                };

                Container c = jUpdateDialog.getContentPane();
                c.setLayout(new TableLayout(size));
                String title = "<html><font size=+1>Web Update Available";
                if (updateUrgency != null && updateUrgency.equals(URGENT)) {
                    title = "<html><font size=4>URGENT UPDATE:<font size =3>Please run the update immediately";
                }
                title += "<font size=3><p><p>PLEASE NOTE: You will have to restart the program after updating.";

                // Constraint 1,1,4,1 spans columns 1 to 4 of row 1; the description and size label
                // use the same span in rows 3 and 5, and the buttons sit in columns 2 and 4 of row
                // 7.
                c.add(new JLabel(title), "1,1,4,1");
                String des = strUpdateDescription;
                // Null and empty descriptions get different fallback texts; after checkVersions
                // the field starts with <html>, so neither fallback applies then.
                if (des == null) {
                    des = "No descripion of update available.";
                } else if (des.equals("")) {
                    des = "No description available";
                }
                JLabel lbl = new JLabel(des);
                double[][] s = {{350}, {TableLayout.FILL}};
                JPanel panel = new JPanel(new TableLayout(s));
                panel.add(lbl, "0,0,l,t");
                JScrollPane scroll = new JScrollPane(panel);
                c.add(scroll, "1,3,4,3");
                if (strEstDownloadTime != null) {
                    c.add(new JLabel(strEstDownloadTime), "1,5,4,5");
                }
                JButton jbtn = new JButton("Cancel");
                jbtn.addActionListener(new ActionListener() {

                    public void actionPerformed(ActionEvent ae) {
                        jUpdateDialog.dispose();
                    }
                });
                c.add(jbtn, "2,7");
                jbtn = new JButton("Update");
                jbtn.addActionListener(new ActionListener() {

                    // Runs on the event thread; update's own modal dialog then holds this handler
                    // while its worker downloads.
                    public void actionPerformed(ActionEvent ae) {
                        jUpdateDialog.dispose();
                        update(fileList);
                    }
                });
                c.add(jbtn, "4,7");
                int w = 400;
                int h = 450;
                jUpdateDialog.setResizable(false);
                jUpdateDialog.setSize(w, h);
                // position the dialog near the center of the screen.
                Dimension screenDim = SystemUtils.getScreenDimension();
                // Centres the 400x450 dialog on the screen and shifts it 10 pixels right: on a
                // 1920x1080 screen it lands at 770, 315.
                jUpdateDialog.setLocation((int) (screenDim.getWidth() / 2 - (w / 2)) + 10, (int) ((screenDim.getHeight() / 2) - (h / 2)));
                // Only automatic checks wait; the poll repeats every second with no limit, and an
                // interrupt is printed and polling continues.
                if (!bManualUpdate) {
                    //wait for main window to be in front.
                    while (!imageMain1.isFocused()) {
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
                jUpdateDialog.setVisible(true);
            }
        });
        thread.start();
    }

    /**
     * Reads the downloaded main log and returns the update-file elements whose version is newer
     * than the local log, then adds lab, installed-lab and album candidates. It also resets the
     * description, reads the urgency and recomputes the size label. Returns an empty list, never
     * null, when the log is missing or cannot be parsed.
     */
    public ArrayList checkVersions() {
        ArrayList filesToUpdate = new ArrayList();
        if (fileUpdateLog == null) {
            return filesToUpdate;
        }
        Document doc = null;
        try {
            doc = XmlUtils.getDocument(fileUpdateLog);
        } catch (Exception ioe) {
            System.err.println("There was an error opening up the update xml log " + ioe);
            return filesToUpdate;
        }
        if (doc == null) {
            return filesToUpdate;
        }

        NodeList nList = doc.getElementsByTagName(UPDATE_FILE);
        // An element is kept only when its os child equals the current system name or all,
        // ignoring case; the same filter is repeated for every log below.
        String currentOS = SystemPreferences.isMac ? MACINTOSH : WINDOWS;
        // The Web Start build ignores program files from the main log but still looks at lab and
        // album logs.
        if (!SystemPreferences.isWebstartVersion()) {
            for (int ct = 0; ct < nList.getLength(); ct++) {
                Node node = nList.item(ct);
                if (node instanceof Element) {
                    Element elem = (Element) node;
                    String strOS = XmlUtils.getNodeValue(elem, OS);
                    if (currentOS.equalsIgnoreCase(strOS) || ALL.equalsIgnoreCase(strOS)) {
                        String strName = XmlUtils.getNodeValue(elem, FILE_NAME);
                        String strVersion = XmlUtils.getNodeValue(elem, VERSION);
                        String strLocation = XmlUtils.getNodeValue(elem, FILE_LOCATION);
                        String strLabID = XmlUtils.getNodeValue(elem, LAB_ID);
                        // True when the target has no local log or its log lists a lower version;
                        // see checkLocalFileVersion.
                        boolean b = checkLocalFileVersion(strName, strLocation, strVersion, strLabID);
                        if (b) {
                            addToTotalDownloadSize(XmlUtils.getNodeValue(elem, DOWNLOAD_PATH));
                            filesToUpdate.add(elem);
                        }
                    }
                }
            }
        }
        // add on the description for the updates.... only if the updates have been found.
        strUpdateDescription = "<html>";
        // The main description is fetched only when main-log files qualify, but the <html> prefix
        // is set either way so later parts can append to it.
        if (filesToUpdate.size() > 0) {
            String progDes = getUpdateDescription(XmlUtils.getNodeValue(doc, DESCRIPTION));
            if (progDes != null) {
                strUpdateDescription += progDes;
            }
        }
        // also check to see the urgency.
        updateUrgency = XmlUtils.getNodeValue(doc, URGENCY);
        // Lab Lite installs check the .lab files on disk through assessInstalledLabs; other
        // installs check the remote log of the currently loaded lab.
        if (imageMain1 != null && imageMain1.isLabLite()) {
            assessInstalledLabs(filesToUpdate);
        } else if (imageMain1 != null) {// now get the lab update information   
            doc = getLabDocument();
            if (doc != null) {
                nList = doc.getElementsByTagName(UPDATE_FILE);
                if (nList != null) {
                    int filesAdded = 0;
                    for (int ct = 0; ct < nList.getLength(); ct++) {
                        Node node = nList.item(ct);
                        if (node instanceof Element) {
                            Element elem = (Element) node;
                            String strOS = XmlUtils.getNodeValue(elem, OS);
                            if (currentOS.equalsIgnoreCase(strOS) || ALL.equalsIgnoreCase(strOS)) {
                                String labName = XmlUtils.getNodeValue(elem, FILE_NAME);
                                String labVer = XmlUtils.getNodeValue(elem, VERSION);
                                String labLoc = XmlUtils.getNodeValue(elem, FILE_LOCATION);
                                String strLabID = XmlUtils.getNodeValue(elem, LAB_ID);
                                boolean bLab = checkLocalFileVersion(labName, labLoc, labVer, strLabID);
                                if (bLab) {
                                    filesAdded++;
                                    addToTotalDownloadSize(XmlUtils.getNodeValue(elem, DOWNLOAD_PATH));
                                    filesToUpdate.add(elem);
                                }
                            }
                        }
                    }
                    // The lab description is appended only when at least one lab file qualified.
                    if (filesAdded > 0) {
                        String strLabDes = getUpdateDescription(XmlUtils.getNodeValue(doc, DESCRIPTION));
                        if (strLabDes != null) {
                            strUpdateDescription += strLabDes;
                        }
                    }
                }
            }
        }
        // Album updates are added only for Lab Lite and not while a forced hot fix runs.
        if (ImageMain.mainImageMain.isLabLite() && !isRunningForcedHotfix) {
            checkForAlbumUpdates(filesToUpdate, strUpdateDescription);
        }
        // if there are files to deliver, create the estimated download size description.
        if (filesToUpdate.size() > 0) {
            // Bytes become whole kilobytes by integer division before the double is formed.
            // Example: 2,500,000 bytes gives 2500.0, which is over 1000, so 2.5 and the label
            // 2.5M; 500,000 bytes gives 500.0 and the label 500K. The M branch keeps one digit
            // after the point, the K branch none.
            double size = intTotalDownloadSize / 1000;
            String strSize = String.valueOf(size);
            if (size > 1000) {
                size = size / 1000;
                strSize = String.valueOf(size);
                strSize = strSize.substring(0, strSize.indexOf(".") + 2) + "M";
            } else {
                strSize = strSize.substring(0, strSize.indexOf(".")) + "K";
            }
            strEstDownloadTime = "<html><b>Total download size: " + strSize;
        }
        return filesToUpdate;
    }

    /**
     * Appends qualifying album elements to filesToUpdate with the same OS and version filter as
     * checkVersions. When any qualify, the description field becomes the given prefix plus the
     * album description, so callers pass the current description to append to it or an empty
     * string to start fresh.
     */
    private void checkForAlbumUpdates(ArrayList filesToUpdate, String strUpdateDescription) {
        String currentOS = SystemPreferences.isMac ? MACINTOSH : WINDOWS;
        Document doc = getAlbumDocument();
        if (doc != null) {
            NodeList nList = doc.getElementsByTagName(UPDATE_FILE);
            if (nList != null) {
                int filesAdded = 0;
                for (int ct = 0; ct < nList.getLength(); ct++) {
                    Node node = nList.item(ct);
                    if (node instanceof Element) {
                        Element elem = (Element) node;
                        String strOS = XmlUtils.getNodeValue(elem, OS);
                        if (currentOS.equalsIgnoreCase(strOS) || ALL.equalsIgnoreCase(strOS)) {
                            String albumName = XmlUtils.getNodeValue(elem, FILE_NAME);
                            String albumVer = XmlUtils.getNodeValue(elem, VERSION);
                            String albumLoc = XmlUtils.getNodeValue(elem, FILE_LOCATION);
                            String strLabID = XmlUtils.getNodeValue(elem, LAB_ID);
                            boolean bAlbum = checkLocalFileVersion(albumName, albumLoc, albumVer, strLabID);
                            if (bAlbum) {
                                filesAdded++;
                                addToTotalDownloadSize(XmlUtils.getNodeValue(elem, DOWNLOAD_PATH));
                                filesToUpdate.add(elem);
                            }
                        }
                    }
                }
                if (filesAdded > 0) {
                    String strAlbumDes = getUpdateDescription(XmlUtils.getNodeValue(doc, DESCRIPTION));
                    if (strAlbumDes != null) {
                        this.strUpdateDescription = strUpdateDescription + strAlbumDes;
                    }
                }
            }
        }
    }

    /**
     * For Lab Lite: scans the .lab files in the Lab Lite labs directory and, for each whose lab-id
     * matches the loaded project lab, fetches that lab's remote log and adds its qualifying
     * update-file elements to filesToUpdate, with their location adjusted and their description
     * appended.
     */
    public void assessInstalledLabs(ArrayList filesToUpdate) {

        String targetOS = null;
        String systemOS = SystemPreferences.isMac ? MACINTOSH : WINDOWS;

        FilenameFilter labFilter = new FilenameFilter() {

            public boolean accept(File dir, String filename) {
                return filename.endsWith(".lab");
            }
        };

        File[] mountedLabFileSet = SystemPreferences.getLabLiteLabsDirectory().listFiles(labFilter);
        int mountedLabFileCnt = mountedLabFileSet.length;
        for (int mountedLabFileIdx = 0; mountedLabFileIdx < mountedLabFileCnt; mountedLabFileIdx++) {
            // A per-file try: a .lab file that fails to parse, or a remote log that cannot be
            // read, is printed and the loop goes on to the next file.
            try {
                LabPrintLab projectLab = ImageMain.mainImageMain.getLab();
                if (projectLab != null) {
                    String projectCatalogIden = projectLab.getLabID();
                    Document mountedCatalogDocument = XmlUtils.getDocument(mountedLabFileSet[mountedLabFileIdx]);
                    String mountedCatalogIden = XmlUtils.getNodeValue(mountedCatalogDocument, LAB_ID);
                    if (projectCatalogIden.equals(mountedCatalogIden)) {
                        String updatedLabIden = mountedCatalogIden;
                        Document updatedLabDocument = getLabDocument(updatedLabIden);
                        NodeList updatedLabList = updatedLabDocument.getElementsByTagName(UPDATE_FILE);
                        int updateLabCnt = updatedLabList.getLength();
                        for (int updateLabIdx = 0; updateLabIdx < updateLabCnt; updateLabIdx++) {
                            if (updatedLabList.item(updateLabIdx) instanceof Element) {
                                Element updatedLabData = (Element) updatedLabList.item(updateLabIdx);
                                targetOS = XmlUtils.getNodeValue(updatedLabData, OS);
                                if (systemOS.equalsIgnoreCase(targetOS) || ALL.equalsIgnoreCase(targetOS)) {
                                    String updatedLabName = XmlUtils.getNodeValue(updatedLabData, FILE_NAME);
                                    String updatedLabHome = XmlUtils.getNodeValue(updatedLabData, FILE_LOCATION);
                                    String updatedLabPath = XmlUtils.getNodeValue(updatedLabData, DOWNLOAD_PATH);
                                    String updatedLabVersion = XmlUtils.getNodeValue(updatedLabData, VERSION);
                                    // Entries aimed at the lab settings folder are redirected to
                                    // <lab id>.lab in the Lab Lite directory, so both the version
                                    // check here and the later download use that place; with lab
                                    // id 123 the name becomes 123.lab.
                                    if (updatedLabHome.equalsIgnoreCase("lab-settings-dir")) {
                                        updatedLabName = updatedLabIden + ".lab";
                                        updatedLabHome = "lab-lite-dir";
                                    }
                                    if (checkLocalFileVersion(updatedLabName, updatedLabHome, updatedLabVersion, updatedLabIden)) {
                                        String updatedLabInfo = XmlUtils.getNodeValue(updatedLabDocument, DESCRIPTION);
                                        // Writes the new location into the element itself, because
                                        // update reads file-location from the element, not from
                                        // these locals.
                                        XmlUtils.setNodeData(updatedLabData, FILE_LOCATION, updatedLabHome);
                                        addToTotalDownloadSize(updatedLabPath);
                                        filesToUpdate.add(updatedLabData);
                                        updatedLabInfo = getUpdateDescription(updatedLabInfo);
                                        if (updatedLabInfo != null) {
                                            strUpdateDescription += updatedLabInfo;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (Exception exception) {
                exception.printStackTrace();
                System.err.println("Invalid lab xml file!: " + mountedLabFileSet[mountedLabFileIdx].getAbsolutePath() + " " + exception);
            }
        }
    }

    /**
     * Fetches one lab's update log as a parsed document; the query carries the user id, the
     * URL-encoded version and build, the OS code and the lab id. Returns null when
     * ImageMain.IS_STAND_ALONE_CIS is set and on any failure.
     */
    private Document getLabDocument(String labID) {
        // connect via http
        if (!(ImageMain.IS_STAND_ALONE_CIS)) {
            String path = "http://www.vendor.example/updates/labs/" + labID + "/" + "update_log.php" + "?uid=" + getPhotographerID() + "&version=" + getSoftwareVersion() + "&build=" + getSoftwareBuild()
                    + "&os=" + getOS() + "&lid=" + labID;
            try {
                return getRemoteDocument(path);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }
        return null;
    }

    /**
     * Null when there is no main window or no loaded lab; otherwise delegates with the loaded
     * lab's id.
     */
    private Document getLabDocument() {
        if (imageMain1 == null) {
            return null;
        }
        LabPrintLab lab = imageMain1.getLab();
        if (lab == null) {
            return null;
        }
        String labID = lab.getLabID();
        return getLabDocument(labID);
    }

    /**
     * Fetches the album update log only when ImageMain.IS_DSLP is set, otherwise null. Besides the
     * usual parameters it sends alcos: the name of each subdirectory of the album companies
     * program directory, URL-encoded and joined by |*|, so folders A Co and B give A+Co|*|B.
     */
    private Document getAlbumDocument() {
        // connect via http
        if (ImageMain.IS_DSLP) {
            LabPrintLab lab = imageMain1.getLab();
            String labID = "";
            if (lab != null) {
                labID = lab.getLabID();
            }
            String path = "http://www.vendor.example/updates/albums/update_log.php" + "?uid=" + getPhotographerID() + "&version=" + getSoftwareVersion() + "&build=" + getSoftwareBuild()
                    + "&os=" + getOS() + "&lid=" + labID;
            StringBuffer buff = new StringBuffer();
            File[] files = new File(SystemPreferences.getAlbumCompaniesProgramDirectory().getAbsolutePath()).listFiles();
            for (int ct = 0; ct < files.length; ct++) {
                if (files[ct].isDirectory()) {
                    // The separator is added before every name except the first.
                    if (!"".equals(buff.toString())) {
                        buff.append("|*|");
                    }
                    buff.append(encode(files[ct].getName()));
                }
            }
            path += "&alcos=" + buff.toString();
            try {
                return getRemoteDocument(path);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }
        return null;
    }

    /**
     * Downloads a URL to remote_update_log beside the main log with three tries, parses it and
     * deletes the temporary file whether parsing worked or not. Parse errors are rethrown as a
     * plain Exception carrying the cause in its message.
     */
    private Document getRemoteDocument(String strPath) throws Exception {
        URL url = new URL(strPath);
        // Sets fileUpdateLog from the default lab settings folder when no earlier step has;
        // without such a folder nothing is fetched and null is returned.
        if (fileUpdateLog == null) {
            File updateDir = SystemPreferences.getLabSettingsFolder();
            if (updateDir == null) {
                return null;
            }
            fileUpdateLog = new File(updateDir, strUpdateLogName);
        }
        File labUpdateFile = new File(fileUpdateLog.getParentFile(), "remote_update_log");
        downloadFile(url, labUpdateFile, 3, null);
        Document doc = null;
        try {
            doc = XmlUtils.getDocument(labUpdateFile);
        } catch (Exception e) {
            Exception ee = new Exception("Error parsing lab catalog version xml: " + e);
            throw ee;
        } finally {
            FileUtils.deleteFile(labUpdateFile);
        }
        return doc;
    }

    /**
     * Adds the Content-Length reported for a download URL to the running total; a bad URL or
     * connection error is printed and nothing is added.
     */
    private void addToTotalDownloadSize(String strPath) {
        try {
            URL url = new URL(strPath);
            URLConnection c = url.openConnection();
            intTotalDownloadSize += c.getContentLength();
        } catch (Exception e) {
            System.err.println(" error getting the size of a file to download " + e);
        }
    }

    /**
     * Downloads a description text to a description file beside the main log, joins its lines with
     * no separator and deletes the file. Any failure, including a null URL or an unset log
     * location, returns null.
     */
    private String getUpdateDescription(String strURL) {
        try {
            URL url = new URL(strURL);
            File desFile = new File(fileUpdateLog.getParentFile(), "description");
            boolean b = downloadFile(url, desFile, 3, null);
            if (b) {
                InputStreamReader rReader = new FileReader(desFile);
                BufferedReader in = new BufferedReader(rReader);
                String des = "";
                for (String str = in.readLine(); str != null; str = in.readLine()) {
                    des += str;
                }
                try {
                    in.close();
                    rReader.close();
                } catch (Exception e) {
                    System.err.println(" could not close input streams from reading the description of the updates " + e);
                }
                FileUtils.deleteFile(desFile);
                return des;
            } else {
                return null;
            }
        } catch (Exception e) {
            System.err.println(" the error in downloading the description is " + e);
        }
        return null;
    }

    private boolean checkLocalFileVersion(String strName, String strLocation, String strVersion, String labID) {
        File path = null;
        // Lab templates resolve per lab, and their log is the template folder's own name plus .log
        // in its parent, matching updateLabTemplates, which logs the folder itself.
        if ("lab-templates-dir".equals(strLocation)) {
            path = SystemPreferences.getLabDigitalTemplateDir(labID);
        } else {
            path = SystemPreferences.getSystemLocation(strLocation);
        }
        if (path == null) {
            return false;
        }
        File uFile = new File(path, strName + ".log");
        if ("lab-templates-dir".equals(strLocation)) {
            uFile = new File(path.getParentFile(), path.getName() + ".log");
        }
        if (!uFile.exists()) {
            return true;
        } else {
            String strHighestVersion = null;
            try {
                // A read error is printed and the versions read so far are still used.
                InputStreamReader fReader = new FileReader(uFile);
                BufferedReader br = new BufferedReader(fReader);
                for (String str = br.readLine(); str != null; str = br.readLine()) {
                    str = str.trim();
                    strHighestVersion = getHigherVersion(strHighestVersion, str);
                    if (strHighestVersion != null) {
                        strHighestVersion.trim();
                    }
                }
                br.close();
                fReader.close();
            } catch (Exception e) {
                System.err.println(" THERE WAS AN ERROR reading a log of a local file version " + e);
            }
            // now compare the highest local version with the online version
            String topVer = getHigherVersion(strHighestVersion, strVersion);
            if (topVer == null) {
                return false;
            }
            if (strHighestVersion == null) {
                return false;
            }
            topVer = topVer.trim();
            strHighestVersion = strHighestVersion.trim();
            return !topVer.equals(strHighestVersion);
        }
    }

    /**
     * Compares dotted numeric versions part by part and returns the higher string; ties, and a
     * ver1 that runs out of parts first, return ver2. Null or empty on one side returns the other,
     * and any non-numeric part returns null. Examples: 1.2 against 1.10 gives 1.10 because 2 is
     * less than 10, 1.3 against 1.2 gives 1.3, 1.2 against 1.2.1 gives 1.2.1, and 1.2.1 against
     * 1.2 gives 1.2.1.
     */
    private String getHigherVersion(String ver1, String ver2) {
        if (ver1 == null) {
            return ver2;
        }
        if (ver2 == null) {
            return ver1;
        }
        if (ver1.equals("")) {
            return ver2;
        }
        if (ver2.equals("")) {
            return ver1;
        }
        StringTokenizer tok1 = new StringTokenizer(ver1, ".");
        StringTokenizer tok2 = new StringTokenizer(ver2, ".");
        // Each pass takes one part from each side: equal parts go on to the next pass, a larger
        // ver1 part returns ver1, and a larger ver2 part breaks out to return ver2.
        while (true) {
            if (!tok1.hasMoreTokens() && !tok2.hasMoreTokens()) {
                return ver2;
            }
            if (!tok1.hasMoreTokens()) {
                return ver2;
            }
            if (!tok2.hasMoreTokens()) {
                return ver1;
            }

            String str1 = tok1.nextToken();
            String str2 = tok2.nextToken();
            int i1 = -1;
            int i2 = -1;
            try {
                i1 = Integer.parseInt(str1);
                i2 = Integer.parseInt(str2);
            } catch (Exception e) {
                System.err.println(" THERE was an error trying to parse a version in the update functionality " + e);
                return null;
            }
            if (i1 > i2 || i2 == -1) {
                return ver1;
            }
            if (!(i1 >= i2 && i1 != -1)) {
                break;
            }
        }
        return ver2;
    }

    private String getPhotographerID() {
        // The registered user id from Registration for the query string, or an empty string when
        // it has none.
        String uid = Registration.getPhotographerID();
        return (uid == null) ? "" : uid;
    }

    private String getSoftwareBuild() {
        return encode(ImageMain.BUILD_NUMBER);
    }

    private String getSoftwareVersion() {
        return encode(ImageMain.VERSION_NUMBER);
    }

    /**
     * URL-encodes with UTF-8; the raw text is used only when UTF-8 is reported unsupported.
     */
    private String encode(String string) {
        String encoded;
        try {
            encoded = URLEncoder.encode(string, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            encoded = string;
        }
        return encoded;
    }

    private String getOS() {
        // OS code for query strings: 2 on Mac and 1 otherwise, distinct from the macintosh and
        // windows names matched in the logs.
        return SystemPreferences.isMac ? "2" : "1";
    }

    /**
     * Fetches the main update log into fileUpdateLog with a single attempt, so fileUpdateLog must
     * be set first as checkForUpdates does. The lab id is empty when no lab is loaded; a malformed
     * URL or a failed download throws IOException.
     */
    private void downloadUpdateLog() throws Exception {
        LabPrintLab lab = imageMain1.getLab();
        String labID = "";
        if (lab != null) {
            labID = lab.getLabID();
        }
        URL url = null;
        String strURL = WebUtils.SERVER_UPDATE_LOG_PATH + "?uid=" + getPhotographerID() + "&version=" + getSoftwareVersion() + "&build=" + getSoftwareBuild() + "&os=" + getOS()
                + "&lid=" + labID;
        try {
            url = new URL(strURL);
        } catch (MalformedURLException mue) {
            IOException ioe = new IOException(" BAD URL in web update " + mue);
            mue.printStackTrace();
            throw ioe;
        }
        if (!downloadFile(url, fileUpdateLog, 1, null)) {
            throw new IOException(" could not download the update log from " + strURL);
        }
    }

    /**
     * Calls WebUtils.downloadFile up to tries times and returns true at the first success; tries
     * of 0 returns false at once, and an exception from any attempt ends the loop and reaches the
     * caller.
     */
    final boolean downloadFile(URL url, File outFile, int tries, TaskbarListener jProg) throws Exception {
        for (int ct = 0; ct < tries; ct++) {
            if (WebUtils.downloadFile(url, outFile, jProg)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Silent path used by runWebstartUpdates: each element is downloaded to <name>.tmp in its
     * location, and entries for album-co-dir are unpacked by updateAlbum with no prompt and no
     * restart. A bad URL throws and stops the remaining elements.
     */
    private void silentAlbumCompanyWithoutRestart(ArrayList list) throws Exception {
        Iterator itr = list.iterator();
        while (itr.hasNext()) {
            Element elem = (Element) itr.next();
            if (elem != null) {
                String strName = XmlUtils.getNodeValue(elem, FILE_NAME);
                String strVersion = XmlUtils.getNodeValue(elem, VERSION);
                String strLocation = XmlUtils.getNodeValue(elem, FILE_LOCATION);
                String strDownloadPath = XmlUtils.getNodeValue(elem, DOWNLOAD_PATH);
                // The target folder is created when missing; a null result skips the element.
                File path = FileUtils.makeDirExist(SystemPreferences.getSystemLocation(strLocation));
                if (path != null) {
                    File uFile = new File(path, strName + TEMP_EXTENSION);
                    URL url = new URL(strDownloadPath);
                    boolean b = downloadFile(url, uFile, 3, null);
                    if (b) {
                        File downloadedFile = new File(path, strName);
                        if (strLocation.equals("album-co-dir")) {
                            /**
                             * album companies are unzipped in place without restarting;
                             * updateAlbum records the new version and removes the download.
                             */
                            updateAlbum(uFile, downloadedFile, strVersion);
                        }
                    }
                }
            }
        }

    }

    /**
     * Interactive install of a confirmed list. A modal progress dialog with a Cancel button holds
     * the caller while a maximum-priority worker downloads each element and sorts it into one of
     * several outcomes, then hands queued files to the updater and exits through
     * moveVersion5TempFiles when anything needs it.
     */
    private void update(final ArrayList list) {
        // create the progress bar.
        setupDialog(true);
        final ProgressBarDialog jProg = new ProgressBarDialog(jDialog, 1, ImageMain.mainImageMain.getBounds());
        // Maps each downloaded .tmp file to the file it will replace; the worker fills it and
        // Cancel reads it, both under its lock.
        final HashMap downloadedFiles = new HashMap();
        // Maps each target file to its new version, used to write its log once it has been
        // replaced.
        final HashMap updatedLogFiles = new HashMap();
        jProg.setStringPainted(true);
        jDialog.getContentPane().add(jProg);
        // create the thread to actually download the files.        
        Thread t = new Thread() {

            public void run() {
                boolean bDownloadError = false;
                boolean bAlbumFileUpdated = false;
                boolean bDownloadedZip = false;
                boolean bDownloadedNonStandardZip = false;
                boolean bLabTemplatesUpdated = false;
                Iterator itr = list.iterator();
                // bKeepRunning is checked before each element, so a Cancel takes effect after the
                // element in progress.
                while (itr.hasNext() && bKeepRunning) {
                    Element elem = (Element) itr.next();
                    if (elem != null) {
                        String strName = XmlUtils.getNodeValue(elem, FILE_NAME);
                        String strVersion = XmlUtils.getNodeValue(elem, VERSION);
                        String strLocation = XmlUtils.getNodeValue(elem, FILE_LOCATION);
                        String strDownloadPath = XmlUtils.getNodeValue(elem, DOWNLOAD_PATH);
                        String labID = XmlUtils.getNodeValue(elem, LAB_ID);
                        // get the unzip, and see if that is included.
                        NodeList unzipList = elem.getElementsByTagName(UNZIP);
                        String unzip = null;
                        String unzipLocation = null;
                        String unzipCondition = null;
                        boolean keepZipFile = false;
                        if (unzipList.getLength() > 0) {
                            Element unzipElem = (Element) unzipList.item(0);
                            unzip = XmlUtils.getNodeValue(unzipElem);
                            unzipLocation = unzipElem.getAttribute(LOCATION);
                            unzipCondition = unzipElem.getAttribute(CONDITION);
                            if (unzipLocation.length() == 0) {
                                unzipLocation = null;
                            }
                            if (unzipCondition.length() == 0) {
                                unzipCondition = null;
                            }
                            String keepZipStr = unzipElem.getAttribute(KEEP_FILE);
                            keepZipFile = (keepZipStr != null && keepZipStr.equalsIgnoreCase("true"));
                        }
                        jProg.setValue(0);
                        File path = null;
                        // Lab templates download into a LabTemp<lab id> folder under the lab
                        // settings folder; updateLabTemplates deletes that folder afterwards.
                        if (strLocation.equals("lab-templates-dir")) {
                            path = FileUtils.makeDirExist(new File(SystemPreferences.getLabSettingsFolder(), "LabTemp" + labID));
                        } else {
                            path = FileUtils.makeDirExist(SystemPreferences.getSystemLocation(strLocation));
                        }
                        if (path != null) {
                            File uFile = new File(path, strName + TEMP_EXTENSION);
                            try {
                                URL url = new URL(strDownloadPath);
                                boolean b = downloadFile(url, uFile, 3, jProg);
                                if (b) {
                                    // Lab zips on a stand-alone projection or Lab Lite install:
                                    // unpack into the Lab Lite labs directory, remove the
                                    // extracted lab.xml.log and splash image, and turn lab.xml
                                    // into <lab id>.lab, replacing any older one, then log its
                                    // version.
                                    if ((ImageMain.IS_STAND_ALONE_PROJECTION && strName.endsWith("lab.zip")) || (ImageMain.mainImageMain.isLabLite() && strName.endsWith("lab.zip"))) {
                                        FileUtils fu = new FileUtils();
                                        fu.unzip(uFile, SystemPreferences.getLabLiteLabsDirectory(), null);
                                        FileUtils.deleteDir(uFile);
                                        File xmlLog = new File(SystemPreferences.getLabLiteLabsDirectory(), "lab.xml.log");
                                        if (xmlLog.exists()) {
                                            xmlLog.delete();
                                        }
                                        File splashScreen = new File(SystemPreferences.getLabLiteLabsDirectory(), "lab_splash_screen.gif");
                                        if (splashScreen.exists()) {
                                            splashScreen.delete();
                                        }
                                        File labFile = new File(SystemPreferences.getLabLiteLabsDirectory(), labID + ".lab");
                                        if (labFile.exists()) {
                                            labFile.delete();
                                        }
                                        File f = new File(SystemPreferences.getLabLiteLabsDirectory(), "lab.xml");
                                        f.renameTo(labFile);
                                        updateLog(labFile, strVersion);
                                        f.delete();
                                        bDownloadedZip = true;
                                    } else if (unzip != null && unzip.equalsIgnoreCase("true")) {
                                        // unzip the file to wherever needs to be unzipped.
                                        File unzipPath = path;
                                        // unzipPath may be another system location; the condition
                                        // tests that location's existence, and an unknown
                                        // condition value leaves unzipIsNeeded true.
                                        if (unzipLocation != null) {
                                            unzipPath = SystemPreferences.getSystemLocation(unzipLocation);
                                        }
                                        boolean unzipIsNeeded = true;
                                        if (unzipCondition != null) {
                                            if (unzipCondition.equals(ALWAYS)) {
                                                unzipIsNeeded = true;
                                            } else if (unzipCondition.equals(LOCATION_EXISTS)) {
                                                unzipIsNeeded = unzipPath.exists();
                                            } else if (unzipCondition.equals(LOCATION_DOES_NOT_EXIST)) {
                                                unzipIsNeeded = !unzipPath.exists();
                                            }
                                        }
                                        if (unzipIsNeeded) {
                                            FileUtils fu = new FileUtils();
                                            fu.unzip(uFile, unzipPath, null);
                                        }
                                        File downloadedFile = new File(path, strName);
                                        // Without keep-file the zip is removed now and the version
                                        // logged at once; with it, the zip is queued like any
                                        // other file so the .tmp later replaces the target.
                                        if (!keepZipFile) {
                                            FileUtils.deleteDir(uFile);
                                            updateLog(downloadedFile, strVersion);
                                        } else {
                                            synchronized (downloadedFiles) {
                                                downloadedFiles.put(uFile, downloadedFile);
                                                updatedLogFiles.put(downloadedFile, strVersion);
                                            }
                                        }
                                        // Set even when the condition skipped the unzip, so the
                                        // success message and exit path still follow.
                                        bDownloadedNonStandardZip = true;
                                    } else {
                                        // Plain files: album companies and lab templates are
                                        // installed now; anything else is queued for replacement
                                        // after the main window is disposed.
                                        File downloadedFile = new File(path, strName);
                                        if (strLocation.equals("album-co-dir")) {
                                            updateAlbum(uFile, downloadedFile, strVersion);
                                            bAlbumFileUpdated = true;
                                        } else if (strLocation.equals("lab-templates-dir")) {
                                            updateLabTemplates(uFile, downloadedFile, strVersion, jProg, labID);
                                            bLabTemplatesUpdated = true;
                                        } else {
                                            synchronized (downloadedFiles) {
                                                downloadedFiles.put(uFile, downloadedFile);
                                                updatedLogFiles.put(downloadedFile, strVersion);
                                            }
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                System.err.println("COULD NOT DOWNLOAD AN UPDATE FILE" + e);
                                e.printStackTrace();
                                // Marks the error but carries on with the next element.
                                bDownloadError = true;
                            }
                        }
                    }
                }//end while
                // now check whether this update needs to be done.
                jDialog.dispose();
                // Queued files or unpacked zips take this path; album- or template-only updates
                // end below with a message and a restart-only helper call.
                if ((bDownloadedNonStandardZip || bDownloadedZip || downloadedFiles.size() > 0) && bKeepRunning) {
                    String strMessage = "<html>Download of the new files was Successful! <p>TorbeRel will now close and update the existing system files. <p>Once the update is complete, the program will be restarted automatically.";
                    JOptionPane.showMessageDialog(ImageMain.mainImageMain, strMessage, "Download Complete!", JOptionPane.INFORMATION_MESSAGE);

                    try {

                        jDialog.dispose();
                        if (ImageMain.mainImageMain != null) {
                            ImageMain.mainImageMain.dispose();
                        }
                        // Hands the maps to Updater; when that class or its method is not
                        // available at run time the linkage error is caught and replaceFiles does
                        // the same work here. Every branch ends in moveVersion5TempFiles.
                        Updater.runUpdate(downloadedFiles, updatedLogFiles);
                        moveVersion5TempFiles(true);

                    } catch (NoSuchMethodError e) {
                        WebUpdate.replaceFiles(downloadedFiles, updatedLogFiles);
                        moveVersion5TempFiles(true);

                    } catch (NoClassDefFoundError ne) {
                        replaceFiles(downloadedFiles, updatedLogFiles);
                        moveVersion5TempFiles(true);
                    }
                } else {
                    // Download errors are reported only when nothing reached the restart path and
                    // the user has not cancelled.
                    if (bDownloadError && bKeepRunning) {
                        String strMessage = "<html>Please Note: There was a problem downloading the <p>update files from the server. Please try again later.";
                        SwingUtils.showMessageLater(imageMain1, strMessage, "Update Incomplete", JOptionPane.WARNING_MESSAGE);
                    } else if ((bAlbumFileUpdated && bKeepRunning) || (bLabTemplatesUpdated && bKeepRunning)) {

                        String strMessage = "<html>Download of the new files was Successful! <p>TorbeRel will now close and update the existing system files. <p>Once the update is complete, the program will be restarted automatically.";
                        JOptionPane.showMessageDialog(imageMain1, strMessage, "Albums Updated", JOptionPane.INFORMATION_MESSAGE);
                        moveVersion5TempFiles(false);
                    }
                }
            }
        };
        jDialog.getContentPane().add(jProg);
        // give a cancel button for the user.
        JButton jbtn = new JButton("Cancel");
        // Cancel clears bKeepRunning, reports the update as incomplete and deletes every .tmp
        // already queued, holding the lock on downloadedFiles so the worker cannot add one
        // meanwhile.
        jbtn.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent ae) {
                bKeepRunning = false;
                notUpdated(INCOMPLETE_ERROR);
                synchronized (downloadedFiles) {
                    if (downloadedFiles != null && downloadedFiles.size() > 0) {
                        Iterator itr = downloadedFiles.keySet().iterator();
                        while (itr.hasNext()) {
                            File file = (File) itr.next();
                            FileUtils.deleteFile(file);
                        }
                        return;
                    }
                }
            }
        });
        jDialog.getContentPane().add(jbtn);
        jDialog.getContentPane().validate();
        t.setPriority(Thread.MAX_PRIORITY);
        t.start();
        // Modal, so this call returns only once the dialog is disposed by the worker, by Cancel or
        // by closing it.
        jDialog.setVisible(true);
    }

    /**
     * Mandatory update run without asking: the same per-element handling as update, but the
     * progress dialog refuses to close and has no Cancel, and the main window is told the hot fix
     * completed. With nothing to install and no error it goes on to the registration or welcome
     * screen.
     */
    public void forceUpdate(final ArrayList list) {
        isRunningForcedHotfix = true;
        setupDialog(true);
        final String msg = "<html>Your software is now being updated with the latest features and <p>enhancements from TorbeRel. For more details on all TorbeRel <p>products and services, including our popular online storefronts, <p>visit us at www.vendor.example. <p><p>Your program will restart itself automatically upon completion of <p>this update. Thank you for choosing TorbeRel.";
        // Dialog size 383x200, widened to 480 on Mac.
        int w = 383;
        int h = 200;

        if (SystemPreferences.isMac) {
            w = 480;
        }
        final ProgressBarDialog.ThreadDialogWithMessage progbarDialog = new ProgressBarDialog.ThreadDialogWithMessage(imageMain1, imageMain1.getBounds(), true, w, h, "Updating...", msg, true);
        progbarDialog.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        progbarDialog.addWindowListener(new WindowListener() {

            public void windowActivated(WindowEvent we) {
            }

            public void windowDeactivated(WindowEvent we) {
            }

            public void windowIconified(WindowEvent we) {
            }

            public void windowDeiconified(WindowEvent we) {
            }

            public void windowOpened(WindowEvent we) {
            }

            // Closing is refused; the user gets a warning and the update continues.
            public void windowClosing(WindowEvent we) {
                String msg = "<html>You cannot exit out of the first-time update process. <p>Please allow the program to update its files to ensure you <p>are using the most recent version of the software.";
                SwingUtils.showMessageLater(progbarDialog, msg, "Warning", JOptionPane.WARNING_MESSAGE);
            }

            public void windowClosed(WindowEvent we) {
            }
        });
        // Same roles as in update; no Cancel reads them here, so they are filled without locking.
        final HashMap downloadedFiles = new HashMap();
        final HashMap updatedLogFiles = new HashMap();
        progbarDialog.setStringPainted(true);
        // create the thread to actually download the files.        
        Thread t = new Thread() {

            public void run() {
                boolean bDownloadError = false;
                boolean bAlbumFileUpdated = false;
                boolean bDownloadedZip = false;
                boolean bDownloadedNonStandardZip = false;
                boolean bLabTemplatesUpdated = false;
                Iterator itr = list.iterator();
                while (itr.hasNext()) {
                    Element elem = (Element) itr.next();
                    if (elem != null) {
                        String strName = XmlUtils.getNodeValue(elem, FILE_NAME);
                        String strVersion = XmlUtils.getNodeValue(elem, VERSION);
                        String strLocation = XmlUtils.getNodeValue(elem, FILE_LOCATION);
                        String strDownloadPath = XmlUtils.getNodeValue(elem, DOWNLOAD_PATH);
                        String labID = XmlUtils.getNodeValue(elem, LAB_ID);
                        // get the unzip, and see if that is included.
                        NodeList unzipList = elem.getElementsByTagName(UNZIP);
                        String unzip = null;
                        String unzipLocation = null;
                        String unzipCondition = null;
                        boolean keepZipFile = false;
                        if (unzipList.getLength() > 0) {
                            Element unzipElem = (Element) unzipList.item(0);
                            unzip = XmlUtils.getNodeValue(unzipElem);
                            unzipLocation = unzipElem.getAttribute(LOCATION);
                            unzipCondition = unzipElem.getAttribute(CONDITION);
                            if (unzipLocation.length() == 0) {
                                unzipLocation = null;
                            }
                            if (unzipCondition.length() == 0) {
                                unzipCondition = null;
                            }
                            String keepZipStr = unzipElem.getAttribute(KEEP_FILE);
                            keepZipFile = (keepZipStr != null && keepZipStr.equalsIgnoreCase("true"));
                        }
                        progbarDialog.setValue(0);
                        File path = null;
                        if (strLocation.equals("lab-templates-dir")) {
                            path = FileUtils.makeDirExist(new File(SystemPreferences.getLabSettingsFolder(), "LabTemp" + labID));
                        } else {
                            path = FileUtils.makeDirExist(SystemPreferences.getSystemLocation(strLocation));
                        }
                        if (path != null) {
                            File uFile = new File(path, strName + TEMP_EXTENSION);
                            try {
                                URL url = new URL(strDownloadPath);
                                boolean b = downloadFile(url, uFile, 3, progbarDialog);
                                if (b) {
                                    if ((ImageMain.IS_STAND_ALONE_PROJECTION && strName.endsWith("lab.zip")) || (ImageMain.mainImageMain.isLabLite() && strName.endsWith("lab.zip"))) {
                                        FileUtils fu = new FileUtils();
                                        fu.unzip(uFile, SystemPreferences.getLabLiteLabsDirectory(), null);
                                        FileUtils.deleteDir(uFile);
                                        File xmlLog = new File(SystemPreferences.getLabLiteLabsDirectory(), "lab.xml.log");
                                        if (xmlLog.exists()) {
                                            xmlLog.delete();
                                        }
                                        File splashScreen = new File(SystemPreferences.getLabLiteLabsDirectory(), "lab_splash_screen.gif");
                                        if (splashScreen.exists()) {
                                            splashScreen.delete();
                                        }
                                        File labFile = new File(SystemPreferences.getLabLiteLabsDirectory(), labID + ".lab");
                                        if (labFile.exists()) {
                                            labFile.delete();
                                        }
                                        File f = new File(SystemPreferences.getLabLiteLabsDirectory(), "lab.xml");
                                        f.renameTo(labFile);
                                        updateLog(labFile, strVersion);
                                        f.delete();
                                        bDownloadedZip = true;
                                    } else if (unzip != null && unzip.equalsIgnoreCase("true")) {
                                        // unzip the file to wherever needs to be unzipped.
                                        File unzipPath = path;
                                        if (unzipLocation != null) {
                                            unzipPath = SystemPreferences.getSystemLocation(unzipLocation);
                                        }
                                        boolean unzipIsNeeded = true;
                                        if (unzipCondition != null) {
                                            if (unzipCondition.equals(ALWAYS)) {
                                                unzipIsNeeded = true;
                                            } else if (unzipCondition.equals(LOCATION_EXISTS)) {
                                                unzipIsNeeded = unzipPath.exists();
                                            } else if (unzipCondition.equals(LOCATION_DOES_NOT_EXIST)) {
                                                unzipIsNeeded = !unzipPath.exists();
                                            }
                                        }
                                        if (unzipIsNeeded) {
                                            FileUtils fu = new FileUtils();
                                            fu.unzip(uFile, unzipPath, null);
                                        }
                                        File downloadedFile = new File(path, strName);
                                        if (!keepZipFile) {
                                            FileUtils.deleteDir(uFile);
                                            updateLog(downloadedFile, strVersion);
                                        } else {
                                            downloadedFiles.put(uFile, downloadedFile);
                                            updatedLogFiles.put(downloadedFile, strVersion);
                                        }
                                        bDownloadedNonStandardZip = true;
                                    } else {
                                        File downloadedFile = new File(path, strName);
                                        if (strLocation.equals("album-co-dir")) {
                                            updateAlbum(uFile, downloadedFile, strVersion);
                                            bAlbumFileUpdated = true;
                                        } else if (strLocation.equals("lab-templates-dir")) {
                                            updateLabTemplates(uFile, downloadedFile, strVersion, progbarDialog, labID);
                                            bLabTemplatesUpdated = true;
                                        } else {
                                            downloadedFiles.put(uFile, downloadedFile);
                                            updatedLogFiles.put(downloadedFile, strVersion);
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                System.err.println("COUDL NOT DOWNLOAD AN UPDATE FILE" + e);
                                e.printStackTrace();
                                bDownloadError = true;
                            }
                        }
                    }
                }//end while
                // now check whether this update needs to be done.
                progbarDialog.dispose();
                if ((bDownloadedNonStandardZip || bDownloadedZip || downloadedFiles.size() > 0) && bKeepRunning) {
                    String strMessage = "<html>The download of the new files was Successful! <p>TorbeRel will now close and update the existing system files. <p>Once the update is complete, the program will be restarted automatically.";
                    JOptionPane.showMessageDialog(ImageMain.mainImageMain, strMessage, "Download Complete!", JOptionPane.INFORMATION_MESSAGE);
                    WebUpdate.checkUpdaterMethod();
                    try {
                        progbarDialog.dispose();
                        if (ImageMain.mainImageMain != null) {
                            ImageMain.mainImageMain.dispose();
                        }
                        Updater.runUpdate(downloadedFiles, updatedLogFiles);
                        // The hot fix is marked complete on each restart path before
                        // moveVersion5TempFiles runs.
                        ImageMain.mainImageMain.setHotFixCompleted(true);
                        moveVersion5TempFiles(true);

                    } catch (NoSuchMethodError e) {
                        WebUpdate.replaceFiles(downloadedFiles, updatedLogFiles);
                        ImageMain.mainImageMain.setHotFixCompleted(true);
                        moveVersion5TempFiles(true);

                    } catch (NoClassDefFoundError ne) {
                        replaceFiles(downloadedFiles, updatedLogFiles);
                        ImageMain.mainImageMain.setHotFixCompleted(true);
                        moveVersion5TempFiles(true);
                    }
                } else {
                    if (bDownloadError && bKeepRunning) {
                        String strMessage = "<html>Please Note: There was a problem downloading the <p>update files from the server. Please try again later.";
                        SwingUtils.showMessageLater(imageMain1, strMessage, "Update Incomplete", JOptionPane.WARNING_MESSAGE);
                    } else if ((bAlbumFileUpdated && bKeepRunning) || (bLabTemplatesUpdated && bKeepRunning)) {

                        String strMessage = "<html>The download of the new files was Successful! <p>TorbeRel will now close and update the existing system files. <p>Once the update is complete, the program will be restarted automatically.";
                        JOptionPane.showMessageDialog(imageMain1, strMessage, "Albums Updated", JOptionPane.INFORMATION_MESSAGE);
                        moveVersion5TempFiles(false);
                    } else {
                        //if we've gotten here it means there are no hotfix files to install.
                        progbarDialog.setVisible(false);
                        progbarDialog.dispose();
                        ImageMain.mainImageMain.setHotFixCompleted(true);
                        ImageMain.mainImageMain.showRegistrationOrWelcomeScreen();
                    }
                }
                // Cleared at the end so later calls to checkVersions include the album check
                // again.
                isRunningForcedHotfix = false;
            }
        };
        progbarDialog.getContentPane().validate();
        t.setPriority(Thread.MAX_PRIORITY);
        t.start();
        progbarDialog.setVisible(true);
    }

    /**
     * Starts the helper in win_updater.jar from the install directory as a separate java process,
     * passing the command word and the application file path, then calls the main window's
     * systemExit. The cleanup command is chosen only when doCleanup is true and the system is not
     * a Mac; otherwise the helper is told to restart only.
     */
    final void moveVersion5TempFiles(boolean doCleanup) {
        File f;
        String command = null;
        if (doCleanup && !SystemPreferences.isMac) {
            command = UPDATE_COMMAND_CLEANUP_RESTART;
        } else {
            command = UPDATE_COMMAND_RESTART_ONLY;
        }

        String path = SystemPreferences.getApplicationFile().getAbsolutePath();
        f = new File(SystemPreferences.getInstallDirectory(), "win_updater.jar");

        String[] cmds = new String[6];
        cmds[0] = "java";
        cmds[1] = "-cp";
        cmds[2] = f.getAbsolutePath();
        cmds[3] = "com.torberel.win_updater.Cleanup";
        cmds[4] = command;
        cmds[5] = path;


        try {
            // The child's error stream is closed without being read.
            Process proc = Runtime.getRuntime().exec(cmds);
            InputStream stderr = proc.getErrorStream();
            InputStreamReader isr = new InputStreamReader(stderr);
            BufferedReader br = new BufferedReader(isr);
            br.close();
            isr.close();
            stderr.close();
        } catch (IOException ioe) {
            // If the helper cannot be started the failure is printed and systemExit is still
            // called.
            System.out.println("IOException while trying to execute win_updater.jar: " + ioe);
        }
        ImageMain.mainImageMain.systemExit();
    }

    /**
     * Installs an album company from the zip dFile into fFile's parent folder. An existing company
     * folder is first copied to a Backup folder two levels up; if the unzip fails the partly
     * written folder is deleted and the backup copied back. The backup is deleted afterwards
     * unless restoring it failed, the zip is always deleted, and the version is logged only on
     * success.
     */
    final void updateAlbum(File dFile, File fFile, String strVersion) {
        // if the file exists, put it in backup.
        File backup = null;
        boolean bKeepBackup = false;
        boolean bError = false;
        if (fFile.exists()) {
            // create a backup directory, copy the company there.
            backup = FileUtils.makeDirExist(new File(fFile.getParentFile().getParentFile().getAbsolutePath(), "Backup"));
            // Example: for a company folder a/b/c the backup is made at a/Backup/c.
            backup = new File(backup, fFile.getName());
            backup.mkdir();
            try {
                FileUtils.copyDirectory(fFile, backup);
            } catch (Exception e) {
                System.err.println(" COULD NOT COPY THE ALBUM DIRECTORY TO MAKE A BACKUP " + e);
            }
        }
        try {
            // unzip the download into the album companies directory
            new FileUtils().unzip(dFile, fFile.getParentFile(), null);
        } catch (Exception e) {
            System.err.println("ALBUM COMPANY NOT UPDATED " + e);
            FileUtils.deleteDir(fFile);
            bError = true;
            try {
                if (backup != null) {
                    FileUtils.makeDirExist(fFile);
                    FileUtils.copyDirectory(backup, fFile);
                }
            } catch (Exception er) {
                bKeepBackup = true;
                System.err.println(" COULDN'T RESTORE BACKUP AFTER UPDATE FAILIED " + er);
            }
        }
        if (!bKeepBackup && backup != null) {
            FileUtils.deleteDir(backup);
        }
        FileUtils.deleteFile(dFile);
        if (!bError) {
            updateLog(fFile, strVersion);
        }
    }

    /**
     * Replaces a lab's template folder with the contents of zip dFile. The existing folder is
     * renamed to <name>_BackupLabTemplates, or copied and deleted when renaming fails; any failure
     * there throws before anything is unpacked. On an unzip failure the download folder is
     * removed, the backup moved back and the exception rethrown; on success the backup and
     * download folder are deleted and the version logged against the template folder.
     */
    final void updateLabTemplates(File dFile, File fFile, String strVersion, TaskbarListener jProg, String labID) throws Exception {
        // if the templates directory exists, put it in backup.
        boolean backedup = false;
        boolean bError = false;
        File to = SystemPreferences.getLabDigitalTemplateDir(labID);
        if (to.exists()) {
            backedup = true;
            // Backup example: a template folder x/T is moved to x/T_BackupLabTemplates.
            if (!to.renameTo(new File(to.getParentFile(), to.getName() + "_BackupLabTemplates"))) {
                try {
                    FileUtils.copyDirectory(to, new File(to.getParentFile(), to.getName() + "_BackupLabTemplates"));
                } catch (Exception e) {
                    System.out.println(" could not rename the lab templates directory to a temp folder ");
                    e.printStackTrace();
                    throw e;
                }
                try {
                    FileUtils.deleteDir(to);
                } catch (Exception e) {
                    System.out.println(" could not delete the old templates directory");
                    e.printStackTrace();
                    throw e;
                }
            }
        }
        // jProg must not be null here; both callers pass their progress dialog.
        jProg.updateProgressText("Unpacking Lab Templates");
        try {
            // unzip the download into the lab templates directory
            new FileUtils().unzip(dFile, to, jProg);
        } catch (Exception e) {
            System.out.println("there was an error unzipping the lab templates" + e);
            e.printStackTrace();
            if (backedup) {
                FileUtils.deleteDir(dFile.getParentFile());
                putLabTemplatesBack(new File(to.getParentFile(), to.getName() + "_BackupLabTemplates"), to);
            }
            throw e;
        }
        if (backedup) {
            FileUtils.deleteDir(new File(to.getParentFile(), to.getName() + "_BackupLabTemplates"));//this line deletes the backup of the templates.
        }
        FileUtils.deleteDir(dFile.getParentFile());//and this clears the temp folder where the files were downloaded.
        if (!bError) {
            updateLog(to, strVersion);
        }
    }

    /**
     * Moves the backup back into place by renaming, or by copying and then deleting when renaming
     * fails; errors are printed and rethrown.
     */
    private void putLabTemplatesBack(File from, File to) throws Exception {
        if (!from.renameTo(to)) {
            try {
                FileUtils.copyDirectory(from, to);
            } catch (Exception e) {
                System.out.println(" could not rename the lab templates directory to a temp folder ");
                e.printStackTrace();
                throw e;
            }
            try {
                FileUtils.deleteDir(from);
            } catch (Exception e) {
                System.out.println(" could not delete the old templates directory");
                e.printStackTrace();
                throw e;
            }
        }
    }

    /**
     * Creates a fresh jDialog on each call, replacing any earlier one in the field; closing it
     * clears bKeepRunning and reports the update as incomplete. It is 325 (400 on Mac) by 100
     * pixels, centred horizontally on the main window or screen and 140 pixels above its vertical
     * centre: a 1000x800 window at 100, 50 puts a 325-wide dialog at 438, 310.
     */
    private void setupDialog(boolean modal) {
        jDialog = new JDialog(ImageMain.mainImageMain, "Connecting...", modal);
        jDialog.addWindowListener(new WindowAdapter() {

            public void windowClosing(WindowEvent e) {
                bKeepRunning = false;
                notUpdated(INCOMPLETE_ERROR);
            }
        });
        // Single-column grid with 5-pixel gaps; callers add their components as rows.
        jDialog.getContentPane().setLayout(new GridLayout(0, 1, 5, 5));
        // set the location of the jDialog
        int w = 325;
        if (SystemPreferences.isMac) {
            w = 400;
        }
        jDialog.setSize(new Dimension(w, 100));
        // get the bounds of the main window
        Rectangle recImageMainSize = null;
        if (ImageMain.mainImageMain != null) {
            recImageMainSize = ImageMain.mainImageMain.getBounds();
        } else {
            // use the screen bounds if there is no imageMain to use.
            Dimension dim = Toolkit.getDefaultToolkit().getScreenSize();
            recImageMainSize = new Rectangle(0, 0, dim.width, dim.height);
        }
        jDialog.setLocation((int) ((recImageMainSize.getWidth() / 2.0) - (w / 2) + recImageMainSize.getX()),
                (int) ((recImageMainSize.getHeight() / 2.0) - 140 + recImageMainSize.getY()));
    }

    /**
     * Shows the incomplete message on a later event and disposes jDialog; the error code is not
     * read.
     */
    public void notUpdated(int error) {
        String strMessage = "<html>Update incomplete.";
        SwingUtils.showMessageLater(imageMain1, strMessage, "Update terminated", JOptionPane.WARNING_MESSAGE);
        if (jDialog != null) {
            jDialog.dispose();
        }
    }

    /**
     * Checks whether Updater.runUpdate(HashMap, HashMap) can be found.
     */
    static boolean checkUpdaterMethod() {
        // True when Updater has a public runUpdate(HashMap, HashMap); a missing class or method is
        // printed and gives false.
        boolean b = true;
        try {
            Class strClass = Class.forName("com.torberel.update.Updater");
            Class hashMapClass = Class.forName("java.util.HashMap");
            strClass.getMethod("runUpdate", new Class[]{hashMapClass,
                hashMapClass});
        } catch (Exception e) {
            System.err.println(" error " + e);
            b = false;
        }
        return b;

    }

    /**
     * Replaces each existing file with its downloaded copy, keeping a .bak copy
     * until the replacement is verified, and records the new version in the log.
     */
    public static void replaceFiles(HashMap updatedFiles, HashMap logsMap) {
        // Each entry maps a downloaded file (key) to the file it replaces (value), and logsMap is
        // keyed by the value. A null map does nothing.
        if (updatedFiles == null) {
            return;
        }
        boolean bShowNotUpdatedError = false;
        boolean bShowOutOfLuckError = false;
        Iterator itr = updatedFiles.entrySet().iterator();
        while (itr.hasNext()) {
            Map.Entry me = (Map.Entry) itr.next();
            File new_file = (File) me.getKey();
            File old_file = (File) me.getValue();
            String newFilename = new_file.getName();
            // temporary executables and dynamic link libraries are skipped here.
            if ((newFilename.indexOf("exe") != -1 && newFilename.indexOf("_tmp") != -1) || (newFilename.indexOf("dll") != -1 && newFilename.indexOf("_tmp") != -1)) {
                continue;
            }
            System.out.println("WebUpdate.replaceFiles(): LPDS is overwriting these files: " + old_file + " ... " + new_file);//to see what files are being overwritten

            // step 0: save key file (old_file), and define the finished and backup file locations
            File log_key_file = old_file;
            File finishedFile = new File(old_file.getAbsolutePath());
            File bakFile = new File(old_file.getAbsolutePath() + ".bak");

            // step 1: if file exists to update, make it deleteable and writeable
            boolean bReplacingFile = old_file.exists();
            if (bReplacingFile == true) {
                // makeDeleteable's result replaces old_file, which is why the original object was
                // kept as log_key_file for the logsMap lookup.
                old_file = FileUtils.makeDeleteable(old_file);
                FileUtils.makeWriteable(old_file);
            }
            // step 2: back up the old file, then copy the new file over it.
            try {
                // Every copy is checked by comparing lengths, and when the copy does not match a
                // rename is tried instead. Example: a 1,024-byte original needs a 1,024-byte .bak
                // before it may be deleted.
                long oldFileLen = -1;
                if (bReplacingFile == true) {
                    oldFileLen = old_file.length();
                    FileUtils.copyFile(old_file, bakFile);
                    if (!(bakFile.exists() && oldFileLen == bakFile.length())) {
                        old_file.renameTo(bakFile);//move it if copying didn't work
                    }
                }
                // Without a matching backup the target is left as it is and this entry is skipped
                // with the not-updated warning.
                if (bReplacingFile == true && !(bakFile.exists() && oldFileLen == bakFile.length())) {
                    bShowNotUpdatedError = true;
                    continue;
                } else {
                    if (bReplacingFile == true) {
                        FileUtils.deleteFile(old_file);
                    }

                    long newFileLen = new_file.length();
                    FileUtils.copyFile(new_file, finishedFile);
                    if (!(finishedFile.exists() && newFileLen == finishedFile.length())) {
                        new_file.renameTo(finishedFile);
                    }

                    // Success means the target now has the new file's length; its log is written
                    // and both the .bak and the download are removed.
                    if (finishedFile.exists() && finishedFile.length() == newFileLen) { // it worked. clean up
                        updateLog(finishedFile, (String) logsMap.get(log_key_file));

                        // clean up
                        if (bReplacingFile) {
                            FileUtils.deleteFile(bakFile);
                        }
                        FileUtils.deleteFile(new_file);
                    } else { // something went wrong: restore old file

                        // Restores from the .bak; a matching target afterwards gives the milder
                        // warning, otherwise the harsher one is set.
                        if (bReplacingFile) {
                            FileUtils.copyFile(bakFile, finishedFile);
                            if (!(finishedFile.exists() && finishedFile.length() == bakFile.length())) {
                                bakFile.renameTo(finishedFile);

                            }
                            if (finishedFile.exists() && finishedFile.length() == bakFile.length()) { // restored old version, clean up new version and bakfile
                                FileUtils.deleteFile(new_file);
                                FileUtils.deleteFile(bakFile);
                                bShowNotUpdatedError = true;
                            } else { // failed to restore old version.
                                bShowOutOfLuckError = true;
                            }
                        } else { // no old version to restore... just notify
                            FileUtils.deleteFile(new_file);
                            bShowNotUpdatedError = true;
                        }
                    }
                }
            } catch (Exception e) { // something unexpected went wrong
                bShowNotUpdatedError = true;
                System.err.println(" ERROR updating system files: ");
                e.printStackTrace();
            }
        }
        // The out-of-luck message wins when both flags are set; either message ends the program
        // once dismissed.
        if (bShowOutOfLuckError) {
            showOutOfLuckError();
        } else if (bShowNotUpdatedError) {
            showNotUpdatedError();
        }
    }

    private static void showOutOfLuckError() {
        String strMessage = "<html>PLEASE NOTE: There was a problem updating your system files. <p>There is a chance that when you try to restart the program, <p>nothing will happen. If if this is the case, please try and <p>reinstall the program using your CD. NOTE: Your projects will <p>not be deleted or affected in any way.";
        String strTitle = "Error Updating";
        showMessage(strMessage, strTitle, JOptionPane.ERROR_MESSAGE);
    }

    private static void showNotUpdatedError() {
        String strMessage = "<html>PLEASE NOTE: There was a problem updating your system files. <p>Your program should not be affected, but in the off chance <p>you cannot restart the program, please try and reinstall it <p>using your CD. NOTE: Your projects will not be deleted or <p>affected in any way.";
        String strTitle = "Update incomplete";
        showMessage(strMessage, strTitle, JOptionPane.ERROR_MESSAGE);
    }

    /**
     * Runs the dialog on the event thread through invokeLater (the Thread object is used only as a
     * Runnable and never started), then calls System.exit(0) once the user closes it.
     */
    private static void showMessage(final String strMessage, final String strTitle, final int intMessageType) {
        Thread thread = new Thread(new Runnable() {

            public void run() {
                JOptionPane.showMessageDialog(null, strMessage, strTitle, intMessageType);
                System.exit(0);
            }
        });
        SwingUtilities.invokeLater(thread);
    }

    static void updateLog(File updatedFile, String ver) {
        File logFile = new File(updatedFile.getAbsolutePath() + ".log");
        File logFileBak = new File(updatedFile.getAbsolutePath() + ".log.bak");
        if (logFileBak.exists()) {
            FileUtils.deleteFile(logFileBak);
        }
        // renameTo may fail, so fall back to copying
        if (!logFile.renameTo(logFileBak)) {
            // attempt to copy instead
            System.out.println("updateLog(): couldn't RENAME: " + logFile.getAbsolutePath() + " to " + logFileBak.getAbsolutePath());
            try {
                FileUtils.copyFile(logFile, logFileBak);
                System.out.println("updateLog(): successfully COPIED: " + logFile.getAbsolutePath() + " to " + logFileBak.getAbsolutePath());
            } catch (java.io.IOException ioe) {
                System.out.println("updateLog(): couldn't COPY: " + logFile.getAbsolutePath() + " to " + logFileBak.getAbsolutePath());
                ioe.printStackTrace();
            }
        }

        try {
            OutputStreamWriter fWriter = new FileWriter(logFile);
            fWriter.write(ver);
            fWriter.flush();
            fWriter.close();
        } catch (Exception e) {
            System.err.println("updateLog(): THERE WAS AN ERROR SAVING THE NEW LOG FILE " + e);
            e.printStackTrace();
        }
    }

    /**
     * Static variant with no instance state: shows an error dialog on the event thread, with no
     * exit and no dialog to dispose.
     */
    public static void notUpdated() {
        Thread thread = new Thread(new Runnable() {

            public void run() {
                Object[] okCancel = {"OK"};
                JOptionPane.showOptionDialog(null, "<html>The update was unsuccessful! <p>Please try again or notify info@vendor.example.</p></html>", "Error updating", JOptionPane.OK_OPTION, JOptionPane.ERROR_MESSAGE, null, okCancel, okCancel[0]);
            }
        });
        SwingUtilities.invokeLater(thread);
    }
}
