/*
 * Drives a five-page wizard that builds a proofing product. The user picks or creates a layout,
 * moves image groups into it, narrows catalog templates down to one design, sets image options and
 * order services, and then picks an order method and starts generation. Each page is a WindowForm
 * added as a tab in single-pane mode. mWizardPage chooses which show method refreshes the content,
 * while mWizardMode decides the enabled state and which console buttons appear. handleActionEvent
 * routes each command tag to a handler, and when the handler reports a change it reruns
 * updateContent and updateConsole for the current page. mFolioLayoutFormDirty links edits made on
 * earlier pages to the preview that is regenerated on the orders page.
 */
package com.torberel.core.design;

import com.torberel.client.ImageMain;
import com.torberel.client.ImageProject;
import com.torberel.client.group.ImageGroup;
import com.torberel.core.StudioProfile;
import com.torberel.core.metadata.FolioProofCatalog;
import com.torberel.core.studio.StudioProject;
import com.torberel.core.system.ProductSize;
import com.torberel.core.system.ProductSpan;
import com.torberel.core.system.ProductType;
import com.torberel.core.system.SystemOrder;
import com.torberel.core.ui.TabbedForm;
import com.torberel.core.ui.WindowForm;
import com.torberel.core.ui.WindowPane;
import com.torberel.core.ui.WindowViewListener;
import com.torberel.core.ui.WizardPane;
import com.torberel.core.ui.common.LineStyleButton;
import com.torberel.core.ui.common.LineStyleDialogPane;
import com.torberel.core.ui.common.ShipToInfoDialogPane;
import com.torberel.core.ui.common.StudioInfoDialogPane;
import com.torberel.core.ui.common.TaskbarListener;
import com.torberel.core.ui.common.TextStyleButton;
import com.torberel.core.ui.common.TextStyleDialogPane;
import com.torberel.core.ui.view.DigitalFolioCellRenderer;

import info.clearthought.layout.TableLayout;

import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.text.DateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.event.DocumentEvent;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

public class ProofTabbedForm extends TabbedForm  {
    
/* Local fields and variables *************************************************/
    
    private static final long serialVersionUID = 0L;
    
    /**
     * Command tags for the wizard console buttons, matched against the ActionEvent command in
     * handleActionEvent. CTagMakeTarget goes to handleMakeAction. CTagStopTarget goes to
     * handleStopAction with the current mode. CTagExitWizard only stops any running generation.
     */
    private static final String CTagMakeTarget = "make-target";
    private static final String CTagStopTarget = "stop-target";
    private static final String CTagExitWizard = "exit-wizard";
    
    /**
     * Next and back only step mWizardPage by one; the page is then redrawn by the refresh at the
     * end of handleActionEvent.
     */
    private static final String CTagNextWizard = "next-wizard";
    private static final String CTagBackWizard = "back-wizard";
    
    /**
     * Wizard modes. In updateContent, only ModeEditLayout and ModeViewOrders enable the form, and
     * ModeEditDesign and the make modes disable it. ModeInitLayout reaches the default branch
     * there, so it leaves the enabled state as it was. In updateConsole, ModeInitLayout and
     * ModeEditLayout both fall to the per-page button rules.
     */
    private static final int ModeInitLayout = 0;
    private static final int ModeEditLayout = 1;
    private static final int ModeMakeLayout = 2;
    private static final int ModeMakeDesign = 3;
    private static final int ModeMakeOrders = 4;
    private static final int ModeMakeUpload = 5;
    private static final int ModeViewOrders = 6;
    private static final int ModeEditDesign = 7;
    
    /**
     * Page indices must match the order of the addTabbedForm calls in loadWindowView. They also
     * build the help link and the step briefing: WizardPageDesign (2) gives "folio-wizard-2.htm"
     * and "Step 3 of 5".
     */
    private static final int       WizardPageLayout = 0;
    private static final int       WizardPageGroups = 1;
    private static final int       WizardPageDesign = 2;
    private static final int       WizardPageOption = 3;
    private static final int       WizardPageOrders = 4;
    /**
     * Starts in ModeInitLayout; only the mode setters below change it.
     */
    private int mWizardMode = ModeInitLayout;
    
    /**
     * The five page forms, built once in loadWindowView before they are added as tabs.
     */
    private WindowForm mFolioWizardLayoutForm = null;
    private WindowForm mFolioWizardDesignForm = null;
    private WindowForm mFolioWizardOptionForm = null;
    private WindowForm mFolioWizardGroupsForm = null;
    private WindowForm mFolioWizardOrdersForm = null;
    
    /**
     * Catalog and project come from the constructor and are not replaced afterwards.
     */
    private FolioProofCatalog mFolioCatalog = null;
    private StudioProject mFolioProject = null;
    /**
     * Sorted sets of every product type, size and span found across the catalog templates, built
     * once in the constructor. The type set fills the style combo directly. The size, span and
     * template combos are rebuilt from the catalog each time, filtered by the choices above them.
     */
    SortedSet mFolioTypeFilterSet;
    SortedSet mFolioSizeFilterSet;
    SortedSet mFolioSpanFilterSet;
    /**
     * Index of the page on screen. handleNextAction and handleBackAction step it, and
     * updateContent and updateConsole overwrite it with the page they are asked to draw.
     */
    private int mWizardPage;
    
    /**
     * Current layout and its design. Both stay null until a layout is opened or created, and
     * updtFolioLayoutCbx clears them on every edit of the layout name.
     */
    private ProofDesign mFolioDesign = null;
    private ProofLayout mProofLayout = null;
    /**
     * Set by design, option and group edits. showFolioWizardOrdersForm regenerates the design and
     * reloads its preview only while this is set, and clears it afterwards.
     */
    private boolean mFolioLayoutFormDirty;
    
    private DigitalDesigner mDigitalDesigner = null;
    private WizardPane mWizardPane = null;
    private TaskbarListener mTaskbarListener = null;
    
    ImageIcon mSystemIcon = null;
    
    public void loadSystemIcon(ImageIcon image) {
        mSystemIcon = image;
    }
    
/* General private methods for local fields *************************************************/
    
    protected int wizardMode() {
        return mWizardMode;
    }
    
    /**
     * The mode setters only store the value. The enabled state and console buttons change the next
     * time updateContent and updateConsole run.
     */
    protected void setViewOrdersMode() {
        mWizardMode = ModeViewOrders;
    }

    protected void setEditDesignMode() {
        mWizardMode = ModeEditDesign;
    }

    protected void setEditLayoutMode() {
        mWizardMode = ModeEditLayout;
    }

    protected void setMakeLayoutMode() {
        mWizardMode = ModeMakeLayout;
    }

    protected void setMakeDesignMode() {
        mWizardMode = ModeMakeDesign;
    }

    protected void setMakeOrdersMode() {
        mWizardMode = ModeMakeOrders;
    }

    protected void setMakeUploadMode() {
        mWizardMode = ModeMakeUpload;
    }

    protected ProofLayout proofLayout() {
        return mProofLayout;
    }

    protected ProofDesign folioDesign() {
        return mFolioDesign;
    }

    protected FolioProofCatalog folioCatalog() {
        return mFolioCatalog;
    }
    
    /**
     * The image project reached through the studio project; each CoverDesigner is built on it.
     */
    protected ImageProject systemProject() {
        return studioProject().imageProject();
    }
    
    protected StudioProject studioProject() {
        return mFolioProject;
    }
    
/* Window class specific private methods for local fields *************************************************/

    public ProofTabbedForm(WindowViewListener windowViewListener, DigitalDesigner digitalDesigner, TaskbarListener taskbarListener, WizardPane wizardPane, FolioProofCatalog folioCatalog, StudioProject studioProject) {
        // The base form receives the view listener; the collaborators are stored before the
        // catalog scan below.
        super(windowViewListener);
        
        mWizardPane = wizardPane;
        mFolioCatalog = folioCatalog;
        mFolioProject = studioProject;
        mDigitalDesigner = digitalDesigner;
        mTaskbarListener = taskbarListener;
        
        // Builds the three filter sets from the catalog, so the catalog must already be loaded
        // when the form is constructed.
        Set folioTemplateSet = folioCatalog.getFolioTemplateSet();
        
        mFolioTypeFilterSet = new TreeSet();
        mFolioSizeFilterSet = new TreeSet();
        mFolioSpanFilterSet = new TreeSet();
        
        // The loop works on an array copy, bounded by the set's size, and casts each element to
        // FolioTemplate. Duplicate values collapse in the TreeSets: three templates sharing one
        // type add a single type entry. TreeSet without a comparator needs the type, size and span
        // classes to be mutually comparable.
        Object[] templateSet = folioTemplateSet.toArray();
        for (int templateIdx = 0; templateIdx < folioTemplateSet.size(); templateIdx++) {
            mFolioTypeFilterSet.add(((FolioTemplate)templateSet[templateIdx]).getProductType());
            mFolioSizeFilterSet.add(((FolioTemplate)templateSet[templateIdx]).getProductSize());
            mFolioSpanFilterSet.add(((FolioTemplate)templateSet[templateIdx]).getProductSpan());
        }
    }
    
    public boolean loadWindowView() {
        
        // Pages are built only when the base view loaded; otherwise the failure is returned and
        // nothing else runs.
        boolean returnCode = super.loadWindowView();
        
        if (returnCode) {
            
            // All five pages are built before any is added, and they are added in WizardPage index
            // order so tab positions line up with mWizardPage.
            loadLayoutForm();
            loadFolioWizardGroupsForm();
            loadFolioWizardDesignForm();
            loadFolioWizardOptionForm();
            loadFolioWizardOrdersForm();
            
            addTabbedForm(mFolioWizardLayoutForm);
            addTabbedForm(mFolioWizardGroupsForm);
            addTabbedForm(mFolioWizardDesignForm);
            addTabbedForm(mFolioWizardOptionForm);
            addTabbedForm(mFolioWizardOrdersForm);
            
            // Single-pane mode shows one page at a time; the page on screen is chosen through
            // mWizardPage rather than by the user picking tabs.
            setSinglePaneMode();
            
            // Page 0 is drawn first. mProofLayout is still null at this point, so showLayoutForm
            // empties the history table and puts focus in the name field, and updateConsole leaves
            // Next hushed.
            updateContent(WizardPageLayout);
            updateConsole(WizardPageLayout);
        }
        
        return returnCode;
    }
    
    /**
     * Closes any open cover or sheet designer window, drops the page references, and returns the
     * designer's exit result as the success of the drop.
     */
    public boolean dropWindowView() {
        if (mCoverDesigner != null) mCoverDesigner.close();
        if (mSheetDesigner != null) mSheetDesigner.close();
        
        mFolioWizardOrdersForm = null;
        mFolioWizardGroupsForm = null;
        mFolioWizardOptionForm = null;
        mFolioWizardLayoutForm = null;
        
        return mDigitalDesigner.exitDesigner();
    }
    
/* Methods for local layout fields and variables *************************************************/

    private boolean openFolioLayout(String layoutName) {

        boolean updateWindow = false;
        
        if (mDigitalDesigner.listLayoutNames().contains(layoutName)) {
            ProofLayout layout = (ProofLayout)mDigitalDesigner.loadLayout(layoutName);
            updateWindow = loadFolioLayout(layout, layout.folioDesign());
        }
        
        return updateWindow;
    }

    /**
     * Creates a layout only when the combo has no selected index, meaning the typed text matches
     * no list entry, and the text is not the placeholder prompt. The name is trimmed before
     * creation, so "  Spring  " makes a layout named "Spring". The result of loadFolioLayout
     * becomes the refresh flag.
     */
    private boolean makeFolioLayout(String layoutName) {
        
        boolean updateWindow = false;

        if (mFolioLayoutListCbx.getSelectedIndex() == -1 && !layoutName.equals(TextFolioLayoutSelectName)) {
            
            ProofLayout layout = (ProofLayout)mDigitalDesigner.makeLayout(layoutName.trim());
            
            updateWindow = loadFolioLayout(layout, layout.folioDesign());
        }
        
        return updateWindow;
    }

    /**
     * A null layout leaves the current layout and design untouched and returns false. Otherwise
     * both become current, their canvas, layout and design paths are pointed at the project's
     * folders, and the order history is redrawn. The design must not be null, because its paths
     * are set without a check.
     */
    private boolean loadFolioLayout(ProofLayout layout, ProofDesign design) {

        boolean updateCode = false;
        
        if (layout != null) {
            
            mProofLayout = layout;
            mFolioDesign = design;
            
            mProofLayout.setCanvasPath(studioProject().getProjectCanvasPath());
            mProofLayout.setLayoutPath(studioProject().getProjectLayoutPath());
            
            mFolioDesign.setCanvasPath(studioProject().getProjectCanvasPath());
            mFolioDesign.setDesignPath(studioProject().getProjectDesignPath());
            
            showLayoutForm();
            
            updateCode = true;
        }
        
        return updateCode;
    }
    
