package com.torberel.client.webalbum;

import com.torberel.client.ImageCompare;
import com.torberel.client.ImageMain;
import com.torberel.client.ImageProject;
import com.torberel.client.LightTableDisplay;
import com.torberel.client.group.LPGroup;
import com.torberel.utils.FileUtils;
import com.torberel.utils.SwingUtils;
import com.torberel.utils.SystemPreferences;
import com.torberel.utils.SystemResources;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.dnd.DropTarget;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;

/**
 * Panel for editing a web album: a combo box of groups, a light table showing the selected group's
 * images, and counts for that group and for the whole album.
 */
public class SelectedImages extends JPanel implements LightTableDisplay, WebAlbumGroup.WebAlbumGroupModified, GroupSequence.ResequenceWebGroups {
	private SelectedImagesLightTable lightTable = null;
	private JComboBox jcbGroups = null;

    //VARIABLE DECLARATIONS
    private ImageProject iProj = null;
	private JLabel numGroupImgsLabel = new JLabel("In Group : 0");
	private JLabel numAlbumImgsLabel = new JLabel("Images in web album : 0");
	/**
	 * Holds the same WebAlbumGroup objects as the combo box, in the same order; addGroup,
	 * removeGroup and groupsResequenced change both together.
	 */
	private ArrayList groups = new ArrayList();
    /**
     * Set on every edit made through this panel and never reset here.
     */
    public boolean bWebAlbumModified = false;
	private ManageImages manageImages = null;


/***********************************************************CONSTRUCTOR
       Args:   ImageProject iProj         An image project to save everything to.
               ManageImages manageImages  provides the album id and the main frame.
***********************************************************/
    public SelectedImages(ImageProject iProj, ManageImages manageImages) {
		this.iProj = iProj;
        this.manageImages = manageImages;

        jcbGroups = new JComboBox();
        // Runs before the item listener is attached, so the selections made while loading trigger
        // no refresh; lightTable is still null here anyway.
        loadRemoteData();

        jcbGroups.addItemListener(new ItemListener(){
            public void itemStateChanged(ItemEvent e){
                // A selection change also fires DESELECTED for the old item; only SELECTED
                // refreshes, so each change loads the image list once.
                if (e.getStateChange() == ItemEvent.SELECTED){
                    setImageList(getImageList());
                }
            }
        });

        buildDisplay();
		// Needs lightTable, so it must follow buildDisplay.
		setupDropTarget();
		setImageList(getImageList());
    } //END CONSTRUCTOR


    private void buildDisplay(){
		setLayout(new BorderLayout());

        Border border = null;
        // The line border is applied only off the Mac; on the Mac the buttons keep their default
        // look.
        if (SystemPreferences.isMac == false){
            try{
                border = BorderFactory.createLineBorder(Color.black);
            }catch(Exception e){
                System.err.println(" THE BORDER FOR THE BUTTONS ON THE LIGHT TABLE COULD NOT BE CREATED ");
            }
        }

		JToolBar tBar = new JToolBar();
		tBar.setFloatable(false);
		tBar.add(new JLabel("Web Group: "));
        tBar.add(jcbGroups);

        JButton jbtn = new JButton(SystemResources.getImageIcon("Plus.gif"));
        jbtn.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent ae){
                showAddGroup();
            }//END ACTION PERFORMED
        });
        if (border != null)
		    jbtn.setBorder(border);
		tBar.add(jbtn);

        jbtn = new JButton(SystemResources.getImageIcon("Minus.gif"));
        jbtn.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent ae){
                showRemoveGroup();
            }//END ACTION PERFORMED
        });
        if (border != null)
		    jbtn.setBorder(border);
		tBar.add(jbtn);


        jbtn = new JButton(SystemResources.getImageIcon("UpDown.gif"));
        jbtn.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent ae){
                moveGroups();
            }
        });
        if (border != null){
   		    jbtn.setBorder(border);
        }
        tBar.add(jbtn);

		tBar.add(Box.createHorizontalGlue());
		add(tBar, BorderLayout.NORTH);

		lightTable = new SelectedImagesLightTable(this);
		JScrollPane jScroll = new JScrollPane(lightTable);
		lightTable.setupScrollDnD(jScroll);
		add(jScroll, BorderLayout.CENTER);

        JButton selectAll = new JButton("  Select All  ");
        selectAll.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent ae){ lightTable.selectAllImages(); }
        });
        if (border != null)
            selectAll.setBorder(border);

		tBar = new JToolBar();
		tBar.setFloatable(false);
		tBar.add(numAlbumImgsLabel);
		tBar.add(Box.createHorizontalGlue());
		tBar.add(numGroupImgsLabel);
		tBar.add(Box.createHorizontalGlue());
        tBar.add(selectAll);
        tBar.add(Box.createHorizontalGlue());
		add(tBar, BorderLayout.SOUTH);

		validate();
	} //END BUILD DISPLAY


    protected void setupDropTarget(){
        // Drops on the panel around the table go to the table's own drop target.
        setDropTarget(new DropTarget(this, lightTable.getImageDataDropTarget()));
	} //END SETUP DROP TARGET


