package com.torberel.client.album.flush;

import com.torberel.client.ImageMain;
import com.torberel.client.ImageProject;
import com.torberel.client.OpenImageInEditor;
import com.torberel.client.Order;
import com.torberel.utils.CropSet;
import com.torberel.utils.ImageData;
import com.torberel.utils.ImageSize;
import com.torberel.utils.LabPrintLab;
import com.torberel.utils.SystemPreferences;
import com.torberel.utils.order.Service;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.border.Border;
import javax.swing.border.LineBorder;

import layout.TableLayout;

/**
 * Panel for editing one image's crop set. It offers black & white or sepia (never both), lab
 * services, and an external editor; a double click returns to the designer.
 */
public class EditImage extends JPanel implements ActionListener, MouseListener
{
    protected FullScreenDesigner fullScreenDesigner1 = null;
    protected ImageMain imageMain1 = null;
    protected ImageData iData = null;
    protected CropSet cSet = null;
    protected ImageDisplay imageDisplay1 = null;
    protected ImageArea iArea = null;
    protected JToggleButton bwToggle = null;
    protected JToggleButton sepiaToggle = null;
    protected JButton servicesToggle = null;
    protected ImageProject iProj = null;


    /**
     * setImage must run before any button is used, because iData, cSet and iArea stay null until
     * then.
     */
    public EditImage( FullScreenDesigner fcd, ImageMain imageMain1)
    {
        this.imageMain1 = imageMain1;
        fullScreenDesigner1 = fcd;
        iProj = imageMain1.getProject();
        buildDisplay();


        addMouseListener( this);
        // imageDisplay1 exists only after buildDisplay, so the listener is added here.
        imageDisplay1.addMouseListener( this);
    }


    protected void buildDisplay()
    {
        // build the main display
        double[][] size =
        {
            {   // columns
                10,
                0.1,    //  extra space
                0.8,    //  image canvas
                0.1,    //  extra space
                10
            },
            {   // rows
                10,
                40,     // extra space
                28,     // tool bar
                10,     // extra space
                -1,     // image canvas, fills the extra space
                10,
                28,     // return to designer button
                30,     // extra space
                10
            }
        };


        // set Layout
        setLayout( new TableLayout( size) );

        // add the toolbar at the top of the screen
        double size2[][] =
        {
            {   // columns
                0.5, 400, 0.5,
            },
            {   // rows
                -1,
            }
        };

        JPanel pnl = new JPanel( new TableLayout( size2) );
        pnl.add( createToolBar(), "1,0");
        add( pnl, "1,2,3,2");

        // display for editing the crop
        imageDisplay1 = new ImageDisplay( fullScreenDesigner1.getTemplateDesigner(), this);
        add( imageDisplay1, "2,4");

        JButton jbtn = new JButton("<< Return To Designer");
        jbtn.addActionListener( this);
        jbtn.setActionCommand("return");

        double size4[][] =
        {
            {
                0.5, 200, 0.5,
            },
            {
                -1,
            }
        };
        pnl = new JPanel( new TableLayout( size4) );
        pnl.add( jbtn, "1,0");
        add( pnl, "1,6,3,6");
    }


    protected JComponent createToolBar()
    {
        JToolBar tBar = new JToolBar();
        tBar.setFloatable( false);
        Border border = null;
        if (!SystemPreferences.isMac)
        {
            try {
                border = null;
            } catch (Exception e) {}
        }

        tBar.add( Box.createHorizontalGlue() );

        bwToggle = new JToggleButton( "Black & White");
        if ( border != null)
            bwToggle.setBorder( border);
        bwToggle.addActionListener( this);
        bwToggle.setActionCommand("bw");
        tBar.add( bwToggle);
        tBar.add( Box.createHorizontalGlue() );

        sepiaToggle = new JToggleButton( "Sepia");
        if ( border != null)
            sepiaToggle.setBorder( border);
        sepiaToggle.addActionListener( this);
        sepiaToggle.setActionCommand("sepia");
        tBar.add( sepiaToggle);
        tBar.add( Box.createHorizontalGlue() );

        // services
        if ( !ImageMain.IS_STAND_ALONE_CIS)
        {
            servicesToggle = new JButton( "Services");

            servicesToggle.addActionListener( this);
            servicesToggle.setActionCommand("services");
            if ( border != null)
                servicesToggle.setBorder( border);

            tBar.add( servicesToggle);
            tBar.add( Box.createHorizontalGlue() );
        }


        JButton jbtn = new JButton( "Open in external editor");
        if ( border != null)
            jbtn.setBorder( border);
        jbtn.addActionListener( this);
        jbtn.setActionCommand("externaleditor");
        tBar.add( jbtn);
        tBar.add( Box.createHorizontalGlue() );

        return tBar;
    }


