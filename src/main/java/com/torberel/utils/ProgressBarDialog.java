/*
 * Shows progress in small dialogs centered over a parent window. The outer class is itself the
 * progress bar: it wraps a JDialog and forwards calls such as setVisible, setTitle and dispose to
 * it, so callers can treat it like a dialog. The nested ThreadDialog and ThreadDialogWithMessage
 * are dialogs that own a bar. They implement Runnable so they can be shown through
 * SwingUtilities.invokeLater, and they forward value, maximum and string calls to that bar. The
 * outer class and ThreadDialogWithMessage also act as TaskbarListeners: ticks become the bar's
 * maximum and value, and text becomes its string.
 */
package com.torberel.utils;

import com.torberel.client.FrameMinimizedNotifier;
import com.torberel.client.ImageMain;
import com.torberel.core.ui.WindowPane;
import com.torberel.core.ui.common.TaskbarListener;
import com.torberel.ui.DisposableJDialog;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.WindowListener;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JProgressBar;

import layout.TableLayout;

public class ProgressBarDialog extends JProgressBar implements TaskbarListener {
	JDialog jDialog = null;
	/**
	 * Mirrors the bar's maximum; setMaximum keeps the two in step.
	 */
	int max = 0;
	int count = 1;
	Rectangle rBounds = null;
	Rectangle dialogBounds = null;
	/**
	 * Keeps JProgressBar's default 0 to 100 range, while max stays 0.
	 */
	public ProgressBarDialog(JDialog comp) {
		jDialog = new JDialog(comp);
		init(comp.getBounds());
	}
	public ProgressBarDialog(JDialog comp, int max, Rectangle rBounds) {
		super(0,max);
		jDialog = new JDialog(comp);
		this.max = max;
		init(rBounds);
	}	
	public ProgressBarDialog(JFrame comp, int max, Rectangle rBounds, boolean modal) {
		super(0,max);
		jDialog = new JDialog(comp);
		jDialog.setModal(modal);
		this.max = max;
		// Both paths lay out the dialog the same way; the modal flag has already been set on the
		// dialog above.
		if (!modal) {
			init(rBounds);
		} else {
			initModal(rBounds);
		}
	}		
	
	private void init(Rectangle rBounds) {
		this.rBounds = rBounds;
		// Centers the 325 by 50 dialog on rBounds: for bounds (100, 100, 800, 600) it lands at
		// (100 + 400 - 162, 100 + 300 - 50) = (338, 350).
		jDialog.setLocation((int) (rBounds.getX() + (rBounds.getWidth()/2) - 162), (int) (rBounds.getY() + (rBounds.getHeight()/2) - 50));
		jDialog.setResizable(false);
		jDialog.setSize(new Dimension(325,50));
		// The bar itself becomes the dialog's content.
		jDialog.getContentPane().add(this);
		jDialog.getContentPane().validate();

		Rectangle barBounds = this.getBounds();
		dialogBounds = new Rectangle(barBounds.x-10,barBounds.y-20,barBounds.width+20,barBounds.height+30);
		dialogBounds = barBounds;
	}
	
	private void initModal(Rectangle rBounds) {
		this.rBounds = rBounds;
		jDialog.setLocation((int) (rBounds.getX() + (rBounds.getWidth()/2) - 162), (int) (rBounds.getY() + (rBounds.getHeight()/2) - 50));
		jDialog.setResizable(false);
		jDialog.setSize(new Dimension(325,50));
		jDialog.getContentPane().add(this);
		jDialog.getContentPane().validate();

		Rectangle barBounds = this.getBounds();
		dialogBounds = new Rectangle(barBounds.x-10,barBounds.y-20,barBounds.width+20,barBounds.height+30);
		dialogBounds = barBounds;
	}	
	
	public void setMaximum(int max) {
		super.setMaximum(max);
		this.max = max;
	}
	
