/*
 * A cover mat that paints one line of text, in its own colour and centred horizontally, over a
 * chosen background instead of white openings; its mat offset is always zero. createClone rebuilds
 * the same layout and colours at a new size and font size.
 */
package com.torberel.client.album;

import com.torberel.utils.SystemPreferences;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.util.Map;

public class AlbumMatCover extends AlbumMat {
	private Color textColor = Color.white;
	/**
	 * Stays -1 only until a constructor runs; the first constructor uses 24.
	 */
	private int intFontSize = -1;
	private String coverText = "Cover";
	private AlbumMatCover parent = null;
	
	public AlbumMatCover( Map mapLayout, String strMatLayoutID, Dimension dimMatDimension, Dimension dimAlbumDimension, Color bgColor, Color fontColor ) {
		super( mapLayout, strMatLayoutID, dimMatDimension, new Dimension( 0, 0 ), dimAlbumDimension );
		super.setBackground( bgColor );
		textColor = fontColor;
		intFontSize = 24;
	}

	public AlbumMatCover( Map mapLayout, String strMatLayoutID, Dimension dimMatDimension, Dimension dimAlbumDimension, Color bgColor, Color fontColor, int intFontSize ) {
		super( mapLayout, strMatLayoutID, dimMatDimension, new Dimension( 0, 0 ), dimAlbumDimension );
		super.setBackground( bgColor );
		textColor = fontColor;
		this.intFontSize = intFontSize;
	}
	
	public AlbumMatCover( Map mapLayout, String strMatLayoutID, Dimension dimMatDimension, Dimension dimAlbumDimension, Color bgColor, Color fontColor, int intFontSize, AlbumMatCover parent ) {
		super( mapLayout, strMatLayoutID, dimMatDimension, new Dimension( 0, 0 ), dimAlbumDimension );
		super.setBackground( bgColor );
		textColor = fontColor;
		this.intFontSize = intFontSize;
		this.parent = parent;
	}
	
	public void paintMat( Graphics2D g2 ) {
		// Mac uses a different script font; Font falls back to a default family when the named one
		// is not installed.
		Font thisFont = new Font( "Monotype Corsiva", Font.BOLD, intFontSize );
		if( SystemPreferences.isMac )
			thisFont = new Font("Apple Chancery", Font.BOLD, intFontSize);
		g2.setFont( thisFont );
		g2.setColor( textColor );
		
		g2.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON );
		FontMetrics metrics = g2.getFontMetrics();
		
		// x centres the text's width across the mat, and the mat's vertical middle is used as the
		// baseline, so the text sits just above centre; null text draws nothing.
		if( coverText != null ) g2.drawString( coverText, ( int ) ( ( getMatDimension().getWidth() / 2 ) - ( metrics.stringWidth( coverText ) / 2 ) ), ( int ) ( getMatDimension().getHeight() / 2 ) );
	}
	
	public AlbumMatCover createClone( Dimension dimNewDimension, int fontSize ) {
		// The clone has no parent and shows the default "Cover" text, because neither the parent
		// nor the cover text is passed on.
		return new AlbumMatCover( mapLayout, strMatLayoutID, dimNewDimension, dimAlbumDimension, getBackground(), textColor, fontSize );
	}
	
	public void setCoverText( String text ) {
		this.coverText = text;
	}
	
	public void setTextColor( Color c ) {	
		textColor = c;
	}
	
	public Color getTextColor() {	
		return textColor;
	}
	
	/**
	 * Returns the cover given to the eight-argument constructor, and null for covers built any
	 * other way.
	 */
	public AlbumMatCover getaAlbumPageParent() {
		return parent;
	}
	
}
