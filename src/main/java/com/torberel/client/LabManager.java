package com.torberel.client;

import com.torberel.utils.LabPrintLab;
import com.torberel.utils.SystemPreferences;
import com.torberel.utils.SystemResources;
import com.torberel.utils.XmlUtils;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Map;
import java.util.zip.ZipFile;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;

/**
 * SINGLETON CLASS
 * Manages Labs
 */
public class LabManager{

    /**
     * The holder class is initialised only on the first getInstance call, and JVM class
     * initialisation runs once, so no extra locking is needed.
     */
    private static class SingletonHolder {
	    private static final LabManager INSTANCE = new LabManager();
    }
	public static LabManager getInstance(){
		return SingletonHolder.INSTANCE;
	}

	private LabPrintLab premierLab = null;
	private Hashtable hashLabs = null;

	private LabManager(){
		// A failure here is swallowed on purpose: no loadable lab.xml means premierLab stays null
		// and this is a standard build.
		try{premierLab = loadPremierLab();}catch(Exception e){}

		// This must run after the premier lab is loaded, because loadLabList adds premierLab to
		// the table.
		loadLabList();
	}

	/**
	 * @return if this is a premiere build
	 */
	public boolean isPremierVersion(){
		// This is true only when loadPremierLab returned without throwing.
		if(premierLab != null){
			return true;
		}

		return false;
	}

	/**
	 * @return true if standard build
	 */
	public boolean isStandardVersion(){
		return !isPremierVersion();
	}

	/**
	 * @return the lab if premier build
	 */
	public LabPrintLab getPremierLab(){
		return premierLab;
	}

	/**
	 * @return a document builder that does not resolve external entities
	 */
	private static DocumentBuilder newDocumentBuilder() throws ParserConfigurationException{
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// External entities are neither fetched nor expanded, so parsing never leaves the given
		// stream or file.
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		factory.setXIncludeAware(false);
		factory.setExpandEntityReferences(false);
		return factory.newDocumentBuilder();
	}

	/**
	 * if premier build load that lab
	 */
	private LabPrintLab loadPremierLab() throws Exception{
		Document doc = null;

		try{
			// The classpath resource is tried first; lab.zip in the install directory is only the
			// fallback.
			InputStream is = SystemResources.getResourceInputStream("lab.xml");
			doc = newDocumentBuilder().parse(is);
		}catch(Exception e){
			File f = new File(SystemPreferences.getInstallDirectory(), "lab.zip");
			if(!f.exists()){
				// When lab.zip is absent, the message carries the first failure, not a zip error.
				Exception ne = new Exception("There was an error opening the lab information: " +  e.toString());
				System.err.println("Couldn't load lab file from lab.zip");
				throw ne;
			}else{
				ZipFile zip = new ZipFile(f);
				InputStream is;

				try {
					is = zip.getInputStream(zip.getEntry("lab.xml"));
				    doc = newDocumentBuilder().parse(is);
				}catch(Exception ee){
					Exception ne = new Exception("There was an error opening the lab information: " +  ee.toString());
					System.err.println("Couldn't load lab file from lab.zip");
					throw ne;
				}finally{
					zip.close();
				}
			}
		}

		return new LabPrintLab(doc);
	}

	/**
	 * @return the XML object for the lab id
	 */
	public Document getXMLDoc(String id)  throws Exception{
		Document doc = null;

		try{
			InputStream inputstream = SystemResources.getResourceInputStream("lab.xml");
			doc = newDocumentBuilder().parse(inputstream);
		}catch(Exception e){
			File f = new File(SystemPreferences.getInstallDirectory(), "lab.zip");
			// A zero-length lab.zip counts as missing. Only then is id used, to pick <id>.lab in
			// the lite labs directory.
			if((f.exists()) && (f.length() > 0)){
				ZipFile zip = new ZipFile(f);
				InputStream is;
				try {
					is = zip.getInputStream(zip.getEntry("lab.xml"));
				    doc = newDocumentBuilder().parse(is);
				}catch(Exception ee){
					Exception ne = new Exception("There was an error opening the lab information",ee);
					System.err.println("Couldn't load lab file from lab.zip");
					throw ne;
				}finally{
					zip.close();
				}
			}else{
				File liteLabsDir = SystemPreferences.getLabLiteLabsDirectory();
				File labFile = new File(liteLabsDir, id + ".lab");

				try{
			    	doc = newDocumentBuilder().parse(labFile);
			    }catch(Exception ee){
					Exception ne = new Exception("There was an error opening the lab information",ee);
					System.err.println("Couldn't load lab file from lab.zip");
					throw ne;
				}
			}
		}

		return doc;
	}

	/**
	 * load all labs in TorbeRel directory
	 */
	private void loadLabList(){
		hashLabs = new Hashtable();
		//stores labs in the house
		File[] files = SystemPreferences.getLabLiteLabsDirectory().listFiles();

		for(int ct=0; ct<files.length; ct++){
			try{
				// Only *.lab files count. A bad file is logged and skipped, and a later file with
				// the same lab id replaces an earlier one.
				if(files[ct].getName().endsWith(".lab")){

					Document doc = XmlUtils.getDocument(files[ct]);
					LabPrintLab lab = new LabPrintLab(doc);
					hashLabs.put(lab.getLabID(), lab);
				}
			}


			catch(Exception excep){
				System.err.println("Invalid lab xml file!: " + files[ct].getAbsolutePath() + " " + excep);
			}

		}

		//add the premier lab to the list just in case one has been found
		if(premierLab != null){
			// The premier lab is put last, so it wins over a .lab file with the same id.
			hashLabs.put(premierLab.getLabID(), premierLab);
		}
	}

	/**
	 * @return the lab with the given id, or null if there is none
	 */
	public LabPrintLab getLabInfo(String id){
		return (LabPrintLab) hashLabs.get(id);
	}

	/**
	 * @return a map with all the labs in it
	 */
	public Map getAllLabsMap(){
		// This is the live table. resetAvailableLabs swaps in a new one, so a map fetched earlier
		// no longer changes.
		return hashLabs;
	}

	/**
	 * resets all the possible labs for this client to <B>choose</B> from for projects
	 */
    public void resetAvailableLabs(){    	
    	hashLabs = null;
    	loadLabList();    	
    }
    
	/**
	 * @return a list with all the labs in it
	 */
	public ArrayList getLabList(){
		// This is a snapshot copy, ordered by Hashtable iteration rather than by file order.
		return new ArrayList(hashLabs.values());
	}

}
