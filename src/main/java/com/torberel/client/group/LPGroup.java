package com.torberel.client.group;

/**
 * This interface should be implemented by all objects that provide 
 * a folder-like image grouping. A group should always be able to be
 * referenced by its group name.
 * 
 * 
 */
public interface LPGroup 
{
	/**
	 * ImageGroup bases equality, ordering and its saved name on this value.
	 */
	public String getGroupName();	
}
