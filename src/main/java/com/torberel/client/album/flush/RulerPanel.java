package com.torberel.client.album.flush;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.MouseInputListener;

import layout.TableLayout;

/**
 *  A class which manages the creation and display of both horizontal
 * and vertical rulers which used during page design.  The rulers
 * can be displayed and hidden by invoking the showRuler() method.
 * In addition, when showing the rulers, the zero mark will be at
 * the mid point of a side.
 */
public class RulerPanel extends JPanel implements MouseInputListener {
   
   // the height of the ruler
   private static final double RULER_HEIGHT = 20.0;
   
   // default number of tick marks per inch
   private static final int TICKS_PER_INCH = 8;
   
   private TemplateDesigner templateDesigner = null;
   private TableLayout layout = null;
   private DigitalCanvas digitalCanvas = null;
   
   private double xtick = 0.0;
   private double ytick = 0.0;
   private Dimension canvasDim = null;   
   private Object[][] xlines = null;
   private Object[][] ylines = null;
      
   private JScrollPane container = null;
   
   private boolean showRuler = false;
   private boolean isInRuler = false;
   
   private GuideLine guideLine = null;
   
   
   
   /**
    * Constructs the RulerPanel for the given TemplateDesigner
    * @param td the designer that owns the canvas
    */
   public RulerPanel( TemplateDesigner td ) {
      this.templateDesigner = td;
      addMouseListener( this );
      addMouseMotionListener( this );
      buildDisplay();
   }
   
   /**
    * Callback invoked when the mouse button is pushed
    */
   public void mousePressed( MouseEvent e ) {

      // Returning leaves guideLine null, so the following drag and release do not move a guide.
      if( this.templateDesigner.isLayersLocked() ||
          !this.templateDesigner.areCustomGuidesEnabled() ) {
         return;
      }

      Rectangle bounds = getBounds();
      Point point = e.getPoint();
      DigitalCanvas dc = this.templateDesigner.getDigitalCanvas();

      // A press more than RULER_HEIGHT from both the left and right edges is outside the vertical
      // ruler columns, so it is treated as the top or bottom ruler. That strip is tested first.
      if( (point.x - RULER_HEIGHT) > 0 &&
          (point.x + RULER_HEIGHT) < bounds.getWidth() ) {
         // using horizontal ruler
         this.guideLine = new GuideLine( dc, 
                                             GuideLine.HORIZONTAL,
                                             0,
                                             GuideLine.TYPE_USER_DEFINED );
         setCursor( new Cursor( Cursor.MOVE_CURSOR ) );
         this.templateDesigner.getDigitalCanvas().setCursor( new Cursor( Cursor.MOVE_CURSOR ) );
      }
      else if( point.y > RULER_HEIGHT && (point.y + RULER_HEIGHT) < bounds.getHeight() ) {
         // using vertical ruler
         this.guideLine = new GuideLine( dc, 
                                             GuideLine.VERTICAL,
                                             0,
                                             GuideLine.TYPE_USER_DEFINED );
	 setCursor( new Cursor( Cursor.MOVE_CURSOR ) );
      	 this.templateDesigner.getDigitalCanvas().setCursor( new Cursor( Cursor.MOVE_CURSOR ) );
      }
      else {
         return;
      }
      dc.addGuideLine( this.guideLine );
      dc.setSelectedGuide( this.guideLine );
      dc.clearSelectedLayers();
      
   }
   
   /**
    * Callback invoked when the mouse button is let up
    */
   public void mouseReleased( MouseEvent e ) {
      DigitalCanvas dc = this.templateDesigner.getDigitalCanvas();
      // A guide dropped outside the canvas is discarded. Clearing guideLine afterwards stops later
      // drags from moving it.
      if( !dc.isMouseInCanvas() ) {
         dc.removeGuideLine( this.guideLine );
      }
      this.guideLine = null;
      setCursor( new Cursor( Cursor.DEFAULT_CURSOR ) );
      this.templateDesigner.getDigitalCanvas().setCursor( new Cursor( Cursor.DEFAULT_CURSOR ) );
   }
   
