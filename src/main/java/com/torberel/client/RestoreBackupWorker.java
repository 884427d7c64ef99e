/*
 * Restores a zipped project backup in a background worker. It unzips the owner's last-accessed
 * file into dir while updating the owner's progress bar, opens the result as a project, ensures
 * its name is unique and not blank, and records it in the project history. A failed unzip or open,
 * or a cancelled rename, deletes dir again. The opened project is released in finally. On the
 * normal exit path the cursor, progress bar and main window menus are reset.
 */
package com.torberel.client;

import com.torberel.utils.FileUtils;
import com.torberel.utils.SwingUtils;
import com.torberel.utils.SystemPreferences;

import java.awt.Cursor;
import java.io.File;
import java.io.IOException;
import java.util.zip.ZipException;

import javax.swing.JOptionPane;

/**
 * Does the restoring of a backup project in a background thread
 * so that the progress bar is shown in the dialog when restoring.
 */	
class RestoreBackupWorker extends SwingUtils.SwingWorker {

		private final ManageProjects owner;

		/**
		 * Target directory for the unzipped project; it is deleted on the failure and cancel paths
		 * below.
		 */
		private final File dir;
		private final String projectDir;
		
		RestoreBackupWorker(ManageProjects projects, File file, String s) {
			owner = projects;
			dir = file;
			projectDir = s;
		}

		public Object construct() {
			ImageProject iProj = null;
			try
			{
			
				/* Unzip the backup file */
				this.owner.showProgBar();
				this.owner.setCursor(new Cursor(Cursor.WAIT_CURSOR));
	
				this.owner.jProgBar.setStringPainted(true);
				this.owner.jProgBar.setString("Restoring Backup");
				
				FileUtils fileUtils = new FileUtils();
				// Unzip errors arrive as IOException and are reported at the end of the method.
				fileUtils.unzip(this.owner.fileLastAccessed, dir,this.owner.jProgBar);
				
				try {
					
					// A halt while opening ends the restore quietly and removes the unzipped
					// files; any other exception is shown to the user first.
					iProj = ImageProjectManager.getInstance().getProject(dir,null,false,this.owner.imageMain1,false);
					
				} catch (ImageProject.HaltOpenProjectException hope) {
					this.owner.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
					this.owner.removeProgBar();
					FileUtils.deleteDir(dir);
					return null;
				} catch (Exception e) {
					e.printStackTrace();
					this.owner.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
					String msg = "<html>There was an error loading your project. Please try <p>to load the project again. If the problem persists <p>please notify Acme Imaging of the following error: <p>"+
								 e.toString();
					SwingUtils.showMessageLater(this.owner.imageMain1, msg, "Error Loading Project", JOptionPane.ERROR_MESSAGE );
					this.owner.removeProgBar();
					FileUtils.deleteDir(dir);
					return null;
				}
				
				String strLabID = iProj.getLabID();
				//If the labID isn't set, set it to the Lab ID of the current user
				strLabID = strLabID != null ? strLabID : this.owner.imageMain1.getLab().getLabID();
				String strName = iProj.getProjectName();
				String strOrigName = strName;
				// A missing name becomes "", so the blank check below forces a prompt.
				strName = strName != null ? strName : "";
				
				boolean bNameChanged = false;
				
				// Prompts until the name is neither taken nor blank, or until the user cancels
				// (null). For example, if "Wedding" exists, an entry of "  " is asked again, then
				// "Wedding 2" ends the loop with bNameChanged set.
				while ( strName != null && 
					     (this.owner.projectNames.contains(strName) || "".equals(strName.trim())) ) {
					String strMessage, str;
							
					strMessage = new StringBuffer("<html>There is already an existing project named:<p><p>")
										.append(strOrigName)
										.append("<p><p>").append(" Please enter a new name for the restored ")
										.append("project.").toString();
					
					str = "Enter name for restored project";
							
					strName = JOptionPane.showInputDialog(this.owner.jDialog, strMessage, str, JOptionPane.QUESTION_MESSAGE);
					
					if (strName != null)
						bNameChanged = true;
				}
				
				//If the name is still null, we've canceled the restore process
				if (strName != null) {
					// Only a renamed project is saved again, so its stored name matches the
					// history entry.
					if (bNameChanged) {
						iProj.setName(strName);
						iProj.saveProject();
					}
				
					this.owner.projectNames.add(strName);  
					
					File projectNameFileDir = SystemPreferences.getProjectNameFileDirectory();

					
					/* If the project was created with CIS,
					 * make sure to create it with the correct version number
					 */
					if (iProj.getWasCreatedWithCIS()) {
						// A project created with CIS is registered with an extra version argument.
						TorbeRelHistory.addProject(strName,projectDir,projectNameFileDir, strLabID, iProj.getProjectFileVersion(), 1.1);
					} else
						TorbeRelHistory.addProject(strName,projectDir,projectNameFileDir, strLabID, iProj.getProjectFileVersion());
					this.owner.reloadProjectList();
					
				} else {

					// Restarts the progress bar to show the cancel while dir is deleted.
					this.owner.removeProgBar();
					this.owner.showProgBar();
					
					this.owner.jProgBar.setStringPainted(true);
					this.owner.jProgBar.setString("Canceling Restore");
					FileUtils.deleteDir(dir);
				}
			} catch (IOException e) {
				this.owner.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
				String strMessage = new StringBuffer("<html>There was a problem restoring your project. The file you <p>selected may not have been a ")
										.append(ImageMain.PROGRAM_NAME)
										.append(" backup file, or the <p>")
										.append("file itself may be corrupted. Please try again. If this problem <p>")
										.append("persists, please notify Acme Imaging of the following error <p>")
										.append(e.toString()).toString();
				SwingUtils.showMessageLater(this.owner.jDialog, strMessage, "Error Restoring Backup", JOptionPane.ERROR_MESSAGE );
				FileUtils.deleteDir(dir);
			} finally {
				if (iProj != null)
					ImageProjectManager.getInstance().releaseProject(iProj);			
			}
			
			// Reached after success, after a cancelled rename or after an unzip error; the two
			// open-failure paths return before this.
			this.owner.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
			this.owner.removeProgBar();
			this.owner.imageMain1.createMenuBar();
			this.owner.imageMain1.invalidate();
			this.owner.imageMain1.validate();
			this.owner.imageMain1.repaint();
			return null;
		}
	}
