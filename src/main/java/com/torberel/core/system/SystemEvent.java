/*
 * A mutable event record with an id, a home, a name, a project id, a catalog id and an
 * insertion-ordered set of orders. Equality and the hash depend on the id alone. The class also
 * serves as a Comparator that orders events by the numeric value of their id strings.
 */
package com.torberel.core.system;

import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.Set;

public class SystemEvent implements Comparator
{
	
	public String mIden;
	public String mHome;
	public String mName;
	public String	mProjectIden = null;
	public String	mCatalogIden = null;
	/**
	 * The LinkedHashSet keeps orders in insertion order and drops duplicates; getOrderList returns
	 * this live set.
	 */
	Set	mOrderList;
	
	public SystemEvent()
	{
		construct();
	}
	
	private final void construct()
	{
		mOrderList = new LinkedHashSet();
	}
	
	public String getIden()
	{
		return(mIden);
	}
	
	public void setIden(String iden)
	{
		mIden = iden;
	}
	
	public String getHome()
	{
		return(mHome);
	}
	
	public void setHome(String home)
	{
		mHome = home;
	}
	
	public String getName()
	{
		return(mName);
	}
	
	public void setName(String name)
	{
		mName = name;
	}
	
	public Set getOrderList()
	{
		return(mOrderList);
	}
	
	public int hashCode()
	{
		// Throws NullPointerException while mIden is unset.
		return(mIden.hashCode());
	}
	
	public boolean equals(Object object)
	{
		if (object != null && object instanceof SystemEvent)
		{
			// Throws NullPointerException when the other event has a null id.
			if (((SystemEvent) object).mIden.equals(this.mIden))
			{
				return(true);
			}
		}
		return(false);
	}

	public int compare(Object first, Object second)
	{
		// Stays 0 when either argument is not a SystemEvent or has a null or empty id, so such
		// events tie with everything.
		int retValue = 0;
		if (first != null && second != null && first instanceof SystemEvent && second instanceof SystemEvent)
		{
			if (((SystemEvent) first).getIden() != null && ((SystemEvent) second).getIden() != null
					&& !"".equals(((SystemEvent) first).getIden()) && !"".equals(((SystemEvent) second).getIden()))
			{
				// Compares numbers, not text: ids "9" and "10" give -1, where string order would
				// give 1. An id that is not numeric throws NumberFormatException.
				int firstInt = Integer.valueOf((((SystemEvent) first).getIden()));
				int secondInt = Integer.valueOf((((SystemEvent) second).getIden()));
				retValue = firstInt < secondInt ? -1 : (firstInt == secondInt ? 0 : 1);
			}
		}
		
		return retValue;
	}
}
