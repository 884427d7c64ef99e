package com.torberel.core.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.torberel.client.ProjectLockInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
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

    /**
     * This program locks and unlocks a project, another program then takes the
     * lock, and this program exits: the other program's lock stays. A lock still
     * held at exit is released.
     */
    @Test
    public void exitLeavesALockTakenByAnotherProgram() throws Exception {
        File a = temp.newFolder("ProjectA");
        File b = temp.newFolder("ProjectB");
        Process program = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
                System.getProperty("java.class.path"), LockUnlockAndExit.class.getName(), a.getPath(), b.getPath())
                .redirectError(ProcessBuilder.Redirect.INHERIT).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(program.getInputStream()));
        assertEquals("unlocked", out.readLine());

        FileLockManager other = new FileLockManager(new EmptyLockInfo(), a);
        assertNull(other.lock());
        OutputStream in = program.getOutputStream();
        in.write('\n');
        in.close();
        assertEquals(0, program.waitFor());

        assertTrue(other.getLockFile().exists());
        assertFalse(new FileLockManager(new EmptyLockInfo(), b).getLockFile().exists());
        other.unlock();
    }

    /** Locks and unlocks the first folder, locks the second, and exits when told to. */
    public static class LockUnlockAndExit {
        public static void main(String[] args) throws Exception {
            FileLockManager a = new FileLockManager(new EmptyLockInfo(), new File(args[0]));
            if (a.lock() != null)
                System.exit(1);
            a.unlock();
            if (new FileLockManager(new EmptyLockInfo(), new File(args[1])).lock() != null)
                System.exit(1);
            System.out.println("unlocked");
            System.out.flush();
            System.in.read();
        }
    }
}
