package com.torberel.update;

import com.torberel.client.ImageMain;
import com.torberel.utils.WebUpdate;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

public class Updater{
	public static Thread thread=null;

	/**
	 * Replaces each target file with its downloaded copy and records the new versions, through
	 * WebUpdate.replaceFiles (.bak backup, copy, length check, restore on failure).
	 * @param downloadedTmpToTarget downloaded File to the File it replaces
	 * @param targetToVersion replaced File to its new version String
	 */
	public static void runUpdate(HashMap downloadedTmpToTarget, HashMap targetToVersion){
		WebUpdate.replaceFiles(downloadedTmpToTarget, targetToVersion);
	}

	/**
	 * The copy runs on a background thread; thread keeps a reference to the one last started.
	 */
	public static void runUpdate(){
					
		thread = new Thread(new Runnable(){
			public void run(){
				
				// When present, the update file overwrites WebUpdate.file and is then deleted even
				// if the copy failed.
				if(WebUpdate.fileUpdate.exists()){	// copy update over the current file
					InputStream in      = null;
					OutputStream out    = null;
					boolean failed      = false;
					try
					{   
					   in = new FileInputStream(WebUpdate.fileUpdate);
					   out = new FileOutputStream(WebUpdate.file);
					   
					   byte[] buffer = new byte[4096];
					   int bytes_read;
					   while((bytes_read = in.read(buffer)) != -1)
					      out.write(buffer, 0, bytes_read);
					}
					catch(Exception e){
						   System.err.println(" ERROR WRITING OUT NEW FILE " + e);
						   failed = true;
					}
					finally
					{
					   try{
						in.close(); out.close();
					   }
					   catch(Exception e){
						   System.err.println(" ERROR CLOSING STREAMS " + e);
					   }
					}
					
					//delete update file			
					if(failed){
						notUpdated();
					}
					else{
						WebUpdate.fileUpdate.delete();
					}
				}
			
				else{
					notUpdated();
				}
			}	
		});		
		thread.start();
	}

	
				
					
			
	
	/**
	 * The Thread is passed to invokeLater only as a Runnable, so the dialog runs on the event
	 * dispatch thread.
	 */
	public static void notUpdated(){
		
		// delete update file if exists
		if(WebUpdate.fileUpdate.exists()){
			WebUpdate.fileUpdate.delete();
		}
		
		Thread thread = new Thread(new Runnable(){
			
			public void run(){
				Object[] options = {"OK"};
				int n=JOptionPane.showOptionDialog(ImageMain.mainImageMain,
						"<html>The update was unsuccessful! <p>Please try again or notify support@vendor.example.</p></html>","Error updating",
						JOptionPane.YES_NO_OPTION, JOptionPane.ERROR_MESSAGE, null,
						options,options[0]);		
				// The single option has index 0, which equals OK_OPTION, so choosing it creates a
				// new ImageMain. Closing the dialog returns CLOSED_OPTION (-1), which does not.
				if(n==JOptionPane.OK_OPTION){
					new ImageMain();
				}
			}
		});		
		SwingUtilities.invokeLater(thread);
	}
	
}
