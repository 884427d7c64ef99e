/*
 * A Swing panel that swaps several views inside one shared host panel: a home page of buttons, two
 * information pages loaded from web pages, an embedded storefront browser, and an album hosting
 * view. Button clicks reach actionPerformed, which picks a view method by action command. The
 * online views first test the connection and check the login on a background thread, then pass the
 * layout change to the event dispatch thread. Each view clears this panel and installs a fresh
 * TableLayout, and several record their central pane in mainPane for placing dialogs. The panel
 * also caches the logged-in photographer's ID and name, and a server session ID that it adds to
 * URLs lacking one.
 */
package com.torberel.client.webalbum;

import com.torberel.client.ImageMain;
import com.torberel.client.ImageProject;
import com.torberel.client.registration.Registration;
import com.torberel.client.webalbum.browser.StorefrontBrowser;
import com.torberel.ui.MessageDialog;
import com.torberel.utils.SwingUtils;
import com.torberel.utils.SystemPreferences;
import com.torberel.utils.SystemResources;
import com.torberel.utils.SystemUtils;
import com.torberel.utils.account.RegistrationManager;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.LineBorder;

import layout.TableLayout;

/**
 * Panel for the online storefront and album review services, including account login
 * 
 */
public class WebAlbumManager extends JPanel implements Runnable, ActionListener {

    /**
     * Owner of the dialogs opened here, and the source of the project and lab used for a quick
     * event.
     */
    private ImageMain imageMain = null;
    /**
     * Created on first use by showBrowser or showAlbumDesignFeedback and reused after that.
     * setProject, logoutUser and showAlbumDesignFeedbackGUI set it to null, so the next browser
     * view builds a new one.
     */
    private StorefrontBrowser browser = null;
    /**
     * Set by each constructor call, so getInstance returns the most recently built manager, or
     * null before any is built.
     */
    public static WebAlbumManager me = null;
    /**
     * Built by showAlbumHosting1 only after login succeeds. showAlbumDesignFeedbackGUI adds it
     * back, so it relies on that earlier success.
     */
    private AlbumDesignHosting albumDesignHosting = null;

    /**
     * These hold values only after loginUser succeeds and are emptied by logoutUser; they are null
     * before the first login.
     */
    private String photographerUserID = null;
    private String photographerUserName = null;
    /**
     * The central content of the current home or information view. getMainComponentBounds and
     * getCenteredComponent read it, and showHome's queued check compares against it.
     */
    private JPanel mainPane = null;

    /**
     * A one-cell host handed out by getScrollPanel. Every view method empties it and puts this
     * panel in its only cell, either directly or wrapped in a new JScrollPane.
     */
    private JPanel scrollPanel = null;
    /**
     * The scroll pane made by the latest showHome call.
     */
    private Component lastComponent = null;

    /**
     * When true, setProject leaves the current view and browser as they are.
     */
    private boolean noReload = false;
    
    /**
     * Keys naming browser pages. New browsers built by showBrowser() start at the welcome key.
     */
    public static final String BROWSER_PAGE_WELCOME_SCREEN = "browser_page_welcome_screen";
    public static final String BROWSER_PAGE_VIEW_COMMENTS = "browser_page_view_comments";
    public static final String BROWSER_PAGE_STOREFRONTS_HOWITWORKS = "browser_page_storefronts_howitworks";
    public static final String BROWSER_PAGE_ALBUMREVIEWS_HOWITWORKS = "browser_page_albumreviews_howitworks";
    public static final String BROWSER_PAGE_FIRST_TIME_SETUP = "browser_page_first_time_setup";
    public static final String BROWSER_PAGE_CHANGE_PRICING_PLAN = "browser_page_change_pricing_plan";
    public static final String BROWSER_PAGE_QUICK_ACCOUNT_SETUP = "browser_page_quick_account_setup";
    public static final String GET_STOREFRONT_PRICING_INFO_TEXT = "getStorefrontPricingInfoText";

    public WebAlbumManager(ImageMain imageMain) {
        this.imageMain = imageMain;
        me = this;
        // One cell that fills the host, holding whichever view is current.
        double[][] size = { { TableLayout.FILL }, { TableLayout.FILL } };
        scrollPanel = new JPanel(new TableLayout(size));
        // Draws the home page and starts its background event-count check while the constructor is
        // still running.
        run();
    }

    public void run() {
        // The constructor calls this directly, so the home page exists as soon as the object does.
        showHome();
    }

    public JPanel getScrollPanel() {
        return scrollPanel;
    }

    public StorefrontBrowser getBrowser() {
        return browser;
    }

