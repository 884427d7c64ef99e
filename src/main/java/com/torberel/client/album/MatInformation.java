package com.torberel.client.album;

import com.torberel.utils.SystemPreferences;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class MatInformation
{
	private static AlbumCompany albumCompany;
	// Shared so only one instance is needed no matter how many instances of MatInformation
	private static MatLoader loader;
	private String rootDir;
	private String strPath;

	/**
	 * Constructor if parsing the directory(ies)
	 * @param path - (String) the path to the album company files.
	 */
	public MatInformation(String path)
	{
		final String sep =File.separator;
		this.albumCompany = AlbumCompany.getInstance();
		
		// The loader is created once, so later instances reuse it and its open-entity list.
		if (this.loader == null)
			this.loader = new MatLoader();
	
		// A null path throws here; only the empty string selects the program's album company
		// directory.
		if (path.equals(""))
		{
			this.rootDir = SystemPreferences.getAlbumCompaniesProgramDirectory().getAbsolutePath();
		}
		else
		{
			this.rootDir = path;
		}

		this.strPath = this.rootDir;
		
		findAvailAlbums();
	}

	/**
	 * Constructor if parsing the main album company.xml file.
	 * @param path - (String) path to the album company files.
	 * @param strAlbumCo - (String) the name of the album company.
	 */
	public MatInformation(String path, String strAlbumCo)
	{
		final String sep =File.separator;
		this.albumCompany = AlbumCompany.getInstance();
		
		if (this.loader == null)
			this.loader = new MatLoader();
		
		if (path != null && !"".equals(path))
		{
			this.rootDir = path;
		}
		else
		{
			this.rootDir = SystemPreferences.getAlbumCompaniesProgramDirectory().getAbsolutePath();
		}
		// Example: root "/r" and company "Co" give "/r/Co/Co.XML".
		this.strPath = new StringBuffer(this.rootDir).append(sep).append(strAlbumCo).append(sep).append(strAlbumCo).append(".XML").toString();
		
		findAvailAlbums();

		parseDocument(this.strPath);
	}

	// Registers each sub-directory of the root directory as an album company.
	private void findAvailAlbums()
	{
		File file = new File(this.rootDir);
		// listFiles returns null when rootDir is not a readable directory; no sub-directories are
		// registered then.
		File[] files = file.listFiles();
		if (files == null)
			files = new File[0];

		albumCompany.resetCompanyAttributes();
		
		// A fresh map per directory, because addCompanyAttribute receives the map reference
		// itself.
		Map mapDirs = new HashMap();
		for (int i = 0; i < files.length; i++)
		{
			if (files[i].isDirectory()) 
			{
				mapDirs.put("CompanyName",files[i].getName());
				albumCompany.addCompanyAttribute(files[i].getName(), mapDirs);
				mapDirs = new HashMap();
			}
		}
	}
	
	/**
	 * Parses the XML file and set up a Map structure of all the album company information.
	 * @param strCompanyName - (String) The name of the album company to be parsed
	 * @return String - The first key of the company attributes
	 */
	public String setupParse(String strCompanyName) 
	{
		final String sep =File.separator;
		albumCompany.resetAllMats();		
		parseDocument(new StringBuffer(this.rootDir).append(sep).append(strCompanyName).append(sep).append(strCompanyName).append(".XML").toString());
		// Throws NoSuchElementException if parsing registered no company attributes.
		return (String)albumCompany.getAllCompanyAttributes().keySet().iterator().next();		
	}
	
	/**
	 * Parses the XML file
	 * @param path - (String) The path for the XML file
	 */
	public void parseDocument(String path)
	{
		this.loader.parseDocument(path,null);
	}
	
	/**
	 * Load a model size into the album company Map structure.
	 * @param ID - (String) the ID of the model size
	 */
	public void load(String ID)
	{
		// Each model size is parsed at most once; later calls return here.
		if (this.albumCompany.loadedModelSize(ID))
			return;

		// Example: "Co_M1_S2" gives prefix "Co_M1". An ID without "_" makes substring throw.
		String prefix = ID.substring(0,ID.lastIndexOf("_"));

		loader.parseDocument(MatLoader.getRootDir(ID)+this.albumCompany.getModelSizeDescriptionAttribute(ID,"File"),prefix);
	}
}
