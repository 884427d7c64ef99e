/*
 * Shows a modal dialog where the user picks lab retouching services for one image and crop set,
 * and writes the picks back to the order on save. The constructor reads the saved selections from
 * the order, builds one toggle button per service, and then builds and shows the dialog. Because
 * the dialog is modal, the constructor returns only after Save or Cancel disposes it. Save walks
 * the toggles in the same order as the lab's service list and splits the picks into image-level
 * and crop-level strings. It then updates the crop set's black-and-white and sepia flags, stores
 * notes, and notifies the static listeners and the image editor.
 */
package com.torberel.utils.order;

import com.torberel.client.ImageMain;
import com.torberel.client.Order;
import com.torberel.client.projectionsales.FullScreenProjection;
import com.torberel.ui.ScrollableJPanel;
import com.torberel.ui.UnselectableButtonGroup;
import com.torberel.utils.CropSet;
import com.torberel.utils.ImageData;
import com.torberel.utils.ImageSize;
import com.torberel.utils.LabPrintLab;
import com.torberel.utils.SwingUtils;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JToggleButton;

import layout.TableLayout;

public class ImageServices implements FocusListener, ActionListener {
    /**
     * Callback run at the end of every save, so views that show an image's services can refresh;
     * Cancel does not trigger it.
     */
    public static interface ServicesChanged {
        public void servicesUpdated();
    }
    
    /**
     * Keeps mImageServicesCnt equal to the number of selected toggles and enables the notes area
     * only while at least one is selected. It is attached before getServicesToolBar sets the
     * initial states, so those setSelected calls are counted too. A button that is selected and
     * then cleared there adds one and then subtracts one, leaving the count unchanged.
     */
    private class ServicesListener implements ItemListener {

        public void itemStateChanged(ItemEvent event) {
            if (event.getStateChange()==ItemEvent.SELECTED) {
                mImageServicesCnt++;
            } else {
                mImageServicesCnt--;
            }
            
            if (mImageServicesCnt > 0) {
                servicesNotes.setEnabled(true);
            } else {
                servicesNotes.setEnabled(false);
            }            
        }
        
    }
    
    ServicesListener mServicesListener = new ServicesListener();
    /**
     * Static, so the listeners are shared by every dialog instance and stay registered until
     * removeListener is called.
     */
    private static ArrayList listeners = new ArrayList();
    
    public static void addListener( ServicesChanged listener) {
        listeners.add( listener );
    }
    
    public static void removeListener( ServicesChanged listener) {
        listeners.remove( listener );
    }
    
    /**
     * Calls each registered listener in the order it was added.
     */
    private void notifyListeners() {
        Iterator itr = listeners.iterator();
        while (itr.hasNext() ) {
            ServicesChanged listener = (ServicesChanged)itr.next();
            listener.servicesUpdated();
        }
    }
    
    private LabPrintLab lab = null;
    private JDialog dialog = null;
    private Order iOrder = null;
    private JPanel jPanel = null;
    private Window parent = null;
    private ImageData iData = null;
    private CropSet cSet = null;
    /**
     * Number of currently selected toggles, changed only by ServicesListener.
     */
    private int mImageServicesCnt = 0;
    private JPanel mImageServicesNoteForm = null;
    private boolean showNotes = true;
    /**
     * Set once the instruction text has been replaced, either by loaded notes or on first focus,
     * so focusGained never wipes text the user typed.
     */
    private boolean notesCleared = false;
    private ArrayList imageServices = null;
    /**
     * Service IDs to preselect, merged from the image-level entry, the crop-level entry and, when
     * enabled, the print-level entries. getServicesToolBar matches each service's ID against this
     * list.
     */
    private ArrayList selectedImageServices = null;
    private JTextArea servicesNotes = null;
    private FinishingServicesPanel finishingServicesPanel = null;

    private static final String NOTES_INSTRUCTIONS="Add notes for lab retouching services.";
    
