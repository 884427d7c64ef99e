package com.torberel.client.network;

import java.io.File;

/**
 * This class represents host name/folder caching during a network transaction between a client
 * computer and a computer running the TorbeRel Service.  Host objects are intended for internal
 * use only and should not be utilized by clients!
 */
public class Host implements Comparable
{
	protected String name = null;
	protected File folder = null;
	
	public Host(String hostName, File lpHome)
	{
		name = hostName;
		folder = lpHome;
	}
	
	public String getName()
	{
		return name;
	}
	
	public File getFolder()
	{
		return folder;
	}

	/** Equality is based on hostname and folder equality (not Inet address). */
	public boolean equals(Object obj)
	{
		if (obj instanceof Host)
		{
			Host host = (Host)obj;
			if (host.name.equals(this.name) && host.folder.equals(this.folder))
				return true;
			else
				return false;
		}
		else
			return false;
	}
	
	public int compareTo(Object obj)
	{
		Host host = (Host)obj;
		int nameResult = this.name.compareTo(host.name);
		if (nameResult == 0)
			return this.folder.compareTo(host.folder);
		else
			return nameResult;
	}
}
