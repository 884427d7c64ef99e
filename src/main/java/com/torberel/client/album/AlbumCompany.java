package com.torberel.client.album;

import java.awt.geom.GeneralPath;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.StringTokenizer;
import java.util.TreeMap;

public class AlbumCompany {
	private static AlbumCompany inst;
	private Map CompanyAttributes = new HashMap();  //ref by companyID to get information on individual company        
	private Map albumCompanyFiles = new HashMap(); //ref by companyID to get xml file path
	private Map albumModels = new HashMap();
	private Map albumModelSizes = new HashMap();
	private Map albumModelSizeMats = new HashMap();
	private Map albumModelSizeMatImages = new HashMap();
	private Map albumModelCovers = new TreeMap();
	private Map albumModelCoverTitles = new TreeMap();
	private Map albumModelCoverMaterials = new TreeMap();
	private Map albumModelCoverSpineTitles = new HashMap();
	private Map albumModelCoverColors = new HashMap();
	private Map albumModelInsertColors = new HashMap();
	private Map albumModelGenPaths = new HashMap();
	private Map albumModelCoverTextColors = new HashMap();
	private Map albumModelSizeDescription = new HashMap();
	private Map albumModelSizeDefaultMats = new HashMap();
	private Map linerColors = new HashMap();
	private ArrayList matSequence = new ArrayList();
	private ArrayList sizeSequence = new ArrayList();
	private ArrayList matColorSequence = new ArrayList();
	private ArrayList linerColorSequence = new ArrayList();
	private GeneralPath genPath;

	
	public void resetAllMats() {
		// Sequences are cleared along with the maps they order, so a reload records order from
		// scratch. addModelSizeDescription ignores IDs already present, so its map must also be
		// emptied for new descriptions to be taken.
		matSequence.clear();
		sizeSequence.clear();
		matColorSequence.clear();
		linerColorSequence.clear();
		this.CompanyAttributes.clear();
		this.albumCompanyFiles.clear();
		this.albumModels.clear();
		this.albumModelSizes.clear();	
		this.albumModelSizeMats.clear();
		this.albumModelSizeMatImages.clear();
		this.albumModelCovers.clear();
		this.albumModelCoverTitles.clear();
		this.albumModelCoverMaterials.clear();
		this.albumModelCoverSpineTitles.clear();
		this.albumModelCoverColors.clear();
		this.albumModelInsertColors.clear();
		this.albumModelGenPaths.clear();
		this.albumModelCoverTextColors.clear();
		this.albumModelSizeDescription.clear();
		this.albumModelSizeDefaultMats.clear();
		this.linerColors.clear();
	}
	
	/**
	 * Implementation for singleton
	 */
	public static AlbumCompany getInstance() {
			// Creates the instance on first call; every later call returns that same object.
			if (inst == null) {
				inst = new AlbumCompany();
			}
			return inst;
	}


	private void AlbumCompany() {
		
	}
	
	/**
	 * Maps a company ID to the path of its xml file.
	 * 
	 * @param ID
	 *            -the company ID
	 * @param filepath
	 *            -the path of the company's xml file
	 */
	public void addCompany(String ID, String filepath) {
		albumCompanyFiles.put(ID, filepath);

	}
	
	/**
	 * Get file path for the Company
	 * 
	 * */
	public String getCompanyFilePath(String ID){
		return (String) albumCompanyFiles.get(ID);
		
	}

	/**
	 * Add the attributes of a company to internal Map
	 * 
	 * @param ID
	 *            -The company ID
	 * @param attributes
	 *            -The Map containing attributes for this company.
	 *            Key is the attribute name and Value is the attribute value.
	 */
	public void addCompanyAttribute(String ID, Map attributes) {
		CompanyAttributes.put(ID, attributes);

	}

	/**
	 * Get one attribute for a company
	 * 
	 * @param ID
	 * @param aName
	 * @return Value of the requested attribute
	 */
	public String getCompanyAttribute(String ID, String aName) {
		Map companyAttributes = (Map) CompanyAttributes.get(ID);
		
		// An unknown company ID throws NullPointerException here, because no attribute map is
		// found. An unknown aName gives null.
		return (String) companyAttributes.get(aName);
	}

