/*
 * Image kinds accepted by the aligner, each an EnumType instance that also lists the switches it
 * forbids; getParameters emits the image type switch and excludeParameters strips the forbidden
 * ones from a parameter set.
 */
package com.torberel.imagealigner;

import com.torberel.core.utils.EnumType;

public class ImageType extends com.torberel.core.utils.EnumType
	implements CommandLineArgument, ParameterRemover{
	/**
	 * The command for the image type
	 */
	public static final String COMMAND = "-image_type";
	/**
	 * Switch names this type removes from the command line; only PHOTOGRAPHIC has one, -blend.
	 */
	String[] excludedParameters;
	private ImageType(int val, String name, String[] params){
		super(val,name);
		this.excludedParameters = params;
	}

	/**
	 * Signifies retinal image
	 */
	public static final  ImageType RETINAL
      = new ImageType(0,"Retinal", new String[]{});

	/**
	 * Signifies photographic image
	 */
	public static final  ImageType PHOTOGRAPHIC
	  = new ImageType(1,"Photographic", new String[]{"-blend"});

	/**
	 * Signifies thermal image
	 */
	public static final  ImageType THERMAL
	  = new ImageType(2,"Thermal", new String[]{});

	/**
	 * @return all the image types
	 */
	public static ImageType[] values(){
		EnumType[] enums = EnumType.values(ImageType.class);
		return (ImageType[]) enums;
	}

	/*
	 * (non-Javadoc)
	 * @see com.torberel.imagealigner.CommandLineArgument#getParameters()
	 */
	public Parameters getParameters(){
		return new Parameters().addParam(
				new Parameter.Builder(COMMAND)
					.value(this.value)
					.build()
				);
	}

	/*
	 * (non-Javadoc)
	 * @see com.torberel.imagealigner.ParameterRemover#excludeParameters(com.torberel.imagealigner.Parameters)
	 */
	public Parameters excludeParameters(Parameters params){
		// Hands this type's list to Parameters.removeParams, so PHOTOGRAPHIC drops any -blend
		// entry while RETINAL and THERMAL pass an empty list.
		return params.removeParams(this.excludedParameters);
	}


}
