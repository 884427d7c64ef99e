package com.torberel.core.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.torberel.client.ProjectLockInfo;

import java.io.File;
import java.net.InetAddress;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileLockManagerTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * Two import tasks on one Lightroom file: the second is refused and told
     * the holder's host name; once the first lets go, the second gets it.
     */
    @Test
    public void secondLockIsRefusedWithHolderHostName() throws Exception {
        File importFile = temp.newFile("ProjectImport1.xml");
        FileLockManager first = new FileLockManager(new ProjectLockInfo(), importFile);
        FileLockManager second = new FileLockManager(new ProjectLockInfo(), importFile);

        assertNull(first.lock());
        Map holder = second.lock();
        assertNotNull(holder);
        assertEquals(InetAddress.getLocalHost().getHostName(), holder.get(ProjectLockInfo.HOST_NAME));

        // The refused manager's unlock must not free the holder's lock.
        second.unlock();
        assertNotNull(second.lock());

        first.unlock();
        assertNull(second.lock());
        second.unlock();
        assertFalse(second.getLockFile().exists());
    }

    /**
     * New project folders are locked in the projects folder before they exist.
     */
    @Test
    public void lockInOtherFolderForTargetNotYetCreated() throws Exception {
        File projects = temp.newFolder("projects");
        File project = new File(projects, "01012024000000");
        FileLockManager manager = new FileLockManager(new EmptyLockInfo(), project, projects);

        assertNull(manager.lock());
        assertTrue(new File(projects, project.getName() + FileLockManager.LOCK_FILE_SUFFIX).exists());
        assertNotNull(new FileLockManager(new EmptyLockInfo(), project, projects).lock());
        manager.unlock();
        assertFalse(project.exists());
    }

    /**
     * The registration file waits for a lock that another writer releases.
     */
    @Test
    public void waitingLockGetsLockReleasedMeanwhile() throws Exception {
        File f = temp.newFile("registration.xml");
        final FileLockManager holder = new FileLockManager(new EmptyLockInfo(), f);
        assertNull(holder.lock());

        Thread release = new Thread() {
            public void run() {
                try {
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                }
                holder.unlock();
            }
        };
        release.start();

        FileLockManager waiter = new FileLockManager(new EmptyLockInfo(), f);
        assertNull(waiter.lock(true));
        waiter.unlock();
        release.join();
    }
}
