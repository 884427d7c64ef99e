/*
 * Builds the import status view: a progress panel for the running task, an optional list of queued
 * tasks, and Cancel Selected and Cancel All buttons with a note below them. Button presses reach
 * actionPerformed, which gathers tasks from the queue panel and passes the list to every
 * registered TaskControlListener, such as ImportController. The panel does not cancel anything
 * itself, so a listener must be added with addTaskControlListener before the buttons have any
 * effect.
 */
package com.torberel.core.importer;

import com.torberel.core.queue.PriorityQueue;

import info.clearthought.layout.TableLayout;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;

public class ImportStatusPanel
    extends JPanel
    implements ActionListener {

    /**
     * actionPerformed compares against these strings, so each button's action command must match
     * one of them.
     */
    private static final String ACTION_TOGGLE_IS_RUNNING = "toggle";
    private static final String ACTION_CANCEL_SELECTED = "cancel-current";
    private static final String ACTION_CANCEL_ALL = "cancel-all";

    private ImportTaskPanel taskPanel = null;
    private ImportQueuePanel queuePanel = null;
    private Collection taskControlListeners = null;

    private JButton cancelSelectedButton = null;
    private JButton cancelAllButton = null;

    private PriorityQueue importQueue = null;

    public ImportStatusPanel(PriorityQueue queue, ImportConsumer consumer) {
        // The queue list is shown by default.
        this(queue, consumer, true);
    }

    public ImportStatusPanel(PriorityQueue queue, ImportConsumer consumer, boolean isQueueVisible) {
        super();

        // Save off the queue to allow sub-widgets to be built properly
        this.importQueue = queue;

        // Create the task and queue controls
        this.taskPanel = new ImportTaskPanel(consumer);
        // Without the queue, queuePanel stays null and both cancel actions do nothing.
        if (isQueueVisible) {
            this.queuePanel = new ImportQueuePanel(this.importQueue, consumer);
        }

        // Initialize the list of listeners
        this.taskControlListeners = new ArrayList();

        // Layout the import dialog
        double f = TableLayout.FILL;
        double p = TableLayout.PREFERRED;
        // Columns are 10, fill, 10. Rows by index are 0 margin, 1 task panel, 3 separator, 5 queue
        // list, 7 separator, 9 buttons and 10 margin, with 5-pixel gaps between them. Row 5 is
        // FILL, so it takes any spare height.
        double outerBuf = 10, innerBuf = 5;
        double size[][] =
            {{outerBuf, f, outerBuf} ,
             {outerBuf, p, innerBuf, p, innerBuf, f, innerBuf, p, innerBuf, p, outerBuf}};

        this.setLayout(new TableLayout(size));

        // Add the task panel to the dialog
        this.add(this.taskPanel, "1,1");

        // The separator spans columns 0 to 2, so it runs across the side margins.
        if (isQueueVisible) {
            // Add a separator before the queue panel
            this.add(this.createSeparator(), "0,3,2,3");

            // Add the queue panel to the dialog
            this.add(this.queuePanel, "1,5");
        }

        // Add the bottom, non-resizable view
        double[][] bottomSize =
            {{f, p, f, p, f},
             {f, p, f, 10, p, f}};

        // Fill columns 0, 2 and 4 centre the two buttons with equal gaps. Row 4 comes after a
        // 10-pixel spacer and holds the note across all five columns.
        JPanel bottomPanel = new JPanel(new TableLayout(bottomSize));

        this.cancelSelectedButton = new JButton("Cancel Selected");
        this.cancelSelectedButton.setActionCommand(ACTION_CANCEL_SELECTED);
        this.cancelSelectedButton.addActionListener(this);
        bottomPanel.add(this.cancelSelectedButton, "1,1");

        this.cancelAllButton = new JButton("Cancel All");
        this.cancelAllButton.setActionCommand(ACTION_CANCEL_ALL);
        this.cancelAllButton.addActionListener(this);
        bottomPanel.add(this.cancelAllButton, "3,1");

        // Construct a note to the user explaining that if any of the
        //   imports are canceled, the process can only be restarted
        //   by re-exporting from Lightroom.
        String noteStr = "<html><b>Note:</b> If an import is canceled, the process will " +
                             "need to be restarted by an export from Lightroom.";

        bottomPanel.add(new JLabel(noteStr), "0,4,4,4");

        this.add(this.createSeparator(), "0,7,2,7");
        this.add(bottomPanel, "1,9");
    }

    /**
     * A new separator is made on each call, since a Swing component can sit in only one container
     * and two are added.
     */
    private JSeparator createSeparator() {
        JSeparator separator = new JSeparator(JSeparator.HORIZONTAL);
        return separator;
    }

    public void addTaskControlListener(TaskControlListener listener) {
        this.taskControlListeners.add(listener);
    }

    public void removeTaskControlListener(TaskControlListener listener) {
        this.taskControlListeners.remove(listener);
    }

    /**
     * Listeners are called in the order they were added.
     */
    private void notifyToggleIsRunning() {
        for (Iterator iter = this.taskControlListeners.iterator(); iter.hasNext(); ) {
            ((TaskControlListener)iter.next()).toggleIsRunning();
        }
    }

    /**
     * Every listener receives the same list object.
     */
    private void notifyCancelTasks(List taskList) {
        for (Iterator iter = this.taskControlListeners.iterator(); iter.hasNext(); ) {
            ((TaskControlListener)iter.next()).cancelTasks(taskList);
        }
    }

    /*****************************************************
     *  Action Handling
     */

    public void actionPerformed(ActionEvent e) {
        String actionCmd = e.getActionCommand();

        // A null command would fail the equals calls below.
        if (actionCmd != null) {
            if (actionCmd.equals(ACTION_CANCEL_SELECTED)) {
                // The queue panel only exists when the queue is visible
                if (this.queuePanel != null) {
                    // The selection can include the running task, because the queue panel adds it
                    // to its list.
                    this.notifyCancelTasks(this.queuePanel.getSelectedTasks());
                }
            }
            else if (actionCmd.equals(ACTION_CANCEL_ALL)) {
                if (this.queuePanel != null) {
                    // This covers the running task as well as every queued one.
                    this.notifyCancelTasks(this.queuePanel.getAllTasks());
                }
            }
            else if (actionCmd.equals(ACTION_TOGGLE_IS_RUNNING)) {
                // No data is passed on; each listener decides how to toggle.
                this.notifyToggleIsRunning();
            }
        }
    }
}
