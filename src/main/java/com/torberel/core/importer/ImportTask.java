package com.torberel.core.importer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

/**
 * An <code>ImportTask</code> represents an extensible,
 * queueable operation of the import framework.
 */
public abstract class ImportTask
    extends ManageableProcess
    implements Comparable {

    /**
     * Tasks built without an explicit priority get 0.
     */
    public static final int DEFAULT_PRIORITY = 0;
    private int taskPriority = DEFAULT_PRIORITY;
    private ImportTaskResult taskResult = null;
    private Collection progressListeners = null;

    public ImportTask() {
        this(DEFAULT_PRIORITY);
    }

    public ImportTask(int priority) {
        this.taskPriority = priority;

        // Initialize the progress listener's collection
        this.progressListeners = new ArrayList();
    }

    public void addProgressListener(ProgressListener listener) {
        this.progressListeners.add(listener);
    }

    public void removeProgressListener(ProgressListener listener) {
        this.progressListeners.remove(listener);
    }

    protected void notifyProgressBoundsChanged(int newMin, int newMax) {
        for (Iterator iter = this.progressListeners.iterator(); iter.hasNext(); ) {
            ((ProgressListener)iter.next()).updateProgressBounds(newMin, newMax);
        }
    }

    protected void notifyProgressStringChanged(String newString) {
        for (Iterator iter = this.progressListeners.iterator(); iter.hasNext(); ) {
            ((ProgressListener)iter.next()).updateProgressString(newString);
        }
    }

    protected void notifyProgressValueChanged(int newValue) {
        for (Iterator iter = this.progressListeners.iterator(); iter.hasNext(); ) {
            ((ProgressListener)iter.next()).updateProgressValue(newValue);
        }
    }

    /**
     * Get the priority of the task.  Used by the PriorityQueue to schedule
     * individual tasks.  Higher priorities will be processed first.
     *
     * @return Priority integer of the task.
     */
    public int getTaskPriority() {
        return this.taskPriority;
    }

    /**
     * Set the priority of the task.  Used by the PriorityQueue to schedule
     * individual tasks.  Higher priorities will be processed first.
     *
     * @param priority  New priority value of the task.
     */
    public void setTaskPriority(int priority) {
        this.taskPriority = priority;
    }

    /*****************************************************
     *  Comparable Implementation
     */

    public int compareTo(Object obj) {
        // Positive when this task has the higher priority; for example, 5 against 2 gives 3. Any
        // object that is not an ImportTask compares as equal.
        int result = 0;
        if (obj instanceof ImportTask) {
            result = this.taskPriority - ((ImportTask)obj).taskPriority;
        }
        return result;
    }

    public String toString() {
        return this.getClass().getName();
    }

    public ImportTaskResult getTaskResult() {
        return this.taskResult;
    }

    /***************************************************
     * Template Methods
     */
    public void handleProcessComplete() {
        // Called from the finally block of startProcess. A status still RUNNING there means
        // process threw a ProcessException before FINISHED was set.
        this.taskResult = this.createTaskResult();
        switch (this.getStatus()) {
            case ManageableProcess.STATUS_RUNNING:
                // Still running when completed means the processing failed
                this.taskResult.setResult(ImportTaskResult.IMPORT_FAILED);
                break;
            case ManageableProcess.STATUS_FINISHED:
                this.taskResult.setResult(ImportTaskResult.IMPORT_SUCCESSFUL);
                break;
            case ManageableProcess.STATUS_TERMINATED:
                this.taskResult.setResult(ImportTaskResult.IMPORT_TERMINATED);
                break;
            // Any other status keeps whatever result code createTaskResult produced.
            default:
                break;
        }
        // Runs after the result code is set, so subclasses can read it.
        this.populateTaskResultData(this.taskResult);
    }

    /**
     * Called again on each completion. A null result fails in setResult for the three handled
     * statuses.
     */
    protected abstract ImportTaskResult createTaskResult();

    protected void populateTaskResultData(ImportTaskResult result) {
        // no-op
    }
}
