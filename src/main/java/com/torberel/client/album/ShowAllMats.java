/*
 * Shows a non-modal mat picker that lists the mats for the album's size in an "All Mats" tab and a
 * "My Favorites" tab. The user can filter them by number of images, highlight one, and use it to
 * replace the mat on an AlbumMatPage, or add it to or remove it from the favorites. The
 * constructor builds the window through buildDialog. The tab listener, the image-count combo box
 * and favorite edits all rebuild both panels through addMats(int). The value 6969 in intCurrentNum
 * and intNumImagesShown means no image-count filter, and addMats(int) then fetches every mat for
 * the album size. The highlighted mat is kept in albumMat1Select by showSelectedMat, and
 * matDbClick hands its layout to the page.
 */
package com.torberel.client.album;

import com.torberel.ui.ScrollableJPanel;
import com.torberel.utils.GlobalHotkeyManager;
import com.torberel.utils.SystemPreferences;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import layout.TableLayout;

public class ShowAllMats
{
	/**
	 * Replaced by a new dialog with a different owner in addMats(int, String, AlbumMatPage) when
	 * the active window changes.
	 */
	JDialog dialog = null;
	/**
	 * The highlighted mat, null until showSelectedMat is first called; selectMat, addToFavs and
	 * removeFromFavs only show a warning while it is null.
	 */
	private AlbumMatSelect albumMat1Select = null;
	private MatDisplay matPane = null;
	private AlbumCompany albumCompany1 = null;
	public BuildAlbum buildAlbum1;
	private String strSelectedAlbum = null;
	private String strMatSerialNum = null;
	private JScrollPane scrollPane = null, scrollPane2 = null;
	private JTabbedPane tabbedPane = null;
	/**
	 * intCurrentNum is the image count of the page being edited, with 0 stored as 6969, and
	 * intNumImagesShown is the filter currently applied to the panels.
	 */
	private int intCurrentNum, intNumImagesShown = 6969;
	private JToolBar toolBar;

	
	private List lstAlbumMats = null;
	
	//The dimension of the mat that's to be displayed.
	//All other mats would be drawn based on this one
	// mat's dimensions.
	private Dimension dimMatDimension = null;

         private AlbumMatPage albumMatPage1 = null;
        /**
         * Layout IDs from buildAlbum1.getMatFavorites; each change to it is followed by
         * buildAlbum1.saveMatFavorites.
         */
        private ArrayList lstFavs = null;
        
         private static final String strShowAllImages = "All number of images";
         private static final String strShowCurrentNum = "Current number of images";
         
         private JComboBox cboShowMats = null;
	private static final String strSingularSuffix = " Image";
	private static final String strPluralSuffix = " Images";
	
	/**
	 * True while code sets the combo selection, so the combo listener does not call swapMats and
	 * reload the panels a second time.
	 */
	private boolean bSettingVals = false;
	
	private JButton btnFavs = null;
	/**
	 * True while the favorites tab is showing, which makes btnFavs remove the mat instead of
	 * adding it.
	 */
	private boolean bViewingFavs = false;
	
	public ShowAllMats(AlbumMatPage albumMatPage, BuildAlbum buildAlbum,
			int intImages, String strSerialNumber)
	{
		albumMatPage1 = albumMatPage;
		buildAlbum1 = buildAlbum;
		albumCompany1 = buildAlbum1.albumCompany1;
		strMatSerialNum = strSerialNumber;
		lstAlbumMats = new ArrayList();
		dimMatDimension = new Dimension(75, 75);
		strSelectedAlbum = buildAlbum1
				.getAlbumPreferences("AlbumSizeID");
		intCurrentNum = intImages;
		lstFavs = buildAlbum1.getMatFavorites();
		
		// A count of 0 means the page gave no image count, so every mat is shown.
		if(intCurrentNum == 0)
			intCurrentNum = 6969;
		
		// On Mac the dialog has no owner; elsewhere its owner is the full-screen designer while
		// that is active, and otherwise the main window.
		if(SystemPreferences.isMac)
		  {
		   dialog = new JDialog();
		   dialog.setTitle("Select Mat");
		   dialog.setModal(false);
		  }
		else if(buildAlbum1.imageMain1.getAlbumMain().isInFullScreenAlbumDesigner())
			dialog = new JDialog(buildAlbum1.imageMain1.
					getAlbumMain().getFullScreenAlbumDesigner(), "Select Mat", false);
		else
			dialog = new JDialog(buildAlbum1.imageMain1, "Select Mat", false);	
		
		AbstractAction escape = new AbstractAction()
		{
			public void actionPerformed(ActionEvent e)
			{
				dialog.setVisible(false);
			}
		};
		
		// Escape hides the dialog rather than disposing it, so the same instance can be shown
		// again later.
		InputMap iMap = GlobalHotkeyManager.getInstance().getInputMap(dialog);
		iMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "CLOSE_WINDOW");
		