    public boolean showWindowView() {
        return super.showWindowView();
    }

    /**
     * Layout page parts: the select form holds the name combo and Create button, the orders form
     * is the history table, and the detail form wraps that table in a scroll pane.
     */
    private WindowForm mFolioLayoutSelectForm = null;
    private WindowForm mFolioLayoutOrdersForm = null;    
    private WindowForm mFolioOrdersDetailForm = null;
    private JComboBox mFolioLayoutListCbx = null;
    private JTextField mFolioLayoutListTxt = null;
    private JButton mFolioLayoutLoadBtn = null;

    private static final String TextFolioWizardLayoutForm = "Product";
    private static final String TextFolioLayoutSelectForm = "Select Existing or Create New Proofing Product...";
    private static final String TextFolioLayoutSelectName = "<enter name for proof product>";
    
    private static final String TextFolioProductOrdersForm = "Order History...";
    
    private static final String TextFolioCreateLayoutBtn = "Create";
    private static final String CTagFolioMakeLayoutBtn = "make-layout";
    
    /**
     * Column widths for the history table as fractions of its width (0.05 + 0.25 + 0.70 = 1.0), in
     * TableLayout's fractional sizing, for sequence number, date and note.
     */
    private static final double DATA_LAYOUT_ORDER_SEQN_WDT = 0.05;
    private static final double DATA_LAYOUT_ORDER_DATE_WDT = 0.25;
    private static final double DATA_LAYOUT_ORDER_DATA_WDT = 0.70;
    
/* Private support methods for local layout fields *************************************************/
    
    private void initFolioLayoutCbx() {

        mFolioLayoutListTxt = (JTextField)mFolioLayoutListCbx.getEditor().getEditorComponent();
        
        mFolioLayoutListCbx.addItem(TextFolioLayoutSelectName);
        
        Iterator layoutIterator = mDigitalDesigner.listLayoutNames().iterator();
        while (layoutIterator.hasNext()) {
            String layoutName = (String)layoutIterator.next();
            mFolioLayoutListCbx.addItem(layoutName);
        }
    }

    /**
     * Called with the editor text on every document insert or remove. It always clears the current
     * layout and design first, so any edit drops what was open. An existing name opens that layout
     * and disables Create. The placeholder selects all its text so typing replaces it. Any other
     * non-empty text enables Create. Empty or null text disables it. Typing "Spr" while "Spring"
     * exists enables Create, and completing "Spring" opens the layout.
     */
    private void updtFolioLayoutCbx(String layoutName) {

        mProofLayout = null;
        mFolioDesign = null;

        if (layoutName != null && layoutName.length() > 0) {
            if (mDigitalDesigner.listLayoutNames().contains(layoutName)) {
                mFolioLayoutLoadBtn.setEnabled(false);
                openFolioLayout(layoutName);
            } else if (layoutName.equals(TextFolioLayoutSelectName)) {
                mFolioLayoutLoadBtn.setEnabled(false);
                mFolioLayoutListTxt.selectAll();
            } else {
                mFolioLayoutLoadBtn.setEnabled(true);
            }
        } else {
            mFolioLayoutLoadBtn.setEnabled(false);
        }
    }
    
    /**
     * Builds three nested forms: the name selector, the history table inside a scroll pane, and
     * the page that stacks them under two captions.
     */
    private void loadLayoutForm() {
        
        mFolioLayoutSelectForm = loadWindowForm(TextFolioLayoutSelectForm);
        
        mFolioLayoutSelectForm.insertRow(0, WindowForm.kExternalBorder);
        // In TableLayout terms, -2.0 sizes a row or column to its preferred size and -1.0 lets it
        // fill the remaining space.
        mFolioLayoutSelectForm.insertRow(1, -2.0);
        mFolioLayoutSelectForm.insertRow(2, WindowForm.kExternalBorder);
        
        mFolioLayoutSelectForm.insertColumn(0, WindowForm.kExternalBorder);
        mFolioLayoutSelectForm.insertColumn(1, -1.0);
        mFolioLayoutSelectForm.insertColumn(2, WindowForm.kInternalBorder);
        mFolioLayoutSelectForm.insertColumn(3, WindowForm.kBtnBaseWdt);
        mFolioLayoutSelectForm.insertColumn(4, WindowForm.kExternalBorder);
        
        // The combo is given the same command tag as the Create button, so its action events also
        // reach makeFolioLayout. That method ignores them while a listed entry is selected,
        // because it requires selected index -1.
        mFolioLayoutListCbx = mFolioLayoutSelectForm.loadCbxComponent(null, CTagFolioMakeLayoutBtn, "1,1", null, 92);
        
        initFolioLayoutCbx();
        
        mFolioLayoutLoadBtn = mFolioLayoutSelectForm.loadBtnComponent(TextFolioCreateLayoutBtn, CTagFolioMakeLayoutBtn, "3,1,c,c", 0);
        // Create starts disabled; updtFolioLayoutCbx enables it only once a new, non-placeholder
        // name is typed.
        mFolioLayoutLoadBtn.setEnabled(false);
        
        // The history table gets its columns now; rows are added per order in showLayoutForm.
        mFolioLayoutOrdersForm = loadWindowForm();
        
        mFolioLayoutOrdersForm.insertColumn(0, WindowForm.kExternalBorder);
        mFolioLayoutOrdersForm.insertColumn(1, DATA_LAYOUT_ORDER_SEQN_WDT);
        mFolioLayoutOrdersForm.insertColumn(2, WindowForm.kInternalBorder);
        mFolioLayoutOrdersForm.insertColumn(3, DATA_LAYOUT_ORDER_DATE_WDT);
        mFolioLayoutOrdersForm.insertColumn(4, WindowForm.kInternalBorder);
        mFolioLayoutOrdersForm.insertColumn(5, DATA_LAYOUT_ORDER_DATA_WDT);
        mFolioLayoutOrdersForm.insertColumn(6, WindowForm.kExternalBorder);
        
        // A single cell that fills all space, holding the history table in a scroll pane so a long
        // order history scrolls instead of stretching the page.
        mFolioOrdersDetailForm = loadWindowForm();
        
        mFolioOrdersDetailForm.insertRow(0, -1.0);
        mFolioOrdersDetailForm.insertColumn(0, -1.0);
        
        mFolioOrdersDetailForm.add(new JScrollPane(mFolioLayoutOrdersForm), "0,0");
        
        // Captions sit on rows 1 and 5, the selector on row 3, and the history on row 7, which
        // fills the remaining height.
        mFolioWizardLayoutForm = loadWindowForm(TextFolioWizardLayoutForm);
        
        mFolioWizardLayoutForm.insertRow(0, WindowForm.kExternalBorder);
        mFolioWizardLayoutForm.insertRow(1, -2.0);
        mFolioWizardLayoutForm.insertRow(2, WindowForm.kInternalBorder);
        mFolioWizardLayoutForm.insertRow(3, -2.0);
        mFolioWizardLayoutForm.insertRow(4, WindowForm.kInternalBorder);
        mFolioWizardLayoutForm.insertRow(5, -2.0);
        mFolioWizardLayoutForm.insertRow(6, WindowForm.kInternalBorder);
        mFolioWizardLayoutForm.insertRow(7, -1.0);
        mFolioWizardLayoutForm.insertRow(8, WindowForm.kExternalBorder);
            
        mFolioWizardLayoutForm.insertColumn(0, WindowForm.kExternalBorder);
        mFolioWizardLayoutForm.insertColumn(1, -1.0);
        mFolioWizardLayoutForm.insertColumn(2, WindowForm.kExternalBorder);
 
        mFolioWizardLayoutForm.addPaneCaption(TextFolioLayoutSelectForm, "1,1");
            
        mFolioWizardLayoutForm.add(mFolioLayoutSelectForm, "1,3");
        
        mFolioWizardLayoutForm.addPaneCaption(TextFolioProductOrdersForm, "1,5");
            
        mFolioWizardLayoutForm.add(mFolioOrdersDetailForm, "1,7");
    }
    
    /**
     * Rebuilds the order history from scratch on every call. With a layout, the table gets a
     * leading border row and then, for each order, a preferred-height row holding sequence number,
     * long date and note, followed by a border row. Two orders give five rows: border, order 1,
     * border, order 2, border. Without a layout the table is only emptied, and focus returns to
     * the name field.
     */
    private void showLayoutForm() {

        if (mProofLayout != null) {
            
            JLabel lbl = null;
            
            TableLayout ordersScrollLayout = (TableLayout)mFolioLayoutOrdersForm.getLayout();
            
            mFolioLayoutOrdersForm.removeAll();
            
            // The row count is read once before the loop, because each deleteRow(0) shrinks the
            // table; a loop testing the live count would stop halfway.
            int cnt = ordersScrollLayout.getNumRow();
            
            for (int row = 0; row < cnt; row++) {
                ordersScrollLayout.deleteRow(0);
            }
            
            // A layout with no orders leaves the table emptied and skips doLayout.
            if (mProofLayout.getOrderInfoList().size() > 0) {
                
                mFolioLayoutOrdersForm.insertRow(0, WindowForm.kInternalBorder);
                
                int orderSeqn = 1;
                Iterator orderSummaryItr = mProofLayout.getOrderInfoList().iterator();  // orders previously generated for this layout
                while (orderSummaryItr.hasNext()) {
                    SystemOrder orderSummary = (SystemOrder)orderSummaryItr.next();
                    
                    // addLayoutRow returns the new row's index. The constraints below place the
                    // three labels in columns 1, 3 and 5 of that row, for example "3,4" for the
                    // date on row 4.
                    int dynamicRow = mFolioLayoutOrdersForm.addLayoutRow(-2.0);
                    
                    lbl = mFolioLayoutOrdersForm.loadLblComponent(null, new StringBuffer("1,").append(dynamicRow).toString(), 0);
                    lbl.setText(String.valueOf(orderSeqn));
                    lbl.setHorizontalAlignment(JLabel.CENTER);
                    
                    lbl = mFolioLayoutOrdersForm.loadLblComponent(null, new StringBuffer("3,").append(dynamicRow).toString(), 0);
                    // The create date is treated as epoch milliseconds and formatted in the
                    // default locale's long date style.
                    lbl.setText(DateFormat.getDateInstance(DateFormat.LONG).format(new Date(orderSummary.getCreateDate())));
                    
                    lbl = mFolioLayoutOrdersForm.loadLblComponent(null, new StringBuffer("5,").append(dynamicRow).toString(), 0);
                    lbl.setText(orderSummary.getOrderNote());
                    
                    mFolioLayoutOrdersForm.addLayoutRow(WindowForm.kInternalBorder);
                    orderSeqn++;
                }
                
                mFolioLayoutOrdersForm.doLayout();
            }
            
        } else {

            TableLayout ordersScrollLayout = (TableLayout)mFolioLayoutOrdersForm.getLayout();
            
            mFolioLayoutOrdersForm.removeAll();
            
            int cnt = ordersScrollLayout.getNumRow();
            
            for (int row = 0; row < cnt; row++) {
                ordersScrollLayout.deleteRow(0);
            }
            
            mFolioLayoutOrdersForm.doLayout();
            mFolioLayoutListTxt.requestFocusInWindow();
        }
    }

/* Methods for groups tree fields and variables *************************************************/
    
    private JTree mProductGroupTbx = null;
    /**
     * The two group trees and the button that moves the selection between them.
     */
    private JTree mProjectGroupTbx = null;
    private JButton mMoveGroupsBtn = null;
    
    /**
     * Records which tree last gained focus, and so the direction of the next move: project to
     * product (">") or product to project ("<").
     */
    private int mGroupMovementMode = kProjectMovementMode;
    
    private static final String TextFolioWizardGroupsForm = "Groups";     
    private static final String TextProjectsGroupTbx = "Project Groups...";
    private static final String TextProductGroupsTbx = "Product Groups...";
    
    private static final String CTagMoveGroupBtn = "load-group";
    private static final String TextMoveGroupRgt = ">";
    private static final String TextMoveGroupLft = "<";
    
    /**
     * HTML shown by the warning dialog when a group added to the product contains composite
     * images.
     */
    private static final String TextCompositeWarnDialogInfo = "<html><center><p>Group includes one or more composite images.</p><p>Composite images will not be included in portfolio.</p><p></p><p><strong>Do you wish to continue to add this group?</strong></p></center></html>";
    private static final String TextCompositeWarnDialogName = "Composite Images Found";

    /**
     * The project's groups minus those already in the layout, refreshed each time the groups page
     * is shown.
     */
    private DigitalGroupSet mProjectGroupSet = null;
    
/* Private support methods for local folio fields *************************************************/

