package com.torberel.core.importer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

/**
 * <code>ManageableProcess</code> provides an abstract framework
 * that can be suspended, resumed, and queued.
 */
public abstract class ManageableProcess {

    /**
     * Lifecycle is NOT_STARTED, then RUNNING, then FINISHED or TERMINATED. SUSPENDING and
     * TERMINATING are requests that take effect at the next checkForStatusChange.
     */
    public static final int STATUS_NOT_STARTED = 0;
    public static final int STATUS_RUNNING = 1;
    public static final int STATUS_FINISHED = 2;
    public static final int STATUS_SUSPENDING = 3;
    public static final int STATUS_SUSPENDED = 4;
    public static final int STATUS_TERMINATING = 5;
    public static final int STATUS_TERMINATED = 6;

    private int currentStatus = STATUS_NOT_STARTED;
    private ManageableProcess controlledProcess = null;
    private Collection statusChangeListeners = null;

    public ManageableProcess() {
        this(null);
    }

    /**
     * The listener list must exist before setStatus runs, because setStatus notifies listeners.
     * The initial setStatus also pushes NOT_STARTED to subProcess.
     */
    public ManageableProcess(ManageableProcess subProcess) {
        this.controlledProcess = subProcess;

        // Initialize our status listeners list
        this.statusChangeListeners = new ArrayList();

        // Set the initial state
        this.setStatus(STATUS_NOT_STARTED);
    }

    public void addStatusChangeListener(StatusChangeListener listener) {
        this.statusChangeListeners.add(listener);
    }

    public void removeStatusChangeListener(StatusChangeListener listener) {
        this.statusChangeListeners.remove(listener);
    }

    private void notifyStatusChanged() {
        for (Iterator iter = this.statusChangeListeners.iterator(); iter.hasNext(); ) {
            ((StatusChangeListener)iter.next()).statusChanged(this.currentStatus);
        }
    }

    protected synchronized void setControlledProcess(ManageableProcess subProcess) {
        // Set the subordinated process so the status for this
        //   task is propagated to the process.
        this.controlledProcess = subProcess;
    }

    /**
     * process runs only from NOT_STARTED, so a second call skips it. The finally block still runs
     * handleProcessComplete and cleanup on every call and every exit. A ProcessException
     * propagates with the status left at RUNNING.
     */
    public void startProcess()
        throws ProcessException {

        try {
            if (this.currentStatus == STATUS_NOT_STARTED) {
                this.setStatus(STATUS_RUNNING);

                // Process the task
                this.process();

                this.setStatus(STATUS_FINISHED);
            }
        }
        catch (TerminatedException e) {
            // The status has already been set to terminated
            return;
        }
        finally {
            // Handle any conditional processing based on the status
            this.handleProcessComplete();

            // Cleanup task resources
            this.cleanup();
        }
    }

    /***************************************************
     * Template Methods
     */
    protected void handleProcessComplete() {
        // no-op
    }

    /***************************************************
     * Control Methods
     */

    /**
     * Performs a status check to determine if the process should be
     * suspended or terminated.  If the process is not currently suspended
     * or terminated then the call will be ignored.
     *
     * Updates should only be checked after an operation has been completed
     * such that data is not left in an inconsistent state.
     *
     * @throws TerminatedException  Thrown if the controlling user has
     *                              chosen to stop the entire process.  This
     *                              exception will halt the processing
     *                              immediately.
     */
    protected synchronized void checkForStatusChange()
        throws TerminatedException {

        // Runs on the processing thread, and a suspend request only takes effect here. wait
        // releases this monitor, so resumeProcess and terminateProcess can enter and notify.
        if (this.currentStatus == STATUS_SUSPENDING) {
            this.setStatus(STATUS_SUSPENDED);

            // Once suspended, do nothing until the process is (re)started
            while (this.currentStatus == STATUS_SUSPENDED) {
                // Interrupts are ignored; only a status change away from SUSPENDED ends the wait.
                try {
                    this.wait();
                }
                catch (InterruptedException e) {
                }
            }
        }
        // A process terminated while suspended leaves the wait loop and falls into this branch.
        if (this.currentStatus == STATUS_TERMINATING) {
            this.setStatus(STATUS_TERMINATED);

            // Throw a terminated exception to allow top level code to react
            //   to user requested state change.  Top level code should catch
            //   this exception and ignore it as data will likely be in an
            //   intermediate and inconsistent state.
            throw new TerminatedException();
        }
    }

    public synchronized void resumeProcess() {
        this.setStatus(STATUS_RUNNING);
        this.notify();
    }

    /**
     * No notify is needed, because the pause happens when the processing thread next checks.
     */
    public synchronized void suspendProcess() {
        this.setStatus(STATUS_SUSPENDING);
    }

    public synchronized void terminateProcess() {
        this.setStatus(STATUS_TERMINATING);
        this.notify();
    }

    /**
     * A change is applied whenever the current status is not TERMINATED. After that, every
     * request, including resume, is dropped. Each applied change is passed on to the controlled
     * process.
     */
    private synchronized void setStatus(int newStatus) {
        // Ignore status changes once the process has been terminated.
        if ((this.currentStatus == STATUS_NOT_STARTED && newStatus != STATUS_RUNNING) ||
            this.currentStatus != STATUS_TERMINATED) {

            this.currentStatus = newStatus;
            this.notifyStatusChanged();
            if (this.controlledProcess != null) {
                this.controlledProcess.setStatus(newStatus);
            }
        }
    }

    public int getStatus() {
        return this.currentStatus;
    }

    protected abstract void process()
        throws ProcessException, TerminatedException;

    protected abstract void cleanup();
}