	public void setValue(int val) {
		super.setValue(val);
		// On platforms other than Mac the bar repaints synchronously, so the new value is drawn at
		// once instead of waiting for a queued repaint.
		if (!SystemPreferences.isMac) this.paintImmediately(0, 0, this.getWidth(), this.getHeight());	
	}
	public void setVisible(boolean b) {
		// Shows or hides the wrapping dialog rather than only the bar component; hideProgressBar
		// relies on this.
		jDialog.setVisible(b);
	}
	public void dispose() {
		jDialog.dispose();
	}
	public void setTitle(String strTitle) {
		jDialog.setTitle(strTitle);
	}
	/**
	 * @param wl
	 * @see java.awt.Window#addWindowListener(java.awt.event.WindowListener)
	 */
	public void addWindowListener(WindowListener wl) {
		jDialog.addWindowListener(wl);
	}
	public void setModal(boolean b) {
		jDialog.setModal(b);
	}
	/**
	 * @param operation
	 * @see javax.swing.JDialog#setDefaultCloseOperation(int)
	 */
	public void setDefaultCloseOperation(int operation) {
		jDialog.setDefaultCloseOperation(operation);
	}
	/**
	 * 
	 * @see javax.swing.JDialog#toFront()
	 */
	public void toFront() {
		jDialog.toFront();
	}
	
	//TaskbarListener implementation
	
	public void configProgressTick(int tick)
	{
		// Goes through the override above, so the max field follows the tick count.
		this.setMaximum(tick);
	}
	
	public void updateProgressTick(int tick)
	{
		this.setValue(tick);
	}
	
	public void updateProgressText(String text)
	{
		this.setString(text);
	}
	
	public void updateBriefingText(String text)
	{
		// Do nothing
	}
	
	public void hideProgressBar()
	{
		this.setVisible(false);
	}
	
	public void hideBriefingBar()
	{
		// Do nothing
	}
	
	public boolean continueProcessing()
	{
		// Always true, so a task polling this listener is never told to stop from here.
		return true;
	}
		
	public boolean continueProcessing(boolean continueProcessing)
	{
		return true;
	}
	
	public int getCurrentProgressTick()
	{
		return this.getValue();
	}
	
	public int getMaximumProgressTick()
	{
		return this.getMaximum();
	}
	
	public boolean getIsStringPainted()
	{
		return this.isStringPainted();
	}
	
	public WindowPane getParentWindow()
	{
		// Returns the nearest WindowPane enclosing the bar, or null when there is none.
		return (WindowPane) javax.swing.SwingUtilities.getAncestorOfClass(WindowPane.class, this);
	}
	
	public void initProgressBar()
	{
		// Do nothing
	}	
	
	public void stopProgressBar()
	{
		// Do nothing
	}

	/**
	 * Dialog holding a progress bar; run only shows it, so passing the dialog to invokeLater
	 * displays it on the Swing thread.
	 */
	public static class ThreadDialog extends DisposableJDialog implements Runnable {
		JProgressBar bar;
		Rectangle rBounds;
		int max = 0;
		
		public ThreadDialog(JDialog parentComponent,int max, Rectangle rBounds) {
			super(ImageMain.mainImageMain,parentComponent, "", true);
			this.max = max;
			this.rBounds = rBounds;
			
			init();
		}
		
		public ThreadDialog(JDialog parentComponent,int max, Rectangle rBounds, boolean bModal) {
			super(ImageMain.mainImageMain,parentComponent, "", bModal);
			this.max = max;
			this.rBounds = rBounds;
			init();
		}
		
	
		public ThreadDialog(JFrame parentComponent,int max, Rectangle rBounds, boolean bModal) {
			super(ImageMain.mainImageMain,parentComponent, "", bModal);
			this.max = max;
			this.rBounds = rBounds;
			init();
		}
		
		public ThreadDialog(FrameMinimizedNotifier notifier, int max, boolean bModal) {
			super(notifier,(JFrame)notifier, "", bModal);
			this.max = max;
			// Requires the notifier to be a JFrame: it is cast both for the parent and for the
			// bounds to center on.
			this.rBounds = ((JFrame) notifier).getBounds();
			init();
		}
				