    /**
     * Flag values as they were when the dialog opened; saveAndClose compares them with the new
     * values to decide whether to repaint the image.
     */
    private boolean wasBW = false;
    private boolean wasSepia = false;

    public ImageServices(LabPrintLab lab, Window parent, 
                            ImageData iData, CropSet cSet, Order iOrder) {
        
        this.iOrder = iOrder;
        this.parent = parent;
        this.iData = iData;
        this.cSet = cSet;
        this.lab = lab;
        this.wasBW = cSet.isBlackAndWhite();
        this.wasSepia = cSet.isSepia();

        showNotes = lab.getShowImageNotes();       
        imageServices = lab.getLabImageServicesList();

        String sers = iOrder.getLabImageService(iData.getID());
        
        // The selection starts from the image-level entry. The crop-level entry is then appended
        // from the key iData.getID() + cSet.getId(), the same key saveAndClose writes when
        // print-level services are off. When they are on, saveAndClose writes it to the crop
        // set's print sizes instead, so it is read back from there.
        selectedImageServices = lab.getCurrentServices(sers);
        
        sers = iOrder.getLabImageService(iData.getID() + cSet.getId());
        if (sers != null && !"".equals(sers)) {
            selectedImageServices.addAll(lab.getCurrentServices(sers));
        }
        if (lab.getAllowPrintLevelServices()) {
            selectedImageServices.addAll(lab.getCurrentServices(iOrder.getAllCropSetsPrintLevelServices(iData.getID(), String.valueOf(cSet.getId()))));
        }
        
        // The instruction text doubles as a placeholder: focusGained clears it, and saveAndClose
        // will not store it as notes. The area stays disabled until a service is selected.
        servicesNotes = new JTextArea(NOTES_INSTRUCTIONS);
        servicesNotes.setEnabled(false);
                
        // Built before buildDialog because buildImageServicesDisplay places this panel, and
        // saveAndClose later reads its components by index.
        jPanel = getServicesToolBar(lab.getLabImageServicesButtonGroups(),
                                    lab.getLabImageServicesUnselectableButtonGroups(),
                                    imageServices, selectedImageServices);
        
        // Ends with setVisible on a modal dialog, so this call blocks until Save or Cancel
        // disposes it.
        buildDialog();
    }

    private void buildDialog() {
        // The parent must be a JDialog or a JFrame; any other Window fails the cast.
        if (parent instanceof JDialog)
           dialog = new JDialog((JDialog)parent,"Services",true);
        else
           dialog = new JDialog((JFrame)parent,"Services",true);
 
        int h = showNotes ? 475 : 425;
        dialog.setSize(470, 520);
        dialog.setLocation(SwingUtils.getLocationRelativeTo(dialog, parent));


        Container c = dialog.getContentPane();

        
        // In TableLayout, FILL takes the remaining space and .5 takes half of what is left. The two
        // .5 columns center the 140 px Save and 90 px Cancel columns, with a 10 px gap between
        // them.
        double size[][] = {{5,.5,140,10,90,.5,5}, //columns 
                           {5,TableLayout.FILL,5,28,5} }; //rows
        c.setLayout(new TableLayout(size));
        
      // With print-level services on, the dialog gets tabs. Composite images get only the Print
      // Services tab, so mImageServicesNoteForm stays null for them, while jPanel is still built
      // and still read on save.
      if (lab.getAllowPrintLevelServices()) {
           boolean isProjection = (parent instanceof FullScreenProjection);
           finishingServicesPanel = new FinishingServicesPanel(lab, iData, cSet, iOrder, isProjection);

           JTabbedPane tabs = new JTabbedPane();           
           if (!iData.isCompositeImage()) {
               mImageServicesNoteForm = buildImageServicesDisplay();
               tabs.add("Image Level Services",mImageServicesNoteForm);
           }
           tabs.add("Print Services",finishingServicesPanel);
           // The content spans columns 1 through 5 of the fill row; the buttons sit in the 28 px
           // row below it.
           c.add(tabs,"1,1,5,1");           
        } else {
           mImageServicesNoteForm = buildImageServicesDisplay();
           c.add(mImageServicesNoteForm,"1,1,5,1");
        }
        
        JButton jbtn = new JButton("Save & Close");
        // The action commands set here are the strings that actionPerformed dispatches on.
        jbtn.setActionCommand("saveandclose");
        jbtn.addActionListener(this);
        c.add(jbtn,"2,3");
        jbtn.setToolTipText("Save and close the lab services");

        jbtn = new JButton("Cancel");
        jbtn.setActionCommand("cancel");
        jbtn.addActionListener(this);
        jbtn.setToolTipText("Cancel and close without saving");
        c.add(jbtn,"4,3");

        dialog.setVisible(true);
    }
    