	/**
	 * Get a list of al Company Names
	 * 
	 * 
	 * @return List of Company names from xml defined in <CompanyName> tag.
	 */
	public List getAllCompanyNames() {
		Map temp = null;
		List lstNames = new ArrayList();
		
		// Names follow HashMap order, not the order companies were added. A company with no
		// CompanyName adds a null entry.
		Iterator itr = CompanyAttributes.values().iterator();
		
		while (itr.hasNext()){
			temp = (Map)itr.next();			
			lstNames.add(temp.get("CompanyName"));
		}
		
		return lstNames;
	}

	/**
	 * Return the whole CompanyAttribute map.
	 * @return Map
	 */
	public Map getAllCompanyAttributes(){
		return CompanyAttributes;
	}
	
	/**
	 * Call this function to reset the internal Company Attributes
	 *
	 */
	public void resetCompanyAttributes(){
		// Maps returned earlier by getAllCompanyAttributes keep the old entries and no longer
		// reflect later adds.
		CompanyAttributes=new HashMap();
	}
	
	/**
	 * Adds a model. The value is a Map of the model's attributes,
	 * where the Key is the tag name and the value is the value stored in that tag.
	 * @param ID - the model key string
	 * @param attributes- The Map containing key-value pairs of tags/values
	 */
	public void addModel(String ID, Map attributes){
		albumModels.put(ID,attributes);
		
	}
	
	/**
	 * Returns an attribute of the first model whose key starts with ID (ignoring case),
	 * or null if that model does not have the attribute.
	 *  
	 * @param aName
	 * @param ID
	 * @return attribute value
	 */
	public String getModelAttribute(String ID, String aName){
		Entry me;
		
		String param = ID;
		
		Iterator itr = albumModels.entrySet().iterator();
		
		while (itr.hasNext()){
			
			me=(Entry)itr.next();
			String subStr=(String)me.getKey();
			
			 // True only when the key starts with ID, ignoring case. A key shorter than ID never
			 // matches.
			 if (param.regionMatches(true,0,subStr,0,param.length()))
			  {	
				if  (((Map)me.getValue()).containsKey(aName)){ 
						return (String)((Map)me.getValue()).get(aName);
				}
				// Stops at the first matching key even if it lacks aName. Which key is first
				// follows HashMap order, so with several matching models the result is not
				// predictable.
				return null;
			  }
		}	
		return null;
		
	}
	
	/**
	 * Return all models that match the param value sent
	 * 
	 * @param param is the string that must match the beginning characters for which to return model
	 * @return Map - Keys- model keys Values-Map containing the key- tag names and values fo attributes
	 */
	public Map getAllModels(String param){
		// A null param throws NullPointerException. An empty one returns the live internal map, so
		// changes to it change the store.
		if (!param.equalsIgnoreCase("")){
		
			Map maMap= new HashMap();
			Iterator i = albumModels.entrySet().iterator();
			while(i.hasNext())
			{
			 Map.Entry e=(Map.Entry)i.next();
			 String subStr=(String)e.getKey();
			 
			 if (subStr.regionMatches(true,0,param,0,param.length()))
			  {	maMap.put(e.getKey(),e.getValue());
			   }
			}
		
			return maMap;
		}
	
		else{
			// Callers get the stored map itself, not a copy.
			return albumModels;
		}
	
	}
	
	public void addModelSizeDescription(String ID, Map attributes){
		
		// The first description added for an ID wins and later ones are dropped. This keeps
		// sizeSequence free of duplicates and in first-seen order.
		if (albumModelSizeDescription.get(ID) != null) return;
		
		albumModelSizeDescription.put(ID,attributes);
		sizeSequence.add(ID);
		
	}
	
	/**
	 * Returns the live list; changes made by callers alter the stored order.
	 */
	public ArrayList getSizeSequence(){
		return sizeSequence;
	}
	
