package com.torberel.client.album;

import com.torberel.client.ImageMain;
import com.torberel.utils.CropSet;
import com.torberel.utils.ImageData;
import com.torberel.utils.SystemPreferences;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragSource;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeSet;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

/**
 * Printer-page-sized copy of a panorama page. Drops, drags, removals and clears are forwarded to
 * the parent page, with points converted through the size ratios.
 */
public class AlbumMatPagePanoramaClone extends AlbumMatPagePanorama {

    AlbumMatPagePanorama parent =  null;
    /**
     * Ratios are parent size divided by this mat size. Example: parent 400 wide and mat 800 wide
     * gives 0.5.
     */
    protected double dbRatioX = 0;
    protected double dbRatioY = 0;
     public Point ptMouseClick = null;
    public BuildAlbum buildAlbum1 = null;
    public AlbumMatPagePanoramaClone thisAlbumMatPageClone = null;

    public AlbumMatPagePanoramaClone(BuildAlbum buildAlbum1, AlbumMatPagePanorama albumMatPage, Dimension dimParentDimension, Dimension dimMatDimension, Dimension dimMatOffset, Dimension dimAlbumDimension, Color matColor, int numPage){
        // The second and third super arguments are null; the real page is kept in parent.
        super(buildAlbum1, null,null, dimMatDimension, dimMatOffset, dimAlbumDimension, matColor, numPage);
        // Sharing the opposite page makes both halves of the spread accept drops and drags as one
        // page.
        setOppositePage(albumMatPage.getOppositePage()); // by setting the opposite page then the two pages will act as one for add and dragging images...

        this.thisAlbumMatPageClone = this;
        this.buildAlbum1 = buildAlbum1; //need to know who to tell to make themselves current
        this.parent = albumMatPage;
        // The ratios stay 0 until this runs, so it must come after super, which sets the mat
        // dimension, and before any point conversion.
        setupParentAspectRatio(dimParentDimension); //set the clone to the panorama printer page
        addMouseListeners();
        thisAlbumMatPageClone = this;
    }

    public void setupParentAspectRatio(Dimension dimParent){
        this.dbRatioX = dimParent.getWidth() / this.getMatDimension().getWidth();
        this.dbRatioY = dimParent.getHeight() / this.getMatDimension().getHeight();
    }

    /**
     * Layout is set before image data and dimensions so their keys have holes to match.
     */
    public void updateMe(Map mapLayout, Map mapImageData, Map mapImageDimensions){
        setupLayout(mapLayout);
        setCloneImageData(mapImageData);
        setCloneImageDimensions(mapImageDimensions);
        repaint();
    }

    /**
     * Keeps the caller's map itself, so later changes on either side show on both.
     */
    public void setCloneImageData(Map mapImageData){
        this.mapMatImageData = mapImageData; //this should already be contained int he parents image data
    }

    private void setCloneImageDimensions(Map mapImageDimensions){
    //set up the parents image hole dimensions to match the size of the mat size of the printer pagea
        Rectangle2D rect = null;
        this.mapMatImageDimensions.clear();
        Iterator itr = mapImageDimensions.entrySet().iterator();
        while(itr.hasNext()){
            Map.Entry me = (Map.Entry)itr.next();
            rect = ((Rectangle2D)me.getValue());
            // Parent rectangles are scaled up by dividing by the ratios. Example: a 100x50 hole at
            // ratio 0.5 becomes 200x100 here.
            mapMatImageDimensions.put(me.getKey(), new Rectangle2D.Double(rect.getX() / this.dbRatioX, rect.getY() / this.dbRatioY, rect.getWidth() / this.dbRatioX, rect.getHeight() / this.dbRatioY));
        }
    }
     /**
      * Drops are forwarded only while the full-screen designer is open; otherwise they are
      * ignored.
      */
     public void setImage(ImageData iData, Point pt, String sourceMatID, String matSlotID){
        if (this.buildAlbum1.imageMain1.getAlbumMain().isInFullScreenAlbumDesigner() ) { //protect the page to allow to drop into the original mat
            this.parent.setImage(iData, getParentPoint(pt), sourceMatID, matSlotID);
        }
    }

    public void dragOverNotify(Point pt){
        if (this.buildAlbum1.imageMain1.getAlbumMain().isInFullScreenAlbumDesigner() ) //protect the page to allow to drop into the original mat
            this.parent.dragOverNotify(getParentPoint(pt));
    }

    public void dragExitNotify(){
        if (this.buildAlbum1.imageMain1.getAlbumMain().isInFullScreenAlbumDesigner() ) //protect the page to allow to drop into the original mat
            this.parent.dragExitNotify();
    }

