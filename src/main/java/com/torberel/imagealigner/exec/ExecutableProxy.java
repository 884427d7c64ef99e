/*
 * Runs an external executable as a child process for the align, hdr, remover and montage
 * operations, and reports its progress to listeners. Each public run method sets currentTool and
 * calls execute. execute builds the command line, starts the process, hands its streams to a
 * ProcessPipe and then blocks until the process exits. The fields busy, pipe, currentTool and
 * processStartTime are shared with stopProcessing and getIdleTimeMillis, which other threads call
 * during a run. getRegistrationInfo runs the same executable separately with -reg_status and
 * returns the key-value pairs read from its error stream.
 */
package com.torberel.imagealigner.exec;

import com.torberel.client.registration.Registration;
import com.torberel.imagealigner.AbstractProxy;
import com.torberel.imagealigner.CommandLineArgument;
import com.torberel.imagealigner.InputFileInfo;
import com.torberel.imagealigner.MagicGenerator;
import com.torberel.imagealigner.ObservableNativeProxy;
import com.torberel.imagealigner.Options;
import com.torberel.imagealigner.OutputFileInfo;
import com.torberel.imagealigner.Parameter;
import com.torberel.imagealigner.Parameters;
import com.torberel.imagealigner.ProxyEvent;
import com.torberel.imagealigner.ProxyEventType;
import com.torberel.imagealigner.ReturnCode;
import com.torberel.imagealigner.StreamFinishListener;
import com.torberel.imagealigner.StreamGobbler;
import com.torberel.imagealigner.Tool;
import com.torberel.imagealigner.Util;
import com.torberel.utils.SystemPreferences;

