package com.torberel.client;

/**
 * Lets one thread wait until a window reports that it has closed.
 */
public class CloseSynchronizer {
    boolean windowClosed = false;

    /**
     * Blocks until close is called
     */
    public synchronized void waitForClose() {
        // The loop re-checks the flag after any wakeup. Interrupts are swallowed and waiting
        // continues.
        while (!windowClosed) {
            try {
                wait();
            } catch (InterruptedException ie) {
                //ignore
            }
        }
    }

    /**
     * Notify that window is closed
     */
    public synchronized void close() {
        windowClosed = true;
        // Wakes only one waiter. The flag stays true, so later waitForClose calls return at once.
        notify();
    }
}
