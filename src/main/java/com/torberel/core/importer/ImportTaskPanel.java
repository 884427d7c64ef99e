/*
 * Shows the progress of the task ImportConsumer is running in one string-painted progress bar. On
 * taskStarted it subscribes to that task's progress and status events. On taskFinished it
 * unsubscribes and forgets the task, so the bar follows one task at a time. The task's notify
 * methods set the bar's bounds, text and value directly, and status changes are received but
 * ignored.
 */
package com.torberel.core.importer;

import info.clearthought.layout.TableLayout;

import javax.swing.JPanel;
import javax.swing.JProgressBar;

public class ImportTaskPanel
    extends JPanel
    implements ImportTaskListener, StatusChangeListener, ProgressListener {

    private ImportTask currentTask = null;

    private JProgressBar importProgressBar = null;

    public ImportTaskPanel(ImportConsumer consumer) {
        super();

        // Layout the import task panel
        double f = TableLayout.FILL;
        double p = TableLayout.PREFERRED;
        // One fill column. The bar sits in the preferred-height middle row, with fill rows above
        // and below centring it vertically.
        double size[][] = {{f},{f, p, f}};
        this.setLayout(new TableLayout(size));

        // Add the task progress panel
        this.importProgressBar = new JProgressBar();
        this.importProgressBar.setStringPainted(true);
        this.add(this.importProgressBar, "0,1");

        // Add ourself to the consumer as an import task listener
        consumer.addImportTaskListener(this);
    }

    /*****************************************************
     *  ImportTaskListener Implementation
     */

    public void taskStarted(ImportTask task) {
        this.currentTask = task;
        this.currentTask.addProgressListener(this);
        this.currentTask.addStatusChangeListener(this);
    }

    public void taskFinished(ImportTask task) {
        // Uses the stored task rather than the argument, so it relies on an earlier taskStarted
        // having set currentTask.
        this.currentTask.removeProgressListener(this);
        this.currentTask.removeStatusChangeListener(this);
        this.currentTask = null;
    }

    /*****************************************************
     *  StatusChangeListener Implementation
     */

    public void statusChanged(int newStatus) {
    }

    /*****************************************************
     *  ProgressListener Implementation
     */

    public void updateProgressBounds(int newMin, int newMax) {
        this.importProgressBar.setMinimum(newMin);
        this.importProgressBar.setMaximum(newMax);
    }

    public void updateProgressString(String newString) {
        this.importProgressBar.setString(newString);
    }

    public void updateProgressValue(int newValue) {
        this.importProgressBar.setValue(newValue);
    }
}
