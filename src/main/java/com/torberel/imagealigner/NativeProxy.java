package com.torberel.imagealigner;

import java.io.OutputStream;
import java.util.Map;

/**
 * 
 * An interface used to model the imageAligner API, is intended to be used
 * in order to provide proxies as direct interacters to the native
 * image aligner library
 * 
 *
 */
public interface NativeProxy{

	
	/**
	 * This is the barebones montage function - it just puts the input 
	 * images at their correct locations (unwarped) according to the
	 *  solution calculated by ARK Montage. 
	 * @param inputInfo - A stuct containing an array of names of an 
	 * array of input images to be montaged
	 * @param options - This is the Montage2 options structure.
	 * @param outputInfo - OutputFileInfo data structure:
	 *                     A struct containing the name
	 *                     (and filepath) of the output image to create.
	 * @return 0 on success

	 */
	public abstract ReturnCode montage(
			InputFileInfo inputInfo, Options options, OutputFileInfo outputInfo);
	
	/**
	 * This is to be called after the final montage.
	 * @param options the options to use for the final image
	 * @param outputInfo the specification of the final image
	 * @return the result code
	 */
	public abstract ReturnCode montageFinalImage(
			Options options, OutputFileInfo outputInfo);


	/**
	 * High dynamic range image creation.
	 * 
	 * @param inputInfo - A stuct containing the specifications describing a list
	 *  of input images for which HDR is to be created.
	 * @param options - This is the Montage2 options structure.
	 * @param outputInfo - OutputFileInfo data structure:
	 *                     A struct containing the name
	 *                     (and filepath) of the output HDR image to create.
	 * @return 0 on success
	 */
	public abstract ReturnCode hdr(InputFileInfo inputInfo, Options options,
			OutputFileInfo outputInfo);

	/**
	 * Vein remover.
	 * 
	 * @param inputInfo - A stuct containing the specifications describing the
	 *  input images.
	 * @param options - This is the Montage2 options structure.
	 * @param outputInfo - OutputFileInfo data structure:
	 *                     A struct containing the name
	 *                     (and filepath) of the output image to create.
	 * @return 0 on success
	 */
	public abstract ReturnCode remover(InputFileInfo inputInfo, Options options,
			OutputFileInfo outputInfo);

	/**
	 * Image alignment / registration.
	 * 
	 * @param inputInfo - A stuct containing the specifications describing the
	 *  input images to be aligned.
	 * @param options - This is the Montage2 options structure.
	 * @param outputInfo - OutputFileInfo data structure:
	 *                     A struct containing the name
	 *                     (and filepath) of the output image to create.
	 * @return 0 on success
	 */
	public abstract ReturnCode align(InputFileInfo inputInfo, Options options,
			OutputFileInfo outputInfo);
	
	
	/**
	 * The stopProcessing() function stops the current processing.
	 * 
	 * @throws NotCancelledException if the processing was not canceled
	 */
	public abstract void stopProcessing() throws NotCancelledException;

	/**
	 * The deleteTemporaryFiles() function deletes the temporary files
	 * used for register, hdr, and montage.
	 */
	public abstract void deleteTemporaryFiles();
	
	/**
	 * Sets how much CPU resources to be used by the library.
	 * By changing this value you can make the library work faster (if
	 * you increase this number) or slower (if you decrease this number)
	 * @param numberOfThreads
	 */
	public abstract void setMaximumNumberOfThreads(int numberOfThreads);
	
	/**
	 * @param stream the stream to output debugging messages
	 */
	public abstract void redirectLibraryOutputTo(OutputStream stream);
	
	/**
	 * Sets the maximum allowed memory for the library.
	 *
	 * @param megaBytes amount of memory allowed for the system to consume
	 */
	public abstract void setMaxMemoryUsage(int megaBytes);
	
	/**
	 * @return the number of milliseconds elapsed since the last request if the 
	 * proxy object is not busy, -1 if it is busy
	 */
	public abstract long getIdleTimeMillis();
	
	/**
	 * @return the registration information for the current request.
	 */
	public abstract Map getRegistrationInfo();
	
	/**
	 * @return whether the proxy is busy with some operation
	 */
	public abstract boolean isBusy();
	
}