   /**
    * Callback invoked when the mouse button is clicked
    */
   public void mouseClicked( MouseEvent e ) {
   }
   
   /**
    * Callback invoked when the mouse enters the ruler
    */
   public void mouseEntered( MouseEvent e ) {
      this.templateDesigner.closeEffectsMenu();
      this.isInRuler = true;
   }
   
   /**
    * Callback invoked when the mouse exits the ruler
    */
   public void mouseExited( MouseEvent e ) {
      this.isInRuler = false;
   }
   
   public void mouseDragged( MouseEvent e ) {
      if( this.guideLine != null ) {
         DigitalCanvas dc = this.templateDesigner.getDigitalCanvas();
         Point point = e.getPoint();
         // a horizontal guide is positioned along Y
         if( this.guideLine.getOrientation() == GuideLine.HORIZONTAL ) {
            // The canvas sits inside this panel offset by the ruler strip, so subtracting its
            // location gives a position in canvas coordinates.
            this.guideLine.setPosition((int)(point.getY() - dc.getLocation().getY()));
         }
         else {
            this.guideLine.setPosition((int)(point.getX() - dc.getLocation().getX()) );
         }
         dc.invalidate();
         dc.validate();
         dc.repaint();
      }
   }
   
   public void mouseMoved( MouseEvent e ) {}


   /**
    * Checks to see if the mouse is in the ruler or not.
    * 
    * @return true if mouse over ruler and false if not.
    */
   public boolean isMouseInRuler() { return this.isInRuler; }
   
   
   /**
    * Builds the display.  Wraps this panel in a scroll pane.
    */
   private void buildDisplay() {
      double[][] size =
         {{0.0, TableLayout.PREFERRED, 0.0},   
          {0.0, TableLayout.PREFERRED, 0.0}};
      this.layout = new TableLayout(size);
      setLayout( this.layout );
      // build the scroll panel
      this.container = new JScrollPane( this );
      this.container.setBorder( null );
   }
   
   /** 
    * gets the holder of the ruler.
    * @return ruler container
     */ 
   public JScrollPane getRulerContainer() {
      return( this.container );
   }
   
   /** 
    * hides the ruler. 
     */
   private void hideRuler() {
      // Zeroing cells 0 and 2 leaves only the canvas cell in the middle taking space.
      this.layout.setColumn( 0, 0.0 );
      this.layout.setColumn( 2, 0.0 );
      this.layout.setRow( 0, 0.0 );
      this.layout.setRow( 2, 0.0 );
      this.showRuler = false;
   }
   
   /**
    * Shows or hides the rulers around the canvas and relays out
    * the display.
    *
    * @param show if true the rulers are shown, otherwise hidden
    */
   public void showRuler( boolean show ) {
      if ( show ) {
         this.layout.setColumn( 0, RULER_HEIGHT );
         this.layout.setColumn( 2, RULER_HEIGHT );
         this.layout.setRow( 0, RULER_HEIGHT );
         this.layout.setRow( 2, RULER_HEIGHT );
         this.showRuler = true;
      }
      else {
         hideRuler();
      }
      
      // Both this panel and its scroll pane are revalidated so the viewport picks up the new
      // preferred size with or without the ruler cells.
      invalidate();
      validate();
      this.container.invalidate();
      this.container.validate();
      repaint();
   }
   
      
   /**
    * Sets the digital canvas that this ruler should manage
    *
    * @param dc is the canvas to associate with this ruler
    */
   public void setCanvas( DigitalCanvas dc ) {
      // A fresh layout starts with zero-size ruler cells. showRuler at the end reapplies whatever
      // visibility was in effect before.
      removeAll();
      
      if( this.digitalCanvas != null ) {
         this.layout.removeLayoutComponent( this.digitalCanvas );
      }
      double[][] size =
         {{0.0, TableLayout.PREFERRED, 0.0},   
          {0.0, TableLayout.PREFERRED, 0.0}};
      this.layout = new TableLayout(size);
      setLayout( this.layout );
      
      this.digitalCanvas = dc;
      if( this.digitalCanvas != null ) {
         add( dc, "1,1" );
         // This fills canvasDim and the tick arrays before any paint. checkResetRuler dereferences
         // canvasDim whenever a canvas is set.
         resetRuler();
         setBackground( Color.white );
      } else {
         setBackground(null);
      }
      
      showRuler( showRuler );
   }
   