	public String getModelSizeDescriptionAttribute(String strID, String aName){
		
		
		Iterator itr = albumModelSizeDescription.entrySet().iterator();
		
		while (itr.hasNext()){
		
			Map.Entry me=(Map.Entry)itr.next();
			String subStr=(String)me.getKey();
			
			 // Case-sensitive prefix match. The first hit in hash order wins.
			 if (subStr.startsWith(strID))
			  {			
			 	return (String)((Map)me.getValue()).get(aName);			 
			
			 }
		}	
		return null;
	}
	
	/**
	 * @param param is the string that must match the beginning characters for which to return size descriptions
	 * @return Map - Keys-size description keys, Values-Map of the description attributes
	 */
	public Map getAllModelSizeDescriptions(String param){
		
		if (!param.equalsIgnoreCase("")){
			
			Map maMap = new HashMap();
			String subStr;
			Iterator itr = sizeSequence.iterator();
			
			while (itr.hasNext()){				
			 	subStr=(String)itr.next();	 
			
			 	// The prefix match is case-sensitive. Candidates are taken in sequence order, but
			 	// the HashMap result does not keep that order, so callers needing order use
			 	// getSizeSequence.
			 	if (subStr.regionMatches(0, param, 0, param.length()))
			  	{
			 		maMap.put(subStr,albumModelSizeDescription.get(subStr));
			  	}
			}		 	
		 
			return maMap;
		}
	
		else{
			return albumModelSizeDescription;
		}
	
	}
	
	/**
	 * Adds a model size, replacing any size already stored under the same ID.
	 * @param ID - The model size key- is just a string
	 * @param attributes - The Map of the format defined in tag Model size- attributes and their values.
	 */
	public void addModelSize(String ID, Map attributes){	
		// HashMap.put alone would keep the old key object and replace only the value. Removing
		// first stores the new ID object as the key too.
		albumModelSizes.remove(ID);
		albumModelSizes.put(ID, attributes);

	}
	
	
	public String getModelSizeAttribute(String strID, String aName){
		Entry me;
		
		Iterator itr = albumModelSizes.entrySet().iterator();
		
		while (itr.hasNext()){
		
			me=(Entry)itr.next();
			String subStr=(String)me.getKey();
			
			 // Case-sensitive prefix match. The first hit in hash order wins.
			 if (subStr.startsWith(strID))
			  {			
			 	return (String)((Map)me.getValue()).get(aName);			 
			
			 }
		}	
		return null;
	}
	/**
	 * @param param is the string that must match the beginning characters for which to return sizes
	 * @return Map - where Key- is the model size key Value-Map of tag names and values for that model size tag
	 */
	public Map getAllModelSizes(String param){
		
		if (!param.equalsIgnoreCase("")){
			
			Map maMap= new HashMap();
			Iterator i = albumModelSizes.entrySet().iterator();
			
			while(i.hasNext()){			
				Map.Entry e=(Map.Entry)i.next();
				 String subStr=(String)e.getKey();
			 
				 // The prefix match is case-sensitive, unlike the model and cover lookups.
				 if (subStr.regionMatches(0,param,0,param.length()))
				 {	
				 	maMap.put(e.getKey(),e.getValue());
				 }
			}
		
			return maMap;
		}
	
		else{
				return albumModelSizes;
			}
	
	}
	
	/**
	 * Checks whether any insert colors have been loaded for a key starting with ID (ignoring case),
	 * which shows that the model size information has been loaded.
	 * @param ID
	 * @return true if such insert colors exist
	 */
	public boolean loadedModelSize(String ID) {
		
		if (!ID.equalsIgnoreCase("")){
				Map maMap= new HashMap();
				Iterator i = albumModelInsertColors.entrySet().iterator();
			
				while(i.hasNext()){
					Entry e=(Entry)i.next();
					String subStr=(String)e.getKey();
			 
					 // Case-insensitive prefix match over insert-color keys. An empty ID always
					 // gives false, and a null ID throws NullPointerException.
					 if (subStr.regionMatches(true,0, ID,0,ID.length())) return true;
					 
				}
				return false;
		}
		return false;
	}
	