		ActionMap aMap = GlobalHotkeyManager.getInstance().getActionMap(dialog);
		aMap.put("CLOSE_WINDOW", escape);
		
		buildDialog();
		
		if(!SystemPreferences.isMac)
		{
			// On non-Mac systems, a second load is queued on the UI thread one second later with
			// intNumImagesShown. By then buildDialog has set it to intCurrentNum. An interrupted
			// sleep is ignored.
			Thread t = new Thread(new Runnable()
			{
				public void run()
				{
					try
					{
						Thread.sleep(1000);
					}
					catch(Exception e){}
					
					SwingUtilities.invokeLater(new Runnable()
					{
						public void run()
						{
							ShowAllMats.this.addMats(ShowAllMats.this.intNumImagesShown);
						}
					});
				}
			});
			
			t.start();
		}
	}
	
	private void buildDialog()
	{
		// The fixed 475 by 490 size matches the layout table below.
		dialog.setSize(new Dimension(475, 490));
		dialog.setResizable(false);
		GlobalHotkeyManager.getInstance().getInputMap(dialog).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "CLOSE_WINDOW");
		GlobalHotkeyManager.getInstance().getActionMap(dialog).put("CLOSE_WINDOW", new AbstractAction()
		{
			public void actionPerformed(ActionEvent e)
			{
				dialog.setVisible(false);
			}
		});
		// Closing the window only hides it, in the same way as Escape and Cancel, so addMats(int,
		// String, AlbumMatPage) can reuse it.
		dialog.addWindowListener(new WindowAdapter()
		{
			public void windowClosing(WindowEvent e)
			{
				dialog.setVisible(false);
			}
		});
		
		Rectangle rBounds = buildAlbum1.imageMain1.getBounds();
		// Positions the dialog from the centre of the main window; for a main window at 0,0 of
		// size 1000 by 800 the dialog goes to 225,165.
		dialog.setLocation((int) ((rBounds.getWidth() / 2) - 275 + rBounds.getX()), 
				(int) ((rBounds.getHeight() / 2) - 235 + rBounds.getY()));
		double b = 10, f = TableLayout.FILL, p = TableLayout.PREFERRED;

		// Column 1 holds Select, column 3 Cancel and column 5 the favorites button; row 1 holds
		// the toolbar, row 2 the 370-high tab pane and row 4 the buttons.
		double[][] size =
		{
		    { b, 75, b, 75, b, 180, f, b }, //Columns
		    { b, 35, 370,5,30, b } //Rows
		};
		
		dialog.getContentPane().setLayout(new TableLayout(size));
		
		setupMatPane();

                 // Horizontal scrolling is turned off because the panels get a fixed width of 400
                 // and their FlowLayout wraps mats onto new rows.
                 scrollPane = new JScrollPane(matPane.all);
                  scrollPane2 = new JScrollPane(matPane.favorites);
                  scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
                  scrollPane2.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
                  
                  tabbedPane = new JTabbedPane();
                  tabbedPane.add("All Mats", scrollPane);
                  tabbedPane.add("My Favorites", scrollPane2);

                  addTabPaneListener();
    
		// This fill runs before the combo box exists and uses intCurrentNum directly.
		addMats(intCurrentNum);
                                    
         JToolBar tb = new JToolBar();
		
		tb.add(new JLabel("Show mats that have : "));
        
        List lstAvailImageNums = new ArrayList(20);
         
         cboShowMats = new JComboBox();
		Integer i = null;
		
		// Gathers the distinct non-zero "NumImages" values of every mat for the album size; for
		// values 2, 1, 2, 0 and 4 this gives 1, 2 and 4 after sorting.
		Iterator itr = this.albumCompany1.getAllModelSizeMats(this.strSelectedAlbum).values().iterator();
		while(itr.hasNext())
		  {
		   i = new Integer((String)((Map)(itr.next())).get("NumImages"));
		   
		   if(!lstAvailImageNums.contains(i) && i.intValue() != 0)
	    	{
	    	 lstAvailImageNums.add(i);
	      }
		  }
		  
	Collections.sort(lstAvailImageNums);
		
		int ct = 0;
		Iterator itr1 = lstAvailImageNums.iterator();
         
         while(itr1.hasNext())
          {
           // Only a count of one gets the singular suffix. For 1, 2 and 4 this gives "1
           // Image", "2 Images", "4 Images".
           if(((Integer)lstAvailImageNums.get(ct)).intValue() == 1)
		      {
		       cboShowMats.addItem(itr1.next() + strSingularSuffix);
		      }
		   else
		      {
		       cboShowMats.addItem(itr1.next() + strPluralSuffix);
		      }
          ct++;
         }
        // The two fixed choices go in front of the counts, at index 0 and 1.
        cboShowMats.insertItemAt(strShowAllImages, 0);
        cboShowMats.insertItemAt(strShowCurrentNum, 1);
        
        // The delayed reload queued by the constructor reads this value.
        intNumImagesShown = intCurrentNum;
        
        // The listener is not yet added at this point, so this selection triggers no reload.
        if(intCurrentNum == 6969)
          cboShowMats.setSelectedItem(strShowAllImages);
        else
          cboShowMats.setSelectedItem(strShowCurrentNum);
        
        
        cboShowMats.addActionListener(new ActionListener()
					{
						public void actionPerformed(ActionEvent ae)
					 {
					 	if(!bSettingVals)
						 swapMats((String)((JComboBox)ae.getSource()).getSelectedItem());
					 }
					});
		 cboShowMats.setMaximumSize(new Dimension(185, 30));
         tb.add(cboShowMats);

		
		tb.setFloatable(false);
		
		JButton jb = new JButton("Select");
		jb.setToolTipText("Select and replace using the mat above");
		jb.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ae)
			{
				selectMat();
			}
		});
		dialog.getContentPane().add(jb, "1,4");
		
		jb = new JButton("Cancel");
		jb.setToolTipText("Cancel, and do not replace mat");
		jb.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ae)
			{
				cancelSelection();
			}
		});
		dialog.getContentPane().add(jb, "3,4");
		
		this.btnFavs = new JButton("Add to Favorites");
		btnFavs.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ae)
			{
				if(bViewingFavs)
					removeFromFavs();
				else
					addToFavs();
			}
		});
		dialog.getContentPane().add(btnFavs, "5,4");		
		
		dialog.getContentPane().add(tb, "1,1,6,1");
