/*
 * Builds a mat's openings from a layout description and paints them as white shapes on a black
 * panel. setupLayout reads each layout entry's attribute strings, scales them from album units to
 * mat pixels and centres them on the mat plus its offset. It then replaces mapLayout with a map
 * from layout id to shape, recording along the way each entry's size text, its rotation in degrees
 * and whether its border is drawn. paint draws the panel first and then the openings; rotateLayout
 * lets subclasses turn the graphics about an opening's centre.
 */
package com.torberel.client.album;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.swing.JPanel;

public class AlbumMat extends JPanel {
	protected Map mapLayout = null;
	protected Map mapLayoutSizes = null;
	protected Dimension dimAlbumDimension = null;
	protected String strMatLayoutID = null;
	protected Dimension dimMatOffset = null;
	protected Dimension dimMatDimension = null;
	/**
	 * Rotations in degrees, keyed by layout id; setupLayout adds to this map and to the border
	 * list without clearing them.
	 */
	protected Map mapRotations = new HashMap();
	protected ArrayList lstDrawLayoutBorders = new ArrayList( 4 );
	/**
	 * Ids follow the iteration order of the layout map passed in, which for a HashMap is not
	 * insertion order.
	 */
	protected ArrayList listOfLayoutIdsInOrder = null;
	/**
	 * Scale percent per axis on top of the mat-to-album ratio; 100 means no extra scaling.
	 */
	protected Dimension dimMatPercent = null;

	public AlbumMat( Map mapLayout, String strMatLayoutID, Dimension dimMatDimension, Dimension dimMatOffset, Dimension dimAlbumDimension ) {
		this.mapLayout = mapLayout;
		this.dimAlbumDimension = dimAlbumDimension;
		this.dimMatOffset = dimMatOffset;
		this.dimMatDimension = dimMatDimension;

		setPreferredSize( dimMatDimension );
		setBackground( Color.black );
		mapLayoutSizes = new HashMap();
		this.dimMatPercent = new Dimension( 100, 100 );
		setMatLayoutID( strMatLayoutID );
		setupLayout( mapLayout );
	}

	public AlbumMat( Map mapLayout, String strMatLayoutID, Dimension dimMatDimension, Dimension dimMatOffset, Dimension dimAlbumDimension, Dimension dimPercent ) {
		this.mapLayout = mapLayout;
		this.dimAlbumDimension = dimAlbumDimension;
		this.dimMatOffset = dimMatOffset;
		this.dimMatDimension = dimMatDimension;

		setPreferredSize( dimMatDimension );
		setBackground( Color.black );
		this.mapLayoutSizes = new HashMap();
		this.dimMatPercent = dimPercent;
		setMatLayoutID( strMatLayoutID );
		setupLayout( mapLayout );
	}

	/**
	 * Example: an album 1000 wide, a mat 500 wide, offset 0 and 100 percent give xRatio 0.5 and
	 * centre x 250. An entry with Width 200 and OffsetX 100 becomes 100 wide, and its left edge is
	 * 250+50-50 = 250, so it spans 250 to 350.
	 */
	public void setupLayout( Map mapNewLayout ) {
		if( mapNewLayout != null ) {
		    mapLayoutSizes.clear();
			Map tempLayout = new HashMap();
			// getWidth returns a double, so the percent divides without truncation; 50 gives 0.5.
			double xRatio = dimMatDimension.getWidth() / dimAlbumDimension.getWidth() * ( dimMatPercent.getWidth() / 100 );
			double yRatio = dimMatDimension.getHeight() / dimAlbumDimension.getHeight() * ( dimMatPercent.getHeight() / 100 );


			double dbCenterX = ( dimMatDimension.getWidth() / 2 ) + dimMatOffset.getWidth();
			double dbCenterY = ( dimMatDimension.getHeight() / 2 ) + dimMatOffset.getHeight();
			double dbMatX = 0;
			double dbMatY = 0;
			double dbMatW = 0;
			double dbMatH = 0;
			listOfLayoutIdsInOrder = new ArrayList();
			String strW = null;
			String strH = null;
			Iterator itr = mapNewLayout.entrySet().iterator();
			while( itr.hasNext() ) {
				Map.Entry me = ( Map.Entry ) itr.next();
				Map attrs = ( Map ) me.getValue();
				strW = ( String ) attrs.get( "Width" );
				strH = ( String ) attrs.get( "Height" );
				// Stores the raw attribute text, for example "200x150", not the scaled size.
				mapLayoutSizes.put( me.getKey(), strW + "x" + strH );
				listOfLayoutIdsInOrder.add( me.getKey() );
				dbMatW = xRatio * parseDouble( strW );
				dbMatH = yRatio * parseDouble( strH );
				dbMatX = xRatio * parseDouble( ( String ) attrs.get( "OffsetX" ) );
				dbMatX = dbCenterX + dbMatX - ( dbMatW / 2 );
				dbMatY = yRatio * parseDouble( ( String ) attrs.get( "OffsetY" ) );
				dbMatY = dbCenterY + dbMatY - ( dbMatH / 2 );

				String strShape = ( String ) attrs.get( "Shape" );
				Shape aShape = getShape( dbMatX, dbMatY, dbMatW, dbMatH, strShape, attrs );
				// The result is discarded. An unrecognised Shape name makes getShape return null,
				// and this call then throws NullPointerException.
				aShape.getBounds2D();
				tempLayout.put( me.getKey(), aShape );
				String rotation = ( String ) attrs.get( "Rotation" );
				if( rotation != null ) {
					try {
						// A rotation that will not parse is logged and the entry keeps no
						// rotation.
						mapRotations.put( me.getKey(),new Double( rotation ) );
					} catch ( Exception e ) {
						System.err.println( " ERROR TRYING TO READ ROTATION IN ALBUMMAT " + e );
						e.printStackTrace();
					}
				}
				String strDrawBorder = ( String ) attrs.get( "DrawLayoutBorder" );
				if( "true".equals( strDrawBorder ) )
					lstDrawLayoutBorders.add( me.getKey() );
			}

			// From here on mapLayout maps ids to shapes rather than to attribute maps, which is
			// what paintMat expects.
			mapLayout = tempLayout;
		} else {
			if( mapLayout != null ) {
				mapLayout.clear();
				mapLayoutSizes.clear();
				listOfLayoutIdsInOrder.clear();
			}
		}
	}

