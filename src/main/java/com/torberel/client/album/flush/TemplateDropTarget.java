/*
 * Drop target for the template designer that hands its listener to the superclass and lets the
 * DropTarget be set after construction.
 */
package com.torberel.client.album.flush;

import com.torberel.client.ImageDataDropTarget;

import java.awt.dnd.DropTarget;

public class TemplateDropTarget extends ImageDataDropTarget
{
	public TemplateDropTarget( DnDListener listener)
	{
		super(listener);
	}
	/**
     * @param dTarget DropTarget
     */
    public void setDropTarget( DropTarget dTarget)
    {
        // Assigns the inherited field directly.
        dropTarget = dTarget;
    }
}
