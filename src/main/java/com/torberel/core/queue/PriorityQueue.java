/*
 * Unbounded priority queue kept as an unsorted list of Entry objects. Inserts append to the list,
 * and getNext scans the whole list for the highest-ranked entry and removes it, with the rank set
 * by Entry.compareTo. Two negative codes stand for always-highest and always-lowest. Every insert
 * and removal method calls the registered listeners synchronously on the calling thread once the
 * list has changed. The class does no locking of its own.
 */
package com.torberel.core.queue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class PriorityQueue
{

	// Special priorities: MIN_PRIORITY always sorts lowest, MAX_PRIORITY always highest.
	// -----------------------------------------------------------------------------------
	public static final int MIN_PRIORITY = -1;
	public static final int MAX_PRIORITY = -2;
	/**
	 * Ordinary priorities compare numerically, so any value except the two special codes may be
	 * used; the no-argument Entry constructor takes this one.
	 */
	public static final int DEFAULT_PRIORITY = 0;

	private ArrayList entryList = null;
	/**
	 * The list is copied on every change, so listeners may be added while another thread calls them.
	 */
	private Collection priorityQueueListeners = null;

	public PriorityQueue( )
	{

		this.entryList = new ArrayList();
		// Iteration works on a snapshot, so a listener may also add or remove listeners from
		// inside its own callback without a ConcurrentModificationException.
		this.priorityQueueListeners = new CopyOnWriteArrayList();

	}

	public void addPriorityQueueListener( PriorityQueueListener listener )
	{

		priorityQueueListeners.add( listener );

	}

	public void removePriorityQueueListener( PriorityQueueListener listener )
	{

		priorityQueueListeners.remove( listener );

	}

	private void notifyEntriesAdded( )
	{

		Iterator iter = priorityQueueListeners.iterator();
		while ( iter.hasNext() )
			( ( PriorityQueueListener ) iter.next() ).entriesAdded();

	}

	private void notifyEntriesRemoved( )
	{

		Iterator iter = priorityQueueListeners.iterator();
		while ( iter.hasNext() )
			( ( PriorityQueueListener ) iter.next() ).entriesRemoved();

	}

	public void insertWithPriority( Object value, int priority )
	{

		this.entryList.add( new Entry( priority, value ) );
		notifyEntriesAdded();

	}

	/**
	 * Costs one pass over all entries per call. Only a strictly greater entry replaces the current
	 * best, so ties go to the earliest inserted entry and equal priorities leave first in, first
	 * out. For example (A,3), (B,MAX_PRIORITY), (C,3) come out as B, A, C. On an empty queue it
	 * returns null and notifies nobody.
	 */
	public Object getNext()
	{

		Entry maxPriorityEntry = null;
		if ( entryList.size() > 0 )
		{

			Iterator taskIter = entryList.iterator();
			maxPriorityEntry = (Entry)taskIter.next();

			while ( taskIter.hasNext() )
			{

				Entry curEntry = (Entry)taskIter.next();
				if ( curEntry.compareTo( maxPriorityEntry ) > 0 )
					maxPriorityEntry = curEntry;

			}

		}

		Object result = null;
		if ( maxPriorityEntry != null )
		{

			result = maxPriorityEntry.getValue();
			// Entry does not override equals, so this removes exactly the chosen entry object even
			// if another entry holds an equal value.
			this.entryList.remove( maxPriorityEntry );
			notifyEntriesRemoved();

		}

		return result;

	}

	// This method removes a single entry holding the value, no matter
	// its priority. It only makes sense to attach values at
	// only one priority.
	public boolean removeValue( Object value )
	{

		Entry entryToRemove = getEntryForValue( value );
		boolean valueFound = ( entryToRemove != null );
		if ( valueFound )
		{

			this.entryList.remove( entryToRemove );
			notifyEntriesRemoved();

		}

		return valueFound;

	}
	
	public void removeValues( List values )
	{

		Iterator iter = this.entryList.iterator();
		while ( iter.hasNext() )
			if ( values.contains( ( ( Entry ) iter.next() ).getValue() ) )
				iter.remove();
		// Listeners are told of a removal even when no value matched.
		notifyEntriesRemoved();

	}
	
	public void removeAll( )
	{

		this.entryList.clear();
		// Notifies even when the queue was already empty.
		notifyEntriesRemoved();

	}

	public List getEntryList( )
	{

		// Shallow copy: changing the returned list leaves the queue alone, but the Entry objects
		// are shared.
		return ( List ) this.entryList.clone();

	}

	/**
	 * Matches through the stored value's equals. The loop keeps overwriting result, so the last
	 * matching entry in the list is the one removeValue takes out.
	 */
	private Entry getEntryForValue( Object value )
	{

		Entry result = null;
		Iterator iter = this.entryList.iterator();
		while ( iter.hasNext() )
		{

			Entry curEntry = (Entry)iter.next();
			if ( curEntry.getValue().equals( value ) )
				result = curEntry;

		}

		return result;

	}


	public int getEntryCount( )
	{

		return entryList.size();

	}

	public boolean isEmpty( )
	{

		if ( getEntryCount() == 0 )
			return true;
		return false;

	}

	public static class Entry implements Comparable
	{

		private int priority = 0;
		private Object value = null;
		
		public Entry( )
		{

			this( DEFAULT_PRIORITY, null );

		}

		public Entry( int priority, Object value )
		{

			this.priority = priority;
			this.value = value;

		}

		public int getPriority( )
		{

			return this.priority;

		}

		public void setPriority( int priority )
		{

			this.priority = priority;

		}

		public Object getValue( )
		{

			return this.value;

		}

		public void setValue( Object value )
		{

			this.value = value;

		}

		public String toString( )
		{

			return value.toString();
			
		}

		/**
		 * Positive means this entry ranks above obj. The special codes are checked first: obj at
		 * MIN_PRIORITY or this at MAX_PRIORITY gives 1, and obj at MAX_PRIORITY or this at
		 * MIN_PRIORITY gives -1. Otherwise the result is the difference, so 5 against 3 gives 2.
		 * Equal priorities and non-Entry arguments give 0.
		 */
		public int compareTo( Object obj )
		{

			int result = 0;
			if ( obj instanceof Entry )
			{

				Entry entry = (Entry)obj;
				if ( entry.priority != this.priority )
				{

					switch ( entry.priority )
					{

						case MIN_PRIORITY: result = 1; break;
						case MAX_PRIORITY: result = -1; break;
						default:

							// The special priorities rank the same way on this side
							if ( this.priority == MAX_PRIORITY )
								result = 1;
							else if ( this.priority == MIN_PRIORITY )
								result = -1;
							else
								result = this.priority - entry.priority;
							break;

					}

				}

			}

			return result;

		}

	}

}