    /**
     *	Set the image to edit the cropset of
     */
    public void setImage( ImageData iData, CropSet cropSet, ImageArea iArea)
    {
        this.iData = iData;
        cSet = cropSet;
        this.iArea = iArea;
        imageDisplay1.setImage( iData, cropSet);
        // The buttons are reset from the crop set first, and then the effects are re-applied from
        // the buttons.
        resetBWSepiaButtons();

        // make sure the black and white & sepia are selected correctly
        if (bwToggle.isSelected())
        {
            toggleSepia();
            toggleBW();
        }
        else
        {
            toggleBW();
            toggleSepia();
        }

        // update the services button to show whether this image has services
        updateServicesBtn();

        // if the image area already has image services
        // add them to the order here
        ArrayList imageAreaImageServices = iArea.getImageServices();
        if (imageAreaImageServices != null && imageAreaImageServices.size() > 0)
        {
            Order iOrder = iProj.getOrder();
            LabPrintLab lab = iProj.getLab();
            ArrayList sizes = new ArrayList();
            // This single size is passed to every lab ordering call in this class.
            sizes.add( ImageSize.COMPOSITE_DUMMY_SIZE);

            // get the currently selected services
            // first get the services for this image
            String sers = iOrder.getLabImageService( iData.getID());
            // get the array list of services from this string
            ArrayList alOfImageSerIDs = lab.getCurrentServices( sers);

            // get the services for the cropset
            sers = iOrder.getLabImageService( new StringBuffer( String.valueOf( iData.getID())).append( cSet.getId()).toString());
            if ( sers != null && !"".equals( sers))
            {
                // add these crop set services to the id list
                alOfImageSerIDs.addAll( lab.getCurrentServices( sers) );
            }


            // add these services to the list if they are not currently selected
            for ( Iterator itr = imageAreaImageServices.iterator(); itr.hasNext(); )
            {
                Service ser = (Service) itr.next();
                if ( !alOfImageSerIDs.contains( ser.getID() ))
                    alOfImageSerIDs.add( ser.getID());

            }

            // now set the services
            // create a string from this ArrayList
            StringBuffer buff = new StringBuffer();
            for (Iterator itr = alOfImageSerIDs.iterator() ; itr.hasNext();)
            {
                String id = (String) itr.next();
                if (buff.length() != 0)
                    buff.append( "--");
                buff.append( id);
            }

            // set it in the order
            if ("".equals( buff.toString() ))
                iOrder.removeLabImageServices( iData.getID() );
            else
                iOrder.addLabImageServices( iData.getID(), buff.toString());

            // now we need to order it with the new services
            if ( cSet.isBlackAndWhite() )
                iProj.getLab().orderBW( iData, cSet, sizes, iProj.getOrder(), true);
            else if ( cSet.isSepia() )
                iProj.getLab().orderSepia( iData, cSet, sizes, iProj.getOrder(), true);
        }

        // set the flag that the canvas is dirty.
        fullScreenDesigner1.getTemplateDesigner().getDigitalCanvas().setCanvasModified( true);
    }


    /**
     *	Set the black and white and the sepia buttons to match the cropset
     */
    protected void resetBWSepiaButtons()
    {
        bwToggle.setSelected( cSet.isBlackAndWhite() );
        sepiaToggle.setSelected( cSet.isSepia() );
    }



