package com.torberel.client.album.flush;

import com.torberel.client.ImageMain;
import com.torberel.utils.SwingUtils;
import com.torberel.utils.XmlUtils;

import java.awt.Frame;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Manages the saving of composite images. This includes starting separate,
 * lower-priority threads to save the high-resolution composites, and waiting
 * for these threads to finish their saving.
 */
public class CompositeSaveManager {
  /**
   * Map of canvas IDs and the high-resolution save threads associated with
   * each canvas
   */
  private Map saveThreadMap = new HashMap();

  /**
   * Threads currently put on the stop request list shouldn't continue to save
   * their high-resolution mask files. Currently, threads are called on to stop
   * whenever a new save thread for the same composite is started
   */
  private List stopRequestMap = new LinkedList();
  
  /**
   * Keeps track of the number of files to save and the number of files saved
   * for each thread.
   */
  private Map unSavedFilesMap = new HashMap();
  Map savedFilesMap = Collections.synchronizedMap(new HashMap());

  /** Indicates whether or not a progress bar should do updates */
  boolean isHighResSaving = false;
  
  /**
   * Save threads poll this to stop early. It is true only while the calling thread is on the stop
   * request list.
   */
  public boolean getStopRequest() {
    return stopRequestMap.contains(Thread.currentThread());
  }
  
  public void incrementSavedFiles() {
    // Only threads registered by startSave are counted; calls from any other thread are ignored.
    Integer oldInt = (Integer )savedFilesMap.get(Thread.currentThread());
		if (oldInt != null)
    	savedFilesMap.put(Thread.currentThread(), new Integer(oldInt.intValue() + 1));
  }
  
  
  public void startSave(final TemplateDesigner td) throws Exception {
    final DigitalCanvas digitalCanvas = td.getDigitalCanvas();

    // see if there's an existing high-resolution save thread for the composite
    // if there is, add the thread to the stop request list & wait until the
    // thread has died before continuing
    Thread highResSaveThread = (Thread )saveThreadMap.get(digitalCanvas.getCanvasId());
    // The previous save for this canvas must die before new masks are made, so two threads never
    // write the same composite. Interrupts are ignored and the join is retried.
    if (highResSaveThread != null) {
      stopRequestMap.add(highResSaveThread);
      while (highResSaveThread.isAlive()) {
        try {
          highResSaveThread.join();
        }
        catch (InterruptedException ie) {
          // PASS
        }
      }
      // The dead thread is removed so the stop list does not keep growing.
      stopRequestMap.remove(highResSaveThread);
    }

    // Take a look at each image area in each layer. If a mask image file has
    // not been created for an image area yet, manually request the creation
    // of an ImageMaskFile for it.
    Iterator layerIter = digitalCanvas.getLayers().iterator();
    while (layerIter.hasNext()) {
      Layer layer = (Layer )layerIter.next();
      Iterator iaIter = layer.getImageAreas().iterator();
      while (iaIter.hasNext()) {
        ImageArea iArea = (ImageArea )iaIter.next();
        // Every image area gets a mask file before the canvas is saved and reloaded for rendering.
        if (iArea.getImageMaskFile() == null)
          iArea.createImageMaskFile();
      }
    }

    // save the small canvas
    digitalCanvas.saveCanvas();

    final File openFrom = digitalCanvas.getCanvasXmlFile();

    // The render canvas is built from the XML just saved, so the background thread works on a
    // separate instance while the user keeps editing.
    Document doc = XmlUtils.getDocument(openFrom);
    Element elem =
      (Element )doc.getElementsByTagName("DigitalTemplate").item(0);
    
    final DigitalCanvas renderCanvas =
      DigitalCanvas.getRenderingInstance(elem, td, true);
    // High-resolution output goes to the same directory as the small canvas.
    renderCanvas.setCanvasDir(digitalCanvas.getCanvasDir());

    // start the high-resolution save in a separate low-priority thread, so the
    // user may continue to work with the small canvas while it's saving
    highResSaveThread = new Thread() {
        public void run() {
          // save all the image masks of the digital template
          try {
            td.generateImageMasks(renderCanvas);
          }
          catch (Exception e) {
            e.printStackTrace();
            String msg = "<html>There was an error trying to update this composite's " +
                         "<p>high-resolution image. Please note that the composite information  " +
                         "<p>was saved successfully, so you should not loose any of " +
                         "<p>your modifications, but an order of this composite may not " +
                         "<p>print correctly at the lab. Please try to close " + ImageMain.PROGRAM_NAME + ", " +
                         "<p>" +
                         "re-open this composite image, and then save it again. If " +
                         "<p>" +
                         "this continues to be a problem, please report the following " +
                         "<p>" +
                         "error to Northwind Imaging: <p><p>" + e.toString();
            SwingUtils.showMessageAndWait(td, msg,
                                          "Error Updating High-Resolution Image",
                                          JOptionPane.WARNING_MESSAGE);
          }
          catch (OutOfMemoryError oom) {
            oom.printStackTrace();
            td.showOutOfMemoryError(true);
          }
          // we're finished with the render canvas, so flush it to free up memory
          renderCanvas.flush();
        }
    };

    // add the new thread
    saveThreadMap.put(digitalCanvas.getCanvasId(), highResSaveThread);
		// Both maps are filled before start(), because incrementSavedFiles ignores threads that
		// have no entry yet.
		unSavedFilesMap.put(highResSaveThread, new Integer(td.getNumMaskFiles(renderCanvas)));
    savedFilesMap.put(highResSaveThread, new Integer(0));


    // set the priority of the high-resolution save thread to the minimum,
    // and start the thread
    highResSaveThread.setPriority(Thread.MIN_PRIORITY);
    // Minimum priority keeps the interactive canvas responsive during the save.
    highResSaveThread.start();
  }

