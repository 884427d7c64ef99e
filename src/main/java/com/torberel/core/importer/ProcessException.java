package com.torberel.core.importer;

/**
 * The <code>ProcessException</code> reports that a managed process failed to
 * complete its work.
 */
public class ProcessException extends Exception {

    public ProcessException(String message) {
        super(message);
    }

    public ProcessException(String message, Throwable cause) {
        super(message, cause);
    }
}