		private void init() {
			int height = 50;
			if (SystemPreferences.isMac) {
				// Mac dialogs are 30 pixels high instead of 50.
				height = 30;
			}
			this.setSize(new Dimension(325,height));
			// Same centering as the outer class, offsetting by about half the 325 width and a
			// fixed 50 upward.
			this.setLocation((int) (rBounds.getX() + (rBounds.getWidth()/2) - 162), (int) (rBounds.getY() + (rBounds.getHeight()/2) - 50));
			this.setResizable(false);
			// The range is 0 to max; a max of 0 leaves the bar empty until setMaximum is called.
			bar = new JProgressBar(0,max);
			this.getContentPane().setLayout(new BorderLayout());
			this.getContentPane().add(bar,BorderLayout.CENTER);
			
			this.getContentPane().validate();
			
		}
		
		public void run() {
			this.setVisible(true);
		}
		
		public void setValue(int val) {
			if (bar != null) bar.setValue(val);
		}
		
		public void setStringPainted(boolean b) {
			bar.setStringPainted(b);
		}
		
		public void setString(String s) {
			bar.setString(s);
		}
		
		public void setMaximum(int x) {
			bar.setMaximum(x);
		}
		
		public void setLocation(Rectangle bounds) {
			// Recenters over new bounds with the same fixed 162 and 50 offsets.
			this.setLocation((int) (bounds.getX() + (bounds.getWidth()/2) - 162), (int) (bounds.getY() + (bounds.getHeight()/2) - 50));
		}
		
		public JProgressBar getProgessBar() {
			return bar;
		}
		
	}		
	
	/**
	 * Variant with an optional text label above the bar and a caller-chosen size; it also answers
	 * TaskbarListener calls through its bar.
	 */
	public static class ThreadDialogWithMessage extends DisposableJDialog implements Runnable, TaskbarListener {
		private JProgressBar bar;
		private Rectangle rBounds;
		private int max = 0;
		private int width = 325;
		private int height = 75;
		private String message = null;
		private String title = null;
		
		/**
		 * Constructors without max leave the bar at 0 to 0 until configProgressTick or setMaximum
		 * is called.
		 */
		public ThreadDialogWithMessage(JDialog parentComponent,Rectangle rBounds, boolean bModal, int w, int h, String title, String msg) {
			super(ImageMain.mainImageMain,parentComponent, "", bModal);
			this.rBounds = rBounds;
			this.width = w;
			this.height = h;
			this.title = title;
			this.message = msg;
			init();			
		}
		
		public ThreadDialogWithMessage(JDialog parentComponent,int max, Rectangle rBounds, boolean bModal, int w, int h, String title, String msg) {
			super(ImageMain.mainImageMain,parentComponent, "", bModal);
			this.max = max;
			this.rBounds = rBounds;
			this.width = w;
			this.height = h;
			this.title = title;
			this.message = msg;
			init();
		}
		
	
		public ThreadDialogWithMessage(JFrame parentComponent,int max, Rectangle rBounds, boolean bModal, int w, int h, String title, String msg) {
			super(ImageMain.mainImageMain,parentComponent, "", bModal);
			this.max = max;
			this.rBounds = rBounds;
			this.width = w;
			this.height = h;
			this.title = title;
			this.message = msg;
			init();
		}
						
		public ThreadDialogWithMessage(JFrame parentComponent, Rectangle rBounds, boolean bModal, int w, int h, String title, String msg) {
			super(ImageMain.mainImageMain,parentComponent, "", bModal);
			this.rBounds = rBounds;
			this.width = w;
			this.height = h;
			this.title = title;
			this.message = msg;
			init();
		}
		
