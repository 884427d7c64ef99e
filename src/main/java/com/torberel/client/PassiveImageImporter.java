/*
 * Runs a low-priority background thread that imports queued ImageData objects one at a time from
 * their files, while a small non-modal dialog shows progress. Callers queue images with add, which
 * stores the image-to-file mapping under the list's lock and wakes the thread. run takes the head
 * of the queue and hands it to load, which dequeues it, decodes the file, sizes it and adds a
 * default crop set; corrupt or oversized images go to the project trash, while missing or
 * interrupted ones go to a retry list checked when the dialog is hidden. A three-state suspension
 * flag is changed by UI calls and acted on by run, which parks on this object's monitor when idle
 * or suspended and is woken by add, resumeImport or terminate. Warning dialogs during a load set
 * pauseForWarning, and run then waits on the image's monitor until doneWaiting notifies it.
 */
package com.torberel.client;

import com.torberel.client.group.TrashGroup;
import com.torberel.utils.ImageData;
import com.torberel.utils.SwingUtils;
import com.torberel.utils.SystemPreferences;
import com.torberel.utils.XmlUtils;

import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.xml.parsers.ParserConfigurationException;

import layout.TableLayout;

import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
* This class will asynchronously load ImageData objects 
* that have been added to it. The reason we thread this
* is so that users are allowed to continue using the
* program, instead of waiting on an import to finish.
*
*/
public class PassiveImageImporter extends Thread {

   /**
    * Queue of images waiting to be imported, in the order they were added; the run loop always
    * takes the first element. add, remove and load change it while holding its monitor.
    */
   private LinkedList iDataList = null; 

   /**
    * File each queued image will be read from; entries leave together with the queue entry in
    * remove and load, and renameImageData may replace the file.
    */
   private HashMap iDataToFile = null;

   /**
    * Images whose load ended as interrupted or file not found; hideProgressBar passes them to the
    * project's lost-image search and keeps the list it returns.
    */
   private ArrayList tryAgain = null;

   /**
    * Image count of the current batch, used as the progress maximum, with progress = this minus
    * the queue size; e.g. 10 added and 4 still queued shows 6 of 10. run resets it to 0 when the
    * queue empties and to size() after waking.
    */
   private int originalToImport = 0;
   
   private ImageProject iProject = null;

   /**
    * Set by terminate; the run loop checks it before each pass and exits once it is true.
    */
   private boolean terminate = false;

   /**
    * One of the three states below. suspendImport, resumeImport, attemptResumeImport,
    * enterSuspendedMode and abortSuspension change it; run reads it to choose between loading,
    * parking or completing a suspension.
    */
   private int suspended = NOT_SUSPENDED;
   private static final int NOT_SUSPENDED = 0;
   private static final int SUSPENDING = 1;
   private static final int SUSPENDED = 2;

   /**
    * Result codes of load and byPassImporterload; run retries only IMPORT_INTERRUPTED and
    * IMPORT_FILE_NOT_FOUND.
    */
   public static final int IMPORT_SUCCESS = 0;
   public static final int IMPORT_FILE_NOT_FOUND = 1;
   public static final int IMPORT_ABORTED = 2;
   public static final int IMPORT_INTERRUPTED = 3;
   public static final int IMPORT_MEMORY_ERROR = 4;
   public static final int IMPORT_FILE_CORRUPT = 5;

   /**
    * True while a load is decoding; since load dequeues the image first, closeMain and
    * attemptResumeImport check this as well as isEmpty to tell whether work is still in progress.
    */
   private boolean loading = false;
   
   /**
    * Starts at minimum thread priority and builds, without showing, the progress dialog; the
    * thread only imports once start is called. A failure to set the priority is just printed.
    */
   public PassiveImageImporter( ImageProject iProject ) {
      this.iProject = iProject;
      iDataList = new LinkedList();
      iDataToFile = new HashMap();
      tryAgain = new ArrayList();
      originalToImport = 0;
      try {
         setPriority( Thread.MIN_PRIORITY );
      }
      catch( SecurityException e ) {
         e.printStackTrace();
      }
      catch( IllegalArgumentException e ) {
         e.printStackTrace();
      }
      buildProgressBar();
   }

