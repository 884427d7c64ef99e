package com.torberel.core.ui;

import java.awt.event.ActionListener;
import java.awt.event.FocusListener;

import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentListener;

/**
 * One listener for the action, change, document and focus events of the
 * components on a form; the owner of the form decides where they go.
 */
public interface WindowViewListener
    extends ActionListener, ChangeListener, DocumentListener, FocusListener {
}
