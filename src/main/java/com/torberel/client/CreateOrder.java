/*
 * Runs a modal, multi-step wizard that gathers contact details, optional payment details and a
 * delivery method for the current project's print order, then builds the order file and either
 * uploads it or writes it to disk. The constructor first vets the order: the demo lab, album rules
 * for lab ID "6" and print count limits. It then builds one Step panel per stage into stepList and
 * shows the first; the NavigationPanel callbacks next, previous, finished and cancel move between
 * steps. Text fields write into mapUserSelections through the document listener, and createOrder
 * hands that map and the selected services to an OrderData before building the file on a
 * background thread. Temporary changes to the low-res and output preferences are undone in close.
 */
package com.torberel.client;

import com.torberel.client.album.AlbumFiling;
import com.torberel.client.album.flush.DigitalCanvas;
import com.torberel.client.album.flush.TemplateDesigner;
import com.torberel.client.millers.BuildMillersOrderFile;
import com.torberel.client.millers.MillersOrderData;
import com.torberel.client.millers.MillersOrderServicesDisplay;
import com.torberel.client.millers.UploadMillersOrder;
import com.torberel.client.registration.Registration;
import com.torberel.core.MutableBoolean;
import com.torberel.core.ui.NavigationListener;
import com.torberel.core.ui.NavigationPanel;
import com.torberel.utils.CropSet;
import com.torberel.utils.ImageData;
import com.torberel.utils.LabPrintLab;
import com.torberel.utils.SwingUtils;
import com.torberel.utils.SystemPreferences;
import com.torberel.utils.account.RegistrationManager;
import com.torberel.utils.order.BuildOrderFile;
import com.torberel.utils.order.DropShip;
import com.torberel.utils.order.OrderData;
import com.torberel.utils.order.OrderLevelServicesOnlyDisplay;
import com.torberel.utils.order.OrderServicesDisplay;
import com.torberel.utils.order.UploadOrder;

import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;

import layout.TableLayout;

/**
 * A modal JDialog that is also its own listener for text edits, button clicks, window events,
 * order-file build callbacks, service and drop-ship changes, and wizard navigation, so all of
 * these route back into the shared fields below.
 */
