/*
 * Callbacks that long-running work uses to drive a task bar: set up and advance progress ticks,
 * show or hide text, and poll or vote on whether processing should continue.
 */
package com.torberel.core.ui.common;

import com.torberel.core.ui.WindowPane;

public interface TaskbarListener {

	public void configProgressTick(int tick);
	public void updateProgressTick(int tick);
	public void updateProgressText(String text);
	public void updateBriefingText(String text);
	public void hideProgressBar();
	public void hideBriefingBar();
	public void stopProgressBar();	
	public void initProgressBar();
	
	public boolean continueProcessing();
	public boolean continueProcessing(boolean continueProcessing);
	public int getCurrentProgressTick();
	public int getMaximumProgressTick();
	
	public WindowPane getParentWindow();
}