/*****************************************************SHOW ADD GROUP
        The two following methods are used for adding and removing
    groups. a call to these methods will display a dialog window
    asking for the name of the group or if they want to delete
    a group. They will also warn the user if they are about to
    delete a group and ask for confirmation.
*****************************************************/
	private void showAddGroup(){
		SwingUtilities.invokeLater(new Runnable(){
    		public void run(){
    			// Starts empty so the first pass goes straight to the dialog. Blank or
    			// whitespace-only names prompt again, and Cancel returns null, which ends the
    			// loop. Duplicate names are accepted.
    			String strInput = "";

    			do{
    				if ("".equals(strInput.trim()) == false){
    					if (strInput == null){
     						return;
     					}else{
     						addGroup(strInput);
                            bWebAlbumModified = true;
     						return;
    					}
     				}
     				strInput = JOptionPane.showInputDialog(jcbGroups, "Please enter a name for the new group.", "Group Name", JOptionPane.INFORMATION_MESSAGE);
     			}while (strInput != null);

    		}//END RUN
    	});
	} //END SHOW ADD GROUP

    public void updateLightTables(){
        setImageList(getImageList());
    }

	private void showRemoveGroup(){
		SwingUtilities.invokeLater(new Runnable(){
    		public void run(){

    			if (getCurrentGroup() == null){
					String msg = "There are no groups to remove!";
    				JOptionPane.showMessageDialog(jcbGroups, msg, "No Groups", JOptionPane.WARNING_MESSAGE);
    				return;
    			}

    			// The HTML <p> tags put the group name on its own line with space around it.
    			String strMessage  = "<html>" + "Are you sure you want to remove the group named :" + "<p><p>" + getCurrentGroup().getGroupName() + "<p><p>";
    			String[] choices = {"Remove", "Cancel"};
    			int n = JOptionPane.showOptionDialog(
			    jcbGroups,
			    strMessage,
			    "Are You Sure?",
			    JOptionPane.YES_NO_OPTION,
			    JOptionPane.WARNING_MESSAGE,
			    null,
			    choices,
			    choices[0]);

    			// Zero is the index of "Remove" in choices; Cancel gives 1 and closing the dialog
    			// gives -1, and both leave the group in place.
    			if (n==0){
    				removeGroup((WebAlbumGroup)getCurrentGroup());
                    bWebAlbumModified = true;
    			}
    		}//END RUN
    	});
	}


	/***************************************************GROUP MODIFIED
        This method is called when a WebAlbumGroup is modified. This method
	    will then update the image list to show the updated image list.
	****************************************************/
	public void groupModified(WebAlbumGroup group){
		setImageList(group.getImageList());
	}

    public SelectedImagesLightTable getLightTable(){
        return lightTable;
    }

	public void setImageList(ArrayList list){
        // Guards calls made before buildDisplay has created the light table.
        if(lightTable == null){ return; }

		lightTable.setImages(list);
		lightTable.revalidate();
		lightTable.repaint();
		updateLabels();
		revalidate();
	} //END SET IMAGE LIST

	private void updateLabels(){
		numAlbumImgsLabel.setText("Images in web album : " + getTotalNumSelectedImages());
		numGroupImgsLabel.setText("In Group : " + getNumImagesInGroup());
	}

	public ArrayList getImageList(){
		// Null when the combo box is empty, which gives an empty list.
		WebAlbumGroup group = (WebAlbumGroup)jcbGroups.getSelectedItem();
		if (group != null){
			return group.getImageList();
		}else{
			return new ArrayList();
		}
	}

	public void addGroup(String name){
		WebAlbumGroup group = new WebAlbumGroup(iProj, name);
		groups.add(group);
		jcbGroups.addItem(group);
		// After construction, selecting the new group fires the item listener, which shows its
		// empty image list.
		jcbGroups.setSelectedItem(group);
		group.addListener(this);
	}

	public void removeGroup(WebAlbumGroup group){
		groups.remove(group);
		jcbGroups.removeItem(group);
		// Removing the selected item makes the combo box select a neighbour, which refreshes the
		// table. When the last group goes nothing is selected, so the table is cleared here.
		if (groups.size() == 0){
			setImageList(new ArrayList());
		}
	}

    private void moveGroups(){
        // Resequencing needs at least two groups.
        if (groups.size() < 2){
            String msg = "<html>You must have two or more groups <p>before your can resequence them.";
            SwingUtils.showMessageLater(this, msg, "Add more groups", JOptionPane.WARNING_MESSAGE);
            return;
        }
        new GroupSequence(this);
    }

    /**************************************************GROUPS RESEQUENCED
        This method is called when the order of the groups is changed
        (using the resequence dialog window) and therefore the combo box
        order must change to reflect the new order and also the list of groups
        must be changed to refelct the new order.
    **************************************************/
    public void groupsResequenced(ArrayList groups){
        // Rebuilds the combo box in the new order. Afterwards the first group is selected,
        // whatever was selected before. The caller's list is kept as the group list, not copied.
        jcbGroups.removeAllItems();
        Iterator itr = groups.iterator();
        while (itr.hasNext()){ jcbGroups.addItem(itr.next()); }
        this.groups = groups;
        repaint();
    }

    /**************************************************GET GROUPS IN SEQUENCE
        Returns the groups in their current order for resequencing.
    **************************************************/
    public ArrayList getGroupsInSequence(){ return getGroupList(); }
    /**
     * Keeps the same reference to the group list the panel uses.
     */
    public JFrame getFrame() { return manageImages.getWebAlbumManager().getImageMain(); }
    public JComboBox getGroupCombo(){ return jcbGroups; }

    /**
     * Counts images across all groups, not just the selected one.
     */
    public int getTotalNumSelectedImages(){
		int size = 0;
		Iterator itr = groups.iterator();
		while(itr.hasNext()){
			size += ((WebAlbumGroup)itr.next()).getImageList().size();
		}
		return size;
	} //END GET TOTAL NUM SELECTED IMAGES

	public int getNumImagesInGroup(){
		WebAlbumGroup group = (WebAlbumGroup)getCurrentGroup();
		if (group == null){
			return 0;
		}else{
			return group.getImageList().size();
		}
	} //END GET NUM IMAGES IN GROUP

	public LPGroup getCurrentGroup(){
		return (LPGroup)jcbGroups.getSelectedItem();
	}

	public void removeSelectedImages(){
		WebAlbumGroup group = (WebAlbumGroup)getCurrentGroup();
		group.removeImages(getLightTable().getSelectedImages());
		getLightTable().repaint();
        bWebAlbumModified = true;
	}

    /**************************************************************SHOW COMPARE IMAGES
        This method is called when the user wishes to compare any selected images.
        An image compare window will be displayed with the selected images.
    **************************************************************/
    public void showCompareImages(){
        Object[] objs = lightTable.getSelectedImages();
        if (objs == null){
            SwingUtils.showMessageLater(ImageMain.mainImageMain, "Please select images to compare.", "Select images", JOptionPane.WARNING_MESSAGE);
        }else{
            //NEW IMAGE COMPARE WINDOW
            new ImageCompare(lightTable.getSelectedImages(), iProj.getAllGroup(), false);
        }
    } //END SHOW COMPARE IMAGES


