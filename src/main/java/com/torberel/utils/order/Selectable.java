/*
 * Package-private contract for an item whose selectability can be switched and whose selection can
 * be read.
 */
package com.torberel.utils.order;

interface Selectable
{
	public void setSelectable( boolean selectable );
	public boolean isSelected();
}