    /**
     * Ignored while a drag is in progress, and when the origin is not over a hole or the hole is
     * empty. The parent is named as the drag source so it handles the move.
     */
    public void dragGestureRecognized(DragGestureEvent e){
        if (this.bBeingDragged)
            return;
        Point org = e.getDragOrigin();
        String id = overShape(org);
        if (id == null)
            return; //not over a shape we dont want to pick up anything
        if (!this.mapMatImageData.containsKey(id))
            return; //there is nothing here shouldn't happen
        ImageData selected = (ImageData)this.mapMatImageData.get(id);

        this.bBeingDragged = true;
        this.bMouseIsDown = false;
        // On the Mac a long press opens the popup, so it is hidden before the drag starts.
        if (SystemPreferences.isMac && this.popUpMenu != null) //for mac the left mouse pops the menu have to disable it here or it annoying
            popUpMenu.setVisible(false);
        e.startDrag(DragSource.DefaultMoveDrop, null, new Point(0,0),
                    new AlbumImageTransfer(selected, this.parent, id), this.parent);
        if (SystemPreferences.isMac)
            this.buildAlbum1.setPageImageDragged(true, strMatID, selected.getID()); //notify that we are dragging on the mac tell the Build album Current Pagetype to dragleave eventually.

    }

    /**
    * uses the size of the two panorama pages scale the point over the
    * printer page down to the current normal sized page.
    */
    private Point getParentPoint(Point pt){
        // The int cast truncates. Example at ratio 0.5: (301, 75) becomes (150, 37).
        Point newPt = new Point((int)(pt.getX() * this.dbRatioX), (int)(pt.getY() * this.dbRatioY));
        return newPt;
    }
    /**
    * uses the size of the two panorama pages scale the point over the
    * normal sized page up to printer page.
    */
     public Point getPointFromParent(Point pt){
        // Inverse of getParentPoint; the int cast truncates in the same way.
        return new Point((int)(pt.getX() / this.dbRatioX), (int)(pt.getY() / this.dbRatioY));
    }

    public AlbumMatPage getaAlbumPageParent(){
        return this.parent;
    }

    public void clearMatLayout(){
        // The position is read before the parent is emptied, so the same slot can be fetched again
        // and shown after the reset.
        int restoreIndex = this.buildAlbum1.getPagePosition(this.parent);
        this.parent.removeAllImages(false);
        this.parent.resetMatLayout(null, null);
        if (this.buildAlbum1.imageMain1.getAlbumMain().isInFullScreenAlbumDesigner()){
            AlbumMatPage restorePage = this.buildAlbum1.getAlbumPage(restoreIndex);
            this.buildAlbum1.showMatFullScreen(restorePage, true); //need to refresh the mats on the right side to show that the left has changed.
        }
        this.parent.repaint();
    }