    private static final int kProductMovementMode = 0;
    private static final int kProjectMovementMode = 1;
    
    /**
     * Reads the selection and its lowest row from the tree that last had focus. Each selected path
     * ending in an ImageGroup is moved to the other side, and other nodes are skipped. Afterwards
     * the same row is reselected, clamped to the number of groups left: row 3 with two groups left
     * reselects row 2. When no groups remain, the move button is disabled. Both branches return
     * true, so the page always refreshes.
     */
    private boolean moveGroupIntoFolio(ActionEvent event) {
        
        TreePath[] pathSet = null;
        int row = 1;
        
        switch (mGroupMovementMode) {
            case (kProductMovementMode) :
                pathSet = mProductGroupTbx.getSelectionPaths();
                row = mProductGroupTbx.getMinSelectionRow();
                break;
            case (kProjectMovementMode) :
                pathSet = mProjectGroupTbx.getSelectionPaths();
                row = mProjectGroupTbx.getMinSelectionRow();
                break;
        }
        
        if (pathSet != null) {
            
            for(int pathIdx = 0; pathIdx < pathSet.length; pathIdx++) {
                if (pathSet[pathIdx].getLastPathComponent() instanceof ImageGroup) {
                    ImageGroup group = (ImageGroup)pathSet[pathIdx].getLastPathComponent();
                    switch (mGroupMovementMode) {
                        case (kProductMovementMode) :
                            
                            // Product to project: the group leaves the layout and returns to the
                            // project set, so it reappears in the left tree.
                            mProofLayout.rmvLayoutGroup(group);
                            mProjectGroupSet.addGroup(group);
                            
                            if (mProofLayout.getComponentProofCnt() == 0) {
                                mMoveGroupsBtn.setEnabled(false);
                            } else {
                                mProductGroupTbx.setSelectionRow((row > mProofLayout.getComponentProofCnt()) ? mProofLayout.getComponentProofCnt() : row);
                            }
                            break;
                        case (kProjectMovementMode) :
                            
                            // Project to product: a group that fails the layout's validity check,
                            // such as one with composite images, is added only if the user
                            // confirms the warning.
                            if (!proofLayout().groupIsValid(group)) {
                                if (!showWarnDialog(this, mTaskbarListener.getParentWindow(), TextCompositeWarnDialogInfo, TextCompositeWarnDialogName)) {
                                    // This break leaves only the inner switch, so a declined group
                                    // stays where it was and the loop goes on to the next path.
                                    break;
                                }
                            }
                            
                            proofLayout().addLayoutGroup(group);
                            mProjectGroupSet.rmvGroup(group);
                            
                            if (mProjectGroupSet.size() == 0) {
                                mMoveGroupsBtn.setEnabled(false);
                            } else {
                                mProjectGroupTbx.setSelectionRow((row > mProjectGroupSet.size()) ? mProjectGroupSet.size() : row);
                            }
                            break;
                    }
                }
            }
            return true;
        }
        return true;
    }
    
    /**
     * Clears the other tree's selection so only one tree holds a selection, points the button
     * right, and enables it only while project groups remain.
     */
    private void setProjectGroupFocus(FocusEvent event) {
        mProductGroupTbx.setSelectionPath(null);
        mGroupMovementMode = kProjectMovementMode;
        mMoveGroupsBtn.setText(TextMoveGroupRgt);

        if (mProjectGroupSet.size() > 0) {
            mMoveGroupsBtn.setEnabled(true);
            mProjectGroupTbx.getModel().getChild(mProjectGroupTbx.getModel().getRoot(), 0);
        }
        

    }
    
    /**
     * Mirror of setProjectGroupFocus for the product tree. It reads the layout's group count, so
     * it needs a loaded layout; the groups page is reachable only after one is open.
     */
    private void setProductGroupFocus(FocusEvent event) {
        mProjectGroupTbx.setSelectionPath(null);
        mGroupMovementMode = kProductMovementMode;
        mMoveGroupsBtn.setText(TextMoveGroupLft);
        if (mProofLayout.getComponentProofCnt() > 0) {
            mMoveGroupsBtn.setEnabled(true);
        }

    }

    /**
     * The two trees span rows 3 to 5 in the half-width columns 1 and 5, with the move button
     * centred between them in column 3. Each tree allows a single selection, and both share one
     * cell renderer. Their models start null until showFolioWizardGroupsForm supplies them.
     */
    private void loadFolioWizardGroupsForm() {
        
        mFolioWizardGroupsForm = loadWindowForm(TextFolioWizardGroupsForm);
        
        mFolioWizardGroupsForm.insertRow(0, WindowForm.kExternalBorder);
        mFolioWizardGroupsForm.insertRow(1, -2.0);
        mFolioWizardGroupsForm.insertRow(2, WindowForm.kInternalBorder);
        mFolioWizardGroupsForm.insertRow(3, 0.50);
        mFolioWizardGroupsForm.insertRow(4, -2.0);
        mFolioWizardGroupsForm.insertRow(5, -1.0);
        mFolioWizardGroupsForm.insertRow(6, WindowForm.kExternalBorder);
            
        mFolioWizardGroupsForm.insertColumn(0, WindowForm.kExternalBorder);
        mFolioWizardGroupsForm.insertColumn(1, 0.50);
        mFolioWizardGroupsForm.insertColumn(2, WindowForm.kInternalBorder);
        mFolioWizardGroupsForm.insertColumn(3, -2.0);
        mFolioWizardGroupsForm.insertColumn(4, WindowForm.kInternalBorder);
        mFolioWizardGroupsForm.insertColumn(5, 0.50);
        mFolioWizardGroupsForm.insertColumn(6, WindowForm.kExternalBorder);

        mProjectGroupTbx = mFolioWizardGroupsForm.loadTbxComponent(TextProjectsGroupTbx, null, "1,3,1,5", 6145);
        
        mProjectGroupTbx.setModel(null);
        
        mProjectGroupTbx.setScrollsOnExpand(false);
        mProjectGroupTbx.setShowsRootHandles(false);
        mProjectGroupTbx.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);

        mProductGroupTbx = mFolioWizardGroupsForm.loadTbxComponent(TextProductGroupsTbx, null, "5,3,5,5", 6145);
            
        mProductGroupTbx.setModel(null);
        
        mProductGroupTbx.setScrollsOnExpand(false);
        mProductGroupTbx.setShowsRootHandles(false);
        mProductGroupTbx.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);

        DigitalFolioCellRenderer renderModel = new DigitalFolioCellRenderer();
        
        mProductGroupTbx.setCellRenderer(renderModel);
        mProjectGroupTbx.setCellRenderer(renderModel);
            
        mMoveGroupsBtn = mFolioWizardGroupsForm.loadBtnComponent(TextMoveGroupRgt, CTagMoveGroupBtn, "3,4,c,c", 2);
    }
    
    /**
     * Runs each time the groups page is shown. Groups already in the layout are removed from the
     * project set so each group appears in only one tree. The trees are then bound to the layout's
     * and the set's models, and row 1 of the project tree is selected.
     */
    private void showFolioWizardGroupsForm() {
        
        mProjectGroupSet = mFolioProject.imageProject().getGroupSet();
        
        if (mProofLayout.getGroupSetCnt() != 0) {
            Iterator groupItr = mProofLayout.groupSetIterator();
            while(groupItr.hasNext()) {
                mProjectGroupSet.rmvGroup(groupItr.next());
            }
        }
        
        mProductGroupTbx.setModel(mProofLayout.getTreeModel());
        mProjectGroupTbx.setModel(mProjectGroupSet.getModel());
        
        mProjectGroupTbx.setSelectionRow(1);
    }
    
