/*
 * Told the new ManageableProcess status code each time one is set.
 */
package com.torberel.core.importer;

public interface StatusChangeListener {

    void statusChanged(int newStatus);
}