	public void addModelSizeDefaultMats(String strID, Map defaultMats){
		albumModelSizeDefaultMats.put(strID,defaultMats);
	}
	
	public Map getModelSizeDefaultMats(String strID){
		
		if ( (albumModelSizeDefaultMats != null) && (strID != null) ){
			
			Map sizeDefaults = new HashMap();
			
			Iterator itr = albumModelSizeDefaultMats.entrySet().iterator();
			
			while (itr.hasNext()){
				
				Entry me = (Entry)itr.next();
				String id = (String)me.getKey();
				
				// Matches any key that contains strID anywhere, not just as a prefix. The first
				// hit in hash order wins. With no hit, the result is an empty map rather than
				// null.
				if (id.indexOf(strID) != -1) {
					sizeDefaults = (Map)me.getValue();
					break;
				}
			}
			
			Map mapOpen = new HashMap();
			
			itr = sizeDefaults.values().iterator();
			
			// each default is stored as "number=value"
			while (itr.hasNext()){
				
				
				String df = (String)itr.next();
				// For example, "2=White" gives key 2 and value "White". Only the second token is
				// kept, so "2=a=b" gives "a". A non-integer number throws NumberFormatException, a
				// value without a second token throws NoSuchElementException, and a repeated
				// number keeps whichever value comes last in hash order.
				StringTokenizer sToken = new StringTokenizer(df,"=");
				Integer key = new Integer(sToken.nextToken());
				String val = sToken.nextToken().toString();
				

				mapOpen.put(key,val);				
			}
			
			return mapOpen;
		
		}
		
		return null;
		
	}
	/**
	 * Adds a model size mat. Values is the Map of attributes and their values for the tag.
	 * The order in which mats are added is kept in the mat sequence.
	 * 
	 * @param ID
	 * @param attributes
	 */
	public void addModelSizeMat(String ID, Map attributes){
		
		// The sequence gets an entry on every call, so a repeated ID appears twice in the sequence
		// while the map holds only the latest attributes.
		matSequence.add(ID);		
		albumModelSizeMats.put(ID,attributes);	
		
	}	
	
	/**
	 * Returns the live list; changes made by callers alter the stored order.
	 */
	public ArrayList getMatSequence(){
		return matSequence;
	}
	
	
	/**
	 * @param strID is the string that must match the end of the model size mat key
	 * @param aName is one of the tag names in tag ModelSizeMat
	 * @return the attribute value
	 */
	public String getModelSizeMatAttribute(String strID, String aName){
		
		if ( (strID == null) || (aName == null)  ){
			return null;	
		}
		
		Iterator itr = albumModelSizeMats.entrySet().iterator();
		
		while (itr.hasNext()){
		
			Entry me=(Entry)itr.next();
			String subStr=(String)me.getKey();
			
			 // Matches on the end of the key and is case-sensitive. The first hit in hash order
			 // wins.
			 if (subStr.endsWith(strID))
			  {			
			 	return (String)((Map)me.getValue()).get(aName);			 
			
			 }
		}	
			
		return null;
	}
	/**
	 * @param param is the string that must match the beginning characters for which to return ModelSizeMats
	 * @return Map - Keys-model size mat keys Values-Map of tag names and values for the tag ModelSizeMat
	 */
	public Map getAllModelSizeMats(String param){
		if (!param.equalsIgnoreCase("")){
			Map maMap= new HashMap();
			Iterator i = albumModelSizeMats.entrySet().iterator();
			while(i.hasNext())
			{
			 Entry e=(Entry)i.next();
			 String subStr=(String)e.getKey();
			 
			 if (subStr.regionMatches(true,0,param,0,param.length()))
			  {	maMap.put(e.getKey(),e.getValue());
			   }
			}
		
			return maMap;
		}
	
	else{
		return albumModelSizeMats;
	}
	
	}
	public Map getAllModelSizeMatsPerNumImages(String strID, String strNumImages){
		if (strNumImages != null){
			Map maMap= new HashMap();
			Iterator i = albumModelSizeMats.entrySet().iterator();
			while(i.hasNext())
			{
			 Entry e=(Entry)i.next();
			 Map tempMap = (Map)e.getValue();
			 String strTemp = (String)tempMap.get("NumImages");

			 
			 // NumImages is compared as exact text, so "2" and "02" differ. A null strID throws
			 // NullPointerException once a NumImages match is found.
			 if ( (strNumImages).equals(strTemp) ){
			 
				 String subStr=(String)e.getKey();
			 
				 if (subStr.regionMatches(true,0,strID,0,strID.length()))
				 {	
				 	
				 	maMap.put(e.getKey(),e.getValue());
				 }
			}
		}
		
			return maMap;
		}
	
		else{
			// With no image count given, the filter is by prefix only.
			return getAllModelSizeMats(strID);
		}
	}
	
