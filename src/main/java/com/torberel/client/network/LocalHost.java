package com.torberel.client.network;

import com.torberel.utils.SystemPreferences;

import java.io.File;

/**
 * Host for the local computer, using the TorbeRel home directory as its folder.
 * LocalHost should not be utilized by TorbeRel clients!
 */
public class LocalHost extends Host
{
	public LocalHost(String hostName)
	{
		super(hostName, new File(SystemPreferences.TORBEREL_HOME_DIRECTORY));
	}
	
	public String toString()
	{
		return name;
	}
}
