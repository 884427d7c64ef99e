/*
 * Runs the album designer in its own frame. The album column (albumMain) moves into a desktop pane
 * on the left, with a light table panel below an empty container on the right. The content pane
 * switches between that layout and an image editor: showEditImage swaps the editor in and
 * showFullScreenAlbumDesigner swaps the layout back. Closing the window goes through close(),
 * which hands albumMain back to its own desktop and shows the album column in the main window
 * again. The constructor publishes the newest frame through the static "me" field.
 */
package com.torberel.client.album;

import com.torberel.client.ImageMain;
import com.torberel.client.ImageProject;
import com.torberel.client.SlideShow;
import com.torberel.utils.CropSet;
import com.torberel.utils.ImageData;
import com.torberel.utils.SwingUtils;
import com.torberel.utils.SystemPreferences;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import javax.swing.JDesktopPane;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.border.LineBorder;

import layout.TableLayout;

@SuppressWarnings({"rawtypes", "unchecked"})
public class FullScreenAlbumDesigner extends JFrame implements ActionListener, WindowListener {
  public static final String FULL_SCREEN_ALBUM_DESIGNER_TITLE = "Album Designer";
  // Set by every constructor call and read through getInstance(), so it always refers to the frame
  // built most recently.
  public static FullScreenAlbumDesigner me = null;
  protected ImageMain imageMain1 = null;
  protected AlbumMain albumMain = null;
  private JPanel lightTablePanel = null;
  protected AlbumLightTablePanel lightTablePanelFullScreen = null;
  private EditAlbumImage editImage = null;
  private JPanel fullScreenContainer = null;
  private JDesktopPane albumParent = null;

  // Fixed, non-fill pixel totals of the table layout, computed in buildDisplay as width then
  // height.
  private int []viewWindow = new int[2];

  // True while the editor occupies the content pane; guards showEditImage against re-entry and
  // gates isEditing.
  private boolean inShowEditImage = false;

  private JPanel albumPane = null;

  public FullScreenAlbumDesigner(ImageMain imageMain, AlbumMain albumMain) {
    this.imageMain1 = imageMain;
    this.albumMain = albumMain;
    me = this;
    init();
  }

  public static FullScreenAlbumDesigner getInstance(){
    return me;
  }

  // The close operation is DO_NOTHING so that closing the window reaches windowClosing and then
  // close(), which restores albumMain, instead of just disposing the frame.
  protected void init() {
    if (!SystemPreferences.isMac)
      setIconImage(imageMain1.getIconImage());
    editImage = new EditAlbumImage(this, imageMain1);
    buildDisplay();
    addWindowListener(this);
    setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
  }

  private void buildDisplay() {
    setTitle(FULL_SCREEN_ALBUM_DESIGNER_TITLE);
    // A btnHeight of 0 collapses rows 1 and 2, and fill (-1) marks the column and row that take
    // the remaining space.
    double border = 10, lightTblWidth = 252, fill = -1, btnHeight = 0.0,
           menuHeight = SystemPreferences.isMac ? 220 : 190;
    double size[][] = {
      {border,lightTblWidth, border, fill,border},
      {border,btnHeight,btnHeight, fill, border, menuHeight, border}};
    // Sum of the fixed columns: 10+252+10+10 = 282.
    viewWindow[0] = (int)(border+lightTblWidth+border+border);
    // Sum of the fixed rows: 10+0+0+10+190+10 = 220, or 250 on Mac where menuHeight is 220.
    viewWindow[1] = (int)(border+btnHeight+btnHeight+border+menuHeight+border);
    albumPane = new JPanel();
    albumPane.setLayout(new TableLayout(size));
    // Cell "3,5" is the fill column in the menuHeight row, so the light table sits at the bottom
    // right.
    albumPane.add(lightTablePanel = buildTemplatePanel(),"3,5");

    fullScreenContainer = new JPanel();
    fullScreenContainer.setLayout(new BorderLayout());
    albumPane.add(fullScreenContainer,"3,3");

    imageMain1.showAlbumColumn(false);
    albumMain.setInFullScreenAlbumDesigner(true);
    albumParent = new JDesktopPane();
    albumParent.add(albumMain);

    // Column 1, spanning rows 3 to 5, forms the 252-pixel album column down the left side.
    albumPane.add(albumParent,"1,3,1,5");
    Dimension screenSize = getToolkit().getScreenSize();
    int width = (int) (screenSize.width * 0.95);
    int height = (int) (screenSize.height * 0.95);
    // The frame is 95% of the screen, capped at 1024x768. For example, 1920x1080 gives 1824x1026
    // and is clamped to 1024x768, while 800x600 gives 760x570.
    width = Math.min(width, 1024);
    height = Math.min(height, 768);
    setSize(width, height);
    getContentPane().add(albumPane);
    setLocation(SwingUtils.getLocationRelativeTo(this, imageMain1));
    setJMenuBar(albumMain.createMenuBar());

    setVisible(true);
  }

