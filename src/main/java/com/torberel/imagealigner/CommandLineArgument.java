package com.torberel.imagealigner;

/**
 * 
 * An interface that all of the in process objects used by the current 
 * algorithm implements, has method to print the part of the command line, that
 * it stands for.
 * 
 *
 */
public interface CommandLineArgument{

	
	/**
	 * @return Gets the parameters representing this argument for the 
	 * command line
	 */
	public Parameters getParameters();
	
}
