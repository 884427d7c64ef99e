/*
 * Enumerated cropping modes, each a fixed EnumType instance with a numeric value and a display
 * label; getParameters turns the chosen mode into the crop switch for the command line.
 */
package com.torberel.imagealigner;

import com.torberel.core.utils.EnumType;

public class CroppingType extends com.torberel.core.utils.EnumType
implements CommandLineArgument{

	/**
	 * The command for image cropping
	 */
	public static final String COMMAND = "-crop";
	private CroppingType(int val, String name){
		super(val,name);
	}
	
	 public static CroppingType AUTO
      = new CroppingType(0,"Auto");
	 
	 public static CroppingType NONE
	 = new CroppingType(1,"No Cropping");
	 
	 public static CroppingType INTERSECTION
	 = new CroppingType(2,"Intersection");
	 
	 public static CroppingType USE_TARGET
	 = new CroppingType(3,"Uses Target");
	 
	/**
	 * @return all the cropping types
	 */
	public static CroppingType[] values(){
		EnumType[] enums = EnumType.values(CroppingType.class);
		return (CroppingType[]) enums;
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.torberel.imagealigner.CommandLineArgument#getParameters()
	 */
	public Parameters getParameters(){		 
		// Emits a single parameter, the -crop switch carrying the inherited numeric value, so
		// USE_TARGET yields -crop with value 3.
		return new Parameters().addParam(
				new Parameter.Builder(COMMAND)
					.value(this.value)
					.build()
				);
	}
	
	
}
