/*
 * Shows the project's saved composites as a row of thumbnails under two action buttons, and lets
 * the user open one in the template designer or step through them in order. The display is built
 * on a low-priority background thread when the panel is created or a project is set. It is rebuilt
 * whenever the designer reports a composite update or the project's composite image group changes.
 * Each rebuild maps image data to template.xml files found in the project template directory, then
 * adds one thumbnail per entry of the composite group. lastSelectedIndex is a cursor into
 * thumbsList that the navigation methods move and a double-click sets.
 */
package com.torberel.client.album.flush;

import com.torberel.client.ImageProject;
import com.torberel.client.group.ImageGroup;
import com.torberel.ui.ScrollableJPanel;
import com.torberel.utils.ImageData;
import com.torberel.utils.SystemPreferences;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import layout.TableLayout;

public class SavedCompositeThumbs extends JPanel implements
	ActionListener, MouseListener, TemplateDesigner.CompositeUpdated, ImageGroup.ImageGroupListener{

	protected TemplateDesigner templateDesigner1 = null;
	protected ImageProject iProj = null;
	protected ScrollableJPanel thumbPanel = null;
	protected JScrollPane scroll = null;
	/**
	 * Holds the same thumbnails as thumbPanel, in the same order, so cursor positions map directly
	 * to tiles.
	 */
	protected ArrayList thumbsList = new ArrayList();
	/**
	 * Can leave the range 0..size-1 through increment or deIncrement, so readers must range-check
	 * it as getCurrentComposite does.
	 */
	protected int lastSelectedIndex = 0;
	
	public SavedCompositeThumbs(){
		super();
	}
	
	public SavedCompositeThumbs(TemplateDesigner td, ImageProject iProj) {
		super();

		templateDesigner1 = td;
		this.iProj = iProj;
		if(iProj != null){
			ImageGroup ig = iProj.getCompositeImagesGroup();
			if(ig!= null){
				ig.addListener(this);
			}
		}

		td.addCompositeUpdatedListener(this);

		// Builds off the calling thread at lowest priority; an OutOfMemoryError while loading
		// thumbnail images is reported through the designer instead of ending the thread silently.
		Thread t = new Thread(new Runnable() {
			public void run() {
				try{
					buildDisplay();
				}catch(OutOfMemoryError e){
					templateDesigner1.showOutOfMemoryError();
				}
			}
		});
		t.setPriority(Thread.MIN_PRIORITY);
		t.start();
	}

	// initialize components
	protected synchronized void buildDisplay(){
		// Column 0 is a 5 px margin and column 1 fills the width; rows are an empty row, the
		// button row (22 px on Mac, 20 elsewhere), an empty row, then the filling thumbnail row.
		double[][] size ={
				{5,TableLayout.FILL},
				{ 0,(SystemPreferences.isMac?22:20) ,0,TableLayout.FILL} };
		removeAll();
		setLayout(new TableLayout(size));

		// Each button sits in a preferred-width column with a 40 px gap before it; the last column
		// takes the rest.
		double[][] size2 ={{40,TableLayout.PREFERRED,40,TableLayout.PREFERRED,TableLayout.FILL}, {TableLayout.FILL}};
		JPanel pnl = new JPanel(new TableLayout(size2));
		
		JButton jbtn = new JButton("Save As Template");
		jbtn.addActionListener(this);
		jbtn.setActionCommand("saveastemplate");
		pnl.add(jbtn, "1,0");
		
		jbtn = new JButton("<html>Import Photoshop<font size=1>(TM)</font> File");
		jbtn.addActionListener(this);
		jbtn.setActionCommand("importphotoshopfile");
		pnl.add(jbtn, "3,0");
		add(pnl, "1,1");
		
		thumbsList = new ArrayList();
		
		thumbPanel = new ScrollableJPanel(new FlowLayout(FlowLayout.LEFT));
		// Matches the 140 px tile size used in addThumb, so one scroll step moves by one
		// thumbnail.
		thumbPanel.setScrollIncrement(140);
		thumbPanel.setBackground(Color.white);
		if(iProj != null)
			addSavedComposites();

		scroll = new JScrollPane(thumbPanel);
		// Tiles flow in a single row, so only horizontal scrolling is offered.
		scroll.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_NEVER);
		scroll.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
		// Spans both columns so the strip also covers the 5 px margin.
		add(scroll,"0,3,1,3");

		validate();
	}

	/**
	 * The file may be null when no template directory matched the image data; the tile is still
	 * added, and this panel listens for its double-clicks.
	 */
	public void addThumb(File file, ImageData iData) throws Exception{
		Thumbnails t = new Thumbnails(this, iData, file, 140);
		t.addMouseListener(this);

		thumbPanel.add(t);
		thumbsList.add(t);
	}

	protected void addSavedComposites(){
		
		// Cleared first because addThumb only appends; callers also empty thumbPanel beforehand.
		thumbsList.clear();
				
		//Build a cross reference set here.
		File[] files = templateDesigner1.getProjectTemplateDir().listFiles();
		ImageData iData = null;
		// Keyed by ImageData, so the later lookup only finds a file when the group's entry equals
		// the one the project returned for the directory.
		Map tmp = new HashMap();
		
        File file = null;
        if (files != null){
            for (int ct = 0; ct < files.length; ct++) {
        		// Skips the Images folder and plain files, then keeps a directory only if its
        		// image data resolves, a saved composite exists there, and it is not trashed.
        		if(!files[ct].getName().equals("Images") && files[ct].isDirectory()){
        			iData = getImageData(files[ct]);
        			if(iData != null && CompositeUtils.savedCompositeExists(files[ct]) && !iData.isTrash()){
        				file = new File(files[ct], "template.xml");
        				tmp.put(iData, file);
        			}
        		}
            }
        }
		
		// Tile order follows the composite group's list, not the directory listing; matched
		// directories whose image data is not in the group get no tile.
		Iterator itr = iProj.getCompositeImagesGroup().getImageDataList().iterator();
		while (itr.hasNext()) {
			iData = (ImageData) itr.next();

			try{
				addThumb((File)tmp.get(iData), iData);
			}catch(Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	private ImageData getImageData(File compositeDir){
		
		// A directory without a composite id yields null, which addSavedComposites treats as "not
		// a composite".
		if(CompositeUtils.getCompositeImageDataID(compositeDir) == null)
			return null;
		else
			return iProj.getImageData(CompositeUtils.getCompositeImageDataID(compositeDir));
	}
	
	/**
	 * The canvas argument is unused by compositeUpdated, so null is enough to trigger a full
	 * rebuild.
	 */
	public void groupChanged(ImageGroup iGroup) {
		//composite has been added to composite images group
		//rebuild thumbs panel
		compositeUpdated(null);
	}

	public void actionPerformed(ActionEvent ae){
		String cmd = ae.getActionCommand();

		
		if(cmd==null)
			return;
		
		if (cmd.equals("open")) {			
		}
		else if (cmd.equals("importphotoshopfile")) {
			templateDesigner1.getFullScreenDesigner().showImportPSD();					
		}
		else if (cmd.equals("saveastemplate")) {
			templateDesigner1.saveAsTemplate();			
		}
	}

	/**
	 * Synchronized with buildDisplay so a refresh cannot interleave with the initial build on the
	 * background thread.
	 */
	public synchronized void compositeUpdated(DigitalCanvas dc){
		// Until the display is built there is nothing to refresh; the build reads the current state.
		if(thumbPanel == null)
			return;
		thumbPanel.removeAll();
		
		addSavedComposites();
		// Revalidating the viewport and scroll pane lets the strip's new preferred width update
		// the scroll range.
		scroll.getViewport().revalidate();
	
		scroll.revalidate();
		thumbPanel.doLayout();
		thumbPanel.invalidate();
		thumbPanel.validate();
		thumbPanel.repaint();
		repaint();
	}

	public File getNextComposite(){
		
		// The cursor only moves when a next tile exists; with 3 tiles and the cursor at 2, this
		// returns null and leaves it at 2.
		if(lastSelectedIndex + 1 >= thumbsList.size())
			return null;
		else{
			lastSelectedIndex++;
			return ((Thumbnails)thumbsList.get(lastSelectedIndex)).getXmlFile();
		}
	}
	
	public File getPreviousComposite(){
		
		// With the cursor at 0 this returns null and leaves it unchanged.
		if(lastSelectedIndex - 1 < 0)
			return null;
		else{
			lastSelectedIndex -= 1;
			return ((Thumbnails)thumbsList.get(lastSelectedIndex)).getXmlFile();
		}
	}
	
	public File getCurrentComposite(){
		
		if(lastSelectedIndex >=0 && lastSelectedIndex<thumbsList.size())
			return ((Thumbnails)thumbsList.get(lastSelectedIndex)).getXmlFile();
		else
			return null;
	}
	
	public void setToLastIndex(){
		// Points at the last tile, falling back to 0 when the list is empty (size 0 gives -1).
		lastSelectedIndex = thumbsList.size()-1;
		lastSelectedIndex = (lastSelectedIndex<0?0:lastSelectedIndex);
	}

	public int getNumComposites(){
		return thumbsList.size();
	}
	
	public boolean hasNextComposite(){
		if(lastSelectedIndex + 1 < thumbsList.size())
			return true;
		else
			return false;
	}
	
	public boolean hasPreviousComposite(){
		if(lastSelectedIndex - 1 >= 0)
			return true;
		else
			return false;
	}
	
	/**
	 * No bounds check; a following getCurrentComposite returns null once the cursor passes the
	 * end.
	 */
	public void increment(){
		lastSelectedIndex++;
	}

	public void deIncrement(){
		lastSelectedIndex--;
	}
	
	//mouse listener methods
	public void mousePressed(MouseEvent me){
	}

	public void mouseReleased(MouseEvent me){
		
		// Only multi-click releases on a tile select it; the cursor is set from the tile's list
		// position before the designer loads its xml file.
		if(me.getClickCount()>1 && me.getSource() instanceof Thumbnails){
			lastSelectedIndex = thumbsList.indexOf(me.getSource());
			templateDesigner1.setCanvas(((Thumbnails)me.getSource()).getXmlFile());
		}
	}

	public void mouseClicked(MouseEvent me){
	}

	public void mouseEntered(MouseEvent me){
	}

	public void mouseExited(MouseEvent me){
	}

	/**
	 * One fixed-size square tile that paints a composite's thumbnail image with its name along the
	 * bottom.
	 */
	private static class Thumbnails extends JPanel{

		private File xmlFile = null;
		private BufferedImage image = null;
		private String templateName = "Temlate Name Here";
		final SavedCompositeThumbs owner;
		
		public Thumbnails(final SavedCompositeThumbs owner, ImageData iData, File xmlFile, int maxDim){
			super();
			this.owner=owner;
			setOpaque(true);

			this.xmlFile = xmlFile;

			setPreferredSize(new Dimension(maxDim, maxDim));
			setBackground(Color.black);
			
			templateName = iData.getName();
			image = iData.getThumbImage();
		}

		/**
		 * The name is drawn only when an image exists; e.g. a 100 px wide image in a 140 px tile
		 * starts at x = 20, and is drawn 3 px above centre to leave room for the name.
		 */
		public void paint(Graphics g){
			super.paint(g);

			g.setColor(getBackground());
			g.fillRect(0,0,getSize().width, getSize().height);

			if(image!= null){
				int width = image.getWidth();
				int height = image.getHeight();

				// Center image in this component.
				int x = (getWidth()-width)/2;
				int y = (getHeight()-height)/2;

				g.drawImage(image, x, y-3, width, height, this);

				if(templateName != null){
					Font font = new Font("Ariel",Font.PLAIN, 10);
					g.setFont(font);
					g.setColor(Color.white);
					FontMetrics fm = g.getFontMetrics();
					g.drawString(templateName, getWidth()/2 - fm.stringWidth(templateName)/2,
							getHeight() - fm.getMaxDescent() + 1);
				}
			}
		}

		public File getXmlFile(){
			return xmlFile;	
		}
	}

	/**
	 * A null project only clears the panel and keeps the old project and designer references;
	 * otherwise it registers this panel with the new group and designer and rebuilds in the
	 * background, as the constructor does.
	 */
	public void setProject(ImageProject iProj, TemplateDesigner td){

		if(iProj == null){
			removeAll();
			invalidate();
			validate();
			repaint();
		}

		if(iProj != null){
			templateDesigner1 = td;
			this.iProj = iProj;
			if(iProj != null){
				ImageGroup ig = iProj.getCompositeImagesGroup();
				if(ig!= null){
					ig.addListener(this);
				}
			}

			td.addCompositeUpdatedListener(this);
			Thread t = new Thread(new Runnable() {
				public void run() {
					try{
						buildDisplay();
					}catch(OutOfMemoryError e){
						templateDesigner1.showOutOfMemoryError();
					}
				}
			});		
			t.setPriority(Thread.MIN_PRIORITY);
			t.start();
		}
	}	
}
