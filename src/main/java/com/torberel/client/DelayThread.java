package com.torberel.client;

import javax.swing.JFrame;

public class DelayThread extends Thread {

	private long waitTime = 0;

	private long delayTime = 0;

	private MethodObject method = null;

	private MyBoolean done = null;
	
	private JFrame jFrame = null;
	
	/**
	 * Initializes Thread
	 * @param done
	 *   Flag to stop thread
	 * @param delayTime
	 *   Number of milliseconds to wait before running threaded method
	 * @param method
	 *   MethodObject, method containing process to run, inside the MethodObject.execute() method
	 * @param jFrame
	 *   the window associated with this thread (stored only)
	 */
	public DelayThread(MyBoolean done, long delayTime, MethodObject method, JFrame jFrame) {
		this.delayTime = delayTime;
		this.method = method;
		this.done = done;
		this.waitTime = System.currentTimeMillis();
		this.jFrame = jFrame; 
	}

	public void run() {

		// The flag is polled every 300 ms, so a cancel or the end of the delay is noticed up to
		// 300 ms late. setCurrentTime moves the start time, pushing execution back while waiting.
		try {
			// Wait for the delay to pass unless cancelled
			while ((waitTime + delayTime > System.currentTimeMillis())
					&& !done.value) {
				if (!done.value) {
					Thread.sleep(300);
				}
			}

			if(!done.value){
				method.execute();
			}
		} catch (InterruptedException e) {
			System.out.println("Resize interrupted");
			e.printStackTrace();
		}
		
		// Set on every exit, including after execute, so the shared flag also signals completion.
		done.value = true;
	}

	public void destroy() {
		done.value = true;
		 try {
			// Blocks until run returns, including any execute already in progress.
			this.join();
		 } catch (InterruptedException ie) {ie.printStackTrace();}
	}

	public void setCurrentTime(long waitTime) {
		this.waitTime = waitTime;
	}

	public interface MethodObject {
		void execute();
	}
	
	public static class MyBoolean{
		public boolean value = false;
		
		public MyBoolean(boolean value){
			this.value = value;
		}
	}
}