/* Local method fields and variables *************************************************/
    
    private WindowForm mFolioDesignForm = null;
    /**
     * Preview on the design page. The orders page has its own FolioViewerForm in mFolioLayoutForm.
     */
    private FolioViewerForm mFolioViewerForm = null;
    
    private JComboBox mFolioTemplateTypeFilterCbx = null;
    private JComboBox mFolioTemplateListFilterCbx = null;
    private JComboBox mFolioTemplateSizeFilterCbx = null;
    private JComboBox mFolioTemplateSpanFilterCbx = null;
    private JButton mFolioTemplateCoverBtn = null;
    
    /**
     * Current filter choices, cascading type, then size, then span, then template name. All are
     * null until the design page is first shown.
     */
    ProductType mProductType; ProductSize mProductSize; ProductSpan mProductSpan; String mProductName;
    
    private static String FolioDesignCanvasText = "Design";
    
    private static String FolioTemplateCbxText = "Template";
    private static String FolioTypeFilterCbxText = "Style";
    private static String FolioSizeFilterCbxText = "Page Size";
    private static String FolioSpanFilterCbxText = "Images Per Page";
    
    /**
     * Command tags fired by the four filter combos.
     */
    private static String CTAG_TEMPLATE_TYPE_FILTER_UPDT = "load-type-filter";
    private static String CTAG_TEMPLATE_SIZE_FILTER_UPDT = "load-size-filter";
    private static String CTAG_TEMPLATE_SPAN_FILTER_UPDT = "load-page-filter";
    private static String CTAG_TEMPLATE_LIST_FILTER_UPDT = "load-template";
    
    /**
     * The Load tags open a designer window. The Save and Drop tags are handed to that window as
     * its save and back commands, and they return to handleActionEvent.
     */
    private static String CTagLoadCoverDesigner = "load-cover-designer";
    private static String CTagSaveCoverDesigner = "save-cover-designer";
    private static String CTagDropCoverDesigner = "drop-cover-designer";
    private static String CTagLoadSheetDesigner = "load-sheet-designer";
    private static String CTagSaveSheetDesigner = "save-sheet-designer";
    private static String CTagDropSheetDesigner = "drop-sheet-designer";
    
    private static String TextLoadCoverDeisgner = "Customize";
    private static String TextFolioDesignForm = "Select and Customize Product Design...";
    
    /* Folio design filter private methods *************************************************/
    
    private void loadTemplateTypeFilter(ProductType productType) {
        
        if (mFolioTemplateTypeFilterCbx.getItemCount() > 0) {
            mFolioTemplateTypeFilterCbx.removeAllItems();
        }
        
        int selectionIdx = 0;
        Iterator folioTypeFilterItr = mFolioTypeFilterSet.iterator();
        while (folioTypeFilterItr.hasNext()) {
            ProductType type = (ProductType)folioTypeFilterItr.next();
            mFolioTemplateTypeFilterCbx.addItem(type);
            if (productType != null && type.equals(productType)) {
                mFolioTemplateTypeFilterCbx.setSelectedIndex(selectionIdx);
            }
            selectionIdx++;
        }
        
        mProductType = (ProductType)mFolioTemplateTypeFilterCbx.getSelectedItem();
    }
    
    /**
     * Collects, in sorted order, the sizes of catalog templates whose type equals mProductType, so
     * that field must be set first. Templates (T1, S2), (T1, S1) and (T2, S3) with type T1 give
     * sizes S1 and S2. The entry equal to productSize is selected if present, and the result is
     * cached in mProductSize.
     */
    private void loadTemplateSizeFilter(ProductSize productSize) {
        
        SortedSet sizeSet = new TreeSet();
        
        if (mFolioTemplateSizeFilterCbx.getItemCount() > 0) {
            mFolioTemplateSizeFilterCbx.removeAllItems();
        }
        
        Set folioTemplateSet = folioCatalog().getFolioTemplateSet();
        
        Iterator folioTemplateItr = folioTemplateSet.iterator();
        while (folioTemplateItr.hasNext()) {
            FolioTemplate folioTemplate = (FolioTemplate)folioTemplateItr.next();
            if (mProductType.equals(folioTemplate.getProductType()) && !sizeSet.contains(folioTemplate.getProductSize())) {
                sizeSet.add(folioTemplate.getProductSize());
            }
        }
        
        int selectionIdx = 0;
        Iterator sizeSetIterator = sizeSet.iterator();
        while (sizeSetIterator.hasNext()) {
            ProductSize size = (ProductSize)sizeSetIterator.next();
            mFolioTemplateSizeFilterCbx.addItem(size);
            if (productSize != null && size.equals(productSize)) {
                mFolioTemplateSizeFilterCbx.setSelectedIndex(selectionIdx);
            }
            selectionIdx++;
        }
        
        mProductSize = (ProductSize)mFolioTemplateSizeFilterCbx.getSelectedItem();
    }
    
    /**
     * Same pattern for spans: templates are filtered by the cached type and size, and the selected
     * span is cached in mProductSpan.
     */
    private void loadTemplateSpanFilter(ProductSpan productSpan) {
        
        SortedSet spanSet = new TreeSet();
        
        if (mFolioTemplateSpanFilterCbx.getItemCount() > 0) {
            mFolioTemplateSpanFilterCbx.removeAllItems();
        }
        
        Set folioTemplateSet = folioCatalog().getFolioTemplateSet();
        
        Iterator folioTemplateItr = folioTemplateSet.iterator();
        while (folioTemplateItr.hasNext()) {
            FolioTemplate folioTemplate = (FolioTemplate)folioTemplateItr.next();
            // Spans are filtered by type and size. mProductSize must already be set by
            // loadTemplateSizeFilter.
            if (mProductType.equals(folioTemplate.getProductType()) && mProductSize.equals(folioTemplate.getProductSize()) && !spanSet.contains(folioTemplate.getProductSpan())) {
                spanSet.add(folioTemplate.getProductSpan());
            }
        }
        
        int selectionIdx = 0;
        Iterator spanSetIterator = spanSet.iterator();
        while (spanSetIterator.hasNext()) {
            ProductSpan span = (ProductSpan)spanSetIterator.next();
            mFolioTemplateSpanFilterCbx.addItem(span);
            if (productSpan != null && productSpan.equals(span)) {
                mFolioTemplateSpanFilterCbx.setSelectedIndex(selectionIdx);
            }
            selectionIdx++;
        }
        
        mProductSpan = (ProductSpan)mFolioTemplateSpanFilterCbx.getSelectedItem();
    }
    
    /**
     * Fills the template combo with every catalog template matching the cached type, size and
     * span, and selects the one whose product name equals productName. The last line reads the
     * selected template, so at least one template must pass the three filters.
     */
    private void loadTemplateListFilter(String productName) {
        
        Set templateSet = new LinkedHashSet();
        
        if (mFolioTemplateListFilterCbx.getItemCount() > 0) {
            mFolioTemplateListFilterCbx.removeAllItems();
        }
        
        Iterator folioTemplateItr = folioCatalog().getFolioTemplateSet().iterator();
        while (folioTemplateItr.hasNext()) {
            FolioTemplate folioTemplate = (FolioTemplate)folioTemplateItr.next();
            
            // The template list is filtered by type, size and span. The LinkedHashSet keeps catalog
            // iteration order and drops duplicates.
            if (mProductType.equals(folioTemplate.getProductType()) && mProductSize.equals(folioTemplate.getProductSize()) && mProductSpan.equals(folioTemplate.getProductSpan())) {
                templateSet.add(folioTemplate);
            }
        }
        
        int selectionIdx = 0;
        Iterator templateItr = templateSet.iterator();
        while (templateItr.hasNext()) {
            FolioTemplate folioTemplate = (FolioTemplate)templateItr.next();
            
            mFolioTemplateListFilterCbx.addItem(folioTemplate);
            
            if (productName != null && productName.equals(folioTemplate.getProductName())) {
                mFolioTemplateListFilterCbx.setSelectedIndex(selectionIdx);
            }
            selectionIdx++;
        }
        
        mProductName = ((FolioTemplate)mFolioTemplateListFilterCbx.getSelectedItem()).getProductName();
    }
    
    /**
     * Applies a catalog template through the layout. On success it tints the border line style and
     * caption text style with the product tint, reloads the design preview, and marks the orders
     * preview dirty. The result is the layout's own return value.
     */
    private boolean loadDesign(FolioTemplate folioTemplate) {
        
        boolean returnCode =  mProofLayout.loadDesign(folioTemplate);

        if (returnCode) {
            mFolioDesign.getBordersLineStyle().setViewColor(folioDesign().getProductTint());
            mFolioDesign.getCaptionTextStyle().setViewTint(folioDesign().getProductTint());
            mFolioViewerForm.loadFolioDesign(mProofLayout);
            mFolioLayoutFormDirty = true;
        }

        return returnCode;
    }
    
    /**
     * Reloads the layout's current design without a template, with the same tinting and preview
     * reload. Unlike the template overload it leaves the dirty flag to the caller.
     */
    private boolean loadDesign() {
        
        boolean returnCode =  mProofLayout.loadDesign();
        
        if (returnCode) {
            mFolioDesign.getBordersLineStyle().setViewColor(folioDesign().getProductTint());
            mFolioDesign.getCaptionTextStyle().setViewTint(folioDesign().getProductTint());
            mFolioViewerForm.loadFolioDesign(mProofLayout);
        }
        
        return returnCode;
    }
    
    /**
     * Acts only when the chosen type differs from the cached one. Size, span and template are then
     * reloaded with null, so each falls to its combo's default selection, and the template left
     * selected in the list is applied. Choosing the same type again changes nothing and returns
     * false.
     */
    private boolean handleTemplateTypeFilterChange() {

        boolean updateWindow = false;
        
        ProductType typeFilter = (ProductType)mFolioTemplateTypeFilterCbx.getSelectedItem();
        
        if (!typeFilter.equals(mProductType)) {

            /* Notice local copy is updated AFTER comparison */
            
            mProductType = typeFilter;

            loadTemplateSizeFilter(null);
            loadTemplateSpanFilter(null);
            loadTemplateListFilter(null);
            
            updateWindow = loadDesign((FolioTemplate)mFolioTemplateListFilterCbx.getSelectedItem());
        }
        
        return updateWindow;
        }
    
    /**
     * Acts on a changed size only; the type stays, span and template reset to their defaults, and
     * the selected template is applied.
     */
    private boolean handleTemplateSizeFilterChange() {
        
        boolean updateWindow = false;
        
        ProductSize sizeFilter = (ProductSize)mFolioTemplateSizeFilterCbx.getSelectedItem();
        
        if (!sizeFilter.equals(mProductSize)) {

            /* Notice local copies updated only AFTER comparison */

            mProductSize = sizeFilter;

            loadTemplateSpanFilter(null);
            loadTemplateListFilter(null);
            
            updateWindow = loadDesign((FolioTemplate)mFolioTemplateListFilterCbx.getSelectedItem());
        }
        
        return updateWindow;
    }
    
    
    /**
     * Acts on a changed span only; just the template list is reloaded before the selected template
     * is applied.
     */
    private boolean handleTemplateSpanFilterChange() {
        
        boolean updateWindow = false;
        
        ProductSpan spanFilter =(ProductSpan)mFolioTemplateSpanFilterCbx.getSelectedItem();
        
        if (!mProductSpan.equals(spanFilter)) {
            
            /* Notice local copies updated only AFTER comparison */
            mProductSpan = spanFilter;

            loadTemplateListFilter(null);
            
            updateWindow = loadDesign((FolioTemplate)mFolioTemplateListFilterCbx.getSelectedItem());
        }
    
        return updateWindow;
    }

    /**
     * Picking a template applies it directly, with no comparison against the cached name.
     */
    private boolean handleTemplateListFilterChange() {
        return loadDesign((FolioTemplate)mFolioTemplateListFilterCbx.getSelectedItem());
    }
    
   /* Folio design private methods *************************************************/
    
    private void loadFolioWizardDesignForm() {
        
        // Outer page: caption on row 1, the filter form on row 3, the preview filling row 7, and
        // the Customize button on row 9.
        mFolioWizardDesignForm = loadWindowForm(FolioDesignCanvasText);
        
        mFolioWizardDesignForm.insertRow(0, WindowForm.kExternalBorder);
        mFolioWizardDesignForm.insertRow(1, -2.0);
        mFolioWizardDesignForm.insertRow(2, WindowForm.kCaptionsBorder);
        mFolioWizardDesignForm.insertRow(3, -2.0);
        mFolioWizardDesignForm.insertRow(4, 20.0);
        mFolioWizardDesignForm.insertRow(5, -2.0);
        mFolioWizardDesignForm.insertRow(6, WindowForm.kInternalBorder);
        mFolioWizardDesignForm.insertRow(7, -1.0);
        mFolioWizardDesignForm.insertRow(8, WindowForm.kInternalBorder);
        mFolioWizardDesignForm.insertRow(9, -2.0);
        mFolioWizardDesignForm.insertRow(10, WindowForm.kExternalBorder);
        
        mFolioWizardDesignForm.insertColumn(0, WindowForm.kExternalBorder);
        mFolioWizardDesignForm.insertColumn(1, 0.25);
        mFolioWizardDesignForm.insertColumn(2, -2.0);
        mFolioWizardDesignForm.insertColumn(3, 0.5);
        mFolioWizardDesignForm.insertColumn(4, -2.0);
        mFolioWizardDesignForm.insertColumn(5, 0.25);
        mFolioWizardDesignForm.insertColumn(6, WindowForm.kExternalBorder);
        
        // Inner filter form. Style, size and span combos sit on row 1 with their labels
        // right-aligned in columns 1, 5 and 9, and the template combo spans columns 1 to 11 on row
        // 3.
        mFolioDesignForm = loadWindowForm();
        mFolioDesignForm.loadBorder(2);
        
        mFolioDesignForm.insertRow(0, WindowForm.kExternalBorder);
        mFolioDesignForm.insertRow(1, -2.0);
        mFolioDesignForm.insertRow(2, WindowForm.kInternalBorder);
        mFolioDesignForm.insertRow(3, -2.0);
        mFolioDesignForm.insertRow(4, WindowForm.kExternalBorder);
        
        mFolioDesignForm.insertColumn(0, WindowForm.kExternalBorder);
        mFolioDesignForm.insertColumn(1, -2.0);
        mFolioDesignForm.insertColumn(2, WindowForm.kCaptionsBorder);
        mFolioDesignForm.insertColumn(3, 160.0);
        mFolioDesignForm.insertColumn(4, 0.4);
        mFolioDesignForm.insertColumn(5, -2.0);
        mFolioDesignForm.insertColumn(6, WindowForm.kCaptionsBorder);
        mFolioDesignForm.insertColumn(7, 100.0);
        mFolioDesignForm.insertColumn(8, 0.6);
        mFolioDesignForm.insertColumn(9, -2.0);
        mFolioDesignForm.insertColumn(10, WindowForm.kCaptionsBorder);
        mFolioDesignForm.insertColumn(11, 100.0);
        mFolioDesignForm.insertColumn(12, WindowForm.kExternalBorder);
        
        mFolioTemplateTypeFilterCbx = mFolioDesignForm.loadCbxComponent(FolioTypeFilterCbxText, CTAG_TEMPLATE_TYPE_FILTER_UPDT, "3,1,f,c", "1,1,r,c", 33);
        mFolioTemplateSizeFilterCbx = mFolioDesignForm.loadCbxComponent(FolioSizeFilterCbxText, CTAG_TEMPLATE_SIZE_FILTER_UPDT, "7,1,f,c", "5,1,r,c", 33);
        mFolioTemplateSpanFilterCbx = mFolioDesignForm.loadCbxComponent(FolioSpanFilterCbxText, CTAG_TEMPLATE_SPAN_FILTER_UPDT, "11,1,f,c", "9,1,r,c", 33);
            
        mFolioTemplateListFilterCbx = mFolioDesignForm.loadCbxComponent(FolioTemplateCbxText, CTAG_TEMPLATE_LIST_FILTER_UPDT, "1,3,11,3,f,c", "", 0);
        
        mFolioWizardDesignForm.addPaneCaption(TextFolioDesignForm, "1,1,5,1,L,B");
        mFolioWizardDesignForm.add(mFolioDesignForm, "1,3,5,3");
        
        // Customize fires CTagLoadCoverDesigner and so opens the cover designer.
        mFolioTemplateCoverBtn = mFolioWizardDesignForm.loadBtnComponent(TextLoadCoverDeisgner, CTagLoadCoverDesigner,"2,9,c,c", 1);
        
        // The preview's own window setup runs after it is added to the page.
        mFolioViewerForm = new FolioViewerForm();
        mFolioWizardDesignForm.add(mFolioViewerForm, "1,7,5,7");
        mFolioViewerForm.loadWindow();
    }
    
    /**
     * Brings the filter combos in line with the layout's design. Once a level is found missing or
     * different, updateDesign stays true, so every level below it is reloaded too. For example, a
     * cached type equal to the design's type but a different size keeps the style combo and
     * reloads size, span and template. The design is then reloaded, the preview refreshed and the
     * dirty flag set. The Customize button shows only when the taskbar is not continuing
     * processing and the design has a cover canvas thumbnail.
     */
    public void showFolioWizardDesignForm() {
        
        // process filtering from layout selection
        
        boolean updateDesign = false;
        
        // On the first check updateDesign is always false, so only a null cached type or a type
        // different from the design's triggers the reload.
        if (!updateDesign && mProductType == null) {
            updateDesign = true;
        } else if (!updateDesign && !mProductType.equals(mFolioDesign.getProductType())) {
            updateDesign = true;
        }
        
        if (updateDesign) {
            loadTemplateTypeFilter(mFolioDesign.getProductType());
            updateDesign = true;
        }

        if (!updateDesign && mProductSize == null) {
            updateDesign = true;
        } else if (!updateDesign && !mProductSize.equals(mFolioDesign.getProductSize())) {
            updateDesign = true;
        }
        
        if (updateDesign) {
            loadTemplateSizeFilter(mFolioDesign.getProductSize());
            updateDesign = true;
        }

        if (!updateDesign && mProductSpan == null) {
            updateDesign = true;
        } else if (!updateDesign && !mProductSpan.equals(mFolioDesign.getProductSpan())) {
            updateDesign = true;
        }
        
        if (updateDesign) {
            loadTemplateSpanFilter(mFolioDesign.getProductSpan());
            updateDesign = true;
        }

        if (!updateDesign && mProductName == null) {
            updateDesign = true;
        } else if (!updateDesign && !mProductName.equals(mFolioDesign.getProductName())) {
            updateDesign = true;
        }
        
        if (updateDesign) {
            loadTemplateListFilter(mFolioDesign.getProductName());
            updateDesign = true;
        }

        // A design with no size, span or name counts as new; the template selected in the list is
        // applied to it. Otherwise the existing design is reloaded only if some filter level was
        // reloaded.
        if (mFolioDesign.getProductSize() == null && mFolioDesign.getProductSpan() == null && mFolioDesign.getProductName() == null) {
            updateDesign = loadDesign((FolioTemplate)mFolioTemplateListFilterCbx.getSelectedItem());
        } else {
            if (updateDesign) updateDesign = loadDesign();
        }
        
        if (updateDesign) {
            mFolioLayoutFormDirty = true;
            mFolioViewerForm.loadFolioDesign(mProofLayout);
        }
       
        // While the taskbar is continuing processing, the button keeps whatever visibility it
        // already had.
        if (!mTaskbarListener.continueProcessing() && mFolioTemplateCoverBtn != null) {
            if (mFolioDesign.getCoverCanvasNail() == null) {
                mFolioTemplateCoverBtn.setVisible(false);
                mFolioTemplateCoverBtn.setEnabled(false);
            } else {
                mFolioTemplateCoverBtn.setVisible(true);
                mFolioTemplateCoverBtn.setEnabled(true);
            }
        }
    }