    public JPanel buildImageServicesDisplay() {
      // With notes hidden, the notes row and its gap get a height of 0, so the services list takes
      // the freed height.
      double h1 = showNotes ? 70 : 0;
      double h2 = showNotes ? 5 : 0;
      double h3 = showNotes ? 275 : 300;

      double size[][] = {{5,TableLayout.FILL,5}, //columns 
                         {5,60,TableLayout.FILL,5,h1,5} }; //rows
      JPanel pnl = new JPanel(new TableLayout(size));

        String strInstructions="<html>PLEASE NOTE: All the services you select below will " +
                               "be applied to all orders for this image.";
        // The wording depends on where saveAndClose stores crop-level picks, which changes with
        // the print-level setting.
        if (!lab.getAllowPrintLevelServices())
            strInstructions = "<html>PLEASE NOTE: Services starting with a <bold>*</bold> are applied to the " +
                              "current Crop Mask (crop level). All other services will be applied to all " +
                              "orders for this image (image level).";
        jPanel.setBorder(null);
        pnl.add(new JLabel(strInstructions),"1,1");
        pnl.add(new JScrollPane(jPanel),"1,2");

        if (showNotes) {            
            String notes = iOrder.getImageNotes(iData.getID());
            // Existing notes mark the area as already cleared, so first focus keeps them instead
            // of blanking the field.
            if (notes != null && !"".equals(notes)) {
                 notesCleared = true;
                 servicesNotes.setText(notes);
            }

            servicesNotes.setLineWrap(true);
            pnl.add(new JScrollPane(servicesNotes),"1,4");
            servicesNotes.addFocusListener(this);
        }

        return pnl;
    }    

