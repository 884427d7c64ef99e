/*
 * Callbacks from ImportConsumer as each queued task begins and ends.
 */
package com.torberel.core.importer;

public interface ImportTaskListener {

    void taskStarted(ImportTask task);

    void taskFinished(ImportTask task);
}
