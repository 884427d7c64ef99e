/*
 * Callbacks a PriorityQueue makes after it adds entries or removes them.
 */
package com.torberel.core.queue;

public interface PriorityQueueListener
{

	public void entriesAdded( );
	public void entriesRemoved( );

}
