/*
 * Chooses the status panel shown for the product's licence state. getPanel returns an empty panel
 * when the required files are present and the product is both registered and activated; in every
 * other case it returns a single shared TrialPanel and registers it as a listener on the given
 * proxy. The TrialPanel shows "Trial" or "Error" next to an info button that opens a message
 * dialog, and it disables that button from a process start until that process finishes.
 */
package com.torberel.imagealigner.view;

import com.torberel.client.registration.Registration;
import com.torberel.imagealigner.ObservableNativeProxy;
import com.torberel.imagealigner.ProxyEvent;
import com.torberel.imagealigner.ProxyEventListener;
import com.torberel.imagealigner.Util;
import com.torberel.utils.SystemResources;

import info.clearthought.layout.TableLayout;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class RegistrationPanelManager {

    static class TrialPanel extends JPanel implements ProxyEventListener {
       void enableButton(boolean en) {
            info.setEnabled(en);
       }
       JButton info = new JButton(SystemResources.getImageIcon("image-aligner-help.png"));
        TrialPanel() {
            // -2 is TableLayout's preferred-size value: preferred-width label, 2-pixel gap,
            // 20-pixel button column, and one row of preferred height.
            double size[][] = { { -2, 2, 20 }, { -2 } };
            this.setLayout(new TableLayout(size));
            // Evaluated once, when the shared static instance is created, so the label does not
            // change if the check would later give a different result.
            String txt = Util.isFunctional() ? "Trial" : "Error";
            add(new JLabel(txt), "0,0");
            add(info, "2,0");
            info.setToolTipText("More info");
            info.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // The dialog is posted to the event queue, so it opens after the click handler
                    // has returned.
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            String msg = getMessage();
                            JOptionPane.showMessageDialog(null,msg ,"LP Image Aligner", JOptionPane.INFORMATION_MESSAGE);
                        }
                    });

                }
            });

        }
        /**
         * Built on every click, so the day count and remaining runs reflect the registration data
         * at the moment of the click.
         */
        String getMessage() {
            String msg = null;

            if (Util.isFunctional()) {
                Map m = Util.getRegInfo();
                msg = new StringBuffer("<html>Image Aligner tool is currently in trial mode.<br>You are allowed to use it for 25 times in 30 days,<br>whichever comes first.<br>Version: ").append(m.get("LP: version")).append(
                        "<br>").append("Number of days remaining: ").append(Registration.productDemoPeriod("LP Image Aligner")).append("<br>").append("Number of runs remaining: ").append(
                        m.get("LP: num_trial_runs_remaining")).toString();
            } else {
                msg = "The tool is not working because one or more required files are not found!";
            }

            return msg;
        }
        public void processStarted(ProxyEvent evt) {
            info.setEnabled(false);
        }
        public void progressChanged(ProxyEvent evt) {

        }
        public void processCanceled(ProxyEvent evt) {

        }
        public void processResumed(ProxyEvent evt) {

        }
        public void processWaiting(ProxyEvent evt) {

        }
        public void processFinished(ProxyEvent evt) {
            info.setEnabled(true);
        }
        public void fileGenerated(ProxyEvent evt) {

        }
        public void fileIncluded(ProxyEvent evt) {

        }

    }

    /**
     * One instance shared by every caller of getPanel; it is created when this class is loaded.
     */
    public static TrialPanel trialPanel = new TrialPanel();

    public static JPanel emptyPanel = new JPanel() {

    };

    public static JPanel getPanel(ObservableNativeProxy proxy) {
        if (Util.isFunctional()) {
            if (Registration.isProductRegistered("LP Image Aligner") && Util.isActivated()) {
                return emptyPanel;
            } else {
                // The trial panel is registered on the proxy each time this branch runs, so its
                // button follows that proxy's process events.
                proxy.addProxyListener(trialPanel);
                return trialPanel;
            }
        } else {
            proxy.addProxyListener(trialPanel);
            return trialPanel;
        }
    }

}
