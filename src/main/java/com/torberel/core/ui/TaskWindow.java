/*
 * Frames one hosted form with a toolbar and a taskbar in a BorderLayout, placing the form in the
 * centre, the toolbar north and the taskbar south. loadWindow must run before the bars can be
 * shown, because it sets the layout and creates both bars. Every view and event call is forwarded
 * to the hosted form, so one must be loaded before events arrive.
 */
package com.torberel.core.ui;

import com.torberel.core.ui.common.TaskbarForm;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;

import javax.swing.event.ChangeEvent;
import javax.swing.event.DocumentEvent;

class TaskWindow extends WindowForm {

  private static final long serialVersionUID = 0L;

  WindowPane mWindowPane;

  WindowForm mWindowForm;

  ToolbarForm mToolbar;

  TaskbarForm mTaskbar;

  public TaskWindow(WindowPane windowPane, WindowViewListener windowViewListener) {
    mWindowPane = windowPane;
    construct(windowViewListener);
  }

  private final void construct(WindowViewListener windowViewListener) {
    mWindowViewListener = windowViewListener;
  }

  /**
   * Passing the form already hosted does nothing. Any other form replaces the previous one, which
   * is removed first, and invalidate marks the layout for a new pass.
   */
  public void loadWindowForm(WindowForm windowForm) {
    if (mWindowForm != windowForm) {
      dropWindowForm();
      mWindowForm = windowForm;
      add(mWindowForm, "Center");
      invalidate();
    }
  }

  public void dropWindowForm() {
    if (mWindowForm != null) {
      remove(mWindowForm);
      mWindowForm = null;
    }
  }

  public ToolbarForm getToolbar() {
    return mToolbar;
  }

  public TaskbarForm getTaskbar() {
    return mTaskbar;
  }

  /**
   * The && short-circuits, so the taskbar is not created when the toolbar fails to load.
   */
  public boolean loadWindow() {
    setLayout(new BorderLayout());
    return (loadToolbar() && loadTaskbar());
  }

  public boolean dropWindow() {
    return (dropToolbar() && dropTaskbar());
  }

  /**
   * Needs a form loaded through loadWindowForm, because the call goes straight to it.
   */
  public boolean hideWindowView() {
    return mWindowForm.hideWindowView();
  }

  public boolean showWindowView() {
    return mWindowForm.showWindowView();
  }

  private final boolean loadToolbar() {
    // The toolbar's buttons report their action commands to the same listener this window holds.
    mToolbar = new ToolbarForm(mWindowPane, mWindowViewListener);
    return (mToolbar != null && mToolbar.loadToolbar());
  }

  private final boolean loadTaskbar() {
    mTaskbar = new TaskbarForm(mWindowPane);
    return (mTaskbar != null && mTaskbar.loadWindow());
  }

  private final boolean dropToolbar() {
    mToolbar = null;
    return (mToolbar == null);
  }

  private final boolean dropTaskbar() {
    mTaskbar = null;
    return (mTaskbar == null);
  }

  /**
   * Requires loadWindow first, since that creates the toolbar and sets the BorderLayout that reads
   * "North".
   */
  public void showToolbar() {
    add(mToolbar, "North");
    invalidate();
  }

  public void hideToolbar() {
    remove(mToolbar);
    invalidate();
  }

  public void showTaskbar() {
    add(mTaskbar, "South");
    invalidate();
  }

  public void hideTaskbar() {
    remove(mTaskbar);
    invalidate();
  }

  /**
   * Each handler here needs a form loaded through loadWindowForm, because it forwards the event
   * with no check.
   */
  public void handleActionEvent(ActionEvent actionEvent) {
    mWindowForm.handleActionEvent(actionEvent);
  }

  public void handleChangeEvent(ChangeEvent changeEvent) {
    mWindowForm.handleChangeEvent(changeEvent);
  }

  public void handleDocumentChange(DocumentEvent documentEvent) {
    mWindowForm.handleDocumentChange(documentEvent);
  }

  public void handleDocumentInsert(DocumentEvent documentEvent) {
    mWindowForm.handleDocumentInsert(documentEvent);
  }

  public void handleDocumentRemove(DocumentEvent documentEvent) {
    mWindowForm.handleDocumentRemove(documentEvent);
  }

  public void handleFocusGain(FocusEvent focusEvent) {
    mWindowForm.handleFocusGain(focusEvent);
  }

  public void handleFocusLoss(FocusEvent focusEvent) {
    mWindowForm.handleFocusLoss(focusEvent);
  }
}
