/*
 * Receives the finished() notification that NavigationPanel sends for its Finish action.
 */
package com.torberel.core.ui;

public interface FinishListener
{
   public void finished();
}
