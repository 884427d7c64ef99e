package com.torberel.client.album.flush.prefs;

import com.torberel.client.ImageMain;
import com.torberel.client.album.flush.FullScreenDesignerWindow;
import com.torberel.client.album.flush.TemplateDesigner;
import com.torberel.core.xml.XmlQuickFix;
import com.torberel.utils.SystemPreferences;
import com.torberel.utils.XmlUtils;

import java.awt.Cursor;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeSelectionModel;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import layout.TableLayout;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class DesignerPreferences extends JPanel implements ActionListener
   {
   private final static String DESIGNER_PREFS = "TemplateDesignerPreferences";
   private JDialog dialog = null;
   private JTree jtMenu = null;
   private DefaultMutableTreeNode rootNode = null;
   private JComponent curComp = null;
   private Collection prefManagers = null;
   private Collection setupManagers = null;
   private boolean isInitialDisplay = true;
   private boolean areSetupsLoaded = false;
   private LabLogin labLogin = null;
   
   
   
   /**
    * Constructor
    */
   public DesignerPreferences()
   {
	   super();
      prefManagers = new ArrayList();
      setupManagers = new ArrayList();
      double margin = 5;
      // Columns: margin, 200 px menu, margin, fill for the content, margin. Rows: margin, fill, 30
      // px button bar, margin. This gives the cells "1,1" for the menu, "3,1" for the content and
      // "1,2,3,2" for the buttons.
      double[][] size = 
         {{margin, 200, margin, TableLayout.FILL, margin},{margin, TableLayout.FILL, 30, margin}};
      this.setLayout(new TableLayout(size));
      createPrefManagers();
      // Requires prefManagers to be filled first, since loading and any default restore iterate
      // over it.
      loadPrefs();
   }
   
   /**
    * Creates an instance of each preference panel and adds it to the list.
    *
    */
   private void createPrefManagers()
   {
      prefManagers.add(new RulerPrefsController());
      prefManagers.add(new SavePrefsController());
      prefManagers.add(new PhotoshopPrefsController());
   }
   
   /**
    * Creates an instance of each set up panel and adds it to the list.
    *
    */
   private void createSetupManagers()
   {
      // This depends on the main application, its project and the template designer already
      // existing. It runs only once a lab login is active.
      TemplateDesigner td = 
         ImageMain.mainImageMain.getTemplateDesigner().getTemplateDesigner();
      ArrayList printSizeList = 
         ImageMain.mainImageMain.getProject().getAvailablePrintSizes(false);
      ArrayList templateGroupList = td.getTemplateGroups();
      ArrayList templateList = td.getAllTemplatesGroup().getGroupList();
      setupManagers.add(new GalleryWrapSetup(printSizeList, templateGroupList));
      setupManagers.add(new DefaultSizeSetup(printSizeList, templateList));
   }
   
   /**
    * Loads preference views and/or setup views and 
    * sets the dialog for each of these views.
    * @param loadPrefViews If set to true, the preference views are loaded
    * @param loadSetupViews If set to true, the setup views are loaded
    */
   private void loadViews(boolean loadPrefViews, boolean loadSetupViews)
   {
      if(loadPrefViews) {
         Iterator iter = prefManagers.iterator();
         while(iter.hasNext())
            ((PrefsController)iter.next()).loadView(getDialog());
      }
         
      if(loadSetupViews) {
         Iterator iter = setupManagers.iterator();
         while(iter.hasNext())
            ((SetupManager)iter.next()).loadView(getDialog());
      }
   }
   
   private void dropViews(boolean dropPrefViews, boolean dropSetupViews)
   {
      if(dropPrefViews) {
         Iterator iter = prefManagers.iterator();
         while(iter.hasNext())
            ((PrefsController)iter.next()).dropView();
      }
            
      if(dropSetupViews) {
         Iterator iter = setupManagers.iterator();
         while(iter.hasNext())
            ((SetupManager)iter.next()).dropView();
      }
   }
   
   private void updatePrefViews()
   {
      Iterator iter = prefManagers.iterator();
      while(iter.hasNext())
         ((PrefsController)iter.next()).updateView();
   }
   
   /**
    * Loads each set of preferences.
    *
    */
   private void loadPrefs()
   {
      Element root = null;
      File designerPrefsFile = getDesignerPrefsFile();
      
      try {
         Document doc = XmlUtils.getDocument(designerPrefsFile);
         root = (Element)doc
                  .getElementsByTagName(DESIGNER_PREFS).item(0);           
         Iterator iter = prefManagers.iterator();
         PrefsController manager = null;
         while(iter.hasNext()) { 
            manager = (PrefsController)iter.next();
            manager.load(root);
         }
      } catch(Exception e) {
          System.err
                .println("Failed loading template designer preferences, attempting to recreate");
          try
             {
             if(!designerPrefsFile.exists())
                designerPrefsFile.createNewFile();
             Iterator iter = prefManagers.iterator();
             PrefsController manager = null;
             while(iter.hasNext()) { 
                manager = (PrefsController)iter.next();
                manager.getModel().restoreDefaults();
             }
             save();
             }
          catch(IOException ioe)
             {
             System.err
                   .println("Unable to recreate template desinger preferences");
             ioe.printStackTrace();
             }
      }
   }
   
   /**
    * Creates an XML document for preferences to be saved.  
    * This doc builds the data from each model so that this window
    * may be saved and closed.
    * @return XML representation of all preferences
    * @throws ParserConfigurationException Thrown if there was an error 
    * obtaining parser.
    */
   private Document toXML()
      throws ParserConfigurationException
   {
      Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
            .newDocument();
      // Controllers append their elements in prefManagers order. The root is attached to the
      // document after they have all been filled.
      Element root = doc.createElement(DESIGNER_PREFS);  
      Iterator iter = prefManagers.iterator();
      PrefsController manager = null;
      while(iter.hasNext()) { 
         manager = (PrefsController)iter.next();
         manager.save(doc, root);
      }
      doc.appendChild(root);
      return doc;
   }
   
   /**
    * Retrieves preference value for the passed in key.  This will iterate over 
    * the various prefernce model objects until if finds one that contains 
    * the specified preference key.  If no model can be found, a null will be 
    * returned.
    * @param key Given key value to search information for.
    */
   public Object getPreference(String key)
   {
      Object result = null;
      Iterator iter = prefManagers.iterator();
      // The first model that holds the key wins, in prefManagers order. Null means the key was not
      // found or its stored value is null.
      while(iter.hasNext()) { 
         PrefsModel model = ((PrefsController)iter.next()).getModel();
         if(model.containsPreference(key)) {
            result = model.getPreference(key);
            break;
         }
      }
      return result;
   }
   
   /**
    * Sets the specified preference.  
    * @param category The category managed by the PrefsModel object to save this preference to
    * @param preference The specific preference key to be overwritten
    * @param value The new preference value to set
    */
   public void setPreference(String category, String preference, Object value)
   {
      PrefsModel model = null;
      Iterator i = prefManagers.iterator();
      while(i.hasNext())
         {
         PrefsModel m = ((PrefsController) i.next()).getModel();
         // The category must equal a model's root tag exactly. An unknown category is only logged
         // and nothing is saved.
         if(m.getRootTag().equals(category))
            {
            model = m;
            break;
            }
         }
      if(model != null) 
      {
         // Each call rewrites the whole preferences file straight away.
         model.setPreference(preference, value);
         save();
      } else 
         System.err.println("Can't find preference panel " + category + " to save Template Designer Prefs");
   }
   
   private void initDisplay(Frame parent)
   {
   }
   
   private void refreshDisplay()
   {
   }
   
   /**
    * Displays this preference window.
    * @param parent Parent frame to which this is dialog will be centered.
    */
   public void displayWindow(Frame parent)
   {
      // The same panel is reused for every display, so old children are cleared before they are
      // added again.
      removeAll();
      dialog = new JDialog(parent, "Preferences", true);
      dialog.getContentPane().setLayout(new GridLayout());
      // The first display loads the preference views, builds the menu and creates the login. Later
      // displays reuse them on the new dialog and only refresh the views from their models. The
      // views are loaded with the dialog from the first display only.
      if(isInitialDisplay) {
         loadViews(true, false);
         buildMenu();
         labLogin = new LabLogin(this);
         isInitialDisplay = false;
      } else {
         labLogin.setupKeyListeners(dialog);
         updatePrefViews();
      }
      buildClosePanel();
      add(new JScrollPane(jtMenu), "1,1");
      ((DefaultTreeModel)jtMenu.getModel()).reload();
      // Selecting the first row fires the selection listener, which shows that category's panel.
      jtMenu.setSelectionRow(0);
      dialog.getContentPane().add(this);
      if( SystemPreferences.isMac ) {
         dialog.setSize(720, 600);
      } else {
         dialog.setSize(680, 540);
      }
      dialog.setResizable(false);
      dialog.addWindowListener(new WindowAdapter() { 
         public void windowClosing(WindowEvent we)
         {
            close();
         }
      });
      // Window closing goes through close() so that unsaved changes can still be confirmed or
      // kept.
      dialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
      dialog.setLocationRelativeTo(parent);
      // The dialog is modal, so this call blocks until cleanup() disposes it.
      dialog.setVisible(true);             
   }
   
   
   private void addIfCompatible(DefaultMutableTreeNode root,
         ViewManager viewManager)
   {
      if(viewManager.isCompatible(SystemPreferences.isMac,
            ImageMain.IS_STAND_ALONE_CIS, ImageMain.IS_STAND_ALONE_PROJECTION,
            isLabLoggedIn(), !ImageMain.mainImageMain.isLabLite()))
         {
         // The view becomes the node's user object. The selection listener casts it to JComponent,
         // so getView must return one.
         DefaultMutableTreeNode option = new DefaultMutableTreeNode(
               viewManager.getView());
         root.add(option);
         }
   }
   
   /**
    * Builds JTree containing all preference categories and setup categories that are valid.
    */
   private void buildMenu() 
   {
      rootNode = new DefaultMutableTreeNode("top");
      Iterator iter = prefManagers.iterator();
      while(iter.hasNext())
      {
         addIfCompatible(rootNode, (ViewManager) iter.next());
      }
      Iterator setupIter = setupManagers.iterator();
      while(setupIter.hasNext())
      {
        addIfCompatible(rootNode, (ViewManager) setupIter.next());
      }
      jtMenu = new JTree(rootNode);
      jtMenu.setRootVisible(false);
      jtMenu.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
      jtMenu.addTreeSelectionListener(new TreeSelectionListener() {
         public void valueChanged(TreeSelectionEvent e)
         {
            DefaultMutableTreeNode node = (DefaultMutableTreeNode)jtMenu.getLastSelectedPathComponent();
            if(node != null) {
               // Every node added by addIfCompatible is a leaf, so only leaves open a panel.
               if(!node.isLeaf()) {
                  //Since we don't want to have an expand/collapse icon next to each category
                  //we need to collapse the node that was just clicked since it will appear 
                  //expanded already.
                  jtMenu.collapsePath(jtMenu.getSelectionPath());
                  jtMenu.expandPath(e.getPath());
               } else {
                  //we only want to show a component if the node is a subtopic
                  showComponent((JComponent)node.getUserObject());
               }
            }
         }
      });
      jtMenu.setSelectionPath(jtMenu.getPathForRow(0));
   }
   
   /**
    * Refreshes to properly display preference categories to the end user.
    * If the user is logged in and the setup panels have not yet been created,  
    * we will create them here.
    *
    */
   public void refreshMenu()
   {
      // Setup managers are created and loaded at most once, on the first refresh made while logged
      // in. The flag keeps later refreshes from adding duplicates.
      if( isLabLoggedIn() && !areSetupsLoaded) {
         createSetupManagers();
         loadViews(false, true);
         areSetupsLoaded = true;
      }
      // rootNode and jtMenu exist only after the first displayWindow, so this must not be called
      // before the window has been shown once.
      rootNode.removeAllChildren();
      Iterator iter = prefManagers.iterator();
      while(iter.hasNext())
      {
        addIfCompatible(rootNode, (ViewManager) iter.next());
      }
      Iterator setupIter = setupManagers.iterator();
      while(setupIter.hasNext())
      {
        addIfCompatible(rootNode, (ViewManager) setupIter.next());
      }
      ((DefaultTreeModel)jtMenu.getModel()).reload();
      jtMenu.setSelectionRow(0);
      validate();
      repaint();
   }
   
   private void buildClosePanel()
   {
      double col = 110;
      if( SystemPreferences.isMac ) 
         col = 130;
      // The filling first column pushes both buttons to the right. The Save & Close column is 110
      // px, or 130 px on Mac.
      double[][] size = {{TableLayout.FILL, 85, 5, col}, {TableLayout.FILL}};
      JPanel jPnl = new JPanel(new TableLayout(size));
      
      JButton jbtn = new JButton("Cancel");
      jbtn.setActionCommand("Cancel");
      jbtn.addActionListener(this);
      jPnl.add(jbtn, "1,0");
      
      jbtn = new JButton("Save & Close");
      jbtn.setActionCommand("Save & Close");
      jbtn.addActionListener(this);
      jPnl.add(jbtn, "3,0");
      
      add(jPnl, "1,2,3,2");
   }
   
   public void actionPerformed(ActionEvent ae)
   {
      String action = ae.getActionCommand();
      if(ae == null)
         return;
      if(action.equals("Save & Close"))
         saveAndClose();
      else if(action.equals("Cancel"))
         close();
   }
   
   private void showComponent(JComponent jComp)
   {
      // The content cell holds a single panel, so the previous one is removed first.
      if(curComp != null) 
         remove(curComp);
      add(jComp, "3,1");
      curComp = jComp;
      validate();
      repaint();
   }
   
   /**
    * Returns true if changes to the preferences have been made
    * since the last save.
    * @return TRUE if changes have been made since last save.
    */
   private boolean changesMade()
   {
      boolean bChangesMade = false;
      Iterator iter = prefManagers.iterator();
      // Only preference models are checked. Setup panels never trigger the unsaved-changes prompt.
      while(iter.hasNext()) {
         if(((PrefsController)iter.next()).getModel().isDirty()) { 
            bChangesMade = true;
            break;
         }
      }
      
      return bChangesMade;
   }
   
   /**
    * Saves the current preferences without closing the 
    * preferences panel.
    *
    */
   private void save()
   {
      OutputStream fout = null;
      try {
         // Every call overwrites the whole file with the current state of all models. Errors are
         // only printed.
         fout = new FileOutputStream(getDesignerPrefsFile());
         Document doc = toXML();
         XmlQuickFix.saveDocument(doc, fout);
         fout.flush();
         fout.close();   
      } catch(Exception e) {
         e.printStackTrace();
      } finally {
         if(fout != null)
            try { fout.close(); } catch(IOException ioe) { }
      }
   }
   
   private void saveAndClose()
   {
      dialog.setCursor(new Cursor(Cursor.WAIT_CURSOR));
      save();
      int changeStatus = TemplateDesigner.changeInSetUpPreferecnes;
      
      // A nonzero value makes the designer rebuild its grid options after saving.
      if (changeStatus != 0)
         {
         TemplateDesigner td = FullScreenDesignerWindow.me.getInstance().getTemplateDesigner();
         td.updateGridOptions();
         }
      dialog.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
      cleanup();
   }
   
   final void close()
   {
      if(changesMade()) {
         // The prompt is deferred to a later event so it runs after the current action or window
         // event finishes.
         SwingUtilities.invokeLater(new Runnable() {
            public void run() {
               String[] strChoices = { "No", "Yes" };
               String strMessage = "<html>Do you want to continue closing without saving your changes?";
               int n = JOptionPane.showOptionDialog(dialog, strMessage, 
                     "Cancel without saving?", JOptionPane.YES_NO_OPTION,
                     JOptionPane.WARNING_MESSAGE, null, strChoices, strChoices[1]);
               // Index 1 is "Yes", meaning discard. Reloading from the file reverts the in-memory
               // models to the last saved values. Dismissing the prompt returns -1, so the dialog
               // stays open.
               if(n == 1) {
                  loadPrefs();
                  cleanup();
               }
            }
         });
      } else {
         cleanup();
      }
   }
   
   private void cleanup()
   {
      dialog.removeAll();
      dialog.dispose();
   }
   
   private File getDesignerPrefsFile()
   {
      // The file name is the root tag plus ".xml", which gives TemplateDesignerPreferences.xml.
      return new File(SystemPreferences.SYSTEM_PREFERENCES_PATH, 
         DesignerPreferences.DESIGNER_PREFS + ".xml"); 
   }
   
   public JDialog getDialog()
   {
      return this.dialog;
   }
   
   public boolean isLabLoggedIn()
   {
      boolean result = false;
      // This is false until the first display creates the login.
      if(labLogin != null)
         result = labLogin.getModel().isLoggedIn();
      return result;
   }
}