	/**
	 * Non-numeric text throws NumberFormatException and null throws NullPointerException from
	 * Double.valueOf; text that parses to NaN or an infinity is passed on to Integer.parseInt.
	 */
	public double parseDouble( String str ) {
		double d = Double.valueOf( str ).doubleValue();
		if( Double.isNaN( d ) || Double.isInfinite( d ) ) {
			d = Integer.parseInt( str );
		}
		return d;
	}

	public void setMatLayoutID( String strID ) {
		strMatLayoutID = strID;
	}

	public void paint( Graphics g ) {
		// The background and any children are drawn first, so the openings paint over them.
		super.paint( g );
		paintMat( (Graphics2D)g );
	}

	/**
	 * Fills every opening white and ignores rotation; subclasses override this to draw something
	 * else.
	 */
	public void paintMat( Graphics2D g2 ) {
		if( mapLayout != null ) {
			Shape aShape = null;
			g2.setColor( Color.white );
			Iterator itr = mapLayout.values().iterator();
			while( itr.hasNext() ) {
				aShape = ( Shape ) itr.next();

				g2.fill( aShape );
			}
		}
	}

	/**
	 * A Custom outline comes from the Shape stored under File. It is copied into a GeneralPath,
	 * scaled so its bounds become dbMatW by dbMatH, then translated so its bounds' corner lands on
	 * (dbMatX, dbMatY). For example, bounds x 10 and width 20 scaled to width 100 move to 50, and
	 * the translation dbMatX-50 brings them to dbMatX. Other names are matched case-sensitively,
	 * and any unknown name returns null.
	 */
	protected Shape getShape( double dbMatX, double dbMatY, double dbMatW, double dbMatH, String strShape, Map attrs ) {
		if(strShape.equalsIgnoreCase("Custom")){ //custom matting
			Shape aShape =new GeneralPath((Shape)attrs.get("File"));
			Rectangle2D bounds=aShape.getBounds2D();
			AffineTransform trans=new AffineTransform();
			trans.scale(dbMatW/bounds.getWidth(),dbMatH/bounds.getHeight());
			((GeneralPath)aShape).transform(trans);
			trans=new AffineTransform();
			trans.translate(dbMatX-bounds.getX()*dbMatW/bounds.getWidth(),dbMatY-bounds.getY()*dbMatH/bounds.getHeight());
			((GeneralPath)aShape).transform(trans);
			return aShape;
		}else{
			if( strShape.equals( "Rectangle" ) || strShape.equals( "Square" ) ) {
				return new Rectangle2D.Double( dbMatX, dbMatY, dbMatW, dbMatH );
			} else if( strShape.equals( "Ellipse" ) || strShape.equals( "Circle" ) || strShape.equals( "Oval" ) ) {
				return new Ellipse2D.Double( dbMatX, dbMatY, dbMatW, dbMatH );
			} 
		}
		return null;
	}

	public String getMatLayoutID() {
		return strMatLayoutID;
	}

	public Dimension getMatDimension() {
		return dimMatDimension;
	}

	public Dimension getAlbumDimension() {
		return dimAlbumDimension;
	}

	public Map getMapLayout() {
		return mapLayout;
	}

	public Map getMapLayoutSizes() {
		return mapLayoutSizes;
	}

	public Dimension getMatOffset() {
		return dimMatOffset;
	}

	/**
	 * Rotates g2 about the centre of bounds by the layout's rotation, if it has one.
	 * @return the transform before rotating, or null if the layout has no rotation
	 */
	protected AffineTransform rotateLayout( String layoutID, Rectangle bounds, Graphics2D g2 ) {
		if( !mapRotations.containsKey( layoutID ) ) {
			return null;
		}
		double db = ( ( Double ) mapRotations.get( layoutID ) ).doubleValue();
		// Stored in degrees; Graphics2D.rotate takes radians.
		db = Math.toRadians( db );
		double w = bounds.x + bounds.getWidth() / 2;
		double h = bounds.y + bounds.getHeight() / 2;
		// Callers restore this transform with setTransform after drawing the rotated opening.
		AffineTransform currentTransform = g2.getTransform();
		g2.rotate( db, w, h );
		return currentTransform;
	}

	public void dispose() {
	}

}
