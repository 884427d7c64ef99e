/*
 * Drives the folder watcher in two ways: through the shared watch manager's timer, where a latch
 * lets the test wait for a report from another thread, and through direct checkFolder calls, where
 * each report follows its call. A recording listener collects every added and removed name. Both
 * watchers use one prefix and suffix filter.
 */
package com.torberel.core.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FolderWatcherTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * The listener methods and the test's reads lock the recorder, so lists filled on the timer's
     * thread are read whole.
     */
    private static class Recorder implements FolderListener {
        final List added = new ArrayList();
        final List removed = new ArrayList();
        /**
         * This counts down on the first filesAdded call only, and later reports leave it at zero.
         */
        final CountDownLatch addedLatch = new CountDownLatch(1);

        public synchronized void filesAdded(File folder, Collection names) {
            added.addAll(names);
            addedLatch.countDown();
        }

        public synchronized void filesRemoved(File folder, Collection names) {
            removed.addAll(names);
        }
    }

    /**
     * The watch manager's timer reports a Lightroom import file dropped into
     * the watched folder.
     */
    @Test
    public void watchManagerReportsAddedFile() throws Exception {
        File folder = temp.newFolder("lightroom");
        FolderWatcher watcher = new FolderWatcher(folder, new PrefixSuffixFilter("ProjectImport", ".xml"));
        Recorder recorder = new Recorder();
        watcher.addFolderListener(recorder);

        WatchManager.getInstance().addFolderWatcher(watcher, 0, 50);
        try {
            new File(folder, "ProjectImport7.xml").createNewFile();
            // This waits at most five seconds, so a missing report fails the test instead of
            // hanging it.
            assertTrue(recorder.addedLatch.await(5, TimeUnit.SECONDS));
            synchronized (recorder) {
                assertEquals(Arrays.asList(new Object[] {"ProjectImport7.xml"}), recorder.added);
            }
        } finally {
            // Removing the watcher in finally means it does not stay registered with the shared
            // manager after the test, whether the test passes or fails.
            WatchManager.getInstance().removeFolderWatcher(watcher);
        }
    }

    /**
     * Each scan reports only what changed since the last one, and only names
     * the filter accepts.
     */
    @Test
    public void scanReportsChangesSinceLastScan() throws Exception {
        File folder = temp.newFolder("watched");
        new File(folder, "ProjectImport1.xml").createNewFile();
        FolderWatcher watcher = new FolderWatcher(folder, new PrefixSuffixFilter("ProjectImport", ".xml"));
        Recorder recorder = new Recorder();
        watcher.addFolderListener(recorder);

        // The first scan reports a file that was already there as added.
        watcher.checkFolder();
        assertEquals(Arrays.asList(new Object[] {"ProjectImport1.xml"}), recorder.added);

        new File(folder, "ProjectImport2.xml").createNewFile();
        new File(folder, "ProjectImport3.txt").createNewFile();
        new File(folder, "Other.xml").createNewFile();
        new File(folder, "ProjectImport1.xml").delete();
        watcher.checkFolder();
        // The repeated scan sees nothing new, so it must add nothing to either list.
        watcher.checkFolder();

        // "ProjectImport3.txt" fails the suffix and "Other.xml" fails the prefix, so only
        // ProjectImport2.xml joins the first scan's name.
        assertEquals(Arrays.asList(new Object[] {"ProjectImport1.xml", "ProjectImport2.xml"}), recorder.added);
        assertEquals(Arrays.asList(new Object[] {"ProjectImport1.xml"}), recorder.removed);
    }
}
