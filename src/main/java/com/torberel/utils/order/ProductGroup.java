/*
 * Describes a named product group read from XML, along with the names of the groups it is
 * exclusive to, and checks a project's order against it. The two scans walk every image name in
 * the project, fetch that image's order quantities and test each entry above zero by its size's
 * group name. A static flag records whether any parsed group declared an exclusivity, and a shared
 * "Show All Products" group exists with an empty exclusive list.
 */
package com.torberel.utils.order;

import com.torberel.client.ImageOrder;
import com.torberel.client.ImageProject;
import com.torberel.client.Order;
import com.torberel.utils.ImageData;
import com.torberel.utils.XmlUtils;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ProductGroup
{
	public static final String STANDARD_PRODUCTS_GROUP = "Standard Products";
	/**
	 * Set once any group with an exclusiveto entry is parsed; this class never clears it.
	 */
	private static boolean thereAreGroupExclusivities = false;
	public static final String SHOW_ALL_PRODUCTS = "Show All Products";
	/**
	 * Built through the private constructor, so it has no exclusive names and leaves the flag
	 * untouched.
	 */
	private static ProductGroup allProductsGroup = new ProductGroup( SHOW_ALL_PRODUCTS );

	private String groupName = null;
	private ArrayList exclusiveToList = new ArrayList();
	
	public ProductGroup( Element elem )
	{
		groupName = XmlUtils.getNodeValue(elem,"description");
		NodeList nList = elem.getElementsByTagName("exclusiveto");
		// Each exclusiveto element adds one name, and duplicates are kept.
		for(int ct=0;ct<nList.getLength();ct++)
		{
			exclusiveToList.add( XmlUtils.getNodeValue((Element)nList.item(ct)) );
			thereAreGroupExclusivities = true;
		}
	}
	public String toString(){ return groupName; }

// returns true when the given productGroup is in the 'exclusive list' of this group
	public boolean isExclusiveTo(String exclusiveToGroupName)
	{
		return exclusiveToList.contains(exclusiveToGroupName);
	
	}

// this is called when one group would like to determine if there are any products
// that are ordered exclusive to this one
	
	public ArrayList getExclusiveToOrderedProducts( ProductGroup exGrp, ImageProject iProj)
	{
		Order order = iProj.getOrder();
		
		// Example: the scan runs only if this group lists exGrp's name, but it then collects every
		// ordered item whose group is in this group's list, not only those in exGrp.
		if( ! isExclusiveTo( exGrp.getGroupName() ) ) return new ArrayList();
		ArrayList list = new ArrayList();
		Iterator imgItr = iProj.getAllImageNames().iterator();
		while( imgItr.hasNext() )
		{
			ImageData iData = iProj.getImageData((String)imgItr.next());
			if( order.hasOrders( iData ) )
			{
				ArrayList iOrders = null;
				if( iData != null )
				{
					ImageOrder o = order.getImageOrder(iData);
					if( o != null )
					{
						iOrders = o.getOrders();
					}
				}
				if( iOrders != null )
				{
					Iterator itr2 = iOrders.iterator();
					ImageOrder.Qty q;
					while( itr2.hasNext() )
					{
						q = (ImageOrder.Qty)itr2.next();
						if( q.qty > 0 )
						{
							if( isExclusiveTo( q.iSize.getGroupName() ) )
							{
								// An HTML entry for showExclusiveToMessage: the image name, then
								// the size description in bold.
								list.add( iData.getName() + " <b>" + q.iSize.getDescription() + "</b>");
							}
						}
					}
				}
			}
			
		}

		return list;
	}
	

	/**
	 * Returns true at the first quantity above zero whose size belongs to this group by name, and
	 * false when the project has no such order.
	 */
	public boolean hasProductOrders( ImageProject iProj )
	{
		Order order = iProj.getOrder();
		
		Iterator imgItr = iProj.getAllImageNames().iterator();
		while( imgItr.hasNext() )
		{
			ImageData iData = iProj.getImageData((String)imgItr.next());
			if( order.hasOrders( iData ) )
			{
				ArrayList iOrders = null;
				if( iData != null )
				{
					ImageOrder o = order.getImageOrder(iData);
					if( o != null )
					{
						iOrders = o.getOrders();
					}
				}
				if( iOrders != null )
				{
					Iterator itr2 = iOrders.iterator();
					ImageOrder.Qty q;
					while( itr2.hasNext() )
					{
						q = (ImageOrder.Qty)itr2.next();
						if( q.qty > 0 )
						{
							if( groupName.equals(q.iSize.getGroupName()) )
							{
								return true;
							}
						}
					}
				}
			}
			
		}
		return false;
	}
	
	public void showExclusiveToMessage(Component comp, ArrayList exList)
	{
		String msg = "<html>This product group is exclusive to other <br>products that you have already ordered. <br>Please first remove the following orders <br>before continuing:";
		JPanel jp = new JPanel(new BorderLayout());
		final StringBuffer buff = new StringBuffer("<html>");
		Iterator itr = exList.iterator();
		while( itr.hasNext() )
		{
			buff.append(itr.next());
			buff.append("<br>");
		}
		JEditorPane jl = new JEditorPane("text/html", buff.toString());
		jl.setEditable(false);
		JScrollPane jsp = new JScrollPane(jl);
		jsp.setPreferredSize( new Dimension(150,100) );
		jp.add(jsp,BorderLayout.CENTER);
		jp.add( new JLabel(msg),BorderLayout.NORTH);
		// The message is queued on the event thread, so this method returns before the user sees
		// it.
		SwingUtilities.invokeLater( new Runnable()
		{
			public void run()
			{
				JOptionPane.showMessageDialog( comp, jp, "Product Groups Are Exclusive", JOptionPane.INFORMATION_MESSAGE);
			}
		});
	}
	
	public static boolean areThereOneOrMoreProductExclusivities()
	{
		return thereAreGroupExclusivities;
	}
	/**
	 * Used only to build the shared all-products group.
	 */
	private ProductGroup( String name )
	{
		groupName = name;
	}
	public String getGroupName(){ return groupName; }

	public static ProductGroup getAllProductsGroup()
	{
		return allProductsGroup;
	}
}