	/**
	 * For every model size mat,there is a list of images, corresponding to Images. 	
	 * @param ID
	 * @param attributes
	 */
	public void addModelSizeMatImage(String ID, Map attributes){
		albumModelSizeMatImages.put(ID,attributes);
		
	}
	
	/**
	 * @param param is the string that, followed by "_", must match the beginning characters for which to return model size mat images
	 * @return Map - Keys-String in reverse order Values-Map of tag names and values stored in the tag <Image>
	 */
	public Map getAllModelSizeMatImages(String param){
		if (!param.equalsIgnoreCase("")){
			// The "_" stops "A1" from also matching "A10_..." keys. The match is case-sensitive,
			// unlike most lookups here.
			param+= "_";
			// Keys come out in descending string order, not numeric order. For example, "A1_2"
			// comes before "A1_10".
			Map maMap= new TreeMap(Collections.reverseOrder());
			
			
			
			Iterator i = albumModelSizeMatImages.entrySet().iterator();
			
			while(i.hasNext()){
				
				Entry e=(Entry)i.next();
				
			 
				 if ((((String) e.getKey()).regionMatches(false, 0, param, 0, param.length()) )){	
				 
					 maMap.put(e.getKey(),e.getValue());
				 }
			}
		
			return maMap;
		}
	
	else{
		// An empty param gives null here, while the other getAll methods return the whole map.
		return null;
	}
	
	}
	
	/**
	 * Adds a model cover.
	 * @param ID - the model cover key string
	 * @param attributes- The Map containing key-value pairs of tags/values
	 */
	public void addModelCover(String ID, Map attributes){
		albumModelCovers.put(ID,attributes);
		
	}
	
	/**
	 * @param param is the string that must match the beginning characters for which to return model covers
	 * @return Map- Keys-String Values-Map of tag names and values stored in ModelCover tag
	 */
	public Map getAllModelCovers(String param){
		if (!param.equalsIgnoreCase("")){
		
			Map maMap= new HashMap();
			Iterator i = albumModelCovers.entrySet().iterator();
			while(i.hasNext())
			{
			 Entry e=(Entry)i.next();
			 String subStr=(String)e.getKey();
			 
			 if (subStr.regionMatches(true,0,param,0,param.length()))
			  {	maMap.put(e.getKey(),e.getValue());
			   }
			}
		
			return maMap;
		}
	
		else{
			// This is a TreeMap, so the full map iterates in key order. Filtered results are
			// HashMaps and lose that order.
			return albumModelCovers;
		}
	
	}
	
	/**
	 * Adds a model cover title.
	 * @param ID - the model cover title key string
	 * @param attributes- The Map containing key-value pairs of tags/values
	 */
	public void addModelCoverTitle(String ID, Map attributes){
		albumModelCoverTitles.put(ID,attributes);
		
	}
	
