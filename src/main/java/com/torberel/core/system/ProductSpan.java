/*
 * Wraps an integer span count as a value object that is comparable, cloneable and hashable. Every
 * operation delegates to the wrapped Integer.
 */
package com.torberel.core.system;

public class ProductSpan implements Comparable, Cloneable
{
	private Integer	mProductSpan = null;
	
	public ProductSpan(int productSpan)
	{
		mProductSpan = new Integer(productSpan);
	}
	
	public ProductSpan(Integer productSpan)
	{
		// A null argument is stored as is, and every later method then throws
		// NullPointerException.
		mProductSpan = productSpan;
	}
	
	public int compareTo(Object object)
	{
		int			resultCode = 1;
		ProductSpan	that;
		
		if (object instanceof ProductSpan)
		{
			that = (ProductSpan) object;
			// Uses numeric Integer order; a non-ProductSpan argument, including null, keeps the
			// result at 1.
			resultCode = this.mProductSpan.compareTo(that.mProductSpan);
		}
		
		return resultCode;
	}
	
	public String toString()
	{
		return (this.mProductSpan.toString());
	}
	
	public int span()
	{
		return(this.mProductSpan.intValue());
	}
	
	public Object clone()
	{
		// The clone shares the same immutable Integer.
		return(new ProductSpan(this.mProductSpan));
	}
	
	public boolean equals(Object object)
	{
		boolean		returnCode = false;
		ProductSpan	that;
		
		if (object instanceof ProductSpan)
		{
			that = (ProductSpan) object;
			returnCode = (this.mProductSpan.equals(that.mProductSpan));
		}
		
		return (returnCode);
	}
	
	public int hashCode()
	{
		return (this.mProductSpan.hashCode());
	}
}
