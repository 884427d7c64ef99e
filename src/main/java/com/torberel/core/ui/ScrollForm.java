package com.torberel.core.ui;

import info.clearthought.layout.TableLayout;

import javax.swing.JComponent;
import javax.swing.JScrollPane;

public class ScrollForm extends WindowForm {

  private static final long serialVersionUID = 1L;

  private WindowForm mContentForm;

  private JScrollPane mContentPane;

  private JComponent mComponent;

  public ScrollForm(WindowViewListener windowViewListener) {
    super(windowViewListener);
  }

  protected final void initWindowView() {}

  /**
   * Wraps the content cell in border columns and rows, so the pane that setComponent adds at "1,1"
   * sits in the centre FILL cell. The border is added only when the form has loaded.
   */
  public final boolean loadWindowView() {
    mContentForm = loadWindowForm();
    if (mContentForm != null) {
      mContentForm.insertColumn(0, kExternalBorder);
      mContentForm.insertColumn(1, TableLayout.FILL);
      mContentForm.insertColumn(2, kExternalBorder);
      mContentForm.insertRow(0, kExternalBorder);
      mContentForm.insertRow(1, TableLayout.FILL);
      mContentForm.insertRow(2, kExternalBorder);
    }
    return (mContentForm != null);
  }

  public final boolean dropWindowView() {
    mContentPane = null;
    return (mContentPane == null);
  }

  protected void clearContentPane() {
    if (mContentPane != null)
      mContentForm.remove(mContentPane);
  }

  /**
   * Replaces any earlier component. The pane never scrolls sideways, so the content must fit the
   * form's width.
   */
  public void setComponent(JComponent component) {
    clearContentPane();
    mComponent = component;
    mContentPane = new JScrollPane(component);
    mContentForm.add(mContentPane, "1,1");
    mContentPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
    mContentPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
  }
}