   /**
   * Add the ImageData object to the list of images to 
   * be imported, and wake the importer thread unless
   * the import is suspended.
   */
   public void add( ImageData iData , File file ) {
      // A null image or file is ignored without any effect.
      if ( iData != null && file != null ) {
         // List and map change together under the list's lock, so load and remove never find an
         // image in one but not the other.
         synchronized( iDataList ) {
            iDataList.addLast( iData );
            iDataToFile.put( iData , file );
         }
         ++originalToImport;
         // Composite images still raise the batch count, but only other images refresh the dialog
         // here.
         if ( main != null && !iData.isCompositeImage()) {
            bar.setMaximum( originalToImport ); 
            main.setTitle( new StringBuffer( "Importing " )
               .append( originalToImport )
               .append( " images" ).toString() );        
            // E.g. on the third add while one image is still queued besides it, maximum 3 and
            // value 3 - 2 = 1.
            bar.setValue( originalToImport - size() );
            main.getContentPane().repaint();
         }
         // While suspended the image just waits in the queue; resumeImport wakes the thread later.
         if ( !isSuspended() ) {
            synchronized( this ) {
               notifyAll();
            }
         }
      }
   }

   /**
   * Remove an ImageData from the list-- only if
   * it has not been imported yet. If it has, then
   * you will have to get the actual ImageData file
   * and remove it by other means from ImageProject.
   */
   public boolean remove( ImageData iData ) {
      boolean toReturn = false;
      // Holds the image's monitor so removal can't interleave with a load or rename of the same
      // image.
      synchronized( iData ) {
         if ( iData != null ) {
            synchronized( iDataList ) {
               toReturn = iDataList.remove( iData );
               // The value returned comes from this map removal, i.e. whether the image still had
               // a queued file.
               toReturn = iDataToFile.remove( iData ) != null;
            }
            // Also dropped from the retry list so the lost-image search no longer offers it.
            tryAgain.remove( iData );
         }
      }
      return toReturn;
   }

   /**
   * Loads the given waiting image immediately.
   */
   public int load( ImageData iData ) {
      int toReturn = -1;
      synchronized( iData ) {
         // Stays true for the whole load so closeMain and attemptResumeImport don't treat the
         // import as finished.
         loading = true;
         // Only an image still queued is decoded; one already taken out (loaded manually) reports
         // success without work.
         if ( iData != null && contains( iData ) ) {
            File file;
            // File lookup and dequeue happen together, so a second load of the same image finds it
            // absent.
            synchronized( iDataList ) {
               file = (File) iDataToFile.remove( iData );
               iDataList.remove( iData );
            }
            // A missing file gives IMPORT_FILE_NOT_FOUND, which run adds to the retry list.
            if ( file != null && file.exists()  ) {
               try {
                  // Ok this is "intentionally" set Twice.
                  iData.setOriginalImage( file );
                  // Records the decoded size as the original size before the project data below
                  // may overwrite it.
                  iData.setHighResOriginalSize( iData.getHighResSize() );
                  iData.updateImages();
                  // Projects of file version 1.3 or newer read the stored size from the image's
                  // XML data file; older ones use the no-argument loadHighResSize.
                  if( iProject.getProjectFileVersion() >= 1.3 ) {
                     Node docRoot = XmlUtils.getDocument( iData.getDataFile() ).getDocumentElement();
                     // note that after this operation, the HighResOriginalSize is the image's size in the file.
                     iData.loadHighResSize( docRoot );
                  }
                  else {
                     // note that after this operation, the HighResOriginalSize is the image's size in the file.
                     iData.loadHighResSize();
                  }
                  // Each imported image gets a default crop set tied to the project's current
                  // order number.
                  iData.addCropSet( iData.createDefaultCropSet( iProject.getCurrentOrderNumber() ) );
                  
                  ImageMain.mainImageMain.getLightTablePanel().repaint();
                  
                  toReturn = IMPORT_SUCCESS;
                  
                  // Only the first successful import since construction, or since
                  // setFirstImageLoaded, is opened in the image editor.
                  if ( first ) {
                     first = false;
                     ImageMain.mainImageMain.getImageEditor().setImageData( iData );
                  }
                  
                  if (ImageMain.IS_STAND_ALONE_CIS)
                    ImageMain.mainImageMain.getFullScreenDesignerTab().getAlbumLightTablePanel().repaint(); 
               }
               catch( IOException e ) {
                  // Only an IOException whose message is exactly "corrupt" is treated as a bad
                  // image; any other IOException counts as interrupted and is retried.
                  if ( "corrupt".equals( e.getMessage() ) ) {
                     try {
                        // The flag tells run to wait on this image's monitor; doneWaiting clears
                        // it after the dialog closes, and the catch clears it if the dialog
                        // throws.
                        pauseForWarning = true;
                        showCorruptImageError( file , iData );
                     }
                     catch( Exception ex ) {
                       pauseForWarning = false;
                       System.err.println(" COULD NOT WAIT ");
                     }
                     e.printStackTrace();
                     // Corrupt images are moved into the project's trash so they don't stay
                     // half-imported in the project.
                     toReturn = IMPORT_FILE_CORRUPT;
                     ImageData[] images = new ImageData[1];
                     images[0] = iData; 
                     ((TrashGroup) iProject.getTrash()).deleteImages( images , false ); 
                  }
                  else
                     toReturn = IMPORT_INTERRUPTED;
                  }
               catch( ParserConfigurationException e ) {
                  // XML configuration or parse errors while reading the data file count as
                  // interrupted, so run puts the image on the retry list.
                  toReturn = IMPORT_INTERRUPTED;
               }
               catch( SAXException e ) {
                  toReturn = IMPORT_INTERRUPTED;
               }
               catch( OutOfMemoryError ome ) {
                  // Running out of memory is reported with its own dialog, then handled like a
                  // corrupt image: the image goes to the trash.
                  try {
                     pauseForWarning = true;
                     showOutOfMemoryError( file, iData );
                  }
                  catch( Exception e ) {
                    pauseForWarning = false;
                    System.err.println(" COULD NOT WAIT ");
                  }
                  ome.printStackTrace();
                  toReturn = IMPORT_MEMORY_ERROR;
                  ImageData[] images = new ImageData[1]; 
                  images[0] = iData; 
                  ((TrashGroup) iProject.getTrash()).deleteImages( images , false );
               }
               catch( RuntimeException re ) {
                  // Any runtime failure while decoding is treated as a corrupt image.
                  try {
                     pauseForWarning = true;
                     showCorruptImageError( file , iData );
                  }
                  catch( Exception ex ) {
                    pauseForWarning = false;
                    System.err.println(" COULD NOT WAIT ");
                  }
                  re.printStackTrace();
                  toReturn = IMPORT_FILE_CORRUPT;
                  ImageData[] images = new ImageData[1];
                  images[0] = iData; 
                  ((TrashGroup) iProject.getTrash()).deleteImages( images , false ); 
               }
            }
            else 
               toReturn = IMPORT_FILE_NOT_FOUND;
         }
         else if ( iData == null )
            toReturn = IMPORT_ABORTED;
         else //this means that file was loaded manually past this
            toReturn = IMPORT_SUCCESS;
         // Reached on every path that doesn't throw out of the method, so loading doesn't stay
         // set.
         loading = false;
      }
      return toReturn;
   }

