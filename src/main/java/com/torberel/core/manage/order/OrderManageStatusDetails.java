/*
 * Builds an HTML status report for one market order, for display to the studio user.
 * populateDetailedStatusBuffer drives the whole flow: it loads the order's map of specific
 * messages, opens the html tag, adds the decoded customer note, then one section per recognized
 * error title, then one per recognized warning title, and adds a summary section only when neither
 * step produced a section. Each section is a heading from one of the title helpers, a fixed
 * explanatory paragraph, and optionally a bulleted list of affected items looked up in the map by
 * the same title string. All helpers write into the shared buffer and map fields, which only
 * populateDetailedStatusBuffer initializes, so it must run before any other add method.
 */
package com.torberel.core.manage.order;

import com.torberel.utils.ImageData;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import javax.swing.text.BadLocationException;

/**
 * Holds the report being built and the order it describes; each report is produced by one call to
 * populateDetailedStatusBuffer.
 */
public final class OrderManageStatusDetails {

    /**
     * Output HTML; replaced with a new buffer on every populateDetailedStatusBuffer call and
     * written to by every section helper.
     */
    private StringBuffer buffer = null;
    private MarketOrder mMarketOrder = null;
    private OrderManageTool mOrderManageTool = null;
    /**
     * Maps a status title (the same string shown as the section heading) to a list of affected
     * items, each either an ImageData or a String; titles without details are simply absent.
     */
    private Map mSpecificErrorAndWarningMap = null;

    /** Creates a new instance of OrderManageStatusDetails */
    public OrderManageStatusDetails(MarketOrder marketOrder, OrderManageTool orderManageTool) {
        this.mMarketOrder = marketOrder;
        this.mOrderManageTool = orderManageTool;
    }

    /**
     * Assembles the full report and returns the buffer; the section order is notes, errors,
     * warnings, then the summary only if no section was written.
     */
    public StringBuffer populateDetailedStatusBuffer() {
        // Refreshed on every call so the detail lists match the order's current state; the add
        // methods read this field rather than asking the order themselves.
        this.mSpecificErrorAndWarningMap = this.mMarketOrder.getSpecificErrorAndWarningMessages();
        int messageCount = 0;

        // A fresh buffer means repeated calls never accumulate output, and a buffer returned
        // earlier is no longer written to.
        this.buffer = new StringBuffer();

        try {
            buffer.append("<html>");

            // The customer note is not counted, so an order whose only content is a note still
            // gets the summary section.
            this.addCustomerNotes();
            messageCount += this.addDetailedErrorMessages();
            messageCount += this.addDetailedWarningMessages();

            // Only sections for recognized titles are counted: with 1 known error and 2 known
            // warnings the count is 3 and the summary is skipped; with no titles, or only
            // unrecognized ones, the count is 0 and the summary is written.
            if (messageCount == 0) {
                this.addDetailedVerifiedMessage();
                messageCount++;
            }

            buffer.append("</html>");

        } catch (BadLocationException ble) {
            ble.printStackTrace();
        }

        return this.buffer;
    }

    /**
     * Example: "Project Not Found" produces <h3><u>ERROR: Project Not Found</u></h3>.
     */
    private void insertErrorTitle(String title) throws BadLocationException {
        buffer.append(new StringBuffer("<h3><u>ERROR: ").append(title).append("</u></h3>").toString());
    }

    private void insertWarningTitle(String title) throws BadLocationException {
        buffer.append(new StringBuffer("<h3><u>WARNING: ").append(title).append("</u></h3>").toString());
    }

    /**
     * Same heading markup with no prefix; used for the successful summary states.
     */
    private void insertVerifiedTitle(String title) throws BadLocationException {
        buffer.append(new StringBuffer("<h3><u>").append(title).append("</u></h3>").toString());
    }