    private JPanel getServicesToolBar(int intButtonGroups, 
                                      int intUnselectableBtnGrps, 
                                      ArrayList newServices,  //ArrayList of Service objects
                                      ArrayList currentServices) 
    {
        // Services name their group with a 1-based number, and 0 means no group, so a service's
        // group number must not exceed intButtonGroups. Toggles in the same ButtonGroup are
        // mutually exclusive.
        ButtonGroup[] btnGrp = new ButtonGroup[intButtonGroups];
        for (int ct = 0; ct < btnGrp.length; ct++) {
            btnGrp[ct] = new ButtonGroup();
        }
        UnselectableButtonGroup[] unselectableBtnGrp = new UnselectableButtonGroup[intUnselectableBtnGrps];
        for (int ct = 0; ct < unselectableBtnGrp.length; ct++) {
            unselectableBtnGrp[ct] = new UnselectableButtonGroup();
        }
        int ct = 0;
        int row = 1;
        
         double size[][] = {{10,TableLayout.FILL,10}, //columns 
                           {10} }; //rows
         // Row 0 is a fixed 10 px top margin; each separator or service inserts one row below it,
         // starting at row 1.
         TableLayout pnlLayout = new TableLayout(size);

         JPanel pnl = new ScrollableJPanel(pnlLayout);
                   
         Iterator itr = newServices.iterator();
         while (itr.hasNext()) {
             Service serv = (Service)itr.next();
             
             // Exactly one component is added for each list entry, whether separator or toggle.
             // That keeps component index ct in saveAndClose aligned with the service at the same
             // index in imageServices.
             if ("SEPERATOR".equalsIgnoreCase(serv.toString())) {
                 pnlLayout.insertRow(row,10);
                 pnl.add(Box.createRigidArea(new Dimension(10,10)),"1,"+String.valueOf(row));
                 row++;
             } else {
                 JToggleButton tog = serv.getDisplayableService(null,iOrder).getToggleButton();
                 tog.addItemListener(this.mServicesListener);
                 tog.setBackground(Color.white);

                 if (serv.getButtonGroup() != 0) {
                     btnGrp[serv.getButtonGroup()-1].add(tog);
                 } 

                 if (serv.getUnselectableButtonGroup() != 0) {
                     unselectableBtnGrp[serv.getUnselectableButtonGroup()-1].add(tog);
                 }

                 //select toggle based on initialSelect. 
                 if (serv.isInitiallySelected()) {
                     tog.setSelected(true);
                 } 
                 //select toggle based on selected services in order.
                 if (currentServices != null) {
                     // When saved selections exist, they override isInitiallySelected: a service
                     // selected by default but missing from currentServices is cleared again here.
                     boolean bool = currentServices.contains(serv.getID());
                     tog.setSelected(bool);
                 }

                 pnlLayout.insertRow(row,22);
                 pnl.add(tog,"1,"+String.valueOf(row));
                 row++;
               
             }
             ct++;
         }

         // Reached only with an empty service list, since any entry adds a component. saveAndClose
         // never reads this label, because imageServices is empty too.
         if (pnl.getComponentCount() == 0) {
             JLabel l = new JLabel("No Services Available.");
           
             pnlLayout.insertRow(row,22);
             pnl.add(l,"1,"+String.valueOf(row));
             row++;
         }

         return pnl;
     }
    
