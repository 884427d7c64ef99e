package com.torberel.client;

import com.torberel.client.group.LPGroup;

/**
 * This interface should be implemented by any display that can 
 * create packages so that the light table events which happen
 * in multiple displays can be synched across all displays.
 * 
 */
public interface LightTableDisplay {
	
	/**
	 * Current group of this display, used to keep light table events in sync.
	 */
	public LPGroup getCurrentGroup();
}
