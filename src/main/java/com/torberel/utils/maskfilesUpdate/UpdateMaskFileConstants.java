package com.torberel.utils.maskfilesUpdate;

import com.torberel.client.ImageMain;
import com.torberel.client.album.flush.MaskSettings;
import com.torberel.utils.WebUtils;

import java.io.File;

/**
 * This class encapsulates all the constants that are used in the mask file update program.
 *
 */
public class UpdateMaskFileConstants {
	/**
	 * Directory that keeps local mask files.
	 */
	public static String destinationDirectory = MaskSettings.getDefaultDir().getAbsolutePath();
	
	/**
	 * Directory where mask files are stored at server end
	 */
	public static String sourceDirectory = WebUtils.SERVER_UPDATE_PATH;
	
	/**
	 * Root element of the XML file encoding maskFile hierarchy.
	 */
	public static String rootElementName = "MaskFileVersion";
	
	/**
	 * Name of the attribute containing name of the templateFileGroup
	 */
	public static String templateNameAttributeName = "ID";
	
	/**
	 * Name of the attribute containing version of the templateFileGroup
	 */
	public static String templateVersionAttributeName = "VER";
	
	/**
	 * Name of the element containing infor of each of the mask files and their version
	 */
	public static String versionInfoElementName = "MASKFILE";
	
	/**
	 * Name of the file that contains version information about mask files that are present
	 * in the local machine.
	 */
	public static String getVersionControlFileAtLocal() {
		// Standalone CIS mode uses a separate file name in the same directory, so the two modes
		// keep their local versions apart.
		if(!ImageMain.IS_STAND_ALONE_CIS)
			return destinationDirectory + File.separator +"maskLocalFile.xml";
		else
			return destinationDirectory + File.separator +"cisMaskLocalFile.xml";
	}//end of getVersionControlFileAtLocal() method.
	

	/**
	 * Name of the file that contains version information about mask files that are present
	 * in the server machine.
	 */
	public static String getVersionControlFileAtServer() {
		// The file name is joined to sourceDirectory without adding a separator, as with the zip
		// names.
		if(!ImageMain.IS_STAND_ALONE_CIS)
			return sourceDirectory +"maskServerFile.xml";
		else
			return sourceDirectory +"cisMaskServerFile.xml";
	}//end of getVersionControlFileAtServer()

	/**
	 * Name of the file that contains priority information about the different mask files.
	 */
	public static String getPriorityFileAtServer(){
		// The same CIS switch and separator rule apply as for the server version file.
		if(!ImageMain.IS_STAND_ALONE_CIS)
			return sourceDirectory+"maskPriorityFile.xml";
		else
			return sourceDirectory+"cisMaskPriorityFile.xml";
	}//end of  getPriorityFileAtServer() method

}//end of UpdateMaskFileConstants class
