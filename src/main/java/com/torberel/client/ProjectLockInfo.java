/*
 * Reads and writes a project's lock-info file. writeLockInfo writes the local host name as a
 * single line, and readLockInfo stores the file's first line in the inherited info values under
 * HostName.
 */
package com.torberel.client;

import com.torberel.core.file.LockInfoHandler;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.UnknownHostException;

public class ProjectLockInfo extends LockInfoHandler {
    public static final String HOST_NAME = "HostName";
    
    public ProjectLockInfo() {
    } // end constructor
    
    public void readLockInfo(File infoFile) throws IOException{
        BufferedReader br = null;
        
        try {
            br = new BufferedReader( new FileReader(infoFile) );
            // readLine returns null for an empty file, so null is then passed as the HostName
            // value.
            putInfoValue(HOST_NAME, br.readLine());
        }
        finally {
            // Closes the reader even when opening or reading throws.
            if (br != null)
                br.close();
        }
    } // end readLockInfo

    public void writeLockInfo(File infoFile) throws IOException{
        PrintWriter pw = null;
        
        try {
            pw = new PrintWriter( new BufferedOutputStream(new FileOutputStream(infoFile)));
            // The file has already been created or truncated by this point. If the host lookup
            // fails, the trace is printed, the file is left empty and no exception reaches the
            // caller.
            pw.println(InetAddress.getLocalHost().getHostName());
            pw.flush();
        }
        catch (UnknownHostException exception) {
            exception.printStackTrace();
        }
        finally {
            if (pw != null)
                pw.close();
        }
    } // end writeLockInfo
} // end ProjectLockInfo
