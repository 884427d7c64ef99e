/*
 * Shows a modal dialog for changing a canvas's width and height in inches, and applies the new
 * size when OK is pressed. The constructor stores the canvas, designer and parent, then builds and
 * shows the dialog; because the dialog is modal, the constructor returns only after the dialog is
 * disposed. Both text fields report edits to one document handler, which keeps them in proportion
 * when that box is ticked. The settingWidth and settingHeight flags stop one field's update from
 * echoing back. OK validates the values, either scales the layers with the canvas or keeps their
 * physical size and recentres them, then saves through the designer; Cancel or closing the window
 * disposes without changes.
 */
package com.torberel.client.album.flush;

import com.torberel.utils.SwingUtils;

import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;

import layout.TableLayout;

/**
 * One instance handles its own buttons, its dialog's window events and both text field documents.
 */
public class EditCanvasSize implements ActionListener, WindowListener, DocumentListener
{
    private JDialog dialog = null;
    private DigitalCanvas digitalCanvas1 = null;
    private Window parent = null;
    private JTextField jtWidth = null;
    private JTextField jtHeight = null;
    private JCheckBox jcResize = null;
    private JCheckBox jcConstrainProportions = null;
    private TemplateDesigner templateDesigner = null;
    /**
     * True only while updateText writes the width field itself, so the width event raised by that
     * write is ignored.
     */
    private boolean settingWidth = false;
    /**
     * True only while updateText writes the height field itself, so the height event raised by
     * that write is ignored.
     */
    private boolean settingHeight = false;


    /**
     * A parent that is not a Frame is cast to Dialog, so any other window type throws
     * ClassCastException in buildDisplay.
     */
    public EditCanvasSize(DigitalCanvas currentCanvas, TemplateDesigner td, Window parent)
    {
        templateDesigner = td;
        digitalCanvas1 = currentCanvas;
        this.parent = parent;
        buildDisplay();
    }


    private void buildDisplay()
    {
        // set up the dialog box
        if ( parent instanceof Frame)
            dialog = new JDialog( (Frame) parent, "Edit Canvas Size", true);
        else
            dialog = new JDialog( (Dialog) parent, "Edit Canvas Size", true);
        // Registered so that windowClosing can route the title bar close to cancel.
        dialog.addWindowListener( this);


        // set up the Layout
        double[][] size =
            {
                {           // Columns
                    10,     // Padding
                    0.5,   // centering column
                    -2,    // label column
                    50,     // text field column
                    0.5,    // centering column
                    10,     // Padding
                },
                {           // Rows
                    10,     // Padding
                    32,     // title
                    10,     // padding
                    18,     // dimensions to inches text...
                    22,     // textfild for width text
                    10,     //
                    22,     // textfield for height text
                    15,     //
                    22,     // check box for constrain proportions
                    10,     //
                    22,     // check box for resize layout
                    10,     //
                    28,     // buttons
                    10,     // padding
                }
            };


        Container c = dialog.getContentPane();
        // In TableLayout sizes, values from 0 to 1 share the leftover space, -2 takes the
        // preferred size and larger numbers are pixels; constraints are "col,row" or
        // "col1,row1,col2,row2".
        c.setLayout( new TableLayout( size) );


        // add contents
        // --- title ---
        c.add( new JLabel( "<html><font size=5><b>Edit Canvas Size", JLabel.CENTER) , "1,1,4,1");

        // --- dimension and inches labels ---
        c.add( new JLabel("<html><b>Inches", JLabel.CENTER), "3,3");

        // canvas width
        c.add( new JLabel( "Canvas Width: ", JLabel.RIGHT), "2,4");
        // Whole numbers are shown without a trailing ".0", so 8.0 appears as "8".
        jtWidth = new JTextField( getStringVal(digitalCanvas1.getCanvasWidth()));
        // The "name" tag lets the shared updateText handler tell which field's document changed.
        jtWidth.getDocument().putProperty("name", "width");
        jtWidth.getDocument().addDocumentListener( this);
        jtWidth.selectAll();
        c.add( jtWidth, "3,4");

        // canvas height
        c.add( new JLabel( "Canvas Height: ", JLabel.RIGHT), "2,6");
        jtHeight = new JTextField( getStringVal(digitalCanvas1.getCanvasHeight()));
        jtHeight.getDocument().putProperty("name", "height");
        jtHeight.getDocument().addDocumentListener( this);
        jtHeight.selectAll();
        c.add( jtHeight, "3,6");


        // check box for constrain proportions
        jcConstrainProportions = new JCheckBox( "Constrain proportions.");
        c.add( jcConstrainProportions, "1,8,4,8");

        // checkbox for resize layout
        jcResize = new JCheckBox( "<html>Resize layout with the canvas.");
        c.add( jcResize, "1,10,4,10");


        // buttons
        double[][] size1 =
            {
                { 55, 100, 20, 75, 55},
                {TableLayout.FILL},
            };

        // Cancel sits in the 100 px column and OK in the 75 px column, separated by a 20 px gap.
        JPanel pnl = new JPanel( new TableLayout( size1) );
        JButton btn = new JButton("Cancel");
        btn.setActionCommand("cancel");
        btn.addActionListener( this);
        pnl.add( btn, "1,0");

        btn = new JButton("OK");
        btn.setActionCommand("ok");
        btn.addActionListener( this);
        pnl.add( btn, "3,0");

        c.add( pnl, "1,12,4,12");


        // pack, position, ...
        dialog.pack();
        dialog.setLocation( SwingUtils.getLocationRelativeTo( dialog, parent) );
        dialog.setResizable( false);
        // The dialog is modal, so execution waits here until cancel or close disposes it.
        dialog.setVisible( true);
    }


