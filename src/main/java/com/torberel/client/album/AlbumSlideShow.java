/*
 * Builds a full-screen slide show of an album, showing two mats side by side on each slide. The
 * constructor pairs the AlbumMat list into two-element slides in lstAlbumSlides, sizes each mat to
 * half the screen while keeping the album's aspect ratio, and binds keys and a small control
 * window. setImage paints the slide at curIndex into biCurrentImage, and the panel draws that
 * image centred. SlideShowThread advances the index every waitTime milliseconds, and the keys and
 * buttons move it through the same synchronized nextImage and previousImage calls.
 */
package com.torberel.client.album;

import com.torberel.utils.GlobalHotkeyManager;
import com.torberel.utils.ImageData;
import com.torberel.utils.SystemPreferences;
import com.torberel.utils.SystemResources;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JToggleButton;
import javax.swing.JWindow;
import javax.swing.KeyStroke;

public class AlbumSlideShow extends JFrame {
	private ArrayList imageList = null;
	/**
	 * Index into lstAlbumSlides of the slide on screen; after the last slide nextImage leaves it
	 * one past the end and closes the show.
	 */
	private int curIndex = 0;
	private ImageData curImage = null;
	private JPanel pnl = null;
	
	public ArrayList getImageList() {
		return imageList;
	}


	public BufferedImage biCurrentImage = null;
	public BufferedImage biNextImage = null;
	public Dimension dimImageSize = null;
	/**
	 * Each entry is an AlbumMat[2] holding the left and right mat of one slide.
	 */
	public java.util.List lstAlbumSlides= null; 
	
	/**
	 * Read by the thread before every sleep, so a change from the speed keys takes effect at the
	 * next wait.
	 */
	int waitTime = 5000; //In ms
	/**
	 * Taken from the background of item 0, while MatColor comes from item 1; setImage compares the
	 * two to choose the frame colour around the mats.
	 */
	private Color CoverColor = Color.black;
	private Color MatColor = Color.black;
		
	private static class SlideShowThread extends Thread {
		final AlbumSlideShow slideShow;
		private SlideShowThread(AlbumSlideShow slideShow) {
			this.slideShow = slideShow;
			this.paused = false;
			this.stop = false;
		}

		private volatile boolean paused;
		public  volatile boolean stop;
		
		/**
		 * Only the index change and repaint are synchronized; stopShow runs outside the lock
		 * because it disposes the frame.
		 */
		public void nextImage(){
			boolean ended;
			synchronized (this) {
				// The index is incremented even when it runs past the last slide, so ended stays
				// true for any later call.
				ended = (++slideShow.curIndex) >= slideShow.lstAlbumSlides.size();
				if (!ended){
					
					slideShow.setImage();
					
				}
			}
			if (ended){
				stopShow();
			}
			// Interrupting cuts the current sleep short so a full wait starts after a manual step;
			// when the thread advances itself, its next sleep ends at once and the loop simply
			// sleeps again.
			this.interrupt();
		}
		
		/**
		 * Does nothing at the first slide, so curIndex never goes below 0.
		 */
		public synchronized void previousImage(){
			if (slideShow.curIndex-1 >=0){
				slideShow.curIndex--;
				slideShow.setImage();
				this.interrupt();
			}
		}
		
		/**
		 * The stop and paused flags are checked only after each sleep, so pausing or resuming
		 * takes effect at the next tick.
		 */
		public void run() {
			slideShow.getImageList();
			while( !stop ) {
				try {					
					Thread.sleep(slideShow.waitTime);
					if( !paused && !stop ) {
						nextImage();
					}
				} catch (InterruptedException e) {
				}
			}
		}

		public void pause() { this.paused = true; };
		public boolean isPaused() { return this.paused; }
		public void play() { this.paused = false; };

		/**
		 * Disposing the frame also disposes the control window, since the frame owns it.
		 */
		public void stopShow(){
			this.stop = true;
			this.interrupt();
			slideShow.dispose();
		}
		
	}

	/**
	 * Created with the frame but started only at the end of the constructor, after the first slide
	 * is painted.
	 */
	private SlideShowThread sThread = new SlideShowThread(AlbumSlideShow.this);
	
