/*
 * Callbacks asking for a process to be resumed, suspended or terminated.
 */
package com.torberel.core.importer;

public interface StatusChangeRequestListener {

    void requestResume();

    void requestSuspend();

    void requestTerminate();
}
