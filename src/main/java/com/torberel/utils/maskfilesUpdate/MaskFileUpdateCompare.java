package com.torberel.utils.maskfilesUpdate;

import com.torberel.client.ImageMain;
import com.torberel.utils.templatesUpdate.VersionFileWriter;
import com.torberel.utils.templatesUpdate.ZipUncompress;

import java.io.File;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * 
 *  This class is to: 
 *  
 *  1) compare the priority file against the version control file and 
 *  create a new hashtable, and 2) retrieve the content of a mask file 
 *  group by its name
 *
 */
public class MaskFileUpdateCompare 
{
	private ImageMain imageMain2 = null;
	public static void main(String[] args){
	}

	public MaskFileUpdateCompare(ImageMain imageMain2){
		this.imageMain2 = imageMain2;
	}
	/**
	 * returns the zip file name containing  all files related to a template group.
	 * @param templateGroupName , the name of the template group for which zip file name is needed.
	 * @return Name of the zip file containing all files related to a template group.
	 */
	public String getZipFileName(String templateGroupName){
		if (templateGroupName==null||templateGroupName.length()==0){
			return null;
		}
		return UpdateMaskFileConstants.sourceDirectory+templateGroupName;
	}// end of getZipFileName() method
	/**
	 * This method returns destination directory where all mask files will be downloaded.
	 * @return Destination directory name where mask files will be downloaded.
	 */
	public String getDestinationDir(){
		return UpdateMaskFileConstants.destinationDirectory;
	}//end of getDestinationDir() method
	/**
	 *  This method does all the work of downloading the files
	 * @param hash the hashtable containing the fileName to be downlaoded.
	 */
	public boolean updateMaskFiles(Hashtable hash){
		int partialState = 0; //0: INITIAL_STATE
		try{
			Enumeration keyEnum = hash.keys();
			while ( keyEnum.hasMoreElements() )
			{
				String fileToBeCopied = keyEnum.nextElement().toString();
				ZipUncompress zipUncompress = new ZipUncompress(getZipFileName(fileToBeCopied),getDestinationDir());
				boolean isSuccess = zipUncompress.isSuccess();
				if (!isSuccess){
					//local update failure file
					hash.remove(fileToBeCopied);
					
					//remove this one file from the whole version file
					this.getServerXMLHash().remove(fileToBeCopied);
					partialState = 1;
				}
			}//end of while loop
			// This is reached whenever the loop completes, even after failures set 1. The version
			// file is therefore written in both cases, and true is returned even when some groups
			// failed.
			partialState = 2;
		}//end of try block for zipUncompress wrapper
		catch(Exception e){
			return false;
		}//end of catch(Exception e) block
		if(partialState == 2) {
			// Writes the server table, minus failed groups, to the local version file chosen by
			// the CIS switch.
			writeVersionFile(getServerXMLHash());
		}
		return true;
	}

	/**
	 * Writes the local version file; TemplateUpdateCompare writes its own.
	 */
	protected void writeVersionFile(Hashtable hash){
		new VersionFileWriter(UpdateMaskFileConstants.getVersionControlFileAtLocal(), hash, UpdateMaskFileConstants.rootElementName, UpdateMaskFileConstants.versionInfoElementName);
	}

	/**
	 * The entry element of the version files read here; TemplateUpdateCompare reads its own.
	 */
	protected String getVersionInfoElementName(){
		return UpdateMaskFileConstants.versionInfoElementName;
	}
	
	/**
	 * This method compares the latest xml file at the server with the local xml file (current version file).
	 * Then, between these two files, it first finds out the files requiring update, and 
	 * second stores the names of the files (that are need to be updated) in a Hashtable.
	 * @return Hashtable containing fileName that needs to be downoaded, each mapped to Boolean false.
	 */
	public Hashtable compareXML(String serverFile,String compareFile, int priority){
		Hashtable compareDiffHash = new Hashtable();
		MaskFileReadXMLFile serverFileReader = new MaskFileReadXMLFile(serverFile, getVersionInfoElementName());
		Hashtable serverHash = serverFileReader.getHashtable();
		// updateMaskFiles later removes failed groups from this same table before writing the
		// version file.
		this.setServerXMLHash(serverHash);//this is important for later operation on version file to write the local failure data to version file.
		MaskFileReadXMLFile compareFileReader = new MaskFileReadXMLFile(compareFile, getVersionInfoElementName());
		Hashtable compareHash = compareFileReader.getHashtable();
		Enumeration keyEnum = serverHash.keys();
		while ( keyEnum.hasMoreElements() )
		{
			Object key = keyEnum.nextElement();
			Object value = serverHash.get(key);
			if (priority == 0){
				if ( compareHash.containsKey(key.toString()) ) {
					Object o1 = compareHash.get(key.toString());
					float latestVer = Float.parseFloat(value.toString());
					float oldVer = Float.parseFloat(o1.toString());

					//  match the version and if the server one is newer add it to hash
					if (latestVer > oldVer){
						compareDiffHash.put(key.toString(), new Boolean(false));
					}
				}
				else 
					compareDiffHash.put(key.toString(), new Boolean(false));	
			}
			if(priority == 1 || priority == 2){
				if ( compareHash.containsKey(key.toString()) ) {
					Object o1 = compareHash.get(key.toString());
					float oldVer = Float.parseFloat(o1.toString());
					if (oldVer == priority){
						compareDiffHash.put(key.toString(), new Boolean(false));
					}
				}
			}
		}
		return compareDiffHash;
	}//end of compareXML() method.
	
