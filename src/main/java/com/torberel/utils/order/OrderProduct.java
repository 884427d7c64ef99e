/*
 * Contract for an orderable product that shows its own dialog and writes itself as an
 * order-product XML element.
 */
package com.torberel.utils.order;

import java.awt.Window;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public interface OrderProduct
{
	public final static String TYPE_OVERLAY = "image-overlay";
	
	public final static String XML_ORDER_PRODUCT = "order-product";
	public final static String XML_PRODUCT_TYPE = "product-type";
	
	public Element toXml( Document doc );
	public void show(boolean show, Window parent);
	public String getType();
}
