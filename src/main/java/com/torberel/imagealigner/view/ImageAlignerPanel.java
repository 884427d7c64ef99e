/*
 * Runs the image-alignment tool's panel, which stacks a title bar, an image light table, an
 * options panel, a progress row and a footer label in one TableLayout column. Listener
 * registration is forwarded to the proxy from ExecutableProxy.getInstance(). The panel also
 * listens to that proxy, so its events (started, progress, waiting, resumed, file generated or
 * included, canceled, finished) drive the progress bar text, the start/cancel button and the
 * result dialogs. During a run, preview paths and the final image path are collected under
 * TEMP_DIR and reset when the next run starts. Closing clears the table and deletes TEMP_DIR,
 * after a confirmation and a proxy stop when a run is busy.
 */
package com.torberel.imagealigner.view;

import com.torberel.client.ImageProject;
import com.torberel.client.LightTableDisplay;
import com.torberel.client.album.flush.prefs.PreferenceManager;
import com.torberel.client.group.ImageGroup;
import com.torberel.client.group.LPGroup;
import com.torberel.imagealigner.ActivationListener;
import com.torberel.imagealigner.ObservableNativeProxy;
import com.torberel.imagealigner.ObservableProxy;
import com.torberel.imagealigner.Options;
import com.torberel.imagealigner.ProxyEvent;
import com.torberel.imagealigner.ProxyEventListener;
import com.torberel.imagealigner.ProxyEventType;
import com.torberel.imagealigner.ReturnCode;
import com.torberel.imagealigner.Util;
import com.torberel.imagealigner.exec.ExecutableProxy;
import com.torberel.utils.FileUtils;
import com.torberel.utils.ImageData;
import com.torberel.utils.SwingUtils;
import com.torberel.utils.SystemPreferences;
import com.torberel.utils.SystemResources;

import info.clearthought.layout.TableLayout;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.LineBorder;

