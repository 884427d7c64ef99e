/*
 * Wizard-style button bar with an empty centred label above a row of optional Cancel, Back, Next
 * and Finish buttons. A private ButtonListener maps each click's action command to a notify
 * method, which calls every registered NavigationListener in the order they were added.
 * update(pageIndex, numPages) enables buttons for the current page. When next-as-finish is on, it
 * also turns Next into a Finish button on the last page.
 */
package com.torberel.core.ui;

import info.clearthought.layout.TableLayout;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

public class NavigationPanel
   extends JPanel
{
   private static final String CANCEL_TEXT = "Cancel";

   private static final String BACK_TEXT = "< Back";

   private static final String NEXT_TEXT = "Next >";

   private static final String FINISH_TEXT = "Finish";

   /**
    * Raw list of NavigationListener, in the order added and never removed here. A listener added
    * twice is called twice.
    */
   private Collection navigationListeners;

   private JButton cancelButton;

   private JButton backButton;

   private JButton nextButton;

   private JButton finishButton;

   private JLabel errorLabel;
   
   /**
    * When true, update keeps Next enabled on every page and relabels it for the last page; set it
    * before calling update.
    */
   private boolean useNextAsFinish;

   public NavigationPanel(boolean addCancel, boolean addBack, boolean addNext, boolean addFinish)
   {
      navigationListeners = null;
      cancelButton = null;
      backButton = null;
      nextButton = null;
      finishButton = null;
      errorLabel = null;
      useNextAsFinish = false;

      navigationListeners = new ArrayList();
      buildDisplay(addCancel, addBack, addNext, addFinish);
   }

   public void useNextAsFinish(boolean useAsFinish)
   {
      useNextAsFinish = useAsFinish;
   }

   private void buildDisplay(boolean addCancel,
      boolean addBack, boolean addNext, boolean addFinish)
   {
      // TableLayout takes column sizes first, then row sizes. Here one column fills the width, and
      // the rows are fill, preferred (the label at row 1), a 5-pixel gap, preferred (the buttons
      // at row 3) and a 10-pixel bottom margin.
      double rowSizes[][] = { {
         -1D
      },
      {
         -1D, -2D, 5D, -2D, 10D
      }
      };
      setLayout(new TableLayout(rowSizes));
      errorLabel = new JLabel("",SwingConstants.CENTER);
      add(errorLabel, "0,1");
      // Buttons are centred with 20-pixel horizontal gaps and no vertical gap.
      JPanel navPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 20, 0));
      ActionListener navListener = new ButtonListener();
     
      // Each button is optional, and a button left out keeps its field null, which update checks
      // before touching it.
      if (addCancel)
      {
         cancelButton = new JButton("Cancel");
         cancelButton.setActionCommand(ButtonListener.CANCEL_ACTION);
         cancelButton.addActionListener(navListener);
         navPanel.add(cancelButton);
      }
      if (addBack)
      {
         backButton = new JButton("< Back");
         backButton.setActionCommand(ButtonListener.BACK_ACTION);
         backButton.addActionListener(navListener);
         navPanel.add(backButton);
      }
      if (addNext)
      {
         nextButton = new JButton("Next >");
         nextButton.setActionCommand(ButtonListener.NEXT_ACTION);
         nextButton.addActionListener(navListener);
         navPanel.add(nextButton);
      }
      if (addFinish)
      {
         finishButton = new JButton("Finish");
         finishButton.setActionCommand(ButtonListener.FINISH_ACTION);
         finishButton.addActionListener(navListener);
         navPanel.add(finishButton);
      }
      add(navPanel, "0,3");
   }

   private class ButtonListener
      implements ActionListener
   {

      public void actionPerformed(ActionEvent e)
      {
         String actionCmd = e.getActionCommand();
         // A null or unrecognised command is ignored.
         if (actionCmd != null)
         {
            if (actionCmd.equals(CANCEL_ACTION))
               notifyCancel();
            else if (actionCmd.equals(BACK_ACTION))
               notifyBack();
            else if (actionCmd.equals(NEXT_ACTION))
               notifyNext();
            else if (actionCmd.equals(FINISH_ACTION))
               notifyFinish();
         }
      }

      /**
       * update swaps Next's command to FINISH_ACTION on the last page, so that button then
       * triggers notifyFinish.
       */
      public static final String CANCEL_ACTION = "cancel";

      public static final String BACK_ACTION = "back";

      public static final String NEXT_ACTION = "next";

      public static final String FINISH_ACTION = "finish";

      private ButtonListener()
      {
      }

   }

   public void addNavigationListener(NavigationListener listener)
   {
      navigationListeners.add(listener);
   }

   private void notifyCancel()
   {
      // Walks the listeners in order until the iterator runs out; with no listeners nothing
      // happens. The other three notify methods follow the same loop.
      Iterator iter = navigationListeners.iterator();
      do
      {
         if (!iter.hasNext())
            break;
         NavigationListener currListener = (NavigationListener)iter.next();
         currListener.cancel();
      } while (true);
   }

   private void notifyBack()
   {
      Iterator iter = navigationListeners.iterator();
      do
      {
         if (!iter.hasNext())
            break;
         NavigationListener currListener = (NavigationListener)iter.next();
         currListener.previous();
      } while (true);
   }

   private void notifyNext()
   {
      Iterator iter = navigationListeners.iterator();
      do
      {
         if (!iter.hasNext())
            break;
         NavigationListener currListener = (NavigationListener)iter.next();
         currListener.next();
      } while (true);
   }

   private void notifyFinish()
   {
      Iterator iter = navigationListeners.iterator();
      do
      {
         if (!iter.hasNext())
            break;
         NavigationListener currListener = (NavigationListener)iter.next();
         currListener.finished();
      } while (true);
   }

   public void update()
   {
      // With (0, 0), isFirstPage is true and isLastPage is false because numPages - 1 is -1. Back
      // is disabled, Next enabled and Finish disabled.
      update(0, 0);
   }

   public void update(int pageIndex, int numPages)
   {
      // For example, pageIndex 2 of numPages 3 is not the first page but is the last. Back is on,
      // Next is off unless next-as-finish is set, and Finish is on.
      boolean isFirstPage = pageIndex == 0;
      boolean isLastPage = pageIndex == numPages - 1;
      if (backButton != null)
         backButton.setEnabled(!isFirstPage);
      if (nextButton != null)
      {
         nextButton.setEnabled(useNextAsFinish ? true : !isLastPage);
         if (useNextAsFinish)
         {
            // The width is captured before the text changes and fixed as the preferred size, so
            // the button keeps its first measured width when switching between "Next >" and
            // "Finish". The height follows the new text.
            double lastPrefWidth = nextButton.getPreferredSize().getWidth();
            nextButton.setText(isLastPage ? "Finish" : "Next >");
            nextButton.setActionCommand(isLastPage ? ButtonListener.FINISH_ACTION : ButtonListener.NEXT_ACTION);
            nextButton.setPreferredSize(new Dimension((int)lastPrefWidth, (int)nextButton.getPreferredSize().getHeight()));
         }
      }
      // Finish is enabled only on the last page.
      if (finishButton != null)
         finishButton.setEnabled(isLastPage);
   }
}