/* Local method fields and variables *************************************************/
    
    private WindowForm mFolioBordersOptionForm = null;
    private WindowForm mFolioCaptionOptionForm = null;
    private WindowForm mFolioCropSetOptionForm = null;
    private WindowForm mFolioStandardOptionForm = null;
    private WindowForm mFolioExtendedOptionForm = null;

    private JCheckBox mImageBordersChk = null;
    private JCheckBox mGroupCaptionChk = null;
    private JCheckBox mImageCaptionChk = null;
    
    /**
     * The three crop radios share one ButtonGroup, so choosing one clears the others; each fires
     * its own tag to set the matching crop on the design.
     */
    private JRadioButton mSimpleCropSetRdo; private static final String TextSimpleCropSet = "Full Frame Crop"; private static final String CTagSimpleCropSet = "simple-cropset";
    private JRadioButton mCenterCropSetRdo; private static final String TextCenterCropSet = "Center Frame Crop"; private static final String CTagCenterCropSet = "center-cropset";
    private JRadioButton mCustomCropSetRdo; private static final String TextCustomCropSet = "First User Defined Crop"; private static final String CTagCustomCropSet = "custom-cropset";
    private ButtonGroup mDesignCropSetGrp;
    
    private TextStyleButton mImageCaptionTsb = null;
    private LineStyleButton mImageBordersLsb = null;

    /**
     * Style dialogs created once in loadFolioWizardOptionForm. Their update tags bring the edited
     * style back to handleActionEvent.
     */
    private TextStyleDialogPane mTextStyleDialog = null;
    private LineStyleDialogPane mLineStyleDialog = null;
    
    private static final String FolioOptionsCanvasText = "Options";
    private static final String FolioStandardOptionsText = "Select Image Options...";
    private static final String FolioExtendedOptionsText = "Select Order Services...";
    
    private static final String CTAG_LOAD_FOLIO_SERVICES = "load-services";
    
    private static final String kDesignImageBordersChkCTag = "updt-image-borders-option";
    private static final String kDesignImageCaptionChkCTag = "updt-image-caption-option";
    private static final String kDesignGroupCaptionChkCTag = "updt-group-caption-option";
    
    private static final String kDesignImageBordersTsbText = "Line Style";
    private static final String kDesignImageCaptionTsbText = "Text Style";

    private static final String kDesignImageBordersLsbCTag = "edit-image-borders-format";
    private static final String kDesignImageCaptionTsbCTag = "edit-image-caption-format";
    
    private static final String kUpdtImageBordersDesignCTag = "updt-image-borders-design";
    private static final String kUpdtImageCaptionDesignCTag = "updt-image-caption-design";
    
    private static final String kDesignImageBordersChkText = "Image Borders";
    private static final String kDesignImageCaptionChkText = "Image Captions";
    private static final String kDesignGroupCaptionChkText = "Group Captions";
    
    /**
     * Designer windows. Each field is non-null only while its window is open, and updateConsole
     * hushes navigation on the design page while either is set.
     */
    private CoverDesigner mCoverDesigner = null;
    private CoverDesigner mSheetDesigner = null;
    
    /**
     * Opens at most one sheet designer; a second request brings the open one to the front and
     * returns false. The form is disabled while the window is open. If editTemplateSheet fails,
     * dropSheetDesigner clears the reference and re-enables the form. On success the save and back
     * tags are set so the window reports back through handleActionEvent.
     */
    private boolean loadSheetDesigner() {
        
        boolean returnCode = false;
        
        if (mSheetDesigner == null) {
            
            setEnabled(false);
            
            mSheetDesigner = new CoverDesigner(systemProject(), mWindowViewListener);
            mSheetDesigner.setSize(800,800);
            
            if(mSheetDesigner.editTemplateSheet(folioDesign())) {
                
                mSheetDesigner.setSaveCommandTag(CTagSaveSheetDesigner);
                mSheetDesigner.setBackCommandTag(CTagDropSheetDesigner);
                
                mSheetDesigner.setLocationRelativeTo(null);
                mSheetDesigner.setVisible(true);
                
                returnCode = true;
            } else {
                dropSheetDesigner(false);
            }
        } else {
            mSheetDesigner.toFront();
        }
        
        return returnCode;
    }
    
    /**
     * Clears the sheet designer reference and re-enables the form, then returns true so the page
     * refreshes.
     */
    private boolean dropSheetDesigner(boolean makeCover) {
        
        if (mSheetDesigner != null) {

            mSheetDesigner = null;
        }
        
        setEnabled(true);
        
        return true;
    }
    
    /**
     * Like loadSheetDesigner, but it also switches to ModeEditDesign, which keeps the form
     * disabled on refresh and shows the editing briefing. A failed edit goes through
     * dropCoverDesigner(false), which restores ModeEditLayout.
     */
    private boolean loadCoverDesigner() {
        
        boolean returnCode = false;
        
        if (mCoverDesigner == null) {
            
            setEditDesignMode();
            
            setEnabled(false);
            
            mCoverDesigner = new CoverDesigner(systemProject(), mWindowViewListener);
            mCoverDesigner.setSize(800,800);
            
            if(mCoverDesigner.editTemplateCover(folioDesign())) {
            
                mCoverDesigner.setSaveCommandTag(CTagSaveCoverDesigner);
                mCoverDesigner.setBackCommandTag(CTagDropCoverDesigner);
                
                mCoverDesigner.setLocationRelativeTo(null);
                mCoverDesigner.setVisible(true);
                
                returnCode = true;
            } else {
                dropCoverDesigner(false);
            }
        } else {
            mCoverDesigner.toFront();
        }
        
        return returnCode;
    }
    
    /**
     * With makeSheet true (the save tag), a copy of the cover canvas is saved, the layout's design
     * reloaded, the preview refreshed and the orders preview marked dirty. In every case the
     * reference is cleared, the form re-enabled and the mode set back to ModeEditLayout.
     */
    private boolean dropCoverDesigner(boolean makeSheet) {

        if (makeSheet) {

            folioDesign().saveCopyOfCoverCanvas();
            mProofLayout.loadDesign();
            
            mFolioLayoutFormDirty = true;
            mFolioViewerForm.loadFolioDesign(mProofLayout);
        }
        
        if (mCoverDesigner != null) {

            mCoverDesigner = null;
        }
        
        setEnabled(true);
        setEditLayoutMode();
        
        return true;
    }
    
    /**
     * Builds the borders row (checkbox and line style button), the captions block (two checkboxes
     * and a text style button spanning both rows), and the crop radios. These are placed in a
     * two-column standard block above a scrolled services block, which stays empty until
     * showFolioWizardOptionForm fills it.
     */
    private void loadFolioWizardOptionForm() {
  
        mFolioBordersOptionForm = loadWindowForm(FolioStandardOptionsText, 2);
        
        mFolioBordersOptionForm.insertRow(0, WindowForm.kExternalBorder);
        mFolioBordersOptionForm.insertRow(1, -2.0);
        mFolioBordersOptionForm.insertRow(2, WindowForm.kExternalBorder);
            
        mFolioBordersOptionForm.insertColumn(0, WindowForm.kExternalBorder);
        
        mFolioBordersOptionForm.insertColumn(1, -1.0);
        mFolioBordersOptionForm.insertColumn(2, WindowForm.kInternalBorder);
        mFolioBordersOptionForm.insertColumn(3, -2.0);
        mFolioBordersOptionForm.insertColumn(4, WindowForm.kExternalBorder);
        
        mImageBordersChk = mFolioBordersOptionForm.loadChkComponent(kDesignImageBordersChkText, kDesignImageBordersChkCTag, "1,1,c,c", 0);
        mImageBordersLsb = mFolioBordersOptionForm.loadLsbComponent(kDesignImageBordersTsbText, kDesignImageBordersLsbCTag, "3,1,c,c", 1);

        mFolioCaptionOptionForm = loadWindowForm(2);
        
        mFolioCaptionOptionForm.insertRow(0, WindowForm.kExternalBorder);
        mFolioCaptionOptionForm.insertRow(1, -2.0);
        mFolioCaptionOptionForm.insertRow(2, WindowForm.kInternalBorder);
        mFolioCaptionOptionForm.insertRow(3, -2.0);
        mFolioCaptionOptionForm.insertRow(4, WindowForm.kExternalBorder);
            
        mFolioCaptionOptionForm.insertColumn(0, WindowForm.kExternalBorder);
        
        mFolioCaptionOptionForm.insertColumn(1, -1.0);
        mFolioCaptionOptionForm.insertColumn(2, WindowForm.kInternalBorder);
        mFolioCaptionOptionForm.insertColumn(3, -2.0);
        mFolioCaptionOptionForm.insertColumn(4, WindowForm.kExternalBorder);

        mImageCaptionChk = mFolioCaptionOptionForm.loadChkComponent(kDesignImageCaptionChkText, kDesignImageCaptionChkCTag, "1,1,c,c", 0);
        mGroupCaptionChk = mFolioCaptionOptionForm.loadChkComponent(kDesignGroupCaptionChkText, kDesignGroupCaptionChkCTag, "1,3,c,c", 0);
        mImageCaptionTsb = mFolioCaptionOptionForm.loadTsbComponent(kDesignImageCaptionTsbText, kDesignImageCaptionTsbCTag, "3,1,3,3,c,c", 1); 
        
        mFolioCropSetOptionForm = loadWindowForm(2);
        // The 0.5 rows and columns around the radios split the spare space evenly, centring the
        // three choices.
        mFolioCropSetOptionForm.insertRow(0, 0.5);
        mFolioCropSetOptionForm.insertRow(1, -2.0);
        mFolioCropSetOptionForm.insertRow(2, kInternalBorder);
        mFolioCropSetOptionForm.insertRow(3, -2.0);
        mFolioCropSetOptionForm.insertRow(4, kInternalBorder);
        mFolioCropSetOptionForm.insertRow(5, -2.0);
        mFolioCropSetOptionForm.insertRow(6, 0.5);
        
        mFolioCropSetOptionForm.insertColumn(0, 0.5);
        mFolioCropSetOptionForm.insertColumn(1, -2.0);
        mFolioCropSetOptionForm.insertColumn(2, 0.5);
        
        mDesignCropSetGrp = new ButtonGroup();
        mSimpleCropSetRdo = mFolioCropSetOptionForm.loadRdoComponent(TextSimpleCropSet, CTagSimpleCropSet, "1,1", 8);
        mDesignCropSetGrp.add(mSimpleCropSetRdo);
        mCenterCropSetRdo = mFolioCropSetOptionForm.loadRdoComponent(TextCenterCropSet, CTagCenterCropSet, "1,3", 8);
        mDesignCropSetGrp.add(mCenterCropSetRdo);
        mCustomCropSetRdo = mFolioCropSetOptionForm.loadRdoComponent(TextCustomCropSet, CTagCustomCropSet, "1,5", 8);
        mDesignCropSetGrp.add(mCustomCropSetRdo);
        
        mFolioStandardOptionForm = loadWindowForm(FolioStandardOptionsText, 1);

        mFolioStandardOptionForm.insertColumn(0, WindowForm.kExternalBorder);
        mFolioStandardOptionForm.insertColumn(1, 0.5);
        mFolioStandardOptionForm.insertColumn(2, WindowForm.kExternalBorder);
        mFolioStandardOptionForm.insertColumn(3, 0.5);
        mFolioStandardOptionForm.insertColumn(4, WindowForm.kExternalBorder);
        mFolioStandardOptionForm.insertRow(0, WindowForm.kExternalBorder);
        mFolioStandardOptionForm.insertRow(1, -2.0);
        mFolioStandardOptionForm.insertRow(2, WindowForm.kExternalBorder);
        mFolioStandardOptionForm.insertRow(3, -2.0);
        mFolioStandardOptionForm.insertRow(4, WindowForm.kInternalBorder);
        
        mFolioStandardOptionForm.add(mFolioBordersOptionForm, "1,1");
        mFolioStandardOptionForm.add(mFolioCaptionOptionForm, "1,3");
        mFolioStandardOptionForm.add(mFolioCropSetOptionForm, "3,1,3,3");

        mFolioExtendedOptionForm = loadWindowForm(FolioExtendedOptionsText);
        mFolioExtendedOptionForm.loadBorder(1);
        
        mFolioWizardOptionForm = loadWindowForm(FolioOptionsCanvasText);
            
        mFolioWizardOptionForm.insertRow(0, 10.0);
        mFolioWizardOptionForm.insertRow(1, -2.0);
        mFolioWizardOptionForm.insertRow(2, 5.0);
        mFolioWizardOptionForm.insertRow(3, -2.0);
        mFolioWizardOptionForm.insertRow(4, 20.0);
        mFolioWizardOptionForm.insertRow(5, -2.0);
        mFolioWizardOptionForm.insertRow(6, 5.0);
        mFolioWizardOptionForm.insertRow(7, -1.0);
        mFolioWizardOptionForm.insertRow(8, 10.0);
        
        mFolioWizardOptionForm.insertColumn(0, 10.0);
        mFolioWizardOptionForm.insertColumn(1, -1.0);
        mFolioWizardOptionForm.insertColumn(2, 10.0);
        
        mFolioWizardOptionForm.addPaneCaption(FolioStandardOptionsText, "1,1");
        mFolioWizardOptionForm.add(mFolioStandardOptionForm, "1,3");
        
        mFolioWizardOptionForm.addPaneCaption(FolioExtendedOptionsText, "1,5");
        mFolioWizardOptionForm.add(new JScrollPane(mFolioExtendedOptionForm), "1,7");
        
        mTextStyleDialog = new TextStyleDialogPane(this, mTaskbarListener.getParentWindow(), kUpdtImageCaptionDesignCTag);
        mLineStyleDialog = new LineStyleDialogPane(this, mTaskbarListener.getParentWindow(), kUpdtImageBordersDesignCTag);
    }
    
    /**
     * Each control is gated by the catalog's support for the design's product type id. Group
     * captions also need image captions on: a type that supports group captions, on a design with
     * image captions off, leaves the group checkbox disabled and unchecked. The crop radios and
     * style buttons copy the design's current values.
     */
    private final void showFolioWizardOptionForm() {
        
        mImageBordersChk.setEnabled(mFolioCatalog.hasBordersSupport(folioDesign().getProductType().getProductTypeIden()));
        mImageCaptionChk.setEnabled(mFolioCatalog.hasImageCaptionSupport(folioDesign().getProductType().getProductTypeIden()));
        mGroupCaptionChk.setEnabled(mFolioCatalog.hasGroupCaptionSupport(folioDesign().getProductType().getProductTypeIden()) && folioDesign().hasImageCaption());

        mImageBordersLsb.setEnabled(mFolioCatalog.hasBordersSupport(folioDesign().getProductType().getProductTypeIden()) && mFolioDesign.hasImageBorders());
        mImageCaptionTsb.setEnabled(mFolioCatalog.hasImageCaptionSupport(folioDesign().getProductType().getProductTypeIden()) &&  mFolioDesign.hasImageCaption());

        mImageBordersChk.setSelected(mFolioCatalog.hasBordersSupport(folioDesign().getProductType().getProductTypeIden()) && mFolioDesign.hasImageBorders()); 
        mImageCaptionChk.setSelected(mFolioCatalog.hasImageCaptionSupport(folioDesign().getProductType().getProductTypeIden()) && mFolioDesign.hasImageCaption());
        mGroupCaptionChk.setSelected(mFolioCatalog.hasGroupCaptionSupport(folioDesign().getProductType().getProductTypeIden()) && mFolioDesign.hasImageCaption() && mFolioDesign.hasGroupCaption());

        mSimpleCropSetRdo.setSelected(mFolioDesign.hasSimpleCrop());
        mCenterCropSetRdo.setSelected(mFolioDesign.hasCenterCrop());
        mCustomCropSetRdo.setSelected(mFolioDesign.hasCustomCrop());
        
        mImageBordersLsb.setLineStyle(mFolioDesign.getBordersLineStyle());
        mImageCaptionTsb.setTextStyle(mFolioDesign.getCaptionTextStyle());

        // The services block is rebuilt from nothing on every show, so its rows are recounted each
        // time.
        mFolioExtendedOptionForm.removeLayout();
        
        mFolioExtendedOptionForm.insertColumn(0, 5.0);
        mFolioExtendedOptionForm.insertColumn(1, -1.0);
        mFolioExtendedOptionForm.insertColumn(2, 5.0);
        
        // Row 0 is a 5-pixel top margin. Each service list that supports the product type adds a
        // label row, a spacer, a field row holding the combo (with its label two rows up), and a
        // 10-pixel spacer. For the first list, row moves to 1, 2, 3 and 4, placing the combo at
        // "1,3" and its label at "1,1".
        if (folioCatalog().getServiceListSet().size() > 0) {
            
            int row = 0;
            
            mFolioExtendedOptionForm.insertRow(row, 5.0);
            
            Iterator serviceListIterator = folioCatalog().getServiceListSet().iterator();
            while (serviceListIterator.hasNext()) {
                FolioProofCatalog.FolioServiceList serviceList = (FolioProofCatalog.FolioServiceList)serviceListIterator.next();
                if (serviceList.hasProductSupport(mFolioDesign.getProductType().getProductTypeIden())) {
                    
                    // The design's services map is keyed by list name. Null means no choice has
                    // been made yet, so the first option is stored in the design and becomes the
                    // reference. Later options are compared with it by service id, and the combo
                    // selects the one that matches.
                    FolioProofCatalog.FolioServiceItem actualServiceItem = (FolioProofCatalog.FolioServiceItem)mFolioDesign.getServicesMap().get(serviceList.getServiceListName());
                    
                    mFolioExtendedOptionForm.insertRow(++row, -2.0);        // label row
                    mFolioExtendedOptionForm.insertRow(++row, 5.0);     // spacer row
                    mFolioExtendedOptionForm.insertRow(++row, -2.0);      // field row
                    
                    JComboBox servicesOptsCbx = mFolioExtendedOptionForm.loadCbxComponent(serviceList.getServiceListName(), CTAG_LOAD_FOLIO_SERVICES, new StringBuffer("1,").append(row).toString(), new StringBuffer("1,").append(row - 2).toString(), 1);
                    
                    mFolioExtendedOptionForm.insertRow(++row, 10.0);     // spacer row
                    
                    int idx = 0;
                    Iterator optionItr = serviceList.getServiceOpts().iterator();
                    while (optionItr.hasNext()) {
                        FolioProofCatalog.FolioServiceItem folioServiceItem = (FolioProofCatalog.FolioServiceItem)optionItr.next();
                        
                        servicesOptsCbx.addItem(folioServiceItem);
                        
                        if (actualServiceItem == null) {
                            actualServiceItem = folioServiceItem;
                            folioDesign().setServiceItem(folioServiceItem);
                        } else {
                            if (actualServiceItem.getServiceIden().equals(folioServiceItem.getServiceIden())) {
                                servicesOptsCbx.setSelectedIndex(idx);
                            }
                        }
                        idx++;
                    }
                }
            }
            
            // The filler row goes in at index row, ahead of the last spacer, and absorbs spare
            // height. When no list supports the type, row is still 0 and the filler goes above the
            // top margin.
            mFolioExtendedOptionForm.insertRow(row, -1.0);        // filler row
        }
    }
    
