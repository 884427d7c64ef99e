/*
 * Asks the user to confirm deleting one project and then deletes it, as a background worker for
 * the project manager. The warning is stronger when the project has web albums. A project that is
 * open in the main window is closed first. The project's directory is then deleted and the project
 * is dropped from the history and from the owner's name list, after which the list and the main
 * window's menus are rebuilt.
 */
package com.torberel.client;

import com.torberel.utils.FileUtils;
import com.torberel.utils.SwingUtils;

import java.awt.Cursor;
import java.io.File;

import javax.swing.JOptionPane;

class DeleteProjectWorker extends SwingUtils.SwingWorker {
		private final ManageProjects owner;

		private final TorbeRelHistory.Entry entry;

		DeleteProjectWorker(ManageProjects projects, TorbeRelHistory.Entry lphe) {
			owner = projects;
			entry = lphe;
		}

		public Object construct() {
			// The web-album check only chooses which warning text is shown.
			boolean bHasWebAlbums = this.owner.projectHasWebAlbums(entry.getName(), entry.getProjectFile());
		 	String strMessage = "<html>WARNING: Deleting this project will remove any orders, <p>album designs, and project files associated with the project. <p>Your original high resolution images will not be deleted. Pressing <p>\"Delete Project\" will delete the selected project. \"Cancel\" will <p>cancel this operation.";
		 	
		 	if (bHasWebAlbums) {
		 		strMessage = "<html>WARNING: Deleting this project will remove any orders, album designs, and <p>project files associated with the project. Your original high resolution images <p>will not be deleted. <p><p>PLEASE NOTE: It appears that this project has one or more web albums. <p>While we cannot detect if these albums are still active, we HIGHLY RECOMMEND <p>that if they are, you DO NOT delete this project without creating a backup. <p>If orders are placed through an active online album, it will be very difficult <p>to fulfill them if you do not have this project to work with!<p><p>Pressing \"Delete Project\" will delete the selected project. \"Cancel\" will cancel <p>this operation.";
		 	}
		 	
		 	String [] strOptions = {"Cancel","Delete Project"};
		 	// The returned index matches strOptions, so 1 is "Delete Project" and 0 is "Cancel".
		 	// Closing the dialog returns -1, which goes to default.
		 	int n = JOptionPane.showOptionDialog(this.owner.jDialog, strMessage, "Are you sure?", JOptionPane.YES_NO_OPTION, 
		 										 JOptionPane.WARNING_MESSAGE, null, strOptions, strOptions[1]);
		 	
		 	switch (n) 
		 	{
		 		case 1:		//They clicked "Delete Project"
		 			this.owner.setCursor(new Cursor(Cursor.WAIT_CURSOR));
		 			try {
		 				// The open project is closed before its files go. If closeProject returns
		 				// false, nothing is deleted and the cursor is restored.
		 				if (this.owner.imageMain1.getProject() != null && 
		 						entry.getName().equals(this.owner.imageMain1.getProject().getProjectName())) {
		 					if (!this.owner.imageMain1.closeProject()) {
		 						this.owner.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
								return null;
		 					}
		 				}
		 			
		 				File file = entry.getProjectFile();
				 			
		 				FileUtils.deleteDir(file);
	 					
		 				// The history entry is keyed by the directory's file name, while the
		 				// owner's list is keyed by the entry name.
		 				TorbeRelHistory.removeProject(file.getName());
		 					
		 				this.owner.projectNames.remove(entry.getName());
		 				this.owner.reloadProjectList();
		 					
		 				this.owner.imageMain1.createMenuBar();
		 				this.owner.imageMain1.invalidate();
		 				this.owner.imageMain1.validate();
		 				this.owner.imageMain1.repaint();
		 			} catch (Exception e) {
		 				
		 				// A failure at any step above skips the steps after it. The exception text
		 				// is appended to the message, which is shown later so this worker is not
		 				// blocked.
		 				String strMessage2 = new StringBuffer("<html>We were unable to locate the project directory corresonding <p>to this project name. Please restart the program and try again. If this <p>problem persists, please report the following error to Acme Imaging.<p>")
												.append(e.toString()).toString();
    					
		 				SwingUtils.showMessageLater(this.owner.jDialog, strMessage2, "Could not delete project!", JOptionPane.ERROR_MESSAGE );
		 			}
					// There is no break, so this case falls through to default and every path
					// returns null.
					this.owner.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
		 		default:
		 			return null;
		 	}
		}
	}
