package com.torberel.client.network;

import java.io.File;

/**
 * This class represents a {@link Host} object with the name and home directory
 * of a remote TorbeRel host.
 */
public class RemoteHost extends Host
{
	public static final String WINDOWS_PREFIX = "\\\\";
	public static final String MAC_PREFIX = "/Volumes";
	
	public RemoteHost(String hostName, File lpHome)
	{
		super(hostName, lpHome);
	}
	
	public String toString()
	{
		return new StringBuffer().append(this.name).append(": ").append(this.folder.getName()).toString();
	}
}