/* Local method fields and variables *************************************************/

    private JRadioButton mPostOrderMethodRdo = null;
    private JRadioButton mSaveOrderMethodRdo = null;
    private ButtonGroup mPickOrderMethodGrp = null;
    
    private JButton mStudioInformationBtn;
    private JButton mShipToInformationBtn;
    private JButton mNoteToInformationBtn; 
    
    private JFormattedTextField mSaveOrderMethodSizeFld = null;
    
    /**
     * Orders-page preview, reloaded after design regeneration and when layout generation finishes.
     */
    private FolioViewerForm mFolioLayoutForm = null;
    
    static {
        // class loader used to locate the help system resources
        WindowPane.mHelpSystemLoader = WindowPane.class.getClassLoader();
    }
    
    private static String TextFolioWizardOrdersForm = "Order";
    
    private static String TextPickOrderMethod = "Select Order Method...";
    
    private static String TextPostOrderMethodType = "Upload order to Lab...";
    private static String CTagPostOrderMethodType = "post-order";
    
    private static String TextSaveOrderMethodType = "Save order to File...";
    private static String CTagSaveOrderMethodType = "save-order";
    
    private static final String TextStudioInfo = "Studio Contact";
    private static final String TextShipToInfo = "Drop Shipping";
    private static final String TextOrderNotes = "Order Notes";
    
    private static final String CTagStudioInfo = "studio-info";
    private static final String CTagShipToInfo = "shipto-info";
    private static final String CTagOrderNotes = "noteto-text";

    private static String TextSaveOrderMethodSize = "Maximum File Size:";
    