	private Hashtable serverXMLHash = null;
	/**
	 * Return the hashtable containing the version infor for server xml
	 * @return the hashtable containing the version infor for server xml
	 */
	public Hashtable getServerXMLHash(){
		return this.serverXMLHash;
	}//end of getServerXMLHash()
	
	/**
	 * set the member variable for hashtable containing the version infor for server xml
	 * @param serverXMLHash the member variable value provided here
	 */
	public void setServerXMLHash(java.util.Hashtable serverXMLHash){
		this.serverXMLHash = serverXMLHash;
	}//end of setServerXMLHash(java...Hashtable serverXMLHash)
	
	/**
	 *  This method counts the mask files listed in the given xml file.
	 * @param xmlFile Name of the priority file
	 * @param priority Value of the priority
	 * @return the number of listed mask files (all of them for priority 0, those with value 1 for priority 1).
	 */
	public int countMaskFiles(String xmlFile,int priority){
		int totalNumberOfMaskFiles = 0;
		MaskFileReadXMLFile serverFileReader = new MaskFileReadXMLFile(xmlFile, getVersionInfoElementName());
		Hashtable serverHash = serverFileReader.getHashtable();
		this.setServerXMLHash(serverHash);//this is important for later operation on version file to write the local failure data to version file.
		Enumeration keyEnum = serverHash.keys();
		while ( keyEnum.hasMoreElements() )
		{
			Object key = keyEnum.nextElement();
			Object value = serverHash.get(key);
			if (priority == 0)
				++totalNumberOfMaskFiles;
			if (priority == 1){
				float version = Float.parseFloat(value.toString());
				if(version == 1){
					++totalNumberOfMaskFiles;
					
				}
			}
		}//end of while loop
		return totalNumberOfMaskFiles;
	}//end of countMaskFiles() method
	/**
	 * Checks whether a file exists or not
	 * @param filename Name of the file that needs to be checked
	 * return whether file exists or not
	 */
	public boolean isFileExists(String filename){
		try{
			File file = new File(filename);
			if(file.exists())
				return true;
			else
				return false;
		}
		catch(Exception e){
			return false;
		}
	}//end of isFileExists() method
	
	/**
	 * This method does the core job of going through all the available sub-directories
	 * @param dir Directory that needs to be checked for sub-directories
	 */
	public int visitAllDirs(String dir){
		int totalMaskFile = 0; 
		try{
			File directory= new File(dir);

			if(directory.isDirectory() && (directory.list().length>0) ) {
				String[] childDir = directory.list();
				for (int xx= 0; xx< childDir.length; xx++){
					File subDir = new File(directory, childDir[xx]);
					if (subDir.isDirectory()) {
						String subDirName = childDir[xx];
						int positiveLength =0;
						for(int yy=0;yy<subDirName.length();yy++) {
							if(Character.isDigit(subDirName.charAt(yy)))	
								positiveLength++;
						}
						// if the directory name consists of only digits.
						if (positiveLength == subDirName.length() ){
							totalMaskFile++;
						}
					}
				}//end of for loop
				return totalMaskFile;
			}//end of first check on whether the directory contains any files or not checking
			else {
				return totalMaskFile;
			}
		}//end of try block
		catch(Exception e){
			return totalMaskFile;
		}
		
	}//end of visitAllDirs() method
	/**
	 * This method visits each direct sub directory and creates a hashtable representing the fact that
	 * these maskfile sub directories are available in local possession.
	 * @param dir Directory that to be visited.
	 * @return Hashtable with key equal to the name of the file and value = "1", which denotes existance.
	 */
	public Hashtable makeHashTableForLocalMaskFiles(String dir){
		Hashtable makeLocalMaskFileHash = new Hashtable();
		File directory= new File(dir);
		if(directory.isDirectory()) {
			
			String[] files= directory.list();
			for (int i=0;i<files.length;i++)
			{
				File child= new File(dir, files[i]);
				if (child.isDirectory()) {
					String directoryName = files[i].toString(); 
					makeLocalMaskFileHash.put(directoryName,new String("1"));
				}
			}
		}
		else{
			if(directory.exists()){
	
			}
		}
		return makeLocalMaskFileHash;
		
	}//end of makeHashTableForLocalMaskFiles() method
	
}//end of MaskFileUpdateCompare class