/***********************************************************LOAD REMOTE DATA
The first time this window is loaded from the webview it loads all the
data from the remote host: the groups, their images and the project id.
***********************************************************/
    private void loadRemoteData(){
        // Groups must load first, because loadImages fetches images for each loaded group.
        // setProjectID runs last.
        loadGroups();
        loadImages();
        setProjectID();
    } //END LOAD REMOTE DATA


    /***********************************************************LOAD REMOTE GROUPS
    Loads the groups of the web album from the remote host, or the
    project's groups if the web album has none.
    ***********************************************************/
    private void loadGroups(){
        try{

            ArrayList list = WebAlbumUtils.getAlbumGroups(manageImages.getAlbumID());
            // A null reply counts as a failed request: it is logged and no groups are added.
            if (list == null){
                throw new IOException();
            }else if (list.size() > 0){
                //THERE WERE GROUPS IN THE WEB ALBUM
                Iterator itr = list.iterator();
                while(itr.hasNext()){
                    addGroup((String)itr.next());
                }
            }else{
                //THERE WERE NO GROUPS IN THE WEB ALBUM
                //SO WE LOAD THE TOOL GROUPS INSTEAD
                Object[] objs = iProj.getGroups();
                for (int ct=0; ct<objs.length; ct++){
                    addGroup(objs[ct].toString());
                }
            }

            if (jcbGroups.getItemCount() > 0){
                jcbGroups.setSelectedIndex(0);
            }


        }catch(IOException ioe){
            System.err.println("THERE WAS AN ERROR TRYING TO GET ALL OF THE GROUPS FROM THE SERVER " + ioe);
        }
    } //END LOAD REMOTE GROUPS