   /**
    * Runs the same decode, sizing and crop-set steps as load for a caller-given file, but neither
    * requires the image to be queued nor touches the queue or file map. Unlike load, images are
    * updated before the original size is recorded, and the album panel is not repainted.
    */
   public int byPassImporterload( ImageData iData , File file ) throws IOException {
      int toReturn = -1;
      synchronized( iData ) {
          loading = true;
          if ( iData != null ) {
             if ( file != null && file.exists()  ) {
                try {
                   // Ok this is "intentionally" set Twice.
                   iData.setOriginalImage( file );
                   iData.updateImages();
                   iData.setHighResOriginalSize( iData.getHighResSize() );
                   if( iProject.getProjectFileVersion() >= 1.3 ) {
                      Node docRoot = XmlUtils.getDocument( iData.getDataFile() ).getDocumentElement();
                      // note that after this operation, the HighResOriginalSize is the image's size in the file.
                      iData.loadHighResSize( docRoot );
                   }
                   else {
                      // note that after this operation, the HighResOriginalSize is the image's size in the file.
                      iData.loadHighResSize();
                   }
                   iData.addCropSet( iData.createDefaultCropSet( iProject.getCurrentOrderNumber() ) );

                   ImageMain.mainImageMain.getLightTablePanel().repaint(); 
                   toReturn = IMPORT_SUCCESS;
                   if ( first ) {
                      first = false;
                      ImageMain.mainImageMain.getImageEditor().setImageData( iData ); 
                   }
                }
                catch( IOException e ) {
                   // Same error handling as load: only an exact "corrupt" message trashes the
                   // image, other I/O failures report IMPORT_INTERRUPTED.
                   if ( "corrupt".equals( e.getMessage() ) ) {
                      try {
                         pauseForWarning = true;
                         showCorruptImageError( file , iData );
                      }
                      catch( Exception ex ) {
                        pauseForWarning = false;
                        System.err.println(" COULD NOT WAIT ");
                      }
                      e.printStackTrace();
                      toReturn = IMPORT_FILE_CORRUPT;
                      ImageData[] images = new ImageData[1];
                      images[0] = iData; 
                      ((TrashGroup) iProject.getTrash()).deleteImages( images , false ); 
                   }
                   else
                      toReturn = IMPORT_INTERRUPTED;
                   }
                catch( ParserConfigurationException e ) {
                   toReturn = IMPORT_INTERRUPTED;
                }
                catch( SAXException e ) {
                   toReturn = IMPORT_INTERRUPTED;
                }
                catch( OutOfMemoryError ome ) {
                   try {
                      pauseForWarning = true;
                      showOutOfMemoryError( file, iData );
                   }
                   catch( Exception e ) {
                     pauseForWarning = false;
                     System.err.println(" COULD NOT WAIT ");
                   }
                   ome.printStackTrace();
                   toReturn = IMPORT_MEMORY_ERROR;
                   ImageData[] images = new ImageData[1]; 
                   images[0] = iData; 
                   ((TrashGroup) iProject.getTrash()).deleteImages( images , false );
                }
                catch( RuntimeException re ) {
                   // Any runtime failure while decoding is treated as a corrupt image.
                   try {
                      pauseForWarning = true;
                      showCorruptImageError( file , iData );
                   }
                   catch( Exception ex ) {
                     pauseForWarning = false;
                     System.err.println(" COULD NOT WAIT ");
                   }
                   re.printStackTrace();
                   toReturn = IMPORT_FILE_CORRUPT;
                   ImageData[] images = new ImageData[1];
                   images[0] = iData; 
                   ((TrashGroup) iProject.getTrash()).deleteImages( images , false ); 
                }
             }
             else 
                toReturn = IMPORT_FILE_NOT_FOUND;
          }
          else if ( iData == null )
             toReturn = IMPORT_ABORTED;
          else //this means that file was loaded manually past this
             toReturn = IMPORT_SUCCESS;
          loading = false;
      }
      return toReturn;
   }

