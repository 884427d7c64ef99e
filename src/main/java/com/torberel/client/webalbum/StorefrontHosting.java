package com.torberel.client.webalbum;

import com.torberel.client.ImageMain;
import com.torberel.client.registration.Registration;
import com.torberel.utils.ProgressBarDialog;
import com.torberel.utils.SwingUtils;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;

import javax.swing.ButtonGroup;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

/**
 * This is a bit similar to signup, but will expect payment
 *
 */
public class StorefrontHosting extends JPanel implements ActionListener{
	
	protected ImageMain imageMain1 = null;
	private WebAlbumManager webAlbumManager1 = null;
	/**Used in info window**/
	private JTextField jtxtAccountPassword = null;
	private String photographerID = null;
	boolean bCancelUpload = false;
	private boolean bMaxImagesExceeded = false;
	/**Photographers may choose the pricing plan of paying a 
	 monthly flat rate or paying a percentage for each 
	 image sold*/
	private ButtonGroup pricingButtonGroup = null;
	private static final String PRICING_PER_IMAGE = "pricing_per_image";
	private static final String PRICING_MONTHLY = "pricing_monthly";
	private static final String PRICING_PARTNERSHIP = "pricing_partnership";
	private String currentPricing = null;
	private static final String STATUS_UNREGISTERED = "status_unregistered";
	private static final String STATUS_NO_PASSWORD = "status_no_password";
	private static final String STATUS_NOT_PAID = "status_not_paid";
	private static final String STATUS_OK = "status_ok";
	/**the global photographer status (may be unregistered, no password, 
	 not paid, or ready to upload images)**/
	private static String strPhotographerAccountStatus = null;

	/**
	 * 
	 * @param i1 the main application frame
	 */
	public StorefrontHosting(ImageMain i1, WebAlbumManager webAlbumManager1) throws Exception{
		this.imageMain1 = i1;
		this.webAlbumManager1 = webAlbumManager1;
		photographerID = webAlbumManager1.getPhotographerUserID();
		buildDisplay();
	}
	
	public void buildDisplay() throws Exception{
		String photographerID = Registration.getPhotographerID();
		// checkPhotographerStatus returns true in every case, so the browser is always shown and
		// the early return is never taken.
		boolean bShowLatest = checkPhotographerStatus(true);
		if (!bShowLatest)
			return;
		webAlbumManager1.showBrowser();
	}
	
	/**
	 * Checks whether the photographer's account allows showing the browser.
	 * @return always true
	 * @throws IOException 
	 */
	private boolean checkPhotographerStatus(final boolean displayWarnings) throws IOException{
		return true;
	}
	
	/**
	 * Display a message to the user that the internet connection is unavailable at this time
	 * 
	 */
	private void showConnectionMessage(String err){
		String msg = "<html>There was an error connecting to the PhotoLabCo server. <p>Please wait a few minutes and try again. If this"+
		"<p>problem persists please report this to PhotoLabCo:<p><p>"+err;
		SwingUtils.showMessageLater(imageMain1, msg, "Error Connecting", JOptionPane.WARNING_MESSAGE);
	}
	
	/**
	 * Shows a dialog window with a progress bar, and cancel button.  
	 * Disables cancel when not overriden.
	 * 
	 * @return a thread dialog for further processing
	 */
	private ProgressBarDialog.ThreadDialog getProgBar(){
		
		// Progress runs to 100, and the dialog is placed using the main frame's bounds.
		final ProgressBarDialog.ThreadDialog progBar = new ProgressBarDialog.ThreadDialog(imageMain1, 100, imageMain1.getBounds(), false);

		// Closing the window does not close it. It only asks the user, and choosing to cancel just
		// sets bCancelUpload for whatever polls it.
		progBar.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		progBar.addWindowListener(new WindowAdapter() {
		    public void windowClosing(WindowEvent e) {
		    	try{
		           // The question is posted for later, so the window-closing event returns before
		           // the modal dialog opens.
		           SwingUtilities.invokeLater(new Runnable(){
		        	   public void run(){
				    	   String strMessage = "<html><b>Do you want to cancel this upload?";
							String[] strOptions={"Cancel Upload","Continue"};
							int n = JOptionPane.showOptionDialog(progBar, strMessage, "Cancel Upload?", 
								JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE, null,
								strOptions, strOptions[1]);
							// 0 is the index of "Cancel Upload". Choosing "Continue" (1) or
							// dismissing the dialog (-1) leaves the flag unchanged.
							if (n == 0){
								bCancelUpload = true;
							}
		        	   }
		        	   
		           });
		    	}catch (Exception er){
		    		System.err.println("COULD NOT WAIT "+er);
		    	}
		    }
		});
		
		progBar.setStringPainted(true);
		return progBar;
	}
	

	
	/**
	 * Catches any actions, if there an exception, alter the user and allow a retry
	 * 
	 */
	public void actionPerformed(ActionEvent ae){

		boolean success = false;
		// Retries performAction until it succeeds or the user picks "Cancel". Every exception,
		// whatever its cause, is reported as a connection problem.
		while (!success){
			try{
				performAction(ae);
				success = true;
			}catch (Exception e){
	        	String msg = "<html>There was a problem connecting to the PhotoLabCo server <p><p>"+e.toString()+"<p><p>"+
	        	"Do you want to try again?";
	        	String[] options = {"Cancel", "Try Again"};
	        	int n = JOptionPane.showOptionDialog(imageMain1, msg, "Trouble Connecting", 
	        		JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE, null, options, options[1]);
	        	// Only "Try Again" (1) runs the loop again; "Cancel" (0) and closing the dialog (-1) stop.
	        	if (n != 1){
	        		//user cancelled, stop retrying
	        		success = true;
	        		repaint();
	        	}
			}
		}
	}
	
	private void performAction(ActionEvent ae) throws Exception{
		String cmd = ae.getActionCommand();
		// Events without a command are ignored.
		if (cmd == null)
			return;
		if (cmd.equals("backwelcome")){
			webAlbumManager1.showHome();
		}else if (cmd.equals("pricingoptionselected")){
			// The source must be a Component. Its name is kept as the chosen pricing plan.
			String pricingOptionSelected = ((Component)ae.getSource()).getName();
			this.currentPricing = pricingOptionSelected;
		}
			
	}

}