    /**
     *	Set up a string for the value
     *	@param val	the double value to display
     *	@return the string value to display
     */
    private String getStringVal( double val)
    {
        // Casting to int truncates and clamps. For example, 8.5 fails the test and gives "8.5",
        // and 1e10 clamps to Integer.MAX_VALUE, fails the test and stays in double form.
        if (val == (int) val)
            return String.valueOf( (int) val);
        else
            return String.valueOf( val);
    }


    private void cancel()
    {
        // Discards the dialog without touching the canvas.
        dialog.dispose();
    }


    private void close()
    {
        // Called after OK, whether or not the size actually changed.
        dialog.dispose();
    }


    private void setCanvasSize()
    {
        double dbW;
        double dbH;
        try {
            // A parse error or a value below 1 shows the warning and returns, leaving the dialog
            // open so the user can correct it.
            dbW = Double.parseDouble( jtWidth.getText());
            dbH = Double.parseDouble( jtHeight.getText());
            if (dbW < 1 || dbH < 1)
                throw new NumberFormatException(); // 1 inch is the min
        } catch (Exception e) {
            showNumberMessage();
            return;
        }

        // check to see if the canvas size has really changed
        double curW = digitalCanvas1.getCanvasWidth();
        double curH = digitalCanvas1.getCanvasHeight();
        // Exact comparison: if both values are unchanged, nothing is written or saved and the
        // dialog simply closes.
        if (curW != dbW || curH != dbH)
        {
            boolean resize = jcResize.isSelected();
            // Resize branch: layers keep their percentage positions, so they stretch with the
            // canvas. Only text layers need to be told to recompute their image size.
            if (resize)
            {
                digitalCanvas1.setCanvasWidth( dbW);
                digitalCanvas1.setCanvasHeight( dbH);
                // Called after both dimensions are set so the designer lays out the new size.
                templateDesigner.revalidateCanvasSize();

                // revalidate any text layers
                ArrayList layers = digitalCanvas1.getLayers();
                Iterator iter = layers.iterator();
                while( iter.hasNext() )
                {
                    Layer layer = (Layer) iter.next();
                    if (layer instanceof TextLayer)
                        ((TextLayer) layer).getTextImage().updateLayerSize();
                }

                digitalCanvas1.setCanvasModified( true);
                digitalCanvas1.repaint();

                // save it
                templateDesigner.saveCanvas();
            }
            else
            {
                // recaculate the x and y percentages of the layers
                double oW = curW;
                double oH = curH;
                double nX = (dbW - curW) / 2.0;
                double nY = (dbH - curH) / 2.0;


                // size of the screen display
                Dimension dim = digitalCanvas1.getSize();

                // recaculate each layer (x,y) perecntage
                ArrayList layers = digitalCanvas1.getLayers();
                for (Iterator itr = layers.iterator(); itr.hasNext() ;)
                {
                    Layer l = (Layer) itr.next();
                    // Fractions of the old canvas, multiplied by the old inches on the next step
                    // to give inches.
                    Rectangle2D r = l.getLayerPercentagePosition();

                    // convert to non percentage
                    r.setRect( (r.getX() * oW), (r.getY() * oH),
                        (r.getWidth() * oW), (r.getHeight() * oH));

                    // now convert to the position on the resized canvas display
                    r.setRect( ((r.getX() + nX) / dbW) * dim.getWidth(),
                        ((r.getY() + nY) / dbH) * dim.getHeight(),
                        (r.getWidth() / dbW) * dim.getWidth(),
                        (r.getHeight() / dbH) * dim.getHeight());
                    // Receives a rectangle in display pixels, which is the fraction of the new
                    // canvas multiplied by the display dimension.
                    l.setLayerLocation( r);
                }

                // resize the canvas
                digitalCanvas1.setCanvasWidth( dbW);
                digitalCanvas1.setCanvasHeight( dbH);
                // Runs only after every layer has been placed, because the placement math relies
                // on the old width and height.
                templateDesigner.revalidateCanvasSize();


                // make sure all layers are inside canvas
                for (Iterator itr = layers.iterator(); itr.hasNext() ;)
                {
                    Layer l = (Layer) itr.next();
                    // After shrinking, the centred layers may overhang the canvas edges, so each
                    // one is pulled back inside.
                    l.constrainLayer();
                }

                digitalCanvas1.setCanvasModified( true);

                // save it
                templateDesigner.saveCanvas();
            }
        }

        close();
    }



