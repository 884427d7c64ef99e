package com.torberel.ui;

import com.torberel.utils.SwingUtils;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import layout.TableLayout;

/**
 * Colour dialog shaped like JColorChooser.createDialog. The constructor shows it; a modal one
 * returns only after it is closed. OK sends the command "OK" to the ok listener, Cancel (or
 * closing the window) sends "cancel" to the cancel listener. The events are queued on the event
 * thread, so they arrive after the constructor has returned and the caller has stored this
 * chooser; getColor() then gives the chosen colour, or null when none was chosen.
 */
public class LPColorChooser extends JDialog implements ActionListener {

	public static final String OK_COMMAND = "OK";
	public static final String CANCEL_COMMAND = "cancel";

	private JColorChooser chooser = null;
	private JCheckBox jcTransparent = null;
	private ActionListener okListener = null;
	private ActionListener cancelListener = null;
	private Color color = null;
	private boolean closed = false;

	/**
	 * @param invoker the component the dialog is placed beside, normally the colour button
	 * @param title dialog title
	 * @param modal whether the dialog blocks its owner
	 * @param ok listener told "OK"
	 * @param cancel listener told "cancel"
	 * @param initial colour shown first; alpha 0 starts with Transparent ticked
	 * @param owner a Frame, a JDialog or another dialog window
	 * @param placeAtInvoker place the dialog beside invoker rather than over owner
	 * @param allowTransparent offer a Transparent choice, which gives the colour with alpha 0
	 * @param showPreview show the chooser's preview panel
	 */
	public LPColorChooser(Component invoker, String title, boolean modal, ActionListener ok,
			ActionListener cancel, Color initial, Window owner, boolean placeAtInvoker,
			boolean allowTransparent, boolean showPreview) {
		super(owner, title, modal ? Dialog.ModalityType.APPLICATION_MODAL : Dialog.ModalityType.MODELESS);
		this.okListener = ok;
		this.cancelListener = cancel;

		chooser = new JColorChooser(initial == null ? Color.white : new Color(initial.getRGB() | 0xff000000));
		if (!showPreview)
			chooser.setPreviewPanel(new JPanel());

		double p = TableLayout.PREFERRED;
		double[][] size = { { 5, TableLayout.FILL, 5 }, { 5, TableLayout.FILL, 5, p, 5 } };
		getContentPane().setLayout(new TableLayout(size));
		getContentPane().add(chooser, "1,1");

		double[][] size2 = { { p, TableLayout.FILL, 80, 5, 80 }, { p } };
		JPanel btnPnl = new JPanel(new TableLayout(size2));
		if (allowTransparent) {
			jcTransparent = new JCheckBox("Transparent");
			jcTransparent.setSelected(initial != null && initial.getAlpha() == 0);
			btnPnl.add(jcTransparent, "0,0");
		}
		JButton jbtn = new JButton("OK");
		jbtn.setActionCommand(OK_COMMAND);
		jbtn.addActionListener(this);
		btnPnl.add(jbtn, "2,0");
		getRootPane().setDefaultButton(jbtn);
		jbtn = new JButton("Cancel");
		jbtn.setActionCommand(CANCEL_COMMAND);
		jbtn.addActionListener(this);
		btnPnl.add(jbtn, "4,0");
		getContentPane().add(btnPnl, "1,3");

		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				close(CANCEL_COMMAND);
			}
		});

		pack();
		if (placeAtInvoker && invoker != null && invoker.isShowing())
			setLocationRelativeTo(invoker);
		else if (owner != null)
			setLocation(SwingUtils.getLocationRelativeTo(this, owner));
		setVisible(true);
	}

	/**
	 * The chosen colour after OK, with alpha 0 when Transparent was ticked; null before OK or
	 * after Cancel.
	 */
	public Color getColor() {
		return color;
	}

	public void actionPerformed(ActionEvent ae) {
		close(ae.getActionCommand());
	}

	private void close(String cmd) {
		// OK and a close of the window can both arrive; only the first one counts.
		if (closed)
			return;
		closed = true;
		ActionListener listener = cancelListener;
		if (OK_COMMAND.equals(cmd)) {
			Color c = chooser.getColor();
			if (jcTransparent != null && jcTransparent.isSelected())
				c = new Color(c.getRed(), c.getGreen(), c.getBlue(), 0);
			color = c;
			listener = okListener;
		}
		setVisible(false);
		dispose();
		if (listener != null) {
			final ActionListener l = listener;
			final ActionEvent event = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, cmd);
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					l.actionPerformed(event);
				}
			});
		}
	}
}