		public ThreadDialogWithMessage(JFrame parentComponent, Rectangle rBounds, boolean bModal, int w, int h, String title, String msg, boolean forceMacToBeModal) {
			super(ImageMain.mainImageMain,parentComponent, "", bModal,forceMacToBeModal);
			this.rBounds = rBounds;
			this.width = w;
			this.height = h;
			this.title = title;
			this.message = msg;
			init();
		}
		
		
		private void init() {
			bar = new JProgressBar(0,max);
			
			// Three columns (30, fill, 30) and five rows (15, preferred, 10, 30, 15): the label
			// sits in row 1 spanning columns 1 and 2, and the bar in the 30-pixel row 3 of the
			// middle column.
			double[][] size = {{30,TableLayout.FILL,30},{15,TableLayout.PREFERRED,10,30,15}};
			this.getContentPane().setLayout(new TableLayout(size));
			this.setTitle(title);
			// A null or empty message adds no label.
			if (message != null && !"".equals(message)) {
				JLabel jl = new JLabel(message);
				this.getContentPane().add(jl,"1,1,2,1");
			}
			this.getContentPane().add(bar,"1,3");
			
			// pack first sizes the dialog to the layout, but the setSize below replaces that with
			// the given width and height.
			this.pack();
			// Centers horizontally by width/2 but lifts the dialog by its full height: width 400
			// and height 100 over (0, 0, 1000, 800) give (300, 300).
			this.setLocation((int) (rBounds.getX() + (rBounds.getWidth()/2) - width/2), (int) (rBounds.getY() + (rBounds.getHeight()/2) - height));
			this.setResizable(false);
			System.out.println("PROG BAR PREFERRED SIZE: "+this.getContentPane().getPreferredSize());
			this.setSize(new Dimension(width,height));
			this.getContentPane().validate();
			
		}
		
		public void run() {
			this.setVisible(true);
		}
		
		public void setValue(int val) {
			if (bar != null) bar.setValue(val);
		}
		
		public void setStringPainted(boolean b) {
			bar.setStringPainted(b);
		}
		
		public void setString(String s) {
			bar.setString(s);
		}
		
		public void setMaximum(int x) {
			bar.setMaximum(x);
		}
		
		public void setLocation(Rectangle bounds) {
			// Uses the fixed 162 and 50 offsets, not this dialog's width and height.
			this.setLocation((int) (bounds.getX() + (bounds.getWidth()/2) - 162), (int) (bounds.getY() + (bounds.getHeight()/2) - 50));
		}
		
		public JProgressBar getProgessBar() {
			return bar;
		}
		
		//TaskbarListener implementation
		
		public void configProgressTick(int tick)
		{
			this.setMaximum(tick);
		}
		
		public void updateProgressTick(int tick)
		{
			this.setValue(tick);
		}
		
		public void updateProgressText(String text)
		{
			this.setString(text);
		}
		
		public void updateBriefingText(String text)
		{
			// Do nothing
		}
		
		public void hideProgressBar()
		{
			// Hides only the bar and leaves the dialog and its message on screen, whereas the
			// outer class hides its whole dialog.
			bar.setVisible(false);
		}
		
		public void hideBriefingBar()
		{
			// Do nothing
		}
		
		public boolean continueProcessing()
		{
			return true;
		}
			
		public boolean continueProcessing(boolean continueProcessing)
		{
			return true;
		}
		
		public int getCurrentProgressTick()
		{
			return bar.getValue();
		}
		
		public int getMaximumProgressTick()
		{
			return bar.getMaximum();
		}
		
		public boolean getIsStringPainted()
		{
			return bar.isStringPainted();
		}
		
		public WindowPane getParentWindow()
		{
			// Searches the bar's ancestors; the result is null when no WindowPane contains it.
			return (WindowPane) javax.swing.SwingUtilities.getAncestorOfClass(WindowPane.class, bar);
		}
		
		public void initProgressBar()
		{
			// Do nothing
		}	
		
		public void stopProgressBar()
		{
			// Do nothing
		}

	}

}