    public void showHome() {
        showHome(false);
        // Captured after the first drawing, so the queued callback can tell whether another view
        // has replaced the home page since then.
        final Component homePane = mainPane;
        // The page is drawn at once without the demo section. This thread then asks the server how
        // many events exist and, on the event thread, redraws with the demo section only when the
        // count is zero and the home page is still shown. If the
        // lookup throws IOException, the page stays as first drawn.
        Thread numEventsThread = new Thread() {
        	
        	public void run() {
        		try {
					// The event count comes back as text and is parsed to an int before the zero
					// test.
					int numEvents = Integer.valueOf(WebAlbumUtils.getNumberCurrentEvents(Registration.getPhotographerID()));
					if (numEvents == 0) { // only show quick storefront setup if the user doesn't have any events
						SwingUtilities.invokeLater(new Runnable() {
							public void run() {
								// mainPane alone can't show whether home is still displayed,
								// because showBrowser and showAlbumDesignFeedback don't change it.
								// The parent test also catches those views, since removeAll
								// detaches homePane.
								if (mainPane == homePane && homePane.getParent() == WebAlbumManager.this) {
									showHome(true);
								}
							}
						});
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
        	}
        };
        numEventsThread.start();
    }

    /**
     * Draws the home page. The flag decides whether the top row holds the demo heading and button.
     */
    final void showHome(boolean allowQuickEventSetup) {

        double maxButtonWidth = 0;

        int panelOneHeight = 0;
        int panelOneSpacerHeight = 0;
        int panelTwoSpacerHeight = 40;

        // With the flag set, row 1 becomes 140 pixels for the demo panel and the content's top
        // spacer shrinks from 40 to 5. Without it the demo row is 0 pixels high, so the empty demo
        // panel takes no space.
        if (allowQuickEventSetup) {
            panelOneHeight = 140;
            panelOneSpacerHeight = 10;
            panelTwoSpacerHeight = 5;
        }

        // The two 0.5 columns share whatever width is left beside the fixed 650-pixel column,
        // which keeps it centred. At 1000 pixels wide, each side gets (1000 - 20 - 650) / 2 = 165.
        double[][] mainSize = {
                { 10, 0.5, 650, 0.5, 10 },
                { 10, panelOneHeight, panelOneSpacerHeight, 325, TableLayout.FILL, 10 } };
        setLayout(new TableLayout(mainSize));
        
        String msg = ""; // for HTML strings
        
        final boolean isMac = SystemPreferences.isMac;
        // The bold tag is strong on Mac and b elsewhere, and it is spliced into each heading
        // below.
        final String b = (isMac) ? "strong" : "b";
        
        JButton jbtnFreeDemo = null;
        JButton onlineButton = null;
        JButton storefrontInfoButton = null;
        JButton albumReviewButton = null;
        JButton albumReviewInfoButton = null;

        // The 0.37 and 0.63 side columns set the 80-200-80 block left of centre. The heading spans
        // columns 1 to 3, the button sits in the 200-pixel column, and the separator spans every
        // column.
        double[][] demoSize = { {0.37, 80, 200, 80, 0.63  }, // columns
		                        { 40 , TableLayout.PREFERRED, 5, 35, 20,
		                          2, 10, } };// rows
		JPanel demoPanel = new JPanel(new TableLayout(demoSize));
		if (allowQuickEventSetup) {
            msg = new StringBuffer("<html><font size=5><").append(b).append(">Demo your storefront in 30 seconds!</").append(b).append(">").toString();
            demoPanel.add(new JLabel(msg,SwingConstants.CENTER), "1,1,3,1");
                
            jbtnFreeDemo = new JButton( "<html><font size=4><strong>FREE</strong> Storefront Demo" );
            jbtnFreeDemo.addActionListener(this);
            // actionPerformed runs this command's setupQuickStorefront on a new thread.
            jbtnFreeDemo.setActionCommand("buildstorefrontpreview");
            demoPanel.add(jbtnFreeDemo, "2,3");

            JSeparator jsep = new JSeparator();
            demoPanel.add(jsep, "0,5,4,5");
        }

        // Drops the previous view. The demo panel goes into the top centre cell even when it is
        // empty.
        removeAll();
        add(demoPanel, "2,1");

        
        
        // Two column groups, 0-1 and 3-4, are split by a 50-pixel gap. The rows alternate
        // headings, descriptions and single-button panels, and the help heading spans both groups.
        double[][] size = {
                { TableLayout.PREFERRED, 130, 50, TableLayout.PREFERRED, 130 },
                { panelTwoSpacerHeight, 35,
                  20, TableLayout.PREFERRED, 25,
                  22, 5, TableLayout.PREFERRED, 35, 22,
                  15, TableLayout.PREFERRED, 25, 22,
                  5, 22 } };// rows
        JPanel contentPanel = new JPanel(new TableLayout(size));
        
        msg = new StringBuffer("<html><font size=5><").append(b).append(">Online Storefronts</").append(b).append(">").toString();
        contentPanel.add(new JLabel(msg), "0,1,1,1");
        msg = "<html><font size=4>Host your photos online for your<br>customers to view and purchase.";
        contentPanel.add(new JLabel(msg), "0,3,1,3");


        msg = new StringBuffer("<html><font size=4><").append(b).append(">Create and Review Events</").append(b).append(">").toString();
        contentPanel.add(new JLabel(msg), "0,5,1,5");
        
        
        // Add a button so users can actually use one of the web albums
        double[][] tempSize = {   { TableLayout.PREFERRED },{ TableLayout.PREFERRED } };
        JPanel tempPanel = new JPanel(new TableLayout(tempSize));

        onlineButton = new JButton("Online Account & Storefront");
        onlineButton.addActionListener(this);
        onlineButton.setActionCommand("onlineecommerce");
        // maxButtonWidth keeps the widest preferred width among the four buttons, so all four can
        // be given one width at the end.
        if (onlineButton.getPreferredSize().getWidth() > maxButtonWidth) {
            maxButtonWidth = onlineButton.getPreferredSize().getWidth();
        }
        tempPanel.add(onlineButton, "0,0");
        contentPanel.add(tempPanel, "0,7");

        
        
        // add some online information buttons
        double[][] centerPanelSize = {{ 0.37, TableLayout.PREFERRED, 0.63 },{ 22 }};
        JPanel centerPanel = new JPanel(new TableLayout(centerPanelSize));
        msg = new StringBuffer("<html><font size=4><").append(b).append(">Online Help & Pricing Options</").append(b).append(">").toString();
        centerPanel.add(new JLabel(msg), "1,0");
        contentPanel.add(centerPanel, "0,9,4,9");
        
        tempPanel = new JPanel(new TableLayout(tempSize));

        storefrontInfoButton = new JButton("Storefront Information");
        storefrontInfoButton.addActionListener(this);
        storefrontInfoButton.setActionCommand("howstorefrontswork");
        if (storefrontInfoButton.getPreferredSize().getWidth() > maxButtonWidth) {
            maxButtonWidth = storefrontInfoButton.getPreferredSize().getWidth();
        }
        tempPanel.add(storefrontInfoButton, "0,0");
        contentPanel.add(tempPanel, "0,11");
        

        
        msg = new StringBuffer("<html><font size=5><").append(b).append(">Online Album Review</").append(b).append(">").toString();
        contentPanel.add(new JLabel(msg), "3,1,4,1");
        msg = "<html><font size=4>Publish your matted and flush album designs<br>online for customer approval and feedback.";
        contentPanel.add(new JLabel(msg), "3,3,4,3");
        msg = new StringBuffer("<html><font size=4><").append(b).append(">Album Review and Activation</").append(b).append(">").toString();
        contentPanel.add(new JLabel(msg), "3,5,4,5");
        
        
        tempPanel = new JPanel(new TableLayout(tempSize));

      
        albumReviewButton = new JButton("Album Review");
        albumReviewButton.addActionListener(this);
        albumReviewButton.setActionCommand("albumhosting");
        if (albumReviewButton.getPreferredSize().getWidth() > maxButtonWidth) {
            maxButtonWidth = albumReviewButton.getPreferredSize().getWidth();
        }
        tempPanel.add(albumReviewButton, "0,0");
        contentPanel.add(tempPanel, "3,7");
                
        
        tempPanel = new JPanel(new TableLayout(tempSize));

        
        albumReviewInfoButton = new JButton("Album Review Information");
        albumReviewInfoButton.addActionListener(this);
        albumReviewInfoButton.setActionCommand("howalbumhostingworks");
        if (albumReviewInfoButton.getPreferredSize().getWidth() > maxButtonWidth) {
            maxButtonWidth = albumReviewInfoButton.getPreferredSize().getWidth();
        }
        tempPanel.add(albumReviewInfoButton, "0,0");
        contentPanel.add(tempPanel, "3,11");
        
        
        // If the preferred widths are 180, 150, 110 and 190, all four buttons become 190 pixels
        // wide, and each keeps its own height. Math.ceil rounds any fractional width up before the
        // int cast.
        onlineButton.setPreferredSize(new Dimension((int) Math.ceil(maxButtonWidth), (int) Math.ceil(onlineButton.getPreferredSize().getHeight())));
        storefrontInfoButton.setPreferredSize(new Dimension((int) Math.ceil(maxButtonWidth),(int) Math.ceil(storefrontInfoButton.getPreferredSize().getHeight())));
        albumReviewButton.setPreferredSize(new Dimension((int) Math.ceil(maxButtonWidth), (int) Math.ceil(albumReviewButton.getPreferredSize().getHeight())));
        albumReviewInfoButton.setPreferredSize(new Dimension((int) Math.ceil(maxButtonWidth), (int) Math.ceil(albumReviewInfoButton.getPreferredSize().getHeight())));
        // The no-argument showHome reads this right after this method returns, so it must point at
        // the new content.
        mainPane = contentPanel;

        add(contentPanel, "2,3");

        invalidate();
        validate();

        // Adding this panel to a new JScrollPane moves it out of its previous parent, since a
        // Swing component has one parent. The host then holds only that scroll pane.
        lastComponent = new JScrollPane(this);
        scrollPanel.removeAll();
        scrollPanel.add(lastComponent, "0,0");
        scrollPanel.invalidate();
        scrollPanel.validate();
        repaint();
    }

    /**
     * Shows the album review web page in a bordered pane between two Back buttons, all in a
     * 600-pixel centre column.
     */
    private void showHowAlbumDesignWorks() {

        double[][] mainSize = new double[][] { { 10, 0.5, 600, 0.5, 10 },	   // main columns
                											{ 10				// main rows
                											,TableLayout.PREFERRED
                											,TableLayout.PREFERRED
                											,TableLayout.PREFERRED
                											,TableLayout.FILL
                											,10 } };
		setLayout(new TableLayout(mainSize));
		
        double[][] size = { { 20, TableLayout.FILL, 20 },   // columns
                            { TableLayout.FILL, 20 } };// rows
        JPanel contentPanel = new JPanel(new TableLayout(size));
        contentPanel.setBorder(new LineBorder(Color.GRAY, 1));
        JEditorPane htmlDoc = null;
        try {
            // Opens the page from its URL. If that throws IOException, the catch puts a label
            // explaining the failure into the same cell.
            htmlDoc = new JEditorPane( "http://www.acmestudio.example/website2/lpds_files/album_review_overview.html" );
            
            htmlDoc.setEditable(false);
            contentPanel.add(htmlDoc, "1,0");
            
        } catch (IOException exception) {
            exception.printStackTrace();
            String msg = "<html><strong><font size=+1><br>There was a problem connecting to the Internet to load the" +
                                     " Album Review Overview. <br><br>Please visit the Acme Studio website www.acmestudio.example," +
                                     " and click on \"Online Services\" to find out more about our Album Review service";
            contentPanel.add(new JLabel( msg ), "1,0");
        }
        
        mainPane = contentPanel;

        removeAll();
        // Each Back button is 85 pixels wide inside 10-pixel margins. One sits above the content
        // and one below, and both send backtomainpagefrombrowser, which redraws the home page.
        double[][] bsize = { { 0, 85, TableLayout.FILL },
        				     { 10, TableLayout.FILL,10 } }; // back to storefront button
		JPanel bpnl = new JPanel(new TableLayout(bsize));
		JButton jbtn = new JButton("<html><font size=4>&lt;&nbsp;Back");
		jbtn.addActionListener(this);
		jbtn.setActionCommand("backtomainpagefrombrowser");
		bpnl.add(jbtn, "1,1");
		add(bpnl, "2,1");

        add(contentPanel, "2,2");
        
		bpnl = new JPanel(new TableLayout(bsize));
		jbtn = new JButton("<html><font size=4>&lt;&nbsp;Back");
		jbtn.addActionListener(this);
		jbtn.setActionCommand("backtomainpagefrombrowser");
		bpnl.add(jbtn, "1,1");
		add(bpnl, "2,3");

		invalidate();
        validate();

		scrollPanel.removeAll();
        // Unlike showHome, this scroll pane isn't stored in lastComponent.
        scrollPanel.add(new JScrollPane(this), "0,0");
        scrollPanel.invalidate();
        scrollPanel.validate();
        repaint();
    }

    /**
     * Uses the same layout and Back buttons as showHowAlbumDesignWorks, with the storefront
     * overview page and its own failure message.
     */
    private void showHowStorefrontWorks() {

        double[][] mainSize = new double[][] { { 10, 0.5, 600, 0.5, 10 },	   // main columns
                											{ 10				// main rows
                											,TableLayout.PREFERRED
                											,TableLayout.PREFERRED
                											,TableLayout.PREFERRED
                											,TableLayout.FILL
                											,10 } };
		setLayout(new TableLayout(mainSize));
		
        double[][] size = { { 20, TableLayout.FILL, 20 },   // columns
                            { TableLayout.FILL, 20 } };// rows
        JPanel contentPanel = new JPanel(new TableLayout(size));
        contentPanel.setBorder(new LineBorder(Color.GRAY, 1));
        JEditorPane htmlDoc = null;
        try {
            htmlDoc = new JEditorPane( "http://www.acmestudio.example/website2/lpds_files/online_storefront_overview.html" );
            
            htmlDoc.setEditable(false);
            contentPanel.add(htmlDoc, "1,0");
            
        } catch (IOException exception) {
            exception.printStackTrace();
            String msg = "<html><strong><font size=+1><br>There was a problem connecting to the Internet to load the" +
                                     " Storefront Overview. <br><br>Please visit the Acme Studio website www.acmestudio.example," +
                                     " and click on \"Online Services\" to find out more about our Storefronts";
            contentPanel.add(new JLabel( msg ), "1,0");
        }
        
        mainPane = contentPanel;

        removeAll();
        double[][] bsize = { { 0, 85, TableLayout.FILL },
        				     { 10, TableLayout.FILL,10 } }; // back to storefront button
		JPanel bpnl = new JPanel(new TableLayout(bsize));
		JButton jbtn = new JButton("<html><font size=4>&lt;&nbsp;Back");
		jbtn.addActionListener(this);
		jbtn.setActionCommand("backtomainpagefrombrowser");
		bpnl.add(jbtn, "1,1");
		add(bpnl, "2,1");

        add(contentPanel, "2,2");
        
		bpnl = new JPanel(new TableLayout(bsize));
		jbtn = new JButton("<html><font size=4>&lt;&nbsp;Back");
		jbtn.addActionListener(this);
		jbtn.setActionCommand("backtomainpagefrombrowser");
		bpnl.add(jbtn, "1,1");
		add(bpnl, "2,3");

		
		invalidate();
        validate();

        scrollPanel.removeAll();
        scrollPanel.add(new JScrollPane(this), "0,0");
        scrollPanel.invalidate();
        scrollPanel.validate();
        repaint();
    }
    
    
    public void setNoReload(boolean noReload) {
        this.noReload = noReload;
    }

    /**
     * Unless noReload is set, a new project discards the browser and returns to the home page, so
     * the next storefront view builds a fresh browser.
     */
    public void setProject(ImageProject iProj) {
        if (!noReload) {
            browser = null;
            removeAll();
            showHome();
        }
    }

    /**
     * Passes false to loginUser so the home page isn't redrawn after the login window closes, just
     * before the browser view replaces it.
     */
    public void showStorefront1() {
        // The checks and login run on a new thread; the layout changes below are passed to the
        // event dispatch thread.
        Thread t = new Thread(new Runnable() {
            public void run() {
                // The wait dialog is placed using getMainComponentBounds, which needs mainPane to
                // be showing on screen.
                MessageDialog md = getConnectionMessageDialog();
                if (!isOnLine(md)) {
                    return;
                }
                if (!loginUser(md, false)) {
                    md.dispose();
                    return;
                }
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        double[][] size = { { 10, TableLayout.FILL, 10 },
                                { 10, TableLayout.FILL, 10 } };
                        setLayout(new TableLayout(size));
                        showBrowser();
                    }
                });
                // The wait dialog closes half a second after the layout change is queued, not when
                // that change has finished.
                try {
                    Thread.sleep(500);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                md.dispose();
            }
        });
        t.start();
    }