  public void waitForSaveFinish() {
    // wait for all active threads to finish saving
    waitForThreads(getActiveThreads());
  }


  public void waitForSaveFinish(Frame parent) {
    // wait for all active threads to finish saving
		final List activeThreads = getActiveThreads();

		// The total counts only threads still alive. Mask counts of saves that already finished
		// are not included.
		int totalFilesToSave = 0;

		Iterator iter = activeThreads.iterator();
		while (iter.hasNext()) {
			Integer numFiles = (Integer )unSavedFilesMap.get((Thread )iter.next());
			if (numFiles != null)
				totalFilesToSave += numFiles.intValue();
		}
		
		final JDialog progDialog = new JDialog(parent);
		final JProgressBar pBar = new JProgressBar(0, totalFilesToSave);
		progDialog.getContentPane().add(pBar);
		progDialog.setTitle("Finalizing Composites");
		progDialog.setModal(true);
		// The user cannot close the dialog. It is disposed only after the polling loop sees
		// isHighResSaving turn false.
		progDialog.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		pBar.setValue(0);
		progDialog.setSize(250, 50);
    progDialog.setResizable(false);
		progDialog.setLocationRelativeTo(parent);

		Thread progBarThread = null;
		// With no active saves, no dialog is shown and the method returns at once.
		if (activeThreads.size() > 0) {
			isHighResSaving = true;
			progBarThread = new Thread() {
                            public void run() {
                              // start the progress dialog in a separate thread so we can manage the synchronized blocks
                              Thread showThread = new Thread() {
                                public void run() {
                                  progDialog.show();
                                }
                              };
                              showThread.start();
                              
                              boolean isDialogVisible = true;
                              while (isDialogVisible) {
                                // see if the dialog is still visible
                                synchronized (this) {
                                  isDialogVisible = isHighResSaving;
                                }
                                
                                // if the dialog is still visible, update its value
                                if (isDialogVisible) {
                                  // sum up the files saved so far by all active threads
																	int value = 0;
																	for (int i = 0; i < activeThreads.size(); i++) {
                                    Thread thread = (Thread )activeThreads.get(i);
                                    if (savedFilesMap.get(thread) != null)
																			value += ((Integer )savedFilesMap.get(thread)).intValue();
																	}

																	pBar.setValue(value);
																	progDialog.repaint();
                                  
                                  // wait the regular amount of time for the next update
                                  synchronized (this) {
                                    try {
                                      // Progress is refreshed roughly every 100 ms.
                                      wait(100);
                                    }
                                    catch (InterruptedException ie) {}
                                  }
                                }
                              }
                              // the dialog must be showing before it is disposed, or its show call would block forever
                              while (showThread.isAlive() && !progDialog.isVisible()) {
                                synchronized (this) {
                                  try {
                                    wait(100);
                                  }
                                  catch (InterruptedException ie) {}
                                }
                              }
                              progDialog.dispose();
                            }
                          };
			progBarThread.start();
		  // The caller blocks here until every save thread has ended. Clearing the flag then ends
		  // the polling loop, which disposes the dialog.
		  waitForThreads(activeThreads);
			
			synchronized(progBarThread) {
				isHighResSaving = false;
			}
		}
  }
  
  private List getActiveThreads() {
    List activeThreads = new ArrayList();

    // take a look at each active high-resolution save thread
    Iterator iter = saveThreadMap.keySet().iterator();
    while(iter.hasNext()) {
      // Finished threads stay in the map; they are skipped here.
      Thread thread = (Thread )saveThreadMap.get(iter.next());
      // if the current thread is still active, add it to the active
      // thread list
      if (thread.isAlive()) {
        activeThreads.add(thread);
      }
    }

    return activeThreads;
  }
  
  private void waitForThreads(List threadList) {
    for (int i = 0; i < threadList.size(); i++) {
      Thread thread = (Thread )threadList.get(i);
      while (thread.isAlive()) {
        try {
          // Joining is retried until the thread is dead. An interruption is printed but does not
          // stop the wait.
          thread.join();
        }
        catch (InterruptedException ie) {
          ie.printStackTrace();
        }
      }
    }
  }
}
