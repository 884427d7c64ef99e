/*
 * Holds a tagged width and height and gives it value behaviour for sorting, comparison and
 * hashing. Sizes are ordered first by area and then by width. Equality and the hash use only width
 * and height, so two sizes with different tags but the same dimensions are equal.
 */
package com.torberel.core.system;

public class ProductSize implements Comparable, Cloneable
{
	private String	mSizeLotTag = null;
	public double	mSizeLotWdt = 0.0d;
	public double	mSizeLotHgt = 0.0d;
	
	public ProductSize(String sizeLotTag, double sizeLotWdt, double sizeLotHgt)
	{
		mSizeLotTag = sizeLotTag;
		mSizeLotWdt = sizeLotWdt;
		mSizeLotHgt = sizeLotHgt;
	}
	
	/**
	 * Unboxes the arguments, so a null width or height throws NullPointerException here.
	 */
	public ProductSize(String sizeLotTag, Double sizeLotWdt, Double sizeLotHgt)
	{
		mSizeLotTag = sizeLotTag;
		mSizeLotWdt = sizeLotWdt.doubleValue();
		mSizeLotHgt = sizeLotHgt.doubleValue();
	}

	public int compareTo(Object object)
	{
		// Starts at 1, so any argument that is not a ProductSize, including null, sorts this size
		// after it.
		int			resultCode = 1;
		ProductSize	that;
		
		if (object instanceof ProductSize)
		{
			that = (ProductSize) object;
			double	thisSize = this.mSizeLotWdt * this.mSizeLotHgt;
			double	thatSize = that.mSizeLotWdt * that.mSizeLotHgt;
			
			// Area decides first, then width; for example 2x6 against 3x4 gives equal areas of 12,
			// and width 2 < 3 gives -1.
			resultCode = (thisSize < thatSize ? -1 : (thisSize > thatSize ? 1 : (this.mSizeLotWdt < that.mSizeLotWdt ? -1 : (this.mSizeLotWdt > that.mSizeLotWdt ? 1 : 0))));
		}
		
		return resultCode;
	}

	public String toString()
	{
		// Returns the tag alone, which may be null, not the dimensions.
		return (this.mSizeLotTag);
	}

	public Object clone()
	{
		return(new ProductSize(this.mSizeLotTag, this.mSizeLotWdt, this.mSizeLotHgt));
	}
	
	public boolean equals(Object object)
	{
		boolean	returnCode = false;
		ProductSize	that;
		
		if (object instanceof ProductSize)
		{
			that = (ProductSize) object;
			// Uses primitive ==, so 0.0 and -0.0 count as equal, and a NaN dimension is never
			// equal to anything.
			returnCode = (this.mSizeLotWdt == that.mSizeLotWdt && this.mSizeLotHgt == that.mSizeLotHgt);
		}

		return (returnCode);
	}

	public int hashCode()
	{
		// Adding 0.0 turns -0.0 into 0.0, which equals treats as the same value.
		long	wdtBits = Double.doubleToLongBits(this.mSizeLotWdt + 0.0d);
		long	hgtBits = Double.doubleToLongBits(this.mSizeLotHgt + 0.0d);
		return (31 * (int) (wdtBits ^ (wdtBits >>> 32)) + (int) (hgtBits ^ (hgtBits >>> 32)));
	}
}
