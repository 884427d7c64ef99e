package com.torberel.utils.templatesUpdate;

import com.torberel.client.ImageMain;
import com.torberel.utils.maskfilesUpdate.MaskFileUpdateCompare;

import java.util.Hashtable;

/**
 * This class is to:
 *
 *  1) compare the server's template version file against the local version file (or the priority
 *  file) and list the template groups to download, and 2) download and unpack those groups into
 *  the local template folder. The work is MaskFileUpdateCompare's, on the template folder, server
 *  files and version file names.
 */
public class TemplateUpdateCompare extends MaskFileUpdateCompare
{
	public TemplateUpdateCompare(ImageMain imageMain2){
		super(imageMain2);
	}

	/**
	 * returns the zip file name containing all files related to a template group.
	 * @param templateGroupName , the name of the template group for which zip file name is needed.
	 * @return Name of the zip file containing all files related to a template group.
	 */
	public String getZipFileName(String templateGroupName){
		if (templateGroupName==null||templateGroupName.length()==0){
			return null;
		}
		return UpdateTemplateConstants.sourceDirectory+templateGroupName;
	}

	/**
	 * This method returns destination directory where all templates will be downloaded.
	 */
	public String getDestinationDir(){
		return UpdateTemplateConstants.destinationDirectory;
	}

	public boolean updateTemplates(Hashtable hash){
		return updateMaskFiles(hash);
	}

	public int countTemplates(String xmlFile,int priority){
		return countMaskFiles(xmlFile, priority);
	}

	public Hashtable makeHashTableForLocalTemplates(String dir){
		return makeHashTableForLocalMaskFiles(dir);
	}

	protected void writeVersionFile(Hashtable hash){
		new VersionFileWriter(UpdateTemplateConstants.getVersionControlFileAtLocal(), hash);
	}

	protected String getVersionInfoElementName(){
		return UpdateTemplateConstants.versionInfoElementName;
	}
}
