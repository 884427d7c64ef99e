package com.torberel.client;

import com.torberel.utils.FileUtils;
import com.torberel.utils.SwingUtils;
import com.torberel.utils.SystemPreferences;
import com.torberel.utils.SystemUtils;
import com.torberel.utils.WebUtils;
import com.torberel.utils.XmlUtils;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.StringTokenizer;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

import layout.TableLayout;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * 
 * The "show more labs" window - this is shown when a user seeks to add labs to an existing installation
 * 
 */
public class FindLabs implements ActionListener, WindowListener, ItemListener {

    private JDialog jDialog = null;
    private ImageMain imageMain1 = null;
    private JComboBox statesCbo = null;
    private JList labList = new JList();
    private LabChooser chooseLab1 = null;

    /**
     * @param imageMain
     * @param chooseLab
     */
    public FindLabs(ImageMain imageMain, LabChooser chooseLab) {
        imageMain1 = imageMain;
        chooseLab1 = chooseLab;

        jDialog = new JDialog(imageMain1,"Find More Labs",true);
        jDialog.addWindowListener(this);
        jDialog.setResizable(false);
        jDialog.setSize(new Dimension(380,345));    
        jDialog.getContentPane().add(buildDisplay());
        setupLabInfo();
        updateList();
        jDialog.setLocation(SwingUtils.getLocationRelativeTo(jDialog,imageMain1));
        jDialog.setVisible(true);

    }

    /**
     * @return the parent that is holding all controls for this window
     */
    private JPanel buildDisplay() {
        double p = TableLayout.PREFERRED;
        double[][] size = { { 10,p,p,40,TableLayout.FILL,40,10},
                             {10,40,10,0,10,TableLayout.FILL,10,28,10} };
        JPanel mainPane = new JPanel(new TableLayout(size));
        
        mainPane.add(new JLabel("<html><font size=+1><b>Find More Labs"),"1,1,5,1");
        mainPane.add(new JLabel("Select A State :"),"1,3");
        
        //states combo box
        statesCbo = new JComboBox(SystemUtils.getStateAbbreviations());
        statesCbo.addItemListener(this);
        mainPane.add(statesCbo,"2,3,2,3");
        
        //the main list of labs
        labList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        mainPane.add(new JScrollPane(labList),"1,5,5,5");
        
        //some buttons
        double[][] size2 = { { 0.5d,p,10,p,0.5d},{TableLayout.FILL} };
        JPanel nav = new JPanel(new TableLayout(size2));
        JButton jbtn = new JButton("Cancel");
        jbtn.addActionListener(this);
        jbtn.setActionCommand("cancel");
        nav.add(jbtn,"1,0");    
        jbtn = new JButton("Add Selected Lab");
        jbtn.addActionListener(this);
        jbtn.setActionCommand("addlab");
        nav.add(jbtn,"3,0");
        mainPane.add(nav,"1,7,5,7");
        
        return mainPane;
    }

    private ArrayList labDescriptions = new ArrayList();

    /**
     * Connects to the server and gets the list of labs, then sets them up - this is only run once
     */
    private void setupLabInfo() {
        ArrayList list = getLabLiteLabs();
        if (list == null) 
            return;

        Iterator itr = list.iterator();
        while (itr.hasNext()) {
            LabLiteDescription des = new LabLiteDescription((String)itr.next());
            if (des.isValid()) 
                labDescriptions.add(des);
        }
    }

    /**
     * Updates the labs shown in the list - no server connections are made here
     */
    private void updateList() {
        labList.removeAll();

        //static list of labs with server information
        ArrayList temp = new ArrayList();
        Iterator itr = labDescriptions.iterator();
        Object selState = statesCbo.getSelectedItem();
        while (itr.hasNext()) {
            LabLiteDescription des = (LabLiteDescription)itr.next();
            if (selState == null || des.getState().equalsIgnoreCase(selState.toString()))
                temp.add(des);
        }

        if (temp.size() == 0) 
            temp.add("No labs available.");

        Collections.sort(temp);
        labList.setListData(temp.toArray());
    }