   /**
    * Sets the size of the container in this panel
    */
   public void setContainerSize( Dimension dim ) {
      this.container.setSize( dim );
      this.container.setPreferredSize( dim );
   }
   
   /**
    * Sets the size of the container in this panel
    */
   public void setContainerRect( int containerWdt, int containerHgt ) {
      setSize( containerWdt, containerHgt );
      this.container.setSize( containerWdt, containerHgt );
      this.container.setPreferredSize( new Dimension( containerWdt, containerHgt ) );
      getParent().setSize( containerWdt, containerHgt );
   }
   
   /**
    * gets the size of the container or the ruler + canvas.
    * @return dimension of the container
    */
   public Dimension getContainerSize() {
      /**
       * get the size of the page panel
       */
      JPanel boundsPanel = this.templateDesigner.getCanvasContainerBounds();
      Dimension d = null;
      
      // Without a bounds panel the scroll pane's own size is fitted instead.
      if( boundsPanel == null ) {
         d = this.container.getSize();
      } else {
         // get the template panel to set the new size properly
         d = this.templateDesigner.getCanvasContainerBounds().getSize();
      }
      
      // With no canvas there is no aspect ratio to fit, so the pane size is returned unchanged.
      if( this.digitalCanvas == null ) {
         return( d );
      }
      
      Dimension nDim = null;
      
      //grab the zoom factor
      float zoom = this.templateDesigner.getZoomFactor();
      
      // get the dimensions of the canvas
      double cw = this.digitalCanvas.getCanvasWidth();
      double ch = this.digitalCanvas.getCanvasHeight();
      
      double canvasAR = cw / ch;
      double paneAR = d.getWidth() / d.getHeight();
   
      if( this.showRuler ) {
         if( canvasAR > paneAR ) {
            // The canvas is wider than the pane, so width is the limiting side and height follows
            // from the canvas aspect ratio. Two ruler widths are taken off each side, one per edge.
            nDim = new Dimension( Math.round( (float)(d.width * zoom - RULER_HEIGHT * 2) ),
                                  Math.round( (float)((d.getWidth() / canvasAR) * zoom - RULER_HEIGHT * 2) ) );
         } else {
            nDim = new Dimension( Math.round( (float)((d.getHeight() * canvasAR) * zoom - RULER_HEIGHT * 2) ),
                                  Math.round( (float)(d.height * zoom - RULER_HEIGHT * 2) ) );
         }
         
         // This snaps the size so each tick is a whole number of pixels, at least 1. Example: a
         // 10x8 inch canvas in an 820x600 pane at zoom 1 takes the else branch and gives 710x560.
         // floor(710/10/8)=8 and floor(560/8/8)=8, so the result is 640x512.
         double dbXtick = Math.floor( nDim.getWidth() / cw / TICKS_PER_INCH );
         double dbYtick = Math.floor( nDim.getHeight() / ch / TICKS_PER_INCH );
         dbXtick = (dbXtick <= 0) ? 1 : dbXtick;
         dbYtick = (dbYtick <= 0) ? 1 : dbYtick;
         
         nDim = new Dimension( Math.round( (float)(dbXtick * cw * TICKS_PER_INCH) ),
                               Math.round( (float)(dbYtick * ch * TICKS_PER_INCH) ) );       
            
      } else {
         // Without rulers the fitted size is only scaled by zoom, with no tick snapping.
         if( canvasAR > paneAR ) {
            nDim = new Dimension( Math.round( d.width * zoom ),
                                  Math.round( (float)(d.getWidth() / canvasAR) * zoom ) );
         } else {
            nDim = new Dimension( Math.round( (float)(d.getHeight() * canvasAR) * zoom ),
                                  Math.round( d.height * zoom ) );
         }
      
      }
      return( nDim );
   }
   
   
   /** 
    * overload to get the preferred size of the ruler + canvas
    * @return dimension of the ruler and the being drawn on object
    */ 
   public Dimension getPreferredSize() {
      if( this.digitalCanvas == null ||
          this.templateDesigner.getDigitalCanvas() == null ) {
         return( super.getPreferredSize() );
      }
      Dimension d = this.digitalCanvas.getPreferredSize();
      if( !this.showRuler ) {
         return( d );
      }
      // Rulers sit on both sides, e.g. a 400x300 canvas prefers 440x340.
      Dimension dim = new Dimension( Math.round( (float)(d.width + (RULER_HEIGHT * 2)) ),
                                     Math.round( (float)(d.height + (RULER_HEIGHT * 2)) ) );
      return( dim );
   }
   