/********************************************************************LOAD REMOTE IMAGES
After the groups have been loaded from the server, we still need to
load the images of each group from the server.
********************************************************************/
    private void loadImages(){
        if(groups == null){ return; }

        String albumID = manageImages.getAlbumID();
        try{
            Iterator itr = groups.iterator();
            while (itr.hasNext()){
                WebAlbumGroup group = (WebAlbumGroup)itr.next();
                // One server request per group. An IOException stops loading for all remaining
                // groups.
                ArrayList list = WebAlbumUtils.getGroupsImages(albumID, group.getGroupName());

                // A null reply leaves that group empty.
                if (list != null){
                    Iterator itr2 = list.iterator();
                    while (itr2.hasNext()){
                        group.addImage((String)itr2.next());
                    }
                }//END IF LIST WAS RETURNED FROM SERVER
            }//END LOOP THROUGH GROUPS
        }catch(IOException ioe){
            System.err.println("THERE WAS AN ERROR TRYING TO GET ALL OF THE GROUPS FROM THE SERVER " + ioe);
        }
    } //END LOAD REMOTE IMAGES


    /*************************************************************SET PROJECT ID
        This method is called to let the server know what the image project id is
    for this web-album.
    *************************************************************/
    private void setProjectID(){
        try{
            String albumID = manageImages.getAlbumID();
            WebAlbumUtils.setProjectID(iProj.getProjectID(), iProj.getProjectName(), albumID, iProj.getLab().getLabID());

            //MAKE SURE THAT THE PROJECTS DIRECTORY EXISTS
            String path = new StringBuffer( "WebAlbums" ).append( File.separator ).append( albumID ).toString();
            final File dir = new File(iProj.getProjectDir(), path);
            FileUtils.makeDirExist(dir);
        }catch(IOException ioe){
            System.err.println("THERE WAS AN ERROR TRYING TO GET ALL OF THE GROUPS FROM THE SERVER " + ioe);
        }
    } //END SET PROJECT ID


    /*****************************************************************GET GROUP LIST
        This method is called to get a list of the current WebAlbum
    groups.
    *****************************************************************/
    public ArrayList getGroupList(){
        return groups;
    } //END GET GROUP LIST

    public ManageImages getManageImages(){
        return manageImages;
    }


} //END CLASS