    private void saveAndClose() {
        StringBuffer strNewSelections = new StringBuffer();
        StringBuffer strNewCropSelections = new StringBuffer();
        
        // When black and white and sepia are handled at crop level, both flags are reset first.
        // Only a selected matching crop-level service sets one again, so deselecting it clears the
        // flag.
        boolean checkBW = lab.getBwAndSepOnCropLevel();
        if (checkBW) {
            cSet.setIsBlackAndWhite(false);
            cSet.setIsSepia(false);            
        }
        
        String bwID = lab.getBlackAndWhiteID();
        String sepID = lab.getSepiaID();
        
        
        //Loop through all buttons in gui and collect selected services.
        int ct;
        // Index ct walks imageServices and jPanel together, and separators are rigid areas that
        // fail the instanceof test. After the loop, ct equals imageServices.size(), which the
        // checks below rely on.
        for (ct = 0; ct < imageServices.size(); ct++) {
            Object obj = jPanel.getComponent(ct);
            if (obj instanceof JToggleButton) {
              // Check if button was selected.
              JToggleButton tog = (JToggleButton)obj;
              if (tog.isSelected()) {
                 // Check button to determine if it was in intial selection.
                 // If so than do not process it.
                 boolean initialSelection = ((Service)imageServices.get(ct)).isInitiallySelected();
                 if (!initialSelection) {
                     // Build service selection to be added to Image.
                     Service ser = (Service)imageServices.get(ct);

                     // Crop-level and image-level picks go to separate strings, each joined with
                     // "--" in list order; crop-level IDs A then B give A--B.
                     if (ser.isOfferedOnCropLevel()) {
                         //Add to crop level string.
                         if (strNewCropSelections.length() != 0) {
                            strNewCropSelections.append("--");
                         }
                         
                         if (checkBW) {
                             if (bwID.equals(ser.getID()))
                                 cSet.setIsBlackAndWhite(true);
                             else if (sepID.equals(ser.getID()))
                                 cSet.setIsSepia(true);                        
                         }
                         strNewCropSelections.append(ser.getID());
                     } else {
                         //else not crop level service.
                         if (strNewSelections.length() != 0) {
                            strNewSelections.append("--");
                         }
                         strNewSelections.append(ser.getID());
                     }
                } //end if not initially selected
              } //end if selected     
            } //end if instance of
        }
               
        String notes = (servicesNotes == null) ? "" : servicesNotes.getText();
        // Notes are stored only when they are neither empty nor the placeholder, and only when the
        // lab offers at least one service. Otherwise the notes already in the order are left
        // unchanged.
        if (!("".equals(notes) || NOTES_INSTRUCTIONS.equals(notes)) && ct != 0) {
            iOrder.setImageNotes(iData.getID(), notes);
        }
        
        if (ct ==0) {
            //If there aren't any services. 
            strNewSelections = null;
        }
         
        // An empty image-level string, including the no-services case, removes the image's entry
        // rather than storing an empty one.
        if (strNewSelections == null || "".equals(strNewSelections.toString())) {
            iOrder.removeLabImageServices(iData.getID());
        } else {
            iOrder.addLabImageServices(iData.getID(), strNewSelections.toString());
        }

        boolean add = true;
        if (strNewCropSelections == null || "".equals(strNewCropSelections.toString())) {
            add = false;
        }

        // Crop-level picks are copied to every standard print size of this crop set. When there
        // are none, the crop set's print-level services are removed, with the call repeated once
        // per size.
        if (lab.getAllowPrintLevelServices()) {
            ArrayList list = lab.getStandardPrintSizesList();
            Iterator itr = list.iterator();
            while (itr.hasNext()) {
                ImageSize iSize = (ImageSize)itr.next();
                if (add) {
                    iOrder.addPrintLevelServices(iData.getID(),String.valueOf(cSet.getId()), 
                                                 iSize.getID(), strNewCropSelections.toString());
                } else {
                    iOrder.removeCropSetsPrintLevelServices(iData.getID(),String.valueOf(cSet.getId()));
                }
            }
            
            // The Print Services tab saves its own selections after the crop-level entries are
            // written.
            finishingServicesPanel.saveSelectedServices();            
        } else {
            if (add) {
                // Written under the same combined key that the constructor reads back.
                iOrder.addLabImageServices(iData.getID() + cSet.getId(), strNewCropSelections.toString());
            } else {
                iOrder.removeLabImageServices(iData.getID() + cSet.getId());
            }
        }                           
        
        // Listeners and the image editor are told only after all order updates, so they see the
        // saved state.
        notifyListeners();
        ImageMain.mainImageMain.getImageEditor().updateImageServices();
                             
        // True when either flag differs from its value at open, such as black and white on at open
        // and off now; only then is the image pane redrawn.
        if ((wasSepia && !cSet.isSepia()) ||
            (wasBW && !cSet.isBlackAndWhite()) ||
            (!wasSepia && cSet.isSepia()) ||
            (!wasBW && cSet.isBlackAndWhite())) {

            //Repaint Image
            ImageMain.mainImageMain.getImageEditor().getImagePane().update();
            ImageMain.mainImageMain.getImageEditor().repaint();
        }        
        dialog.dispose();        
    }
    
    private void cancel() {
        // Only saveAndClose writes to the order or the crop set, so disposing the dialog is enough
        // to discard the edits.
        dialog.dispose();
    }
    
    public void focusGained(FocusEvent fe)
    {
        // Clears the placeholder only on the first focus, and not at all when notes were loaded.
        if (!notesCleared) {
            notesCleared = true;
            servicesNotes.setText("");
        }
    }
    public void focusLost(FocusEvent fe) {}
    
    public void actionPerformed(ActionEvent ae) {
        String cmd = ae.getActionCommand();
        
        // A null command, or one that matches neither button, returns without effect.
        if (cmd == null) {
            return;
        // Save all data and close the dialog.
        } else if (cmd.equals("saveandclose")) {
           saveAndClose();
        } else if (cmd.equals("cancel")) {
           cancel();
        }            
    }
}
