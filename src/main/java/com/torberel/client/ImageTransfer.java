/*
 * Wraps a list for drag and drop inside the same JVM. It offers exactly one flavor: ArrayList with
 * the JVM-local object-reference MIME type. getTransferData hands back that same list object for
 * that flavor and null for any other. The no-argument constructor leaves the list null. A static
 * block loads two application classes by name when the class is initialized.
 */
package com.torberel.client;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.util.ArrayList;

public class ImageTransfer implements Transferable {

	private static Class imageClass;
	private static Class albumMatPageClass;

	private DataFlavor dataTypes[] = null;
	private ArrayList matList = null;

	public ImageTransfer() {
		setDataFlavors(matList);
	}

	public ImageTransfer(ArrayList list) {
		matList = list;
		setDataFlavors(list);
	}

	/**
	 * Turns a missing class into NoClassDefFoundError. A failure inside the static block therefore
	 * stops this class from initializing at all.
	 */
	static Class findClass(String name) {
		try {
			return Class.forName(name);
		} catch (ClassNotFoundException x) {
			throw new NoClassDefFoundError(x.getMessage());
		}
	}

	static Class cachedImageDataClass;
	static Class cachedAlbumMatPageClass;
	static Class cachedArrayListClass;
	static {
		Class c = cachedImageDataClass;
		if (c == null) {
			c = cachedImageDataClass = findClass("com.torberel.utils.ImageData");
		}
		imageClass = c;
		Class pageClass = cachedAlbumMatPageClass;
		if (pageClass == null) {
			pageClass = cachedAlbumMatPageClass = findClass("com.torberel.client.album.AlbumMatPage");
		}
		albumMatPageClass = pageClass;
	}


	/**
	 * The ArrayList class is looked up once and cached in a static field that all instances reuse.
	 */
	private void setDataFlavors(ArrayList list) {
		dataTypes = new DataFlavor[1];

		// Note we will not be transferable when dragging to external apps
		Class c = cachedArrayListClass;
		if (c == null) {
			c = cachedArrayListClass = findClass("java.util.ArrayList");
		}
		// The JVM-local object-reference MIME type passes the object reference itself rather than
		// a serialized copy, so only drop targets in this JVM can use it.
		dataTypes[0] = new DataFlavor(c,
				                      "application/x-java-jvm-local-objectref");
	}

	/**
	 * DataFlavor.equals compares both the MIME type and the representation class, so only the
	 * flavor built in setDataFlavors matches.
	 */
	public Object getTransferData(DataFlavor flavor) {
		if (flavor.equals(dataTypes[0]))
			return matList;
		
		return null;
	}

	public DataFlavor[] getTransferDataFlavors() {
		return dataTypes;
	}
	
	public boolean isDataFlavorSupported(DataFlavor flavor) {
		for (int ct = 0; ct < dataTypes.length; ct++) {
			if (flavor.equals(dataTypes[ct])) return true;
		}
		
		return false;
	}

}