  // Removes the old desktop pane and puts albumMain in a new one in the same cell. It then calls
  // showFullScreenAlbumDesigner, which also leaves edit mode.
  private void repaintAlbumColumn(){
    albumPane.remove(albumParent);
    albumMain.setInFullScreenAlbumDesigner(true);
    albumParent = new JDesktopPane();
    albumParent.add(albumMain);
    albumPane.add(albumParent,"1,3, 1,5");
    showFullScreenAlbumDesigner();
  }

  public void repaintLightTable(){
    lightTablePanel.repaint();
  }

  // Takes no Graphics argument, so it overloads paint and does not override Swing's
  // paint(Graphics).
  public void paint(){
    System.out.println("over writing paint");
  }

  protected JPanel buildTemplatePanel() {
    double size2[][] = {{TableLayout.FILL},{TableLayout.FILL}};
    JPanel pnl = new JPanel(new TableLayout(size2));
    JPanel pnl2 = new JPanel(new BorderLayout());
    pnl2.add(lightTablePanelFullScreen = new AlbumLightTablePanel(this,true),BorderLayout.CENTER);
    pnl.add(pnl2,"0,0");
    pnl.setBorder(new LineBorder(Color.BLACK));
    return pnl;
  }

  // True only when the editor reports editing and is also the one shown in the frame.
  public boolean isEditing() {
    if(editImage.isEditing() && inShowEditImage){
      return true;
    }else{
      return false;
    }
  }

  // Calls made while the editor is already shown are ignored. Scroll bounds are stored before the
  // album pane is removed.
  public void showEditImage(ImageData iData, CropSet cSet, AlbumMatPage mat){
    if(!inShowEditImage) {
      inShowEditImage = true;
      this.albumMain.storeScrollPaneBounds();
      editImage.setImage(iData, cSet, mat);
      getContentPane().remove(albumPane);
      getContentPane().add(editImage);
      this.invalidate();
      this.validate();
      this.repaint();
    }
  }

  public void showFullScreenAlbumDesigner(){
    inShowEditImage = false;
    getContentPane().remove(editImage);
    getContentPane().add(albumPane);
    // Before the layout is validated, the album's preferred size is reset when an album is being
    // built.
    if(albumMain.getBuildAlbum() != null){
      albumMain.getBuildAlbum().resetPreferredSize();
    }
    this.invalidate();
    this.validate();
    this.repaint();
  }

  public void updateEditImage() {
    editImage.updateImage();
  }

  protected JToolBar buildToolBar() {
    JToolBar tBar = new JToolBar();
    tBar.setFloatable(false);

    return tBar;
  }

  // Reverses buildDisplay's hand-off: albumMain leaves this frame's desktop pane, goes back into
  // albumMain.desktop, and the album column is shown again.
  public void close() {
    setVisible(false);
    this.albumMain.exitFullScreenDesigner();
    this.albumParent.remove(this.albumMain);
    this.albumMain.setInFullScreenAlbumDesigner(false);
    this.albumMain.desktop.add(this.albumMain);
    imageMain1.showAlbumColumn(true);
  }

  public void actionPerformed(ActionEvent ae) {
    String cmd = ae.getActionCommand();
    // Events without a command are ignored; the only command handled is "viewslideshow".
    if (cmd == null)return;

    if (cmd.equals("viewslideshow")) {
      ImageProject iProj = imageMain1.getProject();
      new SlideShow(iProj.getCompositeImagesGroup().getImageDataList());
    }
  }

  public JPanel getFullScreenContainer() {
    return fullScreenContainer;
  }

  // Returns the field itself, not a copy, so a caller's writes change this frame's values.
  public int []getViewWindow(){
    return viewWindow;
  }

  public void windowClosing(WindowEvent we){
    this.close();
  }

  public void windowOpened(WindowEvent we){
  }

  public void windowIconified(WindowEvent we){}

  // On restore from minimised, the album column is rebuilt and the designer layout is shown again.
  public void windowDeiconified(WindowEvent we){
    repaintAlbumColumn();
  }

  public void windowDeactivated(WindowEvent we){}

  public void windowClosed(WindowEvent we){}

  public void windowActivated(WindowEvent we){}
}
