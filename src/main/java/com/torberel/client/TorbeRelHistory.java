package com.torberel.client;

import com.torberel.client.network.FileDispatcher;
import com.torberel.client.network.Host;
import com.torberel.client.network.RemoteHost;
import com.torberel.utils.FileUtils;
import com.torberel.utils.SystemPreferences;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

/**
 * used to collect information about previous projects
 */
public class TorbeRelHistory {

	/**
	 * Use this interface to be notified of remote project searches that are executed
	 * throughout the life of this program. The results can be 0-infinite matched
	 * projects or the error that occurred.
	 */
	public interface RemoteProjectListener {
		/**
		 * Sent once per remote host: SUCCESS when projects were listed, EMPTY when the home exists
		 * but nothing matched, IO_ERROR when the home is missing.
		 */
		public static final int RESULT_SUCCESS  = 0;
		public static final int RESULT_EMPTY    = 1;
		public static final int RESULT_IO_ERROR = 2;
		
		/**
		 * fire when a remote search is executed
		 */
		public void fireSearchResult(RemoteHost host, int searchResult);
	}
	
	/**
	 * class will have information about previous projects
	 */
	public static class Entry{
		private String name		= null;
		private String timeStamp = null;
		private String date = null;
		private Host host	= null;

		/**
		 * pass in the name file's time stamp (starting with MMDDYYYY), the project name and the host
		 */
		public Entry(String timeStamp, String projName, Host host){
			this.timeStamp = timeStamp;
			this.name	   = projName;
			this.host	   = host;

			// At least nine characters are needed. "031520241200" gives "03/15/2024", and a
			// shorter stamp gives an empty date.
			if(timeStamp.length() >= 9){
				date    = timeStamp.substring(0, 2) + "/" + timeStamp.substring(2, 4) + "/" + timeStamp.substring(4, 8);
			}else{
				date = "";
			}
		}

		public String toString(){
			return name;
		}

		public String getFormattedDate(){
			return date;
		}

		public String getName(){
			return name;
		}

		public Host getHost(){
			return host;
		}

		public String getHostName(){
			return host.getName();
		}

		public File getHostFolder(){
			return host.getFolder();
		}

		public File getProjectFile(){
			// The time stamp is the name file's own name, and the project in the project directory
			// shares it.
			return new File(SystemPreferences.getProjectDirectory(), this.timeStamp);
		}
	}

	/**
	 * The remote finder reads this only while waiting for a listener, and it re-checks only after
	 * a listener is added or removed.
	 */
	public boolean shutdownThreads = false;

	private List labIDs				 = null;//lab ids for which we need to search projects.
	private boolean isRemoteSearch   = false;//do we want to search remote computers?
	private HashMap projectIDsAndEntries = new HashMap();
	private HashMap lastModifiedDateAndEntries = new HashMap();
	private ArrayList projectNames = new ArrayList();
	private List listeners = new ArrayList();//to avoid contention when adding/removing we sync on this list
	private int maxHistory = -1;
	/**
	 * maxCount starts at -1 and grows by one per added entry, over every directory searched. With
	 * maxHistory 2 up to three entries are added, and maxHistory <= 0 means no limit.
	 */
	private int maxCount = -1;
	
	/**
	 * Builds the entire project list/entries map.
	 * 
	 * This may take a few seconds, so best to only use via a background thread.
	 */
	 public TorbeRelHistory(ArrayList labIDs, boolean isRemoteSearch) throws IOException {
		this(labIDs, isRemoteSearch, -1);
	}
	
	/**
	 * Builds the entire project list/entries map.
	 * 
	 * This may take a few seconds, so best to only use via a background thread.
	 */
	public TorbeRelHistory(ArrayList labIDs, boolean isRemoteSearch, int maxHistory) throws IOException {
		this.isRemoteSearch = isRemoteSearch;
		this.maxHistory = maxHistory;
		this.labIDs = labIDs;
		buildProjectList();
	}

	public TorbeRelHistory(ArrayList labIDs, Host host) throws IOException{
		// This compares references, so only the LOCAL_HOST object itself counts as local.
		this.isRemoteSearch = (host != SystemPreferences.LOCAL_HOST);
		this.maxHistory = -1;
		this.labIDs = labIDs;
		buildProjectList(host);
	}