    /**
     * Applies bwToggle to the crop set, the lab order and the image area's crop services. Turning
     * it on clears sepia on all three.
     */
    protected void toggleBW()
    {
        boolean order = true;
        ArrayList sizes = new ArrayList();
        sizes.add( ImageSize.COMPOSITE_DUMMY_SIZE);

        if ( bwToggle.isSelected() )
        {
            // turn off sepia
            if ( cSet.isSepia() )
            {
                // Sepia is removed from the order while the crop set still reports sepia;
                // setIsSepia(false) comes after.
                if (order)
                    iProj.getLab().orderSepia( iData, cSet, sizes, iProj.getOrder(), false);
                cSet.setIsSepia( false);
            }

            // turn the other button off
            sepiaToggle.setSelected( false);

            cSet.setIsBlackAndWhite( true);

            if ( order)
            {
                // In stand-alone mode nothing is ordered, but the crop services are still set.
                if (!ImageMain.IS_STAND_ALONE_CIS)
                    iProj.getLab().orderBW( iData, cSet, sizes, iProj.getOrder(), true);

                ArrayList l = new ArrayList();
                String id = iProj.getLab().getBlackAndWhiteID();
                // The lab decides whether the service is looked up at image level or at order
                // level.
                if ( iProj.getLab().getBwAndSepOnCropLevel() )
                    l.add( iProj.getLab().getLabImageService( id) );
                else
                    l.add( iProj.getLab().getLabOrderService( id) );
                l.remove( null); // a lab without the service

                iArea.setCropServices( l );
            }
        }
        else
        {
            cSet.setIsBlackAndWhite( false);
            if ( order)
            {
                iProj.getLab().orderBW( iData, cSet, sizes, iProj.getOrder(), false);
            }

            // Crop services are kept while sepia is still on, since they are sepia's.
            if ( !sepiaToggle.isSelected() )
                iArea.setCropServices( null );
        }


        // updateImage runs on this thread, so the wait cursor shows only while it renders.
        setCursor( new Cursor( Cursor.WAIT_CURSOR) );
        imageDisplay1.updateImage();
        setCursor( new Cursor( Cursor.DEFAULT_CURSOR) );
        cSet.cropSetSaved( iData.getID());

        updateServicesBtn();
    }


    /**
     * Mirror of toggleBW with the roles of sepia and black & white swapped.
     */
    protected void toggleSepia()
    {
        boolean order = true;
        ArrayList sizes = new ArrayList();
        sizes.add( ImageSize.COMPOSITE_DUMMY_SIZE);

        if ( sepiaToggle.isSelected() )
        {
            // turn off BW
            if ( cSet.isBlackAndWhite() )
            {
                if (order)
                    iProj.getLab().orderBW( iData, cSet, sizes, iProj.getOrder(), false);
                cSet.setIsBlackAndWhite( false);
            }

            cSet.setIsSepia( true);

            bwToggle.setSelected( false);

            if ( order)
            {
                if (!ImageMain.IS_STAND_ALONE_CIS)
                    iProj.getLab().orderSepia( iData, cSet, sizes, iProj.getOrder(), true);
                ArrayList l = new ArrayList();
                String id = iProj.getLab().getSepiaID();
                if ( iProj.getLab().getBwAndSepOnCropLevel() )
                    l.add( iProj.getLab().getLabImageService( id) );
                else
                    l.add( iProj.getLab().getLabOrderService( id) );
                l.remove( null); // a lab without the service

                iArea.setCropServices( l );
            }
        }
        else
        {
            cSet.setIsSepia( false);
            if ( order)
            {
                iProj.getLab().orderSepia( iData, cSet, sizes, iProj.getOrder(), false);
                if ( !bwToggle.isSelected() )
                    iArea.setCropServices( null );
            }
        }

        setCursor( new Cursor( Cursor.WAIT_CURSOR) );
        imageDisplay1.updateImage();
        setCursor( new Cursor( Cursor.DEFAULT_CURSOR) );
        cSet.cropSetSaved( iData.getID());

        updateServicesBtn();
    }


    /**
     *	Show the lab loaded services for this image.
     */
    protected void showServices()
    {
        Order iOrder = iProj.getOrder();
        // show the services manager
        iProj.getLab().showServicesManager(
            fullScreenDesigner1.getFrame(),
            iData,
            cSet,
            iOrder);

        // reset the black and white, sepia button
        // DO NOT call resetBWSepiaButtons()
        // the services manager leaves these as they are

        // if the black and white or sepia button are currently selected we need to recalculate it
        if ( bwToggle.isSelected() )
        {
            // The manager may have changed the crop set, so the effects are re-applied with the
            // selected one last, as in setImage.
            toggleSepia();
            toggleBW();
        }
        else
        {
            toggleBW();
            toggleSepia();
        }


        // update the services button
        updateServicesBtn();

        // get the currently added services for the image
        String sers = iOrder.getLabImageService( iData.getID() );
        ArrayList list = iProj.getLab().getCurrentServices( sers);
        ArrayList mysers = new ArrayList();
        for ( Iterator itr = list.iterator(); itr.hasNext(); )
        {
            mysers.add( iProj.getLab().getLabImageService( (String) itr.next() ) );
        }

        if ( mysers == null || mysers.size() == 0 )
            iArea.setImageServices( null );
        else
            iArea.setImageServices( mysers );


        // if the order has black and white or sepia on the crop level
        // then we need to set the crop services as well
        if ( iProj.getLab().getBwAndSepOnCropLevel() )
        {
            list = new ArrayList();
            sers = iOrder.getLabImageService( new StringBuffer( String.valueOf( iData.getID())).append( cSet.getId()).toString() );
            if ( sers != null && !"".equals( sers))
                list.addAll( iProj.getLab().getCurrentServices( sers) );
            mysers = new ArrayList();
            for ( Iterator itr = list.iterator(); itr.hasNext(); )
            {
                mysers.add( iProj.getLab().getLabImageService( (String) itr.next() ) );
            }

            if ( mysers == null || mysers.size() == 0 )
                iArea.setCropServices( null);
            else
                iArea.setCropServices( mysers );
        }
    }