    /**
     * Returns the labs that are returned by the server
     * 
     * @return the list of labs
     */
    private ArrayList getLabLiteLabs() {
        ArrayList list = null;
        String errMsg = "<html>There was an error connecting to the TorbeRel server <p>" + 
                        "to find additional labs. Please close this screen and try <p>" + 
                        "again. If this problem persists please report it to TorbeRel."; 
        try {
            list = WebUtils.getLabs();
        } catch (IOException ioe) {
            SwingUtils.showMessageLater(
                imageMain1,
                errMsg + "<p><p>" + ioe.toString(),
                "Error Connecting to Server",
                JOptionPane.ERROR_MESSAGE);
            return null;
        }

        if (list == null) 
            SwingUtils.showMessageLater(
                imageMain1,
                errMsg,
                "Error Connecting to Server",
                JOptionPane.ERROR_MESSAGE);
        else if (list.size() == 0) 
            SwingUtils.showMessageLater(
                imageMain1,
                "No labs were found!",
                "No Labs found",
                JOptionPane.WARNING_MESSAGE);

        return list;
    }

    /*
     * Close the window
     */
    private void cancel() {
        jDialog.dispose();
    }

    /**
     * Downloads the lab configuration file and adds it to the list of labs that the user can choose from
     * 
     * @return true if the lab was succesfully added
     */
    private boolean addSelectedLab() {
        Object obj = labList.getSelectedValue();
        if (obj instanceof String) return false;
        if (obj == null) {
            String msg = "<html>Please select a lab by clicking on the <p>" +
                    "name of the lab you wish to add.";
            SwingUtils.showMessageLater(jDialog,msg,"Select Lab First",JOptionPane.WARNING_MESSAGE);               
            return false;
        }

        this.wait(true);
        LabLiteDescription des = (LabLiteDescription)obj;
        //download the file
        File out = new File(SystemPreferences.getLabLiteLabsDirectory(),des.getId() + ".zip");
        String path = WebUtils.getLabConfigDownloadPath() + "lid=" + des.getId();
        boolean success = false;
        String dlErr = "<html>ERROR: There was a problem downloading this lab's configuration <p>" +
                "file from the server. Please wait a few seconds and <p>try again.";
        try {
            URL url = new URL(path);
            success = WebUtils.downloadFile(url,out);
        } catch (Exception e) {
            this.wait(false);
            e.printStackTrace();
            SwingUtils.showMessageLater(imageMain1,dlErr + "<p><p>" + e.toString(),"Error Downloading Lab File",JOptionPane.ERROR_MESSAGE);
            return false;
        }
        if (!success) {
            this.wait(false);
            SwingUtils.showMessageLater(imageMain1,dlErr,"Error Downloading Lab File",JOptionPane.ERROR_MESSAGE);
            return false;
        }

        //unzip it
        try {
            new FileUtils().unzip(out,SystemPreferences.getLabLiteLabsDirectory(), null);
        } catch (Exception e) {
            this.wait(false);
            FileUtils.deleteFile(out);
            SwingUtils.showMessageLater(imageMain1,dlErr + "<p><p>" + e.toString(),"Error Downloading Lab File",JOptionPane.ERROR_MESSAGE);
            return false;
        }

        FileUtils.deleteDir(out);

        //have to do this as a zipped up file will return all its contents - need to kill current remaining file (if any)
        File xmlLog = new File(SystemPreferences.getLabLiteLabsDirectory(),"lab.xml.log");
        if (xmlLog.exists()) xmlLog.delete();

        File splashScreen = new File(SystemPreferences.getLabLiteLabsDirectory(),"lab_splash_screen.gif");
        if (splashScreen.exists()) splashScreen.delete();

        //rename the file
        File newLab = new File(SystemPreferences.getLabLiteLabsDirectory(),des.getId() + ".lab");
        File f = new File(SystemPreferences.getLabLiteLabsDirectory(),"lab.xml");    
        success = f.renameTo(newLab);

        if (success) writeLogFile(des.getId(),newLab);

        if (!success) {
            this.wait(false);

            if (newLab.exists()) {
                String msg = "<html>You already have this lab downloaded!";
                SwingUtils.showMessageLater(imageMain1,msg,"Lab Already Downloaded",JOptionPane.WARNING_MESSAGE);
            } else {
                String msg = "<html>ERROR: There was a problem downloading this lab's configuration <p>" +
                    "file from the TorbeRel server. Please wait a few seconds and <p>try again. If "+
                    "this problem persists, please notify TorbeRel <p>of the following error: " + 
                    "<p><p>Could not rename the lab.xml file!";
                SwingUtils.showMessageLater(imageMain1,msg,"Error Downloading Lab File",JOptionPane.ERROR_MESSAGE);
            }
            
            f.delete();
            return false;
        }

        this.wait(false);
        return true;
    }

