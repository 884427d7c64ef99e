/*
 * Keeps the per-product registration state for the client: which products are registered, how many
 * demo days each has left, and whether each needs a periodic server check.
 * setupRegisteredComponents must run first, because it loads the static m_registrationData array
 * from the XML file, one of two older text formats, or a still older .config file. A background
 * thread then posts trial data to a web service, asks the server which components the photographer
 * ID owns, and may revoke connection-required registrations after 30 days without confirmation.
 * saveRegistrationXmlData writes the shared array, photographer ID and last verification time back
 * as XML with shuffled elements, and the dialog methods read the same array to warn about demo
 * periods.
 */
package com.torberel.client.registration;

import com.torberel.client.ImageMain;
import com.torberel.client.RegisterSoftware;
import com.torberel.client.webalbum.WebAlbumUtils;
import com.torberel.core.file.EmptyLockInfo;
import com.torberel.core.file.FileLockManager;
import com.torberel.core.utils.WebServices;
import com.torberel.core.xml.XmlQuickFix;
import com.torberel.utils.SystemPreferences;
import com.torberel.utils.XmlUtils;

import java.awt.Component;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.net.ssl.SSLHandshakeException;
import javax.swing.JOptionPane;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class Registration {

  /**
   * Dialogs and albumDesignerIsExpiring react only when the remaining demo days are at or below
   * this limit; for example, 12 days left shows nothing and 10 days left shows the warning.
   */
  private static final int DemoPeriodWarnLimit=10;
  static final int DemoPeriodTimeLimit=30;
  /**
   * 24*1000*60*60 = 86,400,000 milliseconds in one day, small enough to compute in int before
   * widening to long.
   */
  static final long DemoTimeConversion=24*1000*60*60;

  /**
   * Indices into m_registrationData; loadRegistrationData writes the legacy result at
   * DigitalStudioDataIdx.
   */
  public static final int DigitalStudioDataIdx = 0;
  public static final int AlbumDesignerDataIdx = 1;
  public static final int TemplateDesignerDataIdx = 2;
  public static final int ProductionStudioDataIdx = 3;
  public static final int ProjectionStudioDataIdx = 4;
  public static final int ImageAlignerDataIdx = 5;

  static final String LPConnectionRequiredCode = "#76FJWE6173P";
  static final String LPNoConnectionRequiredCode = "#35YERT4922Q";

	/**
	 * Separates a component ID from its connection-required flag in each server string, as in
	 * "id,1".
	 */
	public static final String COMPONENT_STRING_DELIMITER = ",";

  private static final String API_FUNCTION_CHECK_ONLINE_PRODUCT_TRIAL_PERIODS = "check_online_product_trial_periods";

	private static final long MAX_DAYS_WITHOUT_CONNECTION = 30;
	private static final long MILLISECONDS_IN_DAY = 24*60*60*1000;
	/**
	 * 30 * 86,400,000 = 2,592,000,000 ms, which is beyond int range, so the long operands are
	 * needed here.
	 */
	private static final long MAX_MILLISECONDS_WITHOUT_CONNECTION = MAX_DAYS_WITHOUT_CONNECTION * MILLISECONDS_IN_DAY;


	/**
	 * getRegistrationLoadFile looks for these in the order XML, then 5.1.0, then 5.0.0.
	 */
	private static final String VERSION_500_FILE_NAME = "product.config";
	private static final String VERSION_510_FILE_NAME = "product510.config";
	private static final String VERSION_XML_FILE_NAME = "product.xml";

	static final String Version500 = "5.0.0";
	static final String Version510 = "5.1.0";
	static final String VersionXml = "5.2.x";

  /**
   * One record per product, indexed by the ProductInfo data index; it is null until
   * loadRegistrationData runs, so every getter and dialog depends on setupRegisteredComponents
   * having been called.
   */
  private static RegistrationData m_registrationData[];
  private static String photographerID=null;
	/**
	 * Milliseconds of the last server confirmation; 0 means none, so the 30-day check in the
	 * background thread trips at once.
	 */
	private static long lastVerificationTime = 0;

  /**
   * Each flag stops a product's warning from showing twice in a run while days remain; an expired
   * product never sets its flag, so its dialog appears every time.
   */
  private static boolean m_ADMessageShown = false;
  private static boolean m_TDMessageShown = false;
  private static boolean m_DSMessageShown = false;
  private static boolean m_PSMessageShown = false;
  private static boolean m_IAMessegeShown = false;

  //---------------------  Photographer ID ------------------
  public static void setPhotographerID(String photogID) {
    photographerID = photogID;
  }


  public static String getPhotographerID() {
    // Null is mapped to "" so callers such as the background thread can call length() without a
    // null check.
    return photographerID == null ? "" : photographerID;
  }


  public static boolean isJostensPhotographer() {
    // A null or empty ID gives false; otherwise the ID must equal one entry of the fixed list
    // exactly.
    if (!"".equals(photographerID) && photographerID != null) {
      String[] jostensIDs = new String[] { "1668", "1908", "1645", "2219",
          "1410", "825", "3318", "1637", "1220", "1599", "1880", "1311",
          "825", "1988", "3020" };
      for (int idx = 0; idx < jostensIDs.length; idx++)
        if (jostensIDs[idx].equals(photographerID))
          return true;
      return false;
    }
    else {
      return false;
    }
  }

  //--------------------- Start-up methods ----------------
  public static File getRegistrationLoadFile()
	{
		// The XML name comes first, so when an older file sits beside product.xml it is ignored.
		String[] fileNames = new String[] {VERSION_XML_FILE_NAME, VERSION_510_FILE_NAME, VERSION_500_FILE_NAME};
		File f = null;
		for(int i = 0 ; i < fileNames.length ; i++)
		{
			f = new File(SystemPreferences.SYSTEM_PREFERENCES_PATH, fileNames[i]);
			if(f.exists())
			{
				return f;
			}
		}
		// When no file exists the XML path is returned; loadRegistrationData then finds it missing
		// and builds default records.
		return new File(SystemPreferences.SYSTEM_PREFERENCES_PATH, VERSION_XML_FILE_NAME); //default to the latest
	}


	public static File getRegistrationSaveFile()
	{
		return new File(SystemPreferences.SYSTEM_PREFERENCES_PATH, VERSION_XML_FILE_NAME);
	}

	/**
	 * Returns true when the data must be written out as XML: the file is missing or could not be
	 * parsed. A text-format file that reads cleanly returns false, so it stays in text form until
	 * a later save.
	 */
	private static boolean loadRegistrationData(File registrationFile)
	{
		boolean saveRegistrationData = false;   //save in XML format
		// The array is reallocated on every call and sized from ProductInfo, not from the file, so
		// older files are padded below.
		m_registrationData = new RegistrationData[ProductInfo.getNumberOfProducts()];

		if(registrationFile.exists())
		{
			String fileName = registrationFile.getName();
			RegistrationReader reader = null;
			// The 5.0.0 and 5.1.0 files are parsed by the same text reader; a name matching none
			// of the three leaves reader null.
			if(fileName.equalsIgnoreCase(VERSION_500_FILE_NAME))
			{
				reader= new TextReader(new TextRegistrationFormatProvider());
      }
      else if (fileName.equalsIgnoreCase(VERSION_510_FILE_NAME)) {
        reader = new TextReader(new TextRegistrationFormatProvider());
      } else if(fileName.equalsIgnoreCase(VERSION_XML_FILE_NAME)){
        reader = new XmlReader();
      }

      if (reader != null)
        try {
          reader.read(registrationFile);
        } catch (InvalidRegistrationException e) {
          System.err
              .println("Encountered error while reading registration file: "
                        + fileName);
          e.printStackTrace();
          // Clearing reader sends control to the default-record branch, which also forces a save.
          reader = null;
        }
      if (reader != null) {
				for(int i=0; i<reader.getNumOfProducts(); i++)
        {
					m_registrationData[i]=reader.getRegistrationData(i);
        }
        // Pads products the file does not cover; for example, a file with 4 products and 6 known
        // products gives fresh records at indices 4 and 5.
        for(int i=reader.getNumOfProducts();
            i<ProductInfo.getNumberOfProducts(); i++)
        {
          m_registrationData[i]=new RegistrationData();
        }
        String verificationTimeStr = reader.getRegisteredTime();
				// The time is stored as a decimal millisecond string; when it is absent the value
				// becomes 0.
				lastVerificationTime = verificationTimeStr != null ? Long.parseLong(verificationTimeStr) : 0;
        setPhotographerID(reader.getPhotographerID());
      }
      else {
        saveRegistrationData = true;
        for (int i = 0; i < ProductInfo.getNumberOfProducts(); i++)
          m_registrationData[i] = new RegistrationData();
      }
		}
    else{
      saveRegistrationData = true;
      for (int i=0; i<ProductInfo.getNumberOfProducts(); i++)
      {
        m_registrationData[i]=new RegistrationData();
      }
      // This runs only when no registration file exists at all; the old .config can mark the
      // digital studio registered and can set the photographer ID.
      m_registrationData[DigitalStudioDataIdx].setRegistered(loadLegacyRegistrationData());
    }
		return saveRegistrationData;
  }


  public static void setupRegisteredComponents(int program_mode) {
    int x = 0;

		// Loading must come before the thread starts, so that m_registrationData exists when the
		// thread reads it.
		boolean needToSave = loadRegistrationData(getRegistrationLoadFile());
		if(needToSave)
		{
			saveRegistrationXmlData();
		}

		// The network work runs on its own thread, so this method returns at once; getters and
		// dialogs may read m_registrationData while this thread replaces entries in it.
		new Thread(new Runnable(){
		   public void run() {
        // Trial periods are refreshed first, and saved only when the server returned data for at
        // least one product.
        if (Registration.updateTrialPeriods()) {
          Registration.saveRegistrationXmlData();
        }

        String photogID = Registration.getPhotographerID();
        long attemptTime = System.currentTimeMillis();
        // Without a photographer ID no server check happens, so registrations are never revoked by
        // this thread.
        if (photogID.length() > 0) {
          ArrayList componentList=null;
          try {
            componentList = WebAlbumUtils.getRegisteredComponents(photogID);
          }
          catch(IOException e)
          {
            System.err.println("Unable to connect to server to get registered components!");
            e.printStackTrace();
          }

          // A null list (the connection failed) and a reply without "accept" are both treated as
          // unconfirmed.
          if (componentList == null || !componentList.contains("accept")) {
						// Revocation waits until 30 days have passed since the last confirmation,
						// and only products flagged as connection-required lose their
						// registration; with lastVerificationTime at 0 this happens on the first
						// failed check.
						if (attemptTime - Registration.lastVerificationTime > MAX_MILLISECONDS_WITHOUT_CONNECTION) {
							for (int i=0; i<m_registrationData.length; i++) {
								RegistrationData productReg = m_registrationData[i];
								if (productReg.m_connectionIsRequired) {
									productReg.setRegistered(false);
								}
							}
							Registration.saveRegistrationXmlData();
              return; //no need to re-save data
            }
          }
          else {
            // registerComponents clears, sets and saves the records itself, so no save follows
            // here.
            registerComponents(componentList);
          }
        }
      }
    }).start();
  }

  /**
   * Posts the current state and returns true when at least one product's record was replaced. It
   * returns false when toXml yields null (no photographer ID) and on any exception during the post
   * or the parse.
   */
  private static boolean updateTrialPeriods() {
    boolean returnValue = false;

    Document doc = toXml();
    if (doc == null) {
      return false;
    }

    WebServices ws = new WebServices(true);
    Map.Entry entry;
    String key, value;
    HashMap hMap = null;

    try {
      Document returnDoc = ws.postDocument(API_FUNCTION_CHECK_ONLINE_PRODUCT_TRIAL_PERIODS, doc);
      // The reply is turned into a map from product ID to a value string.
      hMap = (HashMap) ws.xmlPropertiesToMap(returnDoc);
    }
    catch( SSLHandshakeException sshe ) {
      System.out.println("Registration.updateTrialPeriods(): Found SSLHandshakeException: ");
      sshe.printStackTrace();
      return false;
    }
    catch( IOException ioe ) {
      System.out.println("Registration.updateTrialPeriods(): Found IOException: ");
      ioe.printStackTrace();
      return false;
    }
    catch( Exception e ) {
      System.out.println("Registration.updateTrialPeriods(): Found Exception: ");
      e.printStackTrace();
      return false;
    }

    System.out.println("Registration.getOnlineRegistrationData()... returned from web_services: " );
    Iterator itr = hMap.entrySet().iterator();
    while( itr.hasNext() ) {
      entry = (Map.Entry)itr.next();
      key = (String)entry.getKey();
      value = (String)entry.getValue();
      System.out.println("Registration.getOnlineRegistrationData() (key, value)" + key + ", " + value + "000" );
    }


    for( int registrationIdx = 0; registrationIdx < ProductInfo.getNumberOfProducts(); registrationIdx++ ) {
      ProductInfo pinfo = ProductInfo.getByIndex(registrationIdx);
      String pId = pinfo.getProductId();
      if( hMap.get(pId) != null ) {
        // Appending "000" multiplies the decimal value by 1000 (e.g. "1700000000" becomes
        // "1700000000000") before RegistrationData parses it; the registered and connection flags
        // are copied from the old record, so only the trial data changes.
        RegistrationData trialData = new RegistrationData(pId, ((String)hMap.get(pId)) + "000");
        trialData.setRegistered(m_registrationData[registrationIdx].m_productIsRegistered);
        trialData.setConnectionIsRequired(m_registrationData[registrationIdx].m_connectionIsRequired);
        m_registrationData[registrationIdx] = trialData;
        returnValue = true;
      }
    }
    return returnValue;
  }

  /**
   * Each entry is "id" or "id,flag". Every product is first marked unregistered, so any product
   * not listed ends up unregistered. IDs that ProductInfo does not know are skipped. A flag of "1"
   * means a connection is required; any other flag, or none, means it is not. The method then
   * stamps the verification time and saves.
   */
  public static void registerComponents(ArrayList compIDs){
		//clear down previous info if any
		for(int i=0; i<ProductInfo.getNumberOfProducts(); i++)
			m_registrationData[i].setRegistered(false);

		Iterator iter=compIDs.iterator();
		while(iter.hasNext()){
			String componentStr=(String)iter.next();
			String[] componentTokens = componentStr.split(COMPONENT_STRING_DELIMITER);
			String componentID = componentTokens[0];

			RegistrationData productReg = null;

			ProductInfo pinfo = ProductInfo.getById(componentID);
			if(pinfo!=null)
				productReg = m_registrationData[pinfo.getDataIndex()];

			if(productReg != null)
			{
				boolean connectionIsRequired = false;
				if (componentTokens.length > 1)
					connectionIsRequired = componentTokens[1].equals("1");

				productReg.setRegistered(true);
				productReg.setConnectionIsRequired(connectionIsRequired);
			}
		}

		// This restarts the 30-day window that the background thread checks.
		lastVerificationTime = System.currentTimeMillis();

		//save back to the file
		saveRegistrationXmlData();
	}

	/**
	 * Builds a URL query fragment of registered product IDs joined by "|*|"; for example, two
	 * registered products give "registered_components=A|*|B&check_reg=true", and none gives
	 * "registered_components=&check_reg=true".
	 */
	public static String getRegisteredCompURLVars(){
		boolean registered=false;
		StringBuffer buf=new StringBuffer("registered_components=");
		boolean addSep=false;
    if (isProductRegistered("LP Digital Studio V5")) {
      buf.append(ProductInfo.getByName("LP Digital Studio V5").getProductId());
			addSep=true;
		}
		// The separator is added only when an earlier ID has already been written.
		if(isProductRegistered("LP Album Designer")){
			if(addSep){ 
				buf.append("|*|"); 
				addSep=true; 
			}
			buf.append(ProductInfo.getByName("LP Album Designer").getProductId());
			addSep=true;
		}
		if(isProductRegistered("LP Template Designer")){
			if(addSep){ 
				buf.append("|*|"); 
				addSep=true; 
			}
			buf.append(ProductInfo.getByName("LP Template Designer").getProductId());
			addSep=true;
		}
    if (isProductRegistered("LP Production Studio")) {
			if(addSep){ 
				buf.append("|*|"); 
				addSep=true; 
			}
			buf.append(ProductInfo.getByName("LP Production Studio").getProductId());
			addSep=true;
		}
		if(isProductRegistered("LP Projection Studio")){
			if(addSep){ 
				buf.append("|*|"); 
				addSep=true; 
			}
			buf.append(ProductInfo.getByName("LP Projection Studio").getProductId());
			addSep=true;
		}
    if (isProductRegistered("LP Image Aligner")) {
			if(addSep){ 
				buf.append("|*|"); 
				addSep=true; 
			}
			buf.append(ProductInfo.getByName("LP Image Aligner").getProductId());
			addSep=true;
		}


		buf.append("&check_reg=true");
		return buf.toString();
	}

  /**
   * Create a mark for the registration based on photographer number
   * @return the generated string
   */
	private static String makeRegistrationMark() {
    // "@@" is returned when MD5 is unavailable.
    String mark = "@@";
    try {
      MessageDigest hash = MessageDigest.getInstance("MD5");
      hash.update(photographerID.getBytes());
      mark = hash.digest().toString();
    }
    catch (NoSuchAlgorithmException exception) {
      System.err.println("makeRegistrationMark: " + exception.toString());
    }

    return mark;
  }



  /**
   * Load registration data from the old .config format
   * @return true if the digital studio is registered
   */
  private static boolean loadLegacyRegistrationData() {
    boolean returnCode = false;
    // Looks for a file named ".config" inside the preferences directory.
    File registrationFile = new File(SystemPreferences.SYSTEM_PREFERENCES_PATH);
    if (registrationFile != null) {
      registrationFile = new File(registrationFile, ".config");
      if (registrationFile.exists()) {
        try {
          BufferedReader registrationReader = new BufferedReader(new FileReader(
              registrationFile));
          String registrationData = registrationReader.readLine();
          if (registrationData != null) {
						ProductInfo pinfo = ProductInfo.getByName("LP Digital Studio V4");
						// The digital studio counts as registered when the first line contains the
						// product code.
						if( registrationData.indexOf(pinfo.getProductCode()) > -1 )
							returnCode = true;

            int idx = 0;
            // After the first line, eight more lines are read; if all exist, the ninth line of the
            // file is taken as the photographer ID. A shorter file leaves registrationData null
            // and sets no ID. Any IOException leaves the result false.
            while (registrationData != null && idx < 8) {
              registrationData = registrationReader.readLine();
              idx++;
            }
            if (registrationData != null && idx == 8)
              setPhotographerID(registrationData);
          }
        }
        catch (IOException excep) {}
      }
    }
    return returnCode;
  }


/**
 * Take care of whacky XML saving
 */
  public static synchronized void saveRegistrationXmlData()
  {
		// Random decides only the element order and how many extra elements are added.
		Random random = new Random();

		String version = VersionXml;
		String pid = getPhotographerID();

		Document doc = null;

    try {
      doc = DocumentBuilderFactory.newInstance()
          .newDocumentBuilder().newDocument();
			// The root starts with version, photographer ID and verification time, in that fixed
			// order, ahead of the shuffled elements.
			Element root = doc.createElement("product-information");
			doc.appendChild(root);

			root.appendChild(XmlUtils.createElement(doc, "version", version));
			root.appendChild(XmlUtils.createElement(doc, "photographer-id", pid));
      root.appendChild(XmlUtils.createElement(doc, "verification",
          lastVerificationTime + ""));
    }
    catch (ParserConfigurationException e) {
      e.printStackTrace();
    }

		if(doc!=null)
		{
			//save out the data
			String mark=null;
			String code=null;
			String data=null;
			String demo=null;

			RegistrationData current = null;

			List elements = new ArrayList();

			Element elem=null;

			Element root = doc.getDocumentElement();

			for(int i=0; i<m_registrationData.length; i++)
			{
				current = m_registrationData[i];
				ProductInfo pinfo = ProductInfo.getByIndex(i);

				// A registered product writes a mark, its product code, its data and generated
				// registered data; an unregistered one writes "::" with its demo code and keeps
				// its stored m_productData as the second line.
				if(current.m_productIsRegistered)
				{
					mark=makeRegistrationMark();
					code=pinfo.getProductCode();
					data=pinfo.getData();
					demo=XmlReader.generateRegisteredData()+"";
				}
				else
				{
					mark="::";
					code=pinfo.getProductDemo();
					data="";
					demo=current.m_productData;
				}

				elem = XmlUtils.createElement(doc, "main-line", ""+mark+code+data);
				// Each of a product's three elements gets an "at" value from
				// XmlReader.generateAttributeValue(i), which ties it to product index i even
				// though element order is random.
				elem.setAttribute("at", ""+XmlReader.generateAttributeValue(i));

				elements.add(elem);


				elem = XmlUtils.createElement(doc, "second-line", demo);
				elem.setAttribute("at", ""+XmlReader.generateAttributeValue(i));

				elements.add(elem);


				elem = XmlUtils.createElement(doc, "connection", current.getProductConnectionData());
				elem.setAttribute("at", ""+XmlReader.generateAttributeValue(i));

				elements.add(elem);
			}

			//shuffle up
			List valuesToAdd = new ArrayList();

			// Each pass moves one randomly chosen record and then appends a random element after
			// it; for example, 6 products give 18 records, interleaved with 18 random elements.
			int count = elements.size();
			for(int i = 0 ; i < count ; i++)
			{
				int idx = random.nextInt(elements.size());
				Object element = elements.get(idx);     valuesToAdd.add(element);
				elements.remove(idx);
				valuesToAdd.add(XmlReader.getRandomElement(doc));
			}

			//add some random distractions
			count = random.nextInt(2);
			for(int i = 0 ; i < count ; i++)
			{
				valuesToAdd.add(XmlReader.getRandomElement(doc));
			}


			//finally add them to the doc
			Iterator it = valuesToAdd.iterator();
			while(it.hasNext())
			{
				Element child = (Element) it.next();
				root.appendChild(child);
			}


			//done make doc, now save
			File f = getRegistrationSaveFile();

			// The lock surrounds the write and is released in finally; a failed lock is printed
			// and the write still goes ahead.
			FileLockManager registrationLocker=new FileLockManager(new EmptyLockInfo(), f);
      try {
        try {
          registrationLocker.lock(true);
        }
        catch (IOException e) {
          e.printStackTrace();
        }
        // Opening the stream truncates the existing file before the new document is written.
        OutputStream fout=new FileOutputStream(f);
        XmlQuickFix.saveDocument(doc, fout);
        fout.flush();
        fout.close();
      }
      catch(Exception excep)
      {
        excep.printStackTrace();
      }
      finally{
        registrationLocker.unlock();
			}
		}
  }

  /**
   * Show the register now message if required
   * @param parent the parent component
   * @return true if the program should continue
   */
  public static boolean showAlbumRegistrationMessage(Component parent) {
		// Returns true without a dialog if this run already warned, more than 10 days remain, or
		// the product is registered. "Register Now" opens RegisterSoftware and returns false. With
		// days left, Continue or closing the dialog returns true; once expired, any choice but
		// registering returns false.
		int demoPeriod = productDemoPeriod("LP Album Designer");
		if (m_ADMessageShown ||
				demoPeriod > DemoPeriodWarnLimit || isProductRegistered("LP Album Designer")) {
			return true;
		}
		if (demoPeriod > 0) { //once expired, keep showing the message every time
			m_ADMessageShown = true;
		}

		String msg = "<html>Please Note: You have "+demoPeriod+" days left of the demonstration period for "+"Album Builder"+" <p>before it must be registered.";
		if (demoPeriod <= 0) {
			msg = "<html>Please Note: The demonstration period for Album Builder has expired. <p>If you wish to continue using this product, please register now.";
		}
		String opt1 = demoPeriod <= 0 ? "Cancel" : "Continue";
		Object[] options = {"Register Now", opt1};
		int n = JOptionPane.showOptionDialog(parent,
				msg,
				"Registration",
				JOptionPane.YES_NO_OPTION,
				JOptionPane.WARNING_MESSAGE,
				null,     //do not use a custom Icon
				options,  //the titles of buttons
				options[0]); //default button title
		if (n == 0) {
			new RegisterSoftware(ImageMain.mainImageMain, true);
			return false;
		}
		else {
			if (demoPeriod <= 0)
				return false;
			else
				return true;
		}
	}

  /**
   * Follows the same rules as the album method, with its own once-per-run flag.
   */
  public static boolean showTemplateDesignerRegistrationMessage(Component parent) {
    int demoPeriod = productDemoPeriod("LP Template Designer");
    if (m_TDMessageShown || demoPeriod > DemoPeriodWarnLimit
				|| isProductRegistered("LP Template Designer")) {
      return true;
    }
		if (demoPeriod > 0) { //once expired, keep showing the message every time
			m_TDMessageShown = true;
    }

		String msg = "<html>Please Note: You have " + demoPeriod + " days left of the demonstration period for "+"Composite Designer"+" <p>before it must be registered.";
    if (demoPeriod <= 0) {
			msg = "<html>Please Note: The demonstration period for Composite Designer has expired. <p>If you wish to continue using this product, please register now.";
		}
    String opt1 = demoPeriod <= 0 ? "Cancel" : "Continue";
    Object[] options = {"Register Now", opt1};
    int n = JOptionPane.showOptionDialog(parent,
        msg,
        "Registration",
        JOptionPane.YES_NO_OPTION,
        JOptionPane.WARNING_MESSAGE,
        null,     //do not use a custom Icon
        options,  //the titles of buttons
        options[0]); //default button title
    if (n == 0) {
      new RegisterSoftware(ImageMain.mainImageMain, true);
      return false;
    }
    else {
      if (demoPeriod <= 0)
        return false;
      else
        return true;
    }
  }


  /**
   * Follows the same dialog rules, using m_DSMessageShown as this product's flag.
   */
  public static boolean showProductionStudioRegistrationMessage(Component parent) {
		int demoPeriod = productDemoPeriod("LP Production Studio");
    if (m_DSMessageShown || demoPeriod > DemoPeriodWarnLimit
				|| isProductRegistered("LP Production Studio")) {
			return true;
		}
		if (demoPeriod > 0) {
			m_DSMessageShown = true;
		}

		String msg = "<html>Please Note: You have " + demoPeriod + " days left of the demonstration period for Production Studio <p>before it must be registered.";
		if (demoPeriod <= 0) {
			msg = "<html>Please Note: The demostration period for Production Studio has expired. <p>If you wish to continue using this product, please register now.";
		}
		String opt1 = demoPeriod <= 0 ? "Cancel" : "Continue";
		Object[] options = {"Register Now", opt1};
		int n = JOptionPane.showOptionDialog(parent,
				msg,
				"Registration",
				JOptionPane.YES_NO_OPTION,
				JOptionPane.WARNING_MESSAGE,
				null,     //do not use a custom Icon
				options,  //the titles of buttons
				options[0]); //default button title
		if (n == 0) {
			new RegisterSoftware(ImageMain.mainImageMain, true);
			return false;
		}
		else {
			if (demoPeriod <= 0)
        return false;
      else
        return true;
    }
  }

  /**
   * Same rules as the other dialogs, except the flag is set in the same branch that builds the
   * days-left message.
   */
  public static boolean showProjectionStudioRegistrationMessage(Component parent){
		int demoPeriod = productDemoPeriod("LP Projection Studio");

		if (m_PSMessageShown || demoPeriod > DemoPeriodWarnLimit ||
				isProductRegistered("LP Projection Studio")) {
			return true;
		}

    String msg;
    if (demoPeriod > 0) {
			m_PSMessageShown = true;
			msg = "<html>Please Note: You have " + demoPeriod + " days left of the demonstration period for Projection Sales <p>before it must be registered.";
		}
		else {
			msg = "<html>Please Note: The demo version of the Projection Sales tool has expired. <p>If you wish to continue using it, please register it now.";
		}
		String opt1 = demoPeriod <= 0 ? "Cancel" : "Continue";
		Object[] options = {"Register Now", opt1};
		int n = JOptionPane.showOptionDialog(parent,
				msg,
				"Registration",
				JOptionPane.YES_NO_OPTION,
				JOptionPane.WARNING_MESSAGE,
				null,     //do not use a custom Icon
				options,  //the titles of buttons
				options[0]); //default button title
		if (n == 0) {
			new RegisterSoftware(ImageMain.mainImageMain, true);
			return false;
		}
		else {
			if (demoPeriod <= 0)
				return false;
			else
				return true;
		}
	}


	/**
	 * Follows the same pattern as the projection dialog, using m_IAMessegeShown as its flag.
	 */
	public static boolean showImageAlignerRegistrationMessage(Component parent){
    int demoPeriod = productDemoPeriod("LP Image Aligner");

    if (m_IAMessegeShown || demoPeriod > DemoPeriodWarnLimit ||
        isProductRegistered("LP Image Aligner")) {
      return true;
    }

    String msg;
    if (demoPeriod > 0) {
			m_IAMessegeShown = true;
      msg = "<html>Please Note: You have " + demoPeriod +
          " days left of the demonstration period for Image Aligner <p>before it must be registered.";
    }
    else {
      msg = "<html>Please Note: The demo version of the Image Aligner tool has expired. <p>If you wish to continue using it, please register it now.";
    }
    String opt1 = demoPeriod <= 0 ? "Cancel" : "Continue";
    Object[] options = {"Register Now", opt1};
    int n = JOptionPane.showOptionDialog(parent,
        msg,
        "Registration",
        JOptionPane.YES_NO_OPTION,
        JOptionPane.WARNING_MESSAGE,
        null,     //do not use a custom Icon
        options,  //the titles of buttons
        options[0]); //default button title
    if (n == 0) {
      new RegisterSoftware(ImageMain.mainImageMain, true);
      return false;
    }
    else {
      if (demoPeriod <= 0)
        return false;
      else
        return true;
    }
  }


  //---------------------  Registration info for a component ----------------
  public static int productDemoPeriod(String name) {
		// The name must resolve through ProductInfo; the stored count can be zero or negative once
		// the demo has expired.
		ProductInfo pinfo = ProductInfo.getByName(name);
    return m_registrationData[pinfo.getDataIndex()].m_productDemoActualDays;
  }


  public static boolean isProductRegistered(String name) {
		ProductInfo pinfo = ProductInfo.getByName(name);
		return m_registrationData[pinfo.getDataIndex()].m_productIsRegistered;
  }

	/**
	 * True for an unregistered album product with 10 or fewer days left, which includes an expired
	 * one.
	 */
	public static boolean albumDesignerIsExpiring() {
		return !isProductRegistered("LP Album Designer") &&
				productDemoPeriod("LP Album Designer") <= DemoPeriodWarnLimit;
	}


  /**
   * Convert all photographer registration data to an XML Document
   * @return an XML repsentation of the registration data of null is errors
   *  occur
   */
  private static Document toXml() {
    // Builds one RegistrationInfo node keyed "PhotographerID", then one per product keyed by
    // product ID, holding the stored product data or "-1" for a registered product.
    Document doc = null;

    //Validate data
    if (getPhotographerID() == null || "".equals(getPhotographerID()))
      return null;

    //Save the config data as xml
    try {
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      DocumentBuilder builder = factory.newDocumentBuilder();

      doc = builder.newDocument();
    }
    catch (ParserConfigurationException pce) {
      System.err.println("Error saving user preferences");
      pce.printStackTrace();
    }
    Element elem = doc.createElement("RegistrationData");
    doc.appendChild(elem);
    Element subElem = (Element) elem.appendChild(XmlUtils.createNode(doc,
        "RegistrationInfo", getPhotographerID()));
    subElem.setAttribute("key", "PhotographerID");
    for (int registrationIdx = 0; registrationIdx < ProductInfo.getNumberOfProducts(); registrationIdx++) {
      ProductInfo pinfo = ProductInfo.getByIndex(registrationIdx);
      String expiration = m_registrationData[registrationIdx].getProductData();
      if (m_registrationData[registrationIdx].m_productIsRegistered) {
        // A registered product sends "-1" in place of its trial data.
        expiration = "-1";
      }
      subElem = (Element) elem.appendChild(XmlUtils.createNode(doc,
          "RegistrationInfo", expiration));
      subElem.setAttribute("key", pinfo.getProductId());
    }
    return doc;
  }



}