dialog.getContentPane().add(this.tabbedPane, "1,2,6,2");
		
		dialog.validate();
		dialog.setVisible(true);
	}
	
	private void addTabPaneListener()
	{
		tabbedPane.addChangeListener(new ChangeListener()
		{
			public void stateChanged(ChangeEvent ce)
			{
				// scrollPane holds the All Mats tab, so any other selection means the favorites
				// tab is showing; both panels are then rebuilt with the current filter, with 0
				// mapped to 6969.
				if(((JTabbedPane)ce.getSource()).getSelectedComponent() == scrollPane)
				{
					bViewingFavs = false;
					btnFavs.setText("Add to Favorites");
				}
				else
				{
					bViewingFavs = true;
					btnFavs.setText("Remove From Favorites");
				}
				
				intNumImagesShown = intNumImagesShown == 0 ? 6969 : intNumImagesShown;
				addMats(intNumImagesShown);
			}
		});
	}
	
	public String getCurrentAlbum()
	{
		return strSelectedAlbum;
	}

	/**
	 * Creates the panels that hold the mats.
	 */
	private void setupMatPane()
	{
		matPane = new MatDisplay();
	}
	
	/**
	 * Reuses this picker for another page. Here 0 is stored as 6969 in intCurrentNum but as-is in
	 * intNumImagesShown, which is why other callers map 0 to 6969.
	 */
	public void addMats(int intImages, String strSerNum, AlbumMatPage page)
	{
		// Guards the setSelectedItem calls below so that the combo listener does not call
		// swapMats.
		bSettingVals = true;
		intCurrentNum = intImages == 0 ? 6969 : intImages;
		intNumImagesShown = intImages;
		albumMatPage1 = page;
		strMatSerialNum = strSerNum;
		
		if(intImages == 0)
		{
			intImages = 6969;
			cboShowMats.setSelectedItem(strShowAllImages);
		}
		else
			cboShowMats.setSelectedItem(strShowCurrentNum);
			
		bSettingVals = false;
		
		addMats(intImages);
		
		// If the dialog's owner no longer matches the active window (the full-screen designer or
		// the main window), it is disposed and rebuilt with the right owner; buildDialog then
		// fills the panels again and shows the dialog. Mac is skipped because its dialog has no
		// owner.
		if(!SystemPreferences.isMac)
		if(buildAlbum1.imageMain1.getAlbumMain().isInFullScreenAlbumDesigner())
		{
			if(this.dialog.getOwner() != buildAlbum1.imageMain1.
					getAlbumMain().getFullScreenAlbumDesigner())
			{
				this.dialog.dispose();
			
				dialog = new JDialog(buildAlbum1.imageMain1.
						getAlbumMain().getFullScreenAlbumDesigner(), "Select Mat", false);
			
				buildDialog();
			}
		}
		else if(this.dialog.getOwner() != buildAlbum1.imageMain1)
		{
			this.dialog.dispose();
			
			dialog = new JDialog(buildAlbum1.imageMain1, "Select Mat", false);
			
			buildDialog();
		}
		
		dialog.setVisible(true);
	}
	/**
	 * Rebuilds both panels: it clears them and fetches the mats for the filter (6969 means all).
	 * It then walks getMatSequence in order and skips IDs that are not in the fetched map. Normal
	 * mats are added first and pan mats after them, and finally both panels are sized from the
	 * counts.
	 */
	private void addMats(int intImages)
	{
				//Counts of normal and pan mats, used to size the panels.
				int numMats = 0, numFavMats = 0;
				int numPanMats = 0, numFavPanMats = 0;
				matPane.removeAll();
				Map mapMats = null;
				LinkedList panMats = new LinkedList();
				
				if(intImages == 6969)
				  mapMats = this.albumCompany1.getAllModelSizeMats(this.strSelectedAlbum);
				else
				  mapMats = this.albumCompany1.getAllModelSizeMatsPerNumImages(this.strSelectedAlbum,String.valueOf(intImages));
				
				//Get the dimension for the pan mats.
				Dimension dimMatDimension2 = new Dimension(
								((int) (dimMatDimension.getWidth() * 2 + 5)),
								((int) dimMatDimension.getHeight()));
				
				Dimension panPercent = new Dimension(50, 100), normPercent = new Dimension(100, 100);
				
				Map mapLayout = null;
				
				String strLayoutID = null;
				
				boolean isPan = false, isFav = false;
				
				//This dimension is used for all the normal mats.
				Dimension matDim = null;
				
				// Start the loop of all the mats to draw.

				if (mapMats != null)
				{
					Dimension albumDimension = this.buildAlbum1
							.getAlbumDimension();
	
					//Figure out the dimension of the mat label.
			        double dbAR = albumDimension.getWidth() / albumDimension.getHeight();
	
			        //Get an appropriate thumbnail dimension
					if ( dbAR < 0)
						matDim  = new Dimension(dimMatDimension.width,
								(int) (dimMatDimension.getHeight() / dbAR));
					else
						matDim = new Dimension((int) (dimMatDimension.getWidth() * dbAR),
								dimMatDimension.height);
					
					Iterator itr = this.albumCompany1.getMatSequence().iterator();
					
					
					while(itr.hasNext())
					{
						strLayoutID = (String)itr.next();
						
						if(!mapMats.containsKey(strLayoutID))
							continue;
						
						mapLayout = this.albumCompany1.getAllModelSizeMatImages(strLayoutID);
						
						//See whether the current mat is a pan or not.
						//Pan mats are collected and added after the normal mats.
						
						isPan = false;
						// A mat counts as a pan only when its "Pages" attribute is exactly "2".
						if (strLayoutID != null && !strLayoutID.equals("")
								&& albumCompany1 != null)
						{
							String strNumPages = this.albumCompany1.getModelSizeMatAttribute(strLayoutID,"Pages");
							if (strNumPages != null
									&& "2".equals(strNumPages))
							{
								isPan = true;
							}
						}
						
						isFav = false;
						if(isPan)
						{
							// Inserting at the front and then reading from the last index down to
							// 0 keeps sequence order: pans A, B, C are stored as C, B, A and added
							// as A, B, C.
							panMats.addFirst(strLayoutID);
						}
						else
						{
							
							
							//Add the normal drawn mat on the MatDisplay.
							numMats++;
							
							// A favorite gets its own AlbumMatSelect in the favorites panel,
							// because a Swing component can have only one parent; that copy is
							// created with the favorite flag false.
							if(lstFavs.contains(strLayoutID))
							{
								
								matPane.favorites.add(new AlbumMatSelect(this, 
										mapLayout, strLayoutID, matDim, 
										albumDimension, normPercent, false));
								numFavMats++;
								isFav = true;
							}
							
							
							AlbumMatSelect matTmp = new AlbumMatSelect(this, 
									mapLayout, strLayoutID, matDim, 
									albumDimension, normPercent, isFav);
							
							
							matPane.all.add(matTmp);
							
							
							
							
						}
					}

					//Add the pan mats.
					for(int x=panMats.size() -1 ; x >= 0; x--)
					{
						strLayoutID = (String)panMats.get(x);
						mapLayout = this.albumCompany1.getAllModelSizeMatImages(strLayoutID);
						numPanMats++;
						isFav = false;
						
						// Pan favorites follow the same rule as normal ones, but use the pan size
						// and the 50/100 percentage.
						if(lstFavs.contains(strLayoutID))
						{
							matPane.favorites.add(new AlbumMatSelect(this,
									mapLayout, strLayoutID, dimMatDimension2,
									albumDimension, panPercent, false));
							numFavPanMats++;
							isFav = true;
						}
						
						
						
						AlbumMatSelect matTmp = new AlbumMatSelect(this,
								mapLayout, strLayoutID, dimMatDimension2,
								albumDimension, panPercent, isFav);
						
						
						matPane.all.add(matTmp);
						
						
						
					}
					
					
				}
				
				
				

				//See how many of the normal mats will fit into one row.
				int scrollWidth = 400, componetBorder = 5;
				
				// Counts how many normal mats fit across the 400-pixel width; 112-wide mats give
				// floor(400 / 117) = 3 per row.
				double matsPerRow = Math.floor( scrollWidth /
						(matDim.getWidth() + componetBorder));
				
				//Rows needed: rows of normal mats + rows of pan mats (two per row) + 1.
				//A row is subtracted when a pan mat fits beside the last row of normal mats.
				double matsHigh = Math.ceil(numMats / matsPerRow) + 
				Math.ceil(numPanMats/2.0) 
				+ (numMats % matsPerRow == 3.0 && numPanMats % 2 == 1 ? -1 : 0)
				+ (numMats % matsPerRow == 1 && numPanMats > 0 ? -1 : 0) + 1;
				
				// The favorites panel uses the same formula. For example, 7 normal mats at 3 per
				// row plus 1 pan gives ceil(7/3) + ceil(1/2) − 1 + 1 = 4 rows, where the −1
				// applies because 7 % 3 is 1 and there is a pan.
				double matsFavHigh = Math.ceil(numFavMats / matsPerRow) + 
				Math.ceil(numFavPanMats/2.0) 
				+ (numFavMats % matsPerRow == 3.0 && numFavPanMats % 2 == 1 ? -1 : 0)
				+ (numFavMats % matsPerRow == 1 && numFavPanMats > 0 ? -1 : 0) + 1;
                
				// Height is rows × 75 plus (rows + 1) × matsPerRow; 4 rows at 3 per row give 300 +
				// 15 = 315 pixels.
				matPane.all.setPreferredSize(
						new Dimension(400, 
						(int)(( matsHigh *
						dimMatDimension.getHeight()) + ((matsHigh+1.0) * (matsPerRow))) ) );
				
				matPane.favorites.setPreferredSize(
						new Dimension(400, 
						(int)(( matsFavHigh *
						dimMatDimension.getHeight()) + ((matsFavHigh+1.0) * (matsPerRow))) ) );
				
				matPane.validate();
				if(scrollPane!=null&&scrollPane2!=null){
				scrollPane.validate();
				scrollPane2.validate();}
				matPane.repaint();
	}
	
	public void swapMats(String strSelected)
	{
		// A count label is parsed up to its first space, so "4 Images" gives 4.
		if(strSelected.equals(strShowAllImages))
			intNumImagesShown = 6969;
		else if(strSelected.equals(strShowCurrentNum))
			intNumImagesShown = this.intCurrentNum;
		else
	 	      intNumImagesShown = Integer.valueOf(strSelected.substring(0, strSelected.indexOf(" ")));
	        
        this.addMats(intNumImagesShown);
	}
	
	public void selectMat()
	{
		// Without a highlighted mat, a warning is shown, owned by whichever window is active.
		if(this.albumMat1Select == null)
		{
			if(buildAlbum1.imageMain1.getAlbumMain().isInFullScreenAlbumDesigner())
				JOptionPane.showMessageDialog(buildAlbum1.imageMain1.
						getAlbumMain().getFullScreenAlbumDesigner(), 
						"Please choose a mat by clicking on it, and" +
						" then press the Select button.", "Choose Mat", JOptionPane.WARNING_MESSAGE);
			else	
				JOptionPane.showMessageDialog(buildAlbum1.imageMain1, 
						"Please choose a mat by clicking on it, and" +
						" then press the Select button.", "Choose Mat", JOptionPane.WARNING_MESSAGE);
		}
		else
		{
			// Goes through the same replacement path as matDbClick.
			matDbClick(albumMat1Select.getMatLayoutID());
		}
	}
	
	private void addToFavs()
	{
		if(this.albumMat1Select == null)
		{
			if(buildAlbum1.imageMain1.getAlbumMain().isInFullScreenAlbumDesigner())
				JOptionPane.showMessageDialog(buildAlbum1.imageMain1.
						getAlbumMain().getFullScreenAlbumDesigner(), 
						"Please choose a mat by clicking on it, and" +
						" then press the Add to Favorites button.", 
						"Click and Highlight Mat", JOptionPane.WARNING_MESSAGE);
			else	
				JOptionPane.showMessageDialog(buildAlbum1.imageMain1,
						"Please choose a mat by clicking on it, and" +
						" then press the Add to Favorites button.", 
						"Click and Highlight Mat", JOptionPane.WARNING_MESSAGE);
		}
		else
		{
			String id = albumMat1Select.getMatLayoutID();
			
			// Adding an ID that is already a favorite does nothing; only a real change is saved
			// and the panels reloaded.
			if(!lstFavs.contains(id))
			{
				lstFavs.add(id);
				buildAlbum1.saveMatFavorites();
				this.intNumImagesShown = this.intNumImagesShown == 0 ? 6969 : this.intNumImagesShown;
				this.addMats(intNumImagesShown);
			}
		}
			
	}
	
	private void removeFromFavs()
	{
		if(this.albumMat1Select == null)
		{
			if(buildAlbum1.imageMain1.getAlbumMain().isInFullScreenAlbumDesigner())
				JOptionPane.showMessageDialog(buildAlbum1.imageMain1.
						getAlbumMain().getFullScreenAlbumDesigner(), 
						"Please choose a mat by clicking on it, and" +
						" then press the Remove From Favorites button.", 
						"Click and Highlight Mat", JOptionPane.WARNING_MESSAGE);
			else	
				JOptionPane.showMessageDialog(buildAlbum1.imageMain1,
						"Please choose a mat by clicking on it, and" +
						" then press the Remove From Favorites button.", 
						"Click and Highlight Mat", JOptionPane.WARNING_MESSAGE);
		}
		else
		{
			String id = albumMat1Select.getMatLayoutID();
			
			// Removing an ID that is not a favorite likewise does nothing.
			if(lstFavs.contains(id))
			{
				lstFavs.remove(id);
				buildAlbum1.saveMatFavorites();
				this.intNumImagesShown = this.intNumImagesShown == 0 ? 6969 : this.intNumImagesShown;
				this.addMats(intNumImagesShown);
			}
		}
	}
	
	public void cancelSelection()
	{
		// Only hides the dialog; the panels and the highlighted mat stay as they are.
		dialog.setVisible(false);
	}

	
	public void matDbClick(String strNewMatID)
	{
				
		// The dialog is hidden before the page's layout is reset, and the wait cursor stays on
		// until the panels have been cleared.
		buildAlbum1.changeCursor(Cursor.WAIT_CURSOR);
		this.dialog.setVisible(false);
		this.albumMatPage1.resetMatLayout(
						this.albumCompany1.getAllModelSizeMatImages(strNewMatID),
						strNewMatID);
		
		// Both panels are left empty; addMats(int, String, AlbumMatPage) fills them again before
		// the dialog is next shown.
		this.matPane.removeAll();
		
		buildAlbum1.changeCursor(Cursor.DEFAULT_CURSOR);
		
	}
	
	public void showSelectedMat(AlbumMatSelect albumMatSelect)
	{
		// The previous highlight goes back to black and the new one turns blue, so only one mat is
		// highlighted at a time.
		if(this.albumMat1Select != null)
			this.albumMat1Select.setBackground(Color.black);
		
		this.albumMat1Select = albumMatSelect;
		
		this.albumMat1Select.setBackground(Color.blue);
		
	}

	public AlbumCompany getAlbumCompany()
	{
		return albumCompany1;
	}
	
	/**
	 * Pairs the All Mats and favorites panels, and applies each of its calls to both of them.
	 */
	private class MatDisplay
	{
		public ScrollableJPanel all = new ScrollableJPanel(new FlowLayout(FlowLayout.CENTER, 5, 5));
		public ScrollableJPanel favorites = new ScrollableJPanel(new FlowLayout(FlowLayout.CENTER, 5, 5));
		
		public MatDisplay()
		{
			all.setBackground(Color.white);
			// A scroll step of 75 matches the thumbnail height.
			all.setScrollIncrement(75);
			favorites.setBackground(Color.white);
			favorites.setScrollIncrement(75);
		}
		
		public void removeAll()
		{
			all.removeAll();
			favorites.removeAll();
		}
		
		public void add(Component c)
		{
			all.add(c);
			favorites.add(c);
		}
		
		public void validate()
		{
			all.validate();
			favorites.validate();
		}
		
		public void setPreferredSize(Dimension dim)
		{
			all.setPreferredSize(dim);
			favorites.setPreferredSize(dim);
		}
		
		public void repaint()
		{
			all.repaint();
			favorites.repaint();
		}
		
		
	}
	
}
