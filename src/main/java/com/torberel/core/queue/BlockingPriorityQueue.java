package com.torberel.core.queue;

import java.util.List;

/**
 * A PriorityQueue whose methods share one lock, so getNext can block until another thread inserts.
 */
public class BlockingPriorityQueue extends PriorityQueue
{

	public synchronized void insertWithPriority( Object value, int priority )
	{

		super.insertWithPriority( value, priority );
		// Each insert wakes one waiting getNext, since it adds exactly one entry.
		notify();

	}

	public synchronized Object getNext()
	{

		Object result = null;
		// The super call returns null on an empty queue, so keep waiting. An interrupt ends
		// the wait, keeps the thread's interrupt status set and returns null.
		while ( ( result = super.getNext() ) == null )
		{

			try
			{

				wait();

			} catch ( InterruptedException e )
			{

				Thread.currentThread().interrupt();
				return null;

			}

		}

		return result;

	}

	public synchronized boolean removeValue( Object value )
	{

		return super.removeValue( value );

	}

	public synchronized void removeAll( )
	{

		super.removeAll();

	}

	public synchronized void removeValues( List values )
	{

		super.removeValues( values );

	}

}
