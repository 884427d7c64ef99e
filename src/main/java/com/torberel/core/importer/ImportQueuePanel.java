package com.torberel.core.importer;

import com.torberel.core.queue.PriorityQueue;
import com.torberel.core.queue.PriorityQueueListener;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.swing.AbstractListModel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * Lists the queued tasks plus the task the consumer is running, and keeps the user's selection
 * across queue and task changes.
 */
public class ImportQueuePanel
    extends JPanel
    implements PriorityQueueListener, ImportTaskListener {

    private PriorityQueue importQueue = null;
    private JList queueList = null;
    private ImportTask currentTask = null;

    public ImportQueuePanel(PriorityQueue queue, ImportConsumer consumer) {
        this.importQueue = queue;
        this.importQueue.addPriorityQueueListener(this);

        // Register ourself a a task consumer listener so our
        //   current task can be reflected in the queue view.
        consumer.addImportTaskListener(this);

        // Create our list view
        this.queueList = new JList(new PriorityQueueListModel(this, this.getEntryList()));

        // Layout the queue panel
        this.setLayout(new BorderLayout());
        this.add(new JScrollPane(this.queueList), BorderLayout.CENTER);
    }

    /*****************************************************
     *  PriorityQueueListener Implementation
     */

    public void entriesAdded() {
        this.updateListModel();
    }

    public void entriesRemoved() {
        this.updateListModel();
    }

    /*****************************************************
     *  ImportTaskListener Implementation
     */

    public void taskStarted(ImportTask task) {
        this.currentTask = task;
        this.updateListModel();
    }

    public void taskFinished(ImportTask task) {
        this.currentTask = null;
        this.updateListModel();
    }

    /**
     * Selections are kept by value. Ones missing from the new list are dropped first, so indexOf
     * never returns -1 for a kept selection.
     */
    private void updateListModel() {
        // Save the current selections so we can reselect them later
        Object[] selectedValues = this.queueList.getSelectedValues();
        List currentSelections = new ArrayList();
        List removedSelections = new ArrayList();
        for (int i=0; i<selectedValues.length; i++) {
            currentSelections.add(selectedValues[i]);
        }

        // Get the new entry list
        List newEntryList = this.getEntryList();

        // Check to see if any of the selections themselves have been removed and
        //   remove them from the current selection list.
        for (Iterator iter=currentSelections.iterator(); iter.hasNext(); ) {
            Object selection = iter.next();
            if (!newEntryList.contains(selection)) {
                removedSelections.add(selection);
            }
        }
        for (Iterator iter=removedSelections.iterator(); iter.hasNext(); ) {
            Object selection = iter.next();
            currentSelections.remove(selection);
        }

        // Update the list model
        ((PriorityQueueListModel)this.queueList.getModel()).updateEntryList(newEntryList);

        // Reset the current selections
        int[] selectedIndices = new int[currentSelections.size()];
        for (int i=0; i<selectedIndices.length; i++) {
            // newEntryList is the same object the model just sorted in place, so these indices
            // match the displayed order.
            selectedIndices[i] = newEntryList.indexOf(currentSelections.get(i));
        }
        this.queueList.setSelectedIndices(selectedIndices);
    }

    /**
     * The running task is wrapped with priority 0 and put first. Its final place is set by the
     * reverse sort in the list model.
     */
    private List getEntryList() {
        // Return the combined entry list of the queue and currently active task
        List entryList = this.importQueue.getEntryList();
        if (this.currentTask != null) {
            entryList.add(0, new PriorityQueue.Entry(0, this.currentTask));
        }
        return entryList;
    }

    /**
     * Unwraps the selected entries to their tasks. The running task is included when selected, so
     * cancelling the selection can stop the active import.
     */
    public List getSelectedTasks() {
        List selectedTasks = new ArrayList();
        Object[] selectedValues = this.queueList.getSelectedValues();
        for (int i=0; i<selectedValues.length; i++) {
            PriorityQueue.Entry entry = (PriorityQueue.Entry)selectedValues[i];
            selectedTasks.add(entry.getValue());
        }
        return selectedTasks;
    }

    /**
     * Includes the running task, so Cancel All also stops the active import.
     */
    public List getAllTasks() {
        List taskList = new ArrayList();
        for (Iterator iter = this.getEntryList().iterator(); iter.hasNext(); ) {
            PriorityQueue.Entry entry = (PriorityQueue.Entry)iter.next();
            taskList.add(entry.getValue());
        }
        return taskList;
    }


    /**
     *  <code>PriorityQueueListModel</code> is a ListModel implementation
     *  that provides a view of tasks currently in the priority queue.
     */
    private static class PriorityQueueListModel extends AbstractListModel {
        final ImportQueuePanel owner;
        private List queueEntryList = null;

        public PriorityQueueListModel(ImportQueuePanel panel, List entryList) {
            this.owner = panel;
            this.queueEntryList = null;
            this.updateEntryList(entryList);
        }

        /**
         * Keeps the given list itself and sorts it in place, so the caller's list ends up in the
         * displayed order.
         */
        public void updateEntryList(List entryList) {
            this.queueEntryList = entryList;

            // Make sure the queue entry list is sorted in reverse order (i.e.
            //   from high to low priority).  The queue itself also handles this
            //   but we need to take into account the (possibly) active task.
            Collections.sort(this.queueEntryList, Collections.reverseOrder());
            this.fireContentsChanged(this, 0, this.queueEntryList.size()-1);
        }

        /*****************************************************
         *  ListModel implementation
         */

        public Object getElementAt(int index) {
            return this.queueEntryList.get(index);
        }

        public int getSize() {
            return this.queueEntryList.size();
        }
    }
}
