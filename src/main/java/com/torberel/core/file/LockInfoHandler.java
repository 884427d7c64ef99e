package com.torberel.core.file;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Writes the information that identifies the holder of a lock into the lock
 * file, and reads it back from a lock file another holder wrote.
 */
public abstract class LockInfoHandler {

    private final HashMap lockInfo = new HashMap();

    /**
     * Reads the holder's information from the lock file into this handler.
     */
    public abstract void readLockInfo(File infoFile) throws IOException;

    /**
     * Writes this holder's information into the lock file.
     */
    public abstract void writeLockInfo(File infoFile) throws IOException;

    protected void putInfoValue(String key, Object value) {
        lockInfo.put(key, value);
    }

    /**
     * Returns a copy of the information last read or put.
     */
    public Map getLockInfo() {
        return new HashMap(lockInfo);
    }

    void clearLockInfo() {
        lockInfo.clear();
    }
}
