/*
 * Holds one of three outcome codes for a finished import task. The code starts at 0, the success
 * value.
 */
package com.torberel.core.importer;

public class ImportTaskResult {

    public static final int IMPORT_SUCCESSFUL = 0;
    public static final int IMPORT_FAILED = 1;
    public static final int IMPORT_TERMINATED = 2;

    private int resultCode = 0;

    public int getResult() {
        return this.resultCode;
    }

    public void setResult(int result) {
        this.resultCode = result;
    }
}
