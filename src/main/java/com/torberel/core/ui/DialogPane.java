/*
 * Base for Swing dialogs that build their layout on first use. Subclasses fill a content form in
 * loadDialogPane and release resources in dropDialogPane. This class wraps that content in an
 * outer WindowForm and, except in the two free modes, adds a console form of buttons chosen by the
 * dialog mode. showDialog loads and shows the dialog on the event dispatch thread, and when called
 * from another thread it waits there with invokeAndWait. One DialogPaneListener receives window
 * events and control events. A click whose action command matches a console tag hides the dialog
 * and is passed to the parent form listener, unless the subclass set the no-go code.
 * mDialogViewLocked is raised during loading, dropping, updating and event handling, so control
 * events that arrive meanwhile are dropped. The status code records the outcome for callers.
 */
package com.torberel.core.ui;

import com.torberel.core.ui.common.DialogInfoPane;
import com.torberel.core.ui.common.DialogStopPane;
import com.torberel.core.ui.common.DialogWarnPane;

import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.lang.reflect.InvocationTargetException;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.DocumentEvent;

public abstract class DialogPane
   extends JDialog
{
   private static final long   serialVersionUID = 1L;
   
   /**
    * Outcome codes kept in mStatusCode. The value stays at Null until a subclass sets Pass, Fail
    * or NoGo. NoGo keeps a console button press from closing the dialog.
    */
   public  static final int    DialogPaneNullCode = 0x0000;
   public  static final int    DialogPanePassCode = 0x0001;
   public  static final int    DialogPaneFailCode = 0x0002;
   public  static final int    DialogPaneNoGoCode = 0x0003;

   /**
    * The mode sets modality in construct and the console layout in loadConsolePane. The two free
    * modes get no console at all, and Info has no case in construct, so it keeps the JDialog
    * default.
    */
   public  static final int    DialogBaseMode      = 0x0000;
   public  static final int    DialogInfoMode      = 0x0001;
   public  static final int    DialogWarnMode      = 0x0002;
   public  static final int    DialogStopMode      = 0x0003;
   public  static final int    DialogSaveMode      = 0x0004;
   public  static final int    DialogFreeMode      = 0x0005;
   public  static final int    DialogFreeNoDecorationMode = 0x0006;


   private static final String TextDialogPaneFore = "OK";
   private static final String TextDialogPaneBack = "Cancel";
   private static final String TextDialogPaneInfo = "Close";
   private static final String TextDialogPaneSave = "Save";

   /**
    * Default console action commands. Info shares Back's tag and Save shares Fore's, so by default
    * Close sends the same command as Cancel and Save the same as OK.
    */
   private static final String CTagDialogPaneBack = "back-action";
   private static final String CTagDialogPaneFore = "fore-action";



   /**
    * Used only as a Runnable handed to invokeAndWait by showDialog, so run executes on the event
    * dispatch thread.
    */
   private  static class DialogThread
   extends Thread
   {
      final DialogPane dialogPane;

      private DialogThread(DialogPane pane)
      {
         dialogPane = pane;
      }

      public void run()
      {
         // Same load-then-show step as the on-thread branch of showDialog. A false result from
         // loadDialog is not reported back, and showDialog still returns true.
         if (dialogPane.dialogPaneLoaded() || dialogPane.loadDialog())
            dialogPane.showDialogPane();
      }
   }

   
   //---------------------------------------------------------------------------
   
   
   private final  DialogThread           mDialogThread         = new DialogThread(this);

   
   
   protected  int                        mDialogMode           = DialogBaseMode;
   
   protected      WindowPane             mParentPane;
   
   /**
    * mContentForm is filled by the subclass. mConsoleForm holds the buttons and is only built in
    * the modes that have a console.
    */
   protected      WindowForm             mContentForm;
   protected      WindowForm             mConsoleForm;
   
   protected      DialogPaneListener     mDialogPaneListener;
   /**
    * Receives console commands after the dialog hides. It is null when the JFrame constructor is
    * used, and then a console click only hides the dialog.
    */
   protected      WindowFormListener     mParentFormListener;
   
   
   
   /**
    * Loaded is true from a successful loadDialog until dropDialog. Locked is the re-entrancy guard
    * checked by DialogPaneListener.
    */
   private   boolean                     mDialogViewLoaded     = false;
   private   boolean                     mDialogViewLocked     = false;
   
   /**
    * Created in loadConsolePane. Each stays null until then, or when the mode has no such button,
    * which is why the tag setters test for null.
    */
   private   JButton                     mDialogForeBtn;
   private   JButton                     mDialogBackBtn;
  
   
   /**
    * The current tags are compared against each action command in
    * DialogPaneListener.actionPerformed. A tag set before loadDialog is used when the buttons are
    * built.
    */
   protected String                      mDialogPaneBackCTag   = CTagDialogPaneBack;
   protected String                      mDialogPaneForeCTag   = CTagDialogPaneFore;
   protected String                      mDialogPaneInfoCTag   = CTagDialogPaneBack;
   protected String                      mDialogPaneSaveCTag   = CTagDialogPaneFore;
   
   /**
    * Read through statusCode and the has*Code methods, including the show*Dialog helpers below.
    */
   protected int                         mStatusCode           = DialogPaneNullCode;
   

   // -------------------------------------------------------------------------------------------------
   
   
 
   public int   
   statusCode()
   {
      return mStatusCode;
   }
   
   public boolean  
   hasPassCode()
   {
      if (mStatusCode == DialogPanePassCode)
         return true;
      else
         return false;
   }
   
   protected void  
   setPassCode()
   {
      mStatusCode = DialogPanePassCode;
   }
   
   public boolean  
   hasFailCode()
   {
      if (mStatusCode == DialogPaneFailCode)
         return true;
      else
         return false;
   } 
   
   protected void 
   setFailCode()
   {
      mStatusCode = DialogPaneFailCode;
   }
   
   /**
    * Checked in actionPerformed after handleActionEvent runs. A subclass sets it there to keep the
    * dialog open after a console button press.
    */
   protected boolean  
   hasNoGoCode()
   {
      if (mStatusCode == DialogPaneNoGoCode)
         return true;
      else
         return false;
   } 
   
   protected void 
   setNoGoCode()
   {
      mStatusCode = DialogPaneNoGoCode;
   }   
   
   
   
   
   // -------------------------------------------------------------------------------------------------


   protected boolean
   dialogPaneLocked()
   {
      return mDialogViewLocked;
   }


   // -------------------------------------------------------------------------------------------------


   protected boolean 
   dialogPaneLoaded()
   {
      return mDialogViewLoaded;
   }


   // -------------------------------------------------------------------------------------------------


   public void 
   setDialogPaneForeCTag(String ctag)
   {
      if (ctag != null)
      {
         mDialogPaneForeCTag = ctag;
         if (mDialogForeBtn != null)
            mDialogForeBtn.setActionCommand(ctag);
      }
   }

   
   // -------------------------------------------------------------------------------------------------

   
   public void 
   setDialogPaneBackCTag(String ctag)
   {
      if (ctag != null)
      {
         mDialogPaneBackCTag = ctag;
         if (mDialogBackBtn != null)
            mDialogBackBtn.setActionCommand(ctag);
      }
   }


   // -------------------------------------------------------------------------------------------------


   public void 
   setDialogPaneInfoCTag(String ctag)
   {
      // Close sits in mDialogBackBtn, so this retargets whatever button holds that slot. In Base
      // and Warn modes that is Cancel.
      if (ctag != null)
      {
         mDialogPaneInfoCTag = ctag;
         if (mDialogBackBtn != null)
            mDialogBackBtn.setActionCommand(ctag);
      }
   }
   
   
   // -------------------------------------------------------------------------------------------------
   
   public void 
   setDialogPaneSaveCTag(String ctag)
   {
      // Save sits in mDialogForeBtn, so in Base and Warn modes this retargets OK.
      if (ctag != null)
      {
         mDialogPaneSaveCTag = ctag;
         if (mDialogForeBtn != null)
            mDialogForeBtn.setActionCommand(ctag);
      }
   }   
   

   // -------------------------------------------------------------------------------------------------


   protected abstract void
   loadDialogPane(WindowForm contentForm);


   // -------------------------------------------------------------------------------------------------


   protected abstract void
   dropDialogPane();


   // -------------------------------------------------------------------------------------------------


   protected void
   updateDialogPane()
   {
   }


   // -------------------------------------------------------------------------------------------------


   protected void
   handleActionEvent(ActionEvent event)
   {
   }


   // -------------------------------------------------------------------------------------------------

   
   protected void
   handleChangeEvent(ChangeEvent event)
   {
   }
   
   
   // -------------------------------------------------------------------------------------------------
   
   
   public 
   DialogPane(JFrame parentFrame, String name, int mode)
   {  
      // No parent pane or parent listener, so console commands only hide the dialog. A null frame
      // makes showDialogPane center it on the screen.
      super(parentFrame, name);
      construct(null, null, mode);
   }

   // -------------------------------------------------------------------------------------------------
   
   
   public 
   DialogPane(WindowPane parent, String name)
   {
      super(parent, name);
      // Reads the parent's listener field directly, so parent must not be null.
      construct(parent, parent.mWindowFormListener, DialogBaseMode);
   }


   // -------------------------------------------------------------------------------------------------


   public 
   DialogPane(WindowFormListener windowViewListener, WindowPane parent, String name)
   {
      super(parent, name);
      construct(parent, windowViewListener, DialogBaseMode);
   }


   // -------------------------------------------------------------------------------------------------


   public 
   DialogPane(WindowFormListener windowViewListener, WindowPane parent, String name, int mode)
   {
      super(parent, name);
      construct(parent, windowViewListener, mode);
   }


   // -------------------------------------------------------------------------------------------------


   private void
   construct(WindowPane parentPane, WindowFormListener windowViewListener, int dialogMode)
   {
      mParentPane = parentPane;
      mParentFormListener = windowViewListener;
      // One listener serves window, focus and state events here, and later the forms' control
      // events through loadWindowForm.
      mDialogPaneListener = new DialogPaneListener(this);
      
      addWindowListener(mDialogPaneListener);
      addWindowFocusListener(mDialogPaneListener);
      addWindowStateListener(mDialogPaneListener);   
      
      
      mDialogMode = dialogMode;

      // Base and Info have no modality call and keep the modeless default of the two-argument
      // JDialog constructors. Warn, Stop and Save become modal, and the free modes are set
      // modeless explicitly.
      switch (mDialogMode)
      {
         case DialogBaseMode :
            break;

         case DialogWarnMode :
            setModal(true);
            break;

         case DialogStopMode :
            setModal(true);
            break;

         case DialogSaveMode :
            setModal(true);
            break;

         case DialogFreeMode :
            setModal(false);
            break;
            
         case DialogFreeNoDecorationMode :
            setModal(false);
            break;            
      }
   }


   // -------------------------------------------------------------------------------------------------


   protected final WindowForm
   loadWindowForm()
   {
      // The convenience overloads all route to the three-argument version with the dialog's own
      // listener, a null name and border type 0 unless given.
      return loadWindowForm(mDialogPaneListener, null, 0);
   }


   // -------------------------------------------------------------------------------------------------


   protected final WindowForm
   loadWindowForm(String windowText)
   {
      return loadWindowForm(mDialogPaneListener, windowText, 0);
   }


   // -------------------------------------------------------------------------------------------------


   protected final WindowForm
   loadWindowForm(String windowText, int borderType)
   {
      return loadWindowForm(mDialogPaneListener, windowText, borderType);
   }


   // -------------------------------------------------------------------------------------------------


   protected final WindowForm
   loadWindowForm(int borderType)
   {
      return loadWindowForm(mDialogPaneListener, null, borderType);
   }


   // -------------------------------------------------------------------------------------------------

   
   protected final WindowForm
   loadWindowForm(WindowViewListener windowViewListener, String windowName, int borderType)
   {
      // The form is loaded before it is returned, so callers can insert rows and add components at
      // once.
      WindowForm windowForm = new WindowForm(windowViewListener, windowName, borderType);
      if (windowForm != null)
         windowForm.loadWindow();
      return windowForm;
   }


   // -------------------------------------------------------------------------------------------------
   
   
   protected WindowForm
   loadWindowForm(WindowViewListener windowViewListener)
   {
      return loadWindowForm(mDialogPaneListener, null, 0);
   }


   // -------------------------------------------------------------------------------------------------
   
   
   protected void
   showDialogPane()
   {
      // Centers on the owner each time the dialog is shown, and on the screen when there is no
      // owner.
      setLocationRelativeTo(getParent());
      setVisible(true);
   }

   
   // -------------------------------------------------------------------------------------------------
   
   
   public void 
   hideDialogPane()
   {
      setVisible(false);
   }


   // -------------------------------------------------------------------------------------------------


   public final boolean 
   loadDialog()
   {      
      WindowForm windowForm;
      
      
      // Locked for the whole build, so control events fired while components are created are
      // dropped by DialogPaneListener.
      mDialogViewLocked = true;

      if (!dialogPaneLoaded())
      {
         // Clears content left from an earlier load, since dropDialog only clears the loaded flag.
         getContentPane().removeAll();
         if (mDialogMode == DialogFreeMode)
         {
            // The content form exists before loadDialogPane so the subclass can fill it; the
            // wrapper form is built afterwards.
            mContentForm = loadContentPane();
            loadDialogPane(mContentForm);
            
            windowForm = loadWindowForm();
            // Three-by-three grid with kExternalBorder margins around the content in the centre
            // cell "1,1".
            windowForm.insertRow(0, WindowForm.kExternalBorder);
            windowForm.insertRow(1, -1.0);
            windowForm.insertRow(2, WindowForm.kExternalBorder);
            
            windowForm.insertColumn(0, WindowForm.kExternalBorder);
            windowForm.insertColumn(1, -1.0);
            windowForm.insertColumn(2, WindowForm.kExternalBorder);        
            
            windowForm.add(mContentForm, "1,1");
            
            getContentPane().add(windowForm);
         }
         else if (mDialogMode == DialogFreeNoDecorationMode)
         {
            mContentForm = loadContentPane();
            loadDialogPane(mContentForm);

            windowForm = loadWindowForm();  
            // No margins, just one cell "0,0" holding the content.
            windowForm.insertRow(0, -1.0);
            windowForm.insertColumn(0, -1.0);
            
            windowForm.add(mContentForm, "0,0");
            
            getContentPane().add(windowForm);
         }
         else
         {
            // The console is built before loadDialogPane, so the buttons already exist and a tag
            // setter called by the subclass retargets them at once.
            mConsoleForm = loadConsolePane();
            mContentForm = loadContentPane();
            loadDialogPane(mContentForm);
            
            windowForm = loadWindowForm();
            // Five rows: border, content (row 1), internal gap, console (row 3), border. This is
            // why content goes to "1,1" and the console to "1,3".
            windowForm.insertRow(0,WindowForm.kExternalBorder);
            windowForm.insertRow(1,-1.00);
            windowForm.insertRow(2,WindowForm.kInternalBorder);
            windowForm.insertRow(3,-2d);
            windowForm.insertRow(4,WindowForm.kExternalBorder);
            
            windowForm.insertColumn(0,WindowForm.kExternalBorder);
            windowForm.insertColumn(1,-1.0);
            windowForm.insertColumn(2,WindowForm.kExternalBorder);        
            
            windowForm.add(mContentForm, "1,1");
            windowForm.add(mConsoleForm, "1,3");
            
            getContentPane().add(windowForm);            
         }

         // Sizes the dialog to its preferred layout, once per load.
         pack();

         mDialogViewLoaded = true;
      }

      mDialogViewLocked = false;

      // True whether the layout was built now or on an earlier call.
      return mDialogViewLoaded;
   }


   // -------------------------------------------------------------------------------------------------


   public final void 
   dropDialog()
   {
      // Hiding and subclass cleanup must run on the event dispatch thread; from other threads
      // invokeAndWait blocks until both finish.
      mDialogViewLocked = true;
      
      if (dialogPaneLoaded())
      {
         if (SwingUtilities.isEventDispatchThread())
         {
            hideDialogPane();
            dropDialogPane();
         } 
         else 
         {
            try 
            {
               Runnable r =
                     new Runnable()
                     {
                            public void run()
                            {
                               hideDialogPane();
                               dropDialogPane();
                            }
                     };
               SwingUtilities.invokeAndWait(r);
            } 
            catch (InterruptedException | InvocationTargetException e) 
            {
            }
         }
         // Cleared even if the off-thread call threw, so the next showDialog rebuilds everything
         // through loadDialog.
         mDialogViewLoaded = false;
      }
      mDialogViewLocked = false;
   }


   // -------------------------------------------------------------------------------------------------


   public final boolean 
   showDialog()
   {   
      boolean returnCode = false;
      
      if (SwingUtilities.isEventDispatchThread())
      {
         // The assignment inside the condition records whether the layout is available. For modal
         // modes setVisible blocks here until the dialog hides, so the caller sees the outcome on
         // return.
         if (returnCode = (dialogPaneLoaded() || loadDialog()))
            showDialogPane();
      } 
      else 
      {
         try 
         {
            // Off the event dispatch thread, DialogThread does the same work, and returnCode
            // becomes true whenever invokeAndWait returns normally.
            SwingUtilities.invokeAndWait(mDialogThread);
            returnCode = true;
         } 
         catch (InterruptedException exception) 
         {
            exception.printStackTrace(System.err);
         } 
         catch (InvocationTargetException exception) 
         {
            exception.printStackTrace(System.err);
         }
      }
      return returnCode;
   }


   // -------------------------------------------------------------------------------------------------


   public final void 
   hideDialog()
   {
      hideDialogPane();
   }


   // -------------------------------------------------------------------------------------------------


   public final void 
   updateDialog()
   {
      // Locking around the subclass update keeps change and action events fired by programmatic
      // updates from reaching the handlers.
      mDialogViewLocked = true;
      updateDialogPane();
      mDialogViewLocked = false;
   }


   // -------------------------------------------------------------------------------------------------


   public void
   setDialogText(String dialogText)
   {
      setTitle(dialogText);
   }


   // -------------------------------------------------------------------------------------------------


   private final WindowForm 
   loadContentPane()
   {
      return loadWindowForm(mDialogPaneListener);
   }


   // -------------------------------------------------------------------------------------------------


   private final WindowForm 
   loadConsolePane()
   {
      // Builds the button bar for the mode. Base and Warn get OK and Cancel, Info and Stop get
      // Close, and Save gets Save and Close. Both free modes fall through, but loadDialog never
      // calls this for them.
      WindowForm windowForm = loadWindowForm(mDialogPaneListener);

      switch (mDialogMode)
      {
         case DialogBaseMode :
            // Flexible outer columns 0 and 4 centre two button cells, 1 and 3, split by an
            // internal gap. The same layout is used in Warn and Save.
            windowForm.insertRow(0,WindowForm.kExternalBorder);
            windowForm.insertRow(1,-2.0);
            windowForm.insertRow(2,WindowForm.kExternalBorder);

            windowForm.insertColumn(0,-1.0);
            windowForm.insertColumn(1,-2.0);
            windowForm.insertColumn(2,WindowForm.kInternalBorder);
            windowForm.insertColumn(3,-2.0);
            windowForm.insertColumn(4,-1.0);

            // Each button takes its action command from the current tag field when it is created.
            mDialogForeBtn = windowForm.loadBtnComponent(TextDialogPaneFore,mDialogPaneForeCTag,"1,1", 0);
            mDialogBackBtn = windowForm.loadBtnComponent(TextDialogPaneBack,mDialogPaneBackCTag,"3,1", 0);
         break;

         case DialogInfoMode :
            // Info mode uses 0.5 margins instead of the border constants around its single Close
            // button.
            windowForm.insertRow(0,0.5);
            windowForm.insertRow(1,-2.0);
            windowForm.insertRow(2,0.5);

            windowForm.insertColumn(0,0.5);
            windowForm.insertColumn(1,-2.0);
            windowForm.insertColumn(2,0.5);

            mDialogBackBtn = windowForm.loadBtnComponent(TextDialogPaneInfo,mDialogPaneInfoCTag,"1,1", 0);
         break;

         case DialogWarnMode :
            windowForm.insertRow(0,WindowForm.kExternalBorder);
            windowForm.insertRow(1,-2.0);
            windowForm.insertRow(2,WindowForm.kExternalBorder);

            windowForm.insertColumn(0,-1.0);
            windowForm.insertColumn(1,-2.0);
            windowForm.insertColumn(2,WindowForm.kInternalBorder);
            windowForm.insertColumn(3,-2.0);
            windowForm.insertColumn(4,-1.0);

            mDialogForeBtn = windowForm.loadBtnComponent(TextDialogPaneFore,mDialogPaneForeCTag,"1,1", 0);
            mDialogBackBtn = windowForm.loadBtnComponent(TextDialogPaneBack,mDialogPaneBackCTag,"3,1", 0);
            break;

         case DialogStopMode :
            windowForm.insertRow(0,WindowForm.kExternalBorder);
            windowForm.insertRow(1,-2.0);
            windowForm.insertRow(2,WindowForm.kExternalBorder);

            windowForm.insertColumn(0,-1.0);
            windowForm.insertColumn(1,-2.0);
            windowForm.insertColumn(2,-1.0);

            mDialogBackBtn = windowForm.loadBtnComponent(TextDialogPaneInfo,mDialogPaneInfoCTag,"1,1", 0);
            break;

         case DialogSaveMode :
            windowForm.insertRow(0,WindowForm.kExternalBorder);
            windowForm.insertRow(1,-2.0);
            windowForm.insertRow(2,WindowForm.kExternalBorder);

            windowForm.insertColumn(0,-1.0);
            windowForm.insertColumn(1,-2.0);
            windowForm.insertColumn(2,WindowForm.kInternalBorder);
            windowForm.insertColumn(3,-2.0);
            windowForm.insertColumn(4,-1.0);

            mDialogForeBtn = windowForm.loadBtnComponent(TextDialogPaneSave,mDialogPaneSaveCTag,"1,1", 0);
            mDialogBackBtn = windowForm.loadBtnComponent(TextDialogPaneInfo,mDialogPaneInfoCTag,"3,1", 0);
            break;
            
      }
      return windowForm;
   }

   
   // -------------------------------------------------------------------------------------------------

   
   public static class 
   DialogPaneListener
      extends WindowAdapter
      implements WindowViewListener
   {
      final DialogPane dialogPane;

      DialogPaneListener(DialogPane pane) 
      {
          dialogPane = pane;
      }   
      
      

      // -------------------------------------------------------------------------------------------------


      @Override
      public void 
      windowOpened(WindowEvent e)
      {
      }


      // -------------------------------------------------------------------------------------------------


      @Override
      public void 
      windowClosing(WindowEvent e)
      {
         // Closing from the title bar runs dropDialog, so dropDialogPane is called, but the status
         // code is left unchanged.
         dialogPane.dropDialog();
      }


      // -------------------------------------------------------------------------------------------------


      @Override
      public void 
      windowClosed(WindowEvent e)
      {
      }


      // -------------------------------------------------------------------------------------------------


      @Override
      public void 
      windowIconified(WindowEvent e)
      {
      }


      // -------------------------------------------------------------------------------------------------


      @Override
      public void 
      windowDeiconified(WindowEvent e)
      {
      }


      // -------------------------------------------------------------------------------------------------


      @Override
      public void 
      windowActivated(WindowEvent e)
      {
         // ignore
      }


      // -------------------------------------------------------------------------------------------------


      @Override
      public void 
      windowDeactivated(WindowEvent e)
      {
         // ignore
      }


      // -------------------------------------------------------------------------------------------------


      @Override
      public void 
      windowStateChanged(WindowEvent e)
      {
         // ignore
      }


      // -------------------------------------------------------------------------------------------------


      @Override
      public void 
      windowGainedFocus(WindowEvent event)
      {
         // ignore
      }
      

      // -------------------------------------------------------------------------------------------------


      @Override
      public void 
      windowLostFocus(WindowEvent event)
      {
         // ignore
      }

      
      // -------------------------------------------------------------------------------------------------
      
      
      @Override
      public void 
      actionPerformed(ActionEvent event)
      {
         // Drops events raised while the dialog is loading, updating or already handling an event.
         // The lock field is set directly because there is no setter.
         if (!dialogPane.dialogPaneLocked())
         {
            dialogPane.mDialogViewLocked = true;
            // The subclass handler runs first, so it can set the no-go, pass or fail code before
            // the close decision is made.
            dialogPane.handleActionEvent(event);

            if (!dialogPane.hasNoGoCode())
            {
               // Only the console tags close the dialog; commands from controls in the content
               // form go to handleActionEvent alone. mDialogPaneSaveCTag is compared as well, so
               // the Save button closes the dialog.
               if (  
                     (!dialogPane.mDialogPaneForeCTag.equals(event.getActionCommand())) &&
                     (!dialogPane.mDialogPaneBackCTag.equals(event.getActionCommand())) &&
                     (!dialogPane.mDialogPaneInfoCTag.equals(event.getActionCommand())) &&
                     (!dialogPane.mDialogPaneSaveCTag.equals(event.getActionCommand())) 
                  )
               {
                  ;
               }
               else
               {
                  // The dialog hides before the event is forwarded. The parent receives the
                  // original command and can tell, for example, the OK tag from the Cancel tag.
                  dialogPane.hideDialogPane();

                  if (dialogPane.mParentFormListener != null)
                     dialogPane.mParentFormListener.handleActionEvent(event);
               }
            }
            // Released whether or not the event closed the dialog.
            dialogPane.mDialogViewLocked = false;
         }
      }
      

      // -------------------------------------------------------------------------------------------------


      @Override
      public void 
      stateChanged(ChangeEvent event)
      {
         if (!dialogPane.dialogPaneLocked())
         {
            dialogPane.mDialogViewLocked = true;
            // Change events only reach handleChangeEvent and never close the dialog.
            dialogPane.handleChangeEvent(event);
            dialogPane.mDialogViewLocked = false;
         }
      }

      
      // -------------------------------------------------------------------------------------------------


      @Override
      public void 
      changedUpdate(DocumentEvent event)
      {
         // ignore
      }


      // -------------------------------------------------------------------------------------------------


      @Override
      public void 
      insertUpdate(DocumentEvent event)
      {
         // ignore
      }

      
      // -------------------------------------------------------------------------------------------------


      @Override
      public void 
      removeUpdate(DocumentEvent event)
      {
         // ignore
      }


      // -------------------------------------------------------------------------------------------------


      @Override
      public void 
      focusGained(FocusEvent event)
      {
         // ignore
      }


      // -------------------------------------------------------------------------------------------------
      
      
      @Override
      public void 
      focusLost(FocusEvent event)
      {
         // ignore
      }

   }
   
   
   //-------------------------------------------------------------------------------------------------


   protected boolean 
   showInfoDialog(WindowPane parentPane, String dialogText , String dialogName)
   {
      DialogInfoPane dialogPane;
      
      // The pane gets a null form listener, so its console buttons only hide it.
      if ((dialogPane = new DialogInfoPane(null, parentPane, dialogText , dialogName)) != null)
         dialogPane.showDialog();
      
      // Reads the pass code at the moment showDialog returns; false covers both fail and unset
      // codes.
      if (dialogPane != null  && dialogPane.hasPassCode())
         return true;
      else
         return false;
   }  
   
   
   //-------------------------------------------------------------------------------------------------


   protected boolean 
   showWarnDialog(WindowPane parentPane, String dialogText , String dialogName)
   {
      DialogWarnPane dialogPane;
      
      if ((dialogPane = new DialogWarnPane(null, parentPane, dialogText , dialogName)) != null)
         dialogPane.showDialog();
      
      if (dialogPane != null  && dialogPane.hasPassCode())
         return true;
      else
         return false;
   }  
   
   
   //-------------------------------------------------------------------------------------------------


   protected boolean 
   showStopDialog(WindowPane parentPane, String dialogText , String dialogName)
   {
      DialogStopPane dialogPane;
      
      if ((dialogPane = new DialogStopPane(null, parentPane, dialogText , dialogName)) != null)
         dialogPane.showDialog();
      
      if (dialogPane != null  && dialogPane.hasPassCode())
         return true;
      else
         return false;
   }   
   
   
   //-------------------------------------------------------------------------------------------------

}