   public JComponent getContainer() {
      return( this.container );
   }   
   
   /** 
    * paints the ruler.
     * @param g graphics context of ruler
     */
    public void paint( Graphics g ) {
      super.paint( g );

      if( this.digitalCanvas == null || !this.showRuler ) {
         return;
      }
      
      // check to see if we need to reset the scale size
      if( checkResetRuler() ) {
         resetRuler();
      }
      
       Graphics2D g2 = (Graphics2D)g.create();
      
      int fontHeight = 9;
      int fontOffset = 2;
      int offsetY = 0;
      int offsetX = 0; 
   
      int paneInsetX = getInsets().left;
      int paneInsetY = getInsets().top;
 
      g2.setFont( new Font( "Ariel", Font.PLAIN, fontHeight ) );
      FontMetrics fm = g2.getFontMetrics();
      
      // Origin is moved to the top-left of the canvas cell, past the ruler strip and insets, then
      // to the horizontal midpoint where the zero mark sits.
      g2.translate( RULER_HEIGHT + paneInsetX, RULER_HEIGHT + paneInsetY );
      g2.translate( canvasDim.getWidth() / 2, 0 );
           
      // horizontal ruler
      
      // zero mark on the horizontal rulers
      g2.drawLine( 0, -1, 0, Math.round( (float)-RULER_HEIGHT ) );
      g2.drawLine( 0, canvasDim.height + 1, 0, 
                   Math.round( (float)(canvasDim.height + RULER_HEIGHT) ) );
      
      int zeroWidth = fm.stringWidth( "0" );      
      g2.drawString( "0", -zeroWidth - fontOffset, Math.round( (float)(-RULER_HEIGHT + fontHeight) ) );
      g2.drawString( "0", -zeroWidth - fontOffset, Math.round( (float)(canvasDim.height + RULER_HEIGHT) ) );
      
      // The left half is drawn first, walking away from zero in -xtick steps. Its labels get a "-"
      // prefix because they lie left of the midpoint zero.
      g2.translate( -this.xtick, 0.0 );
      double pos = this.xtick;
      for ( int i = 0; i < this.xlines.length; ++i ) {
         int tickLength = ((Integer)this.xlines[i][1]).intValue();

         // draw horizontal tick marks starting at y = 0
         g2.drawLine( 0, 0, 0, -tickLength );
         g2.drawLine( 0, canvasDim.height + offsetY,
                      0, canvasDim.height + tickLength + offsetY );
	
         if ( this.xlines[i][2] != null ) {
            // could get smart here and see how many decimal places to
            // print in the label
            String label = "-" + ((String)this.xlines[i][2]);
            int labelWidth = fm.stringWidth( label );

            // draw horizontal numbers for x ruler
            g2.drawString( label, -labelWidth - fontOffset,
                           -tickLength + fontHeight );
            g2.drawString( label, -labelWidth - fontOffset,
                           canvasDim.height + tickLength + offsetY );
         }
         g2.translate( -this.xtick, 0.0 );
         pos += this.xtick;
      }
      pos += this.xtick;
      // The first loop leaves the origin at -(n+1)·xtick and pos at (n+1)·xtick, so adding one
      // more xtick and translating by pos lands on +xtick. The positive ticks therefore start one
      // tick to the right of zero.
      g2.translate( pos, 0 );
      pos = this.xtick;
      for ( int i = 0; i < this.xlines.length; ++i ) {
         int tickLength = ((Integer)this.xlines[i][1]).intValue();

         // draw horizontal tick marks starting at y = 0
         g2.drawLine( 0, 0, 0, -tickLength );
         g2.drawLine( 0, canvasDim.height + offsetY,
                      0, canvasDim.height + tickLength + offsetY );
	
         if ( this.xlines[i][2] != null ) {
            // could get smart here and see how many decimal places to 
            // print in the label
            String label = (String)this.xlines[i][2];
            int labelWidth = fm.stringWidth( label );

            // draw horisontal numbers for x ruler
            g2.drawString( label, -labelWidth - fontOffset,
                           -tickLength + fontHeight );
            g2.drawString( label, -labelWidth - fontOffset,
                           canvasDim.height + tickLength + offsetY );
         }
         g2.translate( this.xtick, 0.0 );
         pos += this.xtick;
      }
      // After n steps the second loop has moved exactly pos to the right, so this returns the
      // origin to the horizontal zero mark at the canvas midpoint.
      g2.translate( -pos, 0 );

      // vertical ruler
      g2.translate( offsetX - (canvasDim.getWidth() / 2), ( canvasDim.getHeight() / 2 ) );
	
      // zero mark on the vertical rulers
      g2.drawLine( -1, 0, Math.round( (float)-RULER_HEIGHT ), 0 );
      g2.drawLine( canvasDim.width + 1, 0, Math.round( (float)(canvasDim.width + RULER_HEIGHT) ), 0 );
      
      g2.drawString( "0", Math.round( (float)-RULER_HEIGHT ), -fontOffset );
      g2.drawString( "0", Math.round( (float)(canvasDim.width + RULER_HEIGHT) ) - zeroWidth, -fontOffset );
      
      // Upward ticks keep unsigned labels. Only the downward loop below prefixes "-".
      g2.translate( 0, -this.ytick );
      pos = this.ytick;
      for ( int i = 0; i < this.ylines.length; ++i ) {
         int tickLength = ((Integer)this.ylines[i][1]).intValue();

         // draw vertical tick marks starting at y = 0
         g2.drawLine( 0, 0, -tickLength, 0 );
         g2.drawLine( canvasDim.width + offsetX, 0, 
                      canvasDim.width + tickLength + offsetX, 0 );
	
         if ( this.ylines[i][2] != null ) {
            // could get smart here and see how many decimal places to
            // print in the label
            String label = (String)this.ylines[i][2];
            int labelWidth = fm.stringWidth( label );

            // draw vertical numbers
            g2.drawString( label, -tickLength, -fontOffset );
            g2.drawString( label, tickLength + canvasDim.width - labelWidth, -fontOffset );
         }
         g2.translate( 0, -this.ytick );
         pos += this.ytick;
      }
      pos += this.ytick;
      // Same bookkeeping as the horizontal ruler: this moves from -(n+1)·ytick to +ytick, the
      // first tick below the vertical zero.
      g2.translate( 0, pos );
      pos = this.ytick;
      for ( int i = 0; i < this.ylines.length; ++i ) {
         int tickLength = ((Integer)this.ylines[i][1]).intValue();

         // draw vertical tick marks starting at y = 0
         g2.drawLine( 0, 0, -tickLength, 0 );
         g2.drawLine( canvasDim.width + offsetX, 0, 
                      canvasDim.width + tickLength + offsetX, 0 );
	
         if ( this.ylines[i][2] != null ) {
            // could get smart here and see how many decimal places to
            // print in the label
            String label = "-" + (String)this.ylines[i][2];
            int labelWidth = fm.stringWidth( label );

            // draw vertical numbers
            g2.drawString( label, -tickLength, -fontOffset );
            g2.drawString( label, tickLength + canvasDim.width - labelWidth, -fontOffset );
         }
         g2.translate( 0, this.ytick );
         pos += this.ytick;
      }
      g2.dispose();
      g2 = null;
   }
   