   /**
    * True until the first successful import or a call to setFirstImageLoaded.
    */
   private boolean first = true;

   /**
    * Stops the next successful import from replacing the image shown in the editor.
    */
   public void setFirstImageLoaded() {
      first = false;
   }

   /**
    * Modal warning shown from the loading thread. While the import is active it offers Continue
    * and Stop Adding Images; when already suspended only OK is offered, so the index 1 check below
    * can't match.
    */
   private void showOutOfMemoryError( File imageFile , Object notifyObj ) throws Exception {
      String strTmpMessage = new StringBuffer( "<html>The image:<p><p>" )
         .append( imageFile.getAbsolutePath() )
         .append( "<p><p>" )
	     .append( "is too big for the amount of memory allocated to <p>" )
	     .append( ImageMain.PROGRAM_NAME )
	     .append( " (this program). This image will not <p>" )
	     .append( "be added to your project.<p>" )
           .append("To better understand how to avoid this issue, go to our <p>")
           .append("knowledgebase website at http://www.photolab.example/website/support/esupport/index.php<p>")
           .append("look for Outof Memory error<p>").toString();
      String[] strOptions;
      if ( isSuspended() ) {
         strOptions  = new String[ 1 ];
         strOptions[0] = "OK";
      }
      else {
         strOptions  = new String[ 2 ];
         strOptions[0] = "Continue";
         strOptions[1] = "Stop Adding Images";
      }
      int n = JOptionPane.showOptionDialog( ImageMain.mainImageMain , strTmpMessage ,
          "Image Too Big!", JOptionPane.OK_CANCEL_OPTION , 
          JOptionPane.WARNING_MESSAGE , null , strOptions , strOptions[ 0 ] );
      // Only the second button suspends; closing the dialog returns -1 and is handled like
      // Continue.
      if ( n == 1 )
         suspendImport();
      // Wakes the run loop that may be waiting on the image's monitor for this warning.
      doneWaiting( notifyObj );
   }

   /**
    * Same flow as the out-of-memory warning, with corrupt-file text: Stop Adding Images suspends,
    * then the waiting loop is notified.
    */
   private void showCorruptImageError( File imageFile , Object notifyObj ) throws Exception {
      String msg = new StringBuffer( "<html>There was an error adding the image:<p><p>" )
                       .append( imageFile.getAbsolutePath() )
                       .append( "<p><p>" )
                       .append( "Either the image data is corrupt or the file is not actually <p>" )
                       .append( "a valid image file. Please use JPEG, JPG, TIF, TIFF, image <p>" )
                       .append( "files only. If you would like to continue adding images press <p>" )
                       .append( "the OK button, else press Stop Adding Images to stop." ).toString();
      String[] strOptions;
      if ( isSuspended() ) {
         strOptions  = new String[ 1 ];
         strOptions[0] = "OK";
      }
      else {
         strOptions  = new String[ 2 ];
         strOptions[0] = "Continue";
         strOptions[1] = "Stop Adding Images";
      }
      int n = JOptionPane.showOptionDialog( ImageMain.mainImageMain , msg ,
          "Image Is Corrupted!", JOptionPane.OK_CANCEL_OPTION , 
          JOptionPane.WARNING_MESSAGE , null , strOptions , strOptions[ 0 ] );
      if ( n == 1 )
         suspendImport();
      doneWaiting( notifyObj );
   }