	/**
	 * @param param is the string that must match the beginning characters for which to return model cover titles
	 * @return Map- Keys-String Values-Map of tag names and values stored in the tag <ModelCoverTitle>
	 */
	public Map getAllModelCoverTitles(String param){
		if (!param.equalsIgnoreCase("")){
		
			Map maMap= new HashMap();
			Iterator i = albumModelCoverTitles.entrySet().iterator();
			while(i.hasNext())
			{
			 Entry e=(Entry)i.next();
			 String subStr=(String)e.getKey();
			 
			 if (subStr.regionMatches(true,0,param,0,param.length()))
			  {	maMap.put(e.getKey(),e.getValue());
			   }
			}
		
			return maMap;
		}
	
		else{
			return albumModelCoverTitles;
		}
	
	}
	
	public void addModelCoverColors(String ID, Map attributes){
				
		albumModelCoverColors.put(ID,attributes);
		
	}
	
	
	public Map getAllModelCoverColors(String param){
	
		// A null param is accepted here and gives the whole map.
		if ( (param != null) && (!param.equalsIgnoreCase("")) ){			
			Map maMap= new HashMap();
			Iterator i = albumModelCoverColors.entrySet().iterator();
			while(i.hasNext())
			{
			 Entry e=(Entry)i.next();
			 String subStr=(String)e.getKey();
			 
			 if (subStr.regionMatches(true,0,param,0,param.length()))
			  {
				 maMap.put(e.getKey(),e.getValue());
			  }
			}
		
			return maMap;
		}
	
		else{
			return albumModelCoverColors;
			
		}
	
	}
	
	
	public void addModelCoverTextColor(String ID, Map attributes){		
		albumModelCoverTextColors.put(ID,attributes);
		
	}
	
	
	public Map getAllModelCoverTextColors(String param){
		
		if (!param.equalsIgnoreCase("")){
			Map maMap= new HashMap();
			Iterator i = albumModelCoverTextColors.entrySet().iterator();
			while(i.hasNext())
			{
			 Entry e=(Entry)i.next();
			 String subStr=(String)e.getKey();
			 
			 if (subStr.regionMatches(true,0,param,0,param.length()))
			  {
				 maMap.put(e.getKey(),e.getValue());
			  }
			}
		
			return maMap;			
		}
	
		else{
		
			return albumModelCoverTextColors;
		
			
		}
	
	}
	
	
	/**
	 * @param ID is the model cover material key
	 * @param attributes is a map of the tag names and values stored in the tag
	 */
	public void addModelCoverMaterial(String ID, Map attributes){
		
		albumModelCoverMaterials.put(ID,attributes);
		
	}
	
	
	/**
	 * @param param is the string that must match the beginning characters for which to return model cover material
	 * @return Map- Keys-String Values-Map of tag names and values stored in the tag <ModelCoverMaterial>
	 */
	public Map getAllModelCoverMaterials(String param){
		// A null param is accepted here and gives the whole map.
		if ( (param != null ) && (!param.equalsIgnoreCase("")) ){			
			Map maMap= new HashMap();
			Iterator i = albumModelCoverMaterials.entrySet().iterator();
			while(i.hasNext())
			{
			 Entry e=(Entry)i.next();
			 String subStr=(String)e.getKey();
			 
			 if (subStr.regionMatches(true,0,param,0,param.length()))
			  {
				 maMap.put(e.getKey(),e.getValue());
			  }
			}
		
			return maMap;
		}
	
		else{
		
			return albumModelCoverMaterials;
		
			
		}		
	}

	/**
	 * @param ID is the model cover spine title key
	 * @param attributes is a map of the tag names and values stored in the tag
	 */
	public void addModelCoverSpineTitle(String ID, Map attributes){
		
		albumModelCoverSpineTitles.put(ID,attributes);
		
	}
	/**
	 * @param ID is the model insert color key
	 * @param attributes is a map of the tag names and values stored in the tag
	 */
	public void addModelInsertColors(String ID, Map attributes){
		albumModelInsertColors.put(ID,attributes);
		
	}
	
	/**
	 * @param param is the string that must match the beginning characters for which to return model insert colors
	 * @return Map- Keys-String
	 * Values-Map of tag names and values stored in the tag <ModelInsertColor>
	 */
	