    private void showNumberMessage()
    {
        String msg = "<html>Please use numbers greater than 1!";
        // The warning is owned by the dialog. The message states "greater than 1", but
        // setCanvasSize accepts exactly 1.
        SwingUtils.showMessageLater( dialog, msg, "Numbers Only", JOptionPane.WARNING_MESSAGE);
    }


    public void actionPerformed( ActionEvent ae)
    {
        String cmd = ae.getActionCommand();
        // A null command and any unknown command are both ignored.
        if (cmd == null)
            return;

        if (cmd.equals("cancel"))
            cancel();
        else if (cmd.equals("ok"))
            setCanvasSize();
    }


    public void insertUpdate( DocumentEvent e)
    {
        // All three document event kinds are routed to updateText.
        updateText( e);
    }


    public void removeUpdate( DocumentEvent e)
    {
        updateText( e);
    }


    public void changedUpdate( DocumentEvent e)
    {
        updateText( e);
    }


    private void updateText( DocumentEvent e)
    {
        String name = (String) e.getDocument().getProperty( "name");
        // Documents without the "name" tag are ignored.
        if (name == null)
            return;

        String text = null;
        try {
            text = e.getDocument().getText( 0, e.getDocument().getLength());
        } catch (BadLocationException ble) {
            SwingUtils.showMessageLater( templateDesigner, new StringBuffer( "<html>There was a problem saving your preferences. <p>Please notify Acme Photo of the folloing error : <p><p>").append( ble).toString(),
                                   "Error", JOptionPane.ERROR_MESSAGE);
            return;
        }

        if (name.equals("width"))
        {
            if (settingWidth)
                return;

            if (!jcConstrainProportions.isSelected())
                return;

            // Empty text is skipped, so clearing a field before typing raises no warning. Input
            // such as "-" still fails to parse and shows the warning.
            if ("".equals( text))
                return;

            // get the width as a double
            double dbW;
            try {
                dbW = Double.parseDouble( jtWidth.getText());
            } catch (Exception ee) {
                showNumberMessage();
                return;
            }

            // get the aspect ratio
            double dbAR = digitalCanvas1.getCanvasWidth() / digitalCanvas1.getCanvasHeight();

            // set the value of the new height
            String val = getStringVal( dbW / dbAR);
            // Without this flag, setting the height would fire the height branch, which would
            // rewrite the width while it is being edited.
            settingHeight = true;
            jtHeight.setText( val);
            settingHeight = false;
        }
        else if (name.equals("height"))
        {
            if (settingHeight)
                return;

            if (!jcConstrainProportions.isSelected())
                return;

            if ("".equals( text))
                return;

            // get the height as a double
            double dbH;
            try {
                dbH = Double.parseDouble( jtHeight.getText());
            } catch (Exception ee) {
                showNumberMessage();
                return;
            }

            // get the aspect ratio
            double dbAR = digitalCanvas1.getCanvasWidth() / digitalCanvas1.getCanvasHeight();

            // set the value of the new width
            String val = getStringVal( dbH * dbAR);
            settingWidth = true;
            jtWidth.setText( val);
            settingWidth = false;
        }

    }




    // ---------------------------- WindowListener Methods -------------------------------

    public void windowIconified( WindowEvent we)    {    }

    public void windowDeiconified( WindowEvent we)    {    }

    public void windowActivated( WindowEvent we)    {    }

    public void windowDeactivated( WindowEvent we)    {    }

    public void windowOpened( WindowEvent we)    {    }

    public void windowClosed( WindowEvent we)    {    }


    /**
     *	Dialog is closing, discard the changes.
     */
    public void windowClosing( WindowEvent e)
    {
        // Closing from the title bar behaves like Cancel, so no size change is applied.
        cancel();
    }

}
