package com.torberel.client.album;

import com.torberel.utils.SystemPreferences;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;

import layout.TableLayout;

/**
 * Modal dialog for picking one default mat layout per number of images. Edits are kept in
 * mapNewDefaultMats and reach the album only through Save and Close.
 */
public class AlbumDefaultMats extends JDialog {    
    private JPanel matPane, controlPane;
    private AlbumCompany albumCompany1;
    public BuildAlbum buildAlbum1;
    private String strSelectedAlbum;
    private JScrollPane scrollPane;
    private int intCurrentNum;
    private JToolBar toolBar;
    private AlbumMatDefaultMats defaultMat1 = null;
    private Map mapDefaultMats;
    private JLabel pleaseSelect = new JLabel("   Select a mat from the right.");
    private JLabel jlLayoutID = null;
    private Map mapNewDefaultMats = new HashMap();
    JComboBox cboShowMats = new JComboBox();
    public boolean bSettingVals = false;
    
    
    /**
     *  AlbumDefaultMats - dialog box for choosing defaultMats
     *
     *@param  albumCompany        album company model info
     *@param  buildAlbum              main build album
     *@param  mapDefaults      current default mats
     */
    public AlbumDefaultMats(AlbumCompany albumCompany, BuildAlbum buildAlbum, Map mapDefaults) {
         
        super();
        albumCompany1 = albumCompany;
        buildAlbum1 = buildAlbum;
        mapDefaultMats = mapDefaults;
        //copy the defualt mats to sleectable defaults
        mapNewDefaultMats = new HashMap();
        Iterator itr = mapDefaultMats.entrySet().iterator();
        
        while (itr.hasNext()) {
            Map.Entry entry = (Map.Entry) itr.next();
            // Only the first element of each list is taken, so every value in the given map must
            // be a non-empty ArrayList. The caller's map is never changed here.
            mapNewDefaultMats.put(entry.getKey(),((ArrayList) entry.getValue()).get(0));
        }
        
        strSelectedAlbum = buildAlbum1.getAlbumPreferences("AlbumSizeID");
        setModal(true);
        setSize(new Dimension(620, 540));
        setTitle("Choose Default Mats");
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                ((JDialog) (e.getSource())).setVisible(false);
                ((JDialog) (e.getSource())).dispose();
            }
        });
        
        Rectangle rBounds = buildAlbum1.imageMain1.getBounds();
        // Offsets the dialog from the centre of the main image bounds; for a bounds of x=0,
        // width=1000 the left edge lands at 500-275=225.
        setLocation((int)((rBounds.getWidth() / 2.0) -275 + rBounds.getX()), (int)((rBounds.getHeight() / 2.0) - 235 + rBounds.getY()));
        //set up table layout
        double margin = 10.0;
        double fill = TableLayout.FILL;
        double preferred = TableLayout.PREFERRED;
        //cols are   margin, 225 program control panel, margin, main panel, margin
        //rows are   65 for directions, 435 for panels
        double[][] size = {{margin, 225.0,15.0, 350.0, margin}, {65.0,435.0, margin}};
        getContentPane().setLayout(new TableLayout(size));
        
        //create directions
        //get album id's
        String coID = buildAlbum1.getAlbumPreferences("AlbumCompanyID");
        String co = albumCompany1.getCompanyAttribute(coID, "CompanyName");
        String designID = buildAlbum1.getAlbumPreferences("AlbumDesignID");
        String model = albumCompany1.getModelAttribute(designID, "AlbumName");
        String strSizeID = buildAlbum1.getAlbumPreferences("AlbumSizeID");
        String strSize = albumCompany1.getModelSizeDescriptionAttribute(strSizeID, "SizeDescription");
        String title = new StringBuffer("<html><font size=4><b>Default mats for : ").append(co).append("- ").append(model).append(", ").append(strSize).toString(); 
        JLabel jlDirections = new JLabel(title);
        getContentPane().add(jlDirections, "1,0,3,0");
        
        
        
        setupMatPane();
        
        ArrayList lstAvailImageNums = new ArrayList();
        Integer numImages = null;
        //loop through all of the available images and add unique numImages to cboShowMats
        Iterator itr2 = albumCompany1.getAllModelSizeMats(strSelectedAlbum).values().iterator();
        while(itr2.hasNext()) {
            // NumImages must parse as an integer or the dialog fails to open. Zero counts and
            // repeats are skipped, so each count appears once.
            numImages = new Integer((String)((Map)itr2.next()).get("NumImages"));
            if(lstAvailImageNums.contains(numImages) == false && numImages.intValue() != 0) {
                lstAvailImageNums.add(numImages);
            }
        }
        //sort and add to combo box
        Collections.sort(lstAvailImageNums);
        int count = 0;
        Iterator itr3 = lstAvailImageNums.iterator();
        while(itr3.hasNext()) {
            cboShowMats.addItem(itr3.next());
            count++;
        }
        
        // The listener is added only after the combo is filled, so adding items cannot trigger
        // swapMats.
        cboShowMats.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                //see if the dialog is midstream of setting selection
                if(bSettingVals == false) {
                    //we are swapping records
                    swapMats((Integer)((JComboBox)ae.getSource()).getSelectedItem());
                }
            }
        });
        
        jlLayoutID = new JLabel();
        controlPane = new JPanel();
        setupControlPane();
        scrollPane = new JScrollPane(matPane);
        scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        
        getContentPane().add(controlPane, "1,1");
        getContentPane().add(scrollPane, "3,1");
        
        // Set to zero, a count never listed in the combo, so the swapMats call below passes its
        // "count changed" test and actually builds the mat pane.
        intCurrentNum = 0;
        // Must run after controlPane and scrollPane exist, because swapMats rebuilds the first and
        // addMats validates the second.
        Integer intFirstNum = (Integer) cboShowMats.getSelectedItem();
        swapMats(intFirstNum != null ? intFirstNum : new Integer(1));
        
        
        validate();
        // Because the dialog is modal, this call blocks until the dialog is hidden, so the
        // constructor returns only after Save or Cancel.
        this.setVisible(true);
        
    }
    /**
     *  Mat pane
     *  
     */
    private void setupMatPane() {
        matPane = new JPanel();
        //will setup ht with number images available
        matPane.setPreferredSize(new Dimension(350, 850));
        matPane.setLayout(new FlowLayout(FlowLayout.LEFT,5,5));
    }
    
    /**
     *  Selection pane
     *  
     */
    private void setupControlPane() {
        // Rebuilds the panel from scratch on every call, which drops any large preview added by
        // showSelectedMat.
        controlPane.removeAll();
        //set up table layout
        double margin = 5.0;
        double fill = TableLayout.FILL;
        double preferred = TableLayout.PREFERRED;
        double[][] size = {{margin +3, 35.0, 35.0, 60.0, 35.0, 35.0, margin}, {margin, 22.0, 22.0, 30.0, 200.0, 50.0, 22, 55.0, 0.0, 0.0}};
        controlPane.setLayout(new TableLayout(size));
        controlPane.setBorder(BorderFactory.createRaisedBevelBorder());
        
        //select how many mats are in the layout at hand
        String strLabel = "   Number Of Images:";
        if(SystemPreferences.isMac) {
            strLabel ="Number Of Images:";
        }
        controlPane.add(new JLabel(strLabel), "1,2,3,2");
        // Cleared here so combo changes drive swapMats again after each rebuild.
        bSettingVals = false;
        controlPane.add(cboShowMats, "4,2,5,2");
        
        //add the program layout ID
        controlPane.add(jlLayoutID, "1,3,5,3");
        
        //add please select a mat
        controlPane.add(pleaseSelect, "1,4,5,4");
        
        //buttons for save and cancel
        double[][] size2 = {{5.0,90.0, 5, 90.0, 5.0}, {55.0}};
        JPanel pnl = new JPanel(new TableLayout(size2));
        
        //add save button
        String title = "";
        if(SystemPreferences.isV3|| SystemPreferences.isMac) {
            title = "<html>Save and Close";
        } else {
            title = "<html><align=center>Save and<p>Close";
            
        }
        JButton jbSave = new JButton(title);
        jbSave.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                //save the currently selected mats
                saveSelection();
            }
        });
        pnl.add(jbSave, "3,0");
        //add cancel button
        JButton jbClose = new JButton("Cancel");
        jbClose.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                //get rid of window
                cancelSelection();
            }
        });
        pnl.add(jbClose, "1,0");
        //add pnl to main control panel
        controlPane.add(pnl, "1,7,6,8");
    }
    /**
     * save the mats - store in the model
     *  
     */private void saveSelection() {
         //save the mats to the file and tell album to register the default Mats
         AlbumFiling.saveDefaultMats(mapNewDefaultMats, buildAlbum1.getDefaultMatsFile());
         //send default mats to the build album
         buildAlbum1.setDefaultMats(mapNewDefaultMats);
         
         //apply the defaults in the album
         buildAlbum1.setMatDefaults();
         
         //get rid of dialog
         cancelSelection();
     }
    Dimension dimMatDimension = new Dimension(75,75);
    /**
     * A panorama thumbnail is two normal widths plus the 5 pixel FlowLayout gap: 75*2+5 = 155.
     */
    Dimension dimMatDimension2 = new Dimension((int)(dimMatDimension.getWidth()*2.0+5.0), (int)dimMatDimension.getHeight());
    Dimension dimBigMatDimension= new Dimension(200,200);
    Dimension dimBigPanoPercent = new Dimension(50,50);
    Dimension panPercent = new Dimension(50,100);
    Dimension normPercent = new Dimension(100,100);
    /**
     *  addMats to the mat panel
     *@param  intImages  number of images
     */
    private void addMats(int intImages) {
        int numMats = 0;
        matPane.removeAll();
        // Remembered so swapMats can skip reloading when the same count is picked again.
        intCurrentNum = intImages;
        //get the mats per the model size album id, number of images and if the mat is available
        Map mapMats = albumCompany1.getAllModelSizeMatsPerNumImages(strSelectedAlbum, String.valueOf(intImages));
        
        //add the mats and the album company
        Map mapLayout = null;
        //go through the mat sequence and add the available mats in that order
        if(mapMats != null && mapMats.size() > 0) {
            ArrayList matSequence = albumCompany1.getMatSequence();
            Iterator itr = matSequence.iterator();
            while(itr.hasNext()) {
                //if we have a mat layout from the sequenc
                String strLayoutID = (String)itr.next();
                if(mapMats.containsKey(strLayoutID)) {
                    //add it 
                    mapLayout = buildAlbum1.getMatLayout(strLayoutID);
                    boolean isPano = isPanorama(strLayoutID);
                    
                    if(isPano == true) {
                        //a panorama takes up the space of two mats
                        numMats += 2;
                        matPane.add(new AlbumMatDefaultMats(this, mapLayout,strLayoutID, dimMatDimension2,buildAlbum1.getAlbumDimension(), true, panPercent));
                    } else {
                        numMats++;
                        matPane.add(new AlbumMatDefaultMats(this, mapLayout,strLayoutID, dimMatDimension,buildAlbum1.getAlbumDimension(), true,normPercent));
                    }
                }
            }
        } else {
            matPane.add(new JLabel("<html>There are no mats available for the selected <p>number of images</p></html>"));
        }
        //figure out size of the Mat Pane
        double matsHigh = Math.ceil(numMats/4);
        // Height is rows*(75+5)+150; for numMats=9 that is 9/4=2 rows, so 2*80+150 = 310.
        matPane.setPreferredSize(new Dimension( 350, (int) ((matsHigh * dimMatDimension.getHeight())+(matsHigh*5.0)+150)));
        matPane.validate();
        scrollPane.validate();
        matPane.repaint();
    }
    
    //checks with the model to see if the model layout is a pano
    private boolean isPanorama(String strLayoutID) {
        if(strLayoutID != null && albumCompany1 != null) {
            if("".equals(strLayoutID)) {
                return false;
            }
            String strNumPages = albumCompany1.getModelSizeMatAttribute(strLayoutID, "Pages");
            if(strNumPages != null && "2".equals(strNumPages)) {
                return true;
            }
            return false;
        }
        return false;
    }
    
    
    /**
     *  Swap mats based on mat selection 
     *@param  intSelected  selected # of mats
     *  
     */
    public void swapMats(Integer intSelected) {
        // Picking the count already shown does nothing, so the current selection is kept.
        if (intSelected.intValue() != intCurrentNum) {
            //show that nothing is selected
            setupControlPane();
            controlPane.validate();
            controlPane.repaint();
            addMats(intSelected);
            // After the rebuild, the stored default for this count, if any, is shown as selected.
            // Keys are Integer image counts.
            if(mapNewDefaultMats.containsKey(intSelected)) {
                //show the current default for this number of images
                String strLayoutID = (String)mapNewDefaultMats.get(intSelected);
                Map mapLayout = buildAlbum1.getMatLayout(strLayoutID);
                AlbumMatDefaultMats amdm = new AlbumMatDefaultMats(this, mapLayout, strLayoutID, new Dimension(75,75),buildAlbum1.getAlbumDimension(), false,isPanorama(strLayoutID)?panPercent:normPercent);
                showSelectedMat(amdm);
            }
        }
    }
    
    
    /**
     *  Select the mat
     *  
     */
    public void selectMat() {
        
    }
    
    
    /**
     *  Cancel out of selection
     *  
     */
    public void cancelSelection() {
        // Closing without saveSelection discards every change made in mapNewDefaultMats.
        this.setVisible(false);
        this.dispose();
    }
    
    
    /**

     *  Mat double clicked
     *@param  strNewMatID  mat selected
     *  
     */
    public void matDbClick(String strNewMatID){
        //turn off screen
        this.setVisible(false);
    }
    
    
    
    /**
     *  Sets the selectedMat attribute of the AlbumDefaultMats object
     *
     *@param  albumMatDefaultMats  The new selected mat
     */
    public void showSelectedMat(AlbumMatDefaultMats albumMatDefaultMats) {
        //turn off other picture
        if (defaultMat1!=null){
            // Only the current thumbnail is highlighted; the previously selected one goes back to
            // black.
            defaultMat1.setBackground(Color.black);
        }
        // Rebuilding removes the previous large preview before the new one is added to the same
        // cell.
        setupControlPane();
        defaultMat1 = albumMatDefaultMats;
        defaultMat1.setBackground(Color.blue);
        String strLayoutID = defaultMat1.getMatLayoutID();
        Integer numImages = (Integer)cboShowMats.getSelectedItem();
        mapNewDefaultMats.remove(numImages);
        // Replaces the default for the count currently shown in the combo, keyed by that Integer.
        mapNewDefaultMats.put(numImages, strLayoutID);
        
        jlLayoutID.setText(albumCompany1.getModelSizeMatAttribute(strLayoutID, "ID"));
        //add the mats and the album company
        Map mapLayout = buildAlbum1.getMatLayout(strLayoutID);
        pleaseSelect.setVisible(false);
        boolean isPano = isPanorama(strLayoutID); 
        // The large preview takes the cell where the hidden "please select" label sits.
        controlPane.add(new AlbumMatDefaultMats(this, mapLayout,strLayoutID, dimBigMatDimension,buildAlbum1.getAlbumDimension(), false, 
        isPano?dimBigPanoPercent:normPercent), "1,4,5,4");
        controlPane.validate();
        controlPane.repaint();
    }    
    
    
    
    /**
     *  Gets the albumCompany attribute of the AlbumDefaultMats object
     *
     *@return    The albumCompany value
     */
    public AlbumCompany getAlbumCompany() {
        return albumCompany1;
    }
}
