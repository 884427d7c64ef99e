package com.torberel.core.file;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Locks a file or folder by creating a lock file beside it (or in a given
 * folder). Creating the lock file is atomic, so only one manager, in this or
 * another program, holds the lock at a time. The lock file carries the
 * holder's information, written and read by a <code>LockInfoHandler</code>.
 */
public class FileLockManager {

    public static final String LOCK_FILE_SUFFIX = ".lock";

    /**
     * How long lock(true) keeps trying, and how long it waits between tries.
     */
    private static final long LOCK_WAIT_TIME = 10000;
    private static final long LOCK_RETRY_TIME = 100;

    /**
     * The managers holding their lock; those still holding it when the program
     * exits release it then, and a lock file another has taken since is left.
     */
    private static final Set HELD = Collections.synchronizedSet(new HashSet());
    static {
        Runtime.getRuntime().addShutdownHook(new Thread() {
            public void run() {
                Object[] held = HELD.toArray();
                for (int i = 0; i < held.length; i++) {
                    ((FileLockManager) held[i]).unlock();
                }
            }
        });
    }

    private LockInfoHandler lockInfoHandler;
    private File lockFile;
    private boolean locked = false;

    /**
     * Locks the target with a lock file in the target's own folder.
     */
    public FileLockManager(LockInfoHandler handler, File target) {
        this(handler, target, target.getAbsoluteFile().getParentFile());
    }

    /**
     * Locks the target with a lock file in lockDir. The target need not exist.
     */
    public FileLockManager(LockInfoHandler handler, File target, File lockDir) {
        lockInfoHandler = handler;
        lockFile = new File(lockDir, target.getName() + LOCK_FILE_SUFFIX);
    }

    /**
     * Takes the lock.
     *
     * @return null when the lock is taken, otherwise the information of the
     *         current holder as read from its lock file.
     */
    public synchronized Map lock() throws IOException {
        if (locked) {
            return null;
        }

        if (lockFile.createNewFile()) {
            locked = true;
            HELD.add(this);
            try {
                lockInfoHandler.writeLockInfo(lockFile);
            }
            catch (IOException e) {
                unlock();
                throw e;
            }
            return null;
        }

        lockInfoHandler.clearLockInfo();
        lockInfoHandler.readLockInfo(lockFile);
        return lockInfoHandler.getLockInfo();
    }

    /**
     * Takes the lock; when wait is true and the lock is held elsewhere, keeps
     * trying for a while.
     *
     * @return null when the lock is taken, otherwise the holder's information.
     */
    public Map lock(boolean wait) throws IOException {
        Map holder = lock();
        long end = System.currentTimeMillis() + LOCK_WAIT_TIME;

        while (wait && (holder != null) && (System.currentTimeMillis() < end)) {
            try {
                Thread.sleep(LOCK_RETRY_TIME);
            }
            catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
            holder = lock();
        }
        return holder;
    }

    /**
     * Releases the lock if this manager holds it; a lock held by another is
     * left alone.
     */
    public synchronized void unlock() {
        if (locked) {
            if (!lockFile.delete() && lockFile.exists()) {
                System.err.println("Unable to remove lock file: " + lockFile);
            }
            locked = false;
            HELD.remove(this);
        }
    }

    public File getLockFile() {
        return lockFile;
    }
}