/* Private support methods for local order fields *************************************************/
    
    private boolean handlePostOrderMethodTypeAction() {
        
        // Upload mode takes its size limit from the lab's maximum upload size and disables the
        // size field, which applies only to saved files.
        proofLayout().setOrderMethodSize(ImageMain.mainImageMain.getLab().getMaxUploadSize());
        proofLayout().setOrderMethodPostType();
        mSaveOrderMethodSizeFld.setEnabled(false);
        
        return true;
    }
    
    private boolean handleSaveOrderMethodTypeAction() {
        
        // Save mode starts at 700 MB (700 × 1024 × 1024 = 734,003,200 bytes) and enables the field
        // so the user can change it.
        proofLayout().setOrderMethodSize(700L * 1024 * 1024);
        proofLayout().setOrderMethodSaveType();
        mSaveOrderMethodSizeFld.setEnabled(true);
        
        return true;
    }
    
    /**
     * Called just before layout generation. In post mode the lab's limit is reapplied. Otherwise
     * the field value, in megabytes, becomes bytes: 650 gives 681,574,400. The field value must be
     * a Long for the cast to work.
     */
    private boolean handleSaveOrderMethodSizeAction() {
        
        if (mProofLayout.hasPostOrderMethodType()) {
            
            mProofLayout.setOrderMethodSize(ImageMain.mainImageMain.getLab().getMaxUploadSize());
            
        } else {
            
            mProofLayout.setOrderMethodSize(((Long)mSaveOrderMethodSizeFld.getValue()).longValue() * 1024 * 1024);
        }
        
        return true;
    }

    private void loadFolioWizardOrdersForm() {
        
        // Method block: post radio on row 1, save radio on row 3, and the size field in column 5
        // with its label in column 3 on the save row.
        WindowForm orderMethodsForm = loadWindowForm(4);
        
        orderMethodsForm.insertRow(0, WindowForm.kExternalBorder);
        orderMethodsForm.insertRow(1, -2.0);
        orderMethodsForm.insertRow(2, WindowForm.kInternalBorder);
        orderMethodsForm.insertRow(3, -2.0);
        orderMethodsForm.insertRow(4, WindowForm.kExternalBorder);
        
        orderMethodsForm.insertColumn(0, 0.10);
        orderMethodsForm.insertColumn(1, -2.0);
        orderMethodsForm.insertColumn(2, 0.30);
        orderMethodsForm.insertColumn(3, -2.0);
        orderMethodsForm.insertColumn(4, WindowForm.kInternalBorder);
        orderMethodsForm.insertColumn(5, 0.20);
        orderMethodsForm.insertColumn(6, 0.30);
        
        mPickOrderMethodGrp = new ButtonGroup();
        mPostOrderMethodRdo = orderMethodsForm.loadRdoComponent(TextPostOrderMethodType, CTagPostOrderMethodType, "1,1", 8);
        mPickOrderMethodGrp.add(mPostOrderMethodRdo);
        mSaveOrderMethodRdo = orderMethodsForm.loadRdoComponent(TextSaveOrderMethodType, CTagSaveOrderMethodType, "1,3", 8);
        mPickOrderMethodGrp.add(mSaveOrderMethodRdo);
        mSaveOrderMethodSizeFld = orderMethodsForm.loadFldComponent(TextSaveOrderMethodSize, null, "5,3", "3,3", 257);

        // One row of three buttons at 40%, 40% and 20% of the width.
        WindowForm orderDetailsForm = loadWindowForm();
        
        orderDetailsForm.insertRow(0, -2.0);
        
        orderDetailsForm.insertColumn(0, WindowForm.kExternalBorder);
        orderDetailsForm.insertColumn(1, 0.40);
        orderDetailsForm.insertColumn(2, WindowForm.kInternalBorder);
        orderDetailsForm.insertColumn(3, 0.40);
        orderDetailsForm.insertColumn(4, WindowForm.kExternalBorder);
        orderDetailsForm.insertColumn(5, 0.20);
        orderDetailsForm.insertColumn(6, WindowForm.kExternalBorder);
        
        mStudioInformationBtn = orderDetailsForm.loadBtnComponent(TextStudioInfo, CTagStudioInfo, "1,0", 0);
        mStudioInformationBtn.setFont(mStudioInformationBtn.getFont().deriveFont(10, 10.0f));
        mShipToInformationBtn = orderDetailsForm.loadBtnComponent(TextShipToInfo, CTagShipToInfo, "3,0", 0);
        mShipToInformationBtn.setFont(mShipToInformationBtn.getFont().deriveFont(10, 10.0f));
        mNoteToInformationBtn = orderDetailsForm.loadBtnComponent(TextOrderNotes, CTagOrderNotes, "5,0", 0);
        mNoteToInformationBtn.setFont(mNoteToInformationBtn.getFont().deriveFont(10, 10.0f));
        
        mFolioLayoutForm = new FolioViewerForm();
        mFolioLayoutForm.loadWindow();
        
        mFolioWizardOrdersForm = loadWindowForm(TextFolioWizardOrdersForm);       
        mFolioWizardOrdersForm.insertRow(0, WindowForm.kExternalBorder);
        mFolioWizardOrdersForm.insertRow(1, -2.0);
        mFolioWizardOrdersForm.insertRow(2, WindowForm.kInternalBorder);
        mFolioWizardOrdersForm.insertRow(3, -2.0);        
        mFolioWizardOrdersForm.insertRow(4, WindowForm.kInternalBorder);
        mFolioWizardOrdersForm.insertRow(5, -2.0);
        mFolioWizardOrdersForm.insertRow(6, WindowForm.kInternalBorder);
        mFolioWizardOrdersForm.insertRow(7, -1.0);
        mFolioWizardOrdersForm.insertRow(8, WindowForm.kExternalBorder);
        
        mFolioWizardOrdersForm.insertColumn(0, WindowForm.kExternalBorder);
        mFolioWizardOrdersForm.insertColumn(1, -1.0);
        mFolioWizardOrdersForm.insertColumn(2, WindowForm.kExternalBorder);
        
        mFolioWizardOrdersForm.addPaneCaption(TextPickOrderMethod, "1,1,L,B");
        mFolioWizardOrdersForm.add(orderMethodsForm, "1,3");
        mFolioWizardOrdersForm.add(orderDetailsForm, "1,5");
        mFolioWizardOrdersForm.add(mFolioLayoutForm, "1,7");
    }
    
    /**
     * Method type 0 selects upload and shows 700 in the disabled size field. Type 1 selects save
     * and shows the stored size in megabytes. Any other value leaves the controls as they were.
     * The studio and ship-to captions change only when a non-empty name exists, so a cleared name
     * keeps the previous caption. When the dirty flag is set, the design is regenerated in
     * ModeMakeDesign, the preview reloaded and the flag cleared.
     */
    private final void showFolioWizardOrdersForm() {
        
        switch (mProofLayout.getOrderMethodType()) {
            case 0 :
                mSaveOrderMethodSizeFld.setValue(new Long(700));
                mPostOrderMethodRdo.setSelected(true);
                mSaveOrderMethodSizeFld.setEnabled(false);
                break;
            case 1 :
                // Integer division drops any remainder, so 734,003,201 bytes still show as 700.
                mSaveOrderMethodSizeFld.setValue(Long.valueOf(String.valueOf(mProofLayout.getOrderMethodSize() / (1024 * 1024))));
                mSaveOrderMethodRdo.setSelected(true);
                mSaveOrderMethodSizeFld.setEnabled(true);
                break;
        }
        
        if (mProofLayout.getProfile().getStudioName() != null && mProofLayout.getProfile().getStudioName().length() > 0) {
            mStudioInformationBtn.setText(new StringBuffer("Studio Name: ").append(mProofLayout.getProfile().getStudioName()).toString());
        }

        if (mProofLayout.getShipToName() != null && mProofLayout.getShipToName().length() > 0) {
            mShipToInformationBtn.setText(new StringBuffer("Ship To: ").append(mProofLayout.getShipToName()).toString());
        }
        
        if (mFolioLayoutFormDirty) {
            setMakeDesignMode();
            mDigitalDesigner.generateDesign();
            mFolioLayoutForm.loadFolioDesign(mProofLayout);
            mFolioLayoutFormDirty = false;
        }
    }
    
/* Action handlers for _folio actions *************************************************/
    
    public void handleActionEvent(ActionEvent event) {
        
        boolean update = false;
        
        if (CTagExitWizard.equals(event.getActionCommand())) {

            mDigitalDesigner.stopGeneration();
            
        } else if (CTagMakeTarget.equals(event.getActionCommand())) {

            update = handleMakeAction();
            
        } else if (CTagStopTarget.equals(event.getActionCommand())) {

            update = handleStopAction(wizardMode());
            
        } else if (CTagNextWizard.equals(event.getActionCommand())) {

            update = handleNextAction();
            
        } else if (CTagBackWizard.equals(event.getActionCommand())) {
            
            update = handleBackAction();
            
        } else if (CTagFolioMakeLayoutBtn.equals(event.getActionCommand())) {

            // For the editable combo the selected item is the typed text; makeFolioLayout then
            // decides whether it is a new name.
            update = makeFolioLayout(mFolioLayoutListCbx.getSelectedItem().toString());
                    
        } else if (CTagSimpleCropSet.equals(event.getActionCommand())) {
            
            folioDesign().setSimpleCrop();
            mFolioLayoutFormDirty = true;
            update = true;
                    
        } else if (CTagCenterCropSet.equals(event.getActionCommand())) {
            
            folioDesign().setCenterCrop();
            mFolioLayoutFormDirty = true;
            update = true;
                    
        } else if (CTagCustomCropSet.equals(event.getActionCommand())) {
            
                    folioDesign().setCustomCrop();
            mFolioLayoutFormDirty = true;
            update = true;
                    
        } else if (CTAG_TEMPLATE_TYPE_FILTER_UPDT.equals(event.getActionCommand())) {

            update = handleTemplateTypeFilterChange();
            
        } else if (CTAG_TEMPLATE_SIZE_FILTER_UPDT.equals(event.getActionCommand())) {

            update = handleTemplateSizeFilterChange();
            
        } else if (CTAG_TEMPLATE_SPAN_FILTER_UPDT.equals(event.getActionCommand())) {

            update = handleTemplateSpanFilterChange();
            
        } else if (CTAG_TEMPLATE_LIST_FILTER_UPDT.equals(event.getActionCommand())) {

            update = handleTemplateListFilterChange();
            
        } else if (CTagPostOrderMethodType.equals(event.getActionCommand())) {
            
            update = handlePostOrderMethodTypeAction();
            
        } else if (CTagSaveOrderMethodType.equals(event.getActionCommand())) {
            
            update = handleSaveOrderMethodTypeAction();
            
        } else if (CTagLoadCoverDesigner.equals(event.getActionCommand())) {
            
            update = loadCoverDesigner();

        } else if (CTagLoadSheetDesigner.equals(event.getActionCommand())) {
            
            update = loadSheetDesigner();

        } else if (CTagSaveSheetDesigner.equals(event.getActionCommand())) {
            
            update = dropSheetDesigner(true);
            
        } else if (CTagDropSheetDesigner.equals(event.getActionCommand())) {
            
            update = dropSheetDesigner(false);
            
        } else if (CTagSaveCoverDesigner.equals(event.getActionCommand())) {
        
            update = dropCoverDesigner(true);
            
        } else if (CTagDropCoverDesigner.equals(event.getActionCommand())) {

            update = dropCoverDesigner(false);
            
        } else if (CTagMoveGroupBtn.equals(event.getActionCommand())) {
            
            // Group moves always mark the orders preview dirty, whatever moved.
            update = moveGroupIntoFolio(event);
            mFolioLayoutFormDirty = true;
            
        } else if (CTAG_LOAD_FOLIO_SERVICES.equals(event.getActionCommand())) {
            
            // Only the service combos built in showFolioWizardOptionForm carry this tag, so the
            // source is cast to JComboBox and its choice stored in the design.
            FolioProofCatalog.FolioServiceItem serviceItem = (FolioProofCatalog.FolioServiceItem)((JComboBox)event.getSource()).getSelectedItem();
            folioDesign().setServiceItem(serviceItem);
            update = true;
            
        } else if (kDesignImageBordersChkCTag.equals(event.getActionCommand())) {
            
            // Turning borders off also disables the line style button.
            folioDesign().enableImageBorders(mImageBordersChk.isSelected());
            mImageBordersLsb.setEnabled(mFolioCatalog.hasBordersSupport(folioDesign().getProductType().getProductTypeIden()) && folioDesign().hasImageBorders());
            mFolioLayoutFormDirty = true;
            update = true;
            
        } else if (kDesignImageCaptionChkCTag.equals(event.getActionCommand())) {
            
            // Turning image captions off also switches group captions off, in both the design and
            // the checkbox, because group captions depend on image captions.
            folioDesign().enableImageCaption(mImageCaptionChk.isSelected());
            mImageCaptionTsb.setEnabled(mFolioCatalog.hasImageCaptionSupport(folioDesign().getProductType().getProductTypeIden()) && folioDesign().hasImageCaption());
            mGroupCaptionChk.setEnabled(mFolioCatalog.hasGroupCaptionSupport(folioDesign().getProductType().getProductTypeIden()) && folioDesign().hasImageCaption());
            
            if (!folioDesign().hasImageCaption()) {
                folioDesign().enableGroupCaption(false);
                mGroupCaptionChk.setSelected(false);
            }
            
            mFolioLayoutFormDirty = true;
            update = true;
            
        } else if (kDesignGroupCaptionChkCTag.equals(event.getActionCommand())) {
            
            folioDesign().enableGroupCaption(mGroupCaptionChk.isSelected());
            mFolioLayoutFormDirty = true;
            update = true;
            
        } else if (kDesignImageBordersLsbCTag.equals(event.getActionCommand())) {
            
            mLineStyleDialog.setLineStyle(folioDesign().getBordersLineStyle());
            mLineStyleDialog.showDialog();
        
        } else if (kDesignImageCaptionTsbCTag.equals(event.getActionCommand())) {
            
            mTextStyleDialog.setTextStyle(folioDesign().getCaptionTextStyle());
            mTextStyleDialog.showDialog();
    
        } else if (CTagStudioInfo.equals(event.getActionCommand())) {
            
            update = showStudioInfoDialog(mProofLayout.getProfile());

        } else if (CTagShipToInfo.equals(event.getActionCommand())) {
            
            update = showShipToInfoDialog();

        } else if (CTagOrderNotes.equals(event.getActionCommand())) {
            
            update = showOrderNotesDialog();

        } else if (kUpdtImageBordersDesignCTag.equals(event.getActionCommand())) {
            
            folioDesign().setBordersLineStyle(mLineStyleDialog.getLineStyle());
            mImageBordersLsb.setLineStyle(folioDesign().getBordersLineStyle());
            mFolioLayoutFormDirty = true;

        } else if (kUpdtImageCaptionDesignCTag.equals(event.getActionCommand())) {
            
            folioDesign().setCaptionTextStyle(mTextStyleDialog.getTextStyle());
            mImageCaptionTsb.setTextStyle(folioDesign().getCaptionTextStyle());
            mFolioLayoutFormDirty = true;
            
        }
        
        // The content is redrawn before the console, because updateConsole reads mProofLayout and
        // the designer fields that the content pass may have set.
        if (update) {
            updateContent(mWizardPage);
            updateConsole(mWizardPage);
            mWizardPane.repaint();
        }
    }
    
    /**
     * Each keystroke in the layout name field re-evaluates the name and redraws the page, so
     * typing an existing name opens that layout immediately.
     */
    public void handleDocumentInsert(DocumentEvent event) {
        
        updtFolioLayoutCbx(mFolioLayoutListTxt.getText());
        updateConsole(mWizardPage);
        updateContent(mWizardPage);
        mWizardPane.repaint();
    }
        
    public void handleDocumentRemove(DocumentEvent event) {
        
        updtFolioLayoutCbx(mFolioLayoutListTxt.getText());
        updateConsole(mWizardPage);
        updateContent(mWizardPage);
        mWizardPane.repaint();
    }
    
    /**
     * Focus on a group tree sets the move direction. Focus on the name field selects its text so
     * typing replaces it.
     */
    public void handleFocusGain(FocusEvent event) {

        if (event.getSource().equals(mProjectGroupTbx)) {
            setProjectGroupFocus(event);
        } else if (event.getSource().equals(mProductGroupTbx)) {
            setProductGroupFocus(event);
        } else if (event.getSource().equals(mFolioLayoutListTxt)) {
            mFolioLayoutListTxt.selectAll();
        }
    
    }
    
    /**
     * On the design page Make regenerates the design. On the orders page it first stores the size
     * limit, then starts layout generation in ModeMakeLayout. Other pages do nothing, but the call
     * still returns true so the page refreshes.
     */
    private boolean handleMakeAction() {
        
        switch (mWizardPage) {
            
            case WizardPageDesign :
                setMakeDesignMode();
                mDigitalDesigner.generateDesign();
                break;
                
            case WizardPageOrders :
                handleSaveOrderMethodSizeAction();
                setMakeLayoutMode();
                mDigitalDesigner.generateLayout();
                break;
            default :
                break;
        }
        
        return true;
    }
    
    /**
     * During layout, orders or upload generation, Stop halts the designer and the progress bar. In
     * every other mode, including ModeMakeDesign, the same button closes and drops the wizard
     * pane.
     */
    private boolean handleStopAction(int wizardMode) {
        
        boolean update = false;
        
        switch (wizardMode) {
            case ModeMakeLayout :
            case ModeMakeOrders : 
            case ModeMakeUpload :
                mDigitalDesigner.stopGeneration();
                mTaskbarListener.stopProgressBar();
                update = true;
                break;
            default : 
                mWizardPane.hideWindow();
                mWizardPane.dropWindow();
                break;
        }
        
        return update;
    }
    
    /**
     * Only the index changes. On page 0 updateConsole hushes Back, and on the last page it hushes
     * Next.
     */
    private boolean handleNextAction() {
        
        mWizardPage++;
        
        return true;
    }
    
    private boolean handleBackAction() {
        
        mWizardPage--;
        
        return true;
    }
    
