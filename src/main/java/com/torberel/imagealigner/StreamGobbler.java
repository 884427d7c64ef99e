package com.torberel.imagealigner;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * This thread's user will be the Native proxy which will listen to the
 * outputStream or the errroStream of the imagealigner process
 * We will pipe it through a thread to avoid blocked calls and inform the user
 * at runtime.
 */
public class StreamGobbler extends Thread {
	protected InputStream input;
	protected String type;
	/**
	 * Checked only between lines, so exit() does not interrupt a readLine that is blocked waiting;
	 * reading stops only after the next line or end of stream.
	 */
	volatile boolean exit = false;


  boolean outputToConsole;
  /**
   * Stays 0 until the first line arrives, so getIdleTimeMillis measures from the epoch until then.
   */
  private long lastActivityTime;

  /**
	 * Listeners for this object
	 */
	private List listeners = new ArrayList();

	/**
	 * Adds a listener to get chnage in the process status
	 * 
	 * @param listener
	 */
	public void addListener(StreamFinishListener listener) {
		// Duplicate listeners, by equals, are ignored.
		if (!this.listeners.contains(listener)) {
			this.listeners.add(listener);
		}
	}

	/**
	 * Removes listener
	 * 
	 * @param listener
	 */
	public void removeListener(StreamFinishListener listener) {
		this.listeners.remove(listener);
	}

	/**
	 * Helper to process listener events
	 */
	protected void notifyProcessStreamListeners() {
		// A listener that adds or removes listeners from inside streamFinished causes ArrayList's
		// ConcurrentModificationException.
		Iterator it = this.listeners.iterator();
		while (it.hasNext()) {
			StreamFinishListener listener = (StreamFinishListener) it.next();
			listener.streamFinished();

		}
	}

	private volatile boolean finished = false;

  protected String terminationToken = null;

	private int nullCounter = 0;

  /**
   * Returns elapsed time since last activity on this stream.
   * @return milliseconds
   */
  public long getIdleTimeMillis() {
    return System.currentTimeMillis() - lastActivityTime;
  }
	
	public StreamGobbler(InputStream input, String type, boolean outputToConsole, String terminationToken) {
		this.terminationToken = terminationToken;
		this.input = input;
		this.type = type;
    this.outputToConsole = outputToConsole;
	}
  public StreamGobbler(InputStream input, String type) {
    // This default token is the same text as ProxyEventType.STREAM_CLOSING_TOKEN; no console echo.
    this(input, type, false, "LP: close = 1");
  }
  
	public void run() {
		// Decodes with the platform default charset.
		BufferedReader in = new BufferedReader(new InputStreamReader(input));
		String line = null;

		System.out.println(new StringBuffer(String.valueOf(type))
				.append(" Steam started at: ").append(new Date()).toString());
		while (!exit) {
			try {
				line = in.readLine();
				lastActivityTime = System.currentTimeMillis();
				// processLine also sees the terminating line and the final null before the loop
				// stops.
				processLine(line);
				// The whole line must equal the token; a line with extra text does not end
				// reading.
				if (line == null || line.equals(terminationToken)) {
					this.exit = true;
				} 
				if (outputToConsole) {
          System.out.println(new StringBuffer(String
              .valueOf(type)).append(":").append(line).append("\n")
              .toString());
        }
			} catch (IOException exception) {
				// Reading stops on an I/O error, but listeners are still notified below.
				exit = true;
				exception.printStackTrace();
			}
		}
		System.out.println(new StringBuffer("Finished ").append(type)
				.append(" at ").append(new Date()).toString());
		
		// finished is set before listeners run, so waitFor can return while streamFinished is
		// still executing.
		this.finished = true;
		this.notifyProcessStreamListeners();

	}

	public boolean isFinished() {
		return finished;
	}

	public void exit() {
		exit = true;
	}

	/**
	 * Hook for subclasses, called with every line read; null at the end of the stream.
	 * @param line
	 */
	public void processLine(String line) {
	}

	/**
	 * Polls every 100 ms and keeps waiting after an interrupt. Never returns if run() is never
	 * started.
	 */
	public void waitFor() {
		while (!this.finished) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException exception) {
				exception.printStackTrace();
			}
		}

	}

  /**
   * @return the terminationToken
   */
  public String getTerminationToken() {
    return terminationToken;
  }

  /**
   * @param terminationToken the terminationToken to set
   */
  public void setTerminationToken(String terminationToken) {
    // run() reads the token on every line, so a change applies from the next line read.
    this.terminationToken = terminationToken;
  }

}