    /**
     * Creates the wait dialog, shows it centred on the current main pane and returns it; callers
     * close it with dispose.
     */
    private MessageDialog getConnectionMessageDialog() {
		MessageDialog md = new MessageDialog(imageMain,
		        "Please Wait..", "Testing Internet Connection...",
		        SystemResources.getImageIcon("hourglass.gif"), false);
		md.setLocation(SwingUtils.getLocationRelativeTo(md
		        .getSize(), getMainComponentBounds()));
		md.setVisible(true);
		return md;
	}

    /**
     * Like showStorefront1, this one runs on a new thread. The AlbumDesignHosting it
     * creates is kept for showAlbumDesignFeedbackGUI.
     */
    private void showAlbumHosting1() {
        // Login here uses the one-argument loginUser, so the home page is redrawn if the login
        // window was needed. If building AlbumDesignHosting throws, the wait dialog closes and an
        // error message is queued instead of a view change.
        Thread t = new Thread(new Runnable() {
            public void run() {
                MessageDialog md = getConnectionMessageDialog();

                if (!isOnLine(md)) {
                    return;
                }
                if (!loginUser(md)) {
                    md.dispose();
                    return;
                }
                try {
                    albumDesignHosting = new AlbumDesignHosting(imageMain,WebAlbumManager.this);
                } catch (Exception e) {
                    md.dispose();
                    String msg = "<html>There was an error connecting to the Acme Studio server. "
                        +"<p>Please wait a few minutes and try again. If <p>this problem" +
                                         " persists please report it to Acme Studio.";
                    SwingUtils.showMessageLater(imageMain, msg, "Error Connecting", JOptionPane.WARNING_MESSAGE);  
                    e.printStackTrace();
                    
                    return;
                }

                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        double[][] size = { { 10, TableLayout.FILL, 10 },
                                { 10, TableLayout.FILL, 10 } };
                        setLayout(new TableLayout(size));
                        removeAll();
                        add(albumDesignHosting, "1,1");
                        invalidate();
                        validate();
                        repaint();
                    }
                });

                try {
                    Thread.sleep(500);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                md.dispose();
            }
        });
        t.start();
    }

    /**
     * Shows a browser page with a Back button that returns to the album hosting view. An existing
     * browser is reused and pointed at url with params.
     */
    public void showAlbumDesignFeedback(String url, ArrayList params) {
        if (browser == null) {
            browser = new StorefrontBrowser(this, url, params);
        } else {
            browser.setPageWithParameters(url, params);
        }

        removeAll();
        scrollPanel.removeAll();

        int s = 5;
        double[][] size = {
                { s, TableLayout.PREFERRED, TableLayout.FILL, s },
                { s, TableLayout.PREFERRED, 10, TableLayout.FILL, s } };
        setLayout(new TableLayout(size));

        JButton jbtn = new JButton(
                "<html><font size=4>&lt;&nbsp;Back to Album Design Hosting");
        jbtn.addActionListener(this);
        jbtn.setActionCommand("backtouserfeedbackwindow");
        add(jbtn, "1,1");

        add(browser, "1,3,2,3");
        invalidate();
        validate();

        // This panel goes straight into the host without a scroll pane, so the browser fills the
        // space.
        scrollPanel.add(this, "0,0");
        scrollPanel.invalidate();
        scrollPanel.validate();
        scrollPanel.repaint();

        repaint();
    }
    
    /**
     * Points the browser at destinationPage with parameters, creating it if needed, then shows it
     * through showBrowser().
     */
    public void showBrowser(String destinationPage, ArrayList parameters) {
        if (browser == null) {
            browser = new StorefrontBrowser(this, destinationPage, parameters);
        } else {
            browser.setPageWithParameters(destinationPage, parameters);
        }
        showBrowser();
    }

    public void showBrowser() {
        if ((browser == null) || SystemPreferences.isMac) {  // always load the welcome screen on Mac
            browser = new StorefrontBrowser(this, BROWSER_PAGE_WELCOME_SCREEN, null);
        }
        removeAll();
        scrollPanel.removeAll();

        int s = 5;
        double p = TableLayout.PREFERRED, f = TableLayout.FILL;
        // Column 1 holds the return button. The FILL column 2 pushes the login label in column 3
        // and the Logout button in column 5 to the right. The browser spans columns 1 to 5 in the
        // filling row 3.
        double[][] size = { { s, p, f, p, s, p, 10 }, { s, p, 10, f, s } };
        setLayout(new TableLayout(size));

        JButton jbtn = new JButton("<html><font size=4>&lt;&nbsp;Return to Storefront Main Page");
        jbtn.addActionListener(this);
        jbtn.setActionCommand("backtomainpagefrombrowser");
        add(jbtn, "1,1");

        // The label reads the user name from the stored preferences, not from
        // photographerUserName.
        JLabel jlLogin = new JLabel(new StringBuffer("<html>Currently logged in as: <b>")
        		.append(WebAlbumPreferences.getUserName()).toString());
        add(jlLogin, "3,1");
        JButton jbLogout = new JButton("Logout");
        jbLogout.addActionListener(this);
        jbLogout.setActionCommand("logout");
        add(jbLogout, "5,1");

        add(browser, "1,3,5,3");
        invalidate();
        validate();

        scrollPanel.add(this, "0,0");
        scrollPanel.invalidate();
        scrollPanel.validate();
        scrollPanel.repaint();

        repaint();
    }

    /**
     * Returns false only when the user picks Cancel. Picking OK, or closing the prompt (which
     * gives -1), checks the connection again. The loop also ends once the passed dialog is no
     * longer visible, and then the result is true.
     */
    public boolean isOnLine(JDialog dialog) {
        boolean connected = SystemUtils.checkInternetConnection("http://www.acmestudio.example");
        boolean bCancel = false;
       
        while (!connected && dialog.isVisible()) {
            String strMessage = "<html>Please make sure you are connected to the Internet and then<p>" +
                                                       "press \"OK\".<p><p>If you feel that you have received this message in error please <p>" +
                                                       "check to see if your firewall is blocking the connection, then <p>restart the program.<p>" +
                                                       "<p><b>Firewall Tips:</b> If you have a firewall or anti-virus software such <p>" +
                                                       "as McAfee, Norton, or Zone Alarm you should try completely <p>turning off your firewall to see if you can stop this message <p>" +
                                                       "from appearing.<p><p>If you are running Windows XP, you should try disabling the XP  <p>" +
                                                       "firewall by going to Control Panel -> Network Connections -> <p>" +
                                                       "Properties -> Advanced, then uncheck the firewall button.";
            String[] options = { "Cancel", "OK" };
            int n = JOptionPane.showOptionDialog(dialog, strMessage,
                    "Unable to Connect to the Internet",
                    JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE, null,
                    options, options[1]);
            // Index 0 is Cancel because options lists Cancel first. Setting connected ends the
            // loop, and hiding the dialog is what the caller sees.
            if (n == 0){
            	bCancel = true;
            	connected = true;
            	dialog.setVisible(false);
            }
            else{
	            connected = SystemUtils.checkInternetConnection("http://www.acmestudio.example");
            }
        }
        return !bCancel;
    }
    
    public void closeManager() {
    }

    public ImageMain getImageMain() {
        return imageMain;
    }

    public static WebAlbumManager getInstance() {
        return me;
    }

    public boolean loginUser(final Window parent) {
        return loginUser(parent, true);
    }

    /**
     * Checks the stored credentials and opens the registration window only when they are missing
     * or rejected. On success it caches the photographer ID and user name.
     */
    public boolean loginUser(final Window parent, boolean updateHomeDisplay) {

        String uid = Registration.getPhotographerID();
        String uname = WebAlbumPreferences.getUserName();
        String pw = WebAlbumPreferences.getUserPassword();
        // An empty stored ID, user name or password forces the registration window without asking
        // the server.
        boolean ask = "".equals(uid) || "".equals(uname) || "".equals(pw);

        if (!ask) {
            try {
                // An IOException during the server check is treated like wrong credentials, so the
                // registration window is shown.
                ask = !WebAlbumUtils.isLoginCorrect(uid, pw);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                ask = true;
            }
        }

        if (ask) {
            final RegistrationManager rp = new RegistrationManager(parent,
                    parent.getBounds(), "full_process_step1", 
                    	false);

            // After the close synchronizer returns, the home page is redrawn if requested, and an
            // unfinished registration returns false.
            rp.getCloseSynchronizer().waitForClose();
            if (updateHomeDisplay) {
                showHome();
            }
            if (!rp.isRegistrationCompleted()) {
                return false;
            }
        }

        // These are cached only after a success, and the two getters below return them.
        photographerUserID = Registration.getPhotographerID();
        photographerUserName = WebAlbumPreferences.getUserName();
        return true;
    }

    /**
     * Empties the stored user name, password and photographer ID and saves the preferences. The
     * next loginUser then finds empty values and opens the registration window.
     */
    public void logoutUser() {
        WebAlbumPreferences.setUserName("");
        WebAlbumPreferences.setUserPassword("");
        WebAlbumPreferences.saveWebAlbumPreferences();
        Registration.setPhotographerID("");
        Registration.registerComponents(new ArrayList<>());

        photographerUserID = "";
        photographerUserName = "";
        // With the browser dropped, the next showBrowser builds a new one at the welcome page.
        browser = null;
    }

    /**
     * Returns mainPane's rectangle in screen coordinates. A pane 650 by 325 shown at screen point
     * (300, 200) gives (300, 200, 650, 325). getLocationOnScreen throws
     * IllegalComponentStateException if mainPane isn't showing.
     */
    public Rectangle getMainComponentBounds() {
        Point pt = mainPane.getLocationOnScreen();
        Rectangle r = mainPane.getBounds();
        r.setBounds(pt.x, pt.y, r.width, r.height);
        return r;
    }

    public String getPhotographerUserID() {
        return photographerUserID;
    }

    public String getPhotographerUserName() {
        return photographerUserName;
    }

    
    public Component getCenteredComponent() {
        return mainPane;
    }

    /**
     * Puts albumDesignHosting back in place of the feedback browser and drops that browser, so the
     * next feedback page builds a new one. scrollPanel already holds this panel from
     * showAlbumDesignFeedback.
     */
    private void showAlbumDesignFeedbackGUI() {
        removeAll();
        double[][] size = { { 10, TableLayout.FILL, 10 },
                { 10, TableLayout.FILL, 10 } };
        setLayout(new TableLayout(size));
        add(albumDesignHosting, "1,1");

        invalidate();
        validate();
        repaint();
        browser = null;
    }
    
	/**
	 * Runs on the thread that actionPerformed starts. It tests the connection, logs in and asks
	 * the server whether a demo is allowed. If it is, it creates a quick event for the current
	 * project and lab, uploads the project's images and adds products; if not, a message explains
	 * why. Any exception shows a connection error.
	 */
	public void setupQuickStorefront() {
       try {
           MessageDialog md = getConnectionMessageDialog();
           if (!isOnLine(md)) {
               return;
           }
           if (!loginUser(md)) {
               md.dispose();
               return;
           }
           md.dispose();
           String photographerID = Registration.getPhotographerID();
           
           if (WebAlbumUtils.isDemoAllowed(photographerID)) {
               ImageProject iProj = imageMain.getProject();
               String pw = WebAlbumPreferences.getUserPassword();
               String projectName = iProj.getProjectName();
               String projectID = iProj.getProjectID();
               String labID = imageMain.getLab().getLabID();
               String eventID = WebAlbumUtils
                       .createQuickEvent(photographerID, pw, projectName, projectID, labID);
               // Whitespace around the returned event ID is trimmed before it is used for the
               // upload and the products.
               eventID = eventID.trim();
               UploadStorefrontImages usi = new UploadStorefrontImages(iProj, eventID, photographerID, this, new ArrayList());
               usi.updateQuickAlbum();
               WebAlbumUtils.addQuickEventProducts(eventID, photographerID);
           }
           else {
               String message = "<html>You are not permitted to create a demo event for this account. This is either<br>" +
               		               "because you already have created a demo event with it or you have already<br>" +
               		               "selected a billing plan. If you would still like to see a sample event, you may<br>" +
               		               "view one by doing one the following:<br><br>(1) Log out of this account, create a new one, and then try again<br>" +
               		                                         "(2) If you already selected a pricing plan, simply create an event (please note<br>" +
               		                                                                                         "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;that this will be a live event)";
               SwingUtils.showMessageLater(imageMain, message, "Unable to Create Demo", JOptionPane.WARNING_MESSAGE);
           }
       } catch (Exception e) {
           String msg = "<html>There was an error connecting to the Acme Studio server. "
                   +"<p>Please wait a few minutes and try again. If <p>this problem" +
                                    " persists please report it to Acme Studio.";
           SwingUtils.showMessageLater(imageMain, msg, "Error Connecting", JOptionPane.WARNING_MESSAGE);  
           e.printStackTrace();
           return;
       }
   }
   
	public void actionPerformed(ActionEvent ae) {
        // A null command is ignored, and an unknown command falls through every branch and does
        // nothing.
        String cmd = ae.getActionCommand();
        if (cmd == null) {
            return;
        }

        if (cmd.equals("onlineecommerce")) {

            showStorefront1();

        } else if (cmd.equals("albumhosting")) {

        	showAlbumHosting1();

        } else if (cmd.equals("buildstorefrontpreview")) {

            // setupQuickStorefront contacts the server and opens dialogs, so it gets its own
            // thread rather than the event thread.
            new Thread(new Runnable() {
                public void run() {
                    setupQuickStorefront();
                }
            }).start();

        } else if (cmd.equals("backtomainpagefrombrowser")) {

            showHome();

        } else if (cmd.equals("logout")) {
            String msg = "If you log back in as another user, it may affect\nyour registration, although you may not see it\nuntil you reopen the program.";
	        int result = JOptionPane.showConfirmDialog(this, msg, "Are you sure you want to logout?", 
	                                    JOptionPane.YES_NO_OPTION,JOptionPane.WARNING_MESSAGE);
	        // The credentials are cleared and the home page redrawn only when the user answers
	        // Yes.
	        if (result == JOptionPane.YES_OPTION) {
	        	logoutUser();
	        	showHome();
	        }
        } else if (cmd.equals("howalbumhostingworks")) {
        	showHowAlbumDesignWorks();
        } else if (cmd.equals("howstorefrontswork")) {
        	showHowStorefrontWorks();
        } else if (cmd.equals("backtouserfeedbackwindow")) {
            showAlbumDesignFeedbackGUI();
            
        } 
	}
	
	/**
	 * The server session ID, set by setSessionID or taken over by getSessionURL; null until then.
	 */
	String sessionID = null;

	public String getSessionID() {
		return sessionID;
	}

	/**
	 * Keeps the previous ID when the query has no PHPSESSID value.
	 */
	public void setSessionID(String query) {
		HashMap params = WebAlbumUtils.getQueryValues(query);
		String sessID = (String) params.get("PHPSESSID");
		if (sessID == null) {
			return;
		}
		this.sessionID = sessID;
	}	
 
	/**
	 * Handles three cases. With no stored ID, it adopts the URL's ID if there is one and returns
	 * the URL unchanged. With a stored ID and none in the URL, it appends the stored ID. With
	 * both, it returns the URL unchanged.
	 */
	public URL getSessionURL(URL url) {
		URL newURL = null;
		HashMap map = WebAlbumUtils.getQueryValues(url.getQuery());
		String sessID = (String) map.get("PHPSESSID");
		if (sessionID == null) { // ein neuer Start
			if (sessID != null) {
				sessionID = sessID;
			}
			newURL = url;  
		} else if (sessID == null) { // mu durch unsere ersetzt werden
			String query = url.getQuery();
			if (query == null) {
				query = new StringBuffer("?PHPSESSID=").append(sessionID).toString();
			} else {
				query = new StringBuffer("?").append(query).append("&PHPSESSID=").append(sessionID).toString();
			}
			try {
				 // getPort gives -1 when the URL names no port, and then no port part is written.
				 String port = (url.getPort() != -1) ? new StringBuffer(":").append(String.valueOf(url.getPort())).toString() : "";
				 newURL = new URL(new StringBuffer(
						url.getProtocol()).append("://").append(url.getHost())
						.append(port).append(url.getPath()).append(query).toString());
			} catch (MalformedURLException e) {
			}
		} else {
			// When both carry an ID, the URL keeps its own and the stored one is left as it was.
			newURL = url;
		}
		return newURL;
	}

	public String getSessionURL(String url) throws MalformedURLException{
		// Converts through the URL version. A malformed string throws MalformedURLException from
		// new URL.
		return getSessionURL(new URL(url)).toExternalForm();
	}
}
