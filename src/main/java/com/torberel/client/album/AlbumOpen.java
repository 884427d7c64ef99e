package com.torberel.client.album;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.border.EtchedBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import layout.TableLayout;

/**
 * This class builds the JPanel for opening an existing album.
 */
public class AlbumOpen extends JPanel {
	/**
	 * The main dialog window for displaying the buttons to open and cancel opening an album.
	 */
	JDialog jDialog = null;
	/**
	 * The album main window.
	 */
	private AlbumMain albumMain = null;
	/**
	 * The panel holding the dialog contents.
	 */
	private JPanel mainPane = null;
	/**
	 * The path to albums.
	 */
	private String strAlbumPath = null;
	/**
	 * The album name selected by the user.
	 */
	public String strListSelection = null;
	private Map mapAllAlbums = null;
	private final String strNoAlbums = "No albums available";
	
	
	/**
	 * Public constructor for this panel
	 * @param albumMain the album main window.
	 */
	public AlbumOpen(final AlbumMain albumMain) {
		this.albumMain = albumMain;
		
		// The path always ends with a separator, giving <project dir>/albums/.
		strAlbumPath = new StringBuffer().append(albumMain.imageMain1.getProject().getProjectDir()).append(File.separator).append("albums")
		.append(File.separator).toString();
		
		mapAllAlbums = new HashMap();
		// The dialog's owner is whichever window is active, so this modal dialog stays above it.
		if (albumMain.isInFullScreenAlbumDesigner()) {
			jDialog = new JDialog(albumMain.getFullScreenAlbumDesigner(), "", true);
		}
		else {
			jDialog = new JDialog(albumMain.imageMain1, "", true);
		}
		//establish behavior when the dialog is closed by titlebar button click insteadof 
		//by the dialog panel buttons
		jDialog.addWindowListener(
				new WindowAdapter() {
					// Closing from the title bar ends the same way as Cancel.
					public void windowClosing(WindowEvent e) {
						jDialog.setVisible(false);
						jDialog.dispose();
					} 
				}
			
		);
		jDialog.getContentPane().setLayout(new GridLayout(1, 1, 0, 0));
		jDialog.setTitle("Open Album");
		jDialog.setSize(new Dimension(410, 390));

		buildWelcome();
		jDialog.getContentPane().add(mainPane);

		//position dialog box in the center by computing roughly half the width and height
		Rectangle rBounds = albumMain.imageMain1.getBounds(); 
		// 200 is about half the 410x390 dialog. A parent at (100,50) sized 1000x800 places it at
		// (400,250).
		jDialog.setLocation((int) (rBounds.getWidth()/2 - 200  + rBounds.getX()),
										(int) (rBounds.getHeight()/2 - 200  + rBounds.getY()));
		jDialog.setResizable(false);

		// The dialog is modal, so the constructor returns only after it has been closed.
		jDialog.setVisible(true);
	}
	/**
	 * Builds the panel listing the available albums.
	 */
	private void buildWelcome() {
		//initialize the JPanel with a predefined size
		mainPane = new JPanel();
		mainPane.setPreferredSize(new Dimension(400, 385));
		//set a layout manager
		final double b = 10.0;
		final double f = TableLayout.FILL;
		final double p = TableLayout.PREFERRED;
		// The columns are 10,150,68,80,5,80,10 and there are 13 rows. Add constraints read
		// "col1,row1,col2,row2".
		double size[][] =
			{{b, 150, 68, 80, 5, 80, b}, //Columns
		   {b,1,22,22,175,22,9,22,9,22,6,22,b}}; //Rows
		mainPane.setLayout(new TableLayout(size));
		mainPane.setBorder(new EtchedBorder());

		JLabel jlOpenProject = new JLabel("<html><font size=+1><b>Open Album</b></font></html>");
		mainPane.add(jlOpenProject, "1,2,5,2");

		// album selection list
		strListSelection = "";
		List lstAlbums = findAvailAlbums();
		
		JList jlAlbums= new JList(lstAlbums.toArray());
		jlAlbums.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		jlAlbums.addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent lse) {
				strListSelection = (String)((JList) lse.getSource()).getSelectedValue();
			}
		});
		// The first entry is preselected so Open works without a click. With no albums this
		// selects the placeholder, which openAlbum ignores.
		jlAlbums.setSelectedIndex(0);
		jlAlbums.addMouseListener(new MouseAdapter() {
			  public void mouseClicked(MouseEvent me) {
			    if (me.getClickCount() == 2) {
			      openAlbum();
			    }
			  }
			});

		JScrollPane jsScroll = new JScrollPane(jlAlbums);
		jsScroll.setPreferredSize(new Dimension(380, 84));
		mainPane.add(jsScroll, "1,4,5,8");

		// cancel button
		final JButton jbCancel = new JButton("Cancel");
		jbCancel.addActionListener(
			new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					//terminate the dialog box
					jDialog.dispose();
				}
			}
		);
		jbCancel.setToolTipText("Cancel opening an album");
		mainPane.add(jbCancel, "3,10,3,11");
		
		// open button
		final JButton jbOpen = new JButton("Open");
		jbOpen.addActionListener(
			new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					openAlbum();
				}
			}
		);
		jbOpen.setToolTipText("Open the selected album");
		mainPane.add(jbOpen, "5,10,5,11");

	}
	
	final void openAlbum() {
		//check to see that an album was selected
		if ((strListSelection == null) || (strListSelection.equals(""))
		 || (strListSelection.equals(strNoAlbums))) {
			return;
			
		}
		
		jDialog.setCursor(new Cursor(Cursor.WAIT_CURSOR));
		Thread thread;
       
    //the runnable is run on the current thread
    thread = new Thread(new Runnable() { 
    	public void run() {
		
    		// mapAllAlbums maps a display name to a File without extension, so ".album" is
    		// appended here.
    		albumMain.openAlbumFile(new File(new StringBuffer(((File) mapAllAlbums.get(strListSelection)).toString()).append(
					".album").toString()));
    		
    	}
    });
    // run() instead of start() opens the album on the calling thread. The wait cursor stays up,
    // and the dialog is disposed only after opening finishes.
    thread.run();
	
	jDialog.dispose();
	}
	
	private List findAvailAlbums() {
		ArrayList lstHistory = null;
		// Element 0 holds the album names in list order and element 1 the name-to-File table. Both
		// are copied.
		Object[] objHist = AlbumFiling.getAlbumList(albumMain.imageMain1.getProject());
				
		lstHistory = new ArrayList((ArrayList) objHist[0]);
		mapAllAlbums = new HashMap((Hashtable) objHist[1]);
		
		if (lstHistory.size() == 0) {
			// With no albums the list shows a single placeholder instead of being empty.
			lstHistory.add(0, strNoAlbums);
		}
		
		return lstHistory;

	}
	
	

}