    protected void addMouseListeners(){
        this.addMouseListener(new MouseAdapter(){
            public void mouseClicked(MouseEvent me){
                // A double click over a filled hole opens the image editor. Off any hole it opens
                // layout selection; over an empty hole it does nothing.
                if (me.getClickCount() == 2){
                     if (buildAlbum1.imageMain1.getAlbumMain().isInFullScreenAlbumDesigner()){
                         String overID = overShape( me.getPoint() );
                         if (overID != null){
                             if (mapMatImageData.containsKey( overID )){
                                 //search for the cropset from the panoramamatpage
                                 Long cSetID = null;
                                 Map c = parent.mapMatCropSets;
                                 // Uses the clone's parent when the opposite page is a panorama clone, else the page itself.
                                 Map c2 = (pageOpposite instanceof AlbumMatPagePanoramaClone ? ((AlbumMatPagePanoramaClone)pageOpposite).getaAlbumPageParent() : pageOpposite).mapMatCropSets;
                                 // The crop set ID comes from this side's parent by hole ID,
                                 // falling back to its lowest key, then from the opposite side the
                                 // same way. With no crop sets on either side, nothing happens.
                                 if (c.size() > 0){
                                     cSetID = (Long)c.get(overID);
                                     if (cSetID == null)
                                        cSetID = (Long)c.get( new TreeSet(c.keySet()).first() );
                                 } else if (c2.size() > 0){
                                    cSetID = (Long)c2.get(overID);
                                    if (cSetID == null)
                                        cSetID = (Long)c2.get( new TreeSet(c2.keySet()).first() );
                                 } else
                                    return;
                                 //search for a matching imagedata from the panoramamatpage
                                 ImageData iData = null;

                                 // The image is chosen by the same rule: this side by hole ID or
                                 // lowest key, then the opposite page.
                                 if (mapMatImageData.size() > 0){
                                    iData = (ImageData) mapMatImageData.get( overID );
                                    if (iData == null){
                                        Object key = new TreeSet(mapMatImageData.keySet()).first();
                                        iData = (ImageData) mapMatImageData.get( key );
                                    } 
                                 } else if (pageOpposite.mapMatImageData.size() > 0){
                                        iData = (ImageData) pageOpposite.mapMatImageData.get( overID );
                                        if (iData == null){
                                            Object key = new TreeSet(pageOpposite.mapMatImageData.keySet()).first();
                                            iData = (ImageData) pageOpposite.mapMatImageData.get( key );
                                        }
                                 } else
                                     return; //no images to search

                                 CropSet cSet = iData.getCropSet( cSetID );
                                 buildAlbum1.imageMain1.getAlbumMain().getFullScreenAlbumDesigner().showEditImage(iData, cSet, parent);
                             }
                         } else
                             showSelectMat();
                     }
                }
            }

            public void mouseReleased(MouseEvent me){
                // && binds tighter than ||. A popup trigger always opens the menu; Control opens
                // it only when no drag is under way.
                if(me.isPopupTrigger() || me.isControlDown() && !bBeingDragged)
                    showPopUpMenu(me);
                bMouseIsDown = false;
            }

            public void mousePressed(MouseEvent me){
                if(me.isPopupTrigger() || me.isControlDown() && !bBeingDragged){
                    showPopUpMenu(me);
                } else {
                    bMouseIsDown = true;
                    if (SystemPreferences.isMac){
                        //on the mac a long press opens the popup menu
                        Thread t = new Thread(new Runnable(){
                            public void run(){
                                 try{
                                      Thread.sleep(400);
                                 }
                                 catch(Exception ex){
                                     System.err.println("COULD NOT SLEEP " + ex);
                                 }
                                 SwingUtilities.invokeLater(new Runnable(){
                                     public void run(){
                                         if(bMouseIsDown && !bBeingDragged){
                                             showPopUpMenu(me);
                                             repaint();
                                         }
                                     }
                                 });
                            }
                        });
                        t.start();
                    }
                }
            }
        });

    }

    /**
     * The menu is rebuilt on every open. Remove Image appears only over a hole that holds an
     * image.
     */
    protected void buildPopUp(MouseEvent me){
        popUpMenu = new JPopupMenu();
        ptMouseClick = new Point();

        JMenuItem menuItem = new JMenuItem("Select Page Layout");
        menuItem.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent ae){
                showSelectMat();
            }
        });
        popUpMenu.add(menuItem);

        //if there is an image under the cursor then we probably will remove it if we select remove
        String id = overShape(me.getPoint());
        if (id != null && mapMatImageData != null)
            if (mapMatImageData.containsKey(id)){
                menuItem = new JMenuItem("Remove Image");
                menuItem.addActionListener(new ActionListener(){
                    public void actionPerformed(ActionEvent ae){
                        removeImage(ptMouseClick);
                    }
                });
                popUpMenu.add(menuItem);
        }

        menuItem = new JMenuItem("Clear Side");
        menuItem.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent ae){
                 clearMatLayout();
             }
        });
        popUpMenu.add(menuItem);

        if (ImageMain.SHOW_TEMPLATE){
            menuItem = new JMenuItem("Composite Designer");
            menuItem.addActionListener(new ActionListener(){
                public void actionPerformed(ActionEvent ae){
                    buildAlbum1.imageMain1.showTemplateDesigner();
                }
            });
            popUpMenu.add(menuItem);
        }
    }
     public void showPopUpMenu( MouseEvent e ){
        if (this.buildAlbum1.imageMain1.getAlbumMain().isInFullScreenAlbumDesigner() ){ //protect the page to allow to drop into the original mat
             buildPopUp(e);
            popUpMenu.show(e.getComponent(), e.getX(), e.getY());
            // Set after buildPopUp has created the point, and read later when Remove Image is
            // chosen.
            ptMouseClick.setLocation(e.getX(),e.getY());
            this.buildAlbum1.currAlbumMatPage = this;
        }
    }

    /**
     * Removal happens on the parent, at the point scaled to its size.
     */
    protected void removeImage(Point2D ptRemove){
        this.parent.removeImage( getParentPoint((Point) ptRemove ));
        this.parent.repaint();
     }

    /**
     * The flag is set on both halves so the spread behaves as a single page during a drag.
     */
    public void setbBeingDragged(boolean dragged){
        bBeingDragged = dragged;
        this.pageOpposite.bBeingDragged = dragged;
    }

}
