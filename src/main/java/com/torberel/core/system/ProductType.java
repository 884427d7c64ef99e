/*
 * Describes a product type whose identity is an integer identifier and whose name is used only for
 * display. Each constructor reduces its input to an Integer and a non-null name, then passes them
 * to construct. A null name becomes an empty string. The identifier drives equality, the hash,
 * ordering and the two type tests.
 */
package com.torberel.core.system;

public class ProductType implements Comparable
{
	/**
	 * Identifier values that mark the two product kinds tested by isPortfolioProduct and
	 * isIndividualProduct.
	 */
	private static final Integer	ETagPortfolioProduct = new Integer("1");
	private static final Integer	ETagIndividualProduct = new Integer("2");
	
	private Integer	mProductTypeIden;
	private String	mProductTypeName;
	
	public ProductType(Integer productTypeIden, String productTypeName)
	{
		// Only this constructor checks for a null identifier; the other two fail while parsing or
		// boxing instead.
		if (productTypeIden == null)
			throw new IllegalArgumentException("Product Type Identifier cannot be null");
		if (productTypeName == null)
			productTypeName = new String("");
		
		construct(productTypeIden, productTypeName);
	}
	
	public ProductType(String productTypeIden, String productTypeName)
	{
		// Parses the text as a decimal integer; text that is not numeric, or null, throws
		// NumberFormatException.
		Integer	iden = new Integer(productTypeIden);
		
		if (productTypeName == null)
			productTypeName = new String("");
		
		construct(iden, productTypeName);
	}
	
	public ProductType(int productTypeIden, String productTypeName)
	{
		if (productTypeName == null)
			productTypeName = new String("");
		
		construct(new Integer(productTypeIden), productTypeName);
	}
	
	private void construct(Integer productTypeIden, String productTypeName)
	{
		mProductTypeIden = productTypeIden;
		mProductTypeName = productTypeName;
	}
	
	public final boolean isPortfolioProduct()
	{
		return(this.mProductTypeIden.equals(ProductType.ETagPortfolioProduct));
	}
	
	public final boolean isIndividualProduct()
	{
		return(this.mProductTypeIden.equals(ProductType.ETagIndividualProduct));
	}
	
	public final Integer getProductTypeIden()
	{
		return(this.mProductTypeIden);
	}
	
	public final String getProductTypeName()
	{
		return(this.mProductTypeName);
	}
	
	public String toString()
	{
		return(this.mProductTypeName);
	}
	
	public Object clone()
	{
		return(new ProductType(this.mProductTypeIden, this.mProductTypeName));
	}
	
	public boolean equals(Object object)
	{
		boolean		returnCode = false;
		ProductType	that;
		
		if (object instanceof ProductType)
		{
			that = (ProductType) object;
			// The name is ignored, so types with the same identifier but different names are
			// equal.
			returnCode = (this.mProductTypeIden.equals(that.mProductTypeIden));
		}
		
		return (returnCode);
	}
	
	public int hashCode()
	{
		return(this.mProductTypeIden.hashCode());
	}
	
	public int compareTo(Object object)
	{
		// Casts without a check, so a non-ProductType argument throws ClassCastException, whereas
		// equals returns false for it.
		ProductType	that = (ProductType) object;

		return(this.mProductTypeIden.compareTo(that.mProductTypeIden));
	}
}