   /**
    * Set while a warning dialog is up during a load; run checks it after load to decide whether to
    * wait on the image's monitor.
    */
   private boolean pauseForWarning = false;

   /**
    * Does nothing unless a warning pause was requested; otherwise clears the flag and wakes every
    * thread waiting on notifyObj.
    */
   protected void doneWaiting( Object notifyObj ) {
      if ( pauseForWarning ) {
         synchronized( notifyObj ) {
            pauseForWarning = false;
            notifyObj.notifyAll();
         }
      }
   }

   public boolean contains( ImageData iData ) {
      // Reads the queue without taking its lock.
      return iDataList.contains( iData );
   }

   public int indexOf( ImageData iData ) {
      return iDataList.indexOf( iData );
   }

   public int size() {
      return iDataList.size();
   }

   /**
   * This returns whether or not the passive importer 
   * currently has images waiting to be imported. A false
   * value indicates that some are still waiting, and true
   * indicates that all images that were going to be imported
   * are already. 
   *
   */
   public boolean isEmpty() {
      // An image being decoded has already left the queue, so true here doesn't mean that load has
      // finished; loading covers that.
      if ( size() == 0 )
         return true;
      else 
         return false;
   }

   /**
    * True while the run loop executes; terminate polls it to know when the thread has stopped.
    */
   private boolean isRunning = false;

   public void run() {
      // Each pass either loads the head of the queue or parks on this object's monitor. The choice
      // is made under this lock: an empty queue without a pending suspension ends the batch; a
      // pending suspension with an empty queue is cancelled; one with work left becomes a full
      // suspension.
      while ( !isTerminating() ) {
         isRunning = true;
         boolean doAdd = true;
         boolean doWait = false;
         synchronized( this ) {
            if( isEmpty() && !isSuspending() ) {
               originalToImport = 0;
               // hideProgressBar returns false when it handed failed images to the lost-image
               // search instead; the loop then doesn't park and checks the queue again on the next
               // pass.
               doWait = hideProgressBar();
               doAdd = false;
            }
            else if ( isSuspending() ) {
               // A pending suspension with nothing left means the batch already finished, so the
               // suspension is cancelled instead of entered.
               if ( isEmpty() ) { //this is in case of a very fast add
                                  //in which the last image was added before
                                  //this was called
                  abortSuspension();
                  originalToImport = 0;
                  doWait = hideProgressBar();
                  doAdd = false;
               }
               else {
                  enterSuspendedMode();
                  doWait = true;
                  doAdd = false;
               }
            }
         }
         if ( doAdd ){
            // The head is kept in a local so it can be put on the retry list after load has
            // dequeued it.
            ImageData iData = (ImageData) iDataList.getFirst();
            int imp = load( (ImageData) iDataList.getFirst() );
            // Corrupt and out-of-memory images were already trashed by load; only these two
            // results are retried.
            if ( imp == IMPORT_INTERRUPTED || imp == IMPORT_FILE_NOT_FOUND )
               tryAgain.add( iData );
            if( iData != null ) { 
               synchronized( iData ) {
                  // When a warning dialog requested a pause, the thread waits on the image's
                  // monitor until doneWaiting notifies it.
                  if ( pauseForWarning ) {
                     try {
                        iData.wait();
                     }
                     catch( InterruptedException e ) {
                        e.printStackTrace();
                     }
                  }
               }
            }
         }
         if( doWait ) {
            synchronized( this ) {
               try {
                  // Woken by add, resumeImport or terminate.
                  wait();
               }
               catch( InterruptedException e ) {
                  e.printStackTrace();
               }
            }
            // After waking for new work, the batch is recounted from the queue and a fresh bar is
            // built.
            if ( !isTerminating() && !isSuspending() ) {
               originalToImport = size();
               setUpProgressBar();
            }
         }
         // Refreshes the dialog each pass; e.g. 8 in the batch with 3 queued shows 5 of 8.
         if ( !isTerminating() && main != null ) {
            bar.setMaximum( originalToImport ); 
            main.setTitle( new StringBuffer( "Importing " )
               .append( originalToImport )
               .append( " images" ).toString() );        
            bar.setValue( originalToImport - size() );
            main.getContentPane().repaint();
         }
      }
      isRunning = false;
   }

