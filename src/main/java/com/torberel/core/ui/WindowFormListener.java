/*
 * Declares the event callbacks a form handles for actions, changes, document edits and focus,
 * which TaskWindow forwards one by one to the form it hosts.
 */
package com.torberel.core.ui;

import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;

import javax.swing.event.ChangeEvent;
import javax.swing.event.DocumentEvent;

public interface WindowFormListener {

  void handleActionEvent(ActionEvent actionEvent);

  void handleChangeEvent(ChangeEvent changeEvent);

  void handleDocumentChange(DocumentEvent documentEvent);

  void handleDocumentInsert(DocumentEvent documentEvent);

  void handleDocumentRemove(DocumentEvent documentEvent);

  void handleFocusGain(FocusEvent focusEvent);

  void handleFocusLoss(FocusEvent focusEvent);
}
