package com.torberel.utils;

import com.torberel.client.ImageMain;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.awt.geom.Rectangle2D;
import java.lang.reflect.InvocationTargetException;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.Icon;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import layout.TableLayout;

/**
 A utilities class full of static methods.
 The methods control multithreading,
 common dialog displays, etc.
 */
 

public class SwingUtils
{

    
    /**
     * Blocks the caller until the dialog is dismissed. invokeAndWait throws an Error when called
     * on the event dispatch thread, so this must only be called from another thread. Returns false
     * if the wait fails or is interrupted.
     */
    public static boolean showMessageAndWait(final Component c, final String strMessage,final String strTitle,final int intMessageType)
    {
    	try
    	{
    	  	SwingUtilities.invokeAndWait(new Runnable()
        	{
				public void run()
				{
					JOptionPane.showMessageDialog(c,strMessage,strTitle,intMessageType);	
				}        		
        	});
    		return true;
    	}
    	catch(InvocationTargetException e)
    	{
    		System.err.println(" COULD NOT WAIT TO SHOW A MESSAGE IN THE SwingUtils.java CLASS " + e);
    		return false;
    	}
    	catch(InterruptedException e)
    	{
    		System.err.println(" COULD NOT WAIT TO SHOW A MESSAGE IN THE SwingUtils.java CLASS " +e);
    		return false;
    	}
    }
    
    /**
     * With createThread the dialog is still waited on: a worker thread does the invokeAndWait, and
     * this method blocks in worker.get() until that thread ends.
     */
    public static boolean showMessageAndWait(final Component c, final String strMessage,final String strTitle,final int intMessageType, boolean createThread)
    {
    	boolean result = true; 
    	if(createThread)
    	{
    		
    		final Runnable doRun = new Runnable()
    		{
    			public void run()
    			{
    				JOptionPane.showMessageDialog(c,strMessage,strTitle,intMessageType);
    			}
    		};
    		SwingWorker worker = new SwingWorker()
    		{
    			public Object construct()
    			{
    				Boolean result = new Boolean(true);
    				
    				try
    				{
    					SwingUtilities.invokeAndWait(doRun);  
    				}
    				catch(InvocationTargetException e)
		        	{
		        		System.err.println(" COULD NOT WAIT TO SHOW A MESSAGE IN THE SwingUtils.java CLASS " + e);
		        		result = new Boolean(false);
		        	}
		        	catch(InterruptedException e)
		        	{
		        		System.err.println(" COULD NOT WAIT TO SHOW A MESSAGE IN THE SwingUtils.java CLASS " +e);
		        		result = new Boolean(false);
		        	}
		        	return result;
    			}
    		};
    		if(SwingUtilities.isEventDispatchThread())
    		{
    			doRun.run();
    			return true;
    		}
    		worker.start();
    		// get() joins the worker thread, so the result is known only after the dialog is
    		// closed.
    		Object workerResult = worker.get();
    		result = workerResult != null && ((Boolean)workerResult).booleanValue();
    	}
    	else
    	{
    		result = showMessageAndWait(c,strMessage,strTitle,intMessageType);
    	}
    	return result;
    }
    
    public static void showMessageLater(final Component c, final Object message, final String strTitle,final int intMessageType)
    {
    	SwingUtilities.invokeLater(new Runnable()
    	{
    		public void run()
    		{
    			JOptionPane.showMessageDialog(c,message,strTitle,intMessageType);
    		}
    	});
    }
    
    /**
     * Centers the dialog inside centerBounds rather than over c. For example, bounds x=100,
     * width=800 and a 300-wide dialog give x = (800-300)/2 + 100 = 350. The offsets are not
     * clamped, so a dialog larger than the bounds starts above or left of them.
     */
    public static void showMessageLater(final Component c, final Object message, final String strTitle,final int intMessageType,final Rectangle2D centerBounds)
    {
    	SwingUtilities.invokeLater(new Runnable()
    	{
    		public void run()
    		{
    			JOptionPane optionPane = new JOptionPane(message,
                        intMessageType);
    			JDialog dialog = optionPane.createDialog(c, strTitle);
    			Point point = new Point((int)((centerBounds.getWidth()-dialog.getWidth())/2),
    					(int)((centerBounds.getHeight()-dialog.getHeight())/2));
    			point.setLocation(point.getX()+centerBounds.getX(), point.getY()+centerBounds.getY() );
    			dialog.setLocation((int)point.getX(), (int)point.getY() );
    			dialog.setVisible(true);    			           
    		}
    	});
    }
    