   /**
   * This terminates the passive importer, warning if images are
   * still waiting, and waits up to twenty seconds for the thread
   * to finish.
   */
   public void terminate() {
      synchronized( this ) {
         // Set before the notify below so that the woken loop sees it and exits.
         terminate = true;
      }
      // The warning is only shown for projects older than file version 1.3 that still have queued
      // images.
      if ( iProject.getProjectFileVersion() < 1.3 && !isEmpty() ) {
         String msg = "Please note that you still have images waiting\n" +
                      "to be completely imported into the program. If \n" +
                      "you try to open this project in an older--pre \n" +
                      "v4.0--version, abnormalities regarding those \n" + 
                      "incomplete pictures will occur. To avoid this\n" +
                      "complication, either reopen this project and \n" +
                      "allow the import to complete, or avoid opening\n" +
                      "this project in any version prior to v4.0.";
         JOptionPane.showMessageDialog( ImageMain.mainImageMain , 
               msg , "Import Not Complete" , JOptionPane.WARNING_MESSAGE );
      }
      synchronized( this ) {
         // Wakes the run loop if it is parked, so it can notice the terminate flag.
         notifyAll();
      }
      if ( isRunning ) {
         int ct = 0;
         // Polls once a second, at most 20 times, then disposes the dialog whether or not the
         // thread has stopped.
         while( isRunning && ct < 20 ) {
            try {
               Thread.sleep( 1000 );  //Give it one second to wrap up
               ++ct;
            }
            catch( Exception e ) {
               e.printStackTrace();
            }
         }
      }
      if ( main != null ) {
         main.dispose();
         main = null;
      }
   }

   public boolean isTerminating() {
      return terminate;
   }

   /**
   * Suspends the import. If images are still waiting, a please-wait
   * dialog is shown until the importer thread enters suspended mode;
   * otherwise the import is suspended at once.
   */
   public void suspendImport() {
      // Only acts from the active state; calls while suspending or suspended do nothing.
      if ( isActive() ) {
         if ( !isEmpty() ) {
            synchronized( this ) {
               // With work queued, the state becomes SUSPENDING; run finishes its current image,
               // then enterSuspendedMode closes the please-wait dialog.
               suspended = SUSPENDING;
            }
            if( wait != null ){
               wait.dispose();
               wait = null;
            }
            // Any earlier please-wait dialog was disposed above. This one is modal, so it is shown
            // from WaitDialogThread rather than here, so this call returns before it closes.
            wait = SwingUtils.buildPleaseWaitDialog( main );
            wait.setModal( true );
            wait.setCursor( new Cursor( Cursor.WAIT_CURSOR ) );
            if ( main != null ) {
              wait.setLocation( SwingUtils.getLocationRelativeTo( wait , main ) );
            }
            wait.setDefaultCloseOperation( JDialog.DO_NOTHING_ON_CLOSE );
            new WaitDialogThread( this ).start();
         }
         else {
            synchronized( this ) {
               // Nothing is queued, so the import is suspended at once and the progress dialog
               // hidden.
               suspended = SUSPENDED;
            }
            hideProgressBar();
         }
      }
   }

   public void resumeImport() {
      synchronized( this ) {
         // State is cleared before the dialog is rebuilt, since showProgressBar does nothing while
         // suspended.
         suspended = NOT_SUSPENDED;
      }
      showProgressBar();
      synchronized( this ) {
         notifyAll();
      }
      try {
         // A timed wait on the calling thread's own monitor just pauses it for up to 250 ms unless
         // something notifies that thread.
         synchronized( Thread.currentThread() ) {
           Thread.currentThread().wait( 250 );
         }
      }catch( InterruptedException e ) {}
   }

   public boolean isSuspended() {
      if ( suspended == SUSPENDED )
         return true;
      else
         return false;
   }

   public boolean isSuspending() {
      if ( suspended == SUSPENDING )
         return true;
      else
         return false;
   }
   
   public boolean isActive() {
      if ( suspended == NOT_SUSPENDED )
         return true;
      else
         return false;
   }
   
   /**
    * Called by run while it holds this lock; disposing the please-wait dialog unblocks the thread
    * that showed it.
    */
   private synchronized void enterSuspendedMode() {
      suspended = SUSPENDED;
         if( wait != null ){
            wait.setCursor( new Cursor( Cursor.DEFAULT_CURSOR ) );
            wait.dispose();
           wait = null;
         }
         hideProgressBar();
   }
   
   /**
    * Called when a suspension request finds the queue already empty; returns to active and closes
    * the please-wait dialog that suspendImport created.
    */
   private synchronized void abortSuspension() {
      suspended = NOT_SUSPENDED;
      wait.setCursor( new Cursor( Cursor.DEFAULT_CURSOR ) );
      wait.dispose();
      wait = null;
   }

   /**
    * Steps priority MIN to NORM to MAX and stays at MAX; any other value is left as is.
    * setSpeedStr then updates the label and saves the value.
    */
   private void increasePriority() {
      switch( getPriority() ) {
         case Thread.MIN_PRIORITY:
            setPriority( Thread.NORM_PRIORITY );
            break;
         case Thread.NORM_PRIORITY:
            setPriority( Thread.MAX_PRIORITY );
            break;
         default: break;
      }
      setSpeedStr();
   }

