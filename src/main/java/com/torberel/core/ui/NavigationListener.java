/*
 * Adds cancel, previous and next callbacks, one for each remaining NavigationPanel action.
 */
package com.torberel.core.ui;

public interface NavigationListener
   extends FinishListener
{
   public void cancel();
   public void previous();
   public void next();
}
