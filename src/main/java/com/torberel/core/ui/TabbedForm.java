/*
 * Hosts a list of forms in one JTabbedPane that fills the whole form, and switches between showing
 * every form as its own tab and showing only the current form in a single tab at index 0. Forms
 * are registered with addTabbedForm, but tabs appear only when a mode method runs, so
 * loadWindowView must create the pane first. The list size, the top index and the current index
 * are shared state that the mode switches, setWindowForm and the step methods all keep in step
 * with the pane's tabs.
 */
package com.torberel.core.ui;

import info.clearthought.layout.TableLayout;

import java.awt.Dimension;
import java.util.Vector;

import javax.swing.JTabbedPane;

public class TabbedForm extends WindowForm {

  private static final long serialVersionUID = 0L;

  static final int SinglePageMode = 1;

  static final int TabbedPageMode = 2;

  protected JTabbedPane mTabbedForm;

  private int mTabbedMode;

  /**
   * Index of the last registered form, always one less than the list size; -1 while the list is
   * empty.
   */
  private int mTabbedPaneTop;

  /**
   * Index into mWindowFormSet of the form the user is on, kept in both modes; in single pane mode
   * the pane index is 0 instead.
   */
  private int mTabbedPaneIdx;

  Vector<WindowForm> mWindowFormSet = null;

  public TabbedForm(WindowViewListener windowViewListener) {
    super(windowViewListener);
    construct();
  }

  private final void construct() {
    mTabbedPaneTop = -1;
    mTabbedPaneIdx = 0;
    mWindowFormSet = new Vector();
  }

  public boolean loadWindowView() {
    mTabbedForm = new JTabbedPane();
    mLayoutManager.insertColumn(0, TableLayout.FILL);
    mLayoutManager.insertRow(0, TableLayout.FILL);
    add(mTabbedForm, "0,0");
    return super.loadWindowView();
  }

  public boolean dropWindowView() {
    return true;
  }

  /**
   * Only records the form. Its tab is inserted by the next mode switch, not here.
   */
  public void addTabbedForm(WindowForm windowForm) {
    mWindowFormSet.add(windowForm);
    mTabbedPaneTop++;
  }

  public WindowForm getTabbedPane() {
    return (mWindowFormSet.size() > 0) ? mWindowFormSet.get(mTabbedPaneIdx) : null;
  }

  public void setSinglePaneMode() {
    // remove from the last tab down so the remaining indices stay valid
    if (tabbedPaneMode())
      for (int windowFormIdx = mTabbedPaneTop; windowFormIdx >= 0; windowFormIdx--)
        hideWindowForm(windowFormIdx);
    // Whatever the previous mode, the current form is inserted as the only tab at pane index 0.
    showWindowForm(mTabbedPaneIdx, 0);
    mTabbedForm.setSelectedIndex(0);
    mTabbedMode = 1;
  }

  public void setTabbedPaneMode() {
    if (!tabbedPaneMode()) {
      // in single pane mode the only tab sits at index 0
      if (singlePaneMode())
        hideWindowForm(0);
      // Each form goes back at a pane index equal to its list index, which lets setWindowForm
      // select a tab by list index.
      for (int windowFormIdx = 0; windowFormIdx <= mTabbedPaneTop; windowFormIdx++)
        showWindowForm(windowFormIdx, windowFormIdx);
    }
    mTabbedForm.setSelectedIndex(mTabbedPaneIdx);
    mTabbedMode = 2;
  }

  private void showWindowForm(int windowFormIdx, int actualPaneIdx) {
    WindowForm windowForm = mWindowFormSet.get(windowFormIdx);
    mTabbedForm.insertTab(windowForm.windowText(), windowForm.windowIcon(), windowForm, "",
        actualPaneIdx);
  }

  private void hideWindowForm(int windowFormIdx) {
    mTabbedForm.remove(windowFormIdx);
  }

  /**
   * Indices outside 0..mTabbedPaneTop are ignored. In single pane mode the one tab is swapped for
   * the requested form. In tabbed mode the selection moves to its tab.
   */
  public void setWindowForm(int windowFormIdx) {
    int actualPaneIdx = windowFormIdx;
    if (windowFormIdx >= 0 && windowFormIdx <= mTabbedPaneTop) {
      mTabbedPaneIdx = windowFormIdx;
      if (singlePaneMode()) {
        actualPaneIdx = 0;
        hideWindowForm(actualPaneIdx);
        showWindowForm(mTabbedPaneIdx, actualPaneIdx);
      }
      mTabbedForm.setSelectedIndex(actualPaneIdx);
    }
  }

  public boolean singlePaneMode() {
    return (mTabbedMode == 1) ? true : false;
  }

  public boolean tabbedPaneMode() {
    return (mTabbedMode == 2) ? true : false;
  }

  /**
   * Returns true once the first form is current. For example, with the index at 1 the call moves
   * to 0 and returns true; at 0 it does nothing and returns true again.
   */
  public boolean decrementTab() {
    if (mTabbedPaneIdx > 0)
      setWindowForm(mTabbedPaneIdx - 1);
    return (mTabbedPaneIdx == 0) ? true : false;
  }

  /**
   * With the top at 2 and the index at 1, the call moves to 2 and returns true, marking the last
   * form.
   */
  public boolean incrementTab() {
    if (mTabbedPaneIdx < mTabbedPaneTop)
      setWindowForm(mTabbedPaneIdx + 1);
    return (mTabbedPaneIdx == mTabbedPaneTop) ? true : false;
  }

  /**
   * Only the current form is enabled or disabled, not every registered form.
   */
  public void setEnabled(boolean value) {
    if (mWindowFormSet.size() > 0)
      getTabbedPane().setEnabled(value);
    super.setEnabled(value);
  }

  public void setMaximumWindowSize(Dimension maximumWindowSize) {
    mTabbedForm.setMaximumSize(maximumWindowSize);
    super.setMaximumSize(maximumWindowSize);
  }

  public void setMinimumWindowSize(Dimension minimumWindowSize) {
    mTabbedForm.setMinimumSize(minimumWindowSize);
    super.setMinimumSize(minimumWindowSize);
  }

  public void setDefaultWindowSize(Dimension defaultWindowSize) {
    mTabbedForm.setPreferredSize(defaultWindowSize);
    super.setPreferredSize(defaultWindowSize);
  }

  public void validate() {
    mTabbedForm.validate();
    super.validate();
  }
}