   /**
    * Closes the canvas
    */
   public void closeCanvas() {
      if( this.digitalCanvas == null ) {
         return;
      }
      remove( this.digitalCanvas );
      revalidate();
      repaint();
   }
      
   /**
    * Returns true if the ruler is currently shown, false otherwise
    *
    * @return true is ruler is shown, false otherwise
    */
   public boolean isRulerShowing() {
      return this.showRuler;
   }
   
   
   /**
    * Determines if the ruler should be reset due to a change in 
    * the underlying artwork 
    *
    * @return true if the ruler should be reset, false otherwise
    */
   private boolean checkResetRuler() {
      // change in artowork always results in change in canvas size
      return !(this.canvasDim.equals( this.digitalCanvas.getSize() ));
   }
         
   
   /**
    * Resets the rulers
    */
   private void resetRuler() {
      // canvasDim must be set before getTicksPerInch. With canvasDim null that method returns the
      // default of 8 without looking at the canvas size.
      this.canvasDim = this.digitalCanvas.getSize();
      
      // get the dimensions of the canvas
      double cw = this.digitalCanvas.getCanvasWidth();
      double ch = this.digitalCanvas.getCanvasHeight();
      
      // how many tick marks per inch
      double dbTicksPerInch = getTicksPerInch(); 
      int ticksPerInch = Math.round( (float)dbTicksPerInch );
      
      // how big should the tick spacing be.  first take the pixels that
      // the canvas occupies horizontally and divide by the canvas width,
      // resulting in a pixelsPerInch(ppi) size.  
      // then divide the ppi by the ticksPerInch size which gives us
      // how far apart each tick should be
      double dbXtick = canvasDim.getWidth() / cw / dbTicksPerInch; 
      double dbYtick = canvasDim.getHeight() / ch / dbTicksPerInch;
      
      // save off the xticks and yticks as instance variables used 
      // within paint to correctly position the ruler marks
      this.xtick = dbXtick;      
      this.ytick = dbYtick;
      
      // get two strokes, one thin and one thick
      BasicStroke thinStroke = new BasicStroke( 1.0f );
      BasicStroke thickStroke = new BasicStroke( 2.0f );
      
      // calculate the number of x tick marks to be displayed based 
      // on the size of the canvas and the number of ticks required
      // to display that size      
      int numx = Math.round( (float)(( canvasDim.getWidth() / 2.0 ) / dbXtick) );
            
      // the arrays below will be drawn into in paint method above
      this.xlines = new Object[ numx ][3];
      
      // this int value is used to determine the ticks to be drawn
      int tick = 1;
      
      // starting display ticks at X=0.
      for( int i = 0; i < numx; i++, tick++ ) {
	 // Entry i stands for tick i+1, since tick 0 is the zero mark drawn separately. Index 0 is the
	 // full inch mark, 1 the stroke, 2 the label, and only whole inches get a label.
	 if( (tick % ticksPerInch) == 0 ) {
            this.xlines[i][0] = thickStroke;
            this.xlines[i][1] = new Integer( Math.round( (float)(RULER_HEIGHT * .80 ) ) );
            // Integer division gives the whole inch count, e.g. tick 16 at 8 per inch labels "2".
            this.xlines[i][2] = String.valueOf( tick / ticksPerInch );
	 }
	 else if( (tick % (ticksPerInch / 2 )) == 0 ) {
            this.xlines[i][0] = thickStroke;
            this.xlines[i][1] = new Integer( Math.round( (float)(RULER_HEIGHT * .60 ) ) );
            this.xlines[i][2] = null;
	 }
	 else if ( (tick % (ticksPerInch / 4 )) == 0 ) {
            this.xlines[i][0] = thinStroke;
            this.xlines[i][1] = new Integer( Math.round( (float)(RULER_HEIGHT * .50 ) ) );
            this.xlines[i][2] = null;
	 }
	 else if ( (tick % (ticksPerInch / 8)) == 0 ) {
            this.xlines[i][0] = thinStroke;
            this.xlines[i][1] = new Integer( Math.round( (float)(RULER_HEIGHT * .40 ) ) );
            this.xlines[i][2] = null;
         }
	 else if( (tick % (ticksPerInch / 16 )) == 0 ) {
            this.xlines[i][0] = thinStroke;
            this.xlines[i][1] = new Integer( Math.round( (float)(RULER_HEIGHT * .30 ) ) );
            this.xlines[i][2] = null;
	 }

      }
	    
      // calculate the number of y tick marks to be displayed based 
      // on the size of the canvas and the number of ticks required
      // to display that size
      int numy = Math.round( (float)(( canvasDim.getHeight() / 2.0 ) / dbYtick) );
      this.ylines = new Object[ numy ][3];
      tick = 1;
      for( int i = 0; i < numy; i++, tick++) {
	 if( (tick % ticksPerInch) == 0 ) {
            this.ylines[i][0] = thickStroke;
            this.ylines[i][1] = new Integer( Math.round( (float)(RULER_HEIGHT * .80 ) ) );
            this.ylines[i][2] = String.valueOf( tick / ticksPerInch );
	 }
	 else if( (tick % (ticksPerInch / 2 )) == 0 ) {
            this.ylines[i][0] = thickStroke;
            this.ylines[i][1] = new Integer( Math.round( (float)(RULER_HEIGHT * .60 ) ) );
            this.ylines[i][2] = null;
	 }
	 else if ( (tick % (ticksPerInch / 4 )) == 0 ) {
            this.ylines[i][0] = thinStroke;
            this.ylines[i][1] = new Integer( Math.round( (float)(RULER_HEIGHT * .50 ) ) );
            this.ylines[i][2] = null;
	 }
	 else if ( (tick % (ticksPerInch / 8 )) == 0 ) {
            this.ylines[i][0] = thinStroke;
            this.ylines[i][1] = new Integer( Math.round( (float)(RULER_HEIGHT * .40 ) ) );
            this.ylines[i][2] = null;
         }
	 else if( (tick % (ticksPerInch / 16 )) == 0 ) {
            this.ylines[i][0] = thinStroke;
            this.ylines[i][1] = new Integer( Math.round( (float)(RULER_HEIGHT * .30 ) ) );
            this.ylines[i][2] = null;
	 }
      }
   }   
   
   
   /**
    * Returns the number ticks per inch to use
    *
    * @return number of tick marks to displays
    */
   private double getTicksPerInch() {
      double t = TICKS_PER_INCH; // default ticks per inch
      
      // if the digital canvas is not set or the panel has not
      // been built yet then return what ever is there
      if( this.digitalCanvas == null ||
          this.canvasDim == null ) {
         return ( (double)Math.round( (float)t ) );
      }
      double cw = this.digitalCanvas.getCanvasWidth();
      double ch = this.digitalCanvas.getCanvasHeight();
      double dbXtick = canvasDim.getWidth() / cw / t;      
      double dbYtick = canvasDim.getHeight() / ch / t;
      
      // Halving stops once t is no longer above 4, so the result is only ever 8 or 4. Example: 400
      // px for a 10 inch canvas is 40 px per inch, so 5 px per tick at 8 ticks and t stays 8. At
      // 200 px the spacing would be 2.5 px, under 3, so t drops to 4 and ticks are 5 px apart.
      while( (dbXtick < 3 && t > 4) ||
             (dbYtick < 3 && t > 4) ) {
         t = t / 2;
         dbXtick = (canvasDim.getWidth() / cw) / t;      
         dbYtick = (canvasDim.getHeight() / ch) / t;
      }
      return t;
      
   }
}
