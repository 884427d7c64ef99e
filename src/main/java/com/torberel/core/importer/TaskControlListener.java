/*
 * Handles run toggles and task-cancel requests from the status panel.
 */
package com.torberel.core.importer;

import java.util.List;

public interface TaskControlListener {

    void toggleIsRunning();

    void cancelTasks(List taskList);
}