	/**
	 * Use this to be notified of remote host searches executed throughout this program.
	 */
	public void addRemoteListener(RemoteProjectListener rpl) {
		synchronized(listeners) {
			listeners.add(rpl);
			// Wakes a RemoteProjectFinder that is blocked waiting for its first listener.
			listeners.notify();
		}
	}
	
	/**
	 * Remove remote listener when finally finished.
	 */
	public void removeRemoteListener(RemoteProjectListener rpl) {
		synchronized(listeners) {
			listeners.remove(rpl);
			listeners.notify();
		}
	}
	
	/**
	 * Static method to generate a new project list that will be shared by the ProjectSelect
	 * window and the ProjectOpeningWindow thus speeding up the process of reloading it
	 * in between them.
	 */
	public static TorbeRelHistory buildHistory(boolean isRemoteSearch){
		try {
			ArrayList labIDs = new ArrayList();
			// A single lab is used only when a lab is selected, this is not stand-alone
			// projection, and the build is non-CIS or DSLP. Otherwise every known lab is searched.
			if ((ImageMain.mainImageMain.getLab() != null) && (!ImageMain.IS_STAND_ALONE_PROJECTION)
					&& (!ImageMain.IS_CIS || ImageMain.IS_DSLP)) {
				labIDs.add(ImageMain.mainImageMain.getLab().getLabID());
			} else {
				labIDs.addAll(LabManager.getInstance().getAllLabsMap().keySet());
			}
			// CIS builds always add this fixed lab id as well.
			if(ImageMain.IS_CIS) {
				labIDs.add("997421");
			}
			// Remote results arrive later through listeners. Null is returned if the local search
			// throws.
			return new TorbeRelHistory(labIDs, isRemoteSearch);
		}
		catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}
	