   /**
    * Mirror of increasePriority: MAX to NORM to MIN, staying at MIN.
    */
   private void decreasePriority() {
      switch( getPriority() ) {
         case Thread.NORM_PRIORITY:
            setPriority( Thread.MIN_PRIORITY );
            break;
         case Thread.MAX_PRIORITY:
            setPriority( Thread.NORM_PRIORITY );
            break;
         default: break;
      }
      setSpeedStr();
   }

   /**
    * Non-modal progress dialog; null after hideProgressBar or terminate until rebuilt.
    */
   private JDialog main = null;
   private JProgressBar bar = null;
   private JPanel botPane = null;
   /**
    * Package-visible so WaitDialogThread can show it.
    */
   JDialog wait = null;
   private JLabel speed = null;

   /**
    * Replaces any existing dialog with a new one placed 320 px left of the main window's right
    * edge and 70 px below its top (25 px in stand-alone mode). Its close button is routed to
    * closeMain instead of closing directly.
    */
   private synchronized void buildProgressBar() {
      if ( main != null ) {
         main.dispose();
         main = null; 
      }
      main = new JDialog( ImageMain.mainImageMain );
      main.setResizable( false );
      main.setModal( false );
      Rectangle rBounds = ImageMain.mainImageMain.getBounds();
      if (!ImageMain.IS_STAND_ALONE_CIS)
         main.setLocation( (int) ( rBounds.getWidth() - 320.0 + rBounds.getX() ) , (int) ( rBounds.getY() + 70.0 ) );
      else
         main.setLocation( (int) ( rBounds.getWidth() - 320.0 + rBounds.getX() ) , (int) ( rBounds.getY() + 25.0 ) );

      main.setTitle( new StringBuffer( "Importing " )
         .append( originalToImport )
         .append( " images" ).toString() );

      main.setDefaultCloseOperation( JDialog.DO_NOTHING_ON_CLOSE );
      setUpProgressBar();
      main.addWindowListener( new WindowListener() {
             public void windowClosing( WindowEvent e ) {
                closeMain();
             }
             public void windowClosed( WindowEvent e ) {}
             public void windowActivated( WindowEvent e ) {}
             public void windowDeactivated( WindowEvent e ) {}
             public void windowDeiconified( WindowEvent e ) {}
             public void windowIconified( WindowEvent e ) {}
             public void windowOpened( WindowEvent e ) {}
      } );
   }

   private synchronized void setUpProgressBar() {
      // With no dialog, buildProgressBar creates one and calls back here, where main is then set,
      // so this builds once and stops.
      if ( main == null ) {
         buildProgressBar();
         return;
      }
      // One 312 px column, and rows of 2 px, preferred height and 2 px. The
      // bar sits in cell "0,1" with a small margin above and below.
      double[][] size =
      { {312.0},

        {2.0,TableLayout.PREFERRED,2.0}

      };
      Container c = main.getContentPane();
      c.setLayout( new TableLayout(size) );
      c.removeAll();
      // A new bar each time, with the batch count as its maximum.
      bar = new JProgressBar( 0 , originalToImport );
      bar.setStringPainted( true );
      bar.setPreferredSize( new Dimension( 315,20 ) );
      c.add( bar , "0,1" );
      main.invalidate();
      main.validate();
      main.repaint();
      main.pack();
   }

   private boolean setUpCompleteMessage() {
      return hideProgressBar();
   }

   /**
    * Does nothing while suspended; otherwise the dialog is rebuilt, filled with the current counts
    * and brought to the front.
    */
   public void showProgressBar() {
      if ( !isSuspended() ) {
         buildProgressBar();
         bar.setMaximum( originalToImport );
         main.setTitle( new StringBuffer( "Importing " )
            .append( originalToImport )
            .append( " images" ).toString() );        
         bar.setValue( originalToImport - size() );
         main.getContentPane().repaint();
         main.setVisible( true );
         
         main.toFront();
      }
   }

   public boolean hideProgressBar() {
      // Pending retries come first: the lost-image search runs with the dialog as parent, its
      // returned list replaces tryAgain, and the dialog stays up, which the false result tells
      // run.
      if( tryAgain != null && tryAgain.size() > 0 ) {
         tryAgain = iProject.attemptFindLostImages( main , true , tryAgain );
         return false;
      }
      // If the main window is iconified the dialog is handed to waitToHide rather than disposed,
      // and main keeps its reference.
      if ( ImageMain.mainImageMain.getState() == JFrame.ICONIFIED )
         ImageMain.mainImageMain.waitToHide = main;
      else if ( main != null ) {
         // Disposed later on the event thread: run() calls this holding this importer's lock,
         // which the event thread may be waiting for (suspendImport), and dispose waits for it.
         final JDialog done = main;
         SwingUtilities.invokeLater( new Runnable() {
            public void run() {
               done.dispose();
            }
         } );
         // Cleared at once so later calls build a new dialog even before the queued dispose runs.
         main = null;
      }
      return true;
   }

