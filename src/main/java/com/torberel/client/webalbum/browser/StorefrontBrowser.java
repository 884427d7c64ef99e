/*
 * Embeds a browser component in a Swing panel and opens a login page that redirects to a chosen
 * page with extra query parameters. The constructor stores the manager, sets a BorderLayout and
 * calls init. init creates a BrowserController, registers this panel as its listener, loads the
 * built URL and places the browser in the center. setPageWithParameters builds the URL the same
 * way for later navigation, and showNavigation adds a URL bar whose field and Refresh button both
 * load the field's text. Every BrowserListener callback here has an empty body.
 */
package com.torberel.client.webalbum.browser;

import com.torberel.client.webalbum.WebAlbumManager;
import com.torberel.client.webalbum.WebAlbumUtils;
import com.torberel.core.browser.BrowserEvent;
import com.torberel.core.browser.BrowserListener;
import com.torberel.utils.SwingUtils;

import info.clearthought.layout.TableLayout;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class StorefrontBrowser extends JPanel implements BrowserListener
{
    //~ Static fields/initializers ---------------------------------------------

    protected static final boolean DEBUG = false;

    //~ Instance fields --------------------------------------------------------

    /**
     * The refresh button.
     */
    private JButton refreshButton = null;

    /**
     * The text field for entering URL's.
     */
    private JTextField urlField = null;

    public boolean settingURL = false;
    /**
     * Kept only so getWebAlbumManager can return the manager given to the constructor.
     */
    private WebAlbumManager albumManager = null;
    /**
     * Created in init, so setPageWithParameters and the URL bar handlers depend on the constructor
     * having finished.
     */
    private BrowserController controller = null;

    //~ Constructors -----------------------------------------------------------

    public StorefrontBrowser(
        WebAlbumManager webAlbumManager, String destinationPage,
        ArrayList parameters)
    {
        albumManager = webAlbumManager;
        setLayout(new BorderLayout());
        // The layout is set first because init adds the browser with the BorderLayout.CENTER
        // constraint.
        init(webAlbumManager, destinationPage, parameters);
    }

    //~ Methods ----------------------------------------------------------------

    private void init(
        WebAlbumManager webAlbumManager, String destinationPage,
        ArrayList parameters)
    {
        // The controller gets this panel and the manager's ImageMain; init's later steps all go
        // through it.
        controller = new BrowserController(this, webAlbumManager.getImageMain());

        // Registering here routes the browser's events to the empty listener methods below.
        controller.getBrowser().addWebBrowserListener(this);

        String strParameters = getParameterString(parameters);

        // The redirect starts with "&", so it is joined directly onto whatever getLoginPath
        // returns. Example: destinationPage "cart" with [album, 12] gives loginPath +
        // "&redir=cart&album=12".
        String redirectPage = "&redir=" + destinationPage;
        controller.setPage(
            WebAlbumUtils.getLoginPath() + redirectPage + strParameters);
        add(controller.getBrowser().asComponent(), BorderLayout.CENTER);
    }

    /**
     * Returns "" for a null or empty list; otherwise reads the list two items at a time as name
     * then value, each cast to String. Example: [album, 12, view, grid] gives
     * "&album=12&view=grid". An odd-length list makes the second next() throw
     * NoSuchElementException, and a non-String element throws ClassCastException.
     */
    private String getParameterString(ArrayList parameters)
    {
        String strParameters = "";

        if (parameters != null)
        {
            int ct = 0;
            String variable;
            String value;

            // the list alternates variable names and their values
            for (Iterator itr = parameters.iterator(); itr.hasNext(); ct++)
            {
                Object variableObj = itr.next();
                variable = (String) variableObj;

                Object valueObj = itr.next();
                value = (String) valueObj;
                strParameters += ("&" + variable + "=" + value);
            }

            return strParameters;
        }
        else
        {
            return strParameters;
        }
    }

    private void showNavigation()
    {
        // Columns are a 50 px margin, the button, a 10 px gap, the label, the field filling the
        // remaining width and another 50 px margin, in one row of preferred height; the "col,row"
        // constraints below place the parts in columns 1, 3 and 4.
        double[][] size = { { 50, TableLayout.PREFERRED, 10,
                              TableLayout.PREFERRED, TableLayout.FILL, 50 },
                            { TableLayout.PREFERRED } };
        JPanel topPanel = new JPanel(new TableLayout(size));
        topPanel.setBackground(Color.lightGray);

        urlField = new JTextField();
        urlField.addActionListener(
            new ActionListener()
            {
                public void actionPerformed(ActionEvent ae)
                {
                    // Pressing Enter loads the text as typed; new URL throws
                    // MalformedURLException, an IOException, for text without a known protocol,
                    // and that reaches warnUser.
                    String url = urlField.getText();

                    try
                    {
                        controller.setPage(new URL(url));
                    }
                    catch (IOException ioe)
                    {

                        warnUser(ioe.toString());
                    }
                }
            });
        refreshButton = new JButton("Refresh");
        refreshButton.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent ae)
                {
                    // Refresh re-reads the field text rather than asking the browser for its
                    // current page, so edits made to the field are loaded too.
                    String curURL = urlField.getText();

                    try
                    {
                        controller.setPage(new URL(curURL));
                    }
                    catch (IOException ioe)
                    {
                        warnUser(ioe.toString());
                    }
                }
            });

        JLabel urlLabel = new JLabel("URL:");

        topPanel.add(refreshButton, "1,0");

        topPanel.add(urlLabel, "3,0");
        topPanel.add(urlField, "4,0");
        add(topPanel, BorderLayout.NORTH);
    }

    /**
     * Sets the page with parameters.
     *
     * @param destinationPage page to redirect to
     * @param parameters list key, value pairs of parameters
     */
    public void setPageWithParameters(
        String destinationPage, ArrayList parameters)
    {
        String strParameters = getParameterString(parameters);
        String redirectPage = "&redir=" + destinationPage;
        controller.setPage(
            WebAlbumUtils.getLoginPath() + redirectPage + strParameters);
    }

    /**
     * Places the exception text after a fixed HTML help message and hands it to
     * SwingUtils.showMessageLater with this panel as parent and the error icon.
     */
    private void warnUser(String message)
    {
        String msg = "<html>" +
            "ERROR: There was a problem connecting to the server. " + "<p>" +
            "Please wait a couple seconds and try again. If it still does " +
            "<p>" +
            "not work please close and open the Online Account Manager screen " +
            "<p>" +
            "to reset it. If this problem persists, please notify Brightframe " +
            "<p>" +
            "of the following error message : " + "<p>" +
            "<p>" + message;
        SwingUtils.showMessageLater(this, msg, "Error",
            JOptionPane.ERROR_MESSAGE);
    }

    /**
     * Returns the WebAlbumManager.
     *
     * @return
     */
    public WebAlbumManager getWebAlbumManager()
    {
        return albumManager;
    }

    /* (non-Javadoc)
     * @see com.torberel.core.browser.BrowserListener#documentCompleted(com.torberel.core.browser.BrowserEvent)
     */
    public void documentCompleted(BrowserEvent e)
    {
    }

    /* (non-Javadoc)
     * @see com.torberel.core.browser.BrowserListener#initializationCompleted(com.torberel.core.browser.BrowserEvent)
     */
    public void initializationCompleted(BrowserEvent e)
    {
    }

    /* (non-Javadoc)
     * @see com.torberel.core.browser.BrowserListener#statusTextChange(com.torberel.core.browser.BrowserEvent)
     */
    public void statusTextChange(BrowserEvent e)
    {
    }

    /* (non-Javadoc)
     * @see com.torberel.core.browser.BrowserListener#windowClose(com.torberel.core.browser.BrowserEvent)
     */
    public void windowClose(BrowserEvent e)
    {
    }

    /* (non-Javadoc)
     * @see com.torberel.core.browser.BrowserListener#titleChange(com.torberel.core.browser.BrowserEvent)
     */
    public void titleChange(BrowserEvent e)
    {
    }

    public void downloadCompleted(BrowserEvent e)
    {
    }

    public void downloadError(BrowserEvent e)
    {
    }

    public void downloadProgress(BrowserEvent e)
    {
    }

    public void downloadStarted(BrowserEvent e)
    {
    }
}
