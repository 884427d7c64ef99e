/*
 * Connects a running process to the proxy. Two gobbler threads read its stdout and stderr, and a
 * writer sends commands to its stdin. Selected stderr lines whose token maps to a ProxyEventType
 * become ProxyEvents carrying a percent. Each gobbler calls streamFinished when its stream ends,
 * and waitForStreams polls until both have done so. start must be called first, because the
 * gobblers and the input writer used by the other methods are created there.
 */
package com.torberel.imagealigner.exec;

import com.torberel.imagealigner.ObservableNativeProxy;
import com.torberel.imagealigner.ProxyEvent;
import com.torberel.imagealigner.ProxyEventType;
import com.torberel.imagealigner.StreamFinishListener;
import com.torberel.imagealigner.StreamGobbler;
import com.torberel.imagealigner.Tool;

import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

public class ProcessPipe implements StreamFinishListener {
	// loop must be issued to wait for streams to finish
	private volatile int streamsFinished = 0;

	public static String CANCEL = "cancel = 1";
	public static String VARIATION_EQUALS = "variation_choice = ";
	private Process process;
	private ObservableNativeProxy proxy;
	private Tool tool;
	private long startTime;

	/**
	 * Highest progress seen so far, or -1 before any status line.
	 */
	private int lastStatus = -1;

	private boolean waiting = false;
	private boolean inProcess = false;
	private PrintWriter processInput;
	private static class ProcessErrorGobbler extends StreamGobbler {
		final ProcessPipe processPipe;

		public ProcessErrorGobbler(ProcessPipe pipe, InputStream input, String type) {
			super(input, type);
			processPipe = pipe;
		}

		public ProcessErrorGobbler(ProcessPipe pipe, InputStream input, String type, boolean outputToConsole) {
			super(input, type, outputToConsole, "LP: close = 1");
			processPipe = pipe;
		}

		/**
		 * Worked example: for a mapped line whose text after '=' is 142, with lastStatus at 30,
		 * lastStatus becomes 142 and then 42. Text that is not a number, or a line with no '=',
		 * leaves newStatus at 0, which only lifts an initial -1 to 0.
		 */
		public void processLine(String line) {
			ProxyEventType event = null;
			if (shouldProcess(line) && (event = ProxyEventType.getEventForToken(line)) != null) {
				int newStatus = 0;
				String msgVal;
				int equalSignPosition = line.indexOf('=');
				if (equalSignPosition == -1) {
					msgVal = line;
				}
				else {
					msgVal = line.substring(equalSignPosition + 1).trim();
					try {
						newStatus = Integer.parseInt(msgVal);
					}
					catch (NumberFormatException e) {
					}
				}
				if (newStatus > processPipe.lastStatus) {
					processPipe.lastStatus = newStatus;
				}

				if (processPipe.lastStatus > 100) {
					processPipe.lastStatus -= 100;
				}
				if (event == ProxyEventType.PROCESS_WAITING) {
					processPipe.waiting = true;
				}
				if (event == ProxyEventType.PROCESS_FINISHED) {
					processPipe.waiting = false;
					processPipe.inProcess = false;
					// stopStreams writes a final line, closes the process input and tells both
					// gobblers to exit.
					processPipe.stopStreams();
				}
				if (event == ProxyEventType.PROCESS_RESUMED) {
					processPipe.waiting = false;
				}
				processPipe.fireEvent(event, msgVal, processPipe.lastStatus);
			}
		}

		private boolean shouldProcess(String line) {
			if (line == null) {
				return false;
			}
			else if (!(line.startsWith("LP:") ||
					line.startsWith("INFO: picking variaition choice") || line.startsWith("INFO: received cancel request"))) {
				return false;
			}
			return true;
		}
	}

	StreamGobbler inputGobbler;

	ProcessErrorGobbler errorGobbler;

	public ProcessPipe(Process process, ObservableNativeProxy proxy, Tool tool, long startTime) {
		this.process = process;
		this.proxy = proxy;
		this.tool = tool;
		this.startTime = startTime;
	}

	public boolean isWaiting() {
		return waiting;
	}

	public void start(boolean printOutStream, boolean printErrStream) {
		// Only a PROCESS_FINISHED line clears inProcess, so a pipe that never saw one cannot be
		// started again.
		if (inProcess) {
			throw new RuntimeException("Can't call ProcessPipe.start() when it is already started");
		}
		inputGobbler = new StreamGobbler(process.getInputStream(), "IA-O>>", printOutStream, "LP: close = 1");
		inProcess = true;
		errorGobbler = new ProcessErrorGobbler(this, process.getErrorStream(), "IA-E>>", printErrStream);
		inputGobbler.addListener(this);
		errorGobbler.addListener(this);
		inputGobbler.start();
		errorGobbler.start();
		processInput = new PrintWriter(new OutputStreamWriter(process.getOutputStream()));
	}

	/**
	 * Each message is followed by a line separator and flushed at once, so the process sees it.
	 * Closing makes the cancel or stop write the last one.
	 */
	private void sendToProcess(String msg, boolean close) {
		processInput.write(msg);
		processInput.println();
		processInput.flush();
		if (close) {
			processInput.close();
		}
	}

	public String toString() {
		StringBuffer pipeHistory = new StringBuffer("PRINTING HISTROY:\n");
		pipeHistory.append(errorGobbler.toString());
		pipeHistory.append(inputGobbler.toString());
		return pipeHistory.toString();
	}

	public void sendCancelRequest() {
		sendToProcess(CANCEL, true);
	}

	public void sendVariationChoice(int choice) {
		// For choice 3 this sends "variation_choice = 3".
		String msg = new StringBuffer(String.valueOf(VARIATION_EQUALS)).append(choice).toString();
		sendToProcess(msg, false);
	}

	public void fireEvent(ProxyEventType type, String messege, int percent) {
		ProxyEvent.Builder builder = new ProxyEvent.Builder(proxy, type).timeStamp(System.currentTimeMillis());
		ProxyEvent evt = builder.originalMessage(messege).percent(percent).processStartTime(startTime).tool(tool).build();
		proxy.notifyListeners(evt);
	}

	public long getIdleTimeDuration() {
		long outputTime = inputGobbler.getIdleTimeMillis();
		long errorTime = errorGobbler.getIdleTimeMillis();
		// Reports the stream that has been quiet longer: stdout idle 2000 ms and stderr idle 300
		// ms gives 2000.
		return outputTime > errorTime ? outputTime : errorTime;
	}

	public void stop() {
		// Reports the last known percent with the event before shutting down the streams.
		fireEvent(ProxyEventType.UNEXPECTED_TERMINATED, "", lastStatus);
		stopStreams();
	}

	public void stopStreams() {
		sendToProcess("\n", true);
		inputGobbler.exit();
		errorGobbler.exit();
	}

	public boolean killProcess() {
		return true;
	}

	public boolean isBusy() {
		return inProcess;
	}

	public void waitForStreams() {
		System.err.println("Started waiting....");
		// Polls every 50 ms with no timeout until both gobblers have called streamFinished.
		while (streamsFinished < 2) {
			try {
				Thread.sleep(50);
			}
			catch (InterruptedException exception) {
				exception.printStackTrace();
			}
		}
		System.err.println("Done waiting...");
	}

	public synchronized void streamFinished() {
		streamsFinished++;
	}
}
