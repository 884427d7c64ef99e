package com.torberel.core.ui;

/**
 * Life cycle of a view: built once by loadWindowView, shown and hidden any
 * number of times, released by dropWindowView. Each returns false when the
 * step failed.
 */
public interface WindowView {

  boolean loadWindowView();

  boolean dropWindowView();

  boolean showWindowView();

  boolean hideWindowView();
}
