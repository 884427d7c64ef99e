/*
 * Builds a toolbar whose TableLayout holds one row of preferred height and a FILL column that
 * divides the buttons into two groups. Tool buttons are inserted at column 0, ahead of the FILL
 * column, and task buttons are appended after it, so the fill pushes task buttons to the far side.
 * loadToolbar must run first, because both add methods use the layout it creates.
 */
package com.torberel.core.ui;

import info.clearthought.layout.TableLayout;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JToolBar;

class ToolbarForm extends JToolBar {

  private static final long serialVersionUID = 0L;

  public static final int ModeDetachable = 0x1;

  protected TableLayout mToolbarLayout;

  protected WindowPane mWindowPane;

  protected WindowViewListener mWindowViewListener;

  public ToolbarForm(WindowPane windowPane, WindowViewListener windowViewListener) {
    construct(windowPane, windowViewListener, 0);
  }

  public ToolbarForm(WindowPane windowPane, WindowViewListener windowViewListener,
      int toolbarConfig) {
    construct(windowPane, windowViewListener, toolbarConfig);
  }

  private void construct(WindowPane windowPane, WindowViewListener windowViewListener,
      int toolbarConfig) {
    mWindowPane = windowPane;
    mWindowViewListener = windowViewListener;
    // Only config 0 turns floating off. Any other value, including ModeDetachable, keeps
    // JToolBar's default, which lets the bar float.
    switch (toolbarConfig) {
      case 0:
        setFloatable(false);
        break;
    }
  }

  public boolean loadToolbar() {
    mToolbarLayout = new TableLayout();
    if (mToolbarLayout != null) {
      setLayout(mToolbarLayout);
      mToolbarLayout.insertRow(0, TableLayout.PREFERRED);
      mToolbarLayout.insertColumn(0, TableLayout.FILL);
    }
    return (mToolbarLayout != null);
  }

  public void loadTaskButton(Icon icon, String toolTip, String actionCommand) {
    // The new column goes after every existing one. For example, with columns [PREFERRED, FILL],
    // col is 2 and the button is added at "2,0".
    int col = mToolbarLayout.getNumColumn();
    mToolbarLayout.insertColumn(col, TableLayout.PREFERRED);
    add(loadToolbarBtn(icon, toolTip, actionCommand), col + ",0");
    doLayout();
  }

  public void loadToolButton(Icon icon, String toolTip, String actionCommand) {
    // Each new tool button takes column 0, ahead of the buttons added earlier.
    mToolbarLayout.insertColumn(0, TableLayout.PREFERRED);
    add(loadToolbarBtn(icon, toolTip, actionCommand), "0,0");
    doLayout();
  }

  /**
   * Builds a borderless, transparent icon button that sends its action command to the window's
   * listener.
   */
  private JComponent loadToolbarBtn(Icon icon, String toolTip, String actionCommand) {
    JButton toolbarBtn = new JButton(icon);
    toolbarBtn.setBorderPainted(false);
    toolbarBtn.setContentAreaFilled(false);
    toolbarBtn.setToolTipText(toolTip);
    toolbarBtn.setActionCommand(actionCommand);
    toolbarBtn.addActionListener(mWindowViewListener);
    toolbarBtn.setOpaque(false);
    return toolbarBtn;
  }
}
