package com.torberel.imagealigner;

import java.io.File;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * An object representing a list of input images for the native
 * library, has several utility methods for a list file creation.
 * 
 *
 */
public class InputFileInfo
implements CommandLineArgument{

	//image type (retinal,other)
	private ImageType imageType;
	private File baseDir;
	private String baseDirPath;
	private String[] fileNames;
	//target file name, relative to the temp dir.
	private String targetFile;
	//the number of image files that should be merged.


	private int numOfImageFiles;

	public ImageType getImageType(){
		return imageType;
	}
	public File getBaseDir(){
		return baseDir;
	}

	public String[] getFileNames(){
		return this.fileNames;
	}

	public String getTargetFile(){
		return this.targetFile;
	}

	public int getNumOfImageFiles(){
		return this.numOfImageFiles;
	}


	/**
	 * Creates baseDir if it is missing, since list files are written there. fileNames must not be
	 * null, because its length is read here.
	 */
	public InputFileInfo(ImageType type, File baseDir, String[] fileNames,
			         String targetFile){
		this.imageType = type;
		this.baseDir = baseDir;
		if (!this.baseDir.exists()) this.baseDir.mkdirs();
		this.fileNames = fileNames;
		this.targetFile = targetFile;
		this.baseDirPath = baseDir.getAbsolutePath();
		this.numOfImageFiles = fileNames.length;
	}

	/**
	 * A name passes if it exists relative to baseDir or as given. The target file is checked the
	 * same way.
	 */
	private boolean validateArguments(
			File baseDir, String[] fileNames, String targetFile){
		if ((!checkFileExistence(baseDir,targetFile,true))
				&& !checkFileExistence(baseDir,targetFile,false)) return false;
		for (int i = 0; i < fileNames.length; i++){
			if ((!checkFileExistence(baseDir, fileNames[i], true))
					&& !checkFileExistence(baseDir, fileNames[i], false)){
				return false;
			}
		}
		return true;

	}

	private boolean checkFileExistence(File dir, String fileName,
			boolean relative){
		File f = null;
		if(relative)f = new File(dir, fileName);
		else{
			f = new File(fileName);
		}
		return f.exists();
	}

	/**
	 * Create the temporary file to be used for the file list
	 * 
	 * @return the new temporary file
	 */
	public File createTempFile(){
		File f = null;
		long now = System.currentTimeMillis();

		try {
			// Writes a new file on every call: prefix "list" plus the current millis, generated
			// characters, then .ls.
			f = File.createTempFile(
					new StringBuffer("list").append(now).toString(),
					".ls",
					this.baseDir);
			f.deleteOnExit();
			// One file name per line, in array order.
			PrintWriter pw = new PrintWriter(new FileWriter(f));
			for (int i = 0; i < this.fileNames.length; i++){
				pw.println(this.fileNames[i]);
			}
			pw.close();
		} catch (IOException exception) {
			exception.printStackTrace();
			throw new RuntimeException("Could not create the file list temp file");
		}
		return f;
	}

	/**
	 * Delete the temporary files
	 */
	public void deleteTemp(){
		// Removes every .ls file in baseDir, including ones other instances wrote. baseDir must
		// still exist, because listFiles returns null otherwise.
		File[] temps = this.baseDir.listFiles(new FilenameFilter() {

			public boolean accept(File dir, String name) {
				return name.endsWith(".ls");
			}
		});
		for (int i = 0; i < temps.length; i++) {
			File file = temps[i];
			file.delete();
		}
	}


	/*
	 * (non-Javadoc)
	 * @see com.torberel.imagealigner.CommandLineArgument#getParameters()
	 */
	public Parameters getParameters(){
		// Each call writes a fresh list file. The list path goes first as a bare parameter with no
		// value, then -target.
		Parameters p = new Parameters();
		p.addParam(
				new Parameter.Builder(createTempFile().getAbsolutePath())
					.build());
		p.addParam(new Parameter.Builder("-target")
				.value(this.targetFile)
				.build());
		return p;
	}

}