    /**
     * Runs construct() on a new thread once start() is called. The result is published through the
     * synchronized setValue/getValue, and finished() is then posted to the event dispatch thread.
     */
    public static abstract class SwingWorker {
		   private Object value;  // see getValue(), setValue()
		   private Thread thread;

		   /** 
		    * Class to maintain reference to current worker thread
		    * under separate synchronization control.
		    */
		   private static class ThreadVar {
		     private Thread thread;
		     ThreadVar(Thread t) { thread = t; }
		     synchronized Thread get() { return thread; }
		     synchronized void clear() { thread = null; }
		   }

		   protected ThreadVar threadVar;

		   /** 
		    * Get the value produced by the worker thread, or null if it 
		    * hasn't been constructed yet.
		    */
		   protected synchronized Object getValue() { 
		     return value; 
		   }

		   /** 
		    * Set the value produced by worker thread 
		    */
		   final synchronized void setValue(Object x) { 
		     value = x; 
		   }

		   /** 
		    * Compute the value to be returned by the <code>get</code> method. 
		    */
		   public abstract Object construct();

		   /**
		    * Called on the event dispatching thread (not on the worker thread)
		    * after the <code>construct</code> method has returned.
		    */
		   public void finished() {
		   }

		   /**
		    * Interrupts the worker thread.  Call this method
		    * to force the worker to stop what it's doing.
		    */
		   public void interrupt() {
		     // Clearing threadVar makes later get() calls return the current value at once,
		     // possibly null, instead of waiting.
		     Thread t = threadVar.get();
		     if (t != null) {
		       t.interrupt();
		     }
		     threadVar.clear();
		   }

		   /**
		    * Set the priority of the worker.  Call this method to 
		    * change the priority at which the worker executes or it will
		    * use the default priority of the thread that constructs it.
		    */
		   public void setPriority(int priority) {
		     Thread t = threadVar.get();
		     if (t != null) {
		       t.setPriority(priority);
		     }
		   }

		   /**
		    * Return the value created by the <code>construct</code> method.  
		    * Returns null if either the constructing thread or the current
		    * thread was interrupted before a value was produced.
		    * 
		    * @return the value created by the <code>construct</code> method
		    */
		   public Object get() {
		     // Loops until threadVar is cleared. The worker clears it in a finally block, so get()
		     // also returns when construct() throws.
		     while (true) {  
		       Thread t = threadVar.get();
		       if (t == null) {
		         return getValue();
		       }
		       try {
		         t.join();
		       }
		       catch (InterruptedException e) {
		         Thread.currentThread().interrupt(); // propagate
		         return null;
		       }
		     }
		   } 


		   /**
		    * Create a thread that will call the <code>construct</code> method
		    * and then exit.
		    */
		   public SwingWorker() {
		     final Runnable doFinished = new Runnable() {
		        public void run() { finished(); }
		     };

		     Runnable doConstruct = new Runnable() { 
		        public void run() {
		          try {
		            // If construct() throws, the exception leaves run() after the finally block,
		            // so finished() is never posted.
		            setValue(construct());
		          }
		          finally {
		            threadVar.clear();
		          }

		          SwingUtilities.invokeLater(doFinished);
		        }
		     };

		     // The thread is only created here; nothing runs until start().
		     Thread t = new Thread(doConstruct);
		     threadVar = new ThreadVar(t);
		   }

		   /**
		    * Start the worker thread.
		    */
		   public void start() {
		     Thread t = threadVar.get();
		     if (t != null) {
		       t.start();
		     }
		   }
		}

	/**
	 * No new thread is started. The worker's Runnable is queued on the event dispatch thread, so
	 * construct() and finished() both run there in later events.
	 */
	public static abstract class SwingDeferredWorker extends SwingWorker{
		public void start(){
			Thread t = threadVar.get();
			if(t != null){
			  SwingUtilities.invokeLater(t);
			}
		}
	}
	