	public Map getAllModelInsertColors(String param){
		if (!param.equalsIgnoreCase("")){
			Map maMap= new HashMap();
			Iterator i = albumModelInsertColors.entrySet().iterator();
			while(i.hasNext()){
				Entry e=(Entry)i.next();
				String subStr=(String)e.getKey();
			 
				 if (subStr.regionMatches(true,0,param,0,param.length()))
				 {	
					 maMap.put(e.getKey(),e.getValue());
				 }
			}
		
			return maMap;
		}
	
		else{
			return albumModelInsertColors;
		}
	
	}
	
	public void addModelLinerColor(String ID, Map attributes){
	
		linerColors.put(ID,attributes);
	}

	public Map getAllModelLinerColor(String param){
		
		if (!param.equalsIgnoreCase("")){
					Map maMap= new HashMap();
			
					Iterator i = linerColors.entrySet().iterator();
			
					while(i.hasNext())
					{
			 			Entry e=(Entry)i.next();
			 			String subStr=(String)e.getKey();
			 
			 			if (subStr.regionMatches(true,0,param,0,param.length()))
			  			{	
			 				maMap.put(e.getKey(),e.getValue());
			  			}
					}
		
					return maMap;
			}
	
		else{
			return linerColors;
		}
		
	}


	/**
	 * Starts a new shape path under the given ID; later segments are added to it.
	 * */
	
	public void addShape(String ID){
		
		// Segments always go to the path made by the most recent addShape call, so each shape's
		// segments must be loaded right after its own addShape and before the next one.
		genPath = new GeneralPath();
		
		albumModelGenPaths.put(ID,genPath);
	}
	
	
	public GeneralPath getShape(String ID){
		
		if (!ID.equalsIgnoreCase("")){
			Iterator i = albumModelGenPaths.entrySet().iterator();
			while(i.hasNext())
			{
		 		Entry e=(Entry)i.next();
		 		String subStr=(String)e.getKey();
								
		 		// Case-insensitive prefix match. The first hit in hash order wins, and an empty ID
		 		// gives null.
		 		if (subStr.regionMatches(true,0,ID,0,ID.length()))
		  		{	
		 			return (GeneralPath)e.getValue();
		 		}
			}
		}
		return null;
	}
	
	
	public void addSegment(String ID, Map attr){
		
		if (genPath == null){
			return;
		}
		
		
		float[] pts;
		String type = (String)attr.get("Type");
		
		if (type.equalsIgnoreCase("curve")){
			pts = getXYPoints(attr, 3);
			// GeneralPath throws IllegalPathStateException for curve, line or quad before any
			// moveTo, so a shape's first segment must be of type "move". Types other than these
			// four are ignored, and a missing Type throws NullPointerException.
			genPath.curveTo(pts[0], pts[1] , pts[2], pts[3], pts[4], pts[5]);
		}
		
		else if (type.equalsIgnoreCase("line")){
			pts = getXYPoints(attr, 1);
			genPath.lineTo(pts[0], pts[1]);
		}
		
		else if (type.equalsIgnoreCase("move")){
			pts = getXYPoints(attr, 1);
			genPath.moveTo(pts[0], pts[1]);
		}
		
		else if (type.equalsIgnoreCase("quad")){
			pts = getXYPoints(attr, 2);
			genPath.quadTo(pts[0], pts[1], pts[2], pts[3]);
		}
		
	}
	
	
	private static float[] getXYPoints(Map attr, int pts) {

		// Points are read from attributes x1,y1, x2,y2 and so on. For example, pts=2 gives an
		// array of length 4 from x1, y1, x2 and y2. A missing attribute throws
		// NullPointerException and a non-numeric one throws NumberFormatException.
		float[] ret = new float[2*pts];
		for (int i=0; i < pts; i++){
			ret[2*i] = Float.parseFloat((String) attr.get("x" + String.valueOf(i+1)));
			ret[2*i+1] = Float.parseFloat((String) attr.get("y" + String.valueOf(i+1)));
		}
		return ret;
	}
}
