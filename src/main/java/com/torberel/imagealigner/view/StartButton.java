/*
 * A single button that starts an alignment run or asks a running one to stop, choosing by its
 * current label. On Start it checks Util.isValid and may show a registration prompt, then stops
 * and lists the images if the parent panel reports any without linked high-res files. Otherwise it
 * shows "Starting..." and, on a background thread, disables the options, gathers the target, tool,
 * options and file paths from the parent panel, runs the tool through the panel's proxy, and
 * deletes the temporary input. With any other label, a click disables the button, shows
 * "Canceling..." and calls stopProcessing on the proxy on a separate thread.
 */
package com.torberel.imagealigner.view;

import com.torberel.client.ImageMain;
import com.torberel.client.RegisterSoftware;
import com.torberel.imagealigner.ImageType;
import com.torberel.imagealigner.InputFileInfo;
import com.torberel.imagealigner.Options;
import com.torberel.imagealigner.OutputFileInfo;
import com.torberel.imagealigner.Tool;
import com.torberel.imagealigner.Util;
import com.torberel.utils.ImageData;
import com.torberel.utils.SwingUtils;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Iterator;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JOptionPane;

/**
 * The button that triggers the action. Once the alignment process has
 * started, this button can be used to cancel it.
 */
public class StartButton extends JButton {

	ImageAlignerPanel parent;
        
        /**
         * The listener compares getText() to START_TEXT, so any other label, including
         * STARTING_TEXT, makes a click a cancel.
         */
        static String START_TEXT = "Start";

        static String STARTING_TEXT = "Starting...";

        static String CANCEL_TEXT = "Cancel";

        static String CANCELING_TEXT = "Canceling...";

	StartButton(ImageAlignerPanel parent) {
		super();
		this.parent = parent;
                setText(START_TEXT);
		addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
                            final ImageAlignerPanel p = StartButton.this.parent;
                            if (getText().equals(START_TEXT)) {
                                // Continues only when the registration prompt reports a valid
                                // state.
                                if(!Util.isValid()){
                                    boolean b = showImageAlignerRegistrationMessage(null);
                                    if(!b){
                                        return;
                                    }
                                }
                                List unLinked = p.getUnlinkedImages();
                                if(unLinked.size() > 0){
                                    StringBuffer msg = new StringBuffer("<html>We could not find the high-res images for the following images:<br><br>");
                                    for(Iterator it = unLinked.iterator();it.hasNext();){
                                        ImageData img = (ImageData) it.next();
                                        msg.append(img.getName() + "<br>");
                                    }
                                    msg.append("<br>");
                                    msg.append("Note: Try re-linking the missing images by going to the Tools<br>icon on the top-right of the Light-Table.");
                                    // The warning is shown through SwingUtils.showMessageLater,
                                    // and the return leaves the label at Start so the user can
                                    // retry.
                                    SwingUtils.showMessageLater(null, msg, "Can't Locate High-res Images", JOptionPane.WARNING_MESSAGE);
                                    return;
                                }
                                setText(STARTING_TEXT);
				// The work runs off the event thread; the button is disabled there, and temporary
				// input is deleted only after execute returns.
				Thread th = new Thread(new Runnable() {
					public void run() {
						OptionsPanel opp = p.getOptionsPanel();
						opp.enableOptions(false);
						String targetFile = opp.getTarget();
						Tool currentTool = opp.getTool();
						Options op = opp.getSelectedOptions();
						String[] files = p.getFilePaths();
						InputFileInfo in = new InputFileInfo(ImageType.PHOTOGRAPHIC,
								ImageAlignerPanel.TEMP_DIR, files, targetFile);
						OutputFileInfo out = new OutputFileInfo(
								ImageAlignerPanel.TEMP_DIR, "", "LP-DA", "JPG");
						setEnabled(false);
						currentTool.execute(p.proxy, in, op, out);
						in.deleteTemp();
					}
				});
				th.start();
            } else {
                // Disabling first stops further clicks while the stop request runs on its own
                // thread.
                setEnabled(false);
                setText(CANCELING_TEXT);
                Thread t = new Thread(new Runnable() {
                    public void run() {
                        p.proxy.stopProcessing();
                    }
                });
                t.start();

            }
            }
		});
	}
        
        /**
         * Chooses the message by trial count: zero or fewer shows the used-all text, and otherwise
         * the expired text. "Register Now" has index 0, which equals YES_OPTION, so picking it
         * constructs a RegisterSoftware with the main window and returns false, and the caller
         * does not start. Cancel or closing the dialog returns a fresh Util.isValid() check.
         */
        public static boolean showImageAlignerRegistrationMessage(Component parent){
            int trialRuns = Util.getNumberOfTrialRuns();
            String msg = "<html>Please Note: The demo version of the Image Aligner tool has expired. <p>If you wish to continue using it, please register it now.";
            if(trialRuns <= 0) 
                msg = "<html>Please Note: You have used all the 25 montages the demo version allows. <p>If you wish to continue using it, please register it now.";
            String[] options = {"Register Now", "Cancel"};
            int n = JOptionPane.showOptionDialog(parent,
                            msg,
                            "Registration",
                            JOptionPane.YES_NO_OPTION,
                            JOptionPane.WARNING_MESSAGE,
                            null,
                            options,
                            options[0]);
            if(n == JOptionPane.YES_OPTION) {
                RegisterSoftware rsSoftware = new RegisterSoftware(ImageMain.mainImageMain,true);
                return false;
            }
		return Util.isValid();
	}

}