import java.io.File;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ExecutableProxy extends AbstractProxy {
	/**
	 * Creates the single instance lazily; the method is static synchronized, so two racing callers
	 * cannot each build one.
	 */
	public synchronized static ObservableNativeProxy getInstance() {
		if (INSTANCE == null) {
			INSTANCE = new ExecutableProxy();
		}
		return INSTANCE;
	}

	/**
	 * Always the first element of every command line built here, in both buildCommandArray and
	 * getRegistrationInfo.
	 */
	public static String EXEC_PATH = Util.IMAGE_ALIGNER_HOME.getAbsolutePath() + File.separator + Util.EXEC_FILE_NAME;
	/**
	 * When no max memory feature is needed, this has to be set to zero
	 */
	private int maxMemory = 0;
	/**
	 * Sent as -max_threads only when greater than 1, so the default adds no flag.
	 */
	private int maxThreads = 1;
	/**
	 * Read by buildCommandArray and put on events; resetFields clears it after every run.
	 */
	private Tool currentTool;
	/**
	 * Volatile because stopProcessing and getIdleTimeMillis read it from other threads while
	 * execute is blocked in waitFor.
	 */
	private volatile boolean busy;
	private Process workingProcess;
	private long processStartTime;
	/**
	 * Null from the start of execute until the new process's streams are attached; stopProcessing
	 * spins on this field.
	 */
	volatile ProcessPipe pipe;
	private static ObservableNativeProxy INSTANCE;

	private ExecutableProxy() {
	}

	/**
	 * align, hdr and remover all clear the tool, so buildCommandArray adds no tool parameters for
	 * them.
	 */
	public synchronized ReturnCode align(InputFileInfo in, Options op, OutputFileInfo out) {
		currentTool = null;
		return execute(in, op, out);
	}

	public synchronized void deleteTemporaryFiles() {
		return;
	}

	public synchronized ReturnCode hdr(InputFileInfo in, Options op, OutputFileInfo out) {
		currentTool = null;
		return execute(in, op, out);
	}

	public synchronized ReturnCode montage(InputFileInfo in, Options op, OutputFileInfo out) {
		currentTool = Tool.MONTAGE;
		return execute(in, op, out);
	}

	/**
	 * If exec or waitFor throws, ret stays -1, and that value is the one mapped to a ReturnCode.
	 */
	private ReturnCode execute(InputFileInfo in, Options op, OutputFileInfo out) {
		ReturnCode result = null;

		processStartTime = System.currentTimeMillis();
		// The pipe is cleared before busy is set, so a cancel that arrives now waits for this
		// run's pipe and not a stale one.
		pipe = null;
		busy = true;
		int ret = -1;
		Runtime rt = Runtime.getRuntime();
		// Every element must be a CommandLineArgument because buildCommandArray casts each one,
		// and this order fixes the order of their flags.
		List args = Arrays.asList(new Object[] { in, op, out, MagicGenerator.getInstance() });
		String[] cmd = buildCommandArray(args).toStringArray();

		try {
			workingProcess = rt.exec(cmd);
			ProcessPipe started = new ProcessPipe(workingProcess, this, currentTool, processStartTime);
			// Arguments are printOutStream=false and printErrStream=true: stdout is not echoed,
			// stderr is.
			started.start(false, true);
			// Assigned once started, so a cancel that waits for the pipe finds its input writer.
			pipe = started;
			ProxyEvent.Builder builder = new ProxyEvent.Builder(this, ProxyEventType.PROCESS_STARTED);
			ProxyEvent evt = builder.percent(0).tool(currentTool).processStartTime(processStartTime).build();
			super.notifyListeners(evt);
			// Blocks until the process exits while the synchronized entry method still holds the
			// lock, so runs never overlap.
			ret = this.workingProcess.waitFor();
		}

		catch (Exception ex) {
			ex.printStackTrace();
		}

		// Clearing busy here ends the polling loop in stopProcessing.
		busy = false;

		result = (ReturnCode) ReturnCode.valueOf(ret, ReturnCode.class);

		if (pipe != null) {
			// Waits until both readers have reported finishing, so events from the last output
			// lines are delivered before the fields are reset.
			pipe.waitForStreams();
		}
		resetFields();

		return result;
	}

	public ReturnCode montageFinalImage(Options op, OutputFileInfo out) {
		// A run must already have started, because the choice is written to the running process's
		// input through pipe.
		pipe.sendVariationChoice(op.getVariationNo());
		return null;
	}

	/**
	 * Direct all output streams from the library to the specified output
	 * stream. Can't be applied to this class. If its called anyway this method
	 * is simply designed to do nothing.
	 */
	public void redirectLibraryOutputTo(OutputStream out) {
		return;
	}

	public synchronized ReturnCode remover(InputFileInfo in, Options op, OutputFileInfo out) {
		currentTool = null;
		return execute(in, op, out);
	}

	public void setMaxMemoryUsage(int megaBytes) {
		this.maxMemory = megaBytes;
	}

	public void setMaximumNumberOfThreads(int num) {
		this.maxThreads = num;
	}

	/**
	 * Not synchronized, so it can run while execute holds the lock, and it returns only once that
	 * run has ended.
	 */
	public void stopProcessing() {
		if (!busy) {
			return;
		}
		else {
			ProcessPipe p = pipe;
			// The pipe is assigned shortly after busy is set; wait for it while the run is starting.
			while (p == null && busy) {
				Thread.yield();
				p = pipe;
			}
			if (p != null) {
				// Writes the cancel line and closes the process input.
				p.sendCancelRequest();
			}
			ProxyEvent.Builder builder = new ProxyEvent.Builder(this, ProxyEventType.PROCESS_CANCELED);
			ProxyEvent evt = builder.tool(currentTool).processStartTime(processStartTime).build();
			super.notifyListeners(evt);
			while (busy) {
				try {
					// Polls every 500 ms until execute clears busy after the process exits.
					Thread.sleep(500);
				}
				catch (InterruptedException exception) {
					exception.printStackTrace();
				}
			}
			resetFields();
		}
	}

	/**
	 * Order: executable, then -max_threads, -max_memory and -customer when they apply, then each
	 * argument's parameters in list order, then the tool's. With maxThreads 4 and maxMemory 0, the
	 * result starts with the executable followed by -max_threads 4.
	 */
	public Parameters buildCommandArray(List commands) {
		Parameters params = new Parameters();

		// The path is quoted with double quotes on Windows only; elsewhere the quotes would be part of the name.
		params.addParam(new Parameter.Builder(EXEC_PATH).quoteName(SystemPreferences.isWindows ? "\"" : "").build());

		if (maxThreads > 1) {
			params.addParam(new Parameter.Builder("-max_threads").value(maxThreads).build());
		}
		if (maxMemory > 0) {
			params.addParam(new Parameter.Builder("-max_memory").value(maxMemory).build());
		}

		// The ID is trimmed, so an ID of only whitespace adds no -customer flag.
		String pid = Registration.getPhotographerID().trim();
		if (pid.length() > 0 && com.torberel.imagealigner.Util.isLicenseFilePresent()) {
			params.addParam(new Parameter.Builder("-customer").value(pid).build());
		}

		for (Iterator it = commands.iterator(); it.hasNext();) {
			CommandLineArgument arg = (CommandLineArgument) it.next();
			params.addParams(arg.getParameters());
		}

		// align, hdr and remover run without a tool; only montage sets one
		if (currentTool == null) {
			return params;
		}

		// add any parameters required by the current tool
		params.addParams(currentTool.getParameters());

		// drop the parameters the current tool excludes
		return currentTool.excludeParameters(params);
	}

	/**
	 * pipe is left set; getIdleTimeMillis guards on busy instead, and -1 marks that no run is
	 * active.
	 */
	private void resetFields() {
		this.workingProcess = null;
		this.busy = false;
		this.currentTool = null;
		this.processStartTime = -1;
		deleteTemporaryFiles();
	}

	public long getIdleTimeMillis() {
		ProcessPipe p = pipe;
		// Returns -1 when idle or when the new pipe is not yet assigned.
		if (busy && p != null) {
			return p.getIdleTimeDuration();
		}
		else {
			return -1;
		}
	}

	/**
	 * Returns null when Util.isFunctional is false or when starting or waiting on the process
	 * throws.
	 */
	public Map getRegistrationInfo() {
		if (!Util.isFunctional()) {
			return null;
		}
		// Counts finished stream readers; waitFor polls every 500 ms until both have reported.
		class StreamListener implements StreamFinishListener {
			private volatile int countFinished = 0;

			public synchronized void streamFinished() {
				countFinished++;
			}

			public void waitFor() {
				while (countFinished < 2) {
					try {
						Thread.sleep(500);
					}
					catch (InterruptedException exception) {
						exception.printStackTrace();
					}
				}
			}
		}

		Map map = null;
		Parameters params = new Parameters();
		params.addParam(new Parameter.Builder(EXEC_PATH).quoteName(SystemPreferences.isWindows ? "\"" : "").build());
		MagicGenerator magic = MagicGenerator.getInstance();
		params.addParams(magic.getParameters());
		params.addParam(new Parameter.Builder("-reg_status").value(1).build());
		String pid = Registration.getPhotographerID();

		// Unlike buildCommandArray, this passes the ID untrimmed and checks only the trimmed
		// length.
		if (pid.trim().length() > 0 && com.torberel.imagealigner.Util.isLicenseFilePresent()) {
			params.addParam(new Parameter.Builder("-customer").value(pid).build());
		}

		StreamListener listener = new StreamListener();
		try {
			String[] ps = params.toStringArray();
			Process p = Runtime.getRuntime().exec(ps);

			// Standard output is only drained; the registration data comes from the error stream.
			StreamGobbler inputGobbler = new StreamGobbler(p.getInputStream(), "OUTPUT", false, "LP: close = 1");
			RegistrationErrorGobbler errorGobbler = new RegistrationErrorGobbler(p.getErrorStream(), "ERROR", false);
			inputGobbler.addListener(listener);
			errorGobbler.addListener(listener);
			inputGobbler.start();
			errorGobbler.start();

			// Waits for the process to exit and then for both readers, so regInfo is complete
			// before it is read.
			p.waitFor();
			listener.waitFor();

			map = errorGobbler.regInfo;
		}
		catch (Exception exception) {
			exception.printStackTrace();
		}
		return map;
	}

	public boolean isBusy() {
		return busy;
	}
}