  private void closeMain() { 
     // Closes straight away when nothing is queued or loading; otherwise the user may suspend,
     // with Continue Import as the default.
     if( isEmpty() && !loading ) 
        hideProgressBar(); 
     else { 
        String msg = "Closing this window will suspend the\n" + 
                   "image imports that you have started.\n" + 
                   "Any images that haven't been imported\n" + 
                   "yet will slow the program if you try\n" + 
                   "to use them."; 
        String[] options = { "Suspend Import" , "Continue Import" }; 
        if ( JOptionPane.showOptionDialog( main , msg , "Suspend import?" , 
             JOptionPane.DEFAULT_OPTION , JOptionPane.WARNING_MESSAGE , 
             null , options , options[ 1 ] ) == 0 ) { 
           msg = "If you wish to resume this import,\n" + 
                 "you may do so at any time through the \n" +  
                 "     Project->Add Images \nmenu option."; 
           JOptionPane.showMessageDialog( main , msg ); 
           // Suspending here may show the please-wait dialog until run finishes its current image.
           suspendImport(); 
        } 
     } 
  } 

  public void attemptResumeImport( ImageProjectImport pi ) { 
    // Acts only when suspended. With nothing left, the state returns to active without asking;
    // otherwise Yes resumes, and declining to add more images closes the import dialog held by pi.
    JDialog jd = pi.jDialog; 
    if ( isSuspended() ) { 
      if ( isEmpty() && !loading )  
         suspended = NOT_SUSPENDED; 
      else { 
        String msg =  new StringBuffer( "You currently have " )
                          .append( size() ).append( " image" )
                          .append(  size() == 1 ? "" : "s" )
                          .append( "\n" )
                          .append( "waiting to be imported. Would you\n" )
                          .append( "like to continue importing these \n" )
                          .append( "images?" ).toString();
              
                          
        String[] options = { "Yes" , "No" };  
        if ( JOptionPane.showOptionDialog( jd , msg , "Resume import?" ,
             JOptionPane.DEFAULT_OPTION , JOptionPane.QUESTION_MESSAGE ,
             null , options , options[ 0 ] ) == 0 ) { 
          resumeImport(); 
          msg = "The import has been resumed. Would you\n" + 
                "now like to continue on and add more \n" + 
                "images to the project?"; 

          if ( JOptionPane.showOptionDialog( jd , msg , "Add more images?" , 
               JOptionPane.DEFAULT_OPTION , JOptionPane.QUESTION_MESSAGE , 
               null , options , options[ 0 ] ) == 1 ) { 
               jd.dispose();
               jd = null;
          }
        } 
      } 
    } 
  } 
   
  /**
   * Maps the thread priority to a coloured label; any priority other than MIN, NORM or MAX is
   * forced to MIN and shown as Slow. The resulting priority is then stored in and saved to the
   * system preferences.
   */
  private void setSpeedStr() {
     String speedStr = "";
     if ( getPriority() == Thread.MAX_PRIORITY ) {
        speedStr = "<html><font color=green><b>Fast</b></font>";
     }
     else if ( getPriority() == Thread.NORM_PRIORITY ) {
        speedStr = "<html><font color=#888800><b>Normal</b></font>";
     }
     else if ( getPriority() == Thread.MIN_PRIORITY ) {
        speedStr = "<html><font color=red><b>Slow</b></font>";
     }
     else {
         speedStr = "<html><font color=red><b>Slow</b></font>";
         this.setPriority( Thread.MIN_PRIORITY );
     }
     speed.setText( speedStr );
     SystemPreferences.setImportSpeed( getPriority() );
     SystemPreferences.saveSystemPreferences();
  }   


  /**
   * For a still-queued image whose original file changed, the mapping is replaced so load reads
   * the new path; images not queued are left alone.
   */
  public void renameImageData( ImageData iData ) {

      synchronized( iData ) {

          if ( iDataList.contains( iData ) ) {

             File f = (File) iDataToFile.get( iData );
             // Absolute paths are compared, so the same file reached by different relative paths
             // isn't replaced.
             if ( !iData.getOriginalFile().getAbsolutePath().equals( f.getAbsolutePath() ) ) {
                 iDataToFile.remove( iData );
                 iDataToFile.put( iData , iData.getOriginalFile() );
             }

          }
      }

  }
}
