package com.torberel.core.file;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Runs the scans of every <code>FolderWatcher</code> on one background
 * timer, each at its own rate.
 */
public class WatchManager {

    private static WatchManager instance = null;

    private Timer timer = null;
    private HashMap tasks = new HashMap();

    private WatchManager() {
    }

    public static synchronized WatchManager getInstance() {
        if (instance == null) {
            instance = new WatchManager();
        }
        return instance;
    }

    /**
     * Starts scanning the watcher's folder after delay milliseconds, then
     * every refresh milliseconds. A watcher already added is left as it is.
     */
    public synchronized void addFolderWatcher(final FolderWatcher watcher, long delay, long refresh) {
        if (tasks.containsKey(watcher)) {
            return;
        }
        if (timer == null) {
            timer = new Timer("WatchManager", true);
        }

        TimerTask task = new TimerTask() {
            public void run() {
                try {
                    watcher.checkFolder();
                }
                catch (RuntimeException e) {
                    e.printStackTrace();
                }
            }
        };
        tasks.put(watcher, task);
        timer.schedule(task, delay, refresh);
    }

    /**
     * Stops scanning the watcher's folder.
     */
    public synchronized void removeFolderWatcher(FolderWatcher watcher) {
        TimerTask task = (TimerTask) tasks.remove(watcher);
        if (task != null) {
            task.cancel();
        }
    }
}
