package com.torberel.core.file;

import java.io.File;

/**
 * Lock information that holds nothing: the lock file only marks the lock.
 */
public class EmptyLockInfo extends LockInfoHandler {

    public EmptyLockInfo() {
    }

    public void readLockInfo(File infoFile) {
    }

    public void writeLockInfo(File infoFile) {
    }
}