public class ImageAlignerPanel
   extends JPanel
   implements ObservableProxy, ProxyEventListener, FileChangeListener, ActivationListener {

   /**
    * Cell constraints in "column,row" form for tableLayoutSpecs: column 1 is the filling column
    * between 2-pixel margins, and the odd rows hold content while the even rows are thin gaps.
    */
   public static final String TITLE_LOCATION = "1,1";
   public static final String IMAGES_LOCATION = "1,3";
   public static final String OPTIONS_LOCATION = "1,5";
   public static final String STATUS_LOCATION = "1,7";
   public static final String PROGRESS_LOCATION = "1,7"; // Same cell as STATUS_LOCATION; the status text is shown in the progress bar
   public static final String I2ALIGN_LOCATION = "1,9";

   /**
    * @return the lightTable
    */
   public ImageAlignerLightTable getLightTable() {
      return lightTable;
   }

   /**
    * Rows: title at preferred height, images filling the remaining space, options at 0.3 (a
    * fraction in TableLayout, so 30% of the space), then the progress row and footer at preferred
    * height.
    */
   private double[][] tableLayoutSpecs = {
      {2, TableLayout.FILL, 2},
      {2, TableLayout.PREFERRED, 2, TableLayout.FILL, 2, 0.3, 1, TableLayout.PREFERRED, 1, TableLayout.PREFERRED, 2}};

   /**
    * Created once at class load and used by every panel; the constructor and open() recreate it
    * when missing because close() deletes the whole folder.
    */
   public static final File TEMP_DIR = Util.createTempFolder();

   private OptionsPanel optionsPanel;
   private JPanel progressPanel;
   private JProgressBar progressBar;
   /**
    * Set by open() so images passed to it are added only on the first open after a close; close()
    * clears it again.
    */
   boolean loaded = false;
   private boolean canceling = false;

   /**
    * Text shown by the no-argument setStatusText(), for example when setNonBusy(true, ...) runs.
    */
   private String statusTextToShow = "";

   private JLabel statusLabel = new JLabel();

   private ImagesPanel imagesPanel;

   private JLabel titleText;
   StartButton actionButton = null;

   private JButton hideButton = new JButton(SystemResources.getImageIcon("image-aligner-minimize.png"));
   private JButton closeButton = new JButton(SystemResources.getImageIcon("image-aligner-close.png"));

   /**
    * True from processStarted until setNonBusy; while set, setImages and addImages throw and
    * close() asks before stopping the run.
    */
   private boolean busy;
   private ImageAlignerLightTable lightTable;
   private ImageGroup group;
   private List images;
   /**
    * Absolute paths under TEMP_DIR reported by fileIncluded events for the current run; cleared in
    * processStarted.
    */
   private List filesIncluded = new ArrayList();
   /**
    * Generated paths whose name contains "preview"; deletePreviews removes these files but not the
    * entries.
    */
   private List filesGenerated = new ArrayList();
   /**
    * Last generated path without "preview" in it, used as the result to show, save or delete.
    */
   private String finalImage;
   ObservableNativeProxy proxy = ExecutableProxy.getInstance();
   private List fileSaveListeners = new ArrayList();
   private List panelListeners = new ArrayList();

   /**
    * Registration is stored on the proxy, not on this panel, so the listener receives every event
    * the proxy fires.
    */
   public void addProxyListener(ProxyEventListener listener) {
      proxy.addProxyListener(listener);
   }

   public void notifyListeners(ProxyEvent evt) {
      proxy.notifyListeners(evt);
   }

   public void removeProxyListener(ProxyEventListener listener) {
      proxy.removeProxyListener(listener);
   }

   /**
    * Duplicates are ignored so a listener hears each save once.
    */
   public void addFileSaveListener(FileSaveListener listener) {
      if (!fileSaveListeners.contains(listener))
         fileSaveListeners.add(listener);
   }

   /**
    * Calls listeners in registration order, skipping null entries.
    */
   public void fireFileSaveEvent(File file) {
      Iterator it = fileSaveListeners.iterator();
      while (it.hasNext()) {
         FileSaveListener listener = (FileSaveListener) it.next();
         if (listener != null)
            listener.fileSaved(file);
      }
   }

   public void removeFileSaveListener(FileSaveListener listener) {
      fileSaveListeners.remove(listener);
   }

   public void addPanelListener(IAPanelListener listener) {
      if (!panelListeners.contains(listener))
         panelListeners.add(listener);
   }

   public void removePanelListener(IAPanelListener listener) {
      panelListeners.remove(listener);
   }

   /**
    * Runs from the title bar's hide button.
    */
   public void firePanelHidden() {
      Iterator it = panelListeners.iterator();
      while (it.hasNext()) {
         IAPanelListener listener = (IAPanelListener) it.next();
         listener.panelHidden();
      }
   }

   /**
    * Runs from both close paths, before the table is cleared.
    */
   public void firePanelClosed() {
      Iterator it = panelListeners.iterator();
      while (it.hasNext()) {
         IAPanelListener listener = (IAPanelListener) it.next();
         listener.panelClosed();
      }
   }

   /**
    * Order matters: buildLightTable creates imagesPanel before it is configured here, and
    * buildProgressPanel creates progressBar and actionButton, which the event handlers and
    * setStatusText use. The proxy listener is added last, once all of those exist.
    */
   public ImageAlignerPanel() {
      if (!TEMP_DIR.exists())
         TEMP_DIR.mkdirs();
      Util.addActivationListener(this);
      TableLayout tl = new TableLayout(tableLayoutSpecs);
      tl.setHGap(5);
      setLayout(tl);
      lightTable = buildLightTable();
      lightTable.addFileChangeListener(this);
      new LineBorder(Color.black, 2);
      imagesPanel.setLayout(new TableLayout(new double[][] {{TableLayout.FILL}, {TableLayout.PREFERRED}}));
      imagesPanel.add(lightTable, "0,0,");

      progressPanel = buildProgressPanel();
      JPanel titlePanel = buildTitlePanel();

      JPanel options = buildOptionsPanel();
      add(titlePanel, TITLE_LOCATION);
      add(new JScrollPane(imagesPanel), IMAGES_LOCATION);
      add(options,  OPTIONS_LOCATION);
      add(progressPanel, PROGRESS_LOCATION);
      add(buildI2APanel(), I2ALIGN_LOCATION);
      proxy.addProxyListener(this);
   }

   /**
    * The options panel also listens to the light table for file changes.
    */
   private JPanel buildOptionsPanel() {
      optionsPanel = new OptionsPanel(proxy);
      lightTable.addFileChangeListener(optionsPanel);
      BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder("Options"), BorderFactory.createEtchedBorder());
      return optionsPanel;
   }

   /**
    * Puts the registration panel, the progress bar and the start/cancel button side by side; the
    * bar paints its string, and that string is the status line set by setStatusText.
    */
   private JPanel buildProgressPanel() {
      JPanel panel = new JPanel();
      if (progressBar == null)
         progressBar = new JProgressBar(0, 100);
      if (actionButton == null)
         actionButton = new StartButton(this);
      progressBar.setStringPainted(true);
      panel.add(RegistrationPanelManager.getPanel(proxy));
      panel.add(progressBar);
      panel.add(actionButton, "3,0,c,c");
      panel.setBorder(BorderFactory.createTitledBorder(""));
      return panel;
   }

   private JPanel buildStatusPanel() {
      statusLabel.setHorizontalAlignment(SwingConstants.CENTER);
      statusLabel.setVerticalAlignment(SwingConstants.CENTER);
      JPanel panel = new JPanel();
      double[][] size = {{TableLayout.FILL}, {TableLayout.FILL}};
      panel.setLayout(new TableLayout(size));
      panel.add(statusLabel, "0,0");
      panel.setBorder(BorderFactory.createLoweredBevelBorder());
      return panel;
   }

   private JPanel buildI2APanel() {
      JPanel panel = new JPanel();
      Font f = new Font("Arial", Font.BOLD, 14);
      JLabel lb = new JLabel("<html>Powered by: i2Align</html>");
      lb.setFont(f);
      panel.add(lb);
      return panel;
   }

   /**
    * The anonymous display reads the group field at call time, so the group later created in
    * setProject is what it returns. The images panel and the light table keep references to each
    * other.
    */
   private ImageAlignerLightTable buildLightTable() {

      LightTableDisplay ltDisplay = new LightTableDisplay() {
         public LPGroup getCurrentGroup() {
            return group;
         }
      };
      imagesPanel = new ImagesPanel();
      ImageAlignerLightTable result = new ImageAlignerLightTable(ltDisplay, imagesPanel, this);
      imagesPanel.setLightTable(result);
      return result;
   }

   /**
    * Grid columns are 1, 60 (3 × 20), fill, 20, 20, 20, 1 and rows are 1, 20, fill, 1. The title
    * spans column 2 over rows 1 to 2, the hide button sits in column 4 and the close button in
    * column 5.
    */
   private JPanel buildTitlePanel() {
      JPanel panel = new JPanel();
      double fill = TableLayout.FILL;
      double pref = TableLayout.PREFERRED;
      double iconSide = 20;

      double[][] size = {
         {1, 3 * iconSide, fill, iconSide, iconSide, iconSide, 1},
         {1, iconSide, fill, 1},};

      TableLayout tl = new TableLayout(size);
      panel.setLayout(tl);
      tl.setHGap(1);
      tl.setVGap(1);
      closeButton.setRolloverIcon(SystemResources.getImageIcon("image-aligner-close-hover.png"));
      hideButton.setRolloverIcon(SystemResources.getImageIcon("image-aligner-minimize-hover.png"));

      Font f = new Font("Arial", Font.BOLD, 14);
      titleText = new JLabel(Util.PRODUCT_NAME);
      titleText.setFont(f);
      titleText.setHorizontalAlignment(SwingConstants.CENTER);
      panel.add(titleText, "2,1,2,2");

      hideButton.setToolTipText("Hide");
      // When the button is pressed, the panel will be hidden.
      hideButton.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent e) {
            firePanelHidden();
         }
      });
      panel.add(hideButton, "4,1");
      closeButton.setToolTipText("Cancel & Close");
      closeButton.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent e) {
            close();
         }
      });
      panel.add(closeButton, "5,1");
      return panel;
   }

   /**
    * While busy, the ShowCancelWarning preference decides whether a confirm dialog appears.
    * Without the warning, the run is stopped at once; with it, it is stopped only when the answer
    * equals OK_OPTION. Ticking the checkbox turns the warning off and saves preferences even when
    * the user picks Cancel.
    */
   public void close() {

      if (busy) {

         PreferenceManager pm = SystemPreferences.getAdditionalPrefsManager();
         Boolean warning = (Boolean) pm.getPreference("ImageAlignerPrefs", "ShowCancelWarning");
         // Defaults to cancel so that, with the warning shown, only an explicit OK proceeds.
         int answer = JOptionPane.CANCEL_OPTION;
         if (warning) {
            String msg =
               "<html>Closing LP Image Aligner will cancel the current montage!<br><br>Are you sure you want to close?";
            Object[] ob =
               SwingUtils.showMessageWithCheckBox(
                  null,
                  msg,
                  "Cancel the Current Montage?",
                  JOptionPane.YES_NO_OPTION,
                  JOptionPane.WARNING_MESSAGE,
                  null,
                  new String[] { "OK", "Cancel" },
                  "",
                  "Don't show this again");
            Boolean showAgain = (Boolean) ob[1];
            answer = ((Integer) ob[0]).intValue();
            if (showAgain.booleanValue()) {
               pm.setPreference("ImageAlignerPrefs", "ShowCancelWarning", Boolean.FALSE);
               SystemPreferences.saveSystemPreferences();
            }
         }
         if (!warning || (warning && answer == JOptionPane.OK_OPTION)) {
            // construct() shows a wait cursor, locks the button showing the canceling text and
            // stops the proxy. finished() then restores the cursor, notifies close listeners,
            // clears the table, resets the button to Start and deletes TEMP_DIR.
            SwingUtils.SwingWorker worker = new SwingUtils.SwingWorker() {
               public Object construct() {
                  ImageAlignerPanel.this.setCursor(new Cursor(Cursor.WAIT_CURSOR));
                  actionButton.setEnabled(false);
                  actionButton.setText(StartButton.CANCELING_TEXT);
                  proxy.stopProcessing();
                  return null;
               }

               public void finished() {
                  ImageAlignerPanel.this.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
                  firePanelClosed();
                  loaded = false;
                  clearTable();
                  actionButton.setText(StartButton.START_TEXT);
                  actionButton.setEnabled(true);
                  FileUtils.deleteDir(TEMP_DIR);
               }
            };
            worker.start();

         }

      } else {
         // Not busy: the same cleanup with no dialog and no proxy stop.
         loaded = false;
         firePanelClosed();
         clearTable();
         FileUtils.deleteDir(TEMP_DIR);
      }
   }

   public void close(boolean force) {
      close();
   }

   /**
    * Creates a fresh group for the project and hands it to the light table. When the project's
    * all-images group changes, the light table's image list is trimmed with retainAll to the
    * images still in that group; the listener's parameter shadows the group field.
    */
   public void setProject(ImageProject project) {
      group = new ImageGroup("Image Aligner", project);
      project.getAllGroup().addListener(new ImageGroup.ImageGroupListener() {
         public void groupChanged(ImageGroup group) {
            List images = lightTable.getAllImages();
            if (images != null)
               images.retainAll(group.getImageDataList());
         }
      });

      lightTable.setGroup(group);
      lightTable.setProject(project);

   }

   /**
    * Refused while busy. Original files are passed to the options panel in list order, so three
    * images give files[0..2] matching images 0..2.
    */
   public void setImages(List images) {
      if (busy) {
         throw new RuntimeException("Can't set images while in progress");
      }

      lightTable.setImages(images);
      this.images = images;
      int i = 0;
      File[] files = new File[images.size()];
      for (Iterator it = images.iterator(); it.hasNext();) {
         ImageData iData = (ImageData) it.next();
         files[i++] = iData.getOriginalFile();
      }
      optionsPanel.populateTargetFiles(files);
      setStatusText("Click Start");
   }

   /**
    * Unlike setImages, leaves the options panel's target files and the images field unchanged.
    */
   public void addImages(List images) {

      if (busy) {
         throw new RuntimeException("Can't add images while in progress");
      }

      lightTable.addImages(images);

      setStatusText("Click Start");
   }

   public OptionsPanel getOptionsPanel() {
      return optionsPanel;
   }

   public JPanel getImagesPanel() {
      return imagesPanel;
   }

   public String getTitleText() {
      return titleText.getText();
   }

   public void setTitleText(String titleText) {
      this.titleText.setText(titleText);
   }

   public boolean isBusy() {
      return busy;
   }

   /**
    * The name is resolved under TEMP_DIR; any name containing "preview", such as "preview_1.jpg",
    * joins filesGenerated, and any other replaces finalImage.
    */
   public void fileGenerated(ProxyEvent evt) {
      String name = evt.getOriginalMessageValue();
      name = getAbsoluteFilePath(name);
      if (name.indexOf("preview") > -1) {
         filesGenerated.add(name);
      } else {
         finalImage = name;
      }
   }

   /**
    * Joins TEMP_DIR's absolute path, the platform separator and the reported name; the name is not
    * checked for being absolute already.
    */
   private String getAbsoluteFilePath(String path) {
      return new StringBuffer(
         String.valueOf(TEMP_DIR.getAbsolutePath()))
         .append(File.separator)
         .append(path)
   .toString();
   }

   public void fileIncluded(ProxyEvent evt) {
      String name = evt.getOriginalMessageValue();
      name = getAbsoluteFilePath(name);
      filesIncluded.add(name);
   }

   /**
    * Switches the bar to indeterminate until processFinished resets it.
    */
   public void processCanceled(ProxyEvent evt) {
      setStatusText("Canceling...Please wait...");
      progressBar.setIndeterminate(true);
      canceling = true;
   }

   /**
    * Polls every 50 ms until the proxy reports not busy, blocking the calling thread. Unexpected
    * termination gives "Terminated". Otherwise the message is parsed as an integer return code:
    * SUCCESS or NOT_ALL_IMAGES_ALIGNED opens the result dialog, REQUEST_CANCELED gives "Canceled",
    * and anything else leaves "Failed".
    */
   public void processFinished(ProxyEvent evt) {

      while (proxy.isBusy() == true) {
         try {
            Thread.sleep(50);
         } catch (InterruptedException exception) {
            exception.printStackTrace();
         }
      }
      boolean displaying = false;
      String statusText = "Failed";
      if (evt.getType() == ProxyEventType.UNEXPECTED_TERMINATED)
         statusText = "Terminated";
      else {

         String returnValue = evt.getOriginalMessageValue();

         ReturnCode rt = ReturnCode.getCode(Integer.parseInt(returnValue));

         if (rt == ReturnCode.SUCCESS || rt == ReturnCode.NOT_ALL_IMAGES_ALIGNED) {
            displaying = true;
            statusText = "Displaying the result...";
            // Copies finalImage so the dialog, which runs later on the event thread, shows this
            // run's result even if the field changes.
            String gen = finalImage;
            progressBar.setIndeterminate(true);
            actionButton.setEnabled(false);
            SwingUtilities.invokeLater(new Runnable() {
               public void run() {
                  ShowResultsDialog f = new ShowResultsDialog(ImageAlignerPanel.this);
                  f.displayImage(gen, filesIncluded, rt.toString());
               }
            });
         }
         else if (rt == ReturnCode.REQUEST_CANCELED) {
            statusText = "Canceled";
         }

      }
      setStatusText(statusText);
      // With a result shown, busy stays set and the button stays disabled here.
      if (!displaying) {
         setNonBusy(false, true);
      }
      // Runs last when no result is shown, so its image-count check decides whether the button ends up enabled.
      if (!displaying)
         updateStartButton();
   }

   /**
    * Clears busy, resets the bar to a determinate 0 and re-enables the options. With enableStart
    * false, the button stays disabled but shows the cancel text.
    */
   void setNonBusy(boolean updateStatusText, boolean enableStart) {
      busy = false;
      progressBar.setIndeterminate(false);
      progressBar.setValue(0);
      optionsPanel.enableOptions(true);
      if (updateStatusText)
         setStatusText();
      actionButton.setEnabled(enableStart);
      actionButton.setText(enableStart ? StartButton.START_TEXT : StartButton.CANCEL_TEXT);
   }

   /**
    * Deletes the preview files generated so far; their paths stay listed until the next run
    * starts.
    */
   public void cancelProcess() {
      proxy.stopProcessing();
      deletePreviews();

   }

   /**
    * Asks the proxy to build the final montage from the chosen variation number. It then sleeps
    * one second on the calling thread before deleting the previews.
    */
   public void makeSelection(int choice) {

      Options op = new Options.Builder().variationNo(choice).build();
      proxy.montageFinalImage(op, null);
      try {
         Thread.sleep(1000);
      } catch (InterruptedException exception) {
         exception.printStackTrace();
      }

      deletePreviews();
   }

   /**
    * Files already gone are skipped, and the result of delete is ignored.
    */
   void deletePreviews() {
      Iterator it = filesGenerated.iterator();
      while (it.hasNext()) {
         String path = it.next().toString();
         File f = new File(path);
         if (f.exists())
            f.delete();
      }
   }

   void deleteResult() {
      File f = new File(this.finalImage);
      f.delete();
   }

   void saveFile(File file) {
      File original = new File(this.finalImage);
      // Moves the result if possible and falls back to copying, for instance when rename fails
      // across file systems. Listeners are notified once either path succeeds.
      boolean renamed = original.renameTo(file);
      try {
         if (!renamed)
            FileUtils.copyFile(original, file);
         fireFileSaveEvent(file);
      } catch (IOException ex) {
         ex.printStackTrace();
      }

   }

   /**
    * Resets the per-run collections before any file events of the new run arrive.
    */
   public void processStarted(ProxyEvent evt) {
      filesIncluded.clear();
      filesGenerated.clear();
      finalImage = null;
      busy = true;
      setStatusText("Starting...");
      progressBar.setIndeterminate(true);

   }

   /**
    * The final pass reports real progress, so the bar leaves indeterminate mode and options are
    * locked.
    */
   public void processResumed(ProxyEvent evt) {
      progressBar.setIndeterminate(false);
      setStatusText("Producing the final result...");
      optionsPanel.enableOptions(false);
   }

   /**
    * Disables the whole panel and the button while the preview dialog offers the collected
    * previews; nothing here re-enables them.
    */
   public void processWaiting(ProxyEvent evt) {
      progressBar.setIndeterminate(true);
      actionButton.setEnabled(false);
      setStatusText("Waiting for user choice...");
      final ShowResultsDialog frame = new ShowResultsDialog(this);
      this.setEnabled(false);
      frame.displayPreviews(filesGenerated, filesIncluded, "Pick up a choice, and press continue");
   }

   /**
    * Ignored once the button shows the canceling text, so progress events cannot undo a cancel.
    * For example, 40 shows "40% Completed" with the bar at 40, while 100 leaves the previous text
    * and value.
    */
   public void progressChanged(ProxyEvent evt) {
      if (!actionButton.getText().equals(StartButton.CANCELING_TEXT)) {
         actionButton.setEnabled(true);
         actionButton.setText(StartButton.CANCEL_TEXT);
         int val = evt.getPercent();
         if (val != 100) {
            if (progressBar.isIndeterminate())
               progressBar.setIndeterminate(false);
            String msg = new StringBuffer(String.valueOf(val)).append("% Completed").toString();
            setStatusText(msg);
            progressBar.setValue(val);
         }
      }
   }

   /**
    * Refreshes the images field from the light table and removes duplicate paths through a
    * HashSet, so two images of one file give one entry; the order is not kept.
    */
   public String[] getFilePaths() {
      Set files = new HashSet();
      images = lightTable.getAllImages();
      Iterator it = images.iterator();
      while (it.hasNext()) {
         ImageData img = (ImageData) it.next();
         String path = img.getOriginalFile().getAbsolutePath();
         files.add(path);
      }

      String[] f = new String[files.size()];
      System.arraycopy(files.toArray(), 0, f, 0, f.length);
      return f;
   }

   /**
    * The status line is the progress bar's painted string.
    */
   public void setStatusText(String text) {
      progressBar.setString(text);
      this.revalidate();
      this.repaint();
   }

   public void setStatusText() {
      setStatusText(statusTextToShow);
   }

   /**
    * Copies the group's images into an array before removal, so the removal does not run over the
    * list it reads from; then it empties the light table.
    */
   public void clearTable() {
      ImageGroup g = this.lightTable.getGroup();
      List images = g.getImageDataList();
      ImageData[] all = new ImageData[images.size()];
      System.arraycopy(images.toArray(), 0, all, 0, all.length);
      g.removeImages(all);
      this.lightTable.setImages(new ArrayList());

   }

   /**
    * Collects images whose original file no longer exists on disk.
    */
   public List getUnlinkedImages() {
      List all = this.lightTable.getAllImages();
      List unlinked = new ArrayList();
      for (Iterator it = all.iterator(); it.hasNext();) {
         ImageData img = (ImageData) it.next();
         if (!img.getOriginalFile().exists())
            unlinked.add(img);
      }
      return unlinked;
   }

   /**
    * Called on light table file changes; it rechecks the Start button and repaints so the drop
    * hint follows the image count.
    */
   public void update(List dataFileList) {
      updateStartButton();
      imagesPanel.repaint();
   }

   /**
    * Recreates TEMP_DIR after a prior close. While ShowInitialWarning is true, each call queues
    * the resource notice on the event thread, and its checkbox can turn the notice off for good.
    */
   public void open(ImageData[] images) {
      if (!TEMP_DIR.exists())
         TEMP_DIR.mkdirs();
      if (!loaded) {
         updateStartButton();

         loaded = true;
         if (images != null)
            this.lightTable.addImages(images);
      }

      // Display a warning if necessary
      PreferenceManager pm = SystemPreferences.getAdditionalPrefsManager();
      final Boolean warning = (Boolean) pm.getPreference("ImageAlignerPrefs", "ShowInitialWarning");
      if (warning.booleanValue()) {
         SwingUtilities.invokeLater(new Runnable() {
            public void run() {
               String msg =
                  "<html><b>Please Note:</b> LP Image Aligner is a resource intensive process.<br><br>For best performance " +
                  "it is recommended that you close any other resource intensive <br>applications (such as Photoshop) before using " +
                  "the LP Image Aligner tool.";
               Object[] ob =
                  SwingUtils.showMessageWithCheckBox(
                     null,
                     msg,
                     "The LP Image Aligner is a Resource Intensive Process!",
                     JOptionPane.YES_NO_OPTION,
                     JOptionPane.INFORMATION_MESSAGE,
                     null,
                     new String[] { "OK" },
                     "",
                     "Don't show this again");
               Boolean showAgain = (Boolean) ob[1];
               if (showAgain.booleanValue()) {
                  pm.setPreference("ImageAlignerPrefs", "ShowInitialWarning", Boolean.FALSE);
                  SystemPreferences.saveSystemPreferences();
               }
            }
         });
      }
   }

   // Enable the start button only if the tool is functional and there are at least two images.
   void updateStartButton() {
      // A null list counts as no images, so one or no images leaves Start disabled.
      boolean enable =
         Util.isFunctional() && lightTable.getAllImages() != null && lightTable.getAllImages().size() > 1;
      actionButton.setEnabled(enable);
   }

   public String getStatusTextToShow() {
      return statusTextToShow;
   }

   public void setStatusTextToShow(String statusTextToShow) {
      this.statusTextToShow = statusTextToShow;
   }

   /**
    * Drops the registration trial panel from the progress row once the activation state changes.
    */
   public void activationStateChanged() {
      progressPanel.remove(RegistrationPanelManager.trialPanel);
      repaint();
   }

}