/* Exposed task handlers for _folio actions */
    
    public void uploadGenerated() {
        
        showInfoDialog(this, mTaskbarListener.getParentWindow(), "Product order has been created and uploaded.", "Product Order");
        
        setViewOrdersMode();
        
        mTaskbarListener.stopProgressBar();
        
        updateConsole(mWizardPage);
        updateContent(mWizardPage);
    }

    /**
     * Layout generation finished: return to editing, reload the orders preview and stop the
     * progress bar.
     */
    public void layoutGenerated() {

        setEditLayoutMode();
        
        mFolioLayoutForm.loadFolioDesign(mProofLayout);
        
        mTaskbarListener.stopProgressBar();
        
        updateConsole(mWizardPage);
        updateContent(mWizardPage);
    }
    
    /**
     * Chains straight into order generation in ModeMakeOrders.
     */
    public void printsGenerated() {
        
        setMakeOrdersMode();
        mDigitalDesigner.generateOrders();

        updateConsole(mWizardPage);
        updateContent(mWizardPage);
    }
    
    /**
     * Save mode ends here with a message and view mode. Post mode goes on to upload in
     * ModeMakeUpload. Both paths wipe the generated layout.
     */
    public void ordersGenerated() {
        
        if (proofLayout().hasSaveOrderMethodType()) {
            
            showInfoDialog(this, mTaskbarListener.getParentWindow(), "Product order has been generated and saved.", "Product Generation Succeeded");
            
            setViewOrdersMode();
            
        } else {

            setMakeUploadMode();
            mDigitalDesigner.generateUpload();
        }
        
        proofLayout().wipeGeneratedLayout();
        
        updateConsole(mWizardPage);
        updateContent(mWizardPage);
    }
    
    /**
     * Any failure hides the progress bar, shows the text, wipes the generated layout and returns
     * to editing so the user can try again.
     */
    public void failedGeneration(String text) {
        
        mTaskbarListener.hideProgressBar();
        
        showInfoDialog(this, mTaskbarListener.getParentWindow(), text, "Product Generation Failed");
        
        proofLayout().wipeGeneratedLayout();

        setEditLayoutMode();
        
        updateConsole(mWizardPage);
        updateContent(mWizardPage);
    }
    
    /**
     * validate runs first, then the page is stored and its help link loaded. Next the form's
     * enabled state is set from the mode, and finally the page's show method runs. The show
     * methods for pages 1 to 4 read mProofLayout or mFolioDesign, so they need a loaded layout.
     */
    void updateContent(int wizardPage) {
        
        validate();
        
        mWizardPage = wizardPage;

        mWizardPane.loadHelpWindowLink(new StringBuffer("folio-wizard-").append(wizardPage).append(".htm").toString());
            
        switch (wizardMode()) {
            case ModeEditLayout :
            case ModeViewOrders :
                setEnabled(true);
                break;
            // The cover designer and all generation stages keep the form disabled; the case
            // reaches default's break without changing anything further.
            case ModeEditDesign :
            case ModeMakeLayout :
            case ModeMakeDesign :
            case ModeMakeOrders :
            case ModeMakeUpload :
                setEnabled(false);
            default :
                break;
        }
        
        switch (wizardPage) {
            case WizardPageLayout : 
                showLayoutForm();
                break;
            case WizardPageGroups :
                showFolioWizardGroupsForm();
                break;
            case WizardPageDesign :
                showFolioWizardDesignForm();
                break;
            case WizardPageOption :
                showFolioWizardOptionForm();
                break;
            case WizardPageOrders :
                showFolioWizardOrdersForm();
                break;
            default :
                break;
        }
    }
    
    /**
     * Mode-specific button sets take precedence. The per-page rules apply only in ModeInitLayout
     * and ModeEditLayout, which fall to default. Every branch sets each of Back, Stop, Make and
     * Next explicitly, so no state carries over from the previous call.
     */
    void updateConsole(int wizardPage) {
        
        mWizardPage = wizardPage;

        switch (wizardMode()) {
            
            case ModeMakeLayout :
                mWizardPane.hushWizardBack();
                mWizardPane.showWizardStop("Stop","Stop layout generation.");
                mWizardPane.hushWizardMake();
                mWizardPane.hideWizardNext();
                break;
                
            case ModeMakeDesign :
                mWizardPane.hushWizardBack();
                mWizardPane.hushWizardStop();
                mWizardPane.hushWizardMake();
                mWizardPane.hushWizardNext();
                break;
                
            case ModeMakeOrders :
                mWizardPane.hushWizardBack();
                mWizardPane.showWizardStop("Stop","Stop orders generation.");
                mWizardPane.hushWizardMake();
                mWizardPane.hushWizardNext();
                break;
                
            case ModeMakeUpload :
                mWizardPane.hushWizardBack();
                mWizardPane.showWizardStop("Stop","Stop upload.");
                mWizardPane.hushWizardMake();
                mWizardPane.hushWizardNext();
                break;
                
            case ModeViewOrders :
                mWizardPane.hushWizardBack();
                mWizardPane.showWizardStop("Close","Close the Designer");
                mWizardPane.showWizardMake("Order", "Order the Product");
                mWizardPane.hushWizardNext();
                mWizardPane.hideProgressBar();
                mTaskbarListener.updateBriefingText(new StringBuffer("Step ").append(wizardPage+1).append(" of 5").toString());
                break;
                
            case ModeEditDesign :
                mWizardPane.hushWizardBack();
                mWizardPane.showWizardStop();
                mWizardPane.hushWizardMake();
                mWizardPane.hushWizardNext();
                mTaskbarListener.updateBriefingText("Editing design...");
                break;
                
            default :
                
                mTaskbarListener.updateBriefingText(new StringBuffer("Step ").append(wizardPage+1).append(" of 5").toString());
                
                switch (mWizardPage) {
                    case WizardPageLayout :
                        mWizardPane.hushWizardBack();
                        mWizardPane.showWizardStop();
                        mWizardPane.hushWizardMake("Order", "Order the Product");
                        // Next appears only once a layout is loaded.
                        if (mProofLayout == null) {
                            mWizardPane.hushWizardNext();
                        } else {
                            mWizardPane.showWizardNext(true);
                        }
                        break;
                    case WizardPageGroups :
                        mWizardPane.showWizardBack();
                        mWizardPane.showWizardStop();
                        mWizardPane.hushWizardMake("Order", "Order the Product");
                        // The groups page needs at least one group in the product before Next
                        // appears.
                        if (mProofLayout == null || mProofLayout.getComponentProofCnt() == 0) {
                            mWizardPane.hushWizardNext();
                        } else {
                            mWizardPane.showWizardNext(true);
                        }
                        break;
                    case WizardPageDesign :
                        mWizardPane.showWizardBack();
                        mWizardPane.showWizardStop();
                        mWizardPane.hushWizardMake("Order", "Order the Product");
                        mWizardPane.showWizardNext(true);
                        // An open sheet or cover designer, or ongoing taskbar processing, hushes
                        // Back, Make and Next and leaves only Stop.
                        if (mSheetDesigner != null) {
                            mWizardPane.hushWizardBack();
                            mWizardPane.hushWizardMake();
                            mWizardPane.hushWizardNext();
                        }
                        if (mCoverDesigner != null) {
                            mWizardPane.hushWizardBack();
                            mWizardPane.hushWizardMake();
                            mWizardPane.hushWizardNext();
                        }
                        if (mTaskbarListener.continueProcessing()) {
                            mWizardPane.hushWizardBack();
                            mWizardPane.hushWizardMake();
                            mWizardPane.hushWizardNext();
                        }
                        break;
                    case WizardPageOption :
                        mWizardPane.showWizardBack();
                        mWizardPane.showWizardStop();
                        mWizardPane.hushWizardMake("Order", "Order the Product");
                        mWizardPane.showWizardNext(true);
                        break;
                    case WizardPageOrders :
                        mWizardPane.showWizardBack();
                        mWizardPane.showWizardStop();
                        mWizardPane.showWizardMake("Order", "Order the Product");
                        mWizardPane.hushWizardNext();
                        break;
                    default :
                        break;
                }
                break;
        }
    }
    
    /**
     * Shows the studio dialog for the layout's profile. It returns true only when the dialog
     * reports a pass code, which refreshes the page and so the studio caption.
     */
    private boolean showStudioInfoDialog(StudioProfile profile) {
        
        StudioInfoDialogPane studioDialogPane;
        
        if ((studioDialogPane = new StudioInfoDialogPane(this, mTaskbarListener.getParentWindow(), profile)) != null) {
            studioDialogPane.showDialog();
        }
        
        return (studioDialogPane != null && studioDialogPane.hasPassCode()) ? true : false;
    }

    /**
     * Same pattern for the ship-to details; a true result refreshes the page and so the "Ship To:"
     * caption.
     */
    private boolean showShipToInfoDialog() {
        
        ShipToInfoDialogPane shipToDialogPane;
        
        if ((shipToDialogPane = new ShipToInfoDialogPane(this, mTaskbarListener.getParentWindow(), mProofLayout)) != null) {
            shipToDialogPane.showDialog();
        }
        
        return (shipToDialogPane != null && shipToDialogPane.hasPassCode()) ? true : false;
    }
    
    /**
     * Same pattern for the order notes stored on the layout.
     */
    private boolean showOrderNotesDialog() {
        
        OrderNotesDialogPane orderNotesDialogPane;
        
        if ((orderNotesDialogPane = new OrderNotesDialogPane(this, mTaskbarListener.getParentWindow(), mProofLayout)) != null) {
            orderNotesDialogPane.showDialog();
        }
    
        return (orderNotesDialogPane != null && orderNotesDialogPane.hasPassCode()) ? true : false;
    }
}