    private void wait(boolean wait) {
        jDialog.setCursor(new Cursor((wait ? Cursor.WAIT_CURSOR : Cursor.DEFAULT_CURSOR)));
    }

    /* (non-Javadoc)
     * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
     */
    public void actionPerformed(ActionEvent ae) {

        String cmd = ae.getActionCommand();
        if (cmd == null) return;

        if (cmd.equals("findlabs")) {
            //nothing to do
        } else if (cmd.equals("cancel")) {
            cancel();
        } 
        
        else if (cmd.equals("addlab")) {
            boolean success = addSelectedLab();
            if (success) {
                LabManager.getInstance().resetAvailableLabs();
                chooseLab1.updateLabList();
                Object obj = labList.getSelectedValue();

                if (obj instanceof LabLiteDescription)
                    chooseLab1.setSelectedLab(((LabLiteDescription)obj).getId());
                
                jDialog.dispose();
            }
        }
    }

    /*
     * (non-Javadoc)
     * @see java.awt.event.WindowListener#windowClosing(java.awt.event.WindowEvent)
     */
    public void windowClosing(WindowEvent e) {
        cancel();
    }

    public void windowIconified(WindowEvent we) {}

    public void windowDeiconified(WindowEvent we) {}

    public void windowOpened(WindowEvent we) {}

    public void windowDeactivated(WindowEvent we) {}

    public void windowActivated(WindowEvent we) {}

    public void windowClosed(WindowEvent we) {}

    /*
     * (non-Javadoc)
     * @see java.awt.event.ItemListener#itemStateChanged(java.awt.event.ItemEvent)
     */
    public void itemStateChanged(ItemEvent event) {
        updateList();
    }

    //CLASSES 
    public interface LabChooser {
        public void updateLabList();
        public void setSelectedLab(String labId);
    }

    /*
     * For each item in the list of labs
     */
    private class LabLiteDescription implements Comparable {
        private String name = "";
        private String id = "";
        private String state = "";
        private boolean isValid = false;

        /**
         * Constructs an object that describes the lab
         * 
         * @param toke the token from the server
         */
        public LabLiteDescription(String toke) {
            StringTokenizer sToke = new StringTokenizer(toke,"|*|");
            if (sToke.countTokens() == 3) {
                id = sToke.nextToken();
                name = sToke.nextToken();
                state = sToke.nextToken();
                isValid = true;
            }
        }

        /**
         * @return true if the token held an id, a name and a state
         */
        public boolean isValid() {return isValid;}

        /*
         * (non-Javadoc)
         * @see java.lang.Object#toString()
         */
        public String toString() {
            return name;
        }

        /**
         * Return the state
         * 
         * @return state
         */
        public String getState() {return state;}

        /**
         * Return the lab id
         * 
         * @return lab id
         */
        public String getId() {return id;}

