package com.torberel.core.importer;

/**
 * The <code>TerminatedException</code> is a standard format for stopping the
 * current processing task immediately across all levels of the scheduling
 * hierarchy.
 */
public class TerminatedException extends Exception {

    /**
     * Thrown by checkForStatusChange once the status is TERMINATED. startProcess catches it and
     * returns without rethrowing.
     */
    public TerminatedException() {
        super();
    }

    public TerminatedException(String message) {
        super(message);
    }

    public TerminatedException(String message, Throwable cause) {
        super(message, cause);
    }

    public TerminatedException(Throwable cause) {
        super(cause);
    }
}
