package com.torberel.imagealigner;

import com.torberel.core.utils.EnumType;

/**
 * Dynamic range choice, passed on as one -dyn_range parameter.
 */
public class DynamicRangeOption extends com.torberel.core.utils.EnumType
implements CommandLineArgument{

	/**
	 * The command for dynamic range option
	 */
	public static final String COMMAND = "-dyn_range";
	/**
	 * Private, so AUTO, SELECT_TARGET and RANGE_VARIATIONS are the only instances. Their values
	 * are 0, 1 and 3, and 2 is unused.
	 */
	private DynamicRangeOption(int val, String name){
		super(val,name);
	}

	/**
	 * This option lets the best parameters be chosen automatically
	 */
	public static final  DynamicRangeOption AUTO
		= new DynamicRangeOption(0,"Auto");

	/**
	 * this options lets the user select an image to use it's parameters
	 */
	public static final  DynamicRangeOption SELECT_TARGET
	= new DynamicRangeOption(1,"Use Target");

	/**
	 * this option gives 4 dynamic range variations
	 */
	public static final  DynamicRangeOption RANGE_VARIATIONS
	= new DynamicRangeOption(3,"Give 4 Variations");

	/**
	 * @return all the dynamic range options
	 */
	public static DynamicRangeOption[] values(){
		EnumType[] enums = EnumType.values(DynamicRangeOption.class);
		return (DynamicRangeOption[]) enums;
	}

	/**
	 * @return the parameter object that represents this command line parameter
	 */
	public Parameters getParameters(){
		// Builds one -dyn_range parameter carrying this option's value.
		return new Parameters().addParam(
				new Parameter.Builder(COMMAND)
					.value(value)
					.build()
				);
	}
}