public class CreateOrder
        extends JDialog
        implements DocumentListener,
                   ActionListener,
                   WindowListener,
                   BuildOrderFile.OrderFileListener,
                   OrderServicesDisplay.OrderServicesSelected,
                   DropShip.DropShipModified,
                   NavigationListener
{

    /**
     * Step IDs double as switch cases in isInputValid and processFinishActions. getStepIndex
     * matches steps by this ID, not by position, so the payment step keeps ID 1 even when it is
     * left out of stepList.
     */
    private static final int STEP_ID_PHOTOG_INFO = 0;
    private static final int STEP_ID_PAYMENT_TYPE = 1;
    private static final int STEP_ID_SUBMIT_ORDER = 2;

    /**
     * Titles shown in the header as "Step n of m: title" by setCurrentStep.
     */
    public static final String STEP_TITLE_PHOTOG_INFO = "Contact Information & Notes";
    public static final String STEP_TITLE_PAYMENT_TYPE = "Payment Options";
    public static final String STEP_TITLE_SUBMIT_ORDER = "Lab Options & Order Method";

    /**
     * Keys into mapUserSelections. The map is handed whole to OrderData in createOrder, so these
     * strings are what the order-building code sees; they are public so code outside this class
     * that receives the map can use the same keys.
     */
    public static final String ACCOUNT_NUMBER = "Account Number";
    public static final String LAB_NOTES = "Notes";
    public static final String EMAIL = "Email Address";
    public static final String STUDIO_NAME = "Studio Name";
    public static final String CONTACT_NAME = "Studio Contact Name";
    public static final String ORDER_ID = "Order ID";
    public static final String PHONE_NUMBER = "Phone number";
    public static final String UPLOAD_ORDER = "upload";
    public static final String ORDER_FILE_SIZE = "file-size";
    public static final String LAB_ACCOUNT_PASSWORD = "lab-account-password";

    /**
     * No text field for these keys is built in this file; updateText still stores them if a
     * document whose "name" property holds one of them reports an edit.
     */
    public static final String COLOR_CORRECT_INSTRUCTIONS = "color-correct-instructions";
    public static final String IS_RTN_SELECTED = "is-rtn-selected";
    public static final String REMAKE_REASON = "remake-reason";
    public static final String REMAKE_ORIGINAL_ORDER_NUMBER = "remake-original-order-number";

    /**
     * Read as the strings "true" or "false": isBillingInfoValid and processFinishActions compare
     * against Boolean.TRUE.toString(), so a stored Boolean object would count as not selected.
     */
    public static final String IS_INFO_ON_FILE_SELECTED = "is-info-on-file-selected";
    public static final String IS_CREDIT_CARD_SELECTED = "is-credit-card-selected";

    /**
     * Billing and card fields checked by isBillingInfoValid; on finish all of them are set to null
     * unless card payment is selected.
     */
    public static final String BILLING_NAME = "billing-name";
    public static final String BILLING_ADDRESS_1 = "billing-address-line-1";
    public static final String BILLING_ADDRESS_2 = "billing-address-line-2";
    public static final String BILLING_CITY = "billing-city";
    public static final String BILLING_STATE = "billing-state";
    public static final String BILLING_POSTAL_CODE = "billing-postal-code";
    public static final String BILLING_COUNTRY = "billing-country";
    public static final String BILLING_PHONE = "billing-phone";
    public static final String BILLING_CREDIT_CARD_NAME = "billing-credit-card-name";
    public static final String BILLING_CREDIT_CARD_NUMBER = "billing-credit-card-number";
    public static final String BILLING_CREDIT_CARD_EXPIRATION_MONTH = "billing-credit-card-expiration-month";
    public static final String BILLING_CREDIT_CARD_EXPIRATION_YEAR = "billing-credit-card-expiration-year";
    public static final String BILLING_CREDIT_CARD_CVV2 = "billing-credit-card-cvv2";

    /**
     * Points at this dialog; inner classes and callbacks use it as parent window and as listener.
     */
    public CreateOrder jDialog = null;
    private ImageMain imageMain1 = null;
    /**
     * Set true around each programmatic setText in buildCustomerDataPanel. updateText does not
     * read it; pre-filled text skips updateText because each field's document listener is attached
     * only after setText.
     */
    public boolean bSettingVals = false;

    private NavigationPanel navigationPanel = null;
    /**
     * Steps in display order, built in the constructor and not changed afterwards. Its size is the
     * "m" in the header and the bound passed to NavigationPanel.update.
     */
    private List stepList = null;
    private Step curStep = null;
    private JLabel titleLabel = null;

    /**
     * True for internet upload, false for writing order files; follows the radio buttons and
     * starts true. It decides whether isSubmitInfoValid parses the size field and which mode the
     * order builder receives.
     */
    private boolean bUploadOrder = false;
    /**
     * Every user entry for the order, keyed by the constants above, with String or null values. It
     * has to stay a HashMap because createOrder casts it to one.
     */
    private Map mapUserSelections = new HashMap();

    private JPanel jtOrderOptions = null;
    /**
     * After setupServicesDisplay exactly one of servicesDisplay and internalOrderServices is
     * non-null: servicesDisplay when bIsMillers is set or the lab hides its internal services
     * screen, internalOrderServices otherwise.
     */
    private OrderServicesDisplay servicesDisplay = null;
    private JPanel jpServicesPanel = null;
    private DropShip dropShip = null;
    private OrderData oData = null;
    private JPanel mainBorderPanel = null;

    private Thread buildServicesThread = null;
    private OrderLevelServicesOnlyDisplay internalOrderServices = null;

    /**
     * Layout of jtOrderOptions; setupOrderSerivcesToolBar inserts one row into it per summary
     * line.
     */
    private TableLayout pnlLayout = null;

    /**
     * Building and showing both happen here. Because the dialog is modal, the setVisible call at
     * the end blocks until the dialog is disposed, so the constructor returns only after the
     * wizard closes, and every early return leaves the dialog unshown.
     */
    public CreateOrder(ImageMain imageMain)
    {
    super(imageMain,
          "Create Lab Order",
          true);

    try
        {
        // The wait cursor covers the album checks and panel building; the finally block restores
        // it on every exit path, including the early returns.
        imageMain.setCursor(new Cursor(Cursor.WAIT_CURSOR));

        this.imageMain1 = imageMain;
        jDialog = this;

        navigationPanel = new NavigationPanel(true, true, true, false);
        navigationPanel.useNextAsFinish(true);
        navigationPanel.addNavigationListener(this);

        stepList = new ArrayList();
        titleLabel = new JLabel();

        // Lab ID "1" in lab-lite mode cannot take orders. The warning is queued with
        // showMessageLater and the return skips setVisible, so the dialog never appears.
        if (imageMain.isLabLite() &&
            imageMain.getLab().getLabID().equals("1"))
            {
            String msg = "<html>PLEASE NOTE: The Demo Lab that you used to create this project <p>" +
                         "is for demonstration purposes, and cannot be ordered from. <p>" +
                         "When you create a new project, please select a lab other <p>" +
                         "than the demo lab, so you can place orders.<p>";

            SwingUtils.showMessageLater(imageMain, 
                                        msg, 
                                        "Cannot Order with Demo Lab",
                                        JOptionPane.WARNING_MESSAGE);

            return;
            }

        // The album check only acts for lab ID "6". If it throws, the trace is printed and setup
        // carries on as if the check had passed; a false result aborts without showing the dialog.
        try
            {
            if (!checkHHAlbumInfo())
                return;
            }
        catch (Exception e)
            {
            e.printStackTrace();
            }

        // Seeds the map from saved preferences before any panel reads it, since
        // buildCustomerDataPanel pre-fills its fields from the map.
        setupMapUserSelections();
        addWindowListener(this);

        // Outer grid: title in cell 1,1 (30 px high), the current step panel in 1,3 filling the
        // rest, and the navigation bar across all three columns of row 5.
        double margin = 10.0;
        double[][] size =
            {
              {margin, TableLayout.FILL, margin},
              {margin, 30, 10, TableLayout.FILL, 10, TableLayout.PREFERRED}
            };

        mainBorderPanel = new JPanel(new TableLayout(size));
        mainBorderPanel.add(titleLabel, "1,1");

        double innerMargin = 5;
        double[][] innerSize =
            {
              {innerMargin, TableLayout.FILL, innerMargin},
              {innerMargin, TableLayout.FILL, innerMargin}
            };

        JPanel borderPanel = new JPanel(new TableLayout(innerSize));

        borderPanel.add(navigationPanel, "1,1,r,c");
        borderPanel.setBorder(new EtchedBorder());

        mainBorderPanel.add(borderPanel, "0,5,2,5");

        setContentPane(mainBorderPanel);

        // Stops when nothing is ordered or the lab's per-order maximum is exceeded. close() is
        // used rather than a bare return, so the preference restore in close runs and the dialog
        // is disposed.
        boolean bNoError = checkNumOrderedImages();

        if (bNoError == false)
            {
            close();

            return;
            }

        TemplateDesigner.getSaveManager().waitForSaveFinish(imageMain);

        // The OrderData subtype fixes the later casts: createOrder and orderFileReadyForUpload
        // treat it as MillersOrderData when bIsMillers is set.
        if (imageMain.bIsMillers)
            {
            this.oData = new MillersOrderData();
            }
        else
            {
            this.oData = new OrderData();
            }

        // The drop-ship window edits oData and reports back through dropShipChanged, which redraws
        // the summary list, so oData has to exist before this.
        this.dropShip = new DropShip(jDialog, true, oData);
        this.dropShip.addDropShipChangeListener(this);

        // Must run before buildOrderOptionsPanel, which places internalOrderServices in the panel.
        setupServicesDisplay();

        stepList.add
            (new Step(STEP_ID_PHOTOG_INFO,
                            buildCustomerDataPanel(),
                            STEP_TITLE_PHOTOG_INFO));

        // The payment step is added only when the lab collects card info, giving either three
        // steps or two; header numbering follows positions in stepList, not the step IDs.
        if (imageMain.getLab().canCollectCCInfo())
            {
            stepList.add
                (new Step(STEP_ID_PAYMENT_TYPE,
                          new PaymentOptionsPanel(this.mapUserSelections, imageMain.getLab()),
                          STEP_TITLE_PAYMENT_TYPE));
            }

        stepList.add
            (new Step(STEP_ID_SUBMIT_ORDER,
                            buildOrderOptionsPanel(),
                            STEP_TITLE_SUBMIT_ORDER));

        // Showing the first step also sets curStep, which next, previous and finished all read.
        setCurrentStep((Step)stepList.get(0));

        // The taller payment form gets a fixed size; otherwise the packed height is padded by 50
        // px at a fixed width of 430 px.
        if (imageMain.getLab().canCollectCCInfo())
            setSize(475,650);
        else
            {
            pack();
            setSize(430,getSize().height + 50);
            }

        setLocation(SwingUtils.getLocationRelativeTo(this, imageMain));
        }
    finally
        {
        imageMain.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
        }

    setVisible(true);
    }

    /**
     * Creates the services window for this project's order and subscribes this dialog to its
     * selections, so setOrderServices can refresh the summary. The internal-screen variant is
     * embedded in the step panel instead and gets no listener.
     */
    private void setupServicesDisplay()
    {
    if (this.imageMain1.bIsMillers)
        {
        this.servicesDisplay =
            new MillersOrderServicesDisplay(this.imageMain1.getLab(),
                                            this.jDialog,
                                            this.imageMain1.getProject().getOrder());

        this.servicesDisplay.addServicesSelectedListener(this.jDialog);
        }
    else
        {
        if (this.imageMain1.getLab().getShowOrderServicesInternalScreen())
            this.internalOrderServices =
                new OrderLevelServicesOnlyDisplay(this.imageMain1.getLab(),
                                                  this.jDialog,
                                                  this.imageMain1.getProject().getOrder());
        else
            {
            this.servicesDisplay =
                new OrderServicesDisplay(this.imageMain1.getLab(),
                                         this.jDialog,
                                         this.imageMain1.getProject().getOrder());

            this.servicesDisplay.addServicesSelectedListener(this.jDialog);
            }
        }
    }

    /**
     * Seeds the map from the saved user preferences. updateText writes edits back through the
     * matching setters, so what the user types here is what these getters return the next time the
     * map is seeded.
     */
    private void setupMapUserSelections()
    {
    mapUserSelections.put("\n", "\n");
    mapUserSelections.put(ACCOUNT_NUMBER,  SystemPreferences.getUserAccountNumber());
    mapUserSelections.put(EMAIL,  SystemPreferences.getUserEmail());
    mapUserSelections.put(CONTACT_NAME,  SystemPreferences.getUserStudioContactName());
    mapUserSelections.put(PHONE_NUMBER,  SystemPreferences.getUserPhoneNumber());
    mapUserSelections.put(STUDIO_NAME,  SystemPreferences.getUserStudioName());
    }

    /**
     * Swaps the step panel into cell 1,3 of mainBorderPanel, rewrites the header, records the step
     * as current and refreshes the navigation buttons. Example: with three steps, passing the
     * payment step gives the header "Step 2 of 3: Payment Options".
     */
    public void setCurrentStep(Step step)
    {
    // Swap in the new step panel
    if (curStep != null)
        {
        // Removing the old panel first keeps a single component in the cell; revalidate and
        // repaint are needed because the component tree changed after layout.
        mainBorderPanel.remove(curStep.getPanel());
        }

    mainBorderPanel.add(step.getPanel(), "1,3");
    mainBorderPanel.revalidate();
    mainBorderPanel.repaint();

    // Update the header
    int fontSize = 5;

    // The V3 setting uses HTML font size 4 instead of 5.
    if (SystemPreferences.isV3)
    	fontSize = 4;

    titleLabel.setText(
        new StringBuffer("<html><font size=")
            .append(String.valueOf(fontSize))
            .append(">Step ")
            .append(getStepIndex(step) + 1)
            .append(" of ")
            .append(stepList.size())
            .append(": ")
            .append(step.getDescription()).toString());

    // Update the navigation buttons
    curStep = step;

    updateNavigation();
    }

    /**
     * Returns the index of the given step in the step list, or -1 if it is not there.
     */
    private int getStepIndex(Step checkStep)
    {
    // Example: with the payment step left out, stepList holds IDs 0 and 2, so the submit step (ID
    // 2) is found at index 1.
    int result = -1;
    int counter = 0;
    Step step = null;

    for (Iterator iter = stepList.iterator(); iter.hasNext();)
        {
        step = (Step)iter.next();

        if (step.stepID == checkStep.stepID)
            {
            result = counter;

            break;
            }

        counter++;
        }

    return result;
    }

    /**
     * Lab ID "6" gets its own first-step panel, given this dialog, the map and the main window.
     * Every other lab gets this form, whose rows 1, 3, 5, 7, 9 and 11 carry studio name, account
     * number, a lab-dependent field, phone, email and notes. Each field's document is tagged with
     * a "name" property equal to its map key, which is how updateText knows where to store an
     * edit.
     */
    public JPanel buildCustomerDataPanel()
    {
    JPanel customerDataPanel = null;

    if ("6".equals(imageMain1.getLab().getLabID()))
        customerDataPanel = new CreateOrderHHStepOne(this, mapUserSelections, imageMain1);
    else
        {
        customerDataPanel = new JPanel();
        double edge = 1.0;
        double[][] size =
            {
              {edge, TableLayout.FILL, edge},
              {edge, TableLayout.FILL, TableLayout.PREFERRED, edge}
            };

        customerDataPanel.setLayout(new TableLayout(size));

        edge = 5.0;

        double rowPref = TableLayout.PREFERRED;
        // The odd rows hold the fields, separated by 15 px gaps; the notes row takes the remaining
        // height.
        double[][] size2 =
            {
              {edge, 120, TableLayout.FILL, edge},
              {15, rowPref, 15, rowPref, 15, rowPref, 15, rowPref, 15, rowPref, 15, TableLayout.FILL, 10}
            };

        JPanel jpCoInfo = new JPanel(new TableLayout(size2));
        jpCoInfo.setBorder(new TitledBorder(new EtchedBorder(), "Contact Information & Notes"));

        jpCoInfo.add(new JLabel("Studio Name* :"), "1,1");
        JTextField jtStudioName = new JTextField();

        if (mapUserSelections.containsKey(STUDIO_NAME))
            {
            bSettingVals = true;
            jtStudioName.setText((String)mapUserSelections.get(STUDIO_NAME));
            bSettingVals = false;
            }

        // The listener is attached after the pre-fill, so the initial text does not pass back
        // through updateText into the preferences.
        Document doc = jtStudioName.getDocument();
        doc.addDocumentListener(this);
        doc.putProperty("name", STUDIO_NAME);

        jpCoInfo.add(jtStudioName, "2,1");

        // The asterisk only marks the field; the actual requirement is checked in
        // isCustomerInfoValid using the same lab flag.
        if (imageMain1.getLab().getRequireAccountNumber() == true)
            jpCoInfo.add(new JLabel("Account Number* :"), "1,3");
        else
            jpCoInfo.add(new JLabel("Account Number :"), "1,3");

        JTextField jtAccountNumber = new JTextField();

        if (mapUserSelections.containsKey(ACCOUNT_NUMBER))
            {
            bSettingVals = true;
            jtAccountNumber.setText((String)mapUserSelections.get(ACCOUNT_NUMBER));
            bSettingVals = false;
            }
        else
            {
            bSettingVals = true;
            setMapUserSelections(ACCOUNT_NUMBER, " ");
            bSettingVals = false;
            }

        doc = jtAccountNumber.getDocument();
        doc.addDocumentListener(this);
        doc.putProperty("name", ACCOUNT_NUMBER);

        jpCoInfo.add(jtAccountNumber, "2,3");

        JLabel jlContactPerson = new JLabel("Studio's Contact :");
        String tip = "<html>Name of the person the lab should contact <p>if there are any questions";

        jlContactPerson.setToolTipText(tip);

        JTextField jtContactName = new JTextField();
        tip = "<html>Name of the person the lab should contact <p>if there are any questions";
        jtContactName.setToolTipText(tip);

        if (mapUserSelections.containsKey(CONTACT_NAME))
            {
            bSettingVals = true;
            jtContactName.setText((String)mapUserSelections.get(CONTACT_NAME));
            bSettingVals = false;
            }

        doc = jtContactName.getDocument();
        doc.addDocumentListener(this);
        doc.putProperty("name", CONTACT_NAME);

        JTextField jtOrderID = new JTextField();
        tip = "<html>Your order number";
        jtOrderID.setToolTipText(tip);

        if (mapUserSelections.containsKey(ORDER_ID))
            {
            bSettingVals = true;
            jtOrderID.setText((String)mapUserSelections.get(ORDER_ID));
            bSettingVals = false;
            }

        doc = jtOrderID.getDocument();
        doc.addDocumentListener(this);
        doc.putProperty("name", ORDER_ID);

        // The password is stored in the map whether or not its field ends up on the form, so
        // processFinishActions can save it back to the lab.
        JTextField passwordField = new JTextField(imageMain1.getLab().getPhotographerLabPW());
        setMapUserSelections(LAB_ACCOUNT_PASSWORD, passwordField.getText());

        doc = passwordField.getDocument();
        doc.addDocumentListener(this);
        doc.putProperty("name", LAB_ACCOUNT_PASSWORD);

        // Row 5 holds one of four things, tested in this order: the required order number when the
        // lab shows that field, an optional order number for bIsMillers, a studio order number for
        // lab IDs "16" and "117", else the password when the lab requires one, or the contact
        // name. The fields not picked are still built and listened to but never shown.
        if (imageMain1.getLab().getShowOrderIDField() == true)
            {
            jpCoInfo.add(jtOrderID, "2,5");
            jpCoInfo.add(new JLabel("Order Number* :"), "1,5");
            }
        else if (imageMain1.bIsMillers)
            {
            jpCoInfo.add(jtOrderID, "2,5");
            jpCoInfo.add(new JLabel("Order Number :"), "1,5");
            }
        else if ("16".equals(imageMain1.getLab().getLabID()) ||
                 "117".equals(imageMain1.getLab().getLabID()))
            {
            jpCoInfo.add(jtOrderID, "2,5");
            jpCoInfo.add(new JLabel("Studio Order # :"), "1,5");
            }
        else
            {
            if (imageMain1.getLab().getRequireAccountPassword())
                {
                jpCoInfo.add(new JLabel("Acct. Password* :"), "1,5");
                jpCoInfo.add(passwordField, "2,5");
                }
            else
                {
                jpCoInfo.add(jlContactPerson, "1,5");
                jpCoInfo.add(jtContactName, "2,5");
                }
            }

        jpCoInfo.add(new JLabel("Phone Number :"), "1,7");
        JTextField jtPhoneNumber = new JTextField();

        if (mapUserSelections.containsKey(PHONE_NUMBER))
            {
            bSettingVals = true;
            jtPhoneNumber.setText((String)mapUserSelections.get(PHONE_NUMBER));
            bSettingVals = false;
            }

        doc = jtPhoneNumber.getDocument();
        doc.addDocumentListener(this);
        doc.putProperty("name",PHONE_NUMBER);

        jpCoInfo.add(jtPhoneNumber, "2,7");

        // Email is marked required only for lab ID "16", matching the email check in
        // isCustomerInfoValid.
        String emailLabel = imageMain1.getLab().getLabID().equals("16") ? "Email Address* :" : "Email Address :";

        jpCoInfo.add(new JLabel(emailLabel), "1,9");
        JTextField jtEmail = new JTextField();

        if (mapUserSelections.containsKey(EMAIL))
            {
            bSettingVals = true;
            jtEmail.setText((String)mapUserSelections.get(EMAIL));
            bSettingVals = false;
            }
        else
            {
            bSettingVals = true;
            setMapUserSelections(EMAIL, "");
            bSettingVals = false;
            }

        doc = jtEmail.getDocument();
        doc.addDocumentListener(this);
        doc.putProperty("name", EMAIL);

        jpCoInfo.add(jtEmail, "2,9");

        jpCoInfo.add(new JLabel("Notes To Lab :"), "1,11,l,t");

        // For bIsMillers and bIsMillersPostLabServerChange the notes are forced to "Not
        // available." and the text area is disabled further down, so that text is what reaches the
        // order.
        if (imageMain1.bIsMillersPostLabServerChange || imageMain1.bIsMillers)
            {
            mapUserSelections.put(LAB_NOTES,  "Not available.");
            }

        JTextArea jtLabNotes = new JTextArea(4, 20);

        if (mapUserSelections.containsKey(LAB_NOTES))
            {
            bSettingVals = true;
            jtLabNotes.setText((String)mapUserSelections.get(LAB_NOTES));
            bSettingVals = false;
            }
        else
            {
            bSettingVals = true;
            setMapUserSelections(LAB_NOTES, " ");
            bSettingVals = false;
            }

        if (imageMain1.bIsMillersPostLabServerChange || imageMain1.bIsMillers)
            {
            jtLabNotes.setEnabled(false);
            }

        jtLabNotes.setLineWrap(true);
        doc = jtLabNotes.getDocument();
        doc.addDocumentListener(this);
        doc.putProperty("name", LAB_NOTES);

        jpCoInfo.add(new JScrollPane(jtLabNotes), "2,11");

        customerDataPanel.add(jpCoInfo, "1,1");
        customerDataPanel.add(new JLabel("* Denotes required fields."), "1,2");
        }

    return(customerDataPanel);
    }


    /**
     * Builds the last step: a "Lab Order Options" box with the service summary and the services
     * and drop-ship buttons, and a "Transmit Order Method" box choosing upload or file output plus
     * a file size limit in MB. Hidden buttons are removed by giving their grid columns zero width
     * rather than by skipping their cells.
     */
    private JPanel buildOrderOptionsPanel()
    {
    JPanel orderOptionsPanel = new JPanel();

    double edge = 1.0;
    double[][] size = {{edge, TableLayout.FILL, edge},
                       {edge, TableLayout.FILL, 5, 140, edge}};

    orderOptionsPanel.setLayout(new TableLayout(size));

    // Build Order Options area
    // this is where the Drop Ship and Add Order Services buttons and their status go

    double orderButPrevColWidth = TableLayout.FILL;
    double orderButColWidth = TableLayout.FILL;
    double serviceColWidth = 180.0;
    double dsColWidth = 150.0;
    double ordButRowHeight = 26.0;

    LabPrintLab lab = imageMain1.getLab();
    boolean isServicesButtonVisible = ! lab.getShowOrderServicesInternalScreen();
    boolean isDropShipButtonVisible = lab.getAllowDropShipping();

    // Example: services shown and drop ship off gives columns {10, FILL, 180, FILL, 0, 0, 10}; the
    // services button stays in column 2 and the drop-ship column collapses. With both off, row 3
    // also drops to 0 px.
    if (! isServicesButtonVisible)
        {
        orderButPrevColWidth = 0.0;
        serviceColWidth = 0.0;
        }

    if (! isDropShipButtonVisible)
        {
        orderButColWidth = 0.0;
        dsColWidth = 0.0;
        }

    if (! (isServicesButtonVisible || isDropShipButtonVisible))
        ordButRowHeight = 0.0;

    double[][] size4 = {{10.0, orderButPrevColWidth, serviceColWidth, TableLayout.FILL, dsColWidth, orderButColWidth, 10.0},
                        {2, TableLayout.FILL, 5, ordButRowHeight, 7}};

    JPanel pnl = new JPanel(new TableLayout(size4));
    pnl.setBorder(new TitledBorder(new EtchedBorder(), "Lab Order Options"));

    double[][] size5 = {{TableLayout.FILL}, {TableLayout.FILL}};
    jpServicesPanel = new JPanel(new TableLayout(size5));

    // jtOrderOptions starts with one 10 px row; insertRow adds a 15 px row at index 1 for the
    // placeholder label.
    double[][] size6 = {{10.0, TableLayout.FILL, 10.0},
                        {10.0}};

    pnlLayout = new TableLayout(size6);
    jtOrderOptions = new JPanel(pnlLayout);
    pnlLayout.insertRow(1, 15.0);
    jtOrderOptions.add(new JLabel("No services selected."), "1,1");

    // The embedded services list is used only when the lab allows print-level services and shows
    // the internal screen; otherwise the summary list kept by setupOrderSerivcesToolBar fills the
    // area.
    if (lab.getAllowPrintLevelServices() &&
            lab.getShowOrderServicesInternalScreen())
        {
        jpServicesPanel.add(this.internalOrderServices, "0,0");
        }
    else
        jpServicesPanel.add(new JScrollPane(jtOrderOptions), "0,0");

    pnl.add(jpServicesPanel, "1,1,5,1");

    if (isServicesButtonVisible == true)
        {
        String txt = imageMain1.bIsMillers ? "Add Finishing Services" : "Add Order Services";

        JButton jbtn = new JButton(txt);
        jbtn.addActionListener(this);
        // The two buttons are told apart by setName; actionPerformed switches on these names.
        jbtn.setName("finishingservices");
        pnl.add(jbtn, "2,3");
        }

    if (isDropShipButtonVisible == true)
        {
        JButton jbtn = new JButton("Drop Ship Order");
        jbtn.addActionListener(this);
        jbtn.setName("dropship");
        pnl.add(jbtn, "4,3");
        }

    orderOptionsPanel.add(pnl, "1,1");

    double col1 = 200.0;
    double col2 = 30.0;

    // Wider first columns on V3 or Mac settings.
    if (SystemPreferences.isV3 ||
    	SystemPreferences.isMac)
    	{
    	col1 = 240;
    	col2 = 40.0;
    	}

    double[][] size2 =
        {{edge, col1, 40.0, col2, TableLayout.FILL, edge},
         {edge, 40.0, 5.0, 15.0, 20.0, edge}};

    JPanel jpSubmitType = new JPanel(new TableLayout(size2));

    jpSubmitType.setBorder(new TitledBorder(new EtchedBorder(), "Transmit Order Method"));

    // The default limit is 700 MB; isSubmitInfoValid parses this text only when file output is
    // chosen.
    jStorageText.setText("700");
    jpSubmitType.add(jStorageText, "2,4");

    jStorageText.setToolTipText(
            "<html>The size of the media (storage device), you are going to put the order file on. <p>" +
            "We will create multiple order files if the size of the order will not fit on the <p>" +
            "size of the media you specify.");

    jpSubmitType.add(new JLabel("MB"), "3,4");
    jpSubmitType.add(new JLabel("       Make order files no bigger than: "), "1,4");

    ButtonGroup bGroup = new ButtonGroup();

    JRadioButton jRadio = new JRadioButton("Upload through the Internet.");

    // The two radio listeners keep bUploadOrder and the size field's enabled state in step; the
    // ButtonGroup lets only one of them be selected.
    jRadio.addActionListener
        (new ActionListener()
         {
         public void actionPerformed(ActionEvent ae)
            {
            bUploadOrder = jRadio.isSelected();
            jStorageText.setEnabled(!jRadio.isSelected());
            }
        });

    jpSubmitType.add(jRadio, "1,1,4,1");
    bGroup.add(jRadio);

    JRadioButton jRadio2 = new JRadioButton("Output compressed order file(s) (to put on CD).");

    jRadio2.addActionListener
        (new ActionListener()
         {
         public void actionPerformed(ActionEvent ae)
            {
            bUploadOrder = !jRadio2.isSelected();
            jStorageText.setEnabled(jRadio2.isSelected());
            }
        });

    jRadio2.setToolTipText(
            "<html>This option will output a compressed order file that <p>" +
            "you can put on a CD (or other storage device) to bring to your lab");

    jpSubmitType.add(jRadio2, "1,3,4,3");
    bGroup.add(jRadio2);

    // setSelected does not fire ActionListeners, so the matching upload-mode state is set by hand.
    jRadio.setSelected(true);
    jStorageText.setEnabled(false);
    bUploadOrder = true;

    orderOptionsPanel.add(jpSubmitType, "1,3");

    return(orderOptionsPanel);
    }

    /**
     * Example: with a lab maximum of 500, zero prints gives the "order an image first" warning,
     * 501 gives the long too-many warning, and 1 to 500 pass.
     */
    private boolean checkNumOrderedImages()
    {
    int ordered = imageMain1.getProject().getOrder().getTotalNumOrderedPrints();

    int max = imageMain1.getLab().getMaxImagesPerOrder();

    if (ordered == 0)
        {
        SwingUtils.showMessageLater(imageMain1,
                                    "Please order an image first.",
                                    "Order image first",
                                    JOptionPane.WARNING_MESSAGE);

        return(false);
        }

    if (ordered > max)
        {
        showTooManyOrderedPrintsWarning();

        return(false);
        }

    return(true);
    }

    /**
     * Shown over the main window, since the caller closes this dialog right after.
     */
    private void showTooManyOrderedPrintsWarning()
    {
    int ct = imageMain1.getProject().getOrder().getTotalNumOrderedPrints();

    long max = imageMain1.getLab().getMaxImagesPerOrder();

    String strMessage = 
        new StringBuffer("<html>Warning: The number of prints you have ordered, ").append(String.valueOf(ct)).append(", is greater <p>")
            .append("than the maximum number of prints your lab can take per order, <p>")
            .append("which is ").append(String.valueOf(max)).append(". We recommend that you break this order down into <p>")
            .append("multiple orders that the lab can record separately on their end. <p>")
            .append("To do this we recommend :<ol><li>")
            .append("Look in the table on the top of the Invoicing screen to see <p>")
            .append("if there are image that you have a ordered large quantity of.</li><li>") 
            .append("Write down image names, sizes, and quantities of those images <p>")
            .append("and then locate those images in the Edit / Order screen and <p>")
            .append("set the quantity to 0 (or some number that will help you get your <p>")
            .append("order to under ").append(String.valueOf(max)).append(" prints). <b>PLEASE NOTE: We highly recommend </b><p>")
            .append("<b>that you do not use Album Crop Masks for removing quantities </b><p>")
            .append("<b>as it will result in the image getting removed from your album </b><p>")
            .append("<b>design.</b></li><li>")
            .append("Continue to do this until you have gotten your print order quantity <p>")
            .append("to under ").append(String.valueOf(max)).append(".</li><li>")
            .append("Create a separate order by pressing the \"Add Order\" button <p>")
            .append("at the top of the Invoicing screen.</li><li>")
            .append("Re-add the order that you removed from the first order to the <p>")
            .append("second order. </li><li>")
            .append("Create Lab Order for each order.</li></ol>Sorry for any inconvenience.").toString();

    SwingUtils.showMessageLater(ImageMain.mainImageMain,
                                strMessage,
                                "Order too big",
                                JOptionPane.WARNING_MESSAGE);
    }

    /**
     * Rebuilds the summary lines from servicesDisplay: one 15 px row per selected service from row
     * 1, a placeholder when none are selected, and, when oData has drop shipping on, a 5 px spacer
     * and a drop-ship line. Example: two services plus drop ship fill rows 1 and 2, the spacer row
     * 3 and the label row 4. When servicesDisplay is null only the revalidate at the end runs.
     */
    private void setupOrderSerivcesToolBar()
    {
    int row = 1;

    if (servicesDisplay != null)
        {
        ArrayList list = servicesDisplay.getSelectedServices();
        jtOrderOptions.removeAll();

        for (Iterator itr = list.iterator(); itr.hasNext();)
            {
            pnlLayout.insertRow(row, 15.0);
            jtOrderOptions.add(new JLabel(itr.next().toString()),
                               new StringBuffer("1,").append(String.valueOf(row)).toString());
            row++;
            }

        // Right after removeAll the count is zero only when the services list was empty.
        if (jtOrderOptions.getComponentCount() == 0)
            {
            pnlLayout.insertRow(row, 15.0);
            jtOrderOptions.add(new JLabel("No finishing services selected."), 
                               new StringBuffer("1,").append(String.valueOf(row)).toString());
            row++;
            }

        if (oData.getDoDropShipping() == true)
            {
            pnlLayout.insertRow(row, 5.0);
            jtOrderOptions.add(Box.createRigidArea(new Dimension(2, 5)),
                                new StringBuffer("1,").append(String.valueOf(row)).toString());

            row++;

            pnlLayout.insertRow(row, 15.0);
            jtOrderOptions.add(new JLabel("Drop ship this order."),
                                new StringBuffer("1,").append(String.valueOf(row)).toString());

            row++;
           }
        }

    // Components were swapped on a panel that is already laid out, so it has to be validated and
    // repainted.
    jpServicesPanel.invalidate();
    jpServicesPanel.validate();
    jpServicesPanel.repaint();
    }

    private void showServicesDisplay()
    {
    try
        {
        buildServicesThread.join();
        }
    catch (Exception e)
        {
        System.err.println(new StringBuffer("COULDN'T JOIN THE THREAD IN CREATE ORDER FOR SHOWING THE SERVICES ").append(e).toString());
        }

    servicesDisplay.setVisible(true);
    }

    /**
     * Callback from the services window; the list argument is not used because
     * setupOrderSerivcesToolBar reads the current selection from servicesDisplay itself.
     */
    public void setOrderServices(ArrayList servicesList)
    {
    setupOrderSerivcesToolBar();
    }

    /**
     * Drop-ship changes only alter oData's flag, which the summary reads when it is rebuilt.
     */
    public void dropShipChanged()
    {
    setupOrderSerivcesToolBar();
    }

    public void cancelCreateOrder()
    {
    close();
    }

    /**
     * Single exit path for the dialog: restores the output preference if showSendToPhotoOne turned
     * it off, flips the low-res preference back if showHHLowResOrder changed it, saves, then
     * disposes.
     */
    public void close()
    {
    resetPhotoOnePrefs();

    // The flag means the low-res preference was flipped once for this order; flipping it again
    // restores it, and clearing the flag keeps a second close from flipping it back.
    if (setPreferenceSendHybridOrder == true)
        {
        SystemPreferences.setWorkingWithLowRes(!SystemPreferences.getWorkingWithLowRes());
        SystemPreferences.saveSystemPreferences();
        setPreferenceSendHybridOrder = false;
        }

    dispose();
    }

    /**
     * setPreferenceSendToPhotoOne is true only after the "Don't Send" button switched output off,
     * so this switches it back on and saves.
     */
    private void resetPhotoOnePrefs()
    {
    if (setPreferenceSendToPhotoOne)
        {
        SystemPreferences.setOutputToPhotoOne(true);
        SystemPreferences.saveSystemPreferences();
        }
    }

    /**
     * Single writer for the map, used by updateText and the form builder; it replaces any earlier
     * value for the key.
     */
    private void setMapUserSelections(String strID, String strVal)
    {
    mapUserSelections.remove(strID);
    mapUserSelections.put(strID, strVal);
    }

    /**
     * Media size in MB for file output, shared by the form, the radio listeners, isSubmitInfoValid
     * and createOrder.
     */
    private JTextField jStorageText = new JTextField();

    /**
     * True only while output has been switched off by the "Don't Send" button; read by
     * resetPhotoOnePrefs.
     */
    private boolean setPreferenceSendToPhotoOne = false;

    /**
     * Asks for the customer ID to send with the order, pre-filled from the project's customer
     * phone number, and returns true only when the user closes the window and confirms cancelling.
     * The dialog is modal, so the result is read after a button or the close confirmation disposes
     * it.
     */
    private boolean showSendToPhotoOne()
    {
    final MutableBoolean cancelOrder = new MutableBoolean(false);

    final JDialog jd = new JDialog(jDialog, "Output To Photo One", true);

    Container content = jd.getContentPane();

    double[][] size =
        {
          {10.0, TableLayout.PREFERRED, 35.0, TableLayout.PREFERRED, 10.0},
          {10.0, TableLayout.PREFERRED, 10.0, 22.0, 25.0, 28.0, 10.0}
        };

    content.setLayout(new TableLayout(size));

    String infoText = "<html>Output order information to Photo One using the id:";

    content.add(new JLabel(infoText), "1,1,3,1");

    final JTextField jt =
        new JTextField(imageMain1.getProject().getProjectPreferences().getCustomerPhoneNumber());
    content.add(jt, "1,3,3,3");

    JButton jbtn = new JButton("Don't Send to Photo One");
    content.add(jbtn, "1,5");

    jbtn.addActionListener
        (new ActionListener()
         {
         public void actionPerformed(ActionEvent ae)
             {
             // Turns output off for this order only; the flag lets close or a cancelled build turn
             // it back on.
             setPreferenceSendToPhotoOne = true;

             SystemPreferences.setOutputToPhotoOne(false);

             jd.dispose();
             }
         });

    jbtn = new JButton("Continue");

    jbtn.addActionListener
        (new ActionListener()
         {
         public void actionPerformed(ActionEvent ae)
            {
            String customerID = jt.getText().trim();

            // A blank ID keeps the window open with a warning; otherwise the trimmed ID is stored
            // in the project preferences.
            if (customerID.length() > 0)
                {
                setPreferenceSendToPhotoOne = false;

                imageMain1.getProject().getProjectPreferences().setCustomerPhoneNumber(customerID);

                jd.dispose();
                }
            else
                {
                JOptionPane.showMessageDialog(jd, "Please enter a customer ID.", "Invalid Customer ID", JOptionPane.WARNING_MESSAGE);
                }
            }
        });

    content.add(jbtn, "3,5");
    // Closing the window is intercepted and turned into an order cancellation after a yes/no
    // confirm; answering no leaves the window open.
    jd.setDefaultCloseOperation(jd.DO_NOTHING_ON_CLOSE);

    jd.addWindowListener(new WindowAdapter()
        {
        public void windowClosing(WindowEvent e)
            {
            int selection =
                JOptionPane.showConfirmDialog(jd, "Are you sure you want to cancel the order?", "Cancel Order?", JOptionPane.YES_NO_OPTION);

            if (selection == JOptionPane.YES_OPTION)
                {
                cancelOrder.setValue(true);
                jd.dispose();
                }
            }
        });

    jd.setSize(330,155);
    jd.setLocation(SwingUtils.getLocationRelativeTo(jd, this));
    jd.setVisible(true);

    return(cancelOrder.getValue());
    }

    private boolean setPreferenceSendHybridOrder = false;

    /**
     * For lab ID "6" only, looks for the first ordered image whose high-res size disagrees with
     * the low-res preference and offers to flip the preference for this order, recording the flip
     * in setPreferenceSendHybridOrder so close can undo it. At most one question is asked per
     * call.
     */
    private void showHHLowResOrder()
    {
    // Undoes a flip left from an earlier attempt, so each call starts from the user's own setting.
    if (setPreferenceSendHybridOrder == true)
        {
        SystemPreferences.setWorkingWithLowRes(!SystemPreferences.getWorkingWithLowRes());
        setPreferenceSendHybridOrder = false;
        }

    if (imageMain1.getLab() == null ||
        "6".equals(imageMain1.getLab().getLabID()) == false)
        return;

    Order iOrder = imageMain1.getProject().getOrder();

    if (SystemPreferences.getWorkingWithLowRes())
        {
        for (Iterator itr = iOrder.getOrderedImagesList().iterator(); itr.hasNext();)
            {
            ImageData iData = (ImageData)itr.next();

            if (iData != null)
                {
                Dimension dim = iData.getHighResSize();

                // In low-res mode, images up to 1100 px on both sides are skipped: 1200x800
                // triggers the question, 1000x1000 does not.
                if ((dim.width <= 1100) && (dim.height <= 1100))
                    {
                    continue;
                    }

                String msg = "<html>It appears that you have high-resolution images in your order. <p>" +
                             "<p>You have the System Preference selected that H&H has your <p>" +
                             "high-resolution images at their lab. Do you wish to submit this order <p>" +
                             "as a Digital Order?";

                String[] options = { "Submit As Digital Order", "Continue" };

                int choice =
                    JOptionPane.showOptionDialog(jDialog, msg,
                                                 "Is this a digital order?",
                                                 JOptionPane.YES_NO_OPTION,
                                                 JOptionPane.WARNING_MESSAGE,
                                                 null, options, options[0]);

                // Option 0 is "Submit As Digital Order"; "Continue" or closing the dialog leaves
                // the preference alone but still ends the scan.
                if (choice == 0)
                    {
                    SystemPreferences.setWorkingWithLowRes(false);
                    setPreferenceSendHybridOrder = true;
                    }

                return;
                }
            }
        }
    else
        {
        for (Iterator itr = iOrder.getOrderedImagesList().iterator(); itr.hasNext();)
            {
            ImageData iData = (ImageData)itr.next();

            if (iData != null)
                {
                Dimension dim = iData.getHighResSize();

                // Otherwise only an image with a width or height of exactly 1000 px triggers the
                // question: 1000x750 asks, 1200x800 is skipped.
                if ((dim.width != 1000) && (dim.height != 1000))
                    continue;

                String msg = "<html>Does H&H have your high-resolution files <p>at the lab?";
                String[] options = { "Yes", "No" };
                int choice =
                    JOptionPane.showOptionDialog(jDialog, msg,
                                                 "Is this a digital order?",
                                                 JOptionPane.YES_NO_OPTION,
                                                 JOptionPane.WARNING_MESSAGE,
                                                 null, options, options[1]);

                // Option 0 is "Yes"; the default button is "No", and any other answer ends the
                // scan without a change.
                if (choice == 0)
                    {
                    SystemPreferences.setWorkingWithLowRes(true);
                    setPreferenceSendHybridOrder = true;
                    }

                return;
                }
            }
        }

    // Reached only when no image prompted, so no flip is pending.
    setPreferenceSendHybridOrder = false;
    }

    /**
     * Returns false, after a warning, when the designer window is visible and its canvas shows an
     * image that is in this order; a hidden designer or a missing canvas lets the order go ahead.
     */
    private boolean checkTemplateDesignerForOpenComposite()
    {
    // Is the Template Designer open?
    if ((imageMain1.getTemplateDesigner() != null) &&
        (imageMain1.getTemplateDesigner().isVisible()))
        {
        // Does the order have this image?
        DigitalCanvas dc =
            (imageMain1.getTemplateDesigner().getTemplateDesigner()).getDigitalCanvas();

        if (dc == null)
            return(true);

        if (imageMain1.getProject().getOrder().getOrderedImagesList().contains(
                imageMain1.getProject().getImageData(dc.getImageDataID())))
            {
            String msg = "<html>Please close the Composite Designer <p>creating your order.";

            SwingUtils.showMessageLater(jDialog, 
                                        msg,
                                        "Close Composite Designer",
                                        JOptionPane.WARNING_MESSAGE);

            return(false);
            }
        }

    return(true);
    }

    /**
     * Final action of the wizard: copies the size limit, upload choice and selected services into
     * oData along with the whole selections map, offers the customer-ID and low-res prompts, then
     * builds the order file on a new thread. The build thread closes the dialog unless the build
     * was cancelled; in upload mode the callback orderFileReadyForUpload takes over.
     */
    public void createOrder()
    {
    if (checkTemplateDesignerForOpenComposite() == false)
        return;

    // Saves the preferences that updateText has been changing as the user typed.
    SystemPreferences.saveSystemPreferences();

    // These two values are not typed into tagged documents, so they are copied into the map here,
    // before the map is attached to oData.
    mapUserSelections.put(ORDER_FILE_SIZE, jStorageText.getText());
    mapUserSelections.put(UPLOAD_ORDER, String.valueOf(bUploadOrder));

    oData.setOrderSelectionsMap((HashMap) mapUserSelections);

    if (this.internalOrderServices != null)
        {
        oData.setSelectedServices(this.internalOrderServices.getSelectedServices());
        }
    else
        {
	    // Wait up to five seconds for 'servicesDisplay' to become available
        for (int ct = 0; (this.servicesDisplay == null) && (ct < 5); ct++)
        	{
	        try
	            {
	            Thread.sleep(1000);
	            }
	        catch (Exception e)
	            {
	            e.printStackTrace();
	            }
        	}

        // The loop above polls once a second, at most five times, before the selection is read.
        oData.setSelectedServices(servicesDisplay.getSelectedServices());
        }

    boolean cancelOrder = false;

    // If the user cancels from that window nothing else happens and the wizard stays open.
    if (SystemPreferences.getOutputToPhotoOne())
        {
        cancelOrder = showSendToPhotoOne();
        }

    if (!cancelOrder)
        {
        showHHLowResOrder();

        BuildOrderFile buildOrder = null;

        if (this.imageMain1.bIsMillers)
            {
            // For file output with bIsMillers, the typed order ID becomes the order's ID; the
            // services window is cast to its subtype to pass along the extra non-matrix services.
            if (bUploadOrder == false)
                    ((MillersOrderData)oData).setOrderID((String)mapUserSelections.get(CreateOrder.ORDER_ID));

            ArrayList nonMatrixServices =
                ((MillersOrderServicesDisplay) servicesDisplay).getNonMatrixServices();

            ((MillersOrderData)oData).setNonMatrixServices(nonMatrixServices);

            buildOrder = new BuildMillersOrderFile(this.imageMain1,
                                                   bUploadOrder,
                                                   (MillersOrderData)oData,
                                                   jDialog);
            }
        else
            buildOrder = new BuildOrderFile(imageMain1,
                                            bUploadOrder,
                                            oData,
                                            jDialog,
                                            imageMain1.getProject().getOrder());

        final BuildOrderFile orderFile = buildOrder;

        // Registers this dialog's orderFileReadyForUpload and other listener methods as the
        // build's callbacks.
        orderFile.addUploadListener(this);

        // The build is started and joined on a separate thread so the event thread is not held; a
        // join failure queues an error message with the exception text. Afterwards the dialog
        // closes unless the build reports cancellation, in which case only the output preference
        // is restored and the wizard stays open.
        Thread t = new Thread(
            new Runnable()
            {
            public void run()
                {
                orderFile.start();

                try
                    {
                    orderFile.join();
                    }
                catch (Exception ioe)
                    {
                    String msg = new StringBuffer("<html>There was an error creating your order. Please restart the <p>")
                                    .append("application and try again. If this problem persists, please <p>")
                                    .append("contact Northwind Imaging (see www.northwind-imaging.example for contact info) <p>")
                                    .append("and we will assist you in finding and fixing the problem. <p>")
                                    .append("Please reference the error : <p><p>")
                                    .append(ioe.toString()).toString();
                    SwingUtils.showMessageLater(jDialog, 
                                        msg,
                                        "Could Not Create Order!",
                                        JOptionPane.ERROR_MESSAGE);
                    }

                if (orderFile.getOrderCanceled() == false)
                    close();
                else
                    {
                    resetPhotoOnePrefs();
                    }
                }
            });

        t.start();
        }
    }

    /**
     * Build callback for upload mode: hides the wizard, starts the upload job that matches the
     * OrderData subtype, then closes.
     */
    public void orderFileReadyForUpload(File orderFile, OrderData oData)
    {
    jDialog.setVisible(false);

    if (oData instanceof MillersOrderData)
        {
        UploadOrder uo =
            new UploadMillersOrder(this.imageMain1.getLab(),
                                  this.imageMain1,
                                  orderFile,
                                  (MillersOrderData)oData,
                                  this.imageMain1.getProject().getOrder());
        uo.start();
        }
    else
        {
        UploadOrder uo = new UploadOrder(imageMain1.getLab(), imageMain1, orderFile);
        uo.start();
        }

    close();
    }

    /**
     * Empty body, so a failed build gets no handling from this dialog.
     */
    public void orderFileGenerationFailed(int statusCode, OrderData oData)
    {
    }

    /**
     * Option 1 is "Continue": it waits for the registration window to close and, if registration
     * completed, retries createOrder. "Cancel" or closing leaves the wizard on its last step.
     */
    private void showPleaseRegister()
    {
    String strMessage = new StringBuffer("<html>").append(ImageMain.PROGRAM_NAME).append(" is not registered on this computer.<p>")
            .append("Please press the Continue button to register.").toString();

    String[] strChoices = new String[] { "Cancel", "Continue"};

    int n = JOptionPane.showOptionDialog(this,
                                         strMessage,
                                         "Register first.",
                                         JOptionPane.OK_CANCEL_OPTION,
                                         JOptionPane.WARNING_MESSAGE,
                                         null,
                                         strChoices,
                                         strChoices[1]);

    if (n == 1)
        {
        RegistrationManager rp = new RegistrationManager(jDialog);

    	rp.getCloseSynchronizer().waitForClose();

	    if (!rp.isRegistrationCompleted())
			return;

        createOrder();
		}
    }

    private void showDropShip()
    {
    dropShip.setVisible(true);
    }

    public void insertUpdate(DocumentEvent e)
    {
    updateText(e);
    }

    public void removeUpdate(DocumentEvent e)
    {
    updateText(e);
    }

    public void changedUpdate(DocumentEvent e)
    {
    updateText(e);
    }

    /**
     * Every edit in a tagged field lands here: the whole document text is read and stored under
     * the document's "name" key, and for studio name, account number, contact, phone and email it
     * is also written to the saved user preferences. A document without a name throws, so any
     * document given this listener must be tagged first; names not listed are ignored.
     */
    private void updateText(DocumentEvent e)
    {
    String name = (String)e.getDocument().getProperty("name");

    if (name == null)
        throw new NullPointerException("THE NAME OF A TEXT FIELD WAS NOT DEFINE FOR A DOCUMENT LISTENER");

    String text = null;

    try
        {
        // The full text is re-read on each change, so the map always holds the field's current
        // value.
        text = e.getDocument().getText(0, e.getDocument().getLength());
        }
    catch (BadLocationException ble)
        {
        SwingUtils.showMessageLater(jDialog, 
            new StringBuffer("<html>There was a problem saving your preferences. <p>Please notify Northwind Imaging of the folloing error : <p><p>")
                .append(ble).toString(), 
            "Error",
            JOptionPane.ERROR_MESSAGE);

        return;
        }

    if (name.equals(STUDIO_NAME))
        {
        SystemPreferences.setUserStudioName(text);
        setMapUserSelections(STUDIO_NAME, text);
        }
    else if (name.equals(ACCOUNT_NUMBER))
        {
        SystemPreferences.setUserAccountNumber(text);
        setMapUserSelections(ACCOUNT_NUMBER, text);
        }
    else if (name.equals(CONTACT_NAME))
        {
        SystemPreferences.setUserStudioContactName(text);
        setMapUserSelections(CONTACT_NAME, text);
        }
    else if (name.equals(PHONE_NUMBER))
        {
        SystemPreferences.setUserPhoneNumber(text);
        setMapUserSelections(PHONE_NUMBER, text);
        }
    else if (name.equals(EMAIL))
        {
        SystemPreferences.setUserEmail(text);
        setMapUserSelections(EMAIL, text);
        }
    else if (name.equals(LAB_NOTES))
        {
        setMapUserSelections(LAB_NOTES, text);
        }
    else if (name.equals(ORDER_ID))
        {
        setMapUserSelections(ORDER_ID, text);
        }
    else if (name.equals(LAB_ACCOUNT_PASSWORD))
        {
        setMapUserSelections(LAB_ACCOUNT_PASSWORD, text);
        }
    else if (name.equals(COLOR_CORRECT_INSTRUCTIONS))
        {
        setMapUserSelections(COLOR_CORRECT_INSTRUCTIONS, text);
        }
    else if (name.equals(REMAKE_REASON))
        {
        setMapUserSelections(REMAKE_REASON, text);
        }
    else if (name.equals(REMAKE_ORIGINAL_ORDER_NUMBER))
        {
        setMapUserSelections(REMAKE_ORIGINAL_ORDER_NUMBER, text);
        }
    }

    /**
     * Only the two named option buttons reach this listener; the radio buttons have their own.
     */
    public void actionPerformed(ActionEvent e)
    {
    String componentName = ((Component)e.getSource()).getName();

    if (componentName.equals("dropship"))
        showDropShip();
    else if (componentName.equals("finishingservices"))
        showServicesDisplay();
    }

    /**
     * Closing by the title bar goes through the same cancel path as the Cancel button.
     */
    public void windowClosing(WindowEvent we)
    {
    cancelCreateOrder();
    }

    public void windowOpened(WindowEvent we){}
    public void windowIconified(WindowEvent we){}
    public void windowDeiconified(WindowEvent we){}
    public void windowDeactivated(WindowEvent we){}
    public void windowClosed(WindowEvent we){}
    public void windowActivated(WindowEvent we){}

    /**
     * Applies album rules for lab ID "6": among saved albums whose company ID matches the string
     * tested below, it warns when a second album belongs to this order, reminds about a cameo
     * print when a cover ID contains "C", and warns when prints outside album crop sets are
     * ordered. Returns false when the user picks Cancel Order.
     */
    private boolean checkHHAlbumInfo() throws Exception
    {
    if ("6".equals(imageMain1.getLab().getLabID()) == false)
        return(true);

    boolean hasHHAlbum = false;

    Object[] objHist = AlbumFiling.getAlbumList(imageMain1.getProject());

    // Element 1 of the album list is read as a map from album name to a file path without
    // extension; ".album" is appended to find the prefs file.
    Map files = (Map)objHist[1];

    for (Iterator iter = files.keySet().iterator(); iter.hasNext();)
    {
        String name = (String)iter.next();

        File prefFile = null;

        if (name != null)
            prefFile = new File(new StringBuffer().append(files.get(name)).append(".album").toString());

        Map prefs = null;

        if (prefFile != null)
            prefs = AlbumFiling.loadAlbumPrefs(prefFile);

        if ((prefs == null) || (prefs.size() < 0))
            continue;

        String co = (String)prefs.get("AlbumCompanyID");

        if ((co == null) || (co.toUpperCase().indexOf("HHCOLORLAB") == -1))
            {
            continue;
            }

        // A second album with this order number is caught here because hasHHAlbum is set only
        // further down, after the first one passes. The only button is Cancel Order at index 0;
        // closing the dialog returns -1 and the scan goes on.
        if ((hasHHAlbum == true) &&
            ((((Integer)prefs.get("OrderNumber")).intValue() == imageMain1.getProject().getOrder().getOrderNumber())))
            {
            String msg = "<html><b>SINGLE ALBUM ORERS ONLY</b><p><p>It appears that you are ordering two H&H Albums<p>" +
                         "in this order. H&H only allows one album per <p>" +
                         "order at this time. Please press the Cancel Order<p>" +
                         "button and delete on of the albums from the menu: <p>" +
                         "Album Menu -> Filing -> Manage Album.<p><p>";

            String[] options = { "Cancel Order" };

            int n =
                JOptionPane.showOptionDialog
                    (this, msg, "Only one album per order",
                     JOptionPane.YES_NO_OPTION,
                     JOptionPane.WARNING_MESSAGE,
                     null, options, options[0]);

            if (n == 0)
            	return(false);
            }

        if (((Integer)prefs.get("OrderNumber")).intValue() == imageMain1.getProject().getOrder().getOrderNumber())
            {
            hasHHAlbum = true;

            String cover = (String)prefs.get("CoverBorderID");

            // Any cover ID containing "C", in either case, counts as cameo.
            if ((cover != null) && (cover.toUpperCase().indexOf("C") != -1))
                {
                String msg = "<html><b>CAMEO PRODUCT NOTICE</b><p><p>It appears that you are ordering an H&H Album<p>" +
                             "and you have an album with a cameo cover. Did<p>" +
                             "you remember to order your cameo image product? <p>" +
                             "If you did not order a cameo print please press<p>" +
                             "Cancel Order and then order your cameo product<p>" +
                             "from the Edit / Order screen.<p><p>" +
                             "Press Continue Order if you are ready to continue<p>" +
                             "with the order.";

                String[] options = { "Cancel Order", "Continue With Order" };

                int n =
                    JOptionPane.showOptionDialog(this,
                                                 msg,
                                                 "Did you order your cameo image?",
                                                 JOptionPane.YES_NO_OPTION,
                                                 JOptionPane.INFORMATION_MESSAGE,
                                                 null,
                                                 options,
                                                 options[1]);

                // Index 0 is Cancel Order; Continue or closing the dialog moves on to the next
                // album.
                if (n == 0)
                    return(false);
                }
            }
        }

    // The print check below only applies when an album for this order was found.
    if (hasHHAlbum == false)
        return(true);

    Iterator imgItr = imageMain1.getProject().getAllImageNames().iterator();

    while (imgItr.hasNext())
        {
        String strName = (String) imgItr.next();
        ImageData iData = imageMain1.getProject().getImageData(strName);

        boolean hasPrintOrders =
            imageMain1.getProject().getOrder().hasOrders(iData);

        if (hasPrintOrders == false)
            continue;

        ArrayList cropList = iData.getCropSets();

        if (cropList == null)
            continue;

        for (Iterator itr = cropList.iterator(); itr.hasNext();)
            {
            CropSet cSet = (CropSet)itr.next();

            if (imageMain1.getProject().getOrder().cropSetHasOrders(iData, cSet) == false)
                continue;

            // Album crop sets are not checked.
            if (cSet.getParent() == CropSet.PARENT_ALBUM)
                continue;

            ArrayList orders =
                imageMain1.getProject().getOrder().getCropsOrders(iData, cSet);

            // A crop set is flagged when any of its orders has a size ID without "CAMEO"; crop
            // sets ordered only in cameo sizes pass.
            boolean showMsg = false;

            for (Iterator nonCamItr = orders.iterator();
                 nonCamItr.hasNext() && (showMsg == false);)
                {
                ImageOrder.Qty q = (ImageOrder.Qty)nonCamItr.next();

                if (q.iSize.getID().toUpperCase().indexOf("CAMEO") == -1)
                    {
                    showMsg = true;
                    }
                }

            if (showMsg == false)
                continue;

            String msg = "<html><b>NO INDIVIDUAL PRINTS</b><p><p>It appears that you are ordering an H&H Album<p>" +
                         "and you have ordered prints that were not used in<p>" +
                         "your album. At this time H&H does not allow ordering<p>" +
                         "an album and individual prints in the same order.<p>" +
                         "If you want to remove prints from this order please<p>" +
                         "press Cancel Order.<p><p>" +
                         "Press Continue Order if you want to continue with<p>" +
                         "the order.";

            String[] options = { "Cancel Order", "Continue With Order" };

            int n =
                JOptionPane.showOptionDialog
                    (this, msg,
                     "No prints orders outside album",
                     JOptionPane.YES_NO_OPTION,
                     JOptionPane.WARNING_MESSAGE,
                     null, options, options[1]);

            // The first flagged crop set decides the result: Continue returns true at once, while
            // Cancel or closing returns false, so later crop sets are not checked.
            if (n == 1)
                return(true);

            return(false);
            }
        }

    return(true);
    }

    /**
     * These progress methods have empty bodies, so calls to them change nothing in the dialog.
     */
    public void setMaximum(int max)
    {
    }

    public void setString(String text)
    {
    }

    public void setStringPainted(boolean painted)
    {
    }

    public void setValue(int count)
    {
    }

    /**
     * Updates the navigation controls for the currently selected step.
     */
    private void updateNavigation()
    {
    navigationPanel.update(getStepIndex(curStep), stepList.size());
    }

    /**
     * Cancels the workflow.
     */
    public void cancel()
    {
	    cancelCreateOrder();
    }

    /**
     * Navigates to the previous step in the workflow.
     */
    public void previous()
    {
    // Rendering the new step will be done in the 'setCurrentStep' method.
    int stepIndex = getStepIndex(curStep);
    Step lastStep = (Step)stepList.get(stepIndex - 1);

    setCurrentStep(lastStep);

    updateNavigation();
    }

    /**
     * Navigates to the next step in the workflow.
     */
    public void next()
    {
    // A failed check leaves the user on the current step; the validator has already queued its
    // message.
    if (isInputValid(curStep.stepID) == false)
        {
        return;
        }

    // Perform any processing associate with clicking the next button
    processFinishActions(curStep.stepID, false);

    // Rendering the new step will be done in the 'setCurrentStep' method.
    int stepIndex = getStepIndex(curStep);
    Step nextStep = (Step)stepList.get(stepIndex + 1);

    setCurrentStep(nextStep);

    updateNavigation();
    }

    /**
     * Completes the workflow.
     */
    public void finished()
    {
    if (isInputValid(curStep.stepID) == false)
        {
        return;
        }

    // The current step gets its non-final actions first, then every step in stepList order gets
    // its final actions. The order matters: the payment step clears card fields before the submit
    // step, which is last, hands the map to createOrder.
    processFinishActions(curStep.stepID, false);

    // Perform any last minute work by each step when the workflow is completed
    for (Iterator iter = stepList.iterator(); iter.hasNext();)
        {
        Step step = (Step)iter.next();

        processFinishActions(step.stepID, true);
        }
    }

    /**
     * Calls any finish processing for the given step ID.  The 'isFinal' flag
     * indicates whether the workflow is finished and the hard finishing work
     * should be done.
     * 
     * @param stepID     - Step ID to perform finish actions on
     * @param isFinal    - Flag indicating whether to do any hard finishing work
     */
    private void processFinishActions(int stepID, boolean isFinal)
    {
    // Example: for a lab that does not collect card info, no payment step is in stepList, so the
    // PAYMENT case never runs and no billing keys are touched.
    switch (stepID)
        {
        case STEP_ID_PHOTOG_INFO:
            {
            // When the lab requires a password, the value from the map is saved to the lab's
            // photographer preferences on both the non-final and the final pass.
            if (imageMain1.getLab().getRequireAccountPassword())
                {
                imageMain1.getLab().setPhotographerLabPW((String) mapUserSelections.get(LAB_ACCOUNT_PASSWORD));
                imageMain1.getLab().savePhotographerLabPrefs();
                }

            break;
            }

        case STEP_ID_PAYMENT_TYPE:
            {
            if (isFinal)
                {
                Object ccSelectedValue = mapUserSelections.get(IS_CREDIT_CARD_SELECTED);
                boolean isCreditCardSelected = ((ccSelectedValue != null) &&
                                                (ccSelectedValue.equals(Boolean.TRUE.toString())));

                // Null out any credit card information that might be present
                // if credit card payment is not selected
                if (isCreditCardSelected == false)
                    {
                    mapUserSelections.put(BILLING_NAME, null);
                    mapUserSelections.put(BILLING_ADDRESS_1, null);
                    mapUserSelections.put(BILLING_ADDRESS_2, null);
                    mapUserSelections.put(BILLING_CITY, null);
                    mapUserSelections.put(BILLING_STATE, null);
                    mapUserSelections.put(BILLING_POSTAL_CODE, null);
                    mapUserSelections.put(BILLING_COUNTRY, null);
                    mapUserSelections.put(BILLING_PHONE, null);
                    mapUserSelections.put(BILLING_CREDIT_CARD_NAME, null);
                    mapUserSelections.put(BILLING_CREDIT_CARD_NUMBER, null);
                    mapUserSelections.put(BILLING_CREDIT_CARD_EXPIRATION_MONTH, null);
                    mapUserSelections.put(BILLING_CREDIT_CARD_EXPIRATION_YEAR, null);
                    mapUserSelections.put(BILLING_CREDIT_CARD_CVV2, null);
                    }
                }

            break;
            }

        case STEP_ID_SUBMIT_ORDER:
            {
            if (isFinal)
                {
                // Registration gates the actual order; showPleaseRegister can call createOrder
                // itself once registration completes.
                if (Registration.isProductRegistered("LP Digital Studio V5"))
                    createOrder();
                else
                    showPleaseRegister();
                }

            break;
            }
        }
    }

    /**
     * Validates the inputs of the specified step. This method will display any
     * needed validation messages if the step's inputs aren't valid.
     * 
     * @param stepID - The unique ID of the step to validate inputs for.
     * @return True if the step's inputs are valid, false otherwise.
     */
    private boolean isInputValid(int stepID)
    {
    // Starts false, so a step ID without a case fails validation.
    boolean result = false;

    switch (stepID)
        {
        case STEP_ID_PHOTOG_INFO:
            {
            result = isCustomerInfoValid();

            break;
            }

        case STEP_ID_PAYMENT_TYPE:
            {
            result = isBillingInfoValid();
            
            break;
            }

        case STEP_ID_SUBMIT_ORDER:
            {
            result = isSubmitInfoValid();
            
            break;
            }
        }

    return result;
    }

    /**
     * Utility method for validating string input.  Strings are consider 
     * invalid if they are null or blank.
     * 
     * @param value - The string value to validate
     * @return The result of the valiation
     */
    private boolean isStringValid(String value)
    {
    // Example: null, "" and "   " are invalid; " a " is valid.
    if ((value == null) || (value.trim().length() <= 0))
        {
        return false;
        }

    return true;
    }

    /**
     * Validates the customer contact information input for the contact
     * information & notes step.
     * 
     * @return True if the input is valid, false otherwise.
     */
    private boolean isCustomerInfoValid()
    {
    // The general checks form an else-if chain, so only the first missing field is reported. For
    // lab ID "6" the remake and order-number checks are separate ifs, so when several fail, the
    // message of the last failing one is shown.
    boolean result = true;
    String message = null;
    String title = null;

    if (isStringValid((String) mapUserSelections.get(STUDIO_NAME)) == false)
        {
        message = "Please provide the Studio Name.";
        title = "Studio Name";
        result = false;
        }
    else if ((isStringValid((String) mapUserSelections.get(ORDER_ID)) == false) &&
             (imageMain1.getLab().getShowOrderIDField() == true) &&
             (imageMain1.bIsMillers == false))
        {
        // Reached only when the order ID is blank, the lab shows the field and bIsMillers is not
        // set.
        message = "Please enter an Order Number.";
        title = "Order Number";
        result = false;
        }
    else if ((isStringValid((String) mapUserSelections.get(ACCOUNT_NUMBER)) == false) &&
             (imageMain1.getLab().getRequireAccountNumber() == true))
        {
        message = "Please enter your Account Number.";
        title = "Account Number";
        result = false;
        }
    else if ((isStringValid((String) mapUserSelections.get(EMAIL)) == false) &&
             imageMain1.getLab().getLabID().equals("16"))
        {
        message = "Please enter your Email Address.";
        title = "Email Address";
        result = false;
        }
    else if ((imageMain1.getLab().getRequireAccountPassword() == true) &&
             (isStringValid((String) mapUserSelections.get(LAB_ACCOUNT_PASSWORD)) == false))
        {
        message = "<html>Please enter your Lab Account Password.<p>" +
                  "If you don't know what your password is, please <p>" +
                  "contact your lab.";

        title = "Password";
        result = false;
        }
    else if (imageMain1.getLab().getLabID().equals("6"))
        {
        Object rtnValue = mapUserSelections.get(IS_RTN_SELECTED);
        boolean isRtnSelected = ((rtnValue != null) && (rtnValue.equals(Boolean.TRUE.toString())));

        String remakeOrgOrderNum = (String)mapUserSelections.get(REMAKE_ORIGINAL_ORDER_NUMBER);
        String remakeReason = (String)mapUserSelections.get(REMAKE_REASON);

        remakeOrgOrderNum = (remakeOrgOrderNum == null) ? "" : remakeOrgOrderNum.trim();
        remakeReason = (remakeReason == null) ? "" : remakeReason.trim();

        // Remake rules: with RTN selected both fields are needed; with or without RTN, filling
        // exactly one of them is rejected; leaving both empty without RTN passes.
        if (isRtnSelected && (remakeOrgOrderNum.equals("") || remakeReason.equals("")))
            {
            message = "<html>If you are submitting a remake order, please <br>" +
                      "make sure that both the <b>Original Order #</b> <br>" +
                      "and the <b>Reason</b> fields are completed.<br><br>" +
                      "If you are not submitting a remake order, please <br>" +
                      "unselect the RTN check box.";

            title = "Remake Information";
            result = false;
            }

        if ( (remakeOrgOrderNum.equals("") == false && remakeReason.equals("") ) ||
             (remakeReason.equals("") == false && remakeOrgOrderNum.equals("")) )
            {
            message = "<html>If you are submitting a remake order, please <br>" +
                      "make sure that both the <b>Original Order #</b> <br>" +
                      "and the <b>Reason</b> fields are completed.<br><br>" +
                      "If you are not submitting a remake order, please <br>" +
                      "unselect the RTN check box.";

            title = "Remake Information";
            result = false;
            }

        // A filled original order number must parse as an int and be 6 characters long: "12345A"
        // fails parsing, "1234" fails the length check, "123456" passes.
        if (remakeOrgOrderNum.equals("") == false)
            {
            try
                {
                Integer.parseInt(remakeOrgOrderNum);
                }
            catch (Exception e)
                {
                message = "<html>Please use numbers only for the <b>Original Order #</b>.";
                title = "Remake Original Order #";
                result = false;
                }

            if (remakeOrgOrderNum.length() != 6)
                {
                message = "<html>Please make sure that <b>Original Order #</b> is 6 digits.";
                title = "Original Order #";
                result = false;
                }
            }

        // The same 6-character numeric rule applies to a filled order ID; an empty one passes
        // here.
        String orderID = (String)mapUserSelections.get(ORDER_ID);
        orderID = (orderID == null) ? "" : orderID.trim();

        if (orderID.equals("") == false)
            {
            try
                {
                Integer.parseInt(orderID);
                }
            catch (Exception e)
                {
                message = "<html>Please use numbers only for the <b>Order Number</b>.";
                title = "Numbers Only";
                result = false;
                }


            if (orderID.length() != 6)
                {
                message = "<html>Please make sure that the <b>Order Number</b> is 6 digits.";
                title = "Order Number";
                result = false;
                }
            }
        }

    if (result == false)
        {
        SwingUtils.showMessageLater(jDialog, message, title, JOptionPane.WARNING_MESSAGE);
        }

    return result;
    }

    /**
     * Validates the billing information input for the billing step.
     * 
     * @return True if the input is valid, false otherwise.
     */
    private boolean isBillingInfoValid()
    {
    // At least one payment option must be selected. Billing fields are checked only for card
    // payment, in a fixed order, and only the first gap is reported.
    boolean result = true;
    String message = null;
    String title = null;

    Object ccSelectedValue = mapUserSelections.get(IS_CREDIT_CARD_SELECTED);
    Object infoOnFileValue = mapUserSelections.get(IS_INFO_ON_FILE_SELECTED);
    boolean isCreditCardSelected = ((ccSelectedValue != null) && 
                                    (ccSelectedValue.equals(Boolean.TRUE.toString())));
    boolean isInfoOnFileSelected = ((infoOnFileValue != null) && 
                                    (infoOnFileValue.equals(Boolean.TRUE.toString())));
    String country = (String) mapUserSelections.get(BILLING_COUNTRY);
    String phoneNumber = (String) mapUserSelections.get(BILLING_PHONE);
    // The pattern is used with find, so a phone number needs at least one digit anywhere:
    // "555-0100" passes, "none" fails. It runs only after isStringValid has passed, so the matcher
    // never receives null.
    Pattern phonePattern = Pattern.compile("\\d");

    if ((isCreditCardSelected == false) &&
        (isInfoOnFileSelected == false))
        {
        message = "Please select a payment option.";
        title = "Select Payment Option";
        result = false;
        }
    else if (isCreditCardSelected == true)
        {
        if (isStringValid((String) mapUserSelections.get(BILLING_NAME)) == false)
            {
            message = "Please enter a name.";
            title = "Billing Name";
            result = false;
            }
        else if (isStringValid((String) mapUserSelections.get(BILLING_ADDRESS_1)) == false)
            {
            message = "Please enter an address.";
            title = "Billing Address";
            result = false;
            }
        else if (isStringValid((String) mapUserSelections.get(BILLING_CITY)) == false)
            {
            message = "Please enter a city.";
            title = "Billing City";
            result = false;
            }
        else if ((isStringValid((String) mapUserSelections.get(BILLING_STATE)) == false) &&
                 BillingView.COUNTRY_ARRAY[0].equals(country))
              
            {
            // A state is required only when the country equals the first entry of
            // BillingView.COUNTRY_ARRAY.
            message = "If your address is in the United States, please select a state.  If it is not, please select the correct country.";
            title = "Billing State";
            result = false;
            }
        else if (isStringValid((String) mapUserSelections.get(BILLING_POSTAL_CODE)) == false)
            {
            message = "Please enter a postal / zip code.";
            title = "Billing Postal Code";
            result = false;
            }
        else if (isStringValid(country) == false)
            {
            message = "Please enter a country.";
            title = "Billing Country";
            result = false;
            }
        else if ((isStringValid((String) mapUserSelections.get(BILLING_PHONE)) == false) ||
                 (phonePattern.matcher(phoneNumber).find() == false))
            {
            message = "Please enter a valid phone number.";
            title = "Billing Phone";
            result = false;
            }
        else if (isStringValid((String) mapUserSelections.get(BILLING_CREDIT_CARD_NUMBER)) == false)
            {
            message = "Please enter a credit card number.";
            title = "Credit Card Number";
            result = false;
            }
        else if ((isStringValid((String) mapUserSelections.get(BILLING_CREDIT_CARD_EXPIRATION_MONTH)) == false) ||
                 (isStringValid((String) mapUserSelections.get(BILLING_CREDIT_CARD_EXPIRATION_YEAR)) == false))
            {
            message = "Please enter an expiration date.";
            title = "Expiration Date";
            result = false;
            }
        else if (isStringValid((String) mapUserSelections.get(BILLING_CREDIT_CARD_CVV2)) == false)
            {
            message = "Please enter a security code.  This number is normally 3 or 4 digits and can be found on the back of your credit card.";
            title = "Security Code";
            result = false;
            }
        else if (isStringValid((String) mapUserSelections.get(BILLING_CREDIT_CARD_NAME)) == false)
            {
            message = "Please enter the name as it appears on the credit card.";
            title = "Name on Credit Card";
            result = false;
            }
        }

    if (result == false)
        {
        SwingUtils.showMessageLater(jDialog, message, title, JOptionPane.WARNING_MESSAGE);
        }

    return result;
    }

    /**
     * Validates the order transmission information for the order submission
     * step.
     * 
     * @return True if the input is valid, false otherwise.
     */
    private boolean isSubmitInfoValid()
    {
    // Only file output is checked: the size text must parse as an int, so "700" stores 700 on
    // oData, while "1.5" or "700MB" shows an error and blocks finishing. Upload mode always
    // passes.
    boolean result = true;

    if (bUploadOrder == false)
        {
        try
            {
            int i = Integer.parseInt(jStorageText.getText());

            oData.setMaxOrderFileSize(i);
            }
        catch (NumberFormatException excep)
            {
            SwingUtils.showMessageLater(jDialog,
                                        "<html>Please use whole numbers only for the storage media size. <p>(No letters or decimal points)",
                                        "Use whole numbers",
                                        JOptionPane.ERROR_MESSAGE);

            result = false;
            }
        }

    return result;
    }

    /**
     * Represents a step in the Create Order workflow.
     */
    private static class Step
    {
    /**
     * getStepIndex finds steps by this ID, so IDs within stepList have to be unique.
     */
    private int stepID = 0;
    private JPanel stepPanel = null;
    private String stepDescription = null;

    /**
     * Constructs the object with the supplied data.
     * 
     * @param id - The Unique identifier of the step.
     * @param panel - Information that will be displayed to the user.
     * @param description - Additional descriptive information to further
     * qualify the step.
     */
    public Step(int id, JPanel panel, String description)
        {
        this.stepID = id;
        this.stepPanel = panel;
        this.stepDescription = description;
        }

    /**
     * Retrieves the unique identifier of the step.
     * 
     * @return The unique identifier of the step.
     */
    public int getID()
        {
        return this.stepID;
        }

    /**
     * Retrieves the block of information associated with this instance.
     * 
     * @return The information associated with this instance.
     */
    public JPanel getPanel()
        {
        return this.stepPanel;
        }

    /**
     * Retrieves the descriptive information further qualifying this instance.
     * 
     * @return The descriptive information further qualifying this instance.
     */
    public String getDescription()
        {
        return this.stepDescription;
        }
    }

}