	public static TorbeRelHistory buildHistory(Host host){
		try {
			ArrayList labIDs = new ArrayList();
			if((ImageMain.mainImageMain.getLab() != null) && (!ImageMain.IS_STAND_ALONE_PROJECTION)
					&& (!ImageMain.IS_CIS || ImageMain.IS_DSLP)) {
				labIDs.add(ImageMain.mainImageMain.getLab().getLabID());
			} else {
				labIDs.addAll(LabManager.getInstance().getAllLabsMap().keySet());
			}
			if(ImageMain.IS_CIS) {
				labIDs.add("997421");
			}
			return new TorbeRelHistory(labIDs, host);
		}catch(IOException e){
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Builds the list.
	 */
	private void buildProjectList() throws IOException {
		projectIDsAndEntries = new HashMap();
		lastModifiedDateAndEntries = new HashMap();
		// The local directory is searched synchronously, before the remote thread starts.
		searchProjectDirectory(new File(SystemPreferences.SYSTEM_PROJECT_NAME_FILES_PATH), SystemPreferences.LOCAL_HOST);
		
		if(isRemoteSearch) {
			RemoteProjectFinder rpf = new RemoteProjectFinder(this);
			// The thread does nothing until addRemoteListener is called.
			rpf.start();
		}
	}

	private void buildProjectList(Host host) throws IOException{
		projectIDsAndEntries = new HashMap();
		lastModifiedDateAndEntries = new HashMap();
		File lpHome = SystemPreferences.getTorbeRelHome(host);
		File projectsDir = new File(lpHome, "Projects");//TODO: move this string
		File projectNameFilesDir = new File(projectsDir, "ProjectNameFiles");

		searchProjectDirectory(projectNameFilesDir, host);
	}
	
	/**
	 * Contains a thread to search through remote computers for projects.
	 * 
	 * All entries are dumped into the lastModifiedDateAndEntries map and complete
	 * projectIDsAndEntries map.
	 */
	private static class RemoteProjectFinder extends Thread {
		final TorbeRelHistory history;
		
		private RemoteProjectFinder(TorbeRelHistory history) {
			this.history = history;
		}
		
		public void run() {
			List remoteHosts = SystemPreferences.getRemoteHosts();
			
			//wait till someone is actually listening
			synchronized(history.listeners) {
				// Results are not fired until someone is listening.
				while((history.listeners.size() == 0) && !history.shutdownThreads) {
					try { history.listeners.wait(); } catch(InterruptedException e) {}
				}
			}
			
			//if done waiting and we should be shutting down the whole app, don't bother
			//continuing on.
			if(history.shutdownThreads) {
				return;
			}
			
			for(int i=0; i < remoteHosts.size(); i++) {
				RemoteHost host = (RemoteHost)remoteHosts.get(i);
				File lpHome = null;
				
				if(SystemPreferences.isMac) {
					 // Mac mounts shares under /Volumes, and other systems use the UNC form
					 // \\host\folder.
					 lpHome = new File("/Volumes", host.getFolder().getPath());
				} else {
					 //xp style for now.
					 lpHome = new File("\\\\" + host.getName(), host.getFolder().getPath());
				}
				
				// Stays IO_ERROR when the remote home cannot be reached.
				int searchResult = RemoteProjectListener.RESULT_IO_ERROR;
				
				//if-statement handles the case where some computers in the LAN
				//have a remote home and some may not.  Just send back an IO
				//exception.
				if(lpHome.exists()) {
					File remoteDir = FileDispatcher.resolveSystemDependency(new File(SystemPreferences.SYSTEM_PROJECT_NAME_FILES_PATH));
					
					//pull out the TorbeRel HOME directory so we can locate it more quickly
					//on the remote end.
					String sharedPath = remoteDir.getPath();
					// For example "C:\Home\Projects\ProjectNameFiles" becomes
					// "\Home\Projects\ProjectNameFiles", then "Home\Projects\ProjectNameFiles",
					// then "\Projects\ProjectNameFiles". This drops the drive and the first
					// folder, and the rest is resolved under lpHome.
					String lpHomeProjPath = sharedPath.substring(sharedPath.indexOf(":") + 1, sharedPath.length());
					String projPath = lpHomeProjPath.substring(lpHomeProjPath.indexOf(File.separator) + 1, lpHomeProjPath.length());
					projPath = projPath.substring(projPath.indexOf(File.separator), projPath.length());
					boolean projectsFound = history.searchProjectDirectory(new File(lpHome, projPath), host);
						
					searchResult = (projectsFound ? RemoteProjectListener.RESULT_SUCCESS : RemoteProjectListener.RESULT_EMPTY);
				}
				
				//notify the listeners of the result for this host
				synchronized(history.listeners) {
					for(int j=0; j < history.listeners.size(); j++) {
						((RemoteProjectListener)history.listeners.get(j)).fireSearchResult(host, searchResult);
					}
				}
			}
		};
	}
	
	/**
	 * Searches the given directory for files and filenames added.
	 * @return true if any projects were discovered.
	 */
	private boolean searchProjectDirectory(File projectDir, Host host) {
		boolean projectsFound = false;
		
		if((projectDir != null) && projectDir.exists()){
			File[] projectNameFiles = new File(projectDir.getPath()).listFiles();
	
			if(projectNameFiles != null){
				// Stops once the history limit is reached. maxCount is shared with the remote
				// thread.
				for(int ct=0; ((ct < projectNameFiles.length) && ((maxHistory <= 0) || (maxCount < maxHistory)));	ct++){
					File file = projectNameFiles[ct];
					try{
						// A read error ends the scan of this directory but keeps what was already
						// found.
						if(addNameFile(file, host)) {
							projectsFound = true;
						}
					}
					catch (IOException e) { return projectsFound; }
				}
			}
		}
		
		return projectsFound;
	}

	/**
	 * Adds the given File to the history given that it comes from the given host.
	 * This method will handle logic that determines whether or not a project was
	 * created with the proper lab id.
	 * @return true if project was added successfully. False otherwise.
	 */
	public boolean addNameFile(File projectNameFile, Host host) throws IOException{
		// Names starting with "." are skipped.
		String fileName = projectNameFile.getName();
		boolean foundProject = false;
		
		// SKIP HIDDEN FILES!!
		if(!fileName.startsWith(".")){
			///////////////////////////////////////// BEGIN SAFE FILE READING
			// We add this entry to the history sorted by most recently saves
			BufferedReader br			= null;
			InputStreamReader fReader	= null;
			String str					= null;

			try{
				fReader = new FileReader(projectNameFile);
				br = new BufferedReader(fReader);
				// Only the first line of a name file is read.
				str = br.readLine();
			}finally{
				try{
					if(br != null){
						br.close();
					}
				}catch(IOException ioe){

				}
			}
			///////////////////////////////////////// END SAFE FILE READING

			if (str != null){
				String[] explodedStr = explodeString(str, "|-|-|");//DELIMITER
				// Two fields is the pre-1.3 format. Three fields is accepted only when the version
				// is "1.3", so any other version string is ignored.
				if((explodedStr.length == 2) || ((explodedStr.length == 3) && (explodedStr[2].equals(String.valueOf(1.3))) )){
					String name = explodedStr[0];
					String labID = explodedStr[1];

					if(labIDs.contains(labID) || ImageMain.IS_STAND_ALONE_CIS){//must be in a list of lab ids or it is a stand alone cis
						// The file name serves as the entry's time stamp.
						addEntryToHistory(new Entry(fileName, name,host), projectNameFile);
	
						foundProject = true;
					}
				}else if((explodedStr.length == 4) && (ImageMain.IS_CIS)){
					String name = explodedStr[0];
					String labID = explodedStr[1];
					if(explodedStr[3].equals(String.valueOf(1.1)) && (labIDs.contains(labID) || ImageMain.IS_STAND_ALONE_CIS)){//must be in a list of lab ids or it is a stand alone cis
						addEntryToHistory(new Entry(fileName, name,host), projectNameFile);
						foundProject = true;
					}
				}
			}
		}
		
		return foundProject;
	}

	/**
	 * Synchronized because the remote finder thread adds entries as well.
	 */
	private synchronized void addEntryToHistory(Entry e, File projectNameFile) {
		// The key is the name-file name, so the same name from another host replaces the map
		// entry, while projectNames keeps both.
		projectIDsAndEntries.put(projectNameFile.getName(), e);
		addEntryToLastModifiedMap(projectNameFile.lastModified(), e);
		projectNames.add(e.getName());//no longer sorted by latest project edit
		maxCount++;
	}

	private void addEntryToLastModifiedMap(long lastModifiedTime, Entry e) {
		//avoid two projects with same modified time
		//if so add one millisecond to the previous time to make room
		while (lastModifiedDateAndEntries.containsKey(String.valueOf(lastModifiedTime))) {
			lastModifiedTime++;
		}
		
		lastModifiedDateAndEntries.put(String.valueOf(lastModifiedTime), e);
	}
	
	public synchronized HashMap getProjectIDEntriesMap() {
		return new HashMap(projectIDsAndEntries);
	}
	
	public synchronized HashMap getLastModifiedEntriesMap() {
		return new HashMap(lastModifiedDateAndEntries);
	}

	/**
	 * The entries, the project changed last first. Synchronized with the remote finder's adds.
	 */
	public synchronized ArrayList getEntriesNewestFirst() {
		ArrayList times = new ArrayList(lastModifiedDateAndEntries.keySet());
		Collections.sort(times, new Comparator() {
			public int compare(Object o1, Object o2) {
				return Long.valueOf((String) o2).compareTo(Long.valueOf((String) o1));
			}
		});
		ArrayList entries = new ArrayList();
		for (int ct = 0; ct < times.size(); ct++)
			entries.add(lastModifiedDateAndEntries.get(times.get(ct)));
		return entries;
	}
	
	public synchronized ArrayList getProjectNames() {
		return new ArrayList(projectNames);
	}
	
	/**
	 * called from other objects to resolve the name file into the proper format.
	 */
	public static void addProject(String strName, String strDir, File projectNameFileDir, String strLabID, double projectVersion) {
		addProject(strName, strDir, projectNameFileDir, strLabID, projectVersion, -1);
	}
	
	/**
	 * called from other objects to resolve the name file into the proper format.
	 * Also passes in the cis file format version
	 */
	public static void addProject(String strName, String strDir, File projectNameFileDir, String strLabID, double projectVersion, double cisFileVersion) {
		try {
			File file = FileUtils.makeDirExist(projectNameFileDir.getPath());
			file = new File(file, strDir);
	
	    	///////////////////////////////////////// BEGIN SAFE FILE WRITING
	        FileWriter fWriter = null;
	        PrintWriter pWriter = null;
	        fWriter = new FileWriter(file);
	        pWriter = new PrintWriter(fWriter);
	
	        // A cisFileVersion of -1 means none was given. Stand-alone CIS builds then default to
	        // 1.1 and write four fields, which matches the reader's length-4 branch.
	        if(ImageMain.IS_STAND_ALONE_CIS || (cisFileVersion != -1)){
	        	double cisV = cisFileVersion;
	        	if(cisV == -1){
	        		cisV = 1.1;
	        	}
	        	pWriter.println(strName + "|-|-|" + strLabID + "|-|-|" + String.valueOf(projectVersion) + "|-|-|" + String.valueOf(cisV) + "|-|-|");
	        }else if(projectVersion < 1.3){
	        	// Below 1.3 there is no version field. For example "Trip|-|-|L1|-|-|".
	        	pWriter.println(strName + "|-|-|" + strLabID + "|-|-|");
	        }else{
	        	// For example "Trip|-|-|L1|-|-|1.3|-|-|". The reader accepts three fields only
	        	// when the version is 1.3.
	        	pWriter.println(strName + "|-|-|" + strLabID + "|-|-|" + String.valueOf(projectVersion) + "|-|-|");
	        }
	        pWriter.close();				//close the current file
	        fWriter.close();
	    	///////////////////////////////////////// END SAFE FILE WRITING
        }catch(IOException ioe) {
            System.err.println(" COULD NOT REWRITE THE PROJECT FILE BECAUSE " + ioe);
            ioe.printStackTrace();
        }
	}

	/**
	 * called from other objects to remove the project indicated by the name file
	 */
	public static boolean removeProject(String strName){
		File file = new File(SystemPreferences.getProjectNameFileDirectory().getPath(),  strName);
		return FileUtils.deleteFile(file);
	}

	/**
	 * Changes the lab id of a name file
	 */
	public static void changeProjectLabID(String name, String labID){
		String strPath = null;
		Host host = SystemPreferences.getCurrentHost();

		try{
			if(host.equals(SystemPreferences.LOCAL_HOST)){
				strPath = SystemPreferences.SYSTEM_PROJECT_NAME_FILES_PATH;
			}else{
				File allProjDir = FileDispatcher.resolveSystemDependency(new File(SystemPreferences.SYSTEM_PROJECT_NAME_FILES_PATH));

				String projDirPath = allProjDir.getPath();
				// Same trimming as in RemoteProjectFinder, and the result is joined to the host's
				// home.
				projDirPath = projDirPath.substring(projDirPath.indexOf(":") + 1, projDirPath.length());
				projDirPath = projDirPath.substring(projDirPath.indexOf(File.separator) + 1, projDirPath.length());
				projDirPath = projDirPath.substring(projDirPath.indexOf(File.separator), projDirPath.length());
				strPath = new File(SystemPreferences.getTorbeRelHome(host), projDirPath).getPath();
			}

			File projectFile = new File(strPath, name);
			BufferedReader bReader = null;
			String strLine = null;

			try{
				FileReader fReader = new FileReader(projectFile);
				bReader = new BufferedReader(fReader);
				strLine = bReader.readLine();
			}catch(IOException e){
				// An unreadable name file is left unchanged without notice.
				return;
			}finally{
				if(bReader != null){
					bReader.close();
				}
			}

			if(strLine != null){
				String[] explodedStr = explodeString(strLine, "|-|-|");//DELIMITER

				FileWriter fWriter = new FileWriter(projectFile);
				PrintWriter pw = new PrintWriter(fWriter);

				// Rewrites every field with field 1 replaced. Each field is followed by the
				// delimiter, and no newline is written.
				for(int i=0; i<explodedStr.length; i++){
					if(i != 1){
						pw.print(explodedStr[i] + "|-|-|");
					}else{
						pw.print(labID + "|-|-|");
					}
				}
				
				pw.flush();	//flush them from memory
				pw.close();	//close the current file
				fWriter.close();
			}
		}catch(IOException e){
			e.printStackTrace();
		}
	}

	private static int countToks(String str, String tok) {
		//ensure valid inputs
		if(str == null || tok == null) {
			// A null string or token gives -1, which explodeString turns into null.
			return -1;
		}

		int ct = 0;
		// Counts occurrences without overlap. "a|-|-|b|-|-|" gives 2.
		while (str.indexOf(tok) != -1) {
			str = str.substring(str.indexOf(tok) + tok.length());
			ct++;
		}

		return ct;
	}

	/**
	 * Only text before each delimiter is kept, so "a|-|-|b" gives ["a"]. A string with no
	 * delimiter comes back whole as one element.
	 */
	private static String[] explodeString(String str, String tok) {
		int ct = countToks(str, tok);
		if (ct == -1) {
			return null;
		}

		String[] strs = new String[ct];

		//if no tokens found don't bother with the loop
		if (ct == 0) {
			strs = new String[1];
			strs[0] = str;
			return strs;
		}

		for (int x = 0; x < ct; x++) {
			strs[x] = str.substring(0, str.indexOf(tok));
			str = str.substring(str.indexOf(tok) + tok.length());
		}
		return strs;
	}
}