    /**
     *	Updates the active state of the services button
     */
    protected void updateServicesBtn()
    {
        // Reads the project from imageMain1, not the iProj field.
        ImageProject iProj = imageMain1.getProject();
        boolean noBlue = false;

        // get the image services
        String m = iProj.getOrder().getLabImageService( iData.getID());
        boolean hasPrintSers = false;
        // Falls back to the crop-set entry when the image-level entry is null or empty.
        if ( ( m == null && cSet != null ) // image level is empty but there are crop sets
                ||
                ( "".equals( m) && cSet != null ) ) // or image level is just an empty string
        {
            // check for print level services
            m = iProj.getOrder().getLabImageService( new StringBuffer( String.valueOf( iData.getID())).append( cSet.getId()).toString() );
            hasPrintSers = iProj.getOrder().cropSetHasPrintServices( iData.getID(), String.valueOf( cSet.getId() ) );
        }

        // blue it out
        // order could have null or just ""
        if ( m == null && !hasPrintSers )
            noBlue = true;
        else if ( servicesToggle != null && ( !"".equals( m) || hasPrintSers ) )
            servicesToggle.setBorder( new LineBorder( Color.blue, 2, false));
        else
            noBlue = true;

        if (noBlue)
        {
            if ( servicesToggle != null)
                servicesToggle.setBorder( new LineBorder( Color.gray, 1, false));
        }
    }



    /**
     *	Return back to the designer.
     */
    protected void returnToDesigner()
    {
        // The crop location is stored and saved before the designer view is shown again.
        cSet.setCropSetLocation( imageDisplay1.getCropper().getLocation());
        iData.saveCropSets();
        fullScreenDesigner1.getFrame().setCursor( new Cursor( Cursor.WAIT_CURSOR) );
        fullScreenDesigner1.showTemplateDesign();

        // if we are in full screen mode
        if ( fullScreenDesigner1 instanceof FullScreenDesignerWindow)
            ((FullScreenDesignerWindow) fullScreenDesigner1).enableMenuItems();

        // reload the image area
        iArea.reloadImage();

        fullScreenDesigner1.getFrame().setCursor( new Cursor( Cursor.DEFAULT_CURSOR) );
        fullScreenDesigner1.getTemplateDesigner().getDigitalCanvas().setCanvasModified( true);
    }



    public void updateImage()
    {
        imageDisplay1.updateImage();
    }


    public void setProject( ImageProject iProj)
    {
        this.iProj = iProj;
    }



    // MouseListener methods ---------------------------------------------------

    public void mousePressed( MouseEvent me)
    {
    }

    public void mouseReleased( MouseEvent me)
    {
    }

    public void mouseClicked( MouseEvent me)
    {
        // Any multi-click on the panel or on the image display returns.
        if (me.getClickCount() > 1)
            returnToDesigner();
    }

    public void mouseExited( MouseEvent me)
    {
    }

    public void mouseEntered( MouseEvent me)
    {
    }

    /**
     *	Buttons have been pressed.
     */
    public void actionPerformed( ActionEvent ae)
    {
        String cmd = ae.getActionCommand();
        if (cmd == null)
            return;

        if (cmd.equals("return"))
            returnToDesigner();
        else if (cmd.equals("bw"))
            toggleBW();
        else if (cmd.equals("sepia"))
            toggleSepia();
        else if (cmd.equals("externaleditor") )
            new OpenImageInEditor( imageMain1, iData, fullScreenDesigner1);
        else if ( cmd.equals( "services") )
            showServices();
    }
}
