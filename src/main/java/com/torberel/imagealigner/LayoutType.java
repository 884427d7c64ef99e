package com.torberel.imagealigner;

import com.torberel.core.utils.EnumType;

public class LayoutType extends EnumType
	implements CommandLineArgument{

	/**
	 * The command for the layout
	 */
	public static final String COMMAND = "-layout ";
	/**
	 * The constructor declares ClassNotFoundException, so the constants are built in the static
	 * block below.
	 */
	private LayoutType(int val, String name) throws java.lang.ClassNotFoundException{
		super(val,name,com.torberel.imagealigner.LayoutType.class);
	}

	/**
	 * Sets the layout to auto
	 */
	public static final LayoutType AUTO;

	/**
	 * Sets the layout to planar
	 */
	public static final LayoutType PLANAR;

	/**
	 * Sets the layout to cylindrical
	 */
	public static final LayoutType CYLINDRICAL;

	/**
	 * Sets the layout to reposition
	 */
	public static final LayoutType REPOSITION;

	static {
		// A static initializer cannot throw a checked exception and must assign the final fields.
		// Failure therefore becomes ExceptionInInitializerError.
		try {
			AUTO = new LayoutType(0,"Auto");
			PLANAR = new LayoutType(1,"Planer");
			CYLINDRICAL = new LayoutType(2,"Cylindrical");
			REPOSITION = new LayoutType(3,"Reposition");
		} catch (ClassNotFoundException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.torberel.imagealigner.CommandLineArgument#getParameters()
	 */
	public Parameters getParameters(){
		// Builds one parameter: COMMAND carrying this layout's value.
		return new Parameters().addParam(
				new Parameter.Builder(COMMAND)
					.value(this.value)
					.build()
				);
	}

}