    // customer text is shown inside HTML, so markup characters are escaped
    private static String escapeHtml(String text) {
        // The ampersand must be replaced first: if it ran last, the &lt; produced for "<" would
        // become &amp;lt; and show literally. Example: a<b & "c" becomes a&lt;b &amp;
        // &quot;c&quot;.
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /**
     * Writes a highlighted notes block only when the order note is non-null and non-empty;
     * otherwise nothing is written.
     */
    private void addCustomerNotes() {

        //if contains note
        if(this.mMarketOrder.getOrderNote() != null && !"".equals(this.mMarketOrder.getOrderNote())) {

            // Stays empty if decoding fails, in which case the heading is still written with an
            // empty quoted note.
            String notes = "";

            try{
                // The note is stored URL-encoded; decoding turns "+" into a space and %XX
                // sequences into UTF-8 characters, e.g. "Rush+order" becomes "Rush order".
                notes = URLDecoder.decode(this.mMarketOrder.getOrderNote(), "UTF-8");
            } catch (UnsupportedEncodingException uee) {
                uee.printStackTrace();
            }

            // Escaping after decoding matters: encoded markup such as %3C only becomes "<" during
            // decoding, so escaping first would let it through as live HTML.
            buffer.append(new StringBuffer("<h2 style=\"color:#000099;\"><u>Customer Notes</u></h2><span style=\"color:#000099;font-size:115%;\"><strong>\"").append(escapeHtml(notes)).append("\"</strong></span><br><br><br>").toString());
        }
    }

    /**
     * Walks the order's error titles in the order returned and writes a section for each one
     * matching a known title; returns how many sections were written.
     */
    private int addDetailedErrorMessages() throws BadLocationException {
        ArrayList errorTitles = this.mMarketOrder.getErrorStatusMessages(false);
        int numErrors = 0;

        Iterator itr = errorTitles.iterator();
        while (itr.hasNext()) {
            //for every single error the order has, print its title
            String error = (String) itr.next();
            ArrayList specificErrors = null;
            // A title with no map entry leaves specificErrors null, and each section helper then
            // skips the bulleted list.
            boolean containsMsgs = this.mSpecificErrorAndWarningMap.containsKey(error);

            if (containsMsgs) //grab the specific data about the error, if it is available
            {
                specificErrors = (ArrayList) this.mSpecificErrorAndWarningMap.get(error);
            }

            // The title is both the match key and the heading text, so the strings here must match
            // exactly what the order reports, including case and punctuation.
            if ("Project Not Found".equals(error)) {
                this.insertErrorTitle("Project Not Found");
                this.getErrorUnknownProject(specificErrors);
                numErrors++;

            } else if ("Missing High Resolution Images".equals(error)) {
                this.insertErrorTitle("Missing High Resolution Images");
                this.getErrorMissingHighRes(specificErrors);
                numErrors++;

            } else if ("Original Image Size has Changed".equals(error)) {
                this.insertErrorTitle("Original Image Size has Changed");
                this.getErrorHighResDimensionChanged(specificErrors);
                numErrors++;
            } else if ("Missing Project Images".equals(error)) {
                this.insertErrorTitle("Missing Project Images");
                this.getErrorImageNotInProject(specificErrors);
                numErrors++;

            } else if ("Problem Importing Order into LP Digital Studio".equals(error)) {
                this.insertErrorTitle("Problem Importing Order into LP Digital Studio");
                this.getErrorOrderNotImportable(specificErrors);
                numErrors++;

            } else if ("Your Lab's Catalog is Missing Required Products".equals(error)) {
                this.insertErrorTitle("Your Lab's Catalog is Missing Required Products");
                this.getErrorProductSizesMissing(specificErrors);
                numErrors++;

            } else if ("Your Project is Missing Crop Masks".equals(error)) {
                this.insertErrorTitle("Your Project is Missing Crop Masks");
                this.getErrorMissingCropMasks(specificErrors);
                numErrors++;

            } else if ("Internet Connection Could Not be Established".equals(error)) {
                this.insertErrorTitle("Internet Connection Could Not be Established");
                this.getErrorProblemsConnectingToNet(specificErrors);
                numErrors++;

            } else if ("Could not Connect to Your Lab".equals(error)) {
                this.insertErrorTitle("Could not Connect to Your Lab");
                this.getErrorLabOffline(specificErrors);
                numErrors++;

            } else if ("No Standard Products Ordered".equals(error)) {
                this.insertErrorTitle("No Standard Products Ordered");
                this.getErrorNoStandardProductsOrdered(specificErrors);
                numErrors++;

            } else if ("No Products were Found for This Order".equals(error)) {
                this.insertErrorTitle("No Products were Found for This Order");
                this.getErrorDevoidOfProducts(specificErrors);
                numErrors++;

            } else if ("There was an Error Adding Credit Card Info to the Order".equals(error)) {

                this.insertErrorTitle("There was an Error Adding Credit Card Info to the Order");
                this.getErrorCreditCardInfoCollectionFailed(specificErrors);
                numErrors++;

            } else if ("Corrupt Images were Found in this Order".equals(error)) {
                this.insertErrorTitle("Corrupt Images were Found in this Order");
                this.getCorruptImagesFound(specificErrors);
                numErrors++;

            }

            //for future error types, create an Else if below, and add it to the list of options
        }
        // Counts each matched title once, so a title repeated in the list yields two sections and
        // adds 2.
        return numErrors;
    }

    /**
     * Same matching scheme as the error pass, but with WARNING headings; it depends on buffer and
     * the message map having been set by populateDetailedStatusBuffer.
     */
    public int addDetailedWarningMessages() throws BadLocationException {
        // The list supplies titles only; the per-title details come from the map loaded earlier.
        ArrayList warningTitles = this.mMarketOrder.getWarningStatusMessages(false);
        int numWarnings = 0;
        Iterator itr = warningTitles.iterator();

        while (itr.hasNext()) {
            //for every single warning the order has, print its title
            String warning = (String) itr.next();
            ArrayList specificWarnings = null;
            boolean containsMsgs = this.mSpecificErrorAndWarningMap.containsKey(warning);

            if (containsMsgs)
			{
				specificWarnings = (ArrayList) this.mSpecificErrorAndWarningMap.get(warning); //grab the specific data about the warning, if it is available
			}

            // Unmatched warning titles fall through every branch, write nothing and are not
            // counted.
            if ("Custom Product(s) in Order".equals(warning)) {
                this.insertWarningTitle("Custom Product(s) in Order");
                this.getWarningCustomProduct(specificWarnings);
                numWarnings++;

            } else if ("Custom Service(s) in Order".equals(warning)) {
                this.insertWarningTitle("Custom Service(s) in Order");
                this.getWarningCustomService(specificWarnings);
                numWarnings++;

            } else if ("Minimum Price Requirement Not Met".equals(warning)) {
                this.insertWarningTitle("Minimum Price Requirement Not Met");
                this.getWarningMinCostNotMet(specificWarnings);
                numWarnings++;

            } else if ("Maximum Price Cutoff Exceeded".equals(warning)) {
                this.insertWarningTitle("Maximum Price Cutoff Exceeded");
                this.getWarningMaxCostExceeded(specificWarnings);
                numWarnings++;

            } else if ("Problem Downloading Online Photo Album".equals(warning)) {
                this.insertWarningTitle("Problem Downloading Online Photo Album");
                this.getWarningProblemDownloadingPhotoAlbum(specificWarnings);
                numWarnings++;

            } else if ("Problem Adding the Order to the Order Activity".equals(warning)) {
                this.insertWarningTitle("Problem Adding the Order to the Order Activity");
                this.getWarningProblemAddingToOrderLedger(specificWarnings);
                numWarnings++;

            } else if ("Problem Setting the Order to 'Processed' Online".equals(warning)) {
                this.insertWarningTitle("Problem Setting the Order to 'Processed' Online");
                this.getWarningProblemSettingOrderToProcessed(specificWarnings);
                numWarnings++;

            } else if ("There are Customer Defined Crops in Order".equals(warning)) {
                this.insertWarningTitle("There are Customer Defined Crops in Order");
                this.getWarningCustomerCroppedImages(specificWarnings);
                numWarnings++;

            } else if ("The Customer Added Notes to this Order".equals(warning)) {
                this.insertWarningTitle("The Customer Added Notes to this Order");
                this.getWarningCustomerAddedNotes(specificWarnings);
                numWarnings++;

            }
        }
        // The caller adds this to the error count to decide whether to write the summary section.
        return numWarnings;
    }

    /**
     * Chooses the summary by the two order flags: uploaded and imported gives the fully complete
     * text, imported alone gives instructions to upload, and every other combination, including
     * uploaded but not imported, is reported under an ERROR heading.
     */
    private void addDetailedVerifiedMessage() throws BadLocationException {
        boolean orderImported = this.mMarketOrder.getOrderImported();
        boolean orderUploaded = this.mMarketOrder.getOrderUploaded();
        // The heading text comes from the order's current status message rather than a fixed
        // string, so it reflects whatever state the order reports.
        String title = this.mMarketOrder.getCurrentStatusMessage();

        if ((orderUploaded) && (orderImported)) {
            this.insertVerifiedTitle(title);
            buffer.append("Your order was successfully imported into Digital Studio, and uploaded to your lab. "
                    + "No further action is required on your part, and in the future "
                    + "this order will no longer appear in the Storefront Order Automation console window. If you would like to "
                    + "review the storefront order at a later date, please use the 'Order Activity' section of the tool.");

        } else if (orderImported) {
            this.insertVerifiedTitle(title);
            buffer.append("Your order was successfully reviewed and imported into Digital Studio. It is now ready to be uploaded to your lab. "
                    + "To do this, navigate back to the Storefront Order Automation console window, check the checkbox next to the order, and click the "
                    + "'Upload Orders' button. This order will continue to be displayed in the console window until you have successfully "
                    + "uploaded the order to your lab. Once you have done so, the order will be cleared and sent to the 'Order Activity' section of the tool.");
        } else {
            // This branch uses the error heading because nothing earlier identified a specific
            // error, yet the order was not imported.
            this.insertErrorTitle(title);
            buffer.append("There was a problem importing your order into Digital Studio. This error could not be identified during processing. The order was " +
                    "both unable to import into the software, as well as upload to the lab. Please contact Acme Imaging to resolve this issue.<br><br>");
            buffer.append("For more information, click <a href=\"http://www.photolab.example/website/support.php\">here</a> to visit our online support webpage.<br><br>");
        }
    }

    /**
     * Writes an underlined caption and a bulleted list with one item per entry; an empty list
     * still writes the caption and an empty <ul>.
     */
    private void printSpecificMessages(ArrayList specificMsgs) {
        this.buffer.append("<u>The affected products include the following:</u><br>");
        this.buffer.append("<ul>");
        Iterator itr = specificMsgs.iterator();
        while (itr.hasNext()) {

            Object iData = itr.next();

            // Entries must be ImageData (its name is shown) or String (shown as is); any other
            // type makes the String cast throw ClassCastException.
            String productName = "";
            if (iData instanceof ImageData)
                productName = ((ImageData) iData).getName();
            else
                productName = (String) iData;

            // Item text is inserted as given, without passing through escapeHtml.
            this.buffer.append(new StringBuffer("<li>").append(productName).append("</li>").toString());
        }
        this.buffer.append("</ul>");

    }

    /**
     * Every section helper follows the same shape: a fixed paragraph ending in two breaks, the
     * optional item list, then two more breaks to separate it from the next section.
     */
    private void getErrorUnknownProject(ArrayList specificMsgs) throws BadLocationException {
        buffer.append("The project associated with this order may have been moved to a different hard drive, or removed from the computer. If it has been moved to a new location, you should relink your project to the new location.<br><br>");

        // Null means the map had no entry for this title, so the list is omitted and only the
        // paragraph appears.
        if (specificMsgs != null)
            this.printSpecificMessages(specificMsgs);

        buffer.append("<br><br>");
    }

    /**
     * Used for the missing high resolution images title; the list, when present, names the
     * affected items.
     */
    private void getErrorMissingHighRes(ArrayList specificMsgs) throws BadLocationException {
        buffer.append("Some or all of the high resolution images ordered could not be found. If they have been moved to a new location, you should relink your project images to the new location.<br><br>");

        if (specificMsgs != null)
            this.printSpecificMessages(specificMsgs);

        buffer.append("<br><br>");
    }

    /**
     * Used when the image size recorded for the order no longer matches, e.g. after a rotate or
     * crop.
     */
    private void getErrorHighResDimensionChanged(ArrayList specificMsgs) throws BadLocationException {
        buffer.append("Some or all of the high resolution images ordered have been changed.  In most cases, this would be caused by rotating or cropping the images. You should re-import the file, as it was originally imported into this project.<br><br>");

        if (specificMsgs != null)
            this.printSpecificMessages(specificMsgs);

        buffer.append("<br><br>");
    }

    /**
     * Used when ordered images are no longer found in the project.
     */
    private void getErrorImageNotInProject(ArrayList specificMsgs) throws BadLocationException {
        buffer.append("Ordered images are missing from the project. This can be caused by a voluntary or accidental deletion of the images, or the project could have become corrupted. If you cannot locate and re-import the images, contact Technical Support for assistance.<br><br>");

        if (specificMsgs != null)
            this.printSpecificMessages(specificMsgs);

        buffer.append("<br><br>");
    }

    /**
     * Used when the order could not be imported; the paragraph gives the manual download steps.
     */
    private void getErrorOrderNotImportable(ArrayList specificMsgs) throws BadLocationException {
        buffer.append("Go to the Storefront tab in LP Digital Studio, then Online Account & Storefront, then View Orders, then click Download for this order. If this doesn't address the issue, please contact Technical Support.<br><br>");

        if (specificMsgs != null)
            this.printSpecificMessages(specificMsgs);

        buffer.append("<br><br>");
    }

    /**
     * Used when the lab catalog lacks products the order needs; the list names those products.
     */
    private void getErrorProductSizesMissing(ArrayList specificMsgs) throws BadLocationException {
        buffer.append("Products cannot be ordered unless they are in the lab catalog; contact your lab for information.<br><br>");

        if (specificMsgs != null)
            this.printSpecificMessages(specificMsgs);

        buffer.append("<br><br>");
    }

    /**
     * Used when crop masks assigned to images cannot be found.
     */
    private void getErrorMissingCropMasks(ArrayList specificMsgs) throws BadLocationException {
        buffer.append("When this storefront event was created, each image was assigned a crop mask for use online. One or more of  these crop masks cannot be found. Please contact Technical Support for assistance.<br><br>");

        if (specificMsgs != null)
            this.printSpecificMessages(specificMsgs);

        buffer.append("<br><br>");
    }

    /**
     * Used when no internet connection could be made; uploads wait until it returns.
     */
    private void getErrorProblemsConnectingToNet(ArrayList specificMsgs) throws BadLocationException {

        buffer.append("Please check your internet connection; orders cannot be uploaded until the connection is restored.<br><br>");

        if (specificMsgs != null)
            this.printSpecificMessages(specificMsgs);

        buffer.append("<br><br>");
    }

    /**
     * Used when the internet connection exists but the lab itself could not be reached.
     */
    private void getErrorLabOffline(ArrayList specificMsgs) throws BadLocationException {
        buffer.append("Please check your internet connection settings (such as firewalls, antivirus software). Storefront Order Automation was able to detect your internet connection, but was not able to connect directly to your lab. If this problem persists, please contact your lab as they may be experiencing a problem.<br><br>");

        if (specificMsgs != null)
            this.printSpecificMessages(specificMsgs);

        buffer.append("<br><br>");
    }

    /**
     * Used when every item in the order is custom; the listed products must be ordered manually
     * and the order then marked processed by hand.
     */
    private void getErrorNoStandardProductsOrdered(ArrayList specificMsgs) throws BadLocationException {

        buffer.append("This order consists entirely of customized order items. These products cannot be printed through your lab's automated ordering system, so you must be sure to place this order manually. To help you place this order, all custom products have been listed below. Also, you can find additional details on these products by navigating to the next tab, 'Order Details'. Once you have placed the order, you may clear it from Storefront Order Automation by clicking the button in the upper right-hand corner labelled 'Manually Set to Processed'. It will then be considered imported and uploaded.<br><br>");

        if (specificMsgs != null)
            this.printSpecificMessages(specificMsgs);

        buffer.append("<br><br>");
    }

    /**
     * Used when the order arrived with no product information at all.
     */
    private void getErrorDevoidOfProducts(ArrayList specificMsgs) throws BadLocationException {
        buffer.append("This order was placed with no indication of what product the customer intended to order. "
                + "Please attempt to locate any existing order details by navigating to the Storefront tab in LP Digital Studio, then Online Account & Storefront, then "
                + "View Orders, and select the View Details link for this order. If you cannot find the details here, please contact Acme Imaging Technical Support; otherwise, "
                + "use the details to create your order manually, then click the button in the upper right-hand corner labelled 'Manually Set to Processed' when finished.<br><br>");

        if (specificMsgs != null)
            this.printSpecificMessages(specificMsgs);

        buffer.append("<br><br>");
    }

    /**
     * Used when the stored card information could not be attached to the order.
     */
    private void getErrorCreditCardInfoCollectionFailed(ArrayList specificMsgs) throws BadLocationException {

        buffer.append("Please be sure that you have saved your credit card information in the standard 'Create Order' process located on the Invoicing Screen. You must "
                + "choose the option where LP Digital Studio remembers this information, so that Storefront Order Automation can use send the card number to your lab with each storefront order. "
                + "If you have already done this, be sure your lab is set up to accept customer credit cards, and if this is the case, please contact Acme Imaging Technical Support for assistance.<br><br>");

        if (specificMsgs != null)
            this.printSpecificMessages(specificMsgs);

        buffer.append("<br><br>");
    }

    /**
     * Used when corrupt images were detected; the list names the affected images.
     */
    private void getCorruptImagesFound(ArrayList specificMsgs) throws BadLocationException {

        buffer.append("The Storefront Order Automation has detected one or more corrupt images located in this storefront order. The simplest way to fix this error is to "
                + "locate the the project's original high resolution images, and relink the project's images to these uncorrupted images.<br><br>");

        if (specificMsgs != null)
            this.printSpecificMessages(specificMsgs);

        buffer.append("<br><br>");
    }

    /**
     * Warning for studio-created custom products: the order is imported but cannot be uploaded
     * automatically.
     */
    private void getWarningCustomProduct(ArrayList specificMsgs) throws BadLocationException {
        buffer.append("This order contains studio-created Custom Products. The order has been imported to your computer, but can not be automatically uploaded to the lab. Please be sure to fulfill both the lab and the studio components of this order.<br><br>");

        if (specificMsgs != null)
            this.printSpecificMessages(specificMsgs);

        buffer.append("<br><br>");
    }

    /**
     * Warning for studio-created custom services, with the same consequence as custom products.
     */
    private void getWarningCustomService(ArrayList specificMsgs) throws BadLocationException {
        buffer.append("This order contains studio-created Custom Services. The order has been imported to your computer, but can not be automatically uploaded to the lab. Please be sure to fulfill both the lab and the studio components of this order. <br><br>");

        if (specificMsgs != null)
            this.printSpecificMessages(specificMsgs);

        buffer.append("<br><br>");
    }

    /**
     * Warning that the order total is below the minimum price for automatic upload.
     */
    private void getWarningMinCostNotMet(ArrayList specificMsgs) throws BadLocationException {

        buffer.append("The minimum price requirement for automatic upload to the lab is not met by this order. Please be sure the order is fulfilled for your customer.<br><br>");

        if (specificMsgs != null)
            this.printSpecificMessages(specificMsgs);

        buffer.append("<br><br>");
    }

    /**
     * Warning that the order total is above the maximum price for automatic upload.
     */
    private void getWarningMaxCostExceeded(ArrayList specificMsgs) throws BadLocationException {
        buffer.append("The maximum allowed price cutoff for automatic upload to the lab has been exceeded in this order. Please be sure the order is fulfilled for your customer.<br><br>");

        if (specificMsgs != null)
            this.printSpecificMessages(specificMsgs);

        buffer.append("<br><br>");
    }

    /**
     * Warning that the online photo album data could not be downloaded for this order.
     */
    private void getWarningProblemDownloadingPhotoAlbum(ArrayList specificMsgs) throws BadLocationException {

        buffer.append("There was a problem downloading Online Photo Album information for this order. This may result in the absence of the sequential photo album group on the Light le. "
                + "To view this details, go to the Storefront tab in LP Digital Studio, then Online Account & Storefront, then View Orders, and select the View Details link for this order.<br><br>");

        if (specificMsgs != null)
            this.printSpecificMessages(specificMsgs);

        buffer.append("<br><br>");
    }

    /**
     * Warning that the order could not be recorded in the order activity ledger.
     */
    private void getWarningProblemAddingToOrderLedger(ArrayList specificMsgs) throws BadLocationException {
        buffer.append("This order will not be added to your Order Activity ledger.<br><br>");

        if (specificMsgs != null)
            this.printSpecificMessages(specificMsgs);


        buffer.append("<br><br>");
    }

    /**
     * Warning that the online system could not be told the order was downloaded, so the order may
     * stay in the console.
     */
    private void getWarningProblemSettingOrderToProcessed(ArrayList specificMsgs) throws BadLocationException {
        buffer.append("There was a problem telling the online ordering system that this order has been successfully downloaded to your computer. This may be due to an internet connection problem, and may prevent the order from being removed from the Storefront Order Automation console. Try restarting LP Digital Studio to see if the order still shows up. If it does, you can manually set it to processed by doing the following: go to the Storefront tab in LP Digital Studio, then Online Account & Storefront, then View Orders, then View Details for this order, and finally click the Manually "
                + "Set to Processed button.<br><br>");

        if (specificMsgs != null)
            this.printSpecificMessages(specificMsgs);


        buffer.append("<br><br>");
    }

    /**
     * Warning written when the settings pause orders that contain customer-modified crops.
     */
    private void getWarningCustomerCroppedImages(ArrayList specificMsgs) throws BadLocationException {
        buffer.append("This order contains customer defined crop masks, and your Storefront Order Automation settings indicate that you would like "
                + "to pause orders where cropping has been modified. If you would prefer not to be warned for orders with modified crop masks, you may shut the setting off under the "
                + "'preferences' section of Storefront Order Automation.<br><br>");

        if (specificMsgs != null)
            this.printSpecificMessages(specificMsgs);

        buffer.append("<br><br>");
    }

    /**
     * Ignores specificMsgs and prints no item list; the note text itself appears at the top of the
     * report through addCustomerNotes.
     */
    private void getWarningCustomerAddedNotes(ArrayList specificMsgs) throws BadLocationException {
        buffer.append("Your online storefront customer has added order notes for you to review, so Storefront Order Automation has paused this order before taking further action. "
                + "If you would prefer not to be warned for orders containing notes, you may shut the setting off under the 'preferences' section of Storefront Order Automation.<br><br>");
        buffer.append("<br><br>");
    }
}