        /*
         * (non-Javadoc)
         * @see java.lang.Comparable#compareTo(java.lang.Object)
         */
        public int compareTo(Object obj) {
            int result = -1;
            if (obj instanceof LabLiteDescription)
                result = name.compareToIgnoreCase(((LabLiteDescription)obj).name);
            return result;
        }

        /*
         * (non-Javadoc)
         * @see java.lang.Object#equals(java.lang.Object)
         */
        public boolean equals(Object obj) {
            if (compareTo(obj) == 0) return true;
            return false;
        }
    }

    /**
     * Writes the version number of the downloaded configuration file to a log file
     * 
     * @param id lab id
     * @param file the file to write to
     */
    private void writeLogFile(String id, File file) {
        String ver = getLabVersion(id,file.getParentFile());
        if (ver != null) 
            updateLog(file,ver);        
    }

    /*
     * This method gets the current version of the file from the Lab Prints server
     * @return the version as a String
     */
    private String getLabVersion(String labID, File labsDir) {

        if (labID != null) {

            //get the remote doc
            Document doc = getLabDocument(labID,labsDir);

            //loop through the nodes
            if (doc != null) {

                NodeList nList = doc.getElementsByTagName("update-file");
                if (nList != null) {
                    for (int ct = 0 ; ct < nList.getLength() ; ct++) {
                        Node node = nList.item(ct);
                        if (node instanceof Element) {
                            Element elem = (Element)node;

                            //get values
                            return XmlUtils.getNodeValue(elem,"version");
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Get a remote lab file
     * 
     * @param labID
     * @param labsDir
     * @return the file
     */
    private Document getLabDocument(String labID, File labsDir) {
        String path = "http://www.print-service.example/updates/labs/" + labID + "/" + "update_log.php";
        return this.getRemoteDocument(path,labsDir);
    }

    /**
     * Retrieves the log file for a particular lab
     * 
     * @param strPath the path to the file
     * @param labsDir
     * @return the log file
     */
    private Document getRemoteDocument(String strPath, File labsDir) {
        URL url = null;
        try {
            url = new URL(strPath);
        } catch (MalformedURLException mue) {
            System.err.println(" BAD URL in web update " + mue);
            return null;
        }

        boolean b = false;

        File labUpdateFile = new File(labsDir,"remote_update_log");

        try {
            b = WebUtils.downloadFile(url,labUpdateFile);
        } catch (Exception e) {
            System.err.println(" could not open connection to update server " + e);
        }

        if (!b) {
            FileUtils.deleteFile(labUpdateFile);
            return null;
        }

        Document doc = null;
        try {
            doc = XmlUtils.getDocument(labUpdateFile);
        } catch (Exception e) {
            System.err.println(" COULD NOT OPEN THE LAB XML DOC " + e);
        }

        FileUtils.deleteFile(labUpdateFile);

        return doc;
    }

    /**
     * Writes an entry to the log file
     * @param updatedFile
     * @param ver
     */
    private static void updateLog(File updatedFile, String ver) {
        File logFile = new File(updatedFile.getAbsolutePath() + ".log");
        try {
            //if the file exists, don't delete it - just add to it
            StringBuffer previous = new StringBuffer();
            if (logFile.exists()) {
                InputStreamReader reader = new FileReader(logFile);
                BufferedReader br = new BufferedReader(reader);
                for (String str = br.readLine() ; str != null ; str = br.readLine()) {
                    previous.append(str + "\n");
                }
                br.close();
                reader.close();
            } 

            OutputStreamWriter fWriter = new FileWriter(logFile);
            fWriter.write(previous.toString());

            //write the ver number
            fWriter.write(ver);

            //finish up
            fWriter.flush();
            fWriter.close();
        } catch (Exception e) {
            System.err.println(" THERE WAS AN ERROR SAVING THE NEW LOG FILE " + e);
        }
    }

}
