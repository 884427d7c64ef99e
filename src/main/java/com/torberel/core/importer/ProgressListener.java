/*
 * Receives a task's progress range, current value and display text.
 */
package com.torberel.core.importer;

public interface ProgressListener {

    void updateProgressBounds(int newMin, int newMax);

    void updateProgressValue(int newValue);

    void updateProgressString(String newString);
}
