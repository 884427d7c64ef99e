package com.torberel.core.importer;

import com.torberel.core.queue.BlockingPriorityQueue;
import com.torberel.core.queue.PriorityQueue;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Window;
import java.util.Iterator;
import java.util.List;

import javax.swing.JDialog;

/**
 * The <code>ImportController</code> is the main interface to the import
 * framework.  The class provides a view of the import status through
 * a dialog window to display current and queued tasks.  Individual tasks
 * can be created and scheduled through the <code>scheduleImport</code>
 * method call.
 */
public class ImportController
    implements TaskControlListener {

    private static final String DEFAULT_DIALOG_TITLE = "Import Manager";

    private PriorityQueue importQueue = null;
    private ImportConsumer importConsumer = null;
    private ImportStatusPanel importView = null;
    private JDialog importDialog = null;

    /**
     * Creates a <code>ImportController</code> for the specified
     * <code>Frame</code> parent.
     *
     * @param parentWindow   Parent <code>Frame</code> to the
     *                       import dialog.
     */
    public ImportController(Frame parentWindow) {
        this(parentWindow, DEFAULT_DIALOG_TITLE);
    }

    /**
     * Creates a <code>ImportController</code> for the specified
     * <code>Dialog</code> parent.
     *
     * @param parentWindow   Parent <code>Dialog</code> to the
     *                       import dialog.
     */
    public ImportController(Dialog parentWindow) {
        this(parentWindow, DEFAULT_DIALOG_TITLE);
    }

    /**
     * Creates a <code>ImportController</code> for the specified
     * <code>Frame</code> parent.
     *
     * @param parentWindow   Parent <code>Frame</code> to the
     *                       import dialog.
     * @param dialogTitle    Title of the import management dialog.
     */
    public ImportController(Frame parentWindow, String dialogTitle) {
        this((Window)parentWindow, dialogTitle);
    }

    /**
     * Creates a <code>ImportController</code> for the specified
     * <code>Dialog</code> parent.
     *
     * @param parentWindow   Parent <code>Dialog</code> to the
     *                       import dialog.
     * @param dialogTitle    Title of the import management dialog.
     */
    public ImportController(Dialog parentWindow, String dialogTitle) {
        this((Window)parentWindow, dialogTitle);
    }

    /**
     * Only the public Frame and Dialog constructors reach here, so a parent that is not a Frame is
     * a Dialog.
     */
    private ImportController(Window parentWindow, String dialogTitle) {
        // Create the underlying import system framework
        this.importQueue = new BlockingPriorityQueue();
        this.importConsumer = new ImportConsumer(this.importQueue);

        // Create the import status view
        this.importView = new ImportStatusPanel(this.importQueue, this.importConsumer);

        // Add ourself as a control listener for the import view
        this.importView.addTaskControlListener(this);

        // Create the view dialog
        if (parentWindow instanceof Frame) {
            this.importDialog = new JDialog((Frame)parentWindow, dialogTitle);
        }
        else {
            this.importDialog = new JDialog((Dialog)parentWindow, dialogTitle);
        }
        // The view panels registered as consumer listeners while being built. The consumer thread
        // is started last, so no task can start before they are registered.
        this.importDialog.getContentPane().add(this.importView);

        // Set the dialog size
        this.importDialog.setSize(350,240);

        // Start the import consumer thread
        new Thread(this.importConsumer, "Lightroom Import Listener").start();
    }

    /**
     * Toggle the visibility of the import status dialog.  If
     * the import process is suspended and the dialog is shown,
     * it will resume the process.
     *
     * @param isVisible  Sets the dialogs visibility state.
     */
    public void setImportDialogVisible(boolean isVisible) {
        // Set the dialogs location based on the parent window
        Dimension parentSize = this.importDialog.getParent().getSize();
        Point parentLocation = this.importDialog.getParent().getLocation();
        Dimension dialogSize = this.importDialog.getSize();
        // Puts the dialog 20 pixels inside the parent's top-right corner. For example, a parent at
        // x 100 that is 800 wide, with a 350-wide dialog, gives x = 100 + 800 - 350 - 20 = 530.
        Point location = new Point(parentLocation.x + parentSize.width - dialogSize.width - 20,
                                       parentLocation.y + 20);
        this.importDialog.setLocation(location);
        this.importDialog.setVisible(isVisible);
        this.importDialog.toFront();

        // Resume the import processing if it is being or has been suspended.
        int currentStatus = this.importConsumer.getStatus();
        // Hiding the dialog never suspends anything; only showing it affects processing.
        if (isVisible && (
                currentStatus == ManageableProcess.STATUS_SUSPENDING ||
                currentStatus == ManageableProcess.STATUS_SUSPENDED)) {
            this.importConsumer.resumeProcess();
        }
    }

    /**
     * Schedules a new import task for processing.
     *
     * @param task  <code>ImportTask</code> implementation to schedule.
     */
    public void scheduleImport(ImportTask task) {
        // The priority is read from the task once, at insertion time.
        this.importQueue.insertWithPriority(task, task.getTaskPriority());
    }

    public void addImportTaskListener(ImportTaskListener listener) {
        this.importConsumer.addImportTaskListener(listener);
    }

    public void removeImportTaskListener(ImportTaskListener listener) {
        this.importConsumer.removeImportTaskListener(listener);
    }

    /*****************************************************
     *  TaskControlListener Implementation
     */

    public void toggleIsRunning() {
        // Locks the consumer's own monitor, which its synchronized control methods also use, so
        // the status test and the change happen as one step. Any status other than RUNNING,
        // including NOT_STARTED, leads to resumeProcess.
        synchronized(this.importConsumer) {
            if (this.importConsumer.getStatus() == ManageableProcess.STATUS_RUNNING) {
                this.importConsumer.suspendProcess();
            }
            else {
                this.importConsumer.resumeProcess();
            }
        }
    }

    /**
     * terminateProcess comes first, so a task the consumer is running stops at its next status
     * check. removeValue returning true means the task was still queued and never started, so no
     * startProcess finally block will run its cleanup.
     */
    public void cancelTasks(List cancelList) {
        for (Iterator iter = cancelList.iterator(); iter.hasNext(); ) {
            ImportTask task = (ImportTask)iter.next();
            synchronized(task) {
                task.terminateProcess();
                if (this.importQueue.removeValue(task)) {
                    // Cleanup 'unperformed' tasks
                    task.cleanup();
                }
            }
        }
    }

    public int getCurrentStatus() {
        return this.importConsumer.getStatus();
    }
}
