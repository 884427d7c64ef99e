package com.torberel.utils.templatesUpdate;

import com.torberel.client.ImageMain;
import com.torberel.utils.maskfilesUpdate.MaskFileReadXMLFile;

import java.io.File;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * This class is to:
 *
 *  1) compare the server's template version file against the local version file (or the priority
 *  file) and list the template groups to download, and 2) download and unpack those groups into
 *  the local template folder.
 */
public class TemplateUpdateCompare
{
	private ImageMain imageMain2 = null;

	public TemplateUpdateCompare(ImageMain imageMain2){
		this.imageMain2 = imageMain2;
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

	/**
	 *  Downloads and unpacks each listed group. Groups that fail are dropped from the list and
	 *  from the server table, which is then written as the local version file.
	 * @param hash the hashtable containing the template groups to be downloaded.
	 */
	public boolean updateTemplates(Hashtable hash){
		try{
			Enumeration keyEnum = hash.keys();
			while ( keyEnum.hasMoreElements() )
			{
				String fileToBeCopied = keyEnum.nextElement().toString();
				ZipUncompress zipUncompress = new ZipUncompress(getZipFileName(fileToBeCopied),getDestinationDir());
				if (!zipUncompress.isSuccess()){
					hash.remove(fileToBeCopied);
					this.getServerXMLHash().remove(fileToBeCopied);
				}
			}
		}
		catch(Exception e){
			return false;
		}
		new VersionFileWriter(UpdateTemplateConstants.getVersionControlFileAtLocal(), getServerXMLHash());
		return true;
	}

	/**
	 * Compares the server's version file with compareFile and lists the groups to download.
	 * priority 0: groups missing from compareFile or newer on the server; priority 1 or 2: groups
	 * whose value in compareFile equals the priority.
	 * @return Hashtable of the group IDs to download, each mapped to Boolean false.
	 */
	public Hashtable compareXML(String serverFile,String compareFile, int priority){
		Hashtable compareDiffHash = new Hashtable();
		Hashtable serverHash = readVersionFile(serverFile);
		// updateTemplates later removes failed groups from this same table before writing the
		// version file.
		this.setServerXMLHash(serverHash);
		Hashtable compareHash = readVersionFile(compareFile);
		Enumeration keyEnum = serverHash.keys();
		while ( keyEnum.hasMoreElements() )
		{
			Object key = keyEnum.nextElement();
			Object value = serverHash.get(key);
			if (priority == 0){
				if ( compareHash.containsKey(key.toString()) ) {
					float latestVer = Float.parseFloat(value.toString());
					float oldVer = Float.parseFloat(compareHash.get(key.toString()).toString());
					if (latestVer > oldVer){
						compareDiffHash.put(key.toString(), Boolean.FALSE);
					}
				}
				else
					compareDiffHash.put(key.toString(), Boolean.FALSE);
			}
			if(priority == 1 || priority == 2){
				if ( compareHash.containsKey(key.toString()) ) {
					float oldVer = Float.parseFloat(compareHash.get(key.toString()).toString());
					if (oldVer == priority){
						compareDiffHash.put(key.toString(), Boolean.FALSE);
					}
				}
			}
		}
		return compareDiffHash;
	}

	private Hashtable serverXMLHash = null;

	public Hashtable getServerXMLHash(){
		return this.serverXMLHash;
	}

	public void setServerXMLHash(Hashtable serverXMLHash){
		this.serverXMLHash = serverXMLHash;
	}

	/**
	 *  Counts the template groups listed in the given xml file.
	 * @return all of them for priority 0, those with value 1 for priority 1.
	 */
	public int countTemplates(String xmlFile,int priority){
		int totalNumberOfTemplates = 0;
		Hashtable serverHash = readVersionFile(xmlFile);
		this.setServerXMLHash(serverHash);
		Enumeration keyEnum = serverHash.keys();
		while ( keyEnum.hasMoreElements() )
		{
			Object value = serverHash.get(keyEnum.nextElement());
			if (priority == 0)
				++totalNumberOfTemplates;
			if (priority == 1 && Float.parseFloat(value.toString()) == 1){
				++totalNumberOfTemplates;
			}
		}
		return totalNumberOfTemplates;
	}

	public boolean isFileExists(String filename){
		try{
			return new File(filename).exists();
		}
		catch(Exception e){
			return false;
		}
	}

	/**
	 * Counts the direct sub-directories whose names are all digits (downloaded template groups).
	 */
	public int visitAllDirs(String dir){
		int totalTemplates = 0;
		try{
			File directory= new File(dir);
			String[] childDir = directory.list();
			if(directory.isDirectory() && childDir != null) {
				for (int xx= 0; xx< childDir.length; xx++){
					if (new File(directory, childDir[xx]).isDirectory() && isAllDigits(childDir[xx])) {
						totalTemplates++;
					}
				}
			}
		}
		catch(Exception e){
		}
		return totalTemplates;
	}

	/**
	 * Maps the name of each direct sub-directory to "1", recording that the group is present.
	 */
	public Hashtable makeHashTableForLocalTemplates(String dir){
		Hashtable makeLocalTemplateHash = new Hashtable();
		File directory= new File(dir);
		if(directory.isDirectory()) {
			String[] files= directory.list();
			for (int i=0;i<files.length;i++)
			{
				if (new File(dir, files[i]).isDirectory()) {
					makeLocalTemplateHash.put(files[i],"1");
				}
			}
		}
		return makeLocalTemplateHash;
	}

	private static boolean isAllDigits(String name){
		for(int yy=0;yy<name.length();yy++) {
			if(!Character.isDigit(name.charAt(yy)))
				return false;
		}
		return true;
	}

	private static Hashtable readVersionFile(String file){
		return new MaskFileReadXMLFile(file, UpdateTemplateConstants.versionInfoElementName).getHashtable();
	}
}