	/**
	 * Depth-first: children are set before their parent. Containers without children are only set
	 * themselves. On any exception it returns false, and the part of the tree already visited
	 * stays changed.
	 */
	public static boolean enableEntireComponent(Container comp,boolean enabled){
		try{
			Component[] comps = comp.getComponents();
			for(int ct = 0; ct < comps.length;ct++){
				if(comps[ct] instanceof Container){
					if(((Container)comps[ct]).getComponentCount() == 0){
						//dont do anything
					}
					else{
						enableEntireComponent((Container)comps[ct],enabled);				
					}				
				}
				comps[ct].setEnabled(enabled);
			}
			comp.setEnabled(enabled);
		}
		catch(Exception e){
			System.err.println(" COULD NOT ENABLE COMPONENT " + e );	
			return false;		
		}		
		return true;
	}

	/**
	 * Depth-first search. Only JComponent children are descended into; other components are
	 * checked only for their own focus.
	 */
	public static boolean componentOrChildHasFocus(JComponent comp){
		if(comp.hasFocus()){
			return true;				
		}
		Component[] comps = comp.getComponents();
		for(int ct = 0; ct < comps.length;ct++){
			if(comps[ct] instanceof JComponent){
				if(((JComponent)comps[ct]).getComponentCount() == 0){
					//dont do anything
				}
				else{
					if(componentOrChildHasFocus((JComponent)comps[ct])){
						return true;
					}
				}				
			}
			if(comps[ct].hasFocus()){
				return true;
			}
		}	
		return false;		
	}


	/**
	 	Shows a message with a check box
	 	parent is the parent component,
	 	strMessage is the message to display,
	 	strTitle is the title of the window
	 	intOptionType is the same as OptionPane intOptionType
	 	intMsgType is the same as OptionPane intMsgType
	 	icon is the window icon
	 	strOptions is the same as OptionPane options
	 	strInitialSelection is the same as OptionPane initialSelection
	*/
	public static int showResolutionWarning(Component parent, String strMessage,String strTitle,int intOptionType,int intMsgType,Icon icon,String[] strOptions,String strInitialSelection){
		// One column and three rows: message, a 10-pixel gap, then the check box.
		double size[][] = {{TableLayout.PREFERRED},
			    			{TableLayout.PREFERRED,10,TableLayout.PREFERRED}			    			
			  		    };
		JPanel panel = new JPanel(new TableLayout(size));
		panel.add(new JLabel(strMessage),"0,0");
		
		JCheckBox jCheck = new JCheckBox("Don't show this message again for the rest of this project");
		panel.add(jCheck,"0,2");
		int n= JOptionPane.showOptionDialog(parent,panel,strTitle,intOptionType,intMsgType,icon,strOptions,strInitialSelection);
	
		// The choice is saved whichever option closed the dialog, including closing it without
		// choosing.
		if(jCheck.isSelected()){
			ImageMain.mainImageMain.getProject().bCheckRes=false;
			ImageMain.mainImageMain.getProject().saveProject();
		}
		return n;
	}

	public static int showNoRotationWarning(Component parent, String strMessage,String strTitle,int intOptionType,int intMsgType,Icon icon,String[] strOptions,String strInitialSelection){
		double size[][] = {{TableLayout.PREFERRED},
			    			{TableLayout.PREFERRED,10,TableLayout.PREFERRED}			    			
			  		    };
		JPanel panel = new JPanel(new TableLayout(size));
		panel.add(new JLabel(strMessage),"0,0");
		
		JCheckBox jCheck = new JCheckBox("Don't show this message again");
		panel.add(jCheck,"0,2");
		int n= JOptionPane.showOptionDialog(parent,panel,strTitle,intOptionType,intMsgType,icon,strOptions,strInitialSelection);
	
		// Persisted in the system preferences rather than the project, so it applies beyond the
		// current project.
		if(jCheck.isSelected()){
			SystemPreferences.setShowNoRotateWarning(false);
		}
		return n;
	}
	
