package com.torberel.utils;

/**
 * Prints lines such as "3 lapsed: 12 total: 450 text". The count starts at 1, and both times are
 * in milliseconds.
 */
public class TimeProfiler{
	private long	timeCreated=System.currentTimeMillis();
	private long 	lastPrintCalled=timeCreated;
	private int		printCount=1;
	
	
	/**
		Prints the call count, the time elapsed since the last call,
		the time elapsed since this profiler was created,
		and the given text.
	*/
	public void printOutput(){
		printOutput("");
	}
	public void printOutput(String additionalText){
		long time = System.currentTimeMillis();
		System.out.println(printCount + " lapsed: " + (time - lastPrintCalled) + " total: " + (time - timeCreated ) + " " + additionalText);
		lastPrintCalled = time;
		printCount++;
	}



}
