package com.torberel.imagealigner;

/**
 * Single method parameter processor interface.
 */
public interface ParameterRemover {
	/**
	 * Options uses whatever this returns as its final parameter list.
	 */
	public Parameters excludeParameters(Parameters p);
}
