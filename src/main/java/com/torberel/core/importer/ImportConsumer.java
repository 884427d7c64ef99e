package com.torberel.core.importer;

import com.torberel.core.queue.PriorityQueue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

/**
 * Runs on its own thread and drains the queue one task at a time, telling its listeners as each
 * task starts and finishes.
 */
public class ImportConsumer
    extends ManageableProcess
    implements Runnable {

    private PriorityQueue importQueue = null;
    private Collection importTaskListeners = null;
    private ImportTask currentTask = null;

    public ImportConsumer(PriorityQueue queue) {
        this.importQueue = queue;

        // Initialize listener list
        this.importTaskListeners = new ArrayList();
    }

    public void addImportTaskListener(ImportTaskListener listener) {
        this.importTaskListeners.add(listener);
    }

    public void removeImportTaskListener(ImportTaskListener listener) {
        this.importTaskListeners.remove(listener);
    }

    private void notifyTaskStarted(ImportTask task) {
        for (Iterator iter = this.importTaskListeners.iterator(); iter.hasNext(); ) {
            ((ImportTaskListener)iter.next()).taskStarted(task);
        }
    }

    private void notifyTaskFinished(ImportTask task) {
        for (Iterator iter = this.importTaskListeners.iterator(); iter.hasNext(); ) {
            ((ImportTaskListener)iter.next()).taskFinished(task);
        }
    }

    /**
     * Runs the <code>ImportConsumer</code> thread that starts processing
     * upon the dispatch of the next available import task in
     * the import queue.
     */
    public void run() {
        // A ProcessException is printed here and the thread then ends.
        try {
            this.startProcess();
        }
        catch (ProcessException exception) {
            exception.printStackTrace();
        }
    }

    /**
     * The loop stops only when getNext returns null. A TerminatedException from any of the status
     * checks also ends it, even partway through a task.
     */
    protected void process()
        throws TerminatedException {

        // Process all of the import tasks in the queue until it is exhausted.
        while ((this.currentTask = (ImportTask)this.importQueue.getNext()) != null) {
            this.notifyTaskStarted(this.currentTask);

            // Check for a possible state change request
            this.checkForStatusChange();

            // Keep track of the subtask currently being performed so status changes
            //   such as suspension propagate to the current task.
            this.setControlledProcess(this.currentTask);

            // Check for a possible state change request
            this.checkForStatusChange();

            // Perform the import task
            try {
                // The task runs on this same thread. A failure inside it is printed, and the loop
                // moves on to the next task.
                this.currentTask.startProcess();
            }
            catch (ProcessException exception) {
                exception.printStackTrace();
            }

            // Check for a possible state change request
            this.checkForStatusChange();

            this.notifyTaskFinished(this.currentTask);

            this.currentTask = null;
        }
    }

    protected void cleanup() {
        // no-op
    }
}