	/**
	 * Escape disposes the window. The "CLOSE_WINDOW" key is fixed, so a second call for the same
	 * window replaces the earlier action.
	 */
	public static void addEscCloseListener(final Window escWindow){
		AbstractAction escape=new AbstractAction(){                                         
          public void actionPerformed(ActionEvent e){
  			escWindow.dispose();
          }			          
        };
          //Map escape key to the escape Action
      InputMap iMap = GlobalHotkeyManager.getInstance().getInputMap(escWindow);
	  iMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE,0),"CLOSE_WINDOW");
	  ActionMap aMap = GlobalHotkeyManager.getInstance().getActionMap(escWindow);
	  aMap.put("CLOSE_WINDOW",escape);	
	}


	/**
	 	parent is the parent component,
	 	strMessage is the message to display,
	 	strTitle is the title of the window
	 	intMsgType is the message type
	 	intOptionType is the same as OptionPane intOptionType
	 	icon is the window icon
	 	strOptions is the same as OptionPane options
	 	strInitialSelection is the same as OptionPane initialSelection
	 	strSelectedText is the text that will be in the box upon start up; the caret
	 	is placed at its end when it pops up for the user
	*/	
	public static String showGetInputText(Component parent, String strMessage,String strTitle, int intMsgType,int intOptionType,Icon icon,String[] strOptions,String strInitialSelection,final String strSelectedText){

		double size[][] = {{TableLayout.PREFERRED},
			    			{TableLayout.PREFERRED,10,TableLayout.PREFERRED}			    			
			  		    };
		JPanel panel = new JPanel(new TableLayout(size));
		panel.add(new JLabel(strMessage),"0,0");
		
		final JTextField jText = new JTextField(strSelectedText);
		panel.add(jText,"0,2");

		// createDialog returns a modal dialog, so show() below blocks until it is closed.
		JOptionPane pane = new JOptionPane(panel, intMsgType, intOptionType, icon,strOptions, strInitialSelection);
		JDialog dialog = pane.createDialog(parent,strTitle);
		dialog.addComponentListener(new ComponentAdapter(){
			public void componentShown(ComponentEvent ce){
				jText.grabFocus();
				// strSelectedText must not be null, because its length places the caret at the end
				// of the text.
				jText.setCaretPosition(strSelectedText.length());
			}
		});
		dialog.show();
		
		// The chosen option is discarded. The field text is returned whichever option closed the
		// dialog.
		pane.getValue();
		return jText.getText();
	}
	
	public static Point getLocationRelativeTo(Component child,Component parent){
		return getLocationRelativeTo(child.getSize(),parent.getBounds());
	}
	
	/**
	 * Centers componentSize over positionOver. For example, bounds (100,50,800,600) and size
	 * 300x200 give (100+400-150, 50+300-100) = (350,250). Negative results are raised to 0.
	 */
	public static Point getLocationRelativeTo(Dimension componentSize,Rectangle positionOver){
		Rectangle r = positionOver;
		Dimension dim = componentSize;
		int x = (int)(r.x + r.getWidth()/2d - dim.getWidth()/2d);
		int y = (int)(r.y + r.getHeight()/2d - dim.getHeight()/2d);
		x = x<0?0:x;
		y = y>0?y:0;
		return new Point(x,y);
	}	
	
	/**
	 * perct is a fraction of the screen holding the window. For example, 0.8 on 1920x1080 gives
	 * 1536x864 at offset (192,108). The clamp to 0 happens before the screen origin is added, so
	 * secondary screens keep their position.
	 */
	public static void setDimensionToPercentageOfScreen(Window window,double perct){
		Rectangle r = window.getGraphicsConfiguration().getBounds();		
		Dimension dim = new Dimension((int)(Math.round(r.getWidth()*perct)),(int)(Math.round(r.getHeight()*perct)));
		int x = (int)(r.getWidth()/2d - dim.getWidth()/2d);
		int y = (int)(r.getHeight()/2d - dim.getHeight()/2d);
		x = x<0?0:x;
		y = y>0?y:0;
		x = (int)(x + r.getX());
		y = (int)(y + r.getY());
		window.setSize(dim);
		window.setLocation(x,y);
	}
	
	/**
	 * Returns immediately without waiting for OK. A null c takes the unowned branch and is
	 * centered on the default screen.
	 */
	public static void showNonModalMessage(Window c,final String strMessage,final String strTitle){
		JDialog tmpDialog = null;
		if(c instanceof Frame){
			tmpDialog = new JDialog((Frame)c,strTitle,false);
		}
		else if(c instanceof Dialog){
			tmpDialog = new JDialog((Dialog)c,strTitle,false);
		}
		else{
			tmpDialog= new JDialog();
			tmpDialog.setTitle(strTitle);
			tmpDialog.setModal(false);
		}
		final JDialog jDialog = tmpDialog;
		jDialog.getContentPane().setLayout(new BorderLayout(10,10));
		jDialog.getContentPane().add(new JLabel(strMessage),BorderLayout.CENTER);
		JButton jbtn = new JButton("OK");
		jbtn.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent ae){
				jDialog.dispose();
			}
		});
		jDialog.getContentPane().add(jbtn,BorderLayout.SOUTH);
		jDialog.pack();
		if(c != null){
			jDialog.setLocation(getLocationRelativeTo(jDialog,c));
		}
		else{
			Dimension dim = Toolkit.getDefaultToolkit().getScreenSize();
			jDialog.setLocation((int)(dim.getWidth()/2d - jDialog.getWidth()/2),(int)(dim.getHeight()/2d - jDialog.getHeight()/2));
		}
		jDialog.setResizable(false);
		jDialog.setVisible(true);
	}



	/**
	 * Returns {Integer option index, Boolean check box state}.
	 */
	public static Object[] showMessageWithCheckBox(Component parent, String strMessage,String strTitle,int intOptionType,int intMsgType,Icon icon,String[] strOptions,String strInitialSelection,String textBoxLabel){
		double size[][] = {{TableLayout.PREFERRED},
			    			{TableLayout.PREFERRED,10,TableLayout.PREFERRED}			    			
			  		    };
		JPanel panel = new JPanel(new TableLayout(size));
		panel.add(new JLabel(strMessage),"0,0");
		
		JCheckBox jCheck = new JCheckBox(textBoxLabel);
		panel.add(jCheck,"0,2");
		int n= JOptionPane.showOptionDialog(parent,panel,strTitle,intOptionType,intMsgType,icon,strOptions,strInitialSelection);
		
		Boolean b = new Boolean(jCheck.isSelected());
		Object o[] = {new Integer(n),b};
		return o;
	}











	
	/**
	 * The dialog is returned unshown, and the caller shows and disposes it. A parent that is
	 * neither a Frame nor a Dialog leaves it unowned.
	 */
	public static JDialog buildPleaseWaitDialog(Window parent){
		JDialog dialog = new JDialog();
		
		if(parent instanceof Frame){
			dialog = new JDialog((Frame)parent);
		}
		else if(parent instanceof Dialog){
			dialog = new JDialog((Dialog)parent);
		}		
		dialog.setTitle("Updating");
		double size[][] = {{TableLayout.FILL},
	    	{TableLayout.FILL}			    			
	  		    };
		dialog.getContentPane().setLayout(new TableLayout(size));
	
		dialog.getContentPane().add(new JLabel("<html><font size=4><b><align=center>Please Wait..."),"0,0,c,c");
		int width = 175;
		// Made wider on Mac.
		if(SystemPreferences.isMac) width = 250;
		dialog.setResizable(false);
		dialog.setSize(width,50);
		return dialog;
	}
	
	/**
	 * Unlike buildPleaseWaitDialog, this one is shown before returning. It is non-modal, so the
	 * caller continues and must dispose it.
	 */
	public static JDialog buildPleaseWaitDialogWithCustomMessage(Window parent,String message){
		JDialog dialog = new JDialog();
		
		if(parent instanceof Frame){
			dialog = new JDialog((Frame)parent);
		}
		else if(parent instanceof Dialog){
			dialog = new JDialog((Dialog)parent);
		}		
		dialog.setTitle("Updating");
		double size[][] = {{TableLayout.PREFERRED},
	    	{TableLayout.PREFERRED}			    			
	  		    };
		dialog.getContentPane().setLayout(new TableLayout(size));
	
		dialog.getContentPane().add(new JLabel(message),"0,0,c,c");
		
		dialog.pack();
		dialog.setResizable(false);
		dialog.show();
		return dialog;
	}


}
