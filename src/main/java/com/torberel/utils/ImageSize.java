package com.torberel.utils;

import com.torberel.client.ImageMain;
import com.torberel.client.ImageProject;

import java.awt.Dimension;
import java.text.DecimalFormat;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ImageSize {
	
	public static final ImageSize 
		COMPOSITE_DUMMY_SIZE = new ImageSize( 0.0, 0.0 );
	public final static String WIDTH 			= 	"width"; // name of width
	public final static String HEIGHT			= 	"height";// name of elemet for height
	public final static String PRICE			= 	"price";//tag name of value for price
	public final static String SIZE_DESCRIPTION = 	"description"; //tag name of developer specified description of a size or null if none given
	public final static String ORDER_MULTIPLE 	= 	"order-multiple";  //tag name of multiple allowed for this size
	public final static String PIXEL_X_MIN		=	"x-pixel-min";//tag name of minimum pixels in the x for printing this size or null for no minimum
	public final static String PIXEL_Y_MIN		=	"y-pixel-min";//tag name of minimum pixels in the y for printing this size or null for no minimum
	public final static String IS_STD_PRINT_SIZE=	"is-standard-print-size";
	public final static String SIZE_ID			=	"size-id";
	public final static String ID				=	"id";
	public final static String VISIBLE				= "visible";
	public final static String DEPRECATED		= "deprecated";		
	public final static String GROUP		= "product-group";
	
	protected Dimension minRes = null;
	protected double width;
	protected double height;
	protected double price = 0.0; //default 2 decimal price value
	private int orderMultiple = 1; //amount ordered by default
	protected String strDescription = null; //allow for renaming of standard sizes
	protected boolean isStdPrintSize = true;
	protected String id = null;
	protected boolean bVisible = true;
	private boolean bDeprecated = false;
	private String groupName = "Standard Products";
		
	/**creates a new instance of ImageSize 
	 */	
	public ImageSize( String description, String id ) {
		// Width and height stay 0 here, and the 2x3 preset swap is not applied.
		super();
		strDescription = description;
		this.id = id;
	}
	
	/**
	 * creates a new instance of ImageSize 
	 * @param width the width of this image size
	 * @param height the height of this image size
	 */
	public ImageSize( double width, double height )
	{
		this( width, height, 0.0, null, 1, null, true, "Standard Products" );
	}
	
	/**
	 * @param width width of image
	 * @param height height of image
	 * @param price price for one order of this size
	 * @param orderMultiple multiple ordered for this size
	 * @param strDescription developer specified description of this size
	 *        (null for none)
	 * @param id id of this size (null for none)
	 * @param standProd true if this is a standard product 
	 * @param groupName product group of this size
	 */
	public ImageSize( double width, double height, double price,
					  String strDescription, int orderMultiple, 
					  String id, boolean standProd, String groupName ) {
		/** preset hack: a 2x3 size becomes 2.5x3.5 when bIsMillers is set */
		if(ImageMain.mainImageMain.bIsMillers && width == 2 && height == 3)
		{
			// Only an exact 2x3 is swapped; a 3x2 keeps its size.
			width = 2.5;
			height = 3.5;
		}
		/* end preset hack */
		
		this.orderMultiple = orderMultiple;
		this.width = width;
		this.height = height;
		this.price = price;
		this.strDescription= strDescription;
		this.id = id;
		this.isStdPrintSize = standProd;
		this.groupName = groupName;
	}
	
	
	
	/**
	 * Width, height and price are required. A missing or malformed value prints its stack trace
	 * and ends in an Exception carrying the cause's text. Order multiple defaults to 1, visible to
	 * true, deprecated to false, and group to "Standard Products".
	 */
	public ImageSize(Element elem) throws Exception {
		try {
			width = Double.parseDouble(XmlUtils.getNodeValue(elem, ImageSize.WIDTH));
			height = Double.parseDouble(XmlUtils.getNodeValue(elem, ImageSize.HEIGHT));
			price = Double.parseDouble(XmlUtils.getNodeValue(elem, ImageSize.PRICE));
			String value = XmlUtils.getNodeValue(elem, ImageSize.ORDER_MULTIPLE);
			if(value != null)
			{
				orderMultiple = Integer.parseInt(value);
			}
			else
			{
				orderMultiple = 1;
			}
			
			value = XmlUtils.getNodeValue(elem, ImageSize.VISIBLE);
			// Case-insensitive match, so "True" and "TRUE" both count; any other text means false.
			bVisible = (value != null) ? value.toUpperCase().equals("TRUE"): true;
			
			value = XmlUtils.getNodeValue(elem, ImageSize.DEPRECATED);
			bDeprecated = (value != null) ? value.toUpperCase().equals("TRUE"): false;
			
			strDescription = XmlUtils.getNodeValue(elem, ImageSize.SIZE_DESCRIPTION);
			
			this.id = XmlUtils.getNodeValue(elem, ImageSize.ID);
										
			value = XmlUtils.getNodeValue(elem, ImageSize.IS_STD_PRINT_SIZE);
			// An absent or empty tag keeps the default of true.
			if(value != null && !"".equals(value))
			{
				isStdPrintSize = "true".equalsIgnoreCase(value);
			}
			
			NodeList nList = elem.getElementsByTagName("min-resolution");
			// Only the first min-resolution element is read, and both pixel values must be
			// present. Otherwise minRes stays null, which isResoluteEnough treats as no minimum.
			if(nList != null && nList.getLength() > 0 )
			{
				String minx = XmlUtils.getNodeValue((Element)nList.item(0), ImageSize.PIXEL_X_MIN);
				String miny = XmlUtils.getNodeValue((Element)nList.item(0), ImageSize.PIXEL_Y_MIN);
				if( minx != null && miny != null )
				{
					int minW = Integer.parseInt(minx);
					int minH = Integer.parseInt(miny);
					minRes = new Dimension( minW, minH );
				}
						
			}
			value = XmlUtils.getNodeValue(elem, ImageSize.GROUP);
			groupName = (value != null)? value: "Standard Products" ;
						
		} catch(Exception e) {
			Exception ne = new Exception("There was an error opening a print size: "+e.toString());
			e.printStackTrace();
			throw ne;
		}
		
	}
	
	/**
	 * Order multiple and the standard-print flag are not copied, so they keep their defaults of 1
	 * and true. Description and id come through their getters, so a null one becomes the
	 * zero-precision name fixed at copy time. The minimum resolution is the same Dimension object.
	 */
	public ImageSize( ImageSize cloneMe )
	{
		this.width = cloneMe.getWidth();
		this.height = cloneMe.getHeight();
		this.price = cloneMe.getPrice();
		this.strDescription= cloneMe.getDescription();
		this.id = cloneMe.getID();		
		this.setMinRes(cloneMe.getMinResolution());
		this.bDeprecated = cloneMe.isDeprecated();
		this.bVisible = cloneMe.isVisible();
		this.groupName = cloneMe.getGroupName();
	}

	public ImageSize(ImageSize cloneMe, ImageProject iProj) {
		this.width = cloneMe.getWidth();
		this.height = cloneMe.getHeight();
		this.price = cloneMe.getPrice();
		this.strDescription= cloneMe.getDescription();
		this.id = cloneMe.getID(iProj);		
		this.setMinRes(cloneMe.getMinResolution());
		this.bDeprecated = cloneMe.isDeprecated();
		this.bVisible = cloneMe.isVisible();
		this.groupName = cloneMe.getGroupName();
	}

	public String getGroupName() {
		return groupName;
	}

	public void setMinRes(Dimension minRes) {
		this.minRes = minRes;
	}

	/**
	 * Tests the Image resolution versus the minimum requirements for printing to this
	 * size with the image in the desired orietation.
	 * @param dim the dimension of the image to test
	 * @param intCropType the desired crop type for printing and thus display of this size on screen
	 * @return true if image is Okay
	 */
	public boolean isResoluteEnough( Dimension dim, int intCropType )
	{
		if( minRes == null ) return true;
		// crop type 2 compares the image in its own orientation
		if( intCropType == 2 )
		{
			if(dim.getWidth() >= minRes.getWidth() && dim.getHeight() >= minRes.getHeight())
			{
				return true;
			}
			return false;
		}
		else
		{
			if(dim.getHeight() >= minRes.getWidth() && dim.getWidth() >= minRes.getHeight())
			{
				return true;
			}
			return false;
		}
				
	}	

	public boolean isVisible() {
		return bVisible;
	}

	public void setVisible(boolean visible) {
		bVisible = visible;
	}

	public boolean isDeprecated() {
		return bDeprecated;
	}

	/**
	 * gets the width of this ImageSize
	 * @return the width of this imagesize
	 */
	public double getWidth(){
		return width;
	}

	/**
	 * gets the height of this ImageSize
	 * @return the height of this imagesize
	 */	
	public double getHeight(){
		return height;
	}

	/**
	 * Gets the id for this size to uniquely identify it in the current 
	 * ImageMain.mainImageMain.project
	 */
	public String getID()
	{
		return getID(ImageMain.mainImageMain.getProject());
	}
	
	public String getID(ImageProject iProj){
		if(id != null) {
			return id;
		}
		// Without an id the zero-precision name is returned, so a 5 by 7 size gives "5x7".
		return this.getZeroPrecisionName();
	}
	
	/**
	 * @return true if this is a standard print size
	 */
	public boolean isStandardPrintSize() {
		return this.isStdPrintSize;
	}
	
	/**
	 * getOrderMultiple returns the allowed order amounts for this
	 * ImageSize.
	 * @return the multiple allowed for ordering this size
	 */
	public int getOrderMultiple(){
		return orderMultiple;
	}

	/**
	 * returns a string representaion of this object, whole numbers written
	 * without decimals, e.g. a 5 by 10 would be "5x10" and a 5.5 by 10
	 * would be "5.5x10"
	 */
	public String getZeroPrecisionName(){
		
		int intW = (int)width;
		int intH = (int)height;
			
		String strW = null;
		String strH = null;
		
		// A whole value drops its decimals, so 4.0 becomes "4" while 2.5 stays "2.5".
		if( intW == width )
		{
			strW = String.valueOf(intW);
		}
		else
		{
			strW = String.valueOf(width);
		}
		
		if( intH == height )
		{
			strH = String.valueOf(intH);
		}
		else
		{
			strH = String.valueOf(height);
		}
		
		return strW+"x"+strH;
	}

	
	/**
	 * @return double currentl price for this size
	 */
	public double getPrice() {
		return price;
	}

	public String getPriceText() {
		// Always two decimals in the default locale's format, so 3.5 gives "3.50". DecimalFormat
		// rounds half-even.
		DecimalFormat dFormat = new DecimalFormat("0.00");
		return dFormat.format(price);
	}
	
	public void setDescription( String des )
	{
		strDescription = des;
	}
	
	public void setIsStandardPrintSize( boolean standard )
	{
		isStdPrintSize = standard;
	}
	
	public void setIsDeprecated( boolean deprecated )
	{
		bDeprecated = deprecated;
	}
	
	public void setOrderMultiple( int qty )
	{
		orderMultiple = qty;
	}
		
	/**
	 * set the price for one order of this size
	 * @param dbPrice the price for one order
	 */
	public void setPrice( double dbPrice ) {
		price = dbPrice;
	}
	
	/**
	 * @return the name of this size as a string
	 */
	public String toString()
	{
		return getDescription();
	}

	/**
	 * @return description of this size if it was given a special name,
	 * otherwise the zero precision name
	 */
	public String getDescription()
	{
		return (strDescription != null) ? strDescription : this.getZeroPrecisionName();
	}

	/**
	 * Gets the image size area of this ImageSize
	 */
	public double getArea()
	{
		return width * height;
	}

	/**gets the inverse size of this ImageSize.
	 * getInverseSize is the same as getInverseSize( "x" )
	 * @see ImageSize#getInverseSize( java.lang.String )
	 */
	public String getInverseSize()
	{
		return getInverseSize( "x" );
	}

	/**gets the inverse size of this ImageSize with the passed
	 * string as a separator.
	 * @see ImageSize#getInverseSize()
	 */	
	public String getInverseSize( String separator )
	{
		// Uses plain double text, so a 4x6 size gives "6.0x4.0", unlike getZeroPrecisionName.
		return height+separator+width;
	}

	
	/**
	 * Gets the ratio of width to height
	 * @return width divided by height
	 */
	public double getAspectRatio()
	{
		// A height of zero gives infinity, or NaN when the width is zero too.
		return width/height;
	}

	public Dimension getMinResolution() {
		return minRes;
	}

	/**
	 * Returns the id as hash key if the project file version is above 1.0
	 * and an id is set, otherwise the smaller and larger side joined by ":".
	 */
	public String getOrderHashKey()
	{
		ImageProject iProj = ImageMain.mainImageMain.getProject();
		if( iProj != null )
		{
			double ver = iProj.getProjectFileVersion();
			if( ver > 1.0 && this.id != null )
			{
				return id;
			}
		}
		// The smaller side comes first, so 4x6 and 6x4 share the key "4.0:6.0". The id is used
		// instead only when the project file version is above 1.0.
		if( height > width )
		{
			return width+":"+height;
		}
		return height+":"+width;
	}

	public boolean isSizeEqual(ImageSize iSize) {
		if(iSize.getWidth() == width && iSize.getHeight() == height)
		{
			return true;
		}
		return false;
	}

	public boolean equals(Object obj)
	{
		boolean result = false;
		if(obj instanceof ImageSize)
		{
			ImageSize iSize = (ImageSize)obj;
			// Unlike the order hash key, this is orientation-sensitive, so 4x6 and 6x4 are not
			// equal. Sides are compared exactly as doubles.
			result = this.isSizeEqual(iSize) && this.getDescription().equals(iSize.getDescription());
		}
		return result;
	}

	public void toXml(Document doc, Element elem) {

		elem.appendChild(XmlUtils.createNode(doc, ImageSize.PRICE, String.valueOf(this.getPrice())));
		elem.appendChild(XmlUtils.createNode(doc, ImageSize.WIDTH, String.valueOf(this.getWidth())));
		elem.appendChild(XmlUtils.createNode(doc, ImageSize.HEIGHT, String.valueOf(this.getHeight())));
		// A null description is saved as the zero-precision name, so reloading gives a size with
		// that text as its explicit description.
		elem.appendChild(XmlUtils.createNode(doc, ImageSize.SIZE_DESCRIPTION, String.valueOf(this.getDescription())));
		elem.appendChild(XmlUtils.createNode(doc, ImageSize.ORDER_MULTIPLE, String.valueOf(this.orderMultiple)));
		if(this.getMinResolution() != null)
		{
			Element minResElem = doc.createElement("min-resolution");
			minResElem.appendChild(XmlUtils.createNode(doc, ImageSize.PIXEL_X_MIN, String.valueOf((this.getMinResolution()).width)));
			minResElem.appendChild(XmlUtils.createNode(doc, ImageSize.PIXEL_Y_MIN, String.valueOf((this.getMinResolution()).height)));
			elem.appendChild(minResElem);
		}
		elem.appendChild(XmlUtils.createNode(doc, ImageSize.ID, this.id));
		elem.appendChild(XmlUtils.createNode(doc, ImageSize.IS_STD_PRINT_SIZE, String.valueOf(this.isStdPrintSize)));
		elem.appendChild(XmlUtils.createNode(doc, ImageSize.VISIBLE, String.valueOf(this.bVisible)));
		elem.appendChild(XmlUtils.createNode(doc, ImageSize.DEPRECATED, String.valueOf(this.bDeprecated)));
		elem.appendChild(XmlUtils.createNode(doc, ImageSize.GROUP, this.groupName));
	}


}