	public AlbumSlideShow(ArrayList imageList, Dimension dimAlbumDimension) {
		waitTime = SystemPreferences.getSlideShowTime() * 1000;
		// A preference of 0 seconds becomes a 100 ms interval rather than no wait.
		waitTime = waitTime == 0 ? 100 : waitTime;
		
		lstAlbumSlides = new ArrayList();
		String strID = null;
		int ct =0;
		int lastPage = imageList.size();
		
		Iterator itr = imageList.iterator();
		while (itr.hasNext()) {
			AlbumMat mat = (AlbumMat) itr.next();
			
			if((mat instanceof AlbumMatPage) && ((AlbumMatPage) mat).getMapLayout() !=null)
				lastPage = ct;	
			ct++;
		}
		
		ct=0;	
		boolean bLastPageAdded = false;
		itr = imageList.iterator();
		while (itr.hasNext()) {
			AlbumMat[] pages = new AlbumMat[2];
				
			AlbumMat page = (AlbumMat) itr.next();
															
			// The cover slide pairs item 0 with item 1, so the list needs at least two items.
			if(ct == 0){ //The cover
				CoverColor = page.getBackground();
				pages[0] = page;
				pages[1] = (AlbumMat) imageList.get(ct + 1);
				lstAlbumSlides.add(pages);
			}			
			else if(ct == 1){
				MatColor = page.getBackground();							
			}
			//EVEN PAGE
			else if((ct % 2) == 0 && (ct + 1 < imageList.size())){
															
				// A pair is kept only if at least one side has a layout; with items 0 to 5, [2,3]
				// and [4,5] are added only when one of their pages has one.
				if(((AlbumMatPage) page).getMapLayout() != null || ((AlbumMatPage) imageList.get(ct+1)).getMapLayout() != null){
					pages[0] = page;
					pages[1] = (AlbumMat) imageList.get(ct + 1);
			
					lstAlbumSlides.add(pages);
				}
				
				
			}
			//The last even page with a layout, paired with the cover
			else if((ct % 2) == 0 && ((AlbumMatPage) page).getMapLayout() != null){
																				
				pages[0] = page;
				pages[1] = (AlbumMat) imageList.get(0);
				
				bLastPageAdded = true;
				lstAlbumSlides.add(pages);
			}
			
			ct++;
		}
				
		this.imageList = imageList;		
		this.setSize( Toolkit.getDefaultToolkit().getScreenSize() );
		
		// Each mat gets half the screen less a margin; for 1920x1080 the box is 950x1070, so an
		// 8x10 album (ratio 0.8 under 0.888) becomes 856x1070 and a square album 950x950.
		int intW = (int) ( (this.getSize().getWidth()/2) - 10);
		int intH = (int) (this.getSize().getHeight() - 10);
		double albumAR = dimAlbumDimension.getWidth() / dimAlbumDimension.getHeight();

		double displayAR = (double) intW /intH; 
					
		if ( albumAR > displayAR)
			dimImageSize= new Dimension(intW, (int)(intW * (dimAlbumDimension.getHeight() / dimAlbumDimension.getWidth())));
		else
			dimImageSize= new Dimension((int) (intH * (dimAlbumDimension.getWidth() / dimAlbumDimension.getHeight())), intH);
		
				
		// Only writes each click event to standard error.
		this.addMouseListener(new MouseAdapter(){
			public void mouseClicked(MouseEvent event){
				System.err.println(event);		
			}
		});
		
		pnl = new JPanel(){
			// Fills the screen-sized area with the panel background and draws the current slide
			// centred; nothing is painted until setImage has produced an image.
			public void paint(Graphics g){
				if (biCurrentImage != null){
					Dimension screenDim = Toolkit.getDefaultToolkit().getScreenSize();
					
					g.setColor(this.getBackground());
					g.fillRect(0,0, screenDim.width, screenDim.height);
					
					int x = screenDim.width/2 - biCurrentImage.getWidth()/2;
					int y = screenDim.height/2 - biCurrentImage.getHeight()/2;
					
					g.drawImage(biCurrentImage, x,y, biCurrentImage.getWidth(), biCurrentImage.getHeight(),this);
					
					g.dispose();
					g = null;					
				}				
			}
		};
		
		//Register the slide show keys with the global hotkey manager
		InputMap iMap = GlobalHotkeyManager.getInstance().getInputMap(this);	
		// Both plain '+' and shifted '+' map to the same action so it works on layouts that need
		// Shift for the key.
		iMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "ALBUM_SLIDE_STOPSHOW");
		iMap.put(KeyStroke.getKeyStroke('+'), "ALBUM_SLIDE_INCREASE");
		iMap.put(KeyStroke.getKeyStroke(Character.valueOf('+'), KeyEvent.SHIFT_DOWN_MASK), "ALBUM_SLIDE_INCREASE");
		iMap.put(KeyStroke.getKeyStroke('-'), "ALBUM_SLIDE_DECREASE");		
		iMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, 0), "ALBUM_SLIDE_BACK");
		iMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, 0), "ALBUM_SLIDE_FORWARD");
		
		ActionMap aMap = GlobalHotkeyManager.getInstance().getActionMap(this);
		aMap.put("ALBUM_SLIDE_STOPSHOW", new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				stop();
			}
		});
		
		// Despite the name this shortens the wait by one second, and only while the result stays
		// above zero, for example 1500 ms becomes 500 ms but 1000 ms stays.
		aMap.put("ALBUM_SLIDE_INCREASE", new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				if (waitTime - 1000 > 0)
					waitTime -= 1000;				
			}
		});
		
		// Lengthens the wait by one second with no upper limit.
		aMap.put("ALBUM_SLIDE_DECREASE", new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				waitTime +=1000;					
			}
		});
		
		
		aMap.put("ALBUM_SLIDE_BACK", new AbstractAction() {
			public void actionPerformed(ActionEvent e) {				
				rw();
			}
		});
		
		aMap.put("ALBUM_SLIDE_FORWARD", new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				ff();				
			}
		});
		
		getContentPane().setLayout(new GridBagLayout());	
				
		GridBagConstraints gbc = new GridBagConstraints();
				
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.weightx = 1;
		gbc.weighty = 1;
		gbc.fill = GridBagConstraints.BOTH;
		
		getContentPane().add(pnl,gbc);
		
		this.setUndecorated(true);
		this.getRootPane().setWindowDecorationStyle(JRootPane.NONE);    	
		this.setVisible(true);
		this.toFront();
				
		// The first slide is painted before the thread starts, so the first automatic advance
		// comes one full wait after the frame opens.
		setImage();
		sThread.start();
		
		CtrlWindow ctrlWindow = new CtrlWindow(this);
		ctrlWindow.toFront();		
		
		
		
	}
	
	public void stop(){
		sThread.stopShow();
	}
	
	public void ff(){
		sThread.nextImage();	
	}
	
	public void rw(){
		sThread.previousImage();
	}
	
	/**
	 * Pausing leaves the manual step keys and buttons working.
	 */
	public void togglePause(){
		if(sThread.isPaused())
			sThread.play();
		else 
			sThread.pause();
	}
	
	/**
	 * Floating control bar with step back, pause toggle, stop and step forward, each calling back
	 * into the slide show.
	 */
	static class CtrlWindow extends JWindow{
		private JButton jbtnReverse = null,
			jbtnForward = null,
			jbtnPause = null,
			jbtnStop = null;
		
		final AlbumSlideShow slideShow;
		
		public CtrlWindow(final AlbumSlideShow slideShow) {
			// Owned by the slide show frame, so it is disposed together with it.
			super(slideShow);	
			this.slideShow = slideShow;

			getContentPane().setLayout(new java.awt.GridLayout(1, 0, 3, 3));
			getContentPane().add(jbtnReverse = createButton("StepBack16.gif", new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					slideShow.rw();
				}
			}));
			
			JToggleButton jToggle = new JToggleButton(SystemResources.getImageIcon("Pause16.gif"));
						
			jToggle.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					slideShow.togglePause();
				}
			});
									
			getContentPane().add(jToggle);
			getContentPane().add(jbtnReverse = createButton("Stop16.gif", new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					slideShow.stop();
				}
			}));
			
			getContentPane().add(jbtnReverse = createButton("StepForward16.gif", new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					slideShow.ff();
				}
			}));
			
			
			pack();
			setVisible(true);
		}
				
		private JButton createButton(String text, ActionListener action) {
			JButton btn = new JButton(SystemResources.getImageIcon(text));
			btn.addActionListener(action);
			return btn;
		}
	}
	
	/**
	 * Renders the slide at curIndex into a new image two mats wide, then swaps it into
	 * biCurrentImage and repaints.
	 */
	private void setImage(){
		int intOffsetX = 5;
		int intOffsetY = 5;
		
		// Leaves a 5 pixel border on each side and between the mats; with 856x1070 mats the image
		// is 1727x1080.
		Rectangle AlbumSize = new Rectangle(0, 0, dimImageSize.width *2 + 15, dimImageSize.height + 10);
		Rectangle MatSize = new Rectangle(0, 0, dimImageSize.width, dimImageSize.height);
		
		BufferedImage biTemp = new BufferedImage(AlbumSize.width, AlbumSize.height, BufferedImage.TYPE_INT_RGB);
		
        Graphics2D g2 = (Graphics2D) biTemp.getGraphics();
		                                                                                                                          
        // When the mat and cover colours match, the frame background is used after the cover slide
        // so the mats stand out from it.
        if (MatColor.getRGB() == CoverColor.getRGB() && curIndex != 0)
        	g2.setColor(this.getBackground());
        else
        	g2.setColor(CoverColor);
        
        
        g2.fill(AlbumSize);
        
		g2.translate(intOffsetX, intOffsetY);
		

		
		AlbumMat[] pages = (AlbumMat[]) lstAlbumSlides.get(curIndex);
		
		// The cover slide draws item 0 as a cover when it is one, otherwise as a page, with item 1
		// to its right.
		if(curIndex == 0){
			if(pages[0] instanceof AlbumMatCover)
				((AlbumMatCover) pages[0]).createClone(dimImageSize, 60).paintMat(g2);
			else			
				((AlbumMatPage) pages[0]).createClone(dimImageSize, new Dimension(0,0), false).paintMat(g2);
			
			g2.translate(intOffsetX+dimImageSize.width, 0);
			
			FullScreenClone clone2 = ((AlbumMatPage) pages[1]).createClone(dimImageSize, new Dimension(0,0), false);
			
			g2.setColor(clone2.getBackground());
			        
			g2.fill(MatSize);
			
			clone2.paintMat(g2);
			
			clone2.dispose();
			clone2 = null;
		}
		else if(pages[1] instanceof AlbumMatCover){
			FullScreenClone clone2 = ((AlbumMatPage) pages[0]).createClone(dimImageSize, new Dimension(0,0), false);
			
			g2.setColor(clone2.getBackground());
			        
			g2.fill(MatSize);
			
			clone2.paintMat(g2);
			g2.translate(intOffsetX+dimImageSize.width, 0);
			
			if((pages[1]) instanceof AlbumMatCover){				
				AlbumMatCover cover = ((AlbumMatCover)  pages[1]).createClone(dimImageSize, 60);
				cover.setCoverText("End of show");
				cover.paintMat(g2);				
			}
			else{
				g2.setColor(clone2.getBackground());
				g2.fill(MatSize);
				((AlbumMatPage) pages[0]).createClone(dimImageSize, new Dimension(0,0), false).paintMat(g2);
			}
			
			clone2.dispose();
			clone2 = null;
		}
		else{
			FullScreenClone clone1 = ((AlbumMatPage) pages[0]).createClone(dimImageSize, new Dimension(0,0), false);
			FullScreenClone clone2 = ((AlbumMatPage) pages[1]).createClone(dimImageSize, new Dimension(0,0), false);
			
			g2.setColor(clone1.getBackground());
			        
			g2.fill(MatSize);
			clone1.paintMat(g2);
			
			clone1.dispose();
			clone1 = null;
			
			g2.translate(intOffsetX+dimImageSize.width, 0);
			g2.fill(MatSize);
			
			// Clearing the clip lets whatever clip painting the left mat left on g2 not limit the
			// right mat's fill.
			g2.setClip(null);
			g2.setColor(clone2.getBackground() );
			g2.fill(MatSize);
			clone2.paintMat(g2);
			
			clone2.dispose();
			clone2 = null;
		}			
		
		// The field is replaced only after painting finishes, so the panel never draws a
		// half-painted slide.
		biCurrentImage = biTemp;
        
		g2.dispose();
        biTemp = null;
        g2 = null;
        pnl.repaint();
	}
}
