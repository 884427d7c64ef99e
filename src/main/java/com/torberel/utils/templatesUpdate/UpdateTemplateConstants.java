package com.torberel.utils.templatesUpdate;

import com.torberel.client.ImageMain;
import com.torberel.utils.SystemPreferences;
import com.torberel.utils.WebUtils;

import java.io.File;

/**
 * This class encapsulates all the constants that are used in the template update program.
 * The server's file names and element names below must match the update server's.
 */
public class UpdateTemplateConstants {
	/**
	 * Directory that keeps local templates.
	 */
	public static String destinationDirectory = SystemPreferences.getDigitalTemplateDir().getAbsolutePath();

	/**
	 * Directory where template groups are stored at server end
	 */
	public static String sourceDirectory = WebUtils.SERVER_UPDATE_PATH;

	/**
	 * Root element of the XML file encoding template hierarchy.
	 */
	public static String rootElementName = "TemplateVersion";

	/**
	 * Name of the element containing infor of each of the template groups and their version
	 */
	public static String versionInfoElementName = "TEMPLATE";

	/**
	 * Name of the file that contains version information about template groups that are present
	 * in the local machine.
	 */
	public static String getVersionControlFileAtLocal() {
		if(!ImageMain.IS_STAND_ALONE_CIS)
			return destinationDirectory + File.separator +"templateLocalFile.xml";
		else
			return destinationDirectory + File.separator +"cisTemplateLocalFile.xml";
	}

	/**
	 * Name of the file that contains version information about template groups that are present
	 * in the server machine.
	 */
	public static String getVersionControlFileAtServer() {
		if(!ImageMain.IS_STAND_ALONE_CIS)
			return sourceDirectory +"templateServerFile.xml";
		else
			return sourceDirectory +"cisTemplateServerFile.xml";
	}

	/**
	 * Name of the file that contains priority information about the different template groups.
	 */
	public static String getPriorityFileAtServer(){
		if(!ImageMain.IS_STAND_ALONE_CIS)
			return sourceDirectory+"templatePriorityFile.xml";
		else
			return sourceDirectory+"cisTemplatePriorityFile.xml";
	}

}
